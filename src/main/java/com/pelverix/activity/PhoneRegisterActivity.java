/*
 * Registers a user by phone number in two steps. Tapping "get code" validates the number and runs
 * LoadAuthCodeByPhoneTask. If a code is sent, a once-a-second message loop counts the button down
 * from 60 and then re-enables it. Tapping "register" validates all fields and runs
 * UserRegisterByPhoneTask. On success the activity ends with RESULT_OK, carrying the phone number
 * and password back to its caller.
 */
package com.pelverix.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.core.sdk.core.ActionBarMenu;
import com.core.sdk.utils.ToastUtil;
import com.pelverix.R;
import com.pelverix.base.SupperActivity;
import com.pelverix.task.LoadAuthCodeByPhoneTask;
import com.pelverix.task.UserRegisterByPhoneTask;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import roboguice.inject.InjectView;

public class PhoneRegisterActivity extends SupperActivity implements View.OnClickListener {


    @InjectView(R.id.act_phone_reg_username)
    EditText usernameInput;

    @InjectView(R.id.act_phone_reg_password)
    EditText passwordInput;

    @InjectView(R.id.act_phone_reg_et_authcode)
    EditText authCodeInput;

    @InjectView(R.id.act_phone_reg_get_code)
    Button getCodeButton;

    @InjectView(R.id.act_phone_reg_register)
    Button registerButton;

    /**
     * The message code used for every countdown tick sent to and handled by executeMessage.
     */
    private final  int countdownMessageWhat=1;

    /**
     * 60 means no countdown is running. Any other value means a countdown is in progress;
     * onFinally and executeMessage both test or reset this.
     */
    private volatile int countdownSeconds=60;

    public static Intent createIntent(Context context){
        return new Intent(context,PhoneRegisterActivity.class);
    }

    @Override
    protected int getContentView() {
        return R.layout.act_phone_reg;
    }

    @Override
    protected ActionBarMenu onActionBarCreate() {
        return new ActionBarMenu("注册");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getCodeButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);
    }

    private void requestAuthCode(){
        String phoneNumber=usernameInput.getText().toString().trim();
        if(TextUtils.isEmpty(phoneNumber)){
            ToastUtil.show(this,"请输入手机号");
            return;
        }
        // A number passes only if it has exactly 11 characters and starts with "1". For example,
        // "13800000000" passes and "2380000000" fails. register applies the same check.
        if(phoneNumber.length()!=11||!phoneNumber.startsWith("1")){
            ToastUtil.show(this,"请输入正确的手机号");
            return;
        }
        // Disabled while the request runs. onFinally re-enables it unless the countdown has
        // started (its first tick runs before onFinally); the countdown's end enables it then.
        getCodeButton.setEnabled(false);
        new LoadAuthCodeByPhoneTask(this,phoneNumber){

            @Override
            protected void onSuccess(Object o) throws Exception {
                onAuthCodeResult((Boolean)o);
            }

            protected void onAuthCodeResult(Boolean sent) throws Exception{
                if(sent){
                    ToastUtil.show(PhoneRegisterActivity.this.getApplicationContext(), "验证码发送成功，请注意接收", Toast.LENGTH_LONG);
                    // Starts the countdown: the first tick runs through executeMessage and drops
                    // the value from 60 to 59.
                    PhoneRegisterActivity.this.sendEmptyMessage(countdownMessageWhat);
                }else{
                    ToastUtil.show(PhoneRegisterActivity.this.getApplicationContext(), "获取验证码失败，请重试");
                }
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
                HashMap<String,String> map=new HashMap<String, String>();
                // getPhone() is the number the task was built with, logged with the failure event.
                map.put("failLoadAuthCode",getPhone());
                MobclickAgent.onEventValue(PhoneRegisterActivity.this.getBaseApplication(), "phone_regist_err", map, 1);
                ToastUtil.show(PhoneRegisterActivity.this.getApplicationContext(),"获取验证码失败，请重试");
            }

            @Override
            protected void onFinally() throws RuntimeException {
                getCodeButton.setEnabled(countdownSeconds==60);
            }
        }.execute();
    }

    @Override
    public void executeMessage(Message msg) {
        super.executeMessage(msg);
        if(msg.what==countdownMessageWhat){
            // Clears any queued tick first so that only one delayed tick is pending at a time.
            removeMessage(countdownMessageWhat);
            // only tick the countdown while the activity is still alive
            if(!destroyed){
                // Each tick lowers the count by one. From 59 down to 1 the button shows "(n)" and
                // another tick is queued a second later. When the count reaches 0 it resets to 60
                // and the button gets its label and enabled state back.
                countdownSeconds--;
                if(countdownSeconds<=0){
                    countdownSeconds=60;
                    getCodeButton.setEnabled(true);
                    getCodeButton.setText("获取验证码");
                }else{
                    getCodeButton.setText("("+countdownSeconds+")");
                    sendEmptyMessageDelayed(countdownMessageWhat,1000);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any queued tick once the activity is destroyed; executeMessage also skips ticks
        // when destroyed is set.
        removeMessage(countdownMessageWhat);
    }

    @Override
    public void onClick(View v) {
        if(v==getCodeButton){
            requestAuthCode();
        }else if(v==registerButton){
            register();
        }
    }

    private void register(){
        // Validates in order: phone, password, then code. The first empty or invalid field shows a
        // toast and stops the method without starting the task.
        String phoneNumber=usernameInput.getText().toString().trim();
        if(TextUtils.isEmpty(phoneNumber)){
            ToastUtil.show(this,"请输入手机号");
            return;
        }
        if(phoneNumber.length()!=11||!phoneNumber.startsWith("1")){
            ToastUtil.show(this,"请输入正确的手机号");
            return;
        }
        String password=passwordInput.getText().toString().trim();
        if(TextUtils.isEmpty(password)){
            ToastUtil.show(this,"请输入密码");
            return;
        }
        String verifyCode=authCodeInput.getText().toString().trim();
        if(TextUtils.isEmpty(verifyCode)){
            ToastUtil.show(this,"请填写验证码");
            return;
        }
        new UserRegisterByPhoneTask(this,phoneNumber,password,verifyCode){

            @Override
            protected void onSuccess(Object o) throws Exception {
                onRegisterResult((Boolean)o);
            }

            @Override
            protected void onPreExecute() throws Exception {
                PhoneRegisterActivity.this.showProgressDialog("注册中...");
            }

            protected void onRegisterResult(Boolean registered) throws Exception{
                // A false result shows nothing here. The progress dialog still closes in onFinally
                // and the user stays on the form.
                if(registered){
                    ToastUtil.show(PhoneRegisterActivity.this.getApplicationContext(), "恭喜你注册成功！请登录", Toast.LENGTH_LONG);
                    PhoneRegisterActivity.this.finishWithResult(getPhone(),getPassword());
                }
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
                HashMap<String,String> map=new HashMap<String, String>();
                // Logs the phone and verification code joined by "_" as the failure value.
                map.put("failRegist",getPhone()+"_"+getVerifyCode());
                MobclickAgent.onEventValue(PhoneRegisterActivity.this.getBaseApplication(), "phone_regist_err", map, 1);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                PhoneRegisterActivity.this.closeProgressDialog();
            }
        }.execute();
    }

    /**
     * The phone number is returned as "uid" so the caller can log in with it and the password.
     */
    private void finishWithResult(String uid,String pwd){
        Intent intent=new Intent();
        intent.putExtra("uid",uid);
        intent.putExtra("pwd",pwd);
        setResult(Activity.RESULT_OK,intent);
        finish();
    }
}
