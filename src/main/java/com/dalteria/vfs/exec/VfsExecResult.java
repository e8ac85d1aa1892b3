package com.dalteria.vfs.exec;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * Result of a VFS script run.
 *
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class VfsExecResult {
	private boolean success;
	private int exitCode;
	private boolean timedOut;
	private long durationMs;
	private String stdout;
	private String stderr;
	private boolean stdoutTruncated;
	private boolean stderrTruncated;
	private List<String> outputs = new ArrayList<String>();
	private String error;

	/**
	 * @return the success
	 */
	public boolean isSuccess() {
		return success;
	}

	/**
	 * @param success the success to set
	 */
	public void setSuccess(boolean success) {
		this.success = success;
	}

	/**
	 * @return the exitCode
	 */
	public int getExitCode() {
		return exitCode;
	}

	/**
	 * @param exitCode the exitCode to set
	 */
	public void setExitCode(int exitCode) {
		this.exitCode = exitCode;
	}

	/**
	 * @return the timedOut
	 */
	public boolean isTimedOut() {
		return timedOut;
	}

	/**
	 * @param timedOut the timedOut to set
	 */
	public void setTimedOut(boolean timedOut) {
		this.timedOut = timedOut;
	}

	/**
	 * @return the durationMs
	 */
	public long getDurationMs() {
		return durationMs;
	}

	/**
	 * @param durationMs the durationMs to set
	 */
	public void setDurationMs(long durationMs) {
		this.durationMs = durationMs;
	}

	/**
	 * @return the stdout
	 */
	public String getStdout() {
		return stdout;
	}

	/**
	 * @param stdout the stdout to set
	 */
	public void setStdout(String stdout) {
		this.stdout = stdout;
	}

	/**
	 * @return the stderr
	 */
	public String getStderr() {
		return stderr;
	}

	/**
	 * @param stderr the stderr to set
	 */
	public void setStderr(String stderr) {
		this.stderr = stderr;
	}

	/**
	 * @return the stdoutTruncated
	 */
	public boolean isStdoutTruncated() {
		return stdoutTruncated;
	}

	/**
	 * @param stdoutTruncated the stdoutTruncated to set
	 */
	public void setStdoutTruncated(boolean stdoutTruncated) {
		this.stdoutTruncated = stdoutTruncated;
	}

	/**
	 * @return the stderrTruncated
	 */
	public boolean isStderrTruncated() {
		return stderrTruncated;
	}

	/**
	 * @param stderrTruncated the stderrTruncated to set
	 */
	public void setStderrTruncated(boolean stderrTruncated) {
		this.stderrTruncated = stderrTruncated;
	}

	/**
	 * @return VFS outputs
	 */
	public List<String> getOutputs() {
		return outputs;
	}

	/**
	 * @param outputs the outputs to set
	 */
	public void setOutputs(List<String> outputs) {
		this.outputs = outputs;
	}

	/**
	 * @return the error
	 */
	public String getError() {
		return error;
	}

	/**
	 * @param error the error to set
	 */
	public void setError(String error) {
		this.error = error;
	}
}
