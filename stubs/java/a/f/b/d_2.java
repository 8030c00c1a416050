package a.f.b;

import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for ConstraintLayout's ConstraintSet under its obfuscated name, in the call forms the
 * time-picker uses (the real class keeps its constraint map private and applyToInternal
 * package-private): it hands on to the real ConstraintSet, keeping each child's circle constraint.
 */
public class d_2 {

    public final HashMap<Integer, a_2> f = new HashMap<>();

    private final ConstraintSet constraintSet = new ConstraintSet();

    /** Clones the layout's constraints. */
    public void a(ConstraintLayout layout) {
        constraintSet.clone(layout);
        f.clear();
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            ConstraintSet.Layout real = constraintSet.getConstraint(child.getId()).layout;
            a_2 constraint = new a_2();
            constraint.d.B = real.circleConstraint;
            constraint.d.C = real.circleRadius;
            constraint.d.D = real.circleAngle;
            f.put(child.getId(), constraint);
        }
    }

    /** Applies the constraints, circle ones included, to the layout. */
    public void a(ConstraintLayout layout, boolean applyPostLayout) {
        for (Map.Entry<Integer, a_2> entry : f.entrySet()) {
            b_2 circle = entry.getValue().d;
            constraintSet.constrainCircle(entry.getKey(), circle.B, circle.C, circle.D);
        }
        constraintSet.applyTo(layout);
    }

    /** One view's constraints. */
    public static class a_2 {
        public final b_2 d = new b_2();
    }

    /** A view's circle constraint: centre view id, radius and angle in degrees. */
    public static class b_2 {
        public int B = ConstraintSet.UNSET;
        public int C;
        public float D;
    }
}
