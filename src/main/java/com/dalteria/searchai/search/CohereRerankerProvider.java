/*
 * Sends a query and a list of documents as a JSON POST to a remote rerank service through OkHttp
 * and parses the JSON results that come back. rerank returns one score per input document in input
 * order, while rerankTopN returns the service's ranked entries as RankedResult objects. Both share
 * one OkHttpClient and ObjectMapper, plus the static string table that the static initializer
 * builds before the logger, media type and URL fields are set. shutdown stops the client's
 * dispatcher, empties its connection pool and clears running, after which isAvailable reports
 * false.
 */
package com.dalteria.searchai.search;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalteria.index.SBLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Cohere cloud reranker provider.
 * Uses HTTP REST API for reranking.
 */
public class CohereRerankerProvider implements RerankerProvider {

	private static final SBLogger logger;
	private static final MediaType mediaType;
	private static final String apiUrl;
	private final String apiKey;
	private final String model;
	private final int topN;
	private final OkHttpClient httpClient;
	private final ObjectMapper objectMapper;
	/**
	 * Written by shutdown and read by isAvailable, possibly on different threads, so it is
	 * volatile to make the change visible.
	 */
	private volatile boolean running = true;

	/**
	 * Create a cloud reranker provider for the given Cohere model.
	 */
	public CohereRerankerProvider(String apiKey, String model, int topN) {
		this.apiKey = apiKey;
		this.model = model;
		// A value of zero or less falls back to 10, so passing 0 or -3 gives a topN of 10.
		this.topN = topN > 0 ? topN : 10;
		this.objectMapper = new ObjectMapper();

		// Configure HTTP client with timeouts
		this.httpClient = new OkHttpClient.Builder().connectTimeout(60, TimeUnit.SECONDS)
				.readTimeout(120, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS).build();

		// Uses the static logger, which the static initializer assigns before any instance can be
		// built.
		logger.info(strings[33] + model);
	}

	/**
	 * Score each document against the query using the Cohere rerank API.
	 */
	@Override
	public List<Double> rerank(String query, List<String> documents) throws RerankerException {
		// A RerankerException raised inside is rethrown unchanged; any other failure, such as
		// serialization, I/O or JSON parsing, is wrapped with its message and cause.
		try {
			// Build Cohere rerank request
			Map<String, Object> requestBody = new HashMap<>();
			requestBody.put(strings[17], model);
			requestBody.put(strings[12], query);
			requestBody.put(strings[6], documents);
			requestBody.put(strings[37], false);

			String jsonBody = objectMapper.writeValueAsString(requestBody);

			Request request = new Request.Builder().url(strings[18])
					.post(RequestBody.create(jsonBody, mediaType))
					.addHeader(strings[30], strings[25] + apiKey)
					.addHeader(strings[19], strings[40]).build();

			// try-with-resources closes the response so its connection goes back to the client's
			// pool.
			try (Response response = httpClient.newCall(request).execute()) {
				if (!response.isSuccessful()) {
                    // The error body is read only to build the exception message.
                    String errorBody = response.body() != null ? response.body().string() : strings[2];
					throw new RerankerException(strings[31] + response.code() + strings[34] + errorBody);
				}

				String responseBody = response.body().string();
				JsonNode root = objectMapper.readTree(responseBody);

				JsonNode results = root.get(strings[20]);
				// A missing or non-array results node is reported as a RerankerException rather
				// than a NullPointerException.
				if (results == null || !results.isArray()) {
					throw new RerankerException(strings[0]);
				}

				// Map results back to original document order
				Double[] scores = new Double[documents.size()];
				// Documents absent from the results keep 0.0 instead of null. With three documents
				// and results (2, 0.9) and (0, 0.4), the returned list is [0.4, 0.0, 0.9].
				Arrays.fill(scores, 0.0);

				for (JsonNode result : results) {
					int index = result.get(strings[29]).asInt();
					double score = result.get(strings[7]).asDouble();
					// Indexes outside the input list are ignored.
					if (index >= 0 && index < documents.size()) {
						scores[index] = score;
					}
				}

				// Arrays.asList returns a fixed-size list backed by the array.
				return Arrays.asList(scores);
			}

		} catch (RerankerException e) {
			throw e;
		} catch (Exception e) {
			throw new RerankerException(strings[10] + e.getMessage(), e);
		}
	}

	/**
	 * Rerank the documents using the Cohere rerank API and return the top-N.
	 */
	@Override
	public List<RankedResult> rerankTopN(String query, List<String> documents,
			int topN) throws RerankerException {
		try {
			Map<String, Object> requestBody = new HashMap<>();
			requestBody.put(strings[5], model);
			requestBody.put(strings[11], query);
			requestBody.put(strings[36], documents);
			// Sends the method's topN argument, not the field set in the constructor.
			requestBody.put(strings[14], topN);
			requestBody.put(strings[26], true);

			String jsonBody = objectMapper.writeValueAsString(requestBody);

			Request request = new Request.Builder().url(strings[23])
					.post(RequestBody.create(jsonBody, mediaType))
					.addHeader(strings[15], strings[9] + apiKey)
					.addHeader(strings[39], strings[40]).build();

			try (Response response = httpClient.newCall(request).execute()) {
				if (!response.isSuccessful()) {
                    String errorBody = response.body() != null ? response.body().string() : strings[41];
					throw new RerankerException(strings[3] + response.code() + strings[35] + errorBody);
				}

				String responseBody = response.body().string();
				JsonNode root = objectMapper.readTree(responseBody);

				JsonNode results = root.get(strings[4]);
				if (results == null || !results.isArray()) {
					throw new RerankerException(strings[32]);
				}

				List<RankedResult> rankedResults = new ArrayList<>();
				for (JsonNode result : results) {
					int index = result.get(strings[16]).asInt();
					double score = result.get(strings[27]).asDouble();
					// An index outside the input list makes get throw, and the outer catch wraps
					// that in a RerankerException.
					String text = documents.get(index);

					JsonNode docNode = result.get(strings[28]);
					// When a result carries a document node with the checked field, text taken
					// from that node replaces the local document text.
					if (docNode != null && docNode.has(strings[24])) {
						text = docNode.get(strings[21]).asText();
					}

					// Entries keep the order in which the response lists them.
					rankedResults.add(new RankedResult(index, score, text));
				}

				return rankedResults;
			}

		} catch (RerankerException e) {
			throw e;
		} catch (Exception e) {
			throw new RerankerException(strings[38] + e.getMessage(), e);
		}
	}

	@Override
	public String getName() {
		return strings[22];
	}

	@Override
	public String getModel() {
		return model;
	}

	@Override
	public int getMaxLength() {
		return 4096;
	}

	@Override
	public boolean isAvailable() {
		// True only before shutdown and only when the key is non-null and non-empty.
		return running && apiKey != null && !apiKey.isEmpty();
	}

	@Override
	public void shutdown() {
		// Stops the dispatcher's executor from accepting new calls, then closes idle pooled
		// connections.
		httpClient.dispatcher().executorService().shutdown();
		httpClient.connectionPool().evictAll();
		running = false;
	}

	/**
	 * Filled by the static initializer below, which runs before logger, mediaType and apiUrl are
	 * assigned because those three read from it.
	 */
	private static final String[] strings;
	static {
		// Decode the string table: each part is prefixed by its length
		String[] decoded = new String[42];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		char partLength = '.';
		int position = -1;
		// The key is 51 while parts come from the first data string and 68 while they come from
		// the second.
		int key = 51;
		int state = -1;
		position++;
		String part = data.substring(position, position + partLength);
		while (true) {
			char[] chars = part.toCharArray();
			for (int k = 0; k < chars.length; k++) {
				int mask;
				// The mask repeats every seven characters, chosen by the character's position
				// within the part.
				switch (k % 7) {
				case 0:
					mask = 116;
					break;
				case 1:
					mask = 67;
					break;
				case 2:
					mask = 32;
					break;
				case 3:
					mask = 120;
					break;
				case 4:
					mask = 120;
					break;
				case 5:
					mask = 41;
					break;
				default:
					mask = 38;
					break;
				}
				// Each character is XORed with the key combined with the mask, so each part is
				// built independently of the others.
				chars[k] = (char) (chars[k] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			position += partLength;
			// State -1 means the first data string is being read. Once it runs out, the loop
			// switches to the second string with state 0 and ends when that string is exhausted.
			if (state == 0) {
				if (position < dataLength) {
					partLength = data.charAt(position);
				} else {
					break;
				}
			} else {
				if (position < dataLength) {
					partLength = data.charAt(position);
					key = 51;
					position++;
					part = data.substring(position, position + partLength);
					continue;
				}
				data = "";
				dataLength = data.length();
				partLength = '\u0010';
				position = -1;
			}
			key = 68;
			position++;
			part = data.substring(position, position + partLength);
			state = 0;
		}
		strings = decoded;
		// Assigned only after the string table is complete, since these values are read from it.
		apiUrl = strings[13];
		logger = new SBLogger(strings[1]);
		mediaType = MediaType.parse(strings[8]);
	}

}
