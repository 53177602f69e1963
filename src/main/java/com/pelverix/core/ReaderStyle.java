/*
 * Carries the reader's background image path and text colour as one Serializable object; until a
 * setter runs, the path is null and the colour is 0.
 */
package com.pelverix.core;

import java.io.Serializable;

/**
 * Display settings of the reader, loaded at start and handed to the reading screen.
 */
public class ReaderStyle implements Serializable {

    private static final long serialVersionUID = 1L;

    /** background image file, null for the default background */
    private String bgLocalPath;
    /** text colour (ARGB) */
    private int textColor;

    public String getBgLocalPath() {
        return bgLocalPath;
    }

    public void setBgLocalPath(String bgLocalPath) {
        this.bgLocalPath = bgLocalPath;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }
}
