/*
 * Shows a grid of recharge packages for one pay type and starts a payment when a package is
 * tapped. The pay type comes from the "pay_type" extra set by createIntent. applyIntent runs from
 * onCreate and again from onNewIntent, and rebuilds the title, the package list and the tips text
 * from that extra; for msgpay it also stores the "phone_number" extra, whose carrier
 * classification picks the extra packages and the region notice. A tap goes through onItemClick
 * and startRecharge, which require a logged-in user name and then start PayForAlipayTask or
 * SubmitOrderTask; their callbacks show toasts, send Umeng analytics events and send navigation or
 * auto-login events to MainActivity.
 */
package com.pelverix.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.core.sdk.core.ActionBarMenu;
import com.core.sdk.core.Location;
import com.core.sdk.dialog.ProxyOnDismissListener;
import com.core.sdk.ui.gridview.ScrollbarGridView;
import com.core.sdk.utils.IntentUtil;
import com.core.sdk.utils.PhoneNumberUtil;
import com.core.sdk.utils.ToastUtil;
import com.pelverix.R;
import com.pelverix.adapter.RechargeAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.model.RechargeItem;
import com.pelverix.pay.PAY_TYPE;
import com.pelverix.pay.PayForAlipayTask;
import com.pelverix.task.CheckLoginTask;
import com.pelverix.task.sms.OrderInfo;
import com.pelverix.task.sms.SubmitOrderTask;
import com.pelverix.util.ShareRefrenceUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import roboguice.inject.InjectView;

/**
 * 充值activity
 *
 */

public class RechargeGoldCoinActivity extends SupperActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	
	//充值长时间未到账时的提示文字
	public static String accountNotice = "若长时间未到账请偿试:\n"
			+ "(1)在个人中心查看充值记录\n"
			+ "(2)请退出登录后，重新登录\n"
			+ "(3)至示例书城客服：000-00000000";
	
	//使用的支付类型
	private PAY_TYPE payType = PAY_TYPE.alipay;
		
	/**
	 * 只有payType为短信充值时才有用。存放用户的手机号码
	 */
	private volatile String phoneNumber = null;

	@Override
	protected int getContentView() {
		return R.layout.act_goldcoin_recharge;
	}

	/**
	 * 创建一个初始化Intent
	 * @param context
	 * @param payType
	 * @return
	 */
	public static Intent createIntent(Context context,PAY_TYPE payType) {
		Intent result = new Intent(context, RechargeGoldCoinActivity.class);
		// The enum's name() is stored so parsePayType can map it back; a missing or unrecognised
		// name later falls back to alipay.
		result.putExtra("pay_type", payType.name());
		return result;
	}
	
	@Override
	protected ActionBarMenu onActionBarCreate() {
		// This title matches only the alipay case; applyIntent overwrites the title view text with
		// one built for the pay type carried by the intent.
		ActionBarMenu menu = new ActionBarMenu("支付宝充值");
		return menu;
	}
	
	@InjectView(R.id.act_goldcoin_recharge_tips)
	TextView tipsView;
	
	/**
	 * Backed by rechargeAdapter; the position of a tapped cell is used directly as the adapter
	 * index in onItemClick.
	 */
	@InjectView(R.id.act_goldcoin_recharge_lv)
	ScrollbarGridView goldGridView;
	
	@InjectView(R.id.act_goldcoin_recharge_more_channel)
	View moreChannelView;
	
    
    //充值数据适配器
    RechargeAdapter rechargeAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapter must exist before applyIntent at the end of onCreate, because applyIntent
		// clears and refills it; the injected views are touched only after super.onCreate has run.
		rechargeAdapter=new RechargeAdapter(this);
		goldGridView.setAdapter(rechargeAdapter);
		
		// Grid taps go to onItemClick and the more-channel view goes to onClick, both implemented
		// by this activity.
		goldGridView.setOnItemClickListener(this);
		
		moreChannelView.setOnClickListener(this);
		
		//校验登陆状态
		new CheckLoginTask(RechargeGoldCoinActivity.this) {
			@Override
			protected void onSuccess(Void t) throws Exception {
				// The "recharge_comming" event is sent only when the login check reports success;
				// the check runs asynchronously, so applyIntent below does not wait for it.
				handleLoginResult(t);
			}

			protected void handleLoginResult(Void t) throws Exception {
				reportComingSoon(getContext());
			}
		}.execute();
		
		applyIntent(getIntent());
	}
		
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A reused instance receives the new intent here, so the title, packages and tips are
		// rebuilt for its pay type instead of keeping the old ones.
		applyIntent(intent);
	}
	
	/**
	 * 应用intent数据
	 * @param intent
	 */
	private void applyIntent(Intent intent){
		//第一步解析出本次要充值的类型
    	payType=parsePayType(intent.getStringExtra("pay_type"));
    	//第二步 ActionBar标题动态渲染
    	ActionBarMenu actionBarMenu=getActionBarMenu();
    	// The title changes only if both the action bar and its title view exist; otherwise the
    	// title from onActionBarCreate stays.
    	if(actionBarMenu!=null){
    		TextView titleView=actionBarMenu.getTitleView();
    		if(titleView!=null){
    			titleView.setText(buildTitleText(payType));
    		}
    	}
    	//第三步，清除GridView中数据
    	rechargeAdapter.clearItems();
    	//第四步，根据支付方式动态装载GridView元素
    	if(payType==PAY_TYPE.alipay||payType==PAY_TYPE.wxpay||payType==PAY_TYPE.tenpay){
    		// alipay, wxpay and tenpay share these six packages; onItemClick later reads price,
    		// gold and bonus counts back from each item through its getters.
    		rechargeAdapter.addItem(new RechargeItem(600, 6.0f,0), null);
    		rechargeAdapter.addItem(new RechargeItem(1200, 12.0f, 50), null);
    		rechargeAdapter.addItem(new RechargeItem(3000, 30.0f, 200), null);
    		rechargeAdapter.addItem(new RechargeItem(6000, 60.0f, 500), null);
    		rechargeAdapter.addItem(new RechargeItem(9800, 98.0f, 1000), null);
    		rechargeAdapter.addItem(new RechargeItem(19800, 198.0f,3000),null);
    	}else if(payType==PAY_TYPE.msgpay){//如果是短信支付，则先提取用户的手机号码
    		// Kept in the field because buildTipsText and startRecharge read it later; for other
    		// pay types this method leaves the field as it was.
    		phoneNumber=intent.getStringExtra("phone_number");
    		rechargeAdapter.addItem(new RechargeItem(100, 2.0f, 0), null);
    		rechargeAdapter.addItem(new RechargeItem(250, 5.0f, 0), null);
    		//判断用户手机号码类型
        	PhoneNumberUtil.Phone_Type phoneType=PhoneNumberUtil.isValidPhoneNumber(phoneNumber);
        	// Two packages are common to every msgpay number; a yidong number adds three more,
        	// liantong two and dianxin two, and any other classification leaves only the two
        	// common ones.
        	if(phoneType==PhoneNumberUtil.Phone_Type.yidong){
		    	//移动
        		rechargeAdapter.addItem(new RechargeItem(500, 10.0f, 0), null);
        		rechargeAdapter.addItem(new RechargeItem(1000, 20.0f, 0), null);
            	rechargeAdapter.addItem(new RechargeItem(1500, 30.0f, 0), null);
        	}else if(phoneType==PhoneNumberUtil.Phone_Type.liantong){
        		//联通
        		rechargeAdapter.addItem(new RechargeItem(500, 10.0f, 0), null);
        		rechargeAdapter.addItem(new RechargeItem(750, 15.0f, 0), null);
        	}else if(phoneType==PhoneNumberUtil.Phone_Type.dianxin){
        		//电信
        		rechargeAdapter.addItem(new RechargeItem(50, 1.0f, 0), null);
        		rechargeAdapter.addItem(new RechargeItem(200, 4.0f, 0), null);
        	}
        }
    	//第五步，通知适配器反馈数据变化
    	rechargeAdapter.notifyDataSetChanged();
    	//第六步，根据支付方式动态渲染提示文字
    	String tipsStr=buildTipsText(payType);
    	// Built after the list so the text reflects the payType and phoneNumber just set.
    	tipsView.setText(tipsStr);
	}
	
	
	/**
	 * 解析字符串为PayType类型
	 * @param payTypeName
	 * @return
	 */
	private PAY_TYPE parsePayType(String payTypeName){
		// Null or blank names map to alipay, as does any name matching no constant, so the result
		// is never null.
		if((payTypeName==null)||(payTypeName.trim().length()==0)){
			return PAY_TYPE.alipay;
		}
		if(payTypeName.equals(PAY_TYPE.alipay.name())){
			return PAY_TYPE.alipay;
		}else if(payTypeName.equals(PAY_TYPE.tenpay.name())){
			return PAY_TYPE.tenpay;
		}else if(payTypeName.equals(PAY_TYPE.wxpay.name())){
			return PAY_TYPE.wxpay;
		}else if(payTypeName.equals(PAY_TYPE.msgpay.name())){
			return PAY_TYPE.msgpay;
		}else{
			return PAY_TYPE.alipay;
		}
	}
	
	/**
	 * 依据PayType构建并返回标题字符串
	 * @param payType
	 * @return
	 */
	private String buildTitleText(PAY_TYPE payType){
		// The result is the short name followed by "充值", e.g. wxpay gives "微信充值"; an unmatched
		// type falls back to the alipay name.
		String shortMoneyName="支付宝";
		if(payType==PAY_TYPE.alipay){
			shortMoneyName="支付宝";
		}else if(payType==PAY_TYPE.tenpay){
			shortMoneyName="财付通";
		}else if(payType==PAY_TYPE.wxpay){
			shortMoneyName="微信";
		}else if(payType==PAY_TYPE.msgpay){
			shortMoneyName="短信";
		}else{
			shortMoneyName="支付宝";
		}
		shortMoneyName=shortMoneyName+"充值";
		return shortMoneyName;
	}
	
	/**
	 * 依据PayType构建并返回提示文本
	 * @param payType
	 * @return
	 */
	private String buildTipsText(PAY_TYPE payType){
		String tips=null;
		// tipNumber is the item number given to the platform notice line: 3 by default, 2 for
		// wxpay and msgpay.
		int tipNumber=3;
		if(payType==PAY_TYPE.alipay){
			tips=getResources().getString(R.string.recharge_tips_alipay);
		}else if(payType==PAY_TYPE.tenpay){
			tips=getResources().getString(R.string.recharge_tips_tenpay);
		}else if(payType==PAY_TYPE.wxpay){
			tips=getResources().getString(R.string.recharge_tips_normal);
			tipNumber=2;
		}else if(payType==PAY_TYPE.msgpay){
			tips=getResources().getString(R.string.recharge_tips_sms);
			tipNumber=2;
		}else{
			tips=getResources().getString(R.string.recharge_tips_alipay);
		}
		//安卓与苹果平台之间的金币数量不互通
		tips=tips+"\n"+tipNumber+". 安卓与苹果平台之间的金币数量不互通";
		StringBuffer tipsBuffer = new StringBuffer(tips);
		
		//若是短信充值，则如果是联通或者电信手机，则添加地域屏蔽文字从提示
		if(payType==PAY_TYPE.msgpay){
			// For msgpay a region notice is appended as item 3, for liantong and dianxin numbers
			// only. Example: msgpay with a liantong number gives the sms tips, then "2.
			// 安卓与苹果平台之间的金币数量不互通", then "3. 以下城市暂不支持充值：", with the province list on the following
			// line.
			PhoneNumberUtil.Phone_Type phoneType=PhoneNumberUtil.isValidPhoneNumber(phoneNumber);
			String mask="";
			if(phoneType==PhoneNumberUtil.Phone_Type.liantong){
				mask = "以下城市暂不支持充值：";
				mask = mask + "\n";
				mask = mask + "河北、重庆、湖北、山东、辽宁、广东、吉林、四川、广西、上海、安徽";
				tipsBuffer.append("\n").append(3 + ". ").append(mask);
			}else if(phoneType==PhoneNumberUtil.Phone_Type.dianxin){
				mask = "以下城市暂不支持充值：";
				mask = mask + "\n";
				mask = mask + "新疆、西藏";
				tipsBuffer.append("\n").append(3 + ". ").append(mask);
			}
		}
		
		return tipsBuffer.toString();
	}
	
	private void reportComingSoon(Context context){
		// Called only from the CheckLoginTask success callback in onCreate.
		MobclickAgent.onEvent(context, "recharge_comming");
	}
	
	@Override
	public void onClick(View v) {
		// The activity's own intent is reused, so its pay_type and phone_number extras travel to
		// PayTypeListActivity together with the "from" class name.
		if(v==moreChannelView){
			Intent intent = this.getIntent();
			intent.putExtra("from", getClass().getName());
			intent.setClass(RechargeGoldCoinActivity.this, PayTypeListActivity.class);
			startActivity(intent);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
		// getData returns the RechargeItem that applyIntent added at this position.
		RechargeItem temp = (RechargeItem) rechargeAdapter.getItem(i).getData();
		float moneyNum = temp.getPrice();
		if (moneyNum<=0) {
			return;
		}
		int goldNum=temp.getGoldNum();
		// The order asks for base gold plus bonus, e.g. getGoldNum 1200 and getGiveNum 50 give
		// 1250.
		goldNum=goldNum+temp.getGiveNum();
		startRecharge(moneyNum, goldNum);
	}
	
	/**
	 * 初始化充值
	 * @param price ￥多少钱
	 * @param goldNum 充值多少阅币
	 */
	private void startRecharge(float price, int goldNum) {
		if (price <= 0){
			return;
		}
		final int moneyNum = goldNum;
		String userName = SupperApplication.getUserName();
		// A null or empty user name stops here with a toast, before any payment task starts.
		if(TextUtils.isEmpty(userName)){
			ToastUtil.show(this, "请先登录");
			return;
		}
		// Dispatches on the current payType: alipay is given the user name, and msgpay is given
		// the number stored by applyIntent.
		if(payType==PAY_TYPE.alipay){
			payByAlipay(price,moneyNum,userName);
		}else if(payType==PAY_TYPE.msgpay){
			submitSmsOrder(price, moneyNum, phoneNumber);
		}
		
		
	}
	
	/**
	 * 充值成功后的上报
	 * @param price
	 * @param goldNum
	 */
	private void reportRechargeSuccess(float price,int goldNum,String phoneNumber){
		
		// Three analytics events follow: one counted as 1 that carries price and gold, and two
		// whose value is the integer price, one of them named after the channel id.
		Map<String, String> params = new HashMap<String, String>();
		params.put("price", String.valueOf(price));
		params.put("gold_num", String.valueOf(goldNum));
		params.put("channel_id", SupperApplication.getChannelId());
		MobclickAgent.onEventValue(this, "recharge_success", params, 1);

		//Price的整数部分可能为0，所以需要强制>=1
		int priceInt=(int)price;
		if(priceInt<=0){
			priceInt=1;
		}

		params = new HashMap<String, String>();
		params.put("channel_id", SupperApplication.getChannelId());
		params.put("hobby_tag_id", String.valueOf(ShareRefrenceUtil.getHobbyTagId()));
		params.put("app_name_id", getPackageName());
		params.put("gold_num", String.valueOf(goldNum));
		MobclickAgent.onEventValue(this, "recharge_success_calc", params, priceInt);

		params = new HashMap<String, String>();
		params.put("hobby_tag_id", String.valueOf(ShareRefrenceUtil.getHobbyTagId()));
		params.put("app_name_id", getPackageName());
		MobclickAgent.onEventValue(this, SupperApplication.getChannelId() + "_recharge_calc", params, priceInt);
		
		// Sent after all three analytics events, from this screen's location with Location.any as
		// the target.
		MainActivity.sendNavigationEvent(this, getLocation(), Location.any);
	}

	/**
	 * 异步调用支付宝
	 */
	private void payByAlipay(float price,int goldNum,String userName){
		// The task keeps price, gold count and user name, and the success callback reads them back
		// through its getters.
		new PayForAlipayTask(this,price,goldNum,userName) {
			@Override
			protected void onSuccess(String resultCode) throws Exception {
				handleAlipayResult(resultCode);
			}

			protected void handleAlipayResult(String resultCode) throws Exception {
				// Only "9000" runs reportRechargeSuccess; "8000" shows only a pending toast, and
				// any other code shows a failure toast.
				if ("9000".equals(resultCode)) {
					ToastUtil.show(RechargeGoldCoinActivity.this, "支付成功");
					RechargeGoldCoinActivity.this.reportRechargeSuccess(getPrice(),getGoldNum(),getUserName());
				} else if ("8000".equals(resultCode)) {
					ToastUtil.show(RechargeGoldCoinActivity.this, "支付结果确认中");
				} else {
					ToastUtil.show(RechargeGoldCoinActivity.this, "支付失败");
				}
			}

			@Override
			protected void onFinally() throws RuntimeException {
				// onFinally runs whatever the outcome; a null result code or any code other than
				// "9000" sends an auto-login event to MainActivity from this location.
				boolean isPayOk = getResultCode()!=null && getResultCode().equalsIgnoreCase("9000");
				if (!isPayOk) {//如果没有支付成功
					MainActivity.sendAutoLoginEvent(RechargeGoldCoinActivity.this, RechargeGoldCoinActivity.this.getLocation());
				}
			}
		}.execute();
	}
	
	/**
	 * 上报短信充值成功事件
	 * @param price
	 * @param goldNum
	 * @param phoneNumber
	 */
	private void reportSmsRecharge(float price,int goldNum,String phoneNumber){
		Map<String, String> params = new HashMap<String, String>();
		params.put("price", String.valueOf(price));
		// phone_type records the name of the carrier classification for the number given.
		params.put("phone_type", PhoneNumberUtil.isValidPhoneNumber(phoneNumber).name());
		MobclickAgent.onEventValue(this, "recharge_success_sms", params, 1);
	}
	
	/**
	 * 提交短信订单
	 * @param price
	 * @param goldNum
	 */
	private void submitSmsOrder(float price,int goldNum,String phoneNumber){
		// The price is sent multiplied by 100 and truncated to int, e.g. 2.0 becomes 200 and 15.0
		// becomes 1500.
		new SubmitOrderTask(this,(int)(price*100), goldNum, phoneNumber) {
			@Override
			protected void onSuccess(OrderInfo t) throws Exception {
				this.handleSmsOrder(t);
			}
			
			@Override
			protected void onPreExecute() throws Exception {
				super.onPreExecute();
				// The dialog opened here is closed in onFinally, which runs after both success and
				// failure.
				RechargeGoldCoinActivity.this.showProgressDialog("正在处理...");
			}
			
			protected void handleSmsOrder(OrderInfo orderInfo) throws Exception {
				//上报充值信息
				RechargeGoldCoinActivity.this.reportSmsRecharge(orderInfo.getPrice(),
												orderInfo.getGoldNum(), 
												orderInfo.getPhoneNumber());
				
				//如果是移动手机号码，则进入验证码提交页面
				PhoneNumberUtil.Phone_Type phoneType=PhoneNumberUtil.isValidPhoneNumber(orderInfo.getPhoneNumber());
				// The order is reported first, then handling branches on the carrier of the number
				// returned in the order: yidong continues in SubmitSmsValidateCodeActivity with
				// the whole OrderInfo, liantong and dianxin get a confirmation dialog, and other
				// classifications get nothing further.
				if(phoneType==PhoneNumberUtil.Phone_Type.yidong){
					RechargeGoldCoinActivity.this.startActivity(SubmitSmsValidateCodeActivity.createIntent(getContext(), orderInfo));
				}else if((phoneType==PhoneNumberUtil.Phone_Type.liantong)||(phoneType==PhoneNumberUtil.Phone_Type.dianxin)){
					//本地发送短信功能
					Bundle data = new Bundle();
					// The SMS target and text travel in this Bundle; the dismiss callback reads
					// them back by the same keys from the Bundle it receives and passes them to
					// sendSms.
					data.putString("phone_num", orderInfo.getSmsNumber());
					data.putString("sms_content", orderInfo.getSmsContent());
					SupperActivity.showMessageDialog(getContext(),
														"提示",
														"订单已成功提交！请点击确认进入短信发送界面，并发送短信完成充值。[本条短信费用由当地运营商收取]",
														"确定",
														new ProxyOnDismissListener.DialogCloseCallBack() {
														    @Override
														    public void onDismiss(Context context, Bundle data) {
														        String phoneNum = data.getString("phone_num");
														        String content = data.getString("sms_content");
														    	  sendSms(phoneNum,content);
														    }
														  }, 
														data);
				}
				
			}
			
			@Override
			protected void onFinally() throws RuntimeException {
				super.onFinally();
				// super.onFinally runs first, then the progress dialog from onPreExecute is
				// closed.
				RechargeGoldCoinActivity.this.closeProgressDialog();
			}
			
		}.execute();
	}
	
	/**
	 * 调用系统短信发件app来发送此短信
	 * @param phoneNum
	 * @param content
	 */
	private void sendSms(String phoneNum,String content){
		//前往短信app来发送此短信
		Intent intent=IntentUtil.createSendSmsIntent(phoneNum, content);
		// The intent built by IntentUtil from the order's number and text is started as a separate
		// activity.
		startActivity(intent);
	}
	
}
