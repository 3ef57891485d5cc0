/*
 * Stateless step that sets the DTO's ticket transmission time to now and returns it.
 */
package app.ble

import com.evberel.mibefen_plugin.`object`.dto.logging.ConnectionDto

object TransmissionTimestampSetter : (ConnectionDto) -> ConnectionDto {
    override fun invoke(dto: ConnectionDto): ConnectionDto {
        dto.ticketTransmissionTimestamp = System.currentTimeMillis()
        return dto
    }
}
