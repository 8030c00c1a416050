package com.google.android.material.timepicker;

import android.content.Context;
import android.util.SparseArray;
import android.widget.TextView;

import app.timepicker.ClockFacePreDrawListener;
import app.timepicker.RadialViewGroup;

/**
 * Stand-in for Material Components' clock face, which the real library keeps package-private and
 * without these members: a RadialViewGroup with a clock hand and value labels that sets its radius
 * once it is shown.
 */
public class ClockFaceView extends RadialViewGroup {

    public final ClockHandView clockHandView;

    public final SparseArray<TextView> labels = new SparseArray<>();

    public int clockHandPadding;

    public ClockFaceView(Context context) {
        super(context);
        clockHandView = new ClockHandView(context);
        getViewTreeObserver().addOnPreDrawListener(new ClockFacePreDrawListener(this));
    }

    public static ClockHandView getClockHandView(ClockFaceView view) {
        return view.clockHandView;
    }

    public static int getClockHandPadding(ClockFaceView view) {
        return view.clockHandPadding;
    }

    public static SparseArray<TextView> getLabels(ClockFaceView view) {
        return view.labels;
    }

    /** Sets the radius the labels sit on and lays them out again. */
    public void setRadius(int radius) {
        circleRadius = radius;
        arrangeChildren();
    }
}
