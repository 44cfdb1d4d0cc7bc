/*
 * Fetches the current moon phase from /moon/phase; the reply's result wraps one MoonModel.
 */
package org.dalvavia.orion.apis;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import org.dalvavia.orion.models.BaseApiModel;
import org.dalvavia.orion.models.MoonModel;

public class MoonApi extends ApiBase {
    public static final String CACHE_KEY = "moon";

    public MoonApi(Context context) {
        super(context);
    }

    @Override
    public void prepare() {
        apiPath = "/moon/phase";
        apiModel = ApiResult.class;
    }

    /**
     * Nothing is cached even though cacheResponse stays true: saving does nothing and loading
     * returns null, so a failure yields (false, null).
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
        public Result result;

        public class Result {
            @SerializedName("moon")
            public MoonModel moon;
        }
    }
}
