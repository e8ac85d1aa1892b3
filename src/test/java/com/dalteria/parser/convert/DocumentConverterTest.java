package com.dalteria.parser.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class DocumentConverterTest {
    private static final byte[] HTML = "<html><body><h1>Guide</h1><p>Step one</p></body></html>"
            .getBytes(StandardCharsets.UTF_8);

    @Test
    void convertsAnHtmlDocumentToTextAndHtml() {
        DocumentConverter.Result text = DocumentConverter.convert(HTML, "guide.html", null, "txt");
        assertEquals("text/plain", text.mimeType);
        assertFalse(text.binary);
        assertTrue(text.asText().contains("Guide") && text.asText().contains("Step one"));
        assertTrue(DocumentConverter.convert(HTML, null, "text/html", "html").asText().contains("<h1>Guide</h1>"));
    }

    @Test
    void rejectsUnknownTargetFormats() {
        assertEquals(DocumentConverter.MARKDOWN, DocumentConverter.normalizeFormat(" MD "));
        assertNull(DocumentConverter.normalizeFormat("docx"));
        assertThrows(IllegalArgumentException.class, () -> DocumentConverter.convert(HTML, "a.html", null, "pdf"));
    }
}
