/*
 * Runs the OpenSearch server of a home folder as a child process of this JVM and stops it again.
 * start, stop and isRunning share the object lock, so they never overlap. process holds the child
 * between calls and is cleared by stop, so a later start launches a fresh server.
 */
package com.dalteria.service;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

/**
 * Starts and stops the local OpenSearch server installed in the configured elastic home.
 */
public class Elastic {

	private static final SBLogger logger = LogManager.getLogger(Elastic.class.getName());
	private static final long STOP_TIMEOUT_SECONDS = 60;

	private final String home;
	private Process process;

	public Elastic(String home) {
		this.home = home;
	}

	/** Starts <home>/bin/opensearch unless it is already running; its output goes to <home>/logs/console.log. */
	public synchronized void start() {
		// A process that has already exited no longer counts as running, so start launches a new
		// one.
		if (isRunning()) {
			return;
		}
		File dir = new File(home);
		// Windows uses the .bat start script and other systems the shell script; a missing script
		// fails before anything is launched.
		boolean windows = System.getProperty("os.name").toLowerCase().startsWith("windows");
		File script = new File(dir, "bin" + File.separator + (windows ? "opensearch.bat" : "opensearch"));
		if (!script.isFile()) {
			throw new IllegalStateException("OpenSearch start script not found: " + script);
		}
		File logs = new File(dir, "logs");
		logs.mkdirs();
		try {
			// stderr is merged into stdout and both are appended to console.log, so the output of
			// earlier runs is kept.
			process = new ProcessBuilder(script.getAbsolutePath()).directory(dir).redirectErrorStream(true)
					.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(logs, "console.log"))).start();
			logger.info("OpenSearch started from " + dir + " (pid " + process.pid() + ")");
		} catch (IOException e) {
			throw new IllegalStateException("OpenSearch could not be started from " + dir, e);
		}
	}

	/** Stops the started server (and its child processes), forcibly when it does not end in time. */
	public synchronized void stop() {
		if (process == null) {
			return;
		}
		ProcessHandle handle = process.toHandle();
		// Child processes are signalled along with the started process itself, since the start
		// script may spawn the server as a separate process.
		handle.descendants().forEach(ProcessHandle::destroy);
		handle.destroy();
		try {
			// Waits up to 60 s for a normal exit, then kills the children and the process forcibly
			// and waits up to another 60 s.
			if (!process.waitFor(STOP_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
				handle.descendants().forEach(ProcessHandle::destroyForcibly);
				handle.destroyForcibly();
				process.waitFor(STOP_TIMEOUT_SECONDS, TimeUnit.SECONDS);
			}
			logger.info("OpenSearch stopped");
		} catch (InterruptedException e) {
			// Restores the interrupt flag; the finally block still clears process.
			Thread.currentThread().interrupt();
		} finally {
			process = null;
		}
	}

	private synchronized boolean isRunning() {
		return process != null && process.isAlive();
	}
}
