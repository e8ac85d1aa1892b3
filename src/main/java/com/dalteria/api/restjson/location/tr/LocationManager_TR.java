package com.dalteria.api.restjson.location.tr;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.index.SearchClient;
import com.dalteria.index.SearchClientFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.lucene.search.TotalHits;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.common.settings.Settings;
import org.opensearch.common.xcontent.XContentFactory;
import org.opensearch.core.xcontent.XContentBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class LocationManager_TR {

	private static final String cityKey;
	private static final String regionKey;
	private static final String countryKey;

	private String indexName = "";
	private final SBLogger logger;
	private final String configPath;
	private Map<String, Object> config;
	private final String indexType;
	private final String fieldName;
	private final String queryField;

	private static final String elapsedLabel;
	private static final String elapsedSuffix;

	private static LocationManager_TR instance;
	private static final String[] STRINGS;

	// Decodes the packed string table used throughout this class.
	static {
		String[] table = new String[57];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		int chunkLength = '$';
		int position = -1;
		int key = 105;
		boolean lastPart = false;
		while (true) {
			position++;
			char[] chars = packed.substring(position, position + chunkLength).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int mask;
				switch (index % 7) {
					case 0:
						mask = 122;
						break;
					case 1:
						mask = 84;
						break;
					case 2:
						mask = 69;
						break;
					case 3:
						mask = 74;
						break;
					case 4:
						mask = 33;
						break;
					case 5:
						mask = 40;
						break;
					default:
						mask = 90;
						break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
			}
			table[count++] = new String(chars).intern();
			position += chunkLength;
			if (position < packedLength) {
				chunkLength = packed.charAt(position);
				continue;
			}
			if (lastPart) {
				break;
			}
			packed = "";
			packedLength = packed.length();
			chunkLength = '\u000e';
			position = -1;
			key = 12;
			lastPart = true;
		}
		STRINGS = table;
		elapsedSuffix = table[17];
		countryKey = table[23];
		regionKey = table[39];
		cityKey = table[55];
		elapsedLabel = table[3];
		instance = null;
	}
	
	private LocationManager_TR() {
		logger = LogManager.getLogger(STRINGS[26]);
		configPath = CollectionManager.getRealBasePath() + File.separator + CollectionManager.getWebInfPath() + File.separator + STRINGS[48];
		config = null;
		indexType = STRINGS[19];
		fieldName = STRINGS[9];
		queryField = STRINGS[34];
		loadConfig();
		indexName = getLocationIndex();
		SearchClient client = SearchClientFactory.getClient();
		if (!client.hasIndex(indexName)) {
			File mappingFile = new File(CollectionManager.getRealBasePath() + File.separator + CollectionManager.getWebInfPath() + File.separator + STRINGS[12] + File.separator + STRINGS[44]);
			try {
				String mapping = FileUtils.readFileToString(mappingFile, Charset.defaultCharset());
				Settings.Builder builder = Settings.builder();
				CollectionManager collectionManager = CollectionManager.getInstance();
				builder.put(STRINGS[54], collectionManager.getShards());
				builder.put(STRINGS[16], collectionManager.getReplicas());
				builder.put(STRINGS[35], collectionManager.getRefreshInterval());
				builder.put(STRINGS[51], STRINGS[45]);
				builder.build();

				client.createIndex(indexName, builder, mapping);
			} catch (Exception e) {
			logger.error(STRINGS[25], e);
			}
		}
	}

	private void loadConfig() {
		try {
			File file = new File(configPath);
			if (file.exists()) {
				try (InputStream inputStream = new FileInputStream(file)) {
					Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()));
					Map<String, Object> data = yaml.load(inputStream);
					config = data;
				}

			}
		} catch (Exception ex) {
			logger.errorWithClassInfo("", ex, false, LocationManager_TR.class);
		}
	}

	public String getLocationAPI() {

		String value = "";
		try {
			if (config != null) {
				Map<String, Object> data =  (Map<String, Object>) config.get(STRINGS[42]);
				if (data != null) {
					value = (String) data.getOrDefault(STRINGS[8], "");
				}
			}
		} catch (Exception ex) {
			logger.error(STRINGS[33], ex);
		}
		return value;
	}

	public String getLocationIndex() {

		String value = "";
		try {
			if (config != null) {
				Map<String, Object> data =  (Map<String, Object>) config.get(STRINGS[42]);
				if (data != null) {
					value = (String) data.getOrDefault(STRINGS[32], "");
				}
			}
		} catch (Exception ex) {
			logger.error(STRINGS[0], ex);
		}
		return value;
	}
	
	public List<Map<String, Object>> getLocation(String path, String countryName, String stateName, String cityName){
		
		List<Map<String, Object>>  list = getLocationFromTrIndex(countryName,  stateName,  cityName);
		if(list == null) {
			list = getLocationFromTrAPI(path,  countryName,  stateName,  cityName);
			if(list != null && !list.isEmpty())
				indexLocation(list,countryName,  stateName,  cityName);
		}
		
		return list;
	}

	public List<Map<String, Object>> getLocationFromTrIndex(String countryName, String stateName, String cityName) {
		List<Map<String, Object>> list = null;
		long startTime = System.currentTimeMillis();
		String key = ((countryName == null ? "" : countryName.trim())+stateName.trim()+cityName.trim()).toLowerCase();
		SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
		sourceBuilder.query(QueryBuilders.termQuery(STRINGS[20],key));
		try {
			SearchClient client = SearchClientFactory.getClient();
			SearchResponse response = client.search(sourceBuilder,  indexName);
			TotalHits hits = response.getHits().getTotalHits();
			if (hits != null) {
				int totalHits=Math.toIntExact(hits.value);
				if(totalHits > 0) {
					list = (List<Map<String, Object>>) response.getHits().getHits()[0].getSourceAsMap().get(STRINGS[24]);
				}
			}
			int records=0;
			if (list != null) {
				records=list.size();
			}
			long endTime = System.currentTimeMillis();
			logger.info(STRINGS[43] + countryName+STRINGS[38] + stateName +STRINGS[22]+cityName+STRINGS[13]+records+ STRINGS[15]+ (endTime-startTime)+STRINGS[28]);

		} catch (Exception ex) {

			logger.error(STRINGS[18] + indexName, ex);
		}
		return list;
	}
			
	public List<Map<String, Object>> getLocationFromTrAPI(String path, String countryName, String stateName, String cityName){

		long startTime = System.currentTimeMillis();
		List<Map<String, Object>> _outputList = new ArrayList<>();
		String locationAPI=getLocationAPI()+path;
		
		try (CloseableHttpClient httpclient = HttpClients.createDefault()) {
			HttpGet httpGet = new HttpGet(locationAPI);
			CloseableHttpResponse response = httpclient.execute(httpGet);
			int responseCode = response.getCode();
			ObjectMapper objectMapper = new ObjectMapper();
			Map<String, Object> _map = null;
			if (responseCode == 200) {
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int length;
				while ((length = response.getEntity().getContent().read(buffer)) != -1) {
					outputStream.write(buffer, 0, length);
				}
				String content = outputStream.toString(STRINGS[50]);
				_map = objectMapper.readValue(outputStream.toString(STRINGS[40]), new StringObjectMapTypeReference());
				List<Map<String, Object>> locations = (List<Map<String, Object>>) _map.getOrDefault(STRINGS[42], null);
				if (locations != null && !locations.isEmpty()) {

					for (Map<String, Object> location : locations) {
						Map<String, Object> singleLocation = new HashMap<>();
						singleLocation.put(STRINGS[56], location.getOrDefault(STRINGS[1], ""));
						singleLocation.put(STRINGS[14], location.getOrDefault(STRINGS[6], ""));
						singleLocation.put(STRINGS[11], location.getOrDefault(STRINGS[49], ""));
						singleLocation.put(STRINGS[2], location.getOrDefault(STRINGS[41], ""));
						if(location.containsKey(STRINGS[31])) {
							singleLocation.put(STRINGS[55], location.getOrDefault(STRINGS[55], null));
						}
						if(location.containsKey(STRINGS[36])) {
							singleLocation.put(STRINGS[39], location.getOrDefault(STRINGS[39], null));
						}
						if(location.containsKey(STRINGS[52])) {
							singleLocation.put(STRINGS[23], location.getOrDefault(STRINGS[23], null));
						}
					_outputList.add(singleLocation);
					}
				}

				try {
					outputStream.flush();
					outputStream.close();
				} catch (Exception e) {
					logger.error(STRINGS[37], e);
				}
				outputStream = null;
				content = null;

			}
			long endTime = System.currentTimeMillis();
			if (_map != null) {
				logger.info(STRINGS[10] + path +STRINGS[7] + responseCode + STRINGS[27] +_map.size() + STRINGS[21] + _outputList.size() + STRINGS[3] + (endTime - startTime) + STRINGS[17]);
			} else {
				logger.info(STRINGS[53]+path+STRINGS[47] + responseCode +STRINGS[29]+ _outputList.size() +STRINGS[3]+ (endTime - startTime) + STRINGS[17]);
			}
		} catch (Exception ex) {
			logger.error(STRINGS[46], ex);
		}
		return _outputList;
	}

	private void indexLocation(List<Map<String, Object>> locations, String countryName, String stateName, String cityName) {
		try {
			String text = ((countryName == null ? "" : countryName.trim())+stateName.trim()+cityName.trim()).toLowerCase();
			XContentBuilder builder = XContentFactory.jsonBuilder().startObject();

			builder.field(STRINGS[30], text);
			builder.field(STRINGS[4], locations);
			builder.endObject();
			SearchClient client = SearchClientFactory.getClient();
			client.indexDocument(indexName, DigestUtils.md5Hex(text), builder);
		} catch (Exception e) {
			logger.error(STRINGS[5] + locations, e);
		}
	}
	
	public static LocationManager_TR getInstance() {

		if (instance == null) {
			instance = new LocationManager_TR();

		}
		return instance;
	}

}
