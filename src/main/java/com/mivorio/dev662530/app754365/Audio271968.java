/*
 * Shows one screen's audio playlist with player controls: play, pause, previous, next, a seek bar,
 * and shuffle and repeat indicators. Playback is handed to a bound AudioService, and downloads go
 * to AudioCacheService. The playlist is either built directly from resource arrays or produced by
 * Audio271968_PlaylistManager. That manager is started with intents, passes the Playlist through a
 * static setter and getter, and reports back by broadcast. PlaylistManagerReceiver adopts the new
 * list and reconciles it with whatever list the service is playing, while AudioServiceReceiver
 * turns playback broadcasts into seek bar, title and button updates. Shuffle and repeat choices
 * persist in SharedPreferences and override the playlist's own settings. Services are bound and
 * receivers registered in onStart and released in onStop, so every service and view reference is
 * checked for null before use.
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

import com.mivorio.dev662530.app754365.AudioService.PlaybackState;
import com.mivorio.dev662530.app754365.CacheItem.CacheState;
import com.mivorio.dev662530.app754365.Playlist.AdvanceReason;
import com.mivorio.dev662530.app754365.Playlist.PlaylistExpander;
import com.mivorio.dev662530.app754365.Playlist.PlaylistSource;
import com.mivorio.dev662530.app754365.Playlist.RepeatMode;
import com.mivorio.dev662530.app754365.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own track-click and
 * context-menu listener for the playlist adapter. onCreate builds the views and decides how the
 * playlist is obtained. onStart binds AudioService and registers three broadcast receivers. onStop
 * saves the playlist, unbinds and unregisters. Anything reached through audioService or
 * audioCacheService may therefore be absent at any moment between those calls.
 */
public class Audio271968 extends MivorioActivity
   implements View.OnClickListener,
              PlaylistAdapter.OnTrackClickListener,
              PlaylistAdapter.PlaylistContextMenuListener {

   /**
    * Bundle keys for the track info dialog state. onSaveInstanceState writes them and onCreate
    * reads them back, so a rotation while the dialog is open or loading restores it.
    */
   static final private String SHOWING_TRACK_INFO                 = "ShowingTrackInfo";
   static final private String GETTING_TRACK_INFO                 = "GettingTrackInfo";
   /**
    * The key string stands as written. Only its use matters: the save and restore sides both use
    * this same constant.
    */
   static final private String LAST_BAD_HTML                      = "LastBad7Html";
   static final private String TRACK_INFO_TITLE                   = "TrackInfoTitle";
   static final private String TRACK_INFO_ALBUM                   = "TrackInfoAlbum";
   static final private String TRACK_INFO_ARTIST                  = "TrackInfoArtist";
   static final private String TRACK_INFO_YEAR                    = "TrackInfoYear";
   static final private String TRACK_INFO_SHOUTCAST               = "TrackInfoShoutcast";
   static final private String TRACK_INFO_DESCRIPTION             = "TrackInfoDescription";
   static final private String TRACK_INFO_SCROLLY                 = "TrackInfoScrollY";
   static final private String PLAYLIST_IS_EXPANDABLE             = "PlaylistIsExpandable";
   /**
    * Stores progressRunning, which means that refresh progress was asked for before the refresh
    * menu item existed.
    */
   static final private String START_PROGRESS_WHEN_ACTION_READY   = "StartProgressWhenActionReady";
   static final private String NEED_REFRESH_ACTION                = "NeedRefreshAction";
   static final private String STATUS_TEXT                        = "StatusText";

   /**
    * The shared preferences file that holds the shuffle and repeat choices. It is separate from
    * getPreferences(), which holds the list scroll position and player state written by
    * saveListPosition.
    */
   static final private String PREFS_NAME                         = "com.mivorio.dev662530.app754365.AudioActivity";
   /**
    * Both preferences hold an enum name(), and getShuffleMode and getRepeatMode read them back
    * with valueOf.
    */
   static final private String PREF_PLAYLIST_MODE                 = "PLAYLIST_MODE";
   static final private String PREF_REPEAT_MODE                   = "REPEAT_MODE";

   /**
    * Passed as the MAX_AGE_MILLISECS extra when a saved playlist is loaded. onCreate passes 0
    * instead while track info was shown or being fetched.
    */
   static final private long   PLAYLIST_MAX_AGE                   = 86400000L;

   // Dialogs
   static final private int    DIALOG_TRACK_INFO                  = 2;
   /**
    * Dialog ids for the managed showDialog and removeDialog calls. onCreateDialog builds each
    * dialog once, and onPrepareDialog refills it every time it is shown.
    */
   static final private int    DIALOG_TRACK_INFO_PROGRESS         = 3;

   // Context menu groups
   static final private int    GROUP_RINGTONE                     = 1;
   /**
    * Context menu group ids. Each menu item's id carries the track index, so onContextItemSelected
    * switches on the group and reads the index back from getItemId. onCreateTrackContextMenu in
    * this class adds items for the ringtone, notification, alarm, share and track info groups.
    */
   static final private int    GROUP_NOTIFICATION_SOUND           = 2;
   static final private int    GROUP_ALARM_SOUND                  = 3;
   static final private int    GROUP_SHARE                        = 4;
   static final private int    GROUP_TRACK_INFO                   = 6;
   static final private int    GROUP_DOWNLOAD_AND_PLAY            = 11;
   static final private int    GROUP_DOWNLOAD                     = 12;
   static final private int    GROUP_CANCEL_DOWNLOAD              = 13;
   static final private int    GROUP_PLAY_TRACK                   = 14;
   static final private int    GROUP_RESUME_TRACK                 = 15;
   static final private int    GROUP_PAUSE_TRACK                  = 16;
   static final private int    GROUP_STOP_TRACK                   = 17;
   static final private int    GROUP_RESET_POSITION               = 18;
   static final private int    GROUP_DELETE_CACHED_TRACK          = 19;

   static private boolean            initialized                  = true;

   // Bookkeeping
   int                 statusCode                                 = -1;

   // Audio Service 
   private AudioService        audioService;

   // Audio Cache Service
   private AudioCacheService   audioCacheService;

   // Pending permission request
   private int                 pendingRequestType                = -1;
   /**
    * These request types double as the request codes passed to ActivityCompat.requestPermissions,
    * which is how onRequestPermissionsResult tells which sound type was being set.
    */
   private final static int    REQUEST_RINGTONE_PERMISSIONS      = 1;
   private final static int    REQUEST_NOTIFICATION_PERMISSIONS  = 2;
   private final static int    REQUEST_ALARM_PERMISSIONS         = 3;
   /**
    * Holds the track index whose sound is being set while a permission dialog or the system
    * settings screen is open. -1 means nothing is pending.
    */
   private int                 pendingRequestCode                = -1;

   // Player Type
   private PlayerType          playerType                        = PlayerType.STREAM;

   /**
    * Request code for the system write-settings screen. onActivityResult matches it and then
    * continues with the storage permission step.
    */
   final static private int    REQUEST_WRITE_PERMISSIONS         = 50;

   /**
    * The cache name handed to requestCache as soon as the cache service connects.
    */
   final static private String CACHE_FILENAME                    = "Audio271968_cache.dat";

   /**
    * True from cache connection until disconnection.
    */
   private boolean             cacheBound;

   // Play + Info Panel
   private SeekBar             seekBar;
   /**
    * The play and pause buttons are looked up lazily, and updatePlayPauseButtons toggles their
    * visibility as a pair.
    */
   private ImageButton         playButton;
   private ImageButton         pauseButton;
   /**
    * The toolbar swatch colour last applied as the background of the music controls.
    */
   private int                 toolbarColor;
   private TextView            titleView;
   /**
    * The last text given to setTrackTitle. It is saved across recreation, and the Stopped handling
    * compares it with the no_track string.
    */
   private String              statusText;
   /**
    * Like titleView and seekBar, these time views are found on first use and reused after that.
    */
   private TextView            currentTimeView;
   private TextView            totalTimeView;

   // Toast
   private Toast               toast                             = null;

   // Playlist View
   protected RecyclerView            recyclerView;
   /**
    * Used to scroll to the saved list index and to read the first fully visible row when saving.
    */
   protected LinearLayoutManager     layoutManager;

   // Display rotation
   private int                 rotation                          = -1;
   
   // Ringtone Service Receiver
   private SetRingtoneReceiver    ringtoneReceiver;

   // Services and Service Receivers
   private AudioServiceReceiver   audioServiceReceiver;

   /**
    * Set before bindService so that onStart does not issue a second bind while the first
    * connection is still pending. Both this flag and audioServiceBound are reset in onStop.
    */
   private boolean            bindAudioRequested                 = false;

   /**
    * Receives load, expand, save and error broadcasts from the playlist manager while the activity
    * is started.
    */
   private PlaylistManagerReceiver  playlistReceiver;

   // Context menu options
   private boolean                     ringtoneAllowed            = false;
   /**
    * Each flag gates both the matching context menu entry and its handler in
    * onContextItemSelected, so a disallowed entry is ignored even if it is somehow selected.
    */
   private boolean                     notificationAllowed        = false;
   private boolean                     alarmAllowed               = false;
   private boolean                     shareAllowed               = false;
   /**
    * Decides in onCreateOptionsMenu whether the share action is kept, and shown as an action, or
    * removed.
    */
   private boolean                     shareMenuEnabled           = false;

   // Blinker & Progress
   private CacheSyncTask            cacheSyncTask;
   /**
    * Despite its name, this is true only while progress is waiting for the refresh menu item.
    * showRefreshAction clears it once the action view has been expanded.
    */
   private boolean                     progressRunning;
   /**
    * Flipped on every blinker tick, so the current time is hidden and shown in turn while playback
    * is paused.
    */
   private boolean                     blinkOn                    = false;
   /**
    * Decides in onCreateOptionsMenu whether the refresh item is kept. onCreate sets it when the
    * playlist is expandable.
    */
   private boolean                     needRefreshAction;
   /**
    * Created when the activity is constructed, on the main thread, and used to post dialog work
    * from task callbacks onto that thread.
    */
   private final Handler               handler                    = new Handler();
   /**
    * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
    */
   private boolean                     retainingConfig;
   /**
    * Held only while needRefreshAction is true. showRefreshAction and hideRefreshAction expand and
    * collapse its action view.
    */
   private MenuItem                    refreshMenuItem;

   // Service Bound?
   private boolean                     audioServiceBound          = false;

   // Track & Cache Info
   private Playlist                    playlist;
   /**
    * Cleared when the cache service disconnects.
    */
   private CacheBinding                cacheHandle;

   // Colors
   private int                         accentColor                = 0xDFFFFFFF;
   /**
    * A dimmer variant of the accent, used for indicators whose mode is off. applyThemeColors
    * derives it from the toolbar theme when one resolves.
    */
   private int                         secondaryColor             = 0xDFFFFFFF;
   
   // Playlist Expansion
   private boolean                     playlistExpandable;
   /**
    * When true, the next service connection or playlist refresh starts playback from track 0.
    * onCreate always resets it to false.
    */
   private boolean                     pendingRefresh;

   // Track Info
   private View                        trackInfoView;
   /**
    * The dialog content lives in fields, not in the dialog, so onPrepareDialog can rebuild it
    * after recreation from the restored bundle.
    */
   int                                 trackInfoScrollY;
   String                              trackInfoTitle;
   String                              trackInfoAlbum;
   String                              trackInfoArtist;
   String                              trackInfoYear;
   String                              trackInfoShoutcast;
   String                              trackInfoDescription;
   /**
    * The running metadata fetch. The progress dialog's cancel listener and onDestroy cancel it.
    */
   TrackInfoTask                       trackInfoTask;
   /**
    * The item whose track info is being fetched. Non-null means a fetch is requested or running,
    * and the item is saved as a parcelable so the fetch restarts after recreation.
    */
   AudioItem                           pendingTrackInfoItem;
   boolean                             showingTrackInfo;
   /**
    * A URL for which stream metadata is not fetched again. It is volatile because other threads
    * may write it.
    */
   volatile String                     lastBadHtml; 

   //
   // Used to check whether the parent activity is reachable.
   //
   static private ActivityHelper   activityHelper             = new ActivityHelper();
   
   /**
    * On connect, the service's playlist is reconciled with ours before indicators are refreshed. A
    * pending refresh is served only after the service holds our list.
    */
   final private ServiceConnection audioConnection = new ServiceConnection() {

      @Override
      public final void onServiceConnected(ComponentName name, IBinder service) {

         // The binder keeps only a reference to its service, so this cast assumes the service
         // hands back a ServiceBinder.
         audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

         audioServiceBound = true;

         // Update the UI

         updateProgressUi();

         //
         // Start the blinker if the player is paused
         //

         if (audioService.getPlaybackState() == PlaybackState.Paused) {

            // A paused player makes the current time blink, the same as the Paused broadcast does.
            if (blinkTimer != null)
               blinkTimer.start();
         }

         // Is there anything pending we need to do ?

         if (playlist != null && audioService != null) {

            // If the service already has a non-empty list that is the same playlist, ours is
            // replaced by the service's object, so both then share one instance. Otherwise the
            // service is given our list.
            Playlist audioServicePlaylist = audioService.getPlaylist();

            if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {

               //
               // The Audio Service already has a list, use it
               // if it is the same as ours.
               //

               // Yes, update and notify the adapter..

               if (playlist.isSamePlaylist(audioServicePlaylist)) {

                  // After this assignment, mode changes made through playlist also affect the
                  // service's list. setShuffleMode relies on that.
                  playlist = audioServicePlaylist;
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);

                  // Get a reference to the adapter..

                  PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                     .getAdapter();

                  // Notify

                  if (adapter != null)
                     adapter.setPlaylist(audioServicePlaylist);
               }
            }

            else {

               //
               // The Audio Service has no playlist yet.
               //

               // Give the service our playlist and settings

               audioService.setPlaylist(playlist);
               // Same start index and autoplay setting as in the shared-list branch, so connecting
               // never starts playback by itself.
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
            }

            // A refresh is pending, start playing from the first track.

            if (pendingRefresh) {

               // A refresh that arrived before the service was bound now starts the first track.
               playTrackAt(0);
               pendingRefresh = false;
            } 
         }

         // Update indicators

         updateShuffleIndicator(getShuffleMode());
         // The indicators are refreshed after the playlist swap, from the preferences that
         // override both lists.
         updateRepeatIndicator(getRepeatMode());
      }

      /**
       * Called when the connection has disconnected.
       *
       * @param name The component name of the connected service
       */
      @Override
      public final void onServiceDisconnected( ComponentName name ) {

         // Flag that that service is not bound

         audioServiceBound = false;
      } 
   };

   /**
    * The cache service asks for its named cache on connect. On disconnect the bound flag and the
    * cache handle are dropped.
    */
   final private ServiceConnection cacheConnection = new ServiceConnection() {

      @Override
      public final void onServiceConnected(ComponentName name,
         IBinder service) {

         // Get a reference to the service

         audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef
            .get();

         // Set a flag showing its bound

         cacheBound = true;

         // Initialize the cache

         audioCacheService.requestCache(CACHE_FILENAME);

      } 

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         // audioCacheService is left set here, so callers test it for null, not cacheBound.
         cacheBound = false;
         cacheHandle = null;
      } 
   };

   /**
    * A Blinker with one toggling runnable. It is started on Paused and stopped by Preparing,
    * Stopped, Playing and onDestroy, and each of those restores the time view to VISIBLE.
    */
   final private Blinker blinkTimer = new Blinker(new Runnable() {

      @Override
      public final void run() {

         if (currentTimeView != null) {

            if (blinkOn)
               currentTimeView.setVisibility(View.VISIBLE);
            else
               currentTimeView.setVisibility(View.INVISIBLE);

            // The flag flips after the view is set, so the first tick after a start with blinkOn
            // false hides the time.
            blinkOn = !blinkOn;
         } 
      } 
   });

   //
   // Updates the current position display.
   //
   private Runnable  progressUpdater = new Runnable() {

      // Reschedules itself every 1000 ms through the seek bar while the service reports playing.
      // The chain ends when playback stops, the service is gone, or onStop has nulled seekBar.
      @Override
      public final void run() {

         if (audioService != null) {

            if (seekBar != null) {

               // A position of -1 means the service has none yet. The text then shows 0:00.
               int currentPosition = audioService.getPosition();

               if (currentPosition != -1) {

                  seekBar.setProgress(currentPosition);
                  setCurrentTime(TimeFormatter.format(currentPosition));

               } else {

                  seekBar.setProgress(currentPosition);
                  setCurrentTime("0:00");
               } 

               // As long as we are playing.

               if (audioService.isPlaying()) {

                  // Update the progress every 1 second.

                  seekBar.postDelayed(progressUpdater, 1000);
               } 
            } 
         } 
      } 
   };

   //
   // Builds a string describing an audio item and optionally its metadata.
   //
   private String buildTrackLabel(AudioItem item) {

      // Builds the share text for an item. A title with metadata becomes "Song (Artist, Album,
      // 1999)". With only an artist and a year it is "Song (Artist, 1999)", and with only a year
      // "Song (1999)". A remote item gets a space and its URI appended. An item without a title
      // yields just its URI. The result is always wrapped in the listening_to format string, even
      // for a null item.
      String message = "";

      if (item != null) {

         String name = item.title;

         if (name != null && name.length() > 0) {

            message = name;

            String artist = item.artist;
            String album  = item.album;
            String year   = item.year;

            boolean haveArtist = (artist != null && artist.length() > 0);
            boolean haveAlbum  = (album  != null && album.length()  > 0);
            boolean haveYear   = (year   != null && year.length()   > 0);

            // The parentheses are added only when at least one of artist, album or year is
            // non-empty, so a bare title stays bare.
            if (haveArtist || haveAlbum || haveYear) {

               message += " (";

               if (haveArtist) {

                  message += artist;

                  if (haveAlbum)
                     message += ", " + album;

                  if (haveYear)
                     message += ", " + year;

               } else if (haveAlbum) {

                  message += album;

                  if (haveYear)
                     message += ", " + year;
               } else if (haveYear)
                  message += year;

               message += ")";
            }

            // Remote items carry their URI so that the recipient of the share can open the stream.
            if (item.isRemote()) {

               if (message.length() > 0)
                  message += " ";

               message += item.uri;
            }

         } else {

            // When there is no title, the URI alone becomes the label. If both are empty, message
            // stays "".
            String location = item.uri;

            if (location != null && location.length() > 0) {
               message += item.uri;
            }
         }
      }

      return getString(R.string.listening_to, message);
   }

   /**
    * The first step that needs a permission when setting a sound. The type and track are stored
    * first, because the permission result arrives later in onRequestPermissionsResult. When
    * storage access is already granted, setRingtone runs at once and the pending values are
    * cleared.
    */
   private void requestStoragePermission(int requestType, int requestCode) {

      //
      //  If we don't have permission to write to the filesystem, ask for it,
      //  otherwise just do the work.
      //

      pendingRequestType = requestType;
      pendingRequestCode = requestCode;

      if (ContextCompat
         .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
         != PackageManager.PERMISSION_GRANTED) {

         // If we need to explain the permission to the user, do this..

         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            // When the system says a rationale is due, the explanation dialog runs first. Only OK
            // leads on to the real permission request.
            showConfirmDialog(
               getString(R.string.file_save_permission_request),
               new DialogInterface.OnClickListener() {

                  @Override
                  public final void onClick(DialogInterface dialog, int which) {

                     switch (which) {

                        case DialogInterface.BUTTON_POSITIVE:

                           // The request code is the stored type, so the result callback can
                           // switch on it to choose the ringtone type.
                           ActivityCompat.requestPermissions(Audio271968.this, 
                              new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
                              pendingRequestType);
                           break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:

                           // Cancel, back or dismiss drop the pending request, so a later result
                           // cannot act on a stale track index.
                           pendingRequestType = -1;
                           pendingRequestCode = -1;
                           break;
                     } 
                  } 
               }, new DialogInterface.OnCancelListener() {

                  @Override
                  public final void onCancel(DialogInterface dialog) {

                     pendingRequestType = -1;
                     pendingRequestCode = -1;
                  } 
               });

         } else {

            // No explanation needed, just request permission..

            ActivityCompat.requestPermissions(this, 
               new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
               requestType);
         } 

      } else {

         // We have permission.

         switch (requestType) {

            // Each request type maps to one RingtoneManager sound type. Unknown types do nothing
            // but still clear the pending state.
            case REQUEST_RINGTONE_PERMISSIONS:
               setRingtone(requestCode, RingtoneManager.TYPE_RINGTONE);
               break;

            case REQUEST_NOTIFICATION_PERMISSIONS:
               setRingtone(requestCode, RingtoneManager.TYPE_NOTIFICATION);
               break;

            case REQUEST_ALARM_PERMISSIONS:
               setRingtone(requestCode, RingtoneManager.TYPE_ALARM);
               break;

            default:
               break;
         } 

         // Cleared only on the direct path. On the asynchronous paths, onRequestPermissionsResult
         // clears them.
         pendingRequestType = -1;
         pendingRequestCode = -1;
      } 
   } // requestStoragePermission

   //
   // Kicks off the PlaylistManager to load the playlist asynchronously.
   //
   private void loadPlaylist(long maxAge) { 

      // Asks the playlist manager to load the saved JSON playlist. The answer comes back as a
      // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and PLAYLIST_NOT_LOADED makes the
      // receiver expand instead.
      Intent intent = new Intent(
         "com.mivorio.dev662530.app754365.Audio271968.PlaylistManager.action.LOAD",
         null, this, Audio271968_PlaylistManager.class
        );

      // The same file name is used by expandPlaylist and savePlaylist, so a load reads what an
      // expansion or a save wrote.
      intent.putExtra(
         "com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME",
         "Audio271968_playlist.json"
        );
      intent.putExtra(
         "com.mivorio.dev662530.app754365.PlaylistManager.extra.MAX_AGE_MILLISECS",
         maxAge);

      // A started service, so loading carries on if the activity stops before the broadcast
      // arrives.
      startService(intent);
   }

   //
   // Called when the metadata for a selected item has been fetched;
   // the metadata is displayed in an alert dialog.
   //
   void showTrackInfo(
      final AudioItem item,
      final TrackInfo2 trackInfo) {

      // The task fields are cleared at once, before the posted UI work runs, so a new track info
      // request is not blocked by this finished one.
      trackInfoTask = null;
      pendingTrackInfoItem = null;

      // Now do the UI stuff

      if (handler != null) {

         // Fetch listeners may call in from a background thread. Posting keeps the dialog work on
         // the thread that owns the handler.
         handler.post(new Runnable() {

            @Override
            public final void run() {

               //  Turn off the progress dialog...

               removeDialog(DIALOG_TRACK_INFO_PROGRESS);

               //
               // Use the non-shoutcast form of the shoutcast status
               // if we don't have non-blank metadata.
               //

               boolean haveMeta = false;

               // An identity check: the object returned by TrackInfo2.empty() counts as no
               // metadata. That is what the bad-URL and asset-failure paths pass, and it leaves
               // only the item's title with an empty stream section.
               if (trackInfo != null && trackInfo != TrackInfo2.empty()) {

                  // The platform line separator joins the parts. For example, title "Radio" and
                  // stream song "Tune" become "Radio", two line breaks, then "Tune".
                  String divider = System.getProperty("line.separator");

                  // Title

                  if (trackInfo.getSongTitle().length() > 0) {

                     trackInfoTitle = 
                        item.title + divider + divider + trackInfo.getSongTitle();

                  } 
                  else {

                     trackInfoTitle = item.title;
                  }

                  // Shoutcast information..

                  String statusStr;

                  // Status (Online/Offline)..

                  if (trackInfo.online != 0)
                     statusStr = getString(R.string.metadata_status_online);
                  else
                     statusStr = getString(R.string.metadata_status_offline);

                  // Five lines: online status, current and unique listeners, peak listeners,
                  // maximum listeners and bitrate. Each is a formatted resource string.
                  trackInfoShoutcast =
                     statusStr

                     + divider

                     + getString(R.string.metadata_current_listeners, 
                        trackInfo.currentListeners,
                        trackInfo.uniqueListeners)

                     + divider

                     + getString(R.string.metadata_peak_listeners, 
                        trackInfo.peakListeners)

                     + divider

                     + getString(R.string.metadata_max_listeners, 
                        trackInfo.maxListeners)

                     + divider

                     + getString(R.string.metadata_bitrate, 
                        trackInfo.bitrate);

                  haveMeta = true;
               } 

               // The no-metadata case leaves the stream section empty, so onPrepareDialog hides
               // its heading, line and text.
               if (!haveMeta) {

                  trackInfoTitle = item.title;
                  trackInfoShoutcast = "";
               } 

               // Artist, album and year are always empty here.

               trackInfoArtist = "";
               // These fields are set to empty here, so the artist, album and year sections are
               // hidden in this dialog.
               trackInfoAlbum = "";
               trackInfoYear = "";

               // Description..

               trackInfoDescription = item.description;

               // Position in scrollable content area..

               trackInfoScrollY = 0;

               // We can show the track info dialog..

               showingTrackInfo = true;
               // The first showDialog for this id calls onCreateDialog. Every showDialog then
               // calls onPrepareDialog, which copies the fields above into the views.
               showDialog(DIALOG_TRACK_INFO);

               isDifferentFromLastBadHtml(item.uri);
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
    * In SHUFFLE mode only the accent tint is applied over the current drawable. SEQUENTIAL and any
    * other value restore the shuffle icon with the secondary tint.
    */
   private void updateShuffleIndicator(ShuffleMode shuffleMode) {

      ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);

      if (ib != null) {

         switch (shuffleMode) {

            case SEQUENTIAL:
               ib.setImageDrawable(getResources()
                                .getDrawable(R.drawable.ic_shuffle_black_24dp));
               ib.setColorFilter(secondaryColor,
                  android.graphics.PorterDuff.Mode.SRC_IN);
               break;

            case SHUFFLE:
               ib.setColorFilter(accentColor,
                  PorterDuff.Mode.SRC_IN);
               break;

            default:
               ib.setImageDrawable(getResources()
                                .getDrawable(R.drawable.ic_shuffle_black_24dp));
               ib.setColorFilter(secondaryColor,
                  android.graphics.PorterDuff.Mode.SRC_IN);
               break;
         } 
      } 
   } 

   /**
    * Applies a shuffle mode to our list and to the service's list, updates the indicator, persists
    * the choice and optionally shows a toast.
    */
   private void setShuffleMode(ShuffleMode shuffleMode, String toast) {

      // Alter the playlist..

      if (playlist != null) {

         // Setting SEQUENTIAL only changes the mode. It does not restore a previous order here.
         playlist.shuffleMode = shuffleMode;

         if (shuffleMode == ShuffleMode.SHUFFLE) {

            playlist.shuffle();
         } 
      } 

      // Alter the playlist that the audio service is running (if any)..

      Playlist servicePlaylist = (audioService != null)
                               ? audioService.getPlaylist()
                               : null;

      if (servicePlaylist != null) {

         servicePlaylist.shuffleMode = shuffleMode;

         if (shuffleMode == ShuffleMode.SHUFFLE) {

            // The service list is shuffled only when its order differs from ours. When both fields
            // point to one shared object, which the service connection arranges, it is not
            // shuffled a second time.
            boolean shuffleServicePlaylist = ((playlist != null)
                                              ? (!servicePlaylist.hasSameOrder(playlist))
                                              : true);

            if (shuffleServicePlaylist)
               servicePlaylist.shuffle();
         } 
      }

      // Update the indicators

      updateShuffleIndicator(shuffleMode);

      // Save it for later as well..

      SharedPreferences prefs = getSharedPreferences(
                                   PREFS_NAME,
                                   MODE_PRIVATE
                                );

      // commit() writes synchronously, so getShuffleMode called right after reads the new value.
      if (prefs != null) {

         SharedPreferences.Editor editor = prefs.edit();

         if (editor != null) {

            editor.putString(PREF_PLAYLIST_MODE,
               shuffleMode.name());

            editor.commit();
         } 
      } 

      // Show a toast, if requested..

      if (toast != null && toast.length() > 0)
         showToast(toast);
   } 

   /**
    * OFF and unknown values show the plain repeat icon in the secondary tint. ONE_TRACK shows the
    * repeat-one icon and ALL_TRACKS the plain icon, both in the accent tint.
    */
   private void updateRepeatIndicator(RepeatMode repeatMode) {

      ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);

      if (iv != null) {

         switch (repeatMode) {

            case OFF:
               iv.setImageDrawable(getResources().getDrawable(
                                R.drawable.ic_repeat_black_24dp));
               iv.setColorFilter(secondaryColor,
                  android.graphics.PorterDuff.Mode.SRC_IN);
               break;

            case ONE_TRACK:
               iv.setImageDrawable(getResources().getDrawable(
                                R.drawable.ic_repeat_one_black_24dp));
               iv.setColorFilter(accentColor,
                  android.graphics.PorterDuff.Mode.SRC_IN);
               break;

            case ALL_TRACKS:
               iv.setImageDrawable(getResources().getDrawable(
                                R.drawable.ic_repeat_black_24dp));
               iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               iv.setColorFilter(accentColor,
                  android.graphics.PorterDuff.Mode.SRC_IN);
               break;

            default:
               iv.setImageDrawable(getResources().getDrawable(
                                R.drawable.ic_repeat_black_24dp));
               iv.setColorFilter(secondaryColor,
                  android.graphics.PorterDuff.Mode.SRC_IN);
               break;
         } 
      } 
   } 

   /**
    * Repeat mode reaches the service through its setter, not by editing the service's playlist,
    * and is then saved and shown the same way as shuffle.
    */
   private void setRepeatMode(RepeatMode repeatMode, String toast) {

      // Alter the audio service..

      if (audioService != null) {

         audioService.setRepeatMode(repeatMode);
      } 

      // Alter the playlist..

      if (playlist != null) {

         playlist.repeatMode = repeatMode;
      } 

      updateRepeatIndicator(repeatMode);

      // Save it for later as well..

      SharedPreferences prefs = getSharedPreferences(
                                   PREFS_NAME,
                                   MODE_PRIVATE
                                );

      if (prefs != null) {

         SharedPreferences.Editor editor = prefs.edit();

         if (editor != null) {

            editor.putString(PREF_REPEAT_MODE,
               repeatMode.name());

            editor.commit();
         } 
      } 

      // Show a toast?

      if (toast != null && toast.length() > 0)
         showToast(toast);
   } 

   //
   // Shows a confirmation dialog with the given message and listeners.
   //
   private void showConfirmDialog(
                  String m, 
                  DialogInterface.OnClickListener positive, 
                  DialogInterface.OnCancelListener cancel) {

      // Both the OK and the Cancel buttons use the positive listener, so every caller's listener
      // must switch on which button was pressed. The cancel listener covers back and outside taps.
      AlertDialog.Builder builder
         = new AlertDialog.Builder(this);

      builder.setMessage(m)
             .setPositiveButton(android.R.string.ok, positive)
             .setNegativeButton(android.R.string.cancel, positive)
             .setOnCancelListener(cancel)
             .create().show();
   }

   //
   // Updates the play and pause buttons based on whether
   // the audio is playing, and, if so, this list.
   //
   private void updatePlayPauseButtons(boolean playing) {

      // The pause button shows only when the service is playing and its playlist is ours. For
      // example, if another list is playing, play is shown and pause is hidden here.
      boolean incomingPlayback = playing && isPlayingCurrentPlaylist();

      // Update the Play Button..

      if (playButton == null)
         playButton = (ImageButton) findViewById(R.id.play);

      if (playButton != null) {

         // Hide when playing this list, otherwise show..

         boolean enabled = !incomingPlayback;

         if (!enabled)
            playButton.setVisibility(View.GONE);
         else
            playButton.setVisibility(View.VISIBLE);
      } 

      // Update the Pause Button..

      if (pauseButton == null) {

         pauseButton = (ImageButton) findViewById(R.id.pause);
      } 

      if (pauseButton != null) {

         // Show only while playing this list..

         if (incomingPlayback)
            pauseButton.setVisibility(View.VISIBLE);
         else
            pauseButton.setVisibility(View.GONE);
      } 
   } 

   /**
    * Returns false for a null URL as well as for the remembered one. The live-stream branch of
    * onPrepareDialog then shows empty info without fetching.
    */
   private boolean isDifferentFromLastBadHtml(String url) {

      return (url != null
         && !url.equals(lastBadHtml));
   }

   //
   // Asks the user to allow this app to modify system settings.
   //
   private void requestWriteSettingsPermission(int requestType, int requestCode) { 

      // Stores the pending request and asks the user to open the system write-settings page.
      // onActivityResult resumes with requestStoragePermission if the user granted it.
      pendingRequestType = requestType;
      pendingRequestCode = requestCode;

      showConfirmDialog(
         getString(R.string.write_settings_permission_request),
         new DialogInterface.OnClickListener()  {

            @Override
            public final void onClick(DialogInterface dialog, int which) {

               switch (which) {

                  case DialogInterface.BUTTON_POSITIVE:

                     Intent intent = new Intent(
                        Settings.ACTION_MANAGE_WRITE_SETTINGS
                     );
                     // The settings page is opened for the package named in this URI.
                     intent.setData(
                        Uri.parse("package:com.mivorio.dev662530.app754365")
                     );
                     startActivityForResult(
                        intent,
                        REQUEST_WRITE_PERMISSIONS
                     );
                     break;

                  case DialogInterface.BUTTON_NEGATIVE:
                  default:

                     pendingRequestType = -1;
                     pendingRequestCode = -1;
                     break;
               };
            } 
         }, 
         new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
               pendingRequestType = -1;
               pendingRequestCode = -1;
            } 
         });
   }

   //
   // showToast() can be called multiple times without having
   // to worry about creating the toast.
   //
   private void showToast(String message) {

      // One Toast is reused, so quick successive messages replace the text shown, not queue up.
      // Empty or null messages show nothing.
      if (message != null && message.length() > 0) {

         // Create the toast if needed

         if (toast == null)
            toast = Toast.makeText(Audio271968.this, "", Toast.LENGTH_SHORT);

         // Display the toast

         if (toast != null) {

            toast.setText(message);
            toast.show();
         } 
      } 
   } 

   //
   // Applies the given color (or one derived from the toolbar theme when -1)
   // to the player controls.
   //
   private void applyThemeColors(int playlistBackgroundColor) {

      // 0xFFFFFFFF, which is -1 as an int, is the sentinel for deriving the accent from the
      // toolbar theme's text colour. onCreate passes it. Any other value, such as a swatch title
      // colour, is used as the accent directly.
      if (playlistBackgroundColor == 0xFFFFFFFF) {

         int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

         if (themeId != 0) {

            Context toolbarTheme = ThemeUtils.getThemedContext(this, themeId);

            accentColor = ThemeUtils.getTextColor(toolbarTheme);
         }
      } 
      else {

         accentColor = playlistBackgroundColor;
      }

      // The secondary colour defaults to the accent and is dimmed only when a toolbar theme
      // resolves.
      secondaryColor = accentColor;

      int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

      if (themeId != 0) {

         Context baseTheme = ThemeUtils.getThemedContext(this, themeId);

         secondaryColor = ThemeUtils.getSecondaryTextColor(baseTheme, accentColor);
      }

      ImageView iv;

      // Each view is looked up afresh and may be missing from the layout, so each tint is guarded.
      iv = (ImageView) findViewById(R.id.play);

      if (iv != null)
         iv.setColorFilter(accentColor,
            android.graphics.PorterDuff.Mode.SRC_IN);

      iv = (ImageView) findViewById(R.id.pause);

      if (iv != null)
         iv.setColorFilter(accentColor,
            android.graphics.PorterDuff.Mode.SRC_IN);

      // Title and time views..

      TextView tv;

      tv = (TextView) findViewById(R.id.track_title);

      if (tv != null)
         tv.setTextColor(accentColor);

      tv = (TextView) findViewById(R.id.time_current);

      if (tv != null)
         tv.setTextColor(accentColor);

      // ImageButtons..

      iv = (ImageView) findViewById(R.id.prev);

      if (iv != null)
         iv.setColorFilter(accentColor,
            android.graphics.PorterDuff.Mode.SRC_IN);

      iv = (ImageView) findViewById(R.id.next);

      if (iv != null)
         iv.setColorFilter(accentColor,
            android.graphics.PorterDuff.Mode.SRC_IN);

      iv = (ImageView) findViewById(R.id.indicator_shuffle);

      if (iv != null)
         iv.setColorFilter(secondaryColor,
            android.graphics.PorterDuff.Mode.SRC_IN);

      iv = (ImageView) findViewById(R.id.indicator_repeat);

      if (iv != null)
         iv.setColorFilter(secondaryColor,
            android.graphics.PorterDuff.Mode.SRC_IN);

      tv = (TextView) findViewById(R.id.time_total);

      if (tv != null)
         tv.setTextColor(accentColor);  
   } 

   //
   // This sets our ringtone, or alarm ringtone, or notification sound.
   //
   private void setRingtone(int index, int ringtoneType) {

      // Get the state of the external storage..

      String state = Environment.getExternalStorageState();

      // If it's mounted..

      if (Environment.MEDIA_MOUNTED.equals(state)) {

         // Get the current playlist..

         if (playlist != null) {

            // An out-of-range index gives a null item and the could-not-get-item toast, not an
            // exception.
            AudioItem item = (playlist.isValidIndex(index)) 
                           ? playlist.getItem(index)
                           : null;

            if (item != null) {

               // Live streams cannot become ringtones, notification sounds or alarms. The message
               // names the refused sound type.
               if (item.type.isLive()) {

                  String message = getString(
                     R.string.unable_to_set_live_stream,
                     getRingtoneTypeName(ringtoneType)
                  );

                  Toast.makeText(this, message, Toast.LENGTH_LONG).show();
               } 
               else {

                  // Are we on a phone ?

                  if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {

                     Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                  } 
                  else {

                     // The actual work runs in SetRingtoneService, which receives the item, the
                     // playlist folder used for asset paths, and the RingtoneManager type.
                     Intent intent = new Intent(this, SetRingtoneService.class);

                     intent.putExtra(
                        "com.mivorio.dev662530.app754365.SetRingtoneService.AUDIO_ITEM",
                        item
                     );

                     intent.putExtra(
                        "com.mivorio.dev662530.app754365.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder
                     );

                     intent.putExtra(
                        "com.mivorio.dev662530.app754365.SetRingtoneService.RINGTONE_TYPE",
                        ringtoneType
                     );

                     startService(intent);
                  } 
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

         // Get the string for the ringtone type..

         String message = getString(R.string.unable_to_set_no_external_storage,
                              getRingtoneTypeName(ringtoneType));

         // Show the toast..

         Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      } 
   } 

   //
   // Sets the total time to play.
   //
   private void setTotalTime(String timeWords) {

      // Get a reference to the total time view (if needed)..

      if (totalTimeView == null) {

         totalTimeView = (TextView) findViewById(R.id.time_total);
      } 

      // Update the total time..

      if (totalTimeView != null) {

         totalTimeView.setText(timeWords);
      } 
   } 

   //
   // Plays the track at the given index.
   //
   private void playTrackAt(int index) {

      // Set the current index in the playlist.

      if (playlist != null) {

         // Marks the index as current, looks the item up through the adapter, gives the service
         // our playlist, and sends a play intent carrying the index. If the service is not bound
         // yet, the same intent is also used to bind it.
         playlist.setCurrentIndex(index);
      } 

      // Assumes the RecyclerView found in onCreate exists. A missing adapter or an invalid index
      // makes the call do nothing past setCurrentIndex.
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

      AudioItem trackItem = (adapter != null)
                          ? adapter.getItem(index)
                          : null;

      if (trackItem != null) {

         if (audioService != null) {

            // Set the playlist & index in the service..

            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // Start playing..

            Intent intent = new Intent(
               audioService.getPlayAction(),
               null, 
               this, 
               audioService.getClass()
            );

            intent.putExtra(
               "com.mivorio.dev662530.app754365.extra.TRACK_INDEX",
               index
            );

            startService(intent);

            // Dropping the cached title view makes the next updateProgressUi reload the
            // now-playing text.
            titleView = null;

            // If not bound yet, bind the service..

            if (!audioServiceBound) {

               // Marked before bindService so that onStart does not bind again while this
               // connection is pending.
               bindAudioRequested = true;
               bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } 
            else {

               // Update the UI

               updateProgressUi();
            } 
         } 
      } 
   } 

   //
   // Sets the current playing time (Text format).
   //
   private void setCurrentTime(String timeWords) {

      // Get a reference to the current time view if needed...

      if (currentTimeView == null) {

         currentTimeView = (TextView) findViewById(R.id.time_current);
      } 

      if (currentTimeView != null) {

         currentTimeView.setText(timeWords);
      }
   }

   //
   // Builds the analytics event name.
   //
   static private String getAnalyticsEventName() {

      // Yields "audio_event".
      return ("Audio".toLowerCase() + "_event");
   }

   /**
    * Only the three RingtoneManager types used in this class are accepted. Any other value throws
    * IllegalArgumentException.
    */
   private String getRingtoneTypeName(int ringtoneType) {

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

   //
   // Shows the given text as the track title.
   //
   private void setTrackTitle(String title) {

      // Stored even when no title view is found, so it can be saved and restored with the bundle.
      statusText = title;

      if (titleView == null) {

         titleView = (TextView) findViewById(R.id.track_title);
      } 

      if (titleView != null) {

         titleView.setText(title);
      } 
   }

   /**
    * Rebuilds the playlist through the playlist manager. It hands over an empty playlist that has
    * our key and modes, plus the ids of the resource arrays. The expanded list arrives in a
    * PLAYLIST_EXPANDED broadcast, and the refresh progress stays visible until that broadcast or
    * an ERROR_EXPANDING error hides it.
    */
   private void expandPlaylist() {

      // Ask the playlist manager to expand the playlist..

      Intent intent = new Intent(
         "com.mivorio.dev662530.app754365.Audio271968.PlaylistManager.action.EXPAND",
         null,
         getApplicationContext(),
         Audio271968_PlaylistManager.class
      );

      // Set the playlist expander parameters...

      PlaylistExpander expander = new PlaylistExpander(this);

      // The same key as the playlist built from resources in onCreate.
      expander.key = "Audio271968" + '/' + "playlist_754365_662530_271968";
      expander.source = PlaylistSource.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode  = getRepeatMode();
      expander.className  = this.getClass().getName();

      Playlist incompletePlaylist = expander.build();

      // The playlist is handed over statically, not in the intent.

      Audio271968_PlaylistManager.setCurrentPlaylist(incompletePlaylist);

      // Pass in the needed resource ids..

      intent.putExtra(
         "com.mivorio.dev662530.app754365.PlaylistManager.extra.FILES_RES_ID",
         R.array.Audio271968_track_files
      );

      intent.putExtra(
         "com.mivorio.dev662530.app754365.PlaylistManager.extra.TITLES_RES_ID",
         R.array.Audio271968_track_titles
      );

      intent.putExtra(
         "com.mivorio.dev662530.app754365.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
         R.array.Audio271968_track_descriptions
      );

      // The four resource arrays are the ones onCreate uses for the non-expandable path, so both
      // paths describe the same tracks.
      intent.putExtra(
         "com.mivorio.dev662530.app754365.PlaylistManager.extra.TRACK_TYPES_RES_ID",
         R.array.Audio271968_track_types
      );

      // Output filename..

      intent.putExtra(
         "com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME",
         "Audio271968_playlist.json"
      );

      // We want the service to save the expanded playlist..

      intent.putExtra(
         "com.mivorio.dev662530.app754365.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
         true
      );

      // Send the intent...

      startService(intent);

      // Show progress..

      showRefreshAction();
   }

   //
   // Creates the recyclerView's adapter if needed, or gives it the playlist.
   //
   private void refreshPlaylistView() {

      // Stop if no view..

      if (recyclerView == null)
         return;
      
      // The adapter has not yet been created..
      
      if (recyclerView.getAdapter() == null) {
         
         // The activity serves as the context and as both adapter listeners.
         recyclerView.setAdapter(
            new PlaylistAdapter(
               this,
               this,
               this,
               playlist,
               R.layout.audio_list_row_audio271968
            )
         );
         
         // The adapter has already been created...
         
      } 
      else {
         
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         
         if (adapter != null) {
            
            adapter.setPlaylist(playlist);
         }
      }
      
      // Activity-private preferences, written by saveListPosition when the activity pauses or
      // before a refresh.
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      
      if (prefs != null) {
         
         int newIndex = prefs.getInt("listIndex", 0);

         if (layoutManager != null)
            layoutManager.scrollToPosition(newIndex);
      } 

      // Are we waiting for the playlist, if so, and if the service is
      // not running anything, play what we just refreshed the list
      // with.

      if (pendingRefresh && playlist != null && audioService != null) {

         Playlist audioServicePlaylist = audioService.getPlaylist();

         boolean sameAsServicePlaylist = playlist.isSamePlaylist(audioServicePlaylist);

         // && binds before ||, so this means stopped, or paused on a different list. For example,
         // a list paused on the same playlist keeps its place, and one paused on another list is
         // replaced by ours.
         boolean doPlayRefresh = audioService.isStopped()
                              ||
                                audioService.isPaused() 
                                && !sameAsServicePlaylist;

         if (doPlayRefresh) {

            playTrackAt(0);
         } 

         // Cleared even when nothing was played, so a refresh is served at most once.
         pendingRefresh = false;
      } 
   }

   /**
    * The preferences win. With preferences available, the result is the stored name or SEQUENTIAL,
    * so the playlist and service fallbacks apply only when getSharedPreferences returns null. An
    * unknown stored name makes valueOf throw IllegalArgumentException.
    */
   private ShuffleMode getShuffleMode() {

      ShuffleMode shuffleMode = null;

      SharedPreferences prefs = getSharedPreferences(
                                   PREFS_NAME, MODE_PRIVATE
                                );
      if (prefs != null) {

         String modeStr = prefs.getString(
                             PREF_PLAYLIST_MODE, 
                             ShuffleMode.SEQUENTIAL.name()
                          );

         shuffleMode = ShuffleMode.valueOf(modeStr);
      } 

      // Note that our preferences take priority over the
      // settings for the playlist..

      if (shuffleMode == null) {

         if (playlist != null) {

            shuffleMode = playlist.shuffleMode;

         } else if (audioService != null) {

            shuffleMode = audioService.getShuffleMode();
         } else {

            shuffleMode = ShuffleMode.SEQUENTIAL;
         }
      } 

      return shuffleMode;
   } 

   /**
    * Same precedence as getShuffleMode: a stored name or OFF from the preferences, with the
    * playlist and service consulted only when there are no preferences.
    */
   private RepeatMode getRepeatMode() {

      RepeatMode repeatMode = null;

      SharedPreferences prefs = getSharedPreferences(
                                   PREFS_NAME, MODE_PRIVATE
                                );
      if (prefs != null) {

         String modeStr = prefs.getString(
                             PREF_REPEAT_MODE, 
                             RepeatMode.OFF.name()
                          );

         repeatMode = RepeatMode.valueOf(modeStr);
      } 

      // Note that our preferences take priority over the
      // settings for the playlist..

      if (repeatMode == null) {

         if (playlist != null) {

            repeatMode = playlist.repeatMode;

         } else if (audioService != null) {

            repeatMode = audioService.getRepeatMode();
         } else {

            repeatMode = RepeatMode.OFF;
         }
      } 

      return repeatMode;
   } 


   //
   // Saves the list position and the player state.
   //
   private void saveListPosition() {

      // Stores the first fully visible row, using 0 when none is fully visible, together with the
      // playlist's playback state and current index. refreshPlaylistView scrolls back to the row.
      if (layoutManager != null) {

         int index = layoutManager.findFirstCompletelyVisibleItemPosition();

         if (index == RecyclerView.NO_POSITION)
            index = 0;

         SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

         if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();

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

   //
   // This is true when the audio service is "around" and we
   // are also active with the current playlist.
   //
   private boolean isPlayingCurrentPlaylist() {

      // True only when the service exists and its playlist is the same playlist as ours. Button
      // visibility, seeking, broadcasts and the previous and next buttons all depend on it.
      return (audioService != null)
             &&
             (playlist != null)
             &&
             (playlist.isSamePlaylist(audioService.getPlaylist()));
   }

   private boolean canWriteSettings() {

      boolean canWrite = true;

      // Before API 23 there is no write-settings permission, so writing is treated as allowed.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

         canWrite = Settings.System.canWrite(this);
      } 

      return canWrite;
   } 

   private boolean hasTelephony() {

      TelephonyManager tm = (TelephonyManager)
                              getSystemService(Context.TELEPHONY_SERVICE);

      // A missing TelephonyManager counts as having telephony. Only an explicit PHONE_TYPE_NONE
      // blocks ringtones.
      return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
   } 

   /**
    * When the menu item exists, its action view is expanded to show progress. Otherwise the
    * request is remembered, and onCreateOptionsMenu calls this again once the item exists.
    */
   private void showRefreshAction() {

      if (refreshMenuItem != null) {

         MenuItemCompat.expandActionView(refreshMenuItem);

         progressRunning = false;

      } else {

         // Progress will start when the action is ready and available..

         progressRunning = true;
      } 
   } 

   /**
    * Also clears the remembered request, so a menu built later shows no progress.
    */
   private void hideRefreshAction() {

      if (refreshMenuItem != null) {

         MenuItemCompat.collapseActionView(refreshMenuItem);
      } 

      progressRunning = false;
   } 

   //
   // Updates the seek bar, times and buttons.
   //
   private void updateProgressUi() {

      // Update the progress bar.

      seekBar = (SeekBar) findViewById(R.id.seekbar);

      if (seekBar != null) {

         // Turn on the progress bar if we're playing the current playlist ...

         if (audioService != null && isPlayingCurrentPlaylist()) {

            seekBar.setEnabled(true);

            // The maximum is set to the duration before the progress, so a position within the
            // track is not cut short by an older maximum.
            if (audioService.hasTrack()) {

               // Update the progress bar max and progress..

               seekBar.setMax(audioService.getDuration());

               // Ensure the title is displaying properly..

               if (titleView == null)
                  setTrackTitle(audioService.getNowPlayingText());

               // If we have a valid position, show it, otherwise, 0..

               int currentPosition = audioService.getPosition();

               // -1 means the service has no position yet, so the bar and the text fall back to
               // zero.
               if (currentPosition != -1) {
                  seekBar.setProgress(currentPosition); 
                  setCurrentTime(TimeFormatter.format(currentPosition));
               } 

               // No current position yet, use 0..

               else {
                  seekBar.setProgress(0);
                  setCurrentTime("0:00");
               } 

               // There is a duration, show it, otherwise, 0..

               int duration = audioService.getDuration();

               // A duration of -1 is shown as 0:00.
               if (duration != -1) {
                  setTotalTime(TimeFormatter.format(duration));
               } 

               // No total time yet, use 0..

               else {
                  setTotalTime("0:00");
               } 

               // If we are playing, keep updating the progress until stopped, otherwise
               // no further progress updates..

               if (audioService.isPlaying()) {
                  // Starts the progressUpdater chain, which keeps going only while playing.
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }

            // There is no current track..

            else {
               
               seekBar.setProgress(0);
            } 

            // User can change the progress of the seekbar..

            seekBar.setOnSeekBarChangeListener(
               new SeekBar.OnSeekBarChangeListener() {

                  @Override
                  public final void onProgressChanged(SeekBar seekBar,
                     int progress, boolean fromUser) {

                     if (fromUser && audioService != null) {

                        // The seek goes to the service only while our list is playing, but the
                        // time text follows the thumb either way.
                        if (isPlayingCurrentPlaylist()) {
                           audioService.seekTo(progress);
                        } 

                        setCurrentTime(TimeFormatter.format(progress));
                     } 
                  } 

                  @Override
                  public final void onStartTrackingTouch(SeekBar seekBar) {} 

                  @Override
                  public final void onStopTrackingTouch(SeekBar seekBar) {} 
               }
            );

            // Update the states of the play/pause buttons appropriately..

            updatePlayPauseButtons( audioService.isPlaying() );
         }

         // Another playlist is playing, no seeking..

         else {
            // The play and pause buttons are left unchanged in this branch.
            seekBar.setEnabled(false);
         }
      }
   }

   /**
    * The playlist goes to the manager through the static setter, and the intent carries only the
    * file name.
    */
   private void savePlaylist() {

      Intent intent = new Intent(
         "com.mivorio.dev662530.app754365.Audio271968.PlaylistManager.action.SAVE",
         null,
         this,
         Audio271968_PlaylistManager.class
      );

      intent.putExtra(
         "com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME",
         "Audio271968_playlist.json"
      );

      // The playlist is handed over statically, not in the intent.

      Audio271968_PlaylistManager.setCurrentPlaylist(playlist);

      // Start the service..

      startService(intent);
   }

   //
   // Gives the service the new playlist, keeping the track the service
   // is currently on when it is in the new playlist.
   //
   private void updateServicePlaylist(Playlist newPlaylist) {

      // Hands newPlaylist to the service. If the service's list differs from the current field,
      // the new list must be the same playlist, or the method returns and leaves the service
      // alone. The service's current index is kept when its item still matches the service's
      // current item. Otherwise the item is searched for in the new list, first by item and then
      // by URI. The service's playback state is copied over before the handover.
      if (audioService != null && newPlaylist != null) {

         Playlist audioServicePlaylist = audioService.getPlaylist();

         if (audioServicePlaylist != null) {

            Playlist.validate();

            if (!audioServicePlaylist.matches(playlist)) {

               if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                  // A different playlist is playing, so the service keeps it untouched.
                  return;
               }

               int serviceIndex = audioServicePlaylist.getCurrentIndex();

               if (serviceIndex == -1
                  || !AudioItem.areSame(audioServicePlaylist.getItem(serviceIndex),
                        audioService.getCurrentItem())) {

                  AudioItem currentItem = audioService.getCurrentItem();

                  if (currentItem != null) {

                     // For example, if the service plays an item at index 3 that now sits at index
                     // 5 of the new list, the index becomes 5. If it is missing from the list, the
                     // index stays -1 and no current index is set.
                     serviceIndex = newPlaylist.indexOf(currentItem);

                     if (serviceIndex == -1) {
                        serviceIndex = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  } 
                  else {
                     serviceIndex = -1;
                  } 
               } 

               if (newPlaylist.isValidIndex(serviceIndex)) {

                  newPlaylist.setCurrentIndex(serviceIndex);
               } 
            } 

            // Copied only when the service had a list, so the adopted list shows the same play or
            // pause state.
            newPlaylist.playbackState = audioService.getPlaybackState();
         }

         // startIndex is reset as on every other handover in this class.
         audioService.setPlaylist(newPlaylist);
         audioService.startIndex = 0;
      }
   }

   @Override
   public final void onTrackClick(int trackIndex) {

      // Negative indexes from the adapter are ignored.
      if (trackIndex >= 0) {
         playTrackAt(trackIndex); 
         getAnalyticsEventName();
         getActivityTitleForAnalytics();
      }
   }

   @Override
   public final void onCreateTrackContextMenu(
      ContextMenu menu,
      int trackIndex) {

      if (playlist != null) {

         // Invalid indexes add nothing to the menu. A null item still gets the generic header and
         // the sound options, but no track info entry.
         if (playlist.isValidIndex(trackIndex)) {

            AudioItem trackItem = playlist.getItem(trackIndex);

            if (trackItem != null) {

               // Header title..

               menu.setHeaderTitle(trackItem.title);

               // Track Info..
               
               menu.add(
                  GROUP_TRACK_INFO,
                  trackIndex, 
                  0,
                  R.string.audio_context_menu_track_info
             );

            } else { 

               menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone..

            if (ringtoneAllowed && hasTelephony()) {

               menu.add(GROUP_RINGTONE,
                  trackIndex, 0, R.string.audio_context_menu_ringtone); 
            }

            // Notification Sound...

            if (notificationAllowed) {

               menu.add(GROUP_NOTIFICATION_SOUND,
                  trackIndex, 0, R.string.audio_context_menu_notification_sound); 
            }

            // Alarm Sound...

            if (alarmAllowed) {

               menu.add(GROUP_ALARM_SOUND,
                  trackIndex, 0, R.string.audio_context_menu_alarm_sound); 
            }

            // Share...

            if (shareAllowed) {

               menu.add(GROUP_SHARE, 
                  trackIndex, 0, R.string.audio_context_menu_share); 
            }
         }
      }
   }

   @Override
   protected String getActivityTitleForAnalytics() {

      return getString(R.string.Audio271968_activity_title);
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

      return getResources().getStringArray(
                                R.array.activity_000_classes
                           );
   }

   @Override
   protected boolean isDetailActivity() {

      return false;
   }

   @Override
   protected boolean isParentReachable() {

      // Reachability is decided by the shared helper for the "material" parent.
      return (activityHelper.isReachable(this,
                                       "material"));
   }

   @Override
   protected boolean isToolbarEnabled() {

      return true;
   } 

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {

      // The write-settings screen has closed. Only if writing is now allowed does the flow move on
      // to the storage permission with the stored type and track.
      if (requestCode == REQUEST_WRITE_PERMISSIONS) {

         if (canWriteSettings()) {

            // Continue with the pending request, if any..

            if (pendingRequestType != -1 && pendingRequestCode != -1) {

               requestStoragePermission(pendingRequestType, pendingRequestCode);
            } 
         } 
         else {

            // The user didn't grant permissions.. 

            pendingRequestType = -1;
            pendingRequestCode = -1;
         } 
      } 

      super.onActivityResult(requestCode, resultCode, data);
   } 

   @Override
   public void onBackPressed() {

      super.onBackPressed();
   } 

   @Override
   public void onClick(View view) {

      if (view != null) {

         // Dispatches on the id of the clicked control. Clicks on other views do nothing.
         int resourceId = view.getId();

         // Play Button
         if (resourceId == R.id.play) {

            // Give the service our playlist and start playing from the current track..

            if (audioService != null) {

               // Set the playlist and index

               audioService.setPlaylist(playlist); 
               // Playback resumes at our playlist's current index, or at 0 with no playlist, and
               // sends player type 0 in the intent.
               audioService.startIndex = 0;

               // Start playing..

               Intent intent = new Intent(
                  audioService.getPlayAction(),
                  null,
                  this,
                  audioService.getClass()
               );

               intent.putExtra(
                  "com.mivorio.dev662530.app754365.extra.TRACK_INDEX",
                  (playlist != null) ? playlist.getCurrentIndex() : 0
               );

               intent.putExtra(
                  "com.mivorio.dev662530.app754365.extra.PLAYER_TYPE",
                  0
               );

               startService(intent);

               // Track when they use the play button..

               getAnalyticsEventName();
               getActivityTitleForAnalytics();
            } 

         // Pause Button

         } else if (resourceId == R.id.pause) { 

            if (audioService != null) {

               Intent intent = new Intent(
                  audioService.getPauseAction(),
                  null,
                  this,
                  audioService.getClass()
               );

               startService(intent);
            } 

         // Stop Button
         } 
         else if (resourceId == R.id.stop) { 

            if (audioService != null) {

               Intent intent = new Intent(
                  audioService.getStopAction(),
                  null,
                  this,
                  audioService.getClass()
               );

               startService(intent);
            } 

         // Prev Button
         } 
         else if (resourceId == R.id.prev) { 

            // While our list is playing, the service moves to the previous track. Otherwise only
            // the selection in our list moves back and the rows are redrawn, with no playback
            // started.
            if (isPlayingCurrentPlaylist()) {

               // Just Play Prev..

               Intent intent = new Intent(
                  audioService.getPreviousAction(),
                  null,
                  this,
                  audioService.getClass()
               );

               startService(intent);

            } 
            else {

               if (playlist != null) {

                  playlist.previous();

                  // Repaint..

                  RecyclerView.Adapter adapter = recyclerView.getAdapter();

                  if (adapter != null)
                     adapter.notifyDataSetChanged();

               } 
               else {

                  // No playlist yet.. 

                  Toast.makeText(
                     this,
                     R.string.error_no_playlist,
                     Toast.LENGTH_LONG
                  ).show();
               } 
            } 

         // Next Button
         } 
         else if (resourceId == R.id.next) { 

            // If user presses next button while playing current playlist..

            if (isPlayingCurrentPlaylist()) {

               // Just Play Next..

               Intent intent = new Intent(
                  audioService.getNextAction(),
                  null, 
                  this, 
                  audioService.getClass()
               );

               startService(intent);

            } 
            else {

               if (playlist != null) {

                  // Same as previous: without our list playing, next only advances the local
                  // selection, as a MANUAL advance.
                  playlist.advance(AdvanceReason.MANUAL);

                  // Repaint..

                  RecyclerView.Adapter adapter = recyclerView.getAdapter();

                  if (adapter != null)
                     adapter.notifyDataSetChanged();

               } 
               else {

                  // No playlist yet.. 

                  Toast.makeText(
                     this,
                     R.string.error_no_playlist,
                     Toast.LENGTH_LONG
                  ).show();
               } 
            } 

         // Shuffle Indicator
         } 
         else if (resourceId == R.id.indicator_shuffle) { 

            // Any mode other than SEQUENTIAL counts as on, so a click turns shuffle off.
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {

               setShuffleMode(
                  ShuffleMode.SHUFFLE,
                  getString(R.string.audio_shuffle_is_on)
               );
            } 
            else {

               setShuffleMode(
                  ShuffleMode.SEQUENTIAL,
                  getString(R.string.audio_shuffle_is_off)
               );
            } 

         // Repeat Indicator
         }
         else if (resourceId == R.id.indicator_repeat) { 

            // Each click moves through OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode) {

            case OFF:
               setRepeatMode(
                  RepeatMode.ONE_TRACK,
                  getString(R.string.repeating_current_song)
               );
               break;

            case ONE_TRACK:
               setRepeatMode(
                  RepeatMode.ALL_TRACKS,
                  getString(R.string.repeating_all_songs)
               );
               break;

            case ALL_TRACKS:
               setRepeatMode(
                  RepeatMode.OFF,
                  getString(R.string.repeat_is_off)
               );
               break;

            default:
               break;
            } 
         } 
      } 
   } 

   @Override
   public boolean onContextItemSelected(MenuItem item) {

      boolean handled = false;

      // The item id is the track index set by onCreateTrackContextMenu. An id of -1 is left to the
      // superclass.
      int trackIndex = item.getItemId();

      if (trackIndex != -1) {
         
         switch (item.getGroupId()) {

         case GROUP_RINGTONE:

            // Setting a sound is a chain: write-settings access first if missing, then storage
            // permission, then setRingtone. Each step resumes the next with the stored type and
            // track.
            if (ringtoneAllowed) {

               if (canWriteSettings()) {
                  requestStoragePermission(REQUEST_RINGTONE_PERMISSIONS, trackIndex);
               } 
               else {
                  requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSIONS, trackIndex);
               } 
            } 

            handled = true;
            break;

         case GROUP_NOTIFICATION_SOUND:

            if (notificationAllowed) {

               if (canWriteSettings()) {
                  requestStoragePermission(REQUEST_NOTIFICATION_PERMISSIONS, trackIndex);
               } 
               else {
                  requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSIONS, trackIndex);
               } 
            } 

            handled = true;
            break;

         case GROUP_ALARM_SOUND:

            if (alarmAllowed) {

               if (canWriteSettings()) {
                  requestStoragePermission(REQUEST_ALARM_PERMISSIONS, trackIndex);
               } 
               else {
                  requestWriteSettingsPermission(REQUEST_ALARM_PERMISSIONS, trackIndex);
               } 
            } 

            handled = true;
            break;

         case GROUP_SHARE: {

            if (shareAllowed) {

               Intent intent = null;

               if (playlist != null) {

                  AudioItem trackItem = 
                        playlist.getItem(trackIndex);

                  if (trackItem != null) {

                     // The label is never empty here because buildTrackLabel always formats
                     // listening_to. The fallback uses statusCode resolved to a name.
                     String notletter = buildTrackLabel(trackItem);
                     
                     if (notletter.length( ) == 0) {

                        notletter = getString(
                                                R.string.listening_to,
                                                ActivityIdResolver.resolve(this, statusCode)
                                             );
                     }

                     intent = new Intent(Intent.ACTION_SEND);
                     
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, notletter);

                  } 
                  else {

                     Toast.makeText(this, 
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                  } 
               } 
               else {

                  Toast.makeText(this, 
                     R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               } 

               if (intent != null) {

                  startActivity(intent);
               } 
            } 

            handled = true;
            break;
         } 

         case GROUP_TRACK_INFO: {

            if (playlist != null) {

               AudioItem trackItem = playlist.getItem(trackIndex);

               if (trackItem != null) {

                  trackItem.type.isLive();

                  // Only the item is recorded here. Showing the progress dialog makes
                  // onPrepareDialog start the actual fetch.
                  pendingTrackInfoItem = trackItem;

                  showDialog(DIALOG_TRACK_INFO_PROGRESS);
               } 
            } 

            handled = true;
            break;
         } 

         case GROUP_DOWNLOAD_AND_PLAY: {

            if (playlist != null) {

               AudioItem trackItem = playlist.getItem(trackIndex);

               // Only downloadable items that are not live can be downloaded. The bound service is
               // called directly, and without it an intent with AUTOPLAY true starts the cache
               // service.
               if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLive()) {

                  if (audioCacheService != null) {
                     audioCacheService.download(trackItem.uri, false, true);
                  } 
                  else {

                     Intent cacheIntent = new Intent(
                        "com.mivorio.dev662530.app754365.AudioCache.action.DOWNLOAD",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class
                     );

                     cacheIntent.putExtra(
                        "com.mivorio.dev662530.app754365.extra.FROM_URI",
                        trackItem.uri);

                     cacheIntent.putExtra(
                        "com.mivorio.dev662530.app754365.extra.AUTOPLAY",
                        true);

                     startService(cacheIntent);
                  } 

                  getAnalyticsEventName();
                  getActivityTitleForAnalytics();
               } 
            } 

            handled = true;
            break;
         } 

         case GROUP_DOWNLOAD: {

            if (playlist != null) {

               AudioItem trackItem = playlist.getItem(trackIndex);

               if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLive()) {

                  if (audioCacheService != null) {
                     // This is the same path as download-and-play, except that the last direct
                     // argument and the AUTOPLAY extra are false.
                     audioCacheService.download(trackItem.uri, false, false);
                  } 
                  else {

                     Intent cacheIntent = new Intent(
                        "com.mivorio.dev662530.app754365.AudioCache.action.DOWNLOAD", 
                        null, getApplicationContext(), AudioCacheService.class);

                     cacheIntent.putExtra("com.mivorio.dev662530.app754365.extra.FROM_URI", trackItem.uri);
                     cacheIntent.putExtra("com.mivorio.dev662530.app754365.extra.AUTOPLAY", false);

                     startService(cacheIntent);
                  } 
               } 
            } 

            handled = true;
            break;
         } 

         case GROUP_CANCEL_DOWNLOAD: {

            // Cancelling works only through a bound cache service. There is no intent fallback.
            if (playlist != null && audioCacheService != null) {

               AudioItem trackItem = playlist.getItem(trackIndex);

               if (trackItem != null) {

                  audioCacheService.cancelDownload(trackItem.uri);
               } 
            } 

            handled = true;
            break;
         } 

         case GROUP_PLAY_TRACK:

            playTrackAt(trackIndex);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

         case GROUP_RESUME_TRACK:

            playTrackAt(trackIndex);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

         case GROUP_PAUSE_TRACK:

            // Pause and stop act only when our list is playing and the chosen row is its current
            // track. Otherwise the item counts as handled and nothing happens.
            if (audioService != null && 
               isPlayingCurrentPlaylist() && playlist.isCurrentIndex(trackIndex)) {

               audioService.startIndex = 0;
               audioService.setAutoPlay(false);

               Intent pauseIntent = new Intent(
                  audioService.getPauseAction(),
                  null, 
                  this,
                  audioService.getClass()
               );

               startService(pauseIntent);
            } 

            handled = true;
            break;

         case GROUP_STOP_TRACK:

            if (audioService != null && isPlayingCurrentPlaylist() && playlist.isCurrentIndex(trackIndex)) {

               audioService.startIndex = 0;
               audioService.setAutoPlay(false);

               Intent stopIntent = new Intent(audioService.getStopAction(),
                  null, this, audioService.getClass());

               startService(stopIntent);
            } 

            handled = true;
            break;

         case GROUP_RESET_POSITION: {

            if (audioService != null && playlist != null) {

               boolean changed;

               // For the current track of our playing list, the service seeks to 0 and the cached
               // progress is zeroed. For other tracks, only the cached progress is zeroed, which
               // needs the cache service. Rows are redrawn only if something changed.
               if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(trackIndex)) {

                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  audioService.seekTo(0);

                  if (audioCacheService != null)
                     audioCacheService.setProgress(playlist.getUri(trackIndex), 0);

                  changed = true;
               } 

               else if (audioCacheService != null) {

                  audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                  changed = true;
               } 

               else {
                  changed = false;
               }

               if (changed) {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();

                  if (adapter != null)
                     adapter.notifyDataSetChanged();
               } 
            }

            handled = true;
            break;
         } 

         case GROUP_DELETE_CACHED_TRACK:

            // Deletion goes to the bound cache service or, if it is not bound, to a DELETE intent.
            if (playlist != null) {

               AudioItem trackItem = playlist.getItem(trackIndex);

               if (trackItem != null) {

                  if (audioCacheService != null) {

                     audioCacheService.deleteCachedFile(trackItem.uri);
                  } 
                  else {

                     Intent cacheIntent = new Intent(
                        "com.mivorio.dev662530.app754365.AudioCache.action.DELETE",
                        null, getApplicationContext(), AudioCacheService.class);

                     cacheIntent.putExtra("com.mivorio.dev662530.app754365.extra.FROM_URI", trackItem.uri);

                     startService(cacheIntent);
                  } 
               } 
            } 

            handled = true;
            break;

         default:
            // Unknown groups are passed on to the superclass, as is an id of -1.
            handled = super.onContextItemSelected(item);
            break;
         } 
      } 
      else {

         handled = super.onContextItemSelected(item);
      } 

      return handled;
   } 


   @Override
   public void onCreate(Bundle savedInstanceState) {

      // The base class sets the content view before this code looks up the controls.
      super.onCreate(savedInstanceState);

      setToolbarTitle(R.string.Audio271968_activity_title);

      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

      if (stub != null) {

         // The music controls are inflated into the stub. If inflation yields nothing, the stub is
         // hidden.
         stub.setLayoutResource(R.layout.music_controls);
         // With View.NO_ID the inflated root keeps the id from its own layout instead of
         // taking a new one.
         stub.setInflatedId(View.NO_ID);

         if (stub.inflate() == null) 
            stub.setVisibility(View.GONE);
      } 

      // Play And Pause buttons

      if (playButton == null)
         playButton = (ImageButton) findViewById(R.id.play);

      if (playButton != null)
         playButton.setOnClickListener(this);

      if (pauseButton == null)
         pauseButton = (ImageButton) findViewById(R.id.pause);

      if (pauseButton != null)
         pauseButton.setOnClickListener(this);

      // Scan Buttons

      ImageButton rewindButton;

      rewindButton = (ImageButton) findViewById(R.id.prev);

      if (rewindButton != null)
         rewindButton.setOnClickListener(this);

      ImageButton forwardButton;

      forwardButton = (ImageButton) findViewById(R.id.next);

      if (forwardButton != null)
         forwardButton.setOnClickListener(this);

      // Indicators

      ImageButton shuffleIndicator;
      shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleIndicator != null) shuffleIndicator.setOnClickListener(this);

      ImageButton repeatIndicator;
      repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
      if (repeatIndicator != null) repeatIndicator.setOnClickListener(this);

      //
      //  Set up the RecyclerView that displays the playlist.
      //

      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      // Item changes will not change the RecyclerView's own size, so it can skip relayout.
      recyclerView.setHasFixedSize(true);

      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // Load Any Existing Playlist State
      boolean isKindOfInTrackInfo = false;

      // Restores the track info state, the title and the refresh flags. They decide below whether
      // the playlist is loaded fresh.
      if (savedInstanceState != null) {

         boolean wasShowingInfo = showingTrackInfo = 
                                   savedInstanceState.getBoolean( SHOWING_TRACK_INFO );

         lastBadHtml = savedInstanceState.getString( LAST_BAD_HTML );

         pendingTrackInfoItem = savedInstanceState.getParcelable( GETTING_TRACK_INFO );

         // Was track info being shown or fetched?...

         isKindOfInTrackInfo = (pendingTrackInfoItem != null)
                             ? true
                             : wasShowingInfo;

         trackInfoTitle = savedInstanceState.getString( TRACK_INFO_TITLE );
         trackInfoAlbum = savedInstanceState.getString( TRACK_INFO_ALBUM );
         trackInfoArtist = savedInstanceState.getString( TRACK_INFO_ARTIST );
         trackInfoYear = savedInstanceState.getString( TRACK_INFO_YEAR );
         trackInfoShoutcast = savedInstanceState.getString( TRACK_INFO_SHOUTCAST );
         trackInfoDescription = savedInstanceState.getString( TRACK_INFO_DESCRIPTION );
         trackInfoScrollY = savedInstanceState.getInt( TRACK_INFO_SCROLLY, 0 );

         statusText = savedInstanceState.getString( STATUS_TEXT );

         if (statusText != null)
            setTrackTitle(statusText);
         
         progressRunning = savedInstanceState.getBoolean( START_PROGRESS_WHEN_ACTION_READY );
         needRefreshAction = savedInstanceState.getBoolean( NEED_REFRESH_ACTION );
         playlistExpandable = savedInstanceState.getBoolean( PLAYLIST_IS_EXPANDABLE );
      }
      
      // A restored activity never replays a refresh, whatever the previous instance had pending.
      pendingRefresh = false;

      // When the manager is idle, the playlist is loaded or built now. When it is busy, its
      // pending broadcast will deliver the list.
      if (!Audio271968_PlaylistManager.isLoadingOrExpanding(this)) {

         playlistExpandable = Playlist.isExpandable(this,
                                 R.array.Audio271968_track_types,
                                 R.array.Audio271968_track_files);

         // Expandable playlists come from the manager. The refresh action is enabled first so that
         // the options menu keeps the refresh item.
         if (playlistExpandable) {
   
            // This must be set true here so that the refresh menu action gets created
            // in onCreateOptionsMenu..
   
            needRefreshAction = true;
   
            // Load the playlist..
   
            loadPlaylist((showingTrackInfo || isKindOfInTrackInfo)
                          ? 0
                          : PLAYLIST_MAX_AGE);

         } else {
      
            // Build the playlist from the resources..
            
            PlaylistExpander expander = new PlaylistExpander(this);

            // A non-expandable playlist is built straight from the four resource arrays with the
            // stored modes and shown at once.
            expander.key = "Audio271968" + '/' + "playlist_754365_662530_271968";

            PlaylistExpander resourceExpander = expander.withTracks(this,
                                             R.array.Audio271968_track_files,
                                             R.array.Audio271968_track_titles,
                                             R.array.Audio271968_track_descriptions,
                                             R.array.Audio271968_track_types);

            resourceExpander.source = PlaylistSource.AUTOMATIC;
            resourceExpander.shuffleMode = getShuffleMode();
            resourceExpander.repeatMode  = getRepeatMode();
            resourceExpander.className  = this.getClass().getName();
   
            playlist = resourceExpander.build();

            refreshPlaylistView();
         }
      
      } else {

         // With the manager busy, the flags are worked out again only on a fresh start. A restored
         // bundle already holds them.
         if (savedInstanceState == null) {

            playlistExpandable = Playlist.isExpandable(this,
                                    R.array.Audio271968_track_types,
                                    R.array.Audio271968_track_files);

            needRefreshAction = playlistExpandable;
         }

         // A running expansion shows its progress at once, or as soon as the menu item exists.
         if (Audio271968_PlaylistManager.isExpanding(this))
            showRefreshAction();
      }

      // Volume control..

      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // Ad layout..

      LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

      AdManager.loadBanner(this, adLayout);

      // Current Rotation..
      
      WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
      // The display rotation is stored for later use.
      Display dy = wm.getDefaultDisplay();

      if (dy != null)
         rotation = dy.getRotation(); 

      // Initially, apply the theme colors..

      applyThemeColors(0xFFFFFFFF);
   } // onCreate



   @Override
   protected Dialog onCreateDialog(int id) {

      Dialog dialog;

      switch (id) {

      // The track info dialog's view is kept in trackInfoView so that onPrepareDialog and
      // onSaveInstanceState can reach its fields and scroll view.
      case DIALOG_TRACK_INFO:
         LayoutInflater li = LayoutInflater.from(this);
         trackInfoView = li.inflate(R.layout.audio_track_info, null);

         dialog = new AlertDialog.Builder(this)
                     .setIcon(android.R.drawable.ic_dialog_info)
                     .setView(trackInfoView)
                     .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

                           @Override
                           public final void onClick(DialogInterface dialog, int which) {
                              // OK or cancel clears the flag, so a closed dialog is not reshown
                              // after recreation.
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

      case DIALOG_TRACK_INFO_PROGRESS:

      // An indeterminate progress dialog. Showing it triggers the fetch in onPrepareDialog, and
      // cancelling it cancels that fetch.
      ProgressDialog pd = new ProgressDialog(this);
      dialog = pd;

      String message = getString(R.string.getting_track_info);
      pd.setMessage(message);

      pd.setIndeterminate(true);
      pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                                 @Override
                                 public final void onCancel(DialogInterface dialog) {

                                    // Cancel the asynctask and reset our variables..

                                    if (trackInfoTask != null) {

                                       // cancel(true) may interrupt the running task. The dialog
                                       // is removed so that the next showDialog builds it again.
                                       trackInfoTask.cancel(true);
                                       trackInfoTask = null;
                                       pendingTrackInfoItem = null;

                                       removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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

   // Initialize the contents of the Activity's standard options menu.
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {

      MenuInflater inflater = getMenuInflater();

      inflater.inflate(R.menu.audio_list_options_menu, menu);

      // Share

      if (shareMenuEnabled) {

         // When enabled, the share item is always shown as an action with the share icon.
         // Otherwise it is removed from the menu.
         MenuItem share = menu.findItem(R.id.share);

         if (share != null) {

            share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (share != null) {

               share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               share.setIcon(R.drawable.ic_share_black_24dp);
            } 
         } 
      } // shareMenuEnabled
      else {
         menu.removeItem(R.id.share);
      } 

      // Refresh

      if (needRefreshAction) {

         // Get a reference to it..

         refreshMenuItem = menu.findItem(R.id.refresh);

         // If we need to, show it..

         if (progressRunning)
            showRefreshAction();

      } // needRefresh
      else {

         // Without a refresh action the reference is dropped, so showRefreshAction only records
         // the request.
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      } // ! needRefresh

      // The menu is handed on to the base class's own three-argument overload.
      return super.onCreateOptionsMenu(inflater, menu, false);
   }// onCreateOptionsMenus

   @Override
   protected void onDestroy() {

      super.onDestroy();

      if (blinkTimer != null) {
         // The blinker, the metadata task and the pending item all end with the activity.
         blinkTimer.stop();
      }

      // If the info task is currently running, stop it.

      if (trackInfoTask != null) {

         trackInfoTask.cancel(true);
         trackInfoTask = null;
      } 

      pendingTrackInfoItem = null;

      // Attempts to avoid leaks..

      audioService = null;
   } // audio_activity_destroy

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {

      boolean handled = false;

      switch (item.getItemId()) {

         case R.id.refresh:

            // The scroll position is saved before expanding, so refreshPlaylistView returns to the
            // same row when the new list arrives.
            saveListPosition();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true; 
            break;

         case R.id.stop:

            if (audioService != null) {

               Intent intent = new Intent(
                  audioService.getStopAction(),
                  null, 
                  this, 
                  audioService.getClass()
               );

               startService(intent);
            } 

            handled = true;
            break;

         case R.id.share: {

            Intent intent;

            // The share text comes from the service's now-playing text unless it equals no_track,
            // with a remote URI appended. Without a service track, our list's current item is
            // used. If both are empty, the activity name resolved from statusCode is used.
            String sharedText = "";

            // Use track info if desired..
            
            if (audioService != null && audioService.hasTrack()) {

               String trackMeta = audioService.getNowPlayingText();

               if (trackMeta != null && trackMeta.length() > 0) {
   
                  String noTrack = getString(R.string.no_track);

                  if (!trackMeta.equals(noTrack)) {

                     sharedText = getString(R.string.listening_to, trackMeta);
                  } 
               } 

               AudioItem trackItem = audioService.getCurrentItem();
               
               if (trackItem != null) {

                  if (trackItem.isRemote()) {

                     if (sharedText.length() > 0)
                        sharedText += " ";
                     
                     sharedText += trackItem.uri;
                  }
               } 

            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
               
               sharedText = buildTrackLabel(playlist.getCurrentItem());
            }

            if (sharedText.length() == 0) {

               sharedText = getString(R.string.listening_to,
                                 ActivityIdResolver.resolve(this, statusCode)
                              );
            }

            // Build the Intent to share..

            intent = new Intent(Intent.ACTION_SEND);

            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, sharedText);
            startActivity(intent);
            handled = true;
            break;
         } 

         case R.id.shuffle_mode_off:
            // handled stays false for the shuffle items, so the superclass also sees them after
            // the mode is set.
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

         case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

         // The repeat items act only when a playlist exists. Otherwise they fall through to the
         // superclass.
         case R.id.repeat_mode_off:
            if (playlist != null) {
               setRepeatMode(RepeatMode.OFF, null);
               handled = true;
            }
            break;

         case R.id.repeat_mode_single:

            if (playlist != null) {
               setRepeatMode(
                  RepeatMode.ONE_TRACK,
                  null
               );
               handled = true;
            }
            break;

         case R.id.repeat_mode_all:
            if (playlist != null) {
               setRepeatMode(
                  RepeatMode.ALL_TRACKS,
                  null
               );
               handled = true;
            }
            break;

         case R.id.goto_current_track:

            // The go-to-current-track item always shows the no_current_track message.
            Toast.makeText(this, 
               R.string.no_current_track, 
               Toast.LENGTH_LONG).show();

            handled = true;
            break;
      } 

      return (handled || super.onOptionsItemSelected(item));
   } // onOptionsItemSelected

   @Override
   protected void onPause() {
      super.onPause();

      // Save the current list position

      saveListPosition();

      retainingConfig = false;
   } 

   @Override
   protected void onPrepareDialog(
      int id,
      Dialog dialog) {

      // Runs on every showDialog. It fills the track info dialog, or starts the fetch for the
      // progress dialog.
      super.onPrepareDialog(id, dialog);

      if (id == DIALOG_TRACK_INFO) {

         // Filled only while the flag is set and the view exists. After recreation, onCreateDialog
         // rebuilds the view first.
         if (showingTrackInfo && trackInfoView != null) {

            TextView tv;

            // TITLE..

            tv = (TextView) trackInfoView.findViewById(R.id.title_text);

            if (tv != null) {

               if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                  tv.setText(trackInfoTitle);
               } 
               else {
                  // An empty title shows the track_has_no_title text, not a blank line.
                  tv.setText(getString(R.string.track_has_no_title));
               } 
            } 

            // ARTIST..

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line    = trackInfoView.findViewById(R.id.artist_line);

            tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

            // Each section shows its heading, divider and text only when its field is non-empty.
            // Otherwise all three are GONE, so the dialog has no empty blocks.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

               if (heading != null)
                  heading.setVisibility(View.VISIBLE);

               if (line != null)
                  line.setVisibility(View.VISIBLE);

               if (tv != null) {

                  tv.setText(trackInfoArtist);
                  tv.setVisibility(View.VISIBLE);
               } 

            } 
            else {

               if (heading != null)
                  heading.setVisibility(View.GONE);

               if (line != null)
                  line.setVisibility(View.GONE);

               if (tv != null)
                  tv.setVisibility(View.GONE);
            } 

            // ALBUM..

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);

            tv = (TextView) trackInfoView.findViewById(R.id.album_text);

            // Album follows the same show-or-hide rule.
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

               if (heading != null)
                  heading.setVisibility(View.VISIBLE);

               if (line != null)
                  line.setVisibility(View.VISIBLE);

               if (tv != null) {

                  tv.setText(trackInfoAlbum);
                  tv.setVisibility(View.VISIBLE);
               } 

            } 
            else {

               if (heading != null)
                  heading.setVisibility(View.GONE);

               if (line != null)
                  line.setVisibility(View.GONE);

               if (tv != null)
                  tv.setVisibility(View.GONE);
            } 

            // YEAR

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);

            tv = (TextView) trackInfoView.findViewById(R.id.year_text);

            // Year follows the same show-or-hide rule.
            if (trackInfoYear != null && trackInfoYear.length() > 0) {

               if (heading != null)
                  heading.setVisibility(View.VISIBLE);

               if (line != null)
                  line.setVisibility(View.VISIBLE);

               if (tv != null) {

                  tv.setText(trackInfoYear);
                  tv.setVisibility(View.VISIBLE);
               } 

            } 
            else {

               if (heading != null)
                  heading.setVisibility(View.GONE);

               if (line != null)
                  line.setVisibility(View.GONE);

               if (tv != null)
                  tv.setVisibility(View.GONE);
            } 

            // SHOUTCAST INFORMATION

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);

            tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            // The stream section is non-empty only when showTrackInfo received real metadata.
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

               if (heading != null)
                  heading.setVisibility(View.VISIBLE);

               if (line != null)
                  line.setVisibility(View.VISIBLE);

               if (tv != null) {

                  tv.setText(trackInfoShoutcast);
                  tv.setVisibility(View.VISIBLE);
               } 

            } 
            else {

               if (heading != null)
                  heading.setVisibility(View.GONE);

               if (line != null)
                  line.setVisibility(View.GONE);

               if (tv != null)
                  tv.setVisibility(View.GONE);
            } 

            // DESCRIPTION (Scroll to position if available)

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);

            tv = (TextView) trackInfoView.findViewById(R.id.description_text);

            // The description also restores the saved scroll offset.
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

               if (heading != null)
                  heading.setVisibility(View.VISIBLE);

               if (line != null)
                  line.setVisibility(View.VISIBLE);

               if (tv != null) {

                  tv.setText(trackInfoDescription);
                  tv.setVisibility(View.VISIBLE);

                  //
                  //  Restore the scroll position after the new content
                  //  has been laid out.
                  //

                  final ScrollView sv = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);

                  if (sv != null) {

                     // The scroll is posted so that it runs after the new text is laid out.
                     // Scrolling earlier would be clamped to the old content height.
                     final Runnable r = new Runnable() {

                        @Override
                        public final void run() {
                           sv.scrollTo(0, trackInfoScrollY);
                        } 
                     };

                     sv.post(r);
                  } 
               } 
            } 
            else {

               if (heading != null)
                  heading.setVisibility(View.GONE);

               if (line != null)
                  line.setVisibility(View.GONE);

               if (tv != null)
                  tv.setVisibility(View.GONE);
            } 
         } 

      } else if (id == DIALOG_TRACK_INFO_PROGRESS) {

         // A pending item means the fetch has not started. Live streams use MetadataFetchTask,
         // assets use AssetInfoTask and other files use FileMetadataTask, and each reports back
         // through a listener to showTrackInfo.
         if (pendingTrackInfoItem != null) { 

            final AudioItem item = pendingTrackInfoItem;

            if (item.type.isLive()) {

               // Only fetch the stream metadata if this is not the last bad url..

               if (isDifferentFromLastBadHtml(item.uri)) {

                  pendingTrackInfoItem = item;

                  // The listener links the fetch result back to this activity and item.
                  MetadataFetchTask.ResultListener l = new Audio271968_MetadataResultListener(this, item);

                  MetadataFetchTask metadataTask = new MetadataFetchTask(l);
                  trackInfoTask = metadataTask;

                  metadataTask.execute(item.uri);

               }  else {

                  // Show the empty track info dialog instead..

                  showTrackInfo(item, TrackInfo2.empty());
               } 

            }  else {

               //
               //   Read the metadata from the asset or file.
               //

               pendingTrackInfoItem = item;

               // One listener serves both the asset and the file metadata tasks.
               TrackInfoListener listener = new Audio271968_TrackInfoListener(this, item);

               if (item.isAsset()) {

                  AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                  trackInfoTask = assetInfoTask;

                  try {

                     AssetFileDescriptor afd;
                     String filename = item.uri;
                     // The playlist folder is prefixed when it is non-empty. For example, folder
                     // "audio" and URI "a.mp3" open "audio/a.mp3".
                     String path = (playlist != null) ? playlist.folder : null;

                     // Prefix the asset folder, if any..

                     if (path != null && !"".equals(path)) {

                        filename = path + '/' + filename;
                     } 

                     // openFd throws IOException when the asset cannot be opened as a descriptor.
                     // The catch below then shows empty info without a fetch.
                     afd = getAssets().openFd(filename);

                     assetInfoTask.execute(afd);

                  } catch (IOException e) {
                     e.printStackTrace();

                     trackInfoTask = null;
                     pendingTrackInfoItem = null;

                     if (handler != null) {
                        // Posted so that the dialog change happens after the current
                        // onPrepareDialog returns.
                        handler.post(new Runnable() {

                           @Override
                           public final void run() {

                              showTrackInfo(item, TrackInfo2.empty());
                           }
                        });
                     } 
                  } // catch
               } else {

                  // Any non-asset, non-live item is read from its URI as a file.
                  FileMetadataTask fileTask = new FileMetadataTask(
                     listener);

                  trackInfoTask = fileTask;

                  fileTask.execute(item.uri);

               } 
            } 
         } else {

            // Didn't have anything pending, just cancel the dialog..

            if (handler != null) {
               // With nothing pending, for example after a restore that had already finished, the
               // progress dialog removes itself. The removal is posted so that it happens after
               // preparation.
               handler.post(new Runnable() {

                  @Override
                  public final void run() {
                     removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                  }
               });
            }
         }
      }      
   }

   /**
    * Checks the current shuffle and repeat modes in the menu.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {

      // Shuffle

      MenuItem mi = menu.findItem(R.id.shuffle_mode);

      if (mi != null) {

         SubMenu sub = mi.getSubMenu();

         if (sub != null) {

            // Checks the submenu entry that matches the stored shuffle mode. Any mode other than
            // SEQUENTIAL checks the on item.
            mi = sub.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL
                                 ? R.id.shuffle_mode_off
                                 : R.id.shuffle_mode_on);

            if (mi != null)
               mi.setChecked(true);
         } 

      }

      // Repeat

      mi = menu.findItem(R.id.repeat_mode);

      if (mi != null) {

         SubMenu sub = mi.getSubMenu();

         if (sub != null) {

            RepeatMode repeatMode = getRepeatMode();

            int resourceId = 0;

            // An unknown mode checks the off item, as the indicator does.
            switch (repeatMode) {

               case OFF:
                  resourceId = R.id.repeat_mode_off;
                  break;

               case ONE_TRACK:
                  resourceId = R.id.repeat_mode_single;
                  break;

               case ALL_TRACKS:
                  resourceId = R.id.repeat_mode_all;
                  break;

               default:
                  resourceId = R.id.repeat_mode_off;
                  break;
            }

            mi = sub.findItem(resourceId);

            if (mi != null)
               mi.setChecked(true);
         } 
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * The request code is the stored request type, and the track comes from pendingRequestCode.
    * Pending state is cleared afterwards in every case, whether the permission was granted or not.
    */
   @Override
   public void onRequestPermissionsResult(
      int requestType,
      String[] permissions,
      int[] grantResult) {

      // Did we REQUEST permissions?

      switch (requestType) {

      case REQUEST_RINGTONE_PERMISSIONS:

         // An empty result array means the request was interrupted, and it is treated as denied.
         if (grantResult.length > 0 && grantResult[0]
            == PackageManager.PERMISSION_GRANTED) {

            setRingtone(pendingRequestCode, RingtoneManager.TYPE_RINGTONE);
         } 

         break;

      case REQUEST_NOTIFICATION_PERMISSIONS:

         if (grantResult.length > 0 && grantResult[0]
            == PackageManager.PERMISSION_GRANTED) {

            setRingtone(pendingRequestCode, RingtoneManager.TYPE_NOTIFICATION);
         } 
         
         break;

      case REQUEST_ALARM_PERMISSIONS:

         if (grantResult.length > 0 && grantResult[0]
            == PackageManager.PERMISSION_GRANTED) {

            setRingtone(pendingRequestCode, RingtoneManager.TYPE_ALARM);
         } 
         
         break;

      default:

         super.onRequestPermissionsResult(requestType,
            permissions, grantResult);

         break;
      }

      pendingRequestType = -1;
      pendingRequestCode = -1;
   }

   @Override
   protected void onRestart() {
      super.onRestart();

      // Only managed playlists react to a restart. A manager status of EXPANDED triggers a new
      // expansion, and SAVED triggers a load with the normal max age.
      if (playlistExpandable) {

         AdManager.resume();

         // See if we need to expand or load..

         PlaylistStatus psl = Audio271968_PlaylistManager.readStatus(this);

         if (psl == PlaylistStatus.EXPANDED) {

            expandPlaylist();
         } else if (psl == PlaylistStatus.SAVED) {

            loadPlaylist(PLAYLIST_MAX_AGE);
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
    * Flags that the configuration is being retained.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance() {

      // Marks that the activity is being recreated for a configuration change. onPause clears the
      // mark.
      retainingConfig = true;

      return super.onRetainCustomNonConfigurationInstance();
   } 

   @Override
   public void onSaveInstanceState(Bundle outState) {

      // Writes the track info state, the refresh flags and the title under the keys that onCreate
      // reads.
      super.onSaveInstanceState(outState);

      // Save the state of any running track info retrieval task

      if (pendingTrackInfoItem != null)
         outState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);

      // Remember the last bad html url

      outState.putString(LAST_BAD_HTML, lastBadHtml);

      // Remember to redisplay the Metadata..

      outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

      // Remember the scroll position in the description..

      if (showingTrackInfo && trackInfoView != null) {

         // The scroll offset is read live from the open dialog, so the description reopens at the
         // same place.
         View sv = trackInfoView.findViewById(
                      R.id.scrollview);

         if (sv != null) {

            trackInfoScrollY = sv.getScrollY();
            outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
         } 
      } 

      // Remember what was in the metadata strings..

      outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
      outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
      outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
      outState.putString(TRACK_INFO_YEAR, trackInfoYear);
      outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
      outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

      // Restoring these keeps a pending progress display and the refresh item across rotation.
      outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressRunning);
      outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
      outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
      
      // Song Title or whatever else we're showing..
      
      outState.putString(STATUS_TEXT, this.statusText);

   } 

   @Override
   protected void onStart() {

      super.onStart();

      // Get the preferred player type...

      playerType = PodcastPreferences.getDefaultPlayMode(this);

      // Make sure the audio service is running...

      if (!audioServiceBound && !bindAudioRequested) {

         bindAudioRequested = true;

         Intent intent = new Intent(
            "com.mivorio.dev662530.app754365.audio.action.START",
            null, this, AudioService.class
         );

         // Player type 0 is sent, as on the play button.
         intent.putExtra(
            "com.mivorio.dev662530.app754365.extra.PLAYER_TYPE",
            0
         );

         bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      } 

      // The audio service...

      if (audioServiceReceiver == null) {

         IntentFilter intentFilter;

         // Playback broadcasts that the activity listens to while it is visible.
         intentFilter = new IntentFilter(
            "com.mivorio.dev662530.app754365.broadcast.STATE_CHANGED"
         );

         intentFilter.addAction(
            "com.mivorio.dev662530.app754365.broadcast.NOW_PLAYING_TEXT_CHANGED"
         );

         intentFilter.addAction(
            "com.mivorio.dev662530.app754365.broadcast.POSITION_CHANGED"
         );

         intentFilter.addAction(
            "com.mivorio.dev662530.app754365.broadcast.TRACK_CHANGED"
         );

         intentFilter.addAction(
            "com.mivorio.dev662530.app754365.broadcast.ERROR"
         );

         // The default category, so the filter also accepts these actions when they are sent with
         // that category.
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         audioServiceReceiver = new AudioServiceReceiver();

         if (audioServiceReceiver != null)
            registerReceiver(audioServiceReceiver, intentFilter);
      } 
      
      // Ringtone Setting service.

      if (ringtoneReceiver == null) {

         IntentFilter intentFilter;

         // Results of the ringtone service.
         intentFilter = new IntentFilter("com.mivorio.dev662530.app754365.SetRingtoneService.RINGTONE_SET");

         intentFilter.addAction("com.mivorio.dev662530.app754365.SetRingtoneService.ERROR");

         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         ringtoneReceiver = new SetRingtoneReceiver();

         if (ringtoneReceiver != null)
            registerReceiver(ringtoneReceiver, intentFilter);
      } 

      if (playlistReceiver == null) {

         IntentFilter intentFilter;

         // Results of the playlist manager's load, expand and save work.
         intentFilter = new IntentFilter(
                               
            "com.mivorio.dev662530.app754365.Audio271968.PlaylistManager.broadcast.PLAYLIST_LOADED");

         intentFilter.addAction(
                                "com.mivorio.dev662530.app754365.Audio271968.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

         intentFilter.addAction(
                                "com.mivorio.dev662530.app754365.Audio271968.PlaylistManager.broadcast.PLAYLIST_SAVED");

         intentFilter.addAction(
                                "com.mivorio.dev662530.app754365.Audio271968.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

         intentFilter.addAction(
                                "com.mivorio.dev662530.app754365.Audio271968.PlaylistManager.broadcast.ERROR");

         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistReceiver = new PlaylistManagerReceiver();

         if (playlistReceiver != null)
            registerReceiver(playlistReceiver, intentFilter);
      } 

      // Update progress/buttons

      updateProgressUi();
   } // onStart

   @Override
   protected void onStop() {

      super.onStop();

      // Does the playlist need to be saved?, is it already being saved?

      if (playlistExpandable && !Audio271968_PlaylistManager.isSavingOrExpanding(this)) {

         savePlaylist();
      } 

      // If the cache sync task is running, cancel it..

      if (cacheSyncTask != null) {

         // A running cache sync is cancelled so that it does not keep the activity reachable after
         // it is hidden.
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      } 

      // Unbind from the audio service (done with the audio service)..

      if (audioServiceBound) {

         // Unbinding clears both flags, so onStart binds again next time.
         unbindService(audioConnection);

         audioServiceBound = false;
         bindAudioRequested = false;
      } 

      // And unregister our broadcast receivers..

      if (audioServiceReceiver != null) {

         // Each receiver is unregistered and nulled to match the null checks in onStart.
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

      // Avoid leaks..

      titleView = null;
      seekBar = null;

      // Progress shown in the menu is collapsed, and the remembered request is dropped.
      hideRefreshAction();
   } 

   /**********
    *  Library callbacks..
    */
   @Override
   protected void onToolbarSwatchReady(int mainColor, int titleTextColor) {

      // Use the main color as the background of the play controls..

      if (mainColor != 0xFFFFFFFF) {

         toolbarColor = mainColor;

         // The inflated controls keep their own id, as onCreate arranged with setInflatedId, so
         // this lookup finds the control row.
         LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);

         if (ll != null) 
            ll.setBackgroundColor(toolbarColor);
      } 

      // Use the title color for the controls..

      applyThemeColors(titleTextColor);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override 
   protected void setContentView() {
      // The screen layout that holds the stub, the list and the ad area.
      setContentView(R.layout.audio_main);
   }

   /***
    *  Receives the results of the ringtone service.
    */
   public class SetRingtoneReceiver
      extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {

         final String action = intent.getAction();

         if (!"com.mivorio.dev662530.app754365.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.mivorio.dev662530.app754365.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   /**
    * Brings cache states in line with the playlist and current playback on a background thread,
    * and redraws the list if anything changed. The activity field must be set before execute,
    * because every step reads through it.
    */
   final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> { 

      Audio271968 activity;

      @Override
      protected final void onCancelled() {
         // Nothing..
      } 

      @Override
      protected final Boolean doInBackground(Void... ignored) {

         boolean needUpdate = false;

         // Without a playlist or a cache service the result is false and nothing is touched.
         if (activity.playlist != null && activity.audioCacheService != null) {

            boolean retainOnExit = CacheSettings.isCachingEnabled();
            boolean startDownloads = CacheSettings.isAutoDownloadEnabled();

            if (activity.audioService != null) {

               // Decides whether the playing item can be one of ours. When another list is
               // playing, comparisons use AudioItem.empty() as the current item.
               boolean currentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

               AudioItem currentAudioItem = currentPlaylist
                                          ? activity.audioService.getCurrentItem()
                                          : AudioItem.empty();

               int n = activity.playlist.size();

               // The loop checks for cancellation on each item, so onStop stops it between items.
               for (int i = 0; i < n && !isCancelled(); i++) {

                  AudioItem item = activity.playlist.getItem(i);

                  if (item != null) {

                     String url = item.uri;
                     boolean isCurrent = item.isSameTrack(currentAudioItem);

                     if (activity.audioCacheService.contains(url)) {

                        CacheItem cacheItem = activity.audioCacheService.getItem(url);

                        // Reset downloaded items whose file is not kept..

                        if (cacheItem.downloaded) {

                           boolean keepFile;

                           // A downloaded mark survives only when caching is enabled, the URL is
                           // non-empty and the cached file exists on disk. Otherwise the mark is
                           // cleared.
                           keepFile = retainOnExit
                                    && activity.audioCacheService != null
                                    && url != null
                                    && url.length() > 0
                                    && new File(
                                          activity.audioCacheService.getFilePath(url)
                                       ).exists();

                           if (!keepFile) {

                              activity.audioCacheService.setDownloaded(url, false);
                              needUpdate = true;
                           }
                        }

                        // Handle queued downloads..

                        CacheState cacheState = cacheItem.state;

                        // Queued items start downloading without autoplay when automatic downloads
                        // are on, but only if they are downloadable and not live.
                        if (startDownloads && cacheState == CacheState.QUEUED) {

                           if (item.isDownloadable() && !item.type.isLive()) {

                              // Start the download without autoplay..

                              activity.audioCacheService.download(item.uri,
                                 false, false);
                           } 
                        } 

                        else if ((cacheState == CacheState.PLAYING
                                 || cacheState == CacheState.STREAMING)
                                 && 
                                 (!currentPlaylist
                                 || !isCurrent)) {

                           // Shouldn't be marked as 'playing' or 'streaming'
                           // if either the playlist is not being played, or
                           // this item is not the current one..

                           activity.audioCacheService.setStatus(url,
                              CacheState.STOPPED);

                           needUpdate = true;
                        } 
                     } // contains

                     // Handle the current item..

                     if (currentPlaylist && isCurrent) {

                        if (activity.audioService.isPlaying()) {

                           if (activity.audioService.isStreaming()) {

                              activity.audioCacheService.setStatus(url,
                                 CacheState.STREAMING);

                              needUpdate = true;

                           } else {

                              activity.audioCacheService.setStatus(url,
                                 CacheState.PLAYING);

                              needUpdate = true;
                           } 
                        } 

                        else if (activity.audioService.isPaused()) {

                           activity.audioCacheService.setStatus(url,
                              CacheState.PAUSED);

                           needUpdate = true;
                        } 
                     } // isCurrent
                  } // item=!null
               } 

            } else {

               // No audio service, only reset downloaded items whose file is not kept..

               int n = activity.playlist.size();

               for (int i = 0; i < n && !isCancelled(); i++) {

                  AudioItem item = activity.playlist.getItem(i);

                  if (item != null) {

                     String url = item.uri;

                     if (activity.audioCacheService.contains(url)) {

                        CacheItem cacheItem = activity.audioCacheService.getItem(url);

                        if (cacheItem.downloaded) {

                           boolean keepFile;

                           keepFile = retainOnExit
                                    && activity.audioCacheService != null
                                    && url != null
                                    && url.length() > 0
                                    && new File(
                                          activity.audioCacheService.getFilePath(url)
                                       ).exists();

                           if (!keepFile) {

                              activity.audioCacheService.setDownloaded(url, false);
                              needUpdate = true;
                           }
                        }
                     } // contains
                  } // item=!null
               } 
            }
         }

         return new Boolean(needUpdate);
      } 

      @Override
      protected final void onPostExecute(Boolean needUpdate) {
         // A cancelled task does not touch the views.
         if (isCancelled()) 
            return;

         if (needUpdate && activity.recyclerView != null) {

            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         } 
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {

         // Nothing is handled yet.
      } 
   } 

   /**
    * Every broadcast is ignored unless the service's playlist is ours, so another screen's
    * playback never changes this screen's controls.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {

         final String action = intent.getAction();

         // Not for us ? Ignore the messages.

         if (!isPlayingCurrentPlaylist()) {

            return;
         } 

         // The playback state changed ?

         if ("com.mivorio.dev662530.app754365.broadcast.STATE_CHANGED".equals(
                  action)) {

            // Sent when PAUSED, STOPPED, PLAYING, PREPARING, etc.

            // Get some stuff out of the intent..

            String stateStr = intent.getStringExtra(
                  "com.mivorio.dev662530.app754365.extra.STATE");

            intent.getIntExtra(
                  "com.mivorio.dev662530.app754365.extra.PLAYER_TYPE",
                  0
               );

            // valueOf throws if the state extra is missing or is not a PlaybackState name.
            PlaybackState playState = PlaybackState.valueOf(stateStr);

            switch (playState) {
               // Preparing shows the new title, the pause button and a time reset to 0:00 before
               // the duration is known.
               case Preparing: {

               if (audioService != null)
                  setTrackTitle(audioService.getNowPlayingText());

               updatePlayPauseButtons(true);

               if (blinkTimer != null && currentTimeView != null) {
                  blinkTimer.stop();
                  currentTimeView.setVisibility(View.VISIBLE);
               } 

               if (seekBar != null)
                  seekBar.setProgress(0);

               setCurrentTime("0:00");

               break;
            } 

            // The seek bar may have been nulled by onStop, so it is looked up again here.
            case Stopped: {

               if (seekBar == null)
                  seekBar = (SeekBar) findViewById(
                                R.id.seekbar);

               if (seekBar != null) {
                  seekBar.setProgress(0);
               }

               setCurrentTime("0:00");

               updatePlayPauseButtons(false);

               if (blinkTimer != null && currentTimeView != null) {
                  blinkTimer.stop();
                  currentTimeView.setVisibility(View.VISIBLE);
               } 

               String noTrack = getString(R.string.no_track);

               // A stopped player clears the title unless it already shows no_track.
               if (statusText != null && !statusText.equals(noTrack)) {
                  setTrackTitle("");
               }

               break;
            } 

            case Playing: {

               // Playing reloads the duration and position and restarts the progress chain.
               updateProgressUi();
               updatePlayPauseButtons(true);

               if (blinkTimer != null && currentTimeView != null) {
                  blinkTimer.stop();
                  currentTimeView.setVisibility(View.VISIBLE);
               } 

               break;
            } 

            case Paused: {

               updatePlayPauseButtons(false);

               // Paused starts the blinker, and the other states stop it.
               if (blinkTimer != null)
                  blinkTimer.start();

               break;
            } 

            default:
               break;
            } 

            // Rows are redrawn after any state change, so their play and pause marks follow the
            // service.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null)
               adapter.notifyDataSetChanged();

         } 

         else if ("com.mivorio.dev662530.app754365.broadcast.POSITION_CHANGED".equals(
                          action)) {

            // The playback position changed..

            if (seekBar != null) {

               // The bar and the text follow the service's reported position, with 0 when the
               // extra is missing.
               int position = intent.getIntExtra(
                                 "com.mivorio.dev662530.app754365.extra.SEEK_POSITION", 
                                 0);

               seekBar.setProgress(position);
               setCurrentTime(TimeFormatter.format(position));
            } 

         } 

         else if ("com.mivorio.dev662530.app754365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            // The now playing text changed..

            String nowPlayingText = intent.getStringExtra("com.mivorio.dev662530.app754365.extra.NOW_PLAYING_TEXT");

            // Empty text becomes no_track. When the player is stopped and the title is not already
            // no_track, the title is cleared instead.
            if (nowPlayingText == null || nowPlayingText.length() == 0) {

               nowPlayingText = getString(R.string.no_track);

            }  else if (audioService != null && 
               audioService.getPlaybackState() == PlaybackState.Stopped) {

               String noTrack = getString(R.string.no_track);

               if (statusText != null && !statusText.equals(noTrack)) {

                  nowPlayingText = "";
               } 
            } 

            setTrackTitle(nowPlayingText);

         } else if ("com.mivorio.dev662530.app754365.broadcast.TRACK_CHANGED".equals(
                          action)) {

            //  Not handled..

         } else if ("com.mivorio.dev662530.app754365.broadcast.ERROR".equals(action)) {

            // Service errors replace the title when the broadcast carries a message.
            String errorText = intent.getStringExtra("com.mivorio.dev662530.app754365.extra.ERROR_MESSAGE");

            if (errorText != null)
               setTrackTitle(errorText);
         }
      }
   } 

   /**
    * Adopts playlists delivered by the manager, reconciles them with the service, and manages the
    * refresh progress.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {

         final String action = intent.getAction();

         // Was loaded !!

         if ("com.mivorio.dev662530.app754365.Audio271968.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

            // Decided against the list in use before this one, so a service that has no list or
            // has our previous list is handed the new one below.
            boolean isAudioServicePlaylist = true;

            // Only when the service has no playlist or the same one as ours..

            if (audioService == null 
               || (audioService.getPlaylist() != null
                  && !audioService.getPlaylist().isSamePlaylist(playlist))) {

               isAudioServicePlaylist = false;
            }

            // The stored modes are read before the swap and applied to the loaded list, so the
            // user's choices win over the saved file.
            RepeatMode repeatMode = getRepeatMode();
            ShuffleMode shuffleMode = getShuffleMode();

            // Once fetched, display it..

            Playlist localPlaylist = Audio271968_PlaylistManager
                    .getCurrentPlaylist();

            if (localPlaylist != null) {

               // Replace our current playlist with the one from the PlaylistManager

               playlist = localPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               // Try to keep the track the Audio Service is playing..

               updateServicePlaylist(playlist);

               // Shows the new list, serves any pending refresh and repaints the indicators.
               refreshPlaylistView();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());
               // Saved right after loading, so the file reflects the modes just applied.
               savePlaylist();

               if (isAudioServicePlaylist) {

                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               } 

               // The controls and the blinker are redone for the service's current state.
               updateProgressUi();

               //  If the current track is paused, start the blink timer..

               if (audioService != null && isPlayingCurrentPlaylist()
                  && audioService.getPlaybackState() == PlaybackState.Paused) {

                  if (blinkTimer != null)
                     blinkTimer.start();
               } 

            } 

         } else if (
            "com.mivorio.dev662530.app754365.Audio271968.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
                     action)) {

            // Expand the playlist if it's not loaded.

            expandPlaylist();

         } else if (
            "com.mivorio.dev662530.app754365.Audio271968.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
                     action)) {

            // Same handover test as for a loaded list, made before the swap.
            boolean isAudioServicePlaylist = true;

            if (audioService == null 
               || (audioService.getPlaylist() != null
                  && !audioService.getPlaylist().isSamePlaylist(playlist))) {

               isAudioServicePlaylist = false;
            }

            // Save these;

            RepeatMode repeatMode = getRepeatMode();
            ShuffleMode shuffleMode = getShuffleMode();

            // Once fetched, display it.

            Playlist localPlaylist = Audio271968_PlaylistManager
                    .getCurrentPlaylist();

            if (localPlaylist != null) {

               // Replace our current playlist with the one from the PlaylistManager.

               playlist = localPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               // Try to avoid changing the track being played by the Audio Service.

               updateServicePlaylist(playlist);

               // Just Display it..

               refreshPlaylistView();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());

               if (isAudioServicePlaylist) {

                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               } 

            } 

            // Expansion is over, so its progress disappears whether or not a list came back.
            hideRefreshAction();

         } else if ("com.mivorio.dev662530.app754365.Audio271968.PlaylistManager.broadcast.PLAYLIST_SAVED"
                       .equals(action)) {

            //   A playlist was saved.

         } 
         else if ("com.mivorio.dev662530.app754365.Audio271968.PlaylistManager.broadcast.ERROR".equals(action)) {

            String statusStr = intent.getStringExtra(
                                  "com.mivorio.dev662530.app754365.PlaylistManager.extra.STATUS");

            if (statusStr != null) {
               
               // valueOf throws on an unknown status name. Only ERROR_EXPANDING has an effect,
               // hiding the refresh progress.
               PlaylistStatus status = PlaylistStatus
                     .valueOf(statusStr);

               switch (status) {

                  case ERROR_EXPANDING:

                     // If an error occurs while expanding, just
                     // hide the refresh indicator..

                     hideRefreshAction();
                     break;

                  default:
                     break;
               } 
            } 
         } 
      } 
   } 

}
