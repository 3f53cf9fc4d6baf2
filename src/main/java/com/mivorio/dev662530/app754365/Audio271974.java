/*
 * Drives an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, previous and next requests as intents to a bound AudioService, whose
 * broadcasts then update the title, the play/pause buttons and the seek bar. onStart binds the
 * service and registers three broadcast receivers, and onStop unbinds and unregisters them, so the
 * service reference and the receivers are live only between those two calls. Expandable playlists
 * go through a separate playlist manager service, which answers with broadcasts that replace the
 * local playlist and sync it with the audio service. Shuffle and repeat modes are kept in shared
 * preferences and applied to both the local and the service playlists. Row context menus open a
 * track info dialog filled by background tasks, or ask for write-settings and storage permission
 * before a track is set as ringtone, notification or alarm sound.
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
import android.content.res.AssetManager;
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

public class Audio271974 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.PlaylistContextMenuListener
{
	/**
	 * Keys for the Bundle written in onSaveInstanceState and read back in onCreate; each key must
	 * be the same in both places, or the restored value silently falls back to false, null or 0.
	 */
	private static final String STATE_IS_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_LAST_NON_TRACK_HTML = "LastBad7Html";
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String STATE_PROGRESS = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

	/**
	 * Name of the shared preferences file holding the shuffle and repeat modes. The list index,
	 * player state and current track go to getPreferences instead, a different file.
	 */
	private static final String PREFS = "com.mivorio.dev662530.app754365.AudioActivity";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Request codes for the storage permission request. Each code also selects the RingtoneManager
	 * type in ensurePermissionThenSetRingtone and onRequestPermissionsResult, so the three values
	 * must stay distinct.
	 */
	private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
	private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
	private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int ACTION_WRITE_SETTINGS = 50;

	/**
	 * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog before each
	 * show.
	 */
	private static final int DIALOG_METADATA = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Maximum age passed to the playlist manager when loading the saved playlist: 1000 × 60 × 60 ×
     * 24 = 86,400,000 ms. onCreate passes 0 instead while a track info dialog is being restored.
     */
    private static final long RELOAD_INTERVAL = 1000L * 60 * 60 * 24; // 24 hours

	/**
	 * Permission type and track position waiting for an answer; -1 in both means nothing is
	 * pending. They carry a request across the rationale dialog, the settings screen,
	 * onActivityResult and onRequestPermissionsResult.
	 */
	private int pendingType = -1;
	private int pendingAction = -1;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingInstance;

	/**
	 * True when the playlist is built and stored by the playlist manager service rather than
	 * directly from resources; it decides whether onStop saves and onRestart reloads the playlist
	 * file.
	 */
	private boolean playlistExpandable;
	/**
	 * Whether the options menu keeps its refresh item; set from playlistExpandable and carried
	 * across recreation in the saved state.
	 */
	private boolean needRefresh;
	/**
	 * Each flag gates one context menu entry and the matching branch of onContextItemSelected;
	 * both places check the same flag.
	 */
	private boolean shareEnabled;
	private boolean notificationEnabled;
	private boolean alarmEnabled;
	private boolean ringtoneEnabled;

	/**
	 * Decides in onCreateOptionsMenu whether the share item stays, shown as an action with an
	 * icon, or is removed.
	 */
	private boolean shareMenuVisible;

	/**
	 * Remembers a request to show refresh progress made before the refresh menu item existed;
	 * onCreateOptionsMenu replays it once the item has been found.
	 */
	private boolean progressWanted;
	private MenuItem refreshMenuItem;

	private CacheBinding cacheBinding;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from task
	 * callbacks run their UI work there.
	 */
	private final Handler handler = new Handler();

	/**
	 * Set to true when binding to the audio service has been requested.
	 */
	private boolean serviceBinding;

	/**
	 * Set to true when the service bind callback is called.
	 */
	private boolean serviceBound;

	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	/**
	 * The playlist shown in the list. It is replaced by the playlist manager's loaded or expanded
	 * playlist, and by the service's own object when both are the same playlist.
	 */
	private Playlist playlist;

	/**
	 * A single toast reused by showToast, so quick mode changes replace the text instead of
	 * queuing several toasts.
	 */
	private Toast toast;

	/**
	 * When true, the next refreshAdapter or service connection starts track 0; onCreate always
	 * resets it to false.
	 */
	private boolean pendingExpand;
	/**
	 * Flipped on each blinker tick; true makes the next tick show the current time view and false
	 * makes it hide it.
	 */
	private boolean lastRotation;

	private CacheStatusTask cacheStatusTask;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	private AudioServiceReceiver audioReceiver;
	private AudioService audioService;
	private PlayerType playerType = PlayerType.STREAM;

	private static MivorioActivity.ActivityHelper sParentChecker = new MivorioActivity.ActivityHelper();

	private static boolean sAllowed = true;

	/**
	 * Makes the current time view blink by flipping its visibility on each run. It is started when
	 * playback pauses and stopped, with the view forced visible, when the service prepares, plays
	 * or stops.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (lastRotation)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				lastRotation = !lastRotation;
			}
		}
	});

	/**
	 * Moves the seek bar and current time once a second while the service plays. It reposts itself
	 * only while isPlaying is true, so a pause or stop ends the loop and updateSeekBar starts it
	 * again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					final int position = audioService.getPosition();
					// A position of -1 means the service has none; the bar still receives -1,
					// which SeekBar clamps to its minimum, and the time reads 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Returns "audio_event": the lower-cased "Audio" followed by "_event".
	 */
	private static String getAnalyticsTag()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		return sParentChecker.isReachable(this, "material");
	}

	@Override
	public void onBackPressed()
	{
    	super.onBackPressed();
	}

	/**
	 * Overrides the base behaviour with an empty body and does not call super, so nothing extra
	 * happens when the user leaves the screen.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio271974_activity_title);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio271974_activity_title);

		// The controls come from a ViewStub; setting NO_ID lets the inflated layout keep its own
		// root id, and the lookups below find R.id.play, R.id.pause and the others inside it.
		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		if (controls != null)
		{
			controls.setLayoutResource(R.layout.music_controls);
			controls.setInflatedId(ViewStub.NO_ID);
			View controlsView = controls.inflate();
			if (controlsView == null)
			{
				controls.setVisibility(View.GONE);
			}
		}

		// The buttons may already be cached, so each is looked up only when null. The activity is
		// the click listener for every control, and onClick tells them apart by view id.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		final ImageButton shuffleIndicatorButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicatorButton != null)
		{
			shuffleIndicatorButton.setOnClickListener(this);
		}

		final ImageButton repeatIndicatorButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicatorButton != null)
		{
			repeatIndicatorButton.setOnClickListener(this);
		}

		// The list has no null check, so the layout must contain R.id.recycler or this line fails.
		mRecyclerView = (RecyclerView)findViewById(R.id.recycler);
		mRecyclerView.setHasFixedSize(true);

		mLayoutManager = new LinearLayoutManager(this);
		mRecyclerView.setLayoutManager(mLayoutManager);

		// Restores the dialog fields, status text and refresh flags written by
		// onSaveInstanceState; a saved status text is shown in the title at once.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(STATE_IS_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(STATE_LAST_NON_TRACK_HTML);
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);

			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);

			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLLY, 0);

            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null)
            {
                setTrackTitleText(statusText);
            }

            progressWanted = savedInstanceState.getBoolean(STATE_PROGRESS);
            needRefresh = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(STATE_IS_EXPANDABLE);
		}

		// Automatic start of track 0 is never carried across recreation.
		pendingExpand = false;

        // True while a track info dialog is being restored.
        final boolean allowExisting = (showingTrackInfo || trackInfoItem != null);

		// Unless the playlist manager is already busy, load or build the playlist.
		if (!Audio271974_PlaylistManager.isLoadingOrExpanding(this))
		{
            // An expandable playlist is loaded from its saved file by the manager service and
            // arrives later by broadcast. A restored dialog passes a max age of 0 instead of 24
            // hours.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio271974_track_types, R.array.Audio271974_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                loadPlaylistWithMaxAge(allowExisting ? 0 : RELOAD_INTERVAL);
            }
            else
            {
                // A fixed playlist is built at once from the four resource arrays, with the stored
                // shuffle and repeat modes, and handed straight to the adapter.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.key = "Audio271974/" + "playlist_754365_662530_271974";
                pe = pe.withTracks(this, R.array.Audio271974_track_files, R.array.Audio271974_track_titles, R.array.Audio271974_track_descriptions, R.array.Audio271974_track_types);
                pe.source = Playlist.PlaylistSource.AUTOMATIC;
                pe.shuffleMode = this.getShuffleModeFromPrefs();
                pe.repeatMode = this.getRepeatModeFromPrefs();
				pe.className = getClass().getName();
                playlist = pe.build();

                this.refreshAdapter();
            }
		}
		else
		{
			// The manager is busy, so no new request is sent. On a fresh start the flags are
			// computed here; after recreation they come from the saved state.
			if (savedInstanceState == null)
			{
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio271974_track_types, R.array.Audio271974_track_files);
				needRefresh = playlistExpandable;
			}

			// Shows the spinner now, or sets progressWanted so the menu shows it once the refresh
			// item exists.
			if (Audio271974_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}

		// While this screen is in front, the hardware volume keys control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, layout);

        // Records the display rotation at creation in lastRotationIndex.
        final WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            lastRotationIndex = display.getRotation();
        }

        // Passing -1 makes applyToolbarColors read the text colour from the toolbar theme.
        applyToolbarColors(-1);
	}

    private int lastRotationIndex = -1;

	/**
	 * True for a non-null string that differs from lastBadHtml; null input always gives false.
	 * With lastBadHtml "x", input "y" gives true and input "x" gives false.
	 */
	private boolean differsFromLastHtml(final String html)
	{
		return (html != null && !(html.equals(lastBadHtml)));
	}

	/**
	 * Declared volatile, so a write from any thread is seen by readers on other threads; it is
	 * saved to and restored from the instance state.
	 */
	volatile String lastBadHtml;
	/**
	 * The item whose info is being fetched. A non-null value means a fetch is pending or running;
	 * it is saved so a recreated screen shows the progress dialog and starts the fetch again.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Text shown in the metadata dialog. For every field except the title, a null or empty value
	 * hides the heading, divider and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * Scroll offset of the dialog's scroll view, saved across recreation and reset to 0 for each
	 * new result.
	 */
	int trackInfoScrollY;

	/**
	 * Builds each managed dialog once per id; the contents are filled in onPrepareDialog, which
	 * runs before every show.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
		case DIALOG_GETTING_TRACK_INFO:
			{
				final ProgressDialog dlg = new ProgressDialog(this);
				dialog = dlg;

				dlg.setMessage(getString(R.string.getting_track_info));
				dlg.setIndeterminate(true);

				// Cancelling stops the running fetch and removes the dialog, so the next request
				// builds a fresh one and prepares it again.
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
			}
			break;

		case DIALOG_METADATA:
			{
				// The inflated view is kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can reach its text views and scroll view.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				final AlertDialog.Builder builder =
					new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setView(trackInfoView)
					.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener()
					{
						// Both ways of closing the dialog clear showingTrackInfo, so a recreated
						// screen does not reopen it.
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					});

				dialog = builder.create();
			}
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_METADATA)
		{
			if (showingTrackInfo)
			{
				if (trackInfoView != null)
				{
					TextView tv;
					View line;
					View heading;

					tv = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (tv != null)
					{
						// A missing title shows a placeholder string rather than hiding the row.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							tv.setText(trackInfoTitle);
						}
						else
						{
							tv.setText(getString(R.string.track_has_no_title));
						}
					}

					// Artist, album, year, stream stats and description follow one pattern: a
					// non-empty value shows heading, divider and text, and otherwise all three
					// become GONE.
					heading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after layout has measured the
							// content; the saved offset is restored only when a description is
							// shown.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(new Runnable() {
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}

				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			// Preparing the progress dialog starts the fetch for trackInfoItem. Live streams use
			// MetadataFetchTask unless the URL equals lastBadHtml, assets are opened through
			// AssetManager, and other items use FileMetadataTask. Stream results go to
			// onTrackInfoLoaded through PlaylistLoadListener, tags to TrackInfoLoadListener.
			final AudioItem item = trackInfoItem;
			if (item != null)
			{
				final boolean isStream = item.type.isLive();
				if (isStream)
				{
					if (differsFromLastHtml(item.uri))
					{
						trackInfoItem = item;

						final MetadataFetchTask sct = new MetadataFetchTask(new PlaylistLoadListener(this, item));

						trackInfoTask = sct;
						sct.execute(new String[]{item.uri});
					}
					else
					{
						onTrackInfoLoaded(item, TrackInfo2.empty());
					}
				}
				else
				{
					trackInfoItem = item;

					TrackInfoListener listener = new TrackInfoLoadListener(this, item);

					final boolean isAssetTrack = item.isAsset();
					if (isAssetTrack)
					{
						final AssetInfoTask sct = new AssetInfoTask(listener);

						trackInfoTask = sct;

						try
						{
							final AssetManager am = getAssets();
							AssetFileDescriptor afd = null;
							String name = item.uri;

							// Asset tracks sit under the playlist's folder when one is set; folder
							// "music" and uri "a.mp3" open "music/a.mp3".
							final String folder = (playlist != null) ? playlist.folder : null;
							if (folder != null && !("".equals(folder)))
							{
								name = folder + "/" + name;
							}

							// openFd throws IOException when the asset cannot be opened; the catch
							// then clears the task state and posts an error toast naming the
							// track.
							afd = am.openFd(name);
							sct.execute(new AssetFileDescriptor[]{afd});
						}
						catch (IOException ex)
						{
							ex.printStackTrace();

							trackInfoTask = null;
							trackInfoItem = null;

							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										final Toast toast = Toast.makeText(Audio271974.this,
											getString(R.string.error_getting_track_info_with_arg, item.title),
											Toast.LENGTH_LONG
											);

										toast.show();
									}
								});
							}
						}
					}
					else
					{
						final FileMetadataTask sct = new FileMetadataTask(listener);
						trackInfoTask = sct;
						sct.execute(new String[]{item.uri});
					}
				}
			}
			else
			{
				// No item was set before the dialog was shown, so only the no-argument error toast
				// is posted.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							final Toast toast = Toast.makeText(Audio271974.this,
								R.string.error_getting_track_info_with_no_arg,
								Toast.LENGTH_LONG
								);

							toast.show();
						}
					});
				}
			}
		}
	}

	/**
	 * Builds the share text for an item: its title, then "(artist, album, year)" for the non-empty
	 * parts, then the URI for remote items, all wrapped in listening_to. Title "Song", artist "A",
	 * year "1999" and remote URI u give "Song (A, 1999) u". A null item gives listening_to with an
	 * empty argument.
	 */
	private String trackDescription(AudioItem item)
	{
		String s = "";

		if (item != null)
		{
			String url = "";
			s = item.title;
			// An empty title falls back to the URI alone and skips the details and the remote URI;
			// both empty give an empty argument.
			if (s == null || s.length() == 0)
			{
				url = item.uri;
				if (url != null && url.length() > 0)
				{
					s = item.uri;
				}
				else
				{
					s = "";
				}
			}
			else
			{
				boolean hasArtist = false;
				boolean hasAlbum = false;
				boolean hasYear = false;

				String artist = item.artist;
				if (artist != null && artist.length() > 0)
				{
					hasArtist = true;
				}

				String album = item.album;
				if (album != null && album.length() > 0)
				{
					hasAlbum = true;
				}

				String year = item.year;
				if (year != null && year.length() > 0)
				{
					hasYear = true;
				}

				// Commas come only between present parts, so an album alone gives "Title (Album)"
				// and a year alone "Title (1999)".
				if (hasArtist || hasAlbum || hasYear)
				{
					s += " (";
					if (hasArtist)
					{
						s += artist;
						if (hasAlbum)
						{
							s += ", " + album;
						}
						if (hasYear)
						{
							s += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						s += album;
						if (hasYear)
						{
							s += ", " + year;
						}
					}
					else if (hasYear)
					{
						s += year;
					}
					s += ")";
				}

				// Remote items append their URI, separated by a space, so the shared text points
				// to the stream.
				if (item.isRemote())
				{
					if (s.length() > 0) s += " ";
					s += item.uri;
				}
			}
		}

		return getString(R.string.listening_to, s);
	}

	/** The fetch is over: the next track info request starts afresh. */
	void clearTrackInfoTask()
	{
		trackInfoTask = null;
		trackInfoItem = null;
	}

	/** The track info dialog opens at its top with the new fields. */
	void updateTrackInfo()
	{
		trackInfoScrollY = 0;
	}

	/** This screen runs no repeating track info fetch, so there is none to stop. */
	void stopTrackInfoUpdates()
	{
	}

	/**
	 * Takes a stream fetch result, either straight from onPrepareDialog or through
	 * PlaylistLoadListener. The task state is cleared at once and the dialog work is posted to the
	 * handler, so views are only touched on the main thread.
	 */
	void onTrackInfoLoaded(final AudioItem item, final TrackInfo2 info)
	{
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable() {
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String s;

					final String separator = System.getProperty("line.separator");

					// TrackInfo2.empty() is compared by reference, so only that exact instance, or
					// null, counts as empty and leaves the stats blank.
					if (info == null || info == TrackInfo2.empty())
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						if (info.getSongTitle().length() > 0)
						{
							// Title "Radio" and song "Tune" give "Radio", two line separators,
							// then "Tune", so the song sits below a blank line.
							trackInfoTitle = item.title + separator + separator + info.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						// online == 0 selects the offline string and any other value counts as
						// online; each stat then takes its own line.
						s = getString( info.online == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online);
						s += separator;
						s += getString( R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						s += separator;
						s += getString( R.string.metadata_peak_listeners, info.peakListeners);
						s += separator;
						s += getString( R.string.metadata_max_listeners, info.maxListeners);
						s += separator;
						s += getString( R.string.metadata_bitrate, info.bitrate);

						trackInfoShoutcast = s;
					}

					// Streams carry no tag fields, so artist, album and year are blanked and their
					// rows hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_METADATA);

					differsFromLastHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Inflates the menu, then removes the share and refresh items when they do not apply. Keeping
	 * refreshMenuItem lets showRefreshProgress expand it later.
	 */
	@Override
	public boolean onCreateOptionsMenu( Menu menu)
	{
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible)
        {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null)
                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is reset each time the menu is built, so an item from an earlier menu is
        // never expanded.
        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a progress request that arrived before the menu existed.
            if (progressWanted)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Expands the refresh action view and clears progressWanted when the item exists; otherwise
	 * sets progressWanted so onCreateOptionsMenu does it once the item is created.
	 */
	private void showRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
            MenuItemCompat.expandActionView(refreshMenuItem);
			progressWanted = false;
		}
		else
		{
			progressWanted = true;
		}
	}

	/**
	 * Collapses the action view if there is one and always clears the deferred request, so a later
	 * menu build shows no spinner.
	 */
	private void hideRefreshProgress()
	{
	    if (refreshMenuItem != null)
	    {
            MenuItemCompat.collapseActionView(refreshMenuItem);
	    }

	    progressWanted = false;
	}

	/**
	 * Cases that leave handled false also reach the base class; the shuffle items are applied here
	 * and still passed on.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean handled = true;

		switch (item.getItemId())
		{
		case R.id.goto_current_track:
			final Toast toast = Toast.makeText(Audio271974.this, R.string.no_current_track, Toast.LENGTH_LONG);
			toast.show();
			break;

		// The scroll position and player state are saved before the manager is asked to rebuild
		// the playlist.
		case R.id.refresh:
			savePlaylistState();
			expandPlaylist();
			String tag = getAnalyticsTag();
			String activityTitle = getActivityTitleForAnalytics();

			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;

		// Repeat items act only with a playlist; without one they fall through to the base class.
		case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else
            {
                handled = false;
            }
			break;

		case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else
            {
                handled = false;
            }
			break;

		case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else
            {
                handled = false;
            }
			break;

		// Stop is sent as an intent carrying the service's stop action to the service's own class.
		case R.id.stop:
			if (audioService != null)
			{
				final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;

		// Share text prefers the service's now-playing text when it has a track, skipping the
		// no_track placeholder, plus the URI of a remote item; next the local current item's
		// description; last a name resolved from iconResId.
		case R.id.share:
			String listeningTo = "";
			if (audioService != null && audioService.hasTrack())
			{
				String s = audioService.getNowPlayingText();
				if (s != null && s.length() > 0 && !(s.equals(getString(R.string.no_track))))
				{
					listeningTo = getString(R.string.listening_to, s);
				}

				final AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote())
				{
					if (listeningTo.length() > 0) listeningTo += " ";
					listeningTo += currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				final AudioItem audioItem = playlist.getCurrentItem();
				listeningTo = trackDescription(audioItem);
			}

			if (listeningTo.length() == 0)
			{
				listeningTo = getString(R.string.listening_to, ActivityIdResolver.resolve(this, iconResId));
			}

			final Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
			startActivity(intent);
			break;

		default:
			handled = false;
			break;
		}

		if (!handled)
		{
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * Checks the shuffle and repeat submenu items that match the stored preferences each time the
	 * menu is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null)
        {
            final SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null)
            {
                final Playlist.ShuffleMode sm = getShuffleModeFromPrefs();
                final int id = (sm == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                final MenuItem item = subMenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null)
        {
            final SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null)
            {
                // Starts at the OFF item, so a mode outside the three cases still checks an item.
                int id = R.id.repeat_mode_off;

                final Playlist.RepeatMode rm = getRepeatModeFromPrefs();
                switch (rm)
                {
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

                final MenuItem item = subMenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Stops the blinker, cancels any track info fetch and clears the pending item; the service
	 * reference is dropped after onStop has unbound.
	 */
	@Override
    protected void onDestroy()
    {
        super.onDestroy();

		if (blinker != null)
		{
			blinker.stop();
		}

		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;
		audioService = null;
	}

	/**
	 * -1 means no swatch colour: the background keeps its colour and only the text colours are
	 * reapplied.
	 */
	@Override
	protected void onToolbarSwatchReady(final int swatchColor, final int textColor) 
	{
		if (swatchColor != -1)
		{
			toolbarSwatchColor = swatchColor;

			final LinearLayout bottomBackground = (LinearLayout)findViewById(R.id.music_controls);
			if (bottomBackground != null)
			{
				bottomBackground.setBackgroundColor(toolbarSwatchColor);
			}
		}

		applyToolbarColors(textColor);
	}

	/**
	 * Tints for the text and main buttons and for the shuffle and repeat indicators;
	 * applyToolbarColors recomputes both, and the indicator updates reuse them.
	 */
	private int toolbarSwatchColor;
	private int toolbarTextColor = 0xDFFFFFFF;
	private int iconTint = 0xDFFFFFFF;
	/**
	 * -1 reads the text colour from the toolbar theme, keeping the current value if the theme does
	 * not resolve; any other value is used as given. Since opaque white 0xFFFFFFFF equals -1 as an
	 * int, it cannot be passed as an explicit colour.
	 */
	private void applyToolbarColors(final int toolbarColor)
	{
		if (toolbarColor == -1)
		{
			final int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		}
		else
		{
			toolbarTextColor = toolbarColor;
		}

		// The indicator tint starts equal to the text colour and is replaced by the theme's
		// secondary text colour when the theme resolves.
		iconTint = toolbarTextColor;
		{
			final int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				iconTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), toolbarTextColor);
			}
		}

		ImageView buttonView = (ImageView)findViewById(R.id.play);
		if (buttonView != null)
		{
			buttonView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

		buttonView = (ImageView)findViewById(R.id.pause);
		if (buttonView != null)
		{
			buttonView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(toolbarTextColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(toolbarTextColor);
		}

		buttonView = (ImageView)findViewById(R.id.prev);
		if (buttonView != null)
		{
			buttonView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

		buttonView = (ImageView)findViewById(R.id.next);
		if (buttonView != null)
		{
			buttonView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

		buttonView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (buttonView != null)
		{
			buttonView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}

		buttonView = (ImageView)findViewById(R.id.indicator_repeat);
		if (buttonView != null)
		{
			buttonView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(toolbarTextColor);
		}

	}

	/**
	 * Binds the audio service once and registers the three receivers, each guarded by its flag or
	 * null field, so a repeated onStart neither binds nor registers twice. onStop undoes all of
	 * this.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// Read again on every start, so a changed default play mode applies.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// serviceBinding marks a request in flight, so a second onStart before onServiceConnected
		// does not bind again.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			// BIND_AUTO_CREATE creates the service if it is not running; the START action and
			// PLAYER_TYPE 0 travel with the bind intent.
			final Intent intent = new Intent("com.mivorio.dev662530.app754365.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev662530.app754365.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app754365.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev662530.app754365.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev662530.app754365.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev662530.app754365.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev662530.app754365.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app754365.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev662530.app754365.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app754365.Audio271974.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev662530.app754365.Audio271974.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev662530.app754365.Audio271974.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev662530.app754365.Audio271974.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev662530.app754365.Audio271974.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, filter);
			}
		}

		// Without a service yet this only disables the bar; onServiceConnected calls it again once
		// the service arrives.
		updateSeekBar();
	}

	protected RecyclerView mRecyclerView;
	protected LinearLayoutManager mLayoutManager;
    /**
     * Key in the activity's own preferences for the first fully visible list row.
     */
    private static final String LIST_INDEX = "listIndex";

	/**
	 * Writes the first completely visible row, or 0 when none is, and with a playlist also its
	 * playback state name and current index. commit writes synchronously, so the values are stored
	 * before the method returns.
	 */
	private void savePlaylistState()
	{
		if (mLayoutManager != null)
		{
			int listIndex = mLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}

			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt(LIST_INDEX, listIndex);
	
					if (playlist != null)
					{
						editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
	 * the cache status task, unbinds the service and unregisters every receiver. The cached title
	 * and seek bar are dropped and looked up again later.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
            if (!Audio271974_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylistFile();
            }
		}

		if (cacheStatusTask != null)
		{
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}

		// Both flags are reset so the next onStart binds again.
		if (serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleView = null;
		seekBar = null;

		// Collapses the spinner and also clears any deferred request for it.
		hideRefreshProgress();
	}

	/**
	 * Handles the playlist manager's replies. A loaded or expanded playlist replaces the local
	 * one, takes the stored modes and is synced with the service; a missing saved playlist starts
	 * an expansion; an expanding error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev662530.app754365.Audio271974.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
                // Worked out before playlist is replaced: it stays true only when the service is
                // bound and holds either no playlist or the same playlist as the old local one, so
                // a different list in the service is not replaced here.
                boolean syncAfterLoad = true;
                if (audioService == null ||
                    (audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    syncAfterLoad = false;
                }

                final Playlist.RepeatMode repeatMode = getRepeatModeFromPrefs();
                final Playlist.ShuffleMode shuffleMode = getShuffleModeFromPrefs();

				final Playlist loadedPlaylist = Audio271974_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);
					refreshAdapter();

                    updateShuffleIndicator(getShuffleModeFromPrefs());
                    updateRepeatIndicator(getRepeatModeFromPrefs());

					// Only this branch saves the file again; the expand request already carries
					// SAVE_AFTER_EXPANDING true.
					savePlaylistFile();
					
					if (syncAfterLoad)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

	                updateSeekBar();

					// Resumes blinking the time when the service is paused on this list.
					if (audioService != null && isCurrentPlaylistPlaying()
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
						{
							blinker.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev662530.app754365.Audio271974.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved playlist, so it is built anew through the manager.
				expandPlaylist();
			}
			else if ("com.mivorio.dev662530.app754365.Audio271974.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean syncAfterLoad = true;
				
                if (audioService == null ||
                    (audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    syncAfterLoad = false;
                }

                final Playlist.RepeatMode repeatMode = getRepeatModeFromPrefs();
                final Playlist.ShuffleMode shuffleMode = getShuffleModeFromPrefs();

                final Playlist loadedPlaylist = Audio271974_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistWithService(playlist);
					refreshAdapter();

	                updateShuffleIndicator(getShuffleModeFromPrefs());
	                updateRepeatIndicator(getRepeatModeFromPrefs());

					if (syncAfterLoad)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				hideRefreshProgress();
			}
			else if ("com.mivorio.dev662530.app754365.Audio271974.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev662530.app754365.Audio271974.PlaylistManager.broadcast.ERROR".equals(action))
			{
				final String s = intent.getStringExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.STATUS");
				// valueOf throws IllegalArgumentException for a string that is not a
				// PlaylistStatus name; only ERROR_EXPANDING has an effect.
				final PlaylistStatus status = (s != null ? PlaylistStatus.valueOf(s) : null);
				if (status != null)
				{
					switch (status)
					{
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * The playlist goes to the manager through its static current playlist, set before the SAVE
	 * intent is started, not through the intent; the order of these two lines matters.
	 */
	private void savePlaylistFile()
	{
		final Intent intent = new Intent("com.mivorio.dev662530.app754365.Audio271974.PlaylistManager.action.SAVE", null, this, Audio271974_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", "Audio271974_playlist.json");
		Audio271974_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Seeds the manager with a playlist carrying the key, modes and class name but no tracks, then
	 * passes the four resource array ids and the file name. The spinner shows until
	 * PLAYLIST_EXPANDED or an expanding error arrives.
	 */
	private void expandPlaylist()
	{
		// Built with the application context, unlike the other manager intents.
		final Intent intent = new Intent("com.mivorio.dev662530.app754365.Audio271974.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio271974_PlaylistManager.class);
	
		final Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.key = "Audio271974/" + "playlist_754365_662530_271974";
		pe.source = Playlist.PlaylistSource.AUTOMATIC;
		pe.shuffleMode = this.getShuffleModeFromPrefs();
		pe.repeatMode = this.getRepeatModeFromPrefs();
		pe.className = getClass().getName();
		Audio271974_PlaylistManager.setCurrentPlaylist(pe.build());

		intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILES_RES_ID", R.array.Audio271974_track_files);
		intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio271974_track_titles);
		intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio271974_track_descriptions);
		intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio271974_track_types);
		intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", "Audio271974_playlist.json");
		intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshProgress();
	}

	/**
	 * Reads the stored mode name with SEQUENTIAL as the default. valueOf never returns null and
	 * throws on an unknown name, so the fallbacks below run only when prefs is null.
	 */
	private Playlist.ShuffleMode getShuffleModeFromPrefs()
	{
		Playlist.ShuffleMode shuffleMode = null;
		final SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null)
		{
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
			{
                shuffleMode = audioService.getShuffleMode();
			}
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
		}

        return shuffleMode;
    }

    /**
     * Same scheme as getShuffleModeFromPrefs, with OFF as the default; an unknown stored name
     * throws.
     */
    private Playlist.RepeatMode getRepeatModeFromPrefs()
	{
		Playlist.RepeatMode repeatMode = null;
		final SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null)
		{
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
		}

        return repeatMode;
	}

	/**
	 * Creates the adapter the first time and otherwise swaps in the current playlist, then scrolls
	 * to the row saved by savePlaylistState.
	 */
	private void refreshAdapter()
	{
		if (mRecyclerView != null)
		{
			if (mRecyclerView.getAdapter() == null)
			{
				mRecyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio271974));
			}
			else
			{
				final PlaylistAdapter ad = (PlaylistAdapter)mRecyclerView.getAdapter();
				if (ad != null)
				{
					ad.setPlaylist(playlist);
				}
			}

			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				final int position = prefs.getInt(LIST_INDEX, 0);
				if (mLayoutManager != null)
				{
					mLayoutManager.scrollToPosition(position);
				}
			}

			// See if we need to kick off some active track.
			if (pendingExpand && playlist != null && audioService != null)
			{
				final boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				// Starts the first track when the service is stopped, or paused on a different
				// list; a pause on this same list is left alone.
				if (audioService.isStopped() || (audioService.isPaused() && !sameList))
				{
					playTrackAt(0);
				}

				pendingExpand = false;
			}
		}
	}

    /**
     * Negative positions are ignored; any other position starts that track through playTrackAt.
     */
    @Override
    public final void onTrackClick(int position)
    {
		if (position >= 0)
		{
			playTrackAt(position);

			final String tag = getAnalyticsTag();
			final String activityTitle = getActivityTitleForAnalytics();
		}
    }

    /**
     * Group ids encode the action and item ids the track position, matching the switch in
     * onContextItemSelected: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share. The
     * ringtone entry also needs a device with a phone radio.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
		if (playlist != null && playlist.isValidIndex(position))
		{
            final AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled)
            {
                if (isCellularPhone())
                {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }

			if (notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

			if (alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

			if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// The item id holds the track position, the group id the action.
		final int position = menuItem.getItemId();
		// An item id of -1 carries no track position, so it goes to the base class.
		if (position == -1)
		{
			return super.onContextItemSelected(menuItem);
		}

		switch (menuItem.getGroupId())
		{
		// For groups 1 to 3, write-settings access is checked first; without it the settings
		// screen is offered and onActivityResult resumes with the saved type and position.
		case 1:
			if (ringtoneEnabled)
			{
				if (canWriteSettings())
				{
					ensurePermissionThenSetRingtone(PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
				}
				else
				{
					requestWriteSettingsPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
				}
			}
			break;

		case 2:
			if (notificationEnabled)
			{
				if (canWriteSettings())
				{
					ensurePermissionThenSetRingtone(PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
				}
				else
				{
					requestWriteSettingsPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
				}
			}
			break;

		case 3:
			if (alarmEnabled)
			{
				if (canWriteSettings())
				{
					ensurePermissionThenSetRingtone(PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM, position);
				}
				else
				{
					requestWriteSettingsPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM, position);
				}
			}
			break;

		// Share builds its text from the chosen row, not from what the service plays.
		case 4:
			if (shareEnabled)
			{
				Intent intent = null;
				if (playlist != null)
				{
					final AudioItem item = playlist.getItem(position);
					if (item != null)
					{
						String listeningTo = trackDescription(item);
						if (listeningTo.length() == 0)
						{
							listeningTo = getString(R.string.listening_to, ActivityIdResolver.resolve(this, iconResId));
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
					}
					else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (intent != null)
				{
					startActivity(intent);
				}
			}
			break;

		// onPrepareDialog reads trackInfoItem to start the fetch, so it must be set before
		// showDialog.
		case 6:
			if (playlist != null)
			{
				final AudioItem item = playlist.getItem(position);
				if (item != null)
				{
					item.type.isLive();
					trackInfoItem = item;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;

		// Groups 11 to 19 act on the cache and playback. Downloads call the bound cache service
		// when present and send an intent otherwise; 11 passes autoplay true on both paths and 12
		// passes false.
		case 11:
			if (playlist != null)
			{
				final AudioItem item = playlist.getItem(position);
				if (item != null && item.isDownloadable() && !item.type.isLive())
				{
					if (audioCacheService != null)
					{
						audioCacheService.download(item.uri, false, true);
					}
					else
					{
						final Intent intent = new Intent("com.mivorio.dev662530.app754365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev662530.app754365.extra.FROM_URI", item.uri);
						intent.putExtra("com.mivorio.dev662530.app754365.extra.AUTOPLAY", true);
						startService(intent);
					}

					final String tag = getAnalyticsTag();
					final String activityTitle = getActivityTitleForAnalytics();
				}
			}
			break;

		case 12:
			if (playlist != null)
			{
				final AudioItem item = playlist.getItem(position);
				if (item != null && item.isDownloadable() && !item.type.isLive())
				{
					if (audioCacheService != null)
					{
						audioCacheService.download(item.uri, false, false);
					}
					else
					{
						final Intent intent = new Intent("com.mivorio.dev662530.app754365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev662530.app754365.extra.FROM_URI", item.uri);
						intent.putExtra("com.mivorio.dev662530.app754365.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;

		// Cancelling works only through the bound cache service; without it nothing happens.
		case 13:
			if (playlist != null && audioCacheService != null)
			{
				final AudioItem item = playlist.getItem(position);
				if (item != null)
				{
					audioCacheService.cancelDownload(item.uri);
				}
			}
			break;

		// Groups 14 and 15 both play the track.
		case 14:
		case 15:
			{
				playTrackAt(position);

				final String tag = getAnalyticsTag();
				final String activityTitle = getActivityTitleForAnalytics();
			}
			break;

		// 16 pauses and 17 stops, but only when the position is the current track of the list the
		// service holds.
		case 16:
			if (audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
			{
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;

		case 17:
			if (audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
			{
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;

		// 18 rewinds: the current track of the service's list is seeked to 0 and its cached
		// progress reset; any other track only has its cached progress reset, which needs the
		// cache service. The list redraws only when something changed.
		case 18:
			if (audioService != null && playlist != null)
			{
				boolean changed;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(position), 0);
					}
					changed = true;
				}
				else if (audioCacheService != null)
				{
					audioCacheService.setProgress(playlist.getUri(position), 0);
					changed = true;
				}
				else
				{
					changed = false;
				}

				if (changed)
				{
					RecyclerView.Adapter ad = mRecyclerView.getAdapter();
					if (ad != null)
					{
						ad.notifyDataSetChanged();
					}
				}
			}
			break;

		// 19 deletes the track's cached file, directly or by intent.
		case 19:
			if (playlist != null)
			{
				final AudioItem item = playlist.getItem(position);
				if (item != null)
				{
					if (audioCacheService != null)
					{
						audioCacheService.deleteCachedFile(item.uri);
					}
					else
					{
						final Intent intent = new Intent("com.mivorio.dev662530.app754365.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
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

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Saves the list position and player state on every pause.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaylistState();

		retainingInstance = false;
	}

	/**
	 * For an expandable playlist, reads the manager's last status: EXPANDED expands again, SAVED
	 * reloads with a 24-hour max age, and any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

        final boolean isExpandable = playlistExpandable;
        if (isExpandable)
        {
            AdManager.resume();

            final PlaylistStatus status = Audio271974_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {            
                loadPlaylistWithMaxAge(RELOAD_INTERVAL);
            }
        }
	}

    /**
     * Asks the manager to load the saved playlist file, no older than maxAge;
     * PlaylistManagerReceiver handles the reply.
     */
    private void loadPlaylistWithMaxAge(final long maxAge)
    {
        final Intent intent = new Intent("com.mivorio.dev662530.app754365.Audio271974.PlaylistManager.action.LOAD", null, this, Audio271974_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", "Audio271974_playlist.json");
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the pending fetch item, the dialog fields, the dialog's live scroll offset while it
	 * shows, and the refresh flags and status text read back in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Only a pending fetch is saved; on recreation onCreate sees it and loads with max age 0.
		if (trackInfoItem != null)
		{
			outState.putParcelable(STATE_GETTING_TRACK_INFO, trackInfoItem);
		}
		outState.putString(STATE_LAST_NON_TRACK_HTML, lastBadHtml);

		outState.putBoolean(STATE_IS_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				final View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt(STATE_TRACK_INFO_SCROLLY, trackInfoScrollY);
				}
			}
		}
		outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(STATE_PROGRESS, progressWanted);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefresh);
		outState.putBoolean(STATE_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			switch (v.getId())
			{
			// Play hands the local playlist to the service and asks it to play the playlist's
			// current index, or 0 without a playlist.
			case R.id.play:
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					int trackIndex = 0;
					if (playlist != null)
					{
						trackIndex = playlist.getCurrentIndex();
					}

					final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev662530.app754365.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev662530.app754365.extra.PLAYER_TYPE", 0);
					startService(intent);

					final String tag = getAnalyticsTag();
					final String activityTitle = getActivityTitleForAnalytics();
				}
				break;

			case R.id.pause:
				if (audioService != null)
				{
					final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.stop:
				if (audioService != null)
				{
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			// When the service holds this list, previous and next go through the service;
			// otherwise only the local current index moves and the list redraws, without starting
			// playback.
			case R.id.prev:
				if (isCurrentPlaylistPlaying())
				{
					final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter ad = mRecyclerView.getAdapter();
					if (ad != null)
					{
						ad.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.next:
				if (isCurrentPlaylistPlaying())
				{
					final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.advance( Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter ad = mRecyclerView.getAdapter();
					if (ad != null)
					{
						ad.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			// Toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode.
			case R.id.indicator_shuffle:
                {
                    final Playlist.ShuffleMode sm = getShuffleModeFromPrefs();
                    if (sm == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                }
                break;

			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
			case R.id.indicator_repeat:
                {
                    Playlist.RepeatMode rm = getRepeatModeFromPrefs();
                    switch (rm)
                    {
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
                break;
			}
		}
	}

    /**
     * Applies the mode to the local and service playlists, updates the indicator, stores the mode,
     * then toasts msg when it is non-empty.
     */
    private void setShuffleMode(final Playlist.ShuffleMode sm, final String msg)
    {
        // Update playlist
        if (playlist != null)
        {
            // Choosing SHUFFLE also reshuffles the local list; SEQUENTIAL only sets the mode.
            playlist.shuffleMode = sm;
            if (sm == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        final Playlist svcPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (svcPlaylist != null)
        {
            svcPlaylist.shuffleMode = sm;
            // The service list is reshuffled only when there is no local list or its order differs
            // from the local one.
            if (sm == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !svcPlaylist.hasSameOrder(playlist)))
            {
                svcPlaylist.shuffle();
            }
        }

        // Update indicator
        updateShuffleIndicator(sm);

        // Save preference
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_SHUFFLE_MODE, sm.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
        {
            showToast(msg);
        }
    }

    /**
     * SHUFFLE tints the icon with the text colour; SEQUENTIAL and any other value reset the icon
     * and use iconTint.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode sm)
    {
        ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null)
        {
            switch (sm)
            {
                case SHUFFLE:
                    btn.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Repeat reaches the service through its setRepeatMode, while shuffle is set on the service's
     * playlist.
     */
    private void setRepeatMode(final Playlist.RepeatMode rm, final String msg)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(rm);
        }

        // Update playlist
        if (playlist != null)
        {
            playlist.repeatMode = rm;
        }

        // Update indicator
        updateRepeatIndicator(rm);

        // Save preference
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_REPEAT_MODE, rm.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
        {
            showToast(msg);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon; ALL_TRACKS and OFF share the plain icon and differ in
     * tint.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode rm)
    {
        ImageView btn = (ImageView) findViewById(R.id.indicator_repeat);
        if (btn != null)
        {
            switch (rm)
            {
                case ONE_TRACK:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    btn.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    btn.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Creates one short toast on first use and reuses it; a null or empty message shows nothing.
     */
    private void showToast(final String msg)
	{
		if (msg != null && msg.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Last text put in the title, saved across recreation; the receiver compares it with no_track
	 * before blanking the title.
	 */
	private String statusText;

	/**
	 * Records the text even when the title view is missing, so it can be restored later.
	 */
	private void setTrackTitleText(String s)
	{
        statusText = s;

		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(s);
		}
	}

	private void setTotalTimeText(String s)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(s);
		}
	}

	private void setCurrentTimeText(String s)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(s);
		}
	}

	/**
	 * Sets the local current index, then, when the adapter has an item there and the service is
	 * bound, gives the playlist to the service and plays that index. titleView is cleared so
	 * updateSeekBar refreshes the title.
	 */
	private void playTrackAt(final int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		final PlaylistAdapter ad = (PlaylistAdapter) mRecyclerView.getAdapter();
		final AudioItem item = (ad != null ? ad.getItem(trackIndex) : null);
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev662530.app754365.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			titleView = null;

			// If the bind flag is down, the same intent rebinds and onServiceConnected updates the
			// seek bar; otherwise it is updated here.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	/**
	 * Brings the given playlist in line with the service's playlist and hands it to the service.
	 */
	private void syncPlaylistWithService(final Playlist newPlaylist)
	{
		// A different service list that is the same playlist as the new one moves the new list's
		// current index to the service's track: its service index, or, when that does not match
		// the playing item, the item's position found by item and then by URI. A different
		// playlist leaves everything unchanged.
		if (audioService != null && newPlaylist != null)
		{
			final Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null)
			{
				Playlist.validate();
				if (!svcPlaylist.matches(playlist))
				{
					if (!svcPlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					int index = svcPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						final AudioItem svcItem = audioService.getCurrentItem();
						if (svcItem != null)
						{
							index = newPlaylist.indexOf(svcItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(svcItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied from the service whenever it holds a list.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * False without the cache service or for a null or empty URL; otherwise checks that the file
	 * at the cache path exists on disk.
	 */
	private boolean cachedFileExists(final String url)
	{
		return audioCacheService != null && url != null && url.length() > 0
			&& new File(audioCacheService.getFilePath(url)).exists();
	}

	/**
	 * Records the request, then sets the sound at once when storage write permission is granted,
	 * or asks for it, first showing a rationale dialog when the system suggests one. The request
	 * code is the type, so onRequestPermissionsResult knows which sound to set.
	 */
	private void ensurePermissionThenSetRingtone(final int type, final int action)
	{
		pendingType = type;
		pendingAction = action;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				final DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dlg, int id)
					{
						// OK and Cancel share this listener; only the positive button goes on to
						// request permission.
						switch (id)
						{
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(
								Audio271974.this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								pendingType
								);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							pendingType = -1;
							pendingAction = -1;
							break;
							
						default:
							pendingType = -1;
							pendingAction = -1;
							break;
						}
					}
				};

				final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dlg)
					{
						pendingType = -1;
						pendingAction = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request), positiveListener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(
					this, 
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type
					);
			}
		}
		else
		{
			switch (type)
			{
			case PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE:
				setRingtoneFromItem(action, RingtoneManager.TYPE_RINGTONE);
				break;

			case PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
				setRingtoneFromItem(action, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM:
				setRingtoneFromItem(action, RingtoneManager.TYPE_ALARM);
				break;
			}

			// Cleared after use so the request cannot be replayed later.
			pendingType = -1;
			pendingAction = -1;
		}
	}

	/**
	 * Sets the sound for the pending position when the first result is a grant; an empty result
	 * array counts as a denial. The pending values are cleared whatever the answer.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults)
	{
		switch (requestCode)
		{
		case PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtoneFromItem(pendingAction, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtoneFromItem(pendingAction, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtoneFromItem(pendingAction, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingType = -1;
		pendingAction = -1;
	}

    /**
     * Asks for confirmation before opening the system write-settings screen; declining or
     * cancelling clears the pending request, while accepting keeps it for onActivityResult.
     */
    private void requestWriteSettingsPermission(int type, int action)
    {
        pendingType = type;
        pendingAction = action;

		final DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dlg, int id)
			{
				switch (id)
				{
				case DialogInterface.BUTTON_POSITIVE:
					{
						final Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens the screen at this app's own entry.
						intent.setData(Uri.parse("package:com.mivorio.dev662530.app754365"));
						startActivityForResult(intent, ACTION_WRITE_SETTINGS);
					}
					break;
				default:
					pendingType = -1;
					pendingAction = -1;
					break;
				}
			}
		};

		final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dlg)
			{
				pendingType = -1;
				pendingAction = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), positiveListener, cancelListener);
    }

    /**
     * Resumes the ringtone flow when access was granted and a request is still pending; storage
     * permission is checked next.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == ACTION_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingType != -1 && pendingAction != -1)
                {
                    ensurePermissionThenSetRingtone(pendingType, pendingAction);
                }
            }
            else
            {
                pendingType = -1;
                pendingAction = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Both buttons share one listener, which tells them apart by the button id it receives.
     */
    private void showConfirmDialog(final String msg, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener)
	{
		final AlertDialog.Builder builder =
			new AlertDialog.Builder(Audio271974.this)
			.setMessage(msg)
			.setPositiveButton(android.R.string.ok, listener )
			.setNegativeButton(android.R.string.cancel, listener )
		.setOnCancelListener(cancelListener)
			;
		builder.create().show();
	}

	/**
	 * Refuses without mounted external storage, without a playlist or valid item, for live
	 * streams, and for ringtones on devices without a phone radio; otherwise starts
	 * SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
	 */
	private void setRingtoneFromItem(int position, int type)
	{
		final boolean mounted = Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
		if (mounted)
		{
			if (playlist != null)
			{
                final AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null)
				{
					if (item.type.isLive())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (!isCellularPhone() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev662530.app754365.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev662530.app754365.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev662530.app754365.SetRingtoneService.RINGTONE_TYPE", type);
			
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException, so callers must pass one of the three types.
	 */
	private String getRingtoneTypeName(final int type)
	{
		String s = "";

		switch (type)
		{
		case RingtoneManager.TYPE_ALARM:
			s = getString(R.string.alarm_sound);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			s = getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_RINGTONE:
			s = getString(R.string.ringtone);
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return s;
	}

	/**
	 * Registered in onStart for the ringtone service's result and error broadcasts; both branches
	 * take no action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev662530.app754365.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev662530.app754365.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Treats the device as a phone unless TelephonyManager reports PHONE_TYPE_NONE; a missing
	 * TelephonyManager also counts as a phone.
	 */
	private boolean isCellularPhone()
	{
		boolean cellular = true;

		final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null)
		{
			cellular = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}

		return cellular;
	}

	/**
	 * Shows pause while the service plays this screen's list and play otherwise, so playing on
	 * another list shows play here.
	 */
	private void updatePlayPauseButtons(final boolean isPlaying)
	{
		final boolean playing = isPlaying && isCurrentPlaylistPlaying();

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private ImageButton playButton;
	private ImageButton pauseButton;

	private TextView titleView;

	/**
	 * True while the metadata dialog is open; saved so the dialog reopens after recreation.
	 */
	boolean showingTrackInfo;

	/**
	 * Reconciles each playlist item's cache entry with the file on disk and with the player:
	 * clears downloaded flags, starts queued downloads when auto-download is on, and sets PLAYING,
	 * STREAMING, PAUSED or STOPPED to match the service. The activity field must be set before
	 * execute.
	 */
	final class CacheStatusTask extends AsyncTask
	{
		Audio271974 activity;

		@Override
		protected final void onCancelled()
		{

		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;

			if (activity.playlist != null && activity.audioCacheService != null)
			{
				final boolean deleteAfterPlay = CacheSettings.isCachingEnabled();
				final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
                    final boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    final AudioItem playerAudioItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

					final int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); ++i)
					{
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							final String url = item.uri;
							final boolean isPlayerAudioItem = item.isSameTrack(playerAudioItem);

							if (activity.audioCacheService.contains(url))
							{
								final CacheItem cacheItem = activity.audioCacheService.getItem(url);

								// With caching enabled and the file present the flag stays; in
								// every other case a downloaded entry has its flag cleared.
								if (cacheItem.downloaded && !(deleteAfterPlay && activity.cachedFileExists(url)))
								{
									activity.audioCacheService.setDownloaded(url, false);
									changed = true;
								}

								final CacheItem.CacheState state = cacheItem.state;

								// Queued entries start downloading only for downloadable, non-live
								// tracks.
								if (autoDownload && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLive())
									{
										activity.audioCacheService.download(item.uri, false, false);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								{
									// A PLAYING or STREAMING entry that is not the service's
									// current item on this list is set to STOPPED.
									if (!isCurrent || !isPlayerAudioItem)
									{
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							if (isCurrent && isPlayerAudioItem)
							{
								// Sync the item with the player state.
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else
									{
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the service only the downloaded flags are checked, by the same rule.
					int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); ++i)
					{
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							final String url = item.uri;
							if (activity.audioCacheService.contains(url)
								&& activity.audioCacheService.getItem(url).downloaded
								&& !(deleteAfterPlay && activity.cachedFileExists(url)))
							{
								activity.audioCacheService.setDownloaded(url, false);
								changed = true;
							}
						}
					}
				}
			}

			// Boxed for the untyped AsyncTask; onPostExecute unboxes it.
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			boolean changed = (Boolean)result;
			// A cancelled task never redraws the list; otherwise it redraws only when an entry
			// changed.
			if (!isCancelled() && changed && activity.mRecyclerView != null)
			{
				RecyclerView.Adapter ad = activity.mRecyclerView.getAdapter();
				if (ad != null)
				{
					ad.notifyDataSetChanged();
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

	/**
	 * Acts only while the service holds this screen's playlist, so broadcasts about another list
	 * are ignored. State changes update title, buttons, blinker and seek bar, then redraw the
	 * list; position, text and error broadcasts update single views.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if (isCurrentPlaylistPlaying())
			{
				if ("com.mivorio.dev662530.app754365.broadcast.STATE_CHANGED".equals(action))
				{
					String s = intent.getStringExtra("com.mivorio.dev662530.app754365.extra.STATE");
					final int playerType = intent.getIntExtra("com.mivorio.dev662530.app754365.extra.PLAYER_TYPE", 0);

					// valueOf throws for a missing or unknown state name.
					final AudioService.PlaybackState cmpstate = AudioService.PlaybackState.valueOf(s);
					switch (cmpstate)
					{
					// Preparing resets the time to 0:00 and shows pause before audio starts.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitleText(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");

						break;
		
					case Playing:
						updateSeekBar();

						updatePlayPauseButtons(true);

						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
		
					// Paused keeps the time where it is and makes it blink.
					case Paused:
						updatePlayPauseButtons(false);

						if (blinker != null )
						{
							blinker.start();
						}
						break;
		
					// The seek bar may have been dropped by onStop, so it is looked up again; a
					// title other than no_track is blanked.
					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);

						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitleText("");
						}
						break;

					default:
						break;
					}

					RecyclerView.Adapter ad = mRecyclerView.getAdapter();
					if (ad != null)
					{
						ad.notifyDataSetChanged();
					}
				}
				else if ("com.mivorio.dev662530.app754365.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						final int position = intent.getIntExtra("com.mivorio.dev662530.app754365.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);

						setCurrentTimeText(TimeFormatter.format(position));
					}
				}
				else if ("com.mivorio.dev662530.app754365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String s = intent.getStringExtra("com.mivorio.dev662530.app754365.extra.NOW_PLAYING_TEXT");
					// Empty text shows no_track; new text is blanked while the service is stopped
					// and the title is something other than no_track.
					if (s == null || s.length() == 0)
					{
						s = getString(R.string.no_track);
					}
					else
					{
						if (audioService != null
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track)))
						{
							s = "";
						}
					}

					setTrackTitleText(s);
				}
				else if ("com.mivorio.dev662530.app754365.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.mivorio.dev662530.app754365.broadcast.ERROR".equals(action))
				{
					String s = intent.getStringExtra("com.mivorio.dev662530.app754365.extra.ERROR_MESSAGE");
					if (s != null)
					{
						setTrackTitleText(s);
					}
				}
			}
		}
	}

	/**
	 * On connect, takes the service from the binder, refreshes the seek bar and blinker, then
	 * aligns playlists: an empty service gets the local list, and a service holding the same
	 * playlist replaces the local object so both share it. A pending auto-start then plays track
	 * 0.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioService = (AudioService) ((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;

			updateSeekBar();

			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
				{
					blinker.start();
				}
			}

            if (playlist != null && audioService != null)
            {
                final Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist == null || svcPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    boolean sameList = playlist.isSamePlaylist(svcPlaylist);
                    if (sameList)
                    {
                        playlist = svcPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter ad = (PlaylistAdapter)mRecyclerView.getAdapter();
                        if (ad != null)
                        {
                            ad.setPlaylist(svcPlaylist);
                        }
                    }
                }

                if (pendingExpand)
                {
                    playTrackAt(0);
                    pendingExpand = false;
                }
            }

			updateShuffleIndicator(getShuffleModeFromPrefs());
			updateRepeatIndicator(getRepeatModeFromPrefs());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the bound flag is cleared; audioService keeps its reference.
			serviceBound = false;
		}
	};

	/**
	 * On connect, keeps the cache service and asks it for this screen's cache file; on disconnect,
	 * clears the bound flag and the binding.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;

            audioCacheService.requestCache("Audio271974_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheBinding = null;
		}
	};

	/**
	 * Passed to ActivityIdResolver for the share text used when no track text exists.
	 */
	int iconResId = -1;

	/**
	 * Looks the seek bar up on each call, since onStop clears it. The bar is enabled only while
	 * the service holds this list; then max, position and times come from the service and the
	 * per-second updater starts when it plays.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isCurrentPlaylistPlaying())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// The title is set only when no title view is cached; playTrackAt and onStop
					// clear it to force this refresh.
					if (titleView == null)
					{
						setTrackTitleText(audioService.getNowPlayingText());
					}

					final int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					final int duration = audioService.getDuration();
					// A duration of -1 shows 0:00 as the total.
					if (duration != -1)
					{
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// Each call sets a new listener over the old one. Only user moves seek, and only
				// on this list, but the time label follows the drag whenever a service is bound.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser)
						{
                            if (audioService != null)
                            {
                                if (isCurrentPlaylistPlaying())
                                {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
						}
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * True only when both the service and the local playlist exist and are the same playlist;
	 * controls and broadcasts use it to tell whether they concern this screen.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
        boolean currentPlaylistPlaying = false;
        if (audioService != null && playlist != null)
        {
            currentPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        }
		return currentPlaylistPlaying;
	}

	/**
	 * From API 23 (M) writing system settings needs the user's grant, checked with
	 * Settings.System.canWrite; earlier versions always allow it.
	 */
	private boolean canWriteSettings()
    {
        boolean bReturn;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            bReturn = Settings.System.canWrite(Audio271974.this);
        }
        else
        {
            bReturn = true;
        }

        return bReturn;
    }

	/**
	 * Receives tag results for file and asset tracks and fills the dialog fields, blanking artist,
	 * album and year when no info came back.
	 */
	static final class TrackInfoLoadListener
	    implements TrackInfoListener {
	
	    final AudioItem item;
	    final Audio271974 audio;

	    TrackInfoLoadListener(Audio271974 app, AudioItem item) {
	        audio = app;
	        this.item = item;
	    }

	    @Override
	    public final void onTrackInfo(TrackInfo trackInfo) {
	        // DIALOG_GETTING_TRACK_INFO is removed before DIALOG_METADATA is shown with the updated
	        // fields.
	        audio.removeDialog(DIALOG_GETTING_TRACK_INFO);
	        // The task is cleared first, so a new request can start while the dialog is open.
	        audio.clearTrackInfoTask();
	        audio.trackInfoTitle = item.title;
	        if (trackInfo != null) {
	        	audio.trackInfoArtist = trackInfo.artist;
	        	audio.trackInfoAlbum = trackInfo.album;
	        	audio.trackInfoYear = trackInfo.year;
	        } else {
	        	audio.trackInfoArtist = "";
	        	audio.trackInfoAlbum = "";
	        	audio.trackInfoYear = "";
	        }
	        audio.trackInfoShoutcast = "";
	        audio.trackInfoDescription = item.description;
	        // The scroll offset is reset so the dialog opens at its top.
	        audio.updateTrackInfo();
	        audio.showingTrackInfo = true;
	        audio.stopTrackInfoUpdates();
	        audio.showDialog(DIALOG_METADATA);
	    }
	}
}
