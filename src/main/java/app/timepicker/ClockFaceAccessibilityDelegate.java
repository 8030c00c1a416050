/*
 * Accessibility delegate for the clock face's number labels. Each label's node is set to be read
 * after the label before it. Each is also described as one cell in a single-row collection, with
 * its column equal to its value index and marked selected when its view is selected.
 */
package app.timepicker;

import android.os.Build;
import android.view.View;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.google.android.material.R;
import com.google.android.material.timepicker.ClockFaceView;

public class ClockFaceAccessibilityDelegate extends AccessibilityDelegateCompat {

    public final ClockFaceView clockFaceView;

    public ClockFaceAccessibilityDelegate(ClockFaceView view){
        clockFaceView = view;
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
        super.onInitializeAccessibilityNodeInfo(host, info);

        // Every host view must carry an Integer tag under material_value_index; a missing tag
        // fails when it is unboxed.
        final int index = (Integer) host.getTag(R.id.material_value_index);
        // Index 0 has no earlier label, so label i is read after label i-1; for example, index 3
        // follows labels.get(2).
        if (index > 0) {
            View labelFor = ClockFaceView.getLabels(clockFaceView).get(index - 1);
            // setTraversalAfter exists only from API 22, so on older devices the default reading
            // order stays.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                info.unwrap().setTraversalAfter(labelFor);
            }
        }

        // One row with the value index as the column places every label in a single line for
        // screen readers.
        AccessibilityNodeInfoCompat.CollectionItemInfoCompat collectionItemInfo =
                AccessibilityNodeInfoCompat.CollectionItemInfoCompat.obtain(
                        /* rowIndex= */ 0,
                        /* rowSpan= */ 1,
                        /* columnIndex= */ index,
                        /* columnSpan= */ 1,
                        /* heading= */ false,
                        host.isSelected());
        info.setCollectionItemInfo(collectionItemInfo);
    }
}
