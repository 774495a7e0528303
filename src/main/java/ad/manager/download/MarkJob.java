/*
 * Wraps the pool's work() in a running flag guarded by a lock, so cancel(next) can either run next
 * at once or leave it for run() to start once work() returns.
 */
package ad.manager.download;

/**
 * A job for the shared pool that can be stopped: cancel() clears isActive, and work() checks it
 * and returns. A job cancelled before the pool runs it does no work.
 */
abstract class MarkJob implements Runnable {

    volatile boolean isActive = true;

    /**
     * Both fields are guarded by this object's lock. mNext holds the follow-up that cancel(next)
     * left while work() was running.
     */
    private boolean mRunning;
    private Runnable mNext;

    public abstract void work();

    @Override
    public void run() {
        // The check and the running flag are set under one lock. A racing cancel(next) therefore
        // either sees the job running and defers next, or makes this check return before any work.
        synchronized (this) {
            if (!isActive) {
                return;
            }
            mRunning = true;
        }
        try {
            work();
        } finally {
            Runnable next;
            synchronized (this) {
                mRunning = false;
                next = mNext;
                mNext = null;
            }
            // next runs on the pool thread only after work() has ended, even if work() threw.
            if (next != null) {
                next.run();
            }
        }
    }

    public void cancel() {
        isActive = false;
    }

    /**
     * Cancels the job and runs next once its work has ended, at once if it isn't running.
     */
    public void cancel(Runnable next) {
        synchronized (this) {
            isActive = false;
            if (mRunning) {
                mNext = next;
                return;
            }
        }
        next.run();
    }
}
