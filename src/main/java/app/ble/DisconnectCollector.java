/*
 * Watches a stream of GATT connection states. When a disconnect arrives, it passes the gate
 * antenna built from the stored address, ticket id and session id back to
 * ChallengeService.handleConnection. Each value arrives through emit, and only the disconnected
 * state triggers work. A null value or any other state finishes at once with Unit.
 */
package app.ble;

import gate.GateAntennaId;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.flow.FlowCollector;

import no.nordicsemi.android.kotlin.ble.core.data.GattConnectionState;
import no.nordicsemi.android.kotlin.ble.core.data.GattConnectionStateWithStatus;

public final class DisconnectCollector implements FlowCollector {
   @Override
   public Object emit(Object value, Continuation continuation) {
      GattConnectionStateWithStatus status = (GattConnectionStateWithStatus) value;
      GattConnectionState state = status != null ? status.getState() : null;
      if (state != null) {
         switch (state) {
            case STATE_DISCONNECTED:
               Object result = ChallengeService.handleConnection(this.manager, new GateAntennaId(this.address, this.ticketId, this.sessionId), null, continuation);
               // If handleConnection suspends, the COROUTINE_SUSPENDED marker must be returned
               // unchanged so the collecting coroutine suspends and is resumed later; a finished
               // result is replaced by Unit.
               return result == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? result : Unit.INSTANCE;
         }
      }

      return Unit.INSTANCE;
   }

   public DisconnectCollector(ChallengeService manager, String address, String ticketId, String sessionId) {
      this.manager = manager;
      this.address = address;
      this.ticketId = ticketId;
      this.sessionId = sessionId;
   }

    public final ChallengeService manager;
    public final String address;
    public final String ticketId;
    public final String sessionId;
}
