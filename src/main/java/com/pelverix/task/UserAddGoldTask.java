/*
 * Claims a gold reward for the authenticated account and, on success, records it locally. addGold
 * builds an order id from the ProductId name, plus the device id for ca. It then calls
 * UserService.claimRechargeReward with the current Unix time in seconds and the amount. Only when
 * the claim succeeds does it write a zero-price RechargeRecord and add the amount to the stored
 * user's gold. The two static helpers take their DAOs as arguments, so they need no task instance.
 */
package com.pelverix.task;

import android.accounts.Account;
import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.account.AccountAuthenticatedTask;
import com.pelverix.service.SettingService;
import com.pelverix.db.RechargeRecordDao;
import com.pelverix.db.UserDao;
import com.pelverix.http.UserService;
import com.pelverix.model.RechargeRecord;
import com.pelverix.model.User;
import com.pelverix.pay.PayForAlipayTask;

public class UserAddGoldTask extends AccountAuthenticatedTask<Boolean> {

    /**
     * Each constant maps to its own pay channel in saveRechargeRecord, 5 to 8 in declaration
     * order.
     */
    public enum ProductId {sign,share,bind,ca}

    @Inject
    UserService userService;

    @Inject
    RechargeRecordDao rechargeRecordDao;

    @Inject
    UserDao userDao;

    /**
     * Set at the start of addGold; null before the task runs.
     */
    public String accountName;

    public int amount;

    private ProductId productId;

    public UserAddGoldTask(Context context,int amount,ProductId productId)
    {
        super(context);
        this.amount=amount;
        this.productId=productId;
    }



    @Override
    protected Boolean runWithAccount(Account account) throws Exception
    {
        return addGold(account);
    }

    protected Boolean addGold(Account account) throws Exception
    {
        accountName=account.name;
        // The order id is the constant name, e.g. "sign". For ca it becomes "ca_" plus the device
        // id.
        String orderId=productId.name();
        if(productId== ProductId.ca){
            orderId+="_"+SettingService.getDeviceId();
        }
        // The time is sent in whole seconds, e.g. 12345678 ms gives "12345". The amount is sent as
        // a string.
        boolean claimed= userService.claimRechargeReward(account.name,orderId,""+System.currentTimeMillis()/1000l,String.valueOf(amount),"");

        // Local state changes only after the server confirms the claim.
        if(claimed)
        {
            saveRechargeRecord(productId,this.amount,this.accountName,this.rechargeRecordDao);
            addGoldToUser(userDao,accountName,amount);
        }

        return claimed;
    }

    public String getAccountName(){
        return this.accountName;
    }

    public int getAmount(){
        return this.amount;
    }

    public static void saveRechargeRecord(ProductId id,int goldNum,String userId,RechargeRecordDao dao){
        // -1 marks an unmapped id; such an id writes no record.
        int payType=-1;
        if(id==ProductId.sign){
            payType= 5;
        }else if(id==ProductId.share){
            payType= 6;
        }else if(id==ProductId.bind){
            payType= 7;
        }else if(id==ProductId.ca){
            payType= 8;
        }
        if(payType!=-1){
            try{
                RechargeRecord rechargeRecord = new RechargeRecord();
                rechargeRecord.setCreateTime(System.currentTimeMillis());
                rechargeRecord.setGoldNum(goldNum);
                // The record is a reward, not a purchase: price 0, notice status 1, and an order
                // id from PayForAlipayTask.createOrderId.
                rechargeRecord.setNoticeStatus(1);
                rechargeRecord.setOrderId(PayForAlipayTask.createOrderId());
                rechargeRecord.setPrice(0f);
                rechargeRecord.setUserId(userId);
                rechargeRecord.setPayChannel(payType);
                dao.saveRechargeRecord(rechargeRecord);
            }catch (Exception e){
                // A failed write is printed and ignored, so a successful claim still returns true.
                e.printStackTrace();
            }
        }
    }

    public static void addGoldToUser(UserDao userDao,String accountName,int amount){
        try {
            User user = userDao.getUser(accountName);
            float goldNum=user.getAndroidGoldNum();
            // A negative balance is clamped before adding, so -3 plus 10 gives 10, not 7.
            if(goldNum<0f){
                goldNum=0;
            }
            user.setAndroidGoldNum(goldNum+amount);
            userDao.saveUser(user);
        } catch (Exception e) {
            // If the user is missing, the dereference throws into this catch and no gold is added
            // locally.
            e.printStackTrace();
        }
    }

}
