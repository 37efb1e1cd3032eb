/*
 * Runs automatic voice verification, in which the server places a call to the device and the
 * incoming caller id carries the code. initiate posts the phone number and stores the call id,
 * timeout and signal type. applyInitiateResponse then starts phone-state listening through
 * callHandler and starts the timeout wait. phoneListener matches a ringing number against
 * initiateId, extracts and submits the code, and drives overlayHandler to show a silencing overlay
 * or to hang up. The listener, the timeout thread and onCancel share callState, overlayShown and
 * lock, and they end the wait on lock either by notify or by timeout.
 */
package com.prirovel.mobile.verification;

import android.content.Context;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * A class to perform the Auto Voice Verification (abbr. AutoVoice or
 * AutoVV) method. This method receives a phone call from an automated caller
 * that contains a verification code in the caller id.
 */

public class AutoVoiceVerification extends Verification {
    static final String TAG = AutoVoiceVerification.class.getSimpleName();

    /**
     * Holds the first value of the initiate response. An incoming number must contain it to be
     * treated as the verification call, and it anchors the code pattern in findVerificationCode.
     */
    private String initiateId;
    /*
     * The view displayed as an overlay when the verification call is
     * received.
     */
    private View overlayView;
    /**
     * Saved just before the ringer is silenced when the overlay is added, and restored when the
     * overlay is removed. It only holds a meaningful value while overlayShown is true.
     */
    private int originalRingerMode;
    /**
     * Caller id returned by initiate. The timeout thread passes it to FinalizeApi.buildUrl when an
     * unmatched call was seen.
     */
    private String callerId;

    public AutoVoiceVerification(Context context, RequestToken req,
            VerificationListener listener, String sessionId) {
        super(context, req, listener, sessionId);
    }

    /**
     * Create a {@code AutoVoiceVerification} object. Use this constructor when
     * you want to use a session identifier that you have already assigned.
     *
     * @param context
     *            The Android {@code Context} from which this is being
     *            constructed
     * @param requestTokenURL
     *            The URL returned by the PriroVel server
     * @param listener
     *            The {@link VerificationListener} for your application
     * @param sessionId
     *            The session identifier to use
     */
    public AutoVoiceVerification(Context context, String requestTokenURL,
            VerificationListener listener, String sessionId) {
        super(context, requestTokenURL, listener, sessionId);
    }

    /**
     * Create a {@code AutoVoiceVerification} object without a session
     * identifier.
     *
     * @param context
     *            The Android {@code Context} from which this is being
     *            constructed
     * @param requestToken
     *            The {@link RequestToken} returned by the PriroVel server
     * @param listener
     *            The {@link VerificationListener} for your application
     */
    public AutoVoiceVerification(Context context, RequestToken requestToken,
            VerificationListener listener) {
        // Delegates with a null session id.
        this(context, requestToken, listener, null);
    }

    /**
     * <p>
     * Create a {@code AutoVoiceVerification} object without a session
     * identifier.
     *
     * @param context
     *            The Android {@code Context} from which this is being
     *            constructed
     * @param requestTokenURL
     *            The URL returned by the PriroVel server
     * @param listener
     *            The {@link VerificationListener} for your application
     */
    public AutoVoiceVerification(Context context, String requestTokenURL,
            VerificationListener listener) {
        // Delegates with a null session id.
        this(context, requestTokenURL, listener, null);
    }

    /*
     * This is the handler that receives messages regarding the AutoVoice flow.
     */
    private final Handler callHandler = new Handler(new Handler.Callback() {
        @Override
        public final boolean handleMessage(Message msg) {

            // Message to start listening for call state changes.
            final boolean ret;
            // Message 42 is only acted on while running. It registers phoneListener for call-state
            // changes on this handler's thread and returns true to mark the message as consumed;
            // any other message returns false.
            if (running && msg.what == 42) {
                Object phoneNumber = msg.obj;

                if (running)
                    tManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);

                ret = true;

                DebugLog.debug(TAG, "$MSG42");
            } else {
                ret = false;
            }
            return ret;
        }
    });

    /*
     * Per-device delay before the overlay is dismissed once the call has
     * stopped ringing.
     */
    private static HashMap<String, Long> overlayDelays = new HashMap<String, Long>();
    static {
        // The key is Build.MANUFACTURER, Build.MODEL and Build.DEVICE joined by single spaces.
        // Devices with no entry fall back to the default in getOverlayDelay.
        overlayDelays.put("HTC HTC One m7", 3250L);
    }

    /**
     * Looks up this device's key in overlayDelays and returns 2250 ms when the key is absent. Any
     * exception while building the key is logged, and the default is kept.
     */
    private static long getOverlayDelay() {
        long ret = 2250;
        try {
            String device = Build.MANUFACTURER + " " + Build.MODEL + " "
                    + Build.DEVICE;

            Long overlayDelay = overlayDelays.get(device);
            if (overlayDelay != null) {
                ret = overlayDelay.longValue();
            }
        } catch (Exception e) {
            DebugLog.error(TAG, "Failed to get an overlay delay value", e);
        }

        return ret;
    }

    /**
     * Computed once when the class loads, after the static map is filled, because static
     * initializers run in textual order.
     */
    private static final long overlayDelayMs = getOverlayDelay();

    /*
     * This handler is responsible for showing and hiding the overlay.
     */
    private final Handler overlayHandler = new Handler(new Handler.Callback() {
        @Override
        public final boolean handleMessage(Message msg) {
            boolean ret;
            // Dismissal runs only while the overlay is shown. The flag is cleared first so that
            // repeated 42 messages, from the listener, the timeout thread or onCancel, do nothing.
            // The ringer mode is restored before the view is removed.
            if (msg.what == 42 && overlayShown) {
                overlayShown = false;

                AudioManager am = (AudioManager) context
                        .getSystemService(Context.AUDIO_SERVICE);
                am.setRingerMode(originalRingerMode);

                WindowManager windowManager = (WindowManager) context
                        .getSystemService(Context.WINDOW_SERVICE);
                windowManager.removeView(overlayView);
                ret = true;
            } else if (msg.what == 43) {

                // A full-screen system overlay that cannot be touched or focused, so it covers the
                // screen while input still reaches the windows beneath it.
                final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.OPAQUE);

                WindowManager windowManager = (WindowManager) context
                        .getSystemService(Context.WINDOW_SERVICE);
                // If addView throws, the method returns before the ringer is touched and
                // overlayShown stays false, so later dismissal messages are ignored.
                try {
                    windowManager.addView(overlayView, params);
                    overlayShown = true;
                } catch (Exception e) {
                    DebugLog.error(TAG,
                            "Unable to create overlays.  Check required permissions.",
                            e);
                    return false;
                }

                // Turn off ring
                AudioManager am = (AudioManager) context
                        .getSystemService(Context.AUDIO_SERVICE);
                // The current mode must be read before silencing, because the dismissal branch
                // restores exactly this value.
                originalRingerMode = am.getRingerMode();
                am.setRingerMode(AudioManager.RINGER_MODE_SILENT);

                ret = false;
            } else {
                ret = false;
            }

            return ret;
        }
    });

    /**
     * Set once the phone goes off hook. The SST failure paths skip endCall while it is set.
     */
    Boolean callOffHook = false;

    /*
     * This phone listener is responsible for handling state changes.
     */
    private final PhoneStateListener phoneListener = new PhoneStateListener() {
        @Override
        public final void onCallStateChanged(int state, String incomingNumber) {
            // Every state change is logged with the raw incoming number before any branch is
            // chosen.
            DebugLog.debug(TAG,
                    String.format(
                            "Incoming call with caller id \"%s\" and state \"%d\".",
                            incomingNumber, state));

            // Once the overlay is up, any state other than ringing (answered or ended) stops
            // listening and schedules overlay removal after the per-device delay. For example,
            // with the default delay the overlay stays 2250 ms after ringing stops.
            if (overlayShown && state != TelephonyManager.CALL_STATE_RINGING) {
                DebugLog.debug(TAG, "$MSG43");

                tManager.listen(phoneListener,
                        PhoneStateListener.LISTEN_NONE);

                if (overlayHandler != null) {
                    Message msg = Message.obtain(overlayHandler, 42);
                    overlayHandler.sendMessageDelayed(msg, overlayDelayMs);
                }
            } else if (running) {
                assert initiateResponse != null;

                // Going off hook is only recorded here; it does not change callState.
                if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    callOffHook = true;
                } else if (state == TelephonyManager.CALL_STATE_RINGING
                        && callState == CallState.CALL_REQUESTED
                        && incomingNumber != null && incomingNumber.contains(initiateId)) {
                    final String fromNumber = normalizePhoneNumber(incomingNumber);

                    DebugLog.debug(TAG, "$MSG44 " + incomingNumber);
                    DebugLog.debug(TAG, "$MSG45 " + fromNumber);
                    DebugLog.debug(TAG, "$MSG46 " + initiateId);

                    // A null code means fewer than five lowercase letters or digits follow
                    // initiateId. The method then returns with callState still CALL_REQUESTED, so
                    // a later ring can still match.
                    final String findVerificationCode = findVerificationCode(
                            fromNumber, initiateId);
                    if (findVerificationCode == null) {
                        DebugLog.debug(TAG, String.format("$MSG47 (%s, %s)",
                                initiateId, fromNumber));

                        return;
                    }

                    saveSignalReceivedTime();

                    DebugLog.debug(TAG, "$MSG49 " + findVerificationCode);

                    // If no usable code comes back, nothing further happens and the request stays
                    // open until the timeout.
                    verificationCode = tryHashVerificationCode(findVerificationCode);

                    if (verificationCode != null) {
                        // In SST mode the call is left ringing under the silencing overlay while
                        // the code is posted straight to the finalize endpoint on a background
                        // thread.
                        if (signalType == SignalType.SST) {
                            if (overlayHandler != null) {
                                DebugLog.debug(TAG, "$MSG48");

                                Message msg = Message.obtain(overlayHandler,
                                        43);
                                overlayHandler.sendMessage(msg);
                            }

                            // callState is set before notify, so the woken timeout thread sees
                            // CALL_RECEIVED and skips its timeout failure.
                            callState = CallState.CALL_RECEIVED;
                            synchronized (lock) {
                                lock.notify();
                            }

                            /*
                             * Submit verification code
                             */
                            new Thread(new Runnable() {
                                @Override
                                public final void run() {
                                    // Checked again on the new thread because the verification may
                                    // have been cancelled between the ring and this run.
                                    if (!running)
                                        return;

                                    assert verificationCode != null;

                                    try {
                                        DebugLog.debug(TAG, "$MSG56");
                                        final FinalizeApi finalizeApi = new FinalizeApi(context);
                                        final HashMap<String, String> deviceInfo = new DeviceInfo(
                                                context).toMap();
                                        // Reports how long the device waited for the signal
                                        // alongside the device fields.
                                        deviceInfo.put("signal_wait_time_ms", Long.toString(signalWaitTimeMs));
                                        final JSONObject response = finalizeApi
                                                .postFinalize(
                                                        "POST",
                                                        "https://rest.prirovel.com/v1/mobile/verification/finalize/voice/sst",
                                                        activeRequestToken.issuer,
                                                        initiateResponse.name,
                                                        verificationCode,
                                                        deviceInfo);
                                        // Only the "ok" boolean is read. A missing field raises
                                        // JSONException, handled below as a bad response.
                                        final FinalizeApi.FinalizeResult result = new FinalizeApi.FinalizeResult(
                                                response.getBoolean("ok"));
                                        if (!result.ok) {
                                            // Hangs up only if the user has not answered the call.
                                            if (!callOffHook)
                                                endCall();
                                            notifyStageFailure(3, VerificationError
                                                    .ofType(VerificationError.ErrorType.MVServerBadResponse));
                                            return;
                                        }
                                    } catch (ApiErrorException e) {
                                        DebugLog.debug(TAG, "$MSG57", e);
                                        if (!callOffHook)
                                            endCall();

                                        VerificationError err = VerificationError
                                                .fromCodes(e.errorCode,
                                                        e.httpStatus);
                                        notifyStageFailure(3, err);

                                        return;
                                    } catch (JSONException e) {
                                        DebugLog.debug(TAG, "$MSG59", e);
                                        VerificationError err = VerificationError
                                                .ofCause(
                                                        VerificationError.ErrorType.MVServerBadResponse,
                                                        e);
                                        if (!callOffHook)
                                            endCall();

                                        notifyStageFailure(3, err);

                                        return;
                                    } catch (VerificationException e) {
                                        DebugLog.debug(TAG, "$MSG60", e);
                                        VerificationError err = VerificationError
                                                .ofType(VerificationError.ErrorType.MVServerConnectionFailed);
                                        if (!callOffHook)
                                            endCall();
                                        notifyStageFailure(3, err);
                                        return;
                                    } catch (Throwable t) {
                                        VerificationError err = VerificationError
                                                .ofType(VerificationError.ErrorType.MVServerBadResponse);
                                        if (!callOffHook)
                                            endCall();
                                        notifyStageFailure(3, err);
                                        throw t;
                                    }

                                    // The stage is reported as successful, state is reset and
                                    // running is cleared before notifySuccess, so callbacks see a
                                    // finished verification.
                                    notifyStageSuccess(3);
                                    resetStateVariables();
                                    running = false;
                                    notifySuccess();
                                }
                            }).start();

                        } else {
                            // For the non-SST method, the device vibrates for one second, hangs up
                            // at once and then hands the code to submitVerificationCode on a new
                            // thread.
                            final Vibrator vibrator = (Vibrator) context
                                    .getSystemService(Context.VIBRATOR_SERVICE);
                            vibrator.vibrate(1000);
                            endCall();

                            callState = CallState.CALL_RECEIVED;

                            synchronized (lock) {
                                lock.notify();
                            }

                            // submit verification code
                            new Thread(new Runnable() {
                                @Override
                                public final void run() {
                                    submitVerificationCode();
                                }
                            }).start();
                        }
                    }
                } else if (state == TelephonyManager.CALL_STATE_RINGING
                        && callState == CallState.CALL_REQUESTED
                        && (incomingNumber == null || !incomingNumber.contains(initiateId))) {
                    // A ring while waiting whose number is null or lacks initiateId is flagged.
                    // The time since the request is recorded, and each such ring overwrites the
                    // previous value.
                    unmatchedCall = true;
                    signalWaitTimeMs = System.currentTimeMillis()
                            - signalRequestTimeMs;
                }
            }
        }
    };

    /**
     * Integer constants for the verification method chosen in initiate. The private constructor
     * prevents instances.
     */
    private static final class SignalType {
        protected SignalType() {
            // Should not be instantiated.
        }
        public static final int SST = 1;
        public static final int OTHER = 2;

        private static final int[] values = new int[] { SST, OTHER };
    }

    /**
     * Progress of the expected call: set to requested by initiate, to received by the listener,
     * and reset by clearSubclassState.
     */
    private enum CallState {
        CALL_NOT_REQUESTED, CALL_REQUESTED, CALL_RECEIVED
    }

    /**
     * The timeout thread waits on this monitor. A matched call or onCancel notifies it to end the
     * wait early.
     */
    private final Object lock = new Object();
    private boolean unmatchedCall = false;
    private CallState callState = CallState.CALL_NOT_REQUESTED;
    private boolean overlayShown = false;
    /**
     * Defaults to SST until initiate reads the method from the server.
     */
    private int signalType = SignalType.SST;

    /**
     * Waits on lock for verificationTimeoutMs, or until notified. In Java a wait of 0 ms has no
     * time limit. The finally block runs after a timeout, a notify or an interrupt, but acts only
     * while running is still true.
     */
    final Thread timeoutThread = new Thread(new Runnable() {
        @Override
        public final void run() {
            try {
                synchronized (lock) {
                    lock.wait(verificationTimeoutMs);
                }

                DebugLog.debug(TAG, "$MSG54 " + callState.toString());
            } catch (InterruptedException e) {
                DebugLog.debug(TAG, "", e);
            } finally {
                // Send unmatched_call
                if (running) {
                    // After an unmatched ring, the issuer, caller id and device fields with the
                    // wait time are passed to FinalizeApi.buildUrl. Any exception there is logged
                    // and ignored.
                    if (unmatchedCall) {
                        try {
                            FinalizeApi finalizeApi = new FinalizeApi(context);
                            HashMap<String, String> deviceInfo = new DeviceInfo(
                                    context).toMap();
                            deviceInfo.put("signal_wait_time_ms",
                                    Long.toString(signalWaitTimeMs));
                            finalizeApi.buildUrl(activeRequestToken.issuer,
                                    callerId, deviceInfo);
                        } catch (Exception e) {
                            DebugLog.debug(TAG, "", e);
                        }
                    }

                    // If no matching call arrived, listening stops, overlay removal is scheduled
                    // and stage 3 fails with a timeout. A wake-up from onCancel reaches this point
                    // only if running is still true.
                    if (callState != CallState.CALL_RECEIVED) {
                        tManager.listen(phoneListener,
                                PhoneStateListener.LISTEN_NONE);

                        if (overlayHandler != null) {
                            Message msg = Message.obtain(overlayHandler, 42);
                            overlayHandler.sendMessageDelayed(msg,
                                    overlayDelayMs);
                        }

                        DebugLog.debug(TAG, "$MSG55");

                        VerificationError err = VerificationError
                                .ofMessage(
                                        VerificationError.ErrorType.StageTimeout,
                                        "Did not receive call within time window");
                        notifyStageFailure(3, err);
                    }
                }
            }
        }
    });

    @Override
    final void onCancel() {
        synchronized (lock) {
            lock.notify();
        }

        if (overlayShown) {
            Message msg = Message.obtain(overlayHandler, 42);
            msg.sendToTarget();
        }
    }

    /*
     * Super class override methods
     */

    @Override
    final void applyInitiateResponse(SubmitApi.InitiateResult result) {
        // The result is assumed to be the PairResult built by initiate. Its first value becomes
        // initiateId, and it is also sent to callHandler, which registers phoneListener before the
        // timeout wait starts.
        final SubmitApi.PairResult pair = (SubmitApi.PairResult) result;

        initiateId = pair.first;

        final Message msg = callHandler.obtainMessage(42, pair.first);
        msg.sendToTarget();

        // The timeout logic runs on a fresh thread each time, so a second run on the same object
        // can start it again.
        new Thread(timeoutThread).start();
    }

    @Override
    final void clearSubclassState() {
        initiateId = null;
        callState = CallState.CALL_NOT_REQUESTED;
        unmatchedCall = false;
        signalType = SignalType.SST;
        callOffHook = false;
    }

    @Override
    final SubmitApi.InitiateResult initiate(final RequestToken requestToken,
            final String normalizedPhoneNumber, final String countryCode,
            final String localeName, final String sessionId)
            throws VerificationException, ApiErrorException, JSONException {

        // Sends the device record plus the session id. The response fields fill PairResult as
        // follows: initiate_id becomes first, initiate_ttl_ms becomes level, caller_id becomes
        // name, and auto_verification_method becomes second.
        final SubmitApi submitApi = new SubmitApi(context);
        final HashMap<String, String> params = deviceRecord.toMap();
        params.put("session_id", sessionId);

        final JSONObject response = submitApi.submitPhone(
                "POST",
                "https://rest.prirovel.com/v1/mobile/verification/initiate/voice/auto",
                requestToken, normalizedPhoneNumber, countryCode, localeName, params);

        final SubmitApi.PairResult result = new SubmitApi.PairResult(
                response.getString("initiate_id"),
                response.getInt("initiate_ttl_ms"),
                response.getString("caller_id"),
                response.getString("auto_verification_method"));

        // The request time is saved here so that an unmatched ring measures its wait from this
        // point.
        saveSignalRequestTime();

        callState = CallState.CALL_REQUESTED;
        callerId = result.name;
        // The server's time to live, in milliseconds, becomes the timeout thread's wait.
        verificationTimeoutMs = result.level;

        // Any method string containing "sst" selects SST, and anything else selects OTHER. For
        // example, "voice_sst" gives SST.
        if (result.second.contains("sst"))
            signalType = SignalType.SST;
        else
            signalType = SignalType.OTHER;

        return result;
    }

    @Override
    protected boolean hasRequiredPermissions() {
        // Requires the phone permissions and the right to draw overlays.
        return PermissionsUtil.hasAutoVoicePermissions(context);
    }

    @Override
    public void startAsync() throws IllegalStateException,
            UnsupportedOperationException, OverlayAppViewNotSetError,
            Verification.NoPhoneNumberException {

        // The overlay view must be set first. Because the error extends Error, callers are not
        // forced to catch it.
        if (overlayView == null) {
            throw new OverlayAppViewNotSetError("");
        } else {
            super.startAsync();
        }
    }

    /**
     * Builds a regex with initiateId followed by exactly five lowercase letters or digits, and
     * returns those five. For example, with "7001234ab9c5" and initiateId "1234", the leading
     * greedy group takes "700" and the result is "ab9c5". A null number gives null.
     */
    static String findVerificationCode(String fromPhone, String initiateId) {
        String verificationCodePattern = String.format(
                "\\A(.*)(%s)([0-9a-z]{%d})(.*)\\z", initiateId,
                5);

        String verificationCode = null;
        if (fromPhone != null) {
            Matcher matcher = Pattern.compile(verificationCodePattern)
                    .matcher(fromPhone);
            if (matcher.find()) {
                verificationCode = matcher.group(3);
            }
        }

        return verificationCode;
    }

    /**
     * Calls the hidden getITelephony and then endCall by reflection. Any failure, including a null
     * result, is caught and logged, and a null tManager makes this a no-op.
     */
    final void endCall() {
        if (tManager != null) {
            try {
                Method m = tManager.getClass().getDeclaredMethod("getITelephony");

                m.setAccessible(true);
                Object telephonyService = m.invoke(tManager);

                m = telephonyService.getClass().getDeclaredMethod("endCall");

                Boolean success = (Boolean) m.invoke(telephonyService);

                if (success) {
                    DebugLog.debug(TAG, "Call successfully terminated.");
                } else {
                    DebugLog.error(TAG, "Android was unable to terminate the call.");
                }
            } catch (Exception e) {
                DebugLog.error(TAG, "Exception while terminating call", e);
            }
        }
    }

    /**
     * Provides the view displayed as an overlay when a valid auto voice
     * verification call is received. The view is removed after the call has
     * stopped ringing. It must be set before {@link #startAsync()} is called.
     *
     * @param appViewInflater
     *            The view to display as the overlay
     */
    public void setAppViewGroup(View appViewInflater) {
        overlayView = appViewInflater;
    }

    /**
     * Thrown by startAsync when no overlay view was set.
     */
    public static class OverlayAppViewNotSetError extends Error {

        private static final long serialVersionUID = -7849086626135367440L;

        public OverlayAppViewNotSetError(String message) {
            super(message);
        }

        public OverlayAppViewNotSetError(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }
    }
}
