/*
 * Checks the offline upload queue, the cached-asset fallback and credential refresh against the
 * inherited test server, driving the app with DeviceDriver step strings. Each test first sets
 * network state or server rules, then triggers the app, then inspects recorded requests, the
 * preferences-backed queue or the visible texts. The queue is persisted as the "AsyncDataQueue"
 * preference string, so tests read that string to see what is still waiting. The last test runs
 * HttpUtil.disconnectLater on a thread without a Looper, using a stub connection that only records
 * the call.
 */
package com.lanmetra.thechurchapp.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanmetra.driver.DeviceDriver;
import com.lanmetra.thechurchapp.ServerTest;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.HttpUtil;

import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

/** Uploads with their offline queue, the local cache of the setup's cache_manifest, and auth refresh. */
public class UploadCacheAuthTest extends ServerTest {
    @Test
    public void metricsKeptOfflineAreSentWhenTheQueueIsTransmitted() throws Exception {
        DeviceDriver phone = new DeviceDriver(server).steps("launch;network:off");
        AsyncDataUploader.getInstance().uploadPermissionMetrics();
        // While offline, the metric is stored instead of sent; the check is a substring match on
        // the serialized queue.
        assertTrue(TheChurchApp.getPreferences().getString("AsyncDataQueue", "").contains("location_permission_status"));

        phone.steps("network:on");
        // Transmission is started explicitly once the network is back, and the test then waits up
        // to 10000 ms for the POST to arrive.
        AsyncDataUploader.transmitQueuedItems();
        Map<String, Object> post = server.awaitRequest("POST", "/metrics", 10000);
        assertNotNull(post);
        // one batch carries both metrics
        assertTrue(((String) post.get("body")).contains("notification_permission_status"));
        assertTrue(((String) post.get("body")).contains("location_permission_status"));
        // Neither metric is left in the queue after the send, so sent items are removed and not
        // kept for a second send.
        assertFalse(TheChurchApp.getPreferences().getString("AsyncDataQueue", "").contains("permission_status"));
    }

    @Test
    public void aHandlerWithAnAssetKeyShowsTheCachedFileWithTheServerDown() throws Exception {
        // With the network off, tapping this handler must still show text that can only come from
        // the locally cached asset.
        DeviceDriver phone = new DeviceDriver(server).steps("launch;network:off;tap:Welcome pack");
        assertTrue(phone.texts().contains("Behind the fellowship hall"));
    }

    @Test
    public void aFeedAnswered401IsLoadedAfterTheCredentialsAreRefreshed() throws Exception {
        // The rule makes the server refuse the members feed until the refresh login path is called
        // with the given header, so the screen appears only if the app logs in and retries.
        server.auth("{\"path\":\"/feeds/members.json\",\"loginPath\":\"/auth/church/refresh\","
                + "\"headers\":{\"sap_login_provider_ids\":\"church\"}}");
        DeviceDriver phone = new DeviceDriver(server).steps("launch;tap:Members area");

        assertNotNull(server.awaitRequest("POST", "/auth/church/refresh", 0));
        assertTrue(phone.texts().contains("Member directory"));
    }

    @Test
    public void anUploadRefusedAgainAfterItsOneLoginIsQueuedAgain() throws Exception {
        server.auth("{\"path\":\"/uploads/prayer\"}");
        DeviceDriver phone = new DeviceDriver(server).steps("launch");
        AsyncDataUploader.QueuedItem item = new AsyncDataUploader.QueuedItem("https://api.service.example/uploads/prayer", "{}", "prayer", 3);
        // Setting authId ties this upload to the "church" login that a refusal triggers.
        item.authId = "church";
        AsyncDataUploader.getInstance().queueItem(item);
        AsyncDataUploader.transmitQueuedItems();
        phone.steps("wait:0");
        // refused, the login sends the queue again, refused again
        assertNotNull(server.awaitRequest("POST", "/auth/church/refresh", 0));
        // Exactly two uploads: the first attempt and one resend after the single login. A second
        // refusal does not start a third attempt; the item stays queued instead.
        assertEquals(2, server.requests("/uploads/prayer").size());
        assertTrue(AsyncDataUploader.getInstance().getQueue().contains(item));
    }

    @Test
    public void aDroppedWrappedFeedRequestIsRetriedWrappedOnceWithItsHeaders() throws Exception {
        // a fresh app: the members feed not loaded yet
        while (ApplicationInstance.popInstance() != null) { }
        DeviceDriver phone = new DeviceDriver(server).steps("launch");
        // With wrapper_url set, feed requests go to the wrap endpoint and carry the real feed URL
        // as the encoded destination parameter.
        ApplicationInstance.getCurrentInstance().getConstants().put("wrapper_url", "https://api.service.example/wrap");
        serve("/wrap", new String(Files.readAllBytes(Paths.get("stubs/server/content/feeds/members.json")), "UTF-8"));
        // dropped twice: once more by the connection itself, then the app sees the failure
        server.rule("{\"path\":\"/wrap\",\"status\":0,\"times\":2}");
        phone.steps("tap:Members area");

        assertTrue(phone.texts().contains("Member directory"));
        List<Map<String, Object>> sent = server.requests("/wrap");
        // Three requests: the two dropped ones plus the one that succeeded.
        assertEquals(3, sent.size());
        for (Map<String, Object> request : sent) {
            String query = (String) request.get("query");
            // Every retry keeps destination as the first parameter and carries referrerkey exactly
            // once, so a retry is not wrapped or extended a second time.
            assertTrue(query.startsWith("destination=https%3A%2F%2Fapi.service.example%2Ffeeds%2Fmembers.json&"));
            assertEquals(query.indexOf("referrerkey="), query.lastIndexOf("referrerkey="));
            // The bearer header must survive every retry, not only the first request.
            assertEquals("Bearer guest-7f3a91", ((Map<?, ?>) request.get("headers")).get("Authorization"));
        }
    }

    @Test
    public void disconnectLaterOnAThreadWithoutALooperDisconnects() throws Exception {
        final boolean[] disconnected = {false};
        // The anonymous connection records disconnect in an array slot that the lambda and the
        // test share; connect does nothing, so no network is used.
        final HttpURLConnection connection = new HttpURLConnection(new URL("https://api.service.example/")) {
            public void disconnect() { disconnected[0] = true; }
            public boolean usingProxy() { return false; }
            public void connect() { }
        };
        // A plain Thread has no Looper, and the assertion passes only if disconnect still runs;
        // join waits at most 10 s.
        Thread worker = new Thread(() -> HttpUtil.disconnectLater(connection));
        worker.start();
        worker.join(10000);
        assertTrue(disconnected[0]);
    }
}
