package com.lanmetra.util.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.framework.CastContext;
import com.lanmetra.driver.DeviceDriver;
import com.lanmetra.thechurchapp.ServerTest;
import com.lanmetra.thechurchapp.awakeningyouth.R;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistHandler;
import com.lanmetra.util.ApplicationInstance;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Cast: media sent to the Cast stand-in's receiver, its state, tracking, errors and the playlist rebuilt from it. */
public class CastTest extends ServerTest {
    /**
     * The metadata key that the title is stored under in MediaInfo; the test at 143 reads the
     * artist with the same kind of key written out.
     */
    private static final String TITLE = "com.google.android.gms.cast.metadata.TITLE";
    @Before
    public void freshApp() throws Exception {
        // a new app process: no app instances (and their queued triggers) left from an earlier test
        while (ApplicationInstance.getInstanceCount() > 0) {
            // The loop stops only when getInstanceCount reaches zero, so every instance left over
            // is popped before the test starts.
            ApplicationInstance.getCurrentInstance();
            ApplicationInstance.popInstance();
        }
    }

    /** A receiver on the network, the app launched and the session started with the cast button. */
    private static DeviceDriver castingPhone() {
        // These steps give a receiver named "Living Room TV", a launched app and a session started
        // from the Cast menu item; the other tests extend this chain.
        return new DeviceDriver(server).steps("receiver:Living Room TV;launch;menu:Cast");
    }

    @Test
    public void castButtonWithItsTriggerShowsForAReceiverAndStartsASession() {
        DeviceDriver phone = castingPhone();

        assertNotNull(phone.activity().findViewById(R.id.media_route_menu_item));
        assertTrue(phone.texts().contains("Cast sermons to your TV"));
        assertTrue(CastUtil.isSessionConnected());
        assertEquals("Living Room TV", CastUtil.getDeviceName());
    }

    @Test
    public void audioCastFromItsDetailPlaysOnTheReceiverAndIsTracked() throws Exception {
        DeviceDriver phone = castingPhone().steps("tap:Sermons;tap:Grace in Storms;tap:Play;wait:3000");

        String url = "https://api.service.example/media/sermon-grace.mp3";
        MediaInfo media = CastUtil.getCurrentMediaInfo();
        assertEquals(url, media.getContentId());
        assertEquals("Grace in Storms", media.getMetadata().getString(TITLE));
        assertEquals("Pastor Ruth Okafor", media.getMetadata().getString("com.google.android.gms.cast.metadata.ARTIST"));
        assertTrue(CastUtil.isCastingUrl(url));
        // 2 and 3 are the Cast player states for playing and paused.
        assertEquals(2, CastUtil.getPlayerState());
        // The position equals the 3000 ms of looper time that wait:3000 let pass, so the
        // receiver's clock follows the main looper.
        assertEquals(3000, CastUtil.getPosition());

        CastUtil.pausePlayback();
        phone.steps("wait:1000");
        assertEquals(3, CastUtil.getPlayerState());
        CastUtil.seekTo(8000);
        assertEquals(8000, CastUtil.getPosition());

        List<String> events = new ArrayList<>();
        for (Map<String, Object> r : server.requests("/callback/play/event")) {
            // Each body becomes "event position". For example, a body holding "event":"pause",
            // "position":3000 gives "pause 3000". A body the pattern does not match stays whole
            // and would fail the next assert.
            events.add(((String) r.get("body")).replaceAll(".*\"event\":\"(\\w+)\", \"position\":(\\d+).*", "$1 $2"));
        }
        // Only the play at 0 and the pause at 3000 count as events; the seekTo(8000) afterwards
        // adds none.
        assertEquals(List.of("play 0", "pause 3000"), events);
        assertEquals(1, server.requests("/callback/play/position").size());
    }

    @Test
    public void preloadWithoutContentTypeIsReportedAs2100WithTheErrorDialog() throws Exception {
        DeviceDriver phone = castingPhone();
        final List<String> calls = new ArrayList<>();
        MediaStatusListener listener = new MediaStatusListener(new PlaybackListener() {
            public void onRemoteStatusChanged(int playerState, boolean isStateChange) { }
            public void onCancelRequested() { calls.add("cancel"); }
            public void onRetryRequested() { calls.add("retry"); }
            public boolean isActive() { return true; }
            public void setTrackingActive(boolean trackingActive) { }
        });
        CastUtil.addListener(listener);
        try {
            // a code off the list shows nothing
            CastUtil.notifyListeners(2005);
            assertFalse(phone.texts().contains("Something went wrong."));

            // The server answers this path with status 200 but an empty content type, which is the
            // case this test reports as 2100.
            server.rule("{\"path\":\"/media/untyped.mp3\",\"status\":200,\"body\":\"x\",\"contentType\":\"\"}");
            CastUtil.castMedia("https://api.service.example/media/untyped.mp3",
                    CastUtil.buildMetadata(3, null, "Untyped", null, null, null, null, null), true, 0);
            phone.steps("wait:100");

            assertNull(CastUtil.getCurrentMediaInfo());
            // the failed URL is not taken for a playing one
            assertFalse(CastUtil.isPlayingUrl("https://api.service.example/media/untyped.mp3", true));
            assertTrue(phone.texts().containsAll(List.of("Something went wrong.", "Try Again", "Cancel")));
            phone.steps("tap:Try Again");
            assertEquals(List.of("retry"), calls);
        } finally {
            CastUtil.removeListener(listener);
        }
    }

    @Test
    public void requestWhileConnectingIsReplayedAndRebuildsAnAudioPlaylist() {
        // The session is started directly, without a receiver step or a settle, so castMedia below
        // runs before the session has connected.
        CastContext cast = CastContext.getSharedInstance(RuntimeEnvironment.getApplication());
        CastDevice tv = new CastDevice("tv", "Den TV", CastDevice.CAPABILITY_AUDIO_OUT);
        cast.addDevice(tv);
        cast.getSessionManager().startSession(tv);

        String url = "https://api.service.example/media/sermon-waters.mp3";
        CastUtil.castMedia(url, CastUtil.buildMetadata(3, "m-2030", "Still Waters", "Pastor Daniel Reyes",
                null, null, null, null), true, 0);
        // parked until the session is connected
        assertTrue(CastUtil.isPlayingUrl(url, true));
        assertNull(CastUtil.getCurrentMediaInfo());

        // Letting 100 ms of looper time pass lets the session connect and the waiting request be
        // sent again to the receiver.
        new DeviceDriver(server).steps("wait:100");
        assertTrue(CastUtil.isCastingUrl(url));
        PlaylistHandler handler = (PlaylistHandler) CastUtil.buildPlaylistHandler();
        assertEquals("audio", handler.getHandlerName());
        // The media cast was audio only, so the rebuilt handler asks for no video.
        assertFalse(handler.requestsVideo);
        assertEquals("Still Waters", handler.playlist.get(0).title);
        assertEquals("Pastor Daniel Reyes", handler.playlist.get(0).artist);
        assertEquals(url, handler.playlist.get(0).media.get(0).url.toString());
    }
}
