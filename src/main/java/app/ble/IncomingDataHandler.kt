/*
 * Decodes one antenna notification and routes it by its first byte. 'r' and 'e' frames go to the
 * service's response and status-code handlers, 'l' frames become access, challenge or error
 * events, and 'k' frames start ticket transmission. Anything else, including an empty frame, is
 * reported as an ErrorEvent. Reads mostly use getOrNull, so a short frame yields null arguments
 * rather than throwing. The 'k' branch is the exception, because it indexes directly.
 */
package app.ble

import app.util.HexUtil
import gate.AccessDenied
import gate.AccessGranted
import gate.ChallengeRequired
import gate.ErrorEvent
import gate.LifeCycleEvent
import gate.ReadyForTicketTransmission
import gate.SendTicketData
import no.nordicsemi.android.kotlin.ble.core.data.util.DataByteArray

/**
 * Handles incoming data from the IO client.
 * An IO message has the following structure:
 * IdByte + VersionByte + LenHI + LenLO + 0x00 + PayloadByte * len
 */
internal class IncomingDataHandler(
    private val controller: ChallengeService,
    private val deviceKey: String,
    private val sendTicketData: SendTicketData,
    private val connection: SuccessfulGattConnectionDataWrapper
) {
    suspend fun handle(data: DataByteArray) {
        val parcel = data.value
        controller.logger.trace(
            "HyloGattConnectionService",
            getApiName(),
            HexUtil.toHexString(parcel),
            sendTicketData.companyId,
            sendTicketData.deviceId
        )

        // Offsets follow the header layout above: the id is at index 0 and the payload starts at
        // index 5, so payloadByte + 1 is index 6.
        val idByte = 0
        val payloadByte = 5

        val company = sendTicketData.companyId
        val device = sendTicketData.deviceId
        when {
            parcel.getOrNull(idByte) == 'r'.code.toByte() -> {
                // Passes the whole frame, byte 6, and byte 7 converted to an int (null if absent).
                controller.handleResponse(
                    parcel,
                    parcel.getOrNull(payloadByte + 1),
                    sendTicketData,
                    parcel.getOrNull(payloadByte + 2)?.toInt(),
                    connection
                )
            }

            parcel.getOrNull(idByte) == 'e'.code.toByte() -> {
                // Passes byte 6 and byte 8 as an int; byte 7 is not read here.
                controller.handleStatusCode(
                    parcel.getOrNull(payloadByte + 1),
                    sendTicketData,
                    parcel.getOrNull(payloadByte + 3)?.toInt(),
                    connection
                )
            }

            parcel.getOrNull(idByte) == 'l'.code.toByte() -> {
                controller.logger.trace(
                    "HyloGattConnectionService",
                    getApiName(),
                    "onCharacteristicChanged",
                    HexUtil.toHexString(parcel),
                    company, device,
                )
                // we got a response
                when (parcel.getOrNull(payloadByte + 1)) {
                    // Byte 6 selects the outcome, and byte 7, if present, becomes the event's int
                    // value. 0x00 grants and 0x01 denies, and both then call handleNotification.
                    // 0x02 asks for a challenge without calling it. Any other value, or a missing
                    // byte 6, is reported as an ErrorEvent carrying the hex dump.
                    0x00.toByte() -> {
                        controller.notifyEvent(
                            sendTicketData,
                            AccessGranted(parcel.getOrNull(payloadByte + 2)?.toInt())
                        )

                        controller.handleNotification(parcel, sendTicketData, connection)
                    }

                    0x01.toByte() -> {
                        controller.notifyEvent(
                            sendTicketData,
                            AccessDenied(parcel.getOrNull(payloadByte + 2)?.toInt())
                        )

                        controller.handleNotification(parcel, sendTicketData, connection)
                    }

                    0x02.toByte() -> {
                        controller.notifyEvent(
                            sendTicketData,
                            ChallengeRequired(parcel.getOrNull(payloadByte + 2)?.toInt())
                        )
                    }

                    else -> {
                        controller.notifyEvent(
                            sendTicketData,
                            ErrorEvent(HexUtil.toHexString(parcel))
                        )
                    }
                }
            }

            parcel.getOrNull(idByte) == 'k'.code.toByte() -> {
                // we got a readerEvaluation notification for the given beaconConnection so we send the config for the ticket
                controller.logger.trace(
                    "HyloGattConnectionService",
                    getApiName(),
                    "onCharacteristicChanged",
                    HexUtil.toHexString(parcel),
                    sendTicketData.companyId,
                    sendTicketData.deviceId
                )
                // The reader has answered, so the wait-for-challenge timer for this antenna is
                // cancelled.
                controller.timeoutManager.cancelTimeout("WAIT_FOR_CHALLENGE_TIMEOUT_ID/$company/$device/${sendTicketData.gattBeaconId}")
                // Copies payload bytes 5 to 8. Direct indexing means a 'k' frame shorter than nine
                // bytes throws here.
                val message = byteArrayOf(
                    parcel[payloadByte],
                    parcel[payloadByte + 1],
                    parcel[payloadByte + 2],
                    parcel[payloadByte + 3]
                )
                // Bytes 9 to 11 are rendered as signed decimals. For example, bytes 1, 4 and 2
                // give "1.4.2"; if any byte is absent, the version is null.
                val major = parcel.getOrNull(9)?.toString()
                val minor = parcel.getOrNull(10)?.toString()
                val patch = parcel.getOrNull(11)?.toString()

                val version = if (major != null && minor != null && patch != null)
                    "$major.$minor.$patch"
                else null
                if (version != null) {
                    controller.logger.trace("HyloGattConnectionService", getApiName(), "onCharacteristicChanged, version = {$version}", company, device, "")
                    // Stores the version and the current time on the registered gate, if one is
                    // found by device and company.
                    GateRegistry.getInstance().findGate(null, device, company)
                        ?.apply {
                            extraId = version
                            timestamp = System.currentTimeMillis()
                        }
                }

                // Remembers the outgoing bytes under deviceKey, replacing any earlier entry,
                // before the write is issued.
                controller.pendingWrites[deviceKey] = message
                val gateType = GateRegistry.getInstance().findGate(
                    null, sendTicketData.deviceId, sendTicketData.companyId
                )?.gateType
                // Skipped when no callback is set. Both version and gateType may be null.
                controller.eventCallback?.invoke(
                    LifeCycleEvent(
                        company, device, sendTicketData.gattBeaconId,
                        ReadyForTicketTransmission(version, gateType)
                    )
                )
                // Writes the same four payload bytes back to the connection's write
                // characteristic.
                controller.writeData(sendTicketData, message, connection.writeCharacteristic)
            }

            else -> {
                // Unknown ids reach here, and so does an empty frame, since getOrNull(0) returns
                // null and matches no id.
                controller.notifyEvent(sendTicketData, ErrorEvent(HexUtil.toHexString(parcel)))
            }
        }
    }
}
