/*
 * Shows the track list and player controls for one bundled playlist, while a bound AudioService
 * does the actual playback. The playlist comes from one of two places. It is built directly from
 * resource arrays, or it is loaded or expanded by the Audio274338_PlaylistManager service, which
 * reports back through broadcasts that PlaylistManagerReceiver handles. The activity gives that
 * Playlist to AudioService through serviceConnection. It then mirrors the service's state from
 * AudioServiceReceiver broadcasts and from progressUpdater, which polls once a second. Shuffle and
 * repeat modes live in shared preferences and are applied again to both the activity's and the
 * service's playlist. onStart binds and registers the receivers and onStop undoes both, so code
 * that uses the service checks audioService or serviceBound first.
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

public class Audio274338 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.PlaylistContextMenuListener {
    /**
     * A single helper is shared by every instance of this activity; in the shown code it only
     * answers isParentReachable.
     */
    private static MivorioActivity.ActivityHelper sharedHelper = new MivorioActivity.ActivityHelper();

    private static final String AUDIO_TYPE_NAME = "Audio";
    /**
     * Keys for extras put on intents sent to AudioService and SetRingtoneService; Intent extras
     * are looked up by key string, so the receiving side has to use these same strings for a value
     * to arrive.
     */
    private static final String TRACK_INDEX_EXTRA = "com.mivorio.dev662530.app754365.extra.TRACK_INDEX";
    private static final String PLAYER_TYPE_EXTRA = "com.mivorio.dev662530.app754365.extra.PLAYER_TYPE";
    private static final String RINGTONE_TYPE_EXTRA = "com.mivorio.dev662530.app754365.SetRingtoneService.RINGTONE_TYPE";
    private static final String AUDIO_ITEM_EXTRA = "com.mivorio.dev662530.app754365.SetRingtoneService.AUDIO_ITEM";
    private static final String AUDIO_ITEM_FOLDER_EXTRA = "com.mivorio.dev662530.app754365.SetRingtoneService.AUDIO_FOLDER";

    /**
     * Actions AudioServiceReceiver listens for once onStart registers it; the receiver drops them
     * all while the service is not playing this activity's playlist.
     */
    private static final String ACTION_AUDIO_STATE_CHANGED = "com.mivorio.dev662530.app754365.broadcast.STATE_CHANGED";
    private static final String ACTION_AUDIO_ERROR = "com.mivorio.dev662530.app754365.broadcast.ERROR";
    private static final String ACTION_AUDIO_TRACK_CHANGED = "com.mivorio.dev662530.app754365.broadcast.TRACK_CHANGED";
    private static final String ACTION_POSITION_CHANGED = "com.mivorio.dev662530.app754365.broadcast.POSITION_CHANGED";
    private static final String ACTION_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev662530.app754365.broadcast.NOW_PLAYING_TEXT_CHANGED";

    /**
     * Results from SetRingtoneService after setAsSound has started it; SetRingtoneReceiver is
     * registered for both of them.
     */
    private static final String ACTION_RINGTONE_SET = "com.mivorio.dev662530.app754365.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_SET_RINGTONE_ERROR = "com.mivorio.dev662530.app754365.SetRingtoneService.ERROR";

    /**
     * Replies from the playlist manager service to the LOAD, SAVE and EXPAND requests below;
     * PlaylistManagerReceiver turns each one into a playlist swap, a follow-up expand or the end
     * of the refresh animation.
     */
    private static final String ACTION_PLAYLIST_MANAGER_LOADED = "com.mivorio.dev662530.app754365.Audio274338.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_MANAGER_NOT_LOADED = "com.mivorio.dev662530.app754365.Audio274338.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_MANAGER_EXPANDED = "com.mivorio.dev662530.app754365.Audio274338.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_MANAGER_SAVED = "com.mivorio.dev662530.app754365.Audio274338.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_MANAGER_ERROR = "com.mivorio.dev662530.app754365.Audio274338.PlaylistManager.broadcast.ERROR";

    private static final String PLAYLIST_MANAGER_PLAYLIST_FILENAME_EXTRA = "com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_MANAGER_STATUS_EXTRA = "com.mivorio.dev662530.app754365.PlaylistManager.extra.STATUS";

    /**
     * Context menu group ids pick the action, and the menu item id carries the track position.
     * Groups 1 to 3 are also used as permission request codes, so onRequestPermissionsResult can
     * tell which sound type was asked for.
     */
    private static final int TRACK_CONTEXT_MENU_GRP_GET_TRACK_INFO = 6;
    private static final int TRACK_CONTEXT_MENU_GRP_RINGTONE = 1;
    private static final int TRACK_CONTEXT_MENU_GRP_NOTIFICATION_SOUND = 2;
    private static final int TRACK_CONTEXT_MENU_GRP_ALARM_SOUND = 3;
    private static final int TRACK_CONTEXT_MENU_GRP_SHARE_TRACK_INFO = 4;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to continue
     * the ringtone flow.
     */
    private static final int SETTINGS_REQUEST_CODE = 50;

    /**
     * Sound types are RingtoneManager's own constants, so setAsSound can pass them straight to
     * SetRingtoneService and describeSoundType switches on the same values.
     */
    private static final int SOUND_TYPE_RINGTONE = RingtoneManager.TYPE_RINGTONE;
    private static final int SOUND_TYPE_NOTIFICATION = RingtoneManager.TYPE_NOTIFICATION;
    private static final int SOUND_TYPE_ALARM = RingtoneManager.TYPE_ALARM;

    /**
     * File name the playlist manager reads and writes; it goes on every load, save and expand
     * request, so all three work on the same stored playlist.
     */
    private static final String PLAYLIST_MANAGER_PLAYLIST_FILENAME = "Audio274338_playlist.json";
    /**
     * The shuffle and repeat keys live in the named preferences file below, while listIndex is
     * kept in getPreferences, the activity's own file, so the two groups are stored apart.
     */
    private static final String AUDIO_PREFERENCES_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String AUDIO_PREFERENCES_REPEAT_MODE = "REPEAT_MODE";
    private static final String AUDIO_PREFERENCES_LAST_INDEX = "listIndex";
    private static final String AUDIO_SHARED_PREFERENCES_FILE = "com.mivorio.dev662530.app754365.AudioActivity";

    /**
     * Actions sent to Audio274338_PlaylistManager, together with the extras it reads: max age for
     * loads, resource array ids for expansion, and whether to save once expanded.
     */
    private static final String UPDATE_PLAYLIST_ACTION = "com.mivorio.dev662530.app754365.Audio274338.PlaylistManager.action.EXPAND";
    private static final String SAVE_PLAYLIST_ACTION = "com.mivorio.dev662530.app754365.Audio274338.PlaylistManager.action.SAVE";
    private static final String LOAD_PLAYLIST_ACTION = "com.mivorio.dev662530.app754365.Audio274338.PlaylistManager.action.LOAD";
    private static final String UPDATE_PLAYLIST_MAX_AGE_EXTRA = "com.mivorio.dev662530.app754365.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String UPDATE_FILES_RES_EXTRA = "com.mivorio.dev662530.app754365.PlaylistManager.extra.FILES_RES_ID";
    private static final String UPDATE_TITLES_RES_EXTRA = "com.mivorio.dev662530.app754365.PlaylistManager.extra.TITLES_RES_ID";
    private static final String UPDATE_DESCRIPTIONS_RES_EXTRA = "com.mivorio.dev662530.app754365.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String UPDATE_TRACK_TYPES_RES_EXTRA = "com.mivorio.dev662530.app754365.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String UPDATE_SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev662530.app754365.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Extras read from AudioService broadcasts by AudioServiceReceiver: error text, state name,
     * seek position and now-playing text.
     */
    private static final String BROADCAST_MESSAGE_EXTRA = "com.mivorio.dev662530.app754365.extra.ERROR_MESSAGE";
    private static final String BROADCAST_STATE_EXTRA = "com.mivorio.dev662530.app754365.extra.STATE";
    private static final String BROADCAST_POSITION_EXTRA = "com.mivorio.dev662530.app754365.extra.SEEK_POSITION";
    private static final String BROADCAST_NOW_PLAYING_TEXT_EXTRA = "com.mivorio.dev662530.app754365.extra.NOW_PLAYING_TEXT";

    /**
     * Keys for the track info state kept in the saved instance Bundle; onCreate reads back the
     * same keys.
     */
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    /**
     * Managed dialog ids used with showDialog, onCreateDialog, onPrepareDialog and removeDialog.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;
    private static final String STATUS_TEXT = "StatusText";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";

    private static boolean isFirstLaunch = true;
    private int toolbarColor;
    private String statusText;
    /**
     * Set when the service connects and cleared only in onDestroy, so it can still point at the
     * service after onStop has unbound; serviceBound is what tells whether the binding is live.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. onSaveInstanceState writes it out, so after recreation
     * the progress dialog's onPrepareDialog can start the fetch again.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask metadataTask;
    /**
     * Last page string compared by isNewHtml. It is restored from the saved state and declared
     * volatile so fetch callbacks on other threads see the latest value.
     */
    volatile String lastHtml;
    /**
     * True when the playlist resources need expanding by the manager service. It picks the
     * onCreate path, and it decides whether onRestart refreshes and onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or adapter setup starts track 0 and then clears the
     * flag; onCreate resets it to false.
     */
    private boolean refreshOnResume;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation asked for before the options menu existed; onCreateOptionsMenu
     * replays it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is set only on the expandable path and is
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be open; its OK and cancel handlers clear it,
     * and onSaveInstanceState stores it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheBinding trackInfoHolder;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not resolved yet; onCreate fills it from ActivityIdResolver, and the share
     * fallbacks use it.
     */
    int accentColor = -1;
    /**
     * Holds the requested context menu group (not a RingtoneManager type) and its track while a
     * permission dialog or the settings screen is open; -1 in either field means nothing is
     * pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting tint for controls and indicators; applyToolbarColors replaces themeColor and
     * iconColor once a toolbar theme or a toolbar color is known.
     */
    private int themeColor = -536870913;
    private int iconColor = -536870913;
    /**
     * bindRequested stops a second bindService while one is already pending. onStop clears both
     * flags after unbinding, so the next onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean showShareAction = false;
    private boolean blinkOn = false;
    /**
     * Created with the activity, so it posts to the thread that built the activity; the track info
     * callbacks use it to run dialog work there.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Called on connect and disconnect. It syncs the activity's Playlist with the one in
     * AudioService and then refreshes the controls from the service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder has to be a ServiceBinder whose serviceRef holds an AudioService, or
            // these casts throw ClassCastException.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // A service that is already paused when the binding completes gets the blinking time
            // display, the same as a Paused broadcast would give.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // If the service already holds a non-empty copy of this playlist, the activity
                // takes the service's object, so the current index and state are shared. If the
                // service's list is empty, the service gets the activity's. If it holds a
                // different playlist, neither side is changed.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;    // make sure activity and service have same playlist object
                        // startIndex 0 with autoplay off hands the playlist over without starting
                        // playback.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A refresh asked for earlier starts the first track now that the service can take
                // the intent.
                if (refreshOnResume) {
                    playTrackAt(0);
                    refreshOnResume = false;
                }
            }
            // Indicators are driven by the saved preferences, not by the service, so the buttons
            // show the user's last choice.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects, the activity asks it for the named cache file. When it
     * disconnects, the cached track info binding is dropped.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            cacheService.requestCache("Audio274338_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            trackInfoHolder = null;
        }
    };

    /**
     * Each tick flips the current time between visible and invisible to show a paused state. Every
     * non-paused state stops it and sets the view VISIBLE, so the time is not left hidden.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Reads the service position into the seek bar and time text. A position of -1 means there is
     * none yet and shows 0:00. It reposts itself every 1000 ms only while the service is playing,
     * so it stops on pause or stop, and updatePlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Type and title reported for analytics by the base activity; the title comes from the
     * activity title string resource.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio274338_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability of the parent screen is answered by the shared helper for the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Inflates audio_main, the layout that holds the recycler, the music_controls stub and the ad
     * container looked up in onCreate.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the text for sharing a track and always returns it wrapped in the listening_to
     * string. For example, title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
     * A remote item adds a space and its uri. An item with no title uses just its uri, and a null
     * item gives an empty description inside the string.
     */
    private String describeItem(AudioItem item) {
        String itemDescription = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                itemDescription = title;
                // Artist, album and year are joined with ", " inside one pair of parentheses, in
                // that order, skipping the empty ones; with none of the three, no parentheses are
                // added.
                if (hasArtist || hasAlbum || hasYear) {
                    itemDescription += " (";
                    if (hasArtist) {
                        itemDescription += artist;
                        if (hasAlbum) {
                            itemDescription += ", " + album;
                        }
                        if (hasYear) {
                            itemDescription += ", " + year;
                        }
                    } else if (hasAlbum) {
                        itemDescription += album;
                        if (hasYear) {
                            itemDescription += ", " + year;
                        }
                    } else if (hasYear) {
                        itemDescription += year;
                    }
                    itemDescription += ")";
                }
                if (item.isRemote()) {
                    if (itemDescription.length() > 0) {
                        itemDescription += " ";
                    }
                    itemDescription += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    itemDescription = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, itemDescription);
    }

    // requestCode is the context menu group of the requested sound type
    private void ensureStoragePermission(int requestCode, int trackIndex) {
        // The pending fields outlive this call, because the permission answer comes back later in
        // onRequestPermissionsResult or from the rationale dialog.
        pendingRingtoneType = requestCode;
        pendingTrackIndex = trackIndex;

        // Without the storage permission, the user either sees an explanation dialog first or gets
        // the system request straight away. With it, the group is mapped to its sound type at
        // once.
        int permissionResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionResult != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the menu group, so
                                // onRequestPermissionsResult can map the grant back to ringtone,
                                // notification or alarm.
                                ActivityCompat.requestPermissions(Audio274338.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining clears the pending request, so a later grant cannot
                                // act on a stale track.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), dialogClickListener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Groups 1 to 3 map to their RingtoneManager types. Any other code does nothing, but
            // the pending fields are cleared either way.
            switch (requestCode) {
                case TRACK_CONTEXT_MENU_GRP_RINGTONE:
                    setAsSound(trackIndex, SOUND_TYPE_RINGTONE);
                    break;
                case TRACK_CONTEXT_MENU_GRP_NOTIFICATION_SOUND:
                    setAsSound(trackIndex, SOUND_TYPE_NOTIFICATION);
                    break;
                case TRACK_CONTEXT_MENU_GRP_ALARM_SOUND:
                    setAsSound(trackIndex, SOUND_TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager to load the saved playlist file when it is older than maxAgeMillisecs. The
     * answer comes back as a LOADED broadcast, or as NOT_LOADED, which makes the receiver expand
     * the playlist from resources.
     */
    private void loadPlaylistIfStale(long maxAgeMillisecs) {
        Intent intent = new Intent(LOAD_PLAYLIST_ACTION, null, this, Audio274338_PlaylistManager.class);
        intent.putExtra(PLAYLIST_MANAGER_PLAYLIST_FILENAME_EXTRA, PLAYLIST_MANAGER_PLAYLIST_FILENAME);
        intent.putExtra(UPDATE_PLAYLIST_MAX_AGE_EXTRA, maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Fills the track info fields for a live stream and opens the dialog. The task and item are
     * cleared at once, and the UI work is posted to handler, so it runs on the handler's thread
     * even when a background fetch calls this.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    // The check against TrackInfo2.empty() is by reference. That instance, like
                    // null, takes the branch that shows only the item title with no stream block.
                    if (info != null && info != TrackInfo2.empty()) {
                        String newLn = System.getProperty("line.separator");
                        // A non-empty song title is put after a blank line below the station
                        // title: "Station" plus two line separators plus "Artist - Song".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLn + newLn + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Stream block, one line per figure: online or offline (any non-zero
                        // online counts as online), current and unique listeners, peak, maximum,
                        // and bitrate.
                        trackInfoShoutcast = (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                + newLn
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + newLn + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + newLn + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + newLn + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Streams carry no artist, album or year, so those fields are emptied and
                    // onPrepareDialog hides their rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog runs onPrepareDialog, which reads the fields set above, so they
                    // must be filled before this call.
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /** The fetch is over: its task and item are dropped, as showTrackInfo does. */
    void prepareTrackInfoDialog() {
        metadataTask = null;
        pendingTrackItem = null;
    }

    /** The track info dialog opens at its top with the new fields. */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Shuffle on is shown by the theme tint alone, keeping the current drawable. Sequential and
     * any other mode reset the drawable and use the quieter icon tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, updates the
     * indicator, saves the mode and shows the message. Shuffling only happens when switching to
     * SHUFFLE; switching back to SEQUENTIAL only changes the mode field.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String statusMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // When the service holds the very same Playlist object, the shuffle above has already
        // reordered it, and it gets its mode set again here.
        Playlist audioServicePlaylist = audioService == null ? null : audioService.getPlaylist();

        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // only shuffle the service's playlist if it does not hold the same tracks as the activity's
                if (playlist == null || !audioServicePlaylist.hasSameOrder(playlist)) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        // The preference is what loadShuffleMode reads first, so it decides the indicator and menu
        // state later; commit writes it before returning.
        SharedPreferences prefs = getSharedPreferences(AUDIO_SHARED_PREFERENCES_FILE, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString(AUDIO_PREFERENCES_PLAYLIST_MODE, shuffleMode.name());
                prefsEditor.commit();
            }
        }
        // A null or empty message, as the options menu passes, skips the toast.
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * OFF uses the plain repeat icon with the icon tint. ONE_TRACK switches to the repeat-one
     * drawable, and ALL_TRACKS to the plain drawable, both with the theme tint. In the ALL_TRACKS
     * case the second setColorFilter replaces the first, so the theme color shows.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service, then on the activity's playlist and the indicator, then
     * saves it to the preferences that loadRepeatMode reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences(AUDIO_SHARED_PREFERENCES_FILE, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString(AUDIO_PREFERENCES_REPEAT_MODE, repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by which. The cancel listener
     * covers back and outside touches, which press neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, positiveClickListener).setNegativeButton(android.R.string.cancel, positiveClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The pause button is shown only when the service is playing and holds this activity's
     * playlist. If another playlist is playing, the play button stays visible here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null string that differs from lastHtml; a null string gives false.
     */
    private boolean isNewHtml(String htmlString) {
        return htmlString != null && !htmlString.equals(lastHtml);
    }

    /**
     * Asks the user to allow writing system settings. OK opens the system screen for this package,
     * and its result comes back to onActivityResult under SETTINGS_REQUEST_CODE, which goes on to
     * the storage permission step.
     */
    private void ensureWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRingtoneType = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open on this app's own toggle.
                        intent.setData(Uri.parse("package:com.mivorio.dev662530.app754365"));
                        startActivityForResult(intent, SETTINGS_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), dialogClickListener, onCancelListener);
    }

    // keeps the service's playlist in step with a newly loaded copy of the same playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a bound service or a new playlist. A service with no playlist
        // simply receives the new one below.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();

            if (audioPlaylist != null) {
                Playlist.validate();

                // The current track is carried over only when the service holds a different object
                // that is the same playlist as the new one; a different playlist in the service
                // returns early and is left playing.
                if (!audioPlaylist.matches(playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int audioPlaylistIndex = audioPlaylist.getCurrentIndex();

                    // The service's own index is kept when its item is the track being played.
                    // Otherwise the playing item is looked up in the new list by item and then by
                    // uri, and -1 means it was not found.
                    if (audioPlaylistIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(audioPlaylistIndex), audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            audioPlaylistIndex = newPlaylist.indexOf(currentAudioItem);
                            if (audioPlaylistIndex == -1) {
                                audioPlaylistIndex = newPlaylist.indexOfUri(currentAudioItem.uri);
                            }
                        } else {
                            audioPlaylistIndex = -1;
                        }
                    }
                    // An index of -1 or one past the new list's end leaves the new list's own
                    // current index as it is.
                    if (newPlaylist.isValidIndex(audioPlaylistIndex)) {
                        newPlaylist.setCurrentIndex(audioPlaylistIndex);
                    }
                }
                // The new list takes the service's playback state, so the adapter can mark the
                // playing row correctly after the swap.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is created and reused, so rapid messages replace each other instead of queueing
     * up.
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

    /**
     * A toolbarColor of -1 means no explicit color: the theme color then comes from the toolbar
     * theme's text color, if that attribute resolves. The icon color starts as the theme color and
     * becomes the toolbar theme's secondary text color where available. Controls and times get the
     * theme color; the shuffle and repeat indicators get the icon color.
     */
    private void applyToolbarColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            themeColor = toolbarColor;
        }
        iconColor = themeColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
    }

    /**
     * Checks run in this order: external storage mounted, a playlist present, a valid index, the
     * item not a live stream, and telephony present when the type is ringtone. Each failure shows
     * its own toast. Only when all pass is SetRingtoneService started with the item, the playlist
     * folder and the sound type.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, describeSoundType(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soundType == SOUND_TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(AUDIO_ITEM_EXTRA, item);
                        intent.putExtra(AUDIO_ITEM_FOLDER_EXTRA, playlist.folder);
                        intent.putExtra(RINGTONE_TYPE_EXTRA, soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, describeSoundType(soundType)), Toast.LENGTH_LONG).show();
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
     * Position is an index into both the playlist and the adapter. The activity's current index is
     * set first; the service gets the playlist and a play intent only when the row exists and the
     * service reference is set.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter == null ? null : adapter.getItem(position);

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(TRACK_INDEX_EXTRA, position);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi set the title again from the
            // service's now-playing text.
            trackTitleView = null;
            // When not bound, the same play intent is used to bind, and onServiceConnected
            // refreshes the UI. When bound, the refresh happens at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Gives "audio_event".
     */
    private static String getEventName() {
        return AUDIO_TYPE_NAME.toLowerCase() + "_event";
    }

    /**
     * Only the three sound type constants are accepted; any other value throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String describeSoundType(int soundType) {
        String description;
        switch (soundType) {
            case SOUND_TYPE_RINGTONE:
                description = getString(R.string.ringtone);
                break;
            case SOUND_TYPE_NOTIFICATION:
                description = getString(R.string.notification_sound);
                break;
            case SOUND_TYPE_ALARM:
                description = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return description;
    }

    /**
     * statusText keeps the last title so onSaveInstanceState can store it and the receivers can
     * compare it with the no_track string.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Starts a fresh expansion of the playlist from the resource arrays. An empty playlist
     * carrying the key, the saved modes and this class name is handed to the manager through its
     * static setter before the intent goes out. The manager is asked to save once expanded, and
     * the EXPANDED broadcast ends the refresh animation.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(UPDATE_PLAYLIST_ACTION, null, getApplicationContext(), Audio274338_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio274338/playlist_754365_662530_274338";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.className = getClass().getName();
        Audio274338_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra(UPDATE_FILES_RES_EXTRA, R.array.Audio274338_track_files);
        intent.putExtra(UPDATE_TITLES_RES_EXTRA, R.array.Audio274338_track_titles);
        intent.putExtra(UPDATE_DESCRIPTIONS_RES_EXTRA, R.array.Audio274338_track_descriptions);
        intent.putExtra(UPDATE_TRACK_TYPES_RES_EXTRA, R.array.Audio274338_track_types);
        intent.putExtra(PLAYLIST_MANAGER_PLAYLIST_FILENAME_EXTRA, PLAYLIST_MANAGER_PLAYLIST_FILENAME);
        intent.putExtra(UPDATE_SAVE_AFTER_EXPANDING_EXTRA, true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or gives the existing one the current playlist. It then
     * scrolls to the row saved by savePlaybackPosition; the default is 0.
     */
    private void setupRecyclerAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio274338));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                int initialIndex = prefs.getInt(AUDIO_PREFERENCES_LAST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(initialIndex);
                }
            }

            // A pending refresh starts track 0 only when the service is stopped, or paused on a
            // different playlist; a paused copy of this playlist is left to resume.
            if (refreshOnResume && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
                refreshOnResume = false;
            }
        }
    }

    /**
     * The saved preference comes first, with OFF as the default. valueOf throws
     * IllegalArgumentException if the stored name matches no mode. The playlist, the service and
     * then OFF are fallbacks used when no preferences are available.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(AUDIO_SHARED_PREFERENCES_FILE, MODE_PRIVATE);

        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(AUDIO_PREFERENCES_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as loadRepeatMode, for shuffle, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(AUDIO_SHARED_PREFERENCES_FILE, MODE_PRIVATE);

        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(AUDIO_PREFERENCES_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible, together with the
     * playlist's state name and current index. It runs on pause and before a refresh, so
     * setupRecyclerAdapter can scroll back after the list is rebuilt.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisibleItemIndex == RecyclerView.NO_POSITION) {
                firstVisibleItemIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();

                if (prefsEditor != null) {
                    prefsEditor.putInt(AUDIO_PREFERENCES_LAST_INDEX, firstVisibleItemIndex);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is connected and holds the same playlist as this activity. Most
     * controls and all service broadcasts are gated on this.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 the write-settings permission does not exist as a user toggle, so it counts as
     * granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as telephony present. PHONE_TYPE_NONE, a device with no
     * phone radio, is what stops ringtone setting.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The options menu may not exist yet, so a request made before onCreateOptionsMenu is kept in
     * startProgressWhenReady and replayed there.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the pending flag as well, so a later menu rebuild does not restart a finished
     * refresh.
     */
    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up again on each call, because onStop clears it. It is enabled only
     * while the service plays this playlist. Its maximum becomes the service duration and its
     * progress the position, with -1 from either shown as 0:00. The listener set here seeks the
     * service only while the playlist matches; otherwise a drag just updates the time text.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached, so a
                    // title set by a broadcast is not overwritten.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int durationTime = audioService.getDuration();

                    if (durationTime != -1) {
                        setTotalTimeText(TimeFormatter.format(durationTime));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // The progress poller is started only while playing; it keeps rescheduling
                    // itself until playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Hands the current playlist to the manager's static slot and asks it to write the playlist
     * file; a SAVED broadcast follows.
     */
    private void savePlaylist() {
        Intent intent = new Intent(SAVE_PLAYLIST_ACTION, null, this, Audio274338_PlaylistManager.class);
        intent.putExtra(PLAYLIST_MANAGER_PLAYLIST_FILENAME_EXTRA, PLAYLIST_MANAGER_PLAYLIST_FILENAME);
        Audio274338_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each item uses its group as the action and the track position as its id, which
     * onContextItemSelected reads back. Ringtone also needs telephony, and the other entries each
     * depend on their allowed flag.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(TRACK_CONTEXT_MENU_GRP_GET_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(TRACK_CONTEXT_MENU_GRP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(TRACK_CONTEXT_MENU_GRP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(TRACK_CONTEXT_MENU_GRP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(TRACK_CONTEXT_MENU_GRP_SHARE_TRACK_INFO, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    ensureStoragePermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the service the playlist and starts the current index, or 0 without a playlist.
     * Prev and next go to the service only while it plays this playlist; otherwise they move the
     * local cursor and redraw the list. Shuffle toggles on the saved mode. Repeat cycles OFF to
     * ONE_TRACK to ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra(TRACK_INDEX_EXTRA, playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(PLAYER_TYPE_EXTRA, 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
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
     * The item id is the track position, and -1 goes straight to super. Each handled group returns
     * true even when its guard stopped it. Unknown groups go to super from inside the switch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemPosition = menuItem.getItemId();
        boolean handled;

        if (itemPosition != -1) {
            switch (menuItem.getGroupId()) {
                // Ringtone, notification and alarm all need the write-settings permission first,
                // then storage. The break inside the inner branch skips the settings request once
                // it is granted.
                case TRACK_CONTEXT_MENU_GRP_RINGTONE:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(TRACK_CONTEXT_MENU_GRP_RINGTONE, itemPosition);
                            break;
                        }
                        ensureWriteSettingsPermission(TRACK_CONTEXT_MENU_GRP_RINGTONE, itemPosition);
                    }
                    break;
                case TRACK_CONTEXT_MENU_GRP_NOTIFICATION_SOUND:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(TRACK_CONTEXT_MENU_GRP_NOTIFICATION_SOUND, itemPosition);
                            break;
                        }
                        ensureWriteSettingsPermission(TRACK_CONTEXT_MENU_GRP_NOTIFICATION_SOUND, itemPosition);
                    }
                    break;
                case TRACK_CONTEXT_MENU_GRP_ALARM_SOUND:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(TRACK_CONTEXT_MENU_GRP_ALARM_SOUND, itemPosition);
                            break;
                        }
                        ensureWriteSettingsPermission(TRACK_CONTEXT_MENU_GRP_ALARM_SOUND, itemPosition);
                    }
                    break;
                case TRACK_CONTEXT_MENU_GRP_SHARE_TRACK_INFO:
                    // The share text comes from describeItem. If that text is empty, it falls back
                    // to the listening_to string with the resolved activity name. The chooser is
                    // opened only if an intent was built.
                    if (shareAllowed) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(itemPosition);

                            if (currentItem != null) {
                                String itemDescription = describeItem(currentItem);
                                if (itemDescription.length() == 0) {
                                    itemDescription = getString(R.string.listening_to, ActivityIdResolver.resolve(this, accentColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, itemDescription);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case TRACK_CONTEXT_MENU_GRP_GET_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemPosition);
                        if (selectedItem != null) {
                            selectedItem.type.isLive();
                            // Storing the item and showing the progress dialog is enough:
                            // onPrepareDialog for that dialog starts the right fetch task from
                            // pendingTrackItem.
                            pendingTrackItem = selectedItem;
                            showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                    break;
                case 11:
                    // download and play
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemPosition);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLive()) {
                            // A bound cache service downloads directly. Otherwise an intent starts
                            // the cache service with the uri and the autoplay flag. Live streams
                            // and items that cannot be downloaded are skipped.
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev662530.app754365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev662530.app754365.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev662530.app754365.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    // download only
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemPosition);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev662530.app754365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev662530.app754365.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.mivorio.dev662530.app754365.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                case 13:
                    // cancel download
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(itemPosition);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                // Both groups play the chosen row through playTrackAt.
                case 14:
                case 15:
                    playTrackAt(itemPosition);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // pause
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    // stop
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    // reset progress
                    if (audioService != null && playlist != null) {
                        boolean needUpdate;

                        // On the playing track, the service seeks to 0 and the cached progress is
                        // reset. On any other track, only the cached progress is reset. Without a
                        // cache service that step is skipped, and the list is redrawn only if
                        // something changed.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemPosition), 0);
                            }
                            needUpdate = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemPosition), 0);
                            needUpdate = true;
                        } else {
                            needUpdate = false;
                        }
                        if (needUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // delete download
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemPosition);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(selectedItem.uri);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev662530.app754365.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev662530.app754365.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    }

    /**
     * Sets up the views and the click handlers, restores the track info state, and gets the
     * playlist through one of two paths. If the manager is not already busy, an expandable
     * playlist is loaded through it; otherwise the playlist is built directly from the resource
     * arrays. If the manager is busy, its broadcast will deliver the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio274338_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout instead of taking
            // one from the stub.
            viewStub.setInflatedId(View.NO_ID);
            // If inflation yields no view, the stub is hidden so no empty control space remains.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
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
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = ActivityIdResolver.resolve(this);
        }
        boolean trackInfoPending;
        // The track info fields and flags come back under the keys written in onSaveInstanceState.
        // A track still being fetched, or a dialog still open, marks track info as pending.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            trackInfoPending = pendingTrackItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);

            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        refreshOnResume = false;

        // A max age of 0 forces a reload when a track info dialog was open or pending at
        // recreation.
        if (!Audio274338_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio274338_track_types, R.array.Audio274338_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylistIfStale(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);   // 24 hours
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.key = "Audio274338/playlist_754365_662530_274338";
                Playlist.PlaylistExpander resourceBuilder = builder.withTracks(this, R.array.Audio274338_track_files, R.array.Audio274338_track_titles, R.array.Audio274338_track_descriptions, R.array.Audio274338_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                setupRecyclerAdapter();
            }
        } else {
            // On a fresh start while the manager is busy, the flags are computed again, because no
            // saved state supplies them.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio274338_track_types, R.array.Audio274338_track_files);
            }
            if (Audio274338_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyToolbarColors(-1);
    }

    /**
     * The activity caches managed dialogs per id, so each is built once until removeDialog drops
     * it. The track info dialog clears showingTrackInfo on OK or cancel. Cancelling the progress
     * dialog cancels a running fetch, and removeDialog forces a fresh dialog next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).
                        setIcon(android.R.drawable.ic_dialog_info).
                        setView(trackInfoView).
                        setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case TRACK_INFO_PROGRESS_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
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
     * The share item is pinned as an action when showShareAction is set, and removed otherwise.
     * The refresh item is kept only when a refresh is possible, and a refresh animation requested
     * earlier starts here, once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Stops the blinking and cancels any running metadata fetch, then drops the service reference,
     * which onStop keeps.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Refresh saves the scroll row before expanding, so the rebuilt list can return to it. The
     * repeat items need a playlist. The shuffle items leave handled false, so super also sees
     * them. Share builds its text from the service's now-playing text plus a remote uri, or from
     * the playlist's current item, and then from a fallback.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String shareMessage = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder text is not shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, title);
                    }
                    AudioItem currentAudioItem = audioService.getCurrentItem();
                    if (currentAudioItem != null && currentAudioItem.isRemote()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += currentAudioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareMessage = describeItem(playlist.getCurrentItem());
                }
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, ActivityIdResolver.resolve(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving here keeps the list row and player state even if the process is killed after
        // pausing.
        savePlaybackPosition();

        retainingInstance = false;
    }

    /**
     * The track info dialog shows each optional row (heading, line and text) only when its field
     * is non-empty. The progress dialog starts the fetch: live streams get stream metadata, assets
     * and files get tag metadata, and when there is no pending item the dialog just closes.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLinebreak = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLinebreak != null) {
                        artistLinebreak.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLinebreak != null) {
                        artistLinebreak.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLinebreak = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLinebreak != null) {
                        albumLinebreak.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLinebreak != null) {
                        albumLinebreak.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLinebreak = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLinebreak != null) {
                        yearLinebreak.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLinebreak != null) {
                        yearLinebreak.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLinebreak = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLinebreak != null) {
                        shoutcastLinebreak.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLinebreak != null) {
                        shoutcastLinebreak.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLinebreak = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLinebreak != null) {
                        descriptionLinebreak.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the description has
                        // its height; it uses the saved offset, or 0 for new info.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLinebreak != null) {
                        descriptionLinebreak.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == TRACK_INFO_PROGRESS_DIALOG_ID) {
            final AudioItem trackInfoItem = pendingTrackItem;

            if (trackInfoItem != null) {
                // A live stream whose uri matches lastHtml is not fetched again; it shows its info
                // with the empty result instead.
                if (trackInfoItem.type.isLive()) {
                    if (isNewHtml(trackInfoItem.uri)) {
                        pendingTrackItem = trackInfoItem;
                        MetadataFetchTask fetchTask = new MetadataFetchTask(new AudioPlaylistResultListener(this, trackInfoItem));
                        metadataTask = fetchTask;
                        fetchTask.execute(new String[]{trackInfoItem.uri});
                    } else {
                        showTrackInfo(trackInfoItem, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackItem = trackInfoItem;
                    TrackInfoListener listener = new TrackInfoLoadListener(this, trackInfoItem);

                    // Assets are opened by path inside the playlist folder: folder "music" and
                    // file "a.mp3" give "music/a.mp3", and an empty or null folder leaves just
                    // "a.mp3". If the asset cannot be opened, the fetch is dropped and info with
                    // the empty result is shown through the handler.
                    if (trackInfoItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        metadataTask = assetTask;
                        try {
                            String fileName = trackInfoItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(trackInfoItem, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        FileMetadataTask fileTask = new FileMetadataTask(listener);
                        metadataTask = fileTask;
                        fileTask.execute(new String[]{trackInfoItem.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    }
                });
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu items that match the saved preferences, so the menu
     * agrees with the indicators.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();

            if (shuffleMenu != null) {
                int currentShuffleModeMenuItemId = loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem menuItem = shuffleMenu.findItem(currentShuffleModeMenuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int currentRepeatModeMenuItemId;
                switch (repeatMode) {
                    case OFF:
                        currentRepeatModeMenuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        currentRepeatModeMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        currentRepeatModeMenuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        currentRepeatModeMenuItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem menuItem = subMenu.findItem(currentRepeatModeMenuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the menu group chosen in ensureStoragePermission. A grant sets the
     * pending track as that sound type, and the pending request is cleared whatever the answer.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case TRACK_CONTEXT_MENU_GRP_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, SOUND_TYPE_RINGTONE);
                }
                break;
            case TRACK_CONTEXT_MENU_GRP_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, SOUND_TYPE_NOTIFICATION);
                }
                break;
            case TRACK_CONTEXT_MENU_GRP_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, SOUND_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed on return. An EXPANDED status expands again, and
     * SAVED loads the saved file if it is older than a day (86400000 ms).
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio274338_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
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
     * Marks that the activity is being kept across a configuration change; onPause clears the flag
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Written under the keys onCreate reads. The dialog's scroll offset is taken from the live
     * view only while the dialog is showing; otherwise no offset is written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(LAST_BAD7_HTML, lastHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds with the START action unless a bind is live or pending. Each receiver is registered
     * only while its field is null; onStop unregisters it and sets it back to null, so every start
     * registers afresh.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev662530.app754365.audio.action.START", null, this, AudioService.class);
            intent.putExtra(PLAYER_TYPE_EXTRA, 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            final IntentFilter theFilter = new IntentFilter(ACTION_AUDIO_STATE_CHANGED);
            theFilter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
            theFilter.addAction(ACTION_POSITION_CHANGED);
            theFilter.addAction(ACTION_AUDIO_TRACK_CHANGED);
            theFilter.addAction(ACTION_AUDIO_ERROR);
            theFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, theFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            final IntentFilter theFilter = new IntentFilter(ACTION_RINGTONE_SET);
            theFilter.addAction(ACTION_SET_RINGTONE_ERROR);
            theFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, theFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter theFilter = new IntentFilter(ACTION_PLAYLIST_MANAGER_LOADED);
            theFilter.addAction(ACTION_PLAYLIST_MANAGER_NOT_LOADED);
            theFilter.addAction(ACTION_PLAYLIST_MANAGER_SAVED);
            theFilter.addAction(ACTION_PLAYLIST_MANAGER_EXPANDED);
            theFilter.addAction(ACTION_PLAYLIST_MANAGER_ERROR);
            theFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, theFilter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it. It
     * cancels the cache task, unbinds, unregisters all three receivers, and drops cached views, so
     * the next onStart finds them again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio274338_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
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
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A primary color of -1 leaves the control bar background unchanged. The separator color goes
     * to applyToolbarColors, where -1 means fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int separatorColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(separatorColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Recognises both ringtone service results; neither branch takes any action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ACTION_RINGTONE_SET.equals(action)) {
            } else if (ACTION_SET_RINGTONE_ERROR.equals(action)) {
            }
        }
    }

    /**
     * Turns manager replies into UI state. A loaded or expanded playlist replaces the activity's
     * own, takes the saved modes, is synced into the service, and rebinds the list. NOT_LOADED
     * starts an expansion. An error only matters when it ends an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ACTION_PLAYLIST_MANAGER_LOADED.equals(action)) {
                // Computed before the activity's playlist is replaced, so it compares the
                // service's playlist with the previous list, not the loaded one.
                boolean playlistChanged = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode currentRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio274338_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The saved modes override whatever modes the stored file held.
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);
                    setupRecyclerAdapter();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // The loaded list is written back, so the stored file has the modes just
                    // applied.
                    savePlaylist();

                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();
                    // Resumes the paused blink when the service is paused on this playlist.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if (ACTION_PLAYLIST_MANAGER_NOT_LOADED.equals(action)) {
                expandPlaylist();
            } else if (ACTION_PLAYLIST_MANAGER_EXPANDED.equals(action)) {
                boolean playlistChanged = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode currentRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = loadShuffleMode();
                Playlist expandedPlaylist = Audio274338_PlaylistManager.getPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);
                    setupRecyclerAdapter();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // No save follows an expansion here, because the expand request already asked
                    // the manager to save.
                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (ACTION_PLAYLIST_MANAGER_SAVED.equals(action)) {
            } else if (ACTION_PLAYLIST_MANAGER_ERROR.equals(action)) {
                String statusString = intent.getStringExtra(PLAYLIST_MANAGER_STATUS_EXTRA);
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that matches no
                    // constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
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
     * Mirrors service broadcasts into the controls, but only while the service plays this
     * activity's playlist. A state broadcast without its state extra makes valueOf throw. Every
     * state change ends by redrawing the list, so the row markers follow playback.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if (ACTION_AUDIO_STATE_CHANGED.equals(action)) {
                String stateName = intent.getStringExtra(BROADCAST_STATE_EXTRA);
                intent.getIntExtra(PLAYER_TYPE_EXTRA, 0);

                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new title and the pause button, stops the blink, and
                    // resets the time to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the position and buttons. The title is blanked unless it
                    // already reads no_track, so that placeholder stays.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing does a full refresh, which also restarts the progress poller.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (ACTION_POSITION_CHANGED.equals(action)) {
                // Position updates are dropped while no seek bar is cached, for example after
                // onStop.
                if (seekBar != null) {
                    int position = intent.getIntExtra(BROADCAST_POSITION_EXTRA, 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String nowPlayingText = intent.getStringExtra(BROADCAST_NOW_PLAYING_TEXT_EXTRA);
                // Empty text becomes no_track. While the service is stopped, real text is shown as
                // blank unless the current title is no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (ACTION_AUDIO_ERROR.equals(action)) {
                String errorMessage = intent.getStringExtra(BROADCAST_MESSAGE_EXTRA);
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Brings the cache entries in line with the playlist and with playback. activity must be set
     * before execute, because it is read without a null check. It returns a Boolean saying whether
     * anything changed, and onPostExecute redraws the list only then and only if the task was not
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio274338 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean dataChanged = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean keepAllCached = CacheSettings.isCachingEnabled();
                boolean resumeQueuedDownloads = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean matchesCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, items are compared with the empty
                    // item instead of the service's track, so none counts as playing.
                    AudioItem currentAudioItem = matchesCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistCount = activity.playlist.size();

                    for (int index = 0; index < playlistCount && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String itemUrl = item.uri;
                            boolean isCurrentlyPlaying = item.isSameTrack(currentAudioItem);

                            if (activity.cacheService.contains(itemUrl)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUrl);

                                if (cacheItem.downloaded) {
                                    // A downloaded flag is kept only while caching is enabled and
                                    // the file exists at its cache path; otherwise it is cleared.
                                    boolean keepCached = keepAllCached && activity.cacheService != null && itemUrl != null && itemUrl.length() > 0 && new File(activity.cacheService.getFilePath(itemUrl)).exists();
                                    if (!keepCached) {
                                        activity.cacheService.setDownloaded(itemUrl, false);
                                        dataChanged = true;
                                    }
                                }
                                CacheItem.CacheState itemState = cacheItem.state;
                                // With auto-download on, queued downloadable non-live items are
                                // started again. Playing or streaming entries that are not the
                                // current track are set to STOPPED.
                                if (resumeQueuedDownloads && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
                                    if (!matchesCurrentPlaylist || !isCurrentlyPlaying) {
                                        activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                        dataChanged = true;
                                    }
                                }
                            }
                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused.
                            if (matchesCurrentPlaylist && isCurrentlyPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.STREAMING);
                                        dataChanged = true;
                                    } else {
                                        activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.PLAYING);
                                        dataChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are checked; the status fields
                    // are left alone.
                    int playlistCount = activity.playlist.size();
                    for (int index = 0; index < playlistCount && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String itemUrl = item.uri;

                            if (activity.cacheService.contains(itemUrl)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUrl);

                                if (cacheItem.downloaded) {
                                    boolean keepCached = keepAllCached && activity.cacheService != null && itemUrl != null && itemUrl.length() > 0 && new File(activity.cacheService.getFilePath(itemUrl)).exists();
                                    if (!keepCached) {
                                        activity.cacheService.setDownloaded(itemUrl, false);
                                        dataChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(dataChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object data) {
            Boolean dataChanged = (Boolean) data;

            if (!isCancelled() && dataChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives tag metadata from the file and asset tasks. Null info clears artist, album and
     * year, so onPrepareDialog hides those rows. The stream block is always empty for these
     * tracks.
     */
    static final class TrackInfoLoadListener implements TrackInfoListener {

        final AudioItem item;

        final Audio274338 audio;

        TrackInfoLoadListener(Audio274338 audio, AudioItem item) {
            super();
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // The progress dialog is removed before the track info dialog opens. The fields are
            // set before updateTrackInfoViews so the views show this item.
            audio.removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
            audio.stopRefreshAnimation();
            audio.trackInfoTitle = item.title;
            if (info != null) {
                audio.trackInfoArtist = info.artist;
                audio.trackInfoAlbum = info.album;
                audio.trackInfoYear = info.year;
            } else {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
            }
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.updateTrackInfoViews();
            audio.showingTrackInfo = true;
            audio.prepareTrackInfoDialog();
            audio.showDialog(TRACK_INFO_DIALOG_ID);
        }
    }

    /**
     * Opens the track info dialog with just the item's title and description, and blank tag
     * fields.
     */
    static final class ShowTrackInfoRunnable implements Runnable {

        final AudioItem item;

        final Audio274338 audio;

        ShowTrackInfoRunnable(Audio274338 audio, AudioItem item) {
            super();
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            audio.removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
            audio.stopRefreshAnimation();
            audio.prepareTrackInfoDialog();
            audio.trackInfoTitle = item.title;
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.updateTrackInfoViews();
            audio.showingTrackInfo = true;
            audio.showDialog(TRACK_INFO_DIALOG_ID);
            }
    }

    /**
     * Closes the progress dialog and reports in a long toast that no track info could be read.
     */
    static final class TrackInfoErrorRunnable implements Runnable {

        final Audio274338 audio;

        TrackInfoErrorRunnable(Audio274338 audio) {
            super();
            this.audio = audio;
        }

        @Override
        public final void run() {
            audio.removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
            Toast.makeText(audio, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }
}
