package com.pelverix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.core.sdk.ui.adapter.AdapterItem;
import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.pelverix.activity.BookListActivity;
import com.pelverix.activity.MainActivity;
import com.pelverix.model.Book;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * The browse jobs B1-B7: category/special tab, hot tab and ranks, search, book lists, favourites,
 * adverts and covers, through the app's screens against the stand-in server.
 */
public class BrowseJobsTest extends JobTestBase {

    @Test
    public void B1_categoryAndSpecialOpenTheirBookLists() {
        MainActivity main = startMainOnTab("分类");
        Fragment tab = main.getFragmentManager().findFragmentByTag("tab_2");
        AdapterView<?> categories = tab.getView().findViewById(R.id.fg_category_child_list_sgv);
        waitFor("categories", () -> categories.getAdapter().getCount() == 3);
        assertTrue(visibleTexts(tab.getView()).contains("文学"));

        categories.performItemClick(null, 0, 0);
        BookListActivity list = startList(shadowOf(main).getNextStartedActivity());
        assertEquals("[山居笔记, 海上灯塔, 小城故事]", titles(list).toString());
        assertTrue(visibleTexts(list.getWindow().getDecorView()).contains("文学"));

        tab.getView().findViewById(R.id.fg_category_special_rb_special).performClick();
        AdapterView<?> specials = tab.getView().findViewById(R.id.fg_category_special_lv_special);
        waitFor("specials", () -> rows(specials.getAdapter()).size() == 2);
        specials.performItemClick(null, 2, 0);
        list = startList(shadowOf(main).getNextStartedActivity());
        assertEquals("[长安夜行录, 海上灯塔, 小城故事]", titles(list).toString());
        assertTrue(visibleTexts(list.getWindow().getDecorView()).contains("连载精选"));
    }

    // ------------------------------------------------------------------ helpers

    private MainActivity startMainOnTab(String label) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View tabView = findText(main.getWindow().getDecorView(), label);
        assertNotNull(label, tabView);
        tabView.performClick();
        return main;
    }

    private BookListActivity startList(Intent intent) {
        assertNotNull("a started screen", intent);
        assertEquals(BookListActivity.class.getName(), intent.getComponent().getClassName());
        BookListActivity list = Robolectric.buildActivity(BookListActivity.class, intent).setup().get();
        waitFor("the book list", () -> !loading(list));
        return list;
    }

    /** BookListActivity's own flag: a load is running. */
    private static boolean loading(BookListActivity list) {
        try {
            java.lang.reflect.Field f = BookListActivity.class.getDeclaredField("loading");
            f.setAccessible(true);
            return f.getBoolean(list);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static List<String> titles(Activity list) {
        List<String> titles = new ArrayList<>();
        for (Object row : rows(((AdapterView<?>) list.findViewById(R.id.fg_book_list_all_lv)).getAdapter())) {
            titles.add(((Book) row).getBookTitle());
        }
        return titles;
    }

    /** The data of the adapter's rows, header and footer views left out. */
    private static List<Object> rows(Object adapter) {
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        List<Object> data = new ArrayList<>();
        MyBaseAdapter<?, ?> a = (MyBaseAdapter<?, ?>) adapter;
        for (int i = 0; i < a.getCount(); i++) {
            data.add(((AdapterItem<?, ?>) a.getItem(i)).getData());
        }
        return data;
    }

    private static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
