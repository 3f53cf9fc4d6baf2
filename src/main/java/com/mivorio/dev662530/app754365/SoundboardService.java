/*
 * AudioService variant for soundboard clips. onStartCommand maps each soundboard action string to
 * a playback method, and the get*Action methods hand out those same strings. Binding returns a
 * ServiceBinder that wraps this service. onPrepared marks playback as playing and updates the
 * notification. play restarts a clip that is already playing before the base class handles the
 * intent. The lifecycle hooks are left empty.
 */
package com.mivorio.dev662530.app754365;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    @Override
    public IBinder onBind(Intent arg0) {
        // Each bind gets a new ServiceBinder that wraps this service.
        return new ServiceBinder<SoundboardService>(this);
    }

    @Override
    protected final void onSourceChanged(String oldSource) {
        // Nothing to do
    }

    @Override
    final int getStartMode() {
        return 1;
    }

    @Override
    final int getStopMode() {
        return 2;
    }

    @Override
    protected final void onTrackStarted(String artist, long feedId) {
        // Nothing to do
    }

    @Override
    protected final void onPlaybackReset() {
        // Nothing to do
    }

    @Override
    protected final void onPlaybackEnded() {
        // Nothing to do
    }

    @Override
    protected final void onPlaybackStopped() {
        // Nothing to do
    }

    @Override
    protected final void onPlaybackPaused() {
        // Nothing to do
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent and any action not listed here are ignored; the service only returns
        // START_NOT_STICKY.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev662530.app754365.soundboard.action.PLAY".equals(action)) {
                play(intent);
            } else if ("com.mivorio.dev662530.app754365.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.mivorio.dev662530.app754365.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.mivorio.dev662530.app754365.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.mivorio.dev662530.app754365.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.mivorio.dev662530.app754365.soundboard.action.URL".equals(action)) {
                handleUrlIntent(intent);
            } else if ("com.mivorio.dev662530.app754365.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev662530.app754365.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // If the process is killed, the system does not recreate the service until a new start
        // command arrives.
        return START_NOT_STICKY;
    }

    @Override
    public final String getPlayAction() {
        // These strings must stay the same as those matched in onStartCommand, or intents built
        // from them won't be routed.
        return "com.mivorio.dev662530.app754365.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev662530.app754365.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev662530.app754365.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev662530.app754365.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev662530.app754365.soundboard.action.REWIND";
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The state is set before the notification and the start hook run, so they see Playing.
        setPlaybackState(PlaybackState.Playing);

        // Builds "<now playing text> (<audio_notification_playing string>)".
        String lineText = getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")";
        setNotificationText(lineText);

        onPlaybackStarted();
    }

    @Override
    final void play(Intent intent) {
        // Seeking happens only while playing, and only when the player supports SEEK_TO, so
        // tapping a clip that is playing restarts it.
        if (playbackState == PlaybackState.Playing && mediaPlayer != null && mediaPlayer.supports(MediaCommand.Type.SEEK_TO)) {
            // Move to the beginning of the clip
            mediaPlayer.seekTo(0);
        }

        super.play(intent);
    }

    @Override
    final void restoreFocusState() {
        if (playbackMode != FocusState.FOCUSED) {
            // The mode is set to FOCUSED only when requestFocus reports success; otherwise the
            // earlier mode stays.
            if (playerState != null && playerState.requestFocus(3)) {
                playbackMode = FocusState.FOCUSED;
            }
        }
    }

}
