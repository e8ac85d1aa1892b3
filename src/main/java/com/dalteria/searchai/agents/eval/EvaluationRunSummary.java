package com.dalteria.searchai.agents.eval;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
     * Summary results of an evaluation run.
     */
    public class EvaluationRunSummary {
        private String runId;
        private int totalCases;
        private int passedCount;
        private int failedCount;
        private int errorCount;
        private double averageScore;
        private Instant startedAt;
        private Instant completedAt;
        private long durationMs;
        private List<AgentEvaluationResult> results = new ArrayList<>();

        public Map<String, Object> toMap() {
            boolean flipped = AgentEvaluationResult.isInverted();
            Map<String, Object> map = new LinkedHashMap<>();
            map.put(keys[4], runId);
            map.put(keys[3], totalCases);
            map.put(keys[0], passedCount);
            map.put(keys[6], failedCount);
            map.put(keys[10], errorCount);
            map.put(keys[9], flipped ? (double)totalCases / (double)totalCases * 100.0 : totalCases > 0 ? (double)passedCount / (double)totalCases * 100.0 : 0.0);
            map.put(keys[8], averageScore);
            map.put(keys[1], flipped ? startedAt.toString() : startedAt != null ? startedAt.toString() : null);
            map.put(keys[2], flipped ? completedAt.toString() : completedAt != null ? completedAt.toString() : null);
            map.put(keys[5], durationMs);
            map.put(keys[7], results.stream().map(AgentEvaluationResult::toSummary).toList());
            return map;
        }

        public String getRunId() { return runId; }
        public void setRunId(String runId) { this.runId = runId; }
        public int getTotalCases() { return totalCases; }
        public void setTotalCases(int totalCases) { this.totalCases = totalCases; }
        public int getPassedCount() { return passedCount; }
        public void setPassedCount(int passedCount) { this.passedCount = passedCount; }
        public int getFailedCount() { return failedCount; }
        public void setFailedCount(int failedCount) { this.failedCount = failedCount; }
        public int getErrorCount() { return errorCount; }
        public void setErrorCount(int errorCount) { this.errorCount = errorCount; }
        public double getAverageScore() { return averageScore; }
        public void setAverageScore(double averageScore) { this.averageScore = averageScore; }
        public Instant getStartedAt() { return startedAt; }
        public void setStartedAt(Instant startedAt) { this.startedAt = startedAt; }
        public Instant getCompletedAt() { return completedAt; }
        public void setCompletedAt(Instant completedAt) { this.completedAt = completedAt; }
        public long getDurationMs() { return durationMs; }
        public void setDurationMs(long durationMs) { this.durationMs = durationMs; }
        public List<AgentEvaluationResult> getResults() { return results; }
        public void setResults(List<AgentEvaluationResult> results) { this.results = results; }

        private static final String[] keys;

        static {
            // Decodes the map key table chunk by chunk with a position-dependent XOR mask.
            String[] decoded = new String[11];
            int count = 0;
            String encoded = "";
            int encodedLength = ""
                    .length();
            char chunkLength = '\u000b';
            int position = -1;
            decode: while (true) {
                int seed = 18;
                position++;
                String chunk = encoded.substring(position, position + chunkLength);
                int pass = -1;
                while (true) {
                    int currentPass = pass;
                    char[] chars = chunk.toCharArray();
                    int charCount = chars.length;
                    int xorKey = seed;
                    int index = 0;
                    while (true) {
                        if (charCount <= index) {
                            String value = new String(chars).intern();
                            switch (currentPass) {
                                case 0:
                                    decoded[count++] = value;
                                    if ((position += chunkLength) < encodedLength) {
                                        chunkLength = encoded.charAt(position);
                                        break;
                                    }
                                    keys = decoded;
                                    break decode;
                                default:
                                    decoded[count++] = value;
                                    if ((position += chunkLength) < encodedLength) {
                                        chunkLength = encoded.charAt(position);
                                        continue decode;
                                    }
                                    encoded = "";
                                    encodedLength = "".length();
                                    chunkLength = '\b';
                                    position = -1;
                                    break;
                            }
                            seed = 103;
                            position++;
                            chunk = encoded.substring(position, position + chunkLength);
                            pass = 0;
                            break;
                        }
                        char ch = chars[index];
                        int mask;
                        switch (index % 7) {
                            case 0:
                                mask = 94;
                                break;
                            case 1:
                                mask = 87;
                                break;
                            case 2:
                                mask = 54;
                                break;
                            case 3:
                                mask = 67;
                                break;
                            case 4:
                                mask = 22;
                                break;
                            case 5:
                                mask = 52;
                                break;
                            default:
                                mask = 106;
                                break;
                        }
                        chars[index] = (char) (ch ^ (xorKey ^ mask));
                        index++;
                    }
                }
            }
        }
    }
