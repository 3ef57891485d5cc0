/*
 * Runs one GATT connection attempt to a gate antenna: within 2200 ms it connects, requests MTU and
 * priority, discovers services and resolves the gate service's write and read characteristics,
 * reporting each step through notifyResult. It then starts a connection-state collector and a
 * challenge timeout job in the calling scope. Notifications from the read characteristic stream
 * into IncomingDataHandler on the service's own scope. The notification and state jobs are stored
 * under key, and any setup failure is passed to ChallengeService.handleConnection with a reason
 * string.
 */
package app.ble

import com.evberel.mibefen_plugin.enums.LogLevel
import gate.CodeMapper
import gate.GateAntennaId
import gate.GattConnectionLifeCycleEvent
import gate.ReadyState
import gate.SendTicketData
import gate.ServicesDiscoveredState
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.takeWhile
import no.nordicsemi.android.kotlin.ble.client.main.callback.ClientBleGatt
import no.nordicsemi.android.kotlin.ble.core.data.BleGattConnectOptions
import no.nordicsemi.android.kotlin.ble.core.data.BleGattConnectionPriority
import no.nordicsemi.android.kotlin.ble.core.data.BleGattPhy
import no.nordicsemi.android.kotlin.ble.core.errors.DeviceDisconnectedException
import no.nordicsemi.android.kotlin.ble.core.errors.GattOperationException

suspend fun CoroutineScope.runConnectionSession(
    challengeService: ChallengeService,
    gateAntennaId: GateAntennaId,
    companyId: String,
    deviceId: String,
    gattBeaconId: String,
    key: String,
    sendTicketData: SendTicketData
) {
    // TimeoutCancellationException is a subclass of CancellationException, so its catch must come
    // before the one that ignores cancellation, or timeouts would be dropped silently; only
    // failures during setup reach these catches, not those inside the launched jobs.
    try {
        challengeService.notifyResult(gateAntennaId, GattConnectionLifeCycleEvent.Connecting)
        // Connection, MTU, priority and service discovery must all finish within 2200 ms in total;
        // the block's value is the wrapper built at its end.
        val connection = withTimeout(2200L) {
            val options = BleGattConnectOptions(false, BleGattPhy.PHY_LE_2M, false, 10)
            val gateDevice = challengeService.gateDevices[key]
            // A cached device object for key is used when present; otherwise key itself is passed
            // as the device address.
            var connection = if (gateDevice != null) {
                ClientBleGatt.connect(challengeService.context, gateDevice, challengeService.scope, options)
            } else {
                ClientBleGatt.connect(challengeService.context, key, challengeService.scope, options)
            }
            // The connection is registered before MTU and discovery, so the entry for key exists
            // even if a later step fails or times out.
            challengeService.gatts[key] = connection
            challengeService.notifyResult(gateAntennaId, GattConnectionLifeCycleEvent.Connected)
            connection.requestMtu(48)
            connection.requestConnectionPriority(BleGattConnectionPriority.BALANCED)
            challengeService.notifyResult(gateAntennaId, ReadyState)
            val gattServices = connection.discoverServices()
            challengeService.notifyResult(gateAntennaId, ServicesDiscoveredState)
            // A missing service or characteristic throws IllegalStateException, which lands in the
            // last catch as "Failed with exception Must not be null at this point for …".
            val gateService = checkNotNull(
                gattServices.findService(UUID.fromString("70de11e0-8504-4108-b387-6ceb6ea8886e"))
            ) { "Must not be null at this point" }
            val gateWriteCharacteristic = checkNotNull(
                gateService.findCharacteristic(UUID.fromString("70de11e2-8504-4108-b387-6ceb6ea8886e"))
            ) { "Must not be null at this point" }
            val gateReadCharacteristic = checkNotNull(
                gateService.findCharacteristic(UUID.fromString("70de11e1-8504-4108-b387-6ceb6ea8886e"))
            ) { "Must not be null at this point" }
            SuccessfulGattConnectionDataWrapper(
                connectedGatt = connection,
                writeCharacteristic = gateWriteCharacteristic,
                readCharacteristic = gateReadCharacteristic
            )
        }
        // Launched as a child of the calling scope, so cancelling that scope also stops the state
        // collector.
        val connectedStateCollector = launch {
            ConnectionStateCollector(
                connection, challengeService, companyId, deviceId, gattBeaconId
            ).collect(this)
        }
        // A shared holder lets ChallengeTimeoutJob see the notification job even though the job is
        // only assigned after the timeout job has been launched.
        val notificationJob = Ref.ObjectRef<Job?>()
        launch {
            ChallengeTimeoutJob(
                challengeService, companyId, deviceId, gattBeaconId,
                sendTicketData, notificationJob, gateAntennaId
            ).run()
        }
        // Operator order matters: takeWhile ends the stream once the connection check fails,
        // onCompletion logs however it ends, and catch sits below onEach so handler errors are
        // caught too; launchIn on the service scope keeps it running beyond this call.
        notificationJob.element = connection.readCharacteristic.getNotifications()
            .takeWhile(IsConnectedLambda(connection))
            .onCompletion(ErrorLoggingLambda(challengeService, companyId, deviceId, gattBeaconId))
            .onEach(
                IncomingDataHandler(challengeService, key, sendTicketData, connection)::handle
            )
            .catch(
                NotificationFlowErrorHandler(
                    challengeService,
                    companyId,
                    deviceId,
                    gattBeaconId,
                    gateAntennaId
                )::handle
            )
            .launchIn(challengeService.scope)
        // Stored per key so both jobs can be found and cancelled later by device.
        challengeService.notificationJobs[key] = notificationJob.element
        challengeService.connectionStateJobs[key] = connectedStateCollector
    } catch (x: TimeoutCancellationException) {
        // Timeouts are logged at DEBUG before teardown, while disconnects go straight to
        // handleConnection without a log entry.
        challengeService.logEvent(
            LogLevel.DEBUG,
            "Connection timeout fired | $companyId/$deviceId/${
                CodeMapper.mapCode(
                    gattBeaconId
                )
            }",
            sendTicketData
        )
        ChallengeService.handleConnection(
            challengeService,
            gateAntennaId,
            "Connection timeout fired for $companyId/$deviceId/${CodeMapper.mapCode(gattBeaconId)}"
        )
    } catch (x: DeviceDisconnectedException) {
        ChallengeService.handleConnection(
            challengeService,
            gateAntennaId,
            "DeviceDisconnectedException for $companyId/$deviceId/${
                CodeMapper.mapCode(gattBeaconId)
            }"
        )
    } catch (x: GattOperationException) {
        // The GATT status code is kept in both the warning log and the teardown reason.
        challengeService.logEvent(
            LogLevel.WARNING,
            "GattOperationException exception with status ${x.status} for $companyId/$deviceId/${
                CodeMapper.mapCode(gattBeaconId)
            }",
            sendTicketData
        )
        ChallengeService.handleConnection(
            challengeService,
            gateAntennaId,
            "GattOperationException with status ${x.status} for $companyId/$deviceId/${CodeMapper.mapCode(gattBeaconId)}"
        )
    } catch (x: CancellationException) {
        // intentionally ignore this case
    } catch (x: Throwable) {
        ChallengeService.handleConnection(
            challengeService,
            gateAntennaId,
            "Failed with exception ${x.message} for $companyId/$deviceId/${
                CodeMapper.mapCode(gattBeaconId)
            }"
        )
    }
}
