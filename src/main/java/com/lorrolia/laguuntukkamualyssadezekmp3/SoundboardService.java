/*
 * Plays short sounds on top of AudioService. onStartCommand routes each intent by its action
 * string to the inherited play, pause, skip, stop, rewind and URL handlers. A receiver registered
 * in onCreate and removed in onDestroy turns the audio-becoming-noisy broadcast into a pause
 * intent and passes it straight into onStartCommand. Play restarts a sound that is already
 * playing. Audio focus is requested as transient with ducking allowed, and output goes to the
 * system stream. The track and playback hook overrides do nothing here.
 */
package com.lorrolia.laguuntukkamualyssadezekmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
	/**
	 * Built once by buildAudioFocusRequest and then reused, so requestFocus and abandonFocus hand
	 * the same request instance to focusManager.
	 */
	protected AudioFocusRequest focusRequest = null;
	
	@Override
	public void onCreate() {
		super.onCreate();

		try {
			// The receiver is registered on the application context, so onDestroy unregisters it
			// from that same context. If registration fails, the exception is swallowed and
			// unplugging headphones will not pause playback.
			getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
			
		} catch (Exception e) {
			// Registration failures are ignored
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		try {
			// Unregistering a receiver that never got registered throws IllegalArgumentException,
			// which is swallowed here.
			getApplicationContext().unregisterReceiver(noisyReceiver);

		} catch (Exception e) {
			// Unregistration failures are ignored
		}
	}
	
    /**
     * The platform sends ACTION_AUDIO_BECOMING_NOISY when output is about to switch to the
     * speaker, for example when headphones are unplugged.
     */
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
            	// This intent is never sent through startService; it is handed to onStartCommand
            	// by a direct call, so only its action and extras matter. ACTION_PAUSE here
            	// resolves to this class's private soundboard constant.
            	Intent pauseIntent = new Intent(ACTION_PAUSE, null, context, AudioService.class);
            	pauseIntent.putExtra("com.lorrolia.laguuntukkamualyssadezekmp3.extra.IGNORE_PAUSE_IF_STOPPED", true);
            	
            	// Calls onStartCommand in-process with flags and startId of 0, which the dispatch
            	// below does not read.
            	SoundboardService.this.onStartCommand(pauseIntent, 0, 0);
            }
        }
    };
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, or one whose action matches none of the constants, does nothing. Each
		// comparison is written as constant.equals(action), so a null action simply falls through.
		if (intent != null) {
			String action = intent.getAction();
		
			if (ACTION_PLAY.equals(action)) {
				play(intent);
				
			} else if (ACTION_PAUSE.equals(action)) {
				pause(true);

			} else if (ACTION_SKIP.equals(action)) {
				skip();

			} else if (ACTION_STOP.equals(action)) {
				stop();

			} else if (ACTION_REWIND.equals(action)) {
				rewind();

			} else if (ACTION_URL.equals(action)) {
				openUrl(intent);

			} else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
				pauseIfPlaying();

			} else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
				playIfPaused(intent);

			}
		}

		return START_NOT_STICKY; // Means we started the service, but don't want it to
		// restart in case it's killed.
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}
	
	@Override
	final void play(Intent intent) {
		// Seek back to the start if a sound is already playing
		if (playbackState == PlaybackState.Playing && player != null
				&& player.canPerform(StatefulMediaPlayer.Operation.SEEK_TO)) {
			// The seek happens only when the player reports SEEK_TO as allowed in its current
			// state; otherwise super.play runs without rewinding first.
			player.seekTo(0);
		}
		
		super.play(intent);
	}
	
	@Override
	final AudioFocusRequest buildAudioFocusRequest() {
		if (focusRequest == null) {
			// With setWillPauseWhenDucked(true), the system does not lower the volume itself on a
			// duck; it notifies the focusManager listener instead. Delayed gain is accepted, so a
			// request can be granted later.
			focusRequest = (new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)).setAudioAttributes(getAudioAttributes()).setAcceptsDelayedFocusGain(true).setWillPauseWhenDucked(true).setOnAudioFocusChangeListener(focusManager).build();
		}
		
		return focusRequest;
	}
	
	@Override
	final void requestFocus() {
		// API 26 and above use the AudioFocusRequest object; older versions use the legacy call
		// with the same MAY_DUCK gain. focusState changes only when the request is granted, so a
		// refused request is retried on the next call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (focusState != FocusState.Focused && focusManager != null) {
				if (focusManager.requestFocus(buildAudioFocusRequest())) {
					focusState = AudioService.FocusState.Focused;
				}
			}
			
		} else {
			if (focusState != FocusState.Focused && focusManager != null) {
				if (focusManager.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
					focusState = AudioService.FocusState.Focused;
				}
			}
		}
	}

	@Override
	final void abandonFocus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (focusState == FocusState.Focused && focusManager != null) {
				if (focusManager.abandonFocus(buildAudioFocusRequest())) {
					// The state drops to NoFocusNoDuck only when the abandon succeeds, so a failed
					// abandon leaves focusState as Focused.
					focusState = AudioService.FocusState.NoFocusNoDuck;
				}
			}
			
		} else {
			if (focusState == FocusState.Focused && focusManager != null) {
				if (focusManager.abandonFocus()) {
					focusState = AudioService.FocusState.NoFocusNoDuck;
				}
			}
		}
	}
	
	@Override
	public void onPrepared(MediaPlayer mediaPlayer){
		// Runs once the player is prepared. It marks the state Playing, then sets the notification
		// text to the title plus the localized "playing" label, for example "Title (Playing)".
		setPlaybackState(PlaybackState.Playing);
		
		updateNotification(getNotificationTitle() + " (" +  getString(R.string.audio_notification_playing) + ")");

		showNotification();
	}
	
	@Override
	final int getStreamType() {
		// Sounds play on the system stream, so the system volume controls them rather than the
		// media volume.
		return AudioManager.STREAM_SYSTEM;
	}
	
	@Override
	final int getFocusGain() {
		// requestFocus does not read this value; it passes AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
		// directly.
		return AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
	}
	
	/**
	 * Title, track and playback hooks are deliberately empty for the soundboard.
	 */
	@Override
	protected final void onTitleChanged(String title) {

	}
	
	@Override
	protected final void onTrackChanged(String songChannelId, long songId) {

	}

	@Override
	protected final void onPlaybackPaused() {
	}

	@Override
	protected final void onPlaybackStopped() {
	}

	@Override
	protected final void onPlaybackSkipped() {
	}

	@Override
	protected final void onPlaybackRewound() {
	}
		
	/**
	 * The action getters expose the private soundboard action strings that onStartCommand
	 * dispatches on.
	 */
	@Override
	public final String getPlayAction() {
		return ACTION_PLAY;
	}

	@Override
	public final String getPauseAction() {
		return ACTION_PAUSE;
	}

	@Override
	public final String getStopAction() {
		return ACTION_STOP;
	}

	@Override
	public final String getSkipAction() {
		return ACTION_SKIP;
	}

	@Override
	public final String getRewindAction() {
		return ACTION_REWIND;
	}

	/**
	 * Each of these strings is matched in onStartCommand. ACTION_PAUSE is also the action of the
	 * intent built by the noisy receiver.
	 */
	private static final String ACTION_PLAY = "com.lorrolia.laguuntukkamualyssadezekmp3.soundboard.action.PLAY";
	private static final String ACTION_PAUSE = "com.lorrolia.laguuntukkamualyssadezekmp3.soundboard.action.PAUSE";
	private static final String ACTION_STOP = "com.lorrolia.laguuntukkamualyssadezekmp3.soundboard.action.STOP";
	private static final String ACTION_SKIP = "com.lorrolia.laguuntukkamualyssadezekmp3.soundboard.action.SKIP";
	private static final String ACTION_REWIND = "com.lorrolia.laguuntukkamualyssadezekmp3.soundboard.action.REWIND";
	private static final String ACTION_URL = "com.lorrolia.laguuntukkamualyssadezekmp3.soundboard.action.URL";
	private static final String ACTION_PAUSE_IF_PLAYING = "com.lorrolia.laguuntukkamualyssadezekmp3.soundboard.action.PAUSE_IF_PLAYING";
	private static final String ACTION_PLAY_IF_PAUSED = "com.lorrolia.laguuntukkamualyssadezekmp3.soundboard.action.PLAY_IF_PAUSED";

}
