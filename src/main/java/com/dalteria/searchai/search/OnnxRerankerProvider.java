/*
 * Scores documents against a query with a locally stored ONNX cross-encoder and returns either the
 * raw scores or a ranked top-N list. The constructor loads the model and tokenizer from a
 * directory under the collection base path when both files exist; otherwise it logs and leaves the
 * provider unavailable. rerankTopN calls rerank and pairs each score with its document's input
 * index. The volatile loaded flag, cleared by shutdown, gates every rerank call.
 */
package com.dalteria.searchai.search;

import com.dalteria.index.CollectionManager;
import com.dalteria.index.SBLogger;

import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.model.output.Response;
import dev.langchain4j.model.scoring.onnx.OnnxScoringModel;

import java.io.File;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Reranker provider using local ONNX cross-encoder models via LangChain4j.
 */
public class OnnxRerankerProvider implements RerankerProvider {

	private static final SBLogger logger;

	private final OnnxScoringModel model;
	private final String modelPath;
	/**
	 * Only reported by getMaxLength; it is not passed to the scoring model.
	 */
	private final int maxLength;
	private volatile boolean loaded = false;

	public OnnxRerankerProvider() {
		this(

				stringTable[7],
				512
		);
	}

	public OnnxRerankerProvider(String modelPath, int maxLength) {
		this.modelPath = modelPath;
		this.maxLength = maxLength;

		OnnxScoringModel tempModel = null;
		try {
			String baseDir = CollectionManager.getRealBasePath() + File.separator + 

					stringTable[3] + File.separator + modelPath;

			String modelFile = baseDir + File.separator + 

					stringTable[1];

			String tokenizerFile = baseDir + File.separator + 

					stringTable[8];

			File modelFileObj = new File(modelFile);
			File tokenizerFileObj = new File(tokenizerFile);

			// Missing files are not an error: the model stays null and isAvailable returns false.
			if (modelFileObj.exists() && tokenizerFileObj.exists()) {
				tempModel = new OnnxScoringModel(modelFile, tokenizerFile);
				this.loaded = true;
				logger.info(

						stringTable[4] + modelPath);
			} else {
				logger.info(

						stringTable[0] + baseDir);
			}

		} catch (Exception e) {
			// Load errors are logged, not rethrown, so construction always completes and failure
			// shows only through isAvailable.
			logger.error(

					stringTable[6] + e.getMessage());
		}

		this.model = tempModel;
	}

	@Override
	public List<Double> rerank(String query, List<String> documents) throws RerankerException {
		if (!loaded || model == null) {
			throw new RerankerException(

					stringTable[10]);
		}
		try {
			List<TextSegment> segments = documents.stream()
					.map(TextSegment::from)
					.collect(Collectors.toList());

			// LangChain4j ScoringModel scores pairs of (query, document)
			Response<List<Double>> response = model.scoreAll(segments, query);
			// Returned as the model gives it; rerankTopN relies on there being one score per
			// document, in input order.
			return response.content();
		} catch (Exception e) {
			throw new RerankerException(

					stringTable[2] + e.getMessage(), e);
		}
	}

	@Override
	public List<RankedResult> rerankTopN(String query, List<String> documents, int topN) throws RerankerException {
		// Throws RerankerException before any sorting when the model is not loaded. For scores
		// 0.2, 0.9 and 0.5 with topN 2, the results are indices 1 then 2; the sort is stable, so
		// tied scores keep input order, and a topN larger than the list returns every document.
		List<Double> scores = rerank(query, documents);

		// Create (index, score) pairs and sort by score descending
		return IntStream.range(0, documents.size())
				.mapToObj(i -> new RankedResult(i, scores.get(i), documents.get(i)))
				.sorted(Comparator.comparingDouble(RankedResult::getScore).reversed())
				.limit(topN)
				.collect(Collectors.toList());
	}

	@Override
	public String getName() {
		return 

				stringTable[5];
	}

	@Override
	public String getModel() {
		return modelPath;
	}

	@Override
	public int getMaxLength() {
		return maxLength;
	}

	@Override
	public boolean isAvailable() {
		return loaded && model != null;
	}

	/** The loaded cross-encoder, or null when its files were not found. */
	public OnnxScoringModel getScoringModel() {
		return model;
	}

	@Override
	public void shutdown() {
		// Leaves the model referenced, so getScoringModel still returns it after shutdown while
		// rerank throws.
		loaded = false;
	}

	private static final String[] stringTable;
	// Decodes the string table; each segment after the first is prefixed by its length
	static {
		String[] table = new String[11];
		int tableIndex = 0;
		String[] encodedChunks = { "", "" };
		int[] firstChunkLengths = { 40, 6 };
		int[] chunkShifts = { 72, 123 };
		// Fills the eleven-entry table in order; after a chunk's first segment, each segment's
		// length is the char just before it.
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
					// The position key repeats every seven chars and is XORed into the chunk's
					// shift before being applied to the char.
					switch (charIndex % 7) {
						case 0:
							xorKey = 115;
							break;
						case 1:
							xorKey = 60;
							break;
						case 2:
							xorKey = 54;
							break;
						case 3:
							xorKey = 19;
							break;
						case 4:
							xorKey = 124;
							break;
						case 5:
							xorKey = 63;
							break;
						default:
							xorKey = 2;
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
		// Must follow the table assignment, since the logger's name is one of its entries.
		logger = new SBLogger(stringTable[9]);
	}

}
