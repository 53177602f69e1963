/*
 * Holds one accepted SMS recharge order as a plain Serializable bean. SubmitOrderTask fills it
 * from its own arguments and the server's reply, and the caller reads the SMS number and text from
 * it.
 */
package com.pelverix.task.sms;

import java.io.Serializable;

/**
 * An SMS recharge order accepted by the server.
 */
public class OrderInfo implements Serializable {

    /**
     * Declared explicitly, so the serialisation stream version does not depend on the default
     * computed from the class.
     */
    private static final long serialVersionUID = 1L;

    private String orderId;
    /** price in yuan */
    private float price;
    /**
     * Gold coins the order buys, taken unchanged from SubmitOrderTask's argument.
     */
    private int goldNum;
    /** the payer's phone */
    private String phoneNumber;
    /** number to send the payment SMS to */
    private String smsNumber;
    /** text of the payment SMS */
    private String smsContent;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public int getGoldNum() {
        return goldNum;
    }

    public void setGoldNum(int goldNum) {
        this.goldNum = goldNum;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getSmsNumber() {
        return smsNumber;
    }

    public void setSmsNumber(String smsNumber) {
        this.smsNumber = smsNumber;
    }

    public String getSmsContent() {
        return smsContent;
    }

    public void setSmsContent(String smsContent) {
        this.smsContent = smsContent;
    }
}
