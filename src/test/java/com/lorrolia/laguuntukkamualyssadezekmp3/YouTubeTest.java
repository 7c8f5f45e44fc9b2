/*
 * Robolectric tests for the launcher's feed screen, run against a local HttpServer on port 8089
 * that serves Atom feeds from a mutable path map. setUp serves a two-entry feed and records
 * FEED_PROCESSED broadcasts. Each test opens the launcher, lets TestHost.await run YouTubeService
 * until processing is announced, and reads the titles from the RecyclerView's rows. The tests
 * cover fetch skipping based on last_update, refresh progress, failed fetches, stopping on pause,
 * and each screen using its own feed URL. open, titles and PROCESSED are also used outside this
 * class.
 */
package com.lorrolia.laguuntukkamualyssadezekmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class YouTubeTest {
    static final String PROCESSED = "com.lorrolia.laguuntukkamualyssadezekmp3.intent.action.FEED_PROCESSED";
    private final Application app = RuntimeEnvironment.getApplication();
    private final TestHost host = new TestHost();
    private final Map<String, String[]> files = new HashMap<>();
    private HttpServer server;

    /**
     * Builds an Atom feed with the yt and media namespaces and one entry per title. The video id
     * is the title's hashCode, so the same title keeps the same id across feeds, as "Second song"
     * does in the refresh test.
     */
    static String feed(String... titles) {
        StringBuilder feed = new StringBuilder("<feed xmlns:yt=\"http://www.youtube.com/xml/schemas/2015\""
                + " xmlns:media=\"http://search.yahoo.com/mrss/\" xmlns=\"http://www.w3.org/2005/Atom\"><title>Channel</title>");
        for (String title : titles) {
            feed.append("<entry><yt:videoId>").append(title.hashCode()).append("</yt:videoId><title>").append(title)
                    .append("</title><published>2026-11-02T10:00:00+00:00</published><media:group><media:title>x")
                    .append("</media:title><media:thumbnail url=\"t.jpg\"/><media:description>d</media:description>")
                    .append("</media:group></entry>");
        }
        return feed.append("</feed>").toString();
    }

    /** The launcher activity, opened from the launcher intent as the host does. */
    @SuppressWarnings("unchecked")
    static ActivityController<Activity> open(Application app) throws Exception {
        // Resolves the launcher activity through the package manager rather than naming its class,
        // and setup() takes it through create, start and resume.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<Activity> type = (Class<Activity>) Class.forName(launch.getComponent().getClassName());
        return Robolectric.buildActivity(type, launch).setup();
    }

    /** The titles the list shows, once the loader has delivered at least one row. */
    static List<String> titles(Activity activity) throws Exception {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        for (int i = 0; i < 100 && list.getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    /**
     * An expanded action view on the refresh item is how the screen shows progress.
     */
    private boolean refreshing(Activity activity) {
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        return refresh.isActionViewExpanded();
    }

    @Before
    public void setUp() throws Exception {
        files.put("/feed.xml", new String[] {"application/atom+xml", feed("First song", "Second song")});
        // Port 8089 is also the one OtherFeedActivity's URL names.
        server = TestHost.serve(8089, files);
        host.record(PROCESSED);
    }

    @After
    public void tearDown() {
        // Stopping the server frees the port for the next test's server.
        server.stop(0);
    }

    @Test
    public void openingFetchesOnceAndListsTitles() throws Exception {
        Activity first = open(app).get();
        host.await(PROCESSED);
        assertEquals(Arrays.asList("First song", "Second song"), titles(first));

        Activity again = open(app).get();
        // A second open right after a fetch starts no service and shows the stored titles.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(Arrays.asList("First song", "Second song"), titles(again));

        ContentValues sixMinutesOld = new ContentValues();
        // Keeps the first 11 characters of the current timestamp and sets the time to midnight,
        // moving the stored update time back so that the next open fetches again.
        sixMinutesOld.put("last_update", DateFormats.formatNow().substring(0, 11) + "00:00:00.000");
        app.getContentResolver().update(FeedContract.YouTubeChannels.CONTENT_URI, sixMinutesOld, null, null);
        // Not awaited: the test only checks which service was started.
        open(app);
        assertEquals(YouTubeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void refreshShowsProgressAndDropsEntriesGoneFromFeed() throws Exception {
        Activity activity = open(app).get();
        host.await(PROCESSED);
        // Changed after the first fetch, so the refresh gets the new feed.
        files.put("/feed.xml", new String[] {"application/atom+xml", feed("Second song", "Third song")});
        List<Boolean> refreshingOnStart = new ArrayList<>();
        // Registered on the application, so it samples the refresh state at the moment the global
        // FEED_STARTING broadcast arrives.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshingOnStart.add(refreshing(activity));
            }
        }, new IntentFilter("com.lorrolia.laguuntukkamualyssadezekmp3.intent.action.FEED_STARTING"));
        shadowOf(activity).clickMenuItem(R.id.refresh);
        host.await(PROCESSED);
        // Exactly one start broadcast was seen, and progress was already showing at that moment.
        assertEquals(Arrays.asList(true), refreshingOnStart);
        assertFalse(refreshing(activity));
        // "First song" is gone because it no longer appears in the feed.
        assertEquals(Arrays.asList("Second song", "Third song"), titles(activity));
    }

    @Test
    public void failedFetchEndsRefreshingAndKeepsList() throws Exception {
        Activity activity = open(app).get();
        host.await(PROCESSED);
        // The first refresh gets a 404 and the second gets no server at all. Both still end with
        // FEED_PROCESSED, and the earlier titles remain.
        files.put("/feed.xml", new String[] {"404", ""});
        shadowOf(activity).clickMenuItem(R.id.refresh);
        host.await(PROCESSED);
        server.stop(0);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        host.await(PROCESSED);
        assertFalse(refreshing(activity));
        assertEquals(Arrays.asList("First song", "Second song"), titles(activity));
    }

    @Test
    public void pauseStopsServiceAndResumeFetchesInterruptedFeedAgain() throws Exception {
        ActivityController<Activity> controller = open(app);
        // Opening starts the service without awaiting it, and pausing stops it before it runs.
        assertEquals(YouTubeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        controller.pause();
        assertEquals(YouTubeService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Resuming starts a new fetch, which await then runs to completion.
        controller.resume();
        host.await(PROCESSED);
        assertEquals(Arrays.asList("First song", "Second song"), titles(controller.get()));
    }

    /** A second feed screen, as another subclass of the base would show it. */
    public static class OtherFeedActivity extends YouTubeActivity {
        @Override
        protected String getFeedUrl() {
            return "http://127.0.0.1:8089/other.xml";
        }
    }

    @Test
    public void returningToFirstScreenFetchesItsOwnFeed() throws Exception {
        ActivityController<Activity> first = open(app);
        host.await(PROCESSED);
        files.put("/other.xml", new String[] {"application/atom+xml", feed("Other song")});
        Robolectric.buildActivity(OtherFeedActivity.class).setup();
        host.await(PROCESSED);
        ContentValues stale = new ContentValues();
        // Blanks last_update with no selection, so resuming the first screen has to fetch again.
        stale.put("last_update", "");
        app.getContentResolver().update(FeedContract.YouTubeChannels.CONTENT_URI, stale, null, null);
        first.pause().resume();
        // The URL extra must be the first screen's own feed URL from resources, not the other
        // screen's.
        assertEquals(app.getString(R.string.youtube_feed_url), shadowOf(app).getNextStartedService().getStringExtra("URL"));
    }
}
