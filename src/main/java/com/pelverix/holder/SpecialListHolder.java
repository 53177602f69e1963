/*
 * Fills one list row from a Special: the series name goes into the text view, and the cover comes
 * from a bundled default image when the special has no cover URL, or else from the image loader.
 */
package com.pelverix.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.core.sdk.ui.adapter.AdapterItem;
import com.core.sdk.ui.holder.BaseViewHolder;
import com.pelverix.R;
import com.pelverix.model.Special;
import com.pelverix.util.ImageLoaderUtil;

/**
 * Row of the special list: the special's cover and name.
 */
public class SpecialListHolder extends BaseViewHolder<Special, Void>
{

    private final ImageView coverView;
    private final TextView nameView;

    /**
     * Both child views are looked up once here, so bind, which runs for each row shown, only sets
     * their content.
     */
    public SpecialListHolder(View view, Context context)
    {
        super(view, context);
        coverView = (ImageView) view.findViewById(R.id.item_special_list_cover);
        nameView = (TextView) view.findViewById(R.id.item_special_list_name);
    }

    @Override
    public void bind(AdapterItem<Special, Void> item, int position)
    {
        Special special = item.getData();
        nameView.setText(special.getSeriesName());
        // Only a null URL gets the default image; an empty string still goes to the loader.
        if (special.getCoverUrl() == null)
        {
            coverView.setImageResource(R.drawable.ic_book_default);
        }
        else
        {
            ImageLoaderUtil.loadSpecialCover(special.getCoverUrl(), special, coverView);
        }
    }
}
