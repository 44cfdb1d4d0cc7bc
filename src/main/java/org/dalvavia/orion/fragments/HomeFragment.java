/*
 * Fetches dashboard data through DashboardApi and fills three boxes: the current moon, the showers
 * active now, and the next major shower peak. newInstance keeps one shared object, so apiResult
 * lives on when the view is rebuilt. onCreate fetches only when no result is held yet.
 * onCreateView binds the views with all boxes hidden and fills them at once if data is already
 * there; otherwise the API callback fills them when data arrives. A box becomes visible only when
 * its part of the result is present. Tapping a shower opens ShowersFragment or
 * ShowerDetailFragment through the activity's addFragmentToPath.
 */
package org.dalvavia.orion.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.dalvavia.orion.AMSApplication;
import org.dalvavia.orion.R;
import org.dalvavia.orion.apis.ApiBase;
import org.dalvavia.orion.apis.DashboardApi;
import org.dalvavia.orion.models.ShowerModel;
import org.dalvavia.orion.utils.Utils;

/**
 * A fragment representing the Home page.
 */
public class HomeFragment extends BaseFragment {

    /**
     * Kept until replaced; newInstance hands back this same object on every call.
     */
    private static HomeFragment instance = null;

    /**
     * The last successful dashboard response. updateLayoutValues renders only from this field.
     */
    private DashboardApi.ApiResult apiResult = null;

    // First Box: MOON
    private LinearLayout homeFirstBox;
    private TextView currentDate;
    private ImageView moonImage;
    private TextView percentFull;
    private TextView daysOld;

    // Second Box: Active Showers
    private LinearLayout homeSecondBox;
    private LinearLayout currentShowers;
    private TextView numCurrentActiveShower;

    // Third Box: Next Shower Peak
    private LinearLayout homeThirdBox;
    private LinearLayout nextShowerPeak;
    private TextView next_shower_peak_name;
    private TextView next_peak_date;
    private LinearLayout peak_night_container;

    public static HomeFragment newInstance() {
        if (instance == null) {
            instance = new HomeFragment();
        }
        return instance;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (apiResult == null) {
            refresh();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.home, container, false);

        homeFirstBox = (LinearLayout) view.findViewById(R.id.homeFirstBox);
        // INVISIBLE rather than GONE keeps the box's space while data loads.
        homeFirstBox.setVisibility(View.INVISIBLE);
        currentDate = (TextView) view.findViewById(R.id.currentDate);
        moonImage = (ImageView) view.findViewById(R.id.moonImage);
        percentFull = (TextView) view.findViewById(R.id.percentFull);
        daysOld = (TextView) view.findViewById(R.id.daysOld);

        homeSecondBox = (LinearLayout) view.findViewById(R.id.homeSecondBox);
        homeSecondBox.setVisibility(View.INVISIBLE);
        currentShowers = (LinearLayout) view.findViewById(R.id.currentShowers);
        numCurrentActiveShower = (TextView) view.findViewById(R.id.numCurrentActiveShower);
        // The layout text is a template with an {active_show_num} placeholder. It is saved in the
        // tag because setText later overwrites the text, and each refill must start from the
        // template.
        numCurrentActiveShower.setTag(numCurrentActiveShower.getText().toString());

        homeThirdBox = (LinearLayout) view.findViewById(R.id.homeThirdBox);
        homeThirdBox.setVisibility(View.INVISIBLE);
        nextShowerPeak = (LinearLayout) view.findViewById(R.id.nextShowerPeak); // the layout container
        next_shower_peak_name = (TextView) view.findViewById(R.id.next_shower_peak_name);
        // Keeps the layout's original text in the tag. The name itself is later set directly from
        // the result.
        next_shower_peak_name.setTag(next_shower_peak_name.getText().toString());
        next_peak_date = (TextView) view.findViewById(R.id.next_peak_date);
        // Saves the template holding the {next_peak_date} and {percent_next} placeholders before
        // setText overwrites it.
        next_peak_date.setTag(next_peak_date.getText().toString());
        peak_night_container = (LinearLayout) view.findViewById(R.id.peak_night_container);

        // The data is already held from an earlier fetch, so it is shown without a new network
        // call.
        if (apiResult != null) {
            updateLayoutValues();
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Highlights the "dashboard" entry in the activity's menu.
        activity.setSelectedMenuItem("dashboard");
        activity.setTitle(getString(R.string.title_home));
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Relies on activity, which onAttach sets before onCreate calls this method.
     */
    public void refresh() {
        // show loading view because we are calling for data
        activity.showLoadingMessage();

        DashboardApi api = new DashboardApi(activity);
        api.setCallback(new ApiBase.ApiCallback<DashboardApi.ApiResult>() {
            @Override
            public void onResponse(boolean responseOk, DashboardApi.ApiResult response) {
                if (responseOk) {
                    // The response is stored before rendering because updateLayoutValues reads
                    // apiResult, not the callback argument.
                    apiResult = response;
                    updateLayoutValues();
                } else {
                    // A failure shows a dialog only when there is no connection. Other failures
                    // leave the boxes hidden. The activity's strings serve also when the user
                    // has left this screen meanwhile.
                    if (!AMSApplication.hasConnection()) {
                        SimpleDialogFragment
                                .createBuilder(activity, activity.getSupportFragmentManager())
                                .setTitle(activity.getString(R.string.Error))
                                .setMessage(activity.getString(R.string.connection_error))
                                .setCancelable(false)
                                .setPositiveButtonText(activity.getString(R.string.OK))
                                .show();
                    }
                }
                // Runs after both branches, so the loading message set at the start is always
                // cleared.
                activity.hideLoadingMessage();
            }
        }).call();
    }

    @SuppressLint("SimpleDateFormat")
    public void updateLayoutValues() {
        Date today = new Date(System.currentTimeMillis());
        // The peak-night notice is hidden on each fill and shown again only when the peak day
        // matches today.
        peak_night_container.setVisibility(View.GONE);

        if (apiResult != null && apiResult.result != null) {

            if (apiResult.result.currentMoon != null) {
                // first box: MOON
                String moonDate = "Unknown";
                try {
                    // Reformats the request's "date" input from "yyyy-MM-dd HH:mm:ss" to a
                    // month-name form. If parsing fails, "Unknown" is shown instead.
                    moonDate = new SimpleDateFormat("MMM d, yyyy").format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(apiResult.input.get("date")));
                } catch (ParseException e) {
                    // keep "Unknown" when the date can't be parsed
                }
                // The image depends on the moon's age in days and on whether the activity is in
                // night mode.
                moonImage.setImageResource(Utils.getMoonResource(activity, apiResult.result.currentMoon.age, activity.isNightMode()));
                currentDate.setText(moonDate);
                // The "###%" pattern multiplies by 100 and rounds, so an illumination of 0.456
                // becomes "46%" in place of {percent}.
                percentFull.setText(
                        activity.getString(R.string.full).replace(
                                "{percent}",
                                new DecimalFormat("###%").format(apiResult.result.currentMoon.illumination)
                        )
                );
                // The "##.#" pattern keeps at most one decimal, so an age of 12.34 shows as "12.3"
                // and 3.0 shows as "3".
                daysOld.setText(
                        activity.getString(R.string.days_old).replace(
                                "{days_old}",
                                new DecimalFormat("##.#").format(apiResult.result.currentMoon.age)
                        )
                );

                homeFirstBox.setVisibility(View.VISIBLE);
            }

            // second box: Current Active Showers
            if (apiResult.result.currentShowers != null && apiResult.result.currentShowers.size() > 0) {

                // include current showers in activity data so it can be used by other views
                activity.setCurrentShowers(apiResult.result.currentShowers);

                // With 3 showers the placeholder becomes "3" and "s" is appended; with exactly 1,
                // no suffix is added.
                numCurrentActiveShower.setText(numCurrentActiveShower.getTag().toString().replace(
                        "{active_show_num}", String.valueOf(apiResult.result.currentShowers.size())
                ) + (apiResult.result.currentShowers.size() > 1 ? "s" : ""));
                // Adds one row per shower, each built by createCurrentShowerView with its own
                // click target.
                for (int i = 0; i < apiResult.result.currentShowers.size(); i++) {
                    currentShowers.addView(createCurrentShowerView(apiResult.result.currentShowers.get(i)));
                }

                // setup onClick for view
                currentShowers.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activity.addFragmentToPath(ShowersFragment.newInstance());
                        }
                    }
                );

                homeSecondBox.setVisibility(View.VISIBLE);
            }

            // third box: Next Shower Peak
            if (apiResult.result.nextMajorShower != null) {

                // setup onClick for view
                nextShowerPeak.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activity.addFragmentToPath(ShowerDetailFragment.newInstance(
                                    apiResult.result.nextMajorShower.showerId,
                                    apiResult.result.nextMajorShower.name
                            ));
                        }
                    }
                );

                next_shower_peak_name.setText(apiResult.result.nextMajorShower.name);
                // Fills both placeholders: the peak date in month-name form, and the moon
                // illumination on the peak night as a rounded percentage.
                next_peak_date.setText(
                        next_peak_date.getTag().toString().replace(
                                "{next_peak_date}",
                                new SimpleDateFormat("MMM d, yyyy").format(apiResult.result.nextMajorShower.peakDate)
                        ).replace(
                                "{percent_next}",
                                new DecimalFormat("###%").format(apiResult.result.nextMajorShower.peakMoon.illumination)
                        )
                );
                // show the peak night notice when the peak falls on today's date
                SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd");
                // Comparing yyyyMMdd strings in the default time zone matches on calendar day
                // alone, so any time on today's date counts.
                if (dayFormat.format(apiResult.result.nextMajorShower.peakDate).equals(dayFormat.format(today))) {
                    peak_night_container.setVisibility(View.VISIBLE);
                }

                homeThirdBox.setVisibility(View.VISIBLE);
            }
        }
    }

    @SuppressLint("SimpleDateFormat")
    private View createCurrentShowerView(final ShowerModel showerModel) {
        // Inflated with no parent because the caller adds it to currentShowers.
        View view = activity.getLayoutInflater().inflate(R.layout.home_current_shower, null);

        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());


        // Each end of the period is shown as "MMM d" followed by the day suffix from Utils,
        // rendered as small superscript HTML.
        String startMonth = new SimpleDateFormat("MMM d").format(showerModel.startDate);
        calendar.setTime(showerModel.startDate);
        String startSuffix = "<sup><small>" + Utils.getDayOfMonthSuffix(calendar.get(Calendar.DAY_OF_MONTH)) + "</small></sup>";

        String endMonth = new SimpleDateFormat("MMM d").format(showerModel.endDate);
        calendar.setTime(showerModel.endDate);
        String endSuffix = "<sup><small>" + Utils.getDayOfMonthSuffix(calendar.get(Calendar.DAY_OF_MONTH)) + "</small></sup>";

        // Read after the calendar was set to endDate, so the shown year is the end date's year.
        int year = calendar.get(Calendar.YEAR);

        TextView cur_active_shower_name = (TextView) view.findViewById(R.id.cur_active_shower_name);
        // Html.fromHtml renders the small class label after the name.
        cur_active_shower_name.setText(
                Html.fromHtml(showerModel.name + "<small>- class " + showerModel.showerClass + "</small>")
        );
        TextView cur_active_shower_period = (TextView) view.findViewById(R.id.cur_active_shower_period);
        cur_active_shower_period.setText(
                Html.fromHtml(startMonth + startSuffix + " - " + endMonth + endSuffix + " " + year)
        );
        ViewGroup showerTonight = (ViewGroup) view.findViewById(R.id.showerTonight);
        // INVISIBLE keeps the row height the same whether or not the shower peaks tonight.
        showerTonight.setVisibility(showerModel.peakTonight ? View.VISIBLE : View.INVISIBLE);

        view.setOnClickListener(
            new View.OnClickListener () {
                @Override
                public void onClick(View v) {
                    // Opens the detail screen for this row's shower by its id and name.
                    activity.addFragmentToPath(ShowerDetailFragment.newInstance(showerModel.showerId, showerModel.name));
                }
            }
        );

        return view;
    }
}
