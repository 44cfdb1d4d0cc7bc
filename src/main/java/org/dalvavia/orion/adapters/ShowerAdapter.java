/*
 * Backs a list of meteor showers for the current year. run() fetches the calendar through
 * ShowerListApi using the adapter's class, sort order and direction, stores the result, refreshes
 * the list and tells the listener. After a good response it starts a background thread that
 * requests each shower's details, so ShowerDetailApi caches them. getView turns each ShowerModel
 * into a row with a moon image, name, active range and peak nights. The context passed in must be
 * an AMSActivity, since both the error path and getView cast it.
 */
package org.dalvavia.orion.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.dalvavia.orion.AMSApplication;
import org.dalvavia.orion.R;
import org.dalvavia.orion.activities.AMSActivity;
import org.dalvavia.orion.apis.ApiBase;
import org.dalvavia.orion.apis.ShowerDetailApi;
import org.dalvavia.orion.apis.ShowerListApi;
import org.dalvavia.orion.models.ShowerModel;
import org.dalvavia.orion.utils.Utils;

public class ShowerAdapter extends BaseAdapter {
    private Context mContext;
    private int itemLayoutResource;
    private ShowerListener listener;
    /**
     * Null until the first good response, and getCount treats it as zero rows until then. run()
     * replaces it whole on every later success.
     */
    private ShowerListApi.ApiResult apiResult;
    /**
     * Defaults used by run() unless changed through the setters. Changing them has no effect until
     * run() is called again.
     */
    private ShowerListApi.ClassOptions classOptions = ShowerListApi.ClassOptions.MajorOnly;
    private ShowerListApi.SortOptions sortOrder = ShowerListApi.SortOptions.StartDate;
    private ApiBase.SortDirection sortDirection = ApiBase.SortDirection.SortAsc;

    public ShowerAdapter(Context context, int itemLayoutResoure) {
        mContext = context;
        itemLayoutResource = itemLayoutResoure;
    }

    public ShowerAdapter setListener(ShowerListener listener) {
        this.listener = listener;

        return this;
    }

    public ShowerListApi.ClassOptions getShowerClass() {
        return classOptions;
    }

    /**
     * The setters return this so calls can chain, e.g. new ShowerAdapter(ctx,
     * layout).setListener(l).setShowerClass(ClassOptions.All).run().
     */
    public ShowerAdapter setShowerClass(ShowerListApi.ClassOptions classOptions) {
        this.classOptions = classOptions;

        return this;
    }

    public ShowerListApi.SortOptions getSortOrder() {
        return sortOrder;
    }

    public ShowerAdapter setSortOrder(ShowerListApi.SortOptions sortOrder) {
        this.sortOrder = sortOrder;

        return this;
    }

    public ApiBase.SortDirection getSortDirection() {
        return sortDirection;
    }

    public ShowerAdapter setSortDirection(ApiBase.SortDirection sortDirection) {
        this.sortDirection = sortDirection;

        return this;
    }

    public ShowerAdapter run() {
        ShowerListApi api = new ShowerListApi(mContext);
        // The year is the device's current calendar year, so the request path becomes
        // /showers/calendar/<year>/<class>.
        api.year = Calendar.getInstance().get(Calendar.YEAR);
        // Class keys are numeric strings, e.g. MajorOnly's "1" becomes 1. Integer.valueOf would
        // throw on a non-numeric key.
        api.showerClass = Integer.valueOf(classOptions.getKey());
        api.sortOrder = sortOrder;
        api.sortDirection = sortDirection;
        api.setCallback(new ApiBase.ApiCallback<ShowerListApi.ApiResult>() {
            @Override
            public void onResponse(boolean responseOk, ShowerListApi.ApiResult response) {
                if (responseOk) {
                    // A true flag can also mean ApiBase fell back to the cached list after a
                    // network error, so this may hold older data.
                    apiResult = response;
                    // The list is refreshed before the listener runs, so onResult already sees
                    // getCount() matching the new data.
                    notifyDataSetChanged();

                    if (listener != null) {
                        listener.onResult();
                    }

                    // Runs only on success, since the thread walks apiResult.result.
                    cacheShowerDetails();
                } else {
                    // Reaching here means the request failed and no cached list was found. Without
                    // a connection the user also gets a non-cancelable dialog; either way the
                    // loading message is hidden.
                    if (!AMSApplication.hasConnection()) {
                        SimpleDialogFragment.createBuilder(mContext, ((AMSActivity)mContext).getSupportFragmentManager())
                                .setTitle(mContext.getString(R.string.Error))
                                .setMessage(mContext.getString(R.string.connection_error))
                                .setCancelable(false)
                                .setPositiveButtonText(mContext.getString(R.string.OK))
                                .show();

                        ((AMSActivity) mContext).hideLoadingMessage();
                    } else {
                        ((AMSActivity) mContext).hideLoadingMessage();
                    }
                }
            }
        });
        api.call();

        return this;
    }

    @Override
    public int getCount() {
        // Null-safe so the list can be shown before run() has answered. getItem and getItemId have
        // no such guard and rely on being asked only for positions below this count.
        return (apiResult != null && apiResult.result != null ? apiResult.result.size() : 0);
    }

    @Override
    public ShowerModel getItem(int i) {
        return apiResult.result.get(i);
    }

    @Override
    public long getItemId(int i) {
        return apiResult.result.get(i).showerId;
    }

    @SuppressLint("SimpleDateFormat") @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;

        // Recycled rows already carry their ViewHolder as the tag, so findViewById runs only once
        // per inflated row.
        if (view != null) {
            holder = (ViewHolder)view.getTag();
        } else {
            view = View.inflate(mContext, itemLayoutResource, null);

            holder = new ViewHolder();
            holder.moonImage     = (ImageView)view.findViewById(R.id.moonImage);
            holder.showerName    = (TextView)view.findViewById(R.id.showerName);
            holder.showerActive  = (TextView)view.findViewById(R.id.showerActive);
            holder.showerPeak    = (TextView)view.findViewById(R.id.showerPeak);
            holder.showerTonight = (LinearLayout)view.findViewById(R.id.showerTonight);

            view.setTag(holder);
        }

        holder.showerTonight.setVisibility(View.GONE);

        Calendar            cal = Calendar.getInstance(TimeZone.getDefault());
        // Abbreviated month and day in the device's default locale. The day suffix is added
        // separately as HTML.
        SimpleDateFormat    sdf = new SimpleDateFormat("MMM d");

        String startDate = sdf.format(apiResult.result.get(i).startDate);
        cal.setTime(apiResult.result.get(i).startDate);
        // The suffix from Utils is wrapped in sup and small tags, so Html.fromHtml renders it
        // raised and smaller right after the day number.
        String startSuffix = "<sup><small>" + Utils.getDayOfMonthSuffix(cal.get(Calendar.DAY_OF_MONTH)) + "</small></sup>";
        String endDate = sdf.format(apiResult.result.get(i).endDate);
        cal.setTime(apiResult.result.get(i).endDate);
        String endSuffix = "<sup><small>" + Utils.getDayOfMonthSuffix(cal.get(Calendar.DAY_OF_MONTH)) + "</small></sup>";
        // Read while cal still holds endDate, so the year shown is the end date's year. It must
        // come before cal is moved to peakDate.
        int year = cal.get(Calendar.YEAR);
        cal.setTime(apiResult.result.get(i).peakDate);

        StringBuilder peakDate = new StringBuilder();
        peakDate.append("Peak: ");
        peakDate.append(sdf.format(cal.getTime()));
        peakDate.append("-");
        // The peak is shown as a night spanning two dates: the peak date and the day after.
        // Calendar.add rolls over month ends, so a peak on a month's last day reads as that day
        // through day 1 of the next month.
        cal.add(Calendar.DAY_OF_MONTH, 1);
        peakDate.append(sdf.format(cal.getTime()));
        peakDate.append(" night");

        // The moon icon follows the moon's age at peak and switches with the activity's night
        // mode.
        holder.moonImage.setImageResource(Utils.getMoonResource(mContext, apiResult.result.get(i).peakMoon.age, ((AMSActivity)mContext).isNightMode()));
        holder.showerName.setText(apiResult.result.get(i).name);
        holder.showerActive.setText(Html.fromHtml("From " + startDate + startSuffix + " to " + endDate + endSuffix + " " + year));
        holder.showerPeak.setText(Html.fromHtml(peakDate.toString()));
        // Set on every bind because a recycled row keeps the visibility of whatever shower it
        // showed before.
        holder.showerTonight.setVisibility(apiResult.result.get(i).peakTonight ? View.VISIBLE : View.GONE);

        return view;
    }

    private void cacheShowerDetails() {
        // A plain thread is enough here: the loop only queues requests on ApiBase's shared queue,
        // and nothing is reported back.
        new Thread(new CacheShowerDetails()).start();
    }

    private class CacheShowerDetails implements Runnable {
        public CacheShowerDetails() {
        }

        @Override
        public void run() {
            ShowerDetailApi api;

            // Reads apiResult from this thread. Each ShowerDetailApi has no callback, so its only
            // effect is ApiBase saving the response under "showerdetail" plus the shower id.
            for (int i = 0; i < apiResult.result.size(); i++) {
                api = new ShowerDetailApi(mContext);
                api.year = Calendar.getInstance().get(Calendar.YEAR);
                api.showerId = apiResult.result.get(i).showerId;
                api.call();
            }
        }
    }

    /**
     * Holds the row's child views so rebinding skips lookups. It is stored as the row view's tag.
     */
    private class ViewHolder {
        public ImageView moonImage;
        public TextView showerName;
        public TextView showerActive;
        public TextView showerPeak;
        public LinearLayout showerTonight;
    }

    /**
     * Called after each successful load, including a load served from the cache after a network
     * error.
     */
    public interface ShowerListener {
        void onResult();
    }
}
