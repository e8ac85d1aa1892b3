/*
 * Holds the marker strings used to pick out indexable text, plus a helper that filters a string by
 * them. A static initializer builds the marker table once at class load and exposes its first two
 * entries as START_INDEX and STOP_INDEX. extractIndexableContent searches text for the other two
 * entries and reads, and may set, RecursiveMetadataParser's shared value.
 */
package com.dalteria.parser;

import com.dalteria.index.SBLogger;

import org.apache.commons.lang3.StringUtils;

public class ParserUtils {

    public static final String START_INDEX;
    public static final String STOP_INDEX;

    private static final String[] markers;

    static {
        // Unpacks a length-prefixed string table; the first block uses key 127, the second key 118
        String[] decoded = new String[4];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        // The first chunk has a fixed length of 13. After each chunk, the character at the next
        // position gives the length of the following chunk, so data reads as chunk, length, chunk.
        // When a block runs out, the loop switches once to the second block and key.
        int chunkLength = '\r';
        int pos = -1;
        int key = 127;
        boolean lastBlock = false;
        while (true) {
            pos++;
            decoded[count++] = decode(data.substring(pos, pos + chunkLength), key);
            pos += chunkLength;
            if (pos < dataLength) {
                chunkLength = data.charAt(pos);
            } else if (lastBlock) {
                break;
            } else {
                data = "";
                dataLength = "".length();
                chunkLength = '\r';
                pos = -1;
                key = 118;
                lastBlock = true;
            }
        }
        markers = decoded;
        START_INDEX = markers[0];
        STOP_INDEX = markers[1];
    }

    /**
     * XORs every character with the key combined with one of seven masks chosen by position, so
     * the masks repeat every seven characters. For key 127 at position 0, the factor is 127 ^ 92 =
     * 35.
     */
    private static String decode(String chunk, int key) {
        char[] chars = chunk.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 92;
                    break;
                case 1:
                    mask = 63;
                    break;
                case 2:
                    mask = 17;
                    break;
                case 3:
                    mask = 15;
                    break;
                case 4:
                    mask = 106;
                    break;
                case 5:
                    mask = 100;
                    break;
                default:
                    mask = 85;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }

    // Keeps only the text that lies outside the regions opened by STOP_INDEX and closed by START_INDEX
    public static String extractIndexableContent(String text) {

        StringBuffer sb = new StringBuffer();

        String[] tags = {markers[3], markers[2]};
        String sharedValue = RecursiveMetadataParser.getSharedValue();
        boolean processText = true;
        // The loop repeats only while the shared value is non-null. With it null, the body runs at
        // most once and only sets processText from the tag found.
        do {
            int pos = StringUtils.indexOfAny(text, tags);
            if (pos >= 0 || sharedValue == null) {
                String tag = text.substring(pos, pos + START_INDEX.length());

                String chunk = "";
                if (pos != 0) {
                    chunk = text.substring(0, pos - 1).trim();
                }
                String newText = text.substring(pos).trim();

                if (sharedValue != null) {
                    // Text before either marker is appended only while the region is open. The
                    // chunk ends one character before the marker and is trimmed. A START_INDEX tag
                    // then reopens the region, and a STOP_INDEX tag closes it.
                    if (tag.equals(START_INDEX)) {
                        if (processText) {
                            sb.append(" ").append(chunk);
                        }
                        processText = true;
                        text = newText.substring(START_INDEX.length(), newText.length());
                    }
                    if (tag.equals(STOP_INDEX)) {
                        if (processText) {
                            sb.append(" ").append(chunk);
                        }
                        text = newText.substring(STOP_INDEX.length(), newText.length());
                        processText = false;
                    }
                } else {
                    processText = tag.equals(START_INDEX);
                }
            }
            else
                break;
        } while (sharedValue != null);
        if (processText)
            sb.append(" ").append(text);
        String str = sb.toString();
        // Makes the shared value non-null for later callers, so the POIFSListener getters return
        // empty strings instead of null.
        if(SBLogger.getStrings() == null)
            RecursiveMetadataParser.setSharedValue("");
        return str;
    }

}
