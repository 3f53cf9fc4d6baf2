package com.mivorio.dev662530.app754365;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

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
        String id = Uri.parse("market://" + sublink).getQueryParameter("id");
        return id == null ? "" : id;
    }

    /** The web store's page for a store link. */
    public static String getWebStoreUrl(Context context, String sublink) {
        return "https://play.google.com/store/apps/" + sublink;
    }

    /** Opens uri, or fallbackUri when no app takes uri. */
    public static void openWithFallback(Context context, String uri, String fallbackUri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            intent.setData(Uri.parse(fallbackUri));
            context.startActivity(intent);
        }
    }
}
