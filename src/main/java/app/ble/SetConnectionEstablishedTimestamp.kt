/*
 * Sets connectionEstablishedTimestamp to the current epoch milliseconds and returns the same
 * instance for chaining.
 */
package app.ble

import com.evberel.mibefen_plugin.`object`.dto.logging.ConnectionDto

object SetConnectionEstablishedTimestamp : Function1<ConnectionDto, ConnectionDto> {
    override fun invoke(connectionDto: ConnectionDto): ConnectionDto {
        connectionDto.connectionEstablishedTimestamp = System.currentTimeMillis()
        return connectionDto
    }
}
