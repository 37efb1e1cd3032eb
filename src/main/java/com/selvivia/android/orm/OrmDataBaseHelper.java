/*
 * Opens a local SQLite database through OrmLite and serves as the single place where the app's
 * object graphs are stored and rebuilt. Covered are feed items with their owner, comment samples
 * and event info; party covers; parties with photos; users with profile and profile photo; likes,
 * followees, followers, notifications and pending upload records. Writes split an incoming object
 * into child rows, linking each child back to its parent before inserting it. Reads query the
 * parent rows and then fetch each child by the parent's id. Each DAO is created on first use and
 * cached in a field, so every method shares one DAO per table.
 */
package com.selvivia.android.orm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.selvivia.android.App;
import com.selvivia.android.model.CommentSample;
import com.selvivia.android.model.EventInfo;
import com.selvivia.android.model.Feed;
import com.selvivia.android.model.FeedA;
import com.selvivia.android.model.FeedLong;
import com.selvivia.android.model.FetchRemoteFiltersResponse;
import com.selvivia.android.model.Followee;
import com.selvivia.android.model.Follower;
import com.selvivia.android.model.Like;
import com.selvivia.android.model.Notification;
import com.selvivia.android.model.NotificationDetail;
import com.selvivia.android.model.Owner;
import com.selvivia.android.model.Party;
import com.selvivia.android.model.PartyPhoto;
import com.selvivia.android.model.PendingUploadRecordA;
import com.selvivia.android.model.PendingUploadRecordD;
import com.selvivia.android.model.Photo;
import com.selvivia.android.model.PhotoA;
import com.selvivia.android.model.Post;
import com.selvivia.android.model.Profile;
import com.selvivia.android.model.User;
import com.selvivia.android.model.ViewedSelvivia;
import com.selvivia.android.model.server.responses.PartyCover;
import com.selvivia.android.model.server.responses.PartyCoverItem;
import com.selvivia.android.model.server.responses.PartyHost;
import com.selvivia.android.model.server.responses.WowPost;
import com.selvivia.android.orm.dao.BaseDAO;
import com.selvivia.android.orm.dao.CommentSampleDao;
import com.selvivia.android.orm.dao.EventInfoDao;
import com.selvivia.android.orm.dao.FSDao;
import com.selvivia.android.orm.dao.FeedDao;
import com.selvivia.android.orm.dao.FolloweeDao;
import com.selvivia.android.orm.dao.FollowerDao;
import com.selvivia.android.orm.dao.LikeDao;
import com.selvivia.android.orm.dao.NotificationDao;
import com.selvivia.android.orm.dao.NotificationDetailDao;
import com.selvivia.android.orm.dao.OwnerDao;
import com.selvivia.android.orm.dao.PartyCoverItemDao;
import com.selvivia.android.orm.dao.PartyDao;
import com.selvivia.android.orm.dao.PartyHostDao;
import com.selvivia.android.orm.dao.PartyListDao;
import com.selvivia.android.orm.dao.PartyPhotoDao;
import com.selvivia.android.orm.dao.PhotoDao;
import com.selvivia.android.orm.dao.PostDao;
import com.selvivia.android.orm.dao.ProfileDao;
import com.selvivia.android.orm.dao.UploadRecordDao;
import com.selvivia.android.orm.dao.UserDao;
import com.selvivia.android.orm.dao.ViewedSelviviaDao;
import com.selvivia.android.orm.dao.WowDao;
import com.selvivia.android.utils.SharedPrefsManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.ISODateTimeFormat;

/**
 * ORM Light is used to manage Database
 */
public class OrmDataBaseHelper extends OrmLiteSqliteOpenHelper {
    private static final String TAG = OrmDataBaseHelper.class.getSimpleName();

    /**
     * Name of the database file handed to the parent open helper; a different name makes the
     * helper open a separate file, for which onCreate runs and builds empty tables.
     */
    private static final String DATABASE_NAME = "selvivia";
    /**
     * Passed to the open helper, which calls onUpgrade with newVersion set to this value when the
     * stored database is older. onUpgrade keys its blocks on newVersion, so with 5 every upgrade
     * runs the blocks for above 2, above 3 and above 4, in that order.
     */
    private static final int DATABASE_VERSION = 5; //increase number on db structure change

    private Context mContext = null;

    //DAO objects
    private FeedDao mFeedDao = null;
    /**
     * DAO caches, all null at construction. Each is filled by its matching private getter on the
     * first call and then reused for the life of this helper, so the public methods never
     * construct DAOs themselves.
     */
    private ViewedSelviviaDao mViewedSelviviaDao = null;
    private PartyListDao mPartyListDao = null;
    private FSDao mFSDao = null;
    private WowDao mWowDao = null;
    private OwnerDao mOwnerDao = null;
    private PartyCoverItemDao mPartyCoverItemDao = null;
    private PartyHostDao mPartyHostDao = null;
    private CommentSampleDao mCommentSampleDao = null;
    private PhotoDao mPhotoDao = null;
    private PostDao mPostDao = null;
    private PartyDao mPartyDao = null;
    private FolloweeDao mFolloweeDao = null;
    private FollowerDao mFollowerDao = null;
    private UserDao mUserDao = null;
    private ProfileDao mProfileDao = null;
    private LikeDao mLikeDao = null;
    private EventInfoDao mEventInfoDao = null;
    private PartyPhotoDao mPartyPhotoDao = null;
    private NotificationDao mNotificationDao = null;
    private NotificationDetailDao mNotificationDetailDao = null;
    private UploadRecordDao mUploadRecordDao = null;

    /**
     * The null argument is the cursor factory, which selects the platform default; the name and
     * version constants decide which file is opened and whether onCreate or onUpgrade runs.
     */
    public OrmDataBaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    /**
     * Runs when the database file has no schema yet and creates one table per entity class, using
     * PendingUploadRecordA for uploads. All creates share one try, so if one throws, the tables
     * after it in the list are not created; the exception is only logged and the app continues
     * with those tables missing.
     */
    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, FeedA.class);
            TableUtils.createTable(connectionSource, WowPost.class);
            TableUtils.createTable(connectionSource, EventInfo.class);
            TableUtils.createTable(connectionSource, CommentSample.class);
            TableUtils.createTable(connectionSource, Owner.class);
            TableUtils.createTable(connectionSource, PhotoA.class);
            TableUtils.createTable(connectionSource, Party.class);
            TableUtils.createTable(connectionSource, Post.class);
            TableUtils.createTable(connectionSource, Like.class);
            TableUtils.createTable(connectionSource, Followee.class);
            TableUtils.createTable(connectionSource, Follower.class);
            TableUtils.createTable(connectionSource, User.class);
            TableUtils.createTable(connectionSource, Profile.class);
            TableUtils.createTable(connectionSource, PartyPhoto.class);
            TableUtils.createTable(connectionSource, Notification.class);
            TableUtils.createTable(connectionSource, NotificationDetail.class);
            TableUtils.createTable(connectionSource, PendingUploadRecordA.class);
            TableUtils.createTable(connectionSource, PartyCover.class);
            TableUtils.createTable(connectionSource, PartyCoverItem.class);
            TableUtils.createTable(connectionSource, PartyHost.class);
            TableUtils.createTable(connectionSource, FetchRemoteFiltersResponse.class);
            TableUtils.createTable(connectionSource, ViewedSelvivia.class);
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Creates only the upload-record table on demand. If the table already exists createTable
     * throws and the exception is dropped without logging, so repeated calls leave the schema
     * unchanged.
     */
    public void createNewTable() {
        try {
            TableUtils.createTable(connectionSource, PendingUploadRecordA.class);
        } catch (SQLException e) {}
    }

    /**
     * Deletes the rows of every table that onCreate builds but keeps the table definitions. The
     * clears run in one try, so a failure on one table (for example a table absent from an older
     * schema) skips every clear after it and logs only a generic message. onUpgrade calls this
     * before creating any missing tables.
     */
    public void emptyDatabase() {
        try {
            TableUtils.clearTable(connectionSource, FeedA.class);
            TableUtils.clearTable(connectionSource, WowPost.class);
            TableUtils.clearTable(connectionSource, EventInfo.class);
            TableUtils.clearTable(connectionSource, CommentSample.class);
            TableUtils.clearTable(connectionSource, Owner.class);
            TableUtils.clearTable(connectionSource, PhotoA.class);
            TableUtils.clearTable(connectionSource, Party.class);
            TableUtils.clearTable(connectionSource, Post.class);
            TableUtils.clearTable(connectionSource, Like.class);
            TableUtils.clearTable(connectionSource, Followee.class);
            TableUtils.clearTable(connectionSource, Follower.class);
            TableUtils.clearTable(connectionSource, User.class);
            TableUtils.clearTable(connectionSource, Profile.class);
            TableUtils.clearTable(connectionSource, PartyPhoto.class);
            TableUtils.clearTable(connectionSource, Notification.class);
            TableUtils.clearTable(connectionSource, NotificationDetail.class);
            TableUtils.clearTable(connectionSource, PendingUploadRecordA.class);
            TableUtils.clearTable(connectionSource, PartyCover.class);
            TableUtils.clearTable(connectionSource, PartyCoverItem.class);
            TableUtils.clearTable(connectionSource, PartyHost.class);
            TableUtils.clearTable(connectionSource, FetchRemoteFiltersResponse.class);
            TableUtils.clearTable(connectionSource, ViewedSelvivia.class);

        } catch (SQLException e) {
            Crashlytics.log("Error clearing database");
        }

    }

    /**
     * Every block tests newVersion only, never oldVersion, and the blocks are cumulative. With
     * DATABASE_VERSION at 5, an upgrade from 3 or from 4 runs the same three blocks: wipe and
     * create for above 2, upload-table swap for above 3, new tables for above 4.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {

        // Reached only when the target version is exactly 2. It uses createTable, which throws if
        // the table exists, and that failure is ignored.
        if (newVersion == 2) {
            try {
                TableUtils.createTable(connectionSource, FetchRemoteFiltersResponse.class);
            } catch (SQLException e) {
            }
        }

        // For any target above 2, all rows are wiped first and then each table is created only if
        // it is absent. Tables that already exist keep their old columns, so a changed field on an
        // existing entity is not applied by this block.
        if (newVersion > 2) {
            // empty the DB and re-create the tables
            emptyDatabase();
            try {
                TableUtils.createTableIfNotExists(connectionSource, WowPost.class);
                TableUtils.createTableIfNotExists(connectionSource, PartyCover.class);
                TableUtils.createTableIfNotExists(connectionSource, PartyCoverItem.class);
                TableUtils.createTableIfNotExists(connectionSource, PartyHost.class);
                TableUtils.createTableIfNotExists(connectionSource, FeedA.class);
                TableUtils.createTableIfNotExists(connectionSource, EventInfo.class);
                TableUtils.createTableIfNotExists(connectionSource, CommentSample.class);
                TableUtils.createTableIfNotExists(connectionSource, Owner.class);
                TableUtils.createTableIfNotExists(connectionSource, PhotoA.class);
                TableUtils.createTableIfNotExists(connectionSource, Party.class);
                TableUtils.createTableIfNotExists(connectionSource, Post.class);
                TableUtils.createTableIfNotExists(connectionSource, Like.class);
                TableUtils.createTableIfNotExists(connectionSource, Followee.class);
                TableUtils.createTableIfNotExists(connectionSource, Follower.class);
                TableUtils.createTableIfNotExists(connectionSource, User.class);
                TableUtils.createTableIfNotExists(connectionSource, Profile.class);
                TableUtils.createTableIfNotExists(connectionSource, PartyPhoto.class);
                TableUtils.createTableIfNotExists(connectionSource, Notification.class);
                TableUtils.createTableIfNotExists(connectionSource, NotificationDetail.class);
                // This block creates the PendingUploadRecordD table; the block for above 3 then
                // creates the PendingUploadRecordA table used by onCreate and the upload methods.
                TableUtils.createTableIfNotExists(connectionSource, PendingUploadRecordD.class);
                TableUtils.createTableIfNotExists(connectionSource, FetchRemoteFiltersResponse.class);
            } catch (SQLException e) {
                Crashlytics.logException(e);
            }
        }

        // Runs after the block above, so the D table exists when it is cleared. If clearTable
        // throws, the create for the A table has already happened because it comes first.
        if (newVersion > 3) {
            try {
                TableUtils.createTableIfNotExists(connectionSource, PendingUploadRecordA.class);
                TableUtils.clearTable(connectionSource, PendingUploadRecordD.class);
            } catch (SQLException e) {
                Crashlytics.logException(e);
            }
        }

        // Creates the newer tables, then clears the Photo and Feed tables, which onCreate never
        // creates. On a database without those tables clearTable throws, but the three creates
        // placed before the clears have already taken effect.
        if (newVersion > 4) {
            try {
                TableUtils.createTableIfNotExists(connectionSource, ViewedSelvivia.class);
                TableUtils.createTableIfNotExists(connectionSource, FeedA.class);
                TableUtils.createTableIfNotExists(connectionSource, PhotoA.class);
                TableUtils.clearTable(connectionSource, Photo.class);
                TableUtils.clearTable(connectionSource, Feed.class);
            } catch (SQLException e) {
                Crashlytics.logException(e);
            }
        }


    }

    /**
     * Insert FEED.
     */
    public void insertFeed(FeedA[] feeds) {

        // The feed row is inserted before its children. Each child is then given the feed through
        // setFeed and inserted, so the child rows carry the feed link. Owner and event info are
        // optional and a null comment array is skipped, but a null feeds array throws on the loop.
        for (FeedA feed : feeds) {
            getFeedDao().insertFeed(feed);
            Owner owner = feed.getOwner();
            if (owner != null) {
                owner.setFeed(feed);
                getOwnerDao().insertOwner(owner);
            }

            CommentSample[] commentSamples = feed.getCommentSample();
            if (commentSamples != null) {
                for (CommentSample comment : commentSamples) {
                    comment.setFeed(feed);
                    getCommentSampleDao().insertCommentSample(comment);
                }
            }
            EventInfo eventInfo = feed.getEventInfo();
            if (eventInfo != null) {
                eventInfo.setFeed(feed);
                getEventInfoDao().insertEventInfo(eventInfo);
            }
        }
    }

    /**
     * Insert party list.
     */
    public void insertPartyList(PartyCover[] listOfParties) {

        // Same pattern as feed insertion. Each PartyCover is written first, then its cover item
        // and host, read from public fields, each linked back with setMainParty before its own
        // insert. A null cover or host simply skips that row.
        for (PartyCover party : listOfParties) {
            getPartyListDao().insertPartyCover(party);
            PartyCoverItem cover = party.cover;
            if (cover != null) {
                cover.setMainParty(party);
                getPartyCoverItemDao().insertPartyCoverItem(cover);
            }
            PartyHost host = party.host;
            if (host != null) {
                host.setMainParty(party);
                getPartyHostDao().insertPartyHost(host);
            }
        }
    }


    /**
     * Insert WOW posts.
     */
    public void insertWowFeed(WowPost[] wowPosts) {
        // Writes one row per post with no child rows; an empty array writes nothing.
        for (WowPost wowPost : wowPosts) {
            getWowDao().insertWowFeed(wowPost);
        }
    }

    /**
     * Insert FS.
     */
    public void insertFS(FetchRemoteFiltersResponse fs) {
        getFSDao().insertFS(fs);
    }

    /**
     * Retrieve records from database... FS.
     */
    public List<FetchRemoteFiltersResponse> getAllFS() {
        return getFSDao().getAllFS();
    }

    /**
     * mark as watched
     */
    public void insertViewedSelvivia(ViewedSelvivia viewedSelvivia) {
        getViewedSelviviaDao().insertViewedSelvivia(viewedSelvivia);
    }

    /**
     * Insert FEED.
     */
    public void insertFeed(FeedA feed) {

            // Repeats the per-feed body of the array overload for a single item. Both copies have
            // to be changed together if a feed gains another child table.
            getFeedDao().insertFeed(feed);
            Owner owner = feed.getOwner();
            if (owner != null) {
                owner.setFeed(feed);
                getOwnerDao().insertOwner(owner);
            }

            CommentSample[] commentSamples = feed.getCommentSample();
            if (commentSamples != null) {
                for (CommentSample comment : commentSamples) {
                    comment.setFeed(feed);
                    getCommentSampleDao().insertCommentSample(comment);
                }
            }
            EventInfo eventInfo = feed.getEventInfo();
            
            if (eventInfo != null) {
                eventInfo.setFeed(feed);
                getEventInfoDao().insertEventInfo(eventInfo);
            }
    }

    /**
     * Retrieve records from database... FEED.
     */
    public List<FeedA> getFeeds() {
        // Reads every feed row, then runs three lookups per feed keyed by feed.getId() to attach
        // owner, comment samples and event info. A list of n feeds costs 1 + 3n queries; for 20
        // feeds that is 61. Child lookups that find nothing are stored on the feed as returned.
        List<FeedA> feeds = getFeedDao().getFeed();

        for (FeedA feed : feeds) {
            Owner owner = getOwnerDao().getOwner(feed.getId());
            feed.setOwner(owner);

            CommentSample[] commentSamples = getCommentSampleDao().getCommentSample(feed.getId());
            feed.setCommentSample(commentSamples);

            EventInfo eventInfo = getEventInfoDao().getEventInfo(feed.getId());
            feed.setEventInfo(eventInfo);
        }
        return feeds;
    }

    /**
     * Retrieve records from database... party list.
     */
    public List<PartyCover> getPartyList() {
        return getPartyListDao().getPartyList();
    }


    /**
     * Retrieve records from database... WOW posts.
     */
    public List<WowPost> getWow() {
        return getWowDao().getFeed();
    }

    /**
     * Changes only the commentCount column of the row whose id column equals feedDbId, without
     * loading the entity. An unknown id updates zero rows and raises nothing. The column names are
     * string literals and must match the columns declared on FeedA.
     */
    public void updateFeedCommentCount(long feedDbId, long commentCount) {
        try {
            UpdateBuilder<FeedA, Integer> feedUpdateBuilder = getFeedDao().updateBuilder();
            feedUpdateBuilder.where().eq("id", feedDbId);
            feedUpdateBuilder.updateColumnValue("commentCount", commentCount);
            feedUpdateBuilder.update();

        } catch (SQLException e) {
            Crashlytics.log("Error Updating feed comment count");
        }
    }

    /**
     * Returns the bare feed row found by slug; unlike the id overload below, no owner, comments or
     * event info are attached.
     */
    public FeedA getFeed(String photoSlug) {
        return getFeedDao().getFeed(photoSlug);
    }

    /**
     * Reassembles one feed the same way getFeeds does for each item; when no row matches, null is
     * returned and no child lookups run.
     */
    public FeedA getFeed(long feedItemId) {
        FeedA feed = getFeedDao().getFeed(feedItemId);
        if (feed != null) {
            Owner owner = getOwnerDao().getOwner(feed.getId());
            feed.setOwner(owner);

            CommentSample[] commentSamples = getCommentSampleDao().getCommentSample(feed.getId());
            feed.setCommentSample(commentSamples);

            EventInfo eventInfo = getEventInfoDao().getEventInfo(feed.getId());
            feed.setEventInfo(eventInfo);
        }
        return feed;

    }

    /**
     * Finds the feed through the same String lookup as getFeed(String), deletes its owner row and
     * marks each of its comment samples archived instead of deleting them. The feed row is deleted
     * last, and event info rows are left in place. A missing owner is reported but does not stop
     * the comment and feed steps.
     */
    public void removeFeed(String photoId) {
        try {
            FeedA feed = getFeedDao().getFeed(photoId);
            if (feed != null) {
                Owner owner = getOwnerDao().getOwner(feed.getId());
                if (owner != null) {
                    DeleteBuilder<Owner, Integer> ownerDeleteBuilder = getOwnerDao().deleteBuilder();
                    ownerDeleteBuilder.where().eq("id", owner.getId());
                    ownerDeleteBuilder.delete();
                } else {
                    Crashlytics.logException(new RuntimeException("removing feed, null owner"));
                }

                CommentSample[] commentSamples = getCommentSampleDao().getCommentSample(feed.getId());
                for (CommentSample cs : commentSamples) {
                    getCommentSampleDao().archiveComments(cs.getId(), BaseDAO.TRUE);
                }
                DeleteBuilder<FeedA, Integer> feedDeleteBuilder = getFeedDao().deleteBuilder();
                feedDeleteBuilder.where().eq("id", feed.getId());
                feedDeleteBuilder.delete();

            }
        } catch (SQLException e) {
            Crashlytics.log("Error removing feed item: " + photoId);
        }

    }

    /**
     * Clears feed, owner and comment sample rows together so the three tables stay consistent;
     * event info rows are not cleared here. The clears share one try, so a failure stops the later
     * ones.
     */
    public void removeFeeds() {
        try {
            TableUtils.clearTable(connectionSource, FeedA.class);
            TableUtils.clearTable(connectionSource, Owner.class);
            TableUtils.clearTable(connectionSource, CommentSample.class);
        } catch (SQLException e) {
            Crashlytics.log("Remove all feeds");
        }

    }

    /**
     * Clears the parties together with their covers and hosts.
     */
    public void removePartyList() {
        // The three clears share one try, so if the first fails the cover items and hosts are left
        // in place.
        try {
            TableUtils.clearTable(connectionSource, PartyCover.class);
            TableUtils.clearTable(connectionSource, PartyCoverItem.class);
            TableUtils.clearTable(connectionSource, PartyHost.class);
        } catch (SQLException e) {
            Crashlytics.log("Remove all parties");
        }

    }

    /**
     * Sets the like string, like count and liked flag of one feed row in a single UPDATE
     * statement, so the three values change together or not at all.
     */
    public void updateLikeArray(long id, String likesArray, long likeCount, boolean liked) {
        try {
            UpdateBuilder<FeedA, Integer> updateBuilder = getFeedDao().updateBuilder();
            updateBuilder.where().eq("id", id);
            updateBuilder.updateColumnValue("likesArray", likesArray);
            updateBuilder.updateColumnValue("likeCount", likeCount);
            updateBuilder.updateColumnValue("liked", liked);
            updateBuilder.update();
        } catch (SQLException e) {
            Crashlytics.log("Error updating like array: " + id + " : " + likesArray + likeCount);
        }

    }

    public void insertPhotos(PhotoA[] photos) {
        for (PhotoA photo : photos) {
            getPhotoDao().insertPhoto(photo);
        }
    }

    public ArrayList<PhotoA> getPhotos() {
        return getPhotoDao().getPhotos();
    }

    /**
     * Passes userId, limit and offset straight to the photo DAO, which decides how they map onto
     * the query.
     */
    public ArrayList<PhotoA> getPhotos(long userId, long limit, long offset) {
        return getPhotoDao().getPhotos(userId, limit, offset);
    }

    public void insertPhoto(PhotoA photoA) {
        getPhotoDao().insertPhoto(photoA);
    }
    /**
     * Looks the photo up through the DAO by the value in the column named "id"; the other methods
     * here use the same call to resolve stored photo ids.
     */
    public PhotoA getPhoto(long id) {
        return getPhotoDao().getPhoto(id, "id");
    }


    /**
     * NOTIFICATIONS
     */
    public void removeAllNotifications() {
        // Clears notifications and their details together, since getNotifications loads a detail
        // for each notification.
        try {
            TableUtils.clearTable(connectionSource, Notification.class);
            TableUtils.clearTable(connectionSource, NotificationDetail.class);

        } catch (SQLException sqle) {
            Crashlytics.logException(sqle);
        }
    }

    /**
     * Each party is marked not archived and tagged with userId before its insert. If it has a
     * cover photo, the photo's id is copied into the party first so the party row points at it.
     * The photo is written after the party and takes the party's name, slug, photo count and id as
     * they stand after insertParty.
     */
    public void insertParties(long userId, Party[] parties) {
        Party party = null;
        for (Party possibleParty : parties) {
            party = possibleParty;
            PhotoA photoA = party.getPhoto();
            party.setArchive(BaseDAO.FALSE);
            party.setUserId(userId);
            if (photoA != null) {
                party.setPhotoId(photoA.getId());
            }

            getPartyDao().insertParty(party);

            if (photoA != null) {
                photoA.setTag(party.getName());
                photoA.setPartySlug(party.getSlug());
                photoA.setPartyPhotoCount(party.getPhotoCount());
                photoA.setPartyId(party.getId());
                getPhotoDao().insertPhoto(photoA);
            }
        }
    }

    public enum Entity { POST, PARTY, FOLLOWERS, FOLLOWING, LIKES}

    /**
     * Writes a PendingUploadRecordA row, the upload type created by onCreate and by the upgrade
     * step for versions above 3.
     */
    public void insertUploadRecord(PendingUploadRecordA uploadRecordA, Context context) {
        UploadRecordDao dao = getUploadRecordDao();
        dao.insertRecord(uploadRecordA);
    }

    /**
     * Uses the DAO's standard update, which matches the stored row by the entity's id field; a
     * failure is only logged, so callers cannot tell whether the row changed.
     */
    public void updateUploadRecord(PendingUploadRecordA uploadRecordA) {
        try {
            getUploadRecordDao().update(uploadRecordA);
        } catch (SQLException e) {
            Crashlytics.log("Error updating upload rexcord");
        }
    }

    public List<PendingUploadRecordA> getAllUploadRecords() {
        return getUploadRecordDao().getAllPendingRecords();
    }

    /**
     * Deletes the upload record whose id equals the given string; an unknown id deletes nothing.
     */
    public void removeUploadRecord(String id) {
        try {
            getUploadRecordDao().deleteById(id);
        } catch (SQLException e) {
            Crashlytics.log("Error removing upload record");
        }
    }

    /**
     * Attaches to each party the photo stored under its photoId. When none is found, a new empty
     * PhotoA carrying only the party name as tag is attached instead, so every returned party has
     * a non-null photo whose tag is the party name.
     */
    public ArrayList<Party> getParties(long userId) {
        ArrayList<Party> parties = getPartyDao().getParties(userId);
        for (Party party : parties) {
            PhotoA photoA = getPhotoDao().getPhoto(party.getPhotoId(), "id");
            if (photoA != null) {
                photoA.setTag(party.getName());
                party.setPhoto(photoA);
            } else {
                PhotoA photoA1 = new PhotoA();
                photoA1.setTag(party.getName());
                party.setPhoto(photoA1);
            }
        }

        return parties;
    }

    public ArrayList<Party> getParties(long userId, long limit, long offset) {
        ArrayList<Party> parties = getPartyDao().getParties(userId, limit, offset);
        ArrayList<PhotoA> photosList = new ArrayList<>();
        for (Party party : parties) {
            PhotoA photoA = getPhotoDao().getPhoto(party.getPhotoId(), "id");
            if (photoA == null) {
                photoA = new PhotoA();
            }
            photoA.setTag(party.getName());
            photosList.add(photoA);
            party.setPhoto(photoA);
        }

        return parties;
    }


    /**
     * For each photo, writes a PartyPhoto link row holding the party id, photo id and the photo's
     * creation time, then writes the photo itself. The link table is what getPartyPhotos pages
     * through.
     */
    public void insertPartyPhotos(long partyId, List<PhotoA> photos) {
        for (PhotoA photo : photos) {
            PartyPhoto partyPhoto = new PartyPhoto();
            partyPhoto.setPartyId(partyId);
            partyPhoto.setPhotoId(photo.getId());
            partyPhoto.setCreatedAt(photo.getCreatedAt());

            getPartyPhotoDao().insertPartyPhoto(partyPhoto);
            getPhotoDao().insertPhoto(photo);
        }
    }

    /**
     * Pages over the link rows for the party, then loads each linked photo by id with one query
     * per link. Whatever the lookup returns, including null, is added, so the list length always
     * equals the number of link rows on the page.
     */
    public ArrayList<PhotoA> getPartyPhotos(long partyId, long limit, long offset) {
        ArrayList<PartyPhoto> partyPhotos = getPartyPhotoDao().getPartyPhotos(partyId, limit, offset);
        ArrayList<PhotoA> photoList = new ArrayList<>();
        for (PartyPhoto partyPhoto : partyPhotos) {
            PhotoA photo = getPhoto(partyPhoto.getPhotoId());
            photoList.add(photo);
        }
        return photoList;
    }

    /**
     * Unpaged variant; reads every link row for the party and resolves each to its photo in the
     * same one-query-per-link way.
     */
    public ArrayList<PhotoA> getPartyPhotos(long partyId) {
        ArrayList<PartyPhoto> partyPhotos = getPartyPhotoDao().getPartyPhotos(partyId);
        ArrayList<PhotoA> photoList = new ArrayList<>();
        for (PartyPhoto partyPhoto : partyPhotos) {
            PhotoA photo = getPhoto(partyPhoto.getPhotoId());
            photoList.add(photo);
        }
        return photoList;
    }

    /**
     * Sets the archive flag through the party photo DAO for rows matching photoId.
     */
    public void setPartyPhotosArchiveStatus(long photoId, int archiveStatus) {
        getPartyPhotoDao().archive(photoId, archiveStatus);
    }

    /**
     * Replaces the stored likes of userId. All existing likes and their photos are deleted first,
     * then each new like and its photo are inserted. userId is used only for the delete step; the
     * new Like objects are written as given.
     */
    public void insertLikes(Like[] likes, long userId) {
        deleteLikes(userId);

        for (Like like : likes) {
            getLikeDao().insertLike(like);
            getPhotoDao().insertPhoto(like.getPhoto());
        }

    }

    /**
     * Loads each stored like's photo, then deletes the like row and the photo row. A SQL error
     * becomes a RuntimeException that ends the loop partway, leaving earlier likes already deleted
     * and the rest still stored.
     */
    public void deleteLikes(long userId) {
        List<Like> likes = getLikeDao().getLikes(userId);
        for (Like like : likes) {
            PhotoA photo = getPhotoDao().getPhoto(like.getPhotoId(), "id");
            try {
                getLikeDao().delete(like);
                getPhotoDao().delete(photo);
            } catch (SQLException e) {
                throw new RuntimeException("insertLikes error");
            }
        }
    }
    /**
     * Attaches to each like the photo stored under its photoId, one query per like.
     */
    public ArrayList<Like> getLikes(long userId) {
        ArrayList<Like> likes = getLikeDao().getLikes(userId);
        for (Like like: likes) {
            PhotoA photo = getPhotoDao().getPhoto(like.getPhotoId(), "id");
            like.setPhoto(photo);
        }
        return likes;
    }

    /**
     * Paged variant with the same per-like photo lookup.
     */
    public List<Like> getLikes(long userId, long limit, long offset) {
        ArrayList<Like> likes = getLikeDao().getLikes(userId, limit, offset);
        for (Like like: likes) {
            PhotoA photo = getPhotoDao().getPhoto(like.getPhotoId(), "id");
            like.setPhoto(photo);

        }
        return likes;
    }

    /**
     * The first argument fills the same slot as profileUserId in insertFollowees, so this asks
     * whether uId has a stored follow of userId.
     */
    public boolean isFollowee(long uId, long userId) {
        Followee existingFollowee = getFolloweeDao().getFollowee(uId, userId);
        return (existingFollowee != null);
    }

    /**
     * Matches on user name alone, without any profile user, and is true when any followee row has
     * that name.
     */
    public boolean isFollowee(String userName) {
        Followee existingFollowee = getFolloweeDao().getFollowee(userName);
        return (existingFollowee != null);
    }

    /**
     * For each user, reuses the stored Followee for the (profileUserId, user id) pair or builds a
     * new non-archived one whose id and userId both take the user's id. It then writes the
     * followee, the user, the profile photo and the profile. Each user must carry a profile with a
     * photo, since neither is null-checked here.
     */
    public void insertFollowees(long profileUserId, User[] users) {

        for (User u : users) {
            Followee existingFollowee = getFolloweeDao().getFollowee(profileUserId, u.getId());
            Followee followee = null;
            if (existingFollowee == null) {
                followee = new Followee();
                followee.setArchive(BaseDAO.FALSE);
                followee.setProfileUserId(profileUserId);
                followee.setId(u.getId());
                followee.setUserId(u.getId());
                followee.setUserName(u.getUserName());

                // The server value is copied as given; insertFollowers instead uses the current
                // UTC time when the value is null.
                followee.setRelationshipCreatedAt(u.getRelationshipCreatedAt());

            } else {
                followee = existingFollowee;
            }

            getFolloweeDao().insertFollowee(followee);
            getUserDao().insertUser(u);

            Profile profile = u.getProfile();
            profile.setUser(u);

            // The photo is inserted before the profile so that profile.setPhotoId reads the
            // photo's id as it stands after the photo write, giving the profile a link to its
            // photo.
            PhotoA photoA = profile.getPhoto();
            photoA.setUserId(u.getId());
            photoA.setTag(u.getUserName());
            photoA.setSensitive(u.isSensitive());
            getPhotoDao().insertPhoto(photoA);
            profile.setPhotoId(photoA.getId());
            getProfileDao().insertProfile(profile);

        }

    }

    /**
     * Single-user version of insertFollowees. A new relationship is stamped with the current time
     * instead of a server value, and the profile and photo writes are skipped when the user has no
     * profile.
     */
    public void insertFollowee(long profileUserId, User u) {
        Followee existingFollowee = getFolloweeDao().getFollowee(profileUserId, u.getId());
        Followee followee = null;
        if (existingFollowee == null) {
            followee = new Followee();
            followee.setArchive(BaseDAO.FALSE);
            followee.setProfileUserId(profileUserId);
            followee.setId(u.getId());
            followee.setUserId(u.getId());
            followee.setUserName(u.getUserName());

            // Joda's default zone is process-wide. It is switched to UTC so that new DateTime()
            // and its ISO string are in UTC, then restored. For a device two hours ahead of UTC,
            // the stored text reads two hours earlier with a Z offset. Parsing that text with the
            // ISO formatter and printing it again yields the same text.
            DateTimeZone currentTZ = DateTimeZone.getDefault();
            DateTimeZone.setDefault(DateTimeZone.UTC);
            DateTime now = new DateTime();
            followee.setRelationshipCreatedAt(DateTime.parse(now.toString(), ISODateTimeFormat.dateTime()).toString());
            DateTimeZone.setDefault(currentTZ);

        } else {
            followee = existingFollowee;
        }

        getFolloweeDao().insertFollowee(followee);
        getUserDao().insertUser(u);

        Profile profile = u.getProfile();
        if (profile != null) {
            profile.setUser(u);

            PhotoA photoA = profile.getPhoto();
            photoA.setUserId(u.getId());
            photoA.setTag(u.getUserName());
            photoA.setSensitive(u.isSensitive());
            getPhotoDao().insertPhoto(photoA);
            profile.setPhotoId(photoA.getId());
            getProfileDao().insertProfile(profile);
        }

    }

    /**
     * Looks up with 0 as the profile user and, for a new row, leaves profileUserId unset. Only the
     * followee row is written, with no user, profile or photo rows.
     */
    public void insertFollowee(long userId) {
        Followee existingFollowee = getFolloweeDao().getFollowee(0, userId);
        Followee followee = null;
        if (existingFollowee == null) {
            followee = new Followee();
            followee.setArchive(BaseDAO.FALSE);
            followee.setId(userId);
            followee.setUserId(userId);
            DateTimeZone currentTZ = DateTimeZone.getDefault();
            DateTimeZone.setDefault(DateTimeZone.UTC);
            DateTime now = new DateTime();
            followee.setRelationshipCreatedAt(DateTime.parse(now.toString(), ISODateTimeFormat.dateTime()).toString());
            DateTimeZone.setDefault(currentTZ);
        } else {
            followee = existingFollowee;
        }

        getFolloweeDao().insertFollowee(followee);
    }

    /**
     * The same message is logged for a null user, a null DAO, a missing row and a SQL error, so
     * the log does not tell these cases apart. The delete matches on the followee id only, not on
     * profileUserId.
     */
    public void deleteFollowee(long profileUserId, User u) {

        if (u == null) {
            Crashlytics.getInstance().core.log("Failed to delete Followee: " + profileUserId);
            return;
        }

        try {
            FolloweeDao doa = getFolloweeDao();

            if (doa == null) {
                Crashlytics.getInstance().core.log("Failed to delete Followee: " + profileUserId);
                return;
            }

            Followee followee = doa.getFollowee(profileUserId, u.getId());
            if (followee == null) {
                Crashlytics.getInstance().core.log("Failed to delete Followee: " + profileUserId);
                return;
            }

            DeleteBuilder<Followee, Integer> followeeDeleteBuilder = doa.deleteBuilder();
            if (followeeDeleteBuilder != null) {
                followeeDeleteBuilder.where().eq("id", followee.getId());
                followeeDeleteBuilder.delete();
            }

        } catch (SQLException e) {
            Crashlytics.getInstance().core.log("Failed to delete Followee: " + profileUserId);
        }

    }

    /**
     * For each followee, loads the user by followee.getUserId(), the profile by that user's id in
     * the user_id column, then the profile photo. Every followee is expected to have a stored user
     * and profile, since neither lookup result is checked before use.
     */
    public ArrayList<User> getFollowees(long userId) {
        ArrayList<Followee> followees = getFolloweeDao().getFollowees(userId);
        ArrayList<User> users = new ArrayList<>();
        ArrayList<PhotoA> photosList = new ArrayList<>();
        for (Followee followee : followees) {
            User user = getUserDao().getUser(followee.getUserId(), "id");
            Profile profile = getProfileDao().getProfile(user.getId(), "user_id");

            PhotoA photo = getPhotoDao().getPhoto(profile.getPhotoId(), "id");
            profile.setPhoto(photo);
                    user.setProfile(profile);
            users.add(user);
        }

        return users;
    }

    /**
     * Same assembly with paging, but users are looked up by followee.getId(). The insert methods
     * here set that to the same value as userId.
     */
    public ArrayList<User> getFollowees(long userId, long limit, long offset) {
        ArrayList<Followee> followees = getFolloweeDao().getFollowees(userId, limit, offset);
        ArrayList<PhotoA> photosList = new ArrayList<>();
        ArrayList<User> users = new ArrayList<>();
        for (Followee followee: followees) {
            User user = getUserDao().getUser(followee.getId(), "id");
            Profile profile = getProfileDao().getProfile(user.getId(), "user_id");
            PhotoA photo = getPhotoDao().getPhoto(profile.getPhotoId(), "id");
            profile.setPhoto(photo);
            user.setProfile(profile);
            users.add(user);
        }
        return users;
    }

    /**
     * Passes userId and status to the followee DAO's archiveFollower, which sets the archive
     * state.
     */
    public void setFolloweeArchiveStatus(long userId, int status) {
        getFolloweeDao().archiveFollower(userId, status);
    }

    /**
     * Mirrors insertFollowees for followers with one difference: when the server gives no
     * relationship time, the current UTC time is used, via the same default-zone swap. Each user
     * must carry a profile with a photo, since neither is null-checked.
     */
    public void insertFollowers(long profileUserId, User[] users) {
        for (User user : users) {
            Follower existingFollower = getFollowerDao().getFollower(profileUserId, user.getId());
            Follower follower = null;
            if (existingFollower == null) {
                follower = new Follower();
                follower.setArchive(BaseDAO.FALSE);
                follower.setProfileUserId(profileUserId);
                follower.setUserId(user.getId());
                follower.setId(user.getId());
                if (user.getRelationshipCreatedAt() == null) {
                    DateTimeZone currentTZ = DateTimeZone.getDefault();
                    DateTimeZone.setDefault(DateTimeZone.UTC);
                    DateTime now = new DateTime();
                    follower.setRelationshipCreatedAt(DateTime.parse(now.toString(), ISODateTimeFormat.dateTime()).toString());
                    DateTimeZone.setDefault(currentTZ);
                } else {
                    follower.setRelationshipCreatedAt(user.getRelationshipCreatedAt());
                }

            } else {
                follower = existingFollower;
            }
            getFollowerDao().insertFollower(follower);

            getUserDao().insertUser(user);

            Profile profile = user.getProfile();
            profile.setUser(user);

            PhotoA photoA = profile.getPhoto();
            photoA.setTag(user.getUserName());
            photoA.setUserId(user.getId());
            photoA.setSensitive(user.isSensitive());
            getPhotoDao().insertPhoto(photoA);
            profile.setPhotoId(photoA.getId());
            getProfileDao().insertProfile(profile);
        }
    }

    /**
     * Same user, profile and photo assembly as getFollowees. A missing photo is logged with the
     * user id but still attached as null, so callers must allow a null profile photo.
     */
    public ArrayList<User> getFollowers(long userId) {
        ArrayList<Follower> followers = getFollowerDao().getFollowers(userId);
        ArrayList<PhotoA> photosList = new ArrayList<>();
        ArrayList<User> users = new ArrayList<>();
        for (Follower follower : followers) {
            User user = getUserDao().getUser(follower.getUserId(), "id");
            Profile profile = getProfileDao().getProfile(user.getId(), "user_id");
            PhotoA photo = getPhotoDao().getPhoto(profile.getPhotoId(), "id");
            if (photo == null)
                Crashlytics.log("photo is null for userId==" + user.getId());
            profile.setPhoto(photo);
            user.setProfile(profile);
            users.add(user);
        }

        return users;
    }

    /**
     * Paged variant; unlike the unpaged one it does not log a missing photo.
     */
    public ArrayList<User> getFollowers(long userId, long limit, long offset) {
        ArrayList<Follower> followers = getFollowerDao().getFollowers(userId, limit, offset);
        ArrayList<PhotoA> photosList = new ArrayList<>();
        ArrayList<User> users = new ArrayList<>();
        for (Follower follower : followers) {
            User user = getUserDao().getUser(follower.getUserId(), "id");
            Profile profile = getProfileDao().getProfile(user.getId(), "user_id");
            PhotoA photo = getPhotoDao().getPhoto(profile.getPhotoId(), "id");
            profile.setPhoto(photo);
            user.setProfile(profile);
            users.add(user);
        }
        return users;
    }

    /**
     * Deletes only the row that matches both the follower id and profileUserId, so the same
     * person's follow of another profile stays. A null user is reported and nothing is deleted.
     */
    public void deleteFollower(long profileUserId, User u) {

        if (u == null) {
            Crashlytics.logException(new RuntimeException("Deleting null user"));
            return;
        }

        Follower follower = getFollowerDao().getFollower(profileUserId, u.getId());
        if (follower != null) {
            try {
                DeleteBuilder<Follower, Integer> followerDeleteBuilder = getFollowerDao().deleteBuilder();
                followerDeleteBuilder.where().eq("id", follower.getId()).and().eq("profileUserId", profileUserId);
                followerDeleteBuilder.delete();

            } catch (SQLException e) {
                Crashlytics.log("Error deleting follower: " + profileUserId);
            }
        }

    }

    /**
     * Writes each comment, then its author as a user row, so getComments can later resolve
     * comment.getUserId() to a User.
     */
    public void insertComments(CommentSample[] comments) {

        for (CommentSample comment : comments) {

            getCommentSampleDao().insertCommentSample(comment);
            User commentUser = comment.getUser();
            getUserDao().insertUser(commentUser);
        }
    }

    /**
     * Sets the archive state of the comment with this id; removeFeed uses the same DAO call with
     * BaseDAO.TRUE to archive a feed's comments.
     */
    public void setArchiveStatus(long id, int state) {
        getCommentSampleDao().archiveComments(id, state);
    }

    public void insertComment(CommentSample comment) {
        getCommentSampleDao().insertCommentSample(comment);
        User commentUser = comment.getUser();
        getUserDao().insertUser(commentUser);
    }

    /**
     * Loads comments for the photo and attaches each author by userId, one user query per comment.
     */
    public List<CommentSample> getComments(String photoId) {
        List<CommentSample> commentSamples = getCommentSampleDao().getCommentSample(photoId);
        for (CommentSample comment : commentSamples) {
            User user = getUserDao().getUser(comment.getUserId(), "id");
            comment.setUser(user);
        }
        return commentSamples;
    }

    /**
     * Fetches the comments of one feed as an array, resolves each author, and copies them into a
     * new ArrayList. Arrays.asList alone would be fixed-size, so the copy lets callers add or
     * remove items.
     */
    public List<CommentSample> getComments(int feedId) {
        CommentSample[] commentSamples = getCommentSampleDao().getCommentSample(feedId);
        for (CommentSample comment : commentSamples) {
            User user = getUserDao().getUser(comment.getUserId(), "id");
            comment.setUser(user);
        }
        return new ArrayList<>(Arrays.asList(commentSamples));
    }

    /**
     * Loads every comment for the photo and counts them in memory instead of running a COUNT
     * query.
     */
    public int getCommentCount(String photoId) {
        List<CommentSample> commentSamples = getCommentSampleDao().getCommentSample(photoId);
        return commentSamples.size();
    }

    public List<CommentSample> getComments(String photoId, long limit, long offset) {
        List<CommentSample> commentSamples = getCommentSampleDao().getCommentSample(photoId, limit, offset);
        for (CommentSample comment : commentSamples) {
            User user = getUserDao().getUser(comment.getUserId(), "id");
            comment.setUser(user);
        }
        return commentSamples;
    }

    /**
     * Builds a subquery selecting the userId of comments on the given slug whose userName matches,
     * and an outer DISTINCT user query filtered with IN on that subquery. With startsWith, "jo"
     * becomes LIKE 'jo%' and matches "john" and "joe"; otherwise the name must be equal. The
     * prefix branch selects no id column, so those users lack ids. An SQL error returns null.
     */
    public List<User> searchUsernameInComments(String username, String photoSlug, boolean startsWith) {

        List<User> usernames = null;

        try {
            QueryBuilder<CommentSample, Integer> commentSampleQB = getCommentSampleDao().queryBuilder();
            QueryBuilder<User, Integer> userQB = getUserDao().queryBuilder();

            if (startsWith) {
                // The typed text is put into the LIKE pattern as is, so a % or _ inside it also
                // acts as a wildcard.
                commentSampleQB.selectColumns("userId").where().eq("slug", photoSlug).and().like("userName", username + "%");
                userQB.distinct().selectColumns("username", "webpUrl").where().in("id", commentSampleQB);
            } else {
                commentSampleQB.selectColumns("userId").where().eq("slug", photoSlug).and().eq("userName", username);
                userQB.distinct().selectColumns("username", "webpUrl","id").where().in("id", commentSampleQB);
            }

            usernames = userQB.query();

        } catch (SQLException e) {
            Crashlytics.log("Error searching username in comments : " + username + photoSlug + startsWith);
        }
        return usernames;
    }

    /**
     * Same subquery pattern as the comment search, limited to followees of the signed-in user,
     * whose id is read from shared preferences. Both branches select the id column. An SQL error
     * returns null.
     */
    public List<User> searchUsernameInFollowees(String username, boolean startsWith) {
        List<User> usernames = null;

        SharedPrefsManager prefsMngr = SharedPrefsManager.getInstance(App.getInstance());
        long userId = prefsMngr.getUserId();

        try {

            QueryBuilder<Followee, Integer> followeeQB = getFolloweeDao().queryBuilder();
            QueryBuilder<User, Integer> userQB = getUserDao().queryBuilder();

            if (startsWith) {
                followeeQB.selectColumns("userId").where().eq("profileUserId", userId).and().like("userName", username + "%");
                userQB.distinct().selectColumns("username", "webpUrl", "id").where().in("id", followeeQB);
            } else {
                followeeQB.selectColumns("userId").where().eq("profileUserId", userId).and().eq("userName", username);
                userQB.distinct().selectColumns("username", "webpUrl", "id").where().in("id", followeeQB);
            }

            usernames = userQB.query();

        } catch (SQLException e) {
            Crashlytics.log("searchUsernameInFollowe" + username + startsWith);
        }

        return usernames;
    }

    /**
     * @param photoSlug photo slug
     */
    public User searchUsernamePhotoOwner(String photoSlug, String username) {
        // Builds a User holding only the owner's name and thumbnail when that name starts with the
        // typed text. An empty username matches any owner. Catching Exception also turns a missing
        // feed or owner, which throws NullPointerException on the lookups, into a null result.
        User user = null;
        try {
            FeedA feed = getFeedDao().getFeed(photoSlug);
            Owner owner = getOwnerDao().getOwner(feed.getId());
            if (owner.getUsername().startsWith(username)) {
                user = new User();
                user.setUserName(owner.getUsername());
                user.setWebpThumbnailUrl(owner.getWebpThumbnailUrl());
            }

        } catch (Exception e) {
            Crashlytics.log("Error searching username by photo owner: " + photoSlug + username);
        }
        return user;
    }

    public List<ViewedSelvivia> getViewedPhhhotos() {

        List<ViewedSelvivia> viewedSelviviaList = null;
        try {
            // Returns at most the 250 newest viewed entries; orderBy with false sorts createdAt
            // descending, so older rows beyond the limit are not returned.
            QueryBuilder<ViewedSelvivia, Integer> userQB = getViewedSelviviaDao().queryBuilder().limit(250L)
                    .orderBy("createdAt", false);
            viewedSelviviaList = getViewedSelviviaDao().query(userQB.prepare());
        } catch (SQLException sqle) {
            Crashlytics.logException(sqle);
        }
        return viewedSelviviaList;
    }

    public User getUser(long userId) {
        User user = null;
        try {

            QueryBuilder<User, Integer> userQB = getUserDao().queryBuilder();
            // queryForFirst returns null when no user has this id; profile and photo are attached
            // only when both the user and the profile exist.
            user = userQB.where()
                    .eq("id", userId)
                    .queryForFirst();

            if (user != null) {

                Profile profile = getProfileDao().getProfile(user.getId(), "user_id");
                if (profile != null) {
                    PhotoA photo = getPhotoDao().getPhoto(profile.getPhotoId(), "id");
                    profile.setPhoto(photo);
                    user.setProfile(profile);
                }
            }

        } catch (SQLException sqle) {
            Crashlytics.logException(sqle);
        }

        return user;
    }

    /**
     * Unlike the follower and followee paths, profile and photo are both null-checked here. The
     * photo gets tag and user id but not the sensitive flag. It is still inserted before the
     * profile so the profile can store its id.
     */
    public void insertUser(User user) {

        getUserDao().insertUser(user);

        Profile profile = user.getProfile();
        if (profile != null) {

            profile.setUser(user);

            // PHOTO...
            PhotoA photoA = profile.getPhoto();
            if (photoA != null) {
                photoA.setTag(user.getUserName());
                photoA.setUserId(user.getId());
                getPhotoDao().insertPhoto(photoA);
                profile.setPhotoId(photoA.getId());
            }

            getProfileDao().insertProfile(profile);
        }
    }

    /**
     * Each notification goes through insertNotification with no surrounding transaction, so a
     * failure partway leaves the earlier ones stored.
     */
    public void insertNotifications(List<Notification> notifications) {
        for (Notification notification : notifications) {
            insertNotification(notification);
        }
    }

    /**
     * Needs a notification detail with a non-null user; the photo is optional. The notification
     * row is written first, then the photo and user. The detail stores their ids and a link back
     * to the notification and is written last, which lets getNotifications reload all three from
     * the ids.
     */
    public void insertNotification(Notification notification) {
        getNotificationDao().insertNotification(notification);

        PhotoA photo = notification.getNotificationDetail().getPhoto();
        User user = notification.getNotificationDetail().getUser();

        NotificationDetail notificationDetail = notification.getNotificationDetail();
        if (photo != null) {
            notificationDetail.setPhotoId(photo.getId());
            getPhotoDao().insertPhoto(photo);
        }
        notificationDetail.setUserId(user.getId());
        getUserDao().insertUser(user);

        notificationDetail.setNotification(notification);
        getNotificationDetailDao().insertNotificationDetail(notificationDetail);

    }

    /**
     * A null list from the DAO becomes an empty list. For each notification the detail is loaded,
     * and photo and user are looked up only when their stored id is not 0, which marks them as
     * absent. A null notification or detail is reported and stays in the list unchanged.
     */
    public List<Notification> getNotifications() {
        NotificationDao nDao = getNotificationDao();
        NotificationDetailDao ndDao = getNotificationDetailDao();
        List<Notification> notifications = nDao.getNotifications();

        if (notifications == null) {
            notifications = new ArrayList<>();
        } else {
            for (Notification notification: notifications) {
                if (notification != null) {
                    NotificationDetail nd = ndDao.getNotificationDetail(notification.getId());
                    if (nd != null) {
                        if (nd.getPhotoId() != 0) {
                            PhotoA photo = getPhotoDao().getPhoto(nd.getPhotoId(), "id");
                            nd.setPhoto(photo);
                        }
                        if (nd.getUserId() != 0) {
                            User user = getUserDao().getUser(nd.getUserId(), "id");
                            nd.setUser(user);
                        }
                        notification.setNotificationDetail(nd);

                    } else {
                        Crashlytics.logException(new RuntimeException("getNotifications: Null notification detail"));
                    }
                } else {
                    Crashlytics.logException(new RuntimeException("getNotifications: Null notification"));
                }
            }
        }
        return notifications;
    }

    /**
     * If the DAO constructor throws, the error is logged, null is returned, and the field stays
     * null so the next call tries again. The feed, FS and Wow getters below behave the same way.
     */
    private ViewedSelviviaDao getViewedSelviviaDao() {
        if (mViewedSelviviaDao == null) {
            try {
                mViewedSelviviaDao = new ViewedSelviviaDao(getConnectionSource(), ViewedSelvivia.class);
            } catch (SQLException e) {
                Crashlytics.logException(e);
            }
        }
        return mViewedSelviviaDao;
    }

    private FeedDao getFeedDao() {
        if (mFeedDao == null) {
            try {
                mFeedDao = new FeedDao(getConnectionSource(), FeedA.class);
            } catch (SQLException e) {
                Crashlytics.logException(e);
            }
        }
        return mFeedDao;
    }

    /**
     * Builds the DAO over the PartyCover table and wraps any SQL failure in a RuntimeException
     * without logging it.
     */
    private PartyListDao getPartyListDao() {
        if (mPartyListDao == null) {
            try {
                mPartyListDao = new PartyListDao(getConnectionSource(), PartyCover.class);
            } catch (SQLException e) {
               throw new RuntimeException(e);
            }
        }
        return mPartyListDao;
    }

    private FSDao getFSDao() {
        if (mFSDao == null) {
            try {
                mFSDao = new FSDao(getConnectionSource(), FetchRemoteFiltersResponse.class);
            } catch (SQLException e) {
                Crashlytics.logException(e);
            }
        }
        return mFSDao;
    }

    private WowDao getWowDao() {
        if (mWowDao == null) {
            try {
                mWowDao = new WowDao(getConnectionSource(), WowPost.class);
            } catch (SQLException e) {
                Crashlytics.logException(e);
            }
        }
        return mWowDao;
    }

    /**
     * The constructor threw, so the field is still null at this point; the check passes and the
     * logged error is rethrown unchecked. The remaining getters below use the same log-and-rethrow
     * pattern.
     */
    private OwnerDao getOwnerDao() {
        if (mOwnerDao == null) {
            try {
                mOwnerDao = new OwnerDao(getConnectionSource(), Owner.class);
            } catch (SQLException e) {
                Crashlytics.logException(e);
                if (mOwnerDao == null) {
                    throw new RuntimeException(e);
                }
            }
        }
        return mOwnerDao;
    }
    private PartyCoverItemDao getPartyCoverItemDao() {
        if (mPartyCoverItemDao == null) {
            try {
                mPartyCoverItemDao = new PartyCoverItemDao(getConnectionSource(), PartyCoverItem.class);
            } catch (SQLException e) {
                Crashlytics.logException(e);
                if (mPartyCoverItemDao == null) {
                    throw new RuntimeException(e);
                }
            }
        }
        return mPartyCoverItemDao;
    }

    private PartyHostDao getPartyHostDao() {
        if (mPartyHostDao == null) {
            try {
                mPartyHostDao = new PartyHostDao(getConnectionSource(), PartyHost.class);
            } catch (SQLException e) {
                Crashlytics.logException(e);
                if (mPartyHostDao == null) {
                    throw new RuntimeException(e);
                }
            }
        }
        return mPartyHostDao;
    }

    private CommentSampleDao getCommentSampleDao() {
        if (mCommentSampleDao == null) {
            try {
                mCommentSampleDao = new CommentSampleDao(getConnectionSource(), CommentSample.class);
            } catch (SQLException e) {
                Crashlytics.logException(e);
                if (mCommentSampleDao == null) {
                    throw new RuntimeException(e);
                }
            }
        }
        return mCommentSampleDao;
    }

    private PhotoDao getPhotoDao() {
        if (mPhotoDao == null) {
            try {
                mPhotoDao = new PhotoDao(getConnectionSource(), PhotoA.class);
            } catch (SQLException e) {
                Crashlytics.logException(e);
                if (mPhotoDao == null) {
                    throw new RuntimeException(e);
                }
            }
        }
        return mPhotoDao;
    }

    private PartyDao getPartyDao() {
        if (mPartyDao == null) {
            try {
                mPartyDao = new PartyDao(getConnectionSource(), Party.class);
            } catch (SQLException e) {
                Crashlytics.logException(e);
                if (mPartyDao == null) {
                    throw new RuntimeException(e);
                }
            }
        }
        return mPartyDao;
    }

    private PostDao getPostDao() {
        if (mPostDao == null) {
            try {
                mPostDao = new PostDao(getConnectionSource(), Post.class);
            } catch (SQLException e) {
                Crashlytics.logException(e);
                if (mPostDao == null) {
                    throw new RuntimeException(e);
                }
            }
        }
        return mPostDao;
    }

    private FolloweeDao getFolloweeDao() {
        if (mFolloweeDao == null) {
            try {
                mFolloweeDao = new FolloweeDao(getConnectionSource(), Followee.class);
            } catch (SQLException e) {
                Crashlytics.logException(e);
                if (mFolloweeDao == null) {
                    throw new RuntimeException(e);
                }
            }
        }
        return mFolloweeDao;
    }

    private FollowerDao getFollowerDao() {
        if (mFollowerDao == null) {
            try {
                mFollowerDao = new FollowerDao(getConnectionSource(), Follower.class);
            } catch (SQLException e) {
                Crashlytics.logException(e);
                if (mFollowerDao == null) {
                    throw new RuntimeException(e);
                }
            }
        }
        return mFollowerDao;
    }

    private LikeDao getLikeDao() {
        if (mLikeDao == null) {
            try {
                mLikeDao = new LikeDao(getConnectionSource(), Like.class);
            } catch (SQLException e) {
                Crashlytics.logException(e);
                Crashlytics.logException(e);
                if (mLikeDao == null) {
                    throw new RuntimeException(e);
                }
            }
        }
        return mLikeDao;
    }

    private ProfileDao getProfileDao() {
        if (mProfileDao == null) {
            try {
                mProfileDao = new ProfileDao(getConnectionSource(), Profile.class);
            } catch (SQLException e) {
                Crashlytics.logException(e);
                if (mProfileDao == null) {
                    throw new RuntimeException(e);
                }
            }
        }
        return mProfileDao;
    }

    private UserDao getUserDao() {
        if (mUserDao == null) {
            try {
                mUserDao = new UserDao(getConnectionSource(), User.class);
            } catch (SQLException e) {
                Crashlytics.logException(e);
                if (mUserDao == null) {
                    throw new RuntimeException(e);
                }
            }
        }
        return mUserDao;
    }

    /**
     * Builds the upload DAO over PendingUploadRecordA, the same type that onCreate and the insert,
     * update and remove upload methods use.
     */
    private UploadRecordDao getUploadRecordDao() {
        if (mUploadRecordDao == null) {
            try {
                mUploadRecordDao = new UploadRecordDao(getConnectionSource(), PendingUploadRecordA.class);

            } catch (SQLException e) {
                Crashlytics.logException(e);
                if (mUploadRecordDao == null) {
                    throw new RuntimeException(e);
                }
            }
        }
        return mUploadRecordDao;
    }
    private EventInfoDao getEventInfoDao() {
        if (mEventInfoDao == null) {
            try {
                mEventInfoDao = new EventInfoDao(getConnectionSource(), EventInfo.class);
            } catch (SQLException e) {
                Crashlytics.logException(e);
                if (mEventInfoDao == null) {
                    throw new RuntimeException(e);
                }
            }
        }
        return mEventInfoDao;
    }

    private PartyPhotoDao getPartyPhotoDao() {
        if (mPartyPhotoDao == null) {
            try {
                mPartyPhotoDao = new PartyPhotoDao(getConnectionSource(), PartyPhoto.class);
            } catch (SQLException e) {
                Crashlytics.logException(e);
                if (mPartyPhotoDao == null) {
                    throw new RuntimeException(e);
                }
            }
        }
        return mPartyPhotoDao;
    }

    private NotificationDetailDao getNotificationDetailDao() {
        if (mNotificationDetailDao == null) {
            try {
                mNotificationDetailDao = new NotificationDetailDao(getConnectionSource(), NotificationDetail.class);
            } catch (SQLException e) {
                Crashlytics.logException(e);
                if (mNotificationDetailDao == null) {
                    throw new RuntimeException(e);
                }
            }
        }
        return mNotificationDetailDao;
    }

    /**
     * Notification rows are written and read through this DAO, and their details through the
     * separate detail DAO above, which getNotifications joins by notification id.
     */
    private NotificationDao getNotificationDao() {
        if (mNotificationDao == null) {
            try {
                mNotificationDao = new NotificationDao(getConnectionSource(), Notification.class);
            } catch (SQLException e) {
                Crashlytics.logException(e);
                if (mNotificationDao == null) {
                    throw new RuntimeException(e);
                }
            }
        }
        return mNotificationDao;
    }
}
