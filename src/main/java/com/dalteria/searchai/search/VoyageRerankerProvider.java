package com.dalteria.searchai.search;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalteria.index.SBLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.Dispatcher;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Voyage AI reranker provider implementation using Voyage's API.
 */
public class VoyageRerankerProvider implements RerankerProvider {
	private static final SBLogger logger;
	private static final MediaType jsonMediaType;
	private static final String headerName;

	private final String apiKey;
	private final String model;
	private final int topN;
	private final OkHttpClient httpClient;
	private final ObjectMapper objectMapper;
	private volatile boolean enabled = true;

	private static final String[] strings;

	// Decodes the packed string table used by this class.
	static {
		String[] decoded = new String[42];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		int chunkLength = '\u0006';
		int position = -1;
		int key = 66;
		boolean secondBlock = false;
		while (true) {
			position++;
			char[] chars = packed.substring(position, position + chunkLength).toCharArray();
			for (int k = 0; k < chars.length; k++) {
				int mask;
				switch (k % 7) {
					case 0:
						mask = 107;
						break;
					case 1:
						mask = 1;
						break;
					case 2:
						mask = 24;
						break;
					case 3:
						mask = 56;
						break;
					case 4:
						mask = 81;
						break;
					case 5:
						mask = 73;
						break;
					default:
						mask = 83;
						break;
				}
				chars[k] = (char) (chars[k] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			position += chunkLength;
			if (position < packedLength) {
				chunkLength = packed.charAt(position);
				continue;
			}
			if (secondBlock) {
				break;
			}
			packed = "";
			packedLength = "".length();
			chunkLength = '\t';
			position = -1;
			key = 34;
			secondBlock = true;
		}
		strings = decoded;
		headerName = strings[1];
		logger = new SBLogger(strings[0]);
		jsonMediaType = MediaType.parse(strings[5]);
	}

	/**
	 * Create a new VoyageRerankerProvider.
	 * 
	 * @param apiKey Voyage API key
	 * @param model Model name (a default is used when null or empty)
	 * @param topN Number of top results to return
	 */
	public VoyageRerankerProvider(String apiKey, String model, int topN) {
		this.apiKey = apiKey;
		String string = model != null && !model.isEmpty() ? model : strings[4];
		this.model = string;
		this.topN = topN > 0 ? topN : 10;
		this.objectMapper = new ObjectMapper();
		this.httpClient = new OkHttpClient.Builder().connectTimeout(60L, TimeUnit.SECONDS).readTimeout(120L, TimeUnit.SECONDS).writeTimeout(60L, TimeUnit.SECONDS).build();
		logger.info(strings[20] + this.model);
	}

	@Override
	public List<Double> rerank(String query, List<String> documents) throws RerankerException {
		try {
			Map<String, Object> requestBody = new HashMap<>();
			requestBody.put(strings[32], this.model);
			requestBody.put(strings[7], query);
			requestBody.put(strings[15], documents);
			requestBody.put(strings[16], false);
			String json = this.objectMapper.writeValueAsString(requestBody);
			Request request = new Request.Builder()
					.url(strings[21])
					.post(RequestBody.create(json, jsonMediaType))
					.addHeader(strings[19], strings[22] + this.apiKey)
					.addHeader(strings[35], strings[17])
					.build();
			try (Response response = this.httpClient.newCall(request).execute()) {
				if (!response.isSuccessful()) {
					ResponseBody responseBody = response.body();
					String errorBody = responseBody != null ? response.body().string() : strings[9];
					throw new RerankerException(strings[11] + response.code() + strings[14] + errorBody);
				}
				String responseText = response.body().string();
				JsonNode resultsNode = this.objectMapper.readTree(responseText).get(strings[3]);
				if (resultsNode == null || !resultsNode.isArray()) {
					throw new RerankerException(strings[12]);
				}
				Double[] results = new Double[documents.size()];
				Arrays.fill(results, 0.0);
				Iterator<JsonNode> iterator = resultsNode.iterator();
				while (iterator.hasNext()) {
					JsonNode resultNode = iterator.next();
					int index = resultNode.get(strings[28]).asInt();
					double score = resultNode.get(strings[2]).asDouble();
					if (index >= 0 && index < documents.size()) {
						results[index] = score;
					}
				}
				return Arrays.asList(results);
			}
		}
		catch (RerankerException rerankerException) {
			throw rerankerException;
		}
		catch (Exception exception) {
			String errorMsg = exception.getMessage();
			throw new RerankerException(strings[6] + errorMsg, exception);
		}
	}

	@Override
	public List<RerankerProvider.RankedResult> rerankTopN(String query, List<String> documents, int topN) throws RerankerException {
		try {
			Map<String, Object> requestBody = new HashMap<>();
			requestBody.put(strings[31], this.model);
			requestBody.put(strings[23], query);
			requestBody.put(strings[40], documents);
			requestBody.put(strings[27], topN);
			requestBody.put(strings[39], true);
			String json = this.objectMapper.writeValueAsString(requestBody);
			Request request = new Request.Builder()
					.url(strings[24])
					.post(RequestBody.create(json, jsonMediaType))
					.addHeader(strings[10], strings[13] + this.apiKey)
					.addHeader(strings[41], strings[17])
					.build();
			try (Response response = this.httpClient.newCall(request).execute()) {
				if (!response.isSuccessful()) {
					ResponseBody responseBody = response.body();
					String errorBody = responseBody != null ? response.body().string() : strings[8];
					throw new RerankerException(strings[25] + response.code() + strings[36] + errorBody);
				}
				String responseText = response.body().string();
				JsonNode resultsNode = this.objectMapper.readTree(responseText).get(strings[18]);
				if (resultsNode == null || !resultsNode.isArray()) {
					throw new RerankerException(strings[29]);
				}
				List<RerankerProvider.RankedResult> rankedResults = new ArrayList<>();
				Iterator<JsonNode> iterator = resultsNode.iterator();
				while (iterator.hasNext()) {
					JsonNode resultNode = iterator.next();
					int index = resultNode.get(strings[30]).asInt();
					double score = resultNode.get(strings[26]).asDouble();
					String text = documents.get(index);
					JsonNode documentNode = resultNode.get(strings[33]);
					if (documentNode != null && documentNode.isTextual()) {
						text = documentNode.asText();
					}
					rankedResults.add(new RerankerProvider.RankedResult(index, score, text));
				}
				return rankedResults;
			}
		}
		catch (RerankerException rerankerException) {
			throw rerankerException;
		}
		catch (Exception exception) {
			String errorMsg = exception.getMessage();
			throw new RerankerException(strings[34] + errorMsg, exception);
		}
	}

	@Override
	public String getName() {
		return strings[37];
	}

	@Override
	public String getModel() {
		return this.model;
	}

	@Override
	public int getMaxLength() {
		return this.model.contains(strings[38]) ? 4000 : 8000;
	}

	@Override
	public boolean isAvailable() {
		if (!this.enabled) {
			return false;
		}
		if (this.apiKey == null) {
			return false;
		}
		return !this.apiKey.isEmpty();
	}

	@Override
	public void shutdown() {
		OkHttpClient okHttpClient = this.httpClient;
		Dispatcher dispatcher = okHttpClient.dispatcher();
		ExecutorService executorService = dispatcher.executorService();
		executorService.shutdown();
		okHttpClient = this.httpClient;
		ConnectionPool connectionPool = okHttpClient.connectionPool();
		connectionPool.evictAll();
		this.enabled = false;
	}
}
