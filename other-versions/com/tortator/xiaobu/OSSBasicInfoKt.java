/*
 * Helpers that parse a JSON string into an OSSBasicInfo or a list of strings and absorb parse
 * failures. toOSSBasicInfo registers the custom deserializer and returns null on any exception,
 * while toYiCaiList returns the parsed list or an empty list.
 */
package com.tortator.xiaobu;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import m6.EmptyLists;

import u5.Checks;

public final class OSSBasicInfoKt {
   public static final OSSBasicInfo toOSSBasicInfo(String $this$toOSSBasicInfo) {
      Checks.checkNotNullParameter($this$toOSSBasicInfo, "<this>");
      OSSBasicInfo info = null;

      try {
         info = new GsonBuilder().registerTypeAdapter(OSSBasicInfo.class, new OSSBasicInfoDeserializer()).create()
                 .fromJson($this$toOSSBasicInfo, OSSBasicInfo.class);
      } catch (Exception e) {
         // malformed JSON yields null
      }

      return info;
   }

   public static final List<String> toYiCaiList(String $this$toYiCaiList) {
      // This default is returned when parsing throws or when Gson yields null, for instance for
      // empty input.
      List result = EmptyLists.INSTANCE;
      Checks.checkNotNullParameter($this$toYiCaiList, "<this>");

      try {
         List list = (List)new GsonBuilder().enableComplexMapKeySerialization().create()
                 .fromJson($this$toYiCaiList, TypeToken.getParameterized(ArrayList.class, String.class).getType());
         if(list != null) {
            result = list;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      return result;
   }
}
