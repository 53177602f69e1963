/*
 * Shows one book's details screen and drives its download, purchase, favorite, share and reading
 * actions. The book arrives either serialized in the intent or as an ID that BookListByIdsTask
 * resolves. bindBookDetails then fills the views, starts the related-book and comment loads,
 * registers this activity as a TaskService watcher and posts EVENT_BOOK_LOADED, whose handler
 * loads the cover and works out the download state. That state lives as a status string in
 * downloadView's tag: refresh methods, purchase tasks, download tasks and watcher callbacks write
 * it, and onClick and updateDownloadButtonText read it. Bought non-online book IDs are kept per
 * user in a local JSON file.
 */
package com.pelverix.activity;

import android.accounts.Account;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.core.sdk.core.ActionBarMenu;
import com.core.sdk.core.BaseEvent;
import com.core.sdk.core.LogUtil;
import com.core.sdk.core.UITask;
import com.core.sdk.extra.task.ImageLoadTask;
import com.core.sdk.task.IWatcherCallback;
import com.core.sdk.task.Task;
import com.core.sdk.task.TaskService;
import com.core.sdk.ui.dialog.LightAlertDialog;
import com.core.sdk.ui.listview.ScrollbarListView;
import com.core.sdk.utils.DateUtil;
import com.core.sdk.utils.FileUtil;
import com.core.sdk.utils.GsonUtil;
import com.core.sdk.utils.IOUtil;
import com.core.sdk.utils.ImageUtil;
import com.core.sdk.utils.NumberUtil;
import com.core.sdk.utils.ScreenUtil;
import com.core.sdk.utils.ToastUtil;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;
import com.pelverix.R;
import com.pelverix.adapter.BookListAdapter;
import com.pelverix.adapter.CommentsListAdapter;
import com.pelverix.base.SupperApplication;
import com.pelverix.db.BookDao;
import com.pelverix.exception.GoldCoinTooLittleException;
import com.pelverix.model.Book;
import com.pelverix.model.Comments;
import com.pelverix.model.OnLineBuyResult;
import com.pelverix.service.SettingService;
import com.pelverix.task.BookCollectTask;
import com.pelverix.task.BookDownloadRoboTask;
import com.pelverix.task.BookListByIdsTask;
import com.pelverix.task.BookRelatedLoadTask;
import com.pelverix.task.BuyBookTask;
import com.pelverix.task.CommentsListTask;
import com.pelverix.task.LoadBuyRecordByBookIdTask;
import com.pelverix.task.MyFavoritesBooksLoadTask;
import com.pelverix.task.online.BuyChapterTask;
import com.pelverix.task.online.DownloadOnLineFreeBookTask;
import com.pelverix.util.PathUtil;
import com.pelverix.util.StringUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import roboguice.inject.InjectView;

/**
 * Implements IWatcherCallback so background download tasks watched under the book ID report
 * creation, progress, success, error and cancel here; each callback that touches views posts its
 * changes through postRunOnUi.
 */
public class BookDetailsActivity extends ShareActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener, IWatcherCallback<Object> {

    /**
     * Request code for BatchBuyActivity; onActivityResult treats RESULT_OK with this code as a
     * completed purchase and marks the book ready to open.
     */
    public static final int REQUEST_BATCH_BUY=1;

    @InjectView(R.id.act_book_detail_iv)
    ImageView coverView;

    @InjectView(R.id.act_book_detail_author)
    TextView authorView;

    @InjectView(R.id.act_book_detail_size)
    TextView sizeView;

    @InjectView(R.id.act_book_detail_rating_bar)
    RatingBar ratingBar;

    @InjectView(R.id.act_book_detail_download)
    TextView downloadView;

    @InjectView(R.id.act_book_detail_online_read)
    TextView onlineReadView;

    @InjectView(R.id.act_book_detail_desc)
    TextView descView;

    @InjectView(R.id.act_book_detail_share_iv)
    View shareView;

    @InjectView(R.id.act_book_detail_collect_iv)
    ImageView collectView;

    @InjectView(R.id.act_book_detail_start_to_comments)
    View startToCommentsView;

    @InjectView(R.id.act_book_detail_related_lv)
    ScrollbarListView relatedListView;

    @InjectView(R.id.act_book_detail_comments_list_view)
    ScrollbarListView commentsListView;

    @InjectView(R.id.act_book_detail_look_more)
    View lookMoreView;

    @InjectView(R.id.act_book_detail_user_like_layout)
    View userLikeLayout;

    @InjectView(R.id.act_book_detail_pub_info)
    View pubInfoView;

    @InjectView(R.id.act_book_detail_pattern_tv)
    TextView patternView;

    @Inject
    BookDao bookDao;

    @InjectView(R.id.act_book_detail_coin_act_tips_tv)
    TextView coinActTipsView;

    BookListAdapter relatedAdapter = null;

    CommentsListAdapter commentsAdapter = null;

    /**
     * Current book, null until onActionBarCreate reads it from the intent or loadBookById fetches
     * it. It is volatile because task callbacks write it and posted UI tasks read it.
     */
    private volatile Book book = null;

    /**
     * Number of comments shown in the preview list; loadComments compares the returned total
     * against it to decide whether the look-more link appears.
     */
    private final int commentPreviewCount = 3;

    /**
     * The cover as loaded by ImageLoadTask, plus a compressed copy made on EVENT_COVER_LOADED for
     * sharing. This activity recycles both in onDestroy, and recycles the old cover before each
     * reload.
     */
    private Bitmap coverBitmap = null,compressedCover=null;

    /**
     * Download states stored as downloadView's tag: ready to open, not on the device (a tap starts
     * a download or purchase), and in progress (taps ignored). A null tag means the state is not
     * yet known, and onClick ignores taps then as well.
     */
    final String successStatus = "SUCCESSED";
    final String notExistsStatus = "NOT_EXISTS";
    final String runningStatus = "RUNING";

    /**
     * 通过bookId方式跳转
     */
    public static Intent buildIntentById(Context context, String bookId, String bookTitle) {
        // onCreate reads bookId only when no "data" extra is present, and skips IDs shorter than
        // 30 characters. The title extra lets onActionBarCreate show a title before the book has
        // loaded.
        Intent intent = new Intent(context, BookDetailsActivity.class);
        intent.putExtra("bookId", bookId);
        intent.putExtra("bookTitle", bookTitle);
        return intent;
    }

    public static Intent buildCollectedIntent(Context context, Book book, boolean isCollected) {
        Intent intent = buildIntent(context, book);
        intent.putExtra("collected", isCollected);
        return intent;
    }

    /**
     * Passes the whole Book as a serializable extra, which onActionBarCreate reads so that
     * onCreate can bind the details at once without a network load.
     */
    public static Intent buildIntent(Context context, Book book) {
        Intent intent = new Intent(context, BookDetailsActivity.class);
        intent.putExtra("data", book);
        return intent;
    }

    /**
     * Builds an implicit VIEW intent whose custom-scheme URI carries the book ID as a query
     * parameter, which onCreate's ACTION_VIEW branch reads back. No bookTitle parameter is added,
     * so such a launch shows the default title until the book loads.
     */
    public static Intent buildTransaction(String bookId) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse("irc://youqi.app/book_detail_act?bookId=" + bookId);
        intent.setData(uri);
        return intent;
    }

    @Override
    protected int getContentView() {
        return R.layout.act_book_detail;
    }

    /**
     * This is the only place that reads the "data" extra into book, and onCreate's branch on book
     * != null relies on it having run during super.onCreate. The title comes from the URI's
     * bookTitle parameter for VIEW intents, else from the book, else from the bookTitle extra. Any
     * exception, or a blank result, falls back to a fixed default title.
     */
    @Override
    protected ActionBarMenu onActionBarCreate() {
        String bookTitle = "";
        try {
            if (Intent.ACTION_VIEW.equalsIgnoreCase(getIntent().getAction())) {
                bookTitle = getIntent().getData().getQueryParameter("bookTitle");
            } else {
                book = (Book) getIntent().getSerializableExtra("data");
                if (book != null) {
                    bookTitle = book.getBookTitle();
                }else {
                    bookTitle = getIntent().getStringExtra("bookTitle");
                }

            }
        } catch (Exception e) {
            bookTitle = "";
            e.printStackTrace();
        }
        if (bookTitle == null || bookTitle.trim().length() == 0) {
            bookTitle = "书籍详情";
        }
        // The single clickable item is the download icon from createActionIcon; its clicks land in
        // onActionBarClick, which opens the task list.
        ActionBarMenu menu = new ActionBarMenu(StringUtil.formatTitle(bookTitle));
        List<ActionBarMenu.ItemView> menuItems = new ArrayList<ActionBarMenu.ItemView>();
        ActionBarMenu.ItemView item = new ActionBarMenu.ItemView(createActionIcon());
        item.setClickable(true);
        menuItems.add(item);
        menu.setItems(menuItems);
        return menu;
    }

    /**
     * Builds a 40 dp square icon with one-eighth padding on every side. For example, if dip2px
     * returns 80 px the padding is 10 px, leaving a 60 px area into which the drawable is fitted
     * without being enlarged.
     */
    private ImageView createActionIcon() {
        ImageView view = new ImageView(this);
        int size = ScreenUtil.dip2px(this, 40);
        int padding = size / 8;
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(size, size);
        view.setPadding(padding, padding, padding, padding);
        view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        view.setLayoutParams(lp);
        view.setImageResource(R.drawable.img_download_3);
        return view;
    }

    @Override
    public void onActionBarClick(View v) {
        this.startActivity(TaskListAcitivity.getStartIntent(this));
    }

    /**
     * Shows the favorite icon and stores "1" or "0" in the view's tag, which onClick reads to
     * decide whether the next tap adds or removes. A null view is ignored.
     */
    private void setCollectState(boolean isCollected, ImageView colletView) {
        if (colletView != null) {
            if (isCollected) {
                colletView.setImageResource(R.drawable.ic_book_collect_selected);
                colletView.setTag("1");
            } else {
                colletView.setImageResource(R.drawable.ic_book_collect);
                colletView.setTag("0");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Everything below uses the injected views and the book read by onActionBarCreate, so it
        // must follow super.onCreate.
        super.onCreate(savedInstanceState);
        downloadView.setOnClickListener(this);
        lookMoreView.setOnClickListener(this);
        relatedAdapter = new BookListAdapter(this);
        relatedListView.setAdapter(relatedAdapter);
        relatedListView.setOnItemClickListener(this);
        commentsAdapter = new CommentsListAdapter(this);
        commentsListView.setAdapter(commentsAdapter);
        commentsListView.setHaveScrollbar(false);
        onlineReadView.setOnClickListener(this);
        shareView.setOnClickListener(this);
        collectView.setOnClickListener(this);
        startToCommentsView.setOnClickListener(this);
        patternView.setOnClickListener(this);
        pubInfoView.setOnClickListener(this);
        authorView.setOnClickListener(this);
        // With a book already in hand the details bind at once; otherwise the ID comes from the
        // URI for VIEW intents, or from the bookId extra.
        String bookId;
        if (book != null) {
            bookId = book.getBookID();
            bindBookDetails();
        } else {
            if (Intent.ACTION_VIEW.equalsIgnoreCase(getIntent().getAction())) {
                bookId = getIntent().getData().getQueryParameter("bookId");
            } else {
                bookId = getIntent().getStringExtra("bookId");
            }
            // An ID that is null or shorter than 30 characters after trimming is not loaded, so
            // nothing is bound.
            if (!(bookId == null || bookId.trim().length() < 30)) {
                loadBookById(bookId);
            }
        }
        // Runs on every path, including a null ID, so the favorite icon reflects
        // MyFavoritesBooksLoadTask.isFavorite for whatever ID was found.
        setCollectState(MyFavoritesBooksLoadTask.isFavorite(bookId), collectView);
    }

    /**
     * Fetches the book by ID behind a progress dialog. An empty list or a null first entry shows a
     * failure toast and finishes the activity. Otherwise the first book replaces book, the bar
     * title is updated and bindBookDetails runs.
     */
    private void loadBookById(String bookid) {
        new BookListByIdsTask(this, bookid) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                handleBooks((List<Book>) o);
            }

            @Override
            protected void onPreExecute() throws Exception {
                showProgressDialog("努力加载中...");
            }

            @Override
            protected void onFinally() throws RuntimeException {
                closeProgressDialog();
            }

            protected void handleBooks(List<Book> books) throws Exception {
                if (books == null || books.size() <= 0) {
                    ToastUtil.show(getContext(), "书籍加载失败");
                    finish();
                    return;
                }
                book = books.get(0);
                if (book == null) {
                    ToastUtil.show(getContext(), "书籍加载失败");
                    finish();
                    return;
                }
                TextView titleView = getActionBarMenu().getTitleView();
                if (titleView != null) {
                    titleView.setText(book.getBookTitle() + "");
                }
                bindBookDetails();
            }
        }.execute();
    }

    /**
     * Does nothing while book is null. Otherwise it fills the views, starts the related and
     * comment loads, posts EVENT_BOOK_LOADED (executeEvent handles it to load the cover and derive
     * the download state) and registers this activity as watcher for tasks keyed by the book ID.
     */
    private void bindBookDetails() {
        if (book != null) {
            bindBookInfo();
            loadRelatedBooks();
            loadComments();
            sendEvent(new BaseEvent(this.getLocation(), SettingService.EVENT_BOOK_LOADED));
            TaskService.addWatcher(this, this, book.getBookID());
        }
    }

    /**
     * Shows the related-books section only when the load returns at least one book, replacing any
     * earlier items. Any exception hides the section; a JsonSyntaxException is swallowed, and
     * other exceptions go to the base handler.
     */
    private void loadRelatedBooks() {
        new BookRelatedLoadTask(this, book.getBookID()) {

            @Override
            protected void onSuccess(Object o) throws Exception {
                handleRelatedBooks((List<Book>) o);
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                userLikeLayout.setVisibility(View.GONE);
                if (e instanceof JsonSyntaxException) {
                    return;
                }
                super.onException(e);
            }

            protected void handleRelatedBooks(List<Book> data) throws Exception {
                if (data != null && data.size() != 0) {
                    userLikeLayout.setVisibility(View.VISIBLE);
                    relatedAdapter.clearItems();
                    for (Book book : data) {
                        relatedAdapter.addItem(book, null);
                    }
                    relatedAdapter.notifyDataSetChanged();
                } else {
                    userLikeLayout.setVisibility(View.GONE);
                }
            }
        }.execute();
    }

    /**
     * 加载评论
     */
    private void loadComments() {
        // Passes 4 to the task and shows at most commentPreviewCount (3) comments; the look-more
        // link is visible only when more than three came back. For example, 4 returned shows 3
        // with the link visible, and 2 returned shows both with the link hidden. A null or empty
        // result changes nothing, so the earlier list and link state stay.
        new CommentsListTask(this, book.getBookID(), 4) {

            protected void onSuccess(Object data) throws Exception {
                handleComments((List<Comments>) data);
            }

            // Closes the shared progress dialog when the comment load ends, whichever task opened
            // it.
            protected void onFinally() throws RuntimeException {
                closeProgressDialog();
            }

            protected void handleComments(List<Comments> data) throws Exception {
                if (data == null || data.size() == 0) {
                    return;
                } else {
                    commentsAdapter.clearItems();
                    int count = 0;
                    int total = data.size();
                    for (Comments comments : data) {
                        commentsAdapter.addItem(comments, null);
                        count++;
                        if (count >= commentPreviewCount) {
                            break;
                        }
                    }
                    if (total > commentPreviewCount) {
                        lookMoreView.setVisibility(View.VISIBLE);
                    } else {
                        lookMoreView.setVisibility(View.GONE);
                    }
                    commentsAdapter.notifyDataSetChanged();
                }
            }
        }.execute();
    }

    /**
     * Chooses the reader by book type: PDF uses PDFBrowseActivity; EPUB, TXT and ONLINE use
     * BookReadingActivityNew; PDFV2 and any other type only show a toast. It is static and needs
     * only the activity to start from.
     */
    public static void openBook(Book book, Activity activity) {
        Book.BookType bookType = book.getBookType();
        if (bookType == Book.BookType.PDF) {
            activity.startActivity(PDFBrowseActivity.createIntent(activity, book));
        } else if (bookType == Book.BookType.PDFV2) {
            ToastUtil.show(activity, "未受支持的pdf格式");
        } else if (bookType == Book.BookType.EPUB
                || bookType == Book.BookType.TXT
                || bookType==Book.BookType.ONLINE) {
            activity.startActivity(BookReadingActivityNew.createIntent(activity, book));
        } else {
            ToastUtil.show(activity, bookType + "未知书籍类型");
        }
    }

    /**
     * A book counts as present only when its file at PathUtil.getBookFilePath exists and is
     * non-empty, so a zero-length file is treated as missing.
     */
    public static boolean isBookFileExists(Book book) {
        String bookLocalPath = PathUtil.getBookFilePath(book);
        File bookFile = new File(bookLocalPath);
        return bookFile.exists() && bookFile.length() > 0;
    }

    /**
     * Single-button dialog used for the storage warning; its button only dismisses it.
     */
    private void showMessageDialog(String title, String message) {
        AlertDialog dialog = LightAlertDialog.create(this);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Shared by both purchase paths when a GoldCoinTooLittleException arrives. The positive button
     * opens RechargeGoldCoinActivity on top of this screen.
     */
    public static void showInsufficientGoldDialog(final Activity activity) {
        AlertDialog dialog = LightAlertDialog.create(activity);
        dialog.setTitle("温馨提示");
        dialog.setMessage("金币不足是否前去充值？");
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "去充值",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(activity,
                                RechargeGoldCoinActivity.class));
                    }
                });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        // Partner link: acts only when the book has a non-blank partner, and opens that partner's
        // book list together with the uploader name, which falls back to a default.
        if (v == patternView && book != null) {
            String bookPartner = book.getBookPartner();
            if (!(bookPartner == null || bookPartner.trim().length() == 0)) {
                startActivity(BookListActivity.createPartnerIntent(this, bookPartner, getUploaderName()));
            }
        } else if (v == pubInfoView) {
            startActivity(WebViewActivity.createIntent(this, "云端书库免责声明", getResources().getString(R.string.url_for_mian_zhe_sheng_ming), false));
        } else if (v == authorView && book != null) {
            String bookPartner = book.getBookPartner();
            if (!(bookPartner == null || bookPartner.trim().length() == 0)) {
                startActivity(BookListActivity.createAuthorNameIntent(this, book.getBookAuthor()));
            }
        } else if (v == downloadView) {
            // The tag drives the whole branch: a null or running tag ignores the tap, the
            // not-existing tag starts the download or purchase flow, and the success tag opens the
            // book.
            Object status = downloadView.getTag();
            if (status == null || status.toString().equals(runningStatus)) {
                return;
            }
            if (status.toString().equals(notExistsStatus)) {
                // A result of -1 is treated as "no card"; any other value is taken as free space
                // in KB.
                float availableKb = IOUtil.getAvailCountForSDCard(PathUtil.externalRoot);
                if (availableKb == -1) {
                    ToastUtil.show(this, "未检测到sd卡");
                    return;
                }
                LogUtil.d(tag, "磁盘剩于空间大小:" + availableKb + "kb");
                // 剩余空间须大于书籍大小的3倍
                if (availableKb < ((book.getBookSize() / 1024) * 3.0F)) {
                    showMessageDialog("提示", "磁盘空间不足，无法下载");
                    return;
                }
                // Online books: the price in coins is the score × 100, so a score of 1.5 gives
                // 150. When hasFree is true, chapter "-2" is bought with count 1. Purchase flag 1
                // hands off to BatchBuyActivity for a result. Otherwise a confirm dialog buys with
                // chapter "-1", count 10086 and the full coin price as extraCount. A zero-price
                // online book goes straight to downloadOnlineBook.
                if (book.getBookType() == Book.BookType.ONLINE) {
                    int goldCoin = (int) (book.getBookScore() * 100);
                    if (goldCoin > 0) {
                        if(book.hasFree()){
                            buyChapter("-2", 1, 0);
                        }else if(book.getPurchaseFlag() == 1){ //1优惠购买
                            startActivityForResult(BatchBuyActivity.createIntent(this,book),REQUEST_BATCH_BUY);
                        }else {
                            showChapterBuyConfirm(goldCoin, "-1", 10086,(int)(book.getBookScore() * 100));
                        }
                    } else {
                        downloadOnlineBook();
                    }
                } else {
                    // Local-file books: a paid book already in this user's local bought list
                    // downloads directly, other paid books ask for confirmation first, and free
                    // books download at once.
                    int goldCoin = (int) (book.getBookScore() * 100);
                    boolean isCollected=containsLocalId(book.getBookID());
                    if (goldCoin > 0) {
                        if(isCollected){
                            startDownload();
                        } else {
                            showBookBuyConfirm(goldCoin);
                        }
                    } else {
                        startDownload();
                    }
                }
            } else if (status.toString().equals(successStatus)) {
                openBook(book, this);
            }
        } else if (v == onlineReadView) {
            downloadAndOpenBook();
        } else if (v == shareView) {
            // compressedCover stays null until EVENT_COVER_LOADED has been handled, so sharing
            // before that passes no image.
            setShareContent(book, compressedCover);
            showShareDialog();
        } else if (v == collectView) {
            // A tag of "1" means collected, so the tap removes; "0" or no tag adds.
            boolean isAdd = true;
            if (v.getTag() != null) {
                String val = v.getTag().toString();
                isAdd = !val.equals("1");
            }
            collectBook(isAdd);
        } else if (v == lookMoreView||v==startToCommentsView) {
            if(book!=null) {
                startActivity(CommentsListActivity.createIntent(this, book.getBookID()));
            }
        }
    }

    /**
     * Marks the button running before the event is sent, so a second tap during the download is
     * ignored. The watcher callbacks below later move the tag to success or back to not-existing.
     */
    private void startDownload() {
        downloadView.setTag(runningStatus);
        BookDownloadRoboTask.sendDownloadEvent(this, this, book);
        ToastUtil.show(this, "已加入到下载队列");
        updateDownloadButtonText();
    }

    /**
     * Fetches a zero-price online book with autoDownload off, so a true result only marks the
     * button ready and does not open the reader. The button is unclickable while the task runs. An
     * exception or a false result sets the tag back to not-existing, so the next tap retries.
     */
    private void downloadOnlineBook() {
        DownloadOnLineFreeBookTask task = new DownloadOnLineFreeBookTask(this,
                book, "", "") {
            @Override
            protected void onSuccess(Object data) throws Exception {
                handleResult((Boolean) data);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                closeProgressDialog();
                downloadView.setClickable(true);
                updateDownloadButtonText();
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                downloadView.setClickable(false);
                showProgressDialog("处理中...");
            }

            @Override
            protected void onException(Exception ex) throws RuntimeException {
                super.onException(ex);
                downloadView.setTag(notExistsStatus);
                ToastUtil.show(getContext(), "下载失败，请点击重试!");
            }

            protected void handleResult(Boolean result) throws Exception {
                if (result) {
                    notifyBookChanged();
                    downloadView.setTag(successStatus);
                    if (getAutoDownload()) {
                        openBook(BookDetailsActivity.this.book, BookDetailsActivity.this);
                    }
                } else {
                    downloadView.setTag(notExistsStatus);
                }
            }
        };
        task.setAutoDownload(false);
        task.execute();
    }

    /**
     * Serves the online-read button. It runs the same task as downloadOnlineBook but with
     * autoDownload on, so a true result opens the reader at once. It never changes the download
     * tag or the button text.
     */
    private void downloadAndOpenBook() {
        DownloadOnLineFreeBookTask task = new DownloadOnLineFreeBookTask(this,
                book, "", "") {
            @Override
            protected void onSuccess(Object data) throws Exception {
                handleResult((Boolean) data);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                closeProgressDialog();
                downloadView.setClickable(true);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                downloadView.setClickable(false);
                showProgressDialog("处理中...");
            }

            @Override
            protected void onException(Exception ex) throws RuntimeException {
                super.onException(ex);
                ToastUtil.show(getContext(), "下载失败，请点击重试!");
            }

            protected void handleResult(Boolean result) throws Exception {
                if (result) {
                    notifyBookChanged();
                    if (getAutoDownload()) {
                        openBook(BookDetailsActivity.this.book, BookDetailsActivity.this);
                    }
                }
            }
        };
        task.setAutoDownload(true);
        task.execute();
    }

    /**
     * Buys a whole local-file book for its score. The overridden buyWithAccount adds the book ID
     * to the local bought list right after a successful purchase, so containsLocalId treats the
     * book as already bought afterwards. onSuccess then reports the sale and starts the download.
     */
    private void buyBookWithCoins() {
        new BuyBookTask(this, book, book.getBookScore()) {

            @Override
            protected Object runWithAccount(Account account) throws Exception {
                return buyWithAccount(account);
            }

            @Override
            protected void onSuccess(Object o) throws Exception {
                handleBuyResult((Boolean) o);
            }

            @Override
            protected Boolean buyWithAccount(Account account) throws Exception {
                boolean success = super.buyWithAccount(account);
                if (success){
                    String bookId=getBookId();
                    // appendToLocalIdList does not check for duplicates: buying the same book
                    // again adds a second entry, which containsLocalId tolerates.
                    appendToLocalIdList(bookId, getUser().getUserID());
                }
               return success;
            }

            protected void handleBuyResult(Boolean result) throws Exception {
                if (!result) {
                    ToastUtil.show(getContext(), "购买失败");
                } else {
                    String userID = getUser().getUserID();
                    int buyCoin = (int) (getPrice() * 100);
                    reportBuySuccess(getApplicationContext(), userID, buyCoin, getPrice(), getBookId());
                    startDownload();
                }

            }

            // A cancelled account request ends silently and a coin shortage opens the recharge
            // dialog; any other error goes to the base handler.
            @Override
            protected void onException(Exception ex) throws RuntimeException {
                if (ex instanceof OperationCanceledException) {
                    return;
                } else if (ex instanceof GoldCoinTooLittleException) {
                    showInsufficientGoldDialog(BookDetailsActivity.this);
                } else {
                    super.onException(ex);
                }
            }
        }.execute();
    }

    /**
     * Both report methods log the same analytics event id, buy_success, with value 1. Whole-book
     * purchases add the price, and chapter purchases add the start chapter and count. A price of
     * 1.5 gives gold_num 150.
     */
    private void reportBuySuccess(Context appCtx, String userId, int buyCoinNum, float price, String bookId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("user_id", userId);
        params.put("price", String.valueOf(price));
        params.put("gold_num", String.valueOf(buyCoinNum));
        params.put("book_id", bookId);
        MobclickAgent.onEventValue(appCtx, "buy_success", params, 1);
    }

    private void reportChapterBuySuccess(Context appCtx, String userId, int buyCoinNum, String bookId, String startChapterId, int buyCount) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("user_id", userId);
        params.put("gold_num", String.valueOf(buyCoinNum));
        params.put("book_id", bookId);
        params.put("start_chapter_id", startChapterId);
        params.put("buy_count", String.valueOf(buyCount));
        MobclickAgent.onEventValue(appCtx, "buy_success", params, 1);
    }

    /**
     * MyDialogOnClickListener holds the chapter id, count and extra count until the user confirms;
     * cancelling only dismisses the dialog.
     */
    private void showChapterBuyConfirm(int costGold, String startChapterId, int buyCount,int extraCount) {
        AlertDialog dialog = LightAlertDialog.create(this);
        dialog.setTitle("温馨提示");
        dialog.setMessage("购买本书需要扣除" + costGold + "金币,确定要购买吗？");
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "购买", new MyDialogOnClickListener(startChapterId,buyCount,extraCount));
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        dialog.show();
    }

    /**
     * Confirm step for local-file books. goldCoin is used only in the message; buyBookWithCoins
     * reads the price from book again.
     */
    private void showBookBuyConfirm(final int goldCoin){
        AlertDialog dialog = LightAlertDialog.create(this);
        dialog.setTitle("温馨提示");
        dialog.setMessage("购买本书需要扣除" + goldCoin + "金币,确定要购买吗？");
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "购买",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        buyBookWithCoins();
                    }
                });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        dialog.show();
    }

    /**
     * Buys online chapters, keeping the button unclickable and a progress dialog open while it
     * runs. On success it reports the sale, marks the button ready and, except for chapter id
     * "-2", shows a toast with the coins actually charged. Any exception sets the tag back to
     * not-existing before it is handled, so the next tap retries.
     */
    private void buyChapter(String startChapterId, int buyCount, final int extraCount) {
        BuyChapterTask task = new BuyChapterTask(this, book, startChapterId, buyCount,
                extraCount) {
            @Override
            protected void onPreExecute() throws Exception {
                downloadView.setClickable(false);
                showProgressDialog("处理中...");
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                closeProgressDialog();
                downloadView.setClickable(true);
                updateDownloadButtonText();
                // For chapter id "-2" the reader opens once the task finishes, after the button
                // text has been refreshed.
                if ("-2".equals(getChapterId())){
                    startActivity(BookReadingActivityNew.createIntent(getContext(),getBook()));
                }
            }

            @Override
            protected void onException(Exception ex) throws RuntimeException {
                downloadView.setTag(notExistsStatus);
                if (ex instanceof OperationCanceledException) {
                    return;
                } else if (ex instanceof GoldCoinTooLittleException) {
                    showInsufficientGoldDialog(BookDetailsActivity.this);
                } else {
                    super.onException(ex);
                }
            }

            @Override
            protected void onSuccess(Object result) throws Exception {
                handleBuyResult((OnLineBuyResult) result);
            }

            protected void handleBuyResult(OnLineBuyResult result) throws Exception {
                if (result != null) {
                    String userID = getAccountName();
                    int costCoin = getCoinPrice();
                    reportChapterBuySuccess(getApplicationContext(), userID, costCoin, getBook().getBookID(), getChapterId(), getCount());
                    downloadView.setTag(successStatus);
                    notifyBookChanged();
                    if (!"-2".equals(getChapterId())){
                        ToastUtil.show(getApplicationContext(), "购买成功!实际扣除:" + result.getBuyCoin() + "金币");
                    }
                }
            }
        };
        task.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK from the batch-buy screen counts; any other result leaves the button
        // state unchanged.
        if(Activity.RESULT_OK==resultCode&&requestCode==REQUEST_BATCH_BUY){
            notifyBookChanged();
            downloadView.setTag(successStatus);
            updateDownloadButtonText();
        }
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP makes Android go back to an existing BookDetailsActivity in the task
     * and clear the activities above it, instead of stacking another copy on top.
     */
    private static Intent buildNewTaskIntent(Context context, Book book) {
        Intent intent = new Intent(context, BookDetailsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("data", book);
        return intent;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Adapter items wrap the Book, and getData unwraps the tapped one.
        Book book = this.relatedAdapter.getItem(i).getData();
        startActivity(BookDetailsActivity.buildNewTaskIntent(this, book));
    }

    /**
     * Set in onDestroy and returned by isDisabled, so the watcher reports itself disabled once
     * destruction starts.
     */
    private volatile boolean destroying = false;

    @Override
    protected void onDestroy() {
        // The flag is set first. The ImageView then drops its bitmap before the bitmaps are
        // recycled, so the view never draws a recycled bitmap.
        destroying = true;
        coverView.setImageBitmap(null);
        recycleBitmap(coverBitmap);
        recycleBitmap(compressedCover);
        super.onDestroy();
    }

    @Override
    public void executeEvent(BaseEvent event) {
        super.executeEvent(event);
        // EVENT_BOOK_LOADED, posted by bindBookDetails, loads the cover and derives the download
        // state by book type. EVENT_COVER_LOADED, posted once a non-null cover arrives, builds the
        // compressed copy used for sharing; a compression failure is only logged and leaves
        // compressedCover unchanged.
        if (event.getWhat() == SettingService.EVENT_BOOK_LOADED) {
            if (book != null) {
                loadCover();
                if (book.getBookType() == Book.BookType.ONLINE) {
                    refreshOnlineState();
                } else {
                    refreshLocalState();
                }
            }
        }else if (event.getWhat()==SettingService.EVENT_COVER_LOADED){
            try {
                compressedCover = ImageUtil.compressImage(coverBitmap,32);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    private void loadBuyRecord(String userId, String chapterId) {
        new LoadBuyRecordByBookIdTask(this, userId, chapterId) {
            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                refreshOnlineState();
            }
        }.execute();
    }

    /**
     * Online readiness: a paid book is ready once any chapter ID has been bought locally, and a
     * free one once it is in the book database, with a database error counted as not ready. The
     * flag reaches the UI task in a Bundle under "ext". A book that is not ready becomes running
     * while TaskService still has a task for its ID, and not-existing otherwise. The online-read
     * button is shown only for paid books.
     */
    private void refreshOnlineState() {
        if (book != null) {
            boolean flag = false;
            if (book.getBookScore() > 0) {
                List<String> data = DownloadOnLineFreeBookTask.loadBoughtChapterIds(book.getBookID());
                flag = (data != null && data.size() > 0);
            } else {
                Book dbBook = null;
                try {
                    dbBook = bookDao.getBookById(book.getBookID());
                } catch (Exception e) {
                    dbBook = null;
                    e.printStackTrace();
                }
                flag = dbBook != null;
            }
            final boolean isOnlineReadNow =flag;
            Bundle bundle = new Bundle();
            bundle.putBoolean("ext", isOnlineReadNow);
            postRunOnUi(new UITask(BookDetailsActivity.this, bundle) {
                @Override
                public void run() {
                    int onlineReadViewVisibility = book.getBookScore() > 0 ? View.VISIBLE : View.GONE;
                    onlineReadView.setVisibility(onlineReadViewVisibility);
                    if(getExtra().getBoolean("ext")){
                        downloadView.setTag(successStatus);
                    }else {
                        if (TaskService.isExistsFromPollTaskMap(book.getBookID())){
                            downloadView.setTag(runningStatus);
                        }else {
                            downloadView.setTag(notExistsStatus);
                        }
                    }
                    updateDownloadButtonText();
                }
            });
        }
    }

    /**
     * Local readiness needs both a non-empty file and a database row. A file found without a row
     * is saved to the database first, and the change is notified, so the book then counts as
     * ready; if that save fails the book stays not ready.
     */
    private void refreshLocalState() {
        boolean isExits = isBookFileExists(book);
        boolean isSavedToDbBook=false;
        try {
            isSavedToDbBook = bookDao.getBookById(book.getBookID()) != null;
        } catch (Exception e) {
            isSavedToDbBook = false;
            e.printStackTrace();
        }

        if(isExits&&!isSavedToDbBook){
            try {
                bookDao.saveBook(book);
                isSavedToDbBook=true;
                notifyBookChanged();
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        final boolean ext = isExits&&isSavedToDbBook;

        Bundle bundle = new Bundle();
        bundle.putBoolean("ext", ext);

        postRunOnUi(new UITask(BookDetailsActivity.this, bundle) {
            @Override
            public void run() {
                onlineReadView.setVisibility(View.GONE);
                if (getExtra().getBoolean("ext")) {
                    downloadView.setTag(successStatus);
                } else {
                    if (TaskService.isExistsFromPollTaskMap(book.getBookID())){
                        downloadView.setTag(runningStatus);
                    }else {
                        downloadView.setTag(notExistsStatus);
                    }
                }
                updateDownloadButtonText();
            }
        });
    }

    /**
     * Button text follows a fixed precedence: the success and running tags win, then online
     * pricing, then local pricing. Online books: zero price or hasFree shows the start-reading
     * text, hasDiscount shows the discount per chapter, purchase flag 0 shows the coin price and
     * flag 1 the discounted-purchase text; any other flag leaves the text unchanged. Local books:
     * free or already bought shows the free-download text, otherwise the coin price. A null book
     * or tag changes nothing.
     */
    private void updateDownloadButtonText() {
        if (book == null || downloadView.getTag() == null) {
            return;
        }
        String tag = downloadView.getTag() + "";
        if (successStatus.equals(tag)) {
            downloadView.setText("点击打开");
            return;
        }
        else if (runningStatus.equals(tag)) {
            downloadView.setText("下载中...");
            return;
        }
        else if (book.getBookType() == Book.BookType.ONLINE) {
            int goldCoin = (int) (book.getBookScore() * 100);
            if (goldCoin <= 0) {
                downloadView.setText("开始阅读");
                return;
            } else {
                if(book.hasFree()){
                    downloadView.setText("开始阅读");
                    return;
                }else if(book.hasDiscount()){
                    downloadView.setText(book.getDiscountGoldNum()+"分/章");
                    return;
                }else {
                    if (book.getPurchaseFlag() == 0) {
                        downloadView.setText(goldCoin + "金币");
                        return;
                    } else if (book.getPurchaseFlag() == 1) {
                        downloadView.setText("优惠购买");
                        return;
                    }
                }
            }
        } else {
            int goldCoin = (int) (book.getBookScore() * 100);
            boolean isCollected = containsLocalId(book.getBookID());
            if (goldCoin <= 0||isCollected) {
                downloadView.setText("免费下载");
                return;
            } else {
                downloadView.setText(goldCoin + "金币");
                return;
            }
        }

    }

    /**
     * Falls back to a fixed default name when the uploader name is null or blank; the partner-list
     * link uses the same value.
     */
    private String getUploaderName() {
        String uploaderName = book.getBookUploadedUserName();
        return (uploaderName == null || uploaderName.trim().length() == 0) ? "user01" : uploaderName;
    }

    /**
     * Fills the static details. The partner text loses its icon when there is no partner, which
     * matches onClick ignoring taps on it in that case.
     */
    private void bindBookInfo() {
        if (book != null) {
            patternView.setText(String.format("本文档由用户%s上传至云端书库",getUploaderName()));
            String bookPartner = book.getBookPartner();
            if (bookPartner == null || bookPartner.trim().length() == 0) {
                patternView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
            authorView.setText(book.getBookAuthor());
            String partner = book.getBookPartner();
            if (partner != null && partner.trim().length() > 0) {
                authorView.setTextColor(this.getResources().getColor(R.color.border_normal));
            }
            ActionBarMenu menu = getActionBarMenu();
            if (menu != null) {
                TextView titleView = menu.getTitleView();
                if (titleView != null) {
                    titleView.setText(book.getBookTitle());
                }
            }
            updateDownloadButtonText();
            // Bytes become KB, and anything above 1024 KB is shown in MB: 1,572,864 bytes is 1536
            // KB, which is displayed as about 1.5 MB.
            float sizeKb = book.getBookSize() / 1024f;
            String bookSizeText = NumberUtil.formatNumber(sizeKb, 1) + " KB";
            if (sizeKb > 1024) {
                bookSizeText = NumberUtil.formatNumber(sizeKb / 1024f, 1) + "MB";
            }
            String wordCountText;
            // Online books show word count and writing status instead of file size. 8000 words
            // shows as the plain count, while 25,000 shows as 2 in units of ten thousand, because
            // integer division drops the remainder.
            if (book.getBookType() == Book.BookType.ONLINE) {
                int wordCount = book.getBookWords();
                if (wordCount <= 0) {
                    wordCountText=(new Random().nextInt(40)+10)+"万字";
                } else if (wordCount < 10000) {
                    wordCountText = wordCount + "字";
                } else {
                    wordCountText = (wordCount / 10000) + "万字";
                }
                sizeView.setText("大小:" + wordCountText + " (" + book.getWriteStatusText() + ")");
            } else {
                sizeView.setText("大小:" + bookSizeText + " (" + book.getBookFormat() + ")");
            }

            ratingBar.setNumStars(5);
            // The average rating is halved to fit the five-star bar, so an average of 7 becomes
            // 3.5 stars.
            float ratingNum = book.getBookAverageRating() * 1.0f / 2;
            ratingNum = NumberUtil.formatNumber(ratingNum, 1);
            ratingBar.setRating(ratingNum);
            // Only the first part returned by splitBookDesc is shown; a null or empty array leaves
            // the description as it was.
            String[] txts = book.splitBookDesc();
            if (txts != null && txts.length >= 1) {
                descView.setText(txts[0]);
            }
            updateActivityCountdown();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recomputed on every resume, so the countdown is current when the user returns; it does
        // not tick while the screen stays open.
        updateActivityCountdown();
    }

    /**
     * The countdown tip appears only for book tag 3 or for tags above 100, and is hidden
     * otherwise. The end date is parsed with the pattern yyyy/MM/dd HH:mm:ss.
     */
    private void updateActivityCountdown(){
        if(book!=null){
            int bookTag=book.getBookTag();
            if(bookTag==3||bookTag>100){
                long endXMillis= DateUtil.getMillonsByDateStr(book.getEndDate(), "yyyy/MM/dd HH:mm:ss");
                long currXMillis= System.currentTimeMillis();
                if(currXMillis>endXMillis){
                    coinActTipsView.setText("活动已过期");
                }else {
                    // Remaining time splits into whole days, hours and minutes, dropping seconds:
                    // 90,061,000 ms gives 1 day, 1 hour and 1 minute.
                    long remainingMillis=endXMillis-currXMillis;
                    long days=remainingMillis/(1000L*60L*60L*24L);
                    long hour=(remainingMillis%(1000L*60L*60L*24L))/(1000L*60L*60L);
                    long minute=(remainingMillis%(1000L*60L*60L))/(1000L*60L);
                    coinActTipsView.setText("距离活动结束还有："+days+"天"+hour+"小时"+minute+"分钟");
                }
                coinActTipsView.setVisibility(View.VISIBLE);
            }else {
                coinActTipsView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Clears and recycles any previous cover before reloading, so repeated EVENT_BOOK_LOADED
     * events never keep two covers. A null URL, or an exception while reading it, skips the load.
     * ImageLoadTask gets the local cover path and a width of 120 dp.
     */
    private void loadCover() {
        int width = ScreenUtil.dip2px(this, 120);
        if (coverBitmap != null) {
            coverView.setImageBitmap(null);
            recycleBitmap(coverBitmap);
        }
        String coverUrl = null;
        try {
            coverUrl = book.getGenericBookCoverURL();
        } catch (Exception e) {
            coverUrl = null;
            e.printStackTrace();
        }
        if (coverUrl == null) {
            return;
        }
        String bookCoverLocalPath = PathUtil.getBookCoverPath(book);
        ImageLoadTask imageLoadTask = new ImageLoadTask(this, coverUrl, bookCoverLocalPath) {
            @Override
            protected void onSuccess(Bitmap result) throws Exception {
                // The cover is stored before EVENT_COVER_LOADED is sent, because that event's
                // handler compresses coverBitmap.
                coverView.setImageBitmap(result);
                coverBitmap = result;
                if (result!=null) {
                    sendEvent(new BaseEvent(BookDetailsActivity.this.getLocation(), SettingService.EVENT_COVER_LOADED));
                }
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                // Load failures are only logged, so the cover stays empty and no compressed copy
                // is made.
                LogUtil.e(BookDetailsActivity.this.tag, "Exception:", e);
            }


        };
        imageLoadTask.setImageWidth(width);
        imageLoadTask.execute();
    }

    /**
     * Skips null and already-recycled bitmaps, so the same bitmap can be passed in more than once.
     */
    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && (!bitmap.isRecycled())) {
            bitmap.recycle();
        }
    }

    /**
     * Needs a book with a non-blank ID. The icon follows the result: a successful add shows
     * collected and a failed add not collected; a successful removal shows not collected and a
     * failed removal keeps it collected. Each outcome shows a toast.
     */
    private void collectBook(final boolean isAdd) {
        if (book != null && book.getBookID() != null && book.getBookID().trim().length() != 0) {
            BookCollectTask bookCollectTask = new BookCollectTask(this, book.getBookID(), isAdd) {

                @Override
                protected void onSuccess(Boolean o) throws Exception {
                    handleCollectResult(o);
                }

                protected void handleCollectResult(Boolean result) throws Exception {
                    boolean flag = false;
                    String txt = "";
                    if (getAddFlag()) {
                        flag = result;
                        if (result) {
                            txt = "收藏成功";
                        } else {
                            txt = "收藏失败";
                        }
                    } else {
                        flag = !result;
                        if (result) {
                            txt = "取消收藏成功";
                        } else {
                            txt = "取消收藏失败";
                        }
                    }
                    setCollectState(flag, collectView);
                    ToastUtil.show(BookDetailsActivity.this.getApplicationContext(), txt);
                }

                protected void onException(Exception ex) throws RuntimeException {
                    super.onException(ex);
                    LogUtil.e(logTag, "collect Exception:", ex);
                }
            };
            bookCollectTask.execute();
        }
    }

    /**
     * Reads the current user's bought book IDs from a JSON file at PathUtil.getBuyedPath. Returns
     * null when the current user ID is empty, the file is missing or empty, or reading or parsing
     * fails; callers treat null like an empty list.
     */
    public static List<String> loadLocalIdList() {
        String userId = SupperApplication.getCurrentUserId();
        List<String> ids = null;
        if (!TextUtils.isEmpty(userId)) {
            String path = PathUtil.getBuyedPath(userId);
            File file = new File(path);
            String txt = null;
            if (file.exists() && file.length() > 0) {
                try {
                    txt = FileUtil.getTextByFilePath(path);
                } catch (Exception e) {
                    txt = null;
                    e.printStackTrace();
                }
                if (!TextUtils.isEmpty(txt)) {
                    try {
                        ids = GsonUtil.getGson().fromJson(txt,
                                new TypeToken<List<String>>() {
                                }.getType());
                    } catch (Exception e) {
                        ids = null;
                        e.printStackTrace();
                    }
                }
            }
        }
        return ids;
    }

    /**
     * Loads the list, appends bookId and rewrites the whole file as JSON. An empty bookId or
     * userId does nothing, and write errors are only logged.
     */
    public static void appendToLocalIdList(String bookId, String userId) {
        if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(bookId)) {
            String path = PathUtil.getBuyedPath(userId);
            List<String> ids = loadLocalIdList();
            if (ids == null || ids.size() == 0) {
                ids = new ArrayList<String>();
            }
            ids.add(bookId);
            String txt = GsonUtil.getGson().toJson(ids);
            try {
                FileUtil.saveTextToFilePath(path, txt);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns false whenever the list cannot be loaded or is empty; otherwise the result is an
     * exact string match on bookId.
     */
    public static boolean containsLocalId(String bookId) {
        List<String> localData = null;
        try {
            localData = loadLocalIdList();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (localData == null || localData.size() == 0) {
            return false;
        } else {
            return localData.contains(bookId);
        }
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public boolean isDisabled() {
        // True from the moment onDestroy starts.
        return destroying;
    }

    @Override
    public void onCreated(Task task) {
    }

    /**
     * Download finished: sets the success tag and the open text directly, then calls
     * notifyBookChanged. key and data are not used.
     */
    @Override
    public void onSuccess(String key, Object data) {
        postRunOnUi(new UITask() {
            @Override
            public void run() {
                downloadView.setClickable(true);
                downloadView.setTag(successStatus);
                downloadView.setText("点击打开");
                notifyBookChanged();
            }
        });
    }

    /**
     * A failure makes the button clickable again and sets the tag back to not-existing, so the
     * next tap starts a fresh download; the button text offers a retry.
     */
    @Override
    public void onError(String key, Throwable ex) {
        LogUtil.e(tag, "book download exception:", ex);
        postRunOnUi(new UITask() {
            @Override
            public void run() {
                downloadView.setClickable(true);
                downloadView.setTag(notExistsStatus);
                downloadView.setText("下载失败，重新下载");
            }
        });
    }

    /**
     * The progress object is handed into the UI task and shown as a percentage from getScale. The
     * tag stays running, so taps are still ignored.
     */
    @Override
    public void onProgressUpdate(String key, Task.Progress progress) {
        postRunOnUi(new UITask(BookDetailsActivity.this, progress) {
            @Override
            public void run() {
                Task.Progress p = (Task.Progress) getData();
                int scale = p.getScale();
                downloadView.setText("已下载(" + scale + "%)");
            }
        });
    }

    /**
     * A cancel sets the tag back to not-existing but leaves the button text as it was.
     */
    @Override
    public void onCanceled(String key) {
        LogUtil.e(tag, "canceled");
        postRunOnUi(new UITask() {
            @Override
            public void run() {
                downloadView.setClickable(true);
                downloadView.setTag(notExistsStatus);
            }
        });
    }

    /**
     * Only logs the transition; the button is updated through the other callbacks.
     */
    @Override
    public void onStatusChanged(String key, Task task, Task.Status newStatus,
                                Task.Status oldStatus) {
        LogUtil.d(tag, "book status changed,oldStatus=" + oldStatus.name() + " newStatus=" + newStatus.name());
    }

    /**
     * Carries the purchase arguments from showChapterBuyConfirm to buyChapter when the confirm
     * button is pressed.
     */
    private class MyDialogOnClickListener implements DialogInterface.OnClickListener {

        final String chapterId;
        final int buyCount;
        final int extraCount;

        private MyDialogOnClickListener(String chapterId, int buyCount, int extraCount) {
            this.chapterId = chapterId;
            this.buyCount = buyCount;
            this.extraCount = extraCount;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            buyChapter(chapterId, buyCount, extraCount);
        }
    }
}
