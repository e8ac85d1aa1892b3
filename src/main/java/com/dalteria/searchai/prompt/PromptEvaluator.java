/*
 * Uses a model as a judge of other models' answers. evaluate sends the question, prompt and answer
 * to the model of the "prompt_evaluation" task, reads five numeric scores from the JSON it returns
 * and weights them into one overall score. compare asks the same judge for an A/B/tie verdict per
 * dimension, and side normalises each verdict. comparePrompts builds two templates from the same
 * variables and has the caller's task model answer each one, then calls evaluate twice and compare
 * once. getWinner trusts the score gap first and uses the head-to-head verdict only when the
 * scores tie.
 */
package com.dalteria.searchai.prompt;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.dalteria.searchai.chatbot.LLMResponse;
import com.dalteria.searchai.chatbot.LLMService;
import com.dalteria.searchai.chatbot.LLMServiceException;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * Judges answers of the models with a model (LLM as a judge): scores of one answer on relevance, coherence, accuracy,
 * completeness and conciseness, head-to-head comparison of two answers, and comparison of two prompt templates by
 * the answers they produce.
 */
public class PromptEvaluator {

	/** LLM task of the judge. */
	static final String TASK = "prompt_evaluation";
	/** Weights of relevance, coherence, accuracy, completeness, conciseness in the overall score. */
	static final double[] WEIGHTS = { 0.30, 0.15, 0.30, 0.15, 0.10 };
	/** Overall scores closer than this are a tie. */
	static final double TIE_MARGIN = 0.25;
	/**
	 * Returned by winner and side and checked in getWinner, so every verdict uses one spelling of
	 * a tie.
	 */
	public static final String TIE = "tie";

	/**
	 * The evaluator keeps no fields, so one shared instance serves every caller.
	 */
	private static final PromptEvaluator instance = new PromptEvaluator();

	public static PromptEvaluator getInstance() {
		return instance;
	}

	/** What an evaluation is about. */
	public record EvaluationMetadata(String task, int collectionId, String sessionId, String platformKey, String model) {
	}

	/** Scores (0 to 10) of one answer and the judge's reasoning. */
	public record EvaluationResult(String evaluationId, double relevance, double coherence, double accuracy,
			double completeness, double conciseness, double overallScore, String reasoning, long latencyMs) {
	}

	/** Which answer is better on one dimension: "A", "B" or "tie". */
	public record DimensionResult(String winner) {
	}

	/** Head-to-head judgement of two answers. */
	public record ComparisonResult(String comparisonId, String overallWinner, DimensionResult relevance,
			DimensionResult coherence, DimensionResult accuracy, String reasoning, long latencyMs) {

		/**
		 * Each dimension is flattened to its winner string, or null when the dimension is absent,
		 * and the LinkedHashMap keeps the keys in this order.
		 */
		public Map<String, Object> toMap() {
			Map<String, Object> map = new LinkedHashMap<>();
			map.put("comparisonId", comparisonId);
			map.put("overallWinner", overallWinner);
			map.put("relevance", relevance == null ? null : relevance.winner());
			map.put("coherence", coherence == null ? null : coherence.winner());
			map.put("accuracy", accuracy == null ? null : accuracy.winner());
			map.put("reasoning", reasoning);
			map.put("latencyMs", latencyMs);
			return map;
		}
	}

	/** Two prompt templates compared by the answers they produced. */
	public record PromptComparisonResult(String comparisonId, EvaluationResult evaluationA,
			EvaluationResult evaluationB, ComparisonResult comparison, String responseA, String responseB,
			long totalLatencyMs) {

		/** "A" or "B" by the overall scores; when they tie, the head-to-head winner. */
		public String getWinner() {
			// Overall scores of 7.10 and 7.30 differ by 0.20, which is under the margin, so the
			// head-to-head overallWinner decides; with no comparison the result stays "tie".
			String byScore = winner(evaluationA.overallScore(), evaluationB.overallScore());
			return TIE.equals(byScore) && comparison != null ? comparison.overallWinner() : byScore;
		}
	}

	/** Weighted overall score of the five dimensions. */
	static double overall(double relevance, double coherence, double accuracy, double completeness, double conciseness) {
		// The scores must stay in the same order as WEIGHTS, whose values sum to 1.0, so the
		// result stays between 0 and 10.
		double[] scores = { relevance, coherence, accuracy, completeness, conciseness };
		double total = 0;
		for (int i = 0; i < scores.length; i++) {
			// Judge scores are clamped, so 12 counts as 10 and -3 counts as 0.
			total += WEIGHTS[i] * Math.max(0, Math.min(10, scores[i]));
		}
		// Rounds to two decimals. With 8 on every dimension except 5 for conciseness: 2.4 + 1.2 +
		// 2.4 + 1.2 + 0.5 = 7.7.
		return Math.round(total * 100) / 100.0;
	}

	/** "A", "B" or "tie" (scores within the margin). */
	static String winner(double scoreA, double scoreB) {
		// A gap of exactly 0.25 is not a tie, so 8.00 against 7.75 gives "A".
		return Math.abs(scoreA - scoreB) < TIE_MARGIN ? TIE : scoreA > scoreB ? "A" : "B";
	}

	/** A/B/tie from the judge's text ("Response A", "b", "TIE"...), tie when unclear. */
	static String side(String judged) {
		// A null verdict becomes empty text and falls through to a tie.
		String value = judged == null ? "" : judged.trim().toUpperCase();
		// Checks the last letter, so "Response A" gives A while "TIE" ends in E and stays a tie;
		// the A check runs before the B check.
		if (value.endsWith("A") || value.equals("1")) {
			return "A";
		}
		if (value.endsWith("B") || value.equals("2")) {
			return "B";
		}
		return TIE;
	}

	public EvaluationResult evaluate(String prompt, String response, String query, EvaluationMetadata metadata)
			throws LLMServiceException {
		// The latency covers the judge round trip and the parsing of its JSON.
		long start = System.currentTimeMillis();
		// The inputs are concatenated as given, so a null argument appears in the text as "null".
		JsonNode json = judge("Rate the ANSWER to the QUESTION, given the PROMPT that produced it, from 0 to 10 on "
				+ "relevance, coherence, accuracy, completeness and conciseness. Answer with JSON only: "
				+ "{\"relevance\":n,\"coherence\":n,\"accuracy\":n,\"completeness\":n,\"conciseness\":n,\"reasoning\":\"...\"}"
				+ "\n\nQUESTION:\n" + query + "\n\nPROMPT:\n" + prompt + "\n\nANSWER:\n" + response);
		// A field that is missing or not numeric scores 0, so a reply with no usable JSON gives
		// all zeros and an overall score of 0.
		double relevance = score(json, "relevance");
		double coherence = score(json, "coherence");
		double accuracy = score(json, "accuracy");
		double completeness = score(json, "completeness");
		double conciseness = score(json, "conciseness");
		return new EvaluationResult(UUID.randomUUID().toString(), relevance, coherence, accuracy, completeness,
				conciseness, overall(relevance, coherence, accuracy, completeness, conciseness), text(json, "reasoning"),
				System.currentTimeMillis() - start);
	}

	/** Judges which of two answers to the query is better; the context (may be empty) tells the judge what they are for. */
	public ComparisonResult compare(String query, String responseA, String promptA, String responseB, String promptB,
			String context) throws LLMServiceException {
		long start = System.currentTimeMillis();
		// The context appears in parentheses only when it is not blank, and each prompt section is
		// left out when blank; both answers are always sent.
		JsonNode json = judge("Compare ANSWER A and ANSWER B to the QUESTION"
				+ (context == null || context.isBlank() ? "" : " (" + context + ")")
				+ ". For relevance, coherence, accuracy and overall say which is better: \"A\", \"B\" or \"tie\". "
				+ "Answer with JSON only: {\"relevance\":\"A\",\"coherence\":\"B\",\"accuracy\":\"tie\","
				+ "\"overall\":\"A\",\"reasoning\":\"...\"}\n\nQUESTION:\n" + query
				+ (promptA == null || promptA.isBlank() ? "" : "\n\nPROMPT A:\n" + promptA) + "\n\nANSWER A:\n" + responseA
				+ (promptB == null || promptB.isBlank() ? "" : "\n\nPROMPT B:\n" + promptB) + "\n\nANSWER B:\n" + responseB);
		// A verdict field that is missing gives null from text, which side turns into a tie.
		return new ComparisonResult(UUID.randomUUID().toString(), side(text(json, "overall")),
				new DimensionResult(side(text(json, "relevance"))), new DimensionResult(side(text(json, "coherence"))),
				new DimensionResult(side(text(json, "accuracy"))), text(json, "reasoning"),
				System.currentTimeMillis() - start);
	}

	/**
	 * Builds both templates for the query (the reference answer, may be empty, is given to them as "response"), lets
	 * the model of the platform answer each, then scores and compares the answers.
	 */
	public PromptComparisonResult comparePrompts(String task, int collectionId, PromptConfig promptA,
			PromptConfig promptB, String query, String response, String platformKey) throws LLMServiceException {
		long start = System.currentTimeMillis();
		// Map.of rejects null values, so a null reference answer becomes empty text while the
		// query must not be null; the query goes under both "query" and "question" so either
		// placeholder works.
		Map<String, String> variables = Map.of("query", query, "question", query, "response",
				response == null ? "" : response);
		String builtA = promptA.buildPrompt(platformKey, variables);
		String builtB = promptB.buildPrompt(platformKey, variables);
		// The answers come from the caller's task model, while judging always uses the TASK model.
		LLMService service = LLMService.getInstanceForTask(task);
		// The built template is the system message and the raw query is the user message.
		String answerA = ask(service, builtA, query);
		String answerB = ask(service, builtB, query);
		EvaluationMetadata metadata = new EvaluationMetadata(task, collectionId, null, platformKey, null);
		EvaluationResult evaluationA = evaluate(builtA, answerA, query, metadata);
		EvaluationResult evaluationB = evaluate(builtB, answerB, query, metadata);
		// The task name is passed as the context, so the judge sees it in parentheses.
		ComparisonResult comparison = compare(query, answerA, builtA, answerB, builtB, task);
		return new PromptComparisonResult(UUID.randomUUID().toString(), evaluationA, evaluationB, comparison, answerA,
				answerB, System.currentTimeMillis() - start);
	}

	private static String ask(LLMService service, String system, String user) throws LLMServiceException {
		Map<String, Object> payload = new LinkedHashMap<>();
		payload.put("messages", List.of(Map.of("role", "system", "content", system), Map.of("role", "user", "content", user)));
		LLMResponse answer = service.chatWithUsage(payload, false);
		// A null response or null content gives empty text, which the judge still scores.
		return answer == null || answer.getContent() == null ? "" : answer.getContent();
	}

	private static JsonNode judge(String instructions) throws LLMServiceException {
		// All instructions go in the system message, and the user message is always this fixed
		// line.
		String answer = ask(LLMService.getInstanceForTask(TASK), instructions, "Judge now.");
		// The extraction mode depends on the platform configured for the judge task; score and
		// text treat a null node as having no fields.
		JsonNode json = JsonResponseExtractor.extract(answer,
				ModelPromptAdapter.getJsonExtractionMode(FlexiblePromptManager.getInstance().getPlatformForTask(TASK)));
		return json;
	}

	private static double score(JsonNode json, String field) {
		// Jackson's path returns a missing node rather than null, and a quoted "8" is not a
		// number, so it scores 0.
		return json != null && json.path(field).isNumber() ? json.path(field).asDouble() : 0;
	}

	private static String text(JsonNode json, String field) {
		// A field present as JSON null gives the text "null", which side reads as a tie.
		return json == null || json.path(field).isMissingNode() ? null : json.path(field).asText();
	}
}
