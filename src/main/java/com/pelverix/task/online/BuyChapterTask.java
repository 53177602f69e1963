/*
 * Buys chapters of an online book for the current account. It checks the locally stored gold
 * balance, loads the chapter list and works out the start position. It then takes the free,
 * discount or normal purchase path by chapterId and subtracts the coins the server reports. It
 * also fetches the first chapter of type 2, with up to two attempts. Bought chapter ids are
 * recorded, non-empty contents are written to files, the book's download state is saved, and a
 * BuyRecord is stored when coins were spent.
 */
package com.pelverix.task.online;

import android.accounts.Account;
import android.content.Context;

import com.core.sdk.utils.IOUtil;
import com.google.inject.Inject;
import com.pelverix.account.AccountAuthenticatedTask;
import com.pelverix.db.BookDao;
import com.pelverix.db.BuyRecordDao;
import com.pelverix.db.UserDao;
import com.pelverix.exception.GoldCoinTooLittleException;
import com.pelverix.http.BookService;
import com.pelverix.model.Book;
import com.pelverix.model.BuyRecord;
import com.pelverix.model.OnLineBuyResult;
import com.pelverix.model.OnLineChapterContent;
import com.pelverix.model.OnLineChapterInfo;
import com.pelverix.model.User;
import com.pelverix.util.PathUtil;

import java.util.ArrayList;
import java.util.List;

public class BuyChapterTask extends AccountAuthenticatedTask {

	final Book book;

	final int count;

	final int coinPrice;
	
	/**
	 * Holds either a chapter id or one of the negative markers tested in buy, and buy trims it in
	 * place.
	 */
	String chapterId;

	@Inject
	BookService bookService;

	@Inject
	BookDao bookDao;

	@Inject
	UserDao userDao;

	@Inject
	BuyRecordDao buyRecordDao;
	
	/**
	 * Index in the chapter list for the start; it is 0 by default and also when no chapter
	 * matches. Within buy it is read only by the free path.
	 */
	private int startIndex=0;
	
	private String accountName=null;

	public BuyChapterTask(Context context, Book book, String startChapterId,
			int count, int coinPrice) {
		super(context);
		this.book = book;
		this.chapterId = startChapterId;
		this.count = count;
		this.coinPrice = coinPrice;
	}

	@Override
	protected Object runWithAccount(Account account) throws Exception {
		return buy(account);
	}

	protected OnLineBuyResult buy(Account account) throws Exception {
		String bookID = this.book.getBookID();
		String accountID = getPassword();
		accountName = account.name;
		User user= userDao.getUser(account.name);
		// The balance check runs only when a local user exists; without one the request goes
		// straight to the server.
		if(user!=null&&user.getAndroidGoldNum()<coinPrice){
			throw new GoldCoinTooLittleException("余额不足，请先充值！");
		}
		List<OnLineChapterInfo> list = DownloadOnLineFreeBookTask
				.loadChapterList(bookID);
		if (list == null || list.size() == 0) {
			throw new Exception("获取章节信息失败");
		}
		startIndex=0;
		if(chapterId!=null){
			chapterId = chapterId.trim();
			if(!chapterId.equals("-1")){//-1 为自动购买
				if(chapterId.equals("-2") || chapterId.equals("-3")){ //免费开始或限时折扣，找第一个收费章节的位置
					// If no chapter costs coins, startIndex stays 0.
					for(int x=0;x<list.size();x++){
						OnLineChapterInfo r_ = list.get(x);
						if(r_==null) continue;
						if(r_.getCoin()>0){
							startIndex=x;
							break;
						}
					}
				}else{
					for(int x=0;x<list.size();x++){
						OnLineChapterInfo r_ = list.get(x);
						if(r_==null) continue;
						// Ids match here ignoring case, but recordPurchase matches them exactly.
						if(r_.getId().equalsIgnoreCase(chapterId)){
							startIndex=x;
							break;
						}
					}
				}
			}
		}
		// The login check comes after the chapter list load, so that list is fetched even for a
		// missing account.
		if(accountName==null || accountName.trim().length()==0 || accountID==null || accountID.trim().length()==0) throw new Exception("请先登录");
		OnLineBuyResult boughtResult=null;
		// A marker only takes its own branch when the book supports it. For example, "-3" on a
		// book without a discount goes to the normal branch, with "-3" as the chapter id and the
		// discount flag false. The free branch fetches one chapter whatever count is, charges 0
		// coins, and a null content leads to the failure below.
		if("-2".equals(chapterId)&&book.hasFree()){//1. 免费开始
			OnLineChapterContent oLC = bookService.getChapterContent(accountName, list.get(startIndex).getId(), accountID, true, bookID);
			if(oLC!=null){
				boughtResult = new OnLineBuyResult();
				boughtResult.setBuyCoin(0);
				List<OnLineChapterContent> tmp = new ArrayList<OnLineChapterContent>();
				tmp.add(oLC);
				boughtResult.setContentlist(tmp);
			}
		}else if("-3".equals(chapterId)&&book.hasDiscount()){//2.限时折扣
			boughtResult=bookService.buyChapters(bookID, accountName, accountID, chapterId,
					count, coinPrice,true);
		}else{//3. 正常购买
			boughtResult=bookService.buyChapters(bookID, accountName, accountID, chapterId,
					count, coinPrice,false);
		}
		
		if (boughtResult == null) {
			throw new Exception("购买失败！点击重试");
		}
		if(user!=null){
			// The local balance is reduced by the coins the server reports, for example 100 - 30 =
			// 70, and then saved without being fetched again.
			user.setAndroidGoldNum(user.getAndroidGoldNum()-boughtResult.getBuyCoin());
			userDao.saveUser(user);
		}
		
		// Only the first type-2 chapter is used; if there is none, the retry loop exits at once.
		OnLineChapterInfo eLink=null;
		for(OnLineChapterInfo r_:list){
			if(r_.getType()==2){
				eLink=r_;
				break;
			}
		}
		OnLineChapterContent eLContent=null;
		// The second attempt runs only if the first gave no content, and exceptions in either
		// attempt are swallowed.
		for(int fL=1;fL<=2;fL++){ //最多尝试两次获取 type 为 2 的章节
			if(eLink==null) break;
			try {
				if(eLink.getCoin()>0){//1. 收费章节
					OnLineBuyResult eLResult=null;
					if("-2".equals(chapterId)&&book.hasFree()){//1. 免费开始
						eLContent = bookService.getChapterContent(accountName, eLink.getId(), accountID, true, bookID);
					}else if("-3".equals(chapterId)&&book.hasDiscount()){//2.限时折扣
						eLResult=bookService.buyChapters(bookID, accountName, accountID, eLink.getId(),
								1, book.getDiscountGoldNum(),true);
					}else{//3. 正常购买
						eLResult=bookService.buyChapters(bookID, accountName, accountID, eLink.getId(),
								1, eLink.getCoin(),false);
					}
					if(eLResult!=null && eLResult.getContentlist()!=null && eLResult.getContentlist().size()>0){
						eLContent = eLResult.getContentlist().get(0);
					}
				}else{//2. 免费章节
					eLContent = bookService.getChapterContent(accountName, eLink.getId(), accountID, false, bookID);					
				}
				if(eLContent!=null) break;
			} catch (Exception e) {}
		}
		
		List<OnLineChapterContent> resList = boughtResult.getContentlist();
		if(resList!=null && resList.size()>0){
			List<String> ids=new ArrayList<String>();
			for(OnLineChapterContent r:resList){
				ids.add(r.getID());
			}
			// Ids are saved before the extra chapter is added, so its id is not among the saved
			// bought ids.
			DownloadOnLineFreeBookTask.saveBoughtChapterIds(ids, bookID);
		}
		if(resList!=null && eLContent!=null) resList.add(eLContent);
		if(resList!=null && resList.size()>0){
			for(OnLineChapterContent r:resList){
				// Empty contents are not written, and a failed write is printed while the other
				// chapters are still written.
				if(r.getContent().length()>0){
					try {
						IOUtil.saveFileForText(PathUtil.getOnlineBookFilePath(bookID,
								r.getID()), r.getContent());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// The book's last update order comes from the final chapter in the list.
			OnLineChapterInfo lastInfo = list.get(list.size() - 1);
			book.setLastUpdateChapterOrder(lastInfo.getOrder());
			book.setDownloadStatus(1);
			book.setDownloadTime(System.currentTimeMillis());
			bookDao.saveBook(book);
			//资费单信息
			recordPurchase(accountName,list,boughtResult.getBuyCoin());
		}
		return boughtResult;
	}

	/**
	 * In auto mode ("-1") the start is the first paid chapter; otherwise it is the chapter whose
	 * id equals chapterId exactly, so "-2" and "-3" leave both names null. The last name is taken
	 * count-1 chapters after the start, limited to the list's end. For example, start 10, count 5
	 * and size 12 give index 14, which is past the end, so index 11 is used. A record is saved
	 * only when coins were spent, and errors are printed.
	 */
	private void recordPurchase(String userName,List<OnLineChapterInfo> list,int buyCoin){
		try {
			boolean useAuto=("-1".equals(chapterId));
			String startChapterName=null,lastChapterName=null;
			int startIndexX=0;
			for(int i=0;i<list.size();i++){
				OnLineChapterInfo r_ = list.get(i);
				if(startChapterName==null){
					if(useAuto){
						if(r_.getCoin()>0){
							startChapterName=r_.getName();
							startIndexX=i;
						}
					}else if(r_.getId().equals(chapterId)){
						startChapterName=r_.getName();
						startIndexX=i;
					}
				}
				if(startChapterName!=null){
					if((startIndexX+(this.count-1))<list.size()){
						lastChapterName=list.get(startIndexX+(this.count-1)).getName();
					}else{
						lastChapterName=list.get(list.size()-1).getName();
					}
					break;
				}
			}
			if(buyCoin>0){
				BuyRecord br = new BuyRecord(userName, book.getBookID(),
						buyCoin,
						startChapterName, lastChapterName, book.getBookTitle());
				buyRecordDao.saveBuyRecord(br);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public int getCoinPrice() {
		return coinPrice;
	}

	public String getAccountName() {
		return accountName;
	}

	public Book getBook() {
		return book;
	}

	public String getChapterId() {
		return chapterId;
	}

	public int getCount() {
		return count;
	}

	public int getStartIndex() {
		return startIndex;
	}
	
}
