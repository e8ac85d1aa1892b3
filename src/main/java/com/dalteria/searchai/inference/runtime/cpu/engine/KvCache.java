/*
 * Holds per-layer attention key and value rows for up to cap positions, either as half floats or
 * as groups of GROUP_SIZE values quantized to 8 or 4 bits with a half-float scale and minimum per
 * group. alloc fixes the kind once through resolveKind, and every later method branches on it.
 * storeRow writes one position, readKeys and readValues decode a slice of a row back to floats
 * through dequantizeRow, and copyFrom and copyFirst duplicate the leading positions into a cache
 * of the same kind.
 */
package com.dalteria.searchai.inference.runtime.cpu.engine;

public final class KvCache {
    final Kind kind;

    final int layers, kvDim, cap;
    short[][] fp16Keys, fp16Values;
    byte[][] quantKeys, quantValues;
    short[][] keyScales, valueScales, keyMins, valueMins;
    final int groupsPerRow;
    static final int GROUP_SIZE = 32;

    public static KvCache alloc(int layers, int kvDim, int cap) {
        return new KvCache(resolveKind(), layers, kvDim, cap);
    }

    KvCache(Kind kind, int layers, int kvDim, int cap) {
        this.kind = kind; this.layers = layers; this.kvDim = kvDim; this.cap = cap;
        // Integer division gives the groups per row, for example kvDim 128 gives 4 groups of 32.
        this.groupsPerRow = kvDim / GROUP_SIZE;
        if (kind == Kind.FP16) {
            fp16Keys = new short[layers][cap * kvDim];
            fp16Values = new short[layers][cap * kvDim];
        } else {
            // Q4 needs half a byte per value, so cap 1024 and kvDim 128 give 65536 bytes per layer
            // instead of 131072.
            int bytes = kind == Kind.Q4 ? cap * kvDim / 2 : cap * kvDim;
            quantKeys = new byte[layers][bytes];
            quantValues = new byte[layers][bytes];
            // Each scale and minimum array holds one entry per group per position, so entry pos *
            // groupsPerRow + g belongs to group g of row pos.
            keyScales = new short[layers][cap * groupsPerRow];
            valueScales = new short[layers][cap * groupsPerRow];
            keyMins = new short[layers][cap * groupsPerRow];
            valueMins = new short[layers][cap * groupsPerRow];
        }
    }

    /**
     * Expects pos below cap and keys and values with at least kvDim entries; layer l and position
     * pos select the row that is overwritten.
     */
    void storeRow(int l, int pos, float[] keys, float[] values) {
        if (kind == Kind.FP16) {
            short[] k = fp16Keys[l], v = fp16Values[l];
            int base = pos * kvDim;
            for (int d = 0; d < kvDim; d++) {
                k[base + d] = Float.floatToFloat16(keys[d]);
                v[base + d] = Float.floatToFloat16(values[d]);
            }
            return;
        }
        quantizeRow(quantKeys[l], keyScales[l], keyMins[l], pos, keys);
        quantizeRow(quantValues[l], valueScales[l], valueMins[l], pos, values);
    }

    // Min/scale quantization per group of GROUP_SIZE values; Q4 packs two values per byte.
    private void quantizeRow(byte[] buf, short[] scales, short[] mins, int pos, float[] src) {
        // Codes run from 0 to levels, so 4-bit rows use 16 steps and 8-bit rows use 256.
        int levels = kind == Kind.Q4 ? 15 : 255;
        int groupBase = pos * groupsPerRow;
        for (int g = 0; g < groupsPerRow; g++) {
            int start = g * GROUP_SIZE;
            float min = src[start], max = src[start];
            for (int d = 1; d < GROUP_SIZE; d++) {
                float v = src[start + d];
                if (v < min) {
                	min = v; 
                }
                if (v > max) {
                	max = v; 
                }
            }
            // With min -1, max 2 and Q8 the scale is 3/255, about 0.01176, so a value of 0.5 maps
            // to round(1.5 / 0.01176) = 128.
            float scale = (max - min) / levels;
            // When every value in a group is equal the scale is 0, each code becomes 0, and reads
            // return just the stored minimum.
            float invScale = scale > 0 ? 1f / scale : 0f;
            scales[groupBase + g] = Float.floatToFloat16(scale);
            mins[groupBase + g] = Float.floatToFloat16(min);
            for (int d = 0; d < GROUP_SIZE; d++) {
                int q = Math.round((src[start + d] - min) * invScale);
                // Clamping keeps rounding drift from producing a code outside the range the byte
                // or nibble can hold.
                if (q < 0) { 
                	q = 0; 
                }
                if (q > levels) {
                	q = levels; 
                }
                if (kind == Kind.Q4) {
                    int idx = pos * kvDim + start + d;
                    // The even element assigns the whole byte, clearing stale bits, and the odd
                    // element then ORs in the high nibble, so this order must hold. Group starts
                    // are multiples of 32, so the parity of d matches the parity of idx.
                    if ((d & 1) == 0) {
                    	buf[idx >> 1] = (byte) q;
                    } else {
                    	buf[idx >> 1] |= (byte) (q << 4);
                    }
                } else {
                	buf[pos * kvDim + start + d] = (byte) q;
                }
            }
        }
    }

    void readKeys(int layer, int pos, int dStart, int len, float[] dst) {
        // In FP16 mode there is no byte buffer, and dequantizeRow never reads it on that path.
        byte[] q = kind == Kind.FP16 ? null : quantKeys[layer];
        dequantizeRow(q, fp16Keys, keyScales, keyMins, layer, pos, dStart, len, dst);
    }

    void readValues(int layer, int pos, int dStart, int len, float[] dst) {
        byte[] q = kind == Kind.FP16 ? null : quantValues[layer];
        dequantizeRow(q, fp16Values, valueScales, valueMins, layer, pos, dStart, len, dst);
    }

    /**
     * Decodes elements dStart to dStart + len - 1 of one row into dst starting at index 0, looking
     * up the group scale and minimum for each element.
     */
    private void dequantizeRow(byte[] buf, short[][] fp16, short[][] scalesAll, short[][] minsAll,
                               int layer, int pos, int dStart, int len, float[] dst) {
        if (kind == Kind.FP16) {
            short[] src = fp16[layer];
            int base = pos * kvDim + dStart;
            for (int d = 0; d < len; d++) {
                dst[d] = Float.float16ToFloat(src[base + d]);
            }
            return;
        }
        boolean q4 = kind == Kind.Q4;
        short[] scales = scalesAll[layer], mins = minsAll[layer];
        int groupBase = pos * groupsPerRow;

        for (int d = 0; d < len; d++) {
            int e = dStart + d;
            int g = e / GROUP_SIZE;
            float scale = Float.float16ToFloat(scales[groupBase + g]);
            float min = Float.float16ToFloat(mins[groupBase + g]);
            int q;
            if (q4) {
                int idx = pos * kvDim + e;
                // Even elements sit in the low nibble and odd ones in the high nibble, mirroring
                // the packing in quantizeRow.
                q = (e & 1) == 0 ? (buf[idx >> 1] & 0xF) : ((buf[idx >> 1] >> 4) & 0xF);
            } else {
                q = buf[pos * kvDim + e] & 0xFF;
            }
            // Continuing the example, code 128 decodes to about 128 * 0.01176 - 1 = 0.506, up to
            // half-float rounding of the scale.
            dst[d] = q * scale + min;
        }
    }

    /**
     * Requires src to have the same kind, layers and kvDim, and positions no larger than either
     * cache's cap, since only the arrays of this kind exist.
     */
    void copyFrom(KvCache src, int positions) {
        if (kind == Kind.FP16) {
            for (int l = 0; l < layers; l++) {
                System.arraycopy(src.fp16Keys[l], 0, fp16Keys[l], 0, positions * kvDim);
                System.arraycopy(src.fp16Values[l], 0, fp16Values[l], 0, positions * kvDim);
            }
            return;
        }
        int bytes = kind == Kind.Q4 ? positions * kvDim / 2 : positions * kvDim;
        int groups = positions * groupsPerRow;
        for (int l = 0; l < layers; l++) {
            System.arraycopy(src.quantKeys[l], 0, quantKeys[l], 0, bytes);
            System.arraycopy(src.quantValues[l], 0, quantValues[l], 0, bytes);
            System.arraycopy(src.keyScales[l], 0, keyScales[l], 0, groups);
            System.arraycopy(src.valueScales[l], 0, valueScales[l], 0, groups);
            System.arraycopy(src.keyMins[l], 0, keyMins[l], 0, groups);
            System.arraycopy(src.valueMins[l], 0, valueMins[l], 0, groups);
        }
    }

    /**
     * Returns a cache sized exactly to positions, holding a copy of this cache's first positions
     * rows.
     */
    KvCache copyFirst(int positions) {
        KvCache c = new KvCache(kind, layers, kvDim, positions);
        c.copyFrom(this, positions);
        return c;
    }
    
    /**
     * Reads the kind name from a system property, falling back to a choice driven by two boolean
     * properties, then lowercases it and matches it against lookup entries.
     */
    static Kind resolveKind() {
		String kv = System.getProperty(lookupStrings[8]);
		if(kv == null) kv = Boolean.getBoolean(lookupStrings[7]) ? lookupStrings[4] : (Boolean.getBoolean(lookupStrings[6]) ? lookupStrings[9] : lookupStrings[3]);
		kv = kv.toLowerCase();
		// Maps the configured kind name to a cache kind.
		int option = -1;
		switch (kv.hashCode()) {
		case 52:
			if (kv.equals("")) option = 1;
			break;
		case 56:
			if (kv.equals("")) option = 4;
			break;
		case 3555:
			if (kv.equals(lookupStrings[2])) option = 0;
			break;
		case 3559:
			if (kv.equals(lookupStrings[0])) option = 3;
			break;
		case 106537:
			if (kv.equals(lookupStrings[1])) option = 2;
			break;
		case 106541:
			if (kv.equals(lookupStrings[5])) option = 5;
			break;
		default:
			break;
		}
		// Options 0 to 2 select Q4, 3 to 5 select Q8, and any unmatched name selects FP16.
		return switch (option) {
			case 0, 1, 2:
				yield Kind.Q4;
			case 3, 4, 5:
				yield Kind.Q8;
			default:
				yield Kind.FP16;
			};
	}
	
	/**
	 * Filled once by the static initializer below; resolveKind reads entries from it by index.
	 */
	private static final String[] lookupStrings;

	// Decodes the lookup strings.
	static {
		String[] parts = new String[10];
		int partCount = 0;
		String source = "";
		int sourceLen = source.length();
		char step = 2;
		int pos = -1;
		decode:
		while(true){
			int keyBase = 100;
			pos = pos + 1;
			String piece = source.substring(pos, pos + step);
			int state = -1;
			while(true){
				char[] chars = piece.toCharArray();
				int charCount = chars.length;
				int idx = 0;
				while(true){
					if(charCount <= idx){
						break;
					}
					char ch = chars[idx];
					int mask = switch(idx % 7){
					case 0:
						yield 35;
					case 1:
						yield 12;
					case 2:
						yield 99;
					case 3:
						yield 86;
					case 4:
						yield 25;
					case 5:
						yield 28;
					default:
						yield 85;
					};
					chars[idx] = (char) (ch ^ (keyBase ^ mask));
					idx++;
				}
				String piece2 = new String(chars).intern();
				switch(state){
				case 0:
					parts[partCount++] = piece2;
					pos = pos + step;
					if(pos < sourceLen){
						step = source.charAt(pos);
						break;
					}
					break decode;
				default:
					parts[partCount++] = piece2;
					pos = pos + step;
					if(pos < sourceLen){
						step = source.charAt(pos);
						continue decode;
					}
					source = "";
					sourceLen = source.length();
					step = 18;
					pos = -1;
					break;
				}
				keyBase = 110;
				pos = pos + 1;
				piece = source.substring(pos, pos + step);
				state = 0;
			}
		}
		lookupStrings = parts;
	}

    /** Storage format of {@link KvCache} rows: half floats, or 8-/4-bit min/scale groups. */
    public enum Kind {
        FP16, Q8, Q4
    }
}
