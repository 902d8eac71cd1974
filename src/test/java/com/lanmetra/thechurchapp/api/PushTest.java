/*
 * Exercises push end to end through DeviceDriver steps: token registration at launch and from
 * settings, posting a notification, collapsing repeats, silent pushes, tapping a notification in
 * different app states, and notifications held for triggers. A push step lists comma-separated
 * fields such as id, title, subtitle, msg, collapse_key, silent and actions, the last being a JSON
 * array of handlers. Results are read from the system NotificationManager, the activity the driver
 * ends on, and the /metrics bodies the server logged, where the app reports each push as received,
 * displayed and opened.
 */
package com.lanmetra.thechurchapp.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.lanmetra.driver.DeviceDriver;
import com.lanmetra.thechurchapp.ServerTest;
import com.lanmetra.thechurchapp.ErrorActivity;
import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.awakeningyouth.R;
import com.lanmetra.thechurchapp.handlers.notification.NotificationHandler;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.PushUtil;
import com.lanmetra.util.TriggerActionManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

/** Push: token registration, receipt, notification, tap and triggers, on the server stand-in. */
public class PushTest extends ServerTest {
    /**
     * A push field naming one table handler on the events feed; a screen opened from it shows rows
     * such as Christmas Eve Candlelight.
     */
    private static final String EVENTS = "actions=[{\"handler\":\"table\",\"url\":\"https://api.service.example/feeds/events.json\"}]";
    @Before
    public void freshApp() throws Exception {
        // Handlers queued by an earlier test would otherwise be opened at this test's launch.
        TheChurchApp.pendingHandlers.clear();
    }

    private static StatusBarNotification[] notifications() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Only active notifications are returned; one that was cancelled is not counted.
        return nm.getActiveNotifications();
    }

    /** The bodies of the metrics posts, joined. */
    private static String metrics() throws Exception {
        StringBuilder all = new StringBuilder();
        // The bodies of all /metrics requests are concatenated, so a contains check finds an event
        // whichever upload carried it.
        for (Map<String, Object> r : server.requests("/metrics")) all.append(r.get("body"));
        return all.toString();
    }

    @Test
    public void launchSendsThisInstallsTokenToThePushTokenUrl() throws Exception {
        new DeviceDriver(server).steps("launch");

        Map<String, Object> request = server.awaitRequest("GET", "/push/token", 5000);
        assertNotNull(request);
        String token = TheChurchApp.getPreferences().getString("PushDeviceToken", null);
        assertNotNull(token);
        // The query pairs the token saved under PushDeviceToken with this install's id.
        assertEquals("token=" + token + "&suiid=" + AppUtil.getInstallId(), request.get("query"));
    }

    @Test
    public void aTokenReplyRowIsOpenedOnTheMainScreen() throws Exception {
        JsonObject rule = new JsonObject();
        rule.addProperty("path", "/push/token");
        rule.addProperty("status", 200);
        // The reply is read from the content folder's file and served as the token response body.
        rule.addProperty("body", new String(Files.readAllBytes(Paths.get("stubs/server/content/push/token-welcome.json")), "UTF-8"));
        server.rule(rule.toString());

        MainActivity main = (MainActivity) new DeviceDriver(server).steps("launch").activity();

        // The fragment in the main content frame is expected to be a web view showing the page
        // named in the token reply.
        WebView shown = (WebView) main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
        assertEquals("https://api.service.example/web/visit.html", shadowOf(shown).getLastLoadedUrl());
    }

    @Test
    public void switchingPushOnInSettingsRegistersAgain() throws Exception {
        DeviceDriver phone = new DeviceDriver(server).steps("launch;tap:Settings");
        ApplicationInstance app = ApplicationInstance.getCurrentInstance();
        assertTrue(PushUtil.isPushEnabled(app));
        // Unregistering clears the enabled flag; clearing the request log next ensures that the
        // token request awaited below is a new one.
        PushUtil.unregisterPush(app);
        assertFalse(PushUtil.isPushEnabled(app));
        server.clearRequests();

        // The switch is tapped twice by its id; after that a new registration must reach the
        // server.
        phone.steps("tap:#toggle_switch;tap:#toggle_switch");

        assertNotNull(server.awaitRequest("GET", "/push/token", 5000));
        assertTrue(PushUtil.isPushEnabled(app));
    }

    @Test
    public void pushPostsTheNotificationAndRecordsReceivedAndDisplayed() throws Exception {
        new DeviceDriver(server).steps("launch;push:id=p1,title=Retreat news,subtitle=Youth,msg=Sign up today," + EVENTS);

        StatusBarNotification[] posted = notifications();
        assertEquals(1, posted.length);
        Notification n = posted[0].getNotification();
        assertEquals("Retreat news", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Sign up today", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Youth", n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        assertEquals(NotificationHandler.NOTIFICATION_CHANNEL_ID, n.getChannelId());
        String metrics = metrics();
        // The metrics text is passed as the assertion message, so a failure prints everything that
        // was sent.
        assertTrue(metrics, metrics.contains("{\"type\":\"notification\",\"action\":\"received\",\"id\":\"p1\"}"));
        assertTrue(metrics, metrics.contains("{\"type\":\"notification\",\"action\":\"displayed\",\"id\":\"p1\"}"));
    }

    @Test
    public void aRepeatedCollapseKeyPostsNothing() throws Exception {
        DeviceDriver phone = new DeviceDriver(server).steps("launch;push:id=p1,msg=One,collapse_key=k1;push:id=p2,msg=Two,collapse_key=k1");
        // p2 shares k1 with p1 and posts nothing, which leaves one notification.
        assertEquals(1, notifications().length);

        phone.steps("push:id=p3,msg=Three,collapse_key=do_not_collapse;push:id=p4,msg=Four,collapse_key=do_not_collapse");
        // Pushes marked do_not_collapse both post: 1 + 2 = 3.
        assertEquals(3, notifications().length);
    }

    @Test
    public void silentPushPostsNothingAndOpensItsAction() throws Exception {
        DeviceDriver phone = new DeviceDriver(server).steps("launch;push:id=p1,msg=Quiet,silent=true," + EVENTS);

        assertEquals(0, notifications().length);
        // With no notification, the action opens straight away in a FragmentHostActivity.
        assertTrue(phone.activity() instanceof FragmentHostActivity);
        assertTrue(phone.texts().contains("Christmas Eve Candlelight"));
    }

    @Test
    public void tapOnTheMainScreenOpensTheTableThereAndRecordsOpened() throws Exception {
        // The Notes tab is opened first, so the table can appear only because of the notification
        // tap; notification:Retreat taps the notification matched by Retreat.
        DeviceDriver phone = new DeviceDriver(server).steps("launch;tap:Notes;push:id=p1,title=Retreat news,msg=Sign up today," + EVENTS + ";notification:Retreat");

        assertTrue(phone.activity() instanceof MainActivity);
        assertTrue(phone.texts().contains("Christmas Eve Candlelight"));
        assertTrue(metrics().contains("{\"type\":\"notification\",\"action\":\"opened\",\"id\":\"p1\"}"));
    }

    @Test
    public void tapElsewhereNavigatesThere() throws Exception {
        // A launch with the network off ends on the error screen; the network is back before the
        // push arrives.
        DeviceDriver phone = new DeviceDriver(server).steps("network:off;launch;network:on;push:id=p1,msg=Sign up today," + EVENTS);
        assertTrue(phone.activity() instanceof ErrorActivity);

        phone.steps("notification");

        assertTrue(phone.activity() instanceof FragmentHostActivity);
        assertTrue(phone.texts().contains("Christmas Eve Candlelight"));

        // an action that opens no screen: the error
        phone.steps("push:id=p2,msg=Packing list,actions=[{\"type\":\"content\",\"handler\":\"item\",\"url\":\"https://api.service.example/feeds/items/packing-list.json\"}];notification:Packing");
        assertEquals(phone.activity().getString(R.string.error_content_is_unavailable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSilentPushWithANotificationActionIsPostedWithItsLargeImage() throws Exception {
        new DeviceDriver(server).steps("launch;push:silent=true,actions=[{\"handler\":\"notification\",\"title\":\"Camp\",\"body\":\"Cabins are open\","
                + "\"images\":[{\"url\":\"https://api.service.example/images/event-retreat.png\",\"width\":1080,\"height\":600}]}]");

        StatusBarNotification[] posted = notifications();
        assertEquals(1, posted.length);
        assertEquals("Cabins are open", posted[0].getNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The image in the action is expected to become the notification's large icon.
        assertNotNull(posted[0].getNotification().getLargeIcon());
    }

    @Test
    public void tapWithTheAppClosedStartsTheAppAndOpensTheTable() throws Exception {
        DeviceDriver phone = new DeviceDriver(server).steps("launch;push:id=p1,msg=Sign up today," + EVENTS + ";back");
        // back leaves no activity, so the app is closed when the notification is tapped.
        assertEquals(null, phone.activity());

        phone.steps("notification");

        assertTrue(phone.activity() instanceof MainActivity);
        assertTrue(phone.texts().contains("Christmas Eve Candlelight"));
    }

    @Test
    public void notificationWithTriggersIsKeptByTheTriggerManagerUntilRemoved() throws Exception {
        // The JSON object is left open so the add and remove pushes can each append their command
        // field and the closing brace.
        String trigger = "{\"handler\":\"notification\",\"id\":\"geo1\",\"body\":\"Near camp\",\"triggers\":[{}]";
        DeviceDriver phone = new DeviceDriver(server).steps("launch;push:silent=true,actions=[" + trigger + ",\"command\":\"add\"}]");
        // The manager's private handlers list is read by reflection; it holds the notifications
        // waiting for their triggers.
        Field kept = TriggerActionManager.class.getDeclaredField("handlers");
        kept.setAccessible(true);
        List<?> handlers = (List<?>) kept.get(TriggerActionManager.getInstance());
        assertEquals(1, handlers.size());
        // A notification with triggers is kept, not posted.
        assertEquals(0, notifications().length);

        phone.steps("push:silent=true,actions=[" + trigger + ",\"command\":\"remove\"}]");
        // The list object fetched above is checked again, so this passes only if the removal
        // changes that same list.
        assertEquals(0, handlers.size());
    }
}
