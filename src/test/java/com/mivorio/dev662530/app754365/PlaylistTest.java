/*
 * Robolectric tests for the playlist model and the code around it. PlaylistExpander builds a
 * Playlist from resource arrays and fetches any feed entry from StandInServer on localhost.
 * PlaylistLoader saves it as JSON in app files and reloads it, AudioItem is parcelled and
 * compared, and PlaylistAdapter binds rows. Most tests start from audio271691(), a fresh six-track
 * playlist with no current track, so state set in one test never reaches another. The server must
 * be running before that playlist is built, which is why startServer runs once for the class;
 * other test classes reuse audio271691() on the same condition.
 */
package com.mivorio.dev662530.app754365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;
import android.view.View;
import android.widget.FrameLayout;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the screens and the managers rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The playlist's key. The expander is given it and the built playlist reports it as folder;
     * the other tests use the same string as the asset folder that holds the bundled tracks.
     */
    private static final String KEY = "Audio271691/playlist_754365_662530_271691";

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Runs once before all tests, because building the playlist fetches the feed over HTTP; a
     * later start in the same process returns at once.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start();
    }

    /** Audio271691's playlist, its feed expanded from the stand-in server. */
    static Playlist audio271691() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        // The key is set before withTracks runs, and it ends up as the built playlist's folder.
        expander.key = KEY;
        return expander.withTracks(RuntimeEnvironment.getApplication(), R.array.Audio271691_track_files,
                R.array.Audio271691_track_titles, R.array.Audio271691_track_descriptions,
                R.array.Audio271691_track_types).build();
    }

    /**
     * Advances steps times and records the current index after each step. For example, a fresh
     * playlist at -1 advanced 7 times manually gives 0..5 and then -1, because stepping past the
     * last track without repeat leaves no current track.
     */
    private static List<Integer> visit(Playlist playlist, int steps, Playlist.AdvanceReason reason) {
        List<Integer> indexes = new ArrayList<Integer>();
        for (int i = 0; i < steps; i++) {
            playlist.advance(reason);
            indexes.add(playlist.getCurrentIndex());
        }
        return indexes;
    }

    @Test
    public void builtFromTheArraysWithTheFeedExpanded() {
        assertTrue(Playlist.isExpandable(context, R.array.Audio271691_track_types, R.array.Audio271691_track_files));
        Playlist playlist = audio271691();
        assertEquals(KEY, playlist.folder);
        // Six items: the arrays' own entries plus one per feed episode. The server builds the feed
        // from the sorted .ogg files in stubs/media, so episode1 and episode2 become items 4 and
        // 5.
        assertEquals(6, playlist.size());
        AudioItem bundled = playlist.getItem(0);
        assertEquals("morning_tune.ogg", bundled.uri);
        assertEquals("Morning Tune", bundled.title);
        assertTrue(bundled.isAsset() && !bundled.isRemote());
        assertTrue(playlist.getItem(2).type.isLive());
        assertTrue(playlist.getItem(3).isDownloadable() && !playlist.getItem(3).type.isLive());
        AudioItem episode = playlist.getItem(4);
        assertEquals(StandInServer.BASE + "/media/episode1.ogg", episode.uri);
        // The title comes from the feed item, which the server makes from the file name without
        // its .ogg.
        assertEquals("episode1", episode.title);
        assertEquals(AudioItem.TrackType.DOWNLOAD, episode.type);
        assertEquals("episode2", playlist.getItem(5).title);
        assertEquals(-1, playlist.getCurrentIndex());
    }

    @Test
    public void aFeedThatCannotBeReadGivesNoPlaylist() {
        // The two-argument constructor starts out pending. When the feed URL gets a 404 from the
        // server, build() must give null rather than a playlist without that entry.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(KEY, "title");
        assertTrue(expander.isPending());
        assertNull(expander.expand(new String[] {StandInServer.BASE + "/missing.xml"}, new String[] {"t"},
                new String[] {"d"}, new String[] {"feed"}).build());
    }

    @Test
    public void advanceAndPreviousAtTheEnds() {
        Playlist playlist = audio271691();
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, -1), visit(playlist, 7, Playlist.AdvanceReason.MANUAL));
        playlist.setCurrentIndex(0);
        // Without a repeat mode, previous() at the first track stays there instead of wrapping.
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, previous() wraps from 0 to the last index, 5, and the two advances that
        // follow wrap 5 -> 0 -> 1.
        playlist.previous();
        assertEquals(5, playlist.getCurrentIndex());
        assertEquals(Arrays.asList(0, 1), visit(playlist, 2, Playlist.AdvanceReason.TRACK_ENDED));

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats only when a track ends by itself: two TRACK_ENDED steps stay on 1,
        // while a MANUAL step still moves on to 2.
        assertEquals(Arrays.asList(1, 1), visit(playlist, 2, Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(Arrays.asList(2), visit(playlist, 1, Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void shuffleBeginsWithTheCurrentTrackAndPlaysEachOnce() {
        Playlist playlist = audio271691();
        Playlist copy = audio271691();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        copy.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Setting index 3 before shuffle() makes the shuffled order begin there. The next five
        // manual steps must then hit each other index once, giving a set of five without 3 or -1,
        // and the sixth step runs off the end to -1.
        playlist.setCurrentIndex(3);
        playlist.shuffle();
        HashSet<Integer> rest = new HashSet<Integer>(visit(playlist, 5, Playlist.AdvanceReason.MANUAL));
        assertEquals(5, rest.size());
        assertFalse(rest.contains(3) || rest.contains(-1));
        assertEquals(-1, visit(playlist, 1, Playlist.AdvanceReason.MANUAL).get(0).intValue());

        // Two copies of one playlist: the same playlist with the same tracks, not the same order.
        assertTrue(playlist.isSamePlaylist(copy) && playlist.matches(copy));
        assertTrue(playlist.hasSameOrder(playlist));
        boolean orderDiffered = false;
        // A single reshuffle can happen to give the same order, so up to 20 tries are allowed
        // before the test decides that shuffling never changes it.
        for (int i = 0; i < 20 && !orderDiffered; i++) {
            copy.shuffle();
            orderDiffered = !playlist.hasSameOrder(copy);
        }
        assertTrue(orderDiffered);
    }

    @Test
    public void indexChecks() {
        Playlist playlist = audio271691();
        // Valid indexes run from 0 to size() - 1. Out-of-range lookups give null rather than
        // throwing, and with no current track the current item is null.
        assertFalse(playlist.isValidIndex(-1) || playlist.isValidIndex(6));
        assertNull(playlist.getItem(6));
        assertNull(playlist.getCurrentItem());
        playlist.setCurrentIndex(2);
        // An out-of-range index is ignored, so the current index stays 2.
        playlist.setCurrentIndex(6);
        assertTrue(playlist.isCurrentIndex(2));
        assertFalse(playlist.isCurrentIndex(-1));
        // indexOfUri compares the whole URI, so the episode's full server URL gives 5 and an
        // unknown name gives -1.
        assertEquals(5, playlist.indexOfUri(StandInServer.BASE + "/media/episode2.ogg"));
        assertEquals(-1, playlist.indexOfUri("nothing.ogg"));
        assertEquals(3, playlist.indexOf(playlist.getItem(3)));
    }

    @Test
    public void loaderSavesAndLoadsWithItsTime() throws IOException {
        Playlist playlist = audio271691();
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(4);
        // Taken before save, so the loaded timestamp can be checked to fall between this moment
        // and the end of loading.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(playlist).save(context, "Audio271691_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // load finishes before it returns, so afterwards the loader is in none of its pending,
        // running, failed or cancelled states.
        loader.load(context, "Audio271691_playlist.json");
        assertFalse(loader.isCancelled() || loader.isFailed() || loader.isPending() || loader.isRunning());
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        // read turns the loaded data into a Playlist that keeps the folder, the current index, the
        // repeat mode and each item's type.
        Playlist loaded = loader.read(context);
        assertTrue(loaded.matches(playlist));
        assertEquals(KEY, loaded.folder);
        assertEquals(4, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(AudioItem.TrackType.STREAM, loaded.getItem(2).type);

        try {
            new Playlist.PlaylistLoader().load(context, "none.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        // Mode 0 is Context.MODE_PRIVATE. An empty JSON object parses but holds no playlist, so
        // load must throw IOException and leave the loader marked failed.
        context.openFileOutput("bad.json", 0).write("{}".getBytes());
        Playlist.PlaylistLoader bad = new Playlist.PlaylistLoader();
        try {
            bad.load(context, "bad.json");
            fail();
        } catch (IOException expected) {
            assertTrue(bad.isFailed());
        }
    }

    @Test
    public void audioItemsTravelAndCompareByAddress() {
        AudioItem item = audio271691().getItem(2);
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads from the first byte written.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertEquals(item.title, copy.title);
        assertEquals(item.type, copy.type);
        assertTrue(copy.isSameTrack(item) && AudioItem.areSame(item, copy));
        // An empty item matches nothing, not even another empty item, and a null on either side
        // gives false.
        assertFalse(item.isSameTrack(AudioItem.empty()) || AudioItem.empty().isSameTrack(AudioItem.empty()));
        assertFalse(item.isSameTrack(null) || AudioItem.areSame(null, item));
    }

    @Test
    public void adapterMarksTheCurrentRow() {
        Playlist playlist = audio271691();
        playlist.setCurrentIndex(1);
        List<Integer> clicked = new ArrayList<Integer>();
        // Clicks are collected in a list and the menu callback does nothing; only binding is
        // checked here.
        PlaylistAdapter adapter = new PlaylistAdapter(context, clicked::add, (menu, position) -> { },
                playlist, R.layout.audio_list_row_audio271691);
        assertEquals(6, adapter.getItemCount());
        PlaylistAdapter.TrackHolder row = adapter.createViewHolder(new FrameLayout(context), 0);
        // Position 1 is the current track, so its bar shows. Binding the same holder to position 0
        // must hide the bar again, which matters because holders are reused across rows.
        adapter.bindViewHolder(row, 1);
        assertEquals("Evening Tune", row.title.getText().toString());
        assertEquals(View.VISIBLE, row.currentBar.getVisibility());
        adapter.bindViewHolder(row, 0);
        assertNotEquals(View.VISIBLE, row.currentBar.getVisibility());
    }
}
