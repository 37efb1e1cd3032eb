// Stand-in for the Selvivia REST server, which can't be had: a small HTTPS server on 127.0.0.1 that
// keeps its state in memory and answers every route the app calls (see Api), computing each answer
// from the request and that state. Start it from a command line with
//   java -cp <test classes + gson> stubserver.ApiServer [port (0 = a free one)] [keystore.p12]
// or from a test with ApiServer.start(0, keyStorePath); the public methods below seed its state.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public final class ApiServer {

    /** A route's work: returns JSON-able data, Call.EMPTY or a Call.Blob, or throws ApiError. */
    interface Handler {
        Object handle(Call call);
    }

    private static final class Route {
        final String method;
        final String[] segments;
        final Handler handler;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.segments = pattern.split("/");
            this.handler = handler;
        }
    }

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final boolean LOG = Boolean.getBoolean("stubserver.log");

    final Store store = new Store();
    private final List<Route> routes = new ArrayList<>();
    private HttpsServer http;
    private ExecutorService pool;
    /** While set, every request is answered 503 Service Unavailable (the service is being updated). */
    private volatile boolean maintenance;

    private ApiServer() {
        Api.install(this);
    }

    /** Starts a server on 127.0.0.1 (port 0 picks a free one) with the key in the PKCS12 file (password changeit, or -Dserver.keyStorePassword). */
    public static ApiServer start(int port, String keyStorePath) throws IOException, GeneralSecurityException {
        char[] password = System.getProperty("server.keyStorePassword", "changeit").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStorePath)) {
            keys.load(in, password);
        }
        ApiServer server = new ApiServer();
        server.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        server.http = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.http.setHttpsConfigurator(new HttpsConfigurator(new LazyTls(keys, password)));
        server.http.setExecutor(server.pool);
        server.http.createContext("/", server::serve);
        server.http.start();
        server.store.base = server.url();
        return server;
    }

    /**
     * TLS from the provider the JVM prefers when the first client connects, not when the server
     * starts: Robolectric installs Conscrypt ahead of the JDK's providers after a test class has
     * started the server, and the JDK's own TLS fails to initialise once Conscrypt is first.
     */
    private static final class LazyTls extends SSLContext {
        LazyTls(KeyStore keys, char[] password) {
            // The provider given here is null, so getProvider() on this context returns null. A
            // JDK SSLContext obtained from getInstance always reports the provider that supplied
            // it.
            super(new SSLContextSpi() {
                private SSLContext real;

                private synchronized SSLContext real() {
                    if (real == null) {
                        try {
                            KeyManagerFactory keyManagers =
                                    KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                            keyManagers.init(keys, password);
                            real = SSLContext.getInstance("TLS");
                            real.init(keyManagers.getKeyManagers(), null, null);
                        } catch (GeneralSecurityException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                    return real;
                }

                // Calling init on this context ignores the key managers, trust managers and random
                // source passed in, unlike a JDK SSLContext, which sets itself up from them.
                // Instead, the first real() call always builds the context from the key store
                // given to the constructor and the platform's default trust managers.
                @Override
                protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom random) {
                }

                @Override
                protected SSLSocketFactory engineGetSocketFactory() {
                    return real().getSocketFactory();
                }

                @Override
                protected SSLServerSocketFactory engineGetServerSocketFactory() {
                    return real().getServerSocketFactory();
                }

                @Override
                protected SSLEngine engineCreateSSLEngine() {
                    return real().createSSLEngine();
                }

                @Override
                protected SSLEngine engineCreateSSLEngine(String host, int port) {
                    return real().createSSLEngine(host, port);
                }

                @Override
                protected SSLSessionContext engineGetServerSessionContext() {
                    return real().getServerSessionContext();
                }

                @Override
                protected SSLSessionContext engineGetClientSessionContext() {
                    return real().getClientSessionContext();
                }

                @Override
                protected SSLParameters engineGetDefaultSSLParameters() {
                    return real().getDefaultSSLParameters();
                }

                @Override
                protected SSLParameters engineGetSupportedSSLParameters() {
                    return real().getSupportedSSLParameters();
                }
            }, null, "TLS");
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        String keyStore = args.length > 1 ? args[1] : System.getProperty("server.keyStore", "target/server.p12");
        ApiServer server = start(port, keyStore);
        server.store.printMessages = true;
        System.out.println("Selvivia stand-in API server listening on " + server.url());
        new CountDownLatch(1).await();
    }

    /** The API URL to give the app (selvivia.api.url): https://127.0.0.1:<port>/ */
    public String url() {
        return "https://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    void route(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, handler));
    }

    // ---- HTTP ---------------------------------------------------------------------------------

    private void serve(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String rawPath = exchange.getRequestURI().getRawPath();
        int status = 200;
        Object result;
        String session = null;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (maintenance) {
                throw new ApiError(503, "Selvivia is being updated.");
            }
            String[] segments = segments(rawPath);
            synchronized (store) {
                Call call = new Call(method, exchange.getRequestURI().getRawQuery(), body,
                        exchange.getRequestHeaders().getFirst("Content-Type"),
                        exchange.getRequestHeaders().getFirst("Cookie"), store);
                result = dispatch(method, segments, call);
                session = call.newSession;
            }
        } catch (ApiError e) {
            status = e.status;
            result = Views.error(e.status, e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            result = Views.error(500, "The server failed: " + e);
        }
        if (LOG) {
            System.out.println("stubserver: " + method + " " + rawPath + " -> " + status);
        }
        if (session != null) {
            exchange.getResponseHeaders().add("Set-Cookie", Call.COOKIE + "=" + session + "; Path=/; HttpOnly");
        }
        byte[] bytes;
        if (result instanceof Call.Blob) {
            bytes = ((Call.Blob) result).bytes;
            exchange.getResponseHeaders().set("Content-Type", ((Call.Blob) result).type);
            exchange.getResponseHeaders().set("Cache-Control", "max-age=86400");
        } else {
            bytes = result == Call.EMPTY ? new byte[0] : GSON.toJson(result).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    private static String[] segments(String rawPath) {
        String path = rawPath.replaceAll("^/+|/+$", "");
        String[] parts = path.isEmpty() ? new String[0] : path.split("/+");
        for (int i = 0; i < parts.length; i++) {
            try {
                parts[i] = URLDecoder.decode(parts[i].replace("+", "%2B"), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                throw new ApiError(400, "Badly encoded path.");
            }
        }
        return parts;
    }

    private Object dispatch(String method, String[] segments, Call call) {
        boolean pathKnown = false;
        for (Route route : routes) {
            if (!matches(route, segments, call.params)) {
                continue;
            }
            pathKnown = true;
            if (route.method.equals(method)) {
                return route.handler.handle(call);
            }
            call.params.clear();
        }
        throw new ApiError(pathKnown ? 405 : 404, pathKnown ? "Method not allowed." : "No such route.");
    }

    private static boolean matches(Route route, String[] segments, Map<String, String> params) {
        if (route.segments.length != segments.length) {
            return false;
        }
        params.clear();
        for (int i = 0; i < segments.length; i++) {
            String pattern = route.segments[i];
            if (pattern.startsWith("{")) {
                params.put(pattern.substring(1, pattern.length() - 1), segments[i]);
            } else if (!pattern.equals(segments[i])) {
                return false;
            }
        }
        return true;
    }

    // ---- seeding and reading state (for tests and start scripts) --------------------------------

    private Store.User named(String username) {
        Store.User u = store.userByName(username);
        if (u == null) {
            throw new IllegalArgumentException("No user " + username);
        }
        return u;
    }

    /** Creates an account (with a generated profile picture) and returns its id. */
    public long createUser(String username, String password, String phone) {
        synchronized (store) {
            return store.createUser(username, password, phone).id;
        }
    }

    public long userId(String username) {
        synchronized (store) {
            return named(username).id;
        }
    }

    /** Opens a session for the user, as signing in does, and returns its token (the cookie value). */
    public String openSession(String username) {
        synchronized (store) {
            return store.openSession(named(username));
        }
    }

    /** The user as signing in returns it (model.User JSON, profile included). */
    public String userJson(String username) {
        synchronized (store) {
            Store.User u = named(username);
            return GSON.toJson(new Views(store, u).user(u));
        }
    }

    /** The account's phone number, as the server keeps it. */
    public String phoneOf(String username) {
        synchronized (store) {
            return named(username).phone;
        }
    }

    /** Whether the password is the account's. */
    public boolean hasPassword(String username, String password) {
        synchronized (store) {
            return named(username).password.equals(password);
        }
    }

    public void follow(String follower, String followee) {
        synchronized (store) {
            store.addFollow(named(follower), named(followee));
        }
    }

    public void block(String blocker, String blocked) {
        synchronized (store) {
            store.block(named(blocker), named(blocked));
        }
    }

    /** Sets when the account was made (ads are shown only to accounts older than eight days). */
    public void setJoined(String username, Instant at) {
        synchronized (store) {
            named(username).createdAt = at.toEpochMilli();
        }
    }

    public void setFeatured(String username, boolean featured) {
        synchronized (store) {
            named(username).featured = featured;
        }
    }

    /** Publishes a public post with a generated picture; returns its slug. */
    public String post(String username, String caption) {
        return post(username, caption, false, null);
    }

    /** Publishes a post with the given JPEG (or a generated one when null); returns its slug. */
    public String post(String username, String caption, boolean isPrivate, byte[] jpeg) {
        synchronized (store) {
            Store.User u = named(username);
            Store.Photo p = store.newPhoto(u, u.gallerySlug, 0, caption, isPrivate);
            p.image = jpeg != null ? jpeg : Store.picture(p.slug);
            store.publish(p, true);
            return p.slug;
        }
    }

    /** Marks the post as made with the filter, as the filter_id of its provision does. */
    public void setFilter(String slug, String filterId) {
        synchronized (store) {
            store.photo(slug).filterId = filterId;
        }
    }

    public void view(String username, String slug) {
        synchronized (store) {
            store.view(named(username), store.photo(slug));
        }
    }

    public void like(String username, String slug) {
        synchronized (store) {
            store.like(named(username), store.photo(slug));
        }
    }

    public long comment(String username, String slug, String body) {
        synchronized (store) {
            return store.comment(named(username), store.photo(slug), body, false).id;
        }
    }

    public long createRoom(String host, String title, boolean isPrivate) {
        synchronized (store) {
            return store.createRoom(named(host), title, isPrivate ? 0 : 1).id;
        }
    }

    public void invite(String inviter, long roomId, String... usernames) {
        synchronized (store) {
            List<Long> ids = new ArrayList<>();
            for (String name : usernames) {
                ids.add(named(name).id);
            }
            store.invite(store.rooms.get(roomId), named(inviter), ids);
        }
    }

    public void joinRoom(String username, long roomId) {
        synchronized (store) {
            store.addMember(store.rooms.get(roomId), named(username).id, Store.JOINED);
        }
    }

    /** Ends the room, as its host does. */
    public void endRoom(long roomId) {
        synchronized (store) {
            store.rooms.get(roomId).ended = true;
        }
    }

    /** The user's place in the room: -1 none, 0 invited, 1 joined, 2 host. */
    public int memberStatus(long roomId, String username) {
        synchronized (store) {
            return store.status(store.rooms.get(roomId), named(username));
        }
    }

    /** The room as the user's client gets it (server.responses.PartyCover JSON). */
    public String roomJson(long roomId, String viewer) {
        synchronized (store) {
            Store.User u = named(viewer);
            return GSON.toJson(new Views(store, u).room(store.rooms.get(roomId)));
        }
    }

    /** Ids of the rooms the user hosts, oldest first. */
    public List<Long> roomsHostedBy(String host) {
        synchronized (store) {
            List<Long> ids = new ArrayList<>();
            for (Store.Room r : store.rooms.values()) {
                if (r.hostId == named(host).id) {
                    ids.add(r.id);
                }
            }
            return ids;
        }
    }

    /** Slugs of the room's published photos, oldest first. */
    public List<String> roomPhotos(long roomId) {
        synchronized (store) {
            List<String> slugs = new ArrayList<>();
            for (Store.Photo p : store.roomPhotos(store.rooms.get(roomId), null)) {
                slugs.add(p.slug);
            }
            return slugs;
        }
    }

    /** Publishes a generated picture in the room; returns its slug. */
    public String roomPost(String username, long roomId, String caption) {
        synchronized (store) {
            Store.Room r = store.rooms.get(roomId);
            Store.Photo p = store.newPhoto(named(username), r.slug, r.id, caption, false);
            p.image = Store.picture(p.slug);
            store.publish(p, true);
            return p.slug;
        }
    }

    /** Adds a wow post showing the given posts; returns its id. */
    public long addWowPost(String title, String description, boolean roundup, String... photoSlugs) {
        synchronized (store) {
            Store.Wow w = new Store.Wow();
            w.id = store.nextId();
            w.createdAt = store.secondStamp();
            w.publishAt = w.createdAt;
            w.title = title;
            w.description = description;
            w.roundup = roundup;
            w.color = String.format("#%06x", title.hashCode() & 0xffffff);
            for (String slug : photoSlugs) {
                w.photoIds.add(store.photo(slug).id);
            }
            store.wows.add(w);
            return w.id;
        }
    }

    /** Gives the wow post a video (served back as media/wow/<id>.mp4). */
    public void setWowVideo(long wowId, byte[] mp4) {
        synchronized (store) {
            for (Store.Wow w : store.wows) {
                if (w.id == wowId) {
                    w.video = mp4;
                }
            }
        }
    }

    /** Adds a filter; product filters (productId not null) are sold elsewhere and not listed here. Asset names: lookup, watermark, watermark_480, watermark_thumb, intro_750x1334. */
    public void addFilter(String id, String name, String productId, String fragmentShader, Map<String, byte[]> assets) {
        synchronized (store) {
            Store.Filter f = new Store.Filter();
            f.id = id;
            f.name = name;
            f.productId = productId;
            f.fragmentShader = fragmentShader;
            f.assets.putAll(assets);
            store.filters.put(id, f);
        }
    }

    /** The code sent for a registration (sign-up or phone change), as its text message said. */
    public String registrationCode(String slug) {
        synchronized (store) {
            return store.registrations.get(slug).code;
        }
    }

    /** Text messages the server sent to the phone number (codes, user names), oldest first. */
    public List<String> messagesTo(String phone) {
        synchronized (store) {
            List<String> texts = new ArrayList<>();
            for (String[] m : store.outbox) {
                if (Store.samePhone(m[0], phone)) {
                    texts.add(m[1]);
                }
            }
            return texts;
        }
    }

    /** Reports received: "user:<id>:<reporter id>" or "photo:<slug>:<reporter id>". */
    public List<String> reports() {
        synchronized (store) {
            return new ArrayList<>(store.reports);
        }
    }

    /** The bytes uploaded for a photo, or null. */
    public byte[] uploadedPicture(String slug) {
        synchronized (store) {
            Store.Photo p = store.photosBySlug.get(slug);
            return p == null || p.image == null ? null : Arrays.copyOf(p.image, p.image.length);
        }
    }

    /** The sound uploaded with the photo, or null. */
    public byte[] uploadedAudio(String slug) {
        synchronized (store) {
            Store.Photo p = store.photosBySlug.get(slug);
            return p == null || p.audio == null ? null : Arrays.copyOf(p.audio, p.audio.length);
        }
    }

    public boolean isPublished(String slug) {
        synchronized (store) {
            Store.Photo p = store.photosBySlug.get(slug);
            return p != null && p.published && !p.deleted;
        }
    }

    /** Slugs of the user's published posts, newest first. */
    public List<String> postsOf(String username) {
        synchronized (store) {
            long id = named(username).id;
            List<String> slugs = new ArrayList<>();
            for (Store.Photo p : store.photos.values()) {
                if (p.userId == id && store.isPost(p)) {
                    slugs.add(0, p.slug);
                }
            }
            return slugs;
        }
    }

    /** Names of the users who like the photo, oldest first. */
    public List<String> likersOf(String slug) {
        return reactorsOf(store.likes, slug);
    }

    /** Names of the users who viewed the (private) photo, oldest first. */
    public List<String> viewersOf(String slug) {
        return reactorsOf(store.views, slug);
    }

    private List<String> reactorsOf(List<Store.Reaction> list, String slug) {
        synchronized (store) {
            List<String> names = new ArrayList<>();
            for (Store.Reaction r : store.reactions(list, store.photo(slug).id)) {
                names.add(store.user(r.userId).username);
            }
            return names;
        }
    }

    /** Bodies of the photo's comments, oldest first. */
    public List<String> commentsOn(String slug) {
        synchronized (store) {
            List<String> bodies = new ArrayList<>();
            for (Store.Comment c : store.comments.values()) {
                if (c.photoId == store.photo(slug).id) {
                    bodies.add(c.body);
                }
            }
            return bodies;
        }
    }

    /** Names of the users the user follows. */
    public List<String> followeesOf(String username) {
        synchronized (store) {
            List<String> names = new ArrayList<>();
            for (Store.Follow f : store.follows) {
                if (f.from == named(username).id && store.user(f.to) != null) {
                    names.add(store.user(f.to).username);
                }
            }
            return names;
        }
    }

    public boolean isBlocking(String blocker, String blocked) {
        synchronized (store) {
            return store.blockedBy(named(blocker).id, named(blocked).id);
        }
    }

    public boolean isFollowing(String follower, String followee) {
        synchronized (store) {
            return store.follows(named(follower).id, named(followee).id);
        }
    }

    /** The bytes of the user's profile sound, or null when none is set. */
    public byte[] profileAudio(String username) {
        synchronized (store) {
            Store.Audio a = store.audios.get(named(username).audioId);
            return a == null || !a.uploaded ? null : Arrays.copyOf(a.bytes, a.bytes.length);
        }
    }

    public long photoId(String slug) {
        synchronized (store) {
            return store.photo(slug).id;
        }
    }

    /** How many times one user touched another's profile. */
    public int touches(String from, String to) {
        synchronized (store) {
            return store.touches.getOrDefault(named(from).id + ":" + named(to).id, 0);
        }
    }

    /** The push token the user's device registered, or null. */
    public String deviceToken(String username) {
        synchronized (store) {
            return named(username).deviceToken;
        }
    }

    /** Puts the server into (or out of) maintenance: every request is then answered 503. */
    public void setMaintenance(boolean on) {
        maintenance = on;
    }

    /** Makes the sunset endpoint announce a shutdown at the given time. */
    public void setShutdown(Instant at, String webviewUrl) {
        synchronized (store) {
            store.shutdownAt = at == null ? null : at.toEpochMilli();
            store.shutdownPage = webviewUrl;
        }
    }
}
