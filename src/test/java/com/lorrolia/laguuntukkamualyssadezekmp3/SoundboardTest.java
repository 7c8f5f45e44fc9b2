/*
 * Robolectric tests that drive SoundboardService only through start-command intents and then check
 * its playback state, its audio focus, its foreground notification and the shadow player's data
 * source. setUp gives the shadow media player a known length for both clips, so playback works
 * without real audio, and then creates the service once per test. Every action goes through send,
 * which delivers one intent and drains the main looper so that posted work finishes before the
 * assertions run. tearDown passes null to the static AudioService.onPlaylistLoaded, because
 * skipRewindAndUrl loads a playlist through it.
 */
package com.lorrolia.laguuntukkamualyssadezekmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SoundboardTest {
    /**
     * Only the last path segment shows in the notification text, for example "clip1.wav
     * (playing)".
     */
    private static final Uri CLIP = Uri.parse("http://127.0.0.1:8089/audio/clip1.wav");
    private static final Uri CLIP2 = Uri.parse("http://127.0.0.1:8089/audio/clip2.wav");
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<SoundboardService> controller;
    private SoundboardService service;
    private ShadowAudioManager audio;

    @Before
    public void setUp() {
        for (Uri clip : new Uri[] {CLIP, CLIP2}) {
            // ShadowMediaPlayer needs media info for a data source before it can be played. Each
            // clip lasts 60000 ms and prepares with no delay, so idling for a few seconds always
            // stays inside the clip.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, clip),
                    new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        // The shadow records every focus request and every abandoned request, which the focus
        // assertions read back.
        audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
        // create() runs only onCreate, so nothing plays until the first send.
        controller = Robolectric.buildService(SoundboardService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        AudioService.onPlaylistLoaded(null);
    }

    /**
     * The data may be null for actions that carry no clip. Idling afterwards runs any callbacks
     * the service posted, such as prepared or focus handling.
     */
    private void send(String action, Uri data) {
        controller.withIntent(new Intent(action, data)).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void playFor(Uri clip, int seconds) {
        send(service.getPlayAction(), clip);
        // Advancing the shadow clock also advances the player position: 2 seconds gives
        // getCurrentPosition() of at least 2000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Checks three layers: the service's state field, the player itself and which clip the player
     * holds.
     */
    private void assertPlaying(Uri clip) {
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
        assertTrue(service.player.isPlaying());
        assertEquals(DataSource.toDataSource(app, clip), shadowOf(service.player).getDataSource());
    }

    @Test
    public void playPauseResumeStop() {
        playFor(CLIP, 2);
        assertPlaying(CLIP);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, audio.getLastAudioFocusRequest().durationHint);
        assertEquals(AudioService.FocusState.Focused, service.focusState);
        assertEquals("clip1.wav (playing)", shadowOf(shadowOf(service).getLastForegroundNotification())
                .getContentText().toString());
        assertTrue(service.player.getCurrentPosition() >= 2000);
        // Sending play again with the clip that is already playing restarts it at position 0
        // instead of continuing.
        send(service.getPlayAction(), CLIP);
        assertEquals(0, service.player.getCurrentPosition());
        assertPlaying(CLIP);

        send(service.getPauseAction(), null);
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
        // Literal action strings are used here because the service has no getters for these
        // conditional actions.
        send("com.lorrolia.laguuntukkamualyssadezekmp3.soundboard.action.PLAY_IF_PAUSED", null);
        assertPlaying(CLIP);

        send(service.getStopAction(), null);
        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);
        // Stopping abandons the same request object it requested, not an equal copy.
        assertSame(service.focusRequest, audio.getLastAbandonedAudioFocusRequest());
        assertEquals(AudioService.FocusState.NoFocusNoDuck, service.focusState);
        assertTrue(shadowOf(service).isForegroundStopped());
        // A conditional pause has no effect while stopped.
        send("com.lorrolia.laguuntukkamualyssadezekmp3.soundboard.action.PAUSE_IF_PLAYING", null);
        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);
        // The binder returned by onBind hands back the running service instance itself.
        assertSame(service, ((ServiceBinder<?>) controller.get().onBind(new Intent())).getService());
    }

    @Test
    public void skipRewindAndUrl() {
        playFor(CLIP, 1);
        // With no playlist loaded, skip has no next track and the service ends up Stopped.
        send(service.getSkipAction(), null);
        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);

        // The tracks point at the same two clips registered in setUp, so the service can play the
        // second one.
        AudioService.onPlaylistLoaded(new Playlist("soundboard", "Soundboard", 0, 0, 0, 0, Arrays.asList(
                new Playlist.Track(CLIP.toString(), "One", "", "audio"),
                new Playlist.Track(CLIP2.toString(), "Two", "", "audio"))));
        playFor(CLIP, 1);
        send(service.getSkipAction(), null);
        assertPlaying(CLIP2);
        // After the skip, the notification title comes from the track's title rather than from the
        // file name.
        assertEquals("Two", service.getNotificationTitle());

        // Moves the position off 0 so that the rewind to 0 is actually observed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        send(service.getRewindAction(), null);
        assertEquals(0, service.player.getCurrentPosition());

        Uri page = Uri.parse("https://example.com/clips");
        // The URL action starts an ACTION_VIEW activity carrying the intent's data unchanged.
        send("com.lorrolia.laguuntukkamualyssadezekmp3.soundboard.action.URL", page);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(page, opened.getData());
    }

    @Test
    public void noisyOutputAndFocusLossPause() {
        playFor(CLIP, 1);
        // A becoming-noisy broadcast, as when headphones are unplugged, pauses playback. The idle
        // is needed to deliver the broadcast.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);

        // Play with null data resumes the current clip.
        send(service.getPlayAction(), null);
        assertPlaying(CLIP);
        AudioManager.OnAudioFocusChangeListener listener = audio.getLastAudioFocusRequest().listener;
        // A transient loss pauses playback and a later gain resumes it. After a permanent
        // AUDIOFOCUS_LOSS, a gain leaves playback Paused.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertPlaying(CLIP);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
    }
}
