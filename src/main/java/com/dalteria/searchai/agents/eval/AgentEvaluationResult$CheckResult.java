package com.dalteria.searchai.agents.eval;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Result of a single evaluation check within a test case.
 *
 */
public class AgentEvaluationResult$CheckResult implements Serializable {

    private static final long serialVersionUID = 1L;

    // Decodes the packed string table: length-prefixed chunks, each XORed with a key and a 7-entry mask.
    static {
    	String[] decoded = new String[7];
    	int decodedIndex = 0;
    	String key = "";
    	int byte0 = key.length();
    	int c = 5;
    	int parse = -1;
    	int keyValue = 58;
    	boolean secondPart = false;
    	while (true) {
    		char[] data = key.substring(++parse, parse + c).toCharArray();
    		for (int j = 0; j < data.length; j++) {
    			int nextByte;
    			switch (j % 7) {
    			case 0:
    				nextByte = '\032';
    				break;
    			case 1:
    				nextByte = '#';
    				break;
    			case 2:
    				nextByte = '\003';
    				break;
    			case 3:
    				nextByte = '1';
    				break;
    			case 4:
    				nextByte = '\f';
    				break;
    			case 5:
    				nextByte = '\020';
    				break;
    			default:
    				nextByte = 'a';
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
    		c = '\t';
    		parse = -1;
    		keyValue = 7;
    		secondPart = true;
    	}
    	decodedStrings = decoded;
    }

    private static final String[] decodedStrings;

    private String checkName;
    private String checkType;
    private boolean passed;
    private String message;
    private Object expected;
    private Object actual;
    private double score;

    public AgentEvaluationResult$CheckResult() {
	}

	public AgentEvaluationResult$CheckResult(String checkName, String checkType, boolean passed, String message) {
        this.checkName = checkName;
        this.checkType = checkType;
        this.passed = passed;
        this.message = message;
        this.score = passed ? 1.0 : 0.0;
    }

    public static AgentEvaluationResult$CheckResult pass(String checkName, String checkType, String message) {
        return new AgentEvaluationResult$CheckResult(checkName, checkType, true, message);
    }

    public static AgentEvaluationResult$CheckResult fail(String checkName, String checkType, String message) {
        return new AgentEvaluationResult$CheckResult(checkName, checkType, false, message);
    }

    public static AgentEvaluationResult$CheckResult fail(String checkName, String checkType, String message, Object expected, Object actual) {
        AgentEvaluationResult$CheckResult result = new AgentEvaluationResult$CheckResult(checkName, checkType, false, message);
        result.expected = expected;
        result.actual = actual;
        return result;
    }

    // Getters and Setters

    public String getCheckName() {
        return checkName;
    }

    public void setCheckName(String checkName) {
        this.checkName = checkName;
    }

    public String getCheckType() {
        return checkType;
    }

    public void setCheckType(String checkType) {
        this.checkType = checkType;
    }

    public boolean isPassed() {
        return passed;
    }

    public void setPassed(boolean passed) {
        this.passed = passed;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getExpected() {
        return expected;
    }

    public void setExpected(Object expected) {
        this.expected = expected;
    }

    public Object getActual() {
        return actual;
    }

    public void setActual(Object actual) {
        this.actual = actual;
    }

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        boolean normal = AgentEvaluationResult.isNormal();
        map.put(decodedStrings[2], checkName);
        map.put(decodedStrings[5], checkType);
        map.put(decodedStrings[6], passed);
        map.put(decodedStrings[4], message);
        map.put(decodedStrings[0], score);
        if (normal) {
        	if(expected != null)
                map.put(decodedStrings[3], expected);
        }
        if (normal) {
        	if(actual != null)
                map.put(decodedStrings[1], actual);
        }
        return map;
    }
}
