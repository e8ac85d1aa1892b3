/*
 * Exercises StylesheetTransformer with stylesheets read from the web app. It compiles a stylesheet
 * found through the real path the servlet context reports. It compiles the stylesheet again once
 * the file's modification time moves forward. It fails with a configuration error after the file
 * is gone. A dynamic proxy implements the servlet context so that only getRealPath answers. Small
 * helpers build a text-output stylesheet and run it on a fixed input.
 */
package com.dalteria.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.ServletContext;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StylesheetTransformerTest {

    /**
     * Builds a stylesheet that prints the given prefix and then the text of the root c element, so
     * the output shows which version ran.
     */
    private static String xslt(String text) {
        return "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
                + "<xsl:output method=\"text\"/><xsl:template match=\"/\">" + text + "<xsl:value-of select=\"/c\"/>"
                + "</xsl:template></xsl:stylesheet>";
    }

    private static String run(StylesheetTransformer t, ServletContext ctx) throws Exception {
        StringWriter out = new StringWriter();
        t.newTransformer("xsl/cat.xsl", ctx).transform(new StreamSource(new StringReader("<c>7</c>")), new StreamResult(out));
        return out.toString();
    }

    @Test
    void compilesTheWebAppStylesheetAgainWhenItChanges(@TempDir Path dir) throws Exception {
        Path xsl = Files.createDirectories(dir.resolve("xsl")).resolve("cat.xsl");
        Files.writeString(xsl, xslt("A"));
        // Every ServletContext call except getRealPath returns null, and getRealPath resolves the
        // web-app path inside the temp directory.
        ServletContext ctx = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ServletContext.class},
                (p, m, a) -> m.getName().equals("getRealPath") ? dir.resolve((String) a[0]).toString() : null);
        StylesheetTransformer t = new StylesheetTransformer(null);
        assertEquals("A7", run(t, ctx));
        Files.writeString(xsl, xslt("B"));
        // The time is pushed five seconds ahead so that it surely differs from the time seen at
        // the first compile, even where timestamps are coarse.
        Files.setLastModifiedTime(xsl, java.nio.file.attribute.FileTime.fromMillis(System.currentTimeMillis() + 5000));
        assertEquals("B7", run(t, ctx));
        Files.delete(xsl);
        // After deletion the call throws instead of running the stylesheet compiled earlier.
        assertThrows(TransformerConfigurationException.class, () -> run(t, ctx));
    }
}
