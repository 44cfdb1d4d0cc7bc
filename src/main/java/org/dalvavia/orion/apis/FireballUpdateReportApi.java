/*
 * Posts an edited fireball report as JSON to /fireball/update_report, using the same single "json"
 * parameter as the create call.
 */
package org.dalvavia.orion.apis;

import android.content.Context;

import com.google.gson.Gson;

import org.dalvavia.orion.models.BaseApiModel;
import org.dalvavia.orion.models.FireballModel;

public class FireballUpdateReportApi extends ApiBase {
    public static final String CACHE_KEY = null;
    public transient FireballModel fireball = null;

    public FireballUpdateReportApi(Context context) {
        super(context);
    }

    @Override
    public void prepare() {
        // With caching off, nothing is stored on success and failures report (false, null).
        cacheResponse = false;
        apiPath = "/fireball/update_report";
        apiModel = ApiResult.class;
        // Serialized on each call(), so what gets sent is the fireball's state at the moment of
        // the call.
        apiParams.put("json", new Gson().toJson(fireball));
    }

    @Override
    protected Object cacheLoad() {
        return null;
    }

    @Override
    protected void cacheSave(Object response) {

    }

    public class ApiResult extends BaseApiModel {

    }
}
