/*
 * Holds a list of tracks together with the current track index, playback position and play and
 * repeat modes, and stores it in an app-private file. PlaylistLoader.save writes a timestamp, the
 * header fields, a track count and four UTF strings per track, and load reads them back in exactly
 * that order, so the two methods must change together. PlaylistExpander builds a playlist from
 * four parallel arrays and stops early once its state is set to CANCELLED. Both helpers keep their
 * state volatile, so a change made on another thread is seen by their loops.
 */
package com.lorrolia.laguuntukkamualyssadezekmp3;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The tracks the audio player plays, with where it is in them and how it moves on.
 */
public class Playlist {
    /**
     * Each of the four strings must be non-null and at most 65535 bytes when UTF-8 encoded for
     * save to succeed, since DataOutputStream.writeUTF cannot write null or longer strings.
     */
    static class Track {
        final String file;
        final String title;
        final String description;
        final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    final String id;
    final String name;
    /**
     * currentTrack, currentPosition, playMode and repeatMode stay mutable so playback can update
     * them before the next save; id, name and the list reference cannot change.
     */
    int currentTrack;
    int currentPosition;
    int playMode;
    int repeatMode;
    final List<Track> tracks;

    Playlist(String id, String name, int currentTrack, int currentPosition, int playMode,
             int repeatMode, List<Track> tracks) {
        this.id = id;
        this.name = name;
        this.currentTrack = currentTrack;
        this.currentPosition = currentPosition;
        this.playMode = playMode;
        this.repeatMode = repeatMode;
        // The list is stored as given, not copied, so the caller and this playlist share it.
        this.tracks = tracks;
    }

    /** The playlist that the loader read. */
    Playlist(PlaylistLoader loader, Context context) {
        // Copies every field of the loader's playlist and shares its track list; the loader must
        // have loaded or been given a playlist first, because its playlist field starts out null.
        this(loader.playlist.id, loader.playlist.name, loader.playlist.currentTrack,
                loader.playlist.currentPosition, loader.playlist.playMode,
                loader.playlist.repeatMode, loader.playlist.tracks);
    }

    /**
     * Reads a playlist from, or writes one to, the app's file of a given name, with the time it
     * was saved.
     */
    static class PlaylistLoader {
        enum LoadState { PENDING, RUNNING, DONE, CANCELLED, ERROR }

        volatile LoadState state = LoadState.PENDING;
        /**
         * Milliseconds since the epoch: set from the clock by save, and read back from the file's
         * first eight bytes by load.
         */
        long timestamp;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Replaces playlist only when the whole header and track loop are read; on an IOException
         * the previous playlist stays and state becomes ERROR.
         */
        void load(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            DataInputStream in = null;
            try {
                in = new DataInputStream(context.openFileInput(filename));
                timestamp = in.readLong();
                String id = in.readUTF();
                String name = in.readUTF();
                int currentTrack = in.readInt();
                int currentPosition = in.readInt();
                int playMode = in.readInt();
                int repeatMode = in.readInt();
                List<Track> tracks = new ArrayList<Track>();
                // A zero or negative count reads no tracks. If the state turns CANCELLED partway
                // through, for example after 2 of 5 tracks, the playlist is still built with those
                // 2 and the state stays CANCELLED.
                for (int count = in.readInt(); count > 0 && !isCancelled(); count--) {
                    tracks.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                playlist = new Playlist(id, name, currentTrack, currentPosition, playMode, repeatMode, tracks);
            } catch (IOException e) {
                state = LoadState.ERROR;
                throw e;
            } finally {
                if (in != null) {
                    in.close();
                }
            }
            // A cancelled load must not be reported as DONE, even though playlist was replaced.
            if (!isCancelled()) {
                state = LoadState.DONE;
            }
        }

        /**
         * Needs a playlist, so it is only usable on a loader built with one or after a load.
         */
        void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            timestamp = System.currentTimeMillis();
            DataOutputStream out = null;
            try {
                // MODE_PRIVATE replaces any existing file of that name rather than appending to
                // it.
                out = new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE));
                out.writeLong(timestamp);
                out.writeUTF(playlist.id);
                out.writeUTF(playlist.name);
                out.writeInt(playlist.currentTrack);
                out.writeInt(playlist.currentPosition);
                out.writeInt(playlist.playMode);
                out.writeInt(playlist.repeatMode);
                // The count goes before the tracks so load knows how many four-string groups to
                // read.
                out.writeInt(playlist.tracks.size());
                for (Track track : playlist.tracks) {
                    out.writeUTF(track.file);
                    out.writeUTF(track.title);
                    out.writeUTF(track.description);
                    out.writeUTF(track.type);
                }
            } catch (IOException e) {
                state = LoadState.ERROR;
                throw e;
            } finally {
                if (out != null) {
                    out.close();
                }
            }
            state = LoadState.DONE;
        }
    }

    /**
     * Builds a playlist of the given id and name from arrays of track files, titles,
     * descriptions and types.
     */
    static class PlaylistExpander {
        enum ExpandState { PENDING, RUNNING, DONE, CANCELLED }

        volatile ExpandState state = ExpandState.PENDING;
        /**
         * These four default to 0 and are copied into the playlist only when build is called, so
         * set them beforehand.
         */
        int currentTrack;
        int currentPosition;
        int playMode;
        int repeatMode;
        private final String id;
        private final String name;
        private final List<Track> tracks = new ArrayList<Track>();

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        void cancel() {
            state = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        /**
         * files drives the loop, so the other three arrays must be at least as long or an
         * ArrayIndexOutOfBoundsException follows. Returns itself so build can be chained.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = ExpandState.RUNNING;
            // With three files and a cancel after the first add, the list holds one track and the
            // state stays CANCELLED.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], types[i]));
            }
            if (!isCancelled()) {
                state = ExpandState.DONE;
            }
            return this;
        }

        Playlist build() {
            // Passes its own list, so tracks added by a later expand call also show up in a
            // playlist already built.
            return new Playlist(id, name, currentTrack, currentPosition, playMode, repeatMode, tracks);
        }
    }
}
