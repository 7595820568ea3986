/*
 * Reads the system-wide screen brightness and overrides the brightness of a single activity's
 * window, both on a 0 to 255 scale.
 */
package com.rennedor.config;

import android.app.Activity;
import android.provider.Settings;
import android.view.WindowManager;

public class BrightnessUtils {

    /** The system screen brightness, 0 to 255. */
    public static int getScreenBrightness(Activity activity) {
        return Settings.System.getInt(activity.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, 255);
    }

    /** Sets this window's brightness to value/255. */
    public static void setBrightness(Activity activity, int value) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // Window brightness is a fraction of full, so 255 maps to 1.0 and 128 to about 0.5.
        lp.screenBrightness = value / 255f;
        activity.getWindow().setAttributes(lp);
    }
}
