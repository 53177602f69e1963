package com.pelverix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.app.Activity;
import android.widget.AdapterView;

import com.pelverix.account.AccountUtils;
import com.pelverix.activity.RechargeGoldCoinActivity;
import com.pelverix.task.UserLoginByPhoneNumberTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import server.StandInServer;

/**
 * Jobs G1-G10 (gold, user centre, settings) as a user runs them, against the stand-in server.
 */
public class GoldSettingsJobsTest extends JobTestBase {

    private static final String PWD = "pw1234";

    /** Registers the phone on the server (code by SMS) and signs it in on the device; its user id. */
    private static String signIn(String phone) throws Exception {
        call("SendValidCode.aspx?tel=" + phone, null);
        call("RegisterByTel.aspx", "tel=" + phone + "&password=" + PWD + "&yzm=" + StandInServer.lastSmsCode(phone));
        Activity host = Robolectric.buildActivity(roboguice.activity.RoboActivity.class).setup().get();
        new UserLoginByPhoneNumberTask(host, phone, PWD).execute();
        AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
        waitFor("signed in", () -> AccountUtils.getAccounts(am).length > 0);
        return AccountUtils.getAccounts(am)[0].name;
    }

    private static String call(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + "/GoodBooks/iOSServices/" + path).openConnection();
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void G1_alipayRechargeUnpaid() throws Exception {
        String user = signIn("13900000101");
        RechargeGoldCoinActivity a = Robolectric.buildActivity(RechargeGoldCoinActivity.class).setup().get();
        AdapterView<?> grid = a.findViewById(R.id.act_goldcoin_recharge_lv);
        assertEquals(6, grid.getAdapter().getCount());
        grid.performItemClick(null, 1, 1);
        waitFor("the payment answer", () -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0f, server.goldOf(user), 0f);
    }
}
