/*
 * Imports a save through the picker. Checks that roms/mother3.sav keeps only the first 64 KiB,
 * that short or all-0xFF files are refused, and that replacing an existing save asks first and
 * keeps the old one as .bak.
 */
package com.dranerel.mother3recomp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SaveImportTest extends ScreenTestBase {
    private static final String IMPORT = "Import a save";

    /**
     * Each byte is i * 31 + seed cut to eight bits. Two saves with seeds 5 and 9 therefore differ
     * by 4 at every position, so any mix-up of old and new shows.
     */
    private static byte[] save(int size, int seed) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) data[i] = (byte) (i * 31 + seed);
        return data;
    }

    @Test
    public void srmLandsAsTheSaveOfTheRomKeepingItsFirst64Kib() throws Exception {
        start();
        // 65,600 bytes is 64 bytes more than 65,536. An .srm is accepted and cut to its first
        // 65,536 bytes.
        byte[] srm = save(65600, 1);
        pick(IMPORT, "mother3.srm", srm);
        assertArrayEquals(Arrays.copyOf(srm, 65536), stored("roms/mother3.sav"));
        assertEquals("Save imported. Choose Load on the title screen.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shortAndBlankFilesAreRefused() throws Exception {
        start();
        // 32,768 bytes, half of 64 KiB, is too short to count as a save.
        pick(IMPORT, "short.sav", save(32768, 1));
        assertTrue(dialogMessage().startsWith("That file is not a MOTHER 3 save."));
        dialog().dismiss();
        byte[] blank = new byte[65536];
        // A full-size file made only of 0xFF bytes counts as an empty save.
        Arrays.fill(blank, (byte) 0xFF);
        pick(IMPORT, "blank.sav", blank);
        assertEquals("That save file is empty.", dialogMessage());
        assertFalse(files("roms/mother3.sav").exists());
    }

    @Test
    public void replacingAsksFirstAndKeepsTheOldSaveAsBak() throws Exception {
        byte[] old = save(65536, 5);
        write("roms/mother3.sav", old);
        start();
        byte[] replacement = save(65536, 9);
        pick(IMPORT, "new.sav", replacement);
        // Until the confirm button is pressed, the old save stays in place.
        assertArrayEquals(old, stored("roms/mother3.sav"));
        press(AlertDialog.BUTTON_POSITIVE);
        assertArrayEquals(replacement, stored("roms/mother3.sav"));
        assertArrayEquals(old, stored("roms/mother3.sav.bak"));
    }
}
