/*
 * Brings a book's chapter list up to date. It starts from the list
 * DownloadOnLineFreeBookTask.loadChapterList returns and asks BookService for changes after the
 * last chapter's order and the stored last-update time. The reply is merged according to the type
 * given in its extend info. The book's latest chapter order, the update record and, when needed,
 * the list file are then saved, and the merged list is returned.
 */
package com.pelverix.task.online;

import android.content.Context;

import com.core.sdk.utils.DateUtil;
import com.core.sdk.utils.GsonUtil;
import com.core.sdk.utils.IOUtil;
import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.BookDao;
import com.pelverix.db.ChapterUpdateRecordDao;
import com.pelverix.http.BookService;
import com.pelverix.model.Book;
import com.pelverix.model.ChapterUpdateRecord;
import com.pelverix.model.OnLineChapterInfo;
import com.pelverix.model.Result;
import com.pelverix.util.PathUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 获取更新的章节信息
 */
public class GetChapterInfoListByUpdateTask extends BaseRoboAsyncTask {


    @Inject
    BookService bookService;

    @Inject
    BookDao bookDao;

    @Inject
    ChapterUpdateRecordDao chapterUpdateRecordDao;

    private final Book book;

    public GetChapterInfoListByUpdateTask(Context context, Book book) {
        super(context);
        this.book = book;
    }

    @Override
    protected Object computeResult() throws Exception {
        return fetchChapterUpdates();
    }


    protected List<OnLineChapterInfo> fetchChapterUpdates() throws Exception {
        String bookId = book.getBookID();
        List<OnLineChapterInfo> chapterInfos = DownloadOnLineFreeBookTask.loadChapterList(bookId);

        OnLineChapterInfo lastChapterInfo = null;
        // With no chapters, an order-0 placeholder asks the server for the list from the start;
        // the placeholder is never added to the list.
        if (null == chapterInfos || chapterInfos.size() == 0) {
            chapterInfos = new ArrayList<OnLineChapterInfo>();
            lastChapterInfo = new OnLineChapterInfo();
            lastChapterInfo.setBookId(bookId);
            lastChapterInfo.setOrder(0);
        } else {//有数据，取最后一章的order
            lastChapterInfo = chapterInfos.get(chapterInfos.size() - 1);
        }
        int originSize = chapterInfos.size();

        ChapterUpdateRecord updateRecord = chapterUpdateRecordDao.getRecord(bookId);
        // The last-update time is sent to the server formatted as yyyy-MM-dd HH:mm:ss.
        String lastUpdateTimeStr = DateUtil.formatDate(updateRecord.getLastUpdateTime(), "yyyy-MM-dd HH:mm:ss");

        Result<List<OnLineChapterInfo>> result = bookService.getUpdatedChapterInfoList(bookId, lastChapterInfo.getOrder(), lastUpdateTimeStr);
        List<OnLineChapterInfo> updateChapterInfos = result.getReturnJSON();
        // No updates: only the book's latest order is saved, and the update time is not advanced.
        if (null == updateChapterInfos || updateChapterInfos.size() == 0) {
            book.setLastUpdateChapterOrder(lastChapterInfo.getOrder());
            bookDao.saveBook(book);
            return chapterInfos;//服务端没有返回更新信息，直接返回
        }
        Map<String, String> extendInfo = result.getExtendInfo();
        String updateTypeStr = null;
        if (extendInfo != null && extendInfo.size() > 0) {
            if (extendInfo.containsKey("type")) {
                updateTypeStr = extendInfo.get("type");
            }
        }
        // A missing or blank type defaults to add; matching ignores case and surrounding spaces.
        if (null == updateTypeStr || updateTypeStr.trim().length() == 0) {
            updateTypeStr = "add";
        }
        updateTypeStr = updateTypeStr.trim();
        // add appends in reply order. replace keys by chapter ID, so an updated chapter overwrites
        // its entry in place and new IDs go at the end; for example, [a,b,c] with updates [b',d]
        // gives [a,b',c,d]. replaceAll discards the old list, and any other type leaves it
        // unchanged.
        if ("add".equalsIgnoreCase(updateTypeStr)) {
            chapterInfos.addAll(updateChapterInfos);
        } else if ("replace".equalsIgnoreCase(updateTypeStr)) {
            LinkedHashMap<String, OnLineChapterInfo> base = new LinkedHashMap<String, OnLineChapterInfo>();
            for (OnLineChapterInfo onLineChapterInfo : chapterInfos) {
                onLineChapterInfo.setBookId(bookId);
                base.put(onLineChapterInfo.getId(), onLineChapterInfo);
            }
            for (OnLineChapterInfo onLineChapterInfo : updateChapterInfos) {
                base.put(onLineChapterInfo.getId(), onLineChapterInfo);
            }
            if (base.size() > 0) {
                chapterInfos.clear();
                chapterInfos.addAll(base.values());
            }
        } else if ("replaceAll".equalsIgnoreCase(updateTypeStr)) {
            chapterInfos.clear();
            chapterInfos.addAll(updateChapterInfos);
        }
        // Still empty, for example after an unrecognized type on a book with no chapters: null is
        // returned and nothing is saved.
        if (null == chapterInfos || chapterInfos.size() == 0) {
            return null;
        }
        try {
            // The update time advances only after a non-empty merge; a failed save is ignored.
            updateRecord.setLastUpdateTime(System.currentTimeMillis());
            chapterUpdateRecordDao.saveRecord(updateRecord);
        } catch (Exception e) {

        }

        // The last entry's order becomes the book's latest chapter order.
        lastChapterInfo = chapterInfos.get(chapterInfos.size() - 1);
        book.setLastUpdateChapterOrder(lastChapterInfo.getOrder());
        bookDao.saveBook(book);
        // The list file is rewritten when the merged list has more entries than at the start, and
        // after a replace of any size, so replaced chapters are kept as the update time advances.
        if (chapterInfos.size() > originSize || !"add".equalsIgnoreCase(updateTypeStr)) {
            try {
                // The list written here is the filtered list from loadChapterList plus the
                // server's entries, so type-1 chapters in the old file are not kept.
                IOUtil.saveFileForText(PathUtil.getChapterInfoListPath(bookId), GsonUtil.getGson().toJson(chapterInfos));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return chapterInfos;
    }

}
