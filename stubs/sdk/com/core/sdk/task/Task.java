/* Small replacement of the in-house SDK (com.core.sdk), written from the app's calls. */
package com.core.sdk.task;

import com.core.sdk.core.MessageSendListener;
import com.core.sdk.ui.adapter.AdapterEntity;

import java.io.Serializable;
import java.util.Map;

/**
 * A background job run by {@link TaskService}. The service creates it by reflection (public no-arg
 * constructor) from a {@link TaskEvent}, gives it its id, name, parameters and a sender, and runs
 * {@link #doInBackground()} on a worker thread. A running task should poll {@link #getStatus()} and
 * stop (e.g. throw {@link java.util.concurrent.CancellationException}) once it is
 * {@link Status#CANCELED}.
 */
public abstract class Task implements AdapterEntity {

	/** Life of a task: waiting in the queue, running, then one of the three ends. */
	public enum Status {
		WAITING, RUNNING, SUCCESS, CANCELED, ERROR_STOPED
	}

	/** Progress of a task: current and total amounts and the percentage (scale). */
	public static class Progress implements Serializable {

		private static final long serialVersionUID = 1L;

		private int current;
		private int total;
		private int scale;

		public int getCurrent() {
			return current;
		}

		public void setCurrent(int current) {
			this.current = current;
		}

		public int getTotal() {
			return total;
		}

		public void setTotal(int total) {
			this.total = total;
		}

		/** Percent done, 0 to 100. */
		public int getScale() {
			return scale;
		}

		public void setScale(int scale) {
			this.scale = scale;
		}
	}

	private String id;
	private String name;
	private Map<String, Serializable> params;
	private MessageSendListener sender;
	volatile Status status = Status.WAITING;
	private volatile Progress progress;

	/**
	 * The work; its return value goes to the watchers' onSuccess.
	 */
	protected abstract Object doInBackground() throws Exception;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/** The parameters given with the event. */
	public Map<String, Serializable> getParams() {
		return params;
	}

	/** Sends events on the application's bus on behalf of the task. */
	public MessageSendListener getSender() {
		return sender;
	}

	public Status getStatus() {
		return status;
	}

	/** The last progress published, null before any. */
	public Progress getProgress() {
		return progress;
	}

	/** Publishes progress to the task's watchers. */
	protected void setProgress(Progress progress) {
		this.progress = progress;
		TaskService.publishProgress(this, progress);
	}

	void init(String id, String name, Map<String, Serializable> params, MessageSendListener sender) {
		this.id = id;
		this.name = name;
		this.params = params;
		this.sender = sender;
	}
}
