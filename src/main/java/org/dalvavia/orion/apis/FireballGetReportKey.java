/*
 * Asks /fireball/get_report_key for a report key by email and app id; the reply's result is parsed
 * into a FireballModel.
 */
package org.dalvavia.orion.apis;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import org.dalvavia.orion.models.BaseApiModel;
import org.dalvavia.orion.models.FireballModel;

public class FireballGetReportKey extends ApiBase {
    public static final String CACHE_KEY = null;
    public transient String email = null;
    public transient String amsAppId = null;

    public FireballGetReportKey(Context context) {
        super(context);
    }

    @Override
    public void prepare() {
        apiPath = "/fireball/get_report_key";
        apiModel = ApiResult.class;
        // Both values must be set before call(); they go into the request parameters as email and
        // ams_app_id.
        apiParams.put("email", email);
        apiParams.put("ams_app_id", amsAppId);
    }

    /**
     * cacheResponse stays true, but saving does nothing and loading returns null, so a failure
     * still reaches the callback as (false, null).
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
        public FireballModel result;
    }
}
