/*
 * Offers two payment options in a grid and hands the chosen one back to the activity whose class
 * name came in the starting intent's "from" extra. Choosing Alipay forwards at once. Choosing SMS
 * first opens a dialog that checks a phone number with PhoneNumberUtil, then forwards with that
 * number.
 */
package com.pelverix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.core.sdk.core.ActionBarMenu;
import com.core.sdk.ui.gridview.ScrollbarGridView;
import com.core.sdk.utils.PhoneNumberUtil;
import com.core.sdk.utils.ToastUtil;
import com.pelverix.R;
import com.pelverix.adapter.PayTypeAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.model.PayType;
import com.pelverix.pay.PAY_TYPE;

import roboguice.inject.InjectView;

public class PayTypeListActivity extends SupperActivity implements AdapterView.OnItemClickListener {

	@InjectView(R.id.act_pay_type_lv)
	ScrollbarGridView payTypeList;
	
	/**
	 * Built in setupList during onCreate; onItemClick reads the chosen PayType from it by
	 * position.
	 */
	PayTypeAdapter adapter=null;
	
	@Override
	protected int getContentView() {
		return R.layout.act_pay_type;
	}

	@Override
	protected ActionBarMenu onActionBarCreate() {
		return new ActionBarMenu("选择充值方式");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupList();
		payTypeList.setOnItemClickListener(this);
	}
	
	private void setupList()
	{
		adapter=new PayTypeAdapter(this);
		
		// Rows appear in insertion order, so position 0 is Alipay and position 1 is SMS.
		adapter.addItem(new PayType(PAY_TYPE.alipay, "支付宝", R.drawable.pay_alipay),null);
		adapter.addItem(new PayType(PAY_TYPE.msgpay, "短信", R.drawable.pay_sms),null);
		
		payTypeList.setAdapter(adapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only msgpay needs a phone number; every other type forwards immediately with no phone.
		PAY_TYPE type=adapter.getItem(position).getData().getType();
		if(type == PAY_TYPE.msgpay){
			showPhoneRechargeDialog(this);
		}else{
			startPayActivity(type, null);
		}
	}
	/**
	 * Reuses this activity's own intent so any extras the caller passed travel on to the target.
	 * "from" is removed so the target does not see it, and the class name it held becomes the new
	 * component. Any exception while resolving or starting is printed, and this activity finishes
	 * either way.
	 */
	private void startPayActivity(PAY_TYPE type,String phone){
		try{
			String fromActivity=getIntent().getStringExtra("from");
			Intent intent=getIntent();
			intent.removeExtra("from");
			intent.setClass(this, Class.forName(fromActivity));
			intent.putExtra("pay_type", type.name());
			// A null or blank phone adds no "phone_number" extra.
			if(phone!=null&&phone.trim().length()>0){
				intent.putExtra("phone_number", phone);
			}
			startActivity(intent);
		}catch (Exception e) {
			e.printStackTrace();
		}
		this.finish();
	}
	
	/**
	 * Asks for a phone number before starting the SMS payment.
	 * 
	 * @param context
	 */
	private void showPhoneRechargeDialog(final Context context) {
		// This view is the one that is read and wired up below; it becomes the window content
		// after show().
		final View dialogV = LayoutInflater.from(context).inflate(
				R.layout.dialog_task_center_update_nick, null);
		final AlertDialog mDialog = new AlertDialog.Builder(context).create();
		View view = ((Activity) context).getLayoutInflater().inflate(
				R.layout.dialog_task_center_update_nick, null);
		mDialog.setView(view);
		mDialog.show();
		// setContentView is called after show() so it replaces the view that setView installed.
		mDialog.getWindow().setContentView(dialogV);
		TextView titleV = (TextView) dialogV
				.findViewById(R.id.dialog_task_center_update_nick_title);
		titleV.setText("短信充值");
		final EditText phoneInput = (EditText) dialogV
				.findViewById(R.id.dialog_task_center_update_nick_edi);
		phoneInput.setHint("请输入你的手机号码");
		Button okBtn = (Button) dialogV
				.findViewById(R.id.btn_dialog_bindcode_ok);
		okBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String phone=phoneInput.getText().toString();
				// Checks run in order: empty, then invalid, then unknown number range. Each
				// failure shows a toast and leaves the dialog open. Only a recognised number
				// dismisses it and forwards.
				if(phone==null||phone.trim().length()==0){
					ToastUtil.show(context, "请输入手机号码");
				}else{
					phone=phone.trim();
					PhoneNumberUtil.Phone_Type phoneType=PhoneNumberUtil.isValidPhoneNumber(phone);
					if(phoneType==PhoneNumberUtil.Phone_Type.invalid){
						ToastUtil.show(context, "请输入正确的手机号码");
					}else{
						if(phoneType==PhoneNumberUtil.Phone_Type.unknow){
							ToastUtil.show(context, "未识别到的手机号段");
						}else{
							mDialog.dismiss();
							startPayActivity(PAY_TYPE.msgpay, phone);
						}
					}
				}
			}
		});
		Button cancleBtn = (Button) dialogV
				.findViewById(R.id.btn_dialog_bindcode_esc);
		cancleBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});
	}

}
