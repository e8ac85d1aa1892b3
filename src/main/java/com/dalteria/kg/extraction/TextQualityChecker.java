package com.dalteria.kg.extraction;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

final class TextQualityChecker {

    private static final String[] keywords;
    private static final String[] strings;

    /**
     * Returns a reason why the text is rejected, or null when it passes the checks.
     */
    static String checkText(String text, int minLength) {

        String tag = KnowledgeGraphEnricher.controlToken();

        String trimmed;
        if (tag != null) {
            trimmed = text == null ? "" : text.trim();
        } else {
            trimmed = text.trim();
        }
        int contentLength = trimmed.length();
        if (tag != null) {
            if (contentLength < minLength) return strings[25] + trimmed.length() + strings[7] + minLength + strings[8];
            contentLength = 0;
        }
        int letterCount = contentLength;
        int i = 0;
        int letters;

        while (true) {
            if (i < trimmed.length()) {
                letters = Character.isLetter(trimmed.charAt(i)) ? 1 : 0;
                if (tag == null) break;
                if (letters != 0) letterCount++;
                i++;
                if (tag != null)
                    continue;
            }
            letters = letterCount;
            break;
        }

        double alphaRatio = (double) letters / trimmed.length();
        if (alphaRatio < 0.35)
            return String.format(Locale.ROOT, strings[16], alphaRatio);

        String[] words = trimmed.split(strings[2]);
        String[] strArr = words;
        if (tag != null) {
            if (strArr.length >= 20) {
                Set<String> uniqueWords = new HashSet<>();
                int length = words.length;
                int i2 = 0;

                while (true) {
                    if (i2 < length) {
                        String w = words[i2];
                        uniqueWords.add(w.toLowerCase(Locale.ROOT));
                        i2++;
                        if (tag == null)
                            break;
                        if (tag != null) continue;
                    }

                    double uniqueRatio = (double) uniqueWords.size() / words.length;
                    if (uniqueRatio < 0.3)
                        return String.format(Locale.ROOT, strings[18], uniqueRatio);
                    break;
                }
            }
            strArr = trimmed.split(strings[20]);
        }

        int lineCount = strArr.length;
        lineCheck:
        {
            if (tag != null) {
                if (lineCount < 6) break lineCheck;
                lineCount = 0;
            }
            int shortLines = lineCount;
            int totalLines = 0;
            int length2 = strArr.length;
            int k = 0;

            while (true) {
                int i3;
                if (k < length2) {
                    String line = strArr[k].trim();
                    i3 = line.isEmpty() ? 1 : 0;
                    if (tag != null) {
                        nextLine:
                        {
                            countLine:
                            {
                                if (tag != null) {
                                    if (i3 != 0) break countLine;
                                    totalLines++;
                                    if (tag == null) break nextLine;
                                    i3 = line.split(strings[14]).length;
                                }

                                if (i3 <= 3)
                                    shortLines++;
                            }

                            k++;
                        }
                        if (tag != null)
                            continue;
                        i3 = totalLines;
                    }
                } else {
                    i3 = totalLines;
                }
                if (tag != null) {
                    if (i3 < 6) break;
                    double shortCount = shortLines;
                    double threshold = totalLines * 0.7;
                    i3 = shortCount > threshold ? 1 : (shortCount == threshold ? 0 : -1);
                }
                if (tag != null) {
                    if (i3 < 0) break;
                    i3 = shortLines;
                }
                return strings[21] + i3 + "" + totalLines + strings[3];
            }
        }

        String lowerText = trimmed.toLowerCase(Locale.ROOT);
        int keywordHits = 0;
        int length3 = keywords.length;
        int j = 0;
        int hits;

        while (true) {
            if (j < length3) {
                String kw = keywords[j];
                if (tag != null) {
                    hits = lowerText.contains(kw) ? 1 : 0;
                    if (tag == null)
                        break;
                    if (hits != 0)
                        keywordHits++;
                    j++;
                }
                if (tag != null) continue;
            }

            hits = keywordHits;
            break;
        }

        keywordCheck:
        {
            if (tag != null) {
                if (hits < 3) {
                    hits = keywordHits;
                    int limit = 2;
                    if (tag != null) {
                        if (hits < limit) return null;
                        hits = trimmed.length();
                        if (tag == null) break keywordCheck;
                        limit = 400;
                    }
                    if (hits >= limit) return null;
                }
                hits = keywordHits;
            }
        }

        return strings[23] + hits + strings[31];
    }

    // Decodes the packed string table: two packed sections, each made of length-prefixed chunks.
    static {
        String[] decoded = new String[33];
        int count = 0;
        String s = "";
        int n = "".length();
        char nc = '\u000b';
        int pos = -1;
        int key = 89;
        int i3 = -1;
        while (true) {
            pos++;
            char[] data = s.substring(pos, pos + nc).toCharArray();
            for (int i2 = 0; data.length > i2; i2++) {
                char c2 = data[i2];
                int n9;
                switch (i2 % 7) {
                    case 0:
                        n9 = 36;
                        break;
                    case 1:
                        n9 = 11;
                        break;
                    case 2:
                        n9 = 115;
                        break;
                    case 3:
                        n9 = 11;
                        break;
                    case 4:
                        n9 = 41;
                        break;
                    case 5:
                        n9 = 74;
                        break;
                    default:
                        n9 = 86;
                        break;
                }
                data[i2] = (char) (c2 ^ (n9 ^ key));
            }
            String value = new String(data).intern();
            switch (i3) {
                case 0:
                    decoded[count++] = value;
                    if ((pos += nc) < n) {
                        nc = s.charAt(pos);
                        continue;
                    }
                    break;
                default:
                    decoded[count++] = value;
                    if ((pos += nc) < n) {
                        nc = s.charAt(pos);
                        continue;
                    }
                    s = "";
                    n = "".length();
                    nc = '\t';
                    pos = -1;
                    key = 17;
                    i3 = 0;
                    continue;
            }
            break;
        }
        strings = decoded;

        keywords = new String[]{
                strings[22], strings[27], strings[29], strings[6], strings[26],
                strings[4], strings[15], strings[1], strings[17], strings[0],
                strings[32], strings[5], strings[10], strings[28], strings[24],
                strings[9], strings[11], strings[30], strings[12], strings[13],
                strings[19]
        };
    }

}
