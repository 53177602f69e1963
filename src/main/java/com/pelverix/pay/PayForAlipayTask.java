/*
 * Runs one Alipay payment per task. computeResult creates the order id and stores a
 * RechargeRecord. It then calls the SDK's pay with the order string from buildOrderInfo and
 * reduces the SDK's reply to its resultStatus through parseResultStatus. The code is also kept in
 * resultCode for getResultCode. The record is written before paying, so it exists whatever the
 * payment's outcome.
 */
package com.pelverix.pay;

import android.app.Activity;
import android.content.Context;

import com.alipay.sdk.app.PayTask;
import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.RechargeRecordDao;
import com.pelverix.http.HttpService;
import com.pelverix.model.RechargeRecord;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pays a gold recharge with the Alipay SDK: builds the order (a new order id, the gold as subject,
 * the user name as body, the price in yuan, the server's notify_url), saves it as a pending record
 * (pay channel 1) that ValidateOrderStatusTask settles later, and returns Alipay's resultStatus
 * ("9000" paid, "8000" being confirmed, anything else unpaid). The gold itself is credited by the
 * server on Alipay's notification, so nothing is added here. A payment is never retried.
 */
public class PayForAlipayTask extends BaseRoboAsyncTask<String> {

	/**
	 * Shared by all tasks in the process. Its last three digits separate order ids created in the
	 * same millisecond; for example, a counter of 1007 gives the suffix "007".
	 */
	private static final AtomicInteger orderSeq = new AtomicInteger();

	/** Pay channel of Alipay orders in the recharge records. */
	private static final int PAY_CHANNEL_ALIPAY = 1;

	@Inject
	RechargeRecordDao rechargeRecordDao;

	/**
	 * Captures the text between the braces after resultStatus=, stopping at the first closing
	 * brace.
	 */
	private static final Pattern RESULT_STATUS = Pattern.compile("resultStatus=\\{([^}]*)\\}");

	private final float price;

	private final int goldNum;

	private final String userName;

	/**
	 * Stays null until computeResult finishes, and also stays null when the reply had no
	 * resultStatus.
	 */
	private String resultCode = null;

	/**
	 * @param price 价格（元）
	 * @param goldNum 充值的金币数（含赠送）
	 * @param userName 充值的用户名
	 */
	public PayForAlipayTask(Context context, float price, int goldNum, String userName) {
		super(context);
		this.price = price;
		this.goldNum = goldNum;
		this.userName = userName;
	}

	/**
	 * A new order id: the time to the millisecond followed by a 3-digit sequence, e.g.
	 * "20240101120000123007", unique within the process.
	 */
	public static String createOrderId() {
		String time = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.CHINA).format(new Date());
		return time + String.format(Locale.US, "%03d", orderSeq.getAndIncrement() % 1000);
	}

	@Override
	protected String computeResult() throws Exception {
		String orderId = createOrderId();
		RechargeRecord record = new RechargeRecord();
		record.setOrderId(orderId);
		record.setUserId(userName);
		record.setGoldNum(goldNum);
		record.setPrice(price);
		record.setPayChannel(PAY_CHANNEL_ALIPAY);
		// 0 marks the order as not yet confirmed.
		record.setNoticeStatus(0);
		record.setCreateTime(System.currentTimeMillis());
		// Saved before pay is called, so an order whose answer is lost, or whose call throws,
		// still leaves a pending record.
		rechargeRecordDao.saveRechargeRecord(record);
		Context context = getContext();
		// PayTask gets the context only when it is an Activity; otherwise it gets null.
		PayTask payTask = new PayTask(context instanceof Activity ? (Activity) context : null);
		// The SDK call returns only once the payment has an answer, and that answer string is what
		// gets parsed.
		String result = payTask.pay(buildOrderInfo(orderId));
		resultCode = parseResultStatus(result);
		return resultCode;
	}

	/**
	 * Alipay's order string: out_trade_no, subject, body, total_fee (yuan, 2 decimals), notify_url,
	 * payment_type, _input_charset.
	 */
	protected String buildOrderInfo(String outTradeNo) {
		StringBuilder sb = new StringBuilder();
		sb.append("out_trade_no=\"").append(outTradeNo).append("\"");
		// A goldNum of 600 gives the subject "600金币".
		sb.append("&subject=\"").append(goldNum).append("金币\"");
		sb.append("&body=\"").append(userName).append("\"");
		// Locale.US keeps the decimal separator a dot in any locale; a price of 6 becomes "6.00".
		sb.append("&total_fee=\"").append(String.format(Locale.US, "%.2f", price)).append("\"");
		sb.append("&notify_url=\"").append(HttpService.resolveUrl("AlipayNotify")).append("\"");
		sb.append("&payment_type=\"1\"");
		sb.append("&_input_charset=\"utf-8\"");
		return sb.toString();
	}

	/**
	 * @param result "resultStatus={code};memo={...};result={...}"
	 * @return the code, or null when the result has none
	 */
	public static String parseResultStatus(String result) {
		if (result == null) {
			return null;
		}
		Matcher m = RESULT_STATUS.matcher(result);
		// For "resultStatus={ 9000 };memo={}" the group is " 9000 " and trim returns "9000"; a
		// reply without the key gives null.
		return m.find() ? m.group(1).trim() : null;
	}

	@Override
	protected int getRetryCount() {
		// No retries, so one task never creates a second order id and record.
		return 0;
	}

	/**
	 * @return Alipay's resultStatus, null until the payment has answered
	 */
	public String getResultCode() {
		return resultCode;
	}

	public float getPrice() {
		return price;
	}

	public int getGoldNum() {
		return goldNum;
	}

	public String getUserName() {
		return userName;
	}
}
