/*
 * Full-screen activity that shows one party, either from a PartyCover passed in the intent or by
 * fetching it from the API with a party id or an invite code. A PartyViewerViewBinder builds and
 * owns the view, and the activity forwards lifecycle calls (resume, pause, destroy) and EventBus
 * events to it. Party mode in TXTRenderingUtil stays on from onCreate to onDestroy. The static
 * WARMING flag is true from creation until the warm-up end event or destruction. Events are
 * handled only between onResume and onPause, while the activity is registered on the default
 * EventBus.
 */
package com.selvivia.android.parties;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.camera.PartyPreviewUploadReadyEvent;
import com.selvivia.android.model.server.responses.PartyCover;
import com.selvivia.android.network.volley.ResponseListener;
import com.selvivia.android.ui.activity.base.BaseActivity;
import com.selvivia.android.ui.widget.PartyImage;
import com.selvivia.android.utils.TXTRenderingUtil;
import com.selvivia.android.volley.VolleyError;

import de.greenrobot.event.EventBus;

public class PartyViewerActivity extends BaseActivity {

    /**
     * Intent extra keys. Each launch method sets one of the party, party-id or invite-code extras,
     * so onCreate has to handle any one of them being present.
     */
    private static final String PARTY_KEY = "the_party_key";
    private static final String IS_PUBLIC_KEY = "is_public_key";
    private static final String PARTY_ID_KEY = "the_party_id_key";
    private static final String INVITE_CODE_KEY = "invite_code_key";
    private PartyCover mParty;
    private String mPartyID;
    private String mInviteCode;
    private PartyViewerViewBinder binder;

    /**
     * Passes the already loaded party, so onCreate needs no network fetch; the slide-up transition
     * here is reversed by the slide-down in finish.
     */
    public static void launch(Activity activity, PartyCover party, boolean isPublic) {
        Intent i = new Intent(activity, PartyViewerActivity.class);
        i.putExtra(PARTY_KEY, party);
        i.putExtra(IS_PUBLIC_KEY, isPublic);
        activity.startActivity(i);
        activity.overridePendingTransition(R.anim.anim_slide_up, R.anim.anim_no_change);
    }

    public static void launch(Activity activity, String partyId) {
        Intent i = new Intent(activity, PartyViewerActivity.class);
        i.putExtra(PARTY_ID_KEY, partyId);
        activity.startActivity(i);
        activity.overridePendingTransition(R.anim.anim_slide_up, R.anim.anim_no_change);
    }

    public static void launchFromInvite(Activity activity, String inviteCode) {
        Intent i = new Intent(activity, PartyViewerActivity.class);
        i.putExtra(INVITE_CODE_KEY, inviteCode);
        activity.startActivity(i);
        activity.overridePendingTransition(R.anim.anim_slide_up, R.anim.anim_no_change);
    }

    /**
     * Set true in onCreate and cleared when PartyImage.ENDWARM arrives or the activity is
     * destroyed; it is static, so it can be read without an activity reference.
     */
    public static boolean WARMING;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        App.getInstance().trackScreenName("Party");

        WARMING = true;
        TXTRenderingUtil.setPartyMode();
        hideStatusBar();
        mParty = (PartyCover)getIntent().getSerializableExtra(PARTY_KEY);
        // With a full party the id comes from it; otherwise the id extra is used, which is null
        // when the activity was opened from an invite.
        mPartyID = mParty == null ? getIntent().getStringExtra(PARTY_ID_KEY) : String.valueOf(mParty.id);
        mInviteCode = getIntent().getStringExtra(INVITE_CODE_KEY);
        // The binder may get a null party here; the fetch callbacks below hand it the party later
        // through setParty.
        binder = new PartyViewerViewBinder(this, mParty, getScreenHeight(), getScreenWidth());
        setContentView(binder.createView());
        // The id branch is checked first, so if both an id and an invite code were supplied, only
        // the id fetch runs.
        if (mParty == null && mPartyID != null) {
            launchFromPushNotification();
        } else if (mParty == null && mInviteCode != null) {
            launchFromInviteCode();
        }
    }

    /**
     * Fetches the party by mPartyID and hands it to the binder; on failure the error is only
     * logged and nothing is passed to the binder.
     */
    public void launchFromPushNotification() {
        App.getApiController().getRoom(new ResponseListener<PartyCover>() {
            @Override
            public void onResponse(PartyCover partyCover) {
                mParty = partyCover;
                binder.setParty(mParty);
            }

            @Override
            public void onErrorResponse(VolleyError volleyError) {
            	Crashlytics.logException(volleyError);
            }
        }, mPartyID);
    }

    /**
     * Same flow as launchFromPushNotification, but resolves the party from mInviteCode instead of
     * an id.
     */
    public void launchFromInviteCode() {
        App.getApiController().getRoomFromInvite(new ResponseListener<PartyCover>() {
            @Override
            public void onResponse(PartyCover partyCover) {
                mParty = partyCover;
                binder.setParty(mParty);
            }

            @Override
            public void onErrorResponse(VolleyError volleyError) {
            	Crashlytics.logException(volleyError);
            }
        }, mInviteCode);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any exception from registering is swallowed so the rest of onResume still runs.
        try {
            EventBus.getDefault().register(this);
        } catch (java.lang.Exception e) {
        }
        // Fullscreen is reapplied on every resume, and again after each upload preview event.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        binder.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Matches the register in onResume, so events are handled only while the activity is in
        // the foreground.
        EventBus.getDefault().unregister(this);
        if (binder != null) {
            binder.pause();
        }
    }

    public void resumePlayback() {
        if (binder != null) {
            binder.controlPlayback(true);
        }
    }

    /**
     * Delivered on the main thread by EventBus; passes the preview posted by an upload task to the
     * binder's loader.
     */
    public void onEventMainThread(PartyPreviewUploadReadyEvent event) {
        binder.getLoader().addUpload(event);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.anim_no_change, R.anim.anim_slide_down);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (binder != null) {
            binder.destroy();
        }
        // Reverses the TXTRenderingUtil.setPartyMode call made in onCreate.
        TXTRenderingUtil.endPartyMode();
        WARMING = false;
    }

    public void onEventMainThread(PartyImage.ENDWARM event) {
        if (binder != null) {
            binder.hideWarmupScreen();
        }
        WARMING = false;
    }

    /**
     * Once the loader reports a load, playback resumes and the loader's static waiting flag is
     * cleared.
     */
    public void onEventMainThread(PartyImage.LOADER_LOAD event) {
        if (binder != null) {
            binder.controlPlayback(true);
        }
        PartySelviviaLoader.WAITING_FOR_LOAD = false;
    }
}
