/*
 * Drives the book screens end to end against the shared server. Each test builds activities with
 * Robolectric, clicks their views, and waits through waitFor until the main looper has delivered
 * the results. It then checks on-screen texts, dialogs, toasts, started intents, and the server's
 * gold balances and request log. The server lives for the whole class, so its balances and log
 * carry over from one test to the next. For that reason users differ between tests, and request
 * counts are compared with counts taken within the same test.
 */
package com.pelverix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.core.sdk.utils.GsonUtil;
import com.pelverix.activity.BatchBuyActivity;
import com.pelverix.activity.BookDetailsActivity;
import com.pelverix.activity.BookNoteAddActivity;
import com.pelverix.activity.BookReadingActivityNew;
import com.pelverix.activity.MainActivity;
import com.pelverix.activity.PDFBrowseActivity;
import com.pelverix.activity.RechargeGoldCoinActivity;
import com.pelverix.activity.TaskListAcitivity;
import com.pelverix.http.BookService;
import com.pelverix.model.Book;
import com.pelverix.model.OnLineChapterInfo;
import com.pelverix.model.PageInfoPositionRecord;
import com.pelverix.task.MyFavoritesBooksLoadTask;
import com.pelverix.task.UserAddGoldTask;
import com.pelverix.task.UserLoadTask;
import com.pelverix.task.UserLoginTask;
import com.pelverix.task.online.DownloadOnLineFreeBookTask;
import com.pelverix.task.online.GetChapterInfoListByUpdateTask;
import com.pelverix.util.PathUtil;
import com.pelverix.util.StringUtil;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The book screens: details, buying with gold, downloads, reading, online chapters, notes;
 * and the rules they rest on.
 */
public class BookTest extends AppTestBase {

    /** The app's caches are static and outlive a test (its files and database do not). */
    @Before
    public void forgetCaches() {
        // Running these before every test stops one test's bought chapters and favourites from
        // showing up in another test's checks.
        DownloadOnLineFreeBookTask.loadBoughtChapterIds("");
        MyFavoritesBooksLoadTask.clearFavoriteBookIds();
    }

    private static Book book(String id) throws Exception {
        // The book comes through the app's own HTTP service, so tests hold the same fields the
        // screens get; get(0) assumes the id exists on the server.
        return new BookService().getBooksByIds(id).get(0);
    }

    /** Logs in, then loads the user as the open screens do after a login. */
    private static void login(Activity context, String name, String password) throws Exception {
        new UserLoginTask(context, name, password).login();
        new UserLoadTask(context, false).loadUser();
    }

    private static BookDetailsActivity details(Book book) {
        // setup() runs create, start and resume, so the screen starts its own loading at once and
        // callers then wait for the results.
        return Robolectric.buildActivity(BookDetailsActivity.class,
                BookDetailsActivity.buildIntent(RuntimeEnvironment.getApplication(), book)).setup().get();
    }

    private static List<String> texts(Activity a) {
        return visibleTexts(a.getWindow().getDecorView());
    }

    private static TextView button(Activity a) {
        // This single view carries the main action, and its label changes with the state: price,
        // free download, progress, open or failure. Most tests read the screen's state from this
        // label.
        return a.findViewById(R.id.act_book_detail_download);
    }

    private static AlertDialog dialog() {
        // Returns the latest dialog shown anywhere, so right after a click it is the dialog that
        // click raised; before any dialog it is null.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog d) {
        // String.valueOf turns a null message into "null", so comparisons inside waitFor never
        // throw.
        return String.valueOf(shadowOf(d).getMessage());
    }

    /** Downloads a free file book from its details and taps "点击打开"; returns the screen it starts. */
    private static Intent downloadAndOpen(String bookId) throws Exception {
        BookDetailsActivity a = details(book(bookId));
        // The first wait lets the details finish loading to the free label before the click; the
        // second wait covers the whole download.
        waitFor("free", () -> "免费下载".equals(button(a).getText().toString()));
        button(a).performClick();
        waitFor("download", () -> "点击打开".equals(button(a).getText().toString()));
        button(a).performClick();
        // The second click asks the screen to open the book; the intent it started is returned, or
        // null if it started none.
        return shadowOf(a).getNextStartedActivity();
    }

    private static Activity start(Intent intent) throws Exception {
        // Builds whichever activity the intent names, with the intent's extras, so a test follows
        // the screen the app chose.
        return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()),
                intent).setup().get();
    }

    /** Requests to the service about the book so far. */
    private static int count(String service, String bookId) {
        // Counts log lines that mention both the endpoint and bookID=<id>; since the log is shared
        // by the class, callers use differences or fixed counts for one book.
        int n = 0;
        for (String line : server.getLog()) {
            n += line.contains(service) && line.contains("bookID=" + bookId) ? 1 : 0;
        }
        return n;
    }

    private static Intent waitStarted(Activity a) {
        Intent[] started = new Intent[1];
        // The one-slot array keeps the intent the lambda consumed, because getNextStartedActivity
        // removes it from the queue and it cannot be read again after the wait.
        waitFor("a screen started", () -> (started[0] = shadowOf(a).getNextStartedActivity()) != null);
        return started[0];
    }

    private static void assertDownloadFails(Book book) {
        // Returns only when the button reaches the failure label; otherwise waitFor throws after
        // its timeout.
        BookDetailsActivity a = details(book);
        waitFor("free", () -> "免费下载".equals(button(a).getText().toString()));
        button(a).performClick();
        waitFor("failure", () -> "下载失败，重新下载".equals(button(a).getText().toString()));
    }

    @Test
    public void detailsShowTheBook() throws Exception {
        // The related books and the comments load separately from the details, so the test waits
        // for both before taking the snapshot.
        BookDetailsActivity a = details(book("1002"));
        waitFor("related books and comments", () -> texts(a).contains("山居笔记") && texts(a).contains("想象力很丰富。"));
        List<String> t = texts(a);
        System.out.println("Details show: " + t);
        assertTrue(t.toString(), t.contains("星河旅人") && t.contains("周远") && t.contains("50金币"));
        // The size must be a decimal number of KB followed by the format in brackets, for example
        // "大小:12.5 KB (EPUB)".
        assertTrue(t.toString(), t.stream().anyMatch(x -> x.matches("大小:[0-9.]+ KB \\(EPUB\\)")));
    }

    @Test
    public void buyAndDownloadFileBook() throws Exception {
        BookDetailsActivity a = details(book("1002"));
        // User poor starts with 5 gold: 5 + 50 from signing in gives 55, and the 50-gold buy then
        // leaves 5.
        login(a, "poor", "123456");
        waitFor("price", () -> "50金币".equals(button(a).getText().toString()));
        button(a).performClick();
        // The first positive click confirms the buy; the server refuses it for lack of gold, so
        // the next dialog is the recharge prompt.
        assertEquals("购买本书需要扣除50金币,确定要购买吗？", message(dialog()));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("recharge prompt", () -> message(dialog()).equals("金币不足是否前去充值？"));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(RechargeGoldCoinActivity.class.getName(), waitStarted(a).getComponent().getClassName());
        // Gold is added directly instead of through the recharge screen, which is only checked to
        // have started.
        new UserAddGoldTask(a, 50, UserAddGoldTask.ProductId.sign).execute();
        waitFor("sign-in gold", () -> server.goldOf("poor") == 55);
        List<String> shown = new ArrayList<>();
        // The watcher records every label the button shows, since the progress labels are replaced
        // before a polling wait could see them.
        button(a).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });
        button(a).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("download", () -> "点击打开".equals(button(a).getText().toString()));
        assertTrue(shown.toString(), shown.contains("下载中...") && shown.contains("已下载(100%)"));
        // 55 − 50 = 5, so the second buy charged exactly the price shown.
        assertEquals(5f, server.goldOf("poor"), 0f);
        // A new main screen must list the bought book, which shows the download was recorded where
        // the shelf reads it.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the book on the shelf", () -> texts(home).contains("星河旅人"));
        // The button now opens the book, and following its intent must show the book's first text.
        button(a).performClick();
        Activity reader = start(shadowOf(a).getNextStartedActivity());
        waitFor("the text", () -> texts(reader).toString().contains("飞船在黎明前离开了港口"));
    }

    @Test
    public void openTxtAndPdfBooks() throws Exception {
        // Book 1001 downloads as text and must open in BookReadingActivityNew; book 1003 opens in
        // the PDF screen.
        Activity reader = start(downloadAndOpen("1001"));
        assertTrue(reader instanceof BookReadingActivityNew);
        waitFor("the text", () -> texts(reader).toString().contains("山里的春天来得晚"));
        // PdfRenderer is native (no Robolectric shadow): the PDF screen shows the unzipped document's page count
        Activity pdf = start(downloadAndOpen("1003"));
        assertTrue(pdf instanceof PDFBrowseActivity);
        assertTrue(texts(pdf).toString(), texts(pdf).contains("共3页"));
    }

    @Test
    public void buyOnlineBookThenRead() throws Exception {
        BookDetailsActivity a = details(book("2001"));
        // User reader has 500 gold, so the 50-gold whole-book price leaves 450. Gold is checked
        // again after chapters 2 to 4 to show that reading a bought book costs nothing more.
        login(a, "reader", "123456");
        waitFor("price", () -> "50金币".equals(button(a).getText().toString()));
        button(a).performClick();
        assertEquals("购买本书需要扣除50金币,确定要购买吗？", message(dialog()));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("bought", () -> "点击打开".equals(button(a).getText().toString()));
        assertEquals("购买成功!实际扣除:50金币", ShadowToast.getTextOfLatestToast());
        assertEquals(450f, server.goldOf("reader"), 0f);
        button(a).performClick();
        Activity reader = start(shadowOf(a).getNextStartedActivity());
        waitFor("chapter 1", () -> texts(reader).toString().contains("更鼓响过第1遍"));
        for (int n = 2; n <= 4; n++) {
            String want = "更鼓响过第" + n + "遍";
            reader.findViewById(R.id.act_book_reading_next).performClick();
            waitFor("chapter " + n, () -> texts(reader).toString().contains(want));
        }
        assertEquals(450f, server.goldOf("reader"), 0f);
    }

    @Test
    public void batchBuyTenChapters() throws Exception {
        Book serial = book("2001");
        // The activity is only built here; setup comes after login, so the screen's first load
        // already sees the user.
        ActivityController<BatchBuyActivity> c = Robolectric.buildActivity(BatchBuyActivity.class,
                BatchBuyActivity.createIntent(RuntimeEnvironment.getApplication(), serial));
        BatchBuyActivity a = c.get();
        login(a, "batch", "123456");
        c.setup();
        // The user has 40 gold. Ten chapters, 4 to 13, are listed at 50 (5 each) and offered at
        // 45.
        waitFor("the offers", () -> texts(a).contains("45金币") && texts(a).contains("可用金币数：40"));
        List<String> t = texts(a);
        // The struck price is matched with its leading space, as the view holds it.
        assertTrue(t.toString(), t.contains("第4章") && t.contains("第13章") && t.contains(" 50金币"));
        a.findViewById(R.id.act_buy_book_buy_btn).performClick();
        // 40 is short of 45, so the screen refuses before any buy request; dialog() may still be
        // null while this runs, hence the null check.
        waitFor("too little gold", () -> dialog() != null && message(dialog()).equals("余额不足，请先充值！"));
        // the price paid is the one shown (45), not the one struck through
        new UserAddGoldTask(a, 5, UserAddGoldTask.ProductId.sign).execute();
        // 40 + 5 = 45 is exactly the price, so the buy succeeds and leaves 0.
        waitFor("sign-in gold", () -> server.goldOf("batch") == 45);
        a.findViewById(R.id.act_buy_book_buy_btn).performClick();
        // On success the screen finishes itself with RESULT_OK for its caller and stores the
        // bought chapter ids locally under the book id.
        waitFor("bought", a::isFinishing);
        assertEquals("购买成功!实际扣除:45金币", ShadowToast.getTextOfLatestToast());
        assertEquals(0f, server.goldOf("batch"), 0f);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        List<String> bought = DownloadOnLineFreeBookTask.loadBoughtChapterIds("2001");
        assertEquals(10, bought.size());
        assertTrue(bought.contains("2001_chapter_4") && bought.contains("2001_chapter_13"));
    }

    @Test
    public void readerFetchesAndAutoBuysChapters() throws Exception {
        Book serial = book("2002");
        // the list stored by an earlier reading; then a new chapter comes out on the server
        DownloadOnLineFreeBookTask.loadChapterList("2002");
        // The server now has 15 chapters; the reader showing "3/15" proves it merged the new
        // chapter into the stored list.
        server.addChapter("2002", "第15夜，雾散了。");
        Intent intent = BookReadingActivityNew.createIntent(RuntimeEnvironment.getApplication(), serial);
        ActivityController<BookReadingActivityNew> c = Robolectric.buildActivity(BookReadingActivityNew.class, intent);
        // Login happens before setup, so the reader's automatic purchase of a priced chapter has a
        // user to charge.
        login(c.get(), "serial", "123456");
        Activity reader = c.setup().get();
        // Chapter 1 shows on opening, and each next click moves on by one chapter.
        for (int n = 1; n <= 3; n++) {
            String want = "第" + n + "夜，海上起了雾";
            if (n > 1) {
                reader.findViewById(R.id.act_book_reading_next).performClick();
            }
            waitFor("chapter " + n, () -> texts(reader).toString().contains(want));
        }
        assertTrue(texts(reader).contains("3/15"));
        // chapter 3 is the first priced one: bought alone at the book's discount, 3 gold
        assertEquals(3f, server.goldOf("serial"), 0f);
        // One buy request and two content requests for book 2002 so far; the re-read below is
        // compared against these counts.
        assertEquals(1, count("BuyChapters.aspx", "2002"));
        assertEquals(2, count("GetChapterContent.aspx", "2002"));
        // User serial started with 6 gold: 6 − 3 = 3 left after chapter 3.
        assertTrue(DownloadOnLineFreeBookTask.loadBoughtChapterIds("2002").contains("2002_chapter_3"));
        // its text gone from the device, the paid chapter is asked for once more, at no charge, not twice
        new File(PathUtil.getOnlineBookFilePath("2002", "2002_chapter_3")).delete();
        reader.findViewById(R.id.act_book_reading_prev).performClick();
        waitFor("chapter 2", () -> texts(reader).toString().contains("第2夜"));
        reader.findViewById(R.id.act_book_reading_next).performClick();
        waitFor("chapter 3 again", () -> texts(reader).toString().contains("第3夜"));
        // The buy count goes from 1 to 2, while the gold stays at 3.
        assertEquals(2, count("BuyChapters.aspx", "2002"));
        assertEquals(3f, server.goldOf("serial"), 0f);
        // the gold left (3) is short of chapter 4's price (5): the chapter is offered for purchase
        reader.findViewById(R.id.act_book_reading_next).performClick();
        waitFor("purchase offered", () -> "本章为收费章节，请先购买".equals(ShadowToast.getTextOfLatestToast()));
        // The batch screen is started for a result rather than plainly.
        assertEquals(BatchBuyActivity.class.getName(),
                shadowOf(reader).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void favouriteShareCommentsListsAndPages() throws Exception {
        BookDetailsActivity a = details(book("1001"));
        login(a, "lender", "123456");
        waitFor("comments", () -> texts(a).contains("文字很安静。"));
        View collect = a.findViewById(R.id.act_book_detail_collect_iv);
        // Two clicks on the same icon toggle the favourite: the first adds it and the second
        // removes it, each confirmed by its toast.
        collect.performClick();
        waitFor("favourite", () -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        collect.performClick();
        waitFor("unfavourite", () -> "取消收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        // The reward for sharing shows only in the server's balance for lender reaching 110.
        a.findViewById(R.id.act_book_detail_share_iv).performClick();
        waitFor("share gold", () -> server.goldOf("lender") == 110);
        // Each link starts one screen, and start follows it so the test can check what the new
        // screen loads: all comments, the uploader's books, the author's books and a web page.
        a.findViewById(R.id.act_book_detail_look_more).performClick();
        Activity comments = start(shadowOf(a).getNextStartedActivity());
        waitFor("all comments", () -> texts(comments).contains("期待作者的新书。"));
        a.findViewById(R.id.act_book_detail_pattern_tv).performClick();
        Activity partner = start(shadowOf(a).getNextStartedActivity());
        waitFor("partner's books", () -> texts(partner).contains("星河旅人"));
        a.findViewById(R.id.act_book_detail_author).performClick();
        Activity author = start(shadowOf(a).getNextStartedActivity());
        waitFor("author's books", () -> texts(author).contains("长安夜行录"));
        a.findViewById(R.id.act_book_detail_pub_info).performClick();
        Activity page = start(shadowOf(a).getNextStartedActivity());
        // The disclaimer page is served by the same server under /GoodBooks, and its body is
        // fetched directly to check its text.
        String url = shadowOf((WebView) page.findViewById(R.id.act_web_view_wv)).getLastLoadedUrl();
        assertEquals(server.getBaseUrl() + "/GoodBooks/disclaimer.html", url);
        assertTrue(IOUtils.toString(new URL(url), "UTF-8").contains("版权归原作者所有"));
        // The action-bar handler is called with a null view and still starts the task list.
        a.onActionBarClick(null);
        assertEquals(TaskListAcitivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // opened by an id too short to load, there is no book: its author and uploader open nothing
        BookDetailsActivity byId = Robolectric.buildActivity(BookDetailsActivity.class,
                BookDetailsActivity.buildIntentById(a, "1001", "山居笔记")).setup().get();
        byId.findViewById(R.id.act_book_detail_author).performClick();
        byId.findViewById(R.id.act_book_detail_pattern_tv).performClick();
        // A null next intent means neither click started a screen.
        assertEquals(null, shadowOf(byId).getNextStartedActivity());
    }

    @Test
    public void noteOnSelectedText() throws Exception {
        Intent intent = BookReadingActivityNew.createIntent(RuntimeEnvironment.getApplication(), book("2003"));
        BookReadingActivityNew reader = Robolectric.buildActivity(BookReadingActivityNew.class, intent).setup().get();
        TextView text = reader.findViewById(R.id.act_book_reading_tv);
        waitFor("chapter 1", () -> text.getText().toString().contains("小城的第1个故事"));
        int start = text.getText().toString().indexOf("小城");
        // The selection covers exactly the 8 characters of the heading waited for above, which the
        // note screen must show.
        Selection.setSelection((Spannable) text.getText(), start, start + 8);
        // The text view's custom selection callback supplies the menu, and its last item is the
        // one that starts the note screen.
        ActionMode.Callback callback = text.getCustomSelectionActionModeCallback();
        ActionMode mode = text.startActionMode(callback);
        callback.onActionItemClicked(mode, mode.getMenu().getItem(mode.getMenu().size() - 1));
        Intent noteIntent = shadowOf(reader).getNextStartedActivityForResult().intent;
        BookNoteAddActivity note = Robolectric.buildActivity(BookNoteAddActivity.class, noteIntent).setup().get();
        assertTrue(texts(note).contains("小城的第1个故事"));
        // The first action-bar item saves; with empty remarks it only shows a toast and keeps the
        // screen open.
        note.getActionBarMenu().getChildItemView(0).performClick();
        assertEquals("请输入备注!", ShadowToast.getTextOfLatestToast());
        assertFalse(note.isFinishing());
        ((EditText) note.findViewById(R.id.act_book_note_add_remarks_text)).setText("茶馆开篇");
        note.getActionBarMenu().getChildItemView(0).performClick();
        assertTrue(note.isFinishing());
        // The record comes back as the serializable extra "data". Handing the result to the reader
        // with RESULT_OK makes it store the note and show its toast.
        Intent result = shadowOf(note).getResultIntent();
        PageInfoPositionRecord record = (PageInfoPositionRecord) result.getSerializableExtra("data");
        assertEquals("茶馆开篇", record.getRemarksText());
        shadowOf(reader).receiveResult(noteIntent, Activity.RESULT_OK, result);
        assertEquals("笔记已保存", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rule_onlineBuyTypesAndTheirPrices() throws Exception {
        // a free serial book: its entry chapter (type 2) is fetched, nothing is bought
        BookDetailsActivity a = details(book("2004"));
        // User chooser keeps 100 gold through the free and limited-free books, and the discount
        // buy then leaves 97.
        login(a, "chooser", "123456");
        waitFor("free", () -> "开始阅读".equals(button(a).getText().toString()));
        button(a).performClick();
        waitFor("fetched", () -> "点击打开".equals(button(a).getText().toString()));
        // with no entry chapter in its list, the book is taken all the same
        List<OnLineChapterInfo> plain = DownloadOnLineFreeBookTask.loadChapterList("2004");
        // Setting every type to 0 removes the entry-chapter mark from the stored list. The task
        // must still report success, which onSuccess captures as Boolean.TRUE.
        plain.forEach(c -> c.setType(0));
        FileUtils.writeStringToFile(new File(PathUtil.getChapterInfoListPath("2004")), GsonUtil.getGson().toJson(plain), "UTF-8");
        Object[] taken = new Object[1];
        new DownloadOnLineFreeBookTask(a, book("2004"), "", "") {
            @Override
            protected void onSuccess(Object o) {
                taken[0] = o;
            }
        }.execute();
        waitFor("taken", () -> Boolean.TRUE.equals(taken[0]));
        // limited free "-2": the first priced chapter at 0 gold, then the reader opens
        BookDetailsActivity b = details(book("2003"));
        waitFor("limited free", () -> "开始阅读".equals(button(b).getText().toString()));
        button(b).performClick();
        assertEquals(BookReadingActivityNew.class.getName(), waitStarted(b).getComponent().getClassName());
        // Chapter 2 is book 2003's first priced chapter; it is recorded as bought while chooser's
        // gold stays at 100.
        assertTrue(DownloadOnLineFreeBookTask.loadBoughtChapterIds("2003").contains("2003_chapter_2"));
        assertEquals(100f, server.goldOf("chooser"), 0f);
        // discount "-3": through the batch screen, one chapter at the book's discount price
        BookDetailsActivity c = details(book("2002"));
        // The label shows the book's discount price per chapter, 3.
        waitFor("discount", () -> "3分/章".equals(button(c).getText().toString()));
        button(c).performClick();
        Intent batch = shadowOf(c).getNextStartedActivityForResult().intent;
        BatchBuyActivity buy = (BatchBuyActivity) start(batch);
        waitFor("offers", () -> texts(buy).contains("第3章"));
        buy.findViewById(R.id.act_buy_book_buy_btn).performClick();
        waitFor("bought", buy::isFinishing);
        // 100 − 3 = 97, one chapter at the discount price.
        assertEquals(97f, server.goldOf("chooser"), 0f);
        // Robolectric does not pass the batch screen's result back by itself, so it is delivered
        // by hand; the details button then turns to open.
        shadowOf(c).receiveResult(batch, Activity.RESULT_OK, shadowOf(buy).getResultIntent());
        assertEquals("点击打开", button(c).getText().toString());
        // whole book "-1" at bookScore x 100: see buyOnlineBookThenRead
    }

    @Test
    public void rule_paidChapterNeedsLoginAndGold() throws Exception {
        Book serial = book("2001");
        // This is the baseline for the unchanged-count check at the end, since earlier tests may
        // have bought chapters of 2001.
        int buys = count("BuyChapters.aspx", "2001");
        // get(3) is chapter 4, the first priced chapter.
        OnLineChapterInfo paid = DownloadOnLineFreeBookTask.loadChapterList("2001").get(3);
        assertEquals(5, paid.getCoin());
        // No user id gives login required; user 10002 with 4 gold, one short of 5, gives
        // insufficient gold; a chapter already among the bought ids passes even with 0 gold.
        assertEquals(DownloadOnLineFreeBookTask.RESULT_LOGIN_REQUIRED,
                DownloadOnLineFreeBookTask.checkDownloadPermission(paid, serial, null, new ArrayList<String>(), 0));
        assertEquals(DownloadOnLineFreeBookTask.RESULT_INSUFFICIENT_GOLD,
                DownloadOnLineFreeBookTask.checkDownloadPermission(paid, serial, "10002", new ArrayList<String>(), 4));
        assertEquals(DownloadOnLineFreeBookTask.RESULT_CAN_DOWNLOAD,
                DownloadOnLineFreeBookTask.checkDownloadPermission(paid, serial, "10002", Arrays.asList(paid.getId()), 0));
        // a guest's reader stops at the first priced chapter and offers its purchase
        Activity reader = Robolectric.buildActivity(BookReadingActivityNew.class,
                BookReadingActivityNew.createIntent(RuntimeEnvironment.getApplication(), serial)).setup().get();
        for (int n = 1; n <= 3; n++) {
            String want = "更鼓响过第" + n + "遍";
            if (n > 1) {
                reader.findViewById(R.id.act_book_reading_next).performClick();
            }
            waitFor("chapter " + n, () -> texts(reader).toString().contains(want));
        }
        reader.findViewById(R.id.act_book_reading_next).performClick();
        waitFor("purchase offered", () -> "本章为收费章节，请先购买".equals(ShadowToast.getTextOfLatestToast()));
        Intent batch = shadowOf(reader).getNextStartedActivityForResult().intent;
        // The purchase is offered starting from the refused chapter, passed as startChapterId.
        assertEquals(paid.getId(), batch.getStringExtra("startChapterId"));
        // A guest never reaches BuyChapters, so the count is unchanged since the start of the
        // test.
        assertEquals(buys, count("BuyChapters.aspx", "2001"));
    }

    @Test
    public void rule_downloadResumesAndFails() throws Exception {
        // resume: a partial temp file asks only for the rest (Range), and the book then opens
        Book txt = book("1001");
        // The whole file is fetched straight from the book URL to learn its length.
        byte[] whole = IOUtils.toByteArray(new URL(txt.getBookURL()));
        // The partial download sits in the root folder under the URL's file name plus "_bak";
        // holding its first 100 bytes makes the next download resume.
        File part = new File(PathUtil.getRootDir() + StringUtil.getFileName(txt.getBookURL()) + "_bak");
        FileUtils.writeByteArrayToFile(part, Arrays.copyOf(whole, 100));
        Activity reader = start(downloadAndOpen("1001"));
        waitFor("the text", () -> texts(reader).toString().contains("山里的春天来得晚"));
        // The server logged a range request from byte 100 to the full length, so only the rest was
        // asked for.
        assertTrue(server.getLog().contains("range bytes=100-" + whole.length + " of books/1001.yltxt"));
        // no key from the server (shorter than 100): the download fails without a retry
        Book noKey = book("1003");
        noKey.setBookID("9999");
        assertDownloadFails(noKey);
        // Exactly one GetCover2 call for 9999 is what the no-retry rule is checked on.
        assertEquals(1, count("GetCover2.aspx", "9999"));
        // the file cannot be fetched: every host prefix is tried, then it fails
        Book noFile = book("1003");
        // The server has no file at this URL, so the download must end on the failure label.
        noFile.setBookURL("books/lost.pdf");
        assertDownloadFails(noFile);
    }

    @Test
    public void rule_chapterStoreAndUpdatesMerge() throws Exception {
        // Book 2003 has 6 chapters; storing only the first 4 makes chapters 5 and 6 new to the
        // device.
        List<OnLineChapterInfo> all = DownloadOnLineFreeBookTask.loadChapterList("2003");
        assertEquals(6, all.size());
        // a list stored before the last chapters came out
        String stored = GsonUtil.getGson().toJson(all.subList(0, 4));
        FileUtils.writeStringToFile(new File(PathUtil.getChapterInfoListPath("2003")), stored, "UTF-8");
        // The list now comes from the stored file, which holds 4 chapters.
        assertEquals(4, DownloadOnLineFreeBookTask.loadChapterList("2003").size());
        Activity a = details(book("2003"));
        Book serial = book("2003");
        List<?>[] merged = new List<?>[1];
        // The update task is wrapped in a Runnable so it can run again after the rename, and each
        // run hands its merged list to onSuccess.
        Runnable update = () -> new GetChapterInfoListByUpdateTask(a, serial) {
            @Override
            protected void onSuccess(Object o) {
                merged[0] = (List<?>) o;
            }
        }.execute();
        update.run();
        // 6 = 4 stored + 2 new, and the stored file is rewritten in order, ending with chapter 6.
        waitFor("the updates", () -> merged[0] != null);
        assertEquals(6, merged[0].size());
        List<OnLineChapterInfo> reread = DownloadOnLineFreeBookTask.loadChapterList("2003");
        assertEquals(6, reread.size());
        assertEquals("2003_chapter_6", reread.get(5).getId());
        // a chapter the device has is edited: it comes as a replace, and the stored list keeps it
        server.renameChapter("2003", "2003_chapter_2", "第2章（修订）");
        // Clearing the slot makes the next wait see the second run's result rather than the first.
        merged[0] = null;
        update.run();
        waitFor("the replace", () -> merged[0] != null);
        // get(1) is chapter 2, whose stored entry takes the new name in place.
        assertEquals("第2章（修订）", DownloadOnLineFreeBookTask.loadChapterList("2003").get(1).getName());
        // bought ids are added to the stored ones
        DownloadOnLineFreeBookTask.saveBoughtChapterIds(Arrays.asList("2003_chapter_5"), "2003");
        DownloadOnLineFreeBookTask.saveBoughtChapterIds(Arrays.asList("2003_chapter_6"), "2003");
        assertEquals(Arrays.asList("2003_chapter_5", "2003_chapter_6"), DownloadOnLineFreeBookTask.loadBoughtChapterIds("2003"));
    }
}
