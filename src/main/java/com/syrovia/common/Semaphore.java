package com.syrovia.common;

/**
 * 信号对象。
 * <p>信号可以通过 {@link Semaphore#acquire()} 或者 {@link Semaphore#acquire(long)} 函数等待信号到来。</p>
 * <p>信号可以通过 {@link Semaphore#signal()} 或者 {@link Semaphore#release()} 函数设置成有信号的。</p>
 */
public final class Semaphore {
	/**
	 * Starts at 0, so acquire() blocks until release() or signal() is called.
	 */
	private int permits;

	/**
	 * 等待直到该信号有信号。
	 * @return 若获得信号则返回true；被唤醒后仍无信号或等待被中断则返回false。
	 */
	public synchronized boolean acquire() {
		try {
			// Waits only once. A spurious wakeup, or a permit taken by another thread woken by the
			// same notifyAll, returns false instead of waiting again.
			if (permits <= 0) super.wait();
			if (permits <= 0) return false;
			--permits;
			return true;
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 等待直到该信号有信号或者超过最大等待时间。
	 * @param timeout 最大的等待时间；单位为毫秒。
	 * @return 若该信号有信号则返回true；否则返回false。
	 */
	public synchronized boolean acquire(long timeout) {
		try {
			if (permits <= 0) super.wait(timeout);
			if (permits <= 0) return false;
			--permits;
			return true;
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 释放该信号。
	 * <p>若该信号未有信号，则将该信号置为有信号并唤醒等待的线程；否则信号数加1。</p>
	 */
	public synchronized void release() {
		// release() adds a permit, while signal() only raises the count to 1. A signal() with
		// permits already present adds nothing.
		if (permits > 0) ++permits;
		else {
			permits = 1;
			notifyAll();
		}
	}

	/**
	 * 立即唤醒该信号。
	 * <p>若该信号未有信号，则将该信号置为有信号并唤醒「等待该信号」的线程；否则不做任何操作。</p>
	 */
	public synchronized void signal() {
		if (permits <= 0) {
			permits = 1;
			notifyAll(); 
		}
	}
}
