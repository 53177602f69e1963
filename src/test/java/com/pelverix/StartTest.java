/*
 * Starts the app once on a 1200dp-tall screen and prints what it shows. It asserts only that the
 * five tabs are visible, that the start shows at least two dialogs, and that tabs 1 and 4 fill.
 */
package com.pelverix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

import com.pelverix.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * The start: the app as its host runs it (SupperApplication, then the launcher MainActivity),
 * against the stand-in server; prints what the home screen, its dialogs and the 热门 and 我的 tabs
 * show (on a screen tall enough for the whole user centre).
 */
@Config(qualifiers = "h1200dp")
public class StartTest extends AppTestBase {

    @Test
    public void homeScreenShowsItsFiveTabs() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The shelf fills once the built-in books of the server's seed are added.
        waitFor("the home screen", () -> visibleTexts(activity.getWindow().getDecorView()).contains("山居笔记"));
        List<String> texts = visibleTexts(activity.getWindow().getDecorView());
        System.out.println("Home screen shows: " + texts);
        for (String tab : new String[] {"书架", "热门", "分类", "搜索", "我的"}) {
            assertTrue(tab + " in " + texts, texts.contains(tab));
        }
        waitFor("the start's dialogs", () -> ShadowDialog.getShownDialogs().size() >= 2);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Every shown dialog is cast to AlertDialog for its title, so a dialog of another kind
            // would end the test with a ClassCastException.
            System.out.println("Dialog: " + shadowOf((AlertDialog) d).getTitle());
        }
        for (int tab : new int[] {1, 4}) {
            activity.setTabIndex(tab);
            // Tab views are found through the fragment tag tab_ plus the index; each tab is
            // awaited by a text its content shows once loaded.
            View view = activity.getFragmentManager().findFragmentByTag("tab_" + tab).getView();
            waitFor("tab " + tab, () -> visibleTexts(view).contains(tab == 1 ? "人文" : "游戏中心"));
            System.out.println("Tab " + tab + " shows: " + visibleTexts(view));
        }
    }
}
