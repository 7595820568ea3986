package com.rennedor.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored switches: resolution, first start and the camera's address.
 */
public class SwitchConfig {
    private static final String NAME = "SwitchConfig";
    /** The address the camera gives itself on its own WiFi. */
    public static final String CAMERA_ADDRESS = "192.168.1.1";
    private final SharedPreferences sp;

    public SwitchConfig(Context context) {
        sp = prefs(context);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public boolean readTurnLeftRight() {
        return sp.getBoolean("TurnLeftRight", false);
    }

    /** "W*H", by default the same 1280*720 as MainActivity's DefaultResolution. */
    public static String readResolutionStr(Context context) {
        return prefs(context).getString("Resolution", "1280*720");
    }

    /** The height of the stored resolution. */
    public static int readResolution(Context context) {
        String res = readResolutionStr(context);
        return Integer.parseInt(res.substring(res.indexOf('*') + 1));
    }

    public static void writeResolution(Context context, String resolution) {
        prefs(context).edit().putString("Resolution", resolution).commit();
    }

    /** True once the help overlay has been dismissed. */
    public static boolean readFirst(Context context) {
        return prefs(context).getBoolean("First", false);
    }

    public static void writeFirst(Context context, boolean first) {
        prefs(context).edit().putBoolean("First", first).commit();
    }

    /** The camera's address, read each time a connection is opened. */
    public static String readAddress(Context context) {
        return prefs(context).getString("Address", CAMERA_ADDRESS);
    }

    public static void writeAddress(Context context, String address) {
        prefs(context).edit().putString("Address", address).commit();
    }
}
