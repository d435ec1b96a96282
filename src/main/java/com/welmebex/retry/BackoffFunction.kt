/*
 * Signature for rules computing the next retry wait from three durations.
 */
package com.welmebex.retry

import kotlin.time.Duration

typealias BackoffFunction = (startRetryDelay: Duration, maxRetryDelay: Duration, waitTime: Duration) -> Duration
