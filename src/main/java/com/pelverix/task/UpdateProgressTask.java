/*
 * Runs the same upload-and-merge progress sync as the automatic task, but for the account supplied
 * by AccountAuthenticatedTask, with no once-per-day check and with the password from getPassword.
 * Local records for known, non-imported books not keyed by their MD5 id are stored as params and
 * sent to UserService.updateProgress with the stored last sync timestamp. The new timestamp is
 * saved before the server records are applied. A server record overwrites local progress only when
 * its total percent is at least the local one, but its param is stored either way.
 */
package com.pelverix.task;

import android.accounts.Account;
import android.content.Context;

import com.core.sdk.utils.DateUtil;
import com.google.inject.Inject;
import com.pelverix.account.AccountAuthenticatedTask;
import com.pelverix.core.ReadRecord;
import com.pelverix.db.BookDao;
import com.pelverix.db.ProgressSyncDateDao;
import com.pelverix.db.ReadRecordDao;
import com.pelverix.db.UpdateProgressParamDao;
import com.pelverix.db.UserDao;
import com.pelverix.http.UserService;
import com.pelverix.model.Book;
import com.pelverix.model.ProgressSyncDate;
import com.pelverix.model.UpdateProgressParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UpdateProgressTask extends AccountAuthenticatedTask<List<UpdateProgressParam>> {

    @Inject
    ReadRecordDao readRecordDao;
    @Inject
    BookDao bookDao;
    @Inject
    UpdateProgressParamDao updateProgressParamDao;
    @Inject
    ProgressSyncDateDao progressSyncDateDao;
    @Inject
    UserDao userDao;
    @Inject
    UserService userService;
    /**
     * Empty until a sync gets past the server call; then holds the new "yyyy-MM-dd HH:mm:ss"
     * timestamp.
     */
    private String lastUpdateDate ="";

    public UpdateProgressTask(Context context) {
        super(context);
    }

    @Override
    protected List<UpdateProgressParam> runWithAccount(Account account) throws Exception {

        return syncProgress(account);
    }

    /**
     * The account is dereferenced immediately, so it must not be null.
     */
    protected List<UpdateProgressParam> syncProgress(Account account) throws Exception {

        String loginName=account.name;
        //获取所有本地阅读记录
        List<ReadRecord> readRecords=readRecordDao.getAllRecords();
        List<UpdateProgressParam> needUpdateRecords = new ArrayList<UpdateProgressParam>();

        for(ReadRecord record : readRecords) {
            // Null records and blank book ids are skipped before any lookup.
            if(record==null){
                continue;
            }
            String bookId=record.getBookId();
            if(bookId==null||bookId.trim().length()==0){
                continue;
            }
            Book book = null;
            // A failing book lookup is treated like a missing book, so one bad record does not
            // stop the sync.
            try{
                book=this.bookDao.getBookById(bookId);
            }catch(Exception e){
                e.printStackTrace();
            }
            if (book != null) {
                if(book.isImportedBook()){//导入书籍过滤
                    continue;
                }
                //md5书籍过滤
                if (book.getBookID().equalsIgnoreCase(book.getMd5BookId())) {
                    continue;
                }
                UpdateProgressParam updateProgressParam=new UpdateProgressParam(record.getBookId(),record.getChapter(),record.getPerInChapter(),record.getTotalPercent(),record.getRecordDate());
                updateProgressParam.setBookTitle(book.getBookTitle());
                updateProgressParam.setBookAuthor(book.getBookAuthor());
                updateProgressParam.setBookCoverURL(book.getBookCoverURL());
                updateProgressParam.setEbookURL(book.getBookURL());
                updateProgressParam.setBookSize(book.getBookSize());
                updateProgressParam.setBookScore((int) book.getBookScore());
                updateProgressParam.setBookid(book.getBookID());
                needUpdateRecords.add(updateProgressParam);
            }
        }
        //合并需要同步记录
        for(UpdateProgressParam updateProgressParam : needUpdateRecords) {
            // The sid is book id plus login name, the same formula used for the server records
            // below.
            updateProgressParam.setSid(updateProgressParam.getBookid() + loginName);
            updateProgressParam.setUserId(loginName);
            updateProgressParamDao.saveParam(updateProgressParam);
        }


        String pwd = this.getPassword();

        // Checked only after the params are saved, so they stay stored even when the password is
        // missing.
        if (pwd == null || pwd.trim().length() == 0) {
            throw new Exception("请重新登录");
        }

        ProgressSyncDate progressSyncDate=progressSyncDateDao.getSyncDate(loginName);
        // This local shadows the field; the field is set only below, from the new timestamp.
        String lastUpdateDate=progressSyncDate.getLastUpdateDate();
        // Sends the stored timestamp, possibly null on the first sync, with the filtered local
        // params.
        List<UpdateProgressParam> serverNeedRecords=userService.updateProgress(needUpdateRecords,loginName,lastUpdateDate,pwd);

        //更新同步时间
        progressSyncDate.setLastUpdateDate(DateUtil.formatDate(System.currentTimeMillis(),"yyyy-MM-dd HH:mm:ss"));

        this.lastUpdateDate=progressSyncDate.getLastUpdateDate();

        // Persisted before the server records are applied; per-record errors below do not undo it.
        progressSyncDateDao.saveSyncDate(progressSyncDate);

        //服务器最新进度处理
        if(serverNeedRecords!=null&&serverNeedRecords.size()>0){
            // Reversing makes the server's first entry for a duplicated book the last one
            // processed.
            Collections.reverse(serverNeedRecords);
            // Acts as a set of local book ids; the null values are never read.
            Map<String, ReadRecord> bookIndexMap = new HashMap<String, ReadRecord>();
            for (ReadRecord rr : readRecords) {
                rr.setUserId(loginName);
                bookIndexMap.put(rr.getBookId(), null);
            }
            for(UpdateProgressParam updateProgressParam : serverNeedRecords) {
                try {
                    ReadRecord readRecord = null;
                    if (!bookIndexMap.containsKey(updateProgressParam.getBookid())) {
                        readRecord = ReadRecord.create(updateProgressParam.getBookid());
                    }else{
                        readRecord = readRecordDao.getRecord(updateProgressParam.getBookid());
                    }

                    // Equal or higher server progress wins: local 0.4 against server 0.6 is
                    // replaced, while against server 0.3 the local record is kept.
                    if(readRecord.getTotalPercent()<=updateProgressParam.getTotalPercent()) {
                        readRecord.setBookId(updateProgressParam.getBookid());
                        readRecord.setChapter(updateProgressParam.getChapter());
                        readRecord.setUserId(loginName);
                        readRecord.setPageIndex(-1);
                        readRecord.setTotalPercent(updateProgressParam.getTotalPercent());
                        readRecord.setPerInChapter(updateProgressParam.getPerInChapter());
                        readRecordDao.saveRecord(readRecord);
                    }
                    // The param is stored even when the local record was kept, so the stored
                    // params reflect the server value.
                    updateProgressParam.setSid(updateProgressParam.getBookid() + loginName);
                    updateProgressParam.setUserId(loginName);
                    updateProgressParamDao.saveParam(updateProgressParam);
                } catch (Exception e) {
                    // A failing record is printed and skipped; the others continue.
                    e.printStackTrace();
                }
            }
        }

        List<UpdateProgressParam> updateProgressParams = this.updateProgressParamDao.getParams(loginName);

        // All params for the user, local and server-sent, in reverse DAO order.
        Collections.reverse(updateProgressParams);

        return updateProgressParams;
    }

    public String getLastUpdateDate() {
        return lastUpdateDate;
    }
}
