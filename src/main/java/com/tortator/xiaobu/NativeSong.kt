/*
 * A song with id, title, optional cover, its urls and a collectId that defaults to 0.
 */
package com.tortator.xiaobu

data class NativeSong(
    val id: String,
    val title: String,
    val cover: String?,
    val urls: List<String>,
    val collectId: Int = 0,
)
