/*
 * Shows a single share button that calls the helper's share. Both setters rebuild the view from
 * scratch, and rebuild clears any old button before creating a new one. There is no button at all
 * when no helper is set or the helper has no content. style decides between an icon button and a
 * text button.
 */
package com.lanmetra.thechurchapp.handlers.sharing;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.lanmetra.thechurchapp.awakeningyouth.R;

/**
 * An inline row of share buttons for a {@link SharingHelper}.
 */
public class SharingView extends LinearLayout {

    /**
     * Style 1 shows icon buttons; any other style shows text buttons.
     */
    public static final int STYLE_ICONS = 1;

    /**
     * Starts at 0, so views show a text button until setStyle(STYLE_ICONS) is called.
     */
    private int style = 0;
    private SharingHelper sharing;

    public SharingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setStyle(int style) {
        this.style = style;
        // Rebuilding at once means the order of setStyle and setSharing does not matter.
        rebuild();
    }

    public void setSharing(SharingHelper sharing) {
        this.sharing = sharing;
        rebuild();
    }

    private void rebuild() {
        // Cleared first, so a helper that loses its content leaves the view empty instead of
        // showing a stale button.
        removeAllViews();
        if (sharing == null || !sharing.hasContent()) {
            return;
        }

        View button;
        if (style == STYLE_ICONS) {
            ImageButton imageButton = new ImageButton(getContext());
            imageButton.setImageResource(android.R.drawable.ic_menu_share);
            // The icon button has no text, so it gets the share label as its content description
            // for accessibility.
            imageButton.setContentDescription(getContext().getString(R.string.menuitem_share));
            button = imageButton;
        } else {
            Button textButton = new Button(getContext());
            textButton.setText(R.string.menuitem_share);
            button = textButton;
        }

        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is read when the tap happens, so the click uses whichever helper is
                // set at that moment.
                sharing.share(getContext());
            }
        });
        // Each rebuild adds exactly one wrap-sized button.
        addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }
}
