package app.timepicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.view.ViewCompat;

import com.google.android.material.R;
import com.google.android.material.timepicker.ClockFaceView;
import com.google.android.material.timepicker.ClockHandView;
import com.google.android.material.timepicker.TimePickerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TimePickerListenersTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void clickPeriodAndCheckedDoubleTapReachThePicker() {
        TimePickerView picker = new TimePickerView(activity);
        // One counter each for selection change, period change and double tap.
        int[] calls = new int[3];
        picker.onSelectionChange = () -> calls[0]++;
        // PM adds 1 and AM adds 10, so a final 1 proves exactly one PM call and no AM call.
        picker.onPeriodChange = isPM -> calls[1] += isPM ? 1 : 10;
        picker.onDoubleTap = () -> calls[2]++;

        View chip = new View(activity);
        chip.setOnClickListener(new TimePickerClickListener(picker));
        chip.performClick();
        new PeriodToggleListener(picker).onButtonChecked(null, R.id.material_clock_period_pm_button, true);

        ToggleButton toggle = new ToggleButton(activity);
        CheckableTouchListener touch = new CheckableTouchListener(picker,
                new GestureDetector(activity, new DoubleTapListener(picker)));
        // The toggle is not checked yet, so this double tap must not reach the picker; only the
        // one after setChecked counts.
        doubleTap(touch, toggle);
        toggle.setChecked(true);
        doubleTap(touch, toggle);

        assertEquals("[1, 1, 1]", Arrays.toString(calls));
    }

    @Test
    public void animationMovesTheHandAndACancelEndsAtTheFinalValue() {
        ClockHandView hand = new ClockHandView(activity);
        ValueAnimator animator = ValueAnimator.ofFloat(0F, 90F);
        animator.addUpdateListener(new ClockHandAnimationListener(hand));
        animator.addListener(new AnimatorEndOnCancelListener(hand));
        animator.start();
        // Right after start the hand holds the first animated value, 0.
        assertEquals(0F, hand.handRotation, 0F);

        // Cancelling leaves the hand at the final value 90, not mid-way.
        animator.cancel();
        assertEquals(90F, hand.handRotation, 0F);
    }

    @Test
    public void clockFaceSetsItsRadiusOnceShown() {
        ClockFaceView face = new ClockFaceView(activity);
        ClockFaceView.getClockHandView(face).selectorRadius = 10;
        face.clockHandPadding = 5;
        // Invisible at first layout, so the radius must stay 0 until the face is shown.
        face.setVisibility(View.INVISIBLE);
        activity.setContentView(face);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, face.getCircleRadius());

        face.setVisibility(View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idle();
        // Half the height less the selector radius 10 and the padding 5, that is 10 + 5 = 15.
        assertEquals(face.getHeight() / 2 - 15, face.getCircleRadius());
    }

    @Test
    public void labelsGetTraversalOrderAndCollectionPosition() {
        ClockFaceView face = new ClockFaceView(activity);
        for (int index = 0; index < 3; index++) {
            TextView label = new TextView(activity);
            // The index tag gives each label's place in the traversal order.
            label.setTag(R.id.material_value_index, index);
            ViewCompat.setAccessibilityDelegate(label, new ClockFaceAccessibilityDelegate(face));
            face.addView(label);
            ClockFaceView.getLabels(face).put(index, label);
        }

        AccessibilityNodeInfo first = ClockFaceView.getLabels(face).get(0).createAccessibilityNodeInfo();
        // The first label has no predecessor to follow.
        assertNull(first.getTraversalAfter());
        AccessibilityNodeInfo third = ClockFaceView.getLabels(face).get(2).createAccessibilityNodeInfo();
        assertEquals(ClockFaceView.getLabels(face).get(1).createAccessibilityNodeInfo(), third.getTraversalAfter());
        // Row 0 with the column equal to the index: the labels form a single row.
        assertEquals(0, third.getCollectionItemInfo().getRowIndex());
        assertEquals(2, third.getCollectionItemInfo().getColumnIndex());
    }

    /**
     * Down, up at 50 ms, down again at 100 ms; the second down falls inside the double-tap
     * timeout, so the detector reports a double tap.
     */
    private static void doubleTap(View.OnTouchListener listener, View view) {
        listener.onTouch(view, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        listener.onTouch(view, MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 5, 5, 0));
        listener.onTouch(view, MotionEvent.obtain(100, 100, MotionEvent.ACTION_DOWN, 5, 5, 0));
    }
}
