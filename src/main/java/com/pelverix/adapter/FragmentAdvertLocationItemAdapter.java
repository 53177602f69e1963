/*
 * Registers item_advert_location as the layout for AdvertLocationItem. It wraps each view the base
 * adapter inflates in an AdvertLocationItemHolder. Cells carry no status, hence the Void type.
 */
package com.pelverix.adapter;

import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.core.sdk.ui.holder.BaseViewHolder;
import com.pelverix.R;
import com.pelverix.holder.AdvertLocationItemHolder;
import com.pelverix.model.AdvertLocationItem;

/**
 * Adapter for the advert cells of the category tab. Every cell uses item_advert_location and is bound
 * by AdvertLocationItemHolder.
 */
public class FragmentAdvertLocationItemAdapter extends MyBaseAdapter<AdvertLocationItem,Void>
{

    public FragmentAdvertLocationItemAdapter(Context context)
    {
        super(context);
    }

    @Override
    protected void onInitViewType()
    {
        // AdvertLocationItem is the only registered class, so every cell uses this one layout.
        addViewType(AdvertLocationItem.class, R.layout.item_advert_location);
    }

    /**
     * The adapter keeps no state of its own, so there is nothing to release.
     */
    @Override
    protected void onDestory()
    {

    }

    @Override
    protected BaseViewHolder<AdvertLocationItem,Void> onCreateViewHolder(View view, Context context)
    {
        return new AdvertLocationItemHolder(view, context);
    }
}
