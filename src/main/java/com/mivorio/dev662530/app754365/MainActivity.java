/*
 * Shows the home list, one row per class name in the activity_000_classes array, each titled by
 * ActivityIdResolver for that row's index. A tap starts the named activity, except the
 * Market231294 entry, which runs its own intent. The options menu adds a Preferences item that
 * opens PodcastPreferences.
 */
package com.mivorio.dev662530.app754365;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen ("activity_000"): lists the app's entries by title and opens the one chosen.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private static final int MENU_PREFERENCES = 1;

    /**
     * Kept so that a tapped row's position maps back to its class name; the titles share the same
     * indexes.
     */
    private String[] classNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_000);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        classNames = getResources().getStringArray(R.array.activity_000_classes);
        String[] titles = new String[classNames.length];
        for (int i = 0; i < classNames.length; i++) {
            // The title is looked up by index, so row i shows the title for class name i.
            titles[i] = ActivityIdResolver.resolve(this, i);
        }

        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String className = classNames[position];
        if (className.equals(Market231294.class.getName())) {
            new Market231294().runIntent(this);
        } else {
            // The class must be an activity of this app, or startActivity throws
            // ActivityNotFoundException.
            startActivity(new Intent().setClassName(this, className));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item's id is what onOptionsItemSelected matches later.
        menu.add(Menu.NONE, MENU_PREFERENCES, Menu.NONE, R.string.options_menu_preferences);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_PREFERENCES) {
            startActivity(new Intent(this, PodcastPreferences.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
