/*
 * Parses JSON text into an instance of the given class through one shared Gson instance.
 */
package com.daldador.fastbi.utils;

import com.google.gson.Gson;

public class JsonUtils {

  private static final Gson gson = new Gson();

  /**
   * 解析失败时抛出 JsonSyntaxException
   */
  public static <T> T json2bean(String json, Class<T> clazz) {
    return gson.fromJson(json, clazz);
  }
}
