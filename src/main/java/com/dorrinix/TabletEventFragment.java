package com.dorrinix;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrinix.data.Event;
import com.dorrinix.data.PointOfInterest;
import com.dorrinix.database.CityContentManager;
import com.dorrinix.util.ActionSender;
import com.dorrinix.util.views.BrotheredScrollView;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class TabletEventFragment extends Fragment {
	private ImageView photoImageView;
	protected Event event;
	protected RelativeLayout mainLayout;
	private long visitTime;
	private int positionInList;
	
	public static TabletEventFragment newInstance(Event event, int positionInList) {
		TabletEventFragment mEventFragment = new TabletEventFragment();
		
		Bundle args = new Bundle(2);
        args.putSerializable("event", event);
        args.putInt("positionInList", positionInList);
        mEventFragment.setArguments(args);

        return mEventFragment;
	}
	
	public void startVisitTime() {
    	// A visit already in progress is not restarted, so repeated calls keep the first start
    	// time.
    	if (visitTime == 0) {
    		visitTime = Calendar.getInstance().getTimeInMillis();
    	}
    }
    
    public void finishVisitTime() {
    	if (visitTime > 0) {
    		// Converts the start timestamp into elapsed whole seconds, rounding up, so any visit
    		// shorter than one second still counts as 1. The field then holds a duration rather
    		// than a start time until it is reset to 0 below.
    		visitTime = (long) Math.ceil((Calendar.getInstance().getTimeInMillis() - visitTime) / 1000f);
    		// Se non sono passati più di 20 minuti, memorizza l'azione.
    		if (visitTime <= (60 * 20)) {
    			// Visits longer than 1200 seconds (20 minutes) are dropped. storeVisitAction reads
    			// visitTime as the duration in seconds, so it must run before the reset.
    			storeVisitAction();
    		}
    		// Resetting to 0 lets the next startVisitTime begin a new visit; calling finish
    		// without a start does nothing.
    		visitTime = 0;
    	}
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Starts with no visit in progress, so finishVisitTime does nothing until startVisitTime
		// is called.
		visitTime = 0;
		// Recupera l'event passato in input
		Bundle args = getArguments();
		if (args != null) {
			event = (Event)args.getSerializable("event");
			// -1 means no list position was given; storeVisitAction then leaves out detail "25".
			positionInList = args.getInt("positionInList", -1);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate il layout per questo fragment
		mainLayout = (RelativeLayout)inflater.inflate(R.layout.fragment_event, container, false);
		
		if (mainLayout != null) {
			// Recupera le view principali
			photoImageView = (ImageView)mainLayout.findViewById(R.id.imageViewPhoto);
			ImageButton closeImageButton = (ImageButton)mainLayout.findViewById(R.id.imageButtonClose);
			// Ridimensiona l'immagine dell'imageview
			ViewGroup.LayoutParams photoImageViewLayoutParams = photoImageView.getLayoutParams();
			if (photoImageViewLayoutParams != null) {
				float largeScreenMargin;
				if (getResources().getString(R.string.screen_size).equals("large")) {
					largeScreenMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 66, getResources().getDisplayMetrics());
				}
				else
					largeScreenMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, getResources().getDisplayMetrics());
				// The photo fills half of the screen width minus a margin of 66 dp on large
				// screens or 75 dp otherwise. For example, on a 1280 px wide screen with density 1
				// and the 75 dp margin, the width is 640 - 75 = 565 px.
				float newWidth = ((getResources().getDisplayMetrics().widthPixels / 2) - largeScreenMargin);
				photoImageViewLayoutParams.width = (int)newWidth;
				// The height keeps the aspect ratio of the event_photo_width and
				// event_photo_height dimensions, so a 4:3 ratio turns a width of 565 into a height
				// of about 423.
				float newHeight = newWidth * getResources().getDimension(R.dimen.event_photo_height) / getResources().getDimension(R.dimen.event_photo_width);
				photoImageViewLayoutParams.height = (int)newHeight;
				photoImageView.setLayoutParams(photoImageViewLayoutParams);
			}
			
			// Imposta il listener per chiudere questo fragment
			closeImageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Richiede al navigation fragment di evidenziare il point of interest dell'evento sulla mappa
					((TabletNavigationFragment)((MainActivity)getActivity()).navigationFragment).clickPointOfInterestMapMarker(event.getPointOfInterestId());
					finishVisitTime();
				}
			});
			// Assegna all'interfaccia i dati dell'event
			setEventData();
			// Scarica la foto dell'evento in background
			new PhotoLoaderTask().execute();
			
			// On large screens the two columns are linked both ways so that they scroll together.
			if (getResources().getString(R.string.screen_size).equals("large")) {
				BrotheredScrollView leftScrollView = (BrotheredScrollView)mainLayout.findViewById(R.id.scrollViewLeft);
				BrotheredScrollView rightScrollView = (BrotheredScrollView)mainLayout.findViewById(R.id.scrollViewRight);
				leftScrollView.setBrotherScrollView(rightScrollView);
				rightScrollView.setBrotherScrollView(leftScrollView);
			}
		}
		
		return mainLayout;
	}
	
	/**
	 * Assegna all'interfaccia i dati dell'event
	 */
	protected void setEventData() {
		// Setta i font alle text view
		Typeface fjallaFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/FjallaOne-Regular.ttf");
		Typeface helveticaFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/HelveticaNeueLTStd-Cn.otf");
		
		// Recupera le view del layout
		LinearLayout buttonsLinearLayout = (LinearLayout)mainLayout.findViewById(R.id.linearLayoutButtons);
		ImageView logoImageView = (ImageView)mainLayout.findViewById(R.id.imageViewLogo);
		TextView nameTextView = (TextView)mainLayout.findViewById(R.id.textViewName);
		TextView categoryNameTextView = (TextView)mainLayout.findViewById(R.id.textViewCategoryName);
		TextView distanceTextView = (TextView)mainLayout.findViewById(R.id.textViewDistance);
		TextView descriptionTextView = (TextView)mainLayout.findViewById(R.id.textViewDescription);
				
		// Nome evento
		nameTextView.setTypeface(fjallaFont);
		nameTextView.setText(event.getName().toUpperCase());
		
		// The line count is only known after layout, so the check is posted to run after the view
		// has been measured.
		nameTextView.post(new Runnable() {
			@Override
			public void run() {
				TextView nameTextView = (TextView)mainLayout.findViewById(R.id.textViewName);
				int nameTextViewLinesCount = nameTextView.getLineCount();
				// A name that wraps onto several lines gets a 60 dp right margin.
				if (nameTextViewLinesCount > 1) {
					RelativeLayout.LayoutParams nameTextViewLayoutParams = (RelativeLayout.LayoutParams)nameTextView.getLayoutParams();
					if (nameTextViewLayoutParams != null) {
						float rightMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
						nameTextViewLayoutParams.rightMargin = (int)rightMargin;
						nameTextView.setLayoutParams(nameTextViewLayoutParams);
					}
				}
			}
		});
		
		// Category name
		categoryNameTextView.setTypeface(helveticaFont);
		categoryNameTextView.setText(event.getCategoryName());
		// Orario di inizio
		try {
			// The event start date is expected as "yyyy-MM-dd HH:mm:ss". If parsing fails, the
			// exception is logged and the distance view keeps its layout text.
			SimpleDateFormat fromFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date dateStart = fromFormat.parse(event.getDateStart());
			// Mostra l'orario di inizio senza i secondi
			SimpleDateFormat toFormat = new SimpleDateFormat("HH:mm");
			
			distanceTextView.setTypeface(fjallaFont);
			distanceTextView.setText(toFormat.format(dateStart) + " h");
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		// Padding superiore di 8 dp
		distanceTextView.setPadding(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()), 0, 0);
		
		// Description
		descriptionTextView.setMovementMethod(LinkMovementMethod.getInstance());
		descriptionTextView.setText(event.getDescription());
		descriptionTextView.setTypeface(helveticaFont);
		
		/* * * * * * * * * * * * * * * * *
		 * Bottoni
		 * * * * * * * * * * * * * * * * */
		RelativeLayout linkLayout = (RelativeLayout)getLayoutInflater(null).inflate(R.layout.row_list_point_of_interest, buttonsLinearLayout, false);
		if (linkLayout != null) {
			// Applica lo sfondo al layout
			linkLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.row_point_of_interest_unique_states));
			// Applica il listener al click
			linkLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Richiede al fragment del navigation di mostrare il pdi di questo evento
					((TabletNavigationFragment)((MainActivity)getActivity()).navigationFragment).showEventPointOfInterest(event.getPointOfInterestId());
				}
			});
			// Recupera le view del layout
			ImageView iconImageView = (ImageView)linkLayout.findViewById(R.id.imageViewIconRow);
			TextView titleTextView = (TextView)linkLayout.findViewById(R.id.textViewTitleLink);
			
			Drawable iconDrawable = getResources().getDrawable(R.drawable.icon_event_poi);
			iconImageView.setImageDrawable(iconDrawable);
			// Aggiungi padding
			int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
			iconImageView.setPadding(padding, 0, padding, 0);
			
			// Assegna al font al titolo
			titleTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/HelveticaNeueLTStd-Cn.otf"));
			// Assegna il titolo al testo del titolo
			titleTextView.setText(getResources().getString(R.string.watch_poi));
			// Aggiunge il layout al layout contenitore
			buttonsLinearLayout.addView(linkLayout);
		}
		
		// Se trova un point of interest con coordinate associato all'event
		PointOfInterest pointOfInterest = CityContentManager.getPointOfInterestById(event.getPointOfInterestId(), getActivity());
		// A coordinate of exactly 0 is treated as missing, so an address row is added only when
		// both latitude and longitude are non-zero.
		if (pointOfInterest != null && pointOfInterest.getLatitude() != 0 && pointOfInterest.getLongitude() != 0) {
			String iconName = "address";
			String pdiAddress = pointOfInterest.getAddress();
			String action = Intent.ACTION_VIEW;
			// The address row ignores actionData; addLinkView builds the route URI when the row is
			// clicked.
			String actionData = "";
			addLinkView(buttonsLinearLayout, iconName, pdiAddress, action, actionData);
		}
		
		// mail
		if (!event.getMail().equals("") && !event.getMail().equals("null")) {
			// event mail link exists -> add it to list of links
			String iconName = "email";
			String linkText = event.getMail();
			String action = Intent.ACTION_VIEW;
			String actionData = "mailto:?to=" + event.getMail();
			addLinkView(buttonsLinearLayout, iconName, linkText, action, actionData);
		}
		// Website
		if (!event.getWeb().equals("") && !event.getWeb().equals("null")) {
			// event web link exists -> add it to list of links
			String iconName = "website";
			String linkText = getResources().getString(R.string.visit_website);
			String action = Intent.ACTION_VIEW;
			// The stored web, Facebook and Twitter values are expected to have no scheme, since
			// one is prepended here.
			String actionData = "http://" + event.getWeb();
			addLinkView(buttonsLinearLayout, iconName, linkText, action, actionData);
		}
		// Facebook
		if (!event.getFacebook().equals("") && !event.getFacebook().equals("null")) {
			// event facebook link exists -> add it to list of links
			String iconName = "facebook";
			String linkText = getResources().getString(R.string.visit_facebook);
			String action = Intent.ACTION_VIEW;
			String actionData = "https://" + event.getFacebook();
			addLinkView(buttonsLinearLayout, iconName, linkText, action, actionData);
		}
		// Twitter
		if (!event.getTwitter().equals("") && !event.getTwitter().equals("null")) {
			// event twitter link exists -> add it to list of links
			String iconName = "twitter";
			String linkText = getResources().getString(R.string.visit_twitter);
			String action = Intent.ACTION_VIEW;
			String actionData = "https://" + event.getTwitter();
			addLinkView(buttonsLinearLayout, iconName, linkText, action, actionData);
		}
		
		// Se l'altezza misurata del logo è inferiore a 115 dp, lo nasconde
		// Genera una misura per la larghezza e altezza per il metodo Measure
		int linearLayoutWidthSpec = View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED);
		int linearLayoutHeightSpec = View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED);
		logoImageView.measure(linearLayoutWidthSpec, linearLayoutHeightSpec);
		int realMeasuredHeight = logoImageView.getMeasuredHeight();
		if (realMeasuredHeight < TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 115, getResources().getDisplayMetrics())) {
			logoImageView.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Scarica la foto dell'evento in background
	 */
	private class PhotoLoaderTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				// Recupera la foto dell'evento
				final URL url = new URL(event.getPhoto());
				final Bitmap photo = BitmapFactory.decodeStream(url.openConnection().getInputStream());
				// La set nell'imageview
				if (photo != null) {
					// Views may only be changed on the UI thread, so the decoded bitmap is handed
					// back to it.
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								// Setta la foto all'imageview
								photoImageView.setImageBitmap(photo);
								photoImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
							}
							catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					});
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}
	}
	
	/**
	 * Aggiunge al layout passato una riga con icona, testo e azione al click
	 * @param buttonsLinearLayout Il layout al quale aggiungere la view creata
	 * @param iconName Il nome dell'icona da mostrare
	 * @param linkText Il testo da mostrare
	 * @param action L'azione dell'intent
	 * @param actionData L'uri dell'intent
	 */
	protected void addLinkView(LinearLayout buttonsLinearLayout, String iconName, final String linkText, final String action, final String actionData) {
		// Crea il layout dinamicamente
		RelativeLayout linkLayout = (RelativeLayout)getLayoutInflater(null).inflate(R.layout.row_list_point_of_interest, buttonsLinearLayout, false);
		if (linkLayout != null) {
			// Imposta il listener al click sul layout
			if (iconName.equals("address")) { // Il point of interest ha un indirizzo assegnato
				linkLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// When there is no location yet, the user is asked to enable it instead of
						// being shown a route.
						Location currentLocation = ((ContentActivity)getActivity()).getCurrentLocation();
						if (currentLocation == null) {
							((ContentActivity)getActivity()).showRequestLocationDialog();
						}
						else {
							// The point of interest is looked up again at click time, so it is
							// read from the database afresh.
							PointOfInterest destinationPointOfInterest = CityContentManager.getPointOfInterestById(event.getPointOfInterestId(), getActivity());
							// Crea l'uri per from address to address
							String latLonFrom = currentLocation.getLatitude() + "," + currentLocation.getLongitude();
							String latLonTo = destinationPointOfInterest.getLatitude() + "," + destinationPointOfInterest.getLongitude();
							// Builds a route request from the current position to the point of
							// interest, both written as "lat,lon".
							final String addressIntentUri = "http://maps.google.com/maps?saddr=" + latLonFrom + "&daddr=" + latLonTo;
							// Genera il messaggio di dialog
							AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
							adb.setMessage(getResources().getString(R.string.ask_show_route));
							adb.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}
							});
							adb.setPositiveButton(getResources().getString(R.string.go_ahead), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
									Uri addressIntentUriParsed = Uri.parse(addressIntentUri);
									// Genera intent
									Intent intent = new Intent(action, addressIntentUriParsed);
									startActivity(intent);
								}
							});
							adb.show();
						}
					}
				});
			}
			else if (iconName.equals("phone")) {
				// Telefono, il numero è già nell'uri, basta chiamare
				linkLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Recupera l'uri
						Uri uri = Uri.parse(actionData);
						// Genera intent
						Intent intent = new Intent(action, uri);
			    		startActivity(intent);
					}
				});
			}
			// mail
			else if (iconName.equals("email")) {
				linkLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Recupera l'uri
						Uri uri = Uri.parse(actionData);
						// Genera intent
						Intent intent = new Intent(action, uri);
						startActivity(intent);
					}
				});
			}
			else if (action.length() > 0) {
				linkLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Recupera l'uri
						Uri uri = Uri.parse(actionData);
						// Genera intent
						Intent intent = new Intent(action, uri);
						startActivity(intent);
					}
				});
			}
			// Recupera le view del layout
			ImageView iconImageView = (ImageView)linkLayout.findViewById(R.id.imageViewIconRow);
			TextView titleTextView = (TextView)linkLayout.findViewById(R.id.textViewTitleLink);
			// Cambia l'immagine dell'imageview in base al nome dell'icona passato
			int iconId = getResources().getIdentifier("icon_" + iconName, "drawable", getActivity().getPackageName());
			Drawable iconDrawable = getResources().getDrawable(iconId);
			iconImageView.setImageDrawable(iconDrawable);
			// Assegna il font al titolo
			titleTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/HelveticaNeueLTStd-Cn.otf"));
			// Assegna il titolo al testo del titolo
			titleTextView.setText(linkText);
			// Aggiunge il layout al layout contenitore
			buttonsLinearLayout.addView(linkLayout);
		}
	}
	
	/**
     * Memorizza l'azione di aver visitato un evento
     */
    private void storeVisitAction() {
    	try {
        	JSONArray completeActionsList = new JSONArray();
	    	JSONObject newAction = new JSONObject();
	    	
	    	SharedPreferences preferences = getActivity().getSharedPreferences(getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE);
	    	// 0 is used when no user id has been stored.
	    	int userId = preferences.getInt("userId", 0);
	    	// The current location is used without a null check. If it is null, the exception is
	    	// caught below and the action is not stored.
	    	Location location = ((ContentActivity)getActivity()).getCurrentLocation();
	    	String actualDate = (ActionSender.DATE_FORMAT).format(Calendar.getInstance().getTime());
	    	
	    	newAction.put("latitude", location.getLatitude());
	    	newAction.put("longitude", location.getLongitude());
	    	newAction.put("date_add", actualDate);
	    	// Azione di tipo visita evento
	    	newAction.put("type", 10);
	    	
	    	// Dettagli azione
	    	JSONObject details = new JSONObject();
	    	if (positionInList != -1) {
	    		// Detail "25" is included only when a list position was given.
	    		details.put("25", String.valueOf(positionInList));
	    	}
	    	// visitTime holds the duration in seconds here, because this method is only called
	    	// from finishVisitTime.
	    	details.put("26", String.valueOf(visitTime));
	    	details.put("27", String.valueOf(event.getId()));
	    	details.put("28", event.getCategoryId());
	    	
	    	newAction.put("details", details);
	    	
	    	completeActionsList.put(newAction);
	    	
	    	// Memorizza l'azione
	    	new ActionSender(getActivity()).storeAction(userId, completeActionsList.toString());
    	}
    	catch (Exception ex) {
    		ex.printStackTrace();
    	}
    }
}
