/*
 * Shows satellite radar images for one chosen European or African country, with one load timer per
 * region and two country-picker dialogs. onCreateView builds the timers, then the region arrays,
 * then the adapters and dialogs. Picking a country in either dialog, or choosing reload or animate
 * from the options menu, leads to startRadar. startRadar skips the load while that region's cache
 * time has not passed, and otherwise runs a SatelliteFragmentTask on the image view. The chosen
 * continent and country codes are static, so all instances share them and they outlive a recreated
 * view.
 */
package de.galnetra.android.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.galnetra.android.Main;
import de.galnetra.android.R;
import de.galnetra.android.data.ConfigSettings;
import de.galnetra.android.data.Region;
import de.galnetra.android.task.SatelliteFragmentTask;
import de.galnetra.android.util.RegionRadarTimer;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class SatelliteFragment extends BaseImageFragment {
	// Regions
	protected Spinner europeanSpinner;
	protected Spinner africanSpinner;
	/**
	 * Static arrays that each onCreateView reassigns; the adapters and the selection lookups read
	 * whichever arrays were loaded last.
	 */
	protected static Region[] europeanRegions;
	protected static Region[] africanRegions;
	protected ArrayAdapter<Region> europeanCountryAdapter;
	protected ArrayAdapter<Region> africanCountryAdapter;
	protected AlertDialog europeanCountryDialog;
	protected AlertDialog africanCountryDialog;
	/**
	 * Together these form the timer key used by startRadar, and picking a country on one continent
	 * clears the other continent's code to the empty string.
	 */
	protected static String selectedContinent = "Europa";
	protected static String selectedCountryEurope = "de";
	protected static String selectedCountryAfrica = "";

	public SatelliteFragment() {
		super();
		setHasOptionsMenu(true);
	}

	@Override
	public void startRadar(boolean isAnimate, boolean isNewLoad) {
		showLoadingDialog();

		// Timer key is the continent plus the country code, e.g. "Europa" and "de" give
		// "Europade", the same form initTimers uses for its keys.
		String continent = "Europa".equals(selectedContinent) ? selectedContinent + selectedCountryEurope : "Afrika" + selectedCountryAfrica;

		RegionRadarTimer timer = timers.get(continent);
		// The setting is added to a millisecond timestamp below, so it is read as milliseconds.
		int cacheTime = (Integer)ConfigSettings.getAppSetting(Main.appSettings, "cache-time");

		// A call that is not forced returns early when this region has loaded before and its last
		// load is younger than the cache time; e.g. last load at 1000, cache time 600000, a call
		// at 500000 is skipped because 500000 < 601000.
		if(!isNewLoad && !timer.isFirstTimeCall() && (System.currentTimeMillis() < (timer.getLastLoadTime() + cacheTime))) {				
			getLoadingDialog().hide();
			return;
		}

		String selectedCountry = "Europa".equals(selectedContinent) ? selectedCountryEurope : selectedCountryAfrica;
		// Only a weak reference to the task is held by the fragment, and the task is given this
		// region's timer along with the continent, country and animate flag.
		animationTask = new WeakReference<>(new SatelliteFragmentTask(this, selectedContinent, selectedCountry, isAnimate, timer));
		((SatelliteFragmentTask)animationTask.get()).execute(getImageView());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// set the main layout
		View rootView = inflater.inflate(R.layout.layout_radar, container, false);
		setFragmentView(rootView);

		// timers
		initTimers();

		// Parses the same string arrays as initTimers into Region objects, which must exist before
		// initDialogs builds adapters from them.
		europeanRegions = Region.getRegionData(getResources().getStringArray(R.array.satcountrycodeseu));
		africanRegions = Region.getRegionData(getResources().getStringArray(R.array.satcountrycodesaf));

		initDialogs();

		super.showAd(R.id.radarAdLayout);

		refreshScreen = true;
		return rootView;
	}

	/**
	 * Replaces any previous timers with a fresh one per region, keyed by continent prefix plus the
	 * text before the first comma of each entry; e.g. an entry such as "de,..." gives "Europade".
	 */
	private void initTimers() {
		timers = new HashMap<String, RegionRadarTimer>();
		String[] euregions = getResources().getStringArray(R.array.satcountrycodeseu);
		for(String regionString : euregions) {
			String[] region = regionString.split(",");
			timers.put("Europa" + region [0], new RegionRadarTimer());
		}

		String[] afregions = getResources().getStringArray(R.array.satcountrycodesaf);
		for(String regionString : afregions) {
			String[] region = regionString.split(",");
			timers.put("Afrika" + region [0], new RegionRadarTimer());
		}		
	}

	/**
	 * Order matters: the adapters must exist before the dialogs put them on the spinners, and both
	 * spinners must exist before the listeners are bound, since each listener resets the other
	 * continent's spinner.
	 */
	private void initDialogs() {
		initCountryAdapters(getActivity());
		europeanCountryDialog = createEuropeanCountryDialog();
		africanCountryDialog = createAfricanCountryDialog();
		bindSpinnerItemSelected();
	}

	/**
	 * Inflates the shared region dialog layout, preselects the current European country and
	 * returns a slightly transparent dialog that leaves the screen behind undimmed and closes on
	 * an outside touch.
	 */
	private AlertDialog createEuropeanCountryDialog() {
		View view = View.inflate(getActivity(), R.layout.region_dialog, null);

		TextView regionLabel = (TextView)view.findViewById(R.id.regionSpinnerText);
		regionLabel.setText(R.string.country_text);

		europeanSpinner = (Spinner)view.findViewById(R.id.regionSpinner);
		europeanSpinner.setAdapter(europeanCountryAdapter);
		europeanSpinner.setSelection(Region.getRegionSelectedPosition(selectedCountryEurope, europeanRegions));
		europeanSpinner.setPrompt(getResources().getString(R.string.country_text));

		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setView(view);

		AlertDialog dialog = alert.create();
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.alpha = 0.9f;
		dialog.getWindow().setAttributes(lp);
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		dialog.setCanceledOnTouchOutside(true);

		return dialog;
	}

	/**
	 * Same construction as the European dialog, but bound to the African adapter and the current
	 * African code.
	 */
	private AlertDialog createAfricanCountryDialog() {
		View view = View.inflate(getActivity(), R.layout.region_dialog, null);

		TextView regionLabel = (TextView)view.findViewById(R.id.regionSpinnerText);
		regionLabel.setText(R.string.country_text);

		africanSpinner = (Spinner)view.findViewById(R.id.regionSpinner);
		africanSpinner.setAdapter(africanCountryAdapter);
		africanSpinner.setSelection(Region.getRegionSelectedPosition(selectedCountryAfrica, africanRegions));
		africanSpinner.setPrompt(getResources().getString(R.string.country_text));

		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setView(view);

		AlertDialog dialog = alert.create();
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.alpha = 0.9f;
		dialog.getWindow().setAttributes(lp);
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		dialog.setCanceledOnTouchOutside(true);

		return dialog;
	}

	private void bindSpinnerItemSelected() {
		europeanSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				try {
					String selectedCode = ((Region)parent.getItemAtPosition(position)).getCode();
					// Acts only on a non-null, non-empty code that differs from the current one
					// ignoring case, so picking the current country again or an empty entry does
					// nothing.
					if(selectedCode != null && !selectedCountryEurope.equalsIgnoreCase(selectedCode) && !"".equals(selectedCode)) {
						Toast.makeText(parent.getContext(), String.format(getActivity().getResources().getString(R.string.toast_text_country), ("Europa"), parent.getItemAtPosition(position).toString()), Toast.LENGTH_LONG).show();
						selectedCountryEurope = selectedCode;
						// Switching to Europe moves the African spinner to the entry for the empty
						// code and clears the African code, so the next timer key is built from
						// the European code.
						africanSpinner.setSelection(Region.getRegionSelectedPosition("", africanRegions));
						selectedCountryAfrica = "";
						selectedContinent = "Europa";
						europeanCountryDialog.hide();

						// isNewLoad true bypasses the cache check, so a new country always loads
						// right away.
						startRadar(false, true);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		africanSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				try {
					String selectedCode = ((Region)parent.getItemAtPosition(position)).getCode();
					// Mirror of the European listener: it acts only on a new, non-empty African
					// code and clears the European selection.
					if(selectedCode != null && !selectedCountryAfrica.equalsIgnoreCase(selectedCode) && !"".equals(selectedCode)) {
						Toast.makeText(parent.getContext(), String.format(getActivity().getResources().getString(R.string.toast_text_country), ("Afrika"), parent.getItemAtPosition(position).toString()), Toast.LENGTH_LONG).show();
						selectedCountryAfrica = selectedCode;
						europeanSpinner.setSelection(Region.getRegionSelectedPosition("", europeanRegions));
						selectedCountryEurope = "";
						selectedContinent = "Afrika";
						africanCountryDialog.hide();

						startRadar(false, true);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}

	/**
	 * Both adapters use the same item layout for the closed spinner and its dropdown, and need the
	 * region arrays to be loaded already.
	 */
	private void initCountryAdapters(Context context) {
		africanCountryAdapter = new ArrayAdapter<Region>(context, R.layout.spinner_item, africanRegions);
		africanCountryAdapter.setDropDownViewResource(R.layout.spinner_item);

		europeanCountryAdapter = new ArrayAdapter<Region>(context, R.layout.spinner_item, europeanRegions);
		europeanCountryAdapter.setDropDownViewResource(R.layout.spinner_item);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_reload_sat:
			// Reload is forced, so it ignores the cache time.
			this.startRadar(false, true);
			return true;
		case R.id.action_europe_select:
			// Showing the dialog is posted to the handler, so it runs after this menu callback has
			// returned.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					europeanCountryDialog.show();
				}
			});
			return true;
		case R.id.action_africa_select:
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					africanCountryDialog.show();
				}
			});
			return true;
		case R.id.action_share_sat:
			shareIt("http://www.sat24.com");
			return true;
		case R.id.action_animate_sat:
			// Toggles playback: a running, unpaused animation is stopped and marked paused; a
			// paused one has its frames repositioned and is unpaused; otherwise a new animated
			// load is forced.
			if (getImageView() != null && isRunning() && !isPaused()) {
				// The animation frames are held as the image view's background drawable.
				final AnimationDrawable frame = (AnimationDrawable) getImageView().getBackground();

				if (frame != null) {
					frame.stop();
					setPaused(true);
					animateMenuItem.setIcon(R.drawable.ic_action_play);
				}
			} else if (getImageView() != null && isRunning() && isPaused()) {
				this.repositionAnimationFrames();
				setPaused(false);
				animateMenuItem.setIcon(R.drawable.ic_action_pause);
			} else {
				startRadar(true, true);
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		try {
			// Clearing first lets the satellite items replace any items already in the menu; a
			// failure while inflating is swallowed, and the base class still receives the menu.
			menu.clear();
			inflater.inflate(R.menu.submenu_items_satellite, menu);			
			// Kept so the animate toggle can swap this item's play and pause icons.
			setAnimateMenuItem(menu.findItem(R.id.action_animate_sat));
		} catch (Throwable t) { }

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu (Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
}
