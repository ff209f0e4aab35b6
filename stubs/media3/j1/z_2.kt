/*
 * Stand-in for Media3's util helpers (see the README), under the name the session service calls:
 * the current looper, posting to a handler and mapping a future's value.
 */
package j1

import android.os.Handler
import android.os.Looper
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import java.util.function.Function

object z_2 {
    fun v(): Looper = Looper.myLooper() ?: Looper.getMainLooper()

    /** Runs the runnable now on the handler's own thread, else posts it there. */
    fun T(handler: Handler, runnable: Runnable) {
        if (handler.looper == Looper.myLooper()) runnable.run() else handler.post(runnable)
    }

    fun <T, R> e0(future: ListenableFuture<T>, function: Function<T, R>): ListenableFuture<R> =
        Futures.transform(future, function::apply, MoreExecutors.directExecutor())
}
