/*
 * Binds one user-centre menu row in one of three looks chosen by the item type. A spacer hides the
 * content and shows the gap; the logout row gets a centred red title; any other row is
 * left-aligned in the normal text colour. showIcon shows or hides the icon and arrow from the
 * resource ids on the item.
 */
package com.pelverix.holder;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.core.sdk.ui.adapter.AdapterItem;
import com.core.sdk.ui.holder.BaseViewHolder;
import com.pelverix.R;
import com.pelverix.model.UserCenterItem;

/**
 * Row of the user centre menu. A spacer row shows only a grey gap, the logout row a centred
 * red title, any other row its icon, title and arrow.
 */
public class UserCenterItemHolder extends BaseViewHolder<UserCenterItem, Void>
{

    private final View contentView;
    private final View emptyLineView;
    private final ImageView iconView;
    private final TextView titleView;
    private final ImageView arrowView;

    public UserCenterItemHolder(View view, Context context)
    {
        super(view, context);
        contentView = view.findViewById(R.id.item_user_center_content);
        emptyLineView = view.findViewById(R.id.item_user_center_empty_line);
        iconView = (ImageView) view.findViewById(R.id.item_user_center_icon);
        titleView = (TextView) view.findViewById(R.id.item_user_center_title);
        arrowView = (ImageView) view.findViewById(R.id.item_user_center_arrow);
    }

    @Override
    public void bind(AdapterItem<UserCenterItem, Void> item, int position)
    {
        UserCenterItem data = item.getData();
        if (data.getItemType() == UserCenterItem.Item_Type.empty_line)
        {
            contentView.setVisibility(View.GONE);
            emptyLineView.setVisibility(View.VISIBLE);
            // Returns early, because a spacer needs no title, colour or icons.
            return;
        }
        // Both visibilities are set again on every non-spacer bind, since this holder may have
        // shown a spacer before.
        contentView.setVisibility(View.VISIBLE);
        emptyLineView.setVisibility(View.GONE);
        titleView.setText(data.getTitle());
        // Gravity and colour are set in both branches, so a row reused after the logout row does
        // not stay centred and red.
        if (data.getItemType() == UserCenterItem.Item_Type.exit_login)
        {
            titleView.setGravity(Gravity.CENTER);
            titleView.setTextColor(context.getResources().getColor(R.color.col_red));
        }
        else
        {
            titleView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            titleView.setTextColor(context.getResources().getColor(R.color.col_text));
        }
        showIcon(iconView, data.getIconRes());
        showIcon(arrowView, data.getArrowRes());
    }

    private static void showIcon(ImageView iv, int res)
    {
        // A resource id of 0 or below means no image and hides the view. A positive id is set and
        // shown.
        if (res > 0)
        {
            iv.setImageResource(res);
            iv.setVisibility(View.VISIBLE);
        }
        else
        {
            iv.setVisibility(View.GONE);
        }
    }
}
