/*
 * Opens a store link built from the Market231294_sublink string, choosing an Amazon, web-store or
 * Google Play form depending on which store LinkUtils reports. Each branch hands a primary URL and
 * a fallback URL to LinkUtils.openWithFallback.
 */
package com.mivorio.dev662530.app754365;

import android.content.Context;
import android.widget.Toast;

public class Market231294 {

    public void runIntent(Context context) {
       Context appContext = context.getApplicationContext();

        String marketString = appContext.getResources().getString(R.string.Market231294_sublink);

        if (LinkUtils.isAmazonStore())
        {
            String packageName = LinkUtils.extractPackageName(marketString);
            // An empty package name shows a toast instead of opening anything.
            if (packageName.length() > 0) LinkUtils.openWithFallback(context, "amzn://apps/" + packageName, "http://www.amazon.com/gp/mas/dl/" + packageName);
            else Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
        else if (LinkUtils.isWebStore())
        {
            String webUrl = LinkUtils.getWebStoreUrl(context, marketString);

            if (webUrl != null && !webUrl.equals(""))
            {
                LinkUtils.openWithFallback(context, webUrl, webUrl);
            }
        }
        else
        {
            // pick the web fallback for the market link
            String fall;

            if (!marketString.startsWith("details?") && !marketString.startsWith("developer?")) {
                if (marketString.startsWith("dev?"))
                    fall = "https://play.google.com/store/apps/";
                else fall = "http://play.google.com/store/";
            }
            else fall = "http://play.google.com/store/apps/";

            LinkUtils.openWithFallback(context, "market://"  + marketString
                    ,fall  + marketString);
        }
   }
}
