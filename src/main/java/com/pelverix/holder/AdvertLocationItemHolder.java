/*
 * Fills a reused advert grid cell each time the adapter binds it: the title text and whether it
 * shows, then the cover. The cover is either a bundled landscape placeholder or an image handed to
 * ImageLoaderUtil along with the advert.
 */
package com.pelverix.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.core.sdk.ui.adapter.AdapterItem;
import com.core.sdk.ui.holder.BaseViewHolder;
import com.pelverix.R;
import com.pelverix.model.AdvertLocationItem;
import com.pelverix.util.ImageLoaderUtil;

/**
 * Cell of the advert grid: the advert image with its title across the bottom.
 */
public class AdvertLocationItemHolder extends BaseViewHolder<AdvertLocationItem, Void>
{

    private final ImageView coverView;
    private final TextView titleView;

    public AdvertLocationItemHolder(View view, Context context)
    {
        super(view, context);
        coverView = (ImageView) view.findViewById(R.id.item_advert_location_cover);
        titleView = (TextView) view.findViewById(R.id.item_advert_location_title);
    }

    @Override
    public void bind(AdapterItem<AdvertLocationItem, Void> item, int position)
    {
        AdvertLocationItem advert = item.getData();
        String title = advert.getTitle();
        titleView.setText(title);
        // A null, empty or whitespace-only title (for example "  ", which trims to length 0) hides
        // the label. Any other title makes it visible again, so a reused cell never keeps the
        // previous advert's hidden label.
        titleView.setVisibility(title == null || title.trim().length() == 0 ? View.GONE : View.VISIBLE);
        // Only a null URL gets the placeholder, which also replaces whatever the reused view
        // showed before.
        if (advert.getCoverUrl() == null)
        {
            coverView.setImageResource(R.drawable.ic_book_default_hor);
        }
        else
        {
            ImageLoaderUtil.loadAdvertCover(advert.getCoverUrl(), advert, coverView);
        }
    }
}
