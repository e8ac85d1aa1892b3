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

    public HeadingExtractor(StringWriter out, String heading) {
        boolean legacyMode = HTMLDocumentParser2.isLegacyMode();
        this.logger = LogManager.getLogger(strings[5]);
        this.out = out;
        boolean matches = heading.equals(strings[1]);
        if (!legacyMode) {
            if (matches) {
                this.headingTag = HTML.Tag.H1;
                return;
            }
            matches = heading.equals(strings[0]);
        }
        if (!legacyMode) {
            if (matches) {
                this.headingTag = HTML.Tag.H2;
                return;
            }
            matches = heading.equals(strings[3]);
        }
        if (!legacyMode) {
            if (matches) {
                this.headingTag = HTML.Tag.H3;
                return;
            }
            matches = heading.equals(strings[6]);
        }
        if (!legacyMode) {
            if (matches) {
                this.headingTag = HTML.Tag.H4;
                return;
            }
            matches = heading.equals(strings[7]);
        }
        if (!legacyMode) {
            if (matches) {
                this.headingTag = HTML.Tag.H5;
                return;
            }
            matches = heading.equals(strings[4]);
        }
        if (matches) {
            this.headingTag = HTML.Tag.H6;
        }
    }

    @Override
    public void handleStartTag(HTML.Tag tag, MutableAttributeSet attributes, int position) {
        boolean legacyMode = HTMLDocumentParser2.isLegacyMode();
        boolean matches = tag.equals(HTML.Tag.BODY);
        if (!legacyMode) {
            if (matches) {
                this.bodyStarted = true;
            }
            matches = tag.equals(this.headingTag);
        }
        if (!legacyMode) {
            if (matches && this.bodyStarted && this.inBody && !this.seenHeading) {
                this.seenHeading = true;
            }
            matches = tag.equals(HTML.Tag.STYLE);
        }
        if (matches) {
            this.inHeading = true;
        }
    }

    @Override
    public void handleEndTag(HTML.Tag tag, int position) {
        boolean standardMode = HTMLDocumentParser2.isStandardMode();
        try {
            boolean matches = tag.equals(HTML.Tag.BODY);
            if (standardMode) {
                if (matches) {
                    this.bodyStarted = false;
                }
                matches = tag.equals(this.headingTag);
            }
            if (standardMode) {
                if (matches) {
                    this.inBody = false;
                    this.seenHeading = false;
                }
                matches = tag.equals(HTML.Tag.STYLE);
            }
            if (matches) {
                this.inHeading = false;
            }
        }
        catch (Exception exception) {
            this.logger.errorWithClassInfo("", exception, false, HeadingExtractor.class);
        }
    }

    @Override
    public void handleText(char[] text, int position) {
        boolean legacyMode = HTMLDocumentParser2.isLegacyMode();
        boolean state = this.seenHeading;
        if (!legacyMode) {
            if (!state) {
                return;
            }
            if (!this.inBody) {
                return;
            }
            state = this.inHeading;
        }
        if (state) {
            return;
        }
        try {
            this.out.write(text);
            this.out.write(" ");
        }
        catch (IOException exception) {
            return;
        }
        this.out.flush();
    }
}
