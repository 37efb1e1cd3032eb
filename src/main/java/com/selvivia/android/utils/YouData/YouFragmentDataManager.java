package com.selvivia.android.utils.YouData;

import com.crashlytics.android.Crashlytics;
import com.selvivia.android.App;
import com.selvivia.android.model.PhotoA;
import com.selvivia.android.model.User;
import com.selvivia.android.utils.DeletedPhotoTracker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Action3;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Data manager for the "You" grid fragment.
 * handles initialization and pagination of the grid data
 * however each extending classes should handle the communication/transforming
 * of the corresponding grid type (parties/likes/followers/etc).
 * <p/>
 * Posts and parties are fetched by page number, likes by the id of the last loaded like,
 * followers and followees by the relationshipID of the last loaded user.
 */
public abstract class YouFragmentDataManager<T extends IdentifiableThing> {

    /**
     * Callbacks run on the main thread; the listener is held weakly, so they are skipped once it
     * has been collected.
     */
    public static interface Listener {
        /**
         * Callback for when the next page of items is ready to be added to a grid.
         *
         * @param userPosts photos of the loaded page. Non null
         * @param gridTag   grid tag to be launched for.
         */
        void onNextPageLoaded(List<PhotoA> userPosts, int gridTag);

        /**
         * Callback for when a first load or a refresh has finished. The list might be the
         * array of fetched items or all items cached so far.
         *
         * @param userPosts list of updated items. Not null but can be empty
         * @param gridTag   grid tag to be updated.
         */
        void onLikesUpdated(List<PhotoA> userPosts, int gridTag);
    }

    protected static final int PAGE_SIZE = 24;

    /**
     * mCachedRawData and mCachedPhotos are kept in step: every item added to one adds its photo to
     * the other at the same end.
     */
    private List<T> mCachedRawData = new ArrayList<>();
    // photos of the cached raw data, kept in the same order
    private List<PhotoA> mCachedPhotos = new ArrayList<>();

    private boolean isRefreshing = false;

    private final WeakReference<Listener> mListenerRef;
    private Collection<Long> mBannedIds;
    private final int mGridTag;
    private final String mServerId;
    private boolean mReachedLastPage;
    public boolean didLoadPage = false;

    /**
     * With loadOnLaunch true, a load starts from inside this constructor, before the subclass
     * constructor body has run.
     */
    public YouFragmentDataManager(long userId, String username, Listener listener, int gridTag) {
        mListenerRef = new WeakReference<>(listener);
        mGridTag = gridTag;
        mServerId = getServerUserId(userId, username);
        if (loadOnLaunch()) {
            clearAndRefresh();
        }
    }

    public void clearAndRefresh() {
        // The deleted-id set is reread on every full reload; until it is set, the filter rejects
        // every item.
        mBannedIds = DeletedPhotoTracker.getAllIds(App.getInstance());
        mCachedRawData = new ArrayList<>();
        mCachedPhotos = new ArrayList<>();
        refresh(true);
    }

    public List<PhotoA> getCachedData() {
        return mCachedPhotos;
    }

    public List<T> getCachedRawData() {
        return mCachedRawData;
    }

    public boolean isAtLastPage() {
        return mReachedLastPage;
    }

    public void refreshNew() {
        refresh(false);
    }

    /**
     * Only one request runs at a time; a call while one is pending is dropped, not queued. The
     * flag is cleared in the data callbacks or on a network error.
     */
    private void refresh(final boolean isFirstLoad) {
        if (isRefreshing) return;
        isRefreshing = true;
        // Only the newest cached items, up to 48, are checked for duplicates when looking for new
        // content.
        final List<T> filterData = getFirstPageOfCachedData();
        final Action3<List<T>, List<T>, Integer> subscribeAction = new Action3<List<T>, List<T>, Integer>() {
            @Override
            public void call(List<T> listData, List<T> allData, Integer nextPage) {
                // Most of our data fetching logic deals with a first load vs.
                // a subsequent load, so use this param to route to the correct
                // logic
                if (isFirstLoad) {
                    firstLoadDataReady(listData);
                } else {
                    refreshDataReady(listData);
                }
            }
        };

        loadData(mServerId, filterData, 0, subscribeAction);
    }

    public void loadNextPage() {
        // Once a short page has been seen, no further pages are requested until the manager is
        // recreated.
        if (isRefreshing || mReachedLastPage) return;
        isRefreshing = true;
        final Action3<List<T>, List<T>, Integer> subscribeAction = new Action3<List<T>, List<T>, Integer>() {
            @Override
            public void call(List<T> listData, List<T> allData, Integer nextPage) {
                onNextPageReady(listData);
            }
        };

        // The page number comes from the count of cached photos, e.g. 50 photos gives page 2.
        loadData(mServerId, mCachedRawData, getNextPage(), subscribeAction);
    }

    /**
     *
     * @param id User id
     * @param filterData list of data used to filter duplicate user content from web
     * @param page page number to load
     * @param subscriberAction method to be called once onNext is called
     */
    private void loadData(String id, final List<T> filterData, final int page,
                          final Action3<List<T>, List<T>, Integer> subscriberAction) {
        final Func1<T, Boolean> filterFunction = new Func1<T, Boolean>() {

            @Override
            public Boolean call(T like) {
                /**
                 * remove all banned ids from server response such that user cannot
                 * see their deleted posts from last session.
                 *
                 * items already contained in filterData are removed as well
                 * to avoid duplicate posts in lists.
                 */
                return !filterData.contains(like) && (mBannedIds != null && !mBannedIds.contains(like.getId()));
            }
        };
        loadLikesFromApi(id, mCachedRawData, page, filterFunction, subscriberAction);
    }

    private void loadLikesFromApi(String id, final List<T> likesSoFar, final int page, final Func1<T, Boolean> filterFunction,
                                  final Action3<List<T>, List<T>, Integer> subscriberAction) {
        String lastID = "";
        long lastRelationshipID = 0;
        if (mGridTag == GridTag.YOU_LIKES) {
            // A cursor is set only for later pages with at least two cached items; otherwise the
            // request starts from the top.
            if (page != 0 && likesSoFar != null && likesSoFar.size() > 1) {
                lastID = String.valueOf(likesSoFar.get(likesSoFar.size() - 1).getId());
            }
        } else if (mGridTag == GridTag.YOU_FRIENDS_FOLLOWED || mGridTag == GridTag.YOU_FRIENDS_FOLLOWERS) {
            if (page != 0 && likesSoFar != null && likesSoFar.size() > 1) {
                // Follow lists are assumed to hold User items; the last one's relationshipID is
                // the cursor.
                lastRelationshipID = ((User) likesSoFar.get(likesSoFar.size() - 1)).getRelationshipID();
            }
        }
        getDataFromWeb(id, page, lastID, lastRelationshipID)
                .flatMap(new Func1<T[], Observable<T>>() {
                    @Override
                    public Observable<T> call(T[] likeArray) {
                        return Observable.from(likeArray);
                    }
                })
                .filter(filterFunction)
                .toList()
                .subscribeOn(Schedulers.io()) // fetch in background
                .observeOn(AndroidSchedulers.mainThread()) // Write to UI
                .subscribe(new Action1<List<T>>() {
                    @Override
                    public void call(List<T> list) {
                        didLoadPage = true;
                        int nextPage = page + 1;
                        subscriberAction.call(list, likesSoFar, nextPage);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Only the error path resets the flag here; on success each data-ready
                        // handler resets it after caching.
                        isRefreshing = false;
                        Crashlytics.logException(throwable);
                    }
                });
    }

    private String getServerUserId(long userId, String username) {
        // A user id of 0 means unknown, so the username is sent instead.
        return (userId != 0) ? String.valueOf(userId) : username;
    }

    protected abstract Observable<T[]> getDataFromWeb(String userId, int page, String lastId, long lastRelationshipId);

    public List<T> getLastPageOfCachedData() {
        // Return all data if there is less data than page size.
        return (mCachedRawData.size() < PAGE_SIZE) ? mCachedRawData :
                mCachedRawData.subList(mCachedRawData.size() - PAGE_SIZE, mCachedRawData.size());
    }

    public List<T> getFirstPageOfCachedData() {
        // Return all data if there is no more data than two page sizes.
        return (mCachedRawData.size() <= PAGE_SIZE * 2) ? mCachedRawData :
                mCachedRawData.subList(0, PAGE_SIZE * 2);
    }

    /**
     * Integer division, so a partly filled last page is asked for again and its duplicates are
     * filtered out.
     */
    private int getNextPage() {
        return mCachedPhotos.size() / PAGE_SIZE;
    }

    private void onNextPageReady(List<T> nextPage) {
        // A page with fewer than 24 filtered items ends paging. Since duplicates and deleted items
        // are removed first, a filtered page can end it early.
        if (nextPage.isEmpty() || nextPage.size() < PAGE_SIZE) {
            mReachedLastPage = true;
        }
        final Action1<List<PhotoA>> dataListener = new Action1<List<PhotoA>>() {
            @Override
            public void call(List<PhotoA> photoAs) {
                isRefreshing = false;
                Listener listener = mListenerRef.get();
                if (listener != null) {
                    listener.onNextPageLoaded(photoAs, mGridTag);
                }
            }
        };
        cacheData(false, nextPage, dataListener);
    }

    private void firstLoadDataReady(List<T> newData) {
        final Action1<List<PhotoA>> dataListener = new Action1<List<PhotoA>>() {
            @Override
            public void call(List<PhotoA> cachedData) {
                isRefreshing = false;
                Listener listener = mListenerRef.get();
                if (listener != null) {
                    listener.onLikesUpdated(cachedData, mGridTag);
                }
            }
        };
        cacheData(false, newData, dataListener);
    }

    private void refreshDataReady(List<T> newData) {
        if (newData == null) {
            isRefreshing = false;
            return;
        }

        final Action1<List<PhotoA>> dataListener = new Action1<List<PhotoA>>() {
            @Override
            public void call(List<PhotoA> cachedData) {
                isRefreshing = false;
                Listener listener = mListenerRef.get();
                if (listener != null) {
                    // Unlike the first load, this passes the whole cache, not just the new photos.
                    listener.onLikesUpdated(mCachedPhotos, mGridTag);
                }
            }
        };

        if (newData != null) {
            // Items are reversed and then each inserted at index 0, so they end up at the front in
            // server order.
            Collections.reverse(newData);
        }
        cacheData(true, newData, dataListener);
    }

    private void cacheData(final boolean addFirst, List<T> newData, final Action1<List<PhotoA>>
            dataListener) {
        // Called before the caching below, with the same list.
        saveToDb(newData);

        // The array is created as IdentifiableThing[] and cast, which is only valid while T erases
        // to IdentifiableThing.
        T[] arrayData = newData.toArray((T[])new IdentifiableThing[newData.size()]);
        Observable.from(arrayData)
                .flatMap(new Func1<T, Observable<PhotoA>>() {
                    @Override
                    public Observable<PhotoA> call(T data) {
                        if (addFirst) {
                            // Raw items and photos are added one at a time in the same order, so
                            // the two caches stay index-aligned.
                            mCachedRawData.add(0, data);
                        } else {
                            mCachedRawData.add(data);
                        }

                        return Observable.just(getPhoto(data));
                    }
                })
                .flatMap(new Func1<PhotoA, Observable<PhotoA>>() {
                    @Override
                    public Observable<PhotoA> call(PhotoA photo) {
                        if (addFirst) {
                            mCachedPhotos.add(0, photo);
                        } else {
                            mCachedPhotos.add(photo);
                        }
                        return Observable.just(photo);
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .toList()
                .subscribe(dataListener, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Crashlytics.logException(throwable);
                    }
                });
    }

    private List<T> emptyList() {
        return new ArrayList<>();
    }

    protected abstract PhotoA getPhoto(T photo);

    abstract void saveToDb(List<T> newData);

    protected abstract boolean loadOnLaunch();

    public boolean isRefreshing() {
        return isRefreshing;
    }

    private <T> List<T> combine(List<T> l1, List<T> l2) {
        l1.addAll(l2);
        return l1;
    }
}
