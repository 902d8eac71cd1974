/*
 * Robolectric tests of media in the app, started from the sermons tab through a DeviceDriver
 * against the stub server. They cover the player screen, the Now Playing entry, play-tracking
 * posts to the callback URLs, downloads and their selection screen, and video playback.
 * MediaManager and PlaylistLibrary are process-wide, so clearMedia empties both after each test.
 * The player and the downloads run off the main thread, so awaitPlaying and awaitDownloads wait in
 * real time and idle the main looper, letting the callbacks those threads post take effect.
 */
package com.lanmetra.thechurchapp.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanmetra.driver.DeviceDriver;
import com.lanmetra.thechurchapp.ServerTest;
import com.lanmetra.thechurchapp.awakeningyouth.R;
import com.lanmetra.thechurchapp.dataObjects.MediaSet;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.util.FormatUtil;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.List;
import java.util.Map;

/** Media: player, Now Playing downloads, play tracking and downloads, from the sermons tab. */
public class MediaTest extends ServerTest {
    /**
     * Launches, waits 500 ms, then opens the Sermons tab; tests append their own steps after the
     * trailing semicolon.
     */
    private static final String START = "launch;wait:500;tap:Sermons;";
    /** The player and the library are process-wide: each test starts with neither. */
    @After
    public void clearMedia() {
        // Releases the player, then marks every library item DELETED so that purgeDeletedItems
        // removes all of them.
        MediaManager.cleanUp();
        for (PlaylistItem item : PlaylistLibrary.getItems()) item.downloadState = PlaylistItem.DownloadState.DELETED;
        PlaylistLibrary.purgeDeletedItems();
    }

    private static Fragment screen(DeviceDriver phone) {
        // The fragment placed in android.R.id.content is the screen the activity currently shows.
        return ((FragmentActivity) phone.activity()).getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** The player loads on its own thread. */
    private static void awaitPlaying() throws Exception {
        // Up to 100 rounds of 20 ms real time, about 2 seconds, each followed by draining the main
        // looper; the final assertion fails the test if playback never started.
        for (int i = 0; i < 100 && !MediaManager.getInstance().isPlaying(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(MediaManager.getInstance().isPlaying());
    }

    private static void awaitDownloads() throws Exception {
        // Up to 100 rounds of 50 ms, about 5 seconds, stopping as soon as no item is DOWNLOADING;
        // it asserts nothing, so callers check the states they expect.
        for (int i = 0; i < 100 && hasPending(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * An item counts as pending only while its state is DOWNLOADING, so a failed download also
     * ends the wait.
     */
    private static boolean hasPending() {
        for (PlaylistItem item : PlaylistLibrary.getItems()) {
            if (item.downloadState == PlaylistItem.DownloadState.DOWNLOADING) return true;
        }
        return false;
    }

    @Test
    public void nowPlayingOpensThePlayerShowingThePlayedItem() throws Exception {
        DeviceDriver phone = new DeviceDriver(server).steps(START + "tap:Grace in Storms;tap:Play");
        awaitPlaying();
        phone.steps("wait:2000");
        // Tapping Play opens the player screen.
        assertTrue(screen(phone) instanceof PlaylistPlayerFragment);
        // redrawn from the MediaManager as the position moves
        int position = MediaManager.getInstance().getPosition();
        // After the 2000 ms wait the position is at least 2000 ms, and the label shows that same
        // position in the Now Playing format, proving it was redrawn.
        assertTrue(position >= 2000);
        assertEquals(FormatUtil.formatDurationForNowPlayingDownloads(position, true),
                ((TextView) phone.activity().findViewById(R.id.player_position)).getText().toString());

        // from the detail screen (HandlerActivity), then from the main screen
        phone.steps("back;menu:Now Playing");
        assertTrue(screen(phone) instanceof PlaylistPlayerFragment);
        assertTrue(phone.texts().contains("Grace in Storms"));
        // Two backs return to the main screen, whose menu does the same.
        phone.steps("back;back;menu:Now Playing");
        assertTrue(screen(phone) instanceof PlaylistPlayerFragment);
        assertTrue(phone.texts().contains("Grace in Storms"));
    }

    @Test
    public void playAndPausePostTheItemsIdsToTheCallbackUrl() throws Exception {
        DeviceDriver phone = new DeviceDriver(server).steps(START + "tap:Grace in Storms;tap:Play");
        awaitPlaying();
        // Plays for a second, then pauses with the player_play_pause button.
        phone.steps("wait:1000;tap:#player_play_pause");

        String track = (String) server.awaitRequest("POST", "/callback/play/track", 5000).get("body");
        // The track post names the media's sapid and its format.
        assertTrue(track, track.contains("\"sapid\":\"m-2031\"") && track.contains("\"format\":\"audio\""));
        // The playId of the current item ties the track post to the event posts below.
        String playId = MediaManager.getInstance().getCurrentItem().playTrackingData.playId;
        assertTrue(track.contains("\"playId\":\"" + playId + "\""));
        List<Map<String, Object>> events = server.requests("/callback/play/event");
        // Exactly two events arrive, play then pause, both with the same playId.
        assertEquals(2, events.size());
        assertTrue((String) events.get(0).get("body"), ((String) events.get(0).get("body")).contains("\"playId\":\"" + playId + "\",\"event\":\"play\""));
        assertTrue((String) events.get(1).get("body"), ((String) events.get(1).get("body")).contains("\"event\":\"pause\""));
    }

    /** A play of 11 minutes posts its position three times: in segments 0, 1 and 2 (5 min each). */
    @Test
    public void aPositionIsPostedOncePerFiveMinuteSegment() throws Exception {
        // Launching creates the app the player needs; the item is then handed straight to the
        // player, bypassing the sermons tab.
        new DeviceDriver(server).steps("launch;wait:500");
        PlaylistItem item = new PlaylistItem();
        item.title = "Long talk";
        item.media = new MediaSet();
        // The file runs 12 minutes, longer than the 11 minutes idled below, so playback does not
        // end before the last segment.
        item.media.addItem(new URL("file://" + longWav(12 * 60).getAbsolutePath()), "/long.wav");
        item.media.get(0).sapId = "m-long";
        // Passing the item with a null second argument starts playback, which awaitPlaying
        // confirms.
        MediaManager.getInstance().setPlaylistItem(item, null);
        awaitPlaying();

        // Advances the main looper's clock by 11 minutes, running the position timers; 11 minutes
        // spans segments 0 (0 to 5), 1 (5 to 10) and 2 (10 to 11).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        // Position posts go out off the main thread, so this polls real time for up to 10 seconds
        // until three have arrived.
        for (int i = 0; i < 100 && server.requests("/callback/play/position").size() < 3; i++) {
            Thread.sleep(100);
        }
        // The extra half second lets a fourth post arrive if one was sent, so the count below
        // would catch it.
        Thread.sleep(500);
        List<Map<String, Object>> positions = server.requests("/callback/play/position");
        assertEquals(3, positions.size());
        // the posts may arrive in any order; the last one sent lists all three segments
        assertTrue(positions.toString(), positions.toString().contains("\"segmentLog\":[0,1,2]"));
        // However many positions are posted, the track is posted only once per play.
        assertEquals(1, server.requests("/callback/play/track").size());
    }

    /** A WAV of 8 bytes a second, so minutes of it are small. */
    private static File longWav(int seconds) throws Exception {
        // Builds a 44-byte WAV header followed by seconds times 8 data bytes; for 12 minutes that
        // is 720 × 8 = 5760 bytes. The fields give PCM, one channel, 8 samples a second, 8 bytes a
        // second, 1-byte frames and 8 bits per sample; the RIFF size is the data size plus 36,
        // which is the file length minus 8. The data bytes stay as allocated.
        int size = seconds * 8;
        ByteBuffer b = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + size).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8).putInt(8).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(size);
        // The file sits in the app cache directory and is overwritten on each call.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "long.wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
        return file;
    }

    @Test
    public void downloadsAreListedPlayedFromTheFileAndDeletedBySelection() throws Exception {
        // Downloads two sermons, going back to the list between them.
        DeviceDriver phone = new DeviceDriver(server).steps(START + "tap:Grace in Storms;tap:Download;back;tap:Still Waters;tap:Download");
        awaitDownloads();
        // Play opens the player, whose Downloads entry opens the downloads list.
        phone.steps("tap:Play;tap:Downloads");
        assertTrue(screen(phone) instanceof NowPlayingDownloadsFragment);
        assertTrue(phone.texts().containsAll(List.of("Grace in Storms", "Still Waters", "Pastor Daniel Reyes")));

        // a tap plays the downloaded file in the player
        phone.steps("tap:Grace in Storms");
        assertTrue(screen(phone) instanceof PlaylistPlayerFragment);
        MediaManager manager = MediaManager.getInstance();
        // An item played from the list is flagged as playing from downloads and uses a file: URL,
        // so the local copy plays rather than the stream.
        assertTrue(manager.playingFromDownloads);
        assertTrue(manager.getCurrentItem().getActiveMediaItemUrlString().startsWith("file:"));

        // one selected item with sharing data can be shared; two only deleted
        phone.steps("back;longpress:Grace in Storms");
        assertTrue(phone.texts().containsAll(List.of("1 Selected", "Share")));
        phone.steps("tap:Still Waters");
        assertTrue(phone.texts().contains("2 Selected"));
        // With two items selected, only Delete remains.
        assertFalse(phone.texts().contains("Share"));

        phone.steps("tap:Delete");
        // Deleting shows a toast with the count, empties the library and shows the empty-list
        // text.
        assertEquals("2 items deleted.", ShadowToast.getTextOfLatestToast());
        assertTrue(PlaylistLibrary.getItems().isEmpty());
        assertFalse(phone.texts().contains("Still Waters"));
        assertTrue(phone.texts().contains("No downloads yet."));
        // the item being played from downloads went with them
        assertFalse(manager.hasLoadedMedia());
    }

    @Test
    public void aTouchThatTheGridCancelsHoldsNoLaterChangeBack() throws Exception {
        DeviceDriver phone = new DeviceDriver(server).steps(START + "tap:Still Waters;tap:Download");
        awaitDownloads();
        phone.steps("tap:Play;tap:Downloads");
        ViewGroup grid = phone.activity().findViewById(android.R.id.list);
        // The last child of the grid is the one downloaded item.
        View item = grid.getChildAt(grid.getChildCount() - 1);
        // the finger goes down on the item, then the grid takes the gesture as a scroll
        item.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        item.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));

        // Removes the item from the library; after wait:0 runs pending UI work, the grid must no
        // longer show it, so the cancelled touch has not held back the refresh.
        PlaylistLibrary.getItems().get(0).downloadState = PlaylistItem.DownloadState.DELETED;
        PlaylistLibrary.purgeDeletedItems();
        phone.steps("wait:0");
        assertFalse(phone.texts().contains("Still Waters"));
    }

    @Test
    public void aFailedDownloadIsRestartedWhenTheDownloadsResume() throws Exception {
        // The server fails the first request for this file with status 500, then serves it
        // normally.
        server.rule("{\"path\":\"/media/sermon-waters.mp3\",\"status\":500,\"times\":1}");
        DeviceDriver phone = new DeviceDriver(server).steps(START + "tap:Still Waters;tap:Download");
        awaitDownloads();
        PlaylistItem item = PlaylistLibrary.getItems().get(0);
        // After the failed first attempt, the item remains in the library with DOWNLOAD_FAILED.
        assertEquals(PlaylistItem.DownloadState.DOWNLOAD_FAILED, item.downloadState);

        // Opening the downloads screen resumes downloads, and the failed item is fetched again.
        phone.steps("tap:Play;tap:Downloads");
        awaitDownloads();
        assertEquals(PlaylistItem.DownloadState.DOWNLOAD_COMPLETE, item.downloadState);
        // The local file and the byte count both match the size of the stub server's copy of the
        // media file.
        long size = new File("stubs/server/content/media/sermon-waters.mp3").length();
        assertEquals(size, new File(item.localPath).length());
        assertEquals(size, item.downloadBytesComplete);
    }

    @Test
    public void aVideoItemShowsTheVideoFrameOnceItsFirstFrameIsDrawn() {
        // This item is a video.
        DeviceDriver phone = new DeviceDriver(server).steps(START + "tap:Winter Retreat Promo;tap:Play;wait:500");
        View player = screen(phone).getView();
        assertNotNull(player);
        // For video, the player shows the video frame in place of the artwork.
        assertEquals(View.VISIBLE, player.findViewById(R.id.player_video_frame).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.player_artwork).getVisibility());
        // subtitles show once the player, attached to the frame's surface, reported its first frame
        assertTrue(MediaManager.getInstance().shouldShowSubtitles());
        assertEquals(View.VISIBLE, player.findViewById(R.id.exo_subtitles).getVisibility());

        // a paused player screen lets the video go
        phone.steps("back");
        // Leaving the player screen marks it paused in the MediaManager.
        assertTrue(MediaManager.getInstance().playerScreenPaused);
    }
}
