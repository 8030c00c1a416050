/*
 * Runnable that calls arrangeChildren on a RadialViewGroup; the group posts it after a child is
 * added or removed.
 */
package app.timepicker;

public class ChildLayoutRunnable implements Runnable {

    public final RadialViewGroup radialViewGroup;
    public ChildLayoutRunnable(RadialViewGroup radialViewGroup){
        this.radialViewGroup = radialViewGroup;
    }

    @Override
    public void run() {
        radialViewGroup.arrangeChildren();
    }
}
