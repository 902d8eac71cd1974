/*
 * Stand-in for the Amazon Maps API's com.amazon.geo.maps.MapActivity: the base activity for screens
 * that may show a map. Here a plain android.app.Activity; a subclass says whether it shows a route.
 */
package com.amazon.geo.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

    /** Whether the activity currently displays route information. */
    protected abstract boolean isRouteDisplayed();
}
