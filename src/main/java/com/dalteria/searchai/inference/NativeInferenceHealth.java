package com.dalteria.searchai.inference;

import java.util.LinkedHashMap;
import java.util.Map;

public final class NativeInferenceHealth {
   private final boolean available;
   private final String backend;
   private final String device;
   private final String model;
   private final boolean modelLoaded;
   private final boolean textEnabled;
   private final boolean visionEnabled;
   private final int maxContext;
   private final int maxInflight;
   private final boolean promptCache;
   private final boolean kv4;
   private final boolean fp8;
   private final String reason;
   private final Map<String, Object> metrics;
private static final String[] labels;

	static {
		// Decodes the string table from two sources with different keys.
		String[] decoded = new String[14];
		int count = 0;
		String source = "";
		int sourceLength = "".length();
		char partLength = '\u0005';
		int pos = -1;
		int key = 103;
		boolean secondSource = false;
		while (true) {
			pos++;
			char[] chars = source.substring(pos, pos + partLength).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int mask;
				switch (index % 7) {
					case 0:
						mask = 116;
						break;
					case 1:
						mask = 85;
						break;
					case 2:
						mask = 19;
						break;
					case 3:
						mask = 84;
						break;
					case 4:
						mask = 61;
						break;
					case 5:
						mask = 16;
						break;
					default:
						mask = 23;
						break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			if ((pos += partLength) < sourceLength) {
				partLength = source.charAt(pos);
				continue;
			}
			if (secondSource) {
				break;
			}
			source = "";
			sourceLength = "".length();
			partLength = '\u0006';
			pos = -1;
			key = 19;
			secondSource = true;
		}
		labels = decoded;
	}


   NativeInferenceHealth(Builder b) {
      this.available = b.available;
      this.backend = b.backend;
      this.device = b.device;
      this.model = b.model;
      this.modelLoaded = b.modelLoaded;
      this.textEnabled = b.textEnabled;
      this.visionEnabled = b.visionEnabled;
      this.maxContext = b.maxContext;
      this.maxInflight = b.maxInflight;
      this.promptCache = b.promptCache;
      this.kv4 = b.kv4;
      this.fp8 = b.fp8;
      this.reason = b.reason == null?"":b.reason;
      this.metrics = b.metrics == null?Map.of():b.metrics;
   }

   public boolean available() {
      return this.available;
   }

   public String backend() {
      return this.backend;
   }

   public String device() {
      return this.device;
   }

   public String model() {
      return this.model;
   }

   public boolean modelLoaded() {
      return this.modelLoaded;
   }

   public String reason() {
      return this.reason;
   }

   public Map<String, Object> toMap() {
      LinkedHashMap<String, Object> m = new LinkedHashMap<String, Object>();
      
      m.put(labels[1], Boolean.valueOf(this.available));
      m.put(labels[4], this.backend);
      m.put(labels[12], this.device);
      m.put(labels[0], this.model);
      m.put(labels[2], Boolean.valueOf(this.modelLoaded));
      m.put(labels[11], Boolean.valueOf(this.textEnabled));
      m.put(labels[6], Boolean.valueOf(this.visionEnabled));
      m.put(labels[5], Integer.valueOf(this.maxContext));
      m.put(labels[3], Integer.valueOf(this.maxInflight));
      m.put(labels[9], Boolean.valueOf(this.promptCache));
      m.put(labels[13], Boolean.valueOf(this.kv4));
      m.put(labels[10], Boolean.valueOf(this.fp8));
      m.put(labels[7], this.reason);
      if(this.metrics != null && !this.metrics.isEmpty()) {
         m.put(labels[8], this.metrics);
      }

      return m;
   }

   public static Builder builder() {
      return new Builder();
   }

   public static final class Builder {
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

      public Builder() {
         this.backend = NativeInferenceBackend.NONE.wire();
         this.device = "";
         this.model = "";
         this.reason = "";
         this.metrics = Map.of();
      }

      public Builder available(boolean available) {
         this.available = available;
         return this;
      }

      public Builder backend(String backend) {
         this.backend = backend;
         return this;
      }

      public Builder device(String device) {
         this.device = device;
         return this;
      }

      public Builder model(String model) {
         this.model = model;
         return this;
      }

      public Builder modelLoaded(boolean modelLoaded) {
         this.modelLoaded = modelLoaded;
         return this;
      }

      public Builder textEnabled(boolean textEnabled) {
         this.textEnabled = textEnabled;
         return this;
      }

      public Builder visionEnabled(boolean visionEnabled) {
         this.visionEnabled = visionEnabled;
         return this;
      }

      public Builder maxContext(int maxContext) {
         this.maxContext = maxContext;
         return this;
      }

      public Builder maxInflight(int maxInflight) {
         this.maxInflight = maxInflight;
         return this;
      }

      public Builder promptCache(boolean promptCache) {
         this.promptCache = promptCache;
         return this;
      }

      public Builder kv4(boolean kv4) {
         this.kv4 = kv4;
         return this;
      }

      public Builder fp8(boolean fp8) {
         this.fp8 = fp8;
         return this;
      }

      public Builder reason(String reason) {
         this.reason = reason;
         return this;
      }

      public Builder metrics(Map<String, Object> metrics) {
         this.metrics = metrics;
         return this;
      }

      public NativeInferenceHealth build() {
         return new NativeInferenceHealth(this);
      }
   }
}
