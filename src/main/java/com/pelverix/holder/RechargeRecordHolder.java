/*
 * Binds a recharge record row. Two static helpers turn the record's pay channel and notice status
 * into fixed labels, the gold is shown with a leading plus, and the creation time is formatted as
 * year-month-day hour:minute. Reward channels show their reward label; every other channel shows
 * the price paid.
 */
package com.pelverix.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.core.sdk.ui.adapter.AdapterItem;
import com.core.sdk.ui.holder.BaseViewHolder;
import com.pelverix.R;
import com.pelverix.model.RechargeRecord;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Row of the recharge records: where the gold came from, how much, when, and the order state.
 */
public class RechargeRecordHolder extends BaseViewHolder<RechargeRecord, Void>
{

    private final TextView channelView;
    private final TextView goldView;
    private final TextView timeView;
    private final TextView statusView;

    public RechargeRecordHolder(View view, Context context)
    {
        super(view, context);
        channelView = (TextView) view.findViewById(R.id.item_recharge_record_channel);
        goldView = (TextView) view.findViewById(R.id.item_recharge_record_gold);
        timeView = (TextView) view.findViewById(R.id.item_recharge_record_time);
        statusView = (TextView) view.findViewById(R.id.item_recharge_record_status);
    }

    @Override
    public void bind(AdapterItem<RechargeRecord, Void> item, int position)
    {
        RechargeRecord record = item.getData();
        channelView.setText(channelText(record));
        goldView.setText("+" + record.getGoldNum() + "金币");
        // A new formatter is built on every bind, and it uses the device's default time zone.
        timeView.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(record.getCreateTime())));
        statusView.setText(statusText(record.getNoticeStatus()));
    }

    /**
     * Channels 5 to 8 are gold rewards; any other channel is a paid recharge.
     */
    private static String channelText(RechargeRecord record)
    {
        // Example: channel 6 gives its fixed reward label. Channel 1 or 9 falls to default and
        // shows the recharge label with the price at two decimals, such as 12.00 for a price of
        // 12.
        switch (record.getPayChannel())
        {
            case 5:
                return "签到奖励";
            case 6:
                return "分享奖励";
            case 7:
                return "绑定手机奖励";
            case 8:
                return "渠道赠送";
            default:
                // The default covers every paid channel, so a new reward channel needs its own
                // case here or it is shown as a paid recharge.
                return String.format("充值%.2f元", record.getPrice());
        }
    }

    private static String statusText(int noticeStatus)
    {
        // Status 1 and 2 have their own labels. Status 0, a negative status or any other value
        // shows the default unconfirmed label.
        switch (noticeStatus)
        {
            case 1:
                return "待确认";
            case 2:
                return "已完成";
            default:
                return "未确认";
        }
    }
}
