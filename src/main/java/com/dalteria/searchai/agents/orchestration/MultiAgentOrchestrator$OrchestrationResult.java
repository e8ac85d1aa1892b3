package com.dalteria.searchai.agents.orchestration;

import com.dalteria.index.SBLogger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MultiAgentOrchestrator$OrchestrationResult {
   private final String orchestrationId;
   private final boolean success;
   private final String aggregatedResponse;
   private final List<MultiAgentOrchestrator$TaskResult> taskResults;
   private final long totalDurationMs;
   private final Map<String, Object> metadata;

   public MultiAgentOrchestrator$OrchestrationResult(String orchestrationId, boolean success, String aggregatedResponse,
         List<MultiAgentOrchestrator$TaskResult> taskResults, long totalDurationMs) {
      this.orchestrationId = orchestrationId;
      this.success = success;
      this.aggregatedResponse = aggregatedResponse;
      this.taskResults = taskResults;
      this.totalDurationMs = totalDurationMs;
      this.metadata = new LinkedHashMap<>();
   }

   public String getOrchestrationId() {
      return this.orchestrationId;
   }

   public boolean isSuccess() {
      return this.success;
   }

   public String getAggregatedResponse() {
      return this.aggregatedResponse;
   }

   public List<MultiAgentOrchestrator$TaskResult> getTaskResults() {
      return this.taskResults;
   }

   public long getTotalDurationMs() {
      return this.totalDurationMs;
   }

   public Map<String, Object> getMetadata() {
      return this.metadata;
   }

   public int getSuccessCount() {
      return (int)this.taskResults.stream().filter(MultiAgentOrchestrator$TaskResult::isSuccess).count();
   }

   public int getFailureCount() {
      return (int)this.taskResults.stream().filter((result) -> {
         String flag = OrchestrationPlan.getDecodeKey();
         return flag == null ? !result.isSuccess() : result.isSuccess();
      }).count();
   }

   public Map<String, Object> toMap() {
      Map<String, Object> map = new LinkedHashMap<>();
      map.put(keys[5], this.orchestrationId);
      map.put(keys[3], this.success);
      map.put(keys[1], this.aggregatedResponse);
      String flag = OrchestrationPlan.getDecodeKey();
      map.put(keys[2], this.totalDurationMs);
      map.put(keys[0], this.taskResults.size());
      map.put(keys[4], this.getSuccessCount());
      map.put(keys[6], this.getFailureCount());
      List<Map<String, Object>> taskMaps = new ArrayList<>();

      for (MultiAgentOrchestrator$TaskResult result : this.taskResults) {
         taskMaps.add(result.toMap());
         if (flag != null) {
            break;
         }
      }

      if (flag == null) {
         map.put(keys[8], taskMaps);
      }

      if ((flag == null || !taskMaps.isEmpty()) && !this.metadata.isEmpty()) {
         map.put(keys[7], this.metadata);
      }

      if (SBLogger.getStrings() == null) {
         OrchestrationPlan.setDecodeKey("");
      }

      return map;
   }

   private static final String[] keys;

   static {
      String[] table = new String[9];
      int count = decode(table, 0, "", '\t', 20);
      decode(table, count, "", '\b', 25);
      keys = table;
   }

   // Unpacks length-prefixed, XOR-masked segments of data into table from index count; returns the next free index
   private static int decode(String[] table, int count, String data, int firstLength, int key) {
      int length = firstLength;
      int pos = 0;
      while (true) {
         char[] chars = data.substring(pos, pos + length).toCharArray();
         for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ (key ^ mask(i)));
         }
         table[count++] = new String(chars).intern();
         pos += length;
         if (pos >= data.length()) {
            return count;
         }
         length = data.charAt(pos);
         pos++;
      }
   }

   private static int mask(int index) {
      switch (index % 7) {
         case 0:
            return 74;
         case 1:
            return 62;
         case 2:
            return 96;
         case 3:
            return 85;
         case 4:
            return 54;
         case 5:
            return 43;
         default:
            return 83;
      }
   }
}
