/* Small replacement of the in-house SDK (com.core.sdk), written from the app's calls. */
package com.core.sdk.task;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.core.sdk.core.BaseApplication;
import com.core.sdk.core.BaseEvent;
import com.core.sdk.core.BaseException;
import com.core.sdk.core.BaseMessage;
import com.core.sdk.core.Location;
import com.core.sdk.core.LogUtil;
import com.core.sdk.core.MessageHandListener;
import com.core.sdk.core.MessageSendListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs {@link Task}s off the UI thread on orders sent as {@link TaskEvent}s to {@link #LOCATION}.
 * <p>
 * Start it once with {@link #init(BaseApplication)}, which registers it on the application's bus
 * (its location is its class name). A task is created by reflection from the event's class, kept in
 * the poll map under its id while it waits or runs, and run on a worker thread. Watchers (of one
 * task id, or of all tasks) hear of its creation, status changes, progress and its end (success,
 * error or cancel), always on the UI thread; a watcher that reports itself disabled is dropped.
 */
public final class TaskService implements MessageHandListener {

	private static final String TAG = "TaskService";

	/** The bus address of the service. */
	public static final Location LOCATION = new Location(TaskService.class.getName());

	private static final TaskService instance = new TaskService();

	private static volatile BaseApplication application;

	/** Tasks waiting or running, by id, in creation order. */
	private static final Map<String, Task> pollTaskMap = new LinkedHashMap<String, Task>();

	private static final List<IWatcherCallback<?>> globalWatchers = new CopyOnWriteArrayList<IWatcherCallback<?>>();

	private static final Map<String, List<IWatcherCallback<?>>> taskWatchers = new HashMap<String, List<IWatcherCallback<?>>>();

	private static final ExecutorService executor = Executors.newFixedThreadPool(3, new ThreadFactory() {
		private int count = 0;

		@Override
		public synchronized Thread newThread(Runnable r) {
			Thread t = new Thread(r, "task-service-" + (++count));
			t.setDaemon(true);
			return t;
		}
	});

	private final MessageSendListener sender = new MessageSendListener() {
		@Override
		public void sendEvent(BaseEvent event) {
			if (event.getFrom() == null) {
				event.setFrom(LOCATION);
			}
			BaseApplication app = application;
			if (app == null) {
				LogUtil.w(TAG, "not initialised, event dropped");
				return;
			}
			try {
				app.sendEvent(event);
			} catch (BaseException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void sendMessage(Message message) {
			sendMessageDelayed(message, 0);
		}

		@Override
		public void sendEmptyMessage(int what) {
			sendEmptyMessageDelayed(what, 0);
		}

		@Override
		public void sendMessageDelayed(Message message, long delayMillis) {
			BaseApplication app = application;
			if (app != null) {
				app.sendMessageDelayed(new BaseMessage(LOCATION, message), delayMillis);
			}
		}

		@Override
		public void sendEmptyMessageDelayed(int what, long delayMillis) {
			Message msg = Message.obtain();
			msg.what = what;
			sendMessageDelayed(msg, delayMillis);
		}
	};

	private TaskService() {
	}

	/** Registers the service on the application's bus at {@link #LOCATION}; call once at start. */
	public static void init(BaseApplication app) {
		application = app;
		app.registerTtListener(instance);
	}

	/** Watches every task. */
	public static void addWatcher(Context context, IWatcherCallback<?> watcher) {
		if (watcher != null && !globalWatchers.contains(watcher)) {
			globalWatchers.add(watcher);
		}
	}

	/** Watches the task with the id {@code key} (now or later). */
	public static void addWatcher(Context context, IWatcherCallback<?> watcher, String key) {
		if (watcher == null || key == null) {
			return;
		}
		synchronized (taskWatchers) {
			List<IWatcherCallback<?>> list = taskWatchers.get(key);
			if (list == null) {
				list = new ArrayList<IWatcherCallback<?>>();
				taskWatchers.put(key, list);
			}
			if (!list.contains(watcher)) {
				list.add(watcher);
			}
		}
	}

	/** A copy of the waiting and running tasks, by id. */
	public static Map<String, Task> getPollTaskMap() {
		synchronized (pollTaskMap) {
			return new LinkedHashMap<String, Task>(pollTaskMap);
		}
	}

	/** True while the task with the id waits or runs. */
	public static boolean isExistsFromPollTaskMap(String id) {
		synchronized (pollTaskMap) {
			return id != null && pollTaskMap.containsKey(id);
		}
	}

	/** Carries out a {@link TaskEvent}: create, watch, start and/or cancel, as its operator flags say. */
	@Override
	public void executeEvent(BaseEvent event) {
		if (!(event instanceof TaskEvent)) {
			return;
		}
		TaskEvent evt = (TaskEvent) event;
		String id = evt.getTaskId();
		if (id == null) {
			LogUtil.w(TAG, "task event without id");
			return;
		}
		int flags = evt.getOperatorFlags();
		if ((flags & TaskEvent.OPERATOR_CANCEL) != 0) {
			cancel(id);
		}
		if ((flags & TaskEvent.OPERATOR_WATCH) != 0 && evt.getWatcher() != null) {
			addWatcher(null, evt.getWatcher(), id);
		}
		if ((flags & TaskEvent.OPERATOR_CREATE) != 0) {
			create(evt);
		}
		if ((flags & TaskEvent.OPERATOR_START) != 0) {
			start(id, evt.getMaxRetryCount());
		}
	}

	@Override
	public void executeMessage(Message message) {
	}

	private void create(TaskEvent evt) {
		String id = evt.getTaskId();
		Task task;
		synchronized (pollTaskMap) {
			if (pollTaskMap.containsKey(id)) {
				return;
			}
			if (evt.getClazz() == null) {
				LogUtil.w(TAG, "task event without class, id=" + id);
				return;
			}
			try {
				task = evt.getClazz().getDeclaredConstructor().newInstance();
			} catch (Exception e) {
				LogUtil.e(TAG, "cannot create task " + evt.getClazz().getName(), e);
				return;
			}
			Map<String, Serializable> params = evt.getParams();
			if (params == null) {
				params = new HashMap<String, Serializable>();
			}
			task.init(id, evt.getTaskName(), params, sender);
			pollTaskMap.put(id, task);
		}
		final Task created = task;
		notifyWatchers(task, new Notice() {
			@Override
			public void tell(IWatcherCallback<Object> w) {
				w.onCreated(created);
			}
		});
	}

	private static void start(String id, final int maxRetryCount) {
		final Task task;
		synchronized (pollTaskMap) {
			task = pollTaskMap.get(id);
		}
		if (task == null || task.status != Task.Status.WAITING) {
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				runTask(task, maxRetryCount);
			}
		});
	}

	/**
	 * Cancels the task with the id: a waiting task ends at once; a running one sees
	 * {@link Task.Status#CANCELED} in getStatus() and is reported cancelled when it returns.
	 */
	private static void cancel(String id) {
		Task task;
		synchronized (pollTaskMap) {
			task = pollTaskMap.get(id);
		}
		if (task == null) {
			return;
		}
		Task.Status old;
		synchronized (task) {
			old = task.status;
			if (old != Task.Status.WAITING && old != Task.Status.RUNNING) {
				return;
			}
			task.status = Task.Status.CANCELED;
		}
		statusChanged(task, Task.Status.CANCELED, old);
		if (old == Task.Status.WAITING) {
			finish(task, Task.Status.CANCELED, null, null);
		}
	}

	private static void runTask(final Task task, int maxRetryCount) {
		synchronized (task) {
			if (task.status != Task.Status.WAITING) {
				return;
			}
			task.status = Task.Status.RUNNING;
		}
		statusChanged(task, Task.Status.RUNNING, Task.Status.WAITING);
		Object result = null;
		Throwable error = null;
		for (int attempt = 0; ; attempt++) {
			try {
				result = task.doInBackground();
				error = null;
				break;
			} catch (Throwable t) {
				error = t;
				LogUtil.e(TAG, "task " + task.getId() + " failed, attempt " + (attempt + 1), t);
				if (t instanceof CancellationException || task.status == Task.Status.CANCELED
						|| attempt >= maxRetryCount) {
					break;
				}
			}
		}
		Task.Status old;
		Task.Status end;
		synchronized (task) {
			old = task.status;
			if (old == Task.Status.CANCELED || error instanceof CancellationException) {
				end = Task.Status.CANCELED;
			} else if (error != null) {
				end = Task.Status.ERROR_STOPED;
			} else {
				end = Task.Status.SUCCESS;
			}
			task.status = end;
		}
		if (end != old) {
			statusChanged(task, end, old);
		}
		finish(task, end, result, error);
	}

	/** Takes the task out of the poll map and tells the watchers how it ended. */
	private static void finish(final Task task, Task.Status end, final Object result, final Throwable error) {
		synchronized (pollTaskMap) {
			if (pollTaskMap.get(task.getId()) == task) {
				pollTaskMap.remove(task.getId());
			}
		}
		final String id = task.getId();
		Notice notice;
		if (end == Task.Status.SUCCESS) {
			notice = new Notice() {
				@Override
				public void tell(IWatcherCallback<Object> w) {
					w.onSuccess(id, result);
				}
			};
		} else if (end == Task.Status.CANCELED) {
			notice = new Notice() {
				@Override
				public void tell(IWatcherCallback<Object> w) {
					w.onCanceled(id);
				}
			};
		} else {
			notice = new Notice() {
				@Override
				public void tell(IWatcherCallback<Object> w) {
					w.onError(id, error);
				}
			};
		}
		notifyWatchers(task, notice);
	}

	private static void statusChanged(final Task task, final Task.Status newStatus, final Task.Status oldStatus) {
		notifyWatchers(task, new Notice() {
			@Override
			public void tell(IWatcherCallback<Object> w) {
				w.onStatusChanged(task.getId(), task, newStatus, oldStatus);
			}
		});
	}

	/** Called by {@link Task#setProgress(Task.Progress)}. */
	static void publishProgress(final Task task, final Task.Progress progress) {
		notifyWatchers(task, new Notice() {
			@Override
			public void tell(IWatcherCallback<Object> w) {
				w.onProgressUpdate(task.getId(), progress);
			}
		});
	}

	private interface Notice {
		void tell(IWatcherCallback<Object> watcher);
	}

	/** Tells the task's own watchers and the global ones, each once, on the UI thread. */
	private static void notifyWatchers(Task task, final Notice notice) {
		final List<IWatcherCallback<?>> targets = new ArrayList<IWatcherCallback<?>>();
		synchronized (taskWatchers) {
			List<IWatcherCallback<?>> list = taskWatchers.get(task.getId());
			if (list != null) {
				dropDisabled(list);
				targets.addAll(list);
			}
		}
		dropDisabled(globalWatchers);
		for (IWatcherCallback<?> w : globalWatchers) {
			if (!targets.contains(w)) {
				targets.add(w);
			}
		}
		if (targets.isEmpty()) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@SuppressWarnings("unchecked")
			@Override
			public void run() {
				for (IWatcherCallback<?> w : targets) {
					if (w.isDisabled()) {
						continue;
					}
					try {
						notice.tell((IWatcherCallback<Object>) w);
					} catch (RuntimeException e) {
						LogUtil.e(TAG, "watcher failed", e);
					}
				}
			}
		});
	}

	private static void dropDisabled(List<IWatcherCallback<?>> list) {
		for (IWatcherCallback<?> w : new ArrayList<IWatcherCallback<?>>(list)) {
			if (w.isDisabled()) {
				list.remove(w);
			}
		}
	}
}
