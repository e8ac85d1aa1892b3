package com.dalteria.parser.html;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Set;

import org.junit.jupiter.api.Test;

class HTMLLinksTest {

    @Test
    void collectsPageLinksResolvedAgainstTheBaseUrl() throws Exception {
        String html = "<html><body><a href='docs/a.html#top'>A</a> <a href='/b.html'>B</a>"
                + "<a href='javascript:void(0)'>x</a><a href='#only'>y</a><a href='mailto:x@y.z'>m</a>"
                + "<frameset><frame src='c.html'></frameset></body></html>";
        HTMLLinks links = new HTMLLinks("http://example.com/site/index.html");
        new HTMLParserFactory().getParser().parse(new StringReader(html), links, true);
        HashMap<?, ?> found = links.getLinks();
        assertEquals(Set.of("http://example.com/site/docs/a.html", "http://example.com/b.html",
                "http://example.com/site/c.html"), found.keySet());
        assertEquals("A", found.get("http://example.com/site/docs/a.html"));
    }

    @Test
    void metaTagWriterWritesTheContentOfTheNamedHttpEquiv() throws Exception {
        String html = "<html><head><meta name='description' content='no'>"
                + "<meta http-equiv='Content-Type' content='text/html; charset=ISO-8859-1'></head></html>";
        StringWriter out = new StringWriter();
        new HTMLParserFactory().getParser().parse(new StringReader(html), new MetaTagWriter(out, "content-type"), true);
        assertEquals("text/html; charset=ISO-8859-1", out.toString());
    }
}
