/*
 * Builds a 256-slot string table once at class load and uses it to turn text into form-encoded
 * output. ASCII letters, digits and the marks - _ . ! ~ * ' ( ) are copied as they are, and a
 * space becomes '+'. Every other char is split into its UTF-8 bytes, and each byte value picks one
 * entry of percentEscapes. The static block must finish before encode runs, and the class loader
 * guarantees that.
 */
package com.dalteria.util;

public class URLUTF8Encoder {
	/**
	 * Indexed by a single byte value. The largest index encode can reach is 0xEF, from a lead byte
	 * of the three-byte form.
	 */
	static final String[] percentEscapes;

	static {
		String[] table = new String[256];
		// Next free slot in table. It is deliberately not reset between the two chunks, so the
		// second chunk fills the slots after the first.
		int count = 0;

		// First chunk: length-prefixed entries (the first one has a fixed length of 3), masked with key 4
		String packed = "";
		int packedLength = "".length();
		int segmentLength = 3;
		int pos = -1;
		// pos starts at -1 so the pos++ at the top lands on the segment start. For example, the
		// first pass reads [0,3), then charAt(3) gives the next length, and the next pass starts
		// at 4, which skips that length char.
		while (true) {
			pos++;
			table[count++] = unmask(packed.substring(pos, pos + segmentLength), 4);
			if ((pos += segmentLength) < packedLength) {
				segmentLength = packed.charAt(pos);
				continue;
			}
			break;
		}

		// Second chunk: same layout, masked with key 33
		packed = "";
		// Only pos and segmentLength restart here; the key changes to 33 for this chunk.
		packedLength = "".length();
		segmentLength = 3;
		pos = -1;
		while (true) {
			pos++;
			table[count++] = unmask(packed.substring(pos, pos + segmentLength), 33);
			if ((pos += segmentLength) < packedLength) {
				segmentLength = packed.charAt(pos);
				continue;
			}
			break;
		}

		// Position i of percentEscapes receives table[k] for the k written at that position.
		// Editing this order changes which string each byte value maps to.
		percentEscapes = new String[]{table[182], table[209], table[248], table[210], table[154], table[46], table[65], table[195],
				table[234], table[40], table[71], table[213], table[237], table[144], table[253], table[42], table[177],
				table[109], table[113], table[99], table[138], table[110], table[120], table[13], table[77], table[105],
				table[199], table[34], table[179], table[131], table[243], table[6], table[208], table[219], table[249],
				table[133], table[139], table[215], table[85], table[206], table[189], table[78], table[1], table[134],
				table[127], table[0], table[75], table[37], table[55], table[156], table[20], table[82], table[183],
				table[178], table[48], table[108], table[198], table[172], table[235], table[236], table[8], table[216],
				table[163], table[180], table[56], table[132], table[114], table[24], table[83], table[89], table[223],
				table[53], table[57], table[39], table[239], table[241], table[18], table[221], table[190], table[66],
				table[118], table[11], table[122], table[54], table[100], table[193], table[150], table[28], table[128],
				table[47], table[43], table[212], table[52], table[230], table[218], table[96], table[3], table[165],
				table[247], table[62], table[15], table[166], table[79], table[148], table[155], table[242], table[25],
				table[161], table[174], table[186], table[201], table[169], table[4], table[60], table[192], table[224],
				table[93], table[61], table[191], table[90], table[68], table[88], table[171], table[73], table[45],
				table[197], table[142], table[255], table[227], table[29], table[72], table[94], table[196], table[116],
				table[44], table[107], table[9], table[160], table[245], table[204], table[162], table[80], table[185],
				table[64], table[49], table[141], table[91], table[164], table[240], table[98], table[170], table[207],
				table[12], table[101], table[95], table[33], table[173], table[32], table[220], table[145], table[194],
				table[5], table[102], table[41], table[30], table[231], table[217], table[203], table[244], table[140],
				table[84], table[50], table[130], table[233], table[211], table[228], table[23], table[129], table[135],
				table[31], table[205], table[214], table[86], table[16], table[250], table[181], table[26], table[103],
				table[58], table[81], table[76], table[115], table[36], table[200], table[63], table[126], table[246],
				table[35], table[104], table[21], table[17], table[27], table[123], table[232], table[119], table[252],
				table[187], table[225], table[254], table[202], table[147], table[59], table[2], table[121], table[222],
				table[51], table[70], table[38], table[226], table[136], table[157], table[238], table[188], table[92],
				table[167], table[7], table[97], table[152], table[67], table[143], table[14], table[149], table[159],
				table[251], table[146], table[184], table[19], table[151], table[74], table[10], table[111], table[117],
				table[137], table[125], table[175], table[106], table[87], table[112], table[229], table[158], table[176],
				table[168], table[124], table[153], table[69], table[22]};
	}

	// XORs each char with the key and a position-dependent mask
	private static String unmask(String text, int key) {
		// XOR with the same key^mask undoes itself, so unmasking is the inverse of masking. The
		// mask cycles with period 7; for example, i = 8 gives i % 7 = 1, mask 88, and 4 ^ 88 = 92
		// under key 4.
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 7) {
				case 0:
					mask = 104;
					break;
				case 1:
					mask = 88;
					break;
				case 2:
					mask = 102;
					break;
				case 3:
					mask = 74;
					break;
				case 4:
					mask = 89;
					break;
				case 5:
					mask = 91;
					break;
				default:
					mask = 16;
					break;
			}
			chars[i] = (char) (chars[i] ^ (key ^ mask));
		}
		// Interning makes equal entries share one String instance.
		return new String(chars).intern();
	}

	/**
	 * A null s throws at s.length(). An empty s skips the loop and yields "".
	 */
	public static String encode(String s) {
		int[] flags = DateTimeUtils.getFlags();

		StringBuffer stringBuffer = new StringBuffer();
		int length = s.length();
		for (int i = 0; i < length; i++) {
			// When DateTimeUtils.getFlags() is non-null, the input comes back untouched on the
			// first char.
			if (flags != null) {
				return s;
			}

			char c = s.charAt(i);
			if ('A' <= c && c <= 'Z') {
				stringBuffer.append(c);
			} else if ('a' <= c && c <= 'z') {
				stringBuffer.append(c);
			} else if ('0' <= c && c <= '9') {
				stringBuffer.append(c);
			} else if (c == ' ') {
				// A space becomes '+', as in form encoding, rather than an escape entry.
				stringBuffer.append('+');
			} else if (c == '-' || c == '_' || c == '.' || c == '!' || c == '~'
					|| c == '*' || c == '\'' || c == '(' || c == ')') {
				stringBuffer.append(c);
			} else if (c <= '\u007f') {
				// A char of 0x7F or below is a single UTF-8 byte, so its value is used as the
				// index directly.
				stringBuffer.append(percentEscapes[c]);
			} else if (c <= '\u07ff') {
				// two-byte UTF-8 sequence
				stringBuffer.append(percentEscapes[0xC0 | c >> 6]);
				stringBuffer.append(percentEscapes[0x80 | c & 0x3F]);
			} else {
				// three-byte UTF-8 sequence
				stringBuffer.append(percentEscapes[0xE0 | c >> 12]);
				stringBuffer.append(percentEscapes[0x80 | c >> 6 & 0x3F]);
				stringBuffer.append(percentEscapes[0x80 | c & 0x3F]);
			}
		}
		return stringBuffer.toString();
	}
}
