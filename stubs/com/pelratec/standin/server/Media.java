// Stand-in for the app's server: wallpapers, cards and meetings (api/wallPaper, card, meeting): the user's own
// uploads, newest first, then the catalogue's.
package com.pelratec.standin.server;

import static com.pelratec.standin.server.StandInServer.fail;
import static com.pelratec.standin.server.StandInServer.map;
import static com.pelratec.standin.server.StandInServer.ok;
import static com.pelratec.standin.server.StandInServer.page;

import com.pelratec.standin.server.StandInServer.Call;
import com.pelratec.standin.server.StandInServer.Part;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;

final class Media implements StandInServer.Route {
    private final StandInServer s;

    Media(StandInServer s) {
        this.s = s;
    }

    @Override
    public MockResponse handle(Call c) {
        Map<String, Object> user = c.user();
        String action = c.path.substring(c.path.lastIndexOf('/') + 1);
        if (action.equals("page")) {
            List<Map<String, Object>> all = new ArrayList<>(s.owned(c.group, user));
            all.addAll(s.catalogue.list(c.group));
            return ok(page(c, all));
        }
        if (user == null) return fail(401, "Please sign in first");
        switch (action) {
            case "add": {
                String id = "";
                for (Part part : c.parts()) {
                    if (part.filename == null) continue;
                    id = s.nextId();
                    s.table(c.group).put(id, map("id", id, "userId", user.get("id"), "name", part.filename,
                            "url", s.save(part, user), "size", part.data.length, "createTime", System.currentTimeMillis()));
                }
                return id.isEmpty() ? fail(1006, "No file") : ok(id);
            }
            case "delete":
                for (Map<String, Object> item : s.owned(c.group, user)) {
                    if (c.ids().contains(item.get("id"))) s.table(c.group).remove(item.get("id"));
                }
                return ok("");
        }
        return null;
    }
}
