// Stands in for the earphone (its charging case's BLE firmware): keeps the device's state and answers
// the app's frames written to characteristic 0xDF98 with the reply frames the case notifies on 0xDF99
// (88 88 cmd 01 len payload in, 88 88 cmd 02 len data out). Plain Java; tests play it through
// Robolectric's Bluetooth shadows (src/test/java/com/pelratec/earphone/Earphone.java).
package com.pelratec.standin.earphone;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EarphoneDevice {
    public static final String SERVICE = "0000df97-0000-1000-8000-00805f9b34fb";
    public static final String SERVICE_T13 = "0000fdb3-0000-1000-8000-00805f9b34fb";
    public static final String WRITE = "0000df98-0000-1000-8000-00805f9b34fb";
    public static final String NOTIFY = "0000df99-0000-1000-8000-00805f9b34fb";
    private static final int BIG_CHUNK = 4096;
    private static final int BMP_HEADER = 70;

    public record Contact(String name, String number) { }
    public record Qr(int major, int sub, String content) { }
    public record Message(int appType, String text) { }
    /** A forecast day of 0x25: the app's weather type and its mean, max and min temperature (°C). */
    public record Weather(int type, int mean, int max, int min) { }

    public final String mac;
    /** Advertised service: SERVICE (AirMax) or SERVICE_T13. */
    public final String advertisedService;
    public final String version;
    public final String model;
    public final List<byte[]> received = new ArrayList<>();

    public String name;
    public int batteryLeft = 80, batteryRight = 75, batteryCase = 60;
    public boolean earbudsLinked = true;
    public int eq, anc, audioMode, volume;
    public byte[] keys;
    public boolean ringingLeft, ringingRight, ringingCase;
    public int contactCapacity = 200;
    public final List<Contact> contacts = new ArrayList<>();
    public final Map<Integer, Qr> qr = new HashMap<>();
    public boolean doNotDisturb;
    public int syncMask1, syncMask2;
    public final List<Message> messages = new ArrayList<>();
    public final List<String> translations = new ArrayList<>();
    public long time;
    public int timeZone, hourFormat, language;
    public String place;
    public final List<Weather> weather = new ArrayList<>();
    public final Map<Integer, Integer> watchFaceColors = new HashMap<>();
    public int screenWidth = 240, screenHeight = 284, packetSize = 200, rotation = 0;
    /** The last wallpaper / watch-face file received whole. */
    public byte[] wallpaper;

    private final String defaultName;
    private ByteArrayOutputStream messageText;
    private byte[] translation;
    private byte[] image;
    private int imageSum;

    public EarphoneDevice(String mac, String name, String advertisedService, String version, String model) {
        this.mac = mac;
        this.defaultName = name;
        this.advertisedService = advertisedService;
        this.version = version;
        this.model = model;
        factoryReset();
    }

    private void factoryReset() {
        name = defaultName;
        eq = 0;
        anc = 0;
        audioMode = 0;
        volume = 8;
        keys = new byte[]{7, 4, 2, 9, 7, 3, 2, 9};
        contacts.clear();
        qr.clear();
        doNotDisturb = false;
        syncMask1 = 0;
        syncMask2 = 0;
        watchFaceColors.clear();
    }

    /** One frame written by the app; returns the frames the device notifies back, in order. */
    public synchronized List<byte[]> onWrite(byte[] frame) {
        List<byte[]> out = new ArrayList<>();
        if (frame == null || frame.length < 5 || frame[0] != (byte) 0x88 || frame[1] != (byte) 0x88 || frame[3] != 1) {
            return out;
        }
        received.add(frame.clone());
        int cmd = frame[2] & 0xFF;
        byte[] p = Arrays.copyOfRange(frame, 5, frame.length);
        switch (cmd) {
            case 0x20 -> out.add(reply(cmd, (version + model).getBytes(StandardCharsets.US_ASCII)));
            case 0x01 -> out.add(reply(cmd, 0, batteryLeft, batteryRight, batteryCase));
            case 0x0E -> out.add(reply(cmd, 0, earbudsLinked ? 1 : 0));
            case 0x02 -> out.add(reply(cmd, 0, eq));
            case 0x06 -> { eq = p[0]; out.add(reply(cmd, 0)); }
            case 0x03 -> out.add(reply(cmd, 0, 1));
            case 0x04 -> out.add(reply(cmd, 0, anc));
            case 0x07 -> { anc = p[0]; out.add(reply(cmd, 0)); }
            case 0x21 -> {
                if (p.length > 1 && p[0] == 1) {
                    audioMode = p[1];
                    out.add(reply(cmd, 1, 0));
                } else {
                    out.add(reply(cmd, 0, 0, audioMode));
                }
            }
            case 0x05 -> out.add(reply(cmd, concat(new byte[]{0}, keys)));
            case 0x08 -> { keys[p[0]] = p[1]; out.add(reply(cmd, 0)); }
            case 0x0A -> {
                if (p[0] < 2) ringingLeft = p[0] == 0; else ringingRight = p[0] == 2;
                out.add(reply(cmd, 0));
            }
            case 0x22 -> ringingCase = p[0] == 0;
            case 0x0B -> out.add(reply(cmd, 0, volume));
            case 0x0C -> { volume = p[0] & 0xFF; out.add(reply(cmd, 0)); }
            case 0x09 -> { name = new String(p, StandardCharsets.UTF_8); out.add(reply(cmd, 0)); }
            case 0x12 -> { factoryReset(); out.add(reply(cmd, 0)); }
            case 0x1E -> place = new String(p, 1, p[0] & 0xFF, StandardCharsets.UTF_8);
            case 0x25 -> {
                weather.clear();
                for (int i = 0; i + 3 < p.length; i += 4) weather.add(new Weather(p[i], p[i + 1], p[i + 2], p[i + 3]));
            }
            case 0x24 -> {
                time = le(p, 0, 4) & 0xFFFFFFFFL;
                timeZone = (int) le(p, 4, 4);
                hourFormat = p[8];
                language = p[9];
            }
            case 0x23 -> out.add(reply(cmd, 0, contactCapacity, contacts.size()));
            case 0x1C -> { contacts.clear(); out.add(reply(cmd, 0)); }
            case 0x1B -> {
                int nameLen = p[0] & 0xFF;
                int numberLen = p[1 + nameLen] & 0xFF;
                boolean room = contacts.size() < contactCapacity;
                if (room) {
                    contacts.add(new Contact(new String(p, 1, nameLen, StandardCharsets.UTF_8),
                            new String(p, 2 + nameLen, numberLen, StandardCharsets.UTF_8)));
                }
                out.add(reply(cmd, room ? 0 : 1));
            }
            case 0x28 -> {
                int len = (int) le(p, 3, 2);
                qr.put((int) p[1], new Qr(p[1], p[2] & 0xFF, new String(p, 5, len, StandardCharsets.UTF_8)));
                out.add(reply(cmd, 0));
            }
            case 0x29 -> out.add(appSetting(p));
            case 0x2A -> {
                if (p[0] == 0 || messageText == null) {
                    messageText = new ByteArrayOutputStream();
                    messages.add(null);
                }
                messageText.write(p, 3, p[2] & 0xFF);
                messages.set(messages.size() - 1, new Message(p[1], messageText.toString(StandardCharsets.UTF_8)));
            }
            case 0x11 -> {
                int total = (int) be(p, 0), offset = (int) be(p, 2), len = p[4] & 0xFF;
                if (offset == 0 || translation == null) {
                    translation = new byte[total];
                }
                System.arraycopy(p, 5, translation, offset, len);
                if (offset + len >= total) {
                    translations.add(new String(translation, StandardCharsets.UTF_8));
                    translation = null;
                }
            }
            case 0x18 -> out.add(reply(cmd, 1, screenWidth, screenWidth >> 8, screenHeight, screenHeight >> 8, 0, 0,
                    packetSize, packetSize >> 8, 0, 0, 0, 0, 0, 0, rotation));
            case 0x19 -> {
                int size = (int) le(p, 2, 4);
                boolean fits = size > 0 && size <= BMP_HEADER + screenWidth * screenHeight * 2;
                image = fits ? new byte[size] : null;
                imageSum = (int) le(p, 7, 2);
                out.add(reply(cmd, fits ? 2 : 1, p[0], p[1], p[2], p[3], p[4], p[5], 0, p[7], p[8]));
            }
            case 0x1A -> out.addAll(imageData(p));
            case 0x1D -> watchFaceColors.put((int) p[0], (int) le(p, 1, 2));
            default -> out.add(reply(cmd, 5));
        }
        return out;
    }

    private byte[] appSetting(byte[] p) {
        if (p[0] == 0) {
            return reply(0x29, 0, 2, doNotDisturb ? 1 : 0);
        }
        if (p[1] == 2) {
            doNotDisturb = p[2] == 1;
        } else {
            syncMask1 = p[3] & 0xFF;
            syncMask2 = p[4] & 0xFF;
        }
        return reply(0x29, 1, p[1], 0);
    }

    /** A 0x1A packet: [packetNo LE16][offset LE32][00][last][big-chunk sum LE16][data]. */
    private List<byte[]> imageData(byte[] p) {
        int packetNo = (int) le(p, 0, 2);
        int offset = (int) le(p, 2, 4);
        if (image == null || offset + p.length - 10 > image.length) {
            return List.of(reply(0x1A, packetNo, packetNo >> 8, 2, 0, 0, 1));
        }
        int end = offset + p.length - 10;
        System.arraycopy(p, 10, image, offset, p.length - 10);
        boolean last = p[7] == 1 || end == image.length;
        if (end % BIG_CHUNK != 0 && !last) {
            return List.of();
        }
        int start = (end - 1) / BIG_CHUNK * BIG_CHUNK;
        boolean chunkOk = sum(Arrays.copyOfRange(image, start, end)) == le(p, 8, 2);
        boolean fileOk = !last || (end == image.length && sum(image) == imageSum);
        int result = chunkOk && fileOk ? 0 : 7;
        if (last && result == 0) {
            wallpaper = image;
            image = null;
        }
        return List.of(reply(0x1A, packetNo, packetNo >> 8, last ? 1 : 0, end, end >> 8, result));
    }

    private static int sum(byte[] data) {
        int total = 0;
        for (byte b : data) {
            total += b & 0xFF;
        }
        return total & 0xFFFF;
    }

    private static long le(byte[] b, int from, int n) {
        long v = 0;
        for (int i = n - 1; i >= 0; i--) {
            v = v << 8 | (b[from + i] & 0xFF);
        }
        return v;
    }

    private static long be(byte[] b, int from) {
        return (b[from] & 0xFF) << 8 | (b[from + 1] & 0xFF);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static byte[] reply(int cmd, int... data) {
        byte[] bytes = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            bytes[i] = (byte) data[i];
        }
        return reply(cmd, bytes);
    }

    private static byte[] reply(int cmd, byte[] data) {
        return concat(new byte[]{(byte) 0x88, (byte) 0x88, (byte) cmd, 2, (byte) data.length}, data);
    }
}
