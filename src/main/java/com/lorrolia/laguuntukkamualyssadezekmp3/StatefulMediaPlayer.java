/*
 * Wraps MediaPlayer and mirrors its playback state in a field, which each overridden call updates
 * after the platform call returns and which the prepared, completion and error callbacks also
 * update. canPerform reads that field to say whether start, pause or seek is allowed right now.
 * The constructor installs its own prepared listener on the superclass; setOnPreparedListener only
 * stores the caller's listener, which that internal listener calls after marking Prepared.
 */
package com.lorrolia.laguuntukkamualyssadezekmp3;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

/**
 * A MediaPlayer that keeps track of its own state, so callers can ask whether an operation is
 * allowed before performing it (MediaPlayer's documented state diagram).
 */
public class StatefulMediaPlayer extends MediaPlayer {
    enum State { Idle, Initialized, Preparing, Prepared, Started, Paused, PlaybackCompleted, Error, End }

    enum Operation { START, PAUSE, SEEK_TO }

    private State state = State.Idle;
    private OnPreparedListener preparedListener;

    StatefulMediaPlayer() {
        super.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                state = State.Prepared;
                if (preparedListener != null) {
                    preparedListener.onPrepared(mediaPlayer);
                }
            }
        });
        // Completion and error listeners are not wrapped, so setting another one replaces these
        // and the field stops following those events.
        setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                state = State.PlaybackCompleted;
            }
        });
        setOnErrorListener(new OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                state = State.Error;
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // the completion listener and the state stays Error.
                return true;
            }
        });
    }

    /**
     * PAUSE needs Started or Paused; START and SEEK_TO also allow Prepared and PlaybackCompleted.
     * For example, after a track ends the state is PlaybackCompleted, so start is allowed but
     * pause is not.
     */
    boolean canPerform(Operation operation) {
        switch (operation) {
            case PAUSE:
                return state == State.Started || state == State.Paused;
            default:
                return state == State.Prepared || state == State.Started
                        || state == State.Paused || state == State.PlaybackCompleted;
        }
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    @Override
    public void setDataSource(Context context, Uri uri) throws IOException {
        super.setDataSource(context, uri);
        // Set only after the superclass call returns, so if it throws, the recorded state stays as
        // it was.
        state = State.Initialized;
    }

    @Override
    public void prepareAsync() {
        super.prepareAsync();
        state = State.Preparing;
    }

    @Override
    public void start() {
        super.start();
        state = State.Started;
    }

    @Override
    public void pause() {
        super.pause();
        state = State.Paused;
    }

    @Override
    public void reset() {
        super.reset();
        state = State.Idle;
    }

    @Override
    public void release() {
        super.release();
        state = State.End;
    }
}
