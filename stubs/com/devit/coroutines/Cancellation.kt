// Stand-in for the outside helper com.devit.coroutines.throwIfCancellation, which no registry serves:
// only the member that Retry.kt calls.
package com.devit.coroutines

import kotlin.coroutines.cancellation.CancellationException

/** Throws this when it is a coroutine cancellation, so that it is never retried; returns otherwise. */
fun Throwable.throwIfCancellation() {
    if (this is CancellationException) throw this
}
