/*
 * Plays the splash logo animation while app checks run, then opens MainActivity once both are
 * finished. startMainActivity polls every 100 ms until minTimePassed, set when the animation ends,
 * and the inherited otherAppsUpdated flag are both true. It then forwards the showNotification
 * extra and finishes.
 */
package com.valmerex;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.winappsdk.WinAppChecker;

public class SplashActivity extends com.dorrinix.SplashActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WinAppChecker.startChecking(this);
        checkAppVersion("fib");

    }

    @Override
    protected void animateSplash() {
        ImageView logoImageView = (ImageView) findViewById(R.id.imageViewLogo);


        // The logo starts 20% of its own height below its place and slides up to it while fading
        // from transparent to opaque.
        TranslateAnimation slideUpAnimation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0f, TranslateAnimation.ABSOLUTE, 0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.2f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        AlphaAnimation fadeInAnimation = new AlphaAnimation(0, 1);

        // Passing true makes both children share the set's interpolator. The duration and
        // fillAfter set on the set apply to both, so the logo stays visible when the animation
        // ends.
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setDuration(1000);
        animationSet.setInterpolator(new DecelerateInterpolator());
        animationSet.setFillAfter(true);
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The splash can only leave after this point, so the 1000 ms animation is also the
                // minimum splash time.
                minTimePassed = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        animationSet.addAnimation(slideUpAnimation);
        animationSet.addAnimation(fadeInAnimation);
        logoImageView.startAnimation(animationSet);
    }

    @Override
    protected void startMainActivity() {
        if (minTimePassed && otherAppsUpdated) {
            // showNotification is false unless the launching intent carried it as true, and it is
            // always put on the MainActivity intent.
            Bundle extras = getIntent().getExtras();
            boolean showNotification = false;
            if (extras != null) {
                showNotification = extras.getBoolean("showNotification", false);
            }
            Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);
            mainIntent.putExtra("showNotification", showNotification);
            SplashActivity.this.startActivity(mainIntent);

            SplashActivity.this.finish();
        } else {
            // Retry until the splash animation and app checks are done
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startMainActivity();
                }
            }, 100);
        }
    }

}
