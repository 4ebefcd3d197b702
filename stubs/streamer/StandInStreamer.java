/*
 * A plain stand-in for the Bluetooth streamer, the device the app remote-controls; no real
 * streamer can be had here. It speaks the app's frame protocol over a pair of byte streams (the
 * app's RFCOMM socket), keeps its own state and answers each request from it: node address,
 * authentication, variant texts, attribute reads, writes and set-attribute requests. A frame
 * whose checksum is wrong is dropped. It can also send the indications a streamer sends by itself.
 */
package streamer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A reader thread unescapes bytes from the app (0x7D opens a frame, 0x7E closes it, 0x7F makes the
 * next byte literal) and hands each frame to receive. That method drops a frame shorter than 13
 * bytes, or one whose length field or summed checksum disagrees, and otherwise picks an answer by
 * the function and command bytes. Replies reuse the request's sequence byte, while indications
 * number themselves from their own counter. Every frame goes through the outgoing queue to one
 * writer thread, which waits until the app has read all pending bytes. Authentication passes only
 * when the app returns MD5 of the sent nonce followed by its own challenge.
 */
public final class StandInStreamer {
    public static final int NAME = 3, SERIAL = 10, FIRMWARE = 12, AUDIO_STATE = 17, SOURCES = 21,
            BATTERY = 25, SETTINGS = 0x23, PHONE_STATE = 0x24, LEVELS = 0x26, CONTROL = 0x27,
            PHONES = 0x28, ADAPTERS = 0x29, INPUT_SELECT = 32, VOLUME = 29, PROGRAM = 37,
            BACK_DIRECTION = 42, TOKEN = 39, LEVELS_WRITE = 38;

    public String name = "Streamer 3";
    public String serial = "SN0001";
    public String firmware = "2.1.0";
    public String domain, version, manufacturer;
    public int batteryLevel = 80, batteryStatus = 0;
    /** Per source TV, microphone, music, FM, T-coil, jack: 2 = connected. */
    public final byte[] sources = {2, 0, 2, 0, 2, 0};
    public final byte[] tvMac = new byte[6], micMac = new byte[6], a2dpMac = new byte[6];
    /** Status and MAC of the first and of the second phone. */
    public final byte[] phones = new byte[14];
    public int activeSource, activeState;
    public final byte[] settings = {(byte) 0xF6, 0x50, 0x03, 0x00};
    public final byte[] levels = {3, 3, 3, 3, 3, 3};
    /** Address of the app in control; all 0 while no app holds the streamer. */
    public final byte[] control = new byte[6];
    public int phoneState;
    public int nodeId = 5;
    /** Last data written to each attribute. */
    public final Map<Integer, byte[]> writes = new HashMap<>();
    public volatile boolean authenticated;
    /** A streamer that is not genuine can't answer the app's challenge. */
    public boolean genuine = true;

    private final byte[] nodeAddress;
    private final InputStream fromApp;
    private final OutputStream toApp;
    private final InputStream appSide;
    private final LinkedBlockingQueue<byte[]> outgoing = new LinkedBlockingQueue<>();
    private byte[] challenge, nonce;
    private int sequence;
    private volatile boolean running = true;

    /**
     * @param nodeAddress the phone's Bluetooth address, given to the app as its node address
     * @param fromApp what the app writes; toApp what it reads; appSide the app's end of toApp
     */
    public StandInStreamer(String nodeAddress, String domain, String version, String manufacturer,
            InputStream fromApp, OutputStream toApp, InputStream appSide) {
        this.nodeAddress = mac(nodeAddress);
        this.domain = domain;
        this.version = version;
        this.manufacturer = manufacturer;
        this.fromApp = fromApp;
        this.toApp = toApp;
        this.appSide = appSide;
    }

    public static byte[] mac(String address) {
        String[] parts = address.split(":");
        byte[] out = new byte[6];
        for (int i = 0; i < 6; i++) {
            out[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return out;
    }

    /** Starts the reader and the single writer thread. */
    public void start() {
        Thread reader = new Thread(this::readLoop, "streamer-read");
        Thread writer = new Thread(this::writeLoop, "streamer-write");
        reader.setDaemon(true);
        writer.setDaemon(true);
        reader.start();
        writer.start();
    }

    public void stop() {
        running = false;
    }

    private void readLoop() {
        ByteArrayOutputStream frame = null;
        boolean escaped = false;
        try {
            int b;
            while (running && (b = fromApp.read()) >= 0) {
                if (escaped) {
                    escaped = false;
                    if (frame != null) frame.write(b);
                } else if (b == 0x7F) {
                    escaped = true;
                } else if (b == 0x7D) {
                    frame = new ByteArrayOutputStream();
                } else if (b == 0x7E) {
                    if (frame != null) receive(frame.toByteArray());
                    frame = null;
                } else if (frame != null) {
                    frame.write(b);
                }
            }
        } catch (IOException e) {
            running = false;
        }
    }

    /** One frame at a time, each once the app has read the one before. */
    private void writeLoop() {
        try {
            while (running) {
                byte[] frame = outgoing.take();
                while (appSide.available() > 0) {
                    Thread.sleep(5);
                }
                toApp.write(escape(frame));
                toApp.flush();
                Thread.sleep(20);
            }
        } catch (IOException | InterruptedException e) {
            running = false;
        }
    }

    static byte[] escape(byte[] frame) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x7D);
        for (byte b : frame) {
            if (b == 0x7D || b == 0x7E || b == 0x7F) out.write(0x7F);
            out.write(b);
        }
        out.write(0x7E);
        return out.toByteArray();
    }

    static byte checksum(byte[] frame, int from, int to) {
        int sum = 0;
        for (int i = from; i < to; i++) sum += frame[i];
        return (byte) sum;
    }

    synchronized void receive(byte[] f) {
        if (f.length < 13) return;
        int length = (f[2] & 0xFF) | (f[3] & 0xFF) << 8;
        if (length + 5 != f.length || checksum(f, 2, f.length - 1) != f[f.length - 1]) return;
        int func = f[10], cmd = f[11];
        byte[] r;
        if (func == 35 && cmd == 0) {
            r = reply(f, 35, 0, 8);
            r[12] = (byte) nodeId;
            System.arraycopy(nodeAddress, 0, r, 13, 6);
            r[19] = 1;
        } else if (func == 35 && cmd == 1) {
            r = reply(f, 35, 1, 83);
            text(r, 22, domain, 32);
            text(r, 54, version, 16);
            text(r, 70, manufacturer, 25);
        } else if (func == 36 && f[12] == 0) {
            challenge = Arrays.copyOfRange(f, 13, 29);
            nonce = new byte[16];
            new SecureRandom().nextBytes(nonce);
            r = reply(f, 36, 0, 33);
            System.arraycopy(nonce, 0, r, 13, 16);
            System.arraycopy(genuine ? md5(challenge) : nonce, 0, r, 29, 16);
        } else if (func == 36 && f[12] == 1) {
            authenticated = challenge != null
                    && Arrays.equals(md5(nonce, challenge), Arrays.copyOfRange(f, 13, 29));
            r = reply(f, 36, 0, 2);
            r[12] = 1;
            r[13] = (byte) (authenticated ? 1 : 0);
        } else if (func == 34 && cmd == 1) {
            r = readAnswer(f, f[12] & 0xFF);
        } else if (func == 34 && cmd == 0) {
            r = writeAnswer(f, f[12] & 0xFF, Arrays.copyOfRange(f, 16, 36));
        } else if (func == 34 && cmd == 5) {
            r = reply(f, 34, 5, 1);
            r[12] = 1;
        } else {
            return;
        }
        send(r);
        if (func == 34 && cmd == 0 && (f[12] & 0xFF) == INPUT_SELECT) {
            indicate(AUDIO_STATE, (byte) activeSource, (byte) activeState);
        }
    }

    private byte[] readAnswer(byte[] f, int attribute) {
        byte[] data;
        switch (attribute) {
            case NAME: data = padded(name, 20); break;
            case SERIAL: data = padded(serial, 20); break;
            case FIRMWARE: data = padded(firmware, 5); break;
            case AUDIO_STATE: data = new byte[]{(byte) activeSource, (byte) activeState}; break;
            case SOURCES: data = sources.clone(); break;
            case BATTERY: data = new byte[]{(byte) batteryLevel, (byte) batteryStatus}; break;
            case SETTINGS: data = settings.clone(); break;
            case PHONE_STATE: data = new byte[]{(byte) phoneState}; break;
            case LEVELS: data = concat(new byte[]{6}, levels); break;
            case CONTROL: data = control.clone(); break;
            case PHONES: data = phones.clone(); break;
            case ADAPTERS: data = concat(concat(tvMac, micMac), a2dpMac); break;
            default: data = null;
        }
        byte[] r = reply(f, 34, 1, 25);
        r[12] = (byte) attribute;
        r[14] = (byte) (data == null ? 0 : 1);
        if (data != null) System.arraycopy(data, 0, r, 17, data.length);
        return r;
    }

    private byte[] writeAnswer(byte[] f, int attribute, byte[] data) {
        writes.put(attribute, data);
        switch (attribute) {
            case INPUT_SELECT:
                activeSource = data[0];
                activeState = data[0] == 0 ? 0 : 2;
                break;
            case SETTINGS: System.arraycopy(data, 0, settings, 0, 4); break;
            case LEVELS_WRITE: System.arraycopy(data, 1, levels, 0, 6); break;
            case TOKEN: System.arraycopy(data, 0, control, 0, 6); break;
            default: break;
        }
        byte[] r = reply(f, 34, 0, 3);
        r[12] = (byte) attribute;
        r[14] = 1;
        return r;
    }

    /** Sends an indication (34/4) of the attribute with its data, as the streamer does itself. */
    public synchronized void indicate(int attribute, byte... data) {
        byte[] r = new byte[17 + data.length];
        header(r, 34, 4, (byte) sequence++);
        r[12] = (byte) attribute;
        System.arraycopy(data, 0, r, 16, data.length);
        send(r);
    }

    /** Another app takes control of the streamer. */
    public void takeControl(String otherAppAddress) {
        System.arraycopy(mac(otherAppAddress), 0, control, 0, 6);
        indicate(CONTROL, control.clone());
    }

    public void setBattery(int level, int status) {
        batteryLevel = level;
        batteryStatus = status;
        indicate(BATTERY, (byte) level, (byte) status);
    }

    public void setPhoneState(int state) {
        phoneState = state;
        indicate(PHONE_STATE, (byte) state);
    }

    private byte[] reply(byte[] request, int func, int cmd, int payload) {
        byte[] r = new byte[13 + payload];
        header(r, func, cmd, request[5]);
        return r;
    }

    private void header(byte[] r, int func, int cmd, byte sequence) {
        r[0] = (byte) 0xBE;
        r[1] = (byte) 0xEF;
        r[2] = (byte) (r.length - 5);
        r[3] = (byte) ((r.length - 5) >> 8);
        r[5] = sequence;
        r[6] = (byte) nodeId;
        r[7] = 2;
        r[8] = 1;
        r[10] = (byte) func;
        r[11] = (byte) cmd;
    }

    private void send(byte[] r) {
        r[r.length - 1] = checksum(r, 2, r.length - 1);
        outgoing.add(r);
    }

    private static void text(byte[] r, int at, String s, int max) {
        byte[] b = padded(s, max);
        System.arraycopy(b, 0, r, at, max);
    }

    private static byte[] padded(String s, int size) {
        byte[] b = new byte[size];
        byte[] t = s.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(t, 0, b, 0, Math.min(size, t.length));
        return b;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    private static byte[] md5(byte[]... parts) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            for (byte[] p : parts) md.update(p);
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
