/*
 * Drives the party screens end to end under Robolectric against one in-process ApiServer. Each
 * test creates fresh users and a room on the server and signs in. It opens the party from the
 * parties tab through openParty, then acts through taps or hand-built touch events. It checks both
 * the views and the server's own record of members and photos. Work the app posts to the main
 * looper runs only when a test idles it, so every wait goes through TestServer.idleUntil or an
 * explicit idle, and settle idles once more after each test.
 */
package com.selvivia.android.parties;

import static com.selvivia.android.host.AppHost.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.selvivia.android.R;
import com.selvivia.android.host.AppHost;
import com.selvivia.android.model.PhotoA;
import com.selvivia.android.model.server.responses.PartyCover;
import com.selvivia.android.testsupport.JpegEncoder;
import com.selvivia.android.testsupport.Lens;
import com.selvivia.android.testsupport.TestServer;
import com.selvivia.android.ui.activity.PartyDetailActivity;
import com.selvivia.android.ui.videoprofile.VideoProfileActivity;
import com.selvivia.android.utils.YouData.PartiesDataManager;
import com.selvivia.android.utils.YouData.YouFragmentDataManager;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.ApiServer;

/** A party opened from the parties tab: its photos, joining, posting, deleting, members and invitations. */
@RunWith(RobolectricTestRunner.class)
public class PartyViewerTest {

    @BeforeClass
    public static void startServer() {
        // Reaching the server before any test runs means it is set up before the first test signs
        // in or opens a screen.
        TestServer.get();
    }

    /** Runs what the last tap posted: ButterKnife takes no tap until its re-enabling post has run. */
    @After
    public void settle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aMemberBrowsesThePartysPhotos() {
        ApiServer s = TestServer.get();
        String me = TestServer.newUser("guest");
        String host = TestServer.newUser("host");
        long party = s.createRoom(host, "DISCO", false);
        // Joining before the screen opens makes this user a member from the start, which is why
        // the join button container is expected to be GONE below.
        s.joinRoom(me, party);
        for (String caption : new String[] {"one", "two", "three"}) {
            s.roomPost(host, party, caption);
        }

        PartyViewerActivity viewer = openParty(me, "DISCO");
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.party_pager);
        // The adapter count reaches 3 only once the room's three posts have come from the server;
        // checking earlier would read an empty pager.
        TestServer.idleUntil(() -> pager.getAdapter().getCount() == 3);
        // The slideshow pauses on a page whose image has not come yet: the first two come first.
        PartyPagerAdapter photos = (PartyPagerAdapter) pager.getAdapter();
        // Two pages are built and both images are in, so the slideshow has nothing to pause on for
        // its first two steps.
        TestServer.idleUntil(() -> pager.getChildCount() == 2 && photos.isItemLoaded(0) && photos.isItemLoaded(1));
        assertEquals("DISCO", ((TextView) viewer.findViewById(R.id.active_title)).getText().toString());
        assertEquals(View.GONE, viewer.findViewById(R.id.join_button_container).getVisibility());
        for (int page = 1; page <= 2; page++) {
            // Each 1250 ms of looper time moves the slideshow exactly one page, as the assertion
            // shows: page 0 to 1, then 1 to 2.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1250));
            assertEquals(page, pager.getCurrentItem());
        }

        // Only built pages are searched; the page whose tag reads the host's name in upper case is
        // the one tapped.
        for (int i = 0; i < pager.getChildCount(); i++) {
            TextView tag = (TextView) pager.getChildAt(i).findViewById(R.id.party_tag);
            if (tag.getText().toString().equals(host.toUpperCase())) {
                tag.performClick();
            }
        }
        Intent profile = shadowOf(viewer).getNextStartedActivity();
        // The default of 0 makes a missing extra fail the comparison instead of passing by
        // accident.
        assertEquals(s.userId(host), profile.getLongExtra("USER_ID_KEY", 0));
    }

    @Test
    public void anInvitedUserJoinsTheParty() {
        ApiServer s = TestServer.get();
        String me = TestServer.newUser("guest");
        String host = TestServer.newUser("host");
        long party = s.createRoom(host, "PICNIC", true);
        s.roomPost(host, party, "blanket");
        // The user is invited but has not joined, so the join button shows and the camera preview
        // stays hidden until joining.
        s.invite(host, party, me);

        PartyViewerActivity viewer = openParty(me, "PICNIC");
        View previewLayout = viewer.findViewById(R.id.previewLayout);
        assertEquals(View.GONE, previewLayout.getVisibility());
        viewer.findViewById(R.id.join_button).performClick();
        // The join container hiding marks that the server's answer has been handled, so the checks
        // below see the final state.
        TestServer.idleUntil(() -> viewer.findViewById(R.id.join_button_container).getVisibility() == View.GONE);

        // Status 1 is what the server holds for a member once joining has gone through.
        assertEquals(1, s.memberStatus(party, me));
        assertEquals(View.VISIBLE, previewLayout.getVisibility());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.active_text_area).getVisibility());
    }

    @Test
    public void theHostSeesThePartysPeopleAndGoesOnToInvite() {
        ApiServer s = TestServer.get();
        String me = TestServer.newUser("host");
        String ann = TestServer.newUser("ann");
        String bob = TestServer.newUser("bob");
        long party = s.createRoom(me, "GALA", false);
        s.joinRoom(ann, party);
        s.invite(me, party, bob);

        PartyViewerActivity viewer = openParty(me, "GALA");
        // The invite button on the party screen opens the member list, not the invite screen
        // itself.
        viewer.findViewById(R.id.invite_button).performClick();
        PartyMemberActivity people = Robolectric.buildActivity(PartyMemberActivity.class,
                shadowOf(viewer).getNextStartedActivity()).setup().get();
        // Bob is only invited, so his name appearing shows the pending invitations have also
        // loaded.
        TestServer.idleUntil(() -> texts(people).contains(bob));
        // Three names are listed but the count says 2: ann and the host are members, while bob,
        // only invited, is listed yet not counted.
        assertEquals(List.of("GALA", "2 MEMBERS", ann, bob, me, "Invite friends"), texts(people));

        people.findViewById(R.id.invite_button).performClick();
        // From the member list the host's invite button goes on to the invite screen.
        assertEquals(PartyInviteActivity.class.getName(),
                shadowOf(people).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aGuestSeesThePeopleButIsNotOfferedInviting() {
        ApiServer s = TestServer.get();
        String me = TestServer.newUser("guest");
        String host = TestServer.newUser("host");
        long party = s.createRoom(host, "SPA", true);
        s.joinRoom(me, party);

        PartyViewerActivity viewer = openParty(me, "SPA");
        viewer.findViewById(R.id.invite_button).performClick();
        PartyMemberActivity people = Robolectric.buildActivity(PartyMemberActivity.class,
                shadowOf(viewer).getNextStartedActivity()).setup().get();
        TestServer.idleUntil(() -> texts(people).containsAll(List.of(host, me)));

        // A guest gets no invite button on the member list, and line up with nothing being started
        // from it.
        assertEquals(View.GONE, people.findViewById(R.id.invite_button).getVisibility());
        assertEquals(null, shadowOf(people).getNextStartedActivity());
    }

    @Test
    public void aLoneHostInvitesAFriendFoundByName() {
        ApiServer s = TestServer.get();
        String me = TestServer.newUser("host");
        String zoe = TestServer.newUser("zoe");
        String zed = TestServer.newUser("zed");
        // The invite screen offers the people the host follows, so following both puts zoe and zed
        // on it.
        s.follow(me, zoe);
        s.follow(me, zed);
        long party = s.createRoom(me, "BRUNCH", true);

        PartyViewerActivity viewer = openParty(me, "BRUNCH");
        viewer.findViewById(R.id.invite_button).performClick();
        Activity people = Robolectric.buildActivity(PartyMemberActivity.class,
                shadowOf(viewer).getNextStartedActivity()).setup().get();
        PartyInviteActivity invite = Robolectric.buildActivity(PartyInviteActivity.class,
                shadowOf(people).getNextStartedActivity()).setup().get();
        TestServer.idleUntil(() -> texts(invite).containsAll(List.of(zoe, zed)));

        ((EditText) invite.findViewById(R.id.invite_edit_text)).setText(zed);
        // Typing zed's name filters the list until zoe drops out; the filter runs asynchronously,
        // hence the wait.
        TestServer.idleUntil(() -> !texts(invite).contains(zoe));
        View send = invite.findViewById(R.id.send_invitations_button_container);
        // The send bar stays hidden until at least one person has been picked.
        assertEquals(View.GONE, send.getVisibility());
        RecyclerView list = (RecyclerView) invite.findViewById(R.id.people_list);
        // After filtering, the first row is zed's, the only match.
        list.getChildAt(0).findViewById(R.id.addButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, send.getVisibility());
        // Zoe is listed again once zed has been picked.
        assertTrue(texts(invite).contains(zoe));
        invite.findViewById(R.id.send_invitations_button).performClick();
        // The invite screen finishes itself once the invitations have gone out, which is what the
        // wait looks for.
        TestServer.idleUntil(invite::isFinishing);

        // Zed, invited but not joined, is at status 0; zoe, never invited, is at -1.
        assertEquals(0, s.memberStatus(party, zed));
        assertEquals(-1, s.memberStatus(party, zoe));
    }

    @Test
    public void aMemberDeletesTheirOwnPhoto() {
        ApiServer s = TestServer.get();
        String me = TestServer.newUser("guest");
        String host = TestServer.newUser("host");
        long party = s.createRoom(host, "DINNER", false);
        s.joinRoom(me, party);
        String mine = s.roomPost(me, party, "soup");
        s.roomPost(host, party, "cake");

        PartyViewerActivity viewer = openParty(me, "DINNER");
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.party_pager);
        TestServer.idleUntil(() -> pager.getAdapter().getCount() == 2);
        View delete = viewer.findViewById(R.id.delete_image_button);
        // The delete button is hidden until the pager is tapped, and it is only checked on the
        // member's own photo here.
        assertEquals(View.GONE, delete.getVisibility());
        tap(pager);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();

        // The wait is on the server's record, so the UI assertions below run after the delete has
        // gone through.
        TestServer.idleUntil(() -> !s.isPublished(mine));
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals(1, s.roomPhotos(party).size());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void aMemberPostsAText() {
        ApiServer s = TestServer.get();
        String me = TestServer.newUser("guest");
        String host = TestServer.newUser("host");
        long party = s.createRoom(host, "KARAOKE", false);
        s.joinRoom(me, party);
        s.roomPost(host, party, "mic");

        ActivityController<PartyViewerActivity> screen = openPartyScreen(me, "KARAOKE");
        PartyViewerActivity viewer = screen.get();
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.party_pager);
        TestServer.idleUntil(() -> pager.getAdapter().getCount() == 1);
        screen.pause().resume(); // away and back, to the people screen say, before posting
        // A long press on the camera preview brings up the posting options, among them the text
        // option.
        longPress(viewer.findViewById(R.id.previewLayout));
        viewer.findViewById(R.id.txt_camera_option).performClick();
        showKeyboardAndDraw(viewer);
        ((EditText) viewer.findViewById(R.id.txt_edit_text)).append("SING");
        // The typed text reaches the viewer through posted work, so the looper is idled before
        // applying.
        shadowOf(Looper.getMainLooper()).idle();
        viewer.findViewById(R.id.txt_apply_button).performClick();

        TestServer.idleUntil(() -> s.roomPhotos(party).size() == 2);
        // The new post comes after the host's, at index 1.
        String slug = s.roomPhotos(party).get(1);
        // The room's cover takes the caption of the text just posted.
        assertEquals("SING", room(party, me).cover.caption);
        // The text post is uploaded as an image whose decoded height is 5000 pixels.
        assertEquals(5000, BitmapFactory.decodeByteArray(s.uploadedPicture(slug), 0, s.uploadedPicture(slug).length).getHeight());
        assertEquals(2, pager.getAdapter().getCount());
        // Upload bars are shown while a post is sending, so none visible means the upload finished
        // on screen too.
        TestServer.idleUntil(() -> uploadBarsShown(pager) == 0);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = {Lens.class, JpegEncoder.class})
    public void aMemberPostsAPhotoFromTheCamera() {
        ApiServer s = TestServer.get();
        String me = TestServer.newUser("guest");
        String host = TestServer.newUser("host");
        long party = s.createRoom(host, "BBQ", false);
        s.joinRoom(me, party);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registering one back-facing camera at id 0 gives the viewer a camera to open.
        ShadowCamera.addCameraInfo(0, back);
        // Lens.current is static, so it is cleared here; the wait below then sees the camera this
        // test opens, not one left by an earlier test.
        Lens.current = null;

        PartyViewerActivity viewer = openParty(me, "BBQ");
        // Robolectric never makes the preview's surface available by itself; the TextureView's
        // listener is called by hand with a 480 by 640 size, which is what leads the viewer to
        // open the camera.
        ViewGroup preview = (ViewGroup) viewer.findViewById(R.id.previewLayout);
        ((TextureView) preview.getChildAt(0)).getSurfaceTextureListener()
                .onSurfaceTextureAvailable(new SurfaceTexture(0), 480, 640);
        TestServer.idleUntil(() -> Lens.current != null);
        // A tap on the preview starts the capture that the following frames feed.
        tap(preview);
        Camera.Size size = Lens.current.getParameters().getPreviewSize();
        // Five preview frames go in, each built with a different value (0, 10, 20, 30, 40) from
        // Lens.frame.
        for (int i = 0; i < 5; i++) {
            shadowOf(Lens.current).invokePreviewCallback(Lens.frame(size.width, size.height, 10 * i));
            // Thread.sleep passes real time while the looper clock stands still, so code that
            // reads real time sees 260 ms between frames.
            sleep(260);
        }

        TestServer.idleUntil(() -> s.roomPhotos(party).size() == 1);
        byte[] jpeg = s.uploadedPicture(s.roomPhotos(party).get(0));
        Bitmap strip = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The frames come back as a single upload 750 pixels wide and 5000 tall.
        assertEquals(List.of(750, 5000), List.of(strip.getWidth(), strip.getHeight()));
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.party_pager);
        assertEquals(1, pager.getAdapter().getCount());
        // The page's upload section hides once the upload has finished.
        TestServer.idleUntil(() -> pager.getChildAt(0).findViewById(R.id.upload_section).getVisibility() == View.GONE);
    }

    @Test
    public void aSecondSearchShowsOnlyItsOwnMatches() {
        ApiServer s = TestServer.get();
        String me = TestServer.newUser("host");
        String zed = TestServer.newUser("zed");
        s.follow(me, zed);
        s.follow(me, TestServer.newUser("zoe"));
        long party = s.createRoom(me, "TEA", false);
        s.joinRoom(TestServer.newUser("guest"), party);
        TestServer.signInAs(me);
        Activity main = AppHost.launch();
        // The invite screen is launched directly for the party, skipping the party and member
        // screens.
        PartyInviteActivity.launch(main, false, party);
        PartyInviteActivity invite = Robolectric.buildActivity(PartyInviteActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView list = (RecyclerView) invite.findViewById(R.id.people_list);
        EditText search = (EditText) invite.findViewById(R.id.invite_edit_text);

        // The adapter is null until the first result arrives, so it is checked before its count.
        TestServer.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        search.setText(zed);
        // The one match for zed's name replaces the two followed users.
        TestServer.idleUntil(() -> list.getAdapter().getItemCount() == 1);
        search.setText("nobody");
        // A search with no match empties the list, so a later search shows only its own results
        // and never adds to the earlier ones.
        TestServer.idleUntil(() -> list.getAdapter().getItemCount() == 0);
    }

    @Test
    public void aPartyOnTheProfileOpensItsPhotoGrid() {
        ApiServer s = TestServer.get();
        String me = TestServer.newUser("guest");
        String host = TestServer.newUser("host");
        long party = s.createRoom(host, "LUAU", false);
        s.joinRoom(me, party);
        for (String caption : new String[] {"lei", "fire", "sand"}) {
            s.roomPost(host, party, caption);
        }
        TestServer.signInAs(me);
        Activity main = AppHost.launch();
        // The profile button starts VideoProfileActivity, which is built from the started intent.
        main.findViewById(R.id.btnProfile).performClick();
        VideoProfileActivity profile = Robolectric.buildActivity(VideoProfileActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        List<PhotoA> cells = new ArrayList<>();
        // Only onLikesUpdated collects photos; onNextPageLoaded is left empty because the wait
        // needs only the first delivered batch.
        YouFragmentDataManager.Listener grid = new YouFragmentDataManager.Listener() {
            public void onNextPageLoaded(List<PhotoA> photos, int tag) { }
            public void onLikesUpdated(List<PhotoA> photos, int tag) { cells.addAll(photos); }
        };
        // clearAndRefresh loads the signed-in user's parties from the server and delivers them to
        // the listener.
        new PartiesDataManager(s.userId(me), me, grid).clearAndRefresh();
        TestServer.idleUntil(() -> !cells.isEmpty());
        profile.gotoPartyDetail(cells.get(0)); // what a tap on the profile's party grid does
        PartyDetailActivity detail = Robolectric.buildActivity(PartyDetailActivity.class,
                shadowOf(profile).getNextStartedActivity()).setup().get();
        RecyclerView photos = (RecyclerView) detail.findViewById(R.id.photos_recycler_view);
        // The detail screen loads its photos asynchronously; three items means all the room's
        // posts have arrived.
        TestServer.idleUntil(() -> photos.getAdapter().getItemCount() == 3);

        // The first two texts are the title and the photo count line as the screen shows them.
        assertEquals(List.of("LUAU", "3 PHHHOTOS"), texts(detail).subList(0, 2));
        // All three photos are laid out as children of the grid.
        assertEquals(3, photos.getChildCount());
    }

    @Test
    public void anInviteCodeOpensAPrivatePartyToJoin() {
        ApiServer s = TestServer.get();
        String me = TestServer.newUser("guest");
        String host = TestServer.newUser("host");
        long party = s.createRoom(host, "SOIREE", true);
        // The room is read as the host sees it, and its invite URL's last path segment is what
        // gets passed as the code below; for a link ending in /k7 the code is k7.
        String link = room(party, host).invite_url;
        TestServer.signInAs(me);
        Activity main = AppHost.launch();

        // Nothing in the app calls launchFromInvite yet: the test hands it the link's code.
        PartyViewerActivity.launchFromInvite(main, link.substring(link.lastIndexOf('/') + 1));
        PartyViewerActivity viewer = Robolectric.buildActivity(PartyViewerActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        TestServer.idleUntil(() -> texts(viewer).contains("SOIREE"));
        // Opening the party by code leaves the guest at status 0; only the join tap brings status
        // 1.
        assertEquals(0, s.memberStatus(party, me));
        viewer.findViewById(R.id.join_button).performClick();
        TestServer.idleUntil(() -> s.memberStatus(party, me) == 1);

        // Runs the posted work after the join tap, so the invite button takes the tap below.
        shadowOf(Looper.getMainLooper()).idle();
        viewer.findViewById(R.id.invite_button).performClick();
        PartyMemberActivity people = Robolectric.buildActivity(PartyMemberActivity.class,
                shadowOf(viewer).getNextStartedActivity()).setup().get();
        // The member list's invite button shows the hyper_purple background for this user.
        assertEquals(people.getResources().getColor(R.color.hyper_purple),
                ((ColorDrawable) people.findViewById(R.id.invite_button).getBackground()).getColor());
    }

    @Test
    public void joiningAPartyThatHasEndedSaysSoAndKeepsTheButton() {
        ApiServer s = TestServer.get();
        String me = TestServer.newUser("guest");
        String host = TestServer.newUser("host");
        long party = s.createRoom(host, "GIG", false);
        s.invite(host, party, me);
        PartyViewerActivity viewer = openParty(me, "GIG");

        // The room ends after the screen has opened, so the join button is still offered and the
        // server refuses the join.
        s.endRoom(party);
        viewer.findViewById(R.id.join_button).performClick();
        TestServer.idleUntil(() -> texts(viewer).contains(viewer.getString(R.string.error_joining_party)));

        // A failed join leaves the status at 0 and shows the button again with its spinner hidden,
        // so the user can retry.
        assertEquals(0, s.memberStatus(party, me));
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.join_button_container).getVisibility());
        assertEquals(View.GONE, viewer.findViewById(R.id.join_button_loading_spinner).getVisibility());
    }

    @Test
    public void theCameraPreviewFollowsTheFingerThatDragsIt() {
        String me = TestServer.newUser("host");
        TestServer.get().createRoom(me, "RAVE", false);
        PartyViewerActivity viewer = openParty(me, "RAVE");
        View preview = viewer.findViewById(R.id.previewLayout);

        // All events share one down time t, and event times run 20 ms apart from it.
        long t = SystemClock.uptimeMillis();
        float[] xs = {20, 40, 60, 90};
        for (int i = 0; i < xs.length; i++) {
            // The first event is a down, the last an up, and those in between are moves.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            preview.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, action, xs[i], 30, 0));
            if (i > 0 && i < xs.length - 1) {
                // During moves the preview is shifted by the distance from the down point: at x 40
                // by 20, at x 60 by 40; the up is not checked.
                assertEquals(xs[i] - xs[0], preview.getTranslationX(), 0.01);
            }
        }
    }

    /**
     * Blocks the test thread for real time; the main looper's clock does not advance.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt fails the test instead of letting it continue with a short wait.
            throw new AssertionError(e);
        }
    }

    /**
     * The device's part: the soft keyboard opens (the window's content grows past the visible frame
     * by half a screen, which is how the viewer measures it), then a frame is drawn.
     */
    private static void showKeyboardAndDraw(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // Making the decor view half again as tall as before is what the viewer reads as the
        // keyboard opening.
        root.layout(0, 0, root.getWidth(), root.getHeight() * 3 / 2);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        // Drawing into an offscreen bitmap runs the text tool's draw pass without a real window.
        activity.findViewById(R.id.txt_tool).draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
    }

    private static int uploadBarsShown(ViewPager pager) {
        // Counts only the pages the pager has built, not every item in its adapter.
        int shown = 0;
        for (int i = 0; i < pager.getChildCount(); i++) {
            shown += pager.getChildAt(i).findViewById(R.id.upload_section).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        return shown;
    }

    /** Holds a finger on the view past the long-press time. */
    private static void longPress(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        // Idling 800 ms between down and up lets the posted long-press callback run before the
        // finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, 20, 20, 0));
    }

    private static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        // Down and up 50 ms apart at the same point, with no idle between, so no long-press
        // callback gets to run.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
    }

    /** Opens the parties tab signed in as the user and taps the party's row. */
    private static PartyViewerActivity openParty(String user, String title) {
        return openPartyScreen(user, title).get();
    }

    private static ActivityController<PartyViewerActivity> openPartyScreen(String user, String title) {
        TestServer.signInAs(user);
        Activity main = AppHost.launch();
        main.findViewById(R.id.tab_parties).performClick();
        // The parties list loads from the server; waiting for the title ensures its row exists
        // before searching for it.
        TestServer.idleUntil(() -> AppHost.texts(main).contains(title));
        RecyclerView list = (RecyclerView) main.findViewById(R.id.party_list_recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.party_title);
            // Rows without a title view are skipped by the null check.
            if (name != null && title.equals(name.getText().toString())) {
                list.getChildAt(i).performClick();
            }
        }
        // The intent the row tap started carries which party to open.
        Intent intent = shadowOf(main).getNextStartedActivity();
        // setup drives the screen through create, start and resume; the controller itself is
        // returned so a test can pause and resume it.
        return Robolectric.buildActivity(PartyViewerActivity.class, intent).setup();
    }

    private static PartyCover room(long id, String viewer) {
        // The room is read from the server as the given user sees it and parsed with Gson into a
        // PartyCover.
        return new Gson().fromJson(TestServer.get().roomJson(id, viewer), PartyCover.class);
    }
}
