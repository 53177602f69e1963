/*
 * Gathers what several screens share: fixed event ids, the device id, the version values, and
 * saving a book followed by a shelf reload. The device id is cached in a static field after its
 * first computation and backed by a file, so it survives restarts. The version values are read
 * from the package manager on each call.
 */
package com.pelverix.service;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.core.sdk.core.BaseActivity;
import com.core.sdk.core.BaseEvent;
import com.core.sdk.core.MessageSendListener;
import com.core.sdk.utils.IOUtil;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.db.BookDao;
import com.pelverix.fragment.BookShelfFragment;
import com.pelverix.model.Book;
import com.pelverix.util.PathUtil;

import java.io.File;

/**
 * The app's event ids, its device id and version, and the saving of downloaded books.
 * <p>
 * Where the code sends an event under one name and listens for it under another, both names
 * carry the same id.
 */
public class SettingService {

    /** Sent to the shelf (BookShelfFragment) when a book was added or changed: it reloads. */
    public static final int BOOK_SHELF_EVENT = 1001;

    /** Book details: the book was loaded. */
    public static final int EVENT_BOOK_LOADED = 1002;

    /** Book details: the cover was loaded. */
    public static final int EVENT_COVER_LOADED = 1003;

    /** MainActivity logs in again with the saved account. */
    public static final int EVENT_AUTO_LOGIN = 1004;

    /** Log in with the "uid"/"pwd" of the event (MainActivity.sendLoginEvent). */
    public static final int EVENT_LOGIN = 1005;

    /** The login screen's name for {@link #EVENT_LOGIN}, which it receives. */
    public static final int LOGIN_BY_PHONE_EVENT = EVENT_LOGIN;

    /** Sent to every screen after a login or a change of gold (MainActivity.sendNavigationEvent). */
    public static final int EVENT_LOGGED_IN = 1006;

    /** The name the screens showing the user listen for {@link #EVENT_LOGGED_IN} under. */
    public static final int EVENT_USER_CHANGED = EVENT_LOGGED_IN;

    /** A phone number was bound; the event's extra "bindTel" is the number. */
    public static final int WHAT_BIND_TEL_SUCCESS = 1007;

    /** The task centre's name for {@link #WHAT_BIND_TEL_SUCCESS}, which it receives. */
    public static final int BIND_TEL_SUCCESS = WHAT_BIND_TEL_SUCCESS;

    /** The settings screen checks the storage devices to offer the download folder choice. */
    public static final int WHAT_CHECK_DEV_INFO = 1008;

    /**
     * Null until the first getDeviceId call; after that it holds the value returned to every
     * caller, which may be the empty string.
     */
    private static String deviceId = null;

    public static void removeListener(MessageSendListener listener) {
    }

    /**
     * Saves the book on the device and tells the shelf ({@link #BOOK_SHELF_EVENT}) through the
     * sender, when there is one.
     */
    public static void updateBook(Book book, MessageSendListener sender) {
        // Saving comes before the event, so the shelf's reload already finds the book.
        new BookDao().saveBook(book);
        if (sender != null) {
            // findLocation gives the shelf fragment's location, and the event is addressed to it.
            sender.sendEvent(new BaseEvent(BaseActivity.findLocation(BookShelfFragment.class), BOOK_SHELF_EVENT));
        }
    }

    /**
     * The id this device is known by to the server: worked out once (SupperActivity.getDeviceId)
     * and kept in PathUtil.getDeviceFilePath(), so it stays the same across starts. Never null.
     */
    public static synchronized String getDeviceId() {
        // Later calls return the cached value without touching the file. synchronized keeps two
        // first callers from both computing the id and writing it.
        if (deviceId != null) {
            return deviceId;
        }
        String path = PathUtil.getDeviceFilePath();
        try {
            if (new File(path).isFile()) {
                // The stored text is trimmed, so a trailing newline in the file does not become
                // part of the id.
                deviceId = IOUtil.getFileForText(path).trim();
            }
        } catch (Exception e) {
            // A read failure is treated like a missing file, and the id is computed below.
            e.printStackTrace();
        }
        // Also covers an empty file: an empty stored id is replaced by a freshly computed one.
        if (deviceId == null || deviceId.length() == 0) {
            deviceId = SupperActivity.getDeviceId(SupperApplication.getAppContext());
            if (deviceId == null) {
                // A null from SupperActivity.getDeviceId becomes "" and is saved as such. Because
                // an empty file is not accepted on the next start, the id is computed again then.
                deviceId = "";
            }
            try {
                IOUtil.saveFileForText(path, deviceId);
            } catch (Exception e) {
                // If saving fails, the id still holds for this process but is computed again at
                // the next start.
                e.printStackTrace();
            }
        }
        return deviceId;
    }

    /**
     * @return the app's version code as text ("447"), sent to the server as "ver"
     */
    public static String getVersion() {
        // Uses the application context, so it can be called without a screen.
        return String.valueOf(getPackageInfo(SupperApplication.getAppContext()).versionCode);
    }

    /**
     * @return the app's version name ("4.47")
     */
    public static String getVersionName(Context context) {
        return getPackageInfo(context).versionName;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            // The running app's own package is always installed, so a lookup failure is turned
            // into an unchecked exception rather than left for callers to handle.
            throw new IllegalStateException(e);
        }
    }
}
