/*
 * Holds the server's download settings as raw strings; nothing here parses the entries or weights.
 */
package com.pelverix.model;

import java.io.Serializable;

/**
 * Download settings sent by the server.
 */
public class ConfigInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /** download hosts, "prefix:weight" entries joined with ";", e.g. "d:50;d:30" */
    private String downloadurlprefix;
    /** domain the download hosts belong to */
    private String domain;
    /** "a:b:c", c being the download attempts per host entry */
    private String downloadingInfo;

    public String getDownloadurlprefix() {
        return downloadurlprefix;
    }

    public String getDomain() {
        return domain;
    }

    /**
     * Returned unparsed; in "1:2:3" the third field, 3, is the attempt count per host entry.
     */
    public String getDownloadingInfo() {
        return downloadingInfo;
    }
}
