/*
 * Holds mutable per-row flags shared between the adapter and BookListHolder. bind reads both flags
 * to decide the check box's visibility and tick, and the click listener writes selected, so the
 * list's selection lives here and not in the views.
 */
package com.pelverix.holder;

/**
 * UI state of a row of BookListAdapter: whether the list is in edit mode (rows can be selected)
 * and whether this row is selected.
 */
public class BookListStatus
{

    private boolean editMode;

    private boolean selected;

    public BookListStatus(boolean editMode, boolean selected)
    {
        this.editMode = editMode;
        this.selected = selected;
    }

    public boolean isEditMode()
    {
        return editMode;
    }

    public void setEditMode(boolean editMode)
    {
        this.editMode = editMode;
    }

    public boolean isSelected()
    {
        return selected;
    }

    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }
}
