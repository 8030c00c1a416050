/*
 * Passes each animated value from a ValueAnimator to the clock hand's rotation, with true as the
 * third argument, on every frame.
 */
package app.timepicker;

import android.animation.ValueAnimator;

import com.google.android.material.timepicker.ClockHandView;

public class ClockHandAnimationListener implements  ValueAnimator.AnimatorUpdateListener{

    public final ClockHandView clockHandView;

    public ClockHandAnimationListener(ClockHandView view){
        clockHandView = view;
    }

    public void onAnimationUpdate(ValueAnimator animator) {
        // The animator must produce Float values, or this cast fails.
        float value = (float) animator.getAnimatedValue();
        ClockHandView.setHandRotation(clockHandView, value, true);
    }
}
