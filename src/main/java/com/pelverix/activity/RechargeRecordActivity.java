/*
 * Lists the user's recharge records after first checking the status of orders. onCreate binds an
 * empty adapter and starts ValidateOrderStatusTask behind a progress dialog; its onFinally closes
 * the dialog and then runs RechargeRecordLoadTask, so the list loads whether or not the check
 * succeeded. A true check result also sends an auto-login event to MainActivity, and a cancelled
 * load closes the screen.
 */
package com.pelverix.activity;

import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.core.sdk.core.ActionBarMenu;
import com.pelverix.R;
import com.pelverix.adapter.RechargeRecordAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.model.RechargeRecord;
import com.pelverix.task.RechargeRecordLoadTask;
import com.pelverix.task.ValidateOrderStatusTask;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

/***
 * 充值记录
 *
 */
public class RechargeRecordActivity extends SupperActivity {

	@InjectView(R.id.act_goldcoin_rechargerecord_listview)
	ListView recordListView;
	
	RechargeRecordAdapter recordAdapter=null;
	
	@Override
	protected int getContentView() {
		return R.layout.act_goldcoin_rechargerecord;
	}
	
	/**
	 * 创建一个打开充值记录页面的Intent
	 * @param context
	 * @return
	 */
	public static Intent createIntent(Context context) {
		Intent result = new Intent(context, RechargeRecordActivity.class);
		return result;
	}
	
	@Override
	protected ActionBarMenu onActionBarCreate() {
		ActionBarMenu menu = new ActionBarMenu("充值记录");
		return menu;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		recordAdapter=new RechargeRecordAdapter(this);
		
		recordListView.setAdapter(recordAdapter);
		
		// Loading is chained from validateOrders rather than started here, so records are fetched
		// only after the order check finishes.
		validateOrders();
	}
	
	/**
	 * 异步加载用户的充值记录列表
	 */
	private void loadRecords(){
		new RechargeRecordLoadTask(this) {
			@Override
			protected void onSuccess(List<RechargeRecord> t) throws Exception {
				this.showRecords(t);
			}
			protected void showRecords(List<RechargeRecord> records) throws Exception{
				List<RechargeRecord> shownRecords=records;
				// A null list is treated as empty, so the adapter is still cleared and no old rows
				// remain.
				if(records==null){
					shownRecords=new ArrayList<RechargeRecord>();
				}
				recordAdapter.clearItems();
				for(RechargeRecord r:shownRecords){
					recordAdapter.addItem(r, null);
				}
				recordAdapter.notifyDataSetChanged();
			}
			
			@Override
			protected void onException(Exception ex) throws RuntimeException {
				// OperationCanceledException finishes the activity; any other exception goes to
				// the task's default handling.
				if (ex instanceof OperationCanceledException) {
					RechargeRecordActivity.this.finish();
				}
				else{
					super.onException(ex);
				}
			}
			
		}.execute();
	}
	
	/**
	 * 异步验证充值记录是否都已经处理了
	 */
	private void validateOrders(){
		new ValidateOrderStatusTask(this) {
			@Override
			protected void onPreExecute() throws Exception {
				super.onPreExecute();
				RechargeRecordActivity.this.showProgressDialog("正在查询充值记录");
			}
			
			@Override
			protected void onSuccess(Boolean t) throws Exception {
				this.handleValidation(t);
			}
			protected void handleValidation(Boolean doRecharged) throws Exception{
				// super here is ValidateOrderStatusTask's own onSuccess, not the override above,
				// so this call does not recurse.
				super.onSuccess(doRecharged);
				if(doRecharged){
					//用户有充值，所以要执行自动登陆
					MainActivity.sendAutoLoginEvent(RechargeRecordActivity.this,RechargeRecordActivity.this.getLocation());
				}
			}
			
			@Override
			protected void onFinally() throws RuntimeException {
				RechargeRecordActivity.this.closeProgressDialog();
				// Runs after success or failure, closing the dialog before the record list is
				// requested.
				RechargeRecordActivity.this.loadRecords();
			}
			
		}.execute();
	}
}
