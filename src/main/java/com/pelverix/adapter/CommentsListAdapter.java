/*
 * Registers item_comments_list as the layout for Comments items. It wraps each view the base
 * adapter inflates in a CommentsListHolder. Rows carry no status, hence the Void type.
 */
package com.pelverix.adapter;

import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.core.sdk.ui.holder.BaseViewHolder;
import com.pelverix.R;
import com.pelverix.holder.CommentsListHolder;
import com.pelverix.model.Comments;

/**
 * Adapter for Comments rows. Every row uses item_comments_list and is bound by CommentsListHolder.
 */
public class CommentsListAdapter extends MyBaseAdapter<Comments,Void>
{

    public CommentsListAdapter(Context context)
    {
        super(context);
    }

    @Override
    protected void onInitViewType()
    {
        // Comments is the only registered class, so every row uses this one layout.
        addViewType(Comments.class, R.layout.item_comments_list);
    }

    /**
     * The adapter keeps no state of its own, so there is nothing to release.
     */
    @Override
    protected void onDestory()
    {

    }

    @Override
    protected BaseViewHolder<Comments,Void> onCreateViewHolder(View view, Context context)
    {
        return new CommentsListHolder(view, context);
    }
}
