package org.dalvavia.orion.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;

import org.dalvavia.orion.R;

public class SplashActivity extends Activity {
	/**
	 * Delay in milliseconds before the main activity is started.
	 */
	private final int SPLASH_DISPLAY_LENGHT = 500;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// Nothing cancels this callback, so it still starts AMSActivity even if the user leaves
		// the splash screen before the delay ends.
		new Handler().postDelayed(new Runnable(){
            @Override
            public void run() {
                /* Create an intent that will start the main activity. */
                Intent mainIntent = new Intent(SplashActivity.this, AMSActivity.class);
                SplashActivity.this.startActivity(mainIntent);

                /* Finish splash activity so user cant go back to it. */
                SplashActivity.this.finish();
            }
        }, SPLASH_DISPLAY_LENGHT);
	}
}
