/*
 * Tests the retry helper: how many attempts it makes, what it returns or rethrows, how a predicate
 * gates each retry, the waits each backoff produces, the shared defaults, argument checks and
 * cancellation. The clock is runTest's virtual time, so waits pass instantly and are measured in
 * whole seconds. The helper waits hands a block that always fails to the call under test and turns
 * its attempt timestamps into gaps. The test that changes the mutable defaults restores them in
 * finally, so other tests see the originals.
 */
package com.welmebex.retry

import kotlin.coroutines.cancellation.CancellationException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.runTest

@OptIn(ExperimentalCoroutinesApi::class)
class RetryTest {

    // Seconds between the attempts of a call whose block always fails.
    private suspend fun TestScope.waits(call: suspend (suspend CoroutineScope.(Int) -> Unit) -> Unit): List<Long> {
        val times = mutableListOf<Long>()
        assertFailsWith<IllegalStateException> { call { times += currentTime; error("fail") } }
        // Timestamps are in virtual milliseconds, so attempts at 0, 1000 and 3000 give gaps [1,
        // 2].
        return times.zipWithNext { a, b -> (b - a) / 1000 }
    }

    @Test
    fun maxRetriesReturnsFirstSuccessOrRethrowsLastFailure() = runTest {
        val seen = mutableListOf<Int>()
        // Attempts are numbered from 0, so three retries allow attempts 0 to 3; attempt 2 succeeds
        // and stops the loop.
        assertEquals("ok", Retry.retryOnException(3) { r -> seen += r; if (r < 2) error("fail $r"); "ok" })
        assertEquals(listOf(0, 1, 2), seen)

        seen.clear()
        // Two retries mean three attempts, and only the last failure ("fail 2") is rethrown.
        val e = assertFailsWith<IllegalStateException> { Retry.retryOnException(2) { r -> seen += r; error("fail $r") } }
        assertEquals("fail 2", e.message)
        assertEquals(listOf(0, 1, 2), seen)

        seen.clear()
        // Zero retries still run the block once.
        assertFailsWith<IllegalStateException> { Retry.retryOnException(0) { r -> seen += r; error("fail") } }
        assertEquals(listOf(0), seen)
    }

    @Test
    fun predicateDecidesEachRetry() = runTest {
        val asked = mutableListOf<String>()
        assertFailsWith<IllegalArgumentException> {
            Retry.retryOnException(predicate = { e, r -> asked += "${e.message} $r"; e is IllegalStateException }) { r ->
                if (r < 2) error("state") else throw IllegalArgumentException("argument")
            }
        }
        // The predicate is asked after every failure, including the one it rejects; that rejection
        // ends the loop and its exception is rethrown.
        assertEquals(listOf("state 0", "state 1", "argument 2"), asked)
    }

    @Test
    fun firstRetryWaitsStartDelayThenBackoffUpToTheCap() = runTest {
        // Six retries give seven attempts, hence six gaps.
        suspend fun backoff(b: BackoffFunction) = waits { Retry.retryOnException(6, 1.seconds, 5.seconds, b, it) }
        assertEquals(listOf(1L, 1, 1, 1, 1, 1), backoff(Backoff.NONE))
        assertEquals(listOf(1L, 2, 3, 4, 5, 5), backoff(Backoff.LINEAR))
        assertEquals(listOf(1L, 2, 4, 5, 5, 5), backoff(Backoff.EXPONENTIAL))
        // Traced: 1, then 1+1+1=3, then 3+1+1=5, and every later wait is capped at 5.
        assertEquals(listOf(1L, 3, 5, 5, 5, 5), backoff { s, m, w -> (w + s + s).coerceAtMost(m) })
    }

    @Test
    fun defaultsAreUsedWhenACallLeavesThemOut() = runTest {
        val start = Retry.DEFAULT_START_RETRY_DELAY
        val max = Retry.DEFAULT_MAX_RETRY_DELAY
        val backoff = Retry.DEFAULT_BACKOFF
        try {
            Retry.DEFAULT_START_RETRY_DELAY = 2.seconds
            Retry.DEFAULT_MAX_RETRY_DELAY = 5.seconds
            Retry.DEFAULT_BACKOFF = Backoff.EXPONENTIAL
            // Three retries give three gaps: 2, then doubled to 4, then 8 capped at 5.
            assertEquals(listOf(2L, 4, 5), waits { Retry.retryOnException(3, block = it) })
        } finally {
            Retry.DEFAULT_START_RETRY_DELAY = start
            Retry.DEFAULT_MAX_RETRY_DELAY = max
            Retry.DEFAULT_BACKOFF = backoff
        }
    }

    @Test
    fun startDelayAboveMaxDelayIsRefusedBeforeAnyAttempt() = runTest {
        var attempts = 0
        // The check fails before the block runs.
        assertFailsWith<IllegalArgumentException> { Retry.retryOnException(3, 2.seconds, 1.seconds) { attempts++ } }
        assertEquals(0, attempts)
    }

    @Test
    fun cancellationIsNeverRetried() = runTest {
        var attempts = 0
        // A CancellationException from the block propagates after one attempt.
        assertFailsWith<CancellationException> { Retry.retryOnException(3) { attempts++; throw CancellationException() } }
        assertEquals(1, attempts)

        // Cancelled while waiting.
        val waiting = launch { Retry.retryOnException(3) { attempts++; error("fail") } }
        // The test expects the cancel to land during the wait, so only one more attempt is
        // counted.
        advanceTimeBy(500)
        waiting.cancelAndJoin()
        assertEquals(2, attempts)

        // Cancelled by the block itself, with no wait to notice it.
        val cancelled = launch {
            val caller = coroutineContext.job
            // Zero delays give no suspending wait, yet the retry must still stop once the caller's
            // job is cancelled.
            Retry.retryOnException(3, Duration.ZERO, Duration.ZERO) {
                attempts++
                caller.cancel()
                error("fail")
            }
        }
        cancelled.join()
        assertEquals(3, attempts)
    }

    @Test
    fun failureOfACoroutineLaunchedInTheBlockIsRetried() = runTest {
        // The block's children fail attempts 0 and 1; that failure counts as the attempt's own, so
        // attempt 2 returns 2.
        assertEquals(2, Retry.retryOnException(3) { r -> launch { if (r < 2) error("child $r") }; r })
    }
}
