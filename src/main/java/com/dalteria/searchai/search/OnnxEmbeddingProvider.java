/*
 * Wraps a locally stored ONNX embedding model behind the EmbeddingProvider interface, turning
 * single texts or batches into float vectors. The constructor builds the model and tokenizer paths
 * under the collection base path and loads the model only when both files exist; otherwise the
 * provider is left unavailable instead of throwing. Each embed call checks the loaded flag and the
 * model first and wraps any model failure in EmbeddingException. Path parts, log text and the
 * provider name come from a table that the static initializer fills once.
 */
package com.dalteria.searchai.search;

import com.dalteria.index.CollectionManager;
import com.dalteria.index.SBLogger;

import dev.langchain4j.data.embedding.Embedding;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.model.embedding.onnx.OnnxEmbeddingModel;
import dev.langchain4j.model.embedding.onnx.PoolingMode;
import dev.langchain4j.model.output.Response;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Embedding provider using ONNX models locally via LangChain4j.
 */
public class OnnxEmbeddingProvider implements EmbeddingProvider {

	private static final SBLogger logger;

	private final OnnxEmbeddingModel model;
	private final String modelPath;
	private final int dimension;
	private final PoolingMode poolingMode;
	/**
	 * Volatile so a shutdown on one thread is seen by embed calls on others; it becomes true only
	 * after both files were found and the model was built.
	 */
	private volatile boolean loaded = false;

	/**
	 * Delegates with a fixed dimension of 768, taking the model path and pooling mode from the
	 * string table.
	 */
	public OnnxEmbeddingProvider() {
		this(

				stringTable[18],

				stringTable[16],
				768
		);
	}

	public OnnxEmbeddingProvider(String modelPath, String poolingMode, int dimension) {
		this.modelPath = modelPath;
		// Stored as given; nothing checks it against the length of the vectors the model returns.
		this.dimension = dimension;
		this.poolingMode = parsePoolingMode(poolingMode);

		OnnxEmbeddingModel tempModel = null;
		try {
			String baseDir = CollectionManager.getRealBasePath() + File.separator + 

					stringTable[14] + File.separator + 

					stringTable[8] + File.separator + modelPath;

			String modelFile = baseDir + File.separator + 

					stringTable[11];

			String tokenizerFile = baseDir + File.separator + 

					stringTable[5];

			File modelFileObj = new File(modelFile);
			File tokenizerFileObj = new File(tokenizerFile);

			// If either file is missing, only an info message is logged and the model stays null.
			if (modelFileObj.exists() && tokenizerFileObj.exists()) {
				tempModel = new OnnxEmbeddingModel(modelFile, tokenizerFile, this.poolingMode);
				this.loaded = true;
				logger.info(

						stringTable[1] + modelPath + 

						stringTable[3] + dimension + "");
			} else {
				logger.info(

						stringTable[4] + baseDir);
			}

		} catch (Exception e) {
			// The error is logged and not rethrown, so construction always completes and callers
			// must check isAvailable.
			logger.error(

					stringTable[9] + e.getMessage());
		}

		this.model = tempModel;
	}

	private PoolingMode parsePoolingMode(String mode) {
		if (mode == null) {
			return PoolingMode.MEAN;
		}
		// Uppercasing makes the match case-insensitive, so any casing of the CLS entry selects
		// CLS.
		String upperMode = mode.toUpperCase();
		if (upperMode.equals(stringTable[6])) {
			return PoolingMode.CLS;
		}
		// stringTable[7], stringTable[17] and any other value map to MEAN
		return PoolingMode.MEAN;
	}

	@Override
	public float[] embed(String text) throws EmbeddingException {
		// Both checks matter because after shutdown the model is still set but loaded is false.
		if (!loaded || model == null) {
			throw new EmbeddingException(

					stringTable[12]);
		}
		try {
			Embedding embedding = model.embed(text).content();
			return embedding.vector();
		} catch (Exception e) {
			throw new EmbeddingException(

					stringTable[0] + e.getMessage(), e);
		}
	}

	@Override
	public List<float[]> embedBatch(List<String> texts) throws EmbeddingException {
		if (!loaded || model == null) {
			throw new EmbeddingException(

					stringTable[15]);
		}
		try {
			List<TextSegment> segments = texts.stream()
					.map(TextSegment::from)
					.collect(Collectors.toList());
			// One call embeds the whole list, and the vectors are copied out in the order the
			// response holds them.
			Response<List<Embedding>> response = model.embedAll(segments);
			List<float[]> results = new ArrayList<>();
			for (Embedding emb : response.content()) {
				results.add(emb.vector());
			}
			return results;
		} catch (Exception e) {
			throw new EmbeddingException(

					stringTable[2] + e.getMessage(), e);
		}
	}

	@Override
	public int getDimension() {
		return dimension;
	}

	@Override
	public String getName() {
		return 

				stringTable[13];
	}

	@Override
	public String getModel() {
		return modelPath;
	}

	@Override
	public boolean isAvailable() {
		return loaded && model != null;
	}

	@Override
	public void shutdown() {
		// Only clears the flag: the model stays referenced, so getUnderlyingModel still returns it
		// while embed and embedBatch now throw, and nothing sets the flag back.
		loaded = false;
	}

	/**
	 * Get the underlying ONNX model.
	 */
	public OnnxEmbeddingModel getUnderlyingModel() {
		return model;
	}

	private static final String[] stringTable;
	// Decodes the string table; each segment after the first is prefixed by its length
	static {
		String[] table = new String[19];
		int tableIndex = 0;
		String[] encodedChunks = { "", "" };
		int[] firstChunkLengths = { 30, 3 };
		int[] chunkShifts = { 59, 26 };
		// Decoded segments fill the table in order across both chunks; the first segment of a
		// chunk has its length from firstChunkLengths, and each later length is the single char
		// read just before it.
		for (int chunkIndex = 0; chunkIndex < encodedChunks.length; ++chunkIndex) {
			String encoded = encodedChunks[chunkIndex];
			int encodedLength = encoded.length();
			int position = 0;
			int chunkLength = firstChunkLengths[chunkIndex];
			while (true) {
				String encodedSegment = encoded.substring(position, position + 

						chunkLength);
				char[] chars = encodedSegment.toCharArray();
				int charIndex = 0;
				while (charIndex < chars.length) {
					int shift = chunkShifts[chunkIndex];
					int xorKey;
					// The key depends on the char's position modulo 7, so the pattern repeats
					// every seven chars and is combined with the chunk's shift before being
					// applied.
					switch (charIndex % 7) {
						case 0:
							xorKey = 24;
							break;
						case 1:
							xorKey = 107;
							break;
						case 2:
							xorKey = 109;
							break;
						case 3:
							xorKey = 96;
							break;
						case 4:
							xorKey = 113;
							break;
						case 5:
							xorKey = 72;
							break;
						default:
							xorKey = 43;
							break;
					}
					shift ^= xorKey;
					int value = chars[charIndex];
					value ^= shift;
					chars[charIndex] = (char) value;
					++charIndex;
				}
				table[tableIndex++] = new String(chars).intern();
				position += chunkLength;
				if (position >= encodedLength) {
					break;
				}
				chunkLength = encoded.charAt(position);
				++position;
			}
		}
		stringTable = table;
		// Must come after the table is assigned, since the logger's name is one of its entries.
		logger = new SBLogger(stringTable[10]);
	}

}
