/*
 * Shows the order's phone number, price and gold from the OrderInfo passed in the intent, and
 * takes the code the payer received. onClick rejects an empty code. Otherwise it runs a one-shot
 * task that sends the order id with the code, showing a progress dialog for the task's duration.
 * On success it points the user to the recharge records and closes.
 */
package com.pelverix.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.core.sdk.core.ActionBarMenu;
import com.core.sdk.utils.ToastUtil;
import com.google.inject.Inject;
import com.pelverix.R;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.base.SupperActivity;
import com.pelverix.http.UserService;
import com.pelverix.task.sms.OrderInfo;

import roboguice.inject.InjectView;

/**
 * SMS payment (China Mobile): the carrier texts a code to the payer's phone, which is typed here
 * and submitted with the order id.
 */
public class SubmitSmsValidateCodeActivity extends SupperActivity implements View.OnClickListener {

    @InjectView(R.id.act_submit_sms_validate_code_info)
    TextView infoView;

    @InjectView(R.id.act_submit_sms_validate_code_et)
    EditText codeView;

    @InjectView(R.id.act_submit_sms_validate_code_submit)
    Button submitView;

    @Inject
    UserService userService;

    /**
     * Read from the intent in onCreate, and used later by the submit task for the order id.
     */
    OrderInfo orderInfo = null;

    public static Intent createIntent(Context context, OrderInfo orderInfo) {
        Intent intent = new Intent(context, SubmitSmsValidateCodeActivity.class);
        putSerialData(intent, orderInfo);
        return intent;
    }

    @Override
    protected int getContentView() {
        return R.layout.act_submit_sms_validate_code;
    }

    @Override
    protected ActionBarMenu onActionBarCreate() {
        return new ActionBarMenu("短信充值");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        orderInfo = getSerialData();
        // Requires the intent to carry an OrderInfo, as built by createIntent, since its getters
        // are called directly here.
        infoView.setText("手机号:" + orderInfo.getPhoneNumber() + "\n充值金额:" + orderInfo.getPrice() + "元 (" + orderInfo.getGoldNum() + "金币)\n请输入收到的短信验证码");
        submitView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Trimmed and made final so the anonymous task can read it. A code of only spaces counts
        // as empty.
        final String code = codeView.getText().toString().trim();
        if (code.length() == 0) {
            ToastUtil.show(this, "请输入验证码");
            return;
        }
        new BaseRoboAsyncTask<Boolean>(this) {
            @Override
            protected Boolean computeResult() throws Exception {
                return userService.validatePayCode(orderInfo.getOrderId(), code);
            }

            @Override
            protected int getRetryCount() {
                // A code is submitted once; a failure is shown, not sent again.
                return 0;
            }

            @Override
            protected void onPreExecute() throws Exception {
                // The dialog opened here is closed in onFinally, so it goes away whether the
                // request succeeds or fails.
                showProgressDialog("正在提交...");
            }

            @Override
            protected void onSuccess(Boolean ok) throws Exception {
                ToastUtil.show(getContext(), "验证码已提交，充值结果请查看充值记录");
                finish();
            }

            @Override
            protected void onFinally() throws RuntimeException {
                closeProgressDialog();
            }
        }.execute();
    }
}
