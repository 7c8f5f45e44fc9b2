/*
 * Each intent is handled on the IntentService worker thread, and all entries of one fetch get the
 * same refresh date. Each parsed entry updates the channel's row with the same video id, or is
 * inserted when no such row exists. When pruning is requested, the channel's rows whose date is
 * older than this run's date are deleted and the date is saved in shared preferences under the
 * channel id. Any fetch or parse failure skips both storing and pruning, but the closing broadcast
 * still goes out.
 */
package com.lorrolia.laguuntukkamualyssadezekmp3;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches a channel's feed in YouTube's Atom format and stores its entries as the channel's
 * items, once each by video id. It broadcasts FEED_STARTING when it starts and FEED_PROCESSED
 * when it ends, failed or not.
 */
public class YouTubeService extends IntentService {
    /**
     * Used only to match the entry title, so a title element from another namespace inside an
     * entry is not taken as the title.
     */
    private static final String ATOM = "http://www.w3.org/2005/Atom";

    public YouTubeService() {
        super("YouTubeService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("URL");
        // A missing extra gives the channel id "-1".
        String channelId = Long.toString(intent.getLongExtra("CHANNEL_ID", -1));
        sendBroadcast(new Intent("com.lorrolia.laguuntukkamualyssadezekmp3.intent.action.FEED_STARTING")
                .putExtra("URL", url));
        try {
            // Rows in the feed get this date and rows left out keep an older one; the prune below
            // relies on that difference.
            String refreshDate = DateFormats.formatNow();
            ContentResolver resolver = getContentResolver();
            for (ContentValues item : fetch(url)) {
                item.put("channel_id", channelId);
                item.put("last_update", refreshDate);
                // Updating first and inserting only when no row matched keeps a single row per
                // channel and video.
                String[] key = {channelId, item.getAsString("video_id")};
                if (resolver.update(FeedContract.YouTubeItems.CONTENT_URI, item,
                        "channel_id = ? AND video_id = ?", key) == 0) {
                    resolver.insert(FeedContract.YouTubeItems.CONTENT_URI, item);
                }
            }
            if (intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false)) {
                // Reached only after every entry was stored, because an exception jumps past it.
                resolver.delete(FeedContract.YouTubeItems.CONTENT_URI, "channel_id = ? AND last_update < ?",
                        new String[] {channelId, refreshDate});
                getSharedPreferences("com.lorrolia.laguuntukkamualyssadezekmp3.YouTubeRefreshDates",
                        Context.MODE_PRIVATE).edit().putString(channelId, refreshDate).apply();
            }
        } catch (IOException | XmlPullParserException e) {
            // The feed could not be had: the channel keeps the items it has.
        }
        sendBroadcast(new Intent("com.lorrolia.laguuntukkamualyssadezekmp3.intent.action.FEED_PROCESSED")
                .putExtra("URL", url).putExtra("STARTING", false));
    }

    /**
     * Returns one ContentValues per entry element, in feed order; an HTTP status of 400 or more is
     * raised as an IOException.
     */
    private static List<ContentValues> fetch(String url) throws IOException, XmlPullParserException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces on, getName gives the local name without a prefix, so yt:videoId
            // matches "videoId" and media:thumbnail matches "thumbnail", and getNamespace returns
            // the element's namespace URI.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(in, null);
            List<ContentValues> items = new ArrayList<ContentValues>();
            ContentValues item = null;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // getName is null for text events, so each test below checks the event type before
                // calling equals on the name.
                String name = parser.getName();
                if (event == XmlPullParser.START_TAG && name.equals("entry")) {
                    item = new ContentValues();
                } else if (event == XmlPullParser.END_TAG && name.equals("entry")) {
                    items.add(item);
                    item = null;
                } else if (event == XmlPullParser.START_TAG && item != null) {
                    if (name.equals("videoId")) {
                        // nextText returns the element's text and moves the parser to its end tag.
                        item.put("video_id", parser.nextText());
                    } else if (name.equals("title") && ATOM.equals(parser.getNamespace())) {
                        item.put("title", parser.nextText());
                    } else if (name.equals("published")) {
                        item.put("pubdate", parser.nextText());
                    } else if (name.equals("description")) {
                        item.put("description", parser.nextText());
                    } else if (name.equals("thumbnail")) {
                        item.put("thumb", parser.getAttributeValue(null, "url"));
                    }
                }
            }
            // The stream is closed only on success; the finally block still disconnects on every
            // path.
            in.close();
            return items;
        } finally {
            connection.disconnect();
        }
    }
}
