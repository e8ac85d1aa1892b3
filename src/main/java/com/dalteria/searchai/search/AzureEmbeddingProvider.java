/*
 * Turns text into float vectors by posting batches to an Azure embedding deployment with OkHttp
 * and reading the vectors out of the JSON reply. embed wraps one text as a one-element batch, and
 * embedBatch handles the request, error mapping and parsing. Messages, JSON keys, headers and URL
 * pieces come from a static string table filled by the static initializer, which also sets the
 * logger, media type and apiVersion. After shutdown, isAvailable reports false.
 */
package com.dalteria.searchai.search;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalteria.index.SBLogger;

import java.util.ArrayList;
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
 * Embedding provider backed by an Azure embedding deployment.
 */
public class AzureEmbeddingProvider implements EmbeddingProvider {

	private static final SBLogger logger;

	private static final MediaType jsonMediaType;

	private final String endpoint;

	private final String apiKey;

	private final String deployment;

	private final int dimension;

	private static final String apiVersion;

	private final ObjectMapper mapper;

	private final OkHttpClient httpClient;

	/**
	 * Cleared by shutdown; volatile so isAvailable on other threads sees the change.
	 */
	private volatile boolean open = true;

	public AzureEmbeddingProvider(String endpoint, String apiKey, String deployment, int dimension) {
		this.endpoint = endpoint.endsWith("") ? endpoint.substring(0, endpoint.length() - 1) : endpoint;
		this.apiKey = apiKey;
		this.deployment = deployment;
		this.dimension = dimension;
		this.mapper = new ObjectMapper();
		// Reads may take up to 120 seconds, twice the connect and write limits.
		this.httpClient = new OkHttpClient.Builder().connectTimeout(60, TimeUnit.SECONDS)
				.readTimeout(120, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS).build();
		logger.info(strings[9 + 0] + endpoint + strings[7] + deployment);
	}

	@Override
	public float[] embed(String text) throws EmbeddingException {
		// Sends a one-element batch and returns the vector parsed from the first item of the
		// reply's data array.
		List<float[]> result = embedBatch(List.of(text));
		return result.get(0);
	}

	@Override
	public List<float[]> embedBatch(List<String> texts) throws EmbeddingException {
		try {
			Map<String, Object> body = new HashMap<>();
			// The whole list is sent as one JSON array in a single request.
			body.put(strings[12 + 0], texts);

			String json = mapper.writeValueAsString(body);
			String url = endpoint + strings[0] + deployment + strings[5];

			Request request = new Request.Builder().url(url)
					.post(RequestBody.create(json, jsonMediaType)).addHeader(strings[4 + 0], strings[8 + 0])
					.addHeader(strings[16 + 0], apiKey).build();

			try (Response response = httpClient.newCall(request).execute()) {
				if (!response.isSuccessful()) {
					// A missing body falls back to a fixed table string so the exception message
					// can still be built.
					String errorBody = response.body() != null ? response.body().string() : strings[13 + 0];
					throw new EmbeddingException(
							strings[17 + 0] + response.code() + strings[3 + 0] + errorBody);
				}

				String responseBody = response.body().string();
				JsonNode root = mapper.readTree(responseBody);
				JsonNode data = root.get(strings[14 + 0]);

				if (data == null || !data.isArray()) {
					throw new EmbeddingException(strings[11 + 0]);
				}

				// Vectors are added in the order the data items appear in the reply; each one's
				// length is the size of its embedding array.
				List<float[]> embeddings = new ArrayList<>();
				for (JsonNode item : data) {
					JsonNode embeddingNode = item.get(strings[10 + 0]);
					if (embeddingNode == null || !embeddingNode.isArray()) {
						throw new EmbeddingException(strings[15 + 0]);
					}
					float[] vector = new float[embeddingNode.size()];
					for (int i = 0; i < embeddingNode.size(); i++) {
						// JSON numbers are read as doubles and narrowed to float.
						vector[i] = (float) embeddingNode.get(i).asDouble();
					}
					embeddings.add(vector);
				}

				return embeddings;
			}
		} catch (EmbeddingException e) {
			// Rethrown as is so errors raised above are not wrapped twice; any other failure, such
			// as I/O or JSON parsing, is wrapped with its message and cause.
			throw e;
		} catch (Exception e) {
			throw new EmbeddingException(strings[18 + 0] + e.getMessage(), e);
		}
	}

	@Override
	public int getDimension() {
		return dimension;
	}

	@Override
	public String getName() {
		return strings[6 + 0];
	}

	@Override
	public String getModel() {
		return deployment;
	}

	@Override
	public boolean isAvailable() {
		// False once shut down or when the API key is null or empty.
		return open && apiKey != null && !apiKey.isEmpty();
	}

	/**
	 * Release OkHttp dispatcher threads and connection pool.
	 */
	@Override
	public void shutdown() {
		// Stops the dispatcher's executor and drops pooled connections before marking the provider
		// closed.
		httpClient.dispatcher().executorService().shutdown();
		httpClient.connectionPool().evictAll();
		open = false;
	}

	private static final String[] strings;

	// Decodes the class's string table and initializes the constants built from it.
	static {
		// Entries are decoded one by one into a 20-slot table, and each chunk's length is the
		// character just before it.
		String[] decoded = new String[20];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		char chunkLength = '\u0014';
		int pos = -1;
		outer:
		while (true) {
			int seed = 105;
			String chunk = data.substring(++pos, pos + chunkLength);
			int mode = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				for (int idx = 0; idx < chars.length; idx++) {
					int key;
					switch (idx % 7) {
						case 0:
							key = 68;
							break;
						case 1:
							key = 88;
							break;
						case 2:
							key = 21;
							break;
						case 3:
							key = 76;
							break;
						case 4:
							key = 39;
							break;
						case 5:
							key = 80;
							break;
						default:
							key = 33;
							break;
					}
					// Each character is XORed with seed ^ key, where key cycles through seven
					// values by position modulo 7.
					chars[idx] = (char) (chars[idx] ^ (seed ^ key));
				}
				String value = new String(chars).intern();
				switch (mode) {
					case 0:
						decoded[count++] = value;
						if ((pos += chunkLength) < dataLength) {
							chunkLength = data.charAt(pos);
							break;
						}
						// Reached only in the second pass, which uses seed 17 after the first data
						// string is used up; the table is published before the constants that
						// index into it are set.
						strings = decoded;
						apiVersion = strings[19];
						logger = new SBLogger(strings[2 + 0]);
						jsonMediaType = MediaType.parse(strings[1]);
						break outer;
					default:
						decoded[count++] = value;
						if ((pos += chunkLength) < dataLength) {
							chunkLength = data.charAt(pos);
							continue outer;
						}
						data = "";
						dataLength = "".length();
						chunkLength = '+';
						pos = -1;
						break;
				}
				seed = 17;
				chunk = data.substring(++pos, pos + chunkLength);
				mode = 0;
			}
		}
	}
}
