/*
 * Logs a user in by posting email and password to /user/login; the result is parsed into a
 * SessionModel.
 */
package org.dalvavia.orion.apis;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import org.dalvavia.orion.models.BaseApiModel;
import org.dalvavia.orion.models.SessionModel;

public class UserLoginApi extends ApiBase {
    public static final String CACHE_KEY = null;
    public transient String email = null,
            password = null;

    public UserLoginApi(Context context) {
        super(context);
    }

    @Override
    public void prepare() {
        apiPath = "/user/login";
        apiModel = ApiResult.class;
        // Both values go into the request parameters, not the request URL, so set them before
        // call().
        apiParams.put("email", email);
        apiParams.put("password", password);
    }

    /**
     * Nothing is cached, so a failed login reaches the callback as (false, null).
     */
    @Override
    protected Object cacheLoad() {
        return null;
    }

    @Override
    protected void cacheSave(Object response) {

    }

    public class ApiResult extends BaseApiModel {
        @SerializedName("result")
        public SessionModel result;
    }
}
