package com.fenrovia.engine;

/**
 * A worker thread that sleeps until {@link #hasWork()} reports work, does one unit of it with
 * {@link #doWork()}, and runs {@link #afterRun()} once interrupted. Subclasses wake it with notify() on this
 * object.
 */
public abstract class PausableThread extends Thread {

	public enum ThreadPriority {
		/**
		 * (1 + 5) / 2 = 3.
		 */
		BELOW_NORMAL((Thread.MIN_PRIORITY + Thread.NORM_PRIORITY) / 2);

		final int priority;

		ThreadPriority(int priority) {
			this.priority = priority;
		}
	}

	protected PausableThread() {
		// Daemon, so this thread never keeps the process alive.
		setDaemon(true);
	}

	@Override
	public final void run() {
		// Set here rather than in the constructor, so the subclass's overrides run once it is
		// fully built.
		setName(getThreadName());
		setPriority(getThreadPriority().priority);
		while (!isInterrupted()) {
			try {
				synchronized (this) {
					// The loop waits again after a wakeup with no work, and stops waiting once
					// interrupted.
					while (!isInterrupted() && !hasWork()) {
						wait();
					}
				}
				// An interrupt that arrives after the wait skips the work.
				if (!isInterrupted()) {
					doWork();
				}
			} catch (InterruptedException e) {
				// Catching the exception cleared the interrupt flag. Setting it again ends the
				// outer loop, so afterRun still runs.
				interrupt();
			}
		}
		afterRun();
	}

	/**
	 * Runs once after the loop ends.
	 */
	protected void afterRun() {
	}

	/**
	 * Does one unit of work.
	 */
	protected abstract void doWork() throws InterruptedException;

	/**
	 * @return the name of this thread.
	 */
	protected abstract String getThreadName();

	/**
	 * @return the priority of this thread.
	 */
	protected abstract ThreadPriority getThreadPriority();

	/**
	 * @return whether there is work to do.
	 */
	protected abstract boolean hasWork();
}
