// Stand-in for the tracking server that the app reports to; not the real server, which commands
// the devices and can't be had here. It listens on 127.0.0.1, answers the IMEI login with 01, checks
// each frame's CRC-16/IBM, prints codec-8 records and acks them with their record count, prints
// codec-12 texts without an ack, and sends each line typed on standard input (or handed in by a
// test) to the phone as a codec-12 command frame of type 5.
// Run on its own: java stubs/TrackingServer.java [port]
package stubs;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TrackingServer implements AutoCloseable {

    private final ServerSocket server;
    private final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
    private volatile Socket phone;
    /** While false the server acks no position, as a server that lost them would. */
    public volatile boolean acking = true;
    private int connections = 0;

    public TrackingServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::accept, "TrackingServer");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** What the server printed so far, a line each. */
    public List<String> lines() {
        synchronized (lines) {
            return new ArrayList<>(lines);
        }
    }

    public synchronized int connections() {
        return connections;
    }

    /** Waits up to timeoutMillis for a printed line that starts with prefix. */
    public boolean await(String prefix, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        do {
            for (String line : lines()) {
                if (line.startsWith(prefix)) {
                    return true;
                }
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** Sends text to the phone as a codec-12 command frame of type 5. */
    public void send(String text) throws IOException {
        byte[] command = (text + "\r\n").getBytes(StandardCharsets.US_ASCII);
        ByteBuffer data = ByteBuffer.allocate(command.length + 8);
        data.put((byte) 12).put((byte) 1).put((byte) 5).putInt(command.length).put(command).put((byte) 1);
        ByteBuffer frame = ByteBuffer.allocate(data.capacity() + 12);
        frame.putInt(0).putInt(data.capacity()).put(data.array()).putInt(crc16(data.array()));
        write(frame.array());
        print("SENT " + text);
    }

    private synchronized void write(byte[] bytes) throws IOException {
        OutputStream out = phone.getOutputStream();
        out.write(bytes);
        out.flush();
    }

    private void print(String line) {
        lines.add(line);
        System.out.println("[tracking server] " + line);
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                synchronized (this) {
                    phone = socket;
                    connections++;
                }
                Thread reader = new Thread(() -> serve(socket), "TrackingServer-phone");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] imei = new byte[in.readUnsignedShort()];
            in.readFully(imei);
            print("IMEI " + new String(imei, StandardCharsets.US_ASCII));
            write(new byte[] {1});
            while (true) {
                in.readInt(); // four zero bytes
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                int crc = in.readInt();
                if (crc != crc16(data)) {
                    print("BAD CRC " + crc + ", expected " + crc16(data));
                } else if (data[0] == 8) {
                    int records = data[1];
                    printPosition(ByteBuffer.wrap(data));
                    if (acking) {
                        // A server across a network acks a round trip later, after the app is done
                        // sending; on loopback the ack could overtake the app's own rescheduling.
                        sleep(50);
                        write(ByteBuffer.allocate(4).putInt(records).array());
                        print("ACK " + records);
                    }
                } else if (data[0] == 12) {
                    int size = ByteBuffer.wrap(data, 3, 4).getInt();
                    print("TEXT " + new String(data, 7, size, StandardCharsets.UTF_8));
                } else {
                    print("CODEC " + data[0]);
                }
            }
        } catch (IOException e) {
            print("CLOSED");
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** A codec-8 record: time, priority, longitude, latitude, altitude, angle, satellites, speed, event id. */
    private void printPosition(ByteBuffer data) {
        data.position(2);
        long time = data.getLong();
        data.get();
        double lon = data.getInt() / 1e7;
        double lat = data.getInt() / 1e7;
        data.getShort();
        data.getShort();
        data.get();
        int speed = data.getShort();
        int event = data.get() & 0xFF;
        print("POSITION time=" + Instant.ofEpochMilli(time) + " lat=" + lat + " lon=" + lon
                + " speed=" + speed + " event=" + event);
    }

    /** CRC-16/IBM: reflected polynomial 0xA001, initial value 0. */
    static int crc16(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }

    @Override
    public void close() throws IOException {
        server.close();
        Socket s = phone;
        if (s != null) {
            s.close();
        }
    }

    public static void main(String[] args) throws IOException {
        TrackingServer server = new TrackingServer(args.length > 0 ? Integer.parseInt(args[0]) : 40086);
        System.out.println("[tracking server] listening on 127.0.0.1:" + server.getPort() + "; type a command to send it");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = console.readLine()) != null) {
            if (line.isEmpty()) {
                continue;
            }
            try {
                server.send(line);
            } catch (IOException | NullPointerException e) {
                System.out.println("[tracking server] no phone connected");
            }
        }
    }
}
