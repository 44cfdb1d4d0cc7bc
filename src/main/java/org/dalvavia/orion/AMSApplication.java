/*
 * Keeps a static reference to the application and checks once, at process start, whether a Wi-Fi
 * or mobile network is connected. The static getters then give that result and the cache directory
 * to code that has no Context of its own.
 */
package org.dalvavia.orion;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

public class AMSApplication extends Application {
	/**
	 * Set in onCreate; getCacheLocation dereferences it, so it works only after the application
	 * has been created.
	 */
	private static Context mContext;
	private static boolean wifiConnected = false;
	private static boolean mobileConnected = false;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		mContext = this;
		checkNetworkStatus();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	/**
	 * The flags are only ever set to true and this scan runs once, from onCreate, so they describe
	 * connectivity at startup.
	 */
	private void checkNetworkStatus() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfo = cm.getAllNetworkInfo();
		for (NetworkInfo ni : netInfo) {
			if (ni.getTypeName().equalsIgnoreCase("WIFI"))
				if (ni.isConnected())
					wifiConnected = true;
			if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
				if (ni.isConnected())
					mobileConnected = true;
		}
	}
	
	public static File getCacheLocation() {
		return mContext.getCacheDir();
	}
	
	public static boolean hasConnection() {
		return isWifiConnected() || isMobileConnected();
	}
	
	public static boolean isWifiConnected() {
		return wifiConnected;
	}
	
	public static boolean isMobileConnected() {
		return mobileConnected;
	}
	
}
