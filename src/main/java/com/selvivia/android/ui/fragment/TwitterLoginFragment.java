/*
 * Hosts a WebView for a Twitter sign-in page and watches its navigations for the OAuth callback
 * URL. When a navigation reaches that callback, it is stopped inside the WebView and its
 * oauth_verifier query parameter is read. Every other URL loads normally.
 */
package com.selvivia.android.ui.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selvivia.android.R;

public class TwitterLoginFragment extends Fragment {

    private WebView mWebView;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootViewFrag = inflater.inflate(R.layout.fragment_twitter_login, container, false);

        mWebView = (WebView) rootViewFrag.findViewById(R.id.wvWebView);
        mWebView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {

                // Returning true stops the WebView from trying to load the callback URL, which is
                // not a web page. Returning false below lets every other URL load as usual.
                if (url.contains("callback://twitter4j-MiYAMBA"))
                {
                    Uri uri = Uri.parse(url);
                    String oauth_verifier = uri.getQueryParameter("oauth_verifier");
                    return true;
                }

                return false;
            }
        });

        return rootViewFrag;
    }
}
