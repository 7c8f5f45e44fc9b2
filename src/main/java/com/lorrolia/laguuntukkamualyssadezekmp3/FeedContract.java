package com.lorrolia.laguuntukkamualyssadezekmp3;

import android.net.Uri;

/**
 * The URIs of the feed tables that FeedProvider serves.
 */
public final class FeedContract {
    static final String AUTHORITY = "com.lorrolia.laguuntukkamualyssadezekmp3.feeds";

    private FeedContract() {
    }

    /** Channels: _id, title, link (unique), last_update. */
    public static final class YouTubeChannels {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/youtube_channels");
    }

    /** Videos: _id, channel_id, title, video_id, description, pubdate, thumb, last_update. */
    public static final class YouTubeItems {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/youtube_items");
    }
}
