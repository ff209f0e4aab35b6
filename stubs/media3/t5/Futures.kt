/*
 * Stand-in for the listenable futures that the Media3 session calls hand back (not served here):
 * w_2 is the future, s_2 one that has failed, SettableFuture one that completes later.
 */
package t5

import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor

interface w_2 {
    /** Waits for the value; a failure is thrown as ExecutionException. */
    fun get(): Any?

    /** Runs the listener on the executor once the future is done. */
    fun d(listener: Runnable, executor: Executor)
}

open class SettableFuture : w_2 {
    private val lock = Object()
    private var done = false
    private var value: Any? = null
    private var error: Throwable? = null
    private val listeners = ArrayList<Pair<Runnable, Executor>>()

    fun set(result: Any?) = complete(result, null)

    fun setException(cause: Throwable) = complete(null, cause)

    private fun complete(result: Any?, cause: Throwable?) {
        val waiting = synchronized(lock) {
            if (done) return
            done = true
            value = result
            error = cause
            lock.notifyAll()
            listeners.toList().also { listeners.clear() }
        }
        waiting.forEach { (listener, executor) -> executor.execute(listener) }
    }

    override fun get(): Any? = synchronized(lock) {
        while (!done) lock.wait()
        error?.let { throw ExecutionException(it) }
        value
    }

    override fun d(listener: Runnable, executor: Executor) {
        synchronized(lock) {
            if (!done) {
                listeners.add(listener to executor)
                return
            }
        }
        executor.execute(listener)
    }
}

class s_2(cause: Throwable) : SettableFuture() {
    init {
        setException(cause)
    }
}
