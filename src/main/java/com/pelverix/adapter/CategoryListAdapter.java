/*
 * Registers item_category_list as the layout for Category items. It creates a CategoryListHolder
 * around each view the base adapter inflates, and the holder binds the Category with its
 * CategoryStatus.
 */
package com.pelverix.adapter;

import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.core.sdk.ui.holder.BaseViewHolder;
import com.pelverix.R;
import com.pelverix.holder.CategoryListHolder;
import com.pelverix.holder.CategoryStatus;
import com.pelverix.model.Category;

/**
 * Adapter for Category cells. Every cell uses item_category_list and is bound by CategoryListHolder.
 */
public class CategoryListAdapter extends MyBaseAdapter<Category,CategoryStatus>
{

    public CategoryListAdapter(Context context)
    {
        super(context);
    }

    @Override
    protected void onInitViewType()
    {
        // Category is the only registered class, so every cell uses this one layout.
        addViewType(Category.class, R.layout.item_category_list);
    }

    /**
     * The adapter keeps no state of its own, so there is nothing to release.
     */
    @Override
    protected void onDestory()
    {

    }

    @Override
    protected BaseViewHolder<Category,CategoryStatus> onCreateViewHolder(View view, Context context)
    {
        return new CategoryListHolder(view, context);
    }
}
