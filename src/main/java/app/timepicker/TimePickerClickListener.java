/*
 * Click listener that tells the time picker view its selection changed on every click, whatever
 * view was clicked; the clicked view is not passed on.
 */
package app.timepicker;

import android.view.View;

import com.google.android.material.timepicker.TimePickerView;

public class TimePickerClickListener implements View.OnClickListener {

    public final TimePickerView timePickerView;

    public TimePickerClickListener(TimePickerView timePickerView){
        this.timePickerView = timePickerView;
    }

    @Override
    public void onClick(View v) {
        TimePickerView.notifySelectionChange(timePickerView);
    }
}
