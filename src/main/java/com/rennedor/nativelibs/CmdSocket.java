/*
 * Runs one background thread that connects to the stored address on port 7061 and reads the series
 * line. It then turns each following line into a Message for the set handler and reconnects a
 * second after any drop. The writer for the live connection is shared with sendCommand, which
 * sends nothing while no connection is up.
 */
package com.rennedor.nativelibs;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.rennedor.config.Apps;
import com.rennedor.config.SwitchConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The camera's command link. The camera's first line is its series number; each line after it is
 * an event "what [value]", handed to the handler. Commands go out as lines "cmdType [value]".
 */
public class CmdSocket {
    private static final String TAG = "CmdSocket";
    public static final int CMD_PORT = 7061;
    /** The LED level command; the camera answers with event 40 and the level it keeps. */
    public static final int CMD_LED = 40;
    /**
     * Cleared by stopRunKeyThread. The loop ends when this flag is false or when its thread is no
     * longer the one held in keyThread.
     */
    public static volatile boolean threadRunning = false;

    private final Context context;
    private Handler handler;
    private volatile Thread keyThread;
    private volatile Socket socket;
    private volatile PrintWriter writer;

    public CmdSocket(Context context) {
        this.context = context;
    }

    public class CmdParams {
        public int cmdType;
        public int value;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void sendCommand(CmdParams params) {
        // writer is read once into a local, so a close that nulls writer meanwhile cannot break
        // this send. A command issued while disconnected is dropped.
        final PrintWriter out = writer;
        if (out == null) {
            return;
        }
        final String line = params.cmdType + " " + params.value;
        // Each write runs on its own thread, so a caller on the UI thread never does network I/O.
        // Locking on the writer keeps concurrent lines from interleaving.
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (out) {
                    out.println(line);
                }
            }
        }).start();
    }

    public synchronized void startRunKeyThread() {
        threadRunning = true;
        // The flag is set before the alive check, so a call while the thread still runs keeps that
        // thread going instead of starting a second one.
        if (keyThread != null && keyThread.isAlive()) {
            return;
        }
        keyThread = new Thread(new Runnable() {
            @Override
            public void run() {
                runKeys();
            }
        }, TAG);
        keyThread.start();
    }

    public synchronized void stopRunKeyThread() {
        threadRunning = false;
        // Closing the socket unblocks a connect or readLine in progress, and the interrupt ends a
        // sleep between tries.
        close();
        if (keyThread != null) {
            keyThread.interrupt();
            keyThread = null;
        }
    }

    private boolean current() {
        return threadRunning && keyThread == Thread.currentThread();
    }

    private void runKeys() {
        while (current()) {
            try {
                Socket s = new Socket();
                socket = s;
                // Uses a 1000 ms connect timeout. The address is reread on each try, so a newly
                // stored address takes effect at the next reconnect.
                s.connect(new InetSocketAddress(SwitchConfig.readAddress(context), CMD_PORT), 1000);
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                // A null series means the stream ended at once or the thread was stopped, and the
                // event loop below is then skipped.
                String series = current() ? in.readLine() : null;
                if (series != null) {
                    Apps.mIsSeries5 = series.trim().equals("5");
                }
                writer = new PrintWriter(s.getOutputStream(), true);
                String line;
                while (series != null && (line = in.readLine()) != null) {
                    String[] parts = line.trim().split("\\s+");
                    try {
                        int what = Integer.parseInt(parts[0]);
                        int value = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
                        if (handler != null) {
                            // what is the event code, and both arg1 and obj carry the value. For
                            // example, the line "40 75" gives what 40 and value 75, and a bare
                            // "12" gives value 0.
                            handler.obtainMessage(what, value, 0, Integer.valueOf(value)).sendToTarget();
                        }
                    } catch (NumberFormatException e) {
                        // Lines that are not numbers are logged and skipped without dropping the
                        // link.
                        Log.d(TAG, "not an event: " + line);
                    }
                }
            } catch (IOException e) {
                Log.d(TAG, "key link: " + e);
            }
            close();
            try {
                // The one-second pause keeps an unreachable camera from being retried in a tight
                // loop.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void close() {
        writer = null;
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }
}
