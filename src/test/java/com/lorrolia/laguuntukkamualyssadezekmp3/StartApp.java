package com.lorrolia.laguuntukkamualyssadezekmp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The program's start, run by the README's command (not by mvn test alone): opens the launcher
 * screen against the stub server, prints the titles the list shows, taps refresh and prints them
 * again.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestHost host = new TestHost();
        host.record(YouTubeTest.PROCESSED);
        Activity activity = YouTubeTest.open(app).get();
        host.await(YouTubeTest.PROCESSED);
        System.out.println("Videos: " + YouTubeTest.titles(activity));
        shadowOf(activity).clickMenuItem(R.id.refresh);
        host.await(YouTubeTest.PROCESSED);
        System.out.println("After refresh: " + YouTubeTest.titles(activity));
    }
}
