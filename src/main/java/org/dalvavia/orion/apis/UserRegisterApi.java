/*
 * Registers a new user by posting name, password, email and location fields to /user/register. The
 * result is parsed into a SessionModel, the same shape login returns.
 */
package org.dalvavia.orion.apis;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import org.dalvavia.orion.models.BaseApiModel;
import org.dalvavia.orion.models.SessionModel;

public class UserRegisterApi extends ApiBase {
    public static final String CACHE_KEY = null;
    public transient String name = null,
                            password = null,
                            email = null,
                            city = null,
                            state = null,
                            zip = null,
                            countryCode = null;

    public UserRegisterApi(Context context) {
        super(context);
    }

    @Override
    public void prepare() {
        apiPath = "/user/register";
        apiModel = ApiResult.class;
        // All seven fields are put on every call, so set them before call().
        apiParams.put("name", name);
        apiParams.put("password", password);
        apiParams.put("email", email);
        apiParams.put("city", city);
        apiParams.put("state", state);
        apiParams.put("zip", zip);
        // The field is named countryCode here but is sent under the "country" parameter.
        apiParams.put("country", countryCode);
    }

    /**
     * Nothing is cached, so a failed registration reaches the callback as (false, null).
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
