package com.dalteria.parser.html;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.io.IOException;
import java.io.StringWriter;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

class TextExtractor
extends HTMLEditorKit.ParserCallback {
private static final String[] strings;
    private StringWriter out;
    private boolean inScript = false;
    private boolean inStyle = false;
    private boolean inBody = false;
    private boolean inTitle = false;
    private static final String startMarker;
    private static final String endMarker;
    private static String separator;
    private SBLogger logger = LogManager.getLogger(strings[4]);

    // Decodes the string table: two encoded blocks of length-prefixed entries.
    static {
        String[] stringArray = new String[5];
        int n = 0;
        String string = "";
        int n2 = "".length();
        char c = '\u000e';
        int n3 = -1;
        int s = 88;
        boolean lastBlock = false;
        while (true) {
            char[] cArray = string.substring(++n3, n3 + c).toCharArray();
            for (int n4 = 0; n4 < cArray.length; ++n4) {
                int n9;
                switch (n4 % 7) {
                    case 0: {
                        n9 = 88;
                        break;
                    }
                    case 1: {
                        n9 = 34;
                        break;
                    }
                    case 2: {
                        n9 = 46;
                        break;
                    }
                    case 3: {
                        n9 = 9;
                        break;
                    }
                    case 4: {
                        n9 = 39;
                        break;
                    }
                    case 5: {
                        n9 = 50;
                        break;
                    }
                    default: {
                        n9 = 127;
                    }
                }
                cArray[n4] = (char)(cArray[n4] ^ (s ^ n9));
            }
            stringArray[n++] = new String(cArray).intern();
            if ((n3 += c) < n2) {
                c = string.charAt(n3);
                continue;
            }
            if (lastBlock) {
                break;
            }
            string = "";
            n2 = "".length();
            c = '\u0006';
            n3 = -1;
            s = 120;
            lastBlock = true;
        }
        strings = stringArray;
        startMarker = TextExtractor.strings[1];
        endMarker = TextExtractor.strings[3];
        TextExtractor.separator = System.getProperty(TextExtractor.strings[0], TextExtractor.strings[2]);
    }

    public TextExtractor(StringWriter out) {
        this.out = out;
    }

    @Override
    public void handleStartTag(HTML.Tag tag, MutableAttributeSet attributes, int position) {
        boolean standardMode = HTMLDocumentParser2.isStandardMode();
        boolean matches = tag.equals(HTML.Tag.BODY);
        if (standardMode) {
            if (matches) {
                this.inBody = true;
            }
            matches = tag.equals(HTML.Tag.SCRIPT);
        }
        if (standardMode) {
            if (matches) {
                this.inScript = true;
            }
            matches = tag.equals(HTML.Tag.STYLE);
        }
        if (standardMode) {
            if (matches) {
                this.inStyle = true;
            }
            matches = tag.equals(HTML.Tag.TITLE);
        }
        if (matches) {
            this.inTitle = true;
        }
    }

    @Override
    public void handleEndTag(HTML.Tag tag, int position) {
        boolean legacyMode = HTMLDocumentParser2.isLegacyMode();
        try {
            boolean matches = tag.equals(HTML.Tag.BODY);
            if (!legacyMode) {
                if (matches) {
                    this.inBody = false;
                }
                matches = tag.equals(HTML.Tag.SCRIPT);
            }
            if (!legacyMode) {
                if (matches) {
                    this.inScript = false;
                }
                matches = tag.equals(HTML.Tag.STYLE);
            }
            if (!legacyMode) {
                if (matches) {
                    this.inStyle = false;
                }
                matches = tag.equals(HTML.Tag.TITLE);
            }
            if (!legacyMode) {
                if (matches) {
                    this.inTitle = false;
                }
                matches = tag.isBlock();
            }
            if (!legacyMode) {
                if (matches || tag.breaksFlow()) {
                    this.out.write(separator);
                }
                matches = tag.equals(HTML.Tag.BODY);
            }
            if (matches) {
                this.flush();
            }
        }
        catch (Exception exception) {
            this.logger.errorWithClassInfo("", exception, false, TextExtractor.class);
        }
    }

    @Override
    public void handleText(char[] text, int position) {
        boolean legacyMode = HTMLDocumentParser2.isLegacyMode();
        boolean state = this.inBody;
        if (!legacyMode) {
            if (!state) {
                return;
            }
            if (this.inScript) {
                return;
            }
            if (this.inStyle) {
                return;
            }
            state = this.inTitle;
        }
        if (state) {
            return;
        }
        try {
            this.out.write(text);
            this.out.write(separator);
        }
        catch (IOException exception) {
            return;
        }
        this.out.flush();
    }
}
