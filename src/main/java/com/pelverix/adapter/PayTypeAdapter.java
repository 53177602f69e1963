/*
 * Registers item_pay_type as the layout for PayType items. It wraps each view the base adapter
 * inflates in a PayTypeHolder. Cells carry no status, hence the Void type.
 */
package com.pelverix.adapter;

import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.core.sdk.ui.holder.BaseViewHolder;
import com.pelverix.R;
import com.pelverix.holder.PayTypeHolder;
import com.pelverix.model.PayType;

/**
 * Adapter for PayType cells. Every cell uses item_pay_type and is bound by PayTypeHolder.
 */
public class PayTypeAdapter extends MyBaseAdapter<PayType,Void>
{

    public PayTypeAdapter(Context context)
    {
        super(context);
    }

    @Override
    protected void onInitViewType()
    {
        // PayType is the only registered class, so every cell uses this one layout.
        addViewType(PayType.class, R.layout.item_pay_type);
    }

    /**
     * The adapter keeps no state of its own, so there is nothing to release.
     */
    @Override
    protected void onDestory()
    {

    }

    @Override
    protected BaseViewHolder<PayType,Void> onCreateViewHolder(View view, Context context)
    {
        return new PayTypeHolder(view, context);
    }
}
