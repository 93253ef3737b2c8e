/*
 * Runs a Looper on a new thread and lets other threads queue messages or runnables to it through
 * its Handler. start blocks on the semaphore until run has created the handler, so callers see a
 * started thread only after the handler exists. Every send and post checks handler under the lock
 * and returns false once it is null, which both quit and fini set. Subclasses override
 * handleMessage, init2 and fini, which run on the worker thread.
 */
package com.syrovia.common;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 工作线程基类
 */
public abstract class WorkThread implements Runnable {
	private static Logger LOG = Logger.getLogger("DzWorkThread");

	// 运行该工作线程
	public final boolean start(int num) {
		Thread mThread = new Thread(this);
		mThread.setPriority(Thread.NORM_PRIORITY + 3);
		mThread.start();

		// 等待...
		lock.acquire();
		// 返回线程启动状态
		return isRunning();
	}

	// 线程是否正在运行
	public boolean isRunning() {
		synchronized (lock) {
			return (handler != null);
		}
	}

	/**
	 * 添加信息到消息队列，并同步锁定，确认消息队列创建
	 */
	private boolean sendMessageSafely(Message msg) {
		if (msg == null) {
			return false;
		}

		synchronized (lock) {
			if (handler == null) {
				return false; // 线程没有运行
			} else {
				return handler.sendMessage(msg);
			}
		}
	}

	// 将消息添加到消息队列的最前面
	public final boolean sendMessageAtFront(Message msg) {
		if (msg == null) {
			return false;
		}

		synchronized (lock) {
			if (handler == null) {
				return false; // 线程没有运行
			} else {
				return handler.sendMessageAtFrontOfQueue(msg);
			}
		}
	}

	// 直接发送消息
	public final boolean sendEmpty(int what) {
		synchronized (lock) {
			if (handler == null) {
				return false; // 线程没有运行
			} else {
				// The message is taken from the handler under the lock and then queued through
				// sendMessageSafely, which takes the same monitor again; Java monitors are
				// reentrant, so this does not block.
				return sendMessageSafely(handler.obtainMessage(what));
			}
		}
	}

	// 发送消息码及对应的值
	public final boolean sendValue(int what, int value) {
		synchronized (lock) {
			if (handler == null) {
				return false; // 线程没有运行
			} else {
				// value goes into arg1, and arg2 is always 0.
				return sendMessageSafely(handler.obtainMessage(what, value, 0));
			}
		}
	}

	// 发送消息及对应的消息对象
	public final boolean sendObject(int what, Object obj) {
		synchronized (lock) {
			if (handler == null) {
				return false; // 线程没有运行
			} else {
				return sendMessageSafely(handler.obtainMessage(what, obj));
			}
		}
	}

	// 发送消息及对应的值和对象
	public final boolean sendWithArg(int what, int arg, Object obj) {
		synchronized (lock) {
			if (handler == null) {
				return false; // 线程没有运行
			} else {
				return sendMessageSafely(handler.obtainMessage(what, arg, 0, obj));
			}
		}
	}

	// 将可运行对象添加到消息队列
	public final boolean post(Runnable r) {
		synchronized (lock) {
			if (handler == null) {
				return false; // 线程没有运行
			} else {
				return handler.post(r);
			}
		}
	}

	public final boolean postDelayed(Runnable r, long delayMillis) {
		synchronized (lock) {
			if (handler == null) {
				return false; // 线程没有运行
			} else {
				return handler.postDelayed(r, delayMillis);
			}
		}
	}

	// 移除消息队列中所有的消息
	public final void clearMessages() {
		synchronized (lock) {
			if (handler == null) {
				return; // 线程没有运行
			} else {
				handler.removeCallbacksAndMessages(null);
			}
		}
	}

	// 移除消息队列中的消息
	public final void removeCallback(Runnable r) {
		synchronized (lock) {
			if (handler == null) {
				return; // 线程没有运行
			} else {
				handler.removeCallbacks(r);
			}
		}
	}

	// 通知线程退出消息队列
	public void quit() {
		boolean waitQuit = true;

		synchronized (lock) {
			if (handler == null) {
				return; // 线程没有运行
			} else {
				// 等待线程完成已添加到线程中的消息，然后退出消息队列
				if (waitQuit) {
					// Quitting through a posted runnable lets messages already in the queue run
					// first. handler is cleared at once, so sends made after quit return false
					// even while the loop drains.
					final Looper looper = handler.getLooper();
					handler.post(new Runnable() {
						@Override
						public final void run() {
							looper.quit();
						}
					});
				} else {
					handler.getLooper().quit();
				}
			}

			// 表示线程已退出
			handler = null;
		}
	}

	// 处理来自线程消息队列中的消息
	protected boolean handleMessage(Message msg) {
		// Returning false lets the Handler fall back to its own handleMessage.
		return false;
	}

	// 完成后续的初始化（在锁信号发布后执行）
	protected void init2() {
		LOG.verbose("WorkThread.init2()");
	}

	// 完成终结操作（消息队列退出后执行）
	protected void fini() {
		// 退出消息队列
		synchronized (lock) {
			handler = null;
		}

		LOG.verbose("WorkThread.fini()");
	}

	// 当前消息队列对应的消息处理器（在子线程运行有效）
	protected Handler handler = null;
	// 线程锁
	protected final Semaphore lock = new Semaphore();

	@Override
	public void run() {
		// prepare must come before new Handler, which binds to this thread's looper. Releasing the
		// lock only after the handler is set is what makes start return true. Messages sent during
		// init2 wait in the queue until the loop begins.
		Looper.prepare();

		LOG.verbose("WorkThread.init()");

		handler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				return WorkThread.this.handleMessage(msg);
			}
		});

		lock.release(); // 线程已启动

		// 完成一些初始化工作
		init2();

		// 处理消息队列（如果没有消息，线程会在此处等待，直到调用 Looper.quit）
		Looper.loop();

		// 完成终结操作
		fini();
	}
}
