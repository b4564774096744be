package com.dorrinix.util.listeners;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.dorrinix.GoogleMapFragment;
import com.dorrinix.MainActivity;
import com.dorrinix.NavigationFragment;
import com.dorrinix.R;
import com.dorrinix.data.PointOfInterest;
import com.dorrinix.database.CityContentManager;

/**
 * Map marker listener that redraws the tapped marker as a balloon with name, category and
 * distance. A second tap on the same marker opens the viewer.
 */
public class GoogleMapMarkerSelectorClickListener implements GoogleMap.OnMarkerClickListener {
    private MainActivity mainActivity;
    private GoogleMapFragment googleMapFragment;
    private Marker lastSelectedMarker;

    public GoogleMapMarkerSelectorClickListener(MainActivity mainActivity, GoogleMapFragment googleMapFragment) {
        this.mainActivity = mainActivity;
        this.googleMapFragment = googleMapFragment;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        BitmapDrawable bitmapDrawable;
        PointOfInterest pointOfInterest;
        // In agenda modes the marker title is "eventId,name". Text before the first comma is the
        // id, and a title without a comma makes substring throw.
        if (mainActivity.navigationFragment.getCurrentContentType() == NavigationFragment.ContentType.AGENDA || mainActivity.navigationFragment.getCurrentContentType() == NavigationFragment.ContentType.AGENDA_MAP) {
            String title = marker.getTitle();
            int firstCommaIndex = title.indexOf(',', 0);
            String eventId = title.substring(0, firstCommaIndex);
            pointOfInterest = CityContentManager.getPointOfInterestById(eventId, mainActivity);
        }
        else {
            pointOfInterest = CityContentManager.getPointOfInterestById(marker.getTitle(), mainActivity);
        }
        if (lastSelectedMarker != null) {
            if (lastSelectedMarker.equals(marker)) {
                // The snippet holds a 1-based number, so subtracting 1 gives the viewer's
                // zero-based index.
                mainActivity.navigationFragment.showPointOfInterestViewerFromMap(Integer.valueOf(marker.getSnippet()) - 1);
            }
            else {
                // Only one balloon is shown at a time: the previous marker gets its numbered pin
                // back before the new one is drawn.
                restoreLastSelectedMarker();
            }
        }
        DisplayMetrics metrics = mainActivity.getResources().getDisplayMetrics();
        if (pointOfInterest.getPromoText().length() > 0 && mainActivity.navigationFragment.getCurrentContentType() != NavigationFragment.ContentType.AGENDA && mainActivity.navigationFragment.getCurrentContentType() != NavigationFragment.ContentType.AGENDA_MAP) { // Use the promo balloon if this point of interest has promo text.
            bitmapDrawable = (BitmapDrawable) mainActivity.getResources().getDrawable(R.drawable.balloon_promo);
        }
        else { // Agenda marker or point of interest without promo text.
            bitmapDrawable = (BitmapDrawable) mainActivity.getResources().getDrawable(R.drawable.balloon);
        }
        Bitmap bitmap = null;
        if (bitmapDrawable != null) {
            bitmap = bitmapDrawable.getBitmap();
            // The copy is mutable ARGB_8888 so the canvas can draw on it without altering the
            // shared resource bitmap.
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        float maximumTextWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, metrics); // Maximum width of the displayed text in pixels at runtime.
        String pointOfInterestName;
        if (mainActivity.navigationFragment.getCurrentContentType() == NavigationFragment.ContentType.AGENDA || mainActivity.navigationFragment.getCurrentContentType() == NavigationFragment.ContentType.AGENDA_MAP) {
            String pointOfInterestTitle = marker.getTitle();
            int firstCommaIndex = pointOfInterestTitle.indexOf(',', 0);
            pointOfInterestName = pointOfInterestTitle.substring(firstCommaIndex + 1);
        }
        else {
            pointOfInterestName = pointOfInterest.getName();
        }
        String title = pointOfInterestName;
        float[] textWidths = new float[title.length()]; // Array containing the width of each character in our displayed text.
        TextPaint paint = new TextPaint();
        paint.setAntiAlias(true);
        paint.setTypeface(Typeface.createFromAsset(mainActivity.getAssets(), "fonts/FjallaOne-Regular.ttf"));
        paint.setColor(mainActivity.getResources().getColor(R.color.title_row));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14.5f, metrics));
        paint.getTextWidths(title, textWidths);
        float currentTextWidth = 0; // The total width needed for the currently drawn string.
        // Widths are summed until they reach 120dp, then the text is cut back to the last space
        // before that point.
        for (int i = 0; i < textWidths.length; i++) { // This truncates the name and makes sure that it will not overlap the edge of the balloon.
            currentTextWidth += textWidths[i];
            if (currentTextWidth >= maximumTextWidth) {
                title = ellipsizeTextWrapWords(title.substring(0, i));
                break;
            }
        }
        Canvas canvas = new Canvas(bitmap);
        // Row heights are fractions of the balloon height. With a 140px balloon the first row sits
        // at 50px and the fourth at 100px.
        float firstRow = (float) canvas.getHeight() / 2.8f;
        float secondRow = (float) canvas.getHeight() / 2;
        float thirdRow = (float) canvas.getHeight() / 1.7f;
        float fourthRow = (float) canvas.getHeight() / 1.4f;
        if (title.length() < pointOfInterestName.length()) { // The name doesn't fit on one row, so the rest is drawn on a second row.
            firstRow = (float) canvas.getHeight() / 3;
            secondRow = (float) canvas.getHeight() / 1.8f;
            thirdRow = (float) canvas.getHeight() / 1.6f;
            // The +1 skips the space the first row was cut at, if it was cut at one.
            String substring = pointOfInterestName.substring(title.length() + (pointOfInterestName.charAt(title.length()) == ' ' ? 1 : 0));
            textWidths = new float[substring.length()];
            paint.getTextWidths(substring, textWidths);
            currentTextWidth = 0;
            for (int i = 0; i < textWidths.length; i++) { // This truncates the name and makes sure that it will not overlap the edge of the balloon.
                currentTextWidth += textWidths[i];
                if (currentTextWidth >= maximumTextWidth) {
                    // The overflow is cut 3 characters early to make room for "..." within the
                    // width.
                    substring = substring.substring(0, i-3) + "...";
                    break;
                }
            }
            // The second headline row is drawn at height / 2.2, and the category moves down to the
            // later row positions set above.
            canvas.drawText(substring, canvas.getWidth() / 2, (float) canvas.getHeight() / 2.2f, paint); // Headline (second row)
        }
        canvas.drawText(title, canvas.getWidth() / 2, firstRow, paint); // Headline (first row)
        String category;
        if (mainActivity.navigationFragment.getCurrentContentType() == NavigationFragment.ContentType.AGENDA || mainActivity.navigationFragment.getCurrentContentType() == NavigationFragment.ContentType.AGENDA_MAP) {
            category = pointOfInterest.getName();
        }
        else {
            // The category id is turned into a string for the lookup.
            category = CityContentManager.getCategoryNameById(pointOfInterest.getCategoryId() + "", mainActivity);
        }
        String subtitle = category;
        textWidths = new float[subtitle.length()];
        paint.setColor(mainActivity.getResources().getColor(R.color.category_row));
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 11.0f, metrics));
        paint.getTextWidths(subtitle, textWidths);
        currentTextWidth = 0; // Reset the current text width.
        for (int i = 0; i < textWidths.length; i++) { // This truncates the category and makes sure that it will not overlap the edge of the balloon.
            currentTextWidth += textWidths[i];
            if (currentTextWidth >= maximumTextWidth) {
                subtitle = ellipsizeTextWrapWords(subtitle.substring(0, i));
                break;
            }
        }
        canvas.drawText(subtitle, canvas.getWidth() / 2, secondRow, paint); // Subtitle (second or third row)
        if (subtitle.length() < category.length()) { // The category doesn't fit on one row, so the rest is drawn on the next row.
            // Same as the headline: the +1 skips the space at the cut point, if there is one.
            String substring = category.substring(subtitle.length() + (category.charAt(subtitle.length()) == ' ' ? 1 : 0));
            canvas.drawText(substring, canvas.getWidth() / 2, thirdRow, paint); // Subtitle (next row)
        }
        paint.setColor(mainActivity.getResources().getColor(R.color.title_row));
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14.0f, metrics)); // Reset the text size.
        double distanceToCurrentLocation = calculateDistanceToCurrentLocation(pointOfInterest.getLatitude(), pointOfInterest.getLongitude()); // Calculate the distance in km.
        String sharedPreferencesFileName = mainActivity.getResources().getString(R.string.app_preferences);
        String distanceUnit = mainActivity.getSharedPreferences(sharedPreferencesFileName, Context.MODE_PRIVATE).getString("distanceUnit", "km");
        String distanceToCurrentLocationString;
        if (distanceUnit.equals("miles")) {
            // Kilometres divided by 1.609 gives miles; any stored unit other than "miles" is
            // treated as km.
            distanceToCurrentLocation /= 1.609; // Convert to miles.
            distanceUnit = mainActivity.getResources().getString(R.string.miles);
        }
        else {
            distanceUnit = mainActivity.getResources().getString(R.string.kilometers);
        }
        // Distances of 1000 or more show nothing. This includes Double.MAX_VALUE, which stands for
        // no known location. From 100 up, whole units are shown, and below 100 two decimals.
        if (distanceToCurrentLocation < 1000) {
            if (distanceToCurrentLocation >= 100) distanceToCurrentLocationString = (int) distanceToCurrentLocation + "";
            else distanceToCurrentLocationString = String.format("%.2f", distanceToCurrentLocation);
            distanceToCurrentLocationString = distanceToCurrentLocationString + " " + distanceUnit;
        }
        else {
            distanceToCurrentLocationString = "";
        }
        canvas.drawText(distanceToCurrentLocationString, canvas.getWidth() / 2, fourthRow, paint); // Distance between the current location and the marker.
        marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
        marker.showInfoWindow();
        lastSelectedMarker = marker;
        googleMapFragment.centerCoordinatesOnMap(marker.getPosition(), true);
        // Returning true stops the default marker behaviour. The camera is centred here instead.
        return true;
    }

    /**
     * Cuts the text at its last space and drops that space. Text with no space is returned
     * whole.
     */
    private String ellipsizeTextWrapWords(String text) {
        int lastIndex = text.length();
        for (int i = lastIndex - 1; i >= 0; i--) {
            char currentChar = text.charAt(i);
            if (currentChar != ' ') continue;
            lastIndex = i;
            break;
        }
        return text.substring(0, lastIndex);
    }

    private double calculateDistanceToCurrentLocation(float latitude, float longitude) {
        Location currentLocation = mainActivity.getCurrentLocation();
        double distanceInKm;
        // Double.MAX_VALUE marks an unknown location so that the caller hides the distance.
        if (currentLocation == null) distanceInKm = Double.MAX_VALUE;
        else {
            Location pointOfInterestLocation = new Location("");
            pointOfInterestLocation.setLatitude(latitude);
            pointOfInterestLocation.setLongitude(longitude);
            distanceInKm = currentLocation.distanceTo(pointOfInterestLocation) / 1000; // Convert meters to km.
        }
        return distanceInKm;
    }

    /**
     * Puts the plain pin with its number back on the last selected marker and clears the
     * selection. It does nothing if no marker is selected.
     */
    public void restoreLastSelectedMarker() {
        if (lastSelectedMarker != null) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) mainActivity.getResources().getDrawable(R.drawable.pin);
            assert bitmapDrawable != null;
            Bitmap bitmap = bitmapDrawable.getBitmap();
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            TextPaint paint = new TextPaint();
            paint.setTypeface(Typeface.createFromAsset(mainActivity.getAssets(), "fonts/FjallaOne-Regular.ttf"));
            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, mainActivity.getResources().getDisplayMetrics()));
            String snippet = lastSelectedMarker.getSnippet();
            Canvas canvas = new Canvas(bitmap);
            canvas.drawText(snippet, canvas.getWidth() / 2, (int) ((float) canvas.getHeight() / 2.5), paint); // The number.
            // setIcon can throw once the marker has left the map. The error is logged and the
            // selection is still cleared.
            try {
                lastSelectedMarker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
            } catch (Exception e) {
                e.printStackTrace();
            }
            lastSelectedMarker = null;
        }
    }
}
