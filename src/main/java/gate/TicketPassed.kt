/*
 * A GateResponse that carries only a gattId string.
 */
package gate

data class TicketPassed(val gattId: String) :
    GateResponse()
