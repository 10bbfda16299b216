package de.galnetra.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.galnetra.android.data.ConfigSettings;
import de.galnetra.android.data.Region;
import de.galnetra.android.task.SatelliteTask;
import de.galnetra.android.util.RegionRadarTimer;

import java.util.HashMap;

/**
 * Diese Activity zeigt den Satellitenradar für die ausgewählte
 * Region/Länder.
 */
public class SatelliteActivity extends BaseImageActivity {
	// Auswahlboxen
	protected static String selectedCountryEurope = "de";
	/**
	 * Static fields keep their values for the whole process, shared by every instance of this
	 * activity. An empty code means no country on this continent is chosen.
	 */
	protected static String selectedCountryAfrica = "";
	protected static String selectedContinent = "Europa";

	// Dialog Boxen
	protected AlertDialog europeanCountryDialog;
	protected AlertDialog africanCountryDialog;

	// Länder Auswahl Boxen
	protected Spinner europeanSpinner;
	protected Spinner africanSpinner;

	// Adapter für die Länder Auswahl Boxen
	protected ArrayAdapter<Region> europeanCountryAdapter;
	protected ArrayAdapter<Region> africanCountryAdapter;

	/**
	 * Filled in onCreate before initDialogs, because the adapters and the spinner start positions
	 * are built from these arrays.
	 */
	protected static Region[] europeanRegions;
	protected static Region[] africanRegions;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.layout_radar);

		// RegionRadarTimer erstellen
		this.initTimers();

		// Initial die Liste der Regionen holen
		europeanRegions = Region.getRegionData(this.getResources().getStringArray(R.array.satcountrycodeseu));
		// Must be set before initDialogs: initCountryAdapters reads both arrays.
		africanRegions = Region.getRegionData(this.getResources().getStringArray(R.array.satcountrycodesaf));

		// Die Dialoge mit den Ländern Auswahlen erstellen.
		this.initDialogs();

		showAd(R.id.radarAdLayout);
	}

	/**
	 * Erstellt die RegionRadarTimers für die jeweiligen Radars und stellt diese
	 * zur Verfügung.
	 */
	private void initTimers() {
		// Timers für die europäischen Länder
		timers = new HashMap<String, RegionRadarTimer>();
		// Each key is the continent name plus the first comma-separated field of an entry. For
		// example, an entry starting with "de," gives "Europade". startRadar builds the same key
		// from the current selection.
		String[] countries = this.getResources().getStringArray(R.array.satcountrycodeseu);
		for (String element : countries) {
			String[] fields = element.split(",");
			timers.put("Europa" + fields[0], new RegionRadarTimer());
		}
		// Timers für die afrikanischen Länder
		countries = this.getResources().getStringArray(R.array.satcountrycodesaf);
		for (String element : countries) {
			String[] fields = element.split(",");
			timers.put("Afrika" + fields[0], new RegionRadarTimer());
		}
	}

	/**
	 * Erstellt den Dialog für die Auswahl von den Ländern.
	 */
	private void initDialogs() {
		// Initialisierung der Adapter
		initCountryAdapters(this);

		europeanCountryDialog = this.createEuropeanCountryDialog();
		africanCountryDialog = this.createAfricanCountryDialog();

		// Event Listener binden
		this.bindSpinnerItemSelected();
	}

	/**
	 * Erstellt den Dialog für die europäischen Länder.
	 * 
	 * @return AlertDialog
	 */
	private AlertDialog createEuropeanCountryDialog() {
		// Dialog erstellen
		AlertDialog.Builder builder;
		AlertDialog alertDialog;

		View layout = getLayoutInflater().inflate(R.layout.region_dialog, (ViewGroup) this.findViewById(R.id.regionDialogRoot));
		TextView tv = (TextView) (layout.findViewById(R.id.regionSpinnerText));
		tv.setText(R.string.country_text);
		europeanSpinner = (Spinner) layout.findViewById(R.id.regionSpinner);
		europeanSpinner.setAdapter(europeanCountryAdapter);
		// Starts on "de", matching the default selectedCountryEurope.
		europeanSpinner.setSelection(Region.getRegionSelectedPosition(selectedCountryEurope, europeanRegions));
		europeanSpinner.setPrompt(getResources().getString(R.string.country_text));
		builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		alertDialog = builder.create();
		WindowManager.LayoutParams lp = alertDialog.getWindow().getAttributes();
		// The dialog is 90% opaque, does not dim the radar behind it, and closes on an outside
		// touch.
		lp.alpha = 0.9f;
		alertDialog.getWindow().setAttributes(lp);
		alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		alertDialog.setCanceledOnTouchOutside(true);

		return alertDialog;
	}

	/**
	 * Erstellt den Dialog für die afrikanischen Länder.
	 * 
	 * @return AlertDialog
	 */
	private AlertDialog createAfricanCountryDialog() {
		// Dialog erstellen
		AlertDialog.Builder builder;
		AlertDialog alertDialog;

		View layout = getLayoutInflater().inflate(R.layout.region_dialog, (ViewGroup) this.findViewById(R.id.regionDialogRoot));
		TextView tv = (TextView) (layout.findViewById(R.id.regionSpinnerText));
		tv.setText(R.string.country_text);
		africanSpinner = (Spinner) layout.findViewById(R.id.regionSpinner);
		africanSpinner.setAdapter(africanCountryAdapter);
		africanSpinner.setSelection(Region.getRegionSelectedPosition(selectedCountryAfrica, africanRegions));
		africanSpinner.setPrompt(getResources().getString(R.string.country_text));
		builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		alertDialog = builder.create();
		WindowManager.LayoutParams lp = alertDialog.getWindow().getAttributes();
		lp.alpha = 0.9f;
		alertDialog.getWindow().setAttributes(lp);
		alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		alertDialog.setCanceledOnTouchOutside(true);

		return alertDialog;
	}

	/**
	 * Bindet die Events für die Auswahl in der europäischen bzw. afrikanischen
	 * Auswahlbox zur Auswahl der Länder.
	 */
	private void bindSpinnerItemSelected() {
		// Auswahl innerhalb Europa
		europeanSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapter, View arg1, int position, long arg3) {
				try {
					// When the other spinner's listener resets this one, this listener fires too.
					// The empty-code check makes it ignore that reset entry.
					String selection = ((Region) adapter.getItemAtPosition(position)).getCode();
					// Aktualisiere nur wenn eine gültiges Land ausgewählt wurde
					// UND NICHT das selbe wie vorher
					if (selection != null && !selectedCountryEurope.equalsIgnoreCase(selection) && !"".equals(selection)) {
						// Hinweis zur Länderauswahl zeigen
						Toast.makeText(
								adapter.getContext(),
								String.format(SatelliteActivity.this.getResources().getString(R.string.toast_text_country),
										"Europa", adapter.getItemAtPosition(position).toString()), Toast.LENGTH_LONG).show();

						selectedCountryEurope = selection;
						// afrikanische Auswahlbox wieder auf das Initial Land
						// setzen (reset 'wir sind nicht in Afrika'-land)
						africanSpinner.setSelection(Region.getRegionSelectedPosition("", africanRegions));
						// Clearing the other continent's code means choosing that same country
						// there again counts as a change.
						selectedCountryAfrica = "";

						selectedContinent = "Europa";
						// Dialog der Länder Auswahl schließen
						europeanCountryDialog.hide();
						// forceReload is true, so the cache time check in startRadar is bypassed.
						startRadar(false, true);
					}
				} catch (Exception ex) {
					// The exception is only printed. Fields assigned before the failure keep their
					// new values.
					ex.printStackTrace();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		// Auswahl innerhalb Afrika
		africanSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapter, View arg1, int position, long arg3) {
				try {
					String selection = ((Region) adapter.getItemAtPosition(position)).getCode();
					// Aktualisiere nur wenn eine gültiges Land ausgewählt wurde
					// UND NICHT das selbe wie vorher
					if (selection != null && !selectedCountryAfrica.equalsIgnoreCase(selection) && !"".equals(selection)) {
						// Hinweis zur Länderauswahl zeigen
						Toast.makeText(
								adapter.getContext(),
								String.format(SatelliteActivity.this.getResources().getString(R.string.toast_text_country),
										"Afrika", adapter.getItemAtPosition(position).toString()), Toast.LENGTH_LONG).show();

						selectedCountryAfrica = selection;
						// europäische Auswahlbox wieder auf das Initial Land
						// setzen (reset 'wir sind nicht in Europa'-land)
						europeanSpinner.setSelection(Region.getRegionSelectedPosition("", europeanRegions));
						selectedCountryEurope = "";

						selectedContinent = "Afrika";
						// Dialog der Länder Auswahl schließen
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
	 * Initialisiert die ArrayAdapter der jeweiligen Ländern bzw. Kontinente.
	 * 
	 * @param context
	 *            Context
	 */
	private void initCountryAdapters(Context context) {
		// Afrika
		africanCountryAdapter = new ArrayAdapter<Region>(context, R.layout.spinner_item, africanRegions);
		africanCountryAdapter.setDropDownViewResource(R.layout.spinner_item);

		// Europa
		europeanCountryAdapter = new ArrayAdapter<Region>(context, R.layout.spinner_item, europeanRegions);
		europeanCountryAdapter.setDropDownViewResource(R.layout.spinner_item);
	}

	/**
	 * Optionsmenü erstellen.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt on every prepare. The item ids must match the cases in
		// onOptionsItemSelected.
		menu.clear();

		Resources resources = getResources();
		menu.add(0, Constants.OPTION_ID_ANIMATE_SAT, 0, resources.getString(R.string.optionsmenu_label_animate)).setIcon(R.drawable.menu_icon_animeer);
		menu.add(0, Constants.OPTION_ID_EUROPE_SELECT, 0, resources.getString(R.string.optionsmenu_label_europa_select)).setIcon(R.drawable.menu_icon_europa);
		menu.add(0, Constants.OPTION_ID_AFRICA_SELECT, 0, resources.getString(R.string.optionsmenu_label_africa_select)).setIcon(R.drawable.menu_icon_africa);
		menu.add(0, Constants.OPTION_ID_RELOAD_SAT, 0, resources.getString(R.string.optionsmenu_label_reload)).setIcon(R.drawable.menu_icon_reload);

		return true;
	}

	/**
	 * Wird aufgerufen, wenn ein Optionsmenüitem ausgewählt wurde.
	 * 
	 * @param item
	 *            MenuItem
	 * @return boolean
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Europe
		case Constants.OPTION_ID_EUROPE_SELECT:
			// The dialog is shown later through mHandler, after this callback has returned.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					europeanCountryDialog.show();
				}
			});
			break;

		// Africa
		case Constants.OPTION_ID_AFRICA_SELECT:
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					africanCountryDialog.show();
				}
			});
			break;

		// Reload
		case Constants.OPTION_ID_RELOAD_SAT:
			startRadar(false, true);
			break;

		// Animated
		default: // Constants.OPTION_ID_ANIMATE_SAT
			startRadar(true, true);
			break;
		}

		// Always true, so every item counts as handled.
		return true;
	}

	/**
	 * Startet die Task für den Radar, um die einzelnen Bilder zu laden und
	 * später anzuzeigen.
	 * 
	 * @param animate
	 *            wenn true dann wird eine Animation gezeigt
	 * @param forceReload
	 *            bei true werden neue Bilder nachgeladen
	 */
	@Override
	public void startRadar(boolean animate, boolean forceReload) {

		showLoadingDialog();

		String continent = "";
		String area = "";
		// Auswahl basierend auf Region und Land
		String timerKey = "Europa".equals(selectedContinent) ? "Europa" + selectedCountryEurope : "Afrika" + selectedCountryAfrica;
		// The key must be one created in initTimers. The European reset sets selectedCountryEurope
		// to "", but the continent is only set to "Afrika" with a non-empty code.
		RegionRadarTimer timer = this.timers.get(timerKey);
		// Cachezeit
		Integer cachetime = (Integer) ConfigSettings.getAppSetting(Main.appSettings, "cache-time");
		// A load is skipped only if it is not forced, is not the timer's first call, and now is
		// earlier than the last load plus cache-time. For example, with a cache-time of 300000, a
		// call within five minutes of the last load just hides the loading dialog.
		if (!forceReload && !timer.isFirstTimeCall() && System.currentTimeMillis() < timer.getLastLoadTime() + cachetime) {
			getLoadingDialog().hide();

			return;
		} else {
			continent = selectedContinent;
			area = "Europa".equals(selectedContinent) ? selectedCountryEurope : selectedCountryAfrica;
		}

		// Stored in the inherited animationTask field.
		animationTask = new SatelliteTask(SatelliteActivity.this, continent, area, animate, timer);
		((SatelliteTask) animationTask).execute();
	}
}
