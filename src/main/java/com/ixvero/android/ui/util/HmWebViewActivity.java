/*
 * Shows a web page whose URL and optional title come from the launching intent, with a back arrow
 * that closes the screen and a back key that first walks the page history. The WebViewClient
 * callbacks report page start and finish: the first start begins the inherited processing
 * indicator, and each finish clears it and sets mFinishedLoading. Separately, a LoadingRunnable
 * polls once a second from onResume. If the page has not finished after about thirty seconds, it
 * stops the load and posts a ShowError event on the default EventBus. onEvent answers that signal
 * with an alert whose OK button finishes the activity.
 */
package com.ixvero.android.ui.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.ixvero.android.R;
import com.ixvero.android.events.GenericEvent;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.ui.common.activities.HmToolbarActivity;
import com.ixvero.android.ui.controls.HmTrackingTextView;
import com.ixvero.android.ui.util.dialog.HmAlertDialog;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.EventBus;

public class HmWebViewActivity extends HmToolbarActivity {

    public static final int REQUEST_CODE = 111;
    public static String KEY_URI = "uri";
    public static String KEY_TITLE = "title";
    private static String TAG = HmWebViewActivity.class.getSimpleName();
    private WebView mWebView;
    private String mUri;
    private LoadingRunnable mLoadingRunnable;
    /**
     * Counts polls already done and is never reset, so time spent before a pause still counts
     * toward the timeout after resume.
     */
    private int loadingIndex = 0;
    /**
     * Created when the activity is constructed on the main thread, so its posted runnables run on
     * that thread.
     */
    private final LoadingHandler mLoadingHandler = new LoadingHandler();
    /**
     * Set by any page finish and never cleared; once it is true, the next poll ends the timeout
     * loop.
     */
    private boolean mFinishedLoading;
    private boolean mStartedProcessing;
    private String mTitle;
    private HmTrackingTextView mTitleTextView;
    private RelativeLayout mTitleLayout;
    private RelativeLayout mLeftArrow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics.setString("activity", getClass().getSimpleName());

        setContentView(R.layout.hm_activity_webview);

        mUri = getIntent().getStringExtra(KEY_URI);
        mTitle = getIntent().getStringExtra(KEY_TITLE);

        mWebView = (WebView) findViewById(R.id.hm_webview);
        mTitleTextView = (HmTrackingTextView) findViewById(R.id.hm_web_view_title);
        mTitleLayout = (RelativeLayout) findViewById(R.id.hm_web_view_title_layout);
        mLeftArrow = (RelativeLayout) findViewById(R.id.hm_web_view_left_arrow_layout);

        // Without a title extra, the whole title bar is hidden.
        if (mTitle != null) {
            mTitleTextView.setText(mTitle);
        } else {
            mTitleLayout.setVisibility(View.GONE);
        }

        mLeftArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Two client variants: the request-based shouldOverrideUrlLoading overload exists only
        // from Lollipop on, and returning the superclass result keeps the WebView's default
        // handling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            mWebView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    HmLog.d(TAG, "onPageStarted", "y9876 - LOLLIPOP - Url:" + url);
                    super.onPageStarted(view, url, favicon);
                    handlePageStarted();
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    handlePageFinished();
                }

                @Override
                @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    HmLog.d(TAG, "shouldOverrideUrlLoading", "Url:" + request.getUrl());
                    return super.shouldOverrideUrlLoading(view, request);
                }

                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    return super.shouldInterceptRequest(view, request);
                }
            });
        } else {
            mWebView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    HmLog.d(TAG, "onPageStarted", "y9876 - pre-LOLLIPOP - Url:" + url);
                    handlePageStarted();
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    handlePageFinished();
                }
            });
        }

        // With no URI extra nothing is loaded, so mFinishedLoading stays false and the poll
        // eventually times out into the error dialog.
        if (mUri != null) {
            mWebView.loadUrl(mUri);
        }
    }

    private void handlePageFinished() {
        mFinishedLoading = true;
        clearProcessing();
    }

    private void handlePageStarted() {
        // Only the first page start begins the indicator, because the flag is never cleared
        // afterwards.
        if (!mStartedProcessing) {
            startProcessing();
        }
        mStartedProcessing = true;
    }

    @Override
    public void onEvent(GenericEvent event) {
        super.onEvent(event);
        // Only the ShowError signal is handled here; other signals get only the superclass
        // handling.
        switch(event.signalText) {
            case "ShowError":
                HmAlertDialog
                        .newInstance(getString(R.string.hm_were_sorry), getString(R.string.hm_unable_to_load_page))
                        .setPositiveText(getString(R.string.hm_ok))
                        .setPositiveClick(new HmAlertDialog.OnDialogClick() {
                            @Override
                            public void onClick() {
                                HmWebViewActivity.this.finish();
                            }
                        })
                        .show(this);
                break;
            default:
                break;
        }
    }

    /**
     * Sets no title extra, so the opened screen hides its title bar.
     */
    public static Intent getIntent(Context context, String uri) {
        Intent intent = new Intent(context, HmWebViewActivity.class);
        intent.putExtra(KEY_URI, uri);
        return intent;
    }

    public static Intent getIntent(Context context, String uri, String title) {
        Intent intent = new Intent(context, HmWebViewActivity.class);
        intent.putExtra(KEY_URI, uri);
        intent.putExtra(KEY_TITLE, title);
        return intent;
    }

    @Override
    protected void onResume() {
        super.onResume();

        mLoadingRunnable = new LoadingRunnable(this);
        // Starts polling one second after each resume; onPause cancels the pending poll so it does
        // not fire while paused.
        mLoadingHandler.postDelayed(mLoadingRunnable, 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mLoadingRunnable != null) {
            mLoadingHandler.removeCallbacks(mLoadingRunnable);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result for request code 111 also closes this screen.
        if (requestCode == REQUEST_CODE) {
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
    }

    @Override
    public void onBackPressed() {
        // Steps back through the WebView's own history before leaving the activity.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    // Polls once a second until the page finishes loading or times out
    private static class LoadingRunnable implements Runnable {

        /**
         * Timeout trace: the poll at second k sees loadingIndex k - 1, so it times out once
         * loadingIndex has reached 31, about 32 seconds of resumed time.
         */
        private final static int MAX_SECONDS = 30;
        private final WeakReference<HmWebViewActivity> wActivity;

        public LoadingRunnable(HmWebViewActivity hmCheckoutActivity) {
            wActivity = new WeakReference<>(hmCheckoutActivity);
        }

        @Override
        public void run() {

            HmWebViewActivity hmCheckoutActivity = wActivity.get();
            // The weak reference lets the activity be collected while a poll is pending; a
            // collected activity ends the loop without action.
            if (hmCheckoutActivity != null) {
                if (hmCheckoutActivity.mFinishedLoading) {
                    HmLog.d(TAG, "LoadingRunnable.run", "finished loading exiting");
                } else if (hmCheckoutActivity.loadingIndex > MAX_SECONDS) {
                    if (hmCheckoutActivity.mWebView != null) {
                        hmCheckoutActivity.mWebView.stopLoading();
                    }
                    HmLog.d(TAG, "LoadingRunnable.run", "timing out");
                    EventBus.getDefault().post(new GenericEvent("ShowError"));
                } else {
                    // Each poll schedules a fresh runnable and stores it in mLoadingRunnable, so
                    // onPause cancels the newest one.
                    hmCheckoutActivity.mLoadingRunnable = new LoadingRunnable(hmCheckoutActivity);
                    hmCheckoutActivity.mLoadingHandler.postDelayed(hmCheckoutActivity.mLoadingRunnable, 1000);
                    hmCheckoutActivity.loadingIndex++;
                }
            }
        }
    }

    private static class LoadingHandler extends Handler {
    }
}
