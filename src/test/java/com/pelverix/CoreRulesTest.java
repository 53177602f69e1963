/*
 * Checks the storage and path rules the screens depend on. Rows are built by the small factories
 * at the end and read back through the DAOs, the book-key helpers and PathUtil. Several saves
 * reuse a key on purpose, to show that a later save replaces the row and to fix the order lists
 * come back in. The path test stores a new root folder before calling resolveBasePath, and calls
 * it again after deleting that folder.
 */
package com.pelverix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelverix.core.ReadRecord;
import com.pelverix.db.BookDao;
import com.pelverix.db.ChapterUpdateRecordDao;
import com.pelverix.db.ProgressSyncDateDao;
import com.pelverix.db.ReadRecordDao;
import com.pelverix.db.RechargeRecordDao;
import com.pelverix.db.UpdateProgressParamDao;
import com.pelverix.db.UserDao;
import com.pelverix.http.BookService;
import com.pelverix.model.Book;
import com.pelverix.model.RechargeRecord;
import com.pelverix.model.UpdateProgressParam;
import com.pelverix.model.User;
import com.pelverix.task.BookDownloadRoboTask;
import com.pelverix.util.PathUtil;
import com.pelverix.util.ShareRefrenceUtil;
import com.pelverix.util.old.Utilities;
import com.pelverix.util.old.YLEncryption;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Rules of the app's core that the screens rest on: the DAOs' queries, the book key shared by the
 * download and the reader, and PathUtil's paths.
 */
public class CoreRulesTest extends AppTestBase {

    /**
     * Takes the first book BookService returns for the id. The tests pass only ids they expect to
     * exist, and get(0) throws on an empty list.
     */
    private static Book book(String id) throws Exception {
        return new BookService().getBooksByIds(id).get(0);
    }

    @Test
    public void daoRowsAreReplacedByTheirKeyAndListedInSaveOrder() {
        BookDao books = new BookDao();
        books.saveBook(shelfBook("1001", "旧名"));
        books.saveBook(shelfBook("1002", "乙"));
        // Id 1001 is saved a second time with a new title. The count stays 2 and the later title
        // is read back, so saveBook replaces by book id instead of adding a row.
        books.saveBook(shelfBook("1001", "新名"));
        List<Book> shelf = books.getAllBooks(); // the last saved first
        assertEquals(2, shelf.size());
        // 1001 heads the list because its second save is the latest, even though 1002 was saved
        // after its first save.
        assertEquals("1001", shelf.get(0).getBookID());
        assertEquals("新名", books.getBookById("1001").getBookTitle());
        // An id that was never saved reads as null, not as an empty Book.
        assertNull(books.getBookById("1003"));
        ReadRecordDao reads = new ReadRecordDao();
        reads.saveRecord(record("1001", 1));
        reads.saveRecord(record("1002", 2));
        reads.saveRecord(record("1001", 5));
        List<ReadRecord> all = reads.getAllRecords(); // the oldest saved first
        assertEquals(2, all.size());
        // Read records come in the opposite order. The replacing save of 1001 puts it after 1002,
        // and it carries chapter 5 from that save.
        assertEquals("1002", all.get(0).getBookId());
        assertEquals(5, all.get(1).getChapter());
        UpdateProgressParamDao params = new UpdateProgressParamDao();
        params.saveParam(param("1001_u1", "u1", 10));
        params.saveParam(param("1002_u1", "u1", 20));
        // Sid 1001_u1 is saved twice. getParams returns two rows, with the later percent 50 in
        // second place, so params are keyed by sid and ordered like read records.
        params.saveParam(param("1001_u1", "u1", 50));
        List<UpdateProgressParam> mine = params.getParams("u1");
        assertEquals(2, mine.size());
        assertEquals("1001_u1", mine.get(1).getSid());
        assertEquals(50f, mine.get(1).getTotalPercent(), 0f);
        // what was never saved reads as its start value
        assertEquals(0, new ChapterUpdateRecordDao().getRecord("2001").getLastUpdateTime());
        assertEquals(ProgressSyncDateDao.NEVER_SYNCED, new ProgressSyncDateDao().getSyncDate("u1").getLastUpdateDate());
    }

    @Test
    public void daoUserQueriesSelectOneUserIgnoringCase() {
        UserDao users = new UserDao();
        for (String id : new String[]{"Reader1", "reader2"}) {
            User u = new User();
            u.setUserID(id);
            users.saveUser(u);
        }
        // Looking up READER1 finds Reader1 and returns the id as it was saved. Matching ignores
        // case, but the stored id keeps its own case.
        assertEquals("Reader1", users.getUser("READER1").getUserID());
        // Deleting with a lowercase id removes Reader1 and leaves reader2, so delete also matches
        // one user ignoring case.
        users.deleteUser("reader1");
        assertNull(users.getUser("Reader1"));
        assertEquals("reader2", users.getUser("reader2").getUserID());
        users.deleteAll();
        assertNull(users.getUser("reader2"));
        RechargeRecordDao orders = new RechargeRecordDao();
        orders.saveRechargeRecord(order("o1", "u1", 1, 0, 1000));
        // o2 is settled, so it is left out of the status map checked below.
        orders.saveRechargeRecord(order("o2", "u1", 4, RechargeRecordDao.NOTICE_STATUS_SETTLED, 3000));
        // o3 belongs to U1 in upper case and still counts for u1, while o4 of u2 never appears.
        orders.saveRechargeRecord(order("o3", "U1", 4, 1, 2000));
        orders.saveRechargeRecord(order("o4", "u2", 1, 0, 500));
        // The list is ordered by createTime: o2 (3000), then o3 (2000), then o1 (1000).
        List<String> ids = new ArrayList<>();
        for (RechargeRecord r : orders.getRecords("u1")) {
            ids.add(r.getOrderId());
        }
        assertEquals(Arrays.asList("o2", "o3", "o1"), ids); // newest first
        // the orders still to check: not settled, oldest first, with their pay channel
        assertEquals("{o1=1, o3=4}", orders.getOrderStatusMap("u1").toString());
    }

    @Test
    public void bookKeyIsStoredUnderTheFileNameOfItsUrl() throws Exception {
        Book txt = book("1001");
        String key = BookDownloadRoboTask.requestBookKey(txt); // GetCover2, saved under the book URL
        // Only a lower bound on the trimmed length is checked. The key's content is compared only
        // between the places it is stored.
        assertTrue(key.trim().length() >= 100);
        assertEquals(key.trim(), Utilities.readBookKey(txt.getBookURL()));
        // the full URL (any case, with a query) and the downloaded file find the same key
        assertEquals(key.trim(), Utilities.readBookKey("https://d.bookhub.example/GoodBooks/BOOKS/1001.YLTXT?x=1"));
        // The same key is also found from the encrypted file path of the book.
        assertEquals(key.trim(), YLEncryption.readFileKey(YLEncryption.getEncryptedPath(txt)));
        // No key was ever requested for book 1003, so its URL reads as null.
        assertNull(Utilities.readBookKey(book("1003").getBookURL()));
        // a blank key is not saved; a new one replaces the old
        assertFalse(Utilities.saveBookKey("  ", txt.getBookURL()));
        // The blank save returned false and left the earlier key in place.
        assertEquals(key.trim(), Utilities.readBookKey(txt.getBookURL()));
        assertTrue(Utilities.saveBookKey(" other-key ", txt.getBookURL()));
        // The key was saved with spaces around it and is read back trimmed.
        assertEquals("other-key", Utilities.readBookKey(txt.getBookURL()));
    }

    @Test
    public void pathsFollowTheChosenDownloadFolder() throws Exception {
        File chosen = new File(RuntimeEnvironment.getApplication().getFilesDir(), "card2");
        // mkdirs must create the folder fresh, so the test fails if the folder already exists.
        assertTrue(chosen.mkdirs());
        ShareRefrenceUtil.setAppRootDir(chosen.getPath());
        // resolveBasePath runs after the root is stored, so every path below is derived from the
        // chosen folder.
        PathUtil.resolveBasePath(RuntimeEnvironment.getApplication());
        PathUtil.createDirectories();
        // Every path, whether a static field or a getter, must sit below the chosen folder plus
        // AIReader/.
        String base = chosen.getPath() + "/AIReader/";
        Book txt = book("1001");
        for (String p : new String[]{PathUtil.getRootDir(), PathUtil.getCacheDir(), PathUtil.getKeyDir(),
                PathUtil.getConfDir(), PathUtil.databasePath, PathUtil.getBooksUnzipDir(), PathUtil.coverDir,
                PathUtil.tempDir, PathUtil.tempCoverDir, PathUtil.fontsDir, PathUtil.splashDir,
                PathUtil.getWallpaperPath(), PathUtil.getXpathDataPath(), PathUtil.getTxtBookPath(txt),
                PathUtil.getOnlineBookFilePath("2001", "2001_chapter_1")}) {
            // The path is passed as the failure message, so a failing run names the path that left
            // the folder.
            assertTrue(p, p.startsWith(base));
        }
        assertTrue(new File(PathUtil.getKeyDir()).isDirectory());
        // Only the parent of the folder for book 2001 has to exist, not the book folder itself.
        assertTrue(new File(PathUtil.getOnlineBookDir("2001")).getParentFile().isDirectory());
        // a chosen folder that is gone gives way to the first writable mount point
        FileUtils.deleteDirectory(chosen);
        PathUtil.resolveBasePath(RuntimeEnvironment.getApplication());
        assertFalse(PathUtil.getKeyDir().startsWith(chosen.getPath()));
        // The fallback is also stored as the app root, so getAppRootDir afterwards names the new
        // base.
        assertTrue(PathUtil.getKeyDir().startsWith(ShareRefrenceUtil.getAppRootDir()));
    }

    private static Book shelfBook(String id, String title) {
        Book b = new Book();
        b.setBookID(id);
        b.setBookTitle(title);
        b.setBookFormat("TXT");
        return b;
    }

    private static ReadRecord record(String bookId, int chapter) {
        ReadRecord r = ReadRecord.create(bookId);
        r.setChapter(chapter);
        return r;
    }

    private static UpdateProgressParam param(String sid, String user, float percent) {
        UpdateProgressParam p = new UpdateProgressParam(sid.substring(0, 4), 1, 0f, percent, "2020-01-01 10:00:00");
        p.setSid(sid);
        p.setUserId(user);
        return p;
    }

    private static RechargeRecord order(String id, String user, int channel, int status, long time) {
        RechargeRecord r = new RechargeRecord();
        r.setOrderId(id);
        r.setUserId(user);
        r.setPayChannel(channel);
        r.setNoticeStatus(status);
        r.setCreateTime(time);
        return r;
    }
}
