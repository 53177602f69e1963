/* Small replacement of the in-house SDK (com.core.sdk), written from the app's calls. */
package com.core.sdk.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.core.sdk.ui.dialog.LightProgressDialog;

import java.lang.reflect.Field;

import roboguice.RoboGuice;
import roboguice.inject.InjectView;
import roboguice.inject.Nullable;

/**
 * Base of the app's fragments (platform fragments, hosted by a {@link BaseActivity}).
 * <p>
 * {@code @Inject} fields are filled in onCreate, {@code @InjectView} fields from the fragment's
 * view in onViewCreated, before the subclass's onViewCreated goes on. The view is the layout of
 * {@link #getContentView()} under the bar of {@link #onActionBarCreate()} (if any). The fragment
 * is registered on the application's bus at its location (its class name) from onCreate to
 * onDestroy; its messages come back to its own {@link #executeMessage(Message)} on the UI thread.
 */
public abstract class BaseFragment extends Fragment implements MessageSendListener, MessageHandListener {

	protected String tag = getClass().getSimpleName();

	private ActionBarMenu actionBarMenu;
	private AlertDialog progressDialog;
	private BaseApplication app;
	private volatile boolean selfDestoryed = false;

	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (!selfDestoryed)
				executeMessage(msg);
		}
	};

	/** Layout resource of this fragment's content. */
	protected abstract int getContentView();

	/** The title bar of this fragment, or null for none. Called in onCreateView. */
	protected ActionBarMenu onActionBarCreate() {
		return null;
	}

	public ActionBarMenu getActionBarMenu() {
		return actionBarMenu;
	}

	/** Called with the view of a clickable {@link ActionBarMenu.ItemView}. */
	public void onActionBarClick(View v) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Activity activity = getActivity();
		RoboGuice.getInjector(activity).injectMembersWithoutViews(this);
		app = (BaseApplication) activity.getApplication();
		app.register(getLocation(), this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		actionBarMenu = onActionBarCreate();
		if (actionBarMenu == null)
			return inflater.inflate(getContentView(), container, false);
		LinearLayout root = new LinearLayout(getActivity());
		root.setOrientation(LinearLayout.VERTICAL);
		root.addView(actionBarMenu.build(getActivity(), null, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onActionBarClick(v);
			}
		}));
		View content = inflater.inflate(getContentView(), root, false);
		root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		injectViews(view);
	}

	/** Fills the @InjectView fields of this fragment (and its superclasses) from its view. */
	private void injectViews(View view) {
		for (Class<?> c = getClass(); c != null && c != BaseFragment.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				InjectView iv = field.getAnnotation(InjectView.class);
				if (iv == null)
					continue;
				View found = iv.value() >= 0 ? view.findViewById(iv.value()) : view.findViewWithTag(iv.tag());
				if (found == null && Nullable.notNullable(field))
					throw new NullPointerException("Can't inject null value into " + c.getName() + "." + field.getName());
				try {
					field.setAccessible(true);
					field.set(this, found);
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		selfDestoryed = true;
		if (app != null)
			app.unRegisterTtListener(this);
		handler.removeCallbacksAndMessages(null);
		closeProgressDialog();
		super.onDestroy();
	}

	/** The bus location of the given class: its class name. */
	public static Location findLocation(Class<?> cls) {
		return new Location(cls.getName());
	}

	public Location getLocation() {
		return findLocation(getClass());
	}

	/** Shows a progress dialog with the message, replacing the one shown before. */
	public void showProgressDialog(String msg) {
		closeProgressDialog();
		Activity activity = getActivity();
		if (activity == null || activity.isFinishing())
			return;
		progressDialog = LightProgressDialog.create(activity, msg);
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

	@Override
	public void sendEvent(BaseEvent event) {
		if (event.getFrom() == null)
			event.setFrom(getLocation());
		try {
			app.sendEvent(event);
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
