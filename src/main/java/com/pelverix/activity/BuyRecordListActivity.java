/*
 * Builds the purchase list as plain text rows on the UI thread, straight from BuyRecordDao.
 * Records are looked up by the signed-in user name; without one, the list stays empty and the
 * empty view shows. Each row names the book, the chapter or chapter range, the coins spent and the
 * time.
 */
package com.pelverix.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.core.sdk.core.ActionBarMenu;
import com.google.inject.Inject;
import com.pelverix.R;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.db.BuyRecordDao;
import com.pelverix.model.BuyRecord;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import roboguice.inject.InjectView;

/**
 * 消费记录：the chapter purchases of the signed-in user made on this device, the newest first.
 */
public class BuyRecordListActivity extends SupperActivity {

    @InjectView(R.id.act_buy_record_list_lv)
    ListView listView;

    @InjectView(R.id.act_buy_record_list_empty)
    TextView emptyView;

    @Inject
    BuyRecordDao buyRecordDao;

    public static Intent createIntent(Context context) {
        return new Intent(context, BuyRecordListActivity.class);
    }

    @Override
    protected int getContentView() {
        return R.layout.act_buy_record_list;
    }

    @Override
    protected ActionBarMenu onActionBarCreate() {
        return new ActionBarMenu("消费记录");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String userName = SupperApplication.getUserName();
        List<String> rows = new ArrayList<String>();
        // Records are keyed by user name, so a null or empty name skips the query entirely.
        if (!TextUtils.isEmpty(userName)) {
            // One formatter serves all rows. createTime is taken as milliseconds, the unit new
            // Date(long) expects.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
            for (BuyRecord r : buyRecordDao.getBuyRecords(userName)) {
                // A purchase of one chapter shows its name once, and a range shows "first 至 last".
                // TextUtils.equals also handles null names without throwing.
                String chapters = TextUtils.equals(r.getStartChapterName(), r.getEndChapterName())
                        ? r.getStartChapterName() : r.getStartChapterName() + " 至 " + r.getEndChapterName();
                // For example, a three-chapter purchase for 30 coins reads "《title》 chapter A 至
                // chapter C", then a new line with "消费30金币" and the formatted time.
                rows.add("《" + r.getBookTitle() + "》 " + chapters + "\n消费" + r.getCoin() + "金币  " + format.format(new Date(r.getCreateTime())));
            }
        }
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
        // Follows the rows just built: no rows shows the empty view.
        emptyView.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
