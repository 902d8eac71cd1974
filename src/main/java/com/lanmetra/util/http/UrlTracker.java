/*
 * Turns each opened link into a "link"/"opened" metric for AsyncDataUploader. While the
 * metrics_url constant is missing, links are held back in a static list instead, and flush()
 * replays them through track() once the setup is there.
 */
package com.lanmetra.util.http;

import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.thechurchapp.dataObjects.MetricData;
import com.lanmetra.util.ApplicationInstance;

import java.util.ArrayList;
import java.util.List;

/**
 * Records opened deep links and short links as metrics.
 */
public class UrlTracker {

    /**
     * Links opened before the setup (and with it the metrics URL) has loaded, e.g. a short link
     * resolved while the app starts; {@link #flush()} sends them.
     */
    private static final List<String> pending = new ArrayList<>();

    /**
     * Uploads a metric of type "link", action "opened", with the URL as id.
     */
    public static void track(String url) {
        // A missing metrics_url means the setup has not loaded yet, so the link waits in pending.
        if (ApplicationInstance.getCurrentInstance().getConstant("metrics_url") == null) {
            pending.add(url);
            return;
        }
        MetricData data = new MetricData();
        data.type = "link";
        data.action = "opened";
        data.id = url;
        AsyncDataUploader.getInstance().uploadMetric(data);
    }

    /**
     * Sends the links kept while no setup was loaded; called once it has loaded.
     */
    public static void flush() {
        // pending is copied and cleared first because track() adds to it again while metrics_url
        // is still missing; looping over pending itself would then change it mid-loop.
        List<String> urls = new ArrayList<>(pending);
        pending.clear();
        for (String url : urls) {
            track(url);
        }
    }
}
