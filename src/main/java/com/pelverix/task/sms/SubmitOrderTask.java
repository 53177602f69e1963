/*
 * Submits an SMS recharge order and records it locally, running only once AccountAuthenticatedTask
 * supplies an account. submitOrder classifies the phone with PhoneNumberUtil and calls
 * UserService.submitPayOrder with the account name as the user. It then builds the OrderInfo from
 * the reply map and finally saves a RechargeRecord through RechargeRecordDao. The record is
 * written only after the server call returns, so a failed submit leaves nothing saved; a failed
 * save ends the task with its exception.
 */
package com.pelverix.task.sms;

import android.accounts.Account;
import android.content.Context;

import com.core.sdk.utils.PhoneNumberUtil;
import com.google.inject.Inject;
import com.pelverix.account.AccountAuthenticatedTask;
import com.pelverix.db.RechargeRecordDao;
import com.pelverix.http.UserService;
import com.pelverix.model.RechargeRecord;

import java.util.Map;

/**
 * Submits an SMS recharge order for the signed-in user: payMoney in fen, the gold it buys and the
 * paying phone, whose carrier is sent as the order type. The accepted order is saved as a pending
 * SMS record (pay channel 4), which ValidateOrderStatusTask settles later. The result is the
 * order, with the SMS to send from the server's extend info ("orderID", "smsNumber",
 * "smsContent").
 */
public class SubmitOrderTask extends AccountAuthenticatedTask<OrderInfo> {

    /** Pay channel of SMS orders in the recharge records. */
    private static final int PAY_CHANNEL_SMS = 4;

    @Inject
    UserService userService;

    @Inject
    RechargeRecordDao rechargeRecordDao;

    /**
     * Amount in fen, divided by 100 to give the yuan price.
     */
    private final int payMoney;

    private final int goldNum;

    private final String phoneNumber;

    public SubmitOrderTask(Context context, int payMoney, int goldNum, String phoneNumber) {
        super(context);
        this.payMoney = payMoney;
        this.goldNum = goldNum;
        this.phoneNumber = phoneNumber;
    }

    @Override
    protected OrderInfo runWithAccount(Account account) throws Exception {
        return submitOrder(account);
    }

    protected OrderInfo submitOrder(Account account) throws Exception {
        // The name of the returned enum constant is what the server receives as the order type.
        String type = PhoneNumberUtil.isValidPhoneNumber(phoneNumber).name();
        Map<String, String> info = userService.submitPayOrder(account.name, payMoney, goldNum, type, phoneNumber);

        OrderInfo orderInfo = new OrderInfo();
        orderInfo.setOrderId(info.get("orderID"));
        // Float division: 600 fen becomes 6.0 yuan, and 1 fen becomes 0.01.
        orderInfo.setPrice(payMoney / 100f);
        orderInfo.setGoldNum(goldNum);
        orderInfo.setPhoneNumber(phoneNumber);
        orderInfo.setSmsNumber(info.get("smsNumber"));
        // Keys missing from the reply leave these fields null. Map keys are case-sensitive, hence
        // "orderID".
        orderInfo.setSmsContent(info.get("smsContent"));

        RechargeRecord record = new RechargeRecord();
        record.setOrderId(orderInfo.getOrderId());
        record.setUserId(account.name);
        record.setGoldNum(goldNum);
        record.setPrice(orderInfo.getPrice());
        record.setPayChannel(PAY_CHANNEL_SMS);
        // Every new SMS record starts with notice status 0.
        record.setNoticeStatus(0);
        record.setCreateTime(System.currentTimeMillis());
        rechargeRecordDao.saveRechargeRecord(record);
        return orderInfo;
    }
}
