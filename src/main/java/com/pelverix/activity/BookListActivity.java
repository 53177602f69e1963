/*
 * Shows a pageable, pull-to-refresh list of books from one of nine sources, chosen by the
 * launching Intent's action. The static create*Intent factories set that action and its extras.
 * onCreate, onTopRefresh and onBottomRefresh each branch on the action to a load* method. Each
 * load* method starts a task and installs a fresh TempHandler, which adds the results to the
 * adapter and, in finishLoad, clears the shared loading flag. The page field holds the last page
 * that returned books, so bottom refresh asks for page + 1. For favorites, an action-bar button
 * switches items into selection mode and deletes the selected books with one task per book, then
 * reloads page 1.
 */
package com.pelverix.activity;

import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.core.sdk.core.ActionBarMenu;
import com.core.sdk.ui.adapter.AdapterItem;
import com.core.sdk.ui.adapter.OnAdapterItemStateChangeListener;
import com.core.sdk.ui.listview.PullToRefreshListView;
import com.core.sdk.utils.ScreenUtil;
import com.core.sdk.utils.ToastUtil;
import com.pelverix.R;
import com.pelverix.adapter.BookListAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.holder.BookListStatus;
import com.pelverix.model.Book;
import com.pelverix.model.Category;
import com.pelverix.model.Rank;
import com.pelverix.model.Special;
import com.pelverix.task.BookCollectTask;
import com.pelverix.task.BookKeyWorsSearchTask;
import com.pelverix.task.BookListByAuthorNameTask;
import com.pelverix.task.BookListByHotTagIdTask;
import com.pelverix.task.BookListByPartnerIdTask;
import com.pelverix.task.BookRankListLoadTask;
import com.pelverix.task.BookSearchTask;
import com.pelverix.task.BookSpecialLoadTask;
import com.pelverix.task.MyFavoritesBooksLoadTask;
import com.pelverix.task.MyUploadBooksLoadTask;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import roboguice.inject.InjectView;

/**
 * Activity behind every book list; the Intent action picks both the data source and the action-bar
 * title, and each branching method checks the same action constants in its own order.
 */
@SuppressWarnings("all")
public class BookListActivity extends SupperActivity implements View.OnClickListener, AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener, PullToRefreshListView.OnRefreshListener {

    /**
     * Public, unlike the other actions, so other code can compare against it; the keywords travel
     * in the "key_word" extra.
     */
    public final static String SEARCH_KEY_WORDS_ACTION = "ACTION_MY_SEARCH_KEY_WORDS";
    private final static String CATEGORY_ACTION = "ACTION_MY_CATEGORY";
    private final static String FAVORITIES_ACTION = "ACTION_MY_FAVORITIES";
    private final static String UPLOADS_ACTION = "ACTION_MY_UPLOADS";
    private final static String SPECIAL_ACTION = "ACTION_MY_SPECIAL";
    private final static String RANK_ACTION = "ACTION_MY_RANK";

    private final static String HOT_TYPE_ACTION = "ACTION_HOT_TYPE";
    private final static String PARTNER_TYPE_ACTION = "ACTION_PARTNER_TYPE";
    private final static String AUTHOR_NAME_TYPE_ACTION = "ACTION_AUTHOR_NAME_TYPE";

    /**
     * List with pull-to-refresh at both ends; this activity is its refresh listener and its
     * item-click listener.
     */
    @InjectView(R.id.fg_book_list_all_lv)
    PullToRefreshListView listView;

    /**
     * Hidden by default and shown only for the category action, where the radio group picks the
     * sort order.
     */
    @InjectView(R.id.fg_book_list_all_radio_group_layout)
    ViewGroup radioGroupLayout;

    @InjectView(R.id.fg_book_list_all_radio_group)
    RadioGroup radioGroup;

    /**
     * Shown by finishLoad when a load leaves the list empty (except for search, uploads and
     * favorites); tapping it hides it and reruns the top refresh.
     */
    @InjectView(R.id.fg_book_list_all_retry)
    View retryView;

    /**
     * Covers the screen while favorites are being deleted; onCreate hides it and showEditMode
     * hides it again.
     */
    @InjectView(R.id.fg_book_list_remove_progress_loading)
    View loadingView;

    /**
     * The category, special and rank fields are filled from the Intent's extra data in
     * onActionBarCreate, and the matching load methods read them from there.
     */
    private Category category;
    private Special special;
    private Rank rank;

    BookListAdapter adapter = null;

    /**
     * Books ticked in favorites edit mode, keyed by book ID, so ticking the same book twice keeps
     * one entry; the delete loop walks it in the order the books were ticked.
     */
    Map<String, Book> selectedBooks = new LinkedHashMap<String, Book>();

    /**
     * Keeps selectedBooks in step with each favorites item's selected state; only items added in
     * favorites mode get this listener.
     */
    private final OnAdapterItemStateChangeListener<Book, BookListStatus> itemStateListener = new OnAdapterItemStateChangeListener<Book, BookListStatus>() {
        @Override
        public void onStateChanged(AdapterItem<Book, BookListStatus> item, View view, int... state) {
            boolean selected = item.getState().isSelected();
            Book book = item.getData();
            if (selected) {
                selectedBooks.put(book.getBookID(), book);
            } else {
                selectedBooks.remove(book.getBookID());
            }
        }
    };

    /**
     * Replaced by each load before its task starts; the task callbacks reach it through this
     * field, so the newest load's handler is the one they use.
     */
    private TempHandler tempHandler = null;

    String keyWords = null;

    /**
     * Last page that came back with at least one book; bottom refresh requests page + 1, and top
     * refresh restarts at 1.
     */
    int page = 1;

    /**
     * Sort order for category searches; the default matches the hot radio button and changes in
     * onCheckedChanged.
     */
    BookSearchTask.BOOK_SEARCH_TYPE searchType = BookSearchTask.BOOK_SEARCH_TYPE._free;

    /**
     * Set by every load* method and cleared only in TempHandler.finishLoad, so a load requested
     * while another is running is dropped, not queued.
     */
    volatile boolean loading = false;

    /**
     * The category object goes in as extra data and is read back by getExtraData in
     * onActionBarCreate; special and rank follow the same path.
     */
    public static Intent createCategoryIntent(Context context, Category category) {
        Intent intent = new Intent(context, BookListActivity.class);
        intent.setAction(CATEGORY_ACTION);
        putExtraData(intent, category);
        return intent;
    }

    public static Intent createFavoritesIntent(Context context) {
        Intent intent = new Intent(context, BookListActivity.class);
        intent.setAction(FAVORITIES_ACTION);
        return intent;
    }

    public static Intent createUploadsIntent(Context context) {
        Intent intent = new Intent(context, BookListActivity.class);
        intent.setAction(UPLOADS_ACTION);
        return intent;
    }

    public static Intent createSearchIntent(Context context, String keyWords) {
        Intent intent = new Intent(context, BookListActivity.class);
        intent.setAction(SEARCH_KEY_WORDS_ACTION);
        intent.putExtra("key_word", keyWords);
        return intent;
    }

    public static Intent createSpecialIntent(Context context, Special special) {
        Intent intent = new Intent(context, BookListActivity.class);
        intent.setAction(SPECIAL_ACTION);
        putExtraData(intent, special);
        return intent;
    }

    public static Intent createRankIntent(Context context, Rank rank) {
        Intent intent = new Intent(context, BookListActivity.class);
        intent.setAction(RANK_ACTION);
        putExtraData(intent, rank);
        return intent;
    }

    public static Intent createHotTypeIntent(Context context, String tagId, String tagName) {
        Intent intent = new Intent(context, BookListActivity.class);
        intent.setAction(HOT_TYPE_ACTION);
        intent.putExtra("hot_tag_id", tagId);
        intent.putExtra("hot_tag_name", tagName);
        return intent;
    }

    public static Intent createPartnerIntent(Context context, String partnerId, String tagName) {
        Intent intent = new Intent(context, BookListActivity.class);
        intent.setAction(PARTNER_TYPE_ACTION);
        intent.putExtra("partner_id", partnerId);
        intent.putExtra("partner_name", tagName);
        return intent;
    }

    public static Intent createAuthorNameIntent(Context context, String authorName) {
        Intent intent = new Intent(context, BookListActivity.class);
        intent.setAction(AUTHOR_NAME_TYPE_ACTION);
        intent.putExtra("author_name", authorName);
        return intent;
    }

    @Override
    protected int getContentView() {
        return R.layout.fg_book_list_all;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new BookListAdapter(this);

        listView.setAdapter(adapter);
        listView.setOnRefreshListener(this);
        listView.setOnItemClickListener(this);

        retryView.setOnClickListener(this);

        // Every source starts at page 1 with a progress dialog; favorites also turns off fast
        // scrolling.
        if (FAVORITIES_ACTION.equals(getIntent().getAction())) {
            listView.setFastScrollEnabled(false);
            loadFavorites(true, page);
        } else if (UPLOADS_ACTION.equals(getIntent().getAction())) {
            loadUploads(true, page);
        } else if (CATEGORY_ACTION.equals(getIntent().getAction())) {
            radioGroupLayout.setVisibility(View.VISIBLE);
            radioGroup.setOnCheckedChangeListener(this);
            loadCategory(true, page, false);
        } else if (SEARCH_KEY_WORDS_ACTION.equals(getIntent().getAction())) {
            // The keywords are passed in rather than read from the field, because
            // loadSearchResults stores them in keyWords for later refreshes.
            String keyWords = getIntent().getStringExtra("key_word");
            loadSearchResults(keyWords, true, 1);
        } else if (SPECIAL_ACTION.equals(getIntent().getAction())) {
            loadSpecial(true, page);
        } else if (RANK_ACTION.equals(getIntent().getAction())) {
            loadRank(true, page);
        } else if (HOT_TYPE_ACTION.equals(getIntent().getAction())) {
            loadHotTag(true, page);
        } else if (PARTNER_TYPE_ACTION.equalsIgnoreCase(getIntent().getAction())) {
            loadPartner(true, page);
        } else if (AUTHOR_NAME_TYPE_ACTION.equalsIgnoreCase(getIntent().getAction())) {
            loadAuthorName(true, page);
        }

        // The empty click branch in onClick means taps on this view trigger no action.
        loadingView.setOnClickListener(this);

        loadingView.setVisibility(View.GONE);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // List positions count header views, so they are removed to get the adapter index; for
        // example, with one header, tapping position 1 opens item 0.
        position -= listView.getHeaderViewsCount();
        Book data = adapter.getItem(position).getData();
        // Favorites open the details screen through the collected-book intent; every other source
        // uses the plain intent.
        if (FAVORITIES_ACTION.equals(getIntent().getAction())) {
            startActivity(BookDetailsActivity.buildCollectedIntent(this, data, true));
        } else {
            startActivity(BookDetailsActivity.buildIntent(this, data));
        }
    }

    @Override
    public void onClick(View view) {
        if (view == retryView) {
            retryView.setVisibility(View.GONE);
            onTopRefresh();
        } else if (view == loadingView) {

        }
    }

    /**
     * Each sort change maps the checked button to a search type and reloads the category from page
     * 1 with a progress dialog; an unknown id keeps the previous type but still reloads.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (checkedId == R.id.fg_book_list_all_radio_button_hot) {
            searchType = BookSearchTask.BOOK_SEARCH_TYPE._free;
        } else if (checkedId == R.id.fg_book_list_all_radio_button_new) {
            searchType = BookSearchTask.BOOK_SEARCH_TYPE._new;
        } else if (checkedId == R.id.fg_book_list_all_radio_button_rating) {
            searchType = BookSearchTask.BOOK_SEARCH_TYPE._comments;
        } else if (checkedId == R.id.fg_book_list_all_radio_button_recommend) {
            searchType = BookSearchTask.BOOK_SEARCH_TYPE._recommended;
        } else if (checkedId == R.id.fg_book_list_all_radio_button_good) {
            searchType = BookSearchTask.BOOK_SEARCH_TYPE._realfree;
        }
        loadCategory(true, 1, false);
    }

    @Override
    protected ActionBarMenu onActionBarCreate() {
        String actionTitle = "";

        boolean favoraites = false;

        if (FAVORITIES_ACTION.equals(getIntent().getAction())) {
            actionTitle = "我的收藏";
            favoraites = true;
        } else if (UPLOADS_ACTION.equals(getIntent().getAction())) {
            actionTitle = "我的上传";
        } else if (CATEGORY_ACTION.equals(getIntent().getAction())) {
            category = (Category) getExtraData();
            if (category != null) {
                actionTitle = category.getName();
            }
        } else if (SPECIAL_ACTION.equals(getIntent().getAction())) {
            special = (Special) getExtraData();
            if (special != null) {
                actionTitle = special.getSeriesName();
            }
        } else if (RANK_ACTION.equalsIgnoreCase(getIntent().getAction())) {
            rank = (Rank) getExtraData();
            if (rank != null) {
                actionTitle = rank.getRankName();
            }
        }
        else if (SEARCH_KEY_WORDS_ACTION.equals(getIntent().getAction())) {
            actionTitle = getIntent().getStringExtra("key_word");
        } else if (HOT_TYPE_ACTION.equals(getIntent().getAction())) {
            actionTitle = getIntent().getStringExtra("hot_tag_name");
        } else if (PARTNER_TYPE_ACTION.equals(getIntent().getAction())) {
            actionTitle = getIntent().getStringExtra("partner_name");
        } else if (AUTHOR_NAME_TYPE_ACTION.equalsIgnoreCase(getIntent().getAction())) {
            actionTitle = getIntent().getStringExtra("author_name");
        }


        // A null title becomes empty; carriage returns and line feeds are removed and the result
        // is trimmed, so a multi-line name shows on one line.
        actionTitle = (actionTitle == null ? "" : actionTitle).replaceAll("\r", "").replaceAll("\n", "").trim();

        ActionBarMenu menu = new ActionBarMenu(actionTitle);
        // Only favorites gets a menu item: the edit button, which becomes child item view 0 and is
        // looked up by that index later.
        if (favoraites) {
            List<ActionBarMenu.ItemView> itemViews = new ArrayList<>();
            ActionBarMenu.ItemView itemView = new ActionBarMenu.ItemView(createEditButton());
            itemView.setClickable(true);
            itemViews.add(itemView);
            menu.setItems(itemViews);
        }

        return menu;
    }

    /**
     * Values for the edit button's tag; the tag starts as the enum constant and is later replaced
     * by its name string, and every check compares name text, so both forms match.
     */
    public static enum EditStatus {
        edit,
        delete
    }

    private TextView createEditButton() {
        TextView textView = (TextView) LayoutInflater.from(this).inflate(R.layout.menu_edit_book_list, null);
        textView.setTag(EditStatus.edit);
        // All sizes scale from 5 dp: the button is 12 × 5 dp wide and 6 × 5 dp tall with a 5 dp
        // right margin; at a density of 2.0 that is 120 × 60 px with a 10 px margin.
        int baseFactor = ScreenUtil.dip2px(this, 5.0F);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(baseFactor * 12, baseFactor * 6);
        params.rightMargin = baseFactor;
        textView.setLayoutParams(params);
        return textView;
    }

    @Override
    public void onActionBarClick(View v) {
        super.onActionBarClick(v);
        // Only the edit button (child 0) is handled; its tag decides whether this tap enters edit
        // mode or deletes the selection.
        if (v == getActionBarMenu().getChildItemView(0)) {
            String tag = ((TextView) v).getTag().toString();
            if (tag.equals(EditStatus.edit.name())) {
                ArrayList<AdapterItem<Book, BookListStatus>> items = adapter.getItems();
                // An empty list never enters edit mode, so the button stays "编辑".
                if (items != null && items.size() != 0) {
                    for (AdapterItem<Book, BookListStatus> item : items) {
                        item.getState().setEditMode(true);
                    }
                    adapter.notifyDataSetChanged();
                    showDeleteMode();
                }
            } else if (tag.equals(EditStatus.delete.name())) {
                // With nothing ticked, a toast asks the user to pick books and the button stays in
                // delete mode.
                if (selectedBooks == null || selectedBooks.size() == 0) {
                    ToastUtil.show(this, "请选择要删除的书籍");
                    return;
                }
                // The button is disabled and the overlay shown before the tasks start;
                // showEditMode undoes both once the reload finishes.
                showDeletingState();
                // One removal task per selected book; each task removes its book ID from
                // selectedBooks when it finishes.
                for (String bookID : selectedBooks.keySet()) {
                    removeFavorite(false, bookID);
                }
            }
        }
    }

    /**
     * Stores the tag as a name string; isDeleteMode and onActionBarClick compare its text, so
     * changing this to another form would break them.
     */
    private void showDeleteMode() {
        TextView textView = (TextView) getActionBarMenu().getChildItemView(0);
        textView.setTag(EditStatus.delete.name());
        textView.setText("删除");
    }

    private void showDeletingState() {
        loadingView.setVisibility(View.VISIBLE);
        ((TextView) getActionBarMenu().getChildItemView(0)).setEnabled(false);
    }

    private void showEditMode() {
        loadingView.setVisibility(View.GONE);
        TextView textView = (TextView) getActionBarMenu().getChildItemView(0);
        textView.setTag(EditStatus.edit.name());
        textView.setText("编辑");
        textView.setEnabled(true);
    }

    /**
     * True only while the button's tag reads "delete" (case ignored); any missing menu, view or
     * tag gives false.
     */
    private boolean isDeleteMode() {
        ActionBarMenu menu = getActionBarMenu();
        if (menu != null) {
            View view = menu.getChildItemView(0);
            if (view != null) {
                Object object = view.getTag();
                if (object != null) {
                    return object.toString().equalsIgnoreCase(EditStatus.delete.name());
                }
            }
        }
        return false;
    }

    /**
     * The adapter is nulled after destory(); finishLoad checks for null and skips its adapter work
     * for callbacks that arrive later.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        adapter.destory();
        adapter = null;
    }

    /**
     * Pull-down always reloads page 1 without a dialog; only the category branch passes
     * ignoreCache as true, so it skips the search task's cache.
     */
    @Override
    public void onTopRefresh() {
        if (FAVORITIES_ACTION.equals(getIntent().getAction())) {
            loadFavorites(false, 1);
        } else if (UPLOADS_ACTION.equals(getIntent().getAction())) {
            loadUploads(false, 1);
        } else if (CATEGORY_ACTION.equals(getIntent().getAction())) {
            loadCategory(false, 1, true);
        } else if (SPECIAL_ACTION.equals(getIntent().getAction())) {
            loadSpecial(false, 1);
        } else if (RANK_ACTION.equals(getIntent().getAction())) {
            loadRank(false, 1);
        } else if (SEARCH_KEY_WORDS_ACTION.equals(getIntent().getAction())) {
            // Uses the keywords saved by the first search, because this method has no other source
            // for them.
            loadSearchResults(keyWords, false, 1);
        } else if (HOT_TYPE_ACTION.equals(getIntent().getAction())) {
            loadHotTag(false, 1);
        } else if (PARTNER_TYPE_ACTION.equals(getIntent().getAction())) {
            loadPartner(false, 1);
        } else if (AUTHOR_NAME_TYPE_ACTION.equalsIgnoreCase(getIntent().getAction())) {
            loadAuthorName(false, 1);
        }
    }

    @Override
    public boolean onBottomRefresh() {
        // Fewer than 25 items is taken to mean everything is loaded, so the footer refresh is
        // refused; with 25 or more and page = 1, page 2 is requested.
        if (adapter == null || adapter.getCount() < 25) return false;
        if (FAVORITIES_ACTION.equals(getIntent().getAction())) {
            loadFavorites(false, page + 1);
        } else if (UPLOADS_ACTION.equals(getIntent().getAction())) {
            loadUploads(false, page + 1);
        } else if (CATEGORY_ACTION.equals(getIntent().getAction())) {
            loadCategory(false, page + 1, false);
        } else if (SPECIAL_ACTION.equals(getIntent().getAction())) {
            loadSpecial(false, page + 1);
        } else if (RANK_ACTION.equals(getIntent().getAction())) {
            loadRank(false, page + 1);
        } else if (SEARCH_KEY_WORDS_ACTION.equals(getIntent().getAction())) {
            loadSearchResults(keyWords, false, page + 1);
        } else if (HOT_TYPE_ACTION.equals(getIntent().getAction())) {
            loadHotTag(false, page + 1);
        } else if (PARTNER_TYPE_ACTION.equals(getIntent().getAction())) {
            loadPartner(false, page + 1);
        } else if (AUTHOR_NAME_TYPE_ACTION.equalsIgnoreCase(getIntent().getAction())) {
            loadAuthorName(false, page + 1);
        }
        return true;
    }

    private void removeFavorite(boolean showProgessDialog, final String bookID) {
        // Each task's onFinally runs on success and on failure, so a book is removed from
        // selectedBooks either way and the reload can still start.
        new BookCollectTask(this, bookID, showProgessDialog) {
            @Override
            protected void onFinally() throws RuntimeException {
                selectedBooks.remove(getBookId());
                // once every selected book is removed, reload the favorites list
                if (selectedBooks.size() == 0) {

                    // Page 1 with no dialog, so showBooks clears the adapter and finishLoad closes
                    // any open dialog.
                    tempHandler = new TempHandler(1,false);

                    // This reload does not check or set the loading flag, but its finishLoad still
                    // clears it.
                    new MyFavoritesBooksLoadTask(BookListActivity.this, 1) {
                        @Override
                        protected void onSuccess(Object o) throws Exception {
                            onBooksLoaded((List<Book>) o);
                        }

                        protected void onBooksLoaded(List<Book> t) throws Exception {
                            // The button goes back to edit before the books are added, so
                            // isDeleteMode is false and the reloaded items come back without
                            // selection boxes.
                            showEditMode();
                            tempHandler.showBooks(t);
                        }

                        @Override
                        protected void onException(Exception e) throws RuntimeException {
                            // A cancelled operation closes the screen; any other error goes to the
                            // default handling.
                            if (e instanceof OperationCanceledException) {
                                BookListActivity.this.finish();
                            } else {
                                super.onException(e);
                            }
                        }

                        @Override
                        protected void onFinally() throws RuntimeException {
                            tempHandler.finishLoad();
                            showEditMode();
                        }
                    }.execute();
                }
            }
        }.execute();
    }

    /**
     * Pattern shared by every load* method: drop the call if a load is running, set the flag,
     * optionally show a dialog, install a new TempHandler, then start the task; the task's
     * onFinally clears the flag through finishLoad.
     */
    private void loadSearchResults(String keyWords, boolean showProgressDialog, int page) {
        if (loading) {
            return;
        }
        this.loading = true;
        if (showProgressDialog) {
            showProgressDialog("加载中...");
        }
        this.keyWords = keyWords;
        tempHandler = new TempHandler(page, showProgressDialog);
        new BookKeyWorsSearchTask(this, keyWords, page) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                onBooksLoaded((List<Book>) o);
            }

            protected void onBooksLoaded(List<Book> t) throws Exception {
                tempHandler.showBooks(t);
                // An empty search result also shows a "no matching books" toast; showBooks has
                // already cleared page 1.
                if (t == null || t.size() == 0) {
                    ToastUtil.show(BookListActivity.this.getApplicationContext(), "未搜索到相关书籍!");
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                tempHandler.finishLoad();
            }
        }.execute();
    }

    private void loadUploads(boolean showProgressDialog, int page) {
        if (loading) {
            return;
        }
        this.loading = true;
        if (showProgressDialog) {
            showProgressDialog("加载中...");
        }
        tempHandler = new TempHandler(page, showProgressDialog);
        new MyUploadBooksLoadTask(this, page) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                onBooksLoaded((List<Book>) o);
            }

            @Override
            protected void onBooksLoaded(List<Book> t) throws Exception {
                tempHandler.showBooks(t);
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                // Here the default error handling runs first, and the screen closes when the cause
                // was a cancelled operation.
                super.onException(e);
                if (e instanceof OperationCanceledException) {
                    BookListActivity.this.finish();
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                tempHandler.finishLoad();
            }
        }.execute();
    }

    private void loadSpecial(boolean showProgressDialog, int page) {
        if (loading) {
            return;
        }
        this.loading = true;
        if (showProgressDialog) {
            showProgressDialog("加载中...");
        }
        tempHandler = new TempHandler(page, showProgressDialog);
        // Reads special.getSeriesID(), so onActionBarCreate must have set special before this
        // runs.
        new BookSpecialLoadTask(this, special.getSeriesID(), page) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                onBooksLoaded((List<Book>) o);
            }

            protected void onBooksLoaded(List<Book> t) throws Exception {
                tempHandler.showBooks(t);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                tempHandler.finishLoad();
            }
        }.execute();
    }

    private void loadRank(boolean showProgressDialog, int page) {
        if (loading) {
            return;
        }
        this.loading = true;
        if (showProgressDialog) {
            showProgressDialog("加载中...");
        }
        tempHandler = new TempHandler(page, showProgressDialog);
        // Passes the rank read in onActionBarCreate.
        new BookRankListLoadTask(this, this.rank, page) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                onBooksLoaded((List<Book>) o);
            }

            protected void onBooksLoaded(List<Book> t) throws Exception {
                tempHandler.showBooks(t);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                tempHandler.finishLoad();
            }
        }.execute();
    }

    private void loadHotTag(boolean showProgressDialog, final int page) {
        if (loading) {
            return;
        }
        this.loading = true;
        if (showProgressDialog) {
            showProgressDialog("加载中...");
        }
        // The tag ID is read from the Intent on every call, so every page uses the same tag.
        String hotTagID = getIntent().getStringExtra("hot_tag_id");
        tempHandler = new TempHandler(page, showProgressDialog);
        new BookListByHotTagIdTask(this, hotTagID, page) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                onBooksLoaded((List<Book>) o);
            }

            protected void onBooksLoaded(List<Book> t) throws Exception {
                tempHandler.showBooks(t);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                tempHandler.finishLoad();
            }
        }.execute();
    }

    private void loadPartner(boolean showProgressDialog, final int page) {
        if (loading) {
            return;
        }
        this.loading = true;
        if (showProgressDialog) {
            showProgressDialog("加载中...");
        }
        String partnerId = getIntent().getStringExtra("partner_id");
        tempHandler = new TempHandler(page, showProgressDialog);
        new BookListByPartnerIdTask(this, partnerId, page) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                onBooksLoaded((List<Book>) o);
            }

            protected void onBooksLoaded(List<Book> t) throws Exception {
                tempHandler.showBooks(t);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                tempHandler.finishLoad();
            }
        }.execute();
    }

    private void loadAuthorName(boolean showProgressDialog, final int page) {
        if (loading) {
            return;
        }
        this.loading = true;
        if (showProgressDialog) {
            showProgressDialog("加载中...");
        }
        String author = getIntent().getStringExtra("author_name");
        tempHandler = new TempHandler(page, showProgressDialog);
        new BookListByAuthorNameTask(this, author, page) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                onBooksLoaded((List<Book>) o);
            }

            protected void onBooksLoaded(List<Book> t) throws Exception {
                tempHandler.showBooks(t);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                tempHandler.finishLoad();
            }
        }.execute();
    }

    private void loadFavorites(boolean showProgessDialog, int page) {
        if (loading) {
            return;
        }
        this.loading = true;
        if (showProgessDialog) {
            showProgressDialog("加载中...");
        }
        tempHandler = new TempHandler(page, showProgessDialog);
        new MyFavoritesBooksLoadTask(this, page) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                onBooksLoaded((List<Book>) o);
            }

            protected void onBooksLoaded(List<Book> result) throws Exception {
                tempHandler.showBooks(result);
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                // A cancelled operation closes the screen instead of showing an error.
                if (e instanceof OperationCanceledException) {
                    BookListActivity.this.finish();
                } else {
                    super.onException(e);
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                tempHandler.finishLoad();
            }
        }.execute();
    }

    protected void loadCategory(boolean showProgressDialog, final int page, boolean ignoreCache) {

        if (loading) {
            return;
        }
        this.loading = true;
        if (showProgressDialog) {
            showProgressDialog("加载中...");
        }
        tempHandler = new TempHandler(page, showProgressDialog);

        // With no category, 0 is sent as the id.
        int categoryId = category != null ? category.getId() : 0;

        BookSearchTask searchTask = new BookSearchTask(this, categoryId, searchType, page) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                onBooksLoaded((List<Book>) o);
            }

            protected void onBooksLoaded(List<Book> t) throws Exception {
                tempHandler.showBooks(t);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                tempHandler.finishLoad();
            }
        };
        // Set to true only by a top refresh; the initial load, sort changes and paging pass false.
        searchTask.setIgnoreCache(ignoreCache);
        searchTask.execute();
    }

    /**
     * Interface for the two callbacks each load task makes: one to show the results, one to
     * finish.
     */
    interface TaskResultTempHandler {
        void showBooks(List<Book> books) throws Exception;

        void finishLoad() throws RuntimeException;
    }

    /**
     * One instance per load, holding the requested page and whether the load opened a dialog;
     * finishLoad releases the shared loading flag.
     */
    private class TempHandler implements TaskResultTempHandler {


        private int page = 1;
        private boolean withProgressDialog = false;

        public TempHandler(int page, boolean withProgressDialog) {
            this.page = page;
            this.withProgressDialog = withProgressDialog;
        }

        @Override
        public void showBooks(List<Book> books) throws Exception {
            // Page 1 replaces the list and later pages append. The clear happens even when the
            // result is empty, so a refresh with no results empties the list.
            if (page == 1) {
                adapter.clearItems();
            }
            // An empty result leaves the page field unchanged; for example, if page 3 was last
            // shown and page 4 returns nothing, page stays 3 and the next bottom refresh asks for
            // page 4 again.
            if (books == null || books.size() == 0) {
                adapter.notifyDataSetChanged();
                return;
            }
            // The page is recorded only once books have arrived, so a failed or empty load never
            // advances paging.
            BookListActivity.this.page = page;
            boolean isFavorites = FAVORITIES_ACTION.equals(getIntent().getAction());
            for (Book b : books) {
                if (isFavorites) {
                    // Favorites items start in edit mode if the button already says delete, and
                    // report tick changes to selectedBooks; other sources get plain, unselectable
                    // items.
                    adapter.addItem(b, new BookListStatus(BookListActivity.this.isDeleteMode(), false), itemStateListener);

                } else {
                    adapter.addItem(b, new BookListStatus(false, false));
                }
            }
        }

        @Override
        public void finishLoad() throws RuntimeException {
            if (adapter != null) {
                String action = getIntent().getAction();
                // The retry view is managed only for browsing sources; search, uploads and
                // favorites may legitimately be empty, so it is left as it is.
                if (!action.equals(SEARCH_KEY_WORDS_ACTION) && !action.equals(UPLOADS_ACTION) && !action.equals(FAVORITIES_ACTION)) {
                    if (adapter.getCount() <= 0) {
                        retryView.setVisibility(View.VISIBLE);
                    } else {
                        retryView.setVisibility(View.GONE);
                    }
                }
                // Non-empty results are only added in showBooks; this call makes them appear on
                // screen.
                adapter.notifyDataSetChanged();
            }
            loading = false;
            // The condition is always true, so the dialog is closed after every load whether or
            // not one was opened.
            if (withProgressDialog || !withProgressDialog) {
                closeProgressDialog();
            }
            // Both refresh indicators are reset, since the same handler finishes top, bottom and
            // initial loads.
            listView.setBottomRefreshComplete();
            listView.setTopRefreshComplete();

        }
    }
}
