/*
 * Shows an HTML page in a WebView, loaded from a bundled asset path passed in the starting intent,
 * from saved state, or from a string resource. The activity configures the WebView in onCreate and
 * attaches a chrome client for geolocation prompts and storage quota, and a view client that
 * routes link taps. Link taps go through LinkUtils, through dial/view intents, or back into the
 * WebView. The page-loading flag and the refresh menu item are shared between the view client and
 * the menu code so the refresh action shows progress. A geolocation prompt waiting on the runtime
 * location permission is stored in two fields and answered later in onRequestPermissionsResult.
 */
package com.mivorio.dev662530.app754365;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html76294 extends MivorioActivity {
    /**
     * Assigned in onCreate; the refresh handler and invokeWebViewMethod check it for null before
     * use.
     */
    WebView webView;

    /**
     * Stays null until onCreateOptionsMenu runs, so every use checks it first; a page can start
     * loading before the menu exists.
     */
    MenuItem refreshItem;

    /**
     * -1 means not yet resolved; onCreate resolves it once through ActivityIdResolver.
     */
    int themeId = -1;

    private static com.mivorio.dev662530.app754365.MivorioActivity.ActivityHelper themeChecker = new com.mivorio.dev662530.app754365.MivorioActivity.ActivityHelper();

    @Override
    protected boolean isParentReachable() {
        // The leading false has no effect, so the result is whatever the helper reports for
        // "material".
        return false || themeChecker
                .isReachable(this, "material");
    }

    private int pendingState = -1;
    /**
     * While true, shouldOverrideUrlLoading sends every non-asset link out through
     * LinkUtils.openUrl; the about:blank and webkit-asset handling runs only when it is false.
     */
    private boolean openExternally = true ;
    private boolean loading = false;
    /**
     * While false, the chrome client denies every geolocation prompt and onCreate leaves the
     * WebView's geolocation setting untouched.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the five zoom and viewport settings in onCreate together.
     */
    private boolean zoomEnabled = true;

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Html76294_activity_title); }
    @Override
    protected String getActivityTypeForAnalytics() { return "HTML Archive"; }

    /**
     * Answers page geolocation requests, asking for ACCESS_FINE_LOCATION at runtime when needed,
     * and grants extra Web SQL database quota.
     */
    private final class HtmlChromeClient extends WebChromeClient {
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // let the page turn on geolocation only if enabled
            if (!geolocationEnabled)
            {
                // The second argument denies the origin and the third keeps the decision from
                // being remembered, so the page can ask again later.
                callback.invoke(origin, false, false);
                return;
            }

            // request geo permissions
            if (android.support.v4.content.ContextCompat.checkSelfPermission(Html76294.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                // Kept so the dialog listeners or onRequestPermissionsResult can answer the page
                // once the user decides.
                Html76294.this.pendingGeoCallback = callback;
                Html76294.this.pendingGeoOrigin = origin;

                if (ActivityCompat.shouldShowRequestPermissionRationale(Html76294.this, android.Manifest.permission.ACCESS_FINE_LOCATION))
                {
                    // Show an explanation to the user *asynchronously* -- don't block
                    // this thread waiting for the user's response! After the user
                    // sees the explanation, try again to request the permission.

                    String message = getString(R.string.location_permission_request);

                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Request code 1 must match the case handled in
                                    // onRequestPermissionsResult, which answers the stored
                                    // callback.
                                    ActivityCompat.requestPermissions(
                                            Html76294.this,
                                            new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                                            1);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    break;
                            }
                        }
                    };

                    // Dismissing the dialog with back or an outside tap also denies, so the page
                    // is not left waiting for an answer.
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                        }
                    };

                    // show dialog
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html76294.this);
                    builder
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, listener)
                            .setNegativeButton(android.R.string.cancel, listener)
                            .setOnCancelListener(cancelListener)
                            .create().show();

                    // done; wait for result

                }  else {

                    // No explanation needed, we can request the permission.
                    ActivityCompat.requestPermissions(
                            Html76294.this,
                            new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION},
                            1);

                    // done; wait for result
                }
            }
            else
            {
                // Permission has already been granted
                callback.invoke(origin, true, false);
            }
        }

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size; for example, an estimate of 5 MB raises the quota
            // to 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }
    }

    // pending geo request result
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Tracks load progress for the refresh indicator and decides where each tapped link is opened.
     */
    private final class HtmlWebViewClient extends WebViewClient {

        /**
         * The last URL this client navigated to; when openExternally is false, it is loaded in
         * place of about:blank.
         */
        String lastUrl = "";

        public void onLoadResource(WebView view, String url) {
        }

        public void onPageStarted(WebView view, String url, Bitmap icon) {
            // onCreateOptionsMenu reads this flag, so a menu built mid-load still shows the
            // refreshing state.
            loading = true;
            showRefreshing();
        }

        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            return;
        }

        public void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            // Flushes cookies to persistent storage after each finished page.
            CookieSyncManager.getInstance().sync();
        }

        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            String scheme = null;
            Uri uri = null;

            // handle tel, mailto, google market and other intent-based links
            if (url != null && ! url.equals("")) {
                uri = Uri.parse(url);
                if (uri != null) scheme = uri.getScheme();
                // LinkUtils gets first chance at the link; if handleLink returns false, the scheme
                // checks below still run.
                if (LinkUtils.isHandledLink(url))
                {
                    if (LinkUtils.handleLink(Html76294.this, url)) {
                        return true;
                    }
                }
                if (scheme != null) {
                    // intercept the scheme (tel:, mailto:, geo:, market:, vnd.youtube:)
                    if (scheme.equals("tel")) {
                        // Returns true even when no dialer exists, so the WebView never tries to
                        // load a tel: URL itself.
                        try {
                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                            startActivity(intent);
                            lastUrl = url;
                            return true;
                        } catch (Exception e) {
                            Toast.makeText(Html76294.this.getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
                            return true;
                        }
                    }
                    else if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market")) {
                        // If no app handles the intent, the URL is loaded in the WebView instead.
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                            lastUrl = url;
                            return true;
                        } catch (Exception e) {
                            // no handler; load it in the web view instead
                            view.loadUrl(url);
                            lastUrl = url;
                            return true;
                        }
                    }
                    else if (scheme.equals("vnd.youtube")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                            lastUrl = url;
                            return true;
                        } catch (Exception e) {
                            view.loadUrl(url);
                            lastUrl = url;
                            return true;
                        }
                    }
                }
            }

            // In this branch every URL returns true. Asset URLs stay in the WebView, other URLs go
            // to LinkUtils.openUrl, and any exception loads the URL in the WebView.
            if (openExternally) {
                try {
                    // local html? open in the same web view
                    if (URLUtil.isAssetUrl(url)) {
                        view.loadUrl(url);
                        lastUrl = url;
                        return true;
                    }

                    // try to find an activity to handle all other urls
                    LinkUtils.openUrl(view.getContext(), url);
                    lastUrl = url;
                } catch (ActivityNotFoundException e)
                {
                    view.loadUrl(url);
                    lastUrl = url;
                }
                catch( Exception e) {
                    // catch all
                    view.loadUrl(url);
                    lastUrl = url;
                }
                return true;
            }
            else {
                // don't intercept these special urls
                if (! url.equals("file:///android_asset/webkit/")) {
                    if (! url.equals(("about:blank"))) {
                        // load the url
                        view.loadUrl(url);
                        lastUrl = url;
                    } else {
                        // don't navigate to about:blank; reload the last url instead
                        view.loadUrl(lastUrl);
                    }

                    return true;
                }
            }

            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resolved only while still -1, so a value already set is kept.
        if (themeId == -1) themeId = ActivityIdResolver.resolve(this);

        setToolbarTitle(R.string.Html76294_activity_title);

        // Must exist before the CookieSyncManager.getInstance calls in onPageFinished, onResume
        // and onPause.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new HtmlChromeClient());
        if (geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new HtmlWebViewClient() );
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Keeps Web SQL databases in the app's own databases directory.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Lollipop and later block mixed content and third-party cookies by default; these two
        // settings relax that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Applies the plugin setting only on API levels above ECLAIR_MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            //noinspection deprecation
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Pinch zoom follows zoomEnabled, while the on-screen zoom buttons stay hidden either way.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Opens downloads with an app matching the URL and MIME type, and falls back to
        // LinkUtils.openUrl when none exists.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    LinkUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        String srcUrl = "";

        Intent startingIntent = getIntent();
        if (startingIntent != null) srcUrl = startingIntent.getStringExtra("com.mivorio.dev662530.app754365.NAVIGATION_PAGE");

        // check if showing something else
        if (srcUrl != null && !srcUrl.equals("")) {
            srcUrl = "file:///android_asset/Html76294" + srcUrl;
            webView.loadUrl(srcUrl);
        }
        else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        }
        else {
            webView.loadUrl(getString(R.string.Html76294_webview_content));
        }

        // Fills contentAdLayout with a banner for the CONTENT placement.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdTypes.AdPlacement.CONTENT);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // call onResume for web view
        invokeWebViewMethod("onResume");

        // Cookie syncing runs only between onResume and onPause.
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // call onPause for web view
        invokeWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        refreshItem = menu.findItem(R.id.refresh);
        // If a page started loading before the menu existed, the refresh item shows progress right
        // away.
        if (loading) showRefreshing();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    //Called to save the state of the activity
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the WebView's history is saved; onCreate restores it only when the intent carries
        // no page path.
        webView.saveState(outState);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    /**
     * The refresh item's action view stands in for a progress indicator; onPageFinished collapses
     * it.
     */
    protected final void showRefreshing() {
        if (refreshItem != null) android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // Reported as handled even when the WebView is null.
                if (webView != null) webView.reload();
                handled = true;
                break;
        }
        if (! handled) handled = super.onOptionsItemSelected(item);

        return handled;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;

        // Back steps through the WebView history first and leaves the activity only when no
        // history remains.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        else handled = super.onKeyDown(keyCode, event);

        return handled;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // With no stored prompt, this case has no break and falls through to the
                // superclass handler.
                if (pendingGeoCallback != null && pendingGeoOrigin != null) {
                    // An empty result array, as when the request is interrupted, counts as a
                    // denial.
                    boolean allowed = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                    pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);
                    // Cleared so a later result cannot answer the same prompt twice.
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                    break;
                }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

}
