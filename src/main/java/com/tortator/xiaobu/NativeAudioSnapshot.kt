package com.tortator.xiaobu

/**
 * 播放器状态快照。
 */
data class NativeAudioSnapshot(
    val playing: Boolean,
    val position: Long,
    val duration: Long,
    val buffered: Long,
    val songIndex: Int,
    val linkIndex: Int,
    val linkCount: Int,
    val songId: String?,
    val title: String?,
    val cover: String?,
    val collectId: Int = 0,
    val speed: Float,
    val mode: String,
    val processingState: String,
    val error: String? = null,
)
