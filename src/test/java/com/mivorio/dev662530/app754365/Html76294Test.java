/*
 * Checks the Html76294 screen reached from the home list: its title, the bundled index.html page,
 * following a bundled link, a progress bar on refresh during a reload, sending a link for another
 * app as an intent, and Up returning home. The tests call the WebViewClient captured in setUp
 * themselves, in place of the page events a real WebView would raise, and check the URL the
 * WebView records.
 */
package com.mivorio.dev662530.app754365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.io.InputStream;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Html76294Test {

    /**
     * The platform's asset URL root plus the Html76294 folder, the same folder page() reads from
     * the assets.
     */
    private static final String PAGES = "file:///android_asset/Html76294/";

    private Html76294 screen;
    private Toolbar toolbar;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void openFromTheHomeScreen() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) home.findViewById(R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (home.getString(R.string.Html76294_activity_title).equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
            }
        }
        // Built with the intent the home click started, so the screen gets what the home screen
        // put in it.
        screen = Robolectric.buildActivity(Html76294.class, shadowOf(home).getNextStartedActivity()).setup().get();
        toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        webView = (WebView) screen.findViewById(R.id.webView1);
        client = shadowOf(webView).getWebViewClient();
    }

    /**
     * The \A delimiter makes Scanner return the whole stream as one token; try-with-resources
     * closes the stream.
     */
    private String page(String name) throws Exception {
        try (InputStream in = screen.getAssets().open("Html76294/" + name)) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    @Test
    public void showsItsTitleAndTheBundledPage() throws Exception {
        assertEquals(screen.getString(R.string.Html76294_activity_title), toolbar.getTitle().toString());
        assertEquals(PAGES + "index.html", webView.getUrl());
        assertTrue(page("index.html").contains("<h1>"));
    }

    @Test
    public void followingTheBundledLinkLoadsTheSecondPage() throws Exception {
        assertTrue(page("index.html").contains("href=\"help.html\""));
        // shouldOverrideUrlLoading must take the link and load it in the same WebView, so the
        // recorded URL becomes help.html.
        assertTrue(client.shouldOverrideUrlLoading(webView, PAGES + "help.html"));
        assertEquals(PAGES + "help.html", webView.getUrl());
        assertTrue(page("help.html").contains("<h1>"));
    }

    @Test
    public void refreshShowsProgressUntilThePageIsLoaded() {
        MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);
        assertTrue(screen.onOptionsItemSelected(refresh));
        // One reload must be requested per refresh. onPageStarted then expands the item with a
        // ProgressBar, and onPageFinished collapses it.
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        client.onPageStarted(webView, webView.getUrl(), null);
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        client.onPageFinished(webView, webView.getUrl());
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void linkForAnotherAppIsSentAsAnIntent() throws Exception {
        String mailto = "mailto:support@example.org?subject=Mivorio%20Audio";
        assertTrue(page("index.html").contains("href=\"" + mailto + "\""));
        // The client must take a mailto link too, but hand it on as an ACTION_VIEW intent with
        // that exact data string while the WebView stays on index.html.
        assertTrue(client.shouldOverrideUrlLoading(webView, mailto));
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals(mailto, sent.getDataString());
        assertEquals(PAGES + "index.html", webView.getUrl());
    }

    @Test
    public void upReturnsToTheHomeScreen() {
        assertNotNull(toolbar.getNavigationIcon());
        // Up must start the home screen with FLAG_ACTIVITY_CLEAR_TOP set and finish this screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), sent.getComponent().getClassName());
        assertTrue((sent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }
}
