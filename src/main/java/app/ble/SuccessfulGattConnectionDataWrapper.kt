/*
 * Bundles a connected BLE GATT client with its write and read characteristics, kept together after
 * a successful connection.
 */
package app.ble

import no.nordicsemi.android.kotlin.ble.client.main.callback.ClientBleGatt
import no.nordicsemi.android.kotlin.ble.client.main.service.ClientBleGattCharacteristic

data class SuccessfulGattConnectionDataWrapper (
    val connectedGatt: ClientBleGatt,
    val writeCharacteristic: ClientBleGattCharacteristic,
    val readCharacteristic: ClientBleGattCharacteristic
)
