/*
 * Starts other apps for links. openUrl sends an ACTION_VIEW intent, and openWithFallback retries
 * with a second address when no app takes the first. isHandledLink and handleLink recognise and
 * start intent: URIs. The store helpers build and take apart store links, and the two flags report
 * the store build, both false here.
 */
package com.mivorio.dev662530.app754365;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Opens links in other apps. This is the plain build: neither the Amazon nor the web-store build.
 */
public final class LinkUtils {

    private static final boolean AMAZON_STORE = false;
    private static final boolean WEB_STORE = false;

    private LinkUtils() {
    }

    public static boolean isAmazonStore() {
        return AMAZON_STORE;
    }

    public static boolean isWebStore() {
        return WEB_STORE;
    }

    /** The package named by a store link's id parameter, or "" when it names none. */
    public static String extractPackageName(String sublink) {
        // The sublink is parsed as a market: URI so its query can be read:
        // details?id=org.sample.player gives org.sample.player.
        String id = Uri.parse("market://" + sublink).getQueryParameter("id");
        return id == null ? "" : id;
    }

    /** The web store's page for a store link. */
    public static String getWebStoreUrl(Context context, String sublink) {
        // The context is not used; the sublink is appended to the store's apps address as it
        // stands.
        return "https://play.google.com/store/apps/" + sublink;
    }

    /** Opens uri, or fallbackUri when no app takes uri. */
    public static void openWithFallback(Context context, String uri, String fallbackUri) {
        try {
            openUrl(context, uri);
        } catch (ActivityNotFoundException e) {
            // If no app takes the fallback either, its ActivityNotFoundException reaches the
            // caller.
            openUrl(context, fallbackUri);
        }
    }

    /** Opens url in the app that views it; throws ActivityNotFoundException when there is none. */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            // Starting an activity from a context that isn't an Activity needs a new task, or
            // Android refuses the call.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Whether url is an intent: link (an Intent written as a URI), which handleLink starts. */
    public static boolean isHandledLink(String url) {
        return url.startsWith("intent:");
    }

    /** Starts the Intent that an intent: link holds; false when it is malformed or no app takes it. */
    public static boolean handleLink(Activity activity, String url) {
        try {
            // URI_INTENT_SCHEME reads the whole intent: form, including its action, package and
            // extras, into the Intent.
            activity.startActivity(Intent.parseUri(url, Intent.URI_INTENT_SCHEME));
            return true;
        } catch (URISyntaxException | ActivityNotFoundException e) {
            return false;
        }
    }
}
