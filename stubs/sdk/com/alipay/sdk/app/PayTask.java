/*
 * Stand-in for the Alipay billing SDK (PayTask), written from PayForAlipayTask's call. It is a
 * billing stand-in: no payment is ever made, and pay() answers unpaid
 * ("resultStatus={4000};memo={订单支付失败};result={}") unless a test has called
 * setResultStatus("9000") for its own run.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    /** Alipay's code for "order payment failed": what the stand-in answers. */
    public static final String RESULT_STATUS_UNPAID = "4000";

    private static volatile String resultStatus = RESULT_STATUS_UNPAID;

    private static volatile String lastOrderInfo = null;

    public PayTask(Activity activity) {
    }

    /**
     * Runs the payment of an order (blocking, off the main thread in the real SDK).
     *
     * @param orderInfo the signed order string
     * @return "resultStatus={code};memo={text};result={...}"
     */
    public String pay(String orderInfo) {
        lastOrderInfo = orderInfo;
        String status = resultStatus;
        String memo = "9000".equals(status) ? "支付成功" : "订单支付失败";
        String result = "9000".equals(status) ? orderInfo + "&success=\"true\"" : "";
        return "resultStatus={" + status + "};memo={" + memo + "};result={" + result + "}";
    }

    /**
     * For tests only: the resultStatus the next payments answer; null restores unpaid.
     */
    public static void setResultStatus(String status) {
        resultStatus = status == null ? RESULT_STATUS_UNPAID : status;
    }

    /**
     * For tests: the order string of the last payment, null when none was made.
     */
    public static String getLastOrderInfo() {
        return lastOrderInfo;
    }
}
