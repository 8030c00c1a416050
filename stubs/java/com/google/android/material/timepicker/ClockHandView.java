package com.google.android.material.timepicker;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for Material Components' clock hand, which the real library keeps package-private and
 * without these members: it holds the hand's angle and the radius of its selector circle.
 */
public class ClockHandView extends View {

    public int selectorRadius;

    public float handRotation;

    public ClockHandView(Context context) {
        super(context);
    }

    public int getSelectorRadius() {
        return selectorRadius;
    }

    /** Turns the hand to the given degrees; fromAnimator marks a frame of a running animation. */
    public static void setHandRotation(ClockHandView view, float degrees, boolean fromAnimator) {
        view.handRotation = degrees % 360;
        view.invalidate();
    }
}
