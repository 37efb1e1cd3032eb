/*
 * Turns response headers into the cache entry the cache stores and into the charset used to decode
 * bodies. parseCacheHeaders reads the three date headers through parseDateAsEpoch, walks the
 * Cache-Control directives, and then derives two expiry times from either Cache-Control or the
 * Date and Expires pair, with Cache-Control winning when both are present. Every date parse and
 * format builds a fresh GMT, US-locale SimpleDateFormat, so no formatter state is shared between
 * calls. The two parseCharset overloads share one scan of the Content-Type parameters and differ
 * only in the fallback charset.
 */
package com.selvivia.android.volley.toolbox;

import com.selvivia.android.volley.Cache;
import com.selvivia.android.volley.NetworkResponse;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Reads the caching and charset facts out of response headers.
 */
public class HttpHeaderParser {

    /**
     * Parsed and formatted with the US locale so day and month names stay English whatever the
     * device locale is.
     */
    private static final String RFC1123_PATTERN = "EEE, dd MMM yyyy HH:mm:ss zzz";

    /**
     * Builds a cache entry from the Date, Cache-Control, Expires, Last-Modified and ETag headers.
     * Returns null when the server forbids caching (no-cache or no-store).
     */
    public static Cache.Entry parseCacheHeaders(NetworkResponse response) {
        // Expiry times are absolute on the device clock: each one is this moment plus a duration
        // taken from the headers.
        long now = System.currentTimeMillis();
        Map<String, String> headers = response.headers;

        // A missing or unreadable header becomes 0, which the Expires branch below treats as
        // absent.
        long serverDate = parseDateAsEpoch(headers.get("Date"));
        long lastModified = parseDateAsEpoch(headers.get("Last-Modified"));
        long expires = parseDateAsEpoch(headers.get("Expires"));

        // Set as soon as the header exists, even if none of its directives is recognised, so an
        // unrecognised Cache-Control still takes priority over Expires and leaves the soft expiry
        // at now.
        boolean hasCacheControl = false;
        boolean mustRevalidate = false;
        long maxAge = 0;
        long staleWhileRevalidate = 0;
        String cacheControl = headers.get("Cache-Control");
        if (cacheControl != null) {
            hasCacheControl = true;
            for (String token : cacheControl.split(",")) {
                // Lowercased so Max-Age and max-age match alike.
                token = token.trim().toLowerCase(Locale.US);
                if (token.equals("no-cache") || token.equals("no-store")) {
                    // No entry at all: the caller gets null and nothing is cached.
                    return null;
                } else if (token.startsWith("max-age=")) {
                    // 8 is the length of "max-age="; an unparsable number yields 0, so the entry
                    // is stale at once.
                    maxAge = parseSeconds(token.substring(8));
                } else if (token.startsWith("stale-while-revalidate=")) {
                    // 23 is the length of "stale-while-revalidate=".
                    staleWhileRevalidate = parseSeconds(token.substring(23));
                } else if (token.equals("must-revalidate") || token.equals("proxy-revalidate")) {
                    // Only recorded here; it takes effect when finalExpire is computed and removes
                    // the stale window.
                    mustRevalidate = true;
                }
            }
        }

        // Both stay 0 when there is no Cache-Control and no Date with an Expires at or after it,
        // for example when Expires is earlier than Date.
        long softExpire = 0;
        long finalExpire = 0;
        if (hasCacheControl) {
            // Example: max-age=60 and stale-while-revalidate=30 at now=1,000,000 give softExpire
            // 1,060,000 and finalExpire 1,090,000; with must-revalidate finalExpire stays
            // 1,060,000.
            softExpire = now + maxAge * 1000;
            finalExpire = mustRevalidate ? softExpire : softExpire + staleWhileRevalidate * 1000;
        } else if (serverDate > 0 && expires >= serverDate) {
            // Expires is relative to the server's clock, so only the difference counts.
            softExpire = now + (expires - serverDate);
            // Expires gives no stale window, so both expiry times are the same moment.
            finalExpire = softExpire;
        }

        Cache.Entry entry = new Cache.Entry();
        entry.data = response.data;
        // Null when the server sends no ETag.
        entry.etag = headers.get("ETag");
        entry.softTtl = softExpire;
        entry.ttl = finalExpire;
        entry.serverDate = serverDate;
        entry.lastModified = lastModified;
        entry.responseHeaders = headers;
        return entry;
    }

    /** Parses an RFC 1123 date into epoch milliseconds, or 0 when absent or unreadable. */
    public static long parseDateAsEpoch(String dateStr) {
        // Null means the header was absent; returning 0 keeps callers free of null checks.
        if (dateStr == null) {
            return 0;
        }
        try {
            // A new formatter per call, since SimpleDateFormat keeps mutable parse state.
            Date date = newRfc1123Format().parse(dateStr);
            return date == null ? 0 : date.getTime();
        } catch (ParseException e) {
            // Malformed dates are treated like missing ones.
            return 0;
        }
    }

    /** Formats epoch milliseconds as an RFC 1123 date, as the conditional headers need. */
    public static String formatEpochAsRfc1123(long epoch) {
        // Output always uses GMT and English names, regardless of the device locale or time zone.
        return newRfc1123Format().format(new Date(epoch));
    }

    /**
     * The charset named in the Content-Type header, or defaultCharset when none is named.
     */
    public static String parseCharset(Map<String, String> headers, String defaultCharset) {
        String contentType = headers == null ? null : headers.get("Content-Type");
        if (contentType != null) {
            // Element 0 is the media type itself, so the loop starts at 1; for example text/html;
            // charset="utf-8" yields utf-8.
            String[] params = contentType.split(";");
            for (int i = 1; i < params.length; i++) {
                // The limit of 2 keeps any further '=' inside the value.
                String[] pair = params[i].trim().split("=", 2);
                if (pair.length == 2 && pair[0].trim().equalsIgnoreCase("charset")) {
                    // The first charset parameter wins; quotes are dropped but the name's case is
                    // kept.
                    return pair[1].trim().replace("\"", "");
                }
            }
        }
        // Also reached when headers is null, Content-Type is absent, or it has no charset
        // parameter.
        return defaultCharset;
    }

    /**
     * The charset named in the Content-Type header. Without one, JSON is read as UTF-8 (its only
     * encoding) and anything else as ISO-8859-1, the HTTP default.
     */
    public static String parseCharset(Map<String, String> headers) {
        String contentType = headers == null ? null : headers.get("Content-Type");
        // Any Content-Type containing "json" counts, such as application/json or
        // application/vnd.api+json.
        boolean json = contentType != null && contentType.toLowerCase(Locale.US).contains("json");
        return parseCharset(headers, json ? "UTF-8" : "ISO-8859-1");
    }

    private static long parseSeconds(String value) {
        try {
            // Used for Cache-Control seconds; negative numbers pass through unchanged.
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            // A non-numeric value counts as 0 seconds.
            return 0;
        }
    }

    private static SimpleDateFormat newRfc1123Format() {
        SimpleDateFormat format = new SimpleDateFormat(RFC1123_PATTERN, Locale.US);
        // RFC 1123 dates are always in GMT; without this the device's own zone would be used.
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }
}
