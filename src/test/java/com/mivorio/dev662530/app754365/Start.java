/*
 * Builds the launcher activity under Robolectric and prints what it shows. When the open property
 * names an entry, it clicks the matching list row or toolbar menu item and prints the screen that
 * opened. show() builds and resumes an activity from an intent, waits on the AppHost, and prints
 * the title and the view tree, which print() walks recursively. After the click, the next started
 * intent decides the outcome: one in this app's package is shown, any other is printed as action
 * and data, and none means nothing matched.
 */
package com.mivorio.dev662530.app754365;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: runs the app under Robolectric (the Android host here) from the
 * manifest's LAUNCHER activity and prints the home screen; with -Dopen="title" it chooses that
 * entry (or options menu item) and prints the screen it opened, or the Intent it sent.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Created fresh in start() before the first show(), which uses it to let pending work run
     * after each screen is built.
     */
    private AppHost host;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        host = new AppHost();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity home = show(launch);
        String open = System.getProperty("open");
        if (open == null) {
            return;
        }
        ListView list = (ListView) home.findViewById(R.id.list);
        int index = -1;
        // There is no break, so when several rows match, the last one is clicked.
        for (int i = 0; i < list.getCount(); i++) {
            if (open.equals(list.getItemAtPosition(i).toString())) {
                index = i;
            }
        }
        if (index >= 0) {
            // No row view is passed; position and id are both the index.
            list.performItemClick(null, index, index);
        } else {
            // The toolbar's menu items are tried, by title, only when no list row matched.
            Menu menu = ((Toolbar) home.findViewById(R.id.toolbar)).getMenu();
            for (int i = 0; i < menu.size(); i++) {
                if (open.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                    home.onOptionsItemSelected(menu.getItem(i));
                }
            }
        }
        // Removes and returns the next intent sent to startActivity; null means the click started
        // nothing.
        Intent sent = shadowOf(app).getNextStartedActivity();
        if (sent == null) {
            System.out.println("No entry named \"" + open + "\"");
        } else if (sent.getComponent() != null && app.getPackageName().equals(sent.getComponent().getPackageName())) {
            show(sent);
        } else {
            System.out.println("Sent: " + sent.getAction() + " " + sent.getDataString());
        }
    }

    private Activity show(Intent intent) throws Exception {
        // The component's class is loaded by name and must be an Activity, or asSubclass throws
        // ClassCastException.
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        // The condition is never true, which leaves the 3000 limit as the only bound passed for
        // the wait.
        host.runUntil(() -> false, 3000);
        StringBuilder out = new StringBuilder("== " + screen.getSimpleName() + ": " + activity.getTitle() + "\n");
        print(activity.getWindow().getDecorView(), out);
        System.out.println(out);
        return activity;
    }

    private static void print(View view, StringBuilder out) {
        // Views that are invisible or gone are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // WebView, AdapterView and RecyclerView are all ViewGroups, so they are tested before the
        // ViewGroup case, and their child views are never walked.
        if (view instanceof WebView) {
            out.append("  [page] ").append(((WebView) view).getUrl()).append('\n');
        } else if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                out.append("  - ").append(adapter.getItem(i)).append('\n');
            }
        } else if (view instanceof RecyclerView) {
            RecyclerView.Adapter adapter = ((RecyclerView) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
                // Each row is bound into a new holder and printed on one line. For example, a row
                // with texts "Morning Tune" and "Bundled" collects "  Morning Tune\n  Bundled\n",
                // which collapses to "  - Morning Tune Bundled ".
                RecyclerView.ViewHolder row = adapter.createViewHolder((RecyclerView) view, adapter.getItemViewType(i));
                adapter.bindViewHolder(row, i);
                StringBuilder texts = new StringBuilder();
                print(row.itemView, texts);
                out.append("  -").append(texts.toString().replaceAll("\\s+", " ")).append('\n');
            }
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
