/*
 * Supplies MyBaseAdapter with one item class and its row layout, and a holder factory. The base
 * adapter inflates item_book_list for each Book and asks onCreateViewHolder to wrap the view. The
 * holder then fills the row from the Book and its BookListStatus.
 */
package com.pelverix.adapter;

import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.core.sdk.ui.holder.BaseViewHolder;
import com.pelverix.R;
import com.pelverix.holder.BookListHolder;
import com.pelverix.holder.BookListStatus;
import com.pelverix.model.Book;

/**
 * Adapter for Book rows in a book list. Every row uses item_book_list and is bound by BookListHolder;
 * a row's BookListStatus says whether it can be selected (edit mode) and whether it is.
 */
public class BookListAdapter extends MyBaseAdapter<Book,BookListStatus>
{

    public BookListAdapter(Context context)
    {
        super(context);
    }

    @Override
    protected void onInitViewType()
    {
        // Book is the only registered class, so every row uses this one layout.
        addViewType(Book.class, R.layout.item_book_list);
    }

    /**
     * The adapter keeps no state of its own, so there is nothing to release.
     */
    @Override
    protected void onDestory()
    {

    }

    @Override
    protected BaseViewHolder<Book,BookListStatus> onCreateViewHolder(View view, Context context)
    {
        return new BookListHolder(view, context);
    }
}
