/*
 * Phone-number step shared by three flows, chosen by the "mIntentType" extra (0, 1 or 2), which
 * sets the title and is passed on to the next screen. The next button checks the number, then a
 * confirm dialog shows it. Confirming starts BindTelVerificationCodeTask; when the server reports
 * the code sent, the screen opens BindTelVerificationCodeActivity with the number and mode and
 * finishes. The button stays disabled while the request runs and is enabled again on every
 * outcome.
 */
package com.pelverix.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.core.sdk.core.ActionBarMenu;
import com.core.sdk.utils.ToastUtil;
import com.pelverix.R;
import com.pelverix.base.SupperActivity;
import com.pelverix.task.BindTelVerificationCodeTask;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import roboguice.inject.InjectView;

public class BindTelActivity extends SupperActivity implements View.OnClickListener {

    @InjectView(R.id.et_bindtel_num)
    EditText phoneEditText;
    @InjectView(R.id.bt_bindtel_next)
    Button nextButton;

    public static Intent createIntent(Context context, int currentIntentType) {
        Intent intent = new Intent(context, BindTelActivity.class);
        intent.putExtra("mIntentType",currentIntentType);
        return intent;
    }

    @Override
    protected int getContentView() {
        return R.layout.act_bindtel;
    }

    @Override
    protected ActionBarMenu onActionBarCreate() {
        ActionBarMenu actionMenu=null;
        // A missing extra reads as 0; any value other than 0, 1 or 2 leaves the menu null.
        int currentFlag=getIntent().getIntExtra("mIntentType",0);
        switch (currentFlag){
            case 0:
                //绑定手机
                actionMenu=new ActionBarMenu("绑定手机");
                break;
            case 1:
                //去注册
                actionMenu=new ActionBarMenu("手机注册");
                break;
            case 2:
                //忘记密码
                actionMenu=new ActionBarMenu("忘记密码");
                break;
        }
        return actionMenu;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupListeners();
    }

    private void setupListeners() {
        nextButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if(v==nextButton){
            // Empty input and a bad format get separate messages; only a number that passes both
            // checks reaches the dialog.
            String phoneNum=phoneEditText.getText().toString();
            if (TextUtils.isEmpty(phoneNum)) {
                ToastUtil.show(BindTelActivity.this, "请输入手机号码");
            } else if (!isValidPhone(phoneNum)) {
                ToastUtil.show(BindTelActivity.this, "手机号码不正确");
            }else {
                showCodeDialog(BindTelActivity.this,phoneNum);
            }
        }
    }

    private boolean isValidPhone(String phoneNum){
        // Accepts exactly 11 digits starting with 13, 15 or 18, such as 13812345678. A number with
        // spaces or a leading +86 is rejected.
        Pattern pattern=Pattern.compile("^((13[0-9])|(15[0-9])|(18[0-9]))\\d{8}$",Pattern.CASE_INSENSITIVE);
        Matcher matcher=pattern.matcher(phoneNum);
        return matcher.matches();

    }

    public static boolean isCarrierPhone(String phoneNum){
        // Matches 11-digit numbers starting with 134–139, 150–152, 157–159, 182–184, 187, 188, 147
        // or 178. A match only shows the extra note in the confirm dialog.
        Pattern pattern=Pattern.compile("^1(3[4-9]|5[012789]|8[23478]|4[7]|7[8])\\d{8}$", Pattern.CASE_INSENSITIVE);
        Matcher matcher=pattern.matcher(phoneNum);
        return matcher.matches();
    }

    private void showCodeDialog(Context context,final String phoneNum) {
        View contextLayout = LayoutInflater.from(context).inflate(R.layout.dialog_bindcode, null);

        // The dialog is shown before its window content is set, so the inflated layout replaces
        // the default alert layout.
        final Dialog dialog = new AlertDialog.Builder(context).create();
        dialog.show();
        dialog.getWindow().setContentView(contextLayout);

        Button okButton = (Button) contextLayout.findViewById(R.id.btn_dialog_bindcode_ok);
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The request starts before the dialog closes; the cancel button only closes the
                // dialog.
                requestVerificationCode(phoneNum);
                dialog.dismiss();
            }
        });
        Button cancelButton = (Button) contextLayout.findViewById(R.id.btn_dialog_bindcode_esc);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        TextView phoneTV = (TextView) contextLayout.findViewById(R.id.tv_dialog_bindcode_phone);
        phoneTV.setText(phoneNum);
        TextView notesTV = (TextView) contextLayout.findViewById(R.id.tv_dialog_bindtel_notes);
        if (isCarrierPhone(phoneNum)){
            notesTV.setVisibility(View.VISIBLE);
        }else {
            notesTV.setVisibility(View.GONE);
        }
    }

    private SpannableString highlightDigits(String message) {
        SpannableString spannableString = new SpannableString(message);
        // Colors characters 5 to 7 (end index 8 is exclusive), so the message must be at least 8
        // characters long or setSpan throws.
        int start = 5;
        int end = 8;
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.col_green)), start, end,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    private void requestVerificationCode(final String phoneNum) {
        new BindTelVerificationCodeTask(BindTelActivity.this, phoneNum, getDeviceId(BindTelActivity.this)) {

            @Override
            protected void onSuccess(Object o) throws Exception {
                handleData((Boolean) o);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                // handleData undoes the progress dialog and the disabled button for both results,
                // and onException undoes them on failure.
                BindTelActivity.this.showProgressDialog("正在发送...");
                nextButton.setEnabled(false);
            }

            protected void handleData(Boolean sent) throws Exception {
                // The base success handler runs first. A true result then moves on to the
                // code-entry screen; false only restores the button and dialog so the user can try
                // again.
                super.onSuccess(sent);
                if (sent) {
                    ToastUtil.show(getContext(), "成功发送到" + getPhoneNum());
                    // The mode is read again from this screen's intent, so the next screen
                    // receives the same value this screen was opened with.
                    int intentType=BindTelActivity.this.getIntent().getIntExtra("mIntentType",0);
                    BindTelActivity.this.startActivity(BindTelVerificationCodeActivity.newIntent(BindTelActivity.this, getPhoneNum(), intentType));
                    nextButton.setEnabled(true);
                    BindTelActivity.this.closeProgressDialog();
                    BindTelActivity.this.finish();
                } else {
                    nextButton.setEnabled(true);
                    BindTelActivity.this.closeProgressDialog();
                }
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
                nextButton.setEnabled(true);
                BindTelActivity.this.closeProgressDialog();
            }

        }.execute();
    }

}
