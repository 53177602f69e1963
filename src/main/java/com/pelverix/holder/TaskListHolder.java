/*
 * Binds a download task row: the name, a progress bar, and a status text built from the task's
 * status and progress scale. The cancel button's listener is created once in the constructor and
 * reports through the last bound item, so it does nothing until bind has run.
 */
package com.pelverix.holder;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.core.sdk.task.Task;
import com.core.sdk.ui.adapter.AdapterItem;
import com.core.sdk.ui.holder.BaseViewHolder;
import com.pelverix.R;

/**
 * Row of the download list: the task's name, its progress and state, and a button that asks the
 * item's listener to cancel the task.
 */
public class TaskListHolder extends BaseViewHolder<Task, Void>
{

    private final TextView nameView;
    private final ProgressBar progressBar;
    private final TextView statusView;
    private final Button cancelButton;

    private AdapterItem<Task, Void> item;

    public TaskListHolder(View view, Context context)
    {
        super(view, context);
        nameView = (TextView) view.findViewById(R.id.item_task_list_name);
        progressBar = (ProgressBar) view.findViewById(R.id.item_task_list_progress);
        statusView = (TextView) view.findViewById(R.id.item_task_list_status);
        cancelButton = (Button) view.findViewById(R.id.item_task_list_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (item != null)
                {
                    // The clicked view is passed on so the item's listener can tell this cancel
                    // click apart. The holder itself does not stop the task.
                    item.notifyStateChanged(v);
                }
            }
        });
    }

    @Override
    public void bind(AdapterItem<Task, Void> item, int position)
    {
        this.item = item;
        Task task = item.getData();
        nameView.setText(task.getName());
        Task.Progress progress = task.getProgress();
        // A task with no progress counts as 0, so the bar is empty and a running task reads 0%.
        int scale = progress == null ? 0 : progress.getScale();
        progressBar.setProgress(scale);
        statusView.setText(statusText(task.getStatus(), scale));
    }

    private static String statusText(Task.Status status, int scale)
    {
        // A null status shows an empty text instead of a label.
        if (status == null)
        {
            return "";
        }
        // RUNNING appends the scale: 42 gives the running label followed by (42%). Any status not
        // listed falls to the default failed label.
        switch (status)
        {
            case WAITING:
                return "等待下载";
            case RUNNING:
                return "下载中(" + scale + "%)";
            case SUCCESS:
                return "下载完成";
            case CANCELED:
                return "已取消";
            default:
                return "下载失败";
        }
    }
}
