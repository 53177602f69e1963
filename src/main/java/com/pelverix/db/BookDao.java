/*
 * Stores the shelf's books in the book table, keyed by book_id. Saving the same id again replaces
 * that row, and because a replace writes a new row, the book moves to the top of getAllBooks.
 */
package com.pelverix.db;

import android.content.ContentValues;

import com.google.inject.Singleton;
import com.pelverix.model.Book;

import java.util.List;

/**
 * The books kept on the device (the shelf), by book id.
 */
@Singleton
public class BookDao extends BaseDao<Book> {

    public BookDao() {
        super("book", Book.class);
    }

    /**
     * Saves the book, replacing the one with the same id.
     */
    public void saveBook(Book book) {
        ContentValues columns = new ContentValues();
        // book_id is the primary key, so this column alone decides which saved book is replaced.
        columns.put("book_id", book.getBookID());
        replace(columns, book);
    }

    /**
     * @return the saved book with this id, null when there is none
     */
    public Book getBookById(String bookId) {
        return queryFirst("book_id = ?", bookId);
    }

    /**
     * @return every saved book, the last saved first
     */
    public List<Book> getAllBooks() {
        // Newest rowid first; a re-saved book has a new rowid and so comes first.
        return query(null, null, "rowid DESC");
    }
}
