package com.dalteria.parser.tika;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalteria.parser.aperture.ApertureAutoParser;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AutoParserTest {

    @Test
    void readsTextAndPropertiesOfAnRtfDocument() throws Exception {
        String rtf = "{\\rtf1\\ansi{\\info{\\title Quarterly Report}{\\author Ann Smith}{\\keywords revenue, growth}}"
                + "Revenue grew by ten percent\\par}";
        AutoParser parser = new AutoParser(new ByteArrayInputStream(rtf.getBytes(StandardCharsets.US_ASCII)));
        assertEquals("Revenue grew by ten percent", parser.parseContent());
        assertEquals("Quarterly Report", parser.parseTitle());
        assertEquals("Ann Smith", parser.parseAuthor());
        assertEquals("revenue, growth", parser.parseKeywords());
        assertEquals("application/rtf", parser.parseMetaData().get("Content-Type"));
    }

    @Test
    void readsAnHtmlFileFromItsUrl(@TempDir Path dir) throws Exception {
        Path html = dir.resolve("page.html");
        Files.writeString(html, "<html><head><title>Welcome</title></head><body><p>Opening hours</p></body></html>");
        ApertureAutoParser parser = new ApertureAutoParser(html.toUri().toURL());
        assertEquals("Opening hours", parser.parseContent());
        assertEquals("Welcome", parser.parseTitle());
    }
}
