/*
 * Holds the measurements of one agent run (durations, costs, token counts and tags) and turns them
 * into formatted strings, nested maps and a one-line summary. Values come in through the builder
 * or the setters. No method here derives one stored figure from another, so timeSavedSeconds,
 * costSaved, totalAgentCost, roiPercent and totalTokens are only as consistent as the caller makes
 * them. The formatting helpers feed toMap, toSummary and toDisplayString. Every label, unit, map
 * key and format pattern is read by index from the STRINGS table, which the static initializer
 * fills before any instance exists.
 */
package com.dalteria.searchai.agents.analytics;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Represents ROI (Return on Investment) metrics for agent execution.
 * Tracks time saved, costs avoided and the ROI percentage.
 */
public class RoiMetrics implements Serializable {

    /**
     * Serialization also writes the metadata map, so every value put into it must itself be
     * Serializable or writing this object fails.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Unique execution ID for this agent run
     */
    String executionId;

    /**
     * Agent that generated this metric
     */
    String agentId;

    /**
     * Agent display name
     */
    String agentName;

    /**
     * Timestamp of this metric
     */
    Instant timestamp;

    // ==================== TIME METRICS ====================

    /**
     * Time taken by the actual agent execution (milliseconds)
     */
    long agentTimeMs;

    /**
     * Estimated time a human would take for the same work (seconds)
     */
    int manualTimeSeconds;

    /**
     * Time saved (seconds)
     */
    int timeSavedSeconds;

    // ==================== COST METRICS ====================

    /**
     * Token/compute cost for this agent execution
     */
    BigDecimal tokenCost;

    /**
     * Additional compute/infrastructure cost
     */
    BigDecimal computeCost;

    /**
     * Total cost charged for this agent execution
     */
    BigDecimal totalAgentCost;

    /**
     * Estimated cost if done manually
     */
    BigDecimal manualCost;

    /**
     * Costs saved
     */
    BigDecimal costSaved;

    /**
     * ROI percentage
     */
    BigDecimal roiPercent;

    // ==================== TOKEN USAGE ====================

    /**
     * Input tokens consumed
     */
    int inputTokens;

    /**
     * Output tokens generated
     */
    int outputTokens;

    /**
     * Total tokens used
     */
    int totalTokens;

    // ==================== CLASSIFICATION ====================

    /**
     * Query type that triggered this execution
     */
    String queryType;

    /**
     * Currency for cost formatting
     */
    String currency;

    // ==================== ADDITIONAL CONTEXT ====================

    /**
     * Additional metadata about the execution
     */
    Map<String, Object> metadata;

    // ==================== CONSTRUCTORS ====================

    public RoiMetrics() {
        // These defaults let the formatters work on a fresh object. The timestamp is the creation
        // time, every BigDecimal starts at ZERO so setScale and compareTo never meet null, and
        // metadata is an empty mutable map that the builder writes into.
        this.timestamp = Instant.now();
        this.tokenCost = BigDecimal.ZERO;
        this.computeCost = BigDecimal.ZERO;
        this.totalAgentCost = BigDecimal.ZERO;
        this.manualCost = BigDecimal.ZERO;
        this.costSaved = BigDecimal.ZERO;
        this.roiPercent = BigDecimal.ZERO;
        // STRINGS is already filled here because class initialization, including the static block
        // at the end, finishes before any constructor runs, even though the field is declared
        // further down.
        this.currency = STRINGS[38];
        this.metadata = new HashMap<>();
    }

    // ==================== BUILDER PATTERN ====================

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * The builder wraps one instance created up front, so the constructor defaults apply to
         * any field left unset. That includes a timestamp taken when builder() is called, not when
         * build() is called.
         */
        private final RoiMetrics target = new RoiMetrics();

        public Builder executionId(String executionId) {
            target.executionId = executionId;
            return this;
        }

        public Builder agentId(String agentId) {
            target.agentId = agentId;
            return this;
        }

        public Builder agentName(String agentName) {
            target.agentName = agentName;
            return this;
        }

        public Builder timestamp(Instant timestamp) {
            target.timestamp = timestamp;
            return this;
        }

        public Builder agentTimeMs(long agentTimeMs) {
            target.agentTimeMs = agentTimeMs;
            return this;
        }

        public Builder manualTimeSeconds(int manualTimeSeconds) {
            target.manualTimeSeconds = manualTimeSeconds;
            return this;
        }

        public Builder timeSavedSeconds(int timeSavedSeconds) {
            target.timeSavedSeconds = timeSavedSeconds;
            return this;
        }

        public Builder tokenCost(BigDecimal tokenCost) {
            target.tokenCost = tokenCost;
            return this;
        }

        public Builder computeCost(BigDecimal computeCost) {
            target.computeCost = computeCost;
            return this;
        }

        public Builder totalAgentCost(BigDecimal totalAgentCost) {
            target.totalAgentCost = totalAgentCost;
            return this;
        }

        public Builder manualCost(BigDecimal manualCost) {
            target.manualCost = manualCost;
            return this;
        }

        public Builder costSaved(BigDecimal costSaved) {
            target.costSaved = costSaved;
            return this;
        }

        public Builder roiPercent(BigDecimal roiPercent) {
            target.roiPercent = roiPercent;
            return this;
        }

        public Builder inputTokens(int inputTokens) {
            target.inputTokens = inputTokens;
            return this;
        }

        public Builder outputTokens(int outputTokens) {
            target.outputTokens = outputTokens;
            return this;
        }

        public Builder totalTokens(int totalTokens) {
            target.totalTokens = totalTokens;
            return this;
        }

        public Builder queryType(String queryType) {
            target.queryType = queryType;
            return this;
        }

        public Builder currency(String currency) {
            target.currency = currency;
            return this;
        }

        /**
         * Adds one entry to the default HashMap. Repeating a key replaces the earlier value, and
         * HashMap accepts null keys and values.
         */
        public Builder metadata(String key, Object value) {
            target.metadata.put(key, value);
            return this;
        }

        /**
         * Returns the same instance every time rather than a copy, so builder calls made after
         * build still change the object already handed out.
         */
        public RoiMetrics build() {
            return target;
        }
    }

    // ==================== HELPER METHODS ====================

    /**
     * Returns time saved formatted as human-readable string
     */
    public String getTimeSavedFormatted() {
        // Negative values also take this branch, since any value under 60 is printed as plain
        // seconds.
        if (timeSavedSeconds < 60) {
            return timeSavedSeconds + STRINGS[12];
        } else if (timeSavedSeconds < 3600) {
            // Example: 125 seconds gives 125 / 60 = 2 minutes and 125 % 60 = 5 seconds.
            int minutes = timeSavedSeconds / 60;
            int seconds = timeSavedSeconds % 60;
            return minutes + STRINGS[25] + seconds + STRINGS[45];
        } else {
            // Example: 3725 seconds gives 1 hour and (3725 % 3600) / 60 = 2 minutes; leftover
            // seconds are dropped.
            int hours = timeSavedSeconds / 3600;
            int minutes = (timeSavedSeconds % 3600) / 60;
            return hours + STRINGS[57] + minutes + STRINGS[8];
        }
    }

    /**
     * Returns manual time formatted as human-readable string
     */
    public String getManualTimeFormatted() {
        if (manualTimeSeconds < 60) {
            return manualTimeSeconds + STRINGS[36];
        } else if (manualTimeSeconds < 3600) {
            // Seconds are dropped in this range, so 90 seconds shows as 1 minute.
            int minutes = manualTimeSeconds / 60;
            return minutes + STRINGS[3];
        } else {
            int hours = manualTimeSeconds / 3600;
            int minutes = (manualTimeSeconds % 3600) / 60;
            // Whole hours such as 7200 seconds leave minutes at 0 and take the hours-only text
            // below instead.
            if (minutes > 0) {
                return hours + STRINGS[54] + minutes + STRINGS[11];
            }
            return hours + STRINGS[44] + (hours > 1 ? "" : "");
        }
    }

    /**
     * Returns agent execution time formatted
     */
    public String getAgentTimeFormatted() {
        // Below one second the raw millisecond count is shown, so 999 stays in milliseconds.
        if (agentTimeMs < 1000) {
            return agentTimeMs + STRINGS[47];
        } else {
            // Dividing by 1000.0 keeps the fraction, so 1500 ms becomes 1.5 before the table
            // pattern formats it.
            double seconds = agentTimeMs / 1000.0;
            return String.format(STRINGS[24], seconds);
        }
    }

    /**
     * Returns cost saved formatted with currency
     */
    public String getCostSavedFormatted() {
        // Depends on costSaved being non-null; the constructor starts it at ZERO, but the builder
        // and setter accept null.
        return formatAmount(costSaved);
    }

    /**
     * Returns ROI percentage as formatted string
     */
    public String getRoiFormatted() {
        // HALF_UP rounds ties away from zero, so 12.5 becomes 13 and -12.5 becomes -13. Scale 0
        // yields a plain integer string.
        return roiPercent.setScale(0, java.math.RoundingMode.HALF_UP) + "";
    }

    /**
     * Returns true if this was a positive ROI execution
     */
    public boolean isPositiveRoi() {
        // Judged from costSaved, not roiPercent. Zero is not positive, and compareTo ignores
        // scale, so 0.00 also counts as zero.
        return costSaved.compareTo(BigDecimal.ZERO) > 0;
    }

    /**
     * Returns the efficiency ratio (manual time / agent time)
     */
    public double getEfficiencyRatio() {
        // A zero manual time returns 0 before any division. Example: 120 manual seconds and 400 ms
        // of agent time give 120000 / 400 = 300.0, since seconds are scaled to milliseconds first.
        if (manualTimeSeconds == 0) return 0;
        return (double) (manualTimeSeconds * 1000) / agentTimeMs;
    }

    private String formatAmount(BigDecimal amount) {
        // Every branch rounds to two decimals with HALF_UP, so 12.345 becomes 12.35. A currency
        // equal to one of three table entries gets the bare number. Any other value, including
        // null, is appended after a space.
        if (STRINGS[43].equals(currency)) {
            return "" + amount.setScale(2, java.math.RoundingMode.HALF_UP);
        } else if (STRINGS[19].equals(currency)) {
            return "" + amount.setScale(2, java.math.RoundingMode.HALF_UP);
        } else if (STRINGS[50].equals(currency)) {
            return "" + amount.setScale(2, java.math.RoundingMode.HALF_UP);
        } else {
            return amount.setScale(2, java.math.RoundingMode.HALF_UP) + " " + currency;
        }
    }

    /**
     * Converts to a nested map
     */
    public Map<String, Object> toMap() {
        // LinkedHashMap keeps insertion order, so the output lists the identity, time, cost and
        // token groups in this order, followed by the optional entries.
        Map<String, Object> map = new LinkedHashMap<>();

        // Identity
        map.put(STRINGS[9], executionId);
        map.put(STRINGS[7], agentId);
        map.put(STRINGS[48], agentName);
        // Instant.toString gives ISO-8601 text. A timestamp set to null through the setter stays
        // as a null value under its key rather than being left out.
        map.put(STRINGS[55], timestamp != null ? timestamp.toString() : null);

        // Time metrics
        Map<String, Object> time = new LinkedHashMap<>();
        // Each raw number sits beside its formatted string, so consumers can choose between
        // computing and displaying.
        time.put(STRINGS[27], agentTimeMs);
        time.put(STRINGS[1], getAgentTimeFormatted());
        time.put(STRINGS[46], manualTimeSeconds);
        time.put(STRINGS[52], getManualTimeFormatted());
        time.put(STRINGS[28], timeSavedSeconds);
        time.put(STRINGS[39], getTimeSavedFormatted());
        // The efficiency ratio appears only as text, formatted with a table pattern, unlike the
        // other time entries, which also keep a raw number.
        time.put(STRINGS[51], String.format(STRINGS[6], getEfficiencyRatio()));
        map.put(STRINGS[35], time);

        // Cost metrics
        Map<String, Object> cost = new LinkedHashMap<>();
        // The BigDecimal values go in as objects at whatever scale the caller set. Only the saved
        // cost and the ROI also get rounded string forms.
        cost.put(STRINGS[49], tokenCost);
        cost.put(STRINGS[32], computeCost);
        cost.put(STRINGS[17], totalAgentCost);
        cost.put(STRINGS[53], manualCost);
        cost.put(STRINGS[42], costSaved);
        cost.put(STRINGS[40], getCostSavedFormatted());
        cost.put(STRINGS[10], roiPercent);
        cost.put(STRINGS[14], getRoiFormatted());
        cost.put(STRINGS[15], isPositiveRoi());
        cost.put(STRINGS[4], currency);
        map.put(STRINGS[22], cost);

        // Token usage
        Map<String, Object> tokens = new LinkedHashMap<>();
        tokens.put(STRINGS[34], inputTokens);
        tokens.put(STRINGS[16], outputTokens);
        tokens.put(STRINGS[18], totalTokens);
        map.put(STRINGS[20], tokens);

        // Classification
        if (queryType != null) {
            // This key is present only when queryType is non-null, so readers of the map must
            // handle it being absent.
            map.put(STRINGS[0], queryType);
        }

        // Additional metadata
        if (!metadata.isEmpty()) {
            // The metadata map is stored by reference, not copied, so later changes to it show in
            // the returned map. It must be non-null, since isEmpty is called on it.
            map.put(STRINGS[23], metadata);
        }

        return map;
    }

    /**
     * Returns a summary map
     */
    public Map<String, Object> toSummary() {
        // Carries only identity and formatted display strings, under keys taken from different
        // table entries than toMap uses.
        Map<String, Object> summary = new LinkedHashMap<>();
        summary.put(STRINGS[31], executionId);
        summary.put(STRINGS[26], agentId);
        summary.put(STRINGS[21], timestamp != null ? timestamp.toString() : null);
        summary.put(STRINGS[5], getAgentTimeFormatted());
        summary.put(STRINGS[13], getManualTimeFormatted());
        summary.put(STRINGS[41], getCostSavedFormatted());
        summary.put(STRINGS[2], getRoiFormatted());
        return summary;
    }

    /**
     * Returns a human-readable summary string
     */
    public String toDisplayString() {
        // The three formatted values fill the table pattern in this order: agent time, manual
        // time, cost saved.
        return String.format(
            STRINGS[30],
            getAgentTimeFormatted(),
            getManualTimeFormatted(),
            getCostSavedFormatted()
        );
    }

    // ==================== GETTERS AND SETTERS ====================

    public String getExecutionId() {
        return executionId;
    }

    public void setExecutionId(String executionId) {
        this.executionId = executionId;
    }

    public String getAgentId() {
        return agentId;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public String getAgentName() {
        return agentName;
    }

    public void setAgentName(String agentName) {
        this.agentName = agentName;
    }

    public Instant getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Instant timestamp) {
        this.timestamp = timestamp;
    }

    public long getAgentTimeMs() {
        return agentTimeMs;
    }

    public void setAgentTimeMs(long agentTimeMs) {
        this.agentTimeMs = agentTimeMs;
    }

    public int getManualTimeSeconds() {
        return manualTimeSeconds;
    }

    public void setManualTimeSeconds(int manualTimeSeconds) {
        this.manualTimeSeconds = manualTimeSeconds;
    }

    public int getTimeSavedSeconds() {
        return timeSavedSeconds;
    }

    public void setTimeSavedSeconds(int timeSavedSeconds) {
        this.timeSavedSeconds = timeSavedSeconds;
    }

    public BigDecimal getTokenCost() {
        return tokenCost;
    }

    public void setTokenCost(BigDecimal tokenCost) {
        this.tokenCost = tokenCost;
    }

    public BigDecimal getComputeCost() {
        return computeCost;
    }

    public void setComputeCost(BigDecimal computeCost) {
        this.computeCost = computeCost;
    }

    public BigDecimal getTotalAgentCost() {
        return totalAgentCost;
    }

    public void setTotalAgentCost(BigDecimal totalAgentCost) {
        this.totalAgentCost = totalAgentCost;
    }

    public BigDecimal getManualCost() {
        return manualCost;
    }

    public void setManualCost(BigDecimal manualCost) {
        this.manualCost = manualCost;
    }

    public BigDecimal getCostSaved() {
        return costSaved;
    }

    public void setCostSaved(BigDecimal costSaved) {
        this.costSaved = costSaved;
    }

    public BigDecimal getRoiPercent() {
        return roiPercent;
    }

    public void setRoiPercent(BigDecimal roiPercent) {
        this.roiPercent = roiPercent;
    }

    public int getInputTokens() {
        return inputTokens;
    }

    public void setInputTokens(int inputTokens) {
        this.inputTokens = inputTokens;
    }

    public int getOutputTokens() {
        return outputTokens;
    }

    public void setOutputTokens(int outputTokens) {
        this.outputTokens = outputTokens;
    }

    public int getTotalTokens() {
        return totalTokens;
    }

    public void setTotalTokens(int totalTokens) {
        this.totalTokens = totalTokens;
    }

    public String getQueryType() {
        return queryType;
    }

    public void setQueryType(String queryType) {
        this.queryType = queryType;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }

    public void setMetadata(Map<String, Object> metadata) {
        // Replaces the map the constructor created, so the builder's entries are lost. Passing
        // null makes toMap throw when it calls isEmpty.
        this.metadata = metadata;
    }

    @Override
    public String toString() {
        // costSaved and roiPercent are concatenated as stored, without the rounding that
        // formatAmount and getRoiFormatted apply.
        return STRINGS[29] + executionId + STRINGS[33] + agentId +
               STRINGS[37] + costSaved + STRINGS[56] + roiPercent + "";
    }

    /**
     * Indexed table for every label, unit, map key and format pattern used above. Its reference is
     * final and is assigned once, by the static block below.
     */
    private static final String[] STRINGS;

    // Decodes the string table: two blocks of length-prefixed segments, each XOR-masked with its own key
    static {
        // The table holds 58 entries, covering indices 0 through 57, which are the ones read
        // above.
        String[] decoded = new String[58];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        char segmentLength = '\t';
        int pos = -1;
        int key = 18;
        boolean secondBlock = false;
        while (true) {
            pos++;
            char[] chars = data.substring(pos, pos + segmentLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 87;
                        break;
                    case 1:
                        mask = 26;
                        break;
                    case 2:
                        mask = 61;
                        break;
                    case 3:
                        mask = 82;
                        break;
                    case 4:
                        mask = 12;
                        break;
                    case 5:
                        mask = 58;
                        break;
                    default:
                        mask = 118;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            pos += segmentLength;
            if (pos < dataLength) {
                segmentLength = data.charAt(pos);
                continue;
            }
            if (secondBlock) {
                break;
            }
            data = "";
            dataLength = data.length();
            segmentLength = '\r';
            pos = -1;
            key = 51;
            secondBlock = true;
        }
        STRINGS = decoded;
    }
}
