/*
 * Binds a book row and keeps the last bound item, so that the check box listener, created once in
 * the constructor, writes the new selection into that item's BookListStatus and then notifies
 * through the item. Clicks change the model only after bind has run. The static loadCover helper
 * is also used by BookHotListHolder, so both pick covers and placeholders the same way.
 */
package com.pelverix.holder;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.core.sdk.ui.adapter.AdapterItem;
import com.core.sdk.ui.holder.BaseViewHolder;
import com.pelverix.R;
import com.pelverix.model.Book;
import com.pelverix.util.ImageLoaderUtil;

/**
 * Row of a book list: cover, title, author and description. In edit mode a check box selects the
 * row; each change is kept in the row's BookListStatus and reported to the item's listener.
 */
public class BookListHolder extends BaseViewHolder<Book, BookListStatus>
{

    private final ImageView coverView;
    private final TextView titleView;
    private final TextView authorView;
    private final TextView descView;
    private final CheckBox checkBox;

    private AdapterItem<Book, BookListStatus> item;

    public BookListHolder(View view, Context context)
    {
        super(view, context);
        coverView = (ImageView) view.findViewById(R.id.item_book_list_cover);
        titleView = (TextView) view.findViewById(R.id.item_book_list_title);
        authorView = (TextView) view.findViewById(R.id.item_book_list_author);
        descView = (TextView) view.findViewById(R.id.item_book_list_desc);
        checkBox = (CheckBox) view.findViewById(R.id.item_book_list_check);
        checkBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Before the first bind, or for an item without state, a click changes nothing in
                // the model, though the box still toggles on screen.
                BookListStatus state = item == null ? null : item.getState();
                if (state != null)
                {
                    // The CheckBox has already toggled by the time onClick runs, so isChecked is
                    // the new value written into the state.
                    state.setSelected(checkBox.isChecked());
                    item.notifyStateChanged(v);
                }
            }
        });
    }

    @Override
    public void bind(AdapterItem<Book, BookListStatus> item, int position)
    {
        // Stored for the click listener, which must act on the item this reused row shows now and
        // not on an earlier one.
        this.item = item;
        Book book = item.getData();
        titleView.setText(book.getBookTitle());
        authorView.setText(book.getBookAuthor());
        String[] desc = book.splitBookDesc();
        // Only the first piece of the split description is shown. A null or empty array gives an
        // empty text.
        descView.setText(desc != null && desc.length > 0 ? desc[0] : "");
        loadCover(book, coverView);

        BookListStatus state = item.getState();
        // The box shows only in edit mode and takes its tick from the model, so a reused row never
        // keeps the previous item's tick. Without state it is hidden.
        if (state != null && state.isEditMode())
        {
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setChecked(state.isSelected());
        }
        else
        {
            checkBox.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the book's cover, or the default cover when the book has none.
     */
    static void loadCover(Book book, ImageView iv)
    {
        // A null URL selects the bundled portrait placeholder. Any non-null value goes to
        // ImageLoaderUtil together with the book.
        String url = book.getGenericBookCoverURL();
        if (url == null)
        {
            iv.setImageResource(R.drawable.ic_book_default);
        }
        else
        {
            ImageLoaderUtil.loadBookCover(url, book, iv);
        }
    }
}
