/* Stand-in for Media3's extractors factory (see the README): it keeps the seeking flags it is given. */
package l2

class DefaultExtractorsFactory {
    var constantBitrateSeeking = false
        private set
    var constantBitrateSeekingAlways = false
        private set

    fun setConstantBitrateSeekingEnabled(value: Boolean) = apply { constantBitrateSeeking = value }

    fun setConstantBitrateSeekingAlwaysEnabled(value: Boolean) = apply { constantBitrateSeekingAlways = value }
}
