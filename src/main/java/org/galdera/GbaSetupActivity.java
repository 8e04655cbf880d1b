package org.galdera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The setup screen shown before the game: the ROM's state, a button that picks the ROM, the
 * game's own actions (addGameActions) and Play.
 */
public abstract class GbaSetupActivity extends Activity {
    // Differs from the request codes of the subclasses (2001, 2002).
    private static final int PICK_ROM = 1001;

    private File rom;
    private TextView romState;
    private Button play;

    /** Adds the game's own settings and actions below the ROM picker. */
    protected abstract void addGameActions(LinearLayout root);

    /** Whether the game starts at once when the ROM is already in place. */
    protected abstract boolean supportsAutomaticLaunch();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rom = new File(getFilesDir(), "roms/" + GbaGameConfig.load(this).romFile);
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);

        TextView title = new TextView(this);
        title.setText(getApplicationInfo().loadLabel(getPackageManager()));
        title.setTextColor(Color.rgb(203, 212, 238));
        title.setTextSize(24);
        root.addView(title);

        romState = new TextView(this);
        romState.setTextColor(Color.rgb(164, 175, 207));
        root.addView(romState);

        Button pickRom = new Button(this);
        pickRom.setText("Choose ROM");
        pickRom.setAllCaps(false);
        pickRom.setOnClickListener(v -> pickDocument(PICK_ROM));
        root.addView(pickRom);

        addGameActions(root);

        play = new Button(this);
        play.setText("Play");
        play.setOnClickListener(v -> startGame());
        root.addView(play);
        refreshRomState();

        if (supportsAutomaticLaunch() && rom.isFile()) startGame();
    }

    /** Opens the system picker for any openable file; the result comes back under requestCode. */
    protected void pickDocument(int requestCode) {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        startActivityForResult(i, requestCode);
    }

    private void refreshRomState() {
        romState.setText(rom.isFile() ? "ROM: " + rom.getName() : "ROM: not chosen yet");
        play.setEnabled(rom.isFile());
    }

    private void startGame() {
        startActivity(new Intent(this, GbaGameActivity.class));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PICK_ROM || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        try {
            copyRom(data.getData());
            refreshRomState();
        } catch (IOException e) {
            new AlertDialog.Builder(this)
                .setTitle("ROM not copied")
                .setMessage(e.getMessage())
                .setPositiveButton("OK", null)
                .show();
        }
    }

    private void copyRom(Uri uri) throws IOException {
        File dir = rom.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Could not create the ROM folder.");
        // Stream to a temp file and move into place, so an interrupted copy never leaves a
        // truncated ROM behind.
        File tmp = File.createTempFile("rom-", ".tmp", dir);
        try (InputStream in = getContentResolver().openInputStream(uri);
             FileOutputStream out = new FileOutputStream(tmp)) {
            if (in == null) throw new IOException("Android could not open that file.");
            byte[] buffer = new byte[65536];
            for (int read; (read = in.read(buffer)) >= 0; ) out.write(buffer, 0, read);
        } catch (IOException e) {
            tmp.delete();
            throw e;
        }
        Files.move(tmp.toPath(), rom.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
