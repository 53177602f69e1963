/*
 * Binds a rank cell: the rank name goes into the text view. The cover is the bundled portrait
 * placeholder when the rank has no cover URL; otherwise it is an image requested from
 * ImageLoaderUtil together with the rank.
 */
package com.pelverix.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.core.sdk.ui.adapter.AdapterItem;
import com.core.sdk.ui.holder.BaseViewHolder;
import com.pelverix.R;
import com.pelverix.model.Rank;
import com.pelverix.util.ImageLoaderUtil;

/**
 * Cell of a rank grid: the rank's cover and name.
 */
public class RankListHolder extends BaseViewHolder<Rank, Void>
{

    private final ImageView coverView;
    private final TextView nameView;

    public RankListHolder(View view, Context context)
    {
        super(view, context);
        coverView = (ImageView) view.findViewById(R.id.item_rank_list_cover);
        nameView = (TextView) view.findViewById(R.id.item_rank_list_name);
    }

    @Override
    public void bind(AdapterItem<Rank, Void> item, int position)
    {
        Rank rank = item.getData();
        nameView.setText(rank.getRankName());
        // Only a null URL selects the placeholder, which also replaces the image a reused cell
        // showed before.
        if (rank.getCoverUrl() == null)
        {
            coverView.setImageResource(R.drawable.ic_book_default);
        }
        else
        {
            ImageLoaderUtil.loadRankCover(rank.getCoverUrl(), rank, coverView);
        }
    }
}
