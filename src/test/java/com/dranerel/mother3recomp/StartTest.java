/*
 * Checks what happens when the launcher starts: which activity opens and which actions it shows.
 * Also checks how a one-line roms/mother3.suspend.pending marker gets a second line about the
 * save.
 */
package com.dranerel.mother3recomp;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;

public class StartTest extends ScreenTestBase {

    @Test
    public void launcherOpensTheSetupScreenWithItsGameActions() throws Exception {
        assertTrue(start() instanceof Mother3SetupActivity);
        // Each label is matched as a prefix, so a button whose text has a suffix, such as
        // RetroAchievements: log in, still counts.
        for (String action : new String[] {"Choose ROM", "Widescreen", "HQ audio", "In-game buttons",
                "RetroAchievements", "Add mod", "Import a save", "Copy diagnostics", "Play"}) {
            assertNotNull(action, view(TextView.class, action));
        }
    }

    @Test
    public void oneLineSuspendMarkerGetsTheSaveHashBeforeSetup() throws Exception {
        write("roms/mother3.suspend.pending", "slot1\n".getBytes(US_ASCII));
        write("roms/mother3.sav", "abc".getBytes(US_ASCII));
        start();
        // The marker gains a second line: a 40-hex-digit hash of the three-byte save.
        assertEquals("slot1\na9993e364706816aba3e25717850c26c9cd0d89d\n", read("roms/mother3.suspend.pending"));
    }

    @Test
    public void markerWithoutSaveSaysMissingAndIsThenLeftAlone() throws Exception {
        write("roms/mother3.suspend.pending", "slot1\n".getBytes(US_ASCII));
        start();
        // With no save present, the second line reads missing.
        assertEquals("slot1\nmissing\n", read("roms/mother3.suspend.pending"));
        write("roms/mother3.sav", "abc".getBytes(US_ASCII));
        start();
        // Once the marker has two lines it is not rewritten, even after a save appears.
        assertEquals("slot1\nmissing\n", read("roms/mother3.suspend.pending"));
    }
}
