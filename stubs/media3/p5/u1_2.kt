/* Stand-in for Media3's immutable list holder (not served here): s is the empty list of custom buttons. */
package p5

object u1_2 {
    val s: List<Any> = emptyList()
}
