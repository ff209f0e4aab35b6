/*
 * Parses JSON text from the Flutter side, either into an OSSBasicInfo credential object or into a
 * list of strings. Both functions return null or an empty list for blank input and for any parse
 * error, logging a warning under the OSSJson tag instead of throwing.
 */
@file:JvmName("OSSBasicInfoKt")

package com.tortator.xiaobu

import android.util.Log

import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * Gives null when the key is absent or holds JSON null.
 */
private fun JsonObject.stringOrNull(name: String): String? = get(name)?.takeUnless { it.isJsonNull }?.asString

fun String.toOSSBasicInfo(): OSSBasicInfo? {
    if (isBlank()) {
        return null
    }
    return runCatching {
        // asJsonObject throws on a top-level array or primitive, so such input also yields null.
        val json = JsonParser.parseString(this).asJsonObject
        OSSBasicInfo(
            accessKeyId = json.stringOrNull("accessKeyId"),
            accessKeySecret = json.stringOrNull("accessKeySecret"),
            securityToken = json.stringOrNull("securityToken"),
            expiration = json.stringOrNull("expiration"),
        )
    }.getOrElse {
        Log.w(TAG, "解析 OSS 凭证失败: ${it.message}")
        null
    }
}

fun String.toYiCaiList(): List<String> {
    if (isBlank()) {
        return emptyList()
    }
    return runCatching {
        val element = JsonParser.parseString(this)
        if (!element.isJsonArray) {
            emptyList()
        } else {
            // JSON null entries are dropped and numbers become strings, so [1, null, "a"] gives
            // ["1", "a"].
            element.asJsonArray.mapNotNull { if (it.isJsonNull) null else it.asString }
        }
    }.getOrElse {
        Log.w(TAG, "解析字符串列表失败: ${it.message}")
        emptyList()
    }
}

private const val TAG = "OSSJson"
