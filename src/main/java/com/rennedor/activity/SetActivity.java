package com.rennedor.activity;

/** Holds the flag that MainActivity.scaleSurfaceView reads after a resolution change. */
public class SetActivity {
    public static boolean hasSetResolution = false;
}
