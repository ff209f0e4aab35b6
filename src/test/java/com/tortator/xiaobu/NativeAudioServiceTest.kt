/*
 * Tests NativeAudioService together with the audio channel. A play call asks Android to start the
 * service, and Robolectric records that intent. startPlaying builds the service from the recorded
 * intent, so every test needs it to run first. The tests then check the notification text, media
 * keys sent both through onStartCommand and through the session callback, and onTaskRemoved. The
 * player state is read through NativeAudioEngine's static methods.
 */
package com.tortator.xiaobu

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import r3.x1_2

@RunWith(RobolectricTestRunner::class)
class NativeAudioServiceTest {
    private val channel = "com.huiban.native.audio"
    private val folder: File = Files.createTempDirectory("songs").toFile()
    private val dart = DartSide()
    /**
     * Set only in startPlaying. stop() checks this before it destroys the service.
     */
    private lateinit var controller: ServiceController<NativeAudioService>

    /** Sets a queue of two songs and plays it, then starts the service that play asked for. */
    private fun startPlaying(): NativeAudioService {
        val list = listOf("a", "b").joinToString(",", "[", "]") { id ->
            val path = File(folder, id).apply { writeBytes(ByteArray(60_000)) }.path
            """{"id":"$id","title":"Title $id","urls":["$path"]}"""
        }
        // Loop mode lets next and previous wrap around the two songs.
        dart.call(channel, "setPlayMode", mapOf("mode" to "loop"))
        dart.call(channel, "setQueue", mapOf("list" to list, "autoPlay" to false))
        dart.call(channel, "play")
        // Takes the intent that the play call started. If no service was started this is null, and
        // the !! fails the test.
        val started = shadowOf(dart.activity.application).nextStartedService
        assertEquals(NativeAudioService::class.java.name, started.component!!.className)
        // Creates the service and runs onStartCommand with flags 0 and start id 1.
        controller = Robolectric.buildService(NativeAudioService::class.java, started).create().startCommand(0, 1)
        assertTrue(dart.runUntil { NativeAudioEngine.isPlaying() })
        return controller.get()
    }

    private fun notificationText(): List<String?> {
        val manager = dart.activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // single() fails unless exactly one notification is shown.
        val notification = shadowOf(manager).allNotifications.single()
        return listOf(notification.extras.getString("android.title"), notification.extras.getString("android.text"))
    }

    /**
     * A key press defaults to ACTION_DOWN.
     */
    private fun keyIntent(keyCode: Int, action: Int = KeyEvent.ACTION_DOWN) =
        Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(action, keyCode))

    /** What the session's callback answers for a media-button intent: whether it was handled. */
    private fun handled(service: NativeAudioService, intent: Intent): Boolean {
        val session = service.onGetSession(x1_2(service.packageName))!!
        return session.a.callback.onMediaButtonEvent(session, x1_2(service.packageName), intent)
    }

    private fun key(service: NativeAudioService, keyCode: Int, action: Int = KeyEvent.ACTION_DOWN) =
        handled(service, keyIntent(keyCode, action))

    @After
    fun stop() {
        // A test that never reached startPlaying has no service to destroy.
        if (::controller.isInitialized) controller.destroy()
        folder.deleteRecursively()
    }

    @Test
    fun playStartsTheServiceWhoseNotificationFollowsPlayAndPause() {
        val service = startPlaying()
        assertEquals(listOf("Title a", "Playing"), notificationText())
        // PLAY_PAUSE, sent as a start command with start id 2, pauses. The looper then gets 200 ms
        // so the notification can change.
        service.onStartCommand(keyIntent(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE), 0, 2)
        dart.runUntil(200) { false }
        assertEquals(listOf("Title a", "Paused"), notificationText())
        service.onStartCommand(keyIntent(KeyEvent.KEYCODE_MEDIA_NEXT), 0, 3)
        // This is checked without running the looper, so the test expects onStartCommand to move
        // to the next song at once.
        assertEquals(1, NativeAudioEngine.stateSnapshot().songIndex)
    }

    @Test
    fun mediaKeyBranches() {
        val service = startPlaying()
        // A key-up NEXT counts as handled but leaves the song where it was.
        assertTrue(key(service, KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.ACTION_UP))
        assertEquals(0, NativeAudioEngine.stateSnapshot().songIndex)
        // Volume keys are not handled.
        assertFalse(key(service, KeyEvent.KEYCODE_VOLUME_UP))
        // The headset hook toggles playback, which pauses it here.
        assertTrue(key(service, KeyEvent.KEYCODE_HEADSETHOOK))
        assertFalse(NativeAudioEngine.isPlaying())
        // PREVIOUS from song 0 wraps to song 1 in loop mode.
        assertTrue(key(service, KeyEvent.KEYCODE_MEDIA_PREVIOUS))
        assertEquals(1, NativeAudioEngine.stateSnapshot().songIndex)
        // A media-button intent with no key event is not handled.
        assertFalse(handled(service, Intent(Intent.ACTION_MEDIA_BUTTON)))
    }

    @Test
    fun taskRemovalStopsTheServiceOnlyWhenNotPlaying() {
        val service = startPlaying()
        // While playing, removing the task leaves the service running. Once paused, the service
        // stops itself.
        service.onTaskRemoved(null)
        assertFalse(shadowOf(service).isStoppedBySelf)
        dart.call(channel, "pause")
        service.onTaskRemoved(null)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
