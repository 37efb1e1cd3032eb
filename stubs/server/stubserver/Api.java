// Stand-in for the Selvivia REST server, which can't be had: the routes the app calls (paths,
// methods, bodies and query parameters as network/RequestControllerImp, ApiEndpoint, retrofit
// Services and the upload services send them) and how each is answered from the server's state.
// Where the app parses Void (or a String it ignores) the answer is an empty body.
package stubserver;

import static stubserver.Call.EMPTY;
import static stubserver.Call.flag;
import static stubserver.Call.obj;
import static stubserver.Call.str;
import static stubserver.Views.date;
import static stubserver.Views.o;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.Predicate;

final class Api {

    private Api() {
    }

    static void install(ApiServer r) {
        // Accounts and sign-in.
        r.route("POST", "users/sign_in", Api::signIn);
        r.route("GET", "users/sign_out", c -> {
            c.store.sessions.remove(Call.sessionToken(c.cookie));
            return EMPTY;
        });
        r.route("POST", "users/start_reset_password", Api::resetPassword);
        r.route("POST", "users/username_recover", Api::recoverUsername);
        r.route("GET", "search/available_username", c -> {
            String problem = c.store.usernameProblem(c.q("username"), c.viewer);
            return o("available", problem == null, "message", problem != null ? problem : "That user name is free.");
        });
        r.route("POST", "registrations", c -> {
            JsonObject b = c.json();
            return o("slug", c.store.register(str(b, "phone_number"), str(b, "auth_delivery_method"), 0).slug);
        });
        r.route("GET", "registrations/{slug}/valid", Api::validateRegistration);
        r.route("PUT", "registrations/{slug}", Api::createUser);
        r.route("GET", "featured_users/onboarding", c -> users(c, u -> u.featured, null));
        r.route("GET", "user", c -> o("created_at", date(c.me().createdAt)));
        r.route("GET", "sunset", c -> {
            Long at = c.store.shutdownAt;
            return o("happens_at", at == null ? null : date(at),
                    "has_happened", at != null && c.store.now() >= at ? 1 : 0, "webview_url", c.store.shutdownPage);
        });

        // Users.
        r.route("GET", "users/{u}", c -> {
            c.me();
            return c.views().counts(target(c));
        });
        r.route("PUT", "users/{u}", Api::updateUser);
        r.route("PUT", "users/{u}/profile", Api::updateProfile);
        r.route("POST", "users/{u}/delete", c -> {
            Store.User me = c.self("u");
            JsonObject b = c.json();
            if (!me.password.equals(str(b, "password"))) {
                throw new ApiError(422, "The password is wrong.");
            }
            if (!me.password.equals(str(b, "password_confirmation"))) {
                throw new ApiError(422, "The passwords don't match.");
            }
            c.store.deleteUser(me);
            return EMPTY;
        });
        r.route("POST", "users/{u}/follow", c -> {
            c.store.addFollow(c.me(), target(c));
            return EMPTY;
        });
        r.route("POST", "users/{u}/unfollow", c -> {
            c.store.removeFollow(c.me(), target(c));
            return EMPTY;
        });
        r.route("POST", "users/{u}/block", c -> {
            c.store.block(c.me(), target(c));
            return EMPTY;
        });
        r.route("POST", "users/{u}/unblock", c -> {
            c.store.blocks.remove(c.me().id + ":" + target(c).id);
            return EMPTY;
        });
        r.route("POST", "users/{u}/violations", c -> {
            c.store.reports.add("user:" + target(c).id + ":" + c.me().id);
            return EMPTY;
        });
        r.route("POST", "users/{u}/touch", c -> {
            Store.User them = target(c);
            int times = c.store.touches.merge(c.me().id + ":" + them.id, 1, Integer::sum);
            return o("message", "You touched " + them.username + (times == 1 ? "." : " " + times + " times."));
        });
        r.route("POST", "users/{u}/start_phone_number_change", c -> {
            Store.User me = c.self("u");
            JsonObject b = c.json();
            Store.User other = c.store.userWithPhone(str(b, "phone_number"));
            if (other != null && other != me) {
                throw new ApiError(422, "That phone number belongs to another account.");
            }
            return o("slug", c.store.register(str(b, "phone_number"), str(b, "auth_delivery_method"), me.id).slug);
        });
        r.route("POST", "users/{u}/finish_phone_number_change", c -> {
            Store.User me = c.self("u");
            Store.Registration reg = c.store.registration(String.valueOf(c.q("registration_slug")));
            if (reg.userId != me.id) {
                throw new ApiError(403, "That is not your registration.");
            }
            if (!Store.hashCode(reg.code).equalsIgnoreCase(String.valueOf(c.q("code")))) {
                throw new ApiError(422, "The code is wrong.");
            }
            me.phone = reg.phone;
            reg.used = true;
            return EMPTY;
        });
        r.route("GET", "users/{u}/feed", Api::feed);
        r.route("GET", "users/{u}/photos", c -> userPosts(c, false));
        r.route("GET", "users/{u}/private_photos", c -> userPosts(c, true));
        r.route("GET", "users/{u}/checkins", c -> {
            c.me();
            return map(page(checkins(c.store, target(c), c.viewer), c), c.views()::party);
        });
        r.route("GET", "users/{u}/likes", Api::userLikes);
        r.route("GET", "users/{u}/followers", c -> relations(c, false));
        r.route("GET", "users/{u}/followed_users", c -> relations(c, true));
        r.route("GET", "users/{u}/invite_user_autocomplete", Api::inviteAutocomplete);
        r.route("GET", "users/{u}/notifications", Api::notifications);
        r.route("GET", "users/{u}/status", Api::status);

        // Posts, their uploads, likes, views and comments.
        r.route("POST", "parties/{gallery}/photos", Api::provision);
        r.route("GET", "parties/{slug}", Api::gallery);
        r.route("GET", "photos/{slug}", c -> c.views().feed(visiblePhoto(c)));
        r.route("DELETE", "photos/{slug}", c -> {
            ownPhoto(c).deleted = true;
            return EMPTY;
        });
        r.route("PUT", "photos/{slug}", c -> {
            Store.Photo p = ownPhoto(c);
            c.store.publish(p, flag(obj(c.json(), "photo"), "is_uploaded"));
            // A profile picture is published through a String request, a post through a JSON object one.
            return Store.PROFILES.equals(p.gallery) ? EMPTY : c.views().feed(p);
        });
        r.route("GET", "photos/{slug}/likes", c -> o("likes", reactions(c, c.store.likes, "after_like_id")));
        r.route("POST", "photos/{slug}/likes", c -> {
            c.store.like(c.me(), visiblePhoto(c));
            return EMPTY;
        });
        r.route("DELETE", "photos/{slug}/likes", c -> {
            Store.Photo p = visiblePhoto(c);
            c.store.likes.removeIf(l -> l.userId == c.viewer.id && l.photoId == p.id);
            return EMPTY;
        });
        r.route("GET", "photos/{slug}/views", c -> {
            if (visiblePhoto(c).userId != c.viewer.id) {
                throw new ApiError(403, "Only the owner sees who viewed a post.");
            }
            return o("views", reactions(c, c.store.views, "after_view_id"));
        });
        r.route("POST", "photos/{slug}/views", c -> {
            c.store.view(c.me(), visiblePhoto(c));
            return EMPTY;
        });
        r.route("POST", "photos/{slug}/violations", c -> {
            c.store.reports.add("photo:" + visiblePhoto(c).slug + ":" + c.viewer.id);
            return EMPTY;
        });
        r.route("GET", "photos/{slug}/comments", c -> {
            List<Store.Comment> all = c.store.comments(visiblePhoto(c), c.viewer);
            return o("total_comments", all.size(), "comments", map(page(all, c), c.views()::comment));
        });
        r.route("POST", "photos/{slug}/comments", c -> {
            Map<String, String> form = c.form();
            Store.Photo p = visiblePhoto(c);
            return c.views().comment(c.store.comment(c.viewer, p, form.get("body"), "true".equals(form.get("private"))));
        });
        r.route("DELETE", "photos/{slug}/comments/{id}", c -> {
            Store.Photo p = visiblePhoto(c);
            Store.Comment comment = c.store.comments.get(number(c.p("id")));
            if (comment == null || comment.photoId != p.id) {
                throw new ApiError(404, "No such comment.");
            }
            if (comment.userId != c.viewer.id && p.userId != c.viewer.id) {
                throw new ApiError(403, "That is not your comment.");
            }
            c.store.comments.remove(comment.id);
            return EMPTY;
        });

        // Search and discovery.
        r.route("GET", "search/user", Api::searchUsers);
        r.route("GET", "search/hashtag", Api::searchHashtags);
        r.route("GET", "hashtags/{tag}", Api::hashtag);
        r.route("GET", "people", Api::people);
        r.route("POST", "search/facebook", c -> contacts(c, "facebook"));
        r.route("POST", "search/twitter", c -> contacts(c, "twitter"));
        r.route("POST", "search/phone_numbers", c -> contacts(c, "phone"));
        r.route("GET", "wow", Api::wow);

        // Filters (listed without a session: the app sends none) and profile sound.
        r.route("GET", "filters", c -> {
            List<Object> out = new ArrayList<>();
            for (Store.Filter f : c.store.filters.values()) {
                if (f.productId == null) {
                    out.add(c.views().filter(f));
                }
            }
            return out;
        });
        r.route("GET", "filters/{id}", c -> {
            for (Store.Filter f : c.store.filters.values()) {
                if (f.id.equals(c.p("id")) || c.p("id").equals(f.productId)) {
                    return c.views().filter(f);
                }
            }
            throw new ApiError(404, "No such filter.");
        });
        r.route("POST", "audio_recordings", c -> {
            Store.Audio a = new Store.Audio();
            a.id = c.store.nextId();
            a.userId = c.me().id;
            a.slug = c.store.token(12);
            a.createdAt = c.store.stamp();
            String length = str(c.json(), "length");
            a.length = length == null ? 0 : Double.parseDouble(length);
            c.store.audios.put(a.id, a);
            c.store.audiosBySlug.put(a.slug, a);
            Store.Upload upload = new Store.Upload();
            upload.recording = a;
            String token = c.store.token(24);
            c.store.uploads.put(token, upload);
            Map<String, Object> json = c.views().audio(a);
            json.put("upload_url", c.store.base + "uploads/" + token);
            return json;
        });
        r.route("PUT", "audio_recordings/{id}", c -> {
            Store.Audio a = c.store.audios.get(number(c.p("id")));
            if (a == null || a.userId != c.me().id) {
                throw new ApiError(404, "No such recording.");
            }
            if (flag(c.json(), "uploaded")) {
                if (a.bytes == null) {
                    throw new ApiError(422, "The sound has not been uploaded.");
                }
                a.uploaded = true;
                c.viewer.audioId = a.id;
            }
            return c.views().audio(a);
        });

        // Rooms ("parties").
        r.route("GET", "rooms", Api::rooms);
        r.route("POST", "rooms", c -> {
            JsonObject room = obj(c.json(), "room");
            String privacy = str(room, "privacy");
            return c.views().room(c.store.createRoom(c.me(), str(room, "title"), "0".equals(privacy) ? 0 : 1));
        });
        r.route("POST", "rooms/invite_code/{code}", c -> {
            Store.User me = c.me();
            for (Store.Room room : c.store.rooms.values()) {
                if (room.inviteCode.equals(c.p("code"))) {
                    if (c.store.blocked(me.id, room.hostId)) {
                        throw new ApiError(403, "Private.");
                    }
                    if (c.store.member(room, me.id) == null && !room.expired(c.store.now())) {
                        c.store.addMember(room, me.id, Store.INVITED);
                    }
                    return c.views().room(room);
                }
            }
            throw new ApiError(404, "No room has that invitation.");
        });
        r.route("GET", "rooms/{id}", c -> c.views().room(c.store.visibleRoom(c.p("id"), c.me())));
        r.route("POST", "rooms/{id}/join", c -> {
            Store.Room room = c.store.visibleRoom(c.p("id"), c.me());
            if (room.expired(c.store.now())) {
                throw new ApiError(422, "This room has ended.");
            }
            c.store.addMember(room, c.viewer.id, Store.JOINED);
            return EMPTY;
        });
        r.route("POST", "rooms/{id}/leave", c -> {
            Store.Room room = c.store.visibleRoom(c.p("id"), c.me());
            if (room.hostId == c.viewer.id) {
                throw new ApiError(422, "The host ends the room instead of leaving it.");
            }
            room.members.remove(c.viewer.id);
            return EMPTY;
        });
        r.route("POST", "rooms/{id}/expire", c -> {
            Store.Room room = c.store.visibleRoom(c.p("id"), c.me());
            if (room.hostId != c.viewer.id) {
                throw new ApiError(403, "Only the host ends a room.");
            }
            room.ended = true;
            return EMPTY;
        });
        r.route("GET", "rooms/{id}/photos", c -> {
            Store.Room room = c.store.visibleRoom(c.p("id"), c.me());
            long after = cursor(c, "after_photo_id");
            List<Store.Photo> shown = c.store.roomPhotos(room, c.viewer);
            shown.removeIf(p -> p.id <= after);
            return map(shown.subList(0, Math.min(shown.size(), c.size(24))), c.views()::roomPhoto);
        });
        r.route("POST", "rooms/{id}/photos", c -> {
            Store.Room room = c.store.visibleRoom(c.p("id"), c.me());
            if (c.store.status(room, c.viewer) < Store.JOINED) {
                throw new ApiError(403, "Join the room first.");
            }
            if (room.expired(c.store.now())) {
                throw new ApiError(422, "This room has ended.");
            }
            return c.views().provisioned(newPhoto(c, room.slug, room.id));
        });
        r.route("PUT", "rooms/{id}/photos/{slug}", c -> {
            Store.Room room = c.store.visibleRoom(c.p("id"), c.me());
            Store.Photo p = ownPhoto(c);
            if (p.roomId != room.id) {
                throw new ApiError(404, "That photo is not in this room.");
            }
            c.store.publish(p, flag(obj(c.json(), "photo"), "is_uploaded"));
            return c.views().roomPhoto(p);
        });
        r.route("DELETE", "rooms/{id}/photos/{slug}", c -> {
            Store.Room room = c.store.visibleRoom(c.p("id"), c.me());
            Store.Photo p = c.store.photo(c.p("slug"));
            if (p == null || p.roomId != room.id) {
                throw new ApiError(404, "That photo is not in this room.");
            }
            if (p.userId != c.viewer.id && room.hostId != c.viewer.id) {
                throw new ApiError(403, "That is not your photo.");
            }
            p.deleted = true;
            return EMPTY;
        });
        r.route("GET", "rooms/{id}/users", c -> {
            Store.Room room = c.store.visibleRoom(c.p("id"), c.me());
            String after = c.q("after_username");
            List<Store.Member> members = new ArrayList<>();
            for (Store.Member m : room.members.values()) {
                Store.User u = c.store.user(m.userId);
                if (u != null && (after == null || u.username.compareToIgnoreCase(after) > 0)) {
                    members.add(m);
                }
            }
            members.sort(Comparator.comparing(m -> c.store.user(m.userId).username.toLowerCase(Locale.ROOT)));
            return map(members.subList(0, Math.min(members.size(), 50)), c.views()::member);
        });
        r.route("POST", "rooms/{id}/invite", c -> {
            Store.Room room = c.store.visibleRoom(c.p("id"), c.me());
            List<Long> ids = new ArrayList<>();
            JsonElement list = c.json().get("invited_user_ids");
            if (list == null || !list.isJsonArray()) {
                throw new ApiError(422, "Whom to invite?");
            }
            for (JsonElement id : list.getAsJsonArray()) {
                ids.add(id.getAsLong());
            }
            c.store.invite(room, c.viewer, ids);
            return EMPTY;
        });

        // Uploads (PUT to the URLs a provision handed out) and the media they become.
        r.route("PUT", "uploads/{token}", Api::upload);
        r.route("GET", "media/photos/{slug}/{file}", c -> {
            Store.Photo p = c.store.photosBySlug.get(c.p("slug"));
            if (p != null && !p.deleted) {
                if (c.p("file").equals("audio.m4a") && p.audio != null) {
                    return new Call.Blob(p.audio, p.audioType);
                }
                if (c.p("file").matches("image\\.jpg|image\\.webp|thumb\\.webp") && p.image != null) {
                    return new Call.Blob(p.image, p.imageType);
                }
            }
            throw new ApiError(404, "Nothing uploaded here.");
        });
        r.route("GET", "media/audio/{slug}", c -> {
            Store.Audio a = c.store.audiosBySlug.get(c.p("slug"));
            if (a == null || a.bytes == null) {
                throw new ApiError(404, "Nothing uploaded here.");
            }
            return new Call.Blob(a.bytes, "audio/m4a");
        });
        r.route("GET", "media/filters/{id}/{asset}", c -> {
            Store.Filter f = c.store.filters.get(c.p("id"));
            byte[] bytes = f == null ? null : f.assets.get(c.p("asset"));
            if (bytes == null) {
                throw new ApiError(404, "No such asset.");
            }
            return new Call.Blob(bytes, "application/octet-stream");
        });
        r.route("GET", "media/wow/{file}", c -> {
            for (Store.Wow w : c.store.wows) {
                if ((w.id + ".mp4").equals(c.p("file")) && w.video != null) {
                    return new Call.Blob(w.video, "video/mp4");
                }
            }
            throw new ApiError(404, "No such video.");
        });
    }

    // ---- accounts -------------------------------------------------------------------------------

    private static Object signIn(Call c) {
        JsonObject b = c.json();
        String name = str(b, "username");
        Store.User u = name == null ? null : c.store.userByName(name);
        if (u == null || !u.password.equals(str(b, "password"))) {
            throw new ApiError(401, "Wrong user name or password.");
        }
        c.newSession = c.store.openSession(u);
        return o("user", new Views(c.store, u).user(u));
    }

    private static Object resetPassword(Call c) {
        Store.User u = c.q("username") == null ? null : c.store.userByName(c.q("username"));
        if (u == null || !Store.samePhone(u.phone, c.q("phone_number"))) {
            throw new ApiError(404, "No account has that user name and phone number.");
        }
        u.password = c.store.token(8);
        c.store.send(u.phone, "Your new Selvivia password is " + u.password + ". Change it in Settings.");
        return EMPTY;
    }

    private static Object recoverUsername(Call c) {
        String phone = str(c.json(), "phone_number");
        List<String> names = new ArrayList<>();
        for (Store.User u : c.store.users.values()) {
            if (!u.deleted && Store.samePhone(u.phone, phone)) {
                names.add(u.username);
            }
        }
        if (names.isEmpty()) {
            throw new ApiError(422, "No account uses that phone number.");
        }
        c.store.send(phone, "Your Selvivia user name: " + String.join(", ", names));
        return EMPTY;
    }

    private static Object validateRegistration(Call c) {
        Store.Registration reg = c.store.registration(c.p("slug"));
        boolean valid = Store.hashCode(reg.code).equalsIgnoreCase(String.valueOf(c.q("code")));
        reg.validated |= valid;
        Store.User existing = valid && reg.userId == 0 ? c.store.userWithPhone(reg.phone) : null;
        return o("valid", valid, "encrypted_username", existing == null ? null : Store.encryptUsername(existing.username));
    }

    private static Object createUser(Call c) {
        Store.Registration reg = c.store.registration(c.p("slug"));
        JsonObject b = c.json();
        if (reg.userId != 0 || !Store.hashCode(reg.code).equalsIgnoreCase(String.valueOf(str(b, "code")))) {
            throw new ApiError(422, "The code is wrong.");
        }
        Store.User u = c.store.createUser(str(b, "username"), str(b, "password"), reg.phone);
        reg.used = true;
        c.newSession = c.store.openSession(u);
        return o("user", new Views(c.store, u).user(u));
    }

    private static Object updateUser(Call c) {
        Store.User me = c.self("u");
        JsonObject b = c.json();
        if (b.has("username")) { // updateUsername sends a whole model.User
            String problem = c.store.usernameProblem(str(b, "username"), me);
            if (problem != null) {
                throw new ApiError(422, problem);
            }
            me.username = str(b, "username");
            return c.views().user(me);
        }
        JsonObject u = obj(b, "user");
        if (u == null) {
            throw new ApiError(400, "Nothing to change.");
        }
        if (u.has("new_password")) {
            if (!me.password.equals(str(u, "password"))) {
                throw new ApiError(422, "The current password is wrong.");
            }
            String next = str(u, "new_password");
            if (next == null || next.length() < 4) {
                throw new ApiError(422, "Passwords are 4 characters at least.");
            }
            me.password = next;
            return EMPTY;
        }
        if (u.has("android_device_token")) {
            me.deviceToken = str(u, "android_device_token");
            me.appVersion = str(u, "app_version");
            me.bundleId = str(u, "bundle_id");
            me.deviceId = str(u, "device_id") != null ? str(u, "device_id") : me.deviceId;
            return EMPTY;
        }
        if (u.has("web_profile")) {
            me.webProfile = flag(u, "web_profile");
            return EMPTY;
        }
        if (u.has("display_name")) {
            me.displayName = str(u, "display_name");
        } else if (u.has("email")) {
            String email = str(u, "email");
            if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                throw new ApiError(422, "That is not an email address.");
            }
            me.email = email;
        } else {
            throw new ApiError(400, "Nothing to change.");
        }
        return c.views().user(me);
    }

    /** PUT users/{id}/profile (a form): link, photo_id, receive_notifications or notification_settings. Answers the profile. */
    private static Object updateProfile(Call c) {
        Store.User me = c.self("u");
        Map<String, String> form = c.form();
        try {
            if (form.containsKey("link")) {
                me.link = form.get("link");
            }
            if (form.containsKey("photo_id")) {
                Store.Photo p = c.store.photo(Long.parseLong(form.get("photo_id")));
                if (p == null || p.userId != me.id || !p.published) {
                    throw new ApiError(422, "That picture is not yours.");
                }
                me.avatarId = p.id;
            }
            if (form.containsKey("receive_notifications")) {
                me.receiveNotifications = Integer.parseInt(form.get("receive_notifications"));
            }
            if (form.containsKey("notification_settings")) {
                me.notificationSettings = Integer.parseInt(form.get("notification_settings"));
            }
        } catch (NumberFormatException e) {
            throw new ApiError(422, "Not a number.");
        }
        return c.views().profile(me);
    }

    // ---- lists of users ---------------------------------------------------------------------------

    private static Store.User target(Call c) {
        Store.User u = c.store.userByRef(c.p("u"));
        if (u == null) {
            throw new ApiError(404, "No such user.");
        }
        return u;
    }

    /** Users the viewer may see (not blocked either way, not themselves) that pass the test, in the order given. */
    private static List<Object> users(Call c, Predicate<Store.User> test, Comparator<Store.User> order) {
        Store.User me = c.me();
        List<Store.User> found = new ArrayList<>();
        for (Store.User u : c.store.users.values()) {
            if (!u.deleted && u.id != me.id && !c.store.blocked(me.id, u.id) && test.test(u)) {
                found.add(u);
            }
        }
        if (order != null) {
            found.sort(order);
        }
        return map(found.subList(0, Math.min(found.size(), c.size(25))), c.views()::user);
    }

    /** followers or followed_users: newest relationship first, or by name with order_by=alphabetical. */
    private static Object relations(Call c, boolean followed) {
        Store.User me = c.me();
        Store.User u = target(c);
        long after = cursor(c, "after_relationship_id");
        List<Store.Follow> found = new ArrayList<>();
        for (Store.Follow f : c.store.follows) {
            long other = followed ? f.to : f.from;
            if ((followed ? f.from : f.to) == u.id && c.store.user(other) != null && !c.store.blocked(me.id, other)
                    && (after == 0 || f.id < after)) {
                found.add(0, f);
            }
        }
        if ("alphabetical".equals(c.q("order_by"))) {
            found.sort(Comparator.comparing(f -> c.store.user(followed ? f.to : f.from).username.toLowerCase(Locale.ROOT)));
        }
        return map(page(found, c), f -> c.views().related(c.store.user(followed ? f.to : f.from), f));
    }

    private static Object inviteAutocomplete(Call c) {
        Store.User me = c.self("u");
        String prefix = String.valueOf(c.q("username")).toLowerCase(Locale.ROOT);
        return o("results", users(c, u -> u.username.toLowerCase(Locale.ROOT).startsWith(prefix),
                Comparator.<Store.User, Boolean>comparing(u -> !c.store.follows(me.id, u.id))
                        .thenComparing(u -> u.username.toLowerCase(Locale.ROOT))));
    }

    private static Object searchUsers(Call c) {
        String q = String.valueOf(c.q("username")).toLowerCase(Locale.ROOT).replaceFirst("^@", "");
        c.me();
        List<Store.User> found = new ArrayList<>();
        for (Store.User u : c.store.users.values()) {
            String name = u.username.toLowerCase(Locale.ROOT);
            String display = u.displayName == null ? "" : u.displayName.toLowerCase(Locale.ROOT);
            if (!u.deleted && !c.store.blocked(c.viewer.id, u.id) && (name.startsWith(q) || display.contains(q))) {
                found.add(u);
            }
        }
        found.sort(Comparator.<Store.User, Boolean>comparing(u -> !u.username.toLowerCase(Locale.ROOT).startsWith(q))
                .thenComparing(u -> u.username.toLowerCase(Locale.ROOT)));
        return o("results", map(found.subList(0, Math.min(found.size(), c.size(25))), c.views()::userResult));
    }

    /** The lists of the people screen: featured, most followed, newest. */
    private static Object people(Call c) {
        Store s = c.store;
        List<Object> lists = new ArrayList<>();
        Map<Long, Integer> followers = new LinkedHashMap<>();
        for (Store.Follow f : s.follows) {
            followers.merge(f.to, 1, Integer::sum);
        }
        addList(lists, 1, "Featured", users(c, u -> u.featured, null));
        addList(lists, 2, "Popular", users(c, u -> followers.containsKey(u.id),
                Comparator.comparing((Store.User u) -> -followers.get(u.id))));
        addList(lists, 3, "New", users(c, u -> true, Comparator.comparing((Store.User u) -> -u.createdAt)));
        return lists;
    }

    private static void addList(List<Object> lists, long id, String title, List<Object> users) {
        if (!users.isEmpty()) {
            lists.add(o("id", id, "title", title, "count", users.size(), "users", users));
        }
    }

    /** Contacts from Facebook, Twitter or the phone book who have accounts here. */
    private static Object contacts(Call c, String kind) {
        Store.User me = c.me();
        JsonObject b = c.json();
        if ("facebook".equals(kind) && str(b, "facebook_id") != null) {
            me.facebookId = Long.parseLong(str(b, "facebook_id"));
        }
        if ("twitter".equals(kind) && str(b, "twitter_id") != null) {
            me.twitterId = Long.parseLong(str(b, "twitter_id"));
        }
        JsonElement list = b.get("phone".equals(kind) ? "contacts" : "users");
        Map<Long, Object> found = new LinkedHashMap<>();
        for (JsonElement e : list != null && list.isJsonArray() ? list.getAsJsonArray() : new JsonArray()) {
            JsonObject contact = e.getAsJsonObject();
            for (Store.User u : c.store.users.values()) {
                if (u.deleted || u.id == me.id || c.store.blocked(me.id, u.id) || found.containsKey(u.id)) {
                    continue;
                }
                boolean match = "phone".equals(kind) ? Store.samePhone(u.phone, str(contact, "phone_number"))
                        : String.valueOf("facebook".equals(kind) ? u.facebookId : u.twitterId).equals(str(contact, "id"));
                if (match) {
                    found.put(u.id, c.views().contact(u, str(contact, "name")));
                }
            }
        }
        return new ArrayList<>(found.values());
    }

    // ---- posts ------------------------------------------------------------------------------------

    private static Store.Photo visiblePhoto(Call c) {
        Store.Photo p = c.store.photo(c.p("slug"));
        if (p == null) {
            throw new ApiError(404, "No such photo.");
        }
        if (!c.store.canSee(c.me(), p)) {
            throw new ApiError(403, "Private.");
        }
        return p;
    }

    private static Store.Photo ownPhoto(Call c) {
        Store.Photo p = c.store.photo(c.p("slug"));
        if (p == null) {
            throw new ApiError(404, "No such photo.");
        }
        if (p.userId != c.me().id) {
            throw new ApiError(403, "That is not your photo.");
        }
        return p;
    }

    /** A new, not yet uploaded photo from a provision body {"photo":{caption, filter_id, source_type, has_audio, private, ...}}. */
    private static Store.Photo newPhoto(Call c, String gallery, long roomId) {
        JsonObject b = obj(c.json(), "photo");
        if (b == null) {
            throw new ApiError(422, "A provision needs a photo.");
        }
        boolean profile = Store.PROFILES.equals(gallery);
        Store.Photo p = c.store.newPhoto(c.me(), gallery, roomId, str(b, "caption"), !profile && flag(b, "private"));
        p.filterId = str(b, "filter_id");
        p.hasAudio = flag(b, "has_audio");
        try {
            p.sourceType = str(b, "source_type") == null ? 0 : Integer.parseInt(str(b, "source_type"));
            p.latitude = str(b, "latitude") == null ? 0 : Double.parseDouble(str(b, "latitude"));
            p.longitude = str(b, "longitude") == null ? 0 : Double.parseDouble(str(b, "longitude"));
        } catch (NumberFormatException e) {
            throw new ApiError(422, "Not a number.");
        }
        return p;
    }

    private static Object provision(Call c) {
        Store.User me = c.me();
        String gallery = c.p("gallery");
        if (!Store.PROFILES.equals(gallery) && !gallery.equals(me.gallerySlug)) {
            throw new ApiError(403, "That is not your gallery.");
        }
        return c.views().provisioned(newPhoto(c, gallery, 0));
    }

    private static Object upload(Call c) {
        Store.Upload upload = c.store.uploads.get(c.p("token"));
        if (upload == null) {
            throw new ApiError(404, "No such upload.");
        }
        if (c.body.length == 0) {
            throw new ApiError(422, "The upload is empty.");
        }
        if (upload.recording != null) {
            upload.recording.bytes = c.body;
        } else if (upload.photo.published) {
            throw new ApiError(409, "That photo is published already.");
        } else if (upload.audio) {
            upload.photo.audio = c.body;
            upload.photo.audioType = c.contentType.isEmpty() ? "audio/m4a" : c.contentType;
        } else {
            upload.photo.image = c.body;
            upload.photo.imageType = c.contentType.isEmpty() ? "image/jpeg" : c.contentType;
        }
        return EMPTY;
    }

    /** parties/{slug}: the photos of a room, or the public posts of a user's gallery; newest first. */
    private static Object gallery(Call c) {
        Store.User me = c.me();
        List<Store.Photo> found = new ArrayList<>();
        Store.Room room = c.store.roomByRef(c.p("slug"));
        if (room != null && room.slug.equals(c.p("slug"))) {
            found.addAll(c.store.roomPhotos(c.store.visibleRoom(room.slug, me), me));
        } else {
            Store.User owner = null;
            for (Store.User u : c.store.users.values()) {
                owner = !u.deleted && u.gallerySlug.equals(c.p("slug")) ? u : owner;
            }
            if (owner == null) {
                throw new ApiError(404, "No such gallery.");
            }
            for (Store.Photo p : c.store.photos.values()) {
                if (p.userId == owner.id && c.store.isPost(p) && !p.isPrivate && c.store.canSee(me, p)) {
                    found.add(p);
                }
            }
        }
        Collections.reverse(found);
        return o("photos", map(page(found, c), c.views()::photo));
    }

    private static Object feed(Call c) {
        Store.User me = c.self("u");
        long after = cursor(c, "after_photo_id");
        List<Store.Photo> found = new ArrayList<>();
        for (Store.Photo p : c.store.photos.values()) {
            if (c.store.isPost(p) && c.store.canSee(me, p) && (after == 0 || p.id < after)
                    && (p.userId == me.id || c.store.follows(me.id, p.userId))) {
                found.add(0, p);
            }
        }
        return map(found.subList(0, Math.min(found.size(), c.size(25))), c.views()::feed);
    }

    /** users/{id}/photos (public posts) or private_photos (the owner's own private posts); newest first. */
    private static Object userPosts(Call c, boolean privatePosts) {
        Store.User me = c.me();
        Store.User u = target(c);
        if (privatePosts && u.id != me.id) {
            throw new ApiError(403, "Private.");
        }
        List<Store.Photo> found = new ArrayList<>();
        for (Store.Photo p : c.store.photos.values()) {
            if (p.userId == u.id && c.store.isPost(p) && p.isPrivate == privatePosts && c.store.canSee(me, p)) {
                found.add(0, p);
            }
        }
        return map(page(found, c), c.views()::photo);
    }

    private static Object userLikes(Call c) {
        Store.User me = c.me();
        Store.User u = target(c);
        long after = cursor(c, "after_like_id");
        List<Store.Reaction> found = new ArrayList<>();
        for (Store.Reaction r : c.store.likes) {
            Store.Photo p = c.store.photo(r.photoId);
            if (r.userId == u.id && p != null && c.store.canSee(me, p) && (after == 0 || r.id < after)) {
                found.add(0, r);
            }
        }
        List<Store.Reaction> shown = after == 0 ? page(found, c) : found.subList(0, Math.min(found.size(), c.size(24)));
        return map(shown, r -> c.views().like(r, true));
    }

    /** Likes or views of a photo, newest first, after a cursor. */
    private static List<Object> reactions(Call c, List<Store.Reaction> all, String cursorName) {
        Store.Photo p = visiblePhoto(c);
        long after = cursor(c, cursorName);
        List<Store.Reaction> found = c.store.reactions(all, p.id);
        Collections.reverse(found);
        found.removeIf(r -> after != 0 && r.id >= after);
        return map(found.subList(0, Math.min(found.size(), c.size(24))), r -> c.views().like(r, false));
    }

    // ---- hashtags, wow ------------------------------------------------------------------------------

    private static String tag(String text) {
        return String.valueOf(text).trim().replaceFirst("^#", "").toLowerCase(Locale.ROOT);
    }

    private static Object searchHashtags(Call c) {
        Store.User me = c.me();
        String prefix = tag(c.q("hashtag"));
        Map<String, Integer> counts = new TreeMap<>();
        for (Store.Photo p : c.store.photos.values()) {
            if (c.store.isPost(p) && !p.isPrivate && c.store.canSee(me, p)) {
                for (String t : p.tags) {
                    if (t.startsWith(prefix)) {
                        counts.merge(t, 1, Integer::sum);
                    }
                }
            }
        }
        List<Map.Entry<String, Integer>> entries = new ArrayList<>(counts.entrySet());
        entries.sort(Map.Entry.<String, Integer>comparingByValue().reversed());
        return o("results", map(entries.subList(0, Math.min(entries.size(), c.size(25))),
                e -> o("name", e.getKey(), "count", e.getValue())));
    }

    private static Object hashtag(Call c) {
        Store.User me = c.me();
        String tag = tag(c.p("tag"));
        long after = cursor(c, "after_photo_id");
        List<Store.Photo> found = new ArrayList<>();
        for (Store.Photo p : c.store.photos.values()) {
            if (c.store.isPost(p) && !p.isPrivate && c.store.canSee(me, p) && p.tags.contains(tag)) {
                found.add(0, p);
            }
        }
        int total = found.size();
        found.removeIf(p -> after != 0 && p.id >= after);
        return o("photos", map(found.subList(0, Math.min(found.size(), c.size(24))), c.views()::photoResult),
                "photos_count", total);
    }

    private static Object wow(Call c) {
        c.me();
        long before = c.ql("before_date", 0) * 1000;
        List<Store.Wow> found = new ArrayList<>();
        for (Store.Wow w : c.store.wows) {
            if (w.publishAt <= c.store.now() + 60_000 && (before == 0 || w.createdAt < before)) {
                found.add(w);
            }
        }
        found.sort(Comparator.comparing((Store.Wow w) -> -w.createdAt));
        return map(found.subList(0, Math.min(found.size(), c.size(15))), c.views()::wow);
    }

    // ---- notifications and status -------------------------------------------------------------------

    private static Object notifications(Call c) {
        Store.User me = c.self("u");
        long after = cursor(c, "after_notification_id");
        List<Store.Note> found = new ArrayList<>();
        int unread = 0;
        for (Store.Note n : c.store.notes) {
            if (n.to == me.id && c.store.user(n.from) != null) {
                unread += n.read ? 0 : 1;
                if (after == 0 || n.id < after) {
                    found.add(0, n);
                }
            }
        }
        if (after == 0) {
            for (Store.Note n : c.store.notes) {
                n.read |= n.to == me.id;
            }
        }
        return o("notifications", map(found.subList(0, Math.min(found.size(), 20)), c.views()::note),
                "notification_count", unread);
    }

    private static Object status(Call c) {
        Store.User me = c.self("u");
        boolean unread = false;
        for (Store.Note n : c.store.notes) {
            unread |= n.to == me.id && !n.read && c.store.user(n.from) != null;
        }
        String latest = null;
        for (Store.Photo p : c.store.photos.values()) {
            if (c.store.isPost(p) && c.store.canSee(me, p) && (p.userId == me.id || c.store.follows(me.id, p.userId))) {
                latest = p.slug;
            }
        }
        Store.Wow wow = null;
        for (Store.Wow w : c.store.wows) {
            wow = wow == null || w.createdAt > wow.createdAt ? w : wow;
        }
        return o("unread", unread, "banner_transition_delay", c.store.bannerTransitionDelay,
                "banner_ad_enabled", c.store.bannerAdsEnabled, "latest_photo_in_feed_slug", latest,
                "latest_wow_id", wow == null ? null : String.valueOf(wow.id));
    }

    // ---- rooms ----------------------------------------------------------------------------------------

    /** The viewer's rooms (hosting, joined or invited), latest activity first, before last_sort_date (seconds). */
    private static Object rooms(Call c) {
        Store.User me = c.me();
        long before = c.ql("last_sort_date", 0) * 1000;
        List<Store.Room> found = new ArrayList<>();
        for (Store.Room room : c.store.rooms.values()) {
            if (c.store.status(room, me) >= Store.INVITED && c.store.canSee(me, room)
                    && (before == 0 || room.sortDate < before)) {
                found.add(room);
            }
        }
        found.sort(Comparator.comparing((Store.Room room) -> -room.sortDate));
        return map(found.subList(0, Math.min(found.size(), 20)), c.views()::room);
    }

    /** The rooms a user took part in (hosted or joined) that the viewer may see, latest activity first. */
    static List<Store.Room> checkins(Store s, Store.User u, Store.User viewer) {
        List<Store.Room> found = new ArrayList<>();
        for (Store.Room room : s.rooms.values()) {
            if (s.status(room, u) >= Store.JOINED && s.canSee(viewer, room)) {
                found.add(room);
            }
        }
        found.sort(Comparator.comparing((Store.Room room) -> -room.sortDate));
        return found;
    }

    // ---- helpers ----------------------------------------------------------------------------------------

    private static long number(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            throw new ApiError(404, "No such item.");
        }
    }

    /** A paging cursor (an id); absent, empty or "null" is 0, the first page. */
    private static long cursor(Call c, String name) {
        String value = c.q(name);
        return value == null || value.isEmpty() || value.equals("null") ? 0 : c.ql(name, 0);
    }

    /** One page by page_number (from 0) and page_size (24 unless given). */
    private static <T> List<T> page(List<T> all, Call c) {
        int size = c.size(24);
        long from = Math.max(0, c.ql("page_number", 0)) * size;
        return from >= all.size() ? new ArrayList<>() : all.subList((int) from, (int) Math.min(all.size(), from + size));
    }

    private static <T> List<Object> map(List<T> items, Function<T, Object> render) {
        List<Object> out = new ArrayList<>();
        for (T item : items) {
            out.add(render.apply(item));
        }
        return out;
    }
}
