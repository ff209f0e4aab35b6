/*
 * Stand-in for the Media3 session library (see the README), under the names NativeAudioService
 * imports: the session service base (z2_2), the session (z1_2) and its callback (t1_2), the
 * controller (b0_2) with its connection future (c0_2), and a notification provider (n_2) that
 * posts a real notification through NotificationManager. A media-button intent started on the
 * service reaches the session callback's onMediaButtonEvent.
 */
package r3

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import com.google.common.util.concurrent.AbstractFuture
import com.google.common.util.concurrent.ListenableFuture
import g1.MediaItem
import g1.Player
import g1.g1_2
import g1.t_2
import java.util.function.Function
import l1.k_2

class SessionToken(val sessionId: String)

/** The session's inner part: its id (i), token (j), player and callback; r releases it. */
class SessionImpl(
    private val session: z1_2,
    val i: String,
    val player: Player,
    val callback: t1_2,
    val sessionActivity: PendingIntent?,
) {
    val j = SessionToken(i)
    var released = false
        private set

    fun r() {
        released = true
    }

    fun dispatchMediaButton(controller: x1_2, intent: Intent): Boolean =
        !released && callback.onMediaButtonEvent(session, controller, intent)
}

class z1_2(
    context: Context,
    id: String,
    player: Player,
    sessionActivity: PendingIntent?,
    customLayout: List<Any>,
    callback: t1_2,
    tokenExtras: Bundle,
    sessionExtras: Bundle,
    bitmapLoader: k_2,
    playIfSuppressed: Boolean,
    periodicPositionUpdates: Boolean,
) {
    val a = SessionImpl(this, id, player, callback, sessionActivity)

    init {
        synchronized(b) { c[id] = this }
    }

    companion object {
        /** Guards c, the sessions by id. */
        val b = Any()
        val c = HashMap<String, z1_2>()
    }
}

/** Who sent a command: a.a.a_3 is the package name. */
class x1_2(packageName: String) {
    val a = RemoteUser(RemoteUser.Info(packageName))

    class RemoteUser(val a: Info) {
        class Info(val a_3: String)
    }
}

interface t1_2 {
    fun onConnect(session: z1_2, controller: x1_2): v1_2

    fun onAddMediaItems(session: z1_2, controller: x1_2, mediaItems: List<MediaItem>): ListenableFuture<List<MediaItem>>

    fun onMediaButtonEvent(session: z1_2, controllerInfo: x1_2, mediaButtonIntent: Intent): Boolean

    fun onSetMediaItems(mediaSession: z1_2, browser: x1_2, mediaItems: List<MediaItem>, startIndex: Int, startPositionMs: Long): ListenableFuture<s1_2>

    fun onCustomCommand(session: z1_2, controller: x1_2, customCommand: i4_2, args: Bundle): ListenableFuture<n4_2>

    fun onSetRating(session: z1_2, controller: x1_2, rating: g1_2): ListenableFuture<n4_2>

    fun onSetRating(session: z1_2, controller: x1_2, mediaId: String, rating: g1_2): ListenableFuture<n4_2>

    fun onPlaybackResumption(mediaSession: z1_2, controller: x1_2): ListenableFuture<s1_2>
}

/** The answer to a connecting controller: the commands it may send. */
class v1_2(val sessionCommands: Any?, val playerCommands: Any?, a: Any?, b: Any?, c: Any?) {
    companion object {
        val f: Set<Int> = emptySet()
        val g: Set<Int> = emptySet()
    }
}

/** A custom command's name. */
class i4_2(val action: String)

/** A command's result code. */
class n4_2(val resultCode: Int)

/** The media items to set, with the start index and position. */
data class s1_2(val startIndex: Int, val startPositionMs: Long, val mediaItems: List<MediaItem>? = null) : Function<List<MediaItem>, s1_2> {
    override fun apply(items: List<MediaItem>): s1_2 = copy(mediaItems = items)
}

object r1_2 {
    fun a(pendingIntent: PendingIntent): Boolean = pendingIntent.isActivity
}

/** A controller's listener; the service's own controller listens to nothing. */
open class y_2

/** The future that completes with a connected controller. */
class c0_2(val looper: Looper) : AbstractFuture<b0_2>() {
    public override fun set(value: b0_2) = super.set(value)

    public override fun setException(throwable: Throwable) = super.setException(throwable)
}

class b0_2(
    private val context: Context,
    private val token: SessionToken,
    connectionHints: Bundle,
    listener: y_2,
    looper: Looper,
    private val future: c0_2,
) {
    var session: z1_2? = null
        private set

    /** Connects to the session that holds the token, and completes the future. */
    fun connect() {
        val found = synchronized(z1_2.b) { z1_2.c[token.sessionId] }
        if (found == null || found.a.released) {
            future.setException(IllegalStateException("no session " + token.sessionId))
            return
        }
        found.a.callback.onConnect(found, x1_2(context.packageName))
        session = found
        future.set(this)
    }

    fun release() {
        session = null
    }

    companion object {
        /** Releases the controller once the future is done. */
        fun c(future: ListenableFuture<b0_2>) = future.addListener({ runCatching { future.get().release() } }, Runnable::run)
    }
}

/** Connects the controller to its future; kind 0 is the only kind. */
class x_2(private val future: c0_2, private val controller: b0_2, kind: Int) : Runnable {
    override fun run() = controller.connect()
}

/** Posts the playback notification: the current item's title, playing or paused, the small icon g. */
class n_2(private val context: Context, private val ids: t_2, private val channelId: String, private val channelNameResourceId: Int) {
    var g = 0
    private val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    fun post(session: z1_2) {
        if (manager.getNotificationChannel(channelId) == null) {
            val name = context.getString(channelNameResourceId)
            manager.createNotificationChannel(NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_LOW))
        }
        val player = session.a.player
        val notification = Notification.Builder(context, channelId)
            .setSmallIcon(g)
            .setContentTitle(player.currentMediaItem?.mediaMetadata?.title)
            .setContentText(if (player.isPlaying) "Playing" else "Paused")
            .setOngoing(player.isPlaying)
            .setContentIntent(session.a.sessionActivity)
            .build()
        manager.notify(ids.a, notification)
    }

    fun cancel() = manager.cancel(ids.a)
}

abstract class z2_2 : Service() {
    private val sessions = ArrayList<z1_2>()
    private var notificationProvider: n_2? = null

    abstract fun onGetSession(controllerInfo: x1_2): z1_2?

    fun addSession(session: z1_2) {
        if (session !in sessions) sessions.add(session)
    }

    fun removeSession(session: z1_2) {
        sessions.remove(session)
    }

    fun setMediaNotificationProvider(provider: n_2) {
        notificationProvider = provider
    }

    open fun onUpdateNotification(session: z1_2) {
        notificationProvider?.post(session)
    }

    fun pauseAllPlayersAndStopSelf() {
        sessions.forEach { it.a.player.pause() }
        stopSelf()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == Intent.ACTION_MEDIA_BUTTON) {
            val controller = x1_2(packageName)
            onGetSession(controller)?.a?.dispatchMediaButton(controller, intent)
        }
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        notificationProvider?.cancel()
        super.onDestroy()
    }
}
