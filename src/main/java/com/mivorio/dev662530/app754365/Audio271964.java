/*
 * Runs a playlist screen for audio tracks: it lists tracks in a RecyclerView, drives playback
 * through the bound AudioService, and shares one Playlist object with that service when both hold
 * the same playlist. Tracks come either straight from four resource arrays or, for expandable
 * playlists, from Audio271964_PlaylistManager, which answers LOAD, EXPAND and SAVE intents with
 * broadcasts that PlaylistManagerReceiver applies. Controls send action intents to the service's
 * class, and the service's broadcasts flow back through AudioServiceReceiver into the seek bar,
 * title and play/pause buttons. Binding and receivers are set up in onStart and undone in onStop,
 * and shuffle and repeat modes are stored in shared preferences and reread on each use.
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
 * Acts as click listener for the transport buttons and as the PlaylistAdapter's callback object:
 * refreshPlaylistView passes this activity three times to the adapter constructor, and the
 * adapter's callbacks arrive in onTrackClick and onCreateTrackContextMenu.
 */
public class Audio271964 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.PlaylistContextMenuListener {

    /**
     * Resource id passed to ActivityIdResolver.resolve when the share text would otherwise be
     * empty; it holds -1 in this class and nothing here changes it.
     */
    int unknownTitleRes = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Remembers that refresh progress was asked for before the options menu existed.
     * showRefreshAction sets it when refreshMenuItem is still null, and onCreateOptionsMenu calls
     * showRefreshAction again once it has the item. It is saved and restored with the instance
     * state, so a recreated activity still shows the progress.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it for expandable
     * playlists, and it survives recreation through the saved instance state.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * A ringtone request waiting on a permission step. The code is one of the three ringtone
     * REQUEST constants, and the type is the playlist position taken from the context menu item
     * id. Both are -1 when nothing is pending. Every path that ends a request puts them back to
     * -1: grant, denial, dialog cancel and return from settings.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    /**
     * Refreshed in onStart from PodcastPreferences each time the activity becomes visible.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tints for the controls. applyThemeColor overwrites themeColor from the toolbar theme or a
     * custom color and then derives accentColor from it, and the shuffle and repeat indicator
     * updaters read both later.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound turns true only in onServiceConnected, while serviceBindRequested is set just
     * before each bindService call, so onStart does not bind a second time while the first bind is
     * still connecting. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean cacheBound;
    private int toolbarColor;
    private boolean playlistExpandable;
    /**
     * Background reconciliation of cache state with the playlist; onStop cancels it and drops the
     * reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Last text given to setTrackTitle. It is saved with the instance state and put back into the
     * title view in onCreate. AudioServiceReceiver compares it with the no_track string to decide
     * whether the title of a stopped player stays blank.
     */
    private String statusText;

    /**
     * Feature gates for the track context menu and the share action, all false as initialized.
     * onCreateTrackContextMenu adds the ringtone, notification, alarm and share entries only when
     * their gate is set, and onContextItemSelected checks the gates again before acting.
     * shareInMenu decides whether onCreateOptionsMenu keeps the share item.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareInMenu = false;

    /**
     * Created with no Looper argument, so it is tied to the thread that builds the activity, the
     * main thread. showTrackInfo and the track-info error paths post through it, so their view
     * work runs there whichever thread calls them.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Screen rotation read in onCreate; -1 until then, or when no display is returned.
     */
    private int displayRotation = -1;

    /**
     * The activity's playlist. onServiceConnected may replace it with the service's own instance
     * when both are the same playlist; after that, changes made through either reference show in
     * both.
     */
    private Playlist playlist;
    private AudioService audioService;

    private AudioCacheService cacheService;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheBinding playlistLoader;
    private static MivorioActivity.ActivityHelper themeHelper = new MivorioActivity.ActivityHelper();
    private static boolean firstLaunch = true;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver serviceReceiver;
    /**
     * When true, the next refreshPlaylistView or service connection starts track 0 and clears the
     * flag; onCreate sets it to false.
     */
    private boolean pendingPlaylistRefresh;
    /**
     * Set when the framework asks for a retained non-configuration instance, and cleared again in
     * onPause.
     */
    private boolean retainingInstance;

    /**
     * Builds share text for one item. It is the title, followed by artist, album and year in
     * parentheses when any is present, joined by commas, then the uri for remote items; with no
     * title it falls back to the bare uri. For title Song, artist Band, no album and year 1999,
     * the label is Song (Band, 1999). The label is always wrapped by the listening_to format
     * string, even when it is empty for a null item or for one with neither title nor uri.
     */
    private String getNowPlayingLabel(AudioItem item) {
        String label = "";

        if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
            label = item.title;

            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasYear = (year != null) && (year.length() > 0);

            // The parenthesised part is added only when at least one of artist, album or year is
            // non-empty, so a title with no metadata stays as it is.
            if (hasArtist || hasAlbum || hasYear) {
                label += " (";

                if (hasArtist) {
                    label += artist;
                    if (hasAlbum)
                        label += ", " + album;
                    if (hasYear)
                        label += ", " + year;
                }
                else if (hasAlbum) {
                    label += album;
                    if (hasYear)
                        label += ", " + year;
                }
                else if (hasYear)
                    label += year;

                label += ")";
            }

            // Remote items also carry their uri, separated by one space from any text before it.
            if (item.isRemote()) {
                if (label.length() > 0)
                    label += " ";

                label += item.uri;
            }
        }
        else if ((item != null) && (item.uri != null) && (item.uri.length() > 0))
            label = item.uri;

        return getString(R.string.listening_to, label);
    }

    /**
     * First storage step of the chain for setting a sound. The code and type are stored before
     * anything else, because the rationale dialog's callbacks and onRequestPermissionsResult read
     * them from the fields rather than from parameters. If storage permission is already granted,
     * the request runs at once: REQUEST_RINGTONE with position 4 calls startSetRingtone(4,
     * TYPE_RINGTONE). A code that matches none of the three cases does nothing, and the pending
     * pair is cleared either way.
     */
    private void requestStoragePermission(int requestCode, final int type) {
        pendingRequestCode = requestCode;
        pendingRequestType = type;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, a confirmation dialog comes first.
            // OK requests the permission with the stored code. Cancel, any other button or
            // dismissing the dialog abandons the request. Without a rationale the permission is
            // requested directly. In both cases the answer arrives in onRequestPermissionsResult
            // under the same request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                        Audio271964.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingRequestType = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                        }
                    });
            }
            else
                ActivityCompat.requestPermissions(this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
        }
        else {
            switch (requestCode) {
                case REQUEST_ALARM_RINGTONE:
                    startSetRingtone(type, RingtoneManager.TYPE_ALARM);
                    break;
                case REQUEST_NOTIFICATION_RINGTONE:
                    startSetRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_RINGTONE:
                    startSetRingtone(type, RingtoneManager.TYPE_RINGTONE);
                    break;
            }

            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Asks Audio271964_PlaylistManager to load the saved playlist file, passing the age limit in
     * milliseconds. The reply is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
     * PlaylistManagerReceiver handles only while it is registered, between onStart and onStop.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev662530.app754365.Audio271964.PlaylistManager.action.LOAD", null,
            this, Audio271964_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", Audio271964_FILENAME);
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * State of the track info dialog. showingTrackInfo is true while the dialog is up and is
     * cleared by its OK button or by cancelling. The trackInfo strings and the scroll offset are
     * what onPrepareDialog puts on screen and what onSaveInstanceState keeps across recreation.
     */
    boolean showingTrackInfo;
    View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It must be set before
     * showDialog(DIALOG_GET_TRACK_INFO), because onPrepareDialog reads it to pick a task. It is
     * saved with the instance state while set.
     */
    AudioItem pendingItem;
    /**
     * The fetch in progress, kept so the progress dialog's cancel and onDestroy can cancel it with
     * interruption.
     */
    TrackInfoTask currentTask;
    /**
     * A uri that hasNewHtml rejects: a live item whose uri equals it skips the metadata fetch and
     * gets empty info. Declared volatile so a write on one thread is seen on others.
     */
    volatile String lastBadHtml;

    /**
     * Completes a track info fetch. The task fields are cleared at once on the calling thread. The
     * view work is posted to mainHandler so it runs on the main thread: it removes the progress
     * dialog, rebuilds the dialog fields and shows the info dialog, and showing the dialog makes
     * onPrepareDialog fill the views.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        currentTask = null;
        pendingItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    String lineSeparator = System.getProperty("line.separator");

                    // This is an identity check: only null, or the very object TrackInfo2.empty()
                    // returns, counts as no info. In that case only the item's own title is shown,
                    // with no stream section.
                    if ((info == null) || (info == TrackInfo2.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        // With a song title, the heading becomes the item title, a blank line,
                        // then the song title; a station named Radio playing Tune shows Radio, an
                        // empty line and Tune.
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + lineSeparator + lineSeparator
                                + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // The stream section is five lines joined by the platform line separator:
                        // online or offline status, current and unique listeners, peak listeners,
                        // maximum listeners and bitrate.
                        trackInfoShoutcast = (info.online != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                            + lineSeparator + getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)
                            + lineSeparator + getString(R.string.metadata_peak_listeners,
                            info.peakListeners) + lineSeparator
                            + getString(R.string.metadata_max_listeners,
                            info.maxListeners) + lineSeparator
                            + getString(R.string.metadata_bitrate,
                            info.bitrate);
                    }

                    // Artist, album and year are emptied so onPrepareDialog hides their rows, and
                    // the scroll offset returns to the top for the new content.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /** The fetch is over: its task and pending item are dropped, as showTrackInfo does. */
    void resetTrackInfo() {
        currentTask = null;
        pendingItem = null;
    }

    /** The track info dialog opens at its top with the new fields. */
    void updateTrackInfoText() {
        trackInfoScrollY = 0;
    }

    /** onPrepareDialog fills the dialog's views when it shows, so there is nothing to prepare before. */
    void prepareTrackInfoDialog() {
    }

    /**
     * SEQUENTIAL and any other mode show the shuffle icon in accentColor. SHUFFLE only retints the
     * button with themeColor and keeps whatever drawable it already has. Nothing happens when the
     * button is not in the layout.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            switch (mode) {
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    btn.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both copies of the playlist, to the indicator and to preferences.
     * The activity's playlist is reshuffled every time SHUFFLE is chosen, even if it was already
     * shuffled.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // The service's copy takes the same mode. It is reshuffled only when there is no activity
        // playlist or when hasSameOrder reports that its order differs from the activity's, so a
        // copy already in the activity's order is not shuffled a second time.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if ((mode == Playlist.ShuffleMode.SHUFFLE) &&
                (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
                servicePlaylist.shuffle();
        }

        updateShuffleIndicator(mode);

        // The mode is stored by enum name under PLAYLIST_MODE, and loadPlaylistMode reads it back
        // with valueOf, so the constant names must stay stable. commit writes synchronously before
        // the toast appears.
        SharedPreferences prefs = getSharedPreferences(AudioActivity_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString(PLAYLIST_MODE, mode.name());
                prefEditor.commit();
            }
        }

        // Menu paths pass null, so only the indicator buttons produce a toast.
        if ((toast != null) && (toast.length() > 0))
            showToast(toast);
    }

    /**
     * Shows the repeat state. OFF and unknown modes draw the repeat icon in accentColor. ONE_TRACK
     * draws the repeat-one icon and ALL_TRACKS the repeat icon, both in themeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            switch (mode) {
                default:
                case OFF:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    img.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    img.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes a repeat mode to the service, the activity's playlist, the indicator and preferences
     * under REPEAT_MODE, then shows the toast if one is given. onClick cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF, reading the stored mode each time.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences(AudioActivity_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString(REPEAT_MODE, mode.name());
                prefEditor.commit();
            }
        }

        if ((toast != null) && (toast.length() > 0))
            showToast(toast);
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument. The cancel
     * listener covers back presses and touches outside the dialog, so callers reset their pending
     * state in both.
     */
    private void showConfirmDialog(String confirmation, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(confirmation)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Shows pause and hides play only when the service is playing and its playlist is this one. If
     * another playlist is playing, isPlayingThis is false and play stays visible. The buttons are
     * looked up on first use and cached.
     */
    private void updatePlayControls(final boolean isPlaying) {
        boolean isPlayingThis = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlayingThis)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlayingThis)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True for any non-null uri that differs from lastBadHtml; with lastBadHtml null, every
     * non-null uri passes.
     */
    private boolean hasNewHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * True only when a cache service is set, the uri is non-empty and the path the service gives
     * for that uri exists on disk. CacheSyncTask calls this from its background thread.
     */
    private boolean hasCachedFile(String uri) {
        return (cacheService != null) && (uri != null) && (uri.length() > 0)
            && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * First step when the app may not write system settings. The pending pair is stored so
     * onActivityResult can resume the chain. OK opens the system screen that manages this
     * package's write-settings permission and expects a result under REQUEST_WRITE_SETTINGS; any
     * other outcome drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, final int type) {
        pendingRequestCode = requestCode;
        pendingRequestType = type;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev662530.app754365"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                }
            });
    }

    // Adopts the freshly loaded playlist in the service, carrying over the current track position.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. When the service has no playlist
        // yet, the new one is simply handed over below.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.validate();

                // The index is carried over only when matches reports false. If the service holds
                // some other playlist altogether, the method returns here and the service keeps
                // its own.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    int index = servicePlaylist.getCurrentIndex();

                    // The stored index is trusted only if the item there is the one the service
                    // reports as current. Otherwise the current item is searched for in the new
                    // playlist, first as an item and then by uri. The index stays -1 when nothing
                    // is playing or nothing is found.
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(current.uri);
                        } else
                            index = -1;
                    }

                    // An index outside the new playlist leaves its current position untouched.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // The playback state is copied whichever branch ran, so the new playlist reflects
                // what the service is doing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // The service switches to the new playlist, with startIndex reset to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reuses one Toast, created on first use, and updates its text, so repeated calls change the
     * shown message instead of building a new Toast each time. Empty or null text shows nothing.
     */
    private void showToast(String toastText) {
        if ((toastText != null) && (toastText.length() > 0)) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Recomputes the control colors. customColor -1 means use the text color of the toolbar theme;
     * if that theme attribute resolves to 0, themeColor keeps its earlier value. accentColor
     * starts as themeColor and is replaced by the toolbar theme's secondary text color when that
     * theme exists. Play, pause, previous, next and the time and title texts get themeColor; the
     * shuffle and repeat indicators get accentColor.
     */
    private void applyThemeColor(int customColor) {
        if (customColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
        }
        else
            themeColor = customColor;

        accentColor = themeColor;
        int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(
                ThemeUtils.getThemedContext(this, toolbarThemeId), themeColor);
        }

        ImageView btnView = (ImageView) findViewById(R.id.play);
        if (btnView != null)
            btnView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        btnView = (ImageView) findViewById(R.id.pause);
        if (btnView != null)
            btnView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(themeColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(themeColor);

        btnView = (ImageView) findViewById(R.id.prev);
        if (btnView != null)
            btnView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        btnView = (ImageView) findViewById(R.id.next);
        if (btnView != null)
            btnView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        btnView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (btnView != null)
            btnView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        btnView = (ImageView) findViewById(R.id.indicator_repeat);
        if (btnView != null)
            btnView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(themeColor);
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist is present, the index is
     * valid and the item is not live, and for the ringtone type that the device has telephony. The
     * first failing check shows a long toast. Otherwise SetRingtoneService is started with the
     * item, the playlist folder and the type, and its outcome comes back as a broadcast.
     * ringtoneType must be one of the three RingtoneManager types, because getSoundTypeName throws
     * for anything else.
     */
    private void startSetRingtone(int playlistIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(playlistIndex) ?
                    playlist.getItem(playlistIndex) : null;

                if (item != null) {
                    if (item.type.isLive())
                        Toast.makeText(Audio271964.this,
                            getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                        Toast.makeText(Audio271964.this,
                            R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else {
                        Intent intent = new Intent(Audio271964.this, SetRingtoneService.class);

                        intent.putExtra("com.mivorio.dev662530.app754365.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev662530.app754365.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev662530.app754365.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else
                    Toast.makeText(Audio271964.this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(Audio271964.this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(Audio271964.this,
                getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)),
            Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Makes index current and starts that track in the service. The item comes from the adapter,
     * and without an adapter item nothing is sent. The service receives this playlist with
     * startIndex 0 and auto-play off, then a play intent carrying TRACK_INDEX.
     */
    private void playTrackAt(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());

                playIntent.putExtra("com.mivorio.dev662530.app754365.extra.TRACK_INDEX", index);
                startService(playIntent);

                // Dropping the cached title view makes the next updateSeekBar fetch the
                // now-playing text from the service, because it sets the title only when
                // trackTitleView is null.
                trackTitleView = null;

                // If the service is not bound yet, the bind uses the same intent and
                // onServiceConnected refreshes the seek bar later; otherwise the seek bar is
                // refreshed now.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Return from the system write-settings screen. If the permission is now granted and a
     * ringtone request is pending, the chain continues with the storage step, using the saved code
     * and position. Otherwise the pending pair is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingRequestType != -1))
                    requestStoragePermission(pendingRequestCode, pendingRequestType);
            }
            else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id. Play hands the activity's playlist to the service
     * and asks it to play that playlist's current index, or 0 when there is no playlist. Pause and
     * stop forward their actions only when a service is set.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;

                    playIntent.putExtra("com.mivorio.dev662530.app754365.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev662530.app754365.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
            } else if (viewId == R.id.stop) {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            } else if (viewId == R.id.prev) {
                // Previous and next go to the service only when it is playing this playlist.
                // Otherwise the activity's own cursor moves and the list is redrawn, but no
                // playback starts.
                boolean handled = false;

                if (isPlayingCurrentPlaylist()) {
                    if (audioService != null) {
                        handled = true;
                        startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                    }
                }

                if (!handled) {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(Audio271964.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                boolean handled = false;

                if (isPlayingCurrentPlaylist()) {
                    if (audioService != null) {
                        handled = true;
                        startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                    }
                }

                if (!handled) {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(Audio271964.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The toggle reads the stored mode, not the playlist field, so it follows whatever
                // was last persisted.
                if (loadPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = loadRepeatMode();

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
     * Sets up the controls, the list and the playlist. The controls stub must be inflated before
     * the buttons are looked up, because they live in its layout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio271964_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID leaves the inflated root with the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View controlsLayout = stub.inflate();

            if (controlsLayout == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevFileButton = (ImageButton) findViewById(R.id.prev);
        if (prevFileButton != null)
            prevFileButton.setOnClickListener(this);

        ImageButton nextFileButton = (ImageButton) findViewById(R.id.next);
        if (nextFileButton != null)
            nextFileButton.setOnClickListener(this);

        ImageButton shuffleModeButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleModeButton != null)
            shuffleModeButton.setOnClickListener(this);

        ImageButton repeatModeButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatModeButton != null)
            repeatModeButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoRequested = false;

        // Restores the dialog state, title text and refresh flags after recreation.
        // trackInfoRequested is true when a fetch was in progress or the dialog was showing.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoRequested = pendingItem != null ? true : showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingPlaylistRefresh = false;

        // The playlist source depends on whether the manager service is busy. When it is idle, an
        // expandable playlist is requested from it and shown when PLAYLIST_LOADED arrives; the
        // usual age limit is 24*60*60*1000 = 86,400,000 ms.
        if (!Audio271964_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, TRACK_TYPES_RES_ID, TRACK_FILES_RES_ID);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Load the saved playlist; accept any age while track info is being restored
                loadPlaylist(!showingTrackInfo && !trackInfoRequested ? 24 * 60 * 60 * 1000 : 0);
            } else {
                // A non-expandable playlist is built right here from the four resource arrays,
                // with the stored shuffle and repeat modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.key = CACHE_KEY;

                expander = expander.withTracks(
                    this,
                    TRACK_FILES_RES_ID,
                    TRACK_TITLES_RES_ID,
                    TRACK_DESCRIPTIONS_RES_ID,
                    TRACK_TYPES_RES_ID);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = loadPlaylistMode();
                expander.repeatMode = loadRepeatMode();
                expander.className = getClass().getName();

                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is still loading or expanding, no new request is made. A fresh
            // start recomputes the flags; a recreated activity keeps the restored ones. During
            // expansion showRefreshAction runs before the menu exists, so it only sets
            // startProgressWhenReady for onCreateOptionsMenu.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, TRACK_TYPES_RES_ID, TRACK_FILES_RES_ID);
                needRefreshAction = playlistExpandable;
            }

            if (Audio271964_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null)
            displayRotation = display.getRotation();

        // Runs last, so every control inflated above gets tinted.
        applyThemeColor(-1);
    }

    /**
     * Managed dialogs are created once per id and cached by the framework. Both dialogs are
     * therefore removed with removeDialog when finished, so the next showDialog builds them
     * afresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_GET_TRACK_INFO:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);

                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    // Cancelling the progress dialog cancels the running task with interruption
                    // and forgets the pending item, so no info dialog follows.
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (currentTask != null) {
                                currentTask.cancel(true);
                                currentTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_GET_TRACK_INFO);
                            }
                        }
                    });
                    dialog = progressDialog;
                }
                break;
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView, because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new android.support.v7.app.AlertDialog.Builder(this))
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
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Builds the options menu from its resource and prunes it. Share stays only with shareInMenu,
     * shown as an action with the share icon, and refresh stays only with needRefreshAction. The
     * refresh item is kept in refreshMenuItem for showRefreshAction and hideRefreshAction, and any
     * progress request made before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInMenu) {
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Stops the blinker, cancels any running fetch and drops the service reference; unbinding
     * already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (blinkHandler != null) {
            blinkHandler.stop();
        }

        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingItem = null;
        audioService = null;
    }

    /**
     * Handles the options menu. The repeat items act only when there is a playlist. The shuffle
     * items do not mark themselves handled, so for them the result comes from super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int actionItem = item.getItemId();

        switch (actionItem) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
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
            case R.id.share:
                {
                    // The share text prefers the service's now-playing text, unless it is empty or
                    // equals the no_track string, and adds the uri for remote items. Without a
                    // service track it uses the activity's current item. Failing both, it falls
                    // back to the label resolved from unknownTitleRes.
                    String listeningTo = "";

                    if ((audioService != null) && audioService.hasTrack()) {
                        String nowPlaying = audioService.getNowPlayingText();

                        if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track)))
                            listeningTo = getString(R.string.listening_to, nowPlaying);

                        AudioItem current = audioService.getCurrentItem();
                        if ((current != null) && current.isRemote()) {
                            if (listeningTo.length() > 0)
                                listeningTo += " ";

                            listeningTo += current.uri;
                        }
                    } else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                        listeningTo = getNowPlayingLabel(playlist.getCurrentItem());

                    if (listeningTo.length() == 0)
                        listeningTo = getString(R.string.listening_to,
                            ActivityIdResolver.resolve(this, unknownTitleRes));

                    Intent intent = new Intent(Intent.ACTION_SEND);

                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, listeningTo);

                    startActivity(intent);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
                break;
            // Refresh saves the scroll and playback state, then asks the manager to rebuild the
            // playlist. The progress action stays until the expanded broadcast or an expansion
            // error arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves list scroll and playback state on every pause, so refreshPlaylistView can restore the
     * scroll position later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Called each time a managed dialog is about to show. For the info dialog it fills the views
     * from the trackInfo fields; for the progress dialog it starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Each of the artist, album, year, stream and description sections shows its heading,
            // divider and text only when its field is non-empty, and hides all three otherwise.
            // The title falls back to track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView info = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (info != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                        info.setText(trackInfoTitle);
                    else
                        info.setText(getString(R.string.track_has_no_title));
                }

                View headingLabel = trackInfoView.findViewById(R.id.artist_heading);
                View labelLine = trackInfoView.findViewById(R.id.artist_line);

                info = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (headingLabel != null) headingLabel.setVisibility(View.VISIBLE);
                    if (labelLine != null) labelLine.setVisibility(View.VISIBLE);

                    if (info != null) {
                        info.setText(trackInfoArtist);
                        info.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingLabel != null) headingLabel.setVisibility(View.GONE);
                    if (labelLine != null) labelLine.setVisibility(View.GONE);
                    if (info != null) {
                        info.setVisibility(View.GONE);
                    }
                }

                headingLabel = trackInfoView.findViewById(R.id.album_heading);
                labelLine = trackInfoView.findViewById(R.id.album_line);

                info = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (headingLabel != null) headingLabel.setVisibility(View.VISIBLE);
                    if (labelLine != null) labelLine.setVisibility(View.VISIBLE);

                    if (info != null) {
                        info.setText(trackInfoAlbum);
                        info.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingLabel != null) headingLabel.setVisibility(View.GONE);
                    if (labelLine != null) labelLine.setVisibility(View.GONE);
                    if (info != null) {
                        info.setVisibility(View.GONE);
                    }
                }

                headingLabel = trackInfoView.findViewById(R.id.year_heading);
                labelLine = trackInfoView.findViewById(R.id.year_line);

                info = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (headingLabel != null) headingLabel.setVisibility(View.VISIBLE);
                    if (labelLine != null) labelLine.setVisibility(View.VISIBLE);

                    if (info != null) {
                        info.setText(trackInfoYear);
                        info.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingLabel != null) headingLabel.setVisibility(View.GONE);
                    if (labelLine != null) labelLine.setVisibility(View.GONE);
                    if (info != null) {
                        info.setVisibility(View.GONE);
                    }
                }

                headingLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                labelLine = trackInfoView.findViewById(R.id.shoutcast_line);

                info = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (headingLabel != null) headingLabel.setVisibility(View.VISIBLE);
                    if (labelLine != null) labelLine.setVisibility(View.VISIBLE);

                    if (info != null) {
                        info.setText(trackInfoShoutcast);
                        info.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingLabel != null) headingLabel.setVisibility(View.GONE);
                    if (labelLine != null) labelLine.setVisibility(View.GONE);
                    if (info != null) {
                        info.setVisibility(View.GONE);
                    }
                }

                headingLabel = trackInfoView.findViewById(R.id.description_heading);
                labelLine = trackInfoView.findViewById(R.id.description_line);

                info = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (headingLabel != null) headingLabel.setVisibility(View.VISIBLE);
                    if (labelLine != null) labelLine.setVisibility(View.VISIBLE);

                    if (info != null) {
                        info.setText(trackInfoDescription);
                        info.setVisibility(View.VISIBLE);

                        // The scroll offset is restored only when a description is present. It is
                        // restored through post, so it runs after the new text has been laid out.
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
                    if (headingLabel != null) headingLabel.setVisibility(View.GONE);
                    if (labelLine != null) labelLine.setVisibility(View.GONE);
                    if (info != null) {
                        info.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // Picks the fetch by the kind of item. A live item gets a metadata fetch on its uri,
            // unless hasNewHtml rejects that uri, in which case the dialog shows at once with
            // empty info.
            AudioItem currentItem = pendingItem;

            if (currentItem != null) {
                if (currentItem.type.isLive()) {
                    if (hasNewHtml(currentItem.uri)) {
                        pendingItem = currentItem;
                        Audio271964_MetadataResultListener result = new Audio271964_MetadataResultListener(this, currentItem);
                        MetadataFetchTask task = new MetadataFetchTask(result);

                        currentTask = task;
                        task.execute(currentItem.uri);
                    } else
                        showTrackInfo(currentItem, TrackInfo2.empty());
                } else {
                    // Asset items are read through a file descriptor from the app's assets, with
                    // the playlist folder prefixed when it is set: folder music and uri a.mp3 give
                    // music/a.mp3. All other items are read from their uri by FileMetadataTask.
                    pendingItem = currentItem;

                    Audio271964_TrackInfoListener listener = new Audio271964_TrackInfoListener(this, currentItem);
                    if (currentItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        currentTask = task;

                        try {
                            String fileName = currentItem.uri;

                            if ((playlist != null) && (playlist.folder != null) && !"".equals(playlist.folder))
                                fileName = playlist.folder + "/" + fileName;

                            task.execute(getAssets().openFd(fileName));
                        } catch (IOException e) {
                            e.printStackTrace();

                            currentTask = null;
                            pendingItem = null;
                            if (mainHandler != null)
                                mainHandler.post(new Audio271964_BasicTrackInfoRunnable(this, currentItem));
                        }
                    } else {
                        FileMetadataTask task = new FileMetadataTask(listener);

                        currentTask = task;
                        task.execute(currentItem.uri);
                    }
                }
            } else {
                // Without a pending item, an error runnable is posted instead.
                if (mainHandler != null)
                    mainHandler.post(new Audio271964_TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu items that match the stored shuffle and repeat modes each time the menu
     * is shown, so they reflect changes made from the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeMenu = menu.findItem(R.id.shuffle_mode);
        if (modeMenu != null) {
            SubMenu subMenu = modeMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = loadPlaylistMode();
                MenuItem checkedItem = subMenu.findItem(
                    mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        modeMenu = menu.findItem(R.id.repeat_mode);
        if (modeMenu != null) {
            SubMenu subMenu = modeMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = loadRepeatMode();
                int checkableResId;

                switch (mode) {
                    default:
                    case OFF:
                        checkableResId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkableResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkableResId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(checkableResId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Last step of the storage permission request. The position comes from pendingRequestType,
     * which was set when the request began. An empty grantResults array, as when the request is
     * interrupted, counts as denied. The pending pair is cleared for every request code, including
     * those passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ALARM_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    startSetRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);

                break;
            case REQUEST_NOTIFICATION_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    startSetRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);

                break;
            case REQUEST_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    startSetRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * When an expandable playlist returns from the stopped state, the manager's stored status
     * decides what to reload. EXPANDED re-expands; SAVED reloads with an 86,400,000 ms limit; any
     * other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio271964_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist((long) 24 * 60 * 60 * 1000);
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
     * The keys written here must match those read in onCreate. The dialog's scroll offset is read
     * from its view only while the dialog is showing; otherwise the last stored offset is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Refreshes the play mode, binds to AudioService and registers the three receivers. Each
     * receiver is created only when its field is null, and onStop nulls the field after
     * unregistering, so a start never registers a receiver twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getDefaultPlayMode(this);

        // bind to the audio service unless already bound or a bind is pending
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent playIntent = new Intent("com.mivorio.dev662530.app754365.audio.action.START",
                null, this, AudioService.class);

            // The bind uses a START intent with PLAYER_TYPE 0. BIND_AUTO_CREATE creates the
            // service if it is not already running.
            playIntent.putExtra("com.mivorio.dev662530.app754365.extra.PLAYER_TYPE", 0);

            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Playback broadcasts: state, now-playing text, position, track change and error, all
        // handled by AudioServiceReceiver.
        if (serviceReceiver == null) {
            IntentFilter actionFilter = new IntentFilter("com.mivorio.dev662530.app754365.broadcast.STATE_CHANGED");

            actionFilter.addAction("com.mivorio.dev662530.app754365.broadcast.NOW_PLAYING_TEXT_CHANGED");
            actionFilter.addAction("com.mivorio.dev662530.app754365.broadcast.POSITION_CHANGED");
            actionFilter.addAction("com.mivorio.dev662530.app754365.broadcast.TRACK_CHANGED");
            actionFilter.addAction("com.mivorio.dev662530.app754365.broadcast.ERROR");
            actionFilter.addCategory(Intent.CATEGORY_DEFAULT);

            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null)
                registerReceiver(serviceReceiver, actionFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter actionFilter = new IntentFilter("com.mivorio.dev662530.app754365.SetRingtoneService.RINGTONE_SET");

            actionFilter.addAction("com.mivorio.dev662530.app754365.SetRingtoneService.ERROR");
            actionFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, actionFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter actionFilter = new IntentFilter("com.mivorio.dev662530.app754365.Audio271964.PlaylistManager.broadcast.PLAYLIST_LOADED");

            actionFilter.addAction("com.mivorio.dev662530.app754365.Audio271964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            actionFilter.addAction("com.mivorio.dev662530.app754365.Audio271964.PlaylistManager.broadcast.PLAYLIST_SAVED");
            actionFilter.addAction("com.mivorio.dev662530.app754365.Audio271964.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            actionFilter.addAction("com.mivorio.dev662530.app754365.Audio271964.PlaylistManager.broadcast.ERROR");
            actionFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, actionFilter);
        }

        // If the service is not connected yet, this disables the seek bar; onServiceConnected
        // calls it again once the service connects.
        updateSeekBar();
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding. The cached seek bar and title views are dropped so the next start looks them up
     * again, and refresh progress is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio271964_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A swatch of -1 means none, and then only the text and icon colors are recomputed. Otherwise
     * the controls bar first takes the swatch as its background.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int customColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(customColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    /**
     * Dispatches context menu choices. The item id carries the playlist position and the group id
     * the action, and an id of -1 goes straight to super. Ringtone, notification and alarm go
     * through write settings first and storage second. For example, with position 2 and no
     * write-settings permission, REQUEST_RINGTONE opens the system screen; onActivityResult then
     * calls requestStoragePermission(1, 2), which ends in startSetRingtone(2, TYPE_RINGTONE).
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int position = item.getItemId();

        if (position == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings())
                        requestStoragePermission(REQUEST_RINGTONE, position);
                    else
                        requestWriteSettingsPermission(REQUEST_RINGTONE, position);
                }

                handled = true;
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings())
                        requestStoragePermission(REQUEST_NOTIFICATION_RINGTONE, position);
                    else
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_RINGTONE, position);
                }

                handled = true;
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings())
                        requestStoragePermission(REQUEST_ALARM_RINGTONE, position);
                    else
                        requestWriteSettingsPermission(REQUEST_ALARM_RINGTONE, position);
                }

                handled = true;
                break;
            case 4:
                if (shareAllowed) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            String listeningTo = getNowPlayingLabel(audioItem);

                            if (listeningTo.length() == 0)
                                listeningTo = getString(R.string.listening_to,
                                    ActivityIdResolver.resolve(this, unknownTitleRes));

                            intent = new Intent(Intent.ACTION_SEND);

                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        } else
                            Toast.makeText(Audio271964.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(Audio271964.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (intent != null)
                        startActivity(intent);
                }

                handled = true;
                break;
            // pendingItem is set before showDialog, because onPrepareDialog reads it to start the
            // fetch.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        audioItem.type.isLive();

                        pendingItem = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }

                handled = true;
                break;
            // Downloads only downloadable, non-live items. The cache service is called directly
            // when it is set; otherwise a DOWNLOAD intent is sent. The third download argument and
            // the AUTOPLAY extra carry the same flag: true here and false for group 12.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        if (cacheService != null)
                            cacheService.download(audioItem.uri, false, true);
                        else {
                            Intent intent = new Intent("com.mivorio.dev662530.app754365.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);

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

                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        if (cacheService != null)
                            cacheService.download(audioItem.uri, false, false);
                        else {
                            Intent intent = new Intent("com.mivorio.dev662530.app754365.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.mivorio.dev662530.app754365.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev662530.app754365.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }

                handled = true;
                break;
            // Cancelling a download needs the cache service; without it nothing happens.
            case 13:
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }

                handled = true;
                break;
            case 14:
                handled = true;

                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                handled = true;

                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only on the track the service is currently playing from this same
            // playlist; for any other position nothing is sent.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist()) ?
                        playlist.isCurrentIndex(position) : false;

                    if (isCurrentItem) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                    }
                }

                handled = true;
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist()) ?
                        playlist.isCurrentIndex(position) : false;

                    if (isCurrentItem) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                    }
                }

                handled = true;
                break;
            // Restarts a track's progress. For the current track, the service seeks to 0 and the
            // cached progress is reset. For any other track only the cached progress is reset,
            // which needs the cache service. The list is redrawn only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean handledTrack = false;
                    boolean isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist()) ?
                        playlist.isCurrentIndex(position) : false;

                    if (isCurrentItem) {
                        handledTrack = true;

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(position), 0);
                    }
                    else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            handledTrack = true;
                        }
                    }

                    if (handledTrack) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }

                handled = true;
                break;
            // Deletes the cached file, directly or through a DELETE intent when the cache service
            // is not set.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        if (cacheService != null)
                            cacheService.deleteCachedFile(audioItem.uri);
                        else {
                            Intent intent = new Intent("com.mivorio.dev662530.app754365.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.mivorio.dev662530.app754365.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }

                handled = true;
                break;
        }

        return handled || super.onContextItemSelected(item);
    }

    /**
     * Adds entries whose group ids match the cases in onContextItemSelected and whose item id is
     * the position. An invalid position leaves the menu empty. The ringtone entry also needs
     * telephony, because startSetRingtone refuses ringtones without it.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneAllowed && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationAllowed)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmAllowed)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareAllowed)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onTrackClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio271964_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * True when the service's playlist is the same as this activity's. Transport routing, seek bar
     * enabling and broadcast handling all depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 (M) the write-settings permission is granted at install, so the runtime check
     * applies only from M on.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
            Settings.System.canWrite(this) : true;
    }

    /**
     * Reports telephony when the device has a phone type other than PHONE_TYPE_NONE, and also when
     * no TelephonyManager is returned.
     */
    private boolean hasTelephony() {
        boolean telephony = false;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            telephony = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            telephony = true;
        }

        return telephony;
    }

    /**
     * Lowercases Audio and appends _event, giving audio_event.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it records the
     * request in startProgressWhenReady for onCreateOptionsMenu to apply.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        startProgressWhenReady = false;
    }

    /**
     * Stops the blinking and forces the time visible, because a blink may have left it INVISIBLE.
     */
    private void showCurrentTime() {
        if ((blinkHandler != null) && (currentTimeView != null)) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void blinkCurrentTime() {
        if (blinkHandler != null)
            blinkHandler.start();
    }

    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Unlike the other view helpers, this looks up the seek bar every time. While the service
     * plays this playlist, it enables the bar, sets its range to the duration, shows position and
     * duration (0:00 when either is -1), schedules progressUpdater one second later if playing,
     * installs a listener that seeks on user drags and syncs the play buttons. Otherwise the bar
     * is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else
                    seekBar.setProgress(0);

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this playlist is the one playing;
                        // the time label follows the drag either way.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayControls(audioService.isPlaying());
            } else
                seekBar.setEnabled(false);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        String type;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                type = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                type = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                type = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return type;
    }

    /**
     * Records the text in statusText before showing it, so it can be saved with the instance
     * state.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Each run of the blinker flips the current time between visible and invisible.
     * showCurrentTime stops it and leaves the time visible.
     */
    private boolean blinkOn = false;
    private Blinker blinkHandler = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * On connection, the service reference is taken from the binder, the seek bar is refreshed and
     * the time blinks if playback is paused. An empty or missing service playlist is replaced by
     * this one. If the service holds the same playlist, the activity adopts the service's instance
     * and points the adapter at it. A pending refresh then starts track 0.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                blinkCurrentTime();

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // From here the activity and the service hold one Playlist object, so cursor
                    // moves and mode changes made here are seen by the service.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // A refresh requested before the service connected is carried out now.
                if (pendingPlaylistRefresh) {
                    playTrackAt(0);
                    pendingPlaylistRefresh = false;
                }
            }

            updateShuffleIndicator(loadPlaylistMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Takes the cache service from the binder and asks it for the cache file named by
     * CACHE_FILENAME.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            cacheService.requestCache(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Moves the seek bar and time every second while the service plays. Once isPlaying is false it
     * stops rescheduling itself, and updateSeekBar starts it again later.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * The playlist is handed over through the manager's static setCurrentPlaylist before the SAVE
     * intent is started, so it is in place when the service handles the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev662530.app754365.Audio271964.PlaylistManager.action.SAVE", null,
            this, Audio271964_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", Audio271964_FILENAME);
        Audio271964_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Requests a fresh expansion. A Playlist built from an expander with the key, the stored modes
     * and the class name, but without the withTracks call used in onCreate, is placed in the
     * manager. The intent names the four resource arrays and asks to save after expanding. Refresh
     * progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev662530.app754365.Audio271964.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio271964_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.key = CACHE_KEY;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadPlaylistMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();

        Audio271964_PlaylistManager.setCurrentPlaylist(expander.build());

        // resource arrays the playlist is expanded from
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILES_RES_ID", TRACK_FILES_RES_ID);
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.TITLES_RES_ID", TRACK_TITLES_RES_ID);
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", TRACK_DESCRIPTIONS_RES_ID);
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.TRACK_TYPES_RES_ID", TRACK_TYPES_RES_ID);
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", Audio271964_FILENAME);
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then scrolls to the list
     * index stored by savePlaybackState, or to 0 if none is stored.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio271964));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);

                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            // A pending refresh starts track 0 only when the service is stopped, or paused on
            // another playlist; the flag is cleared either way.
            if (pendingPlaylistRefresh && (playlist != null) && (audioService != null)) {
                boolean isNowPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isNowPlaying))
                    playTrackAt(0);

                pendingPlaylistRefresh = false;
            }
        }
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF. The stored name must be a RepeatMode
     * constant, since valueOf throws IllegalArgumentException otherwise. The playlist and service
     * fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(AudioActivity_PREFS, MODE_PRIVATE);

        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));

        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Same scheme for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences(AudioActivity_PREFS, MODE_PRIVATE);

        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Stores the first completely visible row in the activity's own preferences, using 0 when the
     * layout manager reports -1 because no row is fully visible. With a playlist, it also stores
     * the playback state name and the current index.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor listEditor = prefs.edit();
                if (listEditor != null) {
                    listEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        listEditor.putString("playerState", playlist.playbackState.name());
                        listEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    listEditor.commit();
                }
            }
        }
    }

    /**
     * Dialog ids for showDialog; each maps to one case in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_GET_TRACK_INFO = 3;
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * The shared preferences file that holds PLAYLIST_MODE and REPEAT_MODE. List scroll and
     * playback state go to getPreferences(MODE_PRIVATE) instead.
     */
    private static final String AudioActivity_PREFS = "com.mivorio.dev662530.app754365.AudioActivity";
    /**
     * File name requested from the cache service when it connects.
     */
    private static final String CACHE_FILENAME = "Audio271964_cache.dat";
    /**
     * Key given to every PlaylistExpander built in this class.
     */
    private static final String CACHE_KEY = "Audio271964/playlist_754365_662530_271964";
    private static final String Audio271964_FILENAME = "Audio271964_playlist.json";
    /**
     * Request code for the write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Permission request codes for the three sound types; requestStoragePermission and
     * onRequestPermissionsResult map each one back to its RingtoneManager type.
     */
    private static final int REQUEST_ALARM_RINGTONE = 3;
    private static final int REQUEST_NOTIFICATION_RINGTONE = 2;
    private static final int REQUEST_RINGTONE = 1;

    /**
     * Parallel resource arrays describing the tracks. Playlist.isExpandable reads the types and
     * files, and the expander paths pass all four.
     */
    private static final int TRACK_DESCRIPTIONS_RES_ID = R.array.Audio271964_track_descriptions;
    private static final int TRACK_FILES_RES_ID = R.array.Audio271964_track_files;
    private static final int TRACK_TITLES_RES_ID = R.array.Audio271964_track_titles;
    private static final int TRACK_TYPES_RES_ID = R.array.Audio271964_track_types;

    /**
     * Reconciles cache entries with the playlist off the main thread and reports whether any entry
     * changed. All state is reached through the activity field, which must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio271964 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean updated;

            // Nothing is checked without both a playlist and a cache service.
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean keepFiles = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service plays this playlist, its current item is used; otherwise
                    // each item is compared with AudioItem.empty().
                    boolean same = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem curItem = same ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    updated = false;

                    // The loop checks isCancelled before each item, so the cancel in onStop ends
                    // it early.
                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String key = audioItem.uri;
                            boolean isCurrent = audioItem.isSameTrack(curItem);

                            if (activity.cacheService.contains(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);

                                // clear the downloaded flag unless the file is kept and still present
                                if (cacheItem.downloaded && !(keepFiles && activity.hasCachedFile(key))) {
                                    activity.cacheService.setDownloaded(key, false);
                                    updated = true;
                                }

                                // With auto-download on, a QUEUED item that is downloadable and
                                // not live starts downloading, without counting as an update. A
                                // PLAYING or STREAMING entry that is not the service's current
                                // track is set to STOPPED.
                                CacheItem.CacheState state = cacheItem.state;

                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLive())
                                        activity.cacheService.download(audioItem.uri, false, false);
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if (!same || !isCurrent) {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // mirror the service's state on the current track
                            if (same && isCurrent) {
                                // For example, with the service paused on item 3 of this playlist,
                                // item 3 becomes PAUSED, while any other item still marked PLAYING
                                // becomes STOPPED.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded flags are checked.
                    int count = activity.playlist.size();
                    updated = false;

                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String key = audioItem.uri;

                            if (activity.cacheService.contains(key)
                                && activity.cacheService.getItem(key).downloaded
                                && !(keepFiles && activity.hasCachedFile(key))) {
                                activity.cacheService.setDownloaded(key, false);
                                updated = true;
                            }
                        }
                    }
                }
            } else {
                updated = false;
            }
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws the list only when something changed and the task
         * was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playback broadcasts to the controls, but only while the service's playlist is this
     * activity's; broadcasts for other playlists are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean samePlaylist = isPlayingCurrentPlaylist();

            if (samePlaylist) {
                if ("com.mivorio.dev662530.app754365.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev662530.app754365.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev662530.app754365.extra.PLAYER_TYPE", 0);

                    // The state extra holds a PlaybackState constant name. Preparing shows the
                    // pause button and zeroes the time. Stopped resets the bar and blanks the
                    // title unless it already reads no_track. Playing refreshes the seek bar,
                    // which schedules progressUpdater while the service reports playing. Paused
                    // blinks the time. The list is redrawn after any state change.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayControls(true);
                            showCurrentTime();
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayControls(false);
                            showCurrentTime();
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayControls(true);
                            showCurrentTime();
                            break;
                        case Paused:
                            updatePlayControls(false);
                            blinkCurrentTime();
                            break;
                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.mivorio.dev662530.app754365.broadcast.POSITION_CHANGED".equals(action)) {
                    // Moves the seek bar to the broadcast position, 0 if absent, when the bar is
                    // cached.
                    int seekPosition;

                    if (seekBar != null) {
                        seekPosition = intent.getIntExtra("com.mivorio.dev662530.app754365.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev662530.app754365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes no_track. While the player is stopped and the title is
                    // anything but no_track, new text is blanked: after a Stopped broadcast sets
                    // the title to empty, a later text X still shows as empty.
                    String title = intent.getStringExtra("com.mivorio.dev662530.app754365.extra.NOW_PLAYING_TEXT");

                    if ((title == null) || (title.length() == 0))
                        title = getString(R.string.no_track);
                    else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                        title = "";

                    setTrackTitle(title);
                }
                else if ("com.mivorio.dev662530.app754365.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.mivorio.dev662530.app754365.broadcast.ERROR".equals(action)) {
                    // Error text replaces the title when present.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev662530.app754365.extra.ERROR_MESSAGE");

                    if (errorMessage != null)
                        setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev662530.app754365.Audio271964.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // whether the service should be handed the new playlist
                boolean same = (audioService != null) &&
                    ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                // The stored modes are read before the swap and applied to the incoming playlist,
                // overriding whatever modes it carried. The flag same was computed from the old
                // playlist: it is true when the service has no playlist or holds one that
                // isSamePlaylist matches, and false without a service.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadPlaylistMode();

                // A loaded playlist is synced with the service, shown, reflected in the indicators
                // and saved again. A null result from the manager changes nothing.
                Playlist saved = Audio271964_PlaylistManager.getCurrentPlaylist();
                if (saved != null) {
                    playlist = saved;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(loadPlaylistMode());
                    updateRepeatIndicator(loadRepeatMode());
                    savePlaylist();

                    // setPlaylist runs here whatever path syncWithServicePlaylist took.
                    if (same) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        AudioService.PlaybackState currentState = audioService.getPlaybackState();

                        if (currentState == AudioService.PlaybackState.Paused)
                            blinkCurrentTime();
                    }
                }
            }
            else if ("com.mivorio.dev662530.app754365.Audio271964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist to load, the playlist is expanded instead.
                expandPlaylist();
            }
            else if ("com.mivorio.dev662530.app754365.Audio271964.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // whether the service should be handed the new playlist
                boolean same = (audioService != null) &&
                    ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadPlaylistMode();

                // Same handling as a load, without the extra save, because expandPlaylist already
                // asked for a save after expanding. Refresh progress is hidden in any case.
                Playlist expanded = Audio271964_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(loadPlaylistMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (same) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshAction();
            }
            else if ("com.mivorio.dev662530.app754365.Audio271964.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev662530.app754365.Audio271964.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING changes the UI, by hiding refresh progress; the status
                // extra must be a PlaylistStatus constant name.
                String status = intent.getStringExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.STATUS");

                if (status != null) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev662530.app754365.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev662530.app754365.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
