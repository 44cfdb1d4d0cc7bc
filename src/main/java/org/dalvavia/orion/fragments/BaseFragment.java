package org.dalvavia.orion.fragments;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;

import org.dalvavia.orion.activities.AMSActivity;

/**
 * This class extends the base fragment and adds some extras like a handy activity reference and some assorted
 * helper values.
 *
 */
public class BaseFragment extends Fragment
{

	protected AMSActivity activity;
	protected View view;

	protected boolean showBackButton = false;	// should the back button be shown in the Actionbar?

    // give each fragment a unique ID
    private int fragmentId = 0;
    private String fragmentTag = null;

    /**
     * One counter shared by all BaseFragment subclasses. Each constructor increments it first, so
     * the first fragment gets id 1.
     */
    private static int _seqid = 0;

    public BaseFragment() {
        fragmentId = ++_seqid;
        // Class name plus id. For example, a HomeFragment built third gets "HomeFragment:3".
        fragmentTag = this.getClass().getSimpleName() + ":" + fragmentId;
    }

	/* @see android.support.v4.app.Fragment#onAttach(android.app.Activity) */
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Throws ClassCastException unless the host is an AMSActivity. Subclasses use this field
		// from here until detach.
		this.activity = (AMSActivity)activity;
	}

	/* @see android.support.v4.app.Fragment#onDetach() */
	@Override
	public void onDetach()
	{
		super.onDetach();

        // Clears any subtitle a fragment set, so it does not stay in the action bar after this
        // fragment leaves.
        activity.getSupportActionBar().setSubtitle(null);
	}

	/* @see android.support.v4.app.Fragment#onResume() */
	@Override
	public void onResume()
	{
		super.onResume();
	}


	/* @see android.support.v4.app.Fragment#onPause() */
	@Override
	public void onPause()
	{
		super.onPause();
	}


    public int getFragmentId() {
        return this.fragmentId;
    }

    public String getFragmentTag() {
        return this.fragmentTag;
    }
}
