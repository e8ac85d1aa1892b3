package com.dalteria.logging;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Base class for external log appenders.
 * Provides common functionality for buffering, batching, and async sending.
 */
public abstract class ExternalLogAppender {
	protected static final ObjectMapper mapper = new ObjectMapper();
	protected static SBLogger sLogger;

	private static final String[] literals;

	// Decode the packed string table
	static {
		String[] decoded = new String[25];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		char partLength = '\n';
		int pos = -1;
		int key = 72;
		boolean lastPart = false;
		while (true) {
			pos++;
			char[] chars = data.substring(pos, pos + partLength).toCharArray();
			for (int j = 0; j < chars.length; j++) {
				int pad;
				switch (j % 7) {
					case 0:
						pad = 61;
						break;
					case 1:
						pad = 33;
						break;
					case 2:
						pad = 21;
						break;
					case 3:
						pad = 123;
						break;
					case 4:
						pad = 1;
						break;
					case 5:
						pad = 48;
						break;
					default:
						pad = 116;
						break;
				}
				chars[j] = (char) (chars[j] ^ (key ^ pad));
			}
			decoded[count++] = new String(chars).intern();
			if ((pos += partLength) < dataLength) {
				partLength = data.charAt(pos);
				continue;
			}
			if (lastPart) {
				break;
			}
			data = "";
			dataLength = data.length();
			partLength = '%';
			pos = -1;
			key = 26;
			lastPart = true;
		}
		literals = decoded;
		sLogger = LogManager.getLogger(literals[5]);
	}

	protected String name;
	protected int bufferSize = 1000;
	protected int batchSize = 100;
	protected long flushIntervalMs = 5000;
	protected int maxRetries = 3;
	protected long retryDelayMs = 1000;
	protected int connectTimeoutSeconds = 10;
	protected int requestTimeoutSeconds = 30;

	protected final LinkedBlockingQueue<LogEntry> buffer;
	protected final ScheduledExecutorService scheduler;
	protected final HttpClient httpClient;
	protected final AtomicBoolean enabled = new AtomicBoolean(false);
	protected final AtomicBoolean shutdown = new AtomicBoolean(false);

	// Metrics
	protected final AtomicLong eventsSent = new AtomicLong(0);
	protected final AtomicLong eventsDropped = new AtomicLong(0);
	protected final AtomicLong sendErrors = new AtomicLong(0);
	protected final AtomicLong retryCount = new AtomicLong(0);
	protected volatile long lastSendTime = 0;
	protected volatile String lastError = null;

	protected ExternalLogAppender(String name) {
		this.name = name;
		this.buffer = new LinkedBlockingQueue<>(bufferSize);
		this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, name + literals[4]);
			t.setDaemon(true);
			return t;
		});
		this.httpClient = HttpClient.newBuilder()
				.connectTimeout(Duration.ofSeconds(connectTimeoutSeconds))
				.build();
	}

	/**
	 * Initialize and start the appender
	 */
	public synchronized void start() {
		if (!validateConfig()) {
			sLogger.error(name + literals[23]);
			return;
		}

		if (!enabled.compareAndSet(false, true)) {
			return; // Already started
		}

		// Start periodic flush
		scheduler.scheduleAtFixedRate(this::flush, flushIntervalMs, flushIntervalMs, TimeUnit.MILLISECONDS);

		sLogger.info(name + literals[12]);
	}

	/**
	 * Stop the appender and flush remaining logs
	 */
	public synchronized void stop() {
		if (!enabled.compareAndSet(true, false)) {
			return; // Already stopped
		}

		shutdown.set(true);

		// Final flush
		flush();

		// Shutdown scheduler
		scheduler.shutdown();
		try {
			if (!scheduler.awaitTermination(10, TimeUnit.SECONDS)) {
				scheduler.shutdownNow();
			}
		} catch (InterruptedException e) {
			scheduler.shutdownNow();
			Thread.currentThread().interrupt();
		}

		sLogger.info(name + literals[2]);
	}

	/**
	 * Check if the appender is enabled
	 */
	public boolean isEnabled() {
		return enabled.get();
	}

	/**
	 * Add a log entry to the buffer
	 */
	public void append(LogEntry entry) {
		if (!enabled.get() || entry == null) {
			return;
		}

		if (!buffer.offer(entry)) {
			eventsDropped.incrementAndGet();
		}

		// Trigger flush if batch size reached
		if (buffer.size() >= batchSize) {
			scheduler.submit(this::flush);
		}
	}

	/**
	 * Add a log entry from raw values
	 */
	public void append(String level, String logger, String message, String thread, Throwable throwable) {
		LogEntry entry = new LogEntry();
		entry.timestamp = Instant.now().toString();
		entry.level = level;
		entry.logger = logger;
		entry.message = message;
		entry.thread = thread;

		if (throwable != null) {
			entry.errorType = throwable.getClass().getName();
			entry.errorMessage = throwable.getMessage();
			entry.stackTrace = getStackTrace(throwable);
		}

		append(entry);
	}

	/**
	 * Flush buffered logs to the external service
	 */
	protected void flush() {
		if (buffer.isEmpty()) {
			return;
		}

		List<LogEntry> batch = new ArrayList<>(batchSize);
		buffer.drainTo(batch, batchSize);

		if (batch.isEmpty()) {
			return;
		}

		try {
			String payload = formatBatch(batch);
			sendWithRetry(payload);
			eventsSent.addAndGet(batch.size());
			lastSendTime = System.currentTimeMillis();
		} catch (Exception e) {
			sendErrors.incrementAndGet();
			lastError = e.getMessage();
			sLogger.error(name + literals[20] + e.getMessage());

			// Re-add to buffer for retry on next flush
			for (LogEntry entry : batch) {
				if (!buffer.offer(entry)) {
					eventsDropped.incrementAndGet();
				}
			}
		}
	}

	/**
	 * Send payload with retry logic
	 */
	protected void sendWithRetry(String payload) throws IOException, InterruptedException {
		IOException lastException = null;

		for (int attempt = 0; attempt <= maxRetries; attempt++) {
			HttpResponse<String> response;
			try {
				if (attempt > 0) {
					retryCount.incrementAndGet();
					Thread.sleep(retryDelayMs * (long) Math.pow(2, attempt - 1)); // Exponential backoff
				}

				HttpRequest.Builder requestBuilder = HttpRequest.newBuilder()
						.uri(URI.create(getEndpointUrl()))
						.timeout(Duration.ofSeconds(requestTimeoutSeconds))
						.POST(HttpRequest.BodyPublishers.ofString(payload));

				// Add headers
				for (Map.Entry<String, String> header : getHeaders().entrySet()) {
					requestBuilder.header(header.getKey(), header.getValue());
				}

				response = httpClient.send(requestBuilder.build(),
						HttpResponse.BodyHandlers.ofString());
			} catch (IOException e) {
				lastException = e;
				continue;
			}

			if (response.statusCode() >= 200 && response.statusCode() < 300) {
				return; // Success
			} else if (response.statusCode() >= 400 && response.statusCode() < 500) {
				// Client error - don't retry
				throw new IOException(literals[6] + response.statusCode() + literals[1] + response.body());
			}

			// Server or other error - retry
			lastException = new IOException(literals[19] + response.statusCode() + literals[9] + response.body());
		}

		if (lastException != null) {
			throw lastException;
		}
	}

	/**
	 * Get statistics for this appender
	 */
	public ObjectNode getStats() {
		ObjectNode stats = mapper.createObjectNode();
		stats.put(literals[13], name);
		stats.put(literals[15], enabled.get());
		stats.put(literals[0], eventsSent.get());
		stats.put(literals[11], eventsDropped.get());
		stats.put(literals[3], sendErrors.get());
		stats.put(literals[7], retryCount.get());
		stats.put(literals[24], buffer.size());
		stats.put(literals[8], bufferSize);
		stats.put(literals[14], lastSendTime > 0 ? Instant.ofEpochMilli(lastSendTime).toString() : literals[22]);
		stats.put(literals[21], lastError);
		return stats;
	}

	/**
	 * Reset statistics
	 */
	public void resetStats() {
		eventsSent.set(0);
		eventsDropped.set(0);
		sendErrors.set(0);
		retryCount.set(0);
		lastError = null;
	}

	// Configuration setters
	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}

	public void setFlushIntervalMs(long flushIntervalMs) {
		this.flushIntervalMs = flushIntervalMs;
	}

	public void setMaxRetries(int maxRetries) {
		this.maxRetries = maxRetries;
	}

	public void setConnectTimeoutSeconds(int connectTimeoutSeconds) {
		this.connectTimeoutSeconds = connectTimeoutSeconds;
	}

	public void setRequestTimeoutSeconds(int requestTimeoutSeconds) {
		this.requestTimeoutSeconds = requestTimeoutSeconds;
	}

	/**
	 * Get stack trace as string (at most 50 frames per throwable)
	 */
	protected String getStackTrace(Throwable throwable) {
		if (throwable == null)
			return null;
		StringBuilder sb = new StringBuilder();
		sb.append(throwable.toString()).append("\n");
		int maxFrames = 50;
		int count = 0;
		for (StackTraceElement element : throwable.getStackTrace()) {
			if (count++ >= maxFrames) {
				sb.append(literals[10]).append(throwable.getStackTrace().length - maxFrames).append(literals[17]);
				break;
			}
			sb.append(literals[16]).append(element.toString()).append("\n");
		}
		Throwable cause = throwable.getCause();
		if (cause != null) {
			sb.append(literals[18]).append(getStackTrace(cause));
		}
		return sb.toString();
	}

	// ========== Abstract methods to be implemented by subclasses ==========

	/**
	 * Validate the appender configuration
	 * 
	 * @return true if configuration is valid
	 */
	protected abstract boolean validateConfig();

	/**
	 * Get the endpoint URL for sending logs
	 * 
	 * @return the endpoint URL
	 */
	protected abstract String getEndpointUrl();

	/**
	 * Get headers to include in the HTTP request
	 * 
	 * @return map of header name to value
	 */
	protected abstract Map<String, String> getHeaders();

	/**
	 * Format a batch of log entries for the specific service
	 * 
	 * @param entries the log entries to format
	 * @return formatted payload string
	 */
	protected abstract String formatBatch(List<LogEntry> entries);

	private static String marker;

	public static String getMarker() {
		return marker;
	}

	/**
	 * Represents a single log entry to be sent
	 */
	public static class LogEntry {
		public String timestamp;
		public String level;
		public String logger;
		public String message;
		public String thread;
		public String errorType;
		public String errorMessage;
		public String stackTrace;
		public Map<String, String> context;
		public String application = jsonKeys[1];
		public String host;

		public ObjectNode toJson() {
			ObjectNode json = ExternalLogAppender.mapper.createObjectNode();
			json.put(jsonKeys[4], timestamp);
			json.put(jsonKeys[10], level);
			json.put(jsonKeys[8], logger);
			json.put(jsonKeys[3], message);
			json.put(jsonKeys[7], thread);
			json.put(jsonKeys[9], application);
			if (host != null) {
				json.put(jsonKeys[0], host);
			}
			if (errorType != null) {
				json.put(jsonKeys[11], errorType);
			}
			if (errorMessage != null) {
				json.put(jsonKeys[2], errorMessage);
			}
			if (stackTrace != null) {
				json.put(jsonKeys[5], stackTrace);
			}
			if (context != null && !context.isEmpty()) {
				json.set(jsonKeys[6], ExternalLogAppender.mapper.valueToTree(context));
			}
			return json;
		}

		private static final String[] jsonKeys;

		// Decode the packed string table
		static {
			String[] decoded = new String[12];
			int count = 0;
			String data = "";
			int dataLength = data.length();
			char partLength = '\u0004';
			int pos = -1;
			int key = 21;
			boolean lastPart = false;
			while (true) {
				pos++;
				char[] chars = data.substring(pos, pos + partLength).toCharArray();
				for (int j = 0; j < chars.length; j++) {
					int pad;
					switch (j % 7) {
						case 0:
							pad = 50;
							break;
						case 1:
							pad = 92;
							break;
						case 2:
							pad = 14;
							break;
						case 3:
							pad = 98;
							break;
						case 4:
							pad = 42;
							break;
						case 5:
							pad = 19;
							break;
						default:
							pad = 51;
							break;
					}
					chars[j] = (char) (chars[j] ^ (key ^ pad));
				}
				decoded[count++] = new String(chars).intern();
				if ((pos += partLength) < dataLength) {
					partLength = data.charAt(pos);
					continue;
				}
				if (lastPart) {
					break;
				}
				data = "";
				dataLength = data.length();
				partLength = '\u0005';
				pos = -1;
				key = 79;
				lastPart = true;
			}
			jsonKeys = decoded;
		}
	}
}
