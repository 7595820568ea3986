/*
 * A stand-in for the WiFi camera device, not the device: it speaks the app's plain protocol on
 * 127.0.0.1 so the app can run without the hardware.
 * - Stream port 7060: frames it draws (a picture that changes each frame), each sent as a 4-byte
 *   big-endian length and then that many bytes of JPEG, about 15 a second.
 * - Command port 7061: first line the series number; then each event as a line "what [value]".
 *   It keeps the LED level the app sends ("40 level") and answers "40 level".
 * Run alone: java stubs/camera/CameraStandIn.java [WIDTHxHEIGHT] [SERIES]
 * Each line typed on standard input is sent as an event, as the camera's keys would (e.g. "21").
 */
package camera;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public class CameraStandIn implements Closeable {
    public static final int STREAM_PORT = 7060;
    public static final int CMD_PORT = 7061;
    private final int width;
    private final int height;
    private final int series;
    private final ServerSocket streamServer;
    private final ServerSocket cmdServer;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private final List<PrintWriter> cmdClients = new CopyOnWriteArrayList<>();
    private volatile boolean running = true;
    private volatile int ledLevel;

    public CameraStandIn(int width, int height, int series) throws IOException {
        this.width = width;
        this.height = height;
        this.series = series;
        streamServer = listen(STREAM_PORT);
        cmdServer = listen(CMD_PORT);
        accept(streamServer, this::stream);
        accept(cmdServer, this::commands);
    }

    private static ServerSocket listen(int port) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        return server;
    }

    private interface Session {
        void run(Socket socket) throws IOException;
    }

    private void accept(ServerSocket server, Session session) {
        Thread t = new Thread(() -> {
            while (running) {
                try {
                    Socket s = server.accept();
                    clients.add(s);
                    new Thread(() -> {
                        try {
                            session.run(s);
                        } catch (IOException e) {
                            // the app went away
                        } finally {
                            clients.remove(s);
                            try {
                                s.close();
                            } catch (IOException ignored) {
                            }
                        }
                    }).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    private void stream(Socket s) throws IOException {
        DataOutputStream out = new DataOutputStream(s.getOutputStream());
        for (int n = 0; running; n++) {
            byte[] jpeg = frame(n);
            out.writeInt(jpeg.length);
            out.write(jpeg);
            out.flush();
            try {
                Thread.sleep(66);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Frame n: a background whose hue turns with n and a bar that moves across it. */
    byte[] frame(int n) throws IOException {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((n % 60) / 60f, 0.6f, 0.8f));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.WHITE);
        g.fillRect((n * 8) % width, 0, width / 16, height);
        g.drawString("frame " + n, 10, 20);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", bytes);
        return bytes.toByteArray();
    }

    private void commands(Socket s) throws IOException {
        PrintWriter out = new PrintWriter(s.getOutputStream(), true);
        out.println(series);
        cmdClients.add(out);
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
            String line;
            while ((line = in.readLine()) != null) {
                String[] parts = line.trim().split("\\s+");
                if (parts.length == 2 && parts[0].equals("40")) {
                    ledLevel = Integer.parseInt(parts[1]);
                    out.println("40 " + ledLevel);
                }
            }
        } finally {
            cmdClients.remove(out);
        }
    }

    /** Sends an event line "what [value]" to every connected app, as a key on the camera would. */
    public void sendEvent(String line) {
        for (PrintWriter out : cmdClients) {
            out.println(line);
        }
    }

    @Override
    public void close() throws IOException {
        running = false;
        streamServer.close();
        cmdServer.close();
        for (Socket s : clients) {
            s.close();
        }
    }

    public static void main(String[] args) throws IOException {
        String size = args.length > 0 ? args[0] : "640x480";
        int series = args.length > 1 ? Integer.parseInt(args[1]) : 3;
        int x = size.indexOf('x');
        CameraStandIn camera = new CameraStandIn(Integer.parseInt(size.substring(0, x)),
                Integer.parseInt(size.substring(x + 1)), series);
        System.out.println("camera stand-in on 127.0.0.1:" + STREAM_PORT + "/" + CMD_PORT
                + ", " + size + ", series " + series + "; type events, e.g. 21");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            camera.sendEvent(line);
        }
        camera.close();
    }
}
