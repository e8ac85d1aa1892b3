/*
 * Loads a SnippetItem from a YAML file when constructed, and offers a static helper that reads any
 * YAML file into a map. The logger name, the public RELEVANCE_CONFIG value, the file name and an
 * error message come from a four-slot string array. The static block fills that array by unpacking
 * two masked blocks, one after the other.
 */
package com.dalteria.relevance;

import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.secured.LDAPAuthentication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.inspector.TagInspector;

public class SnippetManager {

	private static final SBLogger logger;

	public static final String RELEVANCE_CONFIG;

	private SnippetItem snippetItem;

	private static final String[] configStrings;

	static {
		String[] strings = new String[4];
		// The first block fills from slot 0 and returns the next free slot, where the second block
		// continues.
		int count = unpack("", 7, strings, 0);
		unpack("", 112, strings, count);
		configStrings = strings;
		RELEVANCE_CONFIG = configStrings[0];
		logger = LogManager.getLogger(configStrings[1]);
	}

	public SnippetManager() {
		FileInputStream fileInputStream = null;
		// The file sits under CollectionManager's base path and WEB-INF path, with its name taken
		// from slot 2.
		String path = CollectionManager.getRealBasePath() + File.separator + CollectionManager.getWebInfPath()	+ File.separator + configStrings[2];
		try {
			fileInputStream = new FileInputStream(path);
			LoaderOptions loaderOptions = new LoaderOptions();
			// Only YAML tags that name SnippetItem's class are accepted, so a tag for any other
			// class is refused while loading.
			TagInspector taginspector = tag -> tag.getClassName().equals(SnippetItem.class.getName());
			loaderOptions.setTagInspector(taginspector);
			Yaml yaml = new Yaml(new Constructor(SnippetItem.class, loaderOptions));
	        snippetItem = yaml.loadAs(fileInputStream, SnippetItem.class);
		} catch (FileNotFoundException e) {
			// When the file is missing, snippetItem stays null and getSnippetItem then returns
			// null.
			logger.errorWithClassInfo("",e,false,LDAPAuthentication.class);
		}
	}

	public SnippetItem getSnippetItem() {
		return snippetItem;
	}

	public void setSnippetItem(SnippetItem snippetItem) {
		this.snippetItem = snippetItem;
	}

	public static Map<String, Object> getYMLConfiguration(String esfile) {
		FileInputStream fileInputStream = null;
		Map<String, Object> esConfig = null;
		try {
			fileInputStream = new FileInputStream(esfile);
			// SafeConstructor builds only standard YAML types such as maps, lists and scalars. The
			// result is null when the file is missing.
			Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()));
			esConfig = yaml.load(fileInputStream);
		} catch (FileNotFoundException e) {
			logger.error(configStrings[3]);
		}
		return esConfig;
	}

	/**
	 * Splits a packed block of length-prefixed masked strings into the target
	 * array, starting at the given index, and returns the next free index.
	 */
	private static int unpack(String packed, int key, String[] target, int index) {
		int length = packed.length();
		// The first segment is fixed at 13 characters, and each later length is the character
		// value stored just before its segment. For example, a 19-character block with value 5 at
		// index 13 yields characters 0 to 13, then 14 to 19, and returns once position reaches 19.
		int segmentLength = '\r';
		int position = -1;
		while (true) {
			position++;
			target[index++] = decode(packed.substring(position, position + segmentLength).toCharArray(), key);
			position += segmentLength;
			if (position >= length) {
				return index;
			}
			segmentLength = packed.charAt(position);
		}
	}

	/**
	 * Reverses the XOR masking of an embedded string constant.
	 */
	private static String decode(char[] chars, int key) {
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 7) {
			case 0:
				mask = 121;
				break;
			case 1:
				mask = 64;
				break;
			case 2:
				mask = 127;
				break;
			case 3:
				mask = 8;
				break;
			case 4:
				mask = 29;
				break;
			case 5:
				mask = 28;
				break;
			default:
				mask = 7;
				break;
			}
			chars[i] = (char) (chars[i] ^ (key ^ mask));
		}
		return new String(chars).intern();
	}

}
