package com.dalteria.parser.html;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.io.IOException;
import java.io.StringWriter;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

class HeadingExtractor
extends HTMLEditorKit.ParserCallback {
private static final String[] strings;
    private HTML.Tag headingTag;
    private StringWriter out;
    private boolean seenHeading = false;
    private boolean inHeading = false;
    private boolean inBody = true;
    private boolean bodyStarted = false;
    private static final String headingMarker;
    private SBLogger logger;

    // Decodes the string table: two encoded blocks of length-prefixed entries.
    static {
        String[] stringArray = new String[8];
        int n = 0;
        String string = "";
        int n2 = "".length();
        char c = '\u0002';
        int n3 = -1;
        int s = 26;
        boolean lastBlock = false;
        while (true) {
            char[] cArray = string.substring(++n3, n3 + c).toCharArray();
            for (int n4 = 0; n4 < cArray.length; ++n4) {
                int n9;
                switch (n4 % 7) {
                    case 0: {
                        n9 = 17;
                        break;
                    }
                    case 1: {
                        n9 = 20;
                        break;
                    }
                    case 2: {
                        n9 = 106;
                        break;
                    }
                    case 3: {
                        n9 = 64;
                        break;
                    }
                    case 4: {
                        n9 = 82;
                        break;
                    }
                    case 5: {
                        n9 = 62;
                        break;
                    }
                    default: {
                        n9 = 90;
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
            c = '\u0002';
            n3 = -1;
            s = 52;
            lastBlock = true;
        }
        strings = stringArray;
        headingMarker = HeadingExtractor.strings[2];
    }

    public HeadingExtractor(StringWriter stringWriter, String string) {
        boolean bl = HTMLDocumentParser2.isLegacyMode();
        this.logger = LogManager.getLogger(strings[5]);
        this.out = stringWriter;
        boolean bl2 = string.equals(strings[1]);
        if (!bl) {
            if (bl2) {
                this.headingTag = HTML.Tag.H1;
                return;
            }
            bl2 = string.equals(strings[0]);
        }
        if (!bl) {
            if (bl2) {
                this.headingTag = HTML.Tag.H2;
                return;
            }
            bl2 = string.equals(strings[3]);
        }
        if (!bl) {
            if (bl2) {
                this.headingTag = HTML.Tag.H3;
                return;
            }
            bl2 = string.equals(strings[6]);
        }
        if (!bl) {
            if (bl2) {
                this.headingTag = HTML.Tag.H4;
                return;
            }
            bl2 = string.equals(strings[7]);
        }
        if (!bl) {
            if (bl2) {
                this.headingTag = HTML.Tag.H5;
                return;
            }
            bl2 = string.equals(strings[4]);
        }
        if (bl2) {
            this.headingTag = HTML.Tag.H6;
        }
    }

    @Override
    public void handleStartTag(HTML.Tag tag, MutableAttributeSet mutableAttributeSet, int n) {
        boolean bl = HTMLDocumentParser2.isLegacyMode();
        boolean bl2 = tag.equals(HTML.Tag.BODY);
        if (!bl) {
            if (bl2) {
                this.bodyStarted = true;
            }
            bl2 = tag.equals(this.headingTag);
        }
        if (!bl) {
            if (bl2 && this.bodyStarted && this.inBody && !this.seenHeading) {
                this.seenHeading = true;
            }
            bl2 = tag.equals(HTML.Tag.STYLE);
        }
        if (bl2) {
            this.inHeading = true;
        }
    }

    @Override
    public void handleEndTag(HTML.Tag tag, int n) {
        boolean bl = HTMLDocumentParser2.isStandardMode();
        try {
            boolean bl2 = tag.equals(HTML.Tag.BODY);
            if (bl) {
                if (bl2) {
                    this.bodyStarted = false;
                }
                bl2 = tag.equals(this.headingTag);
            }
            if (bl) {
                if (bl2) {
                    this.inBody = false;
                    this.seenHeading = false;
                }
                bl2 = tag.equals(HTML.Tag.STYLE);
            }
            if (bl2) {
                this.inHeading = false;
            }
        }
        catch (Exception exception) {
            this.logger.errorWithClassInfo("", exception, false, HeadingExtractor.class);
        }
    }

    @Override
    public void handleText(char[] cArray, int n) {
        boolean bl = HTMLDocumentParser2.isLegacyMode();
        boolean bl2 = this.seenHeading;
        if (!bl) {
            if (!bl2) {
                return;
            }
            if (!this.inBody) {
                return;
            }
            bl2 = this.inHeading;
        }
        if (bl2) {
            return;
        }
        try {
            this.out.write(cArray);
            this.out.write(" ");
        }
        catch (IOException iOException) {
            return;
        }
        this.out.flush();
    }
}
