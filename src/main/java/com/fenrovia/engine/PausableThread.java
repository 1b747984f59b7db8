package com.fenrovia.engine;

/**
 * A worker thread that sleeps until {@link #f()} reports work, does one unit of it with
 * {@link #c()}, and runs {@link #b()} once interrupted. Subclasses wake it with notify() on this
 * object.
 */
public abstract class PausableThread extends Thread {

	public enum ThreadPriority {
		BELOW_NORMAL((Thread.MIN_PRIORITY + Thread.NORM_PRIORITY) / 2);

		final int priority;

		ThreadPriority(int priority) {
			this.priority = priority;
		}
	}

	protected PausableThread() {
		setDaemon(true);
	}

	@Override
	public final void run() {
		setName(d());
		setPriority(e().priority);
		while (!isInterrupted()) {
			try {
				synchronized (this) {
					while (!isInterrupted() && !f()) {
						wait();
					}
				}
				if (!isInterrupted()) {
					c();
				}
			} catch (InterruptedException e) {
				interrupt();
			}
		}
		b();
	}

	/**
	 * Runs once after the loop ends.
	 */
	protected void b() {
	}

	/**
	 * Does one unit of work.
	 */
	protected abstract void c() throws InterruptedException;

	/**
	 * @return the name of this thread.
	 */
	protected abstract String d();

	/**
	 * @return the priority of this thread.
	 */
	protected abstract ThreadPriority e();

	/**
	 * @return whether there is work to do.
	 */
	protected abstract boolean f();
}
