/*
 * Fetches details for one shower, optionally for a given year, and keeps a per-shower cached copy
 * that ApiBase returns when a request fails. ShowerAdapter calls it for every listed shower to
 * fill this cache ahead of time.
 */
package org.dalvavia.orion.apis;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import org.dalvavia.orion.helpers.CacheHelper;
import org.dalvavia.orion.models.BaseApiModel;
import org.dalvavia.orion.models.ShowerDetailModel;

public class ShowerDetailApi extends ApiBase {
    public static final String CACHE_KEY = "showerdetail";
    public transient Integer year = null;
    public transient Integer showerId = null;

    public ShowerDetailApi(Context context) {
        super(context);
    }

    @Override
    public void prepare() {
        apiPath = "/showers/details";
        apiModel = ApiResult.class;

        // The year is appended only after an id, e.g. id 4 with a year gives
        // /showers/details/4/<year>. With no id, the year is dropped.
        if (showerId != null) {
            apiPath += ("/" + showerId);
            if (year != null) {
                apiPath += ("/" + year);
            }
        }
    }

    @Override
    protected Object cacheLoad() {
        // The key is "showerdetail" plus the id, e.g. "showerdetail4"; a null id gives
        // "showerdetailnull".
        return CacheHelper.getInstance().loadObjectFromBestCacheFile(CACHE_KEY + showerId, ApiResult.class);
    }

    @Override
    protected void cacheSave(Object response) {
        // Uses the same 60 * 60 * 24 = 86,400 expiry that DashboardApi uses.
        CacheHelper.getInstance().writeBackup(CACHE_KEY + showerId, response, 60 * 60 * 24);
    }

    public class ApiResult extends BaseApiModel {
        @SerializedName("result")
        public ShowerDetailModel result;
    }
}
