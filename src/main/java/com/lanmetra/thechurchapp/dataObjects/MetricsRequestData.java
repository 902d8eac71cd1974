/*
 * Collects metrics for upload, merging entries that repeat a type and id, and converts to and from
 * JSON with a default Gson.
 */
package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.Gson;
import com.lanmetra.util.FormatUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The body of a metrics upload: <code>{"metrics":[{"type":...,"action":...,"id":...}]}</code>.
 * It holds one metric per type and id, with the latest action.
 */
public class MetricsRequestData {

    public List<MetricData> metrics = new ArrayList<>();

    public MetricsRequestData parseJson(String json) {
        MetricsRequestData parsed = new Gson().fromJson(json, MetricsRequestData.class);
        // Parsed metrics replace the current list rather than merging with it. If the JSON yields
        // nothing or has no metrics array, the current list stays.
        if (parsed != null && parsed.metrics != null) {
            this.metrics = parsed.metrics;
        }

        return this;
    }

    /**
     * Adds a copy of the metric, or sets the action of the one with the same type and id.
     */
    public void addOrUpdateMetric(MetricData metric) {
        // A null type or id matches only null: type "page" with id null updates an earlier "page"
        // entry that has no id. Only the first match changes.
        for (MetricData existing : metrics) {
            if (FormatUtil.equalsNullSafe(existing.type, metric.type)
                    && FormatUtil.equalsNullSafe(existing.id, metric.id)) {
                existing.action = metric.action;
                return;
            }
        }

        // A copy is stored, so later edits to the caller's object do not alter the list.
        MetricData copy = new MetricData();
        copy.type = metric.type;
        copy.action = metric.action;
        copy.id = metric.id;
        metrics.add(copy);
    }

    public String toJson() {
        return new Gson().toJson(this);
    }
}
