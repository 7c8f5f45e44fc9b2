/*
 * Records a finished download as a foreground worker. It uses the registered map for the named
 * file, else loads it from disk, else starts an empty one. It then sets the key's path, cached
 * flag and DOWNLOADED status, saves the file and broadcasts SAVED or ERROR.
 */
package com.lorrolia.laguuntukkamualyssadezekmp3;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a finished download in a cache file that is not the current one, and saves that file.
 */
public class AudioCacheUpdater extends AudioCacheWorker {
    private static final String BROADCAST = "com.lorrolia.laguuntukkamualyssadezekmp3.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        showForeground();
        String filename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error: the new map holds only this entry when it is
                    // saved.
                    map = new AudioCacheMap(AudioCacheService.getDefaultSize(), null);
                }
            }
            map.setFilePath(key, intent.getStringExtra(EXTRA_PREFIX + "PATH"));
            map.setCached(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            map.save(this, filename);
        } catch (IOException e) {
            result = "ERROR";
        }
        report(BROADCAST + result, intent);
    }
}
