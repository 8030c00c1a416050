package com.qihoo.antispam.collector;

/**
 * Common base of the device collectors (CellCollector, SensorCollector); they use none of its
 * members, so it holds none.
 */
public class DeviceCollector {
}
