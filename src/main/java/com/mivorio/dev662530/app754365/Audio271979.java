/*
 * Shows a playlist in a RecyclerView and controls its playback. The list comes straight from
 * resource arrays or, when expandable, from Audio271979_PlaylistManager, whose LOAD, EXPAND and
 * SAVE intents answer with broadcasts handled by PlaylistManagerReceiver. Playback lives in
 * AudioService, bound in onStart and unbound in onStop; buttons, taps and context-menu items
 * become service intents, and AudioServiceReceiver copies state, position and title broadcasts
 * back into the controls. Shuffle and repeat modes persist in one preferences file and are pushed
 * into both the activity's and the service's playlist. Ringtone-type requests wait in
 * pendingRequestCode and pendingPosition while permission is sought.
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

import com.mivorio.dev662530.app754365.AudioService.PlaybackState;
import com.mivorio.dev662530.app754365.CacheItem.CacheState;
import com.mivorio.dev662530.app754365.Playlist.AdvanceReason;
import com.mivorio.dev662530.app754365.Playlist.PlaylistSource;
import com.mivorio.dev662530.app754365.Playlist.RepeatMode;
import com.mivorio.dev662530.app754365.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Activity for displaying and playing a list of audio items.
 */
public class Audio271979 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.PlaylistContextMenuListener {


    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity. isParentReachable asks it whether the parent
     * screen in navigation can be reached, passing "material" as the second argument.
     */
    private static MivorioActivity.ActivityHelper navigationHelper = new MivorioActivity.ActivityHelper();
    /**
     * Index handed to ActivityIdResolver.resolve when a share message needs a fallback name. It
     * starts at -1 and no method of this class assigns it.
     */
    int activityIndex = -1;
    private int toolbarColor;
    /**
     * Last text passed to setTitleText, kept even when the title view is missing. It is saved in
     * instance state and restored in onCreate. A stop broadcast compares it with the no_track
     * string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Playback service reached through the binder in playbackServiceConnection. It is null before
     * the first connection and after onDestroy, so every caller checks it before use.
     */
    private AudioService service;
    private AudioServiceReceiver serviceReceiver;   // Receiver of playback status messages
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * The three receivers are created and registered in onStart, then unregistered and set back to
     * null in onStop. A non-null field therefore means that receiver is currently registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheUpdateTask cacheUpdateTask;
    /**
     * Ringtone request parked while permission is sought. The code is 1, 2 or 3 for ringtone,
     * notification or alarm, and the position is the playlist index; -1 in both means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    /**
     * Overwritten in onStart from PodcastPreferences each time the activity becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast. Quickly toggling shuffle or repeat replaces the message
     * on screen instead of queuing one toast per tap.
     */
    private Toast toast = null;
    /**
     * Tint for the transport controls and for a shuffle or repeat indicator that is on.
     * applyThemeColors recomputes it from the toolbar theme or a toolbar swatch.
     */
    private int activeColor = -536870913;
    /**
     * Tint for a shuffle or repeat indicator that is off. applyThemeColors starts it equal to
     * activeColor and then asks the theme for a secondary shade.
     */
    private int inactiveColor = -536870913;
    /**
     * serviceBound turns true in onServiceConnected, while bindRequested turns true as soon as
     * bindService is called. This keeps onStart from binding a second time while the first
     * connection is pending. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Each flag gates both the context-menu entry added in onCreateTrackContextMenu and the
     * matching handler group in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    /**
     * When true, onCreateOptionsMenu keeps the share item as an always-visible action with its
     * icon; when false it removes the item from the menu.
     */
    private boolean shareInMenu = false;
    /**
     * Flipped on every blinker tick so the current-time text alternates between visible and
     * invisible while paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created by the thread that constructs the activity, so runnables posted to it run on the UI
     * thread. Dialog changes after a track-info fetch go through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate; it stays -1 if no default display was returned.
     */
    private int displayRotation = -1;
    // Track info is not fetched for a URL equal to this one.
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that Audio271979_PlaylistManager must
     * expand. It decides whether onCreate loads through the manager, whether onRestart reloads,
     * and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Reset to false in onCreate. While true, setupAdapter or onServiceConnected starts track 0
     * once and then clears it.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, or null when the menu is not built yet or has no refresh entry.
     * startRefreshing and stopRefreshing expand and collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a startRefreshing call made before refreshItem existed, so onCreateOptionsMenu can
     * start the progress once the item is found. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Set for expandable playlists; onCreateOptionsMenu keeps the refresh item only while this is
     * true. It is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is on screen; its OK button and cancel clear it. onCreate treats it as a
     * reason not to limit the age of a loaded playlist.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track-info dialog. onSaveInstanceState reads it from the dialog's
     * ScrollView, onPrepareDialog reapplies it, and showTrackInfo resets it to 0 for each new
     * item.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in dialog 2, filled by showTrackInfo or by the asset-failure path and saved in
     * onSaveInstanceState. A null or empty field hides its section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Content view of dialog 2. It is kept so onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Item whose details are being fetched behind progress dialog 3. onPrepareDialog reads it, and
     * it is saved so a recreated activity knows a fetch was underway.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running fetch for the item above. Cancelling dialog 3 or destroying the activity cancels it,
     * and a finished fetch sets it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Current playlist of this screen. onServiceConnected may replace it with the service's own
     * instance, and a load or expand broadcast may replace it with the manager's playlist.
     */
    private Playlist playlist;
    private CacheBinding cacheBinding;
    /**
     * These views are looked up lazily and cached. onStop clears titleView and seekBar so they are
     * found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Returns the analytics event category of this activity type.
     *
     * @return the event category.
     */
    private static String getAppState() {
        // Lower-casing the literal gives "audio_event", the value returned on every call.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share line for one item. Example: title "Song", artist "Ann", empty album and
     * year "1999" give "Song (Ann, 1999)". A remote item then gets a space and its URI appended.
     * Without a title the URI alone is used, or an empty string when the item or URI is missing.
     * Either result is passed through the listening_to format.
     */
    private String nowPlayingText(AudioItem audioItem) {
        String text;
        String title;
        if (audioItem != null && (title = audioItem.title) != null && title.length() > 0) {
            text = title;
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            boolean needArtist = (artist != null && artist.length() > 0);
            boolean needAlbum = (album != null && album.length() > 0);
            boolean needYear = (year != null && year.length() > 0);
            // Parentheses are added only when at least one of artist, album or year is non-empty.
            // The nested branches place ", " only between parts that are present, so album and
            // year alone give "(Album, 1999)".
            if (needArtist || needAlbum || needYear) {
                text += " (";
                if (needArtist) {
                    text += artist;
                    if (needAlbum) {
                        text += ", " + album;
                    }
                    if (needYear) {
                        text += ", " + year;
                    }
                } else if (needAlbum) {
                    text += album;
                    if (needYear) {
                        text += ", " + year;
                    }
                } else if (needYear) {
                    text += year;
                }

                text += ")";
            }
            // Remote items also carry their URI, separated from the title part by a single space.
            if (audioItem.isRemote()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += audioItem.uri;
            }
        } else {
            // Without a usable title the URI is the whole text, and with no URI either the text is
            // empty.
            text = (audioItem != null && (audioItem.uri != null) && (audioItem.uri.length() > 0)
                    ? audioItem.uri : "");
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.mivorio.dev662530.app754365.R.string.Audio271979_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request code 50 is the one setRingtoneWithSettings uses to open the write-settings
        // screen. The result code is not consulted; canWriteSettings is checked again instead. The
        // parked ringtone request is retried if writing is now allowed, or discarded if not.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        // Every result, including code 50, still reaches the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the screen's playlist to the service and starts it at the playlist's
            // current index, or at 0 without a playlist. It does nothing until the service is
            // bound.
            if (id == R.id.play) {
                if (service != null) {
                    service.setPlaylist(playlist);
                    // startIndex is reset to 0 before each play request in this class, while the
                    // TRACK_INDEX extra carries the real starting track.
                    service.startIndex = 0;
                    Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
                    intent.putExtra("com.mivorio.dev662530.app754365.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev662530.app754365.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAppState();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (service != null) {
                    // Pause and stop are sent to the service whatever playlist it is playing.
                    Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (service != null) {
                    Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service holds another playlist or none, previous and next only move
                // this playlist's cursor and redraw the list; nothing is played.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(service.getPreviousAction(), null, this, service.getClass());
                    startService(intent);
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
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(service.getNextAction(), null, this, service.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes and shows a toast naming the
                // new state.
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode repeatMode = getRepeatMode();
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                // toast at each step.
                switch (repeatMode) {
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context items carry the playlist index as their item id and the action as their group
        // id, both set in onCreateTrackContextMenu. An id of -1, or a group not listed here, goes
        // to the base class.
        boolean result = true;
        final int menuItemId = item.getItemId();
        if (menuItemId != -1) {
            AudioItem audioItem;
            final int index = menuItemId;
            switch (item.getGroupId()) {
                case 1: // Ringtone
                    // The request code passed on equals the group id: 1 for ringtone, 2 for
                    // notification, 3 for alarm. setRingtoneWithPermission and
                    // onRequestPermissionsResult map it back to a RingtoneManager type. When
                    // system settings may not be written, the user is first sent to the settings
                    // screen.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, index);
                        } else {
                            setRingtoneWithSettings(1, index);
                        }
                    }
                    break;
                case 2: // Notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, index);
                        } else {
                            setRingtoneWithSettings(2, index);
                        }
                    }
                    break;
                case 3: // Alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, index);
                        } else {
                            setRingtoneWithSettings(3, index);
                        }
                    }
                    break;
                case 4: // Share
                    if (shareAllowed) {
                        String message = "";
                        Intent intent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                message = nowPlayingText(audioItem);
                                // Fallback text that names this screen through ActivityIdResolver.
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, ActivityIdResolver.resolve(this, activityIndex));
                                }

                                // Publish the data for sharing.
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        // The send intent is started only when an item was found. A missing
                        // playlist or item only produces a toast.
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6: // Track Info
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            boolean isLive = audioItem.type.isLive();
                            // pendingTrackInfoItem must be set before showDialog(3).
                            // onPrepareDialog for dialog 3 reads it to choose and start the fetch,
                            // and closes the dialog if it is null.
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Download and play skips live streams and items that cannot be downloaded. With
                // the cache service bound the call is direct. Otherwise a DOWNLOAD intent starts
                // AudioCacheService with AUTOPLAY true; case 12 sends it as false, matching the
                // last argument of the direct call.
                case 11: // Download and play
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev662530.app754365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev662530.app754365.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev662530.app754365.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAppState();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12: // Download
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev662530.app754365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev662530.app754365.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev662530.app754365.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; there is no intent fallback here.
                case 13: // Cancel download
                    if (playlist != null && cacheService != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14: // Play
                    // Groups 14 and 15 both play the chosen index through playTrack.
                    playTrack(index);
                    getAppState();
                    getActivityTitleForAnalytics();
                    break;
                case 15: // Play
                    playTrack(index);
                    getAppState();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // Pause
                    // Pause applies only when the service holds this playlist and the menu's index
                    // is its current track. For example, with track 2 playing, pausing from the
                    // menu of track 4 does nothing. Auto play is turned off before the pause
                    // intent is sent.
                    if (service != null) {
                        boolean playlistUpdated = (playlist != null ? playlist.isSamePlaylist(service.getPlaylist())
                                : false);
                        if (playlistUpdated) {
                            playlistUpdated = playlist.isCurrentIndex(index);
                        }
                        if (playlistUpdated) {
                            service.startIndex = 0;
                            service.setAutoPlay(false);

                            Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17: // Stop
                    if (service != null) {
                        boolean playlistUpdated = (playlist != null ? playlist.isSamePlaylist(service.getPlaylist())
                                : false);
                        if (playlistUpdated) {
                            playlistUpdated = playlist.isCurrentIndex(index);
                        }
                        if (playlistUpdated) {
                            service.startIndex = 0;
                            service.setAutoPlay(false);

                            Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18: // Reset position to the beginning
                    // For the service's current track, reset seeks the player to 0 and zeroes the
                    // cached progress. For any other track only the cached progress is zeroed,
                    // which needs the cache service. The list is redrawn when either happened.
                    if (service != null && playlist != null) {
                        boolean updated = false;
                        boolean playlistUpdated = (playlist != null ? playlist.isSamePlaylist(service.getPlaylist())
                                : false);
                        if (playlistUpdated) {
                            playlistUpdated = playlist.isCurrentIndex(index);
                        }
                        if (playlistUpdated) {
                            updated = true;
                            service.startIndex = 0;
                            service.setAutoPlay(false);

                            service.seekTo(0);
                            if (cacheService != null) {
                                String uri = playlist.getUri(index);
                                cacheService.setProgress(uri, 0);
                            }
                        } else {
                            if (cacheService != null) {
                                String uri = playlist.getUri(index);
                                cacheService.setProgress(uri, 0);
                                updated = true;
                            }
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Removal uses the bound cache service, or a DELETE intent to AudioCacheService
                // when it is not bound.
                case 19: // Remove from cache
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev662530.app754365.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev662530.app754365.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * This is where the activity was created, from a previous saved state if one exists.
     *
     * @param savedInstanceState the activity's previous state, if any exists, as prepared by
     *                           {@link #onSaveInstanceState}.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio271979_activity_title);

        {
            // The controls layout is swapped in for the stub. findViewById returns null once a
            // stub has been replaced, hence the check.
            ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
            if (viewStub != null) {
                viewStub.setLayoutResource(R.layout.music_controls);
                // With View.NO_ID the inflated root keeps the id from its own layout rather
                // than taking one from the stub.
                viewStub.setInflatedId(View.NO_ID);
                View view = viewStub.inflate();
                if (view == null) {
                    viewStub.setVisibility(View.GONE);
                }
            }

            // The play and pause buttons are cached in fields because updatePlayPauseVisibility
            // switches them often. The other controls only get this activity as their click
            // listener.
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

            {
                button = (ImageButton) findViewById(R.id.indicator_shuffle);
                if (button != null) {
                    button.setOnClickListener(this);
                }
                button = (ImageButton) findViewById(R.id.indicator_repeat);
                if (button != null) {
                    button.setOnClickListener(this);
                }
            }
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so it
        // can skip a full layout pass.
        recyclerView.setHasFixedSize(true);

        boolean trackInfoPending = false;
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restores what onSaveInstanceState wrote under the same keys. trackInfoPending becomes
        // true if the info dialog was showing or a fetch was underway; a loaded playlist is then
        // accepted at any age.
        if (savedInstanceState != null) {
            Bundle b = savedInstanceState;
            showingTrackInfo = b.getBoolean("ShowingTrackInfo");
            lastBadHtml = b.getString("LastBad7Html");
            trackInfoPending = showingTrackInfo;
            pendingTrackInfoItem = (AudioItem) b.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = b.getString("TrackInfoTitle");
            trackInfoAlbum = b.getString("TrackInfoAlbum");
            trackInfoArtist = b.getString("TrackInfoArtist");
            trackInfoYear = b.getString("TrackInfoYear");
            trackInfoShoutcast = b.getString("TrackInfoShoutcast");
            trackInfoDescription = b.getString("TrackInfoDescription");
            trackInfoScrollY = b.getInt("TrackInfoScrollY", 0);
            statusText = b.getString("StatusText");
            if (statusText != null) {
                // A restored status text is put back into the title at once.
                setTitleText(statusText);
            }
            startProgressWhenReady = b.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = b.getBoolean("NeedRefreshAction");
            playlistExpandable = b.getBoolean("PlaylistIsExpandable");
        }

        autoPlayPending = false;

        // While the manager is already loading, no new request is sent; its broadcast delivers the
        // playlist to PlaylistManagerReceiver.
        if (!Audio271979_PlaylistManager.isLoading(this)) {

            // Set variables based on what we have pre-configured. If playlist is not expandable, set up the
            // list adapter now.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio271979_track_types, R.array.Audio271979_track_files);

            if (playlistExpandable) {   // We need to expand the playlist.
                // An expandable playlist always offers the refresh menu item.
                needRefreshAction = true;
                // A saved playlist of any age is used while track info is showing or pending.
                boolean refresh = !showingTrackInfo && !trackInfoPending;
                long interval = 0;
                if (refresh) {
                    // 86,400,000 ms is 24 hours, so a saved playlist older than a day is refused
                    // during a normal start. An interval of 0 is sent while track info is
                    // involved.
                    interval = 86400000L;
                }
                loadPlaylistFromManager(interval);
            } else {
                // If not, we have all the data we need right now.
                {
                    // A playlist that needs no expansion is built here from the four resource
                    // arrays, using the stored shuffle and repeat modes. It is shown without any
                    // round trip to the manager.
                    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                    expander.key = "Audio271979/playlist_754365_662530_271979";
                    expander = expander.withTracks(this, R.array.Audio271979_track_files, R.array.Audio271979_track_titles, R.array.Audio271979_track_descriptions, R.array.Audio271979_track_types);
                    expander.source = PlaylistSource.AUTOMATIC;
                    expander.shuffleMode = getShuffleMode();
                    expander.repeatMode = getRepeatMode();
                    expander.className = getClass().getName();
                    playlist = expander.build();
                    setupAdapter();
                }
            }
        } else {
            // On a fresh start the expandable flag is computed from resources; after recreation
            // the saved value is kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio271979_track_types, R.array.Audio271979_track_files);
            }
            // Shows refresh progress again if an expansion is still running.
            if (Audio271979_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // Show all volume as music volume, not ringer volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Add a banner ad.
        AdManager.loadBanner(this, adLayout);

        // Rotation is read from the default display of the window service.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // An argument of -1 makes applyThemeColors take colors from the toolbar theme.
        // onToolbarSwatchReady calls it again later with the swatch it is given.
        applyThemeColors(-1);

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialogs are created once per id and reused until removeDialog is called. Id 2 is the
        // track-info view and id 3 the progress shown while info is fetched.
        Dialog dialog = null;
        switch (id) {
            case 2: {
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the info dialog either way clears showingTrackInfo, so
                                // it is not reopened after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
            }
            break;
            case 3: {
                ProgressDialog d = new ProgressDialog(this);
                dialog = d;
                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch, forgets the item and
                        // removes the dialog, so the next request creates a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    private void expandPlaylist() {// Update the playlist.
        // Expansion is delegated to Audio271979_PlaylistManager. A playlist holding only the key,
        // source, modes and class name is stored in the manager. The EXPAND intent then names the
        // four resource arrays and the JSON file, and the result returns as a PLAYLIST_EXPANDED
        // broadcast.
        Intent intent = new Intent("com.mivorio.dev662530.app754365.Audio271979.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio271979_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio271979/playlist_754365_662530_271979";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio271979_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILES_RES_ID", R.array.Audio271979_track_files);
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio271979_track_titles);
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio271979_track_descriptions);
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio271979_track_types);
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", "Audio271979_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to write the file once expanded. The
        // PLAYLIST_EXPANDED handler does not save, unlike the PLAYLIST_LOADED one.
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Progress shows until stopRefreshing runs: on PLAYLIST_EXPANDED, on an ERROR_EXPANDING
        // status, or in onStop.
        startRefreshing();
    }

    private void setupAdapter() {
        // The adapter is created on the first call and afterwards only given the new playlist, so
        // the list keeps one adapter across reloads.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio271979));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            {   // Set the scroll index to the last used if available.
                // listIndex is the first fully visible row written by savePreferences, so the list
                // reopens where it was left.
                SharedPreferences p = getPreferences(MODE_PRIVATE);
                if (p != null) {
                    int listIndex = p.getInt("listIndex", 0);

                    if (layoutManager != null) {
                        layoutManager.scrollToPosition(listIndex);
                    }
                }
            }

            // Pending auto play starts track 0 if the service is stopped, or if it is paused on a
            // different playlist. The && binds before ||, so a stopped service always qualifies.
            // The flag is cleared after this check even when nothing starts.
            if (autoPlayPending && playlist != null && service != null) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(service.getPlaylist());
                if (service.isStopped() || service.isPaused() && !isCurrentPlaylist) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * The stored preference wins, and a missing key gives OFF. valueOf either returns a value or
     * throws for an unknown name. The playlist and service fallbacks are therefore reached only
     * when no preferences object is returned.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode result = null;
        SharedPreferences p = getSharedPreferences("com.mivorio.dev662530.app754365.AudioActivity", Context.MODE_PRIVATE);
        if (p != null) {
            result = RepeatMode.valueOf(p.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (service != null) {
                result = service.getRepeatMode();
            } else {
                result = RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same lookup as getRepeatMode, using the PLAYLIST_MODE key and SEQUENTIAL as the default when
     * nothing is stored.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode result = null;
        SharedPreferences p = getSharedPreferences("com.mivorio.dev662530.app754365.AudioActivity", Context.MODE_PRIVATE);
        if (p != null) {
            result = ShuffleMode.valueOf(p.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (service != null) {
                result = service.getShuffleMode();
            } else {
                result = ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);

        // With shareInMenu set, the share item is pinned as an action with its own icon; otherwise
        // the item is removed from the menu.
        if (shareInMenu) {
            MenuItem item;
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

        // If startRefreshing ran before the menu existed, startProgressWhenReady makes the
        // progress start now that refreshItem is known.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshing();
            }
        } else {
            // Without a refresh action, refreshItem is cleared so startRefreshing only records the
            // request.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The blinker is stopped, any running fetch is cancelled and the pending item is dropped,
        // so none of them touches this activity's views afterwards.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        // The service reference is dropped here; every use in this class checks it for null.
        service = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // Share prefers the service's now-playing text, ignoring the no_track placeholder,
            // then appends the URI of a remote item. Without a track in the service, the
            // playlist's current item is used. An empty message falls back to the screen name.
            case R.id.share: {
                String message = "";
                if (service != null && service.hasTrack()) {
                    String title = service.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = service.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = nowPlayingText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ActivityIdResolver.resolve(this, activityIndex));
                }

                // Publish the data for sharing.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
            }
            break;
            case R.id.refresh:
                // Refresh saves the list position first, then asks the manager to expand the
                // playlist again.
                savePreferences();

                expandPlaylist();

                getAppState();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                // Go to current track only shows a toast here.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_off:
                // The shuffle items set result to false, so the base class also receives the
                // selection. The repeat items do so only when there is no playlist.
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            case R.id.stop: {
                if (service != null) {
                    Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(intent);
                }
            }
            break;
            default:
                result = false;
        }
        // A true result skips the base class through short-circuit evaluation.
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Scroll position, playback state and current track are written on every pause, so the
        // values are fresh whenever the activity is left.
        savePreferences();

        retainingInstance = false;

    }

    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);
        // Dialog 2 is refilled every time it is shown, and the title falls back to
        // track_has_no_title. Artist, album, year, stream status and description each show their
        // heading, divider and text only when the field is non-empty; otherwise all three are
        // GONE.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistTitleView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistTitleView != null) {
                        artistTitleView.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistTitleView != null) {
                        artistTitleView.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View albumTitleView = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumTitleView != null) {
                        albumTitleView.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumTitleView != null) {
                        albumTitleView.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View yearTitleView = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearTitleView != null) {
                        yearTitleView.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearTitleView != null) {
                        yearTitleView.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View shoutcastTitleView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastTitleView != null) {
                        shoutcastTitleView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastTitleView != null) {
                        shoutcastTitleView.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View descriptionTitleView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionTitleView != null) {
                        descriptionTitleView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        {   // Scroll the view to its previous location.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout has measured the
                                // new description text.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }

                    }
                } else {
                    if (descriptionTitleView != null) {
                        descriptionTitleView.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch that fits the item: metadata for a live stream, an asset
            // reader for bundled files, and a file reader otherwise. Each task gets a listener
            // built from this activity and the item.
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                boolean isLive = audioItem.type.isLive();

                if (isLive) {
                    String audioUrl = audioItem.uri;
                    // A live URL equal to lastBadHtml is not fetched again; the dialog opens at
                    // once with empty stream info.
                    if (isNewHtml(audioUrl)) {
                        // Start a task to fetch it.
                        pendingTrackInfoItem = audioItem;

                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(new Audio271979_MetadataResultListener(this, audioItem));
                        trackInfoTask = metadataFetchTask;
                        metadataFetchTask.execute(new String[]{audioUrl});
                    } else {
                        showTrackInfo(audioItem, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackInfoItem = audioItem;
                    TrackInfoListener listener = new Audio271979_TrackInfoListener(this, audioItem);

                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String uri = audioItem.uri;
                            String folder = (playlist != null ? playlist.folder : null);
                            if (folder != null && !("".equals(folder))) {
                                // Assets are opened relative to the playlist folder. For example,
                                // folder "tracks" and URI "a.mp3" open "tracks/a.mp3"; a null or
                                // empty folder leaves the URI as it is.
                                uri = folder + "/" + uri;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(uri);
                            task.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        String uri = audioItem.uri;
                                        trackInfoTitle = audioItem.title;
                                        trackInfoDescription = audioItem.description;
                                        trackInfoShoutcast = "";
                                        showingTrackInfo = true;
                                        showDialog(2);
                                        isNewHtml(uri);
                                    }
                                });
                            }
                        }
                    } else {
                        FileMetadataTask task = new FileMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // With no pending item, the progress dialog is removed on a later pass of the
                // message loop.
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
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu m) {

        MenuItem menuItem;
        SubMenu subMenu;

        {   // Shuffle mode
            // Checks the submenu entry that matches the stored shuffle mode each time the menu
            // opens.
            menuItem = m.findItem(R.id.shuffle_mode);
            if (menuItem != null) {
                subMenu = menuItem.getSubMenu();
                if (subMenu != null) {
                    ShuffleMode shuffleMode = getShuffleMode();
                    int which = (shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                    menuItem = subMenu.findItem(which);
                    if (menuItem != null) {
                        menuItem.setChecked(true);
                    }
                }
            }
        }

        {   // Repeat mode
            menuItem = m.findItem(R.id.repeat_mode);
            if (menuItem != null) {
                subMenu = menuItem.getSubMenu();
                if (subMenu != null) {
                    int which = 0;
                    RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        // default shares the OFF branch, so an unexpected mode checks the off
                        // entry.
                        default:
                        case OFF:
                            which = R.id.repeat_mode_off;
                            break;
                        case ONE_TRACK:
                            which = R.id.repeat_mode_single;
                            break;
                        case ALL_TRACKS:
                            which = R.id.repeat_mode_all;
                            break;
                    }
                    menuItem = subMenu.findItem(which);
                    if (menuItem != null) {
                        menuItem.setChecked(true);
                    }
                }
            }
        }

        return super.onPrepareOptionsMenu(m);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 come from setRingtoneWithPermission and map to ringtone,
        // notification and alarm. An empty result array means the request was cancelled, and
        // nothing is set.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The parked request is cleared for every code, whether granted or not.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists, the manager's last status picks the action on return. EXPANDED
        // runs expansion again, and SAVED reloads the file with the 24-hour age limit; any other
        // status does nothing.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio271979_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long interval = 86400000L;
                loadPlaylistFromManager(interval);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle b) {
        super.onRestoreInstanceState(b);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is handing over state for a configuration change; onPause clears
        // the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item under fetch is saved only while one exists; onCreate reads it to learn that a
        // fetch was underway.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        // Keys written here must match those read in onCreate, including "LastBad7Html".
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The live scroll offset is captured only while the dialog shows, and
                // onPrepareDialog restores it.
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
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Binds only once: the flags stop a second bindService call while one is pending or bound.
        // BIND_AUTO_CREATE starts the service if it is not running.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev662530.app754365.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev662530.app754365.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The service receiver listens for state, now-playing text, position, track and error
        // broadcasts. These receivers exist only between onStart and onStop.
        if (serviceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev662530.app754365.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev662530.app754365.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev662530.app754365.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev662530.app754365.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev662530.app754365.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                registerReceiver(serviceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev662530.app754365.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev662530.app754365.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            // The playlist receiver hears load, failed load, save, expand and error results from
            // the manager.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev662530.app754365.Audio271979.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev662530.app754365.Audio271979.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev662530.app754365.Audio271979.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev662530.app754365.Audio271979.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev662530.app754365.Audio271979.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Refreshes the seek bar. With the service not yet connected the bar is simply disabled,
        // and onServiceConnected calls this again.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved through the manager unless a save is already running.
        if (playlistExpandable) {
            boolean isSaving = Audio271979_PlaylistManager.isSaving(this);
            if (!isSaving) {
                savePlaylistToManager();
            }
        }

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // Unbinding clears both flags so the next onStart binds again; the service field itself
        // keeps its reference.
        if (serviceBound) {
            unbindService(playbackServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (serviceReceiver != null) {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so later lookups find fresh views. A null titleView also makes updateSeekBar
        // rewrite the title from the service.
        titleView = null;
        seekBar = null;

        // Ends any refresh progress and drops a deferred start.
        stopRefreshing();

    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int titleSwatch) {
        // A swatch of -1 means none was found, and the controls bar then keeps its color.
        // applyThemeColors still runs with the title swatch, where -1 means theme colors.
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleSwatch);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);
            getAppState();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu m, int index) {
        // Each entry uses the action as group id and the track index as item id, which
        // onContextItemSelected reads back. An invalid index gets no entries. A null item gets a
        // generic title and no track-info entry.
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    m.setHeaderTitle(audioItem.title);
                    m.add(6, index, 0, R.string.audio_context_menu_track_info); // Track info
                } else {
                    m.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also requires a device with telephony.
                if (ringtoneAllowed && isPhoneCapable()) {
                    m.add(1, index, 0, R.string.audio_context_menu_ringtone); // Ringtone
                }

                if (notificationAllowed) {
                    m.add(2, index, 0, R.string.audio_context_menu_notification_sound); // Notification sound
                }

                if (alarmAllowed) {
                    m.add(3, index, 0, R.string.audio_context_menu_alarm_sound); // Alarm sound
                }

                if (shareAllowed) {
                    m.add(4, index, 0, R.string.audio_context_menu_share); // Share this
                }


            }
        }
    }

    /**
     * Applies the active color to the music controls and a dimmed color to the mode indicators.
     * A color of -1 takes the primary color of the toolbar theme.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            activeColor = swatchColor;
        }

        // inactiveColor starts equal to activeColor. When a toolbar theme is found, it becomes the
        // theme's secondary text color computed from activeColor.
        inactiveColor = activeColor;

        {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), activeColor);
            }
        }
        {
            // Transport buttons, title and times take the active color. The shuffle and repeat
            // indicators start with the inactive one until updateShuffleIndicator or
            // updateRepeatIndicator apply their state.
            ImageView imageView = (ImageView) findViewById(R.id.play);
            if (imageView != null) {
                imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            ImageView imageView = (ImageView) findViewById(R.id.pause);
            if (imageView != null) {
                imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            TextView textView = (TextView) findViewById(R.id.track_title);
            if (textView != null) {
                textView.setTextColor(activeColor);
            }
        }
        {
            TextView textView = (TextView) findViewById(R.id.time_current);
            if (textView != null) {
                textView.setTextColor(activeColor);
            }
        }
        {
            ImageView imageView = (ImageView) findViewById(R.id.prev);
            if (imageView != null) {
                imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            ImageView imageView = (ImageView) findViewById(R.id.next);
            if (imageView != null) {
                imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            ImageView imageView = (ImageView) findViewById(R.id.indicator_shuffle);
            if (imageView != null) {
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
            if (imageView != null) {
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            TextView textView = (TextView) findViewById(R.id.time_total);
            if (textView != null) {
                textView.setTextColor(activeColor);
            }
        }
    }

    /**
     * Moves the cursor first, then reads the item through the adapter; without an item or a
     * service nothing is sent. The play intent carries the index. When the service is not bound,
     * the same intent is used to bind it.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }

        if (audioItem != null) {
            if (service != null) {
                service.setPlaylist(playlist);
                service.startIndex = 0;
                service.setAutoPlay(false);
                Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
                intent.putExtra("com.mivorio.dev662530.app754365.extra.TRACK_INDEX", index);
                startService(intent);
                // titleView is cleared so the next updateSeekBar writes the new track's title.
                titleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // If already bound, the seek bar is refreshed now; otherwise
                    // onServiceConnected does it.
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Connection to AudioService, bound in onStart and, when needed, in playTrack.
     */
    private ServiceConnection playbackServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a ServiceBinder whose serviceRef yields the AudioService instance.
            service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // To present the track length if the service is already playing this media, and to
            // enable the seek bar as well, we want to update the seek bar now.
            updateSeekBar();

            // A service that is already paused starts the blinking time at once.
            if (service.getPlaybackState() == PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Reconciles the two playlists. An empty service gets this playlist. A service holding
            // the same playlist lends its own instance to the activity and adapter, so both share
            // one current index and state. A different, non-empty service playlist is left alone.
            if (playlist != null && service != null) {
                Playlist servicePlaylist = service.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    service.setPlaylist(playlist);
                    service.startIndex = 0;
                    service.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) { // The activity playlist is not new or different.
                        playlist = servicePlaylist;
                        service.startIndex = 0;
                        service.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A pending auto play starts track 0 once the playlists are settled.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are redrawn from the stored modes.
            ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIndicator(shuffleMode);
            RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);

        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; service keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.loadCache("Audio271979_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    // Blinks the current time while playback is paused.
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies the current flag and then flips it, so the time text alternates
            // between visible and invisible.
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

    private void setShuffleMode(ShuffleMode shuffleMode, String msg) {
        // Set the mode first in the playlist.
        if (playlist != null) {
            // The screen's playlist is reshuffled on every switch to SHUFFLE.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // Now set it in the service playlist.
        Playlist servicePlaylist = (service != null ? service.getPlaylist()
                : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            // Don't shuffle the service playlist unless the content is different.
            // This will leave an already-shuffled playlist shuffled.
            if (shuffleMode == ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist)
                    : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Stored under PLAYLIST_MODE, the key getShuffleMode reads first; commit writes
        // synchronously.
        SharedPreferences p = getSharedPreferences("com.mivorio.dev662530.app754365.AudioActivity", Context.MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", shuffleMode.name());
                e.commit();
            }
        }

        // Menu calls pass null, so they show no toast.
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        // Show it in the play control image button.

        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // SEQUENTIAL, like any unexpected value, resets the icon and applies the dim tint.
            // SHUFFLE only applies the active tint.
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    // The image stays the same; only the color changes.
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(RepeatMode repeatMode, String msg) {
        // Set the mode first in the service.
        if (service != null) {
            service.setRepeatMode(repeatMode);
        }
        // Now set the playlist mode, too.
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        // Show the new state in the repeat indicator.
        updateRepeatIndicator(repeatMode);

        // Save this setting so that it can be restored later.
        SharedPreferences p = getSharedPreferences("com.mivorio.dev662530.app754365.AudioActivity", Context.MODE_PRIVATE);
        if (p == null) {
        } else {
            SharedPreferences.Editor e = p.edit();
            if (e == null) {
            } else {
                // Stored under REPEAT_MODE, the key getRepeatMode reads first.
                e.putString("REPEAT_MODE", repeatMode.name());
                e.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }

    }

    private void updateRepeatIndicator(RepeatMode repeatMode) {
        // Show it in the play control image button.

        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            // OFF and ALL_TRACKS share the repeat icon and differ by tint, while ONE_TRACK
            // switches to the repeat-one icon.
            switch (repeatMode) {
                default:
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The image stays the same; only the color changes.
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private boolean isCachedFile(String url) {
        // True only when the cache service is bound, the URL is non-empty, and a file exists at
        // the path the cache service gives for it.
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getFilePath(url)).exists();
    }

    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds this playlist, whether it is playing, paused or stopped.
        // Controls, receivers and the seek bar use it to decide whether the service's state
        // belongs to this screen.
        boolean isPlaying = false;
        if (service != null && playlist != null) {
            Playlist servicePlaylist = service.getPlaylist();
            if (playlist.isSamePlaylist(servicePlaylist)) {
                isPlaying = true;
            }
        }
        return isPlaying;
    }

    private void updatePlayPauseVisibility(boolean isPlaying) {
        // Exactly one of play and pause is visible: pause only when playback is running on this
        // playlist, play otherwise.
        boolean shouldBePlaying = false;
        shouldBePlaying = isPlaying && isCurrentPlaylistPlaying();
        {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                if (shouldBePlaying) {
                    playButton.setVisibility(View.GONE);
                } else {
                    playButton.setVisibility(View.VISIBLE);
                }
            }
        }
        {
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                if (shouldBePlaying) {
                    pauseButton.setVisibility(View.VISIBLE);
                } else {
                    pauseButton.setVisibility(View.GONE);
                }
            }
        }
    }

    private boolean isNewHtml(String uri) {
        // A null URL counts as not new. Any other URL is new unless it equals lastBadHtml.
        boolean newHtml = false;
        if (uri != null) {
            newHtml = (!uri.equals(lastBadHtml));
        }
        return newHtml;
    }

    /** Ends a track-info fetch whose result has come: no task and no pending item are left. */
    void finishLoadingTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * Clears the fetch state at once, then posts the dialog change to the handler, so the dialogs
     * are always changed on the UI thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    boolean formatted = false;

                    if (trackInfo != null) {
                        // Compared by identity with TrackInfo2.empty(). A match skips formatting
                        // and shows the plain title with no stream block.
                        if (trackInfo != TrackInfo2.empty()) {
                            String eol = System.getProperty("line.separator");
                            formatted = true;

                            {
                                // Example: item title "Radio" and song title "Tune" give "Radio",
                                // two line separators, then "Tune". An empty song title leaves
                                // just "Radio".
                                String description = trackInfo.getSongTitle();
                                if (description.length() > 0) {
                                    trackInfoTitle = item.title + eol + eol + description;
                                } else {
                                    trackInfoTitle = item.title;
                                }
                            }

                            // Five lines joined by the platform line separator: online or offline
                            // status, current and unique listeners, peak, maximum, and bitrate.
                            trackInfoShoutcast = new StringBuilder()
                                    .append((trackInfo.online != 0
                                            ? getString(R.string.metadata_status_online)
                                            : getString(R.string.metadata_status_offline)))
                                    .append(eol)
                                    .append(getString(R.string.metadata_current_listeners,
                                            trackInfo.currentListeners, trackInfo.uniqueListeners))
                                    .append(eol)
                                    .append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners))
                                    .append(eol)
                                    .append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners))
                                    .append(eol)
                                    .append(getString(R.string.metadata_bitrate, trackInfo.bitrate)).toString();
                        }
                    }
                    if (!formatted) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blanked, so sections from an earlier item
                    // do not show; the description comes from the item itself.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    final String uri = item.uri;
                    showDialog(2);
                    isNewHtml(uri);
                }
            });
        }
    }

    private void savePreferences() {
        if (layoutManager != null) {
            // NO_POSITION, returned when no row is fully visible, is stored as 0.
            int firstItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItemPosition == RecyclerView.NO_POSITION) {
                firstItemPosition = 0;
            }

            SharedPreferences p = getPreferences(MODE_PRIVATE);
            if (p == null) {
            } else {
                SharedPreferences.Editor e = p.edit();
                if (e == null) {
                } else {
                    // setupAdapter reads listIndex back. playerState and currentTrack are written
                    // only when a playlist exists.
                    e.putInt("listIndex", firstItemPosition);

                    if (playlist != null) {
                        e.putString("playerState", playlist.playbackState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    e.commit();
                }
            }
        }
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23. Older versions need no runtime grant, so
        // true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean isPhoneCapable() {
        {   // Don't allow setting the ringtone if the device is not phone capable.
            // Returns false only for PHONE_TYPE_NONE; a missing TelephonyManager counts as
            // capable.
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                int phoneType = tm.getPhoneType();
                if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                    return false;
                }
            }
        }
        return true;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by its which argument. Back or
        // outside touches go to the cancel listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    private void setRingtoneWithPermission(int requestCode, int position) {
        // Parks the request first, because the answer may arrive later in
        // onRequestPermissionsResult. Without storage permission, a rationale dialog comes before
        // the system request whenever Android asks for one. OK sends pendingRequestCode as the
        // request code; Cancel or dismissal drops the request.
        pendingRequestCode = requestCode;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                };
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {// Tell the system to ask for permission to deal with files.
                                ActivityCompat.requestPermissions(Audio271979.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                            }
                            break;
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                            break;
                            default: {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        }
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission is already available, call the appropriate setRingtone type.
            switch (requestCode) {
                // With permission already granted, the sound is set at once and the parked request
                // is cleared.
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default: {
                }
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    private void setRingtoneWithSettings(int requestCode, final int position) {
        // OK opens the system screen that lets this package change settings, using request code 50
        // so onActivityResult can retry. Cancel or dismissal drops the parked request.
        pendingRequestCode = requestCode;
        pendingPosition = position;
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        };
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {// Ask the user to allow modifying system settings.
                        Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        i.setData(Uri.parse("package:com.mivorio.dev662530.app754365"));
                        startActivityForResult(i, 50);
                    }
                    break;
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                    break;
                    default: {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                }
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    private void setRingtone(int index, int ringtoneType) {
        // Needs mounted external storage and a valid index, and live streams are refused. A
        // ringtone also needs telephony, while notification and alarm sounds do not.
        // SetRingtoneService receives the item, folder and type, and SetRingtoneReceiver hears its
        // result broadcasts.
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (isPhoneCapable() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent i = new Intent(this, SetRingtoneService.class);
                            i.putExtra("com.mivorio.dev662530.app754365.SetRingtoneService.AUDIO_ITEM", audioItem);
                            i.putExtra("com.mivorio.dev662530.app754365.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            i.putExtra("com.mivorio.dev662530.app754365.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(i);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        // Callers here pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM; any other value
        // throws IllegalArgumentException.
        switch (ringtoneType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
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

    private void showToast(String s) {
        // Null or empty text shows nothing. The toast is created once, and later calls only
        // replace its text.
        if (s != null && s.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    private void setTitleText(String text) {
        // statusText is recorded before the view lookup, so it is saved even when the title view
        // is absent.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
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

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }

    }

    /**
     * Hands a newly loaded playlist to the service, keeping the service's current track selected
     * when the service was playing a matching playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (service != null && newPlaylist != null) {
            // With no service playlist, the new playlist is handed over without index matching.
            Playlist servicePlaylist = service.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // If the service playlist already matches the screen's current playlist, only the
                // playback state is copied. Otherwise, a service playing an unrelated playlist is
                // left untouched by returning early.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is kept when the item there is the service's
                    // current item; the same index is then used in the new list. Otherwise the new
                    // list is searched for that item, then for its URI. Example: the service
                    // reports index 3, but its current item is at 5 in the new list, so 5 becomes
                    // current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), service.getCurrentItem())) {
                        AudioItem serviceItem = service.getCurrentItem();
                        if (serviceItem != null) {
                            index = newPlaylist.indexOf(serviceItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = service.getPlaybackState();
            }
            service.setPlaylist(newPlaylist);
            service.startIndex = 0;
        }
    }

    /**
     * Updates the progress and range of the seek bar from the current state of the service.
     */
    private void updateSeekBar() {
        // Looked up again on each call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // If the service is null, or if it is the wrong playlist, disable.
            // Otherwise, enable it and update it.
            if (service != null && isCurrentPlaylistPlaying()) {
                // The bar is enabled only when the service holds this playlist; otherwise it is
                // disabled and left as it was.
                seekBar.setEnabled(true);
                if (service.hasTrack()) {
                    // Max is the service duration, and progress uses the same units from
                    // getPosition. A value of -1 from either means unknown and shows "0:00".
                    seekBar.setMax(service.getDuration());
                    if (titleView == null) {
                        setTitleText(service.getNowPlayingText());
                    }

                    int position = service.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = service.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // While playing, progressRunnable is posted for one second later and keeps
                    // reposting itself.
                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {

                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress,
                                                          boolean fromUser) {

                                // Only user drags seek, and only when this playlist is the
                                // service's. The time text follows the thumb either way.
                                if (fromUser && service != null) {
                                    if (isCurrentPlaylistPlaying()) {
                                        service.seekTo(progress);
                                    }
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
                // Play and pause visibility follow the service state.
                updatePlayPauseVisibility(service.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }

    }

    /**
     * Each tick copies the service position into the bar and time text, then reposts itself after
     * 1000 ms while playing. Pausing, stopping, or onStop clearing seekBar ends the loop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (service != null) {
                if (seekBar != null) {
                    int position = service.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    private void savePlaylistToManager() {
        // The playlist is handed to the manager statically, then the SAVE intent names the same
        // JSON file that loading and expansion use.
        Intent intent = new Intent("com.mivorio.dev662530.app754365.Audio271979.PlaylistManager.action.SAVE", null, this, Audio271979_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", "Audio271979_playlist.json");
        Audio271979_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylistFromManager(long interval) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; PlaylistManagerReceiver
        // turns the second into an expansion.
        Intent intent = new Intent("com.mivorio.dev662530.app754365.Audio271979.PlaylistManager.action.LOAD", null, this, Audio271979_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", "Audio271979_playlist.json");
        // interval is the maximum age of the saved playlist in milliseconds.
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.MAX_AGE_MILLISECS", interval);
        startService(intent);

    }

    private void startRefreshing() {
        // With the refresh item present, its action view is expanded as progress. Otherwise the
        // request is kept in startProgressWhenReady for onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshing() {
        // Also drops any deferred start, so progress does not appear when the menu is built later.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }


    /**
     * Registered in onStart and unregistered in onStop, so service broadcasts are handled only
     * while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service holds this playlist, so playback of
            // another list never changes these controls.
            String action = intent.getAction();
            if (isCurrentPlaylistPlaying()) {
                if ("com.mivorio.dev662530.app754365.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev662530.app754365.extra.STATE");
                    int playerType = intent.getIntExtra("com.mivorio.dev662530.app754365.extra.PLAYER_TYPE", 0);
                    // valueOf throws for a missing or unknown state name.
                    PlaybackState state = PlaybackState.valueOf(stateName);
                    switch (state) {
                        case Preparing: {
                            // Preparing shows the new title, swaps in the pause button, stops
                            // blinking and resets progress to zero.
                            if (service != null) {
                                setTitleText(service.getNowPlayingText());
                            }
                            updatePlayPauseVisibility(true);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                        }
                        break;
                        case Playing:
                            // Playing re-runs updateSeekBar, which restarts the one-second
                            // progress polling.
                            updateSeekBar();
                            updatePlayPauseVisibility(true);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        case Stopped:

                            // Stopped resets the bar and time, shows play and stops blinking. It
                            // blanks the title unless the title is already the no_track text.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            updatePlayPauseVisibility(false);

                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            boolean needToClear = false;
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                needToClear = true;
                            }

                            if (needToClear) {
                                setTitleText("");
                            }
                            break;
                        case Paused:
                            // Paused shows play and starts the blinking time.
                            updatePlayPauseVisibility(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // The list is redrawn after every state change so the rows reflect the new
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.mivorio.dev662530.app754365.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra counts as 0.
                        int position = intent.getIntExtra("com.mivorio.dev662530.app754365.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev662530.app754365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev662530.app754365.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track. A real text while stopped blanks the title
                    // if the title currently shows something other than no_track.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {    // A track has been selected and is playing.
                        if (service != null && service.getPlaybackState() == PlaybackState.Stopped) {
                            // If we're stopped, and we have a status text other than no_track,
                            // then whatever is happening should be cleared from the title.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                    setTitleText(text);
                } else if ("com.mivorio.dev662530.app754365.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do.
                } else if ("com.mivorio.dev662530.app754365.broadcast.ERROR".equals(action)) {
                    // An error message, when present, replaces the title.
                    String errorMsg = intent.getStringExtra("com.mivorio.dev662530.app754365.extra.ERROR_MESSAGE");
                    if (errorMsg != null)
                        setTitleText(errorMsg);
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
                // Nothing to do.
            } else if ("com.mivorio.dev662530.app754365.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }
    }

    /**
     * Turns the manager's broadcasts into a new playlist for the screen and the service, or into
     * refresh-progress changes.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev662530.app754365.Audio271979.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Before the playlist is replaced, notes whether the service has none or holds
                // this screen's playlist. After replacement, that comparison would be made against
                // the new list.
                boolean isServicePlaylist = false;
                if (service != null) {
                    Playlist sp = service.getPlaylist();
                    if (sp == null) {
                        isServicePlaylist = true;
                    } else if (sp.isSamePlaylist(playlist)) {
                        isServicePlaylist = true;
                    }
                }
                // Modes are read from preferences before the swap and forced onto the loaded
                // playlist, so the stored choice beats whatever the file held.
                RepeatMode oldRepeatMode = getRepeatMode();
                ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist p = Audio271979_PlaylistManager.getPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    // The new playlist goes to the service, adapter and indicators, and is then
                    // saved back through the manager.
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylistToManager();
                    // A service that had no playlist, or this screen's playlist, is given the
                    // loaded one as well.
                    if (isServicePlaylist) {
                        service.setPlaylist(playlist);
                        service.startIndex = 0;
                    }
                    // The seek bar is refreshed, and blinking starts for a paused service that
                    // holds this playlist.
                    updateSeekBar();
                    if (service != null && isCurrentPlaylistPlaying()
                            && service.getPlaybackState() == PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev662530.app754365.Audio271979.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev662530.app754365.Audio271979.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expansion is handled like a load but without a save, since the EXPAND intent set
                // SAVE_AFTER_EXPANDING. It also ends the refresh progress.
                boolean isServicePlaylist = false;
                if (service != null) {
                    Playlist sp = service.getPlaylist();
                    if (sp == null) {
                        isServicePlaylist = true;
                    } else if (sp.isSamePlaylist(playlist)) {
                        isServicePlaylist = true;
                    }
                }
                RepeatMode oldRepeatMode = getRepeatMode();
                ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist p = Audio271979_PlaylistManager.getPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isServicePlaylist) {
                        service.setPlaylist(playlist);
                        service.startIndex = 0;
                    }
                }
                stopRefreshing();
            } else if (!"com.mivorio.dev662530.app754365.Audio271979.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev662530.app754365.Audio271979.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches here; PLAYLIST_SAVED is ignored. An
                // ERROR_EXPANDING status ends the refresh progress, and valueOf throws for an
                // unknown status name.
                String status = intent.getStringExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Brings cache records in line with files on disk and with playback in a background pass. It
     * returns whether any record changed, so onPostExecute can redraw the list.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio271979 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] p) {
            boolean updated = false;

            // Nothing runs without both a playlist and the cache service.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean warnIfReplacing = CacheSettings.isCachingEnabled();
                boolean autoStart = CacheSettings.isAutoDownloadEnabled();
                // Clear the downloaded flag of any item whose file is not confirmed.
                if (activity.service != null) {
                    boolean isServicePlaylist = activity.playlist.isSamePlaylist(activity.service.getPlaylist());
                    AudioItem servicePlaylistItem = (isServicePlaylist ? activity.service.getCurrentItem()
                            : AudioItem.empty());
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on each item, so a cancel ends it early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem itemToCheck = activity.playlist.getItem(i);
                        if (itemToCheck != null) {
                            String uri = itemToCheck.uri;
                            boolean isCurrentTrack = itemToCheck.isSameTrack(servicePlaylistItem);

                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A downloaded flag is cleared unless caching is enabled and the
                                // file is present.
                                if (cacheItem.downloaded && !(warnIfReplacing && activity.isCachedFile(uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    updated = true;
                                }
                                CacheState state = cacheItem.state;
                                // With auto download on, QUEUED items that are downloadable and
                                // not live are started. A PLAYING or STREAMING record that is not
                                // the service's current track becomes STOPPED.
                                if (autoStart && state == CacheState.QUEUED) {
                                    if (itemToCheck.isDownloadable() && !itemToCheck.type.isLive()) {
                                        activity.cacheService.download(itemToCheck.uri, false, false);
                                    }
                                } else if ((CacheState.PLAYING == state || CacheState.STREAMING == state)
                                        && (!isServicePlaylist || !isCurrentTrack)) {
                                    activity.cacheService.setStatus(uri, CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing,
                            // and PAUSED while paused. A stopped service leaves the record as it
                            // is.
                            if (isServicePlaylist && isCurrentTrack) {
                                if (activity.service.isPlaying()) {
                                    if (activity.service.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (activity.service.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // No service. Update the items.
                    int count = activity.playlist.size();
                    // Without a service, only the downloaded flags are checked.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem itemToCheck = activity.playlist.getItem(i);
                        if (itemToCheck != null) {
                            String uri = itemToCheck.uri;
                            if (activity.cacheService.contains(uri)
                                    && activity.cacheService.getItem(uri).downloaded
                                    && !(warnIfReplacing && activity.isCachedFile(uri))) {
                                activity.cacheService.setDownloaded(uri, false);
                                updated = true;
                            }
                        }
                    }
                }
            }
            return (new Boolean(updated));
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean updated = (Boolean) o;
            // The list is redrawn only if the task was not cancelled and a record changed.
            if (!isCancelled() && updated) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
