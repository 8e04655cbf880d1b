package com.dranerel.mother3recomp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app under Robolectric as a device would (not a test): opens the launcher activity
 * that the manifest names, prints the text of each view on its screen and saves a screenshot to
 * target/screen.png. With -Dlaunch.login=user:password it first logs in to RetroAchievements
 * through the screen's dialog, as a user would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Launch.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Resolves the launcher activity from the manifest and brings it up, as Android does. */
    static Activity start() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, launch).setup().get();
    }

    /** The first view below view of that type whose text starts with prefix, or null. */
    static <T extends TextView> T find(View view, Class<T> type, String prefix) {
        if (type.isInstance(view) && ((TextView) view).getText().toString().startsWith(prefix)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, prefix);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Fills the RetroAchievements dialog, presses Log in and waits for the answer; returns the
     * dialog's status line.
     */
    static TextView logIn(Activity activity, String user, String password) throws InterruptedException {
        find(activity.getWindow().getDecorView(), Button.class, "RetroAchievements").performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        EditText name = find(dialog.getWindow().getDecorView(), EditText.class, "");
        ViewGroup form = (ViewGroup) name.getParent();
        name.setText(user);
        ((EditText) form.getChildAt(1)).setText(password);
        Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        ok.performClick();
        // Log in stays disabled while the request runs; the dialog closes on success.
        for (int i = 0; i < 200 && dialog.isShowing() && !ok.isEnabled(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return (TextView) form.getChildAt(2);
    }

    @Test
    public void run() throws Exception {
        Activity activity = start();
        String login = System.getProperty("launch.login");
        if (login != null) {
            int colon = login.indexOf(':');
            logIn(activity, login.substring(0, colon), login.substring(colon + 1));
        }
        View screen = activity.getWindow().getDecorView();
        print(screen);
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }

    private static void print(View view) {
        if (view instanceof TextView) System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
