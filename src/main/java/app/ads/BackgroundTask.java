/*
 * Runs one unit of work off the main thread and hands its result back on the main thread.
 * executeWith posts to the main looper, where onPreExecute runs and the work is queued on a
 * private single-thread daemon executor. doInBackground runs there, and its result (null if it
 * threw) is posted back for onPostExecute. After cancel shuts the executor down, later executions
 * return silently, so subclasses that cancel in onPostExecute run only once.
 */
package app.ads;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

public abstract class BackgroundTask {

    private final int poolSize;
    private final Handler handler;
    private final ExecutorService executor;

    protected BackgroundTask() {
        this(5);
    }

    /**
     * poolSize is used only as the worker thread's priority. Thread.setPriority rejects values
     * outside 1 to 10, so such a value fails when the executor first creates its thread.
     */
    protected BackgroundTask(final int poolSize) {
        this.poolSize = poolSize;
        this.executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(final Runnable r) {
                Thread t = new Thread(r);
                t.setDaemon(true);
                t.setPriority(poolSize);
                return t;
            }
        });
        this.handler = new Handler(Looper.getMainLooper());
    }

    public boolean isStopped() {
        return executor == null || executor.isTerminated() || executor.isShutdown();
    }

    public Handler getHandler() {
        return handler;
    }

    protected abstract Object doInBackground(final Object param);

    protected void onPreExecute() {}

    protected abstract void onPostExecute(final Object result);

    public void execute() {
        executeWith(null);
    }

    public void executeWith(final Object param) {
        // Even on the main thread this is posted, so onPreExecute runs in a later loop pass, never
        // inside the caller.
        getHandler().post(() -> submitWork(param));
    }

    private void submitWork(final Object param) {
        if (isStopped())
            return;
        onPreExecute();
        try {
            executor.execute(() -> computeAndDeliver(param));
        } catch (RejectedExecutionException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void computeAndDeliver(final Object param) {
        Object result = null;
        try {
            result = doInBackground(param);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        final Object finalResult = result;
        // This is posted even if cancel ran meanwhile, so a task that had already started can
        // still reach onPostExecute.
        getHandler().post(() -> deliverResult(finalResult));
    }

    private void deliverResult(final Object result) {
        onPostExecute(result);
    }

    public void cancel() {
        if (executor != null)
            executor.shutdownNow();
    }

}
