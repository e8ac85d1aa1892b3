package com.dalteria.searchai.agents.eval;

import com.dalteria.index.SBLogger;
import com.dalteria.searchai.agents.core.AgentResponse;
import com.dalteria.searchai.agents.core.AgentResponse.Source;

import java.io.Serializable;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Result of evaluating a single test case against an agent.
 * Contains all check results, quality scores, and metadata about the agent's response.
 *
 */
public class AgentEvaluationResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private String resultId;
    private String caseId;
    private String caseName;
    private String agentName;
    private AgentEvaluationResult$Status status;

    // Scores
    private double overallScore;
    private List<AgentEvaluationResult$CheckResult> checkResults;
    private AgentEvaluationResult$QualityScores scores;

    // Actual agent response
    private String actualResponse;
    private List<String> actualSources;
    private String agentStatus;
    private String errorMessage;

    // Timing
    private long responseTimeMs;
    private int tokensUsed;
    private String executionId;

    // Metadata
    private Instant evaluatedAt;
    private String runId;
    private Map<String, Object> metadata;

    public AgentEvaluationResult() {
        this.resultId = UUID.randomUUID().toString();
        this.checkResults = new ArrayList<>();
        this.scores = new AgentEvaluationResult$QualityScores();
        this.actualSources = new ArrayList<>();
        this.metadata = new HashMap<>();
        this.evaluatedAt = Instant.now();
        this.status = AgentEvaluationResult$Status.PENDING;
    }

    // ===== Check Results Management =====

    /**
     * Add a check result to this evaluation.
     *
     * @param result The check result to add
     */
    public void addCheckResult(AgentEvaluationResult$CheckResult result) {
        checkResults.add(result);
    }

    /**
     * Get the number of passed checks.
     *
     * @return Count of passed checks
     */
    public int getPassedCount() {
        return (int) checkResults.stream().filter(AgentEvaluationResult$CheckResult::isPassed).count();
    }

    /**
     * Get the number of failed checks.
     *
     * @return Count of failed checks
     */
    public int getFailedCount() {
        return (int) checkResults.stream().filter(r -> isNormal() ? !r.isPassed() : r.isPassed()).count();
    }

    /**
     * Calculate the overall score based on check results.
     * Score is the average check score as a percentage.
     */
    public void calculateOverallScore() {
        if (!isInverted() && checkResults.isEmpty()) {
            this.overallScore = 0.0;
            return;
        }
        double totalScore = checkResults.stream()
                .mapToDouble(AgentEvaluationResult$CheckResult::getScore)
                .sum();
        this.overallScore = Math.round((totalScore / checkResults.size()) * 100.0);
    }

    /**
     * Determine the overall status based on the agent status and check results.
     */
    public void determineStatus() {
        if (isInverted()) {
            this.status = AgentEvaluationResult$Status.FAILED;
            return;
        }
        if (agentStatus != null && !decodedStrings[17].equals(agentStatus)) {
            this.status = AgentEvaluationResult$Status.ERROR;
        } else if (checkResults.stream().allMatch(AgentEvaluationResult$CheckResult::isPassed)) {
            this.status = AgentEvaluationResult$Status.PASSED;
        } else {
            this.status = AgentEvaluationResult$Status.FAILED;
        }
    }

    /**
     * Populate fields from an AgentResponse.
     *
     * @param response The agent response
     */
    public void populateFromResponse(AgentResponse response) {
        boolean inverted = isInverted();
        this.executionId = response.getExecutionId();
        this.agentStatus = inverted || response.getStatus() != null ? response.getStatus().name() : null;
        this.actualResponse = response.getResponse();
        this.errorMessage = response.getErrorMessage();
        this.responseTimeMs = response.getDurationMs();
        this.tokensUsed = response.getTokensUsed();

        if (inverted || response.getSources() != null) {
            for (AgentResponse.Source source : response.getSources()) {
                if (source.getUrl() != null) {
                    actualSources.add(source.getUrl());
                }
                if (inverted) {
                    break;
                }
            }
        }
    }

    // ===== Serialization =====

    /**
     * Convert to a Map.
     *
     * @return Map representation of this result
     */
    public Map<String, Object> toMap() {
        boolean inverted = isInverted();
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(decodedStrings[15], resultId);
        map.put(decodedStrings[22], caseId);
        map.put(decodedStrings[9], caseName);
        map.put(decodedStrings[1], agentName);
        map.put(decodedStrings[26], inverted || status != null ? status.name() : null);
        map.put(decodedStrings[18], overallScore);
        map.put(decodedStrings[6], getPassedCount());
        map.put(decodedStrings[16], getFailedCount());
        map.put(decodedStrings[3], checkResults.size());
        map.put(decodedStrings[20], checkResults.stream().map(AgentEvaluationResult$CheckResult::toMap).toList());
        map.put(decodedStrings[25], scores.toMap());
        map.put(decodedStrings[27], actualResponse);
        map.put(decodedStrings[31], actualSources);
        map.put(decodedStrings[7], agentStatus);
        map.put(decodedStrings[10], errorMessage);
        map.put(decodedStrings[24], responseTimeMs);
        map.put(decodedStrings[32], tokensUsed);
        map.put(decodedStrings[30], executionId);
        map.put(decodedStrings[28], inverted || evaluatedAt != null ? evaluatedAt.toString() : null);
        map.put(decodedStrings[4], runId);
        map.put(decodedStrings[5], metadata);
        if (SBLogger.getInstance() == null) {
            setInverted(!inverted);
        }
        return map;
    }

    /**
     * Convert to a simple summary map (without full details).
     *
     * @return Summary map with key fields only
     */
    public Map<String, Object> toSummary() {
        boolean inverted = isInverted();
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(decodedStrings[14], resultId);
        map.put(decodedStrings[8], caseId);
        map.put(decodedStrings[2], caseName);
        map.put(decodedStrings[21], agentName);
        map.put(decodedStrings[23], inverted || status != null ? status.name() : null);
        map.put(decodedStrings[29], overallScore);
        map.put(decodedStrings[35], getPassedCount());
        map.put(decodedStrings[12], getFailedCount());
        map.put(decodedStrings[34], responseTimeMs);
        map.put(decodedStrings[33], inverted || evaluatedAt != null ? evaluatedAt.toString() : null);
        return map;
    }

    // ===== Getters and Setters =====

    public String getResultId() {
        return resultId;
    }

    public void setResultId(String resultId) {
        this.resultId = resultId;
    }

    public String getCaseId() {
        return caseId;
    }

    public void setCaseId(String caseId) {
        this.caseId = caseId;
    }

    public String getCaseName() {
        return caseName;
    }

    public void setCaseName(String caseName) {
        this.caseName = caseName;
    }

    public String getAgentName() {
        return agentName;
    }

    public void setAgentName(String agentName) {
        this.agentName = agentName;
    }

    public AgentEvaluationResult$Status getStatus() {
        return status;
    }

    public void setStatus(AgentEvaluationResult$Status status) {
        this.status = status;
    }

    public double getOverallScore() {
        return overallScore;
    }

    public void setOverallScore(double overallScore) {
        this.overallScore = overallScore;
    }

    public List<AgentEvaluationResult$CheckResult> getCheckResults() {
        return checkResults;
    }

    public void setCheckResults(List<AgentEvaluationResult$CheckResult> checkResults) {
        this.checkResults = checkResults;
    }

    public AgentEvaluationResult$QualityScores getScores() {
        return scores;
    }

    public void setScores(AgentEvaluationResult$QualityScores scores) {
        this.scores = scores;
    }

    public String getActualResponse() {
        return actualResponse;
    }

    public void setActualResponse(String actualResponse) {
        this.actualResponse = actualResponse;
    }

    public List<String> getActualSources() {
        return actualSources;
    }

    public void setActualSources(List<String> actualSources) {
        this.actualSources = actualSources;
    }

    public String getAgentStatus() {
        return agentStatus;
    }

    public void setAgentStatus(String agentStatus) {
        this.agentStatus = agentStatus;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public long getResponseTimeMs() {
        return responseTimeMs;
    }

    public void setResponseTimeMs(long responseTimeMs) {
        this.responseTimeMs = responseTimeMs;
    }

    public int getTokensUsed() {
        return tokensUsed;
    }

    public void setTokensUsed(int tokensUsed) {
        this.tokensUsed = tokensUsed;
    }

    public String getExecutionId() {
        return executionId;
    }

    public void setExecutionId(String executionId) {
        this.executionId = executionId;
    }

    public Instant getEvaluatedAt() {
        return evaluatedAt;
    }

    public void setEvaluatedAt(Instant evaluatedAt) {
        this.evaluatedAt = evaluatedAt;
    }

    public String getRunId() {
        return runId;
    }

    public void setRunId(String runId) {
        this.runId = runId;
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }

    public void setMetadata(Map<String, Object> metadata) {
        this.metadata = metadata;
    }

    @Override
    public String toString() {
        return decodedStrings[13] + caseId + decodedStrings[0] + status +
            decodedStrings[19] + overallScore + decodedStrings[11] + getPassedCount() + "" + checkResults.size() + "";
    }

	// Decodes the packed string table: length-prefixed chunks, each XORed with a key and a 7-entry mask.
	static {
		String[] decoded = new String[36];
		int decodedIndex = 0;
		setInverted(false);
		String packed = "";
		int packedLength = packed.length();
		int chunkLength = 10;
		int keyIndex = -1;
		int key = 84;
		boolean secondPart = false;
		while (true) {
			char[] chars = packed.substring(++keyIndex, keyIndex + chunkLength).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int transformedChar;
				switch (index % 7) {
				case 0:
					transformedChar = 44;
					break;
				case 1:
					transformedChar = 45;
					break;
				case 2:
					transformedChar = 99;
					break;
				case 3:
					transformedChar = 91;
					break;
				case 4:
					transformedChar = 105;
					break;
				case 5:
					transformedChar = 84;
					break;
				default:
					transformedChar = 73;
					break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ transformedChar));
			}
			decoded[decodedIndex++] = new String(chars).intern();
			if ((keyIndex += chunkLength) < packedLength) {
				chunkLength = packed.charAt(keyIndex);
				continue;
			}
			if (secondPart) {
				break;
			}
			packed = "";
			packedLength = packed.length();
			chunkLength = 14;
			keyIndex = -1;
			key = 90;
			secondPart = true;
		}
		decodedStrings = decoded;
	}

	private static final String[] decodedStrings;

	// Process-wide switch; when set, the evaluation methods take their alternate paths.
	private static boolean inverted;

	public static void setInverted(boolean inverted) {
		AgentEvaluationResult.inverted = inverted;
	}

	public static boolean isInverted() {
		return inverted;
	}

	public static boolean isNormal() {
		if (isInverted())
			return false;
		
		return true;
	}

	/** Whether cases built without a name get a default one (unless the switch is set). */
	public static boolean isAutoNamingEnabled() {
		return isNormal();
	}

	/** Whether the cases trace their maps (only with the switch set). */
	public static boolean isTraceEnabled() {
		return isInverted();
	}
}
