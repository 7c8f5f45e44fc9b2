/*
 * Robolectric tests for two view parts. TintableImageView turns its tint color state list into a
 * color filter that follows the view's state until setTintList replaces both the list and the
 * mode. ColumnGridLayoutManager, on a large screen, changes its span count after layout based on
 * the RecyclerView's measured width, and keeps the given count on a normal screen.
 */
package com.lorrolia.laguuntukkamualyssadezekmp3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ViewPartsTest {
    /**
     * The assertions rely on PorterDuffColorFilter equality, which compares the color and the
     * mode.
     */
    private static PorterDuffColorFilter filter(int color, PorterDuff.Mode mode) {
        return new PorterDuffColorFilter(color, mode);
    }

    @Test
    public void tintFollowsStateAndSetTintListReplacesIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The tint comes in through an XML attribute pointing at a color state list resource, the
        // same way a layout would set it.
        TintableImageView view = new TintableImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tint, "@color/tint_states").build());
        assertEquals(filter(0xFF616161, PorterDuff.Mode.SRC_IN), view.getColorFilter());

        // Selecting the view changes its drawable state, and the filter color follows the state
        // list.
        view.setSelected(true);
        assertEquals(filter(0xFF1976D2, PorterDuff.Mode.SRC_IN), view.getColorFilter());

        // A single-color list replaces the state list and the mode, so pressing afterwards cannot
        // change the color.
        view.setTintList(ColorStateList.valueOf(Color.GREEN), PorterDuff.Mode.MULTIPLY);
        assertEquals(filter(Color.GREEN, PorterDuff.Mode.MULTIPLY), view.getColorFilter());
        view.setPressed(true);
        assertEquals(filter(Color.GREEN, PorterDuff.Mode.MULTIPLY), view.getColorFilter());
    }

    /**
     * Builds a RecyclerView of exactly the given pixel width inside a frame and returns the span
     * count after one layout pass. The qualifiers use mdpi, so dp and px are equal here.
     */
    private static int spanCountOn(int recyclerWidthPx) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recycler = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        recycler.setLayoutManager(manager);
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(recycler, new FrameLayout.LayoutParams(recyclerWidthPx, 400));
        activity.setContentView(frame);
        // The span count is only recomputed during layout, so the looper must run first.
        shadowOf(Looper.getMainLooper()).idle();
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1000dp-h700dp-large-mdpi")
    public void largeScreenPicksSpanCountNearestWantedColumnWidth() {
        // Wanted column: 1000 / 2 = 500 px; on 2000 px that is 4 columns.
        assertEquals(4, spanCountOn(2000));
        // With the same 500 px wanted column, 1000 px gives 1000 / 500 = 2 columns.
        assertEquals(2, spanCountOn(1000));
    }

    @Test
    @Config(qualifiers = "w400dp-h700dp-normal-mdpi")
    public void normalScreenKeepsGivenSpanCount() {
        // On a normal screen even 2000 px keeps the constructor's 2.
        assertEquals(2, spanCountOn(2000));
    }
}
