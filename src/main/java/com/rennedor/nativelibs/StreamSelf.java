/*
 * Runs one thread that connects to the stored address on port 7060 and decodes each
 * length-prefixed JPEG frame. Each frame goes to the GL surface's renderer, and its raw bytes are
 * kept for photos and for a recording, if one is running. The first good frame of a connection
 * fixes the video size in the static fields and sends message 38. Losing a connection after that
 * sends 12, and the thread retries each second until stopStream replaces it. Recording state is
 * guarded by this object's lock, which the stream thread, takeRecord and stopStream share.
 */
package com.rennedor.nativelibs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.StatFs;
import android.util.Log;

import com.rennedor.config.PathConfig;
import com.rennedor.config.SwitchConfig;
import com.rennedor.opengl.MLGLSurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The camera's picture stream: each frame is a 4-byte big-endian length and that many bytes of
 * JPEG. Frames go to the renderer; photos and MJPEG AVI recordings are made from them.
 */
public class StreamSelf {
    private static final String TAG = "StreamSelf";
    public static final int STREAM_PORT = 7060;
    /** Below this much free room under the root a recording does not start. */
    public static final long MIN_FREE_BYTES = 50L * 1024 * 1024;
    /** Above 0 while a stream is running. */
    public static volatile int mVideoFormat = 0;
    /**
     * The size of the first decoded frame of the current connection. Photos and recordings are
     * made at this size.
     */
    public static volatile int mVideoWidth = 0;
    public static volatile int mVideoHeight = 0;

    private final Context context;
    private final MLGLSurfaceView glSurfaceView;
    private final Handler handler;
    private volatile Thread streamThread;
    private volatile Socket socket;
    /**
     * The last frame that decoded, kept as raw JPEG bytes. takePhoto reads it from another thread.
     */
    private volatile byte[] latestFrame;
    /**
     * Non-null only while recording. It is read and replaced only under this object's lock.
     */
    private AviWriter recorder;
    private Timer recordTimer;

    public StreamSelf(Context context, MLGLSurfaceView glSurfaceView, Handler handler) {
        this.context = context;
        this.glSurfaceView = glSurfaceView;
        this.handler = handler;
    }

    public synchronized void startStream() {
        // While a thread is set, further calls do nothing. stopStream must null this field before
        // a new thread can start.
        if (streamThread != null) {
            return;
        }
        streamThread = new Thread(new Runnable() {
            @Override
            public void run() {
                runStream();
            }
        }, TAG);
        streamThread.start();
    }

    private void runStream() {
        // The loop runs only while this thread is still the one in streamThread, so nulling that
        // field ends it at the next check.
        while (streamThread == Thread.currentThread()) {
            // first stays true until a frame decodes. The lost message 12 therefore goes out only
            // for connections that delivered a picture.
            boolean first = true;
            try {
                Socket s = new Socket();
                socket = s;
                s.connect(new InetSocketAddress(SwitchConfig.readAddress(context), STREAM_PORT), 1000);
                DataInputStream in = new DataInputStream(s.getInputStream());
                while (streamThread == Thread.currentThread()) {
                    // The length is a 4-byte big-endian int, as DataInputStream reads it. A
                    // negative length throws a runtime exception, which is caught below and leads
                    // to a reconnect.
                    byte[] jpeg = new byte[in.readInt()];
                    in.readFully(jpeg);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                    // A frame that fails to decode is dropped. It is not shown, kept or recorded.
                    if (bitmap == null) {
                        continue;
                    }
                    latestFrame = jpeg;
                    glSurfaceView.getRenderer().setBitmap(bitmap);
                    if (first) {
                        first = false;
                        mVideoWidth = bitmap.getWidth();
                        mVideoHeight = bitmap.getHeight();
                        mVideoFormat = 1;
                        // The size fields are set before this message, so the handler already sees
                        // them filled in.
                        handler.sendEmptyMessage(38);
                    }
                    // The lock keeps takeRecord from closing the writer while a frame is being
                    // appended.
                    synchronized (this) {
                        if (recorder != null) {
                            recorder.addFrame(jpeg);
                        }
                    }
                }
            } catch (IOException | RuntimeException e) {
                Log.d(TAG, "stream: " + e);
            }
            closeSocket();
            if (!first) {
                mVideoFormat = 0;
                handler.sendEmptyMessage(12);
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Nulls the field first so that the loop's checks fail, then finishes any recording. Closing
     * the socket unblocks a read, and the interrupt ends the retry sleep.
     */
    public void stopStream() {
        Thread t;
        synchronized (this) {
            t = streamThread;
            streamThread = null;
            if (recorder != null) {
                // takeRecord toggles, so with a recorder open this call closes and finalises the
                // file.
                takeRecord();
            }
        }
        closeSocket();
        if (t != null) {
            t.interrupt();
        }
    }

    public void destroy() {
        stopStream();
        latestFrame = null;
    }

    private void closeSocket() {
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static File newFile(String folder, String ext) {
        // The folder is created on demand; an existing one is left as it is.
        File dir = new File(PathConfig.getRootPath() + "/DCIM/" + folder);
        dir.mkdirs();
        // Names carry the time down to the millisecond. For example, 14:03:07.250 gives a name
        // ending _140307_250 before the extension.
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        return new File(dir, name + ext);
    }

    /** Saves the latest frame, scaled to mVideoWidth x mVideoHeight, in DCIM/Photos. */
    public void takePhoto() {
        // Copied to a local because the stream thread may replace latestFrame at any moment.
        byte[] jpeg = latestFrame;
        if (jpeg == null) {
            return;
        }
        Bitmap frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The stored frame is decoded again and scaled to the first frame's size, so a frame of
        // another size is stretched to match.
        Bitmap photo = Bitmap.createScaledBitmap(frame, mVideoWidth, mVideoHeight, true);
        try (OutputStream out = new FileOutputStream(newFile("Photos", ".jpg"))) {
            // JPEG quality is 90 out of 100.
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.e(TAG, "photo: " + e);
        }
    }

    /** Starts a recording in DCIM/Videos, or ends the running one. */
    public synchronized void takeRecord() {
        // A call while recording stops the seconds timer, finalises the file and sends 17.
        if (recorder != null) {
            recordTimer.cancel();
            try {
                recorder.close();
            } catch (IOException e) {
                Log.e(TAG, "record: " + e);
            }
            recorder = null;
            handler.sendEmptyMessage(17);
            return;
        }
        // With less than 50 MiB free, this sends 18 and starts nothing.
        if (new StatFs(PathConfig.getRootPath()).getAvailableBytes() < MIN_FREE_BYTES) {
            handler.sendEmptyMessage(18);
            return;
        }
        try {
            // If the file cannot be opened, no recording starts and no message is sent.
            recorder = new AviWriter(newFile("Videos", ".avi"), mVideoWidth, mVideoHeight);
        } catch (IOException e) {
            Log.e(TAG, "record: " + e);
            return;
        }
        handler.sendEmptyMessage(16);
        recordTimer = new Timer();
        // Sends 52 once a second with the elapsed seconds in arg1, starting at 1 after the first
        // second.
        recordTimer.scheduleAtFixedRate(new TimerTask() {
            int seconds = 0;

            @Override
            public void run() {
                handler.obtainMessage(52, ++seconds, 0).sendToTarget();
            }
        }, 1000, 1000);
    }

    public int getVideoWidth() {
        return mVideoWidth;
    }

    /**
     * An MJPEG AVI: RIFF header, one video stream, the frames as they came in a 'movi' list, and
     * an 'idx1' index. Counts, sizes and the rate are filled in on close.
     */
    private static class AviWriter {
        /**
         * The file offset of the first frame chunk. The header is RIFF 12 + hdrl LIST 8 + 192 =
         * 212, then LIST, size and 'movi' take 12 more, giving 224. MOVI - 4 is the 'movi' fourcc
         * that idx1 offsets count from, and MOVI - 8 is that list's size field.
         */
        private static final int MOVI = 224;
        private final RandomAccessFile file;
        private final long start = System.currentTimeMillis();
        private final ByteArrayOutputStream index = new ByteArrayOutputStream();
        private int frames;
        private int maxFrame;

        AviWriter(File f, int width, int height) throws IOException {
            file = new RandomAccessFile(f, "rw");
            file.setLength(0);
            fourcc("RIFF"); int32(0); fourcc("AVI ");
            fourcc("LIST"); int32(192); fourcc("hdrl");
            fourcc("avih"); int32(56);
            int32(0); int32(0); int32(0); int32(0x10); int32(0); int32(0); int32(1); int32(0);
            int32(width); int32(height); int32(0); int32(0); int32(0); int32(0);
            fourcc("LIST"); int32(116); fourcc("strl");
            fourcc("strh"); int32(56);
            fourcc("vids"); fourcc("MJPG"); int32(0); int32(0); int32(0);
            int32(1); int32(0); int32(0); int32(0); int32(0); int32(-1); int32(0);
            int16(0); int16(0); int16(width); int16(height);
            fourcc("strf"); int32(40);
            int32(40); int32(width); int32(height); int16(1); int16(24); fourcc("MJPG");
            int32(width * height * 3); int32(0); int32(0); int32(0); int32(0);
            fourcc("LIST"); int32(4); fourcc("movi");
        }

        void addFrame(byte[] jpeg) throws IOException {
            // An idx1 offset is measured from the 'movi' fourcc, so the first frame, at 224, gets
            // offset 4.
            long offset = file.getFilePointer() - (MOVI - 4);
            fourcc("00dc"); int32(jpeg.length); file.write(jpeg);
            // RIFF chunks must start on even offsets, so an odd-length frame gets one pad byte
            // that its size field does not count.
            if (jpeg.length % 2 == 1) {
                file.write(0);
            }
            index.write("00dc".getBytes("US-ASCII"));
            // Each index entry is 16 bytes: the chunk id, flag 0x10 (the AVI keyframe flag),
            // offset and length.
            index.write(le(0x10)); index.write(le((int) offset)); index.write(le(jpeg.length));
            frames++;
            maxFrame = Math.max(maxFrame, jpeg.length);
        }

        void close() throws IOException {
            long moviEnd = file.getFilePointer();
            fourcc("idx1"); int32(index.size()); file.write(index.toByteArray());
            long end = file.getFilePointer();
            long millis = Math.max(1, System.currentTimeMillis() - start);
            patch(4, (int) (end - 8));
            // For example, 300 frames in 10000 ms give 33333 microseconds per frame at avih offset
            // 32.
            patch(32, frames > 0 ? (int) (millis * 1000 / frames) : 0);
            patch(48, frames);
            patch(60, maxFrame);
            // These fields follow the stream header: scale = millis at 128, rate = frames*1000 at
            // 132, length at 140, buffer size at 144. With 300 frames in 10000 ms, rate/scale =
            // 300000/10000 = 30 frames per second.
            patch(128, (int) millis);
            patch(132, frames * 1000);
            patch(140, frames);
            patch(144, maxFrame);
            // The 'movi' list size runs from its fourcc to the start of idx1.
            patch(MOVI - 8, (int) (moviEnd - (MOVI - 4)));
            file.close();
        }

        private void patch(long at, int value) throws IOException {
            file.seek(at);
            int32(value);
            // Seeks back to the end so that any later write appends instead of overwriting the
            // header.
            file.seek(file.length());
        }

        private static byte[] le(int v) {
            // Little-endian byte order, as RIFF requires. For example, 0x10 becomes 10 00 00 00.
            return new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
        }

        private void fourcc(String s) throws IOException {
            file.write(s.getBytes("US-ASCII"));
        }

        private void int32(int v) throws IOException {
            file.write(le(v));
        }

        private void int16(int v) throws IOException {
            file.write(new byte[]{(byte) v, (byte) (v >> 8)});
        }
    }
}
