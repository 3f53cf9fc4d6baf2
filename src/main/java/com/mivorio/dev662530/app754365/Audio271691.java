package com.mivorio.dev662530.app754365;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the transport and mode buttons wired in onCreate, and as the
 * adapter's callback for row taps and row context menus. Most state sits in instance fields shared
 * between lifecycle callbacks, the two service connections and the broadcast receivers, which the
 * platform calls on the main thread.
 */
public class Audio271691 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.PlaylistContextMenuListener {

    private static boolean enabledByDefault = true;

    /**
     * Static, so one helper is shared by every instance of this screen; only isParentReachable
     * consults it.
     */
    private static MivorioActivity.ActivityHelper appState = new MivorioActivity.ActivityHelper();

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    private CacheBinding cacheService;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * under "StatusText" and compared with the no_track string when the service stops or sends new
     * now-playing text.
     */
    private String statusText;

    /**
     * True when the track arrays need the PlaylistManager to build the list. It decides whether
     * onCreate loads a saved copy, whether onRestart reloads or re-expands, and whether onStop
     * saves the list; it is carried across recreation in the saved bundle.
     */
    private boolean playlistExpandable;

    /**
     * When true, the next refreshList or service connection starts track 0 and clears the flag;
     * onCreate resets it to false.
     */
    private boolean pendingExpand;

    private boolean retainingInstance;

    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView trackTitleView;

    /**
     * Gates both the alarm entry of the row menu and group 3 in onContextItemSelected; the
     * ringtone, notification and share flags below play the same role for their own groups.
     */
    private boolean alarmEnabled = false;

    private ImageButton pauseButton;

    private ImageButton playButton;

    // Track info dialog state
    boolean showingTrackInfo;
    /**
     * Root of the inflated track info layout for dialog 2, kept so onPrepareDialog can fill its
     * fields and onSaveInstanceState can read the description's scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info description. It is saved only while the dialog
     * shows, reapplied by a posted scrollTo in onPrepareDialog, and reset to 0 whenever new info
     * arrives.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and carried
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a showRefreshButton request made before the menu existed, so onCreateOptionsMenu
     * can expand the refresh item once it is created.
     */
    private boolean startProgressWhenReady;
    /**
     * Compared by isNewHtml with a live item's uri: while the two are equal, opening track info
     * skips MetadataFetchTask and shows empty info. It is written to and read from the saved
     * bundle.
     */
    volatile String lastBad7Html;
    /**
     * Item whose info the progress dialog 3 is fetching. It is set before showDialog(3), read by
     * onPrepareDialog to choose the fetch task, cleared when the fetch ends or is cancelled, and
     * parcelled under "GettingTrackInfo" so a recreated screen can resume it.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch for pendingTrackInfoItem; it is cancelled with interruption when the
     * progress dialog is cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private MenuItem refreshMenuItem;
    private boolean shareEnabled = false;
    private boolean shareMenuVisible = false;
    private boolean blinkVisible = false;

    /**
     * Created on the main thread together with the activity, so runnables posted from fetch
     * callbacks change dialogs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * -1 is passed to ActivityIdResolver.resolve as the fallback share text position.
     */
    int mediaPosition = -1;
    /**
     * This field and the next hold the chosen sound kind (1 ringtone, 2 notification, 3 alarm) and
     * the row position while a settings screen or permission prompt is open; -1 in either means
     * nothing is pending. The kind doubles as the permission request code.
     */
    private int pendingRequestType = -1;
    private int pendingRequestItemId = -1;
    private PlayerType playbackType = PlayerType.STREAM;
    private CacheStateTask cacheStateTask;
    private int toolbarColor;
    private Playlist playlist;
    private int displayRotation = -1;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;

    /**
     * Toggles the current-time label while playback is paused; it is started on pause and stopped
     * by blinkStop and in onDestroy.
     */
    private Blinker blinkTask;

    /**
     * Polls the service for the position once per second; built in the constructor and first
     * posted by updateSeekBar.
     */
    private Runnable progressRunnable;

    /**
     * Set before bindService and cleared in onStop, so onStart does not bind a second time while a
     * connection is still on its way.
     */
    private boolean serviceBindRequested = false;

    /**
     * True between onServiceConnected and onServiceDisconnected or onStop; while it is false,
     * playTrack binds instead of refreshing the seek bar.
     */
    private boolean serviceBound = false;

    private AudioService audioService;

    private ServiceConnection cacheServiceConnection;

    private boolean cacheServiceBound;

    /**
     * Assigned only through cacheServiceConnection. While it is null, download and delete actions
     * fall back to starting AudioCacheService with an intent, while cancel and progress-reset
     * actions do nothing.
     */
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Single toast reused by showToast, so each new message replaces the text of the same toast.
     */
    private Toast toast = null;

    /**
     * Connection to AudioService. On connect it enables the seek bar, resumes blinking if the
     * service is paused, and reconciles playlists: when the service already holds a non-empty copy
     * of the same playlist that copy wins over the local one, and a missing or empty service
     * playlist is replaced by the local one.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Called by the OS when the AudioService connects
        @Override
        public final void onServiceConnected(ComponentName className, IBinder obj) {
            // The binder carries a reference to the service; the cast assumes the bound service is
            // an AudioService.
            ServiceBinder binder = (ServiceBinder) obj;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updateSeekBar();
            isSeekBarLogging();

            // A service that is already paused when this screen attaches gets the same blinking
            // time label a pause broadcast would give.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            // Both checks matter: playlist stays null until loading finishes, and the service
            // playlist may be null or empty after a fresh start.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's instance makes this screen and the service share one
                    // object, so the current index and shuffle order seen here match what is
                    // playing.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;

                        // Always set track index to zero
                        audioService.startIndex = 0;

                        // isAutoPlayEnabled returns false, so autoplay is switched off here and in
                        // the else branch alike.
                        audioService.setAutoPlay(isAutoPlayEnabled());
                        isAutoPlayEnabled();

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service gets the local list only when it holds none or an empty one; a
                    // non-empty list of another playlist is left in place.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(isAutoPlayEnabled());
                }
                isAutoPlayEnabled();

                // Start request deferred until the service was bound.
                if (pendingExpand) {
                    playTrack(0);
                    pendingExpand = false;
                }
            }
            // The indicators read the preference-backed modes rather than the playlist, so they
            // show the state the next button tap will change.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Called by the OS when the AudioService disconnects
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Builds the cache connection, blink task and progress runnable once per instance; they read
     * fields when they run, so they act on the current views and service rather than those present
     * at construction.
     */
    public Audio271691() {
        super();

        // Connection to the cache service. On connect it stores the service and asks it for the
        // cache file named for this screen; on disconnect it clears the references, so the intent
        // fallbacks in onContextItemSelected take over.
        cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder obj) {
                ServiceBinder binder = (ServiceBinder) obj;
                audioCacheService = (AudioCacheService) binder.serviceRef.get();
                cacheServiceBound = true;

                // Register with the cache service
                audioCacheService.requestCache("Audio271691_cache.dat");
                isAutoPlayEnabled();
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                cacheServiceBound = false;
                cacheService = null;
                isAutoPlayEnabled();
            }
        };

        // Each tick shows the label when blinkVisible is true, hides it otherwise, then flips the
        // flag, so successive ticks alternate visible and invisible; the tick timing belongs to
        // Blinker.
        blinkTask = new Blinker(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });

        // One poll copies the position to the bar and the label, then reposts itself after 1000 ms
        // only while the service reports playing, so a pause or stop ends the loop. A position of
        // -1 means none is known, and the label then shows 0:00.
        progressRunnable = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {

                    // onStop sets seekBar to null, so a poll still queued after the screen stops
                    // finds null here and does not repost.
                    if (seekBar != null) {
                        int pos = audioService.getPosition();

                        if (pos != -1) {
                            seekBar.setProgress(pos);
                            setCurrentTimeText(TimeFormatter.format(pos));
                        }
                        else {
                            seekBar.setProgress(pos);
                            setCurrentTimeText("0:00");
                        }

                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(this, 1000L);
                        }
                    }
                    else {
                        isSeekBarLogging();
                    }
                }
            }
        };
    }

    /**
     * Lower-cases the fixed word, giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private static boolean canRefreshSeekBar() {
        return true;
    }

    private static boolean isSeekBarLogging() {
        return false;
    }

    private static boolean canShowNowPlaying() {
        return true;
    }

    /**
     * Constant false; every setAutoPlay(isAutoPlayEnabled()) call therefore switches autoplay off.
     */
    private static boolean isAutoPlayEnabled() {
        return false;
    }

    /**
     * Starts the PlaylistManager service with a LOAD intent naming the JSON file and passing
     * maxAge in milliseconds. The call returns at once; the answer comes back as a PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED broadcast, and the latter makes PlaylistManagerReceiver expand from
     * resources. onCreate passes 0 when track info was active and 86400000 otherwise.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev662530.app754365.Audio271691.PlaylistManager.action.LOAD", null,
                this, Audio271691_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", "Audio271691_playlist.json");
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /* Ask the PlaylistManager to expand the playlist.
    This call does not block.  The PlaylistManager will send a
     Broadcast Intent when it's done expanding the playlist,
     which is handled by the PlaylistManagerReceiver.
      */
    private void expandPlaylist() {

        Intent intent = new Intent("com.mivorio.dev662530.app754365.Audio271691.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio271691_PlaylistManager.class);

        // The descriptor carries the key, the automatic source, the preference-backed modes and
        // this class name, and it is published with setCurrentPlaylist before startService, so it
        // is in place before the EXPAND intent is delivered.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio271691/playlist_754365_662530_271691";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio271691_PlaylistManager.setCurrentPlaylist(expander.build());

        // The four resource arrays are passed by id, not by content; SAVE_AFTER_EXPANDING is set
        // together with the same file name that loadPlaylist and savePlaylist use.
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio271691_track_files);
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio271691_track_titles);
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio271691_track_descriptions);
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio271691_track_types);
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", "Audio271691_playlist.json");
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows the busy indicator; PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it again.
        showRefreshButton();
    }

    /**
     * Puts playlist into the list: the first call creates the adapter with the row layout, later
     * calls swap the playlist into the existing adapter. It then scrolls to the row saved by
     * savePlaybackState and, if a start was deferred, plays track 0. It returns at once until
     * onCreate has found the RecyclerView.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio271691));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences opens this activity's private file, separate from the named file that
        // holds shuffle and repeat; "listIndex" is written by savePlaybackState and defaults to
        // row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstPosition);
            }
        }

        if (pendingExpand && playlist != null && audioService != null) {
            boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
            // Starts only when nothing plays, or when the service is paused on another list; a
            // paused copy of this same list stays paused. Example: service paused on this list
            // gives sameList true and isStopped false, so no restart happens.
            if (audioService.isStopped()
                    || (audioService.isPaused() && !sameList)) {
                playTrack(0);
            }
            pendingExpand = false;
        }
    }

    /**
     * Prefers the stored REPEAT_MODE, defaulting to OFF. Enum.valueOf either returns a constant or
     * throws IllegalArgumentException for an unknown name, so the playlist, service and OFF
     * fallbacks below run only when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev662530.app754365.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL, with the same
     * fallback order: playlist, then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev662530.app754365.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * SHUFFLE tints the existing drawable with the accent colour; SEQUENTIAL and any other value
     * reset the shuffle icon and tint it with iconColor. Nothing happens before the controls are
     * inflated.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies mode to the local list, then to the service's list, updates the indicator, persists
     * the choice and shows the message. SHUFFLE reorders the local list; the service list is
     * reordered only when hasSameOrder reports an order different from the local one, or when
     * there is no local list.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev662530.app754365.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                // commit writes to disk before returning; getPlaylistMode reads this key back on
                // every later toggle and menu preparation.
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        // Menu paths pass null to change the mode silently; button taps pass the text for a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and unknown values show the plain repeat icon in iconColor; ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both ending in the accent colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service through its setter and to the local playlist field, then
     * updates the indicator and preferences as setPlaylistMode does, without any reordering.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev662530.app754365.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio271691_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Names of parent activity classes come from a resource array rather than from code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Records the first fully visible row, turning -1 (no row fully visible) into 0, plus the
     * playlist's playback state and current index. Runs in onPause and before a manual refresh, so
     * refreshList can scroll back to the same row.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {

            // Save the state of the list view
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == -1) {
                firstPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", firstPosition);

                    if (playlist != null) {
                        ed.putString("playerState",
                                playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * True when the service holds the same playlist as this screen, whether or not it is actually
     * playing; it gates the service broadcasts, seeking and prev/next delegation.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The blink may stop on its hidden phase, so the label is forced visible after stopping.
     */
    private void blinkStop() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the bar up again if onStop cleared it, then zeros the bar and the label.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Selects trackNum locally; then, if the adapter has an item there and the service is known,
     * hands the playlist to the service, sends the play action with TRACK_INDEX, and clears
     * trackTitleView so updateSeekBar fetches the now-playing title again. Without a bound
     * connection the same intent is also used to bind. Nothing is sent while the service reference
     * is null.
     */
    private void playTrack(int trackNum) {
        // NOTE: playlist may be unavailable or null
        if (playlist != null) {
            playlist.setCurrentIndex(trackNum);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(trackNum) : null);

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev662530.app754365.extra.TRACK_INDEX", trackNum);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                // Set up the service
                serviceBindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Label views are looked up lazily because they live in the inflated controls and are cleared
     * in onStop; a missing view makes these setters do nothing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is updated before the view check, so the saved title is kept even when the view
     * is absent.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Uses the refresh item's expanded action view as the busy indicator. Before the menu exists
     * it only sets startProgressWhenReady, which onCreateOptionsMenu acts on.
     */
    private void showRefreshButton() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the indicator if the item exists and in every case drops a deferred request.
     */
    private void hideRefreshButton() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Re-finds the bar each time since onStop clears it. The bar is disabled unless the service
     * holds this playlist; otherwise its max becomes the track duration, the position and both
     * labels are set (-1 meaning unknown shows 0:00), polling starts when playing, and a listener
     * is attached that seeks on user drags.
     */
    private void updateSeekBar() {
        // Set up the seek bar
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isPlaylistPlaying()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is fetched only after playTrack or onStop cleared the view
                    // reference, so a title set by a broadcast is not overwritten on every
                    // refresh.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    pos = audioService.getDuration();
                    if (pos != -1) {
                        setTotalTimeText(TimeFormatter.format(pos));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posting on the bar ties the poll to the view; progressRunnable then
                        // reposts itself only while playing.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Called by Android when the user has changed the progress bar position
                    @Override
                    public final void onProgressChanged(SeekBar seekBar,
                                                        int progress, boolean fromUser) {
                        // Only seek when this activity's playlist is the one being played
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            String timeText = TimeFormatter.format(progress);
                            setCurrentTimeText(timeText);
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Reached only when the service holds this playlist, so the buttons follow the
                // service's playing flag.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Shows exactly one of play and pause when both exist: pause only when playing is true and the
     * service holds this playlist. Example: the service playing another screen's list leaves play
     * visible here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaylistPlaying = playing && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaylistPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaylistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Publishes the current playlist as the manager's current list, then starts the manager
     * service with a SAVE intent for the JSON file; the PLAYLIST_SAVED reply is ignored by the
     * receiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev662530.app754365.Audio271691.PlaylistManager.action.SAVE", null,
                this, Audio271691_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", "Audio271691_playlist.json");
        Audio271691_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions are ignored, such as RecyclerView.NO_POSITION (-1) for a row that is no
     * longer bound.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and its item id carries the row position, which onContextItemSelected reads back with
     * getGroupId and getItemId. A missing playlist or invalid position leaves the menu empty; the
     * ringtone entry also needs a phone radio.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isTelephonyAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the write-settings screen opened by handleSettingsPermission. If writing
        // is now allowed and a request is still pending, the flow continues to the
        // storage-permission step; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1
                        && pendingRequestItemId != -1) {
                    // We have sufficient permission to write the setting
                    handleStoragePermission(pendingRequestType,
                            pendingRequestItemId);
                }
            } else {
                // Permission was denied.  Don't set the ringtone.
                pendingRequestType = -1;
                pendingRequestItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the service and plays the local current index, or 0 without a
     * playlist; pause and stop just send their action. Prev and next go to the service when it
     * holds this list, otherwise they move the local cursor. The shuffle button toggles SEQUENTIAL
     * and SHUFFLE; the repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {

                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev662530.app754365.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    // Player type 0 is the same value onStart sends when binding.
                    intent.putExtra("com.mivorio.dev662530.app754365.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // With the service on another list or none, prev and next only move the local
                    // selection; redrawing the rows shows the new current row.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the row position set in onCreateTrackContextMenu and the group id picks the
     * action; -1 means no row, and unknown groups fall through to the superclass. Groups 1 to 3
     * run only when their feature flag is on: with settings writable they go to the storage step,
     * else the settings screen comes first. The full chain is settings screen, onActivityResult,
     * storage permission, onRequestPermissionsResult, then setAsSound.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = false;
        AudioItem item = null;
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            handled = true;
            switch (menuItem.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(1, itemId);
                        } else {
                            handleSettingsPermission(1, itemId);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(2, itemId);
                        } else {
                            handleSettingsPermission(2, itemId);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(3, itemId);
                        } else {
                            handleSettingsPermission(3, itemId);
                        }
                    }
                    break;

                case 4:
                    if (shareEnabled) {
                        // The share text comes from buildListeningToText; an empty result is
                        // replaced by the generic listening text built from ActivityIdResolver and
                        // mediaPosition.
                        String listeningTo = "";
                        Intent share = null;

                        if (playlist != null) {
                            item = playlist.getItem(itemId);
                            if (item != null) {
                                listeningTo = buildListeningToText(item);
                                if (listeningTo.length() == 0) {
                                    listeningTo = getString(R.string.listening_to,
                                            ActivityIdResolver.resolve(this, mediaPosition));
                                }

                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            }
                            else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    break;

                case 6:
                    if (playlist != null) {
                        item = playlist.getItem(itemId);
                        if (item != null) {
                            item.type.isLive();

                            // onPrepareDialog for the progress dialog reads pendingTrackInfoItem
                            // to choose and start the fetch task.
                            pendingTrackInfoItem = item;
                            showDialog(3);
                        }
                    }
                    break;

                // Groups 11 and 12 start a download of a downloadable, non-live item; they differ
                // only in the last download argument and in the AUTOPLAY extra of the fallback
                // intent, true for 11 and false for 12.
                case 11:
                    if (playlist != null) {
                        item = playlist.getItem(itemId);
                        if (item != null && item.isDownloadable()
                                && !item.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService
                                        .download(item.uri, false, true);
                            } else {
                                // The AudioCacheService is not connected,
                                // so hand the download to the service directly
                                Intent intent = new Intent(
                                        "com.mivorio.dev662530.app754365.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(
                                        "com.mivorio.dev662530.app754365.extra.FROM_URI",
                                        item.uri);
                                intent.putExtra("com.mivorio.dev662530.app754365.extra.AUTOPLAY",
                                        true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        item = playlist.getItem(itemId);
                        if (item != null && item.isDownloadable()
                                && !item.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService
                                        .download(item.uri, false, false);
                            } else {
                                // The AudioCacheService is not connected,
                                // so hand the download to the service directly
                                Intent intent = new Intent(
                                        "com.mivorio.dev662530.app754365.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(
                                        "com.mivorio.dev662530.app754365.extra.FROM_URI",
                                        item.uri);
                                intent.putExtra("com.mivorio.dev662530.app754365.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the connected cache service; there is no intent fallback here.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        item = playlist.getItem(itemId);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;

                case 14:
                    playTrack(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrack(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause (16) and stop (17) act only when the row is the current track of this
                // playlist in the service, so a menu opened on another row or list leaves playback
                // alone.
                case 16:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;

                            // Always set autoplay to false
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(
                                    audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;

                            // Always set autoplay to false
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(
                                    audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Group 18 restarts a row: for the current track it seeks the service to 0 and
                // resets stored progress; for any other row only the stored progress is reset,
                // which needs the cache service. Rows are redrawn only when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean updateNeeded = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;

                            // Always set autoplay to false
                            audioService.setAutoPlay(false);
                            // Position and stored progress are both zeroed, the latter keyed by
                            // the row's uri.
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService
                                        .setProgress(playlist.getUri(itemId), 0);
                            }
                            updateNeeded = true;
                        } else {
                            // Reset progress
                            if (audioCacheService != null) {
                                audioCacheService
                                        .setProgress(playlist.getUri(itemId), 0);
                                updateNeeded = true;
                            }
                        }

                        if (updateNeeded) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Delete falls back to a DELETE intent for AudioCacheService when the service
                // object is not connected.
                case 19:
                    if (playlist != null) {
                        item = playlist.getItem(itemId);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item.uri);
                            } else {
                                // The AudioCacheService is not connected,
                                // so hand the delete to the service directly
                                Intent intent = new Intent(
                                        "com.mivorio.dev662530.app754365.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(
                                        "com.mivorio.dev662530.app754365.extra.FROM_URI",
                                        item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    handled = false;
                    break;
            }
        }

        if (!handled) {
            // Allow super class to handle the call
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the helper shared by all instances, with the fixed tag "material".
        return appState.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Builds the controls, wires buttons and list, restores saved state, then gets the playlist
     * one of three ways: wait for a load or expansion already running, ask the manager to load a
     * saved copy, or build it at once from resource arrays when no expansion is needed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio271691_activity_title);

        ViewStub mediaStub = (ViewStub) findViewById(R.id.music_controls);
        if (mediaStub != null) {
            mediaStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated root's own id instead of replacing it with an inflated id.
            mediaStub.setInflatedId(View.NO_ID);
            View mediaControls = mediaStub.inflate();
            if (mediaControls == null) {
                mediaStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain this view: playTrack, onClick and the receivers use it directly.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean wasPlaying = false;

        // Restores the dialog and menu state written by onSaveInstanceState; absent keys give
        // null, false or 0.
        if (savedInstanceState != null) {
            // Restore instance
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState
                    .getParcelable("GettingTrackInfo");
            // wasPlaying becomes true when a track info fetch or dialog was active; its only use
            // is choosing maxAge 0 instead of one day below.
            wasPlaying = (pendingTrackInfoItem != null) ? true : showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown before the service connects, so the label is not blank
            // meanwhile.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean(
                    "NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean(
                    "PlaylistIsExpandable");
        }

        pendingExpand = false;
        /*
         * If the Playlist for this activity is already being expanded in
         * another instance of this activity, then we do not need to expand the
         * playlist here. However, we must wait for the expansion to complete
         * before we attempt to load the playlist.
         */
        if (Audio271691_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                /*
                 * Must set this value here because the only time we will know
                 * the true value is before the playlist is expanded
                 */
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio271691_track_types,
                        R.array.Audio271691_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only a running expansion shows the busy indicator; a plain load does not.
            if (Audio271691_PlaylistManager.isExpanding(this)) {
                // Show the busy indicator
                showRefreshButton();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio271691_track_types,
                    R.array.Audio271691_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day; 0 is passed when a track info
                // dialog was being shown or fetched.
                long maxAge = (showingTrackInfo || wasPlaying) ? 0L : 86400000L;
                loadPlaylist(maxAge);
            }
            else {
                // Arrays that need no expansion are turned into a playlist right here, so the list
                // appears without a broadcast round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio271691/playlist_754365_662530_271691";
                Playlist.PlaylistExpander withTracks = expander.withTracks(this,
                        R.array.Audio271691_track_files,
                        R.array.Audio271691_track_titles,
                        R.array.Audio271691_track_descriptions,
                        R.array.Audio271691_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = getPlaylistMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.className = getClass().getName();
                playlist = withTracks.build();

                refreshList();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adContainer);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no palette accent yet, so colours come from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info; its OK and cancel both clear showingTrackInfo, so the saved state
     * no longer reports it as showing. Dialog 3 is the indeterminate progress shown while
     * fetching; cancelling it cancels the task, clears the pending item and removes the dialog so
     * the next request builds a fresh one. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case 2: {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info)
                    .setView(trackInfoView)
                    .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog,
                                int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
        }
            break;

        case 3:
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;

            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            break;

        default:
            break;
        }

        return dialog != null ? dialog : super.onCreateDialog(id);
    }

    /**
     * The share item is forced into the action bar with its icon when shareMenuVisible holds, else
     * removed. The refresh item is kept only when needRefreshAction holds, and its reference is
     * stored for show and hide; a busy request made before this point is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean handled = false;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem item;

        if (shareMenuVisible) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshButton();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Allow super to do anything remaining
        handled |= super.onCreateOptionsMenu(inflater, menu, false);
        return handled;
    }

    /**
     * Stops blinking, cancels an active info fetch and drops the service reference; unbinding
     * belongs to onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (blinkTask != null) {
            blinkTask.stop();
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
    }

    /**
     * goto_current_track answers with the no-current-track toast. The shuffle items return false
     * after changing the mode, so the superclass also sees them. Anything not handled here goes to
     * super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Saving first lets refreshList return to the same row once the expanded list
                // arrives.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // The text prefers the service's now-playing title unless it is empty or equals the
            // no_track text, then adds the URI of a remote current item after a space; with no
            // service track it uses the local current item; with nothing it uses the generic text.
            // Example: a stream titled "Live" gives the listening text for "Live" followed by its
            // URI.
            case R.id.share: {
                String listeningTo = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = buildListeningToText(playlist.getCurrentItem());
                }

                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, ActivityIdResolver.resolve(this, mediaPosition));
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(share);
            }
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Stores the list scroll and playback position each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Builds the listening text for one item. With a title, artist, album and year follow in
     * parentheses, comma-separated, skipping empty ones, and a remote item adds a space and its
     * URI. Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
     * Without a title the URI is used, else an empty string; a null item also gives an empty
     * title. The result always passes through the listening_to format string.
     */
    private String buildListeningToText(AudioItem item) {
        String listeningTo;
        String title = "";
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean artistDefined = artist != null && artist.length() > 0;
                boolean albumDefined = album != null && album.length() > 0;
                boolean yearDefined = year != null && year.length() > 0;

                if (artistDefined || albumDefined || yearDefined) {
                    title += " (";
                    if (artistDefined) {
                        title += artist;
                        if (albumDefined) {
                            title += ", " + album;
                        }
                        if (yearDefined) {
                            title += ", " + year;
                        }
                    } else if (albumDefined) {
                        title += album;
                        if (yearDefined) {
                            title += ", " + year;
                        }
                    } else if (yearDefined) {
                        title += year;
                    }
                    title += ")";
                }

                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0) {
                title = item.uri;
            }
            else {
                title = "";
            }
        }

        listeningTo = getString(R.string.listening_to, title);
        return listeningTo;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields each time it is shown. Dialog 3 starts the
     * fetch that fits the pending item: live streams with a new URI use MetadataFetchTask, live
     * streams whose URI equals lastBad7Html get empty info at once, assets use AssetInfoTask, and
     * all other items use FileMetadataTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {

            // Each optional field shows its heading, divider and text together, or hides all three
            // when empty; an empty title shows the no-title text instead.
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title.setText(trackInfoTitle);
                    }
                    else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                View descriptionRow = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionRow != null) {
                        descriptionRow.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);

                        final ScrollView scroll = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // Posted so the scroll runs after the current pass, once the new text
                            // is in place, letting the saved offset apply.
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionRow != null) {
                        descriptionRow.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {

            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLive()) {
                    // A URI equal to lastBad7Html skips MetadataFetchTask and goes straight to
                    // showTrackInfo with empty info.
                    if (isNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;

                        MetadataFetchTask metadataTask = new MetadataFetchTask(new TrackInfoResultListener(this, item));
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[] { item.uri });
                    }
                    else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else {
                    pendingTrackInfoItem = item;

                    TrackInfoListener callback = new TrackInfoListenerImpl(this, item);

                    // Bundled assets are handed over as an opened file descriptor; other items are
                    // passed by URI string.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String fileUrl = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path joins the playlist folder and the item URI. Example:
                            // folder "music" and "a.mp3" give "music/a.mp3"; a null or empty
                            // folder leaves "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileUrl : fileUrl;
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        } catch (IOException e) {
                            // When the asset cannot be opened, the progress dialog is swapped for
                            // the info dialog showing the item's title and description; the swap
                            // is posted so it runs after onPrepareDialog returns.
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);

                                        trackInfoTitle = item.title;
                                        trackInfoShoutcast = "";
                                        trackInfoAlbum = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        FileMetadataTask fileTask = new FileMetadataTask(callback);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[] { item.uri });
                    }
                }
            }
            else if (handler != null) {
                // No pending item, as after recreation once a fetch had finished: the progress
                // dialog is just removed, again posted out of onPrepareDialog.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu item matching the current shuffle and repeat modes each time the menu
     * opens; unknown repeat values check OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getPlaylistMode();
                int itemId;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                }
                else {
                    itemId = R.id.shuffle_mode_on;
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId;
                switch (mode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the sound kinds 1 ringtone, 2 notification and 3 alarm passed by
     * handleStoragePermission. A cancelled request arrives with empty grantResults and does
     * nothing. The pending request is cleared after any code, including ones passed on to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {

        switch (requestCode) {
        case 3: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission was granted.
                setAsSound(pendingRequestItemId, RingtoneManager.TYPE_ALARM);
            }
            break;
        }

        case 2: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission was granted.
                setAsSound(pendingRequestItemId,
                        RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }

        case 1: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission was granted, write now.
                setAsSound(pendingRequestItemId, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }

        default:
            super.onRequestPermissionsResult(requestCode, permissions,
                    grantResults);
            break;

        }

        pendingRequestType = -1;
        pendingRequestItemId = -1;
    }

    /**
     * For expandable lists, reconciles with the manager when the screen comes back: an EXPANDED
     * status triggers a new expansion, a SAVED status a reload with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio271691_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys mirror the reads in onCreate. The scroll offset is captured from the live view only
     * while the info dialog shows; otherwise the key is absent and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBad7Html);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService once per start, registers the three receivers when they are not
     * registered yet, and refreshes the seek bar, which stays disabled until the connection
     * arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackType = PodcastPreferences.getDefaultPlayMode(this);

        // Both flags are checked because playTrack may already have requested a bind whose
        // connection has not arrived.
        if (!serviceBound && !serviceBindRequested) {
            // Set up the service
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev662530.app754365.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev662530.app754365.extra.PLAYER_TYPE", 0);

            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up broadcast receivers
        if (audioServiceReceiver == null) {
            // Five service broadcasts; AudioServiceReceiver ignores all of them unless the service
            // holds this playlist.
            IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app754365.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev662530.app754365.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev662530.app754365.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev662530.app754365.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev662530.app754365.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {registerReceiver(audioServiceReceiver, filter);}
        }

        if (ringtoneReceiver == null) {
            // Set up a broadcast receiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app754365.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev662530.app754365.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {registerReceiver(ringtoneReceiver, filter);}
        }

        // Load, expand, save and error replies from the manager service.
        if (playlistManagerReceiver == null) {
            // Set up a broadcast receiver.
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev662530.app754365.Audio271691.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev662530.app754365.Audio271691.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev662530.app754365.Audio271691.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev662530.app754365.Audio271691.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev662530.app754365.Audio271691.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {registerReceiver(playlistManagerReceiver, filter);}
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache scan, unbinds, unregisters the receivers registered in onStart, and clears view
     * references so onStart and updateSeekBar find them again. The busy indicator is collapsed and
     * its deferred request dropped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable
                && !Audio271691_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // Unregister this activity from the AudioService
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Unregister the broadcast receivers
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshButton();
    }

    /**
     * vibrant -1 means no palette colour, leaving the controls background unchanged; the accent,
     * -1 included, goes to applyThemeColors, which falls back to theme colours for -1.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrant, int accent) {
        if (vibrant != -1) {
            toolbarColor = vibrant;

            LinearLayout mediaControls = (LinearLayout) findViewById(R.id.music_controls);
            if (mediaControls != null) {
                mediaControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accent);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * audio_main supplies the recycler and the controls stub that onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Last step of the sound chain. It needs mounted external storage, a playlist and a valid row;
     * live streams are refused and, on devices without telephony, so are ringtones. The item, the
     * playlist folder and the RingtoneManager type are sent to SetRingtoneService.
     */
    private void setAsSound(int trackPosition, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (playlist != null) {

                AudioItem item = null;

                if (playlist.isValidIndex(trackPosition)) {
                    item = playlist.getItem(trackPosition);
                }

                if (item != null) {
                    boolean canContinue = true;

                    if (item.type.isLive()) {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG)
                                .show();
                        canContinue = false;
                    } else if (!isTelephonyAvailable()
                            && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                        this,
                                        R.string.unable_to_set_ringtone_on_wifi,
                                        Toast.LENGTH_LONG)
                                .show();
                        canContinue = false;
                    }

                    if (canContinue) {
                        Intent intent = new Intent(this,
                                SetRingtoneService.class);
                        intent.putExtra(
                                "com.mivorio.dev662530.app754365.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra(
                                "com.mivorio.dev662530.app754365.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra(
                                "com.mivorio.dev662530.app754365.SetRingtoneService.RINGTONE_TYPE",
                                soundType);

                        startService(intent);
                    }

                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                            this,
                            getString(
                                    R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                            Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for the refusal toasts; any other
     * value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        String soundTypeName;
        switch (soundType) {
        case RingtoneManager.TYPE_ALARM:
            soundTypeName = getString(R.string.alarm_sound);
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            soundTypeName = getString(R.string.notification_sound);
            break;

        case RingtoneManager.TYPE_RINGTONE:
            soundTypeName = getString(R.string.ringtone);
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return soundTypeName;
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); below that no runtime check is made and the
     * result is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Records the pending request, then checks WRITE_EXTERNAL_STORAGE. When granted it maps kind
     * 1, 2 or 3 to the RingtoneManager type, calls setAsSound and clears the pending request at
     * once. When not granted it either explains first through showConfirmDialog or requests
     * directly, with soundType as the request code, and onRequestPermissionsResult continues from
     * there.
     */
    private void handleStoragePermission(int soundType, int position) {
        pendingRequestType = soundType;
        pendingRequestItemId = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show permission request dialog
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                    int which) {
                                switch (which) {
                                // Positive requests the permission with the pending kind as
                                // request code; any other button clears the pending request.
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Request the permission
                                    ActivityCompat.requestPermissions(Audio271691.this,
                                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingRequestType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // User refused to grant permission
                                    pendingRequestType = -1;
                                    pendingRequestItemId = -1;
                                    break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // User refused to grant permission
                                pendingRequestType = -1;
                                pendingRequestItemId = -1;
                            }
                        });
            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        soundType);
            }
        } else {
            // We already have permission to write
            switch (soundType) {
            case 1:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }

            pendingRequestType = -1;
            pendingRequestItemId = -1;
        }
    }

    /**
     * Asks the user before opening the system write-settings page for this app's package with
     * request code 50; onActivityResult resumes the flow. Declining or cancelling clears the
     * pending request.
     */
    private void handleSettingsPermission(int soundType, int position) {
        pendingRequestType = soundType;
        pendingRequestItemId = position;
        // Show permission request dialog
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Request the permission
                            Intent intent = new Intent(
                                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev662530.app754365"));
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // User refused to grant permission
                            pendingRequestType = -1;
                            pendingRequestItemId = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // User refused to grant permission
                        pendingRequestType = -1;
                        pendingRequestItemId = -1;
                    }
        });
    }

    /**
     * A null TelephonyManager counts as available; only PHONE_TYPE_NONE reports no telephony.
     */
    private boolean isTelephonyAvailable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only when the cache service is connected, url is non-empty and a file exists at the
     * cache path for it.
     */
    private boolean isCachedFile(String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getFilePath(url)).exists();
    }

    // Hands the freshly loaded playlist to the AudioService, keeping the current track when possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers have already assigned newPlaylist to playlist, so the matches test compares the
        // service's list with the new one. When they differ and are not the same playlist, the
        // method returns without touching the service. When they are the same playlist with
        // changed contents, the current track is carried over to the new list.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.validate();
                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int oldIndex = oldPlaylist.getCurrentIndex();
                    // The old index is kept only if it still names the service's current item;
                    // otherwise that item is looked up in the new list, first as an item, then by
                    // URI. Example: the service plays an item now at position 4 of the new list,
                    // so indexOf gives 4, which is applied if valid.
                    if (oldIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(oldIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            oldIndex = newPlaylist.indexOf(item);
                            if (oldIndex == -1) {
                                oldIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            oldIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(oldIndex)) {
                        newPlaylist.setCurrentIndex(oldIndex);
                    }
                }
                // The new list takes the service's playback state, so playing or paused carries
                // across the swap.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED adopt the manager's current playlist,
     * reapply the preference modes, sync the service and redraw; LOADED also saves and refreshes
     * the seek bar and blinking. NOT_LOADED falls back to expanding from resources, SAVED is
     * ignored, and an ERROR carrying ERROR_EXPANDING hides the busy indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev662530.app754365.Audio271691.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // samePlaylist is computed against the old playlist, before it is replaced. It is
                // true when the service exists and holds no playlist or the same one; a missing
                // service makes it false, so the setPlaylist call below runs only with a service
                // present.
                boolean servicePlaylistExists = audioService != null && audioService.getPlaylist() != null;
                boolean samePlaylist;

                if (audioService == null || servicePlaylistExists
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    samePlaylist = false;
                }
                else {
                    samePlaylist = true;
                }

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getPlaylistMode();

                Playlist newPlaylist = Audio271691_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The preference-backed modes overwrite whatever modes the loaded list
                    // carries.
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    // Resends the new instance when the service was on this list or had none,
                    // setting startIndex to 0 as every hand-over here does.
                    if (samePlaylist) {
                        // Send to service
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    canRefreshSeekBar();
                    updateSeekBar();
                    isSeekBarLogging();
                    // A paused service on this list gets the blinking time label, as after a pause
                    // broadcast.
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        // Start blinking
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                    isAutoPlayEnabled();
                }
            }
            else if ("com.mivorio.dev662530.app754365.Audio271691.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy was loaded, so the list is built from the resource arrays through
                // the manager.
                expandPlaylist();
            }
            else if ("com.mivorio.dev662530.app754365.Audio271691.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
                    action)) {

                // If currently playing a different list, do not affect that list by
                //  clearing the AudioService's current playlist
                boolean servicePlaylistExists = audioService != null && audioService.getPlaylist() != null;
                boolean samePlaylist;

                if (audioService == null || servicePlaylistExists
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    samePlaylist = false;
                }
                else {
                    samePlaylist = true;
                }

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getPlaylistMode();

                Playlist newPlaylist = Audio271691_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (samePlaylist) {
                        // Send to service
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isAutoPlayEnabled();
                }

                // Runs whether or not the manager had a playlist, so the indicator stops after any
                // finished expansion.
                hideRefreshButton();
            }
            else if ("com.mivorio.dev662530.app754365.Audio271691.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            }
            else if ("com.mivorio.dev662530.app754365.Audio271691.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.STATUS");
                if (errorText != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorText);
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshButton();
                        break;

                    default:
                        break;
                    }
                }
            }

        }
    }

    /**
     * Mirrors service broadcasts onto the controls, but only while the service holds this screen's
     * playlist, so another screen's playback leaves this one untouched. STATE_CHANGED switches
     * buttons, blinking, seek bar and title per state and then redraws the rows; POSITION_CHANGED
     * moves the bar; NOW_PLAYING_TEXT_CHANGED and ERROR set the title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (isPlaylistPlaying()) {
                if ("com.mivorio.dev662530.app754365.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText = intent
                            .getStringExtra("com.mivorio.dev662530.app754365.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev662530.app754365.extra.PLAYER_TYPE", 0);

                    switch (AudioService.PlaybackState.valueOf(stateText)) {
                        // Paused brings back the play button and starts blinking; the seek bar
                        // keeps its last position.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                            break;

                        case Playing:
                            canRefreshSeekBar();
                            // Restarts position polling, which ends whenever playback pauses or
                            // stops.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            // Stop blinking
                            blinkStop();
                            break;

                        // Preparing shows the new title and the pause button while the position
                        // restarts at 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            // Stop blinking
                            blinkStop();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            // Stop blinking
                            blinkStop();

                            // Clears the title unless it already shows the no_track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev662530.app754365.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // SEEK_POSITION defaults to 0 when the extra is missing.
                        int pos = intent.getIntExtra(
                                "com.mivorio.dev662530.app754365.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        String timeText = TimeFormatter.format(pos);
                        setCurrentTimeText(timeText);
                    }
                    else {
                        isSeekBarLogging();
                    }
                } else if ("com.mivorio.dev662530.app754365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                    canShowNowPlaying();

                    String msg = intent
                            .getStringExtra("com.mivorio.dev662530.app754365.extra.NOW_PLAYING_TEXT");
                    // Empty or missing text is replaced by the no_track text.
                    if (msg != null && msg.length() != 0) {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // The service is stopped while a valid text is still shown; clear it
                            msg = "";
                        }
                    }
                    else {
                        msg = getString(R.string.no_track);
                    }
                    setTrackTitle(msg);
                } else if ("com.mivorio.dev662530.app754365.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do
                } else if ("com.mivorio.dev662530.app754365.broadcast.ERROR".equals(action)) {
                    String msg = intent
                            .getStringExtra("com.mivorio.dev662530.app754365.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        setTrackTitle(msg);
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's records with files on disk and with the
     * service's playback state, returning TRUE when any record changed so onPostExecute redraws
     * the rows. The activity field must be set before execute. Each loop checks isCancelled, so
     * onStop's cancel ends the scan between items.
     */
    final class CacheStateTask extends AsyncTask {
        Audio271691 activity;

        @Override
        protected final void onCancelled() {
            // Do nothing
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updateNeeded = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean useCache = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameTrack(currItem);
                            // A record marked downloaded is reset when caching is off or its file
                            // no longer exists.
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem entry = activity.audioCacheService.getItem(url);
                                if (entry.downloaded) {
                                    boolean isCachedFile = useCache && activity.isCachedFile(url);
                                    if (!isCachedFile) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        updateNeeded = true;
                                    }
                                }
                                CacheItem.CacheState status = entry.state;
                                // With auto-download on, queued downloadable non-live items are
                                // started; a PLAYING or STREAMING record that is not the current
                                // track of this list is reset to STOPPED.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                else if (status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !isCurrent) {
                                        // Wrong state.  Update to stopped
                                        activity.audioCacheService.setStatus(url,
                                                CacheItem.CacheState.STOPPED);
                                        updateNeeded = true;
                                    }
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves it
                            // unchanged.
                            if (samePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        updateNeeded = true;
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        updateNeeded = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    updateNeeded = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the downloaded-flag check runs.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem entry = activity.audioCacheService.getItem(url);
                                if (entry.downloaded) {
                                    boolean isCachedFile = useCache && activity.isCachedFile(url);
                                    if (!isCachedFile) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        updateNeeded = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(updateNeeded);
        }

        /**
         * Skips the redraw after cancellation or when nothing changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updateNeeded = (Boolean) result;
            if (!isCancelled() && updateNeeded && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isAutoPlayEnabled();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev662530.app754365.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev662530.app754365.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * The accent comes from the palette swatch or, for -1, from the toolbar theme's text colour;
     * the icon tint starts as the accent and becomes the theme's secondary text colour when the
     * theme attribute resolves. Play, pause, prev, next and the labels use the accent; shuffle and
     * repeat use the icon tint. A resolved attribute id of 0 means the attribute is not defined.
     */
    private void applyThemeColors(int swatchAccent) {
        if (swatchAccent == -1) {
            int accentId = ThemeUtils.resolveAttr(this,
                    R.attr.toolbar_theme);
            if (accentId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, accentId));
            }
        }
        else {
            accentColor = swatchAccent;
        }

        iconColor = accentColor;

        int accentId = ThemeUtils.resolveAttr(this,
                R.attr.toolbar_theme);
        if (accentId != 0) {
            iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, accentId), accentColor);
        }

        ImageView imageButton = (ImageView) findViewById(R.id.play);
        if (imageButton != null) {
            imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageButton = (ImageView) findViewById(R.id.pause);
        if (imageButton != null) {
            imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageButton = (ImageView) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageButton = (ImageView) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Starting tints, replaced by applyThemeColors from onCreate on.
     */
    private int accentColor = 0xdfffffff;
    private int iconColor = 0xdfffffff;

    /**
     * The same listener serves both buttons, so callers switch on which; cancelling the dialog, as
     * with back, goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // Copies the fetched track info into the fields shown by the track info dialog
    private void fillTrackInfo(AudioItem item, TrackInfo2 metadata) {
        // metadata is compared by identity with the TrackInfo2.empty() object, so only a real
        // result builds the extra text. With a song title the dialog title is the item title, two
        // line separators, then the song, for example "Radio\n\nSong". The second block has five
        // lines: online status, current and unique listeners, peak, maximum and bitrate.
        if (metadata != null && metadata != TrackInfo2.empty()) {
            String lineSep = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.online != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSep)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(lineSep)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners)))
                    .append(lineSep)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners)))
                    .append(lineSep)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are emptied here, so onPrepareDialog hides their rows.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called when a fetch ends. The task and pending item are cleared at once so a new request can
     * start, and the dialog swap is posted to the main-thread handler: remove the progress dialog,
     * fill the fields, start at the top, show dialog 2.
     */
    void showTrackInfo(final AudioItem pendingTrackInfo, final TrackInfo2 trackInfo) {

        // Get ready for the next call right away - don't block input
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(pendingTrackInfo, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(pendingTrackInfo.uri);
                }
            });
        }
    }

    /** The fetch is over: the next track info request starts afresh. */
    void finishLoadingTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /** The track info dialog opens at its top with the new fields. */
    void setupTrackInfoCaption() {
        trackInfoScrollY = 0;
    }

    /** This screen's track info dialog has no image, so there is nothing to hide. */
    void hideImageView() {
    }

    /**
     * A null URI is never new; any other value is new unless it equals lastBad7Html. Example:
     * lastBad7Html null and uri "x" give true.
     */
    private boolean isNewHtml(String html) {
        boolean isNew = html != null && !html.equals(lastBad7Html);
        return isNew;
    }

    /**
     * Ignores null or empty text; the toast is created once with LENGTH_SHORT, and later calls
     * only change its text and show it again.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }
}
