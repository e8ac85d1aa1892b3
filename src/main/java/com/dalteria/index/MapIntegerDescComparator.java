package com.dalteria.index;

import java.util.Comparator;
import java.util.Map;

/**
 * MapIntegerDescComparator provides a Descending order Comparator for Integer values stored in Map objects.
 *
 */


class MapIntegerDescComparator implements Comparator<Map<String, Object>>  {
    @Override
    public int compare(Map<String, Object> mapa, Map<String, Object> mapB) {
        return ((Integer) mapB.get(strings[0])).compareTo((Integer) mapa.get(strings[1]));

    }

    private static final String[] strings;

    static {
        String[] decoded = new String[2];
        decodeStrings("", 8, 5, decoded, 0);
        strings = decoded;
    }

    /**
     * Decodes the chunks of <code>encoded</code> into <code>target</code>,
     * starting at index <code>count</code>. Each chunk after the first is
     * preceded by a character holding its length.
     * @return the next free index of <code>target</code>
     */
    private static int decodeStrings(String encoded, int firstLength, int key, String[] target, int count) {
        int position = 0;
        int chunkLength = firstLength;
        while (true) {
            char[] charAry = encoded.substring(position, position + chunkLength).toCharArray();
            for (int i = 0; i < charAry.length; i++) {
                charAry[i] = (char) (charAry[i] ^ (key ^ xorMask(i)));
            }
            target[count++] = new String(charAry).intern();
            position += chunkLength;
            if (position >= encoded.length()) {
                return count;
            }
            chunkLength = encoded.charAt(position++);
        }
    }

    private static int xorMask(int index) {
        switch (index % 7) {
            case 0:
                return 71;
            case 1:
                return 87;
            case 2:
                return 24;
            case 3:
                return 61;
            case 4:
                return 53;
            case 5:
                return 93;
            default:
                return 26;
        }
    }
}
