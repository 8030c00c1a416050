/*
 * Touch listener that passes events to a gesture detector only while the touched view is checked.
 * For an unchecked view it returns false, which leaves the touch to normal handling. The touched
 * view must implement Checkable, or the cast throws ClassCastException.
 */
package app.timepicker;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Checkable;

import com.google.android.material.timepicker.TimePickerView;

public class CheckableTouchListener  implements View.OnTouchListener{

    public final GestureDetector gestureDetector;

    public CheckableTouchListener(TimePickerView timePickerView,GestureDetector gestureDetector){
        this.gestureDetector = gestureDetector;
    }

    public boolean onTouch(View v, MotionEvent event) {
        if (((Checkable) v).isChecked()) {
            return gestureDetector.onTouchEvent(event);
        } else {
            return false;
        }
    }
}
