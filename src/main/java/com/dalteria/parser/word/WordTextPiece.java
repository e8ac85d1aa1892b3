package com.dalteria.parser.word;

/**
 * This class represents a single piece of text from a MS Word
 * file.  The text is a subsection of the WordDocument file and
 * and may be used to build the full text contents of the document.
 *
 */
public class WordTextPiece {

    private int length;
    private int start;
    private boolean unicode;

    /**
     * Instantiate a text piece with the specified start and length in the
     * Word document stream.
     *
     * @param start   position of text within WordDocument stream
     * @param length  length of the piece
     * @param unicode indicates this string is unicode
     */
    public WordTextPiece(int start, int length, boolean unicode) {
        this.unicode = unicode;
        this.length = length;
        this.start = start;
    }

    public boolean usesUnicode() {
        return unicode;
    }

    /**
     * Position of text in WordDocument stream.
     *
     * @return start
     */
    public int getStart() {
        return start;
    }

    /**
     * Length of this text piece.
     *
     * @return length
     */
    public int getLength() {
        return length;
    }
}
