package com.google.android.gms.maps;

/*
 * Stand-in for Google Play services (not served by the registries here): only the members the app calls,
 * doing plain local work. See the README (stand-ins).
 */
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain map: a light area with a grid, and the markers placed on it by their position relative to each other
 * (no map tiles).
 */
public class MapView extends FrameLayout {
    private final List<LatLng> mMarkers = new ArrayList<>();
    private final List<Boolean> mSelected = new ArrayList<>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        super(context);
        setWillNotDraw(false);
        setBackgroundColor(0xFFE8F0E0);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    /**
     * Replaces the markers; the selected one is drawn larger.
     */
    public void setMarkers(List<LatLng> positions, LatLng selected) {
        mMarkers.clear();
        mSelected.clear();
        for (LatLng p : positions) {
            mMarkers.add(p);
            mSelected.add(p.equals(selected));
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        mPaint.setColor(0xFFCBD8C0);
        for (int x = 0; x < w; x += 48) {
            canvas.drawLine(x, 0, x, h, mPaint);
        }
        for (int y = 0; y < h; y += 48) {
            canvas.drawLine(0, y, w, y, mPaint);
        }
        if (mMarkers.isEmpty()) {
            return;
        }
        double minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE, minLng = Double.MAX_VALUE, maxLng = -Double.MAX_VALUE;
        for (LatLng p : mMarkers) {
            minLat = Math.min(minLat, p.latitude);
            maxLat = Math.max(maxLat, p.latitude);
            minLng = Math.min(minLng, p.longitude);
            maxLng = Math.max(maxLng, p.longitude);
        }
        double dLat = Math.max(maxLat - minLat, 1e-6);
        double dLng = Math.max(maxLng - minLng, 1e-6);
        for (int i = 0; i < mMarkers.size(); i++) {
            LatLng p = mMarkers.get(i);
            float x = (float) (24 + (w - 48) * (p.longitude - minLng) / dLng);
            float y = (float) (24 + (h - 48) * (maxLat - p.latitude) / dLat);
            mPaint.setColor(mSelected.get(i) ? Color.RED : 0xFF1565C0);
            canvas.drawCircle(x, y, mSelected.get(i) ? 14 : 9, mPaint);
        }
    }
}
