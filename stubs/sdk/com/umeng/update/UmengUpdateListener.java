/*
 * Stand-in for the Umeng self-update service: the callback of an update check.
 */
package com.umeng.update;

public interface UmengUpdateListener {

    /**
     * @param updateStatus 0 = an update exists, 1 = no update, 2 = no Wi-Fi, 3 = time-out
     * @param updateInfo the update found (the stand-in never finds one)
     */
    void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
