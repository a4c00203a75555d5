// Stand-in for the app's server: the signed-in user's earphones (api/device/...) and which MACs are activated
// (a classic earphone is bound only with an activation code from catalogue.json's licences, one MAC per code).
package com.pelratec.standin.server;

import static com.pelratec.standin.server.StandInServer.fail;
import static com.pelratec.standin.server.StandInServer.map;
import static com.pelratec.standin.server.StandInServer.ok;
import static com.pelratec.standin.server.StandInServer.page;

import com.pelratec.standin.server.StandInServer.Call;

import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;

final class Devices implements StandInServer.Route {
    private static final String[] FIELDS = {"name", "bluetoothName", "mac", "version", "modelCode", "linkType"};
    private final StandInServer s;

    @SuppressWarnings("unchecked")
    Devices(StandInServer s) {
        this.s = s;
        for (Object code : (List<Object>) s.catalogue.data.getOrDefault("licences", List.of())) {
            s.strings("licences").putIfAbsent(code.toString(), "");
        }
    }

    @Override
    public MockResponse handle(Call c) {
        Map<String, String> activated = s.strings("activated"), licences = s.strings("licences");
        Map<String, Object> user = c.user();
        String mac = String.valueOf(c.str("mac"));
        // true: activated and bound to the caller already, so binding is done
        if (c.path.equals("api/device/app/check")) return ok(activated.containsKey(mac) && owns(user, mac) != null);
        if (user == null) return fail(401, "Please sign in first");
        switch (c.path) {
            case "api/device/app/mine/page": return ok(page(c, s.owned("devices", user)));
            case "api/device/app/detail": {
                Map<String, Object> device = mine(user, c.query("id"));
                return device == null ? fail(1101, "No such device") : ok(device);
            }
            case "api/device/app/add": {
                String license = c.str("deviceLicense");
                if (license != null && !license.isEmpty()) {
                    String holder = licences.get(license);
                    if (holder == null || !holder.isEmpty() && !holder.equals(mac)) return fail(1102, "Invalid activation code");
                    licences.put(license, mac);
                    activated.put(mac, license);
                } else if ("bt".equals(c.str("linkType")) && !activated.containsKey(mac)) {
                    return fail(1103, "This earphone needs its activation code");
                }
                Map<String, Object> device = owns(user, mac);
                if (device == null) {
                    device = map("id", s.nextId(), "userId", user.get("id"));
                    s.table("devices").put((String) device.get("id"), device);
                }
                copy(c, device);
                return ok(device.get("id"));
            }
            case "api/device/app/update": {
                Map<String, Object> device = mine(user, c.str("id"));
                if (device == null) return fail(1101, "No such device");
                copy(c, device);
                return ok("");
            }
            case "api/device/app/delete":
                for (String id : c.ids()) if (mine(user, id) != null) s.table("devices").remove(id);
                return ok("");
        }
        return null;
    }

    private Map<String, Object> owns(Map<String, Object> user, String mac) {
        for (Map<String, Object> d : s.owned("devices", user)) if (mac.equals(d.get("mac"))) return d;
        return null;
    }

    private Map<String, Object> mine(Map<String, Object> user, String id) {
        Map<String, Object> device = id == null ? null : s.table("devices").get(id);
        return device != null && user.get("id").equals(device.get("userId")) ? device : null;
    }

    private static void copy(Call c, Map<String, Object> device) {
        for (String field : FIELDS) if (c.str(field) != null) device.put(field, c.str(field));
    }
}
