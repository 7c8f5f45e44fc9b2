/*
 * Callback that receives a cache key and that key's new status.
 */
package com.lorrolia.laguuntukkamualyssadezekmp3;

public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
