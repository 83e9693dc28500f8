/*
 * Runs doInBackground once on a newly created named thread, and lets any thread cancel it before
 * or during the run. The caller and the worker share the two volatile flags. execute and cancel
 * read and set them under the object's lock, so a task starts at most once and is cancelled at
 * most once. The result of doInBackground is thrown away, and there is no progress or completion
 * callback.
 */
package com.ellaza.android.net;

/**
 * 在自己的工作线程中执行doInBackground的异步任务，调用线程不需要Looper。
 * 执行前或执行中都可取消，取消时立即调用onCancelled。
 */
public abstract class AsyncTaskEx<Params, Progress, Result> {
    /** 工作线程名称 */
    private final String mTag;
    private volatile boolean mCancelled = false;
    private volatile boolean mFinished = false;
    private Thread mThread;

    /**
     * @param tag 工作线程的名称
     */
    public AsyncTaskEx(String tag) {
        mTag = tag;
    }

    protected abstract Result doInBackground(Params... params);

    /**
     * 取消时在调用cancel的线程中执行
     */
    protected void onCancelled() {
    }

    /**
     * 启动工作线程执行doInBackground。每个任务只能执行一次；已取消的任务不再执行。
     */
    public final AsyncTaskEx<Params, Progress, Result> execute(final Params... params) {
        // The check and assignment of mThread are locked together, so two concurrent execute calls
        // cannot both create a thread.
        synchronized (this) {
            if (mThread != null) {
                throw new IllegalStateException("Cannot execute task: the task has already been executed.");
            }
            mThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A task cancelled between execute and the thread starting skips
                        // doInBackground entirely.
                        if (!mCancelled) {
                            doInBackground(params);
                        }
                    } finally {
                        // Set even when doInBackground throws, so a later cancel returns false.
                        mFinished = true;
                    }
                }
            }, mTag == null ? "AsyncTaskEx" : mTag);
        }
        mThread.start();
        return this;
    }

    /**
     * @param mayInterruptIfRunning 为true时中断正在执行的工作线程（在工作线程内调用时不中断自己）
     * @return 已取消或已执行完时返回false
     */
    public boolean cancel(boolean mayInterruptIfRunning) {
        Thread thread;
        synchronized (this) {
            // Only the first cancel before completion succeeds; later calls, or a call after the
            // work has ended, return false without calling onCancelled.
            if (mCancelled || mFinished) {
                return false;
            }
            mCancelled = true;
            thread = mThread;
        }
        // Before execute the thread is null, so nothing is interrupted; the worker never
        // interrupts itself.
        if (mayInterruptIfRunning && thread != null && thread != Thread.currentThread()) {
            thread.interrupt();
        }
        // Runs on the cancelling thread, outside the lock, possibly while doInBackground is still
        // running.
        onCancelled();
        return true;
    }

    public boolean isCancelled() {
        return mCancelled;
    }
}
