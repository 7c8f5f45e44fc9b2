/*
 * Robolectric tests of AudioCacheService, run against a local HTTP server on port 18081 that
 * serves one audio file and one HTML page. TestHost records the listed broadcast actions, and each
 * test waits on them with await. The tests cover a download and its autoplay, the already-cached
 * path, delete while offline, refused and offline downloads, saving and reloading the index,
 * merging an old index through AudioCacheLoader, a download that finishes after the current cache
 * file changed, and eviction when the map is full. Every service created is destroyed and the
 * server stopped after each test.
 */
package com.lorrolia.laguuntukkamualyssadezekmp3;

import static com.lorrolia.laguuntukkamualyssadezekmp3.AudioCacheService.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * The port must match the one the server is started on in setUp.
     */
    private static final String TRACK = "http://127.0.0.1:18081/track.mp3";
    private final TestHost host = new TestHost();
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        Map<String, String[]> files = new HashMap<>();
        // track.mp3 is served as audio/mpeg and page.mp3 as HTML; the tests expect the HTML
        // response to be refused, and none.mp3 is not served at all.
        files.put("/track.mp3", new String[] {"audio/mpeg", "ID3 track bytes"});
        files.put("/page.mp3", new String[] {"text/html; charset=utf-8", "<html></html>"});
        server = TestHost.serve(18081, files);
        // "autoplay" is the action of the PendingIntent passed with autoplay downloads, so its
        // broadcast shows that the autoplay path ran.
        host.record(BROADCAST_DOWNLOADING, BROADCAST_DOWNLOADED, BROADCAST_ALREADY_IN_CACHE,
                BROADCAST_ERROR, BROADCAST_DELETED, BROADCAST_SAVED, BROADCAST_LOADED, "autoplay");
    }

    /** Destroyed after each test: the local broadcast manager outlives the test's application. */
    private AudioCacheService create(Intent intent) {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, intent).create();
        services.add(controller);
        return controller.get();
    }

    @After
    public void tearDown() {
        for (ServiceController<AudioCacheService> controller : services) {
            controller.destroy();
        }
        server.stop(0);
        registerMap("index", null);
    }

    private AudioCacheService start(Intent intent) {
        AudioCacheService service = create(intent);
        // create only runs onCreate, so the intent is delivered through onStartCommand directly
        // with start id 1; later calls in a test use 2 and 3.
        service.onStartCommand(intent, 0, 1);
        return service;
    }

    private static Intent download(String uri) {
        return new Intent(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, uri);
    }

    private static CacheStatusSource bind(AudioCacheService service) {
        // The binder hands back the service itself, so the tests reach the CacheStatusSource
        // methods on the same object.
        return ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
    }

    private static void offline() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app's connectivity check report no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
    }

    private AudioCacheService downloadTrack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AudioCacheService service = start(download(TRACK).putExtra(EXTRA_AUTOPLAY, true).putExtra(EXTRA_AUTOPLAY_INTENT,
                PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE)));
        // Expected order: DOWNLOADING, then DOWNLOADED for this URI, then the autoplay broadcast.
        host.await(BROADCAST_DOWNLOADING);
        assertEquals(TRACK, host.await(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_FROM_URI));
        host.await("autoplay");
        return service;
    }

    @Test
    public void downloadCachesTrackThenDeleteRemovesIt() throws Exception {
        AudioCacheService service = downloadTrack();
        CacheStatusSource cache = bind(service);
        File file = new File(cache.getFilePath(TRACK));
        assertTrue(cache.isCached(TRACK));
        // The cached file sits directly inside the cache directory.
        assertEquals(file.getParent(), cache.getCacheDirectory());
        assertArrayEquals("ID3 track bytes".getBytes("UTF-8"), Files.readAllBytes(file.toPath()));

        // A repeat download of a cached URI is answered with ALREADY_IN_CACHE and starts no
        // foreground notification.
        service.onStartCommand(download(TRACK), 0, 2);
        host.await(BROADCAST_ALREADY_IN_CACHE);
        assertNull(shadowOf(service).getLastForegroundNotification());

        // Going offline first shows that delete does not need a network.
        offline();
        service.onStartCommand(new Intent(ACTION_DELETE).putExtra(EXTRA_FROM_URI, TRACK), 0, 3);
        assertEquals(TRACK, host.await(BROADCAST_DELETED).getStringExtra(EXTRA_FROM_URI));
        assertFalse(file.exists());
        assertFalse(cache.isCached(TRACK));
    }

    @Test
    public void refusedOrOfflineDownloadCachesNothing() throws Exception {
        // Covers a wrong content type and a missing file; both must leave ERROR status and no
        // file.
        for (String uri : new String[] {"http://127.0.0.1:18081/page.mp3", "http://127.0.0.1:18081/none.mp3"}) {
            AudioCacheService service = start(download(uri));
            host.await(BROADCAST_ERROR);
            assertFalse(service.isCached(uri));
            assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(uri).status);
            assertFalse(new File(service.getFilePath(uri)).exists());
        }
        // Offline, a started download shows no notification, enqueueDownload returns false and
        // adds no entry, and no service is started.
        offline();
        AudioCacheService service = start(download(TRACK));
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertFalse(service.enqueueDownload(TRACK, false, false, null));
        assertFalse(service.hasEntry(TRACK));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void savedIndexLoadsIntoNewInstance() throws Exception {
        AudioCacheService first = downloadTrack();
        first.onStartCommand(new Intent(ACTION_SAVE_CACHE).putExtra(EXTRA_FILENAME, "index"), 0, 2);
        assertEquals("index", host.await(BROADCAST_SAVED).getStringExtra(EXTRA_FILENAME));

        // The second instance has to read the index back from the saved file.
        registerMap("index", null);
        AudioCacheService second = create(new Intent());
        bind(second);
        second.setCurrentCache("index", false);
        host.await(BROADCAST_LOADED);
        assertTrue(second.isCached(TRACK));

        // Loading a file that does not exist ends with an ERROR broadcast.
        second.onStartCommand(new Intent(ACTION_LOAD_CACHE).putExtra(EXTRA_FILENAME, "missing"), 0, 2);
        host.await(BROADCAST_ERROR);
    }

    @Test
    public void mergeAndDeleteLoadTakesTheFileIntoCurrentCache() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setCached(TRACK, true);
        old.save(app, "old");
        AudioCacheService service = create(new Intent());
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA_FILENAME, "old")
                .putExtra(EXTRA_MERGE_AND_DELETE, true));
        assertEquals("old", host.await(BROADCAST_LOADED).getStringExtra(EXTRA_FILENAME));
        assertTrue(service.isCached(TRACK));
        // The old file can still exist when LOADED arrives, so this polls up to 100 times, 10 ms
        // apart, idling the main looper on each pass.
        for (int i = 0; i < 100 && app.getFileStreamPath("old").exists(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(app.getFileStreamPath("old").exists());
    }

    @Test
    public void downloadForAnotherCacheFileUpdatesThatFile() throws Exception {
        AudioCacheService service = create(new Intent());
        service.setCurrentCache("index", false);
        // "index" does not exist yet, so switching to it first broadcasts ERROR.
        host.await(BROADCAST_ERROR); // no such file yet
        service.download(TRACK);
        // The cache file changes while the download started under "index" is still running; the
        // result must be written to "index", not to the current map.
        service.setCurrentCache("other", false);
        host.await(BROADCAST_DOWNLOADED);
        assertFalse(service.isCached(TRACK));
        assertTrue(AudioCacheMap.load(service, "index").isCached(TRACK));
        registerMap("other", null);
    }

    @Test
    public void fullMapDropsLeastRecentlyUsedEntryAndItsFile() throws Exception {
        AudioCacheService service = downloadTrack();
        File file = new File(service.getFilePath(TRACK));
        // After downloadTrack the map holds one entry; adding getDefaultSize new keys exceeds the
        // limit by one, so TRACK, the least recently used, is dropped with its file while key0
        // stays.
        for (int i = 0; i < getDefaultSize(); i++) {
            service.setStatus("key" + i, CacheItem.CacheStatus.READY);
        }
        assertEquals(TRACK, host.await(BROADCAST_DELETED).getStringExtra(EXTRA_FROM_URI));
        assertFalse(file.exists());
        assertFalse(service.hasEntry(TRACK));
        assertTrue(service.hasEntry("key0"));
    }
}
