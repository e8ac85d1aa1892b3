package com.dalteria.searchai.agents.eval;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Quality scores for an evaluation.
 */
public class AgentEvaluationResult$QualityScores implements Serializable {

    private static final long serialVersionUID = 1L;

    private double relevance;
    private double completeness;
    private double accuracy;
    private double grounding;
    private double latencyScore;
    private double efficiency;
    private double similarity;

    private static final String[] decodedStrings;

	// Decodes the packed string table: length-prefixed chunks, each XORed with a key and a 7-entry mask.
	static {
		String[] decoded = new String[8];
    	int decodedIndex = 0;
    	String key = "";
    	int byte0 = key.length();
    	int c = 8;
    	int parse = -1;
    	int keyValue = 50;
    	boolean secondPart = false;
    	while (true) {
    		char[] data = key.substring(++parse, parse + c).toCharArray();
    		for (int j = 0; j < data.length; j++) {
    			int nextByte;
    			switch (j % 7) {
    			case 0:
    				nextByte = '\030';
    				break;
    			case 1:
    				nextByte = '$';
    				break;
    			case 2:
    				nextByte = '[';
    				break;
    			case 3:
    				nextByte = 'Q';
    				break;
    			case 4:
    				nextByte = 'I';
    				break;
    			case 5:
    				nextByte = '$';
    				break;
    			default:
    				nextByte = '^';
    				break;
    			}
    			data[j] = (char) (data[j] ^ (keyValue ^ nextByte));
    		}
    		decoded[decodedIndex++] = new String(data).intern();
    		if ((parse += c) < byte0) {
    			c = key.charAt(parse);
    			continue;
    		}
    		if (secondPart) {
    			break;
    		}
    		key = "";
    		byte0 = key.length();
    		c = '\n';
    		parse = -1;
    		keyValue = 25;
    		secondPart = true;
    	}
    	decodedStrings = decoded;
    }

    public AgentEvaluationResult$QualityScores() {
        this.relevance = 0.0;
        this.completeness = 0.0;
        this.accuracy = 0.0;
        this.grounding = 0.0;
        this.latencyScore = 1.0;
        this.efficiency = 1.0;
        this.similarity = 0.0;
    }

    /**
     * Calculate overall quality score (weighted average).
     *
     * @return Weighted overall score rounded to two decimals
     */
    public double getOverallScore() {
        double weighted =
            relevance * 0.25 +
            completeness * 0.20 +
            accuracy * 0.25 +
            grounding * 0.10 +
            latencyScore * 0.10 +
            efficiency * 0.10;

        return Math.round(weighted * 100.0) / 100.0;
    }

    // Getters and Setters

    public double getRelevance() {
        return relevance;
    }

    public void setRelevance(double relevance) {
        this.relevance = relevance;
    }

    public double getCompleteness() {
        return completeness;
    }

    public void setCompleteness(double completeness) {
        this.completeness = completeness;
    }

    public double getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(double accuracy) {
        this.accuracy = accuracy;
    }

    public double getGrounding() {
        return grounding;
    }

    public void setGrounding(double grounding) {
        this.grounding = grounding;
    }

    public double getLatencyScore() {
        return latencyScore;
    }

    public void setLatencyScore(double latencyScore) {
        this.latencyScore = latencyScore;
    }

    public double getEfficiency() {
        return efficiency;
    }

    public void setEfficiency(double efficiency) {
        this.efficiency = efficiency;
    }

    public double getSimilarity() {
        return similarity;
    }

    public void setSimilarity(double similarity) {
        this.similarity = similarity;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(decodedStrings[5], relevance);
        map.put(decodedStrings[2], completeness);
        map.put(decodedStrings[0], accuracy);
        map.put(decodedStrings[7], grounding);
        map.put(decodedStrings[1], latencyScore);
        map.put(decodedStrings[3], efficiency);
        map.put(decodedStrings[6], similarity);
        map.put(decodedStrings[4], getOverallScore());
        return map;
    }
}
