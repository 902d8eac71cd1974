/*
 * Launches the app once, then reads ApiClient's diagnostics three ways: as key/value pairs, as one
 * string, and inside the feedback URL. The feedback check decodes the URL's single field and
 * compares it with the diagnostic string minus its slashes, so the two forms must agree.
 */
package com.lanmetra.thechurchapp.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.lanmetra.driver.DeviceDriver;
import com.lanmetra.thechurchapp.ServerTest;

import org.junit.Test;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/** ApiClient's diagnostics and feedback URL once the app has started (issue 12). */
public class DiagnosticsTest extends ServerTest {
    @Test
    public void diagnosticsListHeadersKeysPushUrlAnalyticsAndCache() throws Exception {
        new DeviceDriver(server).steps("launch");

        Map<String, String> info = new HashMap<>();
        // Pairs go into a map keyed by their first element; a repeated key would keep only its
        // last value.
        for (Pair<String, String> pair : ApiClient.getDiagnosticInfo()) {
            info.put(pair.first, pair.second);
        }
        assertEquals("session-5521", info.get("sap-session-id"));
        assertEquals("APP_KEY_PLACEHOLDER", info.get("app key"));
        assertEquals("FRVBDN", info.get("current app key"));
        assertEquals("https://api.service.example/push/token", info.get("push_token_url"));
        assertTrue(info.containsKey("analytics_launch_count"));
        assertTrue(info.containsKey("PushDeviceToken"));
        assertEquals("c1-2026-12", info.get("cache_manifest_hash"));
        assertEquals("2", info.get("cache_file_count"));

        String diagnostic = ApiClient.getDiagnosticString();
        // Each row is a key and a value joined by a comma and ended by a carriage return.
        assertTrue(diagnostic.contains("current app key,FRVBDN\r"));

        // the feedback form gets the diagnostics as one field, its slashes left out
        String url = ApiClient.getFeedbackUrl();
        String prefix = "https://feedback.service.example/forms/feedback/def/field139=";
        assertTrue(url.startsWith(prefix));
        String field = url.substring(prefix.length());
        assertFalse(field.contains("/"));
        // URLDecoder undoes the percent-encoding, so the comparison is on the raw text.
        assertEquals(diagnostic.replace("/", ""), URLDecoder.decode(field, "UTF-8"));
        assertTrue(url.contains("FRVBDN"));
    }
}
