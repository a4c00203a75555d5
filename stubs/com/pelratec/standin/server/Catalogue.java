// Stand-in for the app's server: its catalogue, read from catalogue.json next to this file (products, banners,
// Koran/translation/music lists, languages, latest app, pages), and the files it serves under
// standin/: generated solid-colour PNGs, tones, download blobs, and what the app uploaded.
package com.pelratec.standin.server;

import static com.pelratec.standin.server.StandInServer.bytes;
import static com.pelratec.standin.server.StandInServer.fail;
import static com.pelratec.standin.server.StandInServer.map;
import static com.pelratec.standin.server.StandInServer.ok;
import static com.pelratec.standin.server.StandInServer.page;

import com.pelratec.standin.server.StandInServer.Call;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import okhttp3.mockwebserver.MockResponse;

final class Catalogue implements StandInServer.Route {
    private static final String DATA = "stubs/com/pelratec/standin/server/catalogue.json";
    final Map<String, Object> data;
    private final StandInServer s;

    @SuppressWarnings("unchecked")
    Catalogue(StandInServer s, String json) {
        this.s = s;
        data = StandInServer.GSON.fromJson(json.replace("{base}", s.base), Map.class);
    }

    static String read() throws IOException {
        return new String(Files.readAllBytes(file().toPath()), StandardCharsets.UTF_8);
    }

    /** The data file: -Dearphone.standin.data, else under the working directory or above the compiled classes. */
    static File file() {
        String set = System.getProperty("earphone.standin.data");
        if (set != null) return new File(set);
        File here = new File(DATA).getAbsoluteFile();
        try {
            File dir = new File(Catalogue.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            for (; !here.isFile() && dir != null; dir = dir.getParentFile()) {
                if (new File(dir, DATA).isFile()) return new File(dir, DATA);
            }
        } catch (Exception ignored) {
            // no code source: the working directory it is
        }
        return here;
    }

    @Override
    public MockResponse handle(Call c) throws Exception {
        String[] seg = c.path.split("/");
        switch (c.path) {
            case "api/good/category/app/dicData": return ok(list("categories"));
            case "api/good/category/app/dicData/good": {
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> category : list("categories")) {
                    out.add(map("value", category.get("value"), "label", category.get("label"),
                            "list", products("categoryId", (String) category.get("value"))));
                }
                return ok(out);
            }
            case "api/good/app/page": return ok(page(c, products("categoryId", c.query("categoryId"))));
            case "api/good/app/detail": return one(products("id", c.query("id")));
            case "api/good/app/detail/modelCode": return one(products("modelCode", c.query("modelCode")));
            case "api/swiper/app/all": return ok(list("banners"));
            case "api/koran/app/page":
            case "api/translation/app/page":
            case "api/music/app/page": return ok(page(c, list(c.group)));
            case "api/translateLanguage/app/dicData": return ok(list("languages-" + c.query("type")));
            case "api/apk/app/lastVersion": return ok(version());
        }
        if (c.path.startsWith("api/setting/app/page/") && seg.length == 6) {
            Map<?, ?> pages = (Map<?, ?>) ((Map<?, ?>) data.get("pages")).get(seg[4]);
            if (pages == null) return null;
            Object html = pages.containsKey(seg[5]) ? pages.get(seg[5]) : pages.get("en");
            return bytes("text/html; charset=utf-8", String.valueOf(html).getBytes(StandardCharsets.UTF_8));
        }
        if (seg.length == 3 && seg[1].equals("img") && seg[2].matches("[0-9a-fA-F]{6}\\.png")) {
            int w = Math.min(2048, c.intQuery("w", 200)), h = Math.min(2048, c.intQuery("h", 200));
            return bytes("image/png", png(Integer.parseInt(seg[2].substring(0, 6), 16), Math.max(1, w), Math.max(1, h)));
        }
        if (seg.length == 3 && seg[1].equals("audio") && seg[2].matches("\\d{1,3}\\.wav")) {
            return bytes("audio/wav", wav(Integer.parseInt(seg[2].replace(".wav", ""))));
        }
        if (seg.length == 4 && seg[1].equals("blob") && seg[2].matches("\\d{1,7}")) {
            return bytes("application/octet-stream", blob(seg[3], Integer.parseInt(seg[2])));
        }
        if (seg.length == 4 && seg[1].equals("files")) {
            Map<String, Object> file = s.table("files").get(seg[2]);
            return file == null ? null : bytes((String) file.get("type"), (byte[]) file.get("data"));
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    List<Map<String, Object>> list(String key) {
        Object list = data.get(key);
        return list == null ? Collections.emptyList() : (List<Map<String, Object>>) list;
    }

    private List<Map<String, Object>> products(String field, String value) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> p : list("products")) if (value == null || value.equals(p.get(field))) out.add(p);
        return out;
    }

    private static MockResponse one(List<Map<String, Object>> found) {
        return found.isEmpty() ? fail(1201, "No such product") : ok(found.get(0));
    }

    /** The latest app: its fields, and a download URL whose bytes the MD5 is of. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> version() throws Exception {
        Map<String, Object> v = map();
        v.putAll((Map<String, Object>) data.get("app"));
        String name = "app-" + v.get("versionCode") + ".apk";
        int size = ((Number) v.remove("size")).intValue();
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(blob(name, size))) md5.append(String.format("%02x", b));
        v.put("url", s.base + "/standin/blob/" + size + "/" + name);
        v.put("MD5", md5.toString());
        return v;
    }

    private static byte[] blob(String name, int size) {
        byte[] b = new byte[size];
        new Random(name.hashCode()).nextBytes(b);
        return b;
    }

    /** A solid-colour RGB PNG. */
    static byte[] png(int rgb, int w, int h) throws IOException {
        byte[] row = new byte[1 + 3 * w];
        for (int x = 0; x < w; x++) {
            row[1 + 3 * x] = (byte) (rgb >> 16);
            row[2 + 3 * x] = (byte) (rgb >> 8);
            row[3 + 3 * x] = (byte) rgb;
        }
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < h; y++) z.write(row);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).array());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        d.writeInt(data.length);
        d.write(name);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }

    /** A 440 Hz tone, 8 kHz 8-bit mono WAV. */
    private static byte[] wav(int seconds) {
        int n = 8000 * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + n).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1)
                .putShort((short) 8).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n);
        for (int i = 0; i < n; i++) b.put((byte) (128 + 40 * Math.sin(2 * Math.PI * 440 * i / 8000)));
        return b.array();
    }
}
