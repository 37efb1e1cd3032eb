/*
 * Shutdown status with a time string, a has_happened value typed as int, and a web page URL.
 */
package com.selvivia.android.model.server.responses;

public class ShutdownStatusResponse {
    public String happens_at;
    public int has_happened;
    public String webview_url;
}
