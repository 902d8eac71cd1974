package com.lanmetra.widgets.detail;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lanmetra.thechurchapp.handlers.location.Location;
import com.lanmetra.util.Downloader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A static map: the OpenStreetMap tile around the centre, with the pins drawn over it. Positions
 * are turned into Web Mercator pixels (256 per tile at density 1). An interactive map pans by
 * dragging.
 */
public class MapItem extends FrameLayout {
    private static final int TILE_SIZE = 256;
    private static final String TILE_URL = "https://tile.openstreetmap.org/%d/%d/%d.png";

    public boolean interactive = true;

    private float heightRatio = 0;
    private int cornerRadius = 0;
    private List<Location> pins = new ArrayList<Location>();

    /** The centre in world pixels at the current zoom. */
    private double centerX = 0;
    private double centerY = 0;
    private int zoom = 0;
    private boolean centered = false;
    /** The tile shown, -1 before any. */
    private int tileX = -1;
    private int tileY = -1;

    private final ImageView tileView;
    private final Paint pinPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pinBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float lastTouchX;
    private float lastTouchY;

    public MapItem(Context context) {
        super(context);
        setWillNotDraw(false);
        setBackgroundColor(0xFFE8E4DC);

        tileView = new ImageView(context);
        tileView.setScaleType(ImageView.ScaleType.MATRIX);
        addView(tileView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        pinPaint.setColor(0xFFE53935);
        pinBorderPaint.setColor(Color.WHITE);

        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadius);
            }
        });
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
        this.pins = (pins != null) ? new ArrayList<Location>(pins) : new ArrayList<Location>();
        invalidate();
    }

    /**
     * The map has its size and can be centred.
     */
    public boolean isReady() {
        return getWidth() > 0 && getHeight() > 0;
    }

    public void centerOn(double latitude, double longitude, float zoom) {
        this.zoom = Math.round(zoom);
        this.centerX = toWorldX(longitude);
        this.centerY = toWorldY(latitude);
        this.centered = true;
        loadTile();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (heightRatio > 0) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (width * heightRatio), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        placeTile();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (!centered) return;

        float density = getResources().getDisplayMetrics().density;
        float radius = 6 * density;
        for (Location pin : pins) {
            if (pin == null || !pin.hasPosition()) continue;
            float x = (float) ((toWorldX(pin.getLongitude()) - centerX) * density + getWidth() / 2f);
            float y = (float) ((toWorldY(pin.getLatitude()) - centerY) * density + getHeight() / 2f);
            canvas.drawCircle(x, y, radius + 2 * density, pinBorderPaint);
            canvas.drawCircle(x, y, radius, pinPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!interactive || !centered) return super.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                float density = getResources().getDisplayMetrics().density;
                centerX -= (event.getX() - lastTouchX) / density;
                centerY -= (event.getY() - lastTouchY) / density;
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                placeTile();
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                loadTile();
                return true;
        }
        return super.onTouchEvent(event);
    }

    private double toWorldX(double longitude) {
        return (longitude + 180.0) / 360.0 * TILE_SIZE * (1 << zoom);
    }

    private double toWorldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        double y = 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
        return y * TILE_SIZE * (1 << zoom);
    }

    /**
     * Loads the tile under the centre.
     */
    private void loadTile() {
        int tiles = 1 << zoom;
        tileX = Math.max(0, Math.min(tiles - 1, (int) (centerX / TILE_SIZE)));
        tileY = Math.max(0, Math.min(tiles - 1, (int) (centerY / TILE_SIZE)));
        String url = String.format(Locale.US, TILE_URL, zoom, tileX, tileY);
        placeTile();
        if (!Downloader.isShowingUrl(tileView, url)) {
            Downloader.loadImage(tileView, url, true, false, new Downloader.DownloadListener() {
                @Override
                public void onImageMissing(ImageView view) {
                }

                @Override
                public void onImageLoaded(ImageView view, boolean success) {
                    placeTile();
                }
            });
        }
    }

    /**
     * Moves the tile so that the centre sits in the middle of the view.
     */
    private void placeTile() {
        if (tileX < 0) return;
        float density = getResources().getDisplayMetrics().density;
        Matrix matrix = new Matrix();
        matrix.setScale(density * TILE_SIZE / tileWidth(), density * TILE_SIZE / tileWidth());
        matrix.postTranslate((float) ((tileX * TILE_SIZE - centerX) * density + getWidth() / 2f),
                (float) ((tileY * TILE_SIZE - centerY) * density + getHeight() / 2f));
        tileView.setImageMatrix(matrix);
    }

    private float tileWidth() {
        return (tileView.getDrawable() != null && tileView.getDrawable().getIntrinsicWidth() > 0)
                ? tileView.getDrawable().getIntrinsicWidth() : TILE_SIZE;
    }
}
