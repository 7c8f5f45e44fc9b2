package com.lorrolia.laguuntukkamualyssadezekmp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the audio cache's worker services. Each reports its result through
 * LocalBroadcastManager, echoing the extras it was started with.
 */
abstract class AudioCacheWorker extends IntentService {
    static final String EXTRA_PREFIX = "com.lorrolia.laguuntukkamualyssadezekmp3.extra.";
    private static final int NOTIFICATION_ID = 2;

    AudioCacheWorker(String name) {
        super(name);
    }

    final void report(String action, Intent started) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(started);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** For the workers started with startForegroundService. */
    final void showForeground() {
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
    }
}
