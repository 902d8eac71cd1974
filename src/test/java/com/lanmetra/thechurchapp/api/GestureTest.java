/*
 * Feeds synthetic touch sequences to a view wrapped by TouchGestureHandler and records what the
 * callback reports, in order. swipe builds each gesture from a list of y positions with a fixed
 * gap in milliseconds, and the tests read the recorded list after each batch. Between them they
 * cover a still tap, slow moves that report direction, small moves below the threshold, and a fast
 * fling that is reported only when the view is scrolled.
 */
package com.lanmetra.thechurchapp.api;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** TouchGestureHandler on the view it is attached to (issue 12). */
@RunWith(RobolectricTestRunner.class)
public class GestureTest {
    private final List<String> reported = new ArrayList<>();
    private View view;
    private long downTime;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The view is not added to a layout; events are dispatched to it directly.
        view = new View(activity);
        new TouchGestureHandler(activity, view, new TouchGestureHandler.GestureCallback() {
            @Override
            public void onTouchEvent(View v, MotionEvent motionEvent) {
            }

            @Override
            public void onScrollDirection(boolean isScrollingUp) {
                reported.add(isScrollingUp ? "up" : "down");
            }

            @Override
            public void onTap() {
                reported.add("tap");
            }

            @Override
            public void onFastFling() {
                reported.add("fling");
            }
        });
    }

    /** A finger on the view: down at the first y, moves through the others, up at the last, ms apart. */
    private void swipe(int ms, float... ys) {
        // Each gesture starts 10 seconds after the previous one, so no two gestures share a down
        // time.
        downTime += 10000;
        for (int i = 0; i < ys.length; i++) {
            // For ys 300, 400, 400 at 100 ms: down at 300, a move to 400 after 100 ms, then up at
            // 400 after 200 ms.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + (long) i * ms, action, 100, ys[i], 0));
        }
    }

    @Test
    public void reportsTapsScrollDirectionAndFastFlings() {
        swipe(50, 300, 300);
        // Down and up at the same y, 50 ms apart, count as a tap.
        assertEquals(List.of("tap"), reported);

        reported.clear();
        swipe(100, 300, 400, 400);
        swipe(100, 400, 300, 300);
        // A finger moving down the screen reports scrolling up, and moving up reports down.
        assertEquals(List.of("up", "down"), reported);

        reported.clear();
        view.setScrollY(200);
        // Two moves of 300 px, 10 ms apart, are expected to report down twice, and the final 300
        // px step to the up event a fling, since scrollY is above zero.
        swipe(10, 900, 600, 300, 0);
        assertEquals(List.of("down", "down", "fling"), reported);
    }

    @Test
    public void smallMovesAndFlingsAtTheTopAreNotReported() {
        // A 30 px move is below the size that reports a direction.
        swipe(100, 300, 330, 330);
        assertEquals(List.of(), reported);

        // the view is not scrolled: a fast fling is not reported
        swipe(10, 900, 600, 300, 0);
        // This is the same gesture as the fling above, but with scrollY at 0 only the two
        // directions are reported.
        assertEquals(List.of("down", "down"), reported);
    }
}
