/*
 * Drives a full launch through DeviceDriver against the shared server and checks where it ends. On
 * a phone-sized screen it ends on MainActivity with the tab bar built from the app structure. On a
 * large tablet configuration it ends on ErrorActivity with the phone-only message.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import com.lanmetra.driver.DeviceDriver;
import com.lanmetra.thechurchapp.awakeningyouth.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Launch: SplashActivity from the launcher intent on a phone, against the API server stand-in. */
public class LaunchTest extends ServerTest {
    @Test
    public void launcherIntentEndsOnTheMainScreenWithTheStructureTabs() {
        DeviceDriver phone = new DeviceDriver(server).steps("launch");

        assertTrue(phone.activity() instanceof MainActivity);
        ViewGroup tabBar = phone.activity().findViewById(R.id.tab_bar);
        List<String> tabs = new ArrayList<>();
        // Each child of the tab bar is expected to be a TextView holding one tab's title, in tab
        // order.
        for (int i = 0; i < tabBar.getChildCount(); i++) {
            tabs.add(((TextView) tabBar.getChildAt(i)).getText().toString());
        }
        assertEquals(Arrays.asList("Home", "Sermons", "Events", "Notes", "Give", "Settings"), tabs);
        // the first tab's table feed is shown
        assertTrue(phone.texts().contains("Sunday Worship"));
    }

    @Test
    public void tabletEndsOnThePhoneOnlyError() {
        // Must be set before the driver launches, so the app reads the tablet configuration
        // instead of the class's phone qualifiers.
        RuntimeEnvironment.setQualifiers("w800dp-h1280dp-xlarge-xhdpi");
        DeviceDriver phone = new DeviceDriver(server).steps("launch");

        assertTrue(phone.activity() instanceof ErrorActivity);
        assertTrue(phone.texts().contains(phone.activity().getString(R.string.error_phoneonly)));
    }
}
