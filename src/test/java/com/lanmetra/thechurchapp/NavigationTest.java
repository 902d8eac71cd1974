package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.lanmetra.driver.DeviceDriver;
import com.lanmetra.thechurchapp.awakeningyouth.R;
import com.lanmetra.thechurchapp.handlers.browser.BrowserContentHandler;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.ItemContentHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.eventDetail.EventDetailHandler;
import com.lanmetra.thechurchapp.handlers.notes.NoteContentHandler;
import com.lanmetra.thechurchapp.handlers.table.CarouselContentHandler;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.widgets.showcase.ShowcaseContentHandler;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Deep links, short links and the content screens opened by handler name. */
public class NavigationTest extends ServerTest {
    private static final String API = "https://api.service.example";
    @Before
    public void freshApp() throws Exception {
        // Runs after ServerTest's reset, since JUnit runs a superclass's @Before methods first.
        TheChurchApp.pendingHandlers.clear();
        // a new process: no app instance (setup, structure) left from the test before
        while (ApplicationInstance.getInstanceCount() > 0) {
            // Pops until the count reaches zero, however many instances the previous test stacked.
            ApplicationInstance.popInstance();
        }
    }

    private static String sap(String scheme, String json) {
        // NO_WRAP keeps the encoding on one line and URL_SAFE avoids '+' and '/', so the payload
        // fits in one path segment.
        return scheme + "://sap/" + Base64.encodeToString(json.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    private static String feedUrl(Object handler) {
        return ((NavigationHandler) handler).getFeedSource();
    }

    @Test
    public void deepLinkToATableOpensItAfterLaunchAndARowTapOpensItsDetail() {
        String link = sap("lanmetra", "{\"handler\":\"table\",\"url\":\"" + API + "/feeds/events.json\"}");
        DeviceDriver phone = new DeviceDriver(server).steps("launch:" + link);

        assertTrue(phone.activity() instanceof MainActivity);
        List<String> texts = phone.texts();
        assertTrue(texts.containsAll(Arrays.asList("Sunday Worship", "Christmas Eve Candlelight", "Youth Winter Retreat", "Events")));
        // The first tab's feed shows "This week"; its absence means the deep-linked table is what
        // is on screen.
        assertFalse(texts.contains("This week")); // the table is shown over the first tab

        phone.steps("tap:Christmas Eve Candlelight");
        // The detail screen is identified by the handler parcel in the current activity's intent.
        Object handler = phone.activity().getIntent().getParcelableExtra(NavigationHandler.KEY_HANDLER_PARCEL);
        assertTrue(handler instanceof EventDetailHandler);
        assertEquals(API + "/feeds/events/christmas-eve.json", feedUrl(handler));
        assertTrue(phone.texts().contains("Add to Calendar"));
    }

    @Test
    public void shortLinkIsFollowedByHeadOpensItsHandlerAndIsTracked() throws Exception {
        String link = "https://link.service.example/s/retreat";
        DeviceDriver phone = new DeviceDriver(server).steps("launch:" + link);

        // The short link and the tracking path it leads to are each expected to be fetched first
        // with HEAD.
        assertEquals("HEAD", server.requests("/s/retreat").get(0).get("method"));
        assertEquals("HEAD", server.requests("/t/retreat").get(0).get("method"));
        assertTrue(phone.activity() instanceof MainActivity);
        assertTrue(phone.texts().containsAll(Arrays.asList("Youth Winter Retreat", "Add to Calendar")));
        // The metric upload may come after launch returns, so the test waits up to 5000 ms for it;
        // null means it never arrived.
        Map<String, Object> metrics = server.awaitRequest("POST", "/metrics", 5000);
        assertNotNull("no link metric uploaded", metrics);
        assertTrue(String.valueOf(metrics.get("body")).contains("https://link.service.example/t/retreat"));
    }

    @Test
    public void linkWithBrokenBase64JustOpensTheMainScreen() {
        // The payload after sap/ ends in characters outside the Base64 alphabet, so it cannot
        // decode to a handler.
        DeviceDriver phone = new DeviceDriver(server).steps("launch:lanmetra://sap/eyJoYW5kbGVyIjoidGFibGUi!!");

        assertTrue(phone.activity() instanceof MainActivity);
        assertTrue(phone.texts().containsAll(Arrays.asList("This week", "Prayer wall")));
        // A link that fails to parse must not leave a handler queued for later.
        assertTrue(TheChurchApp.pendingHandlers.isEmpty());
    }

    @Test
    public void sapLinksNeedTheirSchemeHostAndANavigationHandler() {
        String table = "{\"handler\":\"table\",\"url\":\"" + API + "/feeds/events.json\"}";
        // Both app schemes are accepted with host sap; the lines after reject another scheme,
        // another host, an unknown handler name and a null Uri, each by returning null.
        assertTrue(NavigationHandler.getSapHandlerFromUri(Uri.parse(sap("sapfrvbdn", table))) instanceof TableHandler);
        assertTrue(NavigationHandler.getSapHandlerFromUri(Uri.parse(sap("lanmetra", table))) instanceof TableHandler);
        assertNull(NavigationHandler.getSapHandlerFromUri(Uri.parse(sap("https", table))));
        assertNull(NavigationHandler.getSapHandlerFromUri(Uri.parse(sap("lanmetra", table).replace("//sap/", "//other/"))));
        assertNull(NavigationHandler.getSapHandlerFromUri(Uri.parse(sap("lanmetra", "{\"handler\":\"noSuchScreen\",\"url\":\"" + API + "/x\"}"))));
        assertNull(NavigationHandler.getSapHandlerFromUri(null));
    }

    @Test
    public void tabWithAnUnknownHandlerIsLeftOutOfTheTabBar() throws Exception {
        String structure = "<structure><tabs>"
                + "<tab><name>Home</name><handler>table</handler><url>" + API + "/feeds/home.json</url></tab>"
                + "<tab><name>Live</name><handler>liveStream</handler><url>" + API + "/live</url></tab>"
                + "<tab><name>Events</name><handler>table</handler><url>" + API + "/feeds/events.json</url></tab>"
                + "</tabs></structure>";
        // Gson.toJson turns the XML into a quoted, escaped JSON string so it can sit in the rule's
        // body field.
        server.rule("{\"path\":\"/apps/FRVBDN/structure.xml\",\"status\":200,\"contentType\":\"text/xml\",\"body\":"
                + new Gson().toJson(structure) + "}");
        DeviceDriver phone = new DeviceDriver(server).steps("launch");

        ViewGroup tabBar = phone.activity().findViewById(R.id.tab_bar);
        List<String> tabs = new ArrayList<>();
        for (int i = 0; i < tabBar.getChildCount(); i++) {
            tabs.add(((TextView) tabBar.getChildAt(i)).getText().toString());
        }
        // Live, whose handler name is unknown, is missing, while the tabs on either side keep
        // their order.
        assertEquals(Arrays.asList("Home", "Events"), tabs);
    }

    @Test
    public void rowsAndSearchOpenBrowsersAndThePhoneByHandlerName() {
        DeviceDriver phone = new DeviceDriver(server).steps("launch;tap:Prayer wall");
        assertEquals(API + "/web/prayer.html", shadowOf(findWebView(phone)).getLastLoadedUrl());

        // Steps run in order, separated by semicolons; back returns from the web view so the
        // remaining rows can be tapped.
        phone.steps("back;tap:Our website;tap:Call the office;menu:Search");
        // outside() holds the intents that left the app, in the order they were sent: the website
        // first, then the dialler.
        Intent browser = phone.outside().get(0);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.service.example/", browser.getDataString());
        Intent dial = phone.outside().get(1);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:12315550100", dial.getDataString());
        assertEquals(API + "/web/search.html", shadowOf(findWebView(phone)).getLastLoadedUrl());
    }

    private static WebView findWebView(DeviceDriver phone) {
        ViewGroup content = phone.activity().findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            // Only direct children of the content view are searched.
            if (content.getChildAt(i) instanceof WebView) return (WebView) content.getChildAt(i);
        }
        throw new AssertionError("no web view");
    }

    @Test
    public void contentHandlersAreMadeByHandlerName() {
        Class<?>[] expected = {ItemContentHandler.class, CarouselContentHandler.class, BrowserContentHandler.class,
                NoteContentHandler.class, ShowcaseContentHandler.class};
        String[] names = {"item", "carousel", "browser", "note", "showcase"};
        for (int i = 0; i < names.length; i++) {
            ActionHandler handler = ActionHandler.CreateHandler(JsonParser.parseString(
                    "{\"type\":\"content\",\"handler\":\"" + names[i] + "\",\"url\":\"" + API + "/x\"}").getAsJsonObject());
            // This is an exact class comparison, so a subclass would fail here where instanceof
            // would pass.
            assertEquals(expected[i], handler.getClass());
        }
    }

    @Test
    public void queuedAndHandedActionsOpenInPlaceOnceTheMainScreenIsUp() {
        // Queued before launch; the main screen is expected to open it once it is up.
        TheChurchApp.pendingHandlers.add(NavigationHandler.CreateHandler("table", API + "/feeds/events.json"));
        DeviceDriver phone = new DeviceDriver(server).steps("launch");
        assertTrue(phone.activity() instanceof MainActivity);
        assertTrue(phone.texts().contains("Christmas Eve Candlelight"));

        ((MainActivity) phone.activity()).handleAction(NavigationHandler.CreateHandler("table", API + "/feeds/home.json"));
        // wait:0 lets work posted by handleAction run before the screen is checked.
        phone.steps("wait:0");
        assertTrue(phone.activity() instanceof MainActivity);
        assertTrue(phone.texts().contains("Prayer wall"));
        // After both the queued and the handed handler have run, the queue must be empty.
        assertTrue(TheChurchApp.pendingHandlers.isEmpty());
    }
}
