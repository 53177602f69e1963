/*
 * Holds only the latest client version string, which has a getter and no setter.
 */
package com.pelverix.model;

import java.io.Serializable;

/**
 * Version information of the cloud service.
 */
public class CloundInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /** latest client version, e.g. "5.1" */
    private String currentVer;

    public String getCurrentVer() {
        return currentVer;
    }
}
