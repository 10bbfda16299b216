/*
 * Radar screen that loads the selected region's radar data through RadarTask and lets the user
 * change region from a dialog. The region code lives in the static selectedRegion and is stored
 * under the key region in the galnetra_settings preferences. Each code gets its own
 * RegionRadarTimer in the inherited timers map, and startRadar reloads only when forced, on a
 * region's first call, or once the cache time has passed. The region list, adapter and dialog are
 * static, shared across instances and rebuilt on each onCreate; the dialog opens on a long press
 * of the radar image or from the menu.
 */
package de.galnetra.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import de.galnetra.android.data.ConfigSettings;
import de.galnetra.android.data.Region;
import de.galnetra.android.task.RadarTask;
import de.galnetra.android.util.RegionRadarTimer;

import java.util.HashMap;

public class RadarActivity extends BaseImageActivity {
	// regions spinner
	protected static ArrayAdapter<Region> regionAdapter;
	protected static Region[] regions;
	protected static String selectedRegion;	
	protected static AlertDialog regionDialog;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mHandler = new Handler();
		this.radarStarted = false;
		
		// prepare regions
        regions = Region.getRegionData(
        		this.getResources().getStringArray(R.array.regions));

		setContentView(R.layout.layout_radar);
		
		// Timers must exist before startRadar looks one up, selectedRegion must be read before the
		// dialog preselects it, and the adapter must exist before the dialog's spinner uses it.
		initTimers();

		// if there isn't one, set a default
		getSelectedRegion();
				
		// init region spinners
		initRegion(this);
		createRegionDialog();
		
		// add LongClickListener to imageView
		ImageView imageView = (ImageView) this.findViewById(R.id.imageViewRadar);

		imageView.setLongClickable(true);
		// This screen's own region dialog; RadarOnLongClickListener shows the radar tab's.
		imageView.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				regionDialog.show();
				return true;
			}
		});
		
		super.showAd(R.id.radarAdLayout);
	}
	
	private boolean checkFirstTimeStart() {
		boolean checkFirstTimeStart = true;

		@SuppressWarnings("unused")
		SharedPreferences settings = getSharedPreferences("galnetra_settings", Context.MODE_PRIVATE);

		return checkFirstTimeStart;
	}
	
	/**
	 * selectedRegion ends up the empty string when nothing or null is stored or reading fails, so
	 * it is never null afterwards.
	 */
	private void getSelectedRegion() {
		// get selected region from settings
        try {
        	SharedPreferences settings = getSharedPreferences("galnetra_settings", Context.MODE_PRIVATE);
    		RadarActivity.selectedRegion = settings.getString("region", "");
    		
    		if (RadarActivity.selectedRegion == null) {
    			RadarActivity.selectedRegion = "";
    		}
        } catch (Exception e) {
        	RadarActivity.selectedRegion = "";
        }
	}
	
	/**
	 * The same item layout serves both the closed spinner and its drop-down list.
	 */
	private static void initRegion(Context context) {
		// get data
        regionAdapter = new ArrayAdapter<Region>(
        		context, R.layout.spinner_item, regions);

        regionAdapter.setDropDownViewResource(R.layout.spinner_item);
	}
	
	@Override
	public void startRadar(boolean animate, boolean forceReload) {
		if (checkFirstTimeStart()) {
			// show a loading dialog
			showLoadingDialog();
			
			RegionRadarTimer timer = timers.get(selectedRegion);
			
			// get cache time from settings
			int cacheTime = (Integer) ConfigSettings.getAppSetting(Main.appSettings, "cache-time");
			
			// cacheTime is added to a millisecond timestamp: with a last load at 1,000,000 and a
			// cache time of 60,000, reloading starts at 1,060,000. Otherwise the loading dialog is
			// hidden again.
			if (forceReload || timer.isFirstTimeCall() 
					|| System.currentTimeMillis() >= timer.getLastLoadTime() + cacheTime) {
				animationTask = new RadarTask(this, selectedRegion, animate, timer);
				((RadarTask)animationTask).execute();
			} else {
				// still cached, no need to load this
				getLoadingDialog().hide();			
			}
		}
	}
	
	private void createRegionDialog() {
		LayoutInflater inflater = getLayoutInflater();
		View regionDialogLayout = inflater.inflate(R.layout.region_dialog,
				(ViewGroup) findViewById(R.id.regionDialogRoot));
		Spinner regionSpinner = (Spinner) regionDialogLayout.findViewById(R.id.regionSpinner);
		regionSpinner.setAdapter(regionAdapter);
		
		regionSpinner.setSelection(Region.getRegionSelectedPosition(selectedRegion, regions));
		
		// A Spinner reports its initial selection once laid out, even though setSelection ran
		// before this listener was set; the case-insensitive check below makes that report a
		// no-op.
		regionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                try {
                    String regionName = ((Region) parent.getItemAtPosition(pos)).getCode();

                	// don't do anything if user didn't actually make a new selection
                    if (regionName != null && !RadarActivity.selectedRegion.equalsIgnoreCase(regionName)) {
                    	Toast.makeText(parent.getContext(),
    							String.format(
    									getResources().getString(
    											R.string.toast_text_region),
    									parent.getItemAtPosition(pos).toString()), Toast.LENGTH_LONG)
    							.show();					

                        // store the desired region
                        selectedRegion = regionName;
                        SharedPreferences settings = getSharedPreferences("galnetra_settings", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("region", regionName);
                        // commit writes synchronously and its result is ignored.
                        editor.commit();

                        // hide keeps the dialog object so the same static dialog can be shown
                        // again.
                        regionDialog.hide();

                        // forceReload = true bypasses the cache check, so the new region always
                        // loads.
                        startRadar(false, true);
                    }
                } catch (Exception e) {
                	e.printStackTrace();
                }
            }

            public void onNothingSelected(AdapterView<?> arg0) {
                // do nothing
			}});
					
		// The dialog is slightly translucent, leaves the screen behind it undimmed and closes on a
		// touch outside.
		AlertDialog.Builder regionAlertDialogBuilder = new AlertDialog.Builder(this);
		regionAlertDialogBuilder.setView(regionDialogLayout);
		regionDialog = regionAlertDialogBuilder.create();
		WindowManager.LayoutParams lp = regionDialog.getWindow().getAttributes();
		lp.alpha = 0.9f;
		regionDialog.getWindow().setAttributes(lp);
		regionDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		regionDialog.setCanceledOnTouchOutside(true);
	}
	
	/**
	 * Entries of R.array.regions are comma-separated with the code first, so ab,Name is keyed ab;
	 * a repeated code replaces the earlier timer.
	 */
	private void initTimers() {
		timers = new HashMap<String, RegionRadarTimer>();

		// set up timers for each region
		String[] regionData = this.getResources().getStringArray(R.array.regions);
		for (String rd : regionData) {
			String[] region = rd.split(",");
			timers.put(region[0], new RegionRadarTimer());
		}
	}
	
	public boolean onPrepareOptionsMenu(Menu menu) {		
		return super.onPrepareOptionsMenu(menu);
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_regionselect: {
			// Posting shows the dialog on a later pass of the main loop, after this callback
			// returns.
			mHandler.post(new Runnable() {
				  public void run() {
					  try {
						  regionDialog.show();
					  } catch (Exception e) {
						  // it's gone, don't bother
					  }						  
		  		  }
			});
			
			break;
		}
		case R.id.action_reload: {
			this.startRadar(false, true);
			break;
		}
		case R.id.action_info:
			try {
				Intent intent = new Intent(this, InfoActivity.class);
				this.startActivity(intent);
			} catch (Exception e) {
				
			}
			break;
		case R.id.action_share:
			shareIt();
			break;
		// Any other item triggers a forced animated reload; every item is reported as handled.
		default:
			this.startRadar(true, true);
			break;
		}
		
		return true;
	}
	
	/**
	 * Share this app with other apps.
	 */
	private void shareIt() {
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		String shareBody = "http://www.weather-maps.example";
		sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
		startActivity(Intent.createChooser(sharingIntent, "Teilen mit"));
	}
	
	/**
	 * Errors while inflating the menu are ignored and the base result is returned anyway.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		try {
			this.getMenuInflater().inflate(R.menu.submenu_items, menu);
		} catch (Throwable tw) {
			
		}
		
		return super.onCreateOptionsMenu(menu);
	}
}
