package alnedex.inceptum.proximity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import java.util.HashMap;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment {

	/**
	 * Shared preference that tracks whether the user has already seen the drawer.
	 */
	private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

	/**
	 * A pointer to the current callbacks instance (the Activity).
	 */
	private NavigationDrawerCallbacks callbacks;

	/**
	 * Helper component that ties the action bar to the navigation drawer.
	 */
	ActionBarDrawerToggle drawerToggle;

	DrawerLayout drawerLayout;
	private ExpandableListView drawerList;
	private View drawerView;
	
	String[] navigationHeaders;
	HashMap actionsByHeader;
	
	boolean drawerLearned;
	private boolean hasSavedState;
	private int selectedPosition = 0;

	boolean userOpened = false;

	public NavigationDrawerFragment() {
	}
	
	/**
	 * Header strings 0 to 3 each map to one action array, so the headers resource needs at least
	 * four entries. Extra headers get no actions, and two headers with the same text would share
	 * one map key, so the later array replaces the earlier one.
	 */
	private void loadMenuItems() {
		//create sections and add all items from resources
		navigationHeaders = getResources().getStringArray(R.array.navigation_headers);
		actionsByHeader = new HashMap();
		actionsByHeader.put(navigationHeaders[0], getResources().getStringArray(R.array.wave_actions));
		actionsByHeader.put(navigationHeaders[1], getResources().getStringArray(R.array.hold_actions));
		actionsByHeader.put(navigationHeaders[2], getResources().getStringArray(R.array.options));
		actionsByHeader.put(navigationHeaders[3], getResources().getStringArray(R.array.support));
	}

	private ActionBar getActionBar2() {
		return getActivity().getActionBar();
	}

	/**
	 * Call this after the activity's layout is set, so that findViewById finds the drawer. The
	 * activity must also have an action bar, or getActionBar2 returns null and the next line
	 * throws.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		drawerView = getActivity().findViewById(fragmentId);
		this.drawerLayout = drawerLayout;

		// set a custom shadow that overlays the main content when the drawer opens
		this.drawerLayout.a(R.drawable.drawer_shadow, 8388611);
		ActionBar actionBar = getActionBar2();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		drawerToggle = new ActionBarDrawerToggle(getActivity(), /* host Activity */ this.drawerLayout, /*
		 * DrawerLayout object */R.drawable.ic_drawer, /*
		 * nav drawer image to replace 'Up' caret */R.string.navigation_drawer_open, /* "open drawer" description for accessibility */R.string.navigation_drawer_close /* "close drawer" description for accessibility */) {
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				// Once opened, the drawer no longer opens by itself on later launches.
				if (!drawerLearned) {
					drawerLearned = true;
					PreferenceManager.getDefaultSharedPreferences(NavigationDrawerFragment.this.getActivity()).edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
				}
			}
		};

		// If the user hasn't 'learned' about the drawer, open it to introduce them to the drawer.
		if (!drawerLearned && !hasSavedState) {
			this.drawerLayout.h(drawerView);
		}

		this.drawerLayout.setDrawerLockMode(2);
		this.drawerLayout.setFocusableInTouchMode(false);

		// Defer code dependent on restoration of previous instance state.
		this.drawerLayout.post(new Runnable() {
			@Override
			public void run() {
				drawerToggle.syncState();
			}
		});
		this.drawerLayout.setDrawerListener(drawerToggle);
	}
	
	public void setUserOpened(boolean userOpened) {
		this.userOpened = userOpened;
	}
	
	/**
	 * Returns false until setUp has supplied a layout.
	 */
	public boolean isDrawerOpen() {
		return drawerLayout != null && drawerLayout.j(drawerView);
	}

	/**
	 * Does nothing before setUp. userOpened is cleared only in the first branch; the other branch
	 * leaves it as it was, so callers set it through setUserOpened.
	 */
	public void toggleDrawer() {
		if (drawerLayout != null) {
			if (drawerLayout.j(drawerView)) {
				drawerLayout.i(drawerView);
				setUserOpened(false);
			} else {
				drawerLayout.h(drawerView);
			}
		}
	}
	public boolean getUserOpened() {
		return this.userOpened;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Fails at attach time with a clearer message if the host activity cannot receive
			// drawer callbacks.
			callbacks = (NavigationDrawerCallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Forward the new configuration the drawer toggle component.
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Defaults to false, so on a first run with no saved state setUp takes the introductory
		// branch.
		drawerLearned = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(PREF_USER_LEARNED_DRAWER, false);

		if (savedInstanceState != null) {
			selectedPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
			// A non-null bundle means the fragment is being recreated; this flag suppresses the
			// introductory step in setUp.
			hasSavedState = true;
		}
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout's root must itself be an ExpandableListView for this cast. It is not attached
		// here because the framework adds the returned view.
		drawerList = (ExpandableListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
		// Must run before the adapter is built, since it fills both navigationHeaders and
		// actionsByHeader.
		loadMenuItems();
		drawerList.setAdapter(new DrawerListAdapter(getActivity(), navigationHeaders, actionsByHeader));
		drawerList.setOnChildClickListener(new ChildClickListener(this));
		drawerList.setOnGroupClickListener(new GroupClickListener(this));
		return drawerList;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		callbacks = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// This key must match the one read in onCreate.
		outState.putInt("selected_navigation_drawer_position", selectedPosition);
	}
}
