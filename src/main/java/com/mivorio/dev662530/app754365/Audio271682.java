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
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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

public class Audio271682 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.PlaylistContextMenuListener {

    /**
     * Walks the playlist on a background thread to bring cache entries in line with the files on
     * disk and with what the player service is doing. Its result is a Boolean that tells
     * onPostExecute whether any row may now look different.
     */
    final class CacheStateTask extends AsyncTask {

        /**
         * The activity whose playlist, services and track list the task reads; doInBackground
         * dereferences it before any other check, so it has to be assigned before execute is
         * called.
         */
        Audio271682 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // Set whenever a cache entry is changed, so the adapter is notified only when at least
            // one row may show a new state.
            boolean modified = false;

            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // task returns false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean caching_enabled = CacheSettings.isCachingEnabled();
                boolean auto_download_enabled = CacheSettings.isAutoDownloadEnabled();

                // With a bound player the pass also copies playback state into the cache; without
                // one, the else branch only clears stale downloaded flags.
                if (activity.audioService != null) {
                    // When the service holds another playlist, active is false, so the
                    // current-track branch further down never runs for this playlist.
                    boolean active = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem current_item = active ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int num_tracks = activity.playlist.size();
                    int i = 0;

                    while (i < num_tracks) {
                        // Cancellation, which onStop requests, is checked once per track so a long
                        // playlist stops part way through.
                        if (isCancelled()) break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean current = item.isSameTrack(current_item);

                            // Only tracks the cache service already knows get their downloaded
                            // flag and state checked; unknown tracks skip straight to the
                            // current-track step.
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cache_item = activity.cacheService.getItem(uri);
                                // item is in cache service

                                if (cache_item.downloaded) {
                                    // The checks short-circuit, so getFilePath is asked only about
                                    // a non-empty uri. A downloaded flag is cleared when caching
                                    // is off, the uri is null or empty, or the cached file is
                                    // gone; for example, turning caching off marks every
                                    // downloaded track of this playlist as not downloaded on the
                                    // next pass.
                                    if ( ! caching_enabled || activity.cacheService == null || uri == null || uri.length() <= 0 ||
                                            !(new File(activity.cacheService.getFilePath(uri)).exists()) ) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        modified = true;
                                    }
                                }

                                CacheItem.CacheState cache_state = cache_item.state;

                                // With auto-download on, a QUEUED entry starts a download, but
                                // only for downloadable tracks that are not live; the two false
                                // flags are the same ones the plain download context menu action
                                // passes.
                                if (auto_download_enabled && cache_state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && ! item.type.isLive()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if (cache_state == CacheItem.CacheState.PLAYING || cache_state == CacheItem.CacheState.STREAMING) {
                                    // An entry still marked PLAYING or STREAMING is reset to
                                    // STOPPED once it is not the current track of the active
                                    // playlist, which clears rows left over from an earlier track.
                                    if (! active || ! current) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }

                            // The current track of the active playlist then takes its state from
                            // the service: STREAMING or PLAYING while playing, PAUSED while
                            // paused. A stopped service leaves whatever state the steps above set.
                            if (active && current) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        modified = true;
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        modified = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }

                        i = i + 1;
                    }
                }
                else {
                    // Without a bound player, only the downloaded flags are checked, using the
                    // same rule as the branch above.
                    int num_tracks = activity.playlist.size();
                    int i = 0;

                    while (i < num_tracks) {
                        if (isCancelled()) break;

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.cacheService.contains(uri)) {
                                CacheItem cache_item = activity.cacheService.getItem(uri);

                                if (cache_item.downloaded) {
                                    if ( ! caching_enabled || activity.cacheService == null || uri == null || uri.length() <= 0 ||
                                            !(new File(activity.cacheService.getFilePath(uri)).exists()) ) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        modified = true;
                                    }
                                }
                            }
                        }

                        i++;
                    }
                }
            }

            // Boxed because the task is a raw AsyncTask whose result type is Object.
            return new Boolean(modified);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean modified = (Boolean) result;

            // The list is redrawn only if the pass changed something and the task was not
            // cancelled, so a task cancelled by onStop does not touch the adapter.
            if (!isCancelled() && modified && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
     * Turns player service broadcasts into UI updates. Every broadcast is ignored unless this
     * screen's playlist is the one the service holds, so a second player screen does not react to
     * another screen's playback.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev662530.app754365.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev662530.app754365.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev662530.app754365.extra.PLAYER_TYPE", 0);

                    // valueOf throws on a null or unknown name, so the STATE extra has to be an
                    // exact PlaybackState constant name.
                    AudioService.PlaybackState new_state = AudioService.PlaybackState.valueOf(state);

                    switch (new_state) {
                        // Preparing refreshes the title, shows pause, stops blinking and zeroes
                        // the seek bar and clock, so the previous track's position does not linger
                        // while the next one loads.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);

                            if (blinker != null && Audio271682.this.currentTimeView != null) {
                                blinker.stop();
                                Audio271682.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (Audio271682.this.seekBar != null) {
                                Audio271682.this.seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");

                            break;
                        }

                        // Stopped looks the seek bar up again because onStop clears that field. It
                        // zeroes the clock, shows play, and blanks the title unless the title
                        // already reads no_track.
                        case Stopped: {
                            if (Audio271682.this.seekBar == null) {
                                Audio271682.this.seekBar = (SeekBar) Audio271682.this.findViewById(R.id.seekbar);
                            }
                            if (Audio271682.this.seekBar != null) {
                                Audio271682.this.seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");

                            updatePlayPauseButtons(false);

                            if (blinker != null && Audio271682.this.currentTimeView != null) {
                                blinker.stop();
                                Audio271682.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;
                        }

                        // Playing rebuilds the seek bar, which also restarts the once-a-second
                        // progressUpdater, and leaves the time steadily visible.
                        case Playing: {
                            setupSeekBar();
                            updatePlayPauseButtons(true);

                            if (blinker != null && Audio271682.this.currentTimeView != null) {
                                blinker.stop();
                                Audio271682.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            break;
                        }

                        // Paused shows the play button and starts blinking the current time
                        // through blinker.
                        case Paused: {
                            updatePlayPauseButtons(false);

                            if (blinker != null) {
                                blinker.start();
                            }

                            break;
                        }

                        default:
                            break;
                    }

                    // The track list is redrawn after every state change so each row's icon
                    // follows the new playback state.
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev662530.app754365.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio271682.this.seekBar != null) {
                        // The SEEK_POSITION extra is used as seek bar progress and formatted by
                        // TimeFormatter for the clock; an absent extra gives 0.
                        int position = intent.getIntExtra("com.mivorio.dev662530.app754365.extra.SEEK_POSITION", 0);

                        Audio271682.this.seekBar.setProgress(position);

                        setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else if ("com.mivorio.dev662530.app754365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty or missing text shows no_track. While the service is stopped a real
                    // title is blanked instead, unless the title already reads no_track, matching
                    // the Stopped case above.
                    String text = intent.getStringExtra("com.mivorio.dev662530.app754365.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }

                    setTrackTitle(text);
                }
                else if ("com.mivorio.dev662530.app754365.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.mivorio.dev662530.app754365.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; without the extra the title is left as
                    // it was.
                    String error_message = intent.getStringExtra("com.mivorio.dev662530.app754365.extra.ERROR_MESSAGE");
                    if (error_message != null) {
                        setTrackTitle(error_message);
                    }
                }
            }
        }

    }

    /**
     * Shows exactly one of the play and pause buttons: pause only when on is true and this
     * screen's playlist is the service's. For example on set to true while another playlist plays
     * still shows play. Each button is looked up lazily when its field is still null.
     */
    private void updatePlayPauseButtons(boolean on) {
        boolean active = on && isPlayingThisPlaylist();

        if (Audio271682.this.playButton == null) {
            Audio271682.this.playButton = (ImageButton) Audio271682.this.findViewById(R.id.play);
        }
        if (Audio271682.this.playButton != null) {
            if (active) {
                Audio271682.this.playButton.setVisibility(View.GONE);
            }
            else {
                Audio271682.this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (Audio271682.this.pauseButton == null) {
            Audio271682.this.pauseButton = (ImageButton) Audio271682.this.findViewById(R.id.pause);
        }
        if (Audio271682.this.pauseButton != null) {
            if (active) {
                Audio271682.this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                Audio271682.this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! "com.mivorio.dev662530.app754365.SetRingtoneService.RINGTONE_SET".equals(action)) {
                if ("com.mivorio.dev662530.app754365.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }

    }

    /**
     * Reacts to the playlist manager's results: a loaded or expanded playlist replaces the current
     * one, a missing saved copy starts an expansion, and an expansion error stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev662530.app754365.Audio271682.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the swap: the service takes the new playlist only if it has none
                // or is holding this screen's old one, so playback started from another playlist
                // is not replaced.
                boolean updateServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are captured before the playlist field changes, because their
                // fallbacks read that field, and are then pushed onto the loaded copy so it keeps
                // the user's current choices.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the playlist over through its static current playlist; a null
                // there leaves the screen unchanged.
                Playlist loadedPlaylist = Audio271682_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist runs before the adapter refresh so the new copy already
                    // carries the service's current index and playback state when rows are drawn.
                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    // Update the repeat and shuffle indicators.

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded copy is written back through the manager, which also makes it the
                    // manager's current playlist.
                    savePlaylistFile();

                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // The seek bar is rebuilt because isPlayingThisPlaylist may give a different
                    // answer for the new playlist, and a paused player resumes blinking.
                    setupSeekBar();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev662530.app754365.Audio271682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If there's no previously saved copy of the playlist, always expand it

                expandPlaylist();
            }
            else if ("com.mivorio.dev662530.app754365.Audio271682.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, except that nothing is saved from here, since the EXPAND
                // intent already asks the manager to save after expanding. The spinner stops
                // whether or not a playlist came back.
                boolean updateServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio271682_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    // Update the repeat and shuffle indicators.

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev662530.app754365.Audio271682.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev662530.app754365.Audio271682.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra has to be a PlaylistStatus name or valueOf throws; only
                // ERROR_EXPANDING is acted on, ending the spinner started by expandPlaylist.
                String status = intent.getStringExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's playback state and current index, in this activity's private preferences.
     * refreshTrackList reads listIndex back to restore the scroll. Nothing is stored when the
     * layout manager is missing.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the row is stored before onPause or the
                    // refresh action moves on.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Static, so one helper is shared by every instance; isParentReachable asks it about the
     * material theme.
     */
    private static MivorioActivity.ActivityHelper themeHelper = new MivorioActivity.ActivityHelper();

    private static boolean playerReady = true;

    // Context menu group ids.

    private final static int RINGTONE_MENU = 1;
    private final static int NOTIFICATION_SOUND_MENU = 2;
    private final static int ALARM_SOUND_MENU = 3;
    private final static int SHARE_MENU = 4;
    private final static int TRACK_INFO_MENU = 6;
    private static final int DOWNLOAD_PLAY_MENU = 11;
    private static final int DOWNLOAD_MENU = 12;
    private static final int CANCEL_DOWNLOAD_MENU = 13;
    private final static int PLAY_MENU = 14;
    private static final int LISTEN_MENU = 15;
    private static final int PAUSE_MENU = 16;
    private static final int STOP_MENU = 17;
    private static final int RESTART_MENU = 18;
    private static final int REMOVE_FROM_CACHE_MENU = 19;

    // Permission request codes.

    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;
    /**
     * WRITE_SETTINGS_REQUEST identifies the system settings screen in onActivityResult. The other
     * three codes serve both as runtime permission request codes and as pendingRequestCode values,
     * and their values must stay distinct from each other.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * The type of player we're using.
     */

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The current playlist.
     */

    private Playlist playlist;

    /**
     * Represents the audio services module in this app.
     */

    private AudioService audioService;

    /**
     * The audio service receiver.
     */

    private AudioServiceReceiver audioReceiver;

    /**
     * Created on the thread that builds the activity, so posted runnables run on the UI thread;
     * showTrackInfo and the track info error paths post through it.
     */
    private final Handler handler = new Handler();

    /**
     * Represents the audio cache service.
     */

    private AudioCacheService cacheService;

    /**
     * Whether or not the audio cache service is bound to this activity.
     */

    private boolean cacheBound;

    /**
     * Our ringtone receiver.
     */

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Our playlist manager receiver.
     */

    private PlaylistManagerReceiver playlistReceiver;

    private CacheBinding cacheSession;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheStateTask cacheTask;

    // Controls

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private SeekBar seekBar;

    // Playlist View

    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    /**
     * Passed to ActivityIdResolver to build the fallback share text when no track description is
     * available.
     */
    int selectedTrackIndex = -1;

    // Needed for restoring when ringtone permission is requested.

    private int pendingRequestCode = -1;
    /**
     * pendingRingtoneType holds the track row, not a RingtoneManager type. Both fields are -1 when
     * no ringtone request waits; onActivityResult and onRequestPermissionsResult read them to
     * resume the choice and then reset them.
     */
    private int pendingRingtoneType = -1;

    /**
     * Used to display messages that would otherwise create a multitude of
     * queued notifications.
     */

    private Toast toast = null;

    // Colors based on theme.

    private int toolbarColor;
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    // Actions based on theme and capabilities

    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareActionVisible = false;

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean configChanging;

    // Service state.

    private boolean serviceBound = false;
    /**
     * serviceBindPending keeps onStart from binding a second time while a bind is still in flight;
     * onStop clears both flags when it unbinds.
     */
    private boolean serviceBindPending = false;

    /**
     * The title shown in the player controls.
     */

    private String statusText;

    private boolean playlistExpandable;        // true when the playlist can be expanded
    private boolean refreshNeeded;             // true when the refresh menu item is shown
    private boolean refreshSpinning;           // true when the refresh menu item should display progress
    private boolean pendingRefresh;            // true when the first track should start after a refresh
    private MenuItem refreshItem;              // reference to the refresh menu item

    /**
     * Flips on each blinker tick; the tick shows the time when it is true and hides it when it is
     * false.
     */
    private boolean blinkOn;

    /**
     * Blinks the current time while playback is paused.
     */

    private Blinker blinker = new Blinker(new Runnable() {

        // Each call toggles the current time between visible and invisible. Callers that stop the
        // blinker set the view back to VISIBLE themselves so the time is not left hidden.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }

    });

    /**
     * Read from the default display in onCreate; stays -1 if no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Set up the connection with the playback service.
     */

    private ServiceConnection playerConnection = new ServiceConnection() {

        // Takes the AudioService out of the binder and then reconciles playlists: an empty service
        // playlist takes this screen's, a matching one replaces this screen's so both share one
        // object, and a different one is left playing.
        @Override
        public void onServiceConnected(ComponentName className,
            IBinder rawBinder) {
            // The binder exposes the service through serviceRef, and get() returns the service
            // instance the activity then keeps.
            audioService = (AudioService) ((ServiceBinder) rawBinder).serviceRef.get();

            serviceBound = true;

            setupSeekBar();

            // A service that is already paused when the connection comes up starts the time
            // blinking, as a Paused broadcast would.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service playlist counts as uninitialized when it is null or has no tracks;
                // it then takes ours without autoplay, so connecting alone does not start
                // playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service playlist hasn't been initialized; use ours.

                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Adopting the service's instance means index and order changes the service
                    // makes show up directly in this screen's list.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    // Update the playlist adapter.

                    PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A refresh that was waiting for the service starts the first track now and is
                // then consumed.
                if (pendingRefresh) {
                    playTrackAt(0);

                    pendingRefresh = false; // Respond only once
                }
            }

            // Update the repeat and shuffle indicators.

            updateShuffleIcon(getShuffleMode());
            // The indicators are redrawn after binding because the mode getters can fall back to
            // the service once it is set.
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // nulls it.
            serviceBound = false;
        }
    };

    /**
     * Handles the connection to the cache service.
     */

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
            IBinder rawBinder) {
            // The cache service comes out of the same binder type as the player service.
            cacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceRef.get();

            cacheBound = true;

            // The cache index is loaded from this activity's own file as soon as the service
            // connects, before CacheStateTask or the context menu actions can use it.
            cacheService.loadCache("Audio271682_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            // Both the bound flag and the cache session are dropped when the cache service goes
            // away.
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Builds the analytics event name from the lowercased activity type, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio271682_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called when an item in the playlist is selected.
     */

    @Override
    public void onTrackClick(int trackIndex) {
        // Negative indices, such as RecyclerView.NO_POSITION, are ignored.
        if (trackIndex >= 0) {
            playTrackAt(trackIndex);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Callback for the context menu's creation.
     */

    @Override
    public void onCreateTrackContextMenu(final ContextMenu menu, final int position) {
        // Every item added uses the track position as its item id, which onContextItemSelected
        // reads back, and its action as group id. An out-of-range position or a missing playlist
        // leaves the menu empty.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);

                    // Track info is offered only when the row has an item; otherwise a generic
                    // header is shown.
                    menu.add(TRACK_INFO_MENU, position, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry needs both the ringtone flag and a device that hasTelephony
                // accepts.
                if (ringtoneAllowed && hasTelephony()) {
                    menu.add(RINGTONE_MENU, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(NOTIFICATION_SOUND_MENU, position, 0
                        , R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(ALARM_SOUND_MENU, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(SHARE_MENU, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Called when an item of a track's context menu is selected.
     */

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Group ids carry the action and item ids the track position; an id of -1 is passed to the
        // superclass untouched.
        boolean selection_handled;

        int position = item.getItemId();

        if (position != -1) {
            switch (item.getGroupId())
            {
                // Ringtone, notification and alarm each check the write-settings right first.
                // Without it, the choice is parked in the pending fields and the user is sent to
                // the system screen, and the request resumes from onActivityResult.
                case RINGTONE_MENU: {
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_RINGTONE, position);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_RINGTONE, position);
                        }
                    }

                    break;
                }

                case NOTIFICATION_SOUND_MENU: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_NOTIFICATION_SOUND, position);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, position);
                        }
                    }

                    break;
                }

                case ALARM_SOUND_MENU: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_ALARM_SOUND, position);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_ALARM_SOUND, position);
                        }
                    }

                    break;
                }

                // Shares plain text with any app that accepts ACTION_SEND; a missing playlist or
                // item shows an error toast and sends nothing.
                case SHARE_MENU: {
                    if (shareAllowed) {
                        Intent sendIntent = null;

                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(position);
                            if (trackItem != null) {
                                String title = describeTrack(trackItem);
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to,
                                        ActivityIdResolver.resolve(this, selectedTrackIndex));
                                }

                                // The text comes from describeTrack, falling back to
                                // ActivityIdResolver when the description is empty.
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, title);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item
                                    , Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }

                    break;
                }

                // Remembers the item and opens dialog 3, the progress dialog; onPrepareDialog for
                // id 3 then starts the metadata lookup for trackInfoItem.
                case TRACK_INFO_MENU: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            trackItem.type.isLive();

                            trackInfoItem = trackItem;
                            showDialog(3);
                        }
                    }

                    break;
                }

                // Downloads with autoplay, either directly through a bound cache service or, when
                // none is bound, by starting AudioCacheService with a DOWNLOAD intent carrying the
                // uri and AUTOPLAY set to true. Live and non-downloadable tracks are skipped.
                case DOWNLOAD_PLAY_MENU: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(trackItem.uri, false, true);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev662530.app754365.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.mivorio.dev662530.app754365.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev662530.app754365.extra.AUTOPLAY", true);

                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }

                    break;
                }

                // Same as the download-and-play action, but with autoplay off in both paths.
                case DOWNLOAD_MENU: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(trackItem.uri, false, false);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev662530.app754365.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.mivorio.dev662530.app754365.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev662530.app754365.extra.AUTOPLAY", false);

                                startService(downloadIntent);
                            }
                        }
                    }

                    break;
                }

                // Cancelling needs a bound cache service; there is no intent fallback as for
                // download.
                case CANCEL_DOWNLOAD_MENU: {
                    if (playlist != null && cacheService != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            cacheService.cancelDownload(trackItem.uri);
                        }
                    }

                    break;
                }

                case PLAY_MENU: {
                    playTrackAt(position);

                    getEventName();
                    getActivityTitleForAnalytics();

                    break;
                }

                case LISTEN_MENU: {
                    playTrackAt(position);

                    getEventName();
                    getActivityTitleForAnalytics();

                    break;
                }

                // Pause and stop act only when the tapped row is the current track of this same
                // playlist in the service; any other row is ignored.
                case PAUSE_MENU: {
                    if (audioService != null && playlist != null) {
                        boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                        if (isPlaying) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }

                    break;
                }

                // Stop is sent as an intent to the service rather than called directly, like
                // pause.
                case STOP_MENU: {
                    if (audioService != null && playlist != null) {
                        boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                        if (isPlaying) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }

                    break;
                }

                // Rewinds the playing track to the start and clears the cache's stored progress
                // for the row. For a row that is not playing only the cache progress is cleared,
                // and the list is redrawn whenever either happened.
                case RESTART_MENU: {
                    if (audioService != null && playlist != null) {
                        boolean trackUpdated;

                        boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                        if (isPlaying) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            // seekTo(0) moves playback immediately; the cache progress is reset
                            // separately so the row does not show the old position.
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }

                            trackUpdated = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);

                            trackUpdated = true;
                        }
                        else {
                            trackUpdated = false;
                        }

                        if (trackUpdated) {
                            RecyclerView.Adapter listAdapter = trackList.getAdapter();

                            if (listAdapter != null) {
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }

                // Deletes the cached file through the bound service, or through a DELETE intent to
                // AudioCacheService when none is bound.
                case REMOVE_FROM_CACHE_MENU: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(trackItem.uri);
                            }
                            else {
                                Intent deleteIntent = new Intent("com.mivorio.dev662530.app754365.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);

                                deleteIntent.putExtra("com.mivorio.dev662530.app754365.extra.FROM_URI", trackItem.uri);

                                startService(deleteIntent);
                            }
                        }
                    }

                    break;
                }

                // Unknown groups go to the superclass and return its answer directly.
                default:
                    return super.onContextItemSelected(item);
            }

            selection_handled = true;
        }
        else {
            selection_handled = super.onContextItemSelected(item);
        }

        return selection_handled;
    }

    /**
     * Describes a track in a string.
     */

    private String describeTrack(AudioItem item) {
        // Builds a name of the form title (artist, album, year) from the non-empty fields, adds
        // the uri for remote tracks, or uses the uri alone for an untitled track, then wraps it in
        // listening_to. For example, title T with album A and year Y but no artist gives "T (A,
        // Y)". A null item yields an empty name inside listening_to.
        String trackName = "";

        if (item != null) {
            // A title is needed for the detailed form; without one only the uri can be used.
            if (item.title != null && item.title.length() > 0) {
                trackName = item.title;

                // Add other track details if necessary.

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parentheses are added only when at least one detail exists, so a bare title
                // stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    trackName += " (";

                    if (hasArtist) {
                        trackName += artist;

                        if (hasAlbum) {
                            trackName += ", " + album;
                        }

                        if (hasYear) {
                            trackName += ", " + year;
                        }
                    }
                    else {
                        if (hasAlbum) {
                            trackName += album;

                            if (hasYear) {
                                trackName += ", " + year;
                            }
                        }
                        else {
                            if (hasYear) {
                                trackName += year;
                            }
                        }
                    }

                    trackName += ")";
                }

                // Add the track's address when it can be shared.

                if (item.isRemote()) {
                    // The title branch starts with a non-empty title, so a space separates the
                    // name from the appended uri.
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }

                    trackName += item.uri;
                }
            }
            else {
                // An untitled track falls back to its uri; with no uri the name stays empty.
                String filename = item.uri;
                if (filename != null && filename.length() > 0) {
                    trackName = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackName);
    }

    /**
     * Return the human-readable name for the given ringtone type.
     */

    private String getRingtoneTypeName(int ringtoneType) {
        // Maps the three RingtoneManager types to their labels.
        String typeName = null;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE: {
                typeName = getString(R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                typeName = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                typeName = getString(R.string.alarm_sound);
                break;
            }

            // Any other type throws, so callers have to pass one of the three RingtoneManager
            // constants.
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return typeName;
    }

    /*
     * Determine whether the device can have a cell phone.
     */

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as phone-capable; only a reported PHONE_TYPE_NONE
        // returns false.
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Determine whether we can write to settings.
     *
     * @return true if the app has permission to change settings, false
     * otherwise.
     */

    private boolean canWriteSettings() {
        boolean hasPermission = true;

        // Below API 23 WRITE_SETTINGS needs no runtime grant, so true stands; from API 23 on,
        // Settings.System.canWrite decides.
        if (Build.VERSION.SDK_INT >= 23) {
            hasPermission = Settings.System.canWrite(this);
        }

        return hasPermission;
    }

    /**
     * Show a confirmation dialog with the given message.
     */

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this))
            .setMessage(message).setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * Show an alert to request the permission to write system settings.
     *
     * @param requestCode the request code that results in a permission check.
     * @param row         the track the request is for.
     */

    private void requestWriteSettingsPermission(int requestCode, final int row) {
        // The action code and row are parked before the dialog appears so onActivityResult can
        // resume them once the settings screen returns.
        pendingRequestCode = requestCode;
        pendingRingtoneType = row;

        showConfirmDialog(getString(R.string.write_settings_permission_request)
            , new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            // OK opens the system write-settings screen, and its result comes back
                            // under WRITE_SETTINGS_REQUEST.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                            // The package data makes the settings screen open on this app's own
                            // entry.
                            intent.setData(Uri.parse("package:com.mivorio.dev662530.app754365"));

                            startActivityForResult(intent, WRITE_SETTINGS_REQUEST);

                            break;
                        }

                        // Cancel, any other button and dismissal all clear both pending fields, so
                        // no stale choice resumes later.
                        case DialogInterface.BUTTON_NEGATIVE: {
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;

                            break;
                        }

                        default: {
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;

                            break;
                        }
                    }
                }
            }, new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }

            });
    }

    /**
     * Set the track as ringtone, notification or alarm sound, asking for
     * the storage permission first when needed.
     */

    private void setRingtoneWithPermission(final int requestCode, final int row) {
        // The choice is parked first because the permission result arrives later in
        // onRequestPermissionsResult under the same request code.
        pendingRequestCode = requestCode;
        pendingRingtoneType = row;

        // WRITE_EXTERNAL_STORAGE is needed before handing the track to SetRingtoneService.
        if (ContextCompat.checkSelfPermission(
            this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When the system says a rationale should be shown, a confirm dialog comes before
                // the permission request.
                showConfirmDialog(getString(R.string.file_save_permission_request)
                    , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    // Passes pendingRequestCode rather than requestCode; the two
                                    // match unless another request replaced the pending one while
                                    // the dialog was open.
                                    ActivityCompat.requestPermissions(Audio271682.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;
                                }

                                case DialogInterface.BUTTON_NEGATIVE: {
                                    pendingRequestCode = -1;
                                    pendingRingtoneType = -1;

                                    break;
                                }

                                default: {
                                    pendingRequestCode = -1;
                                    pendingRingtoneType = -1;

                                    break;
                                }
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                        }

                    });
            }
            else {
                // Without a rationale the request goes straight to the system.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // Permission is already granted

            switch (requestCode) {
                // The request code picks the RingtoneManager type; an unknown code starts nothing.
                case REQUEST_RINGTONE: {
                    startSetRingtone(row, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case REQUEST_NOTIFICATION_SOUND: {
                    startSetRingtone(row, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case REQUEST_ALARM_SOUND: {
                    startSetRingtone(row, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default: {
                    break;
                }
            }

            // Nothing is waiting anymore once the set has been started, so the pending fields are
            // cleared.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the ringtone service to set the given track as the given ringtone type.
     */

    private void startSetRingtone(int row, int ringtoneType) {
        // Checks run in order: external storage mounted, playlist present, valid row, not a live
        // stream, and phone capability for ringtones; each failure shows its own toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(row)) {
                    item = playlist.getItem(row);
                }
                else {
                    item = null;
                }

                if (item != null) {
                    // The live-stream message names the ringtone type through getRingtoneTypeName.
                    if (item.type.isLive()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // Notification and alarm sounds are still allowed on devices without
                        // telephony; only ringtones are refused.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // SetRingtoneService receives the item, the playlist folder and the type,
                        // and reports back with the broadcasts SetRingtoneReceiver listens for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev662530.app754365.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev662530.app754365.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev662530.app754365.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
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
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inflates the control bar, wires its buttons to onClick, restores track info and title state,
     * then either asks for the saved playlist, builds a fixed playlist from resources, or, while
     * the manager is still busy, only restores the refresh flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio271682_activity_title);

        // Inflate the music controls.

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls come from a ViewStub; if inflation yields nothing the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the inflated layout's own id instead of replacing it with the
            // stub's.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        ImageButton button;
        // The play and pause fields are filled here so updatePlayPauseButtons can toggle them
        // without another lookup.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        // Previous, next and the two indicators are wired without keeping fields; onClick tells
        // them apart by view id.
        button = (ImageButton) this.findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Config the playlist control.

        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        // The layout manager is kept so saveListPosition and refreshTrackList can read and restore
        // the first visible row.
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // Restore this activity's state between restarts and orientation changes.

        boolean gettingTrackInfo = false;

        // Restores what onSaveInstanceState wrote; the keys have to match those used there,
        // including LastBad7Html.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved trackInfoItem means a lookup was in progress, so track info counts as being
            // fetched even if the info dialog itself was not showing.
            gettingTrackInfo = trackInfoItem != null ? true : showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The title is reapplied at once so the control bar does not start blank after
            // rotation.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The spinner request is restored as pending; onCreateOptionsMenu starts it once the
            // refresh item exists.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // pendingRefresh starts false on each creation.
        this.pendingRefresh = false;

        // When the manager is idle, the playlist is loaded or built now; otherwise its pending
        // broadcast will deliver the result.
        if (!Audio271682_PlaylistManager.isLoading(this)) {
            this.playlistExpandable =
                Playlist.isExpandable(this, R.array.Audio271682_track_types, R.array.Audio271682_track_files);

            if (this.playlistExpandable) {
                // Load the saved version of the playlist.

                this.refreshNeeded = true;
                // The maximum age passed is 86400000 ms normally, or 0 while track info is being
                // restored.
                loadPlaylist((!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L);
            }
            else {
                // Build the playlist from the resources now.

                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with the stored modes and this class's name, under a fixed key.
                builder.key = "Audio271682/playlist_754365_662530_271682";
                Playlist.PlaylistExpander tracksBuilder = builder.withTracks(this,
                    R.array.Audio271682_track_files,
                    R.array.Audio271682_track_titles,
                    R.array.Audio271682_track_descriptions,
                    R.array.Audio271682_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = this.getShuffleMode();
                tracksBuilder.repeatMode = this.getRepeatMode();
                tracksBuilder.className = getClass().getName();
                playlist = tracksBuilder.build();

                refreshTrackList();
            }
        }
        else {
            // While the manager is busy, expandability is recomputed only on a fresh start; after
            // a rotation the flags restored from the bundle stand.
            if (savedInstanceState == null) {
                this.playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio271682_track_types, R.array.Audio271682_track_files);

                this.refreshNeeded = playlistExpandable;
            }

            // An expansion already under way gets its spinner back.
            if (Audio271682_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Use the volume control to set audio volume.

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the ad banner.

        AdManager.loadBanner(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is stored in displayRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing Color.WHITE makes applyThemeColors take the toolbar theme's text color.
        applyThemeColors(Color.WHITE);
    }

    /*
     * Expands the playlist.
     */

    private void expandPlaylist() {
        // Asks the manager to fill a playlist from the four resource arrays, save it to the JSON
        // file, and broadcast PLAYLIST_EXPANDED; the refresh spinner runs until that or an error
        // broadcast arrives.
        Intent intent = new Intent("com.mivorio.dev662530.app754365.Audio271682.PlaylistManager.action.EXPAND", null,
            this.getApplicationContext(), Audio271682_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio271682/playlist_754365_662530_271682";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();

        // The seed playlist carries key, source, modes and class name and is passed through the
        // manager's static current playlist, so it has to be set before the service starts.
        Audio271682_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILES_RES_ID", R.array.Audio271682_track_files);
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio271682_track_titles);
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio271682_track_descriptions);
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio271682_track_types);
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", "Audio271682_playlist.json");
        // SAVE_AFTER_EXPANDING is why the expanded branch of PlaylistManagerReceiver does not save
        // again.
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner starts immediately, or is deferred when the menu has not been built yet.
        startRefreshSpinner();
    }

    /*
     * Loads the previously saved playlist.
     */

    private void loadPlaylist(long maxAge) {
        // Asks the manager to read the saved JSON copy, passing maxAge as the MAX_AGE_MILLISECS
        // extra; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.mivorio.dev662530.app754365.Audio271682.PlaylistManager.action.LOAD", null, this,
            Audio271682_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", "Audio271682_playlist.json");
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /*
     * Saves the current playlist.
     */

    private void savePlaylistFile() {
        // Asks the manager to write the current playlist to the JSON file.
        Intent intent = new Intent("com.mivorio.dev662530.app754365.Audio271682.PlaylistManager.action.SAVE", null, this,
            Audio271682_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", "Audio271682_playlist.json");

        // The playlist travels through the manager's static field, not the intent, so it is set
        // before the SAVE action starts.
        Audio271682_PlaylistManager.setCurrentPlaylist(this.playlist);

        startService(intent);
    }

    /*
     * Rebuild the playlist UI and refresh it.
     */

    private void refreshTrackList() {
        // Creates the adapter once and afterwards only swaps its playlist, then restores the saved
        // scroll row. If a refresh is waiting and the service is stopped, or paused on another
        // playlist, track 0 starts.
        if (trackList != null) {
            // Refresh the playlist adapter.

            if (this.trackList.getAdapter() == null) {
                // The activity serves as context and as both click and context menu listener for
                // the adapter.
                trackList.setAdapter(new PlaylistAdapter(this, this, this,
                    this.playlist, R.layout.audio_list_row_audio271682));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            // Restore the previous scroll position.

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                // The row saved by saveListPosition, or 0 when none was saved.
                int position = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(position);
                }
            }

            if (pendingRefresh && playlist != null && audioService != null) {
                boolean updatePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // A paused player on this same playlist is left paused rather than restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !updatePlaylist)) {
                    playTrackAt(0);
                }

                pendingRefresh = false; // Respond only once
            }
        }
    }

    /**
     * Start the refresh spinner, or remember to start it once the menu item exists.
     */

    private void startRefreshSpinner() {
        // Once the menu item exists, the action view is expanded now and the deferred flag
        // cleared.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);

            refreshSpinning = false;
        }
        else {
            // Before the options menu exists the request is remembered; onCreateOptionsMenu calls
            // back here once refreshItem is found.
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the action view if the menu item exists and drops any deferred request either way.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshSpinning = false;
    }

    /**
     * Determine what the current shuffle mode is. Prefer a globally saved value,
     * then the playlist's, then the service's and finally default to sequential.
     *
     * @return the current shuffle mode.
     */

    private Playlist.ShuffleMode getShuffleMode() {
        // The stored PLAYLIST_MODE wins and defaults to SEQUENTIAL when unset; valueOf throws on a
        // stored name that is not a ShuffleMode.
        Playlist.ShuffleMode mode = null;

        SharedPreferences tracks = getSharedPreferences(
            "com.mivorio.dev662530.app754365.AudioActivity", MODE_PRIVATE);
        if (tracks != null) {
            mode =
                Playlist.ShuffleMode.valueOf(tracks.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // The playlist, then the service, then SEQUENTIAL are consulted only when no preferences
        // object is returned.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                }
                else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    /**
     * Determine what the current repeat mode is.
     *
     * @return the current repeat mode.
     */

    private Playlist.RepeatMode getRepeatMode() {
        // Same order as getShuffleMode: the stored REPEAT_MODE, defaulting to OFF, then the
        // playlist, then the service, then OFF.
        Playlist.RepeatMode repeat_mode = null;

        SharedPreferences tracks = getSharedPreferences(
            "com.mivorio.dev662530.app754365.AudioActivity", MODE_PRIVATE);
        if (tracks != null) {
            repeat_mode =
                Playlist.RepeatMode.valueOf(
                    tracks.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeat_mode == null) {
            if (playlist != null) {
                repeat_mode = playlist.repeatMode;
            }
            else {
                if (audioService != null) {
                    repeat_mode = audioService.getRepeatMode();
                }
                else {
                    repeat_mode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeat_mode;
    }

    /**
     * Returns true if the playlist matches the one being played from.
     */

    private boolean isPlayingThisPlaylist() {
        // Compares through isSamePlaylist rather than by reference, so a reloaded copy of this
        // playlist still counts as the one playing.
        return (audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Set up the audio player's seek bar to match the state of the audio
     * service.
     */

    private void setupSeekBar() {
        // The seek bar is enabled only for this screen's playlist. With a track loaded it takes
        // its maximum from the duration, syncs position, times and title, starts progressUpdater
        // while playing, and attaches a listener that seeks when the user drags.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
            }
            else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // Maximum and progress share the units of getDuration and getPosition, and
                    // TimeFormatter formats those same values.
                    seekBar.setMax(audioService.getDuration());

                    // The title is pulled from the service only while titleView is unresolved,
                    // which is the case after onStop or after playTrackAt.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // A position of -1 is shown as 0:00 with the bar at the start; a duration of
                    // -1 likewise shows 0:00.
                    int position = audioService.getPosition();
                    if (position != -1) {

                        seekBar.setProgress(position);

                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);

                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    // Each call posts one progressUpdater, which then reposts itself once a second
                    // while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // The listener is attached only on the enabled path; a disabled bar keeps its
                // earlier listener.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                        int progress,
                        boolean fromUser) {

                        // Only user drags seek; progress set from code also fires this callback
                        // and is ignored here. A drag while another playlist plays only moves the
                        // clock.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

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

                // The buttons follow the service's actual state rather than the last broadcast
                // received.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Updates the seek bar and the current time once a second while playing.
     */

    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // Copies the service position into the bar and clock once a second and stops
            // rescheduling once the service is no longer playing; a position of -1 resets the
            // clock to 0:00.
            if (audioService != null) {
                if (Audio271682.this.seekBar != null) {
                    int cursor = audioService.getPosition();
                    if (cursor != -1) {
                        Audio271682.this.seekBar.setProgress(cursor);

                        Audio271682.this.setCurrentTime(TimeFormatter.format(cursor));
                    }
                    else {
                        Audio271682.this.seekBar.setProgress(cursor);

                        Audio271682.this.setCurrentTime("0:00");
                    }

                    // Rescheduling on the seek bar ties the loop to that view, so no further run
                    // is posted once playback stops.
                    if (audioService.isPlaying()) {
                        Audio271682.this.seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }

    };

    /**
     * statusText is kept even when the view is missing, so the title is saved with the instance
     * state and reapplied in onCreate.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;

        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * The current time view is resolved lazily; blinker and the state broadcasts also read the
     * field.
     */
    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * The total time view is resolved lazily, like the current time view.
     */
    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * Dialog 2 is the track info view, whose text onPrepareDialog fills; dialog 3 is the
     * indeterminate progress dialog shown while a lookup runs.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id)
        {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)

                    .setIcon(android.R.drawable.ic_dialog_info)

                    .setView(trackInfoView).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closing dialog 2 clears showingTrackInfo so a later state save does
                            // not reopen it.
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
            }

            // Dialog 3 is created without a lookup; onPrepareDialog starts one each time it is
            // shown.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running lookup and removes
                        // the dialog, so the next showDialog(3) builds it afresh and runs
                        // onPrepareDialog again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);

                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(3);
                        }
                    }

                });

                break;
            }

            // Any other id is left to the superclass.
            default: {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    @Override
    protected void onDestroy() {
        // Stops blinking, cancels a running lookup and drops the service reference; unbinding and
        // receiver removal happen in onStop.
        super.onDestroy();

        if (blinker != null) {
            blinker.stop();
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);

            trackInfoTask = null;
        }

        trackInfoItem = null;

        audioService = null;
    }

    /**
     * Handle the activity's option menu and its drop down menu items.
     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share and refresh are removed unless their flags are set; a spinner request deferred by
        // startRefreshSpinner is honored once refreshItem exists.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // shareActionVisible puts share on the toolbar with its own icon.
        if (shareActionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept only when refresh is shown, and cleared otherwise so spinner calls
        // do not reach a removed item.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshSpinning) {
                startRefreshSpinner();
            }
        }
        else {
            refreshItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cases that do not set this let the superclass see the item through the final or.
        boolean selection_handled = false;

        // Handle item selection

        switch (item.getItemId())
        {
            // Saves the scroll row first so the list reopens at the same place when the expanded
            // playlist arrives.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                selection_handled = true;

                break;
            }

            case R.id.share: {
                String title = "";

                // With a prepared service, the share text is the now-playing text, unless it is
                // the no_track placeholder, plus a shareable uri. Without one, the playlist's
                // current track is described. The last resort is the ActivityIdResolver title.
                if (audioService != null && audioService.hasTrack()) {
                    String stationTitle = audioService.getNowPlayingText();
                    if (stationTitle != null && stationTitle.length() > 0
                        && !stationTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, stationTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += currentItem.uri;
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();

                        title = describeTrack(currentItem);
                    }
                }

                // An empty text falls back to the ActivityIdResolver title.
                if (title.length() == 0) {
                    title = getString(R.string.listening_to,
                        ActivityIdResolver.resolve(this, selectedTrackIndex));
                }

                // The text is shared as plain text through any app that accepts ACTION_SEND.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);

                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, title);

                startActivity(sendIntent);

                selection_handled = true;

                break;
            }

            // Stop needs a bound service but is reported as handled either way.
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                selection_handled = true;

                break;
            }

            // Shows the no_current_track toast in every state.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                selection_handled = true;

                break;
            }

            // The menu shuffle choices pass no message, so no toast appears; these two cases leave
            // selection_handled false, so the superclass also receives the item.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                break;
            }

            // The repeat choices need a playlist; without one the item falls through to the
            // superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    selection_handled = true;
                }

                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    selection_handled = true;
                }

                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    selection_handled = true;
                }

                break;
            }

            default:
                break;
        }

        return selection_handled || super.onOptionsItemSelected(item);
    }

    /**
     * Pausing stores the scroll row and playlist state, and resets configChanging.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListPosition();

        configChanging = false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen, a granted right resumes the parked request
        // through the storage permission step; a refusal clears it.
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returns whether this is a detail activity.
     */

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Returns whether the parent is reachable.
     */

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Before each display, the submenu entries matching the current modes are checked.
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu sub = item.getSubMenu();
            if (sub != null)
            {
                Playlist.ShuffleMode shuffle_mode = getShuffleMode();
                int checkItem = (shuffle_mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on);

                final MenuItem checkableItem = sub.findItem(checkItem);
                if (checkableItem != null)
                {
                    checkableItem.setChecked(true);
                }
            }
        }

        final MenuItem repeat_item = menu.findItem(R.id.repeat_mode);
        if (repeat_item != null) {
            final SubMenu sub = repeat_item.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode repeat_mode = getRepeatMode();
                int checkItem;

                switch (repeat_mode)
                {
                    case OFF: {
                        checkItem = R.id.repeat_mode_off;
                        break;
                    }

                    case ONE_TRACK: {
                        checkItem = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        checkItem = R.id.repeat_mode_all;
                        break;
                    }

                    // An unexpected repeat mode checks the Off entry.
                    default:
                        checkItem = R.id.repeat_mode_off;
                }

                final MenuItem checkableItem = sub.findItem(checkItem);
                if (checkableItem != null)
                {
                    checkableItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request code picks the RingtoneManager type and pendingRingtoneType supplies the
        // row; an empty grant array means the request was cancelled.
        switch (requestCode) {
            case REQUEST_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Reaching here means the storage grant arrived for a ringtone request.
                    startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case REQUEST_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case REQUEST_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                break;
            }
        }

        // The pending fields are cleared after every result, including those passed to the
        // superclass.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart, and ads resume only for them.
        if (this.playlistExpandable) {
            AdManager.resume();

            // An EXPANDED status triggers a new expansion; SAVED reloads the file with the same
            // maximum age onCreate uses, and other statuses do nothing.
            PlaylistStatus status = Audio271682_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle stateSet) {
        super.onRestoreInstanceState(stateSet);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Writes the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A lookup in progress is saved so onCreate treats track info as being fetched.
        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the info dialog shows; otherwise the key is
        // omitted and onCreate reads 0.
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

        // The spinner, refresh and expandable flags survive rotation together so the menu is
        // rebuilt the same way.
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The default play mode is reread on each start.
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind the player service, but only if it isn't already bound

        if (!serviceBound && !serviceBindPending) {
            // The pending flag is set before the bind so a second onStart cannot bind again before
            // the connection arrives.
            serviceBindPending = true;
            Intent playerIntent = new Intent("com.mivorio.dev662530.app754365.audio.action.START", null,
                this, AudioService.class);
            playerIntent.putExtra(
                "com.mivorio.dev662530.app754365.extra.PLAYER_TYPE", 0);

            // BIND_AUTO_CREATE creates the service if it is not running; the binding completes in
            // playerConnection.
            bindService(playerIntent, playerConnection, BIND_AUTO_CREATE);
        }

        // Create the audio service receiver.

        if (this.audioReceiver == null) {
            // The filter lists every action AudioServiceReceiver tests, and each receiver is
            // registered only while its field is null, so repeated starts do not register it
            // twice.
            IntentFilter intent = new IntentFilter("com.mivorio.dev662530.app754365.broadcast.STATE_CHANGED");

            intent.addAction("com.mivorio.dev662530.app754365.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intent.addAction("com.mivorio.dev662530.app754365.broadcast.POSITION_CHANGED");
            intent.addAction("com.mivorio.dev662530.app754365.broadcast.TRACK_CHANGED");
            intent.addAction("com.mivorio.dev662530.app754365.broadcast.ERROR");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intent);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter intent = new IntentFilter("com.mivorio.dev662530.app754365.SetRingtoneService.RINGTONE_SET");

            intent.addAction("com.mivorio.dev662530.app754365.SetRingtoneService.ERROR");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intent);
            }
        }

        // The playlist receiver takes all five manager broadcasts, including PLAYLIST_SAVED.
        if (this.playlistReceiver == null) {
            IntentFilter intent = new IntentFilter("com.mivorio.dev662530.app754365.Audio271682.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intent.addAction("com.mivorio.dev662530.app754365.Audio271682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intent.addAction("com.mivorio.dev662530.app754365.Audio271682.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addAction("com.mivorio.dev662530.app754365.Audio271682.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addAction("com.mivorio.dev662530.app754365.Audio271682.PlaylistManager.broadcast.ERROR");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intent);
            }
        }

        // Syncs the seek bar with whatever service is already bound.
        setupSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist to a file.

        if (this.playlistExpandable) {
            // An expandable playlist is saved on stop unless the manager is already saving.
            if (!Audio271682_PlaylistManager.isSaving(this)) {
                savePlaylistFile();
            }
        }

        // Clean up async tasks.

        if (cacheTask != null) {
            // The cache task is cancelled so it does not update the list of a stopped screen.
            cacheTask.cancel(true);

            cacheTask = null;
        }

        // Unbind the service if we need to.

        if (serviceBound) {
            // Unbinding only happens if the connection completed; both flags are then reset so
            // onStart binds again.
            unbindService(playerConnection);

            serviceBound = false;
            serviceBindPending = false;
        }

        // Unregister our broadcast receivers.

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

        // Dropping these views forces fresh lookups on the next start.
        titleView = null;
        seekBar = null;

        // The spinner is collapsed on stop; onCreateOptionsMenu can restart it if a deferred
        // request is still set.
        stopRefreshSpinner();
    }

    // Handle the player's toolbar buttons.

    @Override
    public void onClick(View view) {
        // Play hands this playlist to the service and starts at the playlist's current index, or 0
        // without a playlist. Previous and next go through the service only when it plays this
        // playlist; otherwise they just move the local current index and redraw.
        int buttonID = 0;

        if (view != null) {
            buttonID = view.getId();

            // Play replaces the service's playlist with ours, even if another playlist was
            // playing.
            if (buttonID == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent playerIntent = new Intent(
                        audioService.getPlayAction(), null, this,
                        audioService.getClass());
                    // A null playlist still gets index 0 in the intent.
                    playerIntent.putExtra("com.mivorio.dev662530.app754365.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playerIntent.putExtra("com.mivorio.dev662530.app754365.extra.PLAYER_TYPE", 0);
                    startService(playerIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }

            else if (buttonID == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(
                        audioService.getPauseAction(), null, this,
                        audioService.getClass()));
                }
            }

            else if (buttonID == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(
                        audioService.getStopAction(), null, this,
                        audioService.getClass()));
                }
            }

            else if (buttonID == R.id.prev) {
                // Outside active playback, previous only moves the selection shown in the list.
                if (this.isPlayingThisPlaylist()) {
                    startService(new Intent(
                        audioService.getPreviousAction(), null, this,
                        audioService.getClass()));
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

            else if (buttonID == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    startService(new Intent(
                        audioService.getNextAction(), null, this,
                        audioService.getClass()));
                }
                else if (playlist != null) {
                    // The manual advance reason is passed when moving the local selection.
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

            else if (buttonID == R.id.indicator_shuffle) {
                // The shuffle indicator flips between SEQUENTIAL and SHUFFLE and shows a toast for
                // the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            }

            else if (buttonID == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF
                // again, with a toast at each step.
                Playlist.RepeatMode newRepeatMode = getRepeatMode();

                switch (newRepeatMode)
                {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }

                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor,
                                        int contentColor) {
        // A background of -1 leaves the control bar's color alone; the content color still
        // recolors the controls.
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

    /*
     * Set the content view.
     */

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private boolean hasNewBadHtml(String html) {
        // True for a non-null string that differs from lastBadHtml; onPrepareDialog uses it to
        // decide whether to fetch live metadata for a uri.
        return html != null && !html.equals(lastBadHtml);
    }

    private void showToast(String message) {
        // Empty or null messages show nothing.
        if (message != null && message.length() > 0) {
            // One Toast is created on first use and then only has its text replaced.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Color the player controls.  A content color of -1 takes the color
     * from the toolbar theme.
     */

    private void applyThemeColors(int contentColor) {
        // A content color equal to Color.WHITE is replaced by the toolbar theme's text color when
        // that theme resolves; any other value is used as given.
        if (contentColor == Color.WHITE) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        }
        else {
            activeColor = contentColor;
        }

        // The inactive color starts equal to the active one and becomes the theme's secondary text
        // color when the theme resolves.
        inactiveColor = activeColor;

        // The shuffle and repeat indicators take the inactive color here; updateShuffleIcon and
        // updateRepeatIcon recolor them by mode afterwards.
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);
        }

        // Toolbar buttons

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Toolbar text views

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        // Toolbar indicators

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
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Set the current shuffle mode.
     *
     * @param mode    the new shuffle mode.
     * @param message the text to present if not null.
     */

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Sets the mode on this screen's playlist, shuffling it when the mode is SHUFFLE, and then
        // on the service's playlist.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            // The service copy is reshuffled only when it has no counterpart here or its order
            // differs from this screen's playlist.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null ||
                    !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // Save the mode for future instances.

        SharedPreferences tracks = getSharedPreferences(
            "com.mivorio.dev662530.app754365.AudioActivity",
            MODE_PRIVATE);
        // The mode is stored under PLAYLIST_MODE, the key getShuffleMode reads first.
        if (tracks != null) {
            SharedPreferences.Editor editor = tracks.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Only the toggle button passes a message; menu choices pass null.
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Update the shuffle mode icon to match the current state.
     */

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SHUFFLE only recolors the drawable already shown, while other modes also reset it to the
        // shuffle icon.
        ImageButton imageView = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (mode)
            {
                // SEQUENTIAL draws the shuffle icon in the inactive color.
                case SEQUENTIAL: {
                    // Draw an inactive icon.

                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

                    break;
                }

                case SHUFFLE: {
                    // Draw an active icon.

                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

                    break;
                }

                default: {
                    // By default, draw an inactive icon.

                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Set the current repeat mode.
     *
     * @param mode    the new repeat mode.
     * @param message the text to present if not null.
     */

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Unlike shuffle, repeat reaches the service through setRepeatMode rather than through its
        // playlist.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        // Save the mode for future instances.

        SharedPreferences tracks = getSharedPreferences(
            "com.mivorio.dev662530.app754365.AudioActivity",
            MODE_PRIVATE);
        if (tracks != null) {
            SharedPreferences.Editor editor = tracks.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Update the repeat mode icon to match the current state.
     */

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // OFF and ALL_TRACKS share the repeat icon and differ only by color; ONE_TRACK uses the
        // repeat-one icon in the active color.
        ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode)
            {
                case OFF: {
                    @SuppressWarnings("deprecation")
                    Drawable drawable = getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp);

                    imageView.setImageDrawable(drawable);
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

                    break;
                }

                case ONE_TRACK: {
                    @SuppressWarnings("deprecation")
                    Drawable drawable = getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp);

                    imageView.setImageDrawable(drawable);
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

                    break;
                }

                case ALL_TRACKS: {
                    @SuppressWarnings("deprecation")
                    Drawable drawable = getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp);

                    imageView.setImageDrawable(drawable);
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    // This second filter replaces the one set just before, so ALL_TRACKS ends up
                    // in the active color.
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

                    break;
                }

                default: {
                    // By default, draw an inactive icon.

                    @SuppressWarnings("deprecation")
                    Drawable drawable = getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp);

                    imageView.setImageDrawable(drawable);
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Track info task and related data.
     */

    int trackInfoScrollY;                     // Scroll position of the track info dialog
    View trackInfoView;                       // Reference to the track info view
    /**
     * The trackInfo strings are what onPrepareDialog shows in dialog 2; they are saved and
     * restored with the instance state so the dialog content survives rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;                  // Track in question
    /**
     * Holds whichever lookup task is running and is cleared when it reports or is cancelled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by hasNewBadHtml against a track uri and saved under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;                 // true while the track info dialog is shown

    /**
     * Shows the track info dialog.
     *
     * @param trackItem the track of interest.
     * @param trackInfo the metadata of interest.
     */

    void showTrackInfo(final AudioItem trackItem, final TrackInfo2 trackInfo) {
        // Clears the running-lookup fields at once, then on the UI thread swaps the progress
        // dialog for dialog 2, filled from the item and the metadata.
        trackInfoTask = null;
        trackInfoItem = null;

        // The dialog work is posted so callers on other threads still reach the UI thread.
        if (handler != null) {

            handler.post(new Runnable() {

                @Override
                public void run() {
                    // Remove the progress dialog.

                    removeDialog(3);

                    // Without metadata, or with the shared empty instance compared by reference,
                    // only the track title is set and the metadata text is emptied.
                    String newline = System.getProperty("line.separator");

                    // Build the metadata string.

                    if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        // A non-empty song title is added under the track title after a blank
                        // line.
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = trackItem.title + newline + newline + trackInfo.getSongTitle();
                        }
                        else {
                            trackInfoTitle = trackItem.title;
                        }

                        // The metadata text lists status, then current and unique listeners, peak,
                        // maximum and bitrate, one per line.
                        StringBuilder trackInfoBuilder = new StringBuilder();

                        // Any non-zero online value counts as online.
                        if (trackInfo.online != 0) {
                            trackInfoBuilder.append(getString(R.string.metadata_status_online));
                        }
                        else {
                            trackInfoBuilder.append(getString(R.string.metadata_status_offline));
                        }

                        trackInfoBuilder.append(newline);

                        trackInfoBuilder.append(getString(R.string.metadata_current_listeners,
                            trackInfo.currentListeners, trackInfo.uniqueListeners));
                        trackInfoBuilder.append(newline);

                        trackInfoBuilder.append(getString(R.string.metadata_peak_listeners,
                            trackInfo.peakListeners));
                        trackInfoBuilder.append(newline);

                        trackInfoBuilder.append(getString(R.string.metadata_max_listeners,
                            trackInfo.maxListeners));
                        trackInfoBuilder.append(newline);

                        trackInfoBuilder.append(getString(R.string.metadata_bitrate,
                            trackInfo.bitrate));

                        trackInfoShoutcast = trackInfoBuilder.toString();
                    }

                    // Album, artist and year are cleared, so dialog 2 hides those rows for lookups
                    // shown through this method.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";

                    // The description comes from the playlist item rather than the metadata.
                    trackInfoDescription = trackItem.description;

                    // New info opens scrolled to the top.
                    trackInfoScrollY = 0;

                    // The flag is set before showDialog so onPrepareDialog fills the views.
                    showingTrackInfo = true;

                    showDialog(2);

                    hasNewBadHtml(trackItem.uri);
                }

            });
        }
    }

    /** The lookup is over: no task runs and no item waits, so a state save restarts none. */
    void dismissTrackInfoProgress() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** New info always opens scrolled to the top. */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** onPrepareDialog fills the dialog's views from the fields each time it shows. */
    void resetTrackInfoDisplay() {
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 is refilled from the trackInfo fields each time it shows; for each empty field
        // its heading, line and text are hidden.
        super.onPrepareDialog(id, dialog);

        // Nothing is filled unless showingTrackInfo is set and the view has been inflated.
        if (id == 2) {
            if (this.showingTrackInfo && trackInfoView != null) {
                // A missing title shows the track_has_no_title string.
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                // The artist block is shown only for a non-empty artist.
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
                }
                else {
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                // The metadata block follows the same show-or-hide rule as the fields above.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                // The description block is the only one that restores a scroll position.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position.

                        final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            // The scroll is posted so it runs after layout, when the text's height
                            // is known.
                            scroller.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Dialog 3 starts the lookup; without an item the progress dialog is removed again.
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                // Live streams fetch network metadata; other tracks read asset or file metadata.
                if (item.type.isLive()) {
                    // A uri equal to lastBadHtml skips the fetch and opens the dialog with no
                    // metadata.
                    if (hasNewBadHtml(item.uri)) {
                        this.trackInfoItem = item;

                        // The result listener gets the activity and the item and reports back
                        // through showTrackInfo.
                        MetadataFetchTask task = new MetadataFetchTask(new Audio271682_MetadataResultListener(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else {
                    this.trackInfoItem = item;

                    TrackInfoListener listener = new Audio271682_TrackInfoListener(this, item);

                    // Assets are read through a file descriptor, other tracks by uri.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;

                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets open under the playlist folder when one is set; for example
                            // folder a with uri b.mp3 opens a/b.mp3, and an empty or null folder
                            // opens the uri as is.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;

                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException e) {
                            // An unreadable asset clears the lookup state and removes the progress
                            // dialog through the handler, after onPrepareDialog returns.
                            e.printStackTrace();

                            trackInfoTask = null;
                            this.trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Non-asset tracks are read by FileMetadataTask from their uri.
                        FileMetadataTask task = new FileMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else if (handler != null) {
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
     * Hand a newly loaded playlist to the audio service, keeping the
     * service's current track when both playlists hold the same tracks.
     */

    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service's playlist does not match ours but is the same playlist, the new copy
        // takes the service's current track, found by item and then by uri. The playback state is
        // copied and the new copy installed; a different playlist in the service is left
        // untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();

                // A matching service playlist skips the index search but still has its playback
                // state copied.
                if (!servicePlaylist.matches(playlist)) {
                    // A different playlist in the service returns early, leaving its playback
                    // alone.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is trusted only if it still points at the service's
                    // current item; otherwise that item is looked up in the new copy, so a track
                    // that moved from row 2 to row 5 is found at row 5.
                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new copy's current index as it was
                    // loaded.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copy the playlist's play state

                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // The new copy replaces the service's playlist whenever the early return was not
            // taken.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Start playing the selected track.
     *
     * @param trackIndex the track to start playing.
     */

    private void playTrackAt(final int trackIndex) {
        // Sets the current index first so the list and the service agree on the track.
        if (playlist != null) {
            // Make the tapped item the current one.

            playlist.setCurrentIndex(trackIndex);
        }

        // The adapter's item at the index decides whether anything starts; without it only the
        // selection moves.
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem trackItem = (adapter != null ? adapter.getItem(trackIndex) : null);

        // The service needs this playlist and autoplay off before the PLAY intent arrives.
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent playerIntent = new Intent(
                audioService.getPlayAction(), null, this,
                audioService.getClass());

            // The track index travels in the intent.
            playerIntent.putExtra("com.mivorio.dev662530.app754365.extra.TRACK_INDEX", trackIndex);
            startService(playerIntent);

            // titleView is dropped so setupSeekBar pulls the new track's title.
            titleView = null;

            // serviceBound can be false after a disconnect while audioService is still set, so a
            // fresh bind is requested; otherwise the seek bar is synced now.
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(playerIntent, playerConnection, BIND_AUTO_CREATE);
            }
            else {
                setupSeekBar();
            }
        }
    }

}
