package com.lanmetra.util.http;

import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.thechurchapp.dataObjects.MetricData;

/**
 * Records opened deep links and short links as metrics.
 */
public class UrlTracker {

    /**
     * Uploads a metric of type "link", action "opened", with the URL as id.
     */
    public static void track(String url) {
        MetricData data = new MetricData();
        data.type = "link";
        data.action = "opened";
        data.id = url;
        AsyncDataUploader.getInstance().uploadMetric(data);
    }
}
