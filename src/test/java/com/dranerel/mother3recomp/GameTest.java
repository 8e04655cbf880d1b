/*
 * Checks that a picked ROM is stored under the name from the game config, whatever it was called,
 * and that Play opens GbaGameActivity.
 */
package com.dranerel.mother3recomp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import org.galdera.GbaGameActivity;
import org.junit.Test;
import org.robolectric.Robolectric;

public class GameTest extends ScreenTestBase {

    @Test
    public void chosenRomIsCopiedUnderItsConfiguredName() throws Exception {
        start();
        assertFalse(view(Button.class, "Play").isEnabled());
        // 300,000 bytes take several reads of copyRom's 65,536-byte buffer. The byte cast of i * 7
        // keeps only the low eight bits, so neighbouring bytes differ and a misplaced chunk would
        // show.
        byte[] rom = new byte[300000];
        for (int i = 0; i < rom.length; i++) rom[i] = (byte) (i * 7);
        pick("Choose ROM", "Some Dump (J).gba", rom);
        // The picked display name is ignored; the copy lands at roms/ plus romFile from
        // gba_game.properties.
        assertArrayEquals(rom, stored("roms/mother3.gba"));
        assertEquals("ROM: mother3.gba", view(TextView.class, "ROM:").getText().toString());
        assertTrue(view(Button.class, "Play").isEnabled());
    }

    @Test
    public void playStartsTheGameWhichOpens() throws Exception {
        // Three bytes are enough, because Play depends only on rom.isFile(), not on the content.
        write("roms/mother3.gba", new byte[] {1, 2, 3});
        start();
        // This game does not launch itself, even with the ROM in place.
        assertNull(shadowOf(activity).getNextStartedActivity());
        click("Play");
        Intent game = shadowOf(activity).getNextStartedActivity();
        assertEquals(GbaGameActivity.class.getName(), game.getComponent().getClassName());
        // Building the game activity from the started intent checks that it comes up without
        // finishing at once.
        assertFalse(Robolectric.buildActivity(GbaGameActivity.class, game).setup().get().isFinishing());
    }
}
