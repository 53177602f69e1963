/*
 * Sends each bookstore request down the same path. A parameter map is built (user id and password
 * under fixed keys where needed, a page number for lists). It is posted with the expected Result
 * type through the inherited post and resolveUrl, passed through checkResult, and its returnJSON
 * is returned. Book lists share the two bookList helpers and a reused Type field; the other calls
 * build their TypeToken per call. getUpdatedChapterInfoList is the one call that returns the
 * checked Result itself and not just its payload.
 */
package com.pelverix.http;

import com.google.gson.reflect.TypeToken;
import com.pelverix.exception.GoldCoinTooLittleException;
import com.pelverix.model.AdvertLocation;
import com.pelverix.model.Book;
import com.pelverix.model.Category;
import com.pelverix.model.CloundInfo;
import com.pelverix.model.Comments;
import com.pelverix.model.ConfigInfo;
import com.pelverix.model.OnLineBatchChapterConfig;
import com.pelverix.model.OnLineBuyResult;
import com.pelverix.model.OnLineChapterContent;
import com.pelverix.model.OnLineChapterInfo;
import com.pelverix.model.Rank;
import com.pelverix.model.Result;
import com.pelverix.model.Special;
import com.pelverix.model.XPathModel;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Bookstore calls: catalog lists, favourites, online chapters and their purchase, comments,
 * adverts and the store's configuration. Each call posts to a {@link #resolveUrl(String)} service
 * with the common params and reads a {@link Result}; a status other than "0" or blank is an error
 * whose message is the result's message, and status "-2" means too little gold.
 */
public class BookService extends HttpService {

    /** Result status of a purchase refused for too little gold. */
    public static final String STATUS_GOLD_TOO_LITTLE = "-2";

    /**
     * Gson's TypeToken subclass captures the full generic type Result<List<Book>>, which a plain
     * class literal would lose. It is built once per service and reused by every book list call.
     */
    private final Type bookListType = new TypeToken<Result<List<Book>>>() {
    }.getType();

    /**
     * Shared by the calls whose payload is a plain string: the favourite flags and the gold left
     * after buyBook.
     */
    private final Type stringResultType = new TypeToken<Result<String>>() {
    }.getType();

    public BookService() {
    }

    /**
     * Posts to the named service and returns the result's returnJSON after checking its status.
     */
    protected <T> T call(String serviceName, Map<String, String> params, Type resultType) throws Exception {
        // Every call passes through checkResult before the payload is read, so an error status
        // throws instead of returning a payload. A success without returnJSON returns null.
        Result<T> result = post(resolveUrl(serviceName), params, resultType);
        return checkResult(result).getReturnJSON();
    }

    /**
     * Throws for a missing result or an error status, and returns the result otherwise.
     */
    protected <T> Result<T> checkResult(Result<T> result) throws Exception {
        if (result == null)
            throw new Exception("服务器繁忙，请稍后再试!");
        // A null status is treated as blank, and every status is trimmed. So " -2 " still matches
        // the gold rule, and a missing status counts as success.
        String status = result.getStatus() == null ? "" : result.getStatus().trim();
        if (status.length() == 0 || "0".equals(status))
            return result;
        String message = result.getMessage();
        // Example: status -2 with a blank message throws GoldCoinTooLittleException with the
        // built-in text. Status 3 with no message throws a plain Exception whose text ends in
        // status=3.
        if (STATUS_GOLD_TOO_LITTLE.equals(status))
            throw new GoldCoinTooLittleException(message != null && message.trim().length() > 0 ? message : "余额不足，请先充值！");
        throw new Exception(message != null && message.trim().length() > 0 ? message : "操作失败,status=" + status);
    }

    /**
     * Returns a new mutable map on each call, so callers add their own keys to it. In the chapter
     * calls the password key carries the access token instead.
     */
    private Map<String, String> userParams(String userId, String password) {
        Map<String, String> map = new HashMap<>();
        map.put("BookStore_uID", userId);
        map.put("BookStore_pWD", password);
        return map;
    }

    private List<Book> bookList(String serviceName, Map<String, String> map, int page) throws Exception {
        // Adds the page to the caller's map, which is why every caller passes a freshly built map.
        map.put("page", String.valueOf(page));
        return call(serviceName, map, bookListType);
    }

    /**
     * Shortcut for one filter key plus the page. For example, getBooksByRank sends rankID and
     * page.
     */
    private List<Book> bookList(String serviceName, String key, String value, int page) throws Exception {
        Map<String, String> map = new HashMap<>();
        map.put(key, value);
        return bookList(serviceName, map, page);
    }

    // ---------------------------------------------------------------- book lists

    /**
     * Books of a category (0 = every category) in one of the search orders
     * (free, new, comments, recommended, realfree).
     */
    public List<Book> getBooksByCategory(int categoryId, String searchType, int page) throws Exception {
        Map<String, String> map = new HashMap<>();
        // categoryID and type are set here, and bookList then adds page.
        map.put("categoryID", String.valueOf(categoryId));
        map.put("type", searchType);
        return bookList("GetBookListByCategory", map, page);
    }

    public List<Book> getBooksBySpecial(String seriesId, int page) throws Exception {
        return bookList("GetBookListBySpecial", "seriesID", seriesId, page);
    }

    public List<Book> getBooksByRank(String rankId, int page) throws Exception {
        return bookList("GetBookListByRank", "rankID", rankId, page);
    }

    public List<Book> getBooksByHotTag(String tagId, int page) throws Exception {
        return bookList("GetBookListByHotTag", "tagID", tagId, page);
    }

    public List<Book> getBooksByAuthor(String authorName, int page) throws Exception {
        return bookList("GetBookListByAuthor", "author", authorName, page);
    }

    public List<Book> getBooksByPartner(String partnerId, int page) throws Exception {
        return bookList("GetBookListByPartner", "partnerID", partnerId, page);
    }

    /**
     * Books by id, ids joined with ","; one id gives the book's details.
     */
    public List<Book> getBooksByIds(String ids) throws Exception {
        // Always sends page 1; no later page is requested for an id list.
        return bookList("GetBookListByIDs", "bookIDs", ids, 1);
    }

    public List<Book> searchBooks(String keyWords, int page) throws Exception {
        return bookList("SearchBooks", "keyWords", keyWords, page);
    }

    /**
     * Books readers of the given book also like.
     */
    public List<Book> getRelatedBooks(String bookId) throws Exception {
        return bookList("GetRelatedBooks", "bookID", bookId, 1);
    }

    /**
     * Books put on a new shelf: the app's built-in books.
     */
    public List<Book> getOpenInitBooks() throws Exception {
        // Sends only page 1, with no filter keys.
        return bookList("GetOpenInitBooks", new HashMap<String, String>(), 1);
    }

    /**
     * Books the user uploaded.
     */
    public List<Book> getUploadedBooks(String userId, String password, int page) throws Exception {
        // Uses the same user id and password keys as the favourite calls.
        return bookList("GetUploadBooks", userParams(userId, password), page);
    }

    // ---------------------------------------------------------------- favourites

    public List<Book> getFavoriteBooks(String userID, String password, int page) throws Exception {
        return bookList("GetFavoriteBooks", userParams(userID, password), page);
    }

    public boolean addFavorite(String bookId, String userId, String password, int type) throws Exception {
        Map<String, String> map = userParams(userId, password);
        map.put("bookID", bookId);
        map.put("type", String.valueOf(type));
        Result<String> result = post(resolveUrl("AddFavorite"), map, stringResultType);
        // True only when the payload is exactly the string 1. Any other value, null included,
        // gives false, while an error status throws instead.
        return "1".equals(checkResult(result).getReturnJSON());
    }

    public boolean removeFavorite(String bookId, String userId, String password) throws Exception {
        Map<String, String> map = userParams(userId, password);
        map.put("bookID", bookId);
        Result<String> result = post(resolveUrl("RemoveFavorite"), map, stringResultType);
        // Same rule as addFavorite: only a payload of 1 counts as removed.
        return "1".equals(checkResult(result).getReturnJSON());
    }

    // ---------------------------------------------------------------- catalog

    public List<Category> getCategories() throws Exception {
        // Lists with no parameters post an empty map. The TypeToken is built on each call because
        // the element type differs from the Book lists.
        return call("GetCategoryList", new HashMap<String, String>(), new TypeToken<Result<List<Category>>>() {
        }.getType());
    }

    public List<Special> getSpecials(int page) throws Exception {
        Map<String, String> map = new HashMap<>();
        map.put("page", String.valueOf(page));
        // Specials are paged like books, but the page is added here because bookList only reads
        // Book lists.
        return call("GetSpecialList", map, new TypeToken<Result<List<Special>>>() {
        }.getType());
    }

    public List<Rank> getRanks() throws Exception {
        return call("GetRankList", new HashMap<String, String>(), new TypeToken<Result<List<Rank>>>() {
        }.getType());
    }

    public List<Comments> getComments(String bookId, int page, int pageSize) throws Exception {
        Map<String, String> map = new HashMap<>();
        map.put("bookID", bookId);
        map.put("page", String.valueOf(page));
        // Unlike the book lists, the page size is sent too, both as decimal strings.
        map.put("pageSize", String.valueOf(pageSize));
        return call("GetComments", map, new TypeToken<Result<List<Comments>>>() {
        }.getType());
    }

    public AdvertLocation getAdvertLocation() throws Exception {
        // The payload is a single object, not a list.
        return call("GetAdvertLocation", new HashMap<String, String>(), new TypeToken<Result<AdvertLocation>>() {
        }.getType());
    }

    // ---------------------------------------------------------------- configuration

    public ConfigInfo getConfigInfo() throws Exception {
        return call("GetConfigInfo", new HashMap<String, String>(), new TypeToken<Result<ConfigInfo>>() {
        }.getType());
    }

    /**
     * Host prefixes of the download servers ("d", ...), see {@link #resolveRandomHostUrl(String)}.
     */
    public List<String> getHosts() throws Exception {
        // The host list is returned exactly as the server sends it.
        return call("GetHosts", new HashMap<String, String>(), new TypeToken<Result<List<String>>>() {
        }.getType());
    }

    public CloundInfo getCloundInfo() throws Exception {
        return call("GetCloundInfo", new HashMap<String, String>(), new TypeToken<Result<CloundInfo>>() {
        }.getType());
    }

    /**
     * The latest client version: keys "CurrentVer", "CurrentVerDesc" and "CurrentVerURL".
     */
    public HashMap<String, String> getUpdateInfo() throws Exception {
        // The payload is parsed as a string map, so every value, the version included, arrives as
        // text.
        return call("GetUpdateInfo", new HashMap<String, String>(), new TypeToken<Result<HashMap<String, String>>>() {
        }.getType());
    }

    /**
     * The update channel: 1 = the store's own update check, 2 = the update SDK.
     */
    public int getUpdateChannel() throws Exception {
        Integer channel = call("GetUpdateChannel", new HashMap<String, String>(), new TypeToken<Result<Integer>>() {
        }.getType());
        // A null payload falls back to 1, the store's own update check.
        return channel == null ? 1 : channel;
    }

    /**
     * XPath of each uploader site, used to extract the text of chapters that have a source URL.
     */
    public List<XPathModel> getXPathList() throws Exception {
        return call("GetXPathList", new HashMap<String, String>(), new TypeToken<Result<List<XPathModel>>>() {
        }.getType());
    }

    // ---------------------------------------------------------------- purchases

    /**
     * Buys a whole file book for gold; a refusal for too little gold throws
     * {@link GoldCoinTooLittleException}.
     *
     * @return the user's gold left
     */
    public float buyBook(String bookId, String userName, String password, float price) throws Exception {
        Map<String, String> map = userParams(userName, password);
        map.put("bookID", bookId);
        map.put("price", String.valueOf(price));
        Result<String> result = post(resolveUrl("BuyBook"), map, stringResultType);
        String gold = checkResult(result).getReturnJSON();
        // A blank or missing payload gives 0. Otherwise the trimmed text is parsed as a float, so
        // " 12.5" gives 12.5, and text that is not a number throws NumberFormatException.
        return gold == null || gold.trim().length() == 0 ? 0 : Float.parseFloat(gold.trim());
    }

    // ---------------------------------------------------------------- online chapters

    /**
     * Every chapter of an online book in order, volume headers (type 1) included.
     */
    public List<OnLineChapterInfo> getChapterInfoList(String bookId) throws Exception {
        Map<String, String> map = new HashMap<>();
        map.put("bookID", bookId);
        // The whole chapter list comes back in one call, with no page parameter.
        return call("GetChapterList", map, new TypeToken<Result<List<OnLineChapterInfo>>>() {
        }.getType());
    }

    /**
     * Chapters added or changed after the given chapter order and update time; extendInfo "type"
     * tells how to merge them: "add" (or blank), "replace" or "replaceAll".
     */
    public Result<List<OnLineChapterInfo>> getUpdatedChapterInfoList(String bookId, int lastOrder, String lastUpdateTime) throws Exception {
        Map<String, String> map = new HashMap<>();
        map.put("bookID", bookId);
        map.put("lastOrder", String.valueOf(lastOrder));
        map.put("lastUpdateTime", lastUpdateTime);
        // The Result is returned whole after checkResult, not just returnJSON, so the caller can
        // read the merge type from extendInfo next to the list.
        Result<List<OnLineChapterInfo>> result = post(resolveUrl("GetUpdatedChapterList"), map,
                new TypeToken<Result<List<OnLineChapterInfo>>>() {
                }.getType());
        return checkResult(result);
    }

    /**
     * The text of a chapter. A free chapter, or any chapter when freeFlag is set and the book is
     * limited-free, is given to anyone; another chapter only to a user who bought it.
     */
    public OnLineChapterContent getChapterContent(String userName, String chapterId, String accessToken,
                                                  boolean freeFlag, String bookId) throws Exception {
        // The access token travels under the password key from userParams, and freeFlag is sent as
        // 1 or 0.
        Map<String, String> map = userParams(userName, accessToken);
        map.put("bookID", bookId);
        map.put("chapterID", chapterId);
        map.put("free", freeFlag ? "1" : "0");
        return call("GetChapterContent", map, new TypeToken<Result<OnLineChapterContent>>() {
        }.getType());
    }

    /**
     * Buys count chapters from startChapterId ("-1" = from the first priced chapter not bought,
     * "-2"/"-3" = from the first priced chapter), at coin gold in all (or per chapter at the
     * book's discount price when discount is set). Returns the gold taken and the chapters' text.
     */
    public OnLineBuyResult buyChapters(String bookId, String userName, String accessToken, String startChapterId,
                                       int count, int coin, boolean discount) throws Exception {
        Map<String, String> map = userParams(userName, accessToken);
        map.put("bookID", bookId);
        // The start chapter id is sent as given, special negative values included. The discount
        // flag is sent as 1 or 0.
        map.put("chapterID", startChapterId);
        map.put("count", String.valueOf(count));
        map.put("coin", String.valueOf(coin));
        map.put("discount", discount ? "1" : "0");
        return call("BuyChapters", map, new TypeToken<Result<OnLineBuyResult>>() {
        }.getType());
    }

    /**
     * Ids of the chapters of a book the user bought.
     */
    public List<String> getBoughtChapterIds(String bookId, String userName) throws Exception {
        Map<String, String> map = new HashMap<>();
        // Only the user id is sent, with no password or token, unlike the other user calls.
        map.put("BookStore_uID", userName);
        map.put("bookID", bookId);
        return call("GetBoughtChapterIDs", map, new TypeToken<Result<List<String>>>() {
        }.getType());
    }

    /**
     * The batch-buy choices from a start chapter: ID is the chapter count (0 = the rest of the
     * book), coin the price, name the last chapter bought.
     */
    public List<OnLineBatchChapterConfig> getBatchChapterConfigs(String bookId, String startChapterId) throws Exception {
        Map<String, String> map = new HashMap<>();
        map.put("bookID", bookId);
        // The start chapter id is sent unchanged, as in buyChapters.
        map.put("chapterID", startChapterId);
        return call("GetBatchChapterConfig", map, new TypeToken<Result<List<OnLineBatchChapterConfig>>>() {
        }.getType());
    }
}
