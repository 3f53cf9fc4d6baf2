/*
 * Runs a playlist screen for a fixed set of audio tracks. It builds or loads a Playlist, shows it
 * in a RecyclerView through PlaylistAdapter, and sends play, pause, skip, seek, shuffle and repeat
 * requests to a bound AudioService by starting it with action intents. Playback news comes back as
 * broadcasts, which AudioServiceReceiver turns into seek bar, time, title and play/pause updates,
 * while PlaylistManagerReceiver swaps in playlists that Audio271981_PlaylistManager loads, expands
 * or saves in the background. Shuffle and repeat modes are kept in a shared preferences file and
 * applied again to both the local and the service playlist whenever a list arrives. The service
 * binding and all receivers live from onStart to onStop, so most code that needs the service
 * checks audioService for null first.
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
 * Activity that is also the click listener for the control buttons and the track-click and
 * context-menu listener for its list; setupAdapter passes this activity three times to the
 * PlaylistAdapter constructor, and onCreate registers it as the click listener of each transport
 * and indicator button it finds.
 */
public class Audio271981
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.PlaylistContextMenuListener {

    /**
     * Ids for the managed dialogs. A track-info request first shows DIALOG_METADATA_WAIT, whose
     * onPrepareDialog starts the fetch; when the result is in, showTrackInfo removes the wait
     * dialog and shows DIALOG_TRACK_INFO filled from the trackInfo fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_METADATA_WAIT = 3;

    /**
     * Static, so one helper is shared by every instance of this screen; it is read only by
     * isParentReachable.
     */
    private static MivorioActivity.ActivityHelper parentChecker =
            new MivorioActivity.ActivityHelper();

    /**
     * Texts shown by the track-info dialog. showTrackInfo or the asset-failure path in
     * onPrepareDialog writes them, onPrepareDialog reads them into the views, and
     * onSaveInstanceState and onCreate carry them across recreation so a reopened dialog shows the
     * same text.
     */
    String trackInfoTitle;
    /**
     * Last text given to setTrackTitle. The Stopped handling and the now-playing handler compare
     * it with the no_track string to decide whether to blank the title, and it is saved as
     * StatusText and shown again in onCreate.
     */
    private String statusText;

    /**
     * Vertical scroll offset of the track-info dialog. Each new result resets it to 0;
     * onSaveInstanceState captures the live value while the dialog shows, and onPrepareDialog
     * posts a scrollTo with it.
     */
    int trackInfoScrollY;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. The context menu sets it before showing the wait dialog,
     * onPrepareDialog starts the fetch for it, and it is cleared when a result arrives, on cancel,
     * on asset failure and in onDestroy. If it survives in the saved state, onCreate loads the
     * playlist with a max age of 0.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task, kept so the wait dialog's cancel listener and onDestroy can cancel it
     * with interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live item whose uri equals this value skips the network fetch in onPrepareDialog and gets
     * empty stream info instead; it is saved under LastBad7Html. Being volatile, a write from any
     * thread is seen by the next read.
     */
    volatile String lastBadHtml;
    /**
     * Root view of the track-info dialog, inflated once in onCreateDialog; onPrepareDialog fills
     * its rows and onSaveInstanceState reads its scroll view.
     */
    private View trackInfoView;
    private Audio271981.CacheStateTask cacheStateTask;

    /**
     * Created in onCreate. savePlaybackState reads the first fully visible row from it and
     * setupAdapter scrolls it back to that saved row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * True while the track-info dialog should be open. showTrackInfo sets it, the dialog's OK and
     * cancel handlers clear it, onPrepareDialog fills the views only while it holds, and onCreate
     * passes max age 0 when it was restored true.
     */
    boolean trackInfoShowing;
    protected RecyclerView playlistView;

    /**
     * Whether the track arrays describe a playlist that the manager must expand; onCreate uses it
     * to choose between loadPlaylist and building the list directly, and onStop and onRestart save
     * or reload only when it is set.
     */
    private boolean playlistExpandable;
    /**
     * refreshItem is the toolbar refresh entry and is kept only when refreshPending is set;
     * startProgressPending records a request to show refresh progress made while the menu did not
     * exist yet, so onCreateOptionsMenu can replay it.
     */
    private MenuItem refreshItem;
    private boolean refreshPending;
    private boolean startProgressPending;
    /**
     * Request to play track 0 once playlist and service are both ready; setupAdapter and
     * onServiceConnected consume it. onCreate sets it false, so neither starts playback on its
     * own.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    /**
     * The playlist this screen shows. After onServiceConnected it can be the very object the
     * service plays, so changes made to it here reach the service too.
     */
    private Playlist playlist;

    /**
     * Set from the binder in onServiceConnected and set to null in onDestroy;
     * onServiceDisconnected only clears serviceBound, so the reference can be non-null while
     * serviceBound is false.
     */
    private AudioService audioService;
    /**
     * bindRequested keeps onStart and playTrack from binding a second time while a bind is already
     * made or pending; onStop resets both after unbinding.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * Cache service and its binding flag, filled by cacheConnection; the context-menu cache
     * actions fall back to intents for AudioCacheService when cacheService is null.
     */
    private AudioCacheService cacheService;
    private CacheBinding cacheWorker;
    private boolean cacheBound;

    /**
     * Views looked up lazily. onStop nulls titleView and seekBar, and playTrack nulls titleView,
     * which tells updateSeekBar to load the now-playing title from the service on its next run.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Id passed to ActivityIdResolver.resolve to build the fallback share text when no track text
     * is at hand.
     */
    int defaultTextId = -1;
    /**
     * These private flags stay false in this class, so the ringtone, notification, alarm and share
     * context entries are not added, onContextItemSelected ignores those groups, and
     * onCreateOptionsMenu removes the share action.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = false;
    private boolean shareActionEnabled = false;

    /**
     * Pending ringtone request kept across the permission dialogs: the first holds the kind (1
     * ringtone, 2 notification, 3 alarm, as in the context-menu groups) and the second the
     * playlist position; -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Overwritten in onStart with PodcastPreferences.getDefaultPlayMode.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private ImageButton pauseButton;
    private ImageButton playButton;
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    private int toolbarColor;
    private static boolean autoStartEnabled = true;
    /**
     * Tints computed by applyToolbarColors: activeColor for enabled controls and active
     * indicators, inactiveColor for indicators that are off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private boolean blinkVisible = false;
    /**
     * Created during construction on the main thread, so runnables posted to it run on the main
     * thread whatever thread posts them.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Blinks the current-time text while paused: each run of the runnable flips the view between
     * visible and invisible and toggles blinkVisible. Whenever playback prepares, plays or stops,
     * the receiver stops the blinker and forces the view visible so it is not left hidden.
     */
    private Blinker blinker = new Blinker(
            new Runnable() {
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
            }
    );

    /**
     * Builds the listening_to sentence used for sharing. With a title, the non-empty artist, album
     * and year follow in parentheses, comma-separated in that order, then a space and the uri if
     * the item is remote; without a title only the uri is used. E.g. title Song, artist A, album
     * B, local item: listening_to with "Song (A, B)". A null item gives listening_to with an empty
     * string.
     */
    private String formatTrackTitle(AudioItem item) {
        String trackInfo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                trackInfo += title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    trackInfo += " (";
                    if (hasArtist) {
                        trackInfo += artist;
                        if (hasAlbum) {
                            trackInfo += ", ";
                            trackInfo += album;
                        }
                        if (hasYear) {
                            trackInfo += ", ";
                            trackInfo += year;
                        }
                    } else if (hasAlbum) {
                        trackInfo += album;
                        if (hasYear) {
                            trackInfo += ", ";
                            trackInfo += year;
                        }
                    } else if (hasYear) {
                        trackInfo += year;
                    }
                    trackInfo += ")";
                }
                if (item.isRemote()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += item.uri;
                }
            } else {
                String link = item.uri;
                if (link != null && link.length() > 0) {
                    trackInfo += item.uri;
                }
            }
        }

        String nowListeningText = getString(R.string.listening_to, trackInfo);
        return nowListeningText;
    }

    /**
     * Runs a ringtone request once storage write permission is held. Without it, a rationale
     * dialog whose OK requests the permission is shown, or the permission is requested directly;
     * the request code is the kind, so onRequestPermissionsResult resumes the same kind. With it,
     * kind 1, 2 or 3 maps to the RingtoneManager ringtone, notification or alarm type and the
     * pending pair is cleared.
     */
    private void setRingtoneOrPermission(int type, int position) {
        // Stored first so the dialog callbacks, onRequestPermissionsResult and onActivityResult
        // can all find the request while it waits on the user.
        pendingRequestCode = type;
        pendingRingtoneType = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                        // The same listener serves both buttons and tells them apart by which;
                        // negative or any other button drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio271981.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                    }, new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // A kind outside 1 to 3 matches no case and does nothing, but the pending pair is
            // still cleared below.
            switch (type) {
                case 1:
                    setItemAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks Audio271981_PlaylistManager to load the saved Audio271981_playlist.json; the answer
     * comes as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
     * PlaylistManagerReceiver, and the latter starts an expansion. maxAgeMillisecs goes into the
     * MAX_AGE_MILLISECS extra; callers pass 86400000 (24 hours) or 0.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent serviceIntent =
                new Intent("com.mivorio.dev662530.app754365.Audio271981.PlaylistManager.action.LOAD",
                        null, this, Audio271981_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME",
                "Audio271981_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(serviceIntent);
    }

    /**
     * Shows a fetched result. Fetch state is cleared at once, then on the main thread the wait
     * dialog is removed, the trackInfo fields are filled and DIALOG_TRACK_INFO is shown. Info
     * other than null and TrackInfo2.empty() adds the stream's song title to the item title and
     * builds a block of status, listener, peak, max and bitrate lines; otherwise only title and
     * description are used.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Cleared before posting, so the wait dialog's cancel listener finds no task and a new
        // request can start while the dialog swap is still queued.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            // Posting to handler runs the dialog work on the main thread, whichever thread calls
            // this method.
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_METADATA_WAIT);
                    // A reference comparison: only the object returned by TrackInfo2.empty()
                    // itself takes the plain branch.
                    if (info != null &&
                            info != TrackInfo2.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // Title and stream song are joined by two line separators, e.g. "Radio", a
                        // blank line, then "Song"; an empty song title leaves the item title
                        // alone.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator +
                                    info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = "";
                        // The stream block is built line by line: online or offline, current and
                        // unique listeners, peak, maximum, then bitrate, each from a format string
                        // filled with the info's counts.
                        trackInfoShoutcast += info.online != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        trackInfoShoutcast += lineSeparator;
                        String currentListeners = getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        trackInfoShoutcast += currentListeners;
                        trackInfoShoutcast += lineSeparator;
                        String peakListeners = getString(R.string.metadata_peak_listeners, info
                                .peakListeners);
                        trackInfoShoutcast += peakListeners;
                        trackInfoShoutcast += lineSeparator;
                        String maxListeners = getString(R.string.metadata_max_listeners, info
                                .maxListeners);
                        trackInfoShoutcast += maxListeners;
                        trackInfoShoutcast += lineSeparator;
                        String bitRate = getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast += bitRate;

                        // Stream results carry no artist, album or year here; empty strings make
                        // onPrepareDialog hide those rows with their headings and dividers.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                    }
                    // Reset so a new result opens at the top; onPrepareDialog posts a scrollTo
                    // with this value.
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /** The track info fetch is over: the next request starts afresh. */
    void leaveFullscreen() {
        trackInfoTask = null;
        pendingItem = null;
    }

    /** The track info dialog opens at its top with the new fields. */
    void setTrackInfoLabels() {
        trackInfoScrollY = 0;
    }

    /** This screen keeps no song links, so there is nothing to add the track to. */
    void includeTrackInSongLinks() {
    }

    /**
     * Tints the shuffle button: SHUFFLE gets activeColor and keeps its current drawable,
     * SEQUENTIAL and any other value get the plain shuffle drawable with inactiveColor. Nothing
     * happens when the layout has no such button.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    imageButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and the service's playlist, updates the icon,
     * stores the mode as PLAYLIST_MODE for getPlaylistMode, and shows feedback as a toast when
     * given; the menu entries pass null to stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String feedback) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = shuffleMode;
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    boolean shuffle = true;
                    // The service list is shuffled only when hasSameOrder reports that its order
                    // differs from the local list that was just shuffled; otherwise the two keep
                    // one shared order.
                    if (playlist != null && servicePlaylist.hasSameOrder(playlist)) {
                        shuffle = false;
                    }
                    if (shuffle) {
                        servicePlaylist.shuffle();
                    }
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        // Written to the same shared file getPlaylistMode reads, so the mode survives restarts and
        // is applied to each newly loaded playlist. commit writes synchronously before returning.
        SharedPreferences savedState = getSharedPreferences
                ("com.mivorio.dev662530.app754365.AudioActivity", Context.MODE_PRIVATE);
        if (savedState != null) {
            SharedPreferences.Editor editor = savedState.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (feedback != null && feedback.length() > 0) {
            showToast(feedback);
        }
    }

    /**
     * Sets the repeat indicator: OFF shows the plain repeat icon with inactiveColor, ONE_TRACK the
     * repeat-one icon with activeColor, ALL_TRACKS the plain icon with activeColor, and any other
     * value matches OFF.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable
                            (getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable
                            (getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable
                            (getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int colorPrimary = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(colorPrimary);
                    repeatIndicator.setColorFilter(activeColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable
                            (getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the repeat mode to the service and the local playlist, refreshes the icon, stores
     * REPEAT_MODE for getRepeatMode, and toasts the feedback only when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String feedback) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences savedState = getSharedPreferences
                ("com.mivorio.dev662530.app754365.AudioActivity", Context.MODE_PRIVATE);
        if (savedState != null) {
            SharedPreferences.Editor editor = savedState.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (feedback != null && feedback.length() > 0) {
            showToast(feedback);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument;
     * dismissing with back or an outside tap goes to onCancelListener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();
        dialog.show();
    }

    /**
     * Shows exactly one of play or pause: pause only when active is true and the service holds
     * this screen's playlist, so playback of another playlist still shows play here. Buttons
     * missing from the layout are skipped.
     */
    private void updatePlayPauseButtons(boolean active) {
        boolean isPlaying = active && isCurrentPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri counts as not new, and so
     * does one equal to the stored value.
     */
    private boolean isNewHtml(String html) {
        boolean isNew = html != null && !html.equals(lastBadHtml);
        return isNew;
    }

    /**
     * Reconciles this screen with the service once bound. The service comes from
     * binder.serviceRef, the seek bar is refreshed and blinking starts if paused. An empty service
     * then gets this screen's list without autoplay, while a service already holding the same
     * playlist has its object adopted here and pushed to the adapter. A pending autoplay plays
     * track 0, and both indicators are redrawn from the stored modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service has nothing queued, so it takes this list with start index 0 and
                // autoplay off; nothing starts playing.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // Same playlist on both sides: this screen switches to the service's object,
                    // so one list holds the current index and state for both.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)playlistView
                                .getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                if (autoPlayPending) {
                    int trackIndex = 0;
                    playTrack(trackIndex);
                    autoPlayPending = false;
                }
            }
            Playlist.ShuffleMode playlistMode = getPlaylistMode();
            updateShuffleIcon(playlistMode);
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connect stores the cache service, sets cacheBound and asks the service for the
     * Audio271981_cache.dat cache; on disconnect clears cacheBound and cacheWorker.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.requestCache("Audio271981_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheWorker = null;
        }
    };

    /**
     * statusText is recorded even when the title view is missing, so the receiver's no_track
     * checks and the saved state still see the latest text.
     */
    private void setTrackTitle(String newTitle) {
        statusText = newTitle;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(newTitle);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track, title, description and
     * type arrays and save the result. The refresh item switches to progress until a
     * PLAYLIST_EXPANDED broadcast, or an ERROR with status ERROR_EXPANDING, collapses it again.
     */
    private void expandPlaylist() {
        Intent serviceIntent =
                new Intent("com.mivorio.dev662530.app754365.Audio271981.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Audio271981_PlaylistManager.class);
        // The manager gets its template playlist through the static setLoadedPlaylist slot rather
        // than the intent; the template carries this screen's key, AUTOMATIC source, stored
        // shuffle and repeat modes and class name.
        Playlist.PlaylistExpander b = new Playlist.PlaylistExpander(this);
        b.key = "Audio271981/playlist_754365_662530_271981";
        b.source = Playlist.PlaylistSource.AUTOMATIC;
        b.shuffleMode = getPlaylistMode();
        b.repeatMode = getRepeatMode();
        b.className = getClass().getName();
        Audio271981_PlaylistManager.setLoadedPlaylist(b.build());
        serviceIntent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio271981_track_files);
        serviceIntent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio271981_track_titles);
        serviceIntent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio271981_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio271981_track_types);
        serviceIntent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME",
                "Audio271981_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(serviceIntent);
        expandRefreshItem();
    }

    /**
     * Creates the adapter on the first call and later just gives the existing one the current
     * playlist. It then scrolls to the row saved as listIndex (default 0) and honours
     * autoPlayPending: track 0 plays if the service is stopped, or paused on a different playlist,
     * and the flag is cleared once playlist and service both exist.
     */
    private void setupAdapter() {
        if (playlistView != null) {
            if (playlistView.getAdapter() == null) {
                PlaylistAdapter playlistAdapter =
                        new PlaylistAdapter(this, this, this,
                                playlist, R.layout.audio_list_row_audio271981);
                playlistView.setAdapter(playlistAdapter);
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)playlistView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            // getPreferences is this activity's own file, separate from the shared modes file;
            // savePlaybackState writes listIndex there.
            SharedPreferences savedState = getPreferences(Context.MODE_PRIVATE);
            if (savedState != null) {
                int index = savedState.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // Without a service the flag stays set, so onServiceConnected can still act on it
            // after binding.
            if (autoPlayPending && playlist != null &&
                    audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService
                        .getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    int trackIndex = 0;
                    playTrack(trackIndex);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Makes track i current locally, hands the whole playlist to the service and starts it with
     * the play action and TRACK_INDEX i. Nothing happens if the adapter has no item at i or no
     * service is bound yet. titleView is nulled so updateSeekBar reloads the now-playing title;
     * without a live binding the same intent is also used to bind.
     */
    private void playTrack(int i) {
        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem item = null;
        if (playlistAdapter != null) {
            item = playlistAdapter.getItem(i);
        }
        if (item != null) {
            if (audioService != null) {
                int startingIndex = 0;
                audioService.setPlaylist(playlist);
                audioService.startIndex = startingIndex;
                audioService.setAutoPlay(false);
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev662530.app754365.extra.TRACK_INDEX", i);
                startService(serviceIntent);
                titleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Reads REPEAT_MODE from the shared file with OFF as the default. That read yields a value
     * whenever the file object exists, so the fallbacks to the playlist, the service or OFF run
     * only when getSharedPreferences returns null. A stored name that is not a RepeatMode constant
     * makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode playlistMode
                = null;
        SharedPreferences savedState = getSharedPreferences(
                "com.mivorio.dev662530.app754365.AudioActivity", Context.MODE_PRIVATE);
        if (savedState != null) {
            String modeString = savedState.
                    getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name());
            playlistMode = Playlist.RepeatMode.valueOf(modeString);
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.repeatMode;
            } else if (audioService != null) {
                playlistMode = audioService.getRepeatMode();
            } else {
                playlistMode = Playlist.RepeatMode.OFF;
            }
        }
        return playlistMode;
    }

    /**
     * Same scheme as getRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as the default and fallback;
     * an unknown stored name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode
                = null;
        SharedPreferences savedState = getSharedPreferences(
                "com.mivorio.dev662530.app754365.AudioActivity", Context.MODE_PRIVATE);
        if (savedState != null) {
            String modeString = savedState.
                    getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name());
            playlistMode = Playlist.ShuffleMode.valueOf(modeString);
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Saves the first fully visible row as listIndex, plus the playlist's playback state name and
     * current index, to this activity's preferences. Called from onPause and before a refresh so
     * setupAdapter can return to the same row. Nothing is saved when layoutManager is null.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION comes back when no row is fully visible, e.g. an empty list, and is
            // stored as 0 so scrollToPosition gets a valid row.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences savedState = getPreferences(Context.MODE_PRIVATE);
            if (savedState != null) {
                SharedPreferences.Editor editor = savedState.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to the name shown in error toasts; any other value throws
     * IllegalArgumentException, so callers pass only the three types.
     */
    private String getRingtoneTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name =
                        getString(R.string.notification_sound);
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
     * True only when the service exists and holds a playlist that isSamePlaylist with this
     * screen's; it gates the transport buttons, the seek bar and every broadcast update.
     */
    private boolean isCurrentPlaylistActive() {
        boolean playlistActive = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            playlistActive = playlist.isSamePlaylist(servicePlaylist);
        }
        return playlistActive;
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track where possible.
    private void applyPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // When the service list does not match the old local one, the new list is handed
                // over only if it is the same playlist as the service's; otherwise the service
                // keeps playing its own list and nothing changes.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's current track: its index is used while it still points
                    // at the service's current item, otherwise the item is looked up in the new
                    // list by identity and then by uri; e.g. if it moved from index 2 to 5 in the
                    // refreshed list, 5 becomes current. An index not valid in the new list leaves
                    // its current index unset.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new list takes on the service's playback state before replacing the
                // service's playlist, with start index 0.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Background pass that brings each item's cache record in line with the files and the player:
     * downloaded flags are cleared when caching is off or the file is missing, QUEUED items are
     * downloaded when auto download is on, stale PLAYING or STREAMING marks become STOPPED, and
     * the current item is marked from the service's state. It returns whether anything changed so
     * onPostExecute can refresh the list.
     */
    final class CacheStateTask extends AsyncTask {

        Audio271981 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean keepCached = CacheSettings.isCachingEnabled();
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playlistActive = activity.playlist
                            .isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playlistActive ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int len = activity.playlist.size();
                    int i = 0;
                    // The loop checks isCancelled on each step, so cancel(true) from onStop ends
                    // the pass early.
                    while (i < len && !isCancelled()) {
                        int index = i++;
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            // When this playlist is not the service's, currentItem is
                            // AudioItem.empty() and the marking step also requires playlistActive,
                            // so no item here is marked as playing.
                            boolean current = item.isSameTrack(currentItem);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem =
                                        activity.cacheService.getItem(uri);
                                // A downloaded record stays only if caching is enabled and the
                                // file at getFilePath exists; e.g. a cached file deleted outside
                                // the app flips downloaded back to false.
                                if (cacheItem.downloaded) {
                                    boolean removeFile = false;
                                    if (keepCached) {
                                        boolean exists = false;
                                        if (activity.cacheService != null) {
                                            if (uri != null && uri.length() > 0) {
                                                String filename =
                                                        activity.cacheService.getFilePath(uri);
                                                File file = new File(filename);
                                                exists = file.exists();
                                            }
                                        }
                                        if (!exists) {
                                            removeFile = true;
                                        }
                                    } else {
                                        removeFile = true;
                                    }
                                    if (removeFile) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Auto download skips live streams and items that are not
                                // downloadable.
                                if (autoCache && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!playlistActive || !current) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item is marked STREAMING or PLAYING while the service
                            // plays, PAUSED while paused; a stopped service leaves its mark as it
                            // is.
                            if (playlistActive && current) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded-file check runs; playing marks are
                    // left untouched.
                    int len = activity.playlist.size();
                    int i = 0;
                    while (i < len && !isCancelled()) {
                        int index = i++;
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem =
                                        activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean removeFile = false;
                                    if (keepCached) {
                                        boolean exists = false;
                                        if (activity.cacheService != null) {
                                            if (uri != null && uri.length() > 0) {
                                                String filename =
                                                        activity.cacheService.getFilePath(uri);
                                                File file = new File(filename);
                                                exists = file.exists();
                                            }
                                        }
                                        if (!exists) {
                                            removeFile = true;
                                        }
                                    } else {
                                        removeFile = true;
                                    }
                                    if (removeFile) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            }
            // Boxed so onPostExecute can read it back from the untyped AsyncTask result.
            return new Boolean(changed);
        }
        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread, so it may touch the adapter; a cancelled task or an unchanged
         * cache skips the redraw.
         */
        @Override
        protected final void onPostExecute(Object object) {
            Boolean changed = (Boolean) object;
            if (!isCancelled()) {
                if (changed.booleanValue()) {
                    if (activity.playlistView != null) {
                        RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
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
     * Mirrors service broadcasts into the controls, but only while the service holds this screen's
     * playlist; broadcasts about another playlist are dropped. STATE_CHANGED drives the buttons,
     * blinking and seek bar, POSITION_CHANGED moves the bar, NOW_PLAYING_TEXT_CHANGED sets the
     * title, ERROR shows its message as the title, and TRACK_CHANGED does nothing here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isCurrentPlaylistActive()) {
                if ("com.mivorio.dev662530.app754365.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra(
                            "com.mivorio.dev662530.app754365.extra.STATE");
                    int playerType = intent.getIntExtra("com.mivorio.dev662530.app754365.extra.PLAYER_TYPE",
                            0);
                    AudioService.PlaybackState playbackState =
                            AudioService.PlaybackState.valueOf(stateString);
                    switch (playbackState) {
                        // New track starting: the title comes from the service, pause shows,
                        // blinking stops with the time visible, and progress goes back to 0:00.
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
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Blinking the current time is the paused cue; play shows again through
                        // updatePlayPauseButtons(false).
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        // Resets progress and time to zero, shows play, stops blinking with the
                        // time visible, and blanks the title unless it already reads no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }
                    // Every state change redraws all rows so the adapter can show each track's new
                    // state.
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev662530.app754365.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra(
                                "com.mivorio.dev662530.app754365.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        String timeStamp = TimeFormatter.format(position);
                        setCurrentTimeText(timeStamp);
                    }
                } else if ("com.mivorio.dev662530.app754365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Missing or empty text becomes no_track. Other text is replaced by an empty
                    // title while the service is stopped and the title does not read no_track, so
                    // text arriving after a stop leaves the blank title that the Stopped case set.
                    String text = intent.getStringExtra(
                            "com.mivorio.dev662530.app754365.extra.NOW_PLAYING_TEXT");
                    if (text != null) {
                        if (text.length() == 0) {
                            text = getString(R.string.no_track);
                        } else {
                            if (audioService != null && audioService.getPlaybackState() ==
                                    AudioService.PlaybackState.Stopped && statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitle(text);
                } else if ("com.mivorio.dev662530.app754365.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev662530.app754365.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra
                            ("com.mivorio.dev662530.app754365.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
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
     * Reacts to the playlist manager. LOADED and EXPANDED replace the playlist with the manager's
     * loaded one, apply the stored modes, sync it with the service and rebind the adapter;
     * NOT_LOADED starts an expansion; an ERROR whose status is ERROR_EXPANDING ends the refresh
     * progress. PLAYLIST_SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev662530.app754365.Audio271981.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Worked out against the old list before it is replaced: true when the service has
                // no playlist or holds this screen's current one, and only then is the new list
                // forced onto the service afterwards.
                boolean wasPlaying = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null ||
                            servicePlaylist.isSamePlaylist(playlist)) {
                        wasPlaying = true;
                    }
                }
                // The stored modes are read before the swap and written onto the new list, so the
                // user's shuffle and repeat choice wins over whatever the loaded file carried.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getPlaylistMode();
                Playlist whichPlaylist = Audio271981_PlaylistManager.getLoadedPlaylist();
                if (whichPlaylist != null) {
                    playlist = whichPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    applyPlaylistToService(playlist);
                    setupAdapter();
                    Playlist.ShuffleMode playlistMode = getPlaylistMode();
                    updateShuffleIcon(playlistMode);
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    updateRepeatIcon(repeatMode);
                    // The loaded list is saved back at once; the EXPANDED branch does not call
                    // savePlaylist because expandPlaylist already asked the manager to save after
                    // expanding.
                    savePlaylist();
                    // wasPlaying can be true only when audioService was non-null above, so the
                    // service calls below do not meet a null service.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isCurrentPlaylistActive() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev662530.app754365.Audio271981.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the track arrays
                // instead.
                expandPlaylist();
            } else if ("com.mivorio.dev662530.app754365.Audio271981.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean wasPlaying = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null ||
                            servicePlaylist.isSamePlaylist(playlist)) {
                        wasPlaying = true;
                    }
                }
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getPlaylistMode();
                Playlist whichPlaylist = Audio271981_PlaylistManager.getLoadedPlaylist();
                if (whichPlaylist != null) {
                    playlist = whichPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    applyPlaylistToService(playlist);
                    setupAdapter();
                    Playlist.ShuffleMode playlistMode = getPlaylistMode();
                    updateShuffleIcon(playlistMode);
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    updateRepeatIcon(repeatMode);
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Collapsed even when no playlist came back, so the refresh progress always ends
                // on this broadcast.
                collapseRefreshItem();
            } else if ("com.mivorio.dev662530.app754365.Audio271981.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev662530.app754365.Audio271981.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.mivorio.dev662530.app754365.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // A status name that is not a PlaylistStatus constant makes valueOf throw
                    // IllegalArgumentException.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            collapseRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Returns the lower-cased type name followed by _event, which is audio_event.
     */
    protected static String getEventName() {
        String eventName = "Audio".toLowerCase() + "_event";
        return eventName;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The Toast is made once with empty text and reused; null or empty messages show nothing.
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
     * A color of -1 takes activeColor from the toolbar theme's text color, left as it was if the
     * theme attribute is 0; any other value is used directly. inactiveColor starts equal to
     * activeColor and becomes the theme's secondary text color when a theme exists. Transport
     * buttons, title and times get activeColor, shuffle and repeat indicators inactiveColor until
     * their update methods tint them again.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(Audio271981.this,
                    R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveAttr(Audio271981.this,
                R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                    activeColor);
        }
        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        ImageView imageView = (ImageView)findViewById(
                R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(
                R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(
                R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(
                R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * From API 23 (M) writing system settings needs a grant checked with Settings.System.canWrite;
     * earlier versions count as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Checks, then hands the request to SetRingtoneService: external storage must be mounted, a
     * playlist and an item at position must exist, the item must not be live, and a phone ringtone
     * needs telephony. Each failure shows a long toast naming the problem. The service gets the
     * item, the playlist folder and the RingtoneManager type, and answers with RINGTONE_SET or
     * ERROR broadcasts.
     */
    private void setItemAsRingtone(int position, final int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals
                (Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType));
                        Toast.makeText(Audio271981.this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // Only the phone ringtone needs telephony; notification and alarm sounds
                        // go ahead on devices without it.
                        if (!isTelephonyAvailable() && ringtoneType == RingtoneManager
                                .TYPE_RINGTONE) {
                            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(Audio271981.this, message, Toast.LENGTH_LONG).show();
                        } else {
                            Intent serviceIntent =
                                    new Intent(Audio271981.this, SetRingtoneService.class);
                            serviceIntent.putExtra(
                                    "com.mivorio.dev662530.app754365.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra(
                                    "com.mivorio.dev662530.app754365.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            serviceIntent.putExtra(
                                    "com.mivorio.dev662530.app754365.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(serviceIntent);
                        }
                    }
                } else {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(Audio271981.this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(Audio271981.this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(Audio271981.this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * No TelephonyManager counts as available; otherwise a device reporting PHONE_TYPE_NONE counts
     * as having no telephony.
     */
    private boolean isTelephonyAvailable() {
        boolean telephonyAvailable = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            telephonyAvailable = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return telephonyAvailable;
    }

    private void setTotalTimeText(String timeStamp) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeStamp);
        }
    }

    private void setCurrentTimeText(String timeStamp) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeStamp);
        }
    }

    /**
     * Shows refresh progress by expanding the refresh action view when the menu item exists;
     * otherwise startProgressPending is set so onCreateOptionsMenu expands it once the menu is
     * built.
     */
    private void expandRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Clears startProgressPending in every case, so a menu built later does not show progress for
     * a finished refresh.
     */
    private void collapseRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressPending = false;
    }

    /**
     * Looks up the seek bar again and, if the service holds this playlist, enables it, sets its
     * max to the duration and its progress to the position (-1 shows 0:00), sets the total time,
     * starts the once-a-second progressUpdater while playing, installs the drag listener and syncs
     * the buttons. Otherwise the bar is disabled. Called from onStart, on connect, on play, on a
     * Playing state and after a load.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // titleView is null after onStop or playTrack; that is the cue to load the
                    // now-playing title from the service again.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String timeStamp = TimeFormatter.format(position);
                        setCurrentTimeText(timeStamp);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        String timeStamp = TimeFormatter.format(duration);
                        setTotalTimeText(timeStamp);
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // progressUpdater reschedules itself each second while the service plays,
                        // so this call starts the polling loop.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Only the user's drags seek the service; progress set from broadcasts or
                        // the updater also reaches this listener, but with fromUser false.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistActive()) {
                                    audioService.seekTo(progress);
                                }
                                String timeStamp = TimeFormatter.format(progress);
                                setCurrentTimeText(timeStamp);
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
                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Hands the current playlist to the manager through the static setLoadedPlaylist slot and
     * starts the SAVE action for Audio271981_playlist.json; the manager reports back with
     * PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent serviceIntent =
                new Intent("com.mivorio.dev662530.app754365.Audio271981.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Audio271981_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME",
                "Audio271981_playlist.json");
        // Set before startService so the list is in place when the manager handles the intent.
        Audio271981_PlaylistManager.setLoadedPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Polls the service position each second while it plays, keeping bar and time text in step; it
     * stops rescheduling once playback stops, and does nothing when the service or seekBar is
     * gone, as after onStop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String timeStamp = TimeFormatter.format(position);
                        setCurrentTimeText(timeStamp);
                    } else {
                        seekBar.setProgress(position);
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
     * Request codes 1, 2 and 3 are the ringtone kinds chosen in setRingtoneOrPermission; on grant
     * the pending position is applied with the matching RingtoneManager type, while a denial ends
     * the request without a message. Any outcome clears the pending pair, and other codes go to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           final int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Explains the need, then on OK opens the system screen where the user can let this package
     * modify system settings, started with request code 50. The pending pair is kept for
     * onActivityResult and cleared on negative or cancel.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingRequestCode = type;
        pendingRingtoneType = position;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(android.provider.Settings
                                    .ACTION_MANAGE_WRITE_SETTINGS);
                            // The package: uri points the settings screen at this app's own entry.
                            intent.setData(Uri.parse("package:com.mivorio.dev662530.app754365"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
            });

    }

    /**
     * On return from the write-settings screen resultCode is not consulted; canWriteSettings is
     * checked instead. With the grant, a pending request resumes through setRingtoneOrPermission,
     * which may still ask for storage permission; without it the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    setRingtoneOrPermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Saves what onCreate needs to rebuild the screen: the fetch in progress, the last bad stream
     * uri, the dialog flag and texts, the dialog scroll offset, the refresh progress flags,
     * expandability and the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll offset is captured only while the dialog shows and its scroll view exists;
        // otherwise onCreate restores 0.
        if (trackInfoShowing) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    int scrollY = scrollView.getScrollY();
                    trackInfoScrollY = scrollY;
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", refreshPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Builds the screen: inflates the music controls, wires the buttons to onClick, sets up the
     * list, restores saved fields, then gets a playlist. If the manager is idle, an expandable
     * playlist is loaded and any other is built from the track arrays at once; if it is busy, only
     * the refresh flags are set and a running expansion shows progress. Results reach
     * PlaylistManagerReceiver after onStart registers it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio271981_activity_title);
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            // onToolbarSwatchReady later finds the controls by R.id.music_controls.
            viewStub.setInflatedId(View.NO_ID);
            // With View.NO_ID the inflated root keeps its own layout id; a null result hides the
            // stub.
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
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
        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's own size, so adapter changes skip a full relayout
        // of the list.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        boolean restoredTrackInfo = false;
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoredTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",
                    0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before the service reports anything.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Autoplay stays off for this screen, so neither setupAdapter nor onServiceConnected
        // starts a track by itself.
        autoPlayPending = false;
        if (!Audio271981_PlaylistManager.isLoadingOrExpanding(Audio271981.this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio271981_track_types, R.array.Audio271981_track_files);
            if (playlistExpandable) {
                refreshPending = true;
                // Max age 86400000 ms (24 hours) normally, 0 while track info is showing or being
                // fetched.
                long milliSeconds = !trackInfoShowing &&
                        !restoredTrackInfo ?
                    86400000L : 0;
                loadPlaylist(milliSeconds);
            } else {
                // Not expandable: the tracks come straight from the resource arrays, so the
                // playlist and adapter exist before onStart binds the service.
                Playlist.PlaylistExpander b = new Playlist.PlaylistExpander(this);
                b.key = "Audio271981/playlist_754365_662530_271981";
                b = b.withTracks(this,
                    R.array.Audio271981_track_files,
                    R.array.Audio271981_track_titles, R.array.Audio271981_track_descriptions,
                    R.array.Audio271981_track_types);
                b.source = Playlist.PlaylistSource.AUTOMATIC;
                b.shuffleMode = getPlaylistMode();
                b.repeatMode = getRepeatMode();
                b.className = getClass().getName();
                playlist = b.build();
                setupAdapter();
            }
        } else {
            // After recreation the saved flags are kept; only a fresh start while the manager is
            // busy works out expandability again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio271981_track_types, R.array.Audio271981_track_files);
                refreshPending = playlistExpandable;
            }
            if (Audio271981_PlaylistManager.isExpanding(Audio271981.this)) {
                expandRefreshItem();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display  = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 takes the colors from the toolbar theme; onToolbarSwatchReady may apply other colors
        // later.
        applyToolbarColors(-1);
    }

    /**
     * Routes control buttons. Play hands the playlist to the service and starts it at the current
     * index; pause and stop send the service's actions. Prev and next go to the service only when
     * it holds this playlist, otherwise they move the local current index and redraw. Shuffle
     * toggles between SEQUENTIAL and SHUFFLE and repeat cycles its three modes, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    int startingIndex = 0;
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = startingIndex;
                    Intent serviceIntent = new Intent(
                            audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    // Without a playlist the play intent asks for track 0.
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    serviceIntent.
                            putExtra("com.mivorio.dev662530.app754365.extra.TRACK_INDEX", trackIndex);
                            serviceIntent.putExtra("com.mivorio.dev662530.app754365.extra.PLAYER_TYPE",
                                    0);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistActive()) {
                    Intent serviceIntent =
                            new Intent(audioService.getPreviousAction(), null,
                                    this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    // With another playlist in the service, prev only moves the local selection;
                    // nothing is sent to the service.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio271981.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistActive()) {
                    Intent serviceIntent =
                            new Intent(audioService.getNextAction(), null,
                                    this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio271981.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The current mode is read from preferences, not the playlist, so the toggle
                // follows the last stored choice.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(
                            R.string.audio_shuffle_is_on));
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(
                            R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode currentMode = getRepeatMode();
                Playlist.RepeatMode newRepeatMode = null;
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                switch (currentMode) {
                    case OFF:
                        newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(newRepeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(newRepeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        newRepeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(newRepeatMode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Managed dialogs are created once per id and reused, and onPrepareDialog runs on each
     * showDialog. removeDialog discards the wait dialog after each fetch, so the next request
     * builds it afresh. The info dialog keeps its inflated trackInfoView, and both the OK button
     * and cancel clear trackInfoShowing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                trackInfoShowing = false;
                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_METADATA_WAIT:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Backing out of the wait cancels the running fetch and clears its state; with no
                // task the cancel just closes the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_METADATA_WAIT);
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
     * Stops blinking, cancels a running fetch and drops the service reference so late callbacks
     * find nothing to update.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (blinker != null) {
            blinker.stop();
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    /**
     * The scroll row and playback state are saved whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Runs before each showDialog. For the info dialog it fills the title, using
     * track_has_no_title when empty, and shows each of the artist, album, year, stream and
     * description rows with heading and divider only when its text is non-empty. For the wait
     * dialog it starts the fetch for pendingItem, or closes the dialog when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (trackInfoShowing) {
                    if (trackInfoView != null) {
                        TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                textView.setText(trackInfoTitle);
                            } else {
                                textView.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        View headingView = trackInfoView.findViewById(R.id.artist_heading);
                        View lineView = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
                        textView = (TextView)trackInfoView.findViewById(R.id.album_text);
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
                        textView = (TextView)trackInfoView.findViewById(R.id.year_text);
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
                        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
                        textView = (TextView)trackInfoView.findViewById(R.id.description_text);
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
                                // The scroll is posted so it runs after the new text is laid out;
                                // scrolled earlier, the offset could be limited by the old content
                                // height.
                                final ScrollView scrollView = (ScrollView)trackInfoView
                                        .findViewById(R.id.scrollview);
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
                }
                break;
            case DIALOG_METADATA_WAIT:
                // Live streams go to MetadataFetchTask unless their uri matches lastBadHtml;
                // assets are opened for AssetInfoTask and other items go to FileMetadataTask by
                // uri.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLive()) {
                        String html = item.uri;
                        if (isNewHtml(html)) {
                            pendingItem = item;
                            MetadataFetchTask.ResultListener callback = new Audio271981_MetadataResultListener(this, item);
                            MetadataFetchTask task = new MetadataFetchTask(callback);
                            trackInfoTask = task;
                            String url = item.uri;
                            task.execute(url);
                        } else {
                            // A known bad stream uri skips the network fetch and shows only the
                            // item's own title and description.
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoListener callback = new Audio271981_TrackInfoListener(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            AssetFileDescriptor io;
                            try {
                                String uri = item.uri;
                                // Assets are opened under the playlist folder when one is set;
                                // e.g. folder audio and uri a.mp3 open audio/a.mp3.
                                String segment = playlist != null ? playlist.folder : null;
                                if (segment != null && !"".equals(segment)) {
                                    uri = segment + '/' + uri;
                                }
                                io = getAssets().openFd(uri);
                                task.execute(io);
                            } catch (IOException e) {
                                // If the asset cannot be opened, the wait dialog is replaced by
                                // the info dialog holding only the item's title and description.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_METADATA_WAIT);
                                            trackInfoTitle = item.title;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            trackInfoShowing = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            FileMetadataTask task = new FileMetadataTask(callback);
                            trackInfoTask = task;
                            String uri = item.uri;
                            task.execute(uri);
                        }
                    }
                } else {
                    // No item to fetch: the wait dialog is removed from the main thread.
                    if (handler != null) {
                        handler.post(new Runnable() {

                            public void run() {
                                removeDialog(DIALOG_METADATA_WAIT);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Inflates the options menu and trims it: share is removed unless shareActionEnabled, and
     * refresh is kept only when refreshPending, in which case a progress request made before the
     * menu existed is replayed. The result comes from the superclass overload that receives the
     * inflater and menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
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
        // refreshItem is kept only with the menu item present, so expandRefreshItem can show
        // progress on it later.
        if (refreshPending) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                expandRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean retValue = super.onCreateOptionsMenu(inflater, menu, false);

        return retValue;

    }

    /**
     * Handles the options menu. Entries not marked handled, including the two shuffle entries,
     * fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean menuHandled = false;
        int id = item.getItemId();
        switch (id) {
            case R.id.goto_current_track:
                String message = getString(R.string.no_current_track);
                Toast.makeText(Audio271981.this, message, Toast.LENGTH_LONG).show();
                menuHandled = true;
                break;
            // Refresh saves the scroll row, then rebuilds the playlist from the resource arrays
            // with progress shown.
            case R.id.refresh: {
                    savePlaybackState();
                    expandPlaylist();
                    getEventName();
                    getActivityTitleForAnalytics();
                    menuHandled = true;
                    break;
                }
            // The repeat entries need a loaded playlist; without one they fall through unhandled.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode newRepeatMode =
                            Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newRepeatMode, null);
                    menuHandled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode newRepeatMode =
                            Playlist.RepeatMode.OFF;
                    setRepeatMode(newRepeatMode, null);
                    menuHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode newRepeatMode =
                            Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newRepeatMode, null);
                    menuHandled = true;
                }
                break;
            case R.id.share:
                // Share text prefers the service's now-playing text, skipping no_track, with the
                // uri appended for remote items. With no track in the service the local current
                // item is formatted, and if the text is still empty a default from
                // ActivityIdResolver is used.
                String text = "";
                String trackInfo;
                if (audioService != null && audioService.hasTrack()) {
                    trackInfo = audioService.getNowPlayingText();
                    if (trackInfo != null && trackInfo.length() > 0 &&
                            !trackInfo.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackInfo);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += currentItem.uri;
                        }
                    }
                } else {
                    if (playlist != null) {
                        int currentTrack = playlist.getCurrentIndex();
                        if (currentTrack != -1) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            text = formatTrackTitle(audioItem);
                        }
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            ActivityIdResolver.resolve(this, defaultTextId));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                menuHandled = true;
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode newShuffleMode =
                        Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(newShuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(newShuffleMode, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                menuHandled = true;
                break;
        }
        return menuHandled || super.onOptionsItemSelected(item);

    }

    /**
     * Each time the menu opens, the submenu entries matching the stored shuffle and repeat modes
     * are checked, so changes made with the toolbar buttons show up here too.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(
                        getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId;
                switch (repeatMode) {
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
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returning to a stopped screen with an expandable playlist: re-expands when the manager's
     * status is EXPANDED, reloads the saved file with max age 86400000 when SAVED, and does
     * nothing for other statuses.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus playlistStatus = Audio271981_PlaylistManager.getStatus(Audio271981.this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (playlistStatus == PlaylistStatus.SAVED) {
                    loadPlaylist(86400000L);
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
     * Marks that the instance is being retained for a configuration change; onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Reads the default play mode, binds the audio service with a START intent unless a bind is
     * made or pending, registers the three receivers if absent, and refreshes the seek bar. The
     * receivers are unregistered in onStop, so broadcasts are handled only while the screen is
     * started.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // bindRequested also covers a bind already started by playTrack, so the service is not
        // bound twice.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent playerIntent = new Intent("com.mivorio.dev662530.app754365.audio.action.START",
                    null, this, AudioService.class);
            playerIntent.putExtra("com.mivorio.dev662530.app754365.extra.PLAYER_TYPE",
                    0);
            bindService(playerIntent, playerConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null; onStop nulls it after
        // unregistering so the next onStart registers a fresh one.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev662530.app754365.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev662530.app754365.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev662530.app754365.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev662530.app754365.Audio271981.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev662530.app754365.Audio271981.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev662530.app754365.Audio271981.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev662530.app754365.Audio271981.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev662530.app754365.Audio271981.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds the service, unregisters the receivers, drops cached views and ends
     * refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio271981_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }
        // Unbinding resets both flags, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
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
        titleView = null;
        seekBar = null;
        collapseRefreshItem();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A swatch color of -1 leaves the controls background as it is; the text color is passed on,
     * where -1 again means take it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int darkVibrantColor, int toolbarTextColor) {
        if (darkVibrantColor != -1) {
            toolbarColor = darkVibrantColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(toolbarTextColor);
    }

    /**
     * Negative indexes are ignored; any other tap plays that track through playTrack.
     */
    @Override
    public void onTrackClick(int trackIndex) {
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the per-track menu with the track index as each entry's id and the group as the
     * action: 6 track info, 1 ringtone (only with telephony), 2 notification, 3 alarm, 4 share;
     * onContextItemSelected reads the same pair back. A missing item gets the generic header.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, trackIndex, 0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);

                }
                if (ringtoneMenuEnabled) {
                    if (isTelephonyAvailable()) {
                        menu.add(1, trackIndex, 0,
                                R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationMenuEnabled) {
                    menu.add(2, trackIndex, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(3, trackIndex, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(4, trackIndex, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Dispatches on the group id with the entry id as the track index. Cache actions use the bound
     * cache service when present and otherwise send the matching intent to AudioCacheService;
     * unknown groups and an id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean menuHandled = true;
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1: // ringtone
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneOrPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    menuHandled = true;
                    break;
                case 2: // notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneOrPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    menuHandled = true;
                    break;
                case 3: // alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneOrPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    menuHandled = true;
                    break;
                case 4: // share
                    if (shareMenuEnabled) {
                        Intent i = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String text = formatTrackTitle(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            ActivityIdResolver.resolve(this, defaultTextId));
                                }
                                i = new Intent(Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                String message = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(Audio271981.this, message, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            String message = getString(R.string.error_no_playlist);
                            Toast.makeText(Audio271981.this, message, Toast.LENGTH_LONG).show();
                        }
                        if (i != null) {
                            startActivity(i);
                        }
                    }
                    menuHandled = true;
                    break;
                case 6: // track info
                    // Stores the item and shows the wait dialog; onPrepareDialog then starts the
                    // fetch for it. This group returns true without setting it again.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            pendingItem = audioItem;
                            showDialog(DIALOG_METADATA_WAIT);
                        }
                    }
                    break;
                // Plays the chosen track through playTrack, which needs a bound service.
                case 14: // play selected
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    menuHandled = true;
                    break;
                case 15: // play next
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    menuHandled = true;
                    break;
                // Pauses only when this playlist is the service's and the index is its current
                // track; other rows are ignored.
                case 16: // pause
                    {
                        if (audioService != null) {
                            if (playlist != null) {
                                Playlist servicePlaylist = audioService.getPlaylist();
                                boolean playlistActive = playlist
                                        .isSamePlaylist(servicePlaylist);
                                if (playlistActive) {
                                    if (playlist.isCurrentIndex(index)) {
                                        int startingIndex = 0;
                                        final AudioService finalService = audioService;
                                        finalService.startIndex = startingIndex;
                                        finalService.setAutoPlay(false);
                                        Intent serviceIntent = new Intent(
                                                finalService.getPauseAction(), null,
                                                this, finalService.getClass());
                                        startService(serviceIntent);
                                    }
                                }
                            }
                        }
                        menuHandled = true;
                    }
                    break;
                case 17: // stop
                    {
                        if (audioService != null) {
                            if (playlist != null) {
                                Playlist servicePlaylist = audioService.getPlaylist();
                                boolean playlistActive = playlist
                                        .isSamePlaylist(servicePlaylist);
                                if (playlistActive) {
                                    if (playlist.isCurrentIndex(index)) {
                                        int startingIndex = 0;
                                        final AudioService finalService = audioService;
                                        finalService.startIndex = startingIndex;
                                        finalService.setAutoPlay(false);
                                        Intent serviceIntent = new Intent(
                                                finalService.getStopAction(), null,
                                                this, finalService.getClass());
                                        startService(serviceIntent);
                                    }
                                }
                            }
                        }
                        menuHandled = true;
                    }
                    break;
                // For the current track of the active playlist the service seeks to 0 and the
                // cached progress is set to 0; for any other track only the cached progress is
                // reset. The list redraws when something was reset.
                case 18: // reset position
                    {
                        boolean resetDone = false;
                        if (audioService != null) {
                            if (playlist != null) {
                                Playlist servicePlaylist = audioService.getPlaylist();
                                boolean playlistActive = playlist
                                        .isSamePlaylist(servicePlaylist);
                                if (playlistActive) {
                                    if (playlist.isCurrentIndex(index)) {
                                        int startingIndex = 0;
                                        audioService.startIndex = startingIndex;
                                        audioService.setAutoPlay(false);
                                        audioService.seekTo(0);
                                        if (cacheService != null) {
                                            String uri = playlist.getUri(index);
                                            cacheService.setProgress(uri, startingIndex);
                                        }
                                        resetDone = true;
                                    }
                                }
                                if (!resetDone) {
                                    if (cacheService != null) {
                                        String uri = playlist.getUri(index);
                                        cacheService.setProgress(uri, 0);
                                        resetDone = true;
                                    }
                                }
                                if (resetDone) {
                                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        }
                        menuHandled = true;
                    }
                    break;
                // Cancels a running download of the chosen item; without a bound cache service
                // nothing is sent.
                case 13: // toggle caching
                    if (playlist != null && cacheService != null) {
                        AudioItem cacheItem = playlist.getItem(index);
                        if (cacheItem != null) {
                            cacheService.cancelDownload(cacheItem.uri);
                        }
                    }
                    menuHandled = true;
                    break;
                // Only downloadable items that are not live streams; without a bound cache service
                // an intent with AUTOPLAY true starts AudioCacheService.
                case 11: // download and play
                    menuHandled = true;
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(index);
                        if (cacheItem != null) {
                            if (cacheItem.isDownloadable()) {
                                if (!cacheItem.type.isLive()) {
                                    if (cacheService != null) {
                                        cacheService.download(cacheItem.uri, false, true);
                                    } else {
                                        Intent serviceIntent = new Intent(
                                                "com.mivorio.dev662530.app754365.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        serviceIntent.putExtra("com.mivorio.dev662530.app754365.extra.FROM_URI",
                                                cacheItem.uri);
                                        serviceIntent.putExtra("com.mivorio.dev662530.app754365.extra.AUTOPLAY",
                                                true);
                                        startService(serviceIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }
                    break;
                // Same checks as download and play, but the download starts with AUTOPLAY false.
                case 12: // download only
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(index);
                        if (cacheItem != null) {
                            if (cacheItem.isDownloadable()) {
                                if (!cacheItem.type.isLive()) {
                                    if (cacheService != null) {
                                        cacheService.download(cacheItem.uri, false, false);
                                    } else {
                                        Intent serviceIntent = new Intent(
                                                "com.mivorio.dev662530.app754365.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        serviceIntent.putExtra("com.mivorio.dev662530.app754365.extra.FROM_URI",
                                                cacheItem.uri);
                                        serviceIntent.putExtra("com.mivorio.dev662530.app754365.extra.AUTOPLAY",
                                                false);
                                        startService(serviceIntent);
                                    }
                                }
                            }
                        }
                    }
                    menuHandled = true;
                    break;
                // Deletes the item's cached file through the service, or through a DELETE intent
                // when the service is not bound.
                case 19: // delete download
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(index);
                        if (cacheItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(cacheItem.uri);
                            } else {
                                Intent serviceIntent =
                                        new Intent("com.mivorio.dev662530.app754365.AudioCache.action.DELETE",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev662530.app754365.extra.FROM_URI",
                                        cacheItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    menuHandled = true;
                    break;
                default:
                    menuHandled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            menuHandled = super.onContextItemSelected(item);
        }

        return menuHandled;
    }

    /**
     * The parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
        return parentClassNames;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        String title = "Audio";
        return title;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static parentChecker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        boolean showParent = parentChecker.isReachable(this, "material");
        return showParent;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String title = getResources().getString(R.string.Audio271981_activity_title);
        return title;
    }

}
