/*
 * Shows one fixed playlist of audio tracks in a list with play, pause, seek, shuffle and repeat
 * controls, and drives playback through a bound AudioService. The playlist comes from resource
 * arrays or from Audio271693_PlaylistManager, a service that loads, expands and saves a JSON file.
 * The activity and that service hand the list to each other through a static current playlist and
 * report back by broadcasts to PlaylistManagerReceiver. The activity binds in onStart and unbinds
 * in onStop, and it registers its receivers in onStart and unregisters them in onStop, so service
 * broadcasts update the seek bar, title and buttons only while it is started. Context menus on
 * rows lead to the track info dialogs, cache actions, sharing, or a two-step permission flow
 * (write settings, then storage) that ends in SetRingtoneService. Shuffle and repeat modes are
 * stored in shared preferences and copied onto both the local list and the service's list.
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
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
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

public class Audio271693 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.PlaylistContextMenuListener {

	private static boolean firstLaunch = true;
	/**
	 * Shared by every instance of the activity; isParentReachable is its only reader here.
	 */
	private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();
	
    /**
     * Assigned from the binder in onServiceConnected and nulled only in onDestroy, so after onStop
     * unbinds it still points at the last service; most callers check it for null because clicks
     * and broadcasts can come before the first bind completes.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart creates
     * and registers one only when the field is null, and onStop unregisters and nulls it, so
     * registrations and unregistrations stay paired.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and cleared in onStop; its owner field must point at this activity before execute.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * These views are looked up lazily and cached; onStop nulls trackTitleText and seekBar, and
     * playTrackAt nulls trackTitleText so that updateSeekBar reloads the title from the service.
     */
    private TextView trackTitleText;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private ImageButton playButton;
    private ImageButton pauseButton;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    
    /**
     * True when the track resources need expanding by the playlist manager; it decides how
     * onCreate sources the list and whether onRestart refreshes it and onStop saves it, and it
     * survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or adapter refresh starts track 0 and clears the
     * flag; onCreate resets it to false.
     */
    private boolean pendingRefresh;
    /**
     * The list the adapter shows; it is replaced when the manager reports a loaded or expanded
     * list, and it can be swapped for the service's own instance when both are the same playlist.
     */
    private Playlist playlist;
    private CacheBinding playlistLoader;
    /**
     * Last text given to setTrackTitle; the Stopped and NOW_PLAYING_TEXT branches compare it with
     * the no_track string to decide whether to blank the title, and it is saved and restored with
     * the instance state.
     */
    private String statusText;
    
    /**
     * Request codes 1, 2 and 3 mean ringtone, notification sound and alarm sound, and the extra is
     * the track index; both are kept across the settings screen and the permission dialog, and -1
     * means nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingRequestExtra = -1;
    
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    
    /**
     * Fixed defaults until applyThemeColors replaces them from the toolbar theme or the toolbar
     * swatch.
     */
    private int accentColor = -536870913;
    private int toolbarAccentColor = -536870913;
    private int toolbarColor;
    
    /**
     * serviceBinding is set before bindService so onStart doesn't bind twice while a bind is still
     * pending; it stays true after the connection arrives and only onStop resets both flags after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheConnectionBound;

    /**
     * These flags gate both which context-menu entries are added and whether the matching handlers
     * in onContextItemSelected do anything.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareMenuVisible = false;
    
    /**
     * trackInfoTask is the fetch in progress and pendingTrackInfoItem the item it is for; the item
     * is saved under "GettingTrackInfo" so a recreated activity can run the fetch again, and the
     * trackInfo strings below fill dialog 2 and are saved and restored with the instance state.
     */
    TrackInfoTask trackInfoTask;
    View trackInfoView;
    int trackInfoScrollY;
    AudioItem pendingTrackInfoItem;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    
    /**
     * Reused by showToast, so a new message replaces the text of the toast already shown instead
     * of queueing another one.
     */
    private Toast errorToast = null;

    /**
     * Found in onCreateOptionsMenu only when needRefreshAction is set; null means the menu isn't
     * built yet or has no refresh entry.
     */
    private MenuItem refreshMenuItem;
    
    /**
     * Records a showRefreshAction call made before the menu existed, so onCreateOptionsMenu can
     * replay it; it is saved with the instance state.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * Set when a non-configuration instance is retained and cleared again in onPause.
     */
    private boolean retainingInstance;
    
    /**
     * Created while the activity is constructed on the main thread, so Runnables posted to it run
     * there; showTrackInfo relies on this to touch dialogs after a background fetch reports.
     */
    private final Handler uiHandler = new Handler();
	
	private boolean blinkVisible = false;

	// Toggles the current time display on and off while playback is paused
	private Blinker blinkTimer = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				if (blinkVisible) {
					currentTimeText.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				// Each tick applies the current value and then flips it, so starting from false
				// the first tick hides the time, the next shows it, and so on; stopping the
				// blinker can leave the text hidden, which is why callers set it VISIBLE after
				// stop.
				blinkVisible = !blinkVisible;
			}
		}
	});

    /**
     * Passed to ActivityIdResolver.resolve to name the activity in share text when no track text
     * is available.
     */
    int fallbackIndex = -1;

    /**
     * Read from the default display in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Builds the share line for one item. With a non-empty title the parts in parentheses are
     * artist, album and year in that order, joined by ", " and skipping empty ones; remote items
     * then get their URI after a space. With no title the URI alone is used, and a null item or an
     * item with no title and no URI gives an empty track text; the result is always passed through
     * the listening_to format.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
		String trackTitle = "";
		if (audioItem != null) {
			trackTitle = audioItem.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String trackArtist = audioItem.artist;
				String trackAlbum = audioItem.album;
				String trackYear = audioItem.year;
				boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
				boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean hasYear = trackYear != null && trackYear.length() > 0;
				// Parentheses are added only when at least one of artist, album or year is
				// non-empty. Example: title "Song", no artist, album "B", year "1999" takes the
				// hasAlbum branch and gives "Song (B, 1999)".
				if (hasArtist || hasAlbum || hasYear) {
					String meta = trackTitle+" (";
					if (hasArtist) {
						meta = meta+trackArtist;
						if (hasAlbum) {
							meta = meta+", "+trackAlbum;
						}
						if (hasYear) {
							meta = meta+", "+trackYear;
						}
					}
					else if (hasAlbum) {
						meta = meta+trackAlbum;
						if (hasYear) {
							meta = meta+", "+trackYear;
						}
					}
					else if (hasYear) {
						meta = meta+trackYear;
					}
					meta = meta+")";
					trackTitle = meta;
				}
				// The title is non-empty here, so a remote track "Song" with no metadata becomes
				// "Song " followed by its URI.
				if (audioItem.isRemote()) {
					if (trackTitle.length() > 0) {
						trackTitle = trackTitle+" ";
					}
					trackTitle = trackTitle+audioItem.uri;
				}
			}
			else if (audioItem.uri != null && audioItem.uri.length() > 0) {
				trackTitle = audioItem.uri;
			}
			else {
				trackTitle = "";
			}
		}
		else {
			trackTitle = "";
		}
		return getString(R.string.listening_to, trackTitle);
	}

	/**
	 * Stores the request first, because both the rationale dialog and onRequestPermissionsResult
	 * read it back from the fields. Without storage permission it either explains first or asks
	 * directly, and the grant arrives later under the same request code; with the permission
	 * already granted it runs the action right away and clears the pending request.
	 */
	private void startPermissionFlow(int requestCode, int extra) {
    	pendingRequestType = requestCode;
    	pendingRequestExtra = extra;
    	
		int hasWriteExternalStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// The same listener serves both buttons of the confirm dialog, so anything other
				// than the positive button, like the cancel listener, drops the pending request.
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio271693.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
							break;
						default:
							pendingRequestType = -1;
							pendingRequestExtra = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRequestType = -1;
						pendingRequestExtra = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else {
	    	// Codes 1, 2 and 3 match the context-menu group ids and select the ringtone,
	    	// notification or alarm type; any other code does nothing but still clears the pending
	    	// request.
	    	switch (requestCode) {
	    	case 1:
		    	setAsRingtone(extra, RingtoneManager.TYPE_RINGTONE);
	    		break;
	    	case 2:
		    	setAsRingtone(extra, RingtoneManager.TYPE_NOTIFICATION);
	    		break;
	    	case 3:
		    	setAsRingtone(extra, RingtoneManager.TYPE_ALARM);
	    		break;
	    	default:
	    		break;
	    	}
	    	pendingRequestType = -1;
	    	pendingRequestExtra = -1;
		}
	}

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAge in
     * milliseconds as the age limit; onCreate passes a day, or 0 while a track info dialog is
     * being restored. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
    	Intent intent = 
			new Intent(
				"com.mivorio.dev662530.app754365.Audio271693.PlaylistManager.action.LOAD",
				null,
				Audio271693.this,
				Audio271693_PlaylistManager.class
			); 
		intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", "Audio271693"+"_playlist.json"); 
		intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
    }
    
	/**
	 * Receives a finished fetch. The task fields are cleared at once on the calling thread, while
	 * the dialog work is posted to the UI thread: it drops the progress dialog 3, fills the
	 * trackInfo fields and opens dialog 2, which onPrepareDialog then fills.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
			        AudioItem aItem = item;
			        TrackInfo2 info = trackInfo;
		            removeDialog(3);
					
					// Compares by identity with TrackInfo2.empty(), the value this class passes
					// when nothing was fetched; then only the item title shows and the empty
					// trackInfoShoutcast makes onPrepareDialog hide the stream section.
					if (info == null || info == TrackInfo2.empty()) {
						trackInfoTitle = aItem.title;
						trackInfoShoutcast = "";
					}
					else {
						final String separator = System.getProperty("line.separator");
						// A non-empty song title is added under the item title after two line
						// separators, e.g. "Station", a blank line, then "Song".
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = aItem.title+separator+separator+info.getSongTitle();
						}
						else {
							trackInfoTitle = aItem.title;
						}
						// One line each for online status, current and unique listeners, peak
						// listeners, maximum listeners and bitrate, joined with the platform line
						// separator.
						trackInfoShoutcast = 
								(info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))+separator+
								getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))+separator+
								getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))+separator+
								getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))+separator+
								getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
									
					}
					// Artist, album and year are cleared here, so onPrepareDialog hides those
					// sections; the description comes from the item itself.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = aItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					
					isHtmlChanged(aItem.uri);
				}
			});
		}
	}

	/**
	 * The info dialog shows the fields just set: no fetch is pending any more, so a state save
	 * doesn't restart one, and the dialog opens at its top.
	 */
	void updateTrackViews() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		trackInfoScrollY = 0;
	}

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
        	// The binder holds the service in binder.serviceRef. The cast assumes AudioService is the
        	// service behind this connection.
        	ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            
            // Refreshing right after the bind lets a paused track show its blinking time and
            // position at once, without waiting for the next state broadcast.
            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            	if (blinkTimer != null) {
            		blinkTimer.start();
            	}
            }
            
            if (playlist != null && audioService != null) {
        		Playlist audioServicePlaylist = audioService.getPlaylist();
        		// A service with no list gets this activity's list without auto play, so binding
        		// alone does not start playback. If the service already holds the same playlist,
        		// its instance replaces ours and goes into the adapter, so the current index and
        		// playback state shown come from the service; a service playing a different
        		// playlist is left untouched.
        		if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
            		audioService.setPlaylist(playlist);
	            	audioService.startIndex = 0;
	        		audioService.setAutoPlay(false);
        		}
        		else {
        			if (playlist.isSamePlaylist(audioServicePlaylist)) {
                		playlist = audioServicePlaylist;
		            	audioService.startIndex = 0;
		        		audioService.setAutoPlay(false);
		        		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		        		if (adapter != null) {
		        			adapter.setPlaylist(audioServicePlaylist);
		        		}
        			}
        		}
        		// A pending refresh starts the first track as soon as a service is available.
        		if (pendingRefresh) {
        			playTrackAt(0);
                	pendingRefresh = false;
        		}
            }
            
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
        	ServiceBinder binder = (ServiceBinder)service;
            // The cache service is asked for the cache file named after this activity as soon as
            // the binder arrives.
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheConnectionBound = true;
                
            cacheService.requestCache("Audio271693"+"_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Dropping playlistLoader together with the flag ties that binding to the cache
            // connection's lifetime.
            cacheConnectionBound = false;
            playlistLoader = null;
        }
    };
    
    /**
     * Turns AudioService broadcasts into UI updates; every action is ignored unless the service is
     * playing the same playlist as this screen, so playback of some other list never moves this
     * seek bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev662530.app754365.broadcast.STATE_CHANGED".equals(action)) {
                	String stateName = intent.getStringExtra("com.mivorio.dev662530.app754365.extra.STATE");
                	intent.getIntExtra("com.mivorio.dev662530.app754365.extra.PLAYER_TYPE", 0);
                	
        			// stateName must be the name of a PlaybackState constant; valueOf throws on
        			// null or on an unknown name.
        			switch (AudioService.PlaybackState.valueOf(stateName)) {
					// The blinker is stopped and the time forced visible, because a stop mid-cycle
					// could leave the text hidden.
					case Playing:
		            	updateSeekBar();
		            	updatePlayPauseButtons(true);
	            		if (blinkTimer != null) {
	                		if (currentTimeText != null) {
		            			blinkTimer.stop();
	                			currentTimeText.setVisibility(View.VISIBLE);
	                		}
	            		}
						break;
					case Paused:
		            	updatePlayPauseButtons(false);
	            		if (blinkTimer != null) {
	                		blinkTimer.start();
	            		}
						break;
					// seekBar may have been nulled by onStop, so it is looked up again before the
					// reset to 0 and "0:00".
					case Stopped:
			            if (seekBar == null) {
			            	seekBar = (SeekBar)findViewById(R.id.seekbar);
			            }
			            if (seekBar != null) {
			            	seekBar.setProgress(0);
			            }
			            setCurrentTimeText("0:00");
		            	updatePlayPauseButtons(false);
	            		if (blinkTimer != null) {
	                		if (currentTimeText != null) {
		            			blinkTimer.stop();
	                			currentTimeText.setVisibility(View.VISIBLE);
	                		}
	            		}
	        			// The title is blanked on stop unless it already shows the no_track text.
	        			if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
	        				setTrackTitle("");
	        			}
						break;
					// While preparing, the title comes from the service and the pause button
					// shows, so the user can pause before sound starts.
					case Preparing:
				    	if (audioService != null) {
				    		setTrackTitle(audioService.getNowPlayingText());
				    	}
		            	updatePlayPauseButtons(true);
	            		if (blinkTimer != null) {
			    			if (currentTimeText != null) {
			    				blinkTimer.stop();
			        			currentTimeText.setVisibility(View.VISIBLE);
			    			}
	            		}
				        if (seekBar != null) {
				        	seekBar.setProgress(0);
				        }
			    		setCurrentTimeText("0:00");
						break;
					default:
						break;
        			}
            		// The adapter is refreshed after every state change so rows can show the new
            		// playback state; this assumes onCreate has set recyclerView.
            		RecyclerView.Adapter adapter = recyclerView.getAdapter();
        			if (adapter != null) {
        				adapter.notifyDataSetChanged();
        			}
                }
                else if ("com.mivorio.dev662530.app754365.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                    	// The position uses the same unit as the seek bar maximum that
                    	// updateSeekBar takes from getDuration.
                    	int pos = intent.getIntExtra("com.mivorio.dev662530.app754365.extra.SEEK_POSITION", 0);
                    	seekBar.setProgress(pos);
                    	setCurrentTimeText(TimeFormatter.format(pos));
                    }
                }
                else if ("com.mivorio.dev662530.app754365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev662530.app754365.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. While the service is stopped, a new text blanks
                    // the title instead unless the title already reads no_track, matching the
                    // Stopped branch above.
                    if (text == null || text.length() == 0) {
                    	text = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    	if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    		text = "";
                    	}
                    }
                	setTrackTitle(text);
                }
                else if ("com.mivorio.dev662530.app754365.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.mivorio.dev662530.app754365.broadcast.ERROR".equals(action)) {
            		String errorMessage = intent.getStringExtra("com.mivorio.dev662530.app754365.extra.ERROR_MESSAGE");
            		// The error message replaces the track title; a broadcast without a message
            		// changes nothing.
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

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev662530.app754365.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev662530.app754365.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }
    
    /**
     * Handles the playlist manager's replies to loadPlaylist, expandPlaylist and savePlaylistFile.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev662530.app754365.Audio271693.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced: true when the service has no list or holds
				// one that isSamePlaylist matches with the old list.
				boolean playingCurrentPlaylist = 
						audioService != null &&
							(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// The stored shuffle and repeat modes override whatever modes the loaded list
				// carries.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				
            	// The manager hands the list over through its static current playlist rather than
            	// in the intent.
            	Playlist listedPlaylist = Audio271693_PlaylistManager.getCurrentPlaylist();
            	if (listedPlaylist != null) {
	            	playlist = listedPlaylist;
	            	playlist.repeatMode = repeatMode;
	            	playlist.shuffleMode = shuffleMode;
	            	// applyPlaylistToService runs after playlist already points at the new list,
	            	// so its matches check compares the service's list with the new one.
	            	applyPlaylistToService(playlist);
	        		
	        		refreshAdapter();
	        		updateShuffleIndicator(loadShuffleMode());
	        		updateRepeatIndicator(loadRepeatMode());
	        		// The list is written back through the manager with the modes just applied.
	        		savePlaylistFile();
	        		// When the service had no list or the old one, it is given the new instance
	        		// and restarts from startIndex 0.
	        		if (playingCurrentPlaylist) {
		        		audioService.setPlaylist(playlist);
		            	audioService.startIndex = 0;
	        		}
	        		updateSeekBar();
	                // A paused track gets its blinking time back, since the seek bar refresh above
	                // leaves the text visible.
	                if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                		if (blinkTimer != null) {
		            		blinkTimer.start();
                		}
	                }
            	}
            }
            else if ("com.mivorio.dev662530.app754365.Audio271693.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            	// No saved list could be loaded, so the playlist is built again from the resource
            	// arrays.
            	expandPlaylist();
            }
            else if ("com.mivorio.dev662530.app754365.Audio271693.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as PLAYLIST_LOADED except that the file is not saved again here,
				// because expandPlaylist asks the manager to save after expanding, and the seek
				// bar is not refreshed.
				boolean playingCurrentPlaylist = 
						audioService != null &&
							(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				
            	Playlist listedPlaylist = Audio271693_PlaylistManager.getCurrentPlaylist();
            	if (listedPlaylist != null) {
	            	playlist = listedPlaylist;
	            	playlist.repeatMode = repeatMode;
	            	playlist.shuffleMode = shuffleMode;
	            	applyPlaylistToService(playlist);
	        		
	        		refreshAdapter();
	        		updateShuffleIndicator(loadShuffleMode());
	        		updateRepeatIndicator(loadRepeatMode());
	        		if (playingCurrentPlaylist) {
		        		audioService.setPlaylist(playlist);
		            	audioService.startIndex = 0;
	        		}
            	}
        		// The refresh progress is hidden even when no list came back, so the spinner never
        		// outlives the expansion.
        		hideRefreshAction();
            }
            else if ("com.mivorio.dev662530.app754365.Audio271693.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev662530.app754365.Audio271693.PlaylistManager.broadcast.ERROR".equals(action)) {
        		String stateName = intent.getStringExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.STATUS");
        		if (stateName != null) {
        			// The status name must be a PlaylistStatus constant; only ERROR_EXPANDING
        			// stops the refresh progress, other errors leave it as it is.
        			PlaylistStatus state = PlaylistStatus.valueOf(stateName);
            		switch (state) {
            		case ERROR_EXPANDING:
                		hideRefreshAction();
            			break;
            		default:
            			break;
            		}
        		}
            }
        }

    }

    /**
     * Gives newPlaylist to the service while trying to keep the service's current track. If the
     * service's list neither matches playlist nor is the same playlist as newPlaylist, the method
     * returns without touching the service. Otherwise the current index is taken from the
     * service's list when that index still points at the service's current item, and is looked up
     * in newPlaylist by item and then by URI when it doesn't.
     */
    private void applyPlaylistToService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.validate();
				if (!audioServicePlaylist.matches(playlist)) {
					if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int current = audioServicePlaylist.getCurrentIndex();
					// Example: the service list reports index -1 while playing an item whose URI
					// sits at index 5 of newPlaylist; the item lookup fails, the URI lookup gives
					// 5, and newPlaylist's current index becomes 5.
					if (current == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(current), audioService.getCurrentItem())) {
						// Lost track
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							current = newPlaylist.indexOf(currentItem);
							if (current == -1) {
								// Try again by URI
								current = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							current = -1;
						}
					}
					// An index that is still -1 or out of range leaves newPlaylist's own current
					// index unchanged.
					if (newPlaylist.isValidIndex(current)) {
						newPlaylist.setCurrentIndex(current);
					}
				}
				// The playback state is copied whenever the service already has a list, matched or
				// not, so rows draw the right state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// A service without any list also gets newPlaylist here, starting from index 0.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
    }

    /**
     * Polls the service once a second and reposts itself only while it is playing, so pausing or
     * stopping ends the chain; updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
        	if (audioService != null) {
	            if (seekBar != null) {
	            	int pos = audioService.getPosition();
	            	// The service reports -1 when no position is known; the seek bar is still set
	            	// to it and the time shows "0:00".
	            	if (pos != -1) {
		            	seekBar.setProgress(pos);
		            	setCurrentTimeText(TimeFormatter.format(pos));
	            	}
	            	else {
	            		seekBar.setProgress(pos);
		            	setCurrentTimeText("0:00");
	            	}
	            	
	            	if (audioService.isPlaying()) {
		                seekBar.postDelayed(progressUpdater, 1 * DateUtils.SECOND_IN_MILLIS);
	            	}
	            }
        	}
        }
    };
    
    @Override
    public void onTrackClick(int position) {
        // Negative positions, which a row can report when it has no adapter position, are ignored.
        if (position >= 0) {
    		playTrackAt(position);
    		getEventName();
    		getActivityTitleForAnalytics();
        }
    }
    
    /**
     * Every entry uses the row index as its item id and one of the group ids that
     * onContextItemSelected switches on: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
     * sound, 4 share. The info entry needs a non-null item, and the ringtone entry also needs
     * telephony; an invalid index adds nothing.
     */
    @Override
	public void onCreateTrackContextMenu(ContextMenu menu, int menuTrackIndex) {
    	if (playlist != null && playlist.isValidIndex(menuTrackIndex)) {
            AudioItem item = playlist.getItem(menuTrackIndex);
    		if (item != null) {
    			menu.setHeaderTitle(item.title);
    			menu.add(6, menuTrackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
    		}
    		else {
    			menu.setHeaderTitle(R.string.audio_context_menu_title);
    		}
	        if (ringtoneEnabled && hasTelephony()) {
	        	menu.add(1, menuTrackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
	        }
	        if (notificationSoundEnabled) {
	        	menu.add(2, menuTrackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
	        }
	        if (alarmSoundEnabled) {
	        	menu.add(3, menuTrackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
	        }
	    	if (shareEnabled) {
	    		menu.add(4, menuTrackIndex, Menu.NONE, R.string.audio_context_menu_share);
	    	}
    	}
	}

	/**
	 * Background pass that lines cache entries up with the files on disk and with what the service
	 * is playing, then refreshes the list when any entry changed. doInBackground dereferences
	 * owner, so it must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
	
		Audio271693 owner;
		
    	@Override
    	protected Object doInBackground(Object[] input) {
        	boolean refreshNeeded = false;
        	if (owner.playlist != null && owner.cacheService != null) {
	    		boolean cleanup = CacheSettings.isCachingEnabled();
	    		boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
	    		if (owner.audioService != null) {
	    			// When the service plays another list, currentItem is an empty item, so no row
	    			// of this list counts as the current track.
	    			boolean sameSource = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
	                AudioItem currentItem = sameSource ? owner.audioService.getCurrentItem() : AudioItem.empty();
	        		int len = owner.playlist.size();
	            	for (int i = 0; i < len; i++) {
	            		if (isCancelled()) {
	        				break;
	        			}
	            		AudioItem item = owner.playlist.getItem(i);
	            		if (item != null) {
	                    	String uri = item.uri;
	                    	boolean sameTrack = item.isSameTrack(currentItem);
	            			if (owner.cacheService.contains(uri)) {
	                    		CacheItem cacheItem = owner.cacheService.getItem(uri);
	                    		// A downloaded entry keeps that mark only when caching is on and
	                    		// its file exists; with caching off exists stays false, so every
	                    		// downloaded entry is marked not downloaded.
	                    		if (cacheItem.downloaded) {
		                    		boolean exists = false;
		                			if (cleanup) {
		                    			if (owner.cacheService != null && uri != null && uri.length() > 0) {
		                    				File file = new File(owner.cacheService.getFilePath(uri));
		                        			if (file.exists()) {
			                        			exists = true;
		                        			}
		                    			}
		                			}
		                			if (!exists) {
		                				owner.cacheService.setDownloaded(uri, false);
			                			refreshNeeded = true;
		                			}
	                    		}
	                			CacheItem.CacheState cacheState = cacheItem.state;
	            				// Queued entries start downloading only with auto download on, and
	            				// only for downloadable, non-live items.
	            				if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
					    			if (item.isDownloadable() && !item.type.isLive()) {
						    			owner.cacheService.download(item.uri, false, false);
					    			} 
					            }
					            else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
			                    	if (!sameSource || !sameTrack) {
					                	owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
					                	refreshNeeded = true;
				                	}
					            }
	                    	}
	            			// The current track gets its status from the service: streaming or
	            			// playing while it plays, paused while paused; this runs whether or
	            			// not the cache already has an entry for it.
	            			if (sameSource && sameTrack) {
					            if (owner.audioService.isPlaying()) {
					                if (owner.audioService.isStreaming()) {
					                	owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
					                	refreshNeeded = true;
					                }
					                else {
					                	owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
					                	refreshNeeded = true;
					                }
					            }
					            else if (owner.audioService.isPaused()) {
				                	owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
				                	refreshNeeded = true;
					            }
	                    	}
	            		}
	                }
	    		}
	    		else {
	        		int len = owner.playlist.size();
	            	for (int i = 0; i < len; i++) {
	            		if (isCancelled()) {
	        				break;
	        			}
	            		AudioItem item = owner.playlist.getItem(i);
	            		if (item != null) {
	                    	String uri = item.uri;
	            			if (owner.cacheService.contains(uri)) {
	                    		CacheItem cacheItem = owner.cacheService.getItem(uri);
	                    		if (cacheItem.downloaded) {
		                    		boolean exists = false;
		                			if (cleanup) {
		                    			if (owner.cacheService != null && uri != null && uri.length() > 0) {
		                    				File file = new File(owner.cacheService.getFilePath(uri));
		                        			if (file.exists()) {
			                        			exists = true;
		                        			}
		                    			}
		                			}
		                			if (!exists) {
		                				owner.cacheService.setDownloaded(uri, false);
			                			refreshNeeded = true;
		                			}
	                    		}
	                    	}
	            		}
	                }
	    		}
        	}
			return new Boolean(refreshNeeded);
    	}

    	@Override
    	protected void onCancelled() {
    	}
    	
    	@Override
    	protected void onPostExecute(Object result) {
    		Boolean changed = (Boolean)result;
        	// Results of a cancelled pass, like the one onStop cancels, are dropped, and the list
        	// is redrawn only when something changed.
        	if (!isCancelled() && changed && owner.recyclerView != null) {
        		RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
    			if (adapter != null) {
    				adapter.notifyDataSetChanged();
    			}
        	}
    	}

	}
    
	@Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

	@Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
	
	@Override
	protected String getActivityTitleForAnalytics() {
	  return getString(R.string.Audio271693_activity_title);
	}

    private static String getEventName() {
        // Lowercases the activity type and adds a suffix, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }
    
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * Stores the first fully visible row, the playback state and the current index in this
	 * activity's private preferences; refreshAdapter reads listIndex back to restore the scroll.
	 * NO_POSITION, such as with an empty list, is stored as row 0, and commit writes synchronously
	 * before onPause returns.
	 */
	private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
            	listIndex = 0;
            }
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
	            SharedPreferences.Editor spe = sp.edit();
	            if (spe != null) {
		            spe.putInt("listIndex", listIndex);
		            if (playlist != null) {
			            spe.putString("playerState", playlist.playbackState.name());
			            spe.putInt("currentTrack", playlist.getCurrentIndex());
		            }
		            spe.commit();
	            }
            }
        }
	}

    /**
     * Starts the manager's expand action with the ids of the four track resource arrays. The
     * playlist built first carries only key, source, modes and class name, and it becomes the
     * manager's current playlist before the service starts; the manager saves after expanding and
     * answers with PLAYLIST_EXPANDED or ERROR, and the refresh progress shows until then.
     */
    private void expandPlaylist() {
    	Intent startIntent = 
				new Intent( 
						"com.mivorio.dev662530.app754365.Audio271693.PlaylistManager.action.EXPAND", 
						null, 
						getApplicationContext(), 
						Audio271693_PlaylistManager.class); 

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio271693/playlist_754365_662530_271693";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();
        Playlist newPlaylist = expander.build();

        Audio271693_PlaylistManager.setCurrentPlaylist(newPlaylist);
    	startIntent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILES_RES_ID", R.array.Audio271693_track_files);
    	startIntent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio271693_track_titles);
    	startIntent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio271693_track_descriptions);
    	startIntent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio271693_track_types);
		startIntent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", "Audio271693"+"_playlist.json"); 
		startIntent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    	startService(startIntent);
    	
        showRefreshAction();
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        // The preferences file is shared by every audio screen that uses this name; a missing key
        // gives OFF.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev662530.app754365.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
		    String editListAsString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
		    repeatMode = Playlist.RepeatMode.valueOf(editListAsString);
        }
    	// valueOf either returns a constant or throws, so this fallback chain runs only when prefs
    	// is null.
    	if (repeatMode == null) {
    		// Else use initial values from the playlist or the audioService (whichever is available)
    		if (playlist != null) {
	        	repeatMode = playlist.repeatMode;
    		}
    		else if (audioService != null) {
    			repeatMode = audioService.getRepeatMode();
    		}
    		else {
    			repeatMode = Playlist.RepeatMode.OFF;
    		}
    	}
    	return repeatMode;
    }
    
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        // Same scheme as loadRepeatMode under key "PLAYLIST_MODE", defaulting to SEQUENTIAL; the
        // fallback runs only when prefs is null.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev662530.app754365.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
		    String editListAsString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
		    shuffleMode = Playlist.ShuffleMode.valueOf(editListAsString);
        }
    	if (shuffleMode == null) {
    		// Else use initial values from the playlist or the audioService (whichever is available)
    		if (playlist != null) {
	        	shuffleMode = playlist.shuffleMode;
    		}
    		else if (audioService != null) {
    			shuffleMode = audioService.getShuffleMode();
    		}
    		else {
    			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    		}
    	}
    	return shuffleMode;
    }
    
    private void setTrackTitle(String text) {
    	// statusText is recorded even when the view can't be found, so saved state and the stop
    	// checks still see the latest text.
    	statusText = text;
        if (trackTitleText == null) {
        	trackTitleText = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
	        trackTitleText.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeText == null) {
        	totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
	        totalTimeText.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
        	currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
	        currentTimeText.setText(text);
        }
    }

    /**
     * Makes index current and starts it through the service with the whole playlist. The
     * index is set on the playlist even when no item or service is available.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
    		playlist.setCurrentIndex(index);
        }
    	
    	// recyclerView is dereferenced without a check, so this must run after onCreate.
    	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    	// The item comes from the adapter, so index must be a row position.
    	AudioItem item = adapter != null ? adapter.getItem(index) : null;
    	if (item != null && audioService != null) {
    		// The service gets the whole list with auto play off, and the play intent carries the
    		// chosen index in TRACK_INDEX.
    		audioService.setPlaylist(playlist);
        	audioService.startIndex = 0;
    		audioService.setAutoPlay(false);
            Intent startIntent =
            		new Intent( 
	            		audioService.getPlayAction(), 
	            		null, 
	            		Audio271693.this, 
	            		audioService.getClass()); 
            startIntent.putExtra("com.mivorio.dev662530.app754365.extra.TRACK_INDEX", index); 
            startService(startIntent);

            // Clearing the cached title view makes the next updateSeekBar load the title from the
            // service.
            trackTitleText = null;
            // An unbound service is bound now so onServiceConnected refreshes the controls; a
            // bound one is refreshed directly.
            if (!serviceBound) {
            	serviceBinding = true;
            	bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
            	updateSeekBar();
            }
    	}
    }

    /**
     * Creates the adapter on first use, with this activity as context and as both listeners, and
     * later only swaps its playlist. The scroll comes back from the listIndex preference. A
     * pending refresh plays track 0 when the service is stopped, or paused on another list, and is
     * cleared either way.
     */
    void refreshAdapter() {
    	if (recyclerView != null) {
    		if (recyclerView.getAdapter() == null) {
    			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio271693));
    		}
    		else {
            	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    			if (adapter != null) {
    				adapter.setPlaylist(playlist);
    			}
    		}

        	SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                int lastIndex = sp.getInt("listIndex", 0);
                if (layoutManager != null) {
                	layoutManager.scrollToPosition(lastIndex);
                }
            }

            if (pendingRefresh && playlist != null && audioService != null) {
            	boolean foundCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
            	if (audioService.isStopped() || (audioService.isPaused() && !foundCurrent)) {
        			playTrackAt(0);
            	}
            	pendingRefresh = false;
            }
        }
    }

    /**
     * Expands the refresh item's action view to show progress; with no menu yet the request is
     * kept in startProgressWhenReady and replayed by onCreateOptionsMenu.
     */
    private void showRefreshAction() { 
    	if (refreshMenuItem != null) {
    		MenuItemCompat.expandActionView(refreshMenuItem);
    		startProgressWhenReady = false;
    	}
    	else {
        	startProgressWhenReady = true;
    	}
    }
    
    /**
     * Clearing startProgressWhenReady also cancels a deferred show that the menu has not yet
     * replayed.
     */
    void hideRefreshAction() { 
    	if (refreshMenuItem != null) {
    		MenuItemCompat.collapseActionView(refreshMenuItem);
    	}
    	startProgressWhenReady = false;
    }

	private boolean isPlayingCurrentPlaylist() {
		// Same-playlist check used throughout to decide whether service state belongs to this
		// screen.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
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
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the write-settings screen opened by requestWriteSettingsPermission. With the
		// permission now granted, the saved request moves on to the storage permission step;
		// otherwise it is dropped. Other codes go straight to super.
		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingRequestExtra != -1) {
					startPermissionFlow(pendingRequestType, pendingRequestExtra);
				}
			}
			else {
				pendingRequestType = -1;
		    	pendingRequestExtra = -1;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
    	super.onBackPressed();
    }

	/**
	 * Play hands the service the whole list and the list's current index, or 0 with no list. Pause
	 * and stop just forward actions. Previous and next go to the service only when it plays this
	 * list; otherwise they only move the local current index and redraw rows, with no sound.
	 */
	@Override
	public void onClick(View v) {
    	if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
            	if (audioService != null) {
		    		audioService.setPlaylist(playlist);
		        	audioService.startIndex = 0;
		            Intent startIntent = new Intent( 
		            		audioService.getPlayAction(), 
		            		null, 
		            		Audio271693.this, 
		            		audioService.getClass()); 
		            startIntent.putExtra("com.mivorio.dev662530.app754365.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
		            startIntent.putExtra("com.mivorio.dev662530.app754365.extra.PLAYER_TYPE", 0);
		            startService(startIntent);
		            getEventName();
		            getActivityTitleForAnalytics();
            	}
            }
            else if (id == R.id.pause) {
            	if (audioService != null) {
		            Intent startIntent = new Intent( 
		            		audioService.getPauseAction(), 
		            		null, 
		            		Audio271693.this, 
		            		audioService.getClass()); 
					startService(startIntent);
            	}
            }
            else if (id == R.id.stop) {
            	if (audioService != null) {
		            Intent startIntent = new Intent( 
		            		audioService.getStopAction(), 
		            		null, 
		            		Audio271693.this, 
		            		audioService.getClass()); 
					startService(startIntent);
            	}
            }
            else if (id == R.id.prev) {
    			if (isPlayingCurrentPlaylist()) {
			        Intent startIntent = new Intent( 
			        		audioService.getPreviousAction(), 
			        		null, 
			        		Audio271693.this, 
			        		audioService.getClass()); 
					startService(startIntent);
	    		}
	    		else if (playlist != null) {
	    			playlist.previous();
	    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    			if (adapter != null) {
	    				adapter.notifyDataSetChanged();
	    			} 
	    		}
	    		else {
					Toast.makeText(Audio271693.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    		}
            }
            else if (id == R.id.next) {
    			if (isPlayingCurrentPlaylist()) {
			        Intent startIntent = new Intent( 
			        		audioService.getNextAction(), 
			        		null, 
			        		Audio271693.this, 
			        		audioService.getClass()); 
					startService(startIntent);
	    		}
	    		else if (playlist != null) {
	    			playlist.advance(Playlist.AdvanceReason.MANUAL);
	    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    			if (adapter != null) {
	    				adapter.notifyDataSetChanged();
	    			} 
	    		}
	    		else {
					Toast.makeText(Audio271693.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    		}
            }
            else if (id == R.id.indicator_shuffle) {
            	Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            	// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not on
            	// the list's own field.
            	if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
            		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            	}
            	else {
            		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            	}
            }
            else if (id == R.id.indicator_repeat) {
            	Playlist.RepeatMode repeatMode = loadRepeatMode();
        		// Each tap moves one step along OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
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
	 * The item id is the track index and the group id picks the action. Groups 1 to 3 go to the
	 * storage permission step when settings can be written and through the settings screen first
	 * when not; 11 and 12 download with and without auto play, 13 cancels a download, 14 and 15
	 * play, 16 to 18 pause, stop or reset the current track, 19 deletes the cached file, 4 shares
	 * and 6 opens track info.
	 */
	@Override
    public boolean onContextItemSelected(MenuItem item) {
    	boolean handled = false;
        int menuTrackIndex = item.getItemId();
        // An entry whose item id is -1 is never handled here and goes straight to super.
        if (menuTrackIndex != -1) {
            switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
            		if (canWriteSettings()) {
    		    		startPermissionFlow(1, menuTrackIndex);
            		}
            		else {
            			requestWriteSettingsPermission(1, menuTrackIndex);
            		}
                }
	            // handled is set even when the feature flag is off, so super never sees these
	            // groups.
	            handled = true;
	            break;
            case 2:
                if (notificationSoundEnabled) {
            		if (canWriteSettings()) {
    		    		startPermissionFlow(2, menuTrackIndex);
            		}
            		else {
            			requestWriteSettingsPermission(2, menuTrackIndex);
            		}
                }
	            handled = true;
	            break;
            case 3:
                if (alarmSoundEnabled) {
            		if (canWriteSettings()) {
    		    		startPermissionFlow(3, menuTrackIndex);
            		}
            		else {
            			requestWriteSettingsPermission(3, menuTrackIndex);
            		}
                }
	            handled = true;
	            break;
	    	case 4:
		    	if (shareEnabled) {
		    		Intent shareIntent = null;
		    		if (playlist != null) {
	    				AudioItem audioItem = playlist.getItem(menuTrackIndex);
						if (audioItem != null) {
							// The share text is built like the now-playing line, and the
							// resolver's activity name is used when it comes out empty.
							String trackTitle = buildNowPlayingText(audioItem);
    						if (trackTitle.length() == 0) {
								trackTitle = getString(R.string.listening_to, ActivityIdResolver.resolve(Audio271693.this, fallbackIndex));
							}
							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackTitle);
						}
						else {
							Toast.makeText(Audio271693.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(Audio271693.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
	    			if (shareIntent != null) {
	    				startActivity(shareIntent);
	    			}
		    	}
	            handled = true;
	    		break;
	    	case 14:
	    		playTrackAt(menuTrackIndex);
	    		getEventName();
	    		getActivityTitleForAnalytics();
	            handled = true;
	            break;
	    	case 15:
	    		playTrackAt(menuTrackIndex);
	    		getEventName();
	    		getActivityTitleForAnalytics();
	            handled = true;
	            break;
	    	case 11:
    			if (playlist != null) {
    				AudioItem audioItem = playlist.getItem(menuTrackIndex);
	    			// Downloads go through the bound cache service when there is one, and
	    			// otherwise through a DOWNLOAD intent to AudioCacheService; live or
	    			// non-downloadable items are skipped.
	    			if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
	    				if (cacheService != null) {
			    			cacheService.download(audioItem.uri, false, true);
	    				}
	    				else {
					    	Intent cacheServiceIntent = new Intent( 
					    			"com.mivorio.dev662530.app754365.AudioCache.action.DOWNLOAD", 
					        		null, 
					        		getApplicationContext(), 
					        		AudioCacheService.class); 
					    	cacheServiceIntent.putExtra("com.mivorio.dev662530.app754365.extra.FROM_URI", audioItem.uri); 
				    		cacheServiceIntent.putExtra("com.mivorio.dev662530.app754365.extra.AUTOPLAY", true);
					    	startService(cacheServiceIntent);
	    				}
	    				getEventName();
	    				getActivityTitleForAnalytics();
	    			}
    			}
	            handled = true;
	            break;
	    	case 12:
    			if (playlist != null) {
    				AudioItem audioItem = playlist.getItem(menuTrackIndex);
	    			if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
	    				if (cacheService != null) {
	    					cacheService.download(audioItem.uri, false, false);
	    				}
	    				else {
					    	Intent cacheServiceIntent = new Intent( 
					    			"com.mivorio.dev662530.app754365.AudioCache.action.DOWNLOAD", 
					        		null, 
					        		getApplicationContext(), 
					        		AudioCacheService.class); 
					    	cacheServiceIntent.putExtra("com.mivorio.dev662530.app754365.extra.FROM_URI", audioItem.uri); 
				    		cacheServiceIntent.putExtra("com.mivorio.dev662530.app754365.extra.AUTOPLAY", false);
					    	startService(cacheServiceIntent);
	    				}
	    			}
    			}
	            handled = true;
	    		break;
	    	case 13:
    			if (playlist != null && cacheService != null) {
    				AudioItem audioItem = playlist.getItem(menuTrackIndex);
	    			if (audioItem != null) {
				    	cacheService.cancelDownload(audioItem.uri);
	    			}
    			}
	            handled = true;
	    		break;
	    	case 16:
	            // Pause, stop and reset act on the service only when it plays this source and the
	            // row is its current track.
	            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuTrackIndex)) {
    		    	audioService.startIndex = 0;
            		audioService.setAutoPlay(false);
		            Intent startIntent = new Intent( 
		            		audioService.getPauseAction(), 
		            		null, 
		            		Audio271693.this, 
		            		audioService.getClass()); 
					startService(startIntent);
	            }
	            handled = true;
	            break;
	    	case 17:
	            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuTrackIndex)) {
		        	audioService.startIndex = 0;
            		audioService.setAutoPlay(false);

		            Intent startIntent = new Intent( 
		            		audioService.getStopAction(), 
		            		null, 
		            		Audio271693.this, 
		            		audioService.getClass()); 
					startService(startIntent);
	            }
	            handled = true;
	            break;
	    	case 18:
    			if (audioService != null && playlist != null) {
		            boolean reupdateCacheUIRequired = false;
		            // For the service's current track the reset also seeks to 0; for any other row
		            // only the cached progress is reset, and that needs the cache service.
		            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuTrackIndex)) {
		            	// Set progress to zero
		            	audioService.startIndex = 0;
		        		audioService.setAutoPlay(false);
		            	audioService.seekTo(0);
		            	if (cacheService != null) {
	    	    			cacheService.setProgress(playlist.getUri(menuTrackIndex), 0);
		            	}
		            	reupdateCacheUIRequired = true;
		            }
		            else if (cacheService != null) {
    	    			cacheService.setProgress(playlist.getUri(menuTrackIndex), 0);
		            	reupdateCacheUIRequired = true;
		            }
		            // The list is redrawn only when some progress was actually reset.
		            if (reupdateCacheUIRequired) {
		        		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		    			if (adapter != null) {
		    				adapter.notifyDataSetChanged();
		    			}
		            }
    			}
	            handled = true;
	            break;
	    	case 19:
    			if (playlist != null) {
    				AudioItem audioItem = playlist.getItem(menuTrackIndex);
	            	if (audioItem != null) {
	    				if (cacheService != null) {
	    					cacheService.deleteCachedFile(audioItem.uri);
	    				}
	    				else {
						    Intent cacheServiceIntent = new Intent(
						    		"com.mivorio.dev662530.app754365.AudioCache.action.DELETE", 
						            null, 
						            getApplicationContext(), 
						            AudioCacheService.class); 
						    cacheServiceIntent.putExtra("com.mivorio.dev662530.app754365.extra.FROM_URI", audioItem.uri);
						    startService(cacheServiceIntent);
	    				}
	            	}
    			}
	            handled = true;
	            break;
	    	case 6:
	    		if (playlist != null) {
	    			AudioItem audioItem = playlist.getItem(menuTrackIndex);
	    			if (audioItem != null) {
	    				audioItem.type.isLive();
	    				// The item is stored before showDialog(3), because onPrepareDialog reads
	    				// pendingTrackInfoItem to start the fetch.
	    				pendingTrackInfoItem = audioItem;
	    				showDialog(3);
	        		}
	    		}
	       		handled = true;
	            break;
            }
        }
        // super sees only items no group above handled.
        return handled || super.onContextItemSelected(item);
    }   
	
    /**
     * Dialog 3 is the progress dialog shown while track info is fetched; dialog 2 is the info
     * dialog, whose inflated view is kept in trackInfoView for onPrepareDialog and
     * onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
        switch (id) {
        case 3:
        	ProgressDialog progressDialog = new ProgressDialog(this);
        	dialog = progressDialog;
    		progressDialog.setMessage(getString(R.string.getting_track_info));
    		progressDialog.setIndeterminate(true);
    		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		        @Override
		        public void onCancel(DialogInterface dialog) {
		            // Cancelling also cancels a running fetch and removes the dialog, so the next
		            // showDialog(3) builds it again and onPrepareDialog starts a new fetch.
		            if (trackInfoTask != null) {
		            	trackInfoTask.cancel(true);
		            	trackInfoTask = null;
			    		pendingTrackInfoItem = null;
		    			removeDialog(3);
		            }
		        }
		    });
            break;
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).
                setIcon(android.R.drawable.ic_dialog_info).
                setView(trackInfoView).
                setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Closing the info dialog either way clears showingTrackInfo, so it is not
                        // restored after recreation.
                        showingTrackInfo=false;
                    }
                }).
                setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                    	showingTrackInfo=false;
                    }
                }).
                create();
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
        switch (id) {
        case 3:
        	// Runs each time dialog 3 is shown and starts the fetch that fits the pending item.
        	// The stream's listener hands the result to showTrackInfo and the tag listener fills the
        	// fields itself; either swaps the progress dialog for the info dialog.
        	final AudioItem item = pendingTrackInfoItem;
        	if (item != null) {
        		// For live items isHtmlChanged is true when the URI is non-null and differs from
        		// lastBadHtml; otherwise the info dialog opens at once with empty stream info.
        		if (item.type.isLive()) {
        			if (isHtmlChanged(item.uri)) {
        				pendingTrackInfoItem = item;
        				MetadataFetchTask shoutcastTask = new MetadataFetchTask(new Audio271693_MetadataResultListener(this, item));
        				trackInfoTask = shoutcastTask;
        				shoutcastTask.execute(new String[] {item.uri});
        			}
        			else {
        				showTrackInfo(item, TrackInfo2.empty());
        			}
        		}
        		else {
        			pendingTrackInfoItem = item;
        			TrackInfoListener listener = new Audio271693_TrackInfoListener(this, item);
        			// Asset paths are taken relative to the playlist folder when it is set, e.g.
        			// folder "audio" and URI "a.mp3" open "audio/a.mp3".
        			if (item.isAsset()) {
        				AssetInfoTask assetTask = new AssetInfoTask(listener);
        				trackInfoTask = assetTask;
        				try {
        					String uri = item.uri;
        					String folder = playlist != null ? playlist.folder : null;
        					String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
        					assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
        				}
        				catch (IOException e) {
        					e.printStackTrace();
        					trackInfoTask = null;
        					pendingTrackInfoItem = null;
        					if (uiHandler != null) {
        						uiHandler.post(new Runnable() {
        							@Override
        							public void run() {
        								showTrackInfo(item, TrackInfo2.empty());
        							}
        						});
        					}
        				}
        			}
        			else {
        				// Any other non-live item has its metadata read from its URI.
        				FileMetadataTask remoteTask = new FileMetadataTask(listener);
        				trackInfoTask = remoteTask;
        				remoteTask.execute(new String[] {item.uri});
        			}
        		}
        	}
        	else if (uiHandler != null) {
        		uiHandler.post(new Runnable() {
        			@Override
        			public void run() {
        				removeDialog(3);
        			}
        		});
        	}
            break;
        case 2:
            // Each section, artist, album, year, stream and description, is shown with its heading
            // and divider only when its text is non-empty, and all three views go GONE otherwise;
            // the title falls back to track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
            	TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
            	if (title != null) {
            		if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                		title.setText(trackInfoTitle);
            		}
            		else {
                		title.setText(getString(R.string.track_has_no_title));
            		}
            	}
        		
            	View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            	View artistLine = trackInfoView.findViewById(R.id.artist_line);
            	TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
            	if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            		if (artistHeading != null) {
            			artistHeading.setVisibility(View.VISIBLE);
            		}
            		if (artistLine != null) {
            			artistLine.setVisibility(View.VISIBLE);
            		}
            		if (artist != null) {
            			artist.setText(trackInfoArtist);
            			artist.setVisibility(View.VISIBLE);
            		}
            	}
            	else {
            		if (artistHeading != null) {
            			artistHeading.setVisibility(View.GONE);
            		}
            		if (artistLine != null) {
            			artistLine.setVisibility(View.GONE);
            		}
            		if (artist != null) {
            			artist.setVisibility(View.GONE);
            		}
            	}
            	
            	View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            	View albumLine = trackInfoView.findViewById(R.id.album_line);
            	TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
            	if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            		if (albumHeading != null) {
            			albumHeading.setVisibility(View.VISIBLE);
            		}
            		if (albumLine != null) {
            			albumLine.setVisibility(View.VISIBLE);
            		}
            		if (album != null) {
            			album.setText(trackInfoAlbum);
            			album.setVisibility(View.VISIBLE);
            		}
            	}
            	else {
            		if (albumHeading != null) {
            			albumHeading.setVisibility(View.GONE);
            		}
            		if (albumLine != null) {
            			albumLine.setVisibility(View.GONE);
            		}
            		if (album != null) {
            			album.setVisibility(View.GONE);
            		}
            	}

            	View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            	View yearLine = trackInfoView.findViewById(R.id.year_line);
            	TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
            	if (trackInfoYear != null && trackInfoYear.length() > 0) {
            		if (yearHeading != null) {
            			yearHeading.setVisibility(View.VISIBLE);
            		}
            		if (yearLine != null) {
            			yearLine.setVisibility(View.VISIBLE);
            		}
            		if (year != null) {
            			year.setText(trackInfoYear);
            			year.setVisibility(View.VISIBLE);
            		}
            	}
            	else {
            		if (yearHeading != null) {
            			yearHeading.setVisibility(View.GONE);
            		}
            		if (yearLine != null) {
            			yearLine.setVisibility(View.GONE);
            		}
            		if (year != null) {
            			year.setVisibility(View.GONE);
            		}
            	}

            	View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            	View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            	TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            	if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            		if (shoutcastHeading != null) {
            			shoutcastHeading.setVisibility(View.VISIBLE);
            		}
            		if (shoutcastLine != null) {
            			shoutcastLine.setVisibility(View.VISIBLE);
            		}
            		if (shoutcast != null) {
            			shoutcast.setText(trackInfoShoutcast);
            			shoutcast.setVisibility(View.VISIBLE);
            		}
            	}
            	else {
            		if (shoutcastHeading != null) {
            			shoutcastHeading.setVisibility(View.GONE);
            		}
            		if (shoutcastLine != null) {
            			shoutcastLine.setVisibility(View.GONE);
            		}
            		if (shoutcast != null) {
            			shoutcast.setVisibility(View.GONE);
            		}
            	}
            	
            	View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            	View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            	TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
            	if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            		if (descriptionHeading != null) {
            			descriptionHeading.setVisibility(View.VISIBLE);
            		}
            		if (descriptionLine != null) {
            			descriptionLine.setVisibility(View.VISIBLE);
            		}
            		if (description != null) {
            			description.setText(trackInfoDescription);

                		description.setVisibility(View.VISIBLE);
                		final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                		if (scrollView != null) {
                			// The scroll is restored after layout via post, using trackInfoScrollY
                			// saved in onSaveInstanceState; it runs only when a description is
                			// present.
                			scrollView.post(new Runnable() {
                				@Override
                				public void run() {
    		        				scrollView.scrollTo(0, trackInfoScrollY);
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
            		if (description != null) {
            			description.setVisibility(View.GONE);
            		}
            	}
            }
            break;
        default:
            break;
        }
    }
    
    private boolean isHtmlChanged(String uri) {
    	// Null URIs never count as changed.
    	return uri != null && !uri.equals(lastBadHtml);
	}

    /**
     * Volatile, so a write on any thread is seen by the UI thread when isHtmlChanged reads it; it
     * is saved and restored under "LastBad7Html".
     */
    volatile String lastBadHtml;

	private boolean canWriteSettings() {
		boolean hasWriteSettingsPermission = true;
		// Before Android M the permission is granted at install time, so this reports true there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			hasWriteSettingsPermission = android.provider.Settings.System.canWrite(this);
		}
		return hasWriteSettingsPermission;
	}

	/**
	 * Saves the request, then after confirmation opens the system screen that lets this package
	 * write settings, with request code 50; onActivityResult picks the flow up again when the user
	 * returns.
	 */
	private void requestWriteSettingsPermission(int requestCode, int audioIndex) {
		pendingRequestType = requestCode;
		pendingRequestExtra = audioIndex;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev662530.app754365"));
					startActivityForResult(intent, 50);
					break;
				default:
					pendingRequestType = -1;
					pendingRequestExtra = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				pendingRequestType = -1;
				pendingRequestExtra = -1;
			}
		});
	}

	/**
	 * Both buttons call the same click listener, which tells them apart by which; back or a touch
	 * outside calls onCancel.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onOkClick, DialogInterface.OnCancelListener onCancel) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onOkClick)
				.setNegativeButton(android.R.string.cancel, onOkClick)
				.setOnCancelListener(onCancel)
				.create().show();
	}

    /**
     * Needs mounted external storage and a playlist item at trackIndex. Live items and, on devices
     * without telephony, the ringtone type are refused with a toast; otherwise SetRingtoneService
     * gets the item, the playlist folder and the type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
    	String state = Environment.getExternalStorageState();
    	if (Environment.MEDIA_MOUNTED.equals(state)) {
	    	AudioItem audioItem = null;
	    	if (playlist != null) {
	        	if (playlist.isValidIndex(trackIndex)) {
	    	    	audioItem = playlist.getItem(trackIndex);
	        	}
	        	if (audioItem != null) {
		        	if (audioItem.type.isLive()) {
						Toast.makeText(Audio271693.this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		        	}
	        		else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Audio271693.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
	        		}
	        		else {
			    		Intent startIntent = new Intent(this, SetRingtoneService.class);
			    		startIntent.putExtra("com.mivorio.dev662530.app754365.SetRingtoneService.AUDIO_ITEM", audioItem);
			    		startIntent.putExtra("com.mivorio.dev662530.app754365.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			    		startIntent.putExtra("com.mivorio.dev662530.app754365.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			    		startService(startIntent);
	        		}
	        	}
	        	else {
					Toast.makeText(Audio271693.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	        	}
	    	}
	    	else {
				Toast.makeText(Audio271693.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    	}
    	}
    	else {
			Toast.makeText(Audio271693.this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    	}
    }
    
    private String getTypeName(int ringtoneType) {
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
        	return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
        	return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM:
        	return getString(R.string.alarm_sound);
        default:
        	// Only the three RingtoneManager types used in this class are expected; anything else
        	// throws.
        	throw new IllegalArgumentException("Invalid type: "+ringtoneType);
        }
	}
    
	private void showToast(String message) {
    	// Null or empty messages show nothing.
    	if (message != null && message.length() > 0) {
	    	if (errorToast == null) {
	        	errorToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	    	}
	    	if (errorToast != null) {
	            errorToast.setText(message);
	            errorToast.show();
	    	}
    	}
    }
    
    private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony being present; only PHONE_TYPE_NONE
		// counts as absent.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
    
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is shown as an action only when shareMenuVisible is set, and removed
		// otherwise.
		if (shareMenuVisible) {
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
        // The refresh item is kept only when needRefreshAction is set, and a progress request made
        // before the menu existed is replayed now that the item exists.
        if (needRefreshAction) {
	        refreshMenuItem = menu.findItem(R.id.refresh);
	        if (startProgressWhenReady) {
	        	showRefreshAction();
	        }
        }
        else {
	        refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
        }

        boolean handled = super.onCreateOptionsMenu(inflater, menu, false);
		return handled;
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The fetch is cancelled so its listener doesn't act on a destroyed activity, and the
		// service reference is dropped.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			// Repeat items count as handled only when a playlist exists; without one they go on to
			// super.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
	            handled = true;
			}
			break;
		case R.id.repeat_mode_off:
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
	    case R.id.refresh:
	    	// The scroll and current track are saved before expanding, so refreshAdapter can
	    	// restore the scroll position afterwards.
	    	savePlaylistState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
	    	handled = true;
	        break;
	    // The shuffle items leave handled false, so super.onOptionsItemSelected also receives
	    // them.
	    case R.id.shuffle_mode_off:
	    	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
	        break;
	    case R.id.shuffle_mode_on:
	    	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
	        break;
	    case R.id.share: {
    		String trackTitle = "";
    		// The service's now-playing text is preferred, plus the URI for remote items; without
    		// a loaded track the local current item is used, and the resolver's activity name
    		// fills in when both give nothing.
    		if (audioService != null && audioService.hasTrack()) {
	    		String currentTitle = audioService.getNowPlayingText();
	    		if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
	    			trackTitle = getString(R.string.listening_to, currentTitle);
	    		}
	        	AudioItem autoItem = audioService.getCurrentItem();
	        	if (autoItem != null && autoItem.isRemote()) {
	        		if (trackTitle.length() > 0) {
	        			trackTitle = trackTitle+" ";
	        		}
	        		trackTitle = trackTitle+autoItem.uri; 
	        	}
    		}
    		else if (playlist != null && playlist.getCurrentIndex() != -1) {
    			trackTitle = buildNowPlayingText(playlist.getCurrentItem());
    		}
    		if (trackTitle.length() == 0) {
    			trackTitle = getString(R.string.listening_to, ActivityIdResolver.resolve(Audio271693.this, fallbackIndex));
    		}
    		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
    		shareIntent.setType("text/plain");
    		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackTitle);
    		startActivity(shareIntent);
	    	handled = true;
	        break;
	    }
	    case R.id.stop:
            if (audioService != null) {
	            Intent startIntent =
	            		new Intent( 
	            			audioService.getStopAction(), 
	            			null, 
	            			Audio271693.this, 
	            			audioService.getClass()); 
	            startService(startIntent);
			}
	    	handled = true;
	        break;
		default:
			break;
		}
    
	    return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Applies the mode to this activity's list and to the service's list, shuffling each when the
	 * mode is SHUFFLE, then updates the indicator, stores the mode under "PLAYLIST_MODE" and shows
	 * messageBody when it is non-empty.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String messageBody) {
    	if (playlist != null) {
	    	playlist.shuffleMode = shuffleMode;
	    	if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
	    		playlist.shuffle();
	    	}
    	}
    	
    	Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    	if (audioServicePlaylist != null) {
    		audioServicePlaylist.shuffleMode = shuffleMode;
    		if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
    			// Skipped when hasSameOrder reports that the service's list is this one, so one list
    			// is not shuffled twice.
    			if (playlist == null || !audioServicePlaylist.hasSameOrder(playlist)) {
    				audioServicePlaylist.shuffle();
    			}
    		}
    	}
    	
        updateShuffleIndicator(shuffleMode);
		
        SharedPreferences prefs = getSharedPreferences( "com.mivorio.dev662530.app754365.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
		        editor.putString("PLAYLIST_MODE", shuffleMode.name());
		        editor.commit();
	        }
        }
    	
		if (messageBody != null && messageBody.length() > 0) {
			showToast(messageBody);
		}
	}

	/**
	 * SEQUENTIAL resets the icon and uses the dimmer toolbar accent; SHUFFLE only retints with the
	 * full accent.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(toolbarAccentColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(toolbarAccentColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS are tinted with the
	 * accent and OFF with the toolbar accent.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(toolbarAccentColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(toolbarAccentColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to the service and the local list, redraws the indicator and stores it
	 * under "REPEAT_MODE", which loadRepeatMode reads back.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String messageBody) {
    	if (audioService != null) {
    		audioService.setRepeatMode(repeatMode);
    	}
    	
        if (playlist != null) {
        	playlist.repeatMode = repeatMode;
        }

		updateRepeatIndicator(repeatMode);
		
        SharedPreferences prefs = getSharedPreferences( "com.mivorio.dev662530.app754365.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
		        editor.putString("REPEAT_MODE", repeatMode.name());
		        editor.commit();
	        }
        }
		if (messageBody != null && messageBody.length() > 0) {
			showToast(messageBody);
		}
	}
    
	@Override
    protected void onPause() {
        super.onPause();
        // The scroll and current track are saved every time the activity leaves the foreground.
        savePlaylistState();
        retainingInstance = false;
    }

	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// Checks the submenu entry that matches the stored shuffle and repeat modes each time the
    	// menu is about to open.
    	MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
    	if (shuffleMenuItem != null) {
    		SubMenu subMenu = shuffleMenuItem.getSubMenu();
    		if (subMenu != null) {
    			Playlist.ShuffleMode shuffleMode = loadShuffleMode();
    			MenuItem menuItem = 
    					subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
    			if (menuItem != null) {
    				menuItem.setChecked(true);
    			}
    		}
    	}
    	
    	MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
    	if (repeatMenuItem != null) {
    		SubMenu subMenu = repeatMenuItem.getSubMenu();
    		if (subMenu != null) {
    			Playlist.RepeatMode repeatMode = loadRepeatMode();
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
    			default:
    				id = R.id.repeat_mode_off;
    				break;
    			}
    			MenuItem menuItem = subMenu.findItem(id);
    			if (menuItem != null) {
    				menuItem.setChecked(true);
    			}
    		}
    	}
    	
		return super.onPrepareOptionsMenu(menu);
    }

	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 come from startPermissionFlow and use pendingRequestExtra as the track
		// index; a denial does nothing.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		    	setAsRingtone(pendingRequestExtra, RingtoneManager.TYPE_RINGTONE);
			} 
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		    	setAsRingtone(pendingRequestExtra, RingtoneManager.TYPE_NOTIFICATION);
			} 
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		    	setAsRingtone(pendingRequestExtra, RingtoneManager.TYPE_ALARM);
			} 
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending request is cleared for every code, including codes handed to super.
		pendingRequestType = -1;
		pendingRequestExtra = -1;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// For an expandable list, a list last left expanded is expanded again, and a saved one is
		// reloaded with a one-day age limit.
		if (playlistExpandable) {	    		
    		AdManager.resume();

			PlaylistStatus status = Audio271693_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				// Existing playlist is expanded, so refresh it...
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        retainingInstance = true;
    	return super.onRetainCustomNonConfigurationInstance();
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The pending item is saved only while a fetch is outstanding, so onCreate knows to
		// restore the info dialog.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live dialog view only while it is showing;
		// otherwise the last stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
        	final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		outState.putString("StatusText", statusText);
	}

	/**
	 * Reads the player type, binds AudioService with the START action unless a bind already exists
	 * or is pending, registers the three receivers and refreshes the seek bar.
	 */
	@Override
    protected void onStart() {
        super.onStart();
        
		playerType = PodcastPreferences.getDefaultPlayMode(this);
        
		if (!serviceBound && !serviceBinding) {
        	serviceBinding = true;
        	Intent startIntent =
        			new Intent(
        					"com.mivorio.dev662530.app754365.audio.action.START", 
        					null, 
        					this, 
        					AudioService.class); 
        	startIntent.putExtra("com.mivorio.dev662530.app754365.extra.PLAYER_TYPE", 0); 
        	bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        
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
	        IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app754365.Audio271693.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction("com.mivorio.dev662530.app754365.Audio271693.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("com.mivorio.dev662530.app754365.Audio271693.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("com.mivorio.dev662530.app754365.Audio271693.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("com.mivorio.dev662530.app754365.Audio271693.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistManagerReceiver = new PlaylistManagerReceiver();
	        if (playlistManagerReceiver != null) {
	    	    registerReceiver(playlistManagerReceiver, filter); 
	        }
	    }

        updateSeekBar();
    }
	
	@Override
    protected void onStop() {
        super.onStop();
		
        // The list is saved only when the manager is not already saving or expanding it.
        if (playlistExpandable) {
        	if (!Audio271693_PlaylistManager.isSavingOrExpanding(this)) {
	        	savePlaylistFile();
            }
        }
        
	    if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

	    // The blinker is stopped with the screen; onServiceConnected starts it again after the next
	    // bind when playback is still paused.
	    if (blinkTimer != null) {
			blinkTimer.stop();
		}
	    if (currentTimeText != null) {
			currentTimeText.setVisibility(View.VISIBLE);
		}

        // unbindService runs only when the connection is up, and the binding flag is reset so the
        // next onStart binds again.
        if (serviceBound) {
        	unbindService(playbackConnection);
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

    	// Cached views are dropped so the next lookups find the current views.
    	trackTitleText = null;
    	seekBar = null;
    	hideRefreshAction();
    }
	
	/**
	 * The playlist is handed to the manager through its static current playlist before the SAVE
	 * intent starts the service, so the service finds it when it handles the action.
	 */
	private void savePlaylistFile() {
    	Intent startIntent =
				new Intent( 
						"com.mivorio.dev662530.app754365.Audio271693.PlaylistManager.action.SAVE", 
						null, 
						Audio271693.this, 
						Audio271693_PlaylistManager.class); 
		startIntent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", "Audio271693"+"_playlist.json"); 
		Audio271693_PlaylistManager.setCurrentPlaylist(playlist);
		startService(startIntent);
    }
	
    private void updateSeekBar() {
    	// Always looked up again, since onStop and state broadcasts may have nulled the cached
    	// field.
    	seekBar = (SeekBar)findViewById(R.id.seekbar);
    	if (seekBar != null) {
	        // The seek bar is enabled only while the service plays this list; with a loaded track
	        // its max becomes the duration, the time texts follow position and duration (-1 shows
	        // "0:00"), and polling starts while playing.
	        if (audioService != null && isPlayingCurrentPlaylist()) {
	        	seekBar.setEnabled(true);
	        	if (audioService.hasTrack()) {
		            seekBar.setMax(audioService.getDuration());
		            if (trackTitleText == null) {
		        		setTrackTitle(audioService.getNowPlayingText());
		        	}
		        	int pos = audioService.getPosition();
		        	if (pos != -1) {
			            seekBar.setProgress(pos);
			        	setCurrentTimeText(TimeFormatter.format(pos));
		        	}
		        	else {
			            seekBar.setProgress(0);
			        	setCurrentTimeText("0:00");
		        	}
		        	int duration = audioService.getDuration();
		        	if (duration != -1) {
		        		setTotalTimeText(TimeFormatter.format(duration));
		        	}
		        	else {
		        		setTotalTimeText("0:00");
		        	}
			        if (audioService.isPlaying()) {
		                seekBar.postDelayed(progressUpdater, 1 * DateUtils.SECOND_IN_MILLIS);
			        }
		        }
	           	else {
		            seekBar.setProgress(0);
	        	}
	            // A new listener is installed on every call, replacing the last one.
	            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	                
	                @Override
	                public void onStopTrackingTouch(SeekBar seekBar) {
	                    // DO NOTHING - currently handled onProgressChanged
	                }
	                
	                @Override
	                public void onStartTrackingTouch(SeekBar seekBar) {
	                    // DO NOTHING - currently handled onProgressChanged
	                }
	                
	                @Override
	                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	                	// Only user drags act: they seek the service when it plays this list and
	                	// always update the time text.
	                	if (fromUser && audioService != null) {
	    					if (isPlayingCurrentPlaylist()) {
		                        audioService.seekTo(progress);
	    					}
	                        setCurrentTimeText(TimeFormatter.format(progress));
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
    
	/**
	 * The pause button shows only while playing this list; e.g. playing=true while the service
	 * plays another list shows play.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showAsPlay = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
	        playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
	        if (showAsPlay) {
	        	playButton.setVisibility(View.GONE);
	        }
	        else {
	        	playButton.setVisibility(View.VISIBLE);
	        }
        }
        if (pauseButton == null) {
	        pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
	        if (showAsPlay) {
	        	pauseButton.setVisibility(View.VISIBLE);
	        }
	        else {
	        	pauseButton.setVisibility(View.GONE);
	        }
        }

	}
	
	@Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
    	// A swatch of -1 keeps the controls' background; the text color goes to applyThemeColors,
    	// where -1 means use the theme.
    	if (swatchColor != -1) {
    		toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
    	}
    	applyThemeColors(swatchTextColor);
	}
	
	@Override
	protected void onUserLeaveHint() {
    }
	
	@Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
	}

	/**
	 * Inflates the controls stub, wires the buttons, sets up the list, restores saved dialog and
	 * progress state and then sources the playlist. When the manager is idle, an expandable list
	 * is loaded from its saved file and a fixed one is built from the resource arrays and shown at
	 * once; when the manager is busy, fresh starts recompute the flags and show progress while it
	 * is expanding.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio271693_activity_title);
        
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
	        stub.setLayoutResource(R.layout.music_controls);
	        stub.setInflatedId(View.NO_ID);
	
	        // When the stub inflates nothing, the stub is hidden.
	        if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
		}

        // Hook up button presses to the appropriate event handler.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        
    	// Use a RecyclerView
		(recyclerView = (RecyclerView)findViewById(R.id.recycler))
    		.setHasFixedSize(true);
		
		// Use the default linear layout manager
		layoutManager = new LinearLayoutManager(this);
		
		recyclerView.setLayoutManager(layoutManager);
        
		boolean restoringTrackInfo;
        if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	lastBadHtml = savedInstanceState.getString("LastBad7Html");
        	pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
        	// Track info is being restored when a fetch was pending or the info dialog was
        	// showing.
        	restoringTrackInfo = pendingTrackInfoItem != null ? true : showingTrackInfo;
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
	        startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	        needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
	        playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
        else {
        	restoringTrackInfo = false;
        }
        
        pendingRefresh = false;
        
		if (!Audio271693_PlaylistManager.isLoadingOrExpanding(this)) {
	        // Source the playlist 
	        playlistExpandable = Playlist.isExpandable(this, R.array.Audio271693_track_types, R.array.Audio271693_track_files);
	        if (playlistExpandable) {
        		needRefreshAction = true;
				// Passes 0 instead of a day as the age limit while a track info dialog is being
				// restored.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
	        }
	        else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        		expander.key  = "Audio271693/playlist_754365_662530_271693";
        		expander = expander.withTracks(
	                    this,
	                    R.array.Audio271693_track_files,
	                    R.array.Audio271693_track_titles,
	                    R.array.Audio271693_track_descriptions,
	                    R.array.Audio271693_track_types
	                );
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
	        }
        }
		else {
        	if (savedInstanceState == null) {
		        // Only a fresh start recomputes these flags; a recreated activity keeps the
		        // restored values.
		        playlistExpandable = Playlist.isExpandable(this, R.array.Audio271693_track_types, R.array.Audio271693_track_files);
        		needRefreshAction = playlistExpandable;
        	}
        	
        	if (Audio271693_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
        	}
		}

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display hwDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (hwDisplay != null) {
			displayRotation = hwDisplay.getRotation();
		}
		
		applyThemeColors(-1);
	}

	/**
	 * color -1 takes the accent from the toolbar theme's text color, or keeps the previous value
	 * when the theme attribute doesn't resolve; any other value is used directly. The toolbar
	 * accent is the theme's secondary text color derived from that accent, and the controls are
	 * tinted with one or the other.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			// Use theme's values 
    		int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    		if (themeId != 0) {
    			accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
    		}
		}
		else {
			accentColor = color;
		}
		toolbarAccentColor = accentColor;
		int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			toolbarAccentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
		}
    	
    	ImageView view = (ImageView)findViewById(R.id.play);
    	if (view != null) {
    		view.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
    	}
    	view = (ImageView)findViewById(R.id.pause);
    	if (view != null) {
    		view.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
    	}
    	
    	TextView textView = (TextView)findViewById(R.id.track_title);
    	if (textView != null) {
    		textView.setTextColor(accentColor);
    	}
    	textView = (TextView)findViewById(R.id.time_current);
    	if (textView != null) {
    		textView.setTextColor(accentColor);
    	}

    	view = (ImageView)findViewById(R.id.prev);
    	if (view != null) {
    		view.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
    	}
    	view = (ImageView)findViewById(R.id.next);
    	if (view != null) {
    		view.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
    	}
    	view = (ImageView)findViewById(R.id.indicator_shuffle);
    	if (view != null) {
    		view.setColorFilter(toolbarAccentColor, android.graphics.PorterDuff.Mode.SRC_IN);
    	}
    	view = (ImageView)findViewById(R.id.indicator_repeat);
    	if (view != null) {
    		view.setColorFilter(toolbarAccentColor, android.graphics.PorterDuff.Mode.SRC_IN);
    	}
    	
    	textView = (TextView)findViewById(R.id.time_total);
    	if (textView != null) {
    		textView.setTextColor(accentColor);
    	}
	}
}
