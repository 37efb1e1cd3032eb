package com.prirovel.mobile.verification;

import android.util.Base64;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a parsed request token (a JWT).
 * It provides the issuer and a couple of timestamps.
 * The class throws several {@link RuntimeException}.
 */
public class RequestToken {
    /**
     * Tag naming this class.
     */
    private static final String TAG = RequestToken.class.getSimpleName();

    /** The issuer (a UUID) of the token. */
    final String issuer;
    /** The time when the request was issued. */
    final int issuedAt;
    /** The time when the request expires. */
    final int expiresAt;
    /** The original token. */
    final String token;

    /**
     * The constructor takes a Json Web Token.  The token will be validated
     * against its expected format (JSON/JWS).  If the header, timestamps or issuer
     * don't match the expected values then an {@link IllegalArgumentException} is thrown;
     * a missing field causes a {@link JSONException}.
     *
     * Note: This method does NOT validate the signature (!!!).
     *
     * @param jwtRequestToken The JWT to parse.
     */
    public RequestToken(final String jwtRequestToken) throws JSONException, IllegalTimestampException, IllegalIDException {
        // A JWT is header.payload.signature. Only the first two parts are read here, and the
        // signature is never checked.
        final String[] splitToken = jwtRequestToken.split("\\.");
        String rawJsonHeader;
        String rawJsonPayload;

        try {
            // Base64.URL_SAFE decoding is used for the header and the payload. A decode failure
            // surfaces as Base64DecodeException, which is itself an IllegalArgumentException.
            rawJsonHeader = new String(Base64.decode(splitToken[0], Base64.URL_SAFE));
            rawJsonPayload = new String(Base64.decode(splitToken[1], Base64.URL_SAFE));
        } catch (IllegalArgumentException e) {
            final String errorMsg = String
                    .format("Cannot Base64Decode message parts for %s: %s",
                            jwtRequestToken, e.getMessage());
            throw new Base64DecodeException("");
        }

        // Missing "alg" or "typ" keys throw JSONException from getString.
        final JSONObject jsonHeader = new JSONObject(rawJsonHeader);
        final String alg = jsonHeader.getString("alg");
        final String typ = jsonHeader.getString("typ");

        // The comparison ignores case, so "jwt" is accepted as well as "JWT".
        if(!"JWT".equalsIgnoreCase(typ)) {
            final String errorMsg = String.format("jwtRequestToken is invalid. Header = 'typ', "+
                            "Client value = %s, Server value = %s",
                    typ, "JWT");
            throw new IllegalArgumentException("");
        }

        // Only HS256 tokens are accepted; any other algorithm name is rejected with
        // IllegalArgumentException.
        if(!"HS256".equalsIgnoreCase(alg)) {
            final String errorMsg = String.format("jwtRequestToken is invalid. Header = 'alg', "+
                            "Client value = %s, Server value = %s",
                    typ, "JWT");
            throw new IllegalArgumentException("");
        }

        //Parse the JWT payload
        final JSONObject claims = new JSONObject(rawJsonPayload);
        // "iat" and "exp" are read as int seconds. A missing or non-numeric claim throws
        // JSONException.
        final int timeStampStart = claims.getInt("iat");
        final int timeStampEnd = claims.getInt("exp");
        final String requestID = claims.getString("iss");
        // Requires exp strictly after iat. Equal values are rejected too, for example iat=100 and
        // exp=100. The tokens are not compared to the current time.
        if(timeStampStart >= timeStampEnd) {
            final String errorMsg = String.format("timeStampStart %s >= timeStampEnd %s in claims %s",
                    timeStampStart, timeStampEnd, rawJsonPayload);
            throw new IllegalTimestampException("");
        }

        //Check that the issuer is a UUID
        try {
            // The parsed UUID is discarded; only the format check matters. The original string is
            // stored as the issuer.
            final UUID requestUUID = UUID.fromString(requestID);
        } catch(IllegalArgumentException e) {
            final String errorMsg = String
                .format("jwtRequestToken is invalid. Claim = 'iss' with value %s, is not a UUID: %s",
                    requestID, e.getMessage());
            throw new IllegalIDException("");
        }

        // Fields are assigned only after every check passes, so a constructed instance always has
        // iat < exp and a UUID-formatted issuer.
        this.issuer = requestID;
        this.issuedAt = timeStampStart;
        this.expiresAt = timeStampEnd;
        this.token = jwtRequestToken;
    }

    /**
     * All three nested exceptions extend IllegalArgumentException, so a single catch of that type
     * covers every validation failure except JSONException.
     */
    public static class Base64DecodeException extends IllegalArgumentException {
        private static final long serialVersionUID = 4707171702796517622L;
        public Base64DecodeException(final String s) {
            super(s);
        }
        public Base64DecodeException(final String s, final Throwable ex) {
            super(s, ex);
        }
    }

    public static class IllegalIDException extends IllegalArgumentException {
        private static final long serialVersionUID = 5064693840873534349L;
        public IllegalIDException(final String s) {
            super(s);
        }
        public IllegalIDException(final String s, final Throwable ex) {
            super(s, ex);
        }
    }

    public static class IllegalTimestampException extends IllegalArgumentException {
        private static final long serialVersionUID = 2121211689922995199L;
        public IllegalTimestampException(final String s) {
            super(s);
        }
        public IllegalTimestampException(final String s, final Throwable ex) {
            super(s, ex);
        }
    }
}
