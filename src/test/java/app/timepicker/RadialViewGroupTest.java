package app.timepicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.material.R;
import com.google.android.material.shape.MaterialShapeDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RadialViewGroupTest {

    @Test
    public void placesChildrenOnTheCircleAtEqualAnglesAndAgainAfterChanges() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RadialViewGroup group = new RadialViewGroup(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.materialCircleRadius, "100px").build());
        // A 301 px square centres at 150 (integer halving); radius 100 puts the circle through 50
        // and 250.
        activity.setContentView(group, new FrameLayout.LayoutParams(301, 301));
        View[] children = new View[4];
        for (int k = 0; k < children.length; k++) {
            children[k] = new View(activity);
            group.addView(children[k], 10, 10);
        }
        View skipped = new View(activity);
        skipped.setTag("skip");
        // Tagged "skip", this child is left out of the angle count, so four children get 90
        // degrees each.
        group.addView(skipped, 10, 10);
        shadowOf(Looper.getMainLooper()).idle();

        // The first child sits at the top and the others follow clockwise.
        assertCentre(children[0], 150, 50);
        assertCentre(children[1], 250, 150);
        assertCentre(children[2], 150, 250);
        assertCentre(children[3], 50, 150);

        group.removeView(children[3]);
        shadowOf(Looper.getMainLooper()).idle();
        assertCentre(children[0], 150, 50);
        // Three children step 120 degrees: 100 × cos 30° ≈ 87 and 100 × sin 30° = 50, giving (150
        // ± 87, 150 + 50) ≈ (237, 200) and (63, 200).
        assertCentre(children[1], 237, 200);
        assertCentre(children[2], 63, 200);
    }

    @Test
    public void fillsARoundBackgroundInTheGivenColour() {
        RadialViewGroup group = new RadialViewGroup(Robolectric.buildActivity(Activity.class).get());
        MaterialShapeDrawable background = (MaterialShapeDrawable) group.getBackground();
        // The corner size is half the shorter side, 25 for a 100 × 50 rect, which makes the shape
        // round.
        assertEquals(25F, background.getShapeAppearanceModel().getTopLeftCornerSize().getCornerSize(new RectF(0, 0, 100, 50)), 0F);
        assertEquals(Color.WHITE, background.getFillColor().getDefaultColor());

        group.setBackgroundColor(Color.RED);
        // The same drawable is recoloured, not replaced.
        assertSame(background, group.getBackground());
        assertEquals(Color.RED, background.getFillColor().getDefaultColor());
    }

    private static void assertCentre(View child, int x, int y) {
        // A one-pixel tolerance absorbs rounding of positions to whole pixels.
        assertEquals(x, (child.getLeft() + child.getRight()) / 2F, 1F);
        assertEquals(y, (child.getTop() + child.getBottom()) / 2F, 1F);
    }
}
