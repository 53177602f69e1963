/*
 * Registers item_user_center as the layout for UserCenterItem. It wraps each view the base adapter
 * inflates in a UserCenterItemHolder. Rows carry no status, hence the Void type.
 */
package com.pelverix.adapter;

import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.core.sdk.ui.holder.BaseViewHolder;
import com.pelverix.R;
import com.pelverix.holder.UserCenterItemHolder;
import com.pelverix.model.UserCenterItem;

/**
 * Adapter for the rows of the user centre menu. Every row, spacer and logout rows included, uses
 * item_user_center and is bound by UserCenterItemHolder.
 */
public class UserCenterItemAdapter extends MyBaseAdapter<UserCenterItem,Void>
{

    public UserCenterItemAdapter(Context context)
    {
        super(context);
    }

    @Override
    protected void onInitViewType()
    {
        // UserCenterItem is the only registered class, so every row uses this one layout.
        addViewType(UserCenterItem.class, R.layout.item_user_center);
    }

    /**
     * The adapter keeps no state of its own, so there is nothing to release.
     */
    @Override
    protected void onDestory()
    {

    }

    @Override
    protected BaseViewHolder<UserCenterItem,Void> onCreateViewHolder(View view, Context context)
    {
        return new UserCenterItemHolder(view, context);
    }
}
