/*
 * Tooltip keys; TriggerManager.load maps the setup's keys onto them by upper-casing them.
 */
package com.lanmetra.util.trigger;

/**
 * The onboarding tooltips the app knows. In the setup's "triggers" each is named by its
 * lower-case name, e.g. "kebabmenu_favorites".
 */
public enum TriggerKey {
    SEARCH,
    KEBABMENU,
    KEBABMENU_FAVORITES,
    GOOGLECAST
}
