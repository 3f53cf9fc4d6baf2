/*
 * Runs a music screen that lists one playlist, drives AudioService through action intents and
 * mirrors its state in a seek bar, title, times and transport and mode buttons. onStart binds the
 * service and registers three receivers, onStop undoes each, and the receivers push playback,
 * playlist and ringtone updates into the views. The playlist is built from array resources in
 * onCreate or, when expandable, loaded or expanded by Audio271982_PlaylistManager, which returns
 * it through a static slot. Shuffle and repeat modes persist in shared preferences, and
 * sound-setting requests and track info fetches keep pending state in fields across permission
 * prompts and dialogs.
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

public class Audio271982 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.PlaylistContextMenuListener {
  private static boolean sDefaultEnabled = true;
  /**
   * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
   * can be reached, passing the key "material".
   */
  private static MivorioActivity.ActivityHelper sParentChecker = new MivorioActivity.ActivityHelper();

  /**
   * Holds the toolbar color last delivered to onToolbarSwatchReady; a delivered value of -1 leaves
   * both this field and the music_controls background unchanged.
   */
  private int toolbarColor;

  // For displaying the state of the AudioService.
  private AudioService audioService;
  /**
   * Bound cache service, set in cacheServiceConnection. While it is null the download and delete
   * menu actions fall back to starting AudioCacheService with an intent, and cancel and reset do
   * nothing to the cache.
   */
  private AudioCacheService cacheService;
  /**
   * True from onServiceConnected until onStop or onServiceDisconnected; onStop unbinds only when
   * it is set, and onStart uses it together with serviceBindRequested to avoid a second bind.
   */
  private boolean serviceBound;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private CacheSyncTask syncTask;

  // For displaying track info.
  private View trackInfoView;
  /**
   * Vertical scroll offset of the track info dialog; read from the live ScrollView in
   * onSaveInstanceState, reapplied after layout in onPrepareDialog, and reset to 0 by
   * showTrackInfo so a new dialog starts at the top.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo strings are written by showTrackInfo and read by onPrepareDialog for dialog 2; a
   * null or empty value hides that section's heading, line and text.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched; set by the track info menu action and cleared when a fetch
   * ends or is cancelled. A non-null value restored from the bundle makes onCreate treat the
   * dialog as pending.
   */
  AudioItem pendingTrackInfoItem;
  TrackInfoTask trackInfoTask;
  /**
   * Compared with a live track's uri by isNewHtml; it is saved and restored under the key
   * LastBad7Html.
   */
  volatile String lastHtml;

  /**
   * True when the track list comes from Audio271982_PlaylistManager rather than being built in
   * onCreate; it decides whether onStop saves the playlist and whether onRestart reloads or
   * re-expands it.
   */
  private boolean playlistExpandable;
  /**
   * When set, the next service connection starts track 0, and refreshList may do so depending on
   * the service state; either path clears it. onCreate resets it to false.
   */
  private boolean pendingRefresh;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The refresh item captured by onCreateOptionsMenu, or null while no menu exists or the item was
   * removed; the refresh spinner is this item's expanded action view.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers a spinner request made while refreshMenuItem was null, so onCreateOptionsMenu can
   * start it later; it is also carried through instance state.
   */
  private boolean progressPending;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it from the
   * expandable check, and it is restored from the bundle on recreation.
   */
  private boolean needRefresh;
  /**
   * True while dialog 2 is meant to be visible; its OK button and cancel clear it, and
   * onPrepareDialog fills the dialog only when it is set.
   */
  boolean showingTrackInfo;

  /**
   * This screen's own playlist object; the service may hold a different object for the same list,
   * and isSamePlaylist is the test used throughout to tell whether the service is playing it.
   */
  private Playlist playlist;
  private CacheBinding cacheConnector;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Last text given to setTrackTitle, kept even when the view is missing and restored in onCreate;
   * the stopped-state logic compares it with the no_track string.
   */
  private String statusText;

  // Player
  private PlayerType streamMode = PlayerType.STREAM;

  // Context menu
  int fallbackTextRes = -1;
  /**
   * pendingType is 1 for ringtone, 2 for notification and 3 for alarm, and pendingIndex is the
   * playlist row; -1 in either means nothing is pending. They carry a sound request across the
   * settings screen and permission prompts, and pendingType also serves as the permission request
   * code.
   */
  private int pendingType = -1;
  private int pendingIndex = -1;

  /**
   * Created once by showToast and reused, so a new message replaces the text of the toast already
   * on screen instead of queuing another one.
   */
  private Toast toast = null;

  /**
   * Both colors are overwritten by applyColors, which onCreate calls; accentColor tints the play,
   * pause, prev and next buttons, the title, both times and active mode icons, while iconTintColor
   * tints inactive mode icons.
   */
  private int accentColor = -536870913;
  private int iconTintColor = -536870913;

  /**
   * Phase of the pause blink; each blink tick shows the current time when this is true, hides it
   * otherwise, then flips it.
   */
  private boolean blinkOn = false;
  /**
   * These flags gate the ringtone, notification, alarm and share context menu items and the
   * matching branches of onContextItemSelected; shareInActionBar decides whether the share item
   * stays in the options menu.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = false;
  private boolean shareInActionBar = false;

  private boolean cacheServiceBound = false;
  /**
   * Set just before bindService and cleared only in onStop after unbinding, so an onStart that
   * comes before the connection completes does not bind a second time.
   */
  private boolean serviceBindRequested = false;

  /**
   * Created with the activity, so work posted to it runs on the main thread; task results and
   * error paths go through it before touching dialogs or views.
   */
  private final Handler handler = new Handler();
  private int rotation = -1;

  /**
   * Service Connection that just provides a reference to the service for
   * synchronous calls.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // The binder carries the service through serviceRef; the reference and serviceBound are set
      // before updateSeekBar, which reads audioService.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;

      updateSeekBar();

      // If the service was already paused when the screen connects, the time starts blinking just
      // as a Paused broadcast would make it.
      if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }

      // An empty service takes this playlist without starting playback; a service holding the same
      // list keeps its own object, which this screen and its adapter adopt so both share the
      // current index and state; a service playing another list is left alone.
      if (playlist != null && audioService != null) {
        Playlist newPlaylist = audioService.getPlaylist();
        if (newPlaylist == null || newPlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        } else if (playlist.isSamePlaylist(newPlaylist)) {
          playlist = newPlaylist;
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(newPlaylist);
          }
        }

        // A refresh requested before the service connected is honoured here by starting the first
        // track.
        if (pendingRefresh) {
          playTrack(0);

          pendingRefresh = false;
        }
      }

      // Brings the shuffle and repeat icons in line with the saved modes once the connection is
      // made.
      updateModeIcons();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      serviceBound = false;
    }
  };

  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheServiceBound = true;

      // Passes the cache file name for this screen to the bound cache service as soon as it
      // connects.
      cacheService.requestCache("Audio271982_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      cacheServiceBound = false;
      cacheConnector = null;
    }
  };

  /**
   * Run by blinkHelper while playback is paused; each run flips currentTimeView between visible
   * and invisible, so successive runs make the time flash. stopBlinking stops the helper and
   * leaves the view visible.
   */
  private Blinker blinkHelper =
      new Blinker(new Runnable() {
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
   * Runnable to update the UI progress every second.
   */
  private Runnable progressRunnable = new Runnable() {
    // A position of -1 means the service has none; the bar still receives -1, which a SeekBar
    // clamps to its minimum, and the label shows 0:00. The runnable reposts itself every 1000 ms
    // only while isPlaying is true, so polling ends by itself on pause or stop.
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int seekPosition = audioService.getPosition();
          if (seekPosition != -1) {
            seekBar.setProgress(seekPosition);

            setCurrentTime(TimeFormatter.format(seekPosition));
          } else {
            seekBar.setProgress(seekPosition);

            setCurrentTime("0:00");
          }

          // Keep polling every second as long as the audio service is playing.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000);
          }
        }
      }
    }
  };

  /**
   * Broadcast receiver to get updates from the AudioService.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Every broadcast is ignored unless the service is playing this screen's playlist, so
      // updates for another list never reach these controls.
      if (isPlaylistPlaying()) {
        if ("com.mivorio.dev662530.app754365.broadcast.STATE_CHANGED".equals(action)) {
          final String stateName = intent.getStringExtra("com.mivorio.dev662530.app754365.extra.STATE");
          intent.getIntExtra("com.mivorio.dev662530.app754365.extra.PLAYER_TYPE", 0);

          // stateName must be the name of an AudioService.PlaybackState constant; Enum.valueOf
          // throws on null or an unknown name.
          switch (AudioService.PlaybackState.valueOf(stateName)) {
            // Preparing already shows the pause button, stops any blink and rewinds the bar and
            // time to zero before playback begins.
            case Preparing:
              if (audioService != null) {
                setTrackTitle(audioService.getNowPlayingText());
              }
              updatePlayPauseButtons(true);
              stopBlinking();
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTime("0:00");

              break;
            // On stop the title is cleared unless it already shows the no_track text, so that
            // message is not wiped.
            case Stopped:
              resetSeekBar();

              updatePlayPauseButtons(false);

              stopBlinking();

              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }

              break;
            case Playing:
              updateSeekBar();
              updatePlayPauseButtons(true);
              stopBlinking();

              break;
            // Paused shows the play button and starts the blinking time; Playing and Preparing
            // stop it again.
            case Paused:
              updatePlayPauseButtons(false);
              startBlinking();

              break;
            default:
              break;
          }

          // Force the activity to update its UI, including the hourglass.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          // Rebinding every row lets each row redraw its per-track state for the new playback
          // state.
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if ("com.mivorio.dev662530.app754365.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            // The position is in the same units as the bar's maximum, which updateSeekBar takes
            // from getDuration.
            int position = intent.getIntExtra("com.mivorio.dev662530.app754365.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);

            setCurrentTime(TimeFormatter.format(position));
          }
        } else if ("com.mivorio.dev662530.app754365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String text = intent.getStringExtra("com.mivorio.dev662530.app754365.extra.NOW_PLAYING_TEXT");

          // Empty or missing text becomes the no_track string; non-empty text is dropped while the
          // service is stopped unless the title already reads no_track. For example, stopped with
          // title "Song A" and new text "Song B" gives an empty title, while stopped with the
          // no_track title shows "Song B".
          if (text != null && text.length() != 0) {
            if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                text = "";
              }
            }
          } else {
            text = getString(R.string.no_track);
          }

          setTrackTitle(text);
        } else if ("com.mivorio.dev662530.app754365.broadcast.TRACK_CHANGED".equals(action)) {
          // Nothing to update here.
        } else if ("com.mivorio.dev662530.app754365.broadcast.ERROR".equals(action)) {
          // A null message leaves the current title in place.
          String errorMessage = intent.getStringExtra("com.mivorio.dev662530.app754365.extra.ERROR_MESSAGE");

          if (errorMessage != null) {
            // Show error message in title
            setTrackTitle(errorMessage);
          }
        }
      }
    }
  }

  /**
   * Name of the analytics event for this activity type.
   */
  private static String getEventName() {
    // Lower-cases "Audio" and appends the suffix, giving "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  private boolean canWriteSettings() {
    // From API 23 on, changing ringtone, notification or alarm sounds needs the write-settings
    // grant checked here; on older releases that access is granted at install, so true is
    // returned.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    } else {
      return true;
    }
  }
  //*** Helper methods and broadcast receivers ***//
  private boolean isPhoneAvailable() {
    // A missing telephony service counts as available; only a reported PHONE_TYPE_NONE gives
    // false, which hides the ringtone item and blocks the ringtone type in setRingtoneOfType.
    TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  private void startRefreshAnimation() {
    // Without a menu item yet, the request is recorded in progressPending and replayed by
    // onCreateOptionsMenu.
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      progressPending = false;
    } else {
      progressPending = true;
    }
  }

  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    // Clearing progressPending here also cancels a spinner request that was still waiting for the
    // menu.
    progressPending = false;
  }

  // Stops blinking the current time and leaves it visible.
  private void stopBlinking() {
    // Both the helper and the view must exist; otherwise nothing changes and the time keeps its
    // current visibility.
    if (blinkHelper != null && currentTimeView != null) {
      blinkHelper.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void startBlinking() {
    if (blinkHelper != null) {
      blinkHelper.start();
    }
  }

  private void resetSeekBar() {
    // onStop drops the cached bar, so it is looked up again when needed.
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }

    if (seekBar != null) {
      seekBar.setProgress(0);
    }

    setCurrentTime("0:00");
  }

  private void updateModeIcons() {
    // Both icons come from the modes saved in shared preferences, not from the playlist objects.
    updateShuffleIcon(getSavedPlaylistMode());
    updateRepeatIcon(getSavedRepeatMode());
  }

  private void updateSeekBar() {
    // Always looked up afresh, since onStop drops the cached bar and the views can be recreated.
    seekBar = (SeekBar) findViewById(R.id.seekbar);

    if (seekBar != null) {
      // The bar is live only when the service is playing this screen's playlist; in every other
      // case it is disabled and its position is left as it is.
      if (audioService != null && isPlaylistPlaying()) {
        seekBar.setEnabled(true);

        // Without a loaded track the bar is only rewound and the max, times and polling are
        // skipped, though the seek listener below is still installed.
        if (!audioService.hasTrack()) {
          seekBar.setProgress(0);
        } else {
          // Set the maximum amount.
          seekBar.setMax(audioService.getDuration());

          // Update seekbar progress.
          if (titleView == null) {
            // The title is pushed from the service only when no title view has been cached yet,
            // which is the case after onStop or playTrack reset titleView.
            setTrackTitle(audioService.getNowPlayingText());
          }
          // A position of -1 means none is known and shows as 0:00; any other value is formatted
          // by TimeFormatter for the label.
          int seekPosition = audioService.getPosition();
          if (seekPosition != -1) {
            seekBar.setProgress(seekPosition);

            setCurrentTime(TimeFormatter.format(seekPosition));
          } else {
            seekBar.setProgress(0);

            setCurrentTime("0:00");
          }

          // The variable is reused for the duration; -1 again shows 0:00.
          seekPosition = audioService.getDuration();
          if (seekPosition != -1) {
            setTotalTime(TimeFormatter.format(seekPosition));
          } else {
            setTotalTime("0:00");
          }

          // Starts the once-a-second polling in progressRunnable, which stops itself when playback
          // stops.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000);
          }
        }

        // Update seekbar listener.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onStartTrackingTouch(SeekBar seekBar) {
            // No-op.
          }

          @Override
          public final void onStopTrackingTouch(SeekBar seekBar) {
            // No-op.
          }

          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Changes from setProgress in code arrive with fromUser false and are ignored here, so
            // only a drag by the user seeks.
            if (fromUser) {
              if (audioService != null) {
                // The service seeks only if it still plays this playlist, but the time label
                // follows the drag either way.
                if (isPlaylistPlaying()) {
                  audioService.seekTo(progress);
                }

                setCurrentTime(TimeFormatter.format(progress));
              }
            }
          }
        });

        // audioService is non-null here because of the enclosing check.
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
      }
    }
  }

  private void updatePlayPauseButtons(boolean playing) {
    // The pause button replaces play only while the service is playing this screen's playlist;
    // playing another list still shows play.
    boolean showPause = playing && isPlaylistPlaying();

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

  private void setTrackTitle(String title) {
    // statusText is updated even when the view is missing, so the latest title can be saved and
    // restored.
    statusText = title;

    if (titleView == null) {
      // The view is looked up once and cached; onStop and playTrack reset the cache so the next
      // call finds it again.
      titleView = (TextView) findViewById(R.id.track_title);
    }

    if (titleView != null) {
      titleView.setText(title);
    }
  }

  private void setTotalTime(String time) {
    // Cached lookup; a missing view simply drops the text.
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }

    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  private void setCurrentTime(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }

    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return sParentChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    // The parent class names come from the string array resource activity_000_classes.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Called when the Activity becomes visible.
   */
  @Override
  protected void onStart() {
    // onStart binds the service, registers all three receivers and refreshes the bar; onStop
    // undoes each of these.
    super.onStart();

    // Set default streaming mode
    streamMode = PodcastPreferences.getDefaultPlayMode(this);

    // Bind to AudioService.
    if (!serviceBound && !serviceBindRequested) {
      // The flag is set before bindService so that another onStart before the connection arrives
      // does not bind twice.
      serviceBindRequested = true;
      // The START action with PLAYER_TYPE 0 addresses AudioService directly; BIND_AUTO_CREATE
      // creates the service if it is not running.
      Intent playIntent = new Intent("com.mivorio.dev662530.app754365.audio.action.START", null, this,
          AudioService.class);
      playIntent.putExtra("com.mivorio.dev662530.app754365.extra.PLAYER_TYPE", 0);

      // Note, onServiceConnected (see above) will restart the seekbar update.
      bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is registered only when its field is null; onStop unregisters it and sets the
    // field back to null, so registrations stay paired with start and stop.
    if (audioServiceReceiver == null) {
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

    // Registered so this screen receives SetRingtoneService results for the requests started in
    // setRingtoneOfType.
    if (ringtoneReceiver == null) {
      IntentFilter intentFilter =
          new IntentFilter("com.mivorio.dev662530.app754365.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.mivorio.dev662530.app754365.SetRingtoneService.ERROR");

      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();

      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, intentFilter);
      }
    }

    // The five actions here are the ones PlaylistManagerReceiver handles; an action missing from
    // this filter would never reach it.
    if (playlistReceiver == null) {
      IntentFilter intentFilter =
          new IntentFilter("com.mivorio.dev662530.app754365.Audio271982.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.mivorio.dev662530.app754365.Audio271982.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.mivorio.dev662530.app754365.Audio271982.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.mivorio.dev662530.app754365.Audio271982.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.mivorio.dev662530.app754365.Audio271982.PlaylistManager.broadcast.ERROR");

      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();

      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, intentFilter);
      }
    }

    // Runs before the new binding connects; audioService keeps the reference from an earlier
    // connection until onDestroy, so the bar can show the last known state, and onServiceConnected
    // runs this again.
    updateSeekBar();
  }

  /**
   * Called when the Activity is no longer visible.
   */
  @Override
  protected void onStop() {
    super.onStop();

    // The playlist is saved only when it comes from the playlist manager and the manager is not
    // already saving or expanding, so two writes of the same file do not overlap.
    if (playlistExpandable && !Audio271982_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    // A cache sync still running is cancelled, so its loop stops early and its result is not
    // applied.
    if (syncTask != null) {
      syncTask.cancel(true);
      syncTask = null;
    }

    // Unbind from the service.
    if (serviceBound) {
      // Both flags are cleared so the next onStart binds again.
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceBindRequested = false;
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

    // Cached views are dropped so later lookups find the current views.
    titleView = null;
    seekBar = null;

    // Also discards a spinner request still waiting for the menu.
    stopRefreshAnimation();
  }

  /*
   * Save current states to preferences
   */
  private void savePreferences() {
    // The scroll position and the playlist's state go to this activity's own preferences file,
    // separate from the shared file holding the shuffle and repeat modes; refreshList reads
    // listIndex back.
    if (layoutManager != null) {
      // NO_POSITION when no row is completely visible, for example with an empty list. 0 is stored
      // instead so that refreshList can always scroll to it.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }

      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          // commit writes synchronously; onPause calls this each time, so the file is current
          // whenever the screen is left.
          editor.putInt("listIndex", listIndex); 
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
   * @return Whether current player is managing current playlist
   */
  private boolean isPlaylistPlaying() {
    // True only when the service exists, this screen has a playlist and the service's playlist is
    // the same list, even if the objects differ.
    return (audioService != null
        && playlist != null
        && playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      int viewId = view.getId();

      // Play always hands this playlist to the service first, replacing whatever it held, then
      // starts at the playlist's current index, or 0 without a playlist.
      if (viewId == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent playIntent =
              new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          playIntent.putExtra("com.mivorio.dev662530.app754365.extra.TRACK_INDEX",
              (playlist != null) ? playlist.getCurrentIndex() : 0);
          playIntent.putExtra("com.mivorio.dev662530.app754365.extra.PLAYER_TYPE", 0);
          startService(playIntent);

          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (viewId == R.id.pause) {
        if (audioService != null) {
          Intent pauseIntent =
              new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pauseIntent);
        }
      } else if (viewId == R.id.stop) {
        if (audioService != null) {
          Intent stopIntent =
              new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
      } else if (viewId == R.id.prev) {
        // When the service plays this list it steps back itself; otherwise only the local cursor
        // moves, without playback, and the rows are redrawn to show the new current track.
        if (isPlaylistPlaying()) {
          Intent prevIntent =
              new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(prevIntent);
        } else {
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
      } else if (viewId == R.id.next) {
        // As with prev: the service advances when it plays this list; otherwise the local cursor
        // advances with reason MANUAL.
        if (isPlaylistPlaying()) {
          Intent nextIntent =
              new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(nextIntent);
        } else {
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
      } else if (viewId == R.id.indicator_shuffle) {
        // Any mode other than SEQUENTIAL counts as on, so the toggle turns it off.
        if (getSavedPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
              getString(R.string.audio_shuffle_is_on));
        } else { // (savedShuffleMode == ShuffleMode.SHUFFLE)
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
              getString(R.string.audio_shuffle_is_off));
        }
      } else if (viewId == R.id.indicator_repeat) {
        // The repeat states cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with its own
        // toast.
        Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();

        // 3 states, so handle differently
        switch (savedRepeatMode) {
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
          default:
            break;
        }
      }
    }
  }

  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
    if (playlist != null && playlist.isValidIndex(index)) {
      AudioItem track = playlist.getItem(index);
      // The track info item is offered only when the row has a track.
      if (track != null) {
        menu.setHeaderTitle(track.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone item also needs telephony, as reported by isPhoneAvailable.
      if (ringtoneAllowed && isPhoneAvailable()) {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * The label is the title followed, in parentheses, by whichever of artist, album and year are
   * non-empty, joined by commas; a remote track gets its uri appended after a space. For example,
   * title "Song", artist "A", no album and year "1999" give "Song (A, 1999)", which then fills the
   * listening_to string.
   */
  private String buildTrackLabel(AudioItem track) {
    StringBuilder info = new StringBuilder();

    if (track != null) {
      String title = track.title;
      if (title != null && title.length() > 0) {
        String album = null;
        String artist = null;
        String year = null;

        album = track.album;
        artist = track.artist;
        year = track.year;

        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);

        // The parentheses appear only if at least one of the three is present; otherwise the bare
        // title is used.
        if (hasArtist || hasAlbum || hasYear) {
          info.append(title).append(" (");

          if (hasArtist) {
            info.append(artist);

            if (hasAlbum) {
              info.append(", ").append(album);
            }

            if (hasYear) {
              info.append(", ").append(year);
            }
          } else {
            if (hasAlbum) {
              info.append(album);

              if (hasYear) {
                info.append(", ").append(year);
              }
            } else if (hasYear) {
              info.append(year);
            }
          }

          info.append(")");
        } else {
          info.append(title);
        }

        String uri = track.uri;
        if (track.isRemote()) {
          if (info.length() > 0) {
            info.append(" ");
          }

          info.append(uri);
        }
      } else {
        // An empty or missing title falls back to the uri alone, and with no uri either the label
        // text stays empty.
        String uri = track.uri;
        if (uri != null && uri.length() > 0) {
          info.append(track.uri);
        }
      }
    }

    return getString(R.string.listening_to, info.toString());
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean result;
    // The item id is the playlist index set by onCreateTrackContextMenu; -1 marks an item not
    // built there, which goes to the superclass.
    int index = item.getItemId();

    if (index != -1) {
      switch (item.getGroupId()) {
        // With write-settings access the sound is set now, asking for storage permission if
        // needed; without it the user is sent to the settings screen first, and onActivityResult
        // resumes with request code 50.
        case 1: // Set this as the system ringtone
          if (ringtoneAllowed) {
            if (canWriteSettings()) {
              setSoundWithPermission(1, index);
              break;
            }
            requestSettingsPermission(1, index);
          }

          break;
        case 2: // Set this as the notification sound
          if (notificationAllowed) {
            if (canWriteSettings()) {
              setSoundWithPermission(2, index);
              break;
            }
            requestSettingsPermission(2, index);
          }

          break;
        case 3: // Set this as the alarm sound
          if (alarmAllowed) {
            if (canWriteSettings()) {
              setSoundWithPermission(3, index);
              break;
            }
            requestSettingsPermission(3, index);
          }

          break;
        // Share sends plain text built from the track, falling back to the listening_to text with
        // fallbackTextRes resolved by ActivityIdResolver when the label is empty.
        case 4: // Share
          if (shareAllowed) {
            Intent shareIntent = null;

            if (playlist != null) {
              AudioItem track = playlist.getItem(index);

              if (track != null) {
                String shareText = buildTrackLabel(track);

                if (shareText.length() == 0) {
                  shareText = getString(R.string.listening_to, 
                      ActivityIdResolver.resolve(this, fallbackTextRes));
                }

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
        // The track is stored and dialog 3, the progress dialog, is shown; onPrepareDialog then
        // starts the fetch for it.
        case 6: // Track info
          if (playlist != null) {
            AudioItem track = playlist.getItem(index);

            if (track != null) {
              track.type.isLive();
              pendingTrackInfoItem = track;
              showDialog(3);
            }
          }

          break;
        case 11: // Download with autoplay
          if (playlist != null) {
            AudioItem track = playlist.getItem(index);

            // Only downloadable, non-live tracks are downloaded. A bound cache service is called
            // directly, its third argument matching the AUTOPLAY extra; otherwise
            // AudioCacheService is started with a DOWNLOAD intent on the application context.
            if (track != null && track.isDownloadable() && !track.type.isLive()) {
              if (cacheService != null) {
                cacheService.download(track.uri, false, true);
              } else {
                Intent intent = new Intent("com.mivorio.dev662530.app754365.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev662530.app754365.extra.FROM_URI", track.uri);
                intent.putExtra("com.mivorio.dev662530.app754365.extra.AUTOPLAY", true);

                startService(intent);
              }

              getEventName();
              getActivityTitleForAnalytics();
            }
          }

          break;
        case 12: // Download
          if (playlist != null) {
            AudioItem track = playlist.getItem(index);

            if (track != null && track.isDownloadable() && !track.type.isLive()) {
              if (cacheService != null) {
                cacheService.download(track.uri, false, false);
              } else {
                Intent intent = new Intent("com.mivorio.dev662530.app754365.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev662530.app754365.extra.FROM_URI", track.uri);
                intent.putExtra("com.mivorio.dev662530.app754365.extra.AUTOPLAY", false);

                startService(intent);
              }
            }
          }

          break;
        case 13: // Cancel download
          // Cancelling needs the cache service bound; without it nothing is done.
          if (playlist != null && cacheService != null) {
            AudioItem track = playlist.getItem(index);

            if (track != null) {
              cacheService.cancelDownload(track.uri);
            }
          }

          break;
        // Groups 14 and 15 both play the row.
        case 14: // Play
          playTrack(index);

          getEventName();
          getActivityTitleForAnalytics();

          break;
        case 15: // Play
          playTrack(index);

          getEventName();
          getActivityTitleForAnalytics();

          break;
        case 16: // Pause
          // Pause acts only when the service plays this list and the row is its current track; it
          // then clears autoplay and the start index before sending the pause action.
          if (audioService != null
              && playlist != null
              && playlist.isSamePlaylist(audioService.getPlaylist())
              && playlist.isCurrentIndex(index)) {

            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent pauseIntent =
                new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(pauseIntent);
          }

          break;
        case 17: // Stop
          if (audioService != null
              && playlist != null
              && playlist.isSamePlaylist(audioService.getPlaylist())
              && playlist.isCurrentIndex(index)) {

            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent stopIntent =
                new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
          }

          break;
        // Reset clears the row's saved progress in the cache when the service is bound; for the
        // current track of this playlist in the service it also seeks to 0. The adapter is
        // notified only when something was reset.
        case 18: // Reset
          if (audioService != null && playlist != null) {
            boolean forceUpdate = false;

            if (playlist.isSamePlaylist(audioService.getPlaylist())
                && playlist.isCurrentIndex(index)) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (cacheService != null) {
                cacheService.setProgress(playlist.getUri(index), 0);
              }
              forceUpdate = true;
            } else if (cacheService != null) {
              cacheService.setProgress(playlist.getUri(index), 0);
              forceUpdate = true;
            }

            // Force the activity to update its UI, including the hourglass.
            if (forceUpdate) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }

          break;
        // With a bound cache service the file is deleted directly and the break skips the intent;
        // otherwise a DELETE intent to AudioCacheService does the work.
        case 19: // Delete
          if (playlist != null) {
            AudioItem track = playlist.getItem(index);

            if (track != null) {
              if (cacheService != null) {
                cacheService.deleteCachedFile(track.uri);
                break;
              }
              Intent intent = new Intent("com.mivorio.dev662530.app754365.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev662530.app754365.extra.FROM_URI", track.uri);

              startService(intent);
            }
          }

          break;
        default:
          return super.onContextItemSelected(item);
      }

      // Every handled group returns true, even when its checks let nothing happen.
      result = true;
    } else {
      result = super.onContextItemSelected(item);
    }

    return result;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = false;
    int itemId = item.getItemId();

    // Stop reports the item handled even when no service is bound.
    if (itemId == R.id.stop) {
      if (audioService != null) {
        Intent stopIntent =
            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(stopIntent);
      }

      result = true;
    } else if (itemId == R.id.goto_current_track) {
      // This entry only shows a toast saying there is no current track.
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

      return true;
    } else if (itemId == R.id.shuffle_mode_off) {
      // The shuffle items leave result false, so the superclass also receives them after the mode
      // is set.
      setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
    } else if (itemId == R.id.shuffle_mode_on) {
      setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
    } else if (itemId == R.id.repeat_mode_off) {
      // The repeat items are handled only with a playlist; without one they go to the superclass
      // untouched.
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        result = true;
      }
    } else if (itemId == R.id.repeat_mode_single) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        result = true;
      }
    } else if (itemId == R.id.repeat_mode_all) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        result = true;
      }
    } else if (itemId == R.id.share) {
      // Share prefers the service's now-playing text, unless it is the no_track string, plus the
      // uri of a remote item; without a service track it uses the local current track's label;
      // when both give nothing it falls back to fallbackTextRes. For example, a remote track
      // titled "Song" gives the listening_to text, a space and its uri.
      String shareText = "";

      if (audioService != null && audioService.hasTrack()) {
        String title = audioService.getNowPlayingText();
        if (title != null
            && title.length() > 0
            && !title.equals(getString(R.string.no_track))) {
          shareText = getString(R.string.listening_to, title);
        }

        AudioItem playingItem = audioService.getCurrentItem();
        if (playingItem != null && playingItem.isRemote()) {
          if (shareText.length() > 0) {
            shareText += " ";
          }
          shareText += playingItem.uri;
        }
      } else if (playlist != null && playlist.getCurrentIndex() != -1) {
        shareText = buildTrackLabel(playlist.getCurrentItem());
      }

      if (shareText.length() == 0) {
        shareText = getString(R.string.listening_to,
            ActivityIdResolver.resolve(this, fallbackTextRes));
      }

      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
      startActivity(shareIntent);

      result = true;
    } else if (itemId == R.id.refresh) {
      // The scroll position and track state are saved before the list is re-expanded and replaced.
      savePreferences();

      expandPlaylist();

      getEventName();
      getActivityTitleForAnalytics();

      result = true;
    }

    if (!result) {
      result = super.onOptionsItemSelected(item);
    }

    return result;
  }

  /**
   * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and on the latter the
   * receiver expands a new playlist. maxAgeMillis travels in the MAX_AGE_MILLISECS extra; onCreate
   * passes 0 while track info is pending and 1000*60*60*24 = 86,400,000 ms otherwise.
   */
  private void startPlaylistLoad(long maxAgeMillis) {
    Intent intent =
        new Intent("com.mivorio.dev662530.app754365.Audio271982.PlaylistManager.action.LOAD", null, this,
            Audio271982_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", "Audio271982_playlist.json");
    intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * A uri counts as cached only with a bound cache service, a non-empty uri and an existing file
   * at the path the service gives for it.
   */
  private boolean isCachedFile(String uri) {
    return cacheService != null
        && uri != null
        && uri.length() > 0
        && new File(cacheService.getFilePath(uri)).exists();
  }

  private void setSoundWithPermission(int type, int index) {
    // The request is stored first so the dialog, permission and settings callbacks can finish it
    // later.
    pendingType = type;
    pendingIndex = index;

    // Storage permission is asked for before the sound is set; if the user has refused before, a
    // rationale dialog comes first and its OK button makes the system request.
    if (ContextCompat.checkSelfPermission(
            this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(
          this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // pendingType is the request code, so onRequestPermissionsResult can map codes
                    // 1, 2 and 3 back to the sound types.
                    ActivityCompat.requestPermissions(Audio271982.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingType);

                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    // Refusing the rationale, or any button other than OK, drops the pending
                    // request.
                    pendingType = -1;
                    pendingIndex = -1;

                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
              }
            });
      } else {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
      }
    } else {
      // With permission granted, the stored type maps to a RingtoneManager type; for example type
      // 2 on row 5 calls setRingtoneOfType(5, TYPE_NOTIFICATION).
      switch (type) {
        case 1:
          setRingtoneOfType(index, RingtoneManager.TYPE_RINGTONE);

          break;
        case 2:
          setRingtoneOfType(index, RingtoneManager.TYPE_NOTIFICATION);

          break;
        case 3:
          setRingtoneOfType(index, RingtoneManager.TYPE_ALARM);

          break;
        default:
          break;
      }

      // Clear pending request
      pendingType = -1;
      pendingIndex = -1;
    }
  }

  /**
   * The user is asked before being sent to the system write-settings screen for this app's
   * package; the result returns to onActivityResult with request code 50, where the stored type
   * and index resume the request.
   */
  private void requestSettingsPermission(int type, int index) {
    pendingType = type;
    pendingIndex = index;

    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                Uri uri = Uri.parse("package:com.mivorio.dev662530.app754365");
                intent.setData(uri);

                startActivityForResult(intent, 50);

                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingType = -1;
                pendingIndex = -1;

                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingType = -1;
            pendingIndex = -1;
          }
        });
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case 50:
        // The grant is checked again here rather than relying on resultCode.
        if (canWriteSettings()) {
          if (pendingType != -1 && pendingIndex != -1) {
            // Resuming goes through setSoundWithPermission, which may still ask for storage
            // permission before the sound is set.
            setSoundWithPermission(pendingType, pendingIndex);
          }
        } else {
          // Clear pending request
          pendingType = -1;
          pendingIndex = -1;
        }

        break;
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults) { 
    // Codes 1 to 3 are the sound types used as request codes in setSoundWithPermission.
    switch (requestCode) {
      case 1:
        // An empty grantResults, as happens when the request is interrupted, counts as refused.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneOfType(pendingIndex, RingtoneManager.TYPE_RINGTONE);
        }

        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneOfType(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
        }

        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneOfType(pendingIndex, RingtoneManager.TYPE_ALARM);
        }

        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        break;
    }

    // Clear pending request
    pendingType = -1;
    pendingIndex = -1;
  }

  /**
   * One listener serves both buttons and tells them apart by the which value; cancelListener
   * covers dismissal by back or an outside tap.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener) {
    android.support.v7.app.AlertDialog.Builder builder =
        new android.support.v7.app.AlertDialog.Builder(this);
    builder.setMessage(message);
    builder.setPositiveButton(android.R.string.ok, listener);
    builder.setNegativeButton(android.R.string.cancel, listener);
    builder.setOnCancelListener(cancelListener);

    builder.create().show();
  }

  private void showToast(String message) {
    // Null or empty messages are ignored.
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

  private void setRingtoneOfType(int index, int type) {
    // Checks run in order: external storage mounted, a playlist, a valid index, a non-live track,
    // and for the ringtone type a phone; each failure shows its own toast. For example, an alarm
    // sound on a device without telephony passes, since only TYPE_RINGTONE needs a phone.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item = null;

        if (playlist.isValidIndex(index)) {
          item = playlist.getItem(index);
        }

        if (item != null) {
          if (!item.type.isLive()) {
            if (isPhoneAvailable() || type != RingtoneManager.TYPE_RINGTONE) {
              // SetRingtoneService gets the item, the playlist folder and the type, and reports
              // back through the RINGTONE_SET or ERROR broadcast that onStart registers for.
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.mivorio.dev662530.app754365.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.mivorio.dev662530.app754365.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.mivorio.dev662530.app754365.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            } else {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, getString(
                R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Only the three RingtoneManager types are accepted; any other value throws
   * IllegalArgumentException, so callers must pass one of them.
   */
  private String getSoundTypeName(int type) {
    String name = null;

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

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio271982_activity_title);
  }

  private void applyColors(int color) {
    // -1 means use the text color of the toolbar theme; if that theme attribute does not resolve,
    // accentColor keeps its earlier value.
    if (color == -1) {
      Context themeContext;
      int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        themeContext = ThemeUtils.getThemedContext(this, themeId);
        accentColor = ThemeUtils.getTextColor(themeContext);
      }
    } else {
      accentColor = color;
    }

    // iconTintColor defaults to the accent and, when the toolbar theme resolves, becomes the
    // secondary text color derived from it.
    iconTintColor = accentColor;
    Context themeContext;
    int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      themeContext = ThemeUtils.getThemedContext(this, themeId);
      iconTintColor = ThemeUtils.getSecondaryTextColor(themeContext, accentColor);
    }

    // Each control is looked up and tinted only if present in the current layout.
    ImageView playImage = (ImageView) findViewById(R.id.play);
    if (playImage != null) {
      playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseImage = (ImageView) findViewById(R.id.pause);
    if (pauseImage != null) {
      pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleText = (TextView) findViewById(R.id.track_title);
    if (titleText != null) {
      titleText.setTextColor(accentColor);
    }
    TextView currentTimeText = (TextView) findViewById(R.id.time_current);
    if (currentTimeText != null) {
      currentTimeText.setTextColor(accentColor);
    }
    ImageView prevImage = (ImageView) findViewById(R.id.prev);
    if (prevImage != null) {
      prevImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextImage = (ImageView) findViewById(R.id.next);
    if (nextImage != null) {
      nextImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleIcon != null) {
      shuffleIcon.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIcon != null) {
      repeatIcon.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTimeText = (TextView) findViewById(R.id.time_total);
    if (totalTimeText != null) {
      totalTimeText.setTextColor(accentColor);
    }
  }

  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    // A toolbar color of -1 leaves the controls background as it is; the text color is always
    // passed on, where -1 again means the theme color.
    if (toolbarColor != -1) {
      this.toolbarColor = toolbarColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(this.toolbarColor);
      }
    }

    applyColors(textColor);
  }

  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);

    // Set toolbar heading
    setToolbarTitle(R.string.Audio271982_activity_title);

    // Inflate the playlist controls
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    // The controls stub is inflated before any button lookup, since the buttons live in the
    // inflated music_controls layout.
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // With NO_ID the inflated root keeps the id given in its own layout.
      stub.setInflatedId(View.NO_ID);

      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // The broadcast receiver updates the playlist controls; only the click listeners are set here.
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

    // The layout must provide R.id.recycler; fixed size tells RecyclerView that adapter changes do
    // not alter its own size.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    boolean showDialog = false;
    // A non-null bundle means the activity is being recreated; track info, title, spinner and
    // refresh flags come back from onSaveInstanceState.
    if (bundle != null) {
      showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
      // The info dialog must be rebuilt if it was showing or a fetch was pending.
      showDialog = showingTrackInfo;
      lastHtml = bundle.getString("LastBad7Html");
      pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
      if (pendingTrackInfoItem != null) {
        showDialog = true;
      }
      trackInfoTitle = bundle.getString("TrackInfoTitle");
      trackInfoAlbum = bundle.getString("TrackInfoAlbum");
      trackInfoArtist = bundle.getString("TrackInfoArtist");
      trackInfoYear = bundle.getString("TrackInfoYear");
      trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
      trackInfoDescription = bundle.getString("TrackInfoDescription");
      trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      statusText = bundle.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressPending = bundle.getBoolean("StartProgressWhenActionReady");
      needRefresh = bundle.getBoolean("NeedRefreshAction");
      playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
    }

    // Recreation never replays a pending start of the first track.
    pendingRefresh = false;

    // When the manager is not already busy, the screen decides afresh how to get its playlist; if
    // it is busy, its broadcast will deliver the playlist and only the spinner is restored.
    if (!Audio271982_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio271982_track_types, R.array.Audio271982_track_files);
      if (playlistExpandable) {
        // Expandable playlists also keep the refresh menu item; the load below accepts a saved
        // copy up to one day old, 86,400,000 ms.
        needRefresh = true;

        // Load the saved playlist; while track info is shown any saved copy is too old.
        startPlaylistLoad(showingTrackInfo || showDialog
            ? 0
            : 1000*60*60*24); // One day
      } else {
        // Create and populate the playlist directly
        Playlist.PlaylistExpander result = new Playlist.PlaylistExpander(this);
        // Otherwise the list is built directly from the four array resources under a fixed key,
        // with the saved modes, and shown at once.
        result.key = "Audio271982/playlist_754365_662530_271982";
        result = result.withTracks(this,
            R.array.Audio271982_track_files,
            R.array.Audio271982_track_titles,
            R.array.Audio271982_track_descriptions,
            R.array.Audio271982_track_types);
        result.source = Playlist.PlaylistSource.AUTOMATIC;
        result.shuffleMode = getSavedPlaylistMode();
        result.repeatMode = getSavedRepeatMode();
        result.className = this.getClass().getName();
        playlist = result.build();
        refreshList();
      }
    } else {
      // Without a bundle the flags are recomputed; with one they were already restored above.
      if (bundle == null) {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio271982_track_types, R.array.Audio271982_track_files);
        needRefresh = playlistExpandable;
      }
      // A running expansion gets its spinner back; PLAYLIST_EXPANDED or an ERROR_EXPANDING status
      // will stop it.
      if (Audio271982_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // Volume keys on this screen adjust the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadBanner(
        this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }

    // Apply default colors
    applyColors(-1);
  }

  @Override
  protected void onDestroy() {
    // Stops the blink, cancels a running track info fetch, clears the pending track so it is not
    // reopened, and drops the service reference.
    super.onDestroy();

    if (blinkHelper != null) {
      blinkHelper.stop();
    }

    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackInfoItem = null;

    audioService = null;
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Saving on each pause keeps the scroll and track position current if the process ends.
    savePreferences();

    retainingInstance = false;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Only expandable playlists check the manager's status: EXPANDED triggers a fresh expansion
    // and SAVED a reload with a one-day maximum age; other statuses leave the playlist as it is.
    if (playlistExpandable) {
      AdManager.resume();

      PlaylistStatus expanderStatus = Audio271982_PlaylistManager.readStatus(this);
      if (expanderStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (expanderStatus == PlaylistStatus.SAVED) {
        startPlaylistLoad(1000*60*60*24); // One day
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
  protected void onUserLeaveHint() {
  }

  // Update the shuffle indicator based on the shuffle state.
  private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
    // SHUFFLE keeps the drawable and tints with the accent; SEQUENTIAL and any other mode reset
    // the drawable and use iconTintColor.
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      switch (mode) {
        case SEQUENTIAL:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  // Update the repeat indicator based on the repeat state.
  private void updateRepeatIcon(final Playlist.RepeatMode mode) {
    ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
    // ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and ALL_TRACKS end with the accent
    // color, OFF and others with iconTintColor.
    if (repeatIcon != null) {
      switch (mode) {
        case OFF:
          repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIcon.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIcon.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  // Expand the full playlist in the playlist manager service.
  private void expandPlaylist() {
    // The manager's current-playlist slot receives a fresh playlist with the fixed key and saved
    // modes, then the EXPAND intent passes the four array resource ids and asks for the result to
    // be saved to Audio271982_playlist.json. PlaylistManagerReceiver reads the result from the
    // same slot on PLAYLIST_EXPANDED.
    Intent expanderIntent = new Intent(
        "com.mivorio.dev662530.app754365.Audio271982.PlaylistManager.action.EXPAND",
        null, this.getApplicationContext(), Audio271982_PlaylistManager.class);

    Playlist.PlaylistExpander result = new Playlist.PlaylistExpander(this);
    result.key = "Audio271982/playlist_754365_662530_271982";
    result.source = Playlist.PlaylistSource.AUTOMATIC;
    result.shuffleMode = getSavedPlaylistMode();
    result.repeatMode = getSavedRepeatMode();
    result.className = this.getClass().getName(); 

    // Set before startService so the manager finds it when handling the intent.
    Audio271982_PlaylistManager.setCurrentPlaylist(result.build());

    expanderIntent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio271982_track_files);
    expanderIntent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio271982_track_titles);
    expanderIntent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio271982_track_descriptions);
    expanderIntent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio271982_track_types);

    expanderIntent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME",
        "Audio271982_playlist.json");

    expanderIntent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(expanderIntent);

    // Show the refresh spinner until a PLAYLIST_EXPANDED broadcast is received
    startRefreshAnimation();
  }

  private void refreshList() {
    // The adapter is created once and afterwards only given the new playlist, so the list keeps
    // its view state; then the saved listIndex, 0 by default, is scrolled to.
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(
            this, this, this, playlist, R.layout.audio_list_row_audio271982));
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }

      // Restore saved preferences
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        int listIndex = preferences.getInt("listIndex", 0); 

        if (layoutManager != null) {
          layoutManager.scrollToPosition(listIndex);
        }
      }

      if (pendingRefresh && playlist != null && audioService != null) {
        boolean match = playlist.isSamePlaylist(audioService.getPlaylist());

        // A pending refresh starts the first track only when the service is stopped, or paused on
        // another list; anything playing, and a pause on this list, is not interrupted.
        if (audioService.isStopped() || (audioService.isPaused() && !match)) {
          playTrack(0);
        }

        pendingRefresh = false;
      }
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // The pending track is saved only when set, so its absence restores as null.
    if (pendingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }
    outState.putString("LastBad7Html", lastHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live view only while the dialog shows; otherwise the key
    // is absent and onCreate restores 0.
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
    outState.putBoolean("StartProgressWhenActionReady", progressPending);
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // The share item is kept only when shareInActionBar is set, and is then always shown in the
    // bar with its own icon; otherwise it is removed.
    if (shareInActionBar) {
      MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null) {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareMenuItem != null) {
          shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept only when needRefresh is set; a spinner requested before the menu
    // existed starts now.
    if (needRefresh) {
      refreshMenuItem = menu.findItem(R.id.refresh);

      if (progressPending) {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // The submenu checks mirror the modes saved in shared preferences; an unknown repeat mode
    // checks Off.
    MenuItem shuffleSubMenuItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleSubMenuItem != null) {
      SubMenu shuffleSubMenu = shuffleSubMenuItem.getSubMenu();
      if (shuffleSubMenu != null) {
        Playlist.ShuffleMode savedShuffleMode = getSavedPlaylistMode();
        MenuItem playlistModeMenuItem =
            shuffleSubMenu.findItem((savedShuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (playlistModeMenuItem != null) {
          playlistModeMenuItem.setChecked(true);
        }
      }
    }

    MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
    if (repeatModeMenuItem != null) {
      SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
      if (repeatModeSubMenu != null) {
        int repeatId;
        Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
        switch (savedRepeatMode) {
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
            repeatId = R.id.repeat_mode_off;
            break;
        }

        MenuItem playlistModeMenuItem = repeatModeSubMenu.findItem(repeatId);
        if (playlistModeMenuItem != null) {
          playlistModeMenuItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public final void onTrackClick(int index) {
    // Negative positions are ignored.
    if (index >= 0) {
      playTrack(index);

      getEventName();
      getActivityTitleForAnalytics();
    }
  }

  private void playTrack(int index) {
    // The index is set on the local playlist first, then the track is looked up through the
    // adapter; without both a track and a service nothing more happens. The service then gets this
    // playlist, autoplay off and the index in the play intent.
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }

    AudioItem track = null;
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (adapter != null) {
      track = adapter.getItem(index);
    }

    if (track != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);

      Intent playIntent =
          new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      playIntent.putExtra("com.mivorio.dev662530.app754365.extra.TRACK_INDEX", index);
      startService(playIntent);

      // titleView is reset so updateSeekBar pushes the service's now-playing text into a freshly
      // looked-up view.
      titleView = null;
      // Without a binding the same play intent binds the service, and onServiceConnected refreshes
      // the bar; with one the bar is updated now.
      if (!serviceBound) {
        serviceBindRequested = true;

        // Note, onServiceConnected (see above) will restart the seekbar update.
        bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateSeekBar();
      }
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // These are managed dialogs: onCreateDialog runs once per id until removeDialog, while
    // onPrepareDialog runs on every showDialog. Id 3 is the progress dialog shown while info
    // loads, id 2 the info dialog itself.
    Dialog dialog = null;

    switch (id) {
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            // When a fetch is running, cancelling the progress dialog cancels it and removes the
            // dialog, so the next request builds it afresh.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackInfoItem = null;

              removeDialog(3);
            }
          }
        });

        dialog = progressDialog;

        break;
      case 2:
        // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its fields
        // and scroll view.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        dialog =
            new android.support.v7.app.AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_info)
            .setView(trackInfoView)
            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();

        break;
      default:
        dialog = super.onCreateDialog(id);

        break;
    }

    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == 2) {
      // set dialog message
      if (showingTrackInfo) {
        // Each section below follows one rule: a non-empty value shows its heading, separator line
        // and text, and an empty or null value hides all three. The title section instead falls
        // back to the track_has_no_title text.
        if (trackInfoView != null) {
          {
            // Title portion
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
              if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                titleText.setText(trackInfoTitle);
              } else {
                titleText.setText(getString(R.string.track_has_no_title));
              }
            }
          }
          {
            // Artist portion
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
              if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
              }
              if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
              }
              if (artistText != null) {
                artistText.setText(trackInfoArtist);
                artistText.setVisibility(View.VISIBLE);
              }
            } else {
              if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
              }
              if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
              }
              if (artistText != null) {
                artistText.setVisibility(View.GONE);
              }
            }
          }
          {
            // Album portion
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
              if (albumHeading != null) {
                albumHeading.setVisibility(View.VISIBLE);
              }
              if (albumLine != null) {
                albumLine.setVisibility(View.VISIBLE);
              }
              if (albumText != null) {
                albumText.setText(trackInfoAlbum);
                albumText.setVisibility(View.VISIBLE);
              }
            } else {
              if (albumHeading != null) {
                albumHeading.setVisibility(View.GONE);
              }
              if (albumLine != null) {
                albumLine.setVisibility(View.GONE);
              }
              if (albumText != null) {
                albumText.setVisibility(View.GONE);
              }
            }
          }
          {
            // Year portion
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0) {
              if (yearHeading != null) {
                yearHeading.setVisibility(View.VISIBLE);
              }
              if (yearLine != null) {
                yearLine.setVisibility(View.VISIBLE);
              }
              if (yearText != null) {
                yearText.setText(trackInfoYear);
                yearText.setVisibility(View.VISIBLE);
              }
            } else {
              if (yearHeading != null) {
                yearHeading.setVisibility(View.GONE);
              }
              if (yearLine != null) {
                yearLine.setVisibility(View.GONE);
              }
              if (yearText != null) {
                yearText.setVisibility(View.GONE);
              }
            }
          }
          {
            // Shoutcast portion
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
              if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.VISIBLE);
              }
              if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.VISIBLE);
              }
              if (shoutcastText != null) {
                shoutcastText.setText(trackInfoShoutcast);
                shoutcastText.setVisibility(View.VISIBLE);
              }
            } else {
              if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.GONE);
              }
              if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.GONE);
              }
              if (shoutcastText != null) {
                shoutcastText.setVisibility(View.GONE);
              }
            }
          }
          {
            // Description portion
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
              if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.VISIBLE);
              }
              if (descriptionLine != null) {
                descriptionLine.setVisibility(View.VISIBLE);
              }

              if (descriptionText != null) {
                descriptionText.setText(trackInfoDescription);
                descriptionText.setVisibility(View.VISIBLE);

                // The scroll is posted so it runs after the dialog has laid out its content; a
                // scroll before layout could be clamped to zero.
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
              if (descriptionLine != null) {
                descriptionLine.setVisibility(View.GONE);
              }
              if (descriptionText != null) {
                descriptionText.setVisibility(View.GONE);
              }
            }
          }
        }
      }
    } else if (id == 3) {
      // Opening dialog 3 starts the fetch. Live tracks use MetadataFetchTask only when their uri
      // differs from lastHtml, and otherwise show empty info at once; other tracks use
      // AssetInfoTask for assets and FileMetadataTask for files, each reporting to a listener
      // built with this screen and the track.
      final AudioItem track = pendingTrackInfoItem;

      if (track != null) {
        // Start a background task to get the track information.  Store track until results are received.
        if (track.type.isLive()) {
          if (isNewHtml(track.uri)) {
            pendingTrackInfoItem = track;

            MetadataFetchTask task =
                new MetadataFetchTask(new Audio271982_MetadataResultListener(this, track));

            trackInfoTask = task;

            task.execute(new String[]{track.uri});
          } else {
            showTrackInfo(track, TrackInfo2.empty());
          }
        } else {
          pendingTrackInfoItem = track;

          TrackInfoListener listener = new Audio271982_TrackInfoListener(this, track);

          if (track.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(listener);
            trackInfoTask = task;

            try {
              String uri = track.uri;
              // Asset paths are prefixed with the playlist folder when one is set; for example
              // folder "music" and uri "a.mp3" open "music/a.mp3".
              String folder = playlist != null ? playlist.folder : null;
              if (folder != null && !"".equals(folder)) {
                uri = folder + "/" + uri;
              }

              AssetFileDescriptor fd = getAssets().openFd(uri);
              task.execute(new AssetFileDescriptor[]{fd});
            } catch (IOException e) {
              e.printStackTrace();

              trackInfoTask = null;
              pendingTrackInfoItem = null;

              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public final void run() {
                    showTrackInfo(track, TrackInfo2.empty());
                  }
                });
              }
            }
          } else {
            FileMetadataTask task = new FileMetadataTask(listener);
            trackInfoTask = task;

            task.execute(new String[]{track.uri});
          }
        }
      } else {
        // Without a track a toast is posted instead of a fetch.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public final void run() {
              showToast(getString(R.string.no_track));
            }
          });
        }
      }
    }
  }

  void showTrackInfo(final AudioItem track, final TrackInfo2 trackInfo) {
    // Called when a fetch ends; the task fields are cleared at once, and the dialog work is posted
    // to the main thread, where the progress dialog is removed, the info fields are filled and
    // dialog 2 is shown. Artist, album and year are always blank from here.
    trackInfoTask = null;
    pendingTrackInfoItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(3);

          // TrackInfo2.empty() is compared by identity; for it or null only the track title is
          // shown and the trackInfoShoutcast text is empty.
          if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String lineSep = System.getProperty("line.separator");

            if (trackInfo.getSongTitle().length() > 0) {
              // A song title from the stream goes below the track title after two line separators,
              // for example "Radio One", a blank line, then "Tune".
              trackInfoTitle = track.title + lineSep + lineSep + trackInfo.getSongTitle();
            } else {
              trackInfoTitle = track.title;
            }
            // The status reads online when online is non-zero; the following lines give current
            // and unique listeners, peak, maximum and bitrate, each through its string resource.
            trackInfoShoutcast =
                (trackInfo.online != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline))
                + lineSep + getString(R.string.metadata_current_listeners,
                trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSep
                + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                + lineSep + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                + lineSep + getString(R.string.metadata_bitrate, trackInfo.bitrate);
          } else {
            trackInfoTitle = track.title;
            trackInfoShoutcast = "";
          }

          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = track.description;

          // Scroll reset and showingTrackInfo are set before showDialog(2), since onPrepareDialog
          // fills the dialog only when the flag is true.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);

          isNewHtml(track.uri);
        }
      });
    }
  }

  /** The track info fetch is over: the next request starts afresh. */
  void finishTrackInfoTask() {
    trackInfoTask = null;
    pendingTrackInfoItem = null;
  }

  /** A new track info dialog starts at the top. */
  void resetTrackInfoScroll() {
    trackInfoScrollY = 0;
  }

  /** onPrepareDialog fills the dialog from the fields, so nothing more is prepared here. */
  void prepareTrackInfoDialog() {
  }

  private boolean isNewHtml(String uri) {
    // A null uri is never new; any other uri is new unless it equals lastHtml, so with lastHtml
    // null every non-null uri counts as new.
    boolean result = (uri != null && !uri.equals(lastHtml));

    return result;
  }

  /**
   * Read from the shared preferences file that setRepeatMode writes, with OFF when nothing is
   * stored; valueOf throws if the stored text is not a RepeatMode name.
   */
  private Playlist.RepeatMode getSavedRepeatMode() {
    Playlist.RepeatMode result = null;

    SharedPreferences preferences =
        getSharedPreferences("com.mivorio.dev662530.app754365.AudioActivity", MODE_PRIVATE);
    if (preferences != null) {
      String tmp = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

      result = Playlist.RepeatMode.valueOf(tmp);
    }
    if (result == null) {
      if (playlist != null) {
        result = playlist.repeatMode;
      } else if (audioService != null){
        result = audioService.getRepeatMode();
      } else {
        result = Playlist.RepeatMode.OFF;
      }
    }

    return result;
  }

  /**
   * Read from the same shared file that setPlaylistMode writes, with SEQUENTIAL when nothing is
   * stored; valueOf throws if the stored text is not a ShuffleMode name.
   */
  private Playlist.ShuffleMode getSavedPlaylistMode() {
    Playlist.ShuffleMode result = null;

    SharedPreferences preferences =
        getSharedPreferences("com.mivorio.dev662530.app754365.AudioActivity", MODE_PRIVATE);
    if (preferences != null) {
      String tmp =
          preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

      result = Playlist.ShuffleMode.valueOf(tmp);
    }
    if (result == null) {
      if (playlist != null) {
        result = playlist.shuffleMode;
      } else if (audioService != null) {
        result = audioService.getShuffleMode();
      } else {
        result = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return result;
  }

  /**
   * The mode goes to the service, the local playlist, the icon and the preferences file in that
   * order; a toast follows only for a non-empty message, so the menu paths passing null stay
   * silent.
   */
  private void setRepeatMode(final Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }

    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    updateRepeatIcon(mode);

    SharedPreferences preferences =
        getSharedPreferences("com.mivorio.dev662530.app754365.AudioActivity", MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    // Display message on screen
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * The local playlist is reshuffled when shuffle is turned on. The service's playlist is
   * reshuffled only when its order differs from the local one or there is no local one, so a list
   * both already share is not shuffled twice; turning shuffle off changes only the mode, not the
   * order.
   */
  private void setPlaylistMode(final Playlist.ShuffleMode mode, String message) {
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
          && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
        servicePlaylist.shuffle();
      }
    }

    updateShuffleIcon(mode);

    SharedPreferences preferences =
        getSharedPreferences("com.mivorio.dev662530.app754365.AudioActivity", MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    // Display message on screen
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private void savePlaylist() {
    // Setting the static slot before starting the service hands the manager the playlist it writes
    // to Audio271982_playlist.json.
    Intent saveIntent =
        new Intent("com.mivorio.dev662530.app754365.Audio271982.PlaylistManager.action.SAVE", null, this,
            Audio271982_PlaylistManager.class);
    saveIntent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME",
        "Audio271982_playlist.json");

    Audio271982_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  // Hands the given playlist to the audio service, keeping the current track position where possible.
  private void syncServicePlaylist(Playlist newPlaylist) {
    // A service playlist that neither matches the screen's playlist nor is the same list as
    // newPlaylist is left alone and the method returns. Otherwise newPlaylist takes the service's
    // playback state and, where needed, the index of the track the service is actually playing,
    // then replaces the service's playlist. Both callers assign newPlaylist to playlist first, so
    // the matches test compares with newPlaylist itself.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();

      if (servicePlaylist != null) {
        Playlist.validate();
        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }

          // The service's own index is kept if it still points at the playing item; otherwise the
          // item is looked up in newPlaylist with indexOf and then by uri. For example, if index 3
          // no longer holds the playing track and its uri sits at index 7 of newPlaylist, 7 is
          // used.
          int newIndex = servicePlaylist.getCurrentIndex();
          if (newIndex == -1
              || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
            AudioItem playingItem = audioService.getCurrentItem();
            if (playingItem != null) {
              newIndex = newPlaylist.indexOf(playingItem);
              if (newIndex == -1) {
                newIndex = newPlaylist.indexOfUri(playingItem.uri);
              }
            } else {
              newIndex = -1;
            }
          }

          // An index of -1 or out of range leaves newPlaylist's current index as it was.
          if (newPlaylist.isValidIndex(newIndex)) {
            newPlaylist.setCurrentIndex(newIndex);
          }
        }

        newPlaylist.playbackState = audioService.getPlaybackState();
      }

      // Reached too when the service had no playlist, which then simply receives newPlaylist.
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * Broadcast receiver to get updates from the playlist service.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Loaded and expanded playlists are read from the manager's static slot, not from the
      // intent. Both paths apply the saved modes, sync the service and refresh the list and icons;
      // a load also saves the list again, updates the bar and restarts the blink if paused, while
      // an expansion stops the spinner.
      String action = intent.getAction();

      if ("com.mivorio.dev662530.app754365.Audio271982.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(action)) {
        // match is computed before playlist is replaced, against the old list: true when the
        // service has no playlist or the same one.
        boolean match = (audioService != null)
            && (audioService.getPlaylist() == null
            || audioService.getPlaylist().isSamePlaylist(playlist));

        // Use existing repeat mode
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode shuffleMode = getSavedPlaylistMode();

        Playlist newPlaylist = Audio271982_PlaylistManager.getCurrentPlaylist();

        if (newPlaylist != null) {
          playlist = newPlaylist;

          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          refreshList();

          updateModeIcons();

          // Update the saved playlist
          savePlaylist();

          // Only a service that had nothing or the old list gets the new playlist and start index
          // 0 again.
          if (match) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }

          updateSeekBar();

          if (audioService != null && isPlaylistPlaying()
              && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
      } else if ("com.mivorio.dev662530.app754365.Audio271982.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // Playlist was not loaded - expand a new playlist
        expandPlaylist();
      } else if ("com.mivorio.dev662530.app754365.Audio271982.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        // Computed against the old playlist before it is replaced, as for a load.
        boolean match = (audioService != null)
            && (audioService.getPlaylist() == null
            || audioService.getPlaylist().isSamePlaylist(playlist));

        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode shuffleMode = getSavedPlaylistMode();

        Playlist newPlaylist = Audio271982_PlaylistManager.getCurrentPlaylist();

        if (newPlaylist != null) {
          playlist = newPlaylist;

          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          refreshList();

          updateModeIcons();

          if (match) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }

        // The spinner stops even when no playlist was delivered.
        stopRefreshAnimation();
      } else if ("com.mivorio.dev662530.app754365.Audio271982.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {
        // Nothing to do.
      } else if ("com.mivorio.dev662530.app754365.Audio271982.PlaylistManager.broadcast.ERROR"
          .equals(action)) {
        String value =
            intent.getStringExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.STATUS");
        // Only ERROR_EXPANDING acts, by stopping the spinner; PlaylistStatus.valueOf throws if the
        // status text names no constant.
        if (value != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(value);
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

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev662530.app754365.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.mivorio.dev662530.app754365.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Brings the cache states of the playlist items in line with the player and the cached files.
   */
  final class CacheSyncTask extends AsyncTask {
    /**
     * doInBackground reads the playlist, both services and isCachedFile through this reference.
     */
    Audio271982 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      // The result tells whether any cache entry changed, and onPostExecute redraws the list only
      // then; without a cache service or playlist nothing is checked and false is returned.
      boolean changed;

      if (activity.playlist != null && activity.cacheService != null) {
        boolean cacheEnabled = CacheSettings.isCachingEnabled();
        boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();

        if (activity.audioService != null) {
          // playing is true only when the service plays this list; then playingItem is the
          // service's current item, otherwise AudioItem.empty() and the current-track updates
          // below are skipped.
          boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem playingItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;

          // The loop also ends early once the task is cancelled.
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem track = activity.playlist.getItem(i);
            if (track != null) {
              String uri = track.uri;
              boolean isCurrent = track.isSameTrack(playingItem);

              if (activity.cacheService.contains(uri)) {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                // A downloaded flag is cleared when caching is off or the file is gone; for
                // example a track whose file was deleted while caching is on loses its flag here.
                if (cacheItem.downloaded && !(cacheEnabled && activity.isCachedFile(uri))) {
                  activity.cacheService.setDownloaded(uri, false);
                  changed = true;
                }

                CacheItem.CacheState state = cacheItem.state;
                // With automatic downloads on, a QUEUED track is downloaded if downloadable and
                // not live; a track still marked PLAYING or STREAMING that is not the current
                // track of this list is set to STOPPED.
                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                  if (track.isDownloadable() && !track.type.isLive()) {
                    activity.cacheService.download(track.uri, false, false);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                    && (!playing || !isCurrent)) {
                  activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }

              // The current track's entry mirrors the service: STREAMING or PLAYING while playing,
              // PAUSED while paused, otherwise unchanged. This runs even when the track had no
              // cache entry.
              if (playing && isCurrent) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                    changed = true;
                  } else {
                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without an audio service only stale downloaded flags are cleared.
          int count = activity.playlist.size();
          changed = false;

          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem track = activity.playlist.getItem(i);
            if (track != null) {
              String uri = track.uri;
              if (activity.cacheService.contains(uri)
                  && activity.cacheService.getItem(uri).downloaded
                  && !(cacheEnabled && activity.isCachedFile(uri))) {
                activity.cacheService.setDownloaded(uri, false);
                changed = true;
              }
            }
          }
        }
      } else {
        if (activity.playlist != null) {
          AudioCacheService service = activity.cacheService;
        }
        changed = false;
      }

      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      // Nothing is redrawn after cancellation or when no entry changed.
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
