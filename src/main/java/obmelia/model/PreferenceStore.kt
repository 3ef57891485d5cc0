package obmelia.model

/**
 * Marks the holder of the plugin's shared preferences.
 */
interface PreferenceStore
