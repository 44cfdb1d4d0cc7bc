/*
 * Volley request that turns a response body into an object of the given class with Gson and hands
 * it to the listener. parseNetworkResponse decodes the bytes with the charset from the headers,
 * keeps the text for getJsonString, and builds the cache entry from the response headers. A
 * successful result then reaches deliverResponse.
 */
package org.dalvavia.orion.helpers;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Modifier;

public class GsonRequest<T> extends Request<T> {
  private final Gson                gson;
  private final Class<T>            clazz;
  private final Response.Listener<T> listener;
  private       String              json;

  public GsonRequest(
    int            method,
    String         url,
    Class<T>       clazz,
    Response.Listener<T>    listener,
    Response.ErrorListener  errorListener) {
    super(method, url, errorListener);

    // Static fields are skipped, and dates are read and written as year-month-day.
    gson           = new GsonBuilder()
      .excludeFieldsWithModifiers(Modifier.STATIC)
      .setDateFormat("yyyy-MM-dd")
      .create();
    this.clazz     = clazz;
    this.listener  = listener;
    // Stays null until a response has been parsed.
    this.json      = null;
  }

  @Override
  protected void deliverResponse(T response) {
    listener.onResponse(response);
  }
  
  protected String getJsonString() {
    return json;
  }

  @Override
  protected Response<T> parseNetworkResponse(NetworkResponse response) {
    Response<T> returnResponse;

    try {
      // Set before Gson runs, so the raw text is kept even when the JSON is malformed.
      json = new String(
        response.data,
        HttpHeaderParser.parseCharset(response.headers));

      returnResponse = Response.success(
        gson.fromJson(json, clazz),
        HttpHeaderParser.parseCacheHeaders(response));
    }

    catch (UnsupportedEncodingException e) {
      // A bad charset or malformed JSON becomes a ParseError result instead of an exception.
      returnResponse = Response.error(new ParseError(e));
    }

    catch (JsonSyntaxException e) {
      returnResponse = Response.error(new ParseError(e));
    }

    return returnResponse;
  }
}
