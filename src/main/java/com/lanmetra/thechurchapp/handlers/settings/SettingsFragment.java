package com.lanmetra.thechurchapp.handlers.settings;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.lanmetra.thechurchapp.BaseActivity;
import com.lanmetra.thechurchapp.awakeningyouth.R;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.handlers.common.BaseFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.ActivityTheme;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.widgets.HeaderView;

/**
 * Hosts the settings rows as a list. Inside SettingsActivity it also drives a collapsing toolbar
 * whose title appears only once the app bar is fully collapsed.
 */
public class SettingsFragment extends BaseFragment {

    private SettingsRowAdapter adapter;

    private SettingsHandler settingsHandler = null;
    private OffsetListener offsetListener = new OffsetListener();

    /**
     * Shows the title only while the app bar is collapsed, because the expanded header takes its
     * place.
     */
    private class OffsetListener implements AppBarLayout.OnOffsetChangedListener {

        boolean collapsed = false;
        boolean firstPass = true;
        int lastScrollRange = -1;

        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
            // The range is cached after the first callback. It is read again only when firstPass
            // is set back to true.
            if (lastScrollRange == -1 || firstPass) {
                lastScrollRange = appBarLayout.getTotalScrollRange();
            }

            boolean prevCollapsed = collapsed;
            // Collapsed means the offset has reached minus the full scroll range. With a range of
            // 300, an offset of -300 gives 0 (collapsed), and -120 gives 180 (not collapsed).
            collapsed = (lastScrollRange + verticalOffset == 0);

            // Only need to change the title when the collapse state has changed
            if (prevCollapsed != collapsed || firstPass) {
                String title = collapsed ? navigationHandler.getTitle() : "";
                setTitle(title);
                // Setting the title on the first callback makes the initial state right even when
                // the collapse state never changes.
                if (firstPass)
                    firstPass = false;
            }
        }
    }

    public SettingsFragment() {
        super();
    }

    /**
     * After the system recreates the fragment through the no-argument constructor, settingsHandler
     * stays null, like navigationHandler: refreshContent then does nothing and onPause uploads
     * nothing.
     */
    @SuppressLint("ValidFragment")
    public SettingsFragment(NavigationHandler navigationHandler) {
        super(navigationHandler);
        settingsHandler = (SettingsHandler) navigationHandler;
    }

    //setups the collapsing toolbar
    private void setupCollapsingToolbar() {
        //get the collapsing toolbar for the fragment and style it
        ViewGroup collapsingToolbar = rootView.findViewById(R.id.collapsing_toolbar);
        ViewUtils.applyStyle(collapsingToolbar, true);
        ActivityTheme.applyThemeToView(getActivity(), rootView);

        //if it has a toolbar apply it to the fragment
        Toolbar actionBarToolbar = collapsingToolbar.findViewById(R.id.toolbar);
        if (actionBarToolbar != null) {
            //apply the toolbar
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            activity.setSupportActionBar(actionBarToolbar);
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (getActivity() instanceof BaseActivity) {
            BaseActivity baseActivity = (BaseActivity)getActivity();
            if (baseActivity.getActionBarController() != null) {
                // The support action bar was just replaced, so the controller refreshes against
                // the new toolbar.
                baseActivity.getActionBarController().refresh();
            }
        }

        //apply spacing for the status bar to the toolbar views
        int[] ids = {R.id.toolbar, R.id.toolbar_content};
        for (int id : ids) {
            View child = collapsingToolbar.findViewById(id);
            if (child != null && child.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
                // Both the toolbar and the header container are pushed down by the status bar
                // height.
                lp.topMargin = ViewUtils.getStatusBarHeight();
                child.setLayoutParams(lp);
            }
        }
    }

    private boolean isSettingsActivity() {
        return getActivity() instanceof SettingsActivity;
    }

    private void setupHeader() {
        if (navigationHandler == null || navigationHandler.header == null) return;

        Header.HeaderStyle headerStyle = navigationHandler.getHeaderStyle();
        switch (headerStyle) {
            case ICON: {
                if (isSettingsActivity()) {
                    AppBarLayout appBarLayout = getActivity().findViewById(R.id.app_bar);
                    CollapsingToolbarLayout collapsingToolbarLayout = appBarLayout.findViewById(R.id.collapsing_toolbar);

                    ViewGroup contentContainer = collapsingToolbarLayout.findViewById(R.id.toolbar_content);
                    // The header is added to the toolbar container only once, so repeated
                    // refreshes do not stack header views.
                    boolean createHeader = contentContainer.getChildCount() <= 0;
                    if (createHeader) {
                        HeaderView fixedHeader = createHeaderView();
                        contentContainer.addView(fixedHeader, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                        ViewUtils.applyStyle(collapsingToolbarLayout, true);
                        View listView = findView(android.R.id.list);
                        // The list has to scroll as a nested child so that its scrolling collapses
                        // and expands the AppBarLayout.
                        ViewCompat.setNestedScrollingEnabled(listView, true);

                        // Set the scrim color of the collapsing toolbar that will be used when it is collapsed
                        if (fixedHeader.getScrimColor() != 0) {
                            collapsingToolbarLayout.setContentScrimColor(fixedHeader.getScrimColor());
                        } else {
                            collapsingToolbarLayout.setContentScrim(null);
                        }

                        // Set the background of the fixed header
                        ActivityTheme.applyBackgroundColor(getActivity(), rootView, fixedHeader.getBackgroundColor());

                        // Add an offset listener to determine when the collapsing toolbar is collapsed vs expanded
                        appBarLayout.addOnOffsetChangedListener(offsetListener);
                    } else {
                        // The header already exists and the listener is already attached.
                        // Resetting firstPass makes the next offset callback re-read the scroll
                        // range and set the title again.
                        offsetListener.firstPass = true;
                    }
                } else {
                    // Add the header view as inline ListView header if it is not already present
                    if (getListView() != null && getListView().getHeaderViewsCount() <= 0) {
                        // Not selectable, and added only once. It shifts every list position by
                        // one, which toDataPosition undoes.
                        getListView().addHeaderView(createHeaderView(), null, false);
                    }
                }
                break;
            }
            default: break;
        }
    }

    /**
     * Creates the fixed header view based on the header specified by the navigation handler.
     * @return the fixed header view
     */
    private HeaderView createHeaderView() {
        return new HeaderView.Builder(getActivity())
                .setContainerId(isSettingsActivity() ? R.id.collapsing_background : R.id.header_content)
                .setHeader(navigationHandler.header)
                .setLayoutId(R.layout.settings_icon_header)
                .build();
    }

    @Override
    public int getContentLayoutId() {
        return R.layout.settings;
    }

    @Override
    public int getRowLayoutId() {
        return R.layout.settings_row;
    }

    @Override
    public void refreshContent() {

        if (navigationHandler != null) {
            // Change the title on the toolbar
            if (navigationHandler.getHeaderStyle() != Header.HeaderStyle.ICON)
                setTitle(navigationHandler.getTitle());

            // Setup the header
            setupHeader();

            // We don't want to show divider if we are displaying master switch
            updateDividers();

            // Now prep our adapter and we are set
            setupAdapter();
            onContentReady();
        }

    }

    /**
     * Iterate through and hide the divider if we are show master switch
     */
    protected void updateDividers() {
        if (settingsHandler.tableRows != null) {
            for (SettingsRow row : settingsHandler.tableRows) {
                if (row.setting != null && row.setting.featureType == Setting.FeatureType.MASTER) {
                    getListView().setDivider(null);
                    getListView().setDividerHeight(0);
                    break;
                }
            }
        }
    }

    @Override
    protected int toDataPosition(int position) {
        // List positions count inline header views and the data does not. With one header,
        // position 3 maps to row index 2.
        return position - getListView().getHeaderViewsCount();
    }

    protected void setupAdapter() {

        // Get all the settings
        if (settingsHandler.tableRows != null) {

            adapter = new SettingsRowAdapter(getActivity(), this.getRowLayoutId(), settingsHandler);
            setListAdapter(adapter);

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        
        if (isSettingsActivity()) {
            // This needs the layout already inflated by super.onCreateView.
            setupCollapsingToolbar();
        }

        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> list, View view, int position, long id) {

        // Adapter persists, so toDataPosition must be called upon every click event
        position = toDataPosition(position);

        // Get the relative row from our table data
        SettingsHandler settingsHandler = (SettingsHandler) navigationHandler;
        SettingsRow currentRow = settingsHandler.tableRows.get(position);

        final FragmentActivity activity = getActivity();
        switch (currentRow.style) {
            case NAVIGATION: {
                if (currentRow.getHandler() instanceof NavigationHandler)
                    ((NavigationHandler) currentRow.getHandler()).navigate(activity);
                break;
            }
            case SWITCH: {
                if (currentRow.setting instanceof BooleanSetting) {
                    boolean isChecked = ((BooleanSetting) currentRow.setting).getBooleanValue();
                    // Flipping the toggle fires its change listener, which stores and saves the
                    // new value just like a direct tap.
                    adapter.setToggleChecked(view, !isChecked);
                }
                break;
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // This runs on every pause, so text edits and toggle changes made on this screen are sent
        // whenever the screen is left.
        if (settingsHandler != null) {
            settingsHandler.uploadSettings();
        }
    }

    @Override
    public int getLayoutResId() {
        if (isSettingsActivity()) {
            return R.layout.activity_coordinator_layout;
        }
        return super.getLayoutResId();
    }

    @Override
    public int getBackgroundColorResId() {
        return R.color.plain_background;
    }

    @Override
    protected ViewGroup.LayoutParams createLayoutParams() {
        if (isSettingsActivity()) {
            CoordinatorLayout.LayoutParams lp = new CoordinatorLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Lays the list out below the AppBarLayout and ties its scrolling to the bar's
            // collapse.
            lp.setBehavior(new AppBarLayout.ScrollingViewBehavior());
            return lp;
        } else {
            return super.createLayoutParams();
        }
    }
}
