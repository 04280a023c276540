// Stand-in for Google Play services' GoogleMap (the real library needs Google's on-device services
// and is not served by the registries here).
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The map without a renderer: it keeps its markers, circles and listeners, and a camera (target
 * and zoom) from which the visible region is worked out in Web Mercator, 256 dp per tile, over
 * the fragment's view (320x480 dp while the view has no size).
 */
public final class GoogleMap {
    private static final int REASON_DEVELOPER_ANIMATION = 3;
    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    private final List<Marker> _markers = new ArrayList<Marker>();
    private final List<Circle> _circles = new ArrayList<Circle>();
    private final UiSettings _uiSettings = new UiSettings();
    private int _nextMarkerId = 0;
    private View _view;
    private LatLng _target = new LatLng(0, 0);
    private float _zoom = MIN_ZOOM;
    /**
     * Click and drag listeners are only stored: nothing in this stub calls them, whereas the real
     * map calls them on the user's taps and marker drags.
     */
    private OnMapClickListener _mapClickListener;
    private OnMarkerDragListener _markerDragListener;
    private OnCameraMoveStartedListener _cameraMoveStartedListener;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);
        void onMarkerDrag(Marker marker);
        void onMarkerDragEnd(Marker marker);
    }

    public interface OnCameraMoveStartedListener {
        void onCameraMoveStarted(int reason);
    }

    public interface CancelableCallback {
        void onFinish();
        void onCancel();
    }

    GoogleMap() {
    }

    void setView(View view) {
        _view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + (_nextMarkerId++), options, _markers);
        _markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, _circles);
        _circles.add(circle);
        return circle;
    }

    /** The markers now on the map, oldest first. */
    public List<Marker> getMarkers() {
        // The real GoogleMap has no method like this one.
        return Collections.unmodifiableList(new ArrayList<Marker>(_markers));
    }

    public UiSettings getUiSettings() {
        return _uiSettings;
    }

    public Projection getProjection() {
        double[] size = viewSizeInDp();
        double worldDp = 256.0 * Math.pow(2.0, _zoom);
        double halfX = Math.min(size[0] / 2.0 / worldDp, 0.5 - 1e-9);
        double halfY = size[1] / 2.0 / worldDp;
        double x = mercatorX(_target.longitude);
        double y = mercatorY(_target.latitude);
        LatLng sw = new LatLng(latitudeOf(y + halfY), longitudeOf(x - halfX));
        LatLng ne = new LatLng(latitudeOf(y - halfY), longitudeOf(x + halfX));
        return new Projection(new VisibleRegion(new LatLngBounds(sw, ne)));
    }

    public void moveCamera(CameraUpdate update) {
        applyCamera(update);
    }

    /** The stand-in has no animation: the camera is where it ends at once, then the callback runs. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        applyCamera(update);
        if (callback != null)
            callback.onFinish();
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        _mapClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        _markerDragListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        _cameraMoveStartedListener = listener;
    }

    private void applyCamera(CameraUpdate update) {
        if (_cameraMoveStartedListener != null)
            _cameraMoveStartedListener.onCameraMoveStarted(REASON_DEVELOPER_ANIMATION);

        if (update._bounds == null) {
            _target = update._target;
            _zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update._zoom));
            return;
        }

        // Fit the bounds, less the padding, into the view.
        LatLngBounds b = update._bounds;
        // A bounds update before the view has a size goes on here with the 320x480 dp default,
        // while the real map throws an IllegalStateException.
        double[] size = viewSizeInDp();
        double padding = update._padding / density();
        double west = mercatorX(b.southwest.longitude);
        double east = mercatorX(b.northeast.longitude);
        if (east < west)
            east += 1.0;
        double north = mercatorY(b.northeast.latitude);
        double south = mercatorY(b.southwest.latitude);
        double fitX = (size[0] - 2 * padding) / ((east - west) * 256.0);
        double fitY = (size[1] - 2 * padding) / ((south - north) * 256.0);
        double zoom = Math.log(Math.min(fitX, fitY)) / Math.log(2.0);
        _zoom = (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        _target = new LatLng(latitudeOf((north + south) / 2.0), longitudeOf((west + east) / 2.0));
    }

    private float density() {
        if (_view != null)
            return _view.getResources().getDisplayMetrics().density;
        return 1f;
    }

    private double[] viewSizeInDp() {
        if (_view == null || _view.getWidth() == 0 || _view.getHeight() == 0)
            return new double[] { 320.0, 480.0 };
        float density = density();
        return new double[] { _view.getWidth() / density, _view.getHeight() / density };
    }

    // Web Mercator, with the world as the unit square (x east from -180, y south from the top).
    private static double mercatorX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double longitudeOf(double x) {
        return x * 360.0 - 180.0;
    }

    private static double latitudeOf(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
