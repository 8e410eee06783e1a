/*
 * Job state kept in three flags and an error, each read and written under the object's own lock so
 * threads see consistent values. start sets everything fresh; finish, cancel and error each clear
 * running and differ only in what else they record.
 */
package com.valrorio.meridian.internal.util;

/**
 * State of a job: started, then finished, cancelled or failed. isStarted stays true once started;
 * isRunning only until the job ends; isDone only after it finished.
 */
public class RunningStatus {

	private boolean started;
	private boolean running;
	private boolean done;
	private Throwable error;

	public RunningStatus() {
	}

	/**
	 * Passing true is the same as constructing and then calling start.
	 */
	public RunningStatus(boolean startedRunning) {
		if (startedRunning) {
			start();
		}
	}

	public synchronized void start() {
		started = true;
		running = true;
		// done and the error are cleared so a restarted job no longer reads as finished.
		done = false;
		error = null;
	}

	public synchronized void finish() {
		running = false;
		done = true;
	}

	/**
	 * Leaves done as it was, so cancelling after finish still reads as done.
	 */
	public synchronized void cancel() {
		running = false;
	}

	/**
	 * done stays false, so a failed job does not read as done.
	 */
	public synchronized void error(Throwable t) {
		running = false;
		error = t;
	}

	public synchronized boolean isStarted() {
		return started;
	}

	public synchronized boolean isRunning() {
		return running;
	}

	public synchronized boolean isDone() {
		return done;
	}
}
