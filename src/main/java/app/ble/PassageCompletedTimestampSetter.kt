/*
 * Stamps a ConnectionDto's passage-completed time with the current epoch milliseconds and returns
 * the same instance.
 */
package app.ble

import com.evberel.mibefen_plugin.`object`.dto.logging.ConnectionDto

internal object PassageCompletedTimestampSetter : (ConnectionDto) -> ConnectionDto {
    override fun invoke(logDto: ConnectionDto): ConnectionDto {
        logDto.passageCompletedTimestamp = System.currentTimeMillis()
        return logDto
    }
}
