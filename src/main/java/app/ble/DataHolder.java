/*
 * Holds the shared WakeLockManager, fetched from its singleton when a holder is built.
 */
package app.ble;

public final class DataHolder {
   public static DataHolder instance;

   public final WakeLockManager wakeLockManager = WakeLockManager.getInstance();
}
