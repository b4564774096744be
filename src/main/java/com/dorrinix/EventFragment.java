/*
 * Shows the details of one event inside the shared point-of-interest layout. newInstance packs the
 * event and its list position into the arguments bundle, and onCreate reads them back into fields.
 * onCreateView hides the unused parts of the layout, inserts a placeholder photo and calls
 * showFullDescription and then setEventData. setEventData fills the texts, adds the link rows and
 * starts PhotoLoaderTask, which swaps the placeholder for the downloaded bitmap. startVisitTime
 * and then finishVisitTime measure how long the event was viewed, and a short enough visit is sent
 * through ActionSender by storeVisitAction.
 */
package com.dorrinix;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrinix.data.Event;
import com.dorrinix.data.PointOfInterest;
import com.dorrinix.database.CityContentManager;
import com.dorrinix.util.ActionSender;
import com.dorrinix.util.views.PointOfInterestScrollView;

import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class to display the details of an Event
 *
 */
public class EventFragment extends Fragment {
    /**
     * Set only from the arguments bundle in onCreate; getTitle, setEventData,
     * adaptLayoutToContent, storeVisitAction and the photo task all read it.
     */
    protected Event event;
    /**
     * Position of the event in the list it was opened from; -1 leaves the position out of the
     * stored visit record.
     */
    private int positionInList;

    /**
     * Root of the inflated layout; the other views are looked up from it, so it must exist before
     * setEventData runs.
     */
    protected RelativeLayout mainLayout;
    protected PointOfInterestScrollView pointOfInterestScrollView;
    protected LinearLayout contentLayout;
    protected WebView descriptionWebView;
    protected ImageView photoImageView;

    /**
     * Holds the start time in milliseconds after startVisitTime, then is replaced by the elapsed
     * whole seconds in finishVisitTime; storeVisitAction reports that second count.
     */
    private long visitTime;

    /**
     * Factory method for this fragment class
     *
     * @param event
     * @param positionInList
     * @return a new EventFragment
     */
    public static EventFragment newInstance(Event event, int positionInList) {
        // A freshly constructed fragment has no arguments yet, so a new two-entry bundle is
        // normally created below.
        final EventFragment eventFragment = new EventFragment();
        Bundle args = eventFragment.getArguments();
        if (args == null) {
            args = new Bundle(2);
        }

        // The event travels as a Serializable so the system can recreate the fragment with the
        // same arguments.
        args.putSerializable("event", event);
        args.putInt("positionInList", positionInList);
        eventFragment.setArguments(args);
        return eventFragment;
    }

    /**
     * Constructor
     */
    public EventFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When no arguments were set, event stays null and positionInList stays 0.
        Bundle bundle = this.getArguments();

        if (bundle != null) {
            this.event = (Event) bundle.getSerializable("event");
            this.positionInList = bundle.getInt("positionInList");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The point-of-interest layout is reused for events, so the parts that events do not use
        // are hidden below.
        this.mainLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_point_of_interest, container, false);

        if (this.mainLayout != null) {
            this.pointOfInterestScrollView = (PointOfInterestScrollView) this.mainLayout.findViewById(R.id.customScrollView);
            this.contentLayout = (LinearLayout) this.mainLayout.findViewById(R.id.linearLayoutMainPoi);
            ImageButton favoriteButton = (ImageButton) this.mainLayout.findViewById(R.id.imageButtonFavorite);

            this.descriptionWebView = (WebView) this.mainLayout.findViewById(R.id.webViewDescription);

            this.mainLayout.findViewById(R.id.imageViewShadowUp).setVisibility(View.GONE);
            this.mainLayout.findViewById(R.id.imageViewShadowDown).setVisibility(View.GONE);
            this.mainLayout.findViewById(R.id.linearLayoutDots).setVisibility(View.GONE);
            this.mainLayout.findViewById(R.id.buttonMoreInfoPoi).setVisibility(View.GONE);
            this.mainLayout.findViewById(R.id.relativeLayoutFooterPoi).setVisibility(View.GONE);

            // Put a placeholder image while the photo is loaded:
            int imageViewHeight = (int)(this.getResources().getDimension(R.dimen.event_photo_height)
                * this.getResources().getDisplayMetrics().widthPixels / this.getResources().getDimension(R.dimen.event_photo_width));
            // The height computed above keeps the photo's width-to-height ratio at full screen
            // width; for example dimensions 200 and 320 on a 1080 px wide screen give 200 * 1080 /
            // 320 = 675 px.
            this.photoImageView = new ImageView(this.getActivity());
            this.photoImageView.setLayoutParams(new android.view.ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, imageViewHeight));
            this.photoImageView.setImageDrawable(this.getResources().getDrawable(R.drawable.gallery_placeholder));
            this.photoImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            // Index 0 places the photo above everything else in the content layout.
            this.contentLayout.addView(this.photoImageView, 0);

            // Clearing the drawable leaves the favourite button with no visible icon for events.
            favoriteButton.setImageDrawable(null);

            // No cache is used, so the description HTML passed later is loaded fresh each time.
            this.descriptionWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            this.descriptionWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

            // Returning true for ACTION_MOVE consumes move events on the WebView; other actions
            // return false and are not consumed.
            this.descriptionWebView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // We do this so that we don't scroll the Custom Scroll View when the description
                    // is being scrolled:
                    return (event.getAction() == MotionEvent.ACTION_MOVE);
                }
            });
        }

        // Must run before setEventData, which may override the WRAP_CONTENT height for an empty
        // description or cap it later in setWebViewHeight.
        this.showFullDescription();

        this.setEventData();

        // The booking section is hidden:
        this.mainLayout.findViewById(R.id.relativeLayoutBooking).setVisibility(View.GONE);

        // Posted so the adjustment runs after the view has been laid out and measured.
        this.mainLayout.post(new Runnable() {
            @Override
            public void run() {
                EventFragment.this.adaptLayoutToContent();
            }
        });

        return this.mainLayout;
    }

    public String getTitle() {
        // Needs event to be set, so it is only usable after onCreate has read the arguments.
        return this.event.getName();
    }

    /**
     * We set the height of the description to WRAP CONTENT and add a bottom padding.
     */
    private void showFullDescription() {
        // Makes the description as tall as its content, undoing any earlier fixed height.
        ViewGroup.LayoutParams descriptionWebViewLayoutParams = this.descriptionWebView.getLayoutParams();

        if (descriptionWebViewLayoutParams != null) {
            descriptionWebViewLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            this.descriptionWebView.setLayoutParams(descriptionWebViewLayoutParams);
        }

        // We give it a bit of padding at the bottom:
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, this.getResources().getDisplayMetrics());
        // The 20 dp padding scales with density; at density 3 it is 60 px.
        this.descriptionWebView.setPadding(0, 0, 0, padding);
    }

    /**
     * Start counting the time
     */
    public void startVisitTime() {
        // We get the time that the user starts viewing this event:
        this.visitTime = Calendar.getInstance().getTimeInMillis();
    }

    /**
     * Store the time the user has been viewing this event
     */
    public void finishVisitTime() {
        // Does nothing unless startVisitTime ran first; the elapsed milliseconds are rounded up to
        // seconds, for example 95,400 ms becomes 96.
        if (visitTime > 0) {

            // It is divided by 1000 because time difference is got in milliseconds:
            this.visitTime = (long) Math.ceil((Calendar.getInstance().getTimeInMillis() - this.visitTime) / 1000f);

            // Visits longer than 20 minutes are not stored:
            if (this.visitTime <= 20 * 60) {
                // Only visits of at most 1200 seconds are stored; 1200 is kept and 1201 is
                // dropped.
                storeVisitAction();
            }
        }
    }

    /**
     * Show data relative to the event
     */
    protected void setEventData() {
        // Both typefaces are loaded from the app assets on every call.
        Typeface fjallaTypeface = Typeface.createFromAsset(this.getActivity().getAssets(),"fonts/FjallaOne-Regular.ttf");
        Typeface helveticaTypeface = Typeface.createFromAsset(this.getActivity().getAssets(), "fonts/HelveticaNeueLTStd-Cn.otf");

        TextView nameTextView = (TextView) this.mainLayout.findViewById(R.id.textViewNamePoi);
        TextView categoryTextView = (TextView) this.mainLayout.findViewById(R.id.textViewCategoryPoi);
        // The view named for distance in the shared layout shows the event's start hour here.
        TextView dateStartTextView = (TextView) this.mainLayout.findViewById(R.id.textViewDistancePoi);
        LinearLayout buttonsLayout = (LinearLayout) this.mainLayout.findViewById(R.id.linearLayoutListLinks);

        // Name of the event
        nameTextView.setTypeface(fjallaTypeface);
        // The name is shown in upper case.
        nameTextView.setText(this.event.getName().toUpperCase());

        // We subscribe the task for the next layout:
        nameTextView.post(new Runnable() {
            @Override
            public void run() {
                // This runs after layout, when getLineCount reflects how the name was wrapped.
                TextView nameTextView = (TextView) EventFragment.this.mainLayout.findViewById(R.id.textViewNamePoi);
                RelativeLayout.LayoutParams nameTextViewLayoutParams = (RelativeLayout.LayoutParams) nameTextView.getLayoutParams();
                if (nameTextViewLayoutParams != null) {

                    // If there are more than one line, we override the margin:
                    if (nameTextView.getLineCount() > 1) {
                        // A name wrapped over two or more lines gets a 60 dp right margin.
                        nameTextViewLayoutParams.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, EventFragment.this.getResources().getDisplayMetrics());
                    }

                    // To give it a touch of aesthetics, move it's left margin:
                    nameTextViewLayoutParams.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, EventFragment.this.getResources().getDisplayMetrics());
                    // The 14 dp left margin is applied whatever the line count.
                    nameTextView.setLayoutParams(nameTextViewLayoutParams);
                }
            }
        });

        // Category of the event
        categoryTextView.setTypeface(helveticaTypeface);
        categoryTextView.setText(this.event.getCategoryName());

        // Time when the event takes place
        try {
            // The start date string is parsed in the yyyy-MM-dd HH:mm:ss form and re-formatted as
            // hours and minutes, so a time of 18:30:00 shows as "18:30 h".
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date dateStart = format.parse(this.event.getDateStart());

            format = new SimpleDateFormat("HH:mm");

            // Hours of the event
            dateStartTextView.setTypeface(fjallaTypeface);
            dateStartTextView.setText(format.format(dateStart) + " h");
        } catch(ParseException e) {
            // On a parse failure the view keeps the text and typeface it had in the layout.
            e.printStackTrace();
        }

        // Put the description text on the WebView:
        if (this.event.getDescription().equals("")) {

            // An empty description gets an 8 dp height, since the code uses a small height and not
            // 0.
            ViewGroup.LayoutParams descriptionWebViewLayoutParams = this.descriptionWebView.getLayoutParams();
            if (descriptionWebViewLayoutParams != null) {

                // In case we don't have description, we set the height really low, since we can't put it to 0:
                descriptionWebViewLayoutParams.height = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 8, this.getResources().getDisplayMetrics());
            }
        } else {
            // The relative stylesheet link resolves against the asset folder given as the base URL
            // below.
            String css = "<link rel=\"stylesheet\" type=\"text/css\" href=\"style.css\" />";

            // Two line breaks add space after the description text.
            String webViewData = this.event.getDescription() + "<br><br>";
            this.descriptionWebView.loadDataWithBaseURL("file:///android_asset/", css + webViewData, "text/html", "UTF-8", "");

            // Below API 16 a solid colour from resources is used; otherwise an alpha of 1 out of
            // 255 makes the background almost fully transparent.
            if (Build.VERSION.SDK_INT < 16) {
                this.descriptionWebView.setBackgroundColor(this.getResources().getColor(R.color.background_point_of_interest));
            } else {
                this.descriptionWebView.setBackgroundColor(Color.argb(1, 0, 0, 0));
            }

            // Caps the description height once the WebView has been laid out.
            this.setWebViewHeight();
        }

        // The point of interest is looked up by the event's id; null means neither the point
        // button nor the address button is added.
        PointOfInterest pointOfInterest = CityContentManager.getPointOfInterestById(this.event.getPointOfInterestId(), this.getActivity());

        // Button to see the point of interest associated with the event:
        if (pointOfInterest != null) {

            // Inflated with the parent but not attached, so it can be configured first and added
            // at the end.
            RelativeLayout pointOfInterestButton = (RelativeLayout) getLayoutInflater(null).inflate(R.layout.row_list_point_of_interest, buttonsLayout, false);

            if (pointOfInterestButton != null) {

                // Show point of interest details:
                pointOfInterestButton.setOnClickListener(new View.OnClickListener() {
                    // Opens the linked point of interest through the navigation fragment of
                    // MainActivity, so the host activity must be a MainActivity.
                    @Override
                    public void onClick(View v) {
                        ((MainActivity) EventFragment.this.getActivity()).navigationFragment
                                .showPointOfInterest(EventFragment.this.event.getPointOfInterestId(), -1, -1, false, true);
                    }
                });

                ImageView imageView = (ImageView) pointOfInterestButton.findViewById(R.id.imageViewIconRow);
                TextView textView = (TextView) pointOfInterestButton.findViewById(R.id.textViewTitleLink);

                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.icon_event_poi));

                // Horizontal padding of 8 dp on both sides of the icon.
                int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, this.getResources().getDisplayMetrics());
                imageView.setPadding(padding, 0, padding, 0);

                textView.setTypeface(Typeface.createFromAsset(this.getActivity().getAssets(), "fonts/HelveticaNeueLTStd-Cn.otf"));
                textView.setText(this.getResources().getString(R.string.watch_poi));

                buttonsLayout.addView(pointOfInterestButton);
            }
        }

        // Button for the address of the point of interest
        if (pointOfInterest != null && pointOfInterest.getLatitude() != 0 && pointOfInterest.getLongitude() != 0) {
            // Only added when both coordinates are non-zero; the empty data is not used because
            // addLinkView builds the route URL when the row is clicked.
            String action = Intent.ACTION_VIEW;
            String data = "";

            addLinkView(buttonsLayout, this.getLayoutInflater(null), "address", pointOfInterest.getAddress(), action, data);
        }

        // Mail button:
        if (!this.event.getMail().equals("") && !this.event.getMail().equals("null")) {
            // Skipped for an empty mail value or the literal string "null"; otherwise the address
            // is put into a mailto URI.
            String action = Intent.ACTION_VIEW;
            String data = "mailto:?to=" + this.event.getMail();

            addLinkView(buttonsLayout, this.getLayoutInflater(null), "email", this.event.getMail(), action, data);
        }

        // Web site button:
        if (!this.event.getWeb().equals("") && !this.event.getWeb().equals("null")) {
            String action = Intent.ACTION_VIEW;
            String data = "http://" + this.event.getWeb();

            addLinkView(buttonsLayout, this.getLayoutInflater(null), "website", this.getResources().getString(R.string.visit_website), action, data);
        }

        // Facebook button:
        if (!this.event.getFacebook().equals("") && !this.event.getFacebook().equals("null")) {
            String action = Intent.ACTION_VIEW;
            String data = "https://" + this.event.getFacebook();

            addLinkView(buttonsLayout, this.getLayoutInflater(null), "facebook", this.getResources().getString(R.string.visit_facebook), action, data);
        }

        // Twitter button:
        if (!this.event.getTwitter().equals("") && !this.event.getTwitter().equals("null")) {
            String action = Intent.ACTION_VIEW;
            String data = "https://" + this.event.getTwitter();

            addLinkView(buttonsLayout, this.getLayoutInflater(null), "twitter", this.getResources().getString(R.string.visit_twitter), action, data);
        }

        // The photo is downloaded and displayed by this task:
        PhotoLoaderTask photoLoaderTask = new PhotoLoaderTask();
        // Started last, after the placeholder is in place, so the downloaded bitmap replaces it
        // when ready.
        photoLoaderTask.execute();
    }

    /**
     * Gives the description a max height of 60 dp once the web view has been laid out.
     */
    private void setWebViewHeight() {
        // A height of 0 means the WebView has not been laid out yet, so this method re-posts
        // itself every 30 ms until it has a height.
        if (this.descriptionWebView.getHeight() == 0) {
            // The web view has no height yet, so we check again later:
            this.descriptionWebView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    EventFragment.this.setWebViewHeight();
                }
            }, 30);
        } else {
            // Value of height where descripion will be cut if reached
            int maxHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, this.getResources().getDisplayMetrics());

            // The cap is 60 dp, for example 120 px at density 2; taller descriptions are cut to
            // that height.
            if (this.descriptionWebView.getHeight() > maxHeight) {

                ViewGroup.LayoutParams descriptionWebViewLayoutParams = this.descriptionWebView.getLayoutParams();
                if (descriptionWebViewLayoutParams != null) {
                    descriptionWebViewLayoutParams.height = maxHeight;
                    this.descriptionWebView.setLayoutParams(descriptionWebViewLayoutParams);
                }
            } else {
                // We set it to wrap_content in case the initial height was not correct so that it cancels it:
                this.showFullDescription();
            }
            // We adapt the layout to content:
            this.adaptLayoutToContent();
        }
    }

    /**
     * When the event has no photo, the background logo is enlarged so that the content fills the scroll view.
     */
    private void adaptLayoutToContent() {

        // Only an event with an empty photo string gets the logo adjustment; the post lets
        // measured sizes settle first.
        if (this.event.getPhoto().length() == 0) {
            // We use a post so that the measured sizes are up to date:
            this.pointOfInterestScrollView.post(new Runnable() {
                @Override
                public void run() {
                    // We calculate if the content is shorter than the scroll view:
                    ImageView logoImageView = (ImageView) EventFragment.this.mainLayout.findViewById(R.id.imageViewBackgroundLogo);

                    // When the content is shorter than the scroll view, the logo grows by the gap;
                    // a 1600 px scroll view with 1200 px of content adds 400 px to the logo
                    // height.
                    if (EventFragment.this.contentLayout.getMeasuredHeight() < EventFragment.this.pointOfInterestScrollView.getMeasuredHeight()) {
                        ViewGroup.LayoutParams logoImageViewLayoutParams = logoImageView.getLayoutParams();

                        if (logoImageViewLayoutParams != null) {
                            logoImageViewLayoutParams.height += EventFragment.this.pointOfInterestScrollView.getMeasuredHeight() - EventFragment.this.contentLayout.getMeasuredHeight();
                            logoImageView.setLayoutParams(logoImageViewLayoutParams);
                        }
                    }
                }
            });
        }
    }

    /**
     * Add an specific icon and the title to specified layout
     *
     * @param layout
     * @param layoutInflater
     * @param icon
     * @param title
     * @param action
     * @param data
     */
    protected void addLinkView(LinearLayout layout, LayoutInflater layoutInflater, String icon, String title, final String action, final String data) {

        // Each link row uses the same row layout; the icon string chooses the click behaviour and
        // the drawable.
        RelativeLayout layoutLink = (RelativeLayout) layoutInflater.inflate(R.layout.row_list_point_of_interest, layout, false);

        if (layoutLink != null) {

            // If link is for an address, click get route in map:
            if (icon.equals("address")) {
                // The address row builds its route when clicked, from the current location to the
                // point of interest, and asks for confirmation first.
                layoutLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Location location = ((ContentActivity)EventFragment.this.getActivity()).getCurrentLocation();

                        // Without a current location the activity's location request dialog is
                        // shown, so the host activity must be a ContentActivity.
                        if (location == null) {
                            ((ContentActivity)EventFragment.this.getActivity()).showRequestLocationDialog();
                        }
                        else {
                            // The point of interest is looked up again at click time; if it is
                            // gone, nothing happens.
                            PointOfInterest pointOfInterest = CityContentManager.getPointOfInterestById(EventFragment.this.event.getPointOfInterestId(), EventFragment.this.getActivity());

                            if (pointOfInterest != null) {

                                // Coordinates are joined as latitude,longitude for the start and
                                // destination parameters of the route URL.
                                final String sAddr = location.getLatitude() + "," + location.getLongitude();
                                final String dAddr = pointOfInterest.getLatitude() + "," + pointOfInterest.getLongitude();
                                final String data = "http://maps.google.com/maps?saddr=" + sAddr + "&daddr=" + dAddr;

                                AlertDialog.Builder builder = new AlertDialog.Builder(EventFragment.this.getActivity());
                                builder.setMessage(EventFragment.this.getResources().getString(R.string.ask_show_route));
                                builder.setNegativeButton(EventFragment.this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                                builder.setPositiveButton(EventFragment.this.getResources().getString(R.string.go_ahead), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();

                                        // Uses the action passed to addLinkView with the route URL
                                        // built here, which shadows the data parameter.
                                        Intent intent = new Intent(action, Uri.parse(data));

                                        // Start activity:
                                        EventFragment.this.startActivity(intent);
                                    }
                                });

                                builder.show();
                            }
                        }
                    }
                });
            }
            // If link is to call, launch phone intent:
            else if (icon.equals("phone")) {
                // The phone, email and default rows all start an intent from the given action and
                // data.
                layoutLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(action, Uri.parse(data));

                        // Start activity
                        EventFragment.this.startActivity(intent);
                    }
                });
            }
            // If link is for an email, open mail application:
            else if (icon.equals("email")) {
                layoutLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(action, Uri.parse(data));

                        // Start activity
                        EventFragment.this.startActivity(intent);
                    }
                });
            }
            // For default action:
            else if (action.length() > 0) {
                // With an empty action and an icon other than address, phone or email, the row
                // gets no click listener.
                layoutLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(action, Uri.parse(data));

                        // Start activity
                        EventFragment.this.startActivity(intent);
                    }
                });
            }

            ImageView imageIcon = (ImageView) layoutLink.findViewById(R.id.imageViewIconRow);
            TextView textTitle = (TextView) layoutLink.findViewById(R.id.textViewTitleLink);

            // The drawable is resolved by name, so icon "email" looks up icon_email; each icon
            // string passed must match a drawable name.
            int iconId = this.getResources().getIdentifier("icon_" + icon, "drawable", this.getActivity().getPackageName());
            Drawable iconImage = this.getResources().getDrawable(iconId);

            imageIcon.setImageDrawable(iconImage);

            textTitle.setTypeface(Typeface.createFromAsset(this.getActivity().getAssets(), "fonts/HelveticaNeueLTStd-Cn.otf"));
            textTitle.setText(title);

            layout.addView(layoutLink);
        }
    }

    public int getViewPagerHeight() {
        // Always 0 here; the pager dots are hidden in onCreateView.
        return 0;
    }

    public void scrollListUp() {
        // Needs onCreateView to have run, since the scroll view is set there.
        this.pointOfInterestScrollView.smoothScrollTo(0, 0);
    }

    /**
     * Store the action of visiting this event
     */
    private void storeVisitAction() {
        try {
            JSONArray jsonArray = new JSONArray();
            JSONObject jsonObject = new JSONObject();

            // The user id comes from the app's private preferences and defaults to 0 when unset.
            int userId = this.getActivity().getSharedPreferences(this.getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE).getInt("userId", 0);

            // The host activity must be a ContentActivity; any exception while building or storing
            // the record is printed and the visit is not stored.
            Location currentLocation = ((ContentActivity) this.getActivity()).getCurrentLocation();
            String date = ActionSender.DATE_FORMAT.format(Calendar.getInstance().getTime());

            jsonObject.put("latitude", currentLocation.getLatitude());
            jsonObject.put("longitude", currentLocation.getLongitude());
            jsonObject.put("date_add", date);
            // The record has type 10 and a details object whose keys are the numeric strings used
            // below.
            jsonObject.put("type", 10);

            JSONObject details = new JSONObject();
            // Key "25" is left out when the position is -1.
            if (this.positionInList != -1) {
                details.put("25", String.valueOf(this.positionInList));
            }
            // Key "26" carries the visit length in seconds computed in finishVisitTime, "27" the
            // event id and "28" the category id.
            details.put("26", String.valueOf(this.visitTime));
            details.put("27", String.valueOf(this.event.getId()));
            details.put("28", this.event.getCategoryId());
            jsonObject.put("details", details);

            // One record is wrapped in an array and sent as a JSON string with the user id.
            jsonArray.put(jsonObject);

            ActionSender actionSender = new ActionSender(this.getActivity());
            actionSender.storeAction(userId, jsonArray.toString());
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Task that loads the photo url, gets the bitmap and sets the bitmap to the ImageView
     */
    public class PhotoLoaderTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            // Download and decoding run off the UI thread; an empty or malformed photo URL or a
            // failed download is printed and the placeholder stays.
            try {
                // Download photo and create bitmap:
                URL url = new URL(EventFragment.this.event.getPhoto());
                final Bitmap photo = BitmapFactory.decodeStream(url.openConnection().getInputStream());

                // A null bitmap means the stream could not be decoded, so the placeholder is kept.
                if (photo != null) {

                    // Then set photo to ImageView on UI thread:
                    EventFragment.this.getActivity().runOnUiThread(new Runnable() {
                        // View changes must run on the UI thread; the scale type changes from
                        // FIT_XY to CENTER_CROP so the photo fills the fixed height without
                        // stretching.
                        @Override
                        public void run() {
                            try {
                                EventFragment.this.photoImageView.setImageBitmap(photo);
                                EventFragment.this.photoImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }
    }
}
