/*
 * Base class for the app's support-library fragments. It supplies default hooks for title,
 * subtitle, refresh, refreshFromWeb and jumpToTop that subclasses override, plus helpers for
 * opening a party's detail screen, showing and hiding the soft keyboard, and measuring the screen.
 * Its one piece of logic runs in onResume: a subclass that returns true from trackLastUpdated
 * either gets a web refresh or gets a "last updated" subtitle, based on the feed load time held in
 * SharedPrefsManager. On destroy, the instance is handed to the LeakCanary watcher held by App.
 */
package com.selvivia.android.ui.fragment.base;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.model.PhotoA;
import com.selvivia.android.ui.activity.PartyDetailActivity;
import com.selvivia.android.utils.Date;
import com.selvivia.android.utils.SharedPrefsManager;
import com.squareup.leakcanary.RefWatcher;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

public abstract class BaseFragment extends Fragment {


    /**
     * Set to true in onCreate and cleared on the first tracked onResume, so that first resume
     * neither refreshes nor sets a subtitle.
     */
    private boolean mIsFirstTime;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        mIsFirstTime = true;
    }

    public int getTitle() {
        return 0;
    }

    public int getSubTitle() {
        return 0;
    }

    public void jumpToTop() {
    }

    /**
     * Needs an attached activity. Passes the party's slug, photo count, id, and the photo's tag
     * (as the party name) as extras. The slide transition must be set right after startActivity so
     * that it applies to this launch.
     */
    protected void gotoPartyDetail(PhotoA selvivia) {



        Intent intent = new Intent(getActivity(), PartyDetailActivity.class);
        Bundle extras = new Bundle();
        extras.putString("slug", selvivia.getPartySlug());
        extras.putLong("photoCount",selvivia.getPartyPhotoCount() );
        extras.putString("partyName", selvivia.getTag());
        extras.putLong("partyId", selvivia.getPartyId());



        intent.putExtras(extras);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.anim_slide_in_from_right, R.anim.anim_slide_out_to_left);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Nothing happens unless the subclass opts in through trackLastUpdated.
        if (this.trackLastUpdated()) {
            String lastLoadedFeed = SharedPrefsManager.getInstance(getActivity()).getFeedLastLoadTime();

            String mLastLoadedString;
            long minsPassedSinceLastLoad;
            // On a later resume with a stored load time, an age over 5 minutes calls
            // refreshFromWeb. Otherwise the subtitle shows the age: 0 gives label_just_updated,
            // and 3 puts "3 " plus label_minutes into label_just_updated_with_time.
            if (!mIsFirstTime && !"".equals(lastLoadedFeed)) {
                DateTime lastLoaded = DateTime.parse(SharedPrefsManager.getInstance(getActivity()).getFeedLastLoadTime(), ISODateTimeFormat.dateTime());
                minsPassedSinceLastLoad = Date.calculateTimePassedInMins(lastLoaded.toString());
                if (minsPassedSinceLastLoad > 5) {
                    this.refreshFromWeb();
                } else {
                    if (minsPassedSinceLastLoad == 0) {
                        mLastLoadedString = getString(R.string.label_just_updated);
                    } else {
                        mLastLoadedString = String.valueOf(minsPassedSinceLastLoad);
                        String minutesLabel = getString(R.string.label_minutes);
                        mLastLoadedString += " " + minutesLabel;
                        mLastLoadedString = String.format(getString(R.string.label_just_updated_with_time), mLastLoadedString);
                    }
                    this.setSubtitle(mLastLoadedString);
                }
            } else {
                // When no load time is stored, any resume after the first refreshes.
                if (!mIsFirstTime) {
                    this.refreshFromWeb();
                }
            }
            // Cleared only on tracked resumes; when trackLastUpdated is false, the flag stays
            // true.
            mIsFirstTime = false;
        }
    }

    /**
     * Hides the keyboard bound to the view's window; does nothing when the fragment is detached or
     * the view is null.
     */
    protected void hideKeyboard(View v) {
        if (getActivity() != null && v != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    protected void showKeyboard(View v) {
        if (getActivity() != null && v != null) {
            // Focus comes first so the input method has a target.
            v.requestFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public void refresh() {
    }

    public boolean trackLastUpdated() {
        return false;
    }

    public void refreshFromWeb() {

    }

    public void setSubtitle(String subtitleText) {

    }

    /**
     * Width of the default display in pixels, or 0 when the fragment is detached.
     */
    public int getScreenWidth() {
        int screenWidth = 0;

        if(getActivity() != null){
            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            screenWidth = size.x;
        }

        return screenWidth;
    }

    /**
     * Needs an attached activity. Adds 0.5 before truncating so the result rounds: 3dp at density
     * 1.5 gives 4.5 + 0.5 = 5px.
     */
    public int convertToPx(int dp) {
        DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
        float fpixels = metrics.density * dp;
        return (int) (fpixels + 0.5f);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // LeakCanary reports this fragment if it is still reachable after being destroyed.
        RefWatcher refWatcher = App.getInstance().getAppWatcher();
        refWatcher.watch(this);
    }
}
