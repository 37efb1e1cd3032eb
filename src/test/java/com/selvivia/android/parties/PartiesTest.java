/*
 * Drives the parties tab under Robolectric against the shared stub ApiServer that TestServer hands
 * out. Each test makes its own users and rooms on that server, signs in, reaches the screen
 * through the app's own taps, then waits with TestServer.idleUntil for a text or state before
 * asserting. Touches are turned into gestures by helpers: a pull-down on the list frame, and a
 * left swipe on a row that ends in the delete dialog. The room helper reads a party back as the
 * server sees it for one viewer by parsing its JSON into PartyCover, so results are checked
 * without going through the app.
 */
package com.selvivia.android.parties;

import static com.selvivia.android.host.AppHost.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.selvivia.android.R;
import com.selvivia.android.host.AppHost;
import com.selvivia.android.model.server.responses.PartyCover;
import com.selvivia.android.testsupport.TestServer;

import org.joda.time.format.ISODateTimeFormat;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubserver.ApiServer;

/** The parties tab: the list of one's parties, its pages and new-activity marks, leaving and ending. */
@RunWith(RobolectricTestRunner.class)
public class PartiesTest {

    /**
     * TestServer.get() is called once up front so the server exists before the first test; the
     * instance is not kept because every test calls get() again.
     */
    @BeforeClass
    public static void startServer() {
        TestServer.get();
    }

    @Test
    public void partiesTabListsPartiesAndMarksNewActivity() throws InterruptedException {
        ApiServer s = TestServer.get();
        String me = TestServer.newUser("guest");
        String host = TestServer.newUser("host");
        long beach = s.createRoom(host, "BEACH", false);
        s.joinRoom(me, beach);
        long roof = s.createRoom(me, "ROOF", true);
        // The tab is opened only after the local clock has passed ROOF's last activity stamp; the
        // final check that ROOF carries no activity mark depends on the first viewing coming after
        // that stamp.
        awaitClockPast(room(roof, me).last_activity);

        Activity main = openPartiesTab(me);
        // Entries 2 to 5 of the screen's texts are the first two rows' title and subtitle. With no
        // posts yet, both rows read LONELY and the newer ROOF leads.
        assertEquals(List.of("ROOF", "LONELY", "BEACH", "LONELY"), texts(main).subList(2, 6));
        s.roomPost(host, beach, "sun");
        // Leaving the tab and coming back makes it load again, which is how the new post reaches
        // the list here.
        main.findViewById(R.id.tab_feed).performClick();
        main.findViewById(R.id.tab_parties).performClick();

        // The wait ends when the poster's name shows, upper-cased, as a subtitle; BEACH must then
        // lead with that name under it.
        TestServer.idleUntil(() -> texts(main).contains(host.toUpperCase()));
        assertEquals(List.of("BEACH", host.toUpperCase()), texts(main).subList(2, 4));
        // Only the party with a post since the first viewing gets the activity mark; ROOF's stays
        // hidden.
        assertEquals(View.VISIBLE, row(main, "BEACH").findViewById(R.id.activity_indicator).getVisibility());
        assertEquals(View.GONE, row(main, "ROOF").findViewById(R.id.activity_indicator).getVisibility());
    }

    @Test
    public void swipingAPartyAwayLeavesItOrEndsOnesOwn() {
        ApiServer s = TestServer.get();
        String me = TestServer.newUser("guest");
        String host = TestServer.newUser("host");
        long beach = s.createRoom(host, "BEACH", false);
        s.joinRoom(me, beach);
        long roof = s.createRoom(me, "ROOF", true);
        Activity main = openPartiesTab(me);

        assertEquals("Leave party?", confirmDelete(main, "BEACH").getText().toString());
        TestServer.idleUntil(() -> !texts(main).contains("BEACH"));
        assertEquals(-1, s.memberStatus(beach, me));
        assertFalse(room(beach, host).expired);

        // The question view is kept and its text checked after the row has gone, so the same
        // dialog serves both the wait and the wording check.
        TextView question = confirmDelete(main, "ROOF");
        TestServer.idleUntil(() -> !texts(main).contains("ROOF"));
        assertEquals("End party?", question.getText().toString());
        assertTrue(room(roof, me).expired);
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageThenStops() {
        ApiServer s = TestServer.get();
        String me = TestServer.newUser("host");
        for (int i = 1; i <= 21; i++) {
            s.createRoom(me, "PARTY " + i, false);
        }
        Activity main = openPartiesTab(me);
        RecyclerView list = (RecyclerView) main.findViewById(R.id.party_list_recycler_view);
        assertEquals(1 + 20 + 1, list.getAdapter().getItemCount());

        // Position 21 is the row after the 20 parties; bringing it on screen asks for the next
        // page, which holds only PARTY 1, the oldest, as the list runs newest first.
        list.scrollToPosition(21);
        TestServer.idleUntil(() -> texts(main).contains("PARTY 1"));
        // Back at the top, PARTY 21, the newest, must be in view again before the refresh.
        list.scrollToPosition(0);
        TestServer.idleUntil(() -> texts(main).contains("PARTY 21"));
        pullDown(main); // the first page comes back as it was, and paging goes on after the second
        TestServer.idleUntilAnswered();
        // After the refresh and its answer, position 22 is the row after all 21 parties; scrolling
        // there asks for more.
        list.scrollToPosition(22);
        // The wait ends as soon as the count leaves 1 + 21 + 1, and it must then be 1 + 21: the
        // trailing row is gone, so no further page is sought.
        TestServer.idleUntil(() -> list.getAdapter().getItemCount() != 1 + 21 + 1);
        assertEquals(1 + 21, list.getAdapter().getItemCount());
    }

    @Test
    public void startingAPublicPartyOpensItsViewer() {
        String me = TestServer.newUser("host");
        CreatePartyActivity create = openCreateParty(me);

        ((EditText) create.findViewById(R.id.party_name_edit_text)).setText("garden");
        create.findViewById(R.id.privacy_switch).findViewById(R.id.button).performClick();
        create.findViewById(R.id.create_party_button).performClick();
        // Creation is done when the screen finishes itself; only then are the server's rooms and
        // the next started intent read.
        TestServer.idleUntil(create::isFinishing);

        List<Long> hosted = TestServer.get().roomsHostedBy(me);
        PartyCover party = room(hosted.get(0), me);
        assertEquals(1, hosted.size());
        assertEquals("GARDEN", party.title);
        assertEquals(1, party.privacy);
        // The viewer gets the created party as a serializable extra under the_party_key; only its
        // id is compared with the server's copy.
        Intent viewer = shadowOf(create).getNextStartedActivity();
        assertEquals(PartyViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(party.id, ((PartyCover) viewer.getSerializableExtra("the_party_key")).id);
    }

    @Test
    public void aBlankPartyNameIsRefusedAndCanBeRetyped() {
        String me = TestServer.newUser("host");
        CreatePartyActivity create = openCreateParty(me);
        EditText name = (EditText) create.findViewById(R.id.party_name_edit_text);
        View loading = create.findViewById(R.id.loading);

        name.setText("   ");
        create.findViewById(R.id.create_party_button).performClick();
        assertEquals(View.VISIBLE, loading.getVisibility());
        TestServer.idleUntil(() -> loading.getVisibility() == View.GONE);
        assertFalse(create.isFinishing());
        assertTrue(TestServer.get().roomsHostedBy(me).isEmpty());

        name.setText("again");
        create.findViewById(R.id.create_party_button).performClick();
        TestServer.idleUntil(create::isFinishing);
        assertEquals("AGAIN", room(TestServer.get().roomsHostedBy(me).get(0), me).title);
    }

    @Test
    public void pullingTheListDownShowsAPartyThatHasEnded() {
        ApiServer s = TestServer.get();
        String me = TestServer.newUser("guest");
        String host = TestServer.newUser("host");
        long beach = s.createRoom(host, "BEACH", false);
        s.joinRoom(me, beach);
        s.roomPost(host, beach, "sun");
        s.createRoom(me, "ROOF", true);
        Activity main = openPartiesTab(me);
        assertEquals(List.of("ROOF", "LONELY", "BEACH", host.toUpperCase()), texts(main).subList(2, 6));

        s.endRoom(beach);
        pullDown(main);
        TestServer.idleUntil(() -> texts(main).contains("1 POSTS"));
        View ended = row(main, "BEACH");
        assertEquals("1 POSTS", ((TextView) ended.findViewById(R.id.party_subtitle)).getText().toString());
        assertEquals(View.GONE, ended.findViewById(R.id.party_list_item_date).getVisibility());
        assertEquals(main.getResources().getColor(R.color.white),
                ((TextView) ended.findViewById(R.id.party_title)).getCurrentTextColor());
    }

    /**
     * Signs in, launches the main screen and taps the parties tab. The wait ends on LONELY, shown
     * in a party row with no posts, or on "Start a party", shown when the tab is empty, so the
     * helper serves users with and without parties.
     */
    private static Activity openPartiesTab(String user) {
        TestServer.signInAs(user);
        Activity main = AppHost.launch();
        main.findViewById(R.id.tab_parties).performClick();
        TestServer.idleUntil(() -> texts(main).contains("LONELY") || texts(main).contains("Start a party"));
        return main;
    }

    /** A finger pulls the list down and lets go. */
    private static void pullDown(Activity main) {
        // Eleven events at x 160 share the down time t: a down at y 50, nine moves 40 pixels apart
        // and an up at y 450, each 30 ms after the last. That is a 400-pixel drag over 300 ms.
        View frame = main.findViewById(R.id.pull_frame);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 10; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 30 * i, action, 160, 50 + 40 * i, 0));
        }
    }

    /** The party-making screen, as the empty parties tab's button opens it. */
    private static CreatePartyActivity openCreateParty(String user) {
        Activity main = openPartiesTab(user);
        // The empty-state button shows only on the tab of a user with no parties, so callers pass
        // a fresh user. Robolectric records the started intent rather than launching it, so the
        // activity is built from that intent.
        main.findViewById(R.id.empty_state_button).performClick();
        return Robolectric.buildActivity(CreatePartyActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Swipes the party's row left, taps its delete key and confirms; returns the dialog's question. */
    private static TextView confirmDelete(Activity main, String title) {
        // Four events at y 40 run left from x 400 to 100 in steps of 100, 20 ms apart. That
        // 300-pixel swipe must uncover the row's delete key, which is checked before it is tapped.
        View row = row(main, title);
        long t = SystemClock.uptimeMillis();
        float[] xs = {400, 300, 200, 100};
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            row.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, action, xs[i], 40, 0));
        }
        View delete = row.findViewById(R.id.party_delete_button_frame);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        // The confirmation is a dialog fragment tagged DELETE PARTY, so the wait looks it up by
        // that tag before reading its view and tapping confirm.
        TestServer.idleUntil(() -> main.getFragmentManager().findFragmentByTag("DELETE PARTY") != null);
        View dialog = ((DialogFragment) main.getFragmentManager().findFragmentByTag("DELETE PARTY")).getView();
        dialog.findViewById(R.id.confirmation_btn).performClick();
        return (TextView) dialog.findViewById(R.id.rp_dialog_message2);
    }

    /**
     * Only the list's current children are searched, so a row must be laid out on screen to match,
     * and children without a party_title view are skipped. A miss fails with the screen's texts,
     * to show what was there.
     */
    private static View row(Activity main, String title) {
        RecyclerView list = (RecyclerView) main.findViewById(R.id.party_list_recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.party_title);
            if (name != null && title.equals(name.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("No row " + title + " in " + texts(main));
    }

    /**
     * Parses, with Gson, the room's JSON as the server returns it to this viewer; fields such as
     * expired and last_activity can differ by viewer.
     */
    private static PartyCover room(long id, String viewer) {
        return new Gson().fromJson(TestServer.get().roomJson(id, viewer), PartyCover.class);
    }

    /** The server's stamps may run a few seconds ahead of the clock; waits until the clock passes one. */
    private static void awaitClockPast(String isoDate) throws InterruptedException {
        // Joda-Time parses the ISO 8601 stamp, and the loop polls every 20 ms until the wall clock
        // is strictly past it; a stamp already in the past returns at once.
        long at = ISODateTimeFormat.dateTimeParser().parseMillis(isoDate);
        while (System.currentTimeMillis() <= at) {
            Thread.sleep(20);
        }
    }
}
