/*
 * Draws a fixed map area that does not pan: a solid background with rounded-corner clipping, and
 * red pins with white rims placed by Web Mercator projection. centerOn stores the zoom and the
 * centre's world pixel position. dispatchDraw then projects each pin at the same zoom and places
 * it by its offset from that centre, scaled by screen density and measured from the middle of the
 * view. Nothing is drawn over the background until centerOn has been called, and setHeightRatio
 * makes the height follow the width during measure.
 */
package com.lanmetra.widgets.detail;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

import com.lanmetra.thechurchapp.handlers.location.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain stand-in for the map (no map renderer here, and nothing is fetched): a solid
 * background with the pins drawn where they sit around the centre, in Web Mercator pixels (256
 * per tile at density 1). It does not pan.
 */
public class MapItem extends FrameLayout {
    private static final int TILE_SIZE = 256;

    /** Set by callers; this stand-in never pans. */
    public boolean interactive = true;

    private float heightRatio = 0;
    private int cornerRadius = 0;
    private List<Location> pins = new ArrayList<Location>();

    /** The centre in world pixels at the current zoom. */
    private double centerX = 0;
    private double centerY = 0;
    private int zoom = 0;
    private boolean centered = false;

    private final Paint pinPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pinBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapItem(Context context) {
        super(context);
        // ViewGroups are marked as not drawing by default; this clears that mark for this view.
        setWillNotDraw(false);
        setBackgroundColor(0xFFE8E4DC);

        pinPaint.setColor(0xFFE53935);
        pinBorderPaint.setColor(Color.WHITE);

        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // The outline reads cornerRadius each time it is requested, which is why
                // setCornerRadius only invalidates the outline rather than replacing this
                // provider.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadius);
            }
        });
        // Clips the background and the pins to the rounded rectangle above.
        setClipToOutline(true);
    }

    /**
     * Height as a share of the width, e.g. 0.3; 0 leaves the height to the layout.
     */
    public void setHeightRatio(float heightRatio) {
        this.heightRatio = heightRatio;
        requestLayout();
    }

    public void setCornerRadius(int px) {
        this.cornerRadius = px;
        invalidateOutline();
    }

    public void setLocationPins(List<Location> pins) {
        // The list is copied, so later changes to the caller's list do not move the pins; null
        // counts as no pins.
        this.pins = (pins != null) ? new ArrayList<Location>(pins) : new ArrayList<Location>();
        invalidate();
    }

    /**
     * The map has its size and can be centred.
     */
    public boolean isReady() {
        // Both sizes stay zero until the first layout pass.
        return getWidth() > 0 && getHeight() > 0;
    }

    public void centerOn(double latitude, double longitude, float zoom) {
        // The zoom is set first because toWorldX and toWorldY read this field; for example, zoom
        // 1.6 rounds to 2, so the world is 256 × 4 = 1024 px wide.
        this.zoom = Math.round(zoom);
        this.centerX = toWorldX(longitude);
        this.centerY = toWorldY(latitude);
        this.centered = true;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (heightRatio > 0) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Example: a width of 1000 with ratio 0.3 gives an exact height of 300, whatever the
            // parent asked for.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (width * heightRatio), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first, so the pins lie on top of them.
        super.dispatchDraw(canvas);
        if (!centered) return;

        float density = getResources().getDisplayMetrics().density;
        float radius = 6 * density;
        for (Location pin : pins) {
            if (pin == null || !pin.hasPosition()) continue;
            // Offsets are in world pixels at density 1, so they are multiplied by density; a pin
            // one world pixel east of the centre at density 2 lands 2 px right of the view's
            // middle.
            float x = (float) ((toWorldX(pin.getLongitude()) - centerX) * density + getWidth() / 2f);
            float y = (float) ((toWorldY(pin.getLatitude()) - centerY) * density + getHeight() / 2f);
            // The white circle is 2 dp wider and is drawn first, so it shows as a rim around the 6
            // dp red dot.
            canvas.drawCircle(x, y, radius + 2 * density, pinBorderPaint);
            canvas.drawCircle(x, y, radius, pinPaint);
        }
    }

    private double toWorldX(double longitude) {
        // Longitude −180 maps to 0 and +180 to the full world width; at zoom 0, longitude 0 gives
        // 128.
        return (longitude + 180.0) / 360.0 * TILE_SIZE * (1 << zoom);
    }

    private double toWorldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        // This is Mercator y as a fraction of the world height, with 0 at the top; latitude 0
        // gives 0.5, so 128 px at zoom 0, and northern latitudes give less than 0.5.
        double y = 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
        return y * TILE_SIZE * (1 << zoom);
    }
}
