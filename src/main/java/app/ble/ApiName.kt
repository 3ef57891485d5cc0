package app.ble

/**
 * Name of the method that calls this, for the log lines.
 */
internal fun getApiName(): String = Thread.currentThread().stackTrace[2].methodName
