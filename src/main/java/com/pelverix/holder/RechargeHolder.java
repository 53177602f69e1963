/*
 * Binds a recharge tier cell. The gold amount and price are always written. The bonus line shows
 * with its amount only when the tier gives extra gold and is hidden otherwise.
 */
package com.pelverix.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.core.sdk.ui.adapter.AdapterItem;
import com.core.sdk.ui.holder.BaseViewHolder;
import com.pelverix.R;
import com.pelverix.model.RechargeItem;

/**
 * Cell of the recharge grid: the gold of a tier, its bonus (if any) and its price.
 */
public class RechargeHolder extends BaseViewHolder<RechargeItem, Void>
{

    private final TextView goldView;
    private final TextView giveView;
    private final TextView priceView;

    public RechargeHolder(View view, Context context)
    {
        super(view, context);
        goldView = (TextView) view.findViewById(R.id.item_recharge_gold);
        giveView = (TextView) view.findViewById(R.id.item_recharge_give);
        priceView = (TextView) view.findViewById(R.id.item_recharge_price);
    }

    @Override
    public void bind(AdapterItem<RechargeItem, Void> item, int position)
    {
        RechargeItem recharge = item.getData();
        goldView.setText(recharge.getGoldNum() + "金币");
        // A bonus of zero or less hides the line. Setting visibility in both branches keeps a
        // reused cell from showing another tier's bonus.
        if (recharge.getGiveNum() > 0)
        {
            giveView.setText("送" + recharge.getGiveNum() + "金币");
            giveView.setVisibility(View.VISIBLE);
        }
        else
        {
            giveView.setVisibility(View.GONE);
        }
        // The price is printed with two decimals and the currency unit appended, so a price of 6
        // shows as 6.00 followed by the unit.
        priceView.setText(String.format("%.2f元", recharge.getPrice()));
    }
}
