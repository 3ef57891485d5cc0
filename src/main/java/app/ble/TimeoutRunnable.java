/*
 * Runs when a TimeoutScheduler timeout fires. It drops the key's pending continuation and future
 * from the scheduler's maps, then resumes the waiting coroutine with a ConnectionException naming
 * the key.
 */
package app.ble;

import kotlin.ResultKt;

import kotlinx.coroutines.CancellableContinuation;

public final class TimeoutRunnable implements Runnable {
   public TimeoutRunnable(TimeoutScheduler owner, String key, CancellableContinuation continuation) {
      this.owner = owner;
      this.key = key;
      this.continuation = continuation;
   }

   @Override
   public void run() {
      // Entries are removed before resuming, so later lookups by this key no longer find the
      // continuation.
      this.owner.continuationMap.remove(this.key);
      this.owner.futureMap.remove(this.key);
      ConnectionException exception = new ConnectionException("Timeout " + this.key + " expired");
      this.continuation.resumeWith(ResultKt.createFailure(exception));
   }

   public final TimeoutScheduler owner;
   public final String key;
   public final CancellableContinuation continuation;
}
