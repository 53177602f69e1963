/*
 * Pairs an uploader's user name with the XPath expression that locates chapter text on that
 * uploader's pages. Both fields have getters only.
 */
package com.pelverix.model;

import java.io.Serializable;

/**
 * Where the chapter text sits in the pages of an uploader's source site.
 */
public class XPathModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /** uploader the xpath is for */
    private String userName;
    private String xpath;

    public String getUserName() {
        return userName;
    }

    public String getXpath() {
        return xpath;
    }
}
