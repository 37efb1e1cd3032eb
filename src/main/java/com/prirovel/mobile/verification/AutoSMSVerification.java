/*
 * Completes phone verification automatically: initiate asks the server to send an SMS, and the app
 * then reads that SMS itself. applyInitiateResponse stores the returned id and time window, has
 * the handler register the SMS receiver, and starts a watchdog thread that waits on lock. The
 * receiver takes the code that follows the id and a colon, hashes it, marks the state received,
 * wakes the watchdog and submits the code on a new thread. The watchdog always unregisters the
 * receiver, and it reports a timeout if verification is still running without a received SMS.
 */
package com.prirovel.mobile.verification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsMessage;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoSMSVerification extends Verification {
    
    private static final String logTag2 = AutoSMSVerification.class.getSimpleName();
    
    private static final int MSG_HAVE_PERMISSIONS = 55;
    
    private static String smsAction = "android.provider.Telephony.SMS_RECEIVED";
    
    static {
        smsAction = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
            ? "android.provider.Telephony.SMS_RECEIVED"
            : "android.provider.Telephony.SMS_RECEIVED";
    }
    
    /**
     * Id from the initiate response; an SMS counts only if it holds this id, a colon and then the
     * code.
     */
    private String initiateId;
    
    // Registers the SMS receiver on the handler's thread while verification is running
    private final Handler handler = new Handler(new Handler.Callback() {
        
        @Override
        public boolean handleMessage(Message msg) {
            if (!running)
                return false;
        
            if (msg.what == MSG_HAVE_PERMISSIONS) {
                if (!running)
                    return true;
                final IntentFilter filter = new IntentFilter(smsAction);
                // A high priority puts this receiver early in the ordered SMS broadcast, so
                // abortBroadcast can keep a matching message from later receivers.
                filter.setPriority(1000);
                context.registerReceiver(smsReceiver, filter);
                DebugLog.debug(logTag2, "$MSG27 ");
                
                return true;
            }
            
            return false;            
        }
        
    });
    
    private final SmsReceiver smsReceiver = new SmsReceiver();
    
    /**
     * Becomes SMS_REQUESTED only after initiate succeeds, and SMS_RECEIVED once a code has been
     * hashed; the receiver ignores SMS in any other state.
     */
    private SmsState state = SmsState.SMS_NOT_REQUESTED;
    
    /**
     * The watchdog thread waits on this monitor; onCancel and the receiver notify it so the wait
     * ends before the window runs out.
     */
    private Object lock = new Object();  
        
    @Override
    protected boolean hasRequiredPermissions() {
        return PermissionsUtil.hasAutoSmsPermissions(context);
    }
    
    @Override
    final void onCancel() {
        synchronized(lock) {
            lock.notify();
        }
    }
    
    public AutoSMSVerification(final Context context,
        final RequestToken requestToken, final VerificationListener listener) {
        this(context, requestToken, listener, null);
    }

    public AutoSMSVerification(final Context context,
        final String requestTokenURL, final VerificationListener listener) {
        this(context, requestTokenURL, listener, null);
    }
    
    public AutoSMSVerification(final Context context,
        final RequestToken requestToken, final VerificationListener listener,
        final String sessionId) {
        super(context, requestToken, listener, sessionId);
    }

    public AutoSMSVerification(final Context context,
        final String requestTokenURL, final VerificationListener listener,
        final String sessionId) {
        super(context, requestTokenURL, listener, sessionId);
    }
    
    @Override
    final void clearSubclassState() {
        initiateId = null;
        state = SmsState.SMS_NOT_REQUESTED;
    }

    @Override
    final SubmitApi.Result2 initiate(RequestToken requestToken, final String requestTokenUrl, final String accId, final String phoneNumber, final String extras) throws VerificationException, ApiErrorException, JSONException {
        final SubmitApi submitApi = new SubmitApi(context);
        
        final HashMap<String, String> deviceParams = deviceRecord.toMap();
        deviceParams.put("session_id", extras);
        
        final JSONObject responseJson = submitApi.submitPhone(
            "POST",
            "https://rest.prirovel.com/v1/mobile/verification/initiate/sms/auto", 
            requestToken, 
            requestTokenUrl, 
            accId, 
            phoneNumber, 
            deviceParams
        );

        // A missing field throws JSONException to the caller while state is still
        // SMS_NOT_REQUESTED.
        final SubmitApi.TokenResult result = new SubmitApi.TokenResult(
            responseJson.getString("initiate_id"),
            responseJson.getInt("initiate_ttl_ms"),
            responseJson.getString("sms_id")
        );

        saveSignalRequestTime();
        
        state = SmsState.SMS_REQUESTED;
        
        return result;
    }

    @Override
    final void applyInitiateResponse(final SubmitApi.Result2 result) {
        final SubmitApi.TokenResult tResult = (SubmitApi.TokenResult) result;
        
        initiateId = tResult.token;
        verificationTimeoutMs = tResult.ttlMs;
        
        DebugLog.debug(logTag2, "$MSG28 " + initiateId);
        
        // Registration happens later on the handler's thread, while the watchdog starts at once;
        // the handler skips registration if verification stopped in the meantime.
        handler.obtainMessage(MSG_HAVE_PERMISSIONS).sendToTarget();

        new Thread(new Runnable() {
            
            @Override
            public void run() {

                try
                {
                    synchronized(lock) {
                        // Object.wait treats 0 as no limit, so an initiate_ttl_ms of 0 waits until
                        // onCancel or the receiver sends a notify.
                        lock.wait(verificationTimeoutMs);
                    }
                    DebugLog.debug(logTag2, "$MSG29 " + state.toString());
                } catch (InterruptedException e) {
                    DebugLog.debug(logTag2, "", e);
                } finally {
                    try {
                        // Ignores the IllegalArgumentException thrown for a receiver that was
                        // never registered, as when the handler skipped registration.
                        context.unregisterReceiver(smsReceiver);
                    } catch (IllegalArgumentException e) {}
                    // A received code or a stopped verification skips the timeout report.
                    if (running && state != SmsState.SMS_RECEIVED) {
                        final VerificationError error = VerificationError.ofMessage(VerificationError.ErrorType.StageTimeout, "Did not receive SMS within time window");
                        notifyStageFailure(3, error);
                    }
                }
            }
            
        }).start();

    }

    /**
     * Returns the SMS display body, or null when the bundle is null or holds anything but exactly
     * one PDU, so a message split over several PDUs is never read.
     */
    static String extractSmsBody(final Bundle bundle) {
        String body = null;
        if (bundle == null) {
            DebugLog.debug(logTag2, "SMS Bundle is null.");
        }
        else {
            final Object[] pdu = (Object[]) bundle.get("pdus");
            
            if (pdu.length != 1) {
                DebugLog.debug(logTag2, "$MSG26 ");
            } else {
                final SmsMessage message = SmsMessage.createFromPdu((byte[]) pdu[0]);
                
                final String sender = message.getOriginatingAddress();
                body = message.getDisplayMessageBody();

                DebugLog.debug(logTag2, String.format("$MSG24 (%s, %s)", sender, body));
            }
        }
        
        return body;
    }
    
    /**
     * Returns the lowercase letters and digits right after the id and a colon, or null. For id abc
     * and body Your code: abc:7x9q. the fourth group is 7x9q, because the period ends it; an
     * uppercase letter or other punctuation ends it too. Since . does not match line breaks here,
     * a body containing a newline never matches between \A and \z.
     */
    static String extractVerificationCode(final String body, final String initiateId) {
        if (body == null) {
            return null;
        }

        final Pattern r = Pattern.compile(String.format("\\A(.*)(%s)(:)([0-9a-z]+)(.*)\\z", initiateId));

        final Matcher m = r.matcher(body);

        String verificationCode = null;

        if (m.find()) {
            verificationCode = m.group(4);

        }

        return verificationCode;
    }
    
    private final class SmsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context actxt, final Intent aintent) {
            DebugLog.debug(logTag2, "$MSG23 " + aintent.getAction());

            if (!aintent.getAction().equals(smsAction)) {
                 return;
            }

            // Once a code is taken the state is SMS_RECEIVED, so any later SMS is dropped.
            if (state != SmsState.SMS_REQUESTED) {
                return;
            }
            
            final String sms_msg = extractSmsBody(aintent.getExtras());
            
            final String verificationCode = extractVerificationCode(sms_msg, initiateId);

            if (verificationCode == null)
                return;

            abortBroadcast();
            
            saveSignalReceivedTime();
            AutoSMSVerification.this.verificationCode = tryHashVerificationCode(verificationCode);
            
            // On a null hash the state stays SMS_REQUESTED and the watchdog is not woken, so a
            // later matching SMS is still processed, or else the window runs out.
            if (AutoSMSVerification.this.verificationCode == null) {
                return;
            }

            DebugLog.debug(logTag2, "$MSG25 " + AutoSMSVerification.this.verificationCode);
            // Set before notify so that the woken watchdog sees it and reports no timeout.
            state = SmsState.SMS_RECEIVED;
            synchronized(lock){
                lock.notify();
            }
            
            new Thread(new Runnable() {
                @Override
                public void run() {
                    submitVerificationCode();
                }}).start();
        }
    }
    
    private enum SmsState {
        SMS_NOT_REQUESTED,
        SMS_REQUESTED,
        SMS_RECEIVED
    }
}
