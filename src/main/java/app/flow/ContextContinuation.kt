/*
 * Wraps a continuation so that code resumed through it sees a substituted coroutine context, while
 * each result still reaches the original continuation unchanged.
 */
package app.flow

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.jvm.internal.CoroutineStackFrame

/**
 * Continuation that reports the given [context] and forwards every resumption to [delegate].
 */
internal class ContextContinuation(
    private val delegate: Continuation<Any?>,
    override val context: CoroutineContext
) : Continuation<Any?>, CoroutineStackFrame {
    /**
     * Stack walking continues into the delegate only when it is itself a frame; otherwise the
     * chain ends here.
     */
    override val callerFrame: CoroutineStackFrame?
        get() = delegate as? CoroutineStackFrame

    override fun resumeWith(result: Result<Any?>) {
        delegate.resumeWith(result)
    }

    override fun getStackTraceElement(): StackTraceElement? = null
}
