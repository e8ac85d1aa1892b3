/*
 * Carries the outcome of one agent run to its callers; it is filled through Builder and read
 * through getters only. isSuccess is true only for SUCCESS, so PARTIAL counts as unsuccessful;
 * Jackson skips it, so it is not written as a field of its own. Sources are never null: both the
 * field and Builder.sources give an empty list.
 */
package com.dalteria.searchai.agents.core;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnore;

/** Result of an agent run: its status, the answer or error, the sources used, time and tokens spent. */
public class AgentResponse {

	/** How a run ended. */
	public enum Status {
		SUCCESS, PARTIAL, FAILED, TIMEOUT
	}

	/** A document the answer rests on. */
	public static class Source {
		private String title;
		private String url;
		private String snippet;
		private double score;

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public String getSnippet() {
			return snippet;
		}

		public void setSnippet(String snippet) {
			this.snippet = snippet;
		}

		public double getScore() {
			return score;
		}

		public void setScore(double score) {
			this.score = score;
		}
	}

	private String executionId;
	private String traceId;
	private Status status;
	private String response;
	private String errorMessage;
	private long durationMs;
	private int tokensUsed;
	private List<Source> sources = new ArrayList<>();

	public static Builder builder() {
		return new Builder();
	}

	public String getExecutionId() {
		return executionId;
	}

	public String getTraceId() {
		return traceId;
	}

	public Status getStatus() {
		return status;
	}

	@JsonIgnore
	public boolean isSuccess() {
		return status == Status.SUCCESS;
	}

	public String getResponse() {
		return response;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public long getDurationMs() {
		return durationMs;
	}

	public int getTokensUsed() {
		return tokensUsed;
	}

	public List<Source> getSources() {
		return sources;
	}

	/** Builds a response. */
	public static class Builder {
		/**
		 * Every setter writes into this one instance, and build returns it without copying. A
		 * setter called after build changes a response already handed out, and building twice
		 * gives the same object.
		 */
		private final AgentResponse r = new AgentResponse();

		public Builder executionId(String value) { r.executionId = value; return this; }
		public Builder traceId(String value) { r.traceId = value; return this; }
		public Builder status(Status value) { r.status = value; return this; }
		public Builder response(String value) { r.response = value; return this; }
		public Builder errorMessage(String value) { r.errorMessage = value; return this; }
		public Builder durationMs(long value) { r.durationMs = value; return this; }
		public Builder tokensUsed(int value) { r.tokensUsed = value; return this; }

		@SuppressWarnings({ "unchecked", "rawtypes" })
		public Builder sources(List sources) {
			// Copies the list so later changes to the caller's list don't show here. The raw type
			// lets a list of any element type through unchecked.
			r.sources = sources == null ? new ArrayList<>() : new ArrayList<>(sources);
			return this;
		}

		public AgentResponse build() {
			return r;
		}
	}
}
