/*
 * Keeps one lazily created InstanceHolder in a static field, made on the first ensureInstance
 * call.
 */
package app.ble;

public final class InstanceHolder
{
    public static void ensureInstance()
    {
        if(instance == null) {
            instance = new InstanceHolder();
        }
    }
    public static InstanceHolder instance;
}
