/*
 * Drives the gold, task centre, user centre, settings, download and shelf screens as a signed-in
 * user would, and checks the order-status and progress-sync rules behind them. Most tests begin
 * with signIn, which registers a phone through raw calls to the server's service paths, signs it
 * in and loads the user. The account name it returns is the user id that the server and the DAOs
 * are queried with. Robolectric builds the screens and the tests click views directly. An activity
 * that a screen starts is only recorded, so start replays its intent into a new controller to
 * follow the flow. Asynchronous work is awaited through waitFor conditions on toasts, dialog text,
 * visible texts or an onFinally hook.
 */
package com.pelverix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.core.sdk.core.Location;
import com.core.sdk.ui.adapter.AdapterItem;
import com.pelverix.account.AccountUtils;
import com.pelverix.activity.*;
import com.pelverix.core.ReadRecord;
import com.pelverix.db.BookDao;
import com.pelverix.db.ReadRecordDao;
import com.pelverix.db.RechargeRecordDao;
import com.pelverix.db.UpdateProgressParamDao;
import com.pelverix.http.BookService;
import com.pelverix.model.Book;
import com.pelverix.model.RechargeRecord;
import com.pelverix.model.UserCenterItem;
import com.pelverix.service.SettingService;
import com.pelverix.task.BookDownloadRoboTask;
import com.pelverix.task.UpdateProgressAutoTask;
import com.pelverix.task.UpdateProgressTask;
import com.pelverix.task.UserLoadTask;
import com.pelverix.task.UserLoginByPhoneNumberTask;
import com.pelverix.task.ValidateOrderStatusTask;
import com.pelverix.util.ShareRefrenceUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import roboguice.activity.RoboActivity;
import server.StandInServer;

/**
 * The gold, user centre and settings screens as a user uses them, against the stand-in server,
 * and the rules they rest on: the order-status branches, the sync merge.
 */
public class GoldSettingsTest extends AppTestBase {

    /**
     * One password serves every phone: registration, sign-in and the progress upload in
     * otherDevice all reuse it.
     */
    private static final String PWD = "pw1234";

    /** Registers the phone on the server (code by SMS), signs it in and loads the user; its user id. */
    private static String signIn(String phone) throws Exception {
        call("SendValidCode.aspx?tel=" + phone, null);
        // Registration must carry the code the server recorded for the phone's last SMS, so the
        // send-code call has to come first.
        call("RegisterByTel.aspx", "tel=" + phone + "&password=" + PWD + "&yzm=" + StandInServer.lastSmsCode(phone));
        // Sign-in runs as a task, and an account appearing in the AccountManager is taken as its
        // end. Only after that is the user loaded, and its arrival in ShareRefrenceUtil is awaited
        // the same way.
        new UserLoginByPhoneNumberTask(host(), phone, PWD).execute();
        AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
        waitFor("signed in", () -> AccountUtils.getAccounts(am).length > 0);
        new UserLoadTask(host(), false).execute();
        waitFor("user loaded", () -> ShareRefrenceUtil.getUser() != null);
        // The account's name is returned as the user id the gold and DAO checks use.
        return AccountUtils.getAccounts(am)[0].name;
    }

    private static Activity host() {
        // A fresh, fully set-up RoboActivity is built for every call and serves as the context the
        // tasks are started with.
        return Robolectric.buildActivity(RoboActivity.class).setup().get();
    }

    private static String call(String path, String form) throws Exception {
        // The path is appended to the service folder on the server's base URL.
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + "/GoodBooks/iOSServices/" + path).openConnection();
        // A non-null form turns the call into a urlencoded POST, while null leaves it a plain GET.
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        // Reading the input stream sends the request, and the whole response body is returned as
        // UTF-8 text.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup runs the lifecycle through resume, so the returned screen can be clicked right
        // away. A null intent starts the screen with its defaults.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static void waitToast(String text) {
        // Only the exact text of the latest toast is compared.
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static List<String> texts(Activity a) {
        return visibleTexts(a.getWindow().getDecorView());
    }

    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // With no dialog, or a dialog without a window, the result is an empty string, so a
        // contains check simply stays false.
        return d == null || d.getWindow() == null ? "" : String.join("|", visibleTexts(d.getWindow().getDecorView()));
    }

    private static void clickGrid(Activity a, int id, int position) {
        AdapterView<?> grid = a.findViewById(id);
        // No item view is passed, and the position doubles as the row id, so the grid's item
        // listener sees only the position.
        grid.performItemClick(null, position, position);
    }

    @Test
    public void alipayRechargeIsUnpaid() throws Exception {
        String user = signIn("13900000101");
        RechargeGoldCoinActivity a = start(RechargeGoldCoinActivity.class, null);
        // The default screen lists six amounts. Clicking the second one ends in the payment-failed
        // toast, and the user's gold stays 0.
        assertEquals(6, ((AdapterView<?>) a.findViewById(R.id.act_goldcoin_recharge_lv)).getAdapter().getCount());
        clickGrid(a, R.id.act_goldcoin_recharge_lv, 1);
        waitToast("支付失败");
        assertEquals(0f, server.goldOf(user), 0f);
    }

    @Test
    public void smsRechargeIsUnpaid() throws Exception {
        String user = signIn("13900000102");
        RechargeGoldCoinActivity a = start(RechargeGoldCoinActivity.class, null);
        // This button starts PayTypeListActivity. Robolectric only records that intent, so it is
        // taken and replayed in start.
        a.findViewById(R.id.act_goldcoin_recharge_more_channel).performClick();
        PayTypeListActivity p = start(PayTypeListActivity.class, shadowOf(a).getNextStartedActivity());
        // The second pay type asks for a phone number in a dialog.
        clickGrid(p, R.id.act_pay_type_lv, 1);
        Dialog d = ShadowDialog.getLatestDialog();
        EditText phone = d.findViewById(R.id.dialog_task_center_update_nick_edi);
        // A five-digit number is refused with a toast. Only the eleven-digit number set next lets
        // the flow continue to the SMS amounts.
        phone.setText("12345");
        d.findViewById(R.id.btn_dialog_bindcode_ok).performClick();
        waitToast("请输入正确的手机号码");
        phone.setText("13900000102");
        d.findViewById(R.id.btn_dialog_bindcode_ok).performClick();
        RechargeGoldCoinActivity sms = start(RechargeGoldCoinActivity.class, shadowOf(p).getNextStartedActivity());
        // The SMS screen lists five amounts, one fewer than the default screen.
        assertEquals(5, ((AdapterView<?>) sms.findViewById(R.id.act_goldcoin_recharge_lv)).getAdapter().getCount());
        clickGrid(sms, R.id.act_goldcoin_recharge_lv, 0);
        waitFor("the code screen", () -> shadowOf(sms).peekNextStartedActivity() != null);
        SubmitSmsValidateCodeActivity v = start(SubmitSmsValidateCodeActivity.class, shadowOf(sms).getNextStartedActivity());
        ((EditText) v.findViewById(R.id.act_submit_sms_validate_code_et)).setText("123456");
        // Submitting the code ends in the billing-answer dialog instead of a credit.
        v.findViewById(R.id.act_submit_sms_validate_code_submit).performClick();
        waitFor("the billing answer", () -> dialogText().contains("支付未完成"));
        // Here the pay type and a different phone number come in through the intent. This path
        // leads to an order dialog and an SMS intent instead of the code screen.
        Intent unicom = new Intent().putExtra("pay_type", "msgpay").putExtra("phone_number", "13000000102");
        RechargeGoldCoinActivity lt = start(RechargeGoldCoinActivity.class, unicom);
        clickGrid(lt, R.id.act_goldcoin_recharge_lv, 1);
        waitFor("the order dialog", () -> dialogText().contains("订单已成功提交"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the SMS app", () -> shadowOf(lt).peekNextStartedActivity() != null);
        Intent send = shadowOf(lt).getNextStartedActivity();
        // The SMS goes to the fixed number carried in the smsto URI.
        assertEquals("smsto:10655008", send.getDataString());
        // The body is CZ, then the newest order id the DAO holds for the user, then # and the
        // amount with two decimals. For the second amount this gives #5.00.
        assertEquals("CZ" + new RechargeRecordDao().getRecords(user).get(0).getOrderId() + "#5.00", send.getStringExtra("sms_body"));
        // Neither SMS path changes the user's gold on the server.
        assertEquals(0f, server.goldOf(user), 0f);
    }

    @Test
    public void rechargeRecordsListPendingOrders() throws Exception {
        signIn("13900000103");
        Intent i = new Intent().putExtra("pay_type", "msgpay").putExtra("phone_number", "13900000103");
        RechargeGoldCoinActivity sms = start(RechargeGoldCoinActivity.class, i);
        // This SMS order reaches the started SMS intent but is never paid, so it stays pending.
        clickGrid(sms, R.id.act_goldcoin_recharge_lv, 1);
        waitFor("the order", () -> shadowOf(sms).peekNextStartedActivity() != null);
        // A second order is placed on the default screen, and its payment fails, which gives the
        // two records awaited below.
        clickGrid(start(RechargeGoldCoinActivity.class, null), R.id.act_goldcoin_recharge_lv, 0);
        waitToast("支付失败");
        RechargeRecordActivity r = start(RechargeRecordActivity.class, null);
        ListView list = r.findViewById(R.id.act_goldcoin_rechargerecord_listview);
        // The record list fills asynchronously, so its count is awaited instead of read at once.
        waitFor("the records", () -> list.getAdapter().getCount() == 2);
        System.out.println("Records show: " + texts(r));
        // The pending order shows the to-confirm status, and building the list asked the server
        // for that order's status.
        assertTrue(texts(r).contains("待确认"));
        assertTrue(server.getRequestPaths().toString().contains("getOrderStatusForID"));
    }

    @Test
    public void taskCentreSignInAndShare() throws Exception {
        String user = signIn("13900000104");
        TaskCenterActivity t = start(TaskCenterActivity.class, null);
        // Before any action, the sign-in reward, its label and both task statuses show as not
        // done.
        assertTrue(texts(t).containsAll(List.of("+10金币", "签到", "未完成", "未领取")));
        t.findViewById(R.id.act_task_center_tv_signin_status).performClick();
        waitToast("签到成功金币+10");
        assertTrue(texts(t).contains("已签到"));
        // A second sign-in on the same day gets the already-signed toast and no more gold.
        t.findViewById(R.id.act_task_center_tv_signin_status).performClick();
        waitToast("今日已签到");
        t.findViewById(R.id.act_task_center_tv_share_status).performClick();
        // Sharing from this screen only shows a hint toast, so the gold stays at the 10 from the
        // sign-in.
        waitToast("在应用中分享到QQ或者QQ空间，即可领取分享金币");
        assertEquals(10f, server.goldOf(user), 0f);
    }

    @Test
    public void userCentreHeaderFollowsGoldAndName() throws Exception {
        String user = signIn("13900000105");
        // The controller is kept so the test can pause and resume MainActivity later.
        org.robolectric.android.controller.ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity m = mc.get();
        // Tab 4 holds the user centre fragment, found by its tag tab_4.
        m.setTabIndex(4);
        Fragment f = m.getFragmentManager().findFragmentByTag("tab_4");
        waitFor("the header", () -> visibleTexts(f.getView()).contains("金币:0"));
        // gold credited by the server (a paid recharge), then the app's change-of-gold event; a
        // later resume keeps it
        call("UserRechargeHistory.aspx", "userID=" + user + "&goldNum=30&productID=share");
        // The navigation event is what makes the header pick up the 30 gold credited by the call
        // above.
        MainActivity.sendNavigationEvent(m, m.getLocation(), Location.any);
        waitFor("the new gold", () -> visibleTexts(f.getView()).contains("金币:30"));
        mc.pause().resume();
        // Waiting 1.5 s after the resume gives any reload on resume time to finish before the
        // header must still read 30.
        long until = System.currentTimeMillis() + 1500;
        waitFor("the reload on resume", () -> System.currentTimeMillis() > until);
        assertEquals("金币:30", ((android.widget.TextView) f.getView().findViewById(R.id.fg_user_center_gold_num)).getText().toString());
        // The login row of a signed-in user opens the nickname dialog, and the new name must show
        // in the header after the success toast.
        f.getView().findViewById(R.id.fg_user_center_click_login).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.dialog_task_center_update_nick_edi)).setText("夜读人");
        d.findViewById(R.id.btn_dialog_bindcode_ok).performClick();
        waitToast("修改成功");
        assertTrue(visibleTexts(f.getView()).contains("夜读人"));
        ListView lv = f.getView().findViewById(R.id.fg_user_center_list_view);
        // Row 102 opens the recharge records.
        clickRow(lv, 102);
        assertEquals(RechargeRecordActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
        clickRow(lv, 109); // a row of the online "user_center", handed over at the start
        assertEquals("http://www.bookhub.example/huodong.html", shadowOf(m).getNextStartedActivity().getStringExtra("url"));
        // A negative id picks the exit_login row. Logging out brings back the login prompt and
        // starts LoginActivity.
        clickRow(lv, -1);
        waitFor("logged out", () -> visibleTexts(f.getView()).contains("点击登录"));
        assertEquals(LoginActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
    }

    @SuppressWarnings("unchecked")
    private static void clickRow(ListView lv, int itemId) {
        // Header rows are skipped. The cast assumes every other row is an AdapterItem of
        // UserCenterItem.
        for (int i = lv.getHeaderViewsCount(); i < lv.getCount(); i++) {
            UserCenterItem item = ((AdapterItem<UserCenterItem, Void>) lv.getItemAtPosition(i)).getData();
            // The first row whose id matches is clicked; with a negative id, the first exit_login
            // row is clicked instead.
            if (item.getItemId() == itemId || itemId < 0 && item.getItemType() == UserCenterItem.Item_Type.exit_login) {
                lv.performItemClick(null, i, i);
                return;
            }
        }
        // No match fails the test and names the id it looked for.
        throw new AssertionError("no row " + itemId);
    }

    /** A book read on this device to the given point. */
    private static void read(String bookId, float percent, String date) throws Exception {
        Book book = new BookService().getBooksByIds(bookId).get(0);
        // The book is stored on the local shelf as well as in a read record that carries the given
        // percent and date.
        new BookDao().saveBook(book);
        ReadRecord r = ReadRecord.create(bookId);
        r.setTotalPercent(percent);
        r.setRecordDate(date);
        new ReadRecordDao().saveRecord(r);
    }

    @Test
    public void progressSyncAndCloudShelf() throws Exception {
        signIn("13900000106");
        read("1001", 42f, "2020-01-01 10:00:00");
        AtomicReference<Object> done = new AtomicReference<>();
        // onFinally is overridden to mark the end. The task itself is stored, so any non-null
        // value means the task has finished.
        new UpdateProgressTask(host()) {
            @Override
            protected void onFinally() {
                done.set(this);
            }
        }.execute();
        waitFor("the sync", () -> done.get() != null);
        // The server log must show the progress upload.
        assertTrue(server.getLog().toString().contains("UpdateProgress.aspx"));
        BookSyncListActivity s = start(BookSyncListActivity.class, null);
        // The cloud shelf lists the synced book by its title.
        waitFor("the cloud shelf", () -> texts(s).contains("山居笔记"));
    }

    @Test
    public void settingsScreen() throws Exception {
        SettingActivity s = start(SettingActivity.class, null);
        View push = s.findViewById(R.id.act_setting_push_enable_cb);
        // Push starts enabled here, so one click on its checkbox turns it off.
        push.performClick();
        assertFalse(ShareRefrenceUtil.isUmengPushOpen());
        s.findViewById(R.id.act_setting_check_update).performClick();
        waitToast("当前版本已是最新");
        s.findViewById(R.id.act_setting_clear_cache).performClick();
        waitToast("清理完成");
        s.findViewById(R.id.act_setting_about).performClick();
        assertEquals(AboutActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        s.findViewById(R.id.act_setting_feedback).performClick();
        assertEquals(FeedbackActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        View dir = s.findViewById(R.id.act_setting_book_download_dir);
        // The folder row is awaited until it is shown before it is clicked.
        waitFor("the download folder row", dir::isShown);
        dir.performClick();
        // The folder choice is started for a result. Its intent is replayed in a new controller,
        // and the result is handed back afterwards.
        Intent choice = shadowOf(s).getNextStartedActivityForResult().intent;
        ChoiceDevInfoActivity c = start(ChoiceDevInfoActivity.class, choice);
        AdapterView<?> folders = c.findViewById(R.id.act_choice_dev_info_lv);
        // Two folders are offered.
        assertEquals(2, folders.getCount());
        clickGrid(c, R.id.act_choice_dev_info_lv, 1);
        // Picking the second folder stores it as the app root at once, before any result goes
        // back.
        assertEquals(folders.getItemAtPosition(1), ShareRefrenceUtil.getAppRootDir());
        // Handing back the choice screen's result code makes the settings screen finish.
        shadowOf(s).receiveResult(choice, shadowOf(c).getResultCode(), null);
        assertTrue(s.isFinishing());
    }

    @Test
    public void downloadList() throws Exception {
        Book book = new BookService().getBooksByIds("1002").get(0);
        TaskListAcitivity t = start(TaskListAcitivity.class, null);
        View empty = t.findViewById(R.id.act_task_list_empty);
        assertTrue(empty.isShown());
        ListView list = t.findViewById(R.id.act_task_list_listView);
        // A file pace is set only while the cancel is checked. finally resets it to 0, 0 whatever
        // the outcome, so the second download below runs without it.
        server.setFilePace(64, 40);
        try {
            BookDownloadRoboTask.sendDownloadEvent(t, t, book);
            waitFor("the running download's progress", () -> !empty.isShown() && list.getChildCount() == 1
                    && visibleTexts(list).toString().matches(".*星河旅人, 下载中\\([1-9]\\d*%\\).*"));
            list.getChildAt(0).findViewById(R.id.item_task_list_cancel).performClick();
            // Cancelling must empty the list and remove the poll-task entry for 1002.
            waitFor("the download cancelled", () -> empty.isShown() && list.getChildCount() == 0
                    && !com.core.sdk.task.TaskService.isExistsFromPollTaskMap("1002"));
            // A cancelled download leaves no book row behind.
            assertTrue(new BookDao().getBookById("1002") == null);
        } finally {
            server.setFilePace(0, 0);
        }
        // Started again without a pace, the download must end with status 1 stored and the list
        // empty.
        BookDownloadRoboTask.sendDownloadEvent(t, t, book);
        waitFor("the download done", () -> {
            Book b = new BookDao().getBookById("1002");
            return b != null && b.getDownloadStatus() == 1 && empty.isShown();
        });
    }

    @Test
    public void builtInBooksOnTheShelfOnce() throws Exception {
        MainActivity m = start(MainActivity.class, null);
        // The built-in book appears on the first start.
        waitFor("the built-in book", () -> texts(m).contains("山居笔记"));
        Book other = new BookService().getBooksByIds("1002").get(0);
        // updateBook adds book 1002, and the shelf must refresh to show it.
        SettingService.updateBook(other, m);
        waitFor("the shelf refreshed", () -> texts(m).contains(other.getBookTitle()));
        MainActivity again = start(MainActivity.class, null);
        waitFor("the shelf", () -> texts(again).contains(other.getBookTitle()));
        // A second start of MainActivity must not add the built-in book again, so the shelf holds
        // exactly 2 books.
        assertEquals(2, new BookDao().getAllBooks().size());
        ListView shelf = again.findViewById(R.id.fg_book_shelf_lv);
        // Clicking the first shelf row opens the book details screen.
        shelf.performItemClick(null, 0, 0);
        assertEquals(BookDetailsActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void developerScreen() {
        TestActivity t = start(TestActivity.class, null);
        // The decode button ends in the decode-done toast.
        t.findViewById(R.id.act_test_btn_decode).performClick();
        waitToast("解密完成");
    }

    @Test
    public void orderStatusBranches() throws Exception {
        String user = signIn("13900000111");
        RechargeRecordDao dao = new RechargeRecordDao();
        order(dao, user, "A1", 1, 0);
        // A1 uses channel 1, and the server is told it is still waiting for the buyer to pay.
        call("AlipayNotify.aspx", "out_trade_no=A1&trade_status=WAIT_BUYER_PAY");
        order(dao, user, "S1", 4, 0);
        // 5 × 3600 × 1000 = 18,000,000 ms, so S2 dates from five hours ago, while S1 is new. Both
        // use channel 4.
        order(dao, user, "S2", 4, 5 * 3600 * 1000L);
        AtomicReference<Boolean> result = new AtomicReference<>();
        new ValidateOrderStatusTask(host()) {
            @Override
            protected void onSuccess(Boolean t) {
                result.set(t);
            }
        }.execute();
        waitFor("the check", () -> result.get() != null);
        // The check reports success.
        assertTrue(result.get());
        // A1 moves to status 1 from the server's answer. The new S1 keeps 0, and the five-hour-old
        // S2 is set to 2.
        assertEquals(1, dao.getRecordByOrderId("A1").getNoticeStatus());
        assertEquals(0, dao.getRecordByOrderId("S1").getNoticeStatus());
        assertEquals(2, dao.getRecordByOrderId("S2").getNoticeStatus());
    }

    private static void order(RechargeRecordDao dao, String user, String id, int channel, long age) {
        RechargeRecord r = new RechargeRecord();
        r.setOrderId(id);
        r.setUserId(user);
        r.setPayChannel(channel);
        // The create time is the current time minus age, so an age of 0 gives an order made now.
        r.setCreateTime(System.currentTimeMillis() - age);
        dao.saveRechargeRecord(r);
    }

    /** The automatic sync takes the newer progress of another device; the manual one never goes back. */
    @Test
    public void syncMergeOfAutomaticAndManualSync() throws Exception {
        String user = signIn("13900000113");
        read("1001", 50f, "2020-01-01 10:00:00");
        read("1003", 90f, "2020-01-01 10:00:00");
        // The other device reports 80 for 1001, with a record date later than the local one.
        otherDevice(user, "1001", 80);
        AtomicReference<Object> done = new AtomicReference<>();
        new UpdateProgressAutoTask(host(), true) {
            @Override
            protected void onFinally() {
                done.set(this);
            }
        }.execute();
        waitFor("the automatic sync", () -> done.get() != null);
        ReadRecordDao records = new ReadRecordDao();
        // The automatic sync replaced the local 50 with the newer 80.
        assertEquals(80f, records.getRecord("1001").getTotalPercent(), 0f);
        // After the sync there is one progress param for each of the two books read.
        assertEquals(2, new UpdateProgressParamDao().getParams(user).size());
        // Now the server holds a newer but lower 30 for 1003.
        otherDevice(user, "1003", 30);
        // The marker is cleared so the wait below sees only the manual task finishing.
        done.set(null);
        new UpdateProgressTask(host()) {
            @Override
            protected void onFinally() {
                done.set(this);
            }
        }.execute();
        waitFor("the manual sync", () -> done.get() != null);
        // The manual sync keeps the local 90 rather than going back to 30.
        assertEquals(90f, records.getRecord("1003").getTotalPercent(), 0f);
    }

    /** Progress sent by another device of the user, read later than this one's. */
    private static void otherDevice(String user, String bookId, int percent) throws Exception {
        // The record date sent is later than the one read stores in these tests, so by date this
        // progress is the newer one. The JSON array is URL-encoded into the jsonData field.
        call("UpdateProgress.aspx", "userid=" + user + "&password=" + PWD + "&jsonData=" + java.net.URLEncoder.encode(
                "[{\"bookid\":\"" + bookId + "\",\"totalPercent\":" + percent + ",\"recordDate\":\"2020-02-01 10:00:00\"}]", "UTF-8"));
    }
}
