package com.pelverix.holder;

/**
 * UI state of a row of CategoryListAdapter. Category rows have no state of their own yet.
 */
public class CategoryStatus
{

}
