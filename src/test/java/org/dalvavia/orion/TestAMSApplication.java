package org.dalvavia.orion;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's application for the tests. Its default network infos carry no type name, which
 * a real device always gives: this names them as the device would.
 */
public class TestAMSApplication extends AMSApplication {
    @Override
    public void onCreate() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo ni : cm.getAllNetworkInfo())
            ReflectionHelpers.setField(ni, "mTypeName", ni.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        super.onCreate();
    }
}
