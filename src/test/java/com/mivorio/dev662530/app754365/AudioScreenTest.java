/*
 * Runs each listed audio playlist screen through the same Robolectric tests, one run per screen
 * name. Before each test, a new AppHost is built and its AudioService taken. The screen is then
 * opened by clicking its entry on the home list, and three parallel arrays of track data are read
 * from resources named after the screen. Tests click views, menu items and dialogs, then wait
 * through host.runUntil for the service or views to reach the expected state. The fields screen
 * and controller are shared by the helpers and are reassigned when a test reopens or recreates the
 * screen.
 */
package com.mivorio.dev662530.app754365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;

/** The jobs of every audio playlist screen, each run as a user runs it: from the home screen. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTest {

    /**
     * The name pattern "{0}" labels each run with its screen name, so a failure shows which screen
     * broke.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each row is one constructor argument. The name is used as a prefix for resource names
        // and, in the refresh test, for the manager class name.
        return Arrays.asList(new Object[][] {
                {"Audio271691"},
                {"Audio271980"},
                {"Audio271680"},
                {"Audio271963"},
                {"Audio271966"},
                {"Audio271959"},
                {"Audio271687"},
                {"Audio271985"},
                {"Audio271969"},
                {"Audio271989"},
                {"Audio271692"},
                {"Audio271683"},
                {"Audio271694"},
                {"Audio271965"},
                {"Audio271967"},
                {"Audio271954"},
                {"Audio271979"},
                {"Audio274338"},
                {"Audio271690"},
                {"Audio271977"},
                {"Audio271981"},
                {"Audio271982"},
                {"Audio271987"},
                {"Audio271974"},
                {"Audio271689"},
                {"Audio271984"},
                {"Audio271693"},
                {"Audio271988"},
                {"Audio271964"},
                {"Audio271983"},
                {"Audio271968"},
                {"Audio271682"},
                {"Audio271961"},
        });
    }

    private final String screenName;
    /**
     * Built anew before each test. open() waits through it, so it must be set before open() is
     * called.
     */
    private AppHost host;
    private AudioService service;
    private Activity screen;
    /**
     * Kept from the last open() so the rotation test can recreate that same activity.
     */
    private ActivityController<? extends Activity> controller;
    /**
     * titles, files and types are parallel arrays indexed by playlist position. types lets indexOf
     * find the row of a given kind of track.
     */
    private String[] titles;
    private String[] files;
    private String[] types;

    public AudioScreenTest(String screenName) {
        this.screenName = screenName;
    }

    /**
     * For example, "Audio271691" with "_track_titles" and type "array" looks up
     * Audio271691_track_titles. It reads the current screen's resources, so it only works once
     * screen is set. Android returns 0 for a name it cannot find.
     */
    private int res(String type, String name) {
        return screen.getResources().getIdentifier(screenName + name, type, screen.getPackageName());
    }

    /** Opens the screen from the home screen and waits for its playlist to show. */
    private Activity open() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView entries = (ListView) home.findViewById(R.id.list);
        String title = home.getString(home.getResources().getIdentifier(screenName + "_activity_title", "string", home.getPackageName()));
        // The loop does not break, so every entry whose text equals the title is clicked. If none
        // matches, no activity is started and the intent below is null.
        for (int i = 0; i < entries.getCount(); i++) {
            if (title.equals(entries.getItemAtPosition(i))) {
                entries.performItemClick(null, i, i);
            }
        }
        Intent intent = shadowOf(home).getNextStartedActivity();
        // The started class is loaded by name and checked to be an Activity. It is built with the
        // same intent, and setup() drives it through create, start and resume.
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup();
        Activity opened = controller.get();
        // The playlist may fill only after setup, so this waits until the adapter exists and holds
        // at least one row.
        assertTrue(host.runUntil(() -> list(opened).getAdapter() != null && list(opened).getAdapter().getItemCount() > 0, 10000));
        return opened;
    }

    private static RecyclerView list(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /**
     * A RecyclerView binds rows only during layout. Scrolling, then measuring and laying out at a
     * fixed 480 by 800, makes the holder for this position exist so
     * findViewHolderForAdapterPosition can return it.
     */
    private View row(int position) {
        RecyclerView list = list(screen);
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Returns -1 when no track has this type, which makes the later array lookups throw.
     */
    private int indexOf(String type) {
        return Arrays.asList(types).indexOf(type);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private MenuItem menuItem(int id) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private void choose(int menuItemId) throws Exception {
        screen.onOptionsItemSelected(menuItem(menuItemId));
        // The condition holds at once and the limit is zero. The result is ignored; the call only
        // hands control to the host after the menu handler.
        host.runUntil(() -> true, 0);
    }

    /** Whether the current time is hidden at some moment over the next two blinks. */
    private boolean timeBlinks() {
        // The main looper is advanced by 500 ms twice. A single hidden reading during that second
        // is enough to return true.
        View time = screen.findViewById(R.id.time_current);
        boolean hidden = false;
        for (int i = 0; i < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            hidden |= time.getVisibility() != View.VISIBLE;
        }
        return hidden;
    }

    @Before
    public void openFromHome() throws Exception {
        host = new AppHost();
        service = host.service(AudioService.class);
        // The resource arrays are read only after this, because res() resolves through the opened
        // screen.
        screen = open();
        titles = screen.getResources().getStringArray(res("array", "_track_titles"));
        files = screen.getResources().getStringArray(res("array", "_track_files"));
        types = screen.getResources().getStringArray(res("array", "_track_types"));
    }

    @Test
    public void listsItsPlaylistUnderItsTitle() {
        assertEquals(screen.getString(res("string", "_activity_title")), screen.getTitle().toString());
        // Row 0 is bound through row(), so this checks the adapter's first item against the first
        // resource title.
        assertEquals(titles[0], ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void playsPausesSkipsSeeksAndStops() throws Exception {
        row(0).performClick();
        assertTrue(host.runUntil(service::isPlaying, 10000));
        assertEquals(titles[0], service.getCurrentItem().title);
        assertTrue(text(R.id.track_title).contains(titles[0]));
        // The total time shown must equal the host's track length after formatting.
        assertEquals(TimeFormatter.format(AppHost.TRACK_MS), text(R.id.time_total));
        NotificationManager notifications = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
        // Playback is expected to have posted at least one notification.
        assertFalse(shadowOf(notifications).getAllNotifications().isEmpty());

        screen.findViewById(R.id.pause).performClick();
        assertTrue(host.runUntil(service::isPaused, 10000));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // While paused, the current time is expected to blink. After resuming, it must stay
        // visible for the whole check.
        assertTrue(timeBlinks());
        screen.findViewById(R.id.play).performClick();
        assertTrue(host.runUntil(service::isPlaying, 10000));
        assertFalse(timeBlinks());

        screen.findViewById(R.id.next).performClick();
        assertTrue(host.runUntil(() -> titles[1].equals(service.getCurrentItem().title), 10000));
        screen.findViewById(R.id.prev).performClick();
        assertTrue(host.runUntil(() -> titles[0].equals(service.getCurrentItem().title), 10000));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true. Progress 30000 is in the same unit
        // as getPosition, so the label should read 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        assertTrue(host.runUntil(() -> service.getPosition() >= 30000, 10000));
        assertEquals("0:30", text(R.id.time_current));

        choose(R.id.stop);
        assertTrue(host.runUntil(service::isStopped, 10000));
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossARestart() throws Exception {
        // The first click on shuffle turns it on. The first click on repeat selects repeating the
        // current song, and the menu then switches repeat to all tracks.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        choose(R.id.repeat_mode_all);

        // A fresh screen is opened from home while host and service are unchanged, so both menu
        // checks must come from kept state.
        screen = open();
        assertTrue(menuItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menuItem(R.id.repeat_mode_all).isChecked());
        row(0).performClick();
        assertTrue(host.runUntil(service::isPlaying, 10000));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void goToCurrentTrackTellsThatNoneIsShown() throws Exception {
        // Nothing has been played in this test, so there is no current track to scroll to.
        choose(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Chooses Track info in a row's context menu and waits for the info dialog on that track. Each
     * time on a newly opened screen: Robolectric prepares a managed dialog only when it creates it.
     */
    private View trackInfo(int position) throws Exception {
        screen = open();
        // Collects the row's context menu items without showing a popup, so the first item can be
        // chosen directly.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        screen.onContextItemSelected(menu.getItem(0));
        assertTrue(host.runUntil(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null
                    && text(dialog.findViewById(R.id.scrollview), R.id.title_text).startsWith(titles[position]);
        }, 10000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Dismissing the dialog lets the next call wait for a newly shown dialog. Its views can
        // still be read after dismissal.
        dialog.dismiss();
        return dialog.findViewById(R.id.scrollview);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTrackInfoOfABundledTrackADownloadAndTheLiveStream() throws Exception {
        // The bundled track is the first row whose type is "asset".
        int bundled = indexOf("asset");
        View info = trackInfo(bundled);
        assertEquals(titles[bundled], text(info, R.id.title_text));
        assertEquals(View.VISIBLE, info.findViewById(R.id.description_text).getVisibility());

        int download = indexOf("download");
        // The artist is registered for the download's file path before the dialog is opened, so
        // the metadata retriever in Robolectric returns it.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(files[download]),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in Band");
        info = trackInfo(download);

        assertEquals("Stand-in Band", text(info, R.id.artist_text));

        int live = indexOf("stream");
        info = trackInfo(live);
        // The stream's title only has to start with the listed title, and its status text must
        // include the online label.
        assertTrue(text(info, R.id.title_text).startsWith(titles[live]));
        assertTrue(text(info, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_status_online)));
    }

    @Test
    public void trackInfoOfABundledTrackSurvivesARotationWhileTheListLoads() throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(indexOf("asset")).createContextMenu(menu);
        screen.onContextItemSelected(menu.getItem(0));
        // The id of the progress dialog shown by the context item, reused on the recreated screen.
        int progress = shadowOf(screen).getLastShownDialogId();
        // On a rotation the platform shows the progress dialog again on the new screen (Robolectric
        // leaves that to its caller), before the manager has loaded the list.
        screen = controller.recreate().get();
        screen.showDialog(progress);
        assertTrue(host.runUntil(() -> list(screen).getAdapter() != null && list(screen).getAdapter().getItemCount() > 0, 10000));
    }

    @Test
    public void refreshExpandsTheFeedWithTheSpinner() throws Exception {
        // checked before the manager runs, which may finish the expand at once
        screen.onOptionsItemSelected(menuItem(R.id.refresh));
        // Expanding the refresh item shows the spinner. The wait below passes once the item
        // collapses again.
        assertTrue(menuItem(R.id.refresh).isActionViewExpanded());
        assertTrue(host.runUntil(() -> !menuItem(R.id.refresh).isActionViewExpanded(), 10000));
        // the managers name their status reader getStatus or readStatus
        Class<?> manager = Class.forName(getClass().getPackage().getName() + "." + screenName + "_PlaylistManager");
        Method status = null;
        // Finds a declared method that returns PlaylistStatus and takes exactly one ContextWrapper
        // parameter. If several match, the last one wins. If none matches, status stays null and
        // the invoke fails.
        for (Method m : manager.getDeclaredMethods()) {
            if (m.getReturnType() == PlaylistStatus.class && Arrays.equals(m.getParameterTypes(), new Class<?>[] {ContextWrapper.class})) {
                status = m;
            }
        }
        // invoke is called with a null receiver, so the method found must be static. The activity
        // is passed as the ContextWrapper argument.
        assertEquals(PlaylistStatus.SAVED, status.invoke(null, screen));
        // the feed's entry stands as its episodes (more than one)
        assertTrue(list(screen).getAdapter().getItemCount() > titles.length);
    }
}
