/*
 * Handles taps on map markers whose snippet holds a point-of-interest number. When the map's
 * parent fragment is a TabletSearchFragment, the point is centered there; otherwise it is centered
 * in the activity's navigation fragment. The tapped marker is then redrawn as the selected pin
 * with its number. The last selected marker is kept, so the next tap either opens that same point
 * or returns the previous marker to the plain pin through restoreLastSelectedMarker.
 */
package com.dorrinix.util.listeners;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextPaint;
import android.util.TypedValue;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.dorrinix.GoogleMapFragment;
import com.dorrinix.MainActivity;
import com.dorrinix.R;
import com.dorrinix.TabletNavigationFragment;
import com.dorrinix.TabletSearchFragment;

public class TabletGoogleMapMarkerSelectorClickListener implements GoogleMap.OnMarkerClickListener {

    private MainActivity mainActivity;

    private GoogleMapFragment googleMapFragment;

    /**
     * Marker currently drawn with the selected pin, or null; cleared by restoreLastSelectedMarker.
     */
    private Marker lastSelectedMarker;

    public TabletGoogleMapMarkerSelectorClickListener(MainActivity mainActivity,
                                                      GoogleMapFragment googleMapFragment) {

        this.mainActivity = mainActivity;
        this.googleMapFragment = googleMapFragment;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {

        // The map of home's search screen belongs to that screen, not to a navigation screen
        TabletSearchFragment searchFragment = googleMapFragment.getParentFragment() instanceof TabletSearchFragment
                ? (TabletSearchFragment) googleMapFragment.getParentFragment() : null;

        if (searchFragment != null) {
            // Integer.parseInt throws NumberFormatException if the snippet is not a decimal
            // number, so each marker handled here needs a numeric snippet.
            searchFragment.centerPointOfInterest(Integer.parseInt(marker.getSnippet()));
        } else {
            ((TabletNavigationFragment) mainActivity.navigationFragment)
                    .centerPointOfInterest(Integer.parseInt(marker.getSnippet()));
        }

        // restore color of last selected marker
        if (this.lastSelectedMarker != null) {
            // A second tap on the selected marker opens its point instead of restoring it; the
            // index is zero-based, so snippet "3" calls showPointOfInterest(2).
            if (this.lastSelectedMarker.equals(marker) && searchFragment != null) {
                searchFragment.showPointOfInterest(Integer.parseInt(marker.getSnippet()) - 1);
            } else if (this.lastSelectedMarker.equals(marker)) {
                ((TabletNavigationFragment) this.mainActivity.navigationFragment)
                        .showPointOfInterest(Integer.parseInt(marker.getSnippet()) - 1);
            } else {
                // A different marker was tapped, so the previous one gets its plain pin back
                // before the new one is highlighted.
                restoreLastSelectedMarker();
            }
        }

        // change colors of pin
        BitmapDrawable bd = (BitmapDrawable) this.mainActivity.getResources().getDrawable(R.drawable.pin_selected);

        assert bd != null;
        Bitmap result = bd.getBitmap();
        // The resource bitmap is copied into a mutable ARGB_8888 bitmap because a Canvas can only
        // draw on a mutable bitmap.
        result = result.copy(Bitmap.Config.ARGB_8888, true);

        TextPaint textPaint = new TextPaint();

        // add Anti Alias
        textPaint.setAntiAlias(true);

        // load font
        textPaint.setTypeface(Typeface.createFromAsset(this.mainActivity.getAssets(), "fonts/FjallaOne-Regular.ttf"));

        textPaint.setColor(0xFFFFFFFF);

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, this.mainActivity
                .getResources()
                .getDisplayMetrics()));

        Canvas canvas = new Canvas(result);
        // The number is centered horizontally with its baseline at height / 2.7, e.g. 37 px on a
        // 100 px tall pin; the restored pin uses 10 dp text at height / 2.5 instead of 16 dp.
        canvas.drawText(marker.getSnippet(), canvas.getWidth() / 2, (int) (canvas.getHeight() / 2.7), textPaint);

        marker.setIcon(BitmapDescriptorFactory.fromBitmap(result));

        // show the info window
        marker.showInfoWindow();

        // store last selected marker
        this.lastSelectedMarker = marker;

        // center map on selected marker's point
        googleMapFragment.centerCoordinatesOnMap(marker.getPosition(), true);

        // Returning true consumes the click, so the map skips its default marker behavior;
        // centering and the info window are done above instead.
        return true;
    }

    /**
     * Returns the last selected marker to the plain pin with its number in smaller text, then
     * clears the reference; does nothing when no marker is selected.
     */
    public void restoreLastSelectedMarker() {

        // restore last selected pin if it is not null
        if (this.lastSelectedMarker != null) {
            BitmapDrawable bd = (BitmapDrawable) this.mainActivity.getResources().getDrawable(R.drawable.pin);

            assert bd != null;
            Bitmap result = bd.getBitmap();
            result = result.copy(Bitmap.Config.ARGB_8888, true);

            TextPaint textPaint = new TextPaint();
            textPaint.setTypeface(Typeface.createFromAsset(this.mainActivity.getAssets(), "fonts/FjallaOne-Regular.ttf"));
            textPaint.setColor(0xFFFFFFFF);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, this.mainActivity
                    .getResources()
                    .getDisplayMetrics()));

            String name = this.lastSelectedMarker.getSnippet();

            Canvas canvas = new Canvas(result);
            canvas.drawText(name, canvas.getWidth() / 2, (int) (canvas.getHeight() / 2.5), textPaint);
            try {
                // A failure to set the icon is only printed, and the reference below is cleared
                // either way.
                this.lastSelectedMarker.setIcon(BitmapDescriptorFactory.fromBitmap(result));
            } catch (Exception exception) {
                exception.printStackTrace();
            }

            // restore no last selected marker
            this.lastSelectedMarker = null;
        }
    }
}
