/*
 * Runs the ticket exchange between the app and the BLE GATT readers of a gate, and reports what
 * each reader answers. triggerGateAccess starts a trigger for a gate. It stores a ConnectionDto
 * per available reader in deviceConnectionMap and connects with a SendTicketData that carries the
 * ticket id, thresholds and the battery level. handleGateEvent receives each reader response,
 * updates that antenna's ConnectionDto and logs or broadcasts the result. Through the blurred sets
 * it reports each event or error only once per trigger, and it schedules or cancels timeouts under
 * string keys built from company, device and reader id. The ending paths, disconnectAfterDelay and
 * onConnectionTimeout, release the antenna and the gate so that the next trigger starts fresh. The
 * state they share sits in synchronized collections.
 */
package app.ble

import android.content.Context
import android.os.BatteryManager
import android.os.VibrationEffect
import android.os.Vibrator
import com.evberel.mibefen_plugin.MibeFenPlugin
import com.evberel.mibefen_plugin.enums.ConnectionStatus
import com.evberel.mibefen_plugin.enums.GateType
import com.evberel.mibefen_plugin.enums.InfoEvent
import com.evberel.mibefen_plugin.enums.LogLevel
import com.evberel.mibefen_plugin.enums.MibeFenError
import com.evberel.mibefen_plugin.enums.MibeFenEvent
import com.evberel.mibefen_plugin.`object`.dto.logging.ConnectionDto
import com.evberel.mibefen_plugin.`object`.dto.logging.ReaderEvaluation
import com.evberel.mibefen_plugin.`object`.dto.logging.ReaderEvaluationResult
import gate.*
import obmelia.model.Hylo3Input
import obmelia.model.Hylo3Parameter
import app.gate.RssiGate
import app.util.FilterFactory
import app.util.TicketCodec
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneOffset
import java.util.Collections
import java.util.LinkedHashMap
import java.util.LinkedHashSet

/**
 * Four dependencies come in as plain constructor parameters and are exposed again as internal
 * fields below. The companion's static handlers receive the service as an argument and reach them
 * through with(service).
 */
class HyloGattConnectionService(
    sdGattManager: ChallengeService,
    hylo3Manager: Hylo3ManagerImpl,
    timeoutManager: TimeoutScheduler,
    private val pluginStateService: PluginState,
    private val systemCheckService: SystemCheckService,
    gateResolveService: GateRegistry
) {

    /**
     * The concrete dependencies; the members that MibeFenManager clears on stop are fields that
     * Java sees.
     */
    @JvmField internal val sdGattManager: ChallengeService = sdGattManager
    /**
     * Used to end a HyLo-3 passage per antenna, to evaluate reader RSSI results and to clear all
     * passages once an evaluation returns a result.
     */
    internal val hylo3Manager: Hylo3ManagerImpl = hylo3Manager
    /**
     * Timeouts are named by strings, so a cancel only matches when its key is built exactly like
     * the scheduling key, such as "PASSAGE_TIMEOUT/$companyId/$deviceId/$readerId".
     */
    internal val timeoutManager: TimeoutScheduler = timeoutManager
    /**
     * findGate is always called with the minor or deviceId before the major or companyId. clear()
     * runs on PassageError, TicketValid and GateAccessCompleted.
     */
    internal val gateResolveService: GateRegistry = gateResolveService
    internal val logger = FilterFactory.create("HyloGattConnectionServiceImpl")
    /**
     * Set only by a fresh trigger and then reused by re-sends and the HyLo-3 ticket. It stays null
     * until the first fresh trigger, which is why the sends wrap it in checkNotNull.
     */
    private var ticketId: String? = null
    /**
     * False from a disconnectAfterDelay call until its timer fires. While false, triggerGateAccess
     * does nothing for any gate.
     */
    internal var acceptingTickets = true
    /**
     * Logging data per antenna, keyed by (major or companyId, minor or deviceId, readerId).
     * Entries are only created in triggerGateAccess, so responses from an antenna without an entry
     * leave the map unchanged. No code here removes entries.
     */
    @JvmField internal val deviceConnectionMap: MutableMap<Triple<String, String, String>, ConnectionDto> = Collections.synchronizedMap(LinkedHashMap())
    /**
     * A single counter shared by the trigger connections and the HyLo-3 ticket. It wraps after 255
     * back to 0.
     */
    @JvmField internal var sequenceNumber = 0
    /**
     * Gates with a running trigger. While a gate is in here, triggerGateAccess takes its re-send
     * branch instead of starting a new trigger.
     */
    @JvmField internal val triggeredGates: MutableSet<GateId> = Collections.synchronizedSet(LinkedHashSet())
    /**
     * Written on every fresh trigger together with triggeredGates, so the re-send branch normally
     * finds the stored time. Its now() fallback only applies when no entry exists.
     */
    private val gateTriggerTimestampMap: MutableMap<GateId, LocalDateTime> = Collections.synchronizedMap(LinkedHashMap())
    /**
     * Antennas that reported TicketPassed. While this set holds any antenna, triggerGateAccess
     * opens no connection for any gate. ForceDisconnect, disconnectAfterDelay and
     * onConnectionTimeout remove entries.
     */
    @JvmField internal val activeAntennaSet: MutableSet<GateAntennaId> = Collections.synchronizedSet(LinkedHashSet())
    /**
     * Gates that already got a HyLo-3 ticket since their last fresh trigger.
     */
    private val sentTicketGates: MutableSet<GateId> = Collections.synchronizedSet(LinkedHashSet())
    /**
     * Events already reported per gate. Each value is an immutable set replaced through compute
     * rather than changed in place.
     */
    @JvmField internal val gateEventsBlurredSet: MutableMap<GateId, Set<MibeFenEvent>> = Collections.synchronizedMap(LinkedHashMap())
    /**
     * Errors already reported per gate. This map is kept apart from the events, so an event and an
     * error of the same gate never suppress each other.
     */
    @JvmField internal val gateErrorsBlurredSet: MutableMap<GateId, Set<MibeFenError>> = Collections.synchronizedMap(LinkedHashMap())

    /**
     * Because the callback is registered in the constructor, INSTANCE is wired to reader responses
     * as soon as it is built.
     */
    init {
        // Forward every GATT response of the readers to the gate event handling
        sdGattManager.setEventCallback(ConnectionEventHandler(this))
    }

    /**
     * True when the gate has no blurred set yet or the event is not in it, and marks the event as
     * reported. Both happen under the map's lock, so of two antennas answering at once only one
     * reports it.
     */
    private fun shouldReportEvent(gateId: GateId, event: MibeFenEvent): Boolean {
        // Worked case for a gate with no entry. The lookup gives null, null != true is true, so
        // the event is reported and the set becomes {TICKET_VALID}. A second call finds the event,
        // returns false, and the add leaves the set unchanged.
        return synchronized(gateEventsBlurredSet) { (gateEventsBlurredSet[gateId]?.contains(event) != true).also { addBlurredEvent(gateEventsBlurredSet, gateId, event) } }
    }

    /**
     * Works like shouldReportEvent, but for errors. Both maps lose the gate's entry on a fresh
     * trigger, and the re-send branch also clears them before it reconnects.
     */
    private fun shouldReportError(gateId: GateId, error: MibeFenError): Boolean {
        return synchronized(gateErrorsBlurredSet) { (gateErrorsBlurredSet[gateId]?.contains(error) != true).also { addBlurredError(gateErrorsBlurredSet, gateId, error) } }
    }

    /**
     * Chooses the RSSI evaluation threshold sent to the reader. The when is an expression over the
     * enum and has no else, so adding a GateType constant fails to compile until the constant is
     * placed in one of these groups.
     */
    private fun evaluationThresholdFor(gateType: GateType?): Int {
        return when (gateType) {
            // Null arises when findGate finds no gate, because callers pass gate?.gateType. It
            // falls back to the general threshold.
            null -> pluginStateService.getInitParameters().algorithmParameter.evaluationThreshold
            GateType.UNKNOWN, GateType.FLEXGATE, GateType.FREEMOTION, GateType.EASYGATE,
            GateType.FLEXGATE_REFIT -> pluginStateService.getInitParameters().algorithmParameter.evaluationThreshold
            // Every SMOVE type reads smoveEvaluationThreshold, and all other types read
            // evaluationThreshold.
            GateType.SMOVE_GENERIC, GateType.SMOVE_TURN_LONGRANGE_BASIC, GateType.SMOVE_TURN_LONGRANGE_PREMIUM,
            GateType.SMOVE_TURN_LONGRANGE_GANTRY_BASIC, GateType.SMOVE_TURN_LONGRANGE_GANTRY_PREMIUM,
            GateType.SMOVE_WAVE_LONGRANGE_BASIC, GateType.SMOVE_WAVE_LONGRANGE_PREMIUM,
            GateType.SMOVE_WAVE_FOR_ALL_LONGRANGE_PASS_PREMIUM, GateType.SMOVE_WAVE_LONGRANGE_GANTRY_BASIC,
            GateType.SMOVE_WAVE_LONGRANGE_GANTRY_PREMIUM, GateType.SMOVE_WAVE_LONGRANGE_GANTRY_PASS_PREMIUM,
            GateType.SMOVE_TURN_LONGRANGE_BUSINESS, GateType.SMOVE_TURN_LONGRANGE_GANTRY_BUSINESS,
            GateType.SMOVE_WAVE_LONGRANGE_BUSINESS, GateType.SMOVE_WAVE_FOR_ALL_LONGRANGE_PASS_BUSINESS,
            GateType.SMOVE_WAVE_LONGRANGE_GANTRY_BUSINESS,
            GateType.SMOVE_WAVE_LONGRANGE_GANTRY_PASS_BUSINESS -> pluginStateService.getInitParameters().algorithmParameter.smoveEvaluationThreshold
        }
    }

    /**
     * Locks on the instance, so two triggers cannot interleave their updates of sequenceNumber,
     * ticketId and the maps. The retry argument is not read. A fresh trigger resets the per-gate
     * state and stores a new ticket id and timestamp. A trigger for a gate that is still triggered
     * only reconnects, with the stored ticket id and time.
     */
    @Synchronized
    fun triggerGateAccess(lastMajor: String, lastMinor: String, ticketId: String, vararg retry: Boolean) {
        // Major and minor identify the gate, and the same pair serves as companyId and deviceId in
        // handleGateEvent.
        val gateId = GateId(lastMajor, lastMinor)
        // Fresh trigger: tickets are accepted and the gate has no running trigger.
        if (acceptingTickets && !triggeredGates.contains(gateId)) {
            // Kept as a zone-less UTC value. Converting it later with atZone(UTC) therefore gives
            // the correct epoch milliseconds.
            val triggerTimestamp = LocalDateTime.now(ZoneOffset.UTC)

            // Clear any blurred sets since these are used to prevent multiple event and error logs
            gateEventsBlurredSet.remove(gateId)
            // Clearing both sets here lets the new trigger report TICKET_VALID, errors and so on
            // again, even if the previous trigger already did.
            gateErrorsBlurredSet.remove(gateId)
            // Add the trigger gate to the set (removed again when the connection is closed)
            triggeredGates.add(gateId)
            // This is a new trigger, so also remove the gate from the gates with a sent HyLo-3 ticket
            sentTicketGates.remove(gateId)
            // Save the trigger timestamp for the GatePassage.
            gateTriggerTimestampMap[gateId] = triggerTimestamp
            // Save the ticket Id.
            this.ticketId = ticketId
            // An RssiGate's algorithm starts each trigger with empty RSSI queues.
            val gate = gateResolveService.findGate(null, lastMinor, lastMajor)
            if (gate is RssiGate) {
                gate.rssiAlgorithm.clearRssiQueues()
            }
            // The log entry is tied to the gate's request from PluginState.
            DataLogger.getInstance().logWithRequest(LogLevel.INFO, "HyLo-1 triggered", PluginState.getInstance().getRequest(lastMajor, lastMinor))
            // Retrieve device data and connect to the available devices to send the ticket.
            readerEvaluationIds.forEach { readerId ->
                if (sdGattManager.isAvailable(lastMajor, lastMinor, readerId) && activeAntennaSet.isEmpty()) {
                    // Same key layout as the map and as updateDeviceState in handleGateEvent.
                    val key = Triple(lastMajor, lastMinor, readerId)
                    // The timestamp is stored as epoch milliseconds, and the antenna id is the
                    // CodeMapper form of the reader id.
                    val connectionDto = ConnectionDto().apply {
                        setGateAccessTriggeredTimestamp(triggerTimestamp.atZone(ZoneOffset.UTC).toInstant().toEpochMilli())
                        setAntennaId(CodeMapper.mapCode(readerId))
                    } // Save the logging info for later
                    // put replaces any older entry for this antenna, so its earlier log timestamps
                    // are lost.
                    deviceConnectionMap[key] = connectionDto
                    // Connect to a reader and send the ticket
                    sequenceNumber = if (sequenceNumber >= 255) 0 else sequenceNumber + 1
                    // sequenceNumber has just advanced: 0 becomes 1, 254 becomes 255 and 255
                    // becomes 0, so send ids stay within 0..255 and the first send after start is
                    // 1. flags 0 marks a trigger connection, and the battery value is the current
                    // charge in percent.
                    val sendTicketData = SendTicketData(
                        companyId = lastMajor,
                        deviceId = lastMinor,
                        gattBeaconId = readerId,
                        sendId = sequenceNumber,
                        ticketId = checkNotNull(this.ticketId) { "Must not be null at this point" },
                        evaluationThreshold = evaluationThresholdFor(gateResolveService.findGate(null, lastMinor, lastMajor)?.gateType),
                        disconnectThreshold = pluginStateService.getInitParameters().algorithmParameter.disconnectThreshold,
                        flags = 0,
                        triggerDate = triggerTimestamp.toLocalDate(),
                        triggerTimestamp = triggerTimestamp.toLocalTime(),
                        batteryLevelPercent = (MibeFenPlugin.getContext().getSystemService(Context.BATTERY_SERVICE) as BatteryManager).getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY),
                    )
                    // One connection is made per available reader id, so a gate with all four
                    // readers available gets four connections and four sequence numbers.
                    sdGattManager.connect(sendTicketData)
                }
            }
        } else {
            // The gate is still triggered, so it reconnects without touching ticketId,
            // triggeredGates or sentTicketGates. The HyLo-3 ticket is therefore not sent a second
            // time in this trigger.
            if (acceptingTickets) {
                // The RSSI queues are emptied again for the renewed attempt.
                val gate = gateResolveService.findGate(null, lastMinor, lastMajor)
                if (gate is RssiGate) {
                    gate.rssiAlgorithm.clearRssiQueues()
                }
                readerEvaluationIds.forEach { readerId ->
                    if (sdGattManager.isAvailable(lastMajor, lastMinor, readerId) && activeAntennaSet.isEmpty()) {
                        // Clear any blurred set since these are used to prevent multiple event and error logs
                        gateEventsBlurredSet.remove(gateId)
                        // Cleared only when at least one reader is connected again. With no
                        // available reader, the earlier reports stay suppressed.
                        gateErrorsBlurredSet.remove(gateId)
                        // Use the already saved triggerTimestamp for the monitor times
                        val key = Triple(lastMajor, lastMinor, readerId)
                        // Reusing the first trigger time keeps the logged and sent trigger time
                        // the same across re-sends.
                        val triggerTimestamp = gateTriggerTimestampMap[gateId] ?: LocalDateTime.now(ZoneOffset.UTC)
                        val connectionDto = ConnectionDto().apply {
                            setGateAccessTriggeredTimestamp(triggerTimestamp.atZone(ZoneOffset.UTC).toInstant().toEpochMilli())
                            setAntennaId(CodeMapper.mapCode(readerId))
                        }
                        // Replaces the entry, so ack and validation timestamps of the earlier
                        // attempt on this antenna are dropped.
                        deviceConnectionMap[key] = connectionDto
                        // Connect to a reader and send the ticket
                        sequenceNumber = if (sequenceNumber >= 255) 0 else sequenceNumber + 1
                        // The payload matches the first send except for the new sequence number,
                        // and it carries the original trigger date and time.
                        val sendTicketData = SendTicketData(
                            companyId = lastMajor,
                            deviceId = lastMinor,
                            gattBeaconId = readerId,
                            sendId = sequenceNumber,
                            ticketId = checkNotNull(this.ticketId) { "Must not be null at this point" },
                            evaluationThreshold = evaluationThresholdFor(gateResolveService.findGate(null, lastMinor, lastMajor)?.gateType),
                            disconnectThreshold = pluginStateService.getInitParameters().algorithmParameter.disconnectThreshold,
                            flags = 0,
                            triggerDate = triggerTimestamp.toLocalDate(),
                            triggerTimestamp = triggerTimestamp.toLocalTime(),
                            batteryLevelPercent = (MibeFenPlugin.getContext().getSystemService(Context.BATTERY_SERVICE) as BatteryManager).getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
                        )
                        // As in the fresh branch, an unavailable reader or any active antenna
                        // skips the connection.
                        sdGattManager.connect(sendTicketData)
                    }
                }
            }
        }
    }

    /**
     * The key matches the one scheduled by TicketPassed. Many branches call this whether or not a
     * response timeout was scheduled.
     */
    internal fun cancelResponseTimeout(companyId: String, deviceId: String, readerId: String) {
        timeoutManager.cancelTimeout("RESPONSE_TIMEOUT_ID/$companyId/$deviceId/$readerId")
    }

    /**
     * Closes out one antenna after a final response. Ticket acceptance pauses for millis across
     * every gate, not only this one, and resumes when the timer fires. For example,
     * GateAccessCompleted at time t makes triggerGateAccess ignore calls until t plus 5000 ms.
     */
    private fun disconnectAfterDelay(millis: Long, companyId: String, deviceId: String, readerId: String, connectionStatus: ConnectionStatus) {
        acceptingTickets = false
        // Accept tickets again once the delay has passed
        timeoutManager.scheduleTimeout("TIMER_ID_TICKET_SENT", millis) { acceptingTickets = true }
        // Records the final status only when the antenna has a logging entry.
        updateDeviceState(deviceConnectionMap, Triple(companyId, deviceId, readerId)) { dto -> dto.also { it.connectionStatus = connectionStatus } }
        val gateAntennaId = GateAntennaId(companyId, deviceId, readerId)
        activeAntennaSet.remove(gateAntennaId)
        // Without this removal the next trigger would take the re-send branch. With it, the next
        // trigger gets a new ticket id, a new timestamp and cleared blurred sets.
        triggeredGates.remove(GateId(companyId, deviceId))
        // Ends the HyLo-3 passage tracked for this antenna.
        hylo3Manager.endGatePassage(id = gateAntennaId)
        cancelResponseTimeout(companyId, deviceId, readerId)
        // The passage timeout is cancelled as well, so it cannot end the antenna a second time
        // after this.
        timeoutManager.cancelTimeout("PASSAGE_TIMEOUT/$companyId/$deviceId/$readerId")
    }

    companion object {
        // Reader ids of the antennas that are handled for a gate
        @JvmField
        val readerEvaluationIds: Set<String> = setOf("18", "19", "20", "22")

        /**
         * Built on first use of the companion. This calls MibeFenPlugin.getContext(), so the
         * plugin context must be available by then.
         */
        @JvmField
        val INSTANCE = HyloGattConnectionService(
            sdGattManager = ChallengeService(MibeFenPlugin.getContext(), TimeoutScheduler),
            hylo3Manager = Hylo3ManagerImpl.defaultInstance,
            timeoutManager = TimeoutScheduler,
            pluginStateService = PluginState.getInstance(),
            systemCheckService = SystemCheckService.getInstance(),
            gateResolveService = GateRegistry.getInstance()
        )

        // Replaces the connection entry with its updated form, only if an entry exists
        internal fun updateDeviceState(map: MutableMap<Triple<String, String, String>, ConnectionDto>, key: Triple<String, String, String>, updater: (ConnectionDto) -> ConnectionDto) {
            // If the key is absent, the updater is not called at all. Every caller mutates the DTO
            // and returns the same object, so the put stores the same reference.
            val connectionDto = map[key]
            if (connectionDto != null) {
                map[key] = updater(connectionDto)
            }
        }

        private fun addBlurredEvent(map: MutableMap<GateId, Set<MibeFenEvent>>, gateId: GateId, event: MibeFenEvent) {
            // compute builds a new set each time. For example, null becomes {TICKET_VALID}, and
            // {TICKET_VALID} plus TICKET_PASSED becomes {TICKET_VALID, TICKET_PASSED}.
            map.compute(gateId) { _, events -> (events ?: emptySet()) + event }
        }

        private fun addBlurredError(map: MutableMap<GateId, Set<MibeFenError>>, gateId: GateId, error: MibeFenError) {
            // Same pattern as addBlurredEvent, for the error map.
            map.compute(gateId) { _, errors -> (errors ?: emptySet()) + error }
        }

        internal fun logGateInfo(level: LogLevel, msg: String, companyId: String, deviceId: String) {
            // Attaches the gate's PluginState request to the log entry.
            DataLogger.getInstance().logWithRequest(level, msg, PluginState.getInstance().getRequest(companyId, deviceId))
        }

        private fun logGateError(companyId: String, deviceId: String, error: MibeFenError) {
            // Logs with the error's own level and text, then broadcasts it. Most error branches
            // use this path, but TicketInvalid broadcasts without it.
            DataLogger.getInstance().logWithRequest(error.logLevel, error.formattedString, PluginState.getInstance().getRequest(companyId, deviceId))
            MessageBroadcaster.broadcast(error, MibeFenPlugin.getContext(), "NO_LOG")
        }

        @JvmStatic
        fun onConnectionTimeout(service: HyloGattConnectionService, companyId: String, deviceId: String, readerId: String, connectionStatus: ConnectionStatus) {
            with(service) {
                // Records the timeout's status for the antenna, if it has an entry.
                updateDeviceState(deviceConnectionMap, Triple(companyId, deviceId, readerId)) { dto -> dto.also { it.connectionStatus = connectionStatus } }
                val gateAntennaId = GateAntennaId(companyId, deviceId, readerId)
                activeAntennaSet.remove(gateAntennaId)
                // Freeing the gate makes the next trigger a fresh one.
                triggeredGates.remove(GateId(companyId, deviceId))
                hylo3Manager.endGatePassage(id = gateAntennaId)
                cancelResponseTimeout(companyId, deviceId, readerId)
                // Both pending timeouts of this antenna are dropped, so neither can fire after it
                // has been closed out.
                timeoutManager.cancelTimeout("PASSAGE_TIMEOUT/$companyId/$deviceId/$readerId")
            }
        }

        @JvmStatic
        fun handleGateEvent(service: HyloGattConnectionService, companyId: String, deviceId: String, readerId: String, gattResponse: GateResponse) {
            with(service) {
                val gateId = GateId(companyId, deviceId)
                val gateAntennaId = GateAntennaId(companyId, deviceId, readerId)
                // The beacon address built from the three ids. It is used to disconnect this
                // reader, or all readers except it.
                val macAddress = TicketCodec.formatBeaconAddress(companyId, deviceId, readerId)
                // Branches without "is" compare the response to singleton objects by equality.
                when (gattResponse) {
                    is AckReceived -> {
                        // Either we already have an ack for the passage or we receive more than one by accident.
                        if ((deviceConnectionMap[Triple(companyId, deviceId, readerId)]?.ackTimestamp != null) && deviceConnectionMap[Triple(companyId, deviceId, readerId)]?.ackTimestamp != 0L) {
                            return
                        }
                        // Does nothing when the antenna has no logging entry.
                        updateDeviceState(deviceConnectionMap, Triple(companyId, deviceId, readerId)) { dto -> dto.also { it.ackTimestamp = System.currentTimeMillis() } }
                        return
                    }

                    is PassageError -> {
                        // PassageError is handled every time it arrives, because it has no blur
                        // check.
                        timeoutManager.cancelTimeout("PASSAGE_TIMEOUT/$companyId/$deviceId/$readerId")
                        cancelResponseTimeout(companyId, deviceId, readerId)
                        sdGattManager.disconnect(macAddress)
                        // The gate registry is cleared before the antenna is released.
                        gateResolveService.clear()
                        // The antenna is marked DISCONNECTED_WITH_ERROR and tickets pause for 5000
                        // ms.
                        disconnectAfterDelay(millis = 5000, companyId, deviceId, readerId, ConnectionStatus.DISCONNECTED_WITH_ERROR)
                        return
                    }

                    is TicketValid -> {
                        // Only the first TICKET_VALID of a trigger is processed, so one antenna
                        // arms the passage timeout and any others return here.
                        if (!shouldReportEvent(gateId, MibeFenEvent.TICKET_VALID)) {
                            return
                        }
                        cancelResponseTimeout(companyId, deviceId, readerId)
                        // Clears the gate registry once the ticket is accepted.
                        gateResolveService.clear()

                        // Start the passage timeout for this antenna
                        // Runs only if neither GateAccessCompleted nor PassageError cancels the
                        // passage timeout within 15 s. It then disconnects all, ends the antenna
                        // with FAILED_WITH_ERROR and reports PASSAGE_TIMEOUT.
                        timeoutManager.scheduleTimeout("PASSAGE_TIMEOUT/$companyId/$deviceId/$readerId", 15000L, PassageTimeoutAction(this, companyId, deviceId, readerId))
                        // Records when the ticket was accepted on this antenna.
                        updateDeviceState(deviceConnectionMap, Triple(companyId, deviceId, readerId)) { dto -> dto.also { it.ticketValidTimestamp = System.currentTimeMillis() } }
                        DataLogger.getInstance().logWithRequest(InfoEvent.TICKET_VALID.logLevel, InfoEvent.TICKET_VALID.formattedString, PluginState.getInstance().getRequest(companyId, deviceId))
                        // The broadcast goes out once per trigger, because of the blur check
                        // above.
                        MessageBroadcaster.broadcast(MibeFenEvent.TICKET_VALID, MibeFenPlugin.getContext())
                        return
                    }

                    is TicketInvalid -> {
                        // Later TICKET_INVALID answers in the same trigger are ignored.
                        if (!shouldReportError(gateId, MibeFenError.TICKET_INVALID)) {
                            return
                        }
                        sdGattManager.disconnect(macAddress)
                        cancelResponseTimeout(companyId, deviceId, readerId)
                        // Broadcast directly, without the DataLogger entry that logGateError would
                        // add.
                        MessageBroadcaster.broadcast(MibeFenError.TICKET_INVALID, MibeFenPlugin.getContext())
                        // The antenna is marked FAILED_WITH_ERROR and tickets pause for 5000 ms.
                        disconnectAfterDelay(millis = 5000, companyId, deviceId, readerId, ConnectionStatus.FAILED_WITH_ERROR)
                        return
                    }

                    is TicketPassed -> {
                        // Only the first antenna that reports a passage in a trigger goes on.
                        if (!shouldReportEvent(gateId, MibeFenEvent.TICKET_PASSED)) {
                            return
                        }
                        // From here until the antenna is released, triggerGateAccess opens no new
                        // connections.
                        activeAntennaSet.add(gateAntennaId)
                        // The log line adds the antenna code and the RSSI algorithm's last true
                        // results.
                        DataLogger.getInstance().logWithRequest(
                            InfoEvent.TICKET_PASSED.logLevel,
                            "${InfoEvent.TICKET_PASSED.formattedString} | antenna ${CodeMapper.mapCode(readerId)} | ${(PluginState.getInstance().getRequest(companyId, deviceId) as RssiGate).rssiAlgorithm.lastTrueResults}",
                            PluginState.getInstance().getRequest(companyId, deviceId)
                        )
                        // Sent once per trigger because of the blur check above.
                        MessageBroadcaster.broadcast(MibeFenEvent.TICKET_PASSED, MibeFenPlugin.getContext())
                        // Disconnect all other active antennas!
                        sdGattManager.disconnectAll(macAddress)
                        // The device vibrates only while the plugin state is active.
                        if (PluginState.getInstance().active) {
                            // Vibrating feedback when a passage is detected.
                            val vibrator = MibeFenPlugin.getContext().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                            // The timings alternate wait and buzz: start at once, buzz 50 ms,
                            // pause 50 ms, buzz 200 ms. A repeat index of -1 plays the pattern
                            // once.
                            vibrator.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 50, 50, 200), -1))
                        }
                        // Cancel the reader evaluation timeouts of this gate.
                        readerEvaluationIds.forEach { evaluationReaderId ->
                            timeoutManager.cancelTimeout("READER_EVALUATION_TIMEOUT_ID/$companyId/$deviceId/$evaluationReaderId")
                        }
                        // If GateAccessCompleted does not cancel this within 3 s of the passage,
                        // all links are dropped, the gate registry is cleared and the antenna is
                        // closed out with DISCONNECTED_WITH_ERROR.
                        timeoutManager.scheduleTimeout("RESPONSE_TIMEOUT_ID/$companyId/$deviceId/$readerId", 3000L, TicketResponseTimeoutAction(this, companyId, deviceId, readerId))
                        // Any evaluation timeout still pending for the gate's four reader ids was
                        // cancelled above.
                        return
                    }

                    // Reported once per trigger, then this reader is released with a 5000 ms
                    // pause.
                    TicketUnknown -> {
                        if (!shouldReportError(gateId, MibeFenError.TICKET_CHECK_ERROR_TICKET_UNKNOWN)) {
                            return
                        }
                        sdGattManager.disconnect(macAddress)
                        cancelResponseTimeout(companyId, deviceId, readerId)
                        logGateError(companyId, deviceId, MibeFenError.TICKET_CHECK_ERROR_TICKET_UNKNOWN)
                        disconnectAfterDelay(millis = 5000, companyId, deviceId, readerId, ConnectionStatus.FAILED_WITH_ERROR)
                        return
                    }

                    // The only branch that ends an antenna with DISCONNECTED_WITH_PASSAGE.
                    GateAccessCompleted -> {
                        if (!shouldReportEvent(gateId, MibeFenEvent.GATE_ACCESS_COMPLETED)) {
                            return
                        }
                        // Records when the passage was completed on this antenna.
                        updateDeviceState(deviceConnectionMap, Triple(companyId, deviceId, readerId)) { dto -> dto.also { it.passageCompletedTimestamp = System.currentTimeMillis() } }
                        val request = PluginState.getInstance().getRequest(companyId, deviceId)
                        // Logged as a connection entry with the request's reader id, reader name
                        // and gate type.
                        DataLogger.getInstance().logConnection(
                            InfoEvent.GATE_ACCESS_COMPLETED.logLevel,
                            null,
                            InfoEvent.GATE_ACCESS_COMPLETED.formattedString,
                            request.readerId,
                            request.readerName,
                            request.gateType
                        )
                        MessageBroadcaster.broadcast(MibeFenEvent.GATE_ACCESS_COMPLETED, MibeFenPlugin.getContext())
                        // Calls disconnectAll without an address, unlike TicketPassed, which
                        // passes this reader's address.
                        sdGattManager.disconnectAll()
                        // Passage completed, the passage timeout is not needed anymore.
                        timeoutManager.cancelTimeout("PASSAGE_TIMEOUT/$companyId/$deviceId/$readerId")
                        // The response timeout scheduled by TicketPassed is cancelled here, so it
                        // cannot fire after a completed passage.
                        cancelResponseTimeout(companyId, deviceId, readerId)
                        gateResolveService.clear()
                        // Tickets pause for 5000 ms after a completed passage.
                        disconnectAfterDelay(millis = 5000, companyId, deviceId, readerId, ConnectionStatus.DISCONNECTED_WITH_PASSAGE)
                        return
                    }

                    is TransmissionError -> {
                        // Transmission errors pause tickets for only 500 ms instead of 5000 ms.
                        if (!shouldReportError(gateId, MibeFenError.TICKET_TRANSMISSION_ERROR)) {
                            return
                        }
                        sdGattManager.disconnect(macAddress)
                        cancelResponseTimeout(companyId, deviceId, readerId)
                        logGateError(companyId, deviceId, MibeFenError.TICKET_TRANSMISSION_ERROR)
                        // The antenna is marked FAILED_WITH_ERROR.
                        disconnectAfterDelay(millis = 500, companyId, deviceId, readerId, ConnectionStatus.FAILED_WITH_ERROR)
                        return
                    }

                    is UnknownResponse -> {
                        // Logged at WARNING on every arrival, with no blur check and no change to
                        // state or timeouts.
                        DataLogger.getInstance().logConnection(
                            LogLevel.WARNING,
                            null,
                            "GATTResponse: Received unknown response ${gattResponse.response}",
                            PluginState.getInstance().getRequest(companyId, deviceId).readerId,
                            PluginState.getInstance().getRequest(companyId, deviceId).readerName,
                            PluginState.getInstance().getRequest(companyId, deviceId).gateType
                        )
                        // The connection stays as it is.
                        return
                    }

                    is RfidDetected -> {
                        // Like TransmissionError, this uses the short 500 ms pause.
                        if (!shouldReportError(gateId, MibeFenError.RFID_DETECTED)) {
                            return
                        }
                        sdGattManager.disconnect(macAddress)
                        cancelResponseTimeout(companyId, deviceId, readerId)
                        logGateError(companyId, deviceId, MibeFenError.RFID_DETECTED)
                        // The antenna is marked FAILED_WITH_ERROR.
                        disconnectAfterDelay(millis = 500, companyId, deviceId, readerId, ConnectionStatus.FAILED_WITH_ERROR)
                        return
                    }

                    is GateInUse -> {
                        // Reported as an event rather than an error, but the antenna still ends
                        // with FAILED_WITH_ERROR and a 500 ms pause.
                        if (!shouldReportEvent(gateId, MibeFenEvent.GATE_IN_USE)) {
                            return
                        }
                        sdGattManager.disconnect(macAddress)
                        cancelResponseTimeout(companyId, deviceId, readerId)
                        DataLogger.getInstance().logWithRequest(InfoEvent.GATE_IN_USE.logLevel, InfoEvent.GATE_IN_USE.formattedString, PluginState.getInstance().getRequest(companyId, deviceId))
                        // Broadcast once per trigger because of the blur check above.
                        MessageBroadcaster.broadcast(MibeFenEvent.GATE_IN_USE, MibeFenPlugin.getContext())
                        disconnectAfterDelay(millis = 500, companyId, deviceId, readerId, ConnectionStatus.FAILED_WITH_ERROR)
                        return
                    }

                    is ReaderEvaluationFailed -> {
                        // A missing RSSI is recorded as -127.
                        val readerEvaluationRssi = gattResponse.rssi ?: -127
                        updateDeviceState(deviceConnectionMap, Triple(companyId, deviceId, readerId)) { dto ->
                            dto.also {
                                it.readerEvaluationRssi = readerEvaluationRssi
                                it.readerEvaluationResult = ReaderEvaluationResult.RSSI_EVALUATION_FAILED
                            }
                        }
                        val gateType = gateResolveService.findGate(null, deviceId, companyId)?.gateType
                        // The threshold only goes into the log text.
                        val passageThreshold = service.evaluationThresholdFor(gateType)

                        // Log the gate evaluation event
                        DataLogger.getInstance().logWithRequest(
                            LogLevel.DEBUG,
                            "ThresholdEvaluationFailed | gattId: ${CodeMapper.mapCode(readerId)} | evaluationThreshold: $passageThreshold | readerEvaluationRssi: ${gattResponse.rssi ?: -127}",
                            PluginState.getInstance().getRequest(companyId, deviceId)
                        )
                        // Passes this antenna's failed evaluation to HyLo-3. Every parameter is
                        // fixed except maxRssi, which comes from the init parameters.
                        val hylo3Result = hylo3Manager.evaluate(
                            hylo3Input = Hylo3Input(
                                gateAntennaId = gateAntennaId,
                                evaluation = ReaderEvaluation(gattResponse.rssi ?: -127, ReaderEvaluationResult.RSSI_EVALUATION_FAILED, System.currentTimeMillis())
                            ),
                            hyLo3Parameter = Hylo3Parameter(
                                eventThreshold = 3,
                                maxRssi = pluginStateService.getInitParameters().algorithmParameter.threshold,
                                passageRssiReset = -30,
                                maxEvents = 2,
                                triggerTimeout = 8,
                                passageTimeout = 14,
                                needsPair = 6
                            )
                        )
                        // A null result means HyLo-3 has not decided yet. A non-null result clears
                        // all tracked passages before the ticket is considered.
                        if (hylo3Result != null) {
                            hylo3Manager.clearGatePassages()
                            // The HyLo-3 ticket is sent only once per trigger of a gate
                            if (!sentTicketGates.contains(gateId)) {
                                // Marked before sending, so a second HyLo-3 result in the same
                                // trigger skips the send.
                                sentTicketGates.add(gateId)
                                // Shares the wrapping counter with the trigger connections.
                                sequenceNumber = if (sequenceNumber >= 255) 0 else sequenceNumber + 1
                                // flags 1 marks the HyLo-3 ticket, where trigger connections
                                // send 0. Date and time are taken now rather than from the trigger
                                // timestamp. checkNotNull throws IllegalStateException if no fresh
                                // trigger has stored a ticketId yet.
                                val sendTicketData = SendTicketData(
                                    companyId = companyId,
                                    deviceId = deviceId,
                                    gattBeaconId = readerId,
                                    sendId = sequenceNumber,
                                    ticketId = checkNotNull(ticketId) { "Must not be null at this point" },
                                    evaluationThreshold = evaluationThresholdFor(gateResolveService.findGate(null, deviceId, companyId)?.gateType),
                                    disconnectThreshold = pluginStateService.getInitParameters().algorithmParameter.disconnectThreshold,
                                    flags = 1,
                                    triggerDate = LocalDate.now(ZoneOffset.UTC),
                                    triggerTimestamp = LocalTime.now(ZoneOffset.UTC),
                                    batteryLevelPercent = (MibeFenPlugin.getContext().getSystemService(Context.BATTERY_SERVICE) as BatteryManager).getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
                                )
                                // Goes out on the reader that produced the deciding evaluation.
                                sdGattManager.sendHylo3Ticket(sendTicketData)
                                // removePrefix returns the name unchanged when the prefix is
                                // missing. For example, a reason named TOP_TRIGGER_ANTENNA_2 logs
                                // "HyLo-3 trigger TopTrigger_Antenna2".
                                logGateInfo(LogLevel.INFO, "HyLo-3 trigger TopTrigger_Antenna${hylo3Result.reason.name.removePrefix("TOP_TRIGGER_ANTENNA_")}", companyId, deviceId)
                            }
                        }
                        return
                    }

                    is WrongLocation -> {
                        // Reported once per trigger.
                        if (!shouldReportError(gateId, MibeFenError.TICKET_CHECK_ERROR_WRONG_LOCATION)) {
                            return
                        }
                        // Disconnect the gate and notify the listener.
                        sdGattManager.disconnect(macAddress)
                        cancelResponseTimeout(companyId, deviceId, readerId)
                        logGateError(companyId, deviceId, MibeFenError.TICKET_CHECK_ERROR_WRONG_LOCATION)
                        // The antenna is marked FAILED_WITH_ERROR and tickets pause for 5000 ms.
                        disconnectAfterDelay(millis = 5000, companyId, deviceId, readerId, ConnectionStatus.FAILED_WITH_ERROR)
                        return
                    }

                    is ReaderEvaluationPassed -> {
                        // A passed evaluation is recorded and logged only. It does not go to
                        // HyLo-3, unlike a failed one.
                        val readerEvaluationRssi = gattResponse.rssi ?: -127
                        updateDeviceState(deviceConnectionMap, Triple(companyId, deviceId, readerId)) { dto ->
                            dto.also {
                                it.readerEvaluationRssi = readerEvaluationRssi
                                it.readerEvaluationResult = ReaderEvaluationResult.RSSI_EVALUATION_PASSED
                            }
                        }
                        val gateType = gateResolveService.findGate(null, deviceId, companyId)?.gateType
                        // The threshold only goes into the log text.
                        val passageThreshold = service.evaluationThresholdFor(gateType)
                        // Log the gate evaluation event
                        DataLogger.getInstance().logWithRequest(
                            LogLevel.DEBUG,
                            "ThresholdEvaluationPassed | gattId: ${CodeMapper.mapCode(readerId)} | evaluationThreshold: $passageThreshold | readerEvaluationRssi: ${gattResponse.rssi ?: -127}",
                            PluginState.getInstance().getRequest(companyId, deviceId)
                        )
                        // The connection and the timeouts stay as they are.
                        return
                    }

                    // Reported once per trigger.
                    TicketInvalidHereNow -> {
                        if (!shouldReportError(gateId, MibeFenError.TICKET_CHECK_ERROR_TICKET_INVALID_HERE_NOW)) {
                            return
                        }
                        // Disconnect the gate and notify the listener.
                        sdGattManager.disconnect(macAddress)
                        cancelResponseTimeout(companyId, deviceId, readerId)
                        logGateError(companyId, deviceId, MibeFenError.TICKET_CHECK_ERROR_TICKET_INVALID_HERE_NOW)
                        // The antenna is marked FAILED_WITH_ERROR and tickets pause for 5000 ms.
                        disconnectAfterDelay(millis = 5000, companyId, deviceId, readerId, ConnectionStatus.FAILED_WITH_ERROR)
                        return
                    }

                    is ForceDisconnect -> {
                        // A missing RSSI is recorded as -127.
                        val readerEvaluationRssi = gattResponse.rssi ?: -127
                        updateDeviceState(deviceConnectionMap, Triple(companyId, deviceId, readerId)) { dto ->
                            dto.also {
                                it.readerEvaluationRssi = readerEvaluationRssi
                                // Marks this antenna's evaluation as a forced disconnect.
                                it.readerEvaluationResult = ReaderEvaluationResult.RSSI_EVALUATION_FORCED_DISCONNECT
                            }
                        }
                        // Log the gate evaluation event
                        DataLogger.getInstance().logWithRequest(
                            LogLevel.DEBUG,
                            "ThresholdEvaluationForceDisconnect | gattId: ${CodeMapper.mapCode(readerId)} | readerEvaluationRssi: ${gattResponse.rssi ?: -127}",
                            PluginState.getInstance().getRequest(companyId, deviceId)
                        )
                        // Cancel the reader evaluation timeout of this antenna
                        timeoutManager.cancelTimeout("READER_EVALUATION_TIMEOUT_ID/$companyId/$deviceId/$readerId")
                        // Remove the antenna from the active antennas
                        activeAntennaSet.remove(gateAntennaId)
                        // This branch does not call disconnect. Removing the antenna from the
                        // active set lets triggerGateAccess connect again if no other antenna is
                        // active.
                        return
                    }

                    AreaFull -> {
                        // Reported once per trigger.
                        if (!shouldReportError(gateId, MibeFenError.TICKET_CHECK_ERROR_AREA_FULL)) {
                            return
                        }
                        // Disconnect the gate and notify the listener.
                        sdGattManager.disconnect(macAddress)
                        cancelResponseTimeout(companyId, deviceId, readerId)
                        logGateError(companyId, deviceId, MibeFenError.TICKET_CHECK_ERROR_AREA_FULL)
                        // The antenna is marked FAILED_WITH_ERROR and tickets pause for 5000 ms.
                        disconnectAfterDelay(millis = 5000, companyId, deviceId, readerId, ConnectionStatus.FAILED_WITH_ERROR)
                        return
                    }

                    Expired -> {
                        // Reported once per trigger.
                        if (!shouldReportError(gateId, MibeFenError.TICKET_CHECK_ERROR_EXPIRED)) {
                            return
                        }
                        // Disconnect the gate and notify the listener.
                        sdGattManager.disconnect(macAddress)
                        cancelResponseTimeout(companyId, deviceId, readerId)
                        logGateError(companyId, deviceId, MibeFenError.TICKET_CHECK_ERROR_EXPIRED)
                        // The antenna is marked FAILED_WITH_ERROR and tickets pause for 5000 ms.
                        disconnectAfterDelay(millis = 5000, companyId, deviceId, readerId, ConnectionStatus.FAILED_WITH_ERROR)
                        return
                    }

                    DoubleUsage -> {
                        // Reported once per trigger.
                        if (!shouldReportError(gateId, MibeFenError.TICKET_CHECK_ERROR_DOUBLE_USAGE)) {
                            return
                        }
                        // Disconnect the gate and notify the listener.
                        sdGattManager.disconnect(macAddress)
                        cancelResponseTimeout(companyId, deviceId, readerId)
                        logGateError(companyId, deviceId, MibeFenError.TICKET_CHECK_ERROR_DOUBLE_USAGE)
                        // The antenna is marked FAILED_WITH_ERROR and tickets pause for 5000 ms.
                        disconnectAfterDelay(millis = 5000, companyId, deviceId, readerId, ConnectionStatus.FAILED_WITH_ERROR)
                        return
                    }

                    WrongTime -> {
                        // Reported once per trigger.
                        if (!shouldReportError(gateId, MibeFenError.TICKET_CHECK_ERROR_WRONG_TIME)) {
                            return
                        }
                        // Disconnect the gate and notify the listener.
                        sdGattManager.disconnect(macAddress)
                        cancelResponseTimeout(companyId, deviceId, readerId)
                        logGateError(companyId, deviceId, MibeFenError.TICKET_CHECK_ERROR_WRONG_TIME)
                        // The antenna is marked FAILED_WITH_ERROR and tickets pause for 5000 ms.
                        disconnectAfterDelay(millis = 5000, companyId, deviceId, readerId, ConnectionStatus.FAILED_WITH_ERROR)
                        return
                    }

                    Blocked -> {
                        // Reported once per trigger.
                        if (!shouldReportError(gateId, MibeFenError.TICKET_CHECK_ERROR_BLOCKED)) {
                            return
                        }
                        // Disconnect the gate and notify the listener.
                        sdGattManager.disconnect(macAddress)
                        cancelResponseTimeout(companyId, deviceId, readerId)
                        logGateError(companyId, deviceId, MibeFenError.TICKET_CHECK_ERROR_BLOCKED)
                        // The antenna is marked FAILED_WITH_ERROR and tickets pause for 5000 ms.
                        disconnectAfterDelay(millis = 5000, companyId, deviceId, readerId, ConnectionStatus.FAILED_WITH_ERROR)
                        return
                    }

                    TooLessRemainingValue -> {
                        // Reported once per trigger.
                        if (!shouldReportError(gateId, MibeFenError.TICKET_CHECK_ERROR_TOO_LESS_REMAINING_VALUE)) {
                            return
                        }
                        // Disconnect the gate and notify the listener.
                        sdGattManager.disconnect(macAddress)
                        cancelResponseTimeout(companyId, deviceId, readerId)
                        logGateError(companyId, deviceId, MibeFenError.TICKET_CHECK_ERROR_TOO_LESS_REMAINING_VALUE)
                        // The antenna is marked FAILED_WITH_ERROR and tickets pause for 5000 ms.
                        disconnectAfterDelay(millis = 5000, companyId, deviceId, readerId, ConnectionStatus.FAILED_WITH_ERROR)
                        return
                    }

                    else -> {
                        // Other responses are not handled here
                    }
                }
            }
        }
    }
}
