package com.qihoo.antispam.collector;

import android.content.Context;
import android.hardware.Sensor;

import com.qihoo.antispam.util.ConfigValueReader;

import java.util.List;

import org.json.JSONArray;

/**
 * Owns the device collectors of the Holmes report and starts them on first use: a SensorCollector
 * sampling the accelerometer (1), the magnetic field (2) and the orientation derived from them
 * (3), and a CellCollector whose change monitor polls the serving cell.
 */
public class AppSensorDataProvider {
    /** Poll interval of the serving-cell monitor (ms), the same ten minutes the sensors sample at. */
    public static final int CELL_POLL_INTERVAL = 10000 * 60;
    /**
     * Set once under getInstance's lock and never cleared, so every caller shares the collectors
     * built from the first context.
     */
    static AppSensorDataProvider instance;

    public final SensorCollector sensorCollector;
    public final CellCollector cellCollector;
    public final SensorList sensorList;

    private AppSensorDataProvider(Context context) {
        sensorCollector = new SensorCollector(context);
        for (int type = 1; type <= 3; type++) {
            sensorCollector.enableSensor(type);
        }
        cellCollector = new CellCollector(context);
        cellCollector.getMonitor().startMonitoring(CELL_POLL_INTERVAL);
        sensorList = new SensorList(context);
    }

    public static synchronized AppSensorDataProvider getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context, so the singleton does not hold on to an Activity.
            instance = new AppSensorDataProvider(context.getApplicationContext());
        }
        return instance;
    }

    /** The sensor samples (nq50, nq59). */
    public SensorCollector getSensorCollector() {
        return sensorCollector;
    }

    /** The serving-cell change log and the visible cells (nq51, nq77). */
    public CellCollector getCellCollector() {
        return cellCollector;
    }

    /** The sensors the device offers (nq52). */
    public SensorList getSensorList() {
        return sensorList;
    }

    /** Number of sensor types the collector listens to (nq55). */
    public int getSensorTypeCount() {
        return sensorCollector.sensorChannels.size();
    }

    /**
     * The device's sensor list as [type, name, vendor] rows.
     */
    public static class SensorList {
        private final Context context;

        SensorList(Context context) {
            this.context = context;
        }

        public JSONArray toJsonArray() {
            JSONArray rows = new JSONArray();
            // A null list gives an empty array rather than null.
            List sensors = ConfigValueReader.getSensorList(context);
            if (sensors != null) {
                for (Object o : sensors) {
                    // The list is raw, so each element is cast; any element that is not a Sensor
                    // throws ClassCastException.
                    Sensor sensor = (Sensor) o;
                    rows.put(new JSONArray().put(sensor.getType()).put(sensor.getName()).put(sensor.getVendor()));
                }
            }
            return rows;
        }
    }
}
