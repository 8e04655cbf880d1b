/*
 * Launcher screen for the MOTHER 3 build, adding game-specific controls to the shared GBA setup
 * activity. Toggles and the prompt-style index are read and written through iniValue and
 * setIniValue in the [Launcher] section of config.ini. Patch files live in files/mods, and
 * enabled.txt lists the ticked ones. Battery saves are checked and written to roms/<rom stem>.sav.
 * RetroAchievements login runs on a background thread through RaBridge. On each resume the
 * exit-code marker is read, and a non-zero code shows the tail of the native log.
 */
package com.dranerel.mother3recomp;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.galdera.GbaGameConfig;
import org.galdera.GbaSetupActivity;

public final class Mother3SetupActivity extends GbaSetupActivity {
    /**
     * Request code for the save picker; it must differ from PICK_MOD (2001) because
     * onActivityResult routes on these two values and hands every other code to the base class.
     */
    private static final int PICK_SAVE = 2002;
    /**
     * 64 KiB: exactly this many bytes are kept from an imported file and written as the save, even
     * when the accepted file is larger.
     */
    private static final int SAVE_BYTES = 65536;
    /**
     * The position in this array is what gets persisted as m3_button_prompts, so reordering
     * entries would change the meaning of stored settings.
     */
    private static final String[] PROMPT_STYLES = {"Auto", "Xbox", "PlayStation", "Nintendo", "On-screen buttons"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before the base class's onCreate, with the ROM file name taken from a freshly
        // loaded game config.
        SuspendMarker.upgrade(getFilesDir(), GbaGameConfig.load(this).romFile);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Relabels the account button on return, so a login or logout that happened elsewhere is
        // reflected; it is a no-op until addGameActions has built the button.
        refreshRetroAchievementsButton();
        // If the native game exited abnormally, show the tail of its log. Consumes the
        // exit-code marker so it shows once.
        showNativeLogIfChanged();
    }

    private void showNativeLogIfChanged() {
        // If reading the marker throws, it is returned from before delete(), so the marker
        // survives and is checked again on the next resume.
        File mark = new File(getFilesDir(), "android-exit-code");
        if (!mark.isFile()) return;
        try {
            // Only the last 32 bytes are read; for example "1\n" trims to "1", which is not "0"
            // and so goes on to the log.
            String code = readTail(mark, 32).trim();
            mark.delete();
            if (code.equals("0")) return; // clean exit; nothing to report
        } catch (IOException ex) {
            return;
        }
        File log = new File(getFilesDir(), "android-runtime.log");
        // The marker has already been consumed here, so a missing or empty log means this failure
        // is never reported.
        if (!log.isFile() || log.length() == 0) return;
        final String tail;
        try {
            // The last 12000 bytes may begin mid-line; lastLines below keeps only the final 45
            // non-empty lines for the dialog.
            tail = readTail(log, 12000);
        } catch (IOException ex) {
            return;
        }
        if (tail.trim().isEmpty()) return;
        // Keep it readable: show only the last lines of the log.
        final String shown = lastLines(tail, 45);
        // The dialog shows the trimmed lines, but "Copy diagnostics" copies device details plus
        // the full 12000-byte tail.
        new AlertDialog.Builder(this)
            .setTitle("MOTHER 3 - startup failed")
            .setMessage(shown)
            .setNeutralButton("Copy diagnostics", (d, w) -> copyDiagnostics())
            .setPositiveButton("OK", null)
            .show();
    }

    // --- Settings (persisted in config.ini [Launcher]) ---

    @Override
    protected void addGameActions(LinearLayout root) {
        Switch widescreen = new Switch(this);
        widescreen.setText("Widescreen (16:9 field and battles)");
        styleOption(widescreen);
        // Only an explicit "1" turns widescreen on, so a missing key or an unreadable config
        // leaves it off.
        widescreen.setChecked("1".equals(iniValue("Launcher", "m3_widescreen")));
        widescreen.setOnCheckedChangeListener((b, on) -> setIniValue("Launcher", "m3_widescreen", on ? "1" : "0"));
        root.addView(widescreen);

        Switch hqAudio = new Switch(this);
        hqAudio.setText("HQ audio (changes the game's RNG; off for speedruns)");
        styleOption(hqAudio);
        // The inverse test makes HQ audio default to on: anything except an explicit "0",
        // including an empty value, counts as enabled.
        hqAudio.setChecked(!"0".equals(iniValue("Launcher", "m3_hq_audio")));
        hqAudio.setOnCheckedChangeListener((b, on) -> setIniValue("Launcher", "m3_hq_audio", on ? "1" : "0"));
        root.addView(hqAudio);

        // One cycling button for in-game prompts, stored in config.ini as an index:
        // 0=Auto 1=Xbox 2=PlayStation 3=Nintendo 4=On-screen buttons.
        Button prompts = new Button(this);
        int saved = 0;
        // iniValue returns "" for a missing key; parseInt then throws and saved stays 0 (Auto).
        try { saved = Integer.parseInt(iniValue("Launcher", "m3_button_prompts")); }
        catch (NumberFormatException ignored) {}
        // Clamps stored values into range, e.g. 7 becomes 4 and -2 becomes 0. It sits in a
        // one-element array so the click lambda can change it.
        final int[] style = {Math.max(0, Math.min(PROMPT_STYLES.length - 1, saved))};
        prompts.setText("In-game buttons: " + PROMPT_STYLES[style[0]]);
        prompts.setAllCaps(false);
        prompts.setOnClickListener(v -> {
            // Cycles through the styles and wraps from 4 (On-screen buttons) back to 0, saving the
            // new index on each click.
            style[0] = (style[0] + 1) % PROMPT_STYLES.length;
            prompts.setText("In-game buttons: " + PROMPT_STYLES[style[0]]);
            setIniValue("Launcher", "m3_button_prompts", Integer.toString(style[0]));
        });
        root.addView(prompts);

        // RetroAchievements (softcore) account.
        raButton = new Button(this);
        // Kept in a field so onResume and the login and logout callbacks can relabel it later.
        raButton.setAllCaps(false);
        raButton.setOnClickListener(v -> showRetroAchievementsDialog());
        root.addView(raButton);
        refreshRetroAchievementsButton();

        // Mods: patch files (.ips/.bps/.ups) in files/mods, applied in name order.
        // The checkbox is the enabled list (files/mods/enabled.txt).
        TextView modsLabel = new TextView(this);
        modsLabel.setText("Mods (IPS / BPS / UPS, applied in name order; long-press to remove)");
        modsLabel.setTextColor(Color.rgb(164, 175, 207));
        modsLabel.setTextSize(13);
        root.addView(modsLabel);
        // Kept in a field so refreshMods can rebuild the checkbox list after a mod is added or
        // removed.
        modList = new LinearLayout(this);
        modList.setOrientation(LinearLayout.VERTICAL);
        root.addView(modList);
        refreshMods();

        Button addMod = new Button(this);
        addMod.setText("Add mod");
        addMod.setAllCaps(false);
        // The chosen document comes back through onActivityResult with PICK_MOD.
        addMod.setOnClickListener(v -> pickDocument(PICK_MOD));
        root.addView(addMod);

        // Imports another emulator's battery save after validating its size and
        // contents; the current save is backed up first.
        Button importSave = new Button(this);
        importSave.setText("Import a save from another emulator (.sav / .srm)");
        importSave.setAllCaps(false);
        importSave.setOnClickListener(v -> pickDocument(PICK_SAVE));
        root.addView(importSave);

        Button diagnostics = new Button(this);
        diagnostics.setText("Copy diagnostics");
        diagnostics.setOnClickListener(v -> copyDiagnostics());
        root.addView(diagnostics);
    }

    /**
     * 16 MiB (16,777,216 bytes); importMod aborts the copy once the running byte count passes
     * this.
     */
    private static final long MAX_MOD_BYTES = 16L * 1024 * 1024;
    private static final int PICK_MOD = 2001;

    private Button raButton;
    private LinearLayout modList;

    private void refreshRetroAchievementsButton() {
        // Returns quietly when the button has not been created yet.
        if (raButton == null) return;
        String user = RaBridge.savedUser(getFilesDir());
        raButton.setText(user != null ? "RetroAchievements: " + user : "RetroAchievements: log in");
    }

    /**
     * With a saved user, shows an account dialog offering logout; otherwise builds a username and
     * password form.
     */
    private void showRetroAchievementsDialog() {
        String savedUser = RaBridge.savedUser(getFilesDir());
        if (savedUser != null) {
            new AlertDialog.Builder(this)
                .setTitle("RetroAchievements")
                .setMessage("Logged in as " + savedUser + ".\n\nAchievements unlock in softcore mode: "
                    + "RetroAchievements accepts hardcore unlocks only from approved emulators.")
                .setPositiveButton("OK", null)
                .setNegativeButton("Log out", (d, w) -> {
                    RaBridge.logout(getFilesDir());
                    refreshRetroAchievementsButton();
                })
                .show();
            return;
        }
        // Converts 16 dp to pixels; for example a density of 2.0 gives 32 px at the sides and 16
        // px at the top.
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(pad, pad / 2, pad, 0);
        EditText user = new EditText(this);
        user.setHint("Username");
        user.setSingleLine(true);
        user.setInputType(android.text.InputType.TYPE_CLASS_TEXT
            | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        EditText pass = new EditText(this);
        pass.setHint("Password");
        pass.setSingleLine(true);
        pass.setInputType(android.text.InputType.TYPE_CLASS_TEXT
            | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        TextView status = new TextView(this);
        status.setText("Softcore mode. The password is used once to obtain a token and is not stored.");
        form.addView(user);
        form.addView(pass);
        form.addView(status);
        // The positive button gets no listener here; its real handler is attached in the show
        // listener, so a failed or empty login keeps the dialog open instead of dismissing it.
        AlertDialog d = new AlertDialog.Builder(this)
            .setTitle("RetroAchievements")
            .setView(form)
            .setPositiveButton("Log in", null)
            .setNegativeButton("Cancel", null)
            .create();
        d.setOnShowListener(dlg -> {
            // getButton only returns the button once the dialog is shown, which is why this wiring
            // happens in onShowListener.
            Button ok = d.getButton(AlertDialog.BUTTON_POSITIVE);
            ok.setOnClickListener(v -> {
                String u = user.getText().toString().trim();
                String p = pass.getText().toString();
                if (u.isEmpty() || p.isEmpty()) {
                    status.setText("Enter username and password.");
                    return;
                }
                // Disabled while the request runs so a second tap cannot start a parallel login;
                // it is re-enabled only on error.
                ok.setEnabled(false);
                status.setText("Logging in\u2026");
                // The network login runs off the UI thread; its outcome is posted back through
                // runOnUiThread.
                new Thread(() -> {
                    String error = null;
                    String loggedInAs = null;
                    try {
                        // Only the token is persisted; the password is used once.
                        String[] creds = RaBridge.login(u, p);
                        // creds[0] is the name shown to the user; it and creds[1] are handed to
                        // saveCredentials.
                        RaBridge.saveCredentials(getFilesDir(), creds[0], creds[1]);
                        loggedInAs = creds[0];
                    } catch (IOException | RuntimeException e) {
                        // Falls back to the exception's class name when it carries no message, so
                        // the status line is never blank.
                        error = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                    }
                    final String err = error;
                    final String who = loggedInAs;
                    runOnUiThread(() -> {
                        // The activity may have closed while the login ran; in that case the
                        // dialog and views are left untouched.
                        if (isFinishing() || isDestroyed()) return;
                        if (err == null) {
                            d.dismiss();
                            refreshRetroAchievementsButton();
                            Toast.makeText(this, "RetroAchievements: logged in as " + who,
                                Toast.LENGTH_SHORT).show();
                        } else {
                            status.setText(err);
                            ok.setEnabled(true);
                        }
                    });
                }, "ra-login").start();
            });
        });
        d.show();
    }

    private void styleOption(android.widget.CompoundButton c) {
        c.setTextColor(Color.rgb(203, 212, 238));
        c.setTextSize(14);
        // Minimum height of 52 dp, scaled to pixels by the screen density.
        c.setMinHeight(Math.round(52 * getResources().getDisplayMetrics().density));
    }

    private File modsDir() { return new File(getFilesDir(), "mods"); }

    private static boolean isModFile(String name) {
        // Lower-cases with a fixed locale so the suffix test gives the same result on every device
        // locale; for example "Fix.BPS" matches.
        String n = name.toLowerCase(java.util.Locale.US);
        return n.endsWith(".ips") || n.endsWith(".bps") || n.endsWith(".ups");
    }

    /**
     * Missing file or a read error gives an empty list, meaning no mod is enabled. Blank lines and
     * "#" lines, such as the header saveEnabledMods writes, are skipped.
     */
    private List<String> enabledMods() {
        List<String> out = new ArrayList<>();
        File list = new File(modsDir(), "enabled.txt");
        if (list.isFile()) {
            try {
                for (String line : Files.readAllLines(list.toPath(), java.nio.charset.StandardCharsets.UTF_8)) {
                    String name = line.trim();
                    if (!name.isEmpty() && !name.startsWith("#")) out.add(name);
                }
            } catch (IOException ignored) {
            }
        }
        return out;
    }

    private void saveEnabledMods(List<String> enabled) {
        // The whole file is rewritten each time; the leading "#" header is ignored when
        // enabledMods reads it back.
        StringBuilder text = new StringBuilder("# Mods ticked in the launcher, applied in name order.\n");
        for (String name : enabled) text.append(name).append('\n');
        try {
            modsDir().mkdirs();
            Files.write(new File(modsDir(), "enabled.txt").toPath(),
                text.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } catch (IOException e) {
            Toast.makeText(this, "Could not save mods: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void refreshMods() {
        if (modList == null) return;
        modList.removeAllViews();
        // list() returns null when the mods folder does not exist, which is handled like an empty
        // folder.
        String[] files = modsDir().list((dir, name) -> isModFile(name));
        if (files == null || files.length == 0) {
            TextView empty = new TextView(this);
            empty.setText("No mods installed.");
            empty.setTextColor(Color.rgb(132, 143, 173));
            modList.addView(empty);
            return;
        }
        // Sorted so the list shows mods in the same name order the text says they are applied in.
        Arrays.sort(files);
        List<String> enabled = enabledMods();
        for (String name : files) {
            CheckBox box = new CheckBox(this);
            box.setText(name);
            styleOption(box);
            box.setChecked(enabled.contains(name));
            box.setOnCheckedChangeListener((b, on) -> {
                // Re-reads the file on every toggle instead of holding a list, and removes before
                // re-adding so a name is never listed twice.
                List<String> now = enabledMods();
                now.remove(name);
                if (on) now.add(name);
                saveEnabledMods(now);
            });
            box.setOnLongClickListener(v -> {
                new AlertDialog.Builder(this)
                    .setTitle("Remove mod?")
                    .setMessage(name)
                    .setPositiveButton("Remove", (d, w) -> {
                        // Deletes the patch, removes it from enabled.txt and then rebuilds the
                        // list so the removed row disappears.
                        new File(modsDir(), name).delete();
                        List<String> now = enabledMods();
                        now.remove(name);
                        saveEnabledMods(now);
                        refreshMods();
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
                // Returning true consumes the long press so it does not also register as a click
                // that toggles the box.
                return true;
            });
            modList.addView(box);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Mod picks are handled entirely here and never reach the base class.
        if (requestCode == PICK_MOD) {
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                try {
                    importMod(data.getData());
                    refreshMods();
                } catch (IOException e) {
                    new AlertDialog.Builder(this)
                        .setTitle("Mod not added")
                        .setMessage(e.getMessage())
                        .setPositiveButton("OK", null)
                        .show();
                }
            }
            return;
        }
        if (requestCode != PICK_SAVE) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
        // Any picked URI is passed on; importSave does all size and content checks.
        importSave(data.getData());
    }

    private void importMod(Uri uri) throws IOException {
        // Uses the provider's display name; for example "dir/Fix.bps " becomes "Fix.bps". Hidden
        // names and other extensions are rejected before anything is copied.
        String name = null;
        try (android.database.Cursor c = getContentResolver().query(
            uri, new String[] {android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) name = c.getString(0);
        }
        if (name != null) name = name.substring(name.lastIndexOf('/') + 1).trim();
        if (name == null || name.isEmpty() || name.startsWith(".") || !isModFile(name)) {
            throw new IOException("Choose an .ips, .bps or .ups patch file.");
        }
        File dir = modsDir();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Could not create the mods folder.");
        }
        // Stream to a temp file and move into place so an interrupted copy can never
        // leave a truncated patch behind.
        File tmp = File.createTempFile("mod-", ".tmp", dir);
        try {
            try (InputStream in = getContentResolver().openInputStream(uri);
                 java.io.FileOutputStream out = new java.io.FileOutputStream(tmp)) {
                if (in == null) throw new IOException("Android could not open " + name + ".");
                byte[] buffer = new byte[65536];
                long total = 0;
                // Counts bytes as they stream, so an oversized file fails partway through; the
                // catch then deletes the partial temp file.
                for (int read; (read = in.read(buffer)) >= 0; ) {
                    total += read;
                    if (total > MAX_MOD_BYTES) throw new IOException("Mods must be 16 MiB or smaller.");
                    out.write(buffer, 0, read);
                }
            }
        } catch (IOException e) {
            tmp.delete();
            throw e;
        }
        // A mod with the same name is replaced. It is then marked enabled, without a duplicate
        // entry when it was already enabled.
        Files.move(tmp.toPath(), new File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        List<String> enabled = enabledMods();
        if (!enabled.contains(name)) enabled.add(name);
        saveEnabledMods(enabled);
    }

    private void importSave(Uri uri) {
        // Only the first 64 KiB are kept, while size keeps counting the whole file so the length
        // check below can reject it.
        final byte[] data = new byte[SAVE_BYTES];
        long size = 0;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException("Android could not open that file.");
            byte[] buffer = new byte[SAVE_BYTES];
            for (int read; (read = in.read(buffer)) >= 0; ) {
                if (size < data.length) {
                    // Copies only what still fits; for example with size 60000 and read 10000,
                    // 5536 bytes are copied.
                    System.arraycopy(buffer, 0, data, (int) size, (int) Math.min(read, data.length - size));
                }
                size += read;
                // Stops once past 256 KiB; size then exceeds 262144, so the range check rejects
                // the file.
                if (size > 262144) break; // too large to be a battery save; stop reading
            }
        } catch (IOException e) {
            showSaveError(e.getMessage());
            return;
        }
        // Accepts 65536 to 262144 bytes inclusive. For example a 65600-byte .srm passes and its
        // last 64 bytes are dropped, while a 32 KiB file fails.
        if (size < SAVE_BYTES || size > 262144) {
            showSaveError("That file is not a MOTHER 3 save. Pick the .sav or .srm battery "
                + "save from your emulator (64 KB or a little more). Save states can't be imported.");
            return;
        }
        // Marks the save empty only when every kept byte equals the first byte and that byte is
        // 0x00 or 0xFF. The & 0xFF is needed because Java bytes are signed.
        boolean empty = true;
        for (int i = 0; i < data.length; i++) {
            if (data[i] != data[0]) {
                empty = false;
                break;
            }
        }
        if (empty && (data[0] == 0 || (data[0] & 0xFF) == 0xFF)) {
            showSaveError("That save file is empty.");
            return;
        }

        String romFile = GbaGameConfig.load(this).romFile;
        // Takes everything before the last dot; for example "game.v2.gba" gives "game.v2", and a
        // name without a dot is used whole.
        String stem = romFile.contains(".")
            ? romFile.substring(0, romFile.lastIndexOf('.')) : romFile;
        final File dest = new File(getFilesDir(), "roms/" + stem + ".sav");
        // Shared writer: it runs at once when no save exists, or after the Replace confirmation
        // otherwise.
        final Runnable write = () -> {
            try {
                File parent = dest.getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("Could not create the save folder.");
                }
                // Back up what is replaced: a bad emulator file must be undoable.
                if (dest.isFile()) {
                    // The copy overwrites any earlier .bak, so only the save replaced most
                    // recently can be restored.
                    File backup = new File(parent, dest.getName() + ".bak");
                    Files.copy(dest.toPath(), backup.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
                }
                // Stream to a temp file and move into place at the end, so a failure
                // partway through (e.g. storage full) cannot leave the old save
                // destroyed.
                File tmp = File.createTempFile("save-", ".tmp", parent);
                try (java.io.FileOutputStream out = new java.io.FileOutputStream(tmp)) {
                    out.write(data);
                    // Forces the bytes to storage before the move, so the renamed file is
                    // complete.
                    out.getFD().sync();
                } catch (IOException e) {
                    tmp.delete();
                    throw e;
                }
                Files.move(tmp.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
                Toast.makeText(this, "Save imported. Choose Load on the title screen.",
                    Toast.LENGTH_LONG).show();
            } catch (IOException e) {
                showSaveError(e.getMessage());
            }
        };
        // With no existing save there is nothing to lose, so no confirmation is asked.
        if (!dest.isFile()) {
            write.run();
            return;
        }
        new AlertDialog.Builder(this)
            .setTitle("Replace your save?")
            .setMessage("This replaces your current MOTHER 3 save. The current one is kept as "
                + dest.getName() + ".bak.")
            .setPositiveButton("Replace", (d, w) -> write.run())
            .setNegativeButton("Cancel", null)
            .show();
    }

    private void showSaveError(String message) {
        new AlertDialog.Builder(this)
            .setTitle("Save not imported")
            .setMessage(message)
            .setPositiveButton("OK", null)
            .show();
    }

    /**
     * Matches section and key ignoring case and returns the first match. Keys above any section
     * header never match, and "" means missing file, missing key or read error.
     */
    private String iniValue(String section, String key) {
        File file = new File(getFilesDir(), "config.ini");
        if (!file.isFile()) return "";
        try {
            boolean inSection = false;
            for (String raw : Files.readAllLines(file.toPath(), java.nio.charset.StandardCharsets.UTF_8)) {
                String line = raw.trim();
                if (line.startsWith("[")) {
                    inSection = line.equalsIgnoreCase("[" + section + "]");
                    continue;
                }
                int eq = line.indexOf('=');
                if (inSection && eq > 0 && line.substring(0, eq).trim().equalsIgnoreCase(key)) {
                    return line.substring(eq + 1).trim();
                }
            }
        } catch (IOException ignored) {
        }
        return "";
    }

    // Persist a value into [Section] of config.ini, creating the file if missing.
    private void setIniValue(String section, String key, String value) {
        File file = new File(getFilesDir(), "config.ini");
        List<String> lines = new ArrayList<>();
        try {
            if (file.isFile()) lines.addAll(Files.readAllLines(file.toPath(), java.nio.charset.StandardCharsets.UTF_8));
            // Rewrite in place if present; otherwise insert just under the section
            // header; otherwise append a new section.
            int sectionStart = -1;
            // sectionEnd defaults to the end of the file, for when the target section is the last
            // one.
            int sectionEnd = lines.size();
            for (int i = 0; i < lines.size(); i++) {
                String t = lines.get(i).trim();
                if (t.startsWith("[")) {
                    // The first header after the target section ends the scan, so a second,
                    // same-named section later in the file is never touched.
                    if (sectionStart >= 0) { sectionEnd = i; break; }
                    if (t.equalsIgnoreCase("[" + section + "]")) sectionStart = i;
                }
            }
            String kv = key + " = " + value;
            boolean replaced = false;
            if (sectionStart >= 0) {
                for (int i = sectionStart + 1; i < sectionEnd; i++) {
                    String t = lines.get(i).trim();
                    int eq = t.indexOf('=');
                    if (eq > 0 && t.substring(0, eq).trim().equalsIgnoreCase(key)) {
                        // Every matching key in the section is rewritten, so duplicate entries all
                        // receive the new value.
                        lines.set(i, kv);
                        replaced = true;
                    }
                }
                // A new key goes directly under the header, ahead of the section's existing
                // entries.
                if (!replaced) lines.add(sectionStart + 1, kv);
            } else {
                lines.add("[" + section + "]");
                lines.add(kv);
            }
            File tmp = File.createTempFile("config-", ".tmp", getFilesDir());
            // Lines are rejoined with "\n", so any "\r\n" endings in the file are normalized when
            // it is saved.
            Files.write(tmp.toPath(), (String.join("\n", lines) + "\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
            // Written to a temp file and atomically moved over config.ini, so readers never see a
            // half-written file.
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            Toast.makeText(this, "Could not save setting: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected boolean supportsAutomaticLaunch() {
        return false;
    }

    private void copyDiagnostics() {
        // Starts with device and Android version. If the log cannot be read, its error message is
        // appended, after the app version line when that lookup succeeded.
        String report = "MOTHER 3 | " + Build.MANUFACTURER + " " + Build.MODEL
            + " | Android " + Build.VERSION.RELEASE + "\n";
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            report += "App " + versionName + "\n";
            File log = new File(getFilesDir(), "android-runtime.log");
            report += readTail(log, 12000);
        } catch (Exception ex) {
            report += "No startup log available: " + ex.getMessage();
        }
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("MOTHER 3 diagnostics", report));
        Toast.makeText(this, "Diagnostics copied", Toast.LENGTH_SHORT).show();
    }

    private static String readTail(File file, int maxBytes) throws IOException {
        // Reads at most maxBytes from the end of the file.
        long length = file.length();
        // For example a 50000-byte file with maxBytes 12000 skips 38000 bytes and reads 12000; an
        // empty file yields "".
        int capped = (int) Math.min(length, maxBytes);
        byte[] bytes = new byte[capped];
        try (FileInputStream input = new FileInputStream(file)) {
            // skip() may return 0 without error (and read() may return short mid-stream),
            // so loop until the whole tail is read: a partial skip would otherwise leave
            // the stream positioned at the wrong offset and this would return unrelated
            // bytes from the middle/start of the log instead of the tail.
            long toSkip = Math.max(0, length - capped);
            while (toSkip > 0) {
                long skipped = input.skip(toSkip);
                if (skipped <= 0) break;
                toSkip -= skipped;
            }
            int offset = 0;
            while (offset < bytes.length) {
                int count = input.read(bytes, offset, bytes.length - offset);
                if (count < 0) break;
                offset += count;
            }
        }
        // The cut may split a multi-byte UTF-8 character at the start; decoding replaces such
        // bytes rather than failing.
        return new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
    }

    private static String lastLines(String text, int n) {
        String[] lines = text.split("\\r?\\n");
        int start = Math.max(0, lines.length - n);
        StringBuilder out = new StringBuilder();
        for (int i = start; i < lines.length; i++) {
            if (!lines[i].isEmpty()) out.append(lines[i]).append('\n');
        }
        return out.toString();
    }
}
