package com.pelverix.pay;

/**
 * Ways to pay for gold; name() is passed as the "pay_type" extra.
 */
public enum PAY_TYPE {
	/** 支付宝 */
	alipay,
	/** 财付通 */
	tenpay,
	/** 微信 */
	wxpay,
	/** 短信 */
	msgpay
}
