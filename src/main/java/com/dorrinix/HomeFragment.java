/*
 * Builds the home screen: it inflates a layout with a top bar, a city title and a search field,
 * then adds a main menu child fragment and a hidden search child fragment to the same content
 * frame. Every edit in the search field goes to performSearch. performSearch hands the text to
 * whichever search fragment was created for the screen size, and shows that fragment only while
 * the text is non-empty. The keyboard's search key also hides the keyboard and calls
 * sendSearchAction. Settings, drawer and keyboard calls cast the host activity to MainActivity, so
 * this fragment must live inside that activity.
 */
package com.dorrinix;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrinix.util.HttpCallback;

/**
 * Pantalla principal para seleccion de categoria o busqueda
 */
public class HomeFragment extends Fragment implements HttpCallback {

    /**
     * Root view inflated in onCreateView. setTitle and restoreViewHierarchy look up children in
     * it, so they can only run after onCreateView.
     */
    protected RelativeLayout mainLayout;
    /**
     * Created by showMainMenu. scrollUp, refreshTexts and onResume forward to it, so they expect
     * onCreateView to have run first.
     */
    protected MainMenuFragment mainMenuFragment;
    /**
     * Set by addSearchFragment during onCreateView: searchFragment on phones ("normal" screen
     * size), tabletSearchFragment on the other sizes; the other one stays null.
     */
    protected SearchFragment searchFragment;
    protected TabletSearchFragment tabletSearchFragment;
    /**
     * Faded in and out by animateSearchBar; its visibility is set only when the fade ends.
     */
    private RelativeLayout searchBarLayout;
    private EditText searchEditText;

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    /**
     * Devuelve el edittext para el buscador
     */
    public View getSearchEditText(){
        return searchEditText;
    }

    public HomeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mainLayout = (RelativeLayout)inflater.inflate(R.layout.fragment_home, container, false);

        final RelativeLayout topBarLayout = (RelativeLayout)mainLayout.findViewById(R.id.relativeLayoutTopBar);
        ImageButton imageButtonSettings = (ImageButton)mainLayout.findViewById(R.id.imageButtonSettings);
        TextView textViewHours = (TextView) mainLayout.findViewById(R.id.textViewHours);
        ImageButton imageButtonMenu = (ImageButton)mainLayout.findViewById(R.id.imageButtonMenu);
        searchBarLayout = (RelativeLayout)mainLayout.findViewById(R.id.relativeLayoutSearchBar);
        searchEditText = (EditText)mainLayout.findViewById(R.id.editTextSearch);

        // The empty listener makes the top bar clickable, so it takes taps itself instead of
        // passing them to views beneath. Sound effects are off so those taps make no click sound.
        topBarLayout.setSoundEffectsEnabled(false);
        topBarLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            }
        });

        setTitle();

        imageButtonSettings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ((MainActivity)getActivity()).showNavigationFragmentWithSettings(true);
            }
        });

        // Runs after setTitle, so this value, with a trailing space, replaces the one setTitle
        // wrote.
        textViewHours.setText(getResources().getString(R.string.hours) + " ");

        imageButtonMenu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ((MainActivity)HomeFragment.this.getActivity()).openNavigationDrawer();
            }
        });

        searchEditText.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/FjallaOne-Regular.ttf"));

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit triggers a search, including clearing the field. Any exception is
                // printed and swallowed so typing keeps working.
                try {
                    String text = s != null ? s.toString() : "";

                    performSearch(text);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

                // Only the search key also hides the keyboard and sends the search action.
                // Returning false for other actions leaves them to default handling.
                if(actionId == EditorInfo.IME_ACTION_SEARCH){
                    ((MainActivity)getActivity()).hideKeyboard(searchEditText);

                    Editable editable = searchEditText.getText();
                    String text = editable != null ? editable.toString() : "";

                    performSearch(text);
                    sendSearchAction(text);

                    return true;
                }

                return false;
            }
        });

        // The menu is added before the search fragment, and both calls run their transactions at
        // once. So by the time the text listeners can fire, one search fragment exists for
        // performSearch and sendSearchAction to use.
        showMainMenu();
        addSearchFragment();

        return mainLayout;
    }

    @Override
    public void onResume(){
        // On screens other than "normal", each resume moves the content frame back under the other
        // views. fadeMainMenu(false) then returns the menu to full opacity.
        if(!getResources().getString(R.string.screen_size).equals("normal")){
            restoreViewHierarchy();
            mainMenuFragment.fadeMainMenu(false);
        }
        super.onResume();
    }

    /*
    Interface HttpCallback
     */
    @Override
    public void httpRequestCallback(int requestCode, int requestId, String result) {

    }

    /*
    Muestra el nombre de la ciudad y las horas
     */
    protected void setTitle(){

        TextView textViewCityName = (TextView)mainLayout.findViewById(R.id.textViewCityName);
        TextView textViewHours = (TextView)mainLayout.findViewById(R.id.textViewHours);

        Typeface typefaceFjallaOne = Typeface.createFromAsset(getActivity().getAssets(), "fonts/FjallaOne-Regular.ttf");

        textViewCityName.setTypeface(typefaceFjallaOne);
        textViewCityName.setText(getResources().getString(R.string.city_name) + " ");

        textViewHours.setTypeface(typefaceFjallaOne);
        textViewHours.setText(getResources().getString(R.string.hours));
    }

    /*
    Reemplaza el layout principal con el fragment main menu
     */
    protected void showMainMenu(){

        mainMenuFragment = MainMenuFragment.newInstance();

        FragmentManager childFragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = childFragmentManager.beginTransaction();
        transaction.add(R.id.frameLayoutContent, mainMenuFragment);
        transaction.commit();
        // Runs the add immediately instead of on a later pass, so mainMenuFragment's view exists
        // when onCreateView returns.
        childFragmentManager.executePendingTransactions();
    }

    /*
    Agrega la pantalla de busqueda sobre el menu principal, oculta hasta que se escribe en la barra
     */
    protected void addSearchFragment(){

        Fragment fragment;
        // screen_size is a resource string, so the choice follows the device's resource
        // qualifiers. Only one of the two fields is set.
        if(getResources().getString(R.string.screen_size).equals("normal")){
            searchFragment = SearchFragment.newInstance();
            fragment = searchFragment;
        }
        else{
            tabletSearchFragment = TabletSearchFragment.newInstance();
            fragment = tabletSearchFragment;
        }

        FragmentManager childFragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = childFragmentManager.beginTransaction();
        transaction.add(R.id.frameLayoutContent, fragment);
        // Adding and hiding happen in one transaction, so the search view starts hidden and only
        // performSearch shows it.
        transaction.hide(fragment);
        transaction.commit();
        childFragmentManager.executePendingTransactions();
    }

    /*
    Busca el texto y muestra los resultados sobre el menu mientras la barra tenga texto
     */
    protected void performSearch(String text){

        Fragment fragment;
        // Relies on addSearchFragment having set one of the two fields; a null searchFragment
        // means the tablet variant is in use.
        if(searchFragment != null){
            searchFragment.performSearch(text);
            fragment = searchFragment;
        }
        else{
            tabletSearchFragment.performSearch(text);
            // TabletSearchFragment leaves its layout INVISIBLE for its host to show
            tabletSearchFragment.getMainLayout().setVisibility(View.VISIBLE);
            fragment = tabletSearchFragment;
        }

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // Visibility follows the text: typing "a" shows the results over the menu, and deleting
        // back to "" hides them again.
        if(text.length() > 0){
            transaction.show(fragment);
        }
        else{
            transaction.hide(fragment);
        }
        transaction.commit();
    }

    protected void sendSearchAction(String text){

        // Same branch choice as performSearch; reached only from the keyboard's search key.
        if(searchFragment != null){
            searchFragment.sendSearchAction(text);
        }
        else{
            tabletSearchFragment.sendSearchAction(text);
        }
    }

    public void scrollUp(){
        mainMenuFragment.scrollUp();
    }

    public void refreshTexts(){
        mainMenuFragment.refreshTexts();
    }

    /**
     * Muestra la barra de busqueda
     * @param isToShow true si se desea mostrar la barra
     */
    protected void animateSearchBar(final boolean isToShow){

        AlphaAnimation animation;
        // Opacity goes 0 to 1 to show the bar, or 1 to 0 to hide it, over 350 ms.
        if(isToShow){
            animation = new AlphaAnimation(0.0f, 1.0f);
        }
        else{
            animation = new AlphaAnimation(1.0f, 0.0f);
        }

        animation.setDuration(350);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The final visibility is applied when the fade ends, while the keyboard calls
                // below run at once without waiting for it.
                if(isToShow){
                    searchBarLayout.setVisibility(View.VISIBLE);
                }
                else{
                    searchBarLayout.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        searchBarLayout.startAnimation(animation);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)searchBarLayout.getLayoutParams();

        if(isToShow){
            ((MainActivity)getActivity()).showKeyboard(searchEditText);
        }
        else{
            ((MainActivity)getActivity()).hideKeyboard(searchEditText);
        }
    }

    public void restoreViewHierarchy(){

        View frameLayout = mainLayout.findViewById(R.id.frameLayoutContent);

        // Removing the content frame and re-adding it at index 0 makes it the first child.
        // RelativeLayout draws its first child first, so the frame ends up beneath the top bar and
        // search bar.
        mainLayout.removeView(frameLayout);
        mainLayout.addView(frameLayout, 0);
    }
}
