package com.lorrolia.laguuntukkamualyssadezekmp3;

/**
 * The audio cache's entries as a bound client reads and marks them.
 */
public interface CacheStatusSource {
    String getCacheDirectory();

    CacheItem getItem(String key);

    boolean hasEntry(String key);

    boolean isCached(String key);

    void setPinned(String key, boolean pinned);

    void setProgress(String key, int progress);

    void setStatus(String key, CacheItem.CacheStatus status);

    void setProgressStatus(String key, int progress, CacheItem.CacheStatus status);

    String getFilePath(String key);

    String getFileName(String key);
}
