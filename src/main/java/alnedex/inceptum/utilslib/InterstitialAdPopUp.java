/*
 * Activity tied to an interstitial ad overlay, with a public static adShowing flag that any code
 * in the process can read. A Handler created in onCreate drives shakeRunnable, which every five
 * seconds plays the shake animation on the overlay's icon and slowly enlarges it. Once overlayView
 * is null, shakeRunnable stops itself through releaseAd. When the launching action contains
 * "show_ad", onResume and onPause clear adShowing and finish, so that instance closes as soon as
 * it reaches the foreground. Back moves the whole task to the background instead of finishing.
 */
package alnedex.inceptum.utilslib;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class InterstitialAdPopUp extends Activity {

    /**
     * Cleared here by releaseAd, onPause and onResume; because it is static, it holds one value
     * for the whole process.
     */
    public static boolean adShowing = false;
    com.google.android.gms.ads.InterstitialAd interstitialAd;

    ViewGroup overlayView;
    ImageView iconView;
    WindowManager.LayoutParams overlayParams;

    private final long shakeIntervalMs = 5000;
    /**
     * Number of animation ends needed before each growth step. With the 5000 ms interval, 362 ends
     * (the counter climbs from 0 to 361, then the icon grows) take about 1810 s, roughly half an
     * hour per 10 dp step.
     */
    private final int shakeThreshold = 360;
    private int shakeCounter = 0;
    private final String logTag = "InterstitialAdPopUp";
    private boolean logEnabled = true;
    private WindowManager windowManager = null;
    private Handler handler = null;
    String action;
    boolean vibrated = false;

    /**
     * Short single buzz: pattern {0, 50} waits 0 ms and then vibrates for 50 ms, and repeat index
     * -1 plays it once. Exceptions, including a null vibrator service, are caught and printed.
     */
    Runnable vibrateRunnable = new Runnable() {
        @Override
        public void run() {
            vibrated = true;
            try {
                Vibrator vibrator;
                vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                vibrator.vibrate(new long[]{0, 50}, -1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Self-rescheduling tick: while overlayView is set, it reposts itself before animating, so
     * ticks stay 5000 ms apart. Once overlayView is null, it releases the ad instead of reposting.
     */
    Runnable shakeRunnable = new Runnable() {
        @Override
        public void run() {
            if (overlayView == null) {
                releaseAd();
            } else {
                handler.postDelayed(shakeRunnable, shakeIntervalMs);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final Animation animation = AnimationUtils.loadAnimation(
                                getApplicationContext(), R.anim.shake);

                        animation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                try {
                                    LinearLayout.LayoutParams LLParams = (LinearLayout.LayoutParams) iconView.getLayoutParams();
                                    // Growth happens only while the overlay is attached and the
                                    // icon is under 100 dp. The check runs before adding, so an
                                    // icon at 95 dp grows to 105 dp and then stops.
                                    if (overlayView != null) //just in case
                                        if (overlayView.getParent() != null)
                                            if (LLParams.height < CommonUtils.dpToPx(InterstitialAdPopUp.this, 100.0F)) {
                                                // grow the icon a little once enough shakes have passed
                                                if (shakeCounter > shakeThreshold) {
                                                    LLParams.height = LLParams.height + CommonUtils.dpToPx(getApplicationContext(), 10.0F);
                                                    iconView.setLayoutParams(LLParams);
                                                    shakeCounter = 0;
                                                } else {
                                                    shakeCounter++;
                                                }
                                            }
                                    // Runs whether or not the icon grew; if the overlay is not
                                    // attached to the window manager, the call throws and the
                                    // catch below prints it.
                                    windowManager.updateViewLayout(overlayView, overlayParams);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        overlayView.findViewById(R.id.icon).startAnimation(animation);

                    }
                });
            }
        }
    };

    /**
     * Removes pending shake ticks, drops the ad and overlay references, and then clears adShowing.
     */
    private void releaseAd() {

        handler.removeCallbacks(shakeRunnable);
        interstitialAd = null;
        overlayParams = null;
        iconView = null;
        overlayView = null;
        adShowing = false;

    }

    @Override
    public void onBackPressed() {
        if (logEnabled) Log.e(logTag, "onBackPressed");
        // The true argument moves the task back even when this is not its root activity; the
        // activity stays alive in the background.
        moveTaskToBack(true);
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        action = getIntent().getAction();
        // Created on the main thread, so shakeRunnable and the delayed work it posts run on that
        // thread's looper.
        handler = new Handler();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
    }

    @Override
    protected void onDestroy() {
        Log.e(logTag, "onDestroy()");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only instances started with an action containing "show_ad" close themselves on pause;
        // other actions leave the activity alive.
        if (action != null)
            if (action.contains("show_ad")) {
                Log.e("onPause", "ok");
                try {
                    overridePendingTransition(0, 0);
                    adShowing = false;
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // For "show_ad" launches, resuming at once resets adShowing and finishes without
        // animation, so this activity does not stay on screen in that mode.
        if (action != null)
            if (action.contains("show_ad")) {
                Log.e("onResume", "ok");
                overridePendingTransition(0, 0);
                adShowing = false;
                finish();
            }
    }
}
