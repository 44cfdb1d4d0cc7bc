/*
 * Requests the shower calendar, optionally narrowed by year and shower class, sorted by a chosen
 * date field and direction. The two enums carry the wire keys the server expects alongside
 * readable labels. Responses are cached under a single key, and ApiBase returns that copy when a
 * request fails.
 */
package org.dalvavia.orion.apis;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.dalvavia.orion.helpers.CacheHelper;
import org.dalvavia.orion.models.BaseApiModel;
import org.dalvavia.orion.models.ShowerModel;

public class ShowerListApi extends ApiBase {
    public static final String CACHE_KEY = "showerlist";
    /**
     * Both filters go into the path, not the parameters; prepare() decides when each is used.
     */
    public transient Integer year = null;
    public transient Integer showerClass = null;
    /**
     * Must stay non-null, because prepare() calls getKey() on both sort fields.
     */
    public transient SortOptions sortOrder = SortOptions.StartDate;
    public transient SortDirection sortDirection = SortDirection.SortAsc;

    public enum SortOptions {
        StartDate("start_date", "Start Date"),
        EndDate("end_date", "End Date"),
        PeakDate("peak_date", "Peak Date");

        private String _key,
                       _value;

        SortOptions(String key, String value) {
            _key = key;
            _value = value;
        }

        public String getKey() {
            return _key;
        }

        public String getValue() {
            return _value;
        }

        /**
         * toString returns the key, so concatenating an option gives its wire value, e.g. "" +
         * PeakDate is "peak_date".
         */
        @Override
        public String toString() {
            return getKey();
        }
    }

    /**
     * Keys are numeric strings. ShowerAdapter parses them with Integer.valueOf into showerClass,
     * e.g. ClassIII becomes 3.
     */
    public enum ClassOptions {
        All("0", "All"),
        MajorOnly("1", "Major Only"),
        ClassII("2", "Class II Only"),
        ClassIII("3", "Class III Only"),
        ClassIV("4", "Class IV Only");

        private String _key,
                _value;

        ClassOptions(String key, String value) {
            _key = key;
            _value = value;
        }

        public String getKey() {
            return _key;
        }

        public String getValue() {
            return _value;
        }

        @Override
        public String toString() {
            return getKey();
        }
    }

    public ShowerListApi(Context context) {
        super(context);
    }

    @Override
    public void prepare() {
        apiPath = "/showers/calendar";
        apiModel = ApiResult.class;

        if (year != null) {
            apiPath += ("/" + year);
            // The class is added only under a year: year Y with class 1 gives
            // /showers/calendar/Y/1, and a null year drops the class too.
            if (showerClass != null) {
                apiPath += ("/" + showerClass);
            }
        }

        // Sort settings travel as request parameters, e.g. EndDate and SortDesc give sort=end_date
        // and sort_dir=desc.
        apiParams.put("sort", sortOrder.getKey());
        apiParams.put("sort_dir", sortDirection.getKey());
    }

    @Override
    protected Object cacheLoad() {
        // One key serves every year, class and sort, so a fallback returns whatever list was saved
        // last.
        return CacheHelper.getInstance().loadObjectFromBestCacheFile(CACHE_KEY, ApiResult.class);
    }

    @Override
    protected void cacheSave(Object response) {
        CacheHelper.getInstance().writeBackup(CACHE_KEY, response, 60 * 60 * 24);
    }

    public class ApiResult extends BaseApiModel {
        @SerializedName("result")
        public List<ShowerModel> result;
    }
}
