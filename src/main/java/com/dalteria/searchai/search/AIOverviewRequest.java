/*
 * Carries the settings of one overview request as a mutable bean, with a getter and a setter for
 * each field. A static initializer first rebuilds four string constants into STRINGS. Static
 * initialization finishes before any instance exists, so the field initializers for searchType,
 * reasoningEffort, promptTask and thinkingLevel can read from that array. The other fields start
 * with literal defaults or null, and the list fields hold whatever references the setters were
 * given.
 */
package com.dalteria.searchai.search;

import java.util.List;
import java.util.Map;

public class AIOverviewRequest {
    /**
     * Filled once by the static block and only read after that; index 0 seeds reasoningEffort, 1
     * seeds searchType, 2 seeds promptTask and 3 seeds thinkingLevel.
     */
    private static final String[] STRINGS;

    // Decodes the class's string constants at load time.
    static {
        // The array has four slots, so all the blobs together may yield at most four chunks, and
        // they are stored in the order they are decoded.
        String[] decoded = new String[4];
        int count = 0;
        String[] blobs = {"", ""};
        // Holds the length of the first chunk in each blob; the length of each later chunk comes
        // from the character just before that chunk.
        int[] firstLengths = {6, 15};
        // Each blob has its own key, which is combined with the position mask, so the first
        // character of blob 0 is flipped by 31 ^ 95 = 64.
        int[] keys = {31, 80};
        for (int blob = 0; blob < blobs.length; blob++) {
            String data = blobs[blob];
            int chunkLength = firstLengths[blob];
            int pos = 0;
            while (true) {
                char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
                for (int k = 0; k < chars.length; k++) {
                    int mask;
                    // The mask depends on the index within the current chunk modulo 7, so it
                    // repeats every seven characters and starts again at case 0 for each new
                    // chunk.
                    switch (k % 7) {
                        case 0:
                            mask = 95;
                            break;
                        case 1:
                            mask = 15;
                            break;
                        case 2:
                            mask = 75;
                            break;
                        case 3:
                            mask = 64;
                            break;
                        case 4:
                            mask = 127;
                            break;
                        case 5:
                            mask = 116;
                            break;
                        default:
                            mask = 103;
                            break;
                    }
                    // XOR with the same value twice gives back the input, so this step turns each
                    // stored character back into its text form.
                    chars[k] = (char) (chars[k] ^ (keys[blob] ^ mask));
                }
                // Interning makes a decoded string share one instance with any equal string
                // literal in the program.
                decoded[count++] = new String(chars).intern();
                pos += chunkLength;
                // Stops once the chunk just read reaches the end of the blob; otherwise the next
                // character is a length prefix and not text.
                if (pos >= data.length()) {
                    break;
                }
                // The numeric value of this character is the length of the next chunk, and the
                // increment below moves past it so it is not decoded as text.
                chunkLength = data.charAt(pos);
                pos++;
            }
        }
        STRINGS = decoded;
    }

    /**
     * query, cname, col and chunks have no default and stay null until their setters run.
     */
    private String query;
    private List<String> cname;
    private List<String> col;

    private String searchType = STRINGS[1];
    /**
     * These defaults hold only when a caller never sets the field; the setters below store any
     * value as given, with no range checks.
     */
    private double vectorWeight = 0.20;
    private int passages = 0;
    private double vectorThreshold = 0.40;
    private float structuredBoost = 2.0f;

    private int maxWords = 160;
    private boolean includeChunks = true;
    private boolean includeCitations = true;
    private boolean includeNextSteps = false;

    // KG toggle + facts limit
    private boolean includeKgContext = false;
    /**
     * kgFactsLimit keeps its value whether includeKgContext is on or off, because nothing here
     * links the two fields.
     */
    private int kgFactsLimit = 8;

    private boolean useThinking = false;
    private String reasoningEffort = STRINGS[0];
    /**
     * thinkingBudget and thinkingMaxTokens both start at 4000 but are set separately, and nothing
     * here keeps them equal.
     */
    private int thinkingBudget = 4000;
    private int thinkingMaxTokens = 4000;
    private String thinkingLevel = STRINGS[3];
    private boolean includeThinkingInResponse = false;

    private boolean debug = false;
    private String promptTask = STRINGS[2];

    // incoming chunks
    private List<Map<String, Object>> chunks;

    public String getQuery() { return query; }
    public void setQuery(String query) { this.query = query; }

    public List<String> getCname() { return cname; }
    /**
     * The setter stores the list reference itself, so changes the caller makes later show through
     * getCname; col and chunks behave the same way.
     */
    public void setCname(List<String> cname) { this.cname = cname; }

    public List<String> getCol() { return col; }
    public void setCol(List<String> col) { this.col = col; }

    public String getSearchType() { return searchType; }
    public void setSearchType(String searchType) { this.searchType = searchType; }

    public double getVectorWeight() { return vectorWeight; }
    public void setVectorWeight(double vectorWeight) { this.vectorWeight = vectorWeight; }

    public int getPassages() { return passages; }
    public void setPassages(int passages) { this.passages = passages; }

    public double getVectorThreshold() { return vectorThreshold; }
    public void setVectorThreshold(double vectorThreshold) { this.vectorThreshold = vectorThreshold; }

    public float getStructuredBoost() { return structuredBoost; }
    public void setStructuredBoost(float structuredBoost) { this.structuredBoost = structuredBoost; }

    public int getMaxWords() { return maxWords; }
    public void setMaxWords(int maxWords) { this.maxWords = maxWords; }

    public boolean isIncludeChunks() { return includeChunks; }
    public void setIncludeChunks(boolean includeChunks) { this.includeChunks = includeChunks; }

    public boolean isIncludeCitations() { return includeCitations; }
    public void setIncludeCitations(boolean includeCitations) { this.includeCitations = includeCitations; }

    public boolean isIncludeNextSteps() { return includeNextSteps; }
    public void setIncludeNextSteps(boolean includeNextSteps) { this.includeNextSteps = includeNextSteps; }

    public boolean isIncludeKgContext() { return includeKgContext; }
    public void setIncludeKgContext(boolean includeKgContext) { this.includeKgContext = includeKgContext; }

    public int getKgFactsLimit() { return kgFactsLimit; }
    public void setKgFactsLimit(int kgFactsLimit) { this.kgFactsLimit = kgFactsLimit; }

    public boolean isUseThinking() { return useThinking; }
    public void setUseThinking(boolean useThinking) { this.useThinking = useThinking; }

    public String getReasoningEffort() { return reasoningEffort; }
    public void setReasoningEffort(String reasoningEffort) { this.reasoningEffort = reasoningEffort; }

    public int getThinkingBudget() { return thinkingBudget; }
    public void setThinkingBudget(int thinkingBudget) { this.thinkingBudget = thinkingBudget; }

    public int getThinkingMaxTokens() { return thinkingMaxTokens; }
    public void setThinkingMaxTokens(int thinkingMaxTokens) { this.thinkingMaxTokens = thinkingMaxTokens; }

    public String getThinkingLevel() { return thinkingLevel; }
    public void setThinkingLevel(String thinkingLevel) { this.thinkingLevel = thinkingLevel; }

    public boolean isIncludeThinkingInResponse() { return includeThinkingInResponse; }
    public void setIncludeThinkingInResponse(boolean includeThinkingInResponse) { this.includeThinkingInResponse = includeThinkingInResponse; }

    public boolean isDebug() { return debug; }
    public void setDebug(boolean debug) { this.debug = debug; }

    public String getPromptTask() { return promptTask; }
    public void setPromptTask(String promptTask) { this.promptTask = promptTask; }

    public List<Map<String, Object>> getChunks() { return chunks; }
    public void setChunks(List<Map<String, Object>> chunks) { this.chunks = chunks; }
}
