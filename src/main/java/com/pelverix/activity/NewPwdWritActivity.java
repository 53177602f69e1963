/*
 * Lets the user type a new password twice and submits it for the phone number passed in the
 * intent. The type passed to newIntent sets the title and the action: 1 means setting a password
 * with action Register, and any other type uses action Set. Input is checked locally, both fields
 * non-empty and equal after trimming, before BindTelVerificationCodeToBindTask runs. A successful
 * Register sends a login event to LoginActivity's location and closes the screen, and a successful
 * Set only closes it.
 */
package com.pelverix.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.core.sdk.core.ActionBarMenu;
import com.core.sdk.core.BaseActivity;
import com.core.sdk.utils.ToastUtil;
import com.pelverix.R;
import com.pelverix.base.SupperActivity;
import com.pelverix.task.BindTelVerificationCodeToBindTask;

import roboguice.inject.InjectView;

/**
 * 
 * 新密码栏输入页
 * <br>
 */
public class NewPwdWritActivity extends SupperActivity implements View.OnClickListener
{
	@InjectView(R.id.edi_act_newpwd_writ_input)
	EditText passwordInput;

	@InjectView(R.id.edi_act_newpwd_writ_inputrepeat)
	EditText repeatInput;

	@InjectView(R.id.bt_act_newpwd_writ_complete)
	Button completeButton;
	
	/**
	 * Set only in onActionBarCreate. The hint change in onCreate sees 1 only if that method has
	 * already run.
	 */
	private int intentType;
	
	private final static String mIntentTypeName="mIntentType";
	
	public static Intent newIntent(Context context,int intentType,String phoneNum)
	{
		Intent intent=new Intent(context, NewPwdWritActivity.class);
		intent.putExtra(mIntentTypeName, intentType);
		intent.putExtra("phoneNum", phoneNum);
		return intent;
	}

	@Override
	protected int getContentView()
	{
		return R.layout.act_newpwd_writ;
	}

	@Override
	protected ActionBarMenu onActionBarCreate()
	{
		this.intentType=this.getIntent().getIntExtra(mIntentTypeName, 0);
		ActionBarMenu menu=null;
		// Types other than 1 or 2 produce a null menu.
		if(this.intentType==1)
		{
			menu=new ActionBarMenu("设置密码");
		}
		else if(this.intentType==2)
		{
			menu=new ActionBarMenu("重设密码");
		}
		return menu;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.bindClickListener();
		if(this.intentType==1)
		{
			this.passwordInput.setHint("输入密码");
		}
	}
	
	private void bindClickListener()
	{
		this.completeButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		if(v==completeButton)
		{
			// Both fields are trimmed, so surrounding spaces are dropped and an entry of only
			// spaces counts as empty.
			String pwd=passwordInput.getText().toString().trim();
			String repeatPwd=repeatInput.getText().toString().trim();
			if(TextUtils.isEmpty(pwd))
			{
				ToastUtil.show(this, "请输入密码");
				return;
			}
			if(TextUtils.isEmpty(repeatPwd))
			{
				ToastUtil.show(this, "请输入确认密码");
				return;
			}
			if(!pwd.equals(repeatPwd))
			{
				ToastUtil.show(this, "两次输入密码不一致");
				return;
			}
			// Type 1 maps to Register. Every other type, including 0 from a missing extra, maps to
			// Set.
			String actionType="";
			if(this.intentType==1)
			{
				actionType="Register";
			}
			else
			{
				actionType="Set";
			}
			// The old password is always sent as an empty string.
			this.submitPassword(pwd, "", actionType, this.getIntent().getStringExtra("phoneNum"));
		}
	}
	
	
	private void submitPassword(final String pwd,String oldPassword,final String actionType,String phoneNum)
	{
		new BindTelVerificationCodeToBindTask(this, "", pwd, actionType, oldPassword, phoneNum)
		{

			@Override
			protected void onSuccess(Object t) throws Exception
			{
				onBindResult((Boolean) t);
			}

			@Override
			protected void onException(Exception e) throws RuntimeException
			{
				// The failure toast depends on the action. The button is re-enabled and the
				// progress dialog closed so the user can retry.
				super.onException(e);
				if(actionType.trim().equalsIgnoreCase("Register"))
				{
					ToastUtil.show(getContext(), "设置密码失败!");
				}
				else
				{
					ToastUtil.show(getContext(), "重置密码失败!");
				}
				NewPwdWritActivity.this.completeButton.setEnabled(true);
				NewPwdWritActivity.this.closeProgressDialog();
			};
			
			@Override
			protected void onPreExecute() throws Exception
			{
				super.onPreExecute();
				// The progress dialog stays open until a success or failure handler closes it.
				NewPwdWritActivity.this.showProgressDialog("正在处理...");
			}

			protected void onBindResult(Boolean success) throws Exception
			{
				super.onSuccess(success);
				// A successful Register logs in through an event to LoginActivity's location,
				// using the account name and password the task holds.
				if(success)
				{
					if(actionType.trim().equalsIgnoreCase("Register"))
					{
						ToastUtil.show(getContext(), "设置密码成功!");
						MainActivity.sendLoginEvent(NewPwdWritActivity.this, NewPwdWritActivity.this.getLocation(), BaseActivity.findLocation(LoginActivity.class), getAccountName(), getPassword());
						NewPwdWritActivity.this.finish();
					}
					else
					{
						ToastUtil.show(getContext(), "重置密码成功!");
						NewPwdWritActivity.this.finish();
					}
					NewPwdWritActivity.this.closeProgressDialog();
				}
			}

		}.execute();
	}
	
}
