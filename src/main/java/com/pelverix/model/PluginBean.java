/*
 * Pairs the label shown for an installed reader plugin with the package name that identifies it.
 * Both are filled in through setters.
 */
package com.pelverix.model;

import java.io.Serializable;

/**
 * An installed reader plugin.
 */
public class PluginBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private String label;
    private String pakageName;

    public void setLabel(String label) {
        this.label = label;
    }

    public String getPakageName() {
        return pakageName;
    }

    public void setPakageName(String pakageName) {
        this.pakageName = pakageName;
    }
}
