/*
 * Plays a fixed list of audio tracks through a separately running playback service and mirrors
 * that service in a control bar with a seek bar, a play/pause toggle, elapsed and total time, and
 * shuffle and repeat indicators. The list is either built directly from four parallel resource
 * arrays or, when it is expandable, loaded, expanded and saved by a playlist manager service that
 * answers through broadcasts. Binding to the playback service and registering the receivers happen
 * in onStart and are undone in onStop. The connection callback reconciles this activity's playlist
 * with the service's, so both can share one object, and most UI updates run only while the service
 * is playing this very playlist. Context-menu actions open a track info dialog filled by
 * background tasks, drive cache downloads, or set a track as a system sound after a chain of
 * permission steps, while shuffle and repeat choices persist in shared preferences.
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

import com.mivorio.dev662530.app754365.AudioService.PlaybackState;
import com.mivorio.dev662530.app754365.CacheItem.CacheState;
import com.mivorio.dev662530.app754365.Playlist.RepeatMode;
import com.mivorio.dev662530.app754365.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for every control-bar button and as the adapter's track-click and
 * context-menu listener, so all user input on the list and the bar arrives at methods of this one
 * activity.
 */
public class Audio271977
		extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.PlaylistContextMenuListener {

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio271977_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {return "Audio";}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private static boolean enabled = true;
	/**
	 * One ActivityHelper is shared by every instance; isParentReachable asks it about the
	 * "material" key on each call.
	 */
	private static ActivityHelper helper = new ActivityHelper();

	@Override
	protected boolean isDetailActivity() {return false;}
	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}

	@Override
	protected void setContentView() {setContentView(R.layout.audio_main);}
	@Override
	protected boolean isToolbarEnabled() {return true;}
	@Override
	protected boolean getHandleCustomWindowColor() {return false;}
	/**
	 * A swatchColor of -1 means no swatch was found, so the control bar keeps its current
	 * background. setColors still runs and treats a bgColor of -1 the same way, falling back to
	 * the toolbar theme's text color.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int bgColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		setColors(bgColor);
	}

	/**
	 * Passed to ActivityIdResolver only when share text would otherwise be empty.
	 */
	int activityId = -1;

	/**
	 * Mirrors whatever setTrackTitle last showed, even when the title view was not found. It is
	 * saved across recreation and compared with the no_track string to decide whether a stop
	 * should blank the title.
	 */
	private String statusText;

	private int toolbarColor;

	/**
	 * Set from the binder on connect and cleared only in onDestroy, so after a disconnect it can
	 * still point at the old service; serviceBound is the flag that tracks the live binding.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Set by cacheConnection; the cache actions themselves check audioCacheService for null before
	 * calling the service directly.
	 */
	private boolean cacheBound;
	/**
	 * Set when the framework asks for a non-configuration instance and reset in every onPause.
	 */
	private boolean retainingInstance;

	private CacheStatusTask cacheStatusTask;

	// Track info
	private View trackInfoView;
	/**
	 * Scroll offset and text sections of the track info dialog. They outlive the dialog's views,
	 * so onSaveInstanceState can store them and onPrepareDialog can refill a recreated dialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while a track info fetch is pending. onCreate restores it from saved state, and
	 * preparing the progress dialog uses it to pick which fetch task to start.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running fetch, kept so the progress dialog's cancel listener and onDestroy can cancel
	 * it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Holds a uri that isNewHtml treats as already failed, so live metadata is not fetched again
	 * for it; volatile makes a write on one thread visible to reads on another.
	 */
	volatile String lastBadHtml;

	// Playlist expansion
	private boolean playlistExpandable;

	/**
	 * When true, the next service connection or setupAdapter call starts track 0 and clears the
	 * flag; onCreate resets it to false.
	 */
	private boolean pendingSync;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The refresh menu item, null until onCreateOptionsMenu finds it and whenever the menu drops
	 * it; showRefreshItem and hideRefreshItem act on it only when present.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a spinner request made before the menu existed, so onCreateOptionsMenu can replay
	 * it. It is saved across recreation together with needRefreshAction, which decides whether the
	 * refresh item stays in the menu at all.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	/**
	 * The ringtone request code (1 ringtone, 2 notification, 3 alarm, matching the context menu
	 * group ids) and the track index it targets, held across permission dialogs and the system
	 * settings screen; -1 in either means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingPosition = -1;

	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;

	private boolean showShareAction = false;

	/**
	 * bindRequested stops onStart from calling bindService again while a bind is still in flight.
	 * onStop clears both flags after unbinding, which lets the next onStart bind afresh.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Capability flags that decide which entries onCreateTrackContextMenu adds and whether
	 * onContextItemSelected acts on the chosen one; all start false.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean canShare = false;

	boolean showingTrackInfo;
	private Playlist playlist;

	private CacheBinding cacheBinding;

	private SeekBar seekBar;

	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Colors.
	private int activeColor = 0xdfffffff;
	/**
	 * Together with activeColor, these are the control tints that setColors replaces from the
	 * toolbar theme or swatch; the shuffle and repeat indicators use inactiveColor when off and
	 * activeColor when on.
	 */
	private int inactiveColor = 0xdfffffff;


	/**
	 * Receives the playback service from its binder and reconciles playlists. The service adopts
	 * this activity's list when it has none, or this activity adopts the service's object when
	 * both describe the same playlist, so both then act on one instance.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder carries a reference to the service; get() unwraps it, and the cast
			// assumes the binder came from AudioService.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			// Brings the seek bar and time labels up to date now that the service can be asked; a
			// paused service makes the elapsed time start flashing at once.
			updateSeekBar();
			PlaybackState playbackState = audioService.getPlaybackState();
			if (playbackState == PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();

				// With no playlist in the service, this activity's list is handed over with start
				// index 0 and auto-play switched off, so binding alone is not meant to start
				// sound.
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
					// Service has no playlist yet, so hand it this activity's playlist
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else {
					// Service already has this playlist, so show the service's copy
					if (playlist.isSamePlaylist(audioServicePlaylist)) {
						playlist = audioServicePlaylist;

						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				}

				// A pending sync request is carried out here only if setupAdapter has not already
				// consumed it.
				if (pendingSync) {
					playTrack(0);
					pendingSync = false;
				}
			}

			// The indicators read the stored modes from shared preferences rather than from either
			// playlist.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Holds the cache service once connected and loads its state from a fixed file name; a
	 * disconnect clears both the bound flag and cacheBinding.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.loadCache("Audio271977_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheBinding = null;
		}
	};

	/**
	 * Turns playback broadcasts into control-bar updates. Every broadcast is ignored unless the
	 * service is playing this activity's playlist, so events from another playlist never touch
	 * this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.mivorio.dev662530.app754365.broadcast.STATE_CHANGED".equals(action)) {
				String playbackStateText;
				String nowPlayingText;

				playbackStateText = intent.getStringExtra("com.mivorio.dev662530.app754365.extra.STATE");
				intent.getIntExtra("com.mivorio.dev662530.app754365.extra.PLAYER_TYPE", 0);
				// The state extra must hold a PlaybackState name: valueOf throws
				// NullPointerException when the extra is missing and IllegalArgumentException for
				// unknown text.
				switch (PlaybackState.valueOf(playbackStateText)) {
					// Paused shows the play button and flashes the frozen elapsed time.
					case Paused:
						updateControls(false);

						startBlinking();
						break;

					// Stopped looks the seek bar up again because onStop drops the reference. The
					// position resets to 0:00, and the title is blanked unless it already reads
					// the no_track text.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");

						updateControls(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					// Playing calls updateSeekBar, which resets the max and restarts the
					// one-second progress polling; that polling ends by itself when playback
					// stops.
					case Playing:
						updateSeekBar();
						updateControls(true);
						stopBlinking();
						break;

					// Preparing shows the new track's title and the pause button before audio
					// starts, with the position zeroed.
					case Preparing:
						if (audioService != null) {
							nowPlayingText = audioService.getNowPlayingText();
							setTrackTitle(nowPlayingText);
						}
						updateControls(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;

					default:
						break;
				}

				// Rows are redrawn after every state change so per-row state follows the service;
				// this relies on recyclerView, which onCreate sets.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.mivorio.dev662530.app754365.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra uses the same units as the seek bar max, which updateSeekBar
				// takes from getDuration; a missing extra reads as 0.
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.mivorio.dev662530.app754365.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}

			} else if ("com.mivorio.dev662530.app754365.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev662530.app754365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText =
						intent.getStringExtra("com.mivorio.dev662530.app754365.extra.NOW_PLAYING_TEXT");
				// Empty or missing text shows the no_track string. Otherwise, while the service is
				// stopped, a title showing anything but no_track is blanked, matching the Stopped
				// case: a stopped service sending "Song" over the title "Old" leaves the title
				// empty.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						if (audioService.getPlaybackState() == PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
								nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev662530.app754365.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev662530.app754365.extra.ERROR_MESSAGE");
				// A null message leaves the title alone; otherwise the error replaces both the
				// track title and statusText.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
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
	 * Reacts to the playlist manager service. A loaded or expanded playlist replaces this
	 * activity's list, a missing saved list triggers expansion from resources, and an expansion
	 * error hides the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			{
				Playlist activityPlaylist;
				PlaylistStatus playlistStatus;
				String action = intent.getAction();

				if ("com.mivorio.dev662530.app754365.Audio271977.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
					// Computed before the field is replaced, because afterwards playlist would
					// already be the new object and the comparison would test the wrong list.
					boolean sync = (audioService != null
							&& (audioService.getPlaylist() == null
							|| audioService.getPlaylist().isSamePlaylist(playlist)));
					// The stored shuffle and repeat choices overwrite whatever the loaded file
					// held, so preferences win over the saved playlist.
					RepeatMode repeatMode = getRepeatMode();
					ShuffleMode shuffleMode = getShuffleMode();
					// The manager hands the result over through a static getter rather than the
					// intent; a null result leaves the current list unchanged.
					activityPlaylist = Audio271977_PlaylistManager.getPlaylist();
					if (activityPlaylist != null) {
						playlist = activityPlaylist;
						playlist.repeatMode = repeatMode;
						playlist.shuffleMode = shuffleMode;

						syncServicePlaylist(playlist);
						setupAdapter();
						updateShuffleIndicator(getShuffleMode());
						updateRepeatIndicator(getRepeatMode());
						// The loaded list is written back at once through the manager, carrying
						// the modes just applied.
						savePlaylistFile();
						if (sync) {
							audioService.setPlaylist(playlist);
							audioService.startIndex = 0;
						}
						updateSeekBar();

						// Restores the flashing time when the service is paused on this very
						// playlist.
						if (audioService != null && isPlayingCurrentPlaylist()) {
							if (audioService.getPlaybackState() == PlaybackState.Paused) {
								startBlinking();
							}
						}
					}
				} else if ("com.mivorio.dev662530.app754365.Audio271977.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
					// We need to expand the playlist
					expandPlaylist();

				} else if ("com.mivorio.dev662530.app754365.Audio271977.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
					// Same handover as for a loaded list, but without savePlaylistFile, since
					// expandPlaylist asks the manager to save after expanding. The refresh spinner
					// is hidden whether or not a playlist came back.
					boolean sync = (audioService != null
							&& (audioService.getPlaylist() == null
							|| audioService.getPlaylist().isSamePlaylist(playlist)));
					RepeatMode repeatMode = getRepeatMode();
					ShuffleMode shuffleMode = getShuffleMode();
					activityPlaylist = Audio271977_PlaylistManager.getPlaylist();
					if (activityPlaylist != null) {

						playlist = activityPlaylist;
						playlist.repeatMode = repeatMode;
						playlist.shuffleMode = shuffleMode;

						syncServicePlaylist(playlist);
						setupAdapter();
						updateShuffleIndicator(getShuffleMode());
						updateRepeatIndicator(getRepeatMode());
						if (sync) {
							audioService.setPlaylist(playlist);
							audioService.startIndex = 0;
						}
					}

					hideRefreshItem();
				} else if ("com.mivorio.dev662530.app754365.Audio271977.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
					// Ignore this
				} else if ("com.mivorio.dev662530.app754365.Audio271977.PlaylistManager.broadcast.ERROR".equals(action)) {
					// The status extra must name a PlaylistStatus or valueOf throws. Only
					// ERROR_EXPANDING is acted on, by hiding the spinner, and a missing extra is
					// ignored.
					String statusString = intent.getStringExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.STATUS");
					if (statusString != null) {
						playlistStatus = PlaylistStatus.valueOf(statusString);
						switch (playlistStatus) {
							case ERROR_EXPANDING:
								hideRefreshItem();
								break;
							default:
								break;
						}
					}
				}
			}
		}
	}

	/**
	 * Background pass that reconciles the cache service's records with files on disk and with what
	 * the playback service is doing, returning whether any record changed. The activity field must
	 * be set before execute, since doInBackground dereferences it without a check.
	 */
	final class CacheStatusTask
			extends AsyncTask<Void, Void, Boolean> {
		Audio271977 activity;

		@Override
		protected final Boolean doInBackground(Void... params) {
			String srcUri;
			boolean isCurrentTrack;
			boolean isMatchingUri;
			AudioItem currentItem;
			AudioItem item;
			int i;
			int n;

			boolean changed = false;

			// Nothing is done without both a playlist and a cache service, and the result is then
			// false.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean autoDeleteEnabled = CacheSettings.isCachingEnabled();
				boolean autoCacheEnabled = CacheSettings.isAutoDownloadEnabled();

				// currentItem is the service's item only when the service plays this playlist.
				// Otherwise a placeholder from AudioItem.empty is used, and isCurrentTrack being
				// false already keeps the per-item status updates below from running.
				if (activity.audioService != null) {
					isCurrentTrack = activity.playlist.isSamePlaylist(
							activity.audioService.getPlaylist());
					if (isCurrentTrack) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}

					n = activity.playlist.size();
					// The loop stops early once the task is cancelled, leaving later items
					// unreconciled; onPostExecute then skips the redraw.
					for (i = 0; i < n && !isCancelled(); i++) {
						item = activity.playlist.getItem(i);
						if (item != null) {
							srcUri = item.uri;
							isMatchingUri = item.isSameTrack(currentItem);

							if (activity.audioCacheService.contains(srcUri)) {
								CacheItem cacheItem =
										activity.audioCacheService.getItem(srcUri);
								// A downloaded flag is cleared when caching is off or the cached
								// file is gone. Example: downloaded true, caching enabled, file
								// deleted, so the flag becomes false and changed becomes true.
								if (cacheItem.downloaded && !(autoDeleteEnabled && activity.cacheFileExists(srcUri))) {
									activity.audioCacheService.setDownloaded(srcUri, false);
									changed = true;
								}

								CacheState cacheState = cacheItem.state;
								// With auto download on, a QUEUED item starts downloading, using
								// the same arguments as the context menu's plain download, unless
								// it is not downloadable or is a live stream.
								if (autoCacheEnabled && cacheState == CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLive()) {
										activity.audioCacheService.download(item.uri, false, false);
									}
								} else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
									if (!isCurrentTrack || !isMatchingUri) {
										activity.audioCacheService.setStatus(srcUri, CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current track's record follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused. These branches mark changed on
							// every pass, even when the status already had that value.
							if (isCurrentTrack && isMatchingUri) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(srcUri, CacheState.STREAMING);
										changed = true;
									} else {
										activity.audioCacheService.setStatus(srcUri, CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(srcUri, CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a playback service, only the downloaded flags are checked, using the
					// same rule as above.
					n = activity.playlist.size();
					for (i = 0; i < n && !isCancelled(); i++) {
						item = activity.playlist.getItem(i);
						if (item != null) {
							srcUri = item.uri;
							if (activity.audioCacheService.contains(srcUri)
									&& activity.audioCacheService.getItem(srcUri).downloaded
									&& !(autoDeleteEnabled && activity.cacheFileExists(srcUri))) {
								activity.audioCacheService.setDownloaded(srcUri, false);
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService audioCacheService = activity.audioCacheService;
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			// The list is redrawn only for a pass that was not cancelled and changed something,
			// and only if the adapter exists.
			if (!isCancelled() && result) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Display rotation captured in onCreate; it stays -1 when no default display is available.
	 */
	private int rotation = -1;

	/**
	 * Each run of the blinker runnable flips currentTimeView between visible and invisible, which
	 * makes the elapsed time flash while paused. Nothing happens before the time view has been
	 * found.
	 */
	private boolean blinkOn = false;
	private final Handler handler = new Handler();
	private Blinker blinkTimer = new Blinker(new Runnable() {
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
	 * Polls the service once a second while it plays. It posts itself again only while isPlaying
	 * is true, so the chain ends on pause or stop and updateSeekBar restarts it. A position of -1
	 * means none is known, and the label then reads 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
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
	 * Builds share text wrapped in the listening_to string. Example: title "Song", empty album,
	 * artist "Band", year "1999" gives "Song (Band, 1999)", and a remote item also gets its uri
	 * after a space. Without a title, the uri alone is used; a null item yields the string wrapped
	 * around an empty value.
	 */
	private String describeItem(AudioItem item) {
		boolean hasAlbum;
		boolean hasArtist;
		boolean hasYear;
		String result = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				hasAlbum = album != null && album.length() > 0;
				hasArtist = artist != null && artist.length() > 0;
				hasYear = year != null && year.length() > 0;


				if (hasAlbum || hasArtist || hasYear) {
					String separator;

					// The separator starts empty and becomes ", " after the first field that is
					// present, so commas fall only between fields.
					title += " (";
					separator = "";
					if (hasAlbum) {
						title += album;
						separator = ", ";
					}
					if (hasArtist) {
						title += separator + artist;
						separator = ", ";
					}
					if (hasYear) {
						title += separator + year;
					}
					title += ")";
				}

				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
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
			result = title;
		}

		return getString(R.string.listening_to, result);
	}

	/**
	 * Saves the request, then either acts at once when storage write permission is held or asks
	 * for it, optionally after an explanation dialog. The answer comes back to
	 * onRequestPermissionsResult under the same code, which then reads the saved track index.
	 */
	private void requestRingtonePermission(final int requestCode, final int position) {
		pendingRequestCode = requestCode;
		pendingPosition = position;
		if (ContextCompat.checkSelfPermission(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE)
						== PackageManager.PERMISSION_GRANTED) {
			// Codes 1, 2 and 3 map to the ringtone, notification and alarm types; any other code
			// does nothing and still clears the pending state.
			switch (requestCode) {
				case 1:
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingPosition = -1;
		} else {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Audio271977.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode
										);
										break;

									default:
										pendingRequestCode = -1;
										pendingPosition = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingPosition = -1;
							}
						}
				);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(
						this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode
				);
			}
		}
	}

	/**
	 * Both buttons share okListener, so it must check which for BUTTON_POSITIVE and treat anything
	 * else as a refusal; dismissing with back or an outside touch goes to cancelListener instead.
	 */
	private void showPermissionDialog(String message,
	                                  DialogInterface.OnClickListener okListener,
	                                  DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(this);
		alert.setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Request code 50 is the one requestWriteSettings uses for the system settings screen. The
	 * result code is ignored and the permission is checked again: when granted, the saved request
	 * continues to the storage permission step; otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingPosition != -1) {
					requestRingtonePermission(pendingRequestCode, pendingPosition);
				}
			} else {
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * An empty grantResults means the request was interrupted, so nothing is set. Pending state is
	 * cleared afterwards for every code, including codes passed on to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Asks the manager service to load the saved JSON playlist, passing maxAge in milliseconds.
	 * onCreate passes 0 when track info is involved and otherwise 24*60*60*1000 = 86,400,000, one
	 * day; the result arrives as a PlaylistManager broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev662530.app754365.Audio271977.PlaylistManager.action.LOAD", null, this, Audio271977_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", "Audio271977_playlist.json");
		intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Posts to the main handler so the UI work runs on the main thread whichever thread the
	 * callback came from. It closes the progress dialog, fills the info fields and opens the info
	 * dialog, whose onPrepareDialog copies the fields into views. Fetch state is cleared first so
	 * another request can start.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {

		trackInfoItem = null;
		trackInfoTask = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					// A null info or the shared empty TrackInfo2, compared by reference, gives
					// only the item title and no stream block. Otherwise a non-empty song title
					// follows the item title after two line breaks, and the stream block lists
					// online state, current and unique listeners, peak, maximum and bitrate, one
					// per line.
					if (info == null || info == TrackInfo2.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String eol = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + eol + eol + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast = (
								info.online != 0
										? getString(R.string.metadata_status_online) : getString(
										R.string.metadata_status_offline)) + eol +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + eol +
								getString(R.string.metadata_max_listeners, info.maxListeners) + eol +
								getString(R.string.metadata_bitrate, info.bitrate);
					}
					// Artist, album and year are always blank here, so those sections stay hidden,
					// and the dialog opens scrolled to the top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/** The fetch is over: the next track info request starts afresh. */
	void hideRefreshProgress() {
		trackInfoTask = null;
		trackInfoItem = null;
	}

	/** New info always opens scrolled to the top. */
	void resetTrackInfoState() {
		trackInfoScrollY = 0;
	}

	/** onPrepareDialog fills the dialog's views from the fields each time it shows. */
	void updateTrackInfoDisplay() {
	}

	/**
	 * Handles the control bar. Play hands this playlist to the service and starts it at the
	 * playlist's current index. Prev and next go through the service only when it plays this
	 * playlist; otherwise they move this playlist's cursor and redraw. Shuffle toggles, and repeat
	 * cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
	 */
	@Override
	public void onClick(View v) {
		RepeatMode repeatMode;

		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Without a playlist, the index falls back to 0.
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					serviceIntent.putExtra("com.mivorio.dev662530.app754365.extra.TRACK_INDEX", index);
					serviceIntent.putExtra("com.mivorio.dev662530.app754365.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);
					getEventName();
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
				// When another playlist is playing, prev and next only move the selection in this
				// list and start no playback.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Builds the control bar and list and restores saved dialog and menu state. It then picks the
	 * playlist source: wait for a busy manager, ask the manager to load an expandable playlist, or
	 * build a local one from resource arrays right away.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		boolean getTrackInfo;

		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio271977_activity_title);

		// The stub is replaced by the control bar layout; with NO_ID, the inflated root keeps
		// whatever id its own layout gives it. A layout without the stub skips this step.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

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

		ImageButton button;
		button = (ImageButton)findViewById(R.id.prev);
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

		// recyclerView is assumed present, since later code calls getAdapter on it without a null
		// check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// use a linear layout manager
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// A showing info dialog or a pending info fetch sets getTrackInfo, which later makes
		// loadPlaylist use a max age of 0.
		if (savedInstanceState != null) {
			getTrackInfo = false;
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			if (showingTrackInfo) {
				getTrackInfo = true;
			}
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				getTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restores the title text right away, before the service reconnects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			getTrackInfo = false;
		}

		pendingSync = false;

		// While the manager is already loading or expanding, no new request is sent and its
		// broadcast will deliver the list; the refresh spinner is shown only while it is
		// expanding.
		if (Audio271977_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio271977_track_types,
						R.array.Audio271977_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio271977_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio271977_track_types,
					R.array.Audio271977_track_files);
			// An expandable playlist goes through the manager, and the refresh item is kept so the
			// user can expand it again.
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist((showingTrackInfo || getTrackInfo) ?
						0 : 24 * 60 * 60 * 1000);
			} else {
				// Playlist is a local list, so it doesn't need to go through
				// the playlist manager service.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The key and className identify this playlist, and expandPlaylist gives its shell
				// the same key. The four parallel arrays supply files, titles, descriptions and
				// track types.
				expander.key = "Audio271977/playlist_754365_662530_271977";
				expander = expander.withTracks(this,
						R.array.Audio271977_track_files,
						R.array.Audio271977_track_titles,
						R.array.Audio271977_track_descriptions,
						R.array.Audio271977_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.className = this.getClass().getName();
				// Built synchronously, so the adapter exists before the service connects and
				// carries the stored shuffle and repeat modes.
				playlist = expander.build();
				setupAdapter();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);

		WindowManager windowManager;
		windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

		Display windowDisplay = windowManager.getDefaultDisplay();
		if (windowDisplay != null) {
			rotation = windowDisplay.getRotation();
		}
		// -1 makes setColors take the control colors from the toolbar theme until a swatch
		// arrives.
		setColors(-1);
	}

	/**
	 * Binds the playback service and registers the three receivers. Each receiver is created only
	 * while its field is null, so a repeated onStart without onStop cannot register it twice;
	 * onStop unregisters them and sets the fields back to null.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		if (!(serviceBound || bindRequested)) {
			bindRequested = true;
			Intent intent =
					new Intent("com.mivorio.dev662530.app754365.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev662530.app754365.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if it is not running, and the connection
			// callback then finishes setup.
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev662530.app754365.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev662530.app754365.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev662530.app754365.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev662530.app754365.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev662530.app754365.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter(
					"com.mivorio.dev662530.app754365.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.mivorio.dev662530.app754365.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, setRingtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev662530.app754365.Audio271977.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev662530.app754365.Audio271977.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev662530.app754365.Audio271977.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev662530.app754365.Audio271977.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev662530.app754365.Audio271977.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// Shows the seek bar disabled until a service is known, or current when one is already
		// bound.
		updateSeekBar();
	}

	/**
	 * After returning from the stopped state, an expandable playlist is refreshed from the
	 * manager's last status. EXPANDED expands again, SAVED reloads with a one-day max age, and any
	 * other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio271977_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else {
				if (status == PlaylistStatus.SAVED) {
					loadPlaylist(24 * 60 * 60 * 1000);
				}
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
	 * The scroll offset is read from the live dialog only while it shows; otherwise the key is
	 * left out and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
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
	 * Saves the playlist unless the manager is already saving or expanding, cancels the cache
	 * pass, unbinds and unregisters the receivers. The title view and seek bar references are
	 * dropped so they are looked up again after restart, which lets updateSeekBar refresh the
	 * title.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audio271977_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistFile();
			}
		}

		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}

		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshItem();
	}

	/**
	 * Stops the blinker and cancels any track info fetch; the service reference is dropped last.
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
		trackInfoItem = null;

		audioService = null;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores, in this activity's private preferences, the first fully visible row (0 when none)
	 * plus the playlist's playback state name and current index; setupAdapter scrolls back to the
	 * stored row. commit writes synchronously on the calling thread.
	 */
	private void savePreferences() {
		if (layoutManager != null) {
			int index = 0;

			index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) index = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePreferences();
		retainingInstance = false;
	}

	/**
	 * Selects the track, then starts it through the service with auto-play off and the index in
	 * the intent. The item is looked up through the adapter, so nothing plays before setupAdapter
	 * has run or when the index has no item. If the service is not bound yet, the same intent is
	 * used to bind it.
	 */
	private void playTrack(int index) {
		Intent intent;

		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null ? adapter.getItem(index) : null);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev662530.app754365.extra.TRACK_INDEX", index);
			startService(intent);

			// Forces updateSeekBar to look the title view up again and refresh the title from the
			// service.
			trackTitleView = null;

			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Prepares the managed dialogs each time they show. In the info dialog, each section appears
	 * only when its text is non-empty. For the progress dialog, preparing it is what starts the
	 * fetch: live items use the metadata task, assets are opened from the app's assets, and
	 * anything else uses the file metadata task.
	 */
	@Override
	protected void onPrepareDialog(final int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView textView;
		ScrollView scroller;
		if (id == 2) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}

					View heading;
					View line;

					heading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// The saved offset is applied in a post, so it runs after the new text
							// has been laid out.
							scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scroller != null) {
								final ScrollView fscroller = scroller;
								fscroller.post(new Runnable() {
									@Override
									public void run() {
										fscroller.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == 3) {
			if (trackInfoItem != null) {
				// A live uri equal to lastBadHtml skips the network fetch and shows the title-only
				// dialog at once.
				if (trackInfoItem.type.isLive()) {
					if (isNewHtml(trackInfoItem.uri)) {
						final AudioItem item = trackInfoItem;
						trackInfoItem = item;
						MetadataFetchTask metadataTask =
								new MetadataFetchTask(
										new AudioTrackListener(item, this));
						// Stored before execute so that cancelling the progress dialog can stop
						// the task.
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[]{item.uri});
					} else {
						showTrackInfo(trackInfoItem, TrackInfo2.empty());
					}
				} else {
					final AudioItem item = trackInfoItem;
					trackInfoItem = item;
					TrackInfoListener onAudioInfoLoadedListener =
							new AudioInfoLoadedCallback(item, this);
					if (item.isAsset()) {
						AssetInfoTask assetTask =
								new AssetInfoTask(onAudioInfoLoadedListener);
						trackInfoTask = assetTask;
						try {
							String url = item.uri;
							String pathName;
							String folder = playlist != null ? playlist.folder : null;

							// Assets sit under the playlist's folder when it has one: folder
							// "audio" and uri "a.mp3" give "audio/a.mp3".
							if (folder != null && !"".equals(folder)) {
								pathName = folder + "/" + url;
							} else {
								pathName = url;
							}
							AssetFileDescriptor afd = getAssets().openFd(pathName);
							assetTask.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, TrackInfo2.empty());
									}
								});
							}
						}
					} else {
						FileMetadataTask urlTask =
								new FileMetadataTask(onAudioInfoLoadedListener);
						trackInfoTask = urlTask;
						urlTask.execute(new String[]{item.uri});
					}
				}
			} else if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * The playlist travels to the manager through its static setter, not the intent, and is set
	 * before startService; only the file name goes into the intent.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.mivorio.dev662530.app754365.Audio271977.PlaylistManager.action.SAVE", null, this, Audio271977_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", "Audio271977_playlist.json");
		Audio271977_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the row
	 * stored by savePreferences.
	 */
	private void setupAdapter() {
		// specify an adapter
		SharedPreferences prefs;
		int index;

		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(
						new PlaylistAdapter(
								this,
								this,
								this,
								playlist,
								R.layout.audio_list_row_audio271977
						)
				);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				index = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}

			// A pending sync starts track 0 only when the service is stopped, or paused on a
			// different playlist, so a list paused on this same playlist stays paused.
			if (pendingSync &&
					playlist != null && audioService != null) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					// Start this playlist if the service is stopped or paused on another one.
					playTrack(0);
				}
				pendingSync = false;
			}
		}
	}

	// Hands the playlist to the service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service's list differs from this one yet isSamePlaylist reports it as the same
		// playlist, the service's current track is carried over. Its index is kept if it still
		// points at the current item; otherwise the item is searched by identity, then by uri.
		// Example: index -1 and a current item whose uri sits at row 2 of newPlaylist make row 2
		// current. A genuinely different service playlist returns early and keeps its own.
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
				// The service's playback state is copied whenever the service has a playlist, so
				// row highlighting matches it.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * False without a cache service or with an empty uri; otherwise checks whether the file at the
	 * path the cache service reports exists.
	 */
	private boolean cacheFileExists(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Negative indexes are ignored.
	 */
	@Override
	public final void onTrackClick(int index) {
		if (index >= 0) {
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * The menu item id carries the track index and the group id names the action, which is how
	 * onContextItemSelected recovers both. The ringtone entry also needs telephony, and an empty
	 * slot gets a generic header and no info entry.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item =
					playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (canSetRingtone && hasTelephony()) {
				menu.add(1, index, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (canSetNotification) {
				menu.add(2, index, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (canSetAlarm) {
				menu.add(3, index, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (canShare) {
				menu.add(4, index, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dispatches on the group id set in onCreateTrackContextMenu and reads the track index from
	 * the item id; an id of -1 or an unknown group goes to the superclass. Every known group
	 * reports handled even when its action was skipped.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position;
		boolean handled = false;
		boolean refresh;

		position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
				// Opening the progress dialog is what starts the fetch, in onPrepareDialog, so
				// trackInfoItem must be set first.
				case 6:
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null) {
							trackItem.type.isLive();
							trackInfoItem = trackItem;
							showDialog(3);
						}
					}
					handled = true;
					break;
				// Changing a system sound needs the write-settings permission first, then storage
				// write permission; each step resumes from the saved request code and position.
				case 1:
					if (canSetRingtone) {
						if (canWriteSettings()) {
							requestRingtonePermission(1, position);
						} else {
							requestWriteSettings(1, position);
						}
					}
					handled = true;
					break;

				case 2:
					if (canSetNotification) {
						if (canWriteSettings()) {
							requestRingtonePermission(2, position);
						} else {
							requestWriteSettings(2, position);
						}
					}
					handled = true;
					break;

				case 3:
					if (canSetAlarm) {
						if (canWriteSettings()) {
							requestRingtonePermission(3, position);
						} else {
							requestWriteSettings(3, position);
						}
					}
					handled = true;
					break;

				// Shares plain text built by describeItem, falling back to the activity name when
				// it is empty; a missing item or playlist shows a toast and nothing is sent.
				case 4:
					Intent shareIntent = null;
					if (canShare) {
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String shareSubject = describeItem(audioItem);
								if (shareSubject.length() == 0) {
									shareSubject = getString(R.string.listening_to,
											ActivityIdResolver.resolve(this, activityId));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareSubject);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
					handled = true;
					break;

				case 14:
				case 15:
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;

				// Downloads with autoplay through the cache service when it is connected,
				// otherwise through a DOWNLOAD intent carrying the uri and the autoplay flag; live
				// and non-downloadable items are skipped. Group 12 does the same without autoplay.
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true);
							} else {
								Intent intent = new Intent("com.mivorio.dev662530.app754365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev662530.app754365.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev662530.app754365.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					handled = true;
					break;

				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, false);
							} else {
								Intent intent = new Intent("com.mivorio.dev662530.app754365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev662530.app754365.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev662530.app754365.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					handled = true;
					break;

				// Cancelling needs the connected cache service; there is no intent route here.
				case 13:
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					handled = true;
					break;

				// Pause, stop and rewind apply only when the chosen row is the current one of the
				// playlist the service is playing.
				case 16:
					if (audioService != null && playlist != null) {
						boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean isCurrent = isPlaying && playlist.isCurrentIndex(position);
						if (isCurrent) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					handled = true;
					break;

				case 17:
					if (audioService != null && playlist != null) {
						boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean isCurrent = isPlaying && playlist.isCurrentIndex(position);
						if (isCurrent) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					handled = true;
					break;

				// Rewind seeks the current track to 0 and resets its cached progress. A row that
				// is not current only has its cached progress reset, and the list is redrawn when
				// anything changed.
				case 18:
					if (audioService != null && playlist != null) {
						refresh = false;
						boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean isCurrent = isPlaying && playlist.isCurrentIndex(position);
						if (isCurrent) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(position), 0);
							}
							refresh = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
							refresh = true;
						}

						if (refresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;

				// Deletes the cached file through the cache service, or through a DELETE intent
				// when the service is not connected.
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem.uri);
							} else {
								Intent intent = new Intent(
										"com.mivorio.dev662530.app754365.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev662530.app754365.extra.FROM_URI",
										audioItem.uri);
								startService(intent);
							}
						}
					}
					handled = true;
					break;

				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Share stays only when showShareAction is set, and refresh only while needRefreshAction
	 * holds; a spinner requested before the menu existed is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item;

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			item = menu.findItem(R.id.share);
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
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshItem();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		RepeatMode repeatMode;
		MenuItem item;
		SubMenu subMenu;
		int pos;

		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				pos = (getShuffleMode() == ShuffleMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = subMenu.findItem(pos);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						pos = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						pos = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						pos = R.id.repeat_mode_all;
						break;
					default:
						pos = R.id.repeat_mode_off;
						break;
				}
				item = subMenu.findItem(pos);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Refresh saves the scroll row and expands the playlist again. Share prefers the service's
	 * now-playing text plus the uri of a remote item, then describeItem for this playlist's
	 * current item, and finally the activity name. The shuffle entries leave handled false, so the
	 * superclass also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		int id = item.getItemId();
		if (id == R.id.refresh) {
			savePreferences();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
		} else if (id == R.id.share) {
			String shareText = "";
			if (audioService != null && audioService.hasTrack()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 &&
						!nowPlaying.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (currentItem.isRemote()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.uri;
					}
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = describeItem(playlist.getCurrentItem());
				}
			}
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to,
						ActivityIdResolver.resolve(this, activityId));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
			handled = true;
		} else if (id == R.id.shuffle_mode_on) {
			setShuffleMode(ShuffleMode.SHUFFLE, null);
		} else if (id == R.id.shuffle_mode_off) {
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
		} else if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * True only when the service exists and isSamePlaylist matches this activity's list; most UI
	 * updates check it first.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return ((audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist())));
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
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
	 * Before API 23 the write-settings permission is granted at install, so true is returned; from
	 * API 23 on, the user must allow it in system settings.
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
	 * Saves the request, then offers to open the system write-settings screen for this package.
	 * The result comes back to onActivityResult under request code 50, and declining clears the
	 * pending request.
	 */
	private void requestWriteSettings(final int requestCode, final int position) {
		pendingRequestCode = requestCode;
		pendingPosition = position;
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						Intent intent;
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								intent = new Intent(
										"android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.mivorio.dev662530.app754365"));
								startActivityForResult(intent, 50);
								break;

							default:
								pendingRequestCode = -1;
								pendingPosition = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingPosition = -1;
					}
				}
		);
	}

	/**
	 * A missing TelephonyManager counts as telephony present; otherwise PHONE_TYPE_NONE, as on
	 * devices without a phone radio, counts as absent.
	 */
	private boolean hasTelephony() {
		boolean result;
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null) {
			result = true;
		} else {
			result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return result;
	}

	/**
	 * One Toast is reused, so rapid mode changes replace its text instead of queueing toasts;
	 * empty text shows nothing.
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

	/**
	 * True for any non-null uri that differs from the last one recorded as failed.
	 */
	private boolean isNewHtml(String html) {
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * Reads the stored mode, defaulting to OFF; valueOf throws if the stored text is not a
	 * RepeatMode name. The playlist, then the service, then OFF are consulted only when no
	 * preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs;
		RepeatMode repeatMode = null;
		prefs = getSharedPreferences("com.mivorio.dev662530.app754365.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE",
							RepeatMode.OFF.name()));
		}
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

	/**
	 * Same lookup as getRepeatMode, but for the "PLAYLIST_MODE" key and defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs;
		ShuffleMode shuffleMode = null;
		prefs = getSharedPreferences("com.mivorio.dev662530.app754365.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			shuffleMode = ShuffleMode.valueOf(
					prefs.getString("PLAYLIST_MODE",
							ShuffleMode.SEQUENTIAL.name()));

		}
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
	 * A color of -1 takes the active color from the toolbar theme's text color and keeps the
	 * previous one when the theme attribute is missing. inactiveColor is the theme's secondary
	 * text color derived from it, or equals activeColor without a theme. Transport buttons and
	 * labels get activeColor; the shuffle and repeat indicators get inactiveColor.
	 */
	private void setColors(final int color) {
		// Without an explicit color, take the control color from the toolbar theme.
		int toolbarTheme;
		if (color == -1) {
			toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			activeColor = color;
		}
		inactiveColor = activeColor;
		toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
		}

		ImageView imageView;

		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView;
		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(activeColor);
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(activeColor);

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) textView.setTextColor(activeColor);
	}

	/**
	 * A playing state counts only when the service plays this playlist, so playback of another
	 * playlist leaves the play button visible; exactly one of play and pause is shown.
	 */
	private void updateControls(boolean playing) {
		if (playing && isPlayingCurrentPlaylist()) {
			playing = true;
		} else {
			playing = false;
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Stops only once the time view exists, and leaves it visible so the time never stays hidden.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so it can still be saved and restored.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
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

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}


	/**
	 * Off uses the shuffle icon in inactiveColor; SHUFFLE only switches the tint to activeColor
	 * and keeps the current icon.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageButton button;
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button == null) return;
		switch (shuffleMode) {
			case SEQUENTIAL:
				button.setImageDrawable(
						getResources().getDrawable(
								R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				button.setImageDrawable(
						getResources().getDrawable(
								R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	/**
	 * Updates this playlist first, then the service's. Switching to SHUFFLE reshuffles this list,
	 * while the service list is reshuffled only when there is no local list or hasSameOrder
	 * reports an order different from it. The choice is stored under "PLAYLIST_MODE" for
	 * getShuffleMode, and a toast appears only for a non-empty message.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String successMessage) {
		SharedPreferences prefs;

		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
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
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				if (playlist == null) {
					servicePlaylist.shuffle();
				} else {
					if (!servicePlaylist.hasSameOrder(playlist)) {
						servicePlaylist.shuffle();
					}
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		prefs = getSharedPreferences("com.mivorio.dev662530.app754365.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (successMessage != null && successMessage.length() > 0) {
			showToast(successMessage);
		}
	}

	/**
	 * OFF and unknown modes show the plain repeat icon in inactiveColor; ONE_TRACK shows the
	 * repeat-one icon and ALL_TRACKS the plain icon, both ending in activeColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView;

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView == null) return;
		switch (repeatMode) {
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

	/**
	 * Pushes the mode to the service and to this playlist, redraws the indicator, and stores the
	 * mode under "REPEAT_MODE" for getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String successMessage) {
		SharedPreferences prefs;

		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		prefs = getSharedPreferences("com.mivorio.dev662530.app754365.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (successMessage != null && successMessage.length() > 0) {
			showToast(successMessage);
		}
	}

	/**
	 * Looks the seek bar up on each call, since onStop drops it. The bar is enabled only while the
	 * service plays this playlist: its max is the track duration, the labels show position and
	 * duration (0:00 for -1), and polling starts while playing. Only user drags seek, and only
	 * while this playlist plays.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onProgressChanged(SeekBar seekBar, int i, boolean changedByUser) {
								if (changedByUser) {
									if (audioService != null) {
										if (isPlayingCurrentPlaylist()) {
											audioService.seekTo(i);
										}
										setCurrentTime(TimeFormatter.format(i));
									}
								}
							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {
							}

							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {
							}
						}
				);
				// The play and pause buttons follow the service state each time the bar is
				// refreshed.
				updateControls(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The manager needs an empty playlist shell with this screen's key and modes before it starts,
	 * and the four resource array ids tell it how to fill that shell. SAVE_AFTER_EXPANDING makes
	 * it save the result, and PLAYLIST_EXPANDED comes back to the receiver; the spinner shows
	 * until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev662530.app754365.Audio271977.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio271977_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio271977/playlist_754365_662530_271977";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = this.getClass().getName();
		Audio271977_PlaylistManager.setPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio271977_track_files);
		intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio271977_track_titles);
		intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio271977_track_descriptions);
		intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio271977_track_types);
		intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", "Audio271977_playlist.json");
		intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshItem();
	}

	/**
	 * Dialog 2 is the track info view, rebuilt from the stored fields; either way of dismissing it
	 * clears showingTrackInfo, so it is not reopened after recreation. Dialog 3 is the
	 * indeterminate progress dialog, whose cancel stops the running fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		android.support.v7.app.AlertDialog.Builder builder;
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setIcon(android.R.drawable.ic_dialog_info);
				builder.setView(trackInfoView);
				builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int i) {
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				});
				return builder.create();

			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// removeDialog, which discards the dialog so it is built anew next time,
						// runs only when a task was actually stopped.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;

			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Needs mounted external storage and a valid track. Live streams are refused, and so are
	 * ringtones on devices without telephony; otherwise SetRingtoneService receives the item, the
	 * playlist folder and the type.
	 */
	private void setRingtone(int position, int ringtoneType) {
		AudioItem audioItem;
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				} else {
					audioItem = null;
				}
				if (audioItem != null) {
					if (audioItem.type.isLive()) {
						// disallow setting live streams
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						// disallow setting ringtone on devices without telephony (i.e., wifi-only
						// tablets).
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev662530.app754365.SetRingtoneService.AUDIO_ITEM",
								audioItem);
						intent.putExtra("com.mivorio.dev662530.app754365.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev662530.app754365.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise it remembers the
	 * request so onCreateOptionsMenu can start it later.
	 */
	private void showRefreshItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Collapses the action view if present and always drops a remembered request.
	 */
	private void hideRefreshItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}
}
