package com.dalteria.api.web.ui.merchandising;

import java.util.Collections;
import java.util.List;

public final class MerchandisingDirectives$Conflict {
    public static final String PIN_VS_HIDE;
    public static final String PIN_COLLISION;

    // Decodes the packed string table.
    static {
        String[] decoded = new String[2];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u000b';
        int offset = -1;
        while (true) {
            offset++;
            char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 7) {
                    case 0:
                        key = 125;
                        break;
                    case 1:
                        key = 98;
                        break;
                    case 2:
                        key = 5;
                        break;
                    case 3:
                        key = 103;
                        break;
                    case 4:
                        key = 88;
                        break;
                    case 5:
                        key = 50;
                        break;
                    default:
                        key = 103;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (23 ^ key));
            }
            decoded[count++] = new String(chars).intern();
            if ((offset += chunkLength) < packedLength) {
                chunkLength = packed.charAt(offset);
                continue;
            }
            break;
        }
        PIN_VS_HIDE = decoded[0];
        PIN_COLLISION = decoded[1];
    }

    public final String type;              // PIN_VS_HIDE | PIN_COLLISION
    public final Integer position;         // set when type = PIN_COLLISION
    public final String productId;         // set when type = PIN_VS_HIDE
    public final List<String> ruleIds;     // rules involved

    public MerchandisingDirectives$Conflict(String type, Integer position, String productId, List<String> ruleIds) {
        this.type = type;
        this.position = position;
        this.productId = productId;
        this.ruleIds = ruleIds == null ? Collections.emptyList() : ruleIds;
    }
}
