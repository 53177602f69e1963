/*
 * Stand-in for the Alipay billing SDK (PayTask), written from PayForAlipayTask's call. It is a
 * billing stand-in: no payment is ever made, and pay() always answers unpaid
 * ("resultStatus={4000};memo={订单支付失败};result={}").
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    public PayTask(Activity activity) {
    }

    /**
     * Runs the payment of an order (blocking, off the main thread in the real SDK).
     *
     * @param orderInfo the signed order string
     * @return "resultStatus={code};memo={text};result={...}"
     */
    public String pay(String orderInfo) {
        return "resultStatus={4000};memo={订单支付失败};result={}";
    }
}
