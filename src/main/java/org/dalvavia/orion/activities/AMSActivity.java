/*
 * Main screen: a navigation drawer and one content frame where fragments are swapped. Drawer rows,
 * kept in a map by tag, open their screen through addFragmentClearTop, which starts a fresh stack.
 * addFragmentToPath pushes deeper screens, and popBackStack or the back key unwind them, switching
 * the drawer icon and the up arrow as they go. Night mode is read before super.onCreate to pick
 * the theme and gradient; changing it goes through a confirmation dialog, then saves the
 * preference and restarts. It also lazily creates helpers bound to the shared Session and tracks
 * one loading dialog.
 */
package org.dalvavia.orion.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import eu.inmite.android.lib.dialogs.ISimpleDialogCancelListener;
import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dalvavia.orion.Constants;
import org.dalvavia.orion.R;
import org.dalvavia.orion.fragments.AboutFragment;
import org.dalvavia.orion.fragments.BaseFragment;
import org.dalvavia.orion.fragments.HomeFragment;
import org.dalvavia.orion.fragments.LoginFragment;
import org.dalvavia.orion.fragments.SettingsFragment;
import org.dalvavia.orion.fragments.ShowersFragment;
import org.dalvavia.orion.fragments.observing.ObservingStep0LoginFragment;
import org.dalvavia.orion.fragments.report.ReportStep0StartFragment;
import org.dalvavia.orion.helpers.CacheHelper;
import org.dalvavia.orion.helpers.FireballReportHelper;
import org.dalvavia.orion.helpers.GradientFactory;
import org.dalvavia.orion.helpers.MeteorObservingHelper;
import org.dalvavia.orion.helpers.SensorHelper;
import org.dalvavia.orion.helpers.Session;
import org.dalvavia.orion.models.ShowerModel;
import org.dalvavia.orion.utils.Utils;

public class AMSActivity extends ActionBarActivity implements ISimpleDialogListener, ISimpleDialogCancelListener {
	
	/**
	 * Request code given to the night mode dialog so onPositiveButtonClicked can recognise its
	 * answer.
	 */
	public static final int NIGHT_MODE_DIALOG_ID = 1000; 
	
	/**
	 * Drawer rows keyed by strings such as "dashboard" and "login"; the click handlers and the
	 * session listener look rows up by these keys.
	 */
	private Map<String,View> menuItems;

	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	/**
	 * Title restored when the drawer closes; setTitle keeps it current, while mDrawerTitle is
	 * shown only while the drawer is open.
	 */
	private CharSequence mTitle;
	private CharSequence mDrawerTitle;
	/**
	 * Static, so it is shared by all instances in the process. Each row handler calls equals on
	 * it, so it must be non-null before any row is clicked; onCreate sets a placeholder first.
	 */
	private static String selectedMenuViewTag = null;
	private MenuToggleListener menuListener = null;
	
	/**
	 * The only loading dialog tracked; showLoadingMessage dismisses it before creating another.
	 */
	private ProgressDialog pd = null;
	
	private boolean nightMode = false;
	
	/**
	 * These helpers are created on first use by their getters and then reused for the life of the
	 * activity.
	 */
	private SensorHelper sensorHelper = null;
	private MeteorObservingHelper meteorObservingHelper = null;
	private FireballReportHelper fireballReportHelper = null;
	
	private Session session;
	
	/**
	 * Copy made by setCurrentShowers; null until that is first called.
	 */
	private List<ShowerModel> currentShowers;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    		
    		// The preference and setTheme come before super.onCreate and setContentView so the
    		// chosen theme applies to every inflated view.
    		SharedPreferences settings = getSharedPreferences(Constants.PREFS_KEY, MODE_PRIVATE);
		nightMode = settings.getBoolean("nightMode", false);
		
		setTheme(nightMode? R.style.AmsTheme_Red : R.style.AmsTheme);
		
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        super.onCreate(savedInstanceState);
        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Utils.hideSoftKeyboard(this);
        
        setContentView(R.layout.activity_main);
        
        menuItems = new HashMap<String, View>();
        
        session = Session.getInstance(this);
        // The listener looks up the "login" row, which is put into menuItems further down in
        // onCreate; it relies on that entry being present when the state changes.
        session.setSessionListener(new Session.SessionListener() {
			@Override
			public void onStateChanged(Session.SessionState state, String key) {
				switch(state) {
				case LOGGED_IN:
					menuItems.get("login").setVisibility(View.GONE);
					break;
				case LOGGED_OUT:
					menuItems.get("login").setVisibility(View.VISIBLE);
					break;
				default:
				}
			}
		});
        
        mTitle = mDrawerTitle = getString(R.string.app_name);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // enable ActionBar app icon to behave as action to toggle nav drawer
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
      
        // On close, the toggle restores the screen title and clears the subtitle; on open, it
        // shows the drawer title with the version as subtitle. In both cases it rebuilds the
        // options menu and tells menuListener.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                R.string.drawer_open, R.string.drawer_close) {

            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                getSupportActionBar().setTitle(mTitle);
                getSupportActionBar().setSubtitle(null);
                supportInvalidateOptionsMenu();
                
                if(menuListener != null)
                		menuListener.onMenuToggle(false);
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                getSupportActionBar().setTitle(mDrawerTitle);
                try {
					// Looks up this app's own package; if the lookup fails, the subtitle is just
					// cleared.
					PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
					getSupportActionBar().setSubtitle(getString(R.string.Version) + " " + pInfo.versionName);
                } catch (PackageManager.NameNotFoundException e) {
					getSupportActionBar().setSubtitle(null);
                }
                supportInvalidateOptionsMenu();
                
                if(menuListener != null)
                		menuListener.onMenuToggle(true);
            }
        };

        // Set the drawer toggle as the DrawerListener
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        FrameLayout contentView = (FrameLayout) findViewById(R.id.content_frame);
        // Stop table follows the night mode read above, drawn in the BR_TL direction.
        GradientFactory.setBackgroundGradient(contentView, nightMode? Constants.nightMainBackGroundGradient : Constants.mainBackGroundGradient, GradientFactory.BR_TL);
		  
		  // Attached menu item listeners
        
        menuItems.put("dashboard", findViewById(R.id.menu_item_home));
        // Each row follows the same pattern: load its fragment as a new root only when its key
        // differs from selectedMenuViewTag, then always close the drawer.
        menuItems.get("dashboard").setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!selectedMenuViewTag.equals("dashboard"))
					addFragmentClearTop(HomeFragment.newInstance());
				hideMenu();
			}});

        menuItems.put("showers", findViewById(R.id.menu_item_showers));
        menuItems.get("showers").setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!selectedMenuViewTag.equals("showers"))
					addFragmentClearTop(ShowersFragment.newInstance());
				hideMenu();
			}});

        menuItems.put("observing", findViewById(R.id.menu_item_observing));
        menuItems.get("observing").setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!selectedMenuViewTag.equals("observing"))
					addFragmentClearTop(ObservingStep0LoginFragment.newInstance());
				hideMenu();
			}});

        menuItems.put("fireballreport", findViewById(R.id.menu_item_fireball_report));
        menuItems.get("fireballreport").setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!selectedMenuViewTag.equals("fireballreport"))
					addFragmentClearTop(ReportStep0StartFragment.newInstance());
				hideMenu();
			}});

        
        // The login row starts hidden when the session is already logged in; the session listener
        // keeps it in step afterwards.
        menuItems.put("login", findViewById(R.id.menu_item_login));
        menuItems.get("login").setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!selectedMenuViewTag.equals("login"))
					addFragmentClearTop(LoginFragment.newInstance());
				hideMenu();
			}});
        
        if(session.isLoggedIn())
        		menuItems.get("login").setVisibility(View.GONE);

        menuItems.put("settings", findViewById(R.id.menu_item_settings));
        menuItems.get("settings").setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!selectedMenuViewTag.equals("settings"))
					addFragmentClearTop(SettingsFragment.newInstance());
				hideMenu();
			}});

        menuItems.put("about", findViewById(R.id.menu_item_about));
        menuItems.get("about").setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!selectedMenuViewTag.equals("about"))
					addFragmentClearTop(AboutFragment.newInstance());
				hideMenu();
			}});
		
		// End attached menu item listeners
		  
		  setSelectedMenuItem("_default_");
		  // The "_default_" placeholder set just above matches no row key, so this synthetic click
		  // passes the equality check and loads HomeFragment as the first screen.
		  menuItems.get("dashboard").performClick();
		  
		  CacheHelper.getInstance().runQueueScanner(this);
		  CacheHelper.getInstance().runCacheScanner(this);
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onStop()
     */
    @Override
    public void onStop() {
    	super.onStop();
    	// Dismisses any loading dialog so it is not left attached to a window that is going away.
    	hideLoadingMessage();
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy(){
    	super.onDestroy();
    	hideLoadingMessage();
    }
    
    private void hideStatusBar() {
        // Fullscreen and layout-in-screen are added together, but showStatusBar clears only
        // FLAG_FULLSCREEN.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
    }

    private void showStatusBar() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
    
    /**
     * Holds a single listener; a new call replaces the old one, and null stops the drawer open and
     * close callbacks.
     */
    public void setMenuListener(MenuToggleListener menuListener) {
		this.menuListener = menuListener;
    }
    
    public interface MenuToggleListener {
    	public void onMenuToggle(boolean menuOpened); 
    }
    
    /*
     * Inflates the options menu.
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_items, menu);
        return super.onCreateOptionsMenu(menu);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
            return super.onPrepareOptionsMenu(menu);
	}
	/*
	 * Event handler for when a menu item is selected.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mDrawerToggle.onOptionsItemSelected(item)) {
          // The toggle consumes the home tap only while the drawer indicator is enabled; with the
          // up arrow showing, the tap falls through to the switch.
          return true;
        }
        
        // Home acts as up and pops one level; the night_mode item asks to flip the current mode.
        // The drawer is closed after any item.
        switch (item.getItemId()) {
			case android.R.id.home:
				popBackStack();
				break;
			case R.id.night_mode:
				setNightModeWithWarning(!isNightMode());
				break;
			default:
        	}
        hideMenu();
        return super.onOptionsItemSelected(item);
    }
	
	// On back button pressed
	@Override
	public void onBackPressed() {
		// Back first closes an open drawer; only a closed drawer lets the default handling pop a
		// fragment or leave.
		if(mDrawerLayout.isDrawerOpen(GravityCompat.START))
			hideMenu();
		else
			super.onBackPressed();
		
		// The pop above is immediate: with no back-stack entry left, switch back from the up arrow
		// to the drawer indicator.
		if (getSupportFragmentManager().getBackStackEntryCount() == 0)
			mDrawerToggle.setDrawerIndicatorEnabled(true);
		// Reshows the action bar on every back press, in case a screen hid it.
		if(!getSupportActionBar().isShowing())
			getSupportActionBar().show();
	}
	
	public Session getSession() {
		return session;
	}
	
	public boolean isNightMode() {
		return nightMode;
	}
	
	/**
	 * Only shows the dialog; the argument chooses the message. On OK, onPositiveButtonClicked
	 * flips the stored flag: with night mode off, the menu passes true, and OK calls
	 * setNightMode(!false), which is true.
	 */
	public void setNightModeWithWarning(boolean nightMode) {
		SimpleDialogFragment.createBuilder(this, getSupportFragmentManager())
			.setTitle(getString(R.string.night_mode_change))
			.setMessage(nightMode? getString(R.string.night_mode_enable_message) : getString(R.string.night_mode_disable_message))
			.setCancelable(false)
			.setPositiveButtonText(getString(R.string.OK))
			.setNegativeButtonText(getString(R.string.Cancel))
			.setRequestCode(NIGHT_MODE_DIALOG_ID)
			.show();
	}
	
	/**
	 * commit writes synchronously, so the value is on disk before System.exit ends the process.
	 * The relaunched activity reads it in onCreate to choose its theme, so the order of these
	 * steps matters.
	 */
	public void setNightMode(boolean nightMode) {
		this.nightMode = nightMode;
		
		SharedPreferences settings = getSharedPreferences(Constants.PREFS_KEY, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("nightMode", nightMode);
		editor.commit();
		
		Intent intent = getIntent();
		finish();
		startActivity(intent);
		System.exit(0);
	}

	@Override
	public void onPositiveButtonClicked(int requestCode) {
		// Only the night mode request code is acted on; other codes are ignored.
		switch(requestCode)
		{
		case NIGHT_MODE_DIALOG_ID:
			setNightMode(!nightMode);
			break;
		}
	}

	@Override
	public void onNegativeButtonClicked(int requestCode) {
		// Do nothing
	}
	
	@Override
	public void onCancelled(int requestCode) {
		// Do nothing
	}

	/**
	 * Stores the title as well as showing it, so closing the drawer brings it back.
	 */
	@Override
	public void setTitle(CharSequence title) {
		mTitle = title;
		getSupportActionBar().setTitle(mTitle);
	}
	
	public void setSubTitle(CharSequence subtitle) {
		getSupportActionBar().setSubtitle(subtitle);
	}
	
	/**
	 * When using the ActionBarDrawerToggle, you must call it during
	 * onPostCreate() and onConfigurationChanged()...
	 */

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
	  super.onPostCreate(savedInstanceState);
	  // Brings the drawer icon into line with the drawer's restored open or closed state.
	  mDrawerToggle.syncState();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	  super.onConfigurationChanged(newConfig);
	  mDrawerToggle.onConfigurationChanged(newConfig);
	}
	
	public void showMenu() {
        mDrawerLayout.openDrawer(GravityCompat.START);
	}
	
	public void hideMenu() {
		mDrawerLayout.closeDrawer(GravityCompat.START);
	}
	
	/**
	 * Handlers compare against this value, so passing a row's key makes tapping that row only
	 * close the drawer.
	 */
	public void setSelectedMenuItem(String viewTag) {
		AMSActivity.selectedMenuViewTag = viewTag;
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		 super.onAttachFragment(fragment);
	}
	
	/**
	 * Pushes the fragment onto the back stack under its own tag and swaps the drawer icon for the
	 * up arrow, so home taps go to popBackStack.
	 */
	public void addFragmentToPath(BaseFragment fragment) {
		Utils.hideSoftKeyboard(this);
		FragmentManager fragmentManager = getSupportFragmentManager();
	    fragmentManager.beginTransaction()
	        .replace(R.id.content_frame, fragment, fragment.getFragmentTag())
	        .addToBackStack(null)
	        .commit();
	    mDrawerToggle.setDrawerIndicatorEnabled(false);
	}

	/**
	 * Queues a pop of every back stack entry, then the replace, which is not added to the stack,
	 * so the new fragment becomes the root and the drawer icon returns.
	 */
	public void addFragmentClearTop(BaseFragment fragment) {
		Utils.hideSoftKeyboard(this);
		FragmentManager fragmentManager = getSupportFragmentManager();
	    fragmentManager.popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
	    fragmentManager.popBackStack();
	    
	    fragmentManager.beginTransaction()
	        .replace(R.id.content_frame, fragment, fragment.getFragmentTag())
	        .commit();
	    mDrawerToggle.setDrawerIndicatorEnabled(true);
	}
	
	public void popBackStack() {
		popBackStack(1);
	}
	
	/**
	 * Each popBackStack call is queued rather than run at once. The drawer icon returns when the
	 * count read here is at most one; a levels value of zero or less pops nothing but still runs
	 * this check.
	 */
	public void popBackStack(int levels) {
		Utils.hideSoftKeyboard(this);
		FragmentManager fragMan = getSupportFragmentManager();
		for(int i = 0; i < levels; i++)
			fragMan.popBackStack();
		
		if (fragMan.getBackStackEntryCount() <= 1)
			mDrawerToggle.setDrawerIndicatorEnabled(true);
	}
	
	/**
	 * Pops every entry, then calls popBackStack(1), which queues one more pop and runs its drawer
	 * icon check.
	 */
	public void clearBackStack() {
		Utils.hideSoftKeyboard(this);
		getSupportFragmentManager().popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
		popBackStack(1);
	}
	
	public void enforceLogin(BaseFragment frag) {
	}
	
	public SensorHelper getSensorHelper() {
		if(sensorHelper == null) {
			sensorHelper = new SensorHelper(this);
		}
		return sensorHelper;
	}
	
	/**
	 * The helper is chained to this activity's Session so it shares login state with the rest of
	 * the screen.
	 */
	public MeteorObservingHelper getMeteorObservingHelper() {
		if(meteorObservingHelper == null) {
			meteorObservingHelper = new MeteorObservingHelper(this).setSession(getSession());
		}
		return meteorObservingHelper;
	}
	
	public FireballReportHelper getFireballReportHelper() {
		if(fireballReportHelper == null) {
			fireballReportHelper = new FireballReportHelper(this).setSession(getSession());
		}
		return fireballReportHelper;
	}
	
	public void showLoadingMessage() {
		showLoadingMessage(getString(R.string.Loading));
	}
	
	/**
	 * Closing the previous dialog first keeps pd pointing at the only visible one.
	 */
	public void showLoadingMessage(String message) {
		hideLoadingMessage();
		pd = ProgressDialog.show(this, null, message,  false);
	}
	
	/**
	 * pd is cleared only when a showing dialog is dismissed; any exception from dismiss is
	 * swallowed.
	 */
	public void hideLoadingMessage() {
		try
		{
			if(pd != null && pd.isShowing())
			{
				pd.dismiss();
				pd = null;
			}
		} catch (Exception e) {}
	}
	
	public void setCurrentShowers(List<ShowerModel> showers) {
		// Stores a copy, so later changes to the caller's list do not show here; a null list
		// throws from the ArrayList constructor.
		currentShowers = new ArrayList<ShowerModel>(showers);
	}
	
	/**
	 * Returns the stored list itself, so callers share it; null before setCurrentShowers is
	 * called.
	 */
	public List<ShowerModel> getCurrentShowers() {
		return currentShowers;
	}
}
