/*
 * Shows the proximity sensor's specs and a live test of hand waves over it. onCreateView fills the
 * spec card from the default proximity sensor, if one exists, and builds a listener that stamps
 * each close and far reading with the wall-clock time. From those stamps it shows how long the
 * hand stayed close (wave duration) and how long passed from a far reading to the next close one
 * (time between waves). registerSensor stops PA_Service before attaching the listener, and onPause
 * runs unregisterSensor, which detaches it and may start the service again. Both depend on
 * onCreateView having set sensorManager and sensorListener.
 */
package alnedex.inceptum.proximity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class InfoFragment extends Fragment {

    TextView proximityText;
    TextView waveDurationText;
    TextView timeBetweenWavesText;
    private SensorManager sensorManager;
    private Vibrator vibrator;
    private SensorEventListener sensorListener;

    /**
     * Buzzes for 20 ms on every close and every far reading. With no vibrator service it does
     * nothing, and any exception from the call is printed and dropped so the sensor callback goes
     * on to update the text.
     */
    private void vibrate() {
        if (vibrator != null) {
            try {
                vibrator.vibrate(20);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static InfoFragment newInstance() {
        return new InfoFragment();
    }

    /**
     * Detaches this screen's listener first, then restarts PA_Service only if "start_stop" is
     * true. A missing preference counts as true, as in Settings2.
     */
    public void unregisterSensor() {
        Log.e("infofragment", "unregisterListener");

        sensorManager.unregisterListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY));
        boolean is_on = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("start_stop", true);
        if (is_on) {
            getActivity().startService(new Intent(getActivity().getApplicationContext(), PA_Service.class));
        }
    }

    /**
     * Does the reverse of unregisterSensor, in reverse order: the service is stopped first, then
     * this screen's listener is attached at normal delay. Before onCreateView has run,
     * sensorManager and sensorListener are still null.
     */
    public void registerSensor() {
        Log.e("infofragment", "registerListener");
        getActivity().stopService(new Intent(getActivity().getApplicationContext(), PA_Service.class));
        sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_info, container, false);
        SensorManager infoSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        Sensor proximitySensor = infoSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        ((CardView) rootView.findViewById(R.id.testing_card)).setCardElevation(10);
        ((CardView) rootView.findViewById(R.id.info_card)).setCardElevation(10);


        // With no proximity sensor, the six spec fields are left with whatever text the layout
        // gives them.
        if (proximitySensor != null) {
            TextView param = rootView.findViewById(R.id.param4);
            param.setText(String.format(getResources().getString(R.string.power_consumption), "" + proximitySensor.getPower()));
            param = rootView.findViewById(R.id.param6);
            param.setText(String.format(getResources().getString(R.string.sensor_min_delay), "" + proximitySensor.getMinDelay()));
            param = rootView.findViewById(R.id.param1);
            param.setText(String.format(getResources().getString(R.string.sensor_manufacturer), "" + proximitySensor.getVendor()));
            param = rootView.findViewById(R.id.param5);
            param.setText(String.format(getResources().getString(R.string.sensor_max_range), "" + proximitySensor.getMaximumRange()));
            param = rootView.findViewById(R.id.param2);
            param.setText(String.format(getResources().getString(R.string.sensor_name), "" + proximitySensor.getName()));
            param = rootView.findViewById(R.id.param3);
            param.setText(String.format(getResources().getString(R.string.sensor_version), "" + proximitySensor.getVersion()));
        }

        // Set here and not when the fragment is built, so registerSensor and unregisterSensor can
        // only work once the view exists.
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);

        proximityText = rootView.findViewById(R.id.text_proximity);
        waveDurationText = rootView.findViewById(R.id.text_wave_duration);
        timeBetweenWavesText = rootView.findViewById(R.id.text_time_between_waves);
        if (getActivity().getSystemService(Context.VIBRATOR_SERVICE) != null)
            vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);


        // A new listener is made each time the view is created. Its two stamps live inside it, so
        // they start again at 0, and 0 means no reading of that kind has arrived yet.
        sensorListener = new SensorEventListener() {
            long close_time = 0;
            long far_time = 0;

            @Override
            public void onSensorChanged(SensorEvent event) {
                if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                    float proximityValue = event.values[0];
                    // A reading counts as close when it is below the sensor's maximum range or
                    // below 1. With a maximum range of 5, readings 0 and 3 are close and 5 is far.
                    if (proximityValue < sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY).getMaximumRange() || proximityValue < 1) {
                        close_time = System.currentTimeMillis();
                        vibrate();
                        proximityText.setText(getResources().getString(R.string.proximityText) + " " + getResources().getString(R.string.prox_close));
                        // Skipped on the first close, when no far stamp exists. Trace: close at
                        // 1000, far at 1250, then close at 1900 shows 1900 - 1250 = 650 ms between
                        // waves.
                        if (far_time != 0) {
                            timeBetweenWavesText.setText(getResources().getString(R.string.wavetimeoutText) + " " +
                                    (close_time - far_time) + " " + "ms.");
                        }
                    } else {
                        far_time = System.currentTimeMillis();
                        vibrate();
                        proximityText.setText(getResources().getString(R.string.proximityText) + " " + getResources().getString(R.string.prox_far));
                        // In the same trace, the far reading at 1250 shows 1250 - 1000 = 250 ms of
                        // wave duration. Before any close reading this line is left unchanged.
                        if (close_time != 0) {
                            waveDurationText.setText(getResources().getString(R.string.wavetimeText) + " " +
                                    (far_time - close_time) + " " + "ms.");
                        }
                    }
                }

            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }

        };
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs on every pause, so the listener is dropped, and PA_Service may start, each time
        // this screen is paused.
        unregisterSensor();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

}
