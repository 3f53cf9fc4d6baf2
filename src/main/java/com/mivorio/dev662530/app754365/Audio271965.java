/*
 * Lists one playlist's audio tracks and drives playback through a bound AudioService. Play/pause,
 * the time readouts and the seek bar are kept in step by polling and by the service's broadcasts.
 * The playlist is built straight from the Audio271965 track resource arrays or, when those are
 * expandable, is loaded, expanded and saved by Audio271965_PlaylistManager, which hands it back
 * through a static slot plus a broadcast. Shuffle and repeat modes are kept in shared preferences
 * and pushed into both the local and the service playlist. Track context-menu actions cover track
 * info, sharing, cache downloads and setting sounds, the last behind permission checks.
 */
package com.mivorio.dev662530.app754365;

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
import android.graphics.Color;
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
 * The activity is its own listener for the control buttons, for track taps and for the track
 * context menu; refreshTrackList passes this same object to PlaylistAdapter for all three roles.
 */
public class Audio271965 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.PlaylistContextMenuListener
{

    private static boolean initialLoad = true;
    /**
     * Static, so one helper is shared by every instance of this screen; isParentReachable asks it
     * whether the parent can be reached.
     */
    private static MivorioActivity.ActivityHelper activityHelper =
    		new MivorioActivity.ActivityHelper();
    private int toolbarColor;
    
    /**
     * Last text written through setTrackTitle, kept even when the title view is missing. It is
     * saved and restored across rotation, and the Stopped handling compares it with the no_track
     * string before blanking the title.
     */
    private String statusText;
    /**
     * Set when playlistConnection connects and cleared in onDestroy; almost every control path
     * checks it for null first, so taps before the bind completes do nothing.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioStateReceiver;
    private boolean cacheBound;
    /**
     * Non-null only after cacheConnection reports a connection. Download and delete actions fall
     * back to an Intent sent to AudioCacheService while it is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled in onStop so a background cache pass does not outlive the visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    
    // Properties retained on rotation
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. It is read from the live ScrollView when state is
     * saved and reapplied in onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are filled by updateTrackInfoFields, drawn by onPrepareDialog and
     * round-tripped through the saved Bundle so the dialog can be rebuilt after rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(DIALOG_WAITING), read by
     * onPrepareDialog to start the task, and cleared when the fetch ends or is cancelled; if
     * non-null at save time it is restored on recreation.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch. It is cancelled when the waiting dialog is cancelled and in onDestroy.
     */
    TrackInfoTask metadataTask;
    /**
     * A live item whose uri equals this value skips the network fetch and shows empty info (see
     * hasChangedHtml). Being volatile, a write from any thread is seen by the next read on the UI
     * thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources must be expanded by the playlist manager. It chooses between
     * loading and direct building in onCreate, triggers saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    
    /**
     * When true, the next service connection or refreshTrackList starts track 0 and then clears
     * it; onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Raised in onRetainCustomNonConfigurationInstance and lowered in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh-spinner request made before refreshMenuItem existed; onCreateOptionsMenu
     * starts the spinner once the item is found, and the flag survives rotation.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh item in the options menu; without it the item is removed.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; OK and cancel clear it, and onSaveInstanceState
     * only reads the scroll offset while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheBinding cacheHandle;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    int defaultColor = Color.WHITE;
    /**
     * -1 means no pending sound request. Otherwise 1, 2 or 3 selects ringtone, notification or
     * alarm, the same numbers used as context-menu groups and permission request codes.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index of the track to set as a sound, taken from the context-menu item id; -1 when
     * nothing is pending.
     */
    private int pendingRequestAction = -1;
    /**
     * Read from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    /**
     * accentColor and iconColor are overwritten by applyToolbarTheme, which onCreate calls before
     * any icon is tinted.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;
    /**
     * serviceBound and bindPending together stop onStart from binding twice while a bind is still
     * in flight; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Each of these four flags gates both the matching context-menu entry and its handler in
     * onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    /**
     * When set, the share item is pinned to the toolbar with an icon; otherwise it is removed from
     * the menu.
     */
    private boolean showShareAction = false;
    /**
     * Flipped on every blinker tick to alternate the current-time view between visible and
     * invisible.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so it posts to the thread that built the activity;
     * background-task callbacks use it to reach the dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    
    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
        	// The binder carries a reference to the service object, which is unwrapped here so the
        	// activity can call it directly.
        	audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
    		serviceBound = true;
    		// The seek bar is refreshed first so the time and buttons reflect whatever the service
    		// is already doing.
    		updateSeekBar();
            // A service found already paused makes the time readout blink at once, matching what
            // the Paused broadcast does.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            	startBlink();
            }
    		if (playlist != null && audioService != null) {
    			Playlist servicePlaylist = audioService.getPlaylist();
    			// Three cases follow. If the service holds a non-empty list that is the same
    			// playlist, the activity adopts the service's instance so the current index and
    			// state follow the player. If the service list is empty or null, ours is handed
    			// over. If the service holds a different non-empty list, both keep their own.
    			if (servicePlaylist != null && servicePlaylist.size() != 0) {
    				if (playlist.isSamePlaylist(servicePlaylist)) {
    					playlist = servicePlaylist;
        				// startIndex 0 and auto-play off make handing over the list a quiet swap
        				// that does not start playback.
        				audioService.startIndex = 0;
        				audioService.setAutoPlay(false);
	    				PlaylistAdapter adapter =
	    					(PlaylistAdapter)trackList.getAdapter();
	    				if (adapter != null) {
	    					adapter.setPlaylist(servicePlaylist);
	    				}    					
    				}
    			}
    			else {
    				// Pushes our list into an idle service so later play, next and previous
    				// broadcasts refer to our tracks.
    				audioService.setPlaylist(playlist);
    				audioService.startIndex = 0;
    				audioService.setAutoPlay(false);
    			}
       			// Runs only when a list is present, so a pending auto-play waits for
       			// refreshTrackList when the playlist arrives later.
       			if (autoPlayPending) {
        			playTrack(0);
        			autoPlayPending = false;
        		}
    		}
    		// Icons are refreshed after the mode sources may have changed above.
    		updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        	// Only the flag is cleared; audioService keeps its last reference until onDestroy.
        	serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Reads the persisted cache index as soon as the cache service is available.
            cacheService.loadCache("Audio271965_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheService itself is not cleared, so later calls still reach the disconnected
            // service object.
            cacheHandle = null;
        }
    };

    /**
     * Toggles the time view each time Blinker runs it, producing the paused blink; nothing happens
     * until the view has been looked up.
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
    
    /**
     * Polls the service once a second while it plays. A position of -1 is treated as unknown and
     * shown as 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
        	if (audioService != null && seekBar != null) {
        		int position = audioService.getPosition();
        		if (position != -1) {
        			seekBar.setProgress(position);
        			setCurrentTime(TimeFormatter.format(position));
        		}
        		else {
        			seekBar.setProgress(position);
        			setCurrentTime("0:00");
        		}
        		// Reposts itself only while playing, so the chain ends on pause or stop;
        		// updateSeekBar starts a new one.
        		if (audioService.isPlaying())
        			seekBar.postDelayed(this, 1000);
            }
        }
    };
    
    private static String getEventName() {
    	// Yields "audio_event".
    	return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for a track. With title "Song", artist "A", no album and year "1999"
     * it gives "Song (A, 1999)". A remote item gets a space and its uri appended, a title-less
     * item uses the uri alone, and a null item gives "". The result is then wrapped in the
     * listening_to format string.
     */
    private String getNowPlayingText(AudioItem audioItem) {
    	String text;
    	if (audioItem != null) {
    		text = audioItem.title;
    		if (text != null && text.length() > 0) {
    			String artist = audioItem.artist;
    			String album = audioItem.album;
    			String year = audioItem.year;
    			boolean hasArtist = artist != null && artist.length() > 0;
    			boolean hasAlbum = album != null && album.length() > 0;
    			boolean hasYear = year != null && year.length() > 0;
    			// The bracketed part joins only the non-empty fields with ", ", so no stray comma
    			// appears when the artist or album is missing.
    			if (hasArtist || hasAlbum || hasYear) {
    				String details = text + " (";
    				if (hasArtist) {
    					details = details + artist;
    					if (hasAlbum)
    						details = details + ", " + album;
    					if (hasYear)
    						details = details + ", " + year;
    				}
    				else if (hasAlbum) {
    					details = details + album;
    					if (hasYear)
    						details = details + ", " + year;
    				}
    				else if (hasYear) {
    					details = details + year;
    				}
    				text = details + ")";
    			}
    			// The uri is appended only on the titled branch; the title-less branch already
    			// uses the uri as the whole text.
    			if (audioItem.isRemote()) {
    				if (text.length() > 0)
    					text = text + " ";
    				text = text + audioItem.uri;
    			}
    		}
    		else {
    			String uri = audioItem.uri;
    			if (uri != null && uri.length() > 0)
    				text = audioItem.uri;
    			else
    				text = "";
    		}
    	}
    	else
    		text = "";
    	return getString(R.string.listening_to, text);
    }

    /**
     * Picks the accent colour for the control strip. WHITE is taken as "no swatch colour": the
     * themed toolbar text colour is then used, and the previous accent is kept if no toolbar theme
     * is set. Any other value is used as given.
     */
    private void applyToolbarTheme(int toolbarAccentColor) {
		if (toolbarAccentColor == Color.WHITE) {
			int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));					
			}
		}
		else {
			accentColor = toolbarAccentColor;
		}
		// iconColor starts as the accent and, with a toolbar theme, becomes its secondary text
		// colour. This dimmer tint marks the shuffle and repeat indicators as off;
		// updateShuffleIcon and updateRepeatIcon switch to the accent when a mode is on.
		iconColor = accentColor;
		int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
		}
		ImageView iv = (ImageView)findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);			
		}
		iv = (ImageView)findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(accentColor);
		}
		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(accentColor);
		}
		iv = (ImageView)findViewById(R.id.prev);
		if (iv != null) {
			iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.next);
		if (iv != null) {
			iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(accentColor);			
		}
	}

	/**
	 * Asks the playlist manager to read the saved JSON playlist, accepting it only if no older
	 * than maxAgeMillis. The answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED, and the latter starts an expansion.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(
				"com.mivorio.dev662530.app754365.Audio271965.PlaylistManager.action.LOAD"
				, null, this, Audio271965_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", "Audio271965_playlist.json");
		intent.putExtra(
				"com.mivorio.dev662530.app754365.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}	
    
    /**
     * Second stage of setting a sound, after the write-settings check. The request is stored first
     * so the dialog callbacks and onRequestPermissionsResult can finish it. With storage
     * permission already granted it acts immediately and clears the request.
     */
    private void setAsWithStoragePermission(int requestCode, int action) {
    	pendingRequestCode = requestCode;
    	pendingRequestAction = action;
		
		if (ContextCompat.checkSelfPermission(
				this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
    			!= PackageManager.PERMISSION_GRANTED) {
    		// When Android says a rationale should be shown, our dialog explains first and only
    		// its positive button triggers the system permission request.
    		if (ActivityCompat.shouldShowRequestPermissionRationale(
    			this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
	    		showPermissionDialog(
	    				getString(R.string.file_save_permission_request)
	    				, new DialogInterface.OnClickListener() {
	    		        @Override
	    		        public void onClick(DialogInterface dialog, int id) {
	    		           switch (id) {
	    		           // Declining, any other button or cancelling clears the stored request
	    		           // so a later permission result cannot act on stale values.
	    		           case DialogInterface.BUTTON_NEGATIVE:
	    		        	   pendingRequestCode = -1;
	    			           pendingRequestAction = -1;
	    		               break;
	    		           case DialogInterface.BUTTON_POSITIVE:
	    		        	   // pendingRequestCode (1, 2 or 3) becomes the permission request
	    		        	   // code, so onRequestPermissionsResult can tell which sound type to
	    		        	   // set.
	    		        	   ActivityCompat.requestPermissions(
	    		        			   Audio271965.this,
	    		        				new String[] {
	    		        					android.Manifest.permission.WRITE_EXTERNAL_STORAGE
	    		        				},
	    		        				pendingRequestCode);
	    		               break;
	    		           default:
	    		        	   pendingRequestCode = -1;
		    			       pendingRequestAction = -1;
	    		               break;
	    		           }
	    		       }
	    		   }
	    		   , new DialogInterface.OnCancelListener() {
	    		    	@Override
					    public void onCancel(DialogInterface dialog) {
	    		    		pendingRequestCode = -1;
	        			    pendingRequestAction = -1;
	    		    	}
	    	       });
    		}
    		else {
    			ActivityCompat.requestPermissions(
    					this, new String[] { 
    							android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    							},
    							requestCode);
    		}
    	}
    	else {
	    	// Execute now, already have permission...
	    	switch (requestCode) {
	    	    case 1:
    	            setAsSound(action, RingtoneManager.TYPE_RINGTONE);		               
    	            break;
    	        case 2:
	                setAsSound(action, RingtoneManager.TYPE_NOTIFICATION);
	                break;
    	        case 3:
	                setAsSound(action, RingtoneManager.TYPE_ALARM);
	                break;
    	        default:
    	        	break;
    	    	}
	    	
	    	pendingRequestCode = -1;
    		pendingRequestAction = -1;
    	}
    }
    
    /**
     * Null or empty messages are ignored.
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
    
    /**
     * itemId is a playlist index taken from a context-menu item id. The call needs mounted
     * external storage, a playlist, a valid index and a non-live item, and a ringtone also needs
     * phone service. The item, playlist folder and type then go to SetRingtoneService; every
     * refusal is reported with a long Toast.
     */
    private void setAsSound(int itemId, int type) {
        String state = Environment.getExternalStorageState();
        boolean mounted = Environment.MEDIA_MOUNTED.equals(state);
		if (mounted) {
    		if (playlist != null) {
    			AudioItem item = null;
    			if (playlist.isValidIndex(itemId))
    				item = playlist.getItem(itemId);
    			if (item != null) {
    				if (item.type.isLive()) {
	            		String message = getString(
	            				R.string.unable_to_set_live_stream
	            				, getSoundTypeLabel(type));
	            		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    				}
    				else {
    					// Devices without telephony may still set notification and alarm sounds.
    					if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
	    					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi
	    						, Toast.LENGTH_LONG).show();
    					}
    					else {
	    					Intent intent = new Intent(this, SetRingtoneService.class);
	    					intent.putExtra("com.mivorio.dev662530.app754365.SetRingtoneService.AUDIO_ITEM", item);
	    					intent.putExtra(
	    							"com.mivorio.dev662530.app754365.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
	    					intent.putExtra("com.mivorio.dev662530.app754365.SetRingtoneService.RINGTONE_TYPE", type);
	    					startService(intent);
    					}
    				}
    			}
    			else
    				Toast.makeText(this, R.string.error_could_not_get_selected_item
    						, Toast.LENGTH_LONG).show();
    		}
    		else
    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    	}
    	else
    	{
    		String message = getString(
    				R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type));
    		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    	}
    }
    
    /**
     * Returns true when no TelephonyManager is available, so only a manager that reports
     * PHONE_TYPE_NONE blocks the ringtone option.
     */
    private boolean hasPhoneService() {
    	TelephonyManager telephonyManager = (TelephonyManager) 
    		getSystemService(Context.TELEPHONY_SERVICE);
    	if (telephonyManager != null) {
    		return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    	}
    	else
    		return true;
    }
    
    /**
     * Accepts only the three RingtoneManager types used here; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int type) {
    	String label;
    	switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
        	label = getString(R.string.ringtone);
        	break;
        case RingtoneManager.TYPE_NOTIFICATION:
            label = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
        	label = getString(R.string.alarm_sound);
        	break;
        default:
        	throw new IllegalArgumentException("Invalid type: " + type);
    	}
    	return label;
    }
    
    /**
     * Stopping mid-blink could leave the time hidden, so the view is forced visible after
     * stopping.
     */
    private void resetBlink() {
        if (blinker != null && currentTimeView != null) {
        	blinker.stop();
        	currentTimeView.setVisibility(View.VISIBLE);
        }
        
    }
    
    private void startBlink() {
        if (blinker != null) {
        	blinker.start();
        }
    }

    /**
     * Each entry's group id selects the action and its item id carries the track position, which
     * onContextItemSelected reads back as a playlist index. An invalid position yields an empty
     * menu. Track info is offered only when the item exists.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
    	if (playlist != null && playlist.isValidIndex(position)) {
    		AudioItem audioItem = playlist.getItem(position);
    		if (audioItem != null) {
    			menu.setHeaderTitle(audioItem.title);
    			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    		}
    		else {
    			menu.setHeaderTitle(R.string.audio_context_menu_title);
    		}
    		// The ringtone entry is hidden on devices without phone service, the same rule
    		// setAsSound enforces.
    		if (ringtoneAllowed && hasPhoneService()) {
    			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
    		}
    		if (notificationAllowed) {
    			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    		}
    		if (alarmAllowed) {
    			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    		}
    		if (shareAllowed) {
    			menu.add(4, position, 0, R.string.audio_context_menu_share);
    		}
    	}
    }

    @Override
    protected String getActivityTypeForAnalytics() {
    	return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
    	return getString(R.string.Audio271965_activity_title);
    }    

    @Override
    protected boolean getHandleCustomWindowColor() {
    	return false;
    }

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
    	// Delegates to the shared helper with "material".
    	return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
    	return true;
    }
    
    /**
     * Request 50 is the write-settings screen opened by setAsWithSettingsPermission. resultCode is
     * not used; the permission is checked again directly. If granted, the stored request continues
     * to the storage stage, otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
   		if (requestCode == 50) {
   			if (canWriteSystemSettings()) {
   				// Permission granted, continue to set sound
   				if (pendingRequestCode != -1 && pendingRequestAction != -1) {
	   				setAsWithStoragePermission(
	   						pendingRequestCode, pendingRequestAction);
   				}
   			}
   			else {
   				pendingRequestCode = -1;
	    		pendingRequestAction = -1;
   			}
   		}
   		
        // Called for every request code so base-class requests are still handled.
        super.onActivityResult(requestCode, resultCode, data); // Pass through    	
    }
    
    @Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    /**
     * Dispatches the control strip. Play hands our playlist to the service and starts it at the
     * playlist's current index, or 0 without a playlist. Previous and next go to the service only
     * when it is on our playlist; otherwise they just move the local cursor and redraw the list.
     */
    @Override
    public void onClick(View view) {
    	if (view != null) {
    		int id = view.getId();
    		if (id == R.id.play) {
    			if (audioService != null) {
    				// Handing the list over on every play makes the service switch to this
    				// playlist even if it was playing another.
    				audioService.setPlaylist(playlist);
    				audioService.startIndex = 0;
    				Intent intent = new Intent(audioService.getPlayAction(), 
                            null, this, audioService.getClass());
                    int position = 0;
                    if (playlist != null)
                    	position = playlist.getCurrentIndex();
                    intent.putExtra("com.mivorio.dev662530.app754365.extra.TRACK_INDEX", position);
                    intent.putExtra("com.mivorio.dev662530.app754365.extra.PLAYER_TYPE", 0);
                    startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
    		}
    		else if (id == R.id.pause) {
    			if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), 
                    		null, this, audioService.getClass()));
    			}
				
    		}
    		else if (id == R.id.stop) {
    			if (audioService != null) {
    				startService(new Intent(audioService.getStopAction(), 
                    	null, this, audioService.getClass()));
    			}
    		}
    		else if (id == R.id.prev) {
    			if (isServiceOnOurPlaylist()) {
	    			startService(new Intent(audioService.getPreviousAction(), 
	                        null, this, audioService.getClass()));
    			}
    			else if (playlist != null) {
    				// Nothing is played here; only the highlighted row changes until play is
    				// pressed.
    				playlist.previous();
    				RecyclerView.Adapter adapter = trackList.getAdapter();
    				if (adapter != null)
    					adapter.notifyDataSetChanged();	    				
    			}
    			else
    			    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		}
    		else if (id == R.id.next) {
    			if (isServiceOnOurPlaylist()) {
	    			startService(new Intent(audioService.getNextAction(), 
	                        null, this, audioService.getClass()));
	    			
    			}
    			else if (playlist != null) {
    				playlist.advance(Playlist.AdvanceReason.MANUAL);
    				RecyclerView.Adapter adapter = trackList.getAdapter();
    				if (adapter != null)
    					adapter.notifyDataSetChanged();	    					
    			}
    			else
    				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		}
    		else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, and a toast confirms the new
				// state.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
    		}
    		else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per tap.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
    	}
    }    
    
    /**
     * Group ids 1 to 19 select the action and the item id is the playlist index; items with id -1
     * and unknown groups go to the base class. Groups 1 to 3 first check write-settings
     * permission: without it the settings dialog starts the chain, with it the storage stage
     * follows.
     */
    @Override
	public boolean onContextItemSelected(MenuItem item) {
		// The user selected an item from the context menu.
		boolean handled = true;
		
		int itemId = item.getItemId();
		if (itemId != -1) {
	        switch (item.getGroupId()) {
		        case 1:
		    		if (ringtoneAllowed) {
           				if (canWriteSystemSettings()) {
			    			setAsWithStoragePermission(1, itemId);
           				}
           				else {
           					setAsWithSettingsPermission(1, itemId);           					
           				}
		    		}		    		
		    		break;
		        case 2:
		    		if (notificationAllowed) {
           				if (canWriteSystemSettings()) {
			    			setAsWithStoragePermission(2, itemId);
           				}
           				else {
           					setAsWithSettingsPermission(2, itemId);           					
           				}
		    		}		    		
		    		break;
		        case 3:
		    		if (alarmAllowed) {
           				if (canWriteSystemSettings()) {
			    			setAsWithStoragePermission(3, itemId);
           				}
           				else {
           					setAsWithSettingsPermission(3, itemId);           					
           				}
		    		}
		    		break;
		        case 4:
		    		// Sharing builds plain text from the chosen track. Without a playlist a toast
		    		// is shown and break leaves the switch before startActivity.
		    		if (shareAllowed) {
		    			Intent intent = null;
		    			if (playlist != null) {
			    			AudioItem audioItem = playlist.getItem(itemId);
			    			if (audioItem != null) {
			    				String text = getNowPlayingText(audioItem);
			    				if (text.length() == 0)
			    					text = getString(R.string.listening_to, ActivityIdResolver.resolve(
		    							this, defaultColor));
			    				intent = new Intent(android.content.Intent.ACTION_SEND);
			    				intent.setType("text/plain");
			    				intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
			    			}
			    			else
			    				Toast.makeText(this,
			    						R.string.error_could_not_get_selected_item,
			    						Toast.LENGTH_LONG).show();		    				
		    			}
		    			else {		    				
				    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				    		break;
		    			}
		    			if (intent != null)
		    				startActivity(intent);
		    		}		    		
		    		break;
		        // Track info only records the item and shows the waiting dialog; onPrepareDialog
		        // for DIALOG_WAITING starts the actual fetch.
		        case 6: {
		    		if (playlist != null) {
		    			AudioItem audioItem = playlist.getItem(itemId);
		    			if (audioItem != null) {
			    			audioItem.type.isLive();
			    			pendingItem = audioItem;
			    			showDialog(DIALOG_WAITING);
		    			}
		    		}
		    		break;
		    	}
		        // Group 11 downloads with autoplay and group 12 without. Both skip live or
		        // non-downloadable items and call the bound cache service directly, otherwise they
		        // send a DOWNLOAD Intent.
		        case 11: {
		        	if (playlist != null) {
		        		AudioItem audioItem = playlist.getItem(itemId);
		        		if (audioItem != null &&
		        				audioItem.isDownloadable() && !audioItem.type.isLive()) {
		        			if (cacheService != null) {
		        				cacheService.download(
		        						audioItem.uri, false, true);
		        			}
		        			else {
		        				Intent intent = new Intent(
		        						"com.mivorio.dev662530.app754365.AudioCache.action.DOWNLOAD", null,
		        						Audio271965.this.getApplicationContext(),
		        						AudioCacheService.class);
		        				intent.putExtra("com.mivorio.dev662530.app754365.extra.FROM_URI", audioItem.uri);
		        				intent.putExtra("com.mivorio.dev662530.app754365.extra.AUTOPLAY", true);
		        				startService(intent);
		        			}
		        			getEventName();
		        			getActivityTitleForAnalytics();
		        		}
		        	}
		    		break;
		    	}
		        case 12: {
		        	if (playlist != null) {
		        		AudioItem audioItem = playlist.getItem(itemId);
		        		if (audioItem != null &&
		        				audioItem.isDownloadable() && !audioItem.type.isLive()) {
		        			if (cacheService != null) {
		        				cacheService.download(
		        						audioItem.uri, false, false);
		        				// This break leaves the whole switch, so the Intent fallback below
		        				// runs only when no cache service is bound.
		        				break;
		        			}
		        			Intent intent = new Intent(
		        					"com.mivorio.dev662530.app754365.AudioCache.action.DOWNLOAD", null,
		        					Audio271965.this.getApplicationContext(),
		        					AudioCacheService.class);
		        			intent.putExtra("com.mivorio.dev662530.app754365.extra.FROM_URI", audioItem.uri);
		        			intent.putExtra("com.mivorio.dev662530.app754365.extra.AUTOPLAY", false);
		        			startService(intent);
		        		}
		        	}
		    		break;
		    	}
		        // Cancelling a download needs the bound service; there is no Intent fallback.
		        case 13: {
		        	if (playlist != null && cacheService != null) {
		        		AudioItem audioItem = playlist.getItem(itemId);
		        		if (audioItem != null) {
		        			cacheService.cancelDownload(audioItem.uri);
		        		}
		        	}
		        	break;
		        }
		        // Groups 14 and 15 both play the selected track.
		        case 14: {
		        	playTrack(itemId);
		        	getEventName();
		        	getActivityTitleForAnalytics();
		            break;
		    	}
		        case 15: {
		        	playTrack(itemId);
		        	getEventName();
		        	getActivityTitleForAnalytics();
		        	break;
		        }
		        // Pause (16) and stop (17) act only when the service is on our playlist and the
		        // selected row is its current track, so they cannot pause a different track.
		        case 16: {
	    			if (audioService != null && playlist != null &&
	    					playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
	    				audioService.startIndex = 0;
		                audioService.setAutoPlay(false);
		                startService(new Intent(audioService.getPauseAction(), 
		                        null, this, audioService.getClass()));
	        		}
		        	break;
		    	}
		        case 17: {
	    			if (audioService != null && playlist != null &&
	    					playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
	    				audioService.startIndex = 0;
		                audioService.setAutoPlay(false);
			            startService(new Intent(audioService.getStopAction(), 
			                    null, this, audioService.getClass()));
	        		}
		    		break;
		    	}
		        // Restart from the beginning. For the current track on our playlist the player
		        // seeks to 0 and the cached progress is zeroed; for any other track only the
		        // cached progress is zeroed, which needs the cache service. The list redraws
		        // whenever something changed.
		        case 18: {
		        	if (audioService != null && playlist != null) {
		        		boolean refresh;
		        		if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
		        			audioService.startIndex = 0;
		        			audioService.setAutoPlay(false);
		        			audioService.seekTo(0);
		        			if (cacheService != null) {
		        				cacheService.setProgress(playlist.getUri(itemId), 0);
		        			}
		        			refresh = true;
		        		}
		        		else if (cacheService != null) {
		        			cacheService.setProgress(playlist.getUri(itemId), 0);
		        			refresh = true;
		        		}
		        		else {
		        			refresh = false;
		        		}
		        		if (refresh) {
		        			RecyclerView.Adapter adapter = trackList.getAdapter();
		        			if (adapter != null)
		        				adapter.notifyDataSetChanged();
		        		}
		        	}
		    		break;
	        	}
		        // Deletion goes through the bound service when present; the break then skips the
		        // DELETE Intent.
		        case 19: {
		        	if (playlist != null) {
		        		AudioItem audioItem = playlist.getItem(itemId);
		        		if (audioItem != null) {
		        			if (cacheService != null) {
		        				cacheService.deleteCachedFile(audioItem.uri);
		        				break;
		        			}
		        			Intent intent = new Intent(
		        					"com.mivorio.dev662530.app754365.AudioCache.action.DELETE", null,
		        					Audio271965.this.getApplicationContext(),
		        					AudioCacheService.class);
		        			intent.putExtra("com.mivorio.dev662530.app754365.extra.FROM_URI", audioItem.uri);
		        			startService(intent);
		        		}
		        	}
		    		break;
		    	}
	            default:
	            	return super.onContextItemSelected(item);
	        }
		}
		else
			handled = super.onContextItemSelected(item);
		
		return handled;
	}
    
    /**
     * Sets up the controls and the list, restores rotation state, then chooses the playlist
     * source. The restore must come before the source choice because showingTrackInfo and
     * trackInfoPending change the accepted cache age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio271965_activity_title);
        
        ViewStub stub =
        		(ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
        	stub.setLayoutResource(R.layout.music_controls);
        	// NO_ID leaves the inflated root with the id from its layout file.
        	stub.setInflatedId(View.NO_ID);
        	// If inflation gives nothing, the stub is hidden so no empty space is reserved.
        	if (stub.inflate() == null) {
        		stub.setVisibility(View.GONE);
        	}
        }
        
        // Buttons are cached in fields because updatePlayPauseVisibility toggles them often; prev,
        // next, shuffle and repeat only need listeners.
        if (playButton == null)
        	playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
        	playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
        	pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
        	button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
        	button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
        	button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
        	button.setOnClickListener(this);
        }
        trackList = (RecyclerView) findViewById(R.id.recycler);
        // Row changes never resize the RecyclerView itself, which lets it skip re-measuring on
        // adapter updates.
        trackList.setHasFixedSize(true);
        
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);
        
        // Check for orientation change state...
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	lastBadHtml = savedInstanceState.getString("LastBad7Html");
        	pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
        	// A fetch in progress or an open dialog at save time counts as pending track info.
        	trackInfoPending = pendingItem != null || showingTrackInfo;
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	statusText = savedInstanceState.getString("StatusText");
    		// The title is reapplied at once so the strip is not blank while the service rebinds.
    		if (statusText != null)
    			setTrackTitle(statusText);
        	progressWhenReady =	savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        autoPlayPending = false;
	    
		// When the manager is idle, this screen starts the load or builds the list itself. When it
		// is still loading or expanding, for example after a rotation, the result arrives later as
		// a broadcast.
		if (!Audio271965_PlaylistManager.isLoadingOrExpanding(this)) {
		    playlistExpandable = Playlist.isExpandable(this, R.array.Audio271965_track_types
		    	, R.array.Audio271965_track_files);
			if (playlistExpandable) {
	            needRefreshAction = true;
	        	// A cached list up to 24 hours old is accepted. While track info is
	        	// being restored, 0 is passed instead.
	        	loadPlaylist(!showingTrackInfo && !trackInfoPending ?
	        			DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// Create the playlist from the track resources
				Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
				// The same key string as in expandPlaylist, so both paths build the playlist under
				// one key.
				playlistBuilder.key = "Audio271965/playlist_754365_662530_271965";
				Playlist.PlaylistExpander trackBuilder = playlistBuilder.withTracks(this, R.array.Audio271965_track_files
					, R.array.Audio271965_track_titles, R.array.Audio271965_track_descriptions
					, R.array.Audio271965_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				// Modes come from preferences so a rebuilt list keeps the user's last shuffle and
				// repeat choice.
				trackBuilder.shuffleMode =
						getShuffleMode();
				trackBuilder.repeatMode =
						getRepeatMode();
				trackBuilder.className = getClass().getName();
				playlist = trackBuilder.build();
				refreshTrackList();
			}
		} else {			
			// If this is a fresh run, then we care about playlist source...
			if (savedInstanceState == null) {
			    needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio271965_track_types,
			    		R.array.Audio271965_track_files);
			}
			
			// Restores the spinner for an expansion that is still running.
			if (Audio271965_PlaylistManager.isExpanding(this)) {
				startRefreshSpin();
			}
		}

		// Make sure we can always change volumes
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
		AdManager.loadBanner(this
				, (LinearLayout)findViewById(R.id.contentAdLayout));
        // Records the display rotation at creation.
        final Display defaultDisplay =
                ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // Applies the theme's default colours until onToolbarSwatchReady supplies a real toolbar
        // colour.
        applyToolbarTheme(Color.WHITE);
    }
    
    /**
     * Ids for the managed dialogs used with showDialog and removeDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_WAITING = 3;
    
    /**
     * Managed dialogs are created once per id and cached by Activity; onPrepareDialog runs before
     * each showing and fills them. removeDialog discards the cached one so the next showDialog
     * builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog;
        switch(id) {
        	case DIALOG_TRACK_INFO: {
        	    LayoutInflater inflater = LayoutInflater.from(this);
        	    // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
        	    // can reach its text views and ScrollView.
        	    trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        	    dialog = new AlertDialog.Builder(this)
        	        .setIcon(android.R.drawable.ic_dialog_info)
                    .setView(trackInfoView)
        	        .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
        	        	@Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            // Closing the dialog clears the flag so a later rotation does not
                            // reopen it.
                            showingTrackInfo = false;
                        }
        	        })
        	        .setOnCancelListener(new DialogInterface.OnCancelListener() {
        	        	@Override
        				public void onCancel(DialogInterface dialogInterface) {
        	        		showingTrackInfo = false;
        				}
        	        })
        	        .create();
        	    
        	    break;
        	}
        	case DIALOG_WAITING: {
        		ProgressDialog progressDialog = new ProgressDialog(this);
        		dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the wait stops the fetch and removes the dialog, so the next request
				// builds a fresh one and starts a new task. Nothing happens if no task was
				// recorded.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (metadataTask != null) {
						    metadataTask.cancel(true);
						    metadataTask = null;
						    pendingItem = null;
						    removeDialog(DIALOG_WAITING);
						}
						
					}
				});
                break;    
        	}
        	default:
        		dialog = super.onCreateDialog(id);
        		break;
        }
        return dialog;
    }

    /**
     * Creates the adapter the first time and otherwise only swaps its playlist, keeping scroll
     * state. It then scrolls to the saved listIndex. A pending auto-play starts track 0 only if
     * the service is stopped, or paused on another playlist.
     */
    private void refreshTrackList() {
	    if (trackList != null) {
	    	if (trackList.getAdapter() == null)
	    	{
	    		trackList.setAdapter(new PlaylistAdapter(
	    				this, this, this, playlist,
	    				R.layout.audio_list_row_audio271965));
	    	}
	    	else {
	    		PlaylistAdapter adapter =
	    			(PlaylistAdapter)trackList.getAdapter();
	    		if (adapter != null)
	    			adapter.setPlaylist(playlist);	    			
	    	}

	        SharedPreferences settings =
	        	getPreferences(MODE_PRIVATE);
	        if (settings != null) {
	        	int resetPosition = settings.getInt("listIndex", 0);
	        	if (layoutManager != null) {
	        		layoutManager.scrollToPosition(resetPosition);
	        	}
	        }
	        
	        if (autoPlayPending && playlist != null && audioService != null) {
       			Playlist servicePlaylist = audioService.getPlaylist();
       			boolean ourTrack =
       				playlist.isSamePlaylist(servicePlaylist);
       			if (audioService.isStopped() || 
       					(audioService.isPaused() && !ourTrack)) {
		   			playTrack(0);
       			}
       			autoPlayPending = false;
       		}
	    }
	}
    
    /**
     * Reads PLAYLIST_MODE from the shared AudioActivity preferences, defaulting to SEQUENTIAL.
     * valueOf throws on an unknown name, so the playlist and service fallbacks run only if the
     * preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
    	Playlist.ShuffleMode mode = null;
		SharedPreferences settings =
			getSharedPreferences("com.mivorio.dev662530.app754365.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			String stringMode = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(stringMode);
		}
		if (mode == null)
		{
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
    }
    
    /**
     * Same lookup for REPEAT_MODE, defaulting to OFF; the fallbacks likewise run only without a
     * preferences object.
     */
    private Playlist.RepeatMode getRepeatMode() {
    	Playlist.RepeatMode mode = null;
		SharedPreferences settings =
			getSharedPreferences("com.mivorio.dev662530.app754365.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			String stringRepeatMode = settings.getString(
					"REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(stringRepeatMode);
		}
		if (mode == null)
		{
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
    }
    
    /**
     * Shapes the inflated menu from the current flags. The refresh item is captured so the spinner
     * can be driven, and a spin requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
        	menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
        	refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
            	startRefreshSpin();
            }
        }
        else {
        	refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);    	
        }
        
        // Delegates to the base class's three-argument variant with the already-filled menu.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    
    /**
     * Stops the blink and cancels any info fetch. Unbinding and receiver removal already happened
     * in onStop.
     */
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	if (blinker != null) {
    		blinker.stop();
    	}
    	if (metadataTask != null) {
    		metadataTask.cancel(true);
    		metadataTask = null;
    	}
    	pendingItem = null;
    	audioService = null;
    }

    /**
     * Handles the options menu; anything not marked handled goes to the base class. Refresh saves
     * the scroll position first, because the new list resets the adapter, and then expands again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
	        case R.id.goto_current_track:
	        	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	        	handled = true;
	        	break;
	        case R.id.refresh:
	    		saveListPosition();
	    		expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
	    		break;
	        case R.id.share:
	        	String nowPlayingText = "";
	        	handled = true;
		        // Share text prefers the service: its now-playing title unless that equals the
		        // no_track text, plus the uri for a remote item. Without a service track it uses
		        // the playlist's current item, and finally a generic listening_to text.
		        if (audioService != null && audioService.hasTrack()) {	        		
		        	String title = audioService.getNowPlayingText();
		        	if (title != null && title.length() > 0 &&
		        			!title.equals(getString(R.string.no_track))) {
		        		nowPlayingText =
		        			getString(R.string.listening_to, title);
		        	}
		        	AudioItem audioItem =
		        		audioService.getCurrentItem();
		        	if (audioItem != null && audioItem.isRemote()) {
		        		if (nowPlayingText.length() > 0)
		        			nowPlayingText += " ";
		        		nowPlayingText += audioItem.uri;
		        	}
		        }
		        else if (playlist != null && playlist.getCurrentIndex() != -1)
		        	nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
		        if (nowPlayingText.length() == 0) {
		        	nowPlayingText = getString(R.string.listening_to,
	        			ActivityIdResolver.resolve(this, defaultColor));
		        }
	        	Intent sendIntent = new Intent();
	        	sendIntent.setAction(Intent.ACTION_SEND);
	        	sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
	        	sendIntent.setType("text/plain");
	        	startActivity(sendIntent);
	        	break;
	        case R.id.stop:
	            if (audioService != null) {
			        startService(new Intent(audioService.getStopAction(), 
			            null, this, audioService.getClass()));
	            }
	            handled = true;
	    		break;
	        // Menu mode changes pass a null message, so no toast appears; the checked state shows
	        // the mode instead.
	        case R.id.shuffle_mode_off:
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
	        	break;
	        case R.id.shuffle_mode_on:
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
	        	break;
	        case R.id.repeat_mode_off:
	        	if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
	        	}
		        break;
	        case R.id.repeat_mode_single:
	        	if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
	        	}
	        	break;
	        case R.id.repeat_mode_all:
	        	if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
	        	}
	        	break;
	        default:
	        	break;
        }
        return handled || super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPause()
    {
        super.onPause();
        // The scroll position is saved on every pause so refreshTrackList can restore it.
        saveListPosition();
        retainingConfig = false;
    }
    
    /**
     * Copies fetched info into the dialog fields. With a song title the dialog title becomes the
     * item title, a blank line, then the song, e.g. "Radio\n\nTune". The server block lists online
     * state, listeners and bitrate. Without info (null, or the object TrackInfo2.empty() returns,
     * compared by reference) only title and description remain. Artist, album and year are
     * cleared, so their sections stay hidden.
     */
    private void updateTrackInfoFields(AudioItem audioItem,
    	TrackInfo2 trackInfo) {
    	if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
           	String newLine = System.getProperty("line.separator");
           	if (trackInfo.getSongTitle().length() > 0) {
               	trackInfoTitle = audioItem.title + newLine + newLine + trackInfo.getSongTitle();
           	}
           	else
           		trackInfoTitle = audioItem.title;
        	// A non-zero online value selects the online string.
        	trackInfoShoutcast = (trackInfo.online != 0 ? 
        			getString(R.string.metadata_status_online) :
        			getString(R.string.metadata_status_offline)) +
        			newLine +
    			getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) +
    			newLine + 
    			getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) +
    			newLine +
    			getString(R.string.metadata_max_listeners, trackInfo.maxListeners) +
    			newLine +
    			getString(R.string.metadata_bitrate, trackInfo.bitrate);
    	} else {
    		trackInfoTitle = audioItem.title;
    		trackInfoShoutcast = "";
    	}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
    }
    
    /**
     * Ends a fetch. The task fields are cleared at once so a new request can start, and the dialog
     * work is posted through handler so it runs on the activity's thread whichever thread delivers
     * the result.
     */
    void onTrackInfoLoaded(AudioItem audioItem, TrackInfo2 trackInfo) {
		metadataTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The waiting dialog is removed before the info dialog is shown, and
					// showingTrackInfo is set before showDialog because onPrepareDialog fills the
					// views only when it is true.
					removeDialog(DIALOG_WAITING);
                    updateTrackInfoFields(audioItem, trackInfo);
                    trackInfoScrollY = 0; // Top of scrolling area
	                showingTrackInfo = true;
	                showDialog(DIALOG_TRACK_INFO);
					hasChangedHtml(audioItem.uri);
				}
			});
		}
    }
    
    /** The fetch is over: the next track info request starts afresh. */
    void clearTrackInfo() {
		metadataTask = null;
		pendingItem = null;
    }

    /** New info always opens scrolled to the top. */
    void resetTrackInfoState() {
		trackInfoScrollY = 0;
    }

    /** onPrepareDialog fills the dialog's views from the fields each time it shows. */
    void updateTrackInfoViews() {
    }

    /**
     * True for a non-null url that differs from lastBadHtml; a null url gives false, so such a
     * live item shows empty info without fetching.
     */
    private boolean hasChangedHtml(String url) {
    	return url != null && !url.equals(lastBadHtml);
    }
    
    /**
     * A cache entry counts only if the service maps the url to a path and that file exists;
     * without a service or with a blank url it is false. CacheSyncTask calls it from its
     * background thread.
     */
    private boolean isCachedFile(String url) {
		if (cacheService != null && url != null && url.length() > 0 ) {
			String path = cacheService.getFilePath(url);
            return new File(path).exists();
		}
		return false;
    }

    /**
     * Runs before every showing. Each of the artist, album, year, server and description sections
     * shows its heading, rule and text only when its field is non-empty, and is GONE otherwise. An
     * empty title falls back to track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo &&
            		trackInfoView != null) {
            	TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            	if (textView != null) {
            		if (trackInfoTitle != null &&
            				trackInfoTitle.length() > 0) {
                    	textView.setText(trackInfoTitle);
            		}
            		else {
            			textView.setText(getString(R.string.track_has_no_title));            			
            		}
            	}
            	View heading = trackInfoView.findViewById(R.id.artist_heading);
            	View headingRule = trackInfoView.findViewById(R.id.artist_line);
            	textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
        		if (trackInfoArtist != null &&
        				trackInfoArtist.length() > 0) {
        			if (heading != null) {
        				heading.setVisibility(View.VISIBLE);
        			}
        			if (headingRule != null) {
        				headingRule.setVisibility(View.VISIBLE);
        			}
        			if (textView != null) {
        				textView.setText(trackInfoArtist);
        				textView.setVisibility(View.VISIBLE);
        			}
        		}
        		else {
        			if (heading != null) {
        				heading.setVisibility(View.GONE);
        			}
        			if (headingRule != null) {
        				headingRule.setVisibility(View.GONE);
        			}
        			if (textView != null) {
        				textView.setVisibility(View.GONE);
        			}
        		}
        		
            	heading = trackInfoView.findViewById(R.id.album_heading);
            	headingRule = trackInfoView.findViewById(R.id.album_line);
            	textView = (TextView)trackInfoView.findViewById(R.id.album_text);
        		if (trackInfoAlbum != null &&
        				trackInfoAlbum.length() > 0) {
        			if (heading != null) {
        				heading.setVisibility(View.VISIBLE);
        			}
        			if (headingRule != null) {
        				headingRule.setVisibility(View.VISIBLE);
        			}
        			if (textView != null) {
        				textView.setText(trackInfoAlbum);
        				textView.setVisibility(View.VISIBLE);
        			}
        		}
        		else {
        			if (heading != null) {
        				heading.setVisibility(View.GONE);
        			}
        			if (headingRule != null) {
        				headingRule.setVisibility(View.GONE);
        			}
        			if (textView != null) {
        				textView.setVisibility(View.GONE);
        			}
        		}

            	heading = trackInfoView.findViewById(R.id.year_heading);
            	headingRule = trackInfoView.findViewById(R.id.year_line);
            	textView = (TextView)trackInfoView.findViewById(R.id.year_text);
        		if (trackInfoYear != null &&
        				trackInfoYear.length() > 0) {
        			if (heading != null) {
        				heading.setVisibility(View.VISIBLE);
        			}
        			if (headingRule != null) {
        				headingRule.setVisibility(View.VISIBLE);
        			}
        			if (textView != null) {
        				textView.setText(trackInfoYear);
        				textView.setVisibility(View.VISIBLE);
        			}
        		}
        		else {
        			if (heading != null) {
        				heading.setVisibility(View.GONE);
        			}
        			if (headingRule != null) {
        				headingRule.setVisibility(View.GONE);
        			}
        			if (textView != null) {
        				textView.setVisibility(View.GONE);
        			}
        		}
        		
            	heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            	headingRule = trackInfoView.findViewById(R.id.shoutcast_line);
            	textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        		if (trackInfoShoutcast != null &&
        				trackInfoShoutcast.length() > 0) {
        			if (heading != null) {
        				heading.setVisibility(View.VISIBLE);
        			}
        			if (headingRule != null) {
        				headingRule.setVisibility(View.VISIBLE);
        			}
        			if (textView != null) {
        				textView.setText(trackInfoShoutcast);
        				textView.setVisibility(View.VISIBLE);
        			}
        		}
        		else {
        			if (heading != null) {
        				heading.setVisibility(View.GONE);
        			}
        			if (headingRule != null) {
        				headingRule.setVisibility(View.GONE);
        			}
        			if (textView != null) {
        				textView.setVisibility(View.GONE);
        			}
        		}
        		
            	heading = trackInfoView.findViewById(R.id.description_heading);
            	headingRule = trackInfoView.findViewById(R.id.description_line);
            	textView = (TextView)trackInfoView.findViewById(R.id.description_text);
        		if (trackInfoDescription != null &&
        				trackInfoDescription.length() > 0) {
        			if (heading != null) {
        				heading.setVisibility(View.VISIBLE);
        			}
        			if (headingRule != null) {
        				headingRule.setVisibility(View.VISIBLE);
        			}
        			if (textView != null) {
        				textView.setText(trackInfoDescription);
        				textView.setVisibility(View.VISIBLE);
        				
        				final ScrollView scrollView =
        						(ScrollView)trackInfoView.findViewById(R.id.scrollview);
        				if (scrollView != null) {
        					// The scroll is posted so it runs after layout; ScrollView clamps
        					// scrollTo to its content size, which is still zero before layout.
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
        			if (heading != null) {
        				heading.setVisibility(View.GONE);
        			}
        			if (headingRule != null) {
        				headingRule.setVisibility(View.GONE);
        			}
        			if (textView != null) {
        				textView.setVisibility(View.GONE);
        			}
        		}
        	}
        }
        else if (id == DIALOG_WAITING) {
        	final AudioItem audioItem = pendingItem;
        	if (audioItem != null) {
        		// Live streams are queried by url through MetadataFetchTask; a url equal to
        		// lastBadHtml goes straight to empty info.
        		if (audioItem.type.isLive()) {
    				String url = audioItem.uri;
    		        if (hasChangedHtml(url)) {
    					pendingItem = audioItem;
    					MetadataFetchTask.ResultListener resultListener = new Audio271965_MetadataResultListener(this, audioItem);
    					MetadataFetchTask task =
       		        		new MetadataFetchTask(resultListener);
       		        	metadataTask = task;
       		        	task.execute(url);
				    }
    		        else {
						onTrackInfoLoaded(audioItem, TrackInfo2.empty());	    				
    		        }
        		}
        		else {
        			// It is a file and not a live stream
	        		pendingItem = audioItem;
	        		TrackInfoListener resultListener = new Audio271965_TrackInfoListener(this, audioItem);
	    			// Bundled assets are opened through an AssetFileDescriptor. With playlist
	    			// folder "music" and uri "a.mp3" the path is "music/a.mp3"; an empty or
	    			// missing folder uses the uri alone.
	    			if (audioItem.isAsset()) {
	    				AssetInfoTask task = new AssetInfoTask(resultListener);
	    				metadataTask = task;
	    				try {
	    					String assetFile = audioItem.uri;
	    					String folder = playlist != null ? playlist.folder : null;
	    					String path = folder != null && !"".equals(folder) ?
	    							folder + "/" + assetFile : assetFile;
	    					task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
	    				} catch (IOException e) {
	    					e.printStackTrace();
	    					metadataTask = null;
						    pendingItem = null;
	    					if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										updateTrackInfoFields(audioItem, null);
										trackInfoScrollY = 0; // Top of scrolling area
						                showDialog(DIALOG_TRACK_INFO);
									}
								});	    						
	    					}
	    				}
	    			}
	    			else {
	    				// Other files are read from their uri by FileMetadataTask.
	    				FileMetadataTask task = new FileMetadataTask(resultListener);
	    				metadataTask = task;
	    				task.execute(audioItem.uri);
	    			}
        		}
        	}
        	else {
            	// With nothing pending, the dialog is removed in a posted step after the current
            	// show finishes.
            	if (handler != null) {
            		handler.post(new Runnable() {
            			@Override
        				public void run() {
			                removeDialog(DIALOG_WAITING);
        				}
        			});
            	}
        	}
        }
    }

    /**
     * Checks the submenu items that match the stored shuffle and repeat modes; an unexpected
     * repeat value falls back to checking off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    	if (shuffleItem != null) {
    		SubMenu subMenu = shuffleItem.getSubMenu();
    		if (subMenu != null) {
    			MenuItem checkedItem = subMenu.findItem(
    					getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
    							R.id.shuffle_mode_off : R.id.shuffle_mode_on);
    			if (checkedItem != null) {
    				checkedItem.setChecked(true);
    			}
    		}
    	}
    	MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    	if (repeatItem != null) {
    		SubMenu subMenu = repeatItem.getSubMenu();
    		if (subMenu != null) {
    			Playlist.RepeatMode repeatMode = getRepeatMode();
    			int checkedId;
    			switch (repeatMode) {
    				case OFF:
    					checkedId = R.id.repeat_mode_off;
    					break;
    				case ONE_TRACK:
    					checkedId = R.id.repeat_mode_single;
    					break;
    				case ALL_TRACKS:
    					checkedId = R.id.repeat_mode_all;
    					break;
    				default:
    					checkedId = R.id.repeat_mode_off;
    					break;
    			}
    			MenuItem checkedItem = subMenu.findItem(checkedId);
    			if (checkedItem != null) {
    				checkedItem.setChecked(true);
    			}
    		}
    	}
    	return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * The playlist is published through the manager's static slot before the SAVE Intent is sent,
     * so the service finds it when it runs; completion arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
    	Intent intent = new Intent(
    			"com.mivorio.dev662530.app754365.Audio271965.PlaylistManager.action.SAVE"
        		, null, this, Audio271965_PlaylistManager.class);
    	intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", "Audio271965_playlist.json");
    	Audio271965_PlaylistManager.setCurrentPlaylist(playlist);
    	startService(intent);
	}

    /**
     * Stores the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
     * playback state and current track. commit writes synchronously, so the values are on disk
     * before the activity pauses further.
     */
    private void saveListPosition() {
	    if (layoutManager != null) {
	    	int firstCompletelyVisibleItemPosition =
	    		layoutManager.findFirstCompletelyVisibleItemPosition();
	    	if (firstCompletelyVisibleItemPosition == -1)
	    		firstCompletelyVisibleItemPosition = 0;
	        SharedPreferences settings =
	        	getPreferences(MODE_PRIVATE);
	        if (settings != null) {
	        	SharedPreferences.Editor editor = settings.edit();
	        	if (editor != null) {
		        	editor.putInt("listIndex",  
		        		firstCompletelyVisibleItemPosition);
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
     * Publishes an empty playlist carrying the key and current modes, then passes the four track
     * resource array ids for the manager to fill it. SAVE_AFTER_EXPANDING makes the result
     * persist. The outcome arrives as PLAYLIST_EXPANDED or ERROR, either of which stops the
     * spinner started here.
     */
    private void expandPlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev662530.app754365.Audio271965.PlaylistManager.action.EXPAND",
        		null, getApplicationContext(), Audio271965_PlaylistManager.class);
		Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
		playlistBuilder.key = "Audio271965/playlist_754365_662530_271965";
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode =
				getShuffleMode();
		playlistBuilder.repeatMode =
				getRepeatMode();
		playlistBuilder.className = getClass().getName();
		Audio271965_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio271965_track_files);
		intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio271965_track_titles);
		intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio271965_track_descriptions);
		intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio271965_track_types);
		intent.putExtra(
				"com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", "Audio271965_playlist.json");
		intent.putExtra(
				"com.mivorio.dev662530.app754365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpin();
	}

    /**
     * Request codes 1 to 3 come from setAsWithStoragePermission. Only a first result of
     * PERMISSION_GRANTED sets the sound; denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
	        case 1:
	    		if (grantResults.length > 0
	    				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	               setAsSound(pendingRequestAction, RingtoneManager.TYPE_RINGTONE);
	    		}
	    		break;
	        case 2:
	    		if (grantResults.length > 0
	    				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		    		setAsSound(pendingRequestAction, RingtoneManager.TYPE_NOTIFICATION);
	    		}
	    		break;
	        case 3:
	    		if (grantResults.length > 0
	    				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		    		setAsSound(pendingRequestAction, RingtoneManager.TYPE_ALARM);
	    		}
	    		break;
	        default:
	            super.onRequestPermissionsResult(requestCode, permissions, grantResults); 
	        	break;
        }
        // The pending request is cleared on every path, including codes passed to the base class.
        pendingRequestCode = -1;
		pendingRequestAction = -1;
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
	    // Returning to a screen with an expandable playlist refreshes it from the manager's last
	    // status: EXPANDED re-expands and SAVED reloads anything up to a day old.
	    if (playlistExpandable) {
	        AdManager.resume();
	        PlaylistStatus status = Audio271965_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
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
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause lowers
        // the flag again.
        retainingConfig = true;
        
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        
        // The keys written here must match those read in onCreate.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            // The scroll offset is taken from the live ScrollView only while the dialog is open;
            // otherwise the field value is saved unchanged.
            if (trackInfoView != null) {
            	View scrollView = trackInfoView.findViewById(R.id.scrollview);
            	if (scrollView != null)
            	{
                	trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            	}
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

    /**
     * False without a service or playlist; otherwise it asks whether the service's list is the
     * same playlist.
     */
    private boolean isServiceOnOurPlaylist()
    {
    	if (audioService == null || playlist == null)
    		return false;
    	else
    		return playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
	 protected void onStart() {
	    super.onStart();
	    
	    playerType =
	    		PodcastPreferences.getDefaultPlayMode(this);
	    
		// Binding with the START action and BIND_AUTO_CREATE creates the service if needed;
		// bindPending blocks a second bind before the first connection arrives.
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent intent = new Intent(
					"com.mivorio.dev662530.app754365.audio.action.START"
					, null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev662530.app754365.extra.PLAYER_TYPE", 0);
			bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
    	}
		
		// Each receiver is created and registered only if the field is null, and onStop
		// unregisters it and nulls the field, keeping registrations paired.
		if (audioStateReceiver == null) {
	    	IntentFilter filter =
	    		new IntentFilter("com.mivorio.dev662530.app754365.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev662530.app754365.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev662530.app754365.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev662530.app754365.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev662530.app754365.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioStateReceiver = new AudioServiceReceiver();
	        if (audioStateReceiver != null) {
	        	registerReceiver(audioStateReceiver, filter);
	        }
		}
		
    	if (ringtoneReceiver == null) {
	    	IntentFilter filter =
	    		new IntentFilter("com.mivorio.dev662530.app754365.SetRingtoneService.RINGTONE_SET");
	    	filter.addAction("com.mivorio.dev662530.app754365.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
	        if (ringtoneReceiver != null) {
	        	registerReceiver(ringtoneReceiver, filter);
	        }
    	}
    	
    	if (playlistReceiver == null) {
	    	IntentFilter filter =
	    		new IntentFilter("com.mivorio.dev662530.app754365.Audio271965.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    	filter.addAction("com.mivorio.dev662530.app754365.Audio271965.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    	filter.addAction("com.mivorio.dev662530.app754365.Audio271965.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    	filter.addAction("com.mivorio.dev662530.app754365.Audio271965.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    	filter.addAction("com.mivorio.dev662530.app754365.Audio271965.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
	        if (playlistReceiver != null) {
	        	registerReceiver(playlistReceiver, filter);
	        }
    	}
    	
		// Updates the seek bar with whatever service reference is already held; a fresh bind
		// refreshes it again once connected.
		updateSeekBar();
	}

    @Override
    protected void onStop() {
    	super.onStop();
    	// Saves the playlist unless the manager is already saving or expanding it.
    	if (playlistExpandable && !Audio271965_PlaylistManager.isSavingOrExpanding(this)) {
    		savePlaylist();
    	}
    	if (cacheSyncTask != null) {
    		cacheSyncTask.cancel(true);
    		cacheSyncTask = null;
    	}
    	// Unbinding resets both flags so the next onStart binds again.
    	if (serviceBound) {
    		unbindService(playlistConnection);
    		serviceBound = false;
    		bindPending = false;
    	}
    	if (audioStateReceiver != null) {
    		unregisterReceiver(audioStateReceiver);
    		audioStateReceiver = null;
    	}
    	if (ringtoneReceiver != null) {
    		unregisterReceiver(ringtoneReceiver);
    		ringtoneReceiver = null;
    	}
    	if (playlistReceiver != null) {
    		unregisterReceiver(playlistReceiver);
    		playlistReceiver = null;
    	}
    	// Cached view references are dropped so later calls look them up again.
    	trackTitleView = null;
    	seekBar = null;
    	stopRefreshSpin();
    }
    
    /**
     * SHUFFLE keeps the current drawable and takes the accent tint; any other mode resets the
     * shuffle drawable with the dimmer icon tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton iv = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			switch (shuffleMode) {
				case SEQUENTIAL: 
					iv.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
						iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE: 
						iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default: 
					iv.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
						iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}    	
	}
	
    /**
     * Sets the mode on the local and the service playlist, shuffling each when turning shuffle on.
     * The service list is shuffled only when hasSameOrder does not report it matches the local
     * list, which has just been shuffled. The mode is then stored for getShuffleMode and confirmed
     * by toast when a message is given.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
				servicePlaylist.shuffle();
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences settings =
			getSharedPreferences("com.mivorio.dev662530.app754365.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}
    
    /**
     * ONE_TRACK swaps in the repeat-one drawable; ONE_TRACK and ALL_TRACKS use the accent tint,
     * OFF uses the dimmer icon tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
		if (iv != null) {
			switch (repeatMode) {
				case OFF:
					iv.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					iv.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					iv.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					iv.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
    }
    
    /**
     * The service receives the mode through setRepeatMode, the local list by direct assignment,
     * and the value is stored for getRepeatMode.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences settings =
			getSharedPreferences("com.mivorio.dev662530.app754365.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

    private void setTrackTitle(String title)
    {
    	// statusText is updated even when the view is missing, so it is saved and reapplied later.
    	statusText = title;
    	if (trackTitleView == null)
    		trackTitleView = (TextView)findViewById(R.id.track_title);
    	if (trackTitleView != null)
    		trackTitleView.setText(title);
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
     * Below API 23 (M) writing system settings needs no runtime grant, so this returns true there.
     */
    private boolean canWriteSystemSettings() {
    	boolean hasPermission = true;
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        	hasPermission = Settings.System.canWrite(this);
        }
    	return hasPermission;
    }
    
    /**
     * First stage of setting a sound. The request is stored, and on OK the system write-settings
     * screen for this package opens with request code 50. onActivityResult then checks the
     * permission again and continues with the storage stage.
     */
    private void setAsWithSettingsPermission(int requestCode, int action) {
    	pendingRequestCode = requestCode;
		pendingRequestAction = action;

   		showPermissionDialog(
  				getString(R.string.write_settings_permission_request)
   				, new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int id) {
		           switch (id) {
		           case DialogInterface.BUTTON_NEGATIVE:
		        	   pendingRequestCode = -1;
			           pendingRequestAction = -1;
		               break;
		           case DialogInterface.BUTTON_POSITIVE:
		        	   Intent intent =
		        			   new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
		        	   intent.setData(Uri.parse("package:com.mivorio.dev662530.app754365"));
		        	   startActivityForResult(intent, 50);
		        	   break;
		           default:
		        	   pendingRequestCode = -1;
		        	   pendingRequestAction = -1;
		               break;
		           }
		       }
		   }
		   , new DialogInterface.OnCancelListener() {
		    	@Override
			    public void onCancel(DialogInterface dialog) {
		    		pendingRequestCode = -1;
		    		pendingRequestAction = -1;
		    	}
	       });
    }
    
    /**
     * Both buttons share one click listener, which tells them apart by the button id passed to
     * onClick.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
		DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
    }
    
    /**
     * Reacts to the playlist manager's broadcasts. LOADED and EXPANDED both adopt the manager's
     * playlist, reapply the stored modes, sync it with the service and refresh the list and icons.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

    	@Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev662530.app754365.Audio271965.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            	// Playlist was loaded OK
            	boolean audioServiceOnOurPlaylist =
            			audioService != null &&
            			(audioService.getPlaylist() == null ||
            				audioService.getPlaylist().isSamePlaylist(playlist));
        		Playlist.RepeatMode repeatMode = getRepeatMode();
        		Playlist.ShuffleMode shuffleMode = getShuffleMode();

    			Playlist fetchedPlaylist =
    				Audio271965_PlaylistManager.getCurrentPlaylist();
    			if (fetchedPlaylist != null) {
    				playlist = fetchedPlaylist;
            		playlist.repeatMode = repeatMode;
            		playlist.shuffleMode = shuffleMode;
        			
        			// Syncing before the list refresh lets the new list carry the service's
        			// current track and state when it is drawn.
        			syncPlaylist(playlist);
        			
            		refreshTrackList();
            		updateModeIcons();
        			// Only a loaded playlist is saved here; expanded ones are saved by the manager
        			// because of SAVE_AFTER_EXPANDING.
        			savePlaylist();
        			if (audioServiceOnOurPlaylist) {
		               audioService.setPlaylist(playlist);
		        	   audioService.startIndex = 0;
        			}
        			updateSeekBar();
            		if (audioService != null && isServiceOnOurPlaylist() &&
            				audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            			startBlink();
            		}
    			}
            }
            else if ("com.mivorio.dev662530.app754365.Audio271965.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
    			// No usable saved playlist exists, so the list is rebuilt from resources.
    			expandPlaylist();
            }
            else if ("com.mivorio.dev662530.app754365.Audio271965.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            	// Playlist was expanded OK
            	boolean audioServiceOnOurPlaylist =
            			audioService != null &&
            			(audioService.getPlaylist() == null ||
            				audioService.getPlaylist().isSamePlaylist(playlist));
            			
        		Playlist.RepeatMode repeatMode = getRepeatMode();
        		Playlist.ShuffleMode shuffleMode = getShuffleMode();

    			Playlist fetchedPlaylist =
    				Audio271965_PlaylistManager.getCurrentPlaylist();
    			if (fetchedPlaylist != null) {
    				playlist = fetchedPlaylist;
            		playlist.repeatMode = repeatMode;
            		playlist.shuffleMode = shuffleMode;
        			
        			syncPlaylist(playlist);
        			
            		refreshTrackList();
            		updateModeIcons();
        			if (audioServiceOnOurPlaylist) {
		               audioService.setPlaylist(playlist);
		        	   audioService.startIndex = 0;
        			}
    			}
    			stopRefreshSpin();
            }
            else if ("com.mivorio.dev662530.app754365.Audio271965.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            	// Playlist was saved OK
            }
            else if ("com.mivorio.dev662530.app754365.Audio271965.PlaylistManager.broadcast.ERROR".equals(action)) {
            	String statusName = intent.getStringExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.STATUS");
            	if (statusName != null) {
            		// valueOf throws on an unknown status name; only ERROR_EXPANDING has an
            		// effect, stopping the spinner.
            		PlaylistStatus status = PlaylistStatus.valueOf(statusName);
            		switch (status) {
	            	    case ERROR_EXPANDING:
	            	    	stopRefreshSpin();
	            	    	break;
	            	    default:
	            	    	break;
            		}
            	}
            }
        }
    	

    }
    
   	/**
   	 * Re-reads both modes from preferences so the icons follow the stored values.
   	 */
   	private void updateModeIcons() {
		Playlist.ShuffleMode shuffleMode =
			getShuffleMode();
		updateShuffleIcon(shuffleMode);
		Playlist.RepeatMode repeatMode =
			getRepeatMode();
		updateRepeatIcon(repeatMode);    			
    }
   	
    /**
     * Expands the refresh item's action view. Before the menu exists the request is kept in
     * progressWhenReady, which onCreateOptionsMenu honours.
     */
    private void startRefreshSpin() {
    	if (refreshMenuItem != null) {
    		MenuItemCompat.expandActionView(refreshMenuItem);
    		progressWhenReady = false;
        }
        else {
        	progressWhenReady = true;
        }
    }

	/**
	 * Hands newPlaylist to the service while keeping the player's position. If the service holds a
	 * list that does not match but is the same playlist, the service's current item is located in
	 * the new list, first by item and then by uri. A different playlist returns without touching
	 * the service. The service's playback state is copied over before the list is handed over.
	 */
	private void syncPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.validate();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service list's index is trusted only if it points at the service's
					// current item. For example, a track at index 3 of the old list found at index
					// 1 in the new list becomes current index 1.
					if (currentIndex == -1 ||
							!AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						// Find the service's current item in the new playlist
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							currentIndex = newPlaylist.indexOf(audioItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(audioItem.uri);
							}
						}
						else {
							currentIndex = -1;
						}
					}
					// An index not found stays -1 and is not applied, leaving the new list's own
					// current index.
					if (newPlaylist.isValidIndex(currentIndex))
						newPlaylist.setCurrentIndex(currentIndex);					
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void stopRefreshSpin()
    {
    	if (refreshMenuItem != null)
        	MenuItemCompat.collapseActionView(refreshMenuItem);
    	progressWhenReady = false;
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

    	@Override
        public void onReceive(Context context, Intent intent) {
        }
    	
    }
    
    /**
     * Broadcasts are ignored unless the service is on our playlist, so another playlist's playback
     * does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

    	@Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isServiceOnOurPlaylist()) {
	            if ("com.mivorio.dev662530.app754365.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.mivorio.dev662530.app754365.extra.STATE");
					intent.getIntExtra("com.mivorio.dev662530.app754365.extra.PLAYER_TYPE", 0);
					AudioService.PlaybackState playbackState =
							AudioService.PlaybackState.valueOf(stateName);
					// Preparing resets progress and shows the new title. Playing restarts polling
					// through updateSeekBar. Paused shows the play button and blinks. Stopped
					// resets the bar and blanks the title unless it already shows the no_track
					// text.
					switch (playbackState) {
	    				case Preparing:
	    					if (audioService != null)
	    						setTrackTitle(audioService.getNowPlayingText());
	    					updatePlayPauseVisibility(true);
	    					resetBlink();
		        			if (seekBar != null)
		        				seekBar.setProgress(0);
		        			setCurrentTime("0:00");
	    					break;
	    				case Playing:
	    					updateSeekBar();
	    					updatePlayPauseVisibility(true);
	    					resetBlink();
	    					break;
	    				case Paused:
	    					updatePlayPauseVisibility(false);
	    					startBlink();
	    					break;
		    			case Stopped:
	    					resetSeekBar();
		    				updatePlayPauseVisibility(false);
	    					resetBlink();
		    				if (statusText != null &&
		    					!statusText.equals(getString(R.string.no_track)))
		    					setTrackTitle("");
			    			break;
	    				default:
	    					break;
					}
	    			// Rows are redrawn after every state change so their per-track state follows
	    			// the player.
	    			RecyclerView.Adapter adapter = trackList.getAdapter();
	    			if (adapter != null)
	    				adapter.notifyDataSetChanged();
	            }
	            else if ("com.mivorio.dev662530.app754365.broadcast.POSITION_CHANGED".equals(action)) {
	            	if (seekBar != null) {
		    			int position = intent.getIntExtra("com.mivorio.dev662530.app754365.extra.SEEK_POSITION", 0);
		    			seekBar.setProgress(position);
		    			setCurrentTime(TimeFormatter.format(position));
	            	}
	            }
	            else if ("com.mivorio.dev662530.app754365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	            	String nowPlayingText = intent.getStringExtra("com.mivorio.dev662530.app754365.extra.NOW_PLAYING_TEXT");
	            	// An empty text becomes the no_track string. While stopped, any other text
	            	// becomes "" unless the title already shows no_track, so a stopped player does
	            	// not keep a stale title.
	            	if (nowPlayingText == null ||
	            			nowPlayingText.length() == 0)
	            		nowPlayingText = getString(R.string.no_track);
	            	else if (audioService != null &&
	    	                audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
		    			if (statusText != null &&
		    				!statusText.equals(getString(R.string.no_track)))
		    					nowPlayingText = "";
	            	}
	    			setTrackTitle(nowPlayingText);
	            }
	            else if ("com.mivorio.dev662530.app754365.broadcast.TRACK_CHANGED".equals(action)) {
	            }
	            else if ("com.mivorio.dev662530.app754365.broadcast.ERROR".equals(action)) {
	            	// Playback errors replace the title with the service's message.
	            	String errorMessage = intent.getStringExtra("com.mivorio.dev662530.app754365.extra.ERROR_MESSAGE");
	            	if (errorMessage != null)
	            		setTrackTitle(errorMessage);
	            }
            }
        }
    	
    }
    
    /**
     * The SeekBar is looked up on every call because onStop drops the reference. It is enabled
     * only when the service is on our playlist. The max and both times come from the service, a -1
     * position or duration shows 0:00, and a playing service restarts the one-second poll. The
     * title is set only if its view was dropped, as after playTrack.
     */
    private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
    	if (seekBar != null) {
        	if (audioService != null && isServiceOnOurPlaylist()) {
        		seekBar.setEnabled(true);
        		if (audioService.hasTrack()) {
        			seekBar.setMax(audioService.getDuration());
        			if (trackTitleView == null) {
        				setTrackTitle(audioService.getNowPlayingText());
        			}
        			int currentPosition = audioService.getPosition();
        			if (currentPosition != -1) {
        				seekBar.setProgress(currentPosition);
        				setCurrentTime(TimeFormatter.format(currentPosition));
        			}
        			else {
        			    seekBar.setProgress(0);
        			    setCurrentTime("0:00");
        			}
        			int totalPosition = audioService.getDuration();
        			if (totalPosition != -1) {
        			    setTotalTime(TimeFormatter.format(totalPosition));
        			}
        			else {
        			    setTotalTime("0:00");
        			}
        			if (audioService.isPlaying()) {
        			    seekBar.postDelayed(progressRunnable, 1000);
        			}
        		}
        		else {
        			seekBar.setProgress(0);
        		}
            	seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
    				@Override
    				public void onProgressChanged(SeekBar seekBar, int progress,
    					boolean fromUser) {
    			        // Only user drags seek the service, and only on our playlist; programmatic
    			        // setProgress calls arrive with fromUser false.
    			        if (fromUser && audioService != null) {
    			        	if (isServiceOnOurPlaylist())
    			        		audioService.seekTo(progress);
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
            	updatePlayPauseVisibility(audioService.isPlaying());
        	}
        	else {
        		seekBar.setEnabled(false);
        	}
    	}
    }
    
    /**
     * Also zeroes the time text.
     */
    private void resetSeekBar() {
        if (seekBar == null)
        	seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        	seekBar.setProgress(0);
		setCurrentTime("0:00");
    }
    
    private void updatePlayPauseVisibility(boolean isPlaying) {
    	// Pause is shown only while the service plays our playlist; otherwise, including while
    	// another playlist plays, play is shown.
    	boolean onOurPlaylist = isPlaying && isServiceOnOurPlaylist();
        if (playButton == null)
        	playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
        	if (onOurPlaylist)
        	    playButton.setVisibility(View.GONE);
        	else
        	    playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
        	if (onOurPlaylist)
               	pauseButton.setVisibility(View.VISIBLE);
        	else
                pauseButton.setVisibility(View.GONE);
        }
    }
    
    @Override
    public void onTrackClick(int position) {
    	// Negative positions, as for a row no longer bound, are ignored.
    	if (position >= 0) {
	        playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
    }

    /**
     * The local cursor moves first. Playback then needs both the adapter's item at that position
     * and a service; without a service only the highlight moves. trackTitleView is nulled so the
     * next updateSeekBar writes the new title. An unbound service is bound with the same Intent; a
     * bound one updates the seek bar at once.
     */
    private void playTrack(int position) {
    	if (playlist != null)
    		playlist.setCurrentIndex(position);
    	PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
    	AudioItem audioItem = null;
    	if (adapter != null)
    		audioItem = adapter.getItem(position);
        if (audioItem != null && audioService != null) {
	        audioService.setPlaylist(playlist);
	        audioService.startIndex = 0;
	        audioService.setAutoPlay(false);
	        Intent intent = new Intent(audioService.getPlayAction(), 
	                null, Audio271965.this, audioService.getClass());
	        intent.putExtra("com.mivorio.dev662530.app754365.extra.TRACK_INDEX", position);
	        startService(intent);
	        trackTitleView = null;
	        if (!serviceBound) {
	        	bindPending = true;
	        	bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
	        }
	        else {
	        	updateSeekBar();
	        }
        }
    }
    
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int toolbarTextColor) {
		// A background of -1 leaves the control strip colour unchanged; the text colour always
		// reaches applyToolbarTheme.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls =
					(LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(toolbarTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
    	// Supplies the screen layout to the base class.
    	setContentView(R.layout.audio_main);
    }

	/**
	 * The time views are looked up once and then cached; nothing happens if the layout lacks them.
	 */
	private void setCurrentTime(String positionText)
    {
    	if (currentTimeView == null)
    		currentTimeView = (TextView)findViewById(R.id.time_current);
    	if (currentTimeView != null)
    		currentTimeView.setText(positionText);
    }
    
    private void setTotalTime(String positionText)
    {
    	if (totalTimeView == null)
    		totalTimeView = (TextView)findViewById(R.id.time_total);
    	if (totalTimeView != null)
    		totalTimeView.setText(positionText);
    }
    
    /**
     * Background pass that reconciles the cache service's entries with the playlist and the
     * player, returning a Boolean that says whether any entry changed. It reads activity fields
     * off the UI thread, and the loops check isCancelled on each track so cancellation in onStop
     * ends it early.
     */
    final class CacheSyncTask extends AsyncTask {
		Audio271965 activity;
    	
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean keepContentEnabled = CacheSettings.isCachingEnabled();
				boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean ourTrackPlaying =
						activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
			    	// AudioItem.empty() stands in when another playlist is playing, so isSameTrack
			    	// has a non-null target and matches no real track.
			    	AudioItem playingItem = AudioItem.empty();
			   		if (ourTrackPlaying)
			   			playingItem = activity.audioService.getCurrentItem();
			   		int trackCount = activity.playlist.size();
			   		changed = false;
					for (int index = 0; index < trackCount; ++index) {
						if (this.isCancelled()) {
							break;
						}
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null) {
							String url = audioItem.uri;
							boolean isPlayingItem = audioItem.isSameTrack(playingItem);
							if (activity.cacheService.contains(url)) {
								 // Synchronize all states here
								 CacheItem cacheItem = activity.cacheService.getItem(url);
								 boolean cached = cacheItem.downloaded;
								 // A downloaded flag is cleared when keeping content is disabled
								 // or the file is missing on disk.
								 if (cached && 											
										 (!keepContentEnabled || !activity.isCachedFile(url))) {
			   		    	    	activity.cacheService.setDownloaded(url, false);
			   		    	    	changed = true;
			   		    	    }
			   	    		    
								 CacheItem.CacheState cacheState = cacheItem.state;
			   		    	    // Queued items are downloaded when auto-download is on, unless
			   		    	    // live or not downloadable; this does not count as a change.
			   		    	    if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
									 if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
										 activity.cacheService.download(audioItem.uri, false, false);
									 }
			   		    	    }
			   		    	    else if (cacheState == CacheItem.CacheState.PLAYING ||
			   		    	    		cacheState == CacheItem.CacheState.STREAMING) {
			   		    	    	if (!ourTrackPlaying || !isPlayingItem) {
									   	 // Not playing anymore -- fix that
			   		    	    		activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
			   		    	    		changed = true;
			   		    	    	}
			   		    	    }
							}
							// The playing track's status follows the service, STREAMING or PLAYING
							// while playing and PAUSED while paused, even when the cache had no
							// entry for it.
							if (ourTrackPlaying && isPlayingItem) {
				   		    	if (activity.audioService.isPlaying()) {
						    		if (activity.audioService.isStreaming()) {
					    		        activity.cacheService.setStatus(url,
					    			    		CacheItem.CacheState.STREAMING);
					    		        changed = true;
						    		}
						    		else {
					    		        activity.cacheService.setStatus(url,
						    		        CacheItem.CacheState.PLAYING);
					    		        changed = true;
						    		}
				   		    	}
						   		else if (activity.audioService.isPaused()) {
					   				activity.cacheService.setStatus(url,
				   		    			    CacheItem.CacheState.PAUSED);
					   				changed = true;
						   		}
			   				}
						}
					}
				}
				else {
			   		// Without a service only the downloaded flags are checked, since play states
			   		// cannot be known.
			   		int trackCount = activity.playlist.size();
			   		changed = false;
					for (int index = 0; index < trackCount; ++index) {
						if (this.isCancelled()) {
							break;
						}
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null) {
							String url = audioItem.uri;
							if (activity.cacheService.contains(url) &&
									activity.cacheService.getItem(url).downloaded && 											
									(!keepContentEnabled || !activity.isCachedFile(url))) {
		   		    	    	activity.cacheService.setDownloaded(url, false);
		   		    	    	changed = true;
			   		    	}
						}
					}
				}
			}
			else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}
				changed = false;
			}
			return new Boolean(changed);
		}
		
    	@Override
		protected final void onPostExecute(Object result) {
			// Runs on the UI thread; a cancelled or unchanged pass leaves the list alone,
			// otherwise the rows are redrawn.
			Boolean changed = (Boolean)result;
			if (!this.isCancelled() && changed && activity.trackList != null) {
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

    	@Override
		protected final void onCancelled() {
		}    	
    }
}
