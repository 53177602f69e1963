/*
 * Takes free-text feedback and passes it on. onCreate wires the submit button to onClick, which
 * rejects blank input with a toast. Otherwise onClick hands the text to the shared feedback agent,
 * starts a sync and closes the screen.
 */
package com.pelverix.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.core.sdk.core.ActionBarMenu;
import com.core.sdk.utils.ToastUtil;
import com.pelverix.R;
import com.pelverix.base.SupperActivity;
import com.umeng.fb.FeedbackAgent;

import roboguice.inject.InjectView;

/**
 * 意见反馈：the text typed here goes to the Umeng feedback agent, which sends it on sync.
 */
public class FeedbackActivity extends SupperActivity implements View.OnClickListener {

    @InjectView(R.id.act_feedback_content)
    EditText contentView;

    @InjectView(R.id.act_feedback_submit)
    Button submitView;

    public static Intent createIntent(Context context) {
        return new Intent(context, FeedbackActivity.class);
    }

    @Override
    protected int getContentView() {
        return R.layout.act_feedback;
    }

    @Override
    protected ActionBarMenu onActionBarCreate() {
        return new ActionBarMenu("意见反馈");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        submitView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Because the text is trimmed first, input made only of spaces or line breaks counts as
        // empty and is never sent.
        String content = contentView.getText().toString().trim();
        if (content.length() == 0) {
            ToastUtil.show(this, "请输入反馈内容");
            return;
        }
        // The reply is added before sync is called, so that sync has it to send. The thanks toast
        // and finish follow straight after the call, with no check of its outcome.
        FeedbackAgent agent = MainActivity.getFeedbackAgent(getApplicationContext());
        agent.addUserReply(content);
        agent.sync();
        ToastUtil.show(this, "感谢您的反馈");
        finish();
    }
}
