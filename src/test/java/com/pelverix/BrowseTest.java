/*
 * Drives the app's browsing screens under Robolectric and checks which screens they open and what
 * those screens show. Each test builds an activity, clicks a view or list row, takes the Intent it
 * started with shadowOf(...).getNextStartedActivity(), and usually opens it through startList,
 * which waits until BookListActivity's private loading flag clears. Titles are read from the list
 * adapter's data rather than from drawn views. Request logs from the shared server (or a per-test
 * one) confirm the services and parameters sent. Every asynchronous step is gated by waitFor on a
 * condition, so assertions run only once the data has arrived.
 */
package com.pelverix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.core.sdk.ui.adapter.AdapterItem;
import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelverix.activity.BookDetailsActivity;
import com.pelverix.activity.BookListActivity;
import com.pelverix.activity.MainActivity;
import com.pelverix.activity.WebViewActivity;
import com.pelverix.fragment.AdvertFragment;
import com.pelverix.model.AdvertLocationItem;
import com.pelverix.model.Book;
import com.pelverix.model.Category;
import com.pelverix.model.Rank;
import com.pelverix.model.Special;
import com.pelverix.task.BookCollectTask;
import com.pelverix.task.UserLoginTask;
import com.pelverix.util.ImageLoaderUtil;
import com.pelverix.util.PathUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import server.StandInServer;

/**
 * Browsing: category/special tab, hot tab and ranks, search, book lists, favourites,
 * adverts and covers, through the app's screens against the stand-in server.
 */
public class BrowseTest extends AppTestBase {

    @Test
    public void categoryAndSpecialOpenTheirBookLists() {
        // startMainOnTab clicks the TextView whose text matches the label; the shown tab's
        // fragment is then looked up by its tag.
        MainActivity main = startMainOnTab("分类");
        Fragment tab = main.getFragmentManager().findFragmentByTag("tab_2");
        AdapterView<?> categories = tab.getView().findViewById(R.id.fg_category_child_list_sgv);
        // The category grid fills asynchronously, so the test waits for the row count before
        // reading any text.
        waitFor("categories", () -> categories.getAdapter().getCount() == 3);
        assertTrue(visibleTexts(tab.getView()).contains("文学"));

        // performItemClick with a null view only fires the item-click listener for that position.
        // Each getNextStartedActivity call removes one Intent from the shadow's queue, so every
        // click is paired with exactly one read.
        categories.performItemClick(null, 0, 0);
        BookListActivity list = startList(shadowOf(main).getNextStartedActivity());
        assertEquals("[山居笔记, 海上灯塔, 小城故事]", titles(list).toString());
        assertTrue(visibleTexts(list.getWindow().getDecorView()).contains("文学"));

        tab.getView().findViewById(R.id.fg_category_special_rb_special).performClick();
        AdapterView<?> specials = tab.getView().findViewById(R.id.fg_category_special_lv_special);
        // rows() unwraps a HeaderViewListAdapter, so 2 counts data rows only. Position 2 in
        // performItemClick is a ListView position, which also counts any header views.
        waitFor("specials", () -> rows(specials.getAdapter()).size() == 2);
        specials.performItemClick(null, 2, 0);
        list = startList(shadowOf(main).getNextStartedActivity());
        assertEquals("[长安夜行录, 海上灯塔, 小城故事]", titles(list).toString());
        assertTrue(visibleTexts(list.getWindow().getDecorView()).contains("连载精选"));
    }

    @Test
    public void hotBooksAndRanksOpenDetailsAndRankList() {
        MainActivity main = startMainOnTab("热门");
        View tab = main.getFragmentManager().findFragmentByTag("tab_1").getView();
        AdapterView<?> hot = tab.findViewById(R.id.fg_book_hot_gv);
        AdapterView<?> ranks = tab.findViewById(R.id.fg_book_hot_rank_lv);
        // Both the grid and the rank list must be filled before their texts can be checked
        // together.
        waitFor("hot books and ranks", () -> hot.getAdapter().getCount() == 8 && ranks.getAdapter().getCount() == 4);
        assertTrue(visibleTexts(tab).containsAll(Arrays.asList("山居笔记", "古典园林图说", "畅销榜", "连载榜")));

        // Position 2 of the hot grid starts BookDetailsActivity with the chosen Book in the
        // serializable extra "data"; here that book has id 1003.
        hot.performItemClick(null, 2, 0);
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(BookDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("1003", ((Book) details.getSerializableExtra("data")).getBookID());

        // A rank row opens a book list titled with the rank's name, here 新书榜.
        ranks.performItemClick(null, 1, 0);
        BookListActivity list = startList(shadowOf(main).getNextStartedActivity());
        assertEquals("[星河旅人, 古典园林图说]", titles(list).toString());
        assertTrue(visibleTexts(list.getWindow().getDecorView()).contains("新书榜"));
    }

    @Test
    public void searchKeywordOpensResultList() {
        MainActivity main = startMainOnTab("搜索");
        View tab = main.getFragmentManager().findFragmentByTag("tab_3").getView();
        ((TextView) tab.findViewById(R.id.fg_book_search_et)).setText("林清远");
        tab.findViewById(R.id.fg_book_search_btn).performClick();
        BookListActivity list = startList(shadowOf(main).getNextStartedActivity());
        assertEquals("[山居笔记, 长安夜行录]", titles(list).toString());

        ((TextView) tab.findViewById(R.id.fg_book_search_et)).setText("不存在的书");
        tab.findViewById(R.id.fg_book_search_btn).performClick();
        list = startList(shadowOf(main).getNextStartedActivity());
        assertEquals(0, titles(list).size());
        assertEquals("未搜索到相关书籍!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longListPagesRefreshesAndOpensDetails() throws Exception {
        // A catalog with a 30-book category (id 8), on its own server.
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(
                new File(StandInServer.DEFAULT_SEED).toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        // Adds 30 books with ids 9001 to 9030 and titles 长书单1 to 长书单30, all in category 8.
        for (int i = 1; i <= 30; i++) {
            JsonObject b = new JsonObject();
            b.addProperty("bookID", String.valueOf(9000 + i));
            b.addProperty("bookTitle", "长书单" + i);
            b.addProperty("bookAuthor", "佚名");
            b.addProperty("bookCoverURL", "covers/" + (9000 + i) + ".png");
            b.addProperty("categoryID", 8);
            seed.getAsJsonArray("books").add(b);
        }
        // The enlarged seed is written to a temp file because StandInServer is constructed from a
        // file.
        File seedFile = File.createTempFile("seed", ".json");
        Files.write(seedFile.toPath(), seed.toString().getBytes(StandardCharsets.UTF_8));
        StandInServer longServer = new StandInServer(seedFile);
        longServer.start(0);
        // The app picks its server from this property. It is reset in the finally block so later
        // tests go back to the shared server.
        System.setProperty("pelverix.server", longServer.getBaseUrl());
        try {
            Category category = new Category();
            category.setId(8);
            category.setName("长书单");
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            BookListActivity list = startList(BookListActivity.createCategoryIntent(host, category));
            // The first page holds 25 of the 30 books.
            assertEquals(25, titles(list).size());

            // A bottom refresh requests page 2 and appends its 5 books: 25 + 5 = 30. The last one,
            // at index 29, is 長书单30.
            list.onBottomRefresh();
            waitFor("page 2", () -> !loading(list));
            assertEquals(30, titles(list).size());
            assertEquals("长书单30", titles(list).get(29));
            assertTrue(longServer.getLog().toString().contains("page=2"));

            // A top refresh reloads the first page and replaces the rows rather than adding to
            // them, so the count returns to 25.
            list.onTopRefresh();
            waitFor("the refresh", () -> !loading(list));
            assertEquals(25, titles(list).size());

            AdapterView<?> lv = list.findViewById(R.id.fg_book_list_all_lv);
            // The rows are in id order, since index 29 is book 30. Clicking position 3 and getting
            // 9003 rather than 9004 therefore fits one header view ahead of the rows.
            lv.performItemClick(null, 3, 0);
            Intent details = shadowOf(list).getNextStartedActivity();
            assertEquals(BookDetailsActivity.class.getName(), details.getComponent().getClassName());
            assertEquals("9003", ((Book) details.getSerializableExtra("data")).getBookID());
        } finally {
            System.setProperty("pelverix.server", server.getBaseUrl());
            longServer.stop();
        }
    }

    @Test
    public void hotTagInTheHotTabOpensItsBookList() {
        MainActivity main = startMainOnTab("热门");
        View tab = main.getFragmentManager().findFragmentByTag("tab_1").getView();
        AdapterView<?> tags = tab.findViewById(R.id.fg_book_hot_tag_gv);
        // The tag grid's adapter can still be null when the tab first shows, so the null check
        // comes before getCount.
        waitFor("the hot tags", () -> tags.getAdapter() != null && tags.getAdapter().getCount() == 2);
        assertTrue(visibleTexts(tab).containsAll(Arrays.asList("人文", "连载")));
        tags.performItemClick(null, 1, 0);
        BookListActivity list = startList(shadowOf(main).getNextStartedActivity());
        assertEquals("[长安夜行录, 海上灯塔, 小城故事, 竹林听雨]", titles(list).toString());
        assertTrue(visibleTexts(list.getWindow().getDecorView()).contains("连载"));
    }

    @Test
    public void favouritesEditSelectDeleteAndReload() {
        // The login needs a MainActivity host. It is done when AccountManager holds exactly one
        // account.
        Activity host = Robolectric.buildActivity(MainActivity.class).setup().get();
        new UserLoginTask(host, "reader", "123456").execute();
        waitFor("the login", () -> AccountManager.get(host).getAccounts().length == 1);
        List<Boolean> added = new ArrayList<>();
        for (String id : new String[] {"1002", "2001"}) {
            // Each anonymous task records its result in onSuccess. The wait counts calls, not true
            // values, so it ends once both tasks have reported.
            new BookCollectTask(host, id, true) {
                @Override
                protected void onSuccess(Boolean ok) {
                    added.add(ok);
                }
            }.execute();
        }
        waitFor("two favourites added", () -> added.size() == 2);

        BookListActivity list = startList(BookListActivity.createFavoritesIntent(host));
        List<String> before = titles(list);
        // Three favourites are listed, one more than the two added here, and the test keeps that
        // order as the baseline.
        assertEquals(3, before.size());
        assertTrue(before.containsAll(Arrays.asList("山居笔记", "星河旅人", "长安夜行录")));
        // The first action-bar item toggles edit mode. Its label reads 编辑 outside edit mode and 删除
        // inside it.
        TextView edit = (TextView) list.getActionBarMenu().getChildItemView(0);
        assertEquals("编辑", edit.getText().toString());
        edit.performClick();
        assertEquals("删除", edit.getText().toString());

        ListView lv = list.findViewById(R.id.fg_book_list_all_lv);
        // ListView has child views only after layout, so the test waits for rows beyond the
        // header.
        waitFor("the rows", () -> lv.getChildCount() > 2);
        // ListView children are only the visible rows, so the child index is data index + header
        // count − first visible position.
        View row = lv.getChildAt(before.indexOf("星河旅人") + lv.getHeaderViewsCount() - lv.getFirstVisiblePosition());
        // Ticks the row's checkbox. The next click on the same item deletes the checked books,
        // leaves edit mode and reloads.
        row.findViewById(R.id.item_book_list_check).performClick();
        edit.performClick();
        waitFor("the deletion and reload", () -> "编辑".equals(edit.getText().toString()) && !loading(list));
        // The expected list is the baseline with that one title removed and the order kept.
        before.remove("星河旅人");
        assertEquals(before, titles(list));
        // A row built fresh from the adapter at the first data position has its checkbox GONE,
        // which shows edit mode has ended.
        View fresh = lv.getAdapter().getView(lv.getHeaderViewsCount(), null, lv);
        assertEquals(View.GONE, fresh.findViewById(R.id.item_book_list_check).getVisibility());
        assertTrue(server.getLog().toString().contains("RemoveFavorite"));
    }

    @Test
    public void advertGridRoutesItsClicks() {
        MainActivity main = startMainOnTab("分类");
        View tab = main.getFragmentManager().findFragmentByTag("tab_2").getView();
        AdapterView<?> adverts = tab.findViewById(R.id.fg_category_child_list_advert_sgv);
        waitFor("adverts", () -> adverts.getAdapter().getCount() == 3);

        // The second advert opens a special's book list, and the third opens a partner's list.
        adverts.performItemClick(null, 1, 0);
        BookListActivity special = startList(shadowOf(main).getNextStartedActivity());
        assertEquals("[山居笔记, 星河旅人, 古典园林图说]", titles(special).toString());
        adverts.performItemClick(null, 2, 0);
        BookListActivity partner = startList(shadowOf(main).getNextStartedActivity());
        assertEquals("[山居笔记, 星河旅人, 海上灯塔]", titles(partner).toString());
    }

    @Test
    public void hotTabBannerShowsTheAdvertsAndRoutesATap() {
        MainActivity main = startMainOnTab("热门");
        ViewFlipper banner = main.getFragmentManager().findFragmentByTag("tab_1").getView().findViewById(R.id.fg_book_hot_advert_vf);
        // The banner needs three child views, each with a 60-pixel-wide decoded bitmap, before a
        // tap is tried. That width matches the cover image the server returns in the other tests.
        waitFor("the banner's three adverts", () -> banner.getChildCount() == 3 && IntStream.range(0, 3).allMatch(i -> {
            ImageView image = banner.getChildAt(i).findViewById(R.id.fg_advert_iv);
            return image != null && image.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 60;
        }));
        // Tapping the current advert's image opens book details. The details screen is then built
        // to check that it loads the advert's book.
        banner.getCurrentView().findViewById(R.id.fg_advert_iv).performClick();
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(BookDetailsActivity.class.getName(), details.getComponent().getClassName());
        BookDetailsActivity opened = Robolectric.buildActivity(BookDetailsActivity.class, details).setup().get();
        waitFor("the advert's book", () -> visibleTexts(opened.getWindow().getDecorView()).contains("夜航船"));
    }

    @Test
    public void coversLoadThroughTheImageLoader() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        BookListActivity list = startList(BookListActivity.createSearchIntent(host, "山居"));
        ListView lv = list.findViewById(R.id.fg_book_list_all_lv);
        waitFor("the row", () -> lv.getChildCount() > 1);
        // The child at the header count is the first data row, since the list has not scrolled.
        ImageView cover = lv.getChildAt(lv.getHeaderViewsCount()).findViewById(R.id.item_book_list_cover);
        waitFor("the cover", () -> cover.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() == 60);
        // The cover request carries the query parameter id=1001jpgx, that is, the book id followed
        // by "jpgx".
        assertTrue(server.getLog().toString().contains("covers/1001.png {id=1001jpgx}"));
    }

    /** Each list source sends its own service and parameters, the category's sort radios included. */
    @Test
    public void listSourcesSendTheirParameters() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Category category = new Category();
        category.setId(2);
        Special special = new Special();
        special.setSeriesID("s2");
        Rank rank = new Rank();
        rank.setID("r3");
        BookListActivity byCategory = startList(BookListActivity.createCategoryIntent(host, category));
        // The default sort sends type=free. Clicking the rating radio reloads the list with
        // type=comments.
        byCategory.findViewById(R.id.fg_book_list_all_radio_button_rating).performClick();
        waitFor("the sorted list", () -> !loading(byCategory));
        startList(BookListActivity.createSpecialIntent(host, special));
        startList(BookListActivity.createRankIntent(host, rank));
        startList(BookListActivity.createHotTypeIntent(host, "t3", "连载"));
        startList(BookListActivity.createPartnerIntent(host, "p2", "出版社"));
        startList(BookListActivity.createAuthorNameIntent(host, "周远"));
        startList(BookListActivity.createSearchIntent(host, "灯塔"));
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A second user is logged in, and the uploads request carries its uid 10002.
        new UserLoginTask(main, "poor", "123456").execute();
        waitFor("the login", () -> AccountManager.get(main).getAccounts().length == 1);
        assertEquals("[星河旅人]", titles(startList(BookListActivity.createUploadsIntent(main))).toString());
        String log = server.getLog().toString();
        // Each pattern is searched anywhere in the request log, so the order of requests does not
        // matter.
        for (String request : new String[] {"GetBookListByCategory.aspx .*type=free.*categoryID=2",
                "GetBookListByCategory.aspx .*type=comments.*categoryID=2", "GetBookListBySpecial.aspx .*seriesID=s2",
                "GetBookListByRank.aspx .*rankID=r3", "GetBookListByHotTag.aspx .*tagID=t3",
                "GetBookListByPartner.aspx .*partnerID=p2", "GetBookListByAuthor.aspx .*author=周远",
                "SearchBooks.aspx .*keyWords=灯塔", "GetUploadBooks.aspx .*BookStore_uID=10002"}) {
            assertTrue(request, Pattern.compile(request).matcher(log).find());
        }
    }

    /** Advert links "flag:path" route by their flag; unknown flags toast "未实现". */
    @Test
    public void advertLinksRouteByFlag() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // A plain http(s) link opens WebViewActivity with the advert's own title, 活动页.
        AdvertFragment.handleAdvertClick(advert("https://www.bookhub.example:8443/act/p.html"), host);
        Intent web = shadowOf(host).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://www.bookhub.example:8443/act/p.html", web.getStringExtra("url"));
        assertEquals("活动页", web.getStringExtra("title"));

        // The huodong flag URL-decodes its path into the web view's url and uses the fixed title
        // 赢取大礼包.
        AdvertFragment.handleAdvertClick(advert("huodong:http%3A%2F%2Fwww.bookhub.example%2Fgift"), host);
        web = shadowOf(host).getNextStartedActivity();
        assertEquals("赢取大礼包", web.getStringExtra("title"));
        assertEquals("http://www.bookhub.example/gift", web.getStringExtra("url"));

        // The itunesid and wall_uc flags start no activity.
        AdvertFragment.handleAdvertClick(advert("itunesid:123"), host);
        AdvertFragment.handleAdvertClick(advert("wall_uc:none"), host);
        assertEquals(null, shadowOf(host).getNextStartedActivity());
        // An unknown flag toasts 未实现 followed by the flag name.
        AdvertFragment.handleAdvertClick(advert("foo:x"), host);
        assertEquals("未实现foo", ShadowToast.getTextOfLatestToast());
    }

    /** A cover is cached under the URL's "id" (book id + "jpgx"); a file already there is used. */
    @Test
    public void coverCacheKeyIsTheIdParameter() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Book book = new Book();
        book.setBookID("7001");
        // A file is pre-stored in the cache directory under the key the loader uses for book 7001.
        File stored = new File(PathUtil.getCacheDir() + "7001jpgx");
        try (InputStream in = new URL(server.getBaseUrl() + "/GoodBooks/covers/x.png").openStream()) {
            Files.copy(in, stored.toPath());
        }
        ImageView cover = new ImageView(host);
        // The cover URL points at local port 1, not at the server. A 60-pixel bitmap in the view
        // is therefore expected to come from the stored file.
        ImageLoaderUtil.loadBookCover("http://127.0.0.1:1/none/7001.png", book, cover);
        waitFor("the stored cover", () -> cover.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() == 60);

        String url = server.getBaseUrl() + "/GoodBooks/covers/1003.png";
        ImageView second = new ImageView(host);
        ImageLoaderUtil.loadBookCover(url, book("1003"), second);
        waitFor("the fetched cover", () -> second.getDrawable() instanceof BitmapDrawable);
        // The disk cache stores the URL with ?id=1003jpgx appended, and the file is named by the
        // id alone.
        assertEquals("1003jpgx", ImageLoader.getInstance().getDiskCache().get(url + "?id=1003jpgx").getName());
    }

    // ------------------------------------------------------------------ helpers

    private static AdvertLocationItem advert(String clickUrl) {
        // The fixed title is what the plain-link case expects as the web view's title.
        AdvertLocationItem item = new AdvertLocationItem();
        item.setTitle("活动页");
        item.setClickUrl(clickUrl);
        return item;
    }

    private static Book book(String id) {
        Book book = new Book();
        book.setBookID(id);
        return book;
    }

    /**
     * Fails with the label as the message when no TextView with exactly that text exists in the
     * window.
     */
    private MainActivity startMainOnTab(String label) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View tabView = findText(main.getWindow().getDecorView(), label);
        assertNotNull(label, tabView);
        tabView.performClick();
        return main;
    }

    /**
     * Checks that the Intent exists and targets BookListActivity, builds the screen and waits
     * until its first load has finished.
     */
    private BookListActivity startList(Intent intent) {
        assertNotNull("a started screen", intent);
        assertEquals(BookListActivity.class.getName(), intent.getComponent().getClassName());
        BookListActivity list = Robolectric.buildActivity(BookListActivity.class, intent).setup().get();
        waitFor("the book list", () -> !loading(list));
        return list;
    }

    /** BookListActivity's own flag: a load is running. */
    private static boolean loading(BookListActivity list) {
        // Reads the private field by reflection. A missing field becomes an AssertionError, so the
        // test fails instead of throwing a checked exception.
        try {
            java.lang.reflect.Field f = BookListActivity.class.getDeclaredField("loading");
            f.setAccessible(true);
            return f.getBoolean(list);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Assumes every row's data is a Book, and takes the titles in adapter order.
     */
    private static List<String> titles(Activity list) {
        List<String> titles = new ArrayList<>();
        for (Object row : rows(((AdapterView<?>) list.findViewById(R.id.fg_book_list_all_lv)).getAdapter())) {
            titles.add(((Book) row).getBookTitle());
        }
        return titles;
    }

    /** The data of the adapter's rows, header and footer views left out. */
    private static List<Object> rows(Object adapter) {
        // Unwrapping the header adapter makes indices start at the first data row. Each item is an
        // AdapterItem, and its getData value is collected.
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

    /**
     * Searches depth-first in child order and returns the first TextView whose whole text equals
     * the given text, or null if none does.
     */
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
