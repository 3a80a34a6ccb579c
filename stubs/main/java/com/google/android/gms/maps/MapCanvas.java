// Stand-in for the Google Maps Android API: the view of a map; Mercator projection around the camera target, lines and markers on a plain background.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

final class MapCanvas extends View {
    private final GoogleMap map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    MapCanvas(Context context, GoogleMap map) {
        super(context);
        this.map = map;
        map.view = this;
        density = context.getResources().getDisplayMetrics().density;
    }

    /** World pixels across the whole map at the camera's zoom. */
    private double worldSize() {
        return 256.0 * density * Math.pow(2.0, map.getCameraPosition().zoom);
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private float[] project(LatLng point) {
        CameraPosition camera = map.getCameraPosition();
        double size = worldSize();
        // Longitudes are not wrapped, so a point across the antimeridian from the target lands far
        // off-screen. The Maps API repeats the world sideways instead.
        double dx = (point.longitude - camera.target.longitude) / 360.0 * size;
        double dy = (mercatorY(point.latitude) - mercatorY(camera.target.latitude)) * size;
        return new float[]{(float) (getWidth() / 2.0 + dx), (float) (getHeight() / 2.0 + dy)};
    }

    private LatLng unproject(float x, float y) {
        CameraPosition camera = map.getCameraPosition();
        double size = worldSize();
        double longitude = camera.target.longitude + (x - getWidth() / 2.0) / size * 360.0;
        double my = mercatorY(camera.target.latitude) + (y - getHeight() / 2.0) / size;
        double latitude = Math.toDegrees(2 * Math.atan(Math.exp((0.5 - my) * 2 * Math.PI)) - Math.PI / 2);
        return new LatLng(latitude, longitude);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(242, 239, 233));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        for (Polyline line : map.polylines) {
            paint.setColor(line.getColor());
            paint.setStrokeWidth(line.getWidth());
            float[] last = null;
            for (LatLng point : line.getPoints()) {
                float[] p = project(point);
                if (last != null) {
                    canvas.drawLine(last[0], last[1], p[0], p[1], paint);
                }
                last = p;
            }
        }
        paint.setStyle(Paint.Style.FILL);
        for (Marker marker : map.markers) {
            if (marker.getPosition() == null) {
                continue;
            }
            float[] p = project(marker.getPosition());
            Drawable icon = marker.getIcon() != null ? getContext().getDrawable(marker.getIcon().resourceId) : null;
            if (icon != null && icon.getIntrinsicWidth() > 0 && icon.getIntrinsicHeight() > 0) {
                // The icon's bottom centre sits on the point.
                int w = icon.getIntrinsicWidth(), h = icon.getIntrinsicHeight();
                icon.setBounds((int) p[0] - w / 2, (int) p[1] - h, (int) p[0] - w / 2 + w, (int) p[1]);
                icon.draw(canvas);
            } else {
                // Without an icon that has a size, a red dot is drawn where the Maps API would
                // show its default pin.
                paint.setColor(Color.RED);
                canvas.drawCircle(p[0], p[1], 8 * density, paint);
            }
        }
        if (map.getUiSettings().isZoomControlsEnabled()) {
            float s = 40 * density;
            paint.setColor(Color.WHITE);
            canvas.drawRect(getWidth() - s, getHeight() - 2 * s, getWidth(), getHeight(), paint);
            paint.setColor(Color.DKGRAY);
            paint.setTextSize(s * 0.8f);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("+", getWidth() - s / 2, getHeight() - 1.25f * s, paint);
            canvas.drawText("\u2212", getWidth() - s / 2, getHeight() - 0.25f * s, paint);
        }
    }

    /**
     * Only a finger lifting is handled. Dragging, flinging and pinching do nothing here, while the
     * Maps API pans and zooms on them.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float s = 40 * density;
            if (map.getUiSettings().isZoomControlsEnabled() && event.getX() >= getWidth() - s && event.getY() >= getHeight() - 2 * s) {
                float zoom = map.getCameraPosition().zoom + (event.getY() < getHeight() - s ? 1 : -1);
                map.moveCamera(CameraUpdateFactory.zoomTo(zoom));
            } else if (map.onMapClickListener != null) {
                map.onMapClickListener.onMapClick(unproject(event.getX(), event.getY()));
            }
        }
        return true;
    }
}
