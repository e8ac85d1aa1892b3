/*
 * Accepts directory entries whose names end with a fixed suffix, which a static initializer builds
 * once when the class loads.
 */
package com.dalteria.index;

import java.io.File;
import java.io.FilenameFilter;

class SuffixFilenameFilter implements FilenameFilter {
    /**
     * Assigned only in the static block and then read by every accept call.
     */
    private static final String suffix;

    // Decodes the obfuscated suffix
    static {
        char[] chars = "".toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 73;
                    break;
                case 1:
                    mask = 92;
                    break;
                case 2:
                    mask = 51;
                    break;
                case 3:
                    mask = 89;
                    break;
                case 4:
                    mask = 8;
                    break;
                case 5:
                    mask = 60;
                    break;
                default:
                    mask = 19;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (120 ^ mask));
        }
        suffix = new String(chars).intern();
    }

    @Override
    public boolean accept(File dir, String fileName) {
        // endsWith is case-sensitive, so a name that differs from the suffix only in letter case
        // is rejected; the directory argument is not consulted.
        return fileName.endsWith(suffix);
    }
}
