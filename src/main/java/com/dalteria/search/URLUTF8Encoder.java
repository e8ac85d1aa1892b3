package com.dalteria.search;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Decoded strings are kept in stringTable, and the logger and the percentEscapes lookup are both
 * filled from it, so every static field depends on the static block below finishing first.
 */
public class URLUTF8Encoder {

    /**
     * Set once in the static block from a stringTable entry, so it is only usable after the table
     * has been built.
     */
    private static SBLogger logger;

    /**
     * Lookup indexed by a byte value: encode uses the character code for ASCII and the computed
     * UTF-8 byte values for three-byte characters, so every index it can produce must have an
     * entry.
     */
    final static String[] percentEscapes;

    /**
     * Read by encode and main; the static block sets it to true, so it is false only after a
     * caller passes false to setEnabled.
     */
    private static boolean enabled;

    /**
     * Holds every segment the static block decodes, in decoding order; the fixed indices used
     * elsewhere in this class refer to positions in that order.
     */
    private static final String[] stringTable;

    static {
        // Capacity 262 fixes the largest index the class can use, 261, which percentEscapes refers
        // to.
        String[] table = new String[262];
        int count = 0;
        // The string table is stored in two encoded parts, each decoded with its own key
        String encryptedString = "";
        // Decoding state: the first segment is always 3 characters long, and the index starts at
        // -1 so that the increment at the top of the loop lands on 0.
        int encryptedLength = "".length();
        int incrementValue = 3;
        int indexInEncryptedString = -1;
        int xorKey = 60;
        boolean lastPart = false;
        // Turns encoding on by default before any caller can reach isEnabled or encode.
        setEnabled(true);
        while (true) {
            // Steps past the length character that precedes each segment after the first, so only
            // the segment text is copied.
            indexInEncryptedString++;
            char[] keyXORSequence = encryptedString.substring(indexInEncryptedString,
                    indexInEncryptedString + incrementValue).toCharArray();
            for (int k = 0; k < keyXORSequence.length; k++) {
                int mask;
                // The mask cycles with period 7 over positions within a segment, so the character
                // at position 7 reuses the mask of position 0.
                switch (k % 7) {
                    case 0:
                        mask = 79;
                        break;
                    case 1:
                        mask = 76;
                        break;
                    case 2:
                        mask = 39;
                        break;
                    case 3:
                        mask = 43;
                        break;
                    case 4:
                        mask = 44;
                        break;
                    case 5:
                        mask = 112;
                        break;
                    default:
                        mask = 115;
                        break;
                }
                // Each character is XORed with the part key combined with the position mask;
                // because XOR undoes itself, the same expression is also what would produce the
                // stored form.
                keyXORSequence[k] = (char) (keyXORSequence[k] ^ (xorKey ^ mask));
            }
            // Interning makes each decoded segment the canonical String instance for its text.
            table[count++] = new String(keyXORSequence).intern();
            // Each following segment is prefixed by its length
            if ((indexInEncryptedString += incrementValue) < encryptedLength) {
                // The next segment's length is read as a raw char value from the current position,
                // then the loop continues with that length.
                incrementValue = encryptedString.charAt(indexInEncryptedString);
                continue;
            }
            // The first part ends here by reloading the state with the second part and key 12; the
            // flag makes the end of the second part stop the loop.
            if (lastPart) {
                break;
            }
            encryptedString = "";
            encryptedLength = "".length();
            incrementValue = 3;
            indexInEncryptedString = -1;
            xorKey = 12;
            lastPart = true;
        }
        // The table must be assigned before the logger and percentEscapes lookups below can read
        // from it.
        stringTable = table;
        logger = LogManager.getLogger(stringTable[221]);
        percentEscapes = new String[]{stringTable[55],
                stringTable[163], stringTable[101], stringTable[147],
                stringTable[4], stringTable[154], stringTable[200],
                stringTable[231], stringTable[189], stringTable[160],
                stringTable[65], stringTable[133], stringTable[141],
                stringTable[49], stringTable[230], stringTable[161],
                stringTable[191], stringTable[53], stringTable[44],
                stringTable[235], stringTable[113], stringTable[253],
                stringTable[261], stringTable[117], stringTable[38],
                stringTable[16], stringTable[122], stringTable[41],
                stringTable[244], stringTable[179], stringTable[39],
                stringTable[0], stringTable[223], stringTable[104],
                stringTable[56], stringTable[198], stringTable[15],
                stringTable[27], stringTable[106], stringTable[142],
                stringTable[83], stringTable[228], stringTable[17],
                stringTable[40], stringTable[2], stringTable[245],
                stringTable[110], stringTable[206], stringTable[37],
                stringTable[229], stringTable[86], stringTable[224],
                stringTable[144], stringTable[184], stringTable[91],
                stringTable[156], stringTable[95], stringTable[109],
                stringTable[29], stringTable[168], stringTable[124],
                stringTable[68], stringTable[23], stringTable[36],
                stringTable[226], stringTable[6], stringTable[150],
                stringTable[239], stringTable[258], stringTable[164],
                stringTable[76], stringTable[139], stringTable[13],
                stringTable[227], stringTable[54], stringTable[30],
                stringTable[107], stringTable[7], stringTable[170],
                stringTable[176], stringTable[162], stringTable[247],
                stringTable[71], stringTable[42], stringTable[81],
                stringTable[181], stringTable[222], stringTable[59],
                stringTable[193], stringTable[201], stringTable[192],
                stringTable[48], stringTable[121], stringTable[89],
                stringTable[73], stringTable[85], stringTable[214],
                stringTable[251], stringTable[33], stringTable[114],
                stringTable[25], stringTable[58], stringTable[50],
                stringTable[82], stringTable[75], stringTable[241],
                stringTable[46], stringTable[232], stringTable[87],
                stringTable[96], stringTable[69], stringTable[151],
                stringTable[196], stringTable[203], stringTable[84],
                stringTable[118], stringTable[256], stringTable[47],
                stringTable[14], stringTable[9], stringTable[77],
                stringTable[57], stringTable[127], stringTable[21],
                stringTable[246], stringTable[120], stringTable[34],
                stringTable[137], stringTable[130], stringTable[99],
                stringTable[211], stringTable[18], stringTable[138],
                stringTable[183], stringTable[155], stringTable[146],
                stringTable[102], stringTable[173], stringTable[143],
                stringTable[145], stringTable[31], stringTable[204],
                stringTable[252], stringTable[165], stringTable[159],
                stringTable[210], stringTable[92], stringTable[129],
                stringTable[190], stringTable[88], stringTable[242],
                stringTable[216], stringTable[236], stringTable[115],
                stringTable[188], stringTable[212], stringTable[195],
                stringTable[215], stringTable[24], stringTable[254],
                stringTable[123], stringTable[180], stringTable[172],
                stringTable[80], stringTable[98], stringTable[131],
                stringTable[19], stringTable[202], stringTable[51],
                stringTable[194], stringTable[100], stringTable[148],
                stringTable[197], stringTable[116], stringTable[249],
                stringTable[32], stringTable[238], stringTable[35],
                stringTable[177], stringTable[260], stringTable[166],
                stringTable[74], stringTable[11], stringTable[207],
                stringTable[250], stringTable[52], stringTable[220],
                stringTable[178], stringTable[103], stringTable[218],
                stringTable[28], stringTable[45], stringTable[185],
                stringTable[237], stringTable[135], stringTable[171],
                stringTable[12], stringTable[119], stringTable[157],
                stringTable[93], stringTable[153], stringTable[126],
                stringTable[5], stringTable[20], stringTable[132],
                stringTable[169], stringTable[149], stringTable[255],
                stringTable[158], stringTable[257], stringTable[43],
                stringTable[208], stringTable[94], stringTable[219],
                stringTable[61], stringTable[8], stringTable[225],
                stringTable[105], stringTable[70], stringTable[134],
                stringTable[3], stringTable[78], stringTable[259],
                stringTable[243], stringTable[167], stringTable[90],
                stringTable[125], stringTable[152], stringTable[233],
                stringTable[1], stringTable[79], stringTable[72],
                stringTable[213], stringTable[112], stringTable[66],
                stringTable[240], stringTable[111], stringTable[22],
                stringTable[10], stringTable[63], stringTable[108],
                stringTable[60], stringTable[97], stringTable[175],
                stringTable[136], stringTable[248], stringTable[182],
                stringTable[217], stringTable[205], stringTable[67],
                stringTable[199], stringTable[234], stringTable[62],
                stringTable[140], stringTable[26], stringTable[187],};
    }

    /**
     * Encodes a search keyword; returns it unchanged when encoding is disabled.
     *
     * @param q (search keyword)
     * @return the encoded keyword
     */

    public static String encode(String q) {
        // A null q throws at q.length(); an empty q skips the loop and returns an empty string,
        // whether or not encoding is enabled.
        StringBuffer buff = new StringBuffer();
        boolean fm = isEnabled();
        int length = q.length();
        for (int i = 0; i < length; i++) {
            // The enabled flag is read once into fm, but the check runs inside the loop, so a
            // disabled encoder returns q unchanged on the first character.
            if (!fm) {
                return q;
            }
            int ch = q.charAt(i);

            if (('A' <= ch) && (ch <= 'Z')) {
                buff.append((char) ch);
            } else if (('a' <= ch) && (ch <= 'z')) {
                buff.append((char) ch);
            } else if (('0' <= ch) && (ch <= '9')) {
                buff.append((char) ch);
            } else if (ch == ' ') {
                buff.append(' ');
            } else if (ch == '/') {
                buff.append((char) ch);
            } else if (ch == '-' || ch == '_' || ch == '+'
                    || ch == '"' || ch == '?' || ch == ':'
                    || ch == '/' || ch == '.' || ch == '!'
                    || ch == '~' || ch == '*'
                    || ch == '\''
                    || ch == '('
                    || ch == ')') {
                buff.append((char) ch);
            } else if (ch == '[' || ch == ']' || ch == '{' || ch == '}') {
                // brackets and braces become a space
                buff.append(' ');
            } else if (ch <= '\u007F') {
                buff.append(percentEscapes[ch]);
            } else if (ch <= '\u07FF') {
                // two-byte characters are kept as they are
                buff.append((char) ch);
            } else {
                // Because & binds tighter than |, this is 0xE0 | ((ch >> 12) & 0xF), the lead byte
                // of a three-byte UTF-8 sequence; for U+20AC it gives index 0xE2 (226).
                buff.append(percentEscapes[(1 << 7) | (1 << 6) | (1 << 5) | (ch >> 12)
                        & ((1 << 4) - 1)]);
                // The middle byte is 0x80 | ((ch >> 6) & 0x3F); for U+20AC, 0x20AC >> 6 is 0x82,
                // masked to 0x02, giving index 0x82 (130).
                buff.append(percentEscapes[(1 << 7) | (ch >> 6) & ((1 << 6) - 1)]);
                // The last byte is 0x80 | (ch & 0x3F); for U+20AC, 0xAC & 0x3F is 0x2C, giving
                // index 0xAC (172).
                buff.append(percentEscapes[(1 << 7) | ch & ((1 << 6) - 1)]);
            }
        }

        return buff.toString();
    }

    /**
     * Parses a sample date, reformats it and logs the result.
     *
     * @param args
     * @throws Exception
     */
    public static void main(String[] args) throws Exception {

        // The flag is read once at the start, so a change made later in this method would not
        // affect the branch below.
        boolean fm = isEnabled();
        stringTable[186].split("");
        String dateInString = stringTable[209];
        // The input string is parsed with one pattern, then reformatted with a second pattern in
        // Locale.US and the time zone named by another table entry.
        DateFormat dateFormat = new SimpleDateFormat(stringTable[174]);
        DateFormat formatter = new SimpleDateFormat(stringTable[128], Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone(stringTable[64]));
        // A parse failure is thrown here, outside the try, and leaves main through its throws
        // clause.
        Date date = dateFormat.parse(dateInString);
        String formatted = formatter.format(date);
        try {
            logger.info(formatted);
            if (!fm) {
                // Reached only when encoding was disabled before main started, since the static
                // block enables it.
                SBLogger.processArgs(new String[1]);
            }
        } catch (Exception exception) {
            // passException returns its argument as is, so the original exception is rethrown
            // unchanged.
            throw passException(exception);
        }
    }

    public static void setEnabled(boolean enabled) {
        // Static state shared by every caller, so this affects all later encode calls.
        URLUTF8Encoder.enabled = enabled;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    private static boolean bypassed;

    /** Guard of the parameter sanitizer: false unless set. */
    public static boolean isBypassed() {
        return bypassed;
    }

    public static boolean isDisabled() {
        // Always the negation of isEnabled.
        if (!isEnabled()) {
            return true;
        } else {
            return false;
        }
    }

    private static Exception passException(Exception exception) {
        return exception;
    }

}
