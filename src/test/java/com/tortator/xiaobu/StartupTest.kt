/*
 * Checks that MainActivity registers all three channels. For a given id, init on the download and
 * upload channels answers success, the audio channel's initialize answers ok, and getState gets a
 * real answer instead of the notImplemented reply of a channel with no handler.
 */
package com.tortator.xiaobu

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartupTest {
    @Test
    fun mainActivityJoinsTheThreeChannels() {
        val dart = DartSide()
        assertEquals(mapOf("code" to 0, "message" to "success"), dart.call("com.aliyun.download", "init", mapOf("id" to "d")).value)
        assertEquals(mapOf("code" to 0, "message" to "success"), dart.call("com.aliyun.upload", "init", mapOf("id" to "u")).value)
        assertEquals(mapOf("code" to 0, "message" to "ok"), dart.call("com.huiban.native.audio", "initialize").value)
        assertNotEquals("notImplemented", dart.call("com.huiban.native.audio", "getState").errorCode)
    }
}
