/*
 * Declares a top-level constant holding the app display name.
 */
package com.tortator.xiaobu

const val NATIVE_AUDIO_APP_NAME = "小步英语绘本"
