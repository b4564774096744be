/*
 * Builds the category menu. It loads the top-level categories (parent id "0") through
 * CityContentManager, sorts them by position, and inflates one row_home row per category into
 * linearLayoutMain. Before any row is built, one text size is worked out from the longest word
 * across all names, so every title shares it. Each row's background is the category image scaled
 * to screen width, with its right-hand strip blurred into separate pressed and not-pressed
 * versions. The title's width and the vertical margins come from the measured placeholder height.
 * refreshTexts later rewrites the titles and margins of existing rows, matching them to categories
 * by the id stored as a tag.
 */
package com.dorrinix;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrinix.data.Category;
import com.dorrinix.database.CityContentManager;
import com.dorrinix.util.ImageEditor;
import com.dorrinix.util.views.MainMenuScrollView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Pantalla para seleccion de categoria
 */
public class MainMenuFragment extends Fragment {

    public static MainMenuFragment newInstance() {
        return new MainMenuFragment();
    }

    /**
     * Root of the inflated menu layout; every later lookup (rows, scroll view, fades) goes through
     * it.
     */
    protected RelativeLayout mainLayout;
    /**
     * Target of scrollUp; set only when onCreateView builds the menu.
     */
    private MainMenuScrollView scrollView;
    private RelativeLayout promosButton;

    public MainMenuFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mainLayout = (RelativeLayout)inflater.inflate(R.layout.fragment_main_menu, container, false);

        if(mainLayout != null){

            // Obtenemos las categorias de la base y las ordenamos por posicion
            ArrayList<Category> categories = CityContentManager.getCategoriesByParentId("0", getActivity());
            // Sorts ascending by position, so a category at position 1 comes before one at
            // position 3 whatever the database order.
            Collections.sort(categories, new Comparator<Category>() {
                @Override
                public int compare(Category category1, Category category2) {
                    return category1.getPosition() - category2.getPosition();
                }
            });

            scrollView = (MainMenuScrollView)mainLayout.findViewById(R.id.scrollView);
            LinearLayout linearLayout = (LinearLayout) mainLayout.findViewById(R.id.linearLayoutMain);

            promosButton = (RelativeLayout)mainLayout.findViewById(R.id.relativeLayoutButtonSearch);
            TextView textViewPromosAvailable = (TextView)mainLayout.findViewById(R.id.textViewAvailablePromos);

            // Obtenemos los puntos de interes con promociones y ocultamos el boton de promociones si la cantidad 0
            int promotedPOICount = CityContentManager.getPointsOfInterestWithPromo(getActivity()).size();
            // With no promoted points of interest the button is removed from layout; otherwise it
            // opens promotions and shows the count, e.g. "3 " followed by the available_promos
            // string.
            if(promotedPOICount == 0){
                promosButton.setVisibility(View.GONE);
            }
            else{
                promosButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        ((MainActivity)getActivity()).showNavigationFragmentWithPromos(true);
                    }
                });

                textViewPromosAvailable.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/FjallaOne-Regular.ttf"));
                textViewPromosAvailable.setText(promotedPOICount + " " + getResources().getString(R.string.available_promos));
            }

            // Calculamos el tamano del texto a aplicar para todas las vistas segun el texto mas largo
            float textViewCategoryNameTextSize = getCategoryNameTextViewTextSize(categories);

            for(Category category : categories){

                // A row that throws is printed and skipped, so the remaining categories are still
                // added.
                try{
                    View row = createRowForCategory(category, textViewCategoryNameTextSize);

                    linearLayout.addView(row);
                }
                catch(Exception ex){
                    ex.printStackTrace();
                }
            }
        }

        return mainLayout;
    }

    private void hintSearchButton(){
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {

                scrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    }
                }, 800);
            }
        }, 800);
    }

    /*
    Obtenida la lista de categorias, calculamos cual es el nombre mas largo como referencia para obtener un tamaño de letra
    que haga que todos los nombres de categoria entren en el ancho de su columna
    Devolvemos el tamaño a usar para todos los TextViews de categoria
     */
    private float getCategoryNameTextViewTextSize(ArrayList<Category> categories){

        // Stays 0 if the probe row cannot be inflated.
        float textViewTextSize = 0;
        String longestName = "";

        for(Category category : categories){

            // Names are split on spaces and the word with the most characters wins, measured by
            // count, not by pixel width. With an empty category list it stays "", which measures
            // 0, so the layout size is kept.
            String[] words = category.getName().split(" ");
            for(String string : words){
                if(string.length() > longestName.length())
                    longestName = string;
            }
        }

        ViewGroup parent = (ViewGroup)mainLayout.findViewById(R.id.linearLayoutMain);
        // Probe row inflated without attaching; it is used only for measuring and never added to
        // the menu.
        View row = getActivity().getLayoutInflater().inflate(R.layout.row_home, parent, false);
        if(row != null){

            ImageView imageViewPlaceholderBottom = (ImageView)row.findViewById(R.id.imageViewPlaceholderBottom);
            TextView textViewCategoryName = (TextView)row.findViewById(R.id.textViewCategoryName);

            textViewCategoryName.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/FjallaOne-Regular.ttf"));

            int rowWidth;

            int widthSpec  = View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED);
            // With UNSPECIFIED specs the placeholder reports its natural size, which is taken as
            // the row width.
            imageViewPlaceholderBottom.measure(widthSpec, heightSpec);

            rowWidth = imageViewPlaceholderBottom.getMeasuredWidth();

            // 8.5 dp on each side is removed: at density 2.0 that is 17 px, so a 720 px row leaves
            // 686 px for the text.
            int dipPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8.5f, getResources().getDisplayMetrics());
            int textViewWidth = rowWidth - (dipPadding * 2);
            Paint paint = new Paint();

            paint.set(textViewCategoryName.getPaint());
            // paint.set copies the TextView's paint, so the sizes fitTextOnWidth tries change this
            // Paint and not the TextView's.
            paint.setTextSize(textViewCategoryName.getTextSize());

            float textWidth = paint.measureText(longestName);

            // Sizes here are in pixels, from getTextSize, and createRowForCategory applies them
            // with COMPLEX_UNIT_PX.
            if(textWidth > textViewWidth){
                textViewTextSize = fitTextOnWidth(longestName, textViewCategoryName.getTextSize(), textViewWidth, paint);
            }
            else{
                textViewTextSize = textViewCategoryName.getTextSize();
            }
        }

        return textViewTextSize;
    }

    /**
     * Achica el tamaño de fontSize segun se necesite para ajustar las palabras al ancho del TextView
     * @param text texto a ajustar
     * @param fontSize tamaño original
     * @param textWidth ancho necesario
     * @param paint paint usado para medir el texto
     * @return tamano de la fuente para que quepa todo el texto
     */
    private float fitTextOnWidth(String text, float fontSize, int textWidth, Paint paint) {
        int targetWidth = textWidth;

        // A zero or negative target width yields size 0.
        if (targetWidth <= 0) {
            return 0;
        }

        // Binary search between the given size and 2 px. Each step measures the text at the
        // midpoint: if it reaches the target width, hi drops to the midpoint; otherwise lo rises
        // to it.
        float hi = fontSize;
        float lo = 2;
        final float threshold = 0.5f;

        // Stops once the bounds are within 0.5 px. From 40 and 2 the gap halves 38, 19, 9.5 and so
        // on, so after 7 steps it is about 0.3.
        while ((hi - lo) > threshold) {
            float size = (hi+lo)/2;
            paint.setTextSize(size);
            if(paint.measureText(text) >= targetWidth)
                hi = size;
            else
                lo = size;
        }

        // lo is the largest tried size whose text measured narrower than the target, or 2 if every
        // tried size was too wide.
        return lo;
    }

    /**
     * Creamos la vista que corresponde a cada fila de la pantalla principal
     * @param category info de la categoria
     * @param textViewCategoryNameTextSize tamaño de todos los titulos de la pantalla principal
     * @return el View creado
     */
    protected View createRowForCategory(final Category category, float textViewCategoryNameTextSize){

        ViewGroup parent = (ViewGroup)mainLayout.findViewById(R.id.linearLayoutMain);
        View row = getActivity().getLayoutInflater().inflate(R.layout.row_home, parent, false);
        if(row != null){

            DisplayMetrics metrics = getResources().getDisplayMetrics();

            final ImageView imageViewPlaceholderBottom = (ImageView)row.findViewById(R.id.imageViewPlaceholderBottom);
            final ImageView imageViewBackground = (ImageView)row.findViewById(R.id.imageViewBackground);
            ImageView imageViewLightLine = (ImageView)row.findViewById(R.id.imageViewLightLine);
            ImageView imageViewShadowLine = (ImageView)row.findViewById(R.id.imageViewShadowLine);
            final ImageButton imageButtonRow = (ImageButton)row.findViewById(R.id.imageButtonRow);
            ImageView imageViewCategoryIcon = (ImageView)row.findViewById(R.id.imageViewCategoryIcon);
            TextView textViewCategoryName = (TextView)row.findViewById(R.id.textViewCategoryName);

            int rowHeight;

            int widthSpec  = View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED);
            imageViewPlaceholderBottom.measure(widthSpec, heightSpec);

            // Row height comes from the placeholder's natural size and is reused below to space
            // the icon and title vertically.
            rowHeight = imageViewPlaceholderBottom.getMeasuredHeight();

            // Creo el bitmap para el background

            File filesDirectory = getActivity().getFilesDir();
            // Image and icon names are resolved inside the app's files directory; a null directory
            // gives an empty path.
            String filePath = filesDirectory == null ? "" : filesDirectory.getAbsolutePath() + "/" + category.getImageName();

            Bitmap imageBitmap = BitmapFactory.decodeFile(filePath);
            // Scales to the screen width and keeps the aspect ratio. Multiplying before dividing
            // keeps integer precision: a 1000×400 image on a 720 px screen becomes 720×288.
            imageBitmap = Bitmap.createScaledBitmap(imageBitmap, metrics.widthPixels, ((imageBitmap.getHeight() * metrics.widthPixels) / imageBitmap.getWidth()), true);

            // The same dimension pads the light and shadow lines and sets the width of the
            // right-hand strip cut from the image.
            int dipPaddingShadowAndLightLine = (int)getResources().getDimension(R.dimen.main_menu_row_button);

            imageViewLightLine.setPadding(0, 0, dipPaddingShadowAndLightLine, 0);
            imageViewShadowLine.setPadding(0, 0, dipPaddingShadowAndLightLine, 0);

            // Two full-height portions are cut: one of width (image width minus the strip), and
            // one of the strip's width using the negative offset shown.
            Bitmap rowPartBitmap = ImageEditor.obtainBitmapPortion(imageBitmap, 0, 0, imageBitmap.getWidth() - dipPaddingShadowAndLightLine, imageBitmap.getHeight());
            Bitmap blurBitmap = ImageEditor.obtainBitmapPortion(imageBitmap, -(imageBitmap.getWidth() - dipPaddingShadowAndLightLine), 0, dipPaddingShadowAndLightLine, imageBitmap.getHeight());

            // The strip is blurred with radius 10 for the pressed state and 16 for the normal
            // state. The shared source is recycled only after both blurred copies exist.
            Bitmap blurPressedBitmap = ImageEditor.blurBitmap(blurBitmap, 10);
            Bitmap blurNotPressedBitmap = ImageEditor.blurBitmap(blurBitmap, 16);
            blurBitmap.recycle();

            // Joining the unblurred part with each blurred strip gives one full background per
            // touch state; both are captured by the touch listener below.
            final Bitmap notPressedBitmap = ImageEditor.joinBitmapsHorizontally(rowPartBitmap, blurNotPressedBitmap);
            final Bitmap pressedBitmap = ImageEditor.joinBitmapsHorizontally(rowPartBitmap, blurPressedBitmap);

            imageViewBackground.setImageBitmap(notPressedBitmap);

            // The category id stored here is read back as an Integer by the click listener and
            // matched by refreshTexts.
            imageButtonRow.setTag(category.getId());

            imageButtonRow.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {

                    // Masking drops the pointer index bits so down and up are recognised on
                    // multi-touch events too.
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN: {
                            imageViewBackground.setImageBitmap(pressedBitmap);
                            ((ImageButton)view).setImageDrawable(getResources().getDrawable(R.drawable.button_home_row_pressed));
                            break;
                        }

                        case MotionEvent.ACTION_UP: {
                            imageViewBackground.setImageBitmap(notPressedBitmap);
                            ((ImageButton)view).setImageDrawable(getResources().getDrawable(R.drawable.button_home_row));
                            break;
                        }
                    }

                    // Returning false leaves the event unconsumed, so the click listener still
                    // receives the tap.
                    return false;
                }
            });

            imageButtonRow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    ((MainActivity)getActivity()).showNavigationFragmentWithCategory((Integer) view.getTag());
                }
            });

            filesDirectory = getActivity().getFilesDir();
            filePath = filesDirectory == null ? "" : filesDirectory.getAbsolutePath() + "/" + category.getIconName();

            // decodeFile gives null when the icon cannot be read; iconHeight then counts as 0.
            Bitmap bitmapIcon = BitmapFactory.decodeFile(filePath);
            imageViewCategoryIcon.setImageBitmap(bitmapIcon);

            textViewCategoryName.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/FjallaOne-Regular.ttf"));

            String categoryNameUpperCase = category.getName().toUpperCase();
            textViewCategoryName.setText(categoryNameUpperCase);
            textViewCategoryName.setTextColor(getResources().getColor(R.color.main_menu_text));
            // Pixel unit, matching the pixel value computed by getCategoryNameTextViewTextSize.
            textViewCategoryName.setTextSize(TypedValue.COMPLEX_UNIT_PX, textViewCategoryNameTextSize);

            float shadowRadius = 1;
            float shadowDx = 0;
            float shadowDy = 1;

            textViewCategoryName.setShadowLayer(shadowRadius, shadowDx, shadowDy, Color.WHITE);

            float width = adjustTextViewWidthToContent(textViewCategoryName, category.getName().toUpperCase(), dipPaddingShadowAndLightLine);

            // Medimos el tamaño del texto display

            int textViewCategoryNameWidth = (int)width;
            int textViewCategoryNameHeight;

            int iconHeight = bitmapIcon != null ? bitmapIcon.getHeight() : 0;

            widthSpec  = View.MeasureSpec.makeMeasureSpec(textViewCategoryNameWidth, View.MeasureSpec.EXACTLY);
            heightSpec = View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED);
            // Measuring at exactly the computed width lets the title wrap between words and
            // reports its real height.
            textViewCategoryName.measure(widthSpec, heightSpec);

            textViewCategoryNameHeight = textViewCategoryName.getMeasuredHeight();

            // Splits the leftover height into thirds: with row 300, icon 120 and text 60 px the
            // margin is 40. The icon then gets 4 dp + 40 and the title 40 − 2 dp.
            int textViewTopMargin = (rowHeight - iconHeight - textViewCategoryNameHeight) / 3;

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)imageViewCategoryIcon.getLayoutParams();
            if(layoutParams != null){
                layoutParams.topMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()) + textViewTopMargin;
            }

            layoutParams = (RelativeLayout.LayoutParams)textViewCategoryName.getLayoutParams();
            if(layoutParams != null){
                layoutParams.topMargin = textViewTopMargin - (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
            }
        }

        return row;
    }

    /*
    Ajustamos el ancho del textView para que se ajuste a las palabras y rompa de linea a la altura
    correcta, tambien nos fijamos de centrarlo
     */
    protected float adjustTextViewWidthToContent(TextView textView, String text, int containerWidth){

        // Returns 0 when the TextView has no layout params, since the width then stays 0 and the
        // branch below requires params.
        float textViewCategoryNameWidth = 0;
        int textViewWidth = 0;

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)textView.getLayoutParams();

        if(layoutParams != null){
            // containerWidth here is the main_menu_row_button dimension passed by both callers,
            // minus the current side margins.
            textViewWidth = containerWidth - layoutParams.leftMargin - layoutParams.rightMargin;
        }

        // Obtengo la palabra mas larga, de acuerdo a la cantidad de caracteres
        String[] words = text.split(" ");
        String longestWord = "";
        for(String string : words){

            if(string.length() > longestWord.length())
                longestWord = string;
        }

        // Medimos el texto para ver si entra con el tamaño original
        Paint textPaint = textView.getPaint();
        // Uses the TextView's own paint, so its text size must already be set, as
        // createRowForCategory does before calling.
        float textWidth = textPaint.measureText(longestWord);
        // When the longest word is wider than the space, the leftover container width is split
        // evenly into both margins. For example, a container of 200 with margins 10/10 leaves 180;
        // a 190 px word then gives margins of 5 each and a returned width of 190.
        if(textWidth > textViewWidth && layoutParams != null){

            // Centramos el textwidth
            float margin = containerWidth - textWidth;

            layoutParams.leftMargin = (int)(margin / 2);
            layoutParams.rightMargin = (int)(margin / 2);

            textView.setLayoutParams(layoutParams);

            textViewCategoryNameWidth = textWidth;
        }
        else{
            textViewCategoryNameWidth = textViewWidth;
        }

        return textViewCategoryNameWidth;
    }

    /**
     * Aplica una animacion de alpha al contenedor de las filas del menu principal
     * @param fadeOut true si se quiere aplicar el fade
     */
    public void fadeMainMenu(boolean fadeOut){

        AlphaAnimation alpha;

        // Fading out takes opacity from 1 to 0 over 100 ms.
        if(fadeOut){
            alpha = new AlphaAnimation(1.0f, 0.0f);
            alpha.setDuration(100);
        }
        else{
            // A zero-length 1-to-1 animation replaces any earlier fade and, kept by fillAfter,
            // leaves the rows fully opaque.
            alpha = new AlphaAnimation(1.0f, 1.0f);
            alpha.setDuration(0);
        }

        // fillAfter keeps the end alpha after the animation stops; without it the rows would jump
        // back to full opacity.
        alpha.setFillAfter(true);

        LinearLayout linearLayout = (LinearLayout)mainLayout.findViewById(R.id.linearLayoutMain);
        linearLayout.startAnimation(alpha);
    }

    public void scrollUp(){
        scrollView.scrollTo(0, 0);
    }

    /**
     * Reposiciona y recalcula los textos de las filas del menu principal
     */
    public void refreshTexts(){

        // Re-read but not sorted, since each row is matched to its category by tag rather than by
        // index.
        ArrayList<Category> categories = CityContentManager.getCategoriesByParentId("0", getActivity());
        LinearLayout linearLayoutMain = (LinearLayout)mainLayout.findViewById(R.id.linearLayoutMain);

        for(int i = 0; i < linearLayoutMain.getChildCount(); i++){

            View view = linearLayoutMain.getChildAt(i);
            if(view != null){

                // Rows are matched to categories by the category id stored as the row button's tag.
                Object tag = view.findViewById(R.id.imageButtonRow).getTag();
                Category category = null;
                for(Category candidate : categories){
                    // A row whose button has no tag, or whose id matches no current category, is
                    // skipped unchanged.
                    if(tag != null && tag.equals(candidate.getId())){
                        category = candidate;
                        break;
                    }
                }
                if(category == null){
                    continue;
                }

                ImageView imageViewPlaceholderBottom = (ImageView)view.findViewById(R.id.imageViewPlaceholderBottom);
                ImageView imageViewCategoryIcon = (ImageView)view.findViewById(R.id.imageViewCategoryIcon);
                TextView textViewCategoryName = (TextView)view.findViewById(R.id.textViewCategoryName);
                // Only the title text and vertical margins are redone; the background, text size
                // and icon image stay as built.
                textViewCategoryName.setText(category.getName().toUpperCase());

                int dipPaddingShadowAndLightLine = (int)getResources().getDimension(R.dimen.main_menu_row_button);
                // adjustTextViewWidthToContent reads the title's current margins, which include
                // any set by earlier calls.
                float width = adjustTextViewWidthToContent(textViewCategoryName, category.getName().toUpperCase(), dipPaddingShadowAndLightLine);

                // Medimos el tamaño del texto display
                File filesDirectory = getActivity().getFilesDir();
                String filePath = filesDirectory == null ? "" : filesDirectory.getAbsolutePath() + "/" + category.getIconName();

                Bitmap bitmapIcon = BitmapFactory.decodeFile(filePath);
                int iconHeight = bitmapIcon != null ? bitmapIcon.getHeight() : 0;

                int textViewCategoryNameWidth = (int)width;
                int textViewCategoryNameHeight;

                int widthSpec  = View.MeasureSpec.makeMeasureSpec(textViewCategoryNameWidth, View.MeasureSpec.EXACTLY);
                int heightSpec = View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED);
                textViewCategoryName.measure(widthSpec, heightSpec);

                textViewCategoryNameHeight = textViewCategoryName.getMeasuredHeight();

                // Uses the placeholder's stored measured height from earlier measurement, then
                // applies the same thirds split as createRowForCategory.
                int textViewTopMargin = (imageViewPlaceholderBottom.getMeasuredHeight() - iconHeight - textViewCategoryNameHeight) / 3;

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)imageViewCategoryIcon.getLayoutParams();
                if(layoutParams != null){
                    layoutParams.topMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()) + textViewTopMargin;
                }

                layoutParams = (RelativeLayout.LayoutParams)textViewCategoryName.getLayoutParams();
                if(layoutParams != null){
                    layoutParams.topMargin = textViewTopMargin - (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
                }
            }
        }
    }
}
