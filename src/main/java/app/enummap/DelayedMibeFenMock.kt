package app.enummap

import android.os.Handler
import android.os.Looper
import com.evberel.mibefen_plugin.callback.ErrorUpdateCallback
import com.evberel.mibefen_plugin.callback.EventUpdateCallback
import com.evberel.mibefen_plugin.callback.StateUpdateCallback
import com.evberel.mibefen_plugin.enums.MibeFenError
import com.evberel.mibefen_plugin.enums.MibeFenEvent
import com.evberel.mibefen_plugin.enums.MibeFenState
import com.evberel.mibefen_plugin.mock.DelayConfig
import com.evberel.mibefen_plugin.mock.MibeFenMock
import java.util.concurrent.Executors

/**
 * An object that offers several mocking strategies for the MibeFen plugin that can be used for test cases.
 */
object DelayedMibeFenMock : MibeFenMock {

    /**
     * A single worker thread runs every queued sequence one after another, so two calls never
     * interleave. A second call's items start only after the first call has slept through its
     * whole list. The executor lives as long as this object, so it is shared by every caller.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Callbacks are posted to the main looper, so listeners always run on the main thread while
     * the sleeping happens on the worker thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Only one set of callbacks is held. A callback is read when a post runs on the main thread,
     * not when the sequence is queued, so an item is dropped if nothing is registered at that
     * moment.
     */
    private var errorCallback: ErrorUpdateCallback? = null
    private var eventCallback: EventUpdateCallback? = null
    private var stateCallback: StateUpdateCallback? = null

    override fun registerListeners(
        errorCallback: ErrorUpdateCallback,
        eventCallback: EventUpdateCallback,
        stateChangeCallback: StateUpdateCallback,
    ) {
        // Replaces any earlier listeners. Sequences already queued will deliver their remaining
        // items to these new callbacks.
        this.errorCallback = errorCallback
        this.eventCallback = eventCallback
        stateCallback = stateChangeCallback
    }

    /**
     * Emits the startup [MibeFenState]s in a predefined order.
     * The order of states follows a realistic flow.
     */
    override fun startup(
        delayConfig: DelayConfig,
    ) = customStates(listOf(
        MibeFenState.OFF,
        MibeFenState.PREPARING,
        MibeFenState.RUNNING,
    ), delayConfig)

    /**
     * Covers simulating the offline startup sequence of the MibeFen flow. Like [startup], but the flow ends
     * in [MibeFenState.RUNNING_WITH_ISSUES]. -> Use this if you want to simulate "you are offline, but we stay
     * running".
     */
    override fun offlineStartup(
        delayConfig: DelayConfig,
    ) = customStates(listOf(
        MibeFenState.OFF,
        MibeFenState.PREPARING,
        MibeFenState.RUNNING_WITH_ISSUES,
    ), delayConfig)

    /**
     * Covers a full run of the MibeFen flow in which a passage is done correctly.
     */
    override fun fullLifecycleWithPassage(
        delayConfig: DelayConfig,
    ) = custom(listOf(
        MockStateWrapper(MibeFenState.OFF),
        MockStateWrapper(MibeFenState.PREPARING),
        MockStateWrapper(MibeFenState.RUNNING),

        MockEventWrapper(MibeFenEvent.TICKET_PASSED),
        MockEventWrapper(MibeFenEvent.TICKET_VALID),
        MockEventWrapper(MibeFenEvent.GATE_ACCESS_COMPLETED),

        MockStateWrapper(MibeFenState.OFF),
    ), delayConfig)

    /**
     * Covers the cleaning of a Passage by emitting all required [MibeFenEvent]s for a full passage flow in order.
     */
    override fun cleanPassage(
        delayConfig: DelayConfig,
    ) = customEvents(listOf(
        MibeFenEvent.TICKET_PASSED,
        MibeFenEvent.TICKET_VALID,
        MibeFenEvent.GATE_ACCESS_COMPLETED
    ), delayConfig)

    /**
     * Covers the passing of a single invalid ticket.
     * Note: This does not tell anything about *HOW* this ticket was invalid.
     */
    override fun ticketInvalid(
        delayConfig: DelayConfig,
    ) = customErrors(listOf(
        MibeFenError.TICKET_INVALID
    ), delayConfig)

    /**
     * Helper method to emit a given order of [MibeFenEvent]s.
     * @param events The events which are about to be send in that same order as in the list
     */
    override fun customEvents(
        events: List<MibeFenEvent>,
        delayConfig: DelayConfig,
    ) {
        // Returns immediately. With an empty list the task ends at once and nothing is posted.
        executor.execute {
            dispatchEvents(events, delayConfig)
        }
    }

    /**
     * Helper method to emit a given order of [MibeFenState]s.
     * @param states The states which are about to be send in that same order as in the list
     */
    override fun customStates(
        states: List<MibeFenState>,
        delayConfig: DelayConfig,
    ) {
        executor.execute {
            dispatchStates(states, delayConfig)
        }
    }


    /**
     * Helper method that takes a collection of [BaseComponent] elements and dispatches their respective events
     * sequentially with a delay between each.
     *
     * Iterates over each item in [errorEventStateWrapperItems]. For each [MockEventWrapper] or [MockStateWrapper]:
     * - Applies a specific delay based on its [MibeFenEvent] or [MibeFenState] value.
     * - Then posts a call to [notifyEventWrapper] or [notifyStateWrapper] on the main thread.
     *
     * @param errorEventStateWrapperItems List of mock elements representing either state or event updates.
     * @param delayConfig Configuration object that defines event-specific delays.
     */
    override fun custom(
        errorEventStateWrapperItems: List<BaseComponent>,
        delayConfig: DelayConfig,
    ) {
        // Uses the same queue as the other custom methods, so mixing calls keeps the order in
        // which they were made.
        executor.execute {
            dispatchWrapperItems(errorEventStateWrapperItems, delayConfig)
        }
    }

    /**
     * Helper method to call a given order of [MibeFenError]s. It will produce the given errors in that listed
     * order.
     * @param errors The errors which are about to be send in that same order as in the list (First in list = First emitted)
     */
    override fun customErrors(
        errors: List<MibeFenError>,
        delayConfig: DelayConfig,
    ) {
        executor.execute {
            dispatchErrors(errors, delayConfig)
        }
    }

/**
 * For each event in the list:
 * - Applies a delay based on the corresponding delay config entry.
 * - Sleeps on the background thread and notifies the main thread of the event.
 *
 * @param events The events to dispatch.
 * @param delayConfig Delay settings for each event type.
 */
private fun dispatchEvents(
    events: List<MibeFenEvent>,
    delayConfig: DelayConfig
) {
    // Each delay runs before its item, so the delays add up. For example, TICKET_PASSED=100ms,
    // TICKET_VALID=200ms and GATE_ACCESS_COMPLETED=300ms arrive at about 100, 300 and 600 ms after
    // the task starts.
    events.forEach { event ->
        val delay = when (event) {
            MibeFenEvent.GATE_IN_USE -> delayConfig.delayBeforeGateGateInUse
            MibeFenEvent.GATE_ACCESS_COMPLETED -> delayConfig.delayBeforeGateAccessCompleted
            MibeFenEvent.TICKET_VALID -> delayConfig.delayBeforeTicketValid
            MibeFenEvent.TICKET_PASSED -> delayConfig.delayBeforeTicketPassed
        }
        // Sleeps on the worker thread so the main thread stays responsive. A negative value makes
        // Thread.sleep throw, which ends the rest of this list.
        Thread.sleep(delay.toMillis())
        // Posts from one thread are handled in the order they were posted, so callbacks keep the
        // list order.
        mainHandler.post {
            notifyEvent(event)
        }
    }
}

    /**
     * For each state in the list:
     * - Applies a delay based on the corresponding delay config entry.
     * - Sleeps and then notifies the main thread.
     *
     * @param states The states to dispatch.
     * @param delayConfig Delay settings for each state.
     */
private fun dispatchStates(
    states: List<MibeFenState>,
    delayConfig: DelayConfig
) {
    states.forEach { state ->
        val delay = when (state) {
            MibeFenState.OFF -> delayConfig.delayBeforeOff
            MibeFenState.PREPARING -> delayConfig.delayBeforePreparing
            MibeFenState.RUNNING -> delayConfig.delayBeforeRunning
            MibeFenState.RUNNING_WITH_ISSUES -> delayConfig.delayBeforeRunningWithIssues
        }
        Thread.sleep(delay.toMillis())
        mainHandler.post {
            notifyState(state)
        }
    }
}

    /**
     * For each [MibeFenError] in the list:
     * - Applies a delay based on the corresponding delay config entry.
     * - Sleeps and then posts the error to the main thread.
     *
     * @param errors The errors to dispatch.
     * @param delayConfig Delay settings for each error.
     */
    private fun dispatchErrors(
        errors: List<MibeFenError>,
        delayConfig: DelayConfig
    ) {
        errors.forEach { error ->
            val delay = when (error) {
                MibeFenError.LOCATION_PERMISSION_MISSING -> delayConfig.delayBeforeLocationPermissionMissing
                MibeFenError.LOCATION_SERVICES_DISABLED -> delayConfig.delayBeforeLocationServicesDisabled
                MibeFenError.BLUETOOTH_NOT_ACTIVE -> delayConfig.delayBeforeBluetoothNotActive
                MibeFenError.BLUETOOTH_PERMISSION_MISSING -> delayConfig.delayBeforeBluetoothPermissionMissing
                MibeFenError.BATTERY_OPTIMIZATION_ACTIVE -> delayConfig.delayBeforeBatteryOptimizationActive
                MibeFenError.DEVICE_OFFLINE -> delayConfig.delayBeforeDeviceOffline
                MibeFenError.TICKET_DOWNLOAD_LIMIT_EXCEEDED -> delayConfig.delayBeforeTicketDownloadLimitExceeded
                MibeFenError.UNSUPPORTED_DEVICE -> delayConfig.delayBeforeUnsupportedDevice
                MibeFenError.GENERAL_ERROR -> delayConfig.delayBeforeGeneralError
                MibeFenError.TICKET_INVALID -> delayConfig.delayBeforeTicketInvalid
                MibeFenError.INVALID_TICKET_URL -> delayConfig.delayBeforeInvalidTicketUrl
                MibeFenError.INVALID_MIBEFEN_TOKEN -> delayConfig.delayBeforeInvalidMibeFenToken
                MibeFenError.PLUGIN_OUTDATED -> delayConfig.delayBeforePluginOutdated
                MibeFenError.PLUGIN_OUTDATED_SOON -> delayConfig.delayBeforePluginOutdatedSoon
                MibeFenError.TICKET_TRANSMISSION_ERROR -> delayConfig.delayBeforeTicketTransmissionError
                MibeFenError.PASSAGE_TIMEOUT -> delayConfig.delayBeforePassageTimeout
                MibeFenError.TICKET_PARSING_ERROR -> delayConfig.delayBeforeTicketParsingError
                MibeFenError.UNKNOWN_DEVICE -> delayConfig.delayBeforeUnknownDevice
                MibeFenError.INSUFFICIENT_BATTERY -> delayConfig.delayBeforeInsufficientBattery
                MibeFenError.RFID_DETECTED -> delayConfig.delayBeforeRfidDetected
                MibeFenError.BLE_NOT_AVAILABLE -> delayConfig.delayBeforeBleNotAvailable
                MibeFenError.TICKET_CHECK_ERROR_AREA_FULL -> delayConfig.delayBeforeTicketErrorAreaFull
                MibeFenError.TICKET_CHECK_ERROR_WRONG_LOCATION -> delayConfig.delayBeforeTicketErrorWrongLocation
                MibeFenError.TICKET_CHECK_ERROR_WRONG_TIME -> delayConfig.delayBeforeTicketErrorWrongTime
                MibeFenError.TICKET_CHECK_ERROR_BLOCKED -> delayConfig.delayBeforeTicketErrorBlocked
                MibeFenError.TICKET_CHECK_ERROR_DOUBLE_USAGE -> delayConfig.delayBeforeTicketErrorDoubleUsage
                MibeFenError.TICKET_CHECK_ERROR_EXPIRED -> delayConfig.delayBeforeTicketErrorExpired
                MibeFenError.TICKET_CHECK_ERROR_TOO_LESS_REMAINING_VALUE -> delayConfig.delayBeforeTicketErrorTooLessRemainingValue
                MibeFenError.TICKET_CHECK_ERROR_TICKET_UNKNOWN -> delayConfig.delayBeforeTicketErrorTicketUnknown
                MibeFenError.TICKET_CHECK_ERROR_TICKET_INVALID_HERE_NOW -> delayConfig.delayBeforeTicketErrorInvalidHereNow
            }
            // Same timing rule as events: the sleep comes before each post, so delays add up
            // across the list.
            Thread.sleep(delay.toMillis())
            mainHandler.post {
                notifyError(error)
            }
        }
    }

    /**
     * For each [BaseComponent] in the list:
     * - Determines its type (either [MockEventWrapper] or [MockStateWrapper]).
     * - Applies the appropriate delay from the [DelayConfig] based on the event or state value.
     * - Delays execution using [Thread.sleep], then posts to the main thread to notify the listener callback.
     *
     * This is typically used in [custom] to handle sequential mock dispatches.
     *
     * @param wrapperItems List of mock elements to dispatch.
     * @param delayConfig Delay settings for each event or state.
     */
    private fun dispatchWrapperItems(
        wrapperItems: List<BaseComponent>,
        delayConfig: DelayConfig
    ) {
        // Events and states share one timeline here. Each item's delay is added to the delays
        // before it, whatever its kind.
        wrapperItems.forEach { item ->
            when (item) {
                is MockEventWrapper -> {
                    // This mapping repeats the one in dispatchEvents, so both must be kept in step
                    // when an event's delay changes.
                    val delay = when (item.mibeFenEventWrapper) {
                        MibeFenEvent.GATE_IN_USE -> delayConfig.delayBeforeGateGateInUse
                        MibeFenEvent.GATE_ACCESS_COMPLETED -> delayConfig.delayBeforeGateAccessCompleted
                        MibeFenEvent.TICKET_VALID -> delayConfig.delayBeforeTicketValid
                        MibeFenEvent.TICKET_PASSED -> delayConfig.delayBeforeTicketPassed
                    }
                    Thread.sleep(delay.toMillis())
                    // The wrapper is passed as it is, and the cast back to MockEventWrapper
                    // happens in notifyEventWrapper.
                    mainHandler.post { notifyEventWrapper(item) }
                }
                is MockStateWrapper -> {
                    // This mapping repeats the one in dispatchStates, so both must be kept in
                    // step.
                    val delay = when (item.mibeFenState) {
                        MibeFenState.OFF -> delayConfig.delayBeforeOff
                        MibeFenState.PREPARING -> delayConfig.delayBeforePreparing
                        MibeFenState.RUNNING -> delayConfig.delayBeforeRunning
                        MibeFenState.RUNNING_WITH_ISSUES -> delayConfig.delayBeforeRunningWithIssues
                    }
                    Thread.sleep(delay.toMillis())
                    mainHandler.post { notifyStateWrapper(item) }
                }
            }
        }
    }


    /**
     * Helper method used by the [custom] dispatcher.
     * Notifies the registered [StateUpdateCallback] with a specific state from a [MockStateWrapper].
     */
    private fun notifyStateWrapper(
        wrapperItem: BaseComponent
    ) {
        // The cast holds because this method is only posted from the MockStateWrapper branch. Any
        // other caller passing a different BaseComponent would get a ClassCastException.
        stateCallback?.onStateUpdate((wrapperItem as MockStateWrapper).mibeFenState)
    }

    /**
     * Helper method used by the [custom] dispatcher.
     * Notifies the registered [EventUpdateCallback] with a specific event from a [MockEventWrapper].
     */
    private fun notifyEventWrapper(wrapperItem: BaseComponent) {
        // The cast holds because this method is only posted from the MockEventWrapper branch of
        // dispatchWrapperItems.
        eventCallback?.onEventUpdate((wrapperItem as MockEventWrapper).mibeFenEventWrapper)
    }

    /**
     * Helper method to simulate an error callback invocation from the plugin.
     * Delegates the error to the registered [ErrorUpdateCallback].
     *
     * @param error The [MibeFenError] to report.
     */
    private fun notifyError(error: MibeFenError) {
        // If no error callback is registered when the post runs, the error is discarded without
        // notice.
        errorCallback?.onErrorUpdate(error)
    }

    /**
     * Helper method to simulate an event callback invocation from the plugin.
     * Delegates the [MibeFenEvent] to the registered [EventUpdateCallback].
     *
     * @param event The event to report.
     */
    private fun notifyEvent(event: MibeFenEvent) {
        eventCallback?.onEventUpdate(event)
    }

    /**
     * Helper method to simulate a state callback invocation from the plugin.
     * Notifies the registered [StateUpdateCallback] with the given [MibeFenState].
     */
    private fun notifyState(state: MibeFenState) {
        stateCallback?.onStateUpdate(state)
    }
}
