/*
 * Holds one HTTP reply's status, body and URL, and builds once a two-line summary of status and
 * body that toString returns.
 */
package com.prirovel.mobile.verification;

final class HttpResponse {
    final int statusCode;
    final String body;
    final String url;

    final String summary;

    HttpResponse(int statusCode, String body, String url) {
        final StringBuilder sb = new StringBuilder();

        this.statusCode = statusCode;
        this.body = body;
        this.url = url;

        sb.append("httpStatusCode: ").append(this.statusCode).append("\n");
        sb.append("httpEntityString: ").append(this.body).append("\n");

        summary = sb.toString();
    }

    @Override
    public final String toString() {
        return this.summary;
    }
}
