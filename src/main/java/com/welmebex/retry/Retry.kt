package com.welmebex.retry

import com.devit.coroutines.throwIfCancellation
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

object Retry {

    /**
     * Default start delay before retrying
     */
    @Volatile
    var DEFAULT_START_RETRY_DELAY: Duration = 1.toDuration(DurationUnit.SECONDS)

    /**
     * Default maximum delay before retrying
     */
    @Volatile
    var DEFAULT_MAX_RETRY_DELAY: Duration = 1.toDuration(DurationUnit.SECONDS)

    /**
     * Default backoff function
     */
    @Volatile
    var DEFAULT_BACKOFF: BackoffFunction = Backoff.NONE

    /**
     * Retries the given code when exception is thrown.<br>
     * [startRetryDelay] cannot be greater than [maxRetryDelay]
     *
     * @param maxRetries the maximum number of times the code should retry
     * @param startRetryDelay the initial delay before retrying
     * @param maxRetryDelay the maximum delay before retrying
     * @param backoff the backoff function being used to defer the retries.
     * Can either [Backoff.LINEAR], [Backoff.EXPONENTIAL], [Backoff.NONE] or a custom one.
     * By default, it will be [DEFAULT_BACKOFF]
     *
     * @param block the block of code that will be retried
     */
    suspend fun <R> retryOnException(
        maxRetries: Int,
        startRetryDelay: Duration = DEFAULT_START_RETRY_DELAY,
        maxRetryDelay: Duration = DEFAULT_MAX_RETRY_DELAY,
        backoff: BackoffFunction = DEFAULT_BACKOFF,
        block: suspend CoroutineScope.(retries: Int) -> R
    ): R = retryOnException(
        startRetryDelay = startRetryDelay,
        maxRetryDelay = maxRetryDelay,
        backoff = backoff,
        predicate = { _, retries -> retries < maxRetries },
        block = block
    )

    /**
     * Retries the given code when exception is thrown.<br>
     * [startRetryDelay] cannot be greater than [maxRetryDelay]
     *
     * @param startRetryDelay the initial delay before retrying
     * @param maxRetryDelay the maximum delay before retrying
     * @param backoff the backoff function being used to defer the retries.
     * Can either [Backoff.LINEAR], [Backoff.EXPONENTIAL], [Backoff.NONE] or a custom one.
     *
     * By default, it will be [DEFAULT_BACKOFF]
     * @param predicate the predicate function invoked on each thrown exception to verify that
     * we should retry again with the latest exception thrown
     *
     * @param block the block of code that will be retried
     */
    suspend fun <R> retryOnException(
        startRetryDelay: Duration = DEFAULT_START_RETRY_DELAY,
        maxRetryDelay: Duration = DEFAULT_MAX_RETRY_DELAY,
        backoff: BackoffFunction = DEFAULT_BACKOFF,
        predicate: (Throwable, Int) -> Boolean,
        block: suspend CoroutineScope.(retries: Int) -> R
    ): R {
        // The first retry waits startRetryDelay unchanged, so this keeps that wait within the cap.
        require (startRetryDelay <= maxRetryDelay) {
            "startRetryDelay must be less than or equal to maxRetryDelay"
        }

        // Starts at -1 so the first attempt sees retries = 0.
        var retries = -1
        var waitTime = startRetryDelay

        while (true) {
            // Stops before each attempt, including the first, once the coroutine is no longer
            // active.
            if (!currentCoroutineContext().isActive) {
                throw CancellationException("The coroutine context is no longer active for 'retryOnException'")
            }

            retries++

            try {
                // coroutineScope waits for coroutines launched inside block, so their failures are
                // caught here and retried too.
                return coroutineScope { block(retries) }
            } catch (e: Throwable) {
              // Cancellation is rethrown, never retried.
              e.throwIfCancellation()
              // retries is the index of the failed attempt, so the maxRetries overload allows
              // maxRetries + 1 attempts, and 0 means a single attempt.
              if (!predicate(e, retries)) {
                  println("Retry is not going to retry - $retries retries")
                  throw e
              } else {
                  // The first retry waits startRetryDelay, and backoff applies only from the
                  // second retry on.
                  if (retries > 0) {
                      waitTime = backoff(startRetryDelay, maxRetryDelay, waitTime)
                  }

                  println("Retrying $retries with $waitTime delay.")
                  delay(waitTime)
              }
            }
        }
    }
}
