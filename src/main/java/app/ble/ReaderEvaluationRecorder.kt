/*
 * Invoking it appends a ReaderEvaluation for the held reader index and result, stamped with the
 * current time, and returns the same DTO instance it was given.
 */
package app.ble

import com.evberel.mibefen_plugin.`object`.dto.logging.ConnectionDto
import com.evberel.mibefen_plugin.`object`.dto.logging.ReaderEvaluation
import com.evberel.mibefen_plugin.`object`.dto.logging.ReaderEvaluationResult

class ReaderEvaluationRecorder(
    private val readerIndex: Int,
    private val result: ReaderEvaluationResult
) : (ConnectionDto) -> ConnectionDto {
    override fun invoke(dto: ConnectionDto): ConnectionDto {
        dto.addReaderEvaluationResult(ReaderEvaluation(readerIndex, result, System.currentTimeMillis()))
        return dto
    }
}
