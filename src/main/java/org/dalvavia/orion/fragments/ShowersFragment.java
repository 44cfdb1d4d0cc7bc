/*
 * Shows a list of showers that the user can filter by class and sort, with the loading done by
 * ShowerAdapter, which calls onResult when it finishes. One shared instance keeps its adapter
 * across view recreations. onAttach drops the adapter when the activity changes, and onCreateView
 * builds a new adapter only when none exists, loading it only if it has no rows. The two buttons
 * open list dialogs: the chosen index sets an option on the adapter, and refresh then reloads and
 * relabels the buttons. Tapping a row opens a detail fragment for that shower.
 */
package org.dalvavia.orion.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import org.dalvavia.orion.R;
import org.dalvavia.orion.adapters.ShowerAdapter;
import org.dalvavia.orion.apis.ShowerListApi;
import org.dalvavia.orion.models.ShowerModel;
import org.dalvavia.orion.views.ListDialogFragment;

public class ShowersFragment extends BaseFragment implements ShowerAdapter.ShowerListener {
	
	/**
	 * Static, so every caller of newInstance gets this same fragment for the life of the process.
	 */
	private static ShowersFragment instance = null;
	/**
	 * Stays null until the first onCreateView, and is set back to null when the fragment is
	 * attached to a different activity.
	 */
	private ShowerAdapter mAdapter = null;
	private ListView showerList;
	
	private Button showerButtonClass, showerButtonSort;

	/**
	 * Returns one shared fragment per process, so the adapter and its loaded rows survive each
	 * recreation of the view within one activity.
	 */
	public static ShowersFragment newInstance() {
		if (instance == null) {
			instance = new ShowersFragment();
		}
		return instance;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onAttach(Activity activity) {
		// An adapter built for an earlier activity is dropped, so rows and requests use this one.
		if (activity != this.activity) {
			mAdapter = null;
		}
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.showers, container, false);
		
		// An adapter that is kept is reused as it is, so rows it already loaded appear at once,
		// and its listener is set only once, when it is built.
		if (mAdapter == null) {
			mAdapter = new ShowerAdapter(activity, R.layout.shower_list_item);
			mAdapter.setListener(this);
		}
		
		showerButtonClass = (Button) view.findViewById(R.id.showerButtonClass);
		showerButtonSort = (Button) view.findViewById(R.id.showerButtonSort);
		showerList = (ListView) view.findViewById(R.id.showerList);
		showerList.setAdapter(mAdapter);
		showerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				// The row position gives a ShowerModel through the adapter, and that shower's id
				// and name are passed to the detail screen.
				ShowerModel selectedShower = (ShowerModel) adapter.getItemAtPosition(position);
				activity.addFragmentToPath(ShowerDetailFragment.newInstance(selectedShower.showerId, selectedShower.name));
			}
		});
		showerButtonClass.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ListDialogFragment.show(activity, getString(R.string.shower_class_options_title), getResources().getStringArray(R.array.shower_class_options), new ListDialogFragment.ListDialogFragmentListener() {
					public void onListItemSelected(String value, int which) {
						// The index follows the order of the shower_class_options array: 0 gives
						// All and 4 gives ClassIV. Any other index leaves the class as it was, but
						// refresh still runs.
						switch (which) {
							case 0: mAdapter.setShowerClass(ShowerListApi.ClassOptions.All); break;
							case 1: mAdapter.setShowerClass(ShowerListApi.ClassOptions.MajorOnly); break;
							case 2: mAdapter.setShowerClass(ShowerListApi.ClassOptions.ClassII); break;
							case 3: mAdapter.setShowerClass(ShowerListApi.ClassOptions.ClassIII); break;
							case 4: mAdapter.setShowerClass(ShowerListApi.ClassOptions.ClassIV); break;
						}
						refresh();
					}
				});
			}
		});
		showerButtonSort.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ListDialogFragment.show(activity, getString(R.string.shower_sort_options_title), getResources().getStringArray(R.array.shower_sort_options), new ListDialogFragment.ListDialogFragmentListener() {
					public void onListItemSelected(String value, int which) {
						switch (which) {
							// The index follows the order of shower_sort_options: 0 is start date,
							// 1 is end date and 2 is peak date. Other indexes keep the current
							// order and still reload.
							case 0: mAdapter.setSortOrder(ShowerListApi.SortOptions.StartDate); break;
							case 1: mAdapter.setSortOrder(ShowerListApi.SortOptions.EndDate); break;
							case 2: mAdapter.setSortOrder(ShowerListApi.SortOptions.PeakDate); break;
						}
						refresh();
					}
				});
			}
		});
		
		// Only an empty adapter is loaded, so coming back to a list that was kept sends no new
		// request.
		if (mAdapter.getCount() < 1) {
			refresh();
		}
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
        // Runs on every resume, so the menu highlight and the title are correct again after
        // returning from a detail screen.
        activity.setSelectedMenuItem("showers");
        activity.setTitle(getString(R.string.title_showers));
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * Shows the loading message before the adapter starts; onResult hides it later. Each button
	 * label is the adapter's current option text followed by a down-pointing triangle, written as
	 * an HTML entity and parsed by Html.fromHtml.
	 */
	public void refresh() {
		if (mAdapter != null) {
			activity.showLoadingMessage();
			mAdapter.run();
		}
		showerButtonClass.setText(Html.fromHtml(mAdapter.getShowerClass().getValue() + " &#9660;"));
		showerButtonSort.setText(Html.fromHtml(mAdapter.getSortOrder().getValue() + " &#9660;"));
	}

	@Override
	public void onResult() {
		activity.hideLoadingMessage();
	}

}
