/*
 * Fetches update info from BookService and keeps it only when its "CurrentVer" is newer than the
 * installed version name from SettingService, compared part by part as numbers by compareVersions.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.http.BookService;
import com.pelverix.service.SettingService;

import java.util.HashMap;

/**
 * Asks the store for the newest client version. The result is its HashMap ("CurrentVer",
 * "CurrentVerDesc", "CurrentVerURL"), or null when the installed version is not older.
 */
public class CheckUpdateTask extends BaseRoboAsyncTask {

    @Inject
    BookService bookService;

    public CheckUpdateTask(Context context) {
        super(context);
    }

    @Override
    protected Object computeResult() throws Exception {
        return checkUpdate();
    }

    protected HashMap<String, String> checkUpdate() throws Exception {
        HashMap<String, String> info = bookService.getUpdateInfo();
        if (info == null) {
            return null;
        }
        String newVersion = info.get("CurrentVer");
        // Without a version to compare, the answer is passed on as it is.
        if (newVersion != null && compareVersions(newVersion, SettingService.getVersionName(getContext())) <= 0) {
            return null;
        }
        return info;
    }

    /**
     * Compares dotted versions part by part as numbers, so "3.10" is newer than "3.9". A missing
     * or non-numeric part counts as 0.
     */
    private static int compareVersions(String a, String b) {
        // A null version reads as all zeros, e.g. null against "1.0" compares 0 with 1 and counts
        // as older.
        String[] pa = a == null ? new String[0] : a.trim().split("\\.");
        String[] pb = b == null ? new String[0] : b.trim().split("\\.");
        // The loop runs to the longer array, so "2.1" equals "2.1.0" and is older than "2.1.1".
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int diff = versionPart(pa, i) - versionPart(pb, i);
            if (diff != 0) {
                // Only the sign matters to checkUpdate, e.g. "3.10" against "3.9" gives 10 - 9 =
                // 1.
                return diff;
            }
        }
        return 0;
    }

    private static int versionPart(String[] parts, int i) {
        try {
            // Each part is trimmed, so "1. 2" reads as parts 1 and 2, and an index past the end
            // gives 0 without parsing.
            return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
