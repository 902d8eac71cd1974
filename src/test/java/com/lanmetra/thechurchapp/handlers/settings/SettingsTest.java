/*
 * Robolectric tests that drive the app through a DeviceDriver against the stub server from
 * ServerTest, open the Settings tab and check what it shows and sends. The tests cover the row
 * styles, a master switch and the row it unlocks, the location switch, the values posted when the
 * screen is left, and the settings activity opened directly. settingsTab and until poll the driver
 * for on-screen text. row and checked read single list rows, and serveFeed replaces the settings
 * feed the server returns. A test that needs its own feed must call serveFeed before the tab is
 * opened, because the tab loads the feed when it is shown.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanmetra.driver.DeviceDriver;
import com.lanmetra.thechurchapp.ServerTest;
import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.awakeningyouth.R;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.PushUtil;
import com.lanmetra.widgets.HeaderView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Settings: the Settings tab of the sample content (apps/FRVBDN/settings.json), on a tall phone. */
@Config(qualifiers = "w360dp-h1280dp-xhdpi")
public class SettingsTest extends ServerTest {
    /**
     * Settings feed address, used by the tests that build a settings NavigationHandler directly
     * instead of tapping the tab.
     */
    private static final String URL = "https://api.service.example/apps/FRVBDN/settings.json";
    /**
     * Pops app instances until popInstance returns null, so the stack is empty and the launch in
     * the test loads its tabs and feeds again; the loop body is empty because the pop itself is
     * the work.
     */
    @Before
    public void reset() throws Exception {
        // each test launches a fresh app: no app instance (with its loaded tabs) of an earlier one
        while (ApplicationInstance.popInstance() != null) { }
    }

    /**
     * Waits for the launch to show the Settings tab label, taps it, then waits for the given text.
     * Callers pass a row they expect from their feed, so the rows are known to be built before any
     * assertion.
     */
    private static DeviceDriver settingsTab(String shown) {
        DeviceDriver phone = until(new DeviceDriver(server).steps("launch"), "Settings");
        return until(phone.steps("tap:Settings"), shown);
    }

    /**
     * Polls up to 50 times with 100 ms waits, about 5 seconds of driver time, and returns the
     * driver whether or not the text appeared; it asserts nothing, so a missing text fails at the
     * caller's next assertion.
     */
    private static DeviceDriver until(DeviceDriver phone, String text) {
        for (int i = 0; i < 50 && !phone.texts().contains(text); i++) phone.steps("wait:100");
        return phone;
    }

    /** The row of the list that shows the text. */
    private static View row(DeviceDriver phone, String text) {
        // Only the list's attached children are searched, so a row scrolled off screen is not
        // found; the tall screen set in the class annotation keeps all sample rows attached.
        ListView list = phone.activity().findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            // FIND_VIEWS_WITH_TEXT matches text by case-insensitive containment, so the first row
            // containing the text anywhere in its subviews is returned.
            list.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + text);
    }

    /**
     * The row must hold a toggle_switch view; on any other row findViewById yields null and
     * isChecked throws.
     */
    private static boolean checked(View row) {
        return ((SwitchCompat) row.findViewById(R.id.toggle_switch)).isChecked();
    }

    /**
     * Feeds are written with single quotes to keep them readable, and every apostrophe becomes a
     * double quote, so a feed may hold no literal apostrophe. The rule serves the body to GET
     * requests for the settings path.
     */
    private static void serveFeed(String feed) throws Exception {
        JsonObject rule = new JsonObject();
        rule.addProperty("path", "/apps/FRVBDN/settings.json");
        rule.addProperty("method", "GET");
        rule.addProperty("body", feed.replace('\'', '"'));
        server.rule(rule.toString());
    }

    @Test
    public void rowsOfEachStyleShowAndNavigationRowOpensItsScreen() {
        // Waits for App version, a row near the end of the sample feed, so the rows before it are
        // built too.
        DeviceDriver phone = settingsTab("App version");
        List<String> texts = phone.texts();
        // header, master switch (named On), switches, text inputs, navigation, app constant
        assertTrue(texts.containsAll(List.of("Notifications", "On", "Event reminders", "About you", "Sam", "Lee",
                "Privacy", "App version", "3.8.0")));
        // Event reminders starts switched on in the sample feed, which the post test relies on
        // when it toggles it off.
        assertTrue(checked(row(phone, "Event reminders")));
        // the Email row (one setting) has one field; the Name row (two settings) two
        assertEquals(2, visibleFields(row(phone, "Sam")));
        ViewGroup list = phone.activity().findViewById(android.R.id.list);
        // The Email row is taken as the list child right after the Name row, found by its
        // last-name value, so this relies on the sample feed placing Email directly after Name.
        int emailRow = list.indexOfChild(row(phone, "Lee")) + 1;
        assertEquals(1, visibleFields(list.getChildAt(emailRow)));

        // A navigation row opens its target in a FragmentHostActivity.
        phone.steps("tap:Privacy");
        assertTrue(phone.activity() instanceof FragmentHostActivity);
    }

    /**
     * Counts which of row_name and row_alt are visible EditTexts, so the result is 0, 1 or 2; a
     * view that is missing or of another type counts as 0.
     */
    private static int visibleFields(View row) {
        int n = 0;
        for (int id : new int[] {R.id.row_name, R.id.row_alt}) {
            View v = row.findViewById(id);
            if (v instanceof EditText && v.getVisibility() == View.VISIBLE) n++;
        }
        return n;
    }

    @Test
    public void masterSwitchLocksItsDependentRowUntilOnAndThenRegistersPush() throws Exception {
        // The master switch Push starts false, so the Event reminders row depends on it and starts
        // locked; Email and Privacy give one text-input row and one navigation row.
        serveFeed("{'rows':[{'style':'header','name':'Alerts'},"
                + "{'style':'switch','name':'Push','setting':{'type':'boolean','key':'push_enabled','feature':'master','appKey':'FRVBDN','value':false}},"
                + "{'style':'switch','name':'Event reminders','setting':{'type':'boolean','key':'event_reminders','value':false}},"
                + "{'style':'textInput','name':'Email','settings':[{'type':'string','key':'email','value':'sam@service.example'}]},"
                + "{'style':'navigation','name':'Privacy','action':{'handler':'internalBrowser','url':'https://api.service.example/web/privacy.html'}}]}");
        DeviceDriver phone = settingsTab("Privacy");
        // A false master switch shows its state as Off.
        assertTrue(phone.texts().containsAll(List.of("Alerts", "Off", "Event reminders", "sam@service.example", "Privacy")));
        // A locked dependent row is dimmed to alpha 0.25.
        assertEquals(0.25f, row(phone, "Event reminders").getAlpha(), 0.001f);

        // Tapping the locked row must not change its switch.
        phone.steps("tap:Event reminders");
        assertFalse(checked(row(phone, "Event reminders")));

        ApplicationInstance app = ApplicationInstance.getInstance("FRVBDN");
        // Push registration is removed and the server's request log cleared, so the registration
        // and token request checked next can only come from the tap on the master switch.
        PushUtil.unregisterPush(app);
        server.clearRequests();
        // The master switch is tapped by its state label, which then reads On.
        phone.steps("tap:Off");
        assertTrue(phone.texts().contains("On"));
        assertEquals(Boolean.TRUE, PushUtil.getRegistration(app));
        // Waits up to 10 seconds for the push token request that registering sends.
        server.awaitRequest("GET", "/push/token", 10000);
        // Once the master switch is on, the dependent row is drawn at full alpha and accepts taps.
        assertEquals(1f, row(phone, "Event reminders").getAlpha(), 0.001f);

        phone.steps("tap:Event reminders");
        assertTrue(checked(row(phone, "Event reminders")));
    }

    @Test
    public void locationSwitchShowsThePermissionAndOpensTheAppSettings() {
        // The sample feed has a Location row whose switch reflects the location permission, which
        // is not granted at the start.
        DeviceDriver phone = settingsTab("Location");
        assertFalse(checked(row(phone, "Location")));

        ListView list = phone.activity().findViewById(android.R.id.list);
        View location = row(phone, "Location");
        int position = list.getPositionForView(location);
        // The row is clicked as a list item with its position and id, rather than through the
        // driver's tap.
        list.performItemClick(location, position, list.getItemIdAtPosition(position));
        // The click asks the system to open this app's details screen in the platform settings,
        // where the permission can be granted.
        Intent asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, asked.getAction());

        // The permission is granted while the app is away; the switch shows it only when the tab
        // is built again below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // another tab shows the setup's title again, which the Settings tab (no title) cleared
        assertFalse(phone.texts().contains("Harbor Light"));
        phone.steps("tap:Home");
        assertTrue(phone.texts().contains("Harbor Light"));
        phone.steps("tap:Settings");
        // Back on the Settings tab, the Location row is checked now that the permission is
        // granted.
        assertTrue(checked(row(until(phone, "Location"), "Location")));
    }

    @Test
    public void leavingTheScreenPostsTheChangedValues() throws Exception {
        // Opening the tab and leaving it without changes must send no POST for the settings feed.
        DeviceDriver phone = settingsTab("Sam").steps("tap:Home");
        assertTrue(server.requests("/apps/FRVBDN/settings.json").stream().noneMatch(r -> "POST".equals(r.get("method"))));

        phone.steps("tap:Settings");
        // Toggles Event reminders, types a new first name and leaves the screen, which posts the
        // changed values.
        until(phone, "Sam").steps("tap:Event reminders;type:Samuel;tap:Home");
        Map<String, Object> post = server.awaitRequest("POST", "/apps/FRVBDN/settings.json", 10000);
        JsonObject sent = JsonParser.parseString((String) post.get("body")).getAsJsonObject();
        assertEquals("Samuel", sent.get("first_name").getAsString());
        assertFalse(sent.get("event_reminders").getAsBoolean());
        // The post holds only the two changed keys; the untouched settings are left out.
        assertEquals(2, sent.size());
    }

    @Test
    public void settingsActivityShowsTheIconHeaderInItsCollapsingToolbar() {
        // Launch first, so a running activity exists to navigate from.
        DeviceDriver phone = until(new DeviceDriver(server).steps("launch"), "Settings");
        // The handler gets an ICON-style header with a title and tint, so the settings screen
        // shows a HeaderView in its collapsing toolbar.
        NavigationHandler settings = NavigationHandler.CreateHandler("settings", URL);
        settings.header = new Header();
        settings.header.title = "Your settings";
        settings.header.tintColorHex = "#1E5AA8";
        settings.header.style = Header.HeaderStyle.ICON;
        settings.navigate(phone.activity());
        // wait:0 lets pending main-thread work run, so the navigation starts the new activity
        // before the loop polls for its Privacy row.
        until(phone.steps("wait:0"), "Privacy");

        assertTrue(phone.activity() instanceof SettingsActivity);
        // The header is expected as the first child of toolbar_content.
        ViewGroup headerContainer = phone.activity().findViewById(R.id.toolbar_content);
        assertTrue(headerContainer.getChildAt(0) instanceof HeaderView);
        assertTrue(phone.texts().containsAll(List.of("Your settings", "Event reminders", "Privacy")));
    }

    @Test
    public void aSettingsScreenRecreatedByTheSystemCanBeLeft() {
        // The intent carries the handler parcel under KEY_HANDLER_PARCEL, the same extra a
        // navigating handler supplies.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
                .putExtra(NavigationHandler.KEY_HANDLER_PARCEL, NavigationHandler.CreateHandler("settings", URL));
        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        // recreate tears down the activity and builds it again from its saved state, as a
        // configuration change would; the test passes if that and the later pause, stop and
        // destroy all run without throwing.
        screen.recreate();
        screen.pause().stop().destroy();
    }
}
