// Stand-in for Google Maps' MapView (a renderer, not rebuilt): a plain view that draws the lines and
// the marker icons of its GoogleMap at their places inside the camera box (or around all markers).
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.List;

public class MapView extends View {

	private final GoogleMap mMap = new GoogleMap(this);
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * This stub always gives the map, whereas Google Maps' getMap can give null before the map is
	 * ready.
	 */
	public GoogleMap getMap() {
		return mMap;
	}

	/**
	 * These lifecycle calls do nothing in this stub, while Google Maps' MapView needs them
	 * forwarded to work.
	 */
	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(200, 222, 190));
		LatLngBounds bounds = mMap.getCameraBounds();
		if (bounds == null) {
			if (mMap.getMarkers().isEmpty()) {
				return;
			}
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			for (Marker marker : mMap.getMarkers()) {
				builder.include(marker.getPosition());
			}
			bounds = builder.build();
		}
		for (Polyline line : mMap.getPolylines()) {
			mPaint.setColor(line.getColor());
			mPaint.setStrokeWidth(line.getWidth());
			List<LatLng> points = line.getPoints();
			for (int i = 1; i < points.size(); i++) {
				canvas.drawLine(x(points.get(i - 1), bounds), y(points.get(i - 1), bounds),
						x(points.get(i), bounds), y(points.get(i), bounds), mPaint);
			}
		}
		for (Marker marker : mMap.getMarkers()) {
			float x = x(marker.getPosition(), bounds);
			float y = y(marker.getPosition(), bounds);
			Drawable icon = marker.getIcon() == null ? null : getResources().getDrawable(marker.getIcon().getResourceId());
			if (icon != null) {
				int half = Math.max(icon.getIntrinsicWidth(), 16) / 2;
				icon.setBounds((int) x - half, (int) y - 2 * half, (int) x + half, (int) y);
				icon.draw(canvas);
			} else {
				mPaint.setColor(Color.RED);
				canvas.drawCircle(x, y, 10, mPaint);
			}
		}
	}

	private float x(LatLng point, LatLngBounds bounds) {
		return place(point.longitude, bounds.southwest.longitude, bounds.northeast.longitude, getWidth());
	}

	private float y(LatLng point, LatLngBounds bounds) {
		return getHeight() - place(point.latitude, bounds.southwest.latitude, bounds.northeast.latitude, getHeight());
	}

	// Places a value of [low, high] in the middle four fifths of a side, scaled by the zoom.
	private float place(double value, double low, double high, int side) {
		double fraction = high > low ? (value - low) / (high - low) : 0.5;
		double scale = Math.pow(2, mMap.getZoom());
		return (float) (side / 2.0 + (fraction - 0.5) * side * 0.8 * scale);
	}
}
