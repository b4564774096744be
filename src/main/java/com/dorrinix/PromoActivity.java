/*
 * Shows a promotional image, title and text for the point of interest whose id arrives in the
 * launching intent, and lets any tap on the content or the back area close it. The image is taken
 * from internal storage, or downloaded in a size chosen by screen density, cached there and
 * decoded on a background task. After layout the content is centred vertically, and after a short
 * delay it plays a pop-in scale animation. On resume the activity closes itself if it was first
 * shown more than five hours earlier.
 */
package com.dorrinix;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorrinix.data.PointOfInterest;
import com.dorrinix.database.CityContentManager;
import com.tapjoy.TapjoyConnect;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;

public class PromoActivity extends Activity
{
	private ScrollView scrollView;

	/**
	 * Name of the promo image, used both as the cache file name and as the last part of the
	 * download URL.
	 */
	private String imageName;
	
	/**
	 * Time of the first onResume in milliseconds; 0 means not set yet.
	 */
	private long startTime;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_promo);
		
		overridePendingTransition(R.anim.animation_fade_in, R.anim.animation_fade_in_place_holder);
		
		String pointOfInterestId = null;
		Bundle bundle = getIntent().getExtras();
		if (bundle != null)
		{
			pointOfInterestId = bundle.getString("pointOfInterestId");
		}
		
		PointOfInterest pointOfInterest = CityContentManager.getPointOfInterestById(pointOfInterestId, this);
		imageName = pointOfInterest.getPromoImage();
		
		scrollView = (ScrollView) findViewById(R.id.scrollView);
		ImageView photoImageView = (ImageView) findViewById(R.id.imageViewPhoto);
		TextView titleTextView = (TextView) findViewById(R.id.textViewTitle);
		TextView textTextView = (TextView) findViewById(R.id.textViewText);
		RelativeLayout relativeLayouBack = (RelativeLayout) findViewById(R.id.relativeLayoutBack);
		
		// A tap anywhere on the scroll view's content closes the promo like the back button does.
		scrollView.getChildAt(0).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				onBackPressed();
			}
		});
		
		int imageWidth = getResources().getDisplayMetrics().widthPixels;
		// Keeps the 625:349 aspect of the largest download size: a 1080 px wide screen gives 1080
		// × 349 / 625 = 603 px with integer division.
		int imageHeight = (imageWidth * 349) / 625;
		ViewGroup.LayoutParams photoImageLayoutParams = photoImageView.getLayoutParams();
		if (photoImageLayoutParams != null)
		{
			photoImageLayoutParams.height = imageHeight;
			photoImageView.setLayoutParams(photoImageLayoutParams);
		}
		
		new BitmapDecoderTask(photoImageView).execute();
		
		// Posted so it runs after layout, when the scroll view and its content have real heights
		// to compare.
		photoImageView.post(new Runnable()
		{
			@Override
			public void run()
			{
				LinearLayout contentLayout = (LinearLayout) scrollView.getChildAt(0);
				
				if (contentLayout != null)
				{
					if (contentLayout.getHeight() < scrollView.getHeight())
					{
						// Content shorter than the view gets half the spare height as top margin,
						// centring it: a 1000 px view with 600 px content gets 200.
						int margin = (scrollView.getHeight() - contentLayout.getHeight()) / 2;
						
						FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) contentLayout.getLayoutParams();
						if (layoutParams != null)
						{
							layoutParams.topMargin = margin;
							contentLayout.setLayoutParams(layoutParams);
						}
					}
				}
			}
		});
		
		titleTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/FjallaOne-Regular.ttf"));
		titleTextView.setText(pointOfInterest.getPromoTitle());
		
		textTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/HelveticaNeueLTStd-Cn.otf"));
		textTextView.setText(pointOfInterest.getPromoText());
		
		relativeLayouBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				onBackPressed();
			}
		});
		
		// After 400 ms the content scales about its centre from 0 to 1.05 in 150 ms, to 0.95 in
		// 100 ms, then to 1.0 in 100 ms; each step starts from the previous one's end listener,
		// and fill-after holds each end scale until the next step begins.
		scrollView.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				ScaleAnimation scaleAnimation;
				
		        scaleAnimation = new ScaleAnimation(0.0f, 1.05f, 0.0f, 1.05f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		        scaleAnimation.setFillAfter(true);
		        scaleAnimation.setDuration(150);
		        scaleAnimation.setAnimationListener(new Animation.AnimationListener()
				{
					@Override
					public void onAnimationStart(Animation animation) {}
					
					@Override
					public void onAnimationRepeat(Animation animation) {}
					
					@Override
					public void onAnimationEnd(Animation animation)
					{
						ScaleAnimation scaleAnimation;
						scaleAnimation = new ScaleAnimation(1.05f, 0.95f, 1.05f, 0.95f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
						scaleAnimation.setFillAfter(true);
						scaleAnimation.setDuration(100);
				        scaleAnimation.setAnimationListener(new Animation.AnimationListener()
						{
							@Override
							public void onAnimationStart(Animation animation) {}
							
							@Override
							public void onAnimationRepeat(Animation animation) {}
							
							@Override
							public void onAnimationEnd(Animation animation)
							{
								ScaleAnimation scaleAnimation;
								scaleAnimation = new ScaleAnimation(0.95f, 1.0f, 0.95f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
								scaleAnimation.setFillAfter(true);
								scaleAnimation.setDuration(100);
						        
						        scrollView.startAnimation(scaleAnimation);
							}
						});
				        
				        scrollView.startAnimation(scaleAnimation);
					}
				});
		        
		        scrollView.startAnimation(scaleAnimation);
			}
		}, 400);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		try
		{
			// A failure in the Tapjoy call is only printed, so it cannot stop the activity from
			// pausing or resuming.
			TapjoyConnect.getTapjoyConnectInstance().appPause();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		try
		{
			TapjoyConnect.getTapjoyConnectInstance().appResume();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// 18,000,000 ms is five hours; a resume later than that after the first one finishes the
		// activity instead of showing old content.
		if (startTime == 0)
		{
			startTime = Calendar.getInstance().getTimeInMillis();
		}
		else if (Calendar.getInstance().getTimeInMillis() - startTime > 18000000)
		{
			finish();
		}
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		
		// Set after super.onBackPressed so the fade-out replaces the default exit transition.
		overridePendingTransition(R.anim.animation_fade_out_place_holder, R.anim.animation_fade_out);
	}
	
	private class BitmapDecoderTask extends AsyncTask<Void, Void, Void>
	{
		/**
		 * Held weakly so the background task does not keep the image view alive if the activity
		 * goes away first.
		 */
		private final WeakReference<ImageView> imageViewReference;
		
		private Bitmap bitmap;
		
		public BitmapDecoderTask(ImageView image)
		{
			imageViewReference = new WeakReference<ImageView>(image);
		}
		
		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				File file = getFileStreamPath(imageName);

				if (file.exists())
				{
					// A cached file is decoded directly, so no download happens.
					bitmap = BitmapFactory.decodeFile(file.toString());
				}
				else
				{
					URL url;
					
					String src = "http://" + getResources().getString(R.string.app_host) + "/images/points/";

					float screenDensity = PromoActivity.this.getResources().getDisplayMetrics().density;

					// Density below 1.5 picks 420x234, 1.5 up to but not including 2.0 picks
					// 561x313, and 2.0 or more picks 625x349.
					if (screenDensity < 1.5f)
					{
						src += "420x234/";
					}
					else if (screenDensity >= 1.5f && screenDensity < 2.0f)
					{
						src += "561x313/";
					}
					else
					{
						src += "625x349/";
					}

					src += imageName;

					try
					{
						url = new URL(src);

						URLConnection connectionImage = url.openConnection();
						connectionImage.setConnectTimeout(12000);
						connectionImage.connect();

						// download the file
						try (InputStream input = new BufferedInputStream(connectionImage.getInputStream());
						     OutputStream output = openFileOutput(imageName, Context.MODE_PRIVATE)) {

							byte data[] = new byte[1024];

							int count;
							while ((count = input.read(data)) != -1)
							{
								output.write(data, 0, count);
							}

							output.flush();
						}

						File imageFile = getFileStreamPath(imageName);
						if (imageFile.exists())
						{
							bitmap = BitmapFactory.decodeFile(imageFile.toString());
						}
					}
					catch (Exception e)
					{
						// A failed download may leave a partial file, which is deleted so a later
						// launch does not decode it from the cache; the image is then fetched
						// again and decoded straight from the stream without caching.
						File imageFile = getFileStreamPath(imageName);
						if (imageFile.exists())
						{
							imageFile.delete();
						}

						bitmap = BitmapFactory.decodeStream(new URL(src).openConnection().getInputStream());
					}
				}
			}
			catch (Exception e)
			{
				// Any other failure is only printed, leaving bitmap null so onPostExecute does
				// nothing.
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void params)
		{
			// Runs on the UI thread and sets the image only if decoding succeeded and the view is
			// still reachable.
			if (bitmap != null)
			{
				ImageView imageView = imageViewReference.get();

				if (imageView != null)
				{
					imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					imageView.setImageBitmap(bitmap);
				}
			}
		}
	}
}
