/*
 * Defines integer tags for the profile grids and maps each tag to its empty-state icon, its
 * empty-state message and its list offset. The nested GridTagUtil records the current tag,
 * remembers the last friends tag and the last posts tag chosen, and inflates each header switcher
 * only once. The data managers hand these tags back to their listeners so that results reach the
 * right grid.
 */
package com.selvivia.android.utils.YouData;

import android.app.Activity;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;

import com.selvivia.android.R;
import com.selvivia.android.ui.videoprofile.VideoProfileActivityViewBinder;

public class GridTag {
    /**
     * This is the starting value of GridTagUtil's current tag until updateTag is called.
     */
    public static int NO_GRID_SELECTED = -1;

    public static int YOU_PARTIES = 1;
    public static int YOU_LIKES = 2;
    public static int YOU_FRIENDS_FOLLOWERS = 3;
    public static int YOU_FRIENDS_FOLLOWED = 4;
    public static int YOU_POSTS_PUBLIC = 5;
    public static int YOU_POSTS_PRIVATE = 6;

    /**
     * The two friends tags share one icon and the two posts tags share another. Any other tag,
     * including NO_GRID_SELECTED, falls back to the posts icon.
     */
    public static int getEmptyIconForGridTag(int gridTag) {
        if (gridTag == YOU_PARTIES) {
            return R.drawable.list_party;
        } else if (gridTag == YOU_LIKES) {
            return R.drawable.list_likes;
        } else if (gridTag == YOU_FRIENDS_FOLLOWERS || gridTag == YOU_FRIENDS_FOLLOWED) {
            return R.drawable.ic_find_friends;
        } else if (gridTag == YOU_POSTS_PUBLIC) {
            return R.drawable.list_posts;
        } else if (gridTag == YOU_POSTS_PRIVATE) {
            return R.drawable.list_posts;
        }
        return R.drawable.list_posts;
    }

    /**
     * Any tag not listed here returns 0, which is never a valid resource id.
     */
    public static int getEmptyMessageForGridTag(int gridTag) {
        if (gridTag == YOU_PARTIES) {
            return R.string.no_parties_yet;
        } else if (gridTag == YOU_LIKES) {
            return R.string.no_likes_yet;
        } else if (gridTag == YOU_FRIENDS_FOLLOWERS || gridTag == YOU_FRIENDS_FOLLOWED) {
            return R.string.no_friends_yet;
        } else if (gridTag == YOU_POSTS_PUBLIC) {
            return R.string.no_posts_yet;
        } else if (gridTag == YOU_POSTS_PRIVATE) {
            return R.string.no_posts_yet;
        }
        return 0;
    }

    /**
     * Only parties and likes return true.
     */
    public static boolean useStandardTranslation(int gridTag) {
        return (gridTag == YOU_PARTIES || gridTag == YOU_LIKES);
    }


    /**
     * Keeps track of the selected grid tag, the last friends and posts sections,
     * and lazily creates the header switcher views.
     */
    public static class GridTagUtil {

        private int mCurrentGridTag = NO_GRID_SELECTED;
        /**
         * These defaults give the getters a valid section before any updateTag call.
         */
        private int mLastFriendsSection = YOU_FRIENDS_FOLLOWED;
        private int mLastPostsSection = YOU_POSTS_PUBLIC;
        private final int mToolbarHeight;
        private View mFriendSwitcher;
        private View mPostSwitcher;

        public GridTagUtil(Resources resources) {
            mToolbarHeight = resources.getDimensionPixelSize(R.dimen.toolbar_height);
        }

        /**
         * Example: if toolbar_height is 56 px, parties or likes give -56 and every other tag gives
         * 0.
         */
        public int getListOffsetForTag(int tag) {
            return GridTag.useStandardTranslation(tag) ? mToolbarHeight * -1 : 0;
        }

        /**
         * Each switcher is inflated with no parent on its first request, bound once, cached, and
         * returned again on later calls. Tags other than posts and friends return null.
         */
        public View getContentSwitcherForGridTag(int gridTag, Activity c, VideoProfileActivityViewBinder binder) {
            if (gridTag == GridTag.YOU_POSTS_PUBLIC || gridTag == GridTag.YOU_POSTS_PRIVATE) {
                if (mPostSwitcher == null) {
                    mPostSwitcher = LayoutInflater.from(c).inflate(R.layout.posts_header_view, null, false);
                    binder.initializePostHeader(mPostSwitcher);
                }
                return mPostSwitcher;
            } else if (gridTag == GridTag.YOU_FRIENDS_FOLLOWERS || gridTag == GridTag.YOU_FRIENDS_FOLLOWED) {
                if (mFriendSwitcher == null) {
                    mFriendSwitcher = LayoutInflater.from(c).inflate(R.layout.friends_header_view, null, false);
                    binder.initializeFriendsHeader(mFriendSwitcher);
                }
                return mFriendSwitcher;
            }
            return null;
        }

        /**
         * Picking likes or parties changes only the current tag and leaves both remembered
         * sections as they were.
         */
        public void updateTag(int newTag) {
            mCurrentGridTag = newTag;
            if (mCurrentGridTag == GridTag.YOU_FRIENDS_FOLLOWERS || mCurrentGridTag == GridTag.YOU_FRIENDS_FOLLOWED) {
                mLastFriendsSection = mCurrentGridTag;
            }
            if (mCurrentGridTag == GridTag.YOU_POSTS_PUBLIC || mCurrentGridTag == GridTag.YOU_POSTS_PRIVATE) {
                mLastPostsSection = mCurrentGridTag;
            }
        }

        public int getCurrentGridTag() {
            return mCurrentGridTag;
        }

        public int getLastFriendsSection() {
            return mLastFriendsSection;
        }

        public int getLastPostsSection() {
            return mLastPostsSection;
        }
    }
}
