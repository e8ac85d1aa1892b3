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

    public TextExtractor(StringWriter stringWriter) {
        this.out = stringWriter;
    }

    @Override
    public void handleStartTag(HTML.Tag tag, MutableAttributeSet mutableAttributeSet, int n) {
        boolean bl = HTMLDocumentParser2.isStandardMode();
        boolean bl2 = tag.equals(HTML.Tag.BODY);
        if (bl) {
            if (bl2) {
                this.inBody = true;
            }
            bl2 = tag.equals(HTML.Tag.SCRIPT);
        }
        if (bl) {
            if (bl2) {
                this.inScript = true;
            }
            bl2 = tag.equals(HTML.Tag.STYLE);
        }
        if (bl) {
            if (bl2) {
                this.inStyle = true;
            }
            bl2 = tag.equals(HTML.Tag.TITLE);
        }
        if (bl2) {
            this.inTitle = true;
        }
    }

    @Override
    public void handleEndTag(HTML.Tag tag, int n) {
        boolean bl = HTMLDocumentParser2.isLegacyMode();
        try {
            boolean bl2 = tag.equals(HTML.Tag.BODY);
            if (!bl) {
                if (bl2) {
                    this.inBody = false;
                }
                bl2 = tag.equals(HTML.Tag.SCRIPT);
            }
            if (!bl) {
                if (bl2) {
                    this.inScript = false;
                }
                bl2 = tag.equals(HTML.Tag.STYLE);
            }
            if (!bl) {
                if (bl2) {
                    this.inStyle = false;
                }
                bl2 = tag.equals(HTML.Tag.TITLE);
            }
            if (!bl) {
                if (bl2) {
                    this.inTitle = false;
                }
                bl2 = tag.isBlock();
            }
            if (!bl) {
                if (bl2 || tag.breaksFlow()) {
                    this.out.write(separator);
                }
                bl2 = tag.equals(HTML.Tag.BODY);
            }
            if (bl2) {
                this.flush();
            }
        }
        catch (Exception exception) {
            this.logger.errorWithClassInfo("", exception, false, TextExtractor.class);
        }
    }

    @Override
    public void handleText(char[] cArray, int n) {
        boolean bl = HTMLDocumentParser2.isLegacyMode();
        boolean bl2 = this.inBody;
        if (!bl) {
            if (!bl2) {
                return;
            }
            if (this.inScript) {
                return;
            }
            if (this.inStyle) {
                return;
            }
            bl2 = this.inTitle;
        }
        if (bl2) {
            return;
        }
        try {
            this.out.write(cArray);
            this.out.write(separator);
        }
        catch (IOException iOException) {
            return;
        }
        this.out.flush();
    }
}
