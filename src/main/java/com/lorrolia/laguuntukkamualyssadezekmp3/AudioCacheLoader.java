/*
 * Runs as an IntentService worker. It reads the cache map saved under the intent's file name,
 * registers it with AudioCacheService under that name, and broadcasts LOADED, FILE_NOT_FOUND or
 * ERROR on its prefix, echoing the start extras.
 */
package com.lorrolia.laguuntukkamualyssadezekmp3;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's cache file named by EXTRA_FILENAME into a new map and registers it under that
 * name.
 */
public class AudioCacheLoader extends AudioCacheWorker {
    private static final String BROADCAST = "com.lorrolia.laguuntukkamualyssadezekmp3.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "LOADED";
        // FileNotFoundException is caught before its superclass IOException. On either failure no
        // map is registered.
        try {
            AudioCacheService.registerMap(filename, AudioCacheMap.load(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        report(BROADCAST + result, intent);
    }
}
