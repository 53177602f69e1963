/*
 * Confirms an SMS verification code for a phone number and then, depending on an integer mode from
 * the launching intent, binds the number, logs in or moves on to password reset. newIntent packs
 * the number and mode that onCreate reads. onCreate also starts a 60-second MyCount that shows the
 * seconds left and, when it ends, swaps the countdown label for the resend label. A tap on submit
 * runs the verification task, whose success handler may chain the bind task. A tap on resend runs
 * the send task, which restarts the countdown. The timer field is shared by onCreate, the resend
 * handler and onDestroy.
 */
package com.pelverix.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.core.sdk.core.ActionBarMenu;
import com.core.sdk.core.BaseEvent;
import com.core.sdk.dialog.ProxyOnDismissListener;
import com.core.sdk.utils.ToastUtil;
import com.pelverix.R;
import com.pelverix.base.SupperActivity;
import com.pelverix.exception.UserTelRepeatException;
import com.pelverix.service.SettingService;
import com.pelverix.task.BindTelVerificationCodeTask;
import com.pelverix.task.BindTelVerificationCodeToBindTask;
import com.pelverix.task.BindTelVerificationCodeVerificationTask;
import com.pelverix.util.ShareRefrenceUtil;

import java.util.HashMap;

import roboguice.inject.InjectView;

/**
 * 手机验证码页面
 *
 */
public class BindTelVerificationCodeActivity extends SupperActivity implements
        View.OnClickListener {

    @InjectView(R.id.tv_act_verification_code_countdown)
    TextView countdownText;
    @InjectView(R.id.tv_act_verification_code_repeat)
    TextView repeatText;
    @InjectView(R.id.et_act_verification_code_num)
    EditText codeInput;
    @InjectView(R.id.txt_act_verification_code_title)
    TextView titleText;
    @InjectView(R.id.txt_act_verification_code_tel)
    TextView tipText;
    @InjectView(R.id.bt_act_verification_code_communit)
    Button submitButton;

    /**
     * Replaced by a new MyCount on each successful resend, after the old one is cancelled, so only
     * one countdown writes to the labels at a time.
     */
    private MyCount timer;
    private String phoneNum;
    /**
     * Mode read from the "mIntentType" extra; 0 when the extra is absent. It is passed to the
     * verification task and steers what happens after a correct code.
     */
    private int intentType;

    @Override
    protected int getContentView() {
        return R.layout.act_verificationcode;
    }

    @Override
    protected ActionBarMenu onActionBarCreate() {
        return new ActionBarMenu("手机验证");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bindListeners();

        // 60000 ms in 1000 ms steps gives about sixty onTick calls before onFinish.
        timer = new MyCount(60000, 1000, countdownText, repeatText);
        timer.start();

        phoneNum = getIntent().getStringExtra("phoneNum");
        intentType = getIntent().getIntExtra("mIntentType", 0);

        tipText.setText(phoneNum);

        String text2show = "我们已发送验证码短信到这个号码:";
        // Colours part of the tip sentence green before it is appended to whatever text the title
        // view already holds.
        CharSequence highlightText = highlightTip(text2show);
        titleText.append(highlightText);

        // Mode 0 labels the button for binding, while modes 1 and 2 label it as a next step; any
        // other value keeps the label from the layout.
        int requestIntentType = getIntent().getIntExtra("mIntentType", 0);
        switch (requestIntentType) {
            case 0:
                submitButton.setText("绑定手机");
                break;
            case 1:
                submitButton.setText("下一步");
                break;
            case 2:
                submitButton.setText("下一步");
        }
    }

    private void bindListeners() {
        repeatText.setOnClickListener(this);
        submitButton.setOnClickListener(this);
    }


    @Override
    public void onClick(View view) {
        // Views are compared by identity, because both listeners registered in bindListeners point
        // at this same method.
        if (view == submitButton) {
            String code = codeInput.getText().toString();

            // An empty field stops here with a toast and sends no request, so the button stays
            // enabled.
            if (TextUtils.isEmpty(code)) {
                ToastUtil.show(this,"请输入验证码");
                return;
            }
            verifyCode(code, intentType);

        } else if (view == repeatText) {
            requestCode(phoneNum);
        }
    }

    private SpannableString highlightTip(String text2show) {
        SpannableString highlighted = new SpannableString(text2show);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.col_green));

        // Span indexes are end-exclusive, so 5 to 8 colours the characters at indexes 5, 6 and 7
        // of the sentence, which are 验证码.
        highlighted.setSpan(foregroundColorSpan, 5, 8, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return highlighted;
    }

    private void verifyCode(final String code, final int type) {
        // The phone number is read again from the intent rather than from the phoneNum field; both
        // come from the same "phoneNum" extra.
        new BindTelVerificationCodeVerificationTask(this, getIntent().getStringExtra("phoneNum"), code, type) {
            @Override
            protected void onSuccess(Boolean result) throws Exception {
                // The overridden callback hands off to handleVerifyResult, which itself calls the
                // task's base onSuccess first.
                handleVerifyResult(result);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                showProgressDialog("正在验证...");
                // Disabled until the task reports success or an exception, which prevents a second
                // verification request while one is running.
                submitButton.setEnabled(false);
            }

            protected void handleVerifyResult(Boolean result) throws Exception {
                super.onSuccess(result);

                submitButton.setEnabled(true);
                closeProgressDialog();

                // The type passed in decides the next step. 0 binds the number to the
                // logged-in user. 1 logs in with userTick when extend info is present, otherwise
                // opens new-password mode 1. 2 opens new-password mode 2.
                if (getIntentType() == 0) {
                    String userID = ShareRefrenceUtil.getUser().getUserID();
                    // Binding sends empty strings for both password arguments together with the
                    // type "Bind" and the task's telNumber.
                    bindTel(userID, "", "Bind", "",telNumber);
                } else if (getIntentType() == 1) {
                    if (getExtendInfo() != null && getExtendInfo().size() >= 1) {
                        // The "userTick" entry of the extend info is cast to String and forwarded
                        // with the number in the login event addressed to LoginActivity.
                        String userTick = (String) getExtendInfo().get("userTick");

                        MainActivity.sendLoginEvent(BindTelVerificationCodeActivity.this, getLocation(),
                                findLocation(LoginActivity.class),
                                telNumber,
                                userTick);

                    } else {
                        startActivity(NewPwdWritActivity.newIntent(getContext(), 1, telNumber));
                    }

                    // Both branches of mode 1 close this screen once the login event is sent or
                    // the password screen is started.
                    finish();
                } else if (getIntentType() == 2) {
                    startActivity(NewPwdWritActivity.newIntent(getContext(), 2, telNumber));
                    finish();
                } else {
                    ToastUtil.show(getContext(), "no hander for isValid=" + getIntentType());
                }
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                // Restores the submit button and dialog just as the success path does, so the user
                // can correct the code and try again.
                super.onException(e);
                submitButton.setEnabled(true);
                closeProgressDialog();
                ToastUtil.show(getContext(), "验证码输入错误,请重新输入");
            }
        }.execute();
    }

    private void bindTel(String userId, String newPassword, String type, String oldPassword, final String bindTel) {
        // Chained from verification mode 0, with the progress dialog closed in onFinally whether
        // the bind succeeds or fails.
        new BindTelVerificationCodeToBindTask(this, userId, newPassword, type, oldPassword, bindTel) {
            @Override
            protected void onSuccess(Object result) throws Exception {
                handleBindResult((Boolean) result);
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                // A repeated-number error shows its message in a dialog; dismissing that dialog
                // finishes the context when it is an Activity. Any other error only shows a toast
                // and keeps this screen open.
                if (e instanceof UserTelRepeatException) {
                    showMessageDialog(getContext(), "提示", e.getMessage(), null, new ProxyOnDismissListener.DialogCloseCallBack() {
                        @Override
                        public void onDismiss(Context context, Bundle bundle) {
                            if (context instanceof Activity) {
                                ((Activity) context).finish();
                            }
                        }
                    },null);
                } else {
                    ToastUtil.show(getContext(), "绑定手机失败,请重试!");
                }
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                showProgressDialog("正在绑定手机...");
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                closeProgressDialog();
            }

            protected void handleBindResult(Boolean result) throws Exception {
                super.onSuccess(result);

                // Only a true result sends the auto-login event, notifies TaskCenterActivity with
                // WHAT_BIND_TEL_SUCCESS and the bound number under "bindTel", and then closes this
                // screen.
                if (result) {
                    ToastUtil.show(getContext(), "绑定手机成功...");
                    MainActivity.sendAutoLoginEvent(BindTelVerificationCodeActivity.this, getLocation());
                    BaseEvent event = new BaseEvent(getLocation(), findLocation(TaskCenterActivity.class));
                    event.setWhat(SettingService.WHAT_BIND_TEL_SUCCESS);
                    HashMap<String, String> eventExtraInfo = new HashMap<String, String>();
                    eventExtraInfo.put("bindTel", bindTel);
                    event.setExtra(eventExtraInfo);
                    sendEvent(event);
                    finish();
                }
            }
        }.execute();
    }

    /**
     * Asks for a new code for the given number, sending the device id along with it.
     */
    private void requestCode(String phoneNum) {
        new BindTelVerificationCodeTask(this, phoneNum, getDeviceId(this)) {
            @Override
            protected void onSuccess(Object result) throws Exception {
                handleResendResult((Boolean) result);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                // The resend label is kept disabled for the duration of the request and re-enabled
                // in onFinally.
                repeatText.setEnabled(false);
                showProgressDialog("正在重新发送...");
            }

            protected void handleResendResult(Boolean result) throws Exception {
                super.onSuccess(result);

                if (result) {
                    ToastUtil.show(getContext(), "验证码发送成功,请注意查收");

                    try {
                        // Cancelling before replacing keeps the earlier countdown from firing its
                        // onFinish later and showing the resend label while the new countdown is
                        // still running.
                        if (timer != null) {
                            timer.cancel();
                        }
                        timer = new MyCount(60000, 1000, countdownText, repeatText);
                        timer.start();
                        repeatText.setVisibility(View.GONE);
                        countdownText.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                repeatText.setEnabled(true);
                closeProgressDialog();
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);

            }
        }.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A CountDownTimer keeps running after the activity is destroyed, so it is cancelled here
        // to stop its callbacks from reaching the dead views.
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * 定时器
     *
     */
    class MyCount extends CountDownTimer {

        private TextView countdownView;
        private TextView resendView;

        public MyCount(long millisInFuture, long countDownInterval, TextView countdownView, TextView resendView) {
            super(millisInFuture, countDownInterval);

            this.countdownView = countdownView;
            this.resendView = resendView;
        }

        @Override
        public void onFinish() {
            countdownView.setVisibility(View.GONE);
            resendView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, so 59500 ms left is shown as 59 seconds.
            countdownView.setText("接受短信大约需要 " + millisUntilFinished / 1000 + "秒");

        }
    }

    public static Intent newIntent(Context context,
                                   String phoneNum, int mIntentType) {
        // The extra keys must match the ones onCreate reads: "phoneNum" for the number and
        // "mIntentType" for the mode.
        Intent intent = new Intent(context, BindTelVerificationCodeActivity.class);
        intent.putExtra("phoneNum", phoneNum);
        intent.putExtra("mIntentType", mIntentType);
        return intent;
    }
}
