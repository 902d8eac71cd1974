/*
 * Drives the media detail screens from the sermon list through DeviceDriver and checks what
 * MediaDetailActivity shows and which intents and player state its buttons produce. Feeds come
 * from the test server; serve and server.rule replace a feed, or force a status or redirect, for
 * one test. Each test first pops every ApplicationInstance, because loaded structure is static and
 * would carry over between tests. The click helper reads the next started activity from the
 * Robolectric application shadow, so each intent is checked right after the click that started it.
 */
package com.lanmetra.thechurchapp.handlers.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanmetra.driver.DeviceDriver;
import com.lanmetra.thechurchapp.ServerTest;
import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.awakeningyouth.R;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.media.MediaManager;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.Downloader;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Media detail (MediaDetailHandler, DetailParser, MediaDetailView) hosted by HandlerActivity. */
public class DetailTest extends ServerTest {
    private static final String API = "https://api.service.example";
    @Before
    public void freshStart() throws Exception {
        // the app's instances (structure, loaded handlers) are static and outlive a test
        while (ApplicationInstance.popInstance() != null) ;
    }

    private static String text(Activity a, int id) {
        // The cast fails with ClassCastException if the id belongs to a view that is not a
        // TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Intent clickFor(View view) {
        view.performClick();
        // getNextStartedActivity removes the intent it returns, so each call yields the intent of
        // this click, or null if the click started nothing.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void mediaDetailShowsItsLinesGroupsAndShareUnderItsTitle() {
        DeviceDriver phone = new DeviceDriver(server).steps("launch;tap:Sermons;tap:Still Waters");
        Activity a = phone.activity();

        assertTrue(a instanceof MediaDetailActivity);
        assertEquals("Still Waters", text(a, R.id.actionbar_title));
        assertEquals("Still Waters", text(a, R.id.media_detail_title));
        ViewGroup lines = a.findViewById(R.id.media_detail_subtitles);
        List<String> shown = new ArrayList<>();
        // The subtitle lines are collected in child order, because the comparison below checks
        // their order as well as their text.
        for (int i = 0; i < lines.getChildCount(); i++) shown.add(((TextView) lines.getChildAt(i)).getText().toString());
        assertEquals(Arrays.asList("Pastor Daniel Reyes", "December 6, 2026", "Series: Anchored", "Part 2"), shown);
        assertTrue(text(a, R.id.media_detail_description).startsWith("Psalm 23 read slowly"));

        // The first detailItem row inside itemsContainer is the speaker link, which opens the
        // speaker's web page.
        Intent speaker = clickFor((View) a.findViewById(R.id.itemsContainer).findViewById(R.id.detailItem));
        assertEquals("https://www.service.example/people/daniel-reyes", speaker.getDataString());

        Intent chooser = clickFor(a.findViewById(R.id.media_detail_share));
        // The share button starts a chooser, and the actual send intent is carried in its
        // EXTRA_INTENT extra.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Listen to \"Still Waters\" from Harbor Light https://link.service.example/s/waters",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void itemWithAudioAndVideoShowsBothAndPlaysThatItemAsVideo() throws Exception {
        // This feed replaces the promo with one that has both an audio item and a video forward
        // link.
        serve("/feeds/sermons/retreat-promo.xml", "<mediaDetail><title>Winter Retreat Promo</title>"
                + "<images><image>" + API + "/images/logo.png</image><posterImage>" + API + "/images/event-worship.png</posterImage></images>"
                + "<media><item>" + API + "/media/sermon-grace.mp3</item></media>"
                + "<video>" + API + "/go/retreat-video</video></mediaDetail>");
        DeviceDriver phone = new DeviceDriver(server).steps("launch;tap:Sermons;tap:Winter Retreat Promo");
        Activity a = phone.activity();

        assertTrue(a.findViewById(R.id.media_detail_play).isShown());
        assertTrue(a.findViewById(R.id.media_detail_download).isShown());
        // the poster comes before the image
        assertTrue(Downloader.isShowingUrl(a.findViewById(R.id.media_detail_artwork), API + "/images/event-worship.png"));

        phone.steps("tap:Play");
        assertTrue(phone.activity() instanceof FragmentHostActivity);
        PlaylistItem item = MediaManager.getInstance().getCurrentItem();
        assertEquals("Winter Retreat Promo", item.title);
        assertEquals(API + "/media/sermon-grace.mp3", item.media.getAudioUrl().toString());
        // The feed points at the forward link, yet the played video is the forward's target, so
        // the link is resolved before playback.
        assertEquals(API + "/media/retreat-promo.mp4", item.media.getVideoUrl().toString());
        // The item plays in video mode even though it also has audio.
        assertTrue(MediaManager.getInstance().videoMode);

        // HandlerActivity's Now Playing opens the player again
        phone.steps("back;menu:Now Playing");
        assertTrue(phone.activity() instanceof FragmentHostActivity);
    }

    @Test
    public void videoOnlyItemResolvesItsForwardAndPlaysIt() {
        DeviceDriver phone = new DeviceDriver(server).steps("launch;tap:Sermons;tap:Winter Retreat Promo;tap:Play");

        assertTrue(phone.activity() instanceof FragmentHostActivity);
        assertEquals(API + "/media/retreat-promo.mp4", MediaManager.getInstance().getCurrentItem().media.getVideoUrl().toString());
    }

    @Test
    public void forwardToNoVideoRedrawsTheScreenWithoutPlay() throws Exception {
        // The forward now leads to an HTML page, so the item has no video after resolution and the
        // screen is redrawn without Play.
        server.rule("{\"path\":\"/go/retreat-video\",\"status\":302,\"headers\":{\"Location\":\"" + API + "/web/about.html\"}}");
        DeviceDriver phone = new DeviceDriver(server).steps("launch;tap:Sermons;tap:Winter Retreat Promo");

        assertEquals("Winter Retreat Promo", text(phone.activity(), R.id.media_detail_title));
        assertFalse(phone.activity().findViewById(R.id.media_detail_play).isShown());
    }

    @Test
    public void failedFeedShowsTheErrorLayout() throws Exception {
        // A 500 on the detail feed keeps MediaDetailActivity open but swaps in the error layout.
        server.rule("{\"path\":\"/feeds/sermons/still-waters.xml\",\"status\":500}");
        DeviceDriver phone = new DeviceDriver(server).steps("launch;tap:Sermons;tap:Still Waters");

        assertTrue(phone.activity() instanceof MediaDetailActivity);
        assertEquals("Something Went Wrong", text(phone.activity(), R.id.error_title));
        assertEquals("This content is unavailable.", text(phone.activity(), R.id.error_text));
    }

    @Test
    public void searchOpensTheSearchPageAndUpFinishes() {
        DeviceDriver phone = new DeviceDriver(server).steps("launch;tap:Sermons;tap:Still Waters;menu:Search");
        // Search opens a NavigationHandler passed as a parcel extra, whose feed source is the
        // search page.
        NavigationHandler browser = phone.activity().getIntent().getParcelableExtra("keyHandlerParcel");
        assertEquals(API + "/web/search.html", browser.getFeedSource());

        Activity detail = phone.steps("back").activity();
        assertTrue(detail instanceof MediaDetailActivity);
        // The home item finishes the detail activity rather than starting a new one.
        detail.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(detail.isFinishing());
    }
}
