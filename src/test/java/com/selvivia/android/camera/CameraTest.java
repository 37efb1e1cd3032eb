/*
 * Drives the camera screen and the screens and services after it end to end under Robolectric, at
 * a fixed screen size with native graphics. Each test signs a fresh server user in and opens the
 * camera through openCamera. That path goes through the feed, runs the remote-filter fetch and
 * waits for the microphone shadow to record. capture then feeds preview frames until the screen
 * leaves state 0 and a stored draft has an audio path. Services the app starts are picked off the
 * queue and run by runService. Every opened screen is kept in OPENED and torn down after each
 * test, so one test's screens never see the next test's events.
 */
package com.selvivia.android.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.MemoryDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.camera.filter.FilterBlendManager;
import com.selvivia.android.constant.GlobalConstants;
import com.selvivia.android.host.AppHost;
import com.selvivia.android.model.SelviviaDraft;
import com.selvivia.android.gesture.cream.FSActivity;
import com.selvivia.android.service.DownloadAllDraftsService;
import com.selvivia.android.service.FetchRemoteFiltersService;
import com.selvivia.android.service.GifDownloadService;
import com.selvivia.android.service.PhotoUploadSvc;
import com.selvivia.android.service.ProfilePhotoUploadSvc;
import com.selvivia.android.service.ReanimateFSService;
import com.selvivia.android.service.VideoDownloadService;
import com.selvivia.android.testsupport.JpegEncoder;
import com.selvivia.android.testsupport.Lens;
import com.selvivia.android.testsupport.Screens;
import com.selvivia.android.testsupport.TestServer;
import com.selvivia.android.ui.activity.DownloadAllDraftsActivity;
import com.selvivia.android.ui.activity.MainActivity;
import com.selvivia.android.utils.SharedPrefsManager;
import com.selvivia.android.utils.TXTRenderingUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The camera and what follows it: capture of a strip with its sound, the secret menu,
 * stabilization, drafts, filters and text, posting, the profile photo, saving drafts and the filter
 * store; driven through the screens' own views, with Robolectric's camera, microphone and keyboard
 * standing in for the phone's, and the services run as Android runs them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = {CameraTest.Microphone.class, Lens.class, CameraTest.Keyboard.class, JpegEncoder.class})
public class CameraTest {

    @BeforeClass
    public static void startServer() {
        // Fetches the shared test server once, before any test runs, so it is in place before the
        // first screen uses it.
        TestServer.get();
    }

    /** The screens a test opened; closed after it, so none of them hears the next test's events. */
    private static final List<ActivityController<?>> OPENED = new java.util.ArrayList<>();

    @After
    public void closeScreens() {
        // Each screen goes through pause, stop and destroy in the order Android uses.
        for (ActivityController<?> screen : OPENED) {
            screen.pause().stop().destroy();
        }
        // Clearing the list means the next test starts with no screens to tear down.
        OPENED.clear();
    }

    private static <T extends android.app.Activity> T open(Class<T> type, Intent intent) {
        // setup runs the activity through create, start, resume and visible with the given intent;
        // the controller is kept for teardown and the live activity is returned.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        OPENED.add(screen);
        return screen.get();
    }

    @Before
    public void soundsPlay() {
        TestServer.enableTaps();
        // Every media player reports a 2000 ms duration with no preparation delay for any source,
        // so sounds the screens play have a length without a real file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    @Test
    public void captureMakesADraftWithItsSound() {
        TestServer.signInAs(TestServer.newUser("cam"));
        CameraActivity camera = openCamera();

        capture(camera);

        // Drafts are read back from storage rather than from the screen, so this checks what was
        // persisted: one draft whose strip and sound files both hold bytes.
        List<SelviviaDraft> drafts = DraftsDataManager.restoreDrafts(App.getInstance());
        assertEquals(1, drafts.size());
        assertTrue(new File(drafts.get(0).uploadStripFilePath).length() > 0);
        assertTrue(new File(drafts.get(0).audioFilePath).length() > 0);
        // The screen has left capture state 0, and the navigation label reads position over count.
        assertEquals(1, camera.getCurrentState());
        assertEquals("1/1", ((TextView) camera.findViewById(R.id.drafts_nav_info)).getText().toString());
    }

    @Test
    public void secretMenuSetsTheCaptureRate() {
        TestServer.signInAs(TestServer.newUser("cam"));
        CameraActivity camera = openCamera();

        // A two-finger turn on the secret frame is what brings up the hidden menu.
        twoFingerTurn(camera.findViewById(R.id.secret_frame));
        assertEquals(View.VISIBLE, camera.findViewById(R.id.secret_menu).getVisibility());
        ((SeekBar) camera.findViewById(R.id.secret_menu_slider)).setProgress(115);
        // Progress 115 reads back as 120 in the label on reopening, and the applied capture rate
        // asserted is 10f / 120, about 0.0833.
        tap(camera, R.id.secret_menu_apply);

        assertEquals(View.GONE, camera.findViewById(R.id.secret_menu).getVisibility());
        assertEquals(10f / 120, GlobalConstants.SELVIVIA_CAPTURE_FRAME_RATE, 1e-6);
        twoFingerTurn(camera.findViewById(R.id.secret_frame));
        assertEquals("120", ((TextView) camera.findViewById(R.id.secret_menu_frame_rate_label)).getText().toString());
        // Cancel closes the menu again, and a capture still completes at the new rate.
        tap(camera, R.id.secret_menu_cancel);
        capture(camera);
    }

    /**
     * Hold-still: OpenCV's stabilizer makes a stable strip of the draft (the device has four cores,
     * as the pom's test settings give it; frames hold real pixels here), the banner says it is
     * on, and a second tap goes back to the strip as taken.
     */
    @Test
    public void holdStillMakesAStableStripAndASecondTapTurnsItOff() {
        TestServer.signInAs(TestServer.newUser("cam"));
        CameraActivity camera = openCamera();
        capture(camera);

        tap(camera, R.id.stable_button);
        // Stabilizing runs off the main thread, so the test waits until the draft's stableStrip is
        // set, then drains the main looper so the banner text is posted.
        TestServer.idleUntil(() -> camera.getDrafts().get(0).stableStrip != null);
        shadowOf(Looper.getMainLooper()).idle();
        TextView banner = camera.findViewById(R.id.hold_still_progress);
        assertEquals("HOLD STILL ON", banner.getText().toString());
        // The assertion expects a height of five strip widths times 4/3, so a strip 480 wide must
        // be 5 * 480 * 4 / 3 = 3200 tall; multiplying before dividing keeps integer division from
        // truncating early.
        assertEquals(5 * camera.getDrafts().get(0).stableStrip.getWidth() * 4 / 3, camera.getDrafts().get(0).stableStrip.getHeight());

        tap(camera, R.id.stable_button);
        assertEquals("HOLD STILL OFF", banner.getText().toString());
        // A second of looper time lets the banner's background hide after the turn-off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, camera.findViewById(R.id.hold_still_progress_background).getVisibility());
    }

    /**
     * A strip that can't be read (its file gone) ends in the code's own way out: the user is told,
     * hold-still turns off, and once the strip is back a new try stabilizes it.
     */
    @Test
    public void holdStillThatFailsSaysSoAndCanBeTriedAgain() {
        TestServer.signInAs(TestServer.newUser("cam"));
        CameraActivity camera = openCamera();
        capture(camera);
        File strip = new File(camera.getDrafts().get(0).uploadStripFilePath);
        File away = new File(strip.getPath() + ".away");
        // Renaming the strip aside makes it unreadable without deleting it, so it can be put back
        // for the retry.
        assertTrue(strip.renameTo(away));

        tap(camera, R.id.stable_button);
        // The failure shows as a toast, so the wait is on the latest toast rather than a fixed
        // delay for the background work.
        TestServer.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(camera.getString(R.string.general_contact_error_message), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, camera.findViewById(R.id.hold_still_progress_background).getVisibility());
        // No stable strip is left on the draft after the failure.
        assertNull(camera.getDrafts().get(0).stableStrip);

        assertTrue(away.renameTo(strip));
        // With the file back in place, a second tap succeeds where the first failed.
        tap(camera, R.id.stable_button);
        TestServer.idleUntil(() -> camera.getDrafts().get(0).stableStrip != null);
    }

    @Test
    public void draftsComeBackOnReopenAndAreDeleted() {
        TestServer.signInAs(TestServer.newUser("cam"));
        CameraActivity camera = openCamera();
        capture(camera);
        // Going back to the camera waits for the recorder to restart before the second capture.
        backToCamera(camera);
        capture(camera);
        camera.finish();

        // Reopening restores both drafts from storage.
        CameraActivity reopened = openCamera();
        tap(reopened, R.id.draftPreviewView);
        assertEquals(1, reopened.getCurrentState());
        assertEquals("1/2", ((TextView) reopened.findViewById(R.id.drafts_nav_info)).getText().toString());
        View preview = reopened.findViewById(R.id.animatedImageFrame);
        int[] corner = new int[2];
        preview.getLocationOnScreen(corner);
        // The touch lands 30 px inside the preview's top-right corner as drawn: its left edge plus
        // width times horizontal scale, less 30; a left edge of 0, width 1000 and scale 0.5 give x
        // = 470.
        touch(reopened.findViewById(R.id.secret_frame), corner[0] + preview.getWidth() * preview.getScaleX() - 30, corner[1] + 30);

        List<SelviviaDraft> left = DraftsDataManager.restoreDrafts(App.getInstance());
        assertEquals(1, left.size());
        assertEquals("1/1", ((TextView) reopened.findViewById(R.id.drafts_nav_info)).getText().toString());
        // Deleting also removes a raw strip file in the background; one file with that prefix
        // remains, for the draft that is left.
        TestServer.idleUntil(() -> reopened.getFilesDir().list((dir, name) -> name.startsWith("selvivia_rawstrips_")).length == 1);
    }

    @Test
    public void draftsPastEachSizeAreWarnedAboutOnce() throws IOException {
        TestServer.signInAs(TestServer.newUser("cam"));
        CameraActivity camera = openCamera();
        java.io.RandomAccessFile oldDrafts = new java.io.RandomAccessFile(new File(camera.getFilesDir(), "old_drafts"), "rw");
        // setLength grows a file in the screen's files directory to 300,000,000 bytes without the
        // test writing data, pushing the drafts past 250MB.
        oldDrafts.setLength(300_000_000L);

        capture(camera);
        assertEquals("Your Drafts have exceeded 250MB", dismissWarning(camera));
        // The size estimate begins with 30, in line with the 300,000,000-byte file.
        assertTrue(((TextView) camera.findViewById(R.id.drafts_size_estimate)).getText().toString().startsWith("30"));
        backToCamera(camera);
        capture(camera);
        // A second capture while still past 250MB brings no new warning.
        assertNull(dismissWarning(camera));
        // Growing the file to 600,000,000 bytes crosses the next size, so the 500MB warning shows
        // once more.
        oldDrafts.setLength(600_000_000L);
        backToCamera(camera);
        capture(camera);
        assertEquals("Your Drafts have exceeded 500MB", dismissWarning(camera));
    }

    /** The text of the drafts warning on the screen, which is then closed; null when none shows. */
    private static String dismissWarning(CameraActivity camera) {
        // The dialog is looked up by its fragment tag; null means no warning dialog is attached.
        android.app.DialogFragment warning = (android.app.DialogFragment) camera.getFragmentManager().findFragmentByTag("DRAFT WARNING");
        if (warning == null) {
            return null;
        }
        String text = ((TextView) warning.getView().findViewById(R.id.rp_dialog_message)).getText().toString();
        warning.dismiss();
        // Idling carries out the dismissal before the caller's next step.
        shadowOf(Looper.getMainLooper()).idle();
        return text;
    }

    @Test
    public void postUploadsTheStripWithItsSoundAndShowsInTheFeed() {
        String me = TestServer.newUser("poster");
        TestServer.signInAs(me);
        CameraActivity camera = openCamera();
        capture(camera);

        // Next leads to the caption screen, where the caption is typed before posting.
        tap(camera, R.id.bNext);
        ((EditText) camera.findViewById(R.id.etCaptionText)).setText("morning strip");
        tap(camera, R.id.bPost);
        // The feed is opened with the very intent the camera started, then the upload service that
        // posting queued is run.
        MainActivity feed = open(MainActivity.class, shadowOf(camera).getNextStartedActivity());
        runService(PhotoUploadSvc.class);
        TestServer.idleUntil(() -> !TestServer.get().postsOf(me).isEmpty());

        String slug = TestServer.get().postsOf(me).get(0);
        assertTrue(TestServer.get().uploadedPicture(slug).length > 0);
        assertTrue(TestServer.get().uploadedAudio(slug).length > 0);
        // The feed shows the uploader's name in upper case followed by the caption.
        TestServer.idleUntil(() -> AppHost.texts(feed).contains(me.toUpperCase() + " morning strip"));

        String fan = TestServer.newUser("fan"); // a follower's feed has the caption from the server
        TestServer.get().follow(fan, me);
        android.app.Activity theirs = (android.app.Activity) Screens.openFeed(fan).getContext();
        TestServer.idleUntil(() -> AppHost.texts(theirs).contains(me.toUpperCase() + " morning strip"));
    }

    @Test
    public void facebookShareWithoutASignInFailsAndThePostStays() {
        String me = TestServer.newUser("poster");
        TestServer.signInAs(me);
        CameraActivity camera = openCamera();
        capture(camera);
        tap(camera, R.id.bNext);

        // This phone has no Google Play services for Facebook's SDK to bind to.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // Turning on the share switch starts the sharer's sign-in screen, which is never completed
        // here.
        camera.findViewById(R.id.sFacebook).findViewById(R.id.button).performClick();
        assertEquals("com.facebook.FacebookActivity", shadowOf(camera).getNextStartedActivity().getComponent().getClassName());
        tap(camera, R.id.bPost);
        MainActivity feed = open(MainActivity.class, shadowOf(camera).getNextStartedActivity());
        runService(PhotoUploadSvc.class);

        // The feed shows the failed-upload message in upper case, while the server still reports
        // the post as published.
        TestServer.idleUntil(() -> AppHost.texts(feed).contains(feed.getString(R.string.failed_upload).toUpperCase()));
        assertTrue(TestServer.get().isPublished(TestServer.get().postsOf(me).get(0)));
    }

    @Test
    public void remoteFilterAndTextGoOnTheStrip() throws IOException {
        // A unique filter id keeps this filter apart from others on the shared server; it carries
        // a 512x512 lookup picture and a 90x120 watermark thumbnail.
        String neon = TestServer.unique("neon");
        TestServer.get().addFilter(neon, "NEON", null, null, java.util.Map.of("lookup", png(512, 512), "watermark_thumb", png(90, 120)));
        TestServer.signInAs(TestServer.newUser("cam"));
        CameraActivity camera = openCamera();
        capture(camera);

        ViewGroup filters = camera.findViewById(R.id.filters_container);
        // Waits until the filter item exists and its image has a drawable before clicking it.
        TestServer.idleUntil(() -> filterNamed(filters, "NEON") != null
                && ((ImageView) filterNamed(filters, "NEON").findViewById(R.id.filter_image)).getDrawable() != null);
        filterNamed(filters, "NEON").performClick();
        assertEquals(View.VISIBLE, filterNamed(filters, "NEON").findViewById(R.id.filter_highlight).getVisibility());
        assertEquals(neon, camera.getSelectedFilterID());

        tap(camera, R.id.text_button);
        // Advancing the main looper 100 ms lets the text tool be shown and laid out before it is
        // drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View tool = camera.findViewById(R.id.txt_tool);
        assertEquals(View.VISIBLE, tool.getVisibility());
        // Drawing the tool once into an off-screen bitmap of its own size runs its draw pass, as a
        // real frame would, before text is typed.
        tool.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(tool.getWidth(), tool.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
        ((EditText) camera.findViewById(R.id.txt_edit_text)).append("HI");
        tap(camera, R.id.txt_apply_button);

        Intent gif = download(camera, R.id.download_gif_button);
        assertEquals(neon, gif.getStringExtra(GifDownloadService.SELECTED_FILTER));
        // The GIF intent carries the text as a list of lines; flattening joins them and trim drops
        // surrounding spaces.
        assertEquals("HI", TXTRenderingUtil.flattenText((List<List<String>>) gif.getSerializableExtra(GifDownloadService.TEXT)).trim());
    }

    @Test
    public void aMultiplyWatermarkDarkensThePictureUnderItAndItsClearPartsLeaveIt() {
        Bitmap picture = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(200, 100, 50));
        Bitmap watermark = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888); // a PNG: grey, then clear
        watermark.setPixel(0, 0, Color.rgb(128, 128, 128));

        // As BaseFilter draws a remote filter's watermark, with the paint its file name asks for.
        new Canvas(picture).drawBitmap(watermark, 0, 0, FilterBlendManager.getPaintForFilterAsset("https://h/neon-multiply.png"));

        int darkened = picture.getPixel(0, 0);
        // Multiply scales each channel by the watermark's value over 255: 200 * 128 / 255 is about
        // 100, 100 gives 50 and 50 gives 25, each within 1.
        assertEquals(100, Color.red(darkened), 1);
        assertEquals(50, Color.green(darkened), 1);
        assertEquals(25, Color.blue(darkened), 1);
        // The watermark's clear pixel leaves the picture's second pixel as it was.
        assertEquals(Color.rgb(200, 100, 50), picture.getPixel(1, 0));
    }

    /** Touches the preview's download corner and picks the format; returns the download started. */
    private static Intent download(CameraActivity camera, int format) {
        int[] corner = new int[2];
        camera.findViewById(R.id.animatedImageFrame).getLocationOnScreen(corner);
        // The touch lands 30 px inside the preview's top-left corner, which brings up the format
        // choice.
        touch(camera.findViewById(R.id.secret_frame), corner[0] + 30, corner[1] + 30);
        tap(camera, format);
        // Peeking leaves the started service on the queue, so runService can still take it.
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
    }

    /** The remote filter item with that name in the filter strip, or null. */
    private static View filterNamed(ViewGroup filters, String name) {
        for (int i = 0; i < filters.getChildCount(); i++) {
            // Children with no filter_text view are skipped.
            TextView label = filters.getChildAt(i).findViewById(R.id.filter_text);
            if (label != null && name.equals(label.getText().toString())) {
                return filters.getChildAt(i);
            }
        }
        return null;
    }

    /** A grey PNG picture, as the server's filter files are. */
    private static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Encodes an RGB image of that size to PNG bytes with the JVM's ImageIO.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    @Test
    public void newProfilePhotoReachesTheProfile() {
        String me = TestServer.newUser("face");
        TestServer.signInAs(me);
        // The picture URL from before is kept so the wait below can tell when it changes.
        String before = SharedPrefsManager.getInstance(App.getInstance()).getWebPUrl();
        CameraActivity camera = openCamera(new Intent(App.getInstance(), CameraActivity.class)
                .putExtra(CameraActivity.TAKING_PROFILE_PICTURE_KEY, true));
        capture(camera);

        tap(camera, R.id.bNext);
        // In profile-picture mode Next finishes the camera at once.
        assertTrue(camera.isFinishing());
        runService(ProfilePhotoUploadSvc.class);
        SharedPrefsManager prefs = SharedPrefsManager.getInstance(App.getInstance());
        TestServer.idleUntil(() -> !prefs.getWebPUrl().equals(before));

        // The server's user record holds the new URL, and no post was made.
        assertTrue(TestServer.get().userJson(me).contains(prefs.getWebPUrl()));
        assertTrue(TestServer.get().postsOf(me).isEmpty());
    }

    @Test
    public void draftSavesAsGifAndAsVideoAndAllDraftsSave() throws IOException {
        TestServer.signInAs(TestServer.newUser("cam"));
        CameraActivity camera = openCamera();
        capture(camera);
        SelviviaDraft draft = camera.getDrafts().get(0);

        download(camera, R.id.download_gif_button);
        runService(GifDownloadService.class);
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Selvivia/IMG_" + draft.draftID + ".gif");
        // The wait needs both the draft's downloading flag cleared and the GIF file holding bytes.
        TestServer.idleUntil(() -> !draft.downloadingInProgress && saved.length() > 0);
        download(camera, R.id.download_video_button);
        runService(VideoDownloadService.class);
        File video = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "Selvivia/selvivia_" + draft.draftID + ".mp4");
        TestServer.idleUntil(() -> !draft.downloadingInProgress);
        // Eight frames back and forth, looped for the sound's length, with the sound beside them.
        Movie movie = MovieCreator.build(video.getPath());
        // Tracks are checked by handler type, video first, then sound.
        assertEquals(List.of("vide", "soun"), movie.getTracks().stream().map(Track::getHandler).collect(Collectors.toList()));
        // The video's sample count is a whole multiple of eight.
        assertEquals(0, movie.getTracks().get(0).getSamples().size() % 8);

        // App.SHUTDOWN is true only for this tap; the screen the camera then starts is opened as
        // the save-all-drafts screen.
        App.SHUTDOWN = true;
        tap(camera, R.id.bNext);
        App.SHUTDOWN = false;
        android.app.Activity saveAll = open(DownloadAllDraftsActivity.class, shadowOf(camera).getNextStartedActivity());
        tap(saveAll, R.id.confirm_save);
        runService(DownloadAllDraftsService.class);
        TestServer.idleUntil(saveAll::isFinishing);
        File[] folders = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).listFiles((dir, name) -> name.startsWith("selvivia_drafts_"));
        // Drafts are saved into a folder under Movies whose name starts with selvivia_drafts_; the
        // first folder's first entry is this draft's MP4.
        assertEquals("selvivia_" + draft.draftID + ".mp4", folders[0].list()[0]);
    }

    @Test
    public void filterStoreRestoreFindsBillingUnavailable() {
        TestServer.signInAs(TestServer.newUser("cam"));
        CameraActivity camera = openCamera();

        tap(camera, R.id.filters_scroll_launch);
        android.app.Activity store = open(FSActivity.class, shadowOf(camera).getNextStartedActivity());
        // Earlier toasts are cleared so only the restore's toast is checked.
        ShadowToast.reset();
        tap(store, R.id.fs_restore_button);
        assertEquals(store.getString(R.string.fs_billing_unavailable), ShadowToast.getTextOfLatestToast());
        // Draining the started services shows that no reanimate service was started.
        assertFalse(startedServices().contains(ReanimateFSService.class.getName()));
    }

    /** The kinds of service the app started and no test ran yet. */
    private static List<String> startedServices() {
        List<String> names = new java.util.ArrayList<>();
        // Drains every queued started service; an intent with no component is listed by its
        // action, and String.valueOf turns a null action into the text null.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            names.add(String.valueOf(next.getComponent() == null ? next.getAction() : next.getComponent().getClassName()));
        }
        return names;
    }

    /** Runs the service of that kind the app started, as Android would. */
    private static void runService(Class<? extends android.app.IntentService> type) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent[] found = new Intent[1];
        TestServer.idleUntil(() -> {
            Intent next = shadowOf(app).getNextStartedService();
            // Intents for other services are taken off the queue and dropped; found is a one-slot
            // array because a lambda can only change state held through an effectively final
            // variable, and once set it stays set.
            found[0] = next != null && next.getComponent().getClassName().equals(type.getName()) ? next : found[0];
            return found[0] != null;
        });
        // As Android does: onStartCommand hands the intent to the service's own worker thread.
        Robolectric.buildIntentService(type, found[0]).create().get().onStartCommand(found[0], 0, 1);
    }

    /** A finger put down and lifted at one point of the view. */
    private static void touch(View view, float x, float y) {
        // Down at time 0 and up at 50 ms at the same point make a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idling then runs whatever the screen posted in answer.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Two fingers turned a quarter of a right angle on the view, as opens the secret menu. */
    private static void twoFingerTurn(View view) {
        // The first finger stays at (300, 600); the second starts 200 px to its right at (500,
        // 600) and moves to (484.8, 676.5), still about 200 px away, with the line between them
        // turned about 22.5 degrees.
        float[][] steps = {{300, 600}, {300, 600, 500, 600}, {300, 600, 484.8f, 676.5f}, {300, 600, 484.8f, 676.5f}};
        // Second-finger down and up carry pointer index 1 in the action's index bits.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)};
        for (int i = 0; i < steps.length; i++) {
            // Each step holds x, y pairs, so half its length is the pointer count: 1, 2, 2, 2.
            int count = steps[i].length / 2;
            MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
            MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
            for (int p = 0; p < count; p++) {
                properties[p] = new MotionEvent.PointerProperties();
                properties[p].id = p;
                coords[p] = new MotionEvent.PointerCoords();
                coords[p].x = steps[i][2 * p];
                coords[p].y = steps[i][2 * p + 1];
            }
            // Events are 50 ms apart, and ids 0 and 1 stay with the same finger across events.
            view.dispatchTouchEvent(MotionEvent.obtain(0, i * 50, actions[i], count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the camera from the feed's camera tab, on a phone with two cameras and its storage. */
    static CameraActivity openCamera() {
        return openCamera(null);
    }

    /** Opens the camera from the feed's camera tab, or with the intent another screen sends. */
    static CameraActivity openCamera(Intent from) {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        // Camera 0 faces back mounted at 90 degrees and camera 1 faces front at 270, as the camera
        // shadow reports them.
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        // External storage reports mounted, where the downloads and saved drafts are later found.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity main = open(MainActivity.class, null);
        runService(FetchRemoteFiltersService.class);
        // The camera tab is clicked only after the fetched filters JSON is saved.
        TestServer.idleUntil(() -> SharedPrefsManager.getInstance(main).getFiltersJson() != null);
        main.findViewById(R.id.tab_camera).performClick();
        // With no intent given, the camera opens with whatever the camera tab started.
        Intent intent = from != null ? from : shadowOf(main).getNextStartedActivity();
        CameraActivity camera = open(CameraActivity.class, intent);
        TextureView texture = (TextureView) ((android.view.ViewGroup) camera.findViewById(R.id.camera_preview)).getChildAt(0);
        // The texture's listener is told by hand that a 480x640 surface exists; the wait below
        // then depends on the screen starting its recorder.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 480, 640);
        // recording is reset first so the wait ends only on a recording started by this screen.
        Microphone.recording = null;
        TestServer.idleUntil(() -> Microphone.recording != null);
        return camera;
    }

    /** Presses the shutter and lets the camera deliver its five frames; waits for the draft. */
    static void capture(CameraActivity camera) {
        // The draft count before the shutter is kept so the wait can tell a new draft was stored.
        int before = DraftsDataManager.restoreDrafts(App.getInstance()).size();
        tap(camera, R.id.ibCapture);
        Camera.Size size = Lens.current.getParameters().getPreviewSize();
        // Frames go in with an offset rising by 3 until the screen leaves state 0 or the offset
        // reaches 600, at most 200 frames; each is followed by an idle and a real 30 ms sleep so
        // work on other threads gets time.
        for (int shift = 0; camera.getCurrentState() == 0 && shift < 600; shift += 3) {
            shadowOf(Lens.current).invokePreviewCallback(Lens.frame(size.width, size.height, shift));
            shadowOf(Looper.getMainLooper()).idle();
            sleep(30);
        }
        // The capture counts as done only once the count has grown and the first restored draft
        // has an audio path.
        TestServer.idleUntil(() -> DraftsDataManager.restoreDrafts(App.getInstance()).size() > before
                && DraftsDataManager.restoreDrafts(App.getInstance()).get(0).audioFilePath != null);
        // Two seconds of looper time let the screen finish what it posted after storing the draft.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Back from the filter screen to the camera, once its microphone records again for the next strip. */
    private static void backToCamera(CameraActivity camera) {
        // Reset so the wait ends only when the recorder starts again for the next strip.
        Microphone.recording = null;
        camera.onBackPressed();
        TestServer.idleUntil(() -> Microphone.recording != null);
    }

    /** A tap on the view, then the screen's answer to it. */
    static void tap(android.app.Activity screen, int id) {
        screen.findViewById(id).performClick();
        // Idling runs the screen's answer to the click before the test looks at it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt fails the test instead of being swallowed.
            throw new AssertionError(e);
        }
    }

    /** The phone's keyboard: while it is up, a screen sees only its part above it. */
    @Implements(android.widget.RelativeLayout.class)
    public static class Keyboard extends ShadowViewGroup {
        @Implementation
        @Override
        protected void getWindowVisibleDisplayFrame(android.graphics.Rect frame) {
            super.getWindowVisibleDisplayFrame(frame);
            android.view.inputmethod.InputMethodManager keyboard =
                    RuntimeEnvironment.getApplication().getSystemService(android.view.inputmethod.InputMethodManager.class);
            if (shadowOf(keyboard).isSoftInputVisible()) {
                // While the soft keyboard shows, the visible frame's bottom moves up by two fifths
                // of its height: on this 1920 px tall screen that is 768 px. It applies to every
                // RelativeLayout.
                frame.bottom -= frame.height() * 2 / 5;
            }
        }
    }

    /** The device's microphone: what the recorder records is a short AAC sound. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        /**
         * Path of the last file the recorder started writing; tests set it to null and wait for it
         * to be set again.
         */
        static String recording;

        @Implementation
        @Override
        protected void start() {
            super.start();
            // The sound is wrapped as an AAC track in an MP4 container and written to the
            // recorder's output file.
            try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
                Movie movie = new Movie();
                movie.addTrack(new AACTrackImpl(new MemoryDataSourceImpl(silence())));
                Container mp4 = new DefaultMp4Builder().build(movie);
                mp4.writeContainer(out.getChannel());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            // The path is set only after the file is complete, so a waiting test finds a whole MP4
            // there.
            recording = getOutputPath();
        }

        /** Two seconds of silent mono AAC-LC at 44.1 kHz, as ADTS frames. */
        private static byte[] silence() {
            byte[] frame = {0x21, 0x10, 0x04, 0x60, (byte) 0x8c, 0x1c};
            // Each header carries the whole frame's length, 7 + 6 = 13, split over three bytes: 13
            // >> 11 gives 0, 13 >> 3 gives 1 and (13 & 7) << 5 gives 160.
            int length = 7 + frame.length;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int i = 0; i < 86; i++) {
                out.write(new byte[]{(byte) 0xff, (byte) 0xf1, 0x50, (byte) (0x40 | (length >> 11)),
                        (byte) (length >> 3), (byte) (((length & 7) << 5) | 0x1f), (byte) 0xfc}, 0, 7);
                out.write(frame, 0, frame.length);
            }
            return out.toByteArray();
        }
    }
}
