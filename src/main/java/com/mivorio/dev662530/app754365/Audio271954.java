/*
 * Runs one audio playlist screen: it shows the tracks in a list, drives a bound AudioService, and
 * offers per-track actions (ringtone, notification or alarm sound, share, track info, cache
 * download and reset). onCreate either builds the playlist straight from resource arrays or asks
 * Audio271954_PlaylistManager to load or expand it, and the result comes back as a broadcast to
 * PlaylistManagerReceiver. onStart binds the audio service and registers three receivers, and
 * onStop saves the playlist, unbinds and unregisters them. The serviceConnection callback
 * reconciles the activity's playlist with the service's. Shuffle and repeat modes persist in a
 * shared preferences file, while list scroll and track-info dialog state survive through
 * preferences and the saved-instance bundle.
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

public class Audio271954 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.PlaylistContextMenuListener {
	private static boolean sAutoStart = true;

	/**
	 * Static, so every instance of this screen shares one helper; isParentReachable asks it
	 * whether the "material" parent can be reached.
	 */
	private static MivorioActivity.ActivityHelper themeChecker = new MivorioActivity.ActivityHelper();

	/**
	 * Last non -1 background colour from onToolbarSwatchReady, painted behind the music controls.
	 */
	private int toolbarColor;
	/**
	 * Mirrors the text last passed to setTrackTitle, even when the view was missing; saved as
	 * "StatusText" and compared against the no_track string to decide whether to blank the title.
	 */
	private String statusText;
	/**
	 * Obtained in onServiceConnected and set to null in onDestroy; almost every method checks it
	 * for null, because clicks and broadcasts can arrive before the bind completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Set and cleared only by the cacheConnection callbacks; cacheService stays null until that
	 * connection reports in, and the context-menu cache actions then fall back to service intents.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Cancelled and dropped in onStop so a sync cannot touch the list after the screen stops.
	 */
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * Track-info dialog state: showTrackInfo fills these fields, onPrepareDialog reads them for
	 * dialog 2, and onSaveInstanceState and onCreate carry them across recreation under matching
	 * keys.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; set before showDialog(3) so onPrepareDialog knows what to
	 * fetch, saved as "GettingTrackInfo", and cleared once the fetch ends or is cancelled.
	 */
	AudioItem pendingTrack;
	/**
	 * The running info fetch, kept so cancelling the progress dialog or destroying the activity
	 * can cancel it.
	 */
	TrackInfoTask infoTask;
	/**
	 * Compared with a stream URI by hasNewStatus; when they are equal, onPrepareDialog skips the
	 * live-stream fetch and shows empty info. It is saved and restored under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays say the playlist must be expanded by the manager service; it
	 * decides whether onStop saves the playlist and whether onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next refreshPlaylistView or service connection starts track 0 and then resets
	 * it to false.
	 */
	private boolean resumeAfterRefresh;
	/**
	 * Set by onRetainCustomNonConfigurationInstance and reset in each onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item, non-null only while the options menu keeps it (needRefreshAction true).
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a showRefreshAction call made before the menu existed, so onCreateOptionsMenu can
	 * replay it.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; set whenever the playlist is found to be
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog is up; the dialog's OK and cancel handlers clear it, and
	 * onCreate uses it to force a zero max age on reload.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheBinding pendingLoad;
	/**
	 * View references are looked up lazily with findViewById; onStop drops seekBar and
	 * trackTitleView so they are found again after restart.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Passed to ActivityIdResolver to build share text when no track text is available.
	 */
	int fallbackId = -1;
	/**
	 * Menu group (1 ringtone, 2 notification, 3 alarm) of a ringtone save waiting on a permission;
	 * -1 means none is waiting.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Holds the playlist track index for the waiting save, not a RingtoneManager type; -1 means
	 * none.
	 */
	private int pendingRingtoneType = -1;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Partly transparent white until applyThemeColors resolves a real colour; themeColor tints
	 * active controls and accentColor tints idle indicators.
	 */
	private int themeColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;
	/**
	 * serviceBound is true only between onServiceConnected and unbind or disconnect;
	 * serviceBinding marks a bind already requested, so onStart and playTrackAt do not bind twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags decide both whether onCreateTrackContextMenu adds each entry and whether
	 * onContextItemSelected acts on it.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;
	private boolean shareMenuVisible = false;
	/**
	 * Current blink phase of the time label; flipped by the blinkHelper runnable.
	 */
	private boolean blinkOn = false;
	/**
	 * Bound to the thread that constructs the activity; used to post dialog work from task
	 * callbacks.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Reconciles the activity and service playlists once the bind completes, then brings the
	 * controls up to date.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder exposes the service through its serviceRef reference.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			// A service found paused on connect starts the time label blinking right away.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			// Three outcomes: the service holds a non-empty playlist that isSamePlaylist reports
			// as ours, so the activity adopts the service's object (keeping its position and
			// state) and the adapter shows it; the service holds none or an empty one, so it gets
			// ours; or it holds a different non-empty playlist, which is left playing untouched.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// A refresh that arrived before the bind asked to resume, so playback of track 0
				// starts now that a service exists.
				if (resumeAfterRefresh) {
					playTrackAt(0);
					resumeAfterRefresh = false;
				}
			}
			// Indicators are drawn from the saved preferences, not from the service.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Holds the cache service once bound and asks it to read the screen's cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			cacheService.requestCache("Audio271954_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// A pending load has no target once the cache service is gone.
			pendingLoad = null;
		}
	};

	// Toggles the current time label on and off while playback is paused.
	private Blinker blinkHelper = new Blinker(new Runnable() {
		@Override
		public final void run() {
			// blinkOn false hides the label and then sets blinkOn true; the next run shows it and
			// sets blinkOn back to false, so each run toggles visibility.
			boolean blinked = true;

			if (timeCurrentView != null) {
				if (blinkOn) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				if (blinkOn) {
					blinked = false;
				}
				blinkOn = blinked;
			}
		}
	});

	/**
	 * Polls the service once a second and reposts itself only while the service reports playing,
	 * so updates stop by themselves on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			int position;

			if (audioService != null) {
				if (seekBar != null) {
					position = audioService.getPosition();
					// A position of -1 is passed to the bar as is and the label shows "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeCurrent("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds share text: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)"; a
	 * remote item adds a space and its URI. With no title the URI alone is used, and the result is
	 * always wrapped in the listening_to string, even for empty text.
	 */
	private String formatNowPlaying(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				text = title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist;
				boolean hasAlbum;
				boolean hasYear;
				if (artist != null && artist.length() > 0) {
					hasArtist = true;
				} else {
					hasArtist = false;
				}
				if (album != null && album.length() > 0) {
					hasAlbum = true;
				} else {
					hasAlbum = false;
				}
				if (year != null && year.length() > 0) {
					hasYear = true;
				} else {
					hasYear = false;
				}
				if (hasArtist || hasAlbum || hasYear) {
					text = (new StringBuilder(String.valueOf(text))).append(" (").toString();
					if (hasArtist) {
						text = (new StringBuilder(String.valueOf(text))).append(artist).toString();
						if (hasAlbum) {
							text = (new StringBuilder(String.valueOf(text))).append(", ").append(album).toString();
						}
						if (hasYear) {
							text = (new StringBuilder(String.valueOf(text))).append(", ").append(year).toString();
						}
					} else
					if (hasAlbum) {
						text = (new StringBuilder(String.valueOf(text))).append(album).toString();
						if (hasYear) {
							text = (new StringBuilder(String.valueOf(text))).append(", ").append(year).toString();
						}
					} else
					if (hasYear) {
						text = (new StringBuilder(String.valueOf(text))).append(year).toString();
					}
					text = (new StringBuilder(String.valueOf(text))).append(")").toString();
				}
				// The URI is appended only in the titled branch; the untitled branch already uses
				// the URI as the whole text.
				if (item.isRemote()) {
					if (text.length() > 0) {
						text = (new StringBuilder(String.valueOf(text))).append(" ").toString();
					}
					text = (new StringBuilder(String.valueOf(text))).append(item.uri).toString();
				}
			} else
			if (item.uri != null && item.uri.length() > 0) {
				text = item.uri;
			}
		}
		return getString(R.string.listening_to, text);
	}

	private void saveRingtoneWithPermission(int requestCode, int trackIndex) {
		// requestCode is the menu group (1 ringtone, 2 notification, 3 alarm) and doubles as the
		// permission request code. trackIndex is the playlist index of the chosen track. Both are
		// kept so onRequestPermissionsResult and onActivityResult can finish the job. -1 in both
		// means nothing is pending.
		pendingRequestCode = requestCode;
		pendingRingtoneType = trackIndex;
		// Without storage permission the result arrives in onRequestPermissionsResult under the
		// same request code; with it, the save runs at once.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				// The rationale dialog stands between the user and the system prompt; its positive
				// button reuses the stored request code.
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// Any answer other than positive drops the pending request.
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio271954.this, new String[] {
										"android.permission.WRITE_EXTERNAL_STORAGE"
								}, pendingRequestCode);
								break;

							default:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}

				}, new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}

				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] {
						"android.permission.WRITE_EXTERNAL_STORAGE"
				}, requestCode);
			}
		} else {
			// The request code selects the RingtoneManager type; any other code does nothing but
			// still clears the pending request.
			switch (requestCode) {
				case 1:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in the
	 * MAX_AGE_MILLISECS extra; the outcome arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED,
	 * which triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev662530.app754365.Audio271954.PlaylistManager.action.LOAD", null, this, Audio271954_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", "Audio271954_playlist.json");
		intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Receives a fetch result, clears the fetch state, and on the handler's thread replaces the
	 * progress dialog with the info dialog. Title "Radio X" and song title "Tune" become "Radio
	 * X", a blank line, then "Tune". Null or empty info gives just the title and no listener
	 * section.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
		infoTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public final void run() {
					String newline = System.getProperty("line.separator");
					removeDialog(3);
					// TrackInfo2.empty() is compared by reference, so only that exact object
					// counts as no info.
					if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
						if (trackInfo.getSongTitle().length() > 0) {
							trackInfoTitle = (new StringBuilder(String.valueOf(audioItem.title))).append(newline).append(newline).append(trackInfo.getSongTitle()).toString();
						} else {
							trackInfoTitle = audioItem.title;
						}
						// Builds the stream section line by line: online or offline, then current
						// and unique listeners, peak, maximum and bitrate.
						trackInfoShoutcast = (new StringBuilder(String.valueOf(trackInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)))).append(newline).append(getString(R.string.metadata_current_listeners, new Object[] {
								Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)
						})).append(newline).append(getString(R.string.metadata_peak_listeners, new Object[] {
								Integer.valueOf(trackInfo.peakListeners)
						})).append(newline).append(getString(R.string.metadata_max_listeners, new Object[] {
								Integer.valueOf(trackInfo.maxListeners)
						})).append(newline).append(getString(R.string.metadata_bitrate, new Object[] {
								Integer.valueOf(trackInfo.bitrate)
						})).toString();
					} else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always blanked, so onPrepareDialog hides those
					// rows; only title, stream section and description can show.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewStatus(audioItem.uri);
				}

			});
		}
	}

	/**
	 * SEQUENTIAL and unknown modes reset the shuffle icon with the idle accent tint; SHUFFLE only
	 * switches the tint to the theme colour and keeps the current icon.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffleButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the activity playlist, the service playlist and the indicator, then
	 * saves it as PLAYLIST_MODE in the preferences that getShuffleMode reads.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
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
			// The service copy is reshuffled only when there is no activity playlist or
			// hasSameOrder reports that the two orders differ.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev662530.app754365.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so getShuffleMode sees the new value at once.
				editor.commit();
			}
		}
		// Menu paths pass null and so change the mode silently; the indicator button passes a
		// message to toast.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF and unknown modes show the plain repeat icon in accent; ONE_TRACK shows the repeat-one
	 * icon and ALL_TRACKS the plain icon, both in theme colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (mode) {
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					// This second setColorFilter replaces the one before it, so the theme colour
					// is what shows.
					repeatButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushes the mode to the service and the activity playlist, redraws the indicator and saves it
	 * as REPEAT_MODE for getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev662530.app754365.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Both buttons share one click listener, so callers switch on which button was pressed; back
	 * or an outside touch goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Exactly one of play and pause is visible: pause only when playing is true and the service
	 * holds this playlist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause;
		if (playing && isPlayingThisPlaylist()) {
			showPause = true;
		} else {
			showPause = false;
		}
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

	/**
	 * False without a bound cache service or a non-empty URL; otherwise asks the service for the
	 * file path and checks that the file exists.
	 */
	private boolean cachedFileExists(String url) {
		return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getFilePath(url)).exists();
	}

	/** The fetch is over: the next track info request starts afresh. */
	void finishLoadingTrackInfo() {
		infoTask = null;
		pendingTrack = null;
	}

	/** The track info dialog opens at its top with the new fields. */
	void setupTrackInfoCaption() {
		trackInfoScrollY = 0;
	}

	/** This screen's track info dialog has no image, so there is nothing to hide. */
	void hideImageView() {
	}

	/**
	 * A null URI counts as not new, so a live item without a URI skips the fetch and shows empty
	 * info.
	 */
	private boolean hasNewStatus(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Stores the pending save, then on OK opens the system write-settings screen for this package
	 * with request code 50; onActivityResult picks up the result and retries the save.
	 */
	private void requestSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;

					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.mivorio.dev662530.app754365"));
						startActivityForResult(intent, 50);
						break;

					default:
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;
				}
			}

		}, new DialogInterface.OnCancelListener() {

			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}

		});
	}

	// Hands a freshly loaded playlist to the service, keeping the service's current track selected.
	private void adoptPlaylist(Playlist newPlaylist) {
		// When the service already has a playlist that does not match the activity's but is the
		// same playlist, it keeps the service's current track: it uses the service's index if that
		// still points at the playing item, otherwise it searches the new list by item and then by
		// URI. A different playlist makes it return without handing anything over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.validate();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// Example: the service index is 4 but item 4 is no longer the playing item, so
					// the new list is searched; a match at 2 makes 2 the current index.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Carries the service's playback state into the new playlist before the service
				// receives it.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
	 * it.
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
	 * A colour of -1 means resolve the text colour from the toolbar theme; any other value is used
	 * as the theme colour. Because opaque white is also -1, a white content colour is resolved
	 * from the theme as well. The accent is derived from the toolbar theme's secondary text
	 * colour, or equals the theme colour when the theme attribute is absent.
	 */
	private void applyThemeColors(int color) {
		android.graphics.PorterDuff.Mode mode;
		TextView label;
		int themeResId;
		ImageView button;
		if (color == -1) {
			themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		} else {
			themeColor = color;
		}
		accentColor = themeColor;
		themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), themeColor);
		}
		button = (ImageView) findViewById(R.id.play);
		if (button != null) {
			color = themeColor;
			mode = android.graphics.PorterDuff.Mode.SRC_IN;
			button.setColorFilter(color, mode);
		}
		button = (ImageView) findViewById(R.id.pause);
		if (button != null) {
			color = themeColor;
			mode = android.graphics.PorterDuff.Mode.SRC_IN;
			button.setColorFilter(color, mode);
		}
		label = (TextView) findViewById(R.id.track_title);
		if (label != null) {
			color = themeColor;
			label.setTextColor(color);
		}
		label = (TextView) findViewById(R.id.time_current);
		if (label != null) {
			color = themeColor;
			label.setTextColor(color);
		}
		button = (ImageView) findViewById(R.id.prev);
		if (button != null) {
			color = themeColor;
			mode = android.graphics.PorterDuff.Mode.SRC_IN;
			button.setColorFilter(color, mode);
		}
		button = (ImageView) findViewById(R.id.next);
		if (button != null) {
			color = themeColor;
			mode = android.graphics.PorterDuff.Mode.SRC_IN;
			button.setColorFilter(color, mode);
		}
		// Indicators get the accent here, but updateShuffleIndicator and updateRepeatIndicator
		// retint them by mode afterwards.
		button = (ImageView) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			color = accentColor;
			mode = android.graphics.PorterDuff.Mode.SRC_IN;
			button.setColorFilter(color, mode);
		}
		button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null) {
			color = accentColor;
			mode = android.graphics.PorterDuff.Mode.SRC_IN;
			button.setColorFilter(color, mode);
		}
		label = (TextView) findViewById(R.id.time_total);
		if (label != null) {
			color = themeColor;
			label.setTextColor(color);
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist, an item at the index, not a live
	 * stream, and a cellular radio for ringtones. Each failure shows a toast; otherwise
	 * SetRingtoneService is started with the item, folder and type. A cleared index of -1 lands in
	 * the no-item toast.
	 */
	private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
		if (!"mounted".equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {
					getRingtoneTypeName(ringtoneType)
			}), Toast.LENGTH_LONG).show();
		} else {
			AudioItem item = null;
			if (playlist != null) {
				AudioItem indexedItem;
				if (playlist.isValidIndex(trackIndex)) {
					indexedItem = playlist.getItem(trackIndex);
				} else {
					indexedItem = null;
				}
				item = indexedItem;
			}
			if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else
			if (item == null) {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			} else
			if (item.type.isLive()) {
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {
						getRingtoneTypeName(ringtoneType)
				}), Toast.LENGTH_LONG).show();
			} else
			if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			} else {
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev662530.app754365.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.mivorio.dev662530.app754365.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mivorio.dev662530.app754365.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			}
		}
	}

	/**
	 * Looks the label up only once and reuses it afterwards.
	 */
	private void setTimeTotal(String text) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(text);
		}
	}

	/**
	 * Moves the playlist to the index, then, if the adapter has that row and a service exists,
	 * hands the service the playlist and sends a play intent carrying TRACK_INDEX.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// Nothing happens unless the adapter has an item at index and the service is connected. The
		// playlist's current index has already moved, though.
		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev662530.app754365.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached title view makes refreshPlaybackUi call setTrackTitle with the
			// service's now-playing text.
			trackTitleView = null;
			// The play intent doubles as the bind intent when no bind exists yet; otherwise the
			// controls refresh at once.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	private void setTimeCurrent(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * "Audio" lower-cased plus "_event" gives "audio_event".
	 */
	private static String getAnalyticsEvent() {
		return (new StringBuilder(String.valueOf("Audio".toLowerCase()))).append("_event").toString();
	}

	/**
	 * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are valid. Any other type throws,
	 * including from the toast paths in setRingtoneFromItem.
	 */
	private String getRingtoneTypeName(int type) {
		String name;
		switch (type) {
			default:
				throw new IllegalArgumentException((new StringBuilder("Invalid type: ")).append(type).toString());

			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
		}
		return name;
	}

	/**
	 * statusText is updated even when the view is missing, so the text survives recreation through
	 * the bundle.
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
	 * Publishes a playlist shell with this screen's key, modes and class name through the
	 * manager's static current-playlist slot, then passes the four resource array ids and the JSON
	 * file name with SAVE_AFTER_EXPANDING. The refresh progress shows until a PLAYLIST_EXPANDED or
	 * ERROR_EXPANDING broadcast, or onStop, hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev662530.app754365.Audio271954.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio271954_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio271954/playlist_754365_662530_271954";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio271954_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILES_RES_ID", R.array.Audio271954_track_files);
		intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio271954_track_titles);
		intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio271954_track_descriptions);
		intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio271954_track_types);
		intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", "Audio271954_playlist.json");
		intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use and later only swaps its playlist, then scrolls to the
	 * listIndex that savePlaylistState stored.
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio271954));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			if (resumeAfterRefresh && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Reads as stopped, or paused on a different playlist; a service paused on this
				// playlist is left paused.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrackAt(0);
				}
				resumeAfterRefresh = false;
			}
		}
	}

	/**
	 * Reads REPEAT_MODE with OFF as default; valueOf throws on an unknown stored name. The
	 * playlist, the service and OFF are consulted only when preferences are null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode;
		SharedPreferences prefs;
		prefs = getSharedPreferences("com.mivorio.dev662530.app754365.AudioActivity", MODE_PRIVATE);
		mode = null;
		if (prefs != null) {
			String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(name);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else
			if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;

	}

	/**
	 * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev662530.app754365.AudioActivity", MODE_PRIVATE);
		Playlist.ShuffleMode mode = null;
		if (prefs != null) {
			String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(name);
		}
		if (mode != null) {
			return mode;
		}
		if (playlist != null) {
			return playlist.shuffleMode;
		}
		if (audioService != null) {
			return audioService.getShuffleMode();
		} else {
			return Playlist.ShuffleMode.SEQUENTIAL;
		}
	}

	/**
	 * Uses the activity's own getPreferences file, separate from the shared "AudioActivity" file
	 * that holds the modes.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible; 0 is stored so the restore scrolls to the top.
			if (position == -1) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				android.content.SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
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
	 * True whenever the service holds a playlist that isSamePlaylist reports as this one; playback
	 * state is not checked, so callers pair it with isPlaying where needed.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before API 23 no runtime write-settings grant exists, so writing is taken as allowed.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	/**
	 * Forces the label visible after stopping, so it is not left hidden mid-blink; with no label
	 * yet, the blinker is not stopped.
	 */
	private void stopBlinking() {
		if (blinkHelper != null && timeCurrentView != null) {
			blinkHelper.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * PHONE_TYPE_NONE means no voice radio; the ringtone entry is both offered and applied only
	 * when a radio is reported.
	 */
	private boolean hasCellularRadio() {
		TelephonyManager telephony = (TelephonyManager) getSystemService("phone");
		// A missing TelephonyManager counts as having a radio.
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Before the menu exists the request is only remembered; onCreateOptionsMenu replays it.
	 */
	private void showRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	/**
	 * Also cancels any remembered request.
	 */
	private void hideRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Resets the bar and label to zero; used when playback stops.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeCurrent("0:00");
	}

	/**
	 * The bar is re-found each call and enabled only when the service holds this playlist. It
	 * takes the duration as its maximum, shows position and total (or "0:00" for -1), starts
	 * progressUpdater while playing, and installs a seek listener.
	 */
	private void refreshPlaybackUi() {
		int duration;
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is set from the service only when no title view is cached, which
					// playTrackAt and onStop arrange by clearing it.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
					duration = audioService.getDuration();
					if (duration != -1) {
						setTimeTotal(TimeFormatter.format(duration));
					} else {
						setTimeTotal("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// A drag seeks only when the service holds this playlist, but the time
						// label follows the finger either way.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setTimeCurrent(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}

				});
				// With another playlist in the service, the bar is disabled and the buttons are
				// left as they are.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Publishes the playlist through the manager's static slot before starting the SAVE job, which
	 * reads it from there.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev662530.app754365.Audio271954.PlaylistManager.action.SAVE", null, this, Audio271954_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", "Audio271954_playlist.json");
		Audio271954_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking() {
		if (blinkHelper != null) {
			blinkHelper.start();
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Negative positions, such as a row without an adapter position, are ignored.
	 */
	@Override
	public final void onTrackClick(int position) {
		if (position >= 0) {
			playTrackAt(position);
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Builds the long-press menu: the group id encodes the action and the item id carries the row
	 * position, which onContextItemSelected reads back. Groups used are 6 info, 1 ringtone (only
	 * with a radio), 2 notification, 3 alarm and 4 share.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasCellularRadio()) {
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
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio271954_activity_title);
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
		// Parent class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the static helper shared by all instances.
		return themeChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Code 50 comes from requestSettingsPermission; once writing is allowed the stored save is
		// retried and may still ask for storage permission, otherwise the request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
					saveRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Routes the control buttons. Play, pause and stop send service intents; prev and next go to
	 * the service only when it holds this playlist, and otherwise move the local selection and
	 * redraw without playing. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back
	 * to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			Intent intent;
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// With no playlist the index sent is 0.
					intent.putExtra("com.mivorio.dev662530.app754365.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev662530.app754365.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			} else
			if (id == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else
			if (id == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else
			if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else
			if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else
			if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else
			if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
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

					default:
						break;
				}
			}
		}
	}

	/**
	 * The item id is the row position set in onCreateTrackContextMenu; -1 and unknown groups go to
	 * the superclass. Every handled group returns true even when nothing was done.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int index = menuItem.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(menuItem);
		}
		AudioItem item;
		switch (menuItem.getGroupId()) {
			case 1:
				// Write-settings permission is checked first; saveRingtoneWithPermission then
				// handles storage permission.
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						saveRingtoneWithPermission(1, index);
					} else {
						requestSettingsPermission(1, index);
					}
				}
				break;

			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						saveRingtoneWithPermission(2, index);
					} else {
						requestSettingsPermission(2, index);
					}
				}
				break;

			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						saveRingtoneWithPermission(3, index);
					} else {
						requestSettingsPermission(3, index);
					}
				}
				break;

			case 4:
				if (shareAllowed) {
					Intent intent;
					if (playlist != null) {
						item = playlist.getItem(index);
						if (item != null) {
							String text = formatNowPlaying(item);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, new Object[] {
										ActivityIdResolver.resolve(this, fallbackId)
								});
							}
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							intent = null;
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						intent = null;
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			case 6:
				if (playlist != null) {
					item = playlist.getItem(index);
					if (item != null) {
						item.type.isLive();
						// Showing dialog 3 makes onPrepareDialog start the fetch for this item.
						pendingTrack = item;
						showDialog(3);
					}
				}
				break;

			// Groups 11 and 12 download a downloadable, non-live item, with and without autoplay
			// respectively.
			case 11:
				if (playlist != null) {
					item = playlist.getItem(index);
					if (item != null && item.isDownloadable() && !item.type.isLive()) {
						if (cacheService != null) {
							cacheService.download(item.uri, false, true);
						} else {
							Intent intent = new Intent("com.mivorio.dev662530.app754365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev662530.app754365.extra.FROM_URI", item.uri);
							intent.putExtra("com.mivorio.dev662530.app754365.extra.AUTOPLAY", true);
							startService(intent);
						}
						getAnalyticsEvent();
						getActivityTitleForAnalytics();
					}
				}
				break;

			case 12:
				if (playlist != null) {
					item = playlist.getItem(index);
					if (item != null && item.isDownloadable() && !item.type.isLive()) {
						if (cacheService != null) {
							cacheService.download(item.uri, false, false);
						} else {
							Intent intent = new Intent("com.mivorio.dev662530.app754365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev662530.app754365.extra.FROM_URI", item.uri);
							intent.putExtra("com.mivorio.dev662530.app754365.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			case 13:
				if (playlist != null && cacheService != null) {
					item = playlist.getItem(index);
					if (item != null) {
						cacheService.cancelDownload(item.uri);
					}
				}
				break;

			case 14:
				playTrackAt(index);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;

			case 15:
				playTrackAt(index);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;

			case 16:
				if (audioService != null && playlist != null) {
					boolean isCurrentTrack;
					// A row counts as current only when the service holds this playlist and the
					// row is its current index; other rows do nothing for groups 16 to 18.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						isCurrentTrack = true;
					} else {
						isCurrentTrack = false;
					}
					if (isCurrentTrack) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case 17:
				if (audioService != null && playlist != null) {
					boolean isCurrentTrack;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						isCurrentTrack = true;
					} else {
						isCurrentTrack = false;
					}
					if (isCurrentTrack) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			// Resets a track's saved progress: the current track is also sought to 0, another
			// track only has its cache progress cleared when the cache service is bound; the list
			// redraws if anything was reset.
			case 18:
				boolean progressReset = false;
				if (audioService != null && playlist != null) {
					boolean isCurrentTrack;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						isCurrentTrack = true;
					} else {
						isCurrentTrack = false;
					}
					if (isCurrentTrack) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(index), 0);
						}
						progressReset = true;
					} else
					if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(index), 0);
						progressReset = true;
					}
					if (progressReset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:
				if (playlist != null) {
					item = playlist.getItem(index);
					if (item != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(item.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev662530.app754365.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev662530.app754365.extra.FROM_URI", item.uri);
							startService(intent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	/**
	 * Order matters: the controls stub is inflated before click listeners are wired, the recycler
	 * before any playlist is shown, and bundle state restored before deciding how to load.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		boolean trackInfoPending;
		setToolbarTitle(R.string.Audio271954_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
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
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (bundle != null) {
			showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			boolean wasShowing = showingTrackInfo;
			lastBadHtml = bundle.getString("LastBad7Html");
			pendingTrack = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			// A fetch is pending when an item was saved mid-fetch or the info dialog was showing.
			trackInfoPending = pendingTrack != null ? true : wasShowing;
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
			progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		resumeAfterRefresh = false;
		// If the manager is already loading or expanding, no new request is sent; that job's
		// broadcast reaches the receiver registered in onStart.
		if (!Audio271954_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio271954_track_types, R.array.Audio271954_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge;
				// The max age is 0 while a track-info dialog is open or its fetch is pending.
				// Otherwise it is 24 hours.
				if (showingTrackInfo || trackInfoPending) {
					maxAge = 0L;
				} else {
					maxAge = DateUtils.DAY_IN_MILLIS;
				}
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio271954/playlist_754365_662530_271954";
				// The four resource arrays supply files, titles, descriptions and track types for
				// the fixed playlist.
				Playlist.PlaylistExpander trackExpander = expander.withTracks(this, R.array.Audio271954_track_files, R.array.Audio271954_track_titles, R.array.Audio271954_track_descriptions, R.array.Audio271954_track_types);
				trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.className = getClass().getName();
				playlist = trackExpander.build();
				refreshPlaylistView();
			}
		} else {
			if (bundle == null) {
				// A chained assignment: both flags take the same value.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio271954_track_types, R.array.Audio271954_track_files);
			}
			if (Audio271954_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// The volume keys change music volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 shows track info in a view kept in trackInfoView for onPrepareDialog and
	 * onSaveInstanceState; OK and cancel clear showingTrackInfo. Dialog 3 is the fetch progress.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info).setView(trackInfoView).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						showingTrackInfo = false;
					}

				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}

				}).create();
				break;

			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						// Cancelling the progress dialog cancels the fetch and removes the dialog,
						// so the next showDialog(3) builds a fresh one.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingTrack = null;
							removeDialog(3);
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

	/**
	 * The share item is kept only when shareMenuVisible, and the refresh item only when
	 * needRefreshAction, in which case a deferred progress request is replayed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (blinkHelper != null) {
			blinkHelper.stop();
		}
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrack = null;
		audioService = null;
	}

	/**
	 * Refresh saves list state and re-expands. Share prefers the service's now-playing text, then
	 * adds the remote URI, and otherwise formats the activity playlist's current item. The repeat
	 * items act only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.repeat_mode_all:
				handled = false;
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				handled = false;
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				handled = false;
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.share:
				String shareText;
				String text = "";
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					// The no_track placeholder is not shared as a track name.
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, new Object[] {
								nowPlaying
						});
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (text.length() > 0) {
							text = (new StringBuilder(String.valueOf(text))).append(" ").toString();
						}
						text = (new StringBuilder(String.valueOf(text))).append(currentItem.uri).toString();
					}
				} else
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = formatNowPlaying(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					shareText = getString(R.string.listening_to, new Object[] {
							ActivityIdResolver.resolve(this, fallbackId)
					});
				} else {
					shareText = text;
				}
				Intent shareIntent = new Intent("android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra("android.intent.extra.TEXT", shareText);
				startActivity(shareIntent);
				handled = true;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// handled is false here, so the superclass also sees the shuffle items.
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves scroll position and playback state whenever the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		retainingInstance = false;
	}

	/**
	 * Dialog 2: fills the title and shows each of artist, album, year, stream section and
	 * description only when non-empty. Dialog 3: starts the fetch for pendingTrack, choosing the
	 * stream, asset or file task by type.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}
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
				View heading = trackInfoView.findViewById(R.id.album_heading);
				View line = trackInfoView.findViewById(R.id.album_line);
				TextView text = (TextView) trackInfoView.findViewById(R.id.album_text);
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
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new text is laid out.
							scrollView.post(new Runnable() {

								@Override
								public final void run() {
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
		} else
		if (id == 3) {
			final AudioItem theItem = pendingTrack;
			if (theItem != null) {
				if (theItem.type.isLive()) {
					// A live stream is fetched only when hasNewStatus allows it; otherwise empty
					// info is shown at once.
					if (hasNewStatus(theItem.uri)) {
						pendingTrack = theItem;
						MetadataFetchTask shoutcastTask = new MetadataFetchTask(new Audio271954_MetadataResultListener(this, theItem));
						infoTask = shoutcastTask;
						shoutcastTask.execute(new String[] {
								theItem.uri
						});
					} else {
						showTrackInfo(theItem, TrackInfo2.empty());
					}
				} else {
					pendingTrack = theItem;
					TrackInfoListener listener = new Audio271954_TrackInfoListener(this, theItem);
					if (theItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						infoTask = assetTask;
						try {
							String url = theItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Folder "audio" and URI "a.mp3" give "audio/a.mp3"; a null or empty
							// folder leaves "a.mp3".
							String path = folder != null && !"".equals(folder) ? (new StringBuilder(String.valueOf(folder))).append("/").append(url).toString() : url;
							assetTask.execute(new AssetFileDescriptor[] {
									getAssets().openFd(path)
							});
						}
						catch (IOException e) {
							// When the asset cannot be opened, the fetch state is cleared and the
							// dialog opens with the title only.
							e.printStackTrace();
							infoTask = null;
							pendingTrack = null;
							if (handler != null) {
								handler.post(new Runnable() {

									@Override
									public final void run() {
										showTrackInfo(theItem, null);
									}

								});
							}
						}
					} else {
						FileMetadataTask fileTask = new FileMetadataTask(listener);
						infoTask = fileTask;
						fileTask.execute(new String[] {
								theItem.uri
						});
					}
				}
			} else
			if (handler != null) {
				// Without a pending item there is nothing to fetch, so the progress dialog is
				// removed.
				handler.post(new Runnable() {

					@Override
					public final void run() {
						removeDialog(3);
					}

				});
			}
		}
	}

	/**
	 * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu submenu = shuffleItem.getSubMenu();
			if (submenu != null) {
				int checkedId;
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					checkedId = R.id.shuffle_mode_off;
				} else {
					checkedId = R.id.shuffle_mode_on;
				}
				MenuItem checkedItem = submenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu submenu = repeatItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int checkedId;
				MenuItem checkedItem;
				switch (mode) {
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
				checkedItem = submenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 come from saveRingtoneWithPermission, and the stored track index picks the
	 * item. The pending pair is cleared after every result, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int results[]) {
		switch (requestCode) {
			case 1:
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, results);
				break;
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists re-sync: EXPANDED re-expands, SAVED reloads with a 24-hour max
		// age, and other statuses do nothing.
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio271954_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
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

	/**
	 * Keys must match those read in onCreate; the dialog's scroll offset is read live only while
	 * it is showing, and onCreate defaults to 0 otherwise.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (pendingTrack != null) {
			bundle.putParcelable("GettingTrackInfo", pendingTrack);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	/**
	 * Binds the service, registers each receiver once (the null checks skip ones already
	 * registered), then redraws the controls; onStop undoes each step.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// onStart only binds and never calls startService.
			// serviceBinding blocks a second bind until onStop resets it.
			Intent intent = new Intent("com.mivorio.dev662530.app754365.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev662530.app754365.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.mivorio.dev662530.app754365.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev662530.app754365.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev662530.app754365.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev662530.app754365.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev662530.app754365.broadcast.ERROR");
			audioFilter.addCategory("android.intent.category.DEFAULT");
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, audioFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev662530.app754365.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev662530.app754365.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev662530.app754365.Audio271954.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev662530.app754365.Audio271954.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev662530.app754365.Audio271954.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev662530.app754365.Audio271954.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev662530.app754365.Audio271954.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, playlistFilter);
			}
		}
		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is busy, cancels the sync, unbinds,
	 * unregisters all three receivers and drops cached views.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio271954_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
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
		hideRefreshAction();
	}

	/**
	 * A background of -1 keeps the current controls colour; the content colour goes to
	 * applyThemeColors, where -1 is resolved from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int contentColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(contentColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Registered in onStart for the SetRingtoneService result and error actions.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev662530.app754365.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev662530.app754365.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles manager results: LOADED and EXPANDED install the playlist with the saved modes and
	 * show it, LOADED also saves it, NOT_LOADED falls back to expanding, ERROR hides the refresh
	 * progress for ERROR_EXPANDING, and SAVED needs nothing.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean useInService = true;
			String action = intent.getAction();
			if ("com.mivorio.dev662530.app754365.Audio271954.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Without a service, or with a service playing a different playlist, the new
				// playlist is not handed over; a service holding no playlist keeps useInService
				// true.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					useInService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager returns its result through the same static slot that expandPlaylist
				// and savePlaylist fill.
				Playlist loaded = Audio271954_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					adoptPlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					savePlaylist();
					if (useInService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();
					// A paused service holding this playlist resumes the time-label blinking after
					// the reload.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else
			if ("com.mivorio.dev662530.app754365.Audio271954.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else
			if ("com.mivorio.dev662530.app754365.Audio271954.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					useInService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expanded = Audio271954_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					adoptPlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					if (useInService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshAction();
			} else
			if (!"com.mivorio.dev662530.app754365.Audio271954.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev662530.app754365.Audio271954.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws on a status name outside PlaylistStatus.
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Broadcasts are ignored unless the service holds this playlist. State changes update title,
	 * buttons, bar and blinking and redraw the list; position, now-playing and error broadcasts
	 * update the bar or title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingThisPlaylist()) {
				if ("com.mivorio.dev662530.app754365.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.mivorio.dev662530.app754365.extra.STATE");
					intent.getIntExtra("com.mivorio.dev662530.app754365.extra.PLAYER_TYPE", 0);
					// A missing STATE extra makes valueOf throw.
					switch (AudioService.PlaybackState.valueOf(state)) {
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeCurrent("0:00");
							break;

						case Stopped:
							resetSeekBar();
							updatePlayPauseButtons(false);
							stopBlinking();
							// On stop the title is blanked unless it already shows the no_track
							// placeholder.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;

						case Playing:
							refreshPlaybackUi();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;

						case Paused:
							updatePlayPauseButtons(false);
							startBlinking();
							break;

						default:
							break;
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else
				if ("com.mivorio.dev662530.app754365.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.mivorio.dev662530.app754365.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormatter.format(position));
					}
				} else
				if ("com.mivorio.dev662530.app754365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.mivorio.dev662530.app754365.extra.NOW_PLAYING_TEXT");
					// Empty text becomes no_track; non-empty text that arrives while stopped is
					// blanked, unless the title already shows no_track.
					if (text != null && text.length() != 0) {
						if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
								&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					} else {
						text = getString(R.string.no_track);
					}
					setTrackTitle(text);
				} else
				if (!"com.mivorio.dev662530.app754365.broadcast.TRACK_CHANGED".equals(action)
						&& "com.mivorio.dev662530.app754365.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.mivorio.dev662530.app754365.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}

	// Brings the cache entries' flags and playback states in line with the playlist and the player.
	final class CacheSyncTask extends AsyncTask {
		Audio271954 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean storageAvailable = CacheSettings.isCachingEnabled();
				boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service holds another playlist, items are compared with
					// AudioItem.empty() rather than a playing item.
					AudioItem current = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// The loop checks isCancelled on each pass, so a cancel in onStop ends it
					// early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrent = item.isSameTrack(current);
							if (activity.cacheService.contains(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								// An entry marked downloaded loses the flag when caching is off or
								// its file is gone, for example caching on but the file deleted.
								if (cacheItem.downloaded && !(storageAvailable && activity.cachedFileExists(url))) {
									activity.cacheService.setDownloaded(url, false);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLive()) {
										activity.cacheService.download(item.uri, false, false);
									}
								} else
								if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's status is set even when the cache has no entry
							// for it.
							if (samePlaylist && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else
								if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.cacheService.contains(url) && activity.cacheService.getItem(url).downloaded && !(storageAvailable && activity.cachedFileExists(url))) {
								activity.cacheService.setDownloaded(url, false);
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
			// The list redraws only for an uncancelled run that changed something.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
