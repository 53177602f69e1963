/*
 * Each test builds MainActivity, and sometimes another screen, through Robolectric and lets the
 * app talk to the shared server. It then checks what the UI shows, what is stored locally (DAOs,
 * accounts, files, preferences) and what reached the server (request paths and log). Asynchronous
 * work is awaited through waitFor conditions. Fixed delays appear only where a time window is
 * itself tested, or where something must be given time to fail to appear. serverWithUpdateChannel
 * moves the app onto a second server through the pelverix.server system property, which its caller
 * must set back.
 */
package com.pelverix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.core.sdk.core.BaseActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelverix.account.AccountUtils;
import com.pelverix.activity.LoginActivity;
import com.pelverix.activity.MainActivity;
import com.pelverix.activity.SettingActivity;
import com.pelverix.activity.WebViewActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.db.ReadRecordDao;
import com.pelverix.db.RechargeRecordDao;
import com.pelverix.fragment.BookCategorySpecialFragment;
import com.pelverix.http.UserService;
import com.pelverix.model.UpdateProgressParam;
import com.pelverix.service.SettingService;
import com.pelverix.task.UserLoginByPhoneNumberTask;
import com.pelverix.util.PathUtil;
import com.pelverix.util.ShareRefrenceUtil;
import com.umeng.update.UmengUpdateAgent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import server.StandInServer;

/**
 * The home screen and the start, from MainActivity against the stand-in
 * server, and the rules they rest on: the double-Back timing and the update-channel branches.
 */
public class HomeTest extends AppTestBase {

    @Test
    public void tabRestoredAndDoubleBackExits() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        tab(controller.get(), "分类").performClick();
        // recreate() replaces the activity with a new instance rebuilt from saved state, so the
        // activity is fetched again; the old instance would not show whether the chosen tab
        // survived.
        controller.recreate();
        MainActivity activity = controller.get();
        assertTrue(shownFragment(activity) instanceof BookCategorySpecialFragment);

        pressBack(activity);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        pressBack(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backPressesMoreThanThreeAndAHalfSecondsApartDoNotExit() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        pressBack(activity);
        // 3600 ms is just past the 3.5 s window, so the second press counts as a new first one: it
        // shows a second toast instead of exiting, and the third press, right after it, finishes
        // the activity.
        Thread.sleep(3600);
        pressBack(activity);
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());
        pressBack(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void updateDialogQueuesTheApkOnce() {
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("the update dialog", () -> dialog("软件更新") != null);
        AlertDialog dialog = dialog("软件更新");
        assertTrue(shadow(dialog).getMessage().toString().contains("书架同步更稳定"));
        View update = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        update.performClick();
        // Both clicks hit the same positive button; the second must only raise the duplicate toast
        // and start no second download.
        update.performClick();
        File apk = new File(PathUtil.getCacheDir() + "reader_new.apk");
        // The download is awaited first, so the toast and the request count are read only after it
        // has finished.
        waitFor("the apk", apk::isFile);
        assertEquals("已在下载列表中，请勿重复添加！", ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.getRequestPaths().stream().filter(p -> p.endsWith("/apk/pelverix-5.2.apk")).count());
    }

    @Test
    public void updateChannelChoosesTheCheck() throws Exception {
        AtomicInteger agentChecks = new AtomicInteger();
        // The listener is static on UmengUpdateAgent, so the outer finally clears it to keep it
        // out of later tests; each call counts as one agent check.
        UmengUpdateAgent.setUpdateListener((status, info) -> agentChecks.incrementAndGet());
        try {
            for (int channel : new int[] {2, 0}) {
                StandInServer other = serverWithUpdateChannel(channel);
                try {
                    Robolectric.buildActivity(MainActivity.class).setup();
                    waitFor("the channel", () -> other.getRequestPaths().stream().anyMatch(p -> p.endsWith("GetUpdateChannel.aspx")));
                    // The GetUpdateChannel request shows the app has read the channel; idle then
                    // leaves 1.5 s for whatever check follows before the assertions.
                    idle(1500);
                    // agentChecks is never reset between the passes, so a count of 1 after both
                    // means channel 2 led to exactly one agent check and channel 0 to none.
                    assertEquals(1, agentChecks.get());
                    assertFalse(other.getRequestPaths().stream().anyMatch(p -> p.endsWith("GetUpdateInfo.aspx")));
                    assertNull(dialog("软件更新"));
                } finally {
                    other.stop();
                    // Runs even when an assertion fails, since the system property outlives the
                    // test and must point back at the shared server.
                    System.setProperty("pelverix.server", server.getBaseUrl());
                }
            }
        } finally {
            UmengUpdateAgent.setUpdateListener(null);
        }
    }

    @Test
    public void legacyCredentialsLogInOnceAndSyncProgress() throws Exception {
        // Progress for book 1002, chapter 2, exists only on the server under user 10002, so a
        // local record can only come from a sync after the legacy login.
        UpdateProgressParam elsewhere = new UpdateProgressParam("1002", 2, 0.5f, 60f, "2015-06-01 10:00:00");
        new UserService().updateProgress(Collections.singletonList(elsewhere), "10002", "", "123456");
        // commit() writes synchronously, so the legacy credentials are stored before MainActivity
        // starts.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString(SupperApplication.OLD_USERNAME_KEY, "poor").putString(SupperApplication.OLD_PASSWORD_KEY, "123456").commit();

        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("the progress from the server", () -> new ReadRecordDao().getRecord("1002") != null);
        assertEquals(2, new ReadRecordDao().getRecord("1002").getChapter());
        assertEquals("10002", AccountUtils.getAccounts(AccountManager.get(app()))[0].name);
        // Removal of the legacy keys is awaited rather than asserted at once; the password is
        // checked once the username is gone.
        waitFor("the legacy credentials removed", () -> SupperApplication.getOldUsername() == null);
        assertNull(SupperApplication.getOldPassword());
    }

    @Test
    public void channelCoinGiftAddsGoldOnce() throws Exception {
        String tel = "13900000041";
        registerAndLogIn(tel, "pw4141");
        float gold = server.goldOf(tel);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the gift dialog", () -> dialog("渠道礼包") != null);
        // The positive button claims the gift; the server's gold must then grow by exactly 20,
        // within 0.01 for the float compare.
        dialog("渠道礼包").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the gift toast", () -> ShadowToast.showedToast("恭喜你，获得20个金币"));
        assertEquals(gold + 20, server.goldOf(tel), 0.01);
        String userId = AccountUtils.getAccounts(AccountManager.get(app()))[0].name;
        // get(0) needs at least one local recharge record for this user id, and that record must
        // carry pay channel 8.
        assertEquals(8, new RechargeRecordDao().getRecords(userId).get(0).getPayChannel());
        assertTrue(server.getLog().stream().anyMatch(l -> l.contains("UserRechargeHistory") && l.contains("productID=ca_")));
        // getNextStartedActivity gives null when nothing was started, so the gift must also have
        // opened a WebViewActivity.
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());

        // reset() empties Robolectric's list of shown dialogs, so dialog() sees only those of the
        // second start.
        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("the next start", () -> dialog("软件更新") != null);
        // The update dialog marks the second start's dialogs as shown; one more second passes
        // before asserting that the gift is not offered again.
        idle(1000);
        assertNull(dialog("渠道礼包"));
    }

    @Test
    public void loginEventsLogInAndRefreshTheUserCentre() throws Exception {
        String tel = "13900000051";
        register(tel, "pw5151");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tab(main, "我的").performClick();
        Robolectric.buildActivity(LoginActivity.class).setup();

        // as the new-password screen does once the password is reset
        MainActivity.sendLoginEvent(main, main.getLocation(), BaseActivity.findLocation(LoginActivity.class), tel, "pw5151");
        waitFor("the account", () -> AccountUtils.getAccounts(AccountManager.get(app())).length == 1);
        Account account = AccountUtils.getAccounts(AccountManager.get(app()))[0];

        // gold given elsewhere, then the recharge screen asks for a new login
        assertTrue(new UserService().claimRechargeReward(account.name, "share", "" + System.currentTimeMillis() / 1000, "7", ""));
        // Gold and the login count are read after the reward, which changed only the server, so
        // the user centre can show this gold only after a fresh login. For example, 27.5 on the
        // server is cast to 27 and shown as 金币:27.
        int gold = (int) server.goldOf(tel);
        int logins = telLogins(tel);
        MainActivity.sendAutoLoginEvent(main, main.getLocation());
        waitFor("the user centre's gold", () -> visibleTexts(main.getWindow().getDecorView()).contains("金币:" + gold));
        assertEquals(logins + 1, telLogins(tel));
    }

    @Test
    public void databaseBackedUpOnExitAndPushFollowsSettings() throws Exception {
        File backup = new File(PathUtil.databasePath);
        backup.getParentFile().mkdirs();
        // Stale text at the backup path must be overwritten, so the wait below cannot pass on an
        // older backup.
        Files.write(backup.toPath(), "stale".getBytes(StandardCharsets.UTF_8));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        File db = controller.get().getDatabasePath("ireader.db");
        waitFor("the database", () -> db.length() > 0);
        controller.pause().stop().destroy();
        // Both files must begin with the SQLite header: the backup holds a database, not the stale
        // text, and the live database remains after destroy.
        waitFor("the backup", () -> startsWith(backup, "SQLite format 3"));
        assertTrue(startsWith(db, "SQLite format 3"));

        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class).setup();
        CheckBox push = settings.get().findViewById(R.id.act_setting_push_enable_cb);
        assertTrue(push.isChecked());
        push.performClick();
        // The off state is checked only after pause, so it may be saved either at the click or at
        // pause.
        settings.pause();
        assertFalse(ShareRefrenceUtil.isUmengPushOpen());
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(ShareRefrenceUtil.isUmengPushOpen());
        // This click goes to the paused screen's checkbox and is checked without a pause, so
        // turning push back on is stored by the click itself.
        push.performClick();
        assertTrue(ShareRefrenceUtil.isUmengPushOpen());
    }

    // ------------------------------------------------------------------ helpers

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * waitFor's condition turns true only once the clock is past end, so idle(1500) returns no
     * earlier than 1.5 s after the call.
     */
    private static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitFor("idle", () -> System.currentTimeMillis() > end);
    }

    private static void pressBack(MainActivity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Runs the main looper so that toasts and finishing posted by the key handling happen
        // before the caller asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The tab of that label: the last TextView with it (the tab row is below the content). */
    private static TextView tab(MainActivity activity, String label) {
        List<TextView> found = new ArrayList<>();
        findTexts(activity.getWindow().getDecorView(), label, found);
        return found.get(found.size() - 1);
    }

    private static void findTexts(View view, String text, List<TextView> found) {
        // contentEquals compares the CharSequence from getText(), which need not be a String, by
        // its characters.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            found.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                findTexts(((ViewGroup) view).getChildAt(i), text, found);
            }
        }
    }

    private static Fragment shownFragment(MainActivity activity) {
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (f.isVisible()) {
                return f;
            }
        }
        return null;
    }

    private static ShadowAlertDialog shadow(AlertDialog dialog) {
        return Shadow.extract(dialog);
    }

    /** The showing dialog with that title, or null. */
    private static AlertDialog dialog(String title) {
        // getShownDialogs keeps dialogs dismissed since the last reset, so only those still
        // showing count; the first match wins.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing() && title.contentEquals(shadow((AlertDialog) d).getTitle())) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    private static boolean startsWith(File file, String text) {
        try {
            // ISO-8859-1 maps each byte to one char, so binary bytes compare without decoding
            // errors; a missing or unreadable file gives false, which keeps waitFor waiting.
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).startsWith(text);
        } catch (Exception e) {
            return false;
        }
    }

    private static int telLogins(String tel) {
        return (int) server.getLog().stream().filter(l -> l.contains("ValidateUserByTel") && l.contains("tel=" + tel)).count();
    }

    private static void register(String tel, String password) throws Exception {
        UserService users = new UserService();
        // The code must be sent first: registerByTel is given the last SMS code the server holds
        // for this number.
        assertTrue(users.sendValidCode(SettingService.getDeviceId(), tel));
        assertTrue(users.registerByTel(tel, password, StandInServer.lastSmsCode(tel)));
    }

    private static void registerAndLogIn(String tel, String password) throws Exception {
        register(tel, password);
        new UserLoginByPhoneNumberTask(app(), tel, password).loginByPhoneNumber();
    }

    /** A second stand-in server, answering the update channel given, which the app is pointed at. */
    private static StandInServer serverWithUpdateChannel(int channel) throws Exception {
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(new File(StandInServer.DEFAULT_SEED).toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        // Only updateChannel differs from the default seed; the copy goes to a temp file removed
        // when the JVM exits.
        seed.addProperty("updateChannel", channel);
        File file = File.createTempFile("seed", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), seed.toString().getBytes(StandardCharsets.UTF_8));
        StandInServer other = new StandInServer(file);
        other.start(0);
        // The base URL is read after start(0), so it carries the port the server got; the property
        // stays set until the caller restores it.
        System.setProperty("pelverix.server", other.getBaseUrl());
        return other;
    }
}
