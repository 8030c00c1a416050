package com.google.android.material.timepicker;

import android.content.Context;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Stand-in for Material Components' time-picker view, which the real library keeps
 * package-private and without these members: its listeners' notifications (selection, period,
 * double tap) go on to the listeners set here; the period listener gets whether PM was chosen.
 */
public class TimePickerView extends ConstraintLayout {

    public Runnable onSelectionChange;

    public OnPeriodChangeListener onPeriodChange;

    public Runnable onDoubleTap;

    public TimePickerView(Context context) {
        super(context);
    }

    public static void notifySelectionChange(TimePickerView view) {
        run(view.onSelectionChange);
    }

    public static void notifyPeriodChange(TimePickerView view, boolean isPM) {
        if (view.onPeriodChange != null) {
            view.onPeriodChange.onPeriodChange(isPM);
        }
    }

    public static void notifyDoubleTap(TimePickerView view) {
        run(view.onDoubleTap);
    }

    public interface OnPeriodChangeListener {
        void onPeriodChange(boolean isPM);
    }

    private static void run(Runnable listener) {
        if (listener != null) {
            listener.run();
        }
    }
}
