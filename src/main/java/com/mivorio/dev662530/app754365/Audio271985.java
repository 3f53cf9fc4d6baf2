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
import com.mivorio.dev662530.app754365.Playlist.RepeatMode;
import com.mivorio.dev662530.app754365.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click listener and as both PlaylistAdapter listeners, which is why
 * refreshPlaylistAdapter hands this activity to the adapter constructor several times.
 */
public class Audio271985 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.PlaylistContextMenuListener {

	private static boolean initialized = true;
	/**
	 * Static, so one helper is shared by every instance; isParentReachable passes it this activity
	 * together with the literal "material".
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	// Constants
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Preparing this progress dialog is what starts the metadata fetch; its result reaches
	 * showTrackInfo, which closes it and opens DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult checks it, and it is
	 * kept apart from the codes 1 to 3 used for the storage permission request.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Name of the shared preferences file that holds the shuffle and repeat modes; list position
	 * and player state go to getPreferences instead, a separate activity-private file.
	 */
	private static final String AUDIO_PREFERENCES = "com.mivorio.dev662530.app754365.AudioActivity";
	/**
	 * The keys from here down, except the two mode keys, are Bundle keys written in
	 * onSaveInstanceState and read back in onCreate.
	 */
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String LAST_BAD_STREAM_METADATA_HTML = "LastBad7Html";
	/**
	 * Both mode keys are SharedPreferences keys; the stored value is the enum's name(), and
	 * getShuffleMode and getRepeatMode turn it back with valueOf.
	 */
	private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";

	// Instance variables
	private int setRingtoneRequestCode = -1;
	/**
	 * Holds the value passed as the second argument of requestStoragePermission or
	 * requestWriteSettingsPermission, which onContextItemSelected fills with the playlist index;
	 * -1 means none is pending.
	 */
	private int setRingtoneRingtoneType = -1;
	/**
	 * Inflated once in onCreateDialog; onPrepareDialog fills its sections and onSaveInstanceState
	 * reads the description scroll position from it.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo strings hold the dialog's contents so they survive recreation through the
	 * Bundle; a null or empty value hides that section in onPrepareDialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the description; onPrepareDialog restores it by posting scrollTo
	 * so it runs after layout.
	 */
	int trackInfoScrollY;
	volatile String lastBadHtml;					// Stream URL whose metadata request last failed; it is not requested again.
	/**
	 * The item whose info is being fetched; it is non-null while the progress dialog's task runs
	 * and is saved to the Bundle so that onPrepareDialog can restart the fetch after recreation.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * The running info task; the progress dialog's cancel listener and onDestroy cancel it, and
	 * showTrackInfo clears it once a result arrives.
	 */
	TrackInfoTask trackInfoTask;
    private int toolbarColor;
	/**
	 * Set by showTrackInfo and cleared by the dialog's OK and cancel handlers; onPrepareDialog
	 * fills the view only while it is true.
	 */
	boolean showingTrackInfo;
	/**
	 * This activity's list; it may be replaced by the service's own instance when both are the
	 * same playlist, and by each list the playlist manager broadcasts.
	 */
	private Playlist playlist;
	/**
	 * True when the playlist comes from the playlist manager through load and expand; false when
	 * onCreate builds it directly from resource arrays.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or adapter refresh starts playback at track 0 and
	 * then clears the flag; onCreate resets it to false.
	 */
	private boolean pendingPlaylistRefresh;
	/**
	 * Null until the options menu is created, and also when the refresh item was removed from it;
	 * showRefreshIndicator and hideRefreshIndicator check it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a request for the refresh indicator made before the menu existed, so
	 * onCreateOptionsMenu can start the indicator late.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; onCreate sets it from playlistExpandable.
	 */
	private boolean needRefreshAction;
	/**
	 * These view fields are looked up lazily on first use; onStop clears trackTitleView and
	 * seekBar so they are looked up again after the next start.
	 */
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The text last given to setTrackTitle; it is saved and restored, and the Stopped handling
	 * compares it with the no_track string to decide whether to blank the title.
	 */
	private String statusText;

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * These feature flags start false, so onCreateTrackContextMenu adds no ringtone, notification,
	 * alarm or share entries and the matching context handlers do nothing.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = false;
    private boolean shareMenuEnabled = false;
    /**
     * Flipped on each blinker tick, so the current-time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created with the activity, so its Runnables run on the thread that built the activity;
	 * showTrackInfo and onPrepareDialog use it to run dialog changes there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation read once in onCreate; -1 stays when no display is returned.
	 */
	private int rotation = -1;						// The current rotation
	/**
	 * Both colors start with the same ARGB value; applyThemeColor replaces them with theme or
	 * swatch colors.
	 */
	private int activeColor = 0xDFFFFFFF;			// The color to apply to active controls
	private int inactiveColor = 0xDFFFFFFF;			// The color to apply to inactive controls
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Service
	private AudioService audioService;
	/**
	 * Set when cacheConnection connects; while it is null the download and delete actions fall
	 * back to starting AudioCacheService with intents.
	 */
	private AudioCacheService cacheService;
	/**
	 * serviceBinding marks a bind already requested, so onStart does not call bindService twice
	 * before the connection arrives; onStop resets both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Connection to AudioService; on connect it reconciles playlists before refreshing the
	 * indicators.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
	    @Override
	    public void onServiceConnected(ComponentName className, IBinder service) {
	        // The binder carries a reference to the service object itself, so the cast works only
	        // when the service runs in this process.
	        audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
	        serviceBound = true;
	        // Runs now because before connecting updateSeekBar had no service and left the bar
	        // disabled.
	        updateSeekBar();

            // Restores the blinking time display if the service was already paused before this
            // activity connected.
            if (audioService.getPlaybackState() == PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // Three cases: if the service has no playlist or an empty one, it gets ours; if it
            // holds the same playlist, this activity adopts the service's instance so both share
            // current index and state; otherwise the service keeps playing its other list.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // startIndex 0 and autoplay off hand over the list without starting playback.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(currentPlaylist)) {
                    playlist = currentPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }
                // A refresh requested before the service was bound is carried out here by playing
                // the first track.
                if (pendingPlaylistRefresh) {
					playTrackAt(0);
                    pendingPlaylistRefresh = false;
                }
            }

	        // The indicators read the modes from preferences, so they match what the user last
	        // chose even if the service's list differs.
	        updateShuffleIndicator(getShuffleMode());
	        updateRepeatIndicator(getRepeatMode());
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName className) {
	        serviceBound = false;
	    }
	};
	private CacheBinding pendingCacheRequest;
	private boolean cacheBound;
	/**
	 * Connection to AudioCacheService; on connect it asks the service to use this activity's cache
	 * file name.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.requestCache("Audio271985_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
            // Clears any queued cache request together with the bound flag when the service goes
            // away.
            pendingCacheRequest = null;
		}
	};

	// Receivers
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	// Toggles the current time display while the blinker runs.
	private Blinker blinkTimer = new Blinker(new Runnable() {
		@Override
		public void run() {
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
	 * Updates the time display during playback.
	 */
	private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

	// Broadcast receiver for callbacks from Media Playback service
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist())
			{
				if ("com.mivorio.dev662530.app754365.broadcast.STATE_CHANGED".equals(action))
				{
					String extra = intent.getStringExtra("com.mivorio.dev662530.app754365.extra.STATE");
					intent.getIntExtra("com.mivorio.dev662530.app754365.extra.PLAYER_TYPE", 0);
					// PlaybackState.valueOf throws on a null or unknown name, so the service must
					// always send the STATE extra with a valid state.
					switch (PlaybackState.valueOf(extra))
					{
					// Preparing shows the pause button, stops the blink and resets the time to
					// 0:00 before the new track starts.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						// seekBar may have been cleared by onStop, so it is looked up again before
						// resetting progress.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// Blanks the title after a stop unless it already shows the no_track text;
						// for example "Song A" becomes "" but the no_track text stays.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// While paused the current-time view blinks; the other states stop the blinker
					// and make the view visible.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					default:
						break;
					}
					// Refreshes every row so each track's state shown in the list follows the new
					// playback state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.mivorio.dev662530.app754365.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						// The service sends the position in the same units as the seek bar's max,
						// which updateSeekBar takes from getDuration.
						int currentSeekPosition = intent.getIntExtra(
								"com.mivorio.dev662530.app754365.extra.SEEK_POSITION", 0);
						seekBar.setProgress(currentSeekPosition);
						setCurrentTimeText(TimeFormatter.format(currentSeekPosition));
					}
				}
				else if ("com.mivorio.dev662530.app754365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String title = intent.getStringExtra(
							"com.mivorio.dev662530.app754365.extra.NOW_PLAYING_TEXT");
					// An empty title becomes the no_track text; a non-empty title that arrives
					// while stopped, with the status not already no_track, is blanked to match the
					// Stopped handling.
					if (title == null || title.length() == 0) {
						title = getString(R.string.no_track);
					} else if (audioService != null &&
							audioService.getPlaybackState() == PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
					setTrackTitle(title);
				}
				else if ("com.mivorio.dev662530.app754365.broadcast.TRACK_CHANGED".equals(action))
				{
					// Ignore
				}
				else if ("com.mivorio.dev662530.app754365.broadcast.ERROR".equals(action))
				{
					String errorMessage = intent.getStringExtra(
							"com.mivorio.dev662530.app754365.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	// Broadcast receiver for callbacks from the SetRingtoneService
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev662530.app754365.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev662530.app754365.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	// Broadcast receiver for callbacks from the PlaylistManager service
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev662530.app754365.Audio271985.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced: true when the service exists and either
				// has no playlist or holds the old version of this list, so the new version is
				// handed over only then.
				boolean startPlaying = audioService != null;
				if (startPlaying && audioService.getPlaylist() != null) {
					startPlaying = audioService.getPlaylist().isSamePlaylist(playlist);
				}

				// The loaded file may carry older modes, so the modes from preferences are written
				// onto it to keep the user's current choice.
				RepeatMode savedRepeatMode = getRepeatMode();
				ShuffleMode savedShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio271985_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					// Reconciles the service first, so the new list gets the service's current
					// track and state before the adapter draws it.
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Writes the list back to file so the saved copy carries the merged modes.
					savePlaylistToFile();

					if (startPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev662530.app754365.Audio271985.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved list, so the list is rebuilt from the resource arrays through
				// the manager.
				expandPlaylist();
			}
			else if ("com.mivorio.dev662530.app754365.Audio271985.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same installation as for a loaded list, but without saving, since the expand
				// intent already asks the manager to save after expanding.
				boolean startPlaying = audioService != null;
				if (startPlaying && audioService.getPlaylist() != null) {
					startPlaying = audioService.getPlaylist().isSamePlaylist(playlist);
				}
				RepeatMode savedRepeatMode = getRepeatMode();
				ShuffleMode savedShuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio271985_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (startPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Hidden even when no list arrived, so the indicator never keeps spinning after an
				// expand finishes.
				hideRefreshIndicator();
			}
			else if ("com.mivorio.dev662530.app754365.Audio271985.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev662530.app754365.Audio271985.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra(
						"com.mivorio.dev662530.app754365.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws if the STATUS extra is not a PlaylistStatus name; only
					// ERROR_EXPANDING has handling, which stops the refresh indicator.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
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
	 * Passed to ActivityIdResolver.resolve to get the fallback share text when no track text is
	 * available.
	 */
	int fallbackTextIndex = -1;
	/**
	 * True only for a non-null URI that differs from lastBadHtml; a null URI counts as not new, so
	 * onPrepareDialog shows empty info for it without a request.
	 */
	boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Called with a fetch result, possibly off the main thread; the task fields are cleared at
	 * once, while the dialog work is posted to handler.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					// Compared by reference with the object TrackInfo2.empty() returns; with real
					// info the title gets the current song after a blank line, for example
					// "Station" then two line separators then "Song".
					if (info != null && info != TrackInfo2.empty()) {
						String LS = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + LS + LS + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// Five lines joined by the line separator: online or offline status,
						// current and unique listeners, peak listeners, max listeners and bitrate.
						trackInfoShoutcast = "" +
								(info.online != 0 ?
										getString(R.string.metadata_status_online) :
										getString(R.string.metadata_status_offline)) + LS +
										getString(R.string.metadata_current_listeners,
												info.currentListeners,
												info.uniqueListeners) + LS +
												getString(R.string.metadata_peak_listeners, info.peakListeners) + LS +
												getString(R.string.metadata_max_listeners, info.maxListeners) + LS +
												getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always empty on this path, so onPrepareDialog
					// hides those three sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Shows the specified title in the title TextView.
	 * 
	 * @param title
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Both time setters look the view up on first use and silently skip the update if the layout
	 * has no such view.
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

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Returns the name of the specified ringtone type.
	 * 
	 * @param ringtoneType
	 * @return
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		String name;
		switch (ringtoneType)
		{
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

	/**
	 * Called when the user clicks the "set as ringtone" item
	 * 
	 * @param position the track position in the playlist.
	 */
	private void setRingtoneFromItem(int position, int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			AudioItem item = null;
			if (playlist != null)
			{
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null)
				{
					if (item.type.isLive())
					{
						String text = getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, text, Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev662530.app754365.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev662530.app754365.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev662530.app754365.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String text = getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Starts playback at the specified track.
	 * 
	 * @param position
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null ? adapter.getItem(position) : null);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(),
					null, Audio271985.this, audioService.getClass());
			intent.putExtra("com.mivorio.dev662530.app754365.extra.TRACK_INDEX", position);
			startService(intent);
			trackTitleView = null;	// Force a refresh from AudioService
			if (!serviceBound) {
				serviceBinding = true;
				// Binding with the play intent makes the service's connection arrive later, and
				// onServiceConnected then refreshes the seek bar.
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Both finders cache the looked-up button, so later lookups skip findViewById.
	 */
	private ImageButton findPlayButton() {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		return playButton;
	}

	private ImageButton findPauseButton() {
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		return pauseButton;
	}

	/**
	 * Applies the mode to the service, to the playlist and to the indicator, then persists its
	 * name with commit, which writes synchronously; a null or empty toastText shows nothing.
	 */
	private void setRepeatMode(RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		SharedPreferences prefs = getSharedPreferences(AUDIO_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * OFF and unknown modes show the plain repeat icon in the inactive color, ONE_TRACK the
	 * repeat-one icon in the active color, and ALL_TRACKS the plain icon in the active color.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
			case OFF:
				repeatIndicator.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIndicator.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Shuffles this activity's list, then the service's list only if its order differs from ours;
	 * when both fields hold one shared object, as after adoption in onServiceConnected, it is
	 * shuffled once. Switching to SEQUENTIAL only records the mode here.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist ourPlaylist;
		if (audioService != null) {
			ourPlaylist = audioService.getPlaylist();
		} else {
			ourPlaylist = null;
		}
		if (ourPlaylist != null) {
			ourPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist == null || !ourPlaylist.hasSameOrder(playlist))) {
				ourPlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getSharedPreferences(AUDIO_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHUFFLE_MODE_KEY, shuffleMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * SHUFFLE only recolors the current drawable; the other modes also reset the icon to the
	 * shuffle drawable.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
			case SHUFFLE:
				shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleIndicator.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Reuses a single Toast, so a quick series of toggles replaces the shown text instead of
	 * queueing several toasts.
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

	private Toast toast = null;

	/**
	 * DIALOG_TRACK_INFO keeps its inflated view in trackInfoView for onPrepareDialog; both of its
	 * dismiss paths clear showingTrackInfo so the dialog is not restored after recreation.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setView(trackInfoView)
			.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}})
					.create();
			break;
		case DIALOG_TRACK_INFO_PROGRESS:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling during a fetch cancels the task and removes the dialog so that
					// its next show is built fresh.
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfoItem = null;
						removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}});
			break;
		default:
			dialog = super.onCreateDialog(id); 
		}
		return dialog;
	}

	/**
	 * Inflates the control stub, wires the buttons, sets up the list, restores saved state and
	 * then chooses between the playlist manager and a direct build from resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio271985_activity_title);

        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout rather than the
            // stub's id; onToolbarSwatchReady looks that layout up by id.
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        ImageButton button;
        if (playButton == null) {
            playButton = findPlayButton();
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findPauseButton();
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
		button = (ImageButton) findViewById(R.id.prev);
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
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean firstRun = false;
        if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(LAST_BAD_STREAM_METADATA_HTML);
			gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			// A fetch in progress at save time marks this as the first run, which makes the load
			// below pass a maximum age of 0.
			if (gettingTrackInfoItem != null) {
				firstRun = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}
        pendingPlaylistRefresh = false;

        // When the manager is idle, an expandable list is loaded from file with a maximum age of
        // 86400000 ms, which is 24 hours, or 0 when a track-info dialog was showing or being
        // fetched; otherwise the list is built here at once.
        if (!Audio271985_PlaylistManager.isLoadingOrExpanding(this)) {
        	playlistExpandable = Playlist.isExpandable(this, R.array.Audio271985_track_types, R.array.Audio271985_track_files);
        	if (playlistExpandable) {
        		needRefreshAction = playlistExpandable;
        		loadPlaylist(showingTrackInfo || firstRun ? 0 : 86400000);
        	} else {
                // Direct build: tracks come from the resource arrays, and the modes come from
                // preferences so they match the indicators.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio271985/playlist_754365_662530_271985";
                Playlist.PlaylistExpander trackExpander = expander.withTracks(this, R.array.Audio271985_track_files, R.array.Audio271985_track_titles, R.array.Audio271985_track_descriptions, R.array.Audio271985_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.className = this.getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistAdapter();
        	}
        } else {
            // The manager is busy and its result will come by broadcast; the flags are recomputed
            // only on a fresh start, since otherwise the Bundle restored them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio271985_track_types, R.array.Audio271985_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio271985_PlaylistManager.isExpanding(this)) {
                showRefreshIndicator();
            }
        }

        // Makes the hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 applies theme colors now; onToolbarSwatchReady later replaces them with the swatch
        // color.
        applyThemeColor(-1);
	}

    /**
     * The share item is shown as an action only when shareMenuEnabled, otherwise removed; the
     * refresh item is kept only when needRefreshAction, and a deferred indicator request starts
     * now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
	 * Called when one of the buttons in this activity is clicked.
	 *
	 * @param view the button that was clicked.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(),
							null, Audio271985.this, audioService.getClass());
					// Falls back to index 0 when there is no playlist.
					intent.putExtra("com.mivorio.dev662530.app754365.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev662530.app754365.extra.PLAYER_TYPE", 0);
					startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, Audio271985.this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, Audio271985.this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.prev: {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, Audio271985.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
			case R.id.next: {
                if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null, Audio271985.this, audioService.getClass());
					startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
				break;
			}
			case R.id.indicator_shuffle:
				// The current mode comes from preferences, so the toggle flips whatever was last
				// persisted.
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
				// each step.
				switch (repeatMode) {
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
				break;
			}
		}
	}

	/**
	 * Item id is the playlist index and group id selects the action, matching the entries added in
	 * onCreateTrackContextMenu; ids that are -1 and unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean result = true;
		int playlistIndex = item.getItemId();	// We encode the playlist index in the ID of each menu item
		String shareText = null;
		if (playlistIndex != -1) {
			switch (item.getGroupId())
			{
			case 1:	// Ringtone
				if (ringtoneEnabled)
				{
                    // Write-settings access is obtained first, then storage permission; the group
                    // id is used as the request code, so onRequestPermissionsResult maps codes 1,
                    // 2 and 3 to ringtone, notification and alarm.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, playlistIndex);
                    } else {
                        requestWriteSettingsPermission(1, playlistIndex);
                    }
				}
				break;
			case 2:	// Notification sound
				if (notificationEnabled)
				{
					if (canWriteSettings()) {
                        requestStoragePermission(2, playlistIndex);
					} else {
						requestWriteSettingsPermission(2, playlistIndex);
					}
				}
				break;
			case 3:	// Alarm sound
				if (alarmEnabled)
				{
					if (canWriteSettings()) {
                        requestStoragePermission(3, playlistIndex);
					} else {
						requestWriteSettingsPermission(3, playlistIndex);
					}
				}
				break;
			case 4:	// Share
				if (shareEnabled)
				{
					Intent shareIntent = null;

					if (playlist != null) {
						AudioItem ai = playlist.getItem(playlistIndex);
						if (ai != null) {
							// Builds the share text for the chosen item, not for the current
							// track, and falls back to the resolved text when it is empty.
							shareText = buildNowPlayingText(ai);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to,
										ActivityIdResolver.resolve(this, fallbackTextIndex));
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
			// Only records the item and shows the progress dialog; the fetch itself starts in
			// onPrepareDialog, which also lets it restart after recreation.
			case 6:	// Track info
				if (playlist != null) {
					AudioItem ai = playlist.getItem(playlistIndex);
					if (ai != null) {
						ai.type.isLive();
						gettingTrackInfoItem = ai;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
				break;
			// Live streams and items that cannot be downloaded are skipped; with the cache service
			// bound the call is direct, otherwise a DOWNLOAD intent is started with AUTOPLAY true.
			case 11:	// Download and play
			{
				if (playlist != null) {
					AudioItem ai = playlist.getItem(playlistIndex);
					if (ai != null) {
						if (ai.isDownloadable() && !ai.type.isLive()) {
							if (cacheService != null) {
								cacheService.download(ai.uri, false, true);
							} else {
								Intent intent = new Intent("com.mivorio.dev662530.app754365.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev662530.app754365.extra.FROM_URI", ai.uri);
								intent.putExtra("com.mivorio.dev662530.app754365.extra.AUTOPLAY", true);
								startService(intent);
							}
                            getEventName();
                            getActivityTitleForAnalytics();
						}
					}
				}
				break;
			}
			case 12:	// Download
			{
				if (playlist != null) {
					AudioItem ai = playlist.getItem(playlistIndex);
					if (ai != null) {
						// Same as download-and-play except that autoplay is false in both the
						// direct call and the intent.
						if (ai.isDownloadable() && !ai.type.isLive()) {
							if (cacheService != null) {
								cacheService.download(ai.uri, false, false);
							} else {
								Intent intent = new Intent("com.mivorio.dev662530.app754365.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev662530.app754365.extra.FROM_URI", ai.uri);
								intent.putExtra("com.mivorio.dev662530.app754365.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;
			}
			case 13:	// Cancel
			{
				// Cancelling works only while the cache service is bound; there is no intent
				// fallback.
				if (playlist != null && cacheService != null) {
					AudioItem ai = playlist.getItem(playlistIndex);
					if (ai != null) {
						cacheService.cancelDownload(ai.uri);
					}
				}
				break;
			}
			case 14:	// Play track
			{
				playTrackAt(playlistIndex);
                getEventName();
                getActivityTitleForAnalytics();
				break;
			}
			case 15:	// Play track
			{
				playTrackAt(playlistIndex);
                getEventName();
                getActivityTitleForAnalytics();
				break;
			}
			// Pause and Stop act only when the index is the service's current track in this same
			// playlist; for other rows nothing happens.
			case 16:	// Pause
			{
				if (audioService != null && playlist != null) {
					boolean isSameTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex);
					if (isSameTrack) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(),
								null, Audio271985.this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case 17:	// Stop
			{
				if (audioService != null && playlist != null) {
					boolean isSameTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex);
					if (isSameTrack) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(),
								null, Audio271985.this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			// For the service's current track it seeks to 0 and resets the saved progress; for
			// another track only the saved progress is reset, which needs the cache service; the
			// list is redrawn only if something changed.
			case 18:	// Restart
			{
				if (audioService != null && playlist != null) {
					boolean restarted = false;
					boolean isSameTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex);
					if (isSameTrack) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(playlistIndex), 0);
						}
						restarted = true;
					} else {
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(playlistIndex), 0);
							restarted = true;
						}
					}
					if (restarted) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19:	// Delete downloaded file
			{
				if (playlist != null) {
					AudioItem ai = playlist.getItem(playlistIndex);
					if (ai != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(ai.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev662530.app754365.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev662530.app754365.extra.FROM_URI", ai.uri);
							startService(intent);
						}
					}
				}
				break;
			}
			default:
				result = super.onContextItemSelected(item);
			}
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	/**
	 * Stops the blinker, cancels a running info task and drops the service reference so later
	 * callbacks see no service.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
	}

	/**
	 * The shuffle cases set result false after changing the mode, so the item is also passed to
	 * the superclass; unhandled items go there too.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		// Always shows the no_current_track toast, whatever is playing.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			} else {
				result = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			} else {
				result = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			} else {
				result = false;
			}
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			result = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			result = false;
			break;
		case R.id.stop:	// Stop
		{
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, Audio271985.this, audioService.getClass());
				startService(intent);
			}
			result = true;
			break;
		}
		case R.id.refresh:
			savePlaylistState();
			expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
			result = true;
			break;
		case R.id.share:
			// With a track in the service, the text is listening_to around the title, plus a space
			// and the URI when the item is remote; without one, the playlist's current item is
			// used; empty text falls back to the resolved activity text.
			String shareText = "";
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (shareText.length() > 0) shareText += " ";
					shareText += currentItem.uri;
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem ai = playlist.getCurrentItem();
					shareText = buildNowPlayingText(ai);
				}
			}
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to,
						ActivityIdResolver.resolve(this, fallbackTextIndex));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			result = true;
			break;
		default:
			result = false;
		}
		if (!result) {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Saves the list position, current track and player state every time the activity leaves the
	 * foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
        savePlaylistState();
		retainingInstance = false;
	}

	/**
	 * Joins the present extras in parentheses, for example title "Song", artist "A", album "B"
	 * gives "Song (A, B)"; a remote item also gets a space and its URI; with no title the URI
	 * alone is used; the result is always wrapped in listening_to.
	 */
	private String buildNowPlayingText(final AudioItem item) {
		String title = "";
		if (item != null) {
			title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveArtist || haveAlbum || haveYear) {
					title += " (";
					if (haveArtist) {
						title += artist;
						if (haveAlbum) {
							title += ", " + album;
						}
						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveAlbum) {
						title += album;
						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveYear) {
						title += year;
					}
					title += ")";
				}

				if (item.isRemote()) {
					if (title.length() > 0) title += " ";
					title += item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					title = item.uri;
				} else {
					title = "";
				}
			}
		}
		return getString(R.string.listening_to, title);
	}

	/**
	 * Runs each time a dialog is about to show: the info dialog fills each section and hides the
	 * heading, line and text of any empty one; the progress dialog starts the fetch for
	 * gettingTrackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleTextView.setText(trackInfoTitle);
					} else {
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}

				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// Posted so the scroll happens after the dialog's layout, when the
						// restored offset can be reached.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_TRACK_INFO_PROGRESS) {
			final AudioItem item = gettingTrackInfoItem;
			if (item != null) {
				// A live stream is fetched with MetadataFetchTask unless its URI equals
				// lastBadHtml; a file item uses AssetInfoTask for assets and FileMetadataTask
				// otherwise, all reporting back through callbacks.
				if (item.type.isLive()) {
					if (isNewHtml(item.uri)) {
						gettingTrackInfoItem = item;
						MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio271985PlaylistCallback(this, item));
						trackInfoTask = metadataTask;
						metadataTask.execute(item.uri);
					} else {
						// The stream's metadata failed before, so it is not requested again.
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					// We are using a file, not a stream.
					gettingTrackInfoItem = item;
					TrackInfoListener callback = new Audio271985TrackInfoListener(this, item);
					if (item.isAsset())
					{
						// We are reading from a file in the assets.
						AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
						trackInfoTask = assetInfoTask;
						try
						{
							String url = item.uri;
							String folder = (playlist != null ? playlist.folder : null);
							if (folder != null && !"".equals(folder)) {
								// Asset paths are relative to the playlist folder, for example
								// folder "music" and URI "a.mp3" open "music/a.mp3".
								url = folder + "/" + url;
							}
							AssetFileDescriptor assetFd = getAssets().openFd(url);
							assetInfoTask.execute(assetFd);
						}
						catch (IOException e)
						{
							// If the asset cannot be opened, the dialog is replaced by the info
							// dialog with empty info instead of waiting for a task that never
							// started.
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_TRACK_INFO_PROGRESS);
										showTrackInfo(item, TrackInfo2.empty());
									}
								});
							}
						}
					}
					else {
						FileMetadataTask fileMetadataTask = new FileMetadataTask(callback);
						trackInfoTask = fileMetadataTask;
						fileMetadataTask.execute(item.uri);
					}
				}
			} else {
				// With no item to fetch, the removal is posted so it runs after the dialog that is
				// being prepared has been shown.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					});
				}
			}
		}
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the modes stored in preferences;
	 * unknown repeat modes check "off".
	 */
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				int menuId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem subMenuItem = submenu.findItem(menuId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				int menuId;
				RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					menuId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					menuId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuId = R.id.repeat_mode_all;
					break;
				default:
					menuId = R.id.repeat_mode_off;
				}
				MenuItem subMenuItem = submenu.findItem(menuId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
        return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 map to ringtone, notification and alarm, and the stored index is used as the
	 * track position; the pending fields are reset after every result, including codes handled by
	 * the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(setRingtoneRingtoneType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(setRingtoneRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(setRingtoneRingtoneType, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		setRingtoneRequestCode = -1;
		setRingtoneRingtoneType = -1;
	}

	/**
	 * When the list is expandable, ads resume and the manager's last status decides: EXPANDED runs
	 * a new expand, and SAVED loads the file with the 24-hour limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();

			PlaylistStatus playlistStatus = Audio271985_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000);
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
		// Marks that a configuration change is retaining this instance; onPause clears the flag
		// again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live view only while the info dialog shows; otherwise the
	 * key is not written and onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (gettingTrackInfoItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, gettingTrackInfoItem);
		}
		outState.putString(LAST_BAD_STREAM_METADATA_HTML, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	/**
	 * Reads the player type, binds AudioService with a START intent unless bound or binding,
	 * registers the three receivers, each guarded by null so a repeated start does not register
	 * twice, and then syncs the seek bar.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Get the saved player type from the preferences.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev662530.app754365.audio.action.START",
					null, Audio271985.this, AudioService.class);
			intent.putExtra("com.mivorio.dev662530.app754365.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null)
		{
			IntentFilter mIntents = new IntentFilter("com.mivorio.dev662530.app754365.broadcast.STATE_CHANGED");
			mIntents.addAction("com.mivorio.dev662530.app754365.broadcast.NOW_PLAYING_TEXT_CHANGED");
			mIntents.addAction("com.mivorio.dev662530.app754365.broadcast.POSITION_CHANGED");
			mIntents.addAction("com.mivorio.dev662530.app754365.broadcast.TRACK_CHANGED");
			mIntents.addAction("com.mivorio.dev662530.app754365.broadcast.ERROR");
			mIntents.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, mIntents);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter mIntents = new IntentFilter("com.mivorio.dev662530.app754365.SetRingtoneService.RINGTONE_SET");
			mIntents.addAction("com.mivorio.dev662530.app754365.SetRingtoneService.ERROR");
			mIntents.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, mIntents);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter mIntents = new IntentFilter("com.mivorio.dev662530.app754365.Audio271985.PlaylistManager.broadcast.PLAYLIST_LOADED");
			mIntents.addAction("com.mivorio.dev662530.app754365.Audio271985.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			mIntents.addAction("com.mivorio.dev662530.app754365.Audio271985.PlaylistManager.broadcast.PLAYLIST_SAVED");
			mIntents.addAction("com.mivorio.dev662530.app754365.Audio271985.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			mIntents.addAction("com.mivorio.dev662530.app754365.Audio271985.PlaylistManager.broadcast.ERROR");
			mIntents.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, mIntents);
			}
		}

		updateSeekBar();

    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache task, unbinds, unregisters the receivers, and clears cached views so they are looked
     * up again after the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio271985_PlaylistManager.isSavingOrExpanding(this)) {
		    savePlaylistToFile();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound)
		{
			unbindService(playbackConnection);
			serviceBound = false;
            serviceBinding = false;
		}
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshIndicator();
    }

	/**
	 * Background task that reconciles cache entries; onStop cancels it and clears this field.
	 */
	private CacheRefreshTask cacheTask;

	// Brings the cache states of the playlist's items in line with the files and the player.
	final class CacheRefreshTask extends AsyncTask {
		Audio271985 activity;

		@Override
		protected final Object doInBackground(Object[] argv) {
			boolean needRefresh;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean keepCached = CacheSettings.isCachingEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = (isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int count = activity.playlist.size();
					needRefresh = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean sameTrack = item.isSameTrack(currentItem);
							if (activity.cacheService.contains(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								// A downloaded flag is cleared when caching is off or the file is
								// gone; for example with caching disabled every downloaded entry
								// in the list is reset.
								if (cacheItem.downloaded && !(keepCached && activity.cachedFileExists(url))) {
									activity.cacheService.setDownloaded(url, false);
									needRefresh = true;
								}
								CacheState state = cacheItem.state;
								// Queued entries start downloading when auto-download is on; an
								// entry marked playing or streaming becomes STOPPED unless it is
								// the service's current track in this playlist.
								if (autoDownload && state == CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLive()) {
										activity.cacheService.download(item.uri, false, false);
									}
								} else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
										&& (!isPlayingPlaylist || !sameTrack)) {
									activity.cacheService.setStatus(url, CacheState.STOPPED);
									needRefresh = true;
								}
							}
							// The current track's state comes from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused.
							if (isPlayingPlaylist && sameTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(url, CacheState.STREAMING);
										needRefresh = true;
									} else {
										activity.cacheService.setStatus(url, CacheState.PLAYING);
										needRefresh = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(url, CacheState.PAUSED);
									needRefresh = true;
								}
							}
						}
					}
				} else {
					// Without the service only the downloaded flags are reconciled; playback
					// states are left as they are.
					int count = activity.playlist.size();
					needRefresh = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.cacheService.contains(url)
									&& activity.cacheService.getItem(url).downloaded
									&& !(keepCached && activity.cachedFileExists(url))) {
								activity.cacheService.setDownloaded(url, false);
								needRefresh = true;
							}
						}
					}
				}
			} else {
				needRefresh = false;
			}
			return new Boolean(needRefresh);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean needRefresh = (Boolean) result;
			// Skipped when cancelled, so a task cancelled in onStop does not touch the list.
			if (!this.isCancelled() && needRefresh && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * False for a missing service or an empty URL; otherwise it checks the cache service's file
	 * path on disk.
	 */
	private boolean cachedFileExists(String url) {
		return cacheService != null && url != null && url.length() > 0
				&& new File(cacheService.getFilePath(url)).exists();
	}

	@Override
	protected void setContentView() {
        // Supplies audio_main as this activity's layout.
        setContentView(R.layout.audio_main);
	}

    /**
     * Asks the playlist manager to save the current playlist.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev662530.app754365.Audio271985.PlaylistManager.action.SAVE", null, this, Audio271985_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", "Audio271985_playlist.json");
        Audio271985_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track selected in it.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                // The new list takes the service's playback state so the adapter shows the right
                // row state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

	// PlaylistAdapter method that gets called when a track is clicked.
	@Override
	public void onTrackClick(int groupPosition) {
		if (groupPosition >= 0) {
			playTrackAt(groupPosition);
            getEventName();
            getActivityTitleForAnalytics();
		}
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist; it then scrolls to the top
	 * row that savePlaylistState stored, and serves a pending refresh by playing track 0 when the
	 * service is stopped or paused on another list.
	 */
	void refreshPlaylistAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
						playlist, R.layout.audio_list_row_audio271985);
				recyclerView.setAdapter(adapter);
			} else {
				PlaylistAdapter adapterRef = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapterRef != null) {
					adapterRef.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int topIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(topIndex);
				}
			}
			if (pendingPlaylistRefresh && playlist != null && audioService != null) {
				boolean sameAsTracks = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameAsTracks)) {
					playTrackAt(0);
				}
				pendingPlaylistRefresh = false;
			}
		}
	}

	/**
	 * Stores the first fully visible row as "listIndex", plus the playlist's state name and
	 * current index, in the activity-private preferences that refreshPlaylistAdapter reads.
	 */
	void savePlaylistState() {
		if (layoutManager != null) {
			int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION means no row is fully visible, which is stored as 0.
			if (topIndex == RecyclerView.NO_POSITION) {
				topIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", topIndex);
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
	 * -1 takes the active color from the toolbar theme's text color; any other value is used as
	 * given; the inactive color is then derived as the theme's secondary text color from it and
	 * applied to the shuffle and repeat icons.
	 */
	private void applyThemeColor(int toolbarColor) {
        if (toolbarColor == -1) {
            // Use either the activity or application theme's toolbar color
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            activeColor = toolbarColor;
        }
        inactiveColor = activeColor;
        int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId), activeColor);
        }

        ImageView button;
        button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
	}

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int swatchColor) {
        // A swatch of -1 leaves the control background as it is, but the colors are still
        // reapplied from swatchColor.
        if (toolbarSwatch != -1) {
            toolbarColor = toolbarSwatch;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(swatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Looks the bar up on each call and disables it unless the service is on this playlist; when
     * enabled it sets max, position and total time, starts the updater while playing and installs
     * a listener that seeks only on user drags.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    // A duration of -1 means none is known and is shown as 0:00.
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(position);
                                }
                                setCurrentTimeText(TimeFormatter.format(position));
                            }
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        return  audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Only show the pause button if the currently playing playlist
        // matches this activity's playlist.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        ImageButton playButton = findPlayButton();
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        ImageButton pauseButton = findPauseButton();
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist, accepting it only if it is no older
     * than maxAge milliseconds.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev662530.app754365.Audio271985.PlaylistManager.action.LOAD", null, this, Audio271985_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", "Audio271985_playlist.json");
        loadIntent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Asks the playlist manager to expand the playlist and shows the refresh indicator.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev662530.app754365.Audio271985.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio271985_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio271985/playlist_754365_662530_271985";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = this.getClass().getName();
        Audio271985_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILES_RES_ID", R.array.Audio271985_track_files);
        expandIntent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio271985_track_titles);
        expandIntent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio271985_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio271985_track_types);
        expandIntent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", "Audio271985_playlist.json");
        expandIntent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshIndicator();
    }

    /**
     * Starts the refresh indicator on the refresh menu item. If the menu item has not yet been
     * created, this method sets startProgressWhenReady so the indicator is started as soon as the
     * menu is created.
     */
    private void showRefreshIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Stops the refresh indicator on the refresh menu item.
     */
    void hideRefreshIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Before API 23 there is no write-settings permission to check, so the result is always true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Returns true if the device has telephony. false is returned on wifi-only devices.
     *
     * @return
     */
    private boolean hasTelephony(){
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
        {
            result = false;
        }
        return result;
    }

    /**
     * Preferences decide the mode, with SEQUENTIAL as default; valueOf throws on an unknown stored
     * name, and the playlist, service and default fallbacks apply only when no preferences object
     * is returned.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleModeResult = null;
        SharedPreferences prefs = getSharedPreferences(AUDIO_PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleModeResult = ShuffleMode.valueOf(prefs.getString(SHUFFLE_MODE_KEY,
                    ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleModeResult == null) {
            if (playlist != null) {
                shuffleModeResult = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleModeResult = audioService.getShuffleMode();
            } else {
                shuffleModeResult = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleModeResult;
    }

    /**
     * Same rule as getShuffleMode, with OFF as the default.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatModeResult = null;
        SharedPreferences prefs = getSharedPreferences(AUDIO_PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatModeResult = RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY,
                    RepeatMode.OFF.name()));
        }
        if (repeatModeResult == null) {
            if (playlist != null) {
                repeatModeResult = playlist.repeatMode;
            } else if (audioService != null) {
                repeatModeResult = audioService.getRepeatMode();
            } else {
                repeatModeResult = RepeatMode.OFF;
            }
        }
        return repeatModeResult;
    }

    /**
     * Stores the pending request first so the asynchronous result can find it; if the permission
     * is already granted it acts at once and resets the fields, otherwise it asks, after a
     * rationale dialog when Android suggests one.
     */
    private void requestStoragePermission(final int requestCode, final int ringtoneType) {
        setRingtoneRequestCode = requestCode;
        setRingtoneRingtoneType = ringtoneType;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio271985.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, setRingtoneRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        setRingtoneRequestCode = -1;
                                        setRingtoneRingtoneType = -1;
                                }
                            }}, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                setRingtoneRequestCode = -1;
                                setRingtoneRingtoneType = -1;
                            }
                        });
            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
            case 1:
                setRingtoneFromItem(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromItem(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromItem(ringtoneType, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            setRingtoneRequestCode = -1;
            setRingtoneRingtoneType = -1;
        }
    }

    /**
     * OK opens the system write-settings screen for this package, and the outcome comes back in
     * onActivityResult; cancel or dismiss resets the pending fields.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int ringtoneType) {
        setRingtoneRequestCode = requestCode;
        setRingtoneRingtoneType = ringtoneType;

        // Open the settings system window. The result of this request is through the onActivityResult() callback.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev662530.app754365"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        setRingtoneRequestCode = -1;
                        setRingtoneRingtoneType = -1;
                        break;
                }
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                setRingtoneRequestCode = -1;
                setRingtoneRingtoneType = -1;
            }
        });
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * The result code is not used; canWriteSettings is checked again, and if access was granted
     * the stored request continues with the storage permission step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (setRingtoneRequestCode != -1 && setRingtoneRingtoneType != -1) {
                    requestStoragePermission(setRingtoneRequestCode, setRingtoneRingtoneType);
                }
            } else {
                setRingtoneRequestCode = -1;
                setRingtoneRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio271985_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Adds entries only for a valid index; the group ids match onContextItemSelected and the item
     * id carries the index, and the ringtone entry also requires telephony.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int groupPosition) {
        if (playlist != null && playlist.isValidIndex(groupPosition)) {
            AudioItem item = playlist.getItem(groupPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, groupPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                if (hasTelephony()) {
                    menu.add(1, groupPosition, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(2, groupPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, groupPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, groupPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Returns a Boolean indicating whether this activity is a detail activity.
     * @return `true` if it is a detail activity.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Returns a Boolean indicating if the toolbar is enabled.
     * @return `true` if this activity uses the toolbar.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

}
