/*
 * Describes one native inference request, either as a chat message list or as a plain prompt,
 * together with sampling settings, stop conditions, structured-output constraints and images.
 * Callers fill a Builder step by step and then call build(). The constructor copies the builder's
 * lists and set into unmodifiable collections, so a built request does not change when the builder
 * is reused. The maps and strings, however, are kept as the same references. hasImages() and
 * structuredOutputRequested() derive summary flags from these fields for code that chooses how to
 * send the request.
 */
package com.dalteria.searchai.inference;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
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
   /**
    * Boxed so that null can mean no seed was set, as distinct from any numeric seed.
    */
   private final Long seed;
   private final List<String> stop;
   private final Set<Integer> stopTokenIds;
   private final int minTokens;
   private final boolean ignoreEos;
   /**
    * Held as the caller's map object, with no copy made, so later changes to that map are visible
    * here.
    */
   private final Map<Integer, Double> logitBias;
   private final boolean stream;
   private final boolean shedOnOverload;
   private final Map<String, Object> responseFormat;
   private final Map<String, Object> guidedJson;
   private final String guidedRegex;
   private final List<NativeInferenceImage> images;
   /**
    * Boxed Boolean with three states: null when never set, or an explicit true or false.
    */
   private final Boolean thinking;

   NativeInferenceRequest(Builder b) {
      this.model = b.model;
      // List.copyOf gives an unmodifiable snapshot and throws NullPointerException if any element
      // is null, so a null added through addMessage fails here at build time.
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
      // Set.copyOf throws NullPointerException on a null element, just as the list copies do.
      this.stopTokenIds = Set.copyOf(b.stopTokenIds);
      this.minTokens = b.minTokens;
      this.ignoreEos = b.ignoreEos;
      this.shedOnOverload = b.shedOnOverload;
      this.thinking = b.thinking;
      // Unlike the collections above, these maps and the regex are assigned directly, so the
      // request and the builder share the same map objects.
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

   /**
    * The top-level images are checked first; if there are none, the messages are scanned until one
    * has images. For example, no top-level images and messages whose second entry carries one
    * picture returns true, while an empty message list returns false.
    */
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
      // Because && binds tighter than ||, the regex counts only when it is non-empty, but any
      // non-null responseFormat or guidedJson counts even if the map is empty; for instance, a
      // null format, null JSON and regex "" give false.
      return this.responseFormat != null || this.guidedJson != null || this.guidedRegex != null && !this.guidedRegex.isEmpty();
   }

   public static Builder builder() {
      return new Builder();
   }

   /**
    * Mutable and unsynchronised, with each setter returning this for chaining; it can build
    * several requests because build() snapshots its collections.
    */
   public static final class Builder {
      String model;
      final List<NativeInferenceMessage> messages = new ArrayList<NativeInferenceMessage>();
      String prompt;
      boolean chat;
      /**
       * These defaults apply whenever the matching setter is not called, so a bare builder yields
       * 256 max tokens, temperature and top-p of 1.0, and repetition penalty 1.0.
       */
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

      public Builder() {
      }

      public Builder model(String model) {
         this.model = model;
         return this;
      }

      /**
       * Replaces any messages added so far, so calling this after addMessage discards the appended
       * entries, and a null argument simply leaves the list empty.
       */
      public Builder messages(List<NativeInferenceMessage> messages) {
         this.messages.clear();
         if (messages != null) {
            this.messages.addAll(messages);
         }

         return this;
      }

      /**
       * Appends to the current list without a null check, and a null element only fails later in
       * build().
       */
      public Builder addMessage(NativeInferenceMessage message) {
         this.messages.add(message);
         return this;
      }

      public Builder prompt(String prompt) {
         this.prompt = prompt;
         return this;
      }

      public Builder chat(boolean chat) {
         this.chat = chat;
         return this;
      }

      public Builder shedOnOverload(boolean shedOnOverload) {
         this.shedOnOverload = shedOnOverload;
         return this;
      }

      public Builder thinking(Boolean thinking) {
         this.thinking = thinking;
         return this;
      }

      public Builder maxTokens(int maxTokens) {
         this.maxTokens = maxTokens;
         return this;
      }

      public Builder temperature(double temperature) {
         this.temperature = temperature;
         return this;
      }

      public Builder topP(double topP) {
         this.topP = topP;
         return this;
      }

      public Builder topK(int topK) {
         this.topK = topK;
         return this;
      }

      public Builder minP(double minP) {
         this.minP = minP;
         return this;
      }

      public Builder frequencyPenalty(double frequencyPenalty) {
         this.frequencyPenalty = frequencyPenalty;
         return this;
      }

      public Builder presencePenalty(double presencePenalty) {
         this.presencePenalty = presencePenalty;
         return this;
      }

      public Builder repetitionPenalty(double repetitionPenalty) {
         this.repetitionPenalty = repetitionPenalty;
         return this;
      }

      public Builder seed(Long seed) {
         this.seed = seed;
         return this;
      }

      /**
       * Clears first, then copies the given stops, so passing null removes all stop strings
       * instead of keeping the previous ones.
       */
      public Builder stop(List<String> stop) {
         this.stop.clear();
         if (stop != null) {
            this.stop.addAll(stop);
         }

         return this;
      }

      /**
       * Copies into a LinkedHashSet, so duplicate ids collapse into one entry.
       */
      public Builder stopTokenIds(Set<Integer> stopTokenIds) {
         this.stopTokenIds.clear();
         if (stopTokenIds != null) {
            this.stopTokenIds.addAll(stopTokenIds);
         }

         return this;
      }

      public Builder minTokens(int minTokens) {
         this.minTokens = minTokens;
         return this;
      }

      public Builder ignoreEos(boolean ignoreEos) {
         this.ignoreEos = ignoreEos;
         return this;
      }

      /**
       * Keeps the passed reference as is, so null means no bias and the request later shares this
       * exact map.
       */
      public Builder logitBias(Map<Integer, Double> logitBias) {
         this.logitBias = logitBias;
         return this;
      }

      public Builder stream(boolean stream) {
         this.stream = stream;
         return this;
      }

      public Builder responseFormat(Map<String, Object> responseFormat) {
         this.responseFormat = responseFormat;
         return this;
      }

      public Builder guidedJson(Map<String, Object> guidedJson) {
         this.guidedJson = guidedJson;
         return this;
      }

      public Builder guidedRegex(String guidedRegex) {
         this.guidedRegex = guidedRegex;
         return this;
      }

      /**
       * Replaces the top-level images in the same clear-then-copy way, and these are separate from
       * images carried inside messages.
       */
      public Builder images(List<NativeInferenceImage> images) {
         this.images.clear();
         if(images != null) {
            this.images.addAll(images);
         }

         return this;
      }

      /**
       * Each call creates a fresh request from the builder's current state, so builds made before
       * and after later setter calls differ.
       */
      public NativeInferenceRequest build() {
         return new NativeInferenceRequest(this);
      }
   }
}
