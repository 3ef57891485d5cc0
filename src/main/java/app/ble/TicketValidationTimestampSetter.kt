/*
 * Stamps a ConnectionDto's ticket-validation response time with the current epoch milliseconds,
 * leaving the connection status unchanged.
 */
package app.ble

import com.evberel.mibefen_plugin.`object`.dto.logging.ConnectionDto

internal object TicketValidationTimestampSetter : (ConnectionDto) -> ConnectionDto {
    override fun invoke(logDto: ConnectionDto): ConnectionDto {
        logDto.ticketValidationResponseTimestamp = System.currentTimeMillis()
        return logDto
    }
}
