/*
 * Shows one audio playlist in a RecyclerView and drives playback through a bound AudioService,
 * with a row of transport buttons, a seek bar and shuffle and repeat indicators. The playlist
 * comes from one of two places. A fixed list is built in onCreate from resource arrays. An
 * expandable list is loaded or expanded by Audio271967_PlaylistManager and comes back through
 * PlaylistManagerReceiver, which hands it to the service via applyPlaylist. The service reports
 * state, position, title and errors by broadcast to AudioServiceReceiver, which updates the
 * controls only while the service is playing this playlist. onStart binds the service and
 * registers the receivers, and onStop undoes both; shuffle and repeat modes are kept in shared
 * preferences so they outlive the activity.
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

public class Audio271967 extends MivorioActivity
        implements View.OnClickListener,
            PlaylistAdapter.OnTrackClickListener,
            PlaylistAdapter.PlaylistContextMenuListener {
    /**
     * Key given to every PlaylistExpander built here, both in expandPlaylist and in onCreate's
     * fixed-list path, so a loaded, expanded or fixed list all carry the same key.
     */
    private static final String PLAYLIST_KEY = "Audio271967/playlist_754365_662530_271967";

    /**
     * Static, so one helper is shared by every instance of this activity; it is only consulted by
     * isParentReachable.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    // Not directly bound to the service
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the track info dialog's ScrollView. onSaveInstanceState captures
     * it, onPrepareDialog applies it after layout, and showTrackInfo and refreshTrackInfoViews
     * reset it to 0 so new info opens at the top.
     */
    int trackInfoScrollY;
    /**
     * The title, album, artist, year, stream-status and description strings shown by the track
     * info dialog. setTrackInfoText fills them, onPrepareDialog(2) reads them, and they survive
     * recreation through the saved-state bundle. A null or empty field hides that section's
     * heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is non-null from the moment a fetch is requested
     * until the fetch ends or is cancelled. It is saved as "GettingTrackInfo", so onCreate can
     * tell that a fetch was cut off by recreation.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch started by onPrepareDialog(3); it is cancelled when the progress dialog is
     * cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewTrackInfo compares a URL against this value. A live item whose URL equals it skips the
     * metadata fetch and shows empty info instead. Volatile, so a write on any thread is seen by
     * later reads.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private Playlist playlist;
    private AudioCacheService cacheService;
    private CacheBinding cacheState;
    private boolean cacheServiceBound;
    /**
     * Background pass that reconciles cache entries with the playlist and the player; onStop
     * cancels it and clears the field.
     */
    private CacheStatusTask cacheStatusTask;
    private SeekBar seekBar;
    private Toast toast;
    /**
     * Tint for the transport controls and time labels. The starting literal is replaced when
     * applyColorScheme runs, which onCreate does with -1.
     */
    private int accentColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off; applyColorScheme derives
     * it from the accent colour.
     */
    private int inactiveColor = -536870913;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Refreshed in onStart from PodcastPreferences.getDefaultPlayMode.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    /**
     * serviceBound is true only between onServiceConnected and onStop or a disconnect.
     * serviceBinding is true from the moment bindService is issued, so onStart does not bind a
     * second time while a connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Whether this playlist is filled asynchronously. It decides whether onRestart reloads or
     * re-expands, whether onStop saves, and it is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshList starts track 0 and then clears the
     * flag, so the automatic start happens at most once.
     */
    private boolean refreshOnConnect;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retaining;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Feature switches for the context menu. Each one gates both adding its entry in
     * onCreateTrackContextMenu and acting on it in onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareVisible = false;
    /**
     * refreshNeeded decides whether the refresh action stays in the options menu. refreshSpinning
     * records a requested spin that could not be shown yet because the menu item did not exist;
     * onCreateOptionsMenu replays it.
     */
    private boolean refreshNeeded;
    private boolean refreshSpinning;
    /**
     * Flipped by every blinker tick; it decides whether the next tick shows or hides the current
     * time.
     */
    private boolean blinkOn = false;
    /**
     * Created with no Looper argument on the thread that builds the activity, so posted runnables
     * run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * While playback is paused, each tick alternates the current-time label between visible and
     * invisible. For example, with blinkOn false the tick hides the label and sets blinkOn true,
     * so the next tick shows it again. stopBlink halts the ticks and leaves the label visible.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Seek bar refresher that reschedules itself every 1000 ms only while the service reports
     * isPlaying, so the chain ends by itself on pause or stop. A position of -1 means the service
     * has none; the bar is given -1 and the label shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * Stays at -1 unless changed; it is passed to ActivityIdResolver.resolve to build the fallback
     * share text when no track label is available.
     */
    int listeningSource = -1;
    private int toolbarColor;
    /**
     * Screen rotation read from the default display in onCreate; it stays -1 if no display is
     * returned.
     */
    private int rotation = -1;
    /**
     * The pending "set as sound" request. The code is 1, 2 or 3 for ringtone, notification or
     * alarm, and the index is the playlist position; -1 in both means nothing is pending. Every
     * exit path of the permission and settings flow resets both to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestIndex = -1;
    /**
     * The last text given to setTitleText. It is saved across recreation and compared against the
     * no_track string when playback stops.
     */
    private String statusText;
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Takes the service from the ServiceBinder and then reconciles playlists. If the service
        // has none, it gets this activity's list with autoplay off. If the service already holds
        // an equivalent list, the activity adopts the service's instance, so both share one
        // current index and state, and the adapter is pointed at it. Otherwise the service's
        // playlist is left alone.
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService)serviceBinder.serviceRef.get();
            serviceBound = true;

            updateSeekBar();
            // A service that is already paused when the activity connects gets the blinking time
            // label right away, without waiting for a state broadcast.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // An empty service playlist is treated like a missing one, so a list of size 0 is
                // replaced too.
                if (p == null || p.size() == 0) {
                    // The service doesn't yet have a playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(p)) {
                    // Don't want to replace playlist with one that's similar
                    playlist = p;

                    // Don't want to interrupt the current track
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
                    if (a != null) {
                        a.setPlaylist(p);
                    }
                }

                // A pending automatic start waits for the connection, because playTrackAt does
                // nothing without a service; clearing the flag afterwards keeps it from firing on
                // later reconnects.
                if (refreshOnConnect) {
                    playTrackAt(0);
                    refreshOnConnect = false;
                }
            }

            // The indicators are repainted from the stored preferences, not from the service, so
            // they match what the menus will show.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag is cleared here; audioService still holds the last instance until
        // onDestroy sets it to null.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            serviceBound = false;
        }
    };

    /**
     * True when the device reports any phone type other than NONE. A missing TelephonyManager also
     * counts as a phone. The ringtone menu entry and the ringtone path in applyTrackAs depend on
     * this.
     */
    private boolean isCellularPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before API 23 (M) there is no runtime write-settings grant, so the result is always true
     * there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Without a menu item yet (before onCreateOptionsMenu), the request is parked in
     * refreshSpinning and replayed once the refresh item exists. With the item present, the action
     * view is expanded and the parked flag is cleared.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the refresh action view if the item exists, and always drops any parked spin
     * request.
     */
    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshSpinning = false;
    }

    // Stops blinking the current time and leaves it visible
    private void stopBlink() {
        // Before the time label has been looked up the call does nothing, so the blinker keeps
        // running in that case.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * The seek bar is looked up again when needed because onStop sets the field to null.
     */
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
     * Both buttons share one click listener, which tells them apart by the which argument. The
     * cancel listener covers dismissal by back press or an outside touch, which fires no button
     * click.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Used when the system write-settings grant is missing. It records the pending request, then
     * offers to open the system screen. The answer arrives in onActivityResult with request code
     * 50, which resumes through requestWriteAndApply.
     */
    private void requestWriteSettings(int ringtoneType, int position) {
        permissionRequestCode = ringtoneType;
        permissionRequestIndex = position;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(
                message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the system screen open on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev662530.app754365"));
                                // 50 is the request code that onActivityResult checks for.
                                startActivityForResult(intent, 50);

                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionRequestIndex = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionRequestIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestIndex = -1;
                    }
                }
        );
    }

    /**
     * ringtoneType here is the activity's own code 1, 2 or 3, not a RingtoneManager constant; it
     * doubles as the runtime-permission request code, so onRequestPermissionsResult can map the
     * answer back. With storage permission granted, the sound is applied at once and the pending
     * request is cleared. Otherwise a rationale dialog or a direct permission request follows, and
     * the pending fields stay set until the answer arrives.
     */
    private void requestWriteAndApply(final int ringtoneType, final int position) {
        permissionRequestCode = ringtoneType;
        permissionRequestIndex = position;

        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(
                        message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from the field at click time,
                                        // which still equals ringtoneType because the field is
                                        // only reset on the other buttons or on cancel.
                                        ActivityCompat.requestPermissions(Audio271967.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);

                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        permissionRequestIndex = -1;
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        permissionRequestIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionRequestIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Codes 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Any other
            // code applies nothing, but the pending request is still cleared below.
            switch (ringtoneType) {
                case 1:
                    applyTrackAs(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    applyTrackAs(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    applyTrackAs(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            permissionRequestCode = -1;
            permissionRequestIndex = -1;
        }
    }

    /**
     * Builds "title (artist, album, year)" and keeps only the parts that are present, then adds
     * the URI for remote items. For example, title "Song", artist "A" and year "1999" with no
     * album give "Song (A, 1999)", and album alone gives "Song (Album)". Without a title the URI
     * alone is used, or an empty label for a null item. The result is always passed through the
     * listening_to format string.
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                label = item.title;
                if (hasArtist || hasAlbum || hasYear) {
                    label += " (";

                    if (hasArtist) {
                        label += artist;

                        if (hasAlbum) {
                            label += ", " + album;
                        }

                        if (hasYear) {
                            label += ", " + year;
                        }
                    } else if (hasAlbum) {
                        label += album;

                        if (hasYear) {
                            label += ", " + year;
                        }
                    } else if (hasYear) {
                        label += year;
                    }

                    label += ")";
                }

                // Remote items get their URI after a space so the shared text carries a link to
                // the stream.
                if (item.isRemote()) {
                    if (label.length() > 0) {
                        label += " ";
                    }

                    label += item.uri;
                }
            } else {
                // i.e. there's no title, so just use the URL
                label = "";
                if (item.uri != null && item.uri.length() > 0) {
                    label = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, label);
    }

    /**
     * False when the cache service is not bound or the URI is null or empty; otherwise it checks
     * for the file at the path the cache service maps the URI to.
     */
    private boolean cachedFileExists(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * A null URL is never new. Any other URL is new unless it equals lastBadHtml, so a null
     * lastBadHtml makes every non-null URL new.
     */
    private boolean isNewTrackInfo(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service without losing its place. A
     * service with no playlist just receives the new one. If the service's list is not the
     * activity's current list, it is only replaced by an equivalent list, and the new list
     * inherits the playing position and the playback state.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.validate();

                // If the service isn't using the current playlist, only replace its playlist
                // if it's the same as the one that was just loaded.
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service list's own index is trusted only if its item is the one the
                    // service is actually on. For example, if index 3 holds X but the service is
                    // on Y, and Y sits at 5 in the new list, the new list's index becomes 5. If Y
                    // cannot be found by item or by URI, the index becomes -1 and is not applied.
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The playback state is copied even when the lists match, so the new instance
                // reports the same state as the one it replaces.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * ringtoneType here is a RingtoneManager constant, and getTypeName throws
     * IllegalArgumentException for anything else on the message paths. Storage must be mounted,
     * the index valid and the item not a live stream; a ringtone also needs a phone. The work is
     * then done by SetRingtoneService, which gets the item, the playlist folder and the type as
     * extras.
     */
    private void applyTrackAs(int index, int ringtoneType) {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getTypeName(ringtoneType)),
                                Toast.LENGTH_LONG
                        ).show();
                    } else if (!isCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                        ).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev662530.app754365.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev662530.app754365.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev662530.app754365.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Clears the fetch fields at once, so a new request can start, then does all dialog work on
     * the UI thread through the handler. removeDialog discards the managed progress dialog rather
     * than hiding it, so the next showDialog(3) creates a fresh one.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    setTrackInfoText(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /** The tag fetch is over: the next track info request starts afresh. */
    void prepareTrackInfoDialog() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** The track info dialog opens at its top with the new fields. */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * With real info (not null and not the TrackInfo2.empty() instance, compared by reference),
     * the title gets two line breaks and the song title added. For example, "Radio" and "Tune"
     * become "Radio", a blank line, then "Tune". The stream block lists online status, listeners
     * and bitrate, and online != 0 selects the online text. Artist, album and year are always
     * blanked, so those sections stay hidden.
     */
    private void setTrackInfoText(AudioItem item, TrackInfo2 info) {
        if (info != null && info != TrackInfo2.empty()) {
            String nl = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + nl + nl + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            trackInfoShoutcast = (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                    + nl + getString(R.string.metadata_current_listeners,
                    info.currentListeners,
                    info.uniqueListeners)
                    + nl + getString(R.string.metadata_peak_listeners,
                    info.peakListeners)
                    + nl + getString(R.string.metadata_max_listeners,
                    info.maxListeners)
                    + nl + getString(R.string.metadata_bitrate,
                    info.bitrate);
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
     * SHUFFLE only changes the tint to the accent and keeps the current drawable; every other mode
     * resets the drawable and uses the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the activity's list and reshuffles it for SHUFFLE. The service's list gets
     * the same mode, but is only shuffled again if its order differs from the activity's list or
     * the activity has none. This keeps a shared instance from being shuffled twice. The mode is
     * then shown, stored under "PLAYLIST_MODE" and announced when a message is given; the menu
     * paths pass null and so show no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !p.hasSameOrder(playlist)) {
                    p.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Also save the setting so we can restore it later, if needed
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev662530.app754365.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // commit writes synchronously, so getShuffleMode called right after reads the new
                // value.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS use the plain repeat
     * drawable and differ only in tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatOne = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatOne != null) {
            switch (repeatMode) {
                case OFF:
                    repeatOne.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatOne.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatOne.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatOne.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatOne.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatOne.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatOne.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatOne.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatOne.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The order is: the service first, so playback honours the mode at once, then the local list,
     * the indicator, the "REPEAT_MODE" preference and an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Also save the setting so we can restore it later, if needed
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev662530.app754365.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The pause button shows only while the service is playing this activity's playlist; otherwise
     * the play button shows. When both buttons exist, exactly one of them is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();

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
     * -1 means the accent is taken from the toolbar theme's text colour; any other value is used
     * as the accent directly. If colorScheme is -1 and the theme attribute is missing, the accent
     * keeps its previous value. The inactive tint starts as the accent and is replaced by the
     * theme's secondary text colour when the theme attribute resolves.
     */
    private void applyColorScheme(int colorScheme) {
        if (colorScheme == -1) {
            int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
            }
        } else {
            this.accentColor = colorScheme;
        }

        this.inactiveColor = this.accentColor;
        int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeAttr), this.accentColor);
        }

        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(this.accentColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(this.accentColor);
        }

        v = (ImageView) findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(this.accentColor);
        }
    }

    /**
     * The label is looked up lazily and kept, so each call after the first does no view search.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Moves the list's cursor first, then takes the item from the adapter, so nothing plays before
     * refreshList has attached one. The service gets this playlist with autoplay off and a play
     * intent carrying TRACK_INDEX. Clearing titleView makes the next updateSeekBar reload the
     * now-playing title. If the connection was lost, it binds again; otherwise the seek bar is
     * synced now.
     */
    private void playTrackAt(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this,
                    audioService.getClass());
            playIntent.putExtra("com.mivorio.dev662530.app754365.extra.TRACK_INDEX", index);
            startService(playIntent);

            titleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Records the text in statusText before showing it, so the text survives recreation and the
     * Stopped handling can compare against it.
     */
    private void setTitleText(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The bar stays disabled until the service exists and is playing this activity's playlist.
     * When it does, max, progress, both time labels and the play/pause buttons come from the
     * service. The one-second refresher is posted only while playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                // Disable seekbar until the service is started and media is preparing
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is fetched only when the cached label is null, which playTrackAt
                    // and onStop arrange on purpose.
                    if (titleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // This starts a new Runnable to update progress.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int pos, boolean fromUser) {
                        // Only user drags act. The service is seeked only when it plays this list,
                        // but the time label follows the thumb in either case.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(pos);
                            }

                            setCurrentTimeText(TimeFormatter.format(pos));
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
            }
        }
    }

    /**
     * Reuses one Toast instance and updates its text; null or empty messages are ignored.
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
     * Returns "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Seeds the manager with an expander that carries only the key, the stored modes and this
     * class's name. The resource array IDs and the save-after-expanding flag travel in the EXPAND
     * intent. The spinner started here stops on PLAYLIST_EXPANDED or on an ERROR broadcast with
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev662530.app754365.Audio271967.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Audio271967_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = PLAYLIST_KEY;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();

        Audio271967_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILES_RES_ID", R.array.Audio271967_track_files);
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio271967_track_titles);
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio271967_track_descriptions);
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio271967_track_types);
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", "Audio271967_playlist.json");
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Asks the manager to read the saved JSON playlist no older than maxAgeMillis. The answer
     * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver expand
     * instead.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev662530.app754365.Audio271967.PlaylistManager.action.LOAD", null,
                this,
                Audio271967_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", "Audio271967_playlist.json");
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist is handed over through the manager's static setter, not the intent, and is set
     * before the SAVE request starts.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev662530.app754365.Audio271967.PlaylistManager.action.SAVE", null, this,
                Audio271967_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", "Audio271967_playlist.json");
        Audio271967_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * "listIndex" that savePlaybackState stored in this activity's preferences (0 if none). A
     * pending automatic start plays track 0 only if the service is stopped, or paused on another
     * list; the flag is cleared either way.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio271967
                );
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                // Scroll to the list's previous position, if available.
                int listIndex = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (refreshOnConnect && playlist != null && audioService != null) {
                boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {
                    // If the audioService is stopped, or paused on a different playlist,
                    // start playing this list from the beginning.
                    playTrackAt(0);
                }

                refreshOnConnect = false;
            }
        }
    }

    /**
     * The stored "REPEAT_MODE" wins, and OFF is the default when nothing is stored; Enum.valueOf
     * throws IllegalArgumentException for a stored name that is not a constant. The playlist, then
     * the service, then OFF are consulted only when no preferences object comes back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev662530.app754365.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Same lookup as getRepeatMode, using "PLAYLIST_MODE" with SEQUENTIAL as the default and the
     * same fallback order.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev662530.app754365.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            mode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    /**
     * Stores the first fully visible row, with -1 (no such row) turned into 0. When a playlist
     * exists, it also stores its playback state name and current index. It is called from onPause
     * and before a refresh.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * True only when the service exists, this activity has a playlist, and the service's list is
     * equivalent to it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Every broadcast is ignored unless the service is playing this activity's playlist. The state
     * name travels as a string and is turned back into a PlaybackState. After a state change the
     * adapter is notified so the rows can redraw.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev662530.app754365.broadcast.STATE_CHANGED".equals(action)) {
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(
                            intent.getStringExtra("com.mivorio.dev662530.app754365.extra.STATE"));
                    intent.getIntExtra("com.mivorio.dev662530.app754365.extra.PLAYER_TYPE", 0);
                    switch (state) {
                        // Preparing shows the pause button early and zeroes progress, so the
                        // controls react before the track has a duration.
                        case Preparing:
                            if (audioService != null) {
                                setTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;
                        // On stop the title is blanked, unless it already shows the no_track text,
                        // which is kept.
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlink();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                            break;
                        case Playing:
                            // Playing resyncs the whole seek bar, which also restarts the
                            // one-second refresher.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlink();

                            break;
                        // Paused starts the blinking time; the refresher has already stopped
                        // itself because isPlaying is false.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlink();

                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.mivorio.dev662530.app754365.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int pos = intent.getIntExtra("com.mivorio.dev662530.app754365.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);

                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                } else if ("com.mivorio.dev662530.app754365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty title becomes the no_track text. A non-empty title that arrives
                    // while the service is stopped is blanked, unless the label already shows
                    // no_track.
                    String title = intent.getStringExtra("com.mivorio.dev662530.app754365.extra.NOW_PLAYING_TEXT");
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                    setTitleText(title);
                } else if ("com.mivorio.dev662530.app754365.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev662530.app754365.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev662530.app754365.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTitleText(message);
                    }
                }
            }
        }
    }

    /**
     * Runs off the UI thread and reads everything through its activity field, which must be set
     * before execute. It clears "downloaded" marks whose files are gone or unmanaged, and starts
     * queued downloads when auto-download is on. It also moves the current track's entry to
     * STREAMING, PLAYING or PAUSED, and the result tells onPostExecute whether any entry changed.
     */
    final class CacheStatusTask extends AsyncTask {
        Audio271967 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updatedStatus = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean autoManageFiles = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another list is playing, the empty item stands in for the current one,
                    // so no row in this list counts as current.
                    AudioItem currentItem = playingCurrentPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // Cancellation is checked before each item, so onStop's cancel stops the
                        // loop at the next item.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);

                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // The mark is kept only if caching is enabled and the file exists.
                                // For example, downloaded true with caching disabled is cleared
                                // even if the file is still there.
                                if (cacheItem.downloaded && !(autoManageFiles && activity.cachedFileExists(uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    updatedStatus = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // A QUEUED entry starts downloading only if auto-download is on,
                                // and never for live streams.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // A leftover PLAYING or STREAMING state on any row that is not
                                    // the current track of this list drops to STOPPED.
                                    if (!playingCurrentPlaylist || !isCurrentItem) {
                                        // Current playlist isn't playing or a previous track is still in the PLAYING state
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        updatedStatus = true;
                                    }
                                }
                            }

                            // The current track's state is written even when it has no cache entry
                            // yet.
                            if (playingCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        updatedStatus = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        updatedStatus = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updatedStatus = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded marks are reconciled; play states are
                    // left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded && !(autoManageFiles && activity.cachedFileExists(uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    updatedStatus = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(updatedStatus);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updatedStatus = (Boolean) result;
            // The adapter is redrawn only if the task was not cancelled and at least one entry
            // changed.
            if (!isCancelled() && updatedStatus && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * On connect it keeps the cache service and asks it to load "Audio271967_cache.dat". A
     * disconnect clears the bound flag and cacheState, but the cacheService reference stays.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService)serviceBinder.serviceRef.get();
            cacheServiceBound = true;

            cacheService.requestCache("Audio271967_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            cacheServiceBound = false;
            cacheState = null;
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio271967_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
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
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A windowColor of -1 leaves the controls' background alone. primaryColor goes straight to
     * applyColorScheme, where -1 means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int windowColor, int primaryColor) {
        if (windowColor != -1) {
            this.toolbarColor = windowColor;

            LinearLayout v = (LinearLayout) findViewById(R.id.music_controls);
            if (v != null) {
                v.setBackgroundColor(this.toolbarColor);
            }
        }

        applyColorScheme(primaryColor);
    }

    /**
     * Play hands this playlist to the service and plays its current index (0 without a playlist).
     * Pause and stop only send the matching service action. Prev and next drive the service when
     * it plays this list; otherwise they just move the list's cursor and redraw. The shuffle
     * indicator toggles, and the repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back
     * to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            this,
                            audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev662530.app754365.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev662530.app754365.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getPauseAction(), null,
                            this,
                            audioService.getClass());
                    startService(playIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent playIntent = new Intent(audioService.getPreviousAction(), null,
                            this,
                            audioService.getClass());
                    startService(playIntent);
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
                if (isPlayingCurrentPlaylist()) {
                    Intent playIntent = new Intent(audioService.getNextAction(), null,
                            this,
                            audioService.getClass());
                    startService(playIntent);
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
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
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
                }
            }
        }
    }

    /**
     * Managed dialogs: id 2 is the track info alert around the inflated trackInfoView, and id 3 is
     * the indeterminate "getting track info" progress. Each is built once and reused until
     * removeDialog discards it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Both the OK button and cancelling clear showingTrackInfo, so the
                                // dialog is not reopened after recreation.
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
            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running fetch, clears the fetch fields and discards
                        // the dialog. A later request then creates a fresh dialog and starts a new
                        // fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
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
     * For id 2 it fills five sections. An empty field hides that section's heading, divider and
     * text, and the stored scroll offset is applied after layout. For id 3 the fetch itself starts
     * here, each time the progress dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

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

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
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

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                            // The scroll is posted so it runs after the new text has been laid
                            // out; it is only applied when the description section is shown.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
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
        } else if (id == 3) {
            AudioItem item = trackInfoItem;

            if (item != null) {
                if (item.type.isLive()) {
                    // A live stream whose URL matches lastBadHtml gets empty info at once instead
                    // of another metadata fetch.
                    if (isNewTrackInfo(item.uri)) {
                        trackInfoItem = item;

                        // Fetch live stream
                        AudioItemLoadListener listener = new AudioItemLoadListener(this, item);
                        MetadataFetchTask t = new MetadataFetchTask(listener);
                        trackInfoTask = t;
                        t.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    // Non-live items use TrackInfoCallback, which reads tags from an asset or from
                    // the file at the item's URI.
                    trackInfoItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask t = new AssetInfoTask(callback);
                        trackInfoTask = t;

                        try {
                            String name = item.uri;
                            // Assets are opened relative to the playlist folder when one is set.
                            // For example, folder "music" and URI "a.mp3" open "music/a.mp3".
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                name = playlist.folder + "/" + name;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(name);
                            t.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new ShowTrackInfoTask(this, item));
                            }
                        }
                    } else {
                        FileMetadataTask t = new FileMetadataTask(callback);
                        trackInfoTask = t;
                        t.execute(item.uri);
                    }
                }
            } else if (handler != null) {
                // Error
                handler.post(new ShowTrackInfoErrorTask(this));
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The share action stays only when shareVisible is set. The refresh item is kept, and
     * remembered in refreshMenuItem, only when refreshNeeded is set, and any parked spin request
     * is replayed on it. Otherwise the field is set to null so the animation helpers skip it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible) {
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

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * result true means the item was handled here. The shuffle items leave it false, so they also
     * reach super. The repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                result = true;

                break;
            }

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.refresh: {
                // The list position is saved before expanding, so refreshList can scroll back once
                // the new list arrives.
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();

                result = true;
                break;
            }
            case R.id.share:
                String text = "";
                // With a loaded track, the share text is the now-playing title (unless it is the
                // no_track text) plus the URI for remote streams. Without one, the label of the
                // list's current item is used. If both give nothing, the text names the listening
                // source.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem streamItem = audioService.getCurrentItem();
                    if (streamItem != null && streamItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += streamItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = buildTrackLabel(playlist.getCurrentItem());
                    }
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ActivityIdResolver.resolve(this, listeningSource));
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(share);

                result = true;
                break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes; an unexpected
     * repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem subItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId;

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
                    default:
                        menuItemId = R.id.repeat_mode_off;

                        break;

                }
                MenuItem subItem = subMenu.findItem(menuItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The group id selects the action and the item id carries the playlist index, as set in
     * onCreateTrackContextMenu. An item id of -1 and unknown groups go to super. Known groups return
     * true even when their feature flag is off, so the selection is still consumed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            // 1, 2 and 3 here are the activity's own request codes; the
                            // write-settings grant is checked first, and the storage permission
                            // after it inside requestWriteAndApply.
                            requestWriteAndApply(1, index);
                        } else {
                            requestWriteSettings(1, index);
                        }
                    }
                    result = true;

                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestWriteAndApply(2, index);
                        } else {
                            requestWriteSettings(2, index);
                        }
                    }
                    result = true;

                    break;
                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestWriteAndApply(3, index);
                        } else {
                            requestWriteSettings(3, index);
                        }
                    }
                    result = true;

                    break;
                case 4:
                    if (shareEnabled) {
                        Intent share = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(index);
                            if (track != null) {
                                String text = buildTrackLabel(track);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ActivityIdResolver.resolve(this, listeningSource));
                                }

                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    result = true;

                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            track.type.isLive();
                            // The progress dialog does the work: onPrepareDialog(3) reads
                            // trackInfoItem and starts the fetch.
                            trackInfoItem = track;
                            showDialog(3);
                        }
                    }

                    result = true;
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            if (track.isDownloadable() && !track.type.isLive()) {
                                boolean autoPlay = true;
                                // The bound cache service is called directly; without a binding,
                                // the same download is requested with an intent to
                                // AudioCacheService. Group 11 downloads with autoplay and group 12
                                // without.
                                if (cacheService != null) {
                                    cacheService.download(track.uri, false, autoPlay);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev662530.app754365.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev662530.app754365.extra.FROM_URI", track.uri);
                                    intent.putExtra("com.mivorio.dev662530.app754365.extra.AUTOPLAY", autoPlay);

                                    startService(intent);
                                }

                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }

                    result = true;
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            if (track.isDownloadable() && !track.type.isLive()) {
                                boolean autoPlay = false;
                                if (cacheService != null) {
                                    cacheService.download(track.uri, false, autoPlay);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev662530.app754365.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev662530.app754365.extra.FROM_URI", track.uri);
                                    intent.putExtra("com.mivorio.dev662530.app754365.extra.AUTOPLAY", autoPlay);

                                    startService(intent);
                                }
                            }
                        }
                    }

                    result = true;
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(track.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev662530.app754365.AudioCache.action.DELETE", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev662530.app754365.extra.FROM_URI", track.uri);

                                startService(intent);
                            }
                        }
                    }

                    result = true;
                    break;
                case 13:
                    // Cancelling a download needs the bound cache service; without one, the
                    // selection is only consumed.
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }

                    result = true;
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean handled = false;

                        // For the track the service is on, progress is reset by seeking it to 0,
                        // and autoplay is turned off so the reset does not start another track.
                        // Any other track only has its stored cache progress set to 0, which needs
                        // the cache service.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index)) {

                            // Don't want to interfere with the current track
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            // Reset the current track's position
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            handled = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            handled = true;
                        }

                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    result = true;
                    break;
                case 16:
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only on the service's current track of this same
                        // playlist; for any other row the selection is just consumed.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index)) {

                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent playIntent = new Intent(audioService.getPauseAction(), null,
                                    this,
                                    audioService.getClass());
                            startService(playIntent);
                        }
                    }

                    result = true;
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index)) {

                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent playIntent = new Intent(audioService.getStopAction(), null,
                                    this,
                                    audioService.getClass());
                            startService(playIntent);
                        }
                    }
                    result = true;
                    break;
                case 14:
                case 15:
                    playTrackAt(index);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();

                    result = true;
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Everything saved here is read back in onCreate with the same keys. The dialog's scroll
     * offset is read live from its ScrollView, and only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        final AudioItem getTrackInfoItem = trackInfoItem;
        if (getTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", getTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * All restoring is done in onCreate, which reads the keys written by onSaveInstanceState.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Request code 50 comes back from the system write-settings screen. If the grant is now
     * present and a request is pending, it resumes through requestWriteAndApply, which may still
     * ask for storage permission. Otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionRequestIndex != -1) {
                    requestWriteAndApply(permissionRequestCode, permissionRequestIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionRequestIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, returnIntent);
    }

    /**
     * Codes 1 to 3 come from requestWriteAndApply and are applied to the stored index. Empty
     * results or a denial apply nothing. The pending request is cleared afterwards on every path,
     * unknown codes included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyTrackAs(permissionRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyTrackAs(permissionRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyTrackAs(permissionRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        permissionRequestCode = -1;
        permissionRequestIndex = -1;
    }

    /**
     * Inflates the music controls, wires the buttons, sets up the list and restores saved state,
     * then picks how the playlist is obtained. Ends by choosing the music volume stream, loading
     * the banner and tinting the controls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio271967_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own ID instead of giving it the stub's.
            viewStub.setInflatedId(View.NO_ID);
            View v = viewStub.inflate();

            if (v == null) {
                viewStub.setVisibility(View.GONE);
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

        ImageButton v = (ImageButton) findViewById(R.id.prev);
        if (v != null) {
            v.setOnClickListener(this);
        }

        v = (ImageButton) findViewById(R.id.next);
        if (v != null) {
            v.setOnClickListener(this);
        }

        v = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setOnClickListener(this);
        }

        v = (ImageButton) findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set when a fetch was under way at save time but its dialog was not yet shown.
        boolean pendingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                if (!showingTrackInfo) {
                    pendingTrackInfo = true;
                }
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshOnConnect = false;

        // With no load or expansion under way, an expandable list loads asynchronously and arrives through
        // PlaylistManagerReceiver. A fixed list is built here from the resource arrays and shown
        // at once.
        if (!Audio271967_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio271967_track_types,
                    R.array.Audio271967_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // A pending or visible track info request forces a max age of 0; otherwise a saved
                // list up to 86,400,000 ms (24 × 60 × 60 × 1000) old is accepted.
                long maxAge = showingTrackInfo || pendingTrackInfo ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = PLAYLIST_KEY;
                builder = builder.withTracks(this,
                        R.array.Audio271967_track_files,
                        R.array.Audio271967_track_titles,
                        R.array.Audio271967_track_descriptions,
                        R.array.Audio271967_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();

                playlist = builder.build();

                // Display the list
                refreshList();
            }
        } else {
            // While one is under way, expandability is recomputed only on a fresh start; after
            // recreation it comes from the saved state. In this branch the playlist field stays
            // null here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio271967_track_types,
                        R.array.Audio271967_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Audio271967_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adContainer);

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display d = windowManager.getDefaultDisplay();
        if (d != null) {
            rotation = d.getRotation();
        }

        // Apply the color scheme
        applyColorScheme(-1);
    }

    /**
     * Only expandable lists react. After an expansion finished, the list is expanded again; after
     * a save, it is reloaded with a one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus playlistStatus = Audio271967_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    /**
     * Binds to the audio service with the START action and registers the three receivers, each
     * only if not already held, so repeated onStart calls never register twice. onStop unregisters
     * them and sets the fields to null, which makes the next onStart register again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // Start the audio service
            Intent playIntent = new Intent("com.mivorio.dev662530.app754365.audio.action.START", null,
                    this,
                    AudioService.class);
            playIntent.putExtra("com.mivorio.dev662530.app754365.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app754365.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev662530.app754365.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app754365.Audio271967.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev662530.app754365.Audio271967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev662530.app754365.Audio271967.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev662530.app754365.Audio271967.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev662530.app754365.Audio271967.PlaylistManager.broadcast.ERROR");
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
     * Marks that a configuration change is retaining state; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the list position and playback state every time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        retaining = false;
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding it. It cancels
     * the cache pass, unbinds and unregisters, and drops the cached title and seek bar views so
     * they are looked up again next time. It also drops any spin request.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio271967_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        if (serviceBound) {
            // Unbind from the audio service
            unbindService(playerConnection);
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

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels a running fetch, stops the blinker and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        audioService = null;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Each entry's group ID picks the action and its item ID carries the playlist index, which is
     * how onContextItemSelected decodes it. Track info is offered only for an existing item. The
     * ringtone entry appears only on devices with phone support.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);

                    int id = 6;
                    menu.add(id, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                int id;

                if (ringtoneEnabled && isCellularPhone()) {
                    id = 1;
                    menu.add(id, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationSoundEnabled) {
                    id = 2;
                    menu.add(id, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmSoundEnabled) {
                    id = 3;
                    menu.add(id, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    id = 4;
                    menu.add(id, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Negative indexes are ignored; any other index is played through playTrackAt.
     */
    @Override
    public void onTrackClick(int index) {
        if (index >= 0) {
            playTrackAt(index);

            getAnalyticsEvent();
            getActivityTitleForAnalytics();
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
     * For a loaded or expanded list, applyToService is computed before the playlist field is
     * replaced, so it compares against the old list. The manager's list is then adopted with the
     * stored modes, handed to the service and shown. Only a loaded list is saved again and resyncs
     * the seek bar. PLAYLIST_NOT_LOADED falls back to expansion, and an ERROR carrying
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev662530.app754365.Audio271967.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean applyToService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // The stored modes are read before the swap and applied to the new list, so a
                // loaded or expanded list never brings back older modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio271967_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist(playlist);
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    if (applyToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.mivorio.dev662530.app754365.Audio271967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev662530.app754365.Audio271967.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean applyToService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio271967_PlaylistManager.getCurrentPlaylist();
                if (p != null) {

                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist(playlist);
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (applyToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev662530.app754365.Audio271967.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev662530.app754365.Audio271967.PlaylistManager.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.STATUS");
                if (s != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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
}
