/*
 * Adapter that binds Rank items to the item_rank_list layout and creates a RankListHolder for each
 * inflated item view.
 */
package com.pelverix.adapter;

import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.core.sdk.ui.holder.BaseViewHolder;
import com.pelverix.R;
import com.pelverix.holder.RankListHolder;
import com.pelverix.model.Rank;

public class RankListAdapter extends MyBaseAdapter<Rank,Void>
{

    public RankListAdapter(Context context)
    {
        super(context);
    }

    @Override
    protected void onInitViewType()
    {
        // Rank is the only registered item type, so every row uses this one layout.
        addViewType(Rank.class, R.layout.item_rank_list);
    }

    @Override
    protected void onDestory()
    {

    }

    @Override
    protected BaseViewHolder<Rank,Void> onCreateViewHolder(View view, Context context)
    {
        return new RankListHolder(view, context);
    }
}
