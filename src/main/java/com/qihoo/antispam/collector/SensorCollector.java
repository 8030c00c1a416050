/*
 * Gathers Android sensor readings into per-type channels and hands them out as flat lists or JSON.
 * One shared listener is registered for each enabled sensor type. onSensorChanged finds the
 * channel for the event's type, lets it store and possibly record the values, then forwards the
 * event to the channels that one lists as dependents. Accelerometer and magnetic-field channels
 * list the orientation type, so an orientation channel computes angles from their latest values,
 * not from its own sensor's events. Each channel limits recording to one row per interval and
 * fills two buffers at once, a flat one emptied by drainValues and a JSON one emptied by toJson.
 */
package com.qihoo.antispam.collector;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.qihoo.antispam.robust.ChangeQuickRedirect;
import com.qihoo.antispam.robust.PatchProxy;
import com.qihoo.antispam.robust.PatchProxyResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SensorCollector extends DeviceCollector {
    public static ChangeQuickRedirect changeQuickRedirect;
    /**
     * Maps a boxed sensor type to its SensorChannel, one channel per type. registerChannel writes
     * it, and the sensor callback reads it.
     */
    public Map sensorChannels = new HashMap();
    public SensorManager sensorManager = null;
    /**
     * One listener serves every registered sensor, so events are routed by the type of the sensor
     * that produced them.
     */
    public SensorEventListener sensorListener = new SensorEventListener() {
        public static ChangeQuickRedirect changeQuickRedirect;

        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            if (PatchProxy.proxy(new Object[]{sensorEvent}, this, changeQuickRedirect, false, 77, new Class[]{SensorEvent.class}, Void.TYPE).isSupported) {
                return;
            }
            int sensorType = sensorEvent.sensor.getType();
            // The int type autoboxes to Integer, matching the keys stored by registerChannel.
            SensorChannel sc = (SensorChannel) SensorCollector.this.sensorChannels.get(sensorType);
            if (sc != null) {
                // Updating before dispatching lets a dependent that calls getLastValues on this
                // channel see the values from this same event.
                sc.updateValues(sensorEvent);
                sc.dispatchToDependents(sensorEvent);
            }
        }

        @Override // android.hardware.SensorEventListener
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };
    public Context context;

    public SensorCollector(Context context) {
        this.context = context;
        this.sensorManager = (SensorManager) this.context.getSystemService("sensor");
    }

    /**
     * The orientation type gets an OrientationChannel, which computes its values from other
     * channels; every other type gets the base channel.
     */
    private SensorChannel createChannel(int sensorType, int milliseconds, boolean periodic) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{new Integer(sensorType), new Integer(milliseconds), new Byte(periodic ? (byte) 1 : 0)}, this, changeQuickRedirect, false, 71, new Class[]{Integer.TYPE, Integer.TYPE, Boolean.TYPE}, SensorChannel.class);
        if (result.isSupported) {
            return (SensorChannel) result.result;
        }
        if (sensorType == Sensor.TYPE_ORIENTATION) {
            return new OrientationChannel(sensorType, milliseconds, periodic);
        }
        return new SensorChannel(sensorType, milliseconds, periodic);
    }

    /**
     * Registers only when no channel exists yet for the type. A duplicate call returns false,
     * keeps the existing channel and drops sc. A failed registration also returns false and stores
     * nothing.
     */
    public boolean registerChannel(int sensorType, SensorChannel sc) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{new Integer(sensorType), sc}, this, changeQuickRedirect, false, 72, new Class[]{Integer.TYPE, SensorChannel.class}, Boolean.TYPE);
        if (result.isSupported) {
            return ((Boolean) result.result).booleanValue();
        }
        boolean registered = false;
        if (((SensorChannel) this.sensorChannels.get(sensorType)) == null) {
            // SENSOR_DELAY_NORMAL sets how often events arrive, while the channel's interval
            // separately decides how often they are recorded.
            registered = this.sensorManager.registerListener(this.sensorListener, this.sensorManager.getDefaultSensor(sensorType), SensorManager.SENSOR_DELAY_NORMAL);
            if (registered) {
                // The dependent link is added before the channel is stored. Dispatch looks
                // dependents up by type at event time, so the orientation channel may be enabled
                // before or after the sources.
                linkOrientationSensor(sensorType, sc);
                this.sensorChannels.put(sensorType, sc);
            }
        }
        return registered;
    }

    /**
     * Only accelerometer and magnetic-field channels get a dependent; all other types get none.
     */
    private void linkOrientationSensor(int sensorType, SensorChannel sc) {
        if (PatchProxy.proxy(new Object[]{new Integer(sensorType), sc}, this, changeQuickRedirect, false, 70, new Class[]{Integer.TYPE, SensorChannel.class}, Void.TYPE).isSupported) {
            return;
        }
        // accelerometer and magnetic field events also drive the orientation channel
        if (sensorType == Sensor.TYPE_ACCELEROMETER || sensorType == Sensor.TYPE_MAGNETIC_FIELD) {
            sc.addDependent(Sensor.TYPE_ORIENTATION);
        }
    }

    /**
     * 10000 * 60 is 600000 ms, so a periodic channel records at most one row every ten minutes.
     * Any exception during creation or registration returns false.
     */
    public boolean enableSensor(int sensorType) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{new Integer(sensorType)}, this, changeQuickRedirect, false, 69, new Class[]{Integer.TYPE}, Boolean.TYPE);
        if (result.isSupported) {
            return ((Boolean) result.result).booleanValue();
        }
        try {
            return registerChannel(sensorType, createChannel(sensorType, 10000 * 60, true));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same ten-minute interval, but flag sets periodic. A non-periodic channel never records and
     * is skipped when draining, yet it still keeps lastValues and forwards events, so it can still
     * feed the orientation channel.
     */
    public boolean enableSensorWithFlag(int sensorType, boolean flag) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{new Integer(sensorType), new Byte(flag ? (byte) 1 : 0)}, this, changeQuickRedirect, false, 68, new Class[]{Integer.TYPE, Boolean.TYPE}, Boolean.TYPE);
        if (result.isSupported) {
            return ((Boolean) result.result).booleanValue();
        }
        try {
            return registerChannel(sensorType, createChannel(sensorType, 10000 * 60, flag));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Concatenates the takeValues output of each periodic channel in HashMap order, so the block
     * order is not the registration order. Only the flat buffers are emptied, and the JSON rows
     * stay for toJson.
     */
    public ArrayList drainValues() {
        PatchProxyResult result = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 75, new Class[0], ArrayList.class);
        if (result.isSupported) {
            return (ArrayList) result.result;
        }
        ArrayList sensorDataList = new ArrayList();
        for (Map.Entry e : (Set<Map.Entry>) this.sensorChannels.entrySet()) {
            if (((SensorChannel) e.getValue()).isPeriodic()) {
                ArrayList values = ((SensorChannel) e.getValue()).takeValues();
                if (values.size() > 0) {
                    sensorDataList.addAll(values);
                }
            }
        }
        return sensorDataList;
    }

    /**
     * Keys the result by sensor type as a decimal string, each holding that channel's rows, and
     * leaves out channels with no rows. Only the JSON buffers are emptied.
     */
    public JSONObject toJson() {
        PatchProxyResult result = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 76, new Class[0], JSONObject.class);
        if (result.isSupported) {
            return (JSONObject) result.result;
        }
        JSONObject jsonObject = new JSONObject();
        for (Map.Entry e : (Set<Map.Entry>) this.sensorChannels.entrySet()) {
            SensorChannel sc = (SensorChannel) e.getValue();
            if (sc.isPeriodic()) {
                try {
                    JSONArray values = sc.drainJson();
                    if (values.length() > 0) {
                        jsonObject.put(String.valueOf(sc.sensorType), values);
                    }
                } catch (JSONException e2) {
                }
            }
        }
        return jsonObject;
    }

    public class SensorChannel {
        public static ChangeQuickRedirect changeQuickRedirect;
        /**
         * Minimum milliseconds between recorded rows; the constructor always overwrites this
         * default.
         */
        public long interval = 10000;
        /**
         * Boxed sensor types whose channels receive this channel's events through onSensorEvent;
         * addDependent keeps it free of duplicates.
         */
        public List dependentSensors = new ArrayList();
        /**
         * Filled together with valueBuffer by recordValues but drained on its own by drainJson,
         * each under its own lock.
         */
        public final ArrayList jsonBuffer = new ArrayList();
        /**
         * Holds the values array from the last accepted event as is; this code makes no copy.
         */
        public float[] lastValues = null;
        /**
         * Starts at 0, so the first event on a periodic channel is always recorded. Only
         * recordValues changes it.
         */
        public long lastTime = 0;
        public boolean periodic;
        /**
         * A value of -1 makes acceptsEvent adopt the type of the first event it sees.
         */
        public int sensorType = 0;
        public final ArrayList valueBuffer = new ArrayList();

        public SensorChannel(int sensorType, int milliseconds, boolean periodic) {
            this.sensorType = sensorType;
            this.interval = milliseconds;
            this.periodic = periodic;
        }

        public float[] getLastValues() {
            return this.lastValues;
        }

        /**
         * Events of another type are rejected and change nothing. Accepted events always replace
         * lastValues, but they are recorded only when shouldReport allows.
         */
        public void updateValues(SensorEvent sensorEvent) {
            if (PatchProxy.proxy(new Object[]{sensorEvent}, this, changeQuickRedirect, false, 80, new Class[]{SensorEvent.class}, Void.TYPE).isSupported || !acceptsEvent(sensorEvent)) {
                return;
            }
            this.lastValues = sensorEvent.values;
            if (shouldReport(sensorEvent)) {
                recordValues(this.lastValues);
            }
        }

        public boolean isPeriodic() {
            return this.periodic;
        }

        public void addDependent(int sensorType2) {
            if (PatchProxy.proxy(new Object[]{new Integer(sensorType2)}, this, changeQuickRedirect, false, 78, new Class[]{Integer.TYPE}, Void.TYPE).isSupported) {
                return;
            }
            // contains autoboxes the int, so the comparison against the stored Integer elements
            // works.
            if (!this.dependentSensors.contains(sensorType2)) {
                this.dependentSensors.add(Integer.valueOf(sensorType2));
            }
        }

        /**
         * Returns true only when the event's sensor type matches this channel's type.
         */
        public boolean acceptsEvent(SensorEvent event) {
            PatchProxyResult result = PatchProxy.proxy(new Object[]{event}, this, changeQuickRedirect, false, 82, new Class[]{SensorEvent.class}, Boolean.TYPE);
            if (result.isSupported) {
                return ((Boolean) result.result).booleanValue();
            }
            int type = event.sensor.getType();
            if (this.sensorType == -1) {
                this.sensorType = type;
            }
            if (this.sensorType == type) {
                return true;
            }
            return false;
        }

        /**
         * The test is strictly greater than, so with a 600000 ms interval an event exactly 600000
         * ms after the last record is skipped. Skipped events do not move lastTime. A non-periodic
         * channel always returns false.
         */
        public boolean shouldReport(SensorEvent event) {
            PatchProxyResult result = PatchProxy.proxy(new Object[]{event}, this, changeQuickRedirect, false, 83, new Class[]{SensorEvent.class}, Boolean.TYPE);
            if (result.isSupported) {
                return ((Boolean) result.result).booleanValue();
            }
            long now = System.currentTimeMillis();
            if (this.periodic && now - this.lastTime > this.interval) {
                return true;
            }
            return false;
        }

        /**
         * Base channels ignore forwarded events; OrientationChannel overrides this to compute its
         * angles.
         */
        public void onSensorEvent(SensorEvent event) {
        }

        public void dispatchToDependents(SensorEvent event) {
            if (PatchProxy.proxy(new Object[]{event}, this, changeQuickRedirect, false, 79, new Class[]{SensorEvent.class}, Void.TYPE).isSupported) {
                return;
            }
            Iterator it = this.dependentSensors.iterator();
            while (it.hasNext()) {
                // Dependents are looked up at dispatch time, and types with no registered channel
                // are skipped.
                SensorChannel sc = (SensorChannel) SensorCollector.this.sensorChannels.get(Integer.valueOf(((Integer) it.next()).intValue()));
                if (sc != null) {
                    sc.onSensorEvent(event);
                }
            }
        }

        /**
         * Null or empty arrays are ignored and leave lastTime unchanged. For values {0.1, 9.8,
         * 0.2} at time t, valueBuffer gains 0.1, 9.8, 0.2, t and jsonBuffer gains the row [0.1,
         * 9.8, 0.2, t].
         */
        public void recordValues(float[] values) {
            if (PatchProxy.proxy(new Object[]{values}, this, changeQuickRedirect, false, 81, new Class[]{float[].class}, Void.TYPE).isSupported || values == null || values.length == 0) {
                return;
            }
            this.lastTime = System.currentTimeMillis();
            JSONArray row = new JSONArray();
            synchronized (this.valueBuffer) {
                for (float f : values) {
                    this.valueBuffer.add(Float.valueOf(f));
                    try {
                        // JSONArray.put rejects NaN and infinite values with JSONException, and
                        // that value alone is left out of the row. valueBuffer still gets it, so
                        // the two buffers can differ.
                        row.put(f);
                    } catch (JSONException e) {
                    }
                }
                this.valueBuffer.add(Long.valueOf(this.lastTime));
                row.put(this.lastTime);
            }
            synchronized (this.jsonBuffer) {
                this.jsonBuffer.add(row);
            }
        }

        /**
         * Copies the rows in order and clears them under the same lock, so each row is returned by
         * only one call.
         */
        public JSONArray drainJson() {
            PatchProxyResult result = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 85, new Class[0], JSONArray.class);
            if (result.isSupported) {
                return (JSONArray) result.result;
            }
            JSONArray jsonArray = new JSONArray();
            synchronized (this.jsonBuffer) {
                Iterator it = this.jsonBuffer.iterator();
                while (it.hasNext()) {
                    jsonArray.put((JSONArray) it.next());
                }
                this.jsonBuffer.clear();
            }
            return jsonArray;
        }

        /**
         * Returns [type, count, values...] and empties the buffer, or an empty list when nothing
         * was recorded. For one accelerometer row {x, y, z} at time t the result is [1, 4, x, y,
         * z, t]; the count includes timestamps.
         */
        public ArrayList takeValues() {
            PatchProxyResult result = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 84, new Class[0], ArrayList.class);
            if (result.isSupported) {
                return (ArrayList) result.result;
            }
            synchronized (this.valueBuffer) {
                ArrayList arrayList = new ArrayList();
                if (this.valueBuffer.size() > 0) {
                    arrayList.addAll(this.valueBuffer);
                    // Inserting the count first and then the type, both at index 0, leaves the
                    // type in front of the count.
                    arrayList.add(0, Integer.valueOf(this.valueBuffer.size()));
                    arrayList.add(0, Integer.valueOf(this.sensorType));
                    this.valueBuffer.clear();
                }
                return arrayList;
            }
        }
    }

    /**
     * Its own sensor's events are ignored, since updateValues is overridden with an empty body.
     * Its values are computed only when an accelerometer or magnetic-field channel forwards an
     * event.
     */
    public class OrientationChannel extends SensorChannel {
        public static ChangeQuickRedirect changeQuickRedirect;
        /**
         * Latest arrays taken from the magnetic-field and accelerometer channels. Each keeps its
         * previous value when that channel is absent.
         */
        public float[] geomagnetic = null;
        public float[] gravity = null;
        /**
         * Reused 3x3 matrix of nine floats, filled by getRotationMatrix on every successful
         * computation.
         */
        public float[] rotationMatrix = new float[9];

        public OrientationChannel(int sensorType, int milliseconds, boolean periodic) {
            super(sensorType, milliseconds, periodic);
        }

        @Override
        public void updateValues(SensorEvent sensorEvent) {
        }

        /**
         * Runs on each forwarded accelerometer or magnetic-field event, pulling the latest values
         * from both of those channels.
         */
        @Override
        public void onSensorEvent(SensorEvent sensorEvent) {
            if (PatchProxy.proxy(new Object[]{sensorEvent}, this, changeQuickRedirect, false, 86, new Class[]{SensorEvent.class}, Void.TYPE).isSupported) {
                return;
            }
            SensorChannel accelerometer = (SensorChannel) SensorCollector.this.sensorChannels.get(Sensor.TYPE_ACCELEROMETER);
            if (accelerometer != null) {
                this.gravity = accelerometer.getLastValues();
            }
            SensorChannel magneticField = (SensorChannel) SensorCollector.this.sensorChannels.get(Sensor.TYPE_MAGNETIC_FIELD);
            if (magneticField != null) {
                this.geomagnetic = magneticField.getLastValues();
            }
            // Angles are recomputed only when both arrays are present and getRotationMatrix
            // succeeds; otherwise lastValues keeps the previous angles.
            if (!(this.gravity == null || this.geomagnetic == null || !SensorManager.getRotationMatrix(this.rotationMatrix, null, this.gravity, this.geomagnetic))) {
                float[] or = new float[3];
                // getOrientation fills the array with azimuth, pitch and roll in radians.
                SensorManager.getOrientation(this.rotationMatrix, or);
                this.lastValues = or;
            }
            // The interval check uses this channel's own lastTime. recordValues ignores a null
            // array, so nothing is recorded until the first successful computation.
            if (shouldReport(sensorEvent)) {
                recordValues(this.lastValues);
            }
        }
    }
}
