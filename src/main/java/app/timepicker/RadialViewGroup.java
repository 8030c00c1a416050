/*
 * ConstraintLayout that places its children evenly on a circle around a center view. The
 * constructor inflates the center layout, sets a fully rounded white background and reads the
 * radius attribute. arrangeChildren then constrains each child that is neither the center nor
 * tagged "skip" at circleRadius from circle_center, with even angular spacing. Adding or removing
 * a child first removes any pending ChildLayoutRunnable and then posts it again on the view's
 * handler, so several changes before it runs lead to one rearrangement. After inflation, children
 * are arranged directly.
 */
package app.timepicker;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.view.ViewCompat;

import com.google.android.material.R;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.RelativeCornerSize;

public class RadialViewGroup extends ConstraintLayout {
    
    public MaterialShapeDrawable backgroundDrawable;

    /**
     * Radius in pixels, read from materialCircleRadius, with 0 when the attribute is unset.
     */
    public int circleRadius;

    /**
     * A single runnable instance, so removeCallbacks can cancel the post that is still pending.
     */
    public final Runnable updateRunnable;

    public RadialViewGroup(Context context) {
        this(context, null, 0);
    }

    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        // Children without an id get one, because ConstraintSet addresses views only by id.
        if (child.getId() == View.NO_ID) {
            child.setId(ViewCompat.generateViewId());
        }

        // getHandler is null while the view is not attached, so nothing is posted then;
        // onFinishInflate covers children added during inflation.
        Handler handler = this.getHandler();
        if (handler != null) {
            handler.removeCallbacks(this.updateRunnable);
            handler.post(this.updateRunnable);
        }

    }

    public int getCircleRadius() {
        return this.circleRadius;
    }

    public void arrangeChildren() {
        int childCount = this.getChildCount();
        // The count starts at 1 so the center view is left out of the divisor.
        int skippedCount = 1;
        int index;
        View child;
        for (index = 0; index < childCount; ++index) {
            child = this.getChildAt(index);
            if ("skip".equals(child.getTag())) {
                ++skippedCount;
            }
        }

        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(this);
        float angle = 0.0F;
        // For example, 14 children with one center and one skipped give 360 / 12 = 30 degrees
        // apart; with no placeable children the float divisor is 0, the result is Infinity, and no
        // child uses it.
        float angleIncrement = 360.0F / (float) (childCount - skippedCount);
        for (index = 0; index < childCount; ++index) {
            child = this.getChildAt(index);
            // The angle grows only for placed children, so skipped ones leave no gap, and the
            // first placed child sits at 0 degrees.
            if (child.getId() != R.id.circle_center && !"skip".equals(child.getTag())) {
                int id = child.getId();
                // Place the child on the circle around the center view.
                constraintSet.constrainCircle(id, R.id.circle_center, this.circleRadius, angle);
                angle += angleIncrement;
            }
        }

        // All circle constraints are applied in one pass, after every child has been set.
        constraintSet.applyTo(this);
    }

    public void onFinishInflate() {
        super.onFinishInflate();
        this.arrangeChildren();
    }

    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        Handler handler = this.getHandler();
        if (handler != null) {
            handler.removeCallbacks(this.updateRunnable);
            handler.post(this.updateRunnable);
        }
    }

    public void setBackgroundColor(int color) {
        // Changes the fill of the rounded background drawable rather than replacing the
        // background, so the round shape is kept.
        this.backgroundDrawable.setFillColor(ColorStateList.valueOf(color));
    }

    public RadialViewGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RadialViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.material_radial_view_group, this);
        this.backgroundDrawable = new MaterialShapeDrawable();
        // A relative corner size of 0.5 rounds each corner by half the shorter side: a circle for
        // a square view and a pill shape otherwise.
        this.backgroundDrawable.setCornerSize(new RelativeCornerSize(0.5F));
        this.backgroundDrawable.setFillColor(ColorStateList.valueOf(Color.WHITE));
        ViewCompat.setBackground(this, this.backgroundDrawable);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RadialViewGroup, defStyleAttr, 0);
        this.circleRadius = a.getDimensionPixelSize(R.styleable.RadialViewGroup_materialCircleRadius, 0);
        // The inflate call above already runs addView before this field is set; that is harmless
        // only because an unattached view has no handler, so nothing is posted.
        this.updateRunnable = new ChildLayoutRunnable(this);
        // The TypedArray is recycled only after the radius has been read from it.
        a.recycle();
    }
}
