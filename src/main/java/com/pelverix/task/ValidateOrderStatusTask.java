/*
 * Reconciles local recharge records for the current account with the server. It reads a map from
 * order id to stored status and groups ids with status "1" and "4" into two ":::"-joined strings.
 * The first string goes to getRechargeStatus and the second to getOrderStatus, and each matching
 * RechargeRecord gets a new notice status and is saved. The task returns true when the two passes
 * together counted at least one record.
 */
package com.pelverix.task;

import android.accounts.Account;
import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.account.AccountAuthenticatedTask;
import com.pelverix.db.RechargeRecordDao;
import com.pelverix.http.UserService;
import com.pelverix.model.RechargeRecord;

import java.util.List;
import java.util.Map;

/**
 * 检查
 *
 */
public class ValidateOrderStatusTask extends AccountAuthenticatedTask<Boolean> {

	@Inject
	UserService userService;
	
	@Inject
	RechargeRecordDao rechargeRecordDao;
	
	public ValidateOrderStatusTask(Context context) {
		super(context);
	}
	
	@Override
	public Boolean runWithAccount(Account account) throws Exception {
		return checkOrderStatus(account);
	}
	
	public Boolean checkOrderStatus(Account account) throws Exception {
		// A null or empty map returns false before any network call.
		Map<String, String> map = rechargeRecordDao.getOrderStatusMap(account.name);
		if(map==null || map.size()==0){
			return false;
		}
		// Every id is appended with a leading ":::", and the first separator is removed later. For
		// example, ids a and b with status "1" build ":::a:::b", which is sent as "a:::b".
		StringBuffer waitValidateRecords = new StringBuffer();//待验证 1 .
		StringBuffer waitEnsureRecords = new StringBuffer();//待确认 4
		for(String key:map.keySet()){
			String value = map.get(key);
			// Blank statuses are skipped, and statuses other than "1" and "4" are ignored.
			if(value==null || value.trim().length()==0) continue;
			value=value.trim();
			if(value.equals("1")){
				waitValidateRecords.append(":::"+key);
			}else if(value.equals("4")){
				waitEnsureRecords.append(":::"+key);
			}
		}
		
		int waitValidateOkCount = 0,waitEnsureOkCount = 0;
		
		if(waitValidateRecords.length()>0){//1 . 确认记录
			StringBuffer valS = waitValidateRecords.delete(0, ":::".length());
			// A failure in this pass is printed and counts as 0. A failure in syncOrderStatus is
			// not caught here and ends the whole check.
			try {
				waitValidateOkCount= confirmOrders(valS.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if(waitEnsureRecords.length()>0){//3 . 查询
			StringBuffer orderFor4Rescord = waitEnsureRecords.delete(0, ":::".length());
			waitEnsureOkCount= syncOrderStatus(orderFor4Rescord.toString());
		}

		if((waitValidateOkCount+waitEnsureOkCount)>0) return true;
		
		return false;
	}
	
	
	/**
	 * Every record that is found and saved is counted, whatever its status. Status "0" maps to
	 * notice 1 and any other non-blank status maps to 2, and each record's own failure is printed
	 * and skipped.
	 */
	private int confirmOrders(String orderID) throws Exception{
		int activateCount=0;
		List<Map<String, String>> userService_ = userService.getRechargeStatus(orderID);
		if(userService_==null || userService_.size()==0) return activateCount;
		for(Map<String, String> item1:userService_){
			if(item1==null || item1.size()==0) continue;
			String orderID1 = item1.get("orderID");
			String status1 = item1.get("status");
			if(orderID1==null || orderID1.trim().length()==0 || status1==null || status1.trim().length()==0) continue;
			try {
				RechargeRecord rr = rechargeRecordDao.getRecordByOrderId(orderID1);
				if(rr!=null){
					if(status1.trim().equals("0")){
						rr.setNoticeStatus(1);//恢复到待确认状态
					}else{
						rr.setNoticeStatus(2);//设置完成状态
					}
					rechargeRecordDao.saveRechargeRecord(rr);
					activateCount++;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return activateCount;
	}
	
	
	/**
	 * Only status "1" adds to the count. Every record that is found is saved, so a status other
	 * than "0", "1" or "2" saves it unchanged.
	 */
	private int syncOrderStatus(String orderFor4Rescord) throws Exception{
		int activateCount=0;
		List<Map<String, String>> userService_ = userService.getOrderStatus(orderFor4Rescord);
		if(userService_==null || userService_.size()==0) return activateCount;
		for(Map<String, String> item:userService_){
			String orderID = item.get("orderID");
			String status = item.get("status");
			if(orderID==null || orderID.trim().length()==0 || status==null || status.trim().length()==0) continue;
			try {
				RechargeRecord rr = rechargeRecordDao.getRecordByOrderId(orderID);
				if(rr!=null){
					status=status.trim();
					if(status.equals("0")){//还没确认
						rr.setNoticeStatus(0);
						long cT = System.currentTimeMillis();
						// The limit is 4 hours, or 14,400,000 ms. A record created 5 hours ago
						// (18,000,000 ms) moves to notice 2 instead of 0.
						if((cT-rr.getCreateTime())>=(4*60*60*1000)){
							rr.setNoticeStatus(2);
						}
					}else if(status.equals("1")){//充值成功
						activateCount++;
						rr.setNoticeStatus(1);
					}else if(status.equals("2")){ //已失效
						rr.setNoticeStatus(2);
					}
					rechargeRecordDao.saveRechargeRecord(rr);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return activateCount;
	}

	/**
	 * Returns 0, so this task's retry count differs from UserRegisterTask's 1.
	 */
	@Override
	protected int getRetryCount() {
		return 0;
	}

}
