package com.dalteria.ecommerce;

import com.dalteria.index.SBLogger;

public final class GenderContract {

    private static final String[] genderTokens;

    // Decodes the packed token table chunk by chunk.
    static {
        String[] decoded = new String[27];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u0005';
        int offset = -1;
        outer:
        while (true) {
            int key = 17;
            offset++;
            String chunk = packed.substring(offset, offset + chunkLength);
            int pass = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int position = 0;
                while (position < chars.length) {
                    int mask;
                    switch (position % 7) {
                        case 0:
                            mask = 11;
                            break;
                        case 1:
                            mask = 60;
                            break;
                        case 2:
                            mask = 107;
                            break;
                        case 3:
                            mask = 92;
                            break;
                        case 4:
                            mask = 5;
                            break;
                        case 5:
                            mask = 33;
                            break;
                        default:
                            mask = 123;
                            break;
                    }
                    chars[position] = (char) (chars[position] ^ (key ^ mask));
                    position++;
                }
                String value = new String(chars).intern();
                switch (pass) {
                    case 0:
                        decoded[count++] = value;
                        if ((offset += chunkLength) < packedLength) {
                            chunkLength = packed.charAt(offset);
                            break;
                        }
                        genderTokens = decoded;
                        break outer;
                    default:
                        decoded[count++] = value;
                        if ((offset += chunkLength) < packedLength) {
                            chunkLength = packed.charAt(offset);
                            continue outer;
                        }
                        packed = "";
                        packedLength = "".length();
                        chunkLength = '\u0006';
                        offset = -1;
                        break;
                }
                key = 94;
                offset++;
                chunk = packed.substring(offset, offset + chunkLength);
                pass = 0;
            }
        }
    }

    private GenderContract() {
    }

    public static String normalize(String gender) {
        SBLogger[] loggers = ProductKGConfig.getLoggers();
        if (loggers != null) {
            if (gender == null) {
                return null;
            }
        }
        if (gender.isEmpty()) {
            return null;
        }
        if (loggers != null) {
            if (genderTokens[23].equalsIgnoreCase(gender)) {
                return null;
            }
        }
        String normalized = gender.toLowerCase().trim();
        if (loggers != null) {
            if (!normalized.equals(genderTokens[0])) {
                if (loggers == null) {
                    return normalized;
                }
                if (!normalized.equals(genderTokens[21])) {
                    if (loggers == null) {
                        return normalized;
                    }
                    if (!normalized.equals(genderTokens[12])) {
                        if (loggers == null) {
                            return normalized;
                        }
                        if (!normalized.equals(genderTokens[9])) {
                            if (loggers == null) {
                                return normalized;
                            }
                            if (!normalized.equals(genderTokens[25])) {
                                if (loggers == null) {
                                    return normalized;
                                }
                                if (!normalized.equals(genderTokens[16])) {
                                    if (normalized.equals(genderTokens[5])) {
                                        return genderTokens[19];
                                    } else if (normalized.equals(genderTokens[22])) {
                                        if (loggers != null) {
                                            return genderTokens[24];
                                        }
                                    } else {
                                        if (loggers == null) {
                                            return normalized;
                                        }
                                        if (normalized.equals(genderTokens[26])) {
                                            if (loggers != null) {
                                                return genderTokens[24];
                                            }
                                        } else {
                                            if (loggers == null) {
                                                return normalized;
                                            }
                                            if (normalized.equals(genderTokens[7])) {
                                                if (loggers != null) {
                                                    return genderTokens[24];
                                                }
                                            } else {
                                                if (loggers == null) {
                                                    return normalized;
                                                }
                                                if (normalized.equals(genderTokens[10])) {
                                                    if (loggers != null) {
                                                        return genderTokens[24];
                                                    }
                                                } else {
                                                    if (loggers == null) {
                                                        return normalized;
                                                    }
                                                    if (normalized.equals(genderTokens[13])) {
                                                        if (loggers != null) {
                                                            return genderTokens[24];
                                                        }
                                                    } else if (normalized.equals(genderTokens[6])) {
                                                        if (loggers != null) {
                                                            return genderTokens[24];
                                                        }
                                                    } else if (normalized.equals(genderTokens[3])) {
                                                        if (loggers != null) {
                                                            return genderTokens[11];
                                                        }
                                                    } else {
                                                        if (loggers == null) {
                                                            return normalized;
                                                        }
                                                        if (normalized.equals(genderTokens[15])) {
                                                            if (loggers != null) {
                                                                return genderTokens[11];
                                                            }
                                                        } else {
                                                            if (loggers == null) {
                                                                return normalized;
                                                            }
                                                            if (normalized.equals(genderTokens[4])) {
                                                                if (loggers != null) {
                                                                    return genderTokens[11];
                                                                }
                                                            } else {
                                                                if (loggers == null) {
                                                                    return normalized;
                                                                }
                                                                if (normalized.equals(genderTokens[1])) {
                                                                    if (loggers != null) {
                                                                        return genderTokens[11];
                                                                    }
                                                                } else {
                                                                    if (loggers == null) {
                                                                        return normalized;
                                                                    }
                                                                    if (normalized.equals(genderTokens[20])) {
                                                                        if (loggers != null) {
                                                                            return genderTokens[11];
                                                                        }
                                                                    } else {
                                                                        if (loggers == null) {
                                                                            return normalized;
                                                                        }
                                                                        if (normalized.equals(genderTokens[17])) {
                                                                            if (loggers != null) {
                                                                                return genderTokens[11];
                                                                            }
                                                                        } else {
                                                                            if (loggers == null) {
                                                                                return normalized;
                                                                            }
                                                                            if (normalized.equals(genderTokens[18])) {
                                                                                if (loggers != null) {
                                                                                    return genderTokens[11];
                                                                                }
                                                                            } else if (normalized.equals(genderTokens[2])) {
                                                                                if (loggers != null) {
                                                                                    return genderTokens[11];
                                                                                }
                                                                            } else if (normalized.equals(genderTokens[8])) {
                                                                                if (loggers != null) {
                                                                                    return genderTokens[14];
                                                                                }
                                                                            } else {
                                                                                return null;
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return genderTokens[19];
        }
        return normalized;
    }
}
