/*
 * Stamps the ticket-validation response time and sets the given connection status, which may be
 * null, on a ConnectionDto, then returns that same object.
 */
package app.ble

import com.evberel.mibefen_plugin.enums.ConnectionStatus
import com.evberel.mibefen_plugin.`object`.dto.logging.ConnectionDto

internal class ConnectionStatusUpdater(private val status: ConnectionStatus?) :
    (ConnectionDto) -> ConnectionDto {
    override fun invoke(logDto: ConnectionDto): ConnectionDto {
        logDto.ticketValidationResponseTimestamp = System.currentTimeMillis()
        logDto.connectionStatus = status
        return logDto
    }
}
