// Stand-in for the app's server: the AI models of the multimodal WebSocket (qwen-plus and deepseek-v3.1 chat,
// qwen-image). A chat answer quotes the question with a little markdown and streams in pieces, each frame carrying
// the text so far; an image is a solid-colour PNG (Catalogue draws it) whose colour comes from the prompt.
// A voice question is the task's heard sentences, answered at task.finish.
package com.pelratec.standin.server;

import static com.pelratec.standin.server.StandInServer.map;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class AiModels {
    private AiModels() {
    }

    static void register(StandInServer s, Map<String, Multimodal.Model> models) {
        models.put("qwen-plus", new Asked("Qwen-Plus", null));
        models.put("deepseek-v3.1", new Asked("DeepSeek-V3.1", null));
        models.put("qwen-image", new Asked(null, s));
    }

    private static final class Asked implements Multimodal.Model {
        private final String name;
        private final StandInServer images;
        private final Map<String, String> heard = new ConcurrentHashMap<>();

        Asked(String name, StandInServer images) {
            this.name = name;
            this.images = images;
        }

        @Override
        public void text(Multimodal.Task t, String question) {
            if (images != null) {
                String url = images.base + "/standin/img/" + String.format("%06x", question.hashCode() & 0xffffff)
                        + ".png?w=512&h=512";
                t.record.merge("answer", url, (a, b) -> a + "" + b);
                t.data(map("type", "ai", "url", url));
                return;
            }
            String answer = "**" + name + "** heard you:\n\n> " + question + "\n\n- Words: "
                    + question.trim().split("\\s+").length + "\n- Characters: " + question.length();
            for (int piece = 1; piece < 4; piece++) {
                t.data(map("type", "ai", "sentenceId", 0, "sentenceEnd", false,
                        "text", answer.substring(0, answer.length() * piece / 4)));
            }
            t.answer("ai", 0, answer, "en");
        }

        @Override
        public void heard(Multimodal.Task t, int sentence, String transcript) {
            heard.merge(t.id, transcript, (a, b) -> a + " " + b);
        }

        @Override
        public void finish(Multimodal.Task t) {
            String question = heard.remove(t.id);
            if (question != null) text(t, question);
        }
    }
}
