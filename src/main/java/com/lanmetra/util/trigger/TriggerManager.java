/*
 * Keeps the tooltip texts from the setup in an EnumMap and the requested tooltips in a queue kept
 * in request order. dispatch takes the head of the queue, records it as shown in the app
 * preferences and adds a full-screen layer holding the tooltip to the activity's content frame.
 * Closing removes the layer and calls dispatch again, so queued tooltips appear one after another,
 * never two at once.
 */
package com.lanmetra.util.trigger;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanmetra.thechurchapp.TheChurchApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The onboarding tooltips ("triggers") of one app. The setup's triggers give each tooltip's text,
 * e.g. [{"key": "search", "text": "Search all sermons here"}]. showTrigger asks for a tooltip at
 * an anchor view; dispatch shows the first one asked for on the activity, under its anchor (or
 * at the top when the anchor is not on screen). The next touch anywhere on the screen closes it
 * (the touch still reaches what it was meant for) and shows the next one asked for. Each tooltip
 * is shown once per install.
 */
public class TriggerManager {

    private static final String TAG = "TriggerManager";
    /**
     * Preference key prefix; the enum name follows, e.g. trigger_shown_SEARCH.
     */
    private static final String PREF_SHOWN_PREFIX = "trigger_shown_";
    /**
     * Marks the layer so dispatch can find an open tooltip with findViewWithTag.
     */
    private static final Object TOOLTIP_TAG = "triggerTooltip";

    private final Map<TriggerKey, String> texts = new EnumMap<TriggerKey, String>(TriggerKey.class);
    /**
     * Maps each queued tooltip to its anchor view id; insertion order decides which shows first,
     * and asking again for a queued key only replaces its anchor without moving it.
     */
    private final Map<TriggerKey, Integer> pending = new LinkedHashMap<TriggerKey, Integer>();

    public TriggerManager() {
    }

    /**
     * Replaces the known tooltips. Entries with an unknown key or without text are skipped.
     */
    public void load(String triggersJsonArray) {
        // Cleared first, so a setup whose triggers cannot be read leaves no tooltips at all.
        texts.clear();
        try {
            JSONArray triggers = new JSONArray(triggersJsonArray);
            for (int i = 0; i < triggers.length(); i++) {
                // A non-object element throws JSONException, which ends the loop; entries read
                // before it are kept.
                JSONObject trigger = triggers.getJSONObject(i);
                String text = trigger.optString("text", null);
                try {
                    // Keys match case-insensitively; a missing key becomes "", which valueOf
                    // rejects like any unknown name.
                    TriggerKey key = TriggerKey.valueOf(trigger.optString("key", "").toUpperCase(Locale.US));
                    if (text != null && text.length() > 0)
                        texts.put(key, text);
                } catch (IllegalArgumentException ex) {
                    Log.d(TAG, "Unknown trigger: " + trigger.optString("key"));
                }
            }
        } catch (JSONException ex) {
            Log.d(TAG, "Unable to read triggers: " + ex);
        }
    }

    /**
     * Queues the tooltip for the anchor view id unless it is unknown or was already shown.
     */
    public void showTrigger(TriggerKey key, int anchorViewId) {
        // The shown flag is set only at display time, so a tooltip queued but not yet displayed
        // can still be requested again.
        if (texts.containsKey(key) && !wasShown(key))
            pending.put(key, anchorViewId);
    }

    /**
     * Shows the first queued tooltip on the activity, if none is open there yet.
     */
    public void dispatch(Activity activity) {
        if (activity == null || pending.isEmpty())
            return;
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Only a FrameLayout content view can hold the layer, and an existing layer means a
        // tooltip is open; the queue then waits until that one closes.
        if (!(content instanceof FrameLayout) || content.findViewWithTag(TOOLTIP_TAG) != null)
            return;

        TriggerKey key = pending.keySet().iterator().next();
        int anchorViewId = pending.remove(key);
        // An id not found on the activity gives a null anchor, which puts the tooltip at the top.
        showTooltip(activity, (FrameLayout) content, texts.get(key), activity.findViewById(anchorViewId));
        // Marked shown as soon as it is displayed, whether or not the user reads it.
        TheChurchApp.getPreferences().edit().putBoolean(PREF_SHOWN_PREFIX + key.name(), true).apply();
    }

    private boolean wasShown(TriggerKey key) {
        return TheChurchApp.getPreferences().getBoolean(PREF_SHOWN_PREFIX + key.name(), false);
    }

    private void showTooltip(final Activity activity, final FrameLayout content, String text, View anchor) {
        // 12 dp converted to pixels for this screen's density.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, activity.getResources().getDisplayMetrics());
        // a layer over the whole screen that sees each touch first and lets it through
        final FrameLayout layer = new FrameLayout(activity);
        layer.setTag(TOOLTIP_TAG);
        final Runnable close = new Runnable() {
            @Override
            public void run() {
                // The parent check makes close act once even if both the tooltip click and a layer
                // touch trigger it; the following dispatch then shows the next queued tooltip.
                if (layer.getParent() == content) {
                    content.removeView(layer);
                    dispatch(activity);
                }
            }
        };
        layer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    // Removal is posted rather than done now, so the layer is not taken out of the
                    // hierarchy in the middle of dispatching this touch.
                    content.post(close);
                }
                // Returning false leaves the touch unconsumed, so it goes on to the views under
                // the layer.
                return false;
            }
        });
        final TextView tooltip = new TextView(activity);
        tooltip.setText(text);
        tooltip.setTextColor(Color.WHITE);
        tooltip.setBackgroundColor(0xE0333333);
        tooltip.setPadding(padding, padding, padding, padding);
        // A touch on the tooltip itself is consumed by this click listener, which closes directly.
        tooltip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close.run();
            }
        });

        // Below the anchor when it is on screen, else at the top; the tooltip's top edge sits at
        // the anchor's bottom edge, both measured in the content view's coordinates.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
        if (anchor != null && anchor.isShown()) {
            int[] anchorPos = new int[2];
            int[] contentPos = new int[2];
            anchor.getLocationInWindow(anchorPos);
            content.getLocationInWindow(contentPos);
            // Example: an anchor at window y 300 with height 48 and content at window y 80 gives a
            // topMargin of 268; an anchor above the content clamps to 0.
            params.topMargin = Math.max(0, anchorPos[1] + anchor.getHeight() - contentPos[1]);
        }
        layer.addView(tooltip, params);
        // The layer fills the content frame and is added last, so it lies above all other content.
        content.addView(layer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
