/*
 * Exercises the mod list: adding patch files through the picker, ticking and unticking them,
 * refusing other files, and removing one by long press. The ticked names are kept in
 * mods/enabled.txt.
 */
package com.dranerel.mother3recomp;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.CheckBox;

import org.junit.Test;

public class ModsTest extends ScreenTestBase {
    private static final String ENABLED = "mods/enabled.txt";

    @Test
    public void addedPatchesShowTickedInNameOrderAndUntickingRewritesTheList() throws Exception {
        start();
        pick("Add mod", "b-text.ips", "PATCH".getBytes(UTF_8));
        pick("Add mod", "a-sprites.BPS", "BPS1".getBytes(UTF_8));
        // An empty prefix matches the first CheckBox on screen. So this checks that a-sprites.BPS
        // is listed first, though it was added second, and that its upper-case extension is
        // accepted.
        CheckBox first = view(CheckBox.class, "");
        assertEquals("a-sprites.BPS", first.getText().toString());
        assertTrue(first.isChecked());
        assertTrue(view(CheckBox.class, "b-text.ips").isChecked());
        assertEquals("PATCH", read("mods/b-text.ips"));

        click("b-text.ips");
        // Unticking rewrites the whole file: the header line, then only the names still ticked.
        assertEquals("# Mods ticked in the launcher, applied in name order.\na-sprites.BPS\n", read(ENABLED));
    }

    @Test
    public void otherFilesAndOversizedPatchesAreRefused() throws Exception {
        start();
        pick("Add mod", "notes.txt", "hi".getBytes(UTF_8));
        assertEquals("Choose an .ips, .bps or .ups patch file.", dialogMessage());
        dialog().dismiss();
        // 16 × 1024 × 1024 + 1 = 16,777,217 bytes, one byte past the limit the message names.
        pick("Add mod", "huge.ups", new byte[16 * 1024 * 1024 + 1]);
        assertEquals("Mods must be 16 MiB or smaller.", dialogMessage());
        // Neither refused file is left in the mods folder.
        assertEquals(0, files("mods").list().length);
    }

    @Test
    public void longPressAndRemoveDeletesThePatch() throws Exception {
        start();
        pick("Add mod", "fix.ups", "UPS1".getBytes(UTF_8));
        view(CheckBox.class, "fix.ups").performLongClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(files("mods/fix.ups").exists());
        assertNull(view(CheckBox.class, "fix.ups"));
        // Removing a ticked patch also drops it from the list, leaving only the header line.
        assertEquals("# Mods ticked in the launcher, applied in name order.\n", read(ENABLED));
    }
}
