/*
 * Reads a search keyword from the text field and opens the result list, on a button click or the
 * keyboard's search action. Both paths end in search(), which refuses a blank keyword with a
 * toast.
 */
package com.pelverix.fragment;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.core.sdk.core.ActionBarMenu;
import com.core.sdk.utils.ToastUtil;
import com.pelverix.R;
import com.pelverix.activity.BookListActivity;
import com.pelverix.base.SuperFragment;

import roboguice.inject.InjectView;

/**
 * 搜索 tab: a keyword opens the search result list.
 */
public class BookSearchFragment extends SuperFragment implements View.OnClickListener, TextView.OnEditorActionListener {

    @InjectView(R.id.fg_book_search_et)
    EditText keyWordsView;

    @InjectView(R.id.fg_book_search_btn)
    Button searchView;

    @Override
    protected int getContentView() {
        return R.layout.fg_book_search;
    }

    @Override
    protected ActionBarMenu onActionBarCreate() {
        return new ActionBarMenu("搜索");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        searchView.setOnClickListener(this);
        keyWordsView.setOnEditorActionListener(this);
    }

    @Override
    public void onClick(View v) {
        search();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the search action is consumed; any other returns false so the field handles it
        // normally.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            search();
            return true;
        }
        return false;
    }

    private void search() {
        // Trimmed first, so a keyword of spaces only counts as empty: "  " becomes "".
        String keyWords = keyWordsView.getText().toString().trim();
        if (keyWords.length() == 0) {
            ToastUtil.show(getActivity(), "请输入关键字");
            return;
        }
        // The result list is a separate activity that gets the trimmed keyword.
        startActivity(BookListActivity.createSearchIntent(getActivity(), keyWords));
    }
}
