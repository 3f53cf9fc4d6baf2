/*
 * Plays a playlist through one reused MediaPlayer subclass. onStartCommand routes the actions to
 * play, pause, stop, skip, previous and rewind. playCurrent resets the player, opens the track and
 * prepares it asynchronously; onPrepared then takes the audio focus, starts the track and begins a
 * one-second position ticker. Every state change goes through setPlaybackState, which mirrors the
 * state into the playlist and broadcasts it within the app's package. A finished track advances
 * the playlist, and an error stops playback and broadcasts a message.
 */
package com.mivorio.dev662530.app754365;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Plays a playlist with MediaPlayer: bundled tracks from the playlist's assets folder, files, and
 * URLs. The screens bind to it (action START) and start it with its play, pause, stop, next and
 * previous actions; it tells them what it does with broadcasts, and shows a notification while it
 * plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync to onPrepared. hasTrack counts only Playing and Paused, so
     * duration and position read 0 while a track prepares.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /** Whether the service holds the audio focus. */
    enum FocusState { UNFOCUSED, FOCUSED }

    /** What a player can be asked to do, depending on its track. */
    static class MediaCommand {
        enum Type { SEEK_TO }
    }

    /**
     * Prefix that scopes every action, broadcast and extra name to this app.
     */
    private static final String P = "com.mivorio.dev662530.app754365.";
    public static final String ACTION_START = P + "audio.action.START";
    public static final String ACTION_PLAY = P + "audio.action.PLAY";
    public static final String ACTION_PAUSE = P + "audio.action.PAUSE";
    public static final String ACTION_STOP = P + "audio.action.STOP";
    public static final String ACTION_NEXT = P + "audio.action.NEXT";
    public static final String ACTION_PREVIOUS = P + "audio.action.PREVIOUS";
    public static final String ACTION_REWIND = P + "audio.action.REWIND";
    public static final String BROADCAST_STATE_CHANGED = P + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = P + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = P + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = P + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_ERROR = P + "broadcast.ERROR";
    public static final String EXTRA_TRACK_INDEX = P + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = P + "extra.PLAYER_TYPE";
    public static final String EXTRA_STATE = P + "extra.STATE";
    public static final String EXTRA_CURRENT_ITEM = P + "extra.CURRENT_ITEM";
    public static final String EXTRA_SEEK_POSITION = P + "extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = P + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = P + "extra.ERROR_MESSAGE";

    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "playback";
    private static final int POSITION_INTERVAL_MS = 1000;

    /** The position (ms) the next track starts from; the screens reset it to 0. */
    public int startIndex;

    /**
     * Starts Stopped, so a stop before any play resets nothing and broadcasts nothing.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * Created on the first playCurrent and reused for every later track. Only onDestroy releases
     * it.
     */
    AudioPlayer mediaPlayer;
    /**
     * The same listener object is passed to request and to abandon the focus, so abandonAudioFocus
     * matches the earlier request.
     */
    AudioFocus playerState;
    FocusState playbackMode = FocusState.UNFOCUSED;

    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Address of the last track opened without error, passed to onSourceChanged as the old source.
     */
    private String currentSource;
    private boolean streaming;
    /** Resume when the focus comes back (set when a focus loss paused playback). */
    private boolean autoPlay;
    /**
     * Taken from the last play intent that carried it, and echoed in every state broadcast.
     */
    private int playerType;
    private Handler handler;
    /**
     * Reposts itself only while Playing, so one post starts the loop, and a pause or stop ends it
     * on its next run.
     */
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            if (playbackState == PlaybackState.Playing) {
                broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getPosition()));
                handler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    /** A MediaPlayer that knows whether its track can seek (a live stream can't). */
    static class AudioPlayer extends MediaPlayer {
        boolean live;

        boolean supports(MediaCommand.Type command) {
            // Only SEEK_TO is known, and it is refused for a live track. Every other command gives
            // false.
            return command == MediaCommand.Type.SEEK_TO && !live;
        }
    }

    /** Requests and gives up the audio focus, and pauses or resumes as the focus goes and comes. */
    class AudioFocus implements AudioManager.OnAudioFocusChangeListener {
        boolean requestFocus(int durationHint) {
            AudioManager manager = (AudioManager) getSystemService(AUDIO_SERVICE);
            return manager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        void abandonFocus() {
            ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
            playbackMode = FocusState.UNFOCUSED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            // Any change other than a gain counts as a loss and pauses. Only a permanent
            // AUDIOFOCUS_LOSS counts as a user pause. Example: a transient loss calls
            // pause(false), which sets autoPlay, and the later gain resumes playback.
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                playbackMode = FocusState.FOCUSED;
                if (autoPlay && isPaused()) {
                    resume();
                }
            } else {
                playbackMode = FocusState.UNFOCUSED;
                if (isPlaying()) {
                    pause(focusChange == AudioManager.AUDIOFOCUS_LOSS);
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Bound to the main looper, so the ticker runs on the main thread whichever thread posts
        // it.
        handler = new Handler(Looper.getMainLooper());
        playerState = new AudioFocus();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system passes a null intent when it restarts a sticky service. A null action matches
        // no branch and just returns the start mode.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            pause(true);
        } else if (getStopAction().equals(action)) {
            stop();
            // An explicit stop returns START_NOT_STICKY, so the system does not recreate the
            // service.
            return getStopMode();
        } else if (getSkipAction().equals(action)) {
            skip();
        } else if (getPreviousAction().equals(action)) {
            previous();
        } else if (getRewindAction().equals(action)) {
            rewind();
        }
        return getStartMode();
    }

    @Override
    public void onDestroy() {
        // Stopping first drops the focus and the foreground state before the player is released.
        stop();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    /** What onStartCommand returns while playing: the system restarts the service. */
    int getStartMode() {
        return START_STICKY;
    }

    /** What onStartCommand returns after a stop: the service is not restarted. */
    int getStopMode() {
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    /** The action that plays the next track (the skip action). */
    public String getNextAction() {
        return getSkipAction();
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getSkipAction() {
        return ACTION_NEXT;
    }

    /** The action that plays the current track again from its start. */
    public String getRewindAction() {
        return ACTION_REWIND;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The new playlist gets the service's current state at once, rather than waiting for
            // the next change.
            playlist.playbackState = playbackState;
        }
    }

    /** Whether a focus loss that paused playback resumes it when the focus comes back. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** The track in the player, or null. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** Whether a track is prepared in the player (playing or paused). */
    public boolean hasTrack() {
        return isPlaying() || isPaused();
    }

    /** Whether the track is played from the network rather than from the device. */
    public boolean isStreaming() {
        return hasTrack() && streaming;
    }

    /** The duration of the track in ms, 0 when unknown. */
    public int getDuration() {
        // Math.max turns MediaPlayer's -1 for an unknown duration, as with a live stream, into 0.
        return hasTrack() ? Math.max(0, mediaPlayer.getDuration()) : 0;
    }

    public int getPosition() {
        return hasTrack() ? mediaPlayer.getCurrentPosition() : 0;
    }

    public void seekTo(int position) {
        // Ignored while preparing or stopped, and for a live track. The position broadcast goes
        // out only when the seek is made.
        if (hasTrack() && mediaPlayer.supports(MediaCommand.Type.SEEK_TO)) {
            mediaPlayer.seekTo(position);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** The title of the track in the player, "" when there is none. */
    public String getNowPlayingText() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    /**
     * Plays the track at the intent's TRACK_INDEX (else the current one, else the first in play
     * order). The track already in the player resumes if paused and goes on if playing.
     */
    void play(Intent intent) {
        // Read before the playlist check, so even a play with no playlist updates the player type.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        // The same track already loaded is not restarted. Example: with track 2 paused, a play
        // intent for index 2 just resumes it; while it is preparing or playing, the call returns
        // without changing anything.
        if (!isStopped() && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            playlist.setCurrentIndex(index);
            if (isPaused()) {
                resume();
            }
            return;
        }
        // An index the playlist rejects, such as one past the end, is not used. The index is set
        // to -1 and advanced, so Playlist chooses the track.
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        } else {
            playlist.setCurrentIndex(-1);
            playlist.advance(Playlist.AdvanceReason.MANUAL);
        }
        playCurrent();
    }

    /** Plays the intent's URL (its data) as a playlist of one track. */
    void handleUrlIntent(Intent intent) {
        Uri uri = intent.getData();
        if (uri != null) {
            // singletonList cannot be changed, so it is copied into an ArrayList. The track is
            // titled with the URL's last path segment, and its DOWNLOAD type makes openTrack look
            // for a cached copy first.
            ArrayList<AudioItem> items = new ArrayList<AudioItem>(Collections.singletonList(
                    new AudioItem(uri.toString(), uri.getLastPathSegment(), null, AudioItem.TrackType.DOWNLOAD)));
            setPlaylist(new Playlist(uri.toString(), items));
            playlist.setCurrentIndex(0);
            playCurrent();
        }
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (isPaused()) {
            play(intent);
        }
    }

    /** Pauses; byUser false means a focus loss paused it, so the focus's return resumes it. */
    void pause(boolean byUser) {
        if (isPlaying()) {
            // A user pause clears autoPlay, so a later focus gain does not restart playback the
            // user stopped.
            autoPlay = !byUser;
            mediaPlayer.pause();
            handler.removeCallbacks(positionTicker);
            setPlaybackState(PlaybackState.Paused);
            // false keeps the notification shown while paused, but the service leaves the
            // foreground.
            stopForeground(false);
            onPlaybackPaused();
        }
    }

    private void resume() {
        // The focus is taken again before starting, since a loss may have dropped it.
        restoreFocusState();
        mediaPlayer.start();
        setPlaybackState(PlaybackState.Playing);
        setNotificationText(getNowPlayingText());
        handler.post(positionTicker);
    }

    void stop() {
        // The player is reset only when something is loaded, so repeated stops do no work.
        if (mediaPlayer != null && !isStopped()) {
            mediaPlayer.reset();
            onPlaybackReset();
        }
        handler.removeCallbacks(positionTicker);
        // Cleared before the Stopped broadcast below, so that broadcast carries no item.
        currentItem = null;
        stopForeground(true);
        if (playerState != null) {
            playerState.abandonFocus();
        }
        // The Stopped broadcast and the hook fire only on a real change of state.
        if (!isStopped()) {
            setPlaybackState(PlaybackState.Stopped);
            onPlaybackStopped();
        }
    }

    /** Plays the next track. */
    void skip() {
        if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            playCurrent();
        }
    }

    /** Plays the previous track. */
    void previous() {
        if (playlist != null) {
            playlist.previous();
            playCurrent();
        }
    }

    /** Back to the start of the current track. */
    void rewind() {
        seekTo(0);
    }

    /** Prepares the playlist's current track; it starts in onPrepared. Stops when there is none. */
    private void playCurrent() {
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            stop();
            return;
        }
        if (mediaPlayer == null) {
            mediaPlayer = new AudioPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // The partial wake lock keeps the CPU running while the screen is off.
            mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
        } else {
            // The ticker is removed before the reset, so it cannot read a position from the reset
            // player while the state still says Playing.
            handler.removeCallbacks(positionTicker);
            mediaPlayer.reset();
            onPlaybackReset();
        }
        // The item is set before the Preparing broadcast, so that broadcast already carries the
        // new track.
        currentItem = item;
        setPlaybackState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        String oldSource = currentSource;
        try {
            openTrack(mediaPlayer, item);
        } catch (IOException | RuntimeException e) {
            reportError(item);
            return;
        }
        currentSource = item.uri;
        onSourceChanged(oldSource);
        // Preparing asynchronously keeps network tracks from blocking the main thread. onPrepared
        // or onError follows.
        mediaPlayer.prepareAsync();
    }

    /**
     * Points the player at the track: a bundled track opens from the playlist's assets folder,
     * any other track from its address (a URL or a file path).
     */
    void openTrack(AudioPlayer player, AudioItem item) throws IOException {
        // Set for every track, since the same player plays tracks of every type.
        player.live = item.type.isLive();
        if (item.isAsset()) {
            streaming = false;
            String folder = playlist.folder;
            AssetFileDescriptor asset = getAssets().openFd(
                    folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
            try {
                // Offset and length select the track's region of the descriptor openFd returns.
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            } finally {
                asset.close();
            }
        } else {
            // a track downloaded for offline play plays from its file in the audio cache
            String cached = new AudioCacheMap().getTempPath(item.uri);
            String source = new File(cached).exists() ? cached : item.uri;
            // Only http and https count as streaming, so a cached file path gives false.
            streaming = source.startsWith("http:") || source.startsWith("https:");
            player.setDataSource(source);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The state becomes Playing before the notification is built, so the Playing broadcast
        // goes out first.
        setPlaybackState(PlaybackState.Playing);
        setNotificationText(getNowPlayingText());
        onPlaybackStarted();
    }

    /** Starts the prepared track (at startIndex if it is set). */
    void onPlaybackStarted() {
        restoreFocusState();
        // A start position applies only to a seekable track. It is cleared either way, so it
        // affects one track only.
        if (startIndex > 0 && mediaPlayer.supports(MediaCommand.Type.SEEK_TO)) {
            mediaPlayer.seekTo(startIndex);
        }
        startIndex = 0;
        mediaPlayer.start();
        handler.post(positionTicker);
        // The playlist index goes in as the feedId argument, widened from int to long.
        onTrackStarted(currentItem.artist, playlist.getCurrentIndex());
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The ended reason lets the playlist apply its repeat mode. A null current item then means
        // playback has run out.
        playlist.advance(Playlist.AdvanceReason.TRACK_ENDED);
        if (playlist.getCurrentItem() != null) {
            playCurrent();
        } else {
            stop();
            // The hook runs after stop, so a subclass sees the Stopped state.
            onPlaybackEnded();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        reportError(currentItem);
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    private void reportError(AudioItem item) {
        // The message is built before stop, because stop clears currentItem.
        String message = getString(R.string.audio_error_playing, item != null ? item.title : "");
        stop();
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    /** Takes the audio focus if the service hasn't it. */
    void restoreFocusState() {
        // A request is made only when the focus is not held. If it is refused, the mode stays
        // UNFOCUSED but playback still starts.
        if (playbackMode != FocusState.FOCUSED && playerState.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
            playbackMode = FocusState.FOCUSED;
        }
    }

    /** Sets the state, in the playlist too, and broadcasts it with the current item. */
    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        // The state travels as its name string, and the current item, which may be null, as a
        // Parcelable.
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType).putExtra(EXTRA_CURRENT_ITEM, currentItem));
    }

    /** Shows the playing notification with this text, keeping the service in the foreground. */
    void setNotificationText(String text) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist from API 26. The channel is created once and found again on later calls.
        if (Build.VERSION.SDK_INT >= 26 && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_audio)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true);
        if (playlist != null && playlist.className != null) {
            Intent open = new Intent().setClassName(this, playlist.className);
            // Tapping opens the playlist's screen by class name. FLAG_IMMUTABLE is used from API
            // 23.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
        }
        Notification notification = builder.build();
        // Called on every start and resume, which both updates the notification and re-enters the
        // foreground.
        startForeground(NOTIFICATION_ID, notification);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Setting the package limits delivery of every broadcast to this app's own receivers.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /** Hooks for subclasses, called as their names say. */
    protected void onSourceChanged(String oldSource) {
    }

    /**
     * feedId receives the playlist index from onPlaybackStarted.
     */
    protected void onTrackStarted(String artist, long feedId) {
    }

    protected void onPlaybackReset() {
    }

    protected void onPlaybackEnded() {
    }

    protected void onPlaybackStopped() {
    }

    protected void onPlaybackPaused() {
    }
}
