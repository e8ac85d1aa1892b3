package com.dalteria.searchai.inference;

import java.util.Map;

public final class NativeInferenceHealth$Builder {
   boolean available;
   String backend;
   String device;
   String model;
   boolean modelLoaded;
   boolean textEnabled;
   boolean visionEnabled;
   int maxContext;
   int maxInflight;
   boolean promptCache;
   boolean kv4;
   boolean fp8;
   String reason;
   Map<String, Object> metrics;

   public NativeInferenceHealth$Builder() {
      this.backend = NativeInferenceBackend.NONE.wire();
      this.device = "";
      this.model = "";
      this.reason = "";
      this.metrics = Map.of();
   }

   public NativeInferenceHealth$Builder available(boolean available) {
      this.available = available;
      return this;
   }

   public NativeInferenceHealth$Builder backend(String backend) {
      this.backend = backend;
      return this;
   }

   public NativeInferenceHealth$Builder device(String device) {
      this.device = device;
      return this;
   }

   public NativeInferenceHealth$Builder model(String model) {
      this.model = model;
      return this;
   }

   public NativeInferenceHealth$Builder modelLoaded(boolean modelLoaded) {
      this.modelLoaded = modelLoaded;
      return this;
   }

   public NativeInferenceHealth$Builder textEnabled(boolean textEnabled) {
      this.textEnabled = textEnabled;
      return this;
   }

   public NativeInferenceHealth$Builder visionEnabled(boolean visionEnabled) {
      this.visionEnabled = visionEnabled;
      return this;
   }

   public NativeInferenceHealth$Builder maxContext(int maxContext) {
      this.maxContext = maxContext;
      return this;
   }

   public NativeInferenceHealth$Builder maxInflight(int maxInflight) {
      this.maxInflight = maxInflight;
      return this;
   }

   public NativeInferenceHealth$Builder promptCache(boolean promptCache) {
      this.promptCache = promptCache;
      return this;
   }

   public NativeInferenceHealth$Builder kv4(boolean kv4) {
      this.kv4 = kv4;
      return this;
   }

   public NativeInferenceHealth$Builder fp8(boolean fp8) {
      this.fp8 = fp8;
      return this;
   }

   public NativeInferenceHealth$Builder reason(String reason) {
      this.reason = reason;
      return this;
   }

   public NativeInferenceHealth$Builder metrics(Map<String, Object> metrics) {
      this.metrics = metrics;
      return this;
   }

   public NativeInferenceHealth build() {
      return new NativeInferenceHealth(this);
   }
}
