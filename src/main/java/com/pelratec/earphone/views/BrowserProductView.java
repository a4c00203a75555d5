/*
 * Hosts a product page inside the app and ties the WebView to a LifecycleOwner. After
 * setLifecycleOwner, the owner's resume and pause events resume and pause the page, and its
 * destroy event detaches and destroys the view. Links with schemes other than http and https go to
 * the system through BrowserViewClient, which takes effect only once installed with
 * setBrowserViewClient.
 */
package com.pelratec.earphone.views;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

/**
 * WebView for a product's detail page, following the lifecycle of its owner: paused and resumed
 * with it, destroyed with it.
 */
public class BrowserProductView extends WebView implements LifecycleEventObserver {

    @SuppressLint("SetJavaScriptEnabled")
    public BrowserProductView(Context context, AttributeSet attrs) {
        super(context, attrs);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        // Compatibility mode lets an https page load some http subresources, such as images,
        // instead of blocking them all.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
    }

    /**
     * An observer added late still receives the events up to the owner's current state, so
     * registering on an already resumed owner resumes the page at once.
     */
    public void setLifecycleOwner(LifecycleOwner owner) {
        owner.getLifecycle().addObserver(this);
    }

    public void setBrowserViewClient(BrowserViewClient client) {
        setWebViewClient(client);
    }

    @Override
    public void onStateChanged(@NonNull LifecycleOwner owner, @NonNull Lifecycle.Event event) {
        switch (event) {
            case ON_RESUME:
                onResume();
                break;
            case ON_PAUSE:
                onPause();
                break;
            case ON_DESTROY:
                // Teardown runs in this order: stop observing, stop the load, detach from the
                // parent, then destroy, because a WebView should be out of the view hierarchy
                // before destroy is called.
                owner.getLifecycle().removeObserver(this);
                stopLoading();
                if (getParent() instanceof ViewGroup) {
                    ((ViewGroup) getParent()).removeView(this);
                }
                destroy();
                break;
            default:
                break;
        }
    }

    /** Keeps http(s) pages in the view and hands other schemes (tel:, mailto:, app links) to the system. */
    public static class BrowserViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            String scheme = uri.getScheme();
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                // Returning false lets the WebView load the page itself.
                return false;
            }
            try {
                // ACTION_VIEW lets the system pick the app registered for this scheme.
                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (ActivityNotFoundException e) {
                // No app for this link: stay on the page.
            }
            // Returning true marks the navigation as handled, so the WebView stays on its current
            // page whether or not an app was found.
            return true;
        }
    }
}
