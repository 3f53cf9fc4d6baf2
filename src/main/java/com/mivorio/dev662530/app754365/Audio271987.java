/*
 * Runs a screen that lists a fixed set of audio tracks and drives playback through a bound
 * AudioService, with a control bar for play, pause, previous, next, seeking, shuffle and repeat.
 * onCreate either builds the playlist straight from resource arrays or asks
 * Audio271987_PlaylistManager to load or expand it, and PlaylistManagerReceiver installs the
 * result and hands it to the service. onStart binds the player and registers the broadcast
 * receivers, and onStop reverses both. While the service plays this activity's playlist,
 * AudioServiceReceiver turns its state, position and title broadcasts into seek bar, button and
 * title updates. Shuffle and repeat modes live in a shared preferences file that the mode getters
 * and setters read and write, and the track context menu leads to sound setting behind a
 * permission chain, sharing, a two-dialog track info flow and cache actions.
 */
package com.mivorio.dev662530.app754365;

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
 * Acts as the click listener for the control bar and as the adapter's track click and context menu
 * listener, so both button presses and playlist row actions arrive here. Most of its state sits in
 * plain fields that the service connection, the receivers and the dialogs read and write on the
 * main thread, while CacheStateTask reads some of them from a background thread in doInBackground.
 */
public class Audio271987 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.PlaylistContextMenuListener {
    private static boolean firstStart = true;
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it with the "material" key.
     */
    private static MivorioActivity.ActivityHelper themeHelper = new MivorioActivity.ActivityHelper();
    /**
     * Last swatch color passed to onToolbarSwatchReady; it becomes the control bar background.
     */
    private int toolbarColor;
    /**
     * Mirrors the text last passed to setTrackTitle. It is saved as "StatusText" across
     * recreation, and the Stopped and now-playing handling compare it with the no_track string to
     * decide whether the title should be blanked.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and nulled in onDestroy. Until the connection
     * completes most controls do nothing, since nearly every use checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Track the cache service connection. cacheService stays null until cacheConnection connects,
     * and CacheStateTask, isCached and the cache menu actions either skip their work or fall back
     * to intents while it is null.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Running cache-state pass; onStop cancels and drops it so it stops looping once the activity
     * is stopped.
     */
    private CacheStateTask cacheStateTask;
    /**
     * Content view of dialog 2, created in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Texts and scroll offset shown by the track info dialog. They are filled before
     * showDialog(2), rendered by onPrepareDialog, and saved under the TrackInfo keys so a
     * recreated activity can show the same content again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while progress dialog 3 is up. onPrepareDialog(3) reads it
     * to pick a fetch task, and onSaveInstanceState stores it as "GettingTrackInfo" so onCreate
     * can tell that a fetch was in flight.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The fetch started for pendingTrackInfoItem; cancelling dialog 3 or destroying the activity
     * cancels it with interruption allowed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri compared by hasNewHtml before a live stream's metadata is fetched; while a live item's
     * uri equals it, the fetch is skipped and an empty TrackInfo2 is shown. Being volatile, a
     * write from another thread becomes visible to the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource track list must be expanded by the playlist manager. It decides
     * whether onCreate loads a saved file, whether onStop saves the playlist and whether onRestart
     * refreshes it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshList starts track 0; onCreate sets it false
     * and each consumer clears it after acting.
     */
    private boolean pendingRefresh;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again by onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshMenuItem is the menu item whose expanded action view shows expansion progress.
     * startProgressWhenReady remembers a show request made before the menu existed so
     * onCreateOptionsMenu can replay it, and needRefreshAction decides whether the refresh item
     * stays in the menu at all.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be visible; its OK button and cancel clear it, and
     * it is saved so the dialog content survives recreation.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. onServiceConnected replaces it with the service's object when both
     * are the same playlist, after which index and playback state are shared with the player.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheBinding cacheObserver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed unchanged to ActivityIdResolver.resolve whenever share text would otherwise be empty.
     */
    int fallbackColor = -1;
    /**
     * A sound request waiting on permissions: the code is 1, 2 or 3 for ringtone, notification or
     * alarm, and the type field actually holds the track position. Both are -1 when nothing is
     * pending, and the permission callbacks reset them together.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast created on first use and reused, so each new message is set on the same toast and
     * shown again.
     */
    private Toast toast = null;
    /**
     * Tints for active and idle controls. They start at a fixed ARGB constant and are replaced by
     * applyToolbarColors, which onCreate calls with -1.
     */
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart checks both so a bind already in flight is not repeated, and onStop clears
     * both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gate both the context menu entries and their handlers for ringtone, notification, alarm and
     * share; shareInMenu decides whether the share action stays in the options menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareInMenu = false;
    /**
     * Blink phase of the current time label; each blinker tick shows or hides the label and then
     * flips this flag.
     */
    private boolean timeVisible = false;
    /**
     * Created with the activity on the main thread, so its posts run there; the track info
     * callbacks use it to change dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation read in onCreate; -1 until a display is found.
     */
    private int displayRotation = -1;

    /**
     * Player connection used by onStart and playTrack. On connect it puts the service and the
     * activity on one playlist before the bar and indicators are drawn.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder whose serviceRef holds the AudioService; anything
            // else fails the casts.
            Audio271987.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio271987.this.serviceBound = true;
            Audio271987.this.updateSeekBar();
            // A service that is already paused when the activity binds starts the time label
            // blinking at once, matching what a Paused broadcast does.
            if (Audio271987.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio271987.this.startBlinking();
            }
            // Reconciles playlists. When the service holds a non-empty playlist that is the same
            // one, the activity adopts the service's object and hands it to the adapter; when the
            // service holds none or an empty one, it receives the activity's. A different
            // non-empty playlist in the service is left alone. startIndex 0 and autoplay false
            // keep the handover from starting playback.
            if (Audio271987.this.playlist != null && Audio271987.this.audioService != null) {
                Playlist servicePlaylist = Audio271987.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio271987.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio271987.this.playlist = servicePlaylist;
                        Audio271987.this.audioService.startIndex = 0;
                        Audio271987.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio271987.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio271987.this.audioService.setPlaylist(Audio271987.this.playlist);
                    Audio271987.this.audioService.startIndex = 0;
                    Audio271987.this.audioService.setAutoPlay(false);
                }
                // A refresh requested before the service was ready starts the first track now and
                // is consumed.
                if (Audio271987.this.pendingRefresh) {
                    Audio271987.this.playTrack(0);
                    Audio271987.this.pendingRefresh = false;
                }
            }
            // Runs even without a playlist, since the indicators take their modes from
            // preferences.
            Audio271987.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio271987.this.serviceBound = false;
        }
    };

    /**
     * Cache service connection. On connect it asks the service for the "Audio271987_cache.dat"
     * cache; on disconnect it clears the bound flag and the observer.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio271987.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio271987.this.cacheServiceBound = true;
            Audio271987.this.cacheService.requestCache("Audio271987_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio271987.this.cacheServiceBound = false;
            Audio271987.this.cacheObserver = null;
        }
    };

    // Toggles the current time label while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (Audio271987.this.currentTimeView != null) {
                // Shows the label when timeVisible is true and hides it otherwise, then flips the
                // flag; since the flag starts false, the first tick hides the label.
                if (Audio271987.this.timeVisible) {
                    Audio271987.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio271987.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio271987.this.timeVisible = !Audio271987.this.timeVisible;
            }
        }
    });

    /**
     * Polls the service position once a second. It reposts itself on the seek bar only while the
     * service reports playing, so a pause or stop ends the loop after one more tick.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio271987.this.audioService != null) {
                if (Audio271987.this.seekBar != null) {
                    int position = Audio271987.this.audioService.getPosition();
                    // getPosition returns -1 when there is no position; the label then shows 0:00.
                    if (position != -1) {
                        Audio271987.this.seekBar.setProgress(position);
                        Audio271987.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audio271987.this.seekBar.setProgress(position);
                        Audio271987.this.setCurrentTime("0:00");
                    }
                    if (Audio271987.this.audioService.isPlaying()) {
                        Audio271987.this.seekBar.postDelayed(Audio271987.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Receives the service broadcasts registered in onStart. Every action is ignored unless the
     * service is playing this activity's playlist, so playback of another playlist does not change
     * these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                int seekPosition;
                if ("com.mivorio.dev662530.app754365.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev662530.app754365.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev662530.app754365.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant; valueOf throws for a
                    // missing or unknown name.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing: the title comes from the service and the pause button shows
                        // at once, with the bar and label back at zero for the new track.
                        case Preparing:
                            if (Audio271987.this.audioService != null) {
                                Audio271987.this.setTrackTitle(Audio271987.this.audioService.getNowPlayingText());
                            }
                            Audio271987.this.updatePlayPauseButtons(true);
                            Audio271987.this.stopBlinking();
                            if (Audio271987.this.seekBar != null) {
                                Audio271987.this.seekBar.setProgress(0);
                            }
                            Audio271987.this.setCurrentTime("0:00");
                            break;
                        case Stopped:
                            Audio271987.this.resetSeekBar();
                            Audio271987.this.updatePlayPauseButtons(false);
                            Audio271987.this.stopBlinking();
                            // On stop the title is blanked unless it is null or already the
                            // no_track text, which is left as it is.
                            if (!(Audio271987.this.statusText == null || Audio271987.this.statusText.equals(Audio271987.this.getString(R.string.no_track)))) {
                                Audio271987.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // Playing: updateSeekBar reads duration and position and restarts the
                            // one-second poll.
                            Audio271987.this.updateSeekBar();
                            Audio271987.this.updatePlayPauseButtons(true);
                            Audio271987.this.stopBlinking();
                            break;
                        case Paused:
                            Audio271987.this.updatePlayPauseButtons(false);
                            Audio271987.this.startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws all rows so per-row playing state follows the
                    // service.
                    RecyclerView.Adapter adapter = Audio271987.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev662530.app754365.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position broadcasts set the bar and label directly; a missing extra counts
                    // as 0.
                    if (Audio271987.this.seekBar != null) {
                        seekPosition = intent.getIntExtra("com.mivorio.dev662530.app754365.extra.SEEK_POSITION", 0);
                        Audio271987.this.seekBar.setProgress(seekPosition);
                        Audio271987.this.setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev662530.app754365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev662530.app754365.extra.NOW_PLAYING_TEXT");
                    // A missing or empty text becomes no_track. A real text is replaced by an
                    // empty one while the service is stopped and the current title is something
                    // other than no_track, so a stopped player keeps a blank title.
                    if (text == null || text.length() == 0) {
                        text = Audio271987.this.getString(R.string.no_track);
                    } else {
                        AudioService service = Audio271987.this.audioService;
                        if (service != null && service.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio271987.this.statusText != null && !Audio271987.this.statusText.equals(Audio271987.this.getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    Audio271987.this.setTrackTitle(text);
                } else if ("com.mivorio.dev662530.app754365.broadcast.TRACK_CHANGED".equals(action)) {
                } else {
                    // Error broadcasts show their message as the title; a missing message leaves
                    // the title unchanged.
                    if ("com.mivorio.dev662530.app754365.broadcast.ERROR".equals(action)) {
                        String message = intent.getStringExtra("com.mivorio.dev662530.app754365.extra.ERROR_MESSAGE");
                        if (message != null) {
                            Audio271987.this.setTrackTitle(message);
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the ringtone service's two result actions and unregistered in
     * onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev662530.app754365.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev662530.app754365.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles playlist manager broadcasts. LOADED and EXPANDED install the manager's current
     * playlist with the stored modes, NOT_LOADED falls back to expanding from resources, and an
     * expansion error stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.mivorio.dev662530.app754365.Audio271987.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService turns false when no service is bound or when the service holds a
                // different playlist; a bound service with no playlist at all still receives the
                // new one.
                if (Audio271987.this.audioService == null
                        || Audio271987.this.audioService.getPlaylist() != null && !Audio271987.this.audioService.getPlaylist().isSamePlaylist(Audio271987.this.playlist)) {
                    updateService = false;
                }
                // Modes come from preferences and overwrite whatever the loaded playlist carried,
                // so the stored choice wins over the file.
                Playlist.RepeatMode repeatMode = Audio271987.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio271987.this.getPlaylistMode();
                // The manager passes the playlist through a static holder rather than the intent;
                // null there means nothing is installed.
                Playlist playlist = Audio271987_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio271987.this.playlist = playlist;
                    Audio271987.this.playlist.repeatMode = repeatMode;
                    Audio271987.this.playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before the list is redrawn, so the service's
                    // current track index is carried into the new playlist first.
                    Audio271987.this.syncServicePlaylist(Audio271987.this.playlist);
                    Audio271987.this.refreshList();
                    Audio271987.this.updateModeIndicators();
                    // The loaded list is saved back so the file carries the modes just applied.
                    Audio271987.this.savePlaylist();
                    // updateService is true only with a bound service, so the service calls below
                    // are reached only when audioService is set.
                    if (updateService) {
                        Audio271987.this.audioService.setPlaylist(Audio271987.this.playlist);
                        Audio271987.this.audioService.startIndex = 0;
                    }
                    Audio271987.this.updateSeekBar();
                    // A paused service on this playlist starts the blink, so the label looks as it
                    // does after a Paused broadcast.
                    if (Audio271987.this.audioService != null && Audio271987.this.isPlayingPlaylist() && Audio271987.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio271987.this.startBlinking();
                    }
                }
            } else if ("com.mivorio.dev662530.app754365.Audio271987.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager found nothing to load, so the playlist is rebuilt from the resource
                // arrays.
                Audio271987.this.expandPlaylist();
            } else if ("com.mivorio.dev662530.app754365.Audio271987.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same install as LOADED but without savePlaylist, because expandPlaylist already
                // asks the manager to save after expanding.
                if (Audio271987.this.audioService == null
                        || Audio271987.this.audioService.getPlaylist() != null && !Audio271987.this.audioService.getPlaylist().isSamePlaylist(Audio271987.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio271987.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio271987.this.getPlaylistMode();
                Playlist playlist = Audio271987_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio271987.this.playlist = playlist;
                    Audio271987.this.playlist.repeatMode = repeatMode;
                    Audio271987.this.playlist.shuffleMode = shuffleMode;
                    Audio271987.this.syncServicePlaylist(Audio271987.this.playlist);
                    Audio271987.this.refreshList();
                    Audio271987.this.updateModeIndicators();
                    if (updateService) {
                        Audio271987.this.audioService.setPlaylist(Audio271987.this.playlist);
                        Audio271987.this.audioService.startIndex = 0;
                    }
                }
                // Progress stops whether or not a playlist arrived.
                Audio271987.this.hideRefreshAction();
            } else if (!"com.mivorio.dev662530.app754365.Audio271987.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // PLAYLIST_SAVED needs no action; only ERROR is examined further.
                if ("com.mivorio.dev662530.app754365.Audio271987.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusString = intent.getStringExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.STATUS");
                    if (statusString != null) {
                        // The STATUS extra must name a PlaylistStatus constant. Only
                        // ERROR_EXPANDING stops the progress; other statuses change nothing.
                        switch (PlaylistStatus.valueOf(statusString)) {
                            case ERROR_EXPANDING:
                                Audio271987.this.hideRefreshAction();
                                return;
                            default:
                                return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings cache records in line with files on disk and with the player. It
     * clears downloaded flags where caching is off or the file is gone, resumes queued downloads
     * when auto download is on, and marks the playing row. doInBackground returns whether any
     * record changed, and onPostExecute redraws the list only then.
     */
    final class CacheStateTask extends AsyncTask {
        Audio271987 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean modified;
            // Without a playlist or a bound cache service there is nothing to compare, and the
            // result is false.
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    // isPlaying here means the service holds this same playlist, not that audio is
                    // running.
                    boolean isPlaying = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service holds another playlist, an empty item is compared so no row
                    // counts as selected.
                    AudioItem playerItem = isPlaying ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    modified = false;
                    // The loop checks isCancelled on each step, so a cancel from onStop ends it
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isSelected = item.isSameTrack(playerItem);
                            if (this.activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                // A record stays downloaded only if caching is on and its file
                                // exists. For example, with caching switched off a downloaded
                                // record is set to false and the pass reports a change.
                                if (cacheItem.downloaded && !(cachingEnabled && this.activity.isCached(uri))) {
                                    this.activity.cacheService.setDownloaded(uri, false);
                                    modified = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto download on, queued records of downloadable, non-live
                                // items start downloading; otherwise a PLAYING or STREAMING record
                                // is set to STOPPED unless it is the row the service is on.
                                if (resumeQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        this.activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && !(isPlaying && isSelected)) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            // The service's current row becomes STREAMING or PLAYING while audio
                            // runs, or PAUSED when paused; a stopped service leaves it as it is.
                            if (isPlaying && isSelected) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        modified = true;
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        modified = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no player bound, only the downloaded flags are checked.
                    int count = this.activity.playlist.size();
                    modified = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.cacheService.contains(uri) && this.activity.cacheService.getItem(uri).downloaded
                                    && !(cachingEnabled && this.activity.isCached(uri))) {
                                this.activity.cacheService.setDownloaded(uri, false);
                                modified = true;
                            }
                        }
                    }
                }
            } else {
                if (this.activity.playlist != null) {
                    AudioCacheService service = this.activity.cacheService;
                }
                modified = false;
            }
            return Boolean.valueOf(modified);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean) result;
            // A cancelled task or an unchanged cache leaves the list alone; onPostExecute runs on
            // the main thread, where the adapter may be touched.
            if (!isCancelled() && modified.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Builds share text for one track. With a title, artist, album and year follow in brackets,
     * comma separated, and a remote track appends its uri: title "Song", no artist, album "Live",
     * year "1999" gives "Song (Live, 1999)". Without a title the uri stands alone, a null track
     * gives an empty string, and the result is wrapped in the listening_to format.
     */
    private String buildNowPlayingText(AudioItem track) {
        String trackInfo;
        if (track != null) {
            String title = track.title;
            if (title == null || title.length() <= 0) {
                trackInfo = track.uri;
                if (trackInfo == null || trackInfo.length() <= 0) {
                    trackInfo = "";
                } else {
                    trackInfo = track.uri;
                }
            } else {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                // Each piece counts only when it is non-null and non-empty.
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasExtraInfo = hasArtist || hasAlbum || hasYear;
                String fullTitle = title;
                if (hasExtraInfo) {
                    fullTitle = title + " (";
                    if (hasArtist) {
                        fullTitle = fullTitle + artist;
                        if (hasAlbum) {
                            fullTitle = fullTitle + ", " + album;
                        }
                        if (hasYear) {
                            fullTitle = fullTitle + ", " + year;
                        }
                    } else if (hasAlbum) {
                        fullTitle = fullTitle + album;
                        if (hasYear) {
                            fullTitle = fullTitle + ", " + year;
                        }
                    } else if (hasYear) {
                        fullTitle = fullTitle + year;
                    }
                    fullTitle = fullTitle + ")";
                }
                if (track.isRemote()) {
                    if (fullTitle.length() > 0) {
                        fullTitle = fullTitle + " ";
                    }
                    fullTitle = fullTitle + track.uri;
                }
                trackInfo = fullTitle;
            }
        } else {
            trackInfo = "";
        }
        return getString(R.string.listening_to, new Object[]{trackInfo});
    }

    private void requestStorageAndSetSound(int requestCode, final int position) {
        // Code and position are stored first so the rationale dialog and
        // onRequestPermissionsResult can finish the request after the prompt.
        this.pendingRequestCode = requestCode;
        this.pendingRequestType = position;
        // Any result other than PERMISSION_GRANTED means storage writes are not allowed yet.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, the user confirms first. Only the positive button
            // goes on to the system prompt, using the saved request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio271987.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio271987.this.pendingRequestCode);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio271987.this.pendingRequestCode = -1;
                                Audio271987.this.pendingRequestType = -1;
                                return;
                            default:
                                Audio271987.this.pendingRequestCode = -1;
                                Audio271987.this.pendingRequestType = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio271987.this.pendingRequestCode = -1;
                        Audio271987.this.pendingRequestType = -1;
                    }
                });
                return;
            }
            // Without a rationale the system prompt shows at once; its answer arrives in
            // onRequestPermissionsResult under this request code.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Request codes 1, 2 and 3 map to the sound types TYPE_RINGTONE, TYPE_NOTIFICATION and
        // TYPE_ALARM used by setAsSound and getSoundTypeName.
        switch (requestCode) {
            case 1:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
        }
        // The permission was already granted and the sound request has been handed on, so nothing
        // stays pending.
        this.pendingRequestCode = -1;
        this.pendingRequestType = -1;
    }

    /**
     * Asks the playlist manager service to load "Audio271987_playlist.json", passing maxAge as the
     * maximum age in milliseconds; the answer comes back to PlaylistManagerReceiver as a LOADED or
     * NOT_LOADED broadcast. onCreate passes 0 while track info state is being restored.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev662530.app754365.Audio271987.PlaylistManager.action.LOAD", null, this, Audio271987_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", "Audio271987_playlist.json");
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the track info fields from a finished fetch and swaps progress dialog 3 for info
     * dialog 2. The task and pending item are dropped at once, and the dialog work is posted to
     * handler so it runs on the main thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    String trackInfoTitle;
                    Audio271987.this.removeDialog(3);
                    // A null or empty TrackInfo2 leaves only the item title and an empty stream
                    // section, which onPrepareDialog hides.
                    if (info == null || info == TrackInfo2.empty()) {
                        Audio271987.this.trackInfoTitle = item.title;
                        Audio271987.this.trackInfoShoutcast = "";
                    } else {
                        StringBuilder shoutcastText;
                        String EOL = System.getProperty("line.separator");
                        // A non-empty song title follows the item title after a blank line, for
                        // example "Station", two line breaks, then "Song".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + EOL + EOL + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        Audio271987.this.trackInfoTitle = trackInfoTitle;
                        // The stream section lists status, current and unique listeners, peak,
                        // maximum and bitrate, one per line.
                        if (info.online != 0) {
                            shoutcastText = new StringBuilder().append(getString(R.string.metadata_status_online));
                        } else {
                            shoutcastText = new StringBuilder().append(getString(R.string.metadata_status_offline));
                        }
                        Audio271987.this.trackInfoShoutcast = shoutcastText.append(EOL).append(getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)})).append(EOL).append(getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)})).append(EOL).append(getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)})).append(EOL).append(getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)})).toString();
                    }
                    // Artist, album and year are blanked so a previous track's tags do not show,
                    // and the dialog opens scrolled to the top.
                    Audio271987.this.trackInfoArtist = "";
                    Audio271987.this.trackInfoAlbum = "";
                    Audio271987.this.trackInfoYear = "";
                    Audio271987.this.trackInfoDescription = item.description;
                    Audio271987.this.trackInfoScrollY = 0;
                    Audio271987.this.showingTrackInfo = true;
                    Audio271987.this.showDialog(2);
                    Audio271987.this.hasNewHtml(item.uri);
                }
            });
        }
    }

    /** The fetch is over: its task and pending item are dropped, as showTrackInfo does. */
    void clearTrackInfo() {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
    }

    /** The track info dialog opens at its top with the new fields. */
    void updateTrackInfoViews() {
        this.trackInfoScrollY = 0;
    }

    /** onPrepareDialog fills the dialog's views when it shows, so there is nothing to refresh before. */
    void refreshTrackInfoViews() {
    }

    /**
     * Sets the shuffle mode on the activity's and the service's playlists, repaints the indicator,
     * stores the mode as "PLAYLIST_MODE" and toasts the message when one is given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String messageToShow) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Switching to shuffle reshuffles the activity list each time; switching to
                // sequential only changes the mode field here.
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service list is shuffled only when its order differs from the activity's, so
            // when both share one object, as after onServiceConnected adopts it, that object is
            // not shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Same preference file that getPlaylistMode and getRepeatMode read; commit writes
        // synchronously, so a read right after sees the new value.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev662530.app754365.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (messageToShow != null && messageToShow.length() > 0) {
            showToast(messageToShow);
        }
    }

    /**
     * SHUFFLE only switches to the active tint and keeps the current drawable; the other modes
     * reset the drawable and use the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    shuffleButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain icon, both in the active tint;
     * OFF and any other value show the plain icon in the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Applies the repeat mode to the service and to the activity's playlist, repaints the
     * indicator, stores it as "REPEAT_MODE" and toasts the message when given; the options menu
     * passes null and so shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String messageToShow) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev662530.app754365.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (messageToShow != null && messageToShow.length() > 0) {
            showToast(messageToShow);
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by which; dismissing the dialog
     * with back goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only while playing and when the service plays this activity's
     * playlist; otherwise play shows.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty uri and an existing file at the path the
     * service gives for it.
     */
    private boolean isCached(String uri) {
        return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getFilePath(uri)).exists();
    }

    /**
     * True for any non-null uri other than lastBadHtml; while lastBadHtml is null every non-null
     * uri passes.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Write-settings step for Android M and later. The request is stored, and after confirmation
     * the system screen for this package opens under request code 50, which onActivityResult
     * watches to go on to the storage step.
     */
    private void requestWriteSettingsThen(final int requestCode, final int position) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestType = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev662530.app754365"));
                        Audio271987.this.startActivityForResult(intent, 50);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio271987.this.pendingRequestCode = -1;
                        Audio271987.this.pendingRequestType = -1;
                        return;
                    default:
                        Audio271987.this.pendingRequestCode = -1;
                        Audio271987.this.pendingRequestType = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio271987.this.pendingRequestCode = -1;
                Audio271987.this.pendingRequestType = -1;
            }
        });
    }

    // Hands the loaded playlist to the service, keeping the track the service is on if it plays the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing until the service is bound and a playlist is given.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // When the service's list differs from the activity's, it must be the same
                // playlist as newPlaylist or the service is left alone. The current index then
                // carries over: the service's own index if it still points at the item being
                // played, else that item's place in newPlaylist by indexOf, then by uri. For
                // example, the playing item at 4 in the old list and 2 in the new one gives 2; no
                // match gives -1, and an invalid index leaves newPlaylist's index unchanged.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state so its rows draw that state.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // Reached when the service has no playlist, when its list matches the activity's, or
            // when it is the same playlist; the service then works from the new list.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty messages are dropped.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Derives both tints and paints the control bar. pendingColor -1 means take the text color of
     * the toolbar_theme attribute; any other value becomes the active tint directly. The inactive
     * tint is that theme's secondary text color against the active tint, or the active tint itself
     * when the attribute resolves to 0.
     */
    private void applyToolbarColors(int pendingColor) {
        int themeId;
        // With -1 and no toolbar_theme attribute, the active tint keeps its previous value.
        if (pendingColor == -1) {
            themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.activeTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            this.activeTint = pendingColor;
        }
        this.inactiveTint = this.activeTint;
        themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.inactiveTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), this.activeTint);
        }
        // Play, pause, previous, next, title and both times take the active tint; shuffle and
        // repeat start with the inactive one until their indicators repaint.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.activeTint);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.activeTint);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.activeTint);
        }
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, valid position, not a
     * live stream, and a phone radio for ringtones (TYPE_RINGTONE). The write itself is left to
     * SetRingtoneService, with the item, folder and type as extras.
     */
    private void setAsSound(int position, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem track;
                if (this.playlist.isValidIndex(position)) {
                    track = this.playlist.getItem(position);
                } else {
                    track = null;
                }
                if (track != null) {
                    if (track.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneService = new Intent(this, SetRingtoneService.class);
                        setRingtoneService.putExtra("com.mivorio.dev662530.app754365.SetRingtoneService.AUDIO_ITEM", track);
                        setRingtoneService.putExtra("com.mivorio.dev662530.app754365.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        setRingtoneService.putExtra("com.mivorio.dev662530.app754365.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneService);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the label up once and keeps it; a missing view is ignored.
     */
    private void setTotalTime(String timeString) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeString);
        }
    }

    /**
     * Plays the track at index. The playlist cursor moves first; then, when the adapter has a row
     * there and the service is known, the playlist goes to the service with a play intent carrying
     * TRACK_INDEX. A missing row or service leaves only the cursor moved.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        Object track = adapter != null ? adapter.getItem(index) : null;
        if (track != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev662530.app754365.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next updateSeekBar reload the title from
            // the service, since it sets the title only while titleView is null.
            this.titleView = null;
            // If not yet bound, it binds with the same intent and lets onServiceConnected refresh
            // the bar; otherwise the bar is refreshed now.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    private void setCurrentTime(String timeString) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeString);
        }
    }

    /**
     * Gives "audio_event", the lowercased type name with a suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the types TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are valid; anything else
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Records the text in statusText even when the label view is missing, so it can still be saved
     * and compared later.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from resource arrays through the manager service. An empty playlist
     * with the key, stored modes and class name becomes the manager's current one, and the EXPAND
     * intent names the file, title, description and type arrays and asks for a save afterwards.
     * The manager answers with EXPANDED or ERROR, and the refresh progress shows until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev662530.app754365.Audio271987.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio271987_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio271987/playlist_754365_662530_271987";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio271987_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILES_RES_ID", R.array.Audio271987_track_files);
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio271987_track_titles);
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio271987_track_descriptions);
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio271987_track_types);
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", "Audio271987_playlist.json");
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Binds the playlist to the list. The first call creates the adapter with this activity as all
     * three listeners; later calls only swap the playlist. The scroll position saved as
     * "listIndex" is then restored.
     */
    private void refreshList() {
        RecyclerView recyclerView = this.recyclerView;
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio271987));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int topIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(topIndex);
                }
            }
            // A pending refresh starts track 0 only when the service is stopped, or paused on
            // another playlist; either way it is consumed.
            if (this.pendingRefresh && this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                this.pendingRefresh = false;
            }
        }
    }

    /**
     * The stored name is used first, with OFF when the key is absent; a stored name that is not a
     * RepeatMode constant makes valueOf throw. The playlist, then the service, then OFF are used
     * only when preferences yielded no mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev662530.app754365.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for "PLAYLIST_MODE", with SEQUENTIAL as the default and final
     * fallback.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev662530.app754365.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row as "listIndex", 0 when no row is fully visible, plus the
     * playlist's playback state and current index. onPause and the refresh action call it, and
     * refreshList reads listIndex back.
     */
    private void savePosition() {
        if (this.layoutManager != null) {
            int topIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topIndex == RecyclerView.NO_POSITION) {
                topIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound, the activity has a playlist and the service holds the
     * same playlist. Controls and broadcasts use it to choose between driving the service and
     * moving the local cursor.
     */
    private boolean isPlayingPlaylist() {
        if (this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
            return false;
        }
        return true;
    }

    /**
     * Before Android M no runtime grant exists, so writing settings counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Forces the label visible, since the blinker may stop on its hidden phase; nothing happens
     * until the label view has been found.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing TelephonyManager counts as a phone. PHONE_TYPE_NONE means no phone radio.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService("phone");
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expanding the refresh item's action view shows progress; without a menu yet the request is
     * remembered for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
            return;
        }
        this.startProgressWhenReady = true;
    }

    /**
     * Also clears any remembered request, so a menu built later does not show progress.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Bar and label go back to zero, looking the bar up first if onStop dropped it.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Refreshes the bar from the service, finding the bar anew on each call since onStop drops the
     * reference. The bar is disabled unless the service plays this playlist; otherwise its max
     * becomes the duration, position and total labels are set with -1 shown as 0:00, and the
     * one-second poll starts while playing.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingPlaylist()) {
                this.seekBar.setEnabled(false);
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is pulled only when no title view is cached, as after playTrack or
                // onStop.
                if (this.titleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                position = this.audioService.getDuration();
                if (position != -1) {
                    setTotalTime(TimeFormatter.format(position));
                } else {
                    setTotalTime("0:00");
                }
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // Only user drags seek, and only while the service plays this playlist; with a bound
            // service the label follows the thumb either way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (Audio271987.this.audioService != null) {
                            if (Audio271987.this.isPlayingPlaylist()) {
                                Audio271987.this.audioService.seekTo(progress);
                            }
                            Audio271987.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // Buttons follow the service's playing flag.
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Asks the manager to save the activity's playlist to "Audio271987_playlist.json"; the
     * playlist goes through the manager's static holder, which is set before the intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev662530.app754365.Audio271987.PlaylistManager.action.SAVE", null, this, Audio271987_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", "Audio271987_playlist.json");
        Audio271987_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Does nothing when there is no blinker.
     */
    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Both indicators follow the stored modes rather than the playlist fields.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public void onTrackClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Group ids name the action and item ids carry the row position, which onContextItemSelected
     * decodes. Track info (group 6) is offered only for a non-null item, the ringtone entry also
     * needs a phone radio, and the sound and share entries need their enabled flags.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio271987_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability is decided by the shared static helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen. Its result code is ignored and
     * canWriteSettings is checked again; on a grant a stored request goes on to the storage step,
     * otherwise it is dropped. super runs for every code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRequestType != -1) {
                    requestStorageAndSetSound(this.pendingRequestCode, this.pendingRequestType);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Control bar clicks; a null view is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        Intent intent;
        switch (v.getId()) {
            // Play hands the playlist to the service and starts at the playlist's current index,
            // or 0 with no playlist, with PLAYER_TYPE 0.
            case R.id.play:
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev662530.app754365.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev662530.app754365.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
                return;
            // Pause and stop are sent to the service as intents and do nothing before it is bound.
            case R.id.pause:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return;
                }
                return;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return;
                }
                return;
            // When the service plays this playlist it moves to the previous track; otherwise the
            // local cursor steps back and the rows redraw to show it.
            case R.id.prev:
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    return;
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            // Next mirrors previous, advancing the local cursor as a manual advance when the
            // service is playing something else or nothing.
            case R.id.next:
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
            case R.id.indicator_shuffle:
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
            // Cycles the stored repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting
            // each step.
            case R.id.indicator_repeat:
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    /**
     * Runs a context menu action: the item id is the row position and the group id the action. An
     * id of -1 and unknown groups go to super; all other groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem track;
        Intent intent;
        switch (item.getGroupId()) {
            // Sound groups 1 to 3 first need the write-settings grant on Android M and later, then
            // external storage; each step stores the request so it can continue after the system
            // screen or prompt.
            case 1:
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(1, position);
                    } else {
                        requestWriteSettingsThen(1, position);
                    }
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(2, position);
                    } else {
                        requestWriteSettingsThen(2, position);
                    }
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(3, position);
                    } else {
                        requestWriteSettingsThen(3, position);
                    }
                }
                break;
            // Share sends the track's now-playing text as plain text, with the resolved fallback
            // when it comes out empty.
            case 4:
                if (this.shareEnabled) {
                    intent = null;
                    if (this.playlist != null) {
                        track = this.playlist.getItem(position);
                        if (track != null) {
                            String text = buildNowPlayingText(track);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, new Object[]{ActivityIdResolver.resolve(this, this.fallbackColor)});
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Track info stores the item and opens progress dialog 3; onPrepareDialog(3) then
            // starts the fetch.
            case 6:
                if (this.playlist != null) {
                    track = this.playlist.getItem(position);
                    if (track != null) {
                        track.type.isLive();
                        this.pendingTrackInfoItem = track;
                        showDialog(3);
                    }
                }
                break;
            // Groups 11 and 12 download a downloadable, non-live track, 11 with autoplay and 12
            // without, through the bound cache service or, when it is unbound, through a DOWNLOAD
            // intent.
            case 11:
                if (this.playlist != null) {
                    track = this.playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLive()) {
                        if (this.cacheService != null) {
                            this.cacheService.download(track.uri, false, true);
                        } else {
                            intent = new Intent("com.mivorio.dev662530.app754365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev662530.app754365.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev662530.app754365.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    track = this.playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLive()) {
                        if (this.cacheService != null) {
                            this.cacheService.download(track.uri, false, false);
                            break;
                        }
                        intent = new Intent("com.mivorio.dev662530.app754365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev662530.app754365.extra.FROM_URI", track.uri);
                        intent.putExtra("com.mivorio.dev662530.app754365.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                break;
            // Cancel needs a bound cache service; without one it does nothing.
            case 13:
                if (this.playlist != null && this.cacheService != null) {
                    track = this.playlist.getItem(position);
                    if (track != null) {
                        this.cacheService.cancelDownload(track.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the row.
            case 14:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the current track of the playlist the
            // service holds.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // Restart seeks the playing row to 0 and resets its stored progress; for any other row
            // only the stored progress resets, which needs the cache service. The rows redraw when
            // anything changed.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean refresh;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(position), 0);
                        }
                        refresh = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getUri(position), 0);
                        refresh = true;
                    } else {
                        refresh = false;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file through the bound service, or with a DELETE intent when it
            // is unbound.
            case 19:
                if (this.playlist != null) {
                    track = this.playlist.getItem(position);
                    if (track != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCachedFile(track.uri);
                            break;
                        }
                        intent = new Intent("com.mivorio.dev662530.app754365.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev662530.app754365.extra.FROM_URI", track.uri);
                        startService(intent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the screen: inflates the control bar, wires the buttons, sets up the list, restores
     * dialog and title state, then gets a playlist from the manager or straight from resources,
     * and finally sets the volume stream, ads and tints.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio271987_activity_title);
        // The controls bar is inflated from a ViewStub. An inflated id of View.NO_ID keeps the id
        // from the inflated layout.
        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.music_controls);
            musicStub.setInflatedId(View.NO_ID);
            if (musicStub.inflate() == null) {
                musicStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The layout must contain the recycler view; setHasFixedSize tells it that row changes do
        // not change its own size.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean savedStateFound;
        if (savedInstanceState != null) {
            // savedStateFound is true when a track info fetch was in flight or the info dialog was
            // open; loadPlaylist then gets 0 as its maximum age.
            boolean wasShowingTrackInfo = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            savedStateFound = this.pendingTrackInfoItem != null ? true : wasShowingTrackInfo;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            savedStateFound = false;
        }
        this.pendingRefresh = false;
        // When the manager is already loading or expanding, no new request is sent; its broadcast
        // installs the playlist later.
        if (!Audio271987_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio271987_track_types, R.array.Audio271987_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A saved playlist up to a day old is reused unless track info is being restored.
                loadPlaylist(!this.showingTrackInfo && !savedStateFound ? 86400000L : 0L);
            } else {
                // Lists that need no expansion are built at once from the four resource arrays
                // with the stored modes.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio271987/playlist_754365_662530_271987";
                Playlist.PlaylistExpander tracksBuilder = builder.withTracks(this, R.array.Audio271987_track_files, R.array.Audio271987_track_titles, R.array.Audio271987_track_descriptions, R.array.Audio271987_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaylistMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.className = getClass().getName();
                this.playlist = tracksBuilder.build();
                refreshList();
            }
        } else {
            // On a fresh start while the manager is busy, the expandable flag is computed here
            // since no saved state supplies it; during an expansion the progress shows at once.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio271987_track_types, R.array.Audio271987_track_files);
            }
            if (Audio271987_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // The volume keys change media volume here.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // A missing display leaves the rotation at -1.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 takes the tints from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Creates dialog 2, the track info dialog over trackInfoView, and dialog 3, an indeterminate
     * progress dialog. OK or cancel on dialog 2 clears showingTrackInfo; cancelling dialog 3
     * cancels the running fetch and removes the dialog so the next showDialog(3) builds a fresh
     * one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info).setView(this.trackInfoView).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio271987.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio271987.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio271987.this.trackInfoTask != null) {
                            Audio271987.this.trackInfoTask.cancel(true);
                            Audio271987.this.trackInfoTask = null;
                            Audio271987.this.pendingTrackInfoItem = null;
                            Audio271987.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share becomes an always-shown action with its icon when shareInMenu is set and is removed
     * otherwise. The refresh item is kept and captured only when needRefreshAction is set, and a
     * progress request made earlier is replayed now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareInMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Stops blinking, cancels any running fetch and drops the service reference; unbinding is done
     * in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (blinker != null) {
            blinker.stop();
        }
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
    }

    /**
     * goto_current_track only reports no_current_track. Repeat items count as handled only with a
     * playlist; shuffle items set the mode but leave handled false, so super also receives them.
     * Share prefers the service's now-playing text, then the playlist's current item, then the
     * fallback.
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
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                handled = this.playlist != null;
                if (handled) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                handled = this.playlist != null;
                if (handled) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                break;
            case R.id.repeat_mode_all:
                handled = this.playlist != null;
                if (handled) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.share:
                String trackInfo = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    // The service's text counts unless it is empty or the no_track string; a
                    // remote track appends its uri after a space.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackInfo = getString(R.string.listening_to, new Object[]{title});
                    }
                    AudioItem track = this.audioService.getCurrentItem();
                    if (track != null && track.isRemote()) {
                        if (trackInfo.length() > 0) {
                            trackInfo = trackInfo + " ";
                        }
                        trackInfo = trackInfo + track.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    trackInfo = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                if (trackInfo.length() == 0) {
                    trackInfo = getString(R.string.listening_to, new Object[]{ActivityIdResolver.resolve(this, this.fallbackColor)});
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", trackInfo);
                startActivity(shareIntent);
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves list position and playlist state each time the activity pauses.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        this.retainingInstance = false;
    }

    /**
     * Fills dialogs just before they show. For dialog 2 each section is shown with its heading and
     * rule when its text is non-empty and hidden otherwise; for dialog 3 the fetch for
     * pendingTrackInfoItem starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        boolean hasText = true;
        super.onPrepareDialog(id, dialog);
        TextView textView;
        TextView text;
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows track_has_no_title instead.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        textView.setText(this.trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View hr = this.trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (hr != null) {
                        hr.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (hr != null) {
                        hr.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                hr = this.trackInfoView.findViewById(R.id.album_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (hr != null) {
                        hr.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (hr != null) {
                        hr.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                hr = this.trackInfoView.findViewById(R.id.year_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (hr != null) {
                        hr.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (hr != null) {
                        hr.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                hr = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (hr != null) {
                        hr.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (hr != null) {
                        hr.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                View descHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    hasText = false;
                }
                if (hasText) {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.VISIBLE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.VISIBLE);
                    }
                    if (descText != null) {
                        descText.setText(this.trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio271987.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.GONE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }
                    if (descText != null) {
                        descText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live items fetch stream metadata unless hasNewHtml rejects the uri, in which case an
            // empty info shows at once; other items read tags from the asset or from the file.
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLive()) {
                    if (hasNewHtml(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        MetadataFetchTask.ResultListener callback = new Audio271987_MetadataResultListener(this, item);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                        this.trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    this.pendingTrackInfoItem = item;
                    TrackInfoListener callback = new Audio271987_TrackInfoListener(this, item);
                    // Asset tracks are opened from the assets folder, prefixed with the playlist
                    // folder when one is set. For example, folder "songs" and uri "a.mp3" give
                    // "songs/a.mp3". Other tracks are read from their uri. Both tasks report the
                    // file's tags to the same listener.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        this.trackInfoTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            // openFd throws an IOException when the asset cannot be opened as a
                            // descriptor, for example when it is stored compressed; the fallback
                            // then shows a dialog with only title and description.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            // The fallback is posted so removing dialog 3 and showing dialog 2
                            // happen after this prepare call returns.
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio271987.this.removeDialog(3);
                                        Audio271987.this.trackInfoTitle = item.title;
                                        Audio271987.this.trackInfoArtist = "";
                                        Audio271987.this.trackInfoAlbum = "";
                                        Audio271987.this.trackInfoYear = "";
                                        Audio271987.this.trackInfoShoutcast = "";
                                        Audio271987.this.trackInfoDescription = item.description;
                                        Audio271987.this.trackInfoScrollY = 0;
                                        Audio271987.this.showingTrackInfo = true;
                                        Audio271987.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        FileMetadataTask fileTask = new FileMetadataTask(callback);
                        this.trackInfoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else if (this.handler != null) {
                // With no pending item the progress dialog is removed through a post, after this
                // prepare call returns.
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio271987.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu radio items that match the stored shuffle and repeat modes before the
     * menu shows.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem playlistMenuItem = menu.findItem(R.id.shuffle_mode);
        if (playlistMenuItem != null) {
            SubMenu playlistMenu = playlistMenuItem.getSubMenu();
            if (playlistMenu != null) {
                MenuItem menuItem = playlistMenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                int menuItemId;
                MenuItem menuItem;
                switch (getRepeatMode()) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }
                menuItem = repeatMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A grant needs a non-empty result whose first entry is PERMISSION_GRANTED; an empty array
     * means the prompt was interrupted. The pending fields are cleared for every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRequestType = -1;
    }

    /**
     * Only expandable playlists are refreshed: manager status EXPANDED triggers a new expansion
     * and SAVED a load that accepts a file up to a day old. Ads resume on the same path.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
            PlaylistStatus playlistStatus = Audio271987_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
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
     * Marks that an instance is being retained; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves under the keys onCreate reads back. The scroll offset is read from the live view only
     * while the info dialog is showing; otherwise TrackInfoScrollY is not written and onCreate
     * falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollview = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                this.trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player and registers the three receivers. The null checks keep each receiver
     * registered once, and onStop nulls them so the next start registers them again; updateSeekBar
     * then draws what the service state allows.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getDefaultPlayMode(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // The bind intent carries the START action and PLAYER_TYPE 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.mivorio.dev662530.app754365.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev662530.app754365.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        IntentFilter filter;
        if (this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev662530.app754365.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev662530.app754365.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev662530.app754365.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev662530.app754365.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev662530.app754365.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev662530.app754365.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev662530.app754365.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev662530.app754365.Audio271987.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev662530.app754365.Audio271987.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev662530.app754365.Audio271987.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev662530.app754365.Audio271987.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev662530.app754365.Audio271987.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                registerReceiver(this.playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding; the cache task is cancelled, the player unbound, receivers unregistered, cached
     * views dropped and refresh progress hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio271987_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheStateTask != null) {
            this.cacheStateTask.cancel(true);
            this.cacheStateTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Dropping the views makes the next updateSeekBar and title update look them up again.
        this.titleView = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    /**
     * -1 means no swatch and leaves the bar background as it was; the tints are recomputed from
     * pendingColor either way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int pendingColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout controlsBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsBar != null) {
                controlsBar.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(pendingColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the layout for the base activity to install.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
