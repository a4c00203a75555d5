// Stand-in for the app's server: the multimodal WebSocket (api/agent/app/multimodal, messages as in notes/jobs.md
// §7.2) and the speech stream (api/agent/app/textToVoice/stream). Recognition, translation and speech are plain
// stand-ins made from the input: a sentence is a stretch of voiced audio ended by a pause or task.finish, its
// transcript tells its length and pitch, a translation is Agent.translate, and speech is a tone as long as the text.
package com.pelratec.standin.server;

import static com.pelratec.standin.server.StandInServer.GSON;
import static com.pelratec.standin.server.StandInServer.map;

import com.pelratec.standin.server.StandInServer.Call;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

final class Multimodal {
    /** A model (the socket's "model" parameter): answers the texts and the heard sentences of its tasks. */
    interface Model {
        /** One task.text.append; task.finished follows it (the app sends no task.finish after text). */
        void text(Task t, String text);

        /** A sentence recognised from the task's audio, after its final "rcn" went out. */
        void heard(Task t, int sentence, String transcript);

        /** task.finish, after the last sentence was heard; task.finished follows. */
        default void finish(Task t) {
        }
    }

    private final StandInServer s;
    final Map<String, Model> models = new HashMap<>();

    Multimodal(StandInServer s, Agent agent) {
        this.s = s;
        AiModels.register(s, models);
        models.put("translation", new Model() {
            @Override
            public void text(Task t, String text) {
                t.answer("trl", 0, agent.translate(text, t.toLang), t.toLang);
            }

            @Override
            public void heard(Task t, int sentence, String transcript) {
                // Speech already in the target language is its own translation.
                t.answer("trl", sentence, t.toLang.equals(t.heardLang) ? transcript : agent.translate(transcript, t.toLang), t.toLang);
            }
        });
    }

    /** The socket of a signed-in user (token parameter); its tasks are kept in the table "tasks". */
    MockResponse upgrade(Call c) {
        Object userId = s.strings("tokens").get(String.valueOf(c.query("token")));
        if (userId == null) return new MockResponse().setResponseCode(401);
        String rate = c.request.getHeader("X-Sample-Rate");
        return new MockResponse().withWebSocketUpgrade(new Socket(c.query("model"), userId, c.query("deviceId"),
                rate == null ? 16000 : Integer.parseInt(rate)));
    }

    /** The speech stream: PCM16 mono 22 050 Hz of the form's content, kept in the table "speech". */
    MockResponse speech(Call c) {
        HttpUrl form = HttpUrl.get("http://form/?" + new String(c.body, StandardCharsets.UTF_8));
        String content = form.queryParameter("content"), lang = form.queryParameter("languageHint");
        if (content == null || content.isEmpty()) return StandInServer.fail(400, "No content");
        byte[] pcm = tone(content, lang, 22050);
        Map<String, Object> user = c.user();
        String id = s.nextId();
        s.table("speech").put(id, map("id", id, "userId", user == null ? null : user.get("id"), "content", content,
                "languageHint", lang, "format", form.queryParameter("format"), "bytes", pcm.length));
        return new MockResponse().setHeader("Content-Type", "audio/pcm").setChunkedBody(new Buffer().write(pcm), 4096);
    }

    /** Speech of a text: a tone of 0.5 s plus 40 ms a character (at most 3 s), its pitch set by the language. */
    static byte[] tone(String text, String lang, int rate) {
        int n = (int) (rate * Math.min(3.0, 0.5 + 0.04 * text.length()));
        double hz = 220 + 20 * Math.floorMod(String.valueOf(lang).hashCode(), 16);
        ByteBuffer b = ByteBuffer.allocate(2 * n).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < n; i++) b.putShort((short) (6000 * Math.sin(2 * Math.PI * hz * i / rate)));
        return b.array();
    }

    private final class Socket extends WebSocketListener {
        final String model;
        final Object userId;
        final String deviceId;
        final int rate;
        final Map<String, Task> tasks = new HashMap<>();

        Socket(String model, Object userId, String deviceId, int rate) {
            this.model = model;
            this.userId = userId;
            this.deviceId = deviceId;
            this.rate = rate;
        }

        @Override
        public void onOpen(WebSocket ws, Response response) {
            ws.send(GSON.toJson(map("eventType", "heartbeat", "msg", "ping")));
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onMessage(WebSocket ws, String message) {
            Map<String, Object> m = GSON.fromJson(message, Map.class);
            String event = String.valueOf(m.get("eventType")), id = (String) m.get("taskId");
            if (id == null) return;
            Task t = tasks.computeIfAbsent(id, k -> new Task(this, ws, k, m));
            Model answerer = models.get(model);
            if (answerer == null) {
                ws.send(GSON.toJson(map("eventType", "error", "taskId", id, "msg", "Unsupported model: " + model)));
                return;
            }
            byte[] data = m.get("data") == null ? new byte[0] : Base64.getDecoder().decode((String) m.get("data"));
            switch (event) {
                case "task.text.append":
                    String text = new String(data, StandardCharsets.UTF_8);
                    t.record.merge("text", text, (a, b) -> a + "" + b);
                    answerer.text(t, text);
                    t.end("task.finished", "finished");
                    break;
                case "task.audio.append":
                    t.listen(data, answerer);
                    break;
                case "task.finish":
                    if (t.voiced > 0) t.sentenceEnds(answerer);
                    answerer.finish(t);
                    t.end("task.finished", "finished");
                    break;
                case "task.stop":
                    t.end("task.stopped", "stopped");
                    break;
            }
        }
    }

    /** One task of a socket, with its record in the table "tasks" (what came in, what went out). */
    final class Task {
        final String id, model, fromLang, toLang;
        final boolean speaks;
        final Map<String, Object> record;
        private final WebSocket ws;
        private final int rate;
        private int sentence, voiced, silent, crossings;
        /** The language of the last transcript: "zh" for a low voice (under 300 Hz), else "en". */
        String heardLang;
        private short last;

        @SuppressWarnings("unchecked")
        Task(Socket socket, WebSocket ws, String id, Map<String, Object> first) {
            this.id = id;
            this.ws = ws;
            this.rate = socket.rate;
            model = socket.model;
            fromLang = (String) first.get("fromLang");
            toLang = (String) first.get("toLang");
            Object modalities = first.get("modalities");
            speaks = modalities instanceof List && ((List<Object>) modalities).contains("audio");
            record = Collections.synchronizedMap(map("id", id, "model", model, "userId", socket.userId,
                    "deviceId", socket.deviceId, "fromLang", fromLang, "toLang", toLang, "text", "", "audio", 0,
                    "heard", "", "answer", "", "state", "open"));
            s.table("tasks").put(id, record);
        }

        /** Sends one task.data frame. */
        void data(Map<String, Object> data) {
            ws.send(GSON.toJson(map("eventType", "task.data", "taskId", id, "data", data)));
        }

        /** A finished sentence of the given type ("trl", "ai"), spoken after it if the task asked for audio. */
        void answer(String type, int sentenceId, String text, String lang) {
            record.merge("answer", text, (a, b) -> a + "" + b);
            data(map("type", type, "sentenceId", sentenceId, "sentenceEnd", true, "text", text));
            if (speaks) say(sentenceId, text, lang);
        }

        /** A "voice" frame: the text's whole speech, PCM16 mono 24 kHz, so it ends the sentence's audio. */
        void say(int sentenceId, String text, String lang) {
            data(map("type", "voice", "sentenceId", sentenceId, "sentenceEnd", true, "lang", lang, "sampleRate", 24000,
                    "audio", Base64.getEncoder().encodeToString(tone(text, lang, 24000))));
        }

        void end(String event, String state) {
            record.put("state", state);
            ws.send(GSON.toJson(map("eventType", event, "taskId", id)));
        }

        /** Hears a chunk: voiced chunks grow the sentence (a partial "rcn" each half second), 0.6 s of quiet ends it. */
        void listen(byte[] pcm, Model answerer) {
            record.merge("audio", pcm.length, (a, b) -> (Integer) a + (Integer) b);
            ByteBuffer b = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
            int n = pcm.length / 2, zc = 0;
            long sum = 0;
            for (int i = 0; i < n; i++) {
                short v = b.getShort();
                sum += (long) v * v;
                if ((v >= 0) != (last >= 0)) zc++;
                last = v;
            }
            if (n > 0 && Math.sqrt((double) sum / n) > 300) {
                int halves = 2 * voiced / rate;
                voiced += n;
                crossings += zc;
                silent = 0;
                if (2 * voiced / rate > halves) {
                    data(map("type", "rcn", "sentenceId", sentence, "sentenceEnd", false, "text", transcript()));
                }
            } else if (voiced > 0 && (silent += n) >= rate * 6 / 10) {
                sentenceEnds(answerer);
            }
        }

        private String transcript() {
            double seconds = (double) voiced / rate;
            long hz = Math.round(crossings / 2.0 / seconds / 10) * 10;
            heardLang = hz < 300 ? "zh" : "en";
            return String.format(Locale.ROOT, hz < 300 ? "语音 %.1f 秒，%d 赫兹。" : "Speech %.1f s at %d Hz.", seconds, hz);
        }

        void sentenceEnds(Model answerer) {
            String heard = transcript();
            record.merge("heard", heard, (a, b) -> a + "" + b);
            data(map("type", "rcn", "sentenceId", sentence, "sentenceEnd", true, "text", heard));
            answerer.heard(this, sentence++, heard);
            voiced = silent = crossings = 0;
        }
    }
}
