/*
 * Ready-made delay rules, each mapping start delay, max delay and current wait to the next wait.
 */
package com.welmebex.retry

import kotlin.time.Duration

object Backoff {

    /**
     * Returns the start delay unchanged on every call.
     */
    val NONE: (Duration, Duration, Duration) -> Duration = { startRetryDelay: Duration,
                                                             maxRetryDelay: Duration,
                                                             waitTime: Duration,
        ->
        startRetryDelay
    }

    /**
     * Grows by the start delay per call, capped at max: start 1s, max 3s, wait 1s gives 2s, then
     * 3s.
     */
    val LINEAR: (Duration, Duration, Duration) -> Duration = { startRetryDelay: Duration,
                                                               maxRetryDelay: Duration,
                                                               waitTime: Duration,
        ->
        (waitTime + startRetryDelay).coerceAtMost(maxRetryDelay)
    }

    /**
     * Doubles the wait, capped at max, and ignores the start delay.
     */
    val EXPONENTIAL: (Duration, Duration, Duration) -> Duration = { startRetryDelay: Duration,
                                                                    maxRetryDelay: Duration,
                                                                    waitTime: Duration,
        ->
        (waitTime * 2).coerceAtMost(maxRetryDelay)
    }
}
