package app.timepicker;

import static org.junit.Assert.assertEquals;

import android.text.InputFilter;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MaxValueInputFilterTest {

    @Test
    public void keepsEditsUpToTheMaximumAndDropsTheRest() {
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        field.setFilters(new InputFilter[] {new MaxValueInputFilter(12)});

        field.append("1");
        field.append("2");
        assertEquals("12", field.getText().toString());

        // "125" exceeds 12, so the whole edit is dropped and the text stays "12".
        field.append("5");
        assertEquals("12", field.getText().toString());

        field.setText("1");
        // A non-digit is dropped too, since "1x" is no number.
        field.append("x");
        assertEquals("1", field.getText().toString());
    }
}
