package com.lorrolia.laguuntukkamualyssadezekmp3;

/**
 * The app's launcher screen: the videos of the channel whose feed the settings name.
 */
public class YouTubeActivity extends YouTubeActivityBase {
    @Override
    protected String getFeedUrl() {
        return getString(R.string.youtube_feed_url);
    }

    /** The list keeps what it shows until the new feed is stored. */
    @Override
    protected void prepareFeedUpdate() {
    }

    /** The refresh item already stops showing progress; nothing else follows a fetch. */
    @Override
    protected void onFeedStopped() {
    }
}
