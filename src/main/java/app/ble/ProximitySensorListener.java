/*
 * Tracks whether the phone's sensor area is covered, in one shared flag that DataLogger reads when
 * it refreshes its state. Both the proximity and the light sensor are registered, and each sensor
 * event updates the flag.
 */
package app.ble;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

import java.util.Locale;

public final class ProximitySensorListener implements SensorEventListener {

    public boolean covered;
    public static ProximitySensorListener instance;
    public SensorManager sensorManager;

    public ProximitySensorListener() {
        covered = false;
    }

    public static ProximitySensorListener getInstance() {
        if (instance == null) {
            instance = new ProximitySensorListener();
        }
        return instance;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // On devices whose manufacturer name contains the checked text, a light reading below 4
        // lux counts as covered; on other devices, proximity readings are used and light readings
        // are ignored.
        boolean isSamsungDevice = android.os.Build.MANUFACTURER.toLowerCase(Locale.ROOT).contains("samsung");
        if (isSamsungDevice) {
            if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
                if (event.values[0] < 4) {
                    if (!covered) {
                        covered = true;
                    }
                } else if (covered) {
                    covered = false;
                }
            }
        } else {
            if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {

                float distance = event.values[0];

                // A distance from -1 to 1 counts as covered: 0 sets the flag, 5 clears it.
                if (distance >= -1 && distance <= 1) {
                    if (!covered) {
                        covered = true;
                    }
                } else if (covered) {
                    covered = false;
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) { // NOSONAR
        // Accuracy changes are not needed
    }

    /**
     * Registers at most once per instance; later calls return at once because the manager is
     * already set.
     */
    public void startListening(Context context) {
        if (this.sensorManager == null) {
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

            Sensor proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            Sensor lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);

            sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
            sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }
}
