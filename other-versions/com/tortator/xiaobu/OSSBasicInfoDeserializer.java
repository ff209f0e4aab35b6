/*
 * Gson adapter that builds an OSSBasicInfo from a JSON object by reading four string fields by
 * name. Each key is looked up on its own, so field order does not matter and extra keys are
 * ignored. The values go to the constructor in the order key id, secret, token, expiration.
 */
package com.tortator.xiaobu;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

import u5.Checks;

public final class OSSBasicInfoDeserializer implements JsonDeserializer<OSSBasicInfo> {
   /**
    * Each field is optional: a missing key or a JSON null gives null instead of failing, so callers
    * must handle null credentials.
    */
   public OSSBasicInfo deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
      Checks.checkNotNullParameter(json, "json");
      Checks.checkNotNullParameter(typeOfT, "typeOfT");
      Checks.checkNotNullParameter(context, "context");
      // getAsJsonObject throws if the root is an array or primitive; when called through
      // toOSSBasicInfo, that exception is caught and the result is null.
      JsonObject jsonObject = json.getAsJsonObject();

      JsonElement accessKeyIdElement = jsonObject.get("accessKeyId");
      // getAsString also accepts numbers and booleans and turns them into text, so {"accessKeyId":
      // 123} yields "123"; an object or array value throws.
      String accessKeyId = accessKeyIdElement != null && !accessKeyIdElement.isJsonNull() ? accessKeyIdElement.getAsString() : null;

      JsonElement accessKeySecretElement = jsonObject.get("accessKeySecret");
      String accessKeySecret = accessKeySecretElement != null && !accessKeySecretElement.isJsonNull() ? accessKeySecretElement.getAsString() : null;

      JsonElement securityTokenElement = jsonObject.get("securityToken");
      String securityToken = securityTokenElement != null && !securityTokenElement.isJsonNull() ? securityTokenElement.getAsString() : null;

      JsonElement expirationElement = jsonObject.get("expiration");
      String expiration = expirationElement != null && !expirationElement.isJsonNull() ? expirationElement.getAsString() : null;

      return new OSSBasicInfo(accessKeyId, accessKeySecret, securityToken, expiration);
   }
}
