/*
 * Keeps the jobs in memory in two maps keyed by job id: the job definitions, and the one pending
 * timer of each job. Each timer task drops its own timer entry, runs the agent, then schedules the
 * next occurrence from the current time. So every job has at most one pending timer, and scheduled
 * runs of a job follow one another, though runJobNow can start a run beside them. Adding,
 * updating, pausing and resuming a job all cancel the old timer before setting a new one. Only the
 * run records leave memory, through the execution store.
 */
package com.dalteria.searchai.agents.schedule;

import java.text.ParseException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.quartz.CronExpression;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.searchai.agents.core.AgentConfig;
import com.dalteria.searchai.agents.core.AgentExecutionContext;
import com.dalteria.searchai.agents.core.AgentRegistry;
import com.dalteria.searchai.agents.core.AgentResponse;
import com.dalteria.searchai.agents.core.BaseAgent;
import com.dalteria.searchai.agents.notification.AgentNotificationService;
import com.dalteria.searchai.agents.store.AgentExecutionRecord;
import com.dalteria.searchai.agents.store.AgentExecutionStore;

/**
 * Runs the scheduled agent jobs: each active job runs its agent on its query at the times of its cron expression
 * (Quartz syntax, or the five fields of Unix cron), records the run in the execution store and notifies as the job
 * asks.
 */
public class AgentScheduler {

	private static final SBLogger logger = LogManager.getLogger(AgentScheduler.class.getName());
	private static final AgentScheduler INSTANCE = new AgentScheduler();

	private final Map<String, ScheduledAgentJob> jobs = new ConcurrentHashMap<>();
	private final Map<String, ScheduledFuture<?>> timers = new ConcurrentHashMap<>();
	/**
	 * Two threads serve all jobs, so a long agent run delays other jobs due at the same time.
	 * Daemon threads do not keep the JVM alive.
	 */
	private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2, r -> {
		Thread t = new Thread(r, "agent-scheduler");
		t.setDaemon(true);
		return t;
	});

	public static AgentScheduler getInstance() {
		return INSTANCE;
	}

	/**
	 * The Quartz form of a cron expression: five Unix fields get a leading seconds field, and "?" for the day of
	 * month or of week that is "*" (Quartz takes only one of them).
	 */
	static String toQuartz(String cron) {
		if (cron == null || cron.isBlank()) {
			throw new IllegalArgumentException("A scheduled job needs a cron expression");
		}
		String[] f = cron.trim().split("\\s+");
		if (f.length == 5) {
			f = new String[] { "0", f[0], f[1], f[2], f[3], f[4] };
		}
		// When both day fields are given and neither is "*" or "?", nothing changes and the
		// validity check below decides. Field counts other than 5, 6 or 7 also end in that check.
		if (f.length >= 6 && !"?".equals(f[3]) && !"?".equals(f[5])) {
			if ("*".equals(f[5])) {
				f[5] = "?";
			} else if ("*".equals(f[3])) {
				f[3] = "?";
			}
		}
		String quartz = String.join(" ", f);
		if (!CronExpression.isValidExpression(quartz)) {
			throw new IllegalArgumentException("Invalid cron expression: " + cron);
		}
		return quartz;
	}

	/** The first time after the given one the cron expression fires, or null when it never does again. */
	static Instant nextRun(String cron, Instant after) {
		try {
			// CronExpression uses the JVM's default time zone, so the times are computed in that
			// zone.
			Date next = new CronExpression(toQuartz(cron)).getNextValidTimeAfter(Date.from(after));
			return next == null ? null : next.toInstant();
		} catch (ParseException e) {
			throw new IllegalArgumentException("Invalid cron expression: " + cron, e);
		}
	}

	public ScheduledAgentJob addJob(ScheduledAgentJob job) {
		// Validates first, so a bad cron throws before the job gets an id or enters the maps.
		toQuartz(job.getCronExpression());
		if (job.getId() == null || job.getId().isBlank()) {
			job.setId(UUID.randomUUID().toString());
		}
		// putIfAbsent checks for a duplicate id and inserts in one atomic step.
		if (jobs.putIfAbsent(job.getId(), job) != null) {
			throw new IllegalArgumentException("A job with id " + job.getId() + " exists");
		}
		schedule(job);
		logger.info("Scheduled agent job " + job.getId() + " (" + job.getAgentName() + ") at " + job.getNextRunAt());
		return job;
	}

	public ScheduledAgentJob updateJob(ScheduledAgentJob job) {
		toQuartz(job.getCronExpression());
		if (!jobs.containsKey(job.getId())) {
			throw new IllegalArgumentException("No scheduled job " + job.getId());
		}
		// Cancelling before the replacement is stored keeps the old timer from firing with the
		// previous settings.
		cancel(job.getId());
		job.setUpdatedAt(Instant.now());
		jobs.put(job.getId(), job);
		schedule(job);
		return job;
	}

	public ScheduledAgentJob getJob(String jobId) {
		return jobId == null ? null : jobs.get(jobId);
	}

	/** All jobs, oldest first. */
	public List<ScheduledAgentJob> listJobs() {
		List<ScheduledAgentJob> list = new ArrayList<>(jobs.values());
		// Jobs without a creation time sort last.
		list.sort(Comparator.comparing(ScheduledAgentJob::getCreatedAt, Comparator.nullsLast(Comparator.naturalOrder())));
		return list;
	}

	public List<ScheduledAgentJob> listJobsByStatus(ScheduledAgentJob.Status status) {
		return listJobs().stream().filter(j -> j.getStatus() == status).toList();
	}

	public int getActiveJobCount() {
		return (int) jobs.values().stream().filter(j -> j.getStatus() == ScheduledAgentJob.Status.ACTIVE).count();
	}

	public void deleteJob(String jobId) {
		cancel(jobId);
		// A task already running sees that the job is gone in its finally block and does not
		// reschedule.
		jobs.remove(jobId);
	}

	public void pauseJob(String jobId) {
		ScheduledAgentJob job = require(jobId);
		cancel(jobId);
		job.setStatus(ScheduledAgentJob.Status.PAUSED);
		// Cleared so that a paused job shows no upcoming run.
		job.setNextRunAt(null);
		job.setUpdatedAt(Instant.now());
	}

	public void resumeJob(String jobId) {
		ScheduledAgentJob job = require(jobId);
		job.setStatus(ScheduledAgentJob.Status.ACTIVE);
		job.setUpdatedAt(Instant.now());
		// Cancels first, so a resume of an already active job does not leave two timers.
		cancel(jobId);
		schedule(job);
	}

	/** Starts a run of the job now, out of its schedule; returns the execution id of the run. */
	public String runJobNow(String jobId) {
		ScheduledAgentJob job = require(jobId);
		String executionId = UUID.randomUUID().toString();
		// Leaves the timer alone; the run shares the two-thread pool with the scheduled runs.
		executor.execute(() -> run(job, executionId));
		return executionId;
	}

	private ScheduledAgentJob require(String jobId) {
		ScheduledAgentJob job = getJob(jobId);
		if (job == null) {
			throw new IllegalArgumentException("No scheduled job " + jobId);
		}
		return job;
	}

	private void cancel(String jobId) {
		ScheduledFuture<?> timer = timers.remove(jobId);
		if (timer != null) {
			timer.cancel(false);
		}
	}

	/** Sets the timer of the job's next run (none when the job is not runnable or its cron won't fire again). */
	private void schedule(ScheduledAgentJob job) {
		if (!job.isRunnable()) {
			job.setNextRunAt(null);
			return;
		}
		Instant next = nextRun(job.getCronExpression(), Instant.now());
		job.setNextRunAt(next);
		// A next time past expiresAt ends the schedule just as a cron that never fires again does,
		// and nextRunAt is cleared.
		if (next == null || (job.getExpiresAt() != null && next.isAfter(job.getExpiresAt()))) {
			job.setNextRunAt(null);
			return;
		}
		// Clamped at 0, because a time that has already passed while this ran means the task runs
		// at once.
		long delay = Math.max(0, next.toEpochMilli() - System.currentTimeMillis());
		ScheduledFuture<?>[] timer = new ScheduledFuture<?>[1];
		ScheduledFuture<?> previous;
		// The task waits until its own timer is registered, so that it removes that one and not a later one.
		synchronized (timer) {
			timer[0] = executor.schedule(() -> {
				synchronized (timer) {
					// The two-argument remove deletes the entry only while it still maps to this
					// task's future, leaving a newer timer in place.
					timers.remove(job.getId(), timer[0]);
				}
				try {
					run(job, UUID.randomUUID().toString());
				} finally {
					// Reschedules only while this very object is still the registered job, so a
					// deleted job, or one replaced by another object, stops here.
					if (jobs.get(job.getId()) == job) {
						schedule(job);
					}
				}
			}, delay, TimeUnit.MILLISECONDS);
			previous = timers.put(job.getId(), timer[0]);
		}
		// cancel(false) does not interrupt a run that is already in progress.
		if (previous != null) {
			previous.cancel(false);
		}
	}

	/** Runs the job's agent once, records the run and sends the job's notification. */
	private void run(ScheduledAgentJob job, String executionId) {
		long start = System.currentTimeMillis();
		AgentResponse response = null;
		String error = null;
		try {
			BaseAgent agent = AgentRegistry.getInstance().getAgent(job.getAgentName());
			if (agent == null) {
				error = "No agent named " + job.getAgentName();
			} else {
				AgentConfig config = agent.getConfig();
				// An agent without a configuration runs with a null user id and name.
				AgentExecutionContext context = AgentExecutionContext.forScheduledExecution(
						config != null ? config.getAgentUserId() : null, config != null ? config.getAgentUserName() : null);
				context.setExecutionId(executionId);
				// A non-empty collection list takes precedence over the single collection.
				if (job.getCollections() != null && !job.getCollections().isEmpty()) {
					context.setCollections(job.getCollections());
				} else if (job.getCollection() != null) {
					context.setCollection(job.getCollection());
				}
				response = agent.execute(job.getQuery(), context);
				if (!response.isSuccess()) {
					error = response.getErrorMessage();
				}
			}
		} catch (Exception e) {
			// Falls back to the class name for exceptions without a message, so error is never
			// null after a throw and the run counts as failed.
			error = e.getMessage() != null ? e.getMessage() : e.getClass().getName();
			logger.error("Scheduled agent job " + job.getId() + " failed: " + error, e);
		}
		boolean success = error == null;
		// The job's own record is updated first, the store second and the notification last.
		job.recordRun(success, executionId, error);
		String output = response != null ? response.getResponse() : null;
		try {
			AgentExecutionRecord record = new AgentExecutionRecord();
			record.setExecutionId(executionId);
			record.setAgentName(job.getAgentName());
			record.setQuery(job.getQuery());
			// The output is stored only when the job asks for it, but the notification always gets
			// it.
			record.setResponse(job.isStoreOutput() ? output : null);
			record.setStatus(success ? AgentResponse.Status.SUCCESS.name() : AgentResponse.Status.FAILED.name());
			record.setDurationMs(System.currentTimeMillis() - start);
			record.setTokensUsed(response != null ? response.getTokensUsed() : 0);
			record.setErrorMessage(error);
			// Only the single collection is recorded, even when the run used the collection list.
			record.setCollection(job.getCollection());
			record.setSourcesCount(response != null && response.getSources() != null ? response.getSources().size() : 0);
			record.setScheduled(true);
			record.setScheduleId(job.getId());
			AgentExecutionStore.getInstance().saveExecution(record);
		} catch (RuntimeException | LinkageError e) {
			logger.error("The run " + executionId + " of job " + job.getId() + " was not recorded: " + e.getMessage());
		}
		AgentNotificationService.getInstance().notifyJobResult(job, executionId, success, output, error);
	}
}
