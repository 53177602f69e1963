/*
 * Runs the account login screen for the Android account manager. A user can sign in with a
 * username and password, by phone number through a verification code, through fast registration,
 * or through QQ or Sina OAuth. Each path ends in a background login task whose success handler
 * calls onLoginSuccess. That method either returns an account result to the authenticator or, in
 * confirm-credentials mode, writes the password back and returns a boolean result. All tasks share
 * the single progressDialog field: each path shows it before its work and dismisses it in a
 * finally step. The activity registers with the application in onCreate and unregisters in
 * onDestroy, so it can receive phone-login events and send its own events and messages.
 */
package com.pelverix.activity;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.core.sdk.core.BaseApplication;
import com.core.sdk.core.BaseEvent;
import com.core.sdk.core.BaseException;
import com.core.sdk.core.BaseMessage;
import com.core.sdk.core.Location;
import com.core.sdk.core.LogUtil;
import com.core.sdk.core.MessageHandListener;
import com.core.sdk.core.MessageSendListener;
import com.core.sdk.ui.dialog.LightProgressDialog;
import com.core.sdk.utils.ToastUtil;
import com.google.gson.JsonSyntaxException;
import com.google.inject.Key;
import com.pelverix.R;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.model.User;
import com.pelverix.service.SettingService;
import com.pelverix.task.BindTelVerificationCodeTask;
import com.pelverix.task.UserLoginByPhoneNumberTask;
import com.pelverix.task.UserLoginTask;
import com.pelverix.task.UserOtherPlatformLoginTask;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.utils.OauthHelper;

import org.apache.http.HttpStatus;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import roboguice.util.RoboContext;

/**
 * Combines click handling, the application's event and message listener and sender interfaces, and
 * RoboContext, whose injected objects are scoped to this activity through scopedObjectMap.
 */
@SuppressLint("DefaultLocale")
public class LoginActivity extends AccountAuthenticatorActivity implements View.OnClickListener, MessageHandListener, MessageSendListener, RoboContext {

    /**
     * When this extra equals getAccountType(), finishWithAccount also returns an authtoken extra.
     */
    public static final String authTokenTypeKey = "authtokenType";
    public static final String userNameKey = "user_name";
    public static final String reLoginKey = "RE_LOGIN";
    /**
     * When this extra is true, a successful login reports a boolean result instead of an account
     * result.
     */
    private static final String confirmCredentialsKey = "confirmCredentials";
    /**
     * Request code for the fast-registration screen. onActivityResult matches it to pick up the
     * new uid and password and log in at once.
     */
    private static final int registerRequestCode = 2;
    protected static final String TAG = LoginActivity.class.getSimpleName();

    EditText accountInput;
    TextView fastRegisterView;

    View qqLoginView;
    View sinaLoginView;
    View readerLoginView;

    View nextStepView;

    EditText popupUserNameInput;
    EditText popupPasswordInput;
    Button popupOkButton;

    View readerLoginLayout;


    View forgotPasswordView;

    private boolean confirmCredentialsMode = false;
    /**
     * Filled from the intent, then overwritten by onLoginSuccess. finishWithResult reads these
     * fields, not parameters, so they must be set before it runs.
     */
    private String userName = null;
    private String password = null;
    private String authTokenType = null;

    private AccountManager accountManager = null;

    /**
     * A fixed sender location attached to every outgoing message. sendEvent builds a fresh one
     * only for events that carry none.
     */
    private final Location location = new Location(getClass().getName());

    /**
     * Created in onCreate and recreated in doOauthVerify if null. onActivityResult and
     * fetchPlatformInfo use it without a null check.
     */
    UMSocialService shareService = null;

    /**
     * Holds at most one dialog at a time. showProgressDialog dismisses any previous one, and
     * dismissProgressDialog nulls the field, so a second dismiss does nothing.
     */
    private AlertDialog progressDialog = null;

    protected HashMap<Key<?>, Object> scopedObjectMap = new HashMap<Key<?>, Object>();

    /**
     * Set in onCreate. All send methods and onDestroy dereference it, so they rely on onCreate
     * having run.
     */
    private volatile BaseApplication app = null;

    public static Intent newIntent(Context context) {
        return new Intent(context, LoginActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_login);
        app = (BaseApplication) this.getApplication();
        // Registers this activity as a listener with the application. onDestroy unregisters it, so
        // the two calls must stay paired.
        app.registerTtListener(this);
        accountManager = AccountManager.get(this);

        Intent intent = this.getIntent();
        if (intent.hasExtra(userNameKey)) {
            this.userName = intent.getStringExtra(userNameKey);
        }
        if (intent.hasExtra(authTokenTypeKey)) {
            this.authTokenType = intent.getStringExtra(authTokenTypeKey);
        }
        // Defaults to false, which means normal account creation through finishWithAccount.
        this.confirmCredentialsMode = intent.getBooleanExtra(confirmCredentialsKey, false);

        accountInput = (EditText) findViewById(R.id.act_login_account);

        fastRegisterView = (TextView) findViewById(R.id.act_login_user_register_fast);
        fastRegisterView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        fastRegisterView.setOnClickListener(this);

        qqLoginView = findViewById(R.id.act_login_platform_qq);
        sinaLoginView = findViewById(R.id.act_login_platform_sina);
        readerLoginView = findViewById(R.id.act_login_platform_reader);
        nextStepView = findViewById(R.id.act_login_btn_next_step);

        qqLoginView.setOnClickListener(this);
        sinaLoginView.setOnClickListener(this);
        readerLoginView.setOnClickListener(this);
        nextStepView.setOnClickListener(this);

        // The OAuth service serves the QQ and Sina buttons and also routes SSO results in
        // onActivityResult.
        shareService = ShareActivity.createLoginSocialService(this);

        popupUserNameInput = (EditText) findViewById(R.id.popup_act_login_user_name);
        popupPasswordInput = (EditText) findViewById(R.id.popup_act_login_password);
        popupOkButton = (Button) findViewById(R.id.popup_act_login_btn_ok);
        popupOkButton.setOnClickListener(this);
        readerLoginLayout = findViewById(R.id.act_login_reader_login_layout);
        forgotPasswordView = findViewById(R.id.act_login_forgot_password);
        forgotPasswordView.setOnClickListener(this);

    }


    /**
     * 根据requestCode获取对应的SsoHandler
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is first offered to the SSO handler registered for its request code, so
        // platform authorization completes even when the result is unrelated to registration.
        final UMSsoHandler ssoHandler = this.shareService.getConfig().getSsoHandler(requestCode);
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
        // Only a successful return from fast registration fills the account field and logs in with
        // the returned uid and pwd extras.
        if (resultCode == RESULT_OK && requestCode == registerRequestCode) {
            String uid = data.getStringExtra("uid");
            String pwd = data.getStringExtra("pwd");
            accountInput.setText(uid);
            loginWithAccount(uid, pwd);
        }
    }


    /**
     * Checks that both values are non-empty; for an empty one it shows a toast and stops.
     * Otherwise it runs UserLoginTask. The dialog is shown before execution and is dismissed in
     * onFinally whether the login succeeded or failed.
     */
    @SuppressWarnings("rawtypes")
    private void loginWithAccount(String userName, String userPassword) {
        if (TextUtils.isEmpty(userName)) {
            ToastUtil.show(this, "请输入用户名");
        } else if (TextUtils.isEmpty(userPassword)) {
            ToastUtil.show(this, "请输入密码");
        } else {

            new UserLoginTask(this, userName, userPassword) {
                @Override
                protected void onSuccess(Object data) throws Exception {
                    handleUser((User) data);
                };

                @Override
                protected void onPreExecute() throws Exception {
                    showProgressDialog("登录中...");
                };

                // Runs the task's own onSuccess first, then hands the user to onLoginSuccess,
                // which finishes the activity.
                protected void handleUser(User user) throws Exception {
                    super.onSuccess(user);
                    onLoginSuccess(user);
                };

                @Override
                protected void onException(Exception ex) throws RuntimeException {
                    // Every failure, whether from the network or from credentials, gets the same
                    // generic toast.
                    ToastUtil.show(getContext(), "登录失败,请检查网络是否畅通及用户名密码是否正确！");
                }

                @Override
                protected void onFinally() throws RuntimeException {
                    super.onFinally();
                    dismissProgressDialog();
                }
            }.execute();

        }
    }

    /**
     * Does no local validation. executeEvent, its caller, screens out blank values first.
     */
    private void loginByPhone(String phone, String password) {
        new UserLoginByPhoneNumberTask(this, phone, password) {

            @Override
            protected void onSuccess(User data) throws Exception {
                handleUser(data);
            }

            @Override
            protected void onPreExecute() throws Exception {
                showProgressDialog("登录中...");
            }

            protected void handleUser(User user) throws Exception {
                super.onSuccess(user);
                onLoginSuccess(user);
            }

            @Override
            protected void onException(Exception ex) throws RuntimeException {
                // A JsonSyntaxException is shown as a credential error. Other exceptions fall back
                // to the task's default handling.
                if (ex instanceof JsonSyntaxException) {
                    ToastUtil.show(getContext(), "用户名或密码出错");
                } else {
                    super.onException(ex);
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                dismissProgressDialog();
            }

        }.execute();
    }

    /**
     * Accepts exactly eleven digits that start with 13, 15 or 18. For example, 13012345678
     * matches, while 14712345678 or any ten-digit number fails. The pattern is compiled on every
     * call, and phoneNumber must not be null because the matcher would throw.
     */
    public static final boolean isValidPhoneNumber(String phoneNumber) {
        Pattern MOBILE_NUMBER_PATTERN = Pattern.compile("^((13[0-9])|(15[0-9])|(18[0-9]))\\d{8}$", Pattern.CASE_INSENSITIVE);
        Matcher matcher = MOBILE_NUMBER_PATTERN.matcher(phoneNumber);
        return matcher.matches();
    }

    /**
     * Dispatches by comparing the clicked view with the stored views. The final branch maps the QQ
     * and Sina views to an OAuth platform and ignores any other view.
     */
    @Override
    public void onClick(View v) {
        SHARE_MEDIA platForm = null;
        if (v == this.readerLoginView) {
            // Shows the username and password panel. A back press in onKeyDown hides it again.
            readerLoginLayout.setVisibility(View.VISIBLE);
        } else if (v == popupOkButton) {
            loginWithAccount(popupUserNameInput.getText().toString(), popupPasswordInput.getText().toString());
        } else if (v == this.forgotPasswordView) {
            startActivity(BindTelActivity.createIntent(this, 2));
        } else if (v == nextStepView) {
            // The input is trimmed so that surrounding spaces do not fail the pattern check.
            String phoneNumber = this.accountInput.getText().toString().trim();
            if (TextUtils.isEmpty(phoneNumber)) {
                ToastUtil.show(this, "请输入手机号");
            } else if (!isValidPhoneNumber(phoneNumber)) {
                ToastUtil.show(this, "请输入正确的手机号");
            } else {
                final String device_id = SupperActivity.getDeviceId(this);
                new BindTelVerificationCodeTask(LoginActivity.this, phoneNumber, device_id) {
                    @Override
                    protected void onPreExecute() throws Exception {
                        showProgressDialog("正在获取验证码");
                        // The button stays disabled while the code request runs, so a second tap
                        // cannot send another request. onFinally enables it again.
                        nextStepView.setEnabled(false);
                    }

                    @Override
                    protected void onSuccess(Object data) throws Exception {
                        handleResult((Boolean) data);
                    }

                    protected void handleResult(Boolean data) throws Exception {
                        if (data) {
                            // Opens the code-entry screen with the phone number the task was built
                            // with.
                            LoginActivity.this.startActivity(BindTelVerificationCodeActivity.newIntent(getContext(), getPhoneNum(), 1));// 直接跳转到下一页
                        } else {
                            ToastUtil.show(getContext(), "验证码获取失败");
                        }
                    }

                    @Override
                    protected void onFinally() throws RuntimeException {
                        dismissProgressDialog();
                        nextStepView.setEnabled(true);
                    }
                }.execute();
            }

        } else if (v == fastRegisterView) {
            // The result comes back to onActivityResult under registerRequestCode.
            startActivityForResult(PhoneRegisterActivity.createIntent(this), registerRequestCode);
        } else {
            if (v == this.qqLoginView) {
                platForm = SHARE_MEDIA.QZONE;
            } else if (v == this.sinaLoginView) {
                platForm = SHARE_MEDIA.SINA;
            }
            if (platForm != null) {
                this.startOauth(platForm);
            }
            return;
        }

    }


    /**
     * 开始授权
     */
    private void startOauth(final SHARE_MEDIA platform) {

        // Reuses a stored authorization while it is still valid and goes straight to
        // fetchPlatformInfo. If there is none, or it has expired, a new OAuth flow starts.
        boolean bNeedOauth = true;
        if (OauthHelper.isAuthenticated(LoginActivity.this, platform)) {
            if (platform == SHARE_MEDIA.QZONE) {
                // QQ expiry is checked by passing the stored expires-in value as a string. Other
                // platforms use the combined authenticated-and-not-expired check.
                if (!OauthHelper.isQQAuthExpired(OauthHelper.getTokenExpiresIn(LoginActivity.this, platform) + "")) {
                    this.fetchPlatformInfo(LoginActivity.this, platform);
                    bNeedOauth = false;
                }
            } else {
                if (OauthHelper.isAuthenticatedAndTokenNotExpired(LoginActivity.this, platform)) {
                    fetchPlatformInfo(LoginActivity.this, platform);
                    bNeedOauth = false;
                }
            }
        }

        if (bNeedOauth) {
            try {
                this.doOauthVerify(platform);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * Starts the platform's OAuth flow. Only onComplete continues the login, by fetching profile
     * info; error and cancel just show a toast.
     */
    @SuppressWarnings("rawtypes")
    private void doOauthVerify(final SHARE_MEDIA platform) throws Exception {
        if (shareService == null) {
            shareService = ShareActivity.createLoginSocialService(this);
        }

        shareService.doOauthVerify(LoginActivity.this, platform, new SocializeListeners.UMAuthListener() {

            @Override
            public void onStart(SHARE_MEDIA platform) {
                Toast.makeText(getApplicationContext(), "授权开始", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(SocializeException e, SHARE_MEDIA platform) {
                Toast.makeText(getApplicationContext(), "授权错误", Toast.LENGTH_SHORT).show();

            }

            @Override
            public void onComplete(Bundle value, SHARE_MEDIA platform) {
                // 获取uid
                String uid = value.getString("uid");
                Toast.makeText(getApplicationContext(), "授权完成,uid=" + uid, Toast.LENGTH_SHORT).show();
                // only the keys are logged, the values may hold access tokens
                for (String key : value.keySet()) {
                    LogUtil.e(TAG, "key=" + key);
                }
                LogUtil.e(TAG, "##########################################################");
                LoginActivity.this.fetchPlatformInfo(LoginActivity.this, platform);
            }

            @Override
            public void onCancel(SHARE_MEDIA platform) {
                Toast.makeText(getApplicationContext(), "授权取消", Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Requests the platform profile and turns it into a login with the app's backend. The uid gets
     * a platform suffix to form the account name, and the password is derived from that name.
     * screen_name and profile_image_url supply the nickname and avatar. The dialog is dismissed on
     * every exit: an empty uid, a non-OK status, or the login task's onFinally.
     */
    private void fetchPlatformInfo(Context context, final SHARE_MEDIA platform) {
        // No dialog is shown once the activity is finishing.
        if (!this.isFinishing()) {
            this.showProgressDialog("登录中...");
        }
        this.shareService.getPlatformInfo(context, platform, new SocializeListeners.UMDataListener() {

            @Override
            public void onStart() {
            }

            @SuppressWarnings("rawtypes")
            @Override
            public void onComplete(int status, Map<String, Object> info) {
                if (status == HttpStatus.SC_OK && info != null) {
                    // 转换uid
                    String uid = "";
                    if (info.get("uid") != null) {
                        uid = info.get("uid").toString();
                    }
                    if (TextUtils.isEmpty(uid.trim())) {
                        ToastUtil.show(LoginActivity.this.getApplicationContext(), "获取平台信息失败,uid为空");
                        LoginActivity.this.dismissProgressDialog();
                        return;
                    }
                    // For example, uid 12ab on SINA becomes 12absina, and normalizeUid turns that
                    // into 1212sin1 as the password.
                    String loginAccount = appendPlatformSuffix(platform, uid);
                    String loginPwd = normalizeUid(loginAccount);
                    String nickName = "";
                    if (info.get("screen_name") != null) {
                        nickName = info.get("screen_name").toString();
                    }
                    String iconUrl = "";
                    if (info.get("profile_image_url") != null) {
                        iconUrl = info.get("profile_image_url").toString();
                    }

                    new UserOtherPlatformLoginTask(LoginActivity.this.getApplicationContext(), loginAccount, nickName, iconUrl, loginPwd, platform) {

                        @Override
                        protected void onSuccess(Object data) throws Exception {
                            handleUser((User) data);
                        }

                        protected void handleUser(User user) throws Exception {
                            // A null user produces no result, and the activity stays open.
                            if (user != null) {
                                // onLoginSuccess then sets the result again with account extras,
                                // and that later call replaces this one.
                                LoginActivity.this.setResult(RESULT_OK);
                                onLoginSuccess(user);
                            }
                        }

                        @Override
                        protected void onFinally() throws RuntimeException {
                            dismissProgressDialog();
                        }

                    }.execute();
                } else {
                    // Status 5014 restarts authorization instead of showing an error. The dialog
                    // is still dismissed right after.
                    if (status == 5014) {
                        try {
                            doOauthVerify(platform);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        ToastUtil.show(LoginActivity.this.getApplicationContext(), "获取平台信息失败,status=" + status);
                    }
                    LoginActivity.this.dismissProgressDialog();
                }
            }

        });

    }

    /**
     * Keeps uids from different platforms apart as account names. DOUBAN adds db, SINA adds sina,
     * and QQ or QZONE add QQ. Any other platform gets the uid back unchanged.
     */
    private String appendPlatformSuffix(final SHARE_MEDIA platform, String uid) {
        if (platform == SHARE_MEDIA.DOUBAN) {
            uid += "db";
        } else if (platform == SHARE_MEDIA.SINA) {
            uid += "sina";
        } else if (platform == SHARE_MEDIA.QQ || SHARE_MEDIA.QZONE == platform) {
            uid += "QQ";
        }
        return uid;
    }

    /**
     * Lowercases the name, then maps 9 to 0 and a, b, c, d to 1, 2, 3, 4. For example, 5QQ becomes
     * 5qq, and 12absina becomes 1212sin1.
     */
    private String normalizeUid(String newUid) {
        newUid = newUid.toLowerCase();
        newUid = newUid.replaceAll("9", "0");
        newUid = newUid.replaceAll("a", "1");
        newUid = newUid.replaceAll("b", "2");
        newUid = newUid.replaceAll("c", "3");
        newUid = newUid.replaceAll("d", "4");
        return newUid;
    }

    private View createProgressView() {
        return LayoutInflater.from(this).inflate(R.layout.layout_progress_bar, null);
    }

    /**
     * Replaces any open dialog, then shows a new one whose custom layout displays msg.
     */
    private final AlertDialog showProgressDialog(String msg) {
        if (this.progressDialog != null) {
            this.dismissProgressDialog();
        }
        this.progressDialog = LightProgressDialog.create(this, msg);
        this.progressDialog.show();
        View contentView = this.createProgressView();
        ((TextView) contentView.findViewById(R.id.layout_progress_bar_tv_loading)).setText(msg);
        // setContentView comes after show() because AlertDialog installs its own content when
        // first shown and would otherwise overwrite this view.
        this.progressDialog.setContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return this.progressDialog;
    }

    private final void dismissProgressDialog() {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
    }

    /**
     * Required by RoboContext. It returns the live map, so injected objects scoped here are stored
     * in scopedObjectMap.
     */
    @Override
    public Map<Key<?>, Object> getScopedObjectMap() {
        return this.scopedObjectMap;
    }


    /**
     * Records the login analytics event, takes the user ID as the account name, and reads the
     * password the account manager holds for that account. It then finishes with an account
     * result, or with a boolean result in confirm-credentials mode.
     */
    @SuppressWarnings("unchecked")
    private void onLoginSuccess(User user) {
        MobclickAgent.onEvent(getApplicationContext(), "login_in");
        userName = user.getUserID();
        password = accountManager.getPassword(new Account(userName, getAccountType()));
        if (!this.confirmCredentialsMode) {
            finishWithAccount(userName, password, user);
        } else {
            finishWithResult(true, user);
        }
    }


    /**
     * Returns the account name and type both as the authenticator result and as the activity
     * result. authtoken is added only when the requested token type equals the account type.
     */
    private void finishWithAccount(String userName, String password, User user) {
        final Intent intent = new Intent();
        intent.putExtra("authAccount", userName);
        intent.putExtra("accountType", LoginActivity.getAccountType());
        if (LoginActivity.getAccountType().equals(this.authTokenType)) {
            intent.putExtra("authtoken", password);
        }

        // The authenticator result must be set before finish(), because finishing delivers that
        // bundle to the caller waiting on the account manager.
        this.setAccountAuthenticatorResult(intent.getExtras());
        this.setResult(RESULT_OK, intent);

        finish();
    }

    /**
     * Uses the userName and password fields set by onLoginSuccess, writes the password back to the
     * account, and reports success as a booleanResult extra. Its only caller passes true.
     */
    private void finishWithResult(boolean success, User user) {
        final Account account = new Account(userName, LoginActivity.getAccountType());
        accountManager.setPassword(account, password);

        final Intent intent = new Intent();
        intent.putExtra("booleanResult", success);

        this.setAccountAuthenticatorResult(intent.getExtras());
        this.setResult(RESULT_OK, intent);

        finish();
    }

    /**
     * Uses the application's package name as the account type. Both finishing methods and the
     * authtoken check depend on this value.
     */
    public static final String getAccountType() {
        return SupperApplication.getInstance().getPackageName();
    }


    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }


    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * The first back press, with repeat count 0, only closes an open reader login panel. Any other
     * key or state falls through to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (readerLoginLayout.getVisibility() == View.VISIBLE) {
                readerLoginLayout.setVisibility(View.GONE);
                handled = true;
            }
        }
        if (!handled) {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registration from onCreate, so the application stops calling back into a
        // destroyed activity.
        this.app.unRegisterTtListener(this);
    }


    /**
     * Reacts only to LOGIN_BY_PHONE_EVENT. It reads uid and pwd from the extras and calls
     * loginByPhone only when both are non-blank. Other events are ignored, and a failed cast or
     * lookup is caught and printed.
     */
    @Override
    public void executeEvent(BaseEvent event) {
        if (event.getWhat() == SettingService.LOGIN_BY_PHONE_EVENT) {
            try {
                String uid = (String) event.getExtra().get("uid");
                String pwd = (String) event.getExtra().get("pwd");
                if (null == uid || uid.trim().length() <= 0 || null == pwd || pwd.trim().length() <= 0) {
                } else {
                    loginByPhone(uid, pwd);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Messages routed to this activity are not acted on.
     */
    @Override
    public void executeMessage(Message msg) {

    }

    /**
     * Stamps the sender only when the event has none, so a forwarded event keeps its origin. A
     * BaseException from the application is printed, not rethrown.
     */
    @Override
    public final void sendEvent(BaseEvent event) {
        try {
            if (event.getFrom() == null) {
                event.setFrom(this.createLocation());
            }
            this.app.sendEvent(event);
        } catch (BaseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void sendMessage(Message msg) {
        // Every message is wrapped with the fixed location field before it reaches the
        // application.
        BaseMessage baseMessage = new BaseMessage(this.location, msg);
        this.app.sendMessage(baseMessage);
    }

    @Override
    public final void sendEmptyMessage(int msgWhat) {
        // Message.obtain takes a message from the system pool instead of allocating a new one.
        Message msg = Message.obtain();
        msg.what = msgWhat;
        BaseMessage baseMessage = new BaseMessage(this.location, msg);
        this.app.sendMessage(baseMessage);
    }

    @Override
    public final void sendMessageDelayed(Message msg, long delayMillis) {
        BaseMessage baseMessage = new BaseMessage(this.location, msg);
        this.app.sendMessageDelayed(baseMessage, delayMillis);
    }

    @Override
    public final void sendEmptyMessageDelayed(int msgWhat, long delayMillis) {
        Message msg = Message.obtain();
        msg.what = msgWhat;
        BaseMessage baseMessage = new BaseMessage(this.location, msg);
        this.app.sendMessageDelayed(baseMessage, delayMillis);
    }


    /**
     * Builds the same class-name location as the location field, but as a new object on each call.
     */
    private final Location createLocation() {
        return new Location(this.getClass().getName());
    }


}
