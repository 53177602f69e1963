package com.pelverix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelverix.activity.BindTelVerificationCodeActivity;
import com.pelverix.activity.LoginActivity;
import com.pelverix.activity.NewPwdWritActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import server.StandInServer;

/**
 * Jobs A1-A7 (account: phone login and sign-up, password login, registration, reset, binding,
 * third-party login, the Android account), run as a user runs them against the stand-in server.
 */
public class AccountJobsTest extends JobTestBase {

    // ------------------------------------------------------------------ helpers

    private static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static LoginActivity login() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** Waits until the screen starts the activity of the class; returns its intent. */
    private static Intent started(Activity from, Class<?> cls) {
        waitFor(cls.getSimpleName(), () -> {
            Intent i = shadowOf(from).peekNextStartedActivity();
            return i != null && cls.getName().equals(i.getComponent().getClassName());
        });
        return shadowOf(from).getNextStartedActivity();
    }

    private static void waitForToast(String text) {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static String dialogMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? null : String.valueOf(shadowOf(d).getMessage());
    }

    private static Account[] accounts() {
        return AccountManager.get(org.robolectric.RuntimeEnvironment.getApplication())
                .getAccountsByType(LoginActivity.getAccountType());
    }

    /** Types the last SMS code of the phone on the code screen and submits it. */
    private static void submitCode(BindTelVerificationCodeActivity screen, String phone) {
        type(screen, R.id.et_act_verification_code_num, StandInServer.lastSmsCode(phone));
        click(screen, R.id.bt_act_verification_code_communit);
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void A1_phoneSignUpAndLoginBySmsCode() {
        String phone = "13900000101";
        LoginActivity login = login();
        type(login, R.id.act_login_account, "17012345678");
        click(login, R.id.act_login_btn_next_step);
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());

        // a new phone: code (resent after the 60 s countdown), then a password, then logged in
        type(login, R.id.act_login_account, phone);
        click(login, R.id.act_login_btn_next_step);
        BindTelVerificationCodeActivity code = start(BindTelVerificationCodeActivity.class,
                started(login, BindTelVerificationCodeActivity.class));
        TextView countdown = code.findViewById(R.id.tv_act_verification_code_countdown);
        View resend = code.findViewById(R.id.tv_act_verification_code_repeat);
        assertTrue(countdown.getText().toString(), countdown.getText().toString().startsWith("接受短信大约需要 "));
        assertFalse(resend.isShown());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(resend.isShown());
        resend.performClick();
        waitForToast("验证码发送成功,请注意查收");
        assertTrue(countdown.isShown());
        submitCode(code, phone);
        NewPwdWritActivity pwd = start(NewPwdWritActivity.class, started(code, NewPwdWritActivity.class));
        type(pwd, R.id.edi_act_newpwd_writ_input, "pw0101");
        type(pwd, R.id.edi_act_newpwd_writ_inputrepeat, "pw0101");
        click(pwd, R.id.bt_act_newpwd_writ_complete);
        waitFor("the login screen closes", login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        String userId = shadowOf(login).getResultIntent().getStringExtra("authAccount");
        assertEquals(userId, accounts()[0].name);

        // the same phone again: the code logs the user in at once
        LoginActivity again = login();
        type(again, R.id.act_login_account, phone);
        click(again, R.id.act_login_btn_next_step);
        code = start(BindTelVerificationCodeActivity.class, started(again, BindTelVerificationCodeActivity.class));
        submitCode(code, phone);
        waitFor("the login screen closes", again::isFinishing);
        assertEquals(userId, shadowOf(again).getResultIntent().getStringExtra("authAccount"));
        assertEquals(1, accounts().length);
    }

    @Test
    public void A2_accountAndPasswordLogin() {
        LoginActivity login = login();
        click(login, R.id.act_login_platform_reader);
        assertTrue(login.findViewById(R.id.act_login_reader_login_layout).isShown());
        click(login, R.id.popup_act_login_btn_ok);
        assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());
        type(login, R.id.popup_act_login_user_name, "Reader");
        click(login, R.id.popup_act_login_btn_ok);
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        type(login, R.id.popup_act_login_password, "wrong");
        click(login, R.id.popup_act_login_btn_ok);
        waitForToast("登录失败,请检查网络是否畅通及用户名密码是否正确！");
        assertFalse(login.isFinishing());
        assertEquals(0, accounts().length);

        type(login, R.id.popup_act_login_password, "123456");
        click(login, R.id.popup_act_login_btn_ok);
        waitFor("the login screen closes", login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("10001", accounts()[0].name);
    }
}
