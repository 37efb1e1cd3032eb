/*
 * Runs a phone-number verification as a fixed series of stages on a background thread and reports
 * each stage to a VerificationListener through a Handler. startAsync() checks preconditions, then
 * the thread obtains a request token (fetched from requestTokenURL when none was given), calls the
 * start service, generates HashCash from its challenge and calls the subclass's initiate(). After
 * applyInitiateResponse(), the subclass is expected to store the received code in verificationCode
 * and call submitVerificationCode(), which finalizes and reports overall success. Handled failures
 * go through notifyStageFailure(), which clears per-attempt state and the running flag before the
 * listener hears of it. cancel() clears the same volatile flag that the thread checks before and
 * after HashCash generation.
 */
package com.prirovel.mobile.verification;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import java.io.UnsupportedEncodingException;
import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import org.json.JSONException;

/**
 * @brief Functionality that is common to mobile verification.
 */
abstract public class Verification {

    /**
     * Used when the caller already holds a request token; requestTokenURL stays null, so the
     * background thread skips the REQUEST_TOKEN stage and uses this token directly.
     */
    Verification(final Context context,
                 final RequestToken requestToken,
                 final VerificationListener listener,
                 final String sessionId) {
        this.context = context;
        this.requestToken = requestToken;
        this.requestTokenURL = null;
        this.listener = listener;
        this.sessionId = sessionId;
        this.hashCash = new HashCash();
        this.tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        this.deviceRecord = new DeviceInfo(this.context);

    }

    /**
     * Used when the token must be fetched: requestToken stays null, so each run first requests one
     * from requestTokenURL and reports the REQUEST_TOKEN stage.
     */
    Verification(final Context context,
                 final String requestTokenURL,
                 final VerificationListener listener,
                 final String sessionId) {
        this.context = context;
        this.requestTokenURL = requestTokenURL;
        this.requestToken = null;
        this.listener = listener;
        this.sessionId = sessionId;
        this.hashCash = new HashCash();
        this.tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        this.deviceRecord = new DeviceInfo(this.context);

    }

    /**
     * Tag for log output. 
     */
    private static final String logTag = Verification.class.getSimpleName();
    
    /**
     * A string for the current version of the library. 
     */
    protected static final String MV_SDK_VERSION = "1.3.0";
    
    /**
     * Turn debug logging on or off.
     * 
     * @param enabled
     */
    public static synchronized void setDebugLogging(boolean enabled) {
    	// Static, so this switches logging for every Verification instance in the process at once.
    	DebugLog.enabled = enabled;
    }
    
    /**
     * Normalize a phone number by stripping a leading plus, any leading zeros, and spaces.
     * 
     * @param phoneNumber
     * @return Cleaned phone number, or phoneNumber unchanged if it is null or empty.
     */
    static String normalizePhoneNumber(String phoneNumber) {
        // Null or empty input is returned as it is, so callers may get null back.
        if (phoneNumber == null || phoneNumber.isEmpty()) {
            return phoneNumber;
        }
        // i marks where copying starts; a '+' is skipped only when it is the very first character.
        int i = 0;
        if (phoneNumber.charAt(i) == '+') {
            ++i;
        }
        // Zeros are stripped only directly after the optional '+'; spaces are not skipped here, so
        // in "+ 0044" the zeros survive.
        while (phoneNumber.charAt(i) == '0') {
            ++i;
        }
        // Spaces are dropped anywhere in the rest, while other separators such as '-' are kept.
        // Example: "+0044 20 7946" skips the '+' and two zeros, then copies the rest without
        // spaces, giving "44207946".
        StringBuilder phoneNumberOut = new StringBuilder();
        for (; i < phoneNumber.length(); ++i) {
            final char ch = phoneNumber.charAt(i);
            if (ch != ' ') {
                phoneNumberOut.append(ch);
            }
        }
        return phoneNumberOut.toString();
    }
    
    /**
     * @name Names of the handler messages 42 to 46, for log output.
     */
    /**@{*/
    static private final String[] messageNames = new String[5];
    static {
        // The index is msg.what minus 42, so these five names match handler messages 42 to 46 in
        // order; the handler acts on 43 to 46, and 42 is only logged.
        messageNames[0] = "REQUEST_ADD_CALL_LISTENER";
        messageNames[1] = "REQUEST_LISTENER_ON_SUCCESS";
        messageNames[2] = "REQUEST_LISTENER_ON_STAGE_SUCCESS";
        messageNames[3] = "REQUEST_LISTENER_ON_STAGE_FAILURE";
        messageNames[4] = "REQUEST_LISTENER_ON_STAGE_START";
    }
    /**@}*/
    
    protected RequestToken requestToken;
    /**
     * Set when the caller supplies a URL instead of a token; startAsync() rejects a run that has
     * neither.
     */
    protected String requestTokenURL;
    /**
     * The token actually used by the current run: either the caller's requestToken or one fetched
     * from requestTokenURL. It is cleared on reset, while requestToken and requestTokenURL persist
     * across runs.
     */
    protected RequestToken activeRequestToken;

    protected final TelephonyManager tManager;

    protected final HashCash hashCash;

    /**
     * Set by setPhoneNumber() or filled from the device in startAsync(); it is passed to
     * initiate() as given, without normalizing, and survives resets.
     */
    protected String phoneNumber;
    
    /**
     * Kept so that submitVerificationCode() can send its name to the finalize call.
     */
    protected InitiateApi.Result2 initiateResponse;
    
    /**
     * Filled by the subclass before it calls submitVerificationCode(); cleared on reset.
     */
    protected String verificationCode;

    protected final VerificationListener listener;

    /**
     * Passed as the external id to initiate().
     */
    protected String sessionId;
    
    /**@{*/
    protected long verificationTimeoutMs = 30000; // default
    /**
     * Epoch milliseconds recorded by saveSignalRequestTime(); the wait derived from it is sent
     * with the finalize request.
     */
    protected long signalRequestTimeMs;
    protected long signalWaitTimeMs;
    /**
     * Built once per instance and logged at the start of each run; finalize builds a fresh
     * DeviceInfo instead.
     */
    protected final DeviceInfo deviceRecord;
    /**@}*/
    
    protected final Context context;
    
    /**
     * Thrown by startAsync() when no number was set and the device reports none.
     */
    static public class NoPhoneNumberException extends Exception {
        private static final long serialVersionUID = -6187099598298836051L;
        
        public NoPhoneNumberException(String message) {
            super(message);
        }
        
        public NoPhoneNumberException(final String message, Throwable throwable) {
            super(message, throwable);
        }
    }
    
    /**
     * volatile so that the background thread sees a cancel() made on another thread; it is a boxed
     * Boolean, unboxed wherever it is tested.
     */
    protected volatile Boolean running = false;
    
    /**
     * Handler(Callback) binds to the Looper of the thread that constructs this object, so
     * construction needs a thread with a Looper, and every listener callback runs on that thread,
     * not on the verification thread.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public final boolean handleMessage(Message msg) {
            DebugLog.debug(logTag, "$MSG2 " + messageNames[msg.what - 42]);
            // Returning true marks the message as consumed, and any other what falls through to
            // false. Success and stage failure both flush the debug log and mark the end of a run;
            // stage start and stage success do not.
            if (msg.what == 43) {
                DebugLog.debug(logTag, "$MSG3 ");
                DebugLog.debug(logTag, "#RUN_END");
                DebugLog.flush(context);
                listener.onSuccess();
                return true;
            } else if (msg.what == 46) {
                DebugLog.debug(logTag, "$MSG4 " + VerificationStage.getDescription(msg.arg1));
                listener.onStageStart(msg.arg1);
                return true;
            } else if (msg.what == 44) {
                DebugLog.debug(logTag, "$MSG5 " + VerificationStage.getDescription(msg.arg1));
                listener.onStageSuccess(msg.arg1);
                return true;
            } else if (msg.what == 45) {
                DebugLog.debug(logTag, "$MSG6 " + VerificationStage.getDescription(msg.arg1));
                DebugLog.debug(logTag, "#RUN_END");
                DebugLog.flush(context);
                // msg.obj carries the VerificationError attached by notifyStageFailure(), and arg1
                // is the stage code in all three stage messages.
                listener.onStageFailure(msg.arg1, (VerificationError)msg.obj);
                return true;
            }
            return false;
        }
    });
    
    abstract protected boolean hasRequiredPermissions();
    
    /**
     * Called on the background thread with the token in use, the start id from the start service,
     * the HashCash string, and sessionId as the external id.
     */
    abstract InitiateApi.Result2 initiate(RequestToken requestToken,
                                          String startId,
                                          String phoneNumber,
                                          String hashCashString,
                                          String externalId) throws VerificationException,
                                                                    ApiErrorException,
                                                                    JSONException;
    
    /**
     * Clear any subclass state related to the current verification attempt.
     */
    abstract void clearSubclassState();
    
    /**
     * Apply the response from initiate() to local state.
     * 
     * @param initiateResponse
     */
    abstract void applyInitiateResponse(InitiateApi.Result2 initiateResponse);
    
    /**
     * Called from cancel() for subclass-specific cleanup.
     */
    abstract void onCancel();

    
    /**
     * Set a request token to be used for authentication in each Mobile Verification request.
     *
     * @param requestToken
     */
    public void setRequestToken(final RequestToken requestToken) {
        this.requestToken = requestToken;
    }

    public void setRequestTokenURL(final String requestTokenURL) {
        this.requestTokenURL = requestTokenURL;
    }

    public void setPhoneNumber(final String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
    
    /**
     * Start the verification process in a background thread, so that the UI can still respond.
     *
     * Initial state can be setup before the thread begins.
     *
     * @throws IllegalStateException
     * @throws NoPhoneNumberException
     */
    public synchronized void startAsync() throws IllegalStateException, NoPhoneNumberException {
        // synchronized plus this check keeps one run per object at a time: running becomes true
        // before the thread starts and false only on reset paths, so a second call during a run
        // throws.
        if (this.running) {
            throw new IllegalStateException("");
        }
        // A missing permission is reported through the listener as a SETUP failure rather than
        // thrown, and the method returns without starting a thread.
        if (!hasRequiredPermissions()) {
            this.notifyStageFailure(VerificationStage.SETUP, VerificationError.ofType(VerificationError.ErrorType.MissingRequiredPermission));
            return;
        }
        // An explicitly set number takes priority; the device is asked only when none was set, and
        // the number found is kept for later runs.
        if (this.phoneNumber == null) {
            final PhoneNumberUtils phoneNumberUtils = new PhoneNumberUtils(context);
            if (!phoneNumberUtils.deviceHasPhoneNumber()) {
                DebugLog.debug(logTag, "$MSG8 ");
                throw new NoPhoneNumberException("");
            }
            this.phoneNumber = phoneNumberUtils.getCombinedCountryCodePhoneNumber();
        }
        // Checked after the phone number lookup; IllegalArgumentException is unchecked, so it does
        // not appear in the throws clause.
        if (this.requestToken == null && (this.requestTokenURL == null || this.requestTokenURL.isEmpty())) {
            throw new IllegalArgumentException("requestTokenURL and requestToken are both null or empty.");
        }
        
        // Set under the method's lock before the thread starts.
        running = true;
        (new Thread(new Runnable() {
            
            @Override
            public final void run() {
                // running is set in startAsync() before start(), so a second startAsync() made
                // before the thread runs hits the IllegalStateException.
                
                // A cancel() made before the thread runs is seen here; later cancellation is
                // observed after HashCash generation.
                if (running) {
                    DebugLog.debug(logTag, "#RUN_START");
                    DebugLog.debug(logTag, deviceRecord.toMap().toString());
                    // The REQUEST_TOKEN stage runs only when no token was supplied. A fetched
                    // token goes to activeRequestToken, so requestToken stays null and the next
                    // run fetches again.
                    if (requestToken == null) {
                        try {
                            notifyStageStart(VerificationStage.REQUEST_TOKEN);
                            final TokenApi tokenApi = new TokenApi(context);
                            activeRequestToken = tokenApi.fetchToken(requestTokenURL);
                        } catch (VerificationException e) {
                            DebugLog.debug(logTag, "$MSG9 " + requestTokenURL);
                            DebugLog.debug(logTag, e.toString());
                            final VerificationError verificationError;
                            // A connection failure carries the URL in its message but no HTTP
                            // status; the ApiErrorException case below keeps e.httpStatus, and a
                            // JSON problem carries neither.
                            verificationError = VerificationError.ofMessage(VerificationError.ErrorType.JWTServerConnectionFailed,
                                    "Failed to connect to JWT server: " + requestTokenURL);
                            notifyStageFailure(VerificationStage.REQUEST_TOKEN, verificationError);
                            return;
                        } catch (final JSONException e) {
                            DebugLog.debug(logTag, "$MSG10 " + requestTokenURL, e);
                            notifyStageFailure(VerificationStage.REQUEST_TOKEN,
                                    VerificationError.ofMessage(VerificationError.ErrorType.JWTServerBadResponse,
                                            "Got bad JSON response from JWT server: " + requestTokenURL));
                            return;
                        } catch (final ApiErrorException e) {
                            DebugLog.debug(logTag, "$MSG10 " + requestTokenURL, e);
                            notifyStageFailure(VerificationStage.REQUEST_TOKEN,
                                    VerificationError.ofHttpMessage(VerificationError.ErrorType.JWTServerBadResponse,
                                            e.httpStatus,
                                            "Got bad HTTP response from JWT server: " + requestTokenURL));
                            return;
                        } catch (final Throwable e) {
                            resetStateVariables();
                            running = false;
                            throw e;
                        }
                        notifyStageSuccess(VerificationStage.REQUEST_TOKEN);
                    } else {
                        // The caller's token is used as it is, and no REQUEST_TOKEN stage is
                        // reported.
                        activeRequestToken = requestToken;
                    }

                    StartApi.StartResponse startResponse;
                    try {
                        notifyStageStart(VerificationStage.START);
                        final StartApi startApi = new StartApi(context);
                        // The issuer of the active token selects the start call; its response
                        // supplies startId, numBits and challengeToken for the next steps.
                        startResponse = startApi.startVerification(activeRequestToken.issuer);
                    } catch (final JSONException e) {
                        DebugLog.debug(logTag, "$MSG11 ", e);
                        notifyStageFailure(VerificationStage.START,
                                VerificationError.ofCause(VerificationError.ErrorType.MVServerBadResponse,
                                e));
                        return;
                    } catch (final ApiErrorException e) {
                        DebugLog.debug(logTag, "$MSG12 ", e);
                        notifyStageFailure(VerificationStage.START,
                                VerificationError.fromCodes(e.errorCode, e.httpStatus));
                        return;
                    } catch (final VerificationException e) {
                        DebugLog.debug(logTag, "$MSG13 ", e);
                        DebugLog.debug(logTag, e.getMessage());
                        notifyStageFailure(VerificationStage.START,
                                VerificationError.ofType(VerificationError.ErrorType.MVServerConnectionFailed));
                        return;
                    } catch (final Throwable e) {
                        resetStateVariables();
                        running = false;
                        throw e;
                    }
                    notifyStageSuccess(VerificationStage.START);
                    
                    // Generate HashCash.
                    String hashCashString = null;
                    try {
                        // The INITIATE stage starts before HashCash generation, so the listener's
                        // stage start covers both the proof-of-work and the initiate call.
                        notifyStageStart(VerificationStage.INITIATE);
                        final long startTime = System.nanoTime();
                        hashCashString = hashCash.generate(startResponse.numBits, startResponse.challengeToken);
                        final long endTime = System.nanoTime();
                        // Elapsed nanoseconds divided by 1e9 gives seconds as a double; for
                        // example, 2500000000 ns logs 2.5.
                        DebugLog.debug(logTag, "$MSG14 " + (endTime - startTime) / 1e9);
                    } catch (final NoSuchAlgorithmException e) {
                        DebugLog.debug(logTag, "$MSG15 ", e);
                        notifyStageFailure(VerificationStage.INITIATE,
                                VerificationError.ofCause(VerificationError.ErrorType.HashCashGenerationFailed,
                                        e));
                        return;
                    } catch (final DigestException e) {
                        DebugLog.debug(logTag, "$MSG15 ", e);
                        notifyStageFailure(VerificationStage.INITIATE,
                                VerificationError.ofCause(VerificationError.ErrorType.HashCashGenerationFailed, 
                                        e));
                        return;
                    } catch (final UnsupportedEncodingException e) {
                        DebugLog.debug(logTag, "$MSG15 ", e);
                        notifyStageFailure(VerificationStage.INITIATE,
                                VerificationError.ofCause(VerificationError.ErrorType.HashCashGenerationFailed,
                                        e));
                        return;
                    }
                    
                    // A cancel() made during generation is caught here, and the run ends quietly
                    // with no listener callback, since cancel() itself sends none.
                    if (!running) {
                        resetStateVariables();
                        return;
                    }
                    
                    try {
                        // Failures map by kind: VerificationException becomes
                        // MVServerConnectionFailed, ApiErrorException keeps the server's error and
                        // HTTP codes, and JSONException becomes MVServerBadResponse with a parse
                        // message.
                        initiateResponse = initiate(activeRequestToken, startResponse.startId, phoneNumber, hashCashString, sessionId);
                    } catch (final VerificationException e) {
                        DebugLog.debug(logTag, "$MSG16 " + e.toString());
                        notifyStageFailure(VerificationStage.INITIATE,
                                VerificationError.ofType(VerificationError.ErrorType.MVServerConnectionFailed));
                        return;
                    } catch (final ApiErrorException e) {
                        DebugLog.debug(logTag, "$MSG16 ", e);
                        notifyStageFailure(VerificationStage.INITIATE,
                                VerificationError.fromCodes(e.errorCode, e.httpStatus));
                        return;
                    } catch (final JSONException e) {
                        DebugLog.debug(logTag, "$MSG16 ", e);
                        notifyStageFailure(VerificationStage.INITIATE,
                                VerificationError.ofMessageCause(VerificationError.ErrorType.MVServerBadResponse,
                                        "Could not parse response from MobileVerification server",
                                        e));
                        return;
                    } catch (final Throwable e) {
                        resetStateVariables();
                        running = false;
                        throw e;
                    }
                    notifyStageSuccess(VerificationStage.INITIATE);

                    // The thread ends after announcing FINALIZE; that stage completes only when
                    // the subclass later calls submitVerificationCode().
                    applyInitiateResponse(initiateResponse);
                    notifyStageStart(VerificationStage.FINALIZE);
                }
            }
        })).start();
    }

    /**
     * Get the running state.
     *
     * @return True if running otherwise false.
     */
    public boolean isActive() {
        // Reads the volatile flag, so the result reflects cancel() and failure resets made on any
        // thread.
        return this.running;
    }

    /**
     * Clears per-attempt data only, so phoneNumber, requestToken and requestTokenURL survive.
     * sessionId is cleared too, so a later run passes a null external id unless a subclass sets it
     * again.
     */
    protected void resetStateVariables() {
        this.verificationCode = null;
        this.initiateResponse = null;
        this.activeRequestToken = null;
        this.signalRequestTimeMs = 0;
        this.signalWaitTimeMs = 0;
        this.sessionId = null;
        clearSubclassState();
    }
    
    /**
     * Sends no listener callback. running is cleared first, so the thread stops at its next check
     * and submitVerificationCode() becomes a no-op.
     */
    public void cancel() {
        DebugLog.debug(logTag, "$MSG7 ");
        running = false;
        // Clears the enabled flag on the HashCash instance that the run's generate() call uses.
        hashCash.enabled = false;
        resetStateVariables();
        onCancel();
    }
    
    /**
     * @name Methods to notify the listener, through the handler, that a stage or the process has started, succeeded or failed.
     */
    /**@{*/
    final void notifySuccess() {
        // Posted rather than called, so onSuccess() runs on the Handler's thread after messages
        // already queued, such as the FINALIZE stage success.
        handler.obtainMessage(43).sendToTarget();
    }
    
    private void notifyStageStart(int stageCode) {
        // arg1 carries the stage code; arg2 is -1 and the handler never reads it.
        handler.obtainMessage(46, stageCode, -1).sendToTarget();
    }
    
    final void notifyStageSuccess(int stageCode) {
        handler.obtainMessage(44, stageCode, -1).sendToTarget();
    }
    
    final void notifyStageFailure(int stageCode, VerificationError error) {
        // State and the running flag are cleared before the message is posted, so by the time
        // onStageFailure() runs, isActive() is false and a new startAsync() is allowed.
        resetStateVariables();
        running = false;
        handler.obtainMessage(45, stageCode, -1, error).sendToTarget();
    }
    /**@}*/

    /**
     * To be called after the verification code has been received and saved in verificationCode.
     */
    final void submitVerificationCode() {
        // Does nothing once the run was cancelled or failed, so a code that arrives after cancel()
        // is ignored.
        if (running) {
            assert(verificationCode != null);
            try {
                final FinalizeApi finalizeApi = new FinalizeApi(context);
                final DeviceInfo finalizeDeviceInfo = new DeviceInfo(context);
                // A fresh DeviceInfo is taken at finalize time, and the measured signal wait is
                // added to its map under signal_wait_time_ms.
                final HashMap<String,String> deviceInfoMap = finalizeDeviceInfo.toMap();
                deviceInfoMap.put("signal_wait_time_ms", Long.toString(signalWaitTimeMs));
                // Needs activeRequestToken and initiateResponse from the same run; reset clears
                // both, which is why the running check comes first.
                final FinalizeApi.FinalizeResult result = finalizeApi.finalize(activeRequestToken.issuer,
                        initiateResponse.name,
                        verificationCode,
                        deviceInfoMap);
                // A response without ok counts as a FINALIZE failure with a bad-response type,
                // even though no exception was thrown.
                if (!result.ok) {
                    running = false;
                    notifyStageFailure(VerificationStage.FINALIZE,
                            VerificationError.ofType(VerificationError.ErrorType.MVServerBadResponse));
                    return;
                }
            } catch (final ApiErrorException e) {
                DebugLog.debug(logTag, "$MSG17 ", e);
                running = false;
                notifyStageFailure(VerificationStage.FINALIZE,
                        VerificationError.fromCodes(e.errorCode, e.httpStatus));
                return;
            } catch (final JSONException e) {
                DebugLog.debug(logTag, "$MSG17 ", e);
                running = false;
                notifyStageFailure(VerificationStage.FINALIZE,
                        VerificationError.ofCause(VerificationError.ErrorType.MVServerBadResponse,
                                e));
                return;
            } catch (final VerificationException e) {
                DebugLog.debug(logTag, "$MSG17 ", e);
                running = false;
                notifyStageFailure(VerificationStage.FINALIZE,
                        VerificationError.ofType(VerificationError.ErrorType.MVServerConnectionFailed));
                return;
            } catch (final Throwable e) {
                resetStateVariables();
                running = false;
                throw e;
            }
            // Order matters: stage success is posted first, then state is reset and running
            // cleared, then overall success is posted. The listener therefore sees
            // onStageSuccess(FINALIZE) before onSuccess() and may start a new run from
            // onSuccess().
            notifyStageSuccess(VerificationStage.FINALIZE);
            
            resetStateVariables();
            this.running = false;
            notifySuccess();
        }
    }
    
    protected static String hashVerificationCode(String verificationCode) throws NoSuchAlgorithmException, UnsupportedEncodingException, DigestException {
        // Produces the SHA-256 digest of the code as uppercase hexadecimal.
        final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        final byte[] hash = new byte[32]; // SHA-256 digest is 256 bits == 32 bytes.
        final String charsetName = "UTF-8";
        digest.reset();
        // The byte count passed is the string's char count, so the whole UTF-8 encoding is hashed
        // when each char encodes to one byte, as ASCII digits do.
        digest.update(verificationCode.getBytes(charsetName), 0, verificationCode.length());
        // digest(buf, offset, len) writes the 32 digest bytes into hash and resets the digest; a
        // length below 32 would raise DigestException.
        digest.digest(hash, 0, 32);
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < 32; ++i) {
            // %02X on a byte gives two uppercase hex digits, taking a negative byte as unsigned,
            // so -1 becomes "FF"; 32 bytes make a 64-character string.
            result.append(String.format("%02X", hash[i]));
        }
        return result.toString();
    }
    
    /**
     * Returns the hash, or null after logging when the charset, the algorithm or the digest buffer
     * fails, so callers must handle null.
     */
    protected static String tryHashVerificationCode(String verificationCode) {
        try {
            verificationCode = hashVerificationCode(verificationCode);
        } catch (UnsupportedEncodingException e) {
            verificationCode = null;
            DebugLog.debug(logTag, "$MSG50 UTF-8", e);
        } catch (NoSuchAlgorithmException e) {
            verificationCode = null;
            DebugLog.debug(logTag, "$MSG51 SHA-256", e);
        } catch (DigestException e) {
            verificationCode = null;
            DebugLog.debug(logTag, "$MSG52 ", e);
        }
        return verificationCode;
    }
    
    /**
     * @name Keep track of how long the user has to wait for a verification signal.
     */
    /**@{*/
    protected void saveSignalReceivedTime() {
        // The wait is now minus the saved request time; for example, a request saved at 1000 and a
        // signal at 4500 give 3500 ms. This relies on saveSignalRequestTime() having run since the
        // last reset, which sets the base back to 0.
        signalWaitTimeMs = System.currentTimeMillis() - signalRequestTimeMs;
    }
    
    protected void saveSignalRequestTime() {
        // Records wall-clock milliseconds at the moment the signal is requested.
        signalRequestTimeMs = System.currentTimeMillis();
    }
    /**@}*/
}
