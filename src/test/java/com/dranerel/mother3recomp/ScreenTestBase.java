/*
 * Base for the screen tests. It starts the launcher activity through Launch.start(), finds views
 * by their text, presses dialog buttons and answers the document picker with files served by
 * Picked. Files are read and written under the app's files directory, where the setup screen keeps
 * its ROM, saves and settings. After each click or press the main looper is idled, so work queued
 * by the click runs before the test checks the result.
 */
package com.dranerel.mother3recomp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Starts the setup screen as Android does and works it as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestBase {
    /**
     * Set by start(). view, click and pick all use it, so start() must run first in each test.
     */
    protected Activity activity;

    /**
     * Only builds the path under the files directory; nothing is created.
     */
    protected static File files(String path) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), path);
    }

    protected static void write(String path, byte[] data) throws IOException {
        File file = files(path);
        // Creates missing parent folders so that tests can seed paths such as roms/ before the
        // screen has made them.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    protected static byte[] stored(String path) throws IOException {
        return Files.readAllBytes(files(path).toPath());
    }

    protected static String read(String path) throws IOException {
        // Decodes with the platform default charset; the tests compare the result with ASCII text.
        return new String(stored(path));
    }

    protected Activity start() throws Exception {
        activity = Launch.start();
        return activity;
    }

    /** The first view on the screen (or in the latest dialog) whose text starts with prefix. */
    protected <T extends TextView> T view(Class<T> type, String prefix) {
        // A showing dialog is searched first. If the view is not there, the activity window is
        // searched, so one call finds both dialog fields and screen buttons. A dismissed dialog is
        // skipped.
        AlertDialog dialog = dialog();
        View top = dialog != null && dialog.isShowing()
                ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        T found = Launch.find(top, type, prefix);
        return found != null ? found : Launch.find(activity.getWindow().getDecorView(), type, prefix);
    }

    protected void click(String prefix) {
        // If no view matches, the click throws NullPointerException and fails the test at that
        // point.
        view(TextView.class, prefix).performClick();
        ShadowLooper.idleMainLooper();
    }

    protected static AlertDialog dialog() {
        // The most recent AlertDialog, even one already dismissed; null if none has been shown.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static String dialogMessage() {
        return shadowOf(dialog()).getMessage().toString();
    }

    protected static void press(int which) {
        dialog().getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Clicks the button, then answers the system picker it opens with a file of that name. */
    protected void pick(String button, String name, byte[] data) throws IOException {
        // The picked file sits in the cache directory under its display name, which the URI's last
        // segment repeats.
        Files.write(new File(RuntimeEnvironment.getApplication().getCacheDir(), name).toPath(), data);
        Robolectric.setupContentProvider(Picked.class, "picked");
        click(button);
        // Takes the picker intent the click started and delivers RESULT_OK straight back with the
        // URI, without running a real picker.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://picked/" + name)));
        ShadowLooper.idleMainLooper();
    }

    /** The document provider behind the picker: serves cache files with their display name. */
    public static final class Picked extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // One row holding only the display name, whatever columns were asked for.
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {uri.getLastPathSegment()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Serves the cached file read-only; a missing file makes ParcelFileDescriptor.open
            // throw FileNotFoundException.
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            // Only query and openFile serve data; the remaining methods return empty results.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
