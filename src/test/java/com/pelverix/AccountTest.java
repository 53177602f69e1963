/*
 * Drives the account screens end to end under Robolectric, against StandInServer and the real
 * AccountManager, checking toasts, dialogs, screen results and stored accounts. Each screen is
 * built with Robolectric's activity controller. An activity a screen starts is caught by started
 * and rebuilt from its intent, and results are handed back with receiveResult, because nothing
 * launches or delivers them automatically. The inherited waitFor takes a label and a condition and
 * is used wherever a background task must finish first. Checks made right after a click need no
 * wait because the screen validates on the spot; the rule_ tests call checks, UserService and
 * BaseRoboAsyncTask directly.
 */
package com.pelverix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.widget.ListView;
import android.widget.TextView;

import com.core.sdk.ui.adapter.AdapterItem;
import com.google.gson.JsonSyntaxException;
import com.pelverix.activity.BindTelActivity;
import com.pelverix.activity.BindTelVerificationCodeActivity;
import com.pelverix.activity.LoginActivity;
import com.pelverix.activity.MainActivity;
import com.pelverix.activity.NewPwdWritActivity;
import com.pelverix.activity.PhoneRegisterActivity;
import com.pelverix.activity.TaskCenterActivity;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.UserDao;
import com.pelverix.exception.UserNeverLoginedException;
import com.pelverix.exception.UserRepeatGetBindTelGoldException;
import com.pelverix.http.UserService;
import com.pelverix.model.User;
import com.pelverix.model.UserCenterItem;
import com.pelverix.task.CheckLoginTask;
import com.pelverix.task.UserLoadTask;
import com.pelverix.task.UserLoginTask;
import com.pelverix.task.UserLogoutTask;
import com.pelverix.util.ShareRefrenceUtil;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import roboguice.RoboGuice;

import server.StandInServer;

/**
 * The account screens (phone login and sign-up, password login, registration, reset, binding,
 * third-party login, the Android account), run as a user runs them against the stand-in server.
 * They share the server and run in name order: forgotPasswordThenLoginWithTheNewOne changes the
 * password that accountAndPasswordLogin logs in with.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountTest extends AppTestBase {

    // ------------------------------------------------------------------ helpers

    private static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup runs create, start and resume and makes the window visible, so views can be
        // clicked at once. The intent carries the extras a starting screen would have sent.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static LoginActivity login() {
        // A login screen built with no extras.
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * setText fires the field's text watchers but sends no key events.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * performClick runs the listener on the current thread, so any synchronous check has already
     * happened when it returns.
     */
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** Waits until the screen starts the activity of the class; returns its intent. */
    private static Intent started(Activity from, Class<?> cls) {
        waitFor(cls.getSimpleName(), () -> {
            // Peeking leaves the intent queued, so the wait can keep checking until the expected
            // activity shows up.
            Intent i = shadowOf(from).peekNextStartedActivity();
            return i != null && cls.getName().equals(i.getComponent().getClassName());
        });
        // getNextStartedActivity then removes it, so a later call on the same screen sees only
        // later starts.
        return shadowOf(from).getNextStartedActivity();
    }

    private static void waitForToast(String text) {
        // Only the latest toast counts; if another toast replaces the expected one first, the wait
        // goes on.
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static String dialogMessage() {
        // null until some AlertDialog has been shown; String.valueOf turns the CharSequence
        // message into text.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? null : String.valueOf(shadowOf(d).getMessage());
    }

    private static Account[] accounts() {
        // Only accounts of the app's own type are counted, which is how the tests observe logins
        // and logouts.
        return AccountManager.get(RuntimeEnvironment.getApplication())
                .getAccountsByType(LoginActivity.getAccountType());
    }

    /** Types the last SMS code of the phone on the code screen and submits it. */
    private static void submitCode(BindTelVerificationCodeActivity screen, String phone) {
        // The code is the last one StandInServer sent to that phone, so the screen must already
        // have asked for one.
        type(screen, R.id.et_act_verification_code_num, StandInServer.lastSmsCode(phone));
        click(screen, R.id.bt_act_verification_code_communit);
    }

    // ------------------------------------------------------------------ screens

    @Test
    public void phoneSignUpAndLoginBySmsCode() {
        // Each test uses its own phone numbers, because all tests share one server and its users.
        String phone = "13900000101";
        LoginActivity login = login();
        type(login, R.id.act_login_account, "17012345678");
        click(login, R.id.act_login_btn_next_step);
        // A 170 number fails LoginActivity's check, so the toast is already there when the click
        // returns.
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());

        // a new phone: code (resent after the 60 s countdown), then a password, then logged in
        type(login, R.id.act_login_account, phone);
        click(login, R.id.act_login_btn_next_step);
        // The code screen must be built by hand from the intent the login screen started.
        BindTelVerificationCodeActivity code = start(BindTelVerificationCodeActivity.class,
                started(login, BindTelVerificationCodeActivity.class));
        TextView countdown = code.findViewById(R.id.tv_act_verification_code_countdown);
        View resend = code.findViewById(R.id.tv_act_verification_code_repeat);
        assertTrue(countdown.getText().toString(), countdown.getText().toString().startsWith("接受短信大约需要 "));
        assertFalse(resend.isShown());
        // idleFor moves the main looper's clock 61 seconds forward. The countdown's delayed steps
        // run until the resend link appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(resend.isShown());
        resend.performClick();
        waitForToast("验证码发送成功,请注意查收");
        // After a resend the countdown shows again.
        assertTrue(countdown.isShown());
        submitCode(code, phone);
        NewPwdWritActivity pwd = start(NewPwdWritActivity.class, started(code, NewPwdWritActivity.class));
        type(pwd, R.id.edi_act_newpwd_writ_input, "pw0101");
        type(pwd, R.id.edi_act_newpwd_writ_inputrepeat, "pw0101");
        click(pwd, R.id.bt_act_newpwd_writ_complete);
        waitFor("the login screen closes", login::isFinishing);
        // The login screen finishes with RESULT_OK and puts the account name under "authAccount",
        // AccountManager's key for it.
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        String userId = shadowOf(login).getResultIntent().getStringExtra("authAccount");
        // The new user is the only account of the app's type.
        assertEquals(userId, accounts()[0].name);

        // the same phone again: the code logs the user in at once
        LoginActivity again = login();
        type(again, R.id.act_login_account, phone);
        click(again, R.id.act_login_btn_next_step);
        // For a phone that already has a user, the code screen logs in directly and no password
        // screen is started.
        code = start(BindTelVerificationCodeActivity.class, started(again, BindTelVerificationCodeActivity.class));
        submitCode(code, phone);
        waitFor("the login screen closes", again::isFinishing);
        assertEquals(userId, shadowOf(again).getResultIntent().getStringExtra("authAccount"));
        // Logging in again keeps a single account for the same user.
        assertEquals(1, accounts().length);
    }

    @Test
    public void accountAndPasswordLogin() {
        LoginActivity login = login();
        // Opens the user-name and password panel inside the login screen.
        click(login, R.id.act_login_platform_reader);
        assertTrue(login.findViewById(R.id.act_login_reader_login_layout).isShown());
        // Empty fields are checked in order, user name first and then password, each with its own
        // toast.
        click(login, R.id.popup_act_login_btn_ok);
        assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());
        type(login, R.id.popup_act_login_user_name, "Poor");
        click(login, R.id.popup_act_login_btn_ok);
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        type(login, R.id.popup_act_login_password, "wrong");
        click(login, R.id.popup_act_login_btn_ok);
        // A wrong password keeps the screen open and adds no account.
        waitForToast("登录失败,请检查网络是否畅通及用户名密码是否正确！");
        assertFalse(login.isFinishing());
        assertEquals(0, accounts().length);

        type(login, R.id.popup_act_login_password, "123456");
        click(login, R.id.popup_act_login_btn_ok);
        waitFor("the login screen closes", login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // "Poor" logs in as user 10002, as "poor" does in the other tests.
        assertEquals("10002", accounts()[0].name);
        // another user logs in: his account takes the place of the first
        new UserLoginTask(login, "reader", "123456").execute();
        waitFor("the other user's account", () -> "10001".equals(accounts()[0].name));
        assertEquals(1, accounts().length);
    }

    @Test
    public void phoneRegistrationThenAutomaticLogin() {
        String phone = "13900000103";
        LoginActivity login = login();
        click(login, R.id.act_login_user_register_fast);
        Intent regIntent = started(login, PhoneRegisterActivity.class);
        PhoneRegisterActivity reg = start(PhoneRegisterActivity.class, regIntent);
        type(reg, R.id.act_phone_reg_username, phone);
        type(reg, R.id.act_phone_reg_password, "pw0103");
        // Asking for a code disables the button and starts its countdown at "(59)".
        click(reg, R.id.act_phone_reg_get_code);
        waitForToast("验证码发送成功，请注意接收");
        assertEquals("(59)", ((TextView) reg.findViewById(R.id.act_phone_reg_get_code)).getText().toString());
        assertFalse(reg.findViewById(R.id.act_phone_reg_get_code).isEnabled());
        // "12345" is not the code StandInServer sent, so the wrong-code dialog appears.
        type(reg, R.id.act_phone_reg_et_authcode, "12345");
        click(reg, R.id.act_phone_reg_register);
        waitFor("the wrong-code dialog", () -> "验证码输入错误，请重新获取!".equals(dialogMessage()));
        type(reg, R.id.act_phone_reg_et_authcode, StandInServer.lastSmsCode(phone));
        click(reg, R.id.act_phone_reg_register);
        waitFor("the register screen closes", reg::isFinishing);
        // A successful registration closes the register screen with a toast.
        assertEquals("恭喜你注册成功！请登录", ShadowToast.getTextOfLatestToast());

        // back on the login screen, which logs the new account in
        shadowOf(login).receiveResult(regIntent, shadowOf(reg).getResultCode(), shadowOf(reg).getResultIntent());
        waitFor("the login screen closes", login::isFinishing);
        Account account = accounts()[0];
        assertEquals(account.name, shadowOf(login).getResultIntent().getStringExtra("authAccount"));
        // The stored account keeps the phone as its "login_name" user data.
        assertEquals(phone, AccountManager.get(login).getUserData(account, "login_name"));

        // the same phone again
        PhoneRegisterActivity again = start(PhoneRegisterActivity.class, regIntent);
        type(again, R.id.act_phone_reg_username, phone);
        type(again, R.id.act_phone_reg_password, "pw0103");
        type(again, R.id.act_phone_reg_et_authcode, "123456");
        click(again, R.id.act_phone_reg_register);
        waitFor("the phone-registered dialog", () -> "该手机已注册".equals(dialogMessage()));
        assertFalse(again.isFinishing());
    }

    @Test
    public void forgotPasswordThenLoginWithTheNewOne() {
        // This phone belongs to user 10001, "reader".
        String phone = "13800000001";
        LoginActivity login = login();
        // Logging in with the old password first lets the end of the test show the stored password
        // replaced.
        new UserLoginTask(login, "reader", "123456").execute();
        waitFor("the account with the old password", () -> accounts().length == 1);
        click(login, R.id.act_login_forgot_password);
        BindTelActivity tel = start(BindTelActivity.class, started(login, BindTelActivity.class));
        type(tel, R.id.et_bindtel_num, phone);
        click(tel, R.id.bt_bindtel_next);
        // Confirms the dialog the bind screen shows before the code is sent.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_bindcode_ok).performClick();
        waitForToast("成功发送到" + phone);
        BindTelVerificationCodeActivity code = start(BindTelVerificationCodeActivity.class,
                started(tel, BindTelVerificationCodeActivity.class));
        submitCode(code, phone);
        NewPwdWritActivity pwd = start(NewPwdWritActivity.class, started(code, NewPwdWritActivity.class));
        type(pwd, R.id.edi_act_newpwd_writ_input, "new0104");
        // Mismatched entries are refused at once with a toast; matching entries then reset the
        // password on the server.
        type(pwd, R.id.edi_act_newpwd_writ_inputrepeat, "new0105");
        click(pwd, R.id.bt_act_newpwd_writ_complete);
        assertEquals("两次输入密码不一致", ShadowToast.getTextOfLatestToast());
        type(pwd, R.id.edi_act_newpwd_writ_inputrepeat, "new0104");
        click(pwd, R.id.bt_act_newpwd_writ_complete);
        waitForToast("重置密码成功!");
        assertTrue(pwd.isFinishing());

        // Logging in with the phone and the new password gives user 10001 again, and the stored
        // account's password becomes the new one.
        click(login, R.id.act_login_platform_reader);
        type(login, R.id.popup_act_login_user_name, phone);
        type(login, R.id.popup_act_login_password, "new0104");
        click(login, R.id.popup_act_login_btn_ok);
        waitFor("the login screen closes", login::isFinishing);
        assertEquals("10001", accounts()[0].name);
        assertEquals("new0104", AccountManager.get(login).getPassword(accounts()[0]));
    }

    @Test
    public void bindPhoneAndClaimItsReward() {
        String phone = "13900000105";
        // logged in from the user centre tab, which takes the result
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tab index 4 holds the user centre. Its views appear only once the tab has loaded, hence
        // the wait.
        home.setTabIndex(4);
        waitFor("the user centre", () -> home.findViewById(R.id.fg_user_center_click_login) != null);
        click(home, R.id.fg_user_center_click_login);
        Intent loginIntent = started(home, LoginActivity.class);
        LoginActivity login = start(LoginActivity.class, loginIntent);
        click(login, R.id.act_login_platform_reader);
        type(login, R.id.popup_act_login_user_name, "poor");
        type(login, R.id.popup_act_login_password, "123456");
        click(login, R.id.popup_act_login_btn_ok);
        waitFor("the login screen closes", login::isFinishing);
        // The login result goes back to the home screen, which then loads the user into
        // ShareRefrenceUtil.
        shadowOf(home).receiveResult(loginIntent, Activity.RESULT_OK, shadowOf(login).getResultIntent());
        waitFor("the user centre's user", () -> ShareRefrenceUtil.getUser() != null);

        TaskCenterActivity tasks = start(TaskCenterActivity.class, new Intent());
        // The status text also serves as the button for binding and for claiming the reward.
        TextView bindStatus = tasks.findViewById(R.id.act_task_center_tv_bindcell_status);
        assertEquals("未绑定", bindStatus.getText().toString());
        bindStatus.performClick();
        // The same bind intent is reused for both attempts.
        Intent bindIntent = started(tasks, BindTelActivity.class);
        // a phone already bound to another user, then a free one
        for (String number : new String[] {"13800000001", phone}) {
            BindTelActivity tel = start(BindTelActivity.class, bindIntent);
            type(tel, R.id.et_bindtel_num, number);
            click(tel, R.id.bt_bindtel_next);
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_bindcode_ok).performClick();
            BindTelVerificationCodeActivity code = start(BindTelVerificationCodeActivity.class,
                    started(tel, BindTelVerificationCodeActivity.class));
            // In this mode the code screen's submit button shows the binding label.
            assertEquals("绑定手机", ((TextView) code.findViewById(R.id.bt_act_verification_code_communit)).getText());
            submitCode(code, number);
            if (number.equals(phone)) {
                waitForToast("绑定手机成功...");
            } else {
                // 13800000001 already belongs to user 10001, so binding it fails with the
                // phone-used dialog.
                waitFor("the phone-used dialog", () -> "该手机号已经被使用".equals(dialogMessage()));
            }
        }
        // After a successful bind the status turns to the unclaimed state, and the stored user
        // gets the new phone.
        waitFor("the bind status", () -> "未领取".equals(bindStatus.getText().toString()));
        waitFor("the refreshed user", () -> phone.equals(ShareRefrenceUtil.getUser().getTel()));
        // Gold before the claim. The reward must raise it by exactly 100, compared within 0.01
        // because the values are floats.
        float gold = server.goldOf("poor");
        bindStatus.performClick();
        waitForToast("领取成功,金币+100");
        assertEquals(gold + 100, server.goldOf("poor"), 0.01);
        assertEquals("已领取", bindStatus.getText().toString());
        // A second claim is refused without waiting, so the screen answers from its own state.
        bindStatus.performClick();
        assertEquals("你已经领取过了", ShadowToast.getTextOfLatestToast());
        // A newly opened task centre still shows the claimed state, so that state is not held only
        // by the first screen.
        TaskCenterActivity reopened = start(TaskCenterActivity.class, new Intent());
        assertEquals("已领取", ((TextView) reopened.findViewById(R.id.act_task_center_tv_bindcell_status)).getText());
    }

    @Test
    public void qqAndSinaLoginByOpenId() {
        // The home screen serves only as the context for UserLogoutTask.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The login names StandInServer gives for the QQ and Sina buttons, in button order.
        String[] expected = {"qq-standin-uidqq", "sina-standin-uidsina"};
        int[] buttons = {R.id.act_login_platform_qq, R.id.act_login_platform_sina};
        for (int i = 0; i < 2; i++) {
            LoginActivity login = login();
            // One click logs in with no further input.
            click(login, buttons[i]);
            waitFor("the login screen closes", login::isFinishing);
            assertEquals(1, accounts().length);
            Account account = accounts()[0];
            assertEquals(account.name, shadowOf(login).getResultIntent().getStringExtra("authAccount"));
            assertEquals(expected[i], AccountManager.get(login).getUserData(account, "login_name"));
            assertTrue(server.goldOf(expected[i]) >= 0);
            Boolean[] out = new Boolean[1];
            // The anonymous subclass stores the logout result in an array the lambda below can
            // read; a non-null entry means the task has finished.
            new UserLogoutTask(home) {
                @Override
                protected void onSuccess(Object o) {
                    out[0] = (Boolean) o;
                }
            }.execute();
            waitFor("the logout", () -> out[0] != null);
            // Logout removes the account, so the next round again starts with none and expects
            // exactly one.
            assertEquals(0, accounts().length);
        }
    }

    @Test
    public void accountHandedToAccountManagerThenLoadAndLogout() {
        // as the authenticator opens the login screen for an account and its token
        Intent intent = LoginActivity.newIntent(RuntimeEnvironment.getApplication())
                .putExtra(LoginActivity.authTokenTypeKey, LoginActivity.getAccountType());
        LoginActivity login = start(LoginActivity.class, intent);
        click(login, R.id.act_login_platform_reader);
        type(login, R.id.popup_act_login_user_name, "poor");
        type(login, R.id.popup_act_login_password, "123456");
        click(login, R.id.popup_act_login_btn_ok);
        waitFor("the login screen closes", login::isFinishing);
        Intent result = shadowOf(login).getResultIntent();
        // The result extras use AccountManager's keys for the account name, the account type and
        // the token, which here equals the password.
        assertEquals("10002", result.getStringExtra("authAccount"));
        assertEquals(LoginActivity.getAccountType(), result.getStringExtra("accountType"));
        assertEquals("123456", result.getStringExtra("authtoken"));
        AccountManager manager = AccountManager.get(login);
        Account account = accounts()[0];
        assertEquals("123456", manager.getPassword(account));
        // The account also stores the password and, under "uid", the user id.
        assertEquals("10002", manager.getUserData(account, "uid"));

        // the user centre: gated task, the user from the server, then logout
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Slots for the gated task's account, the loaded user and the later exception.
        Object[] out = new Object[3];
        // CheckLoginTask reaches onSuccess only with an account, and getAccount gives the one just
        // stored.
        new CheckLoginTask(home) {
            @Override
            protected void onSuccess(Void v) {
                out[0] = getAccount();
            }
        }.execute();
        new UserLoadTask(home, true) {
            @Override
            protected void onSuccess(User user) {
                out[1] = user;
            }
        }.execute();
        waitFor("the gated task and the user", () -> out[0] != null && out[1] != null);
        assertEquals(account, out[0]);
        // The loaded user's gold matches the server's.
        assertEquals(server.goldOf("poor"), ((User) out[1]).getAndroidGoldNum(), 0.01);

        home.setTabIndex(4);
        // The logout row is found by its item type, not by a fixed position.
        waitFor("the logout row", () -> exitRow(home) >= 0);
        ListView list = home.findViewById(R.id.fg_user_center_list_view);
        list.performItemClick(null, exitRow(home), 0);
        // Logout opens the login screen, removes the account and deletes the user from UserDao.
        started(home, LoginActivity.class);
        assertEquals(0, accounts().length);
        assertEquals(null, userDao(home).getUser("10002"));
        // Without an account, UserLoadTask fails with UserNeverLoginedException instead of
        // loading.
        new UserLoadTask(home, false) {
            @Override
            protected void onException(Exception e) {
                out[2] = e;
            }
        }.execute();
        waitFor("the load without account", () -> out[2] != null);
        assertTrue(out[2] instanceof UserNeverLoginedException);
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void rule_phoneNumberChecks() {
        // LoginActivity accepts 11 digits with these prefixes. It rejects 170 and 147 numbers, 10
        // or 12 digits and a letter.
        for (String ok : new String[] {"13012345678", "15912345678", "18812345678"}) {
            assertTrue(ok, LoginActivity.isValidPhoneNumber(ok));
        }
        for (String bad : new String[] {"17012345678", "14712345678", "1381234567", "138123456789", "1381234567a"}) {
            assertFalse(bad, LoginActivity.isValidPhoneNumber(bad));
        }
        BindTelActivity tel = start(BindTelActivity.class, BindTelActivity.createIntent(RuntimeEnvironment.getApplication(), 0));
        type(tel, R.id.et_bindtel_num, "17012345678");
        click(tel, R.id.bt_bindtel_next);
        // The bind screen applies the same rule and refuses the 170 number.
        assertEquals("手机号码不正确", ShadowToast.getTextOfLatestToast());
        // registration only wants 11 characters starting with 1
        PhoneRegisterActivity reg = start(PhoneRegisterActivity.class, new Intent());
        // Registration refuses a number starting with 2 but accepts 170.
        type(reg, R.id.act_phone_reg_username, "23812345678");
        click(reg, R.id.act_phone_reg_get_code);
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        type(reg, R.id.act_phone_reg_username, "17012345678");
        click(reg, R.id.act_phone_reg_get_code);
        waitForToast("验证码发送成功，请注意接收");
    }

    @Test
    public void rule_userServiceAnswersServerReplies() throws Exception {
        // Built directly, so the calls reach the server without any screen.
        UserService users = new UserService();
        // StandInServer refuses to send a code to "dev", and the service throws with the reply's
        // message.
        assertEquals("验证码发送失败", thrown(() -> users.sendValidCode("dev", "12345")).getMessage());
        // The reply to a wrong password does not parse as JSON, so Gson's exception reaches the
        // caller.
        assertTrue(thrown(() -> users.loginByPhone("13800000001", "wrong")) instanceof JsonSyntaxException);
        // With type "2", a free phone gives status "2" and a registered one gives "3".
        assertEquals("2", users.validateDaHanCodeResult("000000", "13900000199", "2").getStatus());
        assertEquals("3", users.validateDaHanCodeResult("000000", "13800000001", "2").getStatus());
        // Empty fields make the reset fail with the reply's message.
        assertEquals("找回密码失败", thrown(() -> users.changePassword("", "x", "Set", "", "13900000199")).getMessage());
        // The first bind reward for 10001 is granted; a second claim raises
        // UserRepeatGetBindTelGoldException.
        assertTrue(users.claimRechargeReward("10001", "bind", "0", "100", "13800000001"));
        assertTrue(thrown(() -> users.claimRechargeReward("10001", "bind", "0", "100", "13800000001"))
                instanceof UserRepeatGetBindTelGoldException);
    }

    @Test
    public void rule_taskRetries() throws Exception {
        // one retry by default; a later success wins; no retry for a missing login or with count 0
        assertEquals(Arrays.asList(2, "ok"), attempts(1, new Exception("x"), true));
        assertEquals(Arrays.asList(2, "x"), attempts(1, new Exception("x"), false));
        assertEquals(Arrays.asList(1, "n"), attempts(1, new UserNeverLoginedException("n"), false));
        assertEquals(Arrays.asList(1, "x"), attempts(0, new Exception("x"), true));
    }

    /** Runs a task that throws the failure first (then again, or succeeds): [calls, result or message]. */
    private static List<Object> attempts(int retries, Exception failure, boolean thenSucceed) {
        // An array, so the anonymous task can count its calls.
        int[] calls = {0};
        BaseRoboAsyncTask<String> task = new BaseRoboAsyncTask<String>(RuntimeEnvironment.getApplication()) {
            @Override
            protected String computeResult() throws Exception {
                // The first call always throws; later calls throw only when thenSucceed is false.
                if (calls[0]++ == 0 || !thenSucceed) {
                    throw failure;
                }
                return "ok";
            }

            @Override
            protected int getRetryCount() {
                return retries;
            }
        };
        Object out;
        try {
            // call runs the task and its retries on the test thread and throws the last failure.
            out = task.call();
        } catch (Exception e) {
            out = e.getMessage();
        }
        return Arrays.asList(calls[0], out);
    }

    /**
     * Unlike Runnable, run may throw checked exceptions, so service calls fit in a lambda.
     */
    private interface Call {
        void run() throws Exception;
    }

    private static Exception thrown(Call call) {
        try {
            call.run();
        } catch (Exception e) {
            return e;
        }
        // A call that returns normally fails the test.
        throw new AssertionError("no exception");
    }

    /** The list position of the user centre's logout row, -1 while there is none. */
    private static int exitRow(MainActivity home) {
        ListView list = home.findViewById(R.id.fg_user_center_list_view);
        // The list is null until the user centre's view exists, and the loop then returns -1.
        for (int i = 0; list != null && i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // Rows are AdapterItems; the one whose UserCenterItem has type exit_login is the
            // logout row.
            if (item instanceof AdapterItem && ((AdapterItem<?, ?>) item).getData() instanceof UserCenterItem
                    && ((UserCenterItem) ((AdapterItem<?, ?>) item).getData()).getItemType()
                    == UserCenterItem.Item_Type.exit_login) {
                return i;
            }
        }
        return -1;
    }

    private static UserDao userDao(Activity a) {
        // UserDao comes from the activity's RoboGuice injector.
        return RoboGuice.getInjector(a).getInstance(UserDao.class);
    }
}
