package org.galdera;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The game's settings, read from assets/gba_game.properties shipped in the app.
 */
public final class GbaGameConfig {
    private static final String ASSET = "gba_game.properties";

    /** File name of the game's ROM under files/roms/. */
    public final String romFile;

    private GbaGameConfig(String romFile) {
        this.romFile = romFile;
    }

    public static GbaGameConfig load(Context context) {
        Properties props = new Properties();
        try (InputStream in = context.getAssets().open(ASSET)) {
            props.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + ASSET, e);
        }
        return new GbaGameConfig(props.getProperty("romFile"));
    }
}
