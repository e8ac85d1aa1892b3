/*
 * Extends the PDFBox text stripper so that extracted text carries inline font markers. Each chunk
 * is rebuilt glyph by glyph, and a bracketed font name and height is inserted wherever the font
 * differs from the previous glyph's. The last font state is kept in instance fields, so it carries
 * across chunks and pages for one stripper.
 */
package com.dalteria.parser.pdf;

import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

public class SBPDFTextStripper extends PDFTextStripper {

    String lastFontName ="";
    /**
     * Holds the largest glyph height seen at any font change so far.
     */
    float lastHeight=0;

    public SBPDFTextStripper() throws IOException {
    }

    @Override
    protected void writeString(String text, List<TextPosition> textPositions) throws IOException {
        StringBuilder ret = new StringBuilder();



        for (TextPosition textPosition : textPositions) {
            String font = textPosition.getFont().getName();
            boolean change= false;
            float height = textPosition.getHeight();
            // A glyph with a null font name never produces a marker and leaves the stored font
            // unchanged.
            if(font!=null && !font.equals(lastFontName)) {
                change=true;
                if(height>lastHeight) {
                    lastHeight=height;
                }
            }
            // A font change is marked in the output with the font name and glyph height
            if(change) {
                ret.append('[').append(font).append(sizeLabel+height).append(']');
                lastFontName =font;
            }
            // TextPosition's string form is the glyph's Unicode text.
            ret.append(textPosition.toString());
        }
        // Hands the marked-up chunk to the superclass's single-argument writer, which writes it to
        // the output.
        writeString(ret.toString());
    }

    private static final String sizeLabel = "".intern();

}
