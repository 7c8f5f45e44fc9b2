/*
 * Runs as a foreground IntentService worker. It writes the map AudioCacheService holds under the
 * intent's file name to the app file of that name. It then broadcasts SAVED, or ERROR when no map
 * is registered or writing fails.
 */
package com.lorrolia.laguuntukkamualyssadezekmp3;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the cache map registered under EXTRA_FILENAME to the app's file of that name.
 */
public class AudioCacheSaver extends AudioCacheWorker {
    private static final String BROADCAST = "com.lorrolia.laguuntukkamualyssadezekmp3.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Goes first, before any file work.
        showForeground();
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getMap(filename);
        String result = "SAVED";
        try {
            if (map == null) {
                result = "ERROR";
            } else {
                map.save(this, filename);
            }
        } catch (IOException e) {
            result = "ERROR";
        }
        report(BROADCAST + result, intent);
    }
}
