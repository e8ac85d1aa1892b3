package com.dalteria.security.sync;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BatchSyncResult {

    private final int totalEvents;
    private final int successful;
    private final int failed;
    private final int skipped;
    private final List<String> errors;
    private final long durationMs;

    public BatchSyncResult(int totalEvents, int successful, int failed, int skipped, List<String> errors, long durationMs) {
        this.totalEvents = totalEvents;
        this.successful = successful;
        this.failed = failed;
        this.skipped = skipped;
        this.errors = errors;
        this.durationMs = durationMs;
    }

    public int getTotalEvents() { return totalEvents; }
    public int getSuccessful() { return successful; }
    public int getFailed() { return failed; }
    public int getSkipped() { return skipped; }
    public List<String> getErrors() { return errors; }
    public long getDurationMs() { return durationMs; }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(mapKeys[1], totalEvents);
        String stateToken = SyncResult.getStateToken();
        map.put(mapKeys[5], successful);
        map.put(mapKeys[2], failed);
        map.put(mapKeys[4], skipped);
        // Duration and errors are only added while no state token is set
        if (stateToken == null) {
            map.put(mapKeys[0], durationMs);
            if (!errors.isEmpty()) {
                map.put(mapKeys[3], errors.size() > 10 ? errors.subList(0, 10) : errors);
            }
        }
        return map;
    }

    // region Encoded map keys
    private static final String[] mapKeys;

    static {
        String[] keys = new String[6];
        int count = 0;
        String[] sources = {"", ""};
        int[] firstLengths = {'\n', '\u0007'};
        int[] masks = {44, 32};
        for (int part = 0; part < sources.length; part++) {
            String source = sources[part];
            int length = source.length();
            int chunkLength = firstLengths[part];
            int pos = 0;
            while (true) {
                char[] chars = source.substring(pos, pos + chunkLength).toCharArray();
                for (int i = 0; i < chars.length; i++) {
                    int key;
                    switch (i % 7) {
                        case 0: key = 'l'; break;
                        case 1: key = 'Y'; break;
                        case 2: key = 'i'; break;
                        case 3: key = ','; break;
                        case 4: key = '\u001D'; break;
                        case 5: key = '\\'; break;
                        default: key = 'X'; break;
                    }
                    chars[i] = (char)(chars[i] ^ (masks[part] ^ key));
                }
                keys[count++] = new String(chars).intern();
                pos += chunkLength;
                if (pos >= length) {
                    break;
                }
                // Each following chunk is prefixed by its length
                chunkLength = source.charAt(pos);
                pos++;
            }
        }
        mapKeys = keys;
    }
    // endregion
}
