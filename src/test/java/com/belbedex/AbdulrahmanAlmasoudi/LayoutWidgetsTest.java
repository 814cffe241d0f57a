/*
 * Checks three custom widgets: the ScrimInsets layouts' drawing of their inset bands, the track
 * title's marquee when the window loses focus, and ColumnGridLayoutManager's column count on a
 * tablet and a phone. The widget tests use plain Activities; only the marquee test resets the app
 * and launches the list. Each grid test has its own screen configuration, and gridSpanCount lays
 * out a 2400 px wide grid with 3 base columns.
 */
package com.belbedex.AbdulrahmanAlmasoudi;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LayoutWidgetsTest {

    @Test
    public void scrimLayoutsPaintTheirForegroundOverTheFourInsetBands() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The insetForeground colour is what each layout paints over its insets.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#80ff0000").build();
        for (Class<?> type : new Class<?>[] {ScrimInsetsFrameLayout.class,
                ScrimInsetsLinearLayout.class, ScrimInsetsRelativeLayout.class}) {
            View view = (View) type.getConstructor(Context.class, AttributeSet.class)
                    .newInstance(activity, attrs);
            // Laid out at 100 by 200 with no insets yet.
            view.layout(0, 0, 100, 200);
            List<Rect> bands = new ArrayList<>();
            // Overrides drawRect to record a copy of each rectangle instead of painting it.
            Canvas canvas = new Canvas() {
                @Override
                public void drawRect(Rect r, Paint paint) {
                    bands.add(new Rect(r));
                }
            };
            view.draw(canvas);
            // With no insets, nothing is drawn and the view is marked as not drawing.
            assertTrue(type + " draws before insets", bands.isEmpty() && view.willNotDraw());

            // Insets of left 5, top 10, right 15, bottom 20 give the top band 0 to 10 and the
            // bottom band 180 to 200 across the whole width. Between them come the left band 0 to
            // 5 and the right band 85 to 100.
            view.dispatchApplyWindowInsets(new WindowInsets.Builder()
                    .setSystemWindowInsets(Insets.of(5, 10, 15, 20)).build());
            view.draw(canvas);
            assertEquals(type.getSimpleName(), Arrays.asList(new Rect(0, 0, 100, 10),
                    new Rect(0, 180, 100, 200), new Rect(0, 10, 5, 180), new Rect(85, 10, 100, 180)),
                    bands);
            // Once insets arrive, the view draws.
            assertTrue(!view.willNotDraw());
        }
    }

    @Test
    public void trackTitleKeepsItsMarqueeWhenTheWindowLosesFocus() throws Exception {
        AppTestSupport.prepareApp();
        Podcast_1580493829_92059439d0 list = AppTestSupport.launchList().get();
        ServiceHost.settle();
        TextView title = list.findViewById(R.id.track_title);
        // Forty copies of the phrase, far wider than the view, so the text has to scroll.
        title.setText(new String(new char[40]).replace("\0", "A long title "));
        // Robolectric keeps the window hidden; a device shows it.
        title.onVisibilityAggregated(true);
        // The window gets focus back (the marquee starts), then loses it to a dialog.
        View window = list.getWindow().getDecorView();
        window.dispatchWindowFocusChanged(true);
        window.dispatchWindowFocusChanged(false);

        // mMarquee is the TextView's private marquee; it must exist and still be running.
        Object marquee = ReflectionHelpers.getField(title, "mMarquee");
        assertTrue(marquee != null && !(Boolean) ReflectionHelpers.callInstanceMethod(marquee, "isStopped"));
    }

    @Test
    @Config(qualifiers = "sw600dp-w1200dp-h800dp")
    public void tabletGridPicksTheColumnsNearestTheBaseCellWidth() {
        // Screen 1200 px over 3 columns: 400 px cells; a 2400 px grid gets them with 6 columns.
        assertEquals(6, gridSpanCount());
    }

    @Test
    public void phoneGridKeepsItsBaseColumns() {
        // With the default phone configuration, the base 3 columns stay.
        assertEquals(3, gridSpanCount());
    }

    private static int gridSpanCount() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView grid = new RecyclerView(activity);
        // Three columns is the base that the manager adjusts from.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        grid.setLayoutManager(manager);
        FrameLayout frame = new FrameLayout(activity);
        // The grid is 2400 px wide, whatever the screen's width.
        frame.addView(grid, new FrameLayout.LayoutParams(2400, 300));
        activity.setContentView(frame);
        // Idling the main looper runs the layout pass that sets the span count.
        shadowOf(Looper.getMainLooper()).idle();
        return manager.getSpanCount();
    }
}
