/*
 * Checks the error screen two ways: ErrorFragment.showError filling an inflated error layout
 * directly, and ErrorActivity built by Robolectric from intent extras or from none. The text
 * helper reads a TextView only when it is visible, so a hidden title shows up as null, and
 * toolbarMenu walks the window's views to reach the toolbar's menu. The retry paths are checked
 * through the intent the activity starts next: MainActivity, carrying the app key and the flags
 * that start a fresh task.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanmetra.thechurchapp.awakeningyouth.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The error layout filled by ErrorFragment.showError, and ErrorActivity with its extras (issue 12). */
@RunWith(RobolectricTestRunner.class)
public class ErrorScreenTest {

    private static String text(View root, int id) {
        TextView view = root.findViewById(id);
        // Returning null for a view that is not visible lets one assertion cover both "hidden" and
        // "shows this text".
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static Menu toolbarMenu(View v) {
        // The search is depth-first and the first Toolbar found wins; null means there is no
        // toolbar below v.
        if (v instanceof Toolbar) return ((Toolbar) v).getMenu();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Menu menu = toolbarMenu(((ViewGroup) v).getChildAt(i));
                if (menu != null) return menu;
            }
        }
        return null;
    }

    @Test
    public void showErrorFillsAViewBuiltOnTheErrorLayout() {
        View view = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.error, null);
        final boolean[] retried = new boolean[1];
        ErrorFragment.showError(view, R.drawable.indicator_nointernet, R.string.empty_string, R.string.failure_offline_text,
                v -> retried[0] = true);

        assertEquals(View.VISIBLE, view.findViewById(R.id.error_background_image).getVisibility());
        // The empty-string title leaves the title hidden, which text() reports as null.
        assertNull(text(view, R.id.error_title));
        assertEquals("No internet connection. Check your connection and try again.", text(view, R.id.error_text));
        // The click must reach the lambda passed in; the one-element array lets the lambda record
        // that it ran.
        view.findViewById(R.id.button).performClick();
        assertTrue(retried[0]);

        // ids of 0 and no listener leave the layout as it is
        View plain = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.error, null);
        // The four-argument form passes no click listener, so the retry button stays gone as well.
        ErrorFragment.showError(plain, 0, 0, 0);
        assertEquals(View.GONE, plain.findViewById(R.id.error_background_image).getVisibility());
        assertEquals(View.GONE, plain.findViewById(R.id.button).getVisibility());
    }

    @Test
    public void errorActivityShowsTheExtrasAndItsRetryRelaunchesTheApp() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ErrorActivity.class)
                .putExtra("errorTitleId", R.string.error_default_title)
                .putExtra("errorTextId", R.string.error_phoneonly)
                .putExtra("errorBackgroundImage", R.drawable.indicator_nointernet)
                .putExtra("showDefaultRetryAction", true)
                .putExtra("showOptionsMenu", false);
        Activity error = Robolectric.buildActivity(ErrorActivity.class, intent).setup().get();
        View root = error.findViewById(android.R.id.content);

        assertEquals("Something Went Wrong", text(root, R.id.error_title));
        assertEquals(error.getString(R.string.error_phoneonly), text(root, R.id.error_text));
        assertEquals(View.VISIBLE, root.findViewById(R.id.error_background_image).getVisibility());
        // With showOptionsMenu false the toolbar menu is empty, the retry item included.
        assertEquals(0, toolbarMenu(error.getWindow().getDecorView()).size());

        root.findViewById(R.id.button).performClick();
        Intent relaunch = shadowOf(error).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        assertEquals("FRVBDN", relaunch.getStringExtra("appKey"));
        // Masking with the two flags checks that both are set while ignoring any other flags on
        // the intent.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                relaunch.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    @Test
    public void withoutExtrasTheDefaultsShowAndTheMenuOffersRetry() {
        Activity error = Robolectric.buildActivity(ErrorActivity.class).setup().get();
        View root = error.findViewById(android.R.id.content);

        assertEquals("Something Went Wrong", text(root, R.id.error_title));
        assertEquals("This content could not be loaded. Please try again later.", text(root, R.id.error_text));
        // Without showDefaultRetryAction the button stays hidden, and retry is offered only from
        // the menu.
        assertEquals(View.GONE, root.findViewById(R.id.button).getVisibility());

        // The retry item is expected under the id Menu.FIRST.
        MenuItem retry = toolbarMenu(error.getWindow().getDecorView()).findItem(Menu.FIRST);
        assertEquals("Retry", retry.getTitle().toString());
        error.onOptionsItemSelected(retry);
        assertEquals(MainActivity.class.getName(), shadowOf(error).getNextStartedActivity().getComponent().getClassName());
    }
}
