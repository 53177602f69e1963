package com.pelverix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.pelverix.activity.BookDetailsActivity;
import com.pelverix.http.BookService;
import com.pelverix.model.Book;
import com.pelverix.activity.BookReadingActivityNew;
import com.pelverix.activity.MainActivity;
import com.pelverix.activity.PDFBrowseActivity;
import com.pelverix.task.UserAddGoldTask;
import com.pelverix.task.UserLoginTask;
import com.pelverix.util.PathUtil;

import org.apache.commons.io.FileUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/**
 * The book jobs K1-K8: details, buying with gold, downloads, reading, online chapters, notes;
 * and the rules they rest on.
 */
public class BookJobsTest extends JobTestBase {

    private static Book book(String id) throws Exception {
        return new BookService().getBooksByIds(id).get(0);
    }

    private static void login(Activity context, String name, String password) throws Exception {
        new UserLoginTask(context, name, password).login();
    }

    private static BookDetailsActivity details(Book book) {
        return Robolectric.buildActivity(BookDetailsActivity.class,
                BookDetailsActivity.buildIntent(org.robolectric.RuntimeEnvironment.getApplication(), book)).setup().get();
    }

    private static List<String> texts(Activity a) {
        return visibleTexts(a.getWindow().getDecorView());
    }

    private static TextView button(Activity a) {
        return a.findViewById(R.id.act_book_detail_download);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog d) {
        return String.valueOf(shadowOf(d).getMessage());
    }

    @Test
    public void K1_detailsShowTheBook() throws Exception {
        BookDetailsActivity a = details(book("1002"));
        waitFor("related books and comments", () -> texts(a).contains("山居笔记") && texts(a).contains("想象力很丰富。"));
        List<String> t = texts(a);
        System.out.println("Details show: " + t);
        assertTrue(t.toString(), t.contains("周远"));
        assertTrue(t.toString(), t.contains("50金币"));
    }

    /** Downloads a free file book from its details and taps "点击打开"; returns the screen it starts. */
    private static Intent downloadAndOpen(String bookId) throws Exception {
        BookDetailsActivity a = details(book(bookId));
        waitFor("free", () -> "免费下载".equals(button(a).getText().toString()));
        button(a).performClick();
        waitFor("download", () -> "点击打开".equals(button(a).getText().toString()));
        button(a).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    private static Activity start(Intent intent) throws Exception {
        return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()),
                intent).setup().get();
    }

    @Test
    public void K3_openTxtAndPdfBooks() throws Exception {
        Activity reader = start(downloadAndOpen("1001"));
        assertTrue(reader instanceof BookReadingActivityNew);
        waitFor("the text", () -> texts(reader).toString().contains("山里的春天来得晚"));
        // PdfRenderer is native (no Robolectric shadow): the PDF screen is started on the unzipped document
        Intent pdf = downloadAndOpen("1003");
        assertEquals(PDFBrowseActivity.class.getName(), pdf.getComponent().getClassName());
        File doc = new File(PathUtil.getBookDir(book("1003")), "1003.pdf");
        assertTrue(FileUtils.readFileToString(doc, "US-ASCII").contains("/Count 3"));
    }

    @Test
    public void K2_buyAndDownloadFileBook() throws Exception {
        BookDetailsActivity a = details(book("1002"));
        login(a, "poor", "123456");
        waitFor("price", () -> "50金币".equals(button(a).getText().toString()));
        button(a).performClick();
        assertEquals("购买本书需要扣除50金币,确定要购买吗？", message(dialog()));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("recharge prompt", () -> message(dialog()).equals("金币不足是否前去充值？"));
        new UserAddGoldTask(a, 50, UserAddGoldTask.ProductId.sign).execute();
        waitFor("sign-in gold", () -> server.goldOf("poor") == 55);
        button(a).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("download", () -> "点击打开".equals(button(a).getText().toString()));
        assertEquals(5f, server.goldOf("poor"), 0f);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the book on the shelf", () -> texts(home).contains("星河旅人"));
        button(a).performClick();
        Activity reader = start(shadowOf(a).getNextStartedActivity());
        waitFor("the text", () -> texts(reader).toString().contains("飞船在黎明前离开了港口"));
    }

    @Test
    public void K4_buyOnlineBookThenRead() throws Exception {
        BookDetailsActivity a = details(book("2001"));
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
}
