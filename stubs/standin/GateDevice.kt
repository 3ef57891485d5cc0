// Stand-in for a HyLo gate, which can't be had here: each of its antennas (readers 18, 19, 20, 22) is a
// BLE peripheral with the gate service, served through the mock engine of Nordic's BLE library, under the
// antenna's address. Once the app turns notifications on, an antenna sends its challenge ('k'), checks the
// ticket frame ('t') it gets by the derivation of TicketCodec and answers a valid one with the frames it
// has been told to send; it can also stay silent.
package standin

import app.util.TicketCodec
import java.math.BigInteger
import java.security.SecureRandom
import java.util.Collections
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.experimental.xor
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import no.nordicsemi.android.kotlin.ble.core.ClientDevice
import no.nordicsemi.android.kotlin.ble.core.MockServerDevice
import no.nordicsemi.android.kotlin.ble.core.ServerDevice
import no.nordicsemi.android.kotlin.ble.core.data.BleGattPhy
import no.nordicsemi.android.kotlin.ble.core.data.BondState
import no.nordicsemi.android.kotlin.ble.core.data.GattConnectionState
import no.nordicsemi.android.kotlin.ble.core.data.PhyOption
import no.nordicsemi.android.kotlin.ble.core.data.util.DataByteArray
import no.nordicsemi.android.kotlin.ble.core.wrapper.IBluetoothGattCharacteristic
import no.nordicsemi.android.kotlin.ble.core.wrapper.MockBluetoothGattCharacteristic
import no.nordicsemi.android.kotlin.ble.core.wrapper.MockBluetoothGattDescriptor
import no.nordicsemi.android.kotlin.ble.core.wrapper.MockBluetoothGattService
import no.nordicsemi.android.kotlin.ble.mock.MockEngine
import no.nordicsemi.android.kotlin.ble.server.api.GattServerAPI
import no.nordicsemi.android.kotlin.ble.server.api.ServerGattEvent

class GateDevice(
    private val companyId: String,
    private val deviceId: String,
    private val devices: MutableMap<String, ServerDevice>,
) : AutoCloseable {

    /** A ticket frame that passed the check: the ticket id and the flags (0 HyLo-1, 1 HyLo-3). */
    data class Ticket(val id: String, val flags: Int)

    /** Whether the antennas send their challenge once notifications are on. */
    @Volatile
    var sendsChallenge = true

    private val antennas = listOf("18", "19", "20", "22").associateWith { Antenna(it) }
    private val sender = Executors.newSingleThreadScheduledExecutor()

    init {
        antennas.values.forEach { antenna ->
            MockEngine.registerServer(antenna, antenna.device, listOf(antenna.service))
            devices[antenna.device.address] = antenna.device
        }
    }

    /** The frames the antenna sends, 50 ms apart, after each valid ticket. */
    fun answer(reader: String, vararg frames: ByteArray) {
        antennas.getValue(reader).answers = frames.toList()
    }

    fun tickets(reader: String): List<Ticket?> = synchronized(antennas.getValue(reader).tickets) { antennas.getValue(reader).tickets.toList() }

    fun connections(reader: String): Int = antennas.getValue(reader).connections

    /** The close commands ('d') the antenna got. */
    fun closes(reader: String): Int = antennas.getValue(reader).closes

    override fun close() {
        sender.shutdownNow()
        antennas.values.forEach {
            devices.remove(it.device.address)
            MockEngine.unregisterServer(it.device)
        }
    }

    private inner class Antenna(reader: String) : GattServerAPI {
        val device = MockServerDevice("HyLo $reader", TicketCodec.formatBeaconAddress(companyId, deviceId, reader), BondState.NONE)
        val notify = MockBluetoothGattCharacteristic(UUID.fromString("70de11e1-8504-4108-b387-6ceb6ea8886e"), 0x01, 0x10, DataByteArray(byteArrayOf()))
        val write = MockBluetoothGattCharacteristic(UUID.fromString("70de11e2-8504-4108-b387-6ceb6ea8886e"), 0x10, 0x04, DataByteArray(byteArrayOf()))
        val service = MockBluetoothGattService(UUID.fromString("70de11e0-8504-4108-b387-6ceb6ea8886e"), 0, listOf(notify, write))
        val tickets: MutableList<Ticket?> = Collections.synchronizedList(mutableListOf())
        @Volatile var answers: List<ByteArray> = emptyList()
        @Volatile var client: ClientDevice? = null
        @Volatile var accepted: ClientDevice? = null
        @Volatile var connections = 0
        @Volatile var closes = 0
        private var challenge = ByteArray(4)

        init {
            notify.addDescriptor(MockBluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0x11, notify, DataByteArray(byteArrayOf(0, 0))))
        }

        override val event: SharedFlow<ServerGattEvent> = MutableSharedFlow()

        @Synchronized
        override fun onEvent(event: ServerGattEvent) {
            when (event) {
                is ServerGattEvent.ClientConnectionStateChanged -> if (event.newState == GattConnectionState.STATE_CONNECTED) {
                    client = event.device
                    connections++
                    accept(event.device)
                } else if (client == event.device) {
                    client = null
                }

                is ServerGattEvent.ServerMtuChanged -> accepted = event.device

                is ServerGattEvent.DescriptorWriteRequest -> {
                    MockEngine.sendResponse(event.device, event.requestId, 0, 0, event.value)
                    if (sendsChallenge) {
                        SecureRandom().nextBytes(challenge)
                        // id, version, length, 0, the challenge and the firmware version 1.4.2
                        send(event.device, byteArrayOf(0x6B, 1, 0, 7, 0) + challenge + byteArrayOf(1, 4, 2), 100)
                    }
                }

                is ServerGattEvent.CharacteristicWriteRequest -> {
                    val frame = event.value.value
                    when (frame.firstOrNull()) {
                        't'.code.toByte() -> {
                            val ticket = check(frame)
                            tickets.add(ticket)
                            if (ticket != null) {
                                answers.forEachIndexed { i, answer -> send(event.device, answer, 100L + 50L * i) }
                            }
                        }
                        'd'.code.toByte() -> {
                            // the app closes the link after this
                            closes++
                            client = null
                        }
                    }
                }

                else -> {}
            }
        }

        /**
         * Accepts the connection a moment later, once the client listens for it, and again until the
         * client goes on (its MTU request), as a client that started listening late missed it.
         */
        private fun accept(device: ClientDevice) {
            sender.schedule({
                if (client == device && accepted != device) {
                    MockEngine.connect(device)
                    accept(device)
                }
            }, 100, TimeUnit.MILLISECONDS)
        }

        private fun send(to: ClientDevice, frame: ByteArray, delayMillis: Long) {
            sender.schedule({ MockEngine.notifyCharacteristicChanged(to, notify, false, DataByteArray(frame)) }, delayMillis, TimeUnit.MILLISECONDS)
        }

        /** Decrypts the frame with the key that TicketCodec derives; null if it does not hold this gate's ticket. */
        private fun check(frame: ByteArray): Ticket? {
            if (frame.size != 37) return null
            val s = challenge
            val time = frame.copyOfRange(33, 37)
            val key4 = TicketCodec.encodeDecimalPair(companyId) + TicketCodec.encodeDecimalPair(deviceId)
            val keyXorTime = ByteArray(4) { time[it] xor key4[it] }
            val timeXorSalt = ByteArray(4) { time[it] xor s[it] }
            val keyXorSalt = ByteArray(4) { key4[it] xor s[it] }
            val key = byteArrayOf(s[0], timeXorSalt[0], s[2], keyXorSalt[2], keyXorTime[2], keyXorTime[0], timeXorSalt[2], s[3], keyXorTime[1], timeXorSalt[3], keyXorSalt[1], s[1], keyXorTime[3], timeXorSalt[1], keyXorSalt[3], keyXorSalt[0])
            val plain = Cipher.getInstance("AES/CBC/NoPadding")
                .apply { init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(ByteArray(16))) }
                .doFinal(frame, 1, 32)
            val length = plain[6].toInt()
            if (plain[0].toInt() != length + 10 || !plain.copyOfRange(2, 6).contentEquals(key4)) return null
            return Ticket(BigInteger(1, plain.copyOfRange(7, 7 + length)).toString(), plain[9 + length].toInt())
        }

        override fun sendResponse(device: ClientDevice, requestId: Int, status: Int, offset: Int, value: DataByteArray?) =
            MockEngine.sendResponse(device, requestId, status, offset, value)

        override fun notifyCharacteristicChanged(device: ClientDevice, characteristic: IBluetoothGattCharacteristic, confirm: Boolean, value: DataByteArray) =
            MockEngine.notifyCharacteristicChanged(device, characteristic, confirm, value)

        override fun close() {}

        override fun cancelConnection(device: ClientDevice) = MockEngine.cancelConnection(this.device, device)

        override fun connect(device: ClientDevice, autoConnect: Boolean) {
            MockEngine.connect(device)
        }

        override fun readPhy(device: ClientDevice) {}

        override fun requestPhy(device: ClientDevice, txPhy: BleGattPhy, rxPhy: BleGattPhy, phyOption: PhyOption) {}
    }

    companion object {
        /** A status frame ('e') with its code and a hooter time of 3. */
        @JvmStatic
        fun status(code: Int) = byteArrayOf(0x65, 1, 0, 4, 0, 0, code.toByte(), 0, 3)

        /** A response frame ('r') with its code and a hooter time of 3. */
        @JvmStatic
        fun response(code: Int) = byteArrayOf(0x72, 1, 0, 3, 0, 0, code.toByte(), 3)

        /** An evaluation frame ('l'): its result (0 granted, 1 denied, 2 challenge required) and value. */
        @JvmStatic
        fun evaluation(result: Int, value: Int) = byteArrayOf(0x6C, 1, 0, 3, 0, 0, result.toByte(), value.toByte())
    }
}
