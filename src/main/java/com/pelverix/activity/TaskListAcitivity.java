/*
 * Lists the tasks held by TaskService and registers as their watcher. Created tasks are added to
 * the list, progress and status changes redraw it, and succeeded, failed or cancelled tasks are
 * removed. Adapter changes are posted to the UI thread through postRunOnUi, and the empty view is
 * shown whenever the list becomes empty. Any state change on an item sends a cancel TaskEvent for
 * that task to TaskService.
 */
package com.pelverix.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.core.sdk.core.ActionBarMenu;
import com.core.sdk.core.BaseEvent;
import com.core.sdk.core.LogUtil;
import com.core.sdk.core.MessageSendListener;
import com.core.sdk.core.UITask;
import com.core.sdk.task.IWatcherCallback;
import com.core.sdk.task.Task;
import com.core.sdk.task.TaskEvent;
import com.core.sdk.task.TaskService;
import com.core.sdk.ui.adapter.AdapterEntity;
import com.core.sdk.ui.adapter.AdapterItem;
import com.core.sdk.ui.adapter.OnAdapterItemStateChangeListener;
import com.core.sdk.utils.ExceptionUtil;
import com.pelverix.R;
import com.pelverix.adapter.TaskListAdapter;
import com.pelverix.base.SupperActivity;

import java.util.Iterator;
import java.util.List;

import roboguice.inject.InjectView;

public class TaskListAcitivity extends SupperActivity implements IWatcherCallback {
	
	public static Intent getStartIntent(Context context) {
		Intent intent = new Intent(context, TaskListAcitivity.class);
		return intent;
	}

	@InjectView(R.id.act_task_list_listView)
	private ListView listView;
	
	@InjectView(R.id.act_task_list_empty)
	private LinearLayout emptyView;
	
	/**
	 * Holds AdapterItem<Task, Void> entries; removeItem relies on each item's data being a Task
	 * with an id.
	 */
	private TaskListAdapter adapter=null;

	@Override
	protected int getContentView() {
		return R.layout.act_task_list;
	}

	@Override
	protected ActionBarMenu onActionBarCreate() {
		return new ActionBarMenu("下载列表");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter=new TaskListAdapter(this);
		listView.setAdapter(adapter);
		// After registering as a watcher, the tasks already in the poll map are copied in; each
		// value is cast to AdapterEntity.
		TaskService.addWatcher(this, this);
		
		Iterator it=TaskService.getPollTaskMap().values().iterator();
		while (it.hasNext()) {
			adapter.addItem((AdapterEntity) it.next(), null, itemStateListener);
		}
		adapter.notifyDataSetChanged();
		
		// The empty view is only made visible here and in removeItem; otherwise its initial
		// visibility comes from the layout.
		if(adapter.getCount()==0){
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void executeEvent(BaseEvent evt) {
		super.executeEvent(evt);
		LogUtil.d(tag, "evt.what="+evt.getWhat()+",from="+evt.getFrom().getUri());
	}

	@Override
	public void onSuccess(String id, Object result) {
		// The result is cast to String, but onTaskSucceeded only logs it and removes the row.
		onTaskSucceeded(id, (String) result);
	}

	@Override
	public int getType() {
		return 2;
	}

	@Override
	public void onCreated(Task task) {
		LogUtil.d(tag, "onCreated(),taskId="+task.getId());
		postRunOnUi(new UITask(this,task) {
			@Override
			public void run() {
				Task tk=(Task) getData();
				adapter.addItem(tk, null, itemStateListener);
				adapter.notifyDataSetChanged();
				// Adding any task hides the empty view.
				emptyView.setVisibility(View.GONE);
			}
		});
	}
	
	public void onTaskSucceeded(String taskId, String result){
		LogUtil.d(tag, "onSuccess(),taskId="+taskId);
		removeItem(taskId);
	}

	@Override
	public void onError(String taskId, Throwable err) {
		LogUtil.d(tag, "onError(),taskId="+taskId+",err="+ExceptionUtil.getStackTrace(err));
		removeItem(taskId);
	}

	@Override
	public void onProgressUpdate(String taskId, Task.Progress curProgress) {
		LogUtil.d(tag, "onProgressUpdate(),taskId="+taskId+",progress="+curProgress.getScale());
		
		// 限制刷新频率，至少间隔200毫秒
		postRunOnUi(new UITask(this) {
			@Override
			public void run() {
				// Progress updates within 200 ms of the last redraw are dropped, not queued, so a
				// later update or status change shows the newest progress.
				long now=System.currentTimeMillis();
				if(now-lastRefreshTime>=200){
					adapter.notifyDataSetChanged();
					lastRefreshTime=now;
				}
			}
		});
		
	}

	@Override
	public void onCanceled(String taskId) {
		LogUtil.d(tag, "onCanceled(),taskId="+taskId);
		removeItem(taskId);
	}

	@Override
	public void onStatusChanged(String taskId, Task task, Task.Status newStatus, Task.Status oldStatus) {
		LogUtil.d(tag, "onStatusChanged(),taskId="+taskId+",newStatus="+newStatus.name()+",oldStatus="+oldStatus.name());
		postRunOnUi(new UITask(this) {
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public boolean isDisabled() {
		// Reports disabled once isSelfDestoryed returns true.
		return super.isSelfDestoryed();
	}
	
	/**
	 * Finds the first item whose task id matches on the calling thread, then deletes it on the UI
	 * thread. Unknown ids do nothing.
	 */
	private void removeItem(String taskId){
		LogUtil.e(tag, "deleteItem(),taskId="+taskId);
		
		List<AdapterItem<Task, Void>> items=adapter.getItems();
		AdapterItem<Task, Void> deleItem=null;
		for(AdapterItem<Task, Void> it:items){
			Task tk=it.getData();
			if(tk.getId().equals(taskId)){
				deleItem=it;
				break;
			}
		}
		if(deleItem!=null){
			postRunOnUi(new UITask(this,deleItem) {
				@Override
				public void run() {
					adapter.delItem((AdapterItem<Task, Void>) getData());
					adapter.notifyDataSetChanged();
					if(adapter.getCount()==0){
						emptyView.setVisibility(View.VISIBLE);
					}
				}
			});
		}
	}
	
	/**
	 * Always sets OPERATOR_CANCEL, addresses the event to TaskService.LOCATION and sends it
	 * through the given listener.
	 */
	private void sendTaskEvent(MessageSendListener sendListener,String taskId){
		TaskEvent evt=new TaskEvent(TaskService.LOCATION);
		evt.setTaskId(taskId);
		evt.setOperatorFlags(TaskEvent.OPERATOR_CANCEL);
		sendListener.sendEvent(evt);
	}
	
	/**
	 * Any state change on an item cancels its task, whatever the params; the row itself is removed
	 * later when onCanceled arrives.
	 */
	private OnAdapterItemStateChangeListener<Task, Void> itemStateListener=new OnAdapterItemStateChangeListener<Task, Void>() {
		@Override
		public void onStateChanged(AdapterItem<Task, Void> item, View itemView,
				int... params) {
			sendTaskEvent(TaskListAcitivity.this, item.getData().getId());
		}
	};
	
	/**
	 * Time of the last progress redraw. It starts at 0, so the first progress update always
	 * redraws.
	 */
	private long lastRefreshTime=0;
}
