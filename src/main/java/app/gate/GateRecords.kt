package app.gate

import gate.GateResponse

/**
 * Marks the records that carry a message of the gate rather than a state.
 */
interface NotifyMessage

// Status codes of an 'e' frame
object StatusOk : GateResponse()

object TicketPending : GateResponse()

object BoomBlocked : GateResponse()

object BoomUnreachable : GateResponse()

object BatchLinkCycled : GateResponse()

object Alert : GateResponse(), NotifyMessage

object Info : GateResponse(), NotifyMessage

object PartnerNotConnected : GateResponse()

object PartnerVersionError : GateResponse()

object ExitSessionHandover : GateResponse()

object EntrySessionHandover : GateResponse()

object HuError : GateResponse()

// Response codes of an 'r' frame
object Ping : GateResponse()

object RfidError : GateResponse()

object NotConnected : GateResponse()

object Connected : GateResponse()

data class BatchUploadDone(val gattId: String) : GateResponse()

/**
 * A code or frame without a record, as hex; null if the frame had no code.
 */
data class UnrecognizedRecord(val data: String?) : GateResponse()
