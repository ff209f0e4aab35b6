/*
 * Stand-in for Media3's util helpers (not served here), under the name the session service calls:
 * the current looper, posting to a handler and mapping a future's value.
 */
package j1

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutionException
import java.util.function.Function
import t5.SettableFuture
import t5.w_2

object z_2 {
    fun v(): Looper = Looper.myLooper() ?: Looper.getMainLooper()

    /** Runs the runnable now on the handler's own thread, else posts it there. */
    fun T(handler: Handler, runnable: Runnable) {
        if (handler.looper == Looper.myLooper()) runnable.run() else handler.post(runnable)
    }

    fun e0(future: w_2, function: Function<Any?, Any?>): w_2 {
        val mapped = SettableFuture()
        future.d({
            try {
                mapped.set(function.apply(future.get()))
            } catch (e: ExecutionException) {
                mapped.setException(e.cause ?: e)
            }
        }, Runnable::run)
        return mapped
    }
}
