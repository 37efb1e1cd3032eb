// Stand-in for the Selvivia REST server, which can't be had: renders the server's state as the JSON
// the app's model classes read (their @SerializedName and field names), seen by one viewer.
package stubserver;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Views {

    private static final DateTimeFormatter ISO =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private final Store s;
    private final Store.User viewer;

    Views(Store store, Store.User viewer) {
        this.s = store;
        this.viewer = viewer;
    }

    /** ISO 8601 with milliseconds and zone, as Joda's ISODateTimeFormat.dateTime() parses it. */
    static String date(long millis) {
        return ISO.format(Instant.ofEpochMilli(millis));
    }

    /** A JSON object from key, value pairs; null values are left out. */
    static Map<String, Object> o(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] != null) {
                map.put((String) pairs[i], pairs[i + 1]);
            }
        }
        return map;
    }

    static Map<String, Object> error(int status, String message) {
        return o("error", message, "message", message, "error_code", status, "perm", false);
    }

    private String media(Store.Photo p, String file) {
        return s.base + "media/photos/" + p.slug + "/" + file;
    }

    // ---- users ----------------------------------------------------------------------------

    /** model.User, with its Profile and profile photo (the app's database needs profile.photo). */
    Map<String, Object> user(Store.User u) {
        Store.Photo avatar = s.photos.get(u.avatarId);
        Map<String, Object> json = o("id", u.id, "username", u.username,
                "webp_url", media(avatar, "image.webp"), "webp_thumbnail_url", media(avatar, "thumb.webp"),
                "display_name", u.displayName, "gallery_slug", u.gallerySlug, "web_profile", u.webProfile,
                "created_at", date(u.createdAt), "sensitive", false,
                "followed", viewer != null && s.follows(viewer.id, u.id), "profile", profile(u));
        if (viewer != null && viewer.id == u.id) {
            json.put("email", u.email);
        }
        return json;
    }

    /** model.Profile. */
    Map<String, Object> profile(Store.User u) {
        Store.Audio audio = s.audios.get(u.audioId);
        return o("user_id", u.id, "photo_id", u.avatarId, "link", u.link,
                "notification_settings", u.notificationSettings,
                "photo", photo(s.photos.get(u.avatarId)), "audio_recording", audio == null ? null : audio(audio));
    }

    /** A user in a follower or followee list: model.User with its relationship. */
    Map<String, Object> related(Store.User u, Store.Follow f) {
        Map<String, Object> json = user(u);
        json.put("relationship_id", f.id);
        json.put("relationship_created_at", date(f.createdAt));
        return json;
    }

    /** model.UserCounts: the user and the counts their profile shows. */
    Map<String, Object> counts(Store.User u) {
        Map<String, Object> json = user(u);
        int following = 0, followers = 0, friends = 0, likes = 0, posts = 0;
        for (Store.Follow f : s.follows) {
            if (f.from == u.id && s.user(f.to) != null) {
                following++;
                if (s.follows(f.to, u.id)) {
                    friends++;
                }
            }
            if (f.to == u.id && s.user(f.from) != null) {
                followers++;
            }
        }
        for (Store.Reaction r : s.likes) {
            Store.Photo p = s.photo(r.photoId);
            if (r.userId == u.id && p != null && s.canSee(viewer, p)) {
                likes++;
            }
        }
        for (Store.Photo p : s.photos.values()) {
            if (p.userId == u.id && s.isPost(p) && !p.isPrivate) {
                posts++;
            }
        }
        json.put("photos_count", posts);
        json.put("parties_count", Api.checkins(s, u, viewer).size());
        json.put("following_count", following);
        json.put("followers_count", followers);
        json.put("friends_count", friends);
        json.put("likes_count", likes);
        json.put("blocked", viewer != null && s.blocked(viewer.id, u.id));
        json.put("can_unblock", viewer != null && s.blockedBy(viewer.id, u.id));
        return json;
    }

    /** UserSearchResponse.UserSearchResult. */
    Map<String, Object> userResult(Store.User u) {
        Store.Photo avatar = s.photos.get(u.avatarId);
        return o("id", u.id, "slug", u.gallerySlug, "webp_url", media(avatar, "image.webp"),
                "tag", u.username, "sensitive", false, "username", u.username);
    }

    /** server.responses.UserResponse (contact search). */
    Map<String, Object> contact(Store.User u, String name) {
        Store.Photo avatar = s.photos.get(u.avatarId);
        return o("id", u.id, "username", u.username, "name", name != null ? name : u.displayName,
                "webp_thumbnail_url", media(avatar, "thumb.webp"), "webp_url", media(avatar, "image.webp"),
                "facebook_id", u.facebookId, "twitter_id", u.twitterId);
    }

    /** model.Owner and friends ({id, username, webp_url, webp_thumbnail_url}). */
    Map<String, Object> owner(Store.User u) {
        Store.Photo avatar = s.photos.get(u.avatarId);
        return o("id", u.id, "username", u.username, "webp_url", media(avatar, "image.webp"),
                "webp_thumbnail_url", media(avatar, "thumb.webp"));
    }

    // ---- photos -----------------------------------------------------------------------------

    /** model.PhotoA. */
    Map<String, Object> photo(Store.Photo p) {
        if (p == null) {
            return null;
        }
        Store.User owner = s.users.get(p.userId);
        Map<String, Object> json = o("id", p.id, "post_id", p.id, "slug", p.slug,
                "url", media(p, "image.jpg"), "webp_url", media(p, "image.webp"),
                "webp_thumbnail_url", media(p, "thumb.webp"),
                "audio_url", p.hasAudio ? media(p, "audio.m4a") : null,
                "created_at", date(p.createdAt), "user_id", p.userId, "is_uploaded", p.published,
                "tag", owner.username, "sensitive", false);
        Store.Room r = s.rooms.get(p.roomId);
        if (r != null) {
            json.put("partyId", r.id);
            json.put("partySlug", r.slug);
            json.put("partyPhotoCount", s.roomPhotos(r, viewer).size());
        }
        return json;
    }

    /** The answer to a provision: the photo and where to PUT its picture and sound. */
    Map<String, Object> provisioned(Store.Photo p) {
        Map<String, Object> json = photo(p);
        json.put("upload_url", s.base + "uploads/" + s.uploadToken(p, false));
        if (p.hasAudio) {
            json.put("audio_recording_upload_url", s.base + "uploads/" + s.uploadToken(p, true));
        }
        return json;
    }

    /** model.SearchResult for a photo (hashtag search). */
    Map<String, Object> photoResult(Store.Photo p) {
        return o("id", p.id, "slug", p.slug, "webp_url", media(p, "image.webp"),
                "tag", s.users.get(p.userId).username, "sensitive", false);
    }

    /** model.FeedA: a post as the feed and the detail screen show it. */
    Map<String, Object> feed(Store.Photo p) {
        List<Store.Reaction> likes = s.reactions(s.likes, p.id);
        List<Store.Reaction> views = s.reactions(s.views, p.id);
        List<Store.Comment> comments = s.comments(p, viewer);
        int publicComments = 0;
        for (Store.Comment c : comments) {
            publicComments += c.isPrivate ? 0 : 1;
        }
        List<Object> sample = new ArrayList<>();
        for (Store.Comment c : comments.subList(Math.max(0, comments.size() - 3), comments.size())) {
            sample.add(comment(c));
        }
        Store.Filter filter = p.filterId == null ? null : s.filters.get(p.filterId);
        Store.Room room = s.rooms.get(p.roomId);
        return o("id", p.id, "slug", p.slug, "created_at", date(p.createdAt), "caption", p.caption,
                "url", media(p, "image.jpg"), "webp_url", media(p, "image.webp"),
                "webp_thumbnail_url", media(p, "thumb.webp"), "user_id", p.userId,
                "comment_count", publicComments, "private_comment_count", comments.size() - publicComments,
                "likes_array", names(likes), "like_count", likes.size(),
                "liked", viewer != null && s.reaction(s.likes, viewer.id, p.id) != null,
                "view_count", String.valueOf(views.size()), "views_array", names(views),
                "private", p.isPrivate, "audio_url", p.hasAudio ? media(p, "audio.m4a") : null,
                "filter", p.filterId == null || p.filterId.isEmpty() ? null
                        : o("id", p.filterId, "code", filter != null ? filter.name : p.filterId),
                "owner", owner(s.users.get(p.userId)), "comment_sample", sample,
                "event_info", room == null ? null : o("name", room.title));
    }

    /** "id:username" of the latest three, newest first, comma separated; null when there are none. */
    private String names(List<Store.Reaction> reactions) {
        StringBuilder sb = new StringBuilder();
        for (int i = reactions.size() - 1; i >= 0 && i >= reactions.size() - 3; i--) {
            Store.User u = s.user(reactions.get(i).userId);
            sb.append(sb.length() == 0 ? "" : ",").append(u.id).append(':').append(u.username);
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    /** model.CommentSample. */
    Map<String, Object> comment(Store.Comment c) {
        Store.User u = s.users.get(c.userId);
        return o("id", c.id, "slug", s.photos.get(c.photoId).slug, "body", c.body,
                "created_at", date(c.createdAt), "user_id", u.id, "username", u.username,
                "private", c.isPrivate, "user", user(u));
    }

    /** model.Like, for a like or a view. */
    Map<String, Object> like(Store.Reaction r, boolean withPhoto) {
        return o("id", r.id, "user_id", r.userId, "photo_id", r.photoId, "created_at", date(r.createdAt),
                "sensitive", false, "user", user(s.users.get(r.userId)),
                "photo", withPhoto ? photo(s.photos.get(r.photoId)) : null);
    }

    /** model.Notification with its NotificationDetail (whose keys are its field names). */
    Map<String, Object> note(Store.Note n) {
        Store.Photo p = n.photoId == 0 ? null : s.photos.get(n.photoId);
        Map<String, Object> photo = photo(p);
        if (photo == null && n.roomId != 0) {
            photo = o("partyId", n.roomId);
        }
        Store.User from = s.users.get(n.from);
        return o("id", n.id, "created_at", date(n.createdAt), "notification_type", n.type, "count", 1,
                "notification_detail", o("photoId", n.photoId, "userId", from.id, "user", user(from), "photo", photo));
    }

    /** server.responses.AudioRecording (and CreateAudioRecordingResponse without upload_url). */
    Map<String, Object> audio(Store.Audio a) {
        return o("id", a.id, "url", s.base + "media/audio/" + a.slug, "format", "m4a", "length", a.length,
                "created_at", date(a.createdAt), "user_id", a.userId);
    }

    // ---- rooms --------------------------------------------------------------------------------

    /** server.responses.PartyCover; an empty room has its host's picture as cover (the app reads cover always). */
    Map<String, Object> room(Store.Room r) {
        List<Store.Photo> shown = s.roomPhotos(r, viewer);
        Store.Photo cover = shown.isEmpty() ? null : shown.get(shown.size() - 1);
        int joined = 0, invited = 0;
        for (Store.Member m : r.members.values()) {
            if (s.user(m.userId) != null) {
                joined += m.status >= Store.JOINED ? 1 : 0;
                invited += m.status == Store.INVITED ? 1 : 0;
            }
        }
        Store.User host = s.users.get(r.hostId);
        Store.Photo hostAvatar = s.photos.get(host.avatarId);
        return o("id", r.id, "expiration_date", date(r.createdAt + Store.ROOM_LIFETIME_MS),
                "photos_count", shown.size(), "title", r.title, "slug", r.slug,
                "last_activity", date(r.updatedAt), "message_channel", "room-" + r.id,
                "invite_url", s.base + "r/" + r.inviteCode, "updated_at", date(r.updatedAt),
                "createdAt", date(r.createdAt), "expired", r.expired(s.now()), "sort_date", date(r.sortDate),
                "privacy", r.privacy, "room_user_status", Math.max(0, s.status(r, viewer)),
                "invited_user_count", invited, "users_count", joined,
                "cover", cover(cover == null ? hostAvatar : cover),
                "host", o("id", host.id, "sensitive", false, "username", host.username,
                        "webp_url", media(hostAvatar, "image.webp")));
    }

    /** server.responses.PartyCoverItem. */
    private Map<String, Object> cover(Store.Photo p) {
        return o("id", p.id, "user_id", p.userId, "caption", p.caption, "url", media(p, "image.jpg"),
                "jpeg_url", media(p, "image.jpg"), "webp_url", media(p, "image.webp"),
                "webp_thumbnail_url", media(p, "thumb.webp"), "thumbnail_url", media(p, "thumb.webp"),
                "jpeg_thumbnail_url", media(p, "image.jpg"), "created_at", date(p.createdAt),
                "updated_at", date(p.createdAt), "owner", owner(s.users.get(p.userId)), "slug", p.slug);
    }

    /** server.responses.PartySelvivia: a photo of a room. */
    Map<String, Object> roomPhoto(Store.Photo p) {
        return o("id", p.id, "owner", owner(s.users.get(p.userId)), "webp_thumbnail_url", media(p, "thumb.webp"),
                "webp_url", media(p, "image.webp"), "caption", p.caption, "created_at", date(p.createdAt),
                "slug", p.slug);
    }

    /** server.responses.PartyMember. */
    Map<String, Object> member(Store.Member m) {
        return o("id", m.id, "status", m.status, "user", user(s.users.get(m.userId)));
    }

    /** model.Party: a room a user took part in (their "checkins"). */
    Map<String, Object> party(Store.Room r) {
        List<Store.Photo> shown = s.roomPhotos(r, viewer);
        Store.Photo cover = shown.isEmpty() ? null : shown.get(shown.size() - 1);
        return o("id", r.id, "name", r.title, "slug", r.slug, "photos_count", shown.size(),
                "created_at", date(r.createdAt), "photoId", cover == null ? 0 : cover.id, "photo", photo(cover));
    }

    // ---- wow and filters ----------------------------------------------------------------------

    /** server.responses.WowPost with its WowPhotos. */
    Map<String, Object> wow(Store.Wow w) {
        List<Object> photos = new ArrayList<>();
        for (long id : w.photoIds) {
            Store.Photo p = s.photo(id);
            if (p != null && s.canSee(viewer, p)) {
                photos.add(o("id", p.id, "slug", p.slug, "webp_url", media(p, "image.webp"),
                        "owner", owner(s.users.get(p.userId))));
            }
        }
        return o("id", String.valueOf(w.id), "title", w.title, "description", w.description,
                "created_date", date(w.createdAt), "publish_date", date(w.publishAt), "link_text", w.linkText,
                "is_roundup", w.roundup, "color", w.color,
                "video_url", w.video == null ? null : s.base + "media/wow/" + w.id + ".mp4",
                "link_url", w.linkUrl, "photos", photos);
    }

    /** model.FetchRemoteFiltersResponse: a filter and the URLs of its assets. */
    Map<String, Object> filter(Store.Filter f) {
        Map<String, Object> json = o("id", f.id, "name", f.name, "product_id", f.productId,
                "fragment_shader", f.fragmentShader);
        for (String asset : f.assets.keySet()) {
            json.put(asset, s.base + "media/filters/" + f.id + "/" + asset);
        }
        return json;
    }
}
