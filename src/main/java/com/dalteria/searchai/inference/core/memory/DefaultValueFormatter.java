package com.dalteria.searchai.inference.core.memory;

import com.dalteria.searchai.inference.core.DataType;

import java.util.Locale;

final class DefaultValueFormatter implements ValueFormatter {
    private static final String[] STRINGS;

    // Decodes the length-prefixed string table from two encoded blocks.
    static {
        String[] strings = new String[11];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char segmentLength = '\u0004';
        int index = -1;
        int key = 29;
        boolean lastBlock = false;
        while (true) {
            index++;
            String segment = data.substring(index, index + segmentLength);
            char[] chars = segment.toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 93;
                        break;
                    case 1:
                        mask = 28;
                        break;
                    case 2:
                        mask = 120;
                        break;
                    case 3:
                        mask = 25;
                        break;
                    case 4:
                        mask = 10;
                        break;
                    case 5:
                        mask = 89;
                        break;
                    default:
                        mask = 37;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }
            strings[count++] = new String(chars).intern();
            if ((index += segmentLength) < dataLength) {
                segmentLength = data.charAt(index);
                continue;
            }
            if (lastBlock) {
                break;
            }
            data = "";
            dataLength = "".length();
            segmentLength = '\u0003';
            index = -1;
            key = 21;
            lastBlock = true;
        }
        STRINGS = strings;
    }

    @Override
    public String format(DataType dataType, Object value) {
        if (value == null) return STRINGS[7];
        if (value instanceof Float) return formatFloat((float) value);
        if (value instanceof Double) return formatDouble((double) value);
        return value.toString();
    }

    private static String formatFloat(float f) {
        if (Float.isNaN(f)) return STRINGS[9];
        if (f == Float.POSITIVE_INFINITY) return STRINGS[6];
        if (f == Float.NEGATIVE_INFINITY) return STRINGS[0];
        return formatFiniteDouble((double) f);
    }

    private static String formatDouble(double d) {
        if (Double.isNaN(d)) return STRINGS[2];
        if (d == Double.POSITIVE_INFINITY) return STRINGS[5];
        if (d == Double.NEGATIVE_INFINITY) return STRINGS[3];
        return formatFiniteDouble(d);
    }

    private static String formatFiniteDouble(double d) {
        if (d > 9.223372036854776E18 || d < -9.223372036854776E18) {
            return Double.toString(d);
        }
        if (d == Math.rint(d)) {
            return String.format(Locale.ROOT, STRINGS[4], (long) d);
        }
        return String.format(Locale.ROOT, STRINGS[8], d)
                .replaceAll(STRINGS[10], "").replaceAll(STRINGS[1], "");
    }
}
