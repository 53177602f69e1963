/*
 * Binds a pay type cell by setting the icon from the channel's resource id and the label from its
 * text. Nothing is loaded asynchronously, so the cell is complete when bind returns.
 */
package com.pelverix.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.core.sdk.ui.adapter.AdapterItem;
import com.core.sdk.ui.holder.BaseViewHolder;
import com.pelverix.R;
import com.pelverix.model.PayType;

/**
 * Cell of the pay type grid: the channel's icon and name.
 */
public class PayTypeHolder extends BaseViewHolder<PayType, Void>
{

    private final ImageView iconView;
    private final TextView labelView;

    public PayTypeHolder(View view, Context context)
    {
        super(view, context);
        iconView = (ImageView) view.findViewById(R.id.item_pay_type_icon);
        labelView = (TextView) view.findViewById(R.id.item_pay_type_label);
    }

    @Override
    public void bind(AdapterItem<PayType, Void> item, int position)
    {
        PayType payType = item.getData();
        // getIconRes is used directly as a drawable resource id. Unlike the cover cells, there is
        // no null check or placeholder path.
        iconView.setImageResource(payType.getIconRes());
        labelView.setText(payType.getLabel());
    }
}
