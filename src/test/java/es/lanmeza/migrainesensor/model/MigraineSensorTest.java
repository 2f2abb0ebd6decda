/*
 * Checks MigraineSensor's risk, trend, history and Parcel handling, and Utils' file storage, under
 * Robolectric, which supplies a working Context and Parcel on the JVM. The after helper starts a
 * sensor from one reading a set number of hours old and then adds one new pressure, so each risk
 * case turns only on the size, direction and span of that change. Storage tests write files under
 * Utils' own names and read them back only through Utils.
 */
package es.lanmeza.migrainesensor.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import es.lanmeza.migrainesensor.backend.Utils;
import es.lanmeza.migrainesensor.model.MigraineSensor.MigraineLevel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MigraineSensorTest {
    /** A stable reading of hPa taken hours ago, then a new reading of next hPa now. */
    private static MigraineSensor after(float hPa, long hours, float next) {
        // There are 3,600,000 ms in an hour, and hours is long, so the product stays in long
        // arithmetic; 4 hours puts the reading 14,400,000 ms back.
        long time = System.currentTimeMillis() - hours * 3600000;
        MigraineSensor sensor = new MigraineSensor(1, "Madrid, ES", "3117735", "01d", time, 15, 50, hPa, 0, 3,
                MigraineLevel.LOW, new ArrayList<>(), hPa, time);
        sensor.setPressure(next);
        return sensor;
    }

    @Test
    public void riskFollowsTheChangeSinceTheBaseline() {
        // 1020 to 1010 over 4 hours is a 10 hPa fall, 2.5 per hour; the next line shows that a 10
        // hPa rise is HIGH as well.
        assertEquals(MigraineLevel.HIGH, after(1020, 4, 1010).getRisk());
        assertEquals(MigraineLevel.HIGH, after(1000, 4, 1010).getRisk());
        // A 6 hPa fall over 4 hours, 1.5 per hour, ending at 1014, is only MEDIUM.
        assertEquals(MigraineLevel.MEDIUM, after(1020, 4, 1014).getRisk());
        // A fall of 4 mb or more to LOW_PRESSURE or below is HIGH; 4 mb above it is only MEDIUM by
        // speed (1 mb/h).
        assertEquals(MigraineLevel.HIGH, after(1012, 4, 1008).getRisk());
        assertEquals(MigraineLevel.HIGH, after(1015, 4, 1008).getRisk());
        assertEquals(MigraineLevel.MEDIUM, after(1018, 4, 1014).getRisk());
        // The same 4 hPa fall spread over 5 hours, 0.8 per hour, drops to LOW.
        assertEquals(MigraineLevel.LOW, after(1018, 5, 1014).getRisk());
        // A 12 hPa fall is still LOW when the earlier reading is only 2 hours old.
        assertEquals(MigraineLevel.LOW, after(1020, 2, 1008).getRisk());
    }

    @Test
    public void trendKeepsTheBaselineOverARunAndIgnoresJumps() {
        MigraineSensor sensor = after(1020, 4, 1016);
        // A second fall keeps the 1020 baseline: diff is 1020 − 1012 = 8 over the full 4 hours.
        sensor.setPressure(1012);
        assertEquals(-1, sensor.getPressure_trend());
        assertEquals(8, sensor.getPressure_diff(), 0);
        assertEquals(4, sensor.getPressure_diff_hours(), 0);
        // The rise turns the trend, and the diff now counts from 1012, the low point: 1014 − 1012
        // = 2.
        sensor.setPressure(1014);
        assertEquals(1, sensor.getPressure_trend());
        assertEquals(2, sensor.getPressure_diff(), 0);

        // A 26 hPa jump is rejected: pressure stays 1014 and the trend goes from 1 to 0.
        sensor.setPressure(1040);
        assertEquals(1014, sensor.getPressure(), 0);
        assertEquals(0, sensor.getPressure_trend());
    }

    @Test
    public void historyKeepsTheNewest24Readings() {
        MigraineSensor sensor = new MigraineSensor();
        // Pressures 1000 to 1029; only the newest 24 remain, oldest first, so index 0 holds 1006
        // (30 − 24) and index 23 holds 1029.
        for (int i = 0; i < 30; i++) {
            sensor.setPressure(1000 + i);
        }
        assertEquals(24, sensor.getHistoric_pressure().size());
        assertEquals(1006, sensor.getHistoric_pressure().get(0)[1], 0);
        assertEquals(1029, sensor.getHistoric_pressure().get(23)[1], 0);
    }

    @Test
    public void parcelRoundTripKeepsEveryField() {
        MigraineSensor sensor = after(1020, 4, 1010);
        sensor.setUserMigraineLevel(MigraineLevel.MEDIUM);
        Parcel parcel = Parcel.obtain();
        sensor.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        MigraineSensor copy = MigraineSensor.CREATOR.createFromParcel(parcel);
        assertEquals(sensor.getId(), copy.getId());
        assertEquals("Madrid, ES", copy.getCityName());
        assertEquals(MigraineLevel.MEDIUM, copy.getUserMigraineLevel());
        // One history entry, because the helper passes an empty list and adds one reading.
        assertEquals(1, copy.getHistoric_pressure().size());
        assertEquals(MigraineLevel.HIGH, copy.getRisk());
    }

    @Test
    public void oldSerializedReadingIsConvertedAndJsonIsPreferred() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MigraineSensor0 old = new MigraineSensor0();
        old.setCityName("Paris, FR");
        old.setCityId("2988507");
        old.setPressure(1009);
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(Utils.MIGRAINSENSOR0_FILENAME, 0))) {
            out.writeObject(old);
        }
        MigraineSensor converted = Utils.readMigraineSensor(context);
        assertNotNull(converted);
        assertEquals("2988507", converted.getCityId());
        assertEquals(1009, converted.getPressure(), 0);
        assertEquals(MigraineLevel.LOW, converted.getUserMigraineLevel());

        // With both files now present, the read returns the newly written sensor, not Paris from
        // the legacy file.
        Utils.writeMigraineSensor(context, after(1020, 4, 1010));
        assertEquals("Madrid, ES", Utils.readMigraineSensor(context).getCityName());
    }

    @Test
    public void halfWrittenFilesReadAsNothing() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (OutputStream out = context.openFileOutput(Utils.MIGRAINSENSOR_FILENAME, 0)) {
            out.write("{\"cityName\":\"Mad".getBytes());
        }
        // A cut-off sensor file reads as null and, below, a cut-off registry reads as an empty
        // list, rather than either one throwing.
        assertNull(Utils.readMigraineSensor(context));
        try (OutputStream out = context.openFileOutput(Utils.MIGRAINREGISTRY_FILENAME, 0)) {
            out.write("[{\"id\":1,".getBytes());
        }
        assertTrue(Utils.readMigraineRegistry(context).isEmpty());
    }
}
