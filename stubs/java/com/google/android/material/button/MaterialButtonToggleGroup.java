package com.google.android.material.button;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for Material Components' button toggle group: only the listener type that the
 * time-picker's period toggle implements. The Material AAR is not used: its package-private
 * timepicker classes would clash with the stand-ins beside this one, and its resources need
 * AppCompat's.
 */
public class MaterialButtonToggleGroup extends LinearLayout {

    public MaterialButtonToggleGroup(Context context) {
        super(context);
    }

    public interface OnButtonCheckedListener {
        void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked);
    }
}
