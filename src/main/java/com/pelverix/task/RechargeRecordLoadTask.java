/*
 * Reads the recharge records of the signed-in account from RechargeRecordDao.
 * AccountAuthenticatedTask supplies the account and its name is the lookup key, so no network
 * request is made.
 */
package com.pelverix.task;

import android.accounts.Account;
import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.account.AccountAuthenticatedTask;
import com.pelverix.db.RechargeRecordDao;
import com.pelverix.model.RechargeRecord;

import java.util.List;

/**
 * Loads the signed-in user's recharge and reward records saved on this device, newest first.
 */
public class RechargeRecordLoadTask extends AccountAuthenticatedTask<List<RechargeRecord>> {

    @Inject
    RechargeRecordDao rechargeRecordDao;

    public RechargeRecordLoadTask(Context context) {
        super(context);
    }

    @Override
    protected List<RechargeRecord> runWithAccount(Account account) throws Exception {
        return rechargeRecordDao.getRecords(account.name);
    }
}
