/*
 * Maps play-mode strings to three modes, with "one" and "shuffle" also accepted as aliases for
 * SINGLE and RANDOM.
 */
package com.tortator.xiaobu

enum class NativePlayMode(val value: String) {
    SINGLE("single"),
    RANDOM("random"),
    LOOP("loop");

    companion object {
        // Unknown or missing values fall back to LOOP.
        fun from(value: String?): NativePlayMode {
            // Matching is case-insensitive, so "Shuffle" gives RANDOM, and a null value goes
            // straight to the else branch.
            return when (value?.lowercase()) {
                SINGLE.value, "one" -> SINGLE
                RANDOM.value, "shuffle" -> RANDOM
                LOOP.value -> LOOP
                else -> LOOP
            }
        }
    }
}
