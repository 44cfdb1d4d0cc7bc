/*
 * Sends a new fireball report: the fireball model is serialized to JSON and posted as the single
 * "json" parameter to /fireball/create_report.
 */
package org.dalvavia.orion.apis;

import android.content.Context;

import com.google.gson.Gson;

import org.dalvavia.orion.models.BaseApiModel;
import org.dalvavia.orion.models.FireballModel;

public class FireballCreateReportApi extends ApiBase {
    public static final String CACHE_KEY = null;
    public transient FireballModel fireball = null;

    public FireballCreateReportApi(Context context) {
        super(context);
    }

    @Override
    public void prepare() {
        // With caching off, success skips cacheSave and a failure reaches the callback as (false,
        // null).
        cacheResponse = false;
        apiPath = "/fireball/create_report";
        apiModel = ApiResult.class;
        // Default Gson skips the model's transient fields; a null fireball becomes the string
        // "null".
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
