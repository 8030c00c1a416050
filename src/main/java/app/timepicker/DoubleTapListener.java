/*
 * Gesture listener that notifies the time picker view of every double tap. It still returns the
 * base class result, which is false, so the tap is not reported as consumed.
 */
package app.timepicker;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.google.android.material.timepicker.TimePickerView;

public   class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {

    public final TimePickerView timePickerView;

    public DoubleTapListener(TimePickerView timePickerView){
        super();
        this.timePickerView = timePickerView;
    }

    public boolean onDoubleTap(MotionEvent e) {
        boolean retValue = super.onDoubleTap(e);
        TimePickerView.notifyDoubleTap(timePickerView);
        return retValue;
    }



}
