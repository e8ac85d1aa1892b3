package com.dalteria.kg.cache;

public record CacheStats(int entityCount, int nameMappingCount) {
        private static final String[] STRINGS;

        // Decodes the class's string table: each chunk is XOR-ed with a fixed seed and a 7-entry key
        static {
            final String[] decoded = new String[2];
            int count = 0;
            final String encoded = "";
            final int encodedLength = encoded.length();
            char chunkLength = '\u000f';
            int offset = -1;
            outer:
            while (true) {
                offset++;
                char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();
                int index = 0;
                while (true) {
                    if (chars.length <= index) {
                        decoded[count++] = new String(chars).intern();
                        if ((offset += chunkLength) < encodedLength) {
                            chunkLength = encoded.charAt(offset);
                            break;
                        }
                        STRINGS = decoded;
                        break outer;
                    }
                    int key;
                    switch (index % 7) {
                        case 0:
                            key = 45;
                            break;
                        case 1:
                            key = 98;
                            break;
                        case 2:
                            key = 17;
                            break;
                        case 3:
                            key = 116;
                            break;
                        case 4:
                            key = 94;
                            break;
                        case 5:
                            key = 30;
                            break;
                        default:
                            key = 117;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (91 ^ key));
                    index++;
                }
            }
        }

        @Override
        public String toString() {
            return STRINGS[1] + entityCount +
                    STRINGS[0] + nameMappingCount + "";
        }
    }
