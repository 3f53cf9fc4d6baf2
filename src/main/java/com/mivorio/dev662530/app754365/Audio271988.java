/*
 * Drives an audio player screen: it shows a playlist in a RecyclerView, binds to AudioService to
 * play it, and mirrors the service's state through broadcasts into the play and pause buttons, the
 * seek bar, the title and a blinking time label while paused. The playlist is either built
 * straight from resource arrays or loaded and expanded by Audio271988_PlaylistManager, which
 * answers with broadcasts and hands over the result through its static current playlist. Shuffle
 * and repeat modes live in SharedPreferences and are pushed into both the local and the service
 * playlist. onStart binds the service and registers the receivers, and onStop undoes both, so
 * every callback depends on that pairing. Context menus add track info dialogs fed by background
 * tasks, cache actions, sharing, and setting a track as a ringtone after the settings and storage
 * permissions.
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

import java.io.File;
import java.io.IOException;

/**
 * The activity listens to its own control buttons and to the playlist adapter's clicks and context
 * menus. Its fields are shared by lifecycle methods, broadcast receivers, service connections and
 * dialog callbacks, so most methods null-check the service, the playlist and any cached views
 * before using them.
 */
public class Audio271988 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.PlaylistContextMenuListener {
  /**
   * These are context menu group ids that onContextItemSelected matches through item.getGroupId().
   * The item id of such an entry carries the track index rather than an action.
   */
  private static final int DOWNLOAD_AND_PLAY_ITEM = 11;
  private static final int DOWNLOAD_ITEM = 12;
  private static final int CANCEL_DOWNLOAD_ITEM = 13;
  private static final int PLAY_NEXT_ITEM = 14;
  private static final int PLAY_LAST_ITEM = 15;
  private static final int PAUSE_AT_END_OF_ITEM = 16;
  private static final int STOP_AT_END_OF_ITEM = 17;
  private static final int RESTART_ITEM = 18;
  private static final int DELETE_ITEM = 19;
  /**
   * These are group ids for the entries that onCreateTrackContextMenu adds, with the track index
   * as item id. Value 5 is not used.
   */
  private static final int RINGTONE_MENU_GROUP = 1;
  private static final int NOTIFICATION_MENU_GROUP = 2;
  private static final int ALARM_MENU_GROUP = 3;
  private static final int SHARE_MENU_GROUP = 4;
  private static final int TRACK_INFO_GROUP = 6;
  /**
   * These are managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. They form a
   * namespace separate from the menu groups, so sharing the value 2 with NOTIFICATION_MENU_GROUP
   * causes no clash.
   */
  private static final int TRACK_INFO_DIALOG = 2;
  private static final int PROGRESS_DIALOG = 3;
  /**
   * Each request type is also passed as the requestCode to ActivityCompat.requestPermissions, so
   * onRequestPermissionsResult can switch on these same values to pick the sound type.
   */
  private static final int PERMISSIONS_REQUEST_TYPE_RINGTONE = 1;
  private static final int PERMISSIONS_REQUEST_TYPE_NOTIFICATION = 2;
  private static final int PERMISSIONS_REQUEST_TYPE_ALARM = 3;
  /**
   * This is the request code for the system write-settings screen, whose result comes back through
   * onActivityResult.
   */
  private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
  /**
   * This preferences file holds the shuffle and repeat modes as enum names and is shared by
   * getPlaylistMode, getRepeatMode and their setters. The list position keys below go to
   * getPreferences instead.
   */
  private static final String AUDIO_PREFERENCE = "com.mivorio.dev662530.app754365.AudioActivity";
  private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
  private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
  private static final String PREFERENCE_LISTINDEX = "listIndex";
  private static final String PREFERENCE_PLAYERSTATE = "playerState";
  private static final String PREFERENCE_CURRENT_TRACK = "currentTrack";
  /**
   * These are extra keys for play intents to AudioService and for the state, position and
   * now-playing broadcasts it sends back.
   */
  private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev662530.app754365.extra.TRACK_INDEX";
  private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev662530.app754365.extra.PLAYER_TYPE";
  private static final String EXTRA_STATE = "com.mivorio.dev662530.app754365.extra.STATE";
  private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev662530.app754365.extra.SEEK_POSITION";
  private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev662530.app754365.extra.NOW_PLAYING_TEXT";
  /**
   * This cache file name is handed to the cache service through requestCache as soon as
   * cacheConnection connects.
   */
  private static final String CACHE_FILENAME = "Audio271988_cache.dat";
  /**
   * These are bundle keys written by onSaveInstanceState and read back in onCreate, so that an
   * open track info dialog and the status text survive recreation.
   */
  private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String SAVED_LAST_BAD7_HTML = "LastBad7Html";
  private static final String SAVED_GETTING_TRACK_INFO = "GettingTrackInfo";
  private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String SAVED_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
  private static final String SAVED_STATUS_TEXT = "StatusText";
  private static final String SAVED_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
  private static final String SAVED_NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String SAVED_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
  private static boolean sEnabled = true;
  /**
   * This static helper is shared by every instance and is only consulted by isParentReachable.
   */
  private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * This is the vertical scroll offset of the track info description. It is captured on state save
   * while the dialog is open, restored in onCreate, and reset to 0 whenever fresh info arrives.
   */
  int trackInfoScrollY;
  /**
   * This is the track whose info was requested. It is set before showDialog(PROGRESS_DIALOG), read
   * by onPrepareDialog to start the fetch, and cleared once a result is shown or the fetch is
   * cancelled. It is saved in the bundle while pending.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * This is the running info fetch, typed loosely because asset, file and live-stream fetches use
   * different task classes. It is cancelled by the progress dialog's cancel listener and in
   * onDestroy.
   */
  TrackInfoTask trackInfoTask;
  /**
   * isDifferentFromLastBad rejects a URI equal to this value, which makes a live stream with that
   * URI skip the metadata fetch. The value is carried through the saved bundle.
   */
  volatile String lastBadHtml;
  /**
   * This is true from onShowTrackInfo until the info dialog's OK button or a cancel. While it is
   * set, onCreate reloads the playlist with a maximum age of 0.
   */
  boolean showingTrackInfo;
  int fallbackColor = -1;
  private int toolbarColor;
  /**
   * The service is obtained in playerConnection and dropped in onDestroy. It stays non-null after
   * onServiceDisconnected, which only clears serviceBound.
   */
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private Playlist playlist;
  private CacheBinding cacheLoader;
  private boolean cacheServiceBound;
  private CacheSyncTask cacheSyncTask;
  private SeekBar seekBar;
  private String statusText;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private View trackInfoView;
  /**
   * This is true when the playlist comes from the PlaylistManager's load and expand path. It
   * decides whether onStop saves the playlist and whether onRestart reloads it.
   */
  private boolean playlistExpandable;
  /**
   * When this is set, the next refreshPlaylistView or service connection starts track 0 and then
   * clears it. onCreate resets it to false.
   */
  private boolean pendingRefresh;
  private boolean retainingInstance;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * This decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
   * playlists and restored from state.
   */
  private boolean refreshActionNeeded;
  private MenuItem refreshMenuItem;
  /**
   * This records a spinner request made before the refresh menu item existed. onCreateOptionsMenu
   * replays it once the item is found.
   */
  private boolean progressWhenReady;
  /**
   * These hold a ringtone-style request across permission dialogs and the settings screen. The
   * value -1 means nothing is pending, and every exit path resets both fields together.
   */
  private int pendingRequestType = -1;
  private int pendingRequestIndex = -1;
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Both colors are recomputed by applyThemeColors. Active tints the transport controls and a
   * switched-on indicator, while inactive tints a switched-off shuffle or repeat indicator.
   */
  private int activeColor = 0xDfffffff;
  private int inactiveColor = 0xDfffffff;
  /**
   * These flags together stop bindService from being called twice. bindPending is set before the
   * bind and is cleared only in onStop.
   */
  private boolean serviceBound = false;
  private boolean bindPending = false;
  /**
   * These default to false, so the matching context menu entries and share action are left out and
   * their handlers in onContextItemSelected do nothing.
   */
  private boolean ringtoneMenuEnabled = false;
  private boolean notificationMenuEnabled = false;
  private boolean alarmMenuEnabled = false;
  private boolean shareMenuEnabled = false;
  private boolean shareActionEnabled = false;

  /**
   * The blinker runnable flips this on each run and derives the time label's visibility from it.
   */
  private boolean blinkOn = false;
  /**
   * The no-argument Handler binds to the looper of the thread that builds the activity, which is
   * the main thread, so runnables posted here from fetch callbacks touch dialogs on the UI thread.
   */
  private final Handler handler = new Handler();
  /**
   * This is the display rotation recorded at the end of onCreate.
   */
  private int lastRotation = -1;

  /**
   * Builds the text that goes into listening_to. For title "Song", artist "A", no album and year
   * "1999" it gives "Song (A, 1999)"; with album "B" it gives "Song (A, B, 1999)". When
   * isRemote() is true, the URI follows after a space. Without a title the URI alone is used;
   * a null item, or one with neither title nor URI, gives an empty string inside listening_to.
   */
  private String getTrackDescription(final AudioItem item) {
    String description = "";
    if (item != null) {
      // The assignment inside the condition seeds description with the title, so the later appends
      // extend the title.
      if ((description = item.title) != null && description.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // Parentheses are added only when at least one of artist, album and year is non-empty, and
        // commas go only between parts that are present. For example, no artist, album "B" and
        // year "1999" give "Song (B, 1999)".
        if (hasArtist || hasAlbum || hasYear) {
          description += " (";
          if (hasArtist) {
            description += artist;
            if (hasAlbum)
              description += ", " + album;
            if (hasYear)
              description += ", " + year;
          } else if (hasAlbum) {
            description += album;
            if (hasYear)
              description += ", " + year;
          } else if (hasYear)
            description += year;
          description += ")";
        }
        // A remote item's URI is appended whether or not the parenthesised details were added. A
        // title "Song" with no details and URI u gives "Song u".
        if (item.isRemote()) {
          if (description.length() > 0)
            description += " ";
          description += item.uri;
        }
      } else if ((description = item.uri) == null || description.length() <= 0)
        description = "";
      else
        description = item.uri;
    } else
      description = "";
    // The assembled text is substituted into the listening_to format string. Both share paths pass
    // that result on as the EXTRA_TEXT of a send intent.
    return getString(R.string.listening_to, description);
  }

  /**
   * The pending type and index are stored first because onRequestPermissionsResult reads
   * pendingRequestIndex, not an argument, to pick the track. When the permission is already
   * granted, the sound is set at once and both fields are cleared.
   */
  private void ensureStoragePermissionAndSet(int type, int index) {
    pendingRequestType = type;
    pendingRequestIndex = index;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // When the platform says a rationale should be shown, a confirm dialog explains the request
      // first. OK then asks for the permission, while Cancel or dismissing clears the pending
      // request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(final DialogInterface dialog, final int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // The request code is pendingRequestType, which this method just set from type, so
                // the result is routed to the matching case in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(Audio271988.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                break;

              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestType = -1;
                pendingRequestIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(final DialogInterface dialog) {
            pendingRequestType = -1;
            pendingRequestIndex = -1;
          }
        });
      } else {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
      }
    } else {
      // A type outside the three constants sets nothing, but still clears the pending fields
      // below.
      switch (type) {
        case PERMISSIONS_REQUEST_TYPE_RINGTONE:
          setAsSound(index, RingtoneManager.TYPE_RINGTONE);
          break;
        case PERMISSIONS_REQUEST_TYPE_NOTIFICATION:
          setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case PERMISSIONS_REQUEST_TYPE_ALARM:
          setAsSound(index, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingRequestType = -1;
      pendingRequestIndex = -1;
    }
  }

  /**
   * This asks the PlaylistManager service to read the saved playlist file with the given maximum
   * age. The answer comes back as a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR broadcast to
   * PlaylistManagerReceiver, which is registered only between onStart and onStop.
   */
  private void loadPlaylist(final long maxAgeMilliseconds) {
    final Intent loadIntent = new Intent("com.mivorio.dev662530.app754365.Audio271988.PlaylistManager.action.LOAD", null, this, Audio271988_PlaylistManager.class);
    loadIntent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", "Audio271988_playlist.json");
    loadIntent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
    startService(loadIntent);
  }

  /**
   * The fetch fields are cleared right away, so a state save made before the posted runnable runs
   * will not restart the fetch. The runnable then removes the progress dialog, fills the trackInfo
   * fields that onPrepareDialog reads, and shows the info dialog.
   */
  void onShowTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
    trackInfoTask = null;
    pendingTrackInfoItem = null;
    if (handler != null)
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(PROGRESS_DIALOG);
          // The identity comparison with TrackInfo2.empty() treats the shared empty result like
          // null. Only the item title is shown, and the blank shoutcast text makes onPrepareDialog
          // hide that section.
          if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          } else {
            // The stream's song title is placed two line breaks under the item title. For title
            // "Radio" and song "Tune", the result is "Radio", a blank line, then "Tune".
            String lineEnd = System.getProperty("line.separator");
            if (trackInfo.getSongTitle().length() > 0)
              trackInfoTitle = item.title + lineEnd + lineEnd + trackInfo.getSongTitle();
            else
              trackInfoTitle = item.title;
            // online 0 reads as offline; any other value reads as online.
            trackInfoShoutcast = (trackInfo.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
            // Each statistic is appended on its own line, giving five lines: status, current and
            // unique listeners, peak, maximum, and bitrate.
            trackInfoShoutcast += lineEnd + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
            trackInfoShoutcast += lineEnd + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
            trackInfoShoutcast += lineEnd + getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
            trackInfoShoutcast += lineEnd + getString(R.string.metadata_bitrate, trackInfo.bitrate);
          }
          // Album, artist and year are always blank on this path, so onPrepareDialog hides those
          // three sections. The description comes from the playlist item instead.
          trackInfoAlbum = trackInfoArtist = trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(TRACK_INFO_DIALOG);
          isDifferentFromLastBad(item.uri);
        }
      });
  }

  /**
   * This playlist and the service's both take the mode. The service's list is shuffled separately
   * only when hasSameOrder reports that its content differs from this one. The mode is persisted
   * with commit, and a toast appears only for a non-empty message.
   */
  private void setPlaylistMode(final Playlist.ShuffleMode mode, final String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      // Only a switch into SHUFFLE reorders the list. Going back to SEQUENTIAL changes the flag
      // but leaves the current order as it is.
      if (mode == Playlist.ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }
    if (audioService != null) {
      final Playlist otherPlaylist = audioService.getPlaylist();
      if (otherPlaylist != null) {
        otherPlaylist.shuffleMode = mode;
        if (mode == Playlist.ShuffleMode.SHUFFLE)
          if (playlist == null || !otherPlaylist.hasSameOrder(playlist))
            otherPlaylist.shuffle();
      }
    }
    updateShuffleIndicator(mode);
    final SharedPreferences prefs = getSharedPreferences(AUDIO_PREFERENCE, MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString(PREF_PLAYLIST_MODE, mode.name());
        edit.commit();
      }
    }
    if (message != null && message.length() > 0)
      showToast(message);
  }

  /**
   * SHUFFLE only changes the tint and keeps whatever drawable is set. SEQUENTIAL and any other
   * mode reset the standard shuffle icon with the inactive tint.
   */
  private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
    final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
      switch (mode) {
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

  /**
   * ONE_TRACK swaps in the repeat-one icon with the active tint, ALL_TRACKS keeps the plain icon
   * with the active tint, and OFF or anything else shows the plain icon with the inactive tint.
   */
  private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
    final ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatImage != null)
      switch (mode) {
        case OFF:
          repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;

        case ONE_TRACK:
          repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;

        case ALL_TRACKS:
          repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
  }

  /**
   * The mode is pushed into the service first, then into the local playlist, the indicator and
   * preferences. Calls from the options menu pass a null message, so no toast appears there,
   * unlike the indicator button.
   */
  private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
    if (audioService != null)
      audioService.setRepeatMode(mode);
    if (playlist != null)
      playlist.repeatMode = mode;
    updateRepeatIndicator(mode);
    final SharedPreferences prefs = getSharedPreferences(AUDIO_PREFERENCE, MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString(PREF_REPEAT_MODE, mode.name());
        edit.commit();
      }
    }
    if (message != null && message.length() > 0)
      showToast(message);
  }

  /**
   * One listener serves both buttons and must switch on which. Back or an outside touch fires only
   * the cancel listener, which is why callers pass both.
   */
  private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
    new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
  }

  private void updatePlayPauseButtons(final boolean playing) {
    // The pause button shows only when the service is playing and its playlist is this screen's
    // list. Exactly one of the two buttons is visible, so a track playing from another list still
    // shows play here.
    final boolean showingPause = playing && isPlayingPlaylist();
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null)
      if (showingPause)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null)
      if (showingPause)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
  }

  /**
   * A null URI returns false. As a result, a live item with a null URI is not fetched and goes
   * straight to empty info.
   */
  private boolean isDifferentFromLastBad(final String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * The system settings screen is opened for this package, and its result returns to
   * onActivityResult with REQUEST_CODE_WRITE_SETTINGS. There the storage permission step continues
   * with the stored type and index.
   */
  private void requestWriteSettingsPermission(final int type, final int index) {
    pendingRequestType = type;
    pendingRequestIndex = index;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(final DialogInterface dialog, final int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            final Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            permissionIntent.setData(Uri.parse("package:com.mivorio.dev662530.app754365"));
            startActivityForResult(permissionIntent, REQUEST_CODE_WRITE_SETTINGS);
            break;

          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingRequestType = -1;
            pendingRequestIndex = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(final DialogInterface dialog) {
        pendingRequestType = -1;
        pendingRequestIndex = -1;
      }
    }
    );
  }

  /**
   * A single Toast is created lazily and reused with new text, so quick successive messages
   * replace one another instead of queuing. Null or empty messages are ignored.
   */
  private void showToast(final String message) {
    if (message != null && message.length() > 0) {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * A foreground of -1 means the color is derived from the toolbar theme's text color. If that
   * attribute is missing, activeColor keeps its previous value, which starts as the field default.
   */
  private void applyThemeColors(final int foreground) {
    if (foreground == -1) {
      final int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (themeRes != 0)
        activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
    } else
      activeColor = foreground;
    inactiveColor = activeColor;
    // The inactive color is the theme's secondary text color, computed relative to activeColor,
    // and defaults to activeColor when the theme attribute is absent.
    final int inactiveRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (inactiveRes != 0)
      inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, inactiveRes), activeColor);
    final ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null)
      playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    final ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null)
      pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    final TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null)
      trackTitle.setTextColor(activeColor);
    final TextView curTime = (TextView) findViewById(R.id.time_current);
    if (curTime != null)
      curTime.setTextColor(activeColor);
    final ImageView prevView = (ImageView) findViewById(R.id.prev);
    if (prevView != null)
      prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    final ImageView nextView = (ImageView) findViewById(R.id.next);
    if (nextView != null)
      nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    // Both indicators start with the inactive tint here. Later calls to updateShuffleIndicator and
    // updateRepeatIndicator switch them to active according to the mode.
    final ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleImage != null)
      shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    final ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatImage != null)
      repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    final TextView totalTime = (TextView) findViewById(R.id.time_total);
    if (totalTime != null)
      totalTime.setTextColor(activeColor);
  }

  /**
   * The checks run in order: external storage mounted, playlist present, valid index, not a live
   * stream, then the ringtone device check. Only then is SetRingtoneService started with the item,
   * the playlist folder and the RingtoneManager type. Each failed check shows its own long toast.
   */
  private void setAsSound(final int savedIndex, final int ringtoneType) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(savedIndex))
          item = playlist.getItem(savedIndex);
        if (item != null)
          if (item.type.isLive())
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          else if (!isNoPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            final Intent serviceIntent = new Intent(this, SetRingtoneService.class);
            serviceIntent.putExtra("com.mivorio.dev662530.app754365.SetRingtoneService.AUDIO_ITEM", item);
            serviceIntent.putExtra("com.mivorio.dev662530.app754365.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            serviceIntent.putExtra("com.mivorio.dev662530.app754365.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(serviceIntent);
          }
        else
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      } else
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    } else
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
  }

  /**
   * The view is looked up lazily and cached. If it is missing, the text is silently dropped.
   */
  private void setTotalTimeText(final String text) {
    if (totalTimeView == null)
      totalTimeView = (TextView) findViewById(R.id.time_total);
    if (totalTimeView != null)
      totalTimeView.setText(text);
  }

  /**
   * The local current index is set before the service gets the playlist, so both agree on the
   * selection. The item is read through the adapter, so recyclerView must already exist, and
   * nothing is sent when the adapter or the service is missing.
   */
  private void playTrackAt(final int index) {
    if (playlist != null)
      playlist.setCurrentIndex(index);
    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null)
      item = adapter.getItem(index);
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);
      final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      playIntent.putExtra(EXTRA_TRACK_INDEX, index);
      startService(playIntent);
      // Clearing the cached title view makes the next updateSeekBar call reload the title from the
      // service's now-playing text.
      trackTitleView = null;
      // When the service is not bound yet, the play intent is also used to bind, and updateSeekBar
      // then runs from onServiceConnected. Otherwise the seek bar is refreshed now.
      if (!serviceBound) {
        bindPending = true;
        bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
      } else
        updateSeekBar();
    }
  }

  private void setCurrentTimeText(final String text) {
    if (currentTimeView == null)
      currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null)
      currentTimeView.setText(text);
  }

  /**
   * The track index becomes each entry's item id, and its group selects the action in
   * onContextItemSelected. An invalid index leaves the menu empty, and a null item gets a generic
   * header and no track info entry.
   */
  @Override
  public void onCreateTrackContextMenu(final ContextMenu contextMenu, final int index) {
    if (playlist != null && playlist.isValidIndex(index)) {
      final AudioItem item = playlist.getItem(index);
      if (item != null) {
        contextMenu.setHeaderTitle(item.title);
        contextMenu.add(TRACK_INFO_GROUP, index, 0, R.string.audio_context_menu_track_info);
      } else
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      // The ringtone entry appears only when it is enabled and isNoPhoneDevice returns true.
      if (ringtoneMenuEnabled && isNoPhoneDevice())
        contextMenu.add(RINGTONE_MENU_GROUP, index, 0, R.string.audio_context_menu_ringtone);
      if (notificationMenuEnabled)
        contextMenu.add(NOTIFICATION_MENU_GROUP, index, 0, R.string.audio_context_menu_notification_sound);
      if (alarmMenuEnabled)
        contextMenu.add(ALARM_MENU_GROUP, index, 0, R.string.audio_context_menu_alarm_sound);
      if (shareMenuEnabled)
        contextMenu.add(SHARE_MENU_GROUP, index, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * Negative indices, which the adapter may report for a stale row, are ignored.
   */
  @Override
  public void onTrackClick(final int index) {
    if (index >= 0) {
      playTrackAt(index);
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
    }
  }

  private static String getAnalyticsEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Only the three RingtoneManager types have names, and any other value throws
   * IllegalArgumentException. The shown callers pass only those three types.
   */
  private String getSoundTypeName(final int ringtoneType) {
    String name;
    switch (ringtoneType) {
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
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return name;
  }

  private void setTrackTitle(final String title) {
    // statusText mirrors the title so that onSaveInstanceState can keep it. It is also compared
    // with the no_track text by the Stopped and now-playing handlers.
    statusText = title;
    if (trackTitleView == null)
      trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null)
      trackTitleView.setText(title);
  }

  /**
   * A shell playlist with the current modes and this class name is installed as the manager's
   * current playlist. The service is then asked to fill it from the four resource arrays and save
   * it. A PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast later hides the spinner shown at the end.
   */
  private void expandPlaylist() {
    final Intent intent = new Intent("com.mivorio.dev662530.app754365.Audio271988.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio271988_PlaylistManager.class);
    final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.key = "Audio271988/playlist_754365_662530_271988";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = getRepeatMode();
    expander.className = getClass().getName();
    Audio271988_PlaylistManager.setCurrentPlaylist(expander.build());
    // The arrays are passed by resource id and are expected to line up entry by entry: file,
    // title, description and type for each track.
    intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILES_RES_ID", R.array.Audio271988_track_files);
    intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio271988_track_titles);
    intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio271988_track_descriptions);
    intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio271988_track_types);
    intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", "Audio271988_playlist.json");
    intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshSpinner();
  }

  /**
   * The first call creates the adapter, and later calls swap the playlist into the existing one so
   * the RecyclerView keeps its adapter.
   */
  private void refreshPlaylistView() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null)
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio271988));
      else {
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
          adapter.setPlaylist(playlist);
      }
      // This restores the scroll position that savePlaylistPosition stored in the activity's own
      // preferences, defaulting to row 0.
      final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        final int listIndex = preferences.getInt(PREFERENCE_LISTINDEX, 0);
        if (layoutManager != null)
          layoutManager.scrollToPosition(listIndex);
      }
      if (pendingRefresh && playlist != null && audioService != null) {
        final boolean audioSame = playlist.isSamePlaylist(audioService.getPlaylist());
        // By Java precedence this reads isStopped() || (isPaused() && !audioSame), so track 0
        // starts when the service is stopped, or paused on a different playlist.
        if (audioService.isStopped() || audioService.isPaused() && !audioSame) {
          playTrackAt(0);
        }
        pendingRefresh = false;
      }
    }
  }

  /**
   * The stored name falls back to OFF, and valueOf throws IllegalArgumentException for a name that
   * is not a RepeatMode. Because valueOf never returns null, the fallback chain below runs only
   * when prefs is null.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    final SharedPreferences prefs = getSharedPreferences(AUDIO_PREFERENCE, MODE_PRIVATE);
    if (prefs != null) {
      final String name = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(name);
    }
    if (repeatMode == null)
      if (playlist != null)
        repeatMode = playlist.repeatMode;
      else if (audioService != null)
        repeatMode = audioService.getRepeatMode();
      else
        repeatMode = Playlist.RepeatMode.OFF;
    return repeatMode;
  }

  /**
   * This mirrors getRepeatMode: the stored name defaults to SEQUENTIAL, an unknown name throws,
   * and the playlist, service and default fallbacks apply only when prefs is null.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    Playlist.ShuffleMode mode = null;
    final SharedPreferences prefs = getSharedPreferences(AUDIO_PREFERENCE, MODE_PRIVATE);
    if (prefs != null) {
      final String name = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
      mode = Playlist.ShuffleMode.valueOf(name);
    }
    if (mode == null)
      if (playlist != null)
        mode = playlist.shuffleMode;
      else if (audioService != null)
        mode = audioService.getShuffleMode();
      else
        mode = Playlist.ShuffleMode.SEQUENTIAL;
    return mode;
  }

  private void savePlaylistPosition() {
    if (layoutManager != null) {
      // NO_POSITION, returned for an empty list or when no row is fully visible, is stored as row
      // 0.
      int firstVisiblePos = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisiblePos == RecyclerView.NO_POSITION)
        firstVisiblePos = 0;
      // The values go to the activity's own preferences, not AUDIO_PREFERENCE, and
      // refreshPlaylistView reads listIndex back from there.
      final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        final SharedPreferences.Editor edit = prefs.edit();
        if (edit != null) {
          edit.putInt(PREFERENCE_LISTINDEX, firstVisiblePos);
          if (playlist != null) {
            edit.putString(PREFERENCE_PLAYERSTATE, playlist.playbackState.name());
            edit.putInt(PREFERENCE_CURRENT_TRACK, playlist.getCurrentIndex());
          }
          edit.commit();
        }
      }
    }
  }

  /**
   * This is the gate most UI paths use. It is true only when the service holds a playlist that
   * isSamePlaylist accepts as this screen's list.
   */
  private boolean isPlayingPlaylist() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Before API 23 there is no runtime write-settings grant, so the check always passes.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  /**
   * This returns true when no TelephonyManager is available, or when one reports any phone type
   * other than PHONE_TYPE_NONE.
   */
  private boolean isNoPhoneDevice() {
    final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * The receiver is registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions,
   * and unregistered in onStop.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if ("com.mivorio.dev662530.app754365.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.mivorio.dev662530.app754365.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * If the options menu has not been built yet, the request is remembered so that
   * onCreateOptionsMenu can expand the item later.
   */
  private void showRefreshSpinner() {
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      progressWhenReady = false;
    } else
      progressWhenReady = true;
  }

  /**
   * The flag is cleared even without a menu item, so a later menu build does not bring back a
   * stale spinner.
   */
  void hideRefreshSpinner() {
    if (refreshMenuItem != null)
      MenuItemCompat.collapseActionView(refreshMenuItem);
    progressWhenReady = false;
  }

  /** The track info dialog opens at its top with the new fields. */
  void updateTrackInfoViews() {
    trackInfoScrollY = 0;
  }

  /** The dialog shows the result: no fetch is pending, so a state save doesn't restart one. */
  void prepareTrackInfoDialog() {
    trackInfoTask = null;
    pendingTrackInfoItem = null;
  }

  // Carries the service's current track and playback state over to a newly loaded playlist.
  private static void restoreCurrentIndex(final Audio271988 activity, final Playlist newPlaylist) {
    // Nothing happens without a bound service or a new list. The service's playlist is replaced at
    // the end even when it previously held none.
    if (activity.audioService != null && newPlaylist != null) {
      final Playlist servicePlaylist = activity.audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.validate();
        // The index is carried over only when the service's list differs from the activity's old
        // one but isSamePlaylist accepts the new one. A different playlist returns early, leaving
        // the service untouched.
        if (!servicePlaylist.matches(activity.playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist))
            return;
          int index = servicePlaylist.getCurrentIndex();
          // The service's own index is trusted only if it still points at the service's current
          // item. Otherwise the current item is looked up in the new list first by indexOf, then
          // by URI. An item found at index 5 there makes 5 the new current index.
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), activity.audioService.getCurrentItem())) {
            final AudioItem currentItem = activity.audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1)
                index = newPlaylist.indexOfUri(currentItem.uri);
            } else
              index = -1;
          }
          // An index of -1, or one outside the new list, leaves the new list's own current index
          // unchanged.
          if (newPlaylist.isValidIndex(index))
            newPlaylist.setCurrentIndex(index);
        }
        // The playback state is copied whenever the service holds a playlist, including when the
        // service's list already matches the old one.
        newPlaylist.playbackState = activity.audioService.getPlaybackState();
      }
      // startIndex is reset to 0 whenever the service's playlist is replaced, here and at every
      // other setPlaylist call in this class.
      activity.audioService.setPlaylist(newPlaylist);
      activity.audioService.startIndex = 0;
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if ("com.mivorio.dev662530.app754365.Audio271988.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // This is computed before the playlist field is replaced, so it compares the service
        // against the old list. The service adopts the new list only if it had none or was using
        // this screen's previous one.
        boolean applyToService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        // The loaded list is taken from the manager's static holder, not from the intent, and then
        // receives the modes stored in preferences.
        final Playlist loadedPlaylist = Audio271988_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          restoreCurrentIndex(Audio271988.this, playlist);
          refreshPlaylistView();
          updateShuffleIndicator(getPlaylistMode());
          updateRepeatIndicator(getRepeatMode());
          // After loading, the list is saved back through savePlaylist. The expanded branch below
          // skips this because expansion was requested with SAVE_AFTER_EXPANDING.
          savePlaylist();
          if (applyToService) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updateSeekBar();
          // If the service is paused on this list after the reload, the time label starts blinking
          // again.
          if (audioService != null) {
            if (isPlayingPlaylist()) {
              if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null)
                  blinker.start();
              }
            }
          }
        }
      } else if ("com.mivorio.dev662530.app754365.Audio271988.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        expandPlaylist();
      else if ("com.mivorio.dev662530.app754365.Audio271988.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // This branch handles PLAYLIST_EXPANDED the same way as a load, but without saving or
        // touching the seek bar. It always hides the spinner, even when no list arrived.
        boolean applyToService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        final Playlist loadedPlaylist = Audio271988_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          restoreCurrentIndex(Audio271988.this, playlist);
          refreshPlaylistView();
          updateShuffleIndicator(getPlaylistMode());
          updateRepeatIndicator(getRepeatMode());
          if (applyToService) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        hideRefreshSpinner();
      } else if ("com.mivorio.dev662530.app754365.Audio271988.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

      } else if ("com.mivorio.dev662530.app754365.Audio271988.PlaylistManager.broadcast.ERROR".equals(action)) {
        final String statusValue = intent.getStringExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.STATUS");
        if (statusValue != null) {
          // valueOf throws for a status name that PlaylistStatus does not define. Only
          // ERROR_EXPANDING has an effect, which is to stop the spinner.
          final PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshSpinner();
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      // Every broadcast is ignored unless the service is playing this screen's list, so events
      // from another list do not touch these controls.
      if (isPlayingPlaylist()) {
        if ("com.mivorio.dev662530.app754365.broadcast.STATE_CHANGED".equals(action)) {
          String stateValue = intent.getStringExtra(EXTRA_STATE);
          intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
          // A missing state extra makes valueOf throw NullPointerException, and an unknown name
          // throws IllegalArgumentException.
          final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
          switch (state) {
            // Preparing shows pause, stops the blink with the label left visible, and resets the
            // seek bar and time to zero while the title comes from the service.
            case Preparing:
              if (audioService != null)
                setTrackTitle(audioService.getNowPlayingText());
              updatePlayPauseButtons(true);
              if (blinker != null)
                if (currentTimeView != null) {
                  blinker.stop();
                  currentTimeView.setVisibility(View.VISIBLE);
                }
              if (seekBar != null)
                seekBar.setProgress(0);
              setCurrentTimeText("0:00");
              break;

            case Stopped:
              // The seek bar reference is cleared in onStop, so it is looked up again before being
              // reset.
              if (seekBar == null)
                seekBar = (SeekBar) findViewById(R.id.seekbar);
              if (seekBar != null)
                seekBar.setProgress(0);
              setCurrentTimeText("0:00");
              updatePlayPauseButtons(false);
              if (blinker != null)
                if (currentTimeView != null) {
                  blinker.stop();
                  currentTimeView.setVisibility(View.VISIBLE);
                }
              // The title is blanked unless it already shows the no_track text, in which case that
              // label stays.
              if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                setTrackTitle("");
              break;

            // updateSeekBar also restarts the one-second progressUpdater chain while the service
            // is playing.
            case Playing:
              updateSeekBar();
              updatePlayPauseButtons(true);
              if (blinker != null)
                if (currentTimeView != null) {
                  blinker.stop();
                  currentTimeView.setVisibility(View.VISIBLE);
                }
              break;

            case Paused:
              updatePlayPauseButtons(false);
              if (blinker != null)
                blinker.start();
              break;
          }
          // The whole list is redrawn after every state change, so the rows can show the new
          // playing state. This assumes recyclerView was set in onCreate.
          final RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        } else if ("com.mivorio.dev662530.app754365.broadcast.POSITION_CHANGED".equals(action)) {
          // The position is applied only when a seek bar is cached, and it is in the same units as
          // getDuration and seekTo.
          if (seekBar != null) {
            final int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
        } else if ("com.mivorio.dev662530.app754365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          // An empty or missing text shows no_track. A real text arriving while the service is
          // stopped is blanked unless the title already reads no_track, so stale metadata is not
          // shown after a stop.
          String nowPlaying = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
          if (nowPlaying == null || nowPlaying.length() == 0)
            nowPlaying = getString(R.string.no_track);
          else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                  && statusText != null && !statusText.equals(getString(R.string.no_track)))
            nowPlaying = "";
          setTrackTitle(nowPlaying);
        } else if ("com.mivorio.dev662530.app754365.broadcast.TRACK_CHANGED".equals(action)) {

        } else if ("com.mivorio.dev662530.app754365.broadcast.ERROR".equals(action)) {
          // An error message replaces the title, and a missing message is ignored.
          final String error = intent.getStringExtra("com.mivorio.dev662530.app754365.extra.ERROR_MESSAGE");
          if (error != null)
            setTrackTitle(error);
        }
      }
    }
  }

  /**
   * The task walks the playlist on a background thread to bring cache entries in line with files
   * on disk and with the player's state. It returns TRUE when any entry changed, so onPostExecute
   * can redraw the list on the main thread.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio271988 activity;

    @Override
    protected final Object doInBackground(final Object[] params) {
      boolean result = false;
      // Without a playlist or a bound cache service, the task changes nothing and returns FALSE.
      if (activity.playlist != null && activity.audioCacheService != null) {
        final boolean deleteCacheFile = CacheSettings.isCachingEnabled();
        final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          // This is evaluated once per run. If the service switches lists mid-run, items are still
          // judged against the list it had when the run started.
          final boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When another list is playing, AudioItem.empty() is used as the current item in the
          // isSameTrack checks below.
          final AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          final int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); ++i) {
            final AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              final String uri = item.uri;
              final boolean isCurrentItem = item.isSameTrack(currentItem);
              if (activity.audioCacheService.contains(uri)) {
                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                if (cacheItem.downloaded) {
                  // A downloaded entry stays marked only when isCachingEnabled is true and its
                  // file exists. For example, with caching off, every downloaded entry is reset to
                  // not downloaded.
                  final boolean mayHaveBeenDeleted = !(deleteCacheFile && checkFileExists(activity.audioCacheService, uri));
                  if (mayHaveBeenDeleted) {
                    activity.audioCacheService.setDownloaded(uri, false);
                    result = true;
                  }
                }
                final CacheItem.CacheState state = cacheItem.state;
                // With auto-download on, queued entries for downloadable, non-live items are
                // started. Otherwise, PLAYING or STREAMING entries that are not the current track
                // of this list are set to STOPPED.
                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLive())
                    activity.audioCacheService.download(item.uri, false, false);
                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                  if (!playingPlaylist || !isCurrentItem) {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                    result = true;
                  }
              }
              // The current track's status is written last and overrides the stop above: STREAMING
              // or PLAYING while playing, PAUSED while paused. Any other state leaves it
              // unchanged.
              if (playingPlaylist && isCurrentItem) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                    result = true;
                  } else {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                    result = true;
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                  result = true;
                }
              }
            }
          }
        } else {
          // Without a player service, only the downloaded-file check runs, and no status changes
          // are made.
          final int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); ++i) {
            final AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              final String uri = item.uri;
              if (activity.audioCacheService.contains(uri)) {
                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                if (cacheItem.downloaded) {
                  final boolean mayHaveBeenDeleted = !(deleteCacheFile && checkFileExists(activity.audioCacheService, uri));
                  if (mayHaveBeenDeleted) {
                    activity.audioCacheService.setDownloaded(uri, false);
                    result = true;
                  }
                }
              }
            }
          }
        }
      }
      // The boxed result is what onPostExecute casts back to Boolean.
      return new Boolean(result);
    }

    @Override
    protected final void onCancelled() {
    }

    /**
     * A cancelled task, which onStop causes, skips the redraw. A run that changed nothing also
     * skips it.
     */
    @Override
    protected final void onPostExecute(final Object o) {
      final Boolean result = (Boolean) o;
      if (!isCancelled() && result && activity.recyclerView != null) {
        final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }

    /**
     * A null service, a null URI or an empty URI counts as missing. Otherwise the answer is
     * File.exists on the cache service's path for the URI.
     */
    private boolean checkFileExists(final AudioCacheService cacheService, final String uri) {
      boolean exists = false;
      if (cacheService != null && uri != null && uri.length() > 0) {
        File file;
        exists = (file = new File(cacheService.getFilePath(uri))) != null && file.exists();
      }
      return exists;
    }
  }

  /**
   * Each run copies the service position into the seek bar and time label, then reposts itself
   * after 1000 ms only while the service is playing. The chain ends on pause or stop, or when
   * onStop clears seekBar.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          final int position = audioService.getPosition();
          // A position of -1 is passed to the seek bar unchanged, while the label shows "0:00"
          // instead of a formatted value.
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  private void updateSeekBar() {
    // The seek bar is looked up again on every call because onStop clears the cached reference.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      // The bar is enabled only while the service plays this screen's list. In every other case it
      // is disabled and left as it is.
      if (audioService != null && isPlayingPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // The title is filled from the service only when the cached view was cleared, which
          // happens in playTrackAt and onStop. This keeps a title set by broadcasts from being
          // overwritten.
          if (trackTitleView == null)
            setTrackTitle(audioService.getNowPlayingText());
          final int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          final int duration = audioService.getDuration();
          if (duration != -1)
            setTotalTimeText(TimeFormatter.format(duration));
          else
            setTotalTimeText("0:00");
          // Each call made while playing posts a new updater run.
          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000);
        } else
          seekBar.setProgress(0);
        // A fresh listener is installed on each call. Only user drags act, seeking only when this
        // list is the one playing, while the time label follows the thumb either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isPlayingPlaylist())
                audioService.seekTo(progress);
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(final SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(final SeekBar seekBar) {
          }
        });
        updatePlayPauseButtons(audioService.isPlaying());
      } else
        seekBar.setEnabled(false);
    }
  }

  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(final ComponentName className, final IBinder service) {
      // The binder is cast to ServiceBinder and the service is taken from its serviceRef.
      // serviceBound is set before the UI refresh so later playTrackAt calls update instead of
      // binding again.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;
      updateSeekBar();
      if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        if (blinker != null)
          blinker.start();
      }

      // A service without tracks receives this list. If the service already plays the same list,
      // the activity adopts the service's instance so both share one current index and state, and
      // the adapter is pointed at it.
      if (playlist != null && audioService != null) {
        final Playlist other = audioService.getPlaylist();
        if (other == null || other.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        } else if (playlist.isSamePlaylist(other)) {
          playlist = other;
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null)
            adapter.setPlaylist(other);
        }
        // A refresh that waited for the connection now starts track 0.
        if (pendingRefresh) {
          playTrackAt(0);
          pendingRefresh = false;
        }
      }
      // The indicators are refreshed from preferences even when no playlist exists yet.
      updateShuffleIndicator(getPlaylistMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(final ComponentName className) {
      // Only the flag is cleared, and audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(final ComponentName className, final IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheServiceBound = true;
      // As soon as the cache service connects, it is asked to load this screen's cache file.
      audioCacheService.requestCache(Audio271988.CACHE_FILENAME);
    }

    // The connection is marked unbound and cacheLoader is dropped, while audioCacheService keeps
    // its reference.
    @Override
    public void onServiceDisconnected(final ComponentName className) {
      cacheServiceBound = false;
      cacheLoader = null;
    }
  };

  /**
   * Each run of the Blinker's runnable flips the time label between visible and invisible. The
   * Paused state starts it, and every other state stops it and makes the label visible.
   */
  private Blinker blinker = new Blinker(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        if (blinkOn)
          currentTimeView.setVisibility(View.VISIBLE);
        else
          currentTimeView.setVisibility(View.INVISIBLE);
        blinkOn = !blinkOn;
      }
    }
  });

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio271988_activity_title);
    // The music controls layout is inflated into the stub. Passing NO_ID as the inflated id lets
    // the inflated root keep the id from its own layout.
    final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.music_controls);
      viewStub.setInflatedId(View.NO_ID);
      final View inflatedView = viewStub.inflate();
      if (inflatedView == null)
        viewStub.setVisibility(View.GONE);
    }
    // Each control is registered with this activity as its click listener, and onClick dispatches
    // on the view id.
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null)
      playButton.setOnClickListener(this);
    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);
    final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null)
      prevButton.setOnClickListener(this);
    final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null)
      nextButton.setOnClickListener(this);
    final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
      shuffleButton.setOnClickListener(this);
    final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
      repeatButton.setOnClickListener(this);
    // recyclerView is used without null checks later on, so the layout must contain R.id.recycler.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    boolean gettingTrackInfo = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
      lastBadHtml = savedInstanceState.getString(SAVED_LAST_BAD7_HTML);
      pendingTrackInfoItem = savedInstanceState.getParcelable(SAVED_GETTING_TRACK_INFO);
      // A pending or open track info dialog counts as getting info, which makes the reload below
      // use a maximum age of 0.
      gettingTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;
      trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLLY, 0);
      statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
      if (statusText != null)
        setTrackTitle(statusText);
      progressWhenReady = savedInstanceState.getBoolean(SAVED_START_PROGRESS_WHEN_READY);
      refreshActionNeeded = savedInstanceState.getBoolean(SAVED_NEED_REFRESH_ACTION);
      playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_IS_EXPANDABLE);
    }
    pendingRefresh = false;
    // When the manager is not already loading, an expandable list is loaded, normally with a
    // maximum age of 86400000 ms (one day). A plain list is built synchronously from the resource
    // arrays and shown at once.
    if (!Audio271988_PlaylistManager.isLoading(this)) {
      final boolean isExpandable = Playlist.isExpandable(this, R.array.Audio271988_track_types, R.array.Audio271988_track_files);
      playlistExpandable = isExpandable;
      if (isExpandable) {
        refreshActionNeeded = true;
        final long maxAge = !showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;
        loadPlaylist(maxAge);
      } else {
        // This path never goes through the manager service, so no load broadcast follows and the
        // view is refreshed right here.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio271988/playlist_754365_662530_271988";
        final Playlist.PlaylistExpander resourceExpander = expander.withTracks(this, R.array.Audio271988_track_files, R.array.Audio271988_track_titles, R.array.Audio271988_track_descriptions, R.array.Audio271988_track_types);
        resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceExpander.shuffleMode = getPlaylistMode();
        resourceExpander.repeatMode = getRepeatMode();
        resourceExpander.className = getClass().getName();
        playlist = resourceExpander.build();
        refreshPlaylistView();
      }
    } else {
      // While a load is already running, the flags are recomputed only on a fresh start, because a
      // restored bundle already set them. The spinner is shown again if the manager is still
      // expanding.
      if (savedInstanceState == null) {
        refreshActionNeeded = Playlist.isExpandable(this, R.array.Audio271988_track_types, R.array.Audio271988_track_files);
        playlistExpandable = refreshActionNeeded;
      }
      if (Audio271988_PlaylistManager.isExpanding(Audio271988.this))
        showRefreshSpinner();
    }
    // This makes the hardware volume keys adjust the music stream while the screen is shown.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadBanner(this, adLayout);
    final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
      lastRotation = display.getRotation();
    // -1 selects the theme-derived colors until onToolbarSwatchReady supplies the toolbar's own.
    applyThemeColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(final int id) {
    Dialog dialog = null;
    // A managed dialog is created once per id and then reused until removeDialog, while
    // onPrepareDialog runs before each showing. That is why the fetch and the field binding happen
    // there.
    switch (id) {
      case PROGRESS_DIALOG:
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog cancels the running fetch and clears its state, so a late
        // result is not expected to show.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(final DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              removeDialog(PROGRESS_DIALOG);
            }
          }
        });
        dialog = progressDialog;
        break;

      case TRACK_INFO_DIALOG:
        final LayoutInflater inflater = LayoutInflater.from(this);
        // The inflated view is kept so that onPrepareDialog can fill it and onSaveInstanceState
        // can read its scroll offset.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setView(trackInfoView)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(final DialogInterface dialog, final int which) {
                    // Both OK and cancel clear the flag. This stops onSaveInstanceState from
                    // reading the scroll offset and stops onCreate from treating the dialog as
                    // open.
                    showingTrackInfo = false;
                  }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(final DialogInterface dialog) {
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
  protected void onPrepareDialog(final int id, final Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case TRACK_INFO_DIALOG:
        // Fields are bound only while the dialog is flagged as showing. Each of the five sections
        // shows its heading, rule and text only when its field is non-empty, and hides all three
        // otherwise.
        if (showingTrackInfo && trackInfoView != null) {
          // An empty title falls back to the track_has_no_title text instead of hiding the line.
          TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleText != null)
            if (trackInfoTitle != null && trackInfoTitle.length() > 0)
              titleText.setText(trackInfoTitle);
            else
              titleText.setText(getString(R.string.track_has_no_title));
          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeading != null)
              artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null)
              artistLine.setVisibility(View.VISIBLE);
            if (artistText != null) {
              artistText.setText(trackInfoArtist);
              artistText.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeading != null)
              artistHeading.setVisibility(View.GONE);
            if (artistLine != null)
              artistLine.setVisibility(View.GONE);
            if (artistText != null)
              artistText.setVisibility(View.GONE);
          }
          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeading != null)
              albumHeading.setVisibility(View.VISIBLE);
            if (albumLine != null)
              albumLine.setVisibility(View.VISIBLE);
            if (albumText != null) {
              albumText.setText(trackInfoAlbum);
              albumText.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeading != null)
              albumHeading.setVisibility(View.GONE);
            if (albumLine != null)
              albumLine.setVisibility(View.GONE);
            if (albumText != null)
              albumText.setVisibility(View.GONE);
          }
          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeading != null)
              yearHeading.setVisibility(View.VISIBLE);
            if (yearLine != null)
              yearLine.setVisibility(View.VISIBLE);
            if (yearText != null) {
              yearText.setText(trackInfoYear);
              yearText.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeading != null)
              yearHeading.setVisibility(View.GONE);
            if (yearLine != null)
              yearLine.setVisibility(View.GONE);
            if (yearText != null)
              yearText.setVisibility(View.GONE);
          }
          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null)
              shoutcastHeading.setVisibility(View.VISIBLE);
            if (shoutcastLine != null)
              shoutcastLine.setVisibility(View.VISIBLE);
            if (shoutcastText != null) {
              shoutcastText.setText(trackInfoShoutcast);
              shoutcastText.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastHeading != null)
              shoutcastHeading.setVisibility(View.GONE);
            if (shoutcastLine != null)
              shoutcastLine.setVisibility(View.GONE);
            if (shoutcastText != null)
              shoutcastText.setVisibility(View.GONE);
          }
          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null)
              descriptionHeading.setVisibility(View.VISIBLE);
            if (descriptionLine != null)
              descriptionLine.setVisibility(View.VISIBLE);
            if (descriptionText != null) {
              descriptionText.setText(trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);
              // The scroll is posted so it runs after layout. The saved offset is therefore
              // applied only when a description is shown.
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null)
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
            }
          } else {
            if (descriptionHeading != null)
              descriptionHeading.setVisibility(View.GONE);
            if (descriptionLine != null)
              descriptionLine.setVisibility(View.GONE);
            if (descriptionText != null)
              descriptionText.setVisibility(View.GONE);
          }
        }
        break;

      // Preparing the progress dialog is what starts a fetch for pendingTrackInfoItem. With
      // nothing pending, the dialog removes itself through a posted runnable, because removing it
      // during preparation would be too early.
      case PROGRESS_DIALOG:
        if (pendingTrackInfoItem != null) {
          final AudioItem item = pendingTrackInfoItem;
          // Live streams go through MetadataFetchTask only while isDifferentFromLastBad accepts
          // the URI. Otherwise an empty result is shown at once.
          if (item.type.isLive()) {
            if (isDifferentFromLastBad(item.uri)) {
              pendingTrackInfoItem = item;
              trackInfoTask = new MetadataFetchTask(new Audio271988_MetadataResultListener(this, item));
              ((MetadataFetchTask) trackInfoTask).execute(new String[]{item.uri});
            } else
              onShowTrackInfo(item, TrackInfo2.empty());
          } else {
            pendingTrackInfoItem = item;
            final TrackInfoListener listener = new Audio271988_TrackInfoListener(this, item);
            // Assets are opened through AssetManager.openFd with the playlist folder as a prefix.
            // For example, folder "audio" and URI "a.mp3" give "audio/a.mp3".
            if (item.isAsset()) {
              trackInfoTask = new AssetInfoTask(listener);
              try {
                String uri = item.uri;
                final String folder = playlist != null ? playlist.folder : null;
                if (folder != null && !"".equals(folder))
                  uri = folder + "/" + uri;
                final AssetFileDescriptor afd = getAssets().openFd(uri);
                ((AssetInfoTask) trackInfoTask).execute(new AssetFileDescriptor[]{afd});
              } catch (final IOException e) {
                // If the asset cannot be opened, the fetch state is cleared and empty info is
                // shown through the handler after the dialog is removed.
                e.printStackTrace();
                trackInfoTask = null;
                pendingTrackInfoItem = null;
                if (handler != null)
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(PROGRESS_DIALOG);
                      onShowTrackInfo(item, TrackInfo2.empty());
                    }
                  });
              }
            } else {
              // Items that are neither live nor assets are read by FileMetadataTask from their
              // URI.
              trackInfoTask = new FileMetadataTask(listener);
              ((FileMetadataTask) trackInfoTask).execute(new String[]{item.uri});
            }
          }
        } else if (handler != null)
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(PROGRESS_DIALOG);
            }
          });
        break;
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Stopping the blinker prevents it from touching the label after destruction. Unbinding and
    // receiver removal already happened in onStop.
    if (blinker != null) {
      blinker.stop();
    }
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackInfoItem = null;
    // The service reference is dropped so that later callbacks see no service.
    audioService = null;
  }

  @Override
  public void onClick(final View view) {
    if (view != null) {
      final int id = view.getId();
      // Play hands this list to the service and starts it at the list's current index, or 0
      // without a playlist, so pressing play resumes the selected track in this list.
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          final int index = playlist != null ? playlist.getCurrentIndex() : 0;
          playIntent.putExtra(EXTRA_TRACK_INDEX, index);
          playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
          startService(playIntent);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pauseIntent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
      } else if (id == R.id.prev) {
        // When the service plays this list, it moves to the previous track itself. Otherwise only
        // the local playlist's cursor moves and the rows are redrawn, with nothing played.
        if (isPlayingPlaylist()) {
          final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(prevIntent);
        } else if (playlist != null) {
          playlist.previous();
          final RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        } else
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      } else if (id == R.id.next) {
        // Next behaves like previous. The local fallback calls advance with MANUAL, which may be
        // governed by the shuffle and repeat modes inside Playlist.
        if (isPlayingPlaylist()) {
          final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(nextIntent);
        } else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          final RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        } else
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      } else if (id == R.id.indicator_shuffle) {
        // Shuffle toggles between the two modes, with a toast. Any mode other than SEQUENTIAL
        // turns it off.
        if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        else
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      } else if (id == R.id.indicator_repeat) {
        // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
        // each step.
        final Playlist.RepeatMode mode = getRepeatMode();
        switch (mode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;

          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;

          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
        }
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(final Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
    // A pending info request is saved so that onCreate can tell a fetch was in progress.
    if (pendingTrackInfoItem != null)
      outState.putParcelable(SAVED_GETTING_TRACK_INFO, pendingTrackInfoItem);
    outState.putString(SAVED_LAST_BAD7_HTML, lastBadHtml);
    outState.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);
    // The scroll offset is captured from the live dialog only while it is open. Otherwise the key
    // is left out and onCreate restores 0.
    if (showingTrackInfo && trackInfoView != null) {
      final View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(SAVED_TRACK_INFO_SCROLLY, trackInfoScrollY);
      }
    }
    outState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);
    outState.putBoolean(SAVED_START_PROGRESS_WHEN_READY, progressWhenReady);
    outState.putBoolean(SAVED_NEED_REFRESH_ACTION, refreshActionNeeded);
    outState.putBoolean(SAVED_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    outState.putString(SAVED_STATUS_TEXT, statusText);
  }

  /**
   * The default play mode is re-read on every start, before binding.
   */
  @Override
  protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getDefaultPlayMode(this);
    // The service is bound with its START action unless a bind is already done or pending.
    // onServiceConnected finishes the setup.
    if (!serviceBound && !bindPending) {
      bindPending = true;
      final Intent playerIntent = new Intent("com.mivorio.dev662530.app754365.audio.action.START", null, this, AudioService.class);
      playerIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
      bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    // Each receiver is created and registered only if onStop has cleared the previous one, so each
    // is registered at most once per start.
    if (audioServiceReceiver == null) {
      final IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app754365.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev662530.app754365.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev662530.app754365.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev662530.app754365.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev662530.app754365.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        registerReceiver(audioServiceReceiver, filter);
    }
    if (setRingtoneReceiver == null) {
      final IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app754365.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev662530.app754365.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
        registerReceiver(setRingtoneReceiver, filter);
    }
    if (playlistManagerReceiver == null) {
      final IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app754365.Audio271988.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev662530.app754365.Audio271988.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev662530.app754365.Audio271988.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev662530.app754365.Audio271988.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev662530.app754365.Audio271988.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
        registerReceiver(playlistManagerReceiver, filter);
    }
    // Called here, updateSeekBar re-finds the bar after onStop cleared it. It does nothing useful
    // until the service is bound.
    updateSeekBar();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // An expandable list is saved on stop unless the manager is already saving one.
    if (playlistExpandable && !Audio271988_PlaylistManager.isSaving(this))
      savePlaylist();
    // The cache sync is cancelled so that its onPostExecute skips the redraw after the screen
    // stops.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Clearing bindPending alongside serviceBound lets the next onStart bind again.
    if (serviceBound) {
      unbindService(playerConnection);
      serviceBound = false;
      bindPending = false;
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
    // The cached views are cleared so that later updates look them up again, and the spinner is
    // collapsed.
    trackTitleView = null;
    seekBar = null;
    hideRefreshSpinner();
  }

  private void savePlaylist() {
    final Intent intent = new Intent("com.mivorio.dev662530.app754365.Audio271988.PlaylistManager.action.SAVE", null, this, Audio271988_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", "Audio271988_playlist.json");
    // The intent carries only the file name, so the list to save must be placed in the manager's
    // static holder before the service starts.
    Audio271988_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The list's scroll position and playback state are saved each time the screen pauses, and
    // refreshPlaylistView reads the position back.
    savePlaylistPosition();
    retainingInstance = false;
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // After a restart, an expandable list is refreshed according to the manager's status. EXPANDED
    // triggers a new expansion, and SAVED triggers a reload with a maximum age of one day.
    if (playlistExpandable) {
      AdManager.resume();
      final PlaylistStatus status = Audio271988_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
        expandPlaylist();
      else if (status == PlaylistStatus.SAVED)
        loadPlaylist(86400000L);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    final MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // When enabled, the share item is pinned as an always-visible action with the share icon.
    // Otherwise it is removed.
    if (shareActionEnabled) {
      final MenuItem shareAction = menu.findItem(R.id.share);
      if (shareAction != null) {
        shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareAction != null) {
          shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareAction.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else
      menu.removeItem(R.id.share);
    // The refresh item is kept only for expandable lists. A spinner requested before the menu
    // existed is expanded now.
    if (refreshActionNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressWhenReady)
        showRefreshSpinner();
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    boolean result = super.onCreateOptionsMenu(inflater, menu, false);
    return result;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    final MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenu != null) {
      final SubMenu submenu = shuffleMenu.getSubMenu();
      if (submenu != null) {
        // The checked shuffle and repeat entries follow the stored preferences, not the live
        // service.
        final MenuItem item = submenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (item != null)
          item.setChecked(true);
      }
    }
    final MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
    if (repeatMenu != null) {
      final SubMenu submenu = repeatMenu.getSubMenu();
      if (submenu != null) {
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        int id = R.id.repeat_mode_off;
        switch (repeatMode) {
          case OFF:
            id = R.id.repeat_mode_off;
            break;

          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;

          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
        }
        final MenuItem item = submenu.findItem(id);
        if (item != null)
          item.setChecked(true);
      }
    }
    boolean result = super.onPrepareOptionsMenu(menu);
    return result;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = false;
    switch (item.getItemId()) {
      // The repeat entries act only when a playlist exists. When they do not act, the item falls
      // through to super.
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          result = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          result = true;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          result = true;
        }
        break;

      // The shuffle entries return false after acting, so super.onOptionsItemSelected is still
      // called for them.
      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      // The list position is saved before expanding, so the refreshed list can scroll back to the
      // same row.
      case R.id.refresh:
        savePlaylistPosition();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        result = true;
        break;

      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        result = true;
        break;

      case R.id.stop:
        if (audioService != null) {
          final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        result = true;
        break;

      // With a track loaded in the service, the text is built from its now-playing title, with a
      // remote item's URI appended after a space. Otherwise the current playlist item is
      // described. An empty result falls back to the ActivityIdResolver value.
      case R.id.share:
        String description = "";
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
            description += getString(R.string.listening_to, title);
          final AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote()) {
            if (description.length() > 0)
              description += " ";
            description += currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1)
          description = getTrackDescription(playlist.getCurrentItem());
        if (description.length() == 0)
          description = getString(R.string.listening_to, ActivityIdResolver.resolve(this, fallbackColor));
        final Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, description);
        startActivity(sendIntent);
        result = true;
        break;
    }
    return result || super.onOptionsItemSelected(item);
  }

  @Override
  protected void onToolbarSwatchReady(final int backColor, final int foreColor) {
    // A background of -1 leaves the controls' background unchanged. The foreground color is passed
    // on, where -1 means theme colors.
    if (backColor != -1) {
      toolbarColor = backColor;
      final LinearLayout music_controls = (LinearLayout) findViewById(R.id.music_controls);
      if (music_controls != null)
        music_controls.setBackgroundColor(toolbarColor);
    }
    applyThemeColors(foreColor);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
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
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean isParentReachable() {
    return activityHelper.isReachable(this, "material");
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio271988_activity_title);
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Only the first grant result is checked. The stored index, not an argument, picks the track.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case PERMISSIONS_REQUEST_TYPE_RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setAsSound(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
        break;

      case PERMISSIONS_REQUEST_TYPE_NOTIFICATION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setAsSound(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;

      case PERMISSIONS_REQUEST_TYPE_ALARM:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setAsSound(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // The pending request is cleared after every result, including denials and codes handled by
    // super.
    pendingRequestType = -1;
    pendingRequestIndex = -1;
  }

  @Override
  public boolean onContextItemSelected(final MenuItem item) {
    // The item id is the track index that onCreateTrackContextMenu stored, and -1 goes straight to
    // super.
    int index = item.getItemId();
    if (index != -1) {
      switch (item.getGroupId()) {
        // Download, cancel and delete use the bound cache service when it is available. Download
        // and delete otherwise fall back to an intent for AudioCacheService carrying the URI.
        // Cancelling needs the bound service.
        case CANCEL_DOWNLOAD_ITEM:
          if (playlist != null && audioCacheService != null) {
            final AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null)
              audioCacheService.cancelDownload(audioItem.uri);
          }
          break;

        case DOWNLOAD_ITEM:
          if (playlist != null) {
            final AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
              if (audioCacheService != null)
                audioCacheService.download(audioItem.uri, false, false);
              else {
                final Intent loadIntent = new Intent("com.mivorio.dev662530.app754365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                loadIntent.putExtra("com.mivorio.dev662530.app754365.extra.FROM_URI", audioItem.uri);
                loadIntent.putExtra("com.mivorio.dev662530.app754365.extra.AUTOPLAY", false);
                startService(loadIntent);
              }
            }
          }
          break;

        // This works like DOWNLOAD_ITEM, but passes true as the last download flag or as the
        // AUTOPLAY extra.
        case DOWNLOAD_AND_PLAY_ITEM:
          if (playlist != null) {
            final AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
              if (audioCacheService != null)
                audioCacheService.download(audioItem.uri, false, true);
              else {
                final Intent loadIntent = new Intent("com.mivorio.dev662530.app754365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                loadIntent.putExtra("com.mivorio.dev662530.app754365.extra.FROM_URI", audioItem.uri);
                loadIntent.putExtra("com.mivorio.dev662530.app754365.extra.AUTOPLAY", true);
                startService(loadIntent);
              }
              getAnalyticsEventName();
              getActivityTitleForAnalytics();
            }
          }
          break;

        // Both play-next and play-last start the chosen track immediately through playTrackAt.
        case PLAY_NEXT_ITEM:
          playTrackAt(index);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          break;

        case PLAY_LAST_ITEM:
          playTrackAt(index);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          break;

        // This acts only when the item is the current track of the list the service is playing. It
        // turns off auto-play and sends the pause action at once.
        case PAUSE_AT_END_OF_ITEM:
          if (audioService != null) {
            if (playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(pauseIntent);
            }
          }
          break;

        // This mirrors the pause case but sends the stop action.
        case STOP_AT_END_OF_ITEM:
          if (audioService != null) {
            if (playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(stopIntent);
            }
          }
          break;

        case RESTART_ITEM:
          if (audioService != null) {
            if (playlist != null) {
              boolean dirty = false;
              // For the current track of the playing list, the service seeks to 0 and the cache
              // progress is reset. For any other track, only the cache progress is reset, which
              // needs the cache service. The rows are redrawn only if something changed.
              if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                audioService.seekTo(0);
                if (audioCacheService != null)
                  audioCacheService.setProgress(playlist.getUri(index), 0);
                dirty = true;
              } else if (audioCacheService != null) {
                audioCacheService.setProgress(playlist.getUri(index), 0);
                dirty = true;
              }
              if (dirty) {
                final RecyclerView.Adapter viewAdapter = recyclerView.getAdapter();
                if (viewAdapter != null)
                  viewAdapter.notifyDataSetChanged();
              }
            }
          }
          break;

        case DELETE_ITEM:
          if (playlist != null) {
            final AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteCachedFile(audioItem.uri);
              } else {
                final Intent loadIntent = new Intent("com.mivorio.dev662530.app754365.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                loadIntent.putExtra("com.mivorio.dev662530.app754365.extra.FROM_URI", audioItem.uri);
                startService(loadIntent);
              }
            }
          }
          break;

        // Storing the item before showDialog is required, because onPrepareDialog for
        // PROGRESS_DIALOG reads it to start the matching fetch.
        case TRACK_INFO_GROUP:
          if (playlist != null) {
            final AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              audioItem.type.isLive();
              pendingTrackInfoItem = audioItem;
              showDialog(PROGRESS_DIALOG);
            }
          }
          break;

        // The write-settings permission is needed first. Once it is granted,
        // ensureStoragePermissionAndSet handles the storage permission and sets the sound.
        case RINGTONE_MENU_GROUP:
          if (ringtoneMenuEnabled) {
            if (canWriteSettings())
              ensureStoragePermissionAndSet(PERMISSIONS_REQUEST_TYPE_RINGTONE, index);
            else
              requestWriteSettingsPermission(PERMISSIONS_REQUEST_TYPE_RINGTONE, index);
          }
          break;

        case NOTIFICATION_MENU_GROUP:
          if (notificationMenuEnabled) {
            if (canWriteSettings())
              ensureStoragePermissionAndSet(PERMISSIONS_REQUEST_TYPE_NOTIFICATION, index);
            else
              requestWriteSettingsPermission(PERMISSIONS_REQUEST_TYPE_NOTIFICATION, index);
          }
          break;

        case ALARM_MENU_GROUP:
          if (alarmMenuEnabled) {
            if (canWriteSettings())
              ensureStoragePermissionAndSet(PERMISSIONS_REQUEST_TYPE_ALARM, index);
            else
              requestWriteSettingsPermission(PERMISSIONS_REQUEST_TYPE_ALARM, index);
          }
          break;

        // The share text comes from getTrackDescription. If that text is empty, the
        // ActivityIdResolver fallback is used, and no chooser is shown unless an intent was built.
        case SHARE_MENU_GROUP:
          if (shareMenuEnabled) {
            Intent intent = null;
            if (playlist != null) {
              final AudioItem audioItem = playlist.getItem(index);
              if (audioItem != null) {
                String description = getTrackDescription(audioItem);
                if (description.length() == 0)
                  description = getString(R.string.listening_to, ActivityIdResolver.resolve(this, fallbackColor));
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
              } else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            if (intent != null)
              startActivity(intent);
          }
          break;

        default:
          return super.onContextItemSelected(item);
      }
    } else
      return super.onContextItemSelected(item);
    // Every matched group reports the item as handled, even when its action did nothing.
    return true;
  }

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
    switch (requestCode) {
      case REQUEST_CODE_WRITE_SETTINGS:
        // On returning from the settings screen, the stored request continues to the storage step
        // if the grant was given and both pending fields are still set. Otherwise it is dropped.
        if (canWriteSettings()) {
          if (pendingRequestType != -1 && pendingRequestIndex != -1)
            ensureStoragePermissionAndSet(pendingRequestType, pendingRequestIndex);
        } else {
          pendingRequestType = -1;
          pendingRequestIndex = -1;
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, intent);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }
}
