/*
 * Lets the user mark one place on a hybrid map and stores it as float latitude and longitude in
 * the private "MyTent" preferences. onCreateView adds a MapFragment and requests the map.
 * onMapReady then centres on the saved place in view mode, or on fixed default coordinates in edit
 * mode. In edit mode a static pin shows and the button saves the camera target; in view mode a
 * marker is drawn and the button switches back to editing.
 */
package com.valmerex;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dorrinix.Photos360Fragment;

public class SponsorsFragment extends Photos360Fragment implements OnMapReadyCallback {

    private static String USER_LAT = "userLat";
    private static String USER_LNG = "userLng";


    /**
     * This is the default passed to getFloat; the Long widens to 0.0f, which is also the not-saved
     * marker.
     */
    private static Long DEFAULT_NULL = 0L ;
    private static Integer DEFAULT_ZOOM = 16 ;

    private static Float FIB_LAT = 40.048070f;
    private static Float FIB_LNG = 0.047872f;
    Button findMyTentButton;
    GoogleMap map;
    MapFragment mapFragment;
    ImageView pinImage;
    SharedPreferences preferences ;

    public static SponsorsFragment newInstance() {
        return new SponsorsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences are opened here, before onCreateView starts the asynchronous map request,
        // because onMapReady reads them.
        preferences = getActivity().getSharedPreferences("MyTent", Context.MODE_PRIVATE);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_sponsors, container, false);


        pinImage = (ImageView) mainLayout.findViewById(R.id.findMyTentImageViewPin) ;
        findMyTentButton = (Button) mainLayout.findViewById(R.id.findMyTentButtonSave) ;
        mapFragment = MapFragment.newInstance() ;
        // The map is added through the activity's framework fragment manager, not this fragment's
        // child manager, so onDestroyView has to remove it by hand.
        FragmentTransaction fragmentTransaction =  getActivity().getFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.map, mapFragment);
        fragmentTransaction.commit();
        mapFragment.getMapAsync(this);

        return mainLayout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
        ft.remove(mapFragment) ;
        // commitAllowingStateLoss lets the removal go through even after the activity has saved
        // its state, where commit would throw.
        ft.commitAllowingStateLoss() ;

    }

    /**
     * A tap on the title reaches here; the map has no list to scroll.
     */
    @Override
    public void scrollListUp() {
    }

    @Override
    public void onMapReady(final GoogleMap map) {
        this.map = map ;
        map.setMapType(GoogleMap.MAP_TYPE_HYBRID);

        // This shows the device location layer, which the Maps library allows only once location
        // permission has been granted.
        map.setMyLocationEnabled(true);

        if (getUserTentLocation() != null ) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(getUserTentLocation(), DEFAULT_ZOOM));

            setViewMode();

        } else {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng((double)FIB_LAT, (double)FIB_LNG), DEFAULT_ZOOM));

            setEditMode();

        }

    }


    private void setEditMode() {

        pinImage.setVisibility(View.VISIBLE);
        findMyTentButton.setText(R.string.findmytent_save);
        // Clearing removes the marker drawn in view mode, so only the static pin marks the spot
        // being chosen.
        map.clear();

        findMyTentButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                savePlace();
            }
        });
    }

    private void setViewMode() {

        pinImage.setVisibility(View.GONE);

        findMyTentButton.setText(R.string.findmytent_edit);
        map.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.pin))
                .position(getUserTentLocation()));

        findMyTentButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setEditMode();
            }
        });
    }

    private void savePlace() {
        // The saved point is the camera target, the centre of the map view, not a tapped position.
        // For example, panning so the centre is at 40.05, 0.05 and saving stores those two values.
        setUserTentLocation(map.getCameraPosition().target);
        setViewMode();
    }


    // A stored 0 means no location has been saved yet
    private LatLng getUserTentLocation() {
        return preferences.getFloat(USER_LAT, DEFAULT_NULL) != DEFAULT_NULL && preferences.getFloat(USER_LNG, DEFAULT_NULL) != DEFAULT_NULL ? new LatLng(preferences.getFloat(USER_LAT, DEFAULT_NULL), preferences.getFloat(USER_LNG, DEFAULT_NULL)) : null ;
    }

    private void setUserTentLocation(LatLng latLng) {
        // Each coordinate is written in its own commit, and the doubles are narrowed to float,
        // which near latitude 40 gives steps of about 4e-6 degrees.
        preferences.edit().putFloat(USER_LAT, (float) latLng.latitude).commit() ;
        preferences.edit().putFloat(USER_LNG, (float) latLng.longitude).commit() ;

    }

}
