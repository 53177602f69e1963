/*
 * Stand-in for the Alipay billing SDK (PayTask), written from PayForAlipayTask's call. It is a
 * billing stand-in: no payment is ever made, and pay() always answers unpaid
 * ("resultStatus={4000};memo={订单支付失败};result={}"). As Alipay does, it notifies the order's
 * notify_url of the trade (out_trade_no, trade_status "WAIT_BUYER_PAY").
 */
package com.alipay.sdk.app;

import android.app.Activity;

import com.core.sdk.utils.HttpUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
        notifyTrade(orderInfo);
        return "resultStatus={4000};memo={订单支付失败};result={}";
    }

    /** Posts the unpaid trade to the order's notify_url; a failed notification is dropped. */
    private static void notifyTrade(String orderInfo) {
        Map<String, String> order = new HashMap<String, String>();
        Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(orderInfo);
        while (m.find()) {
            order.put(m.group(1), m.group(2));
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("out_trade_no", order.get("out_trade_no"));
        params.put("trade_status", "WAIT_BUYER_PAY");
        try {
            // Here the app's own process posts to notify_url; with Alipay, that notification comes
            // from Alipay's servers, not from the SDK.
            HttpUtil.execute(HttpUtil.buildRequest(order.get("notify_url"), HttpUtil.Method.POST, params,
                    HttpUtil.ParamSendType.text, null), String.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
