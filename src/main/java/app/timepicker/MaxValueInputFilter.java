/*
 * Input filter that keeps an edit only if the resulting text parses as an integer no greater than
 * max.
 */
package app.timepicker;

import android.text.InputFilter;
import android.text.Spanned;

public class MaxValueInputFilter implements InputFilter {
    public int max;

    public MaxValueInputFilter(int max) {
        this.max = max;
    }

    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            StringBuilder builder = new StringBuilder(dest);
            // Builds the text as it would be after the edit; for example, dest "1" with "3" typed
            // at the end gives "13".
            builder.replace(dstart, dend, source.subSequence(start, end).toString());
            int num = Integer.parseInt(builder.toString());
            // With max 12, "12" is kept because null accepts the edit unchanged, while "13" is
            // rejected.
            if (num <= this.max) {
                return null;
            }
        } catch (NumberFormatException ignored) {
        }

        // Returning "" drops the inserted characters; for a pure deletion the source is already
        // empty, so deleting all text still goes through.
        return "";
    }
}
