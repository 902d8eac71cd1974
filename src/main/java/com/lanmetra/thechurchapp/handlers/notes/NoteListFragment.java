/*
 * Shows a NoteListHandler's notes with an empty state, a floating button that opens the handler's
 * init item, and long-press multi-select through NoteListAdapter. Between onCreate and onDestroy
 * it listens for local "noteEvent" broadcasts. On a visible list, a delete drops the row with the
 * matching sapId and refreshes, and an update marks the handler not loaded and reloads it under a
 * progress dialog; a hidden list is only marked stale. reloadPending makes the next
 * showLoadingIndicator skip the base indicator once, and refreshList dismisses the dialog.
 * onResume removes queued deletions and refreshes when that changes the rows.
 */
package com.lanmetra.thechurchapp.handlers.notes;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.awakeningyouth.R;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.TableFragment;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtil;
import com.lanmetra.util.FormatUtil;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.presenter.PresenterFactory;

/**
 * Handles both taps and long presses on rows so that either can drive selection.
 */
public class NoteListFragment extends TableFragment implements AdapterView.OnItemLongClickListener {
    private NoteListAdapter adapter = null;
    private NoteListHandler listHandler = null;
    private ProgressDialog progressDialog = null;
    /**
     * Set just before a dialog-covered reload and read by the next showLoadingIndicator call, so
     * that two loading indicators are not shown together.
     */
    private boolean reloadPending = false;
    private BroadcastReceiver noteEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            NoteEvent.EventType eventType = (NoteEvent.EventType)intent.getSerializableExtra("noteEventType");
            // Events with type NONE or without a note carry nothing to apply and are ignored, and
            // so are all events while no list handler is set (after a no-argument construction).
            if (eventType == NoteEvent.EventType.NONE) {
                return;
            }

            NoteHandler note = intent.getParcelableExtra("noteEventNote");
            if (note == null || listHandler == null) {
                return;
            }

            if (isVisible()) {
                if (eventType == NoteEvent.EventType.DELETE) {
                    int rowIndex = -1;
                    // Scans the rows for the first note whose sapId equals the event's, with
                    // null-safe comparison; rows that are not notes are skipped.
                    for (int i=0; i < listHandler.tableRows.size(); i++) {
                        TableRow row = listHandler.tableRows.get(i);
                        if (row.getHandler() instanceof NoteHandler) {
                            NoteHandler noteToDelete = (NoteHandler)row.getHandler();
                            if (FormatUtil.equalsNullSafe(noteToDelete.sapId, note.sapId)) {
                                rowIndex = i;
                                break;
                            }
                        }
                    }

                    if (rowIndex != -1) {
                        listHandler.tableRows.remove(rowIndex);
                    }

                    // Refreshes even when no row matched, which also dismisses any open sync
                    // dialog.
                    refreshList();
                } else if (eventType == NoteEvent.EventType.UPDATE) {
                    // mark handler as not loaded, and reload data
                    listHandler.dataState = ActionHandler.DataState.NOT_LOADED;

                    // reloadPending is set before loadData so the base loading indicator is
                    // suppressed while the sync dialog is up.
                    reloadPending = true;
                    showSyncDialog(true);
                    listHandler.loadData();
                }
            } else {
                // A hidden list only marks itself stale. shouldLoadData then returns true and the
                // reload runs when it is shown again, with its loading indicator.
                listHandler.dataState = ActionHandler.DataState.NOT_LOADED;
            }
        }
    };

    private void showSyncDialog(boolean show) {
        // The dialog is created on first use and reused afterwards.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.notes_syncing));
            progressDialog.setTitle(null);
        }

        if (show) {
            progressDialog.show();
        } else {
            // A dismiss is attempted only while the dialog is showing.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    @Override
    protected boolean shouldLoadData() {
        // Also loads when the handler was marked NOT_LOADED and is authorized, which is how a list
        // that went stale while hidden reloads when shown.
        return super.shouldLoadData() || (listHandler != null && listHandler.dataState == ActionHandler.DataState.NOT_LOADED && listHandler.isAuthorized());
    }

    public void showEmptyState() {
        // Calls the base showContent, not this class's override, because the override would hide
        // the empty state view again.
        super.showContent();

        ViewUtils.setVisible(findView(R.id.emptyStateView), true);
        ViewUtils.setVisible(findView(android.R.id.list), false);
    }

    /**
     * Leaves listHandler null. onCreateView, refreshList, shouldLoadData and the note event receiver
     * check for that case.
     */
    public NoteListFragment() {
        super();
    }

    public NoteListFragment(NavigationHandler handler) {
        super(handler);
        // The handler must be a NoteListHandler; any other type makes this cast throw
        // ClassCastException.
        listHandler = (NoteListHandler)handler;
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.notes;
    }

    @Override
    public int getRowLayoutResourceId() {
        return R.layout.notes_row;
    }

    @Override
    public void refreshList() {
        // Every refresh closes the sync dialog, ending the dialog started by an update event.
        showSyncDialog(false);

        // A handler with no rows gets the empty state; without a handler the base refresh runs.
        if (listHandler != null && listHandler.tableRows.size() <= 0) {
            showEmptyState();
        } else {
            super.refreshList();
        }
    }

    @Override
    public void showContent() {
        super.showContent();

        ViewUtils.setVisible(findView(R.id.emptyStateView), false);
        ViewUtils.setVisible(findView(android.R.id.list), true);
    }

    @Override
    public void showLoadingIndicator() {
        // Skips the base indicator only once, because the flag is reset afterwards whichever way
        // it went.
        if (!reloadPending) {
            super.showLoadingIndicator();
        }

        reloadPending = false;
    }

    @Override
    protected void createAdapter() {
        // Without row data no adapter is created or set.
        if (listHandler.tableRows != null) {
            adapter = new NoteListAdapter(getActivity(), PresenterFactory.create(this), getRowLayoutResourceId(), listHandler.tableRows);
            setRowAdapter(adapter);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registers on the app-wide LocalBroadcastManager for the "noteEvent" action; onDestroy
        // unregisters the same receiver.
        LocalBroadcastManager.getInstance(TheChurchApp.getInstance()).registerReceiver(noteEventReceiver, new IntentFilter("noteEvent"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);

        // Without a handler the base view is returned with no long-click or button wiring.
        if (listHandler == null) {
            return root;
        }

        if (listView != null) {
            listView.setOnItemLongClickListener(this);
        }

        FloatingActionButton fab = root.findViewById(R.id.createNoteButton);
        if (listHandler.initItem != null) {
            fab.setContentDescription(listHandler.initItem.getName());
        }

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the handler's init item, or shows an error toast when there is none.
                if (listHandler.initItem != null) {
                    NavigationHandler.navigate(listHandler.initItem, getActivity());
                } else {
                    Toast.makeText(getActivity(), R.string.notes_error_unable_to_create, Toast.LENGTH_SHORT).show();
                }
            }
        });

        int themeColor = ApplicationInstance.getInstanceForTheming().getTintColor();
        // Tints the button only with a set theme colour that is distinct from white, so the white
        // icon stays visible against it.
        if (themeColor != 0 && ColorUtil.isDistinct(themeColor, Color.WHITE)) {
            fab.setBackgroundTintList(ColorStateList.valueOf(themeColor));
            fab.setColorFilter(Color.WHITE);
        }

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(TheChurchApp.getInstance()).unregisterReceiver(noteEventReceiver);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // While rows are being selected, a tap toggles that row instead of opening it.
        if (adapter.isInSelectionMode()) {
            adapter.toggleSelection(view);
        } else {
            super.onItemClick(parent, view, position, id);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        adapter.toggleSelection(view);
        // Returning true consumes the long press, so the normal item click does not also fire.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (listHandler != null && listHandler.hasData()) {
            // The list is refreshed only when removeQueuedDeletions reports that it changed the
            // rows.
            if (listHandler.removeQueuedDeletions()) {
                refreshList();
            }
        }
    }
}
