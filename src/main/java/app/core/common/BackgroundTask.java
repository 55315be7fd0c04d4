/*
 * Runs a task's doInBackground on a shared worker pool and hands its result back on the main
 * thread. execute runs onPreExecute at once on the calling thread, then queues the work, and the
 * result is posted through a main-looper Handler.
 */
package app.core.common;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground on a worker thread, with onPreExecute before it and onPostExecute after it
 * on the main thread. A cancelled task skips onPostExecute.
 */
public abstract class BackgroundTask<Params, Progress, Result> {

    public enum TaskStatus { PENDING, RUNNING, FINISHED }

    /**
     * Shared by every task, so at most four run at once; further tasks wait in the pool's queue.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(4);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private volatile TaskStatus status = TaskStatus.PENDING;
    private volatile boolean cancelled;

    public final TaskStatus getStatus() {
        return status;
    }

    /**
     * Only sets the flag: a running doInBackground is not interrupted, mayInterrupt is ignored,
     * and the call returns true every time.
     */
    public final boolean cancel(boolean mayInterrupt) {
        cancelled = true;
        return true;
    }

    public final boolean isCancelled() {
        return cancelled;
    }

    @SafeVarargs
    public final BackgroundTask<Params, Progress, Result> execute(final Params... params) {
        // Each instance runs once; a second execute, even after the first has finished, throws.
        if (status != TaskStatus.PENDING) {
            throw new IllegalStateException("A task runs once");
        }
        status = TaskStatus.RUNNING;
        onPreExecute();
        // A cancel from onPreExecute ends the task here, with no background work and no
        // onPostExecute.
        if (cancelled) {
            status = TaskStatus.FINISHED;
            return this;
        }
        EXECUTOR.execute(() -> {
            final Result result = doInBackground(params);
            // FINISHED is set on the main thread even for a cancelled task; if doInBackground
            // throws, nothing is posted and status stays RUNNING.
            MAIN.post(() -> {
                status = TaskStatus.FINISHED;
                if (!cancelled) {
                    onPostExecute(result);
                }
            });
        });
        return this;
    }

    public void onPreExecute() {
    }

    public abstract Result doInBackground(Params... params);

    public void onProgressUpdate(Progress... values) {
    }

    public void onPostExecute(Result result) {
    }
}
