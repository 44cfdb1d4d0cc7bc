/*
 * Adds a meteor to an observing session by posting the whole session, serialized to JSON, to
 * /meteor_reporting/add_meteor.
 */
package org.dalvavia.orion.apis;

import android.content.Context;

import com.google.gson.Gson;

import org.dalvavia.orion.models.BaseApiModel;
import org.dalvavia.orion.models.MeteorObservingSessionModel;

public class MeteorReportingAddMeteorApi extends ApiBase {
    public static final String CACHE_KEY = null;
    public transient MeteorObservingSessionModel session = null;

    public MeteorReportingAddMeteorApi(Context context) {
        super(context);
    }

    @Override
    public void prepare() {
        // Caching is off, so a failed post is reported as (false, null) rather than replaced by
        // stored data.
        cacheResponse = false;
        apiPath = "/meteor_reporting/add_meteor";
        apiModel = ApiResult.class;

        // The entire session goes as one "json" parameter, so session must be set before call(); a
        // null session is sent as "null".
        apiParams.put("json", new Gson().toJson(session));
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
