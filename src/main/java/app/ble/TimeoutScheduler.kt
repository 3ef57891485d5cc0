/*
 * Keeps per-id timeouts on one shared scheduled executor: scheduleTimeout runs a callback after a
 * delay, awaitTimeout suspends a coroutine until it is released or times out, and cancelTimeout
 * stops the pending future and resumes any waiter. One lock guards both maps, so replacing an id's
 * timeout happens as one step. Scheduling or awaiting again for an id first cancels what was
 * pending for it.
 */
package app.ble

import app.util.FilterFactory
import java.util.Collections
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

object TimeoutScheduler {

    private val logger = FilterFactory.create("TimeoutManagerImpl")
    @JvmField
    internal val futureMap = Collections.synchronizedMap(mutableMapOf<String, ScheduledFuture<*>>())
    @JvmField
    internal val continuationMap = Collections.synchronizedMap(mutableMapOf<String, CancellableContinuation<Unit>>())
    /**
     * All ids share these 10 threads, so slow callbacks delay other ids' timeouts.
     */
    private val executor = Executors.newScheduledThreadPool(10)
    /**
     * Reentrant because awaitTimeout and scheduleTimeout call cancelTimeout while already holding
     * the lock.
     */
    private val lock = ReentrantLock()

    suspend fun awaitTimeout(id: String) {
        // Suspends until cancelTimeout(id) resumes the caller, or throws ConnectionException once
        // 500 ms have passed.
        suspendCancellableCoroutine<Unit> { continuation ->
            lock.lock()
            try {
                // An earlier waiter on the same id is resumed normally, not failed, before the new
                // continuation replaces it.
                if (continuationMap.containsKey(id)) {
                    cancelTimeout(id)
                }
                val future = executor.schedule(
                    TimeoutRunnable(this, id, continuation),
                    500L,
                    TimeUnit.MILLISECONDS
                )
                futureMap[id] = future
                continuationMap[id] = continuation
            } finally {
                lock.unlock()
            }
        }
    }

    fun scheduleTimeout(
        id: String,
        delay: Long,
        callback: () -> Unit,
    ) {
        lock.lock()
        try {
            if (futureMap.containsKey(id)) {
                cancelTimeout(id)
            }
            // Set by the task itself; if it ran before schedule returned (for example with delay
            // 0), its future is not stored, so no stale entry stays in the map.
            val run = Ref.BooleanRef()
            // Lets the task remove its own future only, not one scheduled for the id meanwhile.
            val self = Ref.ObjectRef<ScheduledFuture<*>>()

            val future = executor.schedule(
                Runnable {
                    run.element = true
                    callback()
                    this@TimeoutScheduler.futureMap.remove(id, self.element)
                },
                delay,
                TimeUnit.MILLISECONDS,
            )
            self.element = future
            if (!run.element) {
                futureMap[id] = future
            }
        } finally {
            lock.unlock()
        }
    }

    fun cancelTimeout(id: String) {
        lock.lock()
        try {
            // cancel(true) also interrupts the callback if it is already running.
            futureMap.remove(id)?.cancel(true)
            continuationMap.remove(id)?.resume(Unit)
        } finally {
            lock.unlock()
        }
    }
}
