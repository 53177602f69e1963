package com.pelverix;

import static org.junit.Assert.assertTrue;

import com.pelverix.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

/**
 * The start: the app as its host runs it (SupperApplication, then the launcher MainActivity),
 * against the stand-in server; prints what the home screen shows.
 */
public class StartTest extends JobTestBase {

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
    }
}
