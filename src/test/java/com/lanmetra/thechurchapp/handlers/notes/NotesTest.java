/*
 * Runs the Notes tab against feeds/notes.json and checks the list, multi-select deletion,
 * creation, and how note events and queued uploads keep the list current. Before each test the
 * upload queue is cleared and all app instances are popped, because both are static and would
 * carry items and loaded tabs into the next test. notesTab and until poll the visible texts so
 * slow loads do not fail a test, and webView searches the window's view tree for the page that a
 * tapped note opens. Deletions are checked both by toast text and by the DELETE requests the test
 * server records.
 */
package com.lanmetra.thechurchapp.handlers.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lanmetra.driver.DeviceDriver;
import com.lanmetra.thechurchapp.ServerTest;
import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.thechurchapp.awakeningyouth.R;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.ApplicationInstance;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Notes: the Notes tab (noteList) of the sample content, three notes from feeds/notes.json. */
public class NotesTest extends ServerTest {
    private static final String NOTES = "https://api.service.example/notes/";
    private static final String PRAYER = "https://api.service.example/web/prayer.html";
    @Before
    public void reset() throws Exception {
        // A DELETE left in the queue by an earlier test would be sent or applied here and change
        // the rows.
        AsyncDataUploader.getInstance().getQueue().clear();
        // each test launches a fresh app: no app instance (with its loaded tabs) of an earlier one
        while (ApplicationInstance.popInstance() != null) { }
    }

    /** Launches and opens the Notes tab; waits while the machine is slow to answer. */
    private static DeviceDriver notesTab(String shown) {
        DeviceDriver phone = new DeviceDriver(server).steps("launch");
        // Waits for the tab label to appear before tapping, so the tap has a target.
        until(phone, "Notes");
        phone.steps("tap:Notes");
        return until(phone, shown);
    }

    private static DeviceDriver until(DeviceDriver phone, String text) {
        // Polls at most 50 times in 100 ms steps, about 5 s, and returns the driver either way, so
        // a timeout shows up as the caller's failed text assertion.
        for (int i = 0; i < 50 && !phone.texts().contains(text); i++) phone.steps("wait:100");
        return phone;
    }

    private static WebView webView(DeviceDriver phone) {
        return find(phone.activity().getWindow().getDecorView());
    }

    /**
     * Depth-first search that returns the first WebView in child order, or null when the tree has
     * none.
     */
    private static WebView find(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                WebView w = find(g.getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }

    private static long count(String method, String path) throws Exception {
        // Filters by method because the recorded requests for a path can include other methods.
        return server.requests(path).stream().filter(r -> method.equals(r.get("method"))).count();
    }

    @Test
    public void listShowsEachNoteAndATapOpensIt() {
        DeviceDriver phone = notesTab("Still Waters");
        List<String> texts = phone.texts();
        assertTrue(texts.containsAll(List.of("Anchored, part 1", "Hebrews 6:19 - hope as an anchor", "Nov 29, 2026",
                "Questions for small group", "Still Waters", "Rest is obedience too", "Dec 6, 2026")));

        phone.steps("tap:Still Waters");
        assertTrue(phone.activity() instanceof FragmentHostActivity);
        // Tapping a note loads its page in a WebView inside FragmentHostActivity.
        assertEquals(NOTES + "n-103.html", shadowOf(webView(phone)).getLastLoadedUrl());
    }

    @Test
    public void selectTwoAndDeleteQueuesTwoDeletesAndRemovesTheRows() throws Exception {
        DeviceDriver phone = notesTab("Still Waters").steps("longpress:Anchored, part 1");
        // A long press enters selection mode and shows the count of selected rows.
        assertTrue(phone.texts().contains("1 Selected"));
        // while selecting, a tap selects instead of opening the note
        phone.steps("tap:Questions for small group");
        assertTrue(phone.texts().contains("2 Selected"));

        phone.steps("tap:Delete");
        assertEquals("2 notes deleted.", ShadowToast.getTextOfLatestToast());
        server.awaitRequest("DELETE", "/notes/n-102.html", 10000);
        server.awaitRequest("DELETE", "/notes/n-101.html", 10000);
        // The "/notes/" count covers both note pages: exactly two deletes, none for the unselected
        // note and no duplicates.
        assertEquals(2, count("DELETE", "/notes/"));
        List<String> texts = phone.texts();
        assertFalse(texts.contains("Anchored, part 1"));
        assertFalse(texts.contains("Questions for small group"));
        assertTrue(texts.contains("Still Waters"));
        // After the delete, selection mode ends and its count header is gone.
        assertFalse(texts.contains("2 Selected"));
    }

    @Test
    public void aSelectedRowWithoutANoteIsDeletedToo() throws Exception {
        // The only row has an internalBrowser action and no note behind it.
        serve("/feeds/notes.json", "{\"rows\":[{\"name\":\"Prayer list\",\"action\":{\"handler\":\"internalBrowser\",\"url\":\"" + PRAYER + "\"}}]}");
        DeviceDriver phone = notesTab("Prayer list").steps("longpress:Prayer list;tap:Delete");
        assertEquals("Note deleted.", ShadowToast.getTextOfLatestToast());
        // The DELETE for this row goes to its action URL.
        assertNotNull(server.awaitRequest("DELETE", "/web/prayer.html", 10000));
        assertFalse(phone.texts().contains("Prayer list"));
    }

    @Test
    public void aListRecreatedByTheSystemIgnoresNoteEvents() {
        // The host is built straight from a list handler and then recreated, as the system does;
        // the test passes if broadcasting a note event afterwards throws nothing through idle and
        // teardown.
        NavigationHandler list = NavigationHandler.CreateHandler("noteList", "https://api.service.example/feeds/notes.json");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FragmentHostActivity.class)
                .putExtra(NavigationHandler.KEY_HANDLER_PARCEL, list);
        ActivityController<FragmentHostActivity> host = Robolectric.buildActivity(FragmentHostActivity.class, intent).setup();
        host.recreate();
        NoteHandler note = new NoteHandler();
        note.sapId = "n-101";
        AsyncDataUploader.QueuedItem delete = new AsyncDataUploader.QueuedItem();
        delete.method = "DELETE";
        new NoteEvent(note, delete).broadcast();
        // Idling the main looper delivers the broadcast event to the recreated list.
        shadowOf(Looper.getMainLooper()).idle();
        host.pause().stop().destroy();
    }

    @Test
    public void emptyFeedShowsTheEmptyStateAndCreateWithoutInitItemToasts() throws Exception {
        // An empty rows array brings up the empty-state view in place of the list.
        server.rule("{\"path\":\"/feeds/notes.json\",\"status\":200,\"body\":\"{\\\"rows\\\":[]}\"}");
        DeviceDriver phone = notesTab("No notes yet. Tap New Note to write one.");
        assertEquals(View.VISIBLE, phone.activity().findViewById(R.id.emptyStateView).getVisibility());
        assertEquals(View.GONE, phone.activity().findViewById(android.R.id.list).getVisibility());

        // A "#" target in a step names a view by its id.
        phone.steps("tap:#createNoteButton");
        // With the empty feed, the create button shows a toast instead of opening a new-note
        // screen.
        assertEquals("Unable to create a note.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void createOpensTheNewNoteScreen() {
        DeviceDriver phone = notesTab("Still Waters").steps("tap:#createNoteButton");
        assertTrue(phone.activity() instanceof FragmentHostActivity);
        // From a filled list, create opens the new-note page in a WebView.
        assertEquals(NOTES + "new.html", shadowOf(webView(phone)).getLastLoadedUrl());
    }

    @Test
    public void noteEventsKeepTheListInStep() throws Exception {
        DeviceDriver phone = notesTab("Still Waters");
        // a note deleted elsewhere leaves the list
        NoteHandler deleted = new NoteHandler();
        deleted.sapId = "n-102";
        AsyncDataUploader.QueuedItem delete = new AsyncDataUploader.QueuedItem();
        delete.method = "DELETE";
        // A DELETE event for n-102 removes only that row, without reloading the feed.
        new NoteEvent(deleted, delete).broadcast();
        phone.steps("wait:0");
        assertFalse(phone.texts().contains("Questions for small group"));
        assertTrue(phone.texts().contains("Still Waters"));

        // an update reloads the list behind the sync dialog
        server.rule("{\"path\":\"/feeds/notes.json\",\"status\":200,\"body\":\"{\\\"rows\\\":[{\\\"name\\\":\\\"Fresh note\\\"}]}\"}");
        // This item is not a DELETE, so the event is treated as an update and the list is reloaded
        // from the feed that the rule above just replaced.
        AsyncDataUploader.QueuedItem saved = new AsyncDataUploader.QueuedItem(NOTES + "n-104.html", "{}", "n-104", 3);
        new NoteEvent(new NoteHandler(), saved).broadcast();

        until(phone, "Fresh note");
        // The reload replaces every row, so a note from the old feed disappears.
        assertFalse(phone.texts().contains("Still Waters"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The sync dialog must have been shown during the reload and be dismissed once it
        // finishes.
        assertTrue(dialog instanceof ProgressDialog && ShadowDialog.getShownDialogs().contains(dialog));
        assertEquals("Syncing notes…", shadowOf((ProgressDialog) dialog).getMessage().toString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void queuedDeletionIsAppliedOnResume() throws Exception {
        DeviceDriver phone = notesTab("Still Waters");
        // a DELETE still waiting in the upload queue (e.g. made offline)
        AsyncDataUploader.QueuedItem pending = new AsyncDataUploader.QueuedItem();
        pending.method = "DELETE";
        pending.url = NOTES + "n-103.html";
        pending.itemKey = "n-103";
        // The queued DELETE targets n-103, the note titled Still Waters.
        AsyncDataUploader.getInstance().queueItem(pending);

        // Opening a note and coming back resumes the list, and on resume it drops the row for the
        // queued delete.
        phone.steps("tap:Anchored, part 1;back");
        assertFalse(phone.texts().contains("Still Waters"));
        assertTrue(phone.texts().contains("Anchored, part 1"));
        // Cleared so the pending DELETE is not left for a later test to send.
        AsyncDataUploader.getInstance().getQueue().clear();
    }
}
