/*
 * Drives a StatefulMediaPlayer through a PlaybackState machine. play and skip hand a URI to
 * playTrack, which resets the player, sets the source and prepares asynchronously, and
 * setPlaybackState starts, pauses or resets the player to match. Audio focus is requested before
 * each play and abandoned on stop. AudioFocusHelper turns focus losses into pauses and remembers
 * whether to resume on the next gain. The static playlist is shared across instances, is replaced
 * whole by the loaded and expanded callbacks, and is advanced by skip.
 */
package com.lorrolia.laguuntukkamualyssadezekmp3;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Base of the app's audio players: plays the track an intent names, or the next one of the
 * playlist it was handed, holds audio focus while it plays and shows a notification with the
 * player's actions. The subclass says how focus is requested and what its actions are.
 */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener {
    enum PlaybackState { Stopped, Preparing, Playing, Paused }

    enum FocusState { NoFocusNoDuck, NoFocusCanDuck, Focused }

    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Static, so it outlives any one service instance. skip changes its currentTrack in place.
     */
    static Playlist playlist;

    PlaybackState playbackState = PlaybackState.Stopped;
    FocusState focusState = FocusState.NoFocusNoDuck;
    /**
     * Created in onCreate and released in onDestroy. START, PAUSE and SEEK_TO calls are guarded by
     * canPerform.
     */
    StatefulMediaPlayer player;
    AudioFocusHelper focusManager;

    private Uri trackUri;
    private String title = "";
    private String notificationText = "";
    /**
     * Set only when focus is lost while playing and the loss is not permanent. Cleared by a user
     * pause, by stop, and once it has resumed.
     */
    private boolean resumeOnFocusGain;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The helper is an inner class, so it reads and changes this service's focus and playback
        // state directly.
        focusManager = new AudioFocusHelper((AudioManager) getSystemService(Context.AUDIO_SERVICE));
        player = new StatefulMediaPlayer();
        player.setOnPreparedListener(this);
        // Notification channels exist only from Android O. Before that, NotificationCompat ignores
        // the channel id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        // stop runs first, so focus is abandoned and the foreground notification removed while the
        // player still exists.
        stop();
        player.release();
        super.onDestroy();
    }

    /** Plays the intent's URI; without one, the current track. The same track goes on playing. */
    void play(Intent intent) {
        // An intent with no data replays trackUri. After stop, trackUri is null and nothing
        // happens.
        Uri uri = intent.getData() != null ? intent.getData() : trackUri;
        if (uri != null) {
            playTrack(uri, uri.getLastPathSegment());
        }
    }

    private void playTrack(Uri uri, String trackTitle) {
        requestFocus();
        // The same URI on a player able to start resumes in place without preparing again.
        if (uri.equals(trackUri) && player.canPerform(StatefulMediaPlayer.Operation.START)) {
            resume();
            return;
        }
        // Playback begins only later, when the asynchronous prepare completes and calls the
        // OnPreparedListener registered in onCreate.
        player.reset();
        trackUri = uri;
        // The title hook fires only when the title really changes.
        if (!trackTitle.equals(title)) {
            title = trackTitle;
            onTitleChanged(title);
        }
        try {
            player.setAudioStreamType(getStreamType());
            player.setDataSource(this, uri);
            player.prepareAsync();
            setPlaybackState(PlaybackState.Preparing);
        } catch (IOException e) {
            // A source that cannot be opened stops playback instead of skipping to another track.
            stop();
        }
    }

    private void resume() {
        requestFocus();
        // The player starts only if canPerform allows START, but the state becomes Playing either
        // way.
        setPlaybackState(PlaybackState.Playing);
        showNotification();
    }

    /** A pause asked for by the user is not undone by a later focus gain. */
    void pause(boolean userRequest) {
        // Only a playing player is paused, so a second pause, or a pause while Preparing, changes
        // nothing but the resume flag.
        if (playbackState == PlaybackState.Playing) {
            setPlaybackState(PlaybackState.Paused);
            onPlaybackPaused();
        }
        // With userRequest false the flag is left alone, because the focus helper sets it right
        // after calling here.
        if (userRequest) {
            resumeOnFocusGain = false;
        }
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            play(intent);
        }
    }

    /** Moves to the next track of the handed playlist; stops where there is none. */
    void skip() {
        // For example, with 5 tracks and currentTrack 3, index 4 is played. At 4, 5 is not below
        // 5, so playback stops. A null playlist also stops.
        if (playlist != null && playlist.currentTrack + 1 < playlist.tracks.size()) {
            playlist.currentTrack++;
            Playlist.Track track = playlist.tracks.get(playlist.currentTrack);
            // The subclass hears of the new index before preparing starts, and of the skip after.
            onTrackChanged(playlist.id, playlist.currentTrack);
            playTrack(Uri.parse(track.file), track.title);
            onPlaybackSkipped();
        } else {
            stop();
        }
    }

    void stop() {
        setPlaybackState(PlaybackState.Stopped);
        // Clearing it means a later play without data does nothing.
        trackUri = null;
        resumeOnFocusGain = false;
        abandonFocus();
        // true also removes the notification shown by showNotification.
        stopForeground(true);
        onPlaybackStopped();
    }

    void rewind() {
        // When the player cannot seek, nothing happens and onPlaybackRewound is not called.
        if (player.canPerform(StatefulMediaPlayer.Operation.SEEK_TO)) {
            player.seekTo(0);
            onPlaybackRewound();
        }
    }

    void openUrl(Intent intent) {
        // NEW_TASK is required because a Service has no activity task to start into.
        startActivity(new Intent(Intent.ACTION_VIEW, intent.getData())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Moves the player along with the state: Playing starts it, Paused pauses it, Stopped resets it. */
    void setPlaybackState(PlaybackState state) {
        // A Playing or Paused request the player cannot honour still records the state. Stopped
        // always resets the player, and Preparing leaves it alone.
        if (state == PlaybackState.Playing && player.canPerform(StatefulMediaPlayer.Operation.START)) {
            player.start();
        } else if (state == PlaybackState.Paused && player.canPerform(StatefulMediaPlayer.Operation.PAUSE)) {
            player.pause();
        } else if (state == PlaybackState.Stopped) {
            player.reset();
        }
        playbackState = state;
    }

    AudioAttributes getAudioAttributes() {
        // Uses the subclass's stream type, so focus requests and playback refer to the same
        // stream.
        return new AudioAttributes.Builder().setLegacyStreamType(getStreamType()).build();
    }

    String getNotificationTitle() {
        return title;
    }

    void updateNotification(String text) {
        // Only stored. It appears at the next showNotification.
        notificationText = text;
    }

    /** Shows the player's notification, with the actions for its state, and keeps it foreground. */
    void showNotification() {
        // The toggle sends the pause action while playing and the play action otherwise, and its
        // icon follows the same test.
        String playOrPause = playbackState == PlaybackState.Playing ? getPauseAction() : getPlayAction();
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setOngoing(true)
                .addAction(android.R.drawable.ic_media_rew, null, action(getRewindAction()))
                .addAction(playbackState == PlaybackState.Playing ? android.R.drawable.ic_media_pause
                        : android.R.drawable.ic_media_play, null, action(playOrPause))
                .addAction(android.R.drawable.ic_media_next, null, action(getSkipAction()))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, null, action(getStopAction()))
                .build());
    }

    private PendingIntent action(String action) {
        // Each action string's hash is its request code, so each action keeps its own
        // PendingIntent and FLAG_UPDATE_CURRENT refreshes it in place. getClass() aims the intents
        // at the concrete subclass.
        return PendingIntent.getService(this, action.hashCode(),
                new Intent(action, null, this, getClass()), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    abstract AudioFocusRequest buildAudioFocusRequest();

    abstract void requestFocus();

    abstract void abandonFocus();

    abstract int getStreamType();

    abstract int getFocusGain();

    protected abstract void onTitleChanged(String title);

    protected abstract void onTrackChanged(String songChannelId, long songId);

    protected abstract void onPlaybackPaused();

    protected abstract void onPlaybackStopped();

    protected abstract void onPlaybackSkipped();

    protected abstract void onPlaybackRewound();

    public abstract String getPlayAction();

    public abstract String getPauseAction();

    public abstract String getStopAction();

    public abstract String getSkipAction();

    public abstract String getRewindAction();

    /** Asks the AudioManager for focus and gives it up; a loss pauses, a gain resumes a transient loss. */
    final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
        private final AudioManager audioManager;

        AudioFocusHelper(AudioManager audioManager) {
            this.audioManager = audioManager;
        }

        /**
         * This is the AudioFocusRequest form; the gain overload below passes the listener and
         * stream type directly.
         */
        boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestFocus(int gain) {
            return audioManager.requestAudioFocus(this, getStreamType(), gain)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        /**
         * Gives back only a listener-based request. Focus taken with an AudioFocusRequest is given
         * back through the overload above.
         */
        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                focusState = FocusState.Focused;
                if (resumeOnFocusGain) {
                    resumeOnFocusGain = false;
                    resume();
                }
            } else {
                // For example, a transient loss while playing pauses and sets the flag, so the
                // next AUDIOFOCUS_GAIN resumes. A permanent AUDIOFOCUS_LOSS pauses and leaves the
                // flag false.
                focusState = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK
                        ? FocusState.NoFocusCanDuck : FocusState.NoFocusNoDuck;
                // Read before pause, which changes playbackState to Paused.
                boolean wasPlaying = playbackState == PlaybackState.Playing;
                pause(false);
                resumeOnFocusGain = wasPlaying && focusChange != AudioManager.AUDIOFOCUS_LOSS;
            }
        }
    }
}
