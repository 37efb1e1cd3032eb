/*
 * Test fixture around the replacement API server and the app's JVM-wide state. get starts the
 * server lazily and keeps the app's API base URL on it; newUser and signInAs create accounts and
 * put a signed-in user and session cookie into the app's preferences; idleUntil and
 * idleUntilAnswered run the main looper while server threads answer. freshEventBus and enableTaps
 * reset, by reflection, static state of EventBus and ButterKnife that outlives a test, and are
 * called from @Before methods. Names, phone numbers and server data are never reset, so every test
 * makes its own users.
 */
package com.selvivia.android.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.gson.Gson;
import com.selvivia.android.App;
import com.selvivia.android.model.User;
import com.selvivia.android.network.volley.ApiRequestQueue;
import com.selvivia.android.utils.EnvManager;
import com.selvivia.android.utils.RequestUrls;
import com.selvivia.android.utils.SharedPrefsManager;
import com.selvivia.android.volley.Request;
import com.selvivia.android.volley.RequestQueue;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.time.Clock;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import stubserver.ApiServer;

/**
 * The replacement API server for tests: one per test JVM (per Robolectric sandbox), started on
 * first use with the key the build made, and the app pointed at it through selvivia.api.url.
 * Call get() from a @BeforeClass method: that runs before the first test's App is created, and
 * App.onCreate already calls the server.
 */
public final class TestServer {

    /**
     * One counter for both user-name suffixes and phone numbers, so each newUser advances it twice
     * and no value repeats within this JVM.
     */
    private static final AtomicInteger NAMES = new AtomicInteger();
    /**
     * Stays null until get starts it; a failed start leaves it null, so the next get tries again.
     */
    private static ApiServer server;

    private TestServer() {
    }

    /**
     * synchronized so two callers cannot both see null and start two servers.
     */
    public static synchronized ApiServer get() {
        if (server == null) {
            try {
                // The key store path comes from the server.keyStore system property, else
                // target/server.p12.
                server = ApiServer.start(0, System.getProperty("server.keyStore", "target/server.p12"));
            } catch (Exception e) {
                throw new IllegalStateException("The replacement server did not start", e);
            }
        }
        // Each Robolectric sandbox (another @GraphicsMode or set of shadows) has its own server,
        // while the setting is one per JVM: point it at this sandbox's server on every call.
        System.setProperty(EnvManager.API_URL_PROPERTY, server.url());
        // RequestUrls reads the setting once; a test that loaded it before the server started
        // left it on the production URL.
        if (!server.url().equals(RequestUrls.apiBaseURL.toString())) {
            RequestUrls.apiBaseURL = Uri.parse(server.url());
        }
        return server;
    }

    /** A user name not used before in this JVM (the server's state outlives each test). */
    public static String unique(String prefix) {
        // Example: with the counter at 4, unique("ana") gives ana5.
        return prefix + NAMES.incrementAndGet();
    }

    /** Creates a user with password "secret1" and a phone number of its own; returns the name. */
    public static String newUser(String prefix) {
        String name = unique(prefix);
        get().createUser(name, "secret1", "+1555" + String.format("%07d", NAMES.incrementAndGet()));
        return name;
    }

    /** Signs the app in as the user, as the login screen leaves it: user kept, session cookie kept. */
    public static void signInAs(String username) {
        // Play Services reads the manifest once a process; read it now, while the app is whole, so
        // that no background thread of an ending test (Facebook's asks) leaves it read as missing.
        GooglePlayServicesUtil.isGooglePlayServicesAvailable(App.getInstance());
        ApiServer s = get();
        SharedPrefsManager prefs = SharedPrefsManager.getInstance(App.getInstance());
        // The stored user is the server's JSON for that name, parsed with Gson into the app's User
        // model.
        prefs.setUser(new Gson().fromJson(s.userJson(username), User.class));
        // The session is opened on the server directly, and its cookie is stored where the app
        // keeps its own.
        prefs.setCookie(s.openSession(username));
    }

    /** The code in the last text message the server sent to the phone. */
    public static String lastCode(String phone) {
        List<String> messages = get().messagesTo(phone);
        // With no messages this becomes get(-1), which throws; a message under four characters
        // fails in substring.
        String last = messages.get(messages.size() - 1);
        return last.substring(last.length() - 4);
    }

    /** Runs the main looper until the condition holds; fails after thirty seconds. */
    public static void idleUntil(BooleanSupplier condition) {
        // The deadline is on wall-clock time, not the looper's, since answers come from real
        // server threads.
        long end = Clock.systemUTC().millis() + 30_000;
        // The condition is checked first, so one that already holds returns without idling.
        while (!condition.getAsBoolean()) {
            if (Clock.systemUTC().millis() > end) {
                throw new AssertionError("Timed out waiting for the server's answer");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short sleep gives background threads time to deliver before the looper runs
                // again.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs the main looper until the app has read the answer to every request it sent to the
     * server (earlier tests' answers whose delivery went with their looper count as read).
     */
    public static void idleUntilAnswered() {
        try {
            RequestQueue queue = ApiRequestQueue.getInstance(App.getInstance()).getCoreRequestQueue();
            @SuppressWarnings("unchecked")
            Set<Request<?>> sent = (Set<Request<?>>) field(queue, "currentRequests").get(queue);
            idleUntil(() -> {
                // Streamed while holding the set's monitor; an empty set matches at once, so the
                // wait ends immediately.
                synchronized (sent) {
                    return sent.stream().allMatch(Request::hasHadResponseDelivered);
                }
            });
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The app's EventBus outlives each test in this JVM, as it would not outlive a process: the
     * screens and services earlier tests left registered (and their inner listeners) stop
     * listening, and its main-thread delivery, whose pending message went with the earlier test's
     * looper, starts afresh. App-wide listeners registered once per JVM stay. Call it from a
     * @Before method, before the test starts screens.
     */
    public static void freshEventBus() {
        try {
            EventBus bus = EventBus.getDefault();
            // Iterates a copy of the subscribers, since unregister removes entries from the map
            // being walked.
            for (Object subscriber : new ArrayList<>(((Map<?, ?>) field(bus, "typesBySubscriber").get(bus)).keySet())) {
                // Walks outward through enclosing classes, so a listener declared inside an
                // Activity, Service, Fragment or View is dropped along with it; example: an
                // anonymous listener in a Fragment subclass has that Fragment as its enclosing
                // class.
                for (Class<?> type = subscriber.getClass(); type != null; type = type.getEnclosingClass()) {
                    if (Activity.class.isAssignableFrom(type) || Service.class.isAssignableFrom(type)
                            || Fragment.class.isAssignableFrom(type) || View.class.isAssignableFrom(type)) {
                        bus.unregister(subscriber);
                        break;
                    }
                }
            }
            Object poster = field(bus, "mainThreadPoster").get(bus);
            // Cleared so the next main-thread post sends a new looper message instead of assuming
            // one is still pending.
            field(poster, "handlerActive").set(poster, false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Object owner, String name) throws NoSuchFieldException {
        // getDeclaredField looks only at the object's own runtime class, not its superclasses, so
        // the field must be declared on that exact class.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * ButterKnife lets one tap through a frame and re-enables taps from a task on the main looper;
     * a test that ended before that task ran leaves taps disabled for the next one (Robolectric
     * drops the looper's tasks between tests, keeping static state).
     */
    public static void enableTaps() {
        try {
            java.lang.reflect.Field enabled = butterknife.internal.DebouncingOnClickListener.class.getDeclaredField("enabled");
            enabled.setAccessible(true);
            // A static field, hence the null receiver.
            enabled.setBoolean(null, true);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
