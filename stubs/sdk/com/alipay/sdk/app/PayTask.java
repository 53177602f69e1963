/*
 * Stand-in for the Alipay billing SDK (PayTask), written from PayForAlipayTask's call. It is a
 * billing stand-in: no payment is ever made, and pay() answers unpaid
 * ("resultStatus={4000};memo={订单支付失败};result={}") unless a test has called
 * setResultStatus("9000") for its own run. As Alipay does, it notifies the order's notify_url of the
 * trade (out_trade_no, trade_status "WAIT_BUYER_PAY" or "TRADE_SUCCESS").
 */
package com.alipay.sdk.app;

import android.app.Activity;

import com.core.sdk.utils.HttpUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
        notifyTrade(orderInfo, "9000".equals(status) ? "TRADE_SUCCESS" : "WAIT_BUYER_PAY");
        return "resultStatus={" + status + "};memo={" + memo + "};result={" + result + "}";
    }

    /** Posts the trade to the order's notify_url, if it names one; a failed notification is dropped. */
    private static void notifyTrade(String orderInfo, String tradeStatus) {
        Map<String, String> order = new HashMap<String, String>();
        Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(orderInfo);
        while (m.find()) {
            order.put(m.group(1), m.group(2));
        }
        if (order.get("notify_url") == null) {
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("out_trade_no", order.get("out_trade_no"));
        params.put("trade_status", tradeStatus);
        try {
            HttpUtil.execute(HttpUtil.buildRequest(order.get("notify_url"), HttpUtil.Method.POST, params,
                    HttpUtil.ParamSendType.text, null), String.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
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
