/*
 * Starts AsyncTasks and plain runnables on AsyncTask's shared thread pool instead of the serial
 * default executor, so jobs run concurrently.
 */
package cn.com.ixvivo.campus.http;

import android.os.AsyncTask;

/**
 * Runs tasks on AsyncTask's thread pool, so several can run at once.
 */
public class RunAsyTask
{
	@SafeVarargs
	public static <P> void executeAsyncTask(AsyncTask<P, ?, ?> task, P... params)
	{
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}

	public static void executeRunable(Runnable runnable)
	{
		AsyncTask.THREAD_POOL_EXECUTOR.execute(runnable);
	}
}
