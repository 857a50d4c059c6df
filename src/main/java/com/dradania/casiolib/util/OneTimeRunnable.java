package com.dradania.casiolib.util;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A task that runs at most once, however many paths (a result, a timeout) call run(); cancel()
 * keeps it from running at all.
 */
public abstract class OneTimeRunnable implements Runnable {

    private final AtomicBoolean mDone = new AtomicBoolean(false);

    /** The work, run on the first call of run() unless cancelled before. */
    public abstract void runTask();

    @Override
    public final void run() {
        if (mDone.compareAndSet(false, true)) {
            runTask();
        }
    }

    public void cancel() {
        mDone.set(true);
    }
}
