// Stand-in for the app's server: the agent paths over HTTP (api/agent/...). Text translation goes through the
// phrase book of catalogue.json (unknown text comes back tagged with the target language), text-to-image draws a
// solid-colour PNG picked by the text. The multimodal WebSocket and the speech stream are in Multimodal.
package com.pelratec.standin.server;

import static com.pelratec.standin.server.StandInServer.map;
import static com.pelratec.standin.server.StandInServer.ok;

import com.pelratec.standin.server.StandInServer.Call;

import java.util.Map;

import okhttp3.mockwebserver.MockResponse;

final class Agent implements StandInServer.Route {
    private final StandInServer s;
    private final Multimodal multimodal;

    Agent(StandInServer s) {
        this.s = s;
        multimodal = new Multimodal(s, this);
    }

    @Override
    public MockResponse handle(Call c) {
        switch (c.path) {
            case "api/agent/app/multimodal": return multimodal.upgrade(c);
            case "api/agent/app/textToVoice/stream": return multimodal.speech(c);
            case "api/agent/app/textTranslate": return ok(translate(c.str("content"), c.str("toLang")));
            case "api/agent/app/textToImage": {
                String text = String.valueOf(c.str("content"));
                return ok(map("url", s.base + "/standin/img/" + String.format("%06x", text.hashCode() & 0xffffff)
                        + ".png?w=512&h=512"));
            }
        }
        return null;
    }

    /** The phrase in the target language if the phrase book has it, else the text tagged "[toLang] ". */
    String translate(String text, String toLang) {
        for (Map<String, Object> phrase : s.catalogue.list("phrases")) {
            if (phrase.containsValue(text) && phrase.get(toLang) != null) return (String) phrase.get(toLang);
        }
        return "[" + toLang + "] " + text;
    }
}
