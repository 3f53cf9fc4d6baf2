/*
 * Shows a track list in a RecyclerView and drives playback through a bound AudioService. Buttons
 * and menus send it play, pause, stop, previous and next actions as intents, and its state comes
 * back through broadcasts. The list is built directly from resource arrays, or, when
 * Playlist.isExpandable says so, loaded, expanded and saved by Audio271983_PlaylistManager; its
 * results arrive as broadcasts that replace the playlist field and reconcile it with the service's
 * list. Shuffle and repeat modes persist in a shared preferences file and are reapplied to each
 * new list. onStart binds the service and registers the three receivers, and onStop undoes both,
 * so broadcast-driven updates happen only between those calls.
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
 * Activity that lists the tracks of a playlist and controls audio playback.
 */
public class Audio271983 extends MivorioActivity
                implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
                PlaylistAdapter.PlaylistContextMenuListener {
    /******************************************************************************************
        Constants
     ******************************************************************************************/
    private static final String CACHE_FILENAME = "Audio271983_cache.dat";

    /******************************************************************************************
        Static fields
     ******************************************************************************************/
    private static boolean ready = true;


    /**
     * One helper instance shared by every instance of this activity, because the field is static;
     * in this class only isParentReachable uses it.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    /******************************************************************************************
        Fields
     ******************************************************************************************/
    private int controlsBackgroundColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view cannot be found. It is
     * saved under "StatusText" and restored in onCreate, and the receivers compare it with the
     * no_track string to decide whether to blank the title.
     */
    private String statusText;

    /**
     * Set in onServiceConnected from the binder's serviceRef and dropped in onDestroy, so it is
     * null before the first connection; nearly every playback path tests it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set and cleared by cacheServiceConnection. When audioCacheService is null, the download and
     * delete context actions fall back to starting AudioCacheService with an intent instead of
     * calling it directly.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * A running cache sync task, cancelled and cleared in onStop so it stops checking items once
     * the activity is no longer started.
     */
    private CacheStateSyncTask cacheSyncTask;

    /**
     * Root of the track info dialog, inflated in onCreateDialog(2); onPrepareDialog looks up the
     * title, section and scroll views under it each time that dialog is shown.
     */
    private View trackInfoView;
    /**
     * The track info fields below are what onPrepareDialog(2) displays. They are saved in
     * onSaveInstanceState and restored in onCreate, so the dialog can be refilled after the
     * activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched: set before showDialog(3), read by onPrepareDialog(3),
     * cleared once a result is shown or the progress dialog is cancelled, and saved under
     * "GettingTrackInfo" while non-null.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Background task fetching track info. The progress dialog's cancel listener and onDestroy
     * cancel it, and showTrackInfo and cancelTrackInfoRequest drop the reference once a result
     * arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a stream URL by hasNewBadHtml and saved under "LastBad7Html"; volatile so a
     * write from another thread is seen by the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the list comes through the playlist manager; then onRestart reloads or re-expands
     * it, and onStop saves it unless a save is already running.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshPlaylistView call starts track 0 and clears
     * the flag; onCreate resets it to false.
     */
    private boolean progressPendingOnRefresh;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, or null when the menu has not been created yet or refresh was
     * removed from it; showRefreshIndicator then defers through startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh indicator request made while refreshMenuItem was null; onCreateOptionsMenu
     * replays it, and it is saved in the instance state so a recreated activity shows the
     * indicator again.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item is kept (true) or removed (false).
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; the dialog's OK button and cancel listener clear
     * it, and onPrepareDialog(2) fills the views only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. onCreate builds it or the playlist manager broadcasts replace
     * it, and onServiceConnected swaps in the service's own instance when isSamePlaylist reports
     * the two as the same list.
     */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheBinding cacheConnectionHolder;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to ActivityIdResolver.resolve when the share text would otherwise be empty.
     */
    int defaultTintColor = -1;
    /**
     * The ringtone request code (1, 2 or 3) and list position kept across the permission dialogs,
     * the system settings screen and the permission result; -1 in either means no request is
     * pending, and every path that ends a request sets both back to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackPosition = -1;
    /**
     * Overwritten in onStart from PodcastPreferences.getDefaultPlayMode.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * One Toast created on first use by showToast; later calls replace its text and show it again.
     */
    private Toast statusToast = null;
    /**
     * Start values only: applyThemeColors overwrites both. Primary tints the play controls and the
     * on states of shuffle and repeat; secondary tints their off states.
     */
    private int primaryTintColor = -536870913;
    private int secondaryTintColor = -536870913;

    /**
     * audioServiceBinding is set before each bindService call so onStart does not issue a second
     * bind while one is outstanding; onStop clears both flags after unbinding.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;

    /**
     * The option flags gate the context menu entries in onCreateTrackContextMenu and the matching
     * handlers in onContextItemSelected; showShareMenu decides whether the share item stays in the
     * options menu.
     */
    private boolean showRingtoneOption = false;
    private boolean showNotificationOption = false;
    private boolean showAlarmOption = false;
    private boolean showShareOption = false;
    private boolean showShareMenu = false;

    /**
     * Toggled by each run of the blinker's runnable and used to pick the next visibility of the
     * current time view.
     */
    private boolean blinkVisible = false;
    /**
     * Created with no looper argument, so it posts to the looper of the thread that constructs the
     * activity, the main thread; dialog changes from task callbacks go through it.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded once in onCreate.
     */
    private int displayRotation = -1;

    /*********************************************************************************************
        AudioService connection
     *********************************************************************************************/
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // The binder is cast to ServiceBinder and the service taken from its serviceRef.
        // audioService must be set before updateSeekBar, which reads it, and before the playlist
        // checks below.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioService =
                    (AudioService)((ServiceBinder)binder).serviceRef.get();
            audioServiceBound = true;
            updateSeekBar();
            // A paused service gets a blinking time display. The blinker is stopped again by the
            // Stopped, Preparing and Playing broadcasts.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // A connection made while the service is paused starts the blinker, matching what
                // the Paused broadcast does in AudioServiceReceiver.
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            // Make sure we are playing the list we are displaying.
            // If we have just created a new list then set it in the service.
            if (playlist != null && audioService != null) {
                // Three cases. If the service has no tracks it is given this screen's list. If
                // isSamePlaylist matches, this screen adopts the service's instance so both share
                // one object, its index and its state, and the adapter is pointed at it. Otherwise
                // neither list changes, so isServicePlayingPlaylist stays false and
                // AudioServiceReceiver ignores the service's broadcasts.
                final Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }

                } // else, use the one the service is playing
                // The pending start is taken here or in refreshPlaylistView, whichever sees the
                // flag first; clearing it stops the other from starting track 0 a second time.
                if (progressPendingOnRefresh) {
                    playTrackAt(0);
                    progressPendingOnRefresh = false;
                }
            }
            // The indicators are drawn from the stored preferences rather than the service,
            // through getShuffleMode and getRepeatMode.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            audioServiceBound = false;
        }
    };

    /*********************************************************************************************
        AudioCacheService connection
     *********************************************************************************************/
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Once bound, the service is asked to load the cache named by CACHE_FILENAME;
            // cacheServiceBound records the connection for the rest of the activity.
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.requestCache(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Disconnection clears the bound flag and drops cacheConnectionHolder;
            // audioCacheService itself keeps its reference.
            cacheServiceBound = false;
            cacheConnectionHolder = null;
        }
    };


    /*********************************************************************************************
        Blinker for the current time view
     *********************************************************************************************/
    private Blinker titleBlinker =
            new Blinker(new Runnable() {
                // Each run flips the current time view between visible and invisible; the Blinker
                // decides how often it runs. With blinkVisible starting false, the first run hides
                // the view and the second shows it.
                @Override
                public final void run() {
                    if (currentTimeView != null) {
                        if (blinkVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkVisible = !blinkVisible ? true : false;
                    }
                }
            });

    /**
     * Builds the "Listening to" text for an item, used by
     * the share menu items.
     *
     * @param item the item to describe
     * @return the "Listening to" text
     */
    private String getNowPlayingText(AudioItem item) {
        // The description is built first and then formatted into R.string.listening_to. A null
        // item, or one with neither title nor URL, yields an empty description inside that text.
        String result;
        if (item != null) {
            result = item.title;
            if (result != null && result.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;

                final boolean haveArtist = artist != null && artist.length() > 0;
                final boolean haveAlbum = album != null && album.length() > 0;
                final boolean haveYear = year != null && year.length() > 0;

                // Only the present details are joined with ", " inside parentheses. For title
                // "Song", artist "A", no album and year "1999" the result is "Song (A, 1999)";
                // with only an album "B" it is "Song (B)".
                if (haveArtist || haveAlbum || haveYear) {
                    result += " (";

                    if (haveArtist) {
                        result += artist;
                        if (haveAlbum) {
                            result += (", " + album);
                        }
                        if (haveYear) {
                            result += (", " + year);
                        }
                    } else if (haveAlbum) {
                        result += album;
                        if (haveYear) {
                            result += (", " + year);
                        }
                    } else if (haveYear) {
                        result += year;
                    }

                    result += ")";
                }
                // The URL is appended after a space only when the item asks for it with isRemote.
                if (item.isRemote()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else {
                // Without a title, the URL alone is used, whether or not the item is remote. An item
                // with neither yields an empty description.
                final String url = item.uri;
                if (url != null && url.length() > 0) {
                    result = item.uri;
                } else {
                    result = "";
                }
            }
        } else {
            result = "";
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * Asks the playlist manager to LOAD the JSON file with a maximum age in milliseconds. The
     * answer comes back as PLAYLIST_LOADED, which installs the list, or PLAYLIST_NOT_LOADED, which
     * falls through to expandPlaylist. onCreate passes 0 when track info state was restored and
     * 86400000 (24 hours) otherwise; onRestart passes 86400000.
     */
    private void loadPlaylist(long maxAgeMsecs) {
        final Intent intent =
                new Intent(
                        "com.mivorio.dev662530.app754365.Audio271983.PlaylistManager.action.LOAD",
                        null, this, Audio271983_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", "Audio271983_playlist.json");
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMsecs);
        startService(intent);
    }

    /**
     * Sets a tone from the item at the given position, asking for the
     * storage permission first if needed.
     *
     * @param type the request code: 1 ringtone, 2 notification, 3 alarm
     * @param position the item position
     */
    private void checkPermissionAndSetTone(int type, int position) {
        // The type and position are stored first because the dialog listeners and
        // onRequestPermissionsResult run after this method returns and read them from the fields.
        pendingRingtoneType = type;
        pendingTrackPosition = position;
        final int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            // With a rationale due, a confirm dialog comes first and only OK requests the
            // permission. The request code is the pending type, 1, 2 or 3, which
            // onRequestPermissionsResult maps back to a RingtoneManager type.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio271983.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel, or any other button, abandons the request.
                                        pendingRingtoneType = -1;
                                        pendingTrackPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackPosition = -1;
                            }
                        }
                );
            } else {
                // Without a rationale the permission is requested at once, using the type as
                // request code for the same mapping.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission already granted: 1, 2 and 3 map to ringtone, notification and alarm, and
            // any other value sets nothing; the pending fields are cleared either way.
            switch (type) {
                case 1:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Returns true when no TelephonyManager is available, so only a device that reports
     * PHONE_TYPE_NONE is treated as lacking telephony; ringtone setting and its menu entry depend
     * on this.
     */
    private boolean hasTelephony() {
        // Look for telephony support
        final TelephonyManager telephonyManager =
                ((TelephonyManager)getSystemService(TELEPHONY_SERVICE));

        return telephonyManager == null ||
               telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener cancelListener) {

        // The same listener serves both buttons, so callers tell OK from Cancel by the which
        // argument; back or outside taps go to the cancel listener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Looks the view up on first use and skips silently if the layout lacks it. currentTimeView
     * and totalTimeView are never cleared in this class, while seekBar and trackTitleView are
     * cleared in onStop.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the title view is missing, so onSaveInstanceState still
        // saves the latest title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void updatePlayPauseButtons(boolean show) {
        // show means playing: the pause button is shown and play hidden. It is forced to false
        // unless the service is playing this screen's list, so another list's playback still shows
        // the play button here.
        show = show && isServicePlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The shuffle mode is applied to this screen's list and to the service's list, and both are
     * reshuffled for SHUFFLE. The service's list is not shuffled again when hasSameOrder reports the
     * same tracks as this screen's list.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        final Playlist currentPlaylist =
                audioService != null ? audioService.getPlaylist() : null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !currentPlaylist.hasSameOrder(playlist))) {
                currentPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        // Stored under PLAYLIST_MODE in the shared file that getShuffleMode reads; commit writes
        // synchronously before the toast.
        final SharedPreferences prefs =
                getSharedPreferences("com.mivorio.dev662530.app754365.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // The options menu passes null, so only the indicator button produces a toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE only changes the tint and keeps the current drawable; SEQUENTIAL and any other mode
     * reset the shuffle drawable and use the secondary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        final ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(primaryTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // Unlike shuffle, repeat reaches the service through its setRepeatMode method, while this
        // screen's list just gets its field set; the mode is then stored under REPEAT_MODE for
        // getRepeatMode.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        final SharedPreferences prefs =
                getSharedPreferences("com.mivorio.dev662530.app754365.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        final ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // OFF and unknown modes use the plain repeat drawable in the secondary tint; ONE_TRACK
            // switches to the repeat-one drawable and ALL_TRACKS keeps the plain one, both in the
            // primary tint.
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateSeekBar() {
        // The seek bar is looked up again on every call. It is enabled only while the service
        // plays this screen's list; otherwise it is disabled and keeps its last progress and
        // listener.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // Update the seek bar
                    seekBar.setMax(audioService.getDuration());
                    // The title is filled from the service only when the title view reference has
                    // been cleared, as onStop and playTrackAt do, so a normal refresh keeps the
                    // broadcast-driven title.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    // A position of -1 from the service means none is known, shown as progress 0
                    // and "0:00"; a duration of -1 likewise shows "0:00" as total time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    position = audioService.getDuration();
                    if (position != -1) {
                        setTotalTimeText(TimeFormatter.format(position));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Start the progress updater
                    if (audioService.isPlaying()) {
                        // Starts the one-second progress loop only while playing; progressUpdater
                        // posts itself again for as long as the service keeps playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each call. It seeks only for user drags, so the
                // setProgress calls from the updater and broadcasts never seek back into the
                // service.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isServicePlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The buttons reflect isPlaying, further filtered by updatePlayPauseButtons to
                // this screen's list.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void showToast(String message) {
        // Null or empty messages are dropped before the shared toast is created or shown.
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * Posted with a one-second delay. Each run copies the service position into the seek bar and
     * time text, then posts itself again only while the service is playing, so the loop ends on
     * pause or stop, or when the service or seek bar reference is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null){
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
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
     * The list index and the adapter position are treated as the same number. The method needs
     * recyclerView, set in onCreate, and does nothing unless both the adapter item and
     * audioService exist.
     */
    private void playTrackAt(int originalIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(originalIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(originalIndex) : null;

        if (item != null && audioService != null) {

            // The service is given this screen's list before the play intent, so the TRACK_INDEX
            // extra refers to this list's positions.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            final Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev662530.app754365.extra.TRACK_INDEX", originalIndex);

            startService(intent);
            // Clearing the title view makes the next updateSeekBar copy the service's now playing
            // text.
            trackTitleView = null;
            // Not bound yet: bind with the same intent and let onServiceConnected refresh the bar.
            // Already bound: refresh now.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        // The request is marked finished at once, and all UI work is posted to the handler so it
        // runs on the main thread whichever thread calls this.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // Null and the instance returned by TrackInfo2.empty(), compared by identity,
                    // both count as no metadata: the title alone is shown and the stream section
                    // stays empty.
                    if (trackInfo != null && !(trackInfo == TrackInfo2.empty())) {
                        final String newline = System.getProperty("line.separator");

                        // A non-empty song title follows the item title after a blank line, for
                        // example "Station" then an empty line then "Song".
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Online status, current and unique listeners, peak, maximum and bitrate
                        // go on separate lines joined with the platform line separator.
                        trackInfoShoutcast =
                                (trackInfo.online != 0 ? getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) +
                                        newline +
                                        getString(R.string.metadata_current_listeners,
                                                trackInfo.currentListeners, trackInfo.uniqueListeners) +
                                        newline +
                                        getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) +
                                        newline +
                                        getString(R.string.metadata_max_listeners, trackInfo.maxListeners) +
                                        newline +
                                        getString(R.string.metadata_bitrate, trackInfo.bitrate);

                    } else { // failed to get metadata
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // This path never fills artist, album or year, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) opens the dialog and onPrepareDialog fills it from the fields
                    // set above.
                    showDialog(2);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    private boolean hasNewBadHtml(String url) {
        // True for any non-null URL other than lastBadHtml; a null URL gives false.
        // onPrepareDialog uses it to decide whether a live stream's metadata is fetched.
        return url != null && !url.equals(lastBadHtml);
    }

    /** The tags arrived: no request is running or pending any more, as showTrackInfo has it. */
    void cancelTrackInfoRequest() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /** The track info dialog opens at its top with the new fields. */
    void resetTrackInfoFields() {
        // A fresh result opens the dialog scrolled to the top.
        trackInfoScrollY = 0;
    }

    /** onPrepareDialog fills the dialog from the fields, so nothing more is prepared here. */
    void prepareTrackInfoDialog() {
    }

    private boolean isFileCached(String url) {
        // False without the cache service or with an empty URL; otherwise the file at the path the
        // cache service gives for the URL must exist.
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getFilePath(url)).exists();
    }

    private static String getEventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Applies the tint colors to the player controls
     */
    private void applyThemeColors(int themeColor) {

        // -1 means no colour was supplied: the primary tint comes from the toolbar theme's text
        // colour, or keeps its previous value when that attribute does not resolve (0). Any other
        // value is used as is.
        if (themeColor == -1) {
            int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (attr != 0) {
                primaryTintColor =
                        ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
            }
        } else {
            primaryTintColor = themeColor;
        }
        // Secondary starts equal to primary and is replaced by the theme's secondary text colour,
        // derived from primary, when the toolbar theme resolves.
        secondaryTintColor = primaryTintColor;
        int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (attr != 0) {
            secondaryTintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, attr),
                    primaryTintColor);
        }

        // Play, pause, previous, next, title and both time views take the primary tint, while
        // shuffle and repeat start in the secondary one; updateShuffleIndicator and
        // updateRepeatIndicator recolour them later for on states.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryTintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryTintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryTintColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryTintColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryTintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryTintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryTintColor);
        }
    }

    private void requestWriteSettingsPermission(int type, int position) {
        // Keeps the request pending while the system write-settings screen is open. The screen is
        // opened for this package with request code 50, and onActivityResult resumes with
        // checkPermissionAndSetTone once writing is allowed.
        pendingRingtoneType = type;
        pendingTrackPosition = position;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                    Intent intent =
                                            new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    intent.setData(Uri.parse("package:com.mivorio.dev662530.app754365"));
                                    startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackPosition = -1;
                    }
                }
        );
    }

    private String getRingtoneTypeName(int type) {
        final String name;
        // Only the three RingtoneManager types are mapped; any other value throws
        // IllegalArgumentException, and every caller here passes one of the three.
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

    private void setRingtoneFromItem(int position, int type) {
        // Checks run in order: external storage mounted, a playlist present, a valid item, not a
        // live stream, then telephony for ringtones. Each failure shows its own long toast and
        // sends nothing.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (!item.type.isLive()) {
                        // Only the ringtone type needs telephony; notification and alarm sounds
                        // are set on any device.
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            // The item, the playlist folder and the type go to SetRingtoneService,
                            // which reports through RINGTONE_SET or ERROR broadcasts to
                            // SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev662530.app754365.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev662530.app754365.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev662530.app754365.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void expandPlaylist() {
        // Sends EXPAND to the playlist manager and shows the refresh indicator. PLAYLIST_EXPANDED,
        // or ERROR with ERROR_EXPANDING, hides it again in PlaylistManagerReceiver.
        Intent intent =
                new Intent("com.mivorio.dev662530.app754365.Audio271983.PlaylistManager.action.EXPAND",
                        null, this.getApplicationContext(), Audio271983_PlaylistManager.class);
        // The new list carries its key, source, the stored shuffle and repeat modes and this class
        // name. It is passed through the static setCurrentPlaylist slot rather than the intent;
        // the receiver reads results back from the same slot with getCurrentPlaylist.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio271983/playlist_754365_662530_271983";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();

        Audio271983_PlaylistManager.setCurrentPlaylist(builder.build());
        // The resource arrays hold files, titles, descriptions and track types;
        // SAVE_AFTER_EXPANDING asks the manager to write the expanded list to the same JSON file
        // loadPlaylist reads.
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio271983_track_files);
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio271983_track_titles);
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio271983_track_descriptions);
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio271983_track_types);
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", "Audio271983_playlist.json");
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshIndicator();
    }

    private void refreshPlaylistView() {
        // The adapter is created once with this activity as context and both listeners; later
        // calls only hand it the current list.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio271983));
            } else {
                final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Restores the scroll position saved as listIndex by savePlaylistState, or 0 when none
            // was saved.
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            if (progressPendingOnRefresh && playlist != null && audioService != null) {
                final boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so track 0 starts when the service is stopped, or when
                // it is paused on a different list; a paused service on the same list is left
                // alone. The flag is cleared in every case.
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrackAt(0);
                }
                progressPendingOnRefresh = false;
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Reads REPEAT_MODE with OFF as the default. Enum.valueOf returns a constant or throws, so
        // the fallbacks to the playlist, the service and then OFF run only when
        // getSharedPreferences returns null.
        Playlist.RepeatMode mode = null;
        final SharedPreferences prefs =
                getSharedPreferences("com.mivorio.dev662530.app754365.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same pattern as getRepeatMode with PLAYLIST_MODE and SEQUENTIAL as the default; the
        // fallbacks run only when getSharedPreferences returns null.
        Playlist.ShuffleMode mode = null;
        final SharedPreferences prefs =
                getSharedPreferences("com.mivorio.dev662530.app754365.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void savePlaylistState() {
        // Saves the first fully visible row, with NO_POSITION (-1) stored as 0, and, with a
        // playlist, its playback state name and current index. These go to the activity's own
        // preferences from getPreferences, not the shared mode file. It is called from onPause and
        // before a refresh expand.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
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

    private boolean isServicePlayingPlaylist() {
        // True only when the service and a playlist exist and isSamePlaylist matches them; it
        // gates AudioServiceReceiver, the seek bar and the prev and next buttons.
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no write-settings permission to check, so true is returned.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) :
                true;
    }

    private void showRefreshIndicator() {
        // With no refresh item yet, the request is stored and replayed by onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshIndicator() {
        // Also drops any deferred request, so a later menu creation does not show the indicator.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void savePlaylist() {
        // Sends SAVE with the file name, after placing the current list in the manager's static
        // slot.
        final Intent intent =
                new Intent("com.mivorio.dev662530.app754365.Audio271983.PlaylistManager.action.SAVE",
                        null, this, Audio271983_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", "Audio271983_playlist.json");
        Audio271983_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Points the service at the given playlist, keeping the service's
     * current item selected when the playlist has been updated.
     */
    private void reconcileServicePlaylist(Playlist currentPlaylist) {
        // Does nothing without a service or a list. When matches reports the service list equal to
        // this screen's list, only the playback state is copied. When the lists differ and
        // isSamePlaylist also fails, the method returns without touching the service. Otherwise
        // the service's current item is located in the new list.
        if (audioService != null && currentPlaylist != null) {
            Playlist servicePlaylist =
                    audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();

                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(currentPlaylist)) {
                        return;
                    }

                    // Find the item the service is playing in the updated playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // If the service list's index is NO_POSITION or no longer holds the service's
                    // current item, the item is looked up in the new list by identity with
                    // indexOf, then by URI. The index is applied only when it is valid there.
                    if (index == RecyclerView.NO_POSITION ||
                            !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = currentPlaylist.indexOf(item);
                            if (index == RecyclerView.NO_POSITION) {
                                index = currentPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = RecyclerView.NO_POSITION;
                        }
                    }
                    if (currentPlaylist.isValidIndex(index)) {
                        currentPlaylist.setCurrentIndex(index);
                    }
                }

                // Now update Playback State
                currentPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Reached when the service has no list, or after reconciling; either way the service
            // now holds the given list and starts from index 0.
            audioService.setPlaylist(currentPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    public final void onTrackClick(int originalIndex) {
        // Negative indexes are ignored; any other index starts that track.
        if (originalIndex >= 0) {
            playTrackAt(originalIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // Each entry's group id names the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6
        // track info) and its item id carries the list index, which onContextItemSelected reads
        // back with getGroupId and getItemId.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        final AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only for a non-null item; a null item gets the generic header
            // and only the option-gated entries.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone additionally needs telephony, matching the check in setRingtoneFromItem.
        if (showRingtoneOption && hasTelephony()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (showNotificationOption) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmOption) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareOption) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio271983_activity_title);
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
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /*********************************************************************************************
        Activity lifecycle methods
    *********************************************************************************************/

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the one requestWriteSettingsPermission uses. If writing is now
        // allowed and both pending values are set, the storage step resumes through
        // checkPermissionAndSetTone; otherwise the request is dropped.
        switch (requestCode) {
            case 50: // returning from the write settings screen
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingTrackPosition != -1) {
                        checkPermissionAndSetTone(pendingRingtoneType, pendingTrackPosition);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackPosition = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            final int viewId = view.getId();
            // Play hands this screen's list to the service and starts it at the list's current
            // index (0 without a list) with PLAYER_TYPE 0; nothing is sent while the service is
            // unbound.
            if (viewId == R.id.play) {
                if (audioService != null) {

                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    final Intent intent =
                            new Intent(audioService.getPlayAction(),
                                    null, this, audioService.getClass());
                    final int position =
                            playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev662530.app754365.extra.TRACK_INDEX", position);
                    intent.putExtra("com.mivorio.dev662530.app754365.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    final Intent intent =
                            new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    final Intent intent =
                            new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service plays this list, previous and next are sent to it. Otherwise
                // only this list's index moves and the rows are redrawn, so playback elsewhere is
                // not touched.
                if (isServicePlayingPlaylist()) {
                    final Intent intent =
                            new Intent(audioService.getPreviousAction(),
                                    null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    final Intent intent =
                            new Intent(audioService.getNextAction(),
                                    null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The button toggles between SEQUENTIAL and SHUFFLE using the stored mode and
                // shows a toast for the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Each tap cycles the stored repeat mode OFF, ONE_TRACK, ALL_TRACKS, then back to
                // OFF, with a toast for each.
                final Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        // The item id is the list position placed there by onCreateTrackContextMenu. Every handled
        // group returns true, even when its option flag is off, so only unknown groups reach
        // super.
        final int position = item.getItemId();
        if (position != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                case 1: // ringtone
                    // Tone setting first needs write-settings access, through the settings screen,
                    // and then storage permission inside checkPermissionAndSetTone.
                    if (showRingtoneOption) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetTone(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    result = true;
                    break;
                case 2: // notification sound
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetTone(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    result = true;
                    break;
                case 3: // alarm sound
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetTone(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    result = true;
                    break;
                case 4: // share
                    if (showShareOption) {
                        Intent intent = null;
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String nowPlaying = getNowPlayingText(audioItem);

                                // Fall back when the text is empty
                                if (nowPlaying.length() == 0) {
                                    nowPlaying =
                                            getString(R.string.listening_to,
                                                    ActivityIdResolver.resolve(this, defaultTintColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(
                                        this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    result = true;
                    break;
                case 6: // track info
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // The item is recorded before showDialog(3) because onPrepareDialog(3)
                            // reads pendingTrackInfoItem to start the fetch.
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    result = true;
                    break;
                case 11: // download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Only downloadable, non-live items are fetched: directly through the
                            // bound cache service, or through a DOWNLOAD intent with FROM_URI and
                            // AUTOPLAY when unbound. Group 11 asks for autoplay and group 12 does
                            // not.
                            if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true);
                                } else {
                                    final Intent intent = new Intent(
                                            "com.mivorio.dev662530.app754365.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev662530.app754365.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev662530.app754365.extra.AUTOPLAY", true);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    result = true;
                    break;
                case 12: // download only
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, false);
                                } else {
                                    final Intent intent = new Intent(
                                            "com.mivorio.dev662530.app754365.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev662530.app754365.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev662530.app754365.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    result = true;
                    break;
                case 13: // cancel download
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    result = true;
                    break;
                case 14:
                case 15: // play
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    result = true;
                    break;
                case 16: // pause
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the service plays this list and the chosen
                        // row is its current track; other rows are ignored.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            final Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    result = true;
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            final Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    result = true;
                    break;
                case 18: { // restart from the beginning
                    // For the service's current track, playback seeks to 0 and any cached progress
                    // is reset. For other rows, only the cached progress is reset, which needs the
                    // cache service. Rows are redrawn only when something changed.
                    boolean force = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            force = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            force = true;
                        }
                    }
                    if (force) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    result = true;
                    break;
                }
                case 19: // delete download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                // Deletes through the bound cache service, or through a DELETE
                                // intent when unbound.
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                final Intent intent = new Intent(
                                        "com.mivorio.dev662530.app754365.AudioCache.action.DELETE", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev662530.app754365.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;
                default:
                    break;
            }
        }
        return result || super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the title of the activity
        setToolbarTitle(R.string.Audio271983_activity_title);

        // Passing View.NO_ID leaves the inflated root's own id in place instead of replacing it. A
        // failed inflation hides the stub.
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // Inflation must come before the button lookups below so the views from the controls
        // layout exist; NO_ID keeps the inflated root's own id, which onToolbarSwatchReady later
        // finds as R.id.music_controls.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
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

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // recyclerView is used unguarded from here on and by playTrackAt and the receivers, so the
        // layout must contain R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set when track info was showing or being fetched
        boolean haveTrackInfo = false;
        // haveTrackInfo becomes true when the dialog was showing or a fetch was pending; it later
        // chooses the playlist load age. The remaining fields restore the dialog text, scroll,
        // title and refresh state.
        if (savedInstanceState != null) {
            // Recover info from the saved instance state
            haveTrackInfo =
                    showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            haveTrackInfo = haveTrackInfo || pendingTrackInfoItem != null;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        progressPendingOnRefresh = false;
        // If no load is already in progress, an expandable list is loaded through the manager
        // (maximum age 0 when track info was restored, otherwise 86400000, 24 hours). A fixed list
        // is built here from the resource arrays with the stored modes and shown at once.
        if (!Audio271983_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio271983_track_types, R.array.Audio271983_track_files);
            if (playlistExpandable) {
                this.needRefreshAction = true;
                final long maxAge =
                        haveTrackInfo ? 0L : 86400000L;
                loadPlaylist(maxAge);
            } else {
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio271983/playlist_754365_662530_271983";
                final Playlist.PlaylistExpander trackBuilder =
                        builder.withTracks(this, R.array.Audio271983_track_files,
                                R.array.Audio271983_track_titles,
                                R.array.Audio271983_track_descriptions,
                                R.array.Audio271983_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.className = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // A load is already running: the flags are computed only on a fresh start, since a
            // restored state already holds them, and the refresh indicator shows while expanding.
            if (savedInstanceState == null) {
                this.needRefreshAction =
                        this.playlistExpandable =
                                Playlist.isExpandable(this, R.array.Audio271983_track_types, R.array.Audio271983_track_files);
            }
            // Show the refresh indicator while expanding
            if (Audio271983_PlaylistManager.isExpanding(this)) {
                showRefreshIndicator();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show the ad
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display's rotation is read once here and stored in displayRotation.
        final WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Apply the color
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch (id) {
            // Dialog 2 shows the track info view; OK and cancel both clear showingTrackInfo so a
            // recreated activity does not reopen it.
            case 2: // track info
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.dialog_ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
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
            case 3: { // getting track info
                // Dialog 3 is an indeterminate progress dialog shown during a fetch. Cancelling it
                // cancels the task, forgets the item and removes the dialog, but only when a task
                // exists.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is either forced into the action bar with its icon or removed entirely.
        if (showShareMenu) {
            final MenuItem item = menu.findItem(R.id.share);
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
        // The refresh item is kept only when needRefreshAction is set, and a deferred indicator
        // request is replayed now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // Unbinding and receivers are handled in onStop. Here the task is cancelled, the blinker
        // stopped and the references dropped, so late callbacks see nulls.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        boolean handled = false;
        switch (itemId) {
            // Refresh saves the scroll position first, then re-expands the list.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String nowPlaying = "";
                // With a service track, the service's text is used unless it is empty or the
                // no_track string, and a remote item's URI is appended after a space. Without one,
                // the playlist's current item is described instead.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                }

                // Fall back when the text is empty
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            ActivityIdResolver.resolve(this, defaultTintColor));
                }

                // Let the user share the 'now playing' message
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent serviceIntent =
                            new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            // The shuffle choices leave handled false, so super.onOptionsItemSelected also runs
            // for them; the repeat choices do nothing without a playlist.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // The scroll position and playback state are saved on every pause, so refreshPlaylistView
        // can restore the row later.
        super.onPause();

        // Update the playlist state before pausing the activity
        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 is filled from the track info fields. Dialog 3 starts the fetch that eventually
        // leads to dialog 2.
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // The artist, album, year, stream and description sections each show heading,
                    // divider and text together when their field is non-empty, and hide all three
                    // otherwise.
                    View v = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    v = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    v = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    v = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    v = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView sv =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                // The saved scroll is applied in a posted runnable, so it runs
                                // after this call returns and the new text can be laid out first.
                                sv.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {

                // Non-live items are read locally: plain files through FileMetadataTask with the
                // URI, assets through AssetInfoTask with an opened descriptor. The listener
                // created here receives either task's result.
                if (!audioItem.type.isLive()) {
                    pendingTrackInfoItem = audioItem;
                    final TrackInfoListener trackInfoTaskListener =
                            new Audio271983_TrackInfoListener(this, audioItem);

                    if (!audioItem.isAsset()) {
                        final FileMetadataTask fileTask = new FileMetadataTask(trackInfoTaskListener);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{audioItem.uri});
                    } else {
                        final AssetInfoTask assetTask = new AssetInfoTask(trackInfoTaskListener);
                        trackInfoTask = assetTask;
                        try {
                            String path = audioItem.uri;
                            final String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder when one is set, for
                            // example folder "music" and URI "a.mp3" open "music/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        String title = "";
                                        String artist = "";
                                        String album = "";
                                        String year = "";
                                        if (audioItem.title != null && !audioItem.title.isEmpty()) {
                                            title = audioItem.title;
                                        }
                                        if (audioItem.artist != null && !audioItem.artist.isEmpty()) {
                                            artist = audioItem.artist;
                                        }
                                        if (audioItem.album != null && !audioItem.album.isEmpty()) {
                                            album = audioItem.album;
                                        }
                                        if (audioItem.year != null && !audioItem.year.isEmpty()) {
                                            year = audioItem.year;
                                        }

                                        trackInfoTitle = title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                        hasNewBadHtml(audioItem.uri);
                                    }
                                });
                            }
                        }
                    }
                } else { // live stream
                    // For live streams, metadata is fetched only when hasNewBadHtml reports the
                    // URL as new; otherwise the dialog opens at once with the empty result, which
                    // shows just the title and description.
                    if (hasNewBadHtml(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;
                        final MetadataFetchTask metadataTask =
                                new MetadataFetchTask(new Audio271983_MetadataResultListener(this, audioItem));
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, TrackInfo2.empty());
                    }
                }
            } else if (handler != null) {
                // No item to fetch: the progress dialog is removed in a posted runnable, which
                // runs after showDialog returns.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The radio item matching the stored shuffle mode is checked each time the menu is
        // prepared.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        SubMenu subMenu;
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                menuItem = subMenu.findItem(
                    getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                            R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // The repeat item defaults to OFF and follows the stored repeat mode.
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                }
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {

        // Codes 1 to 3 come from checkPermissionAndSetTone. On grant, the stored position is used
        // with the type given by the code. Pending values are cleared afterwards in every case,
        // including codes passed on to super.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed. If the manager's status reports EXPANDED the list
        // is expanded again, and if it reports SAVED it is reloaded with a 24 hour maximum age;
        // other statuses do nothing.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio271983_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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
        // Marks that a configuration change retains this instance; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item and dialog fields are saved so onCreate can reopen the progress or info
        // dialog. The scroll offset is read from the view only while the dialog is showing;
        // otherwise the last stored value is still saved by onCreate's default of 0 on restore.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Bind to the audio playback service (starts the service)
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            final Intent recorderIntent =
                    new Intent(
                            "com.mivorio.dev662530.app754365.audio.action.START",
                            null, this, AudioService.class);
            recorderIntent.putExtra("com.mivorio.dev662530.app754365.extra.PLAYER_TYPE", 0);
            bindService(recorderIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // and nulls all three, so every start registers them once.
        if (audioServiceReceiver == null) {
            IntentFilter iFilter =
                    new IntentFilter("com.mivorio.dev662530.app754365.broadcast.STATE_CHANGED");
            iFilter.addAction("com.mivorio.dev662530.app754365.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.mivorio.dev662530.app754365.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.mivorio.dev662530.app754365.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.mivorio.dev662530.app754365.broadcast.ERROR");
            iFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, iFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter iFilter =
                    new IntentFilter("com.mivorio.dev662530.app754365.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.mivorio.dev662530.app754365.SetRingtoneService.ERROR");
            iFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, iFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter iFilter =
                    new IntentFilter("com.mivorio.dev662530.app754365.Audio271983.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.mivorio.dev662530.app754365.Audio271983.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.mivorio.dev662530.app754365.Audio271983.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.mivorio.dev662530.app754365.Audio271983.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.mivorio.dev662530.app754365.Audio271983.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, iFilter);
            }
        }

        // If the service has not connected yet, this leaves the bar disabled, and
        // onServiceConnected calls it again once the service arrives.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The list is saved before unbinding, unless the manager is already saving.
        if (playlistExpandable && !Audio271983_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding clears both flags so the next onStart binds again; the receivers are then
        // unregistered, and the cached title and seek bar references dropped.
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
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
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        // -1 leaves the controls' background unchanged; the foreground colour always goes to
        // applyThemeColors, where -1 also means use the theme.
        if (bgColor != -1) {
            controlsBackgroundColor = bgColor;
            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(fgColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout for this screen.
        setContentView(R.layout.audio_main);
    }

    /**
     * Brings the cache state of the playlist items in line with the
     * cache settings and the service's playback state.
     */
    final class CacheStateSyncTask extends AsyncTask {
        /**
         * The activity whose playlist, services and recyclerView the task reads; every step goes
         * through this reference.
         */
        Audio271983 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Returns whether any cache entry changed. Nothing changes without both a playlist and
            // a bound cache service. Without a playback service, only stale downloaded flags are
            // cleared.
            boolean changed;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheIsEnabled = CacheSettings.isCachingEnabled();
                boolean queueIsEnabled = CacheSettings.isAutoDownloadEnabled();
                // Update current cache status if a playlist song is playing or paused
                if (activity.audioService != null) {
                    boolean playlistMatches = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in for the
                    // current item, so no row is treated as the current track.
                    final AudioItem currentAudioItem =
                            playlistMatches ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Update cache state for the playlist
                    final int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count; ++i) {
                        // Cancellation is checked before each item, so a cancel from onStop stops
                        // the loop between items.
                        if (this.isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            boolean isCurrentAudioItem = item.isSameTrack(currentAudioItem);

                            // Get the cache item, if any
                            if (activity.audioCacheService.contains(filename)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(filename);

                                // Clear the downloaded state when the cached file is not usable
                                if (cacheItem.downloaded &&
                                        !(cacheIsEnabled && activity.isFileCached(filename))) {
                                    activity.audioCacheService.setDownloaded(filename, false);
                                    changed = true;
                                }

                                // Post a download for a queued item if queue is enabled
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto download on, queued items are downloaded (not live,
                                // downloadable only); otherwise rows still marked PLAYING or
                                // STREAMING that are not the service's current track are set to
                                // STOPPED.
                                if (queueIsEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.audioCacheService.download(
                                                item.uri, false, false);
                                    }
                                } else {
                                    // A playing or streaming item that is not the
                                    // service's current item is shown as stopped.
                                    if ((state == CacheItem.CacheState.PLAYING ||
                                            state == CacheItem.CacheState.STREAMING) &&
                                            !(playlistMatches && isCurrentAudioItem)) {
                                        activity.audioCacheService.setStatus(
                                                filename, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // Update state of the current audio item
                            if (playlistMatches && isCurrentAudioItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(
                                                filename, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(
                                                filename, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(
                                            filename, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    final int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count; ++i) {
                        if (this.isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;

                            // Clear the downloaded state when the cached file is not usable
                            if (activity.audioCacheService.contains(filename)
                                    && activity.audioCacheService.getItem(filename).downloaded
                                    && !(cacheIsEnabled && activity.isFileCached(filename))) {
                                activity.audioCacheService.setDownloaded(filename, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Rows are redrawn only when something changed and the task was not cancelled.
            Boolean changed = (Boolean) result;
            if (!this.isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /*********************************************************************************************
        Audio service broadcast receiver
     *********************************************************************************************/
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored unless the service plays this screen's list, so another
            // list's playback never updates these controls.
            String action = intent.getAction();

            // If we're not playing the same playlist all updates are ignored
            if (!isServicePlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev662530.app754365.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.mivorio.dev662530.app754365.extra.STATE");
                intent.getIntExtra("com.mivorio.dev662530.app754365.extra.PLAYER_TYPE", 0);
                // Stopped, Preparing and Playing stop the blinker and show the time view again;
                // Paused starts it. Stopped and Preparing reset the bar and time to zero, while
                // Playing refreshes everything through updateSeekBar.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null){
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            if (currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // On stop, the title is blanked unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null) {
                            if (currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null) {
                            if (currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so their per-track state follows the
                // service.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev662530.app754365.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position =
                            intent.getIntExtra("com.mivorio.dev662530.app754365.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev662530.app754365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying =
                        intent.getStringExtra("com.mivorio.dev662530.app754365.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. When the service is stopped and the
                // title is not no_track, it is blanked instead, keeping it consistent with the
                // Stopped handling above.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev662530.app754365.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev662530.app754365.broadcast.ERROR".equals(action)) {
                // Error messages replace the track title; a missing message leaves it unchanged.
                String message =
                        intent.getStringExtra("com.mivorio.dev662530.app754365.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /*********************************************************************************************
        Ringtone set broadcast receiver
     *********************************************************************************************/
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Both SetRingtoneService outcomes are received and neither leads to any action.
            if ("com.mivorio.dev662530.app754365.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev662530.app754365.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do
            }
        }
    }

    /**
     * Handles playlist manager results. LOADED and EXPANDED install the list from the manager's
     * static slot with the stored modes; NOT_LOADED expands instead; an ERROR with ERROR_EXPANDING
     * hides the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev662530.app754365.Audio271983.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist currentPlaylist;
                // Measured before the swap, against the old list: true when the service has no
                // list or isSamePlaylist matches; false without a service. Only then is the new
                // list handed to the service below.
                boolean playlistMatches = audioService != null ?
                        audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist) : false;
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                currentPlaylist = Audio271983_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {

                    // The new list takes the stored modes, is reconciled with the service and
                    // shown; loaded lists are saved again, then the bar and blinker are refreshed
                    // for a paused service.
                    playlist = currentPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    reconcileServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null &&
                            isServicePlayingPlaylist()) {
                        if (audioService.getPlaybackState() ==
                                AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev662530.app754365.Audio271983.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev662530.app754365.Audio271983.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same as the loaded case, but nothing is saved here and the refresh indicator is
                // always hidden, even when the slot holds no list.
                Playlist currentPlaylist;
                boolean playlistMatches = audioService != null ?
                        audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist) : false;
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                currentPlaylist = Audio271983_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    reconcileServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshIndicator();
            } else if ("com.mivorio.dev662530.app754365.Audio271983.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev662530.app754365.Audio271983.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local hides the statusText field; it carries the manager's status name,
                // which PlaylistStatus.valueOf turns back into a constant.
                String statusText = intent.getStringExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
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

    /**
     * Defines onReceive with an empty body; nothing in this class registers it.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

}
