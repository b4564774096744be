/*
 * Builds the settings screen and runs it: three collapsible sections (languages, distance unit,
 * contact), a notifications toggle, and rows that check for content updates, open the store page
 * or start dial, mail and web intents. onCreateView inflates the layout and wires every control.
 * It reads the preferences file named by R.string.app_preferences to set the initial on/off
 * indicators. Each collapsible section is measured after its first layout pass, then set to height
 * 0. The animate methods later grow it back to that stored height or shrink it to 0. Public
 * setters let code outside the fragment update the notification indicator and the download row.
 */
package com.dorrinix;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorrinix.database.CityContentManager;
import com.dorrinix.util.HttpCallback;
import com.dorrinix.util.HttpRequester;
import com.dorrinix.util.LanguageManager;
import com.dorrinix.util.ResizeAnimation;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Fragment whose view state lives in the fields below; the three height fields feed the animate
 * methods, and mainLayout is the root that every later view lookup goes through.
 */
public class SettingsFragment extends Fragment {

	private ImageButton languagesButton;
	private ImageButton metricSystemButton;
	private ImageButton contactButton;

	private LinearLayout languagesLayout;
	private LinearLayout metricSystemLayout;
	private LinearLayout contactLayout;

	private ImageView languagesArrowImageView;
	private ImageView metricsArrowImageView;
	private ImageView contactArrowImageView;
	private ImageView notificationsImageView;

	/**
	 * Full expanded heights of the collapsible sections. Each is captured in a posted runnable
	 * before the section is collapsed, so it stays 0 until that runnable has run after the first
	 * layout pass.
	 */
	private int languagesLayoutHeight;
	private int metricsLayoutHeight;
	private int contactLayoutHeight;

	/**
	 * Root of the inflated layout; the animate methods cast it to ScrollView, so the layout's root
	 * element must be a ScrollView.
	 */
	private View mainLayout;

	public SettingsFragment() {
	}

	/**
	 * Factory returning a fresh fragment with no arguments; it is the same as calling the empty
	 * constructor.
	 */
	public static SettingsFragment newInstance() {
		return new SettingsFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		mainLayout = inflater.inflate(R.layout.fragment_settings, container, false);
		
		if (mainLayout != null) {
			languagesButton = (ImageButton) mainLayout.findViewById(R.id.imageButtonLanguages);
			TextView languagesTextView = (TextView) mainLayout.findViewById(R.id.textViewLanguages);
			languagesArrowImageView = (ImageView) mainLayout.findViewById(R.id.imageViewLanguagesArrow);
			
			languagesLayout = (LinearLayout) mainLayout.findViewById(R.id.linearLayoutLanguages);
			ImageButton notificationsButton = (ImageButton) mainLayout.findViewById(R.id.imageButtonNotifications);
			TextView notificationsTextView = (TextView) mainLayout.findViewById(R.id.textViewNotifications);
			notificationsImageView = (ImageView) mainLayout.findViewById(R.id.imageViewNotifications);
			
			metricSystemButton = (ImageButton) mainLayout.findViewById(R.id.imageButtonMetricSystem);
			TextView metricsTextView = (TextView) mainLayout.findViewById(R.id.textViewMetrics);
			metricsArrowImageView = (ImageView) mainLayout.findViewById(R.id.imageViewMetricsArrow);

			metricSystemLayout = (LinearLayout) mainLayout.findViewById(R.id.linearLayoutMetricSystem);
			ImageButton kmsImageButton = (ImageButton) mainLayout.findViewById(R.id.imageButtonKms);
			TextView kmsTextView = (TextView) mainLayout.findViewById(R.id.textViewKms);
			ImageView kmsImageView = (ImageView) mainLayout.findViewById(R.id.imageViewKms);
			ImageButton milesImageButton = (ImageButton) mainLayout.findViewById(R.id.imageButtonMiles);
			TextView milesTextView = (TextView) mainLayout.findViewById(R.id.textViewMiles);
			ImageView milesImageView = (ImageView) mainLayout.findViewById(R.id.imageViewMiles);
			
			ImageButton downloadButton = (ImageButton) mainLayout.findViewById(R.id.imageButtonDownload);
			TextView downloadTextView = (TextView) mainLayout.findViewById(R.id.textViewDownload);
			
			ImageButton rateButton = (ImageButton) mainLayout.findViewById(R.id.imageButtonRate);
			TextView rateTextView = (TextView) mainLayout.findViewById(R.id.textViewRate);
			
			contactButton = (ImageButton) mainLayout.findViewById(R.id.imageButtonContact);
			TextView contactTextView = (TextView) mainLayout.findViewById(R.id.textViewContact);
			contactArrowImageView = (ImageView) mainLayout.findViewById(R.id.imageViewContactArrow);

			contactLayout = (LinearLayout) mainLayout.findViewById(R.id.linearLayoutContact);
			ImageButton phoneButton = (ImageButton) mainLayout.findViewById(R.id.imageButtonPhone);
			TextView phoneTextView = (TextView) mainLayout.findViewById(R.id.textViewPhone);
			ImageButton mailButton = (ImageButton) mainLayout.findViewById(R.id.imageButtonMail);
			TextView mailTextView = (TextView) mainLayout.findViewById(R.id.textViewMail);
			ImageButton webButton = (ImageButton) mainLayout.findViewById(R.id.imageButtonWeb);
			TextView webTextView = (TextView) mainLayout.findViewById(R.id.textViewWeb);
			
			TextView versionTextView = (TextView) mainLayout.findViewById(R.id.textViewVersion);

			
			// The typeface is loaded once from the app assets and shared by every label set up
			// below, including each language row.
			Typeface fjallaTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/FjallaOne-Regular.ttf");

			languagesButton.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View view) {
					// The header button is disabled so a second tap cannot start a new resize
					// while one is running; onAnimationEnd in animateLanguagesLayout turns it back
					// on.
					view.setEnabled(false);
					animateLanguagesLayout();
				}
			});
			languagesTextView.setTypeface(fjallaTypeface);
			
			notificationsButton.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View view) {
					// Reads the current flag (default false) and passes its negation to the
					// activity's setNotificationsEnabled. The indicator image is not changed here;
					// setNotificationsImageViewEnabled exists for that.
					SharedPreferences settings = getActivity().getSharedPreferences(getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE);					
					((MainActivity) getActivity()).setNotificationsEnabled(!settings.getBoolean("notificationsActivated", false));	
				}
			});
			notificationsTextView.setTypeface(fjallaTypeface);
			
			SharedPreferences settings = getActivity().getSharedPreferences(getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE);
			
			// Only the "on" drawable is set, so when the flag is false or missing the indicator
			// keeps the drawable given in the layout.
			if(settings.getBoolean("notificationsActivated", false))
				notificationsImageView.setImageDrawable(getResources().getDrawable(R.drawable.button_settings_on));

			metricSystemButton.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View view) {
					view.setEnabled(false);
					animateMetricsLayout();
				}
			});
			metricsTextView.setTypeface(fjallaTypeface);			
			
			// post defers this until after layout, so getHeight returns the section's natural
			// height. Example: if it lays out at 240 px, metricsLayoutHeight becomes 240 and the
			// section is then collapsed to 0; a later expansion animates 0 to 240.
			metricSystemLayout.post(new Runnable() {

				@Override
				public void run() {
					metricsLayoutHeight = metricSystemLayout.getHeight();
					LayoutParams layoutParams = metricSystemLayout.getLayoutParams();
					if(layoutParams != null){
						layoutParams.height = 0;
						metricSystemLayout.setLayoutParams(layoutParams);
					}
				}
			});
			
			kmsImageButton.setOnClickListener(new OnClickListener(){
	
				@Override
				public void onClick(View v) {
					// The unit is written with commit, which saves synchronously before the
					// indicators swap. The two indicator views are looked up again through
					// mainLayout instead of reusing the locals from onCreateView.
					SharedPreferences settings = getActivity().getSharedPreferences(getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE);
					Editor editor = settings.edit();
					editor.putString("distanceUnit", "km");
					editor.commit();
					ImageView kmsImageView = (ImageView) mainLayout.findViewById(R.id.imageViewKms);
					ImageView milesImageView = (ImageView) mainLayout.findViewById(R.id.imageViewMiles);
					kmsImageView.setImageDrawable(getResources().getDrawable(R.drawable.button_settings_on));
					milesImageView.setImageDrawable(getResources().getDrawable(R.drawable.button_settings_off));
					
				}
			});
			
			kmsTextView.setTypeface(fjallaTypeface);
			
			milesImageButton.setOnClickListener(new OnClickListener(){
				
				@Override
				public void onClick(View v) {
					SharedPreferences settings = getActivity().getSharedPreferences(getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE);
					Editor editor = settings.edit();
					editor.putString("distanceUnit", "miles");
					editor.commit();
					ImageView kmsImageView = (ImageView) mainLayout.findViewById(R.id.imageViewKms);
					ImageView milesImageView = (ImageView) mainLayout.findViewById(R.id.imageViewMiles);
					kmsImageView.setImageDrawable(getResources().getDrawable(R.drawable.button_settings_off));
					milesImageView.setImageDrawable(getResources().getDrawable(R.drawable.button_settings_on));
					
				}
			});

			milesTextView.setTypeface(fjallaTypeface);
			
			// A missing key defaults to "km", so a fresh install shows kilometres selected; any
			// stored value other than "km" selects miles.
			if(settings.getString("distanceUnit", "km").equals("km"))
				kmsImageView.setImageDrawable(getResources().getDrawable(R.drawable.button_settings_on));
			else	
				milesImageView.setImageDrawable(getResources().getDrawable(R.drawable.button_settings_on));
		
			downloadButton.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					// The button stays disabled after this tap until setDownloadButtonEnabled is
					// called.
					v.setEnabled(false);
					
					String appHost = getResources().getString(R.string.app_host);
					// The update URL is app_host plus a screen prefix, a density folder and the
					// local content version. Example: a "normal" screen at density 2.0 with
					// version 5 yields ".../getUpdate/android/sp_xhdpi/5".
					String url = "http://" + appHost + "/api/content/getUpdate/android/";
					float density = getResources().getDisplayMetrics().density;
					// Any screen_size value other than "normal" takes the "t7_" prefix.
					if(getResources().getString(R.string.screen_size).equals("normal"))
						url += "sp_";
					else
						url += "t7_";
					
					// Density buckets: below 1.5 is mdpi, 1.5 up to 2.0 is hdpi, 2.0 up to 3.0 is
					// xhdpi, and 3.0 or more is xxhdpi. Example: 1.0 gives mdpi and 3.0 gives
					// xxhdpi.
					if(density < 1.5f)
						url += "mdpi/";
					else if(density >= 1.5f && density < 2.0f)
						url += "hdpi/";
					else if(density >= 2.0f && density < 3.0f)
						url += "xhdpi/";
					else
						url += "xxhdpi/";
					

					SharedPreferences settings = getActivity().getSharedPreferences(getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE);
					// The version is 0 when nothing has been stored yet, so the URL then ends in
					// "/0".
					url += settings.getInt("localContentVersion", 0);
					
					List<NameValuePair> params = new ArrayList<NameValuePair>();

					HttpRequester requester = new HttpRequester();
					// The request carries an empty parameter list and hands HttpRequester the
					// hosting activity together with the HttpCallback.VERSION_CHECK constant.
					requester.makeHttpRequest(0, url, params, (MainActivity) getActivity(), HttpCallback.VERSION_CHECK, 0);
				
				}
			});
			
			downloadTextView.setTypeface(fjallaTypeface);
			
			// The download row has three cases. With local version 0, the row shows the layout's
			// default text. When local is above 0 and equals the server version, the row is
			// hidden. Otherwise it reads "update"; for example, local 3 and server 4 shows the
			// update text.
			int localContentVersion = settings.getInt("localContentVersion", 0);
			int serverContentVersion = settings.getInt("serverContentVersion", 0);
			if(localContentVersion > 0){
				if(serverContentVersion == localContentVersion)
					mainLayout.findViewById(R.id.relativeLayoutDownload).setVisibility(View.GONE);
				else{
					downloadTextView.setText(getResources().getString(R.string.update_content));
				}
			}
			
			rateButton.setOnClickListener(new OnClickListener(){
				
				@Override
				public void onClick(View v) {
					// The store details link uses R.string.content_uri as the app id and is opened
					// with a plain ACTION_VIEW intent.
					String appLink = "https://play.google.com/store/apps/details?id=" + 
							     getResources().getString(R.string.content_uri);		
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appLink));
					startActivity(intent);
					
				}
			});
			
			rateTextView.setTypeface(fjallaTypeface);
			
			contactButton.setOnClickListener(new OnClickListener(){
			
				@Override
				public void onClick(View view) {
					view.setEnabled(false);
					animateContactLayout();	
				}
			});
			contactTextView.setTypeface(fjallaTypeface);	
			
			// The contact section is measured and collapsed in the same way as the metric section,
			// so contactLayoutHeight holds its expanded height.
			contactLayout.post(new Runnable() {
				
				@Override
				public void run() {
					contactLayoutHeight = contactLayout.getHeight();
					LayoutParams layoutParams = contactLayout.getLayoutParams();
					if(layoutParams != null){
						layoutParams.height = 0;
						contactLayout.setLayoutParams(layoutParams);
					}
				}
			});
			
			phoneButton.setOnClickListener(new OnClickListener(){
							
				@Override
				public void onClick(View view) {
					// ACTION_DIAL opens the dialer with the number filled in; it does not place
					// the call.
					String phoneLink = "tel:" + getResources().getString(R.string.settings_phone);
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(phoneLink));
					startActivity(intent);
				}
			});
			phoneTextView.setTypeface(fjallaTypeface);
			
			mailButton.setOnClickListener(new OnClickListener(){
				
				@Override
				public void onClick(View view) {
					// The configured address is lowercased and passed as the "to" query of a
					// mailto URI.
					String mailLink = "mailto:?to=" + getResources().getString(R.string.settings_mail).toLowerCase();
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mailLink));
					startActivity(intent);
				}
			});
			mailTextView.setTypeface(fjallaTypeface);		
			
			webButton.setOnClickListener(new OnClickListener(){
				
				@Override
				public void onClick(View view) {
					String webLink = "http://" + getResources().getString(R.string.settings_web).toLowerCase() + "/contacto";
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webLink));
					startActivity(intent);
				}
			});
			webTextView.setTypeface(fjallaTypeface);
			
			// One row is built per language name. Rows are inflated against languagesLayout for
			// layout params, then added explicitly below, so each row's child index equals its
			// position in getLanguageNames.
			for(String languageName: CityContentManager.getLanguageNames(getActivity())){
				RelativeLayout languageRow = (RelativeLayout) getLayoutInflater(null).inflate(R.layout.button_language, languagesLayout, false);
				
				if(languageRow != null){
					ImageButton imageButton = (ImageButton) languageRow.findViewById(R.id.imageButton);
					TextView textView = (TextView) languageRow.findViewById(R.id.textView);
					ImageView imageView = (ImageView) languageRow.findViewById(R.id.imageView);
					
					imageButton.setOnClickListener(new OnClickListener(){
	
						@Override
						public void onClick(View view) {
							// The clicked button's parent row is located in languagesLayout, and
							// its index picks the code from getLanguageCodes. This depends on the
							// names and codes lists sharing one order and on languagesLayout
							// holding only these rows. Example: tapping the third row uses index 2
							// for both the code and the highlight.
							ArrayList<String> languageCodes = CityContentManager.getLanguageCodes(getActivity());
							View languageRow = (View) view.getParent();
							String languageCode = languageCodes.get(languagesLayout.indexOfChild(languageRow));
							selectLanguageButton(languagesLayout.indexOfChild(languageRow));
							// refreshTexts runs after changeLanguage, so the labels are re-read
							// from resources once the language change has been applied.
							LanguageManager.changeLanguage(languageCode, getActivity());
							refreshTexts();
							
							((MainActivity) getActivity()).navigationFragment.setLanguageChanged(true);
						}
					});
					textView.setTypeface(fjallaTypeface);
					textView.setText(languageName);
					
					// A missing selection defaults to "". A row is marked on only when its name
					// equals the name returned for the stored id.
					String selectedLanguageId =  settings.getString("selectedLanguageId", "");
					if(languageName.equals(CityContentManager.getLanguageNameById(selectedLanguageId, getActivity())))
						imageView.setImageDrawable(getResources().getDrawable(R.drawable.button_settings_on));
					
					languagesLayout.addView(languageRow);
				}
			}
			
			
			versionTextView.setTypeface(fjallaTypeface);
			// The version label joins the app version name with the local content version.
			// Example: "1.2" and content version 7 give "v1.2.7".
			String text = "v" + getResources().getString(R.string.app_version_name) + "." + localContentVersion;
			versionTextView.setText(text);
			
		}
		
		// The languages section is measured and collapsed to 0 after layout, like the other two
		// sections, which fills languagesLayoutHeight for the first expansion.
		languagesLayout.post(new Runnable() {
			
			@Override
			public void run() {
				languagesLayoutHeight = languagesLayout.getHeight();
				LayoutParams layoutParams = languagesLayout.getLayoutParams();
				if(layoutParams != null){
					layoutParams.height = 0;
					languagesLayout.setLayoutParams(layoutParams);
				}
			}
		});
		
		return mainLayout;
	}
			
			
	/**
	 * Toggles the languages section. A current height of 0 means it is collapsed, so the call
	 * expands it to the stored height; any other height collapses it to 0. Calling it twice
	 * therefore returns to the start state.
	 */
	private void animateLanguagesLayout(){
		ScaleAnimation arrowScaleAnimation;
		ResizeAnimation layoutResizeAnimation;
		boolean bottomPosition = false;

		if(languagesLayout.getHeight() == 0){
			layoutResizeAnimation = new ResizeAnimation(languagesLayout, languagesLayout.getWidth(), 0, languagesLayout.getWidth(), languagesLayoutHeight);
			// X scale stays 1 while Y goes from 1 to -1 around the arrow's vertical centre,
			// mirroring it upside down. fillAfter keeps the flipped pose after the animation ends.
			arrowScaleAnimation = new ScaleAnimation(1.0f, 1.0f, 1.0f, -1.0f, Animation.ABSOLUTE, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f);
			bottomPosition = false;
		}
		else{
			// Collapse starts from the live height rather than the stored one, so the resize
			// begins from wherever the section currently stands.
			layoutResizeAnimation = new ResizeAnimation(languagesLayout, languagesLayout.getWidth(), languagesLayout.getHeight(), languagesLayout.getWidth(), 0);
			arrowScaleAnimation = new ScaleAnimation(1.0f, 1.0f, -1.0f, 1.0f, Animation.ABSOLUTE, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f);
			bottomPosition = true;
		}
		
		// Both the section resize and the arrow flip run for 350 ms with the same interpolator, so
		// they finish together.
		layoutResizeAnimation.setDuration(350);
		layoutResizeAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		layoutResizeAnimation.setAnimationListener(new AnimationListener() {
		
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
		
			@Override
			public void onAnimationRepeat(Animation animation) {
					
			}
		
			@Override
			public void onAnimationEnd(Animation animation) {
				// Re-enables the header that its click handler disabled, allowing the next toggle.
				languagesButton.setEnabled(true);
			}
		});

		languagesLayout.startAnimation(layoutResizeAnimation);
		arrowScaleAnimation.setDuration(350);
		arrowScaleAnimation.setFillAfter(true);
		arrowScaleAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		languagesArrowImageView.startAnimation(arrowScaleAnimation);
		
		// Only one of languages and metric system stays open: opening or closing this one also
		// closes an open metric section. The metric method calls back here only while it is
		// expanding and this section reports a height above 0.
		if(metricSystemLayout.getHeight() > 0)
			animateMetricsLayout();
		
		String screenSize = getResources().getString(R.string.screen_size);
		
		// Scrolling happens only for "normal" or "large" screens. The target is the section row's
		// top minus half the window height, plus half the button height when collapsing or half
		// the expanded height when expanding. Example: top 600, window 1000, expanding to 240
		// gives 600 - 500 + 120 = 220.
		if(screenSize.equals("normal") || screenSize.equals("large")){
			int scrollValue = mainLayout.findViewById(R.id.relativeLayoutLanguages).getTop();
			int windowHeight = mainLayout.getHeight();
			int value = scrollValue - windowHeight/2;
						
			if(bottomPosition)
				value += languagesButton.getHeight()/2;
			else
				value += languagesLayoutHeight/2;
			
			((ScrollView) mainLayout).smoothScrollTo(0, value);
		}
	}
	
	
	/**
	 * Toggles the metric section, and when expanding closes the languages section if it is open. While open, the
	 * button uses the center-state drawable; it returns to the bottom-state drawable only after
	 * collapsing finishes.
	 */
	private void animateMetricsLayout(){
		ScaleAnimation arrowScaleAnimation;
		ResizeAnimation layoutResizeAnimation;
		boolean bottomPosition = false;

		if(metricSystemLayout.getHeight() == 0){
			// Expansion targets the stored metricsLayoutHeight measured in onCreateView, so it
			// depends on that posted runnable having already run.
			layoutResizeAnimation = new ResizeAnimation(metricSystemLayout, metricSystemLayout.getWidth(), 0, metricSystemLayout.getWidth(), metricsLayoutHeight);
			arrowScaleAnimation = new ScaleAnimation(1.0f, 1.0f, 1.0f, -1.0f, Animation.ABSOLUTE, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f);
			bottomPosition = false;
			// The centre-state drawable is applied as soon as expansion starts, not when it ends.
			metricSystemButton.setImageDrawable(getResources().getDrawable(R.drawable.button_settings_center_states));
		}
		else{
			layoutResizeAnimation = new ResizeAnimation(metricSystemLayout, metricSystemLayout.getWidth(), metricSystemLayout.getHeight(), metricSystemLayout.getWidth(), 0);
			arrowScaleAnimation = new ScaleAnimation(1.0f, 1.0f, -1.0f, 1.0f, Animation.ABSOLUTE, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f);
			bottomPosition = true;
		}
		
		layoutResizeAnimation.setDuration(350);
		// The direction is copied into a final local so the anonymous listener can read it when
		// the animation ends.
		final boolean finalBottomPosition = bottomPosition;
		layoutResizeAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		layoutResizeAnimation.setAnimationListener(new AnimationListener() {
		
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
		
			@Override
			public void onAnimationRepeat(Animation animation) {
					
			}
		
			@Override
			public void onAnimationEnd(Animation animation) {
				metricSystemButton.setEnabled(true);
				// The bottom-state drawable is restored only after a collapse finishes; an
				// expansion keeps the centre-state drawable.
				if(finalBottomPosition)
					metricSystemButton.setImageDrawable(getResources().getDrawable(R.drawable.button_settings_bottom_states));
					
			}
		});

		metricSystemLayout.startAnimation(layoutResizeAnimation);
		arrowScaleAnimation.setDuration(350);
		arrowScaleAnimation.setFillAfter(true);
		arrowScaleAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		metricsArrowImageView.startAnimation(arrowScaleAnimation);
		
		// Expanding the metric section closes an open languages section. On a collapse,
		// bottomPosition is true, so the two methods never call each other back and forth.
		if(!bottomPosition && languagesLayout.getHeight() > 0)
			animateLanguagesLayout();
		
		String screenSize = getResources().getString(R.string.screen_size);
		
		if(screenSize.equals("normal") || screenSize.equals("large")){
			int scrollValue = mainLayout.findViewById(R.id.relativeLayoutMetrics).getTop();
			int windowHeight = mainLayout.getHeight();
			// The target here also subtracts the languages section's current height, read while
			// its collapse has only just begun. Example: top 900, window 1000, languages 240,
			// expanding to 200 gives 900 - 500 - 240 + 100 = 260.
			int value = scrollValue - windowHeight/2 - languagesLayout.getHeight();
						
			if(bottomPosition)
				value += metricSystemButton.getHeight()/2;
			else
				value += metricsLayoutHeight/2;
			
			((ScrollView) mainLayout).smoothScrollTo(0, value);
		}
	}
	
	/**
	 * Toggles the contact section with the same resize, arrow flip, drawable swap and scroll steps
	 * as the metric section. It does not open or close either of the other sections.
	 */
	private void animateContactLayout(){
		ScaleAnimation arrowScaleAnimation;
		ResizeAnimation layoutResizeAnimation;
		boolean bottomPosition = false;

		if(contactLayout.getHeight() == 0){
			layoutResizeAnimation = new ResizeAnimation(contactLayout, contactLayout.getWidth(), 0, contactLayout.getWidth(), contactLayoutHeight);
			arrowScaleAnimation = new ScaleAnimation(1.0f, 1.0f, 1.0f, -1.0f, Animation.ABSOLUTE, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f);
			bottomPosition = false;
			contactButton.setImageDrawable(getResources().getDrawable(R.drawable.button_settings_center_states));
		}
		else{
			layoutResizeAnimation = new ResizeAnimation(contactLayout, contactLayout.getWidth(), contactLayout.getHeight(), contactLayout.getWidth(), 0);
			arrowScaleAnimation = new ScaleAnimation(1.0f, 1.0f, -1.0f, 1.0f, Animation.ABSOLUTE, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f);
			bottomPosition = true;
		}
		
		layoutResizeAnimation.setDuration(350);
		final boolean finalBottomPosition = bottomPosition;
		layoutResizeAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		layoutResizeAnimation.setAnimationListener(new AnimationListener() {
		
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
		
			@Override
			public void onAnimationRepeat(Animation animation) {
					
			}
		
			@Override
			public void onAnimationEnd(Animation animation) {
				contactButton.setEnabled(true);
				if(finalBottomPosition)
					contactButton.setImageDrawable(getResources().getDrawable(R.drawable.button_settings_bottom_states));
					
			}
		});

		contactLayout.startAnimation(layoutResizeAnimation);
		arrowScaleAnimation.setDuration(350);
		arrowScaleAnimation.setFillAfter(true);
		arrowScaleAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		contactArrowImageView.startAnimation(arrowScaleAnimation);
		
		String screenSize = getResources().getString(R.string.screen_size);
		
		if(screenSize.equals("normal") || screenSize.equals("large")){
			int scrollValue = mainLayout.findViewById(R.id.relativeLayoutContact).getTop();
			int windowHeight = mainLayout.getHeight();
			int value = scrollValue - windowHeight/2;
						
			if(bottomPosition)
				value += contactButton.getHeight()/2;
			else
				value += contactLayoutHeight/2;
			
			((ScrollView) mainLayout).smoothScrollTo(0, value);
		}	
	}
	
	
	/**
	 * Marks only the row at index as on and every other row as off. An index outside the child
	 * range leaves every row off.
	 */
	private void selectLanguageButton(int index){
		for(int i = 0; i < languagesLayout.getChildCount(); i++){
			RelativeLayout languageRow = (RelativeLayout) languagesLayout.getChildAt(i);
			if(languageRow != null){
				ImageView imageView = (ImageView) languageRow.findViewById(R.id.imageView);
				if(i == index)
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.button_settings_on));
				else
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.button_settings_off));
				
			}
		}
	}
	
	/**
	 * Sets the notifications indicator to on or off; it changes only the image, not the stored
	 * preference.
	 */
	public void setNotificationsImageViewEnabled(boolean enabled){
		if(enabled)
			notificationsImageView.setImageDrawable(getResources().getDrawable(R.drawable.button_settings_on));
		else
			notificationsImageView.setImageDrawable(getResources().getDrawable(R.drawable.button_settings_off));
	}
	
	
	/*
	 * Method to refresh displayed texts depending on language
	 */
	private void refreshTexts(){
		((MainActivity) getActivity()).navigationFragment.changeTitleText(getResources().getString(R.string.settings));

		// The labels are found again through mainLayout each time, so this needs the view created
		// in onCreateView to exist.
		TextView languagesTextView = (TextView) mainLayout.findViewById(R.id.textViewLanguages);		
		TextView notificationsTextView = (TextView) mainLayout.findViewById(R.id.textViewNotifications);		
		TextView metricsTextView = (TextView) mainLayout.findViewById(R.id.textViewMetrics);
		TextView kmsTextView = (TextView) mainLayout.findViewById(R.id.textViewKms);
		TextView milesTextView = (TextView) mainLayout.findViewById(R.id.textViewMiles);
		TextView downloadTextView = (TextView) mainLayout.findViewById(R.id.textViewDownload);
		TextView rateTextView = (TextView) mainLayout.findViewById(R.id.textViewRate);
		TextView contactTextView = (TextView) mainLayout.findViewById(R.id.textViewContact);
		
		// These two labels are looked up in this fragment's layout, so both ids must be present in
		// fragment_settings.
		TextView nearGuidesTextView = (TextView) mainLayout.findViewById(R.id.textViewNearGuides);
		TextView highlightedGuidesTextView = (TextView) mainLayout.findViewById(R.id.textViewHighlightedGuides);

		languagesTextView.setText(getResources().getString(R.string.languages));
		notificationsTextView.setText(getResources().getString(R.string.notifications));
		metricsTextView.setText(getResources().getString(R.string.metric_system));
		kmsTextView.setText(getResources().getString(R.string.settings_kilometers));
		milesTextView.setText(getResources().getString(R.string.settings_miles));
		
		SharedPreferences settings = getActivity().getSharedPreferences(getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE);
		int localContentVersion = settings.getInt("localContentVersion", 0);
		// Unlike onCreateView, the download text here depends only on whether any local version is
		// stored, not on the server version.
		if(localContentVersion > 0)
			downloadTextView.setText(getResources().getString(R.string.update_content));
		else
			downloadTextView.setText(getResources().getString(R.string.download_content));
		rateTextView.setText(getResources().getString(R.string.rate_app));
		contactTextView.setText(getResources().getString(R.string.contact));
		
		nearGuidesTextView.setText(getResources().getString(R.string.near_guides));
		highlightedGuidesTextView.setText(getResources().getString(R.string.highlighted_guides));
	}
	
	/**
	 * Takes a View visibility constant, such as VISIBLE or GONE, and applies it to the download
	 * row.
	 */
	public void setDownloadLayoutVisibility(int visibility){
		mainLayout.findViewById(R.id.relativeLayoutDownload).setVisibility(visibility);
	}
	
	/**
	 * Turns the download button back on after the click handler disabled it during a version
	 * check.
	 */
	public void setDownloadButtonEnabled(){
		mainLayout.findViewById(R.id.imageButtonDownload).setEnabled(true);
	}
	
	/**
	 * Downloads an image on a background thread and sets it on an ImageView, holding the view only
	 * through a weak reference so a discarded view can still be collected.
	 */
	private class ImageLoaderTask extends AsyncTask<Void, Void, Void> {
		
		private Bitmap image;
		private String imageLink;
		private WeakReference<ImageView> imageViewReference;
		
		public ImageLoaderTask(String imageLink, ImageView imageView){
			this.imageLink = imageLink;
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				URL imageUrl = new URL(imageLink);
				// Any failure to open or read the stream is printed and leaves image null.
				// decodeStream also returns null for data it cannot decode.
				image = BitmapFactory.decodeStream(imageUrl.openConnection().getInputStream());
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
				
		@Override
		protected void onPostExecute(Void result) {
			try{
				// Nothing is shown when the download failed or when the ImageView has already been
				// collected.
				if(image != null){
					ImageView imageView = imageViewReference.get();
					if (imageView != null) {
						imageView.setImageBitmap(image);
					}
				}
				
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}	
	}
	
}
