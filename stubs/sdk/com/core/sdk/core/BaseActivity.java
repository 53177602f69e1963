/* Small replacement of the in-house SDK (com.core.sdk), written from the app's calls. */
package com.core.sdk.core;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.core.sdk.ui.dialog.LightProgressDialog;

import java.io.Serializable;

import roboguice.activity.RoboActivity;

/**
 * Base of the app's activities (RoboGuice: {@code @Inject} fields are filled in onCreate,
 * {@code @InjectView} fields as soon as the content view is set, i.e. before super.onCreate
 * returns).
 * <p>
 * onCreate asks {@link #onActionBarCreate()} for a title bar, sets the layout of
 * {@link #getContentView()} below it, and registers this activity on the application's bus at
 * its location (its class name) until onDestroy. Messages it sends come back to its own
 * {@link #executeMessage(Message)} on the UI thread.
 */
public abstract class BaseActivity extends RoboActivity implements MessageSendListener, MessageHandListener {

	private static final String EXTRA_DATA = "com.core.sdk.core.EXTRA_DATA";

	protected String tag = getClass().getSimpleName();

	private ActionBarMenu actionBarMenu;
	private AlertDialog progressDialog;
	private volatile boolean selfDestoryed = false;

	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (!selfDestoryed)
				executeMessage(msg);
		}
	};

	/** Layout resource of this screen (0: the subclass sets its content itself). */
	protected abstract int getContentView();

	/** The title bar of this screen, or null for none. Called inside onCreate, before the content is set. */
	protected ActionBarMenu onActionBarCreate() {
		return null;
	}

	public ActionBarMenu getActionBarMenu() {
		return actionBarMenu;
	}

	/** Called with the view of a clickable {@link ActionBarMenu.ItemView}. */
	public void onActionBarClick(View v) {
	}

	/** Called for a click on the bar's left (back) area. */
	protected void onGoBack() {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getBaseApplication().register(getLocation(), this);
		actionBarMenu = onActionBarCreate();
		int layout = getContentView();
		if (layout == 0)
			return;
		if (actionBarMenu == null) {
			setContentView(layout);
			return;
		}
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.addView(actionBarMenu.build(this, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onGoBack();
			}
		}, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onActionBarClick(v);
			}
		}));
		View content = LayoutInflater.from(this).inflate(layout, root, false);
		root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		setContentView(root);
	}

	@Override
	protected void onDestroy() {
		selfDestoryed = true;
		getBaseApplication().unRegisterTtListener(this);
		handler.removeCallbacksAndMessages(null);
		closeProgressDialog();
		super.onDestroy();
	}

	public boolean isSelfDestoryed() {
		return selfDestoryed;
	}

	public BaseApplication getBaseApplication() {
		return (BaseApplication) getApplication();
	}

	/** The bus location of the given class: its class name. */
	public static Location findLocation(Class<?> cls) {
		return new Location(cls.getName());
	}

	public Location getLocation() {
		return findLocation(getClass());
	}

	/** Puts one Serializable value into the intent, read back by {@link #getExtraData()}. */
	public static void putExtraData(Intent intent, Serializable data) {
		intent.putExtra(EXTRA_DATA, data);
	}

	public Object getExtraData() {
		return getIntent().getSerializableExtra(EXTRA_DATA);
	}

	/** Runs the task on the UI thread (at once when already there); dropped once destroyed. */
	public void postRunOnUi(final UITask task) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			if (!selfDestoryed)
				task.run();
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!selfDestoryed)
					task.run();
			}
		});
	}

	/** Calls back once the view has been laid out, with its width and height. */
	public void calcViewSize(final View view, final OnViewSizeConfirmed callback) {
		if (view.getWidth() > 0 || view.getHeight() > 0) {
			callback.onViewSizeConfirmed(view, view.getWidth(), view.getHeight());
			return;
		}
		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (view.getWidth() <= 0 && view.getHeight() <= 0)
					return;
				view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				callback.onViewSizeConfirmed(view, view.getWidth(), view.getHeight());
			}
		});
	}

	/** Shows a progress dialog with the message, replacing the one shown before. */
	public void showProgressDialog(String msg) {
		closeProgressDialog();
		if (isFinishing() || selfDestoryed)
			return;
		progressDialog = LightProgressDialog.create(this, msg);
		progressDialog.show();
	}

	/** Closes the progress dialog if one is shown; does nothing otherwise. */
	public void closeProgressDialog() {
		if (progressDialog != null) {
			if (progressDialog.isShowing())
				progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/** Exits the app: finishes every activity registered on the bus. */
	protected void sendExitEvent() {
		getBaseApplication().finishActivities();
	}

	/** Removes the pending messages with this what. */
	public void removeMessage(int what) {
		handler.removeMessages(what);
	}

	@Override
	public void sendEvent(BaseEvent event) {
		if (event.getFrom() == null)
			event.setFrom(getLocation());
		try {
			getBaseApplication().sendEvent(event);
		} catch (BaseException e) {
			LogUtil.e(tag, "sendEvent failed", e);
		}
	}

	@Override
	public void sendMessage(Message message) {
		sendMessageDelayed(message, 0);
	}

	@Override
	public void sendEmptyMessage(int what) {
		handler.sendEmptyMessage(what);
	}

	@Override
	public void sendMessageDelayed(Message message, long delayMillis) {
		Message m = handler.obtainMessage(message.what, message.arg1, message.arg2, message.obj);
		m.setData(message.peekData());
		handler.sendMessageDelayed(m, delayMillis);
	}

	@Override
	public void sendEmptyMessageDelayed(int what, long delayMillis) {
		handler.sendEmptyMessageDelayed(what, delayMillis);
	}

	@Override
	public void executeEvent(BaseEvent event) {
	}

	@Override
	public void executeMessage(Message message) {
	}
}
