/*
 * Hosts a Google Map and draws the app's content on it: on creation it centres the camera on a
 * starting point read from shared preferences, then callers replace the marker set with numbered
 * pins for points of interest or events, add balloon markers that render name, category and
 * distance text into a bitmap, fit the camera around coordinate lists, and draw routes and ground
 * overlays. The setMarkers list, rebuilt by setMapMarkers and setEventsMapMarkers, is what
 * clickMarker indexes into, so one of those must run before clickMarker. The stored marker-click
 * listener drives both clickMarker and restoreMapMarkers, and a tap on empty map calls
 * restoreMapMarkers. Every method reaches the map through getMap(), so calls belong after the view
 * exists.
 */
package com.dorrinix;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.dorrinix.data.Event;
import com.dorrinix.data.PointOfInterest;
import com.dorrinix.database.CityContentManager;
import com.dorrinix.util.InfoWindowAdapter;
import com.dorrinix.util.listeners.GoogleMapMarkerSelectorClickListener;
import com.dorrinix.util.listeners.TabletGoogleMapMarkerSelectorClickListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements the camera-change callback with an empty body, so camera movement triggers nothing
 * here.
 */
public class GoogleMapFragment extends SupportMapFragment implements GoogleMap.OnCameraChangeListener
{
    /**
     * Kept alongside the map's own registration so clickMarker and restoreMapMarkers can check
     * which selector listener type is in use and call it directly.
     */
    private GoogleMap.OnMarkerClickListener onMarkerClickListener;
    /**
     * Holds markers in the order they were added, skipping points at (0,0), so a list index can
     * differ from the number drawn on the pin. For points [A at (0,0), B], B is drawn with 2 but
     * sits at index 0.
     */
    protected ArrayList<Marker> setMarkers;

    public static GoogleMapFragment newInstance()
    {
        return new GoogleMapFragment();
    }

    /**
     * Map configuration runs after super.onCreateView has created the map view. The starting point
     * falls back to (0,0) when the preference keys are missing.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance)
    {
        // Save the fragment view
        View view = super.onCreateView(inflater, container, savedInstance);

        // Set My Location enabled for the Google Map, without the My Location button
        getMap().setMyLocationEnabled(true);
        // The my-location layer stays on while its button and the zoom controls are hidden.
        getMap().getUiSettings().setMyLocationButtonEnabled(false);
        getMap().getUiSettings().setZoomControlsEnabled(false);

        // Get the preferences
        SharedPreferences sharedPref = getActivity().getSharedPreferences(getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE);

        // Get the starting point coordinates and move the map to them
        LatLng cityLatLng = new LatLng(sharedPref.getFloat("startingPointLatitude", 0), sharedPref.getFloat("startingPointLongitude", 0));
        // Jumps without animation to zoom 15 on the saved starting point.
        getMap().moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.builder().target(cityLatLng).zoom(15).build()));

        return view;
    }

    @Override
    public void onCameraChange(CameraPosition position)
    {

    }

    public void setIndoorEnabled(boolean value)
    {
        getMap().setIndoorEnabled(value);
    }

    /**
     * Whatever value is passed, the My Location button is switched off again, so only the location
     * layer itself changes.
     */
    public void setLocationEnabled(boolean value)
    {
        getMap().setMyLocationEnabled(value);
        getMap().getUiSettings().setMyLocationButtonEnabled(false);
    }

    public void setZoomControlsEnabled(boolean value)
    {
        getMap().getUiSettings().setZoomControlsEnabled(value);
    }

    /**
     * Besides forwarding the listener to the map, installs a map-click handler so a tap on empty
     * map asks the selector listener to restore its last selected marker.
     */
    public void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener listener)
    {
        onMarkerClickListener = listener;
        getMap().setOnMarkerClickListener(listener);
        getMap().setOnMapClickListener(new GoogleMap.OnMapClickListener()
        {
            @Override
            public void onMapClick(LatLng latLng)
            {
                restoreMapMarkers();
            }
        });
    }

    public void setInfoWindowAdapter(LayoutInflater inflater)
    {
        getMap().setInfoWindowAdapter(new InfoWindowAdapter(inflater));
    }

    /**
     * getMap().clear() removes every marker, polyline and overlay, not only the previous numbered
     * pins. Each pin shows its 1-based position in setPoints, and its title carries the point id
     * as text.
     */
    public void setMapMarkers(ArrayList<PointOfInterest> setPoints)
    {
        getMap().clear();
        if(setMarkers != null) setMarkers.clear();
        setMarkers = new ArrayList<Marker>(setPoints.size());
        for(int i = 0; i < setPoints.size(); i++)
        {
            PointOfInterest currentPoint = setPoints.get(i);
            LatLng latLng = new LatLng(currentPoint.getLatitude(), currentPoint.getLongitude());
            // Coordinates of exactly (0,0) are treated as missing; such points get no marker, but
            // their number is still used up.
            if(latLng.latitude != 0 || latLng.longitude != 0)
            {
                Marker marker = addNumberedMarker(latLng, i + 1, "" + currentPoint.getId());
                setMarkers.add(marker);
            }
        }
    }

    /**
     * Same rebuild as setMapMarkers, but each event's location comes from its point of interest,
     * and the title joins point id and event name with a comma, e.g. point 7 and "Jazz Night" give
     * "7,Jazz Night".
     */
    public void setEventsMapMarkers(ArrayList<Event> events)
    {
        getMap().clear();
        if(setMarkers != null) setMarkers.clear();
        setMarkers = new ArrayList<Marker>(events.size());
        for(int i = 0; i < events.size(); i++)
        {
            Event currentEvent = events.get(i);
            PointOfInterest currentPoint = CityContentManager.getPointOfInterestById(currentEvent.getPointOfInterestId(), getActivity());
            LatLng latLng = new LatLng(currentPoint.getLatitude(), currentPoint.getLongitude());
            if(latLng.latitude != 0 || latLng.longitude != 0)
            {
                Marker marker = addNumberedMarker(latLng, i + 1, "" + currentPoint.getId() + "," + currentEvent.getName());
                setMarkers.add(marker);
            }
        }
    }

    /**
     * Adds an unnumbered pin with no title; it is not stored in setMarkers, so clickMarker cannot
     * reach it, and the next clear() removes it.
     */
    public void addMarker(LatLng latLng)
    {
        MarkerOptions markerOptions = new MarkerOptions().position(latLng);
        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.pin);
        markerOptions.icon(bitmapDescriptor);
        getMap().addMarker(markerOptions);
    }

    /**
     * Draws the number onto a copy of the pin image and puts the number in the snippet and the
     * caller's text in the title, returning the marker so the caller can track it.
     */
    protected Marker addNumberedMarker(LatLng latLng, int number, String title)
    {
        // Get the pin marker icon
        BitmapDrawable markerDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.pin);

        assert markerDrawable != null;
        Bitmap markerBitmap = markerDrawable.getBitmap();

        // Canvas needs a mutable bitmap, and the copy keeps the drawable's shared bitmap from
        // being painted on.
        markerBitmap = markerBitmap.copy(Bitmap.Config.ARGB_8888, true);
        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/FjallaOne-Regular.ttf"));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // The 10dp text size is converted to pixels for the current screen density.
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()));

        Canvas canvas = new Canvas(markerBitmap);
        // The baseline sits at 40% of the pin height, centred horizontally; for a 40px-high pin
        // that is y = 16, in the pin's upper part.
        canvas.drawText("" + number, canvas.getWidth() / 2, (int) (canvas.getHeight() / 2.5), textPaint);

        MarkerOptions markerOptions = new MarkerOptions().position(latLng);
        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(markerBitmap);
        markerOptions.icon(bitmapDescriptor);
        markerOptions.title(title);
        markerOptions.snippet("" + number);

        return getMap().addMarker(markerOptions);
    }

    /**
     * Renders a balloon bitmap with up to two name lines, up to two category lines and a distance
     * line, then adds it as a marker titled with the point id. The promo balloon is chosen
     * whenever the promo text is non-empty. The marker is not added to setMarkers.
     */
    public void addPointOfInterestMarker(PointOfInterest setPoint)
    {
        // Create the marker
        BitmapDrawable markerDrawable;

        // Get the balloon marker
        if(setPoint.getPromoText().equals(""))
        {
            markerDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.balloon);
        }
        else
        {
            markerDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.balloon_promo);
        }

        assert markerDrawable != null;
        Bitmap markerBitmap = markerDrawable.getBitmap();

        // Copy the Bitmap, so we can draw on it
        markerBitmap = markerBitmap.copy(Bitmap.Config.ARGB_8888, true);

        // Width of text lines on the balloon
        float lineWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, getResources().getDisplayMetrics());

        // Text height variables
        float nameHeightOne, nameHeightTwo, categoryHeightOne, categoryHeightTwo, distanceHeight;

        // Split the name if more the one line is required
        String name = setPoint.getName();
        float[] widths = new float[name.length()];
        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/FjallaOne-Regular.ttf"));
        textPaint.setColor(getResources().getColor(R.color.title_row));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14.5f, getResources().getDisplayMetrics()));
        // Fills one pixel width per character, used below to find where the name overruns the
        // 120dp line.
        textPaint.getTextWidths(name, widths);

        float totalWidth = 0;
        int nameSplitIndex = 0;
        // Stops at the first character whose running width reaches the line width; nameSplitIndex
        // stays 0 when the whole name fits on one line.
        for (int i = 0; i < widths.length; i++)
        {
            totalWidth += widths[i];
            if (totalWidth >= lineWidth)
            {
                nameSplitIndex = i;
                break;
            }
        }
        if (nameSplitIndex != 0)
        {
            // Cuts at the overflow point, then back to the last space so line one ends on a word.
            // For "Old Town Square Cafe" overflowing at index 16, the cut gives "Old Town Square "
            // and the word wrap gives "Old Town Square".
            name = name.substring(0, nameSplitIndex);
            name = ellipsizeTextWrapWords(name);
        }

        // Start drawing to the markerBitmap
        Canvas markerCanvas = new Canvas(markerBitmap);

        // If the name is on two lines, set the heights to the adequate values
        if (nameSplitIndex != 0)
        {
            // Two name lines push the name and category rows up, expressed as fractions of the
            // bitmap height.
            nameHeightOne = markerCanvas.getHeight() / 3f;
            categoryHeightOne = markerCanvas.getHeight() / 1.8f;
            categoryHeightTwo = markerCanvas.getHeight() / 1.6f;

            // Draw the second line of the name
            String nameLineTwo = setPoint.getName().substring(name.length() + (setPoint.getName().charAt(name.length()) == ' ' ? 1 : 0));
            // Line two is the rest of the full name after line one, skipping one separating space;
            // in the example above it is "Cafe".
            widths = new float[nameLineTwo.length()];
            textPaint.getTextWidths(nameLineTwo, widths);

            totalWidth = 0;
            // If line two also reaches the width, it is cut three characters before the overflow
            // point and "..." is appended, so at most two name lines are drawn.
            for (int i = 0; i < widths.length; i++)
            {
                totalWidth += widths[i];
                if (totalWidth >= lineWidth)
                {
                    nameLineTwo = nameLineTwo.substring(0, i - 3);
                    nameLineTwo += "...";
                    break;
                }
            }

            // The second name line is drawn at 1/2.2 of the height, between the first name line
            // and the category.
            markerCanvas.drawText(nameLineTwo, markerCanvas.getWidth() / 2, markerCanvas.getHeight() / 2.2f, textPaint);
        }
        // Otherwise they need the default values
        else
        {
            // With a single name line the rows sit lower: name at 1/2.8, category at 1/2 and 1/1.7
            // of the height.
            nameHeightOne = markerCanvas.getHeight() / 2.8f;
            categoryHeightOne = markerCanvas.getHeight() / 2f;
            categoryHeightTwo = markerCanvas.getHeight() / 1.7f;
        }

        markerCanvas.drawText(name, markerCanvas.getWidth() / 2, nameHeightOne, textPaint);

        // Set the distance height to the default value
        distanceHeight = markerCanvas.getHeight() / 1.4f;

        // Split the category name if required
        String fullCategoryName = CityContentManager.getCategoryNameById("" + setPoint.getCategoryId(), getActivity());
        // The full category name is kept so the second category line can be cut from it after
        // categoryName is shortened.
        String categoryName = fullCategoryName;
        widths = new float[categoryName.length()];
        textPaint.setColor(getResources().getColor(R.color.category_row));
        // The category is drawn smaller (11dp) and in its own colour; the same TextPaint is
        // reused, so these settings override the name's.
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 11f, getResources().getDisplayMetrics()));
        textPaint.getTextWidths(categoryName, widths);
        totalWidth = 0;
        int categorySplitIndex = 0;
        // Same running-width scan as for the name, against the same 120dp line width.
        for (int i = 0; i < widths.length; i++)
        {
            totalWidth += widths[i];
            if (totalWidth >= lineWidth)
            {
                categorySplitIndex = i;
                break;
            }
        }

        if (categorySplitIndex != 0)
        {
            // Create the ellipsized category name
            categoryName = categoryName.substring(0, categorySplitIndex);
            // Shortened to the last whole word before the overflow point, as with the name.
            categoryName = ellipsizeTextWrapWords(categoryName);
        }
        markerCanvas.drawText(categoryName, markerCanvas.getWidth() / 2, categoryHeightOne, textPaint);
        if (categorySplitIndex != 0)
        {
            // Create the second line of category name
            String lineTwo = fullCategoryName.substring(categoryName.length() + (fullCategoryName.charAt(categoryName.length()) == ' ' ? 1 : 0));
            // The second category line is the remainder after line one minus one space, drawn
            // without any further width check.
            markerCanvas.drawText(lineTwo, markerCanvas.getWidth() / 2, categoryHeightTwo, textPaint);
        }

        // Setting distance text data
        textPaint.setColor(getResources().getColor(R.color.title_row));
        // Restores the title colour at 14dp for the distance text.
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14f, getResources().getDisplayMetrics()));

        // Now, the distance
        double distanceValue = ((ContentActivity) getActivity()).calculateDistanceToCurrentLocation(setPoint.getLatitude(),setPoint.getLongitude());
        // Distances of 1000 or more show nothing; 100 to under 1000 show whole km truncated (245.8
        // gives "245 km"); below 100 show two decimals (3.5 gives "3.50 km"). String.format uses
        // the default locale, so the decimal separator can be a comma. The cast assumes the host
        // activity is a ContentActivity.
        String distanceString;
        if(distanceValue >= 1000)
        {
            distanceString = "";
        }
        else
        {
            if (distanceValue >= 100)
            {
                distanceString = "" + (int)distanceValue;
            }
            else
            {
                distanceString = String.format("%.2f", distanceValue);
            }
            distanceString += " km";
        }
        markerCanvas.drawText(distanceString, markerCanvas.getWidth() / 2, distanceHeight, textPaint);

        // Add the Point of Interest marker to Google Maps
        MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(setPoint.getLatitude(), setPoint.getLongitude()));
        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(markerBitmap);
        markerOptions.icon(bitmapDescriptor);
        // The title holds only the point id, which is what identifies the point when the marker is
        // later read.
        markerOptions.title("" + setPoint.getId());
        getMap().addMarker(markerOptions);
    }

    /**
     * Returns the text up to, but not including, the last space. Text without a space is returned
     * whole. Example: "Old Town Square" gives "Old
     * Town".
     */
    protected String ellipsizeTextWrapWords(String text)
    {
        // Scans backward from the last character for a space. Text with only a leading space, such
        // as " Town", gives an empty string.
        int cutIndex = text.length() - 1;
        while(cutIndex >= 0 && text.charAt(cutIndex) != ' ') cutIndex--;
        return cutIndex < 0 ? text : text.substring(0, cutIndex);
    }

    /**
     * Places the target 0.002 degrees north of the point at zoom 15, so the point appears below
     * the screen centre.
     */
    public void centerMapMarker(LatLng latLng)
    {
        GoogleMap googleMap = getMap();

        LatLng adjustedLatLng = new LatLng(latLng.latitude + 0.002, latLng.longitude);

        // Move the Google Map to the Point Of Interest marker
        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.builder().target(adjustedLatLng).zoom(15).build()));
    }

    /**
     * Shifts the target north by a tenth of the visible latitude span and keeps the current zoom;
     * for a visible span of 0.02 degrees the shift is 0.002. The camera is always animated.
     */
    public void centerCoordinatesOnMap(LatLng latLng, boolean animate)
    {
        GoogleMap googleMap = getMap();

        // Get the top and bottom latitude
        Projection projection = googleMap.getProjection();
        LatLngBounds latLngBounds = projection.getVisibleRegion().latLngBounds;

        LatLng adjustedLatLng = new LatLng(latLng.latitude + (latLngBounds.northeast.latitude - latLngBounds.southwest.latitude) / 10, latLng.longitude);

        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.builder().target(adjustedLatLng).zoom(googleMap.getCameraPosition().zoom).build()), null);
    }

    /**
     * Fits the camera around all non-(0,0) coordinates with 50dp padding; an empty list leaves the
     * camera where it is.
     */
    public void centerCoordinatesListOnMap(ArrayList<LatLng> latLngs)
    {
        GoogleMap googleMap = getMap();
        if (latLngs.size() != 0)
        {
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());



            // Extreme sentinels let the first real coordinate replace all four bounds.
            double startLatitude = Double.MAX_VALUE;
            double endLatitude = -Double.MAX_VALUE;
            double startLongitude = Double.MAX_VALUE;
            double endLongitude = -Double.MAX_VALUE;

            for(LatLng latLng : latLngs)
            {
                if (latLng.latitude == 0 && latLng.longitude == 0) continue;

                startLatitude = Math.min(latLng.latitude, startLatitude);
                endLatitude = Math.max(latLng.latitude, endLatitude);
                startLongitude = Math.min(latLng.longitude, startLongitude);
                endLongitude = Math.max(latLng.longitude, endLongitude);
            }

            LatLng latLngNortheast = new LatLng(endLatitude, endLongitude);
            LatLng latLngSouthwest = new LatLng(startLatitude, startLongitude);
            LatLngBounds latLngBounds = new LatLngBounds(latLngSouthwest, latLngNortheast);

            // The padding is in pixels, converted from dp above, and the camera jumps without
            // animation.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, padding));
        }
    }

    /**
     * Like centerCoordinatesListOnMap, but falls back to the starting point when no usable
     * coordinate exists, enforces a minimum span, and adds top and bottom margins as fractions of
     * the latitude span before fitting with 60dp padding.
     */
    public void centerCoordinatesListOnMapWithMargins(ArrayList<LatLng> latLngs, float topMarginPercent, float bottomMarginPercent, boolean animate)
    {
        GoogleMap googleMap = getMap();
        googleMap.getProjection();
        if (latLngs.size() != 0)
        {
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());

            double startLatitude = Double.MAX_VALUE;
            double endLatitude = -Double.MAX_VALUE;
            double startLongitude = Double.MAX_VALUE;
            double endLongitude =  -Double.MAX_VALUE;


            // Compute the starting latitude, endLatitude, startLongitude and endLongitude for the LatLng bounds
            for(LatLng latLng : latLngs)
            {
                if (latLng.latitude == 0 && latLng.longitude == 0) continue;

                startLatitude = Math.min(latLng.latitude, startLatitude);
                endLatitude = Math.max(latLng.latitude, endLatitude);
                startLongitude = Math.min(latLng.longitude, startLongitude);
                endLongitude = Math.max(latLng.longitude, endLongitude);
            }

            // If no coordinates were found
            if (startLatitude == Double.MAX_VALUE && endLatitude == -Double.MAX_VALUE && startLongitude == Double.MAX_VALUE && endLongitude == -Double.MAX_VALUE)
            {
                // Get the shared preferences where the starting point coordinates are saved
                SharedPreferences sharedPreferences = getActivity().getSharedPreferences("DorriNixPreferences", Context.MODE_PRIVATE);

                // The fallback box is a single latitude and a longitude range of 1e-5 on each side
                // of the starting point, read from the "DorriNixPreferences" file; the widening
                // steps below then enlarge it.
                startLatitude = endLatitude = sharedPreferences.getFloat("startingPointLatitude", 0);
                startLongitude = sharedPreferences.getFloat("startingPointLongitude", 0) - 1e-5;
                endLongitude = sharedPreferences.getFloat("startingPointLongitude", 0) + 1e-5;
            }

            // If the computed latitude space is too small, widen it to the minimum span
            if (endLatitude - startLatitude < 0.004)
            {
                // Widens the span to exactly 0.004 degrees around its middle; a span of 0.001 gets
                // 0.0015 added on each side.
                double marginAdd = 0.002 - 0.5 * (endLatitude - startLatitude);
                endLatitude += marginAdd;
                startLatitude -= marginAdd;
            }

            // If the computed longitude space is too small, widen it to the minimum span
            if (endLongitude - startLongitude < 0.008)
            {
                // Same widening for longitude, to a minimum of 0.008 degrees.
                double marginAdd = 0.004 - 0.5 * (endLongitude - startLongitude);
                endLongitude += marginAdd;
                startLongitude -= marginAdd;
            }

            // Augment the latitude space by topMargin percent
            double topLatitudeMargin = (endLatitude - startLatitude) * topMarginPercent;
            // A topMarginPercent of 0.25 on a 0.004 span raises the north edge by 0.001.
            endLatitude += topLatitudeMargin;

            // Augment the latitude space by bottomMargin percent
            double bottomLatitudeMargin = (endLatitude - startLatitude) * bottomMarginPercent;
            // The bottom margin is taken from the span that already includes the top margin; 0.2
            // on the resulting 0.005 span lowers the south edge by 0.001.
            startLatitude -= bottomLatitudeMargin;


            LatLng latLngNortheast = new LatLng(endLatitude, endLongitude);
            LatLng latLngSouthwest = new LatLng(startLatitude, startLongitude);
            LatLngBounds latLngBounds = new LatLngBounds(latLngSouthwest, latLngNortheast);

            if(animate)
            {
                // Animated over 350 ms with no completion callback.
                googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, padding), 350, null);
            }
            else
            {
                googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, padding));
            }
        }
    }

    /**
     * The index refers to setMarkers, not to the number drawn on the pin. The tablet listener is
     * skipped when the marker's info window is already shown, so a repeated call does not select
     * the marker again.
     */
    public void clickMarker(int index)
    {
        if(onMarkerClickListener != null)
        {
            if(onMarkerClickListener instanceof GoogleMapMarkerSelectorClickListener)
            {
                onMarkerClickListener.onMarkerClick(setMarkers.get(index));
            }
            else if(onMarkerClickListener instanceof TabletGoogleMapMarkerSelectorClickListener)
            {
                Marker clickedMarker = setMarkers.get(index);
                if(!clickedMarker.isInfoWindowShown())
                {
                    onMarkerClickListener.onMarkerClick(clickedMarker);
                }
            }
        }
    }

    /**
     * Each map must hold both "latitude" and "longitude"; a missing key fails on unboxing with a
     * NullPointerException. The polyline is not tracked and is removed by the next clear().
     */
    public void drawRoute(ArrayList<HashMap<String, Double>> points, int color)
    {
        ArrayList<LatLng> latLngs = new ArrayList<LatLng>(points.size());
        for (HashMap<String, Double> point : points)
        {
            LatLng latLng = new LatLng(point.get("latitude"), point.get("longitude"));
            latLngs.add(latLng);
        }
        PolylineOptions polylineOptions = new PolylineOptions().color(color);
        polylineOptions.addAll(latLngs);
        getMap().addPolyline(polylineOptions);
    }

    private void drawLine(LatLng point1, LatLng point2, int color)
    {
        GoogleMap googleMap = getMap();
        PolylineOptions polylineOptions = new PolylineOptions().color(color);
        polylineOptions.add(point1);
        polylineOptions.add(point2);
        googleMap.addPolyline(polylineOptions);
    }

    /**
     * Only the two selector listener types are handled; with no listener or any other type nothing
     * happens, since instanceof is false for null.
     */
    public void restoreMapMarkers()
    {
        if(onMarkerClickListener instanceof GoogleMapMarkerSelectorClickListener)
        {
            GoogleMapMarkerSelectorClickListener googleMapMarkerSelectorClickListener = (GoogleMapMarkerSelectorClickListener) onMarkerClickListener;
            googleMapMarkerSelectorClickListener.restoreLastSelectedMarker();
        }
        else if(onMarkerClickListener instanceof TabletGoogleMapMarkerSelectorClickListener)
        {
            TabletGoogleMapMarkerSelectorClickListener tabletGoogleMapMarkerSelectorClickListener = (TabletGoogleMapMarkerSelectorClickListener) onMarkerClickListener;
            tabletGoogleMapMarkerSelectorClickListener.restoreLastSelectedMarker();
        }
    }

    /**
     * Stretches the bitmap over the rectangle given by its four edges and returns the overlay so
     * the caller can change or remove it; south must not lie north of north.
     */
    public GroundOverlay addGroundOverlay(double north, double east, double south, double west, Bitmap bitmap)
    {
        LatLng neBound = new LatLng(north, east);
        LatLng swBound = new LatLng(south, west);
        LatLngBounds bounds = new LatLngBounds(swBound, neBound);
        BitmapDescriptor image = BitmapDescriptorFactory.fromBitmap(bitmap);
        GroundOverlayOptions groundOverlayOptions = new GroundOverlayOptions().positionFromBounds(bounds).image(image);
        return getMap().addGroundOverlay(groundOverlayOptions);
    }
}
