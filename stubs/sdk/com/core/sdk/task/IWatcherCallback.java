/* Small replacement of the in-house SDK (com.core.sdk), written from the app's calls. */
package com.core.sdk.task;

/**
 * Watcher of tasks run by {@link TaskService}, added with {@link TaskService#addWatcher} (one task
 * id, or every task) or given with the {@link TaskEvent}. All calls arrive on the UI thread.
 *
 * @param <T> type of the task's result
 */
public interface IWatcherCallback<T> {

	/** A kind code of the watcher, free for the implementer. */
	int getType();

	/** True once the watcher is gone (e.g. its activity destroyed); it is then dropped and told nothing more. */
	boolean isDisabled();

	/** The task was created and put in the poll map. */
	void onCreated(Task task);

	/** The task ended with this result. */
	void onSuccess(String taskId, T result);

	/** The task ended with this error. */
	void onError(String taskId, Throwable error);

	/** The task published progress. */
	void onProgressUpdate(String taskId, Task.Progress progress);

	/** The task was cancelled (before or while running). */
	void onCanceled(String taskId);

	/** The task's status went from {@code oldStatus} to {@code newStatus}. */
	void onStatusChanged(String taskId, Task task, Task.Status newStatus, Task.Status oldStatus);
}
