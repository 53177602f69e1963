/* Small replacement of the in-house SDK (com.core.sdk), written from the app's calls. */
package com.core.sdk.core;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Application holding the event/message bus.
 * <p>
 * Listeners are registered under a {@link Location} whose uri is their class name: BaseActivity
 * and BaseFragment register themselves from create to destroy, anything else calls
 * {@link #registerTtListener(MessageHandListener)} / {@link #unRegisterTtListener(MessageHandListener)}.
 * An event reaches every listener registered at its target location ({@link Location#any}: all of
 * them), in order, on one worker thread. A message reaches the listeners at its location on the UI
 * thread.
 */
public class BaseApplication extends Application {

	private static final String TAG = "BaseApplication";

	private static final class Entry {
		final String uri;
		final MessageHandListener listener;

		Entry(String uri, MessageHandListener listener) {
			this.uri = uri;
			this.listener = listener;
		}
	}

	private final List<Entry> listeners = new CopyOnWriteArrayList<Entry>();

	private final ExecutorService eventExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "event-bus");
			t.setDaemon(true);
			return t;
		}
	});

	private final Handler messageHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			BaseMessage bm = (BaseMessage) msg.obj;
			for (MessageHandListener l : findListeners(bm.getLocation())) {
				try {
					l.executeMessage(bm.getMessage());
				} catch (RuntimeException e) {
					LogUtil.e(TAG, "executeMessage failed at " + bm.getLocation(), e);
				}
			}
		}
	};

	/** Registers the listener at the location named by its class. */
	public void registerTtListener(MessageHandListener listener) {
		register(new Location(listener.getClass().getName()), listener);
	}

	public void unRegisterTtListener(MessageHandListener listener) {
		for (Entry e : listeners) {
			if (e.listener == listener)
				listeners.remove(e);
		}
	}

	void register(Location location, MessageHandListener listener) {
		for (Entry e : listeners) {
			if (e.listener == listener)
				return;
		}
		listeners.add(new Entry(location.getUri(), listener));
	}

	private List<MessageHandListener> findListeners(Location to) {
		List<MessageHandListener> result = new ArrayList<MessageHandListener>();
		for (Entry e : listeners) {
			if (Location.any.equals(to) || e.uri.equals(to.getUri()))
				result.add(e.listener);
		}
		return result;
	}

	/**
	 * Queues the event for the listeners at its target location. They are looked up when the
	 * event is delivered, so a listener gone by then does not get it.
	 *
	 * @throws BaseException when the event or its target is missing
	 */
	public void sendEvent(final BaseEvent event) throws BaseException {
		if (event == null || event.getTo() == null)
			throw new BaseException("event has no target location");
		eventExecutor.execute(new Runnable() {
			@Override
			public void run() {
				for (MessageHandListener l : findListeners(event.getTo())) {
					try {
						l.executeEvent(event);
					} catch (Throwable e) {
						LogUtil.e(TAG, "executeEvent failed at " + event.getTo(), e);
					}
				}
			}
		});
	}

	public void sendMessage(BaseMessage message) {
		sendMessageDelayed(message, 0);
	}

	public void sendMessageDelayed(BaseMessage message, long delayMillis) {
		messageHandler.sendMessageDelayed(messageHandler.obtainMessage(0, message), delayMillis);
	}

	/** Finishes every registered activity (the exit of the app). Call on the UI thread. */
	void finishActivities() {
		for (Entry e : listeners) {
			if (e.listener instanceof Activity)
				((Activity) e.listener).finish();
		}
	}
}
