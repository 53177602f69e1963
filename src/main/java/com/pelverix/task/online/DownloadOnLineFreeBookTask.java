/*
 * Downloads an online book's chapters. The chapter list is read from a local JSON file, or fetched
 * from BookService and saved, then filtered. A chapter's text is read from a local file, or else
 * obtained by scraping the chapter's source URL with an XPath rule or through the book service,
 * paying coins when needed, and is then written back to disk. Paid chapters are gated by
 * checkDownloadPermission, and bought chapter IDs live in a per-book JSON file fronted by a static
 * cache. computeResult runs downloadFreeChapter, which ties these steps together and saves the
 * book through BookDao; the static helpers are also called from the update task.
 */
package com.pelverix.task.online;

import android.content.Context;
import android.os.NetworkOnMainThreadException;
import android.text.TextUtils;

import com.core.sdk.core.LogUtil;
import com.core.sdk.utils.GsonUtil;
import com.core.sdk.utils.IOUtil;
import com.core.sdk.utils.NetworkUtil;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.base.SupperApplication;
import com.pelverix.db.BookDao;
import com.pelverix.db.BuyRecordDao;
import com.pelverix.exception.ErrorCode;
import com.pelverix.exception.LoadChapterException;
import com.pelverix.exception.NotCanAutoDownloadException;
import com.pelverix.http.BookService;
import com.pelverix.model.Book;
import com.pelverix.model.BuyRecord;
import com.pelverix.model.OnLineBuyResult;
import com.pelverix.model.OnLineChapterContent;
import com.pelverix.model.OnLineChapterInfo;
import com.pelverix.model.User;
import com.pelverix.model.XPathModel;
import com.pelverix.util.PathUtil;
import com.pelverix.util.ShareRefrenceUtil;

import java.io.File;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

/**
 * 简介：在线图书下载
 */
public class DownloadOnLineFreeBookTask extends BaseRoboAsyncTask {

    /**
     * Result codes of checkDownloadPermission; any value other than RESULT_CAN_DOWNLOAD makes
     * loadChapterContent throw a NotCanAutoDownloadException that carries it.
     */
    public static int RESULT_CAN_DOWNLOAD = 1;

    public static int RESULT_PATH_UNAVAILABLE = 2;

    public static int RESULT_LOGIN_REQUIRED = 3;

    public static int RESULT_INSUFFICIENT_GOLD = 4;

    public static int RESULT_NETWORK_UNAVAILABLE = 5;

    @Inject
    BookService bookService;

    @Inject
    BookDao bookDao;

    /**
     * Book whose chapters are fetched; downloadFreeChapter updates its latest chapter order,
     * download status and time, then saves it.
     */
    Book book = null;

    String sourceUrl = null;

    String xPathRule = null;

    private boolean autoDownload = false;

    /**
     * Bought chapter IDs keyed by book ID and shared by every caller in the process;
     * loadBoughtChapterIds clears it before storing, so it holds at most one book's list at a
     * time.
     */
    private static HashMap<String, List<String>> chapterIdCache = new HashMap<String, List<String>>();


    public boolean getAutoDownload() {
        return autoDownload;
    }

    public void setAutoDownload(boolean autoDownload) {
        this.autoDownload = autoDownload;
    }

    public DownloadOnLineFreeBookTask(Context context, Book book, String sourceUrl, String xPathRule) {
        super(context);
        this.book = book;
        this.sourceUrl = sourceUrl;
        this.xPathRule = xPathRule;
    }

    /**
     * The task's result is the Boolean true from downloadFreeChapter; any failure reaches the
     * caller as the exception it throws.
     */
    @Override
    protected Object computeResult() throws Exception {
        return downloadFreeChapter();
    }

    protected Boolean downloadFreeChapter() throws Exception {
        // Fetches the first chapter of type 2 from the filtered list, if there is one, then marks
        // the book downloaded with the current time.
        List<OnLineChapterInfo> onLineChapterInfoList = loadChapterList(this.book.getBookID());
        // The list has already been through filterChapters, so type-1 chapters never appear here.
        OnLineChapterInfo freeChapter = null;
        for (OnLineChapterInfo chapter : onLineChapterInfoList) {
            if (chapter.getType() == 2) {
                freeChapter = chapter;
                break;
            }
        }
        // Only the content fetch depends on finding a type-2 chapter; the book is saved either
        // way. The returned content is only logged here, while loadChapterContent itself writes it
        // to disk.
        if (freeChapter != null) {
            OnLineChapterContent chapterContentDTO = loadChapterContent(freeChapter, this.book);
            LogUtil.d(tag, "chapterId=" + chapterContentDTO.getID());
        }
        // Takes the last entry of the filtered list for the latest chapter order, which needs at
        // least one chapter of a type other than 1.
        freeChapter = onLineChapterInfoList.get(onLineChapterInfoList.size() - 1);
        this.book.setLastUpdateChapterOrder(freeChapter.getOrder());
        this.book.setDownloadStatus(1);
        this.book.setDownloadTime(System.currentTimeMillis());
        bookDao.saveBook(this.book);
        return true;
    }

    /**
     * 加载章节data
     *
     * @param bookId
     * @return
     * @throws Exception
     */
    public static List<OnLineChapterInfo> loadChapterList(String bookId) throws Exception {
        // Local file first: a list file larger than 10 bytes is parsed with Gson, and a read or
        // parse failure deletes the file so the next call fetches the list again.
        String chapterListFilePath = PathUtil.getChapterInfoListPath(bookId);
        File chapterListFile = new File(chapterListFilePath);
        List<OnLineChapterInfo> onLineChapterInfoList = null;
        if (chapterListFile.exists() && chapterListFile.length() > 10) {
            try {
                Type onLineChapterInfoListType = new TypeToken<List<OnLineChapterInfo>>() {
                }.getType();
                String json = IOUtil.getFileForText(chapterListFile.getAbsolutePath());
                onLineChapterInfoList = GsonUtil.getGson().fromJson(json, onLineChapterInfoListType);
            } catch (Exception e) {
                IOUtil.deleteFile(chapterListFile);
            }
        }
        // A null or empty parsed list falls through to the network, the same as a missing file.
        if (onLineChapterInfoList != null && onLineChapterInfoList.size() > 0) {
            return filterChapters(onLineChapterInfoList);
        }
        // A new BookService is built here because this static method cannot reach the injected
        // field.
        BookService bookService = new BookService();
        List<OnLineChapterInfo> onLineChapterInfos = null;

        // One retry: if the first request throws, a second request is made, and any exception from
        // it propagates to the caller.
        try {
            onLineChapterInfos = bookService.getChapterInfoList(bookId);
        } catch (Exception e) {
            onLineChapterInfos = bookService.getChapterInfoList(bookId);
        }
        // An empty server reply is an error, so nothing is written to the list file for it.
        if (onLineChapterInfos == null || onLineChapterInfos.size() == 0) {
            throw new Exception("获取章节列表失败！");
        }
        // Creates the book directory so the list file can be written inside it; every non-null
        // entry is stamped with bookId before saving, so cached entries carry it.
        IOUtil.mkDir(PathUtil.getOnlineBookDir(bookId));
        for (OnLineChapterInfo thisChapterInfo : onLineChapterInfos) {
            if (thisChapterInfo != null) {
                thisChapterInfo.setBookId(bookId);
            }
        }
        // A failed save is only logged and the fetched list is still returned.
        try {
            IOUtil.saveFileForText(chapterListFilePath, GsonUtil.getGson().toJson(onLineChapterInfos));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The unfiltered list is what gets saved and filtering happens on every read, so the file
        // keeps its type-1 entries.
        return filterChapters(onLineChapterInfos);
    }

    /**
     * 过滤章节
     *
     * @param onLineChapterInfoList
     * @return
     */
    private static List<OnLineChapterInfo> filterChapters(List<OnLineChapterInfo> onLineChapterInfoList) {
        // Drops chapters of type 1 and keeps the rest in their original order; null or empty input
        // gives a new empty list, never null.
        List<OnLineChapterInfo> finalOnLineChapterInfoList = new ArrayList<OnLineChapterInfo>();
        if (onLineChapterInfoList != null && onLineChapterInfoList.size() > 0) {
            for (OnLineChapterInfo onLineChapterInfo : onLineChapterInfoList) {
                if (onLineChapterInfo.getType() != 1) {
                    finalOnLineChapterInfoList.add(onLineChapterInfo);
                }
            }
        }
        return finalOnLineChapterInfoList;
    }

    /**
     * 获取在线章节内容
     *
     * @param chapterInfo
     * @param book
     * @return
     * @throws Exception
     */
    public static OnLineChapterContent loadChapterContent(OnLineChapterInfo chapterInfo, Book book) throws Exception {
        // Local copy first: a chapter file over 10 bytes with non-empty text is returned with the
        // chapter's ID, skipping both network and payment; a read failure deletes the file.
        String localContentPath = PathUtil.getOnlineBookFilePath(book.getBookID(), chapterInfo.getId());
        OnLineChapterContent onLineChapterContent = null;
        File localFile = new File(localContentPath);
        String chapterContent = null;
        if (localFile.exists() && localFile.length() > 10) {
            try {
                chapterContent = IOUtil.getFileForText(localFile.getAbsolutePath());
                if (chapterContent == null || chapterContent.length() <= 0) {
                    chapterContent = null;
                } else {
                    onLineChapterContent = new OnLineChapterContent();
                    onLineChapterContent.setID(chapterInfo.getId());
                    onLineChapterContent.setContent(chapterContent);
                }
            } catch (Exception e) {
                IOUtil.deleteFile(localFile);
                chapterContent = null;
            }
        }
        if (onLineChapterContent == null) {
            Exception lastException = null;
            // At most two attempts. The loop ends early on NotCanAutoDownloadException, on errors
            // that shouldSkipRetry flags, or once the chapter's text is obtained.
            for (int i = 1; i <= 2; i++) {
                // Reset on every attempt: buyCoin counts the coins the server reports charged in
                // this attempt, and buyCoinDesc only labels error messages.
                int buyCoin = 0;
                String buyCoinDesc = "";
                try {
                    // Two sources: a chapter with a non-blank URL is scraped from that page using
                    // the XPath rule loaded for the book's uploader; any other chapter's text
                    // comes from the book service.
                    if (chapterInfo.getUrl() != null && chapterInfo.getUrl().trim().length() > 0) {
                        String sourceUrl = chapterInfo.getUrl();
                        String sourceUserName = book.getBookUploadedUserName();
                        XPathModel xPathModel = GetXPathListTask.loadXPathModel(new BookService(), sourceUserName);
                        // A null model counts as a failed attempt, the same as any other plain
                        // exception in this try block.
                        if (xPathModel == null) {
                            throw new Exception("获取Xpath出错");
                        }
                        String xpath = xPathModel.getXpath();
                        try {
                            chapterContent = extractTextByXPath(sourceUrl, xpath);
                        } catch (Exception e) {
                            // Scrape failures are wrapped in LoadChapterException with the XPath,
                            // URL, message and an ErrorCode from toErrorCode.
                            throw new LoadChapterException("获取章节:" + xpath + "失败,url=" + sourceUrl + ",errMsg=" + getErrorMessage(e), toErrorCode(e));
                        }
                        // Empty extracted text fails the attempt, so a scraped chapter is never
                        // returned empty.
                        if (chapterContent == null || chapterContent.length() == 0) {
                            throw new Exception("章节内容为空,xpath=" + xpath + ",url=" + sourceUrl);
                        } else {
                            if (chapterContent.length() > 0) {
                                onLineChapterContent = new OnLineChapterContent();
                                onLineChapterContent.setContent(chapterContent);
                                onLineChapterContent.setID(chapterInfo.getId());
                            }
                        }
                    } else {
                        OnLineBuyResult onLineBuyResult = null;
                        String userName = SupperApplication.getUserName();
                        String accessToken = SupperApplication.getAccessToken();
                        BookService bookService = new BookService();
                        // 非免费
                        if (chapterInfo.getCoin() > 0) {
                            // Gold is read from the stored user only when a user name is set; with
                            // no name, 0 is passed, but checkDownloadPermission returns
                            // RESULT_LOGIN_REQUIRED before it compares gold.
                            float userGold = 0;
                            if (userName != null && userName.trim().length() > 0) {
                                User user = ShareRefrenceUtil.getUser();
                                if (user != null) {
                                    userGold = user.getAndroidGoldNum();
                                }
                            }
                            // Bought IDs come from getBoughtChapterIds, so a chapter already in
                            // the local bought list passes without the gold check.
                            int code = checkDownloadPermission(chapterInfo, book, userName, getBoughtChapterIds(book.getBookID()), userGold);
                            if (code != RESULT_CAN_DOWNLOAD) {
                                throw new NotCanAutoDownloadException(code, chapterInfo);
                            }
                            try {
                                OnLineChapterContent onLineChapterContent_ = null;
                                buyCoinDesc = "";
                                // Limited free: content is requested with the true flag and
                                // wrapped in a buy result with zero coins, so the code below
                                // treats all three paths alike.
                                if (book.hasFree()) {// 限免
                                    buyCoinDesc = "限免";
                                    onLineChapterContent_ = bookService.getChapterContent(userName, chapterInfo.getId(), accessToken, true, book.getBookID());
                                    if (onLineChapterContent_ != null) {
                                        onLineBuyResult = new OnLineBuyResult();
                                        onLineBuyResult.setBuyCoin(0);
                                        List<OnLineChapterContent> contents = new ArrayList<OnLineChapterContent>();
                                        contents.add(onLineChapterContent_);
                                        onLineBuyResult.setContentlist(contents);
                                    }
                                } else if (book.hasDiscount()) {// 打折
                                    buyCoinDesc = book.getDiscountGoldNum() + "分一章";
                                    onLineBuyResult = bookService.buyChapters(book.getBookID(), userName, accessToken, chapterInfo.getId(), 1, book.getDiscountGoldNum(), true);
                                } else {// 平时
                                    buyCoinDesc = chapterInfo.getCoin() + "金币";
                                    onLineBuyResult = bookService.buyChapters(book.getBookID(), userName, accessToken, chapterInfo.getId(), 1, chapterInfo.getCoin(), false);
                                }
                            } catch (Exception e) {
                                throw new LoadChapterException("获取章节:" + chapterInfo.getName() + "(" + buyCoinDesc + ")失败。用户名=" + userName + ",错误详情:" + getErrorMessage(e), toErrorCode(e));
                            }
                            // Only the first content entry is used. It is tagged with the coins
                            // charged and the user name, and its self-used coin later decides
                            // whether the ID is saved as bought.
                            if (onLineBuyResult != null) {
                                buyCoin = onLineBuyResult.getBuyCoin();
                                List<OnLineChapterContent> onLineChapterContents = onLineBuyResult.getContentlist();
                                if (onLineChapterContents != null && onLineChapterContents.size() > 0) {
                                    OnLineChapterContent contentItem = onLineChapterContents.get(0);
                                    contentItem.setSelfUsedCoin(onLineBuyResult.getBuyCoin());
                                    contentItem.setSelfUserId(userName);
                                    onLineChapterContent = contentItem;
                                }
                            }
                        } else {// 免费
                            try {
                                onLineChapterContent = bookService.getChapterContent(userName, chapterInfo.getId(), accessToken, false, book.getBookID());
                            } catch (Exception e) {
                                throw new LoadChapterException("获取章节:" + chapterInfo.getName() + "(免费)失败。用户名=" + userName + ",错误详情:" + getErrorMessage(e), toErrorCode(e));
                            }
                        }
                        // A null result from either service path fails the attempt.
                        if (onLineChapterContent == null) {
                            throw new Exception("获取章节:" + chapterInfo.getName() + "(" + chapterInfo.getCoin() + ")失败！");
                        } else {
                            // A purchase record is written only when the server reports coins
                            // charged; a failed record save is only logged and the chapter is
                            // still returned.
                            if (buyCoin > 0) {
                                try {
                                    BuyRecord buyRecord = new BuyRecord(userName, book.getBookID(), buyCoin, chapterInfo.getName(), chapterInfo.getName(), book.getBookTitle());
                                    BuyRecordDao.getInstance().saveBuyRecord(buyRecord);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // The local gold follows the coins spent, so the permission check sees it run out.
                                User user = ShareRefrenceUtil.getUser();
                                if (user != null) {
                                    // For example, 100 stored gold and a 15-coin charge leave 85.
                                    user.setAndroidGoldNum(user.getAndroidGoldNum() - buyCoin);
                                    ShareRefrenceUtil.setUser(user);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Each failure is kept so the last one can be rethrown; a permission refusal
                    // ends the loop with no second attempt.
                    lastException = e;
                    if (lastException != null && lastException instanceof NotCanAutoDownloadException) {
                        break;
                    }
                    // 检测是否要重试
                    if (BaseRoboAsyncTask.shouldSkipRetry(e)) {
                        break;
                    }
                }
                // 本章用了金币，把购买的章节ID存到本地
                if (onLineChapterContent != null && onLineChapterContent.getSelfUsedCoin() > 0) {
                    List<String> chapterIds = new ArrayList<String>();
                    chapterIds.add(onLineChapterContent.getID());
                    saveBoughtChapterIds(chapterIds, book.getBookID());
                    break;
                }
                // Text obtained without coins (free, limited free, already paid): not fetched or bought again.
                if (onLineChapterContent != null) {
                    break;
                }
            }
            // With no content after the loop, the last failure is rethrown unchanged, so callers
            // get, for example, the NotCanAutoDownloadException with its result code.
            if (onLineChapterContent == null) {
                if (null != lastException) {
                    throw lastException;
                }
            }
            // Also rejects content that arrived without an ID or without text.
            if (onLineChapterContent == null || TextUtils.isEmpty(onLineChapterContent.getID()) || TextUtils.isEmpty(onLineChapterContent.getContent())) {
                throw new Exception("获取章节ID:" + chapterInfo.getId() + "的内容失败");
            }
            // Saving the text under the chapter's path lets the next call read it locally; a write
            // failure is only logged.
            try {
                IOUtil.saveFileForText(localContentPath, onLineChapterContent.getContent());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return onLineChapterContent;
    }

    /**
     * 异常流行变ErrorCode
     *
     * @param throwable
     * @return
     */
    public static ErrorCode toErrorCode(Throwable throwable) {
        // Only NetworkOnMainThreadException maps to CODE_001; null and every other throwable map
        // to CODE_NORMAL.
        if (throwable == null) return ErrorCode.CODE_NORMAL;
        if (throwable instanceof NetworkOnMainThreadException) {
            return ErrorCode.CODE_001;
        }
        return ErrorCode.CODE_NORMAL;
    }

    /**
     * 检查当前状态是否可以下载
     *
     * @param onLineChapterInfo
     * @param book
     * @param userName
     * @param buyedChapterIds
     * @param userGoldNum
     * @return
     */
    public static int checkDownloadPermission(OnLineChapterInfo onLineChapterInfo, Book book, String userName, List<String> buyedChapterIds, float userGoldNum) {
        // The checks run in a fixed order and the first match wins: free chapter, limited-free
        // book, already bought, then directory, login, gold and network. For example, an unbought
        // 20-coin chapter with a writable directory, a user name and 15 gold returns
        // RESULT_INSUFFICIENT_GOLD before the network is checked.
        if (onLineChapterInfo.getCoin() <= 0) {
            return RESULT_CAN_DOWNLOAD;
        }

        //如果限免，返回可以下载
        if (book.hasFree()) {
            return RESULT_CAN_DOWNLOAD;
        }

        if (buyedChapterIds.contains(onLineChapterInfo.getId())) {
            return RESULT_CAN_DOWNLOAD;
        }
        // Creating the book directory serves as the storage check and leaves the directory in
        // place.
        boolean isSDCardOk = IOUtil.mkDir(PathUtil.getOnlineBookDir(book.getBookID()));
        if (!isSDCardOk) {
            return RESULT_PATH_UNAVAILABLE;
        }
        if (TextUtils.isEmpty(userName)) {
            return RESULT_LOGIN_REQUIRED;
        }
        // Gold is compared with the chapter's own price, even for a book that has a discount
        // price.
        if (userGoldNum < onLineChapterInfo.getCoin()) {
            return RESULT_INSUFFICIENT_GOLD;
        }
        if (!NetworkUtil.isAvailable(SupperApplication.getAppContext())) {
            return RESULT_NETWORK_UNAVAILABLE;
        }
        return RESULT_CAN_DOWNLOAD;
    }

    /**
     * 获取本地已经购买的章节
     *
     * @return
     */
    public static List<String> loadBoughtChapterIds(String bookId) {
        // Reads the JSON ID list from the book's bought file when it is over 10 bytes, and deletes
        // the file if parsing fails; a missing, short or broken file gives an empty list.
        String buyedPath = PathUtil.getBuyedListPath(bookId);
        File buyedFile = new File(buyedPath);
        List<String> data = null;
        if (buyedFile.exists() && buyedFile.length() > 10) {
            try {
                String json = IOUtil.getFileForText(buyedFile.getAbsolutePath());
                data = GsonUtil.getGson().fromJson(json, new TypeToken<List<String>>() {
                }.getType());
            } catch (Exception e) {
                IOUtil.delete(buyedFile.getAbsolutePath());
            }
        }
        if (data == null) {
            data = new ArrayList<String>();
        }
        // Clearing first leaves only this book in the cache, and the cached list is the same
        // object returned to the caller.
        chapterIdCache.clear();
        chapterIdCache.put(bookId, data);
        return data;
    }

    /**
     * 保存已经购买过的章节
     *
     * @param chapterIds
     */
    public static boolean saveBoughtChapterIds(List<String> chapterIds, String bookId) {
        boolean isOk = false;
        // Null or empty input writes nothing and returns false.
        if (chapterIds != null && chapterIds.size() != 0) {
            chapterIdCache.clear();
            try {
                // Reloads from disk rather than the cache and then appends, without removing
                // duplicates, so an ID saved twice is listed twice.
                List<String> data = loadBoughtChapterIds(bookId);
                data.addAll(chapterIds);
                String json = GsonUtil.getGson().toJson(data);
                String buyedPath = PathUtil.getBuyedListPath(bookId);
                // The result is what saveFileForText returns; an exception is only logged and
                // leaves the result false.
                isOk = IOUtil.saveFileForText(buyedPath, json);
                chapterIdCache.put(bookId, data);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isOk;
    }

    /**
     * 返回本地已经买过的章节ID，优先取缓存
     *
     * @return
     */
    public static List<String> getBoughtChapterIds(String bookId) {
        // Returns the cached list for this book if there is one; otherwise it reads the file,
        // which replaces any other book's cached list.
        if (chapterIdCache.containsKey(bookId)) {
            return chapterIdCache.get(bookId);
        }
        return loadBoughtChapterIds(bookId);
    }

    /**
     * 根据xPath表达式从网页提取文本
     *
     * @param url   url地址
     * @param xPath xpath表达式
     * @return
     * @throws Exception
     */
    private static String extractTextByXPath(String url, String xPath) throws Exception {
        String result = null;
        // HtmlCleaner fetches and parses the page from the URL itself; only TagNode matches
        // contribute text, joined in match order with no separator.
        URL pageUrl = new URL(url);
        HtmlCleaner cleaner = new HtmlCleaner();
        TagNode node = cleaner.clean(pageUrl);
        Object[] matches = node.evaluateXPath(xPath);
        StringBuffer stringBuffer = new StringBuffer();
        for (Object match : matches) {
            if (match instanceof TagNode) {
                stringBuffer.append(((TagNode) match).getText().toString());
            }
        }
        result = stringBuffer.toString();
        // Three entities are decoded after joining: for example, "a&nbsp;&lt;b&gt;" becomes "a
        // <b>".
        result = result.replaceAll("&nbsp;", " ");
        result = result.replaceAll("&gt;", ">");
        result = result.replaceAll("&lt;", "<");
        return result;
    }

}
