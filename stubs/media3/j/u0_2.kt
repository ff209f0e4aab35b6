/* Stand-in for a futures helper of Media3's session (not served here): a gives a future that already holds its value. */
package j

import t5.SettableFuture
import t5.w_2

object u0_2 {
    fun a(value: Any?): w_2 = SettableFuture().apply { set(value) }
}
