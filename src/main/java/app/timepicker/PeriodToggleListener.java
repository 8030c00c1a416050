/*
 * Toggle-group listener that tells the time picker whether the changed button is the PM button.
 * The isChecked flag is not read, so the value passed on depends only on which button id changed.
 */
package app.timepicker;

import com.google.android.material.R;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.timepicker.TimePickerView;

public class PeriodToggleListener implements MaterialButtonToggleGroup.OnButtonCheckedListener {

    public final TimePickerView timePickerView;

    public PeriodToggleListener(TimePickerView timePickerView){
        this.timePickerView = timePickerView;
    }

    @Override
    public void onButtonChecked(MaterialButtonToggleGroup materialButtonToggleGroup, int checkedId, boolean isChecked) {

            // Any id other than the PM button, such as the AM button, counts as not PM.
            boolean isPM = checkedId == R.id.material_clock_period_pm_button;
            TimePickerView.notifyPeriodChange(timePickerView, isPM);

    }
}
