/*
 * Shows a list of audio tracks and drives their playback through a bound AudioService, keeping the
 * seek bar, play/pause buttons and shuffle and repeat indicators in step with the service's
 * broadcasts. The playlist is either built at once from resource arrays or, when
 * Playlist.isExpandable says so, loaded, expanded and saved by Audio271984_PlaylistManager, which
 * hands it back through a static slot and a broadcast. onStart binds the service and registers
 * three receivers, and onStop undoes both, so those calls stay paired. Shuffle and repeat modes
 * persist in SharedPreferences and are applied to both the local and the service playlist. Context
 * menu items carry the action as group id and the track index as item id.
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
 * The activity is its own click listener for the control buttons and its own track-click and
 * context-menu listener for PlaylistAdapter, which is why refreshPlaylistView passes this for
 * several constructor arguments.
 */
public class Audio271984 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.PlaylistContextMenuListener {

	private static final String ACTIVITY_TYPE_NAME = "Audio";

	private static boolean debugEnabled = true;

	/**
	 * Static, so every instance shares one helper; isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static MivorioActivity.ActivityHelper navigationHelper = new MivorioActivity.ActivityHelper();

	protected LinearLayoutManager layoutManager;

	/**
	 * Only assigned in onToolbarSwatchReady, and only when the swatch reports a vibrant color
	 * other than -1; it then becomes the background of the music controls.
	 */
	private int toolbarColor;

	/**
	 * Mirrors the text last passed to setTrackTitleText. It is saved in the bundle so the title
	 * survives recreation, and the receiver compares it with the no_track string to decide whether
	 * to blank the title.
	 */
	private String statusText;

	/**
	 * One Toast is created lazily and reused, so a new message replaces the text of the one on
	 * screen instead of queuing another toast.
	 */
	private Toast toast = null;

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;

	private Playlist playlist;

	/**
	 * serviceBinding is set as soon as bindService is called, before the connection arrives, so
	 * onStart does not issue a second bind; serviceBound is set in onServiceConnected. onStop
	 * clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView trackTitleText;

	/**
	 * Starting tints for the controls until applyThemeColors replaces them at the end of onCreate;
	 * themeColor colors the main controls and accentColor the inactive shuffle and repeat
	 * indicators.
	 */
	private int themeColor = -536870913;
	private int accentColor = -536870913;

	/**
	 * These flags gate both the context menu entries in onCreateTrackContextMenu and the matching
	 * handlers in onContextItemSelected, so a flag set to false hides the entry and also ignores
	 * the action.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;
	/**
	 * When true, onCreateOptionsMenu pins the share item to the toolbar; when false it removes
	 * share from the menu.
	 */
	private boolean shareAsAction = false;

	/**
	 * -1 in either field means no permission flow is in progress. The request methods store the
	 * action's request code and track index here so they survive the trip to the settings screen
	 * or the permission prompt, and every outcome resets both to -1.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionItem = -1;

	/**
	 * Recorded once in onCreate from the default display.
	 */
	private int displayRotation = -1;

	/**
	 * Name of the preferences file that holds the shuffle and repeat modes as enum constant names;
	 * savePlaylistPosition writes to the activity's own getPreferences file instead.
	 */
	private static final String SharedPrefsName = "com.mivorio.dev662530.app754365.AudioActivity";
	private static final String PREF_NAME_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_NAME_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Actions and extras for intents sent to Audio271984_PlaylistManager by loadPlaylist,
	 * expandPlaylist and savePlaylist.
	 */
	private static final String ActionLoad = "com.mivorio.dev662530.app754365.Audio271984.PlaylistManager.action.LOAD";
	private static final String ActionExpand = "com.mivorio.dev662530.app754365.Audio271984.PlaylistManager.action.EXPAND";
	private static final String ActionSave = "com.mivorio.dev662530.app754365.Audio271984.PlaylistManager.action.SAVE";
	private static final String EXTRA_FILENAME = "com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MS = "com.mivorio.dev662530.app754365.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev662530.app754365.PlaylistManager.extra.STATUS";
	private static final String Audio271984_PlaylistFile = "Audio271984_playlist.json";

	/**
	 * Broadcast actions and extras exchanged with the playback service; onStart registers
	 * AudioServiceReceiver for all five actions.
	 */
	private static final String BroadcastStateChanged = "com.mivorio.dev662530.app754365.broadcast.STATE_CHANGED";
	private static final String BroadcastNowPlayingTextChanged = "com.mivorio.dev662530.app754365.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BroadcastPositionChanged = "com.mivorio.dev662530.app754365.broadcast.POSITION_CHANGED";
	private static final String BroadcastTrackChanged = "com.mivorio.dev662530.app754365.broadcast.TRACK_CHANGED";
	private static final String BroadcastError = "com.mivorio.dev662530.app754365.broadcast.ERROR";
	private static final String ExtraState = "com.mivorio.dev662530.app754365.extra.STATE";
	private static final String ExtraPlayerType = "com.mivorio.dev662530.app754365.extra.PLAYER_TYPE";
	private static final String ExtraTrackIndex = "com.mivorio.dev662530.app754365.extra.TRACK_INDEX";
	private static final String ExtraSeekPosition = "com.mivorio.dev662530.app754365.extra.SEEK_POSITION";
	private static final String ExtraNowPlayingText = "com.mivorio.dev662530.app754365.extra.NOW_PLAYING_TEXT";
	private static final String ExtraErrorMessage = "com.mivorio.dev662530.app754365.extra.ERROR_MESSAGE";

	/**
	 * Applies the mode to the activity's playlist first, shuffling it if needed, then to the
	 * service's playlist, so the hasSameOrder check below compares against the already shuffled
	 * local list. The indicator and the stored preference follow, and toastText is shown only when
	 * non-empty.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		Playlist p;

		p = playlist;
		if (p != null) {
			p.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				p.shuffle();
		}

		// The service may hold a different Playlist object from this.playlist, so its mode is set
		// separately.
		p = audioService != null ? audioService.getPlaylist() : null;
		if (p != null) {
			p.shuffleMode = shuffleMode;
			// The service's list is reshuffled only when there is no local list or hasSameOrder
			// reports a difference. When both hold the same tracks, a second shuffle is skipped.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist != null ? !p.hasSameOrder(playlist) : true)) {
				p.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		// getPlaylistMode reads this key back with ShuffleMode.valueOf, so the stored value must
		// stay a constant name such as SHUFFLE or SEQUENTIAL.
		SharedPreferences prefs = getSharedPreferences(SharedPrefsName, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREF_NAME_PLAYLIST_MODE, shuffleMode.name());
				prefsEditor.commit();
			}
		}

		// Menu selections pass null here and change the mode silently; the indicator button passes
		// a message.
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with themeColor; SEQUENTIAL and any other
	 * value reset the plain shuffle icon and tint it with the dimmer accentColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode sm) {
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (sm) {
				case SHUFFLE:
					shuffleButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The service takes the mode through its setter while the local playlist takes it as a field;
	 * both are updated so whichever list plays next repeats the same way. The preference is then
	 * written for getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getSharedPreferences(SharedPrefsName, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREF_NAME_REPEAT_MODE, repeatMode.name());
				prefsEditor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Each case sets both icon and tint. In ALL_TRACKS the second setColorFilter call replaces the
	 * one from resolveColor, so themeColor is the tint that shows.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode rm) {
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (rm) {
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The view is looked up once and cached in the field; while the layout lacks time_total the
	 * lookup repeats on each call and the text is dropped.
	 */
	private void setTotalTimeText(String duration) {
		if (totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(duration);
		}
	}

	private void setCurrentTimeText(String duration) {
		if (currentTimeText == null)
			currentTimeText = (TextView)findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setText(duration);
	}

	/**
	 * One listener receives both OK and Cancel, so callers switch on the which argument;
	 * dismissing with back or a tap outside goes to cancelListener instead.
	 */
	private void showConfirmDialog(
			String message,
			DialogInterface.OnClickListener yesNoListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, yesNoListener)
			.setNegativeButton(android.R.string.cancel, yesNoListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show()
		;
	}

	/**
	 * Lower-cases ACTIVITY_TYPE_NAME and appends a suffix: "Audio" becomes "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return ACTIVITY_TYPE_NAME.toLowerCase() + "_event";
	}

	/**
	 * Passed to ActivityIdResolver.resolve to build the share text when no track gives one.
	 */
	int sourceIndex = -1;

	/**
	 * Saves the track-info state so onCreate can reopen the dialog or restart the lookup. The
	 * scroll offset is read from the live dialog only while it is showing; otherwise no key is
	 * written and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Present only while a lookup is running; onCreate treats its presence as a pending lookup
		// when choosing the playlist age limit.
		if (pendingTrackItem != null) {
			outState.putParcelable(BUNDLE_KEY_GETTING_TRACK_INFO, pendingTrackItem);
		}

		outState.putString(BUNDLE_KEY_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(BUNDLE_KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(BUNDLE_KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(BUNDLE_KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(BUNDLE_KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
		outState.putBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(BUNDLE_KEY_STATUS_TEXT, statusText);
	}

	/**
	 * Restoring is done in onCreate from the same bundle, so this override only delegates.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * True while the track info dialog is shown; OK and cancel in onCreateDialog clear it.
	 */
	boolean showingTrackInfo;

	private static final String BUNDLE_KEY_LAST_BAD_HTML = "LastBad7Html";
	private static final String BUNDLE_KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String BUNDLE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";

	private static final String BUNDLE_KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String BUNDLE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String BUNDLE_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String BUNDLE_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String BUNDLE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String BUNDLE_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String BUNDLE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String BUNDLE_KEY_STATUS_TEXT = "StatusText";

	private static final String BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String BUNDLE_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Text fields shown by the track info dialog, filled by setTrackInfo and saved across
	 * recreation; trackInfoScrollY is the dialog's vertical scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The item whose info is being fetched and the task fetching it; showTrackInfo,
	 * prepareTrackInfoDialog, onDestroy and the progress dialog's cancel clear them together.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;

	/**
	 * A live item whose uri equals this value skips the metadata fetch and gets empty info.
	 * volatile makes a write from another thread visible to the UI thread.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the playlist goes through Audio271984_PlaylistManager (load, expand, save); false
	 * when onCreate builds it directly from resource arrays.
	 */
	private boolean playlistExpandable;

	/**
	 * When true, the next onServiceConnected or refreshPlaylistView starts track 0 and clears the
	 * flag; onCreate resets it to false.
	 */
	private boolean reloadPlaylistOnResume;

	/**
	 * Set when the activity hands over a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Stops the blinker and cancels any metadata lookup so neither touches views of a destroyed
	 * activity; unbinding from the service has already happened in onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (blinkTask != null) {
			blinkTask.stop();
		}

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;

		audioService = null;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Asks the shared helper with the fixed key "material".
	 */
	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return ACTIVITY_TYPE_NAME;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio271984_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected RecyclerView recyclerView;

	/**
	 * Inflates the music controls, wires the buttons and list, restores track-info state from the
	 * bundle, then either starts a playlist load, builds the playlist directly, or waits for a
	 * load already in progress. Volume keys are routed to the music stream and theme colors
	 * applied last, after all views exist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio271984_activity_title);

		// The controls must be inflated before the findViewById calls below, or the play, pause
		// and other buttons would not be found.
		ViewStub musicControlsStub = (ViewStub)
				findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated root keeps the id from its own layout instead of taking
			// a new one.
			musicControlsStub.setInflatedId(View.NO_ID);
			View inflated = musicControlsStub.inflate();
			// If inflation yields nothing, the stub is hidden so it takes no space.
			if (inflated == null)
				musicControlsStub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// No null check: the layout must contain the recycler, as later calls here and in the
		// click handlers use it directly.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// True when a lookup was in progress or the dialog was open; either case forces a fresh
		// playlist load below.
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(BUNDLE_KEY_LAST_BAD_HTML);
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_KEY_GETTING_TRACK_INFO);
			trackInfoPending = pendingTrackItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(BUNDLE_KEY_STATUS_TEXT);
			// The title is put back right away so it shows before the service reconnects.
			if (statusText != null)
				setTrackTitleText(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean(BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION);

			playlistExpandable = savedInstanceState.getBoolean(BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE);
		} else {
			trackInfoPending = false;
		}

		reloadPlaylistOnResume = false;
		// When the manager is already loading, this branch is skipped and the activity waits for
		// its broadcast instead of starting a second load.
		if (! Audio271984_PlaylistManager.isLoading(this)) {

			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio271984_track_types,
					R.array.Audio271984_track_files);
			// Expandable playlists are loaded from the saved file. A normal start accepts a saved
			// list up to 86400000 ms (one day) old; if track info was showing or pending the age
			// is 0, so the cached list is not accepted at that age.
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAgeMilliSecs = (! showingTrackInfo) && (! trackInfoPending) ?
						86400000L : 0L; // 1000 * 60 * 60 * 24 = 1 day
				loadPlaylist(maxAgeMilliSecs);

			} else {

				// The non-expandable path builds the playlist synchronously from four parallel
				// resource arrays, with modes taken from preferences, and shows it at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = PlaylistStorageKey;
				Playlist.PlaylistExpander resourceExpander = expander.withTracks(this,
						R.array.Audio271984_track_files,
						R.array.Audio271984_track_titles,
						R.array.Audio271984_track_descriptions,
						R.array.Audio271984_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.className = this.getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}

		} else { // Playlist is loading

			// On a fresh start the expandable flag is computed here; after recreation the bundle
			// value from above is kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio271984_track_types,
						R.array.Audio271984_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Usually the menu is not created yet, so showRefreshAction only sets
			// startProgressWhenReady and onCreateOptionsMenu starts the progress later.
			if (Audio271984_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Respond to hardware volume control (up/down) buttons
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The banner goes into contentAdLayout inside the content view.
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
		// -1 makes applyThemeColors take its colors from the toolbar theme rather than from a
		// swatch.
		applyThemeColors(-1);
	}

	/**
	 * Maps the three RingtoneManager types to display strings for messages; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
		}
		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
	}

	/**
	 * Registered in onStart for the ringtone-set and ringtone-error actions and unregistered in
	 * onStop; neither branch takes any action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ActionRingtoneSet.equals(action)) {

			} else if (ActionSetRingtoneError.equals(action)) {

			}
		}

	}

	/**
	 * On connect, takes the service instance from the binder, refreshes the controls and
	 * reconciles playlists: an empty service receives the local list, and a service already
	 * holding the same playlist has its instance adopted by the activity and adapter. Autoplay is
	 * turned off in both cases so binding alone never starts sound.
	 */
	private ServiceConnection playbackConnection =
			new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName className, IBinder binder) {
					// The binder must be a ServiceBinder whose serviceRef still holds the service;
					// otherwise the cast or the later calls fail.
					audioService = (AudioService) ((ServiceBinder)binder).serviceRef.get();
					serviceBound = true;

					refreshPlayerControls();

					// A paused service shows its elapsed time blinking, as it does after a Paused
					// broadcast.
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTask != null)
							blinkTask.start();
					}

					if (playlist != null && audioService != null) {
						Playlist servicePlaylist = audioService.getPlaylist();
						if (servicePlaylist == null || servicePlaylist.size() == 0) {
							audioService.setPlaylist(playlist);
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
						} else if (playlist.isSamePlaylist(servicePlaylist)) {
							// The service's instance replaces the local one, so later isSamePlaylist
							// checks and row updates all use one object.
							playlist = servicePlaylist;
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
							if (adapter != null)
								adapter.setPlaylist(servicePlaylist);
						}
						// Follows the reconciliation above so track 0 plays from the playlist the
						// service now holds.
						if (reloadPlaylistOnResume) {
							playTrackAt(0);
							reloadPlaylistOnResume = false;
						}
					}

					// Indicators are drawn from the stored preferences, which win over the modes
					// on the service's list.
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
				}

				// Only the bound flag is cleared; audioService keeps its reference, and onDestroy
				// is where it is dropped.
				@Override
				public void onServiceDisconnected(ComponentName className) {
					serviceBound = false;
				}
			};

	/**
	 * cacheService is null until cacheConnection connects, so each use checks it and context menu
	 * actions fall back to starting AudioCacheService with an intent.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private ServiceConnection cacheConnection =
			new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName className, IBinder binder) {
					// Once connected, the service is asked for this activity's cache file by name.
					cacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
					cacheBound = true;

					cacheService.requestCache(Audio271984_CacheName);
				}

				// The pending callback is dropped with the connection.
				@Override
				public void onServiceDisconnected(ComponentName className) {
					cacheBound = false;
					pendingCallback = null;
				}
			};

	private CacheBinding pendingCallback;

	/**
	 * Reads the default play mode, binds to the playback service unless bound or binding,
	 * registers each receiver once, and refreshes the controls. If the service is not connected
	 * yet the seek bar ends up disabled until onServiceConnected calls refreshPlayerControls
	 * again.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		streamingMode = PodcastPreferences.getDefaultPlayMode(this);

		if (! serviceBound && ! serviceBinding) {
			serviceBinding = true;
			Intent playIntent = new Intent("com.mivorio.dev662530.app754365.audio.action.START",
					null, // no data
					this,
					AudioService.class);
			// Player type 0 is sent with the bind intent, as the play button does.
			playIntent.putExtra(ExtraPlayerType, 0);
			bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver field is null after onStop unregisters it, so every start registers a
		// fresh instance exactly once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(BroadcastStateChanged);
			filter.addAction(BroadcastNowPlayingTextChanged);
			filter.addAction(BroadcastPositionChanged);
			filter.addAction(BroadcastTrackChanged);
			filter.addAction(BroadcastError);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(ActionRingtoneSet);
			filter.addAction(ActionSetRingtoneError);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(ActionPlaylistLoaded);
			filter.addAction(ActionPlaylistNotLoaded);
			filter.addAction(ActionPlaylistSaved);
			filter.addAction(ActionPlaylistExpanded);
			filter.addAction(ActionError);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		refreshPlayerControls();
	}

	/**
	 * Null and empty messages are ignored.
	 */
	private void showToast(String message) {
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
	 * Overwritten from PodcastPreferences in every onStart.
	 */
	private PlayerType streamingMode = PlayerType.STREAM;

	/**
	 * Storage key given to every PlaylistExpander this activity builds.
	 */
	private static final String PlaylistStorageKey = "Audio271984/playlist_754365_662530_271984";

	private static final String Audio271984_CacheName = "Audio271984_cache.dat";

	/**
	 * valueOf never returns null: it returns a constant or throws IllegalArgumentException for an
	 * unknown name. The fallback to the playlist's or service's mode therefore runs only when
	 * prefs is null; a missing key yields OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences(SharedPrefsName, Context.MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_NAME_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null)
			repeatMode = playlist != null ? playlist.repeatMode :
					(audioService != null ? audioService.getRepeatMode() :
						Playlist.RepeatMode.OFF);
		return repeatMode;
	}

	/**
	 * Same pattern as getRepeatMode: a missing key yields SEQUENTIAL, and the playlist or service
	 * mode is consulted only when prefs is null.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences(SharedPrefsName, Context.MODE_PRIVATE);
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_NAME_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null)
			shuffleMode = playlist != null ? playlist.shuffleMode :
					(audioService != null ? audioService.getShuffleMode() :
						Playlist.ShuffleMode.SEQUENTIAL);
		return shuffleMode;
	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels the cache refresh,
	 * unbinds the service and unregisters all three receivers. The cached title and seek bar views
	 * are dropped so they are looked up again next time, which also makes refreshPlayerControls
	 * reset the title from the service.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && ! Audio271984_PlaylistManager.isSaving(this))
			savePlaylist();

		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}

		// Both flags are cleared together so the next onStart binds again.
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

		trackTitleText = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully visible, and
	 * that case is stored as 0. refreshPlaylistView reads listIndex back to scroll.
	 */
	private void savePlaylistPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;
			// getPreferences is a file private to this activity, separate from the SharedPrefsName
			// file of modes.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", listIndex);
					// Playback state and current index are written only when a playlist exists;
					// the list position is always written.
					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * True only when a service and a playlist both exist and isSamePlaylist. Every control and
	 * broadcast update is gated on this.
	 */
	private boolean isServicePlayingPlaylist() {
		boolean isSame = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
		return isSame;
	}

	/**
	 * The list position is saved on every pause so refreshPlaylistView can scroll back to it.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaylistPosition();

		retainingInstance = false;
	}

	/**
	 * Only expandable playlists react. A status of EXPANDED repeats the expansion, SAVED reloads
	 * with a one-day age limit, and any other status leaves the playlist as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.resume();

			PlaylistStatus status = Audio271984_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L); // 1000 * 60 * 60 * 24 = 1 day
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Marks that a configuration change is underway; onPause resets the mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * -1 means the swatch has no vibrant color, so the controls keep their background. The muted
	 * color is passed on, where -1 again means use the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int darkVibrantColor, int darkMutedColor) {
		if (darkVibrantColor != -1) {
			toolbarColor = darkVibrantColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(darkMutedColor);
	}

	/**
	 * themeColor comes from the argument or, for -1, from the toolbar theme's text color; if that
	 * theme does not resolve, themeColor keeps its previous value. accentColor starts equal to
	 * themeColor and becomes the theme's secondary text color when available. Main controls take
	 * themeColor, shuffle and repeat take accentColor.
	 */
	private void applyThemeColors(int defaultColor) {
		if (defaultColor == -1) {
			int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
			}
		} else {
			themeColor = defaultColor;
		}

		//
		// Change the control colors to match the new theme color
		//
		accentColor = themeColor;

		int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId), themeColor);
		}

		// These locals shadow the playButton and pauseButton fields; only tints are set here.
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleText = (TextView)findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(themeColor);
		}
		TextView timeText = (TextView)findViewById(R.id.time_current);
		if (timeText != null) {
			timeText.setTextColor(themeColor);
		}
		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalText = (TextView)findViewById(R.id.time_total);
		if (totalText != null) {
			totalText.setTextColor(themeColor);
		}
	}

	/**
	 * Overridden without calling super, so the base class's handling of this callback does not
	 * run.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheRefreshTask cacheRefreshTask;

	/**
	 * Reconciles cache entries with the playlist off the UI thread. The activity field must be set
	 * before execute, since doInBackground reads the playlist and both services through it. The
	 * result is a Boolean telling onPostExecute whether rows need redrawing; the loops stop early
	 * once cancelled.
	 */
	final class CacheRefreshTask extends AsyncTask {

		Audio271984 activity;

		@Override
		protected Object doInBackground(Object[] args) {
			Playlist p = activity.playlist;
			AudioCacheService cs = activity.cacheService;

			boolean modified = false;

			if (p != null && cs != null) {
				// Read once so every item in this pass uses the same settings.
				boolean keepFiles = CacheSettings.isCachingEnabled();
				boolean higherPriority = CacheSettings.isAutoDownloadEnabled();
				AudioService as = activity.audioService;
				if (as != null) {
					// When the service plays another playlist, currentItem is AudioItem.empty(),
					// so no item here is treated as the service's current track.
					boolean matched = p.isSamePlaylist(as.getPlaylist());
					AudioItem currentItem = matched ? as.getCurrentItem() : AudioItem.empty();
					int itemCount = p.size();
					for (int i = 0; (i < itemCount) && (! isCancelled()); i++) {
						AudioItem item = p.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameTrack(currentItem);
							if (cs.contains(uri)) {
								CacheItem ci = cs.getItem(uri);
								// A downloaded flag is cleared when caching is off or the cached
								// file is gone. With keepFiles false, every downloaded entry is
								// cleared even if its file still exists.
								if (ci.downloaded &&
										!(keepFiles && (cs != null && uri != null && uri.length() > 0 && new File(cs.getFilePath(uri)).exists()))) {
									cs.setDownloaded(uri, false);
									modified = true;
								}
								CacheItem.CacheState cacheState = ci.state;
								// Queued entries start downloading when auto-download is on, but
								// only downloadable non-live items. Otherwise an entry still
								// marked PLAYING or STREAMING that is not the service's current
								// track is set to STOPPED.
								if ((higherPriority) && (cacheState == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && ! item.type.isLive())
										cs.download(item.uri, false, false);
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
											((! matched) || (! isCurrent))) {
									cs.setStatus(uri, CacheItem.CacheState.STOPPED);
									modified = true;
								}
							}
							// The current track's state is written from the service even when the
							// cache had no entry for its uri: STREAMING or PLAYING while playing,
							// PAUSED while paused, and left alone otherwise.
							if (matched && isCurrent) {
								if (as.isPlaying()) {
									if (as.isStreaming()) {
										cs.setStatus(uri, CacheItem.CacheState.STREAMING);
										modified = true;
									} else {
										cs.setStatus(uri, CacheItem.CacheState.PLAYING);
										modified = true;
									}
								} else if (as.isPaused()) {
									cs.setStatus(uri, CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				} else {
					// Without a service only stale downloaded flags are corrected; no playback
					// states change.
					int itemCount = p.size();
					for (int i = 0; (i < itemCount) && (! isCancelled()); i++) {
						AudioItem item = p.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (cs.contains(uri)) {
								CacheItem ci = cs.getItem(uri);
								if (ci.downloaded &&
										!(keepFiles && (cs != null && uri != null && uri.length() > 0 && new File(cs.getFilePath(uri)).exists()))) {
									cs.setDownloaded(uri, false);
									modified = true;
								}
							}
						}
					}
				}
			}

			return Boolean.valueOf(modified);
		}

		@Override
		protected void onCancelled() {
		}

		/**
		 * The adapter is redrawn only when the task was not cancelled and something changed;
		 * doInBackground always returns a non-null Boolean, so the unboxing holds.
		 */
		@Override
        protected void onPostExecute(Object data) {
			Boolean modified = (Boolean) data;
			if ((! isCancelled()) && modified) {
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
	 * Toggled on each blink tick; the next tick shows the time when it is true and hides it when
	 * false.
	 */
	private boolean blinkVisible = false;

	/**
	 * While paused, each tick flips the elapsed-time text between visible and invisible. Starting
	 * from false, the first tick hides the text and sets the flag to true, so the next tick shows
	 * it. Non-paused states stop the blinker and force the text visible.
	 */
	private Blinker blinkTask = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				if (blinkVisible)
					currentTimeText.setVisibility(View.VISIBLE);
				else
					currentTimeText.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Runs on return from the system write-settings screen. If writing is now allowed and a
	 * request is pending, the flow continues to the storage permission step with the same type and
	 * track; otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (REQUEST_CODE_GET_PERMISSION_TO_WRITE_SETTINGS == requestCode) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
					requestStoragePermission(pendingPermissionType, pendingPermissionItem);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionItem = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Keeps share only when shareAsAction is set, pinned with the share icon. The refresh item is
	 * kept only when needRefreshAction is set, and its progress starts at once if
	 * showRefreshAction ran before this menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareAsAction) {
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
			// We save the refresh menu item because we sometimes
			// need to set it back to "loading" state
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Set by showRefreshAction when it found no menu item to expand.
			if (startProgressWhenReady)
				showRefreshAction();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Null whenever the refresh item was removed or the menu is not built yet; showRefreshAction
	 * then only records the request.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Both flags are saved in the bundle so a recreated menu restores the refresh item and its
	 * progress state.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	/**
	 * Repeat items act only when a playlist exists; shuffle items act without one. Share, stop,
	 * go-to-current and refresh count as handled; anything left unhandled goes to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean handled = false;

		switch (id) {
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

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.share:
				// Builds share text. With a track in the service: the service's now-playing text
				// formatted into listening_to, unless empty or equal to no_track, followed by the
				// uri when the item is remote. Otherwise the local current item through
				// buildNowPlayingText. An empty result falls back to listening_to with the
				// resolved activity name.
				String nowPlayingText = "";
				if (audioService != null && audioService.hasTrack()) {
					String currentTitle = audioService.getNowPlayingText();
					if (currentTitle != null && currentTitle.length() > 0 && (! currentTitle.equals(getString(R.string.no_track)))) {
						nowPlayingText = getString(R.string.listening_to, currentTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (nowPlayingText.length() > 0)
							nowPlayingText += " ";
						nowPlayingText += currentItem.uri;
					}
				} else {
					// getCurrentIndex returns -1 when the playlist has no current track.
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
					}
				}
				if (nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.listening_to,
							ActivityIdResolver.resolve(this, sourceIndex));
				Intent nowPlayingIntent = new Intent(Intent.ACTION_SEND);
				nowPlayingIntent.setType("text/plain");
				nowPlayingIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(nowPlayingIntent);
				handled = true;
				break;

			case R.id.stop:
				// The stop intent is sent only when a service is bound, yet the item counts as
				// handled either way.
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(),
							null, // no data
							this,
							audioService.getClass()));
				handled = true;
				break;

			// This item always shows the no_current_track message and does not scroll the list.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// The list position is saved before expansion, so refreshPlaylistView can scroll back
			// to it once the expanded list arrives.
			case R.id.refresh:
				savePlaylistPosition();
				expandPlaylist();

				// Return values are discarded here and in the other places these two are called.
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Checks the submenu entries that match the stored modes, so the menu shows what the
	 * indicators show.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
		if (modeItem != null) {
			SubMenu modeMenu = modeItem.getSubMenu();
			if (modeMenu != null) {
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				// Any mode other than SEQUENTIAL checks the "on" entry.
				int menuItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem checkedItem = modeMenu.findItem(menuItemId);

				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}

		modeItem = menu.findItem(R.id.repeat_mode);
		if (modeItem != null) {
			SubMenu modeMenu = modeItem.getSubMenu();
			if (modeMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();

				// Starts at off so a mode outside the three cases still checks an entry.
				int menuItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						menuItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
				}

				MenuItem checkedItem = modeMenu.findItem(menuItemId);

				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Actions broadcast by the ringtone service and by Audio271984_PlaylistManager; onStart
	 * registers the matching receivers for them.
	 */
	private static final String ActionSetRingtoneError = "com.mivorio.dev662530.app754365.SetRingtoneService.ERROR";

	private static final String ActionRingtoneSet = "com.mivorio.dev662530.app754365.SetRingtoneService.RINGTONE_SET";

	private static final String ActionPlaylistSaved = "com.mivorio.dev662530.app754365.Audio271984.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ActionPlaylistLoaded = "com.mivorio.dev662530.app754365.Audio271984.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ActionPlaylistNotLoaded = "com.mivorio.dev662530.app754365.Audio271984.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ActionPlaylistExpanded = "com.mivorio.dev662530.app754365.Audio271984.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ActionError = "com.mivorio.dev662530.app754365.Audio271984.PlaylistManager.broadcast.ERROR";

	/**
	 * Kept distinct from the permission request codes 1 to 3 so onActivityResult can tell the
	 * write-settings return apart.
	 */
	private static final int REQUEST_CODE_GET_PERMISSION_TO_WRITE_SETTINGS = 50;

	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Runtime write-settings permission exists only from API 23 (M); older versions always report
	 * true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * True when there is no TelephonyManager or its phone type is not PHONE_TYPE_NONE. The
	 * ringtone entry and ringtone setting both require it.
	 */
	private boolean isCellularPhone() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null ||
			telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Stores the pending request, then asks the user. OK opens the system write-settings page for
	 * this package, and onActivityResult continues the flow with request code 50; Cancel or
	 * dismissal drops the pending request.
	 */
	private void requestWriteSettingsPermission(int type, int item) {
		pendingPermissionType = type;
		pendingPermissionItem = item;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package in this uri must match the application id, or the
								// settings screen shows another app.
								intent.setData(Uri.parse("package:com.mivorio.dev662530.app754365"));
								startActivityForResult(intent, REQUEST_CODE_GET_PERMISSION_TO_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingPermissionItem = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionItem = -1;
					}
				});
	}

	/**
	 * Stores the pending request. Without the storage permission it shows a rationale dialog or
	 * asks directly, using the type as request code so onRequestPermissionsResult can map it back.
	 * With the permission already granted it sets the sound at once and clears the pending fields.
	 */
	private void requestStoragePermission(int type, int item) {
		pendingPermissionType = type;
		pendingPermissionItem = item;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch(which) {
									case DialogInterface.BUTTON_POSITIVE:
										// pendingPermissionType equals the type stored above, so
										// the result arrives with the same request code.
										ActivityCompat.requestPermissions(Audio271984.this,
												new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionType = -1;
										pendingPermissionItem = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener(){
							@Override
							public void onCancel(DialogInterface dialog){
								pendingPermissionType = -1;
								pendingPermissionItem = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
			}
		} else {
			// A type other than the three sound codes does nothing here but still clears the
			// pending fields.
			switch (type) {
				case REQUEST_CODE_RINGTONE: setAsRingtone(item, RingtoneManager.TYPE_RINGTONE); break;
				case REQUEST_CODE_NOTIFICATION_SOUND: setAsRingtone(item, RingtoneManager.TYPE_NOTIFICATION); break;
				case REQUEST_CODE_ALARM_SOUND: setAsRingtone(item, RingtoneManager.TYPE_ALARM); break;
			}
			pendingPermissionType = -1;
			pendingPermissionItem = -1;
		}
	}

	/**
	 * Request codes 1 to 3 map to the three sound types. One permission is requested, so only the
	 * first result is checked. Pending fields are cleared on every path, including codes passed to
	 * super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_CODE_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_CODE_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_CODE_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingPermissionItem = -1;
	}


	/**
	 * These values serve both as context menu group ids and as permission request codes.
	 */
	private static final int REQUEST_CODE_RINGTONE = 1;
	private static final int REQUEST_CODE_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_CODE_ALARM_SOUND = 3;

	/**
	 * The menu item id holds the track index and the group id holds the action, as set in
	 * onCreateTrackContextMenu. An item id of -1 goes straight to super; groups not listed below
	 * do too.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		boolean handled = false;

		int track = item.getItemId();

		int group = item.getGroupId();

		if (track != -1) {
			handled = true;
			switch (group) {
				case REQUEST_CODE_RINGTONE: {
					// The ringtone types first need write-settings access, then storage
					// permission; each step resumes the next through the stored pending fields.
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_CODE_RINGTONE, track);
						} else {
							requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, track);
						}
					}
				}
				break;

				case REQUEST_CODE_NOTIFICATION_SOUND: {
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_CODE_NOTIFICATION_SOUND, track);
						} else {
							requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION_SOUND, track);
						}
					}
				}
				break;

				case REQUEST_CODE_ALARM_SOUND: {
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_CODE_ALARM_SOUND, track);
						} else {
							requestWriteSettingsPermission(REQUEST_CODE_ALARM_SOUND, track);
						}
					}
				}
				break;

				// Shares the chosen track's text rather than the current track's; a missing
				// playlist or item shows an error and sends nothing.
				case REQUEST_CODE_SHARE: {
					if (shareAllowed) {
						Intent intent = null;
						Playlist playlist = this.playlist;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(track);
							if (audioItem != null) {
								String nowPlayingText = buildNowPlayingText(audioItem);
								if (nowPlayingText.length() == 0)
									nowPlayingText = getString(R.string.listening_to,
											ActivityIdResolver.resolve(this, sourceIndex));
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
				}
				break;

				// Only records the item and shows the progress dialog; onPrepareDialog picks and
				// starts the task that fetches the info.
				case REQUEST_CODE_TRACK_INFO: {
					Playlist playlist = this.playlist;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(track);
						if (audioItem != null) {
							boolean streaming = audioItem.type.isLive();
							pendingTrackItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				}
				break;

				// Download with the third argument true; the fallback intent sets AUTOPLAY to
				// true, where the plain download below sets false in both places. Only
				// downloadable, non-live items qualify.
				case REQUEST_CODE_CACHE: {
					Playlist playlist = this.playlist;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(track);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true);
							} else {
								// Without a bound cache service, the same download is requested by
								// starting AudioCacheService with the DOWNLOAD action.
								Intent downloadIntent = new Intent(
										"com.mivorio.dev662530.app754365.AudioCache.action.DOWNLOAD",
										null, // no data
										getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev662530.app754365.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev662530.app754365.extra.AUTOPLAY", true);
								startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
				}
				break;

				case REQUEST_CODE_DOWNLOAD: {
					Playlist playlist = this.playlist;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(track);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, false);
							} else {
								Intent downloadIntent = new Intent(
										"com.mivorio.dev662530.app754365.AudioCache.action.DOWNLOAD",
										null, // no data
										getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev662530.app754365.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev662530.app754365.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
				}
				break;

				// Cancelling needs the bound cache service; there is no intent fallback for it.
				case REQUEST_CODE_CANCEL_DOWNLOAD: {
					Playlist playlist = this.playlist;
					if (playlist != null) {
						AudioCacheService cacheService = this.cacheService;
						if (cacheService != null) {
							AudioItem audioItem = playlist.getItem(track);
							if (audioItem != null) {
								cacheService.cancelDownload(audioItem.uri);
							}
						}
					}
				}
				break;

				// Play and resume share one path, so resuming restarts the track through
				// playTrackAt.
				case REQUEST_CODE_PLAY:
				case REQUEST_CODE_RESUME: {
					playTrackAt(track);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;

				// Pause and stop act only when the service plays this playlist and the chosen row
				// is the current track; other rows do nothing.
				case REQUEST_CODE_PAUSE: {
					AudioService audioService = this.audioService;
					Playlist playlist = this.playlist;
					if (audioService != null &&
							(playlist != null &&
								playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(track))) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(),
								null, // no data
								this,
								audioService.getClass()));
					}
				}
				break;

				case REQUEST_CODE_STOP: {
					AudioService audioService = this.audioService;
					Playlist playlist = this.playlist;
					if (audioService != null &&
							(playlist != null &&
								playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(track))) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(),
								null, // no data
								this,
								audioService.getClass()));
					}
				}
				break;

				// For the service's current track, playback seeks to 0 and the cached progress is
				// reset; for any other track only the cached progress is reset, which needs the
				// cache service. Rows are redrawn when either happened.
				case REQUEST_CODE_GO_TO_BEGINNING: {
					AudioService audioService = this.audioService;
					Playlist playlist = this.playlist;
					AudioCacheService cacheService = this.cacheService;
					if (audioService != null && playlist != null) {
						boolean notify = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(track)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null)
								cacheService.setProgress(playlist.getUri(track), 0);
							notify = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(track), 0);
							notify = true;
						}
						if (notify) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;

				// Deletes the cached file through the bound service, or by starting
				// AudioCacheService with the DELETE action when not bound.
				case REQUEST_CODE_DELETE: {
					Playlist playlist = this.playlist;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(track);
						if (audioItem != null) {
							AudioCacheService cacheService = this.cacheService;
							if (cacheService != null) {
								cacheService.deleteCachedFile(audioItem.uri);
							} else {
								Intent deleteIntent = new Intent(
										"com.mivorio.dev662530.app754365.AudioCache.action.DELETE",
										null, // no data
										getApplicationContext(),
										AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev662530.app754365.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}
						}
					}
				}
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
	 * Negative positions are ignored.
	 */
	@Override
	public void onTrackClick(int track) {
		if (track >= 0) {
			playTrackAt(track);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Group ids for the remaining context menu actions; each must differ from the others and from
	 * the sound codes above.
	 */
	private static final int REQUEST_CODE_SHARE = 4;
	private static final int REQUEST_CODE_TRACK_INFO = 6;
	private static final int REQUEST_CODE_PLAY = 14;
	private static final int REQUEST_CODE_RESUME = 15;
	private static final int REQUEST_CODE_PAUSE = 16;
	private static final int REQUEST_CODE_STOP = 17;
	private static final int REQUEST_CODE_GO_TO_BEGINNING = 18;
	private static final int REQUEST_CODE_CACHE = 11;
	private static final int REQUEST_CODE_DOWNLOAD = 12;
	private static final int REQUEST_CODE_CANCEL_DOWNLOAD = 13;
	private static final int REQUEST_CODE_DELETE = 19;

	/**
	 * Builds the per-track menu only for a valid position; each entry's group is its action and
	 * its item id is the position. Track info appears only when the item exists, and the ringtone
	 * entry also needs a phone radio.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		Playlist p = playlist;
		if (p != null && p.isValidIndex(position)) {
			AudioItem item = p.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(REQUEST_CODE_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && isCellularPhone()) {
				menu.add(REQUEST_CODE_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(REQUEST_CODE_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(REQUEST_CODE_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(REQUEST_CODE_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Needs mounted external storage and a valid item. Live streams and ringtones on devices
	 * without a phone radio are refused with a message; otherwise SetRingtoneService receives the
	 * item, the playlist folder and the type.
	 */
	private void setAsRingtone(int itemIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Playlist p = playlist;
			if (p != null) {
				AudioItem item = p.isValidIndex(itemIndex) ? p.getItem(itemIndex) : null;
				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if ((! isCellularPhone()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.mivorio.dev662530.app754365.SetRingtoneService.AUDIO_ITEM", item);
						ringtoneIntent.putExtra("com.mivorio.dev662530.app754365.SetRingtoneService.AUDIO_FOLDER", p.folder);
						ringtoneIntent.putExtra("com.mivorio.dev662530.app754365.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(ringtoneIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Creates the managed dialogs. The info view is kept in trackInfoView because onPrepareDialog
	 * fills it and onSaveInstanceState reads its scroll offset. Cancelling the progress dialog
	 * cancels the running lookup and removes the dialog, so the next showDialog builds it fresh.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case DIALOG_TRACK_INFO:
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

			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// Only a running lookup is cancelled; with no task the dialog simply
						// closes.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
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
	 * Runs on every showDialog. The info dialog is filled from the trackInfo fields, each optional
	 * field hidden along with its heading and divider when empty. The progress dialog is where the
	 * lookup task starts.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && (trackInfoView != null)) {
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						// An empty or null title shows the track_has_no_title text instead.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
							textView.setText(trackInfoTitle);
						else
							textView.setText(getString(R.string.track_has_no_title));
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the new description is laid out
								// and the saved offset can be reached.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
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
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;

			// Chooses the lookup by item kind: live items fetch stream metadata unless their uri
			// matches lastBadHtml, assets read an asset file descriptor, and other items read file
			// metadata. Each listener later calls back with the result. A null item just removes
			// the progress dialog.
			case DIALOG_GETTING_TRACK_INFO:
				final AudioItem item = pendingTrackItem;
				if (item != null) {
					if (item.type.isLive()) {
						// A null uri or one equal to lastBadHtml skips the network fetch and shows
						// empty info.
						if (isDifferentFromLastBad(item.uri)) {
							pendingTrackItem = item;
							MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio271984_MetadataResultListener(this, item));
							trackInfoTask = fetchTask;
							fetchTask.execute(new String[] {item.uri});
						} else {
							showTrackInfo(item, TrackInfo2.empty());
						}
					} else {
						pendingTrackItem = item;
						TrackInfoListener listener = new Audio271984_TrackInfoListener(this, item);
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							trackInfoTask = assetTask;
							// A missing playlist is thrown as IOException so it takes the same
							// path as an asset that cannot be opened.
							try {
								String uri = item.uri;
								if (playlist == null)
									throw new IOException("Playlist not loaded");
								String folder = playlist.folder;
								// Worked example: folder "audio" and uri "a.mp3" open
								// "audio/a.mp3". An empty or null folder opens the uri alone.
								// A missing playlist is handled like an asset that cannot be opened.
								String path = (folder != null && !"".equals(folder)) ?
										(folder + "/" + uri) : uri;
								assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
							} catch (IOException ex) {
								ex.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									// Posted so the dialog swap happens after this onPrepareDialog
									// call has returned.
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											setTrackInfo(item, TrackInfo2.empty());
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							}
						} else {
							FileMetadataTask fileTask = new FileMetadataTask(listener);
							trackInfoTask = fileTask;
							fileTask.execute(new String[] {item.uri});
						}
					}
				} else if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
				break;

		}

	}

	/**
	 * False for a null uri, so such live items also skip the fetch. For example, with lastBadHtml
	 * "x", "x" gives false and "y" gives true.
	 */
	private boolean isDifferentFromLastBad(String uri) {
		return (uri != null) && ! uri.equals(lastBadHtml);
	}

	/**
	 * Compares info by identity with TrackInfo2.empty(). Real info puts the song title under the
	 * item title, separated by a blank line, and builds a five-line stream summary. Empty info
	 * keeps the item title and clears the summary. Artist, album and year are always cleared, and
	 * the description comes from the item.
	 */
	private void setTrackInfo(AudioItem item, TrackInfo2 info) {
		if (info != null && info != TrackInfo2.empty()) {
			// The platform line separator, so the dialog text breaks lines as the system does.
			String crlf = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0)
				trackInfoTitle = item.title + crlf + crlf + info.getSongTitle();
			else
				trackInfoTitle = item.title;
			// Any nonzero online value counts as online.
			trackInfoShoutcast = new StringBuilder()
					.append(info.online != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(crlf)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
					.append(crlf)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners)))
					.append(crlf)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners)))
					.append(crlf)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(info.bitrate)))
					.toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the lookup state immediately, then on the handler's thread replaces the progress
	 * dialog with the filled info dialog scrolled to the top.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		trackInfoTask = null;
		pendingTrackItem = null;

		final Handler handler = this.handler;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	/** The lookup is over: its task and item are dropped, as showTrackInfo does. */
	void prepareTrackInfoDialog() {
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	/** The track info dialog opens at its top with the new fields. */
	void bindTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/**
	 * Asks the manager to load the saved playlist file, accepting it up to itemLifeMillis old. The
	 * manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
	 */
	private void loadPlaylist(long itemLifeMillis) {
		Intent loadIntent = new Intent(
				ActionLoad,
				null, // no data
				Audio271984.this,
				Audio271984_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, Audio271984_PlaylistFile);
		loadIntent.putExtra(EXTRA_MAX_AGE_MS, itemLifeMillis);
		startService(loadIntent);
	}

	/**
	 * Unlike onCreate, withTracks is not called; the four track arrays travel as resource ids in
	 * extras instead. The built playlist is handed over through the manager's static slot before
	 * the service starts, and saving after expansion is requested. Refresh progress shows until
	 * PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent(ActionExpand,
				null, // no data
				getApplicationContext(),
				Audio271984_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = PlaylistStorageKey;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = getRepeatMode();
		expander.className = this.getClass().getName();

		Audio271984_PlaylistManager.setCurrentPlaylist(expander.build());

		expandIntent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILES_RES_ID", R.array.Audio271984_track_files);
		expandIntent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio271984_track_titles);
		expandIntent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio271984_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio271984_track_types);
		expandIntent.putExtra(EXTRA_FILENAME, Audio271984_PlaylistFile);
		expandIntent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		showRefreshAction();
	}

	/**
	 * The playlist goes through the same static slot the manager reads, so it is set before the
	 * SAVE intent is sent.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent(
				ActionSave,
				null, // no data
				Audio271984.this,
				Audio271984_PlaylistManager.class);
		saveIntent.putExtra(EXTRA_FILENAME, Audio271984_PlaylistFile);
		Audio271984_PlaylistManager.setCurrentPlaylist(playlist);

		startService(saveIntent);
	}

	/**
	 * The first call creates the adapter with this activity as context and both listeners; later
	 * calls only swap its playlist. The list then scrolls to the row saved by
	 * savePlaylistPosition, and a pending reload may start track 0.
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(
						this,
						this,
						this,
						playlist,
						R.layout.audio_list_row_audio271984));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int firstVisibleRow = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(firstVisibleRow);
			}
			if (reloadPlaylistOnResume && playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// Track 0 is started when the service is stopped, or paused on a different
				// playlist; a service playing something keeps playing.
				boolean mustPlay = audioService.isStopped() ||
						(audioService.isPaused() && ! playlist.isSamePlaylist(servicePlaylist ));
				if (mustPlay)
					playTrackAt(0);
				reloadPlaylistOnResume = false;
			}
		}
	}

	/**
	 * Marks the track current locally, then, if the adapter yields an item and the service exists,
	 * hands the playlist to the service and sends the play action with the track index. Without a
	 * service only the local index changes. Controls refresh at once if bound; otherwise binding
	 * is started with the same intent.
	 */
	private void playTrackAt(int track) {
		Playlist playlist = this.playlist;
		if (playlist != null)
			playlist.setCurrentIndex(track);

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(track) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent startPlaybackIntent = new Intent(
					audioService.getPlayAction(),
					null, // no data
					this,
					audioService.getClass());
			startPlaybackIntent.putExtra(ExtraTrackIndex, track);
			startService(startPlaybackIntent);

			// Cleared so the next refreshPlayerControls sets the title from the service's new
			// track.
			trackTitleText = null;

			if (! serviceBound) {
				serviceBinding = true;
				bindService(startPlaybackIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlayerControls();
			}
		}
	}

	// Keeps the seek bar and elapsed time in step with the service while it plays.
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Reschedules itself every 1000 ms only while the service reports playing, so the loop
			// ends by itself on pause or stop. A position of -1 shows 0:00.
			if (audioService != null) {
				if (seekBar != null) {
					int trackPosition = audioService.getPosition();
					if (trackPosition != -1) {
						seekBar.setProgress(trackPosition);
						setCurrentTimeText(TimeFormatter.format(trackPosition));
					} else {
						seekBar.setProgress(trackPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Updates statusText even when the view is missing, so the text is still saved and restored.
	 */
	private void setTrackTitleText(String text) {
		statusText = text;
		if (trackTitleText == null)
			trackTitleText = (TextView)findViewById(R.id.track_title);
		if (trackTitleText != null)
			trackTitleText.setText(text);
	}

	/**
	 * The pause button shows only when playback runs on this activity's playlist; in every other
	 * case the play button shows. Exactly one of the two is visible.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isServicePlayingPlaylist();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Play hands the current playlist to the service and asks it to play the current index. Prev
	 * and next go through the service when it plays this playlist; otherwise the local cursor
	 * moves and rows are redrawn. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS,
	 * OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				AudioService audioService = this.audioService;
				Playlist playlist = this.playlist;
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(
							audioService.getPlayAction(),
							null, // no data
							this,
							audioService.getClass());
					// The index is passed as returned, so it can be -1 when no track is current; 0
					// is used only when there is no playlist.
					playIntent.putExtra(ExtraTrackIndex, playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra(ExtraPlayerType, 0);
					startService(playIntent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				AudioService audioService = this.audioService;
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(),
							null, // no data
							this,
							audioService.getClass()));
			} else if (id == R.id.stop) {
				AudioService audioService = this.audioService;
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(),
							null, // no data
							this,
							audioService.getClass()));
			} else if (id == R.id.prev) {
				if (isServicePlayingPlaylist()) {
					Intent prevIntent = new Intent(
							audioService.getPreviousAction(),
							null, // no data
							this,
							audioService.getClass());
					startService(prevIntent);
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
				if (isServicePlayingPlaylist()) {
					Intent nextIntent = new Intent(
							audioService.getNextAction(),
							null, // no data
							this,
							audioService.getClass());
					startService(nextIntent);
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
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Each tap moves to the next repeat mode and shows a message naming the new one.
				switch (getRepeatMode()) {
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

	private static final int DIALOG_TRACK_INFO = 2;

	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Created on the thread that constructs the activity, so posted runnables run on that thread's
	 * looper.
	 */
	private final Handler handler = new Handler();

	private View trackInfoView;

	/**
	 * Ignores every broadcast unless the service plays this activity's playlist. State changes
	 * update buttons, blinker, seek bar and title, then redraw all rows; position, title and error
	 * broadcasts update only their own views.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isServicePlayingPlaylist()) {
				if (BroadcastStateChanged.equals(action)) {
					String stateString = intent.getStringExtra(ExtraState);
					intent.getIntExtra(ExtraPlayerType, 0);
					// The state extra must name a PlaybackState constant for valueOf.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
					switch (state) {
						case Preparing:
							if (audioService != null) {
								setTrackTitleText(audioService.getNowPlayingText());
							}

							updatePlayPauseButtons(true);
							if (blinkTask != null && currentTimeText != null) {
								blinkTask.stop();
								currentTimeText.setVisibility(View.VISIBLE);
							}
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							break;

						case Stopped:
							if (seekBar == null)
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if (blinkTask != null && currentTimeText != null) {
								blinkTask.stop();
								currentTimeText.setVisibility(View.VISIBLE);
							}
							// Stopping blanks the title, unless it already reads no_track.
							if (statusText != null && (! statusText.equals(getString(R.string.no_track))))
								setTrackTitleText("");
							break;

						case Playing:
							refreshPlayerControls();
							updatePlayPauseButtons(true);
							if (blinkTask != null && currentTimeText != null) {
								blinkTask.stop();
								currentTimeText.setVisibility(View.VISIBLE);
							}
							break;

						// A paused track keeps its position and makes the elapsed time blink.
						case Paused:
							updatePlayPauseButtons(false);
							if (blinkTask != null)
								blinkTask.start();
							break;

						default:
							break;
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if (BroadcastPositionChanged.equals(action)) {
					// Position broadcasts are shown only while the seek bar is cached, after
					// refreshPlayerControls and before onStop.
					if (seekBar != null) {
						int resumePosition = intent.getIntExtra(ExtraSeekPosition, 0);

						seekBar.setProgress(resumePosition);
						setCurrentTimeText(TimeFormatter.format(resumePosition));
					}
				} else if (BroadcastNowPlayingTextChanged.equals(action)) {
					// An empty or missing title becomes no_track. A real title is blanked while
					// the service is stopped and the current status is not no_track, so a late
					// update does not revive a stopped title.
					String title = intent.getStringExtra(ExtraNowPlayingText);
					if (title != null && title.length() != 0) {
						if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
								&& statusText != null && (! statusText.equals(getString(R.string.no_track))))
							title = "";
					} else {
						title = getString(R.string.no_track);
					}
					setTrackTitleText(title);
				} else if (BroadcastTrackChanged.equals(action)) {
				} else if (BroadcastError.equals(action)) {
					String errorMessage = intent.getStringExtra(ExtraErrorMessage);
					if (errorMessage != null) {
						setTrackTitleText(errorMessage);
					}
				}
			}
		}
	}

	// Moves the service onto the given playlist, keeping its current track where it can be found.
	private void syncServicePlaylist(Playlist loaded) {
		if (audioService != null && loaded != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			// Without a service playlist the current-index matching is skipped and the loaded list
			// is simply handed to the service below.
			if (servicePlaylist != null) {
				Playlist.validate();
				if (! servicePlaylist.matches(playlist)) {
					// A service list that is neither matched nor loaded's playlist belongs to other
					// content. The method returns and leaves the service playing that list.
					if (! servicePlaylist.isSamePlaylist(loaded))
						return;
					// The service's own index is trusted when its item is the service's current
					// item. Otherwise the current item is searched in loaded, first as an item and
					// then by uri; loaded's index changes only if isValidIndex accepts the result.
					// For example, a service index of 3 whose item differs starts that search.
					int positionInLoaded = servicePlaylist.getCurrentIndex();
					if (positionInLoaded == -1 ||
							(! AudioItem.areSame(servicePlaylist.getItem(positionInLoaded), audioService.getCurrentItem()))) {
						AudioItem visibleItem = audioService.getCurrentItem();
						if (visibleItem != null) {
							positionInLoaded = loaded.indexOf(visibleItem);
							if (positionInLoaded == -1)
								positionInLoaded = loaded.indexOfUri(visibleItem.uri);
						} else {
							positionInLoaded = -1;
						}
					}
					if (loaded.isValidIndex(positionInLoaded))
						loaded.setCurrentIndex(positionInLoaded);
				}
				// Copied so the loaded list reports the same playing, paused or stopped state as
				// the service.
				loaded.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(loaded);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Handles the manager's broadcasts: a loaded or expanded playlist replaces the local one with
	 * stored modes applied and is synced to the service; a failed load starts expansion; an
	 * expansion error hides the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ActionPlaylistLoaded.equals(action)) {
				// This is computed before playlist is replaced, so it compares the service's list
				// with the old activity list. It is false when there is no service. It is true
				// when the service has no list or its list is the same playlist as the old one, and false
				// otherwise.
				boolean replaceServicePlaylist = ! (audioService == null ||
						(audioService.getPlaylist() != null &&
						 ! audioService.getPlaylist().isSamePlaylist(playlist)));
				// Modes are read before the playlist is replaced so the new list takes the stored
				// preferences, not whatever it was saved with.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				// A null result leaves the current playlist and service untouched.
				Playlist loaded = Audio271984_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					// Saved again because a loaded list may have been re-synced; the expanded
					// branch skips this since the expand intent already asked for a save.
					savePlaylist();
					// audioService was non-null when this flag was computed, which the call relies
					// on.
					if (replaceServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlayerControls();
					// A service paused on this playlist shows a blinking elapsed time.
					if (audioService != null && isServicePlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTask != null)
							blinkTask.start();
					}
				}
			} else if (ActionPlaylistNotLoaded.equals(action)) {
				expandPlaylist();
			} else if (ActionPlaylistExpanded.equals(action)) {
				// Same test as in the loaded branch, computed before the playlist is replaced.
				boolean replaceServicePlaylist = ! (audioService == null ||
						(audioService.getPlaylist() != null &&
						 ! audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loaded = Audio271984_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					if (replaceServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Progress stops here whether or not a playlist arrived.
				hideRefreshAction();
			} else if (ActionPlaylistSaved.equals(action)) {
			} else if (ActionError.equals(action)) {
				// The status extra must name a PlaylistStatus constant for valueOf; only
				// ERROR_EXPANDING changes the screen.
				String statusString = intent.getStringExtra(EXTRA_STATUS);
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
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
	 * With the menu item known, its action view is expanded at once; otherwise the request is
	 * remembered for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Looks up the seek bar again on each call. The bar is enabled only when the service plays
	 * this playlist; with a loaded track it gets the duration as maximum, the current position,
	 * both time texts and the once-a-second updater while playing. Any other case disables the
	 * bar.
	 */
	private void refreshPlayerControls() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isServicePlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title comes from the service only when the cached view was dropped,
					// after onStop or playTrackAt.
					if (trackTitleText == null) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					int trackPosition = audioService.getPosition();
					if (trackPosition != -1) {
						seekBar.setProgress(trackPosition);
						setCurrentTimeText(TimeFormatter.format(trackPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTimeText(TimeFormatter.format(totalTime));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is set on each call. User drags seek the service only while it
				// plays this playlist, but the elapsed time text follows the drag in any case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isServicePlayingPlaylist())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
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
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Formats title with the parts that exist: title "Song", artist "A" and year "1999" give "Song
	 * (A, 1999)"; only album "B" gives "Song (B)". Remote items get the uri appended after a
	 * space. Without a title the uri alone is used. The name is then placed in the listening_to
	 * string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String name = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				name = item.title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					name += " (";
					if (hasArtist) {
						name += artist;
						if (hasAlbum)
							name += ", " + album;
						if (hasYear)
							name += ", " + year;
					} else if (hasAlbum) {
						name += album;
						if (hasYear)
							name += ", " + year;
					} else {
						if (hasYear)
							name += year;
					}
					name += ")";
				}
				if (item.isRemote()) {
					if (name.length() > 0)
						name += " ";
					name += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				name = item.uri;
			} else {
				name = "";
			}
		}
		name = getString(R.string.listening_to, name);
		return name;
	}
}
