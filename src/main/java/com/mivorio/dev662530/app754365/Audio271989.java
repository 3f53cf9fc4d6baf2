/*
 * Runs a music screen that lists one playlist's tracks in a RecyclerView, drives AudioService
 * through intents and mirrors its state in a seek bar, time labels and play/pause buttons. The
 * playlist is built from string-array resources in onCreate or, when expandable, comes from the
 * Audio271989_PlaylistManager service, whose broadcasts PlaylistManagerReceiver turns into the
 * playlist field and adapter contents. onStart binds the player and registers receivers; onStop
 * saves, unbinds and unregisters, so service references may be null outside that window. Shuffle
 * and repeat modes persist in shared preferences and go to both the local and the service
 * playlist.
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

public class Audio271989 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.PlaylistContextMenuListener {
   
	/**
	 * Last text put in the track title view. setTrackTitle keeps it in step even when the view is
	 * missing, and onSaveInstanceState and onCreate carry it across recreation so the title can be
	 * shown again.
	 */
	private String statusText;
	/**
	 * Playlist this screen shows and edits. PlaylistManagerReceiver replaces it wholesale with
	 * each loaded or expanded list, and onServiceConnected may swap it for the service's own
	 * object when both describe the same playlist.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Filled in by playerConnection from the binder. It stays null until binding completes, which
	 * is why nearly every use below checks it first.
	 */
	private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   /**
    * Filled in by cacheConnection. While it is null, cache actions fall back to starting
    * AudioCacheService with DOWNLOAD or DELETE intents.
    */
   private AudioCacheService audioCacheService;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   /**
    * Background cache reconciliation; onStop cancels it and clears the field.
    */
   private CacheStateUpdateTask cacheStateTask;
   private boolean cacheServiceBound;
   /**
    * True while the track info dialog should be visible. It is saved across recreation, and in
    * onCreate it makes loadPlaylist ask for a maximum age of 0.
    */
   boolean showingTrackInfo;
   /**
    * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu replays
    * it once refreshMenuItem is found.
    */
   private boolean startProgressWhenReady;
   /**
    * Whether the options menu keeps its refresh item. onCreate sets it only for expandable
    * playlists.
    */
   private boolean needRefreshAction;
   /**
    * Refresh item whose action view expands to show the spinner and collapses to hide it. Null
    * while the menu is not built or the item was removed.
    */
   private MenuItem refreshMenuItem;
   /**
    * True when the resource track list needs the manager service to expand it. It decides between
    * loading through the service and building in place in onCreate, and gates saving in onStop and
    * reloading in onRestart.
    */
   private boolean playlistExpandable;
   
   /**
    * File name sent with every load, expand and save request to the manager service.
    */
   private static final String PLAYLIST_FILE_NAME = "Audio271989_playlist.json";
   
   /**
    * Ids for the managed dialogs. The progress dialog is shown while a metadata lookup runs and is
    * then replaced by the info dialog.
    */
   private static final int DLG_TRACK_INFO = 2;
   private static final int DLG_GETTING_TRACK_INFO = 3;
   
   /**
    * Replaced in onStart from PodcastPreferences before the player is bound.
    */
   private PlayerType playerType = PlayerType.STREAM;
   
   /**
    * Request code for the system write-settings screen; it differs from the sound group codes 1 to
    * 3, which serve as runtime permission request codes.
    */
   private static final int REQ_WRITE_SETTINGS = 50;
   /**
    * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
    */
   private static MivorioActivity.ActivityHelper activityHelper
      = new MivorioActivity.ActivityHelper();
   private static boolean initialized = true;
   
   // Context menu groups; the first three also serve as permission request codes
   private static final int GROUP_SET_RINGTONE = 1;
   private static final int GROUP_SET_NOTIFICATION_SOUND = 2;
   private static final int GROUP_SET_ALARM_SOUND = 3;
   private static final int GROUP_SHARE = 4;
   private static final int GROUP_TRACK_INFO = 6;
   /**
    * onContextItemSelected handles these cache, playback and reset groups as well;
    * onCreateTrackContextMenu in this class adds only the info, sound and share groups.
    */
   private static final int GROUP_CACHE_THIS = 11;
   private static final int GROUP_CACHE_QUEUE = 12;
   private static final int GROUP_CACHE_CANCEL = 13;
   private static final int GROUP_PLAY = 14;
   private static final int GROUP_CACHE_CURRENT = 15;
   private static final int GROUP_PAUSE = 16;
   private static final int GROUP_STOP = 17;
   private static final int GROUP_RESET_POSITION = 18;
   private static final int GROUP_CACHE_DELETE = 19;
   
   /**
    * Toolbar text color from onToolbarSwatchReady, also used as background of the music controls.
    */
   private int toolbarColor;
   
   /**
    * One Toast is reused so a new message replaces the one on screen instead of queueing behind
    * it.
    */
   private Toast toast = null;
   
   /**
    * Tint for the primary controls and time labels until applyToolbarColor derives it from the
    * toolbar theme or swatch.
    */
   private int iconColor = 0xDFFFFFFF;
   /**
    * Tint for the shuffle and repeat indicators in their off state; applyToolbarColor sets it to
    * the theme's secondary text color.
    */
   private int indicatorColor = 0xDFFFFFFF;
   
   /**
    * Passed to ActivityIdResolver to build share text when no track text is available.
    */
   int currentTrackIndex = -1;
   
   /**
    * Each flag gates one context menu entry and its action. They start false, and while false the
    * matching entry is neither added nor acted on.
    */
   private boolean ringtoneEnabled = false;
   private boolean notificationEnabled = false;
   private boolean alarmEnabled = false;
   private boolean shareEnabled = false;
   /**
    * When false, onCreateOptionsMenu removes the share item from the toolbar menu.
    */
   private boolean showShareAction = false;
   
   /**
    * Builds share text for one item: its title, then whichever of artist, album and year are
    * non-empty in parentheses joined by ", ", then the URI for remote items. For title "Song",
    * artist "Band", no album and year "1999" the inner text is "Song (Band, 1999)". An item with
    * no title uses its URI alone. The result always goes through the listening_to format, so even
    * a null item gives that string with an empty argument.
    */
   private String getNowPlayingText(AudioItem audioItem) {
      String nowPlayingText = "";
      if(audioItem != null) {
         String trackTitle = audioItem.title;
         if(trackTitle != null && trackTitle.length() > 0) {
            nowPlayingText = trackTitle;
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum =  (album != null && album.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
         
            // The three branches keep the separator logic right for every subset: "Band, 1999",
            // "Album, 1999" or "1999" alone, with no leading comma.
            if(hasArtist || hasAlbum || hasYear) {
               nowPlayingText += " (";
               if(hasArtist) {
                  nowPlayingText += artist;
                  if(hasAlbum) {
                     nowPlayingText += ", " + album;
                  }
                  if(hasYear) {
                     nowPlayingText += ", " + year;
                  }
               }
               else if(hasAlbum) {
                  nowPlayingText += album;
                  if(hasYear) {
                     nowPlayingText += ", " + year;
                  }
               }
               else if(hasYear) {
                  nowPlayingText += year;
               }
               nowPlayingText += ")";
            }
         
            // Remote items also get their URI appended; a space is added only when text already
            // precedes it.
            if(audioItem.isRemote()) {
               if(nowPlayingText.length() > 0) {
                  nowPlayingText += " ";
               }
               nowPlayingText += audioItem.uri;
            }
         }
         else {
            String itemName = audioItem.uri;
            if(itemName != null && itemName.length() > 0) {
               nowPlayingText = audioItem.uri;
            }
         }
      }
      return getString(R.string.listening_to, nowPlayingText);
   }
   
   /**
    * Receives the storage permission answer requested in requestStoragePermissionForRingtone,
    * where the request code is the context menu group. The track position is not part of the
    * callback, so it comes from pendingPermissionItem, stored when the request was made. Codes
    * other than the three sound groups go to the superclass. Both pending fields are cleared on
    * every path, so a later answer cannot reuse a stale position.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      switch(requestCode) {
         case GROUP_SET_RINGTONE:
            // An empty result array, which an interrupted request yields, counts as a denial and
            // nothing is set.
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case GROUP_SET_NOTIFICATION_SOUND:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case GROUP_SET_ALARM_SOUND:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      // Cleared after every answer, granted or not, so the next menu choice starts a fresh
      // request.
      pendingPermissionGroup = -1;
      pendingPermissionItem = -1;
   }
   
   /**
    * Storage step of the sound flow, reached once WRITE_SETTINGS is available: it ensures
    * WRITE_EXTERNAL_STORAGE is granted, then calls setAsRingtone. Group and item are stored first
    * because a grant arrives later in onRequestPermissionsResult, which needs both. If already
    * granted it acts at once and clears the pending pair; if the system asks for a rationale it
    * explains with showConfirmDialog first; otherwise it requests straight away with the group as
    * request code.
    */
   private void requestStoragePermissionForRingtone(int group, int item) {
      pendingPermissionGroup = group;
      pendingPermissionItem = item;
      if(
          ContextCompat.checkSelfPermission(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE)
          != PackageManager.PERMISSION_GRANTED
      ) {
         if(
             ActivityCompat.shouldShowRequestPermissionRationale(this,
                 Manifest.permission.WRITE_EXTERNAL_STORAGE)
         ) {
            // The rationale dialog sends OK to the permission request and any other button, or a
            // cancel, to clearing the pending pair, so no request lingers after the user backs
            // out.
            showConfirmDialog(
                getString(R.string.file_save_permission_request)
                                      ,
                                      new DialogInterface.OnClickListener() {
                                         @Override
                                         public final void onClick(DialogInterface dialog, int which) {
                                            switch(which) {
                                               case DialogInterface.BUTTON_POSITIVE:
                                                  // The stored group doubles as request code, so
                                                  // onRequestPermissionsResult can pick the matching
                                                  // RingtoneManager type from it.
                                                  ActivityCompat.requestPermissions(
                                                      Audio271989.this,
                                                      new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                      pendingPermissionGroup
                                                  );
                                                  break;
                                               case DialogInterface.BUTTON_NEGATIVE:
                                               default:
                                                  pendingPermissionGroup = -1;
                                                  pendingPermissionItem = -1;
                                            }
                                         }
                                      },
                                      new DialogInterface.OnCancelListener() {
                                         @Override
                                         public final void onCancel(DialogInterface dialog) {
                                            pendingPermissionGroup = -1;
                                            pendingPermissionItem = -1;
                                         }
                                      }
                                      )
                                      ;
         }
         else {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, group);
         }
      }
      else {
         // A group outside the three sound groups does nothing here, but the pending pair is still
         // cleared below.
         switch(group) {
            case GROUP_SET_RINGTONE:
               setAsRingtone(item, RingtoneManager.TYPE_RINGTONE);
               break;
            case GROUP_SET_NOTIFICATION_SOUND:
               setAsRingtone(item, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case GROUP_SET_ALARM_SOUND:
               setAsRingtone(item, RingtoneManager.TYPE_ALARM);
               break;
         }
         pendingPermissionGroup = -1;
         pendingPermissionItem = -1;
      }
   }
   
   
   /**
    * Asks the playlist manager service to load the saved playlist file, passing maxAge as the
    * MAX_AGE_MILLISECS extra. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
    * broadcast in PlaylistManagerReceiver, and the second one leads to expandPlaylist. onCreate
    * passes 0 while track info is being shown or looked up and 86400000 ms, that is 24 hours,
    * otherwise; onRestart also uses 24 hours.
    */
   private void loadPlaylist(long maxAge) {
      Intent processartist = new Intent(
                                            "com.mivorio.dev662530.app754365.Audio271989.PlaylistManager.action.LOAD", null,
                                            this,
                                            Audio271989_PlaylistManager.class
      );
      processartist.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
      processartist.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(processartist);
   }
   
   
   
   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }
   
   
   /**
    * Rebuilds the playlist from the track resource arrays in the playlist manager service. It
    * hands the manager a playlist built without withTracks that carries the key, source, current
    * modes and class name, then sends the four resource ids and asks the service to save after
    * expanding. The spinner shows at once and is hidden when PLAYLIST_EXPANDED or an
    * ERROR_EXPANDING status arrives in PlaylistManagerReceiver.
    */
   private void expandPlaylist() {
      Intent pma = new Intent("com.mivorio.dev662530.app754365.Audio271989.PlaylistManager.action.EXPAND", null,
                                  getApplicationContext(),
                                  Audio271989_PlaylistManager.class
      );
      Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
      
      // Same key as the in-place build in onCreate, so both paths describe the same playlist.
      playlistExpander.key = "Audio271989/playlist_754365_662530_271989";
      playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
      playlistExpander.shuffleMode = getShuffleMode();
      playlistExpander.repeatMode = getRepeatMode();
      playlistExpander.className = getClass().getName();
      // The manager reads the playlist to expand from this static hand-off, so it has to be set
      // before startService below.
      Audio271989_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
      pma.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILES_RES_ID",  R.array.Audio271989_track_files);
      pma.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio271989_track_titles);
      pma.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio271989_track_descriptions);
      pma.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio271989_track_types);
      pma.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
      pma.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(pma);
      showRefreshSpinner();
   }
   
   
   /**
    * Return from the system write-settings screen opened by requestWriteSettingsPermission. If
    * writing is now allowed and a request is still pending, the flow moves on to the storage step
    * with the saved group and position; if not, the pending pair is cleared. The superclass always
    * sees the result as well.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
      switch(requestCode) {
         case REQ_WRITE_SETTINGS:
            if(canWriteSettings()) {
               if(pendingPermissionGroup != -1 && pendingPermissionItem != -1) {
                  requestStoragePermissionForRingtone(pendingPermissionGroup, pendingPermissionItem);
               }
            }
            else {
               pendingPermissionGroup = -1;
               pendingPermissionItem = -1;
            }
            break;
            
         default:
            break;
      }
      super.onActivityResult(requestCode, resultCode, data);
   }
   
   
   /**
    * Applies a shuffle mode to the local playlist and to the service's playlist, updates the
    * indicator, stores the mode name under PLAYLIST_MODE and shows the optional toast. Switching
    * to SHUFFLE reshuffles the local list. The service copy is shuffled too, except when a local
    * playlist exists and hasSameOrder reports the same order as it, so a list shared by both is
    * not shuffled a second time.
    */
   private void setPlaylistMode(Playlist.ShuffleMode newMode, String message) {
      if(playlist != null) {
         playlist.shuffleMode = newMode;
         if(newMode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }
      Playlist p = (audioService != null ? audioService.getPlaylist() : null);
      if(p != null) {
         p.shuffleMode = newMode;
         if(newMode == Playlist.ShuffleMode.SHUFFLE) {
            if(playlist == null || !p.hasSameOrder(playlist)) {
               p.shuffle();
            }
         }
      }
      updateShuffleIndicator(newMode);
      SharedPreferences settings = getSharedPreferences(
          "com.mivorio.dev662530.app754365.AudioActivity",
          Context.MODE_PRIVATE
      );
      if(settings != null) {
         SharedPreferences.Editor settingsEditor = settings.edit();
         
         if(settingsEditor != null) {
            // getShuffleMode reads this back through ShuffleMode.valueOf, so the stored text must
            // stay a valid constant name; renaming a constant would make valueOf throw on old
            // data.
            settingsEditor.putString("PLAYLIST_MODE", newMode.name());
            // commit writes synchronously, so the indicator and menu paths that call
            // getShuffleMode right afterwards already read the new value.
            settingsEditor.commit();
         }
      }
      if(message != null && message.length() > 0) {
         showToast(message);
      }
   }
   
   
   /**
    * Tints the shuffle button: iconColor when shuffle is on and the secondary indicatorColor
    * otherwise. The off and default cases also reset the drawable; the on case keeps the image
    * already set.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
      ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
      if(shuffleButton != null) {
         switch(mode) {
            case SEQUENTIAL:
               shuffleButton.setImageDrawable(
                   getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
               );
               shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
               break;
            case SHUFFLE:
               shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               shuffleButton.setImageDrawable(
                   getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
               );
               shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }
   
   
   /**
    * Shows the repeat state on one button: OFF uses the repeat icon in indicatorColor, ONE_TRACK
    * the repeat-one icon in iconColor and ALL_TRACKS the repeat icon in iconColor, so only the
    * icon tells the two active modes apart.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode mode) {
      ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
      if(repeatButton != null) {
         switch(mode) {
            case OFF:
               repeatButton.setImageDrawable(
                   getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
               );
               repeatButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
               break;
            case ONE_TRACK:
               repeatButton.setImageDrawable(
                   getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)
               );
               repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
               break;
            case ALL_TRACKS:
               repeatButton.setImageDrawable(
                   getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
               );
               repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               repeatButton.setImageDrawable(
                   getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
               );
               repeatButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }
   
   
   /**
    * Pushes a repeat mode to the service through its setter and to the local playlist field,
    * refreshes the indicator, stores the mode name under REPEAT_MODE and shows the optional toast.
    * As with shuffle, getRepeatMode later reads it back with valueOf.
    */
   private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
      if(audioService != null) {
         audioService.setRepeatMode(newMode);
      }
      if(playlist != null) {
         playlist.repeatMode = newMode;
      }
      updateRepeatIndicator(newMode);
      SharedPreferences settings = getSharedPreferences(
          "com.mivorio.dev662530.app754365.AudioActivity",
          Context.MODE_PRIVATE
      );
      if(settings != null) {
         SharedPreferences.Editor settingsEditor = settings.edit();
         
         if(settingsEditor != null) {
            settingsEditor.putString("REPEAT_MODE", newMode.name());
            settingsEditor.commit();
         }
      }
      if(message != null && message.length() > 0) {
         showToast(message);
      }
   }
   
   
   /**
    * Routes the control buttons. Play hands the local playlist to the service and starts it at the
    * playlist's current index; pause and stop only send their action intents. Previous and next go
    * to the service while it plays this playlist; otherwise they only move the local current index
    * and redraw the list, so nothing starts playing. Each action needs a bound service except the
    * local previous and next.
    */
   @Override
   public void onClick(View v) {
      if(v != null) {
         int id = v.getId();
         if(id == R.id.play) {
            if(audioService != null) {
               audioService.setPlaylist(playlist);
               // startIndex is reset whenever the service gets a playlist here; the chosen track
               // travels in the TRACK_INDEX extra instead.
               audioService.startIndex = 0;
               Intent playNow = new Intent(audioService.getPlayAction(),
                                              null, this, audioService.getClass()
               );
               // Without a playlist the index sent is 0.
               playNow.putExtra("com.mivorio.dev662530.app754365.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
               playNow.putExtra("com.mivorio.dev662530.app754365.extra.PLAYER_TYPE", 0);
               startService(playNow);
               getEventName();
               getActivityTitleForAnalytics();
            }
         }
         else if(id == R.id.pause) {
            if(audioService != null) {
               Intent stopNow = new Intent(audioService.getPauseAction(),
                                              null,
                                              this,
                                              audioService.getClass()
               );
               startService(stopNow);
            }
         }
         else if(id == R.id.stop) {
            if(audioService != null) {
               Intent stopNow = new Intent(audioService.getStopAction(),
                                              null,
                                              this,
                                              audioService.getClass()
               );
               startService(stopNow);
            }
         }
         else if(id == R.id.prev) {
            if(isServicePlayingPlaylist()) {
               Intent stopNow = new Intent(audioService.getPreviousAction(),
                                              null,
                                              this,
                                              audioService.getClass()
               );
               startService(stopNow);
            }
            else {
               // Local fallback when the service plays another list or none: the list reflects the
               // new current track without any playback.
               if(playlist != null) {
                  playlist.previous();
                  RecyclerView.Adapter a = recyclerView.getAdapter();
                  if(a != null) {
                     a.notifyDataSetChanged();
                  }
               }
               else {
                  Toast.makeText(
                      this,
                      R.string.error_no_playlist,
                      Toast.LENGTH_LONG
                  ).show();
               }
            }
         }
         else if(id == R.id.next) {
            if(isServicePlayingPlaylist()) {
               Intent stopNow = new Intent(audioService.getNextAction(),
                                              null,
                                              this,
                                              audioService.getClass()
               );
               startService(stopNow);
            }
            else {
               if(playlist != null) {
                  playlist.advance(Playlist.AdvanceReason.MANUAL);
                  RecyclerView.Adapter a = recyclerView.getAdapter();
                  if(a != null) {
                     a.notifyDataSetChanged();
                  }
               }
               else {
                  Toast.makeText(
                      this,
                      R.string.error_no_playlist,
                      Toast.LENGTH_LONG
                  ).show();
               }
            }
         }
         else if(id == R.id.indicator_shuffle) {
            // Toggles: SEQUENTIAL turns shuffle on, any other mode turns it off, each with its own
            // toast.
            if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               setPlaylistMode(
                   Playlist.ShuffleMode.SHUFFLE,
                   getString(R.string.audio_shuffle_is_on)
               );
            }
            else {
               setPlaylistMode(
                   Playlist.ShuffleMode.SEQUENTIAL,
                   getString(R.string.audio_shuffle_is_off)
               );
            }
         }
         else if(id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Example: a stored ONE_TRACK
            // leads to ALL_TRACKS and the repeating_all_songs toast.
            Playlist.RepeatMode mode = getRepeatMode();
            switch(mode) {
               case OFF:
                  setRepeatMode(
                      Playlist.RepeatMode.ONE_TRACK,
                      getString(R.string.repeating_current_song)
                  );
                  break;
               case ONE_TRACK:
                  setRepeatMode(
                      Playlist.RepeatMode.ALL_TRACKS,
                      getString(R.string.repeating_all_songs)
                  );
                  break;
               case ALL_TRACKS:
                  setRepeatMode(
                      Playlist.RepeatMode.OFF,
                      getString(R.string.repeat_is_off)
                  );
                  break;
            }
         }
      }
   }
   
   /**
    * Reads the repeat mode from shared preferences, with OFF as default when nothing was stored.
    * valueOf either returns a constant or throws, so the chain of fallbacks to the local playlist,
    * then the service, then OFF runs only when the preferences object is null.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode mode = null;
      SharedPreferences settings = getSharedPreferences(
          "com.mivorio.dev662530.app754365.AudioActivity",
          Context.MODE_PRIVATE
      );
      if(settings != null) {
         mode = Playlist.RepeatMode.valueOf(
             settings.getString(
                                   "REPEAT_MODE",
                                   Playlist.RepeatMode.OFF.name()
             )
         );
      }
      if(mode == null) {
         if(playlist != null) {
            mode = playlist.repeatMode;
         }
         else {
            if(audioService != null) {
               mode = audioService.getRepeatMode();
            }
            else {
               mode = Playlist.RepeatMode.OFF;
            }
         }
      }
      return mode;
   }
   
   /**
    * Same lookup as getRepeatMode, using key PLAYLIST_MODE and default SEQUENTIAL, with the same
    * fallback chain when the preferences object is null.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode mode = null;
      
      SharedPreferences settings = getSharedPreferences(
          "com.mivorio.dev662530.app754365.AudioActivity",
          Context.MODE_PRIVATE
      );
      if(settings != null) {
         mode = Playlist.ShuffleMode.valueOf(
             settings.getString(
                                   "PLAYLIST_MODE",
                                   Playlist.ShuffleMode.SEQUENTIAL.name()
             )
         );
      }
      if(mode == null) {
         if(playlist != null) {
            mode = playlist.shuffleMode;
         }
         else {
            if(audioService != null) {
               mode = audioService.getShuffleMode();
            }
            else {
               mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
         }
      }
      return mode;
   }
   
   /**
    * Stores in this activity's own preferences the first completely visible row as listIndex, plus
    * the playlist's playback state name and current index. NO_POSITION, returned when no row is
    * fully visible, is stored as 0. Nothing is written when the layout manager is missing.
    * refreshPlaylistView reads listIndex back to restore the scroll position.
    */
   private void savePlaylistState() {
      int positionIndex = 0;
      if(layoutManager != null) {
         positionIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         if(positionIndex == RecyclerView.NO_POSITION)
           positionIndex = 0;
         
         // getPreferences is a file private to this activity, separate from the shared file that
         // holds the playback modes.
         SharedPreferences stateSettings = getPreferences(Context.MODE_PRIVATE);
         
         if(stateSettings != null) {
            SharedPreferences.Editor korn = stateSettings.edit();
            
            if(korn != null) {
               korn.putInt("listIndex", positionIndex);
               if(playlist != null) {
                  korn.putString("playerState", playlist.playbackState.name());
                  korn.putInt("currentTrack", playlist.getCurrentIndex());
               }
               korn.commit();
            }
         }
      }
   }
   
   
   /**
    * Colors chosen for the toolbar. A textColor of -1 leaves the controls' background alone;
    * iconColor always goes to applyToolbarColor, where -1 again means "take it from the theme".
    */
   @Override
   protected void onToolbarSwatchReady(int textColor, int iconColor) {
      if(textColor != -1) {
         toolbarColor = textColor;
         
         LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
         if(musicControlsLayout != null) {
            musicControlsLayout.setBackgroundColor(toolbarColor);
         }
      }
      applyToolbarColor(iconColor);
   }
   
   
   /**
    * Row tap from the adapter; negative positions are ignored and any other position starts
    * through playTrack.
    */
   @Override
   public final void onTrackClick(int position) {
      if(position >= 0) {
         playTrack(position);
         getEventName();
         getActivityTitleForAnalytics();
      }
   }
   
   
   /**
    * Builds the long-press menu for one row. Every entry uses the row position as its item id,
    * which onContextItemSelected reads back to find the track, and a group id to choose the
    * action. Track info is offered only when the item exists; the ringtone entry also needs
    * telephony, and each sound or share entry needs its flag. An invalid position or missing
    * playlist gives an empty menu.
    */
   @Override
   public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
      if(playlist != null) {
         if(playlist.isValidIndex(position)) {
            AudioItem itemSelected = playlist.getItem(position);
            if(itemSelected != null) {
               menu.setHeaderTitle(itemSelected.title);
               menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
               menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(ringtoneEnabled && hasTelephony()) {
               menu.add(GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if(notificationEnabled) {
               menu.add(GROUP_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmEnabled) {
               menu.add(GROUP_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareEnabled) {
               menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
         }
      }
   }
   
   
   /**
    * Dispatches a context menu choice by group id, with the item id carrying the playlist
    * position. An id of -1 skips everything here. Any group this switch knows counts as handled
    * even when its action is skipped because a flag is off or a service is missing; unknown groups
    * go to the superclass.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      boolean handled = false;
      int position = item.getItemId();
      if(position != -1) {
         switch(item.getGroupId()) {
            // Sound entries first need WRITE_SETTINGS, then storage, then setAsRingtone. Example:
            // choosing alarm on row 5 without the setting calls
            // requestWriteSettingsPermission(GROUP_SET_ALARM_SOUND, 5), and after the settings
            // screen onActivityResult continues with those two values.
            case GROUP_SET_RINGTONE:
               if(ringtoneEnabled) {
                  if(canWriteSettings()) {
                     requestStoragePermissionForRingtone(GROUP_SET_RINGTONE, position);
                  }
                  else {
                     requestWriteSettingsPermission(GROUP_SET_RINGTONE, position);
                  }
               }
               handled = true;
               break;
            case GROUP_SET_NOTIFICATION_SOUND:
               if(notificationEnabled) {
                  if(canWriteSettings()) {
                     requestStoragePermissionForRingtone(GROUP_SET_NOTIFICATION_SOUND, position);
                  }
                  else {
                     requestWriteSettingsPermission(GROUP_SET_NOTIFICATION_SOUND, position);
                  }
               }
               handled = true;
               break;
            case GROUP_SET_ALARM_SOUND:
               if(alarmEnabled) {
                  if(canWriteSettings()) {
                     requestStoragePermissionForRingtone(GROUP_SET_ALARM_SOUND, position);
                  }
                  else {
                     requestWriteSettingsPermission(GROUP_SET_ALARM_SOUND, position);
                  }
               }
               handled = true;
               break;
            case GROUP_SHARE:
               if(shareEnabled) {
                  Intent sendIntent = null;
             
                  if(playlist != null) {
                     AudioItem itemSelected = playlist.getItem(position);
                     if(itemSelected != null) {
                        // Share text for the chosen row is built the same way as for the toolbar
                        // share action's local fallback.
                        String nowPlayingText = getNowPlayingText(itemSelected);
                  
                        if(nowPlayingText.length() == 0) {
                           nowPlayingText = getString(
                               R.string.listening_to,
                               ActivityIdResolver.resolve(Audio271989.this, currentTrackIndex)
                           );
                        }
                  
                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                     }
                     else {
                        Toast.makeText(
                            Audio271989.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                        ).show();
                     }
                  }
                  else {
                     Toast.makeText(
                         Audio271989.this,
                         R.string.error_no_playlist,
                         Toast.LENGTH_LONG
                     ).show();
                  }
            
                  if(sendIntent != null) {
                     Audio271989.this.startActivity(sendIntent);
                  }
               }
               handled = true;
               break;
            case GROUP_PLAY:
               playTrack(position);
               getEventName();
               getActivityTitleForAnalytics();
               handled = true;
               break;
            case GROUP_STOP:
               // isServicePlayingPlaylist also guarantees playlist is non-null before
               // isCurrentIndex; stop only acts on the row the service is playing from this list,
               // and auto-play is turned off first.
               if(isServicePlayingPlaylist() && playlist.isCurrentIndex(position)) {
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  startService(new Intent(
                      audioService.getStopAction(),
                      null,
                      Audio271989.this,
                      audioService.getClass()
                  ));
               }
               handled = true;
               break;
            case GROUP_PAUSE:
               // Same guard as stop: pausing any other row does nothing.
               if(isServicePlayingPlaylist() && playlist.isCurrentIndex(position)) {
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  startService(new Intent(
                      audioService.getPauseAction(),
                      null,
                      Audio271989.this,
                      audioService.getClass()
                  ));
               }
               handled = true;
               break;
            // Cache now: only downloadable, non-live items. With the cache service bound it
            // downloads directly; otherwise a DOWNLOAD intent starts the service. The queue case
            // below differs only in passing false where this passes true, both to download and as
            // the AUTOPLAY extra.
            case GROUP_CACHE_THIS:
               if(playlist != null) {
                  AudioItem itemSelected = playlist.getItem(position);
                  if(itemSelected != null) {
                     if(itemSelected.isDownloadable()) {
                        if(!itemSelected.type.isLive()) {
                           if(audioCacheService != null) {
                              audioCacheService.download(itemSelected.uri, false, true);
                           }
                           else {
                              Intent downloadIntent = new Intent(
                                                                    "com.mivorio.dev662530.app754365.AudioCache.action.DOWNLOAD",
                                                                    null,
                                                                    getApplicationContext(),
                                                                    AudioCacheService.class
                              );
                              downloadIntent.putExtra("com.mivorio.dev662530.app754365.extra.FROM_URI", itemSelected.uri);
                              downloadIntent.putExtra("com.mivorio.dev662530.app754365.extra.AUTOPLAY", true);
                              startService(downloadIntent);
                           }
                           getEventName();
                           getActivityTitleForAnalytics();
                        }
                     }
                  }
               }
               handled = true;
               break;
            case GROUP_CACHE_QUEUE:
               if(playlist != null) {
                  AudioItem itemSelected = playlist.getItem(position);
                  if(itemSelected != null) {
                     if(itemSelected.isDownloadable()) {
                        if(!itemSelected.type.isLive()) {
                           if(audioCacheService != null) {
                              audioCacheService.download(itemSelected.uri, false, false);
                           }
                           else {
                              Intent downloadIntent = new Intent(
                                                                    "com.mivorio.dev662530.app754365.AudioCache.action.DOWNLOAD",
                                                                    null,
                                                                    getApplicationContext(),
                                                                    AudioCacheService.class
                              );
                              downloadIntent.putExtra("com.mivorio.dev662530.app754365.extra.FROM_URI", itemSelected.uri);
                              downloadIntent.putExtra("com.mivorio.dev662530.app754365.extra.AUTOPLAY", false);
                              startService(downloadIntent);
                           }
                        }
                     }
                  }
               }
               handled = true;
               break;
            // Cancel acts only with a bound cache service; there is no intent fallback as with
            // download and delete.
            case GROUP_CACHE_CANCEL:
               if(playlist != null && audioCacheService != null) {
                  AudioItem itemSelected = playlist.getItem(position);
                  if(itemSelected != null) {
                     audioCacheService.cancelDownload(itemSelected.uri);
                  }
               }
               handled = true;
               break;
            // Delete uses the bound cache service when present and otherwise sends a DELETE intent
            // with the item URI.
            case GROUP_CACHE_DELETE:
               if(playlist != null) {
                  AudioItem itemSelected = playlist.getItem(position);
                  if(itemSelected != null) {
                     if(audioCacheService != null) {
                        audioCacheService.deleteCachedFile(itemSelected.uri);
                     }
                     else {
                        Intent downloadIntent = new Intent(
                                                              "com.mivorio.dev662530.app754365.AudioCache.action.DELETE",
                                                              null,
                                                              getApplicationContext(),
                                                              AudioCacheService.class
                        );
                        downloadIntent.putExtra("com.mivorio.dev662530.app754365.extra.FROM_URI", itemSelected.uri);
                        startService(downloadIntent);
                     }
                  }
               }
               handled = true;
               break;
            // Same as GROUP_PLAY: the track starts through playTrack.
            case GROUP_CACHE_CURRENT:
               playTrack(position);
               getEventName();
               getActivityTitleForAnalytics();
               handled = true;
               break;
            // Rewinds a track's stored progress to 0. If it is the track the service is playing
            // from this list, playback also seeks to 0 with auto-play off; the cached progress is
            // reset whenever the cache service is bound. The list is redrawn only when one of
            // these happened.
            case GROUP_RESET_POSITION:
               if(audioService != null && playlist != null) {
                  boolean refreshIndicators = false;
                  if(isServicePlayingPlaylist() && playlist.isCurrentIndex(position)) {
                     audioService.startIndex = 0;
                     audioService.setAutoPlay(false);
                     audioService.seekTo(0);
                     if(audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                     }
                     refreshIndicators = true;
                  }
                  else if(audioCacheService != null) {
                     audioCacheService.setProgress(playlist.getUri(position), 0);
                     refreshIndicators = true;
                  }
                  if(refreshIndicators) {
                     RecyclerView.Adapter a = recyclerView.getAdapter();
                     if(a != null) {
                        a.notifyDataSetChanged();
                     }
                  }
               }
               handled = true;
               break;
            // Remembers the item and opens the progress dialog; onPrepareDialog for
            // DLG_GETTING_TRACK_INFO then starts the lookup that fits the item's type.
            case GROUP_TRACK_INFO:
               if(playlist != null) {
                  AudioItem itemSelected = playlist.getItem(position);
                  if(itemSelected != null) {
                     boolean localSource = !itemSelected.type.isLive();
                     trackInfoItem = itemSelected;
                     showDialog(DLG_GETTING_TRACK_INFO);
                  }
               }
               handled = true;
               break;
         }
      }
      if(!handled) {
         handled = super.onContextItemSelected(item);
      }
      return handled;
   }
   
   
   /**
    * Below API 23 (M) WRITE_SETTINGS is granted at install time, so this is true there; from M on
    * Settings.System.canWrite gives the answer.
    */
   private boolean canWriteSettings() {
      return (
          Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this)
      ;
   }
   
   
   /**
    * Settings step of the sound flow, used when the app cannot write system settings. It saves
    * group and position, explains with a confirm dialog and, on OK, opens the system screen with
    * REQ_WRITE_SETTINGS so onActivityResult can continue. Any other button or a cancel clears the
    * pending pair.
    */
   private void requestWriteSettingsPermission(int group, int item) {
      pendingPermissionGroup = group;
      pendingPermissionItem = item;
      showConfirmDialog(
                            getString(R.string.write_settings_permission_request)
                            ,
                            new DialogInterface.OnClickListener() {
                               @Override
                               public final void onClick(DialogInterface dialog, int which) {
                                  switch(which) {
                                     case DialogInterface.BUTTON_POSITIVE:
                                        final Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                        // The URI names this package so the system screen opens on
                                        // this app's toggle.
                                        intent.setData(Uri.parse("package:com.mivorio.dev662530.app754365"));
                                        startActivityForResult(intent, REQ_WRITE_SETTINGS);
                                        break;
                                     case DialogInterface.BUTTON_NEGATIVE:
                                     default:
                                        pendingPermissionGroup = -1;
                                        pendingPermissionItem = -1;
                                  }
                               }
                            },
                            new DialogInterface.OnCancelListener() {
                               @Override
                               public final void onCancel(DialogInterface dialog) {
                                  pendingPermissionGroup = -1;
                                  pendingPermissionItem = -1;
                               }
                            }
                            )
                            ;
   }
   
   
   /**
    * OK and Cancel share one listener, which tells them apart by its which argument; a cancel by
    * back key or outside touch goes to cancelListener instead.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
      new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
   }
   
   
   /**
    * Sets up controls, list and playlist. The music controls are inflated from a ViewStub and the
    * buttons get this activity as click listener; saved state restores the dialog, spinner and
    * title fields. If the manager service is idle, an expandable playlist is loaded through it,
    * with the answer coming by broadcast, while a plain one is built at once from the four
    * resource arrays and shown. If the manager is busy only the flags are set, and its pending
    * broadcast delivers the list.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setToolbarTitle(R.string.Audio271989_activity_title);
      boolean showingTrackInfoHere = false;
      ViewStub musicControlsLayout = (ViewStub) findViewById(R.id.music_controls);
      if(musicControlsLayout != null) {
         musicControlsLayout.setLayoutResource(R.layout.music_controls);
         // With View.NO_ID the inflated root keeps the id given in its own layout.
         musicControlsLayout.setInflatedId(View.NO_ID);
         View musicControlsRoot = musicControlsLayout.inflate();
         if(musicControlsRoot == null) {
            musicControlsLayout.setVisibility(View.GONE);
         }
      }
      if(playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if(playButton != null) {
         playButton.setOnClickListener(this);
      }
      if(pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if(pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }
      ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
      if(prevButton != null) {
         prevButton.setOnClickListener(this);
      }
      ImageButton nextButton = (ImageButton) findViewById(R.id.next);
      if(nextButton != null) {
         nextButton.setOnClickListener(this);
      }
      ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
      if(shuffleIndicator != null) {
         shuffleIndicator.setOnClickListener(this);
      }
      ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
      if(repeatIndicator != null) {
         repeatIndicator.setOnClickListener(this);
      }
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      // The list's own size does not depend on adapter contents, so RecyclerView can skip
      // measuring itself again when rows change.
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);
      
      if(savedInstanceState != null) {
         // These keys must match the ones written in onSaveInstanceState.
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         // A saved trackInfoItem means a lookup was running, which also counts as showing info, so
         // the playlist is reloaded with maximum age 0.
         showingTrackInfoHere = showingTrackInfo || trackInfoItem != null;
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         if(statusText != null) {
            setTrackTitle(statusText);
         }
         startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      // Cleared at each creation; onServiceConnected and refreshPlaylistView start track 0 only
      // while it is true.
      refreshPending = false;
      // Starting another load while the manager is loading or expanding is avoided; the running
      // job's broadcast will deliver the list.
      if(!Audio271989_PlaylistManager.isLoadingOrExpanding(this)) {
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio271989_track_types, R.array.Audio271989_track_files);
         if(playlistExpandable) {
            needRefreshAction = true;
            // Example: after recreation with the info dialog open the age is 0; on a normal start
            // it is 86400000 ms.
            loadPlaylist(showingTrackInfo || showingTrackInfoHere ? 0 : 86400000L);
         }
         else {
            Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
            
            playlistExpander.key = "Audio271989/playlist_754365_662530_271989";
            Playlist.PlaylistExpander trackExpander = playlistExpander.withTracks(
                                             this,
                                             R.array.Audio271989_track_files,
                                             R.array.Audio271989_track_titles,
                                             R.array.Audio271989_track_descriptions,
                                             R.array.Audio271989_track_types
            );
            trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
            trackExpander.shuffleMode = getShuffleMode();
            trackExpander.repeatMode = getRepeatMode();
            trackExpander.className = getClass().getName();
            playlist = trackExpander.build();
            refreshPlaylistView();
         }
      }
      else {
         if(savedInstanceState == null) {
            // On a fresh start the chained assignment gives both flags the same value; after
            // recreation the saved values from the bundle are kept.
            needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio271989_track_types, R.array.Audio271989_track_files);
         }
         // Shows the spinner again when an expansion is still running from before.
         if(Audio271989_PlaylistManager.isExpanding(this)) {
            showRefreshSpinner();
         }
      }
      // Volume keys on this screen change the music stream.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdManager.loadBanner(this,
                            (LinearLayout) findViewById(R.id.contentAdLayout)
                            );
      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if(display != null) {
         lastRotation = display.getRotation();
      }
      // Theme colors apply until onToolbarSwatchReady supplies swatch colors.
      applyToolbarColor(-1);
   }
   
   /**
    * True when the device reports a phone type, and also when no TelephonyManager is available.
    * Only a reported PHONE_TYPE_NONE counts as no telephony, which hides the ringtone entry and
    * makes setAsRingtone refuse ringtones.
    */
   private boolean hasTelephony() {
      TelephonyManager manager = ((TelephonyManager)getSystemService(TELEPHONY_SERVICE));
      return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
   }
   
   /**
    * Expanding the refresh item's action view displays the spinner. Before the menu exists the
    * request is remembered in startProgressWhenReady and replayed by onCreateOptionsMenu.
    */
   private void showRefreshSpinner() {
      if(refreshMenuItem != null) {
         MenuItemCompat.expandActionView(refreshMenuItem);
         startProgressWhenReady = false;
      }
      else {
         startProgressWhenReady = true;
      }
   }
   
   /**
    * Collapses the spinner and also drops any remembered request, so a later menu creation does
    * not show it again.
    */
   void hideRefreshSpinner() {
      if(refreshMenuItem != null) {
         MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      startProgressWhenReady = false;
   }
   
   /**
    * Set by TrackInfoResultListener.onError for codes -1 and -3, and saved and restored under
    * LastBad7Html.
    */
   volatile String lastBadHtml;
   
   /**
    * True for a non-null string that differs from lastBadHtml. onPrepareDialog uses it with the
    * live item's URI: only when the URI is new is stream metadata fetched; otherwise an empty
    * TrackInfo2 is shown straight away.
    */
   private boolean hasNewBadHtml(String html) {
      return html != null && !html.equals(lastBadHtml);
   }
   
   // -1 means: take the text color from the toolbar theme
   private void applyToolbarColor(int textColor) {
      if(textColor == -1) {
         int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
         if(toolbarTheme != 0) {
            iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
         }
      }
      else {
         iconColor = textColor;
      }
      // indicatorColor starts as iconColor and becomes the theme's secondary text color, with
      // iconColor passed as fallback, when a toolbar theme resolves.
      indicatorColor = iconColor;
      int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if(toolbarTheme != 0) {
         indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), iconColor);
      }
      // Primary controls and time labels get iconColor, the two mode indicators indicatorColor;
      // updateShuffleIndicator and updateRepeatIndicator later retint the indicators per mode.
      ImageView playButton = (ImageView) findViewById(R.id.play);
      if(playButton != null) {
         playButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView pauseButton = (ImageView) findViewById(R.id.pause);
      if(pauseButton != null) {
         pauseButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
      }
      TextView trackTitle = (TextView) findViewById(R.id.track_title);
      if(trackTitle != null) {
         trackTitle.setTextColor(iconColor);
      }
      TextView currentTime = (TextView) findViewById(R.id.time_current);
      if(currentTime != null) {
         currentTime.setTextColor(iconColor);
      }
      ImageView prevButton = (ImageView) findViewById(R.id.prev);
      if(prevButton != null) {
         prevButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView nextButton = (ImageView) findViewById(R.id.next);
      if(nextButton != null) {
         nextButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
      if(shuffleIndicator != null) {
         shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
      if(repeatIndicator != null) {
         repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
      }
      TextView totalTime = (TextView) findViewById(R.id.time_total);
      if(totalTime != null) {
         totalTime.setTextColor(iconColor);
      }
   }
   
   
   /**
    * Inflates the options menu, removes share unless showShareAction is set and removes refresh
    * unless needRefreshAction is set. When refresh stays, its item is kept for the spinner and a
    * spinner request made before the menu existed is replayed. The final call uses the
    * superclass's three-argument overload with the inflater.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      if(showShareAction) {
         MenuItem shareMenuItem = menu.findItem(R.id.share);
         if(shareMenuItem != null) {
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if(shareMenuItem != null) {
               shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else {
         menu.removeItem(R.id.share);
      }
      
      if(needRefreshAction) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if(startProgressWhenReady) {
            showRefreshSpinner();
         }
      }
      else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(inflater, menu, false);
   }
   
   
   /**
    * Writes the state that onCreate reads back. The info dialog's scroll offset is read live from
    * its ScrollView only while the dialog is showing; otherwise no offset is stored and onCreate
    * restores 0.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if(trackInfoItem != null) {
         outState.putParcelable("GettingTrackInfo", trackInfoItem);
      }
      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if(showingTrackInfo) {
         if(trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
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
      outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }
   
   
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * Pending sound request: -1 in both means none. They are always set and cleared together, and
    * requestWriteSettingsPermission or requestStoragePermissionForRingtone set them before any
    * dialog opens.
    */
   private int pendingPermissionItem = -1;
   private int pendingPermissionGroup = -1;
   /**
    * Polls the service once a second while playing: it updates the seek bar and current time
    * label, then reposts itself on the seek bar only if the service still plays, so pausing ends
    * the loop. A position of -1 shows 0:00.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
         if(audioService != null) {
            if(seekBar != null) {
               int currentPosition = audioService.getPosition();
               if(currentPosition != -1) {
                  seekBar.setProgress(currentPosition);
                  setCurrentTimeText(TimeFormatter.format(currentPosition));
               }
               else {
                  seekBar.setProgress(currentPosition);
                  setCurrentTimeText("0:00");
               }
               if(audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
         }
      }
   };
   
   
   /**
    * Shows pause while playing and play otherwise, but counts playback only when the service plays
    * this screen's playlist, so playback of another list shows the play button here.
    */
   private void updatePlayPauseButtons(final boolean isPlaying) {
      boolean playing = isPlaying && isServicePlayingPlaylist();
      if(playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if(playButton != null) {
         if(playing) {
            playButton.setVisibility(View.GONE);
         }
         else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      
      if(pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if(pauseButton != null) {
         if(playing) {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }
   
   /**
    * serviceBinding marks a bindService call in flight so onStart does not bind twice before
    * onServiceConnected; onStop resets both flags when it unbinds.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;
   /**
    * Takes the service instance from the binder, syncs the controls and starts the time blinker if
    * the player is paused. If the service has no playlist or an empty one, it receives this
    * screen's list; if it already holds the same playlist, this screen adopts the service's object
    * so both share order and position. A pending refresh then starts track 0, and the mode
    * indicators are refreshed from preferences.
    */
   private ServiceConnection playerConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service) {
         audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
         serviceBound = true;
         syncPlayerUi();
         if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if(refreshBlinker != null) {
               refreshBlinker.start();
            }
         }
         
         if(playlist != null && audioService != null) {
            Playlist p = audioService.getPlaylist();
            if(p == null || p.size() == 0) {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
            }
            else {
               // Adopting the service's object keeps its current index and shuffled order, and the
               // adapter is pointed at it so rows show the same state.
               if(playlist.isSamePlaylist(p)) {
                  playlist = p;
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                  if(adapter != null) {
                     adapter.setPlaylist(p);
                  }
               }
            }
            if(refreshPending) {
               playTrack(0);
               refreshPending = false;
            }
         }
         updateShuffleIndicator(getShuffleMode());
         updateRepeatIndicator(getRepeatMode());
      }
      
      @Override
      public final void onServiceDisconnected(ComponentName name) {
         serviceBound = false;
      }
   };
   
   
   /**
    * True only when the service is bound, a playlist exists and the service holds the same
    * playlist by isSamePlaylist. Most service-driven UI updates are gated on it so that another
    * screen's playback is not shown here.
    */
   private boolean isServicePlayingPlaylist() {
      return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
   }
   
   
   /**
    * Each tick flips the current time label between visible and invisible, making it blink while
    * paused. Every stop() call in this class is followed by forcing the label visible, since the
    * blinker may stop during an invisible phase.
    */
   private boolean blinkVisible = false;
   private Blinker refreshBlinker = new Blinker(new Runnable() {
      @Override
      public final void run() {
         if(currentTimeView != null) {
            if(blinkVisible) {
               currentTimeView.setVisibility(View.VISIBLE);
            }
            else {
               currentTimeView.setVisibility(View.INVISIBLE);
            }
            blinkVisible = !blinkVisible;
         }
      }
   });
   
   
   private SeekBar seekBar;
   /**
    * Refreshes the seek bar from the service. It is enabled only while the service plays this
    * list; its maximum becomes the track duration and its progress the current position, with 0:00
    * shown when a value is -1. It starts the progressUpdater loop when playing and installs a
    * listener that seeks only for user drags. When the service plays something else the seek bar
    * is disabled.
    */
   private void syncPlayerUi() {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if(seekBar != null) {
         if(audioService != null && isServicePlayingPlaylist()) {
            seekBar.setEnabled(true);
            if(audioService.hasTrack()) {
               seekBar.setMax(audioService.getDuration());
               // The title is written only when the view is not cached yet; playTrack and onStop
               // clear the cache so the next sync rewrites it.
               if(trackTitleView == null) {
                  setTrackTitle(audioService.getNowPlayingText());
               }
               int currentPosition = audioService.getPosition();
               if(currentPosition != -1) {
                  seekBar.setProgress(currentPosition);
                  setCurrentTimeText(TimeFormatter.format(currentPosition));
               }
               else {
                  seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
               }
               int totalTime = audioService.getDuration();
               if(totalTime != -1) {
                  setTotalTimeText(TimeFormatter.format(totalTime));
               }
               else {
                  setTotalTimeText("0:00");
               }
               if(audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
            else {
               seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  // Only user drags seek; progress set from code by the updater or receivers must
                  // not seek again.
                  if(fromUser) {
                     if(audioService != null) {
                        if(isServicePlayingPlaylist()) {
                           audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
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
            // Play/pause visibility follows the service each time the seek bar is resynced.
            updatePlayPauseButtons(audioService.isPlaying());
         }
         else {
            seekBar.setEnabled(false);
         }
      }
   }
   
   
   private TextView totalTimeView;
   /**
    * Looks the view up once and caches it; onStop does not clear this cache.
    */
   private void setTotalTimeText(final String time) {
      if(totalTimeView == null) {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }
      if(totalTimeView != null) {
         totalTimeView.setText(time);
      }
   }
   
   private TextView currentTimeView;
   private void setCurrentTimeText(final String time) {
      if(currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if(currentTimeView != null) {
         currentTimeView.setText(time);
      }
   }
   
   
   private TextView trackTitleView;
   /**
    * statusText is updated even when the view is missing, so the text still survives recreation.
    */
   private void setTrackTitle(final String title) {
      statusText = title;
      if(trackTitleView == null) {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }
      if(trackTitleView != null) {
         trackTitleView.setText(title);
      }
   }
   
   
   /**
    * Starts the track at index: moves the local current index and, if the adapter has an item
    * there and the service is known, hands the service this playlist and sends PLAY with
    * TRACK_INDEX. trackTitleView is cleared so the next sync rewrites the title. When the
    * connection flag is down it binds again with the same intent and onServiceConnected syncs;
    * otherwise it syncs at once. Without a service only the local index moves.
    */
   private void playTrack(final int index) {
      if(playlist != null) {
         playlist.setCurrentIndex(index);
      }
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      AudioItem item = (adapter != null ? adapter.getItem(index) : null);
      if(item != null) {
         if(audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent ppIntent = new Intent(audioService.getPlayAction(),
                                          null,
                                          Audio271989.this,
                                          audioService.getClass()
            );
            ppIntent.putExtra("com.mivorio.dev662530.app754365.extra.TRACK_INDEX", index);
            startService(ppIntent);
            trackTitleView = null;
            if(!serviceBound) {
               serviceBinding = true;
               bindService(ppIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
               syncPlayerUi();
            }
         }
      }
   }
   
   
   /**
    * Last step of the sound flow. It checks that external storage is mounted, the index valid and
    * the item present, refuses live streams, and refuses TYPE_RINGTONE on devices without
    * telephony, then starts SetRingtoneService with the item, playlist folder and type. Each
    * failure is reported by a long toast, naming the sound type where it matters.
    */
   private void setAsRingtone(int index, int type) {
      if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
         AudioItem item = null;
         if(playlist != null) {
            if(playlist.isValidIndex(index)) {
               item = playlist.getItem(index);
            }
            if(item != null) {
               if(item.type.isLive()) {
                  Toast.makeText(Audio271989.this,
                                     getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                     Toast.LENGTH_LONG
                  ).show();
               }
               else if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(Audio271989.this,
                                     R.string.unable_to_set_ringtone_on_wifi,
                                     Toast.LENGTH_LONG
                  ).show();
               }
               else {
                  final Intent setRingtoneIntent = new Intent(
                      Audio271989.this,
                      SetRingtoneService.class
                  );
                  setRingtoneIntent.putExtra("com.mivorio.dev662530.app754365.SetRingtoneService.AUDIO_ITEM", item);
                  setRingtoneIntent.putExtra("com.mivorio.dev662530.app754365.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                  setRingtoneIntent.putExtra("com.mivorio.dev662530.app754365.SetRingtoneService.RINGTONE_TYPE", type);
                  startService(setRingtoneIntent);
               }
            }
            else {
               Toast.makeText(Audio271989.this,
                                  R.string.error_could_not_get_selected_item,
                                  Toast.LENGTH_LONG
               ).show();
            }
         }
         else {
            Toast.makeText(Audio271989.this,
                               R.string.error_no_playlist,
                               Toast.LENGTH_LONG
            ).show();
         }
      }
      else {
         Toast.makeText(Audio271989.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG
         ).show();
      }
   }
   
   
   /**
    * Only the three RingtoneManager types used here have names; any other value throws
    * IllegalArgumentException, so callers must pass one of them.
    */
   private String getRingtoneTypeName(int type) {
      String ringtoneTypeStr;
      switch(type) {
         case RingtoneManager.TYPE_RINGTONE:
            ringtoneTypeStr = getString(R.string.ringtone);
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            ringtoneTypeStr = getString(R.string.notification_sound);
            break;
         case RingtoneManager.TYPE_ALARM:
            ringtoneTypeStr = getString(R.string.alarm_sound);
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }
      return ringtoneTypeStr;
   }
   
   /**
    * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService and
    * unregistered in onStop.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(!"com.mivorio.dev662530.app754365.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.mivorio.dev662530.app754365.SetRingtoneService.ERROR".equals(action);
         }
      }
   }
   
   
   /**
    * Turns player broadcasts into UI changes and ignores all of them unless the service plays this
    * screen's playlist. STATE_CHANGED maps Playing, Preparing, Paused and Stopped to button, seek
    * bar, blinker and title changes and then redraws the list; POSITION_CHANGED moves the seek
    * bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as the title.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         
         
         if(isServicePlayingPlaylist()) {
            if("com.mivorio.dev662530.app754365.broadcast.STATE_CHANGED".equals(action)) {
               String stateStr = intent.getStringExtra("com.mivorio.dev662530.app754365.extra.STATE");
               intent.getIntExtra("com.mivorio.dev662530.app754365.extra.PLAYER_TYPE", 0);
               // valueOf throws for a missing or unknown state name, so the service must send a
               // PlaybackState constant name.
               switch(AudioService.PlaybackState.valueOf(stateStr)) {
                  case Playing:
                     syncPlayerUi();
                     updatePlayPauseButtons(true);
                     if(refreshBlinker != null && currentTimeView != null) {
                        // Stopping the blinker can leave the label hidden, so it is forced
                        // visible.
                        refreshBlinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                     }
                     break;
                  // A new track is being prepared: title from the service, pause button shown and
                  // position reset to 0:00 before playback begins.
                  case Preparing:
                     if(audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                     }
                     updatePlayPauseButtons(true);
                     if(refreshBlinker != null && currentTimeView != null) {
                        refreshBlinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                     }
                     if(seekBar != null) {
                        seekBar.setProgress(0);
                     }
                     setCurrentTimeText("0:00");
                     break;
                  case Paused:
                     updatePlayPauseButtons(false);
                     if(refreshBlinker != null) {
                        refreshBlinker.start();
                     }
                     break;
                  case Stopped:
                     if(seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                     }
                     if(seekBar != null) {
                        seekBar.setProgress(0);
                     }
                     setCurrentTimeText("0:00");
                     updatePlayPauseButtons(false);
                     if(refreshBlinker != null && currentTimeView != null) {
                        refreshBlinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                     }
                     // On stop the title is blanked unless it already shows the no_track text.
                     if(statusText != null
                            && !statusText.equals(getString(R.string.no_track))
                     ) {
                        setTrackTitle("");
                     }
                     break;
               }
               RecyclerView.Adapter a = recyclerView.getAdapter();
               if(a != null) {
                  a.notifyDataSetChanged();
               }
            }
            else if("com.mivorio.dev662530.app754365.broadcast.POSITION_CHANGED".equals(action)) {
               if(seekBar != null) {
                  int currentPosition = intent.getIntExtra("com.mivorio.dev662530.app754365.extra.SEEK_POSITION", 0);
                  seekBar.setProgress(currentPosition);
                  setCurrentTimeText(TimeFormatter.format(currentPosition));
               }
            }
            else if("com.mivorio.dev662530.app754365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               String trackName = intent.getStringExtra("com.mivorio.dev662530.app754365.extra.NOW_PLAYING_TEXT");
               // Empty text becomes the no_track label; non-empty text arriving while stopped is
               // blanked unless the title already shows no_track, matching the Stopped case above.
               if(trackName == null || trackName.length() == 0) {
                  trackName = getString(R.string.no_track);
               }
               else {
                  if(audioService != null
                         && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                     if(statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        trackName = "";
                     }
                  }
               }
               setTrackTitle(trackName);
            }
            else if("com.mivorio.dev662530.app754365.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if("com.mivorio.dev662530.app754365.broadcast.ERROR".equals(action)) {
               String err = intent.getStringExtra("com.mivorio.dev662530.app754365.extra.ERROR_MESSAGE");
               if(err != null) {
                  setTrackTitle(err);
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
    * Background pass over the playlist that reconciles AudioCacheService entries with storage and
    * playback. It reaches the screen through its activity field, which has to be set before
    * execute. With a bound player it checks each cached file, queues auto-downloads, clears stale
    * playing marks and marks the current item; without one it only checks files. It returns true
    * when anything changed, and onPostExecute then redraws the list.
    */
   final class CacheStateUpdateTask extends AsyncTask {
      
      Audio271989 activity;
      
      @Override
      protected final Object doInBackground(Object[] params) {
         boolean result = false;
         if(activity.playlist != null && activity.audioCacheService != null) {
            boolean storageAvailable = CacheSettings.isCachingEnabled();
            boolean autoCache = CacheSettings.isAutoDownloadEnabled();
            AudioItem playingItem = null;
            if(activity.audioService != null) {
               boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

               if(playingThisPlaylist) {
                  playingItem = activity.audioService.getCurrentItem();
               }
               else {
                  playingItem = AudioItem.empty();
               }
               
               int count = activity.playlist.size();
               // isCancelled is checked on every step, so the cancel(true) from onStop ends the
               // loop early.
               for(int i = 0; i < count && !isCancelled(); ++i) {
                  boolean isPlayingItem = false;
                  AudioItem item = activity.playlist.getItem(i);
                  if(item != null) {
                     String uri = item.uri;
                     CacheItem ci = null;
                     isPlayingItem = item.isSameTrack(playingItem);
                     if(activity.audioCacheService.contains(uri)) {
                        ci = activity.audioCacheService.getItem(uri);
                        // Example: caching turned off makes storageAvailable false, so every
                        // downloaded entry loses its downloaded flag; with caching on, an entry
                        // whose file no longer exists loses it too.
                        if(ci.downloaded) {
                           boolean cacheFileOk = storageAvailable;
                           
                           if(cacheFileOk) {
                              if(activity.audioCacheService == null || uri == null || uri.length() == 0) {
                                 cacheFileOk = false;
                              }
                              else {
                                 cacheFileOk = new File(activity.audioCacheService.getFilePath(uri)).exists();
                              }
                           }
                           if(!cacheFileOk) {
                              activity.audioCacheService.setDownloaded(uri, false);
                              result = true;
                           }
                        }
                        // Auto-download applies only to QUEUED entries of downloadable, non-live
                        // items.
                        if(autoCache && ci.state == CacheItem.CacheState.QUEUED) {
                           if(item.isDownloadable()) {
                              if(!item.type.isLive()) {
                                 activity.audioCacheService.download(item.uri, false, false);
                              }
                           }
                        }
                        else if(ci.state == CacheItem.CacheState.PLAYING || ci.state == CacheItem.CacheState.STREAMING) {
                           // A PLAYING or STREAMING mark on any row other than the one the service
                           // plays from this list is reset to STOPPED.
                           if(!playingThisPlaylist || !isPlayingItem) {
                              activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                              result = true;
                           }
                        }
                     }
                     // The row the service plays gets STREAMING or PLAYING while playing and
                     // PAUSED while paused.
                     if(playingThisPlaylist && isPlayingItem) {
                        if(activity.audioService.isPlaying()) {
                           if(activity.audioService.isStreaming()) {
                              activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                              result = true;
                           }
                           else {
                              activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                              result = true;
                           }
                        }
                        else {
                           if(activity.audioService.isPaused()) {
                              activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                              result = true;
                           }
                        }
                     }
                  }
               }
            }
            else {
               int count = activity.playlist.size();
               for(int i = 0; i < count && !isCancelled(); ++i) {
                  AudioItem item = activity.playlist.getItem(i);
                  if(item != null) {
                     String uri = item.uri;
                     CacheItem ci = null;
                     if(activity.audioCacheService.contains(uri)) {
                        ci = activity.audioCacheService.getItem(uri);
                        if(ci.downloaded) {
                           boolean cacheFileOk = storageAvailable;
                           
                           if(cacheFileOk) {
                              if(activity.audioCacheService == null
                                     || uri == null || uri.length() == 0) {
                                 cacheFileOk = false;
                              }
                              else {
                                 cacheFileOk = new File(activity.audioCacheService.getFilePath(uri)).exists();
                              }
                           }
                           if(!cacheFileOk) {
                              activity.audioCacheService.setDownloaded(uri, false);
                              result = true;
                           }
                        }
                     }
                  }
               }
            }
         }
         else {
            if(activity.playlist != null) {
               AudioCacheService cacheService = activity.audioCacheService;
            }
         }
         return new Boolean(result);
      }
      
      @Override
      protected final void onPostExecute(Object arg) {
         Boolean result = (Boolean) arg;
         // A cancelled task or a pass with no changes skips the redraw.
         if(!isCancelled() && result && activity.recyclerView != null) {
            RecyclerView.Adapter a = activity.recyclerView.getAdapter();
            if(a != null) {
               a.notifyDataSetChanged();
            }
         }
      }
      
      @Override
      protected final void onCancelled() {
      }
   }
   
   
	/**
	 * Handles answers from the playlist manager service. LOADED and EXPANDED both take the
	 * manager's current playlist, reapply the stored modes, merge it with the service's list
	 * through syncPlaylists, refresh the list and indicators and, when the service was free or on
	 * this playlist, give it the new list. LOADED also saves and resyncs the player; EXPANDED
	 * hides the spinner. NOT_LOADED falls back to expandPlaylist, and an ERROR_EXPANDING status
	 * hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, final Intent intent) {
			String action = intent.getAction();
         if("com.mivorio.dev662530.app754365.Audio271989.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before the playlist field is replaced, so it compares the service's list
            // with the previous playlist.
            boolean isBound = false;
            if(audioService != null) {
               Playlist p = audioService.getPlaylist();
               isBound = p == null || p.isSamePlaylist(playlist);
            }
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist p = Audio271989_PlaylistManager.getCurrentPlaylist();
            if(p != null) {
               playlist = p;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncPlaylists(playlist);
               refreshPlaylistView();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());
               savePlaylist();
               if(isBound) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
               syncPlayerUi();
               // Restarts the time blinker if the service is paused on this playlist, since
               // syncPlayerUi does not.
               if(audioService != null && isServicePlayingPlaylist()) {
                  if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                     if(refreshBlinker != null) {
                        refreshBlinker.start();
                     }
                  }
               }
            }
         }
         else if("com.mivorio.dev662530.app754365.Audio271989.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            expandPlaylist();
         }
         else if("com.mivorio.dev662530.app754365.Audio271989.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean isBound = false;
            if(audioService != null) {
               Playlist p = audioService.getPlaylist();
               isBound = p == null || p.isSamePlaylist(playlist);
            }
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist p = Audio271989_PlaylistManager.getCurrentPlaylist();
            if(p != null) {
               playlist = p;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncPlaylists(playlist);
               refreshPlaylistView();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());
               if(isBound) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }
            hideRefreshSpinner();
         }
         else if("com.mivorio.dev662530.app754365.Audio271989.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
         }
			else if("com.mivorio.dev662530.app754365.Audio271989.PlaylistManager.broadcast.ERROR".equals(action)) {
				String playlistError = intent.getStringExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.STATUS");
				if(playlistError != null) {
               // valueOf throws for a status name that is not a PlaylistStatus constant.
               PlaylistStatus playlistErrorStatus = PlaylistStatus.valueOf(playlistError);
               switch(playlistErrorStatus) {
                  case ERROR_EXPANDING:
                     hideRefreshSpinner();
                     break;
                  default:
                     break;
               }
				}
			}
		}
	}
   
   private boolean refreshPending;
   
   /**
    * Moves the service onto masterPlaylist while keeping its playing track current. If the service
    * list differs from this screen's list and is not the same playlist as master, nothing changes.
    * Otherwise the index comes from the service list or, when that index is -1 or its item differs
    * from the one playing, from master by item and then by URI. Example: the playing track sits at
    * index 4 in the old order and 7 in master, so master's current index becomes 7.
    */
   private void syncPlaylists(Playlist masterPlaylist) {
      if(audioService != null && masterPlaylist != null) {
         Playlist p = audioService.getPlaylist();
         if(p != null) {
            Playlist.validate();
            // When the service list matches this screen's list, the index lookup is skipped and
            // only the playback state is copied below.
            if(!p.matches(playlist)) {
               if(!p.isSamePlaylist(masterPlaylist)) {
                  return;
               }
               int currentIndex = p.getCurrentIndex();
               if(currentIndex == -1 || !AudioItem.areSame(p.getItem(currentIndex), audioService.getCurrentItem())) { 
                  AudioItem nowPlaying = audioService.getCurrentItem();
                  if(nowPlaying!= null) {
                     currentIndex = masterPlaylist.indexOf(nowPlaying);
                     if(currentIndex == -1) {
                        currentIndex = masterPlaylist.indexOfUri(nowPlaying.uri);
                     }
                  }
                  else {
                     currentIndex = -1;
                  }
               }
               // An index of -1 or out of range leaves master's current index as it was.
               if(masterPlaylist.isValidIndex(currentIndex)) {
                  masterPlaylist.setCurrentIndex(currentIndex);
               }
            }
            masterPlaylist.playbackState = audioService.getPlaybackState();
         }
         // A service with no playlist also receives master here, without any copied state.
         audioService.setPlaylist(masterPlaylist);
         audioService.startIndex = 0;
      }
   }
   
   
   @Override
	protected void onPause() {
      super.onPause();
      // The scroll position and current track are stored each time the screen goes to the
      // background.
      savePlaylistState();
      retainingInstance = false;
	}
   
   
   @Override
	protected void onResume() {
		super.onResume();
	}
   
   
   /**
    * Set when a non-configuration instance is retained and cleared in onPause.
    */
   private boolean retainingInstance;
   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }
   
   /**
    * On connect it takes the cache service from the binder and asks it for this screen's cache
    * file; on disconnect it clears the bound flag and cacheHandle.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service) {
         audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
         cacheServiceBound = true;
         audioCacheService.requestCache("Audio271989_cache.dat");
      }
      
      @Override
      public final void onServiceDisconnected(ComponentName name) {
         cacheServiceBound = false;
         cacheHandle = null;
      }
   };
   private CacheBinding cacheHandle;
   
   
	/**
	 * Reads the default play mode, binds AudioService once with a START intent, registers
	 * receivers for player, ringtone and playlist-manager broadcasts, each only if not registered
	 * yet, and syncs the controls. onStop undoes each registration and the binding.
	 */
	@Override
	protected void onStart() {
      super.onStart();
      
      playerType = PodcastPreferences.getDefaultPlayMode(this);
      // Skips binding while already bound or while an earlier bind has not connected yet.
      if(!serviceBound && !serviceBinding) {
         serviceBinding = true;
         Intent playNow = new Intent("com.mivorio.dev662530.app754365.audio.action.START", null,
                                        this,
                                        AudioService.class
         );
         playNow.putExtra("com.mivorio.dev662530.app754365.extra.PLAYER_TYPE", 0);
         bindService(playNow,
                        playerConnection,
                        Context.BIND_AUTO_CREATE
         );
      }
      if(audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app754365.broadcast.STATE_CHANGED");
         filter.addAction("com.mivorio.dev662530.app754365.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.mivorio.dev662530.app754365.broadcast.POSITION_CHANGED");
         filter.addAction("com.mivorio.dev662530.app754365.broadcast.TRACK_CHANGED");
         filter.addAction("com.mivorio.dev662530.app754365.broadcast.ERROR");
         // With CATEGORY_DEFAULT in the filter, broadcasts that carry that category still match.
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         
         audioServiceReceiver = new AudioServiceReceiver();
         if(audioServiceReceiver != null) {
            registerReceiver(audioServiceReceiver, filter);
         }
      }
      if(setRingtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app754365.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.mivorio.dev662530.app754365.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         
         setRingtoneReceiver = new SetRingtoneReceiver();
         if(setRingtoneReceiver != null) {
            registerReceiver(setRingtoneReceiver, filter);
         }
      }
      if(playlistManagerReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app754365.Audio271989.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.mivorio.dev662530.app754365.Audio271989.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.mivorio.dev662530.app754365.Audio271989.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.mivorio.dev662530.app754365.Audio271989.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev662530.app754365.Audio271989.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistManagerReceiver = new PlaylistManagerReceiver();
         if(playlistManagerReceiver != null) {
            registerReceiver(playlistManagerReceiver, filter);
         }
      }
      syncPlayerUi();
   }
   
   
   /**
    * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
    * cache task, unbinds the player and unregisters the three receivers, clearing each field so
    * onStart can register again. The cached title view and seek bar are dropped so the next sync
    * looks them up and rewrites the title.
    */
   @Override
	protected void onStop() {
      super.onStop();
      if(playlistExpandable && !Audio271989_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylist();
      }
      if(cacheStateTask != null) {
         cacheStateTask.cancel(true);
         cacheStateTask = null;
      }
      if(serviceBound) {
         unbindService(playerConnection);
         serviceBound = false;
         serviceBinding = false;
      }
      if(audioServiceReceiver != null) { 
         unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      if(setRingtoneReceiver != null) {
         unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }
      if(playlistManagerReceiver != null) { 
         unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }
		trackTitleView = null;
      seekBar = null;
      hideRefreshSpinner();
      // onServiceConnected starts the blinker again after the next bind if the player is paused.
      if(refreshBlinker != null && currentTimeView != null) {
         refreshBlinker.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
	}
   
   /**
    * The playlist reaches the manager through the static setCurrentPlaylist hand-off and the
    * intent carries only the file name; the service answers with PLAYLIST_SAVED.
    */
   private void savePlaylist() {
      Intent pma = new Intent(
                                 "com.mivorio.dev662530.app754365.Audio271989.PlaylistManager.action.SAVE",
                                 null,
                                 this,
                                 Audio271989_PlaylistManager.class
      );
      pma.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
      Audio271989_PlaylistManager.setCurrentPlaylist(playlist);
      startService(pma);
   }
   
   
   
   
   /**
    * Display rotation captured in onCreate.
    */
   private int lastRotation = -1;
   
   
   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }
   
	@Override
	protected void onUserLeaveHint() {
	}

   
   /**
    * Shuffle items change the mode silently and leave handled false, so the superclass also sees
    * them; repeat items count as handled only when a playlist exists. Share sends plain text
    * describing the current track; stop sends the stop action; refresh saves the scroll state and
    * re-expands the playlist.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      int id = item.getItemId();
      boolean handled = false;
      switch(id) {
         case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
         case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
         case R.id.repeat_mode_off:
            if(playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_single:
            if(playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_all:
            if(playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;
         case R.id.share:
            String nowPlayingText = "";
            // Example: the service plays remote item "Song" at URI u, giving the listening_to text
            // for "Song" followed by " u". With no playing track the local current item is
            // described with getNowPlayingText, and with neither, ActivityIdResolver supplies the
            // text.
            if(audioService != null && audioService.hasTrack()) {
               String trackTitle = audioService.getNowPlayingText();
               if(trackTitle != null && trackTitle.length() > 0
                      && !trackTitle.equals(
                          getString(R.string.no_track))) {
                  nowPlayingText = getString(R.string.listening_to, trackTitle);
               }
               AudioItem audioItem = audioService.getCurrentItem();
               if(audioItem != null && audioItem.isRemote()) {
                  if(nowPlayingText.length() > 0) {
                     nowPlayingText += " ";
                  }
                  nowPlayingText += audioItem.uri;
               }
            }
            else {
               if(playlist != null && playlist.getCurrentIndex() != -1) {
                  nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
               }
            }
            
            if(nowPlayingText.length() == 0) {
               nowPlayingText = getString(
                   R.string.listening_to,
                   ActivityIdResolver.resolve(this, currentTrackIndex)
               );
            }
            
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(sendIntent);
            handled = true;
            break;
         case R.id.stop:
            if(audioService != null) {
               Intent stopNow = new Intent(audioService.getStopAction(),
                                              null,
                                              this,
                                              audioService.getClass()
               );
               startService(stopNow);
            }
            handled = true;
            break;
         case R.id.goto_current_track:
            handled = true;
            Toast.makeText(Audio271989.this, R.string.no_current_track,
                               Toast.LENGTH_LONG
            ).show();
            break;
         case R.id.refresh:
            savePlaylistState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
         default:
            break;
      }
      return handled || super.onOptionsItemSelected(item);
   }
   
   
   /**
    * Checks the shuffle and repeat submenu items that match the stored modes before the menu
    * opens; an unknown repeat mode checks the off item.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem item = menu.findItem(R.id.shuffle_mode);
      if(item != null) {
         SubMenu subMenu = item.getSubMenu();
         if(subMenu != null) {
            int id = R.id.shuffle_mode_on;
            if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               id = R.id.shuffle_mode_off;
            }
            item = subMenu.findItem(id);
            if(item != null) {
               item.setChecked(true);
            }
         }
      }
      
      
      item = menu.findItem(R.id.repeat_mode);
      if(item != null) {
         SubMenu subMenu = item.getSubMenu();
         if(subMenu != null) {
            int id = R.id.repeat_mode_off;
            Playlist.RepeatMode mode = getRepeatMode();
            switch(mode) {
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
            }
            item = subMenu.findItem(id);
            if(item != null) {
               item.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }
   
   
   /**
    * Runs before each showDialog. For DLG_TRACK_INFO it fills the info view from the trackInfo
    * fields, hiding heading, divider and text of each empty section. For DLG_GETTING_TRACK_INFO it
    * starts the lookup: live streams fetch stream metadata unless the URI matches lastBadHtml,
    * assets open their file descriptor inside the playlist folder and anything else is read as a
    * file. With no item it removes the progress dialog.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if(id == DLG_TRACK_INFO) {
         // The view is filled only while showingTrackInfo is set, which every path that shows
         // DLG_TRACK_INFO does first.
         if(showingTrackInfo) {
            if(trackInfoView != null) {
               TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
               if(titleText != null) {
                  if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
                     titleText.setText(trackInfoTitle);
                  }
                  else {
                     titleText.setText(getString(R.string.track_has_no_title));
                  }
               }
               
               View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
               View artistLine = trackInfoView.findViewById(R.id.artist_line);
               TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
               if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                  if(artistHeading != null) {
                     artistHeading.setVisibility(View.VISIBLE);
                  }
                  if(artistLine != null) {
                     artistLine.setVisibility(View.VISIBLE);
                  }
                  if(artistText != null) {
                     artistText.setText(trackInfoArtist);
                     artistText.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if(artistHeading != null) {
                     artistHeading.setVisibility(View.GONE);
                  }
                  if(artistLine != null) {
                     artistLine.setVisibility(View.GONE);
                  }
                  if(artistText != null) {
                     artistText.setVisibility(View.GONE);
                  }
               }
               
               View albumHeading = trackInfoView.findViewById(R.id.album_heading);
               View albumLine = trackInfoView.findViewById(R.id.album_line);
               TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
               if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                  if(albumHeading != null) {
                     albumHeading.setVisibility(View.VISIBLE);
                  }
                  if(albumLine != null) {
                     albumLine.setVisibility(View.VISIBLE);
                  }
                  if(albumText != null) {
                     albumText.setText(trackInfoAlbum);
                     albumText.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if(albumHeading != null) {
                     albumHeading.setVisibility(View.GONE);
                  }
                  if(albumLine != null) {
                     albumLine.setVisibility(View.GONE);
                  }
                  if(albumText != null) {
                     albumText.setVisibility(View.GONE);
                  }
               }
               
               View yearHeading = trackInfoView.findViewById(R.id.year_heading);
               View yearLine = trackInfoView.findViewById(R.id.year_line);
               TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
               if(trackInfoYear != null && trackInfoYear.length() > 0) {
                  if(yearHeading != null) {
                     yearHeading.setVisibility(View.VISIBLE);
                  }
                  if(yearLine != null) {
                     yearLine.setVisibility(View.VISIBLE);
                  }
                  if(yearText != null) {
                     yearText.setText(trackInfoYear);
                     yearText.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if(yearHeading != null) {
                     yearHeading.setVisibility(View.GONE);
                  }
                  if(yearLine != null) {
                     yearLine.setVisibility(View.GONE);
                  }
                  if(yearText != null) {
                     yearText.setVisibility(View.GONE);
                  }
               }
               
               View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
               View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
               TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
               if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                  if(shoutcastHeading != null) {
                     shoutcastHeading.setVisibility(View.VISIBLE);
                  }
                  if(shoutcastLine != null) {
                     shoutcastLine.setVisibility(View.VISIBLE);
                  }
                  if(shoutcastText != null) {
                     shoutcastText.setText(trackInfoShoutcast);
                     shoutcastText.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if(shoutcastHeading != null) {
                     shoutcastHeading.setVisibility(View.GONE);
                  }
                  if(shoutcastLine != null) {
                     shoutcastLine.setVisibility(View.GONE);
                  }
                  if(shoutcastText != null) {
                     shoutcastText.setVisibility(View.GONE);
                  }
               }
               
               View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
               View descriptionLine = trackInfoView.findViewById(R.id.description_line);
               TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
               if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                  if(descriptionHeading != null) {
                     descriptionHeading.setVisibility(View.VISIBLE);
                  }
                  if(descriptionLine != null) {
                     descriptionLine.setVisibility(View.VISIBLE);
                  }
                  if(descriptionText != null) {
                     descriptionText.setText(trackInfoDescription);
                     descriptionText.setVisibility(View.VISIBLE);
                     final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                     if(sv != null) {
                        // The scroll is posted so it runs after layout, when the restored offset
                        // can be reached.
                        sv.post(new Runnable() {
                           @Override
                           public final void run() {
                              sv.scrollTo(0, trackInfoScrollY);
                           }
                        });
                     }
                  }
               }
               else {
                  if(descriptionHeading != null) {
                     descriptionHeading.setVisibility(View.GONE);
                  }
                  if(descriptionLine != null) {
                     descriptionLine.setVisibility(View.GONE);
                  }
                  if(descriptionText != null) {
                     descriptionText.setVisibility(View.GONE);
                  }
               }
               
            }
         }
      }
      else if(id == DLG_GETTING_TRACK_INFO) {
         final AudioItem itemSelected = trackInfoItem;
         if(itemSelected != null) {
            if(itemSelected.type.isLive()) {
               if(hasNewBadHtml(itemSelected.uri)) {
                  trackInfoItem = itemSelected;
                  MetadataFetchTask metadataTask = new MetadataFetchTask(new TrackInfoResultListener(this, itemSelected));
                  trackInfoTask = metadataTask;
                  metadataTask.execute(new String[] { itemSelected.uri });
               }
               else {
                  showTrackInfo(itemSelected, TrackInfo2.empty());
               }
            }
            else if(itemSelected.isAsset()) {
               trackInfoItem = itemSelected;
               AssetInfoTask assetTask = new AssetInfoTask(new TrackInfoLoadedListener(this, itemSelected));
               trackInfoTask = assetTask;
               String path = "";
               try {
                  path = itemSelected.uri;
                  // Example: folder "tracks" and URI "a.mp3" open the asset "tracks/a.mp3"; an
                  // empty or null folder uses the URI alone.
                  if(playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                     path = playlist.folder + "/" + path;
                  }
                  assetTask.execute(new AssetFileDescriptor[] {
                                           getAssets().openFd(path)
                  });
               }
               catch(IOException e) {
                  e.printStackTrace();
                  trackInfoTask = null;
                  trackInfoItem = null;
                  if(harvestHandler != null) {
                     // Posted, so the dialog change happens after this preparation returns rather
                     // than inside it.
                     harvestHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                           showTrackInfo(itemSelected, TrackInfo2.empty());
                        }
                     });
                  }
               }
            }
            else {
               trackInfoItem = itemSelected;
               FileMetadataTask fileTask = new FileMetadataTask(new TrackInfoLoadedListener(this, itemSelected));
               trackInfoTask = fileTask;
               fileTask.execute(new String[] { itemSelected.uri });
            }
         }
         else {
            if(harvestHandler != null) {
               harvestHandler.post(new Runnable() {
                  @Override
                  public final void run() {
                     removeDialog(DLG_GETTING_TRACK_INFO);
                  }
               });
            }
         }
      }
   }
   
   /**
    * Clears the task and item, then on the handler replaces the progress dialog with the info
    * dialog. Live metadata adds the current song to the title after a blank line and fills the
    * stream section with online state, listener counts and bitrate; a null or empty result leaves
    * only the item title. Artist, album and year are blank on this path, the description comes
    * from the item and scrolling starts at the top.
    */
   private void showTrackInfo(final AudioItem itemSelected, final TrackInfo2 sti) {
      trackInfoTask = null;
      trackInfoItem = null;
      if(harvestHandler != null) {
         harvestHandler.post(new Runnable() {
            @Override
            public final void run() {
               removeDialog(DLG_GETTING_TRACK_INFO);
               if(sti != null && sti != TrackInfo2.empty()) {
                  String lineSep = System.getProperty("line.separator");
                  if(sti.getSongTitle().length() > 0) {
                     trackInfoTitle = itemSelected.title + lineSep + lineSep + sti.getSongTitle();
                  }
                  else {
                     trackInfoTitle = itemSelected.title;
                  }
                  trackInfoShoutcast = (sti.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                           + lineSep
                                           + getString(R.string.metadata_current_listeners, sti.currentListeners, sti.uniqueListeners)
                                           + lineSep
                                           + getString(R.string.metadata_peak_listeners, sti.peakListeners)
                                           + lineSep
                                           + getString(R.string.metadata_max_listeners, sti.maxListeners)
                                           + lineSep
                                           + getString(R.string.metadata_bitrate, sti.bitrate);
               }
               else {
                  trackInfoTitle = itemSelected.title;
                  trackInfoShoutcast = "";
               }
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = itemSelected.description;
               trackInfoScrollY = 0;
               // Set before showDialog because onPrepareDialog fills the view only while this is
               // true.
               showingTrackInfo = true;
               showDialog(DLG_TRACK_INFO);
               hasNewBadHtml(itemSelected.uri);
            }
         });
      }
   }
   
   /**
    * Scroll offset of the info dialog's ScrollView, saved across recreation and applied by
    * onPrepareDialog.
    */
   int trackInfoScrollY;
   
   /** The lookup is over: its task and item are dropped, as showTrackInfo does. */
   void refreshTrackInfoView() {
      trackInfoTask = null;
      trackInfoItem = null;
   }
   
   /** The dialog shows the new fields from its top. */
   void updateTrackInfoLabels() {
      trackInfoScrollY = 0;
   }
   
   /**
    * Text for the info dialog's sections, kept in fields so onSaveInstanceState can carry them and
    * onPrepareDialog can redraw them after recreation.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose lookup is running; saved across recreation, where its presence makes onCreate
    * reload the playlist with maximum age 0.
    */
   AudioItem trackInfoItem;
   
   /**
    * View of the info dialog, set in onCreateDialog and read by onPrepareDialog and
    * onSaveInstanceState.
    */
   private View trackInfoView;
   /**
    * Running lookup; cancelling the progress dialog cancels it.
    */
   TrackInfoTask trackInfoTask;
   
   /**
    * Creates each managed dialog once. The info dialog's OK or cancel clears showingTrackInfo so
    * it is not restored later. Cancelling the progress dialog cancels the running lookup, clears
    * the item and removes the dialog so the next request creates it fresh; with no task running it
    * only closes.
    */
   @Override
   protected Dialog onCreateDialog(int dialogId) {
      Dialog dialog;
      switch(dialogId) {
         case DLG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info)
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
         case DLG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  if(trackInfoTask != null) {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     trackInfoItem = null;
                     removeDialog(DLG_GETTING_TRACK_INFO);
                  }
               }
            });
            break;
         default:
            dialog = super.onCreateDialog(dialogId);
      }
      return dialog;
   }
   
   
   /**
    * Reuses one Toast for all messages and ignores null or empty ones.
    */
   private void showToast(String message) {
      if(message != null && message.length() > 0) {
         if(toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if(toast != null) {
            toast.setText(message);
            toast.show();
         }
      }
   }
   
   
   /**
    * Creates the adapter on first use or hands the existing one the current playlist, then scrolls
    * to the saved listIndex. With a refresh pending and the service bound, it starts track 0 if
    * the service is stopped, or paused on another playlist, and clears the pending flag either
    * way.
    */
   private void refreshPlaylistView() {
      if(recyclerView != null) {
         if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(this, this, Audio271989.this,
                                       playlist, R.layout.audio_list_row_audio271989
                )
            );
         }
         else {
            PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
            if(a != null) {
               a.setPlaylist(playlist);
            }
         }
         
         SharedPreferences stateSettings = getPreferences(Context.MODE_PRIVATE);
         int listIndex = 0;
         if(stateSettings != null) {
            listIndex = stateSettings.getInt("listIndex", 0);
            if(layoutManager != null) {
               layoutManager.scrollToPosition(listIndex);
            }
         }
         if(refreshPending && playlist != null && audioService != null) {
            boolean isBound = playlist.isSamePlaylist(audioService.getPlaylist());
            if(audioService.isStopped() || (audioService.isPaused() && !isBound)) {
               playTrack(0);
            }
            refreshPending = false;
         }
      }
   }
   
   /**
    * For expandable playlists it resumes ads and acts on the manager's stored status: EXPANDED
    * expands again and SAVED loads the file with a 24-hour maximum age; other statuses do nothing.
    */
   @Override
	protected void onRestart() {
      super.onRestart();
      if(playlistExpandable) {
         AdManager.resume();
         PlaylistStatus playlistStatus = Audio271989_PlaylistManager.readStatus(this);
         if(playlistStatus == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         }
         else if(playlistStatus == PlaylistStatus.SAVED) {
            loadPlaylist(86400000L);
         }
      }
   }
   
   @Override
   public String[] getParentClassNamesArray() {
      // Parent class names come from a resource array.
      return getResources().getStringArray(R.array.activity_000_classes);
   }
   
   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }
   
   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio271989_activity_title);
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
   protected boolean getHandleCustomWindowColor() {
      return false;
   }
   
   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }
   
   @Override
   protected boolean isDetailActivity() {
      return false;
   }
   
   /**
    * Always returns "audio_event".
    */
   private static String getEventName() {
      return "Audio".toLowerCase() + "_event";
   }
   
   /**
    * Created while the activity is constructed, so it posts to the main thread; showTrackInfo and
    * the error paths use it to change dialogs there.
    */
   private final Handler harvestHandler = new Handler();

   /**
    * Receives live stream metadata: a result opens the info dialog through showTrackInfo, and
    * error codes -1 and -3 store the returned html in lastBadHtml. Other codes change nothing
    * here.
    */
   static final class TrackInfoResultListener implements MetadataFetchTask.ResultListener {
       final Audio271989 activity;
       final AudioItem item;

       TrackInfoResultListener(Audio271989 activity, AudioItem item) {
           this.activity = activity;
           this.item = item;
       }

       @Override
       public void onResult(TrackInfo2 track) {
           activity.showTrackInfo(item, track);
       }

       @Override
       public void onError(String htmlResult, int code) {
           switch (code){
               case -3:
               case -1:
                   activity.lastBadHtml = htmlResult;
                   break;
           }
       }
   }

   /**
    * Receives tags read from an asset or file and opens the info dialog directly, without
    * showTrackInfo's handler post, so onTrackInfo has to run on the main thread.
    */
   static final class TrackInfoLoadedListener implements TrackInfoListener {
       final Audio271989 activity;
       final AudioItem item;

       TrackInfoLoadedListener(Audio271989 activity, AudioItem item) {
           this.activity = activity;
           this.item = item;
       }

       @Override
       public void onTrackInfo(TrackInfo trackInfo) {
           activity.removeDialog(DLG_GETTING_TRACK_INFO);
           // Also collapses the toolbar spinner in case it was showing.
           activity.hideRefreshSpinner();

           activity.trackInfoTitle = item.title;

           // A null trackInfo still opens the track info dialog, with artist, album and year blank.
           if (trackInfo != null) {
               activity.trackInfoArtist = trackInfo.artist;
               activity.trackInfoAlbum = trackInfo.album;
               activity.trackInfoYear = trackInfo.year;
           } else {
               activity.trackInfoArtist = "";
               activity.trackInfoAlbum = "";
               activity.trackInfoYear = "";
           }
           activity.trackInfoShoutcast = "";
           activity.trackInfoDescription = item.description;
           // Scroll reset and task cleanup come before showingTrackInfo is set and the dialog is
           // shown, so onPrepareDialog sees the final state.
           activity.updateTrackInfoLabels();
           activity.showingTrackInfo = true;
           activity.refreshTrackInfoView();
           activity.showDialog(DLG_TRACK_INFO);
       }
   }

   /**
    * Runnable for a failed lookup; it touches dialogs and a toast, so it has to run on the main
    * thread.
    */
   static final class TrackInfoErrorRunnable implements Runnable {
       final Audio271989 activity;

       TrackInfoErrorRunnable(Audio271989 activity) {
           this.activity = activity;
       }

       @Override
       public void run() {
           activity.removeDialog(DLG_GETTING_TRACK_INFO);
           // This only removes the progress dialog and reports the failure with a long toast. No
           // track info fields change.
           Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

       }
   }
}
