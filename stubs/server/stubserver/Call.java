// Stand-in for the Selvivia REST server, which can't be had: one request as a route handler sees it
// (path parameters, query, JSON or form body, the signed-in user from the session cookie).
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

final class Call {

    static final String COOKIE = "_selvivia-api_session";
    /** A handler's answer for an empty body (what the app parses as Void, or a String it ignores). */
    static final Object EMPTY = new Object();

    /** A handler's answer that is not JSON: bytes of a picture, sound or filter asset. */
    static final class Blob {
        final byte[] bytes;
        final String type;

        Blob(byte[] bytes, String type) {
            this.bytes = bytes;
            this.type = type;
        }
    }

    final String method;
    final Map<String, String> params = new HashMap<>();
    final Map<String, String> query;
    final byte[] body;
    final String contentType;
    final Store store;
    final Store.User viewer;
    /** The Cookie header as sent. */
    final String cookie;
    /** A session token to hand out with Set-Cookie. */
    String newSession;
    private JsonObject json;

    Call(String method, String rawQuery, byte[] body, String contentType, String cookieHeader, Store store) {
        this.method = method;
        this.query = decodeForm(rawQuery);
        this.body = body;
        this.contentType = contentType == null ? "" : contentType;
        this.store = store;
        this.cookie = cookieHeader;
        this.viewer = store.sessionUser(sessionToken(cookieHeader));
    }

    static String sessionToken(String cookieHeader) {
        if (cookieHeader == null) {
            return null;
        }
        for (String part : cookieHeader.split(";")) {
            String cookie = part.trim();
            if (cookie.startsWith(COOKIE + "=")) {
                return cookie.substring(COOKIE.length() + 1);
            }
        }
        return null;
    }

    static Map<String, String> decodeForm(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                throw new ApiError(400, "Badly encoded parameter " + key + ".");
            }
        }
        return map;
    }

    /** The signed-in user; 401 without a valid session. */
    Store.User me() {
        if (viewer == null) {
            throw new ApiError(401, "Please sign in.");
        }
        return viewer;
    }

    /** The signed-in user, who must be the user the path names; 403 otherwise. */
    Store.User self(String param) {
        Store.User me = me();
        Store.User named = store.userByRef(p(param));
        if (named == null || named.id != me.id) {
            throw new ApiError(403, "That is not your account.");
        }
        return me;
    }

    Views views() {
        return new Views(store, viewer);
    }

    String p(String name) {
        return params.get(name);
    }

    String q(String name) {
        return query.get(name);
    }

    long ql(String name, long fallback) {
        try {
            return query.containsKey(name) ? Long.parseLong(query.get(name).trim()) : fallback;
        } catch (NumberFormatException e) {
            throw new ApiError(400, "Bad " + name + ".");
        }
    }

    int size(int fallback) {
        return (int) Math.max(1, Math.min(100, ql("page_size", fallback)));
    }

    /** The body as JSON: an object, or 400. An empty body is an empty object. */
    JsonObject json() {
        if (json == null) {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            try {
                JsonElement parsed = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text);
                if (!parsed.isJsonObject()) {
                    throw new ApiError(400, "The body must be a JSON object.");
                }
                json = parsed.getAsJsonObject();
            } catch (RuntimeException e) {
                if (e instanceof ApiError) {
                    throw e;
                }
                throw new ApiError(400, "The body is not JSON.");
            }
        }
        return json;
    }

    /** A member of a JSON object as text, or null. */
    static String str(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static JsonObject obj(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    /** A flag sent as true/false, 1/0 or "true"/"1". */
    static boolean flag(JsonObject o, String name) {
        String v = str(o, name);
        return v != null && (v.equalsIgnoreCase("true") || v.equals("1"));
    }

    Map<String, String> form() {
        return decodeForm(new String(body, StandardCharsets.UTF_8));
    }
}
