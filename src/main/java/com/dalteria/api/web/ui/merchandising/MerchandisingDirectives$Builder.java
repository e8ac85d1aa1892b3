package com.dalteria.api.web.ui.merchandising;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class MerchandisingDirectives$Builder {
    private static final String[] STRINGS;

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
                        key = 26;
                        break;
                    case 1:
                        key = 108;
                        break;
                    case 2:
                        key = 100;
                        break;
                    case 3:
                        key = 56;
                        break;
                    case 4:
                        key = 15;
                        break;
                    case 5:
                        key = 106;
                        break;
                    default:
                        key = 70;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (100 ^ key));
            }
            decoded[count++] = new String(chars).intern();
            if ((offset += chunkLength) < packedLength) {
                chunkLength = packed.charAt(offset);
                continue;
            }
            break;
        }
        STRINGS = decoded;
    }

    private final List<MerchandisingDirectives$PromoteDirective> promotes = new ArrayList<>();
    private final Map<Integer, MerchandisingDirectives$PinAssignment> pins = new LinkedHashMap<>();
    private final Map<String, List<MerchandisingDirectives$HideAssignment>> hides = new LinkedHashMap<>();
    private final List<MerchandisingDirectives$AppliedRule> appliedRules = new ArrayList<>();
    private final List<MerchandisingDirectives$Conflict> conflicts = new ArrayList<>();

    public MerchandisingDirectives$Builder addPromote(MerchandisingDirectives$PromoteDirective r) {
        if (r != null) promotes.add(r);
        return this;
    }

    public MerchandisingDirectives$Builder pinIfFree(int position, MerchandisingDirectives$PinAssignment pin) {
        if (pin == null || pin.productId == null || pin.productId.isBlank()) return this;
        if (position < 1) return this;
        MerchandisingDirectives$PinAssignment existing = pins.get(position);
        if (existing == null) {
            pins.put(position, pin);
        } else if (!existing.ruleId.equals(pin.ruleId)) {
            List<String> rids = new ArrayList<>();
            rids.add(existing.ruleId);
            rids.add(pin.ruleId);
            conflicts.add(new MerchandisingDirectives$Conflict(STRINGS[1], position, null, rids));
        }
        return this;
    }

    public MerchandisingDirectives$Builder hide(String productId, MerchandisingDirectives$HideAssignment h) {
        if (productId == null || productId.isBlank() || h == null) return this;
        hides.computeIfAbsent(productId, k -> new ArrayList<>()).add(h);
        return this;
    }

    public MerchandisingDirectives$Builder addApplied(MerchandisingDirectives$AppliedRule ar) {
        if (ar != null) appliedRules.add(ar);
        return this;
    }

    public MerchandisingDirectives$Builder detectPinVsHideConflicts() {
        Set<String> reported = new LinkedHashSet<>();
        for (MerchandisingDirectives$PinAssignment pin : pins.values()) {
            List<MerchandisingDirectives$HideAssignment> h = hides.get(pin.productId);
            if (h == null || h.isEmpty()) continue;
            if (!reported.add(pin.productId)) continue;
            List<String> rids = new ArrayList<>();
            rids.add(pin.ruleId);
            for (MerchandisingDirectives$HideAssignment ha : h) rids.add(ha.ruleId);
            conflicts.add(new MerchandisingDirectives$Conflict(STRINGS[0], null, pin.productId, rids));
        }
        return this;
    }

    public MerchandisingDirectives build() {
        return new MerchandisingDirectives(
                Collections.unmodifiableList(promotes),
                Collections.unmodifiableMap(pins),
                Collections.unmodifiableMap(hides),
                Collections.unmodifiableList(appliedRules),
                Collections.unmodifiableList(conflicts));
    }
}
