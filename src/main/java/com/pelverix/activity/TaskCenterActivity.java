/*
 * Shows a task-center screen with three reward tasks: a daily sign-in, sharing, and binding a
 * phone number. Each task has a gold amount label and a status label. onCreate loads the gold
 * amounts from a remote config parameter, or from built-in defaults, then sets status flags from
 * the stored user and per-account saved dates. onClick reads those shared flags (canSignIn,
 * shareIncomplete, hasBoundTel, bindTelRewarded) to decide whether to start a sign-in or
 * gold-claim task or only show a toast. Task callbacks and the bind-success event then update the
 * flags and labels and save the outcome.
 */
package com.pelverix.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.core.sdk.core.ActionBarMenu;
import com.core.sdk.core.BaseEvent;
import com.core.sdk.core.Location;
import com.core.sdk.core.UITask;
import com.core.sdk.ui.date.DateUtil;
import com.core.sdk.utils.GsonUtil;
import com.core.sdk.utils.ToastUtil;
import com.google.gson.reflect.TypeToken;
import com.pelverix.R;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.exception.UserRepeatGetBindTelGoldException;
import com.pelverix.exception.UserRepeatSignException;
import com.pelverix.model.User;
import com.pelverix.service.SettingService;
import com.pelverix.task.BindTelAddGoldTask;
import com.pelverix.task.CheckLoginTask;
import com.pelverix.task.UserAddGoldTask;
import com.pelverix.util.ShareRefrenceUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import roboguice.inject.InjectView;

/**
 * 任务中心
 */
public class TaskCenterActivity extends SupperActivity implements View.OnClickListener {

	/**
	 * Builds an explicit intent with no extras, since this screen reads all its state from storage
	 * and remote config.
	 */
	public static Intent getStartIntent(Context context) {
		Intent intent = new Intent(context, TaskCenterActivity.class);
		return intent;
	}

	/**
	 * Gold amount labels, filled once from goldConfig by showGoldAmounts.
	 */
	@InjectView(R.id.act_task_center_tv_signin_goldnum)
    TextView signInGoldView;
    @InjectView(R.id.act_task_center_tv_share_goldnum)
    TextView shareGoldView;
    @InjectView(R.id.act_task_center_tv_bindcell_goldnum)
    TextView bindCelGoldView;

    /**
     * Status labels, which also serve as the click targets registered in bindListeners; onClick
     * tells them apart by reference.
     */
    @InjectView(R.id.act_task_center_tv_signin_status)
    TextView signInStatusView;
    @InjectView(R.id.act_task_center_tv_share_status)
    TextView shareStatusView;
    @InjectView(R.id.act_task_center_tv_bindcell_status)
    TextView bindCelStatusView;

    /**
     * Task key to gold amount, set in onCreate. doSignIn and requestBindTelGold unbox values from
     * it to int, so the map is expected to hold all three keys below.
     */
    private HashMap<String, Integer> goldConfig = null;

    /**
     * Keys shared by the default map and the remote JSON object.
     */
    private static final String signInKey = "sign_in", shareKey = "share",bindCelKey = "bind_cel";

    /**
     * Saved time in milliseconds of this account's last sign-in. refreshSignInStatus reads it, and
     * doSignIn reuses it to choose the consecutive-day bonus. It stays 0 when no user is stored.
     */
    private long lastSignInTime;
    /**
     * Cached results of the last refresh or task outcome; onClick trusts these instead of querying
     * storage again.
     */
    private boolean canSignIn=false,shareIncomplete=false,hasBoundTel=false,bindTelRewarded=false;
    private String pendingTel;

	@Override
	protected int getContentView() {
		return R.layout.act_task_center;
	}

	@Override
	protected ActionBarMenu onActionBarCreate() {
		return new ActionBarMenu("任务中心");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The parameter is expected to be a JSON object such as
		// {"sign_in":10,"share":10,"bind_cel":100}; an empty value falls back to the defaults.
		String goldConfigStr = MobclickAgent.getConfigParams(this, "taskcenter_goldnum");
        if (!TextUtils.isEmpty(goldConfigStr)) {
            goldConfig = GsonUtil.getGson().fromJson(goldConfigStr, new TypeToken<HashMap<String, Integer>>() {
            }.getType());
        } else {
            goldConfig = createDefaultGoldConfig();
        }
        bindListeners();
        // Gold amounts are shown whether or not a user is stored.
        showGoldAmounts(goldConfig);
        User user = ShareRefrenceUtil.getUser();
        // With no stored user, storage lookups are skipped and every task is shown as not done.
        if (user == null) {
            showDefaultStatus();
        } else {
            refreshSignInStatus();
            refreshShareStatus();
            refreshBindTelStatus(user.getTel());
        }
	}

    private void bindListeners() {
        signInStatusView.setOnClickListener(this);
        shareStatusView.setOnClickListener(this);
        bindCelStatusView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Identity comparison works because each status label is a distinct injected view.
        if (view == signInStatusView) {
            doSignIn();
        } else if (view == shareStatusView) {
            // The share task is completed elsewhere in the app, so a click only shows a hint while
            // it is incomplete and does nothing once it is complete.
            if (shareIncomplete) {
                ToastUtil.show(this, "在应用中分享到QQ或者QQ空间，即可领取分享金币");
            }
        } else if (view == bindCelStatusView) {
            if (!hasBoundTel) {
                // Not bound yet: CheckLoginTask runs first, and the bind screen opens only on its
                // success. The label is updated later in executeEvent when BIND_TEL_SUCCESS
                // arrives.
                new CheckLoginTask(this, false) {
                    @Override
                    protected void onSuccess(Void aVoid) throws Exception {
                        TaskCenterActivity.this.startActivity(BindTelActivity.createIntent(getContext(), 0));
                    }
                }.execute();
            } else {
                if (bindTelRewarded) {
                    ToastUtil.show(this, "你已经领取过了");
                } else {
                    // Bound but not yet claimed: the tel is read fresh from storage, and the click
                    // is ignored if no user is stored.
                    User user = ShareRefrenceUtil.getUser();
                    if (user != null) {
                        pendingTel = user.getTel();
                        requestBindTelGold(goldConfig.get(bindCelKey), pendingTel);
                    }
                }
            }
        }
    }

    /**
     * Compares the date string of the stored sign-in time with today's. For example, a time saved
     * yesterday gives a different string, so canSignIn becomes true and the label turns orange.
     * With no account name it only shows a toast and leaves canSignIn and the label unchanged.
     */
    private void refreshSignInStatus() {
        String accountName = SupperApplication.getAccountName();
        if (TextUtils.isEmpty(accountName)) {
            ToastUtil.show(this, "请先登录");
        } else {
            lastSignInTime = ShareRefrenceUtil.getSignTime(accountName);
            canSignIn = isNotToday(DateUtil.getDateStr(lastSignInTime));
            if (canSignIn) {
                signInStatusView.setText("签到");
                signInStatusView.setTextColor(getResources().getColor(R.color.col_orange));
            } else {
                signInStatusView.setText("已签到");
                signInStatusView.setTextColor(getResources().getColor(R.color.col_green));
            }
        }
    }

    /**
     * The saved share value is treated as a date string; any value other than today's date,
     * including an older date, counts as incomplete.
     */
    private void refreshShareStatus() {
        String shareValue = ShareRefrenceUtil.getShareText(SupperApplication.getAccountName());
        shareIncomplete = isNotToday(shareValue);
        if (shareIncomplete) {
            shareStatusView.setText("未完成");
            shareStatusView.setTextColor(getResources().getColor(R.color.col_orange));
        } else {
            shareStatusView.setText("已完成");
            shareStatusView.setTextColor(getResources().getColor(R.color.col_green));
        }
    }

    /**
     * An empty tel means unbound. Otherwise the reward state comes from ShareRefrenceUtil.isBound,
     * keyed by the stored user's tel rather than the argument. If no user is stored, hasBoundTel
     * is set while bindTelRewarded and the label keep their old values.
     */
    private void refreshBindTelStatus(String tel) {
        if (TextUtils.isEmpty(tel)) {
            hasBoundTel = false;
            bindCelStatusView.setText("未绑定");
            bindCelStatusView.setTextColor(getResources().getColor(R.color.col_orange));
        } else {
            hasBoundTel = true;
            User user = ShareRefrenceUtil.getUser();
            if (user != null) {
                if (ShareRefrenceUtil.isBound(user.getTel())) {
                    bindTelRewarded = true;
                    bindCelStatusView.setText("已领取");
                    bindCelStatusView.setTextColor(getResources().getColor(R.color.col_green));
                } else {
                    bindTelRewarded = false;
                    bindCelStatusView.setText("未领取");
                    bindCelStatusView.setTextColor(getResources().getColor(R.color.col_orange));
                }
            }
        }
    }

    /**
     * Allows a sign-in and marks the other tasks undone. A sign-in from this state uses
     * lastSignInTime 0, so isYesterday is false and the base amount is paid.
     */
    private void showDefaultStatus() {
        hasBoundTel = false;
        bindTelRewarded = false;
        canSignIn = true;
        shareIncomplete = true;
        signInStatusView.setText("签到");
        signInStatusView.setTextColor(getResources().getColor(R.color.col_orange));
        bindCelStatusView.setText("未绑定");
        bindCelStatusView.setTextColor(getResources().getColor(R.color.col_orange));
        shareStatusView.setText("未完成");
        shareStatusView.setTextColor(getResources().getColor(R.color.col_orange));
    }

    @Override
    public void executeEvent(BaseEvent event) {
        super.executeEvent(event);
        // The refresh is posted through postRunOnUi, carrying the new tel as the UITask data.
        if (event.getWhat() == SettingService.BIND_TEL_SUCCESS) {
            final String bindTel = (String) event.getExtra().get("bindTel");
            postRunOnUi(new UITask(this, bindTel) {
                @Override
                public void run() {
                    refreshBindTelStatus(getData().toString());
                }
            });
        }
    }

    /**
     * Claims the bind-phone reward. addGoldNum goes to the task, while the success toast reads the
     * amount from goldConfig again. Every outcome stores a per-tel bound flag through setBound,
     * which refreshBindTelStatus reads later.
     */
    private void requestBindTelGold(final int addGoldNum,String tel){
        new BindTelAddGoldTask(this,tel,addGoldNum){
            @Override
            protected void onSuccess(Boolean result) throws Exception {
                handleSuccess(result);
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
                // The server reports the reward as already claimed, so it is stored as rewarded
                // and the label changes to "已领取" instead of inviting a retry.
                if(e instanceof UserRepeatGetBindTelGoldException){
                    ShareRefrenceUtil.setBound(getTel(),true);
                    refreshBindTelStatus(getBindTel());
                }else{
                    // Any other failure stores false, so the next click tries the claim again.
                    ToastUtil.show(getContext(),"领取金币失败");
                    ShareRefrenceUtil.setBound(getTel(),false);
                }
            }

            @Override
            protected void onPreExecute() throws Exception {
                showProgressDialog("正在处理...");
            }

            // Called from onSuccess. super.onSuccess runs before the toast, the saved flag, the
            // navigation event and the label refresh.
            protected void handleSuccess(Boolean result) throws Exception {
                super.onSuccess(result);
                ToastUtil.show(getContext(), "领取成功,金币+" +goldConfig.get(bindCelKey));
                ShareRefrenceUtil.setBound(getTel(), true);
                // Notifies Location.any through MainActivity.sendNavigationEvent after the gold
                // total has changed.
                MainActivity.sendNavigationEvent(TaskCenterActivity.this, TaskCenterActivity.this.getLocation(), Location.any);
                refreshBindTelStatus(getBindTel());
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                // Runs after both success and exception, so the progress dialog from onPreExecute
                // is always closed.
                closeProgressDialog();
            }
        }.execute();
    }

    /**
     * With the default base of 10, a sign-in the day after the last one pays 15, 20 or 25 through
     * randomSignInGold; any other sign-in pays 10.
     */
    private void doSignIn() {
        if (!canSignIn) {
            ToastUtil.show(this, "今日已签到");
        } else {
            int baseSignGoldNum = goldConfig.get(signInKey);
            final int nowSignGoldNum = isYesterday(lastSignInTime) ? randomSignInGold(baseSignGoldNum) : baseSignGoldNum;
            new UserAddGoldTask(this, nowSignGoldNum, UserAddGoldTask.ProductId.sign) {
                @Override
                protected void onSuccess(Boolean result) throws Exception {
                    handleSuccess(result);
                }

                protected void handleSuccess(Boolean result) throws Exception {
                    super.onSuccess(result);
                    // Checked again against the unchanged lastSignInTime, so the toast wording
                    // matches the bonus choice made when the task was built.
                    if (isYesterday(lastSignInTime)) {
                        ToastUtil.show(getContext(), "连续签到金币+" + getAmount());
                    } else {
                        ToastUtil.show(getContext(), "签到成功金币+" + getAmount());
                    }
                    // Saves the current time for the account so that the next refreshSignInStatus
                    // shows the signed state. lastSignInTime itself is not updated here;
                    // canSignIn=false is what blocks a second sign-in on this screen.
                    ShareRefrenceUtil.setSignTime(SupperApplication.getAccountName(), System.currentTimeMillis());
                    canSignIn = false;
                    signInStatusView.setText("已签到");
                    signInStatusView.setTextColor(getResources().getColor(R.color.col_green));
                    MainActivity.sendNavigationEvent(TaskCenterActivity.this, TaskCenterActivity.this.getLocation(), Location.any);
                }

                @Override
                protected void onPreExecute() throws Exception {
                    super.onPreExecute();
                    showProgressDialog("处理中...");
                }

                @Override
                protected void onException(Exception e) throws RuntimeException {
                    super.onException(e);
                    // The server reports a repeat sign-in, so it is treated as signed today and
                    // the time is saved locally so later refreshes agree.
                    if (e instanceof UserRepeatSignException) {
                        canSignIn = false;
                        signInStatusView.setText("已签到");
                        signInStatusView.setTextColor(getResources().getColor(R.color.col_green));
                        ShareRefrenceUtil.setSignTime(getAccountName(), System.currentTimeMillis());
                    } else {
                        // Any other error re-enables the sign-in button.
                        canSignIn = true;
                        signInStatusView.setText("签到");
                        signInStatusView.setTextColor(getResources().getColor(R.color.col_orange));
                    }
                }

                @Override
                protected void onFinally() throws RuntimeException {
                    super.onFinally();
                    closeProgressDialog();
                }
            }.execute();
        }
    }

    /**
     * Compares the date string of the moment exactly 24 hours ago with the date string of
     * longDate. For example, at 08:00 the reference is 08:00 on the previous day, and any time on
     * that previous date matches.
     */
    private boolean isYesterday(long longDate) {
        long yesterdayAt = System.currentTimeMillis()-(1000*60*60*24);
        return DateUtil.getDateStr(yesterdayAt).equals(DateUtil.getDateStr(longDate));
    }

    /**
     * True for any string that differs from today's date string, including an empty one;
     * compareDate must not be null.
     */
    private boolean isNotToday(String compareDate) {
        return !compareDate.equals(DateUtil.getDateStr(System.currentTimeMillis()));
    }


    /**
     * The roll is in [0,100): below 20 adds 5 (20%), above 70 adds 10 (about 30%), and 20 to 70
     * adds 15 (about 50%). For example, base 10 with a roll of 45 gives 25.
     */
    private int randomSignInGold(int baseValue) {
        int result = baseValue;
        double randDouble = Math.random() * 100;
        if (randDouble < 20.0)
            result += 5;
        else if (randDouble > 70.0)
            result += 10;
        else
            result += 15;
        return result;
    }

    /**
     * Fallback amounts when the remote parameter is empty: 10 for sign-in, 10 for share and 100
     * for binding.
     */
    private HashMap<String, Integer> createDefaultGoldConfig() {
		HashMap<String, Integer> result = new HashMap<String, Integer>();
		result.put(signInKey,10);
		result.put(shareKey, 10);
		result.put(bindCelKey, 100);
		return result;
	}

    /**
     * Each label reads "+N金币" with N taken from the map that was passed in.
     */
    private void showGoldAmounts(HashMap<String, Integer> goldConfig) {
        signInGoldView.setText("+" +goldConfig.get(signInKey)+"金币");
        shareGoldView.setText("+" +goldConfig.get(shareKey)+"金币");
        bindCelGoldView.setText("+" +goldConfig.get(bindCelKey)+"金币");
    }

}
