/*
 * Exercises search for users and tags, the suggested-people lists, and the find-friends screen's
 * contacts, Twitter and Facebook rows, under Robolectric with the shared stub server from
 * TestServer. Screens are reached by tapping the real button and then building the activity from
 * the intent the tap recorded, through the open helpers. Waits go through TestServer.idleUntil,
 * mostly wrapped in settled. Phone contacts come from the PhoneBook provider, registered under the
 * contacts authority, whose rows a test sets before registering it. The last test binds the two
 * people adapters to a bare RecyclerView instead of going through a screen.
 */
package com.selvivia.android.people;

import static com.selvivia.android.testsupport.Screens.settled;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.Gson;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.host.AppHost;
import com.selvivia.android.model.User;
import com.selvivia.android.testsupport.TestServer;
import com.selvivia.android.ui.activity.HashTagActivity;
import com.selvivia.android.ui.adapter.FindFriendsRecyclerAdapter;
import com.selvivia.android.ui.adapter.FriendsListRecyclerAdapter;
import com.selvivia.android.ui.findfriends.FindFriendsActivity;
import com.selvivia.android.ui.findfriends.FindFriendsDataManager;
import com.selvivia.android.ui.findfriends.FriendsListActivity;
import com.selvivia.android.ui.findfriends.PersonFriendItem;
import com.selvivia.android.ui.search.SearchActivity;
import com.selvivia.android.ui.videoprofile.VideoProfileActivity;
import com.selvivia.android.ui.widget.SelviviaImage;
import com.selvivia.android.utils.SharedPrefsManager;


import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubserver.ApiServer;

/** Search and find friends, from the home screen's search button, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class FindingPeopleTest {

    /**
     * Adapter positions of the contacts, Twitter and Facebook rows in the find-friends list; row()
     * scrolls to these same positions.
     */
    private static final int CONTACTS = 0;
    private static final int TWITTER = 1;
    private static final int FACEBOOK = 2;
    /**
     * Fetched once before the tests, then used by each test to seed users and posts and to check
     * follows.
     */
    private static ApiServer server;

    @BeforeClass
    public static void startServer() {
        server = TestServer.get();
    }

    @Before
    public void enableTaps() {
        // Runs before every test, since each test here drives the screens by taps.
        TestServer.enableTaps();
    }

    @Test
    public void typingFindsAUserAndATagAndTapsOpenThem() {
        String me = TestServer.newUser("seeker");
        String found = TestServer.newUser("quokka");
        server.post(found, "morning #quokkatag");
        TestServer.signInAs(me);
        Activity main = AppHost.launch();
        SearchActivity search = open(main, R.id.btnSearch, SearchActivity.class);

        ((EditText) search.findViewById(R.id.search_edit_text)).setText(found);
        ListView users = search.findViewById(R.id.search_results_list);
        // Results come in after the typing, so the wait needs both the list shown and at least one
        // row in it.
        TestServer.idleUntil(() -> users.getVisibility() == View.VISIBLE && settled(users.getChildCount() > 0));
        users.getChildAt(0).findViewById(R.id.photo0).performClick();
        Intent profile = shadowOf(search).getNextStartedActivity();
        assertEquals(VideoProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(server.userId(found), profile.getLongExtra("USER_ID_KEY", 0));

        search.findViewById(R.id.search_tags_button).performClick();
        ((EditText) search.findViewById(R.id.search_edit_text)).setText("quokkatag");
        RecyclerView tags = search.findViewById(R.id.tag_search_results_list);
        TestServer.idleUntil(() -> tags.getVisibility() == View.VISIBLE && settled(tags.getChildCount() > 0));
        assertTrue(AppHost.texts(tags).contains("#QUOKKATAG"));
        tags.getChildAt(0).performClick();
        Intent tag = shadowOf(search).getNextStartedActivity();
        assertEquals(HashTagActivity.class.getName(), tag.getComponent().getClassName());
        assertEquals("quokkatag", tag.getStringExtra("extra_hash_tag"));
    }

    @Test
    public void suggestedPeopleShowAndStayForTheNextVisit() {
        String star = TestServer.newUser("star");
        server.setFeatured(star, true);
        TestServer.signInAs(TestServer.newUser("browser"));

        SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
                new Intent(App.getInstance(), SearchActivity.class)).setup().get();
        RecyclerView lists = search.findViewById(R.id.suggested_users_recyclerview);
        TestServer.idleUntil(() -> settled(AppHost.texts(lists).contains("Featured")));
        assertTrue(AppHost.texts(lists).contains(star));
        assertEquals(View.GONE, search.findViewById(R.id.suggested_users_shield).getVisibility());
        // The outer list's first child is the Featured section, and its inner row list holds the
        // star at position 0 here.
        RecyclerView featured = lists.getChildAt(0).findViewById(R.id.suggested_search_row_list);
        featured.getChildAt(0).findViewById(R.id.roundup_photo).performClick();
        assertEquals(server.userId(star), shadowOf(search).getNextStartedActivity().getLongExtra("USER_ID_KEY", 0));

        // The next visit, with no answer from the server (the session is gone): the last lists still show.
        SharedPrefsManager.getInstance(App.getInstance()).setCookie("expired");
        SearchActivity again = Robolectric.buildActivity(SearchActivity.class,
                new Intent(App.getInstance(), SearchActivity.class)).setup().get();
        settled();
        assertTrue(AppHost.texts(again.findViewById(R.id.suggested_users_recyclerview)).contains(star));
        assertEquals(View.GONE, again.findViewById(R.id.search_progress_view).getVisibility());
    }

    @Test
    public void contactsOnTheAppShowAndOneIsFollowedFromTheList() {
        String me = TestServer.newUser("finder");
        String pal = TestServer.unique("pal");
        server.createUser(pal, "secret1", "+1 777 555 0123");
        PhoneBook.rows = new String[][] {{"Pal From School", "777-555-0123"}, {"Aunt Jo", "+44 20 7946 0000"}};
        // Registers PhoneBook under the contacts authority, so the app's contact queries read the
        // rows set above.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        TestServer.signInAs(me);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
                new Intent(App.getInstance(), SearchActivity.class)).setup().get();
        FindFriendsActivity screen = open(search, R.id.btnContacts, FindFriendsActivity.class);

        // Connect must first ask for READ_CONTACTS. The test grants it in the shadow app, then
        // hands the grant to the screen through onRequestPermissionsResult with the screen's own
        // request code.
        row(screen, CONTACTS).findViewById(R.id.connect_button).performClick();
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.READ_CONTACTS);
        screen.onRequestPermissionsResult(FindFriendsActivity.CONTACTS_PERMISSION_REQUEST_CODE,
                new String[] {Manifest.permission.READ_CONTACTS}, new int[] {PackageManager.PERMISSION_GRANTED});
        // The see-more link appears once the contacts have been matched; row() is called again
        // inside the wait because it scrolls and looks the row up afresh each time.
        TestServer.idleUntil(() -> settled(row(screen, CONTACTS).findViewById(R.id.see_more).getVisibility() == View.VISIBLE));
        assertTrue(AppHost.texts(row(screen, CONTACTS)).contains("1"));

        // See more opens the full list; tapping the first person's connect button must make the
        // finder follow the pal on the server.
        FriendsListActivity list = open(screen, row(screen, CONTACTS).findViewById(R.id.see_more), FriendsListActivity.class);
        RecyclerView people = list.findViewById(R.id.find_friends_list);
        assertTrue(AppHost.texts(people).contains("Pal From School"));
        people.getChildAt(0).findViewById(R.id.connectButton).performClick();
        TestServer.idleUntil(() -> server.isFollowing(me, pal));
    }

    @Test
    public void twitterAndFacebookSignInsThatDoNotFinishShowTheRowsError() {
        // As on a phone without Play services: the Facebook SDK's ad-id lookup finds no service to bind.
        shadowOf(App.getInstance()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        TestServer.signInAs(TestServer.newUser("social"));
        FindFriendsActivity screen = Robolectric.buildActivity(FindFriendsActivity.class,
                new Intent(App.getInstance(), FindFriendsActivity.class)).setup().get();

        // Twitter sign-in is a stand-in that always fails.
        row(screen, TWITTER).findViewById(R.id.connect_button).performClick();
        TestServer.idleUntil(() -> settled(row(screen, TWITTER).findViewById(R.id.error_message).getVisibility() == View.VISIBLE));

        // Facebook's own sign-in screen opens, and the user backs out of it.
        row(screen, FACEBOOK).findViewById(R.id.connect_button).performClick();
        // The Facebook button starts its login for a result; the test reads that request and
        // replies with RESULT_CANCELED, as when the user backs out.
        Intent login = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("com.facebook.FacebookActivity", login.getComponent().getClassName());
        shadowOf(screen).receiveResult(login, Activity.RESULT_CANCELED, null);
        TestServer.idleUntil(() -> settled(row(screen, FACEBOOK).findViewById(R.id.error_message).getVisibility() == View.VISIBLE));
    }

    @Test
    public void aPersonRowReusedForSomeoneWithoutAPhotoDropsThePreviousPhoto() {
        TestServer.signInAs(TestServer.newUser("finder"));
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView parent = new RecyclerView(screen);
        parent.setLayoutManager(new LinearLayoutManager(screen));
        Gson gson = new Gson();
        PersonFriendItem withPhoto = new PersonFriendItem(gson.fromJson(server.userJson(TestServer.newUser("pal")), User.class),
                false, FindFriendsDataManager.SUGGESTED);
        PersonFriendItem withoutPhoto = new PersonFriendItem(gson.fromJson("{\"id\":1,\"username\":\"nobody\"}", User.class),
                false, FindFriendsDataManager.SUGGESTED);

        // The friends list, then the suggestions (whose row 0 is its title).
        RecyclerView.Adapter<?>[] adapters = {new FriendsListRecyclerAdapter(screen, List.of(withPhoto, withoutPhoto), null),
                new FindFriendsRecyclerAdapter(screen, List.of(withPhoto, withoutPhoto), null, new SpannableStringBuilder())};
        for (int first = 0; first < adapters.length; first++) {
            // The unchecked cast lets the wildcard adapters be driven with createViewHolder and
            // bindViewHolder.
            RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) adapters[first];
            // The view type is taken at the first person's position, so a person row is made
            // rather than the suggestions' title row.
            RecyclerView.ViewHolder row = adapter.createViewHolder(parent, adapter.getItemViewType(first));
            SelviviaImage photo = row.itemView.findViewById(R.id.person_photo);
            adapter.bindViewHolder(row, first);
            TestServer.idleUntil(() -> photo.getImage() != null);

            // Binding position first + 1 reuses the holder for the person without a photo, as a
            // scrolled list would.
            adapter.bindViewHolder(row, first + 1);
            assertNull(photo.getImage());
        }
    }

    /** The find-friends row of the source, scrolled into view. */
    private static View row(FindFriendsActivity screen, int type) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so the
        // list is scrolled to the position and settled before the holder is taken.
        RecyclerView rows = screen.findViewById(R.id.find_friends_vertical_list);
        rows.scrollToPosition(type);
        settled();
        return rows.findViewHolderForAdapterPosition(type).itemView;
    }

    private static <T extends Activity> T open(Activity from, int button, Class<T> type) {
        // Looks the button up by id on the starting screen and taps it like any other view.
        return open(from, from.findViewById(button), type);
    }

    /** Taps the view and starts the screen the tap asked for. */
    private static <T extends Activity> T open(Activity from, View button, Class<T> type) {
        // Robolectric only records the intent a tap starts. Its target must be the expected class,
        // and the screen is built from that same intent, so it gets the extras the tap sent.
        button.performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        T screen = Robolectric.buildActivity(type, next).setup().get();
        settled();
        return screen;
    }

    /** The phone's contacts (name, number), as the contacts provider serves them. */
    public static class PhoneBook extends ContentProvider {
        /**
         * A test sets these before registering the provider; being static, they stay for later
         * tests, and they are empty until set.
         */
        static String[][] rows = {};

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String[] row : rows) {
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
