/*
 * Keeps a local JSON copy of the uploader XPath list at PathUtil.getXpathDataPath and looks
 * uploaders up in it. Running the task fetches the whole list from BookService and rewrites the
 * file. The static loadXPathModel serves callers outside a task: it tries the file through
 * readXPathList and falls back to fetchXPathList, which also refreshes the file. Both paths use
 * findXPathModel, a case-insensitive match on the user name.
 */
package com.pelverix.task.online;

import android.content.Context;

import com.core.sdk.utils.GsonUtil;
import com.core.sdk.utils.IOUtil;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.http.BookService;
import com.pelverix.model.XPathModel;
import com.pelverix.util.PathUtil;

import java.io.File;
import java.lang.reflect.Type;
import java.util.List;

/**
 * Loads the XPath of each uploader site from the server and keeps the list in the xpath file.
 * loadXPathModel reads that file first and asks the server only when the uploader is not in it.
 */
public class GetXPathListTask extends BaseRoboAsyncTask {

    @Inject
    BookService bookService;

    public GetXPathListTask(Context context) {
        super(context);
    }

    @Override
    protected Object computeResult() throws Exception {
        // The result is the fetched list, which may be null or empty, not a single model.
        return fetchXPathList(bookService);
    }

    /**
     * Returns the XPath model of the uploader, or null when the server does not know it either.
     */
    public static XPathModel loadXPathModel(BookService bookService, String userName) throws Exception {
        XPathModel model = findXPathModel(readXPathList(), userName);
        if (model == null) {
            // A miss in the file, including a missing or unreadable file, costs one server call,
            // and that call rewrites the file for the next lookup.
            model = findXPathModel(fetchXPathList(bookService), userName);
        }
        return model;
    }

    private static List<XPathModel> fetchXPathList(BookService bookService) throws Exception {
        List<XPathModel> list = bookService.getXPathList();
        // Only a non-empty reply is saved, so a null or empty reply leaves the previous file in
        // place. A failed save is only logged, and the list is still returned.
        if (list != null && list.size() > 0) {
            try {
                IOUtil.saveFileForText(PathUtil.getXpathDataPath(), GsonUtil.getGson().toJson(list));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * A missing or unreadable file gives null; an unreadable one is deleted.
     */
    private static List<XPathModel> readXPathList() {
        File file = new File(PathUtil.getXpathDataPath());
        if (!file.exists() || file.length() == 0) {
            return null;
        }
        try {
            // The anonymous TypeToken subclass keeps the generic List<XPathModel> type, so Gson
            // builds XPathModel elements rather than maps.
            Type type = new TypeToken<List<XPathModel>>() {
            }.getType();
            return GsonUtil.getGson().fromJson(IOUtil.getFileForText(file.getAbsolutePath()), type);
        } catch (Exception e) {
            // With the bad file deleted, the next loadXPathModel call goes to the server and
            // writes a new file.
            IOUtil.deleteFile(file);
            return null;
        }
    }

    private static XPathModel findXPathModel(List<XPathModel> list, String userName) {
        if (list == null || userName == null) {
            return null;
        }
        for (XPathModel model : list) {
            // Null entries are skipped and the first match wins, so "UserA" finds an entry stored
            // as "usera".
            if (model != null && userName.equalsIgnoreCase(model.getUserName())) {
                return model;
            }
        }
        return null;
    }
}
