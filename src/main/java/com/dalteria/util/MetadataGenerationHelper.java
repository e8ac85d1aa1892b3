/*
 * Decides whether a collection's document needs metadata generated, using a flag in the
 * collection's scanner settings and two Boolean fields of the copy already in the search index,
 * and checks URLs against a configured pattern list. shouldGenerateMetadata fetches the indexed
 * copy by an MD5 key derived from the URL. isURLReviewable reads its patterns as a JSON array or
 * as one string and hands each to urlMatchesPattern, which rewrites and compiles it. Setting keys,
 * field names and most replacement text come from stringTable, which the static initializer fills
 * when the class loads, before any method can run.
 */
package com.dalteria.util;

import com.dalteria.index.Collection;
import com.dalteria.index.SearchClientFactory;

import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class MetadataGenerationHelper {

	/**
	 * Returns false only when the indexed copy has both fields equal to Boolean.TRUE; a setting
	 * that parses as false, a missing document, a null or false field, or any exception all give
	 * true.
	 */
	public static boolean shouldGenerateMetadata(Collection collection, String documentUrl) {
		Properties properties = collection.getScannerSettings();
		boolean metadataGenerationEnabled = Boolean.parseBoolean(properties.getProperty(stringTable[5], stringTable[1]));
		if (!metadataGenerationEnabled) {
			return true;
		}
		try{
			/*
			 * The indexed document is looked up by the MD5 hash of its lower-cased, trimmed URL
			 */
			Map<String, Object> result = SearchClientFactory.getClient().getDocument(collection.getFileName(), DigestUtils.md5Hex(documentUrl.toLowerCase().trim()));
			if(result != null){
				// A field holding a non-Boolean value throws ClassCastException here, which the
				// outer catch turns into true.
				Boolean metadataGeneratedObject = (Boolean) result.get(stringTable[4]);
				Boolean metadataEnabledCollectionStatus = (Boolean) result.get(stringTable[2]);
				if(metadataGeneratedObject == null || !metadataGeneratedObject){
					return true;
				}
				if(metadataEnabledCollectionStatus == null){
					return true;
				}
				return !metadataEnabledCollectionStatus;
			} else {
				if(isURLReviewable(documentUrl, collection)){
					return true;
				}
				return true;
			}
		} catch (Exception e) {
			/*
			 * Any failure while inspecting the indexed document means metadata is generated
			 */
			return true;
		}
	}

	/**
	 * A null or blank URL gives false, a blank setting gives true, and any unexpected exception
	 * gives false, so callers always get a result.
	 */
	public static boolean isURLReviewable(String url, Collection collection) {
		try{
			/*
			 * The patterns are read from the collection's scanner settings and the URL is checked against them
			 */
			String whitelist = stringTable[7];
			String generateMetadataWhitelist;
			if(url == null || url.trim().isEmpty()){
				return false;
			}
			generateMetadataWhitelist = collection.getScannerSettings().getProperty(whitelist, "");
			if(StringUtils.isBlank(generateMetadataWhitelist)){
				// Nothing configured, so every URL is reviewable
				return true;
			}
			boolean matchesWhitelist = false;
			try {
				JSONArray patterns = new JSONArray(generateMetadataWhitelist);
				// Stops at the first match; for ["a", "  ", "b"] the blank entry is skipped and a
				// URL matching only "b" still returns true.
				for(int i=0;i < patterns.length();i++){
					String pattern = patterns.getString(i);
					if(pattern != null){
						if(!pattern.trim().isEmpty()){
							if(urlMatchesPattern(url, pattern.trim())){
								matchesWhitelist = true;
								break;
							}
						}
					}
				}
			} catch (JSONException e) {
				/*
				 * The setting is not a JSON array, so it is treated as a single pattern
				 */
				matchesWhitelist = urlMatchesPattern(url, generateMetadataWhitelist.trim());
			}
			return matchesWhitelist;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Because find() is used, a pattern matches if it occurs anywhere in the URL, not only across
	 * the whole URL.
	 */
	private static boolean urlMatchesPattern(String url, String pattern) {
		try {
			if(StringUtils.isBlank(pattern)){
				return false;
			}
			if(StringUtils.isBlank(url)){
				return false;
			}
			/*
			 * The rewritten pattern is matched as a case-insensitive regular expression
			 */
			pattern = pattern.replace("", stringTable[6]).replace("", stringTable[0]).replace("", stringTable[3]).replace(stringTable[8], stringTable[10]).replace(stringTable[9], "");
			// An invalid regular expression throws PatternSyntaxException, which the catch below
			// turns into false.
			return Pattern.compile(pattern, Pattern.CASE_INSENSITIVE).matcher(url).find();
		}catch (Exception e){
			return false;
		}
	}

    private static final String[] stringTable;
	static {
        // Holds 11 entries; index advances once per decoded part across both blocks.
        String[] strings = new String[11];
        int index = 0;
        String value = "";
        int length = "".length();
        char partLength = '\u0012';
        // Starting at -1 lets the increment at the top of the loop land on 0 for the first part
        // and, later, step past each length character.
        int line = -1;
        int seed = 80;
        boolean lastBlock = false;
        // Each block holds length-prefixed parts, each decoded with a rotating XOR key
        while (true) {
            line++;
            char[] c = value.substring(line, line + partLength).toCharArray();
            for (int i = 0; i < c.length; i++) {
                // The constant is picked by position modulo 7, so character 9 falls in case 2 and
                // is XORed with seed and 90.
                switch (i % 7) {
                    case 0:
                        c[i] = (char) (c[i] ^ seed ^ 76);
                        break;
                    case 1:
                        c[i] = (char) (c[i] ^ seed ^ 71);
                        break;
                    case 2:
                        c[i] = (char) (c[i] ^ seed ^ 90);
                        break;
                    case 3:
                        c[i] = (char) (c[i] ^ seed ^ 11);
                        break;
                    case 4:
                        c[i] = (char) (c[i] ^ seed ^ 115);
                        break;
                    case 5:
                        c[i] = (char) (c[i] ^ seed ^ 53);
                        break;
                    default:
                        c[i] = (char) (c[i] ^ seed ^ 99);
                        break;
                }
            }
            strings[index++] = new String(c).intern();
            // After this, line points at the character that gives the next part's length, and the
            // next increment skips over it.
            line += partLength;
            if (line < length) {
                partLength = value.charAt(line);
                continue;
            }
            if (lastBlock) {
                break;
            }
            value = "";
            length = "".length();
            partLength = '\u0012';
            line = -1;
            // The second block uses a different seed, and lastBlock makes the loop end after this
            // block, so exactly two blocks are read.
            seed = 119;
            lastBlock = true;
        }
        stringTable = strings;
    }
}
