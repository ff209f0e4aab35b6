/* Stand-in for a futures helper of Media3's session (not served here): Q gives a future that already holds its value. */
package g6

import t5.SettableFuture
import t5.w_2

object g_2 {
    fun Q(value: Any?): w_2 = SettableFuture().apply { set(value) }
}
