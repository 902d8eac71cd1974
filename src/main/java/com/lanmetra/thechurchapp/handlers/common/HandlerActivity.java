package com.lanmetra.thechurchapp.handlers.common;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.amazon.geo.maps.MapActivity;
import com.lanmetra.thechurchapp.ErrorFragment;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.ContentHost;
import com.lanmetra.thechurchapp.api.ContentLifecycle;
import com.lanmetra.thechurchapp.awakeningyouth.R;
import com.lanmetra.thechurchapp.media.MediaManager;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.widgets.FadingTextView;
import com.lanmetra.widgets.detail.BaseDetailView;

/**
 * A {@link MapActivity} that is backed by a
 * {@link FragmentCompatNavigationHandler} to power its content. The content
 * presenter takes care of displaying and managing the content; its view is
 * set as the content view of this activity.
 */
public class HandlerActivity extends MapActivity implements
		ContentHost, ContentLifecycle {

	/**
	 * The content presenter to host in this activity.
	 */
	protected BaseDetailView contentPresenter;

	/**
	 * The navigation handler with which to build the view
	 */
	protected FragmentCompatNavigationHandler navigationHandler = null;

	/**
	 * Private routine to rebuild the content view, e.g. when orientation is
	 * changed.
	 */
	private void bindContent() {
		// Does nothing without a handler. prepareContent runs before createContentView, so
		// overrides can set contentPresenter first. When data is already present, onContentReady
		// runs at once instead of loading.
		if (this.navigationHandler != null) {
			this.prepareContent();

			this.navigationHandler.setHandlerFragmentCompatCallback(this);
			this.setContentView(this.createContentView());
			if (!this.navigationHandler.hasData()) {
				this.navigationHandler.loadData();
			} else {
				this.onContentReady();
			}
		}
	}

	@Override
	public void onContentReady() {
		// The title is shown only once the handler has data.
		if (this.navigationHandler != null && this.navigationHandler.hasData()) {
			this.showActionBarTitle(this.navigationHandler.getTitle());
		}

		if (this.contentPresenter != null) {
			this.contentPresenter.onContentReady();
		}
	}

	@Override
	public void onLoadCompleted() {
		this.onContentReady();
	}

	@Override
	public void onLoadFailed() {
		View error = getLayoutInflater().inflate(R.layout.error, null);
		ErrorFragment.showError(error, 0, R.string.error_default_title, R.string.error_content_is_unavailable);
		setContentView(error);
	}

	@Override
	public void onContentPaused() {
		if (this.contentPresenter != null) {
			this.contentPresenter.onContentPaused();
		}
	}

	@Override
	public void showActionBarTitle(String title) {
		// The title goes to the custom R.id.actionbar_title view. Without an action bar or that
		// view, nothing changes.
		if (this.getActionBar() != null) {
			FadingTextView customViewTitle = findViewById(R.id.actionbar_title);
			if (customViewTitle != null) {
					customViewTitle.setText(title);
			}
		}
	}

	/**
	 * Override to prepare the content view.
	 */
	protected void prepareContent() {
	}

	/**
	 * Override to create the content view. This view is added directly to this
	 * activity.
	 *
	 * @return the view that represents the content.
	 */
	public View createContentView() {
		if (this.contentPresenter != null) {
			return this.contentPresenter.getContentView();
		} else {
			return null;
		}
	}

	/**
	 * Return whether a route is displayed.
	 *
	 * @return whether a route is included in this object.
	 */
	protected boolean isRouteDisplayed() {
		// Required by MapActivity; no route is shown here.
		return false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Landscape on devices without landscape support is forced back to portrait, and the
		// content is not rebound for this change.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
				&& !DeviceUtils.isLandscapeSupported()) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			this.bindContent();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = this.getIntent();

		ActionBar actionBar = this.getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);

			actionBar.setLogo(AppUtil.getActionBarIconResId());

			// the title view that showActionBarTitle fills
			FadingTextView titleView = new FadingTextView(actionBar.getThemedContext());
			titleView.setId(R.id.actionbar_title);
			titleView.setTextAppearance(android.R.style.TextAppearance_Material_Widget_ActionBar_Title);
			actionBar.setCustomView(titleView);
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE);
		}

		this.getWindow().setFormat(PixelFormat.RGBA_8888);

		// The handler arrives parcelled under "keyHandlerParcel". Without it, bindContent does
		// nothing.
		this.navigationHandler = intent.getParcelableExtra("keyHandlerParcel");

		// bind the content view.
		bindContent();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menuitem_search:
			AppUtil.openSearchBrowser();

			return true;

		case R.id.nowPlayingButton:
			MediaManager.getInstance().showNowPlaying(this);
			return true;

		case android.R.id.home:
			finish();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		AppUtil.setupActionBarMenu(menu, this);

		// Returning true keeps the menu shown.
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// the current activity, e.g. for the search browser to start from
		TheChurchApp.onActivityResume(this);
		if (this.contentPresenter != null)
		{
			this.contentPresenter.onResume();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		TheChurchApp.onActivityPause();
	}
}
