/*
 * Sizes the cover of a hot-list grid cell once, when the holder is built, from the screen width
 * and the column count. Each bind then shows the book's title and passes the cover to
 * BookListHolder.loadCover, which this class shares with the list rows.
 */
package com.pelverix.holder;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.core.sdk.ui.adapter.AdapterItem;
import com.core.sdk.ui.holder.BaseViewHolder;
import com.pelverix.R;
import com.pelverix.model.Book;

/**
 * Cell of the hot book grid: cover and title. The cover takes the width of one of columnCount
 * columns across the screen, at a 3:4 book shape.
 */
public class BookHotListHolder extends BaseViewHolder<Book, Void>
{

    private final ImageView coverView;
    private final TextView titleView;

    public BookHotListHolder(View view, Context context, int columnCount)
    {
        super(view, context);
        coverView = (ImageView) view.findViewById(R.id.item_book_hot_list_cover);
        titleView = (TextView) view.findViewById(R.id.item_book_hot_list_title);

        // A column count of zero or less counts as one column, which also keeps the division below
        // from dividing by zero.
        int columns = columnCount > 0 ? columnCount : 1;
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // Example: a 1080 px screen, 3 columns and 12 px padding on each side give 360 - 24 = 336
        // px wide and 336 * 4 / 3 = 448 px high. Multiplying before dividing keeps integer
        // precision. A width of zero or less leaves the layout's own size in place.
        int width = screenWidth / columns - view.getPaddingLeft() - view.getPaddingRight();
        if (width > 0)
        {
            ViewGroup.LayoutParams lp = coverView.getLayoutParams();
            lp.width = width;
            lp.height = width * 4 / 3;
            coverView.setLayoutParams(lp);
        }
    }

    @Override
    public void bind(AdapterItem<Book, Void> item, int position)
    {
        Book book = item.getData();
        titleView.setText(book.getBookTitle());
        BookListHolder.loadCover(book, coverView);
    }
}
