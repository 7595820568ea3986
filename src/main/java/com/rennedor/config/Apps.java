package com.rennedor.config;

import android.app.Application;

import com.rennedor.nativelibs.CmdSocket;

public class Apps extends Application {
    public static CmdSocket cmdSocket;
    /** Set from the series line the camera sends when the command link opens. */
    public static volatile boolean mIsSeries5 = false;

    @Override
    public void onCreate() {
        super.onCreate();
        cmdSocket = new CmdSocket(this);
    }
}
