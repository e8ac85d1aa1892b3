/*
 * Decides from a URL's extension whether a resource counts as downloadable, maps that extension to
 * a file type, and checks a collection's scanner settings for basic-authentication credentials. A
 * static initializer fills a 181-entry string table once, and every extension, file type and
 * property key used below is read from that table by fixed index. isDownloadable and getFileType
 * share one static field, so getFileType must be called after isDownloadable has recorded a match.
 * isBasicAuthenticationRequired reads only the collection's settings and the InvalidProxyException
 * flag.
 */
package com.dalteria.scanner.akka.business.http.httpx.ext;

import com.dalteria.index.Collection;

import java.util.Properties;

public class HTTPCollectionDecisionUtility {
	
	/**
	 * Candidate extensions, searched in array order by isDownloadable; the first one found in the
	 * URL wins, so an earlier entry shadows any later entry that also occurs in the same URL.
	 */
	private static final String[] downloadableExtensions;
	/**
	 * One slot for the whole class: isDownloadable writes the matched extension here and
	 * getFileType replaces it with the mapped type. Every caller therefore sees the result of the
	 * most recent call from any caller.
	 */
	private static transient String cachedFileType;
	/**
	 * Filled once by the static block; every other member reads entries by fixed index, so the
	 * order in which the block stores strings must not change.
	 */
	private static final String[] decodedStrings;
	
	// decodes the string table
	static {
		String[] decoded = new String[181];
		int count = 0;
		String encoded = "";

		// Reader state: position starts one before the text because the loop increments it before
		// each read, so the first chunk is taken from offset 0 with a length of 5.
		int encodedLength = "".length();
		char chunkLength = 5;
		int position = -1;
		decodeStrings:
		for (int xorKey = 114, phase = -1;;) {
			position += 1;
			// After each chunk the character just past it holds the next chunk's length. For
			// example, a 5-character chunk at 0..4 leaves position at 5; the char there gives
			// length L, and the next pass reads substring(6, 6 + L).
			String chunk = encoded.substring(position, position + chunkLength);

			char[] chars = chunk.toCharArray();
			for (int index = -1, charCount = chars.length;;) {
				index += 1;
				if (charCount <= index) {
					break;
				}

				int mask;
				// The mask repeats every 7 characters and is combined with the pass key, so each
				// character is XORed with xorKey ^ mask. For example, at index 8 (8 % 7 = 1, mask
				// 106) in the first pass the character is XORed with 114 ^ 106 = 24.
				switch (index % 7) {
				case 0:
					mask = 53;
					break;
				case 1:
					mask = 106;
					break;
				case 2:
					mask = 77;
					break;
				case 3:
					mask = 34;
					break;
				case 4:
					mask = 105;
					break;
				case 5:
					mask = 97;
					break;
				default:
					mask = 17;
				}

				chars[index] = (char) (chars[index] ^ (xorKey ^ mask));
			}
			// Interning makes equal decoded values share a single String instance.
			String value = new String(chars).intern();
			switch (phase) {
			case 0:
				// Second pass: store the value and either read the next length or stop the whole
				// decode.
				decoded[count++] = value;
				position += chunkLength;
				if (position < encodedLength) {
					chunkLength = encoded.charAt(position);
					continue decodeStrings;
				}
				break decodeStrings;
			default:
				// First pass: store the value and continue until the first text runs out, then
				// fall through to switch to the second text.
				decoded[count++] = value;
				position += chunkLength;
				if (position < encodedLength) {
					chunkLength = encoded.charAt(position);
					continue decodeStrings;
				}
				// Resets the reader for the second pass, which starts with a fixed chunk length of
				// 4 and key 120. count is not reset, so the second pass appends after the first
				// pass's entries.
				encoded = "";

				encodedLength = "".length();
				chunkLength = 4;
				position = -1;
				xorKey = 120;
				phase = 0;
				break;
			}
		}
		decodedStrings = decoded;
	
		// Built only after decodedStrings is assigned, because every element is read from the
		// table.
		downloadableExtensions = new String[] { decodedStrings[75], decodedStrings[154], decodedStrings[109], decodedStrings[100],
				decodedStrings[69], decodedStrings[1], decodedStrings[139], decodedStrings[140], decodedStrings[170],
				decodedStrings[71], decodedStrings[166], decodedStrings[82], decodedStrings[132], decodedStrings[61],
				decodedStrings[83], decodedStrings[99], decodedStrings[63], decodedStrings[24], decodedStrings[150],
				decodedStrings[129], decodedStrings[85], decodedStrings[23], decodedStrings[15], decodedStrings[155],
				decodedStrings[41], decodedStrings[86], decodedStrings[76], decodedStrings[130], decodedStrings[27],
				decodedStrings[13], decodedStrings[102], decodedStrings[148], decodedStrings[16], decodedStrings[44],
				decodedStrings[35], decodedStrings[90], decodedStrings[18], decodedStrings[21], decodedStrings[153],
				decodedStrings[125], decodedStrings[62], decodedStrings[30], decodedStrings[141], decodedStrings[172],
				decodedStrings[52], decodedStrings[159], decodedStrings[131], decodedStrings[39], decodedStrings[121],
				decodedStrings[179], decodedStrings[152], decodedStrings[146], decodedStrings[88], decodedStrings[151],
				decodedStrings[98], decodedStrings[2], decodedStrings[123], decodedStrings[54], decodedStrings[50],
				decodedStrings[26], decodedStrings[92], decodedStrings[120], decodedStrings[55], decodedStrings[110],
				decodedStrings[46], decodedStrings[11], decodedStrings[56], decodedStrings[156], decodedStrings[158],
				decodedStrings[116], decodedStrings[34], decodedStrings[126], decodedStrings[93], decodedStrings[33],
				decodedStrings[81], decodedStrings[8] };
	}

	/**
	 * check resource type of url and remember the matched extension
	 * @param url the url
	 * @return if resource has a file like extension
	 */
	public static boolean isDownloadable(final String url) {
		// Only when isDisabled() returns true does the search run; otherwise the method returns
		// false without looking at the URL. A null url throws NullPointerException at the length
		// call.
		boolean disabled = InvalidProxyException.isDisabled();
		int urlLength = url.length();
		boolean found = false;
		for (int index = 0, extensionCount = downloadableExtensions.length; index < extensionCount; index++) {
			String extension = downloadableExtensions[index];
			// A new searcher is built for each extension; the URL is scanned once per candidate
			// until one matches.
			RabinKarpAlgorithm algorithm = new RabinKarpAlgorithm(extension);
			if (!disabled) {
				break;
			}
			int matchPosition = algorithm.search(url);
			if (!disabled) {
				return matchPosition != 0;
			}
			// search returns the text length when there is no match
			if (matchPosition != urlLength) {
				found = true;
				// Recorded for getFileType. If nothing matches, the field keeps whatever an
				// earlier call left in it.
				cachedFileType = extension;
				break;
			}
		}
		return found;
	}

	/**
	 * maps the extension remembered by isDownloadable to its file type
	 * @return resource type
	 */
	public static String getFileType() {
		// The result comes from one of two paths: a fixed sequence when isEnabled() is true, or a
		// lookup on the stored extension otherwise.
		boolean enabled = InvalidProxyException.isEnabled();
		// sequence taken when the flag is set
		if (enabled) {
			// The first two assignments overwrite the stored extension, so on this path the
			// returned value depends only on table contents and never on what isDownloadable
			// recorded.
			cachedFileType = decodedStrings[25];
			cachedFileType = decodedStrings[74];
			cachedFileType = decodedStrings[113].equalsIgnoreCase(cachedFileType) ? decodedStrings[101] : decodedStrings[111];
			cachedFileType = decodedStrings[72];
			cachedFileType = decodedStrings[36];
			cachedFileType = decodedStrings[114];
			boolean matched;
			if (decodedStrings[96].equalsIgnoreCase(cachedFileType)) {
				cachedFileType = decodedStrings[168];
				matched = decodedStrings[157].equalsIgnoreCase(cachedFileType);
			} else {
				matched = decodedStrings[53].equalsIgnoreCase(cachedFileType);
			}
			if (matched) {
				cachedFileType = decodedStrings[178];
				matched = decodedStrings[31].equalsIgnoreCase(cachedFileType);
			} else {
				matched = decodedStrings[51].equalsIgnoreCase(cachedFileType);
			}
			if (matched) {
				cachedFileType = decodedStrings[57];
			}
			return cachedFileType;
		}
		// Case-insensitive lookup: the first matching entry decides the type, and many extensions
		// share one type. For example, six entries all map to entry 145. A null stored value
		// matches no branch, because equalsIgnoreCase(null) is false, and null is returned.
		if (decodedStrings[25].equalsIgnoreCase(cachedFileType)) {
			cachedFileType = decodedStrings[145];
		} else if (decodedStrings[169].equalsIgnoreCase(cachedFileType)) {
			cachedFileType = decodedStrings[145];
		} else if (decodedStrings[45].equalsIgnoreCase(cachedFileType)) {
			cachedFileType = decodedStrings[145];
		} else if (decodedStrings[20].equalsIgnoreCase(cachedFileType)) {
			cachedFileType = decodedStrings[145];
		} else if (decodedStrings[91].equalsIgnoreCase(cachedFileType)) {
			cachedFileType = decodedStrings[145];
		} else if (decodedStrings[49].equalsIgnoreCase(cachedFileType)) {
			cachedFileType = decodedStrings[145];
		} else if (decodedStrings[74].equalsIgnoreCase(cachedFileType)) {
			cachedFileType = decodedStrings[175];
		} else if (decodedStrings[80].equalsIgnoreCase(cachedFileType)) {
			cachedFileType = decodedStrings[175];
		} else if (decodedStrings[97].equalsIgnoreCase(cachedFileType)) {
			cachedFileType = decodedStrings[175];
		} else if (decodedStrings[165].equalsIgnoreCase(cachedFileType)) {
			cachedFileType = decodedStrings[175];
		} else if (decodedStrings[144].equalsIgnoreCase(cachedFileType)) {
			cachedFileType = decodedStrings[175];
		} else if (decodedStrings[32].equalsIgnoreCase(cachedFileType)) {
			cachedFileType = decodedStrings[175];
		} else if (decodedStrings[124].equalsIgnoreCase(cachedFileType)) {
			cachedFileType = decodedStrings[175];
		} else if (decodedStrings[176].equalsIgnoreCase(cachedFileType)) {
			cachedFileType = decodedStrings[175];
		} else if (decodedStrings[60].equalsIgnoreCase(cachedFileType)) {
			cachedFileType = decodedStrings[175];
		} else if (decodedStrings[103].equalsIgnoreCase(cachedFileType)) {
			cachedFileType = decodedStrings[175];
		} else if (decodedStrings[14].equalsIgnoreCase(cachedFileType)) {
			cachedFileType = decodedStrings[175];
		} else if (decodedStrings[107].equalsIgnoreCase(cachedFileType)) {
			cachedFileType = decodedStrings[175];
		} else if (decodedStrings[119].equalsIgnoreCase(cachedFileType)) {
			cachedFileType = decodedStrings[175];
		} else if (decodedStrings[113].equalsIgnoreCase(cachedFileType)) {
			cachedFileType = decodedStrings[142];
		} else if (decodedStrings[70].equalsIgnoreCase(cachedFileType)) {
			cachedFileType = decodedStrings[101];
		} else if (decodedStrings[111].equalsIgnoreCase(cachedFileType)) {
			cachedFileType = decodedStrings[101];
		} else if (decodedStrings[94].equalsIgnoreCase(cachedFileType)) {
			cachedFileType = decodedStrings[101];
		} else if (decodedStrings[17].equalsIgnoreCase(cachedFileType)) {
			cachedFileType = decodedStrings[101];
		} else if (decodedStrings[5].equalsIgnoreCase(cachedFileType)) {
			cachedFileType = decodedStrings[101];
		} else if (decodedStrings[19].equalsIgnoreCase(cachedFileType)) {
			cachedFileType = decodedStrings[101];
		} else if (decodedStrings[0].equalsIgnoreCase(cachedFileType)) {
			cachedFileType = decodedStrings[101];
		} else if (decodedStrings[128].equalsIgnoreCase(cachedFileType)) {
			cachedFileType = decodedStrings[101];
		} else if (decodedStrings[7].equalsIgnoreCase(cachedFileType)) {
			cachedFileType = decodedStrings[101];
		} else if (decodedStrings[134].equalsIgnoreCase(cachedFileType)) {
			cachedFileType = decodedStrings[101];
		} else if (decodedStrings[58].equalsIgnoreCase(cachedFileType)) {
			cachedFileType = decodedStrings[101];
		} else if (decodedStrings[37].equalsIgnoreCase(cachedFileType)) {
			cachedFileType = decodedStrings[101];
		} else if (decodedStrings[72].equalsIgnoreCase(cachedFileType)) {
			cachedFileType = decodedStrings[65];
		} else if (decodedStrings[73].equalsIgnoreCase(cachedFileType)) {
			cachedFileType = decodedStrings[65];
		} else if (decodedStrings[47].equalsIgnoreCase(cachedFileType)) {
			cachedFileType = decodedStrings[65];
		} else if (decodedStrings[40].equalsIgnoreCase(cachedFileType)) {
			cachedFileType = decodedStrings[65];
		} else if (decodedStrings[36].equalsIgnoreCase(cachedFileType)) {
			cachedFileType = decodedStrings[6];
		} else if (decodedStrings[66].equalsIgnoreCase(cachedFileType)) {
			cachedFileType = decodedStrings[6];
		} else if (decodedStrings[171].equalsIgnoreCase(cachedFileType)) {
			cachedFileType = decodedStrings[6];
		} else if (decodedStrings[79].equalsIgnoreCase(cachedFileType)) {
			cachedFileType = decodedStrings[6];
		} else if (decodedStrings[77].equalsIgnoreCase(cachedFileType)) {
			cachedFileType = decodedStrings[6];
		} else if (decodedStrings[167].equalsIgnoreCase(cachedFileType)) {
			cachedFileType = decodedStrings[6];
		} else if (decodedStrings[114].equalsIgnoreCase(cachedFileType)) {
			cachedFileType = decodedStrings[67];
		} else if (decodedStrings[177].equalsIgnoreCase(cachedFileType)) {
			cachedFileType = decodedStrings[67];
		} else if (decodedStrings[96].equalsIgnoreCase(cachedFileType)) {
			cachedFileType = decodedStrings[147];
		} else if (decodedStrings[162].equalsIgnoreCase(cachedFileType)) {
			cachedFileType = decodedStrings[118];
		} else if (decodedStrings[68].equalsIgnoreCase(cachedFileType)) {
			cachedFileType = decodedStrings[117];
		} else if (decodedStrings[48].equalsIgnoreCase(cachedFileType)) {
			cachedFileType = decodedStrings[168];
		} else if (decodedStrings[53].equalsIgnoreCase(cachedFileType)) {
			cachedFileType = decodedStrings[168];
		} else if (decodedStrings[157].equalsIgnoreCase(cachedFileType)) {
			cachedFileType = decodedStrings[180];
		} else if (decodedStrings[163].equalsIgnoreCase(cachedFileType)) {
			cachedFileType = decodedStrings[136];
		} else if (decodedStrings[4].equalsIgnoreCase(cachedFileType)) {
			cachedFileType = decodedStrings[89];
		} else if (decodedStrings[161].equalsIgnoreCase(cachedFileType)) {
			cachedFileType = decodedStrings[160];
		} else if (decodedStrings[9].equalsIgnoreCase(cachedFileType)) {
			cachedFileType = decodedStrings[28];
		} else if (decodedStrings[3].equalsIgnoreCase(cachedFileType)) {
			cachedFileType = decodedStrings[135];
		} else if (decodedStrings[95].equalsIgnoreCase(cachedFileType)) {
			cachedFileType = decodedStrings[178];
		} else if (decodedStrings[51].equalsIgnoreCase(cachedFileType)) {
			cachedFileType = decodedStrings[178];
		} else if (decodedStrings[31].equalsIgnoreCase(cachedFileType)) {
			cachedFileType = decodedStrings[43];
		} else if (decodedStrings[137].equalsIgnoreCase(cachedFileType)) {
			cachedFileType = decodedStrings[174];
		} else if (decodedStrings[12].equalsIgnoreCase(cachedFileType)) {
			cachedFileType = decodedStrings[104];
		} else if (decodedStrings[64].equalsIgnoreCase(cachedFileType)) {
			cachedFileType = decodedStrings[108];
		} else if (decodedStrings[59].equalsIgnoreCase(cachedFileType)) {
			cachedFileType = decodedStrings[78];
		} else if (decodedStrings[29].equalsIgnoreCase(cachedFileType)) {
			cachedFileType = decodedStrings[10];
		} else if (decodedStrings[143].equalsIgnoreCase(cachedFileType)) {
			cachedFileType = decodedStrings[87];
		} else if (decodedStrings[164].equalsIgnoreCase(cachedFileType)) {
			cachedFileType = decodedStrings[138];
		} else if (decodedStrings[127].equalsIgnoreCase(cachedFileType)) {
			cachedFileType = decodedStrings[84];
		} else if (decodedStrings[38].equalsIgnoreCase(cachedFileType)) {
			cachedFileType = decodedStrings[106];
		} else if (decodedStrings[173].equalsIgnoreCase(cachedFileType)) {
			cachedFileType = decodedStrings[112];
		} else if (decodedStrings[122].equalsIgnoreCase(cachedFileType)) {
			cachedFileType = decodedStrings[133];
		} else if (decodedStrings[115].equalsIgnoreCase(cachedFileType)) {
			cachedFileType = decodedStrings[42];
		} else if (decodedStrings[22].equalsIgnoreCase(cachedFileType)) {
			cachedFileType = decodedStrings[57];
		}
		return cachedFileType;
	}
	

	/**
	 * Has basic auth config?
	 * @param collection the collection
	 * @return boolean
	 */
	public static boolean isBasicAuthenticationRequired(final Collection collection) {
		// Both credential properties are read from these per-collection settings, using keys taken
		// from the table.
		Properties scannerSettings = collection.getScannerSettings();

		boolean enabled = InvalidProxyException.isEnabled();
		String firstCredential = scannerSettings.getProperty(decodedStrings[105]);
		String secondCredential = scannerSettings.getProperty(decodedStrings[149]);

		boolean required = false;

		// Only an exact empty string counts as empty; a missing property returns null, which is
		// not equal to "", so an absent key is treated like a filled one.
		boolean empty = ("".equals(firstCredential));
		// When the flag is set, the result is simply whether the first property is the empty
		// string.
		if (enabled) {
			return empty;
		}

		// Otherwise the result is true only when neither property equals the empty string. This
		// includes the case where both keys are absent from the settings.
		if (!empty) {
			empty = ("".equals(secondCredential));
			if (enabled) {
				return empty;
			}

			if (empty == false) {
				required = true;
			}
		}
		return required;
	}
	
}
