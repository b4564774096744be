// Stand-in for the Google Play services maps library, written for this project (not the vendor's code).
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<PolylineOptions> polylines = new ArrayList<PolylineOptions>();
    private final List<GroundOverlay> groundOverlays = new ArrayList<GroundOverlay>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private boolean indoorEnabled = true;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMapClickListener onMapClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private Marker infoWindowMarker;
    private View infoWindowView;
    MapCanvasView view;

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        changed();
        return marker;
    }

    /**
     * Returns nothing, unlike the real GoogleMap, whose addPolyline returns a Polyline that can be
     * changed or removed later.
     */
    public void addPolyline(PolylineOptions options) {
        polylines.add(options);
        changed();
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        GroundOverlay overlay = new GroundOverlay(options);
        groundOverlays.add(overlay);
        changed();
        return overlay;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        groundOverlays.clear();
        infoWindowMarker = null;
        infoWindowView = null;
        changed();
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.resolve(width(), height());
        changed();
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        animateCamera(update, 0, callback);
    }

    // Moves at once; the callback finishes straight away.
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) callback.onFinish();
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public Projection getProjection() {
        return new Projection(cameraPosition, width(), height());
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * The type is only stored. The view draws the same flat background for every type, while the
     * real map switches its tiles.
     */
    public void setMapType(int mapType) {
        this.mapType = mapType;
    }

    public int getMapType() {
        return mapType;
    }

    /**
     * Only stores the flag. The real map throws a SecurityException when location permission has
     * not been granted and draws the location dot; neither happens here.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setIndoorEnabled(boolean enabled) {
        indoorEnabled = enabled;
    }

    public boolean isIndoorEnabled() {
        return indoorEnabled;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    // Called by Marker.showInfoWindow: one info window at a time, its view taken from the adapter.
    public void showInfoWindow(Marker marker) {
        View window = null;
        if (infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoWindow(marker);
            if (window == null) window = infoWindowAdapter.getInfoContents(marker);
        }
        // With no adapter, or when both adapter methods give null, the view stays null and nothing
        // appears. The real map then falls back to its default window showing title and snippet.
        infoWindowMarker = marker;
        infoWindowView = window;
        changed();
    }

    public Marker getInfoWindowMarker() {
        return infoWindowMarker;
    }

    public View getInfoWindowView() {
        return infoWindowView;
    }

    // For tests: the markers on the map, in the order they were added.
    public List<Marker> getMarkers() {
        return new ArrayList<Marker>(markers);
    }

    public List<PolylineOptions> getPolylines() {
        return new ArrayList<PolylineOptions>(polylines);
    }

    public List<GroundOverlay> getGroundOverlays() {
        return new ArrayList<GroundOverlay>(groundOverlays);
    }

    // For tests: a tap on the marker. Unless the listener consumes it, a marker with a title shows its info window.
    public boolean clickMarker(Marker marker) {
        boolean consumed = onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker);
        // The real map's default action also moves the camera to center the marker; no camera move
        // happens here.
        if (!consumed && marker.getTitle() != null) marker.showInfoWindow();
        return consumed;
    }

    // For tests: a tap on empty map space closes the info window and reaches the map click listener.
    public void clickMap(LatLng latLng) {
        infoWindowMarker = null;
        infoWindowView = null;
        changed();
        if (onMapClickListener != null) onMapClickListener.onMapClick(latLng);
    }

    private int width() {
        return view != null && view.getWidth() > 0 ? view.getWidth() : Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    private int height() {
        return view != null && view.getHeight() > 0 ? view.getHeight() : Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    private void changed() {
        if (view != null) view.update();
    }
}
