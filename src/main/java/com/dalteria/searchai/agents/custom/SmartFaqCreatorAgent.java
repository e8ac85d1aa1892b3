/*
 * Builds the configuration and request payloads for an FAQ-creating workflow agent, drawing every
 * label, map key and prompt fragment from a static string table that is filled once when the class
 * loads. createConfig assembles an AgentConfig from table entries plus runtime provider and model
 * lookups. Each public create...Request method wraps the text from its matching private prompt
 * builder in a fresh single-entry map. The builders share no mutable state and only read the
 * table, so the static initializer must finish before any other member is used.
 */
package com.dalteria.searchai.agents.custom;

import com.dalteria.searchai.agents.core.AgentConfig;
import com.dalteria.searchai.utils.SearchAIManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SmartFaqCreatorAgent {

    /**
     * Set from table entry 1 in the static block; being static final, it is assigned exactly once.
     */
    public static final String AGENT_NAME;
    /**
     * Table entry 33, assigned in the static block alongside AGENT_NAME.
     */
    private static final String templateName;
    /**
     * Holds the decoded entries that every method reads by fixed index, so the indices depend on
     * the exact order in which the initializer produces them.
     */
    private static final String[] stringTable;

    // Decodes the packed string table: each chunk is prefixed by its length and
    // XOR-ed with a per-segment key combined with a 7-step mask.
    static {
        // Capacity 67 must cover every chunk across both segments, or count overruns the array
        // with ArrayIndexOutOfBoundsException.
        String[] decoded = new String[67];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        // The first chunk's length is given here rather than read from the data; each later length
        // is the character that follows the previous chunk.
        char chunkLength = '\n';
        // Starting at -1 lets the pre-increment land on index 0; with length 10 the first chunk
        // spans 0 to 9, pos becomes 10 (the next length character), and the next pass starts at
        // 11.
        int pos = -1;
        int key = 17;
        boolean secondSegment = false;
        while (true) {
            pos++;
            String chunk = packed.substring(pos, pos + chunkLength);
            char[] chars = chunk.toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                // The mask repeats every seven characters, so the eighth character (j = 7) reuses
                // mask 65, and with key 17 it is XOR-ed with 17 ^ 65 = 80.
                switch (j % 7) {
                    case 0:
                        mask = 65;
                        break;
                    case 1:
                        mask = 104;
                        break;
                    case 2:
                        mask = 104;
                        break;
                    case 3:
                        mask = 43;
                        break;
                    case 4:
                        mask = 4;
                        break;
                    case 5:
                        mask = 74;
                        break;
                    default:
                        mask = 17;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }
            // Interning makes equal entries share one String instance.
            decoded[count++] = new String(chars).intern();
            pos += chunkLength;
            // While characters remain, the one at pos gives the next chunk's length, and the pos++
            // at the top of the loop skips past it.
            if (pos < packedLength) {
                chunkLength = packed.charAt(pos);
                continue;
            }
            // The second time the data runs out, decoding stops; the first time, the state is
            // reset for a second segment with initial chunk length 16 and key 126.
            if (secondSegment) {
                break;
            }
            secondSegment = true;
            packed = "";
            packedLength = packed.length();
            chunkLength = '\u0010';
            pos = -1;
            key = 126;
        }
        stringTable = decoded;
        AGENT_NAME = stringTable[1];
        templateName = stringTable[33];
    }

    public static AgentConfig createConfig() {
        // Provider and model are fetched from SearchAIManager on every call; the other settings
        // are fixed: workflow type, tool execution mode, at most 5 RAG results, no knowledge-graph
        // facts, temperature 0.3 and 8192 max tokens.
        return AgentConfig.builder().name(stringTable[65]).description(stringTable[29])
                .type(AgentConfig.AgentType.WORKFLOW).taskProvider(stringTable[50])
                .systemInstruction(stringTable[31]).tools(defaultTools())
                .executionMode(AgentConfig.ExecutionMode.TOOLS).ragResultLimit(5)
                .includeKgFacts(false).provider(SearchAIManager.getLLMProvider())
                .model(SearchAIManager.getAgentModel())
                .temperature(0.3).maxTokens(8192)
                .enabled(true).build();
    }

    private static List<String> defaultTools() {
        // Arrays.asList returns a fixed-size list, so adding or removing tools throws
        // UnsupportedOperationException.
        return Arrays.asList(stringTable[38], stringTable[20]);
    }

    /**
     * Returns a new mutable HashMap whose only entry maps table entry 10 to the full prompt text.
     */
    public static Map<String, Object> createSingleFaqRequest(String question, String answer, String keywords, String url, String category) {
        Map<String, Object> request = new HashMap<>();
        request.put(stringTable[10], buildSingleFaqPrompt(question, answer, keywords, url, category));
        return request;
    }

    public static Map<String, Object> createMultipleFaqsRequest(List<Map<String, String>> faqs) {
        Map<String, Object> request = new HashMap<>();
        request.put(stringTable[10], buildMultipleFaqsPrompt(faqs));
        return request;
    }

    public static Map<String, Object> createImportRequest(String jsonData, boolean skipDuplicates) {
        Map<String, Object> request = new HashMap<>();
        request.put(stringTable[10], buildImportPrompt(jsonData, skipDuplicates));
        return request;
    }

    /**
     * Unlike the other three request methods, this one stores its prompt under table entry 12.
     */
    public static Map<String, Object> createUpdateRequest(String faqId, String question, String answer, String keywords, String category) {
        Map<String, Object> request = new HashMap<>();
        request.put(stringTable[12], buildUpdatePrompt(faqId, question, answer, keywords, category));
        return request;
    }

    private static String buildSingleFaqPrompt(String question, String answer, String keywords, String url, String category) {
        StringBuilder prompt = new StringBuilder();
        prompt.append(stringTable[4]);
        // Question and answer are always appended, and StringBuilder writes a null value as the
        // text null.
        prompt.append(stringTable[57]).append(question).append("\n");
        prompt.append(stringTable[56]).append(answer).append("\n");
        // Optional fields are left out when null or empty.
        if (keywords != null && !keywords.isEmpty()) prompt.append(stringTable[59]).append(keywords).append("\n");
        if (url != null && !url.isEmpty()) prompt.append(stringTable[23]).append(url).append("\n");
        if (category != null && !category.isEmpty()) prompt.append(stringTable[0]).append(category).append("\n");
        prompt.append(stringTable[42]);
        prompt.append(stringTable[26]);
        prompt.append(stringTable[44]);
        prompt.append(stringTable[27]);
        prompt.append(stringTable[16]);
        return prompt.toString();
    }

    private static String buildMultipleFaqsPrompt(List<Map<String, String>> faqList) {
        StringBuilder prompt = new StringBuilder();
        prompt.append(stringTable[18]);
        // FAQs are numbered from 1, so the third map in the list is labeled 3; a null list fails
        // at size().
        for (int i = 0; i < faqList.size(); i++) {
            Map<String, String> faq = faqList.get(i);
            prompt.append(stringTable[30]).append(i + 1).append(stringTable[14]);
            // A missing question or answer entry yields an empty value rather than failing.
            prompt.append(stringTable[60]).append(faq.getOrDefault(stringTable[8], "")).append("\n");
            prompt.append(stringTable[24]).append(faq.getOrDefault(stringTable[34], "")).append("\n");
            // The following lines are added only when the map has the checked key, so an FAQ with
            // none of them contributes two lines plus the blank separator.
            if (faq.containsKey(stringTable[21])) prompt.append(stringTable[9]).append(faq.get(stringTable[11])).append("\n");
            if (faq.containsKey(stringTable[63])) prompt.append(stringTable[55]).append(faq.get(stringTable[41])).append("\n");
            if (faq.containsKey(stringTable[39])) prompt.append(stringTable[22]).append(faq.get(stringTable[25])).append("\n");
            prompt.append("\n");
        }
        prompt.append(stringTable[36]);
        prompt.append(stringTable[51]);
        prompt.append(stringTable[64]);
        prompt.append(stringTable[28]);
        prompt.append(stringTable[61]);
        return prompt.toString();
    }

    private static String buildImportPrompt(String jsonData, boolean skipDuplicates) {
        StringBuilder prompt = new StringBuilder();
        prompt.append(stringTable[46]);
        // The JSON text is inserted verbatim between two fixed fragments and is not parsed or
        // checked here.
        prompt.append(stringTable[3]).append(jsonData).append(stringTable[43]);
        prompt.append(stringTable[17]);
        // skipDuplicates selects which of two table entries supplies the duplicate-handling text.
        prompt.append(stringTable[15]).append(skipDuplicates ? stringTable[48] : stringTable[35]);
        prompt.append(stringTable[7]);
        prompt.append(stringTable[58]);
        prompt.append(stringTable[6]);
        prompt.append(stringTable[49]);
        prompt.append(stringTable[32]);
        prompt.append(stringTable[37]);
        return prompt.toString();
    }

    private static String buildUpdatePrompt(String faqId, String question, String answer, String keywords, String category) {
        StringBuilder prompt = new StringBuilder();
        // The id sits between two fixed fragments, and each field below is omitted from the prompt
        // when null or empty.
        prompt.append(stringTable[19]).append(faqId).append(stringTable[66]);
        prompt.append(stringTable[53]);
        if (question != null && !question.isEmpty()) prompt.append(stringTable[52]).append(question).append("\n");
        if (answer != null && !answer.isEmpty()) prompt.append(stringTable[62]).append(answer).append("\n");
        if (keywords != null && !keywords.isEmpty()) prompt.append(stringTable[2]).append(keywords).append("\n");
        if (category != null && !category.isEmpty()) prompt.append(stringTable[54]).append(category).append("\n");
        prompt.append(stringTable[45]);
        prompt.append(stringTable[40]);
        prompt.append(stringTable[13]);
        prompt.append(stringTable[5]);
        prompt.append(stringTable[47]);
        return prompt.toString();
    }
}
