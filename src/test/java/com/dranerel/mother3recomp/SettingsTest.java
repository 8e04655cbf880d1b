/*
 * Checks the launcher settings kept in config.ini's [Launcher] section. These are two switches and
 * a button that cycles the in-game prompt style. The tests cover their defaults, how bad stored
 * values are shown and that other sections are left untouched.
 */
package com.dranerel.mother3recomp;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.Switch;

import org.junit.Test;

public class SettingsTest extends ScreenTestBase {

    @Test
    public void switchesAndPromptsAreKeptForTheNextStart() throws Exception {
        start();
        // Defaults with no config file: widescreen off, HQ audio on.
        assertFalse(view(Switch.class, "Widescreen").isChecked());
        assertTrue(view(Switch.class, "HQ audio").isChecked());
        click("Widescreen");
        click("HQ audio");
        // Two clicks move the prompt style from 0 to 2, which is stored as m3_button_prompts = 2.
        click("In-game buttons");
        click("In-game buttons");
        // Keys are written sorted by name, one per line as key = value.
        assertEquals("[Launcher]\nm3_button_prompts = 2\nm3_hq_audio = 0\nm3_widescreen = 1\n", read("config.ini"));

        // A second start() builds a new activity that reads the file back.
        start();
        assertTrue(view(Switch.class, "Widescreen").isChecked());
        assertFalse(view(Switch.class, "HQ audio").isChecked());
        assertEquals("In-game buttons: PlayStation", view(Button.class, "In-game buttons").getText().toString());
    }

    @Test
    public void promptsWrapToAutoAndBadStoredValuesShowAValidStyle() throws Exception {
        write("config.ini", "[Launcher]\nm3_button_prompts = 7\n".getBytes(UTF_8));
        start();
        // A stored 7 is out of range but is shown as On-screen buttons. The next click wraps to
        // Auto, stored as 0.
        assertEquals("In-game buttons: On-screen buttons", view(Button.class, "In-game").getText().toString());
        click("In-game buttons");
        assertEquals("In-game buttons: Auto", view(Button.class, "In-game").getText().toString());
        assertEquals("[Launcher]\nm3_button_prompts = 0\n", read("config.ini"));

        // A value that is not a number falls back to Auto.
        write("config.ini", "[Launcher]\nm3_button_prompts = two\n".getBytes(UTF_8));
        start();
        assertEquals("In-game buttons: Auto", view(Button.class, "In-game").getText().toString());
    }

    @Test
    public void otherSectionsKeepTheirKeys() throws Exception {
        // The same key appears in [Video] and [Audio]. It must neither set the switch nor be
        // changed, while [Launcher] keeps scale and gains the new key sorted before it.
        write("config.ini", "[Video]\nm3_widescreen = 1\n[Launcher]\nscale = 2\n[Audio]\nm3_widescreen = 1\n"
                .getBytes(UTF_8));
        start();
        assertFalse(view(Switch.class, "Widescreen").isChecked());
        click("Widescreen");
        assertEquals("[Video]\nm3_widescreen = 1\n[Launcher]\nm3_widescreen = 1\nscale = 2\n"
                + "[Audio]\nm3_widescreen = 1\n", read("config.ini"));
    }
}
