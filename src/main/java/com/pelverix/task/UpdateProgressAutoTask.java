/*
 * Uploads local reading progress for the first device account and merges the progress the server
 * sends back, at most once per calendar day unless forced. syncProgress first builds
 * UpdateProgressParam entries from ReadRecordDao records whose book is known, not imported and not
 * keyed by its MD5 id. It stores them per book and user, then calls UserService.updateProgress
 * with the previous sync timestamp and the account password. It saves the new timestamp before
 * writing the server's records into ReadRecordDao and UpdateProgressParamDao, and returns every
 * stored param for the user in reverse DAO order.
 */
package com.pelverix.task;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.core.sdk.core.LogUtil;
import com.core.sdk.utils.DateUtil;
import com.google.inject.Inject;
import com.pelverix.account.AccountUtils;
import com.pelverix.base.BaseRoboAsyncTask;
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

/**
 * 同步读书进度
 **/
public class UpdateProgressAutoTask extends BaseRoboAsyncTask<List<UpdateProgressParam>> {
    @Inject
    ReadRecordDao readRecordDao;
    @Inject
    UpdateProgressParamDao updateProgressParamDao;
    @Inject
    BookDao bookDao;
    @Inject
    ProgressSyncDateDao progressSyncDateDao;
    @Inject
    UserService userService;
    @Inject
    UserDao userDao;
    /**
     * Timestamp of this run's sync in "yyyy-MM-dd HH:mm:ss" form. It stays empty when the run
     * returns early or fails before the server call returns.
     */
    private String lastUpdateDate ="";
    /**
     * When true, the once-per-day check is skipped.
     */
    boolean force = false;


    public UpdateProgressAutoTask(Context context,boolean force) {
        super(context);
        this.force=force;
    }

    /**
     * Returns null when there is no account or when a sync already ran today. Throws when no
     * password can be found.
     */
    protected List<UpdateProgressParam> syncProgress() throws Exception {
        AccountManager accountManager = AccountManager.get(getContext());
        Account[] accounts = AccountUtils.getAccounts(accountManager);
        Account account = null;
        if (accounts != null && accounts.length > 0) {
            // Only the first account is used, even when several exist.
            account = accounts[0];
        }
        if (account == null) {
            return null;
        }


        String loginName=account.name;


        // The result is dereferenced at once, so getSyncDate must return an object even before the
        // first sync.
        ProgressSyncDate progressSyncDate=progressSyncDateDao.getSyncDate(loginName);
        String lastUpdateDateStr = progressSyncDate.getLastUpdateDate();

        if(!this.force){
            String currDayStr= DateUtil.formatDate(System.currentTimeMillis(),"yyyy-MM-dd");
            // The stored value is written with a date-and-time pattern, so its leading
            // "yyyy-MM-dd" part is the day, and startsWith matches any sync earlier today. A null
            // stored value (never synced) lets the sync go ahead.
            if(lastUpdateDateStr!=null&&lastUpdateDateStr.startsWith(currDayStr)){
                LogUtil.w(tag,"今天已经自动同步过了");
                return null;
            }
        }

        //获取所有本地阅读记录
        List<ReadRecord> readRecords=readRecordDao.getAllRecords();
        List<UpdateProgressParam> needUpdateRecords = new ArrayList<UpdateProgressParam>();

        for(ReadRecord record : readRecords) {
            // Records whose book is not found locally are silently skipped.
            Book book = this.bookDao.getBookById(record.getBookId());
            if (book != null) {
                if(book.isImportedBook()){//导入书籍过滤
                    continue;
                }
                //md5书籍过滤
                if (book.getBookID().equalsIgnoreCase(book.getMd5BookId())) {
                    continue;
                }
                // Progress comes from the local record and descriptive fields come from the Book.
                // UpdateProgressParamLoadTask later rebuilds Book objects from these stored fields
                // alone.
                UpdateProgressParam updateProgressParam=new UpdateProgressParam(record.getBookId(),record.getChapter(),record.getPerInChapter(),record.getTotalPercent(),record.getRecordDate());
                updateProgressParam.setBookTitle(book.getBookTitle());
                updateProgressParam.setBookAuthor(book.getBookAuthor());
                updateProgressParam.setBookCoverURL(book.getBookCoverURL());
                updateProgressParam.setEbookURL(book.getBookURL());
                updateProgressParam.setBookSize(book.getBookSize());
                // The score is cast to int, dropping any fraction.
                updateProgressParam.setBookScore((int) book.getBookScore());
                updateProgressParam.setBookid(book.getBookID());
                needUpdateRecords.add(updateProgressParam);
            }
        }
        //合并需要同步记录
        for(UpdateProgressParam updateProgressParam : needUpdateRecords) {
            // The sid joins book id and login name, e.g. book "b1" and user "u" give "b1u". The
            // server records below use the same formula, so both paths address the same sid.
            updateProgressParam.setSid(updateProgressParam.getBookid() + loginName);
            updateProgressParam.setUserId(loginName);
            // Params are saved before the password check and the network call, so they stay stored
            // even if either fails.
            updateProgressParamDao.saveParam(updateProgressParam);
        }

        // The password comes first from the account, then from the "pwd" user data entry that the
        // login tasks write.
        String pwd = accountManager.getPassword(account);

        if (pwd == null || pwd.trim().length() == 0) {
            String storedPwd = accountManager.getUserData(account, "pwd");
            if (storedPwd != null && storedPwd.trim().length() > 0) {
                pwd = storedPwd;
            }
        }

        if (pwd == null || pwd.trim().length() == 0) {
            // Without a password the server is never called. The exception goes to the base task,
            // and this task never shows errors.
            throw new Exception("请重新登录");
        }



        // The previous timestamp is sent as stored, which may be null on the first sync.
        List<UpdateProgressParam> serverNeedRecords=userService.updateProgress(needUpdateRecords,loginName,lastUpdateDateStr,pwd);

        //更新同步时间
        progressSyncDate.setLastUpdateDate(DateUtil.formatDate(System.currentTimeMillis(),"yyyy-MM-dd HH:mm:ss"));

        // Exposed through getLastUpdateDate once the server call has returned.
        lastUpdateDate=progressSyncDate.getLastUpdateDate();

        // The timestamp is persisted before the server records are applied. Per-record failures
        // below are caught, so they never undo it.
        progressSyncDateDao.saveSyncDate(progressSyncDate);

        //服务器最新进度处理
        if(serverNeedRecords!=null&&serverNeedRecords.size()>0){
            // Records are processed in reverse server order, so if a book appears twice, the one
            // listed first by the server is written last and wins.
            Collections.reverse(serverNeedRecords);
            // Used as a set of local book ids: values are always null, so only containsKey is
            // meaningful.
            Map<String, ReadRecord> bookIndexMap = new HashMap<String, ReadRecord>();
            for (ReadRecord rr : readRecords) {
                rr.setUserId(loginName);
                bookIndexMap.put(rr.getBookId(), null);
            }
            for(UpdateProgressParam updateProgressParam : serverNeedRecords) {
                try {
                    ReadRecord readRecord = null;
                    if (!bookIndexMap.containsKey(updateProgressParam.getBookid())) {
                        // Books with no local record get a fresh ReadRecord; existing ones are
                        // reloaded from the DAO.
                        readRecord = ReadRecord.create(updateProgressParam.getBookid());
                    }else{
                        readRecord = readRecordDao.getRecord(updateProgressParam.getBookid());
                    }
                    // Server progress replaces the local progress here without comparing
                    // percentages, unlike UpdateProgressTask.
                    readRecord.setBookId(updateProgressParam.getBookid());
                    readRecord.setChapter(updateProgressParam.getChapter());
                    readRecord.setUserId(loginName);
                    // The page index becomes -1 because the server data carries only chapter and
                    // percentages.
                    readRecord.setPageIndex(-1);
                    readRecord.setTotalPercent(updateProgressParam.getTotalPercent());
                    readRecord.setPerInChapter(updateProgressParam.getPerInChapter());
                    readRecordDao.saveRecord(readRecord);
                    updateProgressParam.setSid(updateProgressParam.getBookid() + loginName);
                    updateProgressParam.setUserId(loginName);
                    updateProgressParamDao.saveParam(updateProgressParam);
                } catch (Exception e) {
                    // A failing record is printed and skipped; the remaining records are still
                    // applied.
                    e.printStackTrace();
                }
            }
        }

        // The result holds both the uploaded and the server-sent params, reversed from the DAO
        // order.
        List<UpdateProgressParam> updateProgressParams = this.updateProgressParamDao.getParams(loginName);

        Collections.reverse(updateProgressParams);

        return updateProgressParams;
    }

    @Override
    protected boolean shouldShowError() {
        // Sync failures are never shown to the user.
        return false;
    }

    public String getLastUpdateDate() {
        return lastUpdateDate;
    }


    @Override
    protected List<UpdateProgressParam> computeResult() throws Exception {

        // Entry point run by the base task; a null result means nothing was synced.
        return syncProgress();
    }
}
