/*
 * Runs a music screen: a RecyclerView of tracks from a Playlist, a transport bar with play, pause,
 * previous, next, seek bar, shuffle and repeat indicators, and per-track context menus for track
 * info, sound settings, sharing and cache actions. Playback lives in AudioService, which is bound
 * in onStart and released in onStop. Most commands reach it as intents, and the screen mirrors its
 * state through AudioServiceReceiver only while isPlayingCurrentPlaylist() holds. The playlist is
 * built directly from resource arrays or, when expandable, by Audio271690_PlaylistManager, whose
 * LOADED and EXPANDED broadcasts swap in a new list that attachPlaylistToService hands to the
 * player while keeping its current track. Shuffle and repeat modes persist in a named preferences
 * file, while list position and playback state go to the activity's own preferences.
 */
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

import com.mivorio.dev662530.app754365.Playlist.RepeatMode;
import com.mivorio.dev662530.app754365.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for every transport button and as the PlaylistAdapter's track-click
 * and context-menu listener, so row taps and menu building come back into playTrack and
 * onCreateTrackContextMenu here. The fields below are shared by lifecycle callbacks, both service
 * connections, the receivers and the dialog code.
 */
public class Audio271690 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.PlaylistContextMenuListener {
    /**
     * Set in onCreate; many callbacks call getAdapter() on it directly, so it has to exist before
     * any click, service connection or broadcast is handled.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * True when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only while
     * this is set, and the value survives recreation in the bundle.
     */
    private boolean needRefreshAction;
    /**
     * Deferred request to show the refresh spinner, set when showRefreshIcon runs before the menu
     * item exists; onCreateOptionsMenu replays it once the item is found, and it is saved as
     * StartProgressWhenActionReady.
     */
    private boolean refreshSpinning;
    /**
     * Whether the track resource arrays describe a list that the playlist manager must build; it
     * decides loading in onCreate, saving in onStop and resynchronising in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set while a non-configuration instance is being retained and cleared again in onPause.
     */
    private boolean retainingInstance;
    int fallbackIndex = -1;
    /**
     * Holds the pending sound request type (RINGTONE_REQUEST_CODE, NOTIFICATION_REQUEST_CODE or
     * ALARM_REQUEST_CODE) across the confirm dialogs, the settings screen and the permission
     * result; -1 means none. It is set and reset together with pendingRingtoneType.
     */
    private int permissionRequestCode = -1;
    /**
     * Holds the playlist index of the track waiting to become a sound, or -1; setRingtone receives
     * it as its index argument.
     */
    private int pendingRingtoneType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private static final String EVENT_NAMESPACE = "Audio";
    private static boolean autoStartEnabled = true;
    private static ActivityHelper activityHelper = new ActivityHelper();
    /**
     * Last text given to setTrackTitle, kept even when the view is missing; it is saved in the
     * bundle and compared with the no_track string when playback stops.
     */
    private String statusText;
    /**
     * Named preferences file for the shuffle and repeat mode names; list position and player state
     * go to getPreferences() instead, which is a different file.
     */
    private static final String PREF_NAME = "com.mivorio.dev662530.app754365.AudioActivity";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Keys in the activity's own preferences written by savePlaylistState: first fully visible
     * row, current track index and playback state name.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_PLAYER_STATE = "playerState";
    /**
     * File name given to the playlist manager for every load, save and expand request, so all
     * three work on the same saved list.
     */
    private static final String PLAYLIST_FILE_NAME = "Audio271690_playlist.json";
    /**
     * Passed to requestCache as soon as the cache service connects.
     */
    private static final String CACHE_FILE_NAME = "Audio271690_cache.dat";
    /**
     * Used to build the package: URI that opens this app's page in the system write-settings
     * screen.
     */
    private static final String PACKAGE_NAME = "com.mivorio.dev662530.app754365";

    /**
     * Maximum age in milliseconds sent with a load request: 86,400,000 = 24 × 60 × 60 × 1000, one
     * day. onCreate sends 0 instead while track info is showing or pending.
     */
    private static final long LOAD_DELAY_MILLISECS = 86400000;
    /**
     * Key given to every PlaylistExpander built here, both for direct building and for expansion.
     */
    private static final String KEY_PLAYLIST = "Audio271690/playlist_754365_662530_271690";

    /**
     * Request code for the system write-settings screen; its result comes back in
     * onActivityResult.
     */
    private static final int ACTIVITY_REQUEST_CODE_MEDIA_PERMISSION = 50;
    /**
     * Sound request types. Each one also serves as the runtime-permission request code, so
     * onRequestPermissionsResult switches on the same values to choose the RingtoneManager type.
     */
    private static final int RINGTONE_REQUEST_CODE = 1;
    private static final int NOTIFICATION_REQUEST_CODE = 2;
    private static final int ALARM_REQUEST_CODE = 3;

    /**
     * Context menu group ids. onContextItemSelected switches on the group id to choose the action,
     * while the item id carries the track's playlist index.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;

    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY_NOW = 14;
    private static final int CONTEXT_MENU_PLAY_NEXT = 15;
    private static final int CONTEXT_MENU_PAUSE_NOW = 16;
    private static final int CONTEXT_MENU_STOP_NOW = 17;
    private static final int CONTEXT_MENU_SET_POSITION = 18;
    private static final int CONTEXT_MENU_DELETE_FILE = 19;

    /**
     * Managed dialog ids shared by showDialog, onCreateDialog, onPrepareDialog and removeDialog.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;

    /**
     * Interval in milliseconds at which progressUpdater reposts itself while the service is
     * playing.
     */
    private static final int PLAYBACK_POSITION_UPDATE_DELAY = 1000;

    private int toolbarColor;
    /**
     * Taken from the binder in playerConnection and cleared in onDestroy; it is null until the
     * bind completes, so each use checks it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * True between the cache service's connect and disconnect callbacks.
     */
    private boolean cacheServiceBound;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheUpdateTask cacheUpdateTask;
    private AudioCacheService cacheService;

    // track info dialog
    private View trackInfoView;
    /**
     * True while the track info dialog is open; the dialog's OK and cancel listeners clear it, and
     * it survives recreation so the dialog can be filled again.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog; read from the view in onSaveInstanceState, reapplied by
     * a posted scrollTo in onPrepareDialog, and reset to 0 when new info arrives.
     */
    int trackInfoScrollY;
    /**
     * Text for the info dialog's sections; onPrepareDialog hides heading, divider and text for
     * each field that is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is saved as a Parcelable so a recreated activity can
     * restart the fetch when the progress dialog is prepared again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Kept so the progress dialog's cancel listener and onDestroy can cancel a running fetch.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live item's uri by isNewHtml; a live track whose uri equals it gets empty
     * info instead of a network fetch.
     */
    volatile String lastBadHtml;

    /**
     * The list this screen shows. After onServiceConnected adopts the service's list, this can be
     * the same instance the player uses, so changes to its index or modes also reach the player.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheBinding trackInfoLoader;

    /**
     * When set, the next service connection or refreshPlaylistView call starts track 0 and clears
     * the flag.
     */
    private boolean refreshPending;
    /**
     * View references looked up lazily; onStop clears seekBar and trackTitleView so that fresh
     * lookups happen after a restart.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast reused by showToast and the asset-error path.
     */
    private Toast toast = null;

    /**
     * Tints for active and inactive controls. applyThemeColors replaces both; this starting value
     * stays in activeColor only when no swatch is given and the toolbar theme attribute resolves
     * to 0.
     */
    private int activeColor = -1 ^ 0x20000000;
    private int inactiveColor = -1 ^ 0x20000000;

    /**
     * True from onServiceConnected until unbind or disconnect.
     */
    private boolean playerBound = false;
    /**
     * Set when a bind is started and cleared on unbind, so onStart does not bind a second time
     * while a connection is still pending.
     */
    private boolean bindRequested = false;
    /**
     * Each flag gates both adding its context menu entry and acting on it when chosen.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = false;
    /**
     * Decides in onCreateOptionsMenu whether the share item is shown as an action or removed.
     */
    private boolean shareButtonVisible = false;
    /**
     * Toggled by progressBlinker on each tick.
     */
    private boolean blinkOn = false;
    /**
     * Created on the activity's main thread, so runnables posted to it touch views and dialogs on
     * that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Binding callbacks for the audio service. The binder is expected to be a ServiceBinder whose
     * serviceRef holds the AudioService.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The ServiceBinder's serviceRef yields the AudioService instance.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            playerBound = true;
            // Refreshes the controls now that the service is known; the bar stays disabled unless
            // the service already plays this list.
            updateSeekBar();
            // A service that is already paused makes the elapsed time blink right away.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                progressBlinkerStart();
            }
            // Reconciles the two playlists. An empty service takes ours without autoplay. A
            // service already on the same list keeps its own instance, which this activity and its
            // adapter then share so index and state stay in step. A different non-empty list in
            // the service is left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // A pending refresh starts track 0 once the service can take it.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Indicators show the stored modes, which may differ from the service's list.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService still holds its last reference until
            // onDestroy.
            playerBound = false;
        }

    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // Same ServiceBinder pattern as the player connection, after which the cache file name
            // is passed to requestCache.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.requestCache(CACHE_FILE_NAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            // The loader depends on the cache service, so it is dropped with the connection.
            trackInfoLoader = null;
        }

    };

    /**
     * Called on pause, so the elapsed time flashes while playback is held.
     */
    private void progressBlinkerStart() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    /**
     * Each run flips the elapsed-time view between visible and invisible. Callers that stop the
     * blinker set the view VISIBLE again so it does not stay hidden.
     */
    private Blinker progressBlinker = new Blinker(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service position every PLAYBACK_POSITION_UPDATE_DELAY ms and reposts itself only
     * while isPlaying() holds, so the chain ends by itself on pause or stop; updateSeekBar starts
     * it.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the service reports none, and the text falls back to
                // 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, PLAYBACK_POSITION_UPDATE_DELAY);
                }
            }
        }
    };

    /**
     * Builds the share text for a track. It takes the title, then the non-empty artist, album and
     * year, comma-separated in parentheses, then the uri for remote items. For example, title
     * Song, artist Band, no album and year 1999 give Song (Band, 1999). Without a title the uri is
     * used alone, and a null item gives an empty label. The result is wrapped in the listening_to
     * string.
     */
    private String getNowPlayingLabel(AudioItem item) {
        String label = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            label = item.title;
            if (hasArtist || hasAlbum || hasYear) {
                label += " (";
                if (hasArtist) {
                    label += artist;
                    if (hasAlbum) {
                        label += ", " + album;
                    }
                    if (hasYear) {
                        label += ", " + year;
                    }
                }
                else if (hasAlbum) {
                    label += album;
                    if (hasYear) {
                        label += ", " + year;
                    }
                }
                else if (hasYear) {
                    label += year;
                }
                label += ")";
            }
            // A remote item appends its uri after a space, e.g. Song (Band, 1999) followed by the
            // stream address.
            if (item.isRemote()) {
                if (label.length() > 0) {
                    label += " ";
                }
                label += item.uri;
            }
        }
        else if (item != null && item.uri != null && item.uri.length() > 0) {
            label = item.uri;
        }
        return getString(R.string.listening_to, label);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ACTIVITY_REQUEST_CODE_MEDIA_PERMISSION:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && pendingRingtoneType != -1) {
                        handleStoragePermission(permissionRequestCode, pendingRingtoneType);
                    }
                }
                else {
                    permissionRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Lower-cases the namespace and appends a suffix, so Audio becomes audio_event.
     */
    private static String getAnalyticsEventName() {
        return EVENT_NAMESPACE.toLowerCase() + "_event";
    }

    /**
     * Second permission step for sound actions. type is one of the sound request types and index
     * the track's playlist index. Both are stored first because the rationale dialog and the
     * permission result arrive later. Without WRITE_EXTERNAL_STORAGE it requests that permission,
     * using type as the request code. With the permission, setRingtone runs at once and the pair
     * is reset.
     */
    private void handleStoragePermission(int type, final int index) {
        permissionRequestCode = type;
        pendingRingtoneType = index;
        int permissionCheck = ContextCompat.checkSelfPermission(Audio271690.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, the user confirms first. OK requests the
            // permission with the stored type, while Cancel or back clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the field rather than the parameter, since this runs after
                                // the method has returned.
                                ActivityCompat.requestPermissions(Audio271690.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                }
                );
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // Maps the request type to the RingtoneManager sound type for the same track.
            switch (type) {
                case RINGTONE_REQUEST_CODE:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_REQUEST_CODE:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_REQUEST_CODE:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The request is complete, so the next tap starts over.
            permissionRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file with maxAge in
     * milliseconds. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver, and the second leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev662530.app754365.Audio271690.PlaylistManager.action.LOAD",
                null,
                this,
                Audio271690_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Background pass that brings the cache service's per-track flags in line with files on disk
     * and with what the player is doing. It returns whether anything changed, so onPostExecute
     * refreshes the rows once. All access goes through the activity field, which must be set
     * before execute.
     */
    final class CacheUpdateTask extends AsyncTask<Object, Void, Boolean> {

        Audio271690 activity;

        @Override
        protected final Boolean doInBackground(Object args[]) {
            // Becomes true whenever a flag or status is written, and decides whether the rows are
            // redrawn.
            boolean dirty = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Both settings are read once per pass rather than per track.
                boolean keepCompleted = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                AudioItem currentItem = AudioItem.empty();
                boolean currentPlaylist = false;
                // With a player the extra playing-state checks run; without one only the
                // downloaded flags are checked.
                if (activity.audioService != null) {
                    Playlist servicePlaylist = activity.audioService.getPlaylist();
                    // Only a list the service is playing can have a current track below.
                    currentPlaylist = activity.playlist.isSamePlaylist(servicePlaylist);
                    if (currentPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    int size = activity.playlist.size();
                    // The loop stops early when the task is cancelled, as onStop does.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            // currentItem is AudioItem.empty() unless the service plays this same
                            // list, so no item counts as current for a foreign list.
                            boolean current = item.isSameTrack(currentItem);
                            // drop the downloaded flag unless the cached file is kept and still present
                            if (activity.cacheService.contains(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                // Example: with caching of completed downloads turned off, every
                                // item marked downloaded is reset and the pass becomes dirty.
                                boolean removeDownload = true;
                                if (cacheItem.downloaded) {
                                    if (keepCompleted) {
                                        if (activity.cacheService != null && key != null
                                                    && key.length() > 0
                                                    && (new File(activity.cacheService.getFilePath(key))).exists())
                                        {
                                            removeDownload = false;
                                        }
                                    }
                                    if (removeDownload) {
                                        activity.cacheService.setDownloaded(key, false);
                                        dirty = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a QUEUED track starts downloading without
                                // autoplay; live and non-downloadable items are skipped.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!currentPlaylist || (currentPlaylist && !current)) {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                        dirty = true;
                                    }
                                }
                            }
                            // The current track's status is then taken from the live player:
                            // STREAMING or PLAYING while playing, PAUSED when paused; a stopped
                            // player leaves it as it is.
                            if (currentPlaylist && current) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                        dirty = true;
                                    }
                                    else {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                        dirty = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // No service is bound, so only stale downloaded flags are cleared.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            // drop the downloaded flag unless the cached file is kept and still present
                            if (activity.cacheService.contains(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                boolean removeDownload = true;
                                if (cacheItem.downloaded) {
                                    if (keepCompleted) {
                                        if (activity.cacheService != null && key != null
                                                    && key.length() > 0
                                                    && (new File(activity.cacheService.getFilePath(key))).exists())
                                        {
                                            removeDownload = false;
                                        }
                                    }
                                    if (removeDownload) {
                                        activity.cacheService.setDownloaded(key, false);
                                        dirty = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
            }
            // Boxed result handed to onPostExecute.
            return new Boolean(dirty);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Boolean dirty) {
            // The refresh is skipped when the task was cancelled or nothing changed.
            if (!isCancelled() && dirty && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    @Override
    public void onTrackClick(int index) {
        // Negative indexes are ignored; others play that track through the service.
        if (index >= 0) {
            playTrack(index);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the per-track context menu. Every entry uses its action as the group id and the track
     * index as the item id, which onContextItemSelected reads back. Track info is offered only for
     * a real item. Sound and share entries depend on their enable flags, and the ringtone entry
     * also needs hasTelephony().
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(CONTEXT_MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(CONTEXT_MENU_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio271690_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * @return an array of the name of each parent activity
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the id of the tapped view; taps from views without a case are ignored.
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    // Play hands our playlist to the service, then sends the play action with the
                    // list's current index, or 0 without a playlist, and the player type 0.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev662530.app754365.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev662530.app754365.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // Previous and next go to the service only when it plays this list. Otherwise
                    // they move the local cursor and redraw the rows without starting playback.
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                // Any mode other than SEQUENTIAL counts as on, so the toggle turns it off.
                case R.id.indicator_shuffle: {
                    ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
                // new mode.
                case R.id.indicator_repeat: {
                    RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Returns true for every group handled here; an item id of -1 or an unknown group goes to
        // the superclass.
        boolean result = true;
        final int itemId = menuItem.getItemId();
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                case CONTEXT_MENU_RINGTONE:
                    // Sound entries: if write-settings is already granted (always true below
                    // Android M), go straight to the storage check. Otherwise explain and open the
                    // settings screen first, keeping the type and index for the return.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(RINGTONE_REQUEST_CODE, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, itemId);
                        }
                    }
                    break;
                case CONTEXT_MENU_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(NOTIFICATION_REQUEST_CODE, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(NOTIFICATION_REQUEST_CODE, itemId);
                        }
                    }
                    break;
                case CONTEXT_MENU_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(ALARM_REQUEST_CODE, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(ALARM_REQUEST_CODE, itemId);
                        }
                    }
                    break;
                // Shares the track label as plain text through ACTION_SEND. An empty label falls
                // back to the listening_to text built from ActivityIdResolver, and a missing item
                // or playlist shows a toast instead.
                case CONTEXT_MENU_SHARE: {
                    Intent sendIntent = null;
                    if (shareMenuEnabled) {
                        if (this.playlist != null) {
                            AudioItem selectedItem = playlist.getItem(itemId);
                            if (selectedItem != null) {
                                String statusLabel = getNowPlayingLabel(selectedItem);
                                if (statusLabel.length() == 0) {
                                    statusLabel = getString(R.string.listening_to,
                                            ActivityIdResolver.resolve(this, fallbackIndex));
                                }
                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, statusLabel);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }
                // Stores the item and shows the progress dialog; onPrepareDialog then starts the
                // fetch from pendingTrackInfoItem.
                case CONTEXT_MENU_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            pendingTrackInfoItem = selectedItem;
                            showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                    break;
                }
                // Download entries skip live and non-downloadable items. With the cache service
                // bound the call goes to it directly; otherwise a DOWNLOAD intent starts it with
                // the uri and the autoplay flag, true here and false for the plain download entry.
                case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev662530.app754365.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev662530.app754365.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev662530.app754365.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, false);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev662530.app754365.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev662530.app754365.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev662530.app754365.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; there is no intent fallback.
                case CONTEXT_MENU_CANCEL_DOWNLOAD: {
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }
                // Play now and play next both start the chosen track immediately through
                // playTrack.
                case CONTEXT_MENU_PLAY_NOW: {
                    playTrack(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case CONTEXT_MENU_PLAY_NEXT: {
                    playTrack(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only when the service plays this list and the chosen row is
                // its current track; other rows are ignored.
                case CONTEXT_MENU_PAUSE_NOW: {
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()))
                    {
                        if (playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_STOP_NOW: {
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()))
                    {
                        if (playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // Resets a track's saved progress to 0. For the service's current track in this
                // list it also seeks the player to 0. For other tracks it resets only the cache
                // progress, which needs the cache service. Rows are redrawn only if something was
                // reset.
                case CONTEXT_MENU_SET_POSITION: {
                    if (audioService != null && playlist != null) {
                        boolean refreshList = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemId)) {
                            refreshList = true;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                            refreshList = true;
                        }
                        if (refreshList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached file through the bound service, or through a DELETE intent
                // that starts it.
                case CONTEXT_MENU_DELETE_FILE: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item.uri);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev662530.app754365.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev662530.app754365.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default:
                    result = super.onContextItemSelected(menuItem);
                    break;
            }
        }
        else {
            result = super.onContextItemSelected(menuItem);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The findViewById calls below depend on the layout from setContentView() already being
        // set.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio271690_activity_title);
        // The music controls are inflated from a stub before the buttons are looked up; a failed
        // inflate hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id instead of replacing it.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The same lazy lookups are reused by updatePlayPauseButtons, so a button found here is
        // not looked up again.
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

        final ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        final ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        final ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        final ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // The list and layout manager must exist before state is restored or the playlist is
        // built, since refreshPlaylistView and savePlaylistState use them.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoPending = false;
        // Restores the info dialog data and UI flags written by onSaveInstanceState;
        // trackInfoPending records whether a fetch or an open dialog has to be resumed.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = pendingTrackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared so this screen does not start track 0 on its own when the service connects.
        refreshPending = false;
        // If the manager is not busy with this list, an expandable list is loaded from the saved
        // file and the reply comes later through PlaylistManagerReceiver; any other list is built
        // at once from the four resource arrays. While the manager is busy, only the flags are set
        // and the spinner is shown if it is expanding.
        if (!Audio271690_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio271690_track_types, R.array.Audio271690_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // With track info showing or pending, a max age of 0 replaces the one-day default.
                long staleAge = LOAD_DELAY_MILLISECS;
                if (this.showingTrackInfo || trackInfoPending) {
                    staleAge = 0;
                }
                loadPlaylist(staleAge);
            }
            else {
                // Direct build from the file, title, description and type arrays, with the stored
                // modes and this class name.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = KEY_PLAYLIST;
                builder = builder.withTracks(this, R.array.Audio271690_track_files,
                        R.array.Audio271690_track_titles,
                        R.array.Audio271690_track_descriptions,
                        R.array.Audio271690_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                // The list is ready now, so the adapter is attached right away.
                playlist = builder.build();
                refreshPlaylistView();
            }
        }
        else {
            // A fresh start recomputes the flags; after recreation the restored values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio271690_track_types, R.array.Audio271690_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio271690_PlaylistManager.isExpanding(this)) {
                showRefreshIcon();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 means no swatch yet, so colors come from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs created once per id by showDialog. The info dialog keeps its inflated
        // view in trackInfoView for onPrepareDialog. If the progress dialog is cancelled during a
        // fetch, it cancels the task and removes itself so the next request builds a fresh one.
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Clearing the flag stops onSaveInstanceState and onCreate from
                                // reopening the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case TRACK_INFO_PROGRESS_DIALOG_ID: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item shows as an always-visible action with its icon when enabled, and is
        // removed otherwise.
        if (shareButtonVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            // The refresh item is kept for expandable lists, and a spinner deferred by
            // showRefreshIcon is shown now that the item exists.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshIcon();
            }
        }
        else {
            // Clearing the reference makes show and hide of the spinner no-ops.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // Stops the blinker, cancels any info fetch and drops the service reference; unbinding
        // happens in onStop.
        super.onDestroy();
        if (progressBlinker != null) {
            progressBlinker.stop();
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true, except the shuffle items and a repeat item with no playlist,
        // which return false and also pass to the superclass.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // Saves the scroll position and state, then asks the manager to rebuild the list;
                // the spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                }
                else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                }
                else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                }
                else {
                    result = false;
                }
                break;
            case R.id.share:
                String statusLabel = "";
                // Prefers the service's now-playing text, skipped when it equals the no_track
                // string, and adds the uri for remote items.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        statusLabel = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (statusLabel.length() > 0) {
                            statusLabel += " ";
                        }
                        statusLabel += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track, the playlist's current item is labelled instead.
                    statusLabel = getNowPlayingLabel(playlist.getCurrentItem());
                }
                // When both sources give nothing, the listening_to fallback from
                // ActivityIdResolver is used.
                if (statusLabel.length() == 0) {
                    statusLabel = getString(R.string.listening_to,
                            ActivityIdResolver.resolve(this, fallbackIndex));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, statusLabel);
                startActivity(sendIntent);
                break;
            default:
                result = false;
                break;
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and playback state each time the screen leaves the foreground.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog. For the info dialog it fills each section from the fields; for
        // the progress dialog it starts the fetch that fills them.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // Needs showingTrackInfo set and the view created by onCreateDialog; otherwise the
                // dialog keeps its previous contents.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        }
                        else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutCastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutCastTextView != null) {
                            shoutCastTextView.setText(trackInfoShoutcast);
                            shoutCastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutCastTextView != null) {
                            shoutCastTextView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text is laid out,
                            // because scrolling now would be limited by the old content height.
                            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                final ScrollView captured = scrollView;
                                captured.post(new Runnable() {
                                    public void run() {
                                        captured.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // The progress dialog starts the fetch. Live sources use MetadataFetchTask, assets use
            // AssetInfoTask, and other files use FileMetadataTask. Each listener removes this
            // dialog: TrackMetadataListener through showTrackInfo, TrackInfoDialogListener itself.
            case TRACK_INFO_PROGRESS_DIALOG_ID:
                // Without a pending item nothing is fetched, and the dialog is removed on the next
                // main-thread pass.
                if (pendingTrackInfoItem != null) {
                    final AudioItem capturedItem = pendingTrackInfoItem;
                    // A live item is fetched only if isNewHtml accepts its uri; otherwise the
                    // dialog opens with TrackInfo2.empty().
                    if (capturedItem.type.isLive()) {
                        if (isNewHtml(capturedItem.uri)) {
                            pendingTrackInfoItem = capturedItem;
                            // The task is stored so cancel and onDestroy can stop it, and the
                            // fetch runs on the item's uri.
                            MetadataFetchTask fetchTask = new MetadataFetchTask(new TrackMetadataListener(this, capturedItem));
                            trackInfoTask = fetchTask;
                            fetchTask.execute(new String[] { capturedItem.uri });
                        }
                        else {
                            showTrackInfo(capturedItem, TrackInfo2.empty());
                        }
                    }
                    else {
                        pendingTrackInfoItem = capturedItem;
                        // Asset and file sources share one listener, which reports back to this
                        // activity.
                        TrackInfoListener trackInfoCallback = new TrackInfoDialogListener(this, capturedItem);
                        if (capturedItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(trackInfoCallback);
                            trackInfoTask = assetTask;
                            try {
                                String trackFilename = capturedItem.uri;
                                // The asset path is the folder, a slash and the file when the
                                // playlist has a non-empty folder, e.g. folder tracks and file
                                // a.mp3 give tracks/a.mp3; otherwise the file name is used alone.
                                String folder = playlist != null ? playlist.folder : null;
                                String filePath = folder != null && !"".equals(folder)
                                        ? folder + "/" + trackFilename
                                        : trackFilename;
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filePath);
                                assetTask.execute(new AssetFileDescriptor[] { assetFileDescriptor });
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                                            String message = getString(R.string.error_retrieving_recording_info,
                                                    capturedItem.title);
                                            toast = Toast.makeText(Audio271690.this, message,
                                                    Toast.LENGTH_SHORT);
                                            toast.show();
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            // Other local files are read by path from the item's uri.
                            FileMetadataTask fileTask = new FileMetadataTask(trackInfoCallback);
                            trackInfoTask = fileTask;
                            fileTask.execute(new String[] { capturedItem.uri });
                        }
                    }

                }
                else {
                    // Removal is posted because this runs while showDialog is still showing the
                    // dialog.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored modes each time the menu opens; an
        // unknown repeat mode checks Off.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                int id = getShuffleMode() == ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem menuItem = shuffleModeMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem menuItem = repeatModeMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // requestCode is the sound type passed to requestPermissions; on grant, the matching sound
        // is set for the stored track index.
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Grant or denial, the pending pair is cleared, so a later tap starts over.
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from stopped with an expandable list, the screen resynchronises with the manager:
        // EXPANDED starts a new expansion, SAVED reloads the file with the one-day max age, and
        // other statuses do nothing.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio271690_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(LOAD_DELAY_MILLISECS);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that an instance is being retained; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves everything onCreate reads back, under the same keys. The info dialog's scroll is
        // read from its view only while the dialog is showing; otherwise no scroll is written and
        // onCreate reads 0.
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Refreshes the default player mode each time the screen becomes visible.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // Binds once: bindRequested blocks a second bind before the connection arrives, and onStop
        // clears both flags.
        if (!playerBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev662530.app754365.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev662530.app754365.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; playerConnection receives it.
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered only if onStop has released it, and each registration here
        // is undone in onStop.
        if (audioServiceReceiver == null) {
            // Service broadcasts handled by AudioServiceReceiver, all with the default category.
            IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app754365.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev662530.app754365.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev662530.app754365.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev662530.app754365.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev662530.app754365.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app754365.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev662530.app754365.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            // Manager broadcasts for load, expand, save and error handled by
            // PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app754365.Audio271690.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev662530.app754365.Audio271690.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev662530.app754365.Audio271690.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev662530.app754365.Audio271690.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev662530.app754365.Audio271690.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Syncs the bar with any service that is already bound.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved unless the manager is already saving or expanding it.
        final boolean saved = Audio271690_PlaylistManager.isSavingOrExpanding(this);
        if (playlistExpandable && !saved) {
            savePlaylist();
        }
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        // Unbinding clears bindRequested along with playerBound so the next onStart binds again.
        if (playerBound) {
            unbindService(playerConnection);
            playerBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped and the spinner flag cleared, so onStart and the menu start
        // fresh.
        trackTitleView = null;
        seekBar = null;
        hideRefreshIcon();
    }

    @Override
    protected void onToolbarSwatchReady(final int primaryColor, final int contentColor) {
        // -1 means no swatch color; the controls background is changed only for a real one.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        // A contentColor of -1 makes applyThemeColors fall back to the toolbar theme.
        applyThemeColors(contentColor);
    }

    @Override
    protected void onUserLeaveHint() {};

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * True only when the service is bound and holds a playlist that isSamePlaylist() ours. Transport
     * buttons, the seek bar and the broadcast receiver all gate on this.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isNewHtml(String html) {
        // True for a non-null value different from lastBadHtml, e.g. any uri while lastBadHtml is
        // null.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * SHUFFLE keeps the current icon and tints it active; other modes reset the icon and tint it
     * inactive.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS share the plain repeat icon
     * and differ only by tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener onOkClick,
            DialogInterface.OnCancelListener onCancel)
    {
        // OK and Cancel both go to the same click listener, which tells them apart by button id;
        // back or touch-outside calls onCancel instead.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(prompt)
            .setPositiveButton(android.R.string.ok, onOkClick)
            .setNegativeButton(android.R.string.cancel, onOkClick)
            .setOnCancelListener(onCancel);
        Dialog dialog = builder.create();
        dialog.show();
    }

    private void expandPlaylist() {
        // Starts a background rebuild by the manager. The playlist set as its current one carries
        // only key, source, modes and class name; the tracks come from the four resource array ids
        // in the intent. The manager is also told to save the result to PLAYLIST_FILE_NAME, and
        // the PLAYLIST_EXPANDED handler does not save again.
        Intent intent = new Intent("com.mivorio.dev662530.app754365.Audio271690.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio271690_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = KEY_PLAYLIST;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio271690_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILES_RES_ID", R.array.Audio271690_track_files);
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio271690_track_titles);
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio271690_track_descriptions);
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio271690_track_types);
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
        showRefreshIcon();
    }

    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Task state is cleared at once; the dialog work is posted to the main-thread handler.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    String lineSeparator = System.getProperty("line.separator");
                    // info is used unless it is null or is the TrackInfo2.empty() instance itself.
                    if (info != null && info != TrackInfo2.empty()) {
                        String description = info.getSongTitle();
                        // A non-empty song title follows a blank line, e.g. item title Radio and
                        // song title Tune give Radio, an empty line, then Tune.
                        if (description.length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + description;
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Any non-zero online value reads as online.
                        String status = info.online != 0
                                ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        String currentListeners = getString(
                                R.string.metadata_current_listeners,
                                info.currentListeners,
                                info.uniqueListeners);
                        String peakListeners = getString(
                                R.string.metadata_peak_listeners, info.peakListeners);
                        String maxListeners = getString(
                                R.string.metadata_max_listeners, info.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, info.bitrate);

                        // The stream section has five lines: status, current and unique listeners,
                        // peak, maximum and bitrate.
                        trackInfoShoutcast = status + lineSeparator
                                + currentListeners + lineSeparator
                                + peakListeners + lineSeparator
                                + maxListeners + lineSeparator
                                + bitrate;
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are emptied so onPrepareDialog hides those sections
                    // for live tracks.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Shown after the fields are set, since onPrepareDialog reads them.
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /** The fetch is over: the next track info request starts afresh. */
    void finishTrackInfoRequest() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /** The track info dialog opens at its top with the new fields. */
    void applyTrackInfo() {
        trackInfoScrollY = 0;
    }

    /** onPrepareDialog fills the dialog's views from the fields each time it shows. */
    void refreshTrackInfoState() {
    }

    private void applyThemeColors(int swatchColor) {
        // activeColor comes from the swatch, or from the toolbar theme's text color when
        // swatchColor is -1. inactiveColor is then the theme's secondary text color for that
        // active color, or activeColor itself when no toolbar theme resolves.
        if (swatchColor == -1) {
            final int bundleId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (bundleId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, bundleId));
            }
        }
        else {
            activeColor = swatchColor;
        }
        inactiveColor = activeColor;
        final int bundleId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (bundleId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, bundleId), activeColor);
        }
        // Transport buttons and time texts take the active tint; shuffle and repeat start inactive
        // until their update methods run.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // Records the first fully visible row, or 0 when none is fully visible, such as in an
            // empty list.
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == -1) {
                firstItem = 0;
            }
            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, firstItem);
                    if (playlist != null) {
                        // Playback state name and current index are written only when a playlist
                        // exists.
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns; refreshPlaylistView restores the row.
                    editor.commit();
                }
            }
        }
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The local cursor moves even when nothing is sent to the service.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter's item at that index decides whether playback starts; a missing adapter or
        // item leaves only the cursor moved.
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev662530.app754365.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the view reference makes updateSeekBar take the service's new now-playing
            // text.
            trackTitleView = null;
            // A service reference that is no longer bound is rebound with the same play intent.
            if (!playerBound) {
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    private void hideRefreshIcon() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    private void showRefreshIcon() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else {
            refreshSpinning = true;
        }
    }

    private void updateSeekBar() {
        // Re-reads the seek bar and syncs it with the service. It is enabled only while the
        // service plays this list. Max and progress then come from the service's duration and
        // position, where -1 shows 0:00, the position poll starts if playing, and a new listener
        // replaces any earlier one. Otherwise the bar is disabled and left as is.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached, which
                    // playTrack arranges by clearing it.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(formatTime(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, PLAYBACK_POSITION_UPDATE_DELAY);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    public void onStopTrackingTouch(SeekBar seekBar) {}

                    // Called when the user changes the position using the seekbar
                    public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        // Only user drags are handled, and the player seeks only when it is on
                        // this list; setProgress calls from code pass fromUser false.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(position);
                            }
                            setCurrentTimeText(formatTime(position));
                        }
                    }

                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    private static String formatTime(final int millis) {
        return TimeFormatter.format(millis);
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, final String toastMessage) {
        if (this.playlist != null) {
            // The local list takes the mode first and is reshuffled for SHUFFLE.
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        // The service's list gets the same mode so the player follows it.
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            // The service's list is reshuffled only when it does not have the local one's order. A
            // list in the order already shuffled above is not shuffled a second time.
            if (mode == ShuffleMode.SHUFFLE && (playlist == null || !audioServicePlaylist.hasSameOrder(playlist))) {
                audioServicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // The mode name is persisted, so getShuffleMode returns it on later starts.
        final SharedPreferences preferences = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setRepeatMode(RepeatMode mode, final String toastMessage) {
        if (audioService != null) {
            // Repeat goes to the service and to the local list, then to the indicator and
            // preferences.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        final SharedPreferences preferences = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            // One Toast is reused, so quick repeated changes replace the message instead of
            // queueing several.
            if (toast == null) {
                toast = Toast.makeText(Audio271690.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        final SharedPreferences preferences = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (preferences != null) {
            // The stored name wins, with SEQUENTIAL when absent. valueOf throws if the name
            // matches no constant and never returns null, so the fallbacks below run only when the
            // preferences object is null.
            shuffleMode = ShuffleMode.valueOf(preferences.getString(PREF_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                }
                else {
                    shuffleMode = ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        final SharedPreferences preferences = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (preferences != null) {
            // Same pattern as getShuffleMode: a stored name or OFF, and an unknown name throws.
            repeatMode = RepeatMode.valueOf(preferences.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                }
                else {
                    repeatMode = RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of play and pause is visible: pause only while playing on this list, so a
        // service playing another list keeps play shown.
        boolean fShowPause = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (fShowPause) {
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
            if (fShowPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Receives broadcasts from the audio service as it processes events related to things like player state changes
     * and position changes.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Broadcasts are ignored unless the service is on this list, so another list's player
            // events do not change this screen.
            if (isPlayingCurrentPlaylist()) {

                if ("com.mivorio.dev662530.app754365.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateValue = intent.getStringExtra("com.mivorio.dev662530.app754365.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev662530.app754365.extra.PLAYER_TYPE", 0);
                    // The state extra must name an AudioService.PlaybackState constant; valueOf
                    // throws for null or unknown text.
                    switch (AudioService.PlaybackState.valueOf(stateValue)) {
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Pause shows the play button and makes the elapsed time blink.
                        case Paused:
                            updatePlayPauseButtons(false);
                            progressBlinkerStart();
                            break;
                        case Stopped:
                            // Stop resets the bar and time to 0:00, shows play, stops the blink
                            // and clears the title unless it already reads the no_track text.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Preparing:
                            // Preparing shows the new title and the pause button and resets the
                            // position display.
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                        default:
                            break;
                    }
                    // Every state change redraws the rows so their per-track status follows the
                    // player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev662530.app754365.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra reads as 0.
                        int position = intent.getIntExtra("com.mivorio.dev662530.app754365.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    }
                }
                else if ("com.mivorio.dev662530.app754365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    final String nowPlaying = intent.getStringExtra("com.mivorio.dev662530.app754365.extra.NOW_PLAYING_TEXT");
                    String text;
                    // Empty text shows the no_track string. Non-empty text is still blanked while
                    // the player is stopped and the title is not already no_track, e.g. stopped
                    // with title Song gives an empty title.
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        text = nowPlaying;
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                    else {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitle(text);
                }
                else if ("com.mivorio.dev662530.app754365.broadcast.TRACK_CHANGED".equals(action)) {
                    // nothing to update on a track change
                }
                else if ("com.mivorio.dev662530.app754365.broadcast.ERROR".equals(action)) {
                    final String errorMessage = intent.getStringExtra("com.mivorio.dev662530.app754365.extra.ERROR_MESSAGE");
                    // Errors are shown in the title area.
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Receives the results of the set-ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev662530.app754365.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev662530.app754365.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Receives broadcasts from the playlist manager as it loads, expands and saves the playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev662530.app754365.Audio271690.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced: the service counts as on this list when
                // it has no list or the same one as the old list.
                boolean wasPlayingCurrent = audioService != null && (
                            audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist)
                        );
                // Stored modes override whatever the loaded list carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio271690_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    // The field is replaced before attachPlaylistToService, which compares the
                    // service's list with it.
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saving also makes this the manager's current playlist.
                    savePlaylist();
                    // A service that was on the old list takes the new one.
                    if (wasPlayingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A paused player on this list makes the elapsed time blink again.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        progressBlinkerStart();
                    }
                }
            }
            else if ("com.mivorio.dev662530.app754365.Audio271690.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list, so it is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev662530.app754365.Audio271690.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, without saving, because the expand request
                // already asked the manager to save.
                boolean wasPlayingCurrent = audioService != null && (
                            audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist)
                        );
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio271690_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (wasPlayingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden whether or not a list came back.
                hideRefreshIcon();
            }
            else if ("com.mivorio.dev662530.app754365.Audio271690.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do once the playlist is saved
            }
            else if ("com.mivorio.dev662530.app754365.Audio271690.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must name a PlaylistStatus constant; only an expansion
                    // error changes the screen.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshIcon();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands a newly loaded playlist to the audio service, keeping the track it is currently on.
    private void attachPlaylistToService(Playlist newPlaylist) {
        // Nothing happens without a service or a list; a service with no list simply takes the new
        // one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // Callers assign the new list to the field first, so this compares the service's
                // list with the new one. When they match, the index search is skipped. When they
                // differ and are not even the same playlist, the service keeps its own list and
                // nothing is handed over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's index is trusted only if its item is the one being
                    // played. Otherwise the playing item is looked up in the new list by item,
                    // then by uri. For example, its uri at position 5 makes 5 the new current
                    // index; -1 or an invalid index leaves the new list's index as it was.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the player's playback state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev662530.app754365.Audio271690.PlaylistManager.action.SAVE",
                null,
                this,
                Audio271690_PlaylistManager.class);
        // The manager reads the list from its static current slot, so the slot is set before the
        // SAVE intent starts it.
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Audio271690_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void refreshPlaylistView() {
        if (recyclerView != null) {
            // The first call creates the adapter with this activity as context and as both
            // listeners; later calls swap the list into the existing adapter.
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio271690);
                recyclerView.setAdapter(adapter);
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scrolls to the row stored by savePlaylistState, or 0.
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final int index = prefs.getInt(PREF_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // A pending refresh starts track 0 when the player is stopped, or paused on another
            // list, then clears the flag.
            if (refreshPending && playlist != null && audioService != null) {
                boolean wasPlayingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !wasPlayingCurrent)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    private void requestWriteSettingsPermission(final int index, final int position) {
        // index is the sound request type and position the track index. After confirmation the
        // system screen for granting write-settings opens and returns to onActivityResult;
        // declining clears the pending pair.
        permissionRequestCode = index;
        pendingRingtoneType = position;
        final String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the settings page of this app.
                        intent.setData(Uri.parse("package:" + PACKAGE_NAME));
                        startActivityForResult(intent, ACTIVITY_REQUEST_CODE_MEDIA_PERMISSION);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }

            }
        },
        new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    private void setRingtone(int index, int type) {
        // index is a playlist index and type a RingtoneManager type. The method needs mounted
        // external storage, a playlist and a valid index; each failure shows a toast.
        boolean sdCardAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (sdCardAvailable) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    // Live streams are refused, and so are ringtones on a device without a phone
                    // radio.
                    if (item.type.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getMediaTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        // SetRingtoneService gets the item, the playlist folder and the type; its
                        // result comes back as a broadcast to SetRingtoneReceiver.
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.mivorio.dev662530.app754365.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.mivorio.dev662530.app754365.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.mivorio.dev662530.app754365.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(serviceIntent);
                    }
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
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getMediaTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view lookup is cached after the first success; a missing view makes the call a no-op.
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

    private void setTrackTitle(String text) {
        // The text is recorded even when the view cannot be found, so it can be saved and compared
        // later.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private String getMediaTypeName(int type) {
        String name = null;
        // Only the three RingtoneManager sound types have names; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
        // false.
        final boolean telephonyPresent = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return telephonyPresent;
    }

    private boolean canWriteSettings() {
        // Write-settings is granted at install before Android M (API 23), so older versions return
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }
}
