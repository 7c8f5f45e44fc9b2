package com.lorrolia.laguuntukkamualyssadezekmp3;

/**
 * One entry of the audio cache: where the track's file is, whether it is cached, and how far its
 * download has got.
 */
public class CacheItem {
    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String filePath = "";
    boolean cached;
    CacheStatus status = CacheStatus.READY;
    int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
