/*
 * Registers item_task_list as the layout for Task items. It wraps each view the base adapter
 * inflates in a TaskListHolder. Rows carry no status, hence the Void type.
 */
package com.pelverix.adapter;

import android.content.Context;
import android.view.View;

import com.core.sdk.task.Task;
import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.core.sdk.ui.holder.BaseViewHolder;
import com.pelverix.R;
import com.pelverix.holder.TaskListHolder;

/**
 * Adapter for the tasks of the download list. Every row uses item_task_list and is bound by
 * TaskListHolder, whose cancel button is reported to the item's listener.
 */
public class TaskListAdapter extends MyBaseAdapter<Task,Void>
{

    public TaskListAdapter(Context context)
    {
        super(context);
    }

    @Override
    protected void onInitViewType()
    {
        // Task is the only registered class, so every row uses this one layout.
        addViewType(Task.class, R.layout.item_task_list);
    }

    /**
     * The adapter keeps no state of its own, so there is nothing to release.
     */
    @Override
    protected void onDestory()
    {

    }

    @Override
    protected BaseViewHolder<Task,Void> onCreateViewHolder(View view, Context context)
    {
        return new TaskListHolder(view, context);
    }
}
