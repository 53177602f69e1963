/*
 * Registers item_recharge as the layout for RechargeItem. It wraps each view the base adapter
 * inflates in a RechargeHolder. Cells carry no status, hence the Void type.
 */
package com.pelverix.adapter;

import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.core.sdk.ui.holder.BaseViewHolder;
import com.pelverix.R;
import com.pelverix.holder.RechargeHolder;
import com.pelverix.model.RechargeItem;

/**
 * Adapter for RechargeItem cells (the recharge tiers). Every cell uses item_recharge and is bound by
 * RechargeHolder.
 */
public class RechargeAdapter extends MyBaseAdapter<RechargeItem,Void>
{

    public RechargeAdapter(Context context)
    {
        super(context);
    }

    @Override
    protected void onInitViewType()
    {
        // RechargeItem is the only registered class, so every cell uses this one layout.
        addViewType(RechargeItem.class, R.layout.item_recharge);
    }

    /**
     * The adapter keeps no state of its own, so there is nothing to release.
     */
    @Override
    protected void onDestory()
    {

    }

    @Override
    protected BaseViewHolder<RechargeItem,Void> onCreateViewHolder(View view, Context context)
    {
        return new RechargeHolder(view, context);
    }
}
