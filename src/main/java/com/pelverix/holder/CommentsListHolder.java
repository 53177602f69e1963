/*
 * Binds one comment row by copying the author, date and content into three text views, with a
 * fixed fallback label in place of a missing author name.
 */
package com.pelverix.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.core.sdk.ui.adapter.AdapterItem;
import com.core.sdk.ui.holder.BaseViewHolder;
import com.pelverix.R;
import com.pelverix.model.Comments;

/**
 * Row of a comment list: who wrote it, when, and the text.
 */
public class CommentsListHolder extends BaseViewHolder<Comments, Void>
{

    private final TextView userView;
    private final TextView dateView;
    private final TextView contentView;

    public CommentsListHolder(View view, Context context)
    {
        super(view, context);
        userView = (TextView) view.findViewById(R.id.item_comments_list_user);
        dateView = (TextView) view.findViewById(R.id.item_comments_list_date);
        contentView = (TextView) view.findViewById(R.id.item_comments_list_content);
    }

    @Override
    public void bind(AdapterItem<Comments, Void> item, int position)
    {
        Comments comments = item.getData();
        String user = comments.getUserName();
        // A null, empty or whitespace-only user name shows the fixed fallback label instead.
        userView.setText(user == null || user.trim().length() == 0 ? "匿名用户" : user);
        // The date is shown as the string the model returns, with no parsing or formatting.
        dateView.setText(comments.getCommentDate());
        contentView.setText(comments.getContent());
    }
}
