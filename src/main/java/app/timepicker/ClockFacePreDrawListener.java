/*
 * Pre-draw listener that sets the clock face radius once the view is shown. The radius is half the
 * view's height minus the hand's selector radius and the hand padding, which keeps the selector
 * inside the face. It never cancels a frame.
 */
package app.timepicker;

import android.view.ViewTreeObserver;

import com.google.android.material.timepicker.ClockFaceView;

public class ClockFacePreDrawListener implements ViewTreeObserver.OnPreDrawListener {

    public final ClockFaceView clockFaceView;

    public ClockFacePreDrawListener(ClockFaceView view){
        clockFaceView = view;
    }

    @Override
    public boolean onPreDraw() {
        if (clockFaceView.isShown()) {
            clockFaceView.getViewTreeObserver().removeOnPreDrawListener(this);
            // Measure once, when the view is shown, then stop listening.
            int yCenter =
                    clockFaceView.getHeight() / 2 - ClockFaceView.getClockHandView(clockFaceView).getSelectorRadius() - ClockFaceView.getClockHandPadding(clockFaceView);
            clockFaceView.setRadius(yCenter);
            return true;
        }
        // Until the view is shown, the listener stays registered and lets each draw go ahead.
        return true;
    }
}
