package com.dalteria.analytics.userprofile;

import com.dalteria.analytics.CustomerJourneyService;
import com.dalteria.analytics.CustomerJourneyService.JourneyEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Document-based customer journey analysis.
 *
 * <p>Computes a funnel summary from the journey events of a document.</p>
 */
public class DocumentJourneyHelper {

    /** Funnel stages in order for the document journey funnel chart. */
    private static final List<String> stageNames;

    /** Stage name to index for furthest-stage comparison. */
    private static final Map<String, Integer> stageIndex;

    private static final String[] stringTable;

    static {
        // Decodes the string table used for stage names and result keys.
        String[] decoded = new String[21];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\u000b';
        int pos = -1;
        int key = 122;
        boolean secondPart = false;
        while (true) {
            pos++;
            String chunk = data.substring(pos, pos + chunkLength);
            char[] chars = chunk.toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 4;
                        break;
                    case 1:
                        mask = 90;
                        break;
                    case 2:
                        mask = 50;
                        break;
                    case 3:
                        mask = 44;
                        break;
                    case 4:
                        mask = 41;
                        break;
                    case 5:
                        mask = 63;
                        break;
                    default:
                        mask = 26;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            pos += chunkLength;
            if (pos < dataLength) {
                chunkLength = data.charAt(pos);
                continue;
            }
            if (secondPart) {
                break;
            }
            secondPart = true;
            data = "";
            dataLength = "".length();
            chunkLength = '\u0006';
            pos = -1;
            key = 20;
        }
        stringTable = decoded;

        stageNames = List.of(stringTable[4], stringTable[6], stringTable[18], stringTable[1], stringTable[3]);
        stageIndex = new LinkedHashMap<>();
        stageIndex.put(stringTable[4], 0);
        stageIndex.put(stringTable[6], 1);
        stageIndex.put(stringTable[18], 2);
        stageIndex.put(stringTable[1], 3);
        stageIndex.put(stringTable[3], 4);
    }

    /**
     * Get the document-level conversion funnel.
     *
     * @param pcode the document key passed to the journey lookup
     * @return map with the funnel summary
     */
    public static Map<String, Object> getDocumentFunnel(String pcode) {
        List<JourneyEvent> events = CustomerJourneyService.getJourney(pcode, 500);
        return buildFunnelSummary(events, pcode);
    }

    /**
     * Get the list of funnel stages in display order.
     *
     * @return stage names
     */
    public static List<String> getDocumentFunnelStages() {
        return stageNames;
    }

    // ---- Internal helpers ----

    /**
     * Maps the stored stage of an event to a funnel stage, or null when the event is not counted.
     */
    public static String remapStage(JourneyEvent event) {
        if (event == null) return null;
        String stage = event.stage;
        if (stage == null) return null;
        String type = event.type;
        if (stage.equals(stringTable[9])) {
            return stringTable[4];
        }
        if (stage.equals(stringTable[10])) {
            return stringTable[6];
        }
        if (stage.equals(stringTable[11])) {
            // the event type refines this stage
            if (stringTable[14].equals(type)) {
                return stringTable[1];
            }
            if (stringTable[13].equals(type)) {
                return stringTable[3];
            }
            return stringTable[18];
        }
        if (stage.equals(stringTable[17]) || stage.equals(stringTable[12])
                || stage.equals(stringTable[15]) || stage.equals(stringTable[5])) {
            return null; // not counted in the funnel
        }
        return stringTable[18];
    }

    /**
     * Determine the furthest stage reached from a list of events.
     */
    public static String determineFurthestStage(List<JourneyEvent> events) {
        String furthest = null;
        int maxIdx = -1;
        for (JourneyEvent e : events) {
            String mapped = remapStage(e);
            if (mapped != null && stageIndex.containsKey(mapped)) {
                int idx = stageIndex.get(mapped);
                if (idx > maxIdx) {
                    maxIdx = idx;
                    furthest = mapped;
                }
            }
        }
        return furthest;
    }

    private static Map<String, Object> buildFunnelSummary(List<JourneyEvent> events, String pcode) {
        Map<String, Integer> stageBreakdown = new LinkedHashMap<>();
        for (String stage : stageNames) {
            stageBreakdown.put(stage, 0);
        }

        List<JourneyEvent> sorted = new ArrayList<>();
        for (JourneyEvent e : events) {
            String mapped = remapStage(e);
            if (mapped != null) {
                stageBreakdown.merge(mapped, 1, Integer::sum);
                sorted.add(e);
            }
        }

        Map<String, Object> result = new LinkedHashMap<>();
        result.put(stringTable[7], pcode);
        result.put(stringTable[0], sorted.size());
        result.put(stringTable[19], stageBreakdown);
        result.put(stringTable[8], determineFurthestStage(events));

        if (!sorted.isEmpty()) {
            result.put(stringTable[20], sorted.get(0).timestamp);
            result.put(stringTable[2], sorted.get(sorted.size() - 1).timestamp);
            result.put(stringTable[16], sorted.get(sorted.size() - 1).timestamp - sorted.get(0).timestamp);
        }

        return result;
    }
}
