/*
 * Serves two SQLite tables as a ContentProvider, with a UriMatcher mapping content URIs to tables.
 * Queries register their cursor for change notification on the URI, and writes notify that URI
 * afterwards. A single-channel URI becomes an _id selection on the channel table. Channel inserts
 * look up the link first and return the stored row's URI instead of adding a duplicate.
 */
package com.lorrolia.laguuntukkamualyssadezekmp3;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The feed tables (FeedContract) in SQLite. Inserting a channel whose link is stored already
 * gives that channel's URI.
 */
public class FeedProvider extends ContentProvider {
    private static final int CHANNELS = 1;
    private static final int CHANNEL = 2;
    private static final int ITEMS = 3;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(FeedContract.AUTHORITY, "youtube_channels", CHANNELS);
        // The # wildcard matches only a numeric segment, so youtube_channels/abc does not match
        // and table throws.
        MATCHER.addURI(FeedContract.AUTHORITY, "youtube_channels/#", CHANNEL);
        MATCHER.addURI(FeedContract.AUTHORITY, "youtube_items", ITEMS);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // The database file is opened lazily on the first getReadableDatabase or
        // getWritableDatabase call, which runs onCreate if the file is new.
        helper = new SQLiteOpenHelper(getContext(), "feeds.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE youtube_channels (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " title TEXT, link TEXT UNIQUE, last_update TEXT)");
                // UNIQUE (channel_id, video_id) makes inserting the same video twice in one
                // channel fail.
                db.execSQL("CREATE TABLE youtube_items (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " channel_id INTEGER, title TEXT, video_id TEXT, description TEXT, pubdate TEXT,"
                        + " thumb TEXT, last_update TEXT, UNIQUE (channel_id, video_id))");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /**
     * CHANNEL shares the channel table. An unmatched URI throws IllegalArgumentException from
     * every operation.
     */
    private static String table(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CHANNELS:
            case CHANNEL:
                return "youtube_channels";
            case ITEMS:
                return "youtube_items";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        if (MATCHER.match(uri) == CHANNEL) {
            // Replaces the caller's selection instead of adding to it. For example,
            // youtube_channels/7 queries _id = 7.
            selection = "_id = ?";
            selectionArgs = new String[] {uri.getLastPathSegment()};
        }
        Cursor cursor = helper.getReadableDatabase().query(table(uri), projection, selection,
                selectionArgs, null, null, sortOrder);
        // Cursors registered here are told to refresh when notifyChange is later called on this
        // URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        long id = -1;
        // Only the channel collection URI gets the link lookup. Items and single-channel URIs go
        // straight to insertOrThrow.
        if (MATCHER.match(uri) == CHANNELS) {
            Cursor existing = db.query(table(uri), new String[] {"_id"}, "link = ?",
                    new String[] {values.getAsString("link")}, null, null, null);
            if (existing.moveToFirst()) {
                id = existing.getLong(0);
            }
            existing.close();
        }
        // A found link skips both the insert and the notification, so a second insert of the same
        // link returns the first row's URI.
        if (id == -1) {
            // insertOrThrow raises SQLException on a constraint failure, such as a repeated video
            // in one channel.
            id = db.insertOrThrow(table(uri), null, values);
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // The caller's selection runs against the whole table, so for a single-channel URI the id
        // in the path is not applied. The notification is sent even when count is 0.
        int count = helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
