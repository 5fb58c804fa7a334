/*
 * Extension functions that decide how a DispatchedTask resumes its delegate continuation.
 * resumeInMode either sends the task through the delegate's dispatcher, runs it on the
 * thread-local unconfined event loop, or resumes it directly. resumeWithExceptionMode turns the
 * task's state into a Result. For undispatched resumes it sets the thread context before resuming
 * and restores it afterwards.
 */
package unnamed

import kotlin.coroutines.Continuation

internal fun <T> DispatchedTask<T>.resumeInMode(mode: Int) {
    val delegate = this.delegate
    // mode 4 resumes in place without going through the dispatcher
    val undispatched = mode == 4
    // The dispatcher is used only if the delegate is a DispatchedContinuation and both modes agree
    // on cancellability. For example, mode 1 with resumeMode 2 dispatches, while mode 0 with
    // resumeMode 1 resumes directly.
    if (!undispatched && delegate is DispatchedContinuation<*> && mode.isCancellableMode() == resumeMode.isCancellableMode()) {
        val dispatcher = delegate.dispatcher
        val context = delegate.context
        if (dispatcher.needsDispatch(context)) {
            dispatcher.dispatchTask(context, this)
        } else {
            // When no dispatch is needed, the task runs on the current thread's unconfined loop.
            resumeUnconfined()
        }
    } else {
        resumeWithExceptionMode(delegate, undispatched)
    }
}

/**
 * Only modes 1 and 2 count as cancellable.
 */
internal fun Int.isCancellableMode(): Boolean = this == 1 || this == 2

internal fun Int.isReusableMode(): Boolean = this == 2

internal fun <T> DispatchedTask<T>.resumeWithExceptionMode(delegate: Continuation<T>, undispatched: Boolean) {
    val state = takeState() // NOTE: Must take state in any case
    val exception = getExceptionalResult(state)
    // A non-null exceptional result gives a failure; otherwise the successful result is cast to T.
    val result = if (exception != null) Result.failure(exception) else Result.success(getSuccessfulResult<T>(state))
    if (undispatched) {
        val dispatched = delegate as DispatchedContinuation<T>
        val continuation = dispatched.continuation
        val context = continuation.context
        // Thread context elements from countOrElement are installed before the inner continuation
        // runs.
        val oldValue = updateThreadContext(context, dispatched.countOrElement)
        // Completion is tracked only when the update returned something other than
        // NO_THREAD_ELEMENTS.
        val undispatchedCompletion = if (oldValue !== NO_THREAD_ELEMENTS) continuation.updateUndispatchedCompletion(context, oldValue) else null
        try {
            dispatched.continuation.resumeWith(result)
        } finally {
            // The old context is restored unless a tracked completion's clearThreadContext returns
            // false.
            if (undispatchedCompletion == null || undispatchedCompletion.clearThreadContext()) {
                restoreThreadContext(context, oldValue)
            }
        }
    } else {
        delegate.resumeWith(result)
    }
}

internal fun <T> DispatchedTask<T>.resumeUnconfined() {
    val eventLoop = ThreadLocalEventLoop.eventLoop
    if (eventLoop.isUnconfinedLoopActive) {
        // When unconfined loop is active it is going to resume this task
        eventLoop.dispatchUnconfined(this)
    } else {
        // Was not active -- run event loop until all unconfined tasks are executed
        eventLoop.incrementUseCount(unconfined = true)
        // The use count taken above is always given back in finally, even on failure.
        try {
            resumeWithExceptionMode(delegate, true)
            // After this task resumes, queued unconfined tasks are drained until processUnconfined
            // returns false.
            while (true) {
                if (!eventLoop.processUnconfined()) break
            }
        } catch (e: Throwable) {
            handleFatalException(e)
        } finally {
            eventLoop.decrementUseCount(unconfined = true)
        }
    }
}
