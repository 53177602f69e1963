/*
 * Copies the books from BookOpenInitTask.getOpenedBooks into the local database once per app type,
 * guarded by a flag in ShareRefrenceUtil. A book counts as online when its type is ONLINE or its
 * ID equals its URL. Otherwise its URL is repointed to a matching local file when one exists, and
 * books whose URL has no suffix are skipped.
 */
package com.pelverix.task;

import android.content.Context;

import com.core.sdk.utils.IOUtil;
import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.BookDao;
import com.pelverix.model.Book;
import com.pelverix.util.PathUtil;
import com.pelverix.util.ShareRefrenceUtil;

import java.io.File;
import java.util.List;

public class BookBuildInAddTask extends BaseRoboAsyncTask<Boolean> {
	
	public BookBuildInAddTask(Context context) {
		super(context);
	}

	@Inject
	BookDao bookDao;
	
	public Boolean addBuildInBooks() throws Exception{
		PathUtil.AppType appType=PathUtil.getAppType();
		// With the flag already set, the import has run before, so this reports success without
		// touching the database.
		if(ShareRefrenceUtil.isAppFlagSet
                (appType)){
			return true;
		}
		List<Book> list=BookOpenInitTask.getOpenedBooks();
		// With nothing to import it returns false and leaves the flag unset, so a later run tries
		// again.
		if(list==null||list.size()==0){
			return false;
		}
		for(Book book:list){
			//检测是在线还是下载
			if(book.getBookType()==Book.BookType.ONLINE||book.getBookID().equals(book.getBookURL())){
				book.setBookFormat(Book.BookType.ONLINE.name());
			}else if(!book.getBookID().equals(book.getBookURL())){
				//判断文件真实后缀
				String fileSuffix= IOUtil.getFileSuffix(book.getBookURL());
				if(fileSuffix!=null&&fileSuffix.length()>0){
					String oldBookFileName=book.getOldBookFileName();
					// Names of 10 characters or fewer are not looked up and the URL is left
					// unchanged; a file that exists but is empty is also ignored.
					if(oldBookFileName!=null&&oldBookFileName.length()>10){
						File file=new File(PathUtil.getRootDir()+oldBookFileName+fileSuffix);
						if(file.exists()&&file.length()>0){//文件已存在，直接更新地址
							book.setBookURL(file.getAbsolutePath());
						}
					}
				}else{
					continue;
				}
			}
			// A failed save is only printed. The loop goes on and the flag is still set at the
			// end, so that book is not tried again.
			try {
				book.setGroupId(0);
				bookDao.saveBook(book);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		ShareRefrenceUtil.setAppFlag(appType, true);
		return true;
	};
	
	@Override
	public Boolean computeResult() throws Exception {
		return addBuildInBooks();
	}
}
