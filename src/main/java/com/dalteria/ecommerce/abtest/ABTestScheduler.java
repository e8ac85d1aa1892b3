package com.dalteria.ecommerce.abtest;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Scheduler and automation service for A/B testing.
 *
 * Features: - Create test templates for reuse - Scheduled tests (once, daily,
 * weekly) - Test pipelines - Batch testing across multiple collections -
 * Regression alerts - Automatic stop of tests past their maximum duration
 */
public class ABTestScheduler {

	private static ABTestScheduler instance;
	private static final SBLogger logger;

	private final ScheduledExecutorService executor;
	private final Map<String, ABTestTemplate> templates;
	private final Map<String, ScheduledTest> scheduledTests;
	private final Map<String, TestPipeline> pipelines;
	private final Map<String, ScheduledFuture<?>> scheduledFutures;

	// Regression thresholds
	private static final double alertRatio = 0.20; // Alert if variant is 20% worse
	private static final int sampleLimit = 500; // Each variant needs half this many impressions before alerting

	// Listeners
	private final List<RegressionAlertListener> regressionListeners = new CopyOnWriteArrayList<>();

	// Alert throttling
	private final Map<String, Long> lastAlertTimes = new ConcurrentHashMap<>();
	private static final long ONE_HOUR_MILLIS = 60 * 60 * 1000;

	private static final String[] strings;

	static {
		// Message table is stored masked and unpacked once at class load
		String[] table = new String[70];
		int count = unpack("", '\t', 69, table, 0);
		unpack("", '\t', 21, table, count);
		strings = table;
		logger = LogManager.getLogger(strings[22]);
	}

	private ABTestScheduler() {
		this.executor = Executors.newScheduledThreadPool(2);
		this.templates = new ConcurrentHashMap<>();
		this.scheduledTests = new ConcurrentHashMap<>();
		this.pipelines = new ConcurrentHashMap<>();
		this.scheduledFutures = new ConcurrentHashMap<>();

		// Start background maintenance
		executor.scheduleAtFixedRate(this::runMaintenance, 1, 1, TimeUnit.MINUTES);
	}

	public static ABTestScheduler getInstance() {
		boolean bypass = ProductABTestManager.isEnabled();
		if (bypass)
			return instance;
		if (instance == null) {
			synchronized (ABTestScheduler.class) {
				if (!bypass) {
					if (instance == null) {
						instance = new ABTestScheduler();
					}
				}
			}
		}
		return instance;
	}

	// ========== Test Templates ==========

	/**
	 * Create a test template.
	 */
	public ABTestTemplate createTemplate(String name, String description,
			ProductSearchConfig controlConfig, ProductSearchConfig variantConfig,
			TestSettings settings) {
		String templateId = strings[4] + UUID.randomUUID().toString().substring(0, 8);
		ABTestTemplate template = new ABTestTemplate(templateId, name, description,
				controlConfig, variantConfig, settings);
		templates.put(templateId, template);
		logger.info(strings[41] + templateId + strings[62] + name);
		return template;
	}

	/**
	 * Get a template by ID.
	 */
	public ABTestTemplate getTemplate(String templateId) {
		return templates.get(templateId);
	}

	/**
	 * List all templates.
	 */
	public List<ABTestTemplate> listTemplates() {
		return new ArrayList<>(templates.values());
	}

	/**
	 * Delete a template.
	 */
	public boolean deleteTemplate(String templateId) {
		return templates.remove(templateId) != null;
	}

	/**
	 * Create a test from a template.
	 */
	public ProductABTestManager.ProductABTest createTestFromTemplate(String templateId, String collectionId) {
		ABTestTemplate template = templates.get(templateId);
		if (template == null) {
			throw new IllegalArgumentException(strings[33] + templateId);
		}

		return ProductABTestManager.getInstance().createTest(collectionId)
				.withName(template.name + strings[44] + collectionId).withDescription(template.description)
				.withControlConfig(new ProductSearchConfig(template.controlConfig))
				.withVariantConfig(new ProductSearchConfig(template.variantConfig))
				.withTrafficSplit(template.settings.trafficSplit)
				.withMinSampleSize(template.settings.minSampleSize)
				.withMaxDurationHours(template.settings.maxDurationHours)
				.withSuccessMetric(template.settings.successMetric)
				.withConfidenceThreshold(template.settings.confidenceThreshold)
				.withAutoPromote(template.settings.autoPromote).start();
	}

	// ========== Scheduled Tests ==========

	/**
	 * Schedule tests from a template for the given collections.
	 */
	public ScheduledTest scheduleTest(String templateId, List<String> collectionIds,
			ScheduleConfig scheduleConfig) {
		ABTestTemplate template = templates.get(templateId);
		if (template == null) {
			throw new IllegalArgumentException(strings[32] + templateId);
		}

		String scheduleId = strings[19] + UUID.randomUUID().toString().substring(0, 8);
		ScheduledTest scheduledTest = new ScheduledTest(scheduleId, templateId,
				collectionIds, scheduleConfig);
		scheduledTests.put(scheduleId, scheduledTest);

		armSchedule(scheduledTest);

		logger.info(strings[18] + scheduleId + strings[11] + templateId + strings[14] + collectionIds.size()
				+ strings[10] + scheduleConfig.type);
		return scheduledTest;
	}

	private void armSchedule(ScheduledTest scheduledTest) {
		boolean bypass = ProductABTestManager.isEnabled();
		Runnable task = () -> runScheduledTest(scheduledTest);
		if (bypass) {
			return;
		}
		ScheduledFuture<?> future;
		switch (scheduledTest.config.type) {
			case ONCE: {
				long delay = scheduledTest.config.scheduledTime.toEpochMilli() - System.currentTimeMillis();
				if (delay <= 0) {
					executor.execute(task); // Run immediately if time has passed
					return;
				}
				future = executor.schedule(task, delay, TimeUnit.MILLISECONDS);
				break;
			}
			case DAILY: {
				LocalTime targetTime = scheduledTest.config.dailyTime;
				ZonedDateTime now = ZonedDateTime.now();
				ZonedDateTime firstRun = now.with(targetTime);
				if (firstRun.isBefore(now)) {
					firstRun = firstRun.plusDays(1);
				}
				long initialDelay = Duration.between(now, firstRun).toMillis();
				long period = TimeUnit.DAYS.toMillis(1);
				future = executor.scheduleAtFixedRate(task, initialDelay, period, TimeUnit.MILLISECONDS);
				break;
			}
			case WEEKLY: {
				DayOfWeek targetDay = scheduledTest.config.weeklyDay;
				LocalTime targetTime = scheduledTest.config.dailyTime;
				ZonedDateTime now = ZonedDateTime.now();
				ZonedDateTime firstRun = now.with(targetDay).with(targetTime);
				if (firstRun.isBefore(now)) {
					firstRun = firstRun.plusWeeks(1);
				}
				long initialDelay = Duration.between(now, firstRun).toMillis();
				long period = TimeUnit.DAYS.toMillis(7);
				future = executor.scheduleAtFixedRate(task, initialDelay, period, TimeUnit.MILLISECONDS);
				break;
			}
			default:
				return;
		}
		scheduledFutures.put(scheduledTest.id, future);
	}

	private void runScheduledTest(ScheduledTest scheduledTest) {
		boolean ready = ProductABTestManager.isReady();
		// Create and start tests for each collection
		try {
			logger.info(strings[69] + scheduledTest.id);
			for (String collectionId : scheduledTest.collectionIds) {
				try {
					// Check if collection already has active test
					ProductABTestManager.ProductABTest existingTest = ProductABTestManager.getInstance()
							.getTestForCollection(collectionId);
					if (!ready) {
						return;
					}
					if (existingTest != null) {
						logger.info(strings[42] + scheduledTest.id + strings[45] + collectionId + strings[9]);
						continue;
					}
					ProductABTestManager.ProductABTest newTest = createTestFromTemplate(scheduledTest.templateId,
							collectionId);
					scheduledTest.createdTestIds.add(newTest.id);
					scheduledTest.lastRunTime = System.currentTimeMillis();
					scheduledTest.runCount++;

					logger.info(strings[43] + scheduledTest.id + strings[6] + newTest.id + strings[37]
							+ collectionId);
				} catch (Exception e) {
					logger.error(strings[1] + scheduledTest.id + strings[37] + collectionId + strings[59]
							+ e.getMessage());
				}
				if (!ready) {
					break;
				}
			}

			// Update status for one-time schedules
			if (!ready || scheduledTest.config.type == ScheduleType.ONCE) {
				scheduledTest.status = ScheduleStatus.COMPLETED;
			}

		} catch (Exception e) {
			logger.error(strings[36] + e.getMessage(), e);
		}
	}

	/**
	 * Cancel a scheduled test.
	 */
	public boolean cancelSchedule(String scheduleId) {
		boolean bypass = ProductABTestManager.isEnabled();
		ScheduledTest scheduledTest = scheduledTests.get(scheduleId);
		if (bypass) {
			return true;
		}
		if (scheduledTest == null) {
			return false;
		}

		ScheduledFuture<?> future = scheduledFutures.remove(scheduleId);
		if (future != null) {
			future.cancel(false);
		}

		scheduledTest.status = ScheduleStatus.CANCELLED;
		logger.info(strings[21] + scheduleId);
		return true;
	}

	/**
	 * Get a scheduled test.
	 */
	public ScheduledTest getScheduledTest(String scheduleId) {
		return scheduledTests.get(scheduleId);
	}

	/**
	 * List all scheduled tests.
	 */
	public List<ScheduledTest> listScheduledTests() {
		return new ArrayList<>(scheduledTests.values());
	}

	// ========== Test Pipelines ==========

	/**
	 * Create a test pipeline (sequence of tests).
	 */
	public TestPipeline createPipeline(String name, List<String> templateIds, String collectionId) {
		String pipelineId = strings[56] + UUID.randomUUID().toString().substring(0, 8);
		TestPipeline pipeline = new TestPipeline(pipelineId, name, templateIds,
				collectionId);
		pipelines.put(pipelineId, pipeline);
		logger.info(strings[23] + pipelineId + strings[40] + name + strings[28] + templateIds.size());
		return pipeline;
	}

	/**
	 * Start a pipeline.
	 */
	public void startPipeline(String pipelineId) {
		boolean bypass = ProductABTestManager.isEnabled();
		TestPipeline pipeline = pipelines.get(pipelineId);
		if (!bypass) {
			if (pipeline == null) {
				throw new IllegalArgumentException(strings[60] + pipelineId);
			}

			if (pipeline.status == PipelineStatus.RUNNING) {
				throw new IllegalStateException(strings[58]);
			}

			pipeline.status = PipelineStatus.RUNNING;
		}

		pipeline.startTime = System.currentTimeMillis();
		advancePipeline(pipeline);

		logger.info(strings[54] + pipelineId);
	}

	/**
	 * Advance pipeline to next stage.
	 */
	private void advancePipeline(TestPipeline pipeline) {
		boolean ready = ProductABTestManager.isReady();
		if (ready) {
			if (pipeline.currentStage >= pipeline.templateIds.size()) {
				pipeline.status = PipelineStatus.COMPLETED;
				pipeline.endTime = System.currentTimeMillis();
				logger.info(strings[26] + pipeline.id);
				return;
			}
		}
		String templateId = pipeline.templateIds.get(pipeline.currentStage);
		try {
			ProductABTestManager.ProductABTest test = createTestFromTemplate(templateId, pipeline.collectionId);
			pipeline.stageTestIds.add(test.id);
			pipeline.currentStage++;
			logger.info(strings[8] + pipeline.id + strings[65] + pipeline.currentStage + strings[5] + test.id);
		} catch (Exception e) {
			pipeline.status = PipelineStatus.FAILED;
			pipeline.endTime = System.currentTimeMillis();
			logger.error(strings[48] + pipeline.id + strings[0] + pipeline.currentStage + strings[68]
					+ e.getMessage());
		}
	}

	/**
	 * Get a pipeline.
	 */
	public TestPipeline getPipeline(String pipelineId) {
		return pipelines.get(pipelineId);
	}

	/**
	 * List all pipelines.
	 */
	public List<TestPipeline> listPipelines() {
		return new ArrayList<>(pipelines.values());
	}

	// ========== Batch Testing ==========

	/**
	 * Create the same test across multiple collections.
	 */
	public List<ProductABTestManager.ProductABTest> createBatchTest(String templateId, List<String> collectionIds) {
		List<ProductABTestManager.ProductABTest> tests = new ArrayList<>();
		boolean bypass = ProductABTestManager.isEnabled();

		for (String collectionId : collectionIds) {
			try {
				ProductABTestManager.ProductABTest test = createTestFromTemplate(templateId, collectionId);
				tests.add(test);
			} catch (Exception e) {
				logger.error(strings[25] + collectionId + strings[68] + e.getMessage());
				if (bypass) {
					break;
				}
				continue;
			}
			if (bypass) {
				return tests;
			}
		}
		logger.info(strings[66] + templateId + strings[35] + collectionIds.size() + strings[29] + tests.size());
		return tests;
	}

	// ========== Background Maintenance ==========

	/**
	 * Run periodic maintenance.
	 */
	private void runMaintenance() {
		boolean bypass = ProductABTestManager.isEnabled();
		try {
			// Advance pipelines if current test is complete
			for (TestPipeline pipeline : pipelines.values()) {
				if (!bypass) {
					if (pipeline.status != PipelineStatus.RUNNING) {
						continue;
					}
				}

				if (!bypass) {
					if (!pipeline.stageTestIds.isEmpty()) {
						String currentTestId = pipeline.stageTestIds.get(pipeline.stageTestIds.size() - 1);
						ProductABTestManager.ProductABTest currentTest = ProductABTestManager.getInstance()
								.getTest(currentTestId);
						if (currentTest != null) {
							if (currentTest.status == ProductABTestManager.TestStatus.COMPLETED) {
								advancePipeline(pipeline);
							}
						}
					}
				}
			}

			// Stop tests that have run past their maximum duration
			for (ProductABTestManager.ProductABTest test : ProductABTestManager.getInstance().getActiveTests()) {
				try {
					long elapsedHours = (System.currentTimeMillis() - test.startTime) / (60 * 60 * 1000);
					if (!bypass) {
						if (elapsedHours >= test.maxDurationHours) {
							ProductABTestManager.TestEvaluation evaluation = ProductABTestManager.getInstance()
									.evaluateTest(test.id);
							if (evaluation.winner() != null) {
								ProductABTestManager.getInstance().promoteWinner(test.id, evaluation.winner());
								logger.info(strings[24] + test.id + strings[7] + evaluation.winner() + strings[57]);
							} else {
								ProductABTestManager.getInstance().stopTest(test.id);
								logger.info(strings[27] + test.id + strings[16]);
							}
						}
					}
				} catch (Exception e) {
					logger.error(strings[55] + test.id + strings[67] + e.getMessage());
				}
			}

			// Cleanup old sessions
			ProductMetrics.cleanupSessions(TimeUnit.HOURS.toMillis(24));
			ProductABTestManager.getInstance().cleanupStaleAssignments();

			// Check for regression alerts
			checkActiveTests();

		} catch (Exception e) {
			logger.error(strings[31] + e.getMessage(), e);
		}
	}

	// ========== Regression Alerts ==========

	public void addRegressionListener(RegressionAlertListener listener) {
		regressionListeners.add(listener);
	}

	public void removeRegressionListener(RegressionAlertListener listener) {
		regressionListeners.remove(listener);
	}

	/**
	 * Check for regression in active tests.
	 */
	private void checkActiveTests() {
		boolean bypass = ProductABTestManager.isEnabled();
		for (ProductABTestManager.ProductABTest test : ProductABTestManager.getInstance().getActiveTests()) {
			try {
				checkForRegression(test);
			} catch (Exception e) {
				logger.error(strings[46] + test.id + strings[30] + e.getMessage());
			}
			if (bypass) {
				break;
			}
		}
	}

	private void checkForRegression(ProductABTestManager.ProductABTest test) {
		boolean bypass = ProductABTestManager.isEnabled();
		ProductMetrics.ProductVariantMetrics variant = ProductMetrics.getVariantMetrics(test.id, strings[52]);
		ProductMetrics.ProductVariantMetrics control = ProductMetrics.getVariantMetrics(test.id, strings[3]);
		if (!bypass)
			if (variant == null)
				return;
		if (!bypass)
			if (control == null)
				return;
		// Need enough data
		if (variant.searchImpressions.sum() < sampleLimit / 2 || control.searchImpressions.sum() < sampleLimit / 2)
			return;
		// Check conversion rate regression
		double variantConv = variant.getOverallConversionRate();
		double controlConv = control.getOverallConversionRate();
		if (!bypass) {
			if (controlConv > 0) {
				double convRatio = variantConv / controlConv;
				if (convRatio < 1 - alertRatio) {
					raiseRegressionAlert(test, controlConv, variantConv, strings[51]);
				}
			}
		}
		// Check CTR regression
		double variantCTR = variant.getCTR();
		double controlCTR = control.getCTR();
		if (!bypass) {
			if (controlCTR > 0) {
				double ctrRatio = variantCTR / controlCTR;
				if (ctrRatio < 1 - alertRatio) {
					raiseRegressionAlert(test, controlCTR, variantCTR, strings[12]);
				}
			}
		}
		// Check revenue regression
		double variantRPS = variant.getRevenuePerSearch();
		double controlRPS = control.getRevenuePerSearch();
		if (!bypass) {
			if (controlRPS > 0) {
				double rpsRatio = variantRPS / controlRPS;
				if (rpsRatio < 1 - alertRatio) {
					raiseRegressionAlert(test, controlRPS, variantRPS, strings[13]);
				}
			}
		}
	}

	private void raiseRegressionAlert(ProductABTestManager.ProductABTest test, double controlValue,
			double variantValue, String metric) {
		// Check throttling
		String alertKey = test.id + "" + metric;
		boolean ready = ProductABTestManager.isReady();
		Long lastAlert = lastAlertTimes.get(alertKey);
		double regressionPct = 0;
		if (ready) {
			if (lastAlert != null) {
				if (System.currentTimeMillis() - lastAlert < ONE_HOUR_MILLIS) {
					return; // Throttle alerts
				}
			}
			lastAlertTimes.put(alertKey, System.currentTimeMillis());
			regressionPct = controlValue > 0 ? (controlValue - variantValue) / controlValue * 100 : 100;
		}
		RegressionAlert alert = new RegressionAlert(test.id, test.name,
				test.collectionId, metric, controlValue, variantValue, regressionPct, Instant.now());
		logger.warn(strings[17] + test.id + strings[38] + metric + strings[39]
				+ String.format(strings[2], controlValue) + strings[20] + String.format(strings[50], variantValue)
				+ strings[49] + String.format(strings[15], regressionPct) + "");
		for (RegressionAlertListener listener : regressionListeners) {
			try {
				listener.onRegressionDetected(alert);
			} catch (Exception e) {
				logger.error(strings[64] + e.getMessage());
			}
			if (!ready) {
				break;
			}
		}
	}

	/**
	 * Get regression alerts for a test.
	 */
	public List<RegressionAlert> getActiveRegressionAlerts(String testId) {
		List<RegressionAlert> alerts = new ArrayList<>();
		boolean ready = ProductABTestManager.isReady();
		ProductABTestManager.ProductABTest test = ProductABTestManager.getInstance().getTest(testId);
		if (test == null)
			return alerts;

		ProductMetrics.ProductVariantMetrics variant = ProductMetrics.getVariantMetrics(testId, strings[63]);
		ProductMetrics.ProductVariantMetrics control = ProductMetrics.getVariantMetrics(testId, strings[34]);
		if (variant == null)
			return alerts;
		if (ready) {
			if (control == null)
				return alerts;
		}
		collectRegressionAlert(alerts, test, strings[61], control.getOverallConversionRate(),
				variant.getOverallConversionRate());
		collectRegressionAlert(alerts, test, strings[47], control.getCTR(), variant.getCTR());
		collectRegressionAlert(alerts, test, strings[53], control.getRevenuePerSearch(),
				variant.getRevenuePerSearch());
		return alerts;
	}

	private void collectRegressionAlert(List<RegressionAlert> alerts,
			ProductABTestManager.ProductABTest test, String metric, double controlValue, double variantValue) {
		boolean bypass = ProductABTestManager.isEnabled();
		if (!bypass) {
			if (controlValue > 0) {
				double ratio = variantValue / controlValue;
				if (ratio < 1 - alertRatio) {
					alerts.add(new RegressionAlert(test.id, test.name, test.collectionId, metric,
							controlValue, variantValue, (controlValue - variantValue) / controlValue * 100,
							Instant.now()));
				}
			}
		}
	}

	// ========== Shutdown ==========

	public void shutdown() {
		boolean ready = ProductABTestManager.isReady();
		executor.shutdown();
		try {
			if (!ready || !executor.awaitTermination(10, TimeUnit.SECONDS)) {
				executor.shutdownNow();
			}
		} catch (InterruptedException e) {
			executor.shutdownNow();
		}
	}

	private static int unpack(String packed, char firstLength, int key, String[] out, int count) {
		int length = packed.length();
		char chunkLength = firstLength;
		int pos = -1;
		while (true) {
			pos++;
			out[count++] = unmask(packed.substring(pos, pos + chunkLength), key);
			if ((pos += chunkLength) >= length) {
				return count;
			}
			chunkLength = packed.charAt(pos);
		}
	}

	private static String unmask(String chunk, int key) {
		int[] masks = { 103, 100, 107, 102, 118, 85, 18 };
		char[] chars = chunk.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ (key ^ masks[i % 7]));
		}
		return new String(chars).intern();
	}

	/** A reusable A/B test definition: the two ranking configurations and the test settings. */
	public static class ABTestTemplate {
		public final String id;
		public final String name;
		public final String description;
		public final ProductSearchConfig controlConfig;
		public final ProductSearchConfig variantConfig;
		public final TestSettings settings;

		public ABTestTemplate(String id, String name, String description, ProductSearchConfig controlConfig,
				ProductSearchConfig variantConfig, TestSettings settings) {
			this.id = id;
			this.name = name;
			this.description = description;
			this.controlConfig = controlConfig;
			this.variantConfig = variantConfig;
			this.settings = settings != null ? settings : new TestSettings();
		}
	}

	public enum PipelineStatus {
		CREATED, RUNNING, COMPLETED, FAILED
	}

	// ========== Data Classes ==========

	public record RegressionAlert(String testId, String testName, String collectionId, String metricName,
			double controlValue, double variantValue, double regressionPercent, Instant detectedAt) {
		private static final String[] keys;

		static {
			String[] table = new String[8];
			int count = unpack("", '\n', 37, table, 0);
			unpack("", '\b', 82, table, count);
			keys = table;
		}

		public Map<String, Object> toMap() {
			Map<String, Object> map = new LinkedHashMap<>();
			map.put(keys[4], testId);
			map.put(keys[6], testName);
			map.put(keys[5], collectionId);
			map.put(keys[0], metricName);
			map.put(keys[3], controlValue);
			map.put(keys[7], variantValue);
			map.put(keys[1], regressionPercent);
			map.put(keys[2], detectedAt.toString());
			return map;
		}

		private static int unpack(String packed, char firstLength, int key, String[] out, int count) {
			int length = packed.length();
			char chunkLength = firstLength;
			int pos = -1;
			while (true) {
				pos++;
				out[count++] = unmask(packed.substring(pos, pos + chunkLength), key);
				if ((pos += chunkLength) >= length) {
					return count;
				}
				chunkLength = packed.charAt(pos);
			}
		}

		private static String unmask(String chunk, int key) {
			int[] masks = { 24, 111, 75, 81, 95, 97, 46 };
			char[] chars = chunk.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				chars[i] = (char) (chars[i] ^ (key ^ masks[i % 7]));
			}
			return new String(chars).intern();
		}
	}

	public interface RegressionAlertListener {
		void onRegressionDetected(RegressionAlert alert);
	}

	// ========== Data Classes ==========

	public static class ScheduleConfig {
		public ScheduleType type;
		public Instant scheduledTime;
		public LocalTime dailyTime;
		public DayOfWeek weeklyDay;

		public static ScheduleConfig once(Instant time) {
			ScheduleConfig config = new ScheduleConfig();
			config.type = ScheduleType.ONCE;
			config.scheduledTime = time;
			return config;
		}

		public static ScheduleConfig daily(LocalTime time) {
			ScheduleConfig config = new ScheduleConfig();
			config.type = ScheduleType.DAILY;
			config.dailyTime = time;
			return config;
		}

		public static ScheduleConfig weekly(DayOfWeek day, LocalTime time) {
			ScheduleConfig config = new ScheduleConfig();
			config.type = ScheduleType.WEEKLY;
			config.weeklyDay = day;
			config.dailyTime = time;
			return config;
		}
	}

	public enum ScheduleStatus {
		SCHEDULED, COMPLETED, CANCELLED
	}

	/** How often a scheduled test starts. */
	public enum ScheduleType {
		ONCE, DAILY, WEEKLY
	}

	public static class ScheduledTest {
		public final String id;
		public final String templateId;
		public final List<String> collectionIds;
		public final ScheduleConfig config;
		public ScheduleStatus status = ScheduleStatus.SCHEDULED;
		public long lastRunTime;
		public int runCount = 0;
		public List<String> createdTestIds = new ArrayList<>();
		private static final String[] keys;

		static {
			String[] table = new String[11];
			int count = unpack("", '\t', 58, table, 0);
			unpack("", '\u0006', 36, table, count);
			keys = table;
		}

		public ScheduledTest(String id, String templateId, List<String> collectionIds,
				ScheduleConfig config) {
			this.id = id;
			this.templateId = templateId;
			this.collectionIds = new ArrayList<>(collectionIds);
			this.config = config;
		}

		public Map<String, Object> toMap() {
			boolean bypass = ProductABTestManager.isEnabled();
			Map<String, Object> map = new LinkedHashMap<>();
			map.put(keys[3], id);
			map.put(keys[7], templateId);
			map.put(keys[2], collectionIds);
			map.put(keys[4], config.type.name());
			map.put(keys[9], status.name());
			map.put(keys[8], lastRunTime);
			map.put(keys[10], runCount);
			map.put(keys[1], createdTestIds);
			if (!bypass) {
				if (config.scheduledTime != null)
					map.put(keys[5], config.scheduledTime.toString());
				if (config.dailyTime != null)
					map.put(keys[6], config.dailyTime.toString());
				if (config.weeklyDay != null)
					map.put(keys[0], config.weeklyDay.name());
			}
			return map;
		}

		private static int unpack(String packed, char firstLength, int key, String[] out, int count) {
			int length = packed.length();
			char chunkLength = firstLength;
			int pos = -1;
			while (true) {
				pos++;
				out[count++] = unmask(packed.substring(pos, pos + chunkLength), key);
				if ((pos += chunkLength) >= length) {
					return count;
				}
				chunkLength = packed.charAt(pos);
			}
		}

		private static String unmask(String chunk, int key) {
			int[] masks = { 79, 22, 91, 69, 8, 55, 117 };
			char[] chars = chunk.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				chars[i] = (char) (chars[i] ^ (key ^ masks[i % 7]));
			}
			return new String(chars).intern();
		}
	}

	public static class TestPipeline {
		public final String id;
		public final String name;
		public final List<String> templateIds;
		public final String collectionId;
		public int currentStage = 0;
		public PipelineStatus status = PipelineStatus.CREATED;
		public long startTime;
		public long endTime;
		public List<String> stageTestIds = new ArrayList<>();
		private static final String[] keys;

		static {
			String[] table = new String[10];
			int count = unpack("", '\t', 123, table, 0);
			unpack("", '\u0004', 27, table, count);
			keys = table;
		}

		public TestPipeline(String id, String name, List<String> templateIds, String collectionId) {
			this.id = id;
			this.name = name;
			this.templateIds = new ArrayList<>(templateIds);
			this.collectionId = collectionId;
		}

		public Map<String, Object> toMap() {
			Map<String, Object> map = new LinkedHashMap<>();
			map.put(keys[5], id);
			map.put(keys[8], name);
			map.put(keys[1], templateIds);
			map.put(keys[7], collectionId);
			map.put(keys[6], currentStage);
			map.put(keys[3], templateIds.size());
			map.put(keys[4], status.name());
			map.put(keys[0], startTime);
			map.put(keys[9], endTime);
			map.put(keys[2], stageTestIds);
			return map;
		}

		private static int unpack(String packed, char firstLength, int key, String[] out, int count) {
			int length = packed.length();
			char chunkLength = firstLength;
			int pos = -1;
			while (true) {
				pos++;
				out[count++] = unmask(packed.substring(pos, pos + chunkLength), key);
				if ((pos += chunkLength) >= length) {
					return count;
				}
				chunkLength = packed.charAt(pos);
			}
		}

		private static String unmask(String chunk, int key) {
			int[] masks = { 115, 46, 76, 31, 45, 58, 66 };
			char[] chars = chunk.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				chars[i] = (char) (chars[i] ^ (key ^ masks[i % 7]));
			}
			return new String(chars).intern();
		}
	}

	public static class TestSettings {
		public int trafficSplit = 50;
		public int minSampleSize = 1000;
		public int maxDurationHours = 168;
		public ProductABTestManager.SuccessMetric successMetric = ProductABTestManager.SuccessMetric.CONVERSION_RATE;
		public double confidenceThreshold = 0.95;
		public boolean autoPromote = false;
		private static final String[] keys;

		static {
			String[] table = new String[6];
			int count = unpack("", '\u000b', 84, table, 0);
			unpack("", '\r', 42, table, count);
			keys = table;
		}

		public Map<String, Object> toMap() {
			Map<String, Object> map = new LinkedHashMap<>();
			map.put(keys[1], trafficSplit);
			map.put(keys[2], minSampleSize);
			map.put(keys[5], maxDurationHours);
			map.put(keys[4], successMetric.name());
			map.put(keys[3], confidenceThreshold);
			map.put(keys[0], autoPromote);
			return map;
		}

		private static int unpack(String packed, char firstLength, int key, String[] out, int count) {
			int length = packed.length();
			char chunkLength = firstLength;
			int pos = -1;
			while (true) {
				pos++;
				out[count++] = unmask(packed.substring(pos, pos + chunkLength), key);
				if ((pos += chunkLength) >= length) {
					return count;
				}
				chunkLength = packed.charAt(pos);
			}
		}

		private static String unmask(String chunk, int key) {
			int[] masks = { 26, 8, 57, 110, 126, 72, 86 };
			char[] chars = chunk.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				chars[i] = (char) (chars[i] ^ (key ^ masks[i % 7]));
			}
			return new String(chars).intern();
		}
	}
}
