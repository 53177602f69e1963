/*
 * Stores one gold movement of a user on the device: either a paid order or a reward, told apart by
 * payChannel. noticeStatus tracks how far a paid order is settled. PayForAlipayTask fills one
 * record for each Alipay payment before paying, with channel 1 and status 0.
 */
package com.pelverix.model;

import java.io.Serializable;

/**
 * A local record of a recharge order or of a gold reward.
 */
public class RechargeRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * For Alipay orders this is the id from PayForAlipayTask.createOrderId, which is also sent to
     * Alipay as out_trade_no.
     */
    private String orderId;
    /**
     * PayForAlipayTask stores the user name here.
     */
    private String userId;
    private int goldNum;
    private float price;
    /** channel of the gold: 5 sign-in, 6 share, 7 phone bind, 8 channel gift, others for payments */
    private int payChannel;
    /** 0 unconfirmed, 1 waiting for confirmation, 2 settled */
    private int noticeStatus;
    /**
     * Milliseconds since the epoch; PayForAlipayTask takes it from System.currentTimeMillis when
     * it creates the record.
     */
    private long createTime;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getGoldNum() {
        return goldNum;
    }

    public void setGoldNum(int goldNum) {
        this.goldNum = goldNum;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public int getPayChannel() {
        return payChannel;
    }

    public void setPayChannel(int payChannel) {
        this.payChannel = payChannel;
    }

    public int getNoticeStatus() {
        return noticeStatus;
    }

    public void setNoticeStatus(int noticeStatus) {
        this.noticeStatus = noticeStatus;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }
}
