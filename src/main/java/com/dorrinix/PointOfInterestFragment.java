/*
 * Shows the detail screen for one point of interest. onCreate loads the point and its image names
 * from CityContentManager using the id in the fragment arguments. onCreateView then inflates one
 * of two layouts, wires the action buttons and fills the text, link rows, price icons, promo badge
 * and description through setPointOfInterestData. Images go to a ViewPager whose nested adapter
 * makes one GalleryImageFragment per name and moves the dot indicator. Size fixes run in posted
 * Runnables because they need measured views, and adaptLayoutToContent must run before
 * showPlusPanel or hidePlusPanel because it captures the plus panel's params and resting margin.
 */
package com.dorrinix;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrinix.booking.BookingActivity;
import com.dorrinix.data.Category;
import com.dorrinix.data.PointOfInterest;
import com.dorrinix.database.CityContentManager;
import com.dorrinix.gestureimage.GestureImageView;
import com.dorrinix.util.ActionSender;
import com.dorrinix.util.views.PointOfInterestScrollView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class PointOfInterestFragment extends Fragment {

    /**
     * Root of whichever layout onCreateView inflated; every later findViewById call searches it.
     */
    private RelativeLayout mainLayout;
    /**
     * Resting top margin of the plus panel, read from its layout params in adaptLayoutToContent
     * and restored by hidePlusPanel; it stays -1 until that capture runs.
     */
    private int plusPanelTopMargin = -1;
    /**
     * Set as soon as a show or hide animation starts, not when it ends, so it reports the
     * requested state during the 250 ms slide.
     */
    private boolean isPlusPanelShown;
    /**
     * Shared by showPlusPanel and hidePlusPanel to move the panel by editing topMargin; it is null
     * until adaptLayoutToContent has run, so neither method may be called earlier.
     */
    private RelativeLayout.LayoutParams plusPanelLayoutParams;
    private LinearLayout plusPanelLayout;
    private PointOfInterest pointOfInterest;
    /**
     * Holds the start time in milliseconds after startVisitTime, and is overwritten with the visit
     * length in whole seconds by finishVisitTime before sendVisitAction reads it.
     */
    private long visitTime;
    private int positionInSearchList;
    /**
     * Values copied from the arguments, where -1 means absent; sendVisitAction adds a detail entry
     * for each one only when it is not -1.
     */
    private int visitedCategoryId, keywordId, highlightedCategoryId;
    private PointOfInterestScrollView pointOfInterestScrollView;

    private LinearLayout contentLayout;
    private LinearLayout dotsLayout;
    private ViewPager viewPager;

    /**
     * Image file names for the pager; when the query returns none, onCreateView adds the
     * placeholder "noPhoto" so the pager still has one page, and showGallery checks for that
     * placeholder.
     */
    private ArrayList<String> imagesNames;

    private WebView descriptionWebView;
    private Button readMoreButton;

    private ImageButton promoButton;

    /**
     * Stores all six values in the argument bundle so the system can rebuild the fragment with
     * them. A freshly constructed fragment has no arguments yet, so a new Bundle sized for the six
     * entries is created here.
     */
    public static PointOfInterestFragment newInstance(String pointOfInterestId, int position, int keywordId, int visitedCategoryId, int highlightedCategoryId, boolean showPromo) {

        PointOfInterestFragment pointOfInterestFragment = new PointOfInterestFragment();

        Bundle args = pointOfInterestFragment.getArguments();

        if (args == null) {
            args = new Bundle(6);
        }

        args.putString("pointOfInterestId", pointOfInterestId);
        args.putInt("positionInSearchList", position);
        args.putInt("keywordId", keywordId);
        args.putInt("visitedCategoryId", visitedCategoryId);
        args.putInt("highlightedCategoryId", highlightedCategoryId);
        args.putBoolean("showPromo", showPromo);

        pointOfInterestFragment.setArguments(args);

        return pointOfInterestFragment;

    }

    public boolean isPlusPanelShown() {
        return this.isPlusPanelShown;
    }

    public PointOfInterest getPointOfInterest() {
        return this.pointOfInterest;
    }

    /**
     * Reads the arguments with -1 as the default for every int, then loads the point and its image
     * names by id. Without arguments the lookups run with an empty id. Both results are needed by
     * onCreateView, which reads the point's coordinates and category straight away.
     */
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        String pointOfInterestId = "";

        Bundle bundle = getArguments();

        if (bundle != null) {

            pointOfInterestId = bundle.getString("pointOfInterestId");

            this.positionInSearchList = bundle.getInt("positionInSearchList", -1);
            this.keywordId = bundle.getInt("keywordId", -1);

            this.visitedCategoryId = bundle.getInt("visitedCategoryId", -1);
            this.highlightedCategoryId = bundle.getInt("highlightedCategoryId", -1);

        }

        this.pointOfInterest = CityContentManager.getPointOfInterestById(pointOfInterestId, getActivity());
        this.imagesNames = CityContentManager.getImagesByPointOfInterestId(pointOfInterestId, getActivity());

    }

    /**
     * Builds the view in a fixed order: pick and inflate a layout, wire the buttons, size the
     * pager, attach the adapter and then fill the dots and data. fillDotsLayout and
     * setPointOfInterestData run after the null check on mainLayout and read views from it
     * directly.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment

        Category category = CityContentManager.getCategoryById(String.valueOf(this.pointOfInterest.getCategoryId()), getActivity());

        // Points in category 7 or in a direct child of it get the alternate layout with a zoomable
        // image and a portrait lock; all others use the standard detail layout.
        if (category != null && (category.getId() == 7 || category.getParentId() == 7)) {

            // set portrait orientation
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            this.mainLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_fib_map, container, false);

            GestureImageView imageView = (GestureImageView) this.mainLayout.findViewById(R.id.gestureImageView);
            // Allows zooming between one tenth and ten times the image size; setStrict(false) is
            // passed as is to GestureImageView.
            imageView.setMinScale(0.1f);
            imageView.setMaxScale(10f);
            imageView.setStrict(false);

            if (imagesNames.size() > 0) {
                // Only the first image name is decoded, on a background thread, because the
                // gesture view shows a single picture.
                new BitmapDecoderTask(imageView, imagesNames.get(0)).execute();
            }

        } else {

            this.mainLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_point_of_interest, container, false);

        }

        if (this.mainLayout != null) {

            // Find plus panel
            this.plusPanelLayout = (LinearLayout) this.mainLayout.findViewById(R.id.relativeLayoutContentMore);

            Button locationButton = (Button) this.mainLayout.findViewById(R.id.buttonMoreLocation);

            Button shareButton = (Button) this.mainLayout.findViewById(R.id.buttonMoreShare);

            Button routeButton = (Button) this.mainLayout.findViewById(R.id.buttonMoreLRoute);

            this.pointOfInterestScrollView = (PointOfInterestScrollView) this.mainLayout.findViewById(R.id.customScrollView);
            this.contentLayout = (LinearLayout) this.mainLayout.findViewById(R.id.linearLayoutMainPoi);
            this.viewPager = (ViewPager) this.mainLayout.findViewById(R.id.viewPager);
            this.dotsLayout = (LinearLayout) this.mainLayout.findViewById(R.id.linearLayoutDots);
            ImageButton favoriteButton = (ImageButton) this.mainLayout.findViewById(R.id.imageButtonFavorite);

            this.descriptionWebView = (WebView) this.mainLayout.findViewById(R.id.webViewDescription);
            this.readMoreButton = (Button) this.mainLayout.findViewById(R.id.buttonMoreInfoPoi);

            // fonts
            Typeface helveticaTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/HelveticaNeueLTStd-Cn.otf");

            locationButton.setTypeface(helveticaTypeface);

            // A point whose latitude and longitude are both exactly 0 is treated as having no
            // position, so the map button is dimmed and disabled.
            if (this.pointOfInterest.getLatitude() == 0 && this.pointOfInterest.getLongitude() == 0) {

                // Set alpha off on icon button
                AlphaAnimation alpha = new AlphaAnimation(0.2F, 0.2F);
                // A 1 ms animation from 0.2 to 0.2 alpha with fillAfter leaves the button at 20%
                // opacity for good, which dims it on any API level.
                alpha.setDuration(1);
                alpha.setFillAfter(true);
                locationButton.startAnimation(alpha);

                locationButton.setEnabled(false);

            } else {

                locationButton.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {

                        ((MainActivity) getActivity()).navigationFragment.animatePlusPanel();

                        // Scrolling of the custom scroll view is switched off before the map is
                        // shown over the fragment.
                        pointOfInterestScrollView.setScrolling(false);

                        ((MainActivity) getActivity()).navigationFragment.showMap("" + pointOfInterest.getId());
                    }
                });

            }

            shareButton.setTypeface(helveticaTypeface);

            shareButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    pointOfInterestScrollView.setScrolling(false);

                    sharePointOfInterest();
                }
            });

            routeButton.setTypeface(helveticaTypeface);

            // Uses the same zero-coordinate test as the location button, so a point without a
            // position cannot start a route either.
            if (this.pointOfInterest.getLatitude() == 0 && this.pointOfInterest.getLongitude() == 0) {

                // Set alpha off on icon button
                AlphaAnimation alpha = new AlphaAnimation(0.2F, 0.2F);
                alpha.setDuration(1);
                alpha.setFillAfter(true);
                routeButton.startAnimation(alpha);

                routeButton.setEnabled(false);

            } else {

                // route from the current location to this poi
                routeButton.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {

                        pointOfInterestScrollView.setScrolling(false);

                        // Without a known location the activity is asked to show its location
                        // request dialog, and no route is offered.
                        Location currentLocation = ((ContentActivity) getActivity()).getCurrentLocation();

                        if (currentLocation == null) {
                            ((ContentActivity) getActivity()).showRequestLocationDialog();

                        } else {

                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage(getResources().getString(R.string.ask_show_route));
                            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    dialog.cancel();

                                }
                            });
                            builder.setPositiveButton(getResources().getString(R.string.go_ahead), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    dialog.cancel();

                                    // The location is read again at confirmation time because it
                                    // may have changed while the dialog was open. The route opens
                                    // as a VIEW intent on a maps URL with the current position as
                                    // saddr and the point as daddr, both written as "lat,lng".
                                    Location currentLocation = ((ContentActivity) getActivity()).getCurrentLocation();

                                    String myLocation = currentLocation.getLatitude() + "," + currentLocation.getLongitude();
                                    String dLocation = pointOfInterest.getLatitude() + "," + pointOfInterest.getLongitude();

                                    String url = "http://maps.google.com/maps?saddr=" + myLocation + "&daddr=" + dLocation;

                                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    startActivity(i);

                                }
                            });
                            builder.show();

                        }

                    }
                });

            }

            // calculate view pager height
            int viewPagerHeight = (int) (this.getResources().getDimension(R.dimen.event_photo_height) * this.getResources().getDisplayMetrics().widthPixels / this.getResources().getDimension(R.dimen.event_photo_width));

            ViewGroup.LayoutParams viewPagerParams = this.viewPager.getLayoutParams();

            if (viewPagerParams != null) {

                viewPagerParams.height = viewPagerHeight;

                this.viewPager.setLayoutParams(viewPagerParams);

            }

            // Runs after layout so measured heights exist. When the content is shorter than the
            // scroll view, the background logo grows by the gap; a 1000 px scroll view over 800 px
            // of content adds 200 px, so the content fills the screen.
            this.viewPager.post(new Runnable() {

                @Override
                public void run() {

                    ImageView imageView = (ImageView) mainLayout.findViewById(R.id.imageViewBackgroundLogo);

                    if (contentLayout.getMeasuredHeight() < pointOfInterestScrollView.getMeasuredHeight()) {

                        ViewGroup.LayoutParams imageViewParams = imageView.getLayoutParams();

                        if (imageViewParams != null) {

                            imageViewParams.height += (pointOfInterestScrollView.getMeasuredHeight() - contentLayout.getMeasuredHeight());

                            imageView.setLayoutParams(imageViewParams);

                        }

                    }

                }
            });

            // The favourite button starts selected when the point's id, as a string, is in the
            // stored favourites list.
            ArrayList<String> favorites = CityContentManager.getFavoritesPointsOfInterestIds(getActivity());

            if (favorites.contains(String.valueOf(this.pointOfInterest.getId()))) {
                favoriteButton.setSelected(true);
            }

            favoriteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The selected state is both the displayed state and the source of truth for
                    // the toggle. Deleting or inserting the favourite follows it, and the
                    // navigation fragment is then told to refresh for this point id.
                    if (v.isSelected()) {

                        v.setSelected(false);

                        CityContentManager.deleteFavorite(String.valueOf(pointOfInterest.getId()), getActivity());

                    } else {

                        v.setSelected(true);

                        CityContentManager.insertFavorite(String.valueOf(pointOfInterest.getId()), getActivity());

                    }

                    ((MainActivity) getActivity()).navigationFragment.refreshFavorites(pointOfInterest.getId());

                }

            });

            // The description is always rendered fresh from the loaded HTML string rather than
            // from the WebView cache.
            this.descriptionWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            this.descriptionWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

            this.descriptionWebView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // Consuming ACTION_MOVE keeps drag events from the WebView's own handling, so
                    // it does not scroll inside itself. Taps and other events still reach it
                    // because false is returned.
                    if (event.getAction() == MotionEvent.ACTION_MOVE) {

                        return true;

                    }

                    return false;
                }

            });

            this.readMoreButton.setTypeface(helveticaTypeface);
            this.readMoreButton.setTextColor(getResources().getColorStateList(R.color.button_more_info_states));

            this.readMoreButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    showFullDescription();

                }

            });

            // The placeholder page keeps the pager and getCount non-empty when the point has no
            // images.
            if (this.imagesNames.size() == 0) {

                this.imagesNames.add("noPhoto");

            }

            // The adapter attaches itself to the pager and registers as its page listener in its
            // constructor, so the created instance need not be kept.
            new PagerAdapter(this.viewPager);

            // Posted so it runs after the first layout pass, by which time the plus panel's layout
            // params are set and can be captured.
            this.mainLayout.post(new Runnable() {

                @Override
                public void run() {

                    adaptLayoutToContent();

                }

            });

        }

        this.fillDotsLayout(inflater);
        this.setPointOfInterestData(inflater);

        return this.mainLayout;

    }

    /**
     * Whenever the fragment starts with showPromo set in its arguments, the promo screen for this
     * point is opened. The argument is never cleared, so this repeats on each start.
     */
    @Override
    public void onStart() {

        super.onStart();

        if (getArguments().getBoolean("showPromo", false)) {

            Intent intent = new Intent(getActivity(), PromoActivity.class);

            intent.putExtra("pointOfInterestId", String.valueOf(pointOfInterest.getId()));

            startActivity(intent);

        }

    }

    /**
     * Stores the current wall-clock time in milliseconds. finishVisitTime uses it to measure the
     * visit.
     */
    public void startVisitTime() {

        this.visitTime = Calendar.getInstance().getTimeInMillis();

    }

    /**
     * Converts the elapsed time to whole seconds, rounding up, and stores it back in visitTime.
     * Visits of up to 1200 s are reported, and nothing happens if startVisitTime was never called.
     * For example, 2300 ms becomes ceil(2.3) = 3 s and is sent, while 1300 s is dropped.
     */
    public void finishVisitTime() {

        if (this.visitTime > 0) {

            this.visitTime = (long) Math.ceil((float) ((Calendar.getInstance().getTimeInMillis()) - this.visitTime) / (float) 1000);

            if (this.visitTime <= 1200) {

                this.sendVisitAction();

            }

        }

    }

    /**
     * Dots appear only when there are at least two images. Dot views are added until their count
     * matches the image count, so existing children are reused, and the first dot is marked. With
     * one image or the placeholder alone the row is hidden.
     */
    private void fillDotsLayout(LayoutInflater inflater) {

        if (this.imagesNames.size() > 1) {

            // Fill dots layout
            View dotLayout;

            while (this.dotsLayout.getChildCount() < this.imagesNames.size()) {

                dotLayout = inflater.inflate(R.layout.layout_pager_dot, this.dotsLayout, false);

                if (dotLayout != null) {

                    this.dotsLayout.addView(dotLayout);

                }

            }

            this.setDotVisible(0);

        } else {

            this.dotsLayout.setVisibility(View.GONE);

        }

    }

    /**
     * Shows the inner dot of the child at the given position and makes the inner dot of every
     * other child INVISIBLE, which keeps its space. A position outside the range leaves every
     * inner dot hidden.
     */
    private void setDotVisible(int position) {

        View dotLayout;

        int visibility;

        for (int i = 0; i < this.dotsLayout.getChildCount(); i++) {

            dotLayout = this.dotsLayout.getChildAt(i);

            if (dotLayout != null) {

                if (i == position) {

                    visibility = View.VISIBLE;

                } else {

                    visibility = View.INVISIBLE;

                }

                dotLayout.findViewById(R.id.imageViewInnerDot).setVisibility(visibility);

            }

        }

    }

    /**
     * Fills the static parts of the screen from the loaded point: name, category, distance, price
     * icons, schedule, booking, link rows, promo badge and description. The link rows must be
     * added before the description block, because that block counts them to decide whether to show
     * the full text at once.
     */
    private void setPointOfInterestData(LayoutInflater inflater) {

        // fonts
        Typeface fjallaTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/FjallaOne-Regular.ttf");
        Typeface helveticaTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/HelveticaNeueLTStd-Cn.otf");

        // Create layout
        LinearLayout linearLayout = (LinearLayout) this.mainLayout.findViewById(R.id.linearLayoutListLinks);

        TextView nameTextView = (TextView) this.mainLayout.findViewById(R.id.textViewNamePoi);

        TextView categoryTextView = (TextView) this.mainLayout.findViewById(R.id.textViewCategoryPoi);
        TextView distanceTextView = (TextView) this.mainLayout.findViewById(R.id.textViewDistancePoi);
        LinearLayout priceRateLayout = (LinearLayout) this.mainLayout.findViewById(R.id.linearLayoutPriceRate);

        TextView scheduleTextView = (TextView) this.mainLayout.findViewById(R.id.textViewSchedule);
        RelativeLayout bookingLayout = (RelativeLayout) this.mainLayout.findViewById(R.id.relativeLayoutBooking);
        TextView bookingTextView = (TextView) this.mainLayout.findViewById(R.id.textViewBooking);

        // name
        nameTextView.setTypeface(fjallaTypeface);
        nameTextView.setText(this.pointOfInterest.getName().toUpperCase());

        // Runs after layout because getLineCount needs a measured TextView. A name that wraps to
        // two or more lines gets a 60 dp right margin.
        nameTextView.post(new Runnable() {

            @Override
            public void run() {

                TextView nameTextView = (TextView) mainLayout.findViewById(R.id.textViewNamePoi);

                if (nameTextView.getLineCount() > 1) {

                    RelativeLayout.LayoutParams nameTextViewParams = (RelativeLayout.LayoutParams) nameTextView.getLayoutParams();

                    if (nameTextViewParams != null) {

                        nameTextViewParams.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());

                        nameTextView.setLayoutParams(nameTextViewParams);
                    }

                }

            }
        });

        // category
        categoryTextView.setTypeface(helveticaTypeface);
        categoryTextView.setText(CityContentManager.getCategoryNameById("" + this.pointOfInterest.getCategoryId(), getActivity()));

        // distance

        double distance = ((ContentActivity) getActivity()).calculateDistanceToCurrentLocation(this.pointOfInterest.getLatitude(), this.pointOfInterest.getLongitude());

        String preferencesName = getResources().getString(R.string.app_preferences);
        SharedPreferences preferences = getActivity().getSharedPreferences(preferencesName, Context.MODE_PRIVATE);

        String distanceUnit = preferences.getString("distanceUnit", "km");

        if (distanceUnit.equals("miles")) {
            // miles
            distance = distance / 1.609;
            distanceUnit = getResources().getString(R.string.miles);

        } else {
            // kilometers
            distanceUnit = getResources().getString(R.string.kilometers);

        }

        String distanceText = "";

        // Distances below 100 show two decimals, values from 100 up to 1000 are truncated to an
        // integer, and 1000 or more leave the text empty with no unit. For example 3.456 gives
        // "3.46 km", 250.7 gives "250 km" and 1200 gives "". The decimal separator follows the
        // default locale.
        if (distance < 1000) {

            if (distance < 100) {
                distanceText = String.format("%.2f", distance);

            } else {
                distanceText = "" + (int) distance;

            }

            distanceText = distanceText + " " + distanceUnit;

        }

        distanceTextView.setTypeface(fjallaTypeface);
        distanceTextView.setText(distanceText);

        // The price string is parsed as a count of filled euro icons. For "2", two "on" icons are
        // added and two "off" icons pad the row to four. A count of 0 adds nothing, and a count
        // above four adds no off icons. A non-numeric value throws inside the try, is logged, and
        // leaves the row empty.
        if (this.pointOfInterest.getPrices().length() != 0) {

            // euro rate
            try {
                int starCount = Integer.valueOf(this.pointOfInterest.getPrices());

                ImageView starImageView;

                int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());

                for (int i = 0; i < starCount; i++) {

                    starImageView = new ImageView(getActivity());
                    starImageView.setPadding(margin, 0, 0, 0);

                    starImageView.setImageDrawable(getResources().getDrawable(R.drawable.icon_euro_on));

                    priceRateLayout.addView(starImageView);

                }

                if (starCount > 0) {

                    // The padding loop counts all children of the row, so icons already in the
                    // layout also count toward the total of four.
                    while (priceRateLayout.getChildCount() < 4) {

                        starImageView = new ImageView(getActivity());
                        starImageView.setPadding(margin, 0, 0, 0);

                        starImageView.setImageDrawable(getResources().getDrawable(R.drawable.icon_euro_off));

                        priceRateLayout.addView(starImageView);

                    }

                }

            } catch (Exception e) {
                e.printStackTrace();

            }

        }

        // schedule
        if (this.pointOfInterest.getSchedule().equals("")) {

            this.mainLayout.findViewById(R.id.relativeLayoutFooterPoi).setVisibility(View.GONE);

        } else {

            scheduleTextView.setTypeface(helveticaTypeface);
            scheduleTextView.setText(this.pointOfInterest.getSchedule());

        }

        // booking

        if (this.pointOfInterest.isBookable()) {

            // Booking turns off the activity's nearby-city check and then starts BookingActivity
            // for result with request code 1 on the activity, so the result reaches the activity
            // rather than this fragment.
            bookingLayout.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    ((MainActivity) getActivity()).setCheckNearbyCities(false);

                    Intent intent = new Intent(getActivity(), BookingActivity.class);

                    intent.putExtra("pointOfInterestId", pointOfInterest.getId());
                    getActivity().startActivityForResult(intent, 1);

                }

            });

            bookingTextView.setTypeface(fjallaTypeface);

        } else {

            // For a point that cannot be booked, the booking row is hidden and the background logo
            // loses its padding and takes the fixed logo_height instead.
            bookingLayout.setVisibility(View.GONE);

            // logo

            ImageView imageView = (ImageView) this.mainLayout.findViewById(R.id.imageViewBackgroundLogo);
            imageView.setPadding(0, 0, 0, 0);

            ViewGroup.LayoutParams imageViewParams = imageView.getLayoutParams();
            imageViewParams.height = (int) this.getResources().getDimension(R.dimen.logo_height);

            imageView.setLayoutParams(imageViewParams);

        }

        // create buttons
        if (!this.pointOfInterest.getAddress().equals("")) {

            String intentAction = Intent.ACTION_VIEW;
            String intentData = "";

            addLinkView(linearLayout, inflater, "address", this.pointOfInterest.getAddress(), intentAction, intentData);

        }

        if (!this.pointOfInterest.getPhone().equals("")) {

            String intentAction = Intent.ACTION_DIAL;
            String intentData = "tel:" + this.pointOfInterest.getPhone();

            addLinkView(linearLayout, inflater, "phone", this.pointOfInterest.getPhone(), intentAction, intentData);

        }

        if (!this.pointOfInterest.getEmail().equals("")) {

            String intentAction = Intent.ACTION_VIEW;
            String intentData = "mailto:?to=" + this.pointOfInterest.getEmail();

            addLinkView(linearLayout, inflater, "email", this.pointOfInterest.getEmail(), intentAction, intentData);

        }

        if (!this.pointOfInterest.getWebsite().equals("")) {

            String intentAction = Intent.ACTION_VIEW;
            // The stored website gets an http scheme prepended, while the Facebook and Twitter
            // values below get https.
            String intentData = "http://" + this.pointOfInterest.getWebsite();

            addLinkView(linearLayout, inflater, "website", getResources().getString(R.string.visit_website), intentAction, intentData);

        }

        if (!this.pointOfInterest.getFacebook().equals("")) {

            String intentAction = Intent.ACTION_VIEW;
            String intentData = "https://" + this.pointOfInterest.getFacebook();

            addLinkView(linearLayout, inflater, "facebook", getResources().getString(R.string.visit_facebook), intentAction, intentData);

        }

        if (!this.pointOfInterest.getTwitter().equals("")) {

            String intentAction = Intent.ACTION_VIEW;
            String intentData = "https://" + this.pointOfInterest.getTwitter();

            addLinkView(linearLayout, inflater, "twitter", getResources().getString(R.string.visit_twitter), intentAction, intentData);

        }

        // promo
        if (!this.pointOfInterest.getPromoText().equals("")) {

            this.promoButton = (ImageButton) this.mainLayout.findViewById(R.id.imageButtonPromo);

            this.promoButton.setVisibility(View.VISIBLE);

            promoButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(getActivity(), PromoActivity.class);

                    intent.putExtra("pointOfInterestId", String.valueOf(pointOfInterest.getId()));

                    startActivity(intent);

                }

            });

            // The badge is a filled circle of 20 dp radius on a transparent square bitmap twice
            // the radius wide. At density 2 that is an 80 by 80 px bitmap, and a 30 by 30 px
            // exclamation image is drawn at (25, 25) to centre it.
            int radius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());

            Bitmap bitmap = Bitmap.createBitmap(2 * radius, 2 * radius, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            Paint paintCircle = new Paint();

            paintCircle.setColor(getResources().getColor(R.color.now_color));
            paintCircle.setStyle(Paint.Style.FILL_AND_STROKE);
            paintCircle.setAntiAlias(true);

            canvas.drawCircle(radius, radius, radius, paintCircle);

            BitmapDrawable bitmapDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.promo_exclamation);

            if (bitmapDrawable != null) {

                Bitmap bitmapExclamation = bitmapDrawable.getBitmap();

                int x = (bitmap.getWidth() / 2) - (bitmapExclamation.getWidth() / 2);
                int y = (bitmap.getHeight() / 2) - (bitmapExclamation.getHeight() / 2);

                Paint paint = new Paint();

                canvas.drawBitmap(bitmapExclamation, x, y, paint);

            }

            promoButton.setImageBitmap(bitmap);

            this.animatePromoButton();

        }

        // description
        if (this.pointOfInterest.getDescription().equals("")) {

            this.readMoreButton.setVisibility(View.GONE);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {

                this.descriptionWebView.setBackgroundColor(getResources().getColor(R.color.background_point_of_interest));

            } else {

                this.descriptionWebView.setBackgroundColor(Color.argb(1, 0, 0, 0));

            }

            ViewGroup.LayoutParams descriptionWebViewParams = this.descriptionWebView.getLayoutParams();

            if (descriptionWebViewParams != null) {

                // Only the params object is changed here; it is not passed back through
                // setLayoutParams in this branch.
                descriptionWebViewParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());

            }

        } else {

            // The description is loaded as HTML with the assets folder as base URL, so the
            // relative style.css link resolves from the app assets. Two line breaks are added at
            // the end, then each CRLF or LF becomes <br>, so "a\nb" becomes "a<br>b<br><br>".
            String headerString = "<link rel=\"stylesheet\" type=\"text/css\" href=\"style.css\" />";
            String webViewData = "";

            webViewData = this.pointOfInterest.getDescription() + "<br><br>";

            webViewData = webViewData.replaceAll("(\r\n|\n)", "<br>");

            this.descriptionWebView.loadDataWithBaseURL("file:///android_asset/", headerString + webViewData, "text/html", "UTF-8", "");

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {

                this.descriptionWebView.setBackgroundColor(getResources().getColor(R.color.background_point_of_interest));

            } else {

                this.descriptionWebView.setBackgroundColor(Color.argb(1, 0, 0, 0));

            }

            // When the point has no schedule and no link rows, nothing else is below the
            // description, so it is shown in full at once after layout. Otherwise setWebViewHeight
            // decides between a collapsed preview and the full text.
            if (this.pointOfInterest.getSchedule().length() == 0 && linearLayout.getChildCount() == 0) {

                this.descriptionWebView.post(new Runnable() {

                    @Override
                    public void run() {

                        showFullDescription();

                    }

                });

            } else {

                this.setWebViewHeight();

            }

        }

    }

    /**
     * Runs an endless pulse: a 100 ms scale to 1.2, then a 100 ms grow to 1.4 after a 100 ms
     * offset, then a 1000 ms shrink back to 1. Each stage starts from the end listener of the
     * previous one, and the last stage calls this method again, so the cycle repeats for as long
     * as the animations keep finishing. All scaling is around the button centre.
     */
    private void animatePromoButton() {

        Animation animation = new ScaleAnimation(1f, 1.2f, 1f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(100);

        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                Animation growAnimation = new ScaleAnimation(1.2f, 1.4f, 1.2f, 1.4f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                growAnimation.setStartOffset(100);
                growAnimation.setDuration(100);

                growAnimation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                        Animation shrinkAnimation = new ScaleAnimation(1.4f, 1f, 1.4f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        shrinkAnimation.setDuration(1000);

                        shrinkAnimation.setAnimationListener(new Animation.AnimationListener() {

                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {

                                animatePromoButton();

                            }

                        });

                        promoButton.startAnimation(shrinkAnimation);
                    }

                });

                promoButton.startAnimation(growAnimation);

            }

        });

        promoButton.startAnimation(animation);

    }

    /**
     * Polls every 30 ms until the WebView has a nonzero height. Then a description taller than 84
     * dp is cut to 60 dp with the read-more button left visible, and a shorter one is shown in
     * full. Either way the layout is adjusted afterwards.
     */
    private void setWebViewHeight() {

        if (this.descriptionWebView.getHeight() == 0) {

            this.descriptionWebView.postDelayed(new Runnable() {

                @Override
                public void run() {

                    setWebViewHeight();

                }
            }, 30);

        } else {

            int descriptionTextViewHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 84, getResources().getDisplayMetrics());

            if (this.descriptionWebView.getHeight() > descriptionTextViewHeight) {

                ViewGroup.LayoutParams descriptionWebViewParams = this.descriptionWebView.getLayoutParams();

                if (descriptionWebViewParams != null) {

                    descriptionWebViewParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());

                    this.descriptionWebView.setLayoutParams(descriptionWebViewParams);

                }

            } else {

                this.showFullDescription();

            }

            this.adaptLayoutToContent();

        }

    }

    /**
     * Captures the plus panel's params and its current top margin as the resting position that
     * hidePlusPanel returns to. Only when the image list is empty does it also post the same
     * background logo stretch that onCreateView posts.
     */
    private void adaptLayoutToContent() {

        // get plus panel layout params
        this.plusPanelLayoutParams = (RelativeLayout.LayoutParams) this.plusPanelLayout.getLayoutParams();

        if (this.plusPanelLayoutParams != null) {

            this.plusPanelTopMargin = this.plusPanelLayoutParams.topMargin;

        }

        if (this.imagesNames.size() == 0) {

            this.pointOfInterestScrollView.post(new Runnable() {

                @Override
                public void run() {

                    ImageView imageView = (ImageView) mainLayout.findViewById(R.id.imageViewBackgroundLogo);

                    if (contentLayout.getMeasuredHeight() < pointOfInterestScrollView.getMeasuredHeight()) {

                        ViewGroup.LayoutParams imageViewParams = imageView.getLayoutParams();

                        if (imageViewParams != null) {

                            imageViewParams.height += (pointOfInterestScrollView.getMeasuredHeight() - contentLayout.getMeasuredHeight());

                            imageView.setLayoutParams(imageViewParams);

                        }

                    }

                }
            });

        }

    }

    /**
     * Inflates one tappable row with an icon resolved by name as the drawable "icon_" plus
     * iconName and the given text, and appends it to the links list. The click behaviour depends
     * on iconName: address asks before routing, phone and email record an action before launching,
     * and any other name launches the intent directly when intentAction is non-empty.
     */
    private void addLinkView(LinearLayout linearLayout, LayoutInflater inflater, String iconName, String text, final String intentAction, final String intentData) {

        // inflate row
        RelativeLayout buttonLayout = (RelativeLayout) inflater.inflate(R.layout.row_list_point_of_interest, linearLayout, false);
        assert buttonLayout != null;

        // add listener
        if (iconName.equals("address")) {

            buttonLayout.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    // The route URL is built from the current and destination coordinates at click
                    // time; without a location the activity's location request dialog is shown
                    // instead.
                    Location currentLocation = ((ContentActivity) getActivity()).getCurrentLocation();

                    if (currentLocation == null) {
                        ((ContentActivity) getActivity()).showRequestLocationDialog();

                    } else {

                        String myLocation = currentLocation.getLatitude() + "," + currentLocation.getLongitude();

                        String dLocation = pointOfInterest.getLatitude() + "," + pointOfInterest.getLongitude();

                        final String url = "http://maps.google.com/maps?saddr=" + myLocation + "&daddr=" + dLocation;

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(getResources().getString(R.string.ask_show_route));
                        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.cancel();

                            }
                        });
                        builder.setPositiveButton(getResources().getString(R.string.go_ahead), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.cancel();

                                Intent i = new Intent(intentAction, Uri.parse(url));
                                startActivity(i);

                            }
                        });
                        builder.show();

                    }

                }

            });

        } else if (iconName.equals("phone")) {

            buttonLayout.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    // The call is recorded through sendPhoneAction before the dialer opens with
                    // the "tel:" data.
                    sendPhoneAction();

                    Intent i = new Intent(intentAction, Uri.parse(intentData));
                    startActivity(i);

                }

            });

        } else if (iconName.equals("email")) {

            buttonLayout.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    // The mail is recorded before the mail intent is started with the
                    // "mailto:?to=" data.
                    sendMailAction();

                    Intent i = new Intent(intentAction, Uri.parse(intentData));
                    startActivity(i);

                }

            });

        } else if (intentAction.length() > 0) {

            buttonLayout.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    Intent i = new Intent(intentAction, Uri.parse(intentData));
                    startActivity(i);

                }

            });

        }

        ImageView iconImageView = (ImageView) buttonLayout.findViewById(R.id.imageViewIconRow);
        TextView titleLinkView = (TextView) buttonLayout.findViewById(R.id.textViewTitleLink);

        int iconId = this.getResources().getIdentifier("icon_" + iconName, "drawable", getActivity().getPackageName());

        Drawable iconDrawable = getResources().getDrawable(iconId);

        iconImageView.setImageDrawable(iconDrawable);

        // fonts
        Typeface helveticaTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/HelveticaNeueLTStd-Cn.otf");

        titleLinkView.setTypeface(helveticaTypeface);

        titleLinkView.setText(text);

        // add to list
        linearLayout.addView(buttonLayout);

    }

    /**
     * Builds a one-element JSON array with the current latitude and longitude, a timestamp in
     * ActionSender.DATE_FORMAT, type 4 and a details object holding the point id under key "7". It
     * is handed to ActionSender.storeAction with the userId stored in preferences, or 0 when none
     * is stored. Any exception, including one from a missing location, is caught and logged, and
     * no action is stored.
     */
    private void sendPhoneAction() {

        try {

            JSONArray actions = new JSONArray();
            JSONObject action;

            SharedPreferences preferences = getActivity().getSharedPreferences(getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE);
            int userId = preferences.getInt("userId", 0);

            Location currentLocation = ((ContentActivity) getActivity()).getCurrentLocation();

            String date = ActionSender.DATE_FORMAT.format(Calendar.getInstance().getTime());

            action = new JSONObject();

            action.put("latitude", currentLocation.getLatitude());
            action.put("longitude", currentLocation.getLongitude());

            action.put("date_add", date);

            action.put("type", 4);

            JSONObject details = new JSONObject();

            details.put("7", String.valueOf(pointOfInterest.getId()));

            action.put("details", details);

            // add action to json array
            actions.put(action);

            ActionSender actionSender = new ActionSender(getActivity());

            actionSender.storeAction(userId, actions.toString());

        } catch (Exception e) {
            e.printStackTrace();

        }

    }

    /**
     * Same record as sendPhoneAction but with type 5 and the point id under detail key "9".
     */
    private void sendMailAction() {

        try {

            JSONArray actions = new JSONArray();
            JSONObject action;

            SharedPreferences preferences = getActivity().getSharedPreferences(getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE);
            int userId = preferences.getInt("userId", 0);

            Location currentLocation = ((ContentActivity) getActivity()).getCurrentLocation();

            String date = ActionSender.DATE_FORMAT.format(Calendar.getInstance().getTime());

            action = new JSONObject();

            action.put("latitude", currentLocation.getLatitude());
            action.put("longitude", currentLocation.getLongitude());

            action.put("date_add", date);

            action.put("type", 5);

            JSONObject details = new JSONObject();

            details.put("9", String.valueOf(pointOfInterest.getId()));

            action.put("details", details);

            // add action to json array
            actions.put(action);

            ActionSender actionSender = new ActionSender(getActivity());

            actionSender.storeAction(userId, actions.toString());

        } catch (Exception e) {
            e.printStackTrace();

        }

    }

    /**
     * Same record shape with type 3. The details always hold visitTime in seconds under "5" and
     * the point id under "6". Keys "4", "12", "13" and "14" carry the search position, visited
     * category, keyword and highlighted category only when each is not -1. finishVisitTime must
     * run first so visitTime holds seconds rather than a start timestamp.
     */
    private void sendVisitAction() {

        try {

            JSONArray actions = new JSONArray();
            JSONObject action;

            SharedPreferences preferences = getActivity().getSharedPreferences(getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE);
            int userId = preferences.getInt("userId", 0);

            Location currentLocation = ((ContentActivity) getActivity()).getCurrentLocation();

            String date = ActionSender.DATE_FORMAT.format(Calendar.getInstance().getTime());

            action = new JSONObject();

            action.put("latitude", currentLocation.getLatitude());
            action.put("longitude", currentLocation.getLongitude());

            action.put("date_add", date);

            action.put("type", 3);

            JSONObject details = new JSONObject();

            if (this.positionInSearchList != -1) {
                details.put("4", String.valueOf(positionInSearchList));

            }

            details.put("5", String.valueOf(this.visitTime));
            details.put("6", String.valueOf(this.pointOfInterest.getId()));

            if (visitedCategoryId != -1) {
                details.put("12", String.valueOf(this.visitedCategoryId));

            }

            if (keywordId != -1) {
                details.put("13", String.valueOf(keywordId));

            }

            if (highlightedCategoryId != -1) {
                details.put("14", String.valueOf(highlightedCategoryId));

            }

            action.put("details", details);

            // add action to json array
            actions.put(action);

            ActionSender actionSender = new ActionSender(getActivity());

            actionSender.storeAction(userId, actions.toString());

        } catch (Exception e) {
            e.printStackTrace();

        }

    }

    /**
     * Builds a plain-text share message from two string resources around the quoted point name,
     * followed by a store link, and opens the system chooser with the share_via title.
     */
    private void sharePointOfInterest() {

        CityContentManager.getCategoryById(String.valueOf(this.pointOfInterest.getCategoryId()), getActivity());

        String shareBody = this.getResources().getString(R.string.share_body) + " \"" + this.pointOfInterest.getName() + "\" " + this.getResources().getString(R.string.share_body_2) + ":\n\"https://play.google.com/store/apps/details?id=com.valmerex\"";

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);

        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);

        startActivity(Intent.createChooser(sharingIntent, this.getResources().getString(R.string.share_via)));

    }

    public int getViewPagerHeight() {

        // Reads the cached file of the first image. The height is the screen width
        // scaled by the bitmap's aspect ratio, so a 1000 by 600 image on a 720 px screen gives 432
        // px.
        File file = getActivity().getFileStreamPath(this.imagesNames.get(0));

        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());

        // get screen width
        float screenWidth = getResources().getDisplayMetrics().widthPixels;

        // calculate view pager height
        return (int) ((screenWidth / bitmap.getWidth()) * bitmap.getHeight());

    }

    public void scrollListUp() {

        this.pointOfInterestScrollView.smoothScrollTo(0, 0);

    }

    /**
     * Moves the panel's top margin to top_bar_height as the animation starts and slides the panel
     * in from one panel height above. fillAfter is false because the final position comes from the
     * changed margin, not the animation. The params must already have been captured by
     * adaptLayoutToContent.
     */
    public void showPlusPanel() {

        TranslateAnimation tAnimationExpand = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.ABSOLUTE, 0, Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0);
        tAnimationExpand.setDuration(250);
        tAnimationExpand.setFillAfter(false);

        tAnimationExpand.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {
                plusPanelLayoutParams.topMargin = (int) getResources().getDimension(R.dimen.top_bar_height);

                plusPanelLayout.setLayoutParams(plusPanelLayoutParams);

            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
            }
        });

        this.plusPanelLayout.startAnimation(tAnimationExpand);

        this.isPlusPanelShown = true;

    }

    /**
     * Slides the panel up by its own height over 250 ms and only then restores the saved resting
     * margin, so the panel does not jump before the slide finishes.
     */
    public void hidePlusPanel() {

        TranslateAnimation tAnimationCollapse = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.ABSOLUTE, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1);
        tAnimationCollapse.setDuration(250);
        tAnimationCollapse.setFillAfter(false);

        tAnimationCollapse.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {

                plusPanelLayoutParams.topMargin = plusPanelTopMargin;

                plusPanelLayout.setLayoutParams(plusPanelLayoutParams);

            }
        });

        this.plusPanelLayout.startAnimation(tAnimationCollapse);

        this.isPlusPanelShown = false;

    }

    /**
     * Opens the full gallery only for real images, never for the placeholder. It passes the
     * pager's current page so the gallery starts on the same image, and it starts for result with
     * request code 0 on the activity.
     */
    public void showGallery() {

        if (this.imagesNames.size() > 0 && !this.imagesNames.get(0).equals("noPhoto")) {

            Intent i = new Intent(getActivity(), GalleryActivity.class);

            i.putExtra("pointOfInterestId", pointOfInterest.getId() + "");
            i.putExtra("position", this.viewPager.getCurrentItem());
            i.putExtra("backOnScreenChange", true);

            getActivity().startActivityForResult(i, 0);

        }

    }

    /**
     * Jumps without animation, so the pager can match the page left open in the gallery;
     * onPageSelected still updates the dots.
     */
    public void setGalleryCurrentItem(int position) {

        this.viewPager.setCurrentItem(position, false);

    }

    public void toggleFavoritesButton(int pointOfInterestId) {

        // Only the fragment showing the given point reacts. It switches the favourite button's
        // selected state.
        if (this.pointOfInterest.getId() == pointOfInterestId) {

            ImageButton imageButton = (ImageButton) this.mainLayout.findViewById(R.id.imageButtonFavorite);

            if (imageButton.isSelected()) {

                imageButton.setSelected(false);

            } else {
                imageButton.setSelected(true);

            }

        }

    }

    /**
     * Lets the WebView wrap its whole content, adds 20 dp of bottom padding and hides the
     * read-more button. Calling it again leaves the same state.
     */
    private void showFullDescription() {

        ViewGroup.LayoutParams descriptionWebViewParams = this.descriptionWebView.getLayoutParams();

        if (descriptionWebViewParams != null) {

            descriptionWebViewParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

            this.descriptionWebView.setLayoutParams(descriptionWebViewParams);

        }

        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());

        this.descriptionWebView.setPadding(0, 0, 0, padding);

        this.readMoreButton.setVisibility(View.GONE);

    }

    /**
     * Loads the full-size image for the gesture view. It reads from the app's private file cache
     * when the file is there; otherwise it downloads the image from the app host, stores it in
     * that cache and decodes the stored file. Only a weak reference to the view is held, so a
     * pending task does not keep the view alive.
     */
    class BitmapDecoderTask extends AsyncTask<Void, Void, Void> {

        private final WeakReference<ImageView> imageViewReference;

        private String imageName;
        private Bitmap bitmap;

        public BitmapDecoderTask(ImageView imageView, String imageName) {
            this.imageViewReference = new WeakReference<ImageView>(imageView);
            this.imageName = imageName;

        }

        @Override
        protected Void doInBackground(Void... params) {

            try {

                // The full-size image is cached under the image name plus "full", which keeps it
                // apart from the plain-named files read in getViewPagerHeight.
                File file = getActivity().getFileStreamPath(this.imageName + "full");

                // A cached file is decoded directly with no network access.
                if (file.exists()) {

                    this.bitmap = BitmapFactory.decodeFile(file.toString());

                } else {

                    String imagePath = "http://" + getResources().getString(R.string.app_host) + "/images/points/";

                    imagePath += this.imageName;

                    try {

                        URL url = new URL(imagePath);

                        URLConnection connection = url.openConnection();
                        // The connect timeout is 12 s. The body is copied to the private file in 1
                        // KB chunks, and try-with-resources closes both streams before the file is
                        // decoded.
                        connection.setConnectTimeout(12000);
                        connection.connect();

                        try (InputStream input = new BufferedInputStream(connection.getInputStream());
                             OutputStream output = getActivity().openFileOutput(this.imageName + "full", Context.MODE_PRIVATE)) {

                            byte data[] = new byte[1024];
                            int count;

                            while ((count = input.read(data)) != -1) {

                                output.write(data, 0, count);

                            }

                            output.flush();
                        }

                        file = getActivity().getFileStreamPath(this.imageName + "full");

                        if (file.exists()) {
                            this.bitmap = BitmapFactory.decodeFile(file.toString());

                        }

                    } catch (Exception e) {

                        // If the download or save fails, any partial file is deleted so a later
                        // run does not decode a broken cache entry. The image is then decoded
                        // straight from a new connection without caching; if that also throws, the
                        // outer catch logs it and bitmap stays null.
                        file = getActivity().getFileStreamPath(this.imageName + "full");

                        if (file.exists()) {
                            file.delete();

                        }

                        this.bitmap = BitmapFactory.decodeStream(new URL(imagePath).openConnection().getInputStream());

                    }

                }

            } catch (Exception e) {
                e.printStackTrace();

            }

            return null;

        }

        /**
         * Runs on the UI thread and sets the image only when decoding produced a bitmap and the
         * view still exists.
         */
        @Override
        protected void onPostExecute(Void voi) {

            if (this.bitmap != null) {

                ImageView imageView = imageViewReference.get();
                if (imageView != null) {

                    imageView.setImageBitmap(this.bitmap);

                }

            }

        }

    }

    /**
     * Serves one GalleryImageFragment per image name through the child fragment manager, and as
     * its own page listener moves the dot indicator.
     */
    private class PagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

        private final ViewPager mViewPager;

        public PagerAdapter(ViewPager pager) {

            super(getChildFragmentManager());

            this.mViewPager = pager;
            this.mViewPager.setAdapter(this);
            this.mViewPager.setOnPageChangeListener(this);

            // Keeps every page alive off screen. With four images the limit is 3; with a single
            // image it is 0, which ViewPager raises to its default of 1.
            this.mViewPager.setOffscreenPageLimit(imagesNames.size() - 1);

        }

        @Override
        public int getCount() {

            return imagesNames.size();

        }

        @Override
        public Fragment getItem(int position) {

            // The last argument is false for every pager page; the position lets each page know
            // its index.
            return GalleryImageFragment.newInstance(pointOfInterest.getId() + "", imagesNames.get(position), position, false);

        }

        @Override
        public int getItemPosition(Object object) {

            // force refresh
            return POSITION_NONE;

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

            // Each selected page lights the matching dot, so dots and pages must stay the same
            // length, as fillDotsLayout builds them from the same list.
            setDotVisible(position);

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

    }

}
