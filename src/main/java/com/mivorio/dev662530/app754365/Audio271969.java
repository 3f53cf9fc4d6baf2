/*
 * Shows a list of audio tracks in a RecyclerView, with a control bar (play, pause, previous, next,
 * shuffle, repeat, seek bar and times), and drives a bound AudioService by sending it
 * start-service intents. The list is either built at once from resource arrays or, when it is
 * expandable, loaded or expanded by the playlist manager service, whose broadcasts hand back a new
 * Playlist that replaces the current one and is passed on to the audio service. Playback state
 * comes back through broadcasts and through direct reads of the bound service, and the controls
 * follow it only while the service holds the same playlist as this screen. Row context menus set
 * sounds through a chain of permission steps, share text, fetch track info through dialog 3 into
 * dialog 2, and manage cached downloads. Bindings and receivers are set up in onStart and released
 * in onStop, while the shuffle and repeat modes persist in shared preferences.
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
 * The activity listens to its own buttons, to row clicks and to row context menu requests, and
 * refreshList passes this object three times to the PlaylistAdapter constructor.
 */
public class Audio271969 extends MivorioActivity 
	implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.PlaylistContextMenuListener {
	private static boolean initialized = true;
    
    /**
     * Background colour last given to onToolbarSwatchReady other than -1; the controls bar is
     * painted with it.
     */
    private int toolbarColor;
    
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * under "StatusText" and restored in onCreate, and it is compared with the no_track string to
     * decide whether a stop or a new now-playing text should blank the title.
     */
    private String statusText;

	/**
	 * Static, so one helper is shared by every instance of this screen; isParentReachable queries
	 * it with the "material" key.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
	
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy, so it is null until the
	 * first bind completes. Uses outside the connection callback test it for null, either
	 * directly, through isPlayingCurrentPlaylist or through a flag computed from it.
	 */
	private AudioService audioService;
	/**
	 * Registered in onStart, then unregistered and nulled in onStop; a null value means the
	 * receiver is not registered, and that is what keeps onStart from registering it twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set and cleared only by cacheConnection.
	 */
	private boolean cacheServiceBound;
	/**
	 * Obtained through cacheConnection. While it is null, the download and delete menu actions
	 * fall back to startService intents to AudioCacheService, while cancel download needs it bound
	 * and reset progress needs it bound for any row that is not the service's current track.
	 */
	private AudioCacheService cacheService;
	/**
	 * Same lifecycle as audioServiceReceiver: registered in onStart only when null, unregistered
	 * and nulled in onStop.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Cancelled with interruption and dropped in onStop, so no refresh outlives the visible
	 * screen.
	 */
	private CacheRefreshTask cacheTask;
	/**
	 * Root view of the track info dialog, inflated each time onCreateDialog builds dialog 2;
	 * onPrepareDialog fills it and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog; saved with the instance state, reset to 0
     * for each new result, and applied in onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * Text fields of the track info dialog, filled by onTrackInfoLoaded or restored from the saved
     * state; each null or empty one hides its section in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
	/**
	 * Item whose info is being fetched. Context menu entry 6 sets it before showing dialog 3,
	 * onPrepareDialog reads it to pick the fetch task, and it is saved as the "GettingTrackInfo"
	 * parcelable so a recreated screen knows a fetch was under way.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info fetch; cancelling the progress dialog or destroying the screen cancels it.
	 */
	TrackInfoTask trackInfoTask;
    /**
     * A uri compared by isNewBadHtml: a live item whose uri equals it skips the metadata fetch and
     * opens the dialog without stream details. It is volatile, so a write from another thread is
     * seen by the UI thread, and it is stored under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
	/**
	 * True when the track list comes from the playlist manager rather than straight from the
	 * resource arrays; it picks the loading path in onCreate, triggers saving in onStop and
	 * reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, refreshList or onServiceConnected starts track 0 and then clears it; onCreate
	 * resets it to false.
	 */
	private boolean awaitingRefresh;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Passed to ActivityIdResolver.resolve to build share text when no track text is available;
	 * starts at -1.
	 */
	int sourceId = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh item, kept by onCreateOptionsMenu only while needRefreshAction is set; null
	 * before the menu exists or after the item was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show refresh progress that came before refreshMenuItem existed;
	 * onCreateOptionsMenu replays it, and showRefreshAction and hideRefreshAction clear it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; set for expandable lists and saved under
	 * "NeedRefreshAction".
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is meant to be on screen; its OK button and cancel clear
	 * it. Restored as true, it makes onCreate load the playlist with a zero age limit.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheBinding cacheSession;
	/**
	 * Action code (1 ringtone, 2 notification, 3 alarm) and row position held while the permission
	 * dialogs or the system write-settings screen are open; pendingPermissionCode holds the
	 * position, and -1 in either field means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingPermissionCode = -1;
	/**
	 * Overwritten in onStart from PodcastPreferences.getDefaultPlayMode.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * Looked up again by every updateSeekBar call and nulled in onStop, so no stale bar is kept
	 * across a stop.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * The title and time views are found lazily; titleView is nulled after playTrack and in onStop
	 * so that updateSeekBar knows to refill the title.
	 */
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * One Toast created on first use by showToast; later messages only replace its text.
	 */
	private Toast toast = null;
	/**
	 * Tint for active controls and for shuffle or repeat when on; inactiveColor tints them when
	 * off. Both start with the same ARGB value until applyToolbarTheme replaces them.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * serviceBound turns true only in onServiceConnected, while serviceBindRequested is set as
	 * soon as bindService is called, so a second onStart during a pending bind does not bind
	 * again. onStop resets both after unbinding.
	 */
	private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
	/**
	 * Switches for the row context menu; each one gates both adding its entry and handling a
	 * selection of it, and the ringtone entry also needs a phone service.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = false;
    /**
     * When true the share item is pinned to the action bar; otherwise onCreateOptionsMenu removes
     * it.
     */
    private boolean shareInActionBar = false;
    /**
     * Visibility the blinker applies to the current time on its next tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread; the info callbacks use it to touch dialogs whatever thread they are called
     * on.
     */
    private final Handler handler = new Handler();
	
	/**
	 * Flashes the current time while paused: each run shows the view when blinkVisible is set and
	 * hides it otherwise, then flips the flag, so two runs make one on-off cycle. Paused states
	 * start it; Preparing, Playing and Stopped stop it and leave the view visible.
	 */
	private Blinker blinker = new Blinker(new Runnable() {

        @Override
        public void run() {
            // currentTimeView is found lazily by setCurrentTime, so it can still be null when a
            // tick arrives.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
        
    });
    
    /**
     * Create a string of descriptive text to display for an item.
     * 
     * @param item the audio item that will be described.
     * @return the descriptive text for the item.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Builds "title (album, artist, year)" from whichever of the three are non-empty, joined
        // with commas, and drops the brackets when none is present. For example title "Song",
        // empty album, artist "Band" and year "1999" give "Song (Band, 1999)", and a remote item
        // then gets a space and its uri appended. With no title only the uri is used, with no
        // remote check.
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText = title + " (";
                    if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasArtist) {
                            nowPlayingText += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                } else {
                    nowPlayingText = title;
                }
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) nowPlayingText += " ";
                    nowPlayingText += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = item.uri;
                } else {
                    nowPlayingText = "";
                }
            }
        }
        // The text is wrapped in the listening_to format string in every case, so a null item
        // still yields that string with an empty argument.
        return getString(R.string.listening_to, nowPlayingText);
    }

    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, int position) {
    	// A missing playlist or an out-of-range position leaves the menu with no header and no
    	// entries. Each entry's group id picks the action in onContextItemSelected; a null item
    	// still gets the sound and share entries but no info entry.
    	if (playlist != null && playlist.isValidIndex(position)) {
        	AudioItem item = playlist.getItem(position);
        	if (item != null) {
            	menu.setHeaderTitle(item.title);
            	menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        	} else {
            	menu.setHeaderTitle(R.string.audio_context_menu_title);
        	}
        	// Phone ringtone can't usually be set on devices without phone service.
            if (ringtoneEnabled && hasPhoneService() ) {
            	menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
            	menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
            	menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
    		}
    	}
    }

    /**
     * Determine if the phone service is available. Generally, this means
     * that the device can make phone calls (GSM, CDMA).
     * 
     * @return {@code true} if the phone service can be used; otherwise,
     *         {@code false}.
     */
    private boolean hasPhoneService() {
    	// Defaults to true when no TelephonyManager is returned, so only a manager reporting
    	// PHONE_TYPE_NONE makes the answer false.
    	TelephonyManager telephonyManager;
    	boolean result = true;
    	
    	telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    	if (telephonyManager != null) {
    		result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    	}
    	return result;
    }

	/**
	 * Second step of setting a sound, reached once system settings are writable. The action and
	 * position are stored first because the rationale dialog and onRequestPermissionsResult run
	 * later and read them back. With storage permission already granted the sound is set at once;
	 * otherwise the request goes out with the action code 1, 2 or 3 as its request code.
	 */
	private void setRingtoneWithPermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingPermissionCode = position;
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			    // A rationale is due: OK sends the request with the stored code, while Cancel or
			    // dismissing the dialog drops the pending pair.
			    showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
 
						@Override
					    public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio271969.this, new String[] {
										Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
			   					break;
								
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingPermissionCode = -1;
			   					break;
						    }
					    }
			    	}, new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingPermissionCode = -1;
						}
			    		
			    	}
			    );
			} else {
				// No rationale needed, so the request goes straight out; the answer reaches
				// onRequestPermissionsResult under the same code.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {
			// Permission already held. Codes other than 1 to 3 do nothing here, and the pending
			// pair is cleared in every case because no callback will read it.
			switch (requestCode) {
			case 1:
				setRingtoneForType(position, RingtoneManager.TYPE_RINGTONE);
				break;
				
			case 2:
				setRingtoneForType(position, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setRingtoneForType(position, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestCode = -1;
			pendingPermissionCode = -1;
		}
	}

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio271969_activity_title);
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps one of the three RingtoneManager types to its display name for error toasts; any other
     * value throws IllegalArgumentException, and the callers here pass only those three constants.
     */
    private String getSoundTypeName(int type) {
    	String result;
    	
    	switch (type) {
	    	case RingtoneManager.TYPE_RINGTONE:
	    		result = getString(R.string.ringtone);
	    		break;
	    		
	    	case RingtoneManager.TYPE_NOTIFICATION:
	    		result = getString(R.string.notification_sound);
	    		break;
	    		
    		case RingtoneManager.TYPE_ALARM:
        		result = getString(R.string.alarm_sound);
        		break;
        		
    		default:
        		throw new IllegalArgumentException("Invalid type: " + type);
    	}
    	return result;
    }

    /**
     * The text is stored before the view lookup, so a title set before the layout is ready is
     * still saved and restored.
     */
    private void setTrackTitle(String text) {
    	statusText = text;
    	if (titleView == null) {
    		titleView = (TextView)findViewById(R.id.track_title);
    	}
    	if (titleView != null) {
    		titleView.setText(text);
    	}
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A colour of -1 asks for the text colour of the toolbar_theme attribute; if that attribute
     * does not resolve, accentColor keeps its previous value. inactiveColor is then the theme's
     * secondary text colour, with accentColor as its fallback argument, or simply accentColor when
     * no theme resolves. Play, pause, previous, next, title and time views take accentColor, while
     * shuffle and repeat start with inactiveColor until their update methods run.
     */
    private void applyToolbarTheme(int color) {
    	if (color == -1) {
    		int resId;

    		// Look for a theme-specific color.
    		resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    		if (resId != 0) {
    	        accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
    		}
    	} else {
    		accentColor = color;
    	}
		
		// Reset to the accent before the theme lookup, so an unresolved theme leaves both colours
		// equal.
		inactiveColor = accentColor;
		
		int resId;

		// Look for a theme-specific color.
		resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (resId != 0) {
	        inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resId), accentColor);
		}
		
		// Any of these views may be absent from the inflated controls, so each tint is guarded on
		// its own.
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) { 
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) { 
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(accentColor);
		}
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(accentColor);
		}
		
		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null) { 
			prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null) { 
			next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null) { 
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(accentColor);
		}
		
    }

    /**
     * Set the indicator to show if shuffle is on or off.
     * 
     * @param shuffleMode the shuffle mode to show.
     */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE keeps the current drawable and tints it with accentColor; SEQUENTIAL and any
        // other mode restore the shuffle drawable tinted with inactiveColor. A missing indicator,
        // as when the controls stub produced no view, leaves everything unchanged.
        ImageButton shuffleImage = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleImage != null) {
        	switch (shuffleMode) {
        		case SEQUENTIAL:
        			shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        			shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        			break;
        		case SHUFFLE:
        			shuffleImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        			break;
        			
        		default:
        			shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        			shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        			break;
        	}
        }
	}

    /**
     * Set the indicator to show if repeat is on and which mode.
     * 
     * @param repeatMode the repeat mode to show.
     */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // OFF shows the plain repeat icon in inactiveColor, ONE_TRACK the single-repeat icon in
        // accentColor and ALL_TRACKS the plain icon in accentColor, so the icon shape separates
        // one from all and the colour separates on from off.
        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatImage != null) {
	        switch (repeatMode) {
	        	case OFF:
	        		repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		        	repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
	        		break;
	        	case ONE_TRACK:
	        		repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
		        	repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		        	 break;
	        	case ALL_TRACKS:
	        		repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	                repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
	        		break;
	        	default:
	        		repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	        		repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
	        		break;
	        }
        }
	}

	/**
	 * Below Build.VERSION_CODES.M (API 23) writing system settings needs no runtime grant, so the
	 * answer is true there.
	 */
	private boolean canWriteSettings() {
		boolean result;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		} else {
			result = true;
		}
		return result;
	}
	
    /**
     * Null or empty text is ignored; otherwise the one shared Toast gets the new text and is
     * shown.
     */
    private void showToast(String text) {
    	if (text != null && text.length() > 0) {
    		if (toast == null) {
    			toast = Toast.makeText(Audio271969.this, "",  Toast.LENGTH_SHORT);
    		}
    		if (toast != null) {
        		toast.setText(text);
        		toast.show();
    		}
    	}
    }

	/**
	 * Final step of setting a sound. Checks run in order: external storage mounted, a playlist
	 * present, a valid item at the index, the item not a live stream, and a phone service when the
	 * type is a ringtone. Each failed check shows its own long toast; when all pass,
	 * SetRingtoneService is started with the item, the playlist folder and the RingtoneManager
	 * type, and its broadcasts go to SetRingtoneReceiver.
	 */
	private void setRingtoneForType(final int index, final int type) {
		if (android.os.Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
	    	if (playlist != null) {
	        	// An out-of-range index becomes null and takes the same path as a missing item.
	        	AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
	        	if (item != null) {
	        		if (item.type.isLive()) {
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
							Toast.LENGTH_LONG).show();
	        		} else {
	        			// Notification and alarm sounds are allowed without a phone service; only
	        			// the ringtone type is refused there.
	        			if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev662530.app754365.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev662530.app754365.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev662530.app754365.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
	        			} else {
		            		Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
	        			}
	        		}
	        	} else {
	            	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	        	}
	    	} else {
	    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    	}
		} else {
    		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
    			Toast.LENGTH_LONG).show();
		}
    }

	/**
	 * Codes 1, 2 and 3 are the action codes from setRingtoneWithPermission, each mapped to its
	 * RingtoneManager type, with the stored position as the row. An empty result array, as the
	 * system can deliver when a request is interrupted, or a denial does nothing. Other codes go
	 * to the superclass.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
	        case 1: {
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	        		setRingtoneForType(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
	            }
	            break;
	        }
	        case 2: {
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	        		setRingtoneForType(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
	            }
	            break;
	        }
	        case 3: {
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	        		setRingtoneForType(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
	            }
	            break;
	        }
	
	        default:
	        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	            break;

        }
		// Cleared after every result, including those passed to the superclass, so a later result
		// cannot reuse a stale position.
		pendingRequestCode = -1;
		pendingPermissionCode = -1;
	}

	/**
	 * Request code 50 is the system write-settings screen opened from
	 * requestWriteSettingsPermission. The result code is not consulted: canWriteSettings is asked
	 * directly, and if writing is now allowed the stored action continues into the storage
	 * permission step; otherwise the pending pair is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingPermissionCode != -1) {
					setRingtoneWithPermission(pendingRequestCode, pendingPermissionCode);
				}
			} else {
				pendingRequestCode = -1;
				pendingPermissionCode = -1;
			}
		}
		// The superclass sees every result, code 50 included.
		super.onActivityResult(requestCode, resultCode, data);
	}

    /**
     * Asks the playlist manager to load the list kept in the JSON file, passing maxAgeMillisecs as
     * its age limit. onCreate passes 24*60*60*1000 = 86,400,000 ms (one day), or 0 when the info
     * dialog was open or a fetch was pending; the outcome arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAgeMillisecs) {
		Intent intent = new Intent("com.mivorio.dev662530.app754365.Audio271969.PlaylistManager.action.LOAD", null, 
				this, Audio271969_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", "Audio271969_playlist.json");
		intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Called after an info-fetching task finishes.
	 * 
	 * @param item the item containing the track with updated info.
	 * @param info the new track info, or null if there was a problem.
	 */
	void onTrackInfoLoaded(final AudioItem item, final TrackInfo2 info) {
		// Called by the fetch callbacks; the task and item are cleared at once on the calling
		// thread, so onSaveInstanceState stops storing the item even before the posted dialog
		// update runs.
		trackInfoTask = null;
		pendingTrackItem = null;
        if (handler != null) {
            // The dialog work is posted to the main-thread handler because the caller may be
            // running on another thread.
            handler.post(new Runnable() {

                @Override
                public void run() {
					// The progress dialog is removed rather than dismissed, so the next request
					// builds it anew through onCreateDialog.
					Audio271969.this.removeDialog(3);
					String shoutcast;
	
					// TrackInfo2.empty() is compared by identity. That exact object, like
					// null, means no stream details are shown.
					if (info != null && info != TrackInfo2.empty()) {
						String line_separator = System.getProperty("line.separator");

						// With a song title the dialog title holds the item title, a blank line
						// and then the song title; with an empty song title only the item title is
						// shown.
						if (info.getSongTitle().length() > 0) {
		    				trackInfoTitle = item.title + line_separator + line_separator +
							info.getSongTitle();
						} else {
		    				trackInfoTitle = item.title;
						}
						
						// Five lines joined with the platform line separator: online or offline,
						// current and unique listeners, peak listeners, maximum listeners and
						// bitrate. Any non-zero online value counts as online.
						shoutcast =	
							(info.online != 0 ? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline)) + 
								line_separator +
							getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
								line_separator +
							getString(R.string.metadata_peak_listeners, info.peakListeners) +
								line_separator +
							getString(R.string.metadata_max_listeners, info.maxListeners) +
								line_separator +
							getString(R.string.metadata_bitrate, info.bitrate);
						trackInfoShoutcast = shoutcast;
					} else {
		    			trackInfoTitle = item.title;
		    			trackInfoShoutcast = "";
					}
					// This path never fills artist, album or year, so onPrepareDialog hides those
					// sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A new result opens the dialog at its top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// The first showDialog(2) builds the dialog through onCreateDialog; every call
					// then passes through onPrepareDialog, which copies these fields into the
					// views.
					showDialog(2);
	                isNewBadHtml(item.uri);
                }
            });
        }
	}

    /** The fetch is over: the next track info request starts afresh. */
    void resetTrackInfoState() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /** This screen's track info dialog has no image, so its panel has nothing to refresh. */
    void refreshTrackInfoPanel() {
    }

    /** The track info dialog opens at its top with the new fields. */
    void updateTrackInfoLabels() {
        trackInfoScrollY = 0;
    }

    /**
     * Set the shuffle mode for this playlist and the service's playlist,
     * update the indicator and save the mode. If a message is given, show
     * it as a toast.
     * 
     * @param shuffleMode the shuffle mode to use, either 
     *        Playlist.ShuffleMode.SHUFFLE or Playlist.ShuffleMode.SEQUENTIAL.
     * @param toastMessage the text to show when the mode changes.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
    	
        // The local list is reshuffled each time SHUFFLE is chosen. The service's list is shuffled
        // only when there is no local list or its order differs from the freshly shuffled local
        // one, so a list whose order already matches is not shuffled a second time.
        if (playlist != null) {
        	playlist.shuffleMode = shuffleMode;
        	if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        		playlist.shuffle();
        	}
        }
    	Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    	if (servicePlaylist != null) {
    		servicePlaylist.shuffleMode = shuffleMode;
    		if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
    			if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
    				servicePlaylist.shuffle();
    			}
    		}
    	}

    	// The indicator and the stored mode change even when neither list exists. The mode is
    	// saved under PLAYLIST_MODE in the mode preferences file, the key getShuffleMode reads
    	// back.
    	updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev662530.app754365.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
	        	editor.putString("PLAYLIST_MODE", shuffleMode.name());
	        	// Use commit() to save the value immediately.
	        	editor.commit();
            }
        }

		// Show the user the new mode.
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
    }

    /**
     * Change the repeat mode and update the indicator. After setting the value,
     * show a toast message to let the user know what to expect.
     * 
     * @param repeatMode the repeat mode to use.
     * @param toastMessage the text to show when the mode changes. 
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {

    	// The service and the local list get the same mode, and either may be missing. The mode is
    	// stored under REPEAT_MODE, the key getRepeatMode reads.
    	if (audioService != null) audioService.setRepeatMode(repeatMode);
    	if (playlist != null) playlist.repeatMode = repeatMode;

    	// Set the repeat indicator to match the new mode.
		updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev662530.app754365.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
	        	editor.putString("REPEAT_MODE", repeatMode.name());
	        	// Use commit() to save the value immediately.
	        	editor.commit();
            }
        }
        
    	// Show the user the new mode.
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
    }

	/**
	 * One click listener serves both OK and Cancel and tells them apart by its which argument
	 * (BUTTON_POSITIVE or BUTTON_NEGATIVE). Dismissing with back or an outside touch calls only
	 * the cancel listener.
	 */
	private void showConfirmDialog(String prompt, 
		DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
	    final AlertDialog.Builder confirmRemoveDlg = new AlertDialog.Builder(Audio271969.this);

		confirmRemoveDlg.setMessage(prompt);
		confirmRemoveDlg
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create().show();
	}
    
    /**
     * When both buttons exist exactly one of play and pause is visible. For example, if the
     * service is playing a list that isSamePlaylist does not match, active is false and play stays
     * visible here even though audio is playing.
     */
    private void updatePlayPauseButtons(boolean playing) {
    	boolean active;

    	// Only show pause when this playlist is the one the service plays.
    	active = playing && isPlayingCurrentPlaylist();
    	if (playButton == null) {
    		playButton = (ImageButton)findViewById(R.id.play);
    	}
    	if (playButton != null) {
	    	if (active) {
	    		playButton.setVisibility(View.GONE);
	    	} else {
	    		playButton.setVisibility(View.VISIBLE);
	    	}
    	}
    	if (pauseButton == null) {
    		pauseButton = (ImageButton)findViewById(R.id.pause);
    	}
    	if (pauseButton != null) {
	    	if (active) {
	    		pauseButton.setVisibility(View.VISIBLE);
	    	} else {
	    		pauseButton.setVisibility(View.GONE);
	    	}
    	}
    }

    /**
     * Null data is never new; a null lastBadHtml makes every non-null uri new.
     */
    private boolean isNewBadHtml(String data) {
        return data != null && !data.equals(lastBadHtml);
    }
    
	/**
	 * First step of setting a sound when system settings are not yet writable. The pair is stored,
	 * and OK opens the system write-settings screen for this package with request code 50 so
	 * onActivityResult can resume; Cancel or dismissing drops the pair.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingPermissionCode = position;
		
	    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev662530.app754365"));
						startActivityForResult(intent, 50);
						break;
						
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingPermissionCode = -1;
						break;
				    }
			    }
	    	}, new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingPermissionCode = -1;
				}
	    		
	    	}
	    );
	}

	
    /**
     * Refreshes the seek bar and current time from the service once a second. It reposts itself
     * through seekBar.postDelayed only while the service reports playing, so the loop ends on
     * pause or stop and updateSeekBar starts it again. A position of -1 shows "0:00"; a missing
     * service or seek bar stops the loop.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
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
		            if (audioService.isPlaying()) {
		                seekBar.postDelayed(progressUpdater, 1000);
		            }
	            }
        	}
        }
    };

    /**
     * The view is found on first use and cached; a missing view makes the call a no-op.
     */
    private void setCurrentTime(String time) {
    	if (currentTimeView == null) {
    		currentTimeView = (TextView)findViewById(R.id.time_current);
    	}
    	if (currentTimeView != null) {
    		 currentTimeView.setText(time);
    	}
    }

    private void setTotalTime(String time) {
    	if (totalTimeView == null) {
    		totalTimeView = (TextView)findViewById(R.id.time_total);
    	}
    	if (totalTimeView != null) {
    		 totalTimeView.setText(time);
    	}
    }

	/**
	 * Selects the row in the local list, hands that list to the service without autoplay and sends
	 * the play action with TRACK_INDEX. The adapter item is used only as a presence check: with no
	 * item or no service nothing is sent, although the local index has already changed.
	 */
	private void playTrack(int currentIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(currentIndex);
		}
		PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = listAdapter != null ? listAdapter.getItem(currentIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, 
					this, audioService.getClass());
			intent.putExtra("com.mivorio.dev662530.app754365.extra.TRACK_INDEX", currentIndex);
			startService(intent);
			// Nulling titleView makes the next updateSeekBar refill the title from the service's
			// now-playing text.
			titleView = null;
			// Before the first bind completes, the same intent binds the service and
			// onServiceConnected refreshes the seek bar; when already bound the refresh happens
			// now.
			if (!serviceBound) {
                serviceBindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

    @Override
	public final void onTrackClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
    		playTrack(position);
	        String category = getEventName();
	        String action = getActivityTitleForAnalytics();
        }
	}

	@Override
	public void onClick(View view) {
		Toast toast;
		Intent intent;

		// A null view is ignored, and ids not listed here fall through without action.
		if (view != null) {
			switch (view.getId()) {
			   	case R.id.play:
			    	// Play sends the local list with its current index, or 0 when there is no
			    	// list, and PLAYER_TYPE 0. Nothing happens before the service is bound.
			    	if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						intent = new Intent(audioService.getPlayAction(), null, 
		    				this, audioService.getClass());
		        		intent.putExtra("com.mivorio.dev662530.app754365.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
		    			intent.putExtra("com.mivorio.dev662530.app754365.extra.PLAYER_TYPE", 0);
						startService(intent);

				        String category = getEventName();
				        String action = getActivityTitleForAnalytics();

			    	}
			    	break;
				case R.id.pause:
			    	if (audioService != null) {
						startService(new Intent(audioService.getPauseAction(), null, 
								this, audioService.getClass()));
			    	}
			    	break;
			   	case R.id.stop:
			    	if (audioService != null) {
						startService(new Intent(audioService.getStopAction(), null, 
								this, audioService.getClass()));
			    	}
			    	break;
			   	case R.id.prev:
			   		// When the service plays this list it moves to the previous track; otherwise
			   		// only the local selection moves and the rows are redrawn, without starting
			   		// playback. Next works the same way.
			   		if (isPlayingCurrentPlaylist()) {
						startService(new Intent(audioService.getPreviousAction(), null, 
							this, audioService.getClass()));
			   		} else {
				    	if (playlist != null) {
				    		playlist.previous();
							RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
							if (listAdapter != null) {
								listAdapter.notifyDataSetChanged();
							}
				    	} else {
							toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
							toast.show();
				    	}
			   		}
			   		break;
			   	case R.id.next:
			   		if (isPlayingCurrentPlaylist()) {
						startService(new Intent(audioService.getNextAction(), null, 
							this, audioService.getClass()));
			   		} else {
				    	if (playlist != null) {
				    		playlist.advance(Playlist.AdvanceReason.MANUAL);
							RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
							if (listAdapter != null) {
								listAdapter.notifyDataSetChanged();
							}
				    	} else {
							toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
							toast.show();
				    	}
			   		}
			   		break;
			   	case R.id.indicator_shuffle:
			   		// Toggles between the two shuffle modes based on the stored mode, each with
			   		// its own toast.
			   		if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
	        			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			   		} else {
	        			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			   		}
			   		break;
			   	case R.id.indicator_repeat:
			   		// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
			   		// toast.
			   		Playlist.RepeatMode repeatMode = getRepeatMode();
			   		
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
			   		break;
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Becomes true when the restored state shows the info dialog or an unfinished fetch, and
		// then forces a zero age limit on the playlist load.
		boolean fetchInfoInProgress = false;
        
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio271969_activity_title);

		// The controls come from a stub; if inflation yields no view the stub is hidden, and later
		// lookups for the buttons return null.
		ViewStub showStub = (ViewStub)findViewById(R.id.music_controls);
        if (showStub != null) {
        	showStub.setLayoutResource(R.layout.music_controls);
        	// With View.NO_ID the inflated root keeps the id from its own layout.
        	// onToolbarSwatchReady finds it by R.id.music_controls.
        	showStub.setInflatedId(View.NO_ID);
        	if (showStub.inflate() == null) {
        		showStub.setVisibility(View.GONE);
        	}
        }
    	// Each control is optional and gets this activity as its click listener only when found.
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
    	ImageButton prev = (ImageButton)findViewById(R.id.prev);
    	if (prev != null) {
    		prev.setOnClickListener(this);
    	}
    	ImageButton next = (ImageButton)findViewById(R.id.next);
    	if (next != null) {
    		next.setOnClickListener(this);
    	}
		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}

        // The layout must contain the recycler view, since code such as playTrack uses
        // recyclerView without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // A non-null bundle means the screen is being recreated; the info dialog state, the status
        // text and the refresh flags come back before the playlist is chosen.
        boolean resuming = savedInstanceState != null;
        if (resuming) {
	    	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
	        lastBadHtml = savedInstanceState.getString("LastBad7Html");
	        pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
	    	fetchInfoInProgress = pendingTrackItem != null || showingTrackInfo;
	    	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
	    	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	    	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
	    	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	    	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	    	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored title is shown at once, before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
            	setTrackTitle(statusText);
            }
	        startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        awaitingRefresh = false;
        // With the playlist manager idle, expandable lists are requested from it and shown later
        // by PlaylistManagerReceiver, while other lists are built here from the four resource
        // arrays with the stored modes and shown at once.
        if (!Audio271969_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio271969_track_types, 
                    R.array.Audio271969_track_files);
            if (playlistExpandable) {
    	        needRefreshAction = true;
            	// One day is 24*60*60*1000 = 86,400,000 ms.
            	startPlaylistLoad(!showingTrackInfo && !fetchInfoInProgress ? 24 * 60 * 60 * 1000 : 0);
            } else {
	    		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
	    		expander.key = "Audio271969/playlist_754365_662530_271969";
	    		Playlist.PlaylistExpander resources = expander.withTracks(this,
	    			R.array.Audio271969_track_files, R.array.Audio271969_track_titles, R.array.Audio271969_track_descriptions,
					R.array.Audio271969_track_types);
	    		// AUTOMATIC source, the stored modes and this class name; the key matches the one
	    		// expandPlaylist uses.
	    		resources.source = Playlist.PlaylistSource.AUTOMATIC;
	    		resources.shuffleMode = getShuffleMode();
	    		resources.repeatMode = getRepeatMode();
	    		resources.className = getClass().getName();
	    		playlist = resources.build();
	    		refreshList();
            }
        } else {
        	// The manager is busy, so no new request is sent. A fresh start works out
        	// expandability itself while a recreated screen keeps its restored flags, and progress
        	// is shown if an expansion is running.
        	if (!resuming) {
        		playlistExpandable = Playlist.isExpandable(this, R.array.Audio271969_track_types, 
        				R.array.Audio271969_track_files);
        		needRefreshAction = playlistExpandable;
        	}
        	if (Audio271969_PlaylistManager.isExpanding(this)) {
                // Currently running.
        		showRefreshAction();
        	}
        }
        // Volume keys on this screen control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

    	AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 means theme colours, until onToolbarSwatchReady supplies a toolbar colour.
		applyToolbarTheme(-1);
	}

	private int lastRotation = -1;
    @Override
    protected void onResume() {
    	super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

	@Override
	protected void onPause() {
        super.onPause();
        // Saves the scroll position and playback details before the screen may be stopped.
        savePlaylistState();
		// No need to update the list any more.
		retainingInstance = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
        // Only expandable lists are refreshed on restart: a manager status of EXPANDED expands
        // again, SAVED reloads with a one-day limit, and any other status does nothing.
        if (playlistExpandable) {
        	// Restart any ad.
            AdManager.resume();
            PlaylistStatus status = Audio271969_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
            	expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
            	startPlaylistLoad(24 * 60 * 60 * 1000);
            }
        }
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The play mode is read again on each start, so a change made while stopped takes effect.
		playerMode = PodcastPreferences.getDefaultPlayMode(this);
		// The bind intent carries the START action and PLAYER_TYPE 0; serviceBindRequested keeps a
		// later onStart from binding again while this bind is pending.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev662530.app754365.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev662530.app754365.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null, and onStop unregisters and
		// nulls it, so registrations stay paired.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app754365.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev662530.app754365.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev662530.app754365.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev662530.app754365.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev662530.app754365.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app754365.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev662530.app754365.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app754365.Audio271969.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev662530.app754365.Audio271969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev662530.app754365.Audio271969.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev662530.app754365.Audio271969.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev662530.app754365.Audio271969.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Refreshes the seek bar from an already-bound service; with no service the bar is
		// disabled until onServiceConnected.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable list is saved unless the manager is already saving or expanding it.
		if (playlistExpandable && !Audio271969_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinding happens only when connected, and both flags are reset so the next onStart
		// binds again.
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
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
		// The cached views are dropped so they are found again after a restart, and the refresh
		// progress is hidden.
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onDestroy() {
		// Stops the blinker and cancels any info fetch so neither acts on this screen after it is
		// destroyed.
		super.onDestroy();
		if (blinker != null) {
			blinker.stop();
		}
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int color) {
		// A background of -1 leaves the controls bar unchanged; the text colour is passed on,
		// where -1 again means the theme colour.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(color);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Remember that we are just changing screen orientation.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
            
		// The item is stored only while a fetch is pending; otherwise onCreate reads null for it.
		if (pendingTrackItem != null) {
	        outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // no offset is stored and onCreate restores 0.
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
        
        outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem;
        SubMenu subMenu;
        MenuItem item;
        
        // Check the option that is currently in effect.
        shuffleItem = menu.findItem(R.id.shuffle_mode);
        // Checks the shuffle and repeat submenu entries matching the stored modes; the same local
        // variable is reused for the repeat item.
        if (shuffleItem != null) {
        	subMenu = shuffleItem.getSubMenu();
        	if (subMenu != null) {
        		item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
    				? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        		if (item != null) {
        			item.setChecked(true);
        		}
        	}
        }
        shuffleItem = menu.findItem(R.id.repeat_mode);
        if (shuffleItem != null) {
        	subMenu = shuffleItem.getSubMenu();
        	if (subMenu != null) {
        		int modeId;

        		switch (getRepeatMode()) {

	        		case OFF:
	        			modeId = R.id.repeat_mode_off;
	        			break;
	
	        		case ONE_TRACK:
	        			modeId = R.id.repeat_mode_single;
	        			break;
	
	        		case ALL_TRACKS:
	        			modeId = R.id.repeat_mode_all;
	        			break;
	
	        		default:
	        			// Should never get here.
	        			modeId = R.id.repeat_mode_off;
	        			break;
        		}
    			item = subMenu.findItem(modeId);
        		if (item != null) {
        			item.setChecked(true);
        		}
        	}
        }

        return super.onPrepareOptionsMenu(menu);
    }

	@Override
        public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);
        // With shareInActionBar the share item is pinned to the action bar with its icon;
        // otherwise it is removed from the menu.
        if (shareInActionBar) {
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
        // The refresh item stays only for expandable lists, and a progress request made before the
        // menu existed is replayed now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null; 
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = true;

		switch (menuItem.getItemId()) {
			// The shuffle entries leave handled false, so the superclass also sees the selection.
			// Repeat entries act only when a playlist exists.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;

			// Saves the scroll position and asks the manager to rebuild the list;
			// PLAYLIST_EXPANDED brings it back and hides the progress.
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
		        String category = getEventName();
		        String action = getActivityTitleForAnalytics();
				break;

			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}

			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			 
			case R.id.share: {
            	String nowPlayingText = "";
            	// The share text prefers the service's now-playing text unless it equals no_track,
            	// adding the uri for remote items; without a service track it uses the local
            	// current item; and when that still gives empty text it falls back to the name
            	// resolved for sourceId.
            	if (audioService != null && audioService.hasTrack()) {
	                String title = audioService.getNowPlayingText();
	                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, title);
	                }
                    AudioItem currentItem = audioService.getCurrentItem();
	                if (currentItem != null && currentItem.isRemote()) {
	                    if (nowPlayingText.length() > 0) nowPlayingText += " ";
	                    nowPlayingText += currentItem.uri;
	                }
            	} else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(currentItem);
            	}
            	if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, 
                            ActivityIdResolver.resolve(this, sourceId));
            	}
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
				break;
            }

			default:
				handled = false;
				break;
			 
		}
		// The superclass is called only when this method did not handle the item.
		return handled || super.onOptionsItemSelected(menuItem);
	}

	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		boolean handled = true;
		// An item id of -1 carries no position, and the whole selection is left to the superclass.
		int index = menuItem.getItemId();
		
		// The item id carries the list position given in onCreateTrackContextMenu, and the group id
		// selects the action.
		if (index != -1) {
			Intent intent;
			
			switch (menuItem.getGroupId()) {
			    case 1: // Set ringtone
			    	if (ringtoneEnabled) {
						// Each sound type runs the same chain: write-settings check
						// (requestWriteSettingsPermission when missing), then storage permission
						// in setRingtoneWithPermission, then setRingtoneForType.
						if (canWriteSettings()) {
							setRingtoneWithPermission(1, index);
						} else {
							requestWriteSettingsPermission(1, index);
						}
					}
			    	break;

			    case 2: // Set Notification Sound
			    	if (notificationEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(2, index);
						} else {
							requestWriteSettingsPermission(2, index);
						}
					}
			    	break;

			    case 3: // Set Alarm Sound
			    	if (alarmEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(3, index);
						} else {
							requestWriteSettingsPermission(3, index);
						}
					}
			    	break;

			    // Share builds the chosen row's text with buildNowPlayingText, falls back to the
			    // sourceId name when empty, and starts an ACTION_SEND activity with it.
			    case 4: // Share
			    	if (shareEnabled) {
		        		intent = null;
			        	if (playlist != null) {
				        	AudioItem item = playlist.getItem(index);
				        	if (item != null) {
	                            String nowPlayingText = buildNowPlayingText(item);
	                            if (nowPlayingText.length() == 0) {
	        						nowPlayingText = getString(R.string.listening_to, 
                                            ActivityIdResolver.resolve(this, sourceId));
	                            }
		    	    			intent = new Intent(Intent.ACTION_SEND);
				    			intent.setType("text/plain");
				    			intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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

	    		// Stores the item and shows the progress dialog; onPrepareDialog for id 3 starts
	    		// the fetch that later fills the info dialog.
	    		case 6: // Track Info
	    			if (playlist != null) {
	    				AudioItem item = playlist.getItem(index);
	    				if (item != null) {
	                        item.type.isLive();
	                        pendingTrackItem = item;
	     					showDialog(3);
	                    }
	    			} 
	    			break;

	    		// Live and non-downloadable items are skipped. A bound cache service downloads
	    		// directly; otherwise the DOWNLOAD action goes to AudioCacheService with the uri
	    		// and the autoplay flag. Group 12 differs only in passing false for autoplay.
	    		case 11: // Download with autoplay
			    	if (playlist != null) {
			    		AudioItem item = playlist.getItem(index);
			    		if (item != null && item.isDownloadable() && !item.type.isLive()) {
				    		if (cacheService != null) {
								cacheService.download(item.uri, false, true);
				    	    } else {
								intent = new Intent("com.mivorio.dev662530.app754365.AudioCache.action.DOWNLOAD", null, 
									getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev662530.app754365.extra.FROM_URI", item.uri);
								intent.putExtra("com.mivorio.dev662530.app754365.extra.AUTOPLAY", true);
								startService(intent);
				    		}
				            String category = getEventName();
				            String action = getActivityTitleForAnalytics();

			    		}
			    	}
				    break;
	
	    		case 12: // Download without autoplay
			    	if (playlist != null) {
			    		AudioItem item = playlist.getItem(index);
			    		if (item != null && item.isDownloadable() && !item.type.isLive()) {
				    		if (cacheService != null) {
								cacheService.download(item.uri, false, false);
				    	    } else {
								intent = new Intent("com.mivorio.dev662530.app754365.AudioCache.action.DOWNLOAD", null, 
									getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev662530.app754365.extra.FROM_URI", item.uri);
								intent.putExtra("com.mivorio.dev662530.app754365.extra.AUTOPLAY", false);
								startService(intent);
				    		}
			    		}
			    	}
				    break;
	
	    		// Cancelling needs the bound cache service; without it nothing happens.
	    		case 13: // Cancel download
			    	if (playlist != null && cacheService != null) {
			    		AudioItem item = playlist.getItem(index);
			    		if (item != null) {
			    			cacheService.cancelDownload(item.uri);
			    		}
			    	}
				    break;
	
	    		// Groups 14 and 15 both play the chosen row through playTrack.
	    		case 14:
	    			playTrack(index);
			        String category = getEventName();
			        String action = getActivityTitleForAnalytics();
	    			break;
					
	    		case 15:
	    			playTrack(index);
			        category = getEventName();
			        action = getActivityTitleForAnalytics();
	    			break;
					
	    		// Pause and stop act only when the row is the current track of the list the
	    		// service plays.
	    		case 16: // Pause
		    		if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		    		}
	    			break;
					
	    		case 17: // Stop
		    		if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		    		}
	    			break;
	    			
	    		// For the service's current track the service seeks to 0 and the cached progress
	    		// is reset; for other rows only the cached progress is reset, which needs the
	    		// bound cache service. Rows are redrawn only when something changed.
	    		case 18: // Reset progress
	    			if (audioService != null && playlist != null) {
		        		boolean shouldUpdate = false;

		        		if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
	                        audioService.seekTo(0);
		        			if (cacheService != null) {
		    					cacheService.setProgress(playlist.getUri(index), 0);
		        			}
		        			shouldUpdate = true;
		        		} else {
		        			if (cacheService != null) {
		    					cacheService.setProgress(playlist.getUri(index), 0);
		        				shouldUpdate = true;
		        			}
		        		}
		           		if (shouldUpdate) {
			                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
			                if (listAdapter != null) {
								listAdapter.notifyDataSetChanged();
			                }
		           		}
	    			}
		        	break;
					
	    		// Delete uses the bound cache service when present and otherwise sends the DELETE
	    		// action with the uri.
	    		case 19: // Delete
			    	if (playlist != null) {
			    		AudioItem item = playlist.getItem(index);
			    		if (item != null) {
				    		if (cacheService != null) {
								cacheService.deleteCachedFile(item.uri);
				    	    } else {
								intent = new Intent("com.mivorio.dev662530.app754365.AudioCache.action.DELETE", null, 
									getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev662530.app754365.extra.FROM_URI", item.uri);
								startService(intent);
				    		}
			    		}
			    	}
				    break;
			    	
				default:
					handled = false;
					break;
			}
		} else {
			handled = false;
		}
		return handled || super.onContextItemSelected(menuItem);
	}

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
        	// Builds the info dialog around a freshly inflated view kept in trackInfoView; both OK
        	// and cancel clear showingTrackInfo so the saved state stops recording it as shown.
        	case 2:
    		   	trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        		dialog = new AlertDialog.Builder(this)
       		    	.setIcon(android.R.drawable.ic_dialog_info)
       		    	.setView(trackInfoView)
					.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
	                    
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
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
       	    	
        	// Indeterminate progress dialog shown while track info is fetched.
        	case 3:
               	ProgressDialog progressDialog = new ProgressDialog(this);
               	dialog = progressDialog;

               	progressDialog.setMessage(getString(R.string.getting_track_info));
               	progressDialog.setIndeterminate(true);
               	progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	 
			    	 @Override
			    	 public void onCancel(DialogInterface dialog) {
			    		 // Cancelling stops a running fetch, forgets the item and removes the
			    		 // dialog; with no task running the cancel only closes it.
			    		 if (trackInfoTask != null) {
			    			 trackInfoTask.cancel(true);
			    			 trackInfoTask = null;
			    			 pendingTrackItem = null;
							 removeDialog(3);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        if (id == 2) {
            // Each section (artist, album, year, stream details, description) shows its heading,
            // divider and text when its field is non-empty and hides all three otherwise. A null
            // or empty title shows the track_has_no_title text instead.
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
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
     					// The scroll offset is restored only when a description is shown, and it
     					// is posted so it runs after the new text is laid out.
     					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
	                        scrollView.post(new Runnable() { 

	                            @Override
	                            public void run() { 
	                                scrollView.scrollTo(0, trackInfoScrollY); 
	                            }

	                        });
						}
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
        	// Start up the background task to get the track info.
        	final AudioItem item = pendingTrackItem;
        	// With no pending item, ShowTrackInfoErrorTask is posted, which removes this dialog
        	// and shows an error toast.
        	if (item != null) {
	            boolean isLive = item.type.isLive();
	           
	            // Live items are fetched by MetadataFetchTask on their uri unless isNewBadHtml
	            // rejects the uri, in which case the info dialog opens at once without stream
	            // details.
	            if (isLive) {
	            	if (isNewBadHtml(item.uri)) {
		            	pendingTrackItem = item;
		            	final AudioItemInfoListener listener = new AudioItemInfoListener(this, item);
		            	MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
		            	trackInfoTask = metadataTask;
		            	metadataTask.execute(item.uri);
	            	} else {
	            		onTrackInfoLoaded(item, TrackInfo2.empty());
	            	}
           		} else {
	            	pendingTrackItem = item;
	            	final TrackInfoLoadedCallback listener = new TrackInfoLoadedCallback(this, item);
	            	// Non-live items: bundled assets are read through an asset file descriptor and
	            	// other items by FileMetadataTask on the uri; both report through a
	            	// TrackInfoLoadedCallback.
	            	if (item.isAsset()) {
	            		AssetInfoTask assetTask = new AssetInfoTask(listener);
		            	trackInfoTask = assetTask;
		                try {
		                	String url = item.uri;
		                	String folder = playlist != null ? playlist.folder : null;
		                	// A non-empty playlist folder prefixes the asset path: folder "music"
		                	// with uri "a.mp3" opens "music/a.mp3".
		                	if (folder != null && !"".equals(folder)) {
		                		url = folder + "/" + url;
		                	}
	                        assetTask.execute(getAssets().openFd(url));
		                } catch (IOException ioe) {
		                    // An asset that cannot be opened clears the fetch state and posts
		                    // ItemInfoFallbackTask for the item instead.
		                    ioe.printStackTrace();
			            	trackInfoTask = null;
			            	pendingTrackItem = null;
		        			if (handler != null) {
		        				handler.post(new ItemInfoFallbackTask(this, item));
		        			}
		                }
	            	} else {
	            		FileMetadataTask fileTask = new FileMetadataTask(listener);
		            	trackInfoTask = fileTask;
		            	fileTask.execute(item.uri);
	            	}
        		}
        	} else {
    			if (handler != null) {
    				handler.post(new ShowTrackInfoErrorTask(this));
    			}
        	}
        }
    }

	/**
	 * Receives broadcasts from AudioCacheService; nothing is done with them.
	 */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
		public void onReceive(Context context, Intent intent) {
        }
    }

	/**
	 * Updates the controls from AudioService broadcasts registered in onStart. Every broadcast is
	 * ignored unless the service plays this screen's list, so playback of another list does not
	 * move this seek bar or title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
		public void onReceive(Context context, Intent intent) {
            // Call the appropriate method based on the event.
        	String action = intent.getAction();
        	if (isPlayingCurrentPlaylist()) {
	        	if ("com.mivorio.dev662530.app754365.broadcast.STATE_CHANGED".equals(action)) {
		        	String state = intent.getStringExtra("com.mivorio.dev662530.app754365.extra.STATE");
		        	intent.getIntExtra("com.mivorio.dev662530.app754365.extra.PLAYER_TYPE", 0);
	           		// A missing or unknown STATE extra makes the enum's valueOf throw.
	           		AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);
	                // Preparing shows pause, stops the blink and resets the time to 0:00; Playing
	                // refreshes the seek bar, which restarts the progress loop; Paused shows play
	                // and starts the blink; Stopped resets the bar and blanks the title unless it
	                // already shows no_track.
	                switch (newState) {
	                	case Preparing:
	                        if (audioService != null) {
		        	    		setTrackTitle(audioService.getNowPlayingText());
	                        }
	                		updatePlayPauseButtons(true);
	                		if (blinker != null && currentTimeView != null) {
	                            blinker.stop();
	               		 		currentTimeView.setVisibility(View.VISIBLE);
	                		}
	                        if (seekBar != null) {
	                	    	seekBar.setProgress(0);
	                        }
	                        setCurrentTime("0:00");
	                		break;
	                	case Playing:
	                		// Update the position in case there is a pending broadcast.
	                		updateSeekBar();
	                		updatePlayPauseButtons(true);
	                		if (blinker != null && currentTimeView != null) {
	                			blinker.stop();
	               		 		currentTimeView.setVisibility(View.VISIBLE);
	                		}
	                		break;
	                	case Paused:
	                		updatePlayPauseButtons(false);
	                		if (blinker != null) {
	                			blinker.start();
	                		}
	                		break;
	                	case Stopped:
	                   		if (seekBar == null) {
	                   			seekBar = (SeekBar) findViewById(R.id.seekbar);
	                   		}
	                        if (seekBar != null) {
	                   			seekBar.setProgress(0);
	                   		}
	                    	setCurrentTime("0:00");
	                        updatePlayPauseButtons(false);
	                        if (blinker != null && currentTimeView != null) {
	                            blinker.stop();
	           		 			currentTimeView.setVisibility(View.VISIBLE);
	                		}
		                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
		        	    		setTrackTitle("");
		                    }
	                		break;
	                	default:
	                		break;
	                }
	                
	                // Indicate the current track if this playlist is playing.
		           	RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
		            // Rows are redrawn after every state change so the current track's row
		            // reflects it.
		            if (listAdapter != null) {
		                listAdapter.notifyDataSetChanged();
		            }
	
	        	} else if ("com.mivorio.dev662530.app754365.broadcast.POSITION_CHANGED".equals(action)) {
	            	if (seekBar != null) {
		            	// A missing SEEK_POSITION extra counts as 0.
		            	int seekPosition = intent.getIntExtra("com.mivorio.dev662530.app754365.extra.SEEK_POSITION", 0);
		            	seekBar.setProgress(seekPosition);
		            	setCurrentTime(TimeFormatter.format(seekPosition));
	            	}
	
	        	} else if ("com.mivorio.dev662530.app754365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	        		String nowPlaying = intent.getStringExtra("com.mivorio.dev662530.app754365.extra.NOW_PLAYING_TEXT");
	        		// Empty text shows no_track. While the service is stopped and the title holds
	        		// anything other than no_track, new text becomes an empty title: after a stop
	        		// with "Song" on screen, a new "Song" blanks it.
	        		if (nowPlaying == null || nowPlaying.length() == 0) {
	        			nowPlaying = getString(R.string.no_track);
	        		} else {
	                   	if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
	                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
	        	        		nowPlaying = "";
	                        }
	        	    	}
	        		}
	        		setTrackTitle(nowPlaying);
	
	        	} else if ("com.mivorio.dev662530.app754365.broadcast.TRACK_CHANGED".equals(action)) {
	        		// Nothing to do.
	        	} else if ("com.mivorio.dev662530.app754365.broadcast.ERROR".equals(action)) {
	        		// The error message replaces the title; a broadcast without one changes
	        		// nothing.
	        		String errorMessage = intent.getStringExtra("com.mivorio.dev662530.app754365.extra.ERROR_MESSAGE");
	        		if (errorMessage != null) {
	            		setTrackTitle(errorMessage);
	        		}
	        	}
        	}
        }
    }
    
	/**
	 * Receives the broadcasts of SetRingtoneService; nothing is done with them.
	 */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
		public void onReceive(Context context, Intent intent) {
        	// Both actions are accepted but change nothing on screen.
        	String action = intent.getAction();
        	if ("com.mivorio.dev662530.app754365.SetRingtoneService.RINGTONE_SET".equals(action)) {
        		// Nothing to do.
        	} else if ("com.mivorio.dev662530.app754365.SetRingtoneService.ERROR".equals(action)) {
        		// Nothing to do.
        	}
        }
    }
    
	/**
	 * Receives the broadcasts of the playlist manager service.
	 */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Receives loading, expansion, save and error broadcasts from the playlist manager
         * registered in onStart.
         */
        @Override
		public void onReceive(Context context, Intent intent) {
            // Call the appropriate method based on the event.
        	String action = intent.getAction();
        	if ("com.mivorio.dev662530.app754365.Audio271969.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
    	   		// Whether the service plays this screen's list, or has none, is worked out before
    	   		// playlist is replaced, because the comparison is made against the old list.
    	   		boolean playingList = audioService != null && (audioService.getPlaylist() == null ||
    	   			audioService.getPlaylist().isSamePlaylist(playlist));

    			// The stored modes override those in the loaded list.
    			Playlist.RepeatMode repeatMode = getRepeatMode();
    			Playlist.ShuffleMode shuffleMode = getShuffleMode();

    			Playlist newIndirect = Audio271969_PlaylistManager.getCurrentPlaylist();
        		if (newIndirect != null) {
        			playlist = newIndirect;
        			playlist.repeatMode = repeatMode;
        			playlist.shuffleMode = shuffleMode;
        			// The new list goes to the service, the rows and the indicators, and is then
        			// saved back through the manager.
        			updateServicePlaylist(playlist);
	        		refreshList();
    				updateShuffleIndicator(getShuffleMode());
    				updateRepeatIndicator(getRepeatMode());
            		savePlaylist();
        			// The service gets the new list again when it was playing the old one or had
        			// none.
        			if (playingList) {
            			audioService.setPlaylist(playlist);
            			audioService.startIndex = 0;
        			}
   		            updateSeekBar();
        			// A paused service playing this list restarts the blink.
        			if (audioService != null && isPlayingCurrentPlaylist() &&
		        		audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) blinker.start();
        			}
        		}
            	
        	} else if ("com.mivorio.dev662530.app754365.Audio271969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
   	   			// No stored list could be used, so the list is rebuilt from the resource arrays.
   	   			expandPlaylist();
            	
        	} else if ("com.mivorio.dev662530.app754365.Audio271969.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
    	   		// Same steps as PLAYLIST_LOADED except the save, since expandPlaylist asks the
    	   		// manager to save after expanding; the refresh progress is hidden afterwards.
    	   		boolean playingList = audioService != null && (audioService.getPlaylist() == null ||
	   				audioService.getPlaylist().isSamePlaylist(playlist));
    			Playlist.RepeatMode repeatMode = getRepeatMode();
    			Playlist.ShuffleMode shuffleMode = getShuffleMode();
    			Playlist newIndirect = Audio271969_PlaylistManager.getCurrentPlaylist();

        		if (newIndirect != null) {
        			playlist = newIndirect;
        			playlist.repeatMode = repeatMode;
        			playlist.shuffleMode = shuffleMode;
        			updateServicePlaylist(playlist);
	        		refreshList();
    				updateShuffleIndicator(getShuffleMode());
    				updateRepeatIndicator(getRepeatMode());
        			if (playingList) {
            			audioService.setPlaylist(playlist);
            			audioService.startIndex = 0;
        			}
        		}
				hideRefreshAction();
            	
        	} else if ("com.mivorio.dev662530.app754365.Audio271969.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        		// Nothing to do.
	        	
        	} else if ("com.mivorio.dev662530.app754365.Audio271969.PlaylistManager.broadcast.ERROR".equals(action)) {
	        	// The STATUS extra is parsed with valueOf, so an unknown name throws; only
	        	// ERROR_EXPANDING hides the progress.
	        	String status = intent.getStringExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.STATUS");
	        	if (status != null) {
	        		PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
	        		switch (playlistStatus) {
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
     * Hand a newly loaded playlist to the service, keeping the service's
     * current track selected when the service already plays that list.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
    	// Does nothing without the service or a new list, and a service with no list simply
    	// receives the new one. When the service list does not match this screen's playlist but is
    	// the same playlist, the service's current track is located in the new list, by item first
    	// and then by uri, and selected if valid; a service list for another playlist is left
    	// untouched.
    	if (audioService != null && newPlaylist != null) {
    		Playlist servicePlaylist = audioService.getPlaylist();
    		if (servicePlaylist != null) {
    			Playlist.validate();
    			if (!servicePlaylist.matches(playlist)) {
    				if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
    					return;
    				}
    				// The service list's own index is kept when its item is the service's current
    				// item; otherwise the new list is searched.
    				int index = servicePlaylist.getCurrentIndex();
    				if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
    						audioService.getCurrentItem())) {
    					AudioItem currentItem = audioService.getCurrentItem();
    					if (currentItem != null) {
    						index = newPlaylist.indexOf(currentItem);
    						if (index == -1) index = newPlaylist.indexOfUri(currentItem.uri);
    					} else {
    						index = -1;
    					}
    				}
    				if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
    			}
    			// The new list takes the service's playback state before it is handed over.
    			newPlaylist.playbackState = audioService.getPlaybackState();
    		}
    		audioService.setPlaylist(newPlaylist);
    		audioService.startIndex = 0;
    	}
    }

    /**
     * The adapter is created on the first call and later only given the new list. The scroll
     * position saved by savePlaylistState is restored, row 0 when none was saved.
     */
    private void refreshList() {
    	if (recyclerView != null) {
    		if (recyclerView.getAdapter() == null) {
        		recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
        				R.layout.audio_list_row_audio271969));
    		} else {
                PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        		if (listAdapter != null) {
        			listAdapter.setPlaylist(playlist);
        		}
    		}
    		// Restore the position.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
    			int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
            		layoutManager.scrollToPosition(index);
                }
            }
            if (awaitingRefresh && playlist != null && audioService != null) {
                boolean currentList = playlist.isSamePlaylist(audioService.getPlaylist());
    			// && binds tighter than ||, so track 0 starts when the service is stopped, or when
    			// it is paused on another list.
    			if (audioService.isStopped() || audioService.isPaused() && !currentList) {
    				playTrack(0);
    			}
    			awaitingRefresh = false;
    		}
        }    
    }

    /**
     * The stored name defaults to OFF, and an unknown stored name makes valueOf throw. The
     * fallback to the list, then the service, then OFF applies only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev662530.app754365.AudioActivity", Context.MODE_PRIVATE);
        
        if (prefs != null) {
        	repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", 
        		Playlist.RepeatMode.OFF.name()));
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
	
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev662530.app754365.AudioActivity", Context.MODE_PRIVATE);
        
        if (prefs != null) {
        	// Same scheme as getRepeatMode, with SEQUENTIAL as the default.
        	shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", 
        		Playlist.ShuffleMode.SEQUENTIAL.name()));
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
	 * Saves the first fully visible row, storing -1 (no such row) as 0, plus the list's playback
	 * state and current index. These go to the activity's own preferences from getPreferences, not
	 * the mode preferences file, and refreshList reads listIndex back.
	 */
	private void savePlaylistState() {
        // Save the position.
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) listIndex = 0;
	
	        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
	        if (prefs != null) {
	        	SharedPreferences.Editor editor = prefs.edit();
	
	            if (editor != null) {
	        		editor.putInt("listIndex", listIndex);
	        		
	        		if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
	        			int currentIndex = playlist.getCurrentIndex();
						editor.putInt("currentTrack", currentIndex);
					}
		        	// Use commit() to save the values immediately.
		        	editor.commit();
	            }
	        }
		}
	}

    /**
     * Does the back-end service hold this activity's playlist?
     * 
     * @return {@code true} if the service's playlist matches this playlist; 
     *         otherwise, {@code false}.
     */
    private boolean isPlayingCurrentPlaylist() {
    	return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder iservice) {
			// The service instance comes from the ServiceBinder's serviceRef.
			audioService = (AudioService)((ServiceBinder)iservice).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			// A paused service restarts the blink at once.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
	        	// A service with no list, or an empty one, gets this screen's list without
	        	// autoplay. A service already holding this playlist keeps its own, and the screen
	        	// adopts that instance so both share the same current index and state.
	        	if (servicePlaylist == null || servicePlaylist.size() == 0) {
    				audioService.setPlaylist(playlist);
        			audioService.startIndex = 0;
					audioService.setAutoPlay(false);
	        	} else {
	        		// A playlist is active, so keep using that.
	        		if (playlist.isSamePlaylist(servicePlaylist)) {
	                	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	                	playlist = servicePlaylist;
        				audioService.startIndex = 0;
    					audioService.setAutoPlay(false);
	                	if (adapter != null) adapter.setPlaylist(servicePlaylist);
	        		}
				}
           		// A pending refresh starts track 0 now that the service is available.
           		if (awaitingRefresh) {
           			playTrack(0);
					awaitingRefresh = false;
           		}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag changes; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}

	};


	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder iservice) {
			cacheService = (AudioCacheService)((ServiceBinder)iservice).serviceRef.get();
			cacheServiceBound = true;
        	// Once connected, the cache service is asked for this screen's cache file.
        	cacheService.requestCache("Audio271969_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheSession = null;
		}

	};
	private void updateSeekBar() {
		// The seek bar is looked up on every call, which also restores the field after onStop
		// nulled it.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
			// Enabled only while the service plays this screen's list. The maximum is the track
			// duration, a position or duration of -1 shows 0:00, and the progress loop starts when
			// playing; with no track the bar sits at 0.
			if (audioService != null && isPlayingCurrentPlaylist()) {
    			seekBar.setEnabled(true);
	        	if (audioService.hasTrack()) {
	            	seekBar.setMax(audioService.getDuration());
		    		if (titleView == null) {
	        			setTrackTitle(audioService.getNowPlayingText());
		    		}
	            	int seekPosition = audioService.getPosition();
		    		if (seekPosition != -1) {
		    			seekBar.setProgress(seekPosition);
		    	    	setCurrentTime(TimeFormatter.format(seekPosition));
		    		} else {
		    			seekBar.setProgress(0);
		    			setCurrentTime("0:00");
		    		}
		    		seekPosition = audioService.getDuration();
		    		if (seekPosition != -1) {
		    			setTotalTime(TimeFormatter.format(seekPosition));
		    		} else {
		    			setTotalTime("0:00");
		    		}
    				if (audioService.isPlaying()) {
    	                seekBar.postDelayed(progressUpdater, 1000);
    				}
	        	} else {
	    			seekBar.setProgress(0);
		    	}

		    	// The listener is replaced on every call. Dragging seeks the service only while it
		    	// still plays this list, though the time label follows the thumb either way.
		    	seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		 
		             @Override
		             public void onStopTrackingTouch(SeekBar seekBar) {
		            	 // Do nothing.
		             }
		 
		             @Override
		             public void onStartTrackingTouch(SeekBar seekBar) {
		            	 // Do nothing.
		             }
		 
		             @Override
		             public void onProgressChanged(SeekBar seekBar,
		                    int progress, boolean fromUser) {
		            	 if (fromUser && audioService != null) {
		            		 if (isPlayingCurrentPlaylist()) {
		                         audioService.seekTo(progress);
		            		 }
			    	    	setCurrentTime(TimeFormatter.format(progress));
		            	 }
		             }
		    
		         }
		    	);
        		// Make sure play/pause is updated.
        		updatePlayPauseButtons(audioService.isPlaying());
        	} else {
    			seekBar.setEnabled(false);
        	}
        }
	}
    
    /**
     * The list is published through setCurrentPlaylist before the SAVE intent is sent, with the
     * same file name that loading uses.
     */
    private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev662530.app754365.Audio271969.PlaylistManager.action.SAVE", null, 
				this, Audio271969_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", "Audio271969_playlist.json");
		Audio271969_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
    }

   	/**
   	 * Reconciles cache entries with the playlist in the background; activity must be set before
   	 * execute, since doInBackground dereferences it. It clears the downloaded flag when caching is
   	 * off or the file is missing, starts pre-fetch downloads, stops PLAYING or STREAMING marks on
   	 * tracks other than the current one, and marks the current track streaming, playing or paused.
   	 * The result says whether rows need redrawing.
   	 */
   	final class CacheRefreshTask extends AsyncTask<Object, Void, Boolean> {

        Audio271969 activity;

		@Override
		protected Boolean doInBackground(Object... params) {
        	boolean needsUpdate;
        	if (activity.playlist != null && activity.cacheService != null) {
	        	boolean autoDelete = CacheSettings.isCachingEnabled();
	        	boolean preFetch = CacheSettings.isAutoDownloadEnabled();
	        	if (activity.audioService != null) {
	        		// Check for match with the current track.
					boolean playingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service is not playing this list, the item from AudioItem.empty()
					// is compared instead of the service's current item.
					AudioItem currentItem = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					needsUpdate = false;
        			// Cancellation is checked before each item, so the cancel in onStop ends the
        			// loop early.
        			for (int i = 0, size = activity.playlist.size(); i < size && !isCancelled(); ++i) {
    		    		AudioItem item = activity.playlist.getItem(i);
    		    		if (item != null) {
    		    			String url = item.uri;
    			    		boolean isCurrentItem = item.isSameTrack(currentItem);
    	        			if (activity.cacheService.contains(url)) {
    	        				CacheItem cacheItem = activity.cacheService.getItem(url);
    			    			// Example: a downloaded entry with caching on and its file present
    			    			// is left alone; if the file is gone or caching is off, downloaded
    			    			// is reset.
    			    			if (cacheItem.downloaded && !(autoDelete && activity.isCachedFile(url))) {
    			    	        	activity.cacheService.setDownloaded(url, false);
    			    	        	needsUpdate = true;
    			    			}
    			        		CacheItem.CacheState status = cacheItem.state;
    		        			// With pre-fetch on, queued entries start a download without
    		        			// autoplay, skipping live and non-downloadable items.
    		        			if (preFetch && status == CacheItem.CacheState.QUEUED) {
    		        				if (item.isDownloadable() && !item.type.isLive()) {
    		    	    		        activity.cacheService.download(item.uri, false, false);
    		        				}
    		        			} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
    		        					&& (!playingCurrentPlaylist || !isCurrentItem)) {
    		        				// Not the current track of this playlist: stop it.
    		    	        		activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
    	        					needsUpdate = true;
    		        			}
    			    		}
    		        		// Show play or pause if this is the current item and is playing or paused.
    		        		if (playingCurrentPlaylist && isCurrentItem) {
    					        // The current track's entry is set to STREAMING or PLAYING while
    					        // playing and PAUSED while paused; otherwise it keeps its state.
    					        if (activity.audioService.isPlaying()) {
    					        	if (activity.audioService.isStreaming()) {
    					        		activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
    	        						needsUpdate = true;
    					        	} else {
    					        		activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
    	        						needsUpdate = true;
    					        	}
    				        	} else if (activity.audioService.isPaused()) {
    		    	        		activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
    	        					needsUpdate = true;
    				        	}
    			        	}
    	        		}
        			}
	        	} else {
	        		// With no service bound only the downloaded flags are checked.
	        		needsUpdate = false;
        			for (int i = 0, size = activity.playlist.size(); i < size && !isCancelled(); ++i) {
    		    		AudioItem item = activity.playlist.getItem(i);
    		    		if (item != null) {
    			    		String url = item.uri;
        	        		if (activity.cacheService.contains(url) && activity.cacheService.getItem(url).downloaded
        	        				&& !(autoDelete && activity.isCachedFile(url))) {
    			    	        activity.cacheService.setDownloaded(url, false);
    			    	        needsUpdate = true;
        	        		}
    			    	}
    	        	}
        		}
           	} else {
           		needsUpdate = false;
    		}
        	return needsUpdate;
		}

		@Override
		protected void onPostExecute(Boolean needsUpdate) {
			// The rows are redrawn on the main thread only if the task was not cancelled and
			// something changed.
			if (!isCancelled() && needsUpdate && activity.recyclerView != null) {
    				RecyclerView.Adapter listAdapter = activity.recyclerView.getAdapter();
    				if (listAdapter != null) {
    					listAdapter.notifyDataSetChanged();
    				}
				}

		}

		@Override
		protected void onCancelled() {
		}

	}

   	/**
   	 * Publishes a Playlist built from a bare expander (key, AUTOMATIC source, stored modes, this
   	 * class name) to the manager, then sends the four resource array ids and the file name with a
   	 * save-after-expanding flag. Progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING
   	 * status hides it.
   	 */
   	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev662530.app754365.Audio271969.PlaylistManager.action.EXPAND", null, 
				getApplicationContext(), Audio271969_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio271969/playlist_754365_662530_271969";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio271969_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILES_RES_ID", R.array.Audio271969_track_files);
		intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio271969_track_titles);
		intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio271969_track_descriptions);
		intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio271969_track_types);
		intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", "Audio271969_playlist.json");
		intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
    }

	private void showRefreshAction() {
		// Before the menu exists the request is remembered in startProgressWhenReady and replayed
		// by onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
    }
	
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
    }
	
    /**
     * Does the cache service hold a file for this URL?
     * 
     * @return {@code true} if the cached file exists; otherwise,
     *         {@code false}.
     */
    private boolean isCachedFile(String url) {
    	// A null or empty url returns false without touching the file system.
    	return cacheService != null && url != null && url.length() > 0
    			&& new File(cacheService.getFilePath(url)).exists();
    }


    /**
     * Posted to the handler when dialog 3 is prepared with no pending item; it removes the
     * progress dialog and shows a long error toast.
     */
    static final class ShowTrackInfoErrorTask implements Runnable {

        final Audio271969 activity;

        ShowTrackInfoErrorTask(Audio271969 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

    }

}
