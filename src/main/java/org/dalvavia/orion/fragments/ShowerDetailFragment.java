/*
 * Detail screen for one meteor shower, identified by an id and name stored in the fragment's
 * arguments. onCreate starts a request for this year's data, and the response is kept in apiResult
 * and written into the views by updateLayoutValues. Each text view's layout text is kept in its
 * tag as a template with {placeholder} markers, which are replaced with values from the response,
 * and the main layout stays invisible until that happens. A radiant map image, when a drawable
 * with a matching name exists, can be opened in a full-screen zoomable overlay that hides the
 * action bar until it is closed. If loading fails, an error dialog's OK button leaves the screen.
 */
package org.dalvavia.orion.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.dalvavia.orion.R;
import org.dalvavia.orion.apis.ApiBase;
import org.dalvavia.orion.apis.ShowerDetailApi;
import org.dalvavia.orion.utils.Utils;

public class ShowerDetailFragment extends BaseFragment implements ISimpleDialogListener {

    /**
     * Request code for the load error dialog, checked in onPositiveButtonClicked to go back.
     */
    public static final int SHOWER_DETAIL_LOAD_ERROR_DIALOG_ID = 1001;

    /**
     * Last successful response; it stays null until loading succeeds, and while it is set a
     * recreated view is filled from it without a new request.
     */
    private ShowerDetailApi.ApiResult apiResult = null;
    private LinearLayout showerDetailMainLayout;
    private ImageView moonImage;
    private TextView shower_name;
    private TextView shower_class;
    private TextView shower_active;
    private TextView shower_moon;
    private TextView shower_peak;
    private TextView shower_desc;
    private TextView shower_radiant;
    private TextView shower_zhr;
    private TextView shower_velocity;
    private TextView shower_parent_object;
    private ViewGroup showerTonight;
    private ViewGroup showerImageBox;
    private ImageView showerImage;
    private Button showerImageButton;
    private ViewGroup showerRadiantImageBox;
    private ImageViewTouch showerRadiantImage;
    private Button showerRadiantImageCloseButton;

    /**
     * A new fragment is made on each call; the id and name go into the arguments bundle, so
     * getShowerId and getShowerName can read them back later, and the back button is turned on for
     * this screen.
     */
    public static ShowerDetailFragment newInstance(int showerId, String showerName) {
        ShowerDetailFragment instance = new ShowerDetailFragment();
        Bundle args = new Bundle();
        args.putInt("shower_id", showerId);
        args.putString("shower_name", showerName);
        instance.setArguments(args);
        instance.showBackButton = true;
        return instance;
    }

    /**
     * Returns the ID of the shower to display.
     */
    public int getShowerId() {
        // Returns 0 if no id was stored in the arguments.
        return getArguments().getInt("shower_id", 0);
    }

    /**
     * Returns the name of the shower to display.
     */
    public String getShowerName() {
        return getArguments().getString("shower_name");
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // A request is only made when no result is held yet.
        if (apiResult == null) {
            refresh();
        }

        activity.setTitle(getString(R.string.title_showers));
        // The subtitle first shows the name passed in, and updateLayoutValues later replaces it
        // with the name from the response.
        activity.setSubTitle(getShowerName());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.showers_details, container, false);

        // Main Layout
        showerDetailMainLayout = (LinearLayout) view.findViewById(R.id.showerDetailMainLayout);
        // Invisible rather than GONE, so the layout keeps its space while data loads and is only
        // shown once updateLayoutValues has filled it.
        showerDetailMainLayout.setVisibility(View.INVISIBLE);

        // Moon Image
        moonImage = (ImageView) view.findViewById(R.id.moonImage);

        // Name
        shower_name = (TextView) view.findViewById(R.id.shower_name);
        // The layout text is saved as the template; later updates always read placeholders from
        // the tag, so filling the view again starts from the untouched template and not from the
        // text already replaced.
        shower_name.setTag(shower_name.getText().toString());

        // Class
        shower_class = (TextView) view.findViewById(R.id.shower_class);
        shower_class.setTag(shower_class.getText().toString());

        // Active Dates
        shower_active = (TextView) view.findViewById(R.id.shower_active);
        shower_active.setTag(shower_active.getText().toString());

        // Peak Active Moon
        shower_moon = (TextView) view.findViewById(R.id.shower_moon);
        shower_moon.setTag(shower_moon.getText().toString());

        // Peak Date
        shower_peak = (TextView) view.findViewById(R.id.shower_peak);
        shower_peak.setTag(shower_peak.getText().toString());

        // Description
        shower_desc = (TextView) view.findViewById(R.id.shower_desc);
        shower_desc.setTag(shower_desc.getText().toString());

        // Radiant
        shower_radiant = (TextView) view.findViewById(R.id.shower_radiant);
        shower_radiant.setTag(shower_radiant.getText().toString());

        // Zhr
        shower_zhr = (TextView) view.findViewById(R.id.shower_zhr);
        shower_zhr.setTag(shower_zhr.getText().toString());

        // Velocity
        shower_velocity = (TextView) view.findViewById(R.id.shower_velocity);
        shower_velocity.setTag(shower_velocity.getText().toString());

        // Parent Object
        shower_parent_object = (TextView) view.findViewById(R.id.shower_parent_object);
        shower_parent_object.setTag(shower_parent_object.getText().toString());

        // Peak Date Indicator
        showerTonight = (ViewGroup) view.findViewById(R.id.showerTonight);
        // The tonight marker, image box, thumbnail and image button start hidden, and
        // updateLayoutValues shows only the ones that apply.
        showerTonight.setVisibility(View.GONE);

        // Shower Image
        showerImageBox = (ViewGroup) view.findViewById(R.id.showerImageBox);
        showerImageBox.setVisibility(View.GONE);
        showerImage = (ImageView) view.findViewById(R.id.showerImage);
        showerImage.setVisibility(View.GONE);
        showerImageButton = (Button) view.findViewById(R.id.showerImageButton);
        showerImageButton.setVisibility(View.GONE);

        // Shower Radiant Image Overlay
        showerRadiantImageBox = (ViewGroup) view.findViewById(R.id.showerRadiantImageBox);
        showerRadiantImageBox.setVisibility(View.GONE);
        showerRadiantImage = (ImageViewTouch) view.findViewById(R.id.showerRadiantImage);
        // The overlay image fits the screen at first and is drawn with a matrix scale, which the
        // zoomable view uses for pinch and pan.
        showerRadiantImage.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        showerRadiantImage.setScaleType(ImageView.ScaleType.MATRIX);
        showerRadiantImage.setAdjustViewBounds(true);

        showerRadiantImageCloseButton = (Button) view.findViewById(R.id.showerRadiantImageCloseButton);
        showerRadiantImageCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showerRadiantImageBox.setVisibility(View.GONE);
                // Closing the overlay brings back the action bar that displayRadiantMap hid.
                activity.getSupportActionBar().show();
            }
        });

        // This covers a view created after the data has already arrived; otherwise the callback
        // fills the views once the response comes in.
        if (apiResult != null) {
            updateLayoutValues();
        }

		return view;
	}

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Shows a loading message and requests the shower's data for the current calendar year. On
     * success the response is stored and the views are filled; on failure an error dialog is shown
     * whose OK button leaves the screen. The loading message is hidden after either branch.
     */
    public void refresh() {
        activity.showLoadingMessage();
        ShowerDetailApi api = new ShowerDetailApi(activity);
        api.year = Calendar.getInstance().get(Calendar.YEAR);
        api.showerId = getShowerId();
        api.setCallback(new ApiBase.ApiCallback<ShowerDetailApi.ApiResult>() {
            @Override
            public void onResponse(boolean responseOk, ShowerDetailApi.ApiResult response) {
                if (responseOk) {
                    apiResult = response;
                    updateLayoutValues();
                } else {
                    SimpleDialogFragment.createBuilder(activity, activity.getSupportFragmentManager())
                            .setTargetFragment(ShowerDetailFragment.this, SHOWER_DETAIL_LOAD_ERROR_DIALOG_ID)
                            .setTitle(getString(R.string.Error))
                            .setMessage(getString(R.string.connection_error))
                            .setCancelable(false)
                            .setPositiveButtonText(getString(R.string.OK))
                            .show();
                }
                activity.hideLoadingMessage();
            }
        });
        api.call();
    }

    /**
     * The pattern letters are passed without a locale, which is why the lint warning is
     * suppressed.
     */
    @SuppressLint("SimpleDateFormat")
    public void updateLayoutValues() {
        activity.setSubTitle(apiResult.result.name);

        // Moon Image
        moonImage.setImageResource(Utils.getMoonResource(activity, apiResult.result.peakMoon.age, activity.isNightMode()));

        // Active Dates
        Calendar c = Calendar.getInstance(TimeZone.getDefault());
        // Dates are shown as a short month and day followed by a superscript day suffix inside sup
        // and small tags; the end date also has its year after a space, and the text is turned
        // into styled text by Html.fromHtml below.
        String startMonth = new SimpleDateFormat("MMM d").format(apiResult.result.startDate);
        c.setTime(apiResult.result.startDate);
        String startSuffix = "<sup><small>" + Utils.getDayOfMonthSuffix(c.get(Calendar.DAY_OF_MONTH)) + "</small></sup>";
        String startDate = startMonth + startSuffix;
        String endMonth = new SimpleDateFormat("MMM d").format(apiResult.result.endDate);
        c.setTime(apiResult.result.endDate);
        String endSuffix = "<sup><small>" + Utils.getDayOfMonthSuffix(c.get(Calendar.DAY_OF_MONTH)) + "</small></sup>";
        String endDate = endMonth + endSuffix + " " + c.get(Calendar.YEAR);

        // Peak Date
        String peakDate = new SimpleDateFormat("MMM d, yyyy").format(apiResult.result.peakDate);

        // Replace Text Tags
        shower_name.setText(shower_name.getTag().toString().replace("{shower_name}", apiResult.result.name));
        shower_class.setText(shower_class.getTag().toString().replace("{shower_class}", String.valueOf(apiResult.result.showerClass)));
        shower_active.setText(Html.fromHtml(shower_active.getTag().toString().replace("{shower_start_date}", startDate).replace("{shower_end_date}", endDate)));
        // The moon age is shown with at most one decimal, so 12.34 becomes "12.3", and the
        // illumination fraction is turned into a percent, so 0.87 becomes "87%".
        shower_moon.setText(shower_moon.getTag().toString().replace("{peak_moon_age}", new DecimalFormat("##.#").format(apiResult.result.peakMoon.age)).replace("{peak_moon_illumination}", new DecimalFormat("###%").format(apiResult.result.peakMoon.illumination)));
        // The year placeholder is filled from the year echoed in the response's input, which is
        // the year refresh sent.
        shower_peak.setText(shower_peak.getTag().toString().replace("{shower_peak_date}", peakDate).replace("{year}", apiResult.input.get("year")));
        // Newlines are removed from the description before it is placed in the template.
        shower_desc.setText(shower_desc.getTag().toString().replace("{shower_description}", apiResult.result.description.replace("\n", "")));
        // A leading plus is added only for a non-negative declination, since a negative value
        // already carries its minus sign, and a degree sign follows the number.
        shower_radiant.setText(shower_radiant.getTag().toString().replace("{shower_radiant}", apiResult.result.radRa + " " + (apiResult.result.radDec >= 0 ? "+" : "") + apiResult.result.radDec + '\u00B0'));
        shower_zhr.setText(shower_zhr.getTag().toString().replace("{shower_zhr}", apiResult.result.zhr));
        shower_velocity.setText(shower_velocity.getTag().toString().replace("{shower_velocity_mi}", String.valueOf(apiResult.result.velocityMi)).replace("{shower_velocity_km}", String.valueOf(apiResult.result.velocityKm)).replace("{shower_velocity_type}", String.valueOf(apiResult.result.velocityType)));
        shower_parent_object.setText(shower_parent_object.getTag().toString().replace("{shower_parent_object}", apiResult.result.parentObject));

        // Show if peak date is tonight.
        showerTonight.setVisibility(apiResult.result.peakTonight ? View.VISIBLE : View.INVISIBLE);

        // Make layout visible
        showerDetailMainLayout.setVisibility(View.VISIBLE);

        // Shower Image
        final int showerImageResource = Utils.getDrawableResourceIdFromName(activity, (activity.isNightMode() ? "night_" : "") + "radiant_map_" + apiResult.result.name.toLowerCase().replace(" ", "_"));
        // Drawable names come from the shower name in lower case with spaces turned into
        // underscores, with a night prefix in night mode and a thumb suffix for the preview; for
        // example, "Eta Aquariids" in night mode gives "night_radiant_map_eta_aquariids" and
        // "night_radiant_map_eta_aquariids_thumb".
        int showerImageResourceThumb = Utils.getDrawableResourceIdFromName(activity, (activity.isNightMode() ? "night_" : "") + "radiant_map_" + apiResult.result.name.toLowerCase().replace(" ", "_") + "_thumb");
        // The image box is shown only when the full map is found; a result above 0 counts as
        // found.
        if (showerImageResource > 0) {
            showerImageBox.setVisibility(View.VISIBLE);
            // A thumbnail, when present, is shown and opens the map on tap; otherwise a plain
            // button opens the same map.
            if (showerImageResourceThumb > 0) {
                showerImage.setVisibility(View.VISIBLE);
                showerImage.setImageResource(showerImageResourceThumb);
                showerImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        displayRadiantMap(showerImageResource);
                    }
                });
            } else {
                showerImageButton.setVisibility(View.VISIBLE);
                showerImageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        displayRadiantMap(showerImageResource);
                    }
                });
            }
        }
    }

    /**
     * Hides the action bar so the overlay covers the whole screen, then shows the chosen map in
     * the zoomable view; the overlay's close button undoes both steps.
     */
    private void displayRadiantMap(int resourceId) {
        activity.getSupportActionBar().hide();
        showerRadiantImage.setImageResource(resourceId);
        showerRadiantImageBox.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPositiveButtonClicked(int requestCode) {
        switch (requestCode) {
            case SHOWER_DETAIL_LOAD_ERROR_DIALOG_ID:
                // OK on the load error dialog leaves this screen, since nothing could be shown.
                activity.popBackStack();
                break;
        }
    }

    @Override
    public void onNegativeButtonClicked(int requestCode) {
    }

}
