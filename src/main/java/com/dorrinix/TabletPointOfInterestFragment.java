/*
 * Shows one point of interest in a tablet pane: onCreate loads the place and its image names from
 * the arguments, onCreateView inflates the layout and calls setPointOfInterestData to fill it, and
 * then sizes the image pager from the screen width. A nested FragmentStatePagerAdapter shows one
 * gallery page per image name and moves a row of dots as pages change. Contact, website and social
 * rows, favorite, share, booking and promo controls each launch an intent or update stored
 * favorites. Phone, mail and visit events are stored as JSON through ActionSender, and a visit is
 * timed from startVisitTime to finishVisitTime.
 */
package com.dorrinix;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.ScaleAnimation;
import android.webkit.WebSettings;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrinix.booking.BookingActivity;
import com.dorrinix.data.Category;
import com.dorrinix.data.PointOfInterest;
import com.dorrinix.database.CityContentManager;
import com.dorrinix.util.ActionSender;
import com.dorrinix.util.views.BrotheredScrollView;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class TabletPointOfInterestFragment extends Fragment {
	
	private RelativeLayout mainLayout;
	private ViewPager viewPager;
	private LinearLayout dotsLayout;
	private PointOfInterest pointOfInterest;
	private ArrayList<String> imagesNames;
	/**
	 * Holds the start time in milliseconds while a visit runs, is overwritten with the visit's
	 * length in seconds inside finishVisitTime, and is reset to 0, which means no visit is
	 * running.
	 */
	private long visitTime;
	/**
	 * -1 when the argument is absent; sendVisitAction then leaves this value out of the recorded
	 * details.
	 */
	private int positionInSearchList;
	/**
	 * -1 when the argument is absent; sendVisitAction then leaves this value out of the recorded
	 * details.
	 */
	private int visitedCategoryId;
	/**
	 * Set only when the place has promo text; animatePromoButton relies on it being set first.
	 */
	private ImageButton promoButton;
	
	public TabletPointOfInterestFragment() {
		
	}
	
	/**
	 * Stores all three values as arguments so a fragment rebuilt by the framework can read them
	 * back in onCreate.
	 */
	public static TabletPointOfInterestFragment newInstance(String pointOfInterestId, int positionInSearchList, int visitedCategoryId) {
		TabletPointOfInterestFragment tabletPointOfInterestFragment = new TabletPointOfInterestFragment();
		
		Bundle arguments = new Bundle(3);
		arguments.putString("pointOfInterestId", pointOfInterestId);
		arguments.putInt("positionInSearchList", positionInSearchList);
		arguments.putInt("visitedCategoryId", visitedCategoryId);
		
		tabletPointOfInterestFragment.setArguments(arguments);
		
		return tabletPointOfInterestFragment;
	}
	
	public PointOfInterest getPointOfInterest() {
		return pointOfInterest;
	}
	
	public void startVisitTime() {
		// A visit already running keeps its first start time, so repeated calls do not restart the
		// clock.
		if (visitTime == 0) {
			visitTime = Calendar.getInstance().getTimeInMillis();
		}
	}
	
	public void finishVisitTime() {
		if (visitTime > 0) {
			// Rounds up to whole seconds, e.g. 90,400 ms becomes 90.4 and then 91 seconds.
			visitTime = (long) Math.ceil((Calendar.getInstance().getTimeInMillis() - visitTime) / 1000.0f);
			if (visitTime <= 1200) {
				sendVisitAction(); // visit must not have taken longer than 20 minutes (1200 seconds)
			}
			// Resetting to 0 lets the next startVisitTime begin a new visit and makes a second
			// finish call do nothing.
			visitTime = 0;
		}
	}
	
	public void setPointOfInterest(String pointOfInterestId) {
		// Assumes the fragment was given arguments, as newInstance does; the new id is written
		// back so a rebuilt fragment loads this place.
		Bundle arguments = getArguments();
		arguments.putString("pointOfInterestId", pointOfInterestId);
		
		// Only the place and image list are reloaded here; the views change only when
		// setPointOfInterestData runs again.
		pointOfInterest = CityContentManager.getPointOfInterestById(pointOfInterestId, getActivity());
		imagesNames = CityContentManager.getImagesByPointOfInterestId(pointOfInterestId, getActivity());
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Stays empty when there are no arguments, and that empty id is what gets looked up.
		String pointOfInterestId = "";
		Bundle arguments = getArguments();
		if (arguments != null) {
			pointOfInterestId = arguments.getString("pointOfInterestId");
			positionInSearchList = arguments.getInt("positionInSearchList", -1);
			visitedCategoryId = arguments.getInt("visitedCategoryId", -1);
		}
		
		pointOfInterest = CityContentManager.getPointOfInterestById(pointOfInterestId, getActivity());
		imagesNames = CityContentManager.getImagesByPointOfInterestId(pointOfInterestId, getActivity());
	}

	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		mainLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_point_of_interest, container, false);
		
		if (mainLayout != null) {
			viewPager = (ViewPager) mainLayout.findViewById(R.id.viewPager);
			dotsLayout = (LinearLayout) mainLayout.findViewById(R.id.linearLayoutDots);
			
			ImageButton imageButtonClose = (ImageButton) mainLayout.findViewById(R.id.imageButtonClose);
			imageButtonClose.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// A page of home's search screen closes onto that screen's marker
					if (getParentFragment() instanceof TabletSearchFragment) {
						((TabletSearchFragment) getParentFragment()).clickPointOfInterestMapMarker(pointOfInterest.getId());
					}
					else {
						// Outside the search screen the hosting activity must be a MainActivity
						// whose navigationFragment is a TabletNavigationFragment.
						TabletNavigationFragment tabletNavigationFragment = (TabletNavigationFragment) ((MainActivity) getActivity()).navigationFragment;
						tabletNavigationFragment.clickPointOfInterestMapMarker(pointOfInterest.getId());
					}
					
					// Runs after the marker call so that screen is updated first; this also
					// records the visit if one was running.
					finishVisitTime();
				}
			});
			
			// Must run before the margin step below, because it decides whether the schedule view
			// is GONE, and that picks the view whose margin grows.
			setPointOfInterestData();
			
			float length;
			// The pager width is half the screen minus a fixed inset: 66dp on "large" screens and
			// 75dp otherwise.
			if (getResources().getString(R.string.screen_size).equals("large")) {
				length = (getResources().getDisplayMetrics().widthPixels / 2) - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 66, getResources().getDisplayMetrics());
			}
			else {
				length = (getResources().getDisplayMetrics().widthPixels / 2) - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, getResources().getDisplayMetrics());
			}
			
			// Keeps the photo's aspect ratio from the two dimens; e.g. a 1280 px wide screen at
			// density 1 gives 640 - 66 = 574 px, and a height-to-width ratio of 2:3 makes the
			// height 382 px.
			int imageHeight = (int) (length * getResources().getDimension(R.dimen.event_photo_height) / getResources().getDimension(R.dimen.event_photo_width));
			
			android.view.ViewGroup.LayoutParams viewPagerLayoutParams = viewPager.getLayoutParams();
			if (viewPagerLayoutParams != null) {
				if (getResources().getString(R.string.screen_size).equals("large")) {
					View viewToIncreaseMargin;
					if (mainLayout.findViewById(R.id.textViewSchedule).getVisibility() == View.GONE) {
						viewToIncreaseMargin = mainLayout.findViewById(R.id.webViewDescription);
					}
					else {
						viewToIncreaseMargin = mainLayout.findViewById(R.id.textViewSchedule);
					}
					RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) viewToIncreaseMargin.getLayoutParams();
					if (relativeLayoutParams != null) {
						// On large screens the first view below the pager moves down by exactly as
						// much as the pager grows beyond its layout height, so the two do not
						// overlap.
						relativeLayoutParams.topMargin += imageHeight - viewPagerLayoutParams.height;
						viewToIncreaseMargin.setLayoutParams(relativeLayoutParams);
					}
				}
				
				// Updates the params object in place, and the new height takes effect when the
				// view is laid out.
				viewPagerLayoutParams.height = imageHeight;
			}
			
			if (getResources().getString(R.string.screen_size).equals("large")) {
				BrotheredScrollView scrollViewLeft = (BrotheredScrollView) mainLayout.findViewById(R.id.scrollViewLeft);
				BrotheredScrollView scrollViewRight = (BrotheredScrollView) mainLayout.findViewById(R.id.scrollViewRight);
				// Pairs the two column scroll views with each other in both directions.
				scrollViewLeft.setBrotherScrollView(scrollViewRight);
		    	scrollViewRight.setBrotherScrollView(scrollViewLeft);
			}
		}
		
		return mainLayout;
	}
	
	private void fillDotsLayout() {
		// Clears earlier dots so calling this again does not stack a second set.
		dotsLayout.removeAllViews();
		
		// A single image gets no dots at all.
		if (imagesNames.size() > 1) {
			while (dotsLayout.getChildCount() < imagesNames.size()) {
				View dotLayout = getLayoutInflater(null).inflate(R.layout.layout_pager_dot, dotsLayout, false);
				if (dotLayout != null) {
					dotsLayout.addView(dotLayout);
				}
			}
			
			// Starts on the first dot, matching the pager's first page.
			setDotVisible(0);
		}
	}
	
	private void setDotVisible(int position) {
		// Exactly one dot has its inner image visible; the others use INVISIBLE, so the row keeps
		// its width.
		for (int i = 0; i < dotsLayout.getChildCount(); i++) {
			View childView = dotsLayout.getChildAt(i);
			if (childView != null) {
				if (i == position) {
					childView.findViewById(R.id.imageViewInnerDot).setVisibility(View.VISIBLE);
				}
				else {
					childView.findViewById(R.id.imageViewInnerDot).setVisibility(View.INVISIBLE);
				}
			}
		}
	}
	
	@SuppressWarnings("deprecation")
	public void setPointOfInterestData() {
		Typeface titleTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/FjallaOne-Regular.ttf");
		Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/HelveticaNeueLTStd-Cn.otf");
		
		LinearLayout linearLayoutButtons = (LinearLayout) mainLayout.findViewById(R.id.linearLayoutButtons);
		ImageView imageViewLogo = (ImageView) mainLayout.findViewById(R.id.imageViewLogo);
		TextView textViewName = (TextView) mainLayout.findViewById(R.id.textViewName);
		TextView textViewCategoryName = (TextView) mainLayout.findViewById(R.id.textViewCategoryName);
		ImageButton imageButtonFavorite = (ImageButton) mainLayout.findViewById(R.id.imageButtonFavorite);
		ImageButton imageButtonShare = (ImageButton) mainLayout.findViewById(R.id.imageButtonShare);
		final TextView textViewDistance = (TextView) mainLayout.findViewById(R.id.textViewDistance);
		final LinearLayout linearLayoutPriceRate = (LinearLayout) mainLayout.findViewById(R.id.linearLayoutPriceRate);
		WebView webViewDescription = (WebView) mainLayout.findViewById(R.id.webViewDescription);
		final TextView textViewSchedule = (TextView) mainLayout.findViewById(R.id.textViewSchedule);
		RelativeLayout relativeLayoutBooking = (RelativeLayout) mainLayout.findViewById(R.id.relativeLayoutBooking);
		TextView textViewBooking = (TextView) mainLayout.findViewById(R.id.textViewBooking);
		
		// An empty image list gets one "noPhoto" entry so the pager always has at least one page.
		if (imagesNames.size() == 0) {
			imagesNames.add("noPhoto");
		}
		// The adapter attaches itself to the pager in its constructor, so it needs no variable of
		// its own here.
		new PagerAdapter(viewPager).notifyDataSetChanged();
		
		fillDotsLayout();
		
		// Fill name
		textViewName.setTypeface(titleTypeface);
		textViewName.setText(pointOfInterest.getName().toUpperCase());
		// Line count is only known after layout, so the check runs in a posted Runnable after the
		// text is measured.
		textViewName.post(new Runnable() {
			@Override
			public void run() {
				TextView textViewName = (TextView) mainLayout.findViewById(R.id.textViewName);
				if (textViewName.getLineCount() > 1) {
					RelativeLayout.LayoutParams rightRelativeLayoutParams = (RelativeLayout.LayoutParams) textViewName.getLayoutParams();
					if (rightRelativeLayoutParams != null) {
						// A name that wraps past one line gets a 60dp right margin.
						rightRelativeLayoutParams.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
						textViewName.setLayoutParams(rightRelativeLayoutParams);
					}
				}
			}
		});
		
		// Fill category's name
		textViewCategoryName.setTypeface(typeface);
		// The category id is turned into a string key for the lookup.
		textViewCategoryName.setText(CityContentManager.getCategoryNameById("" + pointOfInterest.getCategoryId(), getActivity()));
		
		// Fill distance
		double distance = ((ContentActivity) getActivity()).calculateDistanceToCurrentLocation(pointOfInterest.getLatitude(), pointOfInterest.getLongitude());
		String distanceUnit = "";
		String preferencesName = getResources().getString(R.string.app_preferences);
		SharedPreferences preferences = getActivity().getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
		// Any stored value other than "miles", including a missing one, shows kilometres.
		distanceUnit = preferences.getString("distanceUnit", "km");
		if (distanceUnit.equals("miles")) {
			distance = distance / 1.609;
			distanceUnit = getResources().getString(R.string.miles);
		}
		else {
			distanceUnit = getResources().getString(R.string.kilometers);
		}
		String distanceString = "";
		
		// Handle click on Favorite button
		ArrayList<String> favoritesPointsOfInterestIds = CityContentManager.getFavoritesPointsOfInterestIds(getActivity());
		// Favorite ids are stored as strings, so the numeric id is converted before the lookup;
		// the star's selected state mirrors whether it is found.
		if (favoritesPointsOfInterestIds.contains("" + pointOfInterest.getId())) {
			imageButtonFavorite.setSelected(true);
		}
		else {
			imageButtonFavorite.setSelected(false);
		}
		imageButtonFavorite.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.isSelected()) {
					v.setSelected(false);
					CityContentManager.deleteFavorite("" + pointOfInterest.getId(), getActivity());
					
					// On home's search screen no other screen shows the place, and the star is turned above
					// (the search screen's removeFavorite would turn it back)
					if (!(getParentFragment() instanceof TabletSearchFragment)) {
						TabletNavigationFragment tabletNavigationFragment = (TabletNavigationFragment) ((MainActivity) getActivity()).navigationFragment;
						tabletNavigationFragment.removeFavorite(pointOfInterest.getId());
					}
				}
				else {
					v.setSelected(true);
					CityContentManager.insertFavorite("" + pointOfInterest.getId(), getActivity());
				}
			}
		});
		
		// Handle click on Share button
		imageButtonShare.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sharePointOfInterest();
			}
		});
		
		// Picks the format by size: 1000 or more shows nothing, 100 to 999.99 shows whole units
		// (161 km set to miles is 100.06, shown as "100" and the unit), and anything smaller shows
		// two decimals.
		if (distance >= 1000) {
			distanceString = "";
		}
		else if (distance >= 100) {
			distanceString = "" + (int) distance;
			distanceString += " " + distanceUnit;
		}
		else {
			distanceString = String.format("%.2f", distance);
			distanceString += " " + distanceUnit;
		}
		
		if (distanceString.equals("")) {
			android.view.ViewGroup.LayoutParams layoutParams = textViewDistance.getLayoutParams();
			if (layoutParams != null) {
				// With no distance the text view keeps a fixed 14dp height instead of being
				// filled.
				layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getResources().getDisplayMetrics());
			}
		}
		else {
			textViewDistance.setTypeface(titleTypeface);
			textViewDistance.setText(distanceString);
		}
		
		// Fill price rate
		if (pointOfInterest.getPrices().length() != 0) {
			try {
				// Prices must be a plain integer; anything else throws, is logged by the catch,
				// and no icons are added.
				int priceRate = Integer.valueOf(pointOfInterest.getPrices());
				ImageView imageView;
				
				int leftPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
				
				// Adds one "on" icon per price level, then pads with "off" icons up to 4; e.g. "2"
				// gives two on and two off, while 5 gives five on and no padding.
				for (int i = 0; i < priceRate; i++) {
					imageView = new ImageView(getActivity());
					imageView.setPadding(leftPadding, 0, 0, 0);
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.icon_euro_on));
					linearLayoutPriceRate.addView(imageView);
				}
				if (priceRate > 0) {
					while (linearLayoutPriceRate.getChildCount() < 4) {
						imageView = new ImageView(getActivity());
						imageView.setPadding(leftPadding, 0, 0, 0);
						imageView.setImageDrawable(getResources().getDrawable(R.drawable.icon_euro_off));
						linearLayoutPriceRate.addView(imageView);
					}
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		// With no price icons the distance text gets an 8dp top padding instead.
		if (linearLayoutPriceRate.getChildCount() == 0) {
			int topPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
			textViewDistance.setPadding(0, topPadding, 0, 0);
		}
		
		// Fill schedule
		if (pointOfInterest.getSchedule().equals("")) {
			textViewSchedule.setVisibility(View.GONE);
			
			if (getResources().getString(R.string.screen_size).equals("large")) {
				RelativeLayout.LayoutParams scheduleLayoutParams = (RelativeLayout.LayoutParams) textViewSchedule.getLayoutParams();
				RelativeLayout.LayoutParams descriptionLayoutParams = (RelativeLayout.LayoutParams) webViewDescription.getLayoutParams();
				if (descriptionLayoutParams != null && scheduleLayoutParams != null) {
					// On large screens the description takes over the hidden schedule's top
					// margin, so the gap above it stays the same.
					descriptionLayoutParams.topMargin += scheduleLayoutParams.topMargin;
				}
			}
		}
		else {
			textViewSchedule.setTypeface(typeface);
			textViewSchedule.setText(pointOfInterest.getSchedule());
		}
		
		// Booking
		if (pointOfInterest.isBookable()) {
			// Only bookable places get a working booking row; all others have it hidden.
			relativeLayoutBooking.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					((MainActivity) getActivity()).setCheckNearbyCities(false);
					
					Intent intent = new Intent(getActivity(), BookingActivity.class);
					intent.putExtra("pointOfInterestId", pointOfInterest.getId());
					// Starts through the activity with request code 1, so the result goes to the
					// activity and not to this fragment.
					getActivity().startActivityForResult(intent, 1);
				}
			});
			textViewBooking.setTypeface(titleTypeface);
		}
		else {
			relativeLayoutBooking.setVisibility(View.GONE);
		}
		
		// Fill description
		webViewDescription.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webViewDescription.getSettings().setRenderPriority(RenderPriority.HIGH);
		String headerHtml = "<link rel=\"stylesheet\" type=\"text/css\" href=\"style.css\" />";
		String htmlData = headerHtml + pointOfInterest.getDescription() + "<br><br><br>";
		// The asset base URL lets the relative "style.css" link load from the app's assets; the
		// trailing breaks add space below the text.
		webViewDescription.loadDataWithBaseURL("file:///android_asset/", htmlData, "text/html", "UTF-8", "");
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			webViewDescription.setBackgroundColor(getResources().getColor(R.color.background_point_of_interest));
		}
		else {
			// On Jelly Bean and later the background is black with alpha 1 out of 255, which is
			// almost fully transparent.
			webViewDescription.setBackgroundColor(Color.argb(1, 0, 0, 0));
		}
		
		// A row is added only for non-empty fields, in this fixed order, so the first and last
		// rows depend on which fields are set.
		if (!pointOfInterest.getAddress().equals("")) {
			String intentAction = Intent.ACTION_VIEW;
			// Empty on purpose: the address row builds its own route URI from the current location
			// when tapped.
			String intentUri = "";
			addLinkView(linearLayoutButtons, "address", pointOfInterest.getAddress(), intentAction, intentUri);
		}
		if (!pointOfInterest.getPhone().equals("")) {
			String intentAction = Intent.ACTION_DIAL;
			String intentUri = "tel:" + pointOfInterest.getPhone();
			addLinkView(linearLayoutButtons, "phone", pointOfInterest.getPhone(), intentAction, intentUri);
		}
		if (!pointOfInterest.getEmail().equals("")) {
			String intentAction = Intent.ACTION_VIEW;
			String intentUri = "mailto:?to=" + pointOfInterest.getEmail();
			addLinkView(linearLayoutButtons, "email", pointOfInterest.getEmail(), intentAction, intentUri);
		}
		if (!pointOfInterest.getWebsite().equals("")) {
			String intentAction = Intent.ACTION_VIEW;
			String intentUri = "http://" + pointOfInterest.getWebsite();
			addLinkView(linearLayoutButtons, "website", getResources().getString(R.string.visit_website), intentAction, intentUri);
		}
		if (!pointOfInterest.getFacebook().equals("")) {
			String intentAction = Intent.ACTION_VIEW;
			String intentUri = "https://" + pointOfInterest.getFacebook();
			addLinkView(linearLayoutButtons, "facebook", getResources().getString(R.string.visit_facebook), intentAction, intentUri);
		}
		if (!pointOfInterest.getTwitter().equals("")) {
			String intentAction = Intent.ACTION_VIEW;
			String intentUri = "https://" + pointOfInterest.getTwitter();
			addLinkView(linearLayoutButtons, "twitter", getResources().getString(R.string.visit_twitter), intentAction, intentUri);
		}
		if (!pointOfInterest.getPromoText().equals("")) {
			promoButton = (ImageButton) mainLayout.findViewById(R.id.imageButtonPromo);
			promoButton.setVisibility(View.VISIBLE);
			promoButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), PromoActivity.class);
					intent.putExtra("pointOfInterestId", String.valueOf(pointOfInterest.getId()));
					startActivity(intent);
				}
			});
			
	        // The icon is a filled circle of 20dp radius; at density 2 that is 40 px, drawn on an
	        // 80 x 80 bitmap.
	        int radiusInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
	        
	        Bitmap iconGraphicBitmap = Bitmap.createBitmap(2 * radiusInPixels, 2 * radiusInPixels, Config.ARGB_8888);
	        Canvas canvas = new Canvas(iconGraphicBitmap);
	        Paint paint = new Paint();
	        paint.setColor(getResources().getColor(R.color.now_color));
	        paint.setStyle(Paint.Style.FILL_AND_STROKE);
	        paint.setAntiAlias(true);
	        canvas.drawCircle(radiusInPixels, radiusInPixels, radiusInPixels, paint);
	        
	        BitmapDrawable bitmapDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.promo_exclamation);
	        if (bitmapDrawable != null) {
	        	Bitmap iconBitmap = bitmapDrawable.getBitmap();
	        	// Centres the exclamation image on the circle; e.g. a 24 px image on the 80 px
	        	// bitmap is drawn at 40 - 12 = 28.
	        	int x = (iconGraphicBitmap.getWidth() / 2) - (iconBitmap.getWidth() / 2);
	        	int y = (iconGraphicBitmap.getHeight() / 2) - (iconBitmap.getHeight() / 2);
	        	canvas.drawBitmap(iconBitmap, x, y, new Paint());
	        }
			
	        promoButton.setImageBitmap(iconGraphicBitmap);
	        
	        animatePromoButton();
		}
		
		// A single row gets the "unique" background; with more rows the first gets "top" and the
		// last "bottom", and the middle rows keep their own background.
		if (linearLayoutButtons.getChildCount() == 1) {
			RelativeLayout relativeLayoutRow = (RelativeLayout) linearLayoutButtons.getChildAt(0);
			if (relativeLayoutRow != null) {
				relativeLayoutRow.setBackgroundDrawable(getResources().getDrawable(R.drawable.row_point_of_interest_unique_states));
			}
		}
		else if (linearLayoutButtons.getChildCount() > 1) {
			RelativeLayout relativeLayoutRow = (RelativeLayout) linearLayoutButtons.getChildAt(0);
			if (relativeLayoutRow != null) {
				relativeLayoutRow.setBackgroundDrawable(getResources().getDrawable(R.drawable.row_point_of_interest_top_states));
			}
			relativeLayoutRow = (RelativeLayout) linearLayoutButtons.getChildAt(linearLayoutButtons.getChildCount() - 1);
			if (relativeLayoutRow != null) {
				relativeLayoutRow.setBackgroundDrawable(getResources().getDrawable(R.drawable.row_point_of_interest_bottom_states));
			}
		}
		
		// Hide logo if it's smaller than 115dp
		int widthSpec = View.MeasureSpec.makeMeasureSpec(LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED);
		int heightSpec = View.MeasureSpec.makeMeasureSpec(LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED);
		imageViewLogo.measure(widthSpec, heightSpec);
		if (imageViewLogo.getMeasuredHeight() < TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 115, getResources().getDisplayMetrics())) {
			// INVISIBLE keeps the logo's space in the layout, so nearby views do not move.
			imageViewLogo.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Runs three scale steps around the button's centre, each started from the previous one's end:
	 * 1 to 1.2 in 100 ms, 1.2 to 1.4 in 100 ms after a 100 ms offset, then back to 1 over 1000 ms.
	 * The last step calls this method again, so the pulse repeats about every 1.3 seconds with no
	 * built-in stop.
	 */
	private void animatePromoButton() {
		ScaleAnimation scaleAnimation = new ScaleAnimation(1f, 1.2f, 1f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		scaleAnimation.setDuration(100);
		scaleAnimation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				ScaleAnimation scaleAnimation2 = new ScaleAnimation(1.2f, 1.4f, 1.2f, 1.4f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				scaleAnimation2.setStartOffset(100);
				scaleAnimation2.setDuration(100);
				scaleAnimation2.setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						
					}
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					@Override
					public void onAnimationEnd(Animation animation) {
						ScaleAnimation scaleAnimation3 = new ScaleAnimation(1.4f, 1f, 1.4f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
						scaleAnimation3.setDuration(1000);
						scaleAnimation3.setAnimationListener(new AnimationListener() {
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

						promoButton.startAnimation(scaleAnimation3);
					}
				});
				promoButton.startAnimation(scaleAnimation2);
			}
		});
		promoButton.startAnimation(scaleAnimation);
	}
	
	/**
	 * Inflates one row and wires its click according to iconName; the icon drawable is looked up
	 * by the name "icon_" + iconName, so each name passed in needs a matching drawable, or
	 * getIdentifier returns 0 and the drawable lookup fails.
	 */
	private void addLinkView(LinearLayout linearLayoutButtons, String iconName, String linkText, final String intentAction, final String intentUri) {
		RelativeLayout linkLayout = (RelativeLayout) getLayoutInflater(null).inflate(R.layout.row_list_point_of_interest, linearLayoutButtons, false);
		if (linkLayout != null) {
			if (iconName.equals("address")) {
				linkLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Location userCurrentLocation = ((ContentActivity) getActivity()).getCurrentLocation();
						
						// With no known location the user is asked for one instead, and no route
						// is offered.
						if (userCurrentLocation == null) {
							((ContentActivity) getActivity()).showRequestLocationDialog();
						}
						else {
							String source = userCurrentLocation.getLatitude() + "," + userCurrentLocation.getLongitude();
							
							String destination = pointOfInterest.getLatitude() + "," + pointOfInterest.getLongitude();
							
							// Builds a route from the user's coordinates to the place's
							// coordinates, each as "latitude,longitude".
							final String addressIntentUri = "http://maps.google.com/maps?saddr=" + source + "&daddr=" + destination;
							
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							
							builder.setMessage(getResources().getString(R.string.ask_show_route));
							builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {  
								public void onClick(DialogInterface dialog, int id) {  
									dialog.cancel();
								}  
							});
							// The route opens only after the user confirms, using the action
							// passed in, which for the address row is ACTION_VIEW.
							builder.setPositiveButton(getResources().getString(R.string.go_ahead), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {  
									dialog.cancel();
									
									Intent i = new Intent(intentAction, Uri.parse(addressIntentUri));
									startActivity(i);
								}
							});
							
							builder.show();
						}
					}
				});
			}
			else if (iconName.equals("phone")) {
				linkLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Records the action before dialling so it is stored even if no dialer
						// handles the intent.
						sendPhoneAction();
						
						Intent i = new Intent(intentAction, Uri.parse(intentUri));
						startActivity(i);
					}
				});
			}
			else if (iconName.equals("email")) {
				linkLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Records the action before the mail intent starts, in the same way as the
						// phone row.
						sendMailAction();
						
						Intent i = new Intent(intentAction, Uri.parse(intentUri));
						startActivity(i);
					}
				});
			}
			else if (intentAction.length() > 0) {
				linkLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(intentAction, Uri.parse(intentUri));
						startActivity(i);
					}
				});
			}
			
			ImageView imageViewIconRow = (ImageView) linkLayout.findViewById(R.id.imageViewIconRow);
			TextView textViewTitleLink = (TextView) linkLayout.findViewById(R.id.textViewTitleLink);
			
			Drawable icon = getResources().getDrawable(getResources().getIdentifier("icon_" + iconName, "drawable", getActivity().getPackageName()));
			imageViewIconRow.setImageDrawable(icon);
			
			textViewTitleLink.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/HelveticaNeueLTStd-Cn.otf"));
			
			textViewTitleLink.setText(linkText);
			
			linearLayoutButtons.addView(linkLayout);
		}
	}
	
	/**
	 * Serves as both the pager's adapter and its page listener, building one gallery page per
	 * entry in imagesNames.
	 */
	private class PagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {
	    
		private final ViewPager mViewPager;
	    
		public PagerAdapter(ViewPager pager) {
			// Uses this fragment's child fragment manager, so the gallery pages are nested under
			// it.
			super(getChildFragmentManager());
	        mViewPager = pager;
	        mViewPager.setAdapter(this);
	        mViewPager.setOnPageChangeListener(this);
	        // Keeps every other page in memory, e.g. 4 images give a limit of 3.
	        mViewPager.setOffscreenPageLimit(imagesNames.size() - 1);
		}
		
		@Override
		public int getCount() {
			return imagesNames.size();
		}

		@Override
		public Fragment getItem(int position) {
			// Page number and image name come from the same index, so the two stay matched.
			return GalleryImageFragment.newInstance("" + pointOfInterest.getId(), imagesNames.get(position), position, false);
		}
		
		@Override
		public int getItemPosition(Object object) {
			// Returning POSITION_NONE makes the pager drop and rebuild every
			// page on notifyDataSetChanged, which is how a new point of interest's images replace
			// the old ones.
			return POSITION_NONE;
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			
		}

		@Override
		public void onPageSelected(int position) {
			// Keeps the dot row in step with the page shown, including pages changed through
			// setViewPagerCurrentItem.
			setDotVisible(position);
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
			
		}
	}
	
	public void setViewPagerCurrentItem(int position) {
		// Scrolls smoothly to the page; onPageSelected then moves the dot.
		viewPager.setCurrentItem(position, true);
	}
	
	public void scrollUp() {
		// Large screens scroll both columns to the top; other screens scroll only the description.
		if (getResources().getString(R.string.screen_size).equals("large")) {
			mainLayout.findViewById(R.id.scrollViewLeft).scrollTo(0, 0);
			mainLayout.findViewById(R.id.scrollViewRight).scrollTo(0, 0);
		}
		else {
			mainLayout.findViewById(R.id.webViewDescription).scrollTo(0, 0);
		}
	}
	
	public void showPromo() {
		try {
			// Opens the same promo screen as the promo button; any exception is logged and nothing
			// is opened.
			Intent intent = new Intent(getActivity(), PromoActivity.class);
			intent.putExtra("pointOfInterestId", String.valueOf(pointOfInterest.getId()));
			
			startActivity(intent);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Stores one action of type 4 with the user's location, the current time and the place id, for
	 * the user id saved in preferences (0 if absent).
	 */
	private void sendPhoneAction() {
		try {
			JSONArray actionsJsonArray = new JSONArray();
			JSONObject actionJsonObject = new JSONObject();
			
			int userId = getActivity().getSharedPreferences(getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE).getInt("userId", 0);
			Location userCurrentLocation = ((ContentActivity) getActivity()).getCurrentLocation();
			String dateAdd = ActionSender.DATE_FORMAT.format(Calendar.getInstance().getTime());
			
			// With no current location this call throws, the catch logs it, and nothing is stored.
			actionJsonObject.put("latitude", userCurrentLocation.getLatitude());
			actionJsonObject.put("longitude", userCurrentLocation.getLongitude());
			actionJsonObject.put("date_add", dateAdd);
			actionJsonObject.put("type", 4);
			
			JSONObject detailsJsonObject = new JSONObject();
			detailsJsonObject.put("7", String.valueOf(pointOfInterest.getId()));
			
			actionJsonObject.put("details", detailsJsonObject);
			
			actionsJsonArray.put(actionJsonObject);
			
			ActionSender actionSender = new ActionSender(getActivity());
			actionSender.storeAction(userId, actionsJsonArray.toString());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same as sendPhoneAction but with type 5 and a different detail key for the place id.
	 */
	private void sendMailAction() {
		try {
			JSONArray actionsJsonArray = new JSONArray();
			JSONObject actionJsonObject = new JSONObject();
			
			int userId = getActivity().getSharedPreferences(getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE).getInt("userId", 0);
			Location userCurrentLocation = ((ContentActivity) getActivity()).getCurrentLocation();
			String dateAdd = ActionSender.DATE_FORMAT.format(Calendar.getInstance().getTime());
			
			actionJsonObject.put("latitude", userCurrentLocation.getLatitude());
			actionJsonObject.put("longitude", userCurrentLocation.getLongitude());
			actionJsonObject.put("date_add", dateAdd);
			actionJsonObject.put("type", 5);
			
			JSONObject detailsJsonObject = new JSONObject();
			detailsJsonObject.put("9", String.valueOf(pointOfInterest.getId()));
			
			actionJsonObject.put("details", detailsJsonObject);
			
			actionsJsonArray.put(actionJsonObject);
			
			ActionSender actionSender = new ActionSender(getActivity());
			actionSender.storeAction(userId, actionsJsonArray.toString());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Stores the finished visit as type 3; it must run inside finishVisitTime, while visitTime
	 * holds the length in seconds and has not yet been reset.
	 */
	private void sendVisitAction() {
		try {
			JSONArray actionsJsonArray = new JSONArray();
			JSONObject actionJsonObject = new JSONObject();
			
			int userId = getActivity().getSharedPreferences(getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE).getInt("userId", 0);
			Location userCurrentLocation = ((ContentActivity) getActivity()).getCurrentLocation();
			String dateAdd = ActionSender.DATE_FORMAT.format(Calendar.getInstance().getTime());
			
			actionJsonObject.put("latitude", userCurrentLocation.getLatitude());
			actionJsonObject.put("longitude", userCurrentLocation.getLongitude());
			actionJsonObject.put("date_add", dateAdd);
			actionJsonObject.put("type", 3);
			
			JSONObject detailsJsonObject = new JSONObject();
			// The search position and category are included only when they were given, so -1 never
			// appears in the details.
			if (positionInSearchList != -1) {
				detailsJsonObject.put("4", String.valueOf(positionInSearchList));
			}
			detailsJsonObject.put("5", String.valueOf(visitTime));
			detailsJsonObject.put("6", String.valueOf(pointOfInterest.getId()));
			if (visitedCategoryId != -1) {
				detailsJsonObject.put("12", String.valueOf(visitedCategoryId));
			}
			
			actionJsonObject.put("details", detailsJsonObject);
			
			actionsJsonArray.put(actionJsonObject);
			
			ActionSender actionSender = new ActionSender(getActivity());
			actionSender.storeAction(userId, actionsJsonArray.toString());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void sharePointOfInterest() {
		Category category = CityContentManager.getCategoryById(String.valueOf(pointOfInterest.getCategoryId()), getActivity());
		
		String shareBody = getResources().getString(R.string.share_body) + " \"" + getResources().getString(R.string.app_name) + "\":\n\"" + "http://" + getResources().getString(R.string.app_host) + "/l/" + category.getSlug() + "/" + pointOfInterest.getSlug() + "\"";
		
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
		// A chooser lets the user pick the sharing app, titled with the share_via string.
		startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_via)));
	}
	
	/**
	 * Flips only the star's look; the stored favorites are left unchanged.
	 */
	public void switchFavoriteButton() {
		ImageButton imageButtonFavorite = (ImageButton) mainLayout.findViewById(R.id.imageButtonFavorite);
		imageButtonFavorite.setSelected(!imageButtonFavorite.isSelected());
	}
	
}
