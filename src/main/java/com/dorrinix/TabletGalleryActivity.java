package com.dorrinix;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrinix.database.CityContentManager;
import com.tapjoy.TapjoyConnect;

import java.util.ArrayList;
import java.util.Calendar;

public class TabletGalleryActivity extends FragmentActivity {
	private ArrayList<String> imagesNames;
	private String pointOfInterestId;
	private ViewPager viewPager;
	private LinearLayout dotsLayout;
	private int currentPosition;
	private long startTime;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery);
		overridePendingTransition(R.anim.animation_fade_in, R.anim.animation_fade_in_place_holder);
		// Forza il portrait
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		
		// Recupera l'id del point of interest e la posizione dal bundle
		pointOfInterestId = "";
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			pointOfInterestId = bundle.getString("pointOfInterestId");
			currentPosition = bundle.getInt("position", 0);
		}
		// Recupera le immagini del point of interest dal db
		imagesNames = CityContentManager.getImagesByPointOfInterestId(pointOfInterestId, this);
		
		// Recupera le view
		ImageView backgroundImageView = (ImageView)findViewById(R.id.imageViewBackground);
		TextView titleTextView = (TextView)findViewById(R.id.textViewText);
		viewPager = (ViewPager)findViewById(R.id.viewPager);
		dotsLayout = (LinearLayout)findViewById(R.id.linearLayoutDots);
		
		// Crea il listener per chiudere l'activity al tap dell'imageview di background
		backgroundImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		// Imposta il font alle view
		titleTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/FjallaOne-Regular.ttf"));
		// Recupera il nome del point of interest e lo mette nel textview (titolo gallery)
		String pointOfInterestName = CityContentManager.getPointOfInterestNameById(pointOfInterestId, this);
		titleTextView.setText(pointOfInterestName.toUpperCase());
		
		// Se ci sono foto, costruisce il viewPager
		if (imagesNames.size() > 0) {
			new PagerAdapter(viewPager);
			
			// Assegna al pager l'altezza in proporzione alla sua larghezza
			new PagerHeightSetterTask().execute();
		}
		fillDotsLayout();
	}
    
    @Override
    protected void onPause() {
    	super.onPause();
    	try {
    		TapjoyConnect.getTapjoyConnectInstance().appPause();
    	}
    	catch (Exception ex) {
    		ex.printStackTrace();
    	}
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	try {
			TapjoyConnect.getTapjoyConnectInstance().appResume();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		// The first resume records the start time. A later resume more than 5 hours (18,000,000
		// ms) after it closes the gallery.
		if (startTime == 0) {
			startTime = Calendar.getInstance().getTimeInMillis();
		}
		else if (Calendar.getInstance().getTimeInMillis() - startTime > (1000 * 60 * 60 * 5)) {
			finish();
		}
    }
    
    @Override
    public void onBackPressed() {
    	// Crea l'intent di ritorno e lo richiama con il passaggio di parametri
    	Intent intent = new Intent();
    	intent.putExtra("position", currentPosition);
    	// The id is returned as an int, so pointOfInterestId must be numeric.
    	intent.putExtra("pointOfInterestId", Integer.parseInt(pointOfInterestId));
    	setResult(RESULT_OK, intent);
    	// Richiama il codice originale di back pressed
    	super.onBackPressed();
    	// Imposta l'animazione di uscita dell'activity
    	overridePendingTransition(R.anim.animation_fade_in_place_holder, R.anim.animation_fade_out);
    }
    
    /**
     * Riempie il linear layout con i pallini delle immagini, in modo da indicare all'utente in che posizione è
     * rispetto agli altri
     */
    private void fillDotsLayout() {
    	// Se c'è più di 1 immagine lo crea, se no no
    	if (imagesNames.size() > 1) {
    		// Ciclo di creazione dinamica dei pallini in base alla quantità di immagini
        	while (dotsLayout.getChildCount() < imagesNames.size()) {
        		View pointerDot = getLayoutInflater().inflate(R.layout.layout_pager_dot, dotsLayout, false);
        		if (pointerDot != null) {
        			dotsLayout.addView(pointerDot);
        		}
        	}
        	// Rende visibile il dot della posizione corrente
        	setDotVisible(currentPosition);
    	}
    }
    
    /**
     * Metodo per nascondere e mostrare i pallini in banda in base alla posizione delle immagini
     * @param position La posizione da mostrare
     */
    private void setDotVisible(int position) {
    	for (int f = 0; f < dotsLayout.getChildCount(); f++) {
    		View pointerDot = dotsLayout.getChildAt(f);
    		if (pointerDot != null) {
    			// Only the inner dot at the given position is shown; all others are hidden but
    			// keep their space.
    			if (f == position) {
    				pointerDot.findViewById(R.id.imageViewInnerDot).setVisibility(View.VISIBLE);
    			}
    			else {
    				pointerDot.findViewById(R.id.imageViewInnerDot).setVisibility(View.INVISIBLE);
    			}
    		}
    	}
    }
    
    /**
     * Classe per l'impostazione dell'altezza del pager in proporzione alla sua larghezza
     */
    private class PagerHeightSetterTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			// The pager is assumed to have equal left and right margins, so the left margin is
			// counted twice.
			int pagerLeftMargin = 0;
			RelativeLayout.LayoutParams pagerLayoutParams = (RelativeLayout.LayoutParams)viewPager.getLayoutParams();
			if (pagerLayoutParams != null) {
				pagerLeftMargin = pagerLayoutParams.leftMargin;
			}
			float pagerWidth = getResources().getDisplayMetrics().widthPixels - (pagerLeftMargin * 2);
			// For example, with a screen 800 px wide, 20 px margins and a 4:3 photo ratio, the
			// height is (800 - 40) * 3 / 4 = 570 px.
			return (int)(pagerWidth * getResources().getDimension(R.dimen.event_photo_height) / getResources().getDimension(R.dimen.event_photo_width));
		}
    	
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Setta la nuova altezza al pager
			ViewGroup.LayoutParams pagerLayoutParams = viewPager.getLayoutParams();
			if (pagerLayoutParams != null) {
				// The height is changed in place without a new requestLayout, so it depends on a
				// layout pass that happens afterwards.
				pagerLayoutParams.height = result;
			}
		}
    }
    
    /**
     * Adapter per scrollare un elenco di pagine
     */
    private class PagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {
    	private final ViewPager mViewPager;
    	
    	public PagerAdapter(ViewPager pager) {
    		super(getSupportFragmentManager());
        	
        	mViewPager = pager;
            mViewPager.setAdapter(this);
            mViewPager.setOnPageChangeListener(this);
            // Keeps every page in memory, so swiping never reloads an image. With a single image
            // the limit is 0.
            mViewPager.setOffscreenPageLimit(imagesNames.size() - 1);
            mViewPager.setSaveEnabled(true);
            mViewPager.setCurrentItem(currentPosition);
    	}
    	
        @Override
        public int getCount() {
            return imagesNames.size();
        }

        @Override
        public Fragment getItem(int position) {
            return GalleryImageFragment.newInstance(pointOfInterestId, imagesNames.get(position), position, false);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

        @Override
        public void onPageSelected(int position) {
        	// The selected page is remembered so that onBackPressed can return it to the caller.
        	currentPosition = position;
        	// Modifica la posizione dei dots in base alla pagina in cui si trova
        	setDotVisible(position);
        }

        @Override
        public void onPageScrollStateChanged(int i) { }
    }
}
