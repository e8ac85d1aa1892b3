package com.dalteria.parser.html;

import java.io.StringWriter;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

class MetaTagExtractor
extends HTMLEditorKit.ParserCallback {
    private static String property;
    private StringWriter out;
    private String metaName;
    private boolean active = false;

    public MetaTagExtractor(StringWriter out, String metaName) {
        this.out = out;
        this.metaName = metaName.toUpperCase();
    }

    // Decodes the string table of length-prefixed entries.
    static {
        String[] stringArray = new String[2];
        int n = 0;
        String string = "";
        int n2 = "".length();
        char c = '\u0002';
        int n3 = -1;
        int s = 100;
        while (true) {
            char[] cArray = string.substring(++n3, n3 + c).toCharArray();
            for (int n4 = 0; n4 < cArray.length; ++n4) {
                int n7;
                switch (n4 % 7) {
                    case 0: {
                        n7 = 50;
                        break;
                    }
                    case 1: {
                        n7 = 80;
                        break;
                    }
                    case 2: {
                        n7 = 93;
                        break;
                    }
                    case 3: {
                        n7 = 82;
                        break;
                    }
                    case 4: {
                        n7 = 68;
                        break;
                    }
                    case 5: {
                        n7 = 68;
                        break;
                    }
                    default: {
                        n7 = 25;
                    }
                }
                cArray[n4] = (char)(cArray[n4] ^ (s ^ n7));
            }
            stringArray[n++] = new String(cArray).intern();
            if ((n3 += c) >= n2) break;
            c = string.charAt(n3);
        }
        MetaTagExtractor.property = System.getProperty(stringArray[1], stringArray[0]);
    }

    @Override
    public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet attributes, int position) {
        boolean standardMode = HTMLDocumentParser2.isStandardMode();
        Object nameValue = tag;
        if (standardMode) {
            if (tag != HTML.Tag.META) return;
            nameValue = attributes.getAttribute(HTML.Attribute.NAME);
        }
        String name = (String)nameValue;
        String expected = name;
        if (standardMode) {
            if (expected == null) {
                name = "";
            }
            expected = this.metaName;
        }
        if (!expected.equals(name.toUpperCase())) return;
        this.out.write((String)attributes.getAttribute(HTML.Attribute.CONTENT));
    }
}
