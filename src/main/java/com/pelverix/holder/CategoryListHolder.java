/*
 * Binds a category cell on each adapter pass. The name comes from the data. The cover is the
 * bundled portrait placeholder when the category has no cover URL; otherwise it is an image
 * requested from ImageLoaderUtil with the category passed along.
 */
package com.pelverix.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.core.sdk.ui.adapter.AdapterItem;
import com.core.sdk.ui.holder.BaseViewHolder;
import com.pelverix.R;
import com.pelverix.model.Category;
import com.pelverix.util.ImageLoaderUtil;

/**
 * Cell of the category grid: the category's cover and name.
 */
public class CategoryListHolder extends BaseViewHolder<Category, CategoryStatus>
{

    private final ImageView coverView;
    private final TextView nameView;

    public CategoryListHolder(View view, Context context)
    {
        super(view, context);
        coverView = (ImageView) view.findViewById(R.id.item_category_list_cover);
        nameView = (TextView) view.findViewById(R.id.item_category_list_name);
    }

    @Override
    public void bind(AdapterItem<Category, CategoryStatus> item, int position)
    {
        Category category = item.getData();
        nameView.setText(category.getName());
        // Only null counts as missing. Setting the placeholder here also replaces whatever image
        // the reused view last showed.
        if (category.getCoverUrl() == null)
        {
            coverView.setImageResource(R.drawable.ic_book_default);
        }
        else
        {
            ImageLoaderUtil.loadCategoryCover(category.getCoverUrl(), category, coverView);
        }
    }
}
