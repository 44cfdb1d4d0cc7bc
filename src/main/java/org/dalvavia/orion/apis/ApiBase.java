/*
 * Drives one HTTP request against the app's API through Volley. call() lets the subclass fill in
 * the path, result model and parameters in prepare(), adds the platform parameter, and queues a
 * GsonRequest whose parameters and headers come from this instance's maps. On success the subclass
 * caches the response and the callback gets it with true. On failure the subclass's cached copy,
 * if any, goes to the callback instead, with true only when one was found.
 */
package org.dalvavia.orion.apis;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import org.dalvavia.orion.Constants;
import org.dalvavia.orion.helpers.GsonRequest;
import org.dalvavia.orion.utils.MessageDigestUtils;

/**
 * Base for one request. Subclasses set path, model and params in prepare(). All instances share
 * one Volley RequestQueue, made on first use. Params accumulate across calls on the same instance.
 */
public abstract class ApiBase {
    /**
     * Constants.API_URL unless the system property "orion.api_url" points the app elsewhere.
     */
    public String apiUrl = System.getProperty("orion.api_url", Constants.API_URL);
    public String apiPath = null;
    public Class<?> apiModel = null;
    /**
     * The request URL carries no query string, so the parameters reach the server only through
     * getParams(), which Volley writes into the body for methods that have one, such as POST.
     */
    public int apiMethod = Request.Method.POST;
    public Map<String, String> apiHeaders = null;
    public Map<String, String> apiParams = null;
    public String apiUserAgent = "app_android";
    /**
     * Read when the response arrives, so a subclass can switch it off inside prepare(). When
     * false, success skips cacheSave and failure skips cacheLoad and reports (false, null).
     */
    public boolean cacheResponse = true;
    protected String _response = null;
    protected ApiCallback _callback = null;
    /**
     * Created from the application context, so the shared queue does not keep the first caller's
     * activity alive.
     */
    private static RequestQueue requestQueue;
    private String _requestHash = null;
    private Gson _gson;

    public enum SortDirection {
        SortAsc ("asc", "Ascending"),
        SortDesc("desc", "Descending");

        /**
         * The key is the value sent to the server, e.g. SortDesc sends "desc"; the value is a
         * readable label.
         */
        private String _key,
                _value;

        SortDirection(String key, String value) {
            _key = key;
            _value = value;
        }

        public String getKey() {
            return _key;
        }

        public String getValue() {
            return _value;
        }
    }

    public ApiBase(Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        apiHeaders = new HashMap<String, String>();
        apiParams = new HashMap<String, String>();
        // Only static fields are skipped. This replaces Gson's default, which also skips
        // transient fields.
        _gson = new GsonBuilder()
                    .excludeFieldsWithModifiers(Modifier.STATIC)
                    .setDateFormat("yyyy-MM-dd")
                    .create();
    }

    public ApiBase setCallback(ApiCallback<?> apiCallBack) {
        _callback = apiCallBack;
        return this;
    }

    public void call() {
        // Set before prepare(), so a subclass can still replace the user agent there.
        apiHeaders.put("User-agent", apiUserAgent);

        prepare();

        // Put after prepare(), so it overrides any "platform" a subclass sets.
        apiParams.put("platform", Constants.API_PLATFORM);
        // This URL with its query string only feeds the hash; the request itself goes to apiUrl +
        // apiPath.
        String url = (apiUrl + apiPath + mapToQueryString(apiParams));

        // SHA-1 hex of that URL. Because the map is a HashMap, the parameter order in the string
        // follows its iteration order.
        _requestHash = MessageDigestUtils.asHexString(MessageDigestUtils.Algorithm.SHA1, url);

        GsonRequest<?> jsonRequest = new GsonRequest(apiMethod, (apiUrl + apiPath), apiModel, createSuccessListener(), createErrorListener()) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return apiParams;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Falls back to Volley's default headers only if apiHeaders has been set to null.
                return (apiHeaders != null) ? apiHeaders : super.getHeaders();
            }
        };

        requestQueue.add(jsonRequest);
    }

    public abstract void prepare();

    protected abstract void cacheSave(Object response);

    protected abstract Object cacheLoad();

    private Response.Listener<Object> createSuccessListener() {
        return new Response.Listener<Object>() {
            @Override
            public void onResponse(Object response) {
                if (cacheResponse) {
                    cacheSave(response);
                }

                if (_callback != null) {
                    _callback.onResponse(true, response);
                }


            }
        };
    }

    private Response.ErrorListener createErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (_callback != null) {
                    boolean success = false;
                    Object response = null;

                    // Cache fallback: a non-null cached object turns the failure into a success,
                    // so the flag alone does not tell cached data from live data.
                    if (cacheResponse) {
                        response = cacheLoad();
                        if (response != null) {
                            success = true;
                        }
                    }


                    _callback.onResponse(success, response);
                }
            }
        };
    }

    private String mapToQueryString(Map<String, String> map) {
        StringBuilder string = new StringBuilder();

        // The map is never empty here because call() has just put "platform", so the trailing '&'
        // removed below always exists. For example, {platform=p, sort=s} gives
        // "?platform=p&sort=s" in iteration order.
        if (map.size() > 0) {
            string.append("?");
        }

        for (Map.Entry<String, String> entry : map.entrySet()) {
            string.append(entry.getKey());
            string.append("=");
            string.append(entry.getValue());
            string.append("&");
        }

        string.deleteCharAt(string.length() - 1);

        return string.toString();
    }

    /**
     * responseOk is true for a live response or a cache hit, and response is then the parsed
     * apiModel instance. When responseOk is false, response is null.
     */
    public static abstract class ApiCallback<T> {
        public abstract void onResponse(boolean responseOk, T response);
    }
}
