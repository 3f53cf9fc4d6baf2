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

import java.io.File;
import java.io.IOException;

/**
 * Implements both PlaylistAdapter listener interfaces and is handed to the adapter in
 * setupTrackList, which is how row taps and row long-press menus come back to onTrackClick,
 * onCreateTrackContextMenu and onContextItemSelected.
 */
public class Audio271692 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.PlaylistContextMenuListener {

    // Dialog IDs
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Ids for the managed-dialog API: showDialog with GETTING_TRACK_INFO_DIALOG shows an
     * indeterminate progress dialog, and onPrepareDialog uses it to start the metadata fetch;
     * TRACK_INFO_DIALOG then shows the result that showTrackInfo collected.
     */
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * The same file name travels with the LOAD, SAVE and EXPAND intents, so all three manager
     * requests name one saved playlist file.
     */
    private static final String PLAYLIST_FILENAME = "Audio271692_playlist.json";

    private static boolean enabled = true;

    // Used to determine if the parent class is reachable.
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * Last swatch color from onToolbarSwatchReady other than -1, used as the background of the
     * music controls.
     */
    private int toolbarColor;
    /**
     * Text last passed to setTrackTitle; saved in onSaveInstanceState and compared with the
     * no_track string by the Stopped and NOW_PLAYING_TEXT_CHANGED handling to decide whether to
     * blank the title.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared only in onDestroy; callers check it for null, directly
     * or through isPlayingCurrentPlaylist, because clicks and broadcasts can arrive before the
     * bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Non-null only after cacheConnection connects; the context-menu download and delete actions
     * send intents to AudioCacheService instead while it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Reconciles cache entry states with the playlist in the background; onStop cancels it and
     * drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Content view inflated in onCreateDialog for TRACK_INFO_DIALOG; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog; saved across recreation and reset to 0 when
     * new info arrives so the dialog opens at the top.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track-info dialog; written by setTrackInfo or restored in onCreate, read
     * by onPrepareDialog to fill the sections and by onSaveInstanceState to keep them.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; while it is set the progress dialog is meant to be up,
     * and it is saved as a Parcelable so a recreated activity restarts the fetch when the dialog
     * is prepared again.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata fetch, kept so cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * Compared by isNewHtml against a live item's URI to decide whether a new fetch is needed;
     * volatile so a read on any thread sees the latest write.
     */
    volatile String lastRawHtml;

    /**
     * True when Playlist.isExpandable reports that the track resources need expansion; then the
     * playlist comes from the manager service, is saved in onStop and is refreshed in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played as soon as both the playlist and the service are
     * available, then cleared so that happens once.
     */
    private boolean expandOnResume;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action item, kept only while needRefreshAction is true; its action view is expanded
     * while the playlist expands and collapsed when that ends.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a showRefreshIndicator call made before the options menu existed, so
     * onCreateOptionsMenu can replay it; saved across recreation.
     */
    private boolean progressActionPending;
    /**
     * Whether the options menu keeps its refresh item; set whenever the playlist is found to be
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be up; cleared by its OK button or by
     * cancelling, and saved so recreation restores the same state.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist; onServiceConnected may replace it with the service's instance
     * of the same playlist, and PlaylistManagerReceiver with the manager's result.
     */
    private Playlist playlist;
    private CacheBinding trackInfoLoader;

    // Used to display the current playback progress
    private SeekBar seekBar;
    /**
     * These views are looked up lazily on first use and cached; seekBar and trackTitleView are
     * cleared in onStop so the next start looks them up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Setting this to null makes the next updateSeekBar rewrite the title from the service's
     * now-playing text.
     */
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Passed to ActivityIdResolver.resolve to build the fallback share text when no track text is
     * available.
     */
    int themeIndex = -1;

    /**
     * Pending ringtone-type action (1 ringtone, 2 notification, 3 alarm) and its playlist index,
     * held while a permission dialog or the write-settings screen is open; -1 in both means
     * nothing is pending.
     */
    private int pendingPermissionAction = -1;
    private int pendingPermissionIndex = -1;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so each new reminder replaces the text of the same toast.
     */
    private Toast toast = null;
    /**
     * applyThemeColors replaces both: accentColor tints the controls and active indicators,
     * iconColor the inactive indicators.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;

    /**
     * serviceBound is true from onServiceConnected until unbind or disconnect; serviceBinding
     * marks a bind already requested, so onStart does not call bindService a second time.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    // Whether the corresponding items are offered in the track context menu
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;

    // Reflects whether to show the "Share" button in the title bar.
    private boolean shareMenuShown = false;

    /**
     * Visibility the blinker applies on its next tick; flipped after each tick.
     */
    private boolean blinkOn = false;

    /**
     * Created with the activity, so work posted to it, such as showTrackInfo's dialog switch, runs
     * on the thread that created the activity.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Adopts the running AudioService and reconciles playlists: a non-empty service playlist that
     * is the same playlist replaces the activity's, and a service with no playlist, or an empty
     * one, receives the activity's.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is a ServiceBinder whose serviceRef yields the AudioService instance that
            // is then called directly.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Reconnect the seek bar to the media player
            updateSeekBar();

            // A service that is already paused gets the same blinking time label as a Paused
            // broadcast would give.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Taking the service's own instance and passing it to the adapter means
                    // changes the service makes to that playlist object are seen by the list as
                    // well.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // Reached when the service has no playlist or an empty one; if it holds a
                    // different non-empty playlist, nothing is handed over in either direction.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // expandOnResume is honoured by whichever arrives last: here when the service
                // connects after the playlist exists, in setupTrackList when the playlist arrives
                // after the service.
                if (expandOnResume) {
                    playTrackAt(0);
                    expandOnResume = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService; connecting is the first point where the cache service can
     * be called, and it is asked at once for this screen's cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.requestCache("Audio271692_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // trackInfoLoader is dropped together with the cache service.
            trackInfoLoader = null;
        }
    };

    // Blinks the current time while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipping after applying makes the time label alternate between visible and
                // invisible on successive ticks; the tick interval is set inside Blinker.
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Self-rescheduling tick: while the service reports playing it posts itself on the seek bar
     * after 1000 ms, and the first tick that finds it not playing does not repost, so
     * updateSeekBar has to post it again when playback resumes.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Update the seek bar and current time text views
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    // getPosition returns -1 when there is no position yet; the label then shows
                    // 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                    else {
                        seekBar.setProgress(progress);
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
     * Formats a track for sharing: title with artist, album and year in parentheses, the URI
     * appended for remote items, the whole inside the listening_to string. Example: title Song,
     * artist Band, no album, year 1999, local item gives Song (Band, 1999); with only album Disc
     * it gives Song (Disc); an empty title gives just the URI, remote or not.
     */
    private String buildNowPlayingText(AudioItem item) {

        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Parentheses are added only when at least one of artist, album or year is
                // non-empty, and the present parts are joined with comma and space in that order.
                if (hasArtist || hasAlbum || hasYear) {
                    text += title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else {
                        if (hasAlbum) {
                            text += album;
                            if (hasYear) {
                                text += ", " + year;
                            }
                        }
                        else {
                            if (hasYear) {
                                text += year;
                            }
                        }
                    }
                    text += ")";
                }
                else {
                    text += title;
                }
                // Remote items get a space and their URI after the title text.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
            else {
                // if no title, show stream name
                String stream = item.uri;
                if (stream != null && stream.length() > 0) {
                    text += item.uri;
                }
            }
        }
        // The assembled text fills the single argument of R.string.listening_to.
        return getString(R.string.listening_to, text);
    }

    /**
     * Runs a ringtone-type action once external storage write permission is held; otherwise stores
     * the action and index and asks for the permission, using the action number as request code so
     * onRequestPermissionsResult can tell which sound type to set.
     */
    private void runPermissionAction(int action, int index) {
        pendingPermissionAction = action;
        pendingPermissionIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, a confirm dialog explains the request first;
            // OK requests the permission, Cancel or dismissal forgets the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show dialog explaining why we need the permission
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Both dialog buttons share this listener, so the request code is
                                // read from the field, which still holds the action stored above.
                                ActivityCompat.requestPermissions(Audio271692.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionAction);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionAction = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionAction = -1;
                        pendingPermissionIndex = -1;
                    }
                });
            }
            else {
                // The action value doubles as request code: 1 ringtone, 2 notification, 3 alarm.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, action);
            }
        }
        else {
            // Permission already held: act at once. Example: action 2 with index 4 sets playlist
            // item 4 as the notification sound; actions outside 1 to 3 do nothing.
            switch (action) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // Cleared after running so a later onActivityResult or permission result cannot replay
            // the same action.
            pendingPermissionAction = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file; PlaylistManagerReceiver
     * handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts, the second by starting an
     * expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev662530.app754365.Audio271692.PlaylistManager.action.LOAD", null, this, Audio271692_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // maxAge is in milliseconds; onCreate passes 86400000 or 0, onRestart 86400000.
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Builds the dialog texts from an item and optional stream info. Example: item title Radio X
     * with song title Tune gives Radio X, a blank line, then Tune; an empty song title leaves just
     * Radio X.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 info) {
        // TrackInfo2.empty() is compared by identity, so only that exact instance, or null, counts
        // as having no stream info.
        if (info != null && info != TrackInfo2.empty()) {
            String newline = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + info.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }

            // The stream block has five lines: online or offline, current and unique listeners,
            // peak listeners, maximum listeners and bitrate, each formatted by its own string
            // resource.
            trackInfoShoutcast = (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                    getString(R.string.metadata_bitrate, info.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are emptied here, so onPrepareDialog hides those three sections
        // for info built by this method.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called when a metadata fetch finishes: clears the fetch state at once, then on the handler
     * swaps the progress dialog for the track-info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        metadataTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            // Posting moves the dialog work onto the handler's thread, so a listener running on
            // another thread can call this method.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog, rather than dismiss, discards the managed progress dialog, so
                    // the next request gets a fresh one from onCreateDialog.
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /** The fetch is over: the next track info request starts afresh. */
    static void resetTrackInfoState(Audio271692 audio) {
        audio.metadataTask = null;
        audio.pendingTrackItem = null;
    }

    /** The track info dialog opens at its top with the new fields. */
    static void updateTrackInfoViews(Audio271692 audio) {
        audio.trackInfoScrollY = 0;
    }

    /** The dialog's views are filled from the fields when showDialog(TRACK_INFO_DIALOG) prepares it: nothing more to do. */
    static void refreshTrackInfoDisplay(Audio271692 audio) {
    }

    /**
     * SHUFFLE gets the accent tint; SEQUENTIAL and any other mode get the shuffle icon in
     * iconColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton img = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            switch (mode) {
                case SEQUENTIAL:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                // SHUFFLE keeps whatever drawable is set and only changes the tint.
                case SHUFFLE:
                    img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's, redraws the
     * indicator, stores the mode name under PLAYLIST_MODE, and toasts the reminder when one is
     * given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String reminder) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Entering SHUFFLE reshuffles at once; returning to SEQUENTIAL only changes the
                // mode field here.
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service's playlist is shuffled separately only when there is no activity playlist or
        // the two orders differ; when it is the same object, the shuffle above already changed it
        // and hasSameOrder leaves it alone.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Don't shuffle the service's playlist a second time if it is the same one
                if (playlist == null) {
                    servicePlaylist.shuffle();
                }
                else if (!servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Both modes are stored in this named preferences file and read back by loadShuffleMode
        // and loadRepeatMode; commit writes synchronously.
        SharedPreferences sharedPref = getSharedPreferences("com.mivorio.dev662530.app754365.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (reminder != null && reminder.length() > 0) {
            showToast(reminder);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in iconColor; ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both in the accent color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            switch (mode) {
                case OFF:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The accent filter set on the next line replaces this one, because an
                    // ImageView keeps a single color filter.
                    img.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The mode goes to the service, then the activity's playlist, then the indicator and the
     * REPEAT_MODE preference; a null service or playlist is skipped.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String reminder) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences sharedPref = getSharedPreferences("com.mivorio.dev662530.app754365.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (reminder != null && reminder.length() > 0) {
            showToast(reminder);
        }
    }

    /**
     * One listener serves both buttons, so handlers switch on which; closing with back or an
     * outside touch goes to onCancel instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Pause shows only when playing is true and the service is on this activity's playlist; in
     * every other case play shows, so a different playlist playing in the service still leaves
     * play offered here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingCurrentPlaylist = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound and a file exists at the path it maps the URI to;
     * a null or empty URI gives false without asking the service.
     */
    private boolean hasCachedFile(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * True for a non-null value that differs from lastRawHtml; a null value is never new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastRawHtml);
    }

    // Explains to the user why the system setting must be changed before opening it.
    private void requestWriteSettingsPermission(int action, int index) {
        // Stored before the dialog so onActivityResult can continue the same action after the
        // settings screen returns.
        pendingPermissionAction = action;
        pendingPermissionIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev662530.app754365"));
                        // Request code 50 is the one onActivityResult checks; the system screen
                        // opened is the write-settings page for this package.
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionAction = -1;
                        pendingPermissionIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionAction = -1;
                pendingPermissionIndex = -1;
            }
        });
    }

    /**
     * Hands a new playlist to the service while carrying over its current track when the service
     * holds another instance of the same playlist. When the service holds a different playlist,
     * the method returns before handing anything over; when it holds none, the new playlist is
     * simply set.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // Both callers assign the new playlist to the playlist field first, so this
                // compares the service's playlist with the new one.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the track the service is on selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only while it still points at the item the
                    // service is playing; otherwise that item is looked up in the new playlist by
                    // item, then by URI. Example: index 5 holding the playing item stays 5; if it
                    // no longer matches and the item sits at 2 in the new list, 2 is used.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one the new playlist rejects leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied whenever the service has a playlist, including when the contents matched
                // and the index was not touched.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // startIndex 0 goes with every playlist handed to the service in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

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
     * Recolors the playback controls. An accent of -1 means none was supplied and the toolbar
     * theme's text color is used when that theme attribute resolves; iconColor is the theme's
     * secondary text color derived from the accent, or the accent itself without a toolbar theme.
     */
    private void applyThemeColors(int accent) {
        if (accent == -1) {
            // Determine the accent color based on the toolbar theme
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else {
            accentColor = accent;
        }

        iconColor = accentColor;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index, a non-live item and,
     * for ringtones only, a telephony-capable device, toasting the first failure; when all pass,
     * SetRingtoneService is started with the item, the playlist folder and the sound type.
     */
    private void setAsSound(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    // getSoundTypeName puts the sound kind into the message and throws for any
                    // other value, so type must be one of the three RingtoneManager constants.
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev662530.app754365.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev662530.app754365.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev662530.app754365.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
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

    /**
     * Selects index in the activity's playlist, hands that playlist to the service and starts the
     * service with its play action and the TRACK_INDEX extra. When the adapter has no item at
     * index or the service is not connected, only the selection changes.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        // The item is looked up through the adapter, which setupTrackList keeps pointed at the
        // activity's playlist.
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // Update the playlist and start the service on the selected track
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev662530.app754365.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes updateSeekBar fetch the new now-playing text.
            trackTitleView = null;
            // Not bound yet: bind with the same play intent, and the seek bar is refreshed from
            // onServiceConnected once the bind completes.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Returns audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * type must be one of the RingtoneManager constants used in this class: TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM. Any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * statusText is stored before drawing, so it stays accurate even when the title view cannot be
     * found.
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
     * Starts a fresh expansion of the track resources: a skeleton playlist with this screen's key,
     * stored modes and class name is placed in the manager first, then the EXPAND intent names the
     * four resource arrays and asks for a save afterwards. The refresh indicator stays expanded
     * until a PLAYLIST_EXPANDED broadcast, an ERROR_EXPANDING status or onStop hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev662530.app754365.Audio271692.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio271692_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio271692/playlist_754365_662530_271692";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.className = getClass().getName();

        // Set the playlist in progress in the playlist manager.
        Audio271692_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILES_RES_ID", R.array.Audio271692_track_files);
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio271692_track_titles);
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio271692_track_descriptions);
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio271692_track_types);
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshIndicator();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps the playlist into it, then
     * scrolls to the saved listIndex; it is also where expandOnResume fires when the service
     * connected before the playlist arrived.
     */
    private void setupTrackList() {
        if (trackList != null) {
            if (trackList.getAdapter() == null) {
                trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio271692));
            }
            else {
                // Update the items in the existing adapter
                PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Example: service stopped starts track 0; service paused on another playlist starts
            // track 0; service paused on this same playlist, or playing, starts nothing. The flag
            // is cleared in every case.
            if (expandOnResume && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Start playing the first track unless the service is busy with another playlist
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                expandOnResume = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE from the shared mode preferences, defaulting to OFF when nothing is
     * stored. The playlist, service and OFF fallbacks apply only when the preferences object is
     * null, and a stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences sharedPref = getSharedPreferences("com.mivorio.dev662530.app754365.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPref != null) {
            String mode = sharedPref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(mode);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            }
            else if (audioService != null) {
                result = audioService.getRepeatMode();
            }
            else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Same lookup as loadRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as default and as last
     * fallback.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences sharedPref = getSharedPreferences("com.mivorio.dev662530.app754365.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPref != null) {
            String mode = sharedPref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(mode);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    private void savePosition() {
        // Save the current list position to the preferences
        if (layoutManager != null) {
            // -1 comes back when no row is fully visible, for example on an empty list, and is
            // stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            // getPreferences is private to this activity, unlike the shared mode file, so
            // listIndex does not mix with other screens.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

                    if (playlist != null) {
                        // Playback state and current index are stored next to the scroll position;
                        // setupTrackList reads only listIndex back.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * False whenever the service or the activity's playlist is null; otherwise true when the
     * service's playlist is the same playlist as this one.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no runtime write-settings check, so it counts as granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Leaves the time label visible after stopping, so a blink never ends with it hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Devices reporting PHONE_TYPE_NONE are refused ringtone assignment and the ringtone menu
     * item; a missing TelephonyManager counts as a phone.
     */
    private boolean isPhoneDevice() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Without a menu item yet, only the request is recorded; onCreateOptionsMenu calls back here
     * once refreshMenuItem exists.
     */
    private void showRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressActionPending = false;
        }
        else {
            progressActionPending = true;
        }
    }

    private void hideRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActionPending = false;
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Re-reads the seek bar and, when the service plays this playlist and has a track, sets max,
     * progress, both time labels and, if needed, the title, restarts progressUpdater while playing
     * and installs the user-seek listener. Called from onStart, onServiceConnected, playTrackAt, a
     * Playing broadcast and PlaylistManagerReceiver.
     */
    private void updateSeekBar() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {

            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // Max is the service's duration, so a progress value can be passed straight to
                    // seekTo by the listener below.
                    seekBar.setMax(audioService.getDuration());

                    // The title is filled here only when the view is not cached, which playTrackAt
                    // and onStop arrange by clearing it.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    // -1 means no duration yet and shows 0:00.
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service is on this playlist;
                        // the time label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                // Set the player's seek position
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // Runs only on the enabled path; a disabled bar leaves the play and pause buttons
                // as they were.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // Disable the seek bar when this activity's track list is not the one playing
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Places the current playlist in the manager and asks it to save under PLAYLIST_FILENAME; the
     * PLAYLIST_SAVED reply needs no handling in the receiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev662530.app754365.Audio271692.PlaylistManager.action.SAVE", null, this, Audio271692_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio271692_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    /**
     * Negative positions are ignored; any other position starts that track.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for a row. Each entry uses its action as group id and the row
     * position as item id, which is how onContextItemSelected gets both back. The info entry
     * appears only when the row has an item, and the ringtone entry also needs a telephony-capable
     * device.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && isPhoneDevice()) {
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
        return getString(R.string.Audio271692_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Result of the write-settings screen, request 50: resultCode is not consulted,
     * canWriteSettings is checked instead; if it now passes, the stored action continues into the
     * storage-permission step, otherwise the pending action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionAction != -1 && pendingPermissionIndex != -1) {
                    runPermissionAction(pendingPermissionAction, pendingPermissionIndex);
                }
            }
            else {
                pendingPermissionAction = -1;
                pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons. Play hands the playlist to the service and starts at its
     * current index; previous and next go to the service only while it plays this playlist, and
     * otherwise just move this playlist's selection and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist, track 0 is requested.
                    intent.putExtra("com.mivorio.dev662530.app754365.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev662530.app754365.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Cycle between shuffle modes
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycle between repeat modes
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // Cycle order is OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, starting from the
                // stored mode rather than the service's.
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
     * Dispatches long-press menu choices: the item id is the row position and the group id the
     * action. Groups 1 to 3 set sounds, 4 shares, 6 opens track info, 11 and 12 download with and
     * without autoplay, 13 cancels a download, 14 and 15 play, 16 pauses, 17 stops, 18 restarts
     * and 19 deletes the cached copy. An item id of -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int position = item.getItemId();
        boolean handled = true;
        if (position != -1) {
            switch (item.getGroupId()) {

                // Each sound action re-checks its allowed flag, then passes through the
                // write-settings step first and the storage permission second; both steps share
                // the pending action fields.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            runPermissionAction(1, position);
                        }
                        else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            runPermissionAction(2, position);
                        }
                        else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            runPermissionAction(3, position);
                        }
                        else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                case 4:
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String shareText = buildNowPlayingText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, ActivityIdResolver.resolve(this, themeIndex));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // pendingTrackItem must be set before showDialog, because onPrepareDialog reads it
                // to choose and start the fetch task.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            pendingTrackItem = audioItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Only downloadable, non-live items are downloaded; without a bound cache
                        // service the request goes out as a DOWNLOAD intent with the same URI and
                        // autoplay flag.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev662530.app754365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev662530.app754365.extra.FROM_URI", audioItem.uri);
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
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev662530.app754365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev662530.app754365.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev662530.app754365.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; this case sends no intent when it is
                // absent.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop apply only when the service is on this playlist and the row is
                // its current track; other rows do nothing.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                // Restart from the beginning: for the current track the player seeks to 0, and the
                // stored cache progress for the row's URI is reset to 0 whenever the cache service
                // is bound. The list is redrawn only if one of these happened.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        }
                        else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletion goes to the bound cache service or, without one, out as a DELETE
                // intent.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev662530.app754365.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev662530.app754365.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Wires the controls and the track list, restores saved dialog and menu state, then obtains a
     * playlist: from the manager when the resources are expandable, directly from the resource
     * arrays otherwise, or later through a manager broadcast when the manager is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio271692_activity_title);

        // Replace the music controls stub with the music controls layout
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout.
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Initialize the list view
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // Load prior state
        boolean showingOrWaiting;
        if (savedInstanceState != null) {
            boolean showing = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastRawHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch counts like a visible dialog for the load decision below.
            showingOrWaiting = pendingTrackItem != null ? true : showing;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title goes through setTrackTitle, which also stores statusText again.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressActionPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            showingOrWaiting = false;
        }

        expandOnResume = false;

        // A manager already loading or expanding broadcasts its result to the receiver registered
        // in onStart, so no new request is sent then.
        if (!Audio271692_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio271692_track_types,
                    R.array.Audio271692_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load without a maximum age while track info is shown or pending
                loadPlaylist(!showingTrackInfo && !showingOrWaiting ? 86400000L : 0L);
            }
            else {
                // Build the playlist from the static track lists
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio271692/playlist_754365_662530_271692";
                Playlist.PlaylistExpander staticExpander = expander.withTracks(this,
                        R.array.Audio271692_track_files,
                        R.array.Audio271692_track_titles,
                        R.array.Audio271692_track_descriptions,
                        R.array.Audio271692_track_types);
                staticExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                staticExpander.shuffleMode = loadShuffleMode();
                staticExpander.repeatMode = loadRepeatMode();
                staticExpander.className = getClass().getName();

                // The static route produces no broadcast, so the list is set up right away.
                playlist = staticExpander.build();
                setupTrackList();
            }
        }
        else {
            if (savedInstanceState == null) {
                // Only on a fresh start; after recreation both flags were restored from the bundle
                // above.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio271692_track_types,
                        R.array.Audio271692_track_files);
            }
            if (Audio271692_PlaylistManager.isExpanding(this)) {
                showRefreshIndicator();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take the accent from the toolbar theme; onToolbarSwatchReady
        // may recolor later.
        applyThemeColors(-1);
    }

    /**
     * The managed-dialog API calls this once per id until removeDialog, so the track-info view is
     * inflated once and reused; the per-show work is in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both ways of closing clear showingTrackInfo, so the dialog is
                                // not saved as open and reshown after recreation.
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

            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Teardown runs only when a fetch task exists; the cancel itself dismisses
                        // the dialog in either case.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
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
     * Inflates the options menu and removes share and refresh unless wanted: shareMenuShown
     * decides the share item, and needRefreshAction keeps the refresh item, captures it as
     * refreshMenuItem and replays any pending progress request.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuShown) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActionPending) {
                showRefreshIndicator();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Stops the blinker and cancels any metadata fetch so no tick or fetch result reaches the
     * destroyed activity; the service reference is dropped since the binding already ended in
     * onStop.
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
        pendingTrackItem = null;

        audioService = null;
    }

    /**
     * Handles the options menu; when handled stays false the superclass decides the result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Refresh saves the scroll position first, then re-expands the playlist from its
            // resources.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // The repeat items act only when a playlist exists; without one they are left to the
            // superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.share: {
                String nowPlayingTextToShare = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The service's no_track text is never shared; a remote current item adds its
                    // URI after a space.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        nowPlayingTextToShare = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (nowPlayingTextToShare.length() > 0) {
                            nowPlayingTextToShare += " ";
                        }
                        nowPlayingTextToShare += current.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track, the activity's selected item is formatted by
                    // buildNowPlayingText.
                    nowPlayingTextToShare = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlayingTextToShare.length() == 0) {
                    nowPlayingTextToShare = getString(R.string.listening_to, ActivityIdResolver.resolve(this, themeIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingTextToShare);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            // handled stays false after the mode change, so the superclass also receives these two
            // items.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Save the current list position
        savePosition();

        // savePosition runs on every pause, so setupTrackList restores the last scroll position
        // next time.
        retainingInstance = false;
    }

    /**
     * Runs each time a managed dialog is shown, including when the system reshows it after
     * recreation. For track info it fills each section or hides it when empty; for the progress
     * dialog it starts the fetch matching pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            // Skipped unless the dialog is meant to be showing and its view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider line and text are shown or hidden together,
                // keyed on whether that text is non-empty.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after layout, when the restored offset can
                            // take effect.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == GETTING_TRACK_INFO_DIALOG) {
            // Copied to a final local for the listeners; pendingTrackItem stays set until
            // showTrackInfo or a failure clears it.
            final AudioItem pendingItem = pendingTrackItem;
            if (pendingItem != null) {
                // Live streams get a MetadataFetchTask on the URI when isNewHtml reports it
                // differs from lastRawHtml; otherwise the dialog is shown with empty info, which
                // setTrackInfo reduces to the item's title and description.
                if (pendingItem.type.isLive()) {
                    if (isNewHtml(pendingItem.uri)) {
                        pendingTrackItem = pendingItem;
                        MetadataFetchTask fetchTask = new MetadataFetchTask(new TrackInfoLoadListener(this, pendingItem));
                        metadataTask = fetchTask;
                        fetchTask.execute(new String[] { pendingItem.uri });
                    }
                    else {
                        showTrackInfo(pendingItem, TrackInfo2.empty());
                    }
                }
                else {
                    pendingTrackItem = pendingItem;
                    TrackInfoListener listener = new TrackInfoReadyListener(this, pendingItem);

                    // Bundled assets are opened as file descriptors for AssetInfoTask, other items
                    // go by URI to FileMetadataTask; both report to a TrackInfoReadyListener.
                    if (pendingItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        metadataTask = assetInfoTask;
                        try {
                            String uri = pendingItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder tracks and uri a.mp3 give tracks/a.mp3; a null or
                            // empty folder uses the URI alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                // The removal is posted because this code runs while the progress
                                // dialog is still being prepared for showing.
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        FileMetadataTask fileTask = new FileMetadataTask(listener);
                        metadataTask = fileTask;
                        fileTask.execute(new String[] { pendingItem.uri });
                    }
                }
            }
            else if (handler != null) {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed once the show completes.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                });
            }
        }
    }

    /**
     * Checks the radio item matching the stored modes each time the menu is about to show, so
     * changes made with the indicator buttons appear here too.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu subMenu = shuffleModeMenuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem item = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu subMenu = repeatModeMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int id;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the action numbers from runPermissionAction; on a grant the stored
     * index is set as that sound, and an empty result array counts as denial. The pending fields
     * are cleared for every request code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: super.onRequestPermissionsResult(requestCode, permissions, grantResults); break;
        }
        pendingPermissionAction = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * When the user returns, an expandable playlist is refreshed from the manager's last status:
     * EXPANDED starts a new expansion, SAVED reloads with a maximum age of 86400000 ms, other
     * statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio271692_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    /**
     * Saves the dialog texts, the pending fetch item and the menu flags; the scroll offset is read
     * from the live dialog and written only while the dialog is showing, so restore falls back to
     * 0 otherwise.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastRawHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollViewHolder = trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewHolder != null) {
                trackInfoScrollY = scrollViewHolder.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressActionPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService with the START action and registers the three receivers, each behind a
     * null check so it is registered at most once until onStop clears it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getDefaultPlayMode(this);

        // Start the audio service and bind to it so it remains running
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev662530.app754365.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev662530.app754365.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive playback state change broadcasts from the service.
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

        // Register to receive ringtone broadcasts from the service.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app754365.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev662530.app754365.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Register to receive playlist broadcasts from the PlaylistManager
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app754365.Audio271692.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev662530.app754365.Audio271692.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev662530.app754365.Audio271692.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev662530.app754365.Audio271692.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev662530.app754365.Audio271692.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Reconnect the seek bar to the media player
        updateSeekBar();
    }

    /**
     * Mirrors onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds and unregisters. Cached views are dropped so the
     * next start looks them up again, and the refresh indicator is collapsed.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio271692_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the playback service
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

        trackTitleView = null;
        seekBar = null;

        hideRefreshIndicator();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarTextColor) {
        // -1 means no swatch; the controls background is then left as it was.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        // The toolbar text color becomes the accent for the controls.
        applyThemeColors(toolbarTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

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
     * Applies playlists produced by the manager service. LOADED and EXPANDED both take the
     * manager's current playlist, reapply the stored modes, sync the service and rebuild the list;
     * NOT_LOADED falls back to a new expansion; only an ERROR broadcast with ERROR_EXPANDING
     * status hides the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev662530.app754365.Audio271692.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced: true when the service has no playlist or
                // is on the old one, and then the service is switched to the new playlist below.
                boolean playingCurrentPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode requestedRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode requestedShuffleMode = loadShuffleMode();
                Playlist loaded = Audio271692_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = requestedRepeatMode;
                    playlist.shuffleMode = requestedShuffleMode;
                    syncServicePlaylist(playlist);
                    setupTrackList();
                    updateModeIndicators();
                    // The loaded playlist is saved again once the stored modes have been applied
                    // to it.
                    savePlaylist();
                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // Restores the paused blink after the seek bar refresh.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev662530.app754365.Audio271692.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist could not be loaded, so start expanding it
                expandPlaylist();
            }
            else if ("com.mivorio.dev662530.app754365.Audio271692.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingCurrentPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode requestedRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode requestedShuffleMode = loadShuffleMode();
                Playlist expanded = Audio271692_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = requestedRepeatMode;
                    playlist.shuffleMode = requestedShuffleMode;
                    syncServicePlaylist(playlist);
                    setupTrackList();
                    updateModeIndicators();
                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Hidden even when the manager returned no playlist, so an EXPANDED broadcast
                // always collapses the indicator.
                hideRefreshIndicator();
            }
            else if (!"com.mivorio.dev662530.app754365.Audio271692.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev662530.app754365.Audio271692.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the playlist UI to match the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Ignores every broadcast unless the service is on this activity's playlist, then updates
         * title, buttons, seek bar and blinking according to the action.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Only update the UI to match the service when we are observing the current playlist
            if (isPlayingCurrentPlaylist()) {

                if ("com.mivorio.dev662530.app754365.broadcast.STATE_CHANGED".equals(action)) {

                    String state = intent.getStringExtra("com.mivorio.dev662530.app754365.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev662530.app754365.extra.PLAYER_TYPE", 0);
                    // Preparing shows the pause button early and zeroes the progress; Stopped
                    // resets the progress and clears the title unless it already reads no_track;
                    // Playing restarts the seek bar ticks; Paused starts the blink.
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
                            setCurrentTimeText("0:00");
                            break;

                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            updateSeekBar();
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

                    // Every state change redraws the list, whichever state arrived.
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev662530.app754365.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // SEEK_POSITION defaults to 0 when absent.
                        int progress = intent.getIntExtra("com.mivorio.dev662530.app754365.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
                else if ("com.mivorio.dev662530.app754365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev662530.app754365.extra.NOW_PLAYING_TEXT");
                    // Example: an empty or missing text shows no_track; a non-empty text while the
                    // service is stopped and the title is not no_track shows an empty title;
                    // otherwise the text is shown as sent.
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    else {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlayingText);
                }
                else if (!"com.mivorio.dev662530.app754365.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev662530.app754365.broadcast.ERROR".equals(action)) {
                    // Show the error message
                    String message = intent.getStringExtra("com.mivorio.dev662530.app754365.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles AudioCacheService entries with the files on disk and with
     * what AudioService plays, returning Boolean TRUE when any entry changed so onPostExecute
     * redraws the list. The activity field must be set before execute, because doInBackground and
     * onPostExecute dereference it.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio271692 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needsRefresh;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // With caching off, every entry marked downloaded is reset to not downloaded; with
                // it on, only entries whose cached file is missing are reset.
                boolean allowClearPlayed = CacheSettings.isCachingEnabled();
                boolean allowPrefetch = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, items are compared against
                    // AudioItem.empty(), so no item counts as current.
                    AudioItem current = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    needsRefresh = false;
                    // isCancelled is checked on each item, so the cancel in onStop ends the loop
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameTrack(current);

                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded && !(allowClearPlayed && activity.hasCachedFile(uri))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    needsRefresh = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only with auto-download on;
                                // entries still marked PLAYING or STREAMING that are not the
                                // service's current track are set to STOPPED.
                                if (allowPrefetch && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingCurrentPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    needsRefresh = true;
                                }
                            }

                            // The current track's state is set from the service on every pass, so
                            // the list is redrawn after each pass while that track plays or is
                            // paused.
                            if (playingCurrentPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        needsRefresh = true;
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        needsRefresh = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    needsRefresh = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the downloaded flags are corrected.
                    int count = activity.playlist.size();
                    needsRefresh = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri) && activity.audioCacheService.getItem(uri).downloaded
                                    && !(allowClearPlayed && activity.hasCachedFile(uri))) {
                                activity.audioCacheService.setDownloaded(uri, false);
                                needsRefresh = true;
                            }
                        }
                    }
                }
            }
            else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                needsRefresh = false;
            }
            return new Boolean(needsRefresh);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needsRefresh = (Boolean) result;
            // A cancelled run, or one that changed nothing, leaves the list alone.
            if (!isCancelled() && needsRefresh && activity.trackList != null) {
                // The highlighted item may have changed.
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Tells the user that the track information could not be retrieved.
     */
    static final class TrackInfoErrorRunnable implements Runnable {

        /**
         * The activity that requested the track information.
         */
        final Audio271692 audio;

        /**
         * TrackInfoErrorRunnable constructor.
         * @param audio the activity that requested the track information.
         */
        TrackInfoErrorRunnable(Audio271692 audio) {
            this.audio = audio;
        }

        /**
         * Removes the loading dialog and shows a message to the user.
         */
        @Override
        public final void run() {
            // The loading dialog is removed before the toast appears, so it does not stay open
            // behind the message.
            audio.removeDialog(GETTING_TRACK_INFO_DIALOG);
            Toast.makeText(audio, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }
}
