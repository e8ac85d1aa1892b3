/*
 * Loads a YAML map of per-topology settings from a file found under CollectionManager's base and
 * web-info paths, and answers parallelism and worker-count queries from it. Each key is the
 * lower-case enum name joined to a fixed suffix from the msg table, and a missing key falls back
 * to a built-in default. All string constants, including the file name, logger name and key
 * suffixes, come from the static initializer, which fills msg before any constructor runs.
 */
package com.dalteria.scanner.storm;

import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class StormConfiguration {

	/** Kinds of storm topologies; the lower-case name prefixes their settings. */
	public enum STORM_COLLECTION {
		CSV, DATABASE, MONGODB, AMAZON, SHAREPOINT
	}

	public static final String STORM_CONFIGURATION;

	private Map<String, Object> settings = null;
	private SBLogger logger;

	public StormConfiguration() {
		logger = LogManager.getLogger(msg[4]);
		// The path is the real base path, then the web-info directory, then the file name held in
		// msg[6].
		String configFile = CollectionManager.getRealBasePath() + File.separator + CollectionManager.getWebInfPath()
				+ File.separator + msg[6];
		try {
			FileInputStream inputStream = new FileInputStream(new File(configFile));
			// SafeConstructor restricts construction to standard YAML types, so the document loads
			// as plain maps, lists and scalars.
			SafeConstructor safeConstructor = new SafeConstructor(new LoaderOptions());
			Yaml yaml = new Yaml(safeConstructor);
			// The top-level document is taken as a mapping; if the file is missing, the error is
			// logged and settings stays null.
			settings = yaml.load(inputStream);
		} catch (FileNotFoundException fnfe) {
			logger.errorWithClassInfo("", fnfe, false, StormConfiguration.class);
		}
	}

	public int getMaxParallelism(STORM_COLLECTION collection) {
		// Going through toString and parseInt accepts both YAML integers and numeric strings, and
		// non-numeric text throws NumberFormatException; e.g. a CSV query with no key returns 10.
		return Integer.parseInt(
				settings.getOrDefault(collection.toString().toLowerCase() + msg[2], 10).toString());
	}

	/**
	 * Same lookup as above with the msg[1] suffix and a default of 2.
	 */
	public int getSpoutParallelism(STORM_COLLECTION collection) {
		return Integer.parseInt(
				settings.getOrDefault(collection.toString().toLowerCase() + msg[1], 2).toString());
	}

	public int getBoltParallelism(STORM_COLLECTION collection) {
		return Integer.parseInt(
				settings.getOrDefault(collection.toString().toLowerCase() + msg[3], 5).toString());
	}

	public int getNumWorkers(STORM_COLLECTION collection) {
		getValues();
		int numWorkers = Integer.parseInt(
				settings.getOrDefault(collection.toString().toLowerCase() + msg[0], 2).toString());
		// Resets values to a one-slot array when the logger strings are unset; the returned count
		// is unaffected.
		if (SBLogger.getStrings() == null)
			setValues(new String[1]);
		return numWorkers;
	}

	private static String[] values;

	public static void setValues(String[] param) {
		values = param;
	}

	public static String[] getValues() {
		return values;
	}

	private static final String msg[];
	static {
		// The two blocks together must unpack into at most seven strings, or the writes overrun
		// the array.
		String[] strings = new String[7];
		setValues(new String[5]);
		// The first block uses key 80 and an initial segment length of 10; the second continues at
		// the returned index with key 94 and length 16.
		int count = unpack("", '\n', 80, strings, 0);
		unpack("", '\u0010', 94, strings, count);
		msg = strings;
		STORM_CONFIGURATION = msg[5];
	}

	// splits a packed block into segments, each following segment prefixed by its length char
	private static int unpack(String packed, char firstLength, int key, String[] target, int index) {
		int length = packed.length();
		// The first length comes from the argument and later ones from a length char embedded in
		// the block; e.g. lengths 10 then 3 take chars 0 to 9, skip the length char at 10, then
		// take 11 to 13.
		int segmentLength = firstLength;
		int position = 0;
		while (true) {
			target[index++] = decode(packed.substring(position, position + segmentLength), key);
			position += segmentLength;
			// The block must end exactly on a segment boundary, since an overlong segment makes
			// substring throw first; the returned index is the next free slot.
			if (position >= length) {
				return index;
			}
			segmentLength = packed.charAt(position);
			position++;
		}
	}

	private static String decode(String encoded, int key) {
		char chars[] = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			char c = chars[i];
			int mask;
			// The mask cycles over seven positions and each char is XORed with key ^ mask, e.g.
			// key 80 at position 0 gives 80 ^ 14 = 94.
			switch (i % 7) {
			case 0: 
				mask = 14;
				break;
			case 1: 
				mask = 6;
				break;
			case 2: 
				mask = 126;
				break;
			case 3: 
				mask = 89;
				break;
			case 4: 
				mask = 118;
				break;
			case 5: 
				mask = 103;
				break;
			default:
				mask = 17;
			}
			chars[i] = (char) (c ^ (key ^ mask));
		}
		// Interning lets equal strings share one instance.
		return new String(chars).intern();
	}
}
