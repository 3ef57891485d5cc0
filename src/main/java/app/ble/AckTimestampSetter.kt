/*
 * Stamps a ConnectionDto's ack timestamp with the current epoch milliseconds and returns the same,
 * mutated instance.
 */
package app.ble

import com.evberel.mibefen_plugin.`object`.dto.logging.ConnectionDto

internal object AckTimestampSetter : (ConnectionDto) -> ConnectionDto {
    override fun invoke(logDto: ConnectionDto): ConnectionDto {
        logDto.ackTimestamp = System.currentTimeMillis()
        return logDto
    }
}
