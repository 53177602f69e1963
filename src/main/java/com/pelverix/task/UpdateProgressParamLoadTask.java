/*
 * Rebuilds Book objects for the authenticated account from the progress params that the sync tasks
 * store in UpdateProgressParamDao. Each param's id, title, author, cover, URL, size and score are
 * copied into a new Book marked as uploaded to the server. The format is then taken from
 * getBookType, and entries whose type is UNKNOW are dropped.
 */
package com.pelverix.task;

import android.accounts.Account;
import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.account.AccountAuthenticatedTask;
import com.pelverix.db.UpdateProgressParamDao;
import com.pelverix.model.Book;
import com.pelverix.model.UpdateProgressParam;

import java.util.ArrayList;
import java.util.List;

public class UpdateProgressParamLoadTask extends AccountAuthenticatedTask<List<Book>> {

    @Inject
    UpdateProgressParamDao updateProgressParamDao;

    public UpdateProgressParamLoadTask(Context context) {
        super(context);
    }

    @Override
    public List<Book> runWithAccount(Account account) throws Exception {

        return loadBooks(account);
    }

    /**
     * Returns an empty list, never null, when the account is null or has no stored params.
     */
    public List<Book> loadBooks(Account account) throws Exception{

        List<Book> books = new ArrayList<Book>();

        if (account != null) {
            List<UpdateProgressParam> updateProgressParamList = this.updateProgressParamDao.getParams(account.name);
            if (updateProgressParamList != null && updateProgressParamList.size() > 0) {
                for(UpdateProgressParam updateProgressParam : updateProgressParamList) {
                    try {
                        Book book = new Book();


                        book.setUploadToServer(true);

                        book.setBookID(updateProgressParam.getBookid());
                        book.setBookTitle(updateProgressParam.getBookTitle());
                        book.setBookAuthor(updateProgressParam.getBookAuthor());
                        book.setBookCoverURL(updateProgressParam.getBookCoverURL());
                        book.setBookURL(updateProgressParam.getEbookURL());
                        // The stored size is cast to int.
                        book.setBookSize((int) updateProgressParam.getBookSize());
                        book.setBookScore(updateProgressParam.getBookScore());
                        // The type is read only after all fields are set. An UNKNOW type throws,
                        // and the catch below turns that into a skipped entry.
                        if(book.getBookType()== Book.BookType.UNKNOW){
                            throw new RuntimeException("未知书籍类型,id="+book.getBookID()+",title="+book.getBookTitle());
                        }
                        // The format string is the enum constant's name.
                        book.setBookFormat(book.getBookType().name());
                        books.add(book);
                    }
                    catch (Exception e)
                    {
                        // One bad entry is printed and skipped without stopping the others.
                        e.printStackTrace();
                    }
                }
            }
        }

        return books;
    }
}
