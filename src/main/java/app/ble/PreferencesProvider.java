/*
 * Gives access to the host app's private preferences file through one shared PreferenceStore
 * instance that is created on first use.
 */
package app.ble;

import android.content.Context;
import android.content.SharedPreferences;

import com.evberel.mibefen_plugin.MibeFenPlugin;

import obmelia.model.PreferenceStore;

import kotlin.Lazy;
import kotlin.LazyKt;

@SuppressWarnings("java:S6548")
public final class PreferencesProvider implements PreferenceStore {
    /**
     * Kotlin's default lazy is synchronized, so the first getValue creates the instance once.
     * MibeFenPlugin's context must be set by then.
     */
    public static final Lazy<PreferenceStore> lazyInstance = LazyKt.lazy(PreferencesProvider::new);
    public final SharedPreferences preferences;

    public static PreferenceStore getInstance() {
        return lazyInstance.getValue();
    }

    public PreferencesProvider() {
        Context context = MibeFenPlugin.getContext();
        preferences = context.getSharedPreferences("mobile_flow_preferences", Context.MODE_PRIVATE);
    }
}
