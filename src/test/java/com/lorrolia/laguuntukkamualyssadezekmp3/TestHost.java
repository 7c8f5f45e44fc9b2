/*
 * Test helper shared by the Robolectric tests. record registers one receiver with both
 * LocalBroadcastManager and the application, so broadcasts sent either way land in the same list.
 * await polls for up to 5 s of wall-clock time. On each pass it idles the main looper, returns and
 * removes the first recorded broadcast with the wanted action, and otherwise takes the next
 * started service intent and, if it is an IntentService, runs it synchronously on the test thread.
 * serve starts a JDK HttpServer on loopback that looks each request path up in a map at request
 * time, so callers can change the answers while it runs.
 */
package com.lorrolia.laguuntukkamualyssadezekmp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Plays the host for the tests: runs the IntentServices the app starts, idles the main looper,
 * records local and global broadcasts and serves files over HTTP on this machine.
 */
final class TestHost {
    /**
     * Filled by record's receiver and drained one at a time by await. An intent sent both locally
     * and globally is added twice.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Every started service intent that await took off the queue, including ones that are not
     * IntentServices.
     */
    final List<Intent> services = new ArrayList<>();

    void record(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
        RuntimeEnvironment.getApplication().registerReceiver(receiver, filter);
    }

    /** Runs started IntentServices and the looper until the action arrives, or fails after 5 s. */
    @SuppressWarnings("unchecked")
    Intent await(String action) throws Exception {
        // The deadline uses the wall clock, not Robolectric's shadow clock, because the fetches
        // run on real threads.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent b : broadcasts) {
                if (b.getAction().equals(action)) {
                    // Removing during the for-each is only safe because the method returns right
                    // after. It also means a later await needs a fresh broadcast.
                    broadcasts.remove(b);
                    return b;
                }
            }
            // getNextStartedService pops the queue, so each start is handled exactly once.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (started == null) {
                // Nothing to run yet, so sleep briefly to let work on other threads progress
                // before the next poll.
                Thread.sleep(10);
                continue;
            }
            services.add(started);
            Class<?> type = Class.forName(started.getComponent().getClassName());
            // Services that are not IntentServices are only recorded, never run.
            if (IntentService.class.isAssignableFrom(type)) {
                // Runs create, handleIntent and destroy in turn on this thread. The broadcasts it
                // sends are picked up on a later pass after the looper idles.
                Robolectric.buildIntentService((Class<? extends IntentService>) type, started)
                        .create().handleIntent().destroy();
            }
        }
        // The message lists the broadcasts that did arrive, to show what came instead.
        throw new AssertionError("no " + action + " in " + broadcasts);
    }

    /**
     * Keeps the order and one entry per intent, duplicates included.
     */
    static List<String> actions(List<Intent> intents) {
        List<String> result = new ArrayList<>();
        for (Intent intent : intents) {
            result.add(intent.getAction());
        }
        return result;
    }

    /** Serves each path's body with its content type ("404" answers not found). */
    static HttpServer serve(int port, Map<String, String[]> files) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            // Only the path is matched, so a query string is ignored. The map is read on each
            // request, which is how tests swap a feed between fetches.
            String[] file = files.get(exchange.getRequestURI().getPath());
            if (file == null || file[0].equals("404")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                // The length sent is the UTF-8 byte count, which differs from the character count
                // for non-ASCII text.
                byte[] body = file[1].getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", file[0]);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }
}
