package com.dalteria.searchai.agents.orchestration;

import com.dalteria.searchai.agents.core.AgentResponse;

import java.util.LinkedHashMap;
import java.util.Map;

public class MultiAgentOrchestrator$TaskResult {
   private final String taskId;
   private final String agentName;
   private final boolean success;
   private final AgentResponse response;
   private final long durationMs;
   private final String error;

   public MultiAgentOrchestrator$TaskResult(String taskId, String agentName, AgentResponse response, long durationMs) {
      String flag = OrchestrationPlan.getDecodeKey();
      this.taskId = taskId;
      this.agentName = agentName;
      this.success = flag == null ? (response != null ? response.isSuccess() : false) : response.isSuccess();
      this.response = response;
      this.durationMs = durationMs;
      this.error = flag != null ? response.getErrorMessage() : (response == null ? null : response.getErrorMessage());
   }

   public MultiAgentOrchestrator$TaskResult(String taskId, String agentName, String error, long durationMs) {
      this.taskId = taskId;
      this.agentName = agentName;
      this.success = false;
      this.response = null;
      this.durationMs = durationMs;
      this.error = error;
   }

   public String getTaskId() {
      return this.taskId;
   }

   public String getAgentName() {
      return this.agentName;
   }

   public boolean isSuccess() {
      return this.success;
   }

   public AgentResponse getResponse() {
      return this.response;
   }

   public long getDurationMs() {
      return this.durationMs;
   }

   public String getError() {
      return this.error;
   }

   public String getResponseText() {
      String flag = OrchestrationPlan.getDecodeKey();
      if (flag == null && this.response == null) {
         return null;
      }
      return this.response.getResponse();
   }

   public Map<String, Object> toMap() {
      String flag = OrchestrationPlan.getDecodeKey();
      Map<String, Object> map = new LinkedHashMap<>();
      map.put(keys[4], this.taskId);
      map.put(keys[5], this.agentName);
      map.put(keys[2], this.success);
      map.put(keys[3], this.durationMs);
      if (flag == null && this.response != null) {
         map.put(keys[0], this.response.getResponse());
         map.put(keys[6], this.response.getTokensUsed());
      }

      if (flag != null || this.error == null) {
         return map;
      } else {
         map.put(keys[1], this.error);
         return map;
      }
   }

   private static final String[] keys;

   static {
      String[] table = new String[7];
      int count = decode(table, 0, "", '\b', 106);
      decode(table, count, "", '\t', 2);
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
            return 17;
         case 1:
            return 32;
         case 2:
            return 16;
         case 3:
            return 123;
         case 4:
            return 48;
         case 5:
            return 11;
         default:
            return 58;
      }
   }
}
