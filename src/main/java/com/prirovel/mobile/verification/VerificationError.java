package com.prirovel.mobile.verification;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The struct that is passed to an implementation of VerificationListener to describe a failure.
 */
public class VerificationError {
    
    public static final int HTTP_CODE_NONE = 0;
    
    /**
     * Enumerates VerificationError error types.
     *
     */
    public enum ErrorType {
        Unknown(0),

        /**
         * Failed to contact JWT server to get request token.
         */
        JWTServerConnectionFailed(1),

        /**
         * Failed to contact the Mobile Verification service.
         */
        MVServerConnectionFailed(2),


        /**
         * Failed to generate HashCash.
         */
        HashCashGenerationFailed(3),

        /**
         * Response from Mobile Verification service was invalid.
         */
        MVServerBadResponse(4),

        /**
         * Response from JWT server was invalid.
         */
        JWTServerBadResponse(5),

        MissingRequiredPermission(6),

        // Error codes < 0 represent server error codes returned from the
        // MobileVerification API.

        /**
         * Required parameter not present.
         */
        MissingRequiredParameter(-1),

        /**
         * Invalid required parameter.
         */
        InvalidRequiredParameter(-2),

        /**
         * Invalid signature on request token.
         */
        JWTInvalidSignature(-3),

        /**
         * Request token time range is invalid.
         */
        JWTInvalidTimeRange(-4),

        /**
         * Invalid issuer claim on request token.
         */
        JWTInvalidISS(-5),

        /**
         * Invalid HashCash.
         */
        InvalidHashCash(-6),
        
        /**
         * A stage timed out.
         */
        StageTimeout(-7),
        
        /**
         * The requested verification method is not supported.
         */
        VerificationMethodNotSupported(-8);
        
        final int code;
        
        private static final HashMap<Integer,ErrorType> codeLookup = new HashMap<Integer,ErrorType>();
        
        static {
            final ErrorType[] allTypes = values();
            for (ErrorType type : allTypes) {
                // Codes are unique, so each type maps to exactly one entry.
                codeLookup.put(type.code, type);
            }
        }
        
        static ErrorType fromCode(final int code) {
            ErrorType result = codeLookup.get(code);
            // Server codes not listed above map to Unknown, while the raw number is still kept in
            // errorCode.
            if (result == null) {
                result = Unknown;
            }
            return result;
        }
        
        ErrorType(final int code) { this.code = code; }
    }
    
    public final int errorCode;
    public final ErrorType errorType;
    
    /**
     * HTTP response code, or zero (not 200) if unknown/not HTTP related.
     */
    public final int httpStatusCode;
    
    public final String errorMessage;
    
    /**
     * Optional Cause of failure, if available, and not otherwise represented by the other fields.
     */
    public final Throwable throwable;

    /**
     * Convert server error code to VerificationError
     * @param errorCode
     * @param httpStatus
     * @return The VerificationError that corresponds to errorCode.
     */
    static VerificationError fromCodes(final int errorCode,
                                       final int httpStatus) {
        return new VerificationError(errorCode, httpStatus);
    }

    static VerificationError ofType(final ErrorType errorType) {
        return new VerificationError(errorType, HTTP_CODE_NONE, null, null);
    }

    static VerificationError ofMessage(final ErrorType errorType, final String errorMessage) {
        return new VerificationError(errorType, HTTP_CODE_NONE, errorMessage, null);
    }

    static VerificationError ofHttpMessage(final ErrorType errorType,
                                           final int httpStatusCode,
                                           final String errorMessage) {
        return new VerificationError(errorType, httpStatusCode, errorMessage, null);
    }

    static VerificationError ofMessageCause(final ErrorType errorType,
                                            final String errorMessage,
                                            final Throwable throwable) {
        return new VerificationError(errorType, HTTP_CODE_NONE, errorMessage, throwable);
    }

    static VerificationError ofCause(final ErrorType errorType,
                                     final Throwable throwable) {
        return new VerificationError(errorType, HTTP_CODE_NONE, null, throwable);
    }

    /**
     * Used for server errors: the raw code is kept even when the type resolves to Unknown.
     */
    private VerificationError(final int errorCode, final int httpStatusCode) {
        this.errorCode = errorCode;
        this.errorType = ErrorType.fromCode(errorCode);
        this.httpStatusCode = httpStatusCode;
        this.errorMessage = null;
        this.throwable = null;
    }

    private VerificationError(final ErrorType errorType,
                              final int httpStatusCode,
                              final String errorMessage,
                              final Throwable throwable) {
        // For local errors, errorCode always matches the code of the given type.
        this.errorCode = errorType.code;
        this.errorType = errorType;
        this.httpStatusCode = httpStatusCode;
        this.errorMessage = errorMessage;
        this.throwable = throwable;
    }

    public JSONObject toJSON() throws JSONException {
        final JSONObject result = new JSONObject();
        result.put("errorCode", this.errorCode);
        result.put("errorType", this.errorType);
        result.put("httpStatusCode", this.httpStatusCode);
        result.put("errorMessage", this.errorMessage);
        if (this.throwable != null) {
            result.put("throwable", throwable.toString());
        } else {
            // Putting null with org.json removes the key, so a missing cause leaves "throwable"
            // out of the output.
            result.put("throwable", null);
        }
        return result;
    }

    @Override
    public String toString() {
        String result = "";
        try {
            result = toJSON().toString();
        } catch (JSONException e) {}
        return result;
    }
}
