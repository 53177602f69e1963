/*
 * Lists the storage roots the app can use, as DevInfo objects built from canonical paths.
 * getDevInfoList takes the primary external storage first, then derives further roots from the
 * app's external files folders by cutting each at its "/Android/data/" segment. addRoot drops
 * anything that is not an existing directory and any path already listed. The single instance
 * holds no state, so each call recomputes the list.
 */
package com.pelverix.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The storage devices (mount points) that can hold the app's folder: the primary external storage
 * first, then each other volume (an SD card...) the system gives the app a folder on.
 */
public class Dev_MountInfo {

    /** Where an app's own folder starts inside a volume: /storage/XXXX-XXXX/Android/data/pkg/files. */
    private static final String APP_DATA_SEGMENT = "/Android/data/";

    private static final Dev_MountInfo instance = new Dev_MountInfo();

    /**
     * One storage device.
     */
    public static class DevInfo {

        private final String path;

        public DevInfo(String path) {
            this.path = path;
        }

        /**
         * @return the root of the device, e.g. "/storage/emulated/0"
         */
        public String getPath() {
            return path;
        }
    }

    private Dev_MountInfo() {
    }

    public static Dev_MountInfo getInstance() {
        return instance;
    }

    /**
     * @return the devices present now (their root folder exists), primary first, each once
     */
    public List<DevInfo> getDevInfoList(Context context) {
        List<String> roots = new ArrayList<String>();
        addRoot(roots, Environment.getExternalStorageDirectory());
        File[] appDirs = null;
        try {
            // A failure here is logged, and the list then holds at most the primary root.
            appDirs = context.getExternalFilesDirs(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (appDirs != null) {
            for (File appDir : appDirs) {
                // Null entries in the array are skipped.
                if (appDir == null) {
                    continue;
                }
                String path = appDir.getAbsolutePath();
                int idx = path.indexOf(APP_DATA_SEGMENT);
                // idx > 0 requires something before the segment.
                // "/storage/emulated/0/Android/data/pkg/files" gives "/storage/emulated/0", which
                // addRoot skips when it equals the primary root already listed.
                if (idx > 0) {
                    addRoot(roots, new File(path.substring(0, idx)));
                }
            }
        }
        List<DevInfo> infos = new ArrayList<DevInfo>();
        for (String root : roots) {
            infos.add(new DevInfo(root));
        }
        return infos;
    }

    private static void addRoot(List<String> roots, File dir) {
        if (dir == null || !dir.isDirectory()) {
            return;
        }
        String path;
        try {
            // Canonical paths let two spellings of one folder, such as one through a symbolic
            // link, collapse to a single entry. The absolute path is the fallback when resolving
            // fails.
            path = dir.getCanonicalPath();
        } catch (Exception e) {
            path = dir.getAbsolutePath();
        }
        if (!roots.contains(path)) {
            roots.add(path);
        }
    }
}
