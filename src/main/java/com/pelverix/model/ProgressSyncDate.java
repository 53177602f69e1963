/*
 * Records, for one user id, when reading progress was last exchanged with the server. The time is
 * kept as text in the pattern noted on lastUpdateDate, not as a number.
 */
package com.pelverix.model;

import java.io.Serializable;

/**
 * When the reading progress of a user was last synced with the server.
 */
public class ProgressSyncDate implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * One record per user; this id ties the date to that user's progress.
     */
    private String userId;
    /** "yyyy-MM-dd HH:mm:ss" */
    private String lastUpdateDate;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getLastUpdateDate() {
        return lastUpdateDate;
    }

    public void setLastUpdateDate(String lastUpdateDate) {
        this.lastUpdateDate = lastUpdateDate;
    }
}
