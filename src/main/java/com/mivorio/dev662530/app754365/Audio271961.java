/*
 * Shows a list of tracks and drives a bound playback service by sending it start-service intents
 * with play, pause, stop, previous and next actions. It mirrors the service's broadcasts in the
 * play and pause buttons, the seek bar, and the title and time views. onCreate builds the playlist
 * in one of two ways: straight from resource arrays, or, when the arrays make it expandable, by
 * asking a playlist manager service to load a saved JSON file. The manager's broadcasts then
 * replace the playlist and pass it on to the playback service. onStart binds the service and
 * registers three receivers, and onStop unbinds and unregisters them. Shuffle and repeat modes are
 * stored in a shared preferences file and read back whenever menus or indicators refresh.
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
 * The three listener interfaces route button taps to onClick, row taps to onTrackClick, and row
 * long-press menus to onCreateTrackContextMenu, with this activity acting as all three.
 */
public class Audio271961 extends MivorioActivity
    implements View.OnClickListener,
    PlaylistAdapter.OnTrackClickListener,
    PlaylistAdapter.PlaylistContextMenuListener {

  /**
   * Holds the last text passed to setTrackTitle, even when the title view was missing. It is saved
   * in the instance state so a recreated activity shows the same title, and the stop handling
   * compares it with the no_track string.
   */
  private String statusText;
  /**
   * Replaced in every onStart by the default play mode read from PodcastPreferences, so the
   * initial STREAM value only lasts until the first start.
   */
  private PlayerType streamType = PlayerType.STREAM;
  /**
   * Static, so one helper is shared by every instance of this activity; isParentReachable is its
   * only user here.
   */
  private static MivorioActivity.ActivityHelper themeHelper = new MivorioActivity.ActivityHelper();
  private static boolean initialFlag = true;
  /**
   * Set true in onRetainCustomNonConfigurationInstance and reset in the next onPause, so it is
   * true only between a configuration-change retain and the following pause.
   */
  private boolean retainedInstance;
  /**
   * Records that a refresh indicator was requested before the refresh menu item existed.
   * onCreateOptionsMenu checks it and shows the indicator then, and it is kept in the saved
   * instance state.
   */
  private boolean startProgressOnReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item. It is true whenever the playlist
   * is expandable, because such a playlist can be reloaded by the manager service.
   */
  private boolean needRefresh;
  /**
   * True while the track info dialog (id 2) is meant to be open. The dialog's OK button and cancel
   * listener clear it, and it is saved so the scroll position is captured only while the dialog is
   * up.
   */
  boolean showingTrackInfo;
  private View trackInfoView;
  /**
   * These five flags gate the ringtone, notification, alarm and share entries. Each context menu
   * flag is checked twice: once when onCreateTrackContextMenu builds the menu and again when
   * onContextItemSelected handles the pick.
   */
  private boolean ringtoneMenuEnabled = false;
  private boolean notificationMenuEnabled = false;
  private boolean alarmMenuEnabled = false;
  private boolean shareMenuEnabled = false;
  private boolean shareActionEnabled = false;
  /**
   * The activity's own playlist. It can be replaced by the service's instance when both describe
   * the same playlist, or by the manager's copy when a load or expand broadcast arrives.
   */
  private Playlist playlist;
  /**
   * When true, the next refreshList or service connection starts track 0 and then clears the flag;
   * onCreate resets it to false before choosing how to build the playlist.
   */
  private boolean refreshPending;
  /**
   * Computed from the track type and file resource arrays. When true, the playlist comes from the
   * manager service and is saved again on stop instead of being rebuilt from resources each time.
   */
  private boolean playlistExpandable;
  /**
   * serviceBound turns true only in onServiceConnected. serviceBinding marks a bindService call
   * already issued, so onStart does not bind a second time while the first request is pending.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * One Toast is reused by showToast, so quick mode changes replace the text on screen instead of
   * queueing several toasts.
   */
  private Toast toast = null;
  /**
   * Both colours are overwritten by applyThemeColors at the end of onCreate; secondaryColor tints
   * the shuffle and repeat indicators when those modes are off.
   */
  private int primaryColor = 0xDFFFFFFF;
  private int secondaryColor = 0xDFFFFFFF;
  private int toolbarColor;
  /**
   * Passed to ActivityIdResolver.resolve to build the fallback share text when nothing more
   * specific can be described.
   */
  int defaultSourceLabel = -1;
  /**
   * Null until the options menu is created, and also null when the refresh item was removed.
   * showRefreshIndicator and hideRefreshIndicator check it before expanding or collapsing the
   * action view.
   */
  private MenuItem refreshMenuItem;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private CacheBinding cacheListener;
  private AudioService audioService;
  /**
   * Connection for the playback service. On connect it stores the service instance, syncs the seek
   * bar and blink state, and reconciles the activity's playlist with the one the service already
   * holds.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName className,
        IBinder service) {
      // Bound to AudioService, get the service instance from the binder
      ServiceBinder binder = (ServiceBinder) service;
      // The binder carries a reference to the service itself, so the activity can call it directly
      // instead of only sending it intents.
      audioService = (AudioService) binder.serviceRef.get();
      serviceBound = true;

      // This runs after audioService is assigned because updateSeekBar enables the bar only when
      // the service is present and playing this playlist.
      updateSeekBar();

      // Blink the current time while the service is paused
      AudioService.PlaybackState playerState = audioService.getPlaybackState();
      // A service that was paused while the activity was away gets the blinking time display
      // immediately, without waiting for a STATE_CHANGED broadcast.
      if (playerState == AudioService.PlaybackState.Paused) {
        if (blinkHelper != null) {
          blinkHelper.start();
        }
      }

      if (playlist != null && audioService != null) {
        Playlist playerPlaylist = audioService.getPlaylist();
        // A service with no playlist or an empty one takes over the activity's playlist. Auto play
        // is switched off, so connecting alone does not start sound.
        if (playerPlaylist == null || playerPlaylist.size() == 0) {
          // Empty playlist, or no saved state.  Load the current playlist.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        } else {
          // When both sides describe the same playlist, the activity adopts the service's
          // instance. The list then shows the service's current index and state, and the adapter
          // is pointed at that same object.
          if (playlist.isSamePlaylist(playerPlaylist)) {
            // The current activity playlist is the same as the service playlist.
            playlist = playerPlaylist;
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (audioAdapter != null) {
              audioAdapter.setPlaylist(playerPlaylist);
            }
          }
        }

        // This is a deferred start of track 0 requested before the service was connected; clearing
        // the flag keeps refreshList from starting it a second time.
        if (refreshPending) {
          playTrack(0);
          refreshPending = false;
        }
      }

      // The indicators are drawn from the stored preferences rather than from the service, so they
      // match the menus that onPrepareOptionsMenu checks.
      Playlist.ShuffleMode playlistMode = loadShuffleMode();
      updateShuffleIndicator(playlistMode);

      Playlist.RepeatMode repeatMode = loadRepeatMode();
      updateRepeatIndicator(repeatMode);
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Only the flag is cleared here. The next onStart sees serviceBound false, but a new bind is
      // issued only if serviceBinding is also false.
      serviceBound = false;
    }
  };

  /**
   * Display rotation captured in onCreate; it stays -1 if the window manager returns no default
   * display.
   */
  private int lastRotation = -1;
  private boolean cacheBound;
  /**
   * These fields hold the contents of the track info dialog. They are filled by setTrackInfo or
   * TrackInfoListenerImpl, read in onPrepareDialog, and written to the saved instance state one by
   * one.
   */
  String trackInfoTitle;
  String trackInfoArtist;
  String trackInfoAlbum;
  String trackInfoYear;
  String trackInfoDescription;
  /**
   * The track whose info is being fetched behind progress dialog 3. It is saved as a parcelable,
   * so after recreation onPrepareDialog case 3 can restart the fetch for the same item.
   */
  AudioItem pendingItem;
  /**
   * The running info fetch. Cancelling the progress dialog and onDestroy both cancel it and set it
   * to null.
   */
  TrackInfoTask infoTask;
  /**
   * Live stream metadata is skipped for a URI equal to this value, as isNewHtml shows. It is
   * volatile because it may be read from threads other than the one writing it, and it is saved
   * under the key "LastBad7Html".
   */
  volatile String lastBadHtml;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Audio271961_activity_title);

    // Inflate the music controls
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // With NO_ID the inflated view keeps the id from its own layout rather than taking the
      // stub's id.
      stub.setInflatedId(View.NO_ID);
      View controlsView = stub.inflate();
      if (controlsView == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // Set OnClickListener for our custom UI buttons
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

    // One local variable is reused for the remaining four buttons; each is wired only if the
    // layout contains it.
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

    // The recycler is used without a null check, so audio_main must contain R.id.recycler. A fixed
    // size lets the list skip relayout when adapter contents change.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);

    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    View contentView = null;
    boolean restoring = false;

    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // Restoring is true when the info dialog was open or a fetch was pending. It forces a
      // maximum cache age of 0 below instead of one day.
      restoring = showingTrackInfo || pendingItem != null;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // Re-applying the saved title writes it to the view and keeps statusText in sync.
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    refreshPending = false;
    // There are three paths. If the manager is idle and the playlist is expandable, the saved file
    // is loaded. If it is idle and not expandable, the playlist is built from resources. If the
    // manager is busy, the activity waits for its broadcast.
    if (!Audio271961_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio271961_track_types, R.array.Audio271961_track_files);
      if (playlistExpandable) {
        // The playlist is loaded by the playlist manager service; show the refresh action meanwhile.
        needRefresh = true;

        long maxAge = 0;
        // The one-day limit works out to 1000 * 3600 * 24 = 86,400,000 ms. A recreation that was
        // showing track info passes 0 instead.
        if (!showingTrackInfo && !restoring) {
          // Accept a cached playlist up to one day old
          maxAge = 1000 * 3600 * 24;
        }
        loadPlaylist(maxAge);
      } else {
        // Building a playlist that is not expandable needs all four resource arrays. Its modes
        // come from preferences, so a rebuilt list keeps the user's shuffle and repeat choice.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio271961/playlist_754365_662530_271961";
        Playlist.PlaylistExpander resourceExpander = expander.withTracks(this,
            R.array.Audio271961_track_files,
            R.array.Audio271961_track_titles,
            R.array.Audio271961_track_descriptions,
            R.array.Audio271961_track_types);
        resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceExpander.shuffleMode = loadShuffleMode();
        resourceExpander.repeatMode = loadRepeatMode();
        resourceExpander.className = getClass().getName();
        playlist = resourceExpander.build();

        // refreshList installs the adapter on the first call, so the list is visible as soon as
        // onCreate returns.
        refreshList();

      }
    } else {
      // Playlist manager is still loading or expanding a playlist.
      if (savedInstanceState == null) {
        // Only a fresh start recomputes these values; a recreation keeps the saved flags, because
        // the manager's load is still in progress.
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio271961_track_types, R.array.Audio271961_track_files);
        needRefresh = playlistExpandable;
      }
      if (Audio271961_PlaylistManager.isExpanding(this)) {
        // The options menu usually does not exist yet at this point, so this only sets
        // startProgressOnReady for onCreateOptionsMenu to act on.
        showRefreshIndicator();
      }
    }

    // The hardware volume keys then adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    contentView = findViewById(R.id.contentAdLayout);
    AdManager.loadBanner(this, (LinearLayout) contentView);

    WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    // The display can be null, in which case lastRotation stays at -1.
    Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // -1 asks applyThemeColors for the toolbar theme's text colour, because no palette swatch is
    // available yet.
    applyThemeColors(-1);

  }

  @Override
  protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
    if (primaryColor != -1) {
      toolbarColor = primaryColor;

      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }

    applyThemeColors(secondaryColor);
  }

  /**
   * Sets primaryColor from the argument or the theme, derives secondaryColor from the theme, then
   * tints every control. A colour whose int value is -1 (opaque white, 0xFFFFFFFF) cannot be told
   * apart from the sentinel and takes the theme path.
   */
  private void applyThemeColors(int color) {
    if (color == -1) {
      // Use the toolbar theme's color when no swatch color is available
      int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
      }
    } else {
      this.primaryColor = color;
    }

    // If the toolbar theme attribute does not resolve, the secondary colour simply equals the
    // primary one.
    this.secondaryColor = this.primaryColor;
    int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), this.primaryColor);
    }

    // These locals shadow the button and text fields of the same names, so this method never
    // changes the cached view fields.
    ImageView playButton = (ImageView) findViewById(R.id.play);
    if (playButton != null) {
      playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseButton = (ImageView) findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(primaryColor);
    }

    TextView currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null) {
      currentTimeView.setTextColor(primaryColor);
    }

    ImageView prevButton = (ImageView) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView nextButton = (ImageView) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    // The mode indicators start in the secondary colour; updateShuffleIndicator and
    // updateRepeatIndicator switch them to the primary colour when a mode is active.
    ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView totalTimeView = (TextView) findViewById(R.id.time_total);
    if (totalTimeView != null) {
      totalTimeView.setTextColor(primaryColor);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    // Always call the superclass so it can restore the view hierarchy
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Always call the superclass so it can save the view hierarchy state
    super.onSaveInstanceState(outState);

    // The item is written only while a fetch is pending, so onCreate's getParcelable returns null
    // after a finished fetch.
    if (pendingItem != null) {
      // Track info is still being fetched
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }

    outState.putString("LastBad7Html", lastBadHtml);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // The scroll offset is taken from the live dialog view and stored both in the field and in the
    // bundle. When the dialog is closed, the key is omitted and onCreate defaults it to 0.
    if (showingTrackInfo && trackInfoView != null) {
      // Save track info scroll position
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null) {
        int scrollY = view.getScrollY();
        trackInfoScrollY = scrollY;
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();

    savePosition();

    retainedInstance = false;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.resume();
      PlaylistStatus status = Audio271961_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        // One day, the same limit onCreate uses.
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainedInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Creates the adapter on the first call and swaps the playlist on later ones, restores the saved
   * scroll index, and handles a pending start of track 0.
   */
  private void refreshList() {
    if (recyclerView == null) return;

    if (recyclerView.getAdapter() == null) {
      // The activity is passed as context, as the row-click listener and as the context menu
      // listener, so row events come back to onTrackClick and onCreateTrackContextMenu.
      PlaylistAdapter audioAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio271961);
      recyclerView.setAdapter(audioAdapter);
    } else {
      PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (audioAdapter != null) {
        audioAdapter.setPlaylist(playlist);
      }
    }

    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      // The index is the first fully visible row written by savePosition; 0 is used when no index
      // has been saved yet.
      int index = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }

    if (refreshPending && playlist != null && audioService != null) {
      // Playback of track 0 starts when the service is stopped, or when it is paused and
      // isSamePlaylist reported false for the service's playlist; otherwise the pending request is
      // dropped.
      boolean serviceSourceChanged = playlist.isSamePlaylist(audioService.getPlaylist());

      if (audioService.isStopped() ||
          (audioService.isPaused() && !serviceSourceChanged)) {
        // Start from the first track
        playTrack(0);
      }

      refreshPending = false;
    }
  }

  /**
   * Saves the first fully visible row plus the playlist's playback state name and current index in
   * the activity's private preferences.
   */
  private void savePosition() {
    if (layoutManager == null) return;

    // Get first visible item
    int index = layoutManager.findFirstCompletelyVisibleItemPosition();
    // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example
    // with an empty list. That case is stored as 0.
    if (index == -1) {
      index = 0;
    }

    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putInt("listIndex", index);
        if (playlist != null) {
          editor.putString("playerState", playlist.playbackState.name());
          int trackPos = playlist.getCurrentIndex();

          editor.putInt("currentTrack", trackPos);
        }
        // commit writes synchronously on the calling thread, so the values are on disk before
        // onPause returns.
        editor.commit();
      }
    }
  }

  @Override
  protected void onStart() {
    super.onStart();

    streamType = PodcastPreferences.getDefaultPlayMode(this);

    // Both flags must be false, so a bind still in flight from playTrack or an earlier start is
    // not repeated.
    if (!serviceBound && !serviceBinding) {
      // Bind to AudioService
      serviceBinding = true;
      Intent serviceIntent = new Intent("com.mivorio.dev662530.app754365.audio.action.START",
          null,
          this,
          AudioService.class);
      // Player type 0 is sent on the bind intent, the same value that onClick sends with play.
      serviceIntent.putExtra("com.mivorio.dev662530.app754365.extra.PLAYER_TYPE", 0);
      bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is registered only while its field is null. onStop unregisters it and sets the
    // field back to null, so registrations stay paired across start and stop cycles.
    if (audioServiceReceiver == null) {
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

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app754365.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev662530.app754365.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app754365.Audio271961.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev662530.app754365.Audio271961.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev662530.app754365.Audio271961.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev662530.app754365.Audio271961.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev662530.app754365.Audio271961.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, filter);
      }
    }

    // When the service is not yet connected, updateSeekBar only disables the bar;
    // onServiceConnected calls it again once audioService is set.
    updateSeekBar();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // The save is skipped while the manager is already saving or expanding, because a second
    // request would compete with the running one.
    if (playlistExpandable && !Audio271961_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (statusTask != null) {
      statusTask.cancel(true);
      statusTask = null;
    }

    if (serviceBound) {
      // Unbinding only happens after a completed connection; both flags are reset so the next
      // onStart binds again.
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    if (audioServiceReceiver != null) {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null) {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Dropping these view references makes setTrackTitle and the Stopped handler find them again.
    // A null seekBar also stops progressRunnable from re-posting itself.
    trackTitleView = null;
    seekBar = null;
    // The refresh item is collapsed, and startProgressOnReady is cleared so the spinner is not
    // restored on the next menu creation.
    hideRefreshIndicator();
  }

  @Override
  protected void onDestroy() {
    // The blink runnable and any info fetch are stopped here, so neither touches the views of a
    // destroyed activity.
    super.onDestroy();

    if (blinkHelper != null) {
      blinkHelper.stop();
    }

    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }

    pendingItem = null;
    audioService = null;
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareActionEnabled) {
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

    // The refresh item is kept for the indicator methods. A refresh requested before the menu
    // existed (startProgressOnReady) now expands its action view.
    if (needRefresh) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressOnReady) {
        showRefreshIndicator();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    // The menu is already inflated here, so the three-argument overload of the base class is used
    // instead of the standard single-menu call.
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio271961_activity_title);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  private static String getAnalyticsEventName() {
    // Lower-casing "Audio" and appending "_event" gives "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    boolean handled = true;

    switch (menuItem.getItemId()) {

      case R.id.goto_current_track: {
        // This entry only reports that there is no current track; it never scrolls the list.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      }

      case R.id.stop: {
        // Stop
        if (audioService != null) {
          // Stopping goes through a start-service intent with the service's stop action rather
          // than a direct call, like the other transport commands here.
          Intent playerIntent = new Intent(audioService.getStopAction(),
              null,
              this,
              audioService.getClass());
          startService(playerIntent);
        }
        break;
      }

      case R.id.shuffle_mode_off: {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      }

      case R.id.shuffle_mode_on: {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      }

      case R.id.repeat_mode_off: {
        // The repeat entries need a playlist; without one they fall through to the base class.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        } else {
          handled = false;
        }
        break;
      }

      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        } else {
          handled = false;
        }
        break;
      }

      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        } else {
          handled = false;
        }
        break;
      }

      case R.id.refresh: {
        // The scroll position is saved before the expand, so refreshList can restore it when the
        // PLAYLIST_EXPANDED broadcast delivers the new list.
        savePosition();

        // Expand playlist again
        expandPlaylist();

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;
      }

      case R.id.share: {
        // The share text is chosen from three sources in order: the service's now-playing text
        // (plus the URI for a remote item), then the selected playlist item through describeItem,
        // then a fallback naming the source.
        String shareType = "text/plain";
        String shareSubject = "";
        String shareText = "";
        if (audioService != null && audioService.hasTrack()) {
          // Share currently playing track
          shareSubject = audioService.getNowPlayingText();
          // The service's no_track placeholder is not shared as if it were a song title.
          if (shareSubject != null && shareSubject.length() > 0 && !shareSubject.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, shareSubject);
          } else {
            shareText = "";
          }

          AudioItem item = audioService.getCurrentItem();
          // For a remote item the URI is appended after a space, or becomes the whole text when no
          // title text exists.
          if (item != null && item.isRemote()) {
            if (shareText.length() > 0) {
              shareText += " ";
            }
            shareText = shareText + item.uri;
          }
        } else if (playlist != null) {
          // Share currently selected track
          int current = playlist.getCurrentIndex();
          if (current != -1) {
            AudioItem item = playlist.getCurrentItem();
            shareText = describeItem(item);
          }
        }
        // The fallback uses the listening_to format with the source name resolved from
        // defaultSourceLabel.
        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to, ActivityIdResolver.resolve(this, defaultSourceLabel));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(shareType);
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(intent);
        break;
      }

      default:
        handled = false;
        break;
    }

    boolean result = handled || super.onOptionsItemSelected(menuItem);

    return result;
  }

  /**
   * Builds a one-line description wrapped in the listening_to format. For example, title "Song",
   * artist "A", no album and year "2001" gives "Song (A, 2001)", and title "Song" with only year
   * "2001" gives "Song (2001)".
   */
  private String describeItem(AudioItem item) {
    String itemText = "";
    if (item != null) {
      String title = item.title;
      String artist = "";
      String album = "";
      String year = "";

      // With an empty title the URI stands in for the description, and the remote-URI suffix is
      // not added.
      if (title != null && title.length() > 0) {
        artist = item.artist;
        album = item.album;
        year = item.year;

        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        // The parenthesis is added only when at least one of artist, album or year is present, so
        // a title alone stays bare.
        if (hasArtist || hasAlbum || hasYear) {
          title += " (";
          if (hasArtist) {
            title += artist;
            if (hasAlbum) {
              title += ", " + album;
            }
            if (hasYear) {
              title += ", " + year;
            }
          } else if (hasAlbum) {
            title += album;
            if (hasYear) {
              title += ", " + year;
            }
          } else if (hasYear) {
            // When only the year is present it follows "(" directly, with no comma separator.
            title = title + year;
          }

          title += ")";
        }

        if (item.isRemote()) {
          // Append the track's link
          if (title.length() > 0) {
            title += " ";
          }
          title += item.uri;
        }
      } else {
        title = item.uri;
        if (title == null || title.length() == 0) {
          title = "";
        }
      }

      itemText = title;
    }

    // The item text is always wrapped in the listening_to format, even when it is empty.
    return getString(R.string.listening_to, itemText);
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case 2:
        // The fields are filled only while showingTrackInfo is set and the view from
        // onCreateDialog exists.
        if (showingTrackInfo && trackInfoView != null) {
          TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleText != null) {
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
              titleText.setText(trackInfoTitle);
            } else {
              titleText.setText(getString(R.string.track_has_no_title));
            }
          }
          // Every optional field follows the same pattern: the heading, divider line and text are
          // shown together when the value is non-empty and hidden together otherwise.
          View heading = trackInfoView.findViewById(R.id.artist_heading);
          View line = trackInfoView.findViewById(R.id.artist_line);
          TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
              text.setText(trackInfoArtist);
              text.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (text != null) {
              text.setVisibility(View.GONE);
            }
          }
          heading = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          text = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
              text.setText(trackInfoAlbum);
              text.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (text != null) {
              text.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          text = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
              text.setText(trackInfoYear);
              text.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (text != null) {
              text.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
              text.setText(trackInfoShoutcast);
              text.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (text != null) {
              text.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          text = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
              text.setText(trackInfoDescription);
              text.setVisibility(View.VISIBLE);

              // Restoring the scroll is posted so it runs after the new description text has been
              // laid out. It is done only when the description is shown, since that is what makes
              // the content scroll.
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                scrollView.post(new Runnable() {
                  public void run() {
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
            if (text != null) {
              text.setVisibility(View.GONE);
            }
          }
        }
        break;

      case 3: {
        // The fetch uses pendingItem, which the context menu or a restored instance state sets
        // just before showDialog(3).
        final AudioItem item = pendingItem;
        if (item != null) {
          if (item.type.isLive()) {
            // Live stream: read the stream metadata
            if (isNewHtml(item.uri)) {
              pendingItem = item;
              // infoTask is assigned before execute, so cancelling the progress dialog can reach
              // the task straight away.
              MetadataFetchTask metadataTask = new MetadataFetchTask(new TrackInfoLookupCallback(this, item));
              infoTask = metadataTask;
              metadataTask.execute(new String[]{item.uri});
            } else {
              showTrackInfo(item, TrackInfo2.empty());
            }
          } else {
            // Read the tags of the track file
            pendingItem = item;
            TrackInfoListener tagListener = new TrackInfoListenerImpl(this, item);
            if (item.isAsset()) {
              AssetInfoTask assetTask = new AssetInfoTask(tagListener);
              infoTask = assetTask;
              try {
                String fileName = item.uri;
                String folder = playlist != null ? playlist.folder : null;
                // For example, folder "music" and URI "a.mp3" give the asset path "music/a.mp3",
                // while a null or empty folder leaves "a.mp3".
                String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
              } catch (IOException e) {
                e.printStackTrace();
                infoTask = null;
                pendingItem = null;
                if (uiHandler != null) {
                  uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(3);
                      setTrackInfo(item, null);
                      trackInfoScrollY = 0;
                      showingTrackInfo = true;
                      showDialog(2);
                    }
                  });
                }
              }
            } else {
              FileMetadataTask urlTask = new FileMetadataTask(tagListener);
              infoTask = urlTask;
              urlTask.execute(new String[]{item.uri});
            }
          }
        } else if (uiHandler != null) {
          uiHandler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(3);
            }
          });
        }

        break;
      }
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;

    switch (id) {
      case 2:
        // Track info
        LayoutInflater inflater = LayoutInflater.from(this);
        // The inflated view is kept in a field because onPrepareDialog fills it and
        // onSaveInstanceState reads its scroll offset.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_info)
            .setView(trackInfoView)
            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                     // OK and cancel both clear the flag, so a later save does not record the
                     // dialog as open and onPrepareDialog stops refilling it.
                     showingTrackInfo = false;
                   }
                 }
            )
            .setOnCancelListener(new DialogInterface.OnCancelListener() {

                 @Override
                 public void onCancel(DialogInterface dialog) {
                   showingTrackInfo = false;
                 }
               }
            )
            .create();
        break;

      case 3: {
        // Progress while the track info is fetched
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancelling works only while a task is recorded; the dialog is removed rather than
            // dismissed, so the next showDialog(3) builds a new one.
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });
      }
      break;

      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }

  /**
   * Clears the request state at once, then posts the dialog switch to the UI handler, so callers
   * on any thread can deliver the result. The progress dialog is removed before the fields are set
   * and dialog 2 is shown.
   */
  void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
    infoTask = null;
    pendingItem = null;
    if (uiHandler != null) {
      uiHandler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          setTrackInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);

          isNewHtml(item.uri);
        }
      });
    }
  }

  /** The request is over: the next track info request starts afresh. */
  void clearTrackInfo() {
    infoTask = null;
    pendingItem = null;
  }

  /** The track info box opens at its top with the new fields. */
  void updateTrackInfoFields() {
    trackInfoScrollY = 0;
  }

  /**
   * Fills the dialog fields for a stream. With info, the title gets the song title appended and
   * the statistics become five lines; without info, only the item title and description are used.
   */
  private void setTrackInfo(AudioItem item, TrackInfo2 info) {
    // Besides null, only the very object returned by TrackInfo2.empty() counts as empty, since
    // this compares identity.
    if (info != null && info != TrackInfo2.empty()) {
      // The line separator is taken from the platform, for example "\n" on Android.
      String crlf = System.getProperty("line.separator");
      if (info.getSongTitle().length() > 0) {
        // For example, item title "Radio" and song title "Tune" give "Radio", two line breaks,
        // then "Tune".
        trackInfoTitle = item.title + crlf + crlf + info.getSongTitle();
      } else {
        trackInfoTitle = item.title;
      }

      // Any non-zero online value counts as online. The listener, peak, max and bitrate lines
      // follow, each separated by the platform line separator.
      trackInfoShoutcast = info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
      trackInfoShoutcast += crlf
          + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
          + crlf
          + getString(R.string.metadata_peak_listeners, info.peakListeners)
          + crlf
          + getString(R.string.metadata_max_listeners, info.maxListeners)
          + crlf
          + getString(R.string.metadata_bitrate, info.bitrate);
    } else {
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
    }
    // Stream info has no artist, album or year tags, so those sections are blanked and hidden by
    // onPrepareDialog.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Returns false for null or for the URI recorded in lastBadHtml, so a stream URI stored there is
   * not queried again.
   */
  private boolean isNewHtml(String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled = true;

    int index = item.getItemId();
    if (index != -1) {
      switch (item.getGroupId()) {
        case 1: {
          // Ringtone. Android 6 and later also need permission to write system settings.
          if (ringtoneMenuEnabled) {
            // The ringtone, notification and alarm entries share one chain: first the
            // write-settings permission, then storage. The group id (1 to 3) travels through the
            // chain as the request code.
            if (!canWriteSettings()) {
              requestWriteSettingsPermission(1, index);
            } else {
              requestStoragePermission(1, index);
            }
          }
          break;
        }

        case 2: {
          // Notification sound
          if (notificationMenuEnabled) {
            if (!canWriteSettings()) {
              requestWriteSettingsPermission(2, index);
            } else {
              requestStoragePermission(2, index);
            }
          }
          break;
        }

        case 3: {
          // Alarm sound
          if (alarmMenuEnabled) {
            if (!canWriteSettings()) {
              requestWriteSettingsPermission(3, index);
            } else {
              requestStoragePermission(3, index);
            }
          }
          break;
        }

        case 4: {
          // Share
          if (shareMenuEnabled) {
            Intent intent = null;

            if (playlist != null) {
              // The shared text comes from describeItem for the picked row, with a toast when the
              // row or the playlist is missing.
              AudioItem audioItem = playlist.getItem(index);
              if (audioItem != null) {
                String shareType = "text/plain";
                String shareSubject = describeItem(audioItem);
                String shareText = shareSubject;
                if (shareText.length() == 0) {
                  shareText = getString(R.string.listening_to, ActivityIdResolver.resolve(this, defaultSourceLabel));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType(shareType);
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
        }

        case 6: {
          // Track info
          if (playlist != null) {
            final AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              audioItem.type.isLive();
              // The progress dialog's onPrepareDialog starts the fetch for this item, so
              // pendingItem must be set before showDialog(3).
              pendingItem = audioItem;
              showDialog(3);
            }
          }
          break;
        }

        case 11: {
          // Download and play

          if (playlist != null) {
            final AudioItem audioItem = playlist.getItem(index);
            // Downloads are refused for live items and for items that report they are not
            // downloadable. A bound cache service is called directly; otherwise the cache service
            // is started with a DOWNLOAD intent.
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
              if (cacheService != null) {
                cacheService.download(audioItem.uri, false, true);
              } else {
                Intent intent = new Intent("com.mivorio.dev662530.app754365.AudioCache.action.DOWNLOAD",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
                intent.putExtra("com.mivorio.dev662530.app754365.extra.FROM_URI", audioItem.uri);
                // AUTOPLAY true distinguishes download-and-play from the plain download entry
                // below, which sends false.
                intent.putExtra("com.mivorio.dev662530.app754365.extra.AUTOPLAY", true);
                startService(intent);
              }

              getAnalyticsEventName();
              getActivityTitleForAnalytics();
            }
          }
          break;
        }

        case 12: {
          // Download
          if (playlist != null) {
            final AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
              if (cacheService != null) {
                cacheService.download(audioItem.uri, false, false);
              } else {
                Intent intent = new Intent("com.mivorio.dev662530.app754365.AudioCache.action.DOWNLOAD",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
                intent.putExtra("com.mivorio.dev662530.app754365.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.mivorio.dev662530.app754365.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          break;
        }

        case 13: {
          if (playlist != null) {
            // Cancelling needs the bound cache service; there is no intent fallback for this
            // entry.
            if (cacheService != null) {
              final AudioItem audioItem = playlist.getItem(index);
              if (audioItem != null) {
                cacheService.cancelDownload(audioItem.uri);
              }
            }
          }
          break;
        }

        case 14: {
          // Groups 14 and 15 both start the picked track through playTrack.
          playTrack(index);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          break;
        }

        case 15: {
          playTrack(index);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          break;
        }

        case 16: {
          // Pause
          if (audioService != null && playlist != null) {
            // Pause and stop apply only when the service holds this playlist and the picked row is
            // its current index; picks on other rows are ignored.
            boolean isRightTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
            if (isRightTrack) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              Intent intent = new Intent(audioService.getPauseAction(),
                  null,
                  this,
                  audioService.getClass());
              startService(intent);
            }
          }
          break;
        }

        case 17: {
          // Stop
          if (audioService != null && playlist != null) {
            boolean isRightTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
            if (isRightTrack) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              Intent intent = new Intent(audioService.getStopAction(),
                  null,
                  this,
                  audioService.getClass());
              startService(intent);
            }
          }
          break;
        }

        case 18: {
          // Rewind to the start
          if (audioService != null && playlist != null) {
            boolean adapterRefreshRequired = false;

            // If it's the currently playing song, move to beginning
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);

              if (cacheService != null) {
                String uri = playlist.getUri(index);
                cacheService.setProgress(uri, 0);
              }

              adapterRefreshRequired = true;
            } else {
              if (cacheService != null) {
                String uri = playlist.getUri(index);
                cacheService.setProgress(uri, 0);

                adapterRefreshRequired = true;
              }
            }

            // The list is redrawn so rows can show the reset progress.
            if (adapterRefreshRequired) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        }

        case 19: {
          // Delete from cache
          if (playlist != null) {
            final AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              // Deletion uses the bound cache service, or starts the cache service with a DELETE
              // intent when none is bound.
              if (cacheService != null) {
                cacheService.deleteCachedFile(audioItem.uri);
              } else {
                Intent intent = new Intent("com.mivorio.dev662530.app754365.AudioCache.action.DELETE",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
                intent.putExtra("com.mivorio.dev662530.app754365.extra.FROM_URI", audioItem.uri);
                startService(intent);
              }
            }
          }
          break;
        }

        default: {
          handled = super.onContextItemSelected(item);
          break;
        }
      }
    } else {
      handled = super.onContextItemSelected(item);
    }

    return handled;
  }

  @Override
  protected boolean isParentReachable() {
    return themeHelper.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {

    // Turn the correct shuffle mode menu item on
    MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleModeMenuItem != null) {
      SubMenu submenu = shuffleModeMenuItem.getSubMenu();
      if (submenu != null) {
        Playlist.ShuffleMode mode = loadShuffleMode();
        int shuffleModeButtonId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem modeButton = submenu.findItem(shuffleModeButtonId);
        if (modeButton != null) {
          modeButton.setChecked(true);
        }
      }
    }

    MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
    if (repeatModeMenuItem != null) {
      SubMenu submenu = repeatModeMenuItem.getSubMenu();
      if (submenu != null) {
        int repeatModeButtonId;
        Playlist.RepeatMode mode = loadRepeatMode();
        switch (mode) {
          case OFF:
            repeatModeButtonId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            repeatModeButtonId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            repeatModeButtonId = R.id.repeat_mode_all;
            break;
          default:
            repeatModeButtonId = R.id.repeat_mode_off;
            break;
        }

        MenuItem modeButton = submenu.findItem(repeatModeButtonId);
        if (modeButton != null) {
          modeButton.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onTrackClick(final int index) {
    if (index >= 0) {
      // Play track
      playTrack(index);
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
    }
  }

  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  /**
   * Accepts the set and error broadcasts from the ringtone service; neither branch changes any
   * state.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev662530.app754365.SetRingtoneService.RINGTONE_SET".equals(action)) {
        // Ringtone has been set.
      } else if ("com.mivorio.dev662530.app754365.SetRingtoneService.ERROR".equals(action)) {
        // Setting the ringtone failed.
      }
    }

  }

  /**
   * Handles the manager's results. LOADED and EXPANDED install the manager's playlist, NOT_LOADED
   * starts an expand, SAVED is ignored, and ERROR hides the spinner for an expand failure.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev662530.app754365.Audio271961.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // This is decided before the playlist field is replaced. The service takes the new list
        // only if it has none or already holds a playlist matching the activity's current one.
        boolean useServiceUpdateDuringRefresh = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

        // The modes are read from preferences and written onto the loaded playlist, so the user's
        // choice wins over whatever the saved file held.
        Playlist.RepeatMode repeat = loadRepeatMode();
        Playlist.ShuffleMode shuffle = loadShuffleMode();

        // This manager already has the playlist populated, so just get a reference.
        Playlist loadedPlaylist = Audio271961_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;

          // applyPlaylist may also hand the list to the service; the conditional block below then
          // sets it again when the service was already on this playlist.
          applyPlaylist(playlist);

          refreshList();
          updateModeIndicators();

          // A loaded list is saved straight back through the manager, since savePlaylist publishes
          // it as the current playlist before starting the save.
          savePlaylist();

          if (useServiceUpdateDuringRefresh) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }

          updateSeekBar();

          if (audioService != null && isPlayingCurrentPlaylist()) {
            AudioService.PlaybackState state = audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Paused) {
              if (blinkHelper != null) {
                blinkHelper.start();
              }
            }
          }
        }
      } else if ("com.mivorio.dev662530.app754365.Audio271961.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Expand the playlist
        expandPlaylist();
      } else if ("com.mivorio.dev662530.app754365.Audio271961.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same as the LOADED branch, except there is no explicit save (the expand intent asks the
        // manager to save) and the refresh spinner is hidden afterwards.
        boolean useServiceUpdateDuringRefresh = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

        Playlist.RepeatMode repeat = loadRepeatMode();
        Playlist.ShuffleMode shuffle = loadShuffleMode();

        // This manager already has the playlist populated, so just get a reference.
        Playlist loadedPlaylist = Audio271961_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;

          applyPlaylist(playlist);

          refreshList();
          updateModeIndicators();

          if (useServiceUpdateDuringRefresh) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }

        hideRefreshIndicator();
      } else if ("com.mivorio.dev662530.app754365.Audio271961.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Nothing to do.
      } else if ("com.mivorio.dev662530.app754365.Audio271961.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusCode = intent.getStringExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.STATUS");
        if (statusCode != null) {
          // The status extra must be the name of a PlaylistStatus constant, or valueOf throws an
          // IllegalArgumentException.
          PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshIndicator();
              break;

            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Receiver for cache service broadcasts; its onReceive does nothing.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Asks the manager to load the JSON playlist file, accepting a saved copy up to the given age in
   * milliseconds. The answer arrives as a PlaylistManagerReceiver broadcast.
   */
  private void loadPlaylist(long time) {
    Intent managerIntent = new Intent("com.mivorio.dev662530.app754365.Audio271961.PlaylistManager.action.LOAD",
        null,
        this,
        Audio271961_PlaylistManager.class);
    managerIntent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", "Audio271961_playlist.json");
    managerIntent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.MAX_AGE_MILLISECS", time);
    startService(managerIntent);
  }

  private void savePlaylist() {
    Intent managerIntent = new Intent("com.mivorio.dev662530.app754365.Audio271961.PlaylistManager.action.SAVE",
        null,
        this,
        Audio271961_PlaylistManager.class);
    managerIntent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", "Audio271961_playlist.json");
    // The playlist is published as the manager's current one before the service starts, so the
    // save request has something to write.
    Audio271961_PlaylistManager.setCurrentPlaylist(playlist);
    startService(managerIntent);
  }

  /**
   * Publishes a playlist carrying the key, source, modes and class name, built without the
   * withTracks step used in onCreate. The track resource ids go in the intent instead, and the
   * manager is asked to save after expanding.
   */
  private void expandPlaylist() {
    Intent managerIntent = new Intent("com.mivorio.dev662530.app754365.Audio271961.PlaylistManager.action.EXPAND",
        null,
        getApplicationContext(),
        Audio271961_PlaylistManager.class);

    // Start expanding playlist
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.key = "Audio271961/playlist_754365_662530_271961";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = loadShuffleMode();
    expander.repeatMode = loadRepeatMode();
    expander.className = getClass().getName();
    Audio271961_PlaylistManager.setCurrentPlaylist(expander.build());
    managerIntent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILES_RES_ID", R.array.Audio271961_track_files);
    managerIntent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio271961_track_titles);
    managerIntent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio271961_track_descriptions);
    managerIntent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio271961_track_types);
    managerIntent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", "Audio271961_playlist.json");
    managerIntent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(managerIntent);

    // Show user that we are refreshing content
    showRefreshIndicator();
  }


  /**
   * If storage permission is already granted, the ringtone is set at once. Otherwise a request is
   * made, after a rationale dialog when the system asks for one. The second argument is the track
   * index picked in the context menu, kept for onRequestPermissionsResult.
   */
  private void requestStoragePermission(int permissionRequestCode, int ringtoneType) {
    this.permissionRequestCode = permissionRequestCode;
    this.pendingRingtoneType = ringtoneType;

    // Check if the permission has been granted
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // Permission is not granted

      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Explain first, then request the permission if the user agrees.
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dlgInterface, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // Proceed
                ActivityCompat.requestPermissions(Audio271961.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio271961.this.permissionRequestCode);
                break;

              case DialogInterface.BUTTON_NEGATIVE:
              default:
                // Cancel
                Audio271961.this.permissionRequestCode = -1;
                Audio271961.this.pendingRingtoneType = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {

          @Override
          public void onCancel(DialogInterface dlgInterface) {
            // Cancel
            Audio271961.this.permissionRequestCode = -1;
            Audio271961.this.pendingRingtoneType = -1;
          }
        });
      } else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
      }
    } else {
      // Permission has already been granted
      switch (permissionRequestCode) {
        // Code 1 maps to the ringtone, 2 to the notification sound and 3 to the alarm, matching
        // the context menu group ids.
        case 1:
          setAsRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
          break;

        case 2:
          setAsRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case 3:
          setAsRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
          break;
      }

      this.permissionRequestCode = -1;
      this.pendingRingtoneType = -1;
    }
  }

  private boolean canWriteSettings() {
    // Writing system settings became a separate user-granted permission in API 23; older releases
    // always allow it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    } else {
      return true;
    }
  }

  /**
   * Stores the pending request and explains the need in a dialog. OK opens the system
   * write-settings screen for this package with request code 50, and onActivityResult continues
   * the chain from there.
   */
  private void requestWriteSettingsPermission(final int permissionRequestCode, final int ringtoneType) {
    // Writing settings has to be enabled by the user on a settings page; explain that first.
    this.permissionRequestCode = permissionRequestCode;
    this.pendingRingtoneType = ringtoneType;

    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dlgInterface, int option) {
        switch (option) {
          case DialogInterface.BUTTON_POSITIVE: {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.mivorio.dev662530.app754365"));
            startActivityForResult(intent, 50);

            break;
          }

          case DialogInterface.BUTTON_NEGATIVE:
          default:
            Audio271961.this.permissionRequestCode = -1;
            Audio271961.this.pendingRingtoneType = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener() {

      @Override
      public void onCancel(DialogInterface dlgInterface) {
        // Cancel
        Audio271961.this.permissionRequestCode = -1;
        Audio271961.this.pendingRingtoneType = -1;
      }
    });
  }

  /**
   * The same click listener serves both buttons and switches on which one was pressed; dismissing
   * the dialog by back or outside touch goes to the separate cancel listener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener onSelection, DialogInterface.OnCancelListener onCancel) {
    new android.support.v7.app.AlertDialog.Builder(Audio271961.this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, onSelection)
        .setNegativeButton(android.R.string.cancel, onSelection)
        .setOnCancelListener(onCancel)
        .create()
        .show();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    switch (requestCode) {
      case 50: {
        if (canWriteSettings()) {
          if (permissionRequestCode != -1 && pendingRingtoneType != -1) {
            requestStoragePermission(permissionRequestCode, pendingRingtoneType);
          }
        } else {
          permissionRequestCode = -1;
          pendingRingtoneType = -1;
        }
      }
      break;
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Requests 1 to 3 set the ringtone type matching the code when the first result is a grant. A
   * cancelled request delivers empty arrays and is skipped. The pending values are reset after any
   * code.
   */
  @Override
    // Callback received when a permissions request has been completed.
  public void onRequestPermissionsResult(int requestCode,
      String permissions[],
      int[] grantResults) {

    switch (requestCode) {
      case 1:
        // Ringtone request
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case 2:
        // Notification request
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case 3:
        // Alarm request
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        // Handle other permission checks
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    permissionRequestCode = -1;
    pendingRingtoneType = -1;
  }


  // The request code of the pending permission request
  private int permissionRequestCode = -1;

  // The track index waiting for a permission or dialog workflow
  private int pendingRingtoneType = -1;

  /**
   * Checks, in order, mounted external storage, a playlist, a valid index, a non-live item and,
   * for the ringtone type only, telephony. It then hands the item, folder and type to
   * SetRingtoneService, and shows a toast for the first check that fails.
   */
  private void setAsRingtone(final int index, final int ringtoneType) {
    final String externalStorageState = Environment.getExternalStorageState();
    boolean mediaOk = Environment.MEDIA_MOUNTED.equals(externalStorageState);

    if (mediaOk) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(index)) {
          item = playlist.getItem(index);
        }
        if (item != null) {
          if (!item.type.isLive()) {
            if (ringtoneType != RingtoneManager.TYPE_RINGTONE || hasTelephony()) {
              Intent dialogIntent = new Intent(this, SetRingtoneService.class);
              dialogIntent.putExtra("com.mivorio.dev662530.app754365.SetRingtoneService.AUDIO_ITEM", item);
              dialogIntent.putExtra("com.mivorio.dev662530.app754365.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              dialogIntent.putExtra("com.mivorio.dev662530.app754365.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(dialogIntent);
            } else {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      // No external storage
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  private boolean hasTelephony() {
    // A missing telephony manager counts as having telephony; only an explicit PHONE_TYPE_NONE
    // blocks the ringtone entry.
    TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Maps the three RingtoneManager types to display names and throws IllegalArgumentException for
   * any other value.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    String typeName;

    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        typeName = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_ALARM:
        typeName = getString(R.string.alarm_sound);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        typeName = getString(R.string.notification_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return typeName;
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          // Play hands the activity's playlist to the service and starts at the current index, or
          // at 0 when there is no playlist.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent playerIntent = new Intent(audioService.getPlayAction(),
              null,
              this,
              audioService.getClass());
          playerIntent.putExtra("com.mivorio.dev662530.app754365.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          playerIntent.putExtra("com.mivorio.dev662530.app754365.extra.PLAYER_TYPE", 0);
          startService(playerIntent);

          getAnalyticsEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        // Pause
        if (audioService != null) {
          Intent pauseIntent = new Intent(audioService.getPauseAction(),
              null,
              this,
              audioService.getClass());
          startService(pauseIntent);
        }
      } else if (id == R.id.stop) {
        // Stop
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(),
              null,
              this,
              audioService.getClass());
          startService(stopIntent);
        }
      } else if (id == R.id.prev) {
        // When the service holds this playlist it changes track itself. Otherwise only the list's
        // current index moves and the rows are redrawn; no sound starts.
        boolean currentPlaylistIsPlaying = isPlayingCurrentPlaylist();
        if (currentPlaylistIsPlaying) {
          // Tell audio service to play the previous track
          Intent prevIntent = new Intent(audioService.getPreviousAction(),
              null,
              this,
              audioService.getClass());
          startService(prevIntent);
        } else {
          // Tell selected playlist to go to the previous index
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.next) {
        // Next
        boolean currentPlaylistIsPlaying = isPlayingCurrentPlaylist();
        if (currentPlaylistIsPlaying) {
          // Tell audio service to play the next track
          Intent nextIntent = new Intent(audioService.getNextAction(),
              null,
              this,
              audioService.getClass());
          startService(nextIntent);
        } else {
          // Tell selected playlist to go to the next index
          if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.indicator_shuffle) {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        // Shuffle toggles between the two modes and shows a toast naming the new state.
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
        // step.
        switch (repeatMode) {
          case OFF:
            // ONE_TRACK when in OFF mode on click
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;

          case ONE_TRACK:
            // ALL_TRACKS when in ONE_TRACK mode on click
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;

          case ALL_TRACKS:
            // OFF when in ALL_TRACKS mode on click
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
        }
      }

    }
  }

  /**
   * True when the service's playlist matches the activity's, whether it is playing, paused or
   * stopped.
   */
  private boolean isPlayingCurrentPlaylist() {
    boolean currentPlaylistIsPlaying = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    return currentPlaylistIsPlaying;
  }

  /**
   * Multi-line stream statistics built by setTrackInfo; blank for file tracks.
   */
  String trackInfoShoutcast;
  /**
   * Vertical scroll of the track info dialog. It is set to 0 for each new result and saved in
   * onSaveInstanceState while the dialog is open.
   */
  int trackInfoScrollY;

  /**
   * Reflects the service's state, position, title and errors in the controls, but only while the
   * service holds this activity's playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Only reflect the player state when it is playing this activity's playlist.
      if (isPlayingCurrentPlaylist()) {
        if ("com.mivorio.dev662530.app754365.broadcast.STATE_CHANGED".equals(action)) {
          String state = intent.getStringExtra("com.mivorio.dev662530.app754365.extra.STATE");
          intent.getIntExtra("com.mivorio.dev662530.app754365.extra.PLAYER_TYPE", 0);
          // The STATE extra must be the name of an AudioService.PlaybackState constant, or valueOf throws.
          AudioService.PlaybackState playState = AudioService.PlaybackState.valueOf(state);
          switch (playState) {
            // Playing and Preparing stop the blink and force the time visible, because the blink
            // may have left it invisible.
            case Playing: {
              updateSeekBar();
              updatePlayPauseButtons(true);

              if (blinkHelper != null) {
                if (currentTimeView != null) {
                  blinkHelper.stop();
                  currentTimeView.setVisibility(View.VISIBLE);
                }
              }
            }
            break;

            case Paused:
              updatePlayPauseButtons(false);
              if (blinkHelper != null) {
                blinkHelper.start();
              }
              break;

            // A stop resets the bar and time to the start. The title is cleared unless it already
            // shows the no_track placeholder.
            case Stopped:
              if (seekBar == null) {
                seekBar = (SeekBar) findViewById(R.id.seekbar);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");
              updatePlayPauseButtons(false);

              if (blinkHelper != null) {
                if (currentTimeView != null) {
                  blinkHelper.stop();
                  currentTimeView.setVisibility(View.VISIBLE);
                }
              }

              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }

              break;

            case Preparing:
              if (audioService != null) {
                // Preparing shows the service's now-playing text and the pause button, and resets
                // progress to 0:00 before the track starts.
                String trackTitle = audioService.getNowPlayingText();
                setTrackTitle(trackTitle);
              }
              updatePlayPauseButtons(true);
              if (blinkHelper != null) {
                if (currentTimeView != null) {
                  blinkHelper.stop();
                  currentTimeView.setVisibility(View.VISIBLE);
                }
              }

              // Initialize seek bar to beginning
              if (seekBar != null) {
                seekBar.setProgress(0);
              }

              setCurrentTimeText("0:00");
              break;
          }

          // Every state change redraws the rows so their per-track indicators follow the service.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if ("com.mivorio.dev662530.app754365.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            // The position extra feeds both the bar and the formatted time; it defaults to 0 when
            // missing.
            int position = intent.getIntExtra("com.mivorio.dev662530.app754365.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
        } else if ("com.mivorio.dev662530.app754365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String trackTitle = intent.getStringExtra("com.mivorio.dev662530.app754365.extra.NOW_PLAYING_TEXT");
          // An empty title shows the no_track placeholder. While the service is stopped, any other
          // title is replaced by blank text once the status already holds something other than the
          // placeholder.
          if (trackTitle == null || trackTitle.length() == 0) {
            trackTitle = getString(R.string.no_track);
          } else {
            if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                trackTitle = "";
              }
            }
          }
          setTrackTitle(trackTitle);
        } else if ("com.mivorio.dev662530.app754365.broadcast.TRACK_CHANGED".equals(action)) {
          // Don't care; UI is updated elsewhere
        } else if ("com.mivorio.dev662530.app754365.broadcast.ERROR".equals(action)) {
          String errorMessage = intent.getStringExtra("com.mivorio.dev662530.app754365.extra.ERROR_MESSAGE");
          if (errorMessage != null) {
            setTrackTitle(errorMessage);
          }
        }
      }
    }
  }

  /**
   * Redraws both indicators from the stored preferences.
   */
  private void updateModeIndicators() {
    updateShuffleIndicator(loadShuffleMode());
    updateRepeatIndicator(loadRepeatMode());
  }

  /**
   * SEQUENTIAL and any unlisted mode get the shuffle icon in the secondary colour; SHUFFLE
   * recolours it with the primary colour.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
    ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      switch (playlistMode) {
        default:
        case SEQUENTIAL:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;

        case SHUFFLE:
          shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;

      }
    }
  }

  /**
   * Applies the mode to the activity's playlist and the service's playlist, shuffling each as
   * needed, then updates the indicator and stores the mode under PLAYLIST_MODE. A null prompt, as
   * from the options menu, shows no toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode playlistMode, String userPrompt) {
    if (playlist != null) {
      playlist.shuffleMode = playlistMode;
      if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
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
      servicePlaylist.shuffleMode = playlistMode;
      // Shuffle the service playlist unless it already shares the activity playlist's order
      if (playlistMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }

    updateShuffleIndicator(playlistMode);

    // This preferences file is shared with loadShuffleMode and loadRepeatMode; the key names must
    // stay in step.
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev662530.app754365.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", playlistMode.name());
        editor.commit();
      }
    }

    if (userPrompt != null && userPrompt.length() > 0) {
      showToast(userPrompt);
    }
  }

  /**
   * OFF and unlisted modes use the plain repeat icon in the secondary colour. ONE_TRACK uses the
   * single-repeat icon and ALL_TRACKS the plain icon, both in the primary colour.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      switch (repeatMode) {
        default:
        case OFF:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;

        case ONE_TRACK:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;

        case ALL_TRACKS:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;

      }
    }
  }

  /**
   * Sets the mode on the service and the activity's playlist, redraws the indicator, stores the
   * mode under REPEAT_MODE, and shows the prompt as a toast when it is given.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String userPrompt) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    updateRepeatIndicator(repeatMode);

    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev662530.app754365.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (userPrompt != null && userPrompt.length() > 0) {
      showToast(userPrompt);
    }
  }

  /**
   * The Toast is created once with empty text and then reused, so each new prompt replaces the one
   * on screen.
   */
  private void showToast(String userPrompt) {
    if (userPrompt != null && userPrompt.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(userPrompt);
        toast.show();
      }
    }
  }

  /**
   * Returns the stored mode, defaulting to SEQUENTIAL when the key is absent; a stored name that
   * is not a ShuffleMode constant makes valueOf throw. The playlist, service and SEQUENTIAL
   * fallbacks apply only when the preferences object is missing.
   */
  private Playlist.ShuffleMode loadShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev662530.app754365.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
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
   * Same lookup for the repeat mode under REPEAT_MODE, defaulting to OFF; an unknown stored name
   * also makes valueOf throw.
   */
  private Playlist.RepeatMode loadRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev662530.app754365.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(modeName);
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
   * The text is stored even when no title view is found, so the next save and the stop handling
   * still see it.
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
   * Finds the time view lazily and caches it; the blink runnable toggles the same cached view.
   */
  private void setCurrentTimeText(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  private void setTotalTimeText(String time) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int index) {
    if (playlist != null) {
      if (playlist.isValidIndex(index)) {
        AudioItem item = playlist.getItem(index);
        if (item != null) {
          menu.setHeaderTitle(item.title);
          menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled && hasTelephony()) {
          menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
          menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
          menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
          menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
      }
    }
  }

  // A Handler that runs on the UI thread
  private final Handler uiHandler = new Handler();

  /**
   * Each tick flips the visibility of the current time. blinkOn starts false, so the first tick
   * hides the time and the second shows it again.
   */
  private Blinker blinkHelper = new Blinker(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        // Toggle the visibility of the current time
        if (blinkOn) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }

        blinkOn = !blinkOn;
      }
    }
  });

  private boolean blinkOn = false;

  /**
   * Re-posts itself every 1000 ms while the service is playing. It stops once playback ends, and
   * also when onStop nulls seekBar or the service reference is gone.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            // Update again in a second while playing
            seekBar.postDelayed(this, 1000);
          }
        }
      }
    }
  };

  /**
   * Re-finds the seek bar, enables it only for this activity's playlist, and sets its maximum to
   * the track duration. It fills the time views, with 0:00 for a -1 position or duration, and
   * schedules progressRunnable one second later while playing.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);

    if (seekBar != null) {
      if (audioService != null && isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());

          // The title is taken from the service only when the title view has not been found yet,
          // as after onStop or playTrack drops it.
          if (trackTitleView == null) {
            String trackTitle = audioService.getNowPlayingText();
            setTrackTitle(trackTitle);
          }

          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }

          int length = audioService.getDuration();
          if (length != -1) {
            setTotalTimeText(TimeFormatter.format(length));
          } else {
            setTotalTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000);
          }

        } else {
          seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onStartTrackingTouch(SeekBar sb) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar sb) {
          }

          @Override
          public void onProgressChanged(SeekBar sb, int position, boolean fromUser) {
            // Only drags by the user seek; progress set by this code also fires the listener, but
            // fromUser is false then.
            if (fromUser) {
              if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                  audioService.seekTo(position);
                }
                setCurrentTimeText(TimeFormatter.format(position));
              }
            }
          }
        });

        updatePlayPauseButtons(audioService.isPlaying());

      } else {
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * The pause button shows only while playing and while the service holds this playlist; every
   * other case shows play.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    // Show the pause button only while this activity's playlist is playing
    boolean enablePlay = isPlaying && isPlayingCurrentPlaylist();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (enablePlay) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (enablePlay) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Hands a newly loaded playlist to the service while keeping the track the service is playing
   * selected. If the service holds a different playlist that does not match by isSamePlaylist, the
   * method returns without handing it over.
   */
  private void applyPlaylist(Playlist playlistToApply) {
    if (audioService != null && playlistToApply != null) {
      Playlist oldPlaylist = audioService.getPlaylist();

      if (oldPlaylist != null) {
        Playlist.validate();
        if (!oldPlaylist.matches(playlist)) {
          // The service plays a different playlist; only take over a playlist from the same source.
          if (!oldPlaylist.isSamePlaylist(playlistToApply)) {
            return;
          }

          int playingTrackIndex = oldPlaylist.getCurrentIndex();
          // The old index is kept if it still points at the item the service plays. Otherwise the
          // playing item is looked up in the new list, first as an item and then by URI. For
          // example, an item at index 3 that now sits at index 5 moves the selection to 5.
          if (playingTrackIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(playingTrackIndex), audioService.getCurrentItem())) {
            // Current playing track is different from saved playlist state.  Set track index from
            // player state.
            AudioItem playingItem = audioService.getCurrentItem();
            if (playingItem != null) {
              playingTrackIndex = playlistToApply.indexOf(playingItem);
              if (playingTrackIndex == -1) {
                playingTrackIndex = playlistToApply.indexOfUri(playingItem.uri);
              }
            } else {
              playingTrackIndex = -1;
            }
          }

          if (playlistToApply.isValidIndex(playingTrackIndex)) {
            // Keep the playing track selected in the new playlist
            playlistToApply.setCurrentIndex(playingTrackIndex);
          }
        }
        // The new list takes the service's playback state, so the rows show the right icons right
        // away.
        playlistToApply.playbackState = audioService.getPlaybackState();
      }

      audioService.setPlaylist(playlistToApply);
      audioService.startIndex = 0;
    }
  }

  /**
   * Selects the index on the playlist, reads the item from the adapter (whose positions must match
   * playlist indices), and starts it on the service with auto play off. The service is bound
   * through the same intent if no binding exists yet.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }

    AudioItem item = null;
    PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (audioAdapter != null) {
      item = (AudioItem) audioAdapter.getItem(index);
    }
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);

      Intent intent = new Intent(audioService.getPlayAction(),
          null,
          this,
          audioService.getClass());
      intent.putExtra("com.mivorio.dev662530.app754365.extra.TRACK_INDEX", index);
      startService(intent);

      // The title view is looked up again on the next update
      trackTitleView = null;

      // The play intent is reused for binding, so a bind started here also sets serviceBinding and
      // onStart skips its own bind.
      if (!serviceBound) {
        // Bind to AudioService
        serviceBinding = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        // Already bound.  Make the seekbar reflect the new state
        updateSeekBar();
      }
    }
  }

  /**
   * Expands the refresh item's action view when the menu exists; otherwise it records the request
   * for onCreateOptionsMenu.
   */
  private void showRefreshIndicator() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressOnReady = false;
    } else {
      startProgressOnReady = true;
    }
  }

  void hideRefreshIndicator() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressOnReady = false;
  }

  private boolean cachedFileExists(String fileName) {
    // A cached file counts as present only when the cache service is bound, the name is non-empty
    // and the service's path for it exists on disk.
    return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
  }

  /**
   * Set when cacheConnection connects. While it is null, the download and delete entries fall back
   * to service intents and the cancel entry does nothing.
   */
  private AudioCacheService cacheService;
  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName className,
        IBinder service) {
      // Bound to AudioCacheService, get the service instance from the binder
      ServiceBinder binder = (ServiceBinder) service;
      cacheService = (AudioCacheService) binder.serviceRef.get();
      cacheBound = true;

      // Load the cache index of this activity
      cacheService.requestCache("Audio271961_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      cacheListener = null;
    }

  };
  /**
   * Cancelled and cleared in onStop, so a result never arrives after the activity stops.
   */
  private CacheStatusTask statusTask;
  /**
   * Reconciles each playlist item's cache entry on a background thread and returns a Boolean
   * saying whether anything changed; onPostExecute redraws the rows only if something changed and
   * the task was not cancelled.
   */
  final class CacheStatusTask extends AsyncTask<Object, Void, Object> {
    Audio271961 activity;

    @Override
    protected Object doInBackground(Object... params) {
      boolean modified = false;

      if (activity.playlist != null && activity.cacheService != null) {
        boolean autoDelete = CacheSettings.isCachingEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

        if (activity.audioService != null) {
          // Reconcile the cache states with what the service is playing
          boolean audioIsCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When the service is on another playlist, the empty item stands in for the current
          // track, so no row counts as current.
          AudioItem currentTrack = audioIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

          int audioCount = activity.playlist.size();
          for (int i = 0; i < audioCount && !isCancelled(); ++i) {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String fileName = audioItem.uri;
              boolean isCurrentTrack = audioItem.isSameTrack(currentTrack);

              if (activity.cacheService.contains(fileName)) {
                CacheItem cacheItem = activity.cacheService.getItem(fileName);
                // First deal with cached files that are gone
                if (cacheItem.downloaded) {
                  // A downloaded entry stays marked only when caching is enabled and the file
                  // still exists; with caching disabled every downloaded entry is marked as not
                  // downloaded.
                  boolean present = autoDelete && activity.cachedFileExists(fileName);

                  if (!present) {
                    modified = true;
                    activity.cacheService.setDownloaded(fileName, false);
                  }
                }

                // Now deal with auto-download
                CacheItem.CacheState cacheState = cacheItem.state;
                // Queued entries are downloaded only when auto download is on and the item can be
                // downloaded and is not live.
                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                  if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                    // Prompt cache service to download the file
                    activity.cacheService.download(audioItem.uri, false, false);
                  }
                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                  // Mark tracks stopped that the service is not playing
                  if (!audioIsCurrent || !isCurrentTrack) {
                    modified = true;
                    activity.cacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
                  }
                }
              }

              // The current track gets STREAMING or PLAYING while playing, depending on whether
              // the service streams it, and PAUSED while paused.
              if (audioIsCurrent && isCurrentTrack) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    modified = true;
                    activity.cacheService.setStatus(fileName, CacheItem.CacheState.STREAMING);
                  } else {
                    modified = true;
                    activity.cacheService.setStatus(fileName, CacheItem.CacheState.PLAYING);
                  }
                } else if (activity.audioService.isPaused()) {
                  modified = true;
                  activity.cacheService.setStatus(fileName, CacheItem.CacheState.PAUSED);
                }
              }
            }
          }
        } else {
          // No service, so only check the cached files

          int audioCount = activity.playlist.size();
          for (int i = 0; i < audioCount && !isCancelled(); ++i) {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String fileName = audioItem.uri;

              if (activity.cacheService.contains(fileName)) {
                CacheItem cacheItem = activity.cacheService.getItem(fileName);
                if (cacheItem.downloaded) {
                  boolean present = autoDelete && activity.cachedFileExists(fileName);

                  if (!present) {
                    modified = true;
                    activity.cacheService.setDownloaded(fileName, false);
                  }
                }
              }
            }
          }
        }
      }

      return new Boolean(modified);
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Object result) {
      Boolean modified = (Boolean) result;
      if (!isCancelled()) {
        if (modified) {
          // Update adapter items
          if (activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }
    }
  }

  /**
   * Receives tag metadata for a file track. It removes the progress dialog, fills the dialog
   * fields (blank tags when metadata is null), resets the scroll, clears the request and opens
   * dialog 2, in that order.
   */
  static final class TrackInfoListenerImpl implements TrackInfoListener {
    final Audio271961 owner;
    final AudioItem item;

    TrackInfoListenerImpl(Audio271961 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo metadata) {
      owner.removeDialog(3);

      owner.hideRefreshIndicator();

      owner.trackInfoTitle = item.title;
      if (metadata != null) {
        owner.trackInfoArtist = metadata.artist;
        owner.trackInfoAlbum = metadata.album;
        owner.trackInfoYear = metadata.year;
      }
      else {
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
      }
      // File tracks have no stream statistics, so that section is blanked and hidden.
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.updateTrackInfoFields();

      owner.showingTrackInfo = true;
      owner.clearTrackInfo();
      owner.showDialog(2);
    }
  }

  /**
   * Runnable that removes the progress dialog and shows a toast saying the track info could not be
   * fetched.
   */
  static final class TrackInfoErrorToast implements Runnable {
    final Audio271961 owner;

    TrackInfoErrorToast(Audio271961 owner) {
      this.owner = owner;
    }

    @Override
    public final void run() {
      owner.removeDialog(3);

      Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
}
