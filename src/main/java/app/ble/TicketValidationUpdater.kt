/*
 * Stamps a ConnectionDto with the current ticket validation response time and the held status,
 * then returns the same mutated instance.
 */
package app.ble

import com.evberel.mibefen_plugin.enums.ConnectionStatus
import com.evberel.mibefen_plugin.`object`.dto.logging.ConnectionDto

class TicketValidationUpdater(
    private val status: ConnectionStatus
) : (ConnectionDto) -> ConnectionDto {
    override fun invoke(dto: ConnectionDto): ConnectionDto {
        dto.ticketValidationResponseTimestamp = System.currentTimeMillis()
        dto.connectionStatus = status
        return dto
    }
}
