/*
 * Robolectric tests that check the intents AppUtil sends to other apps and the toasts it shows.
 * Each test builds a plain activity in setUp, calls one AppUtil helper, and then reads the intent
 * the activity started from its shadow. When no app can take an intent, the test expects a toast
 * instead of a start.
 */
package com.lanmetra.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.lanmetra.thechurchapp.awakeningyouth.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** AppUtil's intents to other apps: browser, dialer, email, and its toasts (issue 12). */
@RunWith(RobolectricTestRunner.class)
public class OutsideIntentsTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private Intent started() {
        // Each call removes the oldest recorded intent and returns it, so every call uses one up;
        // with nothing started it gives null.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void openUrlShowsTheUrlInTheBrowser() {
        AppUtil.openUrl(activity, "https://www.service.example/visit");
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://www.service.example/visit"), view.getData());
    }

    @Test
    public void dialPhoneDialsTheNumberDigits() {
        AppUtil.dialPhone(activity, "+1 (231) 555-0100");
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The expected URI keeps only the digits: "+1 (231) 555-0100" becomes tel:12315550100,
        // without the plus, spaces, parentheses or dash.
        assertEquals(Uri.parse("tel:12315550100"), dial.getData());
    }

    @Test
    public void withoutAnAppToTakeItAToastTellsSo() {
        // no dialer on the phone
        shadowOf(activity.getApplication()).checkActivities(true);
        AppUtil.dialPhone(activity, "(231) 555-0100");
        // With checkActivities(true), a start that no activity resolves throws
        // ActivityNotFoundException, so this toast shows that dialPhone caught the failure.
        assertEquals(activity.getString(R.string.error_cannot_place_call), ShadowToast.getTextOfLatestToast());

        // a URL that is not one opens nothing
        shadowOf(activity.getApplication()).checkActivities(false);
        AppUtil.openUrl(activity, "not a url");
        // Checking is off again, so a start would have succeeded here; a null therefore shows that
        // openUrl turned down "not a url" before starting anything.
        assertEquals(null, started());
        assertEquals("Could not launch browser", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendEmailGoesThroughAChooser() {
        AppUtil.sendEmail(activity, "Prayer request", "Please pray for my family.");
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.email_chooser), chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser carries the real send intent under EXTRA_INTENT, so the subject and text are
        // read from that inner intent.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("Prayer request", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Please pray for my family.", email.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void toastWithAppContextNeedsNoActivity() {
        // No context is passed, so the toast must reach ShadowToast through the application alone.
        AppUtil.showToastWithAppContext("Added to favorites");
        assertEquals("Added to favorites", ShadowToast.getTextOfLatestToast());
    }
}
