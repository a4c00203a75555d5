// Stand-in for the app's server: accounts (api/user/..., the code sender and upload of api/common/...,
// api/report/...). Phone and email travel encrypted the way utils/AESUtils does; sent codes go to System.out.
package com.pelratec.standin.server;

import static com.pelratec.standin.server.StandInServer.fail;
import static com.pelratec.standin.server.StandInServer.map;
import static com.pelratec.standin.server.StandInServer.ok;

import com.pelratec.earphone.utils.AESUtils;
import com.pelratec.standin.server.StandInServer.Call;
import com.pelratec.standin.server.StandInServer.Part;

import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.mockwebserver.MockResponse;

final class Accounts implements StandInServer.Route {
    private final StandInServer s;
    private final SecureRandom random = new SecureRandom();

    @SuppressWarnings("unchecked")
    Accounts(StandInServer s) {
        this.s = s;
        for (Map<String, Object> seed : (List<Map<String, Object>>) s.catalogue.data.get("accounts")) {
            Map<String, Object> user = create((String) seed.get("account"), (String) seed.get("areaCode"),
                    (String) seed.get("password"));
            user.put("nickName", seed.get("nickName"));
        }
    }

    @Override
    public MockResponse handle(Call c) throws Exception {
        switch (c.path) {
            case "api/common/app/load/code": return sendCode(c.plain("account"));
            case "api/user/app/login": return login(c.plain("account"), c.plain("password"));
            case "api/user/app/register": return register(c);
            case "api/user/app/changePassword": return changePassword(c.plain("account"), c.str("code"), c.plain("password"));
        }
        Map<String, Object> user = c.user();
        if (user == null) return fail(401, "Please sign in first");
        switch (c.path) {
            case "api/user/app/mine/info": return ok(view(user));
            case "api/user/app/update":
                for (String key : new String[]{"nickName", "avatar"}) {
                    if (c.str(key) != null) user.put(key, c.str(key));
                }
                return ok("");
            case "api/user/app/update/avatar": {
                Part file = c.part("file");
                if (file == null) return fail(1006, "No image");
                user.put("avatar", s.save(file, user));
                return ok(user.get("avatar"));
            }
            case "api/user/app/bind/phone": return bind(user, "phone", c.plain("phone"), c.str("code"), c.str("areaCode"));
            case "api/user/app/bind/email": return bind(user, "email", c.plain("email"), c.str("code"), null);
            case "api/user/app/closeAccount":
                s.table("users").remove(user.get("id"));
                s.strings("tokens").values().removeIf(user.get("id")::equals);
                s.table("devices").values().removeIf(d -> user.get("id").equals(d.get("userId")));
                return ok("");
            case "api/common/app/upload": {
                Part file = c.part("file");
                if (file == null) return fail(1006, "No file");
                return ok(map("url", s.save(file, user), "name", file.filename));
            }
            case "api/report/app/add":
                s.list("reports").add(map("id", s.nextId(), "userId", user.get("id"), "content", c.str("content"),
                        "deviceId", c.str("deviceId"), "time", System.currentTimeMillis()));
                return ok("");
        }
        return null;
    }

    private MockResponse sendCode(String account) {
        if (account == null || account.isEmpty()) return fail(1000, "Enter a phone number or email");
        String code = String.format("%04d", random.nextInt(10000));
        s.strings("codes").put(account, code);
        System.out.println("[stand-in server] verification code for " + account + ": " + code);
        return ok("");
    }

    private MockResponse login(String account, String password) throws Exception {
        Map<String, Object> user = find(account);
        if (user == null) return fail(1001, "This account is not registered");
        if (!user.get("password").equals(password)) return fail(1002, "Wrong account or password");
        return ok(signedIn(user));
    }

    private MockResponse register(Call c) throws Exception {
        String account = c.plain("account");
        if (find(account) != null) return fail(1003, "This account is already registered");
        if (!useCode(account, c.str("code"))) return fail(1004, "Wrong verification code");
        return StandInServer.envelope(0, "Registered", signedIn(create(account, c.str("areaCode"), c.plain("password"))));
    }

    private MockResponse changePassword(String account, String code, String password) {
        Map<String, Object> user = find(account);
        if (user == null) return fail(1001, "This account is not registered");
        if (!useCode(account, code)) return fail(1004, "Wrong verification code");
        user.put("password", password);
        return ok("");
    }

    private MockResponse bind(Map<String, Object> user, String field, String value, String code, String areaCode) {
        Map<String, Object> holder = find(value);
        if (holder != null && holder != user) return fail(1003, "This account is already registered");
        if (!useCode(value, code)) return fail(1004, "Wrong verification code");
        user.put(field, value);
        if (areaCode != null) user.put("areaCode", areaCode);
        return ok("");
    }

    private boolean useCode(String account, String code) {
        return account != null && code != null && s.strings("codes").remove(account, code);
    }

    private Map<String, Object> find(String account) {
        for (Map<String, Object> user : s.table("users").values()) {
            if (account != null && (account.equals(user.get("phone")) || account.equals(user.get("email")))) return user;
        }
        return null;
    }

    private Map<String, Object> create(String account, String areaCode, String password) {
        String id = s.nextId();
        boolean email = account.contains("@");
        Map<String, Object> user = map("id", id, "phone", email ? null : account, "email", email ? account : null,
                "areaCode", areaCode, "password", password, "nickName", null,
                "avatar", s.base + "/standin/img/" + String.format("%06x", account.hashCode() & 0xffffff) + ".png");
        s.table("users").put(id, user);
        return user;
    }

    private Map<String, Object> signedIn(Map<String, Object> user) throws Exception {
        String token = UUID.randomUUID().toString();
        s.strings("tokens").put(token, (String) user.get("id"));
        return map("token", token, "user", view(user));
    }

    /** The user as the app reads it (UserInfoResponse.UserBean): phone and email encrypted. */
    private static Map<String, Object> view(Map<String, Object> user) throws Exception {
        return map("id", user.get("id"), "avatar", user.get("avatar"), "nickName", user.get("nickName"),
                "phone", encrypt(user.get("phone")), "email", encrypt(user.get("email")), "areaCode", user.get("areaCode"));
    }

    private static String encrypt(Object plain) throws Exception {
        return plain == null ? null : AESUtils.encrypt((String) plain);
    }
}
