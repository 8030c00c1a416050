package com.qihoo.antispam.collector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceCollectorsTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The singleton would keep collectors from an earlier test; clearing it makes getInstance
        // build new ones against this test's shadows.
        AppSensorDataProvider.instance = null;
    }

    private static GsmCellLocation cell(int lac, int cid) {
        GsmCellLocation location = new GsmCellLocation();
        location.setLacAndCid(lac, cid);
        return location;
    }

    /**
     * Polls for up to 5 s for at least n records, then returns whatever is there, so a short log
     * fails the caller's asserts instead of hanging.
     */
    private static JSONArray awaitRecords(CellCollector.CellChangeMonitor monitor, int n) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        // takeRecords reads without clearing; the log keeps growing across calls, as the count of
        // 2 later shows.
        while (monitor.takeRecords().length() < n && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        return monitor.takeRecords();
    }

    /** The change log records the serving cell once, and again only when it changes. */
    @Test
    public void cellChangeLogRecordsEachNewServingCell() throws Exception {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The operator code is MCC plus MNC, so "46001" yields mnc 1.
        shadowOf(tm).setNetworkOperator("46001");
        shadowOf(tm).setCellLocation(cell(10, 100));
        CellCollector.CellChangeMonitor monitor = AppSensorDataProvider.getInstance(app).getCellCollector().getMonitor();
        JSONArray records = awaitRecords(monitor, 1);
        assertEquals("{\"mnc\":1,\"lac\":10,\"cid\":100}", records.getJSONObject(0).toString());

        // The monitor polls every 20 ms; 100 ms on the same cell must add no record.
        monitor.startMonitoring(20);
        Thread.sleep(100);
        assertEquals(1, monitor.takeRecords().length());
        shadowOf(tm).setCellLocation(cell(11, 200));
        records = awaitRecords(monitor, 2);
        assertEquals(2, records.length());
        assertEquals(200, records.getJSONObject(1).getInt("cid"));
        // Cancelled so the timer does not keep polling into later tests.
        monitor.timer.cancel();
    }

    /** The cell is read by the phone type, whatever the operator's network code. */
    @Test
    public void cellIsReadByPhoneTypeNotNetworkCode() {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // GSM phone type with a "46002" operator: the cell is still read as GSM.
        shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        shadowOf(tm).setNetworkOperator("46002");
        shadowOf(tm).setCellLocation(cell(10, 100));
        CellCollector collector = new CellCollector(app);
        assertEquals(10, collector.getLac());
        assertEquals(100, collector.getCid());

        // Same collector, now CDMA: the cid comes from base station id 7.
        shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        shadowOf(tm).setNetworkOperator("46003");
        CdmaCellLocation cdma = new CdmaCellLocation();
        cdma.setCellLocationData(7, 0, 0);
        shadowOf(tm).setCellLocation(cdma);
        assertEquals(7, collector.getCid());
    }

    /**
     * The provider starts sampling accelerometer, magnetic field and the orientation derived from
     * both; a drain hands each sampled reading over once.
     */
    @Test
    public void sensorSamplingRecordsReadingsAndDerivedOrientation() throws Exception {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadow = shadowOf(sm);
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnet = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadow.addSensor(accel);
        shadow.addSensor(magnet);
        shadow.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        AppSensorDataProvider provider = AppSensorDataProvider.getInstance(app);
        // Three sensor types are registered: accelerometer, magnetic field and orientation.
        assertEquals(3, provider.getSensorTypeCount());

        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, new float[]{0f, 0f, 9.8f}).build());
        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnet, new float[]{0f, 30f, -40f}).build());
        // within the ten-minute interval a second reading is not sampled
        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, new float[]{1f, 1f, 1f}).build());

        JSONObject rows = provider.getSensorCollector().toJson();
        // Keys are the Sensor.TYPE_ ids: 1 accelerometer, 2 magnetic field, 3 orientation; index 2
        // of a row is z.
        assertEquals(9.8, rows.getJSONArray("1").getJSONArray(0).getDouble(2), 0.001);
        // Only the first accelerometer reading is kept.
        assertEquals(1, rows.getJSONArray("1").length());
        assertEquals(30.0, rows.getJSONArray("2").getJSONArray(0).getDouble(1), 0.001);
        assertEquals(4, rows.getJSONArray("3").getJSONArray(0).length());
        List flat = provider.getSensorCollector().drainValues();
        // Three sampled rows of 6 values each, flattened into one list.
        assertEquals(3 * 6, flat.size());
        // A drain empties the collector, so a second drain returns nothing.
        assertTrue(provider.getSensorCollector().drainValues().isEmpty());
    }
}
