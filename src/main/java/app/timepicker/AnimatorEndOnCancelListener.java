/*
 * Animator listener that calls end() on an animator when it is cancelled, so the animation moves
 * to its end state instead of stopping partway. The view passed to the constructor is not kept.
 */
package app.timepicker;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.google.android.material.timepicker.ClockHandView;

public class AnimatorEndOnCancelListener extends AnimatorListenerAdapter {

    public AnimatorEndOnCancelListener(ClockHandView view){
    }

    @Override
    public void onAnimationCancel(Animator animator) {
        animator.end();
    }
}
