/*
 * Describes one playable source of a song: its list position, identity, title, optional cover, and
 * one url with that url's index.
 */
package com.tortator.xiaobu

data class NativeLink(
    val songIndex: Int,
    val songId: String,
    val title: String,
    val cover: String?,
    val url: String,
    val urlIndex: Int,
)
