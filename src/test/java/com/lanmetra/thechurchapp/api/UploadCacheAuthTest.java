package com.lanmetra.thechurchapp.api;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanmetra.driver.DeviceDriver;
import com.lanmetra.thechurchapp.ServerTest;
import com.lanmetra.thechurchapp.TheChurchApp;

import org.junit.Test;

import java.util.Map;

/** Uploads with their offline queue, the local cache of the setup's cache_manifest, and auth refresh. */
public class UploadCacheAuthTest extends ServerTest {
    @Test
    public void metricsKeptOfflineAreSentWhenTheQueueIsTransmitted() throws Exception {
        DeviceDriver phone = new DeviceDriver(server).steps("launch;network:off");
        AsyncDataUploader.getInstance().uploadPermissionMetrics();
        assertTrue(TheChurchApp.getPreferences().getString("AsyncDataQueue", "").contains("location_permission_status"));

        phone.steps("network:on");
        AsyncDataUploader.transmitQueuedItems();
        Map<String, Object> post = server.awaitRequest("POST", "/metrics", 10000);
        assertNotNull(post);
        // one batch carries both metrics
        assertTrue(((String) post.get("body")).contains("notification_permission_status"));
        assertTrue(((String) post.get("body")).contains("location_permission_status"));
        assertFalse(TheChurchApp.getPreferences().getString("AsyncDataQueue", "").contains("permission_status"));
    }

    @Test
    public void aHandlerWithAnAssetKeyShowsTheCachedFileWithTheServerDown() throws Exception {
        DeviceDriver phone = new DeviceDriver(server).steps("launch;network:off;tap:Welcome pack");
        assertTrue(phone.texts().contains("Behind the fellowship hall"));
    }

    @Test
    public void aFeedAnswered401IsLoadedAfterTheCredentialsAreRefreshed() throws Exception {
        server.auth("{\"path\":\"/feeds/members.json\",\"loginPath\":\"/auth/church/refresh\","
                + "\"headers\":{\"sap_login_provider_ids\":\"church\"}}");
        DeviceDriver phone = new DeviceDriver(server).steps("launch;tap:Members area");

        assertNotNull(server.awaitRequest("POST", "/auth/church/refresh", 0));
        assertTrue(phone.texts().contains("Member directory"));
    }
}
