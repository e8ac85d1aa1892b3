package com.dalteria.searchai.inference;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class NativeInferenceRequest$Builder {
   String model;
   final List<NativeInferenceMessage> messages = new ArrayList<NativeInferenceMessage>();
   String prompt;
   boolean chat;
   int maxTokens = 256;
   double temperature = 1.0D;
   double topP = 1.0D;
   int topK = 0;
   double minP = 0.0D;
   double frequencyPenalty = 0.0D;
   double presencePenalty = 0.0D;
   double repetitionPenalty = 1.0D;
   Long seed;
   final List<String> stop = new ArrayList<String>();
   final Set<Integer> stopTokenIds = new LinkedHashSet<Integer>();
   int minTokens = 0;
   boolean ignoreEos = false;
   boolean shedOnOverload = false;
   Boolean thinking = null;
   Map<Integer, Double> logitBias;
   boolean stream;
   Map<String, Object> responseFormat;
   Map<String, Object> guidedJson;
   String guidedRegex;
   final List<NativeInferenceImage> images = new ArrayList<>();

   public NativeInferenceRequest$Builder() {
   }

   public NativeInferenceRequest$Builder model(String model) {
      this.model = model;
      return this;
   }

   public NativeInferenceRequest$Builder messages(List<NativeInferenceMessage> messages) {
      this.messages.clear();
      if (messages != null) {
         this.messages.addAll(messages);
      }

      return this;
   }

   public NativeInferenceRequest$Builder addMessage(NativeInferenceMessage message) {
      this.messages.add(message);
      return this;
   }

   public NativeInferenceRequest$Builder prompt(String prompt) {
      this.prompt = prompt;
      return this;
   }

   public NativeInferenceRequest$Builder chat(boolean chat) {
      this.chat = chat;
      return this;
   }

   public NativeInferenceRequest$Builder shedOnOverload(boolean shedOnOverload) {
      this.shedOnOverload = shedOnOverload;
      return this;
   }

   public NativeInferenceRequest$Builder thinking(Boolean thinking) {
      this.thinking = thinking;
      return this;
   }

   public NativeInferenceRequest$Builder maxTokens(int maxTokens) {
      this.maxTokens = maxTokens;
      return this;
   }

   public NativeInferenceRequest$Builder temperature(double temperature) {
      this.temperature = temperature;
      return this;
   }

   public NativeInferenceRequest$Builder topP(double topP) {
      this.topP = topP;
      return this;
   }

   public NativeInferenceRequest$Builder topK(int topK) {
      this.topK = topK;
      return this;
   }

   public NativeInferenceRequest$Builder minP(double minP) {
      this.minP = minP;
      return this;
   }

   public NativeInferenceRequest$Builder frequencyPenalty(double frequencyPenalty) {
      this.frequencyPenalty = frequencyPenalty;
      return this;
   }

   public NativeInferenceRequest$Builder presencePenalty(double presencePenalty) {
      this.presencePenalty = presencePenalty;
      return this;
   }

   public NativeInferenceRequest$Builder repetitionPenalty(double repetitionPenalty) {
      this.repetitionPenalty = repetitionPenalty;
      return this;
   }

   public NativeInferenceRequest$Builder seed(Long seed) {
      this.seed = seed;
      return this;
   }

   public NativeInferenceRequest$Builder stop(List<String> stop) {
      this.stop.clear();
      if (stop != null) {
         this.stop.addAll(stop);
      }

      return this;
   }

   public NativeInferenceRequest$Builder stopTokenIds(Set<Integer> stopTokenIds) {
      this.stopTokenIds.clear();
      if (stopTokenIds != null) {
         this.stopTokenIds.addAll(stopTokenIds);
      }

      return this;
   }

   public NativeInferenceRequest$Builder minTokens(int minTokens) {
      this.minTokens = minTokens;
      return this;
   }

   public NativeInferenceRequest$Builder ignoreEos(boolean ignoreEos) {
      this.ignoreEos = ignoreEos;
      return this;
   }

   public NativeInferenceRequest$Builder logitBias(Map<Integer, Double> logitBias) {
      this.logitBias = logitBias;
      return this;
   }

   public NativeInferenceRequest$Builder stream(boolean stream) {
      this.stream = stream;
      return this;
   }

   public NativeInferenceRequest$Builder responseFormat(Map<String, Object> responseFormat) {
      this.responseFormat = responseFormat;
      return this;
   }

   public NativeInferenceRequest$Builder guidedJson(Map<String, Object> guidedJson) {
      this.guidedJson = guidedJson;
      return this;
   }

   public NativeInferenceRequest$Builder guidedRegex(String guidedRegex) {
      this.guidedRegex = guidedRegex;
      return this;
   }

   public NativeInferenceRequest$Builder images(List<NativeInferenceImage> images) {
      this.images.clear();
      if(images != null) {
         this.images.addAll(images);
      }

      return this;
   }

   public NativeInferenceRequest build() {
      return new NativeInferenceRequest(this);
   }
}
