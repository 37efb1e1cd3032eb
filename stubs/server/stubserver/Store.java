// Stand-in for the Selvivia REST server, which can't be had: the server's state, kept in memory,
// and the rules that change it (accounts, follows, posts and their uploads, likes, comments,
// notifications, rooms, registrations). Used by ApiServer and Api; not part of the app.
package stubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

final class Store {

    /** The gallery slug that provisions a profile picture instead of a post. */
    static final String PROFILES = "profiles";
    static final long ROOM_LIFETIME_MS = 24L * 60 * 60 * 1000;
    /** Notification types, as the app's news list reads them. */
    static final int LIKE = 1, COMMENT = 2, FOLLOW = 3, MENTION = 4, ROOM_INVITE = 5;
    /** A room member's status: invited, joined, host. */
    static final int INVITED = 0, JOINED = 1, HOST = 2;

    private static final Pattern USERNAME = Pattern.compile("[A-Za-z0-9_]{3,20}");
    private static final Pattern HASHTAG = Pattern.compile("#([\\p{L}\\p{N}_]+)");
    private static final Pattern MENTION_TAG = Pattern.compile("@([A-Za-z0-9_]+)");

    static final class User {
        long id, createdAt, avatarId, audioId, facebookId, twitterId;
        String username, password, phone, email, displayName, gallerySlug, link;
        String deviceToken, appVersion, bundleId, deviceId;
        boolean webProfile = true, featured, deleted;
        int notificationSettings = 1, receiveNotifications = 1;
    }

    static final class Photo {
        long id, userId, roomId, createdAt;
        String slug, caption, filterId, gallery;
        int sourceType;
        double latitude, longitude;
        boolean isPrivate, hasAudio, published, deleted;
        byte[] image, audio;
        String imageType = "image/jpeg", audioType = "audio/m4a";
        final Set<String> tags = new LinkedHashSet<>();
    }

    /** A like or a view of a photo. */
    static final class Reaction {
        long id, userId, photoId, createdAt;
    }

    static final class Comment {
        long id, photoId, userId, createdAt;
        String body;
        boolean isPrivate;
    }

    static final class Follow {
        long id, from, to, createdAt;
    }

    static final class Note {
        long id, to, from, photoId, roomId, createdAt;
        int type;
        boolean read;
    }

    static final class Member {
        long id, userId, since;
        int status;
    }

    static final class Room {
        long id, hostId, createdAt, sortDate, updatedAt;
        String slug, title, inviteCode;
        int privacy; // 0 private, 1 public
        boolean ended;
        final Map<Long, Member> members = new LinkedHashMap<>();

        boolean expired(long now) {
            return ended || now > createdAt + ROOM_LIFETIME_MS;
        }
    }

    static final class Registration {
        String slug, phone, method, code;
        long userId; // the account changing its number; 0 for a sign-up
        boolean validated, used;
    }

    static final class Audio {
        long id, userId, createdAt;
        String slug;
        double length;
        byte[] bytes;
        boolean uploaded;
    }

    static final class Wow {
        long id, createdAt, publishAt;
        String title, description, linkText, color, linkUrl;
        boolean roundup;
        byte[] video;
        final List<Long> photoIds = new ArrayList<>();
    }

    static final class Filter {
        String id, name, productId, fragmentShader;
        final Map<String, byte[]> assets = new LinkedHashMap<>();
    }

    /** What a PUT to an upload URL fills. */
    static final class Upload {
        Photo photo;
        boolean audio;
        Audio recording;
    }

    final SecureRandom random = new SecureRandom();
    final Clock clock = Clock.systemUTC();
    String base = "https://127.0.0.1/";

    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<String, Long> sessions = new HashMap<>();
    final Map<Long, Photo> photos = new LinkedHashMap<>();
    final Map<String, Photo> photosBySlug = new HashMap<>();
    final Map<String, Upload> uploads = new HashMap<>();
    final List<Follow> follows = new ArrayList<>();
    final Set<String> blocks = new LinkedHashSet<>();
    final List<Reaction> likes = new ArrayList<>();
    final List<Reaction> views = new ArrayList<>();
    final Map<Long, Comment> comments = new LinkedHashMap<>();
    final List<Note> notes = new ArrayList<>();
    final Map<Long, Room> rooms = new LinkedHashMap<>();
    final Map<String, Registration> registrations = new LinkedHashMap<>();
    final Map<Long, Audio> audios = new LinkedHashMap<>();
    final Map<String, Audio> audiosBySlug = new HashMap<>();
    final List<Wow> wows = new ArrayList<>();
    final Map<String, Filter> filters = new LinkedHashMap<>();
    /** Text messages the server would have sent (codes, user names): {phone, text}. */
    final List<String[]> outbox = new ArrayList<>();
    /** Whether sent text messages are also printed (when run from a command line). */
    boolean printMessages;
    /** Reports of users and photos: "user:<id>:<by>" or "photo:<slug>:<by>". */
    final List<String> reports = new ArrayList<>();
    final Map<String, Integer> touches = new HashMap<>();
    Long shutdownAt;
    String shutdownPage;
    boolean bannerAdsEnabled;
    long bannerTransitionDelay = 5000;

    private long lastId, lastStamp, lastSecondStamp;

    // ---- ids, times, secrets --------------------------------------------------------------

    long nextId() {
        return ++lastId;
    }

    long now() {
        return clock.millis();
    }

    /** A creation time, later than every earlier one. */
    long stamp() {
        lastStamp = Math.max(now(), lastStamp + 1);
        return lastStamp;
    }

    /** A time a whole second apart from every earlier one: clients page rooms and wow posts by seconds. */
    long secondStamp() {
        lastSecondStamp = Math.max(now(), lastSecondStamp + 1000);
        lastStamp = Math.max(lastStamp, lastSecondStamp);
        return lastSecondStamp;
    }

    String token(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    static String envKey() {
        return System.getProperty("selvivia.env.key", "");
    }

    /** The form in which the app sends a code: SHA-1 hex of "<env key>-<code>". */
    static String hashCode(String code) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1")
                    .digest((envKey() + "-" + code).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A user name encrypted the way the app's Crypto.decrypt reads it (AES-CBC, zero IV, key SHA-256 of the env key). */
    static String encryptUsername(String username) {
        try {
            byte[] key = MessageDigest.getInstance("SHA-256").digest(envKey().getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
            return Base64.getEncoder().encodeToString(cipher.doFinal(username.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A small JPEG of one colour, taken from the seed text: stands for a picture nobody uploaded. */
    static byte[] picture(String seed) {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((seed.hashCode() & 0xffff) / 65535f, 0.5f, 0.9f));
        g.fillRect(0, 0, 96, 96);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    static String digits(String phone) {
        return phone == null ? "" : phone.replaceAll("[^0-9]", "");
    }

    /** Two numbers are the same phone when one ends with the other (country code or not), seven digits at least. */
    static boolean samePhone(String a, String b) {
        String x = digits(a), y = digits(b);
        if (x.length() < 7 || y.length() < 7) {
            return false;
        }
        return x.endsWith(y) || y.endsWith(x);
    }

    // ---- users and sessions ---------------------------------------------------------------

    User user(long id) {
        User u = users.get(id);
        return u == null || u.deleted ? null : u;
    }

    /** A user by id, or by user name (the app puts the name where the id is 0). */
    User userByRef(String ref) {
        if (ref.matches("[0-9]+")) {
            return user(Long.parseLong(ref));
        }
        return userByName(ref);
    }

    User userByName(String name) {
        for (User u : users.values()) {
            if (!u.deleted && u.username.equalsIgnoreCase(name)) {
                return u;
            }
        }
        return null;
    }

    /** Why the name can't be taken, or null when it can. */
    String usernameProblem(String name, User self) {
        if (name == null || !USERNAME.matcher(name).matches()) {
            return "User names are 3 to 20 letters, digits or underscores.";
        }
        User other = userByName(name);
        if (other != null && other != self) {
            return "That user name is taken.";
        }
        return null;
    }

    User createUser(String username, String password, String phone) {
        String problem = usernameProblem(username, null);
        if (problem != null) {
            throw new ApiError(422, problem);
        }
        if (password == null || password.length() < 4) {
            throw new ApiError(422, "Passwords are 4 characters at least.");
        }
        User u = new User();
        u.id = nextId();
        u.createdAt = stamp();
        u.username = username;
        u.password = password;
        u.phone = phone;
        u.gallerySlug = token(10);
        users.put(u.id, u);
        Photo avatar = newPhoto(u, PROFILES, 0, "", false);
        avatar.image = picture(username);
        avatar.published = true;
        u.avatarId = avatar.id;
        return u;
    }

    String openSession(User u) {
        String token = token(32);
        sessions.put(token, u.id);
        return token;
    }

    User sessionUser(String token) {
        Long id = token == null ? null : sessions.get(token);
        return id == null ? null : user(id);
    }

    void deleteUser(User u) {
        u.deleted = true;
        sessions.values().removeIf(id -> id == u.id);
        follows.removeIf(f -> f.from == u.id || f.to == u.id);
    }

    // ---- follows and blocks ---------------------------------------------------------------

    Follow follow(long from, long to) {
        for (Follow f : follows) {
            if (f.from == from && f.to == to) {
                return f;
            }
        }
        return null;
    }

    boolean follows(long from, long to) {
        return follow(from, to) != null;
    }

    boolean blockedBy(long blocker, long blocked) {
        return blocks.contains(blocker + ":" + blocked);
    }

    boolean blocked(long a, long b) {
        return blockedBy(a, b) || blockedBy(b, a);
    }

    void addFollow(User from, User to) {
        if (from.id == to.id) {
            throw new ApiError(422, "You can't follow yourself.");
        }
        if (blocked(from.id, to.id)) {
            throw new ApiError(403, "You can't follow this user.");
        }
        if (follows(from.id, to.id)) {
            return;
        }
        Follow f = new Follow();
        f.id = nextId();
        f.from = from.id;
        f.to = to.id;
        f.createdAt = stamp();
        follows.add(f);
        notify(FOLLOW, to.id, from.id, 0, 0);
    }

    void removeFollow(User from, User to) {
        follows.removeIf(f -> f.from == from.id && f.to == to.id);
    }

    void block(User by, User who) {
        if (by.id == who.id) {
            throw new ApiError(422, "You can't block yourself.");
        }
        blocks.add(by.id + ":" + who.id);
        follows.removeIf(f -> (f.from == by.id && f.to == who.id) || (f.from == who.id && f.to == by.id));
    }

    // ---- photos -----------------------------------------------------------------------------

    Photo photo(String slug) {
        Photo p = photosBySlug.get(slug);
        return p == null || p.deleted || user(p.userId) == null ? null : p;
    }

    Photo photo(long id) {
        Photo p = photos.get(id);
        return p == null || p.deleted || user(p.userId) == null ? null : p;
    }

    boolean isPost(Photo p) {
        return p.published && !p.deleted && p.roomId == 0 && !PROFILES.equals(p.gallery);
    }

    /** Whether the viewer may see the photo: blocks hide it, private posts show to the owner and their followers. */
    boolean canSee(User viewer, Photo p) {
        if (viewer != null && viewer.id == p.userId) {
            return true;
        }
        if (!p.published || p.deleted) {
            return false;
        }
        if (viewer != null && blocked(viewer.id, p.userId)) {
            return false;
        }
        if (p.roomId != 0) {
            Room r = rooms.get(p.roomId);
            return r != null && canSee(viewer, r);
        }
        return !p.isPrivate || (viewer != null && follows(viewer.id, p.userId));
    }

    Photo newPhoto(User owner, String gallery, long roomId, String caption, boolean isPrivate) {
        Photo p = new Photo();
        p.id = nextId();
        p.createdAt = stamp();
        p.slug = token(10);
        p.userId = owner.id;
        p.gallery = gallery;
        p.roomId = roomId;
        p.caption = caption == null ? "" : caption;
        p.isPrivate = isPrivate;
        photos.put(p.id, p);
        photosBySlug.put(p.slug, p);
        return p;
    }

    String uploadToken(Photo p, boolean audio) {
        Upload u = new Upload();
        u.photo = p;
        u.audio = audio;
        String token = token(24);
        uploads.put(token, u);
        return token;
    }

    /** Marks an uploaded photo published: its tags and mentions count from now on. */
    void publish(Photo p, boolean uploaded) {
        if (!uploaded) {
            p.published = false;
            return;
        }
        if (p.image == null) {
            throw new ApiError(422, "The picture has not been uploaded.");
        }
        if (p.hasAudio && p.audio == null) {
            throw new ApiError(422, "The sound has not been uploaded.");
        }
        if (p.published) {
            return;
        }
        p.published = true;
        User owner = user(p.userId);
        if (PROFILES.equals(p.gallery)) {
            owner.avatarId = p.id;
            return;
        }
        if (p.roomId != 0) {
            Room r = rooms.get(p.roomId);
            r.sortDate = secondStamp();
            r.updatedAt = r.sortDate;
        }
        p.tags.addAll(hashtags(p.caption));
        mention(owner, p.caption, p);
        if (!p.caption.trim().isEmpty()) {
            // The app shows a caption as the post's first comment, by its owner.
            addComment(owner, p, p.caption, false);
        }
    }

    static Set<String> hashtags(String text) {
        Set<String> tags = new LinkedHashSet<>();
        Matcher m = HASHTAG.matcher(text == null ? "" : text);
        while (m.find()) {
            tags.add(m.group(1).toLowerCase(Locale.ROOT));
        }
        return tags;
    }

    private void mention(User author, String text, Photo p) {
        Matcher m = MENTION_TAG.matcher(text == null ? "" : text);
        Set<Long> done = new LinkedHashSet<>();
        while (m.find()) {
            User named = userByName(m.group(1));
            if (named != null && named.id != author.id && done.add(named.id) && canSee(named, p)) {
                notify(MENTION, named.id, author.id, p.id, 0);
            }
        }
    }

    // ---- likes, views, comments -----------------------------------------------------------

    Reaction reaction(List<Reaction> list, long userId, long photoId) {
        for (Reaction r : list) {
            if (r.userId == userId && r.photoId == photoId) {
                return r;
            }
        }
        return null;
    }

    List<Reaction> reactions(List<Reaction> list, long photoId) {
        List<Reaction> out = new ArrayList<>();
        for (Reaction r : list) {
            if (r.photoId == photoId && user(r.userId) != null) {
                out.add(r);
            }
        }
        return out;
    }

    void like(User u, Photo p) {
        if (p.isPrivate) {
            throw new ApiError(403, "Private posts can't be liked.");
        }
        if (reaction(likes, u.id, p.id) != null) {
            return;
        }
        likes.add(newReaction(u, p));
        notify(LIKE, p.userId, u.id, p.id, 0);
    }

    void view(User u, Photo p) {
        if (u.id != p.userId && reaction(views, u.id, p.id) == null) {
            views.add(newReaction(u, p));
        }
    }

    private Reaction newReaction(User u, Photo p) {
        Reaction r = new Reaction();
        r.id = nextId();
        r.userId = u.id;
        r.photoId = p.id;
        r.createdAt = stamp();
        return r;
    }

    Comment comment(User u, Photo p, String body, boolean isPrivate) {
        if (body == null || body.trim().isEmpty()) {
            throw new ApiError(422, "A comment needs some text.");
        }
        Comment c = addComment(u, p, body, isPrivate);
        if (!isPrivate) {
            p.tags.addAll(hashtags(body));
        }
        notify(COMMENT, p.userId, u.id, p.id, 0);
        mention(u, body, p);
        return c;
    }

    private Comment addComment(User u, Photo p, String body, boolean isPrivate) {
        Comment c = new Comment();
        c.id = nextId();
        c.photoId = p.id;
        c.userId = u.id;
        c.body = body;
        c.isPrivate = isPrivate;
        c.createdAt = stamp();
        comments.put(c.id, c);
        return c;
    }

    /** The photo's comments the viewer may read: private ones only between the commenter and the owner. */
    List<Comment> comments(Photo p, User viewer) {
        List<Comment> out = new ArrayList<>();
        for (Comment c : comments.values()) {
            if (c.photoId == p.id && user(c.userId) != null && (!c.isPrivate
                    || (viewer != null && (viewer.id == c.userId || viewer.id == p.userId)))) {
                out.add(c);
            }
        }
        return out;
    }

    // ---- notifications --------------------------------------------------------------------

    void notify(int type, long to, long from, long photoId, long roomId) {
        if (to == from || blocked(to, from)) {
            return;
        }
        Note n = new Note();
        n.id = nextId();
        n.type = type;
        n.to = to;
        n.from = from;
        n.photoId = photoId;
        n.roomId = roomId;
        n.createdAt = stamp();
        notes.add(n);
    }

    // ---- rooms ------------------------------------------------------------------------------

    Room roomByRef(String ref) {
        if (ref.matches("[0-9]+")) {
            return rooms.get(Long.parseLong(ref));
        }
        for (Room r : rooms.values()) {
            if (r.slug.equals(ref)) {
                return r;
            }
        }
        return null;
    }

    Room createRoom(User host, String title, int privacy) {
        if (title == null || title.trim().isEmpty()) {
            throw new ApiError(422, "A room needs a title.");
        }
        Room r = new Room();
        r.id = nextId();
        r.slug = token(10);
        r.inviteCode = token(8);
        r.title = title.trim();
        r.privacy = privacy == 0 ? 0 : 1;
        r.hostId = host.id;
        r.createdAt = stamp();
        r.sortDate = secondStamp();
        r.updatedAt = r.sortDate;
        rooms.put(r.id, r);
        addMember(r, host.id, HOST);
        return r;
    }

    Member member(Room r, long userId) {
        Member m = r.members.get(userId);
        return m == null || user(userId) == null ? null : m;
    }

    int status(Room r, User u) {
        Member m = u == null ? null : member(r, u.id);
        return m == null ? -1 : m.status;
    }

    void addMember(Room r, long userId, int status) {
        Member m = r.members.get(userId);
        if (m == null) {
            m = new Member();
            m.id = nextId();
            m.userId = userId;
            m.since = stamp();
            r.members.put(userId, m);
        }
        m.status = Math.max(m.status, status);
    }

    boolean canSee(User viewer, Room r) {
        if (viewer != null && blocked(viewer.id, r.hostId)) {
            return false;
        }
        return r.privacy == 1 || status(r, viewer) >= INVITED;
    }

    /** The room if the viewer may see it; 404 or 403 otherwise. */
    Room visibleRoom(String ref, User viewer) {
        Room r = roomByRef(ref);
        if (r == null) {
            throw new ApiError(404, "No such room.");
        }
        if (!canSee(viewer, r)) {
            throw new ApiError(403, "Private.");
        }
        return r;
    }

    List<Photo> roomPhotos(Room r, User viewer) {
        List<Photo> out = new ArrayList<>();
        for (Photo p : photos.values()) {
            if (p.roomId == r.id && p.published && !p.deleted && user(p.userId) != null
                    && (viewer == null || !blocked(viewer.id, p.userId))) {
                out.add(p);
            }
        }
        return out;
    }

    void invite(Room r, User by, List<Long> ids) {
        if (status(r, by) < JOINED) {
            throw new ApiError(403, "Only members can invite.");
        }
        if (r.expired(now())) {
            throw new ApiError(422, "This room has ended.");
        }
        for (long id : ids) {
            User u = user(id);
            if (u == null) {
                throw new ApiError(422, "No user " + id + ".");
            }
            if (member(r, id) == null && !blocked(by.id, id)) {
                addMember(r, id, INVITED);
                List<Photo> shown = roomPhotos(r, u);
                notify(ROOM_INVITE, id, by.id, shown.isEmpty() ? 0 : shown.get(shown.size() - 1).id, r.id);
            }
        }
    }

    // ---- registrations ----------------------------------------------------------------------

    Registration register(String phone, String method, long userId) {
        if (digits(phone).length() < 7 || digits(phone).length() > 15) {
            throw new ApiError(422, "That is not a phone number.");
        }
        Registration r = new Registration();
        r.slug = token(16);
        r.phone = phone;
        r.method = method;
        r.userId = userId;
        r.code = String.format("%04d", random.nextInt(10000));
        registrations.put(r.slug, r);
        send(phone, "Your Selvivia code is " + r.code);
        return r;
    }

    /** Stands in for the text message gateway: keeps the message, and prints it when asked to. */
    void send(String phone, String text) {
        outbox.add(new String[]{phone, text});
        if (printMessages) {
            System.out.println("Text message to " + phone + ": " + text);
        }
    }

    Registration registration(String slug) {
        Registration r = registrations.get(slug);
        if (r == null || r.used) {
            throw new ApiError(404, "No such registration.");
        }
        return r;
    }

    User userWithPhone(String phone) {
        for (User u : users.values()) {
            if (!u.deleted && samePhone(u.phone, phone)) {
                return u;
            }
        }
        return null;
    }
}
