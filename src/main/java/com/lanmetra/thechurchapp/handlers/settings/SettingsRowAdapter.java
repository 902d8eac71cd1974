/*
 * Turns the settings handler's rows into list views. Each row gets a layout chosen by its style,
 * then texts or editable fields, a thumbnail and, for boolean settings, a newly built switch.
 * Edits are written straight back into the setting objects. The handler's shared itemsEnabled flag
 * fades and locks non-master rows; toggling the master switch updates that flag and calls
 * notifyDataSetChanged so every visible row is rebuilt. setToggleChecked lets the fragment flip a
 * row's switch, which fires the switch's change listener when the state differs.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.awakeningyouth.R;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.PushUtil;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.cache.LocalCache;
import com.lanmetra.widgets.EditTextIme;

import java.util.List;

/**
 * The handler's tableRows list is handed to ArrayAdapter through an unchecked cast, so the
 * adapter's count and the positions getView reads from settingsHandler.tableRows refer to the same
 * list.
 */
public class SettingsRowAdapter<T> extends ArrayAdapter<T> {

    private Context context = null;
    private SettingsHandler settingsHandler = null;

    @SuppressWarnings("unchecked")
    public SettingsRowAdapter(Context context, int textViewResourceId, SettingsHandler settingsHandler) {
        super(context, textViewResourceId, (List<T>) settingsHandler.tableRows);
        this.context = context;
        this.settingsHandler = settingsHandler;
    }

    /**
     * A null row is treated as NONE; NAVIGATION and NONE keep the plain settings_row layout, while
     * SWITCH, for example, maps to settings_toggle_row.
     */
    private int getRowLayoutId(SettingsRow row) {
        SettingsRow.RowStyle type = row != null ? row.style : SettingsRow.RowStyle.NONE;
        int rowLayoutId = R.layout.settings_row;
        switch (type) {
        case HEADER:
            rowLayoutId = R.layout.settings_row_header;
            break;
        case TEXT_INPUT:
            rowLayoutId = R.layout.settings_text_input;
            break;
        case SWITCH:
            rowLayoutId = R.layout.settings_toggle_row;
            break;
        case NAVIGATION:
        case NONE:
            break;
        }
        return rowLayoutId;
    }

    /**
     * For a master row the name is replaced on every bind with the on or off string, taken from
     * settingsHandler.itemsEnabled.
     */
    private void bindRow(SettingsRow row, View rowView) {

        // If this is the master switch, we need to change the name to ON vs OFF
        if (row.setting != null && row.setting.featureType == Setting.FeatureType.MASTER)
            row.setName(context.getResources().getString(settingsHandler.itemsEnabled ? R.string.on : R.string.off));

        // Styler for row
        SettingsRow.RowStyle type = row != null ? row.style : SettingsRow.RowStyle.NONE;
        switch (type) {
        case TEXT_INPUT:
            // At most two settings are bound, to row_name and row_alt. With three settings, max is
            // min(2, 3) = 2 and the third is not shown; with no settings the loop is skipped. Each
            // bound setting is cast to StringSetting.
            int[] ids = {R.id.row_name, R.id.row_alt};
            int settingCount = row.settings != null ? row.settings.size() : 0;
            int max = Math.min(ids.length, settingCount);
            for (int index = 0; index < max; index++) {
                final StringSetting setting = (StringSetting) row.settings.get(index);
                ViewUtils.setText(rowView, ids[index], setting.getStringValue(), false);
                final EditTextIme editText = rowView.findViewById(ids[index]);
                // The Done action hides the soft keyboard and clears focus; returning false leaves
                // any default handling of the action in place.
                editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            InputMethodManager imm = (InputMethodManager) TheChurchApp.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                            editText.clearFocus();
                        }
                        return false;
                    }
                });
                editText.setOnImeListener(new EditTextIme.OnImeListener() {
                    @Override
                    public void onImeKey(int keyCode, KeyEvent event) {
                        // Releasing Back or pressing Enter ends editing by clearing focus.
                        if ((event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) ||
                            (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER)) {
                                editText.clearFocus();
                        }
                    }
                });

                // Every text change writes the full current text into the setting at once; this
                // adapter does not save it separately.
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        setting.setStringValue(s.toString());
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                    }
                });
            }

            break;
        case HEADER:
        case SWITCH:
        case NAVIGATION:
        case NONE:
        default:
            ViewUtils.setText(rowView, R.id.row_name, row.getName(), true);
            // row_alt shows the instance constant named by sapPropertyKey when that key is
            // non-empty, otherwise the row's alternative text.
            ViewUtils.setText(rowView, R.id.row_alt, StringUtils.isNotEmpty(row
                    .sapPropertyKey) ? ApplicationInstance
                            .getCurrentInstance().getConstant(
                                    row.sapPropertyKey) : row.getAlternative(),
                                    true);
            break;
        }
    }

    /**
     * The cache key and bitmap are sized to the thumbnail's layout width. When the row yields no
     * key, row_indicator is hidden rather than the thumbnail. Layouts without row_thumbnail skip
     * this step.
     */
    private void bindThumbnail(SettingsRow row, View rowView) {
        ImageView thumbnail = rowView.findViewById(R.id.row_thumbnail);
        if (thumbnail != null) {
            String cacheKey = row.getOptimalKey(thumbnail.getLayoutParams().width, 0, null);
            if (cacheKey != null) {
                Bitmap optimalBitmap = LocalCache.getCachedBitmap(cacheKey, thumbnail.getLayoutParams().width);
                thumbnail.setImageBitmap(optimalBitmap);
            } else {
                rowView.findViewById(R.id.row_indicator).setVisibility(View.GONE);
            }
        }
    }

    /**
     * A new SwitchCompat is created on each bind with an AppCompat theme wrapper and added to
     * setting_control_container when that container exists. Its id is set to toggle_switch so
     * setToggleChecked can find it.
     */
    private void bindToggle(SettingsRow row, View rowView) {
        if (row != null && row.setting instanceof BooleanSetting) {
            ViewGroup relLayout = rowView.findViewById(R.id.setting_control_container);

            ContextThemeWrapper wrapper = new ContextThemeWrapper(getContext(), android.support.v7.appcompat.R.style.Theme_AppCompat_Light_DarkActionBar);
            SwitchCompat toggle = new SwitchCompat(wrapper);
            if (relLayout != null && toggle != null)
                relLayout.addView(toggle);

            toggle.setFocusable(false);
            toggle.setId(R.id.toggle_switch);
            final BooleanSetting setting = (BooleanSetting) row.setting;

            // Disable clicking of toggles if the grey out master switch isn't selected
            if (setting.featureType != Setting.FeatureType.MASTER) {
                // Non-master switches accept clicks only while itemsEnabled is true; focusability
                // is set to the opposite value.
                toggle.setClickable(settingsHandler.itemsEnabled);
                toggle.setFocusable(!settingsHandler.itemsEnabled);
            }

            // Location toggles reflect the granted permission rather than the stored value
            boolean toggleIsChecked = setting.featureType == Setting.FeatureType.LOCATION ?
                    TheChurchApp.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) : setting.getBooleanValue();

            // The initial state is set before the listener is attached, so showing the stored
            // value does not save it again or trigger navigation.
            toggle.setChecked(toggleIsChecked);
            toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                    // If the value can't be saved, location toggles lead to the location settings screen
                    if (!setting.canSaveValue()) {
                        // When the value cannot be saved, the setting is left unchanged; only a
                        // location setting opens the location settings screen.
                        if (setting.featureType == Setting.FeatureType.LOCATION)
                            NavigationHandler.navigate("locationSettings", (String)null, getContext());

                    } else {
                        // The new value is stored and saved before the master-switch handling, so
                        // the stored value already holds isChecked when the rows are rebuilt.
                        setting.setBooleanValue(isChecked);
                        setting.saveValue();

                        // If this is a master switch toggle, then call notifyDataSetChanged to make all non-master switches
                        // either be clickable or faded out
                        if (setting.featureType == Setting.FeatureType.MASTER) {

                            // If push notifications are enabled and we have some sort of push identifier
                            if (isChecked && setting.appKey != null) {

                                // We'll need to see if our app handler supports push before we register
                                AppHandler appHandler = settingsHandler.getAssociatedAppHandler();
                                // Push registration happens only when the switch is turned on,
                                // appKey is set, an app handler exists, push is not already
                                // enabled and the handler supports it.
                                if(appHandler != null && !PushUtil.isPushEnabled(appHandler) && appHandler.supportsPushNotifications()) {
                                    PushUtil.registerForPush(appHandler);
                                }
                            }

                            // Updating the shared flag and then calling notifyDataSetChanged
                            // rebuilds every row, so alpha and clickability follow the new master
                            // state.
                            settingsHandler.itemsEnabled = isChecked;
                            notifyDataSetChanged();
                        }
                    }
                }
            });
        }
    }

    /**
     * The fragment calls this from onItemClick with the negated stored value; rows without a
     * switch are left unchanged.
     */
    public void setToggleChecked(View rowView, boolean state) {
        SwitchCompat toggle = rowView.findViewById(R.id.toggle_switch);
        if (toggle != null) {
            toggle.setChecked(state);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SettingsRow row = settingsHandler.tableRows.get(position);
        // A null entry is replaced with an empty row so the binding steps always have an object to
        // read.
        if (row == null) {
            row = new SettingsRow();
        }

        int rowLayoutId = getRowLayoutId(row);
        // convertView is ignored and a fresh view is inflated each time, so text listeners and the
        // added switch never pile up on a reused view.
        View rowView = ViewUtils.inflate(rowLayoutId, null, getContext());

        // Fade out row if applicable
        if (row.setting != null) {
            if (row.setting.featureType != Setting.FeatureType.MASTER) {
                // With itemsEnabled false, non-master setting rows are drawn at 0.25 alpha; the
                // master row keeps full opacity and gets its own background color.
                ViewUtils.setAlpha(rowView, settingsHandler.itemsEnabled ? 1.0f : 0.25f);
            } else {
                rowView.setBackgroundColor(ContextCompat.getColor(TheChurchApp.getInstance(), R.color.settings_row_master_background));
            }

        }

        // bindRow runs first so a master row's on or off name is set before its text is shown;
        // bindToggle then adds the switch to the finished view.
        bindRow(row, rowView);
        bindThumbnail(row, rowView);
        bindToggle(row, rowView);

        return rowView;
    }
}
