/*
 * Requests the dashboard summary from /dashboard and caches it under "dashboard", so a failed
 * request can still return the last saved copy through ApiBase's error path.
 */
package org.dalvavia.orion.apis;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.dalvavia.orion.helpers.CacheHelper;
import org.dalvavia.orion.models.BaseApiModel;
import org.dalvavia.orion.models.MoonModel;
import org.dalvavia.orion.models.ShowerModel;

public class DashboardApi extends ApiBase {
    public static final String CACHE_KEY = "dashboard";

    public DashboardApi(Context context) {
        super(context);
    }

    @Override
    public void prepare() {
        apiPath = "/dashboard";
        apiModel = ApiResult.class;
    }

    @Override
    protected Object cacheLoad() {
        // Loads with the same key and result class that cacheSave writes, so the restored object
        // has the ApiResult shape callers expect.
        return CacheHelper.getInstance().loadObjectFromBestCacheFile(CACHE_KEY, ApiResult.class);
    }

    @Override
    protected void cacheSave(Object response) {
        // Expiry is relative: 86,400 s (24 h) from now.
        CacheHelper.getInstance().writeBackup(CACHE_KEY, response, 60 * 60 * 24);
    }

    /**
     * Response shape: result holds the current moon, the showers active now, and the next shower
     * and next major shower, each mapped from its snake_case JSON name.
     */
    public class ApiResult extends BaseApiModel {
        @SerializedName("result")
        public Result result;

        public class Result {
            @SerializedName("current_moon")
            public MoonModel currentMoon;
            @SerializedName("current_showers")
            public List<ShowerModel> currentShowers;
            @SerializedName("next_shower")
            public ShowerModel nextShower;
            @SerializedName("next_major_shower")
            public ShowerModel nextMajorShower;
        }
    }
}
