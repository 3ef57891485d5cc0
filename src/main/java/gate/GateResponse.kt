package gate

/**
 * A response of a gate reader. GattResponse carries it together with the ids of the antenna that
 * sent it. Not sealed: the status records of package app.gate are responses too.
 */
abstract class GateResponse

class AckReceived : GateResponse()

class PassageError : GateResponse()

class TicketValid : GateResponse()

class TicketInvalid : GateResponse()

class TransmissionError : GateResponse()

class RfidDetected : GateResponse()

class GateInUse : GateResponse()

class WrongLocation : GateResponse()

/**
 * A response the app does not know; response holds it as text.
 */
data class UnknownResponse(val response: String?) : GateResponse()

data class ReaderEvaluationPassed(val rssi: Int?) : GateResponse()

data class ReaderEvaluationFailed(val rssi: Int?) : GateResponse()

data class ForceDisconnect(val rssi: Int?) : GateResponse()

object TicketUnknown : GateResponse()

object GateAccessCompleted : GateResponse()

object TicketInvalidHereNow : GateResponse()

object AreaFull : GateResponse()

object Expired : GateResponse()

object DoubleUsage : GateResponse()

object WrongTime : GateResponse()

object Blocked : GateResponse()

object TooLessRemainingValue : GateResponse()

/**
 * Records of an 'l' frame: value is byte 7 of the frame, null if the frame is shorter.
 */
data class AccessGranted(val value: Int?) : GateResponse()

data class AccessDenied(val value: Int?) : GateResponse()

data class ChallengeRequired(val value: Int?) : GateResponse()

/**
 * A frame that could not be decoded, as hex.
 */
data class ErrorEvent(val data: String) : GateResponse()
