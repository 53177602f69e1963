/*
 * Registers item_special_list as the layout for Special items. It wraps each view the base adapter
 * inflates in a SpecialListHolder. Rows carry no status, hence the Void type.
 */
package com.pelverix.adapter;

import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.core.sdk.ui.holder.BaseViewHolder;
import com.pelverix.R;
import com.pelverix.holder.SpecialListHolder;
import com.pelverix.model.Special;

/**
 * Adapter for Special rows. Every row uses item_special_list and is bound by SpecialListHolder.
 */
public class SpecialListAdapter extends MyBaseAdapter<Special,Void>
{

    public SpecialListAdapter(Context context)
    {
        super(context);
    }

    @Override
    protected void onInitViewType()
    {
        // Special is the only registered class, so every row uses this one layout.
        addViewType(Special.class, R.layout.item_special_list);
    }

    /**
     * The adapter keeps no state of its own, so there is nothing to release.
     */
    @Override
    protected void onDestory()
    {

    }

    @Override
    protected BaseViewHolder<Special,Void> onCreateViewHolder(View view, Context context)
    {
        return new SpecialListHolder(view, context);
    }
}
