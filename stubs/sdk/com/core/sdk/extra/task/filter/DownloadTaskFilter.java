/* Small replacement of the in-house SDK (com.core.sdk), written from the app's calls. */
package com.core.sdk.extra.task.filter;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.core.sdk.core.LogUtil;
import com.core.sdk.extra.task.DownloadTask;
import com.core.sdk.extra.task.model.TaskInfo;

import java.io.File;

/**
 * Shows a {@link DownloadTask} to the user: a notification titled with the task info's name that
 * follows the progress and tells the end, and, for a downloaded APK, the system's install screen.
 */
public class DownloadTaskFilter {

	private static final String TAG = "DownloadTaskFilter";
	private static final String CHANNEL_ID = "download";
	private static int nextId = 1000;

	private final Context context;
	private final TaskInfo taskInfo;
	private final int notificationId;
	private int lastPercent = -1;

	public DownloadTaskFilter(Context context, TaskInfo taskInfo) {
		this.context = context.getApplicationContext();
		this.taskInfo = taskInfo;
		synchronized (DownloadTaskFilter.class) {
			this.notificationId = nextId++;
		}
	}

	/** The download starts. */
	public void onStart(DownloadTask task) {
		notify("正在下载", 0, true);
	}

	/** Bytes received so far; total is -1 when the server does not tell it. */
	public void onProgress(DownloadTask task, long current, long total) {
		int percent = total > 0 ? (int) (current * 100 / total) : -1;
		if (percent != lastPercent) {
			lastPercent = percent;
			notify(percent >= 0 ? "已下载" + percent + "%" : "正在下载", Math.max(percent, 0), percent < 0);
		}
	}

	/** The file is complete; an APK is handed to the installer. */
	public void onSuccess(DownloadTask task, File file) {
		notify("下载完成", -1, false);
		if (file.getName().toLowerCase().endsWith(".apk")) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
				context.startActivity(intent);
			} catch (Exception e) {
				LogUtil.e(TAG, "cannot open installer for " + file, e);
			}
		}
	}

	/** The download failed. */
	public void onError(DownloadTask task, Exception e) {
		notify("下载失败", -1, false);
	}

	private void notify(String text, int percent, boolean indeterminate) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm == null) {
			return;
		}
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			if (nm.getNotificationChannel(CHANNEL_ID) == null) {
				nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "下载", NotificationManager.IMPORTANCE_LOW));
			}
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		String title = taskInfo != null && taskInfo.getName() != null ? taskInfo.getName() : "下载";
		builder.setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle(title)
				.setContentText(text)
				.setOnlyAlertOnce(true);
		if (percent >= 0) {
			builder.setProgress(100, percent, indeterminate).setOngoing(true);
		} else {
			builder.setSmallIcon(android.R.drawable.stat_sys_download_done).setAutoCancel(true);
		}
		nm.notify(notificationId, builder.build());
	}
}
