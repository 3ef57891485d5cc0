/*
 * Reports whether the wrapped GATT client is still connected, whatever data is passed in.
 */
package app.ble

import no.nordicsemi.android.kotlin.ble.core.data.util.DataByteArray

class IsConnectedLambda (
    private val gatt: SuccessfulGattConnectionDataWrapper
) : suspend (DataByteArray) -> Boolean {

    override suspend operator fun invoke(data: DataByteArray): Boolean = gatt.connectedGatt.isConnected
}
