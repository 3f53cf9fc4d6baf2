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
import android.text.format.DateUtils;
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
 * Serves as the click listener for every control button and as the adapter's track-click and
 * context-menu listener, so taps on buttons, taps on rows and long presses on rows all end up in
 * methods of this class and share its fields.
 */
public class Audio271959 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.PlaylistContextMenuListener {

    /**
     * Context menu group ids; each entry's item id holds the track index.
     */
    private static final int MENU_ALARM_SET = 3;
    /**
     * The group alone picks the action in onContextItemSelected, so these ids must stay apart from
     * the numeric groups 11 to 19 handled there. Example: a long press on row 7 that picks track
     * info arrives with group 6 and item id 7.
     */
    private static final int MENU_GET_TRACK_INFO = 6;
    private static final int MENU_NOTIFICATION_SOUND = 2;
    private static final int MENU_SET_RINGTONE = 1;
    private static final int MENU_SHARE = 4;
    /**
     * Ids of the managed dialogs, used with showDialog and removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * The progress dialog shown while a track-info fetch runs; onPrepareDialog starts the fetch
     * for this id, so showing it is what triggers the work.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Keys in the saved instance state bundle, written in onSaveInstanceState and read back in
     * onCreate; renaming one loses that value after the next recreation.
     */
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
    /**
     * Keys in the activity's getPreferences store, written by savePlaybackState each time the
     * screen pauses; refreshPlaylistAdapter reads listIndex back to restore the scroll position.
     */
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_LIST_INDEX = "listIndex";
    /**
     * Named store holding the shuffle and repeat modes. The scroll position and track state use
     * the activity's own getPreferences store instead.
     */
    private static final String PREFS_NAME = "com.mivorio.dev662530.app754365.AudioActivity";
    /**
     * Values stored under these keys are Enum.name() strings, so the enum constants must keep
     * their names for values saved earlier to be read back by getShuffleMode and getRepeatMode.
     */
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Returned as the analytics type and lower-cased by eventName, so changing it changes both the
     * reported type and the event name.
     */
    private static final String KEY_ACTIVITY_TYPE = "Audio";
    /**
     * Kept apart from the request codes 1 to 3 so the settings result can't be mistaken for a
     * permission result.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Also used as permission request codes and as pendingRequestType values.
     */
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION = 2;
    private static final int REQUEST_CODE_SET_ALARM = 3;
    /**
     * Handed with this activity to the shared ActivityHelper in isParentReachable.
     */
    private static final String PARENT_MANIFEST_KEY = "material";

    private static boolean sFirstRun = true;
    /**
     * Static, so one checker instance is shared by every instance of this activity, including one
     * created after a rotation.
     */
    private static ActivityHelper sParentChecker = new ActivityHelper();
    /**
     * Set in onCreate before anything else touches it; playTrack, refreshPlaylistAdapter, the
     * receivers and several menu handlers read its adapter, so they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True from showTrackInfo until the info dialog is closed or cancelled; it is saved across
     * recreation, and onPrepareDialog refills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Texts shown by the info dialog. onPrepareDialog hides each section whose text is null or
     * empty, and all of them are saved in the bundle so a rotation shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's text, captured in onSaveInstanceState and
     * applied again by a posted scroll in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Non-null while a track-info fetch is requested or running. It is saved as a parcelable, so a
     * recreation in the middle of a fetch can restart it, and showTrackInfo, the cancel listener
     * and onDestroy clear it.
     */
    AudioItem pendingAudioItem;
    /**
     * The running info fetch, kept so that the progress dialog's cancel and onDestroy can cancel
     * it; showTrackInfo clears it once the result is in.
     */
    TrackInfoTask infoTask;
    /**
     * Declared volatile so a write from one thread is seen by the others; hasNewErrorHtml compares
     * urls against it, and it is saved in and restored from the instance state.
     */
    volatile String lastBadHtml;
    /**
     * Passed to ActivityIdResolver.resolve to build the share text when no track text could be
     * built; it is -1 here.
     */
    int defaultAccentColor = -1;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved in
     * the bundle and compared with the no_track string when the player stops.
     */
    private String statusText;
    /**
     * When set, the next service connection or adapter refresh starts track 0 once and then clears
     * it; onCreate resets it on every creation.
     */
    private boolean playlistLoadPending;
    /**
     * Whether the track arrays describe a list the manager must expand. It chooses the manager
     * path in onCreate and gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Remembers a refresh-indicator request made before the options menu existed; it is saved
     * across recreation so the new menu can carry it out.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it for expandable
     * lists, and it is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;
    /**
     * Non-null exactly while registered: onStart creates and registers each receiver, and onStop
     * unregisters it and sets the field back to null, so the null checks prevent a double
     * registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * onStop cancels and clears it, so no sync outlives a started screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Last swatch color applied to the background of the music controls.
     */
    private int toolbarColor;
    private View trackInfoView;
    /**
     * -1 means no sound request is pending. Both fields are set and cleared together.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * The list this screen shows. After a connection to a service that holds the same list it
     * becomes the service's own object, so changes made to it, such as shuffling, also reach the
     * service.
     */
    private Playlist playlist;
    /**
     * Null before the first connection. It is kept after unbinding and after disconnection, and
     * only onDestroy drops it, so a non-null value doesn't prove a live connection.
     */
    private AudioService audioService;
    /**
     * Read from PodcastPreferences on every onStart, so a changed preference applies the next time
     * the screen starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both tints start with the same value until applyToolbarTheme sets them from the toolbar
     * theme or from a palette swatch.
     */
    private int activeTint = 0xDFFFFFFF;
    private int inactiveTint = 0xDFFFFFFF;
    /**
     * serviceBound is true between onServiceConnected and either disconnection or the unbind in
     * onStop; serviceBinding is true from a bind call until onStop, so onStart and playTrack don't
     * bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Lazily cached view lookups filled by the setters; onStop clears titleView and seekBar so
     * they are found again, while the other cached views are kept.
     */
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Each switch gates both the context-menu entry built in onCreateTrackContextMenu and its
     * handler in onContextItemSelected; all of them start false.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    /**
     * Decides whether onCreateOptionsMenu keeps the share action or removes it.
     */
    private boolean shareMenuShown = false;
    /**
     * Filled by cacheConnection; CacheSyncTask, hasCachedFile and the download entries of the
     * context menu read cacheService.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheBinding cacheHelper;
    /**
     * The visibility the next blink step applies: false hides the elapsed time and true shows it.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it, such as those in
     * showTrackInfo and onPrepareDialog, run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation read from the default display in onCreate; -1 until then.
     */
    private int screenRotation = -1;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
     * removed; showRefreshIcon and hideRefreshIcon check it before touching the action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Connection used for every bind to AudioService, both in onStart and in playTrack; onStop
     * unbinds it.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        // Runs on the main thread once the bind completes. audioService must be set first, because
        // updateSeekBar and the playlist hand-over below read it.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {

            // The binder hands back the service through its reference. The cast holds only for
            // bindings to AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Refreshes the seek bar, the times and the play/pause buttons now that the service
            // can be queried.
            updateSeekBar();

            AudioService.PlaybackState playbackState = audioService.getPlaybackState();
            // The receivers are unregistered while the screen is stopped, so a pause that happened
            // meanwhile sent nothing here. The blinking is started directly instead.
            if (playbackState == AudioService.PlaybackState.Paused) {
                if (blinkRunner != null) {
                    blinkRunner.start();
                }
            }

            // There are three cases. If the service has no list or an empty one, it takes this
            // screen's list without starting playback. If it holds the same list, this screen
            // adopts the service's instance, which carries the live current index and state. If it
            // plays another list, that list is left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // After this swap the screen and the service share one object. The adapter
                    // must be pointed at it too, or the rows would show the old copy.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A load that asked to start playing before the connection existed is carried out
                // now, once.
                if (playlistLoadPending) {
                    playTrack(0);
                    playlistLoadPending = false;
                }
            }

            // The indicators follow the stored modes, which can differ from the service's.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService; once it connects, cacheService becomes reachable for the
     * cache sync, the file checks and the download actions.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {

            // Same binder pattern as playerConnection; the cast holds only for bindings to
            // AudioCacheService.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The cache service is asked for this screen's cache file as soon as it connects.
            cacheService.requestCache("Audio271959_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHelper = null;
        }
    };
    // Blinks the elapsed time while playback is paused.
    private Blinker blinkRunner = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // The flag flips after it is applied, so successive runs alternate hidden and
                // shown. The first run hides the time because blinkOn starts false.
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
     * Ticks once a second while the service plays. It stops by not rescheduling itself once
     * playback ends or seekBar has been cleared in onStop.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the player has no position yet, and the text then reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The type and title below are what the base activity's analytics hooks receive for this
     * screen.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return KEY_ACTIVITY_TYPE;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio271959_activity_title);
    }

    /**
     * Example: "Audio" gives "audio_event". The lower-casing uses the default locale.
     */
    private static String eventName() {
        return KEY_ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    /**
     * Formats the title followed by (artist, album, year), leaving out empty parts, and dropping
     * the brackets when all three are empty; streams append their url after a space. Example:
     * title "Song", album "Live", year "2001" and no artist give "Song (Live, 2001)". Without a
     * title the url alone is used, and a null item gives an empty name. The result is always
     * wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Worked case for a remote item: title "Song", artist "Band" and url "u" give "Song (Band)
        // u" inside the listening_to text.
        String ret =  "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                ret = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    ret += " (";
                    if (hasArtist) {
                        ret += artist;
                        if (hasAlbum) {
                            ret += ", " + album;
                        }
                        if (hasYear) {
                            ret += ", " + year;
                        }
                    } else if (hasAlbum) {
                        ret += album;
                        if (hasYear) {
                            ret += ", " + year;
                        }
                    } else if (hasYear) {
                        ret += year;
                    }
                    ret += ")";
                }
                if (item.isRemote()) {
                    if (ret.length() > 0) {
                        ret += " ";
                    }
                    ret += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    ret = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, ret);
    }

    /**
     * Accepts only the three RingtoneManager types; any other value throws, so callers must pass
     * one of them.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Stores the request so onActivityResult can resume it after the system settings screen
     * returns. A refusal or a cancel clears the stored values.
     */
    private void requestSettingsPermission(final int requestType, final int trackIndex) {

        // Both values are stored before the dialog appears, because the dialog callbacks and
        // onActivityResult have only these fields to go on.
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Every button other than the positive one counts as a refusal.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent dialogIntent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI must name this app, so the settings screen opens
                                // on this app's own write-settings switch.
                                dialogIntent.setData(
                                        Uri.parse("package:com.mivorio.dev662530.app754365"));
                                // The result comes back under code 50, which is kept apart from
                                // the permission request codes 1 to 3.
                                startActivityForResult(dialogIntent,
                                        REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Before Android 6.0 (API 23), write-settings access is granted at install and
     * Settings.System.canWrite doesn't exist, so the check is skipped there.
     */
    private boolean canWriteSettings() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.System.canWrite(Audio271959.this);
    }

    /**
     * Without a TelephonyManager the device counts as a phone. PHONE_TYPE_NONE marks devices that
     * can't take calls, and on those the ringtone option is hidden.
     */
    private boolean hasTelephony() {

        boolean ret = true;
        TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telManager != null) {
            ret = telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return ret;
    }

    /**
     * Second step of setting a sound: asks for external storage write access. The request type
     * doubles as the permission request code, so onRequestPermissionsResult can tell ringtone,
     * notification and alarm apart. When access is already granted, the sound is set at once and
     * the pending values are cleared.
     */
    private void requestWritePermission(final int requestType, final int trackIndex) {

        // Example: the ringtone entry on track 5 with access already held calls setAsSound(5,
        // TYPE_RINGTONE) at once and clears both pending values; without access, request code 1
        // goes to the system and the answer arrives in onRequestPermissionsResult.
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog comes first only when the system reports an earlier refusal.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // This reads pendingRequestType, which still equals
                                    // requestType unless a refusal cleared it in between.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio271959.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRequestType);
                                        break;
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Without an earlier refusal the system permission prompt is requested directly,
                // with requestType as its code.
                ActivityCompat.requestPermissions(Audio271959.this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, requestType);
            }
        } else {
            // With access already held the chain ends here, and onRequestPermissionsResult is not
            // involved.
            switch (requestType) {
                case REQUEST_CODE_SET_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_SET_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_SET_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The result comes back as a manager broadcast, handled in PlaylistManagerReceiver.
     * maxAgeMilliSecs is passed on as is; callers use DateUtils.DAY_IN_MILLIS (one day) or 0.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        // The explicit component sends the intent only to Audio271959_PlaylistManager; the action
        // string tells it which operation to run, and the file name matches the one savePlaylist
        // and expandPlaylist use.
        Intent intent = new Intent(
                "com.mivorio.dev662530.app754365.Audio271959.PlaylistManager.action.LOAD",
                null,
                this, Audio271959_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", "Audio271959_playlist.json");
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Asks the manager to write the screen's current list to the same JSON file that loadPlaylist
     * reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev662530.app754365.Audio271959.PlaylistManager.action.SAVE",
                null,
                this, Audio271959_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", "Audio271959_playlist.json");
        // Set before startService, because the intent carries only the file name.
        Audio271959_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Can be called from a fetch task's thread, so the UI work is posted to the handler created
     * with the activity. The task and the pending item are cleared first, so a state save from now
     * on no longer restarts the fetch.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {

        // Cleared before the post rather than inside it, so a state save that runs before the
        // posted step already sees no pending fetch.
        infoTask = null;
        pendingAudioItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // A null result or the empty() result shows only the item title, with no
                    // stream statistics.
                    if (info != null && info != TrackInfo2.empty()) {
                        String newLine = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            // Example: item title "Radio X" and stream name "Hits" give "Radio X",
                            // a blank line, then "Hits".
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines, joined with the platform line separator: online or offline,
                        // current and unique listeners, peak listeners, maximum listeners,
                        // bitrate.
                        trackInfoShoutcast = "" +
                                (info.online != 0 ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline))
                                + newLine
                                + getString(R.string.metadata_current_listeners, Integer.valueOf(
                                info.currentListeners),
                                Integer.valueOf(info.uniqueListeners))
                                + newLine
                                + getString(R.string.metadata_peak_listeners, Integer.valueOf(
                                info.peakListeners))
                                + newLine
                                + getString(R.string.metadata_max_listeners, Integer.valueOf(
                                info.maxListeners))
                                + newLine
                                + getString(R.string.metadata_bitrate, Integer.valueOf(
                                info.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Tag fields stay empty for streams, and onPrepareDialog hides empty sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description comes from the item itself, not from the fetched info.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewErrorHtml(item.uri);
                }
            });
        }
    }

    /** The track info dialog opens at its top with the new fields. */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** The dialog shows the result: no fetch is pending, so a state save doesn't restart one. */
    void updateTrackInfoDialog() {
        infoTask = null;
        pendingAudioItem = null;
    }

    /**
     * Looks each button up once and caches it; the check on isPlaylistActive means a service
     * playing another list shows the play button even when playing is true.
     */
    private void updatePlayPauseButtons(boolean playing) {

        // The pause button shows only when the service plays this screen's list, and exactly one
        // of the two buttons is visible.
        boolean playerPlaying = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playerPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playerPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hands this screen's list to the service without autoplay, then sends the play action with
     * the index. startService keeps the service running independently of the binding. Nothing
     * happens when the adapter has no item at the index or the service isn't connected.
     */
    private void playTrack(int index) {

        PlaylistAdapter adapter;
        if (playlist != null) {
            // The cursor moves first, even when the checks below then skip playback.
            playlist.setCurrentIndex(index);
        }
        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem currentTrack = adapter != null ? adapter.getItem(index) : null;
        if (currentTrack != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            // The action string comes from getPlayAction and the target class from the service
            // instance, so the service names its own actions.
            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this, audioService.getClass())
                    .putExtra("com.mivorio.dev662530.app754365.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes updateSeekBar take the title from the service
            // again.
            titleView = null;
            // When no connection exists, the play intent doubles as the bind intent;
            // serviceBinding keeps onStart from binding a second time.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Gate for all playback UI: the service must hold this screen's list, not a list started
     * elsewhere.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void setTrackTitle(String title) {
        // statusText is kept even when the view is missing, so onSaveInstanceState can restore the
        // title.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Looked up lazily and cached; unlike titleView and seekBar, onStop doesn't clear this cache.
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
     * The seek bar is looked up on every call because onStop clears it. It is enabled only while
     * the service holds this screen's list; its max is the track duration and its progress follows
     * the player position.
     */
    private void updateSeekBar() {

        // The assignment also refills the field that onStop cleared, which lets seekUpdater and
        // the position broadcasts reach the bar again.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                // Without a track the bar stays enabled at 0 and the time texts keep their last
                // values.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // titleView is null after playTrack and after onStop, so those paths pull the
                    // now-playing text from the service once here.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // The one-second updater starts only while playing, and it stops itself once
                    // playback ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is installed on every call. Only drags by the user seek, and
                // only while this list is active, but the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });
                // The buttons follow the service's playing flag as read at this moment.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // With no service or another list in the service the bar can't be dragged, and its
                // progress keeps whatever it last showed.
                seekBar.setEnabled(false);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and telephony for ringtones. Each failure shows a toast. SetRingtoneService does the work
     * with the item, the playlist folder and the sound type.
     */
    private void setAsSound(int index, final int soundType) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // isValidIndex is checked first, so an out-of-range index from an old menu ends in
                // the could-not-get-item toast instead of reaching getItem.
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                    } else {
                        // The item itself goes into the intent, with the playlist folder to locate
                        // its file and the RingtoneManager type; the service's result and error
                        // broadcasts are what SetRingtoneReceiver is registered for.
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra(
                                "com.mivorio.dev662530.app754365.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra(
                                "com.mivorio.dev662530.app754365.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra(
                                "com.mivorio.dev662530.app754365.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Applies the mode to both the screen's and the service's list, then stores it. commit()
     * writes synchronously, so the next getShuffleMode call reads the new value.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {

        // shuffle() runs every time SHUFFLE is chosen, so choosing it while already on reorders
        // the list again.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {

                // The service's list is reshuffled only when it doesn't hold the same tracks as
                // the screen's list, which was already shuffled above.
                boolean needToShuffle = true;
                if (playlist != null) {
                    needToShuffle = !servicePlaylist.hasSameOrder(playlist);
                }
                if (needToShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        // Menu selections pass null and stay silent, while the indicator buttons pass a message
        // that is shown in the shared toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Same pattern as setShuffleMode for the repeat mode. The service takes the mode through
     * setRepeatMode, and the screen's list takes it directly.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {

        // The service's mode is set through its method and the screen's list directly; when both
        // share one object, the list receives the mode twice.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Resources.getDrawable(int) is deprecated from API 22; the annotation only silences that
     * warning.
     */
    @SuppressWarnings("deprecation")
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // SHUFFLE only changes the tint and keeps the drawable the button has; SEQUENTIAL also
            // resets the drawable before tinting it.
            switch (mode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // ONE_TRACK and ALL_TRACKS both use the active tint and differ only by icon; OFF uses
            // the plain repeat icon with the inactive tint.
            switch (mode) {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {

        // Null views are ignored, and ids outside the listed controls fall through to the default
        // branch and do nothing.
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    // Play is sent only with a connected service. It starts at the screen's
                    // current index, or at 0 when there is no list.
                    if (audioService != null) {
                        // The screen's list is handed over on every play tap, replacing whatever
                        // list the service held before.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent intent = new Intent(audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass())
                                .putExtra("com.mivorio.dev662530.app754365.extra.TRACK_INDEX",
                                        playlist != null ? playlist.getCurrentIndex() : 0)
                                .putExtra("com.mivorio.dev662530.app754365.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        eventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                // Pause and stop go to the service whichever list it holds, unlike prev and next,
                // which check isPlaylistActive first.
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    if (isPlaylistActive()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    } else {
                        // Without this list in the service, prev and next only move the screen's
                        // cursor and redraw the rows; nothing plays.
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlaylistActive()) {
                        Intent intent = new Intent(audioService.getNextAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Any mode other than SEQUENTIAL counts as on.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:

                    Playlist.RepeatMode mode = getRepeatMode();
                    // Each tap cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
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
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The stored name must match a RepeatMode constant, or valueOf throws
     * IllegalArgumentException; a fresh install reads OFF. The fallbacks below run only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString(KEY_REPEAT_MODE, (Playlist.RepeatMode.OFF).name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same rules as getRepeatMode, with SEQUENTIAL as the default name.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(KEY_PLAYLIST_MODE,
                    (Playlist.ShuffleMode.SEQUENTIAL).name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * The adapter is created once; later calls only swap its list. The scroll position comes from
     * what savePlaybackState stored.
     */
    private void refreshPlaylistAdapter() {

        // Example: savePlaybackState stored 12 when the screen last paused, so the list opens
        // scrolled to row 12; with nothing stored it opens at row 0.
        if (recyclerView != null) {

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter == null) {
                // The adapter is built with this activity three times, the current list and this
                // screen's row layout.
                recyclerView.setAdapter(new PlaylistAdapter(
                        this, this, this, playlist, R.layout.audio_list_row_audio271959));
            } else {
                adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt(KEY_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending load starts the first track only when the service is stopped, or paused on
            // another list. The flag is cleared either way, so it fires once.
            if (playlistLoadPending && playlist != null && audioService != null) {
                boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistActive)) {
                    playTrack(0);
                }
                playlistLoadPending = false;
            }
        }
    }

    /**
     * Rebuilds the list from the bundled resource arrays through the manager. A source list built
     * without resources carries the modes through the static slot, and the resource ids go in the
     * intent. The refresh indicator stays on until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void expandPlaylist() {

        // getApplicationContext is used for the intent, so only the component and extras tie the
        // request to this screen.
        Intent intent = new Intent(
                "com.mivorio.dev662530.app754365.Audio271959.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(), Audio271959_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio271959/playlist_754365_662530_271959";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();

        // The stored modes are copied into the source list, so an expansion keeps the user's
        // shuffle and repeat choice.
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Playlist sourcePlaylist = builder.build();
        Audio271959_PlaylistManager.setCurrentPlaylist(sourcePlaylist);
        intent.putExtra(
                "com.mivorio.dev662530.app754365.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio271959_track_files);
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio271959_track_titles);
        intent.putExtra(
                "com.mivorio.dev662530.app754365.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio271959_track_descriptions);
        intent.putExtra(
                "com.mivorio.dev662530.app754365.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio271959_track_types);
        intent.putExtra(
                "com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", "Audio271959_playlist.json");
        intent.putExtra(
                "com.mivorio.dev662530.app754365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshIcon();
    }

    /**
     * When the options menu isn't built yet, the request is remembered and onCreateOptionsMenu
     * carries it out.
     */
    private void showRefreshIcon() {

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also drops a remembered request, so a later menu build doesn't carry it out.
     */
    void hideRefreshIcon() {

        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    // Hands a loaded playlist to the service, keeping the service's current track
    // when both hold the same list; gives up when the service plays another list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Called by PlaylistManagerReceiver for both LOADED and EXPANDED, after the received list
        // has become playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // The receiver assigns the loaded list to playlist before calling this, so
                // playlist and newPlaylist are the same list here. The service's current track is
                // looked up in the new list only when the service's list is not equal to it.
                if (!servicePlaylist.matches(playlist)) {
                    // A service busy with another playlist keeps that list. Returning here skips
                    // the setPlaylist below, so reloading this screen's list never replaces what
                    // the service is playing.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is used only while the item at that index is still
                    // the item the service is playing. An index of -1 or a mismatch means the list
                    // changed under it.
                    if (serviceIndex == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(serviceIndex),
                            audioService.getCurrentItem())) {

                        // The playing item is looked for in the new list, first as an item, then
                        // by its url. Example: the service plays index 4 of the old list, and the
                        // reloaded list has one extra track in front, so indexOf yields 5 and the
                        // new list is pointed at 5.
                        AudioItem serviceItem = audioService.getCurrentItem();
                        serviceIndex = serviceItem != null
                                ? newPlaylist.indexOf(serviceItem) : -1;
                        if (serviceIndex == -1) {
                            if (serviceItem != null) {
                                serviceIndex =
                                        newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        }
                    }

                    // If the track is found neither way, the index stays -1 and the new list keeps
                    // its own current index.
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // The new list takes over the service's playback state, so the state
                // savePlaybackState writes matches the service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service had no list or one matching the new list. startIndex is
            // reset to 0 on every hand-over, as everywhere else in this class.
            audioService.setPlaylist(newPlaylist);
            // Applies to both hand-over cases that reach this line, so the service never keeps a
            // startIndex from an earlier list.
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles the manager's results. A loaded or expanded list replaces the screen's list, a
     * missing saved list triggers expansion, and an expansion error stops the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Stays true for actions that don't reset it; only the LOADED and EXPANDED branches
            // read it.
            boolean reconnect = true;
            String action = intent.getAction();
            if (
                    "com.mivorio.dev662530.app754365.Audio271959.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is decided before playlist is replaced. With no service, or with a service
                // on another list, the new list must not be pushed to the service.
                if (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    reconnect = false;
                }
                // The modes come from preferences, so whatever a list read from file carries is
                // overwritten by the stored choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The list is taken from the manager's static slot; the extras of the broadcast
                // aren't read for it.
                Playlist sourcePlaylist = Audio271959_PlaylistManager.getCurrentPlaylist();
                if (sourcePlaylist != null) {

                    playlist = sourcePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist can move the new list's current index to the service's
                    // track, so it runs before the rows are refreshed and before the list is
                    // saved.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saving right after a load rewrites the file with the modes just applied from
                    // preferences.
                    savePlaylist();
                    if (reconnect) {
                        // reconnect is true only when the service is non-null, so this dereference
                        // holds.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Re-read after the list swap, so the bar's enabled state and times match the
                    // new list.
                    updateSeekBar();
                    AudioService.PlaybackState playbackState =
                            audioService != null && isPlaylistActive() ? audioService
                                    .getPlaybackState() : AudioService.PlaybackState.Stopped;
                    // A player that was paused while this screen was away starts blinking the time
                    // now.
                    if (playbackState == AudioService.PlaybackState.Paused) {
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                    }
                }
            } else if (
                    "com.mivorio.dev662530.app754365.Audio271959.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved list, the list is built from the resource arrays instead.
                expandPlaylist();
            } else if (
                    "com.mivorio.dev662530.app754365.Audio271959.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if (
                    "com.mivorio.dev662530.app754365.Audio271959.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same checks as the LOADED branch, but without savePlaylist, because the expand
                // intent already carried SAVE_AFTER_EXPANDING, and without the seek bar and blink
                // refresh.
                if (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    reconnect = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist sourcePlaylist = Audio271959_PlaylistManager.getCurrentPlaylist();
                if (sourcePlaylist != null) {

                    playlist = sourcePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (reconnect) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The indicator is hidden even when the manager returned no list, so it doesn't
                // stay on.
                hideRefreshIcon();
            } else
            if ("com.mivorio.dev662530.app754365.Audio271959.PlaylistManager.broadcast.ERROR".equals(
                    action)) {
                // This local hides the statusText field, so the title text is left untouched by an
                // error.
                String statusText = intent.getStringExtra(
                        "com.mivorio.dev662530.app754365.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The status extra must name a PlaylistStatus constant, or valueOf throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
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

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Ringtone results need no update of this screen.
        }
    }

    // Brings the cache states of the playlist's items in line with the player.
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute; every step reads the playlist and the services through it.
         */
        Audio271959 activity;

        /**
         * A cancelled task gets this call in place of onPostExecute, so a cancel never leads to a
         * redraw of the rows.
         */
        @Override
        protected final void onCancelled() {
        }

        /**
         * The rows are redrawn only when something changed and the task was not cancelled. The
         * result is the Boolean built in doInBackground.
         */
        @Override
        protected final void onPostExecute(Object result) {

            // The unboxing needs no null check, because doInBackground always returns a Boolean
            // from Boolean.valueOf.
            Boolean anyChanges = (Boolean) result;
            if (!isCancelled()) {
                if (anyChanges.booleanValue()) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        /**
         * The raw AsyncTask signature takes Object[] and returns Object; the arguments aren't
         * read, and all input comes through the activity field.
         */
        @Override
        protected final Object doInBackground(Object[] args) {

            boolean anyChanges = false;
            // Without a playlist or a connected cache service nothing is checked, and false is
            // returned.
            if (activity.playlist != null && activity.cacheService != null) {
                // Both settings are read once per run, so a change made during a run applies to
                // the next one.
                final boolean keepCached = CacheSettings.isCachingEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // Without a player only the downloaded flags are checked. An entry whose file
                // isn't kept on disk is marked not downloaded.
                if (activity.audioService == null) {
                    final int length = activity.playlist.size();
                    for (int i = 0; i < length; i++) {
                        // This is checked once per item, so a cancel from onStop ends the loop
                        // early.
                        if (!isCancelled()) {
                            AudioItem audioItem = activity.playlist.getItem(i);
                            if (audioItem != null) {
                                String url = audioItem.uri;
                                if (activity.cacheService.contains(url)) {
                                    CacheItem cacheItem = activity.cacheService.getItem(url);
                                    if (cacheItem.downloaded) {
                                        // A downloaded flag survives only when keep-cached is on
                                        // and the file exists.
                                        boolean isKept = keepCached
                                                && activity.hasCachedFile(url);
                                        if (!isKept) {
                                            activity.cacheService.setDownloaded(url, false);
                                            anyChanges = true;
                                        }
                                    }
                                }
                            }
                        } else {
                            break;
                        }
                    }
                } else {
                    // With a player, entries also get their play state. The current item of this
                    // list is marked STREAMING, PLAYING or PAUSED. Other items left in PLAYING or
                    // STREAMING are set to STOPPED.
                    boolean samePlaylist = activity.playlist
                            .isSamePlaylist(activity.audioService.getPlaylist());
                    // Both current-item checks below are also gated on samePlaylist.
                    AudioItem currentAudioItem = samePlaylist ? activity.audioService
                            .getCurrentItem() : AudioItem.empty();
                    final int length = activity.playlist.size();
                    for (int i = 0; i < length; i++) {
                        if (!isCancelled()) {
                            AudioItem audioItem = activity.playlist.getItem(i);
                            if (audioItem != null) {
                                String url = audioItem.uri;
                                boolean isCurrent = audioItem.isSameTrack(currentAudioItem);
                                if (activity.cacheService.contains(url)) {
                                    CacheItem cacheItem = activity.cacheService.getItem(url);
                                    if (cacheItem.downloaded) {
                                        boolean isKept = keepCached
                                                && activity.hasCachedFile(url);
                                        if (!isKept) {
                                            activity.cacheService.setDownloaded(url, false);
                                            anyChanges = true;
                                        }
                                    }
                                    CacheItem.CacheState state = cacheItem.state;
                                    // Queued items are downloaded when auto-download is on, except
                                    // live or non-downloadable ones. The last false matches the
                                    // download-only context action, whose fallback intent sends
                                    // AUTOPLAY false.
                                    if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                        if (audioItem.isDownloadable() && !audioItem.type
                                                .isLive()) {
                                            activity.cacheService
                                                    .download(
                                                            audioItem.uri, false, false);
                                        }
                                    } else {
                                        // Example: track 2 was left PLAYING in the cache and the
                                        // service has since moved to another list, so samePlaylist
                                        // is false and track 2 is set to STOPPED.
                                        if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                            activity.cacheService.setStatus(
                                                    url, CacheItem.CacheState.STOPPED);
                                            anyChanges = true;
                                        }
                                    }
                                }
                                // This runs outside the contains check, so the current item's
                                // status is set even for a url the cache didn't list yet.
                                if (samePlaylist && isCurrent) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setStatus(
                                                    url, CacheItem.CacheState.STREAMING);
                                            anyChanges = true;
                                        } else {
                                            activity.cacheService.setStatus(url,
                                                    CacheItem.CacheState.PLAYING);
                                            anyChanges = true;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                        anyChanges = true;
                                    }
                                }
                            }
                        } else {
                            break;
                        }
                    }
                }
            }
            return Boolean.valueOf(anyChanges);
        }
    }

    /**
     * All player broadcasts are ignored while the service holds another list, so this screen never
     * shows playback of a list it doesn't own.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // isPlaylistActive is evaluated once per broadcast, before any branch runs.
            String action = intent.getAction();
            boolean samePlaylist = isPlaylistActive();
            if (samePlaylist) {
                if ("com.mivorio.dev662530.app754365.broadcast.STATE_CHANGED".equals(
                        action)) {
                    String stateName = intent
                            .getStringExtra("com.mivorio.dev662530.app754365.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev662530.app754365.extra.PLAYER_TYPE", 0);
                    // The state extra must name a PlaybackState constant; a missing or unknown
                    // name makes valueOf throw.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                    switch (playbackState) {
                        // Preparing already shows the pause button and resets the time to 0:00,
                        // before any position arrives.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkRunner != null) {
                                if (currentTimeView != null) {
                                    blinkRunner.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkRunner != null) {
                                blinkRunner.start();
                            }
                            break;
                        case Playing:
                            // updateSeekBar restarts the one-second updater, which stops itself
                            // whenever playback is not running.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkRunner != null) {
                                if (currentTimeView != null) {
                                    blinkRunner.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        case Stopped:
                            // seekBar is null after onStop, so it is looked up again here and the
                            // reset still reaches the bar.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkRunner != null) {
                                if (currentTimeView != null) {
                                    blinkRunner.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            // On stop the title is blanked, unless it already reads the no-track
                            // text.
                            if (statusText != null && !statusText.equals(
                                    getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // The rows are redrawn on every state change so each one shows the new play
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev662530.app754365.broadcast.POSITION_CHANGED"
                        .equals(action)) {
                    // Position updates are dropped while seekBar is null, that is between onStop
                    // and the next updateSeekBar.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev662530.app754365.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev662530.app754365.broadcast.TRACK_CHANGED"
                        .equals(action)) {
                } else if ("com.mivorio.dev662530.app754365.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action)) {
                    String text = intent.getStringExtra(
                            "com.mivorio.dev662530.app754365.extra.NOW_PLAYING_TEXT");
                    // An empty text shows the no-track message. A text that arrives while the
                    // player is stopped blanks the title instead, unless the title already reads
                    // no-track.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                            if (playbackState == AudioService.PlaybackState.Stopped) {
                                if (statusText != null && !statusText.equals(
                                        getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.mivorio.dev662530.app754365.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title and is stored in statusText like any
                    // other title, so it also survives a recreation.
                    String message = intent
                            .getStringExtra("com.mivorio.dev662530.app754365.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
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
     * One listener serves both buttons, and callers tell them apart by the which value; dismissing
     * with back or a touch outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * One toast is reused, so rapid taps on shuffle or repeat replace its text instead of queuing
     * new toasts.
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

    // Whether the cache service holds a downloaded file for the url.
    private boolean hasCachedFile(String url) {
        // False for a null or empty url, or when no cache service is connected.
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getFilePath(url)).exists();
    }

    /**
     * The menu item id carries the track index and the group id carries the action;
     * onContextItemSelected reads both back. The ringtone entry is offered only on devices with
     * telephony.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, int trackIndex) {
        // Invalid indexes get an empty menu, with no header and no entries.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null) {
                contextMenu.setHeaderTitle(currentItem.title);
                // Only existing items get the info entry; a null item at a valid index gets the
                // generic header and only the sound and share entries.
                contextMenu.add(MENU_GET_TRACK_INFO, trackIndex, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(MENU_SET_RINGTONE, trackIndex, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(MENU_NOTIFICATION_SOUND, trackIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(MENU_ALARM_SET, trackIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(MENU_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * An item id of -1 means no track, and the item goes to the superclass. Sound actions take two
     * steps: write-settings access where it's needed, then storage access.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean handled;
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case MENU_GET_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            // The item is stored before the dialog is shown, because
                            // onPrepareDialog for the progress dialog reads it to start the fetch.
                            pendingAudioItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Example on API 23 without settings access for track 5: requestSettingsPermission
                // stores (1, 5), the settings screen returns under code 50, onActivityResult calls
                // requestWritePermission(1, 5), and a granted result for code 1 calls
                // setAsSound(5, TYPE_RINGTONE).
                case MENU_SET_RINGTONE:
                    if (ringtoneEnabled) {
                        // With settings access, the storage permission step follows at once.
                        // Otherwise the settings screen is requested first and onActivityResult
                        // resumes from there.
                        if (canWriteSettings()) {
                            requestWritePermission(REQUEST_CODE_SET_RINGTONE, trackIndex);
                        } else {
                            requestSettingsPermission(REQUEST_CODE_SET_RINGTONE, trackIndex);
                        }
                    }
                    break;
                case MENU_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestWritePermission(REQUEST_CODE_SET_NOTIFICATION, trackIndex);
                        } else {
                            requestSettingsPermission(REQUEST_CODE_SET_NOTIFICATION, trackIndex);
                        }
                    }
                    break;
                case MENU_ALARM_SET:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestWritePermission(REQUEST_CODE_SET_ALARM, trackIndex);
                        } else {
                            requestSettingsPermission(REQUEST_CODE_SET_ALARM, trackIndex);
                        }
                    }
                    break;
                case MENU_SHARE:
                    if (shareEnabled) {
                        String text = null;
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(trackIndex);
                            if (selectedItem != null) {
                                text = buildNowPlayingText(selectedItem);
                                if (text.length() == 0) {
                                    text = getString(
                                            R.string.listening_to,
                                            ActivityIdResolver.resolve(this,
                                                    defaultAccentColor));
                                }
                                // ACTION_SEND with the text/plain type lets the user pick any app
                                // that accepts shared text.
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case 11:
                    // Download and play when done.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                // With the cache service connected, the download starts directly.
                                // Otherwise an intent starts AudioCacheService with the same url
                                // and autoplay flag.
                                if (cacheService != null) {
                                    // The third argument matches the AUTOPLAY extra of the
                                    // fallback intent below, true for this entry and false for
                                    // group 12.
                                    cacheService.download(audioItem.uri, false, true);
                                } else {
                                    // Without a connection the cache service is started with an
                                    // explicit intent carrying the url and the autoplay flag.
                                    Intent cacheIntent = new Intent(
                                            "com.mivorio.dev662530.app754365.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra(
                                            "com.mivorio.dev662530.app754365.extra.FROM_URI",
                                            audioItem.uri);
                                    cacheIntent.putExtra(
                                            "com.mivorio.dev662530.app754365.extra.AUTOPLAY", true);
                                    startService(cacheIntent);
                                }
                                eventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                case 12:
                    // Download only.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, false);
                                } else {
                                    Intent cacheIntent = new Intent(
                                            "com.mivorio.dev662530.app754365.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra(
                                            "com.mivorio.dev662530.app754365.extra.FROM_URI",
                                            audioItem.uri);
                                    cacheIntent.putExtra(
                                            "com.mivorio.dev662530.app754365.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancel a running download.
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 both start the chosen track through playTrack.
                case 14:
                    playTrack(trackIndex);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(trackIndex);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause the current track.
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                                // Only the current track of the active list can be paused; for any
                                // other row the entry does nothing.
                                if (playlist.isCurrentIndex(trackIndex)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoPlay(false);
                                    Intent startIntent = new Intent(audioService.getPauseAction(),
                                            null,
                                            this,
                                            audioService.getClass());
                                    startService(startIntent);
                                }
                            }
                        }
                    }
                    break;
                case 17:
                    // Stop the current track.
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                                // Same rule as pause: only the current track of the active list is
                                // stopped.
                                if (playlist.isCurrentIndex(trackIndex)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoPlay(false);
                                    Intent startIntent = new Intent(audioService.getStopAction(),
                                            null,
                                            this,
                                            audioService.getClass());
                                    startService(startIntent);
                                }
                            }
                        }
                    }
                    break;
                case 18:
                    // Restart the track from the beginning.
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean changed = false;
                            // For the current track of the active list, the player seeks to 0 and
                            // the cached progress is reset. For any other track only the cached
                            // progress is reset, which needs the cache service.
                            if (playlist.isSamePlaylist(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(trackIndex)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                changed = true;
                                if (cacheService != null) {
                                    // The cached progress is keyed by the track's url.
                                    String url = playlist.getUri(trackIndex);
                                    cacheService.setProgress(url, 0);
                                }
                            } else {
                                if (cacheService != null) {
                                    String url = playlist.getUri(trackIndex);
                                    cacheService.setProgress(url, 0);
                                    changed = true;
                                }
                            }
                            if (changed) {

                                RecyclerView.Adapter adapter =
                                        recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                case 19:
                    // Delete the downloaded file.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                // Deleted directly while the cache service is connected, otherwise
                                // through a DELETE intent that starts it.
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev662530.app754365.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra(
                                        "com.mivorio.dev662530.app754365.extra.FROM_URI",
                                        audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups go to the superclass directly, skipping handled = true below.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * True for any non-null url other than lastBadHtml, which survives recreation through the
     * saved state.
     */
    private boolean hasNewErrorHtml(String html) {

        return html != null && !html.equals(lastBadHtml);
    }

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, PARENT_MANIFEST_KEY);
    }

    @Override
    protected void setContentView() {

        // Supplies audio_main, which must hold the stub, the recycler and the control ids that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio271959_activity_title);
        // The controls are inflated from a stub. NO_ID leaves the inflated view with the id from
        // its own layout, which onToolbarSwatchReady looks up as music_controls.
        ViewStub inflatable = (ViewStub) findViewById(R.id.music_controls);
        View inflated;
        if (inflatable != null) {
            inflatable.setLayoutResource(R.layout.music_controls);
            inflatable.setInflatedId(View.NO_ID);
            inflated = inflatable.inflate();
            if (inflated == null) {
                inflatable.setVisibility(View.GONE);
            }
        }
        // These lookups come after the stub is inflated, so ids from the music_controls layout can
        // be found.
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
        // Declares that adapter changes don't resize the RecyclerView, so it can skip full
        // relayouts.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean handled = false;
        if (savedInstanceState != null) {
            // Restored before the playlist load below, because showingTrackInfo and a restored
            // pending item decide the load's age limit.
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
            pendingAudioItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            // A restored pending item means a track-info fetch was interrupted by the recreation.
            handled = pendingAudioItem != null ? true : handled;
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                // The restored title shows at once; a later service broadcast or updateSeekBar can
                // replace it.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }
        // A load request from an earlier instance doesn't carry over to this one.
        playlistLoadPending = false;
        // A load already running in the manager is not started again.
        if (!Audio271959_PlaylistManager.isLoading(this)) {
            // Computed from the track types and files arrays each time a load is started.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio271959_track_types, R.array.Audio271959_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 0 while track info is shown or being fetched; otherwise one day.
                long maxAgeMilliSecs = showingTrackInfo || handled ? 0 : DateUtils.DAY_IN_MILLIS;
                // The manager answers with a LOADED or NOT_LOADED broadcast, and NOT_LOADED leads
                // to expandPlaylist in the receiver.
                loadPlaylist(maxAgeMilliSecs);
            } else {

                // Lists that can't be expanded are built from the resource arrays right here,
                // without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio271959/playlist_754365_662530_271959";
                expander = expander.withTracks(this,
                        R.array.Audio271959_track_files,
                        R.array.Audio271959_track_titles,
                        R.array.Audio271959_track_descriptions,
                        R.array.Audio271959_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                // A list built here isn't saved by onStop, because playlistExpandable is false on
                // this path.
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start the flags are computed here; after a recreation they were restored
            // above.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio271959_track_types,
                                R.array.Audio271959_track_files);
            }
            // A running expansion gets its refresh indicator back after a recreation.
            if (Audio271959_PlaylistManager.isExpanding(this)) {
                showRefreshIcon();
            }
        }
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner goes into contentAdLayout, which the cast requires to be a LinearLayout.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }
        // -1 takes the tints from the toolbar theme until a palette swatch arrives.
        applyToolbarTheme(-1);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int hexRgbColor, int hexTextColor) {

        // -1 means no swatch arrived. The controls keep their background, and only the tints are
        // reapplied.
        if (hexRgbColor != -1) {
            toolbarColor = hexRgbColor;
            LinearLayout musicControls = (LinearLayout)
                    findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(hexTextColor);
    }

    // -1 takes the text color from the toolbar theme.
    private void applyToolbarTheme(int hexTextColor) {

        if (hexTextColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            // A theme attribute of 0 means it didn't resolve, and activeTint keeps its earlier
            // value.
            if (toolbarTheme != 0) {
                int primaryTextColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, toolbarTheme));
                activeTint = primaryTextColor;
            }
        } else {
            activeTint = hexTextColor;
        }

        // inactiveTint defaults to activeTint and is derived from it whenever a toolbar theme
        // exists.
        inactiveTint = activeTint;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            // activeTint is passed as the base for the secondary color, so the inactive tint is
            // derived from the active one.
            inactiveTint = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme),
                    activeTint);
        }
        // Play, pause, prev, next and the time and title texts get the active tint. Shuffle and
        // repeat start with the inactive tint, and their update methods switch them later.
        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Back from the write-settings screen, the storage permission step continues only if
        // access was granted and a request is still pending. Otherwise the pending values are
        // dropped.
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                        requestWritePermission(pendingRequestType, pendingTrackIndex);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        // super is called for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog d) {

        super.onPrepareDialog(id, d);
        // Managed dialogs come through here on every show, including the re-show after a
        // recreation. That is how a fetch interrupted by rotation starts again.
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section below is shown only when its text is non-empty. Its heading, line
                // and text views are toggled together.
                if (showingTrackInfo) {
                    // trackInfoView is set in onCreateDialog, which the framework calls before the
                    // first prepare of this dialog.
                    if (trackInfoView != null) {
                        TextView textView;
                        textView = (TextView) trackInfoView.findViewById(
                                R.id.title_text);
                        if (textView != null) {
                            // An empty title shows the no-title text rather than hiding the
                            // section, unlike the other fields below.
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                textView.setText(trackInfoTitle);
                            } else {
                                String text = getString(R.string.track_has_no_title);
                                textView.setText(text);
                            }
                        }
                        View heading, line;
                        heading = trackInfoView.findViewById(R.id.artist_heading);
                        line = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) trackInfoView
                                        .findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so the scroll runs after the dialog has laid out its
                                    // text; scrolling earlier finds no content height to scroll
                                    // into.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Copied to a final local so the posted runnables below can use it after the field
                // is cleared.
                final AudioItem item = pendingAudioItem;
                if (item != null) {
                    boolean live = item.type.isLive();
                    // Live streams get server statistics, but only for urls other than
                    // lastBadHtml. Any other url shows the title and description only.
                    if (live) {

                        if (hasNewErrorHtml(item.uri)) {
                            pendingAudioItem = item;
                            // The result listener is built with this activity and the item, and
                            // the task is kept in infoTask so it can be cancelled.
                            MetadataFetchTask task = new MetadataFetchTask(
                                    new Audio271959_MetadataResultListener(this, item));
                            infoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingAudioItem = item;
                        TrackInfoListener completeListener = new Audio271959_TrackInfoListener(this, item);
                        // Bundled tracks are read through an asset descriptor, with the playlist
                        // folder put in front of the path. Example: folder "audio" and url "a.mp3"
                        // give "audio/a.mp3". Other urls go to FileMetadataTask.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(completeListener);
                            infoTask = task;
                            try {
                                String filename = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                // openFd works only for assets stored uncompressed; a compressed
                                // asset throws an IOException and lands in the catch below.
                                AssetFileDescriptor afd =
                                        getAssets().openFd(filename);
                                task.execute(afd);
                            } catch (IOException e) {
                                // An unreadable asset still opens the info dialog, with the title
                                // and description only.
                                e.printStackTrace();
                                infoTask = null;
                                pendingAudioItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            showTrackInfo(item, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            FileMetadataTask task = new FileMetadataTask(completeListener);
                            infoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With no item there is nothing to fetch, for instance a restored dialog
                    // without its item. The progress dialog is removed in a posted step, so the
                    // removal runs after the show in progress.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        ProgressDialog dialog;
        Dialog ret = null;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:

                dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                // Indeterminate: only a spinner and the message are shown.
                dialog.setIndeterminate(true);
                // Cancelling stops the running fetch and forgets the item, so the fetch isn't
                // restarted later.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Once showTrackInfo has cleared infoTask, a cancel only closes the dialog
                        // and changes no state.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingAudioItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                ret = dialog;
                break;
            case DIALOG_TRACK_INFO:
                // Kept so onPrepareDialog and onSaveInstanceState can reach the dialog's views.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                ret = new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.dialog_ok, new DialogInterface
                                .OnClickListener() {
                            // Closing the dialog either way clears the flag, so neither a later
                            // prepare nor a recreation treats it as open.
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // Other ids go to the base activity.
            default:
                ret = super.onCreateDialog(id);
                break;
        }
        return ret;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playback state are written each time the screen leaves the
        // foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public void onTrackClick(int itemIndex) {
        // Negative indexes are ignored.
        if (itemIndex >= 0) {
            playTrack(itemIndex);
            eventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request codes equal the pending request types. The callback carries no track, so the
        // stored pendingTrackIndex is used, and the pending values are cleared whatever the
        // outcome.
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE:

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The track index comes from the stored field, because the permission callback
                    // carries only the request code.
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_SET_NOTIFICATION:

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_SET_ALARM:

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;

    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for instance
     * with an empty list, and 0 is saved in that case.
     */
    private void savePlaybackState() {

        if (layoutManager != null) {
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == -1) {

                firstIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, firstIndex);
                    if (playlist != null) {
                        // playlist.playbackState must be non-null here, since name() is called on
                        // it.
                        editor.putString(KEY_PLAYER_STATE,
                                playlist.playbackState.name());
                        editor.putInt(KEY_CURRENT_TRACK,
                                playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-read on every start so a changed preference applies.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // serviceBinding blocks a second bind while the first one is still connecting.
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                // bindService doesn't deliver the START action to onStartCommand; the intent only
                // names the service and reaches its onBind.
                Intent intent = new Intent("com.mivorio.dev662530.app754365.audio.action.START",
                        null,
                        this,
                        AudioService.class)
                        .putExtra("com.mivorio.dev662530.app754365.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // Receivers live from onStart to onStop, so only a started screen reacts to broadcasts.
        if (audioServiceReceiver == null) {
            final IntentFilter constraints = new IntentFilter(
                    "com.mivorio.dev662530.app754365.broadcast.STATE_CHANGED");
            constraints.addAction(
                    "com.mivorio.dev662530.app754365.broadcast.NOW_PLAYING_TEXT_CHANGED");
            constraints.addAction(
                    "com.mivorio.dev662530.app754365.broadcast.POSITION_CHANGED");
            constraints.addAction(
                    "com.mivorio.dev662530.app754365.broadcast.TRACK_CHANGED");
            constraints.addAction(
                    "com.mivorio.dev662530.app754365.broadcast.ERROR");
            // Broadcasts carrying CATEGORY_DEFAULT still match this filter, and broadcasts without
            // categories match anyway.
            constraints.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, constraints);
            }
        }
        if (setRingtoneReceiver == null) {
            final IntentFilter constraints = new IntentFilter(
                    "com.mivorio.dev662530.app754365.SetRingtoneService.RINGTONE_SET");
            constraints.addAction(
                    "com.mivorio.dev662530.app754365.SetRingtoneService.ERROR");
            constraints.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, constraints);
            }
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter constraints = new IntentFilter(
                    "com.mivorio.dev662530.app754365.Audio271959.PlaylistManager.broadcast.PLAYLIST_LOADED");
            constraints.addAction(
                    "com.mivorio.dev662530.app754365.Audio271959.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            constraints.addAction(
                    "com.mivorio.dev662530.app754365.Audio271959.PlaylistManager.broadcast.PLAYLIST_SAVED");
            constraints.addAction(
                    "com.mivorio.dev662530.app754365.Audio271959.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            constraints.addAction(
                    "com.mivorio.dev662530.app754365.Audio271959.PlaylistManager.broadcast.ERROR");
            constraints.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, constraints);
            }
        }
        // audioService can still hold the reference from an earlier connection, so the bar is
        // refreshed before the new bind completes.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Expandable lists are saved on stop, unless a save is already running.
        if (playlistExpandable) {
            if (!Audio271959_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        // Cancelled here, and onPostExecute checks for cancellation, so the task won't redraw the
        // rows of a stopped screen.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding doesn't call onServiceDisconnected, so both flags are cleared here to let the
        // next onStart bind again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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
        // Cached views are looked up again when needed. A null seekBar also stops seekUpdater from
        // rescheduling itself.
        titleView = null;
        seekBar = null;
        // The indicator is hidden; onCreate or onRestart shows it again when an expansion runs.
        hideRefreshIcon();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The blinker is stopped so it doesn't keep toggling the time view of a destroyed screen.
        if (blinkRunner != null) {
            blinkRunner.stop();
        }
        // A cancelled AsyncTask skips onPostExecute, so a running info fetch doesn't finish into a
        // destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingAudioItem = null;

        // audioService is dropped only here, after onStop has already unbound the connection.
        audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Saving the pending item lets the fetch restart when the managed dialog is shown again
        // after recreation.
        if (pendingAudioItem != null) {
            savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, pendingAudioItem);
        }
        // Saved even when null, so a restored instance starts with the same known-bad url.
        savedInstanceState.putString(KEY_LAST_BAD_7_HTML, lastBadHtml);
        savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is open. Otherwise the
        // value from the last read is saved.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View v = trackInfoView.findViewById(R.id.scrollview);
                if (v != null) {
                    trackInfoScrollY = v.getScrollY();
                    savedInstanceState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(KEY_START_PROGRESS, startProgressWhenReady);
        savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // A restarted screen refreshes an expandable list: an EXPANDED status rebuilds it, and a
        // SAVED one reloads the file with the one-day limit.
        if (playlistExpandable) {
            // AdManager.resume is called only for expandable lists.
            AdManager.resume();
            PlaylistStatus status = Audio271959_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is kept only when shareMenuShown is set; otherwise it is removed.
        if (shareMenuShown) {
            MenuItem item = menu.findItem(R.id.share);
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
        // The refresh item exists only when needRefreshAction is set. A progress request made
        // before the menu existed is carried out now.
        if (needRefreshAction) {
            // The item is kept so that showRefreshIcon and hideRefreshIcon can expand or collapse
            // its action view later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshIcon();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The check marks follow the stored modes, not the service's.
        MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int selector = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = submenu.findItem(selector);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        submenuItem = menu.findItem(R.id.repeat_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int selector;
                switch (mode) {
                    case ONE_TRACK:
                        selector = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selector = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        selector = R.id.repeat_mode_off;
                        break;
                }
                MenuItem menuItem = submenu.findItem(selector);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // goto_current_track only shows the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:

                // The repeat items change nothing without a list, while the shuffle items act
                // either way.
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
            case R.id.share:
                String text = "";
                // Prefers the service's track title, skipping the no-track text, plus the url for
                // streams. Without a service track, the screen's current item is formatted
                // instead. An empty result falls back to a default name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else {
                    // Example: no service track and the screen's cursor at index 4 give the
                    // formatted text of item 4; a cursor of -1 leaves the text empty and the
                    // fallback below is used.
                    int index = playlist != null ? playlist.getCurrentIndex() : -1;
                    if (index != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        text = buildNowPlayingText(audioItem);
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            ActivityIdResolver.resolve(Audio271959.this, defaultAccentColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.refresh:
            {
                // The scroll position is saved before the list is rebuilt.
                savePlaybackState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

}
