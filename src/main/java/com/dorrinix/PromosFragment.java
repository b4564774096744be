/*
 * Shows the points of interest that have a promo, nearest first, as rows in a list, with a logo
 * appended once every row is in place. onCreate loads and orders the list, and onCreateView splits
 * it into batches. The first batch is about one screenful of rows; each later point gets its own
 * PromoAdderTask. Each task builds its rows through createPromoListRow and inserts them at their
 * list positions. Each row starts a ThumbLoaderTask, which decodes its thumbnail from app-private
 * storage or downloads and stores it there first.
 */
package com.dorrinix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrinix.data.PointOfInterest;
import com.dorrinix.database.CityContentManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class PromosFragment extends Fragment {
    /**
     * Receives the rows; its child count is compared with the full list size to decide when the
     * logo goes in.
     */
    private LinearLayout promosLayout;
    /**
     * Set in onCreate, so it is ready before onCreateView splits it into batches.
     */
    private ArrayList<PointOfInterest> pointsOfInterest;

    public static PromosFragment newInstance() {
        return new PromosFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The loaded list is replaced by the activity's distance-ordered copy, which fixes the row
        // order for every batch.
        pointsOfInterest = CityContentManager.getPointsOfInterestWithPromo(getActivity());
        pointsOfInterest = ((ContentActivity) getActivity()).orderPointsOfInterestByDistance(pointsOfInterest);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout mainLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_promos, container, false);

        if (mainLayout != null) {
            promosLayout = (LinearLayout) mainLayout.findViewById(R.id.relativeLayoutPromos);

            // An empty list shows the no-promos panel instead of starting any tasks.
            if (pointsOfInterest.size() > 0) {
                int promosLayoutPadding = (int) getResources().getDimension(R.dimen.top_bar_height);
                promosLayout.setPadding(0, promosLayoutPadding, 0, 0);

                int rowHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 98, getResources().getDisplayMetrics());
                // Rounds up so a partly visible last row is in the first batch; e.g. a 1600 px
                // container and 98 dip at density 3 (294 px) gives 5.44, so 6 rows.
                int firstRowsShown = (int) Math.ceil(container.getMeasuredHeight() / (float) rowHeight);

                ArrayList<PointOfInterest> firstPoints = new ArrayList<>(firstRowsShown);

                // If the container measured 0 px, firstRowsShown is 0, the size check below never
                // matches, and every point goes into this first batch.
                for (PointOfInterest pointOfInterest : pointsOfInterest) {
                    firstPoints.add(pointOfInterest);

                    if (firstPoints.size() == firstRowsShown)
                        break;
                }

                // Add the first points of interest on the list
                new PromoAdderTask(0, firstPoints).execute();

                // Add the next ones in batches
                for (int i = firstPoints.size(); i < pointsOfInterest.size(); i++) {
                    // Every point after the first batch gets a one-item task whose index is its
                    // position in the full list.
                    ArrayList<PointOfInterest> pointOfInterestList = new ArrayList<>();
                    pointOfInterestList.add(pointsOfInterest.get(i));

                    new PromoAdderTask(i, pointOfInterestList).execute();
                }
            }
            else {
                TextView noPromosTextView = (TextView) mainLayout.findViewById(R.id.textViewNoPromos);
                noPromosTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/FjallaOne-Regular.ttf"));

                // Show it
                mainLayout.findViewById(R.id.relativeLayoutNoPromos).setVisibility(View.VISIBLE);
            }
        }

        // May be null if inflation failed, in which case nothing was set up.
        return mainLayout;
    }

    /**
     * Builds the rows for one batch when it starts, while the screen is attached, then inserts them
     * at their list positions when it ends, both on the main thread: each row inflates views, reads
     * the activity and starts its thumbnail task.
     */
    private class PromoAdderTask extends AsyncTask<Void,Void,Void> {
        /**
         * Position in the layout where this batch's first row belongs.
         */
        private int index;
        /**
         * Only this batch; it shadows the fragment's full list, so the outer one is reached as
         * PromosFragment.this.pointsOfInterest.
         */
        private ArrayList<PointOfInterest> pointsOfInterest;
        private ArrayList<View> views;

        public PromoAdderTask(int index, ArrayList<PointOfInterest> pointsOfInterest) {
            this.index = index;
            this.pointsOfInterest = pointsOfInterest;
            views = new ArrayList<>();
        }

        @Override
        protected void onPreExecute() {
            for (PointOfInterest pointOfInterest : pointsOfInterest) {
                // Add the new point on the list
                views.add(createPromoListRow(pointOfInterest));
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // There is no background work; the task only separates building the rows
            // (onPreExecute) from inserting them (onPostExecute).
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // A screen left before its rows arrive adds nothing.
            if (!isAdded())
                return;

            for (int i = 0; i < views.size(); i++) {
                // When fewer children exist than the target position, the row is appended, because
                // addView with an index above the child count would throw; e.g. 3 children and
                // index 5 append at 3, while 7 children and index 5 insert at 5 ahead of later
                // rows.
                if (promosLayout.getChildCount() < index + i)
                    promosLayout.addView(views.get(i));
                else
                    promosLayout.addView(views.get(i), index + i);
            }

            // Add logo if the add has finished
            if (promosLayout.getChildCount() == PromosFragment.this.pointsOfInterest.size()) {
                // Reached when the child count equals the full list size, i.e. when this batch
                // completed the list, so the logo is appended last and only once.
                ImageView logoImageView = new ImageView(getActivity());
                logoImageView.setLayoutParams(new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, (int) (getResources().getDimension(R.dimen.logo_height)))
                );
                logoImageView.setImageDrawable(getResources().getDrawable(R.drawable.background_logo));
                logoImageView.setScaleType(ImageView.ScaleType.CENTER);
                logoImageView.setPadding(0, 0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
                promosLayout.addView(logoImageView);
            }
        }
    }

    private View createPromoListRow(PointOfInterest pointOfInterest) {
        // The layout is passed only so the row gets matching layout params; with false it is not
        // attached until a task adds it.
        View row = getLayoutInflater(null).inflate(R.layout.row_promo, promosLayout, false);

        if (row != null) {
            ImageView photoImageView = (ImageView) row.findViewById(R.id.imageViewPhoto);
            TextView titleTextView = (TextView) row.findViewById(R.id.textViewTitle);
            TextView textTextView = (TextView) row.findViewById(R.id.textViewText);

            // Integer math scales the photo height with screen width; e.g. 1080 px wide gives 1080
            // * 310 / 640 = 523 px.
            int height = (getResources().getDisplayMetrics().widthPixels * 310) / 640;

            ViewGroup.LayoutParams photoImageViewLayoutParams = photoImageView.getLayoutParams();

            if (photoImageViewLayoutParams != null) {
                photoImageViewLayoutParams.height = height;
                photoImageView.setLayoutParams(photoImageViewLayoutParams);
            }

            // Only the first image name is used, as the thumbnail file name and URL tail.
            ArrayList<String> imagesNames = CityContentManager.getImagesByPointOfInterestId(String.valueOf(pointOfInterest.getId()), getActivity());

            // If the point of interest has images, set the image thumbnail
            if (imagesNames.size() > 0) {
                new ThumbLoaderTask(photoImageView).execute(imagesNames.get(0));
            }

            // The id string stored as the tag is what the click handler reads back.
            row.setTag(String.valueOf(pointOfInterest.getId()));

            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) getActivity()).navigationFragment.showPointOfInterest((String) v.getTag(), -1, -1, true, true);
                }
            });

            // toUpperCase() here uses the default locale.
            titleTextView.setText(pointOfInterest.getPromoTitle().toUpperCase());
            titleTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/FjallaOne-Regular.ttf"));
            textTextView.setText(pointOfInterest.getPromoText());
            textTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/HelveticaNeueLTStd-Cn.otf"));
        }

        return row;
    }

    /**
     * Loads one thumbnail for one row and shows it on the UI thread if the row's image view still
     * exists.
     */
    private class ThumbLoaderTask extends AsyncTask<String, Void, Void> {
        /**
         * Written in doInBackground and read in onPostExecute; it stays null when every load
         * attempt fails.
         */
        private Bitmap bitmap;
        /**
         * Weak so a pending download does not keep a discarded row's view in memory.
         */
        private final WeakReference<ImageView> imageViewReference;

        public ThumbLoaderTask(ImageView imageView) {
            imageViewReference = new WeakReference<>(imageView);
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                // The cache file shares its name with the image, so a file stored by an earlier
                // download is decoded without network access.
                File cachedFile = getActivity().getFileStreamPath(params[0]);
                if (cachedFile.exists()) {
                    bitmap = BitmapFactory.decodeFile(cachedFile.toString());
                }
                else {
                    String thumbUrl = "http://" + getResources().getString(R.string.app_host) + "/images/points/";
                    float density = getResources().getDisplayMetrics().density;
                    // The requested size depends on screen density: below 1.5 gives 420x234, 1.5
                    // up to but not including 2 gives 561x313, and 2 or more gives 625x349 (e.g.
                    // density 2.0 requests 625x349).
                    if(density < 1.5) {
                        thumbUrl += "420x234/";
                    } else if(1.5 <= density && density < 2){
                        thumbUrl += "561x313/";
                    } else {
                        thumbUrl += "625x349/";
                    }
                    thumbUrl += params[0];

                    try {
                        URL url = new URL(thumbUrl);
                        URLConnection connection = url.openConnection();
                        // The connect timeout is 12000 ms.
                        connection.setConnectTimeout(12000);
                        connection.connect();

                        // Download the image
                        try (InputStream input = new BufferedInputStream(connection.getInputStream());
                             // Output stream to write file
                             OutputStream output = getActivity().openFileOutput(params[0], Context.MODE_PRIVATE)) {

                            // The body is copied in 1024-byte chunks into a private file;
                            // try-with-resources closes both streams even if a read fails.
                            byte data[] = new byte[1024];

                            int count;
                            while ((count = input.read(data)) != -1) {
                                output.write(data, 0, count);
                            }

                            // Flushing output
                            output.flush();
                        }

                        // The image is decoded from the stored copy rather than the network
                        // stream, so later rows with the same name use the cache.
                        cachedFile = getActivity().getFileStreamPath(params[0]);
                        if (cachedFile.exists()) {
                            bitmap = BitmapFactory.decodeFile(cachedFile.toString());
                        }
                    } catch (Exception e) {
                        // Any failure in the download-and-store path removes a possibly partial
                        // file, so a truncated image is never taken as cached next time.
                        cachedFile = getActivity().getFileStreamPath(params[0]);
                        if (cachedFile.exists()) {
                            cachedFile.delete();
                        }

                        // As a fallback the image is decoded straight from a new connection
                        // without storing it; if that also throws, the outer catch leaves bitmap
                        // null.
                        bitmap = BitmapFactory.decodeStream(new URL(thumbUrl).openConnection().getInputStream());
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                // Nothing changes when no bitmap was decoded or the view has been collected; the
                // crop scale is set only when an image arrives.
                if (bitmap != null) {
                    ImageView imageView = imageViewReference.get();

                    if (imageView != null) {
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        imageView.setImageBitmap(bitmap);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
