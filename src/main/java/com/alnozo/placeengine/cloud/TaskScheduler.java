package com.alnozo.placeengine.cloud;

import android.content.Context;

import java.util.Objects;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;

/**
 * Schedules API request tasks on a single-threaded executor.
 */
public final class TaskScheduler {

	/**
	 * Not assigned anywhere in this class.
	 */
	public static TaskScheduler instance;

	public ScheduledThreadPoolExecutor executor;

	public TaskScheduler(Context context) {
		createExecutor();
	}

	/**
	 * Any task still queued triggers cancelPendingWork and a fresh executor, so only the latest
	 * request survives. In-flight HTTP calls are also cancelled.
	 */
	public final void schedule(CloudClient.BaseCallback.ScheduledTask activeRequest, int delayMs) {
		// Re-create if previous one is explicitly destroyed
		if (executor.isShutdown())
			createExecutor();

		// If tasks are still queued, cancel them and accept the latest one
		if (executor.getQueue().size() >= 1) {
			cancelPendingWork();
			// After shutdownNow, the old executor would reject new tasks.
			createExecutor();
		}

		try {
			// On schedule, append a task to work queue
			executor.schedule(activeRequest, delayMs, TimeUnit.MILLISECONDS);
			executor.getQueue().size();
		} catch (RejectedExecutionException e) {
			Objects.toString(e.getCause());
		}
	}

	/**
	 * shutdownNow drops queued tasks and interrupts the running one. HTTP calls are cancelled only
	 * when a client exists.
	 */
	public final void cancelPendingWork() {
		executor.shutdownNow();
		if (CloudClient.primaryClient != null || CloudClient.secondaryClient != null) {
			OkHttpClient client = CloudClient.httpClient;
			if (client != null) {
				for (Call call : client.dispatcher().queuedCalls()) {
					call.cancel();
				}
				for (Call call : client.dispatcher().runningCalls()) {
					call.cancel();
				}
			}
		}
	}

	public final void createExecutor() {
		executor = new ScheduledThreadPoolExecutor(1);
	}
}
