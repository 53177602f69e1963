/* Small replacement of the in-house SDK (com.core.sdk), written from the app's calls. */
package com.core.sdk.task;

import com.core.sdk.core.BaseEvent;
import com.core.sdk.core.Location;

import java.io.Serializable;
import java.util.HashMap;

/**
 * An order for {@link TaskService}, sent to {@link TaskService#LOCATION} on the application's bus.
 * The operator flags are a sum of {@link #OPERATOR_CREATE}, {@link #OPERATOR_START},
 * {@link #OPERATOR_CANCEL} and {@link #OPERATOR_WATCH}: 22 creates, starts and watches a task, 8
 * cancels the task with the id.
 */
public class TaskEvent extends BaseEvent {

	/** Create the task of {@link #getClazz()} under the id, unless one is already there. */
	public static final int OPERATOR_CREATE = 2;
	/** Run the task with the id. */
	public static final int OPERATOR_START = 4;
	/** Cancel the task with the id. */
	public static final int OPERATOR_CANCEL = 8;
	/** Add the event's watcher to the task with the id. */
	public static final int OPERATOR_WATCH = 16;

	private String taskId;
	private String taskName;
	private Class<? extends Task> clazz;
	private int operatorFlags;
	private HashMap<String, Serializable> params;
	private int maxRetryCount;
	private IWatcherCallback<?> watcher;

	public TaskEvent(Location to) {
		super(to, 0);
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public Class<? extends Task> getClazz() {
		return clazz;
	}

	public void setClazz(Class<? extends Task> clazz) {
		this.clazz = clazz;
	}

	public int getOperatorFlags() {
		return operatorFlags;
	}

	public void setOperatorFlags(int operatorFlags) {
		this.operatorFlags = operatorFlags;
	}

	/** Flags of the caller; the service does not read them, so they are not kept. */
	public void setTaskFlags(int taskFlags) {
	}

	public HashMap<String, Serializable> getParams() {
		return params;
	}

	public void setParams(HashMap<String, Serializable> params) {
		this.params = params;
	}

	/** How many more times a failed run is repeated (0: none). */
	public int getMaxRetryCount() {
		return maxRetryCount;
	}

	public void setMaxRetryCount(int maxRetryCount) {
		this.maxRetryCount = maxRetryCount;
	}

	public IWatcherCallback<?> getWatcher() {
		return watcher;
	}

	public <T> void setWatcher(IWatcherCallback<T> watcher) {
		this.watcher = watcher;
	}
}
