/*
 * Checks the setup screen's diagnostics: copying them to the clipboard, and the dialog shown when
 * android-exit-code holds a nonzero code. Each test seeds files under the app's files directory
 * before the screen is created, because the screen reads them as it opens.
 */
package com.dranerel.mother3recomp;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class DiagnosticsTest extends ScreenTestBase {

    @Test
    public void copyDiagnosticsPutsDeviceVersionAndLogTailOnTheClipboard() throws Exception {
        write("android-runtime.log", "boot\nrenderer ready\n".getBytes(UTF_8));
        start();
        click("Copy diagnostics");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        String text = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // The copied text is expected to open with the game title and a separator, and to end with
        // the app version line and then the whole log, so a short log is copied in full.
        assertTrue(text, text.startsWith("MOTHER 3 | "));
        assertTrue(text, text.endsWith("\nApp 0.1.3\nboot\nrenderer ready\n"));
    }

    @Test
    public void abnormalExitShowsTheLogsLastLinesOnce() throws Exception {
        StringBuilder log = new StringBuilder();
        for (int i = 1; i <= 60; i++) log.append("line ").append(i).append('\n');
        write("android-runtime.log", log.toString().getBytes(UTF_8));
        write("android-exit-code", "139\n".getBytes(UTF_8));
        // Built through a controller instead of start() so that the same instance can be paused
        // and resumed below.
        ActivityController<Mother3SetupActivity> controller =
                Robolectric.buildActivity(Mother3SetupActivity.class).setup();
        activity = controller.get();
        assertTrue(dialogMessage().startsWith("line 16\n"));
        assertTrue(dialogMessage().endsWith("line 60\n"));
        // The exit-code file is expected to be gone after the first report. With the resume check
        // below, this limits the report to a single showing.
        assertFalse(files("android-exit-code").exists());
        dialog().dismiss();
        controller.pause().resume();
        assertFalse(dialog().isShowing());
    }

    @Test
    public void cleanExitShowsNothing() throws Exception {
        write("android-runtime.log", "bye\n".getBytes(UTF_8));
        // Code 0, written without a newline, counts as clean: no dialog appears, and the file is
        // still removed.
        write("android-exit-code", "0".getBytes(UTF_8));
        start();
        assertNull(dialog());
        assertFalse(files("android-exit-code").exists());
    }
}
