package app.ble;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

public final class WakeLockManager {

    public static WakeLockManager instance;
    public PowerManager.WakeLock wakeLock;

    public WakeLockManager() {
        // Empty constructor
    }

    public static WakeLockManager getInstance() {
        if (instance == null) {
            instance = new WakeLockManager();
        }
        return instance;
    }

    /**
     * Note: only PARTIAL_WAKE_LOCK is used, which only prevents CPU from going to sleep.
     *
     * Other possible wake lock types are:
     * FULL_WAKE_LOCK
     * SCREEN_BRIGHT_WAKE_LOCK
     * SCREEN_DIM_WAKE_LOCK
     * PROXIMITY_SCREEN_OFF_WAKE_LOCK
     */
    @SuppressLint("Wakelock")
    public void acquireWakeLock(Context context) {
        // Each call makes a new lock and replaces the field. The tag depends on the manufacturer
        // check.
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                Build.MANUFACTURER.equalsIgnoreCase("Huawei") ? "LocationManagerService" : "com.evberel.hands.free.geofence:LOCK");
        // A timed acquire releases itself after 424 ms; a stop or the service's destroy may
        // release it sooner.
        wakeLock.acquire(424);
    }
}
