/*
 * Sends one blocking HTTP request with HttpURLConnection and returns the status code together with
 * the body read as text. Parameters are form-encoded once, then appended to the address for GET or
 * written as the request body for POST. Headers are copied onto the connection before any body is
 * written, and the connection is released whether the call succeeds or throws.
 */
package com.daldador.fastbi.http;

import com.daldador.fastbi.Consts;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 一次 HTTP 请求: GET 参数放在地址里, POST 参数以表单提交
 */
public class HttpConnection {

  public enum HttpMethod {
    GET, POST
  }

  public static class Response {
    public final int code;
    public final String body;

    Response(int code, String body) {
      this.code = code;
      this.body = body;
    }
  }

  public static Response request(HttpMethod method, String url, Map<String, Object> params,
      Map<String, String> headers) throws IOException {
    StringBuilder query = new StringBuilder();
    for (Map.Entry<String, Object> param : params.entrySet()) {
      if (query.length() > 0) {
        query.append('&');
      }
      query.append(URLEncoder.encode(param.getKey(), Consts.CHAR_SET)).append('=')
          .append(URLEncoder.encode(String.valueOf(param.getValue()), Consts.CHAR_SET));
    }
    if (method == HttpMethod.GET && query.length() > 0) {
      // A '?' already in the address means the query is joined with '&': a path ending in ?a=1
      // plus the parameter b=2 becomes ?a=1&b=2.
      url += (url.contains("?") ? "&" : "?") + query;
    }
    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
    try {
      conn.setConnectTimeout(Consts.TIMEOUT_CONN);
      conn.setReadTimeout(Consts.TIMEOUT_SOCK);
      conn.setRequestMethod(method.name());
      for (Map.Entry<String, String> header : headers.entrySet()) {
        conn.setRequestProperty(header.getKey(), header.getValue());
      }
      if (method == HttpMethod.POST) {
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + Consts.CHAR_SET);
        OutputStream out = conn.getOutputStream();
        out.write(query.toString().getBytes(Consts.CHAR_SET));
        out.close();
      }
      int code = conn.getResponseCode();
      // Codes of 400 and above are read from the error stream so the server's message still
      // reaches the caller; when that stream is null the body is empty.
      InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      if (in != null) {
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
          body.write(buffer, 0, n);
        }
        in.close();
      }
      return new Response(code, body.toString(Consts.CHAR_SET));
    } finally {
      // disconnect runs even when writing or reading throws, and the IOException still propagates
      // to the caller.
      conn.disconnect();
    }
  }
}
