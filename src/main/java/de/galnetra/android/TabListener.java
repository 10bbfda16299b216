package de.galnetra.android;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

/**
 * Klasse für die Behandlung von Anwendungs-/Tabwechsel.
 * 
 * @param <T>
 *            Typ des Fragments, das im Tab angezeigt wird
 */
public class TabListener<T extends Fragment> implements ActionBar.TabListener {
	/**
	 * Stays null until the tab is first selected.
	 */
	private Fragment mFragment;
	private final AppCompatActivity mActivity;
	private final String mTag;
	private final Class<T> mClass;

	public TabListener(Activity activity, String tag, Class<T> cls) {
		// The activity passed in must be an AppCompatActivity, or this cast throws.
		mActivity = (AppCompatActivity) activity;
		mTag = tag;
		mClass = cls;
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Check if the fragment is already initialized
		Fragment f = mActivity.getSupportFragmentManager().findFragmentByTag(mTag);
		// Looking up the tag first reuses a fragment the FragmentManager already holds, so no
		// second copy is added under the same tag.
		if (f != null) {
			// If it exists, reuse it
			mFragment = f;
		}
		if (mFragment == null) {
			// If not, instantiate and add it to the activity
			mFragment = Fragment.instantiate(mActivity, mClass.getName());
			// Added only once, under mTag. Later selections only show or hide it.
			ft.add(android.R.id.tabcontent, mFragment, mTag);
		} else {
			ft.show(mFragment);
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		if (mFragment != null) {
			// Hide the fragment, because another tab is being shown
			ft.hide(mFragment);
		}
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Reselecting repeats the selection logic. An existing fragment is just shown again.
		onTabSelected(tab, ft);
	}
}
