package app.ble

/**
 * Custom exception for connection failures
 *
 * @param message Exception message
 */
class ConnectionException(message: String) : Exception(message)
