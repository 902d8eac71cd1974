/*
 * Opens event detail screens from the Events tab and checks the header layouts, the calendar and
 * maps intents, the share provider and the error layout. The first test installs a full JSON body
 * through a rule built with Gson, so the start and end strings can be compared with the calendar
 * extras as epoch milliseconds. text returns null for hidden views, so a hidden field fails an
 * assertion instead of matching stale text. Instances are popped before each test so each launch
 * loads the structure again.
 */
package com.lanmetra.thechurchapp.handlers.eventDetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lanmetra.driver.DeviceDriver;
import com.lanmetra.thechurchapp.ServerTest;
import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.awakeningyouth.R;
import com.lanmetra.thechurchapp.handlers.detail.MediaDetailActivity;
import com.lanmetra.util.ApplicationInstance;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboSubMenu;
import org.robolectric.shadows.ShadowBuild;

import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.Map;

/** Event detail (EventDetailHandler, EventDetailFragment, EventDetailView, MapItem). */
public class EventDetailTest extends ServerTest {
    @Before
    public void freshStart() throws Exception {
        // the app's instances (structure, loaded handlers) are static and outlive a test
        while (ApplicationInstance.popInstance() != null) ;
    }

    private static String text(View root, int id) {
        TextView view = root.findViewById(id);
        // A hidden view yields null, so a check against it fails even if the view still holds
        // text.
        return view.isShown() ? view.getText().toString() : null;
    }

    private static Intent clickFor(View view) {
        view.performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static long millis(String date) {
        // The parsed offset is kept, so a value ending in -05:00 becomes the instant five hours
        // later in UTC, the same number the app must put in the calendar extras.
        return OffsetDateTime.parse(date).toInstant().toEpochMilli();
    }

    @Test
    public void eventWithImageShowsTitleAndTimeAndFiresCalendarAndMapsIntents() throws Exception {
        String start = "2027-01-16T17:00:00-05:00", end = "2027-01-18T14:00:00-05:00";
        Map<String, Object> rule = new HashMap<>();
        rule.put("path", "/feeds/events/youth-retreat.json");
        rule.put("status", 200);
        rule.put("body", "{\"title\":\"Youth Winter Retreat\",\"body\":\"Grades 7-12.\","
                + "\"images\":[{\"url\":\"https://api.service.example/images/event-retreat.png\",\"width\":1080,\"height\":600}],"
                + "\"events\":[{\"startDate\":\"" + start + "\",\"endDate\":\"" + end + "\",\"allDay\":false}],"
                + "\"location\":{\"name\":\"Camp Pinecrest\",\"latitude\":45.4317,\"longitude\":-84.992}}");
        // Gson builds the rule JSON and escapes the nested body string, which the other tests have
        // to escape by hand.
        server.rule(new Gson().toJson(rule));
        Activity a = new DeviceDriver(server).steps("launch;tap:Events;tap:Youth Winter Retreat").activity();

        View header = a.findViewById(R.id.headerContainer);
        // An event with an image uses the layout that shows artwork.
        assertTrue(header.findViewById(R.id.artwork).isShown());
        assertEquals("Youth Winter Retreat", text(header, R.id.title));
        assertTrue(text(header, R.id.time).contains("January 16, 2027"));

        Intent calendar = clickFor(header.findViewById(R.id.calendar));
        assertEquals(Intent.ACTION_INSERT, calendar.getAction());
        assertEquals(Events.CONTENT_URI, calendar.getData());
        // The begin and end extras must equal the parsed instants exactly, so the app keeps the
        // offsets from the feed timestamps.
        assertEquals(millis(start), calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(millis(end), calendar.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        assertEquals("Youth Winter Retreat", calendar.getStringExtra(Events.TITLE));
        assertEquals("Camp Pinecrest", calendar.getStringExtra(Events.EVENT_LOCATION));
        assertEquals("Grades 7-12.", calendar.getStringExtra(Events.DESCRIPTION));

        Intent maps = clickFor(a.findViewById(R.id.mapClickView));
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // Coordinates are formatted with six decimals: 45.4317 becomes 45.431700 and -84.992
        // becomes -84.992000.
        assertEquals("45.431700,-84.992000", maps.getData().getQueryParameter("daddr"));
    }

    @Test
    public void eventWithoutImageUsesTheNoImageLayout() {
        Activity a = new DeviceDriver(server).steps("launch;tap:Events;tap:Christmas Eve Candlelight").activity();

        // The no-image layout has no artwork view at all, so the lookup returns null instead of a
        // hidden view.
        assertNull(a.findViewById(R.id.artwork));
        assertEquals("Christmas Eve Candlelight", text(a.findViewById(R.id.headerContainer), R.id.title));
    }

    @Test
    public void rowsShowDateAndLocationNavigateAndShare() {
        DeviceDriver phone = new DeviceDriver(server).steps("launch;tap:Events;tap:Youth Winter Retreat");
        Activity a = phone.activity();

        assertTrue(phone.texts().contains("Date/Time"));
        assertTrue(phone.texts().contains("Camp Pinecrest\n4400 Lakeshore Rd\nHarbor Springs, MI 49740"));
        MenuItem share = shadowOf(a).getOptionsMenu().findItem(R.id.menuitem_share);
        assertTrue(share.isVisible());
        RoboSubMenu targets = new RoboSubMenu(RuntimeEnvironment.getApplication());
        // onPrepareSubMenu fills the submenu as it would when the user opens it; the first
        // target's intent carries the send intent in EXTRA_INTENT.
        MenuItemCompat.getActionProvider(share).onPrepareSubMenu(targets);
        Intent send = targets.getItem(0).getIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Join us at the Youth Winter Retreat https://link.service.example/s/retreat",
                send.getStringExtra(Intent.EXTRA_TEXT));

        phone.steps("tap:Promo video");
        // The row for the promo video opens the media detail screen.
        assertTrue(phone.activity() instanceof MediaDetailActivity);
    }

    @Test
    public void failedFeedShowsTheErrorLayout() throws Exception {
        server.rule("{\"path\":\"/feeds/events/christmas-eve.json\",\"status\":500}");
        DeviceDriver phone = new DeviceDriver(server).steps("launch;tap:Events;tap:Christmas Eve Candlelight");

        // Unlike media detail, the failed event stays in FragmentHostActivity, so the error title
        // is looked up from the decor view.
        assertTrue(phone.activity() instanceof FragmentHostActivity);
        assertEquals("Something Went Wrong", text(phone.activity().getWindow().getDecorView(), R.id.error_title));
    }

    @Test
    public void onAmazonTheEventOpensInHandlerActivityUnderItsTitle() {
        // This manufacturer value sends the event to AmazonEventMapActivity instead of the
        // fragment host.
        ShadowBuild.setManufacturer("Amazon");
        Activity a = new DeviceDriver(server).steps("launch;tap:Events;tap:Sunday Worship").activity();

        assertTrue(a instanceof AmazonEventMapActivity);
        assertEquals("Sunday Worship", ((TextView) a.findViewById(R.id.actionbar_title)).getText().toString());
        assertEquals("Every Sunday at 10:30", text(a.findViewById(R.id.headerContainer), R.id.subtitle));
    }
}
