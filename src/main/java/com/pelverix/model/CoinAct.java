/*
 * Read-only holder for one campaign's title, message, coin amount, page link and time window.
 */
package com.pelverix.model;

import java.io.Serializable;

/**
 * A channel gold-coin gift campaign, from the online config.
 */
public class CoinAct implements Serializable {

    private static final long serialVersionUID = 1L;

    private String title;
    private String msg;
    /** gold coins given */
    private int coin;
    /** campaign page, may be null */
    private String actUrl;
    /** campaign start, epoch milliseconds */
    private long actStartTime;
    /** campaign end, epoch milliseconds */
    private long actEndTime;

    public String getTitle() {
        return title;
    }

    public String getMsg() {
        return msg;
    }

    public int getCoin() {
        return coin;
    }

    /**
     * Callers check for null before opening the page.
     */
    public String getActUrl() {
        return actUrl;
    }

    /**
     * Both times are epoch milliseconds, so they compare directly with System.currentTimeMillis();
     * unset, they read 0.
     */
    public long getActStartTime() {
        return actStartTime;
    }

    public long getActEndTime() {
        return actEndTime;
    }
}
