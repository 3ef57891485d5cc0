/*
 * Routes GATT events for HyloGattConnectionService. Responses go to the service's shared
 * gate-event handler, idle events are only logged, and life-cycle events update per-antenna state.
 * That state lives in deviceConnectionMap, keyed by a Triple of company, device and gatt id, and
 * changes go through updateDeviceState with a setter object such as SetScanTimestamp. The
 * reader-evaluation timer is scheduled on ReaderEvaluationTimeout and cancelled on
 * ReaderDisconnected, so both branches must build the identical id string. Ready-for-transmission
 * either disconnects the antenna, when a ticket-sent timer already exists, or records the
 * established timestamp and may queue an INFO log entry.
 */
package app.ble

import app.util.TicketCodec
import com.evberel.mibefen_plugin.enums.InfoEvent
import com.evberel.mibefen_plugin.enums.LogLevel
import com.evberel.mibefen_plugin.`object`.dto.logging.LogDto
import gate.CodeMapper
import gate.GateAntennaId
import gate.GateId
import gate.GattConnectionLifeCycleEvent
import gate.GattEvent
import gate.GattResponse
import gate.IdleEvent
import gate.LifeCycleEvent
import gate.ReaderDisconnected
import gate.ReadyForTicketTransmission

/**
 * Lambda that maps a BLE GATT event to its handling logic.
 *
 * This class serves as an adapter between the event callback and
 * the internal event handling logic within [HyloGattConnectionService].
 *
 * @property controller The service controlling BLE connections.
 */
class ConnectionEventHandler(private val controller: HyloGattConnectionService) :
    (GattEvent) -> Unit {
    /**
     * Dispatches on the event's type. Only life-cycle events reach handleLifeCycle; the other two
     * branches do their work inline.
     */
    override fun invoke(event: GattEvent) {
        when (event) {
            is GattResponse -> {
                // Passes the three ids and the raw response to the service's static handler, with
                // this handler's controller as the instance to act on.
                HyloGattConnectionService.handleGateEvent(controller, event.companyId, event.deviceId, event.gattId, event.response)
            }

            is LifeCycleEvent -> handleLifeCycle(event)
            // Matched by equality rather than by type. It writes one debug line and changes no
            // state.
            IdleEvent -> controller.logger.debug(
                "HyloGattConnectionService",
                getApiName(),
                "Idle Event, ignoring",
            )
        }
    }

    /** Handles life-cycle events (connect, disconnect, etc.). */
    private fun handleLifeCycle(event: LifeCycleEvent) {
        val eventCompanyId = event.companyId
        val eventDeviceId = event.deviceId
        val eventGattId = event.gattId
        val lifeCycle = event.gattConnectionLifeCycleEvent
        // CodeMapper.mapCode is applied only to the logged text; every map key and timer id below
        // uses the raw gatt id.
        controller.logger.debug(
            "HyloGattConnectionService",
            getApiName(),
            eventCompanyId,
            eventDeviceId,
            """Event: ${lifeCycle.toString()}, $eventCompanyId/$eventDeviceId/${CodeMapper.mapCode(
                eventGattId
            )}""",
        )

        // Branches mix nested GattConnectionLifeCycleEvent subtypes with top-level gate types.
        // Disconnected and ConnectionLost are deliberately no-ops, and anything unmatched falls to
        // else.
        when (lifeCycle) {
            is GattConnectionLifeCycleEvent.Connecting -> {
                // we set the connection to connecting
                HyloGattConnectionService.updateDeviceState(
                    controller.deviceConnectionMap,
                    Triple(eventCompanyId, eventDeviceId, eventGattId),
                    SetScanTimestamp,
                )
                // Writes a DEBUG gate-info entry after the scan timestamp has been recorded for
                // this antenna.
                HyloGattConnectionService.logGateInfo(
                    LogLevel.DEBUG,
                    "Connecting | $eventCompanyId/$eventDeviceId/${CodeMapper.mapCode(eventGattId)}",
                    eventCompanyId,
                    eventDeviceId
                )
            }

            is GattConnectionLifeCycleEvent.Connected -> {
                // Records the connected time for this company/device/gatt triple. No logging
                // happens here.
                HyloGattConnectionService.updateDeviceState(
                    controller.deviceConnectionMap,
                    Triple(eventCompanyId, eventDeviceId, eventGattId),
                    SetConnectedTimestamp,
                )
                // connection is established
            }

            is GattConnectionLifeCycleEvent.Disconnected,
            is GattConnectionLifeCycleEvent.ConnectionLost -> {
                // we ignore this event
            }

            is ReadyForTicketTransmission -> {
                // Checks only the fixed key TIMER_ID_TICKET_SENT, which contains no ids. While
                // that timer exists, every antenna of every gate that becomes ready is
                // disconnected instead of being marked established.
                if (controller.timeoutManager.futureMap.keys.contains("TIMER_ID_TICKET_SENT")) {
                    controller.logger.debug("HyloGattConnectionService", getApiName(),
                        "Ticket already sent on a previous connection, disconnecting immediately")
                    // Builds the disconnect address from the same three ids with
                    // TicketCodec.formatBeaconAddress.
                    controller.sdGattManager.disconnect(
                        TicketCodec.formatBeaconAddress(
                            eventCompanyId,
                            eventDeviceId,
                            eventGattId
                        )
                    )
                } else {
                    // Records the established timestamp before any logging, so a failure in the
                    // log code below cannot undo it.
                    HyloGattConnectionService.updateDeviceState(
                        controller.deviceConnectionMap,
                        Triple(eventCompanyId, eventDeviceId, eventGattId),
                        SetConnectionEstablishedTimestamp,
                    )
                    val logger = DataLogger.getInstance()
                    // Two gate types appear in the log: the one from the plugin request goes into
                    // the event fields, and the one reported by this event goes into the details
                    // text together with the firmware version.
                    val gateType = PluginState.getInstance().getRequest(eventCompanyId, eventDeviceId).gateType
                    val details =
                        " | $eventCompanyId/$eventDeviceId/${CodeMapper.mapCode(eventGattId)} | fw: ${lifeCycle.fwVersion} | type: ${lifeCycle.gateType}"
                    // Built only when INFO is loggable. Any failure is caught and logged, and the
                    // SetConnectionEstablishedTimestamp state change above stays in place.
                    if (logger.isLoggable(LogLevel.INFO)) {
                        try {
                            // Refreshes the logger's state before its phone, session and
                            // plugin-state values are read into the DTO.
                            logger.refreshState()
                            // Every registered gate is attached to the entry, not only the one
                            // that raised the event.
                            val allGates = GateRegistry.getInstance().all()
                            val logDto = LogDto(
                                logger.phoneDto,
                                logger.createSession(),
                                logger.createEventWithDetails(
                                    InfoEvent.CONNECTION_READY_FOR_TICKET_TRANSMISSION.logLevel,
                                    InfoEvent.CONNECTION_READY_FOR_TICKET_TRANSMISSION.formattedString + details,
                                    eventCompanyId, eventDeviceId, gateType
                                ),
                                allGates
                            )
                            // Copies the current ticket from plugin state onto the logger. When a
                            // ticket exists, it is converted with the configured companies and set
                            // on the DTO; when it is null, the DTO has no ticket.
                            val localPluginState = logger.pluginState
                            logger.ticket = localPluginState.ticket
                            logger.ticket?.let {
                                val localRequest = localPluginState.getInitParameters()
                                logDto.ticket =
                                    DataLogger.toTicketDto(it, localRequest.companies)
                            }
                            // The entry is only appended to pendingLogs here; this method does not
                            // send it.
                            logger.pendingLogs.add(logDto)
                        } catch (e: Exception) {
                            // Any exception while building the entry is logged under the
                            // DataLogger tag and otherwise swallowed.
                            logger.logger.error(
                                "DataLogger",
                                "logConnectionReadyForTicketTransmission",
                                e
                            )
                        }
                    }
                }
            }

            is GattConnectionLifeCycleEvent.TicketValidated -> {
                // A validated ticket stops the response timeout for this specific antenna.
                controller.cancelResponseTimeout(eventCompanyId, eventDeviceId, eventGattId)
            }

            is GattConnectionLifeCycleEvent.ReaderEvaluationTimeout -> {
                // Records the transmission timestamp first, then starts the 4,000 ms evaluation
                // timer.
                HyloGattConnectionService.updateDeviceState(
                    controller.deviceConnectionMap,
                    Triple(eventCompanyId, eventDeviceId, eventGattId),
                    TransmissionTimestampSetter,
                )
                // The id is unique per antenna, for example
                // "READER_EVALUATION_TIMEOUT_ID/C1/D1/G1" for ids C1, D1 and G1. It must match the
                // string built in the ReaderDisconnected branch.
                val timerId =
                    "READER_EVALUATION_TIMEOUT_ID/$eventCompanyId/$eventDeviceId/$eventGattId"

                // Schedules ReaderEvaluationTimeoutAction under that id with a 4,000 ms delay. A
                // later ReaderDisconnected for the same ids cancels it by the same id.
                controller.timeoutManager.scheduleTimeout(
                    timerId,
                    4_000L,
                    ReaderEvaluationTimeoutAction(
                        controller,
                        eventCompanyId,
                        eventDeviceId,
                        eventGattId
                    ),
                )
            }

            is ReaderDisconnected -> {
                val antennaId = GateAntennaId(
                    eventCompanyId, eventDeviceId,
                    eventGattId
                )
                // Drops this antenna from the active set before the remaining readers are checked.
                controller.activeAntennaSet.remove(antennaId)

                val timerId =
                    "READER_EVALUATION_TIMEOUT_ID/$eventCompanyId/$eventDeviceId/$eventGattId"
                controller.timeoutManager.cancelTimeout(timerId)

                // Keeps the other reader-evaluation ids for which sdGattManager.isAvailable
                // returns false for this company and device. Example: ids [A, B, C], event on A, B
                // available and C not, gives [C].
                val remainingAntennas =
                    HyloGattConnectionService.readerEvaluationIds
                        .filterNot { it == eventGattId }
                        .filter { antennaId ->
                            !controller.sdGattManager.isAvailable(eventCompanyId,
                                eventDeviceId,
                                antennaId)
                        }
                // The list is empty when the only evaluation id is this one, or when every other
                // id reports as available.
                if (remainingAntennas.isEmpty()) {
                    controller.logger.debug(
                        "HyloGattConnectionService",
                        getApiName(),
                        null,
                        "onEvent",
                        "All antennas disconnected for $eventCompanyId/$eventDeviceId, clearing triggered gate state"
                    )
                    // Clears the triggered flag for the whole gate, keyed by company and device
                    // only.
                    controller.triggeredGates.remove(GateId(eventCompanyId, eventDeviceId))

                    // Clear gate type from registry when all antennas disconnect
                    val manager = controller.hylo3Manager
                    manager.logger.debug(
                        "Hylo3Manager",
                        getApiName(),
                        "onGateDisconnected $antennaId"
                    )
                    // The key is built from antennaId, whose company and device equal the event's
                    // ids, so it matches the triggeredGates key above.
                    manager.gateTypes.remove(GateId(antennaId.companyId, antennaId.deviceId))
                } else {
                    controller.logger.debug(
                        "HyloGattConnectionService",
                        getApiName(),
                        "$eventCompanyId/$eventDeviceId still has active readers: $remainingAntennas"
                    )
                }

                // Runs on every ReaderDisconnected, whichever branch ran above. A null reason is
                // written as "-", and reader id, name and gate type each come from a separate
                // plugin-request lookup.
                DataLogger.getInstance().logConnection(
                    LogLevel.INFO,
                    controller.deviceConnectionMap[Triple(eventCompanyId, eventDeviceId, eventGattId)],
                    "Disconnected | $eventCompanyId/$eventDeviceId/${CodeMapper.mapCode(
                        eventGattId
                    )} | reason: ${
                        lifeCycle.reason
                            ?: "-"
                    }",
                    PluginState.getInstance().getRequest(eventCompanyId, eventDeviceId).readerId,
                    PluginState.getInstance().getRequest(eventCompanyId, eventDeviceId).readerName,
                    PluginState.getInstance().getRequest(eventCompanyId, eventDeviceId).gateType
                )
            }

            else -> {
                // other life-cycle events need no handling here
            }
        }
    }
}
