package org.dalvavia.orion.utils;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;

import org.dalvavia.orion.Constants;

import java.util.Locale;

/**
 * Assorted static helpers shared by the activities, fragments and adapters.
 */
public class Utils {

    /** Length of the synodic month in days. */
    private static final double SYNODIC_MONTH = 29.530588;

    /** Number of moon phase images (moon_phase_0 .. moon_phase_7). */
    private static final int MOON_PHASES = 8;

    /**
     * Hide the soft keyboard if it is showing for the activity.
     *
     * @param activity the activity whose window holds the keyboard
     */
    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = activity.getCurrentFocus();
        if (focus == null) {
            focus = activity.getWindow().getDecorView();
        }
        imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }

    /**
     * Write an info line to the log under Constants.LOG_TAG, only when logging is enabled.
     */
    public static void logInfo(String message) {
        if (Constants.LOGGING_ENABLED) {
            Log.i(Constants.LOG_TAG, message);
        }
    }

    /**
     * Get the drawable of the moon phase for a moon age. The month is split in 8 equal buckets
     * centred on each phase: 0 is the new moon, 4 the full moon.
     *
     * @param context the context to look the drawable up in
     * @param age the moon age in days
     * @param night true for the night mode image (night_ prefix)
     * @return the drawable resource id
     */
    public static int getMoonResource(Context context, double age, boolean night) {
        int phase = (int) (Math.round(age / SYNODIC_MONTH * MOON_PHASES) % MOON_PHASES);
        if (phase < 0) {
            phase += MOON_PHASES;
        }
        return getDrawableResourceIdFromName(context, (night ? "night_" : "") + "moon_phase_" + phase);
    }

    /**
     * The English ordinal suffix for a day of the month, e.g. 1 -> "st", 12 -> "th", 22 -> "nd".
     */
    public static String getDayOfMonthSuffix(int day) {
        if (day >= 11 && day <= 13) {
            return "th";
        }
        switch (day % 10) {
            case 1: return "st";
            case 2: return "nd";
            case 3: return "rd";
            default: return "th";
        }
    }

    /**
     * Look a drawable up by its name.
     *
     * @return the resource id, or 0 when there is no such drawable
     */
    public static int getDrawableResourceIdFromName(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /**
     * Check that the text looks like an email address.
     */
    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Turn a spinner label into the value stored in a report: upper case, spaces to underscores
     * ("Not sure" -> "NOT_SURE").
     */
    public static String convertToObj(String label) {
        return label.toUpperCase(Locale.US).replace(' ', '_');
    }

    /**
     * Turn a stored report value back into label form ("NOT_SURE" -> "Not sure"). A value that was
     * never set (null) stays null.
     */
    public static String convertFromObj(String value) {
        if (value == null || value.length() == 0) {
            return value;
        }
        String label = value.replace('_', ' ').toLowerCase(Locale.US);
        return label.substring(0, 1).toUpperCase(Locale.US) + label.substring(1);
    }

    /**
     * Find the position of a label in an adapter, comparing case-insensitively.
     *
     * @return the position, or 0 (the first item) when the label is null or not found
     */
    public static int apdaterIndexOf(Adapter adapter, String label) {
        if (label == null) {
            return 0;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            if (label.equalsIgnoreCase(adapter.getItem(i).toString())) {
                return i;
            }
        }
        return 0;
    }
}
