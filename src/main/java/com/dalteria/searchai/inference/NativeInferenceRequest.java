package com.dalteria.searchai.inference;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class NativeInferenceRequest {
   private final String model;
   private final List<NativeInferenceMessage> messages;
   private final String prompt;
   private final boolean chat;
   private final int maxTokens;
   private final double temperature;
   private final double topP;
   private final int topK;
   private final double minP;
   private final double frequencyPenalty;
   private final double presencePenalty;
   private final double repetitionPenalty;
   private final Long seed;
   private final List<String> stop;
   private final Set<Integer> stopTokenIds;
   private final int minTokens;
   private final boolean ignoreEos;
   private final Map<Integer, Double> logitBias;
   private final boolean stream;
   private final boolean shedOnOverload;
   private final Map<String, Object> responseFormat;
   private final Map<String, Object> guidedJson;
   private final String guidedRegex;
   private final List<NativeInferenceImage> images;
   private final Boolean thinking;

   NativeInferenceRequest(NativeInferenceRequest$Builder b) {
      this.model = b.model;
      this.messages = List.copyOf(b.messages);
      this.prompt = b.prompt;
      this.chat = b.chat;
      this.maxTokens = b.maxTokens;
      this.temperature = b.temperature;
      this.topP = b.topP;
      this.topK = b.topK;
      this.minP = b.minP;
      this.frequencyPenalty = b.frequencyPenalty;
      this.presencePenalty = b.presencePenalty;
      this.repetitionPenalty = b.repetitionPenalty;
      this.seed = b.seed;
      this.stop = List.copyOf(b.stop);
      this.stopTokenIds = Set.copyOf(b.stopTokenIds);
      this.minTokens = b.minTokens;
      this.ignoreEos = b.ignoreEos;
      this.shedOnOverload = b.shedOnOverload;
      this.thinking = b.thinking;
      this.logitBias = b.logitBias;
      this.stream = b.stream;
      this.responseFormat = b.responseFormat;
      this.guidedJson = b.guidedJson;
      this.guidedRegex = b.guidedRegex;
      this.images = List.copyOf(b.images);
   }

   public String model() {
      return this.model;
   }

   public List<NativeInferenceMessage> messages() {
      return this.messages;
   }

   public String prompt() {
      return this.prompt;
   }

   public boolean chat() {
      return this.chat;
   }

   public int maxTokens() {
      return this.maxTokens;
   }

   public double temperature() {
      return this.temperature;
   }

   public double topP() {
      return this.topP;
   }

   public int topK() {
      return this.topK;
   }

   public double minP() {
      return this.minP;
   }

   public double frequencyPenalty() {
      return this.frequencyPenalty;
   }

   public double presencePenalty() {
      return this.presencePenalty;
   }

   public double repetitionPenalty() {
      return this.repetitionPenalty;
   }

   public Long seed() {
      return this.seed;
   }

   public List<String> stop() {
      return this.stop;
   }

   public Set<Integer> stopTokenIds() {
      return this.stopTokenIds;
   }

   public int minTokens() {
      return this.minTokens;
   }

   public boolean ignoreEos() {
      return this.ignoreEos;
   }

   public boolean shedOnOverload() {
      return this.shedOnOverload;
   }

   public Boolean thinking() {
      return this.thinking;
   }

   public Map<Integer, Double> logitBias() {
      return this.logitBias;
   }

   public boolean stream() {
      return this.stream;
   }

   public Map<String, Object> responseFormat() {
      return this.responseFormat;
   }

   public Map<String, Object> guidedJson() {
      return this.guidedJson;
   }

   public String guidedRegex() {
      return this.guidedRegex;
   }

   public List<NativeInferenceImage> images() {
      return this.images;
   }

   public boolean hasImages() {
      if(!this.images.isEmpty()) {
         return true;
      } else {
         Iterator<NativeInferenceMessage> iterator = this.messages.iterator();

         NativeInferenceMessage m;
         do {
            if(!iterator.hasNext()) {
               return false;
            }

            m = iterator.next();
         } while(!m.hasImages());

         return true;
      }
   }

   public boolean structuredOutputRequested() {
      return this.responseFormat != null || this.guidedJson != null || this.guidedRegex != null && !this.guidedRegex.isEmpty();
   }

   public static NativeInferenceRequest$Builder builder() {
      return new NativeInferenceRequest$Builder();
   }
}
