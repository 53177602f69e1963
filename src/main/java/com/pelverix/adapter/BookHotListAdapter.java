/*
 * Adapter that binds Book items to the item_book_hot_list layout through BookHotListHolder, giving
 * every holder the column count set at construction.
 */
package com.pelverix.adapter;

import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.core.sdk.ui.holder.BaseViewHolder;
import com.pelverix.R;
import com.pelverix.holder.BookHotListHolder;
import com.pelverix.model.Book;

public class BookHotListAdapter extends MyBaseAdapter<Book,Void>
{

    /**
     * The default of 3 is always replaced by the constructor argument, so each holder sees the
     * caller's value.
     */
    private int columnCount=3;
    public BookHotListAdapter(Context context,int columnCount)
    {
        super(context);
        this.columnCount=columnCount;
    }

    @Override
    protected void onInitViewType()
    {
        addViewType(Book.class, R.layout.item_book_hot_list);
    }

    @Override
    protected void onDestory()
    {

    }

    @Override
    protected BaseViewHolder<Book,Void> onCreateViewHolder(View view, Context context)
    {
        return new BookHotListHolder(view, context,this.columnCount);
    }
}
