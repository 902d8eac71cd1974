/*
 * Inflates the generated binding classes for the header, splash and video-frame layouts into a
 * bare Robolectric activity, and checks that bound views follow their data. Bindings apply changes
 * on a later frame, so every check after a change first advances the main looper through
 * nextFrame. setUp builds a fresh activity for each test and passes its content view as the parent
 * for inflation.
 */
package com.lanmetra.thechurchapp.databinding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.databinding.DataBindingUtil;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.lanmetra.thechurchapp.awakeningyouth.R;
import com.lanmetra.thechurchapp.dataObjects.HeaderItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The binding layouts through the data binding library (issue 12). Nothing in the app inflates
 * the header or splash binding yet; the first test is the short example of how a screen would.
 */
@RunWith(RobolectricTestRunner.class)
public class BindingTest {
    private Activity activity;
    private ViewGroup content;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        content = activity.findViewById(android.R.id.content);
    }

    /** Bindings redraw on the next frame. */
    private static void nextFrame() {
        // Advancing the main looper by 50 ms runs the pending rebind callbacks; without this the
        // views would still show their old values.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    @Test
    public void headerShowsTheItemAndRedrawsWhenAFieldChanges() {
        HeaderBinding header = DataBindingUtil.inflate(activity.getLayoutInflater(), R.layout.header, content, true);
        HeaderItem item = new HeaderItem();
        item.setTitle("A");
        item.setSubtitle("Sundays at 10:30");
        // The item is filled before it is bound, and both text views show its fields after one
        // frame.
        header.setItem(item);
        nextFrame();
        assertEquals("A", header.title.getText().toString());
        assertEquals("Sundays at 10:30", header.subtitle.getText().toString());

        // Only a field of the same object changes and setItem is not called again, so the redraw
        // proves HeaderItem notifies its binding of field changes.
        item.setTitle("B");
        nextFrame();
        assertEquals("B", header.title.getText().toString());

        item.setSubtitle("Fridays at 19:00");
        nextFrame();
        assertEquals("Fridays at 19:00", header.subtitle.getText().toString());
    }

    @Test
    public void splashAndVideoFrameLayoutsGetTheirBindings() {
        SplashBinding splash = DataBindingUtil.inflate(activity.getLayoutInflater(), R.layout.splash, content, true);
        // getBinding on the root returns this same instance, so the binding can be recovered from
        // its root view alone.
        assertSame(splash, DataBindingUtil.getBinding(splash.getRoot()));
        assertEquals(R.id.launch_background, splash.launchBackground.getId());
        assertEquals(R.id.splash_spinner, splash.splashSpinner.getId());

        // a full rebind shows both bound images again
        splash.launchImage.setVisibility(View.GONE);
        splash.launchOverlay.setVisibility(View.GONE);
        // invalidateAll re-evaluates every binding expression, which resets the visibility values
        // that were set by hand just above.
        splash.invalidateAll();
        nextFrame();
        assertEquals(View.VISIBLE, splash.launchImage.getVisibility());
        assertEquals(View.VISIBLE, splash.launchOverlay.getVisibility());

        // attachToParent is false here, so only the generated binding type is checked.
        assertTrue(DataBindingUtil.inflate(activity.getLayoutInflater(), R.layout.media_video_frame, content, false)
                instanceof MediaVideoFrameBinding);
    }
}
