/*
 * Builds, fills and queries completion-suggestion indexes in OpenSearch, and keeps per-index
 * bookkeeping beside them. On the write side, CSV rows or keyphrases mined from collection
 * documents become suggestion documents through indexSmartSuggestFile. Each phrase is stored once
 * whole and once for every trailing word suffix, and every bulk run ends by rewriting one XML
 * metadata document kept in a separate index. Progress of each run is written to a Hazelcast
 * distributed map, so other cluster members can see it. On the read side, smartSuggest checks the
 * request, resolves the index and asks for exact prefix completions, falling back to fuzzy ones
 * when none match, then removes duplicates. Field names and messages are read from a string table
 * filled by the static initializer, and the single instance comes from getInstance, which needs
 * the named Hazelcast instance to be running already.
 */
package com.dalteria.api.restjson.smartsuggest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;
import com.dalteria.DalteRiaException;
import com.dalteria.api.restjson.collection.CommonResponse;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.index.SearchAfterHelper;
import com.dalteria.index.SearchClientFactory;
import com.dalteria.index.rag.OpensearchJavaClient;

import jakarta.annotation.security.PermitAll;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.FileUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.dom4j.io.SAXReader;
import org.opensearch.OpenSearchException;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.client.opensearch.core.search.Hit;
import org.opensearch.common.settings.Settings;
import org.opensearch.common.unit.Fuzziness;
import org.opensearch.common.xcontent.XContentFactory;
import org.opensearch.core.xcontent.ToXContent;
import org.opensearch.core.xcontent.XContentBuilder;
import org.opensearch.index.query.IdsQueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.index.query.TermQueryBuilder;
import org.opensearch.search.SearchHit;
import org.opensearch.search.SearchHits;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.opensearch.search.suggest.SuggestBuilder;
import org.opensearch.search.suggest.SuggestBuilders;
import org.opensearch.search.suggest.completion.CompletionSuggestion;
import org.opensearch.search.suggest.completion.CompletionSuggestion.Entry;
import org.opensearch.search.suggest.completion.CompletionSuggestion.Entry.Option;
import org.opensearch.search.suggest.completion.CompletionSuggestionBuilder;
import org.opensearch.search.suggest.completion.context.CategoryQueryContext;
import org.xml.sax.SAXException;

/**
 * Holds one shared instance, reached only through getInstance, because the constructor is private.
 */
public class SmartSuggestImpl {

	/**
	 * The three constants below are copied from fixed slots of the decoded table once decoding
	 * finishes; productTypeValue matches table entry 66, the value smartSuggest compares the
	 * resolved type against.
	 */
	private static final String productTypeValue;
	private static final String dateFormatPattern;
	private static final String completionSuggestName;
	/**
	 * Shared formatter, built from table entry 5, that formats the start time written to the log
	 * by both bulk processing methods.
	 */
	private static SimpleDateFormat dateFormat;
	/**
	 * Null until the first getInstance call creates the instance.
	 */
	private static SmartSuggestImpl instance;
	private SBLogger errorLogger;
	private SBLogger infoLogger;
    /**
     * Named cluster instance looked up in the constructor, which fails unless a member with that
     * name is already running.
     */
    private HazelcastInstance hazelcastInstance;
    /**
     * Distributed map from a run key to its current phase, written by setIndexingStatus and read
     * by getIndexingStatus.
     */
    private IMap<String, indexingStatus> indexingStatusMap;
    /**
     * Assigned a two-slot array of nulls by the static initializer through setLoggers, before the
     * table is decoded.
     */
    private static SBLogger[] loggers;
    /**
     * Decoded table of 105 entries; every message, field name, index name and file name in the
     * class is read from it by position.
     */
    private static final String[] strings;

    static {
        // count is the next free slot of decoded, so each decoded chunk lands in the following
        // position.
        String[] decoded = new String[105];
        SBLogger[] loggerArray = new SBLogger[2];
        int count = 0;
        // The input text and its length; chunkLength starts at 34, the char value of the double
        // quote, and later comes from the char just before each chunk.
        String encoded = "";
        int encodedLength = "".length();
        setLoggers(loggerArray);
        char chunkLength = '"';
        // Starts at -1 so the increment at the top of the loop puts the first chunk at offset 0.
        int position = -1;
        // Decodes the string table used throughout this class
        decode:
        while (true) {
            // The first source is read with key 52; after it runs out, the code switches to key 8
            // for the second source.
            int key = 52;
            position++;
            // A chunk is the chunkLength chars that follow the current position.
            String chunk = encoded.substring(position, position + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int mask;
                    // The mask cycles through seven constants by position modulo 7; for example,
                    // position 8 gives 8 % 7 = 1, so mask 11, and with key 52 the char is XORed
                    // with 52 ^ 11 = 63.
                    switch (index % 7) {
                        case 0:
                            mask = 101;
                            break;
                        case 1:
                            mask = 11;
                            break;
                        case 2:
                            mask = 28;
                            break;
                        case 3:
                            mask = 14;
                            break;
                        case 4:
                            mask = 21;
                            break;
                        case 5:
                            mask = 72;
                            break;
                        default:
                            mask = 8;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                }
                // Interning lets equal decoded strings share a single instance.
                String value = new String(chars).intern();
                // stage is -1 while reading the first source and 0 while reading the second;
                // either way the value is stored, the position moves past the chunk, and when text
                // remains, the char there gives the next chunk length.
                switch (stage) {
                    case 0:
                        decoded[count++] = value;
                        if ((position += chunkLength) < encodedLength) {
                            chunkLength = encoded.charAt(position);
                            break;
                        }
                        // When the second source is exhausted, the whole decoding loop ends.
                        break decode;
                    default:
                        decoded[count++] = value;
                        if ((position += chunkLength) < encodedLength) {
                            chunkLength = encoded.charAt(position);
                            continue decode;
                        }
                        // When the first source is exhausted, the state resets to the start of the
                        // second source with a chunk length of 13, and execution falls through to
                        // the key-8 read below.
                        encoded = "";
                        encodedLength = "".length();
                        chunkLength = '\r';
                        position = -1;
                        break;
                }
                key = 8;
                position++;
                chunk = encoded.substring(position, position + chunkLength);
                stage = 0;
            }
        }
        // Publishes the table; the named constants and the date format below depend on it being
        // complete.
        strings = decoded;
        productTypeValue = strings[66];
        dateFormatPattern = strings[101];
        completionSuggestName = strings[52];
        dateFormat = new SimpleDateFormat(strings[5]);
        instance = null;
    }

	/***
	 * Constructor for the class
	 */
	private SmartSuggestImpl() {
		// Both loggers and the Hazelcast instance are looked up by names from the table; if no
		// Hazelcast instance with that name exists, the lookup yields null and getMap throws, so
		// construction fails.
		errorLogger = LogManager.getLogger(strings[93]);
		infoLogger = LogManager.getLogger(strings[59]);
		this.hazelcastInstance = Hazelcast.getHazelcastInstanceByName(strings[103]);
		this.indexingStatusMap = hazelcastInstance.getMap(strings[67]);

	}

    /***
     * This method will create the Index settings and mapping to insert the smart suggest records
     *
     * @param indexName
     * @return
     */
	@POST
	@Path("/create-index")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@PermitAll
	public synchronized boolean createSmartSuggestIndex (String indexName){
		// REST entry point that always creates the general suggestion layout, never the product
		// layout.
		return createSmartSuggestIndex(indexName, false);
	}
	/**
	 * Lower-cases the name, returns true at once if the index exists, and otherwise reads a
	 * mapping file and creates the index with it. It returns false when creation is refused or
	 * anything throws. Being synchronized, two callers on this instance cannot both pass the
	 * existence check and try to create the same index.
	 */
	public synchronized boolean createSmartSuggestIndex(String indexName, boolean isProductIndex) {
		try {
			indexName = indexName.toLowerCase();
			// Any exception from the health check reaches the catch block and makes the method
			// return false before any index is touched.
			SearchClientFactory.getClient().isClusterHealthOK();
			boolean indexExists = SearchClientFactory.getClient().hasIndex(indexName);
			// Check if requested index already exists
			if (indexExists) {
				return true;
			} else {

				String smartsuggestMappingContent;
				// The mapping file is read as text with the platform charset from the folder in
				// table entry 49 under the web-inf path; the flag chooses file entry 65 for
				// products and entry 90 otherwise.
				if(isProductIndex)
				{
					smartsuggestMappingContent = FileUtils.readFileToString(new File(CollectionManager.getRealBasePath()+ File.separator+CollectionManager.getWebInfPath() + File.separator + strings[49] + File.separator + strings[65]),Charset.defaultCharset());
				}
				else {
				 smartsuggestMappingContent = FileUtils
						.readFileToString(
								new File(CollectionManager.getRealBasePath() + File.separator + CollectionManager
										.getWebInfPath() + File.separator + strings[49] + File.separator + strings[90]),
								Charset.defaultCharset());
				}
				// Two settings, named by table entries 61 and 45, are each set to 1, and the
				// builder is passed to createIndex.
				Settings.Builder indexSetting = Settings
						.builder()
						.put(strings[61],
								1)
						.put(strings[45],
								1);

				indexSetting.build();
				// Check if requested index already exists
				if (SearchClientFactory.getClient().hasIndex(indexName)) {
					infoLogger.info(strings[21] + indexName + strings[27]);
					return true;
				}
				// Create new index in opensearch
				if (!SearchClientFactory.getClient().createIndex(indexName, indexSetting,smartsuggestMappingContent)) {
					return false;
				}

				if (isProductIndex) {
					infoLogger.info(strings[77] + indexName + strings[13]);
				} else {
					infoLogger.info(strings[75] + indexName);
				}
			}

		} catch (Exception e)
		{
			// The name logged here is the lower-cased one, because the reassignment happens before
			// any call that can throw.
			errorLogger.error(strings[83] + indexName, e);
			return false;
		}
		return true;
	}

	/***
	 * This method will process the CSV file and insert the records in OpenSearch Index
	 *
	 * @param indexName
	 * @param inputStream
	 */
	public boolean processSmartSuggestFile(String indexName, InputStream inputStream) {
		// Replaces the whole content of the index with the CSV rows. The status is INDEXING while
		// rows load, then COMPLETE or FAILED. The metadata record is written whatever the outcome.
		// The return value comes from the last index call made, not from the run as a whole.
		setIndexingStatus(indexName, indexingStatus.INDEXING);
		String message = strings[57];
		boolean indexed;
		indexed = false;
		CSVParser parser = null;
		CSVRecord csvRecord = null;
		int recordcount = 0;
		long startTime = Calendar.getInstance().getTimeInMillis();
		boolean indexExists;
        try {
            indexExists = SearchClientFactory.getClient().hasIndex(indexName);
            if (!indexExists) {
                // The existence check uses the name as given, while createSmartSuggestIndex
                // lower-cases it before checking and creating.
                createSmartSuggestIndex(indexName);
            }
            // Every existing document is deleted first, so suggestions missing from the new file
            // do not survive the reload.
            SearchClientFactory.getClient().deleteByQuery(QueryBuilders.matchAllQuery(), indexName);
            // Parsed with the default CSV format, read through the platform charset; each record
            // must have at least three columns.
            parser = new CSVParser(new InputStreamReader(inputStream), CSVFormat.DEFAULT);
            infoLogger.info(indexName + "" + strings[50] + "" + dateFormat.format(Calendar.getInstance().getTime()));

            for (Iterator<CSVRecord> iter = parser.iterator(); iter.hasNext(); ) {
                csvRecord = iter.next();
                // Column 0 is the text shown, column 1 is passed as the weight, and column 2 is
                // the language; a short record throws, which stops the whole run as FAILED and
                // keeps the rows already indexed.
                String display = csvRecord.get(0);
                String input = csvRecord.get(1);
                String language = csvRecord.get(2);
                indexed = indexSmartSuggestFile(indexName, display, display, input, language);
                // recordcount counts only whole phrases stored successfully; suffix documents are
                // never counted.
                if (indexed) {
                    recordcount++;
                }
                // Each trailing suffix is indexed under the full display text, so typing a later
                // word still finds the phrase; for "red wool scarf", the documents match "red wool
                // scarf", "wool scarf" and "scarf".
                String[] words = display.split(" ");
                if (words.length > 1) {
                    List<String> wordsList = new ArrayList<>();
                    Collections.addAll(wordsList, words);
                    // Runs words.length - 1 times, and each pass drops the leading word before
                    // joining the rest with single spaces.
                    for (int i = 0; i < words.length - 1; i++) {
                        wordsList.remove(0);
                        indexed = indexSmartSuggestFile(indexName, display, String.join(" ", wordsList), input, language);
                    }
                }
            }
            setIndexingStatus(indexName, indexingStatus.COMPLETE);

        } catch (Exception e) {
            // On failure, the documents already indexed stay in place; only the status and the
            // return value reflect the error.
            setIndexingStatus(indexName, indexingStatus.FAILED);
            errorLogger.error(message, e);
            indexed = false;
        }
        // Runs on both the success and the failure path, so the metadata count is whatever was
        // reached before the loop stopped.
        MetaDataRecord newMetaDataRecord = new MetaDataRecord();
        newMetaDataRecord.setNumber_of_records(recordcount);
        newMetaDataRecord.setLast_updated(System.currentTimeMillis());
        newMetaDataRecord.setSmartsuggestindexname(indexName);
        indexMetadataIntoIdx9996(newMetaDataRecord);
        infoLogger.info(indexName +
                strings[54]
                +
                (Calendar.getInstance().getTimeInMillis() - startTime) +
                strings[24]
                +
                recordcount +
                "");
        return indexed;
    }

	/**
	 * Builds suggestions from the content of collections instead of a file. First, keyphrases are
	 * extracted from every document of each listed collection and their counts are summed. The
	 * index is then cleared and each phrase is written with its count as the weight. The status is
	 * INPROGRESS during extraction, then INDEXING, then COMPLETE or FAILED.
	 */
	public boolean processSmartSuggestCollection(String smartSuggestIndexName, SmartSuggestRequest smartSuggestRequest) {
		boolean indexed = false;
		boolean indexExists = SearchClientFactory.getClient().hasIndex(smartSuggestIndexName);
		if (!indexExists) {
			createSmartSuggestIndex(smartSuggestIndexName);
		}
		setIndexingStatus(smartSuggestIndexName, indexingStatus.INPROGRESS);
		long startTime = Calendar.getInstance().getTimeInMillis();
		int recordCount = 0;
		Map<String, Integer> aggregatedPhrases = new HashMap<>();
		for (String collectionId : smartSuggestRequest.getCollections_ids()) {
			// Null or empty ids are skipped; a non-numeric id makes parseInt throw, which is
			// caught below, so the remaining collections are still processed.
			if (collectionId != null && !collectionId.equals("")) {
				try {
					KeyphraseModel model = KeyphraseModel.getInstance();
					// Without a model, the collection is only logged and contributes no phrases.
					if (model == null) {
						errorLogger.error(strings[62]);
					} else {
						Collection collection = CollectionManager.getInstance().getCollection(Integer.parseInt(collectionId));
						OpenSearchClient openSearchClient = OpensearchJavaClient.getInstance().getClient();
						ArrayList<String> contentExtractList = new ArrayList<>();
						// A one-slot array serves as the counter because the lambda can capture
						// only effectively final locals.
						int[] totalCollectionRecords = new int[1];
						// Pages through the whole collection 10000 hits at a time, fetching only
						// the field in table entry 1.
						SearchAfterHelper.iterateAllWithJavaClient(openSearchClient, collection.getFileName(), 10000, Arrays.asList(
								strings[1]), Map.class, hits -> {
							for (Hit<Map> hit : hits) {
								totalCollectionRecords[0]++;
								// Hits without a source, without the field or with blank text are
								// skipped, but they are still counted in the total logged below.
								if (hit.source() == null) {
									continue;
								}
								Object contentObject = ((Map) hit.source()).get(strings[1]);
								if (contentObject == null) {
									continue;
								}
								if (!contentObject.toString().trim().isEmpty()) {
									contentExtractList.addAll(model.extractKeyphrases(contentObject.toString().trim()));
								}
							}
						});
						infoLogger.info(strings[73] + totalCollectionRecords[0]);
						for (Map.Entry<String, Integer> phrase : model.getRefinedKeyphrasesMap(contentExtractList).entrySet()) {
							// Counts for the same phrase add up across collections; "solar panel"
							// found 3 times in one collection and 2 times in another ends with 5.
							aggregatedPhrases.merge(phrase.getKey(), phrase.getValue(), Integer::sum);
						}
						// The map is replaced after each collection, so the removal also covers
						// phrases merged from earlier collections.
						aggregatedPhrases = model.removeDuplicateKeyphrases(aggregatedPhrases);
					}
				} catch (IOException e) {
					errorLogger.error(strings[14], e);
				} catch (Exception e) {
					errorLogger.error(strings[91],
							e);
				}
			}
		}

        try {
            // The clearing happens only after extraction, so the old suggestions stay queryable
            // while content is being read.
            SearchClientFactory.getClient().deleteByQuery(QueryBuilders.matchAllQuery(), smartSuggestIndexName);
            setIndexingStatus(smartSuggestIndexName, indexingStatus.INDEXING);

            infoLogger.info(smartSuggestIndexName + "" + strings[56] + "" + dateFormat.format(Calendar.getInstance().getTime()));
            for (Map.Entry<String, Integer> entry : aggregatedPhrases.entrySet()) {
                String display = entry.getKey();
                // The summed count becomes the weight, and every phrase gets the fixed language
                // value in table entry 104.
                String input = Integer.toString(entry.getValue());
                String language = strings[104];
                indexed = indexSmartSuggestFile(smartSuggestIndexName, display, display, input, language);
                if (indexed) {
                    recordCount++;
                }
                String[] words = display.split(" ");
                if (words.length > 1) {
                    List<String> wordsList = new ArrayList<>();
                    Collections.addAll(wordsList, words);
                    for (int i = 0; i < words.length - 1; i++) {
                        wordsList.remove(0);
                        indexed = indexSmartSuggestFile(smartSuggestIndexName, display, String.join(" ", wordsList), input, language);
                    }
                }
            }
            setIndexingStatus(smartSuggestIndexName, indexingStatus.COMPLETE);
        } catch (Exception e) {
            setIndexingStatus(smartSuggestIndexName, indexingStatus.FAILED);
            errorLogger.error(strings[68], e);
            indexed = false;
        }
        MetaDataRecord newMetaDataRecord = new MetaDataRecord();
        newMetaDataRecord.setNumber_of_records(recordCount);
        newMetaDataRecord.setLast_updated(System.currentTimeMillis());
        newMetaDataRecord.setSmartsuggestindexname(smartSuggestIndexName);
        // Unlike the file path, this record also carries the collection ids, although the metadata
        // writer stores them only when the index has no element yet.
        newMetaDataRecord.setCollection_ids(smartSuggestRequest.getCollections_ids());
        indexMetadataIntoIdx9996(newMetaDataRecord);
        infoLogger.info(smartSuggestIndexName + strings[58] + (Calendar.getInstance().getTimeInMillis() - startTime) + strings[0] + recordCount + "");
        return indexed;
    }


	/***
	 * This method will insert record each row from the CSV file into OpenSearch
	 *
	 * @param indexName
	 * @param display
	 * @param level
	 * @param weight
	 * @param language
	 * @return
	 */
	public boolean indexSmartSuggestFile(String indexName, String display, String level, String weight, String language) {
		// Builds one document: the display text at the top level, plus a nested object holding the
		// text to match, the weight and a nested language context. The id is the MD5 of display
		// plus level, so indexing the same pair again overwrites the document instead of adding
		// one. For example, "red wool scarf" with "wool scarf" gets md5Hex("red wool scarfwool
		// scarf").
		boolean status = false;
		try {
			long startTime = System.currentTimeMillis();
			// A language equal, ignoring case, to table entry 9 is not indexed and returns false;
			// a null language throws, which is caught, so it also returns false.
			if (language.equalsIgnoreCase(strings[9])) {
				return status;
			}
			XContentBuilder jsonInput = XContentFactory.jsonBuilder().startObject();
			jsonInput.field(strings[74],
					display);
			jsonInput.startObject(strings[102]);
			jsonInput.field(strings[100],
					level);
			jsonInput.field(strings[43],
					weight);
			jsonInput.startObject(strings[97]);
			jsonInput.field(strings[17],
					language);
			jsonInput.endObject();
			jsonInput.endObject();
			jsonInput.endObject();
			jsonInput.close();
			// The time is taken before the index call, so the logged duration covers building the
			// JSON only.
			long endTime = System.currentTimeMillis();
			String id = DigestUtils.md5Hex(display + "" + level);
			status = SearchClientFactory.getClient().indexDocument(indexName, id,
					jsonInput);
			if (status) {

				infoLogger.info(indexName +
						strings[82] + display +
						"" + level +
						"" + weight +
						"" + language +
						strings[69] + (endTime - startTime) + strings[15]);
			}
		} catch (Exception e) {
			errorLogger.error(strings[47], e);

		}
		return status;
	}

	/**
	 * Stores a product suggestion when the language is present and not the value in table entry
	 * 35, and when title, tag and product id are all non-empty. Title and tag are trimmed before
	 * they are used in the document and the id. The completion object uses table entry 31, the
	 * same field getSuggestSearchQuery requests, and the context entry 37, the same context it
	 * filters on.
	 */
	public boolean indexProductSuggestion(String smartSuggestIndexName, String title, String tag, String title_vector, String language, String productId, String imageUrl, String productUrl) {
		boolean status = false;
		try {
			long startTime = System.currentTimeMillis();
			if ((language == null) || language.isEmpty() || language.equalsIgnoreCase(strings[35])) {
				return status;
			}
			if ((title == null) || title.isEmpty() || (tag == null) || tag.isEmpty() || (productId == null) || productId.isEmpty()) {
				return status;
			}
			title = title.trim();
			tag = tag.trim();
			XContentBuilder jsonInput = XContentFactory.jsonBuilder().startObject();
			jsonInput.field(strings[36],
					title);
			jsonInput.field(strings[38],
					productId);
			// Image and product URLs are written only when non-empty, so readers must accept
			// documents without them.
			if ((null != imageUrl && !imageUrl.isEmpty())) {
				jsonInput.field(strings[70],
						imageUrl);
			}
			if ((null != productUrl && !productUrl.isEmpty())) {
				jsonInput.field(strings[88],
						productUrl);
			}
			jsonInput.startObject(strings[31]);
			jsonInput.field(strings[18],
					tag);
			jsonInput.field(strings[2],
					title_vector);
			jsonInput.startObject(strings[10]);
			jsonInput.field(strings[37],
					language);
			jsonInput.endObject();
			jsonInput.endObject();
			jsonInput.endObject();
			jsonInput.close();
			long endTime = System.currentTimeMillis();
			// The id joins the trimmed title, the trimmed tag and the product id, so re-indexing
			// the same product and tag replaces the earlier document.
			String id = DigestUtils.md5Hex(title + tag + productId);
			status = SearchClientFactory.getClient().indexDocument(smartSuggestIndexName, id,
					jsonInput);
		} catch (Exception e) {
			String errorMessage = e.getMessage();
			errorLogger.error(strings[6] + errorMessage, e);
		}

		return status;
	}

    /***
     * This method will delete all the smart suggest that was added for the product ID
     *
     * @param collectionName
     * @param productId
     * @return
     */
	public int deleteSmartSuggestionsForProduct(String collectionName, String productId) {
		// Returns how many suggestions were counted before the delete, not a figure reported by
		// deleteByQuery. It returns 0 without deleting when the count is zero or the counting
		// failed, and 0 when the delete reports failure or throws.
		boolean status;
		int numberOfSmartSuggestDeleted = 0;
		try {
			numberOfSmartSuggestDeleted = countHits(collectionName, productId);
			if (numberOfSmartSuggestDeleted <= 0) {
				return 0;
			}
			// Matches the product id under table entry 38, the field indexProductSuggestion writes
			// it to.
			TermQueryBuilder queryBuilder = QueryBuilders.termQuery(strings[38], productId);
            status = SearchClientFactory.getClient().deleteByQuery(queryBuilder, collectionName);
			if (status) {
				infoLogger.info(collectionName +
						strings[96] + numberOfSmartSuggestDeleted +
						strings[53] + productId +
						"");
				return numberOfSmartSuggestDeleted;
			} else {
				errorLogger.error(strings[28] + productId);
				return 0;
			}
		} catch (Exception e) {
			String errorMessage = e.getMessage();
			errorLogger.error(strings[25] + errorMessage, e);
		}
		return 0;
	}

    /***
     * This method will get the count of Smart Suggest records present in a collection for a product ID
     *
     * @param collectionName
     * @param productId
     * @return
     */
    private int countHits(String collectionName, String productId) {
        // Returns the total hit count of a term query, or 0 when the search throws.
        try {
            TermQueryBuilder queryBuilder = QueryBuilders.termQuery(strings[60], productId);

            SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
            searchSourceBuilder.query(queryBuilder);
            // With size 0, the response carries only the hit count and no documents.
            searchSourceBuilder.size(0);  // Set size to 0 to return only the total hits count

            // Execute the search request
            SearchResponse searchResponse = SearchClientFactory.getClient().search(searchSourceBuilder, collectionName);
            // The long total is narrowed to int for the caller.
            return (int) searchResponse.getHits().getTotalHits().value;
        } catch (Exception e) {
            errorLogger.error(strings[89] + e.getMessage(), e);
        }
        return 0;
    }



	/***
	 * This method will filter the smart suggest indices from the index list
	 */

	public List<String> filterSmartSuggestIndices() throws DalteRiaException {
		// Lists all indexes, keeps those whose name starts with the prefix in table entry 40, and
		// returns them with the prefix removed. That is the same prefix smartSuggest adds to a
		// client name, so an index named with the prefix followed by "shoes" comes back as
		// "shoes". Only OpenSearchException is wrapped; other exceptions propagate unchanged.
		List<String> smartSuggestIndices = new ArrayList<String>();
		try {
			List list = SearchClientFactory.getClient().getCatIndices();
			Iterator iterator = list.iterator();
			while (iterator.hasNext()) {
				HashMap hm = (HashMap) iterator.next();
				HashMap map = hm;
				// Each row from the listing is a map, and the index name is read from the key in
				// table entry 41.
				String tmpIndex = (String) map.get(strings[41]);
				if (tmpIndex.startsWith(strings[40]))
					smartSuggestIndices.add(tmpIndex.substring(strings[40].length()));
			}
		} catch (OpenSearchException e) {
			errorLogger.error(strings[51], e);
			throw new DalteRiaException(strings[48] + e.getMessage());
		}
		return smartSuggestIndices;
	}

    /***
     * This method will save the smart suggest record count and last updated time into metadata index
     * @param newRecord
     */
	public void indexMetadataIntoIdx9996(MetaDataRecord newRecord) {
		// Keeps the metadata of every suggestion index inside one document (id entry 87 in index
		// entry 46), stored as an XML string in field entry 1. The document is read, the element
		// named after the index is updated or added, and the whole XML is written back. Because
		// the index name becomes an element name, a name that is not a valid XML name makes
		// addElement throw; the error is logged and the method returns normally.
		ObjectMapper objectMapper = new ObjectMapper();
		String metaDataIndex = strings[46];
		String documentId = strings[87];
		try {
			SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
			IdsQueryBuilder idsQueryBuilder = QueryBuilders.idsQuery().addIds(documentId);
			searchSourceBuilder.query(idsQueryBuilder);

			SearchResponse response = SearchClientFactory.getClient().search(searchSourceBuilder, metaDataIndex);
			Document document;
			org.dom4j.Element rootElement;

			if (response != null && response.getHits().getTotalHits().value > 0) {
				SearchHits searchHits = response.getHits();
				SearchHit searchHit = searchHits.getAt(0);

				JsonNode jsonNode = objectMapper.readTree(searchHit.getSourceAsString());
				// The stored XML is trimmed before parsing, so surrounding whitespace in the field
				// does not break the parser.
				String xmlContent = jsonNode.get(strings[1]).asText().trim();

				document = parseXml(xmlContent);
				String indexName = newRecord.getSmartsuggestindexname();

				// Find existing index element
				org.dom4j.Element indexElement = findIndexElement(document, indexName);
				if (indexElement != null) {
					// An existing element gets only its count and time updated; its collection-ids
					// child is left as it was, and a missing child makes element() return null,
					// which throws into the catch.
					indexElement.element(strings[42]).setText(String.valueOf(newRecord.getNumber_of_records()));
					indexElement.element(strings[33]).setText(String.valueOf(newRecord.getLast_updated()));
				} else {
					rootElement = document.getRootElement();
					// A new element in an existing document is the only case where the collection
					// ids are stored, as a Gson JSON array.
					indexElement = rootElement.addElement(indexName);
					indexElement.addElement(strings[42])
							.setText(String.valueOf(newRecord.getNumber_of_records()));
					indexElement.addElement(strings[33])
							.setText(String.valueOf(newRecord.getLast_updated()));

					indexElement.addElement(strings[81])
							.setText(new Gson().toJson(newRecord.getCollection_ids()));
				}
			} else {
				// With no metadata document yet, a new root named by table entry 95 is created,
				// and the first element gets no collection-ids child.
				document = DocumentHelper.createDocument();
				rootElement = document.addElement(strings[95]);
				org.dom4j.Element newIndexElement = rootElement.addElement(newRecord.getSmartsuggestindexname());
				newIndexElement.addElement(strings[42])
						.setText(String.valueOf(newRecord.getNumber_of_records()));
				newIndexElement.addElement(strings[33])
						.setText(String.valueOf(newRecord.getLast_updated()));

			}

			String xmlString = document.asXML();
			XContentBuilder jsonInputBuilder = XContentFactory.jsonBuilder().startObject();
			jsonInputBuilder.field(strings[1], xmlString);
			jsonInputBuilder.endObject();
			SearchClientFactory.getClient().indexDocument(metaDataIndex, documentId, jsonInputBuilder);

			// The refresh makes the rewritten document visible to the next search at once, which
			// the read-modify-write on the following run depends on.
			SearchClientFactory.getClient().refreshIndex(metaDataIndex);
		} catch (Exception e) {
			// Failures are logged through the info logger at error level and are not rethrown, so
			// processing runs still return their own result.
			infoLogger.error(strings[44] +
					newRecord.getSmartsuggestindexname() + strings[55], e);
		}
	}



	/***
     * This method will fetch the data of the respective smart suggest index from the metadata index
     * @param indexNameToRead
     * @return
     */
    Map<String, Object> readIndexMetadata(String indexNameToRead) {
        // Finds the metadata document with a match query, takes the first hit, parses the XML in
        // field entry 72, and selects the element for the index with an XPath built from prefix
        // entry 4. It returns null when there is no document, no element or any failure. A missing
        // record-count child makes parseInt(null) throw, so that case also yields null.
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
            searchSourceBuilder.query(QueryBuilders.matchQuery(strings[71], strings[11]));

            SearchResponse response = SearchClientFactory.getClient().search(searchSourceBuilder, strings[46]);
            SearchHits searchHits = response.getHits();

            if (response == null || searchHits.getTotalHits().value <= 0) {
                return null;
            }

            searchHits = response.getHits();
            SearchHit searchHit = searchHits.getAt(0);
            JsonNode jsonNode = objectMapper.readTree(searchHit.getSourceAsString());
            String xmlContent = jsonNode.get(strings[72]).asText().trim();
            Document document = parseXml(xmlContent);

            String xpathExpression = strings[4] + indexNameToRead;
            XPath xPath = DocumentHelper.createXPath(xpathExpression);
            Node resultNode = xPath.selectSingleNode(document);
            if (resultNode == null || !(resultNode instanceof Element)) {
                return null;
            }

            Element indexElement = (Element) resultNode;
            // Child names are read from entries 86, 79 and 80 but stored in the returned map under
            // entries 42, 33 and 81, the keys the writer uses.
            String numberOfRecords = indexElement.elementText(strings[86]);
            String lastUpdated = indexElement.elementText(strings[79]);
            String collectionIdsJson = indexElement.elementText(strings[80]);

            Map<String, Object> metadata = new HashMap<>();
            metadata.put(strings[42], Integer.parseInt(numberOfRecords));
            metadata.put(strings[33], lastUpdated);
            metadata.put(strings[81], collectionIdsJson);

            return metadata;
        } catch (Exception e) {

            errorLogger.error(strings[32] + indexNameToRead +
                    strings[20], e);
        }

        return null;
    }

    /***
     * This method will delete the record for the smart suggest index in the metadata index
     *
     * @param indexName
     * @return
     */
    public boolean deleteRecordsFromIdx9996(String indexName) {
        // Removes the index's element from the shared metadata XML and writes the document back
        // under id entry 12. It returns true even when no such element existed, and false when the
        // source cannot be fetched or anything throws. No refresh follows, unlike in
        // indexMetadataIntoIdx9996.
        try {
            String xmlString = fetchMetadataSource();
            if (xmlString == null) {
                return false;
            }

            ObjectMapper objectMapper = new ObjectMapper();
            // fetchMetadataSource returns the raw JSON source, so the XML string has to be pulled
            // out of field entry 1 before parsing.
            JsonNode jsonNode = objectMapper.readTree(xmlString);
            String xmlContent = jsonNode.get(strings[1]).asText();
            Document document = parseXml(xmlContent);

            Element rootElement = document.getRootElement();
            // Only a direct child of the root with exactly this name is removed.
            Element indexElement = rootElement.element(indexName);
            if (indexElement != null) {
                rootElement.remove(indexElement);
            }

            String updatedXmlString = document.asXML();
            XContentBuilder jsonInputBuilder = XContentFactory.jsonBuilder().startObject();
            jsonInputBuilder.field(strings[1], updatedXmlString);
            jsonInputBuilder.endObject();
            SearchClientFactory.getClient().indexDocument(strings[46], strings[12], jsonInputBuilder);

            return true;
        } catch (Exception e) {
            errorLogger.error(strings[8] + indexName + strings[23], e);
        }

        return false;
    }

    /***
     * This method will get the source of metadata index in XML format
     * @return
     */
    private String fetchMetadataSource() {
        // Runs a term query (field entry 76, value entry 46) against index entry 46 and returns
        // the first hit's source as a JSON string. It returns null when nothing matches or
        // OpenSearch throws; other exceptions propagate to the caller's catch block.
        try {
            SearchResponse response = SearchClientFactory.getClient().search(QueryBuilders.termQuery(strings[76], strings[46]), strings[46]);
            if (response != null && response.getHits().getTotalHits().value > 0) {
                return response.getHits().getAt(0).getSourceAsString();
            } else {
                errorLogger.error(strings[29]);
            }
        } catch (OpenSearchException e) {
            errorLogger.error(strings[30], e);
        }
        return null;
    }

    /***
     * Parses XML text with document type declarations disabled
     *
     * @param xml
     * @return
     */
    private static Document parseXml(String xml) throws DocumentException, SAXException {
        // With this feature on, any input containing a DOCTYPE is rejected with a
        // DocumentException, so no entity declarations are ever processed; setFeature throws
        // SAXException if the underlying parser lacks the feature.
        SAXReader reader = new SAXReader();
        reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return reader.read(new StringReader(xml));
    }

    /**
     * Looks only at direct children of the root, returning the first child with this exact name or
     * null.
     */
    private org.dom4j.Element findIndexElement(Document document, String indexName) {
        org.dom4j.Element rootElement = document.getRootElement();
        return rootElement.element(indexName);
    }

    /***
     * Method to set the status of the task run
     *
     * @param jobId
     * @param status
     */
    private void setIndexingStatus(String jobId, indexingStatus status) {
        // The key is the index name exactly as the processing methods pass it, and the put is
        // visible to every member of the cluster.
        indexingStatusMap.put(jobId, status);
    }


    /**
     * Reads the key made of prefix entry 84 followed by the index name, and returns IDLE when the
     * map has no entry for it.
     */
    public indexingStatus getIndexingStatus(String smartSuggestIndex) {
        return indexingStatusMap.getOrDefault(strings[84] + smartSuggestIndex, indexingStatus.IDLE);
    }

	/**
	 * Answers a suggestion request. Missing or broken input never produces a 5xx status: no client
	 * name gives 200 with code 1802, an unknown index gives 404, and any exception, including a
	 * null query, gives 200 with code 1804 and the exception message.
	 */
	public Response smartSuggest(SmartSuggestQueryData smartSuggestQueryData) {
        try {
            // The query is trimmed and lower-cased before URL decoding with the charset in entry
            // 85, so completion prefixes are matched in lower case.
            String queryUTF = URLDecoder.decode(smartSuggestQueryData.getQ().trim().toLowerCase(), strings[85]);
            String language = smartSuggestQueryData.getLang();
            language = (language != null && !language.isEmpty()) ? language : strings[7];
            Integer limit = smartSuggestQueryData.getLimit();
            // A limit that is null or outside 1 to 10 becomes 5; for example, 0 becomes 5, 12
            // becomes 5 and 7 stays 7.
            limit = (limit != null && limit >= 1 && limit <= 10) ? limit : 5;
            String cname = smartSuggestQueryData.getCname();
            if (cname == null || cname.isEmpty()) {
                return Response.status(200).entity(new CommonResponse(1802, strings[34])).build();
            }
            String requestedType = smartSuggestQueryData.getType();
            // Only whether a type was sent matters: an absent or empty type resolves to entry 3
            // and any other value to entry 16, whatever its content.
            String type = (requestedType == null || requestedType.isEmpty()) ? strings[3] : strings[16];
            // The index name is the prefix in entry 40 followed by the lower-cased client name,
            // the same prefix filterSmartSuggestIndices strips.
            String smartSuggestIndex = strings[40] + cname.toLowerCase();
            boolean indexExists;
            indexExists=SearchClientFactory.getClient().hasIndex(smartSuggestIndex);
            if(indexExists) {
                if (type.equals(strings[66])) {
                    List<Suggestion> suggestions = smartsuggest(queryUTF, limit, language, smartSuggestIndex);
                    JsonArray response = new JsonArray();
                    JsonObject obj = new JsonObject();
                    int i = 0;
                    if (suggestions != null) {
                        for (Suggestion suggestion : suggestions) {
                            // Text suggestions go into one JSON object keyed by position and
                            // wrapped in an array, for example [{"0":"red scarf","1":"red hat"}].
                            obj.addProperty(String.valueOf(i), suggestion.getDisplay());
                            i++;

                        }
                    }
                    response.add(obj);
                    return Response.status(200).entity(response.toString()).build();
                } else {
                    List<Object> products = productsuggest(queryUTF, limit, language, smartSuggestIndex);
                    // Each product is already a JSON string, so the body is a JSON array of
                    // strings, each holding serialized product JSON.
                    return Response.status(200).entity(new Gson().toJson(products)).build();
                }
            }else{
                return Response.status(404).entity(new CommonResponse(404, strings[39] + cname)).build();
            }
        } catch (Exception e) {
            errorLogger.error(strings[99], e);
            String message = (e.getMessage() == null) ? strings[63] : e.getMessage();
            return Response.status(200).entity(new CommonResponse(1804, message)).build();
        }
    }

	/**
	 * Tries an exact prefix first and runs the fuzzy query only when that returns nothing, so
	 * fuzzy matches never mix with exact ones. The result then passes through a TreeSet, which
	 * drops entries the comparator calls equal and orders the rest by that comparator.
	 */
	public List<Suggestion> smartsuggest(String queryUTF, int limit, String language, String smartSuggestIndex) {
		SearchSourceBuilder searchSourceBuilder = getSuggestSearchQuery(queryUTF, limit, language, false);

        List<Suggestion> searchResponse = searchSuggestions(searchSourceBuilder, smartSuggestIndex);
        if(searchResponse.isEmpty()) {
            searchSourceBuilder = getSuggestSearchQuery(queryUTF, limit, language, true);
            searchResponse = searchSuggestions(searchSourceBuilder, smartSuggestIndex);
        }

		searchResponse = removeDuplicateSuggestion(searchResponse);
		return searchResponse;
	}

	/**
	 * Uses the same exact-then-fuzzy fallback as smartsuggest, then turns each Product into a JSON
	 * string with Jackson. If serialization fails partway, the strings built so far are returned.
	 */
	public List<Object> productsuggest(String queryUTF, int limit, String language, String smartSuggestIndex) {
		List<Product> searchResponse = new ArrayList<>();
		List<Object> products = new ArrayList<>();
		SearchSourceBuilder searchSourceBuilder = getSuggestSearchQuery(queryUTF, limit, language, false);
		searchResponse = searchProducts(searchSourceBuilder, smartSuggestIndex);
        if (searchResponse.size() == 0) {
            searchSourceBuilder = getSuggestSearchQuery(queryUTF, limit, language, true);
            searchResponse = searchProducts(searchSourceBuilder, smartSuggestIndex);
        }
        try {
			ObjectMapper objectMapper = new ObjectMapper();
			for (int i = 0; i < searchResponse.size(); i++) {
				Product product = searchResponse.get(i);
				String json = objectMapper.writeValueAsString(product);
				products.add(json);
			}
		} catch (Exception e) {
			errorLogger.error(strings[92], e);
		}
		return products;
	}
	/**
	 * Reads the completion entry named by table entry 22 and turns each option's source into a
	 * Product, with the score rounded to an int. Duplicates by title are then removed. If anything
	 * throws, the products gathered so far are returned without de-duplication.
	 */
	private ArrayList<Product> searchProducts(SearchSourceBuilder searchSourceBuilder, String indexName) {
        List<Product> suggestions = new ArrayList<Product>();
	    try {
	        SearchResponse searchResponse = SearchClientFactory.getClient().search(searchSourceBuilder, indexName);

            CompletionSuggestion suggestion = searchResponse.getSuggest().getSuggestion(strings[22]);
            for (Entry suggestionEntry : suggestion.getEntries()) {
                for (Option suggestOption : suggestionEntry.getOptions()) {
                    float score = suggestOption.getHit().getScore();
                    Map<String, Object> source = suggestOption.getHit().getSourceAsMap();
                    String type = (String) source.get(strings[36]);
                    String category = (String) source.get(strings[94]);
                    String productId = (String) source.get(strings[38]);
                    String imageUrl = (String) source.get(strings[98]);
                    String productUrl = (String) source.get(strings[26]);
                    Product suggestionDto = new Product();
                    suggestionDto.setTitle(type);
                    suggestionDto.setTag(category);
                    suggestionDto.setProduct_id(productId);
                    if ((imageUrl) != null && !imageUrl.isEmpty()){
                        suggestionDto.setImageurl(imageUrl);
                        } else {
                        // When the primary image field (entry 98) is missing or empty, the one in
                        // entry 78 is used instead, if present.
                        imageUrl = (String) source.get(strings[78]);
                        if((imageUrl) != null){
                            suggestionDto.setImageurl(imageUrl);
                        }
                    }
                    if((productUrl != null) && !productUrl.isEmpty()){
                        suggestionDto.setProductUrl(productUrl);
                    }
                    suggestionDto.setScore(Math.round(score));
                    suggestions.add(suggestionDto);
                }
            }
            suggestions = removeDuplicateProducts(suggestions);

        } catch (Exception e) {
            errorLogger.error(strings[19], e);
        }
        return new ArrayList<>(suggestions);
	}

	/**
	 * Reads the completion entry named by table entry 52, the name getSuggestSearchQuery
	 * registers. Each option becomes a Suggestion holding the rounded score and the text in field
	 * entry 36. On failure, the options collected so far are returned.
	 */
	private ArrayList<Suggestion> searchSuggestions(SearchSourceBuilder searchSourceBuilder, String indexName) {
	    ArrayList<Suggestion> suggestions = new ArrayList<Suggestion>();
		try {
			SearchResponse searchResponse = SearchClientFactory.getClient().search(searchSourceBuilder, indexName);


                CompletionSuggestion suggestion = searchResponse.getSuggest().getSuggestion(strings[52]);
                for (Entry suggestionEntry : suggestion) {
                    for (Option suggestOption : suggestionEntry.getOptions()) {
                        float score = suggestOption.getHit().getScore();
                        Map<String, Object> source = suggestOption.getHit().getSourceAsMap();
                        Suggestion suggestionDto = new Suggestion();
                        suggestionDto.setScore(Math.round(score));
                        suggestionDto.setDisplay((String) source.get(strings[36]));
                        suggestions.add(suggestionDto);
                    }
                }

        } catch (Exception e) {
			errorLogger.error(strings[64], e);
		}
		return suggestions;
	}

	/**
	 * Builds a completion request on field entry 31 for the given prefix, capped at limit options
	 * and filtered by a category context. In fuzzy mode, Fuzziness.AUTO lets OpenSearch allow more
	 * edits for longer prefixes.
	 */
	public SearchSourceBuilder getSuggestSearchQuery(String queryUTF, int limit, String lang, boolean isFuzzy) {
		SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
		CompletionSuggestionBuilder completionSuggestionBuilder = SuggestBuilders.completionSuggestion(strings[31]);

		if (isFuzzy) {
			completionSuggestionBuilder = completionSuggestionBuilder.prefix(queryUTF, Fuzziness.AUTO);
		} else {
			completionSuggestionBuilder = completionSuggestionBuilder.prefix(queryUTF);
		}
		completionSuggestionBuilder = completionSuggestionBuilder.size(limit);
		// Options with identical text are returned only once, so the limit is not spent on
		// repeats.
		completionSuggestionBuilder = completionSuggestionBuilder.skipDuplicates(true);
		// Only documents whose context entry 37 holds the requested language are suggested.
		Map<String, List<? extends ToXContent>> queryContexts = Collections.singletonMap(strings[37],
				Arrays.asList(CategoryQueryContext.builder().setCategory(lang).build()));
		completionSuggestionBuilder = completionSuggestionBuilder.contexts(queryContexts);
		SuggestBuilder suggestBuilder = new SuggestBuilder();
		suggestBuilder.addSuggestion(strings[52], completionSuggestionBuilder);
		searchSourceBuilder.suggest(suggestBuilder);
		return searchSourceBuilder;
	}

    /**
     * Keeps one element for each group the comparator reports as equal, the first one added, and
     * orders the result by that comparator; the returned list has a fixed size.
     */
    public static List<Object> removeDuplicates(List<String> list) {
        Set<String> uniqueSet = new TreeSet<>(new ObjectContainsComparator());
        uniqueSet.addAll(list);
        return Arrays.asList(uniqueSet.toArray());
    }

    /**
     * Duplicates are judged by ProductTitleComparator, and the survivors come back in that
     * comparator's order.
     */
    public static List<Product> removeDuplicateProducts(List<Product> list) {
        Set<Product> uniqueSet = new TreeSet<>(new ProductTitleComparator());
        uniqueSet.addAll(list);
        return convertSetToList(uniqueSet);
    }

    /**
     * Duplicates are judged by SuggestionComparator, so the order is the comparator's rather than
     * the score order from the search.
     */
    public static List<Suggestion> removeDuplicateSuggestion(List<Suggestion> list) {
        Set<Suggestion> uniqueSet = new TreeSet<>(new SuggestionComparator());
        uniqueSet.addAll(list);
        return convertSetToList(uniqueSet);
    }

    /**
     * Copies the set into a new ArrayList in the set's iteration order.
     */
    public static <T> List<T> convertSetToList(Set<T> set) {
        return new ArrayList<>(set);
    }

	/**
	 * Creates the instance on first call; that call needs the named Hazelcast instance running, or
	 * the constructor throws.
	 */
	public static SmartSuggestImpl getInstance() {
		if (instance == null) {
			instance = new SmartSuggestImpl();
		}
		return instance;
	}

    /** Markers of the smart suggest classes; set while they run. */
    private static String[] markers = new String[0];

    /**
     * Returns the array itself, not a copy; no method of this class reassigns it, so it stays the
     * empty array set when the class loads.
     */
    public static String[] getMarkers() {
        return markers;
    }

    /** Number of records, last update and collections of the smart suggest index, null when it has no metadata. */
    public Map<String, Object> getIndexInfo(String indexName) {
        // Public access to the package-private reader; null also covers a failed read or an
        // unparsable record count.
        return readIndexMetadata(indexName);
    }

    /**
     * Replaces the shared array for every user of the class; the static initializer calls it with
     * two empty slots.
     */
    public static void setLoggers(SBLogger[] value) {
        loggers = value;
    }

    /**
     * Returns the shared array itself, so writes to its slots are seen by every caller.
     */
    public static SBLogger[] getLoggers() {
        return loggers;
    }
}
