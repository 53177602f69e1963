/*
 * Runs with the signed-in account. claimBindGold asks the server for the bind reward for the given
 * phone. Only when the server agrees does it save a local RechargeRecord and add the gold to the
 * stored user, through UserAddGoldTask's helpers. Gold and phone are fixed at construction.
 */
package com.pelverix.task;

import android.accounts.Account;
import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.account.AccountAuthenticatedTask;
import com.pelverix.db.RechargeRecordDao;
import com.pelverix.http.UserService;

/**
 * Claims the gold reward for the phone bound to the signed-in account. The server gives it once
 * per phone; a repeat claim fails with UserRepeatGetBindTelGoldException. On success the reward is
 * recorded and added to the local user, as UserAddGoldTask does.
 */
public class BindTelAddGoldTask extends AccountAuthenticatedTask<Boolean> {

    @Inject
    UserService userService;

    @Inject
    RechargeRecordDao rechargeRecordDao;

    private final String tel;

    private final int goldNum;

    public BindTelAddGoldTask(Context context, String tel, int goldNum) {
        super(context);
        this.tel = tel;
        this.goldNum = goldNum;
    }

    @Override
    protected Boolean runWithAccount(Account account) throws Exception {
        return claimBindGold(account);
    }

    protected Boolean claimBindGold(Account account) throws Exception {
        // Sends the claim time in whole seconds since the epoch, for example 12345678 ms becomes
        // "12345"; the gold is sent as text.
        boolean claimed = userService.claimRechargeReward(account.name, UserAddGoldTask.ProductId.bind.name(),
                "" + System.currentTimeMillis() / 1000l, String.valueOf(goldNum), tel);
        if (claimed) {
            // The record is written before the balance changes; a false reply leaves both
            // untouched.
            UserAddGoldTask.saveRechargeRecord(UserAddGoldTask.ProductId.bind, goldNum, account.name, rechargeRecordDao);
            UserAddGoldTask.addGoldToUser(userDao, account.name, goldNum);
        }
        return claimed;
    }

    public String getTel() {
        return tel;
    }

    /**
     * The phone the reward is claimed for, the same as getTel().
     */
    public String getBindTel() {
        return tel;
    }
}
