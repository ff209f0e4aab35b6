/*
 * Holds storage credentials as nullable fields that Gson maps by name, and offers a check that the
 * three parts needed for signing are all present.
 */
package com.tortator.xiaobu

import com.google.gson.annotations.SerializedName

data class OSSBasicInfo (
    @SerializedName("accessKeyId")
    var accessKeyId: String? = null,

    @SerializedName("accessKeySecret")
    var accessKeySecret: String? = null,

    @SerializedName("securityToken")
    var securityToken: String? = null,

    @SerializedName("expiration")
    var expiration: String? = null,
) {
    /**
     * Any blank or null key id, secret or token fails the check, while expiration is not looked
     * at.
     */
    fun isValid(): Boolean {
        return !accessKeyId.isNullOrBlank() &&
            !accessKeySecret.isNullOrBlank() &&
            !securityToken.isNullOrBlank()
    }
}
