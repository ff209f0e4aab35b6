/*
 * Hosts a media session around the engine's shared forwarding player, keeps a playback
 * notification up to date, and turns hardware media keys into direct engine calls. onCreate builds
 * the session with the callback object, installs the notification provider, registers the session,
 * then starts an internal controller whose completion runs on the main thread and refreshes the
 * notification. The player listener also refreshes the notification whenever the play state or
 * processing state changes. The session, controller future and controller are shared by onCreate,
 * that async callback and onDestroy, which clears them and releases the engine.
 */
package com.tortator.xiaobu

import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.util.Log
import android.view.KeyEvent

import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

import g1.MediaItem
import g1.Player
import g1.g1_2
import g1.o_2
import g1.t_2

import j1.z_2

import java.util.concurrent.Executor

import l1.k_2

import r3.b0_2
import r3.c0_2
import r3.i4_2
import r3.n4_2
import r3.n_2
import r3.r1_2
import r3.s1_2
import r3.t1_2
import r3.v1_2
import r3.x1_2
import r3.x_2
import r3.y_2
import r3.z1_2
import r3.z2_2

/**
 * 媒体会话服务：承载 ExoPlayer 转发播放器、MediaSession 与系统通知。
 */
class NativeAudioService : z2_2() {
    /**
     * Null before onCreate and after onDestroy; every reader goes through ?.let, so listener or
     * controller callbacks that arrive after teardown do nothing.
     */
    private var session: z1_2? = null
    /**
     * Used as the executor for the controller future, so its completion code always runs on the
     * main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /** 内部 MediaController 的连接 Future */
    private var controllerFuture: ListenableFuture<b0_2>? = null
    /**
     * Set only after the future completes successfully; a failed connection leaves it null.
     */
    private var mediaController: b0_2? = null

    /**
     * Returns at once when there is no session, so it must run after the session is assigned, as
     * in onCreate.
     */
    private fun connectInternalController() {
        val currentSession = session ?: return
        val token = currentSession.a.j
        // 构建连接到本服务会话的内部 MediaController
        val looper = z_2.v()
        val connection = c0_2(looper)
        val controller = b0_2(this, token, Bundle.EMPTY, y_2(), looper, connection)
        z_2.T(Handler(looper), x_2(connection, controller, 0))
        controllerFuture = connection
        // The listener runs once the future finishes; any failure is caught and only logged.
        connection.addListener(
            Runnable {
                try {
                    mediaController = connection.get()
                    Log.d("NativeAudio", "Internal MediaController connected")
                    // Checks the session again, because the service may already be destroyed when
                    // this posted runnable runs.
                    session?.let { onUpdateNotification(it) }
                } catch (e: Exception) {
                    Log.e("NativeAudio", "Internal MediaController connect failed", e)
                }
            },
            Executor { runnable -> mainHandler.post(runnable) },
        )
    }

    /** 监听播放状态变化以更新通知（如播放/暂停按钮状态） */
    private val playerListener =
        object : Player.Listener {
            // Both overrides do the same refresh, so either a play/pause change or a
            // processing-state change rebuilds the notification.
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                Log.d("NativeAudio", "service player onIsPlayingChanged=$isPlaying")
                session?.let { onUpdateNotification(it) }
            }
            override fun onPlaybackStateChanged(playbackState: Int) {
                Log.d("NativeAudio", "service player onPlaybackStateChanged=$playbackState")
                session?.let { onUpdateNotification(it) }
            }
        }

    /**
     * The order matters: the session must exist before it is added and before
     * connectInternalController, which returns early without it.
     */
    override fun onCreate() {
        super.onCreate()
        Log.d("NativeAudio", "NativeAudioService onCreate")
        val activityIntent =
            Intent(this, MainActivity::class.java).apply {
                // With these flags, tapping the session activity brings an existing MainActivity
                // forward instead of stacking a new copy.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
        // Request code 0 with FLAG_UPDATE_CURRENT means a later call reuses the same PendingIntent
        // and replaces its extras; FLAG_IMMUTABLE is the mutability flag Android 12 and later
        // require.
        val sessionActivityPi =
            PendingIntent.getActivity(
                this,
                0,
                activityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )

        // 使用单例 ForwardingPlayer 作为对外播放器
        val forwardingPlayer = NativeAudioEngine.getForwardingPlayer(this)
        o_2.h(forwardingPlayer.canAdvertiseSession())
        // Android 12 起会话 Activity 必须是 Activity 类型的 PendingIntent
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            o_2.h(r1_2.a(sessionActivityPi))
        }
        // sessionCallback is declared further down, but Kotlin runs property initializers during
        // construction, before onCreate, so it is already set here.
        session =
            z1_2(
                this,
                "",
                forwardingPlayer,
                sessionActivityPi,
                ImmutableList.of(),
                sessionCallback,
                Bundle.EMPTY,
                Bundle.EMPTY,
                k_2(this),
                true,
                true,
            )
        val notificationProvider =
            n_2(this, t_2(19), "default_channel_id", R.string.audio_channel_name)
        notificationProvider.g = R.drawable.ic_stat_audio
        setMediaNotificationProvider(notificationProvider)
        // 先注册 session，再连内部 MediaController
        session?.let { addSession(it) }
        connectInternalController()
        // 监听引擎播放器状态以刷新通知
        NativeAudioEngine.getPlayer(this).addListener(playerListener)
    }

    /**
     * Every controller gets the same single session; before onCreate or after onDestroy this
     * returns null.
     */
    override fun onGetSession(controllerInfo: x1_2): z1_2? {
        Log.d("NativeAudio", "onGetSession from ${controllerInfo.a.a.a_3}")
        return session
    }

    /** App 被滑走后若未在播放则停止服务 */
    override fun onTaskRemoved(rootIntent: Intent?) {
        Log.d("NativeAudio", "NativeAudioService onTaskRemoved playing=${NativeAudioEngine.isPlaying()}")
        // While audio is playing, the service keeps running after the task is swiped away.
        if (!NativeAudioEngine.isPlaying()) {
            pauseAllPlayersAndStopSelf()
        }
        super.onTaskRemoved(rootIntent)
    }

    /**
     * The listener is removed first, so teardown does not trigger notification refreshes; each
     * step is wrapped so one failure does not skip the rest.
     */
    override fun onDestroy() {
        Log.d("NativeAudio", "NativeAudioService onDestroy")
        runCatching { NativeAudioEngine.getPlayer(this).removeListener(playerListener) }
        controllerFuture?.let { b0_2.c(it) }
        controllerFuture = null
        mediaController = null
        session?.let {
            runCatching { removeSession(it) }
            // 释放会话：从全局会话表移除并释放实现
            try {
                synchronized(z1_2.b) {
                    z1_2.c.remove(it.a.i)
                }
                it.a.r()
            } catch (e: Exception) {
            }
        }
        // Cleared even if releasing the session threw, so later callbacks see null.
        session = null
        // The engine is released only after the session has been detached from it.
        NativeAudioEngine.release()
        super.onDestroy()
    }

    private val sessionCallback =
        object : t1_2 {
            override fun onConnect(
                session: z1_2,
                controller: x1_2,
            ): v1_2 {
                // Every connecting controller gets the same result, with no check on who it is.
                return v1_2(v1_2.f, v1_2.g, null, null, null)
            }

            override fun onAddMediaItems(
                session: z1_2,
                controller: x1_2,
                mediaItems: List<MediaItem>,
            ): ListenableFuture<List<MediaItem>> {
                // Items from the controller are handed on unchanged, with no lookup or filtering
                // here.
                return Futures.immediateFuture(mediaItems)
            }

            /** 将系统播放/暂停/下一首/上一首等按键转成引擎调用 */
            override fun onMediaButtonEvent(
                session: z1_2,
                controllerInfo: x1_2,
                mediaButtonIntent: Intent,
            ): Boolean {
                // A missing or non-KeyEvent extra returns false, reporting the event as not
                // handled.
                val keyEvent =
                    mediaButtonIntent.getParcelableExtra<Parcelable>(Intent.EXTRA_KEY_EVENT) as? KeyEvent
                        ?: return false
                val keyCode = keyEvent.keyCode
                if (keyCode !in HANDLED_KEY_CODES) return false
                // Handled keys are consumed on both press and release but act only on ACTION_DOWN;
                // a headset click sends DOWN then UP and toggles once.
                if (keyEvent.action != KeyEvent.ACTION_DOWN) return true
                Log.d("NativeAudio", "onMediaButtonEvent keyCode=$keyCode playing=${NativeAudioEngine.isPlaying()}")
                // PLAY_PAUSE and HEADSETHOOK reach the else branch: if the engine is playing it
                // pauses, otherwise it plays.
                when (keyCode) {
                    KeyEvent.KEYCODE_MEDIA_PLAY -> NativeAudioEngine.play()
                    KeyEvent.KEYCODE_MEDIA_PAUSE -> NativeAudioEngine.pause()
                    KeyEvent.KEYCODE_MEDIA_NEXT -> NativeAudioEngine.nextSong()
                    KeyEvent.KEYCODE_MEDIA_PREVIOUS -> NativeAudioEngine.previousSong()
                    KeyEvent.KEYCODE_MEDIA_STOP -> NativeAudioEngine.stop()
                    else ->
                        if (NativeAudioEngine.isPlaying()) NativeAudioEngine.pause()
                        else NativeAudioEngine.play()
                }
                return true
            }

            override fun onSetMediaItems(
                mediaSession: z1_2,
                browser: x1_2,
                mediaItems: List<MediaItem>,
                startIndex: Int,
                startPositionMs: Long,
            ): ListenableFuture<s1_2> {
                // Reuses onAddMediaItems, then pairs its future with the requested start index and
                // position.
                return z_2.e0(
                    onAddMediaItems(mediaSession, browser, mediaItems),
                    s1_2(startIndex, startPositionMs)
                )
            }

            // Custom commands and both rating calls return the same fixed result and never reach
            // the engine.
            override fun onCustomCommand(
                session: z1_2,
                controller: x1_2,
                customCommand: i4_2,
                args: Bundle,
            ): ListenableFuture<n4_2> = Futures.immediateFuture(n4_2(-6))

            override fun onSetRating(
                session: z1_2,
                controller: x1_2,
                rating: g1_2,
            ): ListenableFuture<n4_2> = Futures.immediateFuture(n4_2(-6))

            override fun onSetRating(
                session: z1_2,
                controller: x1_2,
                mediaId: String,
                rating: g1_2,
            ): ListenableFuture<n4_2> = Futures.immediateFuture(n4_2(-6))

            override fun onPlaybackResumption(
                mediaSession: z1_2,
                controller: x1_2,
            ): ListenableFuture<s1_2> {
                // Resumption always fails with UnsupportedOperationException, so no earlier
                // playback is restored through this path.
                return Futures.immediateFailedFuture(UnsupportedOperationException())
            }
        }

    companion object {
        /**
         * Seven key codes; any code outside this set is left unhandled by onMediaButtonEvent.
         */
        val HANDLED_KEY_CODES =
            setOf(
                KeyEvent.KEYCODE_MEDIA_NEXT,
                KeyEvent.KEYCODE_MEDIA_PREVIOUS,
                KeyEvent.KEYCODE_MEDIA_PLAY,
                KeyEvent.KEYCODE_MEDIA_PAUSE,
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
                KeyEvent.KEYCODE_HEADSETHOOK,
                KeyEvent.KEYCODE_MEDIA_STOP,
            )
    }
}
