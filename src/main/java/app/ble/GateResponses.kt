package app.ble

import app.gate.BoomUnreachable
import app.gate.EntrySessionHandover
import app.gate.ExitSessionHandover
import app.gate.HuError
import app.gate.PartnerNotConnected
import app.gate.PartnerVersionError
import app.gate.RfidError
import app.gate.TicketPending
import app.gate.UnrecognizedRecord
import gate.AccessDenied
import gate.AccessGranted
import gate.AckReceived
import gate.AreaFull
import gate.Blocked
import gate.ChallengeRequired
import gate.DoubleUsage
import gate.ErrorEvent
import gate.Expired
import gate.GateAccessCompleted
import gate.GateResponse
import gate.PassageError
import gate.ReaderEvaluationFailed
import gate.RfidDetected
import gate.TicketInvalid
import gate.TicketInvalidHereNow
import gate.TicketPassed
import gate.TicketValid
import gate.TicketUnknown
import gate.TooLessRemainingValue
import gate.TransmissionError
import gate.UnknownResponse
import gate.WrongLocation
import gate.WrongTime

/**
 * The response that handleGateEvent acts on for a record decoded from a gate frame, or null for a
 * record that only tells the gate's state (Ping, Connected, NotConnected, Alert, Info,
 * BatchLinkCycled, BatchUploadDone).
 *
 * - TicketPending ('e' 1): the gate holds the ticket and checks it, so it acknowledges it.
 * - AccessGranted ('l' 0): the ticket is valid.
 * - AccessDenied: 'l' 1 carries the reason of the refusal, numbered in the order of the
 *   TICKET_CHECK_ERROR errors; 'e' 3 and any other reason give a plain TicketInvalid.
 * - ChallengeRequired ('l' 2): the reader's evaluation of the phone, at the RSSI it carries, did
 *   not pass; the reader waits for another answer to its challenge (the HyLo-3 ticket).
 * - EntrySessionHandover: the entry hands the passage on, the phone passes this antenna.
 * - ExitSessionHandover: the exit took the passage over, the gate access is completed.
 * - BoomUnreachable, HuError: the gate cannot complete the passage.
 * - PartnerNotConnected, PartnerVersionError: the reader cannot pass the ticket on.
 * - RfidError: a card was detected. UnrecognizedRecord and ErrorEvent: unknown responses.
 */
internal fun gateResponseOf(record: GateResponse, gattId: String): GateResponse? = when (record) {
    TicketPending -> AckReceived()
    is AccessGranted -> TicketValid()
    is AccessDenied -> when (record.value) {
        1 -> AreaFull
        2 -> WrongLocation()
        3 -> WrongTime
        4 -> Blocked
        5 -> DoubleUsage
        6 -> Expired
        7 -> TooLessRemainingValue
        8 -> TicketUnknown
        9 -> TicketInvalidHereNow
        else -> TicketInvalid()
    }
    is ChallengeRequired -> ReaderEvaluationFailed(record.value)
    EntrySessionHandover -> TicketPassed(gattId)
    ExitSessionHandover -> GateAccessCompleted
    BoomUnreachable, HuError -> PassageError()
    PartnerNotConnected, PartnerVersionError -> TransmissionError()
    RfidError -> RfidDetected()
    is UnrecognizedRecord -> UnknownResponse(record.data)
    is ErrorEvent -> UnknownResponse(record.data)
    else -> null
}
