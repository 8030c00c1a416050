/*
 * Sorts DeviceIdSource entries by descending priority, so priorities 1, 5 and 3 come out as 5, 3,
 * 1.
 */
package app.deviceid;

import java.util.Comparator;

public class PriorityComparator implements Comparator<DeviceIdManager.DeviceIdSource> {
    @Override
    public int compare(DeviceIdManager.DeviceIdSource lhs, DeviceIdManager.DeviceIdSource rhs) {
        return rhs.priority - lhs.priority;
    }

    public PriorityComparator(DeviceIdManager manager) {}
}
