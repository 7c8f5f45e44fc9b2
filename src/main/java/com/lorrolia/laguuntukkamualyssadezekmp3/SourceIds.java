package com.lorrolia.laguuntukkamualyssadezekmp3;

import android.app.Activity;
import android.content.Context;

final class SourceIds {
    /** The extra that gives a screen its source id. */
    static final String EXTRA_SOURCE_ID = "com.lorrolia.laguuntukkamualyssadezekmp3.extra.SOURCE_ID";

    private SourceIds() {
    }

    /** The source id the activity was started with, -1 where none is given. */
    static int fromContext(Context context) {
        return context instanceof Activity
                ? ((Activity) context).getIntent().getIntExtra(EXTRA_SOURCE_ID, -1) : -1;
    }
}
