/*
 * Shows one playlist of tracks in a RecyclerView and drives playback through a bound AudioService,
 * with play, pause, previous, next, shuffle and repeat controls and a seek bar. The list is either
 * built at once from resource arrays or, when Playlist.isExpandable says so, loaded or expanded by
 * Audio271689_PlaylistManager, which broadcasts the outcome and hands the list over through its
 * static current playlist. onStart binds the service and registers three receivers, and onStop
 * undoes both. Shuffle and repeat modes live in shared preferences. Context-menu actions go
 * through write-settings and storage permission steps to SetRingtoneService or to the cache
 * service, and track details are fetched by background tasks and shown in dialogs.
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
 * Audio activity subclass. Shows a list of audios.
 *
 */
public class Audio271689 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.PlaylistContextMenuListener {
    /**
     * Storage permission request codes. requestSaveAccess passes the sound type itself as the
     * request code, so onRequestPermissionsResult can tell ringtone, notification and alarm apart
     * from requestCode alone.
     */
    protected static final int REQUEST_RINGTONE_PERMISSION = 1;
    protected static final int REQUEST_NOTIFICATION_PERMISSION = 2;
    protected static final int REQUEST_ALARM_PERMISSION = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult. It differs
     * from 1 to 3, so the settings result and the permission results can't be confused.
     */
    protected static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Dialog ids for showDialog and removeDialog. The value 2 also appears as
     * REQUEST_NOTIFICATION_PERMISSION, but dialog ids and request codes are used in separate id
     * spaces.
     */
    protected static final int DIALOG_TRACK_INFO = 2;
    protected static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static boolean firstStart = true;
    /**
     * Passed to ActivityIdResolver.resolve to build the fallback share text when no track text is
     * available. This class never changes it from -1.
     */
    int activityId = -1;
    /**
     * Store the type of ringtone requested so we can set it after the user
     * approves
     */
    private int pendingType = -1;
    /**
     * Store the selected item so we can set it after the user approves
     */
    private int pendingIndex = -1;
    /**
     * Replaced in every onStart from PodcastPreferences.getDefaultPlayMode.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Static, so one helper is shared by every instance of this activity. It is used only by
     * isParentReachable.
     */
    private static ActivityHelper activityHelper = new ActivityHelper();
    /**
     * Set in onServiceConnected and cleared in onDestroy. Binding is asynchronous, so almost every
     * playback path checks this for null before using it.
     */
    private AudioService audioService;
    /**
     * serviceBinding marks a bindService call in flight so that onStart doesn't bind a second
     * time. serviceBound turns true only in onServiceConnected. onStop clears both, but only when
     * the service is bound.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each receiver is non-null exactly while it is registered. onStart creates and registers it
     * only when it is null, and onStop unregisters it and nulls it, so registrations stay balanced
     * across start and stop cycles.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set true in onRetainCustomNonConfigurationInstance during a configuration change and reset
     * to false in onPause.
     */
    private boolean configChanging;
    /**
     * Gate the ringtone, notification, alarm and share entries of the track context menu and their
     * handlers. shareInMenu decides whether Share appears as a toolbar button. All start false.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareInMenu = false;
    /**
     * True when the playlist comes from Audio271689_PlaylistManager rather than being built in
     * onCreate. It decides whether onRestart reloads the list, whether onStop saves it, and it is
     * kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next onServiceConnected or refreshAdapter starts track 0 and clears it again.
     * onCreate sets it false.
     */
    private boolean needsPlaylistSync;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView titleView;
    /**
     * needRefreshAction keeps the refresh item in the options menu. progressWhenReady records a
     * refresh progress request made before the menu existed, so onCreateOptionsMenu can show the
     * progress late. Both are saved across recreation.
     */
    private boolean needRefreshAction;
    private boolean progressWhenReady;
    private MenuItem refreshItem;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the one on screen.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Starting tints only. applyColors overwrites both in onCreate, and again whenever the toolbar
     * swatch arrives.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * The visibility the next blinker tick applies to currentTimeView: true means the next tick
     * shows the time.
     */
    private boolean blinkOn = false;
    /**
     * Created during construction on the main thread, so the runnables posted to it can touch
     * views and dialogs.
     */
    private final Handler handler = new Handler();
    private CacheBinding cacheBinding;
    private CacheSyncTask cacheSyncTask;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Display rotation read in onCreate. It stays -1 if no default display is returned.
     */
    private int rotation = -1;
    /**
     * Last text passed to setTrackTitle. It is saved in the bundle and shown again in onCreate
     * after recreation.
     */
    private String statusText;
    /**
     * True while the track info dialog is meant to be on screen. The OK button and cancel clear
     * it, showTrackInfo sets it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    // The trackInfoView is created in onCreateDialog as a member variable
    // so we can set its content in onPrepareDialog.
    private View trackInfoView;
    // The following are part of the state to save/restore.
    int trackInfoScrollY;
    /**
     * Field values for the track info dialog. onPrepareDialog hides the heading, divider and text
     * of any field that is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. onContextItemSelected sets it before showing the progress
     * dialog, onPrepareDialog reads it to start the fetch, and it is cleared when the fetch ends,
     * fails or is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch task. The progress dialog's cancel listener and onDestroy cancel it with
     * interruption allowed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live item whose uri equals this value is not fetched again; isNewHtml makes the
     * comparison. volatile makes a write from any thread visible to the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Applies a repeat mode in three places: the service, this activity's playlist and the
     * indicator. It then stores the mode's name under REPEAT_MODE, the key getRepeatMode reads. A
     * non-empty message becomes a toast. For example, tapping the indicator while in OFF calls
     * this with ONE_TRACK and the repeating-current-song text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        updateRepeatIndicator(repeat);
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev662530.app754365.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                // commit writes synchronously and returns a success flag that this code doesn't
                // check. The in-memory value is updated either way, so getRepeatMode sees the new
                // mode at once.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    /**
     * Receives the AudioService binder. On connect it refreshes the progress views, blinks the
     * time if playback is paused, reconciles this activity's list with the service's list, and
     * updates the indicators.
     */
    private ServiceConnection serviceConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    // The binder exposes the service through its serviceRef field, and the
                    // referent is cast to AudioService.
                    ServiceBinder sb = (ServiceBinder) service;
                    audioService = (AudioService) sb.serviceRef.get();
                    serviceBound = true;
                    // Runs before the list reconciliation below, so the seek bar reflects whether
                    // the service already held this list at the moment of binding.
                    updateProgressViews();
                    // If the service is paused, start blinking the time
                    if (audioService.getPlaybackState()
                            == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    if (playlist != null && audioService != null) {
                        // Sometimes the activity and service can get
                        // out of sync. Do a quick sync if the two
                        // aren't referencing the same list.
                        Playlist servicePlaylist = audioService.getPlaylist();
                        // A service list that is non-empty and isSamePlaylist this one is adopted, so
                        // activity and service share one Playlist instance and index changes show
                        // in both. A service with no list or an empty one receives this activity's
                        // list. A service playing a different non-empty list is left as it is.
                        if (servicePlaylist != null && servicePlaylist.size() != 0) {
                            if (playlist.isSamePlaylist(servicePlaylist)) {
                                playlist = servicePlaylist;
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                PlaylistAdapter adapter =
                                        (PlaylistAdapter) recycler.getAdapter();
                                if (adapter != null) {
                                    adapter.setPlaylist(servicePlaylist);
                                }
                            }
                        } else {
                            // The service has no list or an empty one, so it receives this
                            // activity's list with a start index of 0 and auto play turned off.
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                        }
                        // A sync was requested before the service was available. Starting track 0
                        // now also hands this list to the service through playTrack.
                        if (needsPlaylistSync) {
                            playTrack(0);
                            needsPlaylistSync = false;
                        }
                    }
                    // Indicators are refreshed from the stored preferences, which take precedence
                    // over the modes on either list.
                    updateIndicators();
                }
                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // Only the flag is cleared. audioService keeps its reference, so the null
                    // checks elsewhere still pass after a disconnect.
                    serviceBound = false;
                }
            };
    /**
     * Connection for AudioCacheService. On connect it keeps the service and asks it to load its
     * cache data file. On disconnect it clears the flag and cacheBinding; audioCacheService keeps
     * its reference.
     */
    private ServiceConnection cacheConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    ServiceBinder sb = (ServiceBinder) service;
                    audioCacheService = (AudioCacheService) sb.serviceRef.get();
                    cacheBound = true;
                    audioCacheService.loadCache("Audio271689_cache.dat");
                }
                @Override
                public void onServiceDisconnected(ComponentName name) {
                    cacheBound = false;
                    cacheBinding = null;
                }
            };
    /**
     * Each tick flips currentTimeView between visible and invisible, so the time of a paused track
     * flashes. The tick rate is set inside Blinker. Nothing happens while the view hasn't been
     * looked up yet.
     */
    private Blinker blinker =
            new Blinker(new Runnable() {
                @Override
                public void run() {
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
     * Listener for the storage rationale dialog. Both buttons share it, so it switches on which
     * button was pressed.
     */
    private DialogInterface.OnClickListener confirmListener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // pendingType is 1, 2 or 3 here, as set by requestSaveAccess, and it
                            // comes back as requestCode in onRequestPermissionsResult.
                            ActivityCompat.requestPermissions(Audio271689.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingType);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // A refusal, or any other button, drops the pending request so a later
                            // result cannot act on a stale index.
                            pendingType = -1;
                            pendingIndex = -1;
                            break;
                    }
                }
            };
    /**
     * Back press or a touch outside the rationale dialog also drops the pending request.
     */
    private DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingType = -1;
                    pendingIndex = -1;
                }
            };
    /**
     * Builds the lowercased type name plus "_event", which gives "audio_event".
     */
    private static String eventName() {
        return ("Audio").toLowerCase() + "_event";
    }
    /** Sets the content view. */
    @Override
    protected void setContentView() {
        // Inflates the audio layout. The music controls are added later, in onCreate, from a
        // ViewStub inside it.
        setContentView(R.layout.audio_main);
    }
    /** Only analytics events and internal logs. */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    /** Only analytics events and internal logs. */
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio271689_activity_title);
    }
    /**
     * Returns true if this activity should have a toolbar.
     *
     * @return Whether this activity wants the toolbar.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    /**
     * Returns true if this activity should go to its parent's activity
     * after an up navigation button is pressed in the action bar.
     *
     * @return True if the upNavigationHandler should be invoked.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }
    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    /** Returns whether this is a detail activity. */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    /** Returns false, since AudioActivity handles its own colors. */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Builds the screen in a fixed order: the control strip is inflated, the buttons are wired,
     * the saved state is restored, the playlist is obtained along one of three paths, then volume,
     * ads, rotation and colors are set up. The restore must come before the playlist step, because
     * showingTrackInfo and needTrackInfo choose the saved list's maximum age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio271689_activity_title);
        // The controls are inflated from a ViewStub on every create. The guard covers layouts
        // without the stub.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id given by its own layout instead of taking
            // one from the stub.
            viewStub.setInflatedId(ViewStub.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Only play and pause are kept in fields, because updateControls switches their visibility
        // later. The other buttons are only wired for clicks.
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
        // recycler is used without a null check here and in playTrack, so the layout must provide
        // it.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        // This improves performance of your app, if you know that changes in
        // adapter content can't change the layout of the RecyclerView.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        boolean needTrackInfo = false;
        // The keys read here must match those written in onSaveInstanceState exactly, including
        // the LastBad7Html spelling.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info is pending if a fetch was in progress or the dialog was open when the
            // state was saved.
            needTrackInfo = (pendingTrackItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle both shows the text and writes statusText back.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        needsPlaylistSync = false;
        // Three paths. If the manager is idle and the list is expandable, the saved file is
        // loaded. If the manager is idle and the list is fixed, it is built at once from resource
        // arrays. If the manager is busy, the list arrives later through PlaylistManagerReceiver.
        if (!Audio271689_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio271689_track_types,
                    R.array.Audio271689_track_files);
            if (playlistExpandable) {
                // Only expandable lists keep the refresh item, because onCreateOptionsMenu removes
                // it when this is false. 86400000 ms is 24 × 60 × 60 × 1000, one day, as the
                // maximum age passed to loadPlaylist.
                needRefreshAction = true;
                // Accept a saved playlist up to a day old, unless track info
                // is being restored.
                loadPlaylist(((!showingTrackInfo) && (!needTrackInfo)) ?
                        86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                // The same key is used in expandPlaylist, so the list built here and the one
                // expanded later have the same key.
                expander.key = "Audio271689/playlist_754365_662530_271689";
                expander = expander.withTracks(
                        this,
                        R.array.Audio271689_track_files,
                        R.array.Audio271689_track_titles,
                        R.array.Audio271689_track_descriptions,
                        R.array.Audio271689_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle and repeat are taken from preferences, not from any earlier list, so the
                // user's last choice carries over.
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                // Installs the adapter on first use and restores the saved scroll position.
                refreshAdapter();
            }
        } else {
            // On a fresh start the flags are computed here. After recreation they were already
            // restored from the bundle and are left as they are.
            if (savedInstanceState == null) {
                needRefreshAction = Playlist.isExpandable(
                        this,
                        R.array.Audio271689_track_types,
                        R.array.Audio271689_track_files);
                playlistExpandable = needRefreshAction;
            }
            // If the menu doesn't exist yet, this only sets progressWhenReady, and
            // onCreateOptionsMenu shows the progress later.
            if (Audio271689_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 asks applyColors to take the tints from the toolbar theme until a swatch color
        // arrives.
        applyColors(-1);
    }
    /**
     * Binds to the audio service if it is neither bound nor binding, registers the three receivers
     * that are absent, then refreshes the progress views.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        Intent serviceIntent;
        // Connect to the audio service.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The intent names the service class explicitly, and its action string is passed along
            // with the bind.
            serviceIntent = new Intent("com.mivorio.dev662530.app754365.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev662530.app754365.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it isn't running. The connection callback
            // arrives later, on the main thread.
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // Playback broadcasts handled by AudioServiceReceiver. TRACK_CHANGED is registered
            // here, but the receiver doesn't act on it.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev662530.app754365.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev662530.app754365.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev662530.app754365.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev662530.app754365.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev662530.app754365.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev662530.app754365.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev662530.app754365.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            // Outcome broadcasts of the playlist manager's load, save and expand work, handled by
            // PlaylistManagerReceiver.
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev662530.app754365.Audio271689.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev662530.app754365.Audio271689.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev662530.app754365.Audio271689.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev662530.app754365.Audio271689.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev662530.app754365.Audio271689.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Populate seekBar, currentTimeView, and titleView.
        updateProgressViews();
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Stores the list's scroll position and the playback state each time the screen loses
        // focus, for refreshAdapter to read back.
        savePosition();
        configChanging = false;
    }
    /** Saves UI state changes to the savedInstanceState.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The item is written only when present. onCreate then reads null and treats the fetch as
        // finished.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // last stored value is saved.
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    /**
     * Runs when the stopped screen comes back. For an expandable list it re-fetches the current
     * contents according to the manager's status: EXPANDED triggers a new expansion and SAVED
     * reloads the file with a one-day maximum age. Any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // If the playlist is expandable, make sure to get the current
        // playlist contents.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio271689_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    /**
     * Tears down in order: the list is saved, the cache sync is cancelled, the service is unbound,
     * the receivers are unregistered, the cached views are dropped and the blinker is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Skipped while the manager is saving or expanding. expandPlaylist asks the manager to
        // save after expanding.
        if (playlistExpandable && !Audio271689_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            // Unbinding only happens after a completed bind. Both flags are cleared so that the
            // next onStart binds again.
            unbindService(serviceConnection);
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
        // No need to keep the following views.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
        // onServiceConnected starts the blinker again after the next bind if the player is paused.
        if (blinker != null) {
            blinker.stop();
        }
        // The blinker may have been stopped with the time hidden, so it is shown again.
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the fetch with interruption allowed, so a late result can't reach a destroyed
        // activity through this task.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }
    /** Steps to put on a configuration change (rotation). */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the configuration change. onPause resets the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * Inflates the options menu, then keeps or removes Share and Refresh according to shareInMenu
     * and needRefreshAction. It also keeps refreshItem so that refresh progress can be shown on
     * it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInMenu) {
            // Set Share as a toolbar button.
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // Shows refresh progress that was requested before the menu existed.
            if (progressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    /**
     * Handles shuffle, repeat, refresh, stop, go-to-current and share. Anything not marked handled
     * also goes to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        if (item.getItemId() == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            // The shuffle items leave handled false, so super also receives them after the mode
            // has changed.
            handled = false;
        } else if (item.getItemId() == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        } else if (item.getItemId() == R.id.repeat_mode_off) {
            // Repeat changes through the menu require a playlist. Without one, the item falls
            // through to super.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (item.getItemId() == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (item.getItemId() == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (item.getItemId() == R.id.refresh) {
            // Save the index and expand the playlist.
            savePosition();
            expandPlaylist();
            eventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (item.getItemId() == R.id.stop) {
            if (audioService != null) {
                // The stop intent uses the service's own action and class, so the running instance
                // receives it through startService.
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        } else if (item.getItemId() == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (item.getItemId() == R.id.share) {
            // Share text example: with a service track whose now-playing text is Song and a remote
            // item at uri U, the message is listening_to filled with Song, then a space, then U.
            // If the service has no track, the text is built from the playlist's current item
            // instead.
            String message = "";
            if (audioService != null && audioService.hasTrack()) {
                String currentTrack = audioService.getNowPlayingText();
                if (currentTrack != null && currentTrack.length() > 0
                        && !currentTrack.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, currentTrack);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                message = nowPlayingText(playlist.getCurrentItem());
            }
            // Last fallback: the listening_to text filled with the name resolved for activityId.
            if (message.length() == 0) {
                message = getString(R.string.listening_to,
                                ActivityIdResolver.resolve(this, activityId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(shareIntent);
            handled = true;
        }
        return handled || super.onOptionsItemSelected(item);
    }
    /** Checks the current shuffle and repeat modes in their submenus. */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                shuffleItem = subMenu.findItem(
                        (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                // An unexpected mode leaves the repeat-off entry ticked.
                switch (repeat) {
                    case OFF:
                        repeatId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = repeatSubMenu.findItem(repeatId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * Handles the music control buttons. Transport buttons act through the service when it holds
     * this list, and otherwise only move the local selection.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the whole list to the service and starts at the list's current
                    // index, or at 0 when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev662530.app754365.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev662530.app754365.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, it moves to the previous track. Otherwise only
                // the local selection moves back and the rows are redrawn.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per tap, each
                // with its own toast.
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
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
     * Called when the user selects an item from the context menu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        if (id != -1) {
            handled = true;
            switch (item.getGroupId()) {
                // Ringtone flow: without write-settings access, the system settings screen is
                // offered first, and onActivityResult continues with requestSaveAccess. With
                // access, the storage permission is checked directly. Groups 2 and 3 follow the
                // same steps for notification and alarm sounds.
                case 1: // ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestSaveAccess(REQUEST_RINGTONE_PERMISSION, id);
                        } else {
                            requestWriteSettings(REQUEST_RINGTONE_PERMISSION, id);
                        }
                    }
                    break;
                case 2: // notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSaveAccess(REQUEST_NOTIFICATION_PERMISSION, id);
                        } else {
                            requestWriteSettings(REQUEST_NOTIFICATION_PERMISSION, id);
                        }
                    }
                    break;
                case 3: // alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSaveAccess(REQUEST_ALARM_PERMISSION, id);
                        } else {
                            requestWriteSettings(REQUEST_ALARM_PERMISSION, id);
                        }
                    }
                    break;
                case 4: // share
                    if (shareEnabled) {
                        Intent shareIntent;
                        // Builds a plain-text share for the selected row, or shows a toast when
                        // there is no list or no item.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String message = nowPlayingText(audioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                            ActivityIdResolver.resolve(this, activityId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6: // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            // The item must be stored before showDialog, because onPrepareDialog
                            // reads pendingTrackItem to start the fetch.
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case 11: // download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        // Only downloadable, non-live items can be downloaded. Live streams are
                        // skipped without a message.
                        if (audioItem != null && audioItem.isDownloadable()
                                && !audioItem.type.isLive()) {
                            if (audioCacheService != null) {
                                // The third argument matches the AUTOPLAY extra of the intent used
                                // when the service isn't connected: true for download and play,
                                // false for download only.
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                // If the cache service isn't available, send an intent.
                                Intent intent = new Intent(
                                        "com.mivorio.dev662530.app754365.AudioCache.action.DOWNLOAD",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.mivorio.dev662530.app754365.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra(
                                        "com.mivorio.dev662530.app754365.extra.AUTOPLAY",
                                        true);
                                startService(intent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12: // download only
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable()
                                && !audioItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                // If the cache service isn't available, send an intent.
                                Intent intent = new Intent(
                                        "com.mivorio.dev662530.app754365.AudioCache.action.DOWNLOAD",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.mivorio.dev662530.app754365.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra(
                                        "com.mivorio.dev662530.app754365.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13: // cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14: // play
                    // Groups 14 and 15 both play the selected track.
                    playTrack(id);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15: // play now
                    playTrack(id);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // pause
                    // Pause and stop apply only when the service holds this list and the row is
                    // its current track. Otherwise nothing happens.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 18: // reset play position
                    // For the current track the service seeks to 0 and the cached progress is
                    // cleared. For another track only the cached progress is cleared. The rows are
                    // redrawn only when something changed.
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(
                                        playlist.getUri(id),
                                        0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                    playlist.getUri(id),
                                    0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: // delete from cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            // Deletion goes directly to the connected cache service, or as a
                            // DELETE intent when it isn't connected.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                // If the cache service isn't available, send an intent.
                                Intent intent = new Intent(
                                        "com.mivorio.dev662530.app754365.AudioCache.action.DELETE",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.mivorio.dev662530.app754365.extra.FROM_URI",
                                        audioItem.uri);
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
        return handled || super.onContextItemSelected(item);
    }
    @Override
    public void onTrackClick(int position) {
        if (position >= 0) {
            playTrack(position);
            eventName();
            getActivityTitleForAnalytics();
        }
    }
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(
                        6,
                        position,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                // The fallback header is used when the index is valid but the item is null. In
                // that case the track info entry is left out.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A device without phone service cannot set a ringtone.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(
                        1,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(
                        2,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(
                        3,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(
                        4,
                        position,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        // An empty or null title is shown as a placeholder, so the title line
                        // never appears blank.
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View view = trackInfoView.findViewById(R.id.artist_heading);
                View viewLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each field has a heading, a divider and a text view that are shown or hidden
                // together. A null or empty value hides all three.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.album_heading);
                viewLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.year_heading);
                viewLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                viewLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.description_heading);
                viewLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so that the scroll runs after the dialog lays out the new
                            // text. Scrolling earlier could be clamped to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live items get a metadata fetch from their uri. Assets and other files get a tag
            // read. Without a pending item the progress dialog is closed again.
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {
                if (trackItem.type.isLive()) {
                    // Don't fetch again from a stream whose last result was bad.
                    if (isNewHtml(trackItem.uri)) {
                        pendingTrackItem = trackItem;
                        MetadataFetchTask.ResultListener listener = new Audio271689_MetadataResultListener(this, trackItem);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{trackItem.uri});
                    } else {
                        showTrackInfo(trackItem, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackItem = trackItem;
                    TrackInfoListener listener = new Audio271689_TrackInfoListener(this, trackItem);
                    // Example: with folder audio and uri a.mp3, the asset opened is audio/a.mp3. A
                    // null or empty folder leaves the uri unchanged.
                    if (trackItem.isAsset()) {
                        AssetInfoTask trackTask = new AssetInfoTask(listener);
                        trackInfoTask = trackTask;
                        try {
                            String assetFile = trackItem.uri;
                            String audioFolder = (playlist != null) ? playlist.folder : null;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                assetFile = audioFolder + "/" + assetFile;
                            }
                            // openFd works only on assets stored uncompressed. Missing or
                            // compressed files throw an IOException, which the catch below
                            // handles.
                            trackTask.execute(getAssets().openFd(assetFile));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            // Reset the pendingTrackItem if the act of opening
                            // the asset resource failed.
                            pendingTrackItem = null;
                            // Posted so that removeDialog runs after onPrepareDialog has returned,
                            // not while the dialog is still being prepared.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Close the progress dialog so the user isn't left waiting.
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        FileMetadataTask trackTask = new FileMetadataTask(listener);
                        trackInfoTask = trackTask;
                        trackTask.execute(new String[]{trackItem.uri});
                    }
                }
            } else {
                // Close the progress dialog if there is no track to fetch,
                // after onPrepareDialog finishes.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                // Inflated with no parent. The AlertDialog supplies the container.
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                dialog =
                        new AlertDialog.Builder(this)
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .setView(trackInfoView)
                                .setPositiveButton(R.string.dialog_ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // OK and cancel both mark the dialog as closed, so
                                                // it isn't restored after recreation.
                                                showingTrackInfo = false;
                                            }
                                        })
                                .setOnCancelListener(
                                        new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                showingTrackInfo = false;
                                            }
                                        })
                                .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Give the user a chance to cancel slow fetch operations.
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling stops the task and forgets the item. removeDialog makes
                            // the next showDialog build a fresh progress dialog.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    }
                );
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    /** Handles the result of the write settings screen. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    requestSaveAccess(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending values are cleared whatever the outcome, including for request codes passed
        // to super.
        pendingType = -1;
        pendingIndex = -1;
    }
    /**
     * Example: title T, artist A, year Y and no album gives T (A, Y). A remote item adds a space
     * and its uri. With no title the uri alone is used, and a null item gives empty text. The
     * result is always wrapped in the listening_to string.
     */
    private String nowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null
            && audioItem.title != null && audioItem.title.length() > 0) {
            text = audioItem.title;
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasArtist || hasAlbum || hasYear) {
                text += " (";
                if (hasArtist) {
                    text += artist;
                    if (hasAlbum) {
                        text += ", " + album;
                    }
                    if (hasYear) {
                        text += ", " + year;
                    }
                } else if (hasAlbum) {
                    text += album;
                    if (hasYear) {
                        text += ", " + year;
                    }
                } else if (hasYear) {
                    text += year;
                }
                text += ")";
            }
            if (audioItem.isRemote()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += audioItem.uri;
            }
        } else if (audioItem != null
                && audioItem.uri != null && audioItem.uri.length() > 0) {
            text = audioItem.uri;
        }
        return getString(R.string.listening_to, text);
    }
    /** Returns the localized name of a ringtone type. */
    private String getSoundTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }
    /**
     * Hands the list to the manager through its static current playlist before starting the SAVE
     * action. The file name is the same one that loadPlaylist and expandPlaylist use.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev662530.app754365.Audio271689.PlaylistManager.action.SAVE",
                null,
                this,
                Audio271689_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME",
                "Audio271689_playlist.json");
        Audio271689_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    /**
     * Reads the repeat mode that setRepeatMode stores under REPEAT_MODE, defaulting to OFF.
     * valueOf throws on an unknown name and never returns null, so the fallback chain below runs
     * only if getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode loadedMode = null;
        // Read SharedPreferences
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev662530.app754365.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            loadedMode = Playlist.RepeatMode.valueOf(
                    preferences.getString(
                            "REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        if (loadedMode == null) {
            // If user prefs are missing, take the repeat mode from
            // either the playlist or the service.
            if (playlist != null) {
                loadedMode = playlist.repeatMode;
            } else if (audioService != null) {
                loadedMode = audioService.getRepeatMode();
            } else {
                loadedMode = Playlist.RepeatMode.OFF;
            }
        }
        return loadedMode;
    }
    /** Returns the shuffle mode stored in shared preferences. */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode loadedMode = null;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev662530.app754365.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            loadedMode = Playlist.ShuffleMode.valueOf(
                    preferences.getString(
                            "PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (loadedMode == null) {
            // If user prefs are missing, take the shuffle mode from
            // either the playlist or the service.
            if (playlist != null) {
                loadedMode = playlist.shuffleMode;
            } else if (audioService != null) {
                loadedMode = audioService.getShuffleMode();
            } else {
                loadedMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return loadedMode;
    }
    /**
     * OFF shows the plain repeat icon with the inactive tint, ONE_TRACK shows the repeat-one icon
     * with the active tint, and ALL_TRACKS shows the plain icon with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeat) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * SHUFFLE only changes the tint and keeps whatever icon is already set. The other modes also
     * set the plain shuffle icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffle) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffle) {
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
    private void updateIndicators() {
        // Both indicators follow the stored preferences, not the modes on either playlist.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }
    /**
     * Sets the mode on this activity's list and on the service's list, reshuffling each one for
     * SHUFFLE. Then it updates the indicator, stores the mode and shows the optional toast.
     * Switching to SEQUENTIAL changes only the flag and leaves the current order alone.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ?
                audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // The service list is reshuffled only when hasSameOrder against the local list
                    // is false. With no local list it is always reshuffled.
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev662530.app754365.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    /**
     * Uses the activity's own preferences file, separate from the shared mode preferences. It
     * stores the first fully visible row, or 0 when none is fully visible, together with the
     * playback state and current index, and refreshAdapter scrolls back to listIndex.
     */
    private void savePosition() {
        if (layoutManager != null) {
            // Save the first completely visible item.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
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
            String action = intent.getAction();
            if (!"com.mivorio.dev662530.app754365.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev662530.app754365.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    /**
     * Before Android M the write-settings permission is granted at install time, so only M and
     * later need the runtime check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    /**
     * A single listener serves both buttons and tells them apart by the which argument. The cancel
     * listener covers back press and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }
    /**
     * Stores the request, then asks whether to open the system write-settings screen. The result
     * comes back to onActivityResult under REQUEST_WRITE_SETTINGS_PERMISSION.
     */
    private void requestWriteSettings(int type, int index) {
        // Save the index of the item to be set as a ringtone.
        pendingType = type;
        pendingIndex = index;
        DialogInterface.OnClickListener openSettingsListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open directly on this app's
                        // entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev662530.app754365"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                openSettingsListener,
                cancelListener);
    }
    /**
     * Three outcomes. If the storage permission is missing and a rationale is due, an explanation
     * dialog comes first. If it is missing without a rationale, the system prompt appears at once,
     * with the type as request code. If it is granted, the sound is set now.
     */
    private void requestSaveAccess(int type, int index) {
        // Save the index of the item to be set as a ringtone.
        pendingType = type;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        confirmListener,
                        cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                case REQUEST_RINGTONE_PERMISSION:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_PERMISSION:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_PERMISSION:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // No permission callback follows in this branch, so the pending values are cleared
            // here.
            pendingType = -1;
            pendingIndex = -1;
        }
    }
    /**
     * Checks in order: external storage mounted, a list, a valid index, not a live stream, and
     * phone service when the type is ringtone. Each failure shows its own toast. On success
     * SetRingtoneService gets the item, the list folder and the type.
     */
    private void setAsSound(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(index) ?
                        playlist.getItem(index) : null;
                if (audioItem != null) {
                    // Don't set ringtone to a streaming source.
                    if (audioItem.type.isLive()) {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        // This device has no phone service. Don't set a ringtone.
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(
                                this,
                                SetRingtoneService.class);
                        intent.putExtra(
                                "com.mivorio.dev662530.app754365.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        intent.putExtra(
                                "com.mivorio.dev662530.app754365.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra(
                                "com.mivorio.dev662530.app754365.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }
    // Updates the current time and position, title, and button
    // appearances.
    private void updateProgressViews() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is set only after titleView was dropped by onStop or playTrack, so
                    // a title set by a broadcast isn't overwritten.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    // A position of -1 means unknown and is shown as 0:00, and the same applies to
                    // the duration below.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalMillisecs = audioService.getDuration();
                    if (totalMillisecs != -1) {
                        setTotalTime(TimeFormatter.format(totalMillisecs));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the one-second progress loop only while playing. progressUpdater
                    // posts itself again for as long as that holds.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each call.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Seek only for changes made by the user.
                                if (fromUser && audioService != null) {
                                    if (isPlayingPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }
                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }
                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });
                updateControls(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }
    // Updates the play and pause button appearances.
    private void updateControls(boolean playing) {
        // If the service is playing this playlist, show pause; otherwise show play.
        boolean visible = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * The view is looked up lazily and cached. A missing view makes this a no-op.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }
    private void stopBlinking() {
        // Stops only once the view exists, then leaves the time visible in case the last tick hid
        // it.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Each run copies the service position to the bar and the time. The loop ends when playback
     * stops or seekBar is null. For a -1 position the bar clamps the value to its minimum and the
     * time shows 0:00.
     */
    private Runnable progressUpdater =
            new Runnable() {
                @Override
                public void run() {
                    if (audioService != null && seekBar != null) {
                        int currentPosition = audioService.getPosition();
                        if (currentPosition != -1) {
                            seekBar.setProgress(currentPosition);
                            setCurrentTime(TimeFormatter.format(currentPosition));
                        } else {
                            seekBar.setProgress(currentPosition);
                            setCurrentTime("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            };
    /**
     * statusText is recorded even when the view is missing, so the text still reaches
     * onSaveInstanceState.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }
    /**
     * True only when the service is connected and reports holding the same list as this activity.
     * Most controls and all playback broadcasts depend on this check.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    /**
     * Counts as having phone service unless TelephonyManager reports PHONE_TYPE_NONE, so a missing
     * manager also counts as having service.
     */
    private boolean hasPhoneService() {
        boolean hasService = true;
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType()
                == TelephonyManager.PHONE_TYPE_NONE) {
            hasService = false;
        }
        return hasService;
    }
    /**
     * Requires the cache service and a non-empty uri, then checks that the file at the service's
     * path exists.
     */
    private boolean cacheFileExists(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }
    /** The fetch is over: the next track info request starts afresh. */
    void finishLoadingTrackInfo() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /** The track info dialog opens at its top with the new fields. */
    void setupTrackInfoCaption() {
        trackInfoScrollY = 0;
    }

    /** This screen's track info dialog has no image, so there is nothing to hide. */
    void hideImageView() {
    }

    /**
     * Compares a live item's uri with the remembered value.
     */
    private boolean isNewHtml(String metaData) {
        return (metaData != null
                && !metaData.equals(lastBadHtml));
    }
    /**
     * Installs the adapter on the first call, with this activity as all three listeners; later
     * calls only swap its list. It then scrolls to the saved listIndex and, when a sync is
     * pending, may start track 0.
     */
    private void refreshAdapter() {
        if (recycler != null) {
            if (recycler.getAdapter() == null) {
                recycler.setAdapter(
                        new PlaylistAdapter(
                                this,
                                this,
                                this,
                                playlist,
                                R.layout.audio_list_row_audio271689));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Scroll the saved item into view.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int position = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }
            if (needsPlaylistSync && playlist != null
                    && audioService != null) {
                boolean navEquals =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused()
                        && !navEquals) {
                    playTrack(0);
                }
                needsPlaylistSync = false;
            }
        }
    }
    /**
     * Hands a newly loaded list to the service while keeping the service's position when both
     * lists match. If the service has no list, the new list is set directly without copying state.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // Both receiver paths assign the new list to playlist before calling here, so
                // matches() compares the service's list with the new list. When that fails and
                // isSamePlaylist also fails, the method returns early. The service then keeps its own
                // list, and neither its state nor startPosition is touched.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the track the service is on selected in the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so the rows show playing or
                // paused correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }
    /**
     * Puts a list with no tracks, built with the same key, modes and class name, into the
     * manager's static slot. It then sends the track resource ids with the EXPAND action and asks
     * for a save afterwards. The result arrives as PLAYLIST_EXPANDED, and the refresh progress
     * shows meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev662530.app754365.Audio271689.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio271689_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio271689/playlist_754365_662530_271689";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio271689_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(
                "com.mivorio.dev662530.app754365.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio271689_track_files);
        intent.putExtra(
                "com.mivorio.dev662530.app754365.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio271689_track_titles);
        intent.putExtra(
                "com.mivorio.dev662530.app754365.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio271689_track_descriptions);
        intent.putExtra(
                "com.mivorio.dev662530.app754365.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio271689_track_types);
        intent.putExtra(
                "com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME",
                "Audio271689_playlist.json");
        intent.putExtra(
                "com.mivorio.dev662530.app754365.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        showRefreshProgress();
    }
    /**
     * Asks the manager to read the saved list file no older than the given age. PLAYLIST_LOADED
     * installs the list, and PLAYLIST_NOT_LOADED falls back to expandPlaylist.
     */
    private void loadPlaylist(long loadTimeoutMillis) {
        Intent intent = new Intent(
                "com.mivorio.dev662530.app754365.Audio271689.PlaylistManager.action.LOAD",
                null,
                this,
                Audio271689_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME",
                "Audio271689_playlist.json");
        intent.putExtra(
                "com.mivorio.dev662530.app754365.PlaylistManager.extra.MAX_AGE_MILLISECS",
                loadTimeoutMillis);
        startService(intent);
    }
    /**
     * Before the menu exists, the request is only remembered. onCreateOptionsMenu then calls this
     * again once refreshItem is set.
     */
    private void showRefreshProgress() {
        // If the menu isn't ready yet, show the progress once it is.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }
    /**
     * Clears the deferred request too, so a later menu build doesn't show stale progress.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }
    /**
     * Selects the track, then takes the item from the adapter. Playback starts only when the
     * adapter has an item there and the service is connected: the list is handed over and a play
     * intent with the track index is sent. An invalid index selects nothing and plays nothing.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(track) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev662530.app754365.extra.TRACK_INDEX", track);
            startService(intent);
            // Reset the title view so it's reacquired for the current track.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                // The same play intent is used for the bind, so the connection completes through
                // onServiceConnected.
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Set positions, duration, and button colors
                updateProgressViews();
            }
        }
    }
    /**
     * Reacts to playback broadcasts only when the service holds this list, so another list's
     * events can't change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Even if the audioService is active, it might not have the same
            // playlist.
            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev662530.app754365.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev662530.app754365.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev662530.app754365.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(stateString)) {
                        // Preparing shows the new title and the pause button, and zeroes the
                        // progress. Stopped resets the progress and clears the title. Playing
                        // restarts the progress views. Paused shows play and blinks the time. The
                        // rows are redrawn after every state change.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updateControls(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            resetProgress();
                            updateControls(false);
                            stopBlinking();
                            // The title is cleared on stop unless it already shows the no-track
                            // text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateProgressViews();
                            updateControls(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updateControls(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev662530.app754365.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev662530.app754365.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev662530.app754365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev662530.app754365.extra.NOW_PLAYING_TEXT");
                    // Example: empty text becomes the no-track string. A non-empty text that
                    // arrives while the service is stopped and the title isn't no-track becomes
                    // empty instead.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else if (audioService != null) {
                        if (audioService.getPlaybackState()
                                == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(
                                getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                    setTrackTitle(nowPlaying);
                } else if (!"com.mivorio.dev662530.app754365.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev662530.app754365.broadcast.ERROR".equals(action)) {
                    // The error message replaces the title. A null message leaves the title as it
                    // is.
                    final String messageText = intent.getStringExtra("com.mivorio.dev662530.app754365.extra.ERROR_MESSAGE");
                    if (messageText != null) {
                        setTrackTitle(messageText);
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
    // Responds to playlist load, expand and error broadcasts from the playlist manager.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev662530.app754365.Audio271689.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced, so it tests whether the service had no
                // list or held the old one.
                boolean playlistWasAttached = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode preferredRepeat = getRepeatMode();
                Playlist.ShuffleMode preferredShuffle = getShuffleMode();
                Playlist newPlaylist = Audio271689_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Set the preferred repeatMode and shuffleMode before
                    // calling savePlaylist.
                    playlist.repeatMode = preferredRepeat;
                    playlist.shuffleMode = preferredShuffle;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateIndicators();
                    // Saving after applying the preferred modes writes them into the list file.
                    savePlaylist();
                    // If the service was on the old list or had none, it now gets the new one.
                    // Otherwise syncServicePlaylist has already decided.
                    if (playlistWasAttached) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateProgressViews();
                    // Restarts the blink if the reloaded list is the one the service has paused.
                    if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState()
                            == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev662530.app754365.Audio271689.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev662530.app754365.Audio271689.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistWasAttached = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode preferredRepeat = getRepeatMode();
                Playlist.ShuffleMode preferredShuffle = getShuffleMode();
                Playlist newPlaylist = Audio271689_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = preferredRepeat;
                    playlist.shuffleMode = preferredShuffle;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateIndicators();
                    if (playlistWasAttached) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Progress is hidden whether or not a list arrived.
                hideRefreshProgress();
            } else if (!"com.mivorio.dev662530.app754365.Audio271689.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev662530.app754365.Audio271689.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Only ERROR_EXPANDING hides the progress. Other statuses are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    /**
     * Empty or null messages are dropped. The toast is created once with empty text and reused
     * afterwards.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    @Override
    protected void onToolbarSwatchReady(int titleTextColor, final int swatchTitleTextColor) {
        if (titleTextColor != -1) {
            toolbarColor = titleTextColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(swatchTitleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Chooses the active tint from the toolbar theme when given -1, otherwise from the swatch. The
     * inactive tint is derived from it as the theme's secondary color, or equals it when the theme
     * can't be resolved. Both indicators get the inactive tint here whatever their modes, until
     * updateIndicators tints them again.
     */
    private void applyColors(int swatchTitleTextColor) {
        // -1 means: take the colors from the toolbar theme.
        if (swatchTitleTextColor == -1) {
            int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                activeColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, themeRes));
            }
        } else {
            activeColor = swatchTitleTextColor;
        }
        inactiveColor = activeColor;
        int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, themeRes),
                    activeColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorShuffle =
                (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Clears the fetch state at once, then posts to the main-thread handler so the dialog work
     * runs there whatever thread the listener calls from.
     */
    void showTrackInfo(final AudioItem trackItem, final TrackInfo2 metaResult) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Remove the loading dialog
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // A null result or the TrackInfo2.empty() instance, compared by identity,
                    // gives the track's own title and no status text.
                    if (metaResult == null || metaResult == TrackInfo2.empty()) {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineBreak = System.getProperty("line.separator");
                        // Example: title T and song S give T, two platform line breaks, then S. An
                        // empty song title leaves only T.
                        if (metaResult.getSongTitle().length() > 0) {
                            trackInfoTitle = trackItem.title
                                             + lineBreak + lineBreak
                                             + metaResult.getSongTitle();
                        } else {
                            trackInfoTitle = trackItem.title;
                        }
                        // An online value of 0 counts as offline and any other value as online. The
                        // listener, bitrate and status lines are joined with the platform line
                        // separator.
                        trackInfoShoutcast = (metaResult.online != 0) ?
                                getString(R.string.metadata_status_online)
                                        + lineBreak :
                                getString(R.string.metadata_status_offline)
                                        + lineBreak;
                        trackInfoShoutcast +=
                                getString(
                                        R.string.metadata_current_listeners,
                                        metaResult.currentListeners,
                                        metaResult.uniqueListeners) + lineBreak +
                                getString(
                                        R.string.metadata_peak_listeners,
                                        metaResult.peakListeners) + lineBreak +
                                getString(
                                        R.string.metadata_max_listeners,
                                        metaResult.maxListeners) + lineBreak +
                                getString(
                                        R.string.metadata_bitrate,
                                        metaResult.bitrate);
                    }
                    // Artist, album and year are blanked so that their sections stay hidden. The
                    // description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog builds the dialog the first time and then calls onPrepareDialog,
                    // which reads the fields set above.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(trackItem.uri);
                }
            });
        }
    }

    // Brings the cache states of the playlist's items in line with the
    // player and the files on storage.
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object... params) {
            boolean changed;
            if (playlist != null && audioCacheService != null) {
                boolean storageAvailable = CacheSettings.isCachingEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // For another list, AudioItem.empty() stands in as the current item, so no row
                    // counts as current.
                    AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameTrack(currentItem);
                            if (audioCacheService.contains(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // A downloaded flag is cleared when caching is off or the file is
                                // gone. Example: caching enabled but the file missing also clears
                                // the flag.
                                if (cacheItem.downloaded && !(storageAvailable && cacheFileExists(uri))) {
                                    audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued entries start downloading only when auto download is
                                // allowed and the item is downloadable and not live.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                        audioCacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (samePlaylist && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the downloaded check runs, since no row can be
                    // current.
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (audioCacheService.contains(uri) && audioCacheService.getItem(uri).downloaded
                                    && !(storageAvailable && cacheFileExists(uri))) {
                                audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread after doInBackground. The rows are redrawn only when
            // something changed and the task wasn't cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recycler != null) {
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
