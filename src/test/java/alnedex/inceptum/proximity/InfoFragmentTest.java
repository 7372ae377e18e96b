/*
 * Each test builds MainActivity and switches the pager to page 2, then checks the sensor fields
 * and the PA_Service stop and start intents. When the page is left, the service must start again
 * only while "start_stop" is true. reading moves Robolectric's clock forward before it sends an
 * event, so the times the fragment measures equal the amounts passed in.
 */
package alnedex.inceptum.proximity;

import android.app.Application;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sensor info tab, its live readings, and PA_Service handed over while it is shown.
 * InfoFragment is instrumented so that its System.currentTimeMillis() follows Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "alnedex.inceptum.proximity.InfoFragment")
public class InfoFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Sensors added to this shadow are the ones the fragment finds and registers with.
     */
    private final ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(SensorManager.class));

    private MainActivity main;

    private ViewPager showInfoTab() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clears the start made by onCreate, so getNextStartedService later sees only the restart
        // that happens on leaving the page.
        shadowOf(app).clearStartedServices();
        ViewPager pager = (ViewPager) main.findViewById(R.id.main_pager);
        pager.setCurrentItem(2);
        return pager;
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private void reading(Sensor sensor, float value, long afterMs) {
        // The clock moves first, so the interval between events equals afterMs.
        ShadowSystemClock.advanceBy(Duration.ofMillis(afterMs));
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{value}).build());
    }

    @Test
    public void showsTheSensorAndTimesWavesWhileTheServiceIsHandedOver() {
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(sensor).setName("Prox");
        shadowOf(sensor).setMaximumRange(5f);
        shadowOf(sensor).setMinDelay(200);
        // The vendor, version and power are set directly on the Sensor's fields through
        // reflection.
        ReflectionHelpers.setField(sensor, "mVendor", "Acme");
        ReflectionHelpers.setField(sensor, "mVersion", 3);
        ReflectionHelpers.setField(sensor, "mPower", 0.5f);
        sensors.addSensor(sensor);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("start_stop", true).commit();

        ViewPager pager = showInfoTab();
        assertEquals("Manufacturer: Acme", text(R.id.param1));
        assertEquals("Name: Prox", text(R.id.param2));
        assertEquals("Version: 3", text(R.id.param3));
        assertEquals("Power consumption: 0.5 mA", text(R.id.param4));
        assertEquals("Maximum range: 5.0 cm", text(R.id.param5));
        assertEquals("Minimum delay: 200 µs", text(R.id.param6));
        // Showing the info page stops PA_Service, and the fragment's listener takes over the
        // sensor.
        assertEquals(PA_Service.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(sensors.hasListener(sensors.getListeners().get(0), sensor));

        // A reading of 0 is close and 5, the maximum range, is far. Close and then far 350 ms
        // later gives a wave duration of 350. Close again 800 ms after that gives 800 between
        // waves.
        reading(sensor, 0f, 100);
        assertEquals("Proximity: close", text(R.id.text_proximity));
        reading(sensor, 5f, 350);
        assertEquals("Proximity: far", text(R.id.text_proximity));
        assertEquals("Wave duration: 350 ms.", text(R.id.text_wave_duration));
        reading(sensor, 0f, 800);
        assertEquals("Time between waves: 800 ms.", text(R.id.text_time_between_waves));

        // Leaving the page removes every listener and starts the service again.
        pager.setCurrentItem(0);
        assertTrue(sensors.getListeners().isEmpty());
        assertEquals(PA_Service.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void withoutASensorTheTabKeepsItsTextsAndTheServiceComesBackUnlessStopped() {
        ViewPager pager = showInfoTab(); // a fresh install: "Service enabled" is on
        // With no sensor added, the first field shows the not-found message.
        assertEquals("No proximity sensor found.", text(R.id.param1));
        pager.setCurrentItem(0);
        assertEquals(PA_Service.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // With start_stop false, going to the info page and back starts no service.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("start_stop", false).commit();
        pager.setCurrentItem(2);
        pager.setCurrentItem(0);
        assertNull(shadowOf(app).getNextStartedService());
    }
}
