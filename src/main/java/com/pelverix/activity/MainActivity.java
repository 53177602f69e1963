/*
 * Hosts the app's main five-tab screen and starts its background work. On creation it sets up
 * push, adds the tabs, reads a tab index from the saved state, and launches tasks for update
 * checks, reading-progress sync, auto login, reader style and promotion config. Login also arrives
 * as events: executeEvent handles the auto-login and login codes by calling loginByPhone, whose
 * success sends a logged-in event to any location. The back key is first offered to registered
 * listeners in insertion order, and exiting then needs a second press within 3500 ms. Static
 * helpers build dialogs, start APK downloads and send the login events, and onDestroy copies the
 * database file to a backup path on a new thread.
 */
package com.pelverix.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import com.core.sdk.core.BaseEvent;
import com.core.sdk.core.Location;
import com.core.sdk.core.LogUtil;
import com.core.sdk.core.MessageSendListener;
import com.core.sdk.dialog.ProxyOnClickListener;
import com.core.sdk.extra.task.DownloadTask;
import com.core.sdk.extra.task.filter.DownloadTaskFilter;
import com.core.sdk.extra.task.model.TaskInfo;
import com.core.sdk.ui.TabAcitivty;
import com.core.sdk.ui.dialog.LightAlertDialog;
import com.core.sdk.utils.IOUtil;
import com.core.sdk.utils.ToastUtil;
import com.google.inject.Inject;
import com.pelverix.R;
import com.pelverix.account.AccountUtils;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.core.ReaderStyle;
import com.pelverix.fragment.BookCategorySpecialFragment;
import com.pelverix.fragment.BookHotFragmentNew;
import com.pelverix.fragment.BookSearchFragment;
import com.pelverix.fragment.BookShelfFragment;
import com.pelverix.fragment.UserCenterFragment;
import com.pelverix.model.CloundInfo;
import com.pelverix.model.CoinAct;
import com.pelverix.model.UpdateProgressParam;
import com.pelverix.model.User;
import com.pelverix.nanohttpd.WifiUploadService;
import com.pelverix.service.SettingService;
import com.pelverix.task.CheckUpdateChannelTask;
import com.pelverix.task.ConfigInfoLoadTask;
import com.pelverix.task.CheckUpdateTask;
import com.pelverix.task.CloundInfoLoadTask;
import com.pelverix.task.ReadStyleLoadTask;
import com.pelverix.task.UmengCoinActConfigLoadTask;
import com.pelverix.task.UmengHotLayoutConfigLoadTask;
import com.pelverix.task.UpdateProgressAutoTask;
import com.pelverix.task.UserAddGoldTask;
import com.pelverix.task.UserLoginByPhoneNumberTask;
import com.pelverix.task.UserLoginTask;
import com.pelverix.util.PathUtil;
import com.pelverix.util.ShareRefrenceUtil;
import com.taobao.newxp.common.AlimmContext;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengRegistrar;
import com.umeng.update.UmengUpdateAgent;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class MainActivity extends TabAcitivty
{
	/**
	 * Shared across instances. getFeedbackAgent creates it lazily, while onCreate always replaces
	 * it with an agent built on the application context.
	 */
	private static FeedbackAgent feedbackAgent = null;
	
	/**
	 * Set by initPush in onCreate or lazily by getPushAgent. syncPushState calls methods on it,
	 * which works because onCreate runs initPush first.
	 */
	private static PushAgent pushAgent = null;

	/** 双击退出程序 最后一次按下返回键的时间 变量 **/
	private long lastBackPressTime = 0;
	
	/**
	 * Injected when available; executeEvent falls back to AccountManager.get when it is still
	 * null.
	 */
	@Inject
	volatile AccountManager accountManager;
	
	/**
	 * 创建Intent
	 * 
	 * @param context
	 * @return
	 */
	public static Intent createIntent(Context context)
	{
		return new Intent(context, MainActivity.class);
	}

	/**
	 * 获取{@link FeedbackAgent}实例
	 * 
	 * @param context
	 * @return
	 */
	public static FeedbackAgent getFeedbackAgent(Context context)
	{
		// Lazy creation keeps the first caller's context, and later calls ignore their argument
		// until onCreate replaces the agent.
		if (feedbackAgent == null)
		{
			feedbackAgent = new FeedbackAgent(context);
		}
		return feedbackAgent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		SupperApplication.initActivity(this);
		// Push must be set up before syncPushState runs near the end of onCreate, since that
		// method uses the static pushAgent assigned here.
		this.initPush();
		// Five tabs are added in this order, labelled bookshelf, hot, category, search and mine,
		// all sharing the same background colour.
		this.addTab("书架", R.drawable.sl_tab_nav_item_bookshelf_res, R.color.tab_nav_item_bg_bottom, BookShelfFragment.class);
		this.addTab("热门", R.drawable.sl_tab_nav_item_hot_res, R.color.tab_nav_item_bg_bottom, BookHotFragmentNew.class);
		this.addTab("分类", R.drawable.sl_tab_nav_item_recommand_res, R.color.tab_nav_item_bg_bottom, BookCategorySpecialFragment.class);
		this.addTab("搜索", R.drawable.sl_tab_nav_item_search_res, R.color.tab_nav_item_bg_bottom, BookSearchFragment.class);
		this.addTab("我的", R.drawable.sl_tab_nav_item_usercenter_res, R.color.tab_nav_item_bg_bottom, UserCenterFragment.class);

		AlimmContext.getAliContext().init(this);
		
		// Uses the application context, so the static field keeps no reference to this activity,
		// then starts a sync once per creation.
		feedbackAgent = new FeedbackAgent(getApplicationContext());
		feedbackAgent.sync();

		// The channel result decides which update check runs, if any; see checkUpdateChannel.
		this.checkUpdateChannel();
		MobclickAgent.openActivityDurationTrack(false);
		MobclickAgent.updateOnlineConfig(this);// 友盟在线参数配置
		loadCloudInfo(this);
		// Defaults to the first tab. When the activity is recreated, the value stored under
		// "tabIndex" is used instead, and a missing key also gives 0.
		int initIndex = 0;
		if (savedInstanceState != null)
		{
			initIndex = savedInstanceState.getInt("tabIndex", 0);
		}
		this.setTabIndex(initIndex);

		// Progress sync runs here once without auto-save, and runs again with auto-save after a
		// successful autoLogin.
		this.syncUpdateProgress(false);
		this.autoLogin();
		this.syncPushState();

		// The loaded style is passed to the reading activity's static setter.
		new ReadStyleLoadTask(this)
		{

			@Override
			protected void onSuccess(Object t) throws Exception
			{
				applyReaderStyle((ReaderStyle) t);
			}

			protected void applyReaderStyle(ReaderStyle style) throws Exception
			{
				BookReadingActivityNew.setReaderStyle(style);
			}

		}.execute();

		// Shows a confirm dialog only when a promotion config is returned. The task's tag becomes
		// the alert key that MyCoinActCallback records on cancel, or on OK once gold is granted.
		new UmengCoinActConfigLoadTask(this)
		{

			@Override
			protected void onSuccess(Object t) throws Exception
			{
				showCoinActDialog((CoinAct) t);
			}

			protected void showCoinActDialog(CoinAct act) throws Exception
			{
				if (act != null)
					SupperActivity.showConfirmDialog(getContext(), act.getTitle(), act.getMsg(), null, new MyCoinActCallback(act, this.getTag()));
			}
			
		}.execute();

		// An anonymous subclass with no overrides, so the task runs with its default handling.
		new UmengHotLayoutConfigLoadTask(this)
		{
			
		}.execute();
		new ConfigInfoLoadTask(this).execute();
	}
	
	@Override
	public void onTabChanged(String id)
	{
		super.onTabChanged(id);
		// Each tab switch also refreshes the upload service.
		WifiUploadService.refresh(this);
	}

	/**
	 * 检查应用软件更新
	 * 
	 */
	private void checkAppUpdate()
	{
		// Reached only when checkUpdateChannel receives 2. Key and channel are cleared before the
		// update agent is invoked.
		UmengUpdateAgent.setAppkey(null);
		UmengUpdateAgent.setChannel(null);
		UmengUpdateAgent.update(this);
	}

	/**
	 * 软件更新
	 */
	private void checkSoftwareUpdate()
	{
		// Reached only when the channel check returns 1. Errors are not shown to the user.
		new CheckUpdateTask(this)
		{

			@Override
			protected void onSuccess(Object t) throws Exception
			{
				handleUpdateInfo((HashMap<String, String>) t);
			}

			protected void handleUpdateInfo(HashMap<String, String> map) throws Exception
			{
				// A dialog needs both the description and the download URL. A null or empty map,
				// or a map missing either key, shows nothing.
				if (map == null || map.size() == 0)
				{
					return;
				}
				String desc = map.get("CurrentVerDesc");
				String url = map.get("CurrentVerURL");
				if (desc != null && url != null)
				{
					showUpdateDialog(MainActivity.this, desc, url);
				}
			}

			@Override
			protected boolean shouldShowError()
			{
				return false;
			}

		}.execute();
	}

	/**
	 * 根据渠道号检测软件更新
	 */
	private void checkUpdateChannel()
	{
		new CheckUpdateChannelTask(this)
		{

			@Override
			protected void onSuccess(Object t) throws Exception
			{
				handleUpdateChannel((Integer) t);
			}

			protected void handleUpdateChannel(Integer updateChannel) throws Exception
			{
				// 2 selects the library update agent and 1 selects the app's own update task. Any
				// other value skips the update check.
				if (updateChannel == 2)
				{
					checkAppUpdate();
				}
				else if (updateChannel == 1)
				{
					checkSoftwareUpdate();
				}
			}

			@Override
			protected boolean shouldShowError()
			{
				return false;
			}

		}.execute();
	}

	/**
	 * 友盟推送初始化
	 */
	private void initPush()
	{
		pushAgent = PushAgent.getInstance(this);
		pushAgent.enable();
		// The registration token is only logged.
		String deviceToken = UmengRegistrar.getRegistrationId(this);
		LogUtil.d(tag, "device_token=" + deviceToken);
		pushAgent.onAppStart();
		// Quiet hours run from 22:00 to 08:00, given as start hour, start minute, end hour and end
		// minute.
		pushAgent.setNoDisturbMode(22, 0, 8, 0);
	}

	/**
	 * 获取 {@link PushAgent} 实例
	 * 
	 * @param context
	 * @return
	 */
	public static PushAgent getPushAgent(Context context)
	{
		if (pushAgent == null)
		{
			pushAgent = PushAgent.getInstance(context);
		}
		return pushAgent;
	}

	private void syncPushState()
	{
		// The stored preference wins: push is enabled in initPush, then disabled here if the user
		// turned it off.
		boolean isPushOpen = ShareRefrenceUtil.isUmengPushOpen();
		if (isPushOpen)
		{
			pushAgent.enable();
		}
		else
		{
			pushAgent.disable();
		}
	}

	private void autoLogin()
	{
		// Login is attempted only when both stored values are non-empty. They are removed after a
		// successful login.
		String uid = SupperApplication.getOldUsername();
		String password = SupperApplication.getOldPassword();
		if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(password))
		{
			new UserLoginTask(this, uid, password)
			{

				@Override
				protected void onSuccess(Object t) throws Exception
				{
					onLoginSuccess((User) t);
				}

				protected void onLoginSuccess(User t) throws Exception
				{
					// Runs the base task's success handling first, then the progress sync with
					// auto-save, then removal of the old credentials.
					super.onSuccess(t);
					MainActivity.this.syncUpdateProgress(true);
					SupperApplication app = (SupperApplication) MainActivity.this.getApplication();
					if (app != null)
					{
						boolean result = app.removeOldAccount();
						LogUtil.d(tag, "oldUsername And oldPassword removed=" + result);
					}
				}

				// Empty override: a failed auto login stays silent and the old credentials remain
				// stored, so login is tried again on the next creation.
				@Override
				protected void onException(Exception e) throws RuntimeException
				{
				}

			}.execute();
		}
	}

	@Override
	protected Fragment_Animation_Type getAnimationType()
	{
		return Fragment_Animation_Type.none;
	}

	private void syncUpdateProgress(boolean autoSave)
	{
		new UpdateProgressAutoTask(this, autoSave)
		{

			@Override
			protected void onSuccess(List<UpdateProgressParam> t) throws Exception
			{
				onSyncComplete(t);
			}

			@Override
			protected boolean shouldShowError()
			{
				return false;
			}

			protected void onSyncComplete(List<UpdateProgressParam> list) throws Exception
			{
				// The returned list is used for nothing beyond this log line.
				LogUtil.d(tag, "自动同步任务已完成");
			}

		}.execute();
	}

	@Override
	protected boolean getNeedDestoryOnTabChanged()
	{
		return false;
	}

	@Override
	protected ColorStateList getTextColorStateList()
	{
		return getResources().getColorStateList(R.color.sl_tab_nav_item_all_text_color);
	}

	/**
	 * 选择底部导航栏
	 * 
	 * @param index
	 */
	public void selectTab(int index)
	{
		this.setTabIndex(index);
	}

	public static void loadCloudInfo(final Context context)
	{

		// Both the cloud version and the installed version name are parsed as floats (for example
		// "1.5" becomes 1.5), and the two values are only logged.
		new CloundInfoLoadTask(context)
		{

			@Override
			protected void onSuccess(Object t) throws Exception
			{
				handleCloudInfo((CloundInfo) t);
			}

			protected void handleCloudInfo(CloundInfo info) throws Exception
			{
				if (info == null)
					return;
				String verStr = info.getCurrentVer();
				float bestNewVer = Float.parseFloat(verStr);
				float currentVer = Float.parseFloat(SettingService.getVersionName(getContext()));
				LogUtil.d(tag, "currentVersion=" + currentVer + " bestNewVersion=" + bestNewVer);
			}

		}.execute();
	}

	public static void showMessageDialog(String title, String msg, Context context)
	{
		// A single-button dialog whose confirm button only dismisses it.
		AlertDialog dialog = LightAlertDialog.create(context);
		dialog.setTitle(title);
		dialog.setMessage(msg);
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}

		});
		dialog.show();
	}

	public static void showUpdateDialog(final Context context, String desc, final String url)
	{
		AlertDialog dialog = LightAlertDialog.create(context);
		dialog.setTitle("软件更新");
		dialog.setMessage(desc);
		// The exit button only dismisses. The update button downloads the APK into the cache
		// directory as reader_new.apk.
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "退出", new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}

		});
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, "更新", new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				downloadApk(context, url, "reader_new.apk", "书香云集-更新", "最给力的阅读软件");
			}

		});
		dialog.show();
	}

	public static void startDownload(final Context context, String url, String localPath, String softName)
	{
		// Duplicates are checked by URL: a URL already queued shows a long toast instead of
		// starting a second task.
		boolean isExists = DownloadTask.isExistsByUrl(url);
		if (isExists)
		{
			ToastUtil.show(context, "已在下载列表中，请勿重复添加！", Toast.LENGTH_LONG);
		}
		else
		{
			// The filter receives the task info that carries the display name.
			TaskInfo taskInfo = new TaskInfo();
			taskInfo.setName(softName);
			DownloadTaskFilter filter = new DownloadTaskFilter(context, taskInfo);
			new DownloadTask(context, url, localPath, filter)
			{
			}.execute();
		}
	}

	public static void downloadApk(Context context, String url, String name, String softName, String softInfo)
	{
		// The name is appended directly to the cache directory string, so the file lands inside
		// that directory only if the string ends with a separator.
		String localPath = PathUtil.getCacheDir() + name;
		startDownload(context, url, localPath, softName);
	}

	protected void onResume()
	{
		super.onResume();
		// Forces portrait. initActivity runs again only when the orientation actually had to
		// change.
		if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			SupperApplication.initActivity(this);
		}
		// Paired with the analytics pause call in onPause.
		MobclickAgent.onResume(this);
	}

	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only the first event of a back press is handled here. Repeat events and other keys go to
		// the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			if(backPressListeners.size()>0)
			{
				// Listeners are asked in insertion order. The first one that returns true consumes
				// the key and also stops the exit logic.
				for(OnBackPressListener backPressListener:backPressListeners.values())
				{
					if(backPressListener.onKey(keyCode, event))
					{
						return true;
					}
				}
			}

			// 双击退出程序
			if (lastBackPressTime == 0 || System.currentTimeMillis() - lastBackPressTime > 3500)
			{
				ToastUtil.show(this, "再按一次退出程序");
				lastBackPressTime = System.currentTimeMillis();
				return true;
			}
			// On exit this broadcast goes out, the timer resets to 0, and the exit event is sent.
			sendBroadcast(new Intent("com.pelverix.HOBBYTAGIDCHANGED"));
			lastBackPressTime = 0;
			sendExitEvent();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy()
	{
		// Unregisters this activity from SettingService before the base teardown. Elsewhere this
		// class is also passed as a MessageSendListener.
		SettingService.removeListener((MessageSendListener) this);
		super.onDestroy();
		this.clearBackPressListeners();
		// The copy runs on its own thread, so file I/O does not block onDestroy.
		this.backupDatabase();
	}
	
	public static interface OnBackPressListener
	{
		boolean onKey(int keyCode, KeyEvent event);
	}
	
	/**
	 * Keyed by a string the caller chooses. Putting an existing key replaces that listener but
	 * keeps its original position in the iteration order.
	 */
	private final LinkedHashMap<String,OnBackPressListener> backPressListeners=new LinkedHashMap<String, OnBackPressListener>();
	
	public void addBackPressListener(String key,OnBackPressListener backPressListener)
	{
		this.backPressListeners.put(key, backPressListener);
	}
	
	public void removeBackPressListener(String key)
	{
		this.backPressListeners.remove(key);
	}
	
	/**
	 * Called from onDestroy, so listeners do not outlive the activity.
	 */
	private void clearBackPressListeners()
	{
		this.backPressListeners.clear();
	}
	
	private void backupDatabase()
	{
		new Thread(new BackupDatabaseThread(getApplicationContext())).start();
	}
	
	private class BackupDatabaseThread implements Runnable
	{
		private Context context=null;

		public BackupDatabaseThread(Context context)
		{
			super();
			this.context = context;
		}

		@Override
		public void run()
		{
			String dbPath=this.context.getDatabasePath("ireader.db").getAbsolutePath();
			File dbFile=new File(dbPath);
			File dbBackupFile=new File(PathUtil.databasePath);
			boolean copied=false;
			// Copies only when the database file exists and is non-empty, so a missing or empty
			// database never overwrites the backup. In that case copied stays false.
			if(dbFile.exists()&&dbFile.length()>0)
			{
				copied=IOUtil.copyFile(dbPath, dbBackupFile.getAbsolutePath());
			}
			LogUtil.d(tag, "database backup="+copied);
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
	}
	
	/**
	 * 发送自动登录事件
	 * @param sendListener
	 * @param sender
	 */
	public static void sendAutoLoginEvent(MessageSendListener sendListener,Location sender)
	{
		// Addressed to MainActivity's own location, where executeEvent reads the first stored
		// account.
		BaseEvent event=new BaseEvent(sender, findLocation(MainActivity.class));
		event.setWhat(SettingService.EVENT_AUTO_LOGIN);
		sendListener.sendEvent(event);
	}
	
	/**
	 * 发送登录事件
	 * @param sendListener
	 * @param sender
	 * @param accountName
	 * @param accountPwd
	 */
	public static void sendLoginEvent(MessageSendListener sendListener,Location sender,Location receiver,String accountName,String accountPwd)
	{
		BaseEvent event=new BaseEvent(sender, receiver);
		event.setWhat(SettingService.EVENT_LOGIN);
		// The credentials travel under "uid" and "pwd", the keys executeEvent reads back for
		// EVENT_LOGIN.
		HashMap<String, String> map=new HashMap<String, String>();
		map.put("uid", accountName);
		map.put("pwd", accountPwd);
		event.setExtra(map);
		sendListener.sendEvent(event);
	}
	
	@Override
	public void executeEvent(BaseEvent event)
	{
		// Base event handling runs before the login cases.
		super.executeEvent(event);
		if(event.getWhat()==SettingService.EVENT_AUTO_LOGIN)
		{
			try
			{
				if(this.accountManager==null)
				{
					this.accountManager = AccountManager.get(this);
				}
				
				Account existingAccount=null;
				Account[] accounts = AccountUtils.getAccounts(accountManager);
				// When several accounts exist, only the first one is used.
				if(accounts!=null&&accounts.length>0)
				{
					existingAccount=accounts[0];
				}
				if(existingAccount!=null)
				{
					String accountName=this.accountManager.getUserData(existingAccount, "login_name");
					String accountPwd=this.accountManager.getPassword(existingAccount);
					// If the account password is null or blank, the "pwd" user-data field is
					// tried. A blank fallback becomes null, so no login is attempted.
					if(accountPwd==null||accountPwd.trim().length()==0)
					{
						accountPwd=this.accountManager.getUserData(existingAccount, "pwd");
						if(accountPwd==null||accountPwd.trim().length()==0)
						{
							accountPwd=null;
						}
					}
					// Login needs both a non-blank login_name and a non-blank password.
					if(accountName!=null&&accountName.trim().length()>0&&accountPwd!=null&&accountPwd.trim().length()>0)
					{
						this.loginByPhone(accountName, accountPwd);
					}
				}
			} catch (Exception e)
			{
				// Failures are printed and otherwise ignored.
				e.printStackTrace();
			}
		}
		else if(event.getWhat()==SettingService.EVENT_LOGIN)
		{
			try
			{
				// A missing extra map or a value that is not a String ends in the catch below.
				String accountName=(String)event.getExtra().get("uid");
				String accountPwd=(String)event.getExtra().get("pwd");
				if(accountName!=null&&accountName.trim().length()>0&&accountPwd!=null&&accountPwd.trim().length()>0)
				{
					this.loginByPhone(accountName, accountPwd);
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 手机号码登录
	 * @param phoneNum
	 * @param pwd
	 */
	private void loginByPhone(String phoneNum,String pwd)
	{
		new UserLoginByPhoneNumberTask(this, phoneNum, pwd)
		{
			
			@Override
			protected void onSuccess(User t) throws Exception
			{
				onPhoneLoginSuccess(t);
			}
			
			protected void onPhoneLoginSuccess(User t) throws Exception
			{
				// On success, a logged-in event goes to Location.any so that any listening screen
				// can react.
				sendNavigationEvent(MainActivity.this, MainActivity.this.getLocation(),Location.any);
			};
			
		}.execute();
	}

	public static void sendNavigationEvent(MessageSendListener sendListener,Location sender,Location receiver)
	{
		BaseEvent event=new BaseEvent(sender, receiver);
		event.setWhat(SettingService.EVENT_LOGGED_IN);
		sendListener.sendEvent(event);
	}
	
	/**
	 * Callback for the promotion confirm dialog. alertKey is the loading task's tag, and it is
	 * stored as the last-alert flag.
	 */
	private class MyCoinActCallback implements ProxyOnClickListener.DialogCallBack
	{
		private final CoinAct coinAct;
		
		private final String alertKey;
		
		public MyCoinActCallback(CoinAct coinAct, String alertKey)
		{
			super();
			this.coinAct = coinAct;
			this.alertKey = alertKey;
		}


		@Override
		public void onOK(Bundle bundle)
		{
			// Requests the promotion's coin amount with product id ca.
			new UserAddGoldTask(MainActivity.this, this.coinAct.getCoin(), UserAddGoldTask.ProductId.ca)
			{

				@Override
				protected void onSuccess(Boolean t) throws Exception
				{
					onGoldAdded(t);
				}

				protected void onGoldAdded(Boolean result) throws Exception
				{
					super.onSuccess(result);
					// The alert flag is recorded only when gold was granted.
					if (result)
					{
						ShareRefrenceUtil.setCoinLastAlertFlag(alertKey);
						ToastUtil.show(getContext(), "恭喜你，获得" + getAmount() + "个金币", Toast.LENGTH_LONG);
					}
					long now = System.currentTimeMillis();
					// The promotion page opens whatever the gold result, as long as a URL exists
					// and the current time lies within start to end inclusive. For example, with
					// start 1000 and end 2000 it opens at 2000 but not at 2001.
					if (coinAct.getActUrl() != null && now >= coinAct.getActStartTime() && now <= coinAct.getActEndTime())
					{
						MainActivity.this.startActivity(WebViewActivity.createIntent(getContext(), "赢取大礼包", coinAct.getActUrl(), true));
					}
				}

			}.execute();
		}

		@Override
		public void onCancel(Bundle bundle)
		{
			// Cancelling records the flag without granting coins.
			ShareRefrenceUtil.setCoinLastAlertFlag(alertKey);
		}
	}
}
