/*
 * Starts one server per test class, publishes its base URL in the pelverix.server system property
 * for the app's requests, and removes it when the class ends. Before each test the DatabaseHelper
 * singleton is reset by reflection, so the next lookup builds a helper for that test's new
 * application. waitFor runs the main looper in a polling loop, and visibleTexts collects the
 * on-screen texts depth-first.
 */
package com.pelverix;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.pelverix.db.DatabaseHelper;

import server.StandInServer;

/**
 * Base of the app's tests: the app runs in Robolectric, its requests go through the setting
 * (system property pelverix.server) to the stand-in server started on a free loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServer();
        // Port 0 lets the system choose a free port, so getBaseUrl can only be read after start.
        server.start(0);
        System.setProperty("pelverix.server", server.getBaseUrl());
    }

    @AfterClass
    public static void stopServer() {
        // The property is cleared before stop, so it is gone even if stopping throws.
        System.clearProperty("pelverix.server");
        if (server != null) {
            server.stop();
        }
    }

    /** Each test has a new application and data folder: the database helper kept from the last goes. */
    @Before
    public void forgetDatabaseHelper() throws Exception {
        // Setting the static field to null makes the app build a new helper bound to the current
        // test's data folder.
        java.lang.reflect.Field instance = DatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Runs the main looper until the condition holds; fails after the timeout. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // The deadline is checked only after a failed check, so a condition that becomes true on
        // the last idle still passes.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling first runs whatever the app has posted to the main thread, such as finished
            // tasks' callbacks, before the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The texts of the shown TextViews below the view, in layout order. */
    protected static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden view is skipped together with its whole subtree, because isShown is false for
        // all of its descendants too.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
