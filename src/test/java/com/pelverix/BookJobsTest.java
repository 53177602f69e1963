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
import com.pelverix.task.UserLoginTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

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

    @Test
    public void K2_buyAndDownloadFileBook() throws Exception {
        BookDetailsActivity a = details(book("1002"));
        login(a, "poor", "123456");
        waitFor("price", () -> "50金币".equals(button(a).getText().toString()));
        button(a).performClick();
        assertEquals("购买本书需要扣除50金币,确定要购买吗？", message(dialog()));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("recharge prompt", () -> message(dialog()).equals("金币不足是否前去充值？"));
    }
}
