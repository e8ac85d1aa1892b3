/*
 * Updates a collection's stored configuration from UI form objects. Each public method reads the
 * target collection through the CollectionManager singleton, builds lists or Properties from the
 * submitted values, and writes them back with updateCollection or the update*Settings calls; most
 * then finish with updateConfigFile. All setting names come from the static settingKeys table
 * built in the static initializer, so every key is addressed by a fixed index. settings() also
 * compares each new value with the current one and reports changes through
 * RestUIUtils.logParameterSetting before storing it.
 */
package com.dalteria.api.web.ui.collection.configuration;

import com.dalteria.api.web.ui.RestUIUtils;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.searchai.utils.ChunkingConfig;

import jakarta.ws.rs.core.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.jboss.resteasy.spi.HttpRequest;

public class CollectionConfig {

	/**
	 * Named aliases for entries of settingKeys. They are assigned from fixed indices at the end of
	 * the static initializer, after settingKeys itself is set.
	 */
	private static final String descriptionKey;
	private static final String loggingKey;
	private static final String folderKey;
	private static final String harFileKey;
	private static final String trueValue;
	private static final String boostKey;
	private static final String lastModifiedKey;

	private static final String faqContentKey;
	private static final String bulkSizeKey;
	private static final String mailTypeKey;
	private static final String duplicatesKey;
	private static final String spellingKey;
	private static final String stemmingKey;
	
	/**
	 * Stores the collection's root list under settingKeys[66]. The list holds the trimmed,
	 * non-blank root URLs, followed for type 100 collections by the mapped directory paths.
	 */
	public void rootUrls(UpdatePathItem ui) {

		CollectionManager cm = CollectionManager.getInstance();
		ArrayList<String> list = new ArrayList<String>();
		int[] __annotatedClass = CollectionSettingItem.getDecodeKeys();
		int col_id = ui.getId();
		Collection collection = cm.getCollection(col_id);

		String[] rootUrls = ui.getRootUrls();
		if (rootUrls != null ) {
			for (int i = 0; i < rootUrls.length; i++) {
				String path = rootUrls[i].trim();
				if(path.equals("")) {
					continue;
				}
				list.add(path);
			}
		}

		// Only type 100 collections add mapped directories. The list then holds the root URLs
		// first and the mapped paths after them.
		if(collection.getCollectionType() == 100) {

			/**
			 * Each mapped directory path is stored; when a URL is given for it,
			 * the URL is appended to the path.
			 */

			String[] mapDirectoryPaths = ui.getMapDirectoryPaths();
			// When urls is present, it is read at the same index as mapDirectoryPaths. So urls
			// must be at least as long as mapDirectoryPaths, and mapDirectoryPaths must be
			// non-null in this branch.
			String[] urls = ui.getUrls();
			if (urls != null) {
				for (int i = 0; i < mapDirectoryPaths.length; i++) {
					if(mapDirectoryPaths[i].equals("")) {
						continue;
					}
					String mapPath = mapDirectoryPaths[i].trim();

					String path = mapPath;
					// A non-empty URL is joined to its path with settingKeys[32] between them. For
					// example, path P with URL U becomes P + settingKeys[32] + U. An empty URL
					// leaves the bare path.
					if(!urls[i].equals("")) {
						path = mapPath + settingKeys[32] + urls[i].trim();
					}

					list.add(path);
				}

				// This branch stores the same list under the same key as the final call, then
				// returns early so the plain mapped-path loop below is skipped.
				cm.updateCollection(col_id, settingKeys[66], list);
				return;
			}

			// Reached only when urls is null. Each trimmed, non-blank mapped path is added without
			// a URL.
			if (mapDirectoryPaths != null) {
				for (String mapPath : mapDirectoryPaths) {
					String path = mapPath.trim();
					if(path.equals(""))
						continue;

					list.add(path);
				}
			}
		}

		cm.updateCollection(col_id, settingKeys[66], list);

	}

	private static final String[] settingKeys;


	/**
	 * Saves the allow-path, disallow-path and allow-filter lists for a collection, then calls
	 * updateConfigFile after all three updates.
	 */
	public void filters(UpdatePathItem ui) {

		CollectionManager cm = CollectionManager.getInstance();

		int col_id = ui.getId();
		int[] __annotatedClass = CollectionSettingItem.getDecodeKeys();

		// Allow paths are trimmed and blank entries dropped. For example, {" /a ", "  "} becomes
		// ["/a"].
		String[] allows = ui.getAllowPath();
		ArrayList<String> list = new ArrayList<String>();
		if (allows != null) {
			for (String path : allows) {
				String allow = path.trim();
				if(allow.equals(""))
					continue;

				list.add(allow);
			}
		}

		Properties properties = cm.getCollection(col_id).getScannerSettings();
		Properties prop = new Properties();
		String url_allow = "";
		for (String allow : list) {
			url_allow+=allow+"";
		}
		prop.setProperty(settingKeys[63], url_allow);

		// Disallow paths are cleaned the same way as the allow paths.
		allows = ui.getDisallowPath();
		ArrayList<String> disallowList = new ArrayList<String>();
		if (allows != null) {
			for (String path : allows) {
				String disallow = path.trim();
				if(disallow.equals(""))
					continue;

				disallowList.add(disallow);
			}
		}

		// Allow filters are copied as given, with no trimming or blank removal, unlike the two
		// path lists.
		ArrayList<String> filterList = new ArrayList<String>();
		allows = ui.getAllow();
		String allowKey = settingKeys[15];
		if (allows != null) {
			filterList.addAll(Arrays.asList(allows));
		}
		// The three lists go to settingKeys[15], settingKeys[29] and settingKeys[64].
		// updateConfigFile follows them.
		cm.updateCollection(col_id, allowKey, filterList);

		cm.updateCollection(col_id, settingKeys[29], list);

		cm.updateCollection(col_id, settingKeys[64], disallowList);
		cm.updateConfigFile(col_id);

	}

	static {
		// Holds 73 entries, indices 0 to 72, which covers the highest index read elsewhere (72).
		String[] decoded = new String[73];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		int segmentLength = 4;
		int position = -1;
		// The XOR key for the first string. It is switched to 99 for the second string below.
		int key = 26;
		boolean secondPart = false;

		// Decodes the segments of the first data string with key 26, then those of the second with key 99.
		while (true) {
			// position starts at -1, so the first segment begins at index 0.
			position++;
			// Takes segmentLength characters from position. The first segment's length is the
			// fixed start value, 4 here and 8 for the second string.
			char[] chars = data.substring(position, position + segmentLength).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int mask;
				// The mask cycles every 7 characters. Each character is XORed with key ^ mask, so
				// character 0 of a first-string segment uses 26 ^ 84.
				switch (i % 7) {
				case 0:
					mask = 84;
					break;
				case 1:
					mask = 50;
					break;
				case 2:
					mask = 26;
					break;
				case 3:
					mask = 23;
					break;
				case 4:
					mask = 95;
					break;
				case 5:
					mask = 37;
					break;
				default:
					mask = 34;
					break;
				}
				chars[i] = (char) (chars[i] ^ (key ^ mask));
			}
			// Decoded strings fill the table in segment order and are interned.
			decoded[count++] = new String(chars).intern();
			// After a segment, the character right after it gives the next segment's length, and
			// the next loop pass skips past that character by incrementing position.
			position += segmentLength;
			if (position < dataLength) {
				segmentLength = data.charAt(position);
				continue;
			}
			// The loop ends only after the second string is exhausted. The first time the end is
			// reached, the state is reset for the second string.
			if (secondPart) {
				break;
			}
			secondPart = true;
			data = "";
			dataLength = data.length();
			segmentLength = 8;
			position = -1;
			key = 99;
		}
		// settingKeys must be assigned before the aliases below, because they read from it.
		settingKeys = decoded;
		descriptionKey = settingKeys[1];
		loggingKey = settingKeys[40];
		boostKey = settingKeys[71];
		lastModifiedKey = settingKeys[52];
		folderKey = settingKeys[2];
		spellingKey = settingKeys[50];
		bulkSizeKey = settingKeys[3];
		trueValue = settingKeys[10];
		duplicatesKey = settingKeys[38];
		faqContentKey = settingKeys[24];
		harFileKey = settingKeys[4];
		stemmingKey = settingKeys[42];
		mailTypeKey = settingKeys[11];
	}

	/**
	 * Applies a CollectionSettingItem to a collection. Each value is turned into a string and
	 * compared case-insensitively with the current setting, and a difference is passed to
	 * logParameterSetting with the request, a label key, the old value and the new value. Values
	 * are gathered in config_prop or scannerSettings, then written once at the end.
	 */
	public void settings(CollectionSettingItem settingItem, @Context HttpRequest request) {

		CollectionManager cm = CollectionManager.getInstance();
		
		int[] __annotatedClass = CollectionSettingItem.getDecodeKeys();
		
		Properties config_prop = new Properties();

		int id = settingItem.getId();
		Collection collection = cm.getCollection(id);
		Properties scannerSettings = collection.getScannerSettings();

		// boost, kwic and the other flag strings are computed once and reused for the comparisons,
		// the stored values and the clear check below.
		String boost = String.valueOf(settingItem.getBoost());
		boolean require = true;

		// A missing current setting defaults to an empty string. So a first-time value such as
		// "true" never matches and is always logged.
		require = boost.equalsIgnoreCase(collection.getSettings().getOrDefault(settingKeys[55], "").toString());
		if(!require) {
			RestUIUtils.logParameterSetting(request, settingKeys[58], collection.getSettings().getOrDefault(settingKeys[71], "").toString(), boost, collection);
		}

		boolean isKwicEnabled = settingItem.isKwic(); 

		String kwic = String.valueOf(isKwicEnabled);

		require = kwic.equalsIgnoreCase(collection.getSettings().getOrDefault(settingKeys[65], "").toString());
		if(!require) {
			RestUIUtils.logParameterSetting(request, settingKeys[72], collection.getSettings().getOrDefault(settingKeys[9], "").toString(), kwic, collection);
		}

		boolean isLogging = settingItem.isLogging();
		
		String logging = String.valueOf(isLogging);

		require = logging.equalsIgnoreCase(collection.getSettings().getOrDefault(settingKeys[16], "").toString());
		if(!require) {
			// A change is not logged when the new logging value equals settingKeys[48]. The FAQ
			// check below skips logging in the same way when its value equals settingKeys[10].
			require = String.valueOf(isLogging).equalsIgnoreCase(settingKeys[48]);
			if(!require) {
				RestUIUtils.logParameterSetting(request, settingKeys[13], collection.getSettings().getOrDefault(settingKeys[40], "").toString(), logging, collection);
			}
		}

		boolean enableFaqContent = settingItem.isFaqContent();

		String faqContent = String.valueOf(enableFaqContent);

		require = faqContent.equalsIgnoreCase(collection.getSettings().getOrDefault(settingKeys[18], "").toString());
		if(!require) {
			require = String.valueOf(enableFaqContent).equalsIgnoreCase(settingKeys[10]);
			if(!require) {
				RestUIUtils.logParameterSetting(request, settingKeys[24], collection.getSettings().getOrDefault(settingKeys[24], "").toString(), faqContent, collection);
			}
		}

		boolean enableDuplicates = settingItem.isDuplicates();
		
		String duplicates = String.valueOf(enableDuplicates);

		require = duplicates.equalsIgnoreCase(collection.getSettings().getOrDefault(settingKeys[41], "").toString());
		if(!require) {
			RestUIUtils.logParameterSetting(request, settingKeys[26], collection.getSettings().getOrDefault(settingKeys[38], "").toString(), duplicates, collection);
		}

		boolean enableStemming = settingItem.isStemming();
		
		String stemming = String.valueOf(enableStemming);

		require = stemming.equalsIgnoreCase(collection.getSettings().getOrDefault(settingKeys[53], "").toString());
		if(!require) {
			RestUIUtils.logParameterSetting(request, settingKeys[68], collection.getSettings().getOrDefault(settingKeys[42], "").toString(), stemming, collection);
		}

		boolean enableSpelling = settingItem.isSpelling();
		
		String spelling = String.valueOf(enableSpelling);

		require = spelling.equalsIgnoreCase(collection.getSettings().getOrDefault(settingKeys[21], "").toString());
		if(!require) {
			RestUIUtils.logParameterSetting(request, settingKeys[27], collection.getSettings().getOrDefault(settingKeys[50], "").toString(), spelling, collection);
		}

		boolean enableOcr = settingItem.isOcr();
		
		String ocr = String.valueOf(enableOcr);

		require = ocr.equalsIgnoreCase(collection.getSettings().getOrDefault(settingKeys[36], "").toString());
		if(!require) {
			RestUIUtils.logParameterSetting(request, settingKeys[51], collection.getSettings().getOrDefault(settingKeys[30], "").toString(), ocr, collection);
		}

		// htmlSettings is dereferenced without a null check inside the branch below, so it must be
		// present for those collection types.
		CollectionHtmlSettings htmlSettings = settingItem.getCollectionHTMLSettings();

		// Char literals compare by code: 'e' is 101, 'r' is 114 and 'g' is 103. This branch
		// therefore covers types 100, 101, 103 and 114, and type 114 also enters the mail branch
		// below.
		if (collection.getCollectionType() == 'e'  ||
				collection.getCollectionType() == 100  || collection.getCollectionType() == 'r' 
				|| collection.getCollectionType() == 'g') {
		
			String description = htmlSettings.getDescription();
			String content = htmlSettings.getExtractContent();
			Properties prop = new Properties();

			if (description != null) {
				
				require = description.equalsIgnoreCase(collection.getSettings().getOrDefault(settingKeys[46], "").toString());
				if(!require) {
					RestUIUtils.logParameterSetting(request, settingKeys[8], collection.getSettings().getOrDefault(settingKeys[1], "").toString(), description, collection);
				}
				prop.put(descriptionKey, description);

			}
				
			if (content != null) {
				prop.put(settingKeys[19], content);
			}
			// Description and extracted content go into their own Properties. They are stored
			// right away under settingKeys[31] rather than in config_prop.
			cm.updateCollection(id, settingKeys[31], prop);
		} 

		// A null or blank mail type falls back to settingKeys[25].
		if(collection.getCollectionType() == 114){
			String type = settingItem.getMailType();
			if(type != null){
				type = type.trim();
				if(type.equals(""))
					type = settingKeys[25];
			}else
				type = settingKeys[25];

			StringBuilder temp = new StringBuilder(); 
			// Folders are collected only when the mail type equals settingKeys[49]. Otherwise the
			// stored folder value is empty.
			require = type.equalsIgnoreCase(settingKeys[49]);
			if(require) {
				String[] folders = settingItem.getFolder();
				if (folders != null) {
					for (String f : folders) {
						f = f.trim();
						require = f.isEmpty();
						if(!require) {
							// Each trimmed, non-empty folder is appended in order, with an empty
							// string as the separator.
							temp.append(f).append("");
						}
					}
				}
			}

			require = type.equalsIgnoreCase(collection.getSettings().getOrDefault(settingKeys[37], "").toString());
			if(!require) {
				RestUIUtils.logParameterSetting(request, settingKeys[43], collection.getSettings().getOrDefault(settingKeys[11], "").toString(), type, collection);
			}

			String folder = temp.toString();

			require = folder.equalsIgnoreCase(collection.getSettings().getOrDefault(settingKeys[23], "").toString());
			if(!require) {
				RestUIUtils.logParameterSetting(request, settingKeys[44], collection.getSettings().getOrDefault(settingKeys[2], "").toString(), temp.toString(), collection);
			}

			config_prop.setProperty(settingKeys[11], type);
			config_prop.setProperty(settingKeys[2], temp.toString());
			
		}

		// 'q' is 113, the same type that is excluded from the logging, duplicates, stemming and
		// spelling block below.
		if (collection.getCollectionType() ==  'q') {
			String filePath = settingItem.getHarFile();
			if(filePath != null) {
				// A blank path becomes empty. A non-blank path is stored untrimmed.
				if(filePath.trim().equals(""))
					filePath = "";
			}else{
				filePath = "";
			}

			require = filePath.equalsIgnoreCase(collection.getSettings().getOrDefault(settingKeys[56], "").toString());
			if(!require) {
				// The logged new value is settingKeys[39], not the file path.
				RestUIUtils.logParameterSetting(request, settingKeys[62], collection.getSettings().getOrDefault(settingKeys[4], "").toString(), settingKeys[39], collection);
			}

			config_prop.setProperty(harFileKey, filePath);
		}

		// Boost and kwic are compared again under the alias keys used for storage, and a
		// difference is logged under a second label.
		require = boost.equalsIgnoreCase(collection.getSettings().getOrDefault(boostKey, "").toString()) ;
		if(!require) {
			RestUIUtils.logParameterSetting(request, settingKeys[12], collection.getSettings().getOrDefault(settingKeys[71], "").toString(), boost, collection);
		}

		require = kwic.equalsIgnoreCase(collection.getSettings().getOrDefault(settingKeys[9], "").toString()) ;
		if(!require) {
			RestUIUtils.logParameterSetting(request, settingKeys[45], collection.getSettings().getOrDefault(settingKeys[9], "").toString(), kwic, collection);
		}

		// Boost, kwic and FAQ content are stored for every collection type.
		config_prop.setProperty(settingKeys[71], boost);
		config_prop.setProperty(settingKeys[9], kwic);
		config_prop.setProperty(settingKeys[24], faqContent);

		// Type 113 collections skip storing logging, duplicates, stemming and spelling.
		if (collection.getCollectionType() != 113) {

			require = logging.equalsIgnoreCase(collection.getSettings().getOrDefault(settingKeys[40], "").toString()) ;
			if(!require) {
				require = String.valueOf(isLogging).equalsIgnoreCase(settingKeys[10]);
				if(!require) {
					RestUIUtils.logParameterSetting(request, settingKeys[28], collection.getSettings().getOrDefault(settingKeys[40], "").toString(), logging, collection);
				}
			}

			require = duplicates.equalsIgnoreCase(collection.getSettings().getOrDefault(settingKeys[38], "").toString()) ;
			if(!require) {
				RestUIUtils.logParameterSetting(request, settingKeys[22], collection.getSettings().getOrDefault(settingKeys[38], "").toString(), duplicates, collection);
			}

			require = stemming.equalsIgnoreCase(collection.getSettings().getOrDefault(settingKeys[42], "").toString()) ;
			if(!require) {
				RestUIUtils.logParameterSetting(request, settingKeys[47], collection.getSettings().getOrDefault(settingKeys[42], "").toString(), stemming, collection);
			}

			require = spelling.equalsIgnoreCase(collection.getSettings().getOrDefault(settingKeys[50], "").toString()) ;
			if(!require) {
				RestUIUtils.logParameterSetting(request, settingKeys[69], collection.getSettings().getOrDefault(settingKeys[50], "").toString(), spelling, collection);
			}

			config_prop.setProperty(settingKeys[40], String.valueOf(isLogging));
			config_prop.setProperty(settingKeys[38], String.valueOf(enableDuplicates));
			config_prop.setProperty(settingKeys[42], String.valueOf(enableStemming));
			config_prop.setProperty(settingKeys[50], String.valueOf(enableSpelling));

		}

		// OCR is stored only for type 100.
		if(collection.getCollectionType() == 100) {

			require = ocr.equalsIgnoreCase(collection.getSettings().getOrDefault(settingKeys[30], "").toString()) ;
			if(!require) {
				RestUIUtils.logParameterSetting(request, settingKeys[57], collection.getSettings().getOrDefault(settingKeys[30], "").toString(), ocr, collection);
			}

			config_prop.put(settingKeys[30], String.valueOf(enableOcr));

		}

		// For type 105, the last-modified value defaults to settingKeys[5] when it is null or
		// blank. Bulk size goes into scannerSettings instead of config_prop.
		if(collection.getCollectionType() == 105) {
			String size = String.valueOf(settingItem.getBulkSize());
			
			String last_modified = settingItem.getLastModified();
			last_modified = last_modified!=null? last_modified.trim().equals("") ? settingKeys[5] :
				last_modified : settingKeys[5];

			require = size.equalsIgnoreCase(collection.getSettings().getOrDefault(settingKeys[35], "").toString()) ;
			if(!require) {
				RestUIUtils.logParameterSetting(request, settingKeys[20], collection.getSettings().getOrDefault(settingKeys[3], "").toString(), size, collection);
			}

			require = last_modified.equalsIgnoreCase(collection.getSettings().getOrDefault(settingKeys[54], "").toString()) ;
			if(!require) {
				RestUIUtils.logParameterSetting(request, settingKeys[17], collection.getSettings().getOrDefault(settingKeys[52], "").toString(), last_modified, collection);
			}

			config_prop.put(settingKeys[52], last_modified);
			scannerSettings.put(settingKeys[3], size);

		}

		// Type 222 already passed the != 113 block, so this rewrites stemming and logging with the
		// same values and kwic with the value set above.
		if (collection.getCollectionType() == 222) {
			config_prop.setProperty(settingKeys[42], String.valueOf(enableStemming));
			config_prop.setProperty(settingKeys[40], String.valueOf(isLogging));
			config_prop.setProperty(settingKeys[9], String.valueOf(isKwicEnabled));
		}

		// Enabling stemming or duplicates on a collection that had it off clears the collection.
		if (collection.getCollectionType() != 113) {
			// This reads the settings before updateCollectionSettings runs at the end, so stem and
			// dup still hold the old values. Missing values default to settingKeys[61] and
			// settingKeys[33].
			String stem = collection.getSettings().getProperty(stemmingKey, settingKeys[61]);
			String dup = collection.getSettings().getProperty(duplicatesKey, settingKeys[33]);

			// A collection is cleared only when the value changes and the new value is true. For
			// example, turning stemming from "false" to "true" clears it, while turning it off
			// does not. If both stemming and duplicates switch on, clear() is called twice.
			require = stem.equalsIgnoreCase(String.valueOf(enableStemming)) ;
			if(!require) {
				if(enableStemming) {
					cm.getCollection(id).clear();
				}
			}

			require = dup.equalsIgnoreCase(String.valueOf(enableDuplicates)) ;
			if(!require) {
				if(enableDuplicates) {
					cm.getCollection(id).clear();
				}
			}

		}

		// Each chunking field that is present is trimmed and stored under its own key. Absent
		// fields are left out, so only overrides reach validation.
		Properties chunking_properties = new Properties();
		String chunking_unit = settingItem.getChunkingUnit();
		if(chunking_unit != null)
			chunking_properties.setProperty(settingKeys[59], settingItem.getChunkingUnit().trim());

		chunking_unit = settingItem.getChunkingMaxSize();
		if(chunking_unit != null)
			chunking_properties.setProperty(settingKeys[6], settingItem.getChunkingMaxSize().trim());

		chunking_unit = settingItem.getChunkingOverlap();
		if(chunking_unit != null)
			chunking_properties.setProperty(settingKeys[7], settingItem.getChunkingOverlap().trim());

		chunking_unit = settingItem.getChunkingStrategy();
		if(chunking_unit != null)
			chunking_properties.setProperty(settingKeys[67], settingItem.getChunkingStrategy().trim());

		chunking_unit = settingItem.getChunkingPreserveStructure();
		if(chunking_unit != null)
			chunking_properties.setProperty(settingKeys[60], settingItem.getChunkingPreserveStructure().trim());

		// Only validate if at least one chunking property is set
		if(!chunking_properties.isEmpty()) {
			// A null result means the overrides passed validation. Any other result is a message.
			String validationResult = ChunkingConfig.validateOverrides(chunking_properties);
			if(validationResult!=null) {
				// When validation fails, the warning includes the collection id and the message,
				// and none of the chunking overrides are merged.
				LogManager.getLogger( settingKeys[70] ).warn(
					settingKeys[34] + id + settingKeys[14] + validationResult);
			} else {
				// Valid overrides are merged into the Properties object returned by
				// getScannerSettings, which is then passed to updateScannerSettings.
				scannerSettings.putAll(chunking_properties);
			}
		}

		// Scanner settings are written first, then collection settings, then updateConfigFile is
		// called.
		cm.updateScannerSettings(id, scannerSettings);
		cm.updateCollectionSettings(id, config_prop);
		cm.updateConfigFile(id);

	}

	/**
	 * Stores the given folder list under settingKeys[0] for the collection, then calls
	 * updateConfigFile.
	 */
	public void paths(List<String> folder, int colId) {

		int[] __annotatedClass = CollectionSettingItem.getDecodeKeys();
		CollectionManager cm = CollectionManager.getInstance();
		ArrayList<String> groupList = new ArrayList<String>();
		Properties scannerSettings;

		// A null folder list stores an empty list under settingKeys[0].
		if (folder != null)
			groupList.addAll(folder);
		scannerSettings = cm.getCollection(colId).getScannerSettings();
		cm.updateCollection(colId, settingKeys[0], groupList);
		cm.updateConfigFile(colId);

	}
	
}
