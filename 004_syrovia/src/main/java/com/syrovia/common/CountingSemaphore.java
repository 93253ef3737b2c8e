/*
 * Guards a permit count with this object's own monitor: acquire calls take one permit and wait at
 * most once when none are left. release and signal add permits and wake all waiters.
 */
package com.syrovia.common;

/**
 * 计数信号量
 * 
 */
public final class CountingSemaphore {
	/**
	 * Starts at zero, so an acquire made before any release or signal waits.
	 */
	private int permits;

	/**
	 * 获取信号量，如果信号量不存在将会一直等待
	 * 
	 * @return TRUE：获取信号量成功；FALSE：获取信号量失败。
	 */
	public final synchronized boolean acquire() {
		try {
			if (permits <= 0)
				super.wait();

			// The count is checked again after the single wait; if it is still zero or below, the
			// call returns false instead of waiting again.
			if (permits <= 0)
				return false;

			permits--;
			return true;
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}
		return false;
	}

	/**
	 * 获取信号量，如果信号量不存在将会等待指定时间
	 * 
	 * @param timeout
	 *            等待的时长
	 * @return TRUE：获取信号量成功；FALSE：获取信号量失败。
	 */
	public final synchronized boolean acquireTimed(long timeout) {
		try {
			if (permits <= 0)
				super.wait(timeout);

			if (permits <= 0)
				return false;

			permits--;
			return true;
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}
		return false;
	}

	/**
	 * 释放信号量
	 */
	public final synchronized void release() {
		// A positive count simply grows by one. Zero or below is reset to 1 and wakes waiters, so
		// release from empty leaves exactly one permit.
		if (permits > 0) {
			permits++;
			return;
		}

		permits = 1;
		super.notifyAll();
	}

	/**
	 * 设置信号量为可获取状态
	 */
	public final synchronized void signal() {
		if (permits <= 0) {
			permits = 1;
			super.notifyAll();
		}
	}
}
