/*
 * App-wide constants: two gradient stop tables, one of which AMSActivity uses for the content
 * background depending on night mode; the shared preferences file name under which the night mode
 * flag is kept; backend addresses; the platform name; and logging switches.
 */
package org.dalvavia.orion;

import org.dalvavia.orion.helpers.GradientColor;

public class Constants {
	
	public static final GradientColor[] mainBackGroundGradient = new GradientColor[] {
		new GradientColor(255, 48, 98, 161, 0),
		new GradientColor(255, 15, 43, 80, 5),
		new GradientColor(255, 7, 10, 29, 15),
		new GradientColor(255, 0, 0, 0, 100)
	};
	
	public static final GradientColor[] nightMainBackGroundGradient = new GradientColor[] {
		new GradientColor(255, 45, 2, 2, 0),
		new GradientColor(255, 45, 2, 2, 100)
	};
	
	public static final int NUM_REPORT_PASSES = 3;
	
	/**
	 * AMSActivity opens this file with getSharedPreferences in private mode to read and write its
	 * "nightMode" boolean.
	 */
	public static final String PREFS_KEY = "AmsPrefs";
	
	public static final String API_URL = "https://www.app-backend.example/members/app";
	public static final String FORGOT_PASSWORD_URL = "https://www.app-backend.example/members/user/forgot_password";
	
	public static final String API_PLATFORM = "android";
	
	public static final boolean DEBUG = false;
	public static final boolean LOGGING_ENABLED = false;
	public static final String LOG_TAG = "AMS_Orion";
}
