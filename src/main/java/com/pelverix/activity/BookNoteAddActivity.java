/*
 * Edits the remark attached to a PageInfoPositionRecord that arrives as serial data in the
 * launching intent. onCreate shows the record's original text and fills in any existing remark.
 * Once the remark field's size is known, its height is stretched to reach near the bottom of the
 * screen. Tapping the single "完成" action item saves the record through the DAO and returns it to
 * the caller as the "data" extra with RESULT_OK.
 */
package com.pelverix.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.core.sdk.core.ActionBarMenu;
import com.core.sdk.core.OnViewSizeConfirmed;
import com.core.sdk.utils.ScreenUtil;
import com.core.sdk.utils.ToastUtil;
import com.google.inject.Inject;
import com.pelverix.R;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.db.PageInfoPositionRecordDao;
import com.pelverix.model.PageInfoPositionRecord;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

public class BookNoteAddActivity extends SupperActivity {
    @InjectView(R.id.act_book_note_add_original_text)
    TextView originalText;
    @InjectView(R.id.act_book_note_add_remarks_text)
    EditText remarksInput;
    @Inject
    PageInfoPositionRecordDao recordDao;

    public static Intent newIntent(Context context, PageInfoPositionRecord record) {
        Intent intent = new Intent(context, BookNoteAddActivity.class);
        putSerialData(intent, record);
        return intent;
    }

    /**
     * Null until onCreate reads it from the serial data; saveNote changes this same object before
     * saving and returning it.
     */
    PageInfoPositionRecord record = null;

    @Override
    protected int getContentView() {
        return R.layout.act_book_note_add;
    }

    @Override
    public void onActionBarClick(View view) {
        super.onActionBarClick(view);
        // Child item 0 is the only item that onActionBarCreate adds, the "完成" text view.
        if (view == getActionBarMenu().getChildItemView(0)) {
            saveNote(view);
        }
    }

    @Override
    protected ActionBarMenu onActionBarCreate() {
        ActionBarMenu menu = new ActionBarMenu("笔记");
        List<ActionBarMenu.ItemView> itemViews = new ArrayList<ActionBarMenu.ItemView>();
        TextView doneView = new TextView(this);
        doneView.setText("完成");
        doneView.setTextColor(getResources().getColor(R.color.col_565656));
        doneView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        int padding10DIP = ScreenUtil.dip2px(this, 10);
        // Ten dip of horizontal padding and five dip of vertical padding, converted to pixels for
        // the current screen.
        doneView.setPadding(padding10DIP, padding10DIP / 2, padding10DIP, padding10DIP / 2);
        doneView.setBackgroundResource(R.drawable.sl_back_bg);
        ActionBarMenu.ItemView itemView = new ActionBarMenu.ItemView(doneView);
        itemView.setClickable(true);
        itemViews.add(itemView);
        menu.setItems(itemViews);
        return menu;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        record = getSerialData();
        originalText.setText(record.getOriginalText());
        String remarksText = record.getRemarksText();
        // A remark that is blank or only whitespace is left out, so the field stays empty.
        if (remarksText != null && remarksText.trim().length() > 0) {
            remarksInput.setText(remarksText);
        }

        calcViewSize(remarksInput, new OnViewSizeConfirmed() {
            @Override
            public void onViewSizeConfirmed(View view, int width, int height) {
                int[] location = new int[2];
                remarksInput.getLocationOnScreen(location);
                int y = location[1];
                // A negative on-screen top is clamped to 0, so the height cannot grow past the
                // screen height minus the bottom margin.
                y = y < 0 ? 0 : y;
                int otherPaddingBottom = ScreenUtil.dip2px(view.getContext(), 40F);
                // Fills from the field's top down to 40dip above the screen bottom; for example,
                // on a 1920 px screen with the field at y 400 and 40dip equal to 120 px, the new
                // height is 1400 px.
                int newH = SupperApplication.getScreenHeight() - y - otherPaddingBottom;
                ViewGroup.LayoutParams layoutParams = remarksInput.getLayoutParams();
                if (layoutParams == null) {
                    layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, newH);
                } else {
                    layoutParams.height = newH;
                }
                remarksInput.setLayoutParams(layoutParams);
            }
        });

    }

    private void saveNote(View view) {
        String note = remarksInput.getText().toString();
        // Whitespace-only input is rejected with a toast, and the record is neither changed nor
        // saved.
        if (note == null || note.trim().length() == 0) {
            ToastUtil.show(this, "请输入备注!");
            return;
        }
        record.setCreateTime(System.currentTimeMillis());
        record.setRemarksText(note);
        // The record is stamped with the current time and action type 1 before the DAO saves it,
        // so the saved copy and the returned copy carry the same values.
        record.setActionType(1);
        recordDao.saveRecord(record);
        Intent resultIntent = new Intent();
        resultIntent.putExtra("data", record);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

}
