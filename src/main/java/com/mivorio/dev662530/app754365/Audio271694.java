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
 * The activity is its own button click listener, its own track click listener and its own context
 * menu listener, so the views, the PlaylistAdapter and the context menu all call back into this
 * one object and share its fields.
 */
public class Audio271694 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.PlaylistContextMenuListener {
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * under "StatusText" and restored in onCreate, and the Stopped and NOW_PLAYING_TEXT_CHANGED
     * handlers compare it with the no_track string to decide whether a stopped player blanks the
     * title.
     */
    private String statusText;
    private static boolean sFirstLaunch = true;

    /**
     * Static, so every instance of this screen shares one helper; isParentReachable passes it this
     * activity and the "material" key.
     */
    private static MivorioActivity.ActivityHelper sParentChecker = new MivorioActivity.ActivityHelper();
    /**
     * Background color taken from the toolbar swatch and painted onto the music controls strip; it
     * stays at 0 until onToolbarSwatchReady reports a color other than -1.
     */
    private int toolbarColor;
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState captures it while the
     * dialog is showing, showTrackInfo and cacheTrackInfoStrings reset it to 0 for new info, and
     * onPrepareDialog scrolls back to it with a posted scrollTo.
     */
    int trackInfoScrollY;

    /**
     * The track info strings are written by showTrackInfo, saved and restored across recreation,
     * and read by onPrepareDialog for dialog 2, where each null or empty string hides its heading,
     * divider line and text view.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Metadata fetch started by onPrepareDialog for dialog 3. showTrackInfo and finishCurrentTask
     * clear it, while cancelling the progress dialog or destroying the activity cancels it first,
     * so at most one fetch is tracked at a time.
     */
    TrackInfoTask pendingTask;
    /**
     * Inflated by onCreateDialog(2); onPrepareDialog fills its fields and onSaveInstanceState
     * reads its scroll view, so both only work once the info dialog has been created.
     */
    private View trackInfoView;

    /**
     * Set in playerConnection.onServiceConnected and cleared in onDestroy; until the bind
     * completes it is null, which is why every caller checks it before use.
     */
    private AudioService audioService;
    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType preferenceType = PlayerType.STREAM;
    /**
     * True once the service connection reports a connection; onStop unbinds only when this is set,
     * and onServiceDisconnected clears it.
     */
    private boolean serviceBound;
    /**
     * True from bindService until onStop; onStart binds only when neither this nor serviceBound is
     * set, so a repeated onStart while a bind is pending does not bind a second time.
     */
    private boolean serviceBinding;
    /**
     * Set by cacheConnection when the cache service connects and cleared when it disconnects.
     */
    private boolean cacheBound;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again by the next onPause.
     */
    private boolean retainingInstance;
    /**
     * The list shown in this screen. It can differ from the service's list, and isPlayingPlaylist
     * tells the two cases apart; the playlist manager receiver and the service connection can
     * replace it.
     */
    private Playlist playlist;

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper, keyed by "material".
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * -1 means no swatch color: the controls keep their background and applyToolbarColor then
     * treats a -1 text color as a request to resolve the color from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int primaryFontColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            // The controls strip may not be in the layout, so a missing view only skips the
            // background change.
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(primaryFontColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio271694_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Its onReceive has an empty body, so any broadcast it receives causes no change.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the five service broadcasts and unregistered in onStop. Each
     * broadcast updates the title, seek bar, time texts or play/pause buttons, and ends by
     * redrawing the list for state changes.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about a list other than this screen's would otherwise move this seek bar
            // and overwrite this title, so all of them are dropped until the service plays this
            // playlist.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev662530.app754365.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev662530.app754365.extra.STATE");
                intent.getIntExtra("com.mivorio.dev662530.app754365.extra.PLAYER_TYPE", 0);

                // Enum valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState and NullPointerException when the state extra is absent, so the
                // service must always send a valid state name.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateString);
                switch (newState) {
                    // A new track is being prepared: the pause button shows, any pause blinking
                    // stops with the time left visible, and the seek bar and time text restart at
                    // zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinkHandler != null) {
                            if (currentTimeView != null) {
                                blinkHandler.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    // onStop nulls seekBar, so it is looked up again before being reset.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkHandler != null) {
                            if (currentTimeView != null) {
                                blinkHandler.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // A title showing anything other than the no_track text is cleared when
                        // playback stops, while the no_track text itself is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // updateSeekBar re-reads duration and position and, while the service reports
                    // playing, schedules progressUpdater to tick once a second.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);

                        if (blinkHandler != null) {
                            if (currentTimeView != null) {
                                blinkHandler.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    // Paused playback makes blinkHandler toggle the current time text; the
                    // Preparing, Stopped and Playing cases stop it and force the text visible
                    // again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                        break;

                    default:
                        break;
                }

                // Rows show per-track playback state, so the whole list is redrawn after each
                // state change. recyclerView is set in onCreate, before onStart registers this
                // receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev662530.app754365.broadcast.POSITION_CHANGED".equals(action)) {
                // The position uses the same units as the max that updateSeekBar set from
                // getDuration, so the value can be applied to the seek bar directly and formatted
                // for the time text.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev662530.app754365.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev662530.app754365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra("com.mivorio.dev662530.app754365.extra.NOW_PLAYING_TEXT");
                // A missing or empty title becomes the no_track text. A non-empty title that
                // arrives while the service is stopped and the screen shows something other than
                // no_track becomes an empty string, so the same title rule as the Stopped case
                // holds.
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            newText = "";
                        }
                    }
                }

                setTrackTitle(newText);
            } else if ("com.mivorio.dev662530.app754365.broadcast.TRACK_CHANGED".equals(action)) {
                // Currently a no-op
            } else if ("com.mivorio.dev662530.app754365.broadcast.ERROR".equals(action)) {
                // The error text takes the title's place; a broadcast without a message leaves the
                // title unchanged.
                String newText = intent.getStringExtra("com.mivorio.dev662530.app754365.extra.ERROR_MESSAGE");
                if (newText != null) {
                    setTrackTitle(newText);
                }
            }
        }
    }

    /**
     * Builds the share text for a track. With title "Song", artist "A", no album and year "1999"
     * the inner text is "Song (A, 1999)"; a remote track then gets a space and its uri appended. A
     * track without a title uses its uri alone, with no metadata, and a null track yields the
     * listening_to string around an empty title.
     */
    private String describeTrack(AudioItem track) {
        String trackTitle = "";

        if (track != null) {
            boolean hasArtist = false;
            boolean hasAlbum = false;
            boolean hasYear = false;
            trackTitle = track.title;
            if (trackTitle == null || trackTitle.length() == 0) {
                String trackUri = track.uri;
                if (trackUri != null && trackUri.length() > 0) {
                    trackTitle = track.uri;
                } else {
                    trackTitle = "";
                }
            } else {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;

                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }

                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }

                if (year != null && year.length() > 0) {
                    hasYear = true;
                }

                // Only non-empty fields are joined, each separated by ", ", and the parentheses
                // are added only when at least one of the three is present.
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += artist;
                        if (hasAlbum) {
                            trackTitle += ", " + album;
                        }

                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackTitle += album;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }

                    trackTitle += ")";
                }

                if (track.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }

                    trackTitle += track.uri;
                }
            }
        }

        // The listening_to resource supplies the surrounding wording, with trackTitle as its
        // format argument.
        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Before API level 23 (M) there is no runtime write-settings permission, so the result stays
     * true; from M on the system is asked through Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Types 1, 2 and 3 stand for ringtone, notification sound and alarm and double as the
     * permission request codes. The type and track are kept in fields because the answer arrives
     * later, in onRequestPermissionsResult or in this dialog's listener, and both fields go back
     * to -1 once the request ends in any way.
     */
    private void requestRingtonePermission(int type, int trackIndex) {
        requestType = type;
        requestTrack = trackIndex;

        boolean granted = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED;

        // Without the storage permission, a rationale dialog is shown first when the system asks
        // for one; otherwise the permission is requested directly with the type as the request
        // code.
        if (!granted) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The positive button asks the system for the permission; the negative
                        // button and any other choice drop the pending request.
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio271694.this,
                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    requestType);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            requestType = -1;
                            requestTrack = -1;
                            break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        requestType = -1;
                        requestTrack = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), okListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // With the permission already held, the action runs at once; a type outside 1 to 3
            // does nothing except clear the pending request below.
            switch (type) {
            case 1:
                setRingtoneOrSound(requestTrack, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtoneOrSound(requestTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtoneOrSound(requestTrack, RingtoneManager.TYPE_ALARM);
                break;
            }

            requestType = -1;
            requestTrack = -1;
        }
    }

    /**
     * Request codes 1, 2 and 3 match the types used in requestRingtonePermission. An empty
     * grantResults array, as when the request is interrupted, counts as a denial. The pending type
     * and track are cleared after every result, including codes passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneOrSound(requestTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneOrSound(requestTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneOrSound(requestTrack, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        requestType = -1;
        requestTrack = -1;
    }

    /**
     * Transport and mode buttons all arrive here and are told apart by view id; a null view does
     * nothing.
     */
    @Override
    public void onClick(View targetView) {
        if (targetView != null) {
            if (targetView.getId() == R.id.play) {
                // Play hands this screen's playlist to the service before sending the play action,
                // so the service always plays what this list shows.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With the playlist's current index at 4 the intent carries TRACK_INDEX 4;
                    // without a playlist it carries 0.
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    i.putExtra("com.mivorio.dev662530.app754365.extra.TRACK_INDEX", trackIndex);
                    i.putExtra("com.mivorio.dev662530.app754365.extra.PLAYER_TYPE", 0);
                    startService(i);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (targetView.getId() == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (targetView.getId() == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (targetView.getId() == R.id.prev) {
                // When the service is playing this list it moves to the previous track itself;
                // otherwise only the local selection moves and the list redraws, and no playback
                // starts.
                if (isPlayingPlaylist()) {
                    Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (targetView.getId() == R.id.next) {
                // Same split as previous: the service advances when it is playing this list,
                // otherwise the local list advances with the MANUAL reason and no playback starts.
                if (isPlayingPlaylist()) {
                    Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (targetView.getId() == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes, reading the current one from the
                // preferences file rather than from the playlist.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (targetView.getId() == R.id.indicator_repeat) {
                // Each press moves one step along OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with
                // a toast naming the new mode.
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
            }
        }
    }

    @Override
    public void onTrackClick(int trackIndex) {
        // A negative index from the adapter means no row, so nothing is played.
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio271694_activity_title);

        // The stub is replaced by the music_controls layout. With the inflated id set to
        // View.NO_ID, the inflated view keeps the id from its own layout; if inflation yields
        // nothing the stub is hidden.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // them on every state broadcast.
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

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must provide the recycler view: it is used without a null check here and by
        // the receivers and click handlers later.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo;
        // Recreated state: restoringTrackInfo becomes true when a track info fetch was pending or
        // the info dialog was showing, and that choice changes how the playlist is loaded below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = pendingTrackItem != null || showingTrackInfo;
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

            // These three flags let the spinner and refresh menu item come back in the same state
            // after recreation.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        refreshPending = false;
        // When the playlist manager is not already loading, expandable lists are fetched from its
        // saved file and other lists are built here directly; when it is loading, its
        // PLAYLIST_LOADED broadcast supplies the list once onStart registers the receiver.
        if (!Audio271694_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio271694_track_types,
                    R.array.Audio271694_track_files);
            if (playlistExpandable) {
                // needRefresh keeps the refresh menu item. The maximum age is one day.
                needRefresh = true;
                // Reload without an age limit while track info is being restored
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A list that needs no expansion is built synchronously from the four resource
                // arrays, stamped with the stored modes and this class name, and shown at once
                // without any manager broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio271694/playlist_754365_662530_271694";
                Playlist.PlaylistExpander loaded = expander.withTracks(this,
                        R.array.Audio271694_track_files,
                        R.array.Audio271694_track_titles,
                        R.array.Audio271694_track_descriptions,
                        R.array.Audio271694_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.className = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the refresh flags are recomputed, while after recreation the values
            // restored from the bundle are kept.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio271694_track_types,
                        R.array.Audio271694_track_files);
            }

            // If the options menu does not exist yet, startRefreshAnimation only sets
            // progressWhenReady, and onCreateOptionsMenu starts the spinner later.
            if (Audio271694_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream instead of the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 tells applyToolbarColor to take the text color from the toolbar theme until a swatch
        // color arrives.
        applyToolbarColor(-1);
    }

    /**
     * Attaches the playlist to the recycler view, creating the adapter once and swapping the
     * playlist in afterwards, then scrolls to the row saved by savePlaylistState. A refresh that
     * is still pending can start playback here.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        PlaylistAdapter adapter;
        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this,
                    this, playlist,
                    R.layout.audio_list_row_audio271694);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is private to this activity, which is the same store savePlaylistState
        // writes listIndex to; 0 means top of list.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int savedIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedIndex);
            }
        }

        // If there is a pending refresh, start the first track and
        // reset the pending refresh flag
        if (refreshPending && playlist != null && audioService != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            boolean sameList =
                    playlist.isSamePlaylist(currentPlaylist);
            // Example: service stopped → track 0 plays; paused on this same list → left paused;
            // paused on another list → track 0 of this list plays.
            if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                playTrack(0);
            }

            refreshPending = false;
        }
    }

    /**
     * Sets accentColor from the given text color, or from the toolbar theme when it is -1, and
     * derives iconColor from it. Transport buttons, title and times take the accent; shuffle and
     * repeat take iconColor, which they keep while their mode is off.
     */
    private void applyToolbarColor(int toolbarTextColor) {
        if (toolbarTextColor == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            // A theme id of 0 means the attribute did not resolve, and accentColor then keeps its
            // previous value.
            if (themeId != 0) {
                Context toolbarTheme = ThemeUtils.getThemedContext(this, themeId);
                accentColor = ThemeUtils.getTextColor(toolbarTheme);
            }
        } else {
            accentColor = toolbarTextColor;
        }

        // Set a variant as the default icon color
        iconColor = accentColor;
        // iconColor starts equal to the accent and becomes the theme's secondary text color
        // derived from the accent only when the toolbar theme resolves.
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            Context toolbarBackTheme = ThemeUtils.getThemedContext(this, themeId);
            iconColor = ThemeUtils.getSecondaryTextColor(toolbarBackTheme, accentColor);
        }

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
            shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * Shuffle on tints the existing icon with the accent; sequential and any other mode reset the
     * icon drawable and tint it with iconColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator == null) {
            return;
        }

        switch (shuffleMode) {
        case SEQUENTIAL:
            shuffleIndicator.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            break;

        case SHUFFLE:
            shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            break;

        default:
            shuffleIndicator.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            break;
        }
    }

    /**
     * Sets the playlist's shuffle mode
     * @param shuffleMode The new shuffle mode
     * @param toastText The text to display when the mode is set
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // The local list is reshuffled each time shuffle is chosen, so picking shuffle again
        // produces a new order.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's list is updated too, because it may be a separate object from this
        // screen's list.
        Playlist currentPlaylist = null;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }

        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null) {
                    currentPlaylist.shuffle();
                } else {
                    // The service's list is shuffled on its own only when there is no local list,
                    // or hasSameOrder reports a different order.
                    if (!currentPlaylist.hasSameOrder(playlist)) {
                        currentPlaylist.shuffle();
                    }
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Stored under PLAYLIST_MODE in the shared file that getShuffleMode reads, so the choice
        // outlives this activity; commit writes synchronously.
        SharedPreferences settings =
                getSharedPreferences("com.mivorio.dev662530.app754365.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        // Menu selections pass null, so only button presses show a toast.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon in the accent color; ALL_TRACKS and OFF share the plain
     * repeat icon and differ only by tint, accent against iconColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator == null) {
            return;
        }

        switch (repeatMode) {
        case OFF:
            repeatIndicator.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            break;

        case ONE_TRACK:
            repeatIndicator.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            break;

        case ALL_TRACKS:
            repeatIndicator.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            // The second setColorFilter call replaces this filter, so the ALL_TRACKS icon ends up
            // tinted with accentColor.
            repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
            repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            break;

        default:
            repeatIndicator.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            break;
        }
    }

    /**
     * Repeat mode goes to the service whatever list it plays, to the local list when there is one,
     * and to the shared preferences file under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences settings =
                getSharedPreferences("com.mivorio.dev662530.app754365.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The share item is pinned to the action bar only when shareMenuVisible is set and removed
     * otherwise. The refresh item is kept only while needRefresh is set and is remembered in
     * refreshMenuItem, so startRefreshAnimation can expand it; a spinner requested before the menu
     * existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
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

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Items handled here set itemSelected; anything left false goes to the superclass. The shuffle
     * items change the mode but leave itemSelected false, so the superclass also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemSelected = false;
        switch (item.getItemId()) {
        // This screen always answers with the no_current_track toast.
        case R.id.goto_current_track:
            itemSelected = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

        // The list position and playback state are saved before expansion starts, so
        // refreshPlaylistView can scroll back to them once the expanded list arrives.
        case R.id.refresh:
            itemSelected = true;

            // Save the listview position and player state
            savePlaylistState();

            // Expand the playlist
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        // Repeat items are consumed only when a playlist exists; without one they fall through to
        // the superclass unchanged.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                itemSelected = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                itemSelected = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                itemSelected = true;
            }
            break;

        case R.id.share:
            itemSelected = true;

            String msg = "";
            // The service's now-playing text is preferred. A title equal to no_track is skipped,
            // and a remote current item adds a space and its uri, so a remote item with no title
            // shares just the uri.
            if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                    msg = getString(R.string.listening_to, trackTitle);
                }

                AudioItem track = audioService.getCurrentItem();
                if (track != null && track.isRemote()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }

                    msg += track.uri;
                }
            } else if (playlist != null) {
                if (playlist.getCurrentIndex() != -1) {
                    msg = describeTrack(playlist.getCurrentItem());
                }
            }

            // Without a track to describe, share the activity itself
            if (msg.length() == 0) {
                // shareIndex defaults to -1, and ActivityIdResolver turns it into the text for the
                // activity itself.
                String shareString =
                        ActivityIdResolver.resolve(this, shareIndex);
                msg = getString(R.string.listening_to, shareString);
            }

            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, msg);

            startActivity(shareIntent);
            break;

        // Stop from the menu sends the stop action and is consumed even when the service is not
        // connected.
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            itemSelected = true;
            break;
        }

        boolean consumeItem = itemSelected;
        if (!consumeItem) {
            consumeItem = super.onOptionsItemSelected(item);
        }

        return consumeItem;
    }

    /**
     * Runs before each display of the menu, so the checked shuffle and repeat items always follow
     * the modes stored in preferences, including changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu menuItems = shuffleItem.getSubMenu();
            if (menuItems != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = menuItems.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu menuItems = repeatItem.getSubMenu();
            if (menuItems != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF is the fallback, so a mode without a case still checks an existing item.
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                case OFF:
                    menuId = R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    menuId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    menuId = R.id.repeat_mode_all;
                    break;
                }

                MenuItem menuItem = menuItems.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Binding and receiver registration are paired with onStop. The service may connect only
     * later, so updateSeekBar here may find no service and simply disable the seek bar until
     * onServiceConnected calls it again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        preferenceType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // BIND_AUTO_CREATE creates the service if needed; the START action and PLAYER_TYPE 0
            // travel with the bind intent.
            Intent serviceIntent = new Intent("com.mivorio.dev662530.app754365.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev662530.app754365.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop nulls it after
        // unregistering, so a receiver is never registered twice.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app754365.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev662530.app754365.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev662530.app754365.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev662530.app754365.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev662530.app754365.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app754365.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev662530.app754365.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app754365.Audio271694.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev662530.app754365.Audio271694.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev662530.app754365.Audio271694.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev662530.app754365.Audio271694.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev662530.app754365.Audio271694.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saving here writes the visible row, playback state and current index each time the screen
     * leaves the foreground, not only when it stops.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Only expandable lists react to a restart. A manager status of EXPANDED runs the expansion
     * again, while SAVED reloads the saved file with a one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio271694_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Everything started in onStart is undone here: the list is saved unless a save is already
     * running, the cache task is cancelled, the service is unbound and all three receivers are
     * unregistered.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable &&
                !Audio271694_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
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

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached title view and seek bar are dropped so setTrackTitle and updateSeekBar look
        // them up again after the next start.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Stops the pause blinking and cancels any track info fetch so no callback runs against a
     * destroyed screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (blinkHandler != null) {
            blinkHandler.stop();
        }

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * The scroll offset is only read while the info dialog is showing; otherwise the last captured
     * trackInfoScrollY is saved, or the key is left out when there is no info view.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Marks that a configuration change is retaining this instance until the next onPause clears
     * the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Keys in the shared preferences file that holds the shuffle and repeat modes.
     */
    static private final String PLAYLIST_MODE = "PLAYLIST_MODE";
    static private final String REPEAT_MODE = "REPEAT_MODE";

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set only while the options menu contains the refresh item; null means the spinner cannot be
     * shown yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the playlist's resource arrays need expansion through the playlist manager;
     * decides between building the list directly and loading or saving it.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; saved and restored with the instance state.
     */
    private boolean needRefresh;
    /**
     * When set, the next refreshPlaylistView or service connection starts track 0 and clears the
     * flag.
     */
    private boolean refreshPending;
    /**
     * Remembers a spinner request that arrived before the menu existed.
     */
    private boolean progressWhenReady;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    /**
     * -1 until set; passed to ActivityIdResolver when no track can describe the share.
     */
    int shareIndex = -1;
    /**
     * -1 in both requestType and requestTrack means no ringtone request is waiting for a
     * permission answer.
     */
    private int requestType = -1;
    private int requestTrack = -1;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Cancelled and dropped in onStop.
     */
    private TrackCacheTask trackInfoTask;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * These flags gate their context menu entries twice, when the menu is built and again when an
     * entry is chosen.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean shareMenuVisible;
    boolean showingTrackInfo;
    /**
     * Phase of the pause blinking; flipped on each Blinker tick.
     */
    private boolean blinkVisible;
    /**
     * One Toast is reused so quick repeated messages replace each other instead of queuing.
     */
    private Toast toast;

    /**
     * Volatile so a write on another thread is seen by the main thread. hasNewHtml compares a
     * stream uri with it to skip refetching; it is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    AudioItem pendingTrackItem;
    /**
     * Created with the activity, so its runnables run on the main thread; worker callbacks post UI
     * work through it.
     */
    private final Handler mainHandler = new Handler();

    /**
     * -1 until onCreate reads the display rotation.
     */
    private int displayRotation = -1;
    private int accentColor = 0xdfffffff;
    private int iconColor = 0xdfffffff;

    /**
     * Connects the screen to AudioService: it takes the service from the binder, syncs the seek
     * bar and indicators, and reconciles the two playlists.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is expected to be a ServiceBinder whose serviceRef yields the
            // AudioService.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            // Set before updateSeekBar so that the seek bar setup sees a connected service.
            serviceBound = true;
            updateSeekBar();

            // A service that is already paused makes the time text blink immediately, as if a
            // Paused broadcast had arrived.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkHandler != null) {
                    blinkHandler.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist currentList = audioService.getPlaylist();
                // If the service already holds a non-empty list that isSamePlaylist ours, that instance
                // is adopted so both sides share one object. If the service has no list or an
                // empty one, ours is handed over. A different non-empty list is left alone.
                if (currentList != null && currentList.size() != 0) {
                    if (playlist.isSamePlaylist(currentList)) {
                        playlist = currentList;
                        // Adopted or handed over, the service is told not to autoplay, so
                        // connecting never starts playback by itself.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // If the playlist is already playing, update it in the
                        // recycler view
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // If there is a pending refresh, start the first track and
                // reset the pending refresh flag
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Indicators are redrawn after the service is known, since the modes can fall back to
            // the service's values.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps the last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service loads this screen's cache file, "Audio271694_cache.dat";
     * disconnection also drops cacheCallback.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.loadCache("Audio271694_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheCallback = null;
        }
    };

    // Toggles the current time's visibility while playback is paused
    private Blinker blinkHandler = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the phase: visible, then invisible, then visible again, so the time
            // text blinks while paused; a missing time view skips the tick without flipping.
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
     * True only when the service is connected, this screen has a playlist, and the service's list
     * is the same playlist as this one.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Rebuilds the seek bar state from the service. It re-finds the view each time because onStop
     * nulls it, enables it only while the service plays this list, sets the max to the duration,
     * and shows the position and total time, with -1 from the service shown as 0:00.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);

                        String timeString = TimeFormatter.format(currentTime);
                        setCurrentTimeText(timeString);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    duration = audioService.getDuration();
                    if (duration != -1) {
                        String timeString = TimeFormatter.format(duration);
                        setTotalTimeText(timeString);
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // progressUpdater reschedules itself once a second only while the service
                    // reports playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags are acted on; progress set by code does not seek. The
                        // service seeks only while it plays this list, but the time text follows
                        // the thumb either way.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                String timeString = TimeFormatter.format(progress);
                                setCurrentTimeText(timeString);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Don't need to do anything
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Don't need to do anything
                    }
                };
                seekBar.setOnSeekBarChangeListener(seekListener);

                // The buttons are brought in line with the service each time the seek bar is
                // rebuilt.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause appears only when playback runs and the service plays this list; otherwise play
        // shows, so exactly one of the two is visible whenever both views exist.
        final boolean showPause = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
     * statusText is stored before the view check, so the text survives for onSaveInstanceState
     * even when the title view is missing.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    /**
     * The time views are looked up lazily and cached, and a missing view makes the call do
     * nothing.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Ticks once a second from updateSeekBar while playing. A position of -1 from the service is
     * written to the seek bar as it is, with the time text shown as 0:00. The chain stops as soon
     * as the service is not playing or the service or seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        String timeString = TimeFormatter.format(currentPosition);
                        setCurrentTimeText(timeString);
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

    /**
     * Expands the refresh item's action view as the spinner when the menu exists; otherwise it
     * records the request in progressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Also clears a recorded request, so a spinner that was never shown does not start later.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    /**
     * Selects the index locally, then plays only when the adapter has an item at that index and
     * the service is connected. The service gets this playlist with autoplay off, and the play
     * intent carries the index. If the service is not bound, the same intent is used to bind
     * again; otherwise the seek bar is refreshed.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.mivorio.dev662530.app754365.extra.TRACK_INDEX",
                    index);
            startService(i);

            // Dropping the title view forces the next setTrackTitle to look it up again.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Asks the playlist manager to expand the resource arrays into a full list. An unexpanded
     * playlist with the same key, modes and class name is placed in the manager's static slot
     * first, and the intent carries the array resource ids, the file name and the save flag. The
     * answer comes as PLAYLIST_EXPANDED or ERROR to PlaylistManagerReceiver, which stops the
     * spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev662530.app754365.Audio271694.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio271694_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio271694/playlist_754365_662530_271694";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Playlist unexpandedPlaylist = expander.build();

        Audio271694_PlaylistManager.setPlaylist(unexpandedPlaylist);
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio271694_track_files);
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio271694_track_titles);
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio271694_track_descriptions);
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio271694_track_types);
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", "Audio271694_playlist.json");
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Asks the playlist manager to read the saved JSON file, accepting it only within the given
     * age. The answer comes as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the
     * receiver expand the list instead.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev662530.app754365.Audio271694.PlaylistManager.action.LOAD", null,
                this, Audio271694_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", "Audio271694_playlist.json");
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * The playlist travels through the manager's static slot, so it is set before the save intent
     * is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev662530.app754365.Audio271694.PlaylistManager.action.SAVE", null,
                this, Audio271694_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", "Audio271694_playlist.json");
        Audio271694_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Records the first fully visible row under listIndex for refreshPlaylistView. NO_POSITION,
     * such as an empty list or no fully visible row, is stored as 0; the playlist's playback state
     * name and current index are stored when a playlist exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topIndex == RecyclerView.NO_POSITION) {
                topIndex = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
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
     * Reads the stored repeat mode from the shared preferences file, defaulting to OFF when
     * nothing has been stored. The playlist, service and OFF fallbacks apply only when no
     * preferences object is returned. valueOf throws for a stored name that is not a RepeatMode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences settings =
                getSharedPreferences("com.mivorio.dev662530.app754365.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            String previousMode = settings.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(previousMode);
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

    /**
     * Same pattern for shuffle: stored value first, defaulting to SEQUENTIAL, with the playlist,
     * service and SEQUENTIAL fallbacks used only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences settings =
                getSharedPreferences("com.mivorio.dev662530.app754365.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            String previousMode = settings.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(previousMode);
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

    private CacheBinding cacheCallback;

    private AudioCacheService audioCacheService;

    /**
     * True only with a connected cache service, a non-empty uri and a file at the path the cache
     * service maps that uri to.
     */
    private boolean cachedFileExists(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    // Hands the given playlist to the audio service, keeping the playing track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list. When the service has no list, the new
        // one is handed over directly without any selection or state carried across.
        if (audioService != null && newPlaylist != null) {
            Playlist currentList = audioService.getPlaylist();
            if (currentList != null) {
                Playlist.validate();
                // matches compares the service's list with this screen's playlist field. When they
                // differ, the service's list must still be the same playlist as the new one, or
                // nothing is handed over at all.
                if (!currentList.matches(playlist)) {
                    if (!currentList.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // If a track is currently playing, make sure it's selected
                    // in the new list
                    int selectedIndex = currentList.getCurrentIndex();
                    // The service's selection is trusted only if it points at the item the service
                    // is actually playing. Otherwise the current item is searched in the new list
                    // by item and then by uri, so a track moved from index 2 to index 5 stays
                    // selected at 5.
                    if (selectedIndex == -1 ||
                            !AudioItem.areSame(currentList.getItem(selectedIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            selectedIndex = newPlaylist.indexOf(currentTrack);
                            if (selectedIndex == -1) {
                                selectedIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            selectedIndex = -1;
                        }
                    }

                    // An index of -1 or outside the new list leaves the new list's own selection
                    // unchanged.
                    if (newPlaylist.isValidIndex(selectedIndex)) {
                        newPlaylist.setCurrentIndex(selectedIndex);
                    }
                }

                // Save the current player state so it doesn't change when
                // the new playlist is assigned to the service
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The group id encodes the action and the item id encodes the row position, so
     * onContextItemSelected can read both back. The track info entry, group 6, appears only when
     * the row has an item, and the ringtone entry also needs a phone radio.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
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
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 carries no row, so the superclass handles it.
        int itemId = item.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (item.getGroupId()) {
            // Groups 1 to 3 first need write-settings access, then the storage permission; the
            // break inside the if ends the case once the permission flow has started.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(1, itemId);
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(2, itemId);
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(3, itemId);
                }
                break;

            // Shares the chosen row's description. describeTrack always wraps the text in
            // listening_to, so the activity fallback applies only if that resource formats to an
            // empty string.
            case 4:
                if (shareAllowed) {
                    Intent shareIntent;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            String msg = describeTrack(track);
                            String shareText = msg.length() == 0
                                    ? getString(R.string.listening_to, ActivityIdResolver.resolve(this, shareIndex))
                                    : msg;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        shareIntent = null;
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Only records the track and shows dialog 3; onPrepareDialog then starts the metadata
            // fetch for pendingTrackItem.
            case 6:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        // The result of isLive is not used here; live tracks are told apart later
                        // in onPrepareDialog.
                        track.type.isLive();
                        pendingTrackItem = track;
                        showDialog(3);
                    }
                }
                break;

            // Groups 11 and 12 download a downloadable, non-live track, either through the
            // connected cache service or with a DOWNLOAD intent when it is not connected; 11 asks
            // for autoplay and 12 does not.
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(track.uri, false, true);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev662530.app754365.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev662530.app754365.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev662530.app754365.extra.AUTOPLAY", true);
                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(track.uri, false, false);
                            break;
                        }

                        Intent intent = new Intent("com.mivorio.dev662530.app754365.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev662530.app754365.extra.FROM_URI", track.uri);
                        intent.putExtra("com.mivorio.dev662530.app754365.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                break;

            // Cancelling a download requires the connected cache service; without it nothing
            // happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;

            // Groups 14 and 15 both play the chosen row through playTrack.
            case 14:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the chosen row is the current track of the list the
            // service is playing, so they cannot interrupt another list.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Restarts from zero: the playing row seeks to 0, and the cache's saved progress for
            // the row's uri is reset when the cache service is connected. The list redraws only if
            // something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    } else {
                        changed = false;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file through the connected cache service or, when it is not
            // connected, with a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(track.uri);
                            break;
                        }

                        Intent intent = new Intent("com.mivorio.dev662530.app754365.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev662530.app754365.extra.FROM_URI", track.uri);
                        startService(intent);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
            }

            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index and item, not a live
     * stream, and for ringtones a phone radio. Each failure shows its own toast; success hands the
     * item, playlist folder and ringtone type to SetRingtoneService.
     */
    private void setRingtoneOrSound(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev662530.app754365.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev662530.app754365.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.dev662530.app754365.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used in this screen map to names; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String newValue;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                newValue = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                newValue = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                newValue = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return newValue;
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A device reporting PHONE_TYPE_NONE has no phone radio; a missing TelephonyManager is treated
     * as having one.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean retVal = true;
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                retVal = false;
            }
        }

        return retVal;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * access is now granted and a request is still pending, it continues with the storage
     * permission step; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (requestType != -1 && requestTrack != -1) {
                    requestRingtonePermission(requestType, requestTrack);
                }
            } else {
                requestType = -1;
                requestTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the pending type and track, then asks the user before opening the system
     * write-settings page for this package. Cancel, back or any non-positive button clears the
     * pending request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        requestType = type;
        requestTrack = trackIndex;
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev662530.app754365"));
                    startActivityForResult(intent, 50);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    requestType = -1;
                    requestTrack = -1;
                    break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                requestType = -1;
                requestTrack = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), okListener, cancelListener);
    }

    /**
     * Empty or null messages are ignored; the single Toast has its text replaced and is shown
     * again.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the button id; back or
     * tapping outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener);
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Both ringtone broadcasts are matched, and neither branch changes the screen.
     */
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
     * Receives the playlist manager's answers. LOADED and EXPANDED install the manager's list,
     * sync it with the service, redraw the list and indicators; NOT_LOADED falls back to
     * expansion; ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev662530.app754365.Audio271694.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // This is decided before playlist is replaced below, so isSamePlaylist compares the
                // service's list with the list this screen showed before the load. The service
                // keeps its own list when it is playing a different one.
                boolean updateAudioService = (audioService != null) &&
                        (audioService.getPlaylist() == null ||
                                ((audioService.getPlaylist() != null &&
                                        (audioService.getPlaylist().isSamePlaylist(playlist)))));
                // Modes are read from preferences before the list is replaced, so the loaded list
                // takes the user's stored modes rather than those saved in the file.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded list is taken from the manager's static slot; a null slot leaves this
                // screen's list untouched.
                Playlist p = Audio271694_PlaylistManager.getPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Update the recycled view
                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved again through the manager straight away.
                    savePlaylist();

                    if (updateAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // Paused playback of this list makes the time text blink, as the Paused
                    // broadcast would.
                    boolean hasPlaylist = (audioService != null && isPlayingPlaylist());
                    if (hasPlaylist && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev662530.app754365.Audio271694.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // The play list file could not be loaded - expand it
                expandPlaylist();
            } else if ("com.mivorio.dev662530.app754365.Audio271694.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // If the play list that was just expanded is the one the player is playing,
                // or the player doesn't have a play list yet, replace the player's
                // playlist with the new one
                boolean updateAudioService = (audioService != null) &&
                        (audioService.getPlaylist() == null ||
                                ((audioService.getPlaylist() != null &&
                                        (audioService.getPlaylist().isSamePlaylist(playlist)))));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The expanded list comes through the same static slot as in the LOADED case.
                Playlist p = Audio271694_PlaylistManager.getPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Update the recycled view
                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when the manager's slot was empty.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev662530.app754365.Audio271694.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev662530.app754365.Audio271694.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString =
                        intent.getStringExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a status string that is not a PlaylistStatus; only
                    // ERROR_EXPANDING has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * A null uri is never new; any other uri is new unless it equals lastBadHtml.
     */
    private boolean hasNewHtml(String htmlString) {
        return (htmlString != null) && !htmlString.equals(lastBadHtml);
    }

    /**
     * Can be called from a worker thread, so all UI work is posted to the main handler. It removes
     * the progress dialog, fills the info strings and shows dialog 2. With item title "Radio" and
     * song title "Tune", the title becomes "Radio", two line separators, then "Tune".
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        pendingTask = null;
        pendingTrackItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String newLine = System.getProperty("line.separator");
                    // Info is compared by identity with TrackInfo2.empty(). Only a fetched object
                    // fills the stream section.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines: online or offline, current and unique listeners, peak
                        // listeners, max listeners and bitrate, joined by the platform line
                        // separator.
                        trackInfoShoutcast = (trackInfo.online != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) + newLine +
                                getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(trackInfo.currentListeners),
                                        Integer.valueOf(trackInfo.uniqueListeners)) + newLine +
                                getString(R.string.metadata_peak_listeners,
                                        Integer.valueOf(trackInfo.peakListeners)) + newLine +
                                getString(R.string.metadata_max_listeners,
                                        Integer.valueOf(trackInfo.maxListeners)) + newLine +
                                getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blanked here, so those dialog sections
                    // stay hidden; the description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /** The track info fetch is over: the next request starts afresh. */
    void finishCurrentTask() {
        pendingTask = null;
        pendingTrackItem = null;
    }

    /** The track info dialog opens at its top with the new fields. */
    void cacheTrackInfoStrings() {
        trackInfoScrollY = 0;
    }

    /** This screen queues no other track info request, so there is none to start. */
    void startNextTask() {
    }

    /**
     * Reconciles the cache entries with the playlist in the background. The activity field must be
     * set before execute, since doInBackground reads the playlist, the service and the cache
     * service through it. It returns true when any entry changed, so onPostExecute redraws the
     * list.
     */
    final class TrackCacheTask extends AsyncTask
    {
        Audio271694 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result;
            // Without a playlist or a connected cache service nothing is checked and the result is
            // false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = (sameList) ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    final int mediaCount = activity.playlist.size();
                    result = false;
                    // The loop checks isCancelled on each pass, so onStop's cancel ends it between
                    // items.
                    for (int i = 0; i < mediaCount && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String filename = audioItem.uri;
                            boolean isCurrent = audioItem.isSameTrack(currentItem);
                            if (activity.audioCacheService.contains(filename)) {
                                CacheItem item = activity.audioCacheService.getItem(filename);
                                // A downloaded flag is kept only while caching is enabled
                                // and the cached file still exists
                                if (item.downloaded && !(cachingEnabled && activity.cachedFileExists(filename))) {
                                    activity.audioCacheService.setDownloaded(filename, false);
                                    result = true;
                                }

                                CacheItem.CacheState cacheState = item.state;
                                // With auto-download on, queued entries start downloading, but
                                // only for downloadable, non-live items.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                        activity.audioCacheService.download(
                                                audioItem.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!sameList || !isCurrent)) {
                                    // If the item is playing but it is not the
                                    // current list and item, set its state to
                                    // stopped
                                    activity.audioCacheService.setStatus(filename,
                                            CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // The service's current item of this list gets a status matching the
                            // service: STREAMING or PLAYING while playing, PAUSED while paused.
                            if (sameList && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(filename,
                                                CacheItem.CacheState.STREAMING);
                                        result = true;
                                    } else {
                                        activity.audioCacheService.setStatus(filename,
                                                CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(filename,
                                            CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a connected service only the downloaded flags are checked.
                    final int mediaCount = activity.playlist.size();
                    result = false;
                    for (int i = 0; i < mediaCount && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String filename = audioItem.uri;
                            if (activity.audioCacheService.contains(filename)
                                    && activity.audioCacheService.getItem(filename).downloaded
                                    && !(cachingEnabled && activity.cachedFileExists(filename))) {
                                activity.audioCacheService.setDownloaded(filename, false);
                                result = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cache = activity.audioCacheService;
                }
                result = false;
            }

            return new Boolean(result);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task or a false result leaves the list as it is.
            Boolean state = (Boolean)result;

            if (!isCancelled() && state && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Dialog 2 is the track info view and dialog 3 the indeterminate progress shown while info is
     * fetched. Each is created once and reused until removeDialog drops it; onPrepareDialog
     * refills it every time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info).setView(trackInfoView).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Closing the dialog clears showingTrackInfo, so a recreated screen does not
                    // reopen it.
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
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
                public void onCancel(DialogInterface dialogInterface) {
                    // Cancelling the progress dialog cancels the fetch and removes dialog 3, so
                    // the next request creates a fresh one.
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingTrackItem = null;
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case 2:
            // Each section appears only when its string is non-empty; otherwise its heading, line
            // and text view are all hidden, and a missing title falls back to track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView v = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (v != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        v.setText(trackInfoTitle);
                    } else {
                        v.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting defers the scroll until the view has been laid out, so the
                            // saved offset can be applied.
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

                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
            break;

        case 3:
            // A live stream fetches web metadata unless its uri equals lastBadHtml, in which case
            // empty info is shown at once. Other tracks read metadata from an asset file
            // descriptor or from the uri, and the listener hands the result to showTrackInfo.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLive()) {
                    if (hasNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        MetadataFetchTask.ResultListener webMetadataCallback = new Audio271694_MetadataResultListener(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(webMetadataCallback);
                        pendingTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    TrackInfoListener fileMetadataCallback = new Audio271694_TrackInfoListener(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(fileMetadataCallback);
                        pendingTask = task;
                        try {
                            String filePath = item.uri;
                            // playlist may still be loading and null here. With audio folder "audio" and uri
                            // "song.mp3", the path is "audio/song.mp3". With no folder, or an
                            // empty one, the uri is used as it is.
                            String folder = (playlist != null) ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filePath = folder + "/" + filePath;
                            }

                            // openFd throws IOException for a missing asset; the handler clears
                            // the fetch and posts empty info so the progress dialog is still
                            // replaced.
                            task.execute(getAssets().openFd(filePath));
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Non-asset tracks pass the uri itself to FileMetadataTask.
                        FileMetadataTask task = new FileMetadataTask(fileMetadataCallback);
                        pendingTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // With no pending item the progress dialog has nothing to show, so its removal is
                // posted to run after onPrepareDialog returns.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
            break;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }
}
