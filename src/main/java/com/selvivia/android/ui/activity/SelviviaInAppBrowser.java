/*
 * Shows a URL in a JavaScript-enabled WebView, with optional title bar and optional exit. The
 * launch overloads write the URL and two flags into the intent. onCreate reads them to show or
 * hide the bar and to decide how Back behaves. Once a page finishes loading, the progress bar is
 * hidden and the page title goes into the bar. Back first walks the WebView history. After that it
 * either closes the screen or sends the whole task to the background, depending on the exit flag.
 */
package com.selvivia.android.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.ui.activity.base.BaseActivity;

/**
 * Shows a web page inside the app. The shutdown notice opens it without a bar and without a way
 * back into the app; links from wow posts open it with both.
 */
public class SelviviaInAppBrowser extends BaseActivity {
    private static final String TAG = SelviviaInAppBrowser.class.getName();
    private static final String SCREEN_NAME = "Browser";
    private static final String URL_KEY = "url";
    private static final String SHOW_TOOLBAR_KEY = "show_toolbar";
    private static final String CAN_EXIT_KEY = "can_exit";

    private WebView mWebView;
    private ProgressBar mProgressBar;
    private TextView mTitle;
    private boolean mCanExit;

    /**
     * This overload always shows the bar and allows exit. It skips the slide animation because the
     * caller may not be an Activity.
     */
    public static void launch(Context origin, String url) {
        Intent intent = new Intent(origin, SelviviaInAppBrowser.class);
        intent.putExtra(URL_KEY, url);
        intent.putExtra(SHOW_TOOLBAR_KEY, true);
        intent.putExtra(CAN_EXIT_KEY, true);
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
        if (!(origin instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        origin.startActivity(intent);
    }

    /**
     * @param showToolbar whether the bar with the page title and back button is shown
     * @param canExit     whether Back past the first page returns to the app; otherwise it leaves
     *                    the app
     */
    public static void launch(Activity origin, String url, boolean showToolbar, boolean canExit) {
        Intent intent = new Intent(origin, SelviviaInAppBrowser.class);
        intent.putExtra(URL_KEY, url);
        intent.putExtra(SHOW_TOOLBAR_KEY, showToolbar);
        intent.putExtra(CAN_EXIT_KEY, canExit);
        origin.startActivity(intent);
        // Slides up over a still screen; onBackPressed slides back down when exit is allowed.
        origin.overridePendingTransition(R.anim.anim_slide_up, R.anim.anim_no_change);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_app_browser);
        Crashlytics.log(TAG + "ON CREATE");
        App.getInstance().trackScreenName(SCREEN_NAME);

        // Both flags default to true, so an intent without them behaves like the Context overload.
        mCanExit = getIntent().getBooleanExtra(CAN_EXIT_KEY, true);
        findViewById(R.id.browser_toolbar).setVisibility(
                getIntent().getBooleanExtra(SHOW_TOOLBAR_KEY, true) ? View.VISIBLE : View.GONE);
        mTitle = (TextView) findViewById(R.id.main_title);
        mProgressBar = (ProgressBar) findViewById(R.id.browser_progress);
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mWebView = (WebView) findViewById(R.id.web_view);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Sets both the progress bar and the title when a load finishes, reading the title from
        // the WebView rather than the URL.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                mProgressBar.setVisibility(View.GONE);
                mTitle.setText(view.getTitle());
            }
        });
        String url = getIntent().getStringExtra(URL_KEY);
        // With no URL the WebView stays blank and the progress bar keeps showing.
        if (url != null) {
            mWebView.loadUrl(url);
        }
    }

    @Override
    protected boolean supportsBannerAd() {
        // Keeps the base class's banner ad off this screen.
        return false;
    }

    @Override
    public void onBackPressed() {
        // History is unwound first. Exit or backgrounding happens only once the first page is
        // reached.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else if (mCanExit) {
            finish();
            overridePendingTransition(R.anim.anim_no_change, R.anim.anim_slide_down);
        } else {
            // Moves the whole task to the background without finishing, so the page is still there
            // when the user comes back.
            moveTaskToBack(true);
        }
    }
}
