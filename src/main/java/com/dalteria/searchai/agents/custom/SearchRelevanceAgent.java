/*
 * Builds the configuration and request maps for a search relevance agent. Every text literal it
 * uses (names, prompts, tool ids and map keys) comes from a string table that the static
 * initializer fills once. createConfig assembles an AgentConfig that runs as a workflow in tool
 * mode and reads its LLM provider and model from SearchAIManager. createAnalysisRequest and
 * createFeedbackRequest each return a new map holding a prompt made by joining table fragments
 * around the caller's query.
 */
package com.dalteria.searchai.agents.custom;

import com.dalteria.searchai.agents.core.AgentConfig;
import com.dalteria.searchai.agents.core.AgentConfig.AgentType;
import com.dalteria.searchai.agents.core.AgentConfig.ExecutionMode;
import com.dalteria.searchai.utils.SearchAIManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchRelevanceAgent {

 public static final String AGENT_NAME;

 private static final String LOG_TAG;

 private static final String[] STRINGS;

 static {
  // Decodes the string table: two encoded blocks, each split into length-prefixed chunks.
  String[] decoded = new String[35];
  int count = 0;
  String encoded = "";
  int length = "".length();
  char chunkLength = '6';
  int offset = -1;
  boolean secondBlock = false;

  while (true) {
   // The key depends on the block and is XORed with a mask that cycles every seven positions: in
   // the first block, position 8 uses 8 % 7 = 1, so mask 89, and 64 ^ 89 = 25.
   int key = secondBlock ? 46 : 64;
   // Offset starts at -1, so this pre-increment points at the first chunk's start, and on later
   // passes it skips the length character.
   ++offset;
   char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();

   for (int index = 0; index < chars.length; index++) {
    int mask;
    switch (index % 7) {
     case 0:
      mask = 106;
      break;
     case 1:
      mask = 89;
      break;
     case 2:
      mask = 100;
      break;
     case 3:
      mask = 86;
      break;
     case 4:
      mask = 109;
      break;
     case 5:
      mask = 102;
      break;
     default:
      mask = 58;
      break;
    }
    chars[index] = (char) (chars[index] ^ (key ^ mask));
   }

   // Chunks fill the table in order, so a table index equals the chunk's position across both
   // blocks.
   decoded[count++] = new String(chars).intern();
   offset += chunkLength;
   // The character at offset is used as the next chunk's length, by its char value.
   if (offset < length) {
    chunkLength = encoded.charAt(offset);
    continue;
   }

   // The first block switches to the second block's state here, with an initial chunk length of
   // 16, and the loop stops once that second block is used up.
   if (secondBlock) {
    break;
   }

   encoded = "";
   length = "".length();
   chunkLength = '\u0010';
   offset = -1;
   secondBlock = true;
  }

  STRINGS = decoded;
  LOG_TAG = STRINGS[19];
  AGENT_NAME = STRINGS[3];
 }

 // Builds the agent configuration with tools and execution mode.
 public static AgentConfig createConfig() {
  // A new config is built on each call, and the provider and model are read at that moment.
  return AgentConfig.builder().name(STRINGS[33]).description(STRINGS[25]).type(AgentType.WORKFLOW).taskProvider(STRINGS[28]).systemInstruction(STRINGS[14]).tools(SearchRelevanceAgent.buildTools()).executionMode(ExecutionMode.TOOLS).ragResultLimit(20).includeKgFacts(false).provider(SearchAIManager.getLLMProvider()).model(SearchAIManager.getAgentModel()).temperature(0.2).maxTokens(4096).enabled(true).build();
 }

 private static List<String> buildTools() {
  // Arrays.asList gives a fixed-size list, so adding or removing tools from it throws
  // UnsupportedOperationException.
  return Arrays.asList(STRINGS[27], STRINGS[6], STRINGS[34], STRINGS[11], STRINGS[4]);
 }

 public static Map<String, Object> createAnalysisRequest(String query, AnalysisType analysisType, List<String> collections) {
  Map<String, Object> request = new HashMap<>();
  // Provide prompt and optional collection context.
  request.put(STRINGS[2], SearchRelevanceAgent.buildAnalysisPrompt(query, analysisType));
  // A null collection list and an empty one are treated alike, and both leave the key out.
  if (collections != null && !collections.isEmpty()) {
   request.put(STRINGS[26], collections);
  }

  return request;
 }

 private static String buildAnalysisPrompt(String query, AnalysisType analysisType) {
  StringBuilder prompt = new StringBuilder();

  // A null analysisType throws NullPointerException at this switch.
  switch (analysisType.ordinal()) {
   case 0:
    prompt.append(STRINGS[32]).append(query).append(STRINGS[12]).append(STRINGS[20]);
    break;
   case 1:
    prompt.append(STRINGS[10]).append(STRINGS[15]).append(query).append(STRINGS[30]).append(STRINGS[17]);
    break;
   case 2:
    prompt.append(STRINGS[31]).append(query).append(STRINGS[30]).append(STRINGS[5]);
    break;
   case 3:
    prompt.append(STRINGS[9]).append(STRINGS[8]).append(query).append(STRINGS[21]).append(STRINGS[22]);
    break;
   default:
    prompt.append(STRINGS[0]).append(query).append(STRINGS[30]).append(STRINGS[1]);
  }

  return prompt.toString();
 }

 public static Map<String, Object> createFeedbackRequest(String query, List<String> relevantDocIds, List<String> irrelevantDocIds) {
  StringBuilder prompt = new StringBuilder();
  // StringBuilder appends a null query as the text "null".
  prompt.append(STRINGS[7]).append(query).append(STRINGS[30]);

  // Each id section is added only for a non-empty list, joined with its own separator and ended
  // with a newline. If both lists are empty, only the query part and the closing fragment remain.
  if (relevantDocIds != null && !relevantDocIds.isEmpty()) {
   prompt.append(STRINGS[29]).append(String.join(STRINGS[24], relevantDocIds)).append("\n");
  }

  if (irrelevantDocIds != null && !irrelevantDocIds.isEmpty()) {
   prompt.append(STRINGS[13]).append(String.join(STRINGS[23], irrelevantDocIds)).append("\n");
  }

  prompt.append(STRINGS[18]);

  Map<String, Object> request = new HashMap<>();
  request.put(STRINGS[16], prompt.toString());
  return request;
 }

 /** Kinds of search relevance analysis. One constant for each case, in the order of the cases (the code switches on the ordinals). */
 public enum AnalysisType {
  RELEVANCE, ZERO_RESULTS, RANKING, SYNONYMS
 }
}
