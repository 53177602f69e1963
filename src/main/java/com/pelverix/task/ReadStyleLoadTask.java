/*
 * Builds a new ReaderStyle from the background path and text colour stored through
 * ShareRefrenceUtil and returns it untyped from computeResult. Nothing is cached, so each run
 * reads the stored values fresh.
 */
package com.pelverix.task;

import android.content.Context;

import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.core.ReaderStyle;
import com.pelverix.util.ShareRefrenceUtil;

/**
 * Loads the reader's display settings saved in the preferences: the background image and the
 * text colour.
 */
public class ReadStyleLoadTask extends BaseRoboAsyncTask {

    public ReadStyleLoadTask(Context context) {
        super(context);
    }

    @Override
    protected Object computeResult() throws Exception {
        return loadStyle();
    }

    protected ReaderStyle loadStyle() throws Exception {
        ReaderStyle style = new ReaderStyle();
        style.setBgLocalPath(ShareRefrenceUtil.getBgLocalPath());
        style.setTextColor(ShareRefrenceUtil.getBgTextColor());
        return style;
    }
}
