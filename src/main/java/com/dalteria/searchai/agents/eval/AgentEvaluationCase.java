package com.dalteria.searchai.agents.eval;

import com.dalteria.index.SBLogger;

import java.io.Serializable;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Represents a single test case within an evaluation suite.
 * 
 * <p>Each test case defines:</p>
 * <ul>
 *   <li>Input configuration (query, collections)</li>
 *   <li>Expected outputs (keywords, patterns, answer references)</li>
 *   <li>Quality thresholds (response time, token usage)</li>
 * </ul>
 */
public class AgentEvaluationCase implements Serializable {
	
/**
 * Builder for AgentEvaluationCase.
 */
public static class Builder {
	private final AgentEvaluationCase evalCase;
	
	public Builder() {
		this.evalCase = new AgentEvaluationCase();
	}
	
	public Builder caseId(String caseId) {
		evalCase.caseId = caseId;
		return this;
	}
	
	public Builder name(String name) {
		evalCase.name = name;
		return this;
	}
	
	public Builder description(String description) {
		evalCase.description = description;
		return this;
	}
	
	public Builder agentName(String agentName) {
		evalCase.agentName = agentName;
		return this;
	}
	
	public Builder query(String query) {
		evalCase.query = query;
		return this;
	}
	
	public Builder collections(List<String> collections) {
		evalCase.collections = collections;
		return this;
	}
	
	public Builder collection(String collection) {
		evalCase.collections = List.of(collection);
		return this;
	}
	
	public Builder sessionId(String sessionId) {
		evalCase.sessionId = sessionId;
		return this;
	}
	
	public Builder category(String category) {
		evalCase.category = category;
		return this;
	}
	
	public Builder tags(Set<String> tags) {
		evalCase.tags = tags;
		return this;
	}
	
	public Builder tag(String tag) {
		evalCase.tags.add(tag);
		return this;
	}
	
	public Builder priority(int priority) {
		evalCase.priority = priority;
		return this;
	}
	
	public Builder enabled(boolean enabled) {
		evalCase.enabled = enabled;
		return this;
	}
	
	// Expected output builders
	public Builder requiredKeywords(String... keywords) {
		evalCase.expectedOutput.setRequiredKeywords(Arrays.asList(keywords));
		return this;
	}
	
	public Builder forbiddenKeywords(String... keywords) {
		evalCase.expectedOutput.setForbiddenKeywords(Arrays.asList(keywords));
		return this;
	}
	
	public Builder matchPattern(String pattern) {
		evalCase.expectedOutput.getMatchPatterns().add(pattern);
		return this;
	}
	
	public Builder referenceAnswer(String answer) {
		evalCase.expectedOutput.setReferenceAnswer(answer);
		return this;
	}
	
	public Builder minSimilarity(double score) {
		evalCase.expectedOutput.setMinSimilarityScore(score);
		return this;
	}
	
	public Builder minSources(int count) {
		evalCase.expectedOutput.setMinSources(count);
		return this;
	}
	
	public Builder requireGrounding(boolean require) {
		evalCase.expectedOutput.setRequireGrounding(require);
		return this;
	}
	
	// Threshold builders
	public Builder maxResponseTime(long ms) {
		evalCase.thresholds.setMaxResponseTimeMs(ms);
		return this;
	}
	
	public Builder maxTokens(int tokens) {
		evalCase.thresholds.setMaxTokensUsed(tokens);
		return this;
	}
	
	public Builder requireSuccess(boolean require) {
		evalCase.thresholds.setRequireSuccess(require);
		return this;
	}
	
	public AgentEvaluationCase build() {
		if (AgentEvaluationResult.isAutoNamingEnabled() && evalCase.name == null) {
			// Default name: prefix plus the start of the case id
			evalCase.name = namePrefix + evalCase.caseId.substring(0, Math.min(8, evalCase.caseId.length()));
		}
		return evalCase;
	}

private static final String namePrefix;

	static {
		char[] chars = "".toCharArray();
		for (int k = 0; k < chars.length; k++) {
			int mask;
			switch (k % 7) {
				case 0:
					mask = 4;
					break;
				case 1:
					mask = 31;
					break;
				case 2:
					mask = 102;
					break;
				case 3:
					mask = 92;
					break;
				case 4:
					mask = 23;
					break;
				case 5:
					mask = 75;
					break;
				default:
					mask = 123;
					break;
			}
			chars[k] = (char) (chars[k] ^ (126 ^ mask));
		}
		namePrefix = new String(chars).intern();
	}

}

private static final long serialVersionUID = 1L;
	
	// ─────────────────────────────────────────────────────────────
	// Identity
	// ─────────────────────────────────────────────────────────────
	
	/** Unique identifier for this case */
	String caseId;
	
	/** Human-readable name */
	String name;
	
	/** Description of what this test case validates */
	String description;
	
	// ─────────────────────────────────────────────────────────────
	// Input Configuration
	// ─────────────────────────────────────────────────────────────
	
	/** Name of the agent to test */
	String agentName;
	
	/** Query to send to the agent */
	String query;
	
	/** Collections to search */
	List<String> collections;
	
	/** Session ID */
	String sessionId;
	
	// ─────────────────────────────────────────────────────────────
	// Expected Output
	// ─────────────────────────────────────────────────────────────
	
	/** Expected output specification for scoring */
	ExpectedOutput expectedOutput;
	
	// ─────────────────────────────────────────────────────────────
	// Quality Thresholds
	// ─────────────────────────────────────────────────────────────
	
	/** Quality thresholds */
	QualityThresholds thresholds;
	
	// ─────────────────────────────────────────────────────────────
	// Metadata
	// ─────────────────────────────────────────────────────────────
	
	/** Category */
	String category;
	
	/** Tags */
	Set<String> tags;
	
	/** Priority */
	int priority;
	
	/** Whether this case is enabled */
	boolean enabled;
	
	/** Creation timestamp */
	private Instant createdAt;
	
	/** Last modification timestamp */
	private Instant modifiedAt;
	
	/** Custom metadata */
	private Map<String, Object> metadata;
	
	/**
	 * Creates a new evaluation case with default values.
	 */
	public AgentEvaluationCase() {
		this.caseId = UUID.randomUUID().toString();
		this.collections = new ArrayList<>();
		this.expectedOutput = new ExpectedOutput();
		this.thresholds = new QualityThresholds();
		this.tags = new HashSet<>();
		this.metadata = new HashMap<>();
		this.priority = 5; // Default priority
		this.enabled = true;
		this.createdAt = Instant.now();
		this.modifiedAt = Instant.now();
	}
	
	/**
	 * Creates a builder for AgentEvaluationCase.
	 * 
	 * @return Builder instance
	 */
	public static Builder builder() {
		return new Builder();
	}
	
	/**
	 * Converts to a map.
	 * 
	 * @return Map representation
	 */
	public Map<String, Object> toMap() {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put(stringTable[28], caseId);
		map.put(stringTable[0], name);
		map.put(stringTable[27], description);
		map.put(stringTable[29], agentName);
		boolean traceEnabled = AgentEvaluationResult.isTraceEnabled();
		map.put(stringTable[24], query);
		map.put(stringTable[19], collections);
		map.put(stringTable[1], sessionId);
		map.put(stringTable[20], category);
		map.put(stringTable[32], new ArrayList<>(tags));
		map.put(stringTable[4], priority);
		map.put(stringTable[36], enabled);
		// Timestamps are only null-checked when tracing is off
		map.put(stringTable[12], !traceEnabled && createdAt==null?null:createdAt.toString());
		map.put(stringTable[14], !traceEnabled && modifiedAt==null?null:modifiedAt.toString());
		map.put(stringTable[15], metadata);
		
		// Expected output
		Map<String, Object> expectedMap = new LinkedHashMap<>();
		expectedMap.put(stringTable[23], expectedOutput.requiredKeywords);
		expectedMap.put(stringTable[10], expectedOutput.forbiddenKeywords);
		expectedMap.put(stringTable[6], expectedOutput.matchPatterns);
		expectedMap.put(stringTable[37], expectedOutput.excludePatterns);
		expectedMap.put(stringTable[34], expectedOutput.expectedSources);
		expectedMap.put(stringTable[33], expectedOutput.minSources);
		expectedMap.put(stringTable[18], expectedOutput.expectedSentiment);
		expectedMap.put(stringTable[3], expectedOutput.referenceAnswer);
		expectedMap.put(stringTable[21], expectedOutput.minSimilarityScore);
		expectedMap.put(stringTable[30], expectedOutput.requireGrounding);
		expectedMap.put(stringTable[5], expectedOutput.customValidator);
		map.put(stringTable[9], expectedMap);
		
		// Thresholds
		Map<String, Object> thresholdMap = new LinkedHashMap<>();
		thresholdMap.put(stringTable[7], thresholds.maxResponseTimeMs);
		thresholdMap.put(stringTable[25], thresholds.maxTokensUsed);
		thresholdMap.put(stringTable[35], thresholds.minRelevanceScore);
		thresholdMap.put(stringTable[13], thresholds.minCompletenessScore);
		thresholdMap.put(stringTable[16], thresholds.minAccuracyScore);
		thresholdMap.put(stringTable[17], thresholds.requireSuccess);
		map.put(stringTable[11], thresholdMap);
		
		if (traceEnabled) {
			SBLogger.trace(new String[3]);
		}
		return map;
	}
	
	// ─────────────────────────────────────────────────────────────
	// Getters and Setters
	// ─────────────────────────────────────────────────────────────
	
	public String getCaseId() {
		return caseId;
	}
	
	public void setCaseId(String caseId) {
		this.caseId = caseId;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public String getAgentName() {
		return agentName;
	}
	
	public void setAgentName(String agentName) {
		this.agentName = agentName;
	}
	
	public String getQuery() {
		return query;
	}
	
	public void setQuery(String query) {
		this.query = query;
	}
	
	public List<String> getCollections() {
		return collections;
	}
	
	public void setCollections(List<String> collections) {
		this.collections = collections;
	}
	
	public String getSessionId() {
		return sessionId;
	}
	
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	
	public ExpectedOutput getExpectedOutput() {
		return expectedOutput;
	}
	
	public void setExpectedOutput(ExpectedOutput expectedOutput) {
		this.expectedOutput = expectedOutput;
	}
	
	public QualityThresholds getThresholds() {
		return thresholds;
	}
	
	public void setThresholds(QualityThresholds thresholds) {
		this.thresholds = thresholds;
	}
	
	public String getCategory() {
		return category;
	}
	
	public void setCategory(String category) {
		this.category = category;
	}
	
	public Set<String> getTags() {
		return tags;
	}
	
	public void setTags(Set<String> tags) {
		this.tags = tags;
	}
	
	public int getPriority() {
		return priority;
	}
	
	public void setPriority(int priority) {
		this.priority = priority;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public Instant getCreatedAt() {
		return createdAt;
	}
	
	public void setCreatedAt(Instant createdAt) {
		this.createdAt = createdAt;
	}
	
	public Instant getModifiedAt() {
		return modifiedAt;
	}
	
	public void setModifiedAt(Instant modifiedAt) {
		this.modifiedAt = modifiedAt;
	}
	
	public Map<String, Object> getMetadata() {
		return metadata;
	}
	
	public void setMetadata(Map<String, Object> metadata) {
		this.metadata = metadata;
	}
	
	@Override
	public String toString() {
		return stringTable[22] + caseId + stringTable[2] + name + stringTable[26] 
			+ agentName + stringTable[31] + category + stringTable[8];
	}
	// ─────────────────────────────────────────────────────────────
	// Nested Classes
	// ─────────────────────────────────────────────────────────────
	
	/**
	 * Specification of expected output for scoring evaluators.
	 */
	public static class ExpectedOutput implements Serializable {
		private static final long serialVersionUID = 1L;
		
		/** Keywords that should appear in the response */
		List<String> requiredKeywords;
		
		/** Keywords that should NOT appear in the response */
		List<String> forbiddenKeywords;
		
		/** Patterns the response should match */
		List<String> matchPatterns;
		
		/** Patterns the response should NOT match */
		List<String> excludePatterns;
		
		/** Expected sources in the response */
		List<String> expectedSources;
		
		/** Minimum number of sources expected */
		int minSources;
		
		/** Expected sentiment */
		String expectedSentiment;
		
		/** Reference answer for similarity scoring */
		String referenceAnswer;
		
		/** Minimum similarity score threshold */
		double minSimilarityScore;
		
		/** Whether response should be grounded in search results */
		boolean requireGrounding;
		
		/** Custom validation expression */
		String customValidator;
		
		public ExpectedOutput() {
			this.requiredKeywords = new ArrayList<>();
			this.forbiddenKeywords = new ArrayList<>();
			this.matchPatterns = new ArrayList<>();
			this.excludePatterns = new ArrayList<>();
			this.expectedSources = new ArrayList<>();
			this.minSources = 0;
			this.minSimilarityScore = 0.0;
			this.requireGrounding = false;
		}
		
		public List<String> getRequiredKeywords() {
			return requiredKeywords;
		}
		
		public void setRequiredKeywords(List<String> requiredKeywords) {
			this.requiredKeywords = requiredKeywords;
		}
		
		public List<String> getForbiddenKeywords() {
			return forbiddenKeywords;
		}
		
		public void setForbiddenKeywords(List<String> forbiddenKeywords) {
			this.forbiddenKeywords = forbiddenKeywords;
		}
		
		public List<String> getMatchPatterns() {
			return matchPatterns;
		}
		
		public void setMatchPatterns(List<String> matchPatterns) {
			this.matchPatterns = matchPatterns;
		}
		
		public List<String> getExcludePatterns() {
			return excludePatterns;
		}
		
		public void setExcludePatterns(List<String> excludePatterns) {
			this.excludePatterns = excludePatterns;
		}
		
		public List<String> getExpectedSources() {
			return expectedSources;
		}
		
		public void setExpectedSources(List<String> expectedSources) {
			this.expectedSources = expectedSources;
		}
		
		public int getMinSources() {
			return minSources;
		}
		
		public void setMinSources(int minSources) {
			this.minSources = minSources;
		}
		
		public String getExpectedSentiment() {
			return expectedSentiment;
		}
		
		public void setExpectedSentiment(String expectedSentiment) {
			this.expectedSentiment = expectedSentiment;
		}
		
		public String getReferenceAnswer() {
			return referenceAnswer;
		}
		
		public void setReferenceAnswer(String referenceAnswer) {
			this.referenceAnswer = referenceAnswer;
		}
		
		public double getMinSimilarityScore() {
			return minSimilarityScore;
		}
		
		public void setMinSimilarityScore(double minSimilarityScore) {
			this.minSimilarityScore = minSimilarityScore;
		}
		
		public boolean isRequireGrounding() {
			return requireGrounding;
		}
		
		public void setRequireGrounding(boolean requireGrounding) {
			this.requireGrounding = requireGrounding;
		}
		
		public String getCustomValidator() {
			return customValidator;
		}
		
		public void setCustomValidator(String customValidator) {
			this.customValidator = customValidator;
		}
	}
	
	/**
	 * Quality thresholds.
	 */
	public static class QualityThresholds implements Serializable {
		private static final long serialVersionUID = 1L;
		
		/** Maximum allowed response time in milliseconds */
		long maxResponseTimeMs;
		
		/** Maximum allowed token usage */
		int maxTokensUsed;
		
		/** Minimum relevance score */
		double minRelevanceScore;
		
		/** Minimum completeness score */
		double minCompletenessScore;
		
		/** Minimum accuracy score */
		double minAccuracyScore;
		
		/** Whether success is required (true/false) */
		boolean requireSuccess;
		
		public QualityThresholds() {
			this.maxResponseTimeMs = 30000; // 30 seconds default
			this.maxTokensUsed = 10000;
			this.minRelevanceScore = 0.0;
			this.minCompletenessScore = 0.0;
			this.minAccuracyScore = 0.0;
			this.requireSuccess = true;
		}
		
		public long getMaxResponseTimeMs() {
			return maxResponseTimeMs;
		}
		
		public void setMaxResponseTimeMs(long maxResponseTimeMs) {
			this.maxResponseTimeMs = maxResponseTimeMs;
		}
		
		public int getMaxTokensUsed() {
			return maxTokensUsed;
		}
		
		public void setMaxTokensUsed(int maxTokensUsed) {
			this.maxTokensUsed = maxTokensUsed;
		}
		
		public double getMinRelevanceScore() {
			return minRelevanceScore;
		}
		
		public void setMinRelevanceScore(double minRelevanceScore) {
			this.minRelevanceScore = minRelevanceScore;
		}
		
		public double getMinCompletenessScore() {
			return minCompletenessScore;
		}
		
		public void setMinCompletenessScore(double minCompletenessScore) {
			this.minCompletenessScore = minCompletenessScore;
		}
		
		public double getMinAccuracyScore() {
			return minAccuracyScore;
		}
		
		public void setMinAccuracyScore(double minAccuracyScore) {
			this.minAccuracyScore = minAccuracyScore;
		}
		
		public boolean isRequireSuccess() {
			return requireSuccess;
		}
		
		public void setRequireSuccess(boolean requireSuccess) {
			this.requireSuccess = requireSuccess;
		}
	}
	
	private static final String[] stringTable;
	static {
		// Decodes two packed blobs of length-prefixed chunks into the string table
		String[] decoded = new String[38];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		char chunkLength = '\u0004';
		int pos = -1;
		outer:
		while (true) {
			int key = 65;
			pos++;
			String chunk = packed.substring(pos, pos + chunkLength);
			int stage = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				for (int k = 0; k < chars.length; k++) {
					int mask;
					switch (k % 7) {
						case 0:
							mask = 76;
							break;
						case 1:
							mask = 120;
							break;
						case 2:
							mask = 53;
							break;
						case 3:
							mask = 16;
							break;
						case 4:
							mask = 15;
							break;
						case 5:
							mask = 76;
							break;
						default:
							mask = 48;
							break;
					}
					chars[k] = (char) (chars[k] ^ (key ^ mask));
				}
				String value = new String(chars).intern();
				if (stage == 0) {
					decoded[count++] = value;
					if ((pos += chunkLength) >= packedLength) {
						break outer;
					}
					chunkLength = packed.charAt(pos);
				} else {
					decoded[count++] = value;
					if ((pos += chunkLength) < packedLength) {
						chunkLength = packed.charAt(pos);
						continue outer;
					}
					packed = "";
					packedLength = packed.length();
					chunkLength = '\u0007';
					pos = -1;
				}
				key = 102;
				pos++;
				chunk = packed.substring(pos, pos + chunkLength);
				stage = 0;
			}
		}
		stringTable = decoded;
	}
}
