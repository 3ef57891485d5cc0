/*
 * Manages BLE sessions with gate antennas, each identified by a key that TicketCodec.buildKey
 * makes from company, device and beacon ids. connect marks the key active and launches the session
 * on the service's own coroutine scope. Notification frames go through handleNotification to
 * handleResponse or handleStatusCode, which turn the code byte into a gate record and pass it
 * through notifyEvent to eventCallback. Teardown runs disconnect, then onConnectionFailed: it
 * sends a close byte, closes the gatt, emits ReaderDisconnected and ends in clearDevice. The
 * per-key maps are shared across coroutines, and events reach a listener only once
 * setEventCallback has been called.
 */
package app.ble

import android.content.Context
import app.gate.Alert
import app.gate.BatchLinkCycled
import app.gate.BatchUploadDone
import app.gate.BoomBlocked
import app.gate.BoomUnreachable
import app.gate.Connected
import app.gate.EntrySessionHandover
import app.gate.ExitSessionHandover
import gate.AccessDenied
import gate.GateAntennaId
import gate.GateResponse
import gate.GattConnectionLifeCycleEvent
import gate.GattResponse
import app.gate.HuError
import app.gate.Info
import gate.LifeCycleEvent
import gate.ReaderDisconnected
import app.gate.NotConnected
import app.gate.NotifyMessage
import app.gate.PartnerNotConnected
import app.gate.PartnerVersionError
import app.gate.Ping
import app.gate.RfidError
import gate.SendTicketData
import app.gate.StatusOk
import app.gate.TicketPending
import app.gate.UnrecognizedRecord
import app.gate.describeAddress
import gate.parseAddress
import app.util.FilterFactory
import app.util.HexUtil
import app.util.TicketCodec
import com.evberel.mibefen_plugin.enums.LogLevel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import no.nordicsemi.android.kotlin.ble.client.main.callback.ClientBleGatt
import no.nordicsemi.android.kotlin.ble.client.main.service.ClientBleGattCharacteristic
import no.nordicsemi.android.kotlin.ble.core.ServerDevice
import no.nordicsemi.android.kotlin.ble.core.data.BleWriteType
import no.nordicsemi.android.kotlin.ble.core.data.util.DataByteArray
import java.util.Collections
import java.util.UUID

/**
 * Per-antenna BLE state is keyed by TicketCodec.buildKey(companyId, deviceId, gattBeaconId). Each
 * key may have a gatt, an active mark and connect, notification and connection-state jobs, and
 * clearDevice drops them together.
 */
class ChallengeService(
    internal val context: Context,
    internal val timeoutManager: TimeoutScheduler
) {
    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // TAG
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////
    @JvmField
    internal val logger = FilterFactory.create("NrfGattManager")
    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // FIELD
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////
    internal val scope =
        CoroutineScope(Dispatchers.Default + Job())
    /**
     * While this is null, every invoke in notifyEvent, notifyResult and writeData is skipped, so
     * events raised before setEventCallback are not delivered.
     */
    internal var eventCallback: ConnectionEventHandler? = null

    // Thread-safe maps for connections and jobs
    internal val gatts = Collections.synchronizedMap(mutableMapOf<String, ClientBleGatt?>())
    /**
     * Keys are added here by connect before any gatt exists, so isAvailable already reports the
     * antenna as busy while it is still connecting.
     */
    private val activeKeys: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())
    /**
     * disconnect cancels the stored job itself; clearDevice only cancels its children and leaves
     * the entry in place.
     */
    private val connectJobs = Collections.synchronizedMap(mutableMapOf<String, Job?>())
    internal val notificationJobs = Collections.synchronizedMap(mutableMapOf<String, Job?>())
    internal val connectionStateJobs = Collections.synchronizedMap(mutableMapOf<String, Job?>())
    private val attemptCounts = Collections.synchronizedMap(mutableMapOf<String, Int>())
    /**
     * Challenge bytes per key that sendHylo3Ticket answers; an absent or null entry makes that
     * call log an error and return.
     */
    internal val pendingWrites = Collections.synchronizedMap(mutableMapOf<String, ByteArray?>())

    /**
     * Gate antenna addresses resolved to the device to connect to; an address without an entry is
     * connected to directly.
     */
    @JvmField
    val gateDevices: MutableMap<String, ServerDevice> = Collections.synchronizedMap(mutableMapOf())

    /**
     * Tears down one antenna: cancels its challenge timeout, tries to close the link, and then, in
     * the finally block, reports ReaderDisconnected and clears all per-key state. The cleanup
     * therefore runs even when closing throws.
     */
    internal suspend fun onConnectionFailed(
        gateAntennaId: GateAntennaId,
        reason: String?
    ) {
        val formatted =
            "${gateAntennaId.companyId}/${gateAntennaId.deviceId}/${gateAntennaId.gattBeaconId}"
        logger.i { "onConnectionFailed called for address: $formatted" }

        //disable wait for challenge timeout
        timeoutManager.cancelTimeout(
            "WAIT_FOR_CHALLENGE_TIMEOUT_ID/${gateAntennaId.companyId}/${gateAntennaId.deviceId}/${gateAntennaId.gattBeaconId}"
        )

        // The timeout id above is built separately from this key, which indexes the gatts and job
        // maps.
        val key = TicketCodec.buildKey(
            gateAntennaId.companyId,
            gateAntennaId.deviceId,
            gateAntennaId.gattBeaconId
        )

        try {
            // Retrieve the ClientBleGatt for the target address
            val clientBleGatt = gatts[key]

            when {
                // A connected gatt first gets the one-byte close command through sendCloseCommand
                // and is then closed.
                clientBleGatt != null && clientBleGatt.isConnected -> {
                    logger.i { "ClientBleGatt: closing connection for address: $formatted" }
                    //send close connection command to device
                    sendCloseCommand(clientBleGatt)
                    withTimeoutOrNull(500) {
                        logger.d { "Waiting for $formatted to close" }
                    }
                    logger.d { "ClientBleGatt: closing gatt for address: $formatted" }
                    clientBleGatt.close()
                    logger.d { "ClientBleGatt: closed gatt for address: $formatted" }
                }

                else -> {
                    logger.i { "ClientBleGatt: no connected device to close for address: $reason" }
                    // A gatt that is present but no longer connected is still closed; with no
                    // entry for the key nothing is closed here.
                    clientBleGatt?.close()
                }
            }
        } catch (e: Throwable) {
            // Errors from closing are only logged, so the notification and clearDevice steps in
            // finally still run.
            logger.e { "Error closing connection: ${e.message}" }
        } finally {
            // Clean up all jobs related to this address
            notificationJobs.remove(key)?.cancel()
            connectionStateJobs.remove(key)?.cancel()
            // ReaderDisconnected is emitted before clearDevice. While the listener runs, the key is
            // still in gatts and activeKeys, so isAvailable returns false.
            notifyResult(
                gateAntennaId = gateAntennaId,
                gattConnectionLifeCycleEvent = ReaderDisconnected(reason)
            )
            // Runs after the listener has been told, so the key becomes available again only once
            // ReaderDisconnected has been handled.
            clearDevice(key)
        }
    }

    /**
     * Drops all per-key state in one pass. remove returns null for jobs that are already gone, so
     * calling this after onConnectionFailed's own removals cancels nothing twice.
     */
    fun clearDevice(key: String) {
        logger.d { "clearDevice: ${describeAddress(key)}" }

        // Cancel jobs
        connectJobs[key]?.cancelChildren()
        notificationJobs.remove(key)?.cancel()
        connectionStateJobs.remove(key)?.cancel()
        gatts.remove(key)?.close()
        // Clearing the active mark last means isAvailable turns true only after the gatt entry is
        // also gone.
        activeKeys.remove(key)
    }

    /**
     * True only when the key has neither a gatt nor an active mark. For example, right after
     * connect adds the key to activeKeys this returns false, even though gatts has no entry yet.
     */
    fun isAvailable(companyId: String, deviceId: String, gattId: String): Boolean {
        val key: String = TicketCodec.buildKey(companyId, deviceId, gattId)
        return !gatts.containsKey(key) && !activeKeys.contains(key)
    }

    /**
     * Connect to the specified device.
     */
    @Synchronized
    fun connect(sendTicketData: SendTicketData) {
        logger.i { "Connecting to device: $sendTicketData" }

        val companyId: String = sendTicketData.companyId
        val deviceId: String = sendTicketData.deviceId
        val gattBeaconId: String = sendTicketData.gattBeaconId
        val gateAntennaId = GateAntennaId(companyId, deviceId, gattBeaconId)
        val key: String = TicketCodec.buildKey(companyId, deviceId, gattBeaconId)
        // Marked before the job starts, so a check through isAvailable made from another thread
        // sees the antenna as taken straight away; connect is @Synchronized, so two connects do
        // not interleave here.
        activeKeys.add(key)

        // The job runs on Dispatchers.Default. connect returns at once, and the outcome arrives
        // later through eventCallback.
        val job = scope.launch {
            logger.d { "connect: started for $gateAntennaId ($key)" }
            runConnectionSession(this@ChallengeService, gateAntennaId, companyId, deviceId, gattBeaconId, key, sendTicketData)
        }
        // Stored so that disconnect can cancel the session and clearDevice can cancel its
        // children.
        connectJobs[key] = job
    }

    /**
     * Writes a new ticket (HyLo-3) to an antenna that is still connected, answering the challenge
     * it sent for the first ticket. Without that challenge or connection nothing is written.
     */
    fun sendHylo3Ticket(sendTicketData: SendTicketData) {
        val key: String = TicketCodec.buildKey(sendTicketData.companyId, sendTicketData.deviceId, sendTicketData.gattBeaconId)
        // The challenge left by the first ticket's session for this antenna.
        val challenge = pendingWrites[key]
        // services.value is null until service discovery has finished, so this is also null for a
        // key with no gatt or an undiscovered one.
        val characteristic: ClientBleGattCharacteristic? =
            gatts[key]?.services?.value
                ?.findService(UUID.fromString("70de11e0-8504-4108-b387-6ceb6ea8886e"))
                ?.findCharacteristic(UUID.fromString("70de11e2-8504-4108-b387-6ceb6ea8886e"))
        if (challenge == null || characteristic == null) {
            logger.e { "sendHylo3Ticket: no challenge or connection for ${describeAddress(key)}" }
            return
        }
        // The write runs asynchronously, so this method returns before the ticket is sent, and a
        // failure is only logged.
        scope.launch {
            runCatching {
                writeData(sendTicketData, challenge, characteristic)
            }.onFailure {
                logger.e { "sendHylo3Ticket: failed to write ticket to ${describeAddress(key)}, error: $it" }
            }
        }
    }

    /**
     * Disconnect from all devices.
     */
    fun disconnectAll() {
        // Reaches every key in activeKeys, including antennas that are still connecting.
        logger.d { "disconnectAll: disconnecting from all devices" }

        // The keys are copied first because the cleanup that disconnect launches removes entries
        // from activeKeys. They include the antennas still connecting, which have no gatt yet.
        synchronized(activeKeys) {
            activeKeys.toList().forEach { d ->
                disconnect(d)
            }
        }
    }

    /**
     * Disconnect from all devices except the one with the given address.
     */
    fun disconnectAll(exceptMac: String) {
        // Only keys that have a gatt entry are visited, so antennas still connecting are left
        // alone, unlike in the overload without arguments. exceptMac must be in the key form from
        // buildKey to match.
        logger.d { "disconnectAll: disconnecting from all devices except ${describeAddress(exceptMac)}" }

        // Iterating the keys of a synchronized map needs its lock; filter makes a list before
        // disconnect runs.
        synchronized(gatts) {
            gatts.keys.filter { it != exceptMac }.forEach { d ->
                disconnect(d)
            }
        }
    }

    /**
     * Handle the status code received from the device.
     */
    internal suspend fun handleStatusCode(
        statusCodeByte: Byte?,
        targetDevice: SendTicketData,
        hooterTime: Int?,
        clientBleGatt: SuccessfulGattConnectionDataWrapper
    ) {
        // Maps the status byte to a record, for example 5 gives BoomBlocked. Unlisted values such
        // as 2 or 4 become UnrecognizedRecord with two hex digits ("04"), and a null byte gives
        // UnrecognizedRecord(null).
        val gateRecord: GateResponse = when (statusCodeByte) {
            0.toByte() -> StatusOk
            1.toByte() -> TicketPending
            3.toByte() -> AccessDenied(null)
            5.toByte() -> BoomBlocked
            6.toByte() -> BoomUnreachable
            7.toByte() -> BatchLinkCycled
            8.toByte() -> Alert
            9.toByte() -> Info
            10.toByte() -> PartnerNotConnected
            11.toByte() -> PartnerVersionError
            12.toByte() -> ExitSessionHandover
            13.toByte() -> EntrySessionHandover
            14.toByte() -> HuError
            else -> UnrecognizedRecord(statusCodeByte?.let { String.format("%02x", it) })
        }

        // With a hooter time this writes the bytes 'a', 0x65 and the time; handleNotification
        // passes null, so frames from notifications write nothing back.
        hooterTime?.let { writeCommand(clientBleGatt.writeCharacteristic, "65", it) }

        logger.d { "GateRecord received: $gateRecord" }
        // StatusOk and BoomBlocked are not forwarded to the listener; every other record goes to
        // notifyEvent.
        when (gateRecord) {
            StatusOk -> {
            }

            BoomBlocked -> {
            }

            else -> {
                // NotifyMessage records get an extra debug log and are then forwarded like any
                // other record.
                if (gateRecord is NotifyMessage) {
                    logger.d { "Received message $gateRecord" }
                }

                notifyEvent(targetDevice, gateRecord)
            }
        }
    }

    /**
     * Handles 'r' frames. Codes 0, 1, 2, 3 and 5 map to events, and every case except PING first
     * writes command 0x72 when a hooter time is given. Code 4 and any other value fall to else.
     */
    internal suspend fun handleResponse(
        response: ByteArray,
        responseCode: Byte?,
        targetDevice: SendTicketData,
        hooterTime: Int?,
        clientBleGatt: SuccessfulGattConnectionDataWrapper
    ) {
        when (responseCode) {
            0.toByte() -> {
                logger.d { "handleResponse -> PING received" }
                notifyEvent(targetDevice, Ping)
            }

            1.toByte() -> {
                logger.d { "handleResponse -> RFID_ERROR received" }
                hooterTime?.let { writeCommand(clientBleGatt.writeCharacteristic, "72", it) }
                notifyEvent(targetDevice, RfidError)
            }

            2.toByte() -> {
                logger.d { "handleResponse -> NOT_CONNECTED received" }
                hooterTime?.let { writeCommand(clientBleGatt.writeCharacteristic, "72", it) }
                notifyEvent(targetDevice, NotConnected)
            }

            3.toByte() -> {
                logger.d { "handleResponse -> CONNECTED received" }
                hooterTime?.let { writeCommand(clientBleGatt.writeCharacteristic, "72", it) }
                notifyEvent(targetDevice, Connected)
            }

            5.toByte() -> {
                logger.d { "handleResponse -> BATCH_UPLOAD_DONE received" }
                hooterTime?.let { writeCommand(clientBleGatt.writeCharacteristic, "72", it) }
                // The event carries the beacon id of the antenna that finished the upload.
                notifyEvent(targetDevice, BatchUploadDone(targetDevice.gattBeaconId))
            }

            else -> {
                // Unknown payload: emit it as hex
                logger.d { "handleResponse -> unexpected data: bytes=${HexUtil.toHexString(response)}" }

                // The whole frame is forwarded as hex, not just the code byte.
                notifyEvent(targetDevice, UnrecognizedRecord(HexUtil.toHexString(response)))
            }
        }
    }

    internal suspend fun handleNotification(
        bytes: ByteArray,
        targetDevice: SendTicketData,
        clientBleGatt: SuccessfulGattConnectionDataWrapper
    ) {
        // Frames shorter than ten bytes give null here and are ignored. For example, byte 8 = 0x72
        // with byte 9 = 0x03 ends up as Connected, and byte 8 = 0x65 with byte 9 = 0x0A ends up as
        // PartnerNotConnected.
        val code = bytes.getOrNull(9)
        val frameType = bytes.getOrNull(8)

        // 'r' (0x72) carries a response code, 'e' (0x65) a status code
        if (frameType != null && frameType == 114.toByte() && code != null) {
            // A null hooter time means no command is written back for a notified frame.
            handleResponse(bytes, code, targetDevice, null, clientBleGatt)
        } else if (frameType != null && frameType == 101.toByte() && code != null) {
            handleStatusCode(code, targetDevice, null, clientBleGatt)
        }
    }

    /**
     * Builds the ticket from the target and the given bytes, writes it without response and then
     * emits ReaderEvaluationTimeout.
     */
    internal suspend fun writeData(
        targetDevice: SendTicketData,
        data: ByteArray,
        characteristic: ClientBleGattCharacteristic
    ) {
        val ticket = TicketCodec.buildTicket(targetDevice, data)

        logger.i { "Writing ticket to device: ${targetDevice.deviceId}" }

        // With NO_RESPONSE the device gives no acknowledgement, so ReaderEvaluationTimeout is emitted
        // once the local write returns.
        characteristic.write(DataByteArray(ticket), BleWriteType.NO_RESPONSE)

        logger.d { "Ticket written to ${targetDevice.companyId}, waiting for challenge" }
        eventCallback?.invoke(
            LifeCycleEvent(
                targetDevice.companyId,
                targetDevice.deviceId,
                targetDevice.gattBeaconId,
                GattConnectionLifeCycleEvent.ReaderEvaluationTimeout
            )
        )
    }

    /**
     * The request is looked up by company and device only; the beacon id of the target plays no
     * part.
     */
    internal fun logEvent(level: LogLevel, msg: String, targetDevice: SendTicketData) {
        DataLogger.getInstance().logWithRequest(
            level,
            msg,
            PluginState.getInstance().getRequest(targetDevice.companyId, targetDevice.deviceId)
        )
    }

    /**
     * Tags the response with the antenna's three ids and hands it to eventCallback.
     */
    internal fun notifyEvent(targetDevice: SendTicketData, typeRecord: GateResponse) {
        // A record without a response of its own goes no further.
        val response = gateResponseOf(typeRecord, targetDevice.gattBeaconId) ?: return
        val gattResponse = GattResponse(
            targetDevice.companyId,
            targetDevice.deviceId,
            targetDevice.gattBeaconId,
            response
        )
        eventCallback?.invoke(gattResponse)
    }

    /**
     * Carries connection lifecycle changes, as opposed to gate records, to the same callback.
     */
    internal fun notifyResult(
        gateAntennaId: GateAntennaId,
        gattConnectionLifeCycleEvent: GattConnectionLifeCycleEvent
    ) {
        val result = LifeCycleEvent(
            gateAntennaId.companyId,
            gateAntennaId.deviceId,
            gateAntennaId.gattBeaconId,
            gattConnectionLifeCycleEvent
        )
        eventCallback?.invoke(result)
    }

    /**
     * Sets the callback for connection events.
     */
    fun setEventCallback(eventCallback: ConnectionEventHandler) {
        this.eventCallback = eventCallback
    }

    /**
     * Sends a three-byte frame: 'a' (0x61), the command parsed as hex, and the hooter time cut to
     * one byte. For example, "72" with hooterTime 300 gives 61 72 2C, because 300 as a byte is 44.
     */
    private suspend fun writeCommand(
        characteristic: ClientBleGattCharacteristic,
        command: String,
        hooterTime: Int
    ) {
        logger.d { "writeCommand -> writing command: $command with hooter time: $hooterTime" }

        // command prefix
        val customCode: Byte = 'a'.code.toByte()
        // toInt(16) sits outside runCatching, so a command that is not hex would throw to the
        // caller.
        val byte: Byte = command.toInt(16).toByte()
        val hooterTimeByte: Byte = hooterTime.toByte()
        val finalBytes = byteArrayOf(customCode, byte, hooterTimeByte)

        logger.d { "writeCommand -> final bytes for command: ${HexUtil.toHexString(finalBytes)}" }
        // Write failures are logged at debug level and not rethrown, so the caller's handling
        // carries on.
        runCatching {
            characteristic.write(DataByteArray(finalBytes), BleWriteType.NO_RESPONSE)
        }.onFailure {
            logger.d { "writeCommand -> failed to write $command, error: $it" }
        }

    }

    /**
     * Writes the single byte 'd' (0x64) to the same characteristic that tickets use. When the gatt
     * is null or the characteristic is not found, an error is logged and nothing is sent.
     */
    private suspend fun sendCloseCommand(clientBleGatt: ClientBleGatt?) {
        logger.d { "writeCommand -> sending close command" }
        val byte: Byte = 'd'.code.toByte()
        val finalBytes = byteArrayOf(byte)

        logger.d { "writeCommand -> final bytes for close command: ${HexUtil.toHexString(finalBytes)}" }
        try {
            val characteristic: ClientBleGattCharacteristic? =
                clientBleGatt?.services?.value
                    ?.findService(UUID.fromString("70de11e0-8504-4108-b387-6ceb6ea8886e"))
                    ?.findCharacteristic(UUID.fromString("70de11e2-8504-4108-b387-6ceb6ea8886e"))
            characteristic?.write(DataByteArray(finalBytes), BleWriteType.NO_RESPONSE)
                ?: logger.e { "writeCommand -> Write Data characteristic not found" }
        } catch (e: Throwable) {
            // Failures are only logged, so onConnectionFailed still goes on to close the gatt.
            logger.d { "writeCommand -> failed to write close command, error: $e" }
        }
    }

    /**
     * Disconnect from the specified device.
     */
    fun disconnect(macAddress: String) {
        logger.d { "disconnect: ${describeAddress(macAddress)}" }
        // The session is cancelled first, so it stops before the cleanup that is launched below
        // runs.
        connectJobs[macAddress]?.cancel()

        // If the key does not parse back into three parts, nothing is closed or cleared and no
        // ReaderDisconnected is emitted.
        val triple = macAddress.parseAddress()
        if (triple != null) {
            // The cleanup runs asynchronously, so disconnect returns before the gatt is closed;
            // the key itself is passed as the reason in ReaderDisconnected.
            scope.launch {
                onConnectionFailed(
                    GateAntennaId(triple.first, triple.second, triple.third),
                    macAddress
                )
            }
        }
    }

    companion object {
        /**
         * Closes the connection of the antenna and reports it as disconnected for the given reason.
         */
        @JvmStatic
        suspend fun handleConnection(challengeService: ChallengeService, gateAntennaId: GateAntennaId, reason: String?) {
            // Delegates directly, so the order of close, ReaderDisconnected and clearDevice is the
            // same as in onConnectionFailed.
            challengeService.onConnectionFailed(gateAntennaId, reason)
        }
    }
}
