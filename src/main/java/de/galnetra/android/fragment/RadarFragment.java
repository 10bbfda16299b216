/*
 * Shows radar images for a chosen region, with animation controls, a region picker and a
 * double-tap jump to a map location. onCreateView loads the regions, builds one timer per region
 * code, reads the saved region, then builds the spinner adapter and finally the region dialog.
 * That order matters because each step uses a static field set by the step before it. startRadar
 * either keeps the cached images or runs a RadarFragmentTask for the selected region, and both the
 * menu and the spinner call into it. The region list, selection, adapter and dialog are static, so
 * every instance shares them.
 */
package de.galnetra.android.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import de.galnetra.android.Constants;
import de.galnetra.android.Main;
import de.galnetra.android.R;
import de.galnetra.android.RadarOnLongClickListener;
import de.galnetra.android.data.ConfigSettings;
import de.galnetra.android.data.Region;
import de.galnetra.android.task.RadarFragmentTask;
import de.galnetra.android.util.RegionRadarTimer;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class RadarFragment extends BaseImageFragment
{
	/**
	 * Parsed from R.array.regions; backs the spinner adapter and the lookup of the initial spinner
	 * position.
	 */
	protected static Region[] regions;
	
	/**
	 * Code of the current region, or "" when none is saved; it keys both the timers map and the
	 * "region" preference.
	 */
	protected static String selectedRegion;
	
	protected static ArrayAdapter<Region> regionAdapter;
	
	/**
	 * Static, so it always refers to the dialog built by the most recently created view.
	 */
	public static AlertDialog regionDialog;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		setHasOptionsMenu(true);
		Main.APPLICATION_START = true;
		
		View rootView = inflater.inflate(R.layout.layout_radar, container, false);
		setFragmentView(rootView);
		// Created here so the region menu action can post work to it.
		mHandler = new Handler();
		radarStarted = false;
		regions = Region.getRegionData(getResources().getStringArray(R.array.regions));
		
		// Must run before any startRadar call, because startRadar looks up the timer for
		// selectedRegion.
		initTimers();
		
		// Runs before createRegionDialog so the spinner's initial selection matches the saved
		// region.
		getSelectedRegion();
		initRegion(getActivity());
		createRegionDialog();
		super.showAd(R.id.radarAdLayout);
		refreshScreen = true;
		return rootView;
	}
	
	private void createRegionDialog() {
		View dialog = View.inflate(getActivity(), R.layout.region_dialog, null);
		final Spinner regionSpinner = (Spinner) dialog.findViewById(R.id.regionSpinner);
		regionSpinner.setAdapter(regionAdapter);
		regionSpinner.setSelection(Region.getRegionSelectedPosition(selectedRegion, regions));
		regionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				try {
					String selectedRegionTemp = ((Region) adapterView.getItemAtPosition(i)).getCode();
					// The spinner also reports its initial selection, which equals selectedRegion
					// ignoring case, so nothing happens then. Only a real change shows the toast,
					// saves the region, hides the dialog and reloads while ignoring the cache.
					if (selectedRegionTemp != null && !selectedRegion.equalsIgnoreCase(selectedRegionTemp)) {
						Toast.makeText(
								adapterView.getContext(),
								String.format(getActivity().getResources().getString(R.string.toast_text_region),
										adapterView.getItemAtPosition(i).toString()), Toast.LENGTH_LONG).show();
						selectedRegion = selectedRegionTemp;
						SharedPreferences.Editor editor = getActivity().getSharedPreferences("galnetra_settings",
								Context.MODE_PRIVATE).edit();
						editor.putString("region", selectedRegionTemp);
						editor.commit();
						regionDialog.hide();
						startRadar(false, true);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
			
		});
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(dialog);
		regionDialog = builder.create();
		// Makes the dialog 90% opaque and leaves the radar undimmed behind it; a tap outside
		// closes it.
		WindowManager.LayoutParams lp = regionDialog.getWindow().getAttributes();
		lp.alpha = 0.9f;
		regionDialog.getWindow().setAttributes(lp);
		regionDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		regionDialog.setCanceledOnTouchOutside(true);
	}
	
	private void getSelectedRegion() {
		try {
			SharedPreferences prefs = getActivity().getSharedPreferences("galnetra_settings",
					Context.MODE_PRIVATE);
			// A missing preference or any failure gives "", which the double-tap handler treats as
			// no region.
			selectedRegion = prefs.getString("region", "");
			if (selectedRegion == null) {
				selectedRegion = "";
			}
		} catch (Exception e) {
			selectedRegion = "";
		}
	}
	
	private static void initRegion(Context context) {
		regionAdapter = new ArrayAdapter<Region>(context, R.layout.spinner_item, regions);
		regionAdapter.setDropDownViewResource(R.layout.spinner_item);
	}
	
	private void initTimers() {
		timers = new HashMap<String, RegionRadarTimer>();
		String[] fullRegions = getResources().getStringArray(R.array.regions);
		for (String fullRegion : fullRegions) {
			// the region code is the first comma-separated field
			String[] splitFullRegion = fullRegion.split(",");
			// Example: the entry "a,b,c" gets a timer under "a". If two entries share a code, only
			// the last timer is kept.
			timers.put(splitFullRegion[0], new RegionRadarTimer());
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Sets Main.APPLICATION_START back to true, as onCreateView also does.
		Main.APPLICATION_START = true;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		try {
			// Clearing first replaces any items already in the menu. The animate item is stored so
			// its play or pause icon can be swapped later, and failures here are ignored.
			menu.clear();
			menuInflater.inflate(R.menu.submenu_items, menu);
			setAnimateMenuItem(menu.findItem(R.id.action_animate));
		} catch (Throwable t) {
		}
		super.onCreateOptionsMenu(menu, menuInflater);
	}
	
	
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_share:
			shareIt();
			break;
		case R.id.action_reload:
			startRadar(false, true);
			break;
		case R.id.action_regionselect:
			// Showing is posted to mHandler, so it happens after this selection handling returns;
			// errors during show are ignored.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						regionDialog.show();
					} catch (Exception e) {
					}
				}
			});
			break;
		case R.id.action_animate:
			try {
				// There are three states: running and playing pauses and shows the play icon;
				// running and paused repositions the frames, resumes and shows the pause icon;
				// anything else starts a fresh animated load that bypasses the cache.
				if (getImageView() != null && isRunning() && !isPaused()) {
					((AnimationDrawable) getImageView().getBackground()).stop();
					setPaused(true);
					animateMenuItem.setIcon(R.drawable.ic_action_play);
				} else if (getImageView() != null && isRunning() && isPaused()) {
					repositionAnimationFrames();
					setPaused(false);
					animateMenuItem.setIcon(R.drawable.ic_action_pause);
				} else {
					startRadar(true, true);
				}
			} catch (Throwable t) {}
			break;
		case R.id.action_info:
			try {
				AboutDialogFragment aboutDialog = new AboutDialogFragment();
				aboutDialog.show(getFragmentManager(), "about");
			} catch (Throwable t) {
			}
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		// Handled items return true; all others go to the superclass.
		return true;
	}
	
	@Override
	public void startRadar(boolean playAnimation, boolean ignoreCache) {
		
		// The loading dialog appears on every call and is hidden right away when the cache is
		// kept.
		showLoadingDialog();
		RegionRadarTimer radarTimer = timers.get(selectedRegion);
		
		// cache-time is added to a System.currentTimeMillis value, so it counts milliseconds.
		// Example: with the last load at t and a cache-time of 60000, calls before t + 60000 skip
		// reloading unless ignoreCache is set or this is the timer's first call.
		int settingCacheTime = (Integer) ConfigSettings.getAppSetting(Main.appSettings, "cache-time");
		
		// skip reloading while the cached radar images are still fresh
		boolean showLoadingIcon = true;
		if (!ignoreCache && !radarTimer.isFirstTimeCall()
				&& System.currentTimeMillis() < radarTimer.getLastLoadTime() + settingCacheTime) {
			showLoadingIcon = false;
		}
		if (!showLoadingIcon) {
			getLoadingDialog().hide();
		} else {
			if (getImageView() != null) {
				// The task is held only through a weak reference. It receives the region, the
				// animation flag and the region's timer, and fills the image view passed to
				// execute.
				animationTask = new WeakReference<>(new RadarFragmentTask(this, selectedRegion,
						playAnimation, radarTimer));
				((RadarFragmentTask) animationTask.get()).execute(new ImageView[] { getImageView() });
			} else {
				Toast.makeText(getActivity(), "Image container not found", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Long presses go to RadarOnLongClickListener, while double taps are handled by the
		// gesture detector below.
		imageView.setLongClickable(true);
		imageView.setOnLongClickListener(new RadarOnLongClickListener());
		
        final GestureDetector gd = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                
                float x = e.getX();
                float y = e.getY();
                if (x > 0f) {
                    int imageWidth = imageView.getWidth();
                    int imageHeight = imageView.getHeight();

                    // map the tap position on the overview image to coordinates
                    double lat = Constants.LATITUDE_MAX - (y * (8.0 / imageHeight));
                    double lon = Constants.LONGITUDE_MIN +  (x * (12.0 / imageWidth));
                    
					// When a region is selected, its stored position replaces the tapped one, so
					// the tap location counts only when no region is set.
					if (selectedRegion != null && !"".equals(selectedRegion)) {
						String regionPositions[] = getResources()
								.getStringArray(R.array.regionPositions);
						double regionLatLon[] = Region.getLatLonForRegion(
								selectedRegion, regionPositions);
						lat = regionLatLon[0];
						lon = regionLatLon[1];
					}

                    Location zoomLocation = new Location("");
                    zoomLocation.setLatitude(lat);
                    zoomLocation.setLongitude(lon);
                    // The location and the flag go into static fields, and then the action bar
                    // switches to navigation item 2.
                    Constants.ZOOM_LOCATION = zoomLocation;
                    Constants.IS_ZOOM_FROM_HOMEPAGE = true;
                    ((AppCompatActivity)getActivity()).getSupportActionBar().setSelectedNavigationItem(2);
                    return true;
                }
                // A tap at x = 0 or less falls through to the default handling, which returns
                // false.
                return super.onDoubleTap(e);
            }
            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return super.onDoubleTapEvent(e);
            }

            @Override
            public boolean onDown(MotionEvent e) {
                return super.onDown(e);
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return super.onFling(e1, e2, velocityX, velocityY);
            }


            @Override
            public void onLongPress(MotionEvent e) {
                super.onLongPress(e);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return super.onScroll(e1, e2, distanceX, distanceY);
            }

            @Override
            public void onShowPress(MotionEvent e) {
                super.onShowPress(e);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return super.onSingleTapConfirmed(e);
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return super.onSingleTapUp(e);
            }
        });
        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every touch on the image is passed to the detector, and its result decides
                // whether the event is consumed.
                return gd.onTouchEvent(event);
            }
        });
	}

	
}
