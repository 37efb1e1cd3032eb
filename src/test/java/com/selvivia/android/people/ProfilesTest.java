/*
 * Checks profile screens against the shared stub server: seeds users, posts, likes, rooms, follows
 * and blocks through ApiServer, opens a screen as the app does, waits through TestServer.idleUntil
 * and settled, then compares what the server or the screen holds. One's own profile opens from the
 * home screen's button in openOwn or from ProfileActivity.launch in openProfileScreen; another
 * user's opens through VideoProfileActivity.launch in open, after signing in as the viewer. Both
 * video-profile paths end in shown, which waits for the loaded name. Tests that draw or encode
 * media use native graphics, and before each test taps are switched on and shared storage is
 * mounted.
 */
package com.selvivia.android.people;

import static com.selvivia.android.testsupport.Screens.settled;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.host.AppHost;
import com.selvivia.android.model.PhotoA;
import com.selvivia.android.service.ProfilePhotoUploadSvc;
import com.selvivia.android.testsupport.TestServer;
import com.selvivia.android.ui.activity.ProfileActivity;
import com.selvivia.android.ui.activity.ShareProfileActivity;
import com.selvivia.android.ui.adapter.PhotoResultContainer;
import com.selvivia.android.ui.findfriends.FindFriendsActivity;
import com.selvivia.android.ui.fragment.dialog.UpdateProfilePhotoDialog;
import com.selvivia.android.ui.videoprofile.VideoProfileActivity;
import com.selvivia.android.ui.widget.SnakeLoadingView;
import com.selvivia.android.utils.CameraFilePathHelper;
import com.selvivia.android.utils.SharedPrefsManager;


import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import stubserver.ApiServer;

/**
 * Profiles against the replacement server: one's own (the home screen's profile button, and the
 * profile screen ProfileActivity.launch opens), its photo and sound, sharing it; and another
 * user's, opened as a tap on that user opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {

    /**
     * Fetched once before the tests, then used to seed data and to read back what the app changed.
     */
    private static ApiServer server;

    @BeforeClass
    public static void startServer() {
        server = TestServer.get();
    }

    @Before
    public void enableTaps() {
        TestServer.enableTaps();
    }

    /** As on a phone: shared storage is mounted. */
    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void ownProfileShowsPostsPrivatePostsLikesPartiesAndFriends() {
        String me = TestServer.newUser("selfie");
        String pal = TestServer.newUser("pal");
        String fan = TestServer.newUser("fan");
        String shown = server.post(me, "out loud");
        String hidden = server.post(me, "just me", true, null);
        String liked = server.post(pal, "nice one");
        server.like(me, liked);
        server.roomPost(me, server.createRoom(me, "Roof party", false), "cheers");
        server.follow(me, pal);
        server.follow(fan, me);

        // The same six checks run on both screens, each screen built fresh from its supplier
        // inside the loop.
        for (Supplier<Activity> screen : List.<Supplier<Activity>>of(() -> openOwn(me), () -> openProfileScreen(me))) {
            Activity profile = screen.get();
            showsInGrid(profile, R.id.btn_posts, PhotoA::getSlug, shown);
            showsInGrid(profile, R.id.btn_private_posts, PhotoA::getSlug, hidden);
            showsInGrid(profile, R.id.btn_likes, PhotoA::getSlug, liked);
            showsInGrid(profile, R.id.btn_parties, PhotoA::getTag, "Roof party");
            showsInGrid(profile, R.id.btn_friends, PhotoA::getTag, pal);
            showsInGrid(profile, R.id.btn_followers, PhotoA::getTag, fan);
        }
    }

    @Test
    public void aPostBecomesTheProfilePhoto() {
        String me = TestServer.newUser("poser");
        String slug = server.post(me, "my best side");
        TestServer.signInAs(me);
        Activity main = AppHost.launch();

        // As the feed shows it when "make profile photo" is chosen on one's own post.
        UpdateProfilePhotoDialog.newInstance(server.photoId(slug), server.userId(me), "best-side.webp")
                .show(main.getFragmentManager(), "");
        // Settling lets the dialog be created before it is found by the empty tag it was shown
        // under and its confirm button is tapped.
        settled();
        ((DialogFragment) main.getFragmentManager().findFragmentByTag("")).getDialog()
                .findViewById(R.id.confirm_dialog__positive).performClick();
        TestServer.idleUntil(() -> "best-side.webp".equals(SharedPrefsManager.getInstance(main).getWebPUrl()));
        assertTrue(server.userJson(me).contains(slug));
    }

    @Test
    public void aPictureFromTheCameraBecomesTheProfilePhoto() throws Exception {
        TestServer.signInAs(TestServer.newUser("snapper"));
        SharedPrefsManager prefs = SharedPrefsManager.getInstance(App.getInstance());
        String before = prefs.getAvatarSlug();
        File strip = new File(App.getInstance().getCacheDir(), "profile_strip.jpg");
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 'p', 'i', 'c', (byte) 0xFF, (byte) 0xD9};
        Files.write(strip.toPath(), jpeg);

        // The intent the camera's profile mode hands on (GenerateJpegFileTask).
        Intent upload = new Intent(App.getInstance(), ProfilePhotoUploadSvc.class)
                .putExtra(ProfilePhotoUploadSvc.EXTRA_FILE_PATH, strip.getPath())
                .putExtra(ProfilePhotoUploadSvc.EXTRA_SOURCE_TYPE, 3);
        // Builds the service and runs one start command with flags 0 and start id 1; the work it
        // starts is then awaited by polling prefs.
        Robolectric.buildService(ProfilePhotoUploadSvc.class, upload).create().startCommand(0, 1);
        TestServer.idleUntil(() -> !prefs.getAvatarSlug().equals(before));
        assertArrayEquals(jpeg, server.uploadedPicture(prefs.getAvatarSlug()));
        assertTrue(server.userJson(prefs.getUserName()).contains(prefs.getAvatarSlug()));
    }

    @Test
    public void recordAndUploadTheProfileSound() throws Exception {
        String me = TestServer.newUser("singer");
        VideoProfileActivity profile = openOwn(me);
        File recording = CameraFilePathHelper.getAudioRecordingFile(profile, "audio_recording", ".m4a");
        // Registers media info for the recording's path, giving the shadow media player a 3000 ms
        // duration for it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));

        tap(profile, R.id.record_button);
        tap(profile, R.id.ball2);
        // What the microphone gives the recorder's file.
        byte[] sound = "m4a sound of the singer".getBytes(StandardCharsets.UTF_8);
        Files.write(recording.toPath(), sound);
        tap(profile, R.id.ball2);
        tap(profile, R.id.upload_button);

        TestServer.idleUntil(() -> settled(profile.findViewById(R.id.record_view).getVisibility() == View.GONE));
        assertArrayEquals(sound, server.profileAudio(me));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shareTheProfileAsAVideo() throws Exception {
        String me = TestServer.newUser("director");
        server.post(me, "scene one");
        server.post(me, "scene two");
        VideoProfileActivity profile = openOwn(me);
        // The video is made of the slideshow's posts (after the avatar): wait until both are in.
        ViewPager slides = profile.findViewById(R.id.video_profile_pager);
        TestServer.idleUntil(() -> settled(slides.getAdapter().getCount() == 3));

        tap(profile, R.id.share_button);
        tap(profile, R.id.thirty_second_button);
        View saving = profile.findViewById(R.id.saving_video_progress_view);
        assertEquals(View.VISIBLE, saving.getVisibility());
        TestServer.idleUntil(() -> settled(saving.getVisibility() == View.GONE));
        File video = new CameraFilePathHelper(profile).getVideoMediaFile("profile");
        assertEquals("vide", MovieCreator.build(video.getPath()).getTracks().get(0).getHandler());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shareTheProfileAsABrandedGif() throws Exception {
        // Registers a text-sharing target first, so the share flow has an app to offer.
        installMessagingApp();
        TestServer.signInAs(TestServer.newUser("brand"));
        FindFriendsActivity friends = Robolectric.buildActivity(FindFriendsActivity.class,
                new Intent(App.getInstance(), FindFriendsActivity.class)).setup().get();
        tap(friends, R.id.btnProfileShare);
        ShareProfileActivity share = Robolectric.buildActivity(ShareProfileActivity.class,
                shadowOf(friends).getNextStartedActivity()).setup().get();
        // The share screen is built from the intent the find-friends share button started, and the
        // wait ends when its brand avatar has loaded.
        TestServer.idleUntil(() -> settled(share.findViewById(R.id.brand_avatar_progress).getVisibility() == View.GONE));

        tap(share, R.id.share_profile_button);
        TestServer.idleUntil(() -> settled(share.findViewById(R.id.gif_creation_loading).getVisibility() == View.GONE));
        String slug = SharedPrefsManager.getInstance(share).getAvatarSlug();
        File gif = new CameraFilePathHelper(share).getAnimatedGifFile(slug, false);
        // The GIF is read from the path made from the avatar slug, and its first four bytes must
        // spell "GIF8". A dialog must then be left showing.
        assertEquals("GIF8", new String(Files.readAllBytes(gif.toPath()), 0, 4, StandardCharsets.US_ASCII));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theLoadingSnakeIsDrawnAlongTheTop() {
        // Drawing the snake's parent, not the snake alone, puts the snake at its real place in the
        // bitmap. So the pixel read, 10 right of its left edge and 1 below its top, adds getLeft
        // and getTop and must be hyper_green.
        VideoProfileActivity profile = open(TestServer.newUser("waiter"), TestServer.newUser("star"));
        SnakeLoadingView snake = profile.findViewById(R.id.snake_loading_view);
        View screen = (View) snake.getParent();

        snake.start(); // as the profile starts it when its screen is made
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        assertEquals(profile.getResources().getColor(R.color.hyper_green), shot.getPixel(snake.getLeft() + 10, snake.getTop() + 1));
    }

    @Test
    public void followThenUnfollowFromTheMenu() {
        String me = TestServer.newUser("fan");
        String idol = TestServer.newUser("idol");
        VideoProfileActivity profile = open(me, idol);

        tap(profile, R.id.follow_button);
        TestServer.idleUntil(() -> server.isFollowing(me, idol));
        assertEquals(View.GONE, profile.findViewById(R.id.follow_button_container).getVisibility());

        tap(profile, R.id.more_button);
        tap(profile, R.id.unfollow_button);
        TestServer.idleUntil(() -> !server.isFollowing(me, idol));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.follow_button_container).getVisibility());
    }

    @Test
    public void blockThenUnblockFromTheMenu() {
        String me = TestServer.newUser("blocker");
        String pest = TestServer.newUser("pest");
        VideoProfileActivity profile = open(me, pest);
        TextView block = profile.findViewById(R.id.block_btn);

        tap(profile, R.id.more_button);
        tap(profile, R.id.block_btn);
        TestServer.idleUntil(() -> block.getText().toString().equals("UNBLOCK"));
        assertTrue(server.isBlocking(me, pest));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.blocked_layout).getVisibility());

        tap(profile, R.id.more_button);
        tap(profile, R.id.block_btn);
        TestServer.idleUntil(() -> block.getText().toString().equals("BLOCK"));
        assertFalse(server.isBlocking(me, pest));
        assertEquals(View.GONE, profile.findViewById(R.id.blocked_layout).getVisibility());
    }

    @Test
    public void shakingThePhoneOffersATouchThatReachesTheUser() {
        // The accelerometer is added to the shadow sensor manager before the profile opens, so the
        // profile finds one to listen to.
        SensorManager sensors = (SensorManager) App.getInstance().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        String me = TestServer.newUser("shaker");
        String crush = TestServer.newUser("crush");
        VideoProfileActivity profile = open(me, crush);

        // Four shakes: 300 ms of strong movement each, 100 ms apart.
        for (long t = 0; t < 4 * 400; t += 50) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {20, 0, 0})
                    .setTimestamp((t + t / 300 * 100) * 1_000_000).build());
        }
        settled();
        // The offer is the dialog fragment tagged SHAKE_FRAGMENT. Its text must name the other
        // user upper-cased, and confirming it must record exactly one touch from the shaker to
        // them on the server.
        DialogFragment offer = (DialogFragment) profile.getFragmentManager().findFragmentByTag("SHAKE_FRAGMENT");
        assertTrue(AppHost.texts(offer.getDialog().getWindow().getDecorView())
                .contains("You found " + crush.toUpperCase() + "'s secret!"));
        offer.getDialog().findViewById(R.id.confirm_dialog__positive).performClick();
        TestServer.idleUntil(() -> server.touches(me, crush) == 1);
    }

    /** Taps the grid's button; waits until its cells show these, once the server's page is in. */
    private static void showsInGrid(Activity profile, int button, Function<PhotoA, String> shown, String... expected) {
        ListView list = profile.findViewById(R.id.listview_posts);
        ArrayAdapter<?> cells = (ArrayAdapter<?>) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        profile.findViewById(button).performClick();
        try {
            TestServer.idleUntil(() -> settled(cells(cells, shown).equals(List.of(expected))));
        } catch (AssertionError timedOut) {
            assertEquals(List.of(expected), cells(cells, shown));
        }
    }

    /**
     * Each adapter item is a row of up to three cells, read left to right and row by row. Empty
     * slots come back null and are skipped, so a last row holding one photo adds one value.
     */
    private static List<String> cells(ArrayAdapter<?> cells, Function<PhotoA, String> shown) {
        List<String> found = new ArrayList<>();
        for (int i = 0; i < cells.getCount(); i++) {
            for (int j = 0; j < 3; j++) {
                PhotoA cell = (PhotoA) ((PhotoResultContainer<?>) cells.getItem(i)).getSearchResultForIndex(j);
                if (cell != null) {
                    found.add(shown.apply(cell));
                }
            }
        }
        return found;
    }

    /** Signs in and opens the home screen's profile button. */
    private static VideoProfileActivity openOwn(String me) {
        TestServer.signInAs(me);
        Activity main = AppHost.launch();
        tap(main, R.id.btnProfile);
        return shown(Robolectric.buildActivity(VideoProfileActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get(), me);
    }

    /** Opens the profile screen with the intent ProfileActivity.launch sends (NotificationManager.launchProfile). */
    private static Activity openProfileScreen(String me) {
        Activity origin = Robolectric.buildActivity(Activity.class).setup().get();
        ProfileActivity.launch(origin, server.userId(me), me, null, null);
        return Robolectric.buildActivity(ProfileActivity.class, shadowOf(origin).getNextStartedActivity()).setup().get();
    }

    /** Signs in as the viewer and opens the user's profile as a tap on that user does. */
    private static VideoProfileActivity open(String viewer, String username) {
        TestServer.signInAs(viewer);
        Activity origin = Robolectric.buildActivity(Activity.class).setup().get();
        VideoProfileActivity.launch(origin, server.userId(username), username, null, "Search");
        return shown(Robolectric.buildActivity(VideoProfileActivity.class,
                shadowOf(origin).getNextStartedActivity()).setup().get(), username);
    }

    /** Waits until the profile has loaded and shows the user's name. */
    private static VideoProfileActivity shown(VideoProfileActivity profile, String username) {
        // Both must hold at once: the info layout is fully opaque, and it shows the user's name
        // upper-cased.
        View info = profile.findViewById(R.id.info_layout);
        TestServer.idleUntil(() -> settled(info.getAlpha() == 1 && AppHost.texts(info).contains(username.toUpperCase())));
        return profile;
    }

    /** A messaging app on the phone: a target for shared text. */
    private static void installMessagingApp() {
        // Registers one activity, labelled Messages, as resolving ACTION_SEND with text/plain, so
        // a package manager query for text share targets returns it.
        ResolveInfo messages = new ResolveInfo();
        messages.activityInfo = new ActivityInfo();
        messages.activityInfo.packageName = "com.example.messages";
        messages.activityInfo.name = "com.example.messages.Send";
        messages.activityInfo.applicationInfo = new ApplicationInfo();
        messages.nonLocalizedLabel = "Messages";
        shadowOf(App.getInstance().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), messages);
    }

    /** A tap, then the frame after it (the app's click listeners take one tap a frame). */
    private static void tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
        settled();
    }
}
