/*
 * Registers item_recharge_record as the layout for RechargeRecord. It wraps each view the base
 * adapter inflates in a RechargeRecordHolder. Rows carry no status, hence the Void type.
 */
package com.pelverix.adapter;

import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.core.sdk.ui.holder.BaseViewHolder;
import com.pelverix.R;
import com.pelverix.holder.RechargeRecordHolder;
import com.pelverix.model.RechargeRecord;

/**
 * Adapter for RechargeRecord rows. Every row uses item_recharge_record and is bound by
 * RechargeRecordHolder.
 */
public class RechargeRecordAdapter extends MyBaseAdapter<RechargeRecord,Void>
{

    public RechargeRecordAdapter(Context context)
    {
        super(context);
    }

    @Override
    protected void onInitViewType()
    {
        // RechargeRecord is the only registered class, so every row uses this one layout.
        addViewType(RechargeRecord.class, R.layout.item_recharge_record);
    }

    /**
     * The adapter keeps no state of its own, so there is nothing to release.
     */
    @Override
    protected void onDestory()
    {

    }

    @Override
    protected BaseViewHolder<RechargeRecord,Void> onCreateViewHolder(View view, Context context)
    {
        return new RechargeRecordHolder(view, context);
    }
}
