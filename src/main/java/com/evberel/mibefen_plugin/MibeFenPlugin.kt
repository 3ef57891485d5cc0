/*
 * A process-wide static entry point that must be given a context and token through init before
 * anything else is used. init stores them, reuses or creates the shared MibeFenManager as the
 * backend, and attaches a mock. Ticket, flow and listener calls are forwarded to that backend.
 * Device id, state and notification contents are read from or written to the shared PluginState
 * singleton. Every other public method throws IllegalStateException while init has not yet run.
 */
package com.evberel.mibefen_plugin

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import app.ble.PluginState
import app.enummap.DelayedMibeFenMock
import app.gate.MibeFenInitData
import app.mibefen.MibeFenApi
import app.mibefen.MibeFenManager
import app.util.TagFilter
import com.evberel.mibefen_plugin.callback.ErrorUpdateCallback
import com.evberel.mibefen_plugin.callback.EventUpdateCallback
import com.evberel.mibefen_plugin.callback.MibeFenTicketDownloadCallback
import com.evberel.mibefen_plugin.callback.StateUpdateCallback
import com.evberel.mibefen_plugin.enums.MibeFenState
import com.evberel.mibefen_plugin.mock.MibeFenMock
import com.evberel.mibefen_plugin.`object`.MibeFenTicket
import com.evberel.mibefen_plugin.`object`.NotificationContents
import com.evberel.mibefen_plugin.service.LocalizationBeaconServiceImpl
import java.util.Optional

object MibeFenPlugin {
    private const val TAG = "MibeFenPlugin"
    private val logger = TagFilter("MF $TAG");

    /**
     * Set once by init and never cleared here; its null state is what the context and token
     * getters check before throwing.
     */
    private var initData: MibeFenInitData? = null
    /**
     * The shared manager that ticket, flow and listener calls are forwarded to.
     */
    private var internalPlugin: MibeFenApi? = null
    private var mockPlugin: MibeFenMock? = null

    /**
     * @param context Application context
     * @param accessToken Access token
     */
    @JvmStatic
    fun init(context: Context, accessToken: String) {
        // Only the first call initializes; later calls are ignored.
        if (initData == null) {
            initData = MibeFenInitData(
                applicationContext = context,
                accessToken = accessToken
            )
            // An existing shared MibeFenManager is reused rather than replaced.
            if (MibeFenManager.instance == null) {
                MibeFenManager.instance = MibeFenManager()
            }
            internalPlugin = MibeFenManager.instance

            mockPlugin = DelayedMibeFenMock
        }
    }

    @JvmStatic
    fun getContext(): Context = initData?.applicationContext ?: createDefaultError()

    @JvmStatic
    fun getToken(): String = initData?.accessToken ?: createDefaultError()

    /**
     * The device id comes from PluginState; internalPlugin is checked only to require that init
     * ran.
     */
    @JvmStatic
    fun getPluginUUID(): String = internalPlugin?.let { PluginState.getInstance().deviceId } ?: createDefaultError()

    @JvmStatic
    fun getMibeFenState(): MibeFenState = internalPlugin?.let { PluginState.getInstance().state } ?: createDefaultError()

    /**
     * A fixed literal, returned only after init.
     */
    @JvmStatic
    fun getPluginVersion(): String = internalPlugin?.let { "4.1.4" } ?: createDefaultError()

    /**
     * Each check calls initialize on the backend again and returns its result.
     */
    @JvmStatic
    fun isPhoneSupported(): Boolean = internalPlugin?.initialize() ?: createDefaultError()

    /**
     * Returns the backend's getTicket result directly; the overload below instead hands a possibly
     * null callback to getTicketAsync.
     */
    @JvmStatic
    fun downloadTicket(downloadUrl: String): Optional<MibeFenTicket> = internalPlugin?.getTicket(downloadUrl) ?: createDefaultError()

    @JvmStatic
    fun downloadTicket(downloadUrl: String, callback: MibeFenTicketDownloadCallback?) =
        internalPlugin?.getTicketAsync(downloadUrl, callback) ?: createDefaultError()

    /**
     * @param ticket Ticket to switch to
     * @return The ticket's PSNR, or an empty string if it has none
     */
    @JvmStatic
    fun getTicketTransferInfo(ticket: MibeFenTicket): String = internalPlugin?.let { ticket.psnr ?: "" } ?: createDefaultError()

    /**
     * Writes the notification contents to PluginState before delegating to startFlow, so they are
     * in place when the flow starts.
     */
    @JvmStatic
    fun startMibeFen(ticket: MibeFenTicket, notificationContents: NotificationContents, vibrate: Boolean = false): Optional<String> =
        internalPlugin?.let {
            PluginState.getInstance().notificationContents = notificationContents
            it.startFlow(ticket, vibrate)
        } ?: createDefaultError()

    /**
     * Leaves PluginState untouched, so previously stored notification contents stay as they were.
     */
    @JvmStatic
    fun startMibeFen(ticket: MibeFenTicket, vibrate: Boolean = false): Optional<String> = internalPlugin?.startFlow(ticket, vibrate) ?: createDefaultError()

    @JvmStatic
    fun updateNotificationContents(notificationContents: NotificationContents) {
        internalPlugin?.let {
            PluginState.getInstance().notificationContents = notificationContents

            // A running service is told to refresh its foreground notification.
            if (PluginState.getInstance().state == MibeFenState.RUNNING) {
                val intent = Intent(
                    getContext(), LocalizationBeaconServiceImpl::class.java
                )
                // The intent carries a boolean flag under this key for the service to read.
                intent.putExtra(
                    "EXTRA_KEY_UPDATE_NOTIFICATION_CONTENTS", true
                )
                // When the state is not RUNNING, only PluginState is updated and no service is
                // started.
                ContextCompat.startForegroundService(getContext(), intent)
            }
        } ?: createDefaultError()
    }

    @JvmStatic
    fun stopMibeFen() {
        internalPlugin?.stopMibeFen() ?: createDefaultError()
    }

    @JvmStatic
    fun getActivatedTicket(): Optional<MibeFenTicket> = internalPlugin?.currentTicket ?: createDefaultError()

    @JvmStatic
    fun registerListeners(
        errorCallback: ErrorUpdateCallback,
        eventCallback: EventUpdateCallback,
        stateChangeCallback: StateUpdateCallback
    ) {
        // The backend holds one callback of each kind, so a later registration replaces the
        // earlier one.
        internalPlugin?.apply {
            this.errorCallback = errorCallback
            this.eventCallback = eventCallback
            this.stateCallback = stateChangeCallback
        } ?: createDefaultError()

        // The mock receives the same three callbacks, so backend and mock report to one set of
        // listeners.
        mockPlugin?.let {
            it.registerListeners(errorCallback, eventCallback, stateChangeCallback)
        } ?: createDefaultError()
    }

    @JvmStatic
    fun removeListeners() {
        // The mock's listeners are replaced by ones that do nothing, as it takes no nulls.
        internalPlugin?.apply {
            errorCallback = null
            eventCallback = null
            stateCallback = null
        } ?: createDefaultError()
        mockPlugin?.registerListeners({}, {}, {})
    }

    @JvmStatic
    fun mock(): MibeFenMock = mockPlugin ?: createDefaultError()

    /**
     * Returning Nothing lets every caller put it after ?: whatever type that caller expects.
     */
    private fun createDefaultError(): Nothing {
        throw IllegalStateException("Please call MibeFenPlugin.init(context) before using the library.")
    }
}
