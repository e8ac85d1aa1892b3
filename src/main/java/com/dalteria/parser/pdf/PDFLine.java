/*
 * Holds one extracted PDF line: its text, a bold flag that starts false, a font size that starts
 * at 0, and a font description string. It is a plain mutable holder with a getter and setter for
 * each field.
 */
package com.dalteria.parser.pdf;

public class PDFLine {
    private String content;
    private boolean bold=false;
    private float fontSize=0;
    private String fontLine;

    public String getFontLine() {
        return fontLine;
    }

    public void setFontLine(String fontLine) {
        this.fontLine = fontLine;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean isBold() {
        return bold;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public float getFontSize() {
        return fontSize;
    }

    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }
}
