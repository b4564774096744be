/*
 * Shows one gallery image for a point of interest, from four arguments that newInstance stores.
 * onCreateView reads those arguments and inflates the layout. It makes a tap on the image open a
 * gallery activity or go back, and it starts BitmapDecoderTask, which loads the image from
 * internal storage or downloads it first at a size chosen by screen density. For images that
 * CityContentManager reports as 360, a saved "360_" file shows the panorama button at once;
 * otherwise ImageSaver downloads the full image and shows the button after it is saved.
 * BitmapDecoderTask stores its result in the shared bitmap field, which onDestroyView recycles.
 */
package com.dorrinix;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dorrinix.database.CityContentManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;

public class GalleryImageFragment extends Fragment {

    private RelativeLayout mainLayout;

    private ImageView imageView;

    /**
     * Set by BitmapDecoderTask on a background thread, shown in its onPostExecute, and recycled in
     * onDestroyView.
     */
    private Bitmap bitmap;

    private String pointOfInterestId;

    /**
     * Passed on to the gallery activity as the "position" extra.
     */
    private int position;

    private String imageName;

    /**
     * When true the image is shown whole and, outside MainActivity, a tap goes back; when false it
     * is cropped and may start with a placeholder.
     */
    private boolean clickable;

    public static GalleryImageFragment newInstance(String pointOfInterestId, String imageName, int position, boolean clickable) {

        GalleryImageFragment galleryImageFragment = new GalleryImageFragment();
        // The capacity of 3 is only a size hint for the Bundle, so the fourth key still fits.
        Bundle args = new Bundle(3);
        args.putString("pointOfInterestId", pointOfInterestId);
        args.putString("imageName", imageName);
        args.putInt("position", position);
        args.putBoolean("clickable", clickable);
        // Values go in the arguments Bundle, so they are still there when the system recreates the
        // fragment and onCreateView reads them again.
        galleryImageFragment.setArguments(args);
        return galleryImageFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle args = getArguments();
        if (args != null) {

            pointOfInterestId = args.getString("pointOfInterestId");
            imageName = args.getString("imageName");
            position = args.getInt("position");
            clickable = args.getBoolean("clickable");

        }

        mainLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_gallery_image, container, false);
        if (mainLayout != null) {

            imageView = (ImageView) mainLayout.findViewById(R.id.imageView);
            // The literal "noPhoto" marks an entry with no real image, so no tap handler is
            // attached to it.
            if (!imageName.equals("noPhoto")) {
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Inside MainActivity the type of navigationFragment picks the tablet or
                        // the phone gallery, and a null navigationFragment makes the tap do
                        // nothing. Outside MainActivity, only a clickable image reacts, by going
                        // back.
                        if (getActivity() instanceof MainActivity) {
                            if (((MainActivity) getActivity()).navigationFragment instanceof TabletNavigationFragment) {

                                ((MainActivity) getActivity()).setCheckNearbyCities(false);
                                Intent intent = new Intent(getActivity(), TabletGalleryActivity.class);
                                intent.putExtra("pointOfInterestId", pointOfInterestId);
                                intent.putExtra("position", position);
                                // Started through the activity, not the fragment, so the result
                                // with request code 0 goes to the activity's onActivityResult.
                                getActivity().startActivityForResult(intent, 0);

                            } else if (((MainActivity) getActivity()).navigationFragment != null) {

                                ((MainActivity) getActivity()).setCheckNearbyCities(false);
                                Intent intent = new Intent(getActivity(), GalleryActivity.class);
                                intent.putExtra("pointOfInterestId", pointOfInterestId);
                                intent.putExtra("position", position);
                                getActivity().startActivityForResult(intent, 0);

                            }
                        } else if (clickable) {

                            getActivity().onBackPressed();

                        }

                    }
                });
            }

            // The placeholder shows while the bitmap loads, but only for non-clickable images on
            // screens whose screen_size resource is not "normal"; the 1-pixel right padding is set
            // with it.
            if (!clickable && !getResources().getString(R.string.screen_size).equals("normal")) {

                imageView.setImageDrawable(getResources().getDrawable(R.drawable.point_of_interest_gallery_placeholder));
                imageView.setPadding(0, 0, 1, 0);

            }

            // The task keeps the view only through a weak reference and sets the bitmap on the
            // main thread when decoding ends.
            new BitmapDecoderTask(imageView).execute();

            if (CityContentManager.isImage360(imageName, getActivity())) {

                // The panorama is saved under the image name with a "360_" prefix, so it sits
                // apart from the ordinary image file with the same name.
                File file = getActivity().getFileStreamPath("360_" + imageName);
                if (file.exists()) {

                    ImageButton imageButton360 = (ImageButton) mainLayout.findViewById(R.id.imageButton360);
                    imageButton360.setVisibility(View.VISIBLE);
                    imageButton360.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Intent intent = new Intent(getActivity(), PanoramaActivity.class);
                            intent.putExtra("imageName", "360_" + imageName);
                            startActivity(intent);

                        }
                    });

                } else {

                    // This URL has no size folder, unlike the density-based URL that
                    // BitmapDecoderTask builds, so the full image is saved for the panorama.
                    String imageUrl = "http://" + getResources().getString(R.string.app_host) + "/images/points/" + imageName;
                    new ImageSaver().execute(imageUrl, "360_" + imageName);

                }

            }

        }

        return mainLayout;

    }

    @Override
    public void onDestroyView() {

        try {

            // The view is cleared before the bitmap is recycled, so it never draws a recycled
            // bitmap; the catch keeps any failure here from skipping super.onDestroyView.
            imageView.setImageBitmap(null);
            imageView = null;

            if (bitmap != null) {

                bitmap.recycle();
                bitmap = null;

            }

        } catch (Exception e) {

            e.printStackTrace();

        }

        super.onDestroyView();
        System.gc();

    }

    /**
     * Downloads the 360 image to internal storage and then shows the 360 button.
     */
    private class ImageSaver extends AsyncTask<String, Void, Void> {

        /**
         * Taken when the task is created on the main thread in onCreateView, so the background
         * work does not call getActivity.
         */
        private final Context context = getActivity().getApplicationContext();

        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs after the
         * background work ends.
         */
        private boolean saved = false;

        @Override
        protected Void doInBackground(String... args) {

            try {

                URL url = new URL(args[0]);
                URLConnection connection = url.openConnection();
                // Only the connect timeout is set, at 12 seconds; reads keep the connection's
                // default timeout.
                connection.setConnectTimeout(12000);
                connection.connect();

                // Try-with-resources closes both streams even when the copy fails, so the catch
                // below can delete the file.
                try (InputStream input = new BufferedInputStream(connection.getInputStream());
                     OutputStream output = context.openFileOutput(args[1], Context.MODE_PRIVATE)) {

                    byte data[] = new byte[1024];

                    int count;
                    // count is the number of bytes actually read, so a last partial chunk, such as
                    // 300 of the 1024 bytes, is written without stale bytes.
                    while ((count = input.read(data)) != -1) {

                        output.write(data, 0, count);

                    }

                    output.flush();
                }
                saved = true;

            } catch (Exception e) {

                // A partly written file is deleted, so a later onCreateView does not find it and
                // show the panorama button for an incomplete image.
                File file = context.getFileStreamPath(args[1]);
                if (file.exists()) {

                    file.delete();

                }

            }

            return null;

        }

        @Override
        protected void onPostExecute(Void result) {

            // The 360 button is shown only when the download was saved. This reads mainLayout and
            // getActivity() without checking that the view or activity still exist.
            if (!saved) {
                return;
            }
            ImageButton imageButton360 = (ImageButton) mainLayout.findViewById(R.id.imageButton360);
            imageButton360.setVisibility(View.VISIBLE);
            imageButton360.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(getActivity(), PanoramaActivity.class);
                    intent.putExtra("imageName", "360_" + imageName);
                    startActivity(intent);

                }
            });

        }

    }


    /**
     * Loads the image from internal storage, downloading and saving it first if needed.
     */
    class BitmapDecoderTask extends AsyncTask<Void, Void, Void> {

        private final WeakReference<ImageView> imageViewReference;

        public BitmapDecoderTask(ImageView imageView) {
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        // Decode image in background.
        @Override
        protected Void doInBackground(Void... params) {
            try {

                // A cached copy under the plain image name is decoded directly, with no network
                // access.
                File imageFile = getActivity().getFileStreamPath(imageName);
                if (imageFile.exists()) {

                    bitmap = BitmapFactory.decodeFile(imageFile.toString());

                } else {

                    String imageUrl = "http://" + getResources().getString(R.string.app_host) + "/images/points/";
                    float densityValue = getResources().getDisplayMetrics().density;
                    // Density picks the size folder: below 1.5 gives 420x234, from 1.5 up to but
                    // not including 2 gives 561x313, and 2 or more gives 625x349. For example,
                    // density 2.0 requests the 625x349 folder followed by the image name.
                    if (densityValue < 1.5) {

                        imageUrl = imageUrl + "420x234/";

                    } else if (densityValue >= 1.5 && densityValue < 2) {

                        imageUrl = imageUrl + "561x313/";

                    } else {

                        imageUrl = imageUrl + "625x349/";

                    }
                    imageUrl = imageUrl + imageName;

                    try {

                        URL url = new URL(imageUrl);
                        URLConnection connection = url.openConnection();
                        connection.setConnectTimeout(12000);
                        connection.connect();

                        // The download is saved under the plain image name, so a later load finds
                        // it through the cache check above.
                        try (InputStream input = new BufferedInputStream(connection.getInputStream());
                             OutputStream output = getActivity().openFileOutput(imageName, Context.MODE_PRIVATE)) {

                            byte data[] = new byte[1024];

                            int count;
                            while ((count = input.read(data)) != -1) {

                                output.write(data, 0, count);

                            }

                            output.flush();
                        }

                        // The saved file is decoded, not the network stream, so this load matches
                        // what later loads read from storage.
                        imageFile = getActivity().getFileStreamPath(imageName);
                        if (imageFile.exists()) {

                            bitmap = BitmapFactory.decodeFile(imageFile.toString());

                        }

                    } catch (Exception e) {

                        // A partly written file is deleted, so a later load does not treat a
                        // cut-off download as a finished cache entry.
                        File file = getActivity().getFileStreamPath(imageName);
                        if (file.exists()) {

                            file.delete();

                        }

                        // Saving failed, decode straight from the network instead
                        URL url = new URL(imageUrl);
                        // This second request decodes the response directly and saves nothing. It
                        // has no connect timeout, and if it throws, the outer catch only prints
                        // the trace and bitmap stays null.
                        URLConnection connection = url.openConnection();
                        InputStream input = connection.getInputStream();
                        bitmap = BitmapFactory.decodeStream(input);

                    }

                }

            } catch (Exception e) {

                e.printStackTrace();

            }

            return null;

        }

        // Once complete, see if ImageView is still around and set bitmap.
        @Override
        protected void onPostExecute(Void aVoid) {

            // A null bitmap means each load path failed, so the view keeps its placeholder or
            // stays empty.
            if (bitmap != null) {

                // If the view was collected after onDestroyView, the weak reference returns null
                // and nothing is set.
                final ImageView imageView = imageViewReference.get();
                if (imageView != null) {

                    // Clickable images are fitted whole inside the view; other images fill the
                    // view and are cropped at the edges.
                    if (clickable) {

                        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                    } else {

                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }
                    imageView.setImageBitmap(bitmap);

                }

            }

        }

    }

}
