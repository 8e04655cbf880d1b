package org.galdera;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;

/**
 * Hosts the game: hands the display's DPI and the window's safe insets to the native engine,
 * which draws and runs the game itself.
 */
public final class GbaGameActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        GbaNative.setDisplayDpi(metrics.xdpi, metrics.ydpi);
        // The insets are known only once the window is laid out; they are passed again on each
        // change.
        getWindow().getDecorView().setOnApplyWindowInsetsListener((v, insets) -> {
            GbaNative.setSafeInsets(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return v.onApplyWindowInsets(insets);
        });
    }
}
