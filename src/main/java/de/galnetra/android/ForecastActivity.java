/*
 * Shows a text forecast for a region the user picks and caches the downloaded list for five
 * minutes. onCreate builds the region adapter, loads the saved region code and builds a spinner
 * dialog. The dialog opens on a long press of the forecast view or from any menu item; choosing a
 * new region saves it and calls showForecast. showForecast renders the cached entry for
 * selectedRegion, or fetches when the list is missing, expired or a refresh is forced: it shows
 * the loading dialog and starts a ForecastTask. The regions, adapter, selected region, selected
 * forecast and dialog are static, so every instance of this activity shares them.
 */
package de.galnetra.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.galnetra.android.data.Forecast;
import de.galnetra.android.data.Region;
import de.galnetra.android.task.ForecastTask;

import java.util.ArrayList;

public class ForecastActivity extends BaseActivity {

    protected static Region[] regions;

    private Handler mHandler;

    protected static String selectedRegion;

    private static ArrayAdapter<Region> regionAdapter;

    /**
     * Null until setForecastList is called; while it is null, showForecast always takes the
     * fetching branch.
     */
    private ArrayList<Forecast> forecastList;

    /**
     * Starts at 0, so the first isCacheExpired check sees 0 + 300000 as far in the past and
     * reports the cache expired.
     */
    private long lastRefreshTime;

    /**
     * If no cached entry matches selectedRegion, this keeps whatever forecast it held before.
     */
    public static Forecast selectedForecast;

    /**
     * Rebuilt in each onCreate. After a pick it is hidden, not dismissed, so the same dialog can
     * be shown again.
     */
    private static AlertDialog regionDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Order matters: the adapter and the saved region must be ready before createRegionDialog,
        // which sets the spinner's adapter and initial position from them.
        super.onCreate(savedInstanceState);
        initRegionAdapter(this, this.getResources());
        getSelectedRegion();
        createRegionDialog();
        setContentView(R.layout.forecast_view);
        mHandler = new Handler();

        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.forecastView);
        linearLayout.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                try {
                    // If showing the dialog fails, the error is only printed; the long click
                    // counts as handled either way.
                    regionDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        });

    }

    private static void initRegionAdapter(Context context, Resources resources) {

        regions = Region.getRegionData(resources.getStringArray(R.array.forecastregions));
        regionAdapter = new ArrayAdapter<Region>(context, R.layout.spinner_item, regions);
        regionAdapter.setDropDownViewResource(R.layout.spinner_item);
    }

    private void getSelectedRegion() {

        try {
            // Falls back to the default code when the key is missing or reading preferences
            // throws.
            selectedRegion = getSharedPreferences(Constants.SETTINGS, MODE_PRIVATE).getString(Constants.SETTINGS_FORECAST_REGION, Constants.FORECAST_REGION_DEFAULT);
        } catch (Exception e) {
            selectedRegion = Constants.FORECAST_REGION_DEFAULT;
        }
    }

    private void createRegionDialog() {

        LayoutInflater factory = getLayoutInflater();
        // If this lookup returns null, inflate returns the inflated region_dialog root itself
        // instead of attaching it to a parent.
        ViewGroup v = (ViewGroup) findViewById(R.id.regionDialogRoot);

        View view = factory.inflate(R.layout.region_dialog, v);
        Spinner spinner = (Spinner) view.findViewById(R.id.regionSpinner);
        spinner.setAdapter(regionAdapter);
        spinner.setSelection(Region.getRegionSelectedPosition(selectedRegion, regions));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View arg1, int position, long arg3) {

                try {
                    String regionCode = ((Region) parent.getItemAtPosition(position)).getCode();
                    // Spinner also calls this for its initial selection. That position was set
                    // from selectedRegion, so the codes match and nothing happens; only a real
                    // change saves and reloads.
                    if (regionCode != null && !selectedRegion.equalsIgnoreCase(regionCode)) {

                        Toast
                                .makeText(
                                        parent.getContext(),
                                        String.format(
                                                ForecastActivity.this.getResources().getString(
                                                        R.string.toast_text_region),
                                                parent.getItemAtPosition(position).toString()),
                                        Toast.LENGTH_LONG)
                                .show();
                        selectedRegion = regionCode;
                        SharedPreferences settings = getSharedPreferences(Constants.SETTINGS, MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString(Constants.SETTINGS_FORECAST_REGION, regionCode);
                        // commit writes synchronously, so the new code is stored before
                        // showForecast runs.
                        editor.commit();
                        ForecastActivity.regionDialog.hide();
                        showForecast(false);
                    }
                } catch (Exception e) {
                    // Any failure above resets the in-memory region to the default but leaves the
                    // stored preference unchanged.
                    selectedRegion = Constants.FORECAST_REGION_DEFAULT;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

                // do nothing

            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);

        regionDialog = builder.create();
        // The dialog window is drawn at 90% opacity without dimming the activity behind it.
        WindowManager.LayoutParams params = regionDialog.getWindow().getAttributes();
        params.alpha = 0.9f;
        regionDialog.getWindow().setAttributes(params);
        regionDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        regionDialog.setCanceledOnTouchOutside(true);

    }

    public void showForecast(boolean forceRefresh) {

        // The cached path needs all three conditions: a list, no forced refresh, and an age under
        // CACHE_TIME_FORECAST. For example, after a region change the list is reused and only the
        // entry is looked up again.
        if (getForecastList() != null && !forceRefresh && !isCacheExpired()) {
            if (selectedForecast == null || !selectedRegion.equals(selectedForecast.getRegion().getCode())) {
                getSelectedForecast(forecastList);
            }
            if (selectedForecast != null) {
                Spanned title = Html.fromHtml(selectedForecast.getTitle());
                // Compares rendered titles and rewrites the three text views only when the title
                // differs, which skips repeat updates on each resume.
                if (!title.toString().equals(((TextView) findViewById(R.id.textViewForecastHeader)).getText().toString())) {
                    ((TextView) findViewById(R.id.textViewForecastHeader)).setText(title);
                    ((TextView) findViewById(R.id.textViewForecast)).setText(Html.fromHtml(selectedForecast.getText()));
                    ((TextView) findViewById(R.id.textViewForecastSource)).setText(Html.fromHtml(selectedForecast.getSource()));
                }
            }
        } else {
            // Progress is reset and the loading dialog shown before the ForecastTask starts; the
            // task receives this activity.
            getProgressBar().setProgress(0);
            getLoadingDialog().show();
            new ForecastTask(this).execute();
        }
    }

    private boolean isCacheExpired() {

        // Example: with lastRefreshTime 1,000,000 and a clock of 1,300,001, 1,300,000 < 1,300,001,
        // so the cache counts as expired.
        return (lastRefreshTime + Constants.CACHE_TIME_FORECAST) < System.currentTimeMillis();
    }

    private static void getSelectedForecast(ArrayList<Forecast> forecasts) {

        // Linear scan with a case-insensitive code match; the first match wins and later
        // duplicates are ignored.
        for (Forecast forecast : forecasts) {
            if (selectedRegion.equalsIgnoreCase(forecast.getRegion().getCode())) {
                selectedForecast = forecast;
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Clear the old options from the menu
        menu.clear();
        // The menu is cleared first because this method runs each time the menu is about to show;
        // adding without clearing would stack duplicate entries.
        menu.add(0, Constants.OPTION_ID_REGION_SELECT, 0, getResources().getString(R.string.optionsmenu_label_region_select)).setIcon(
                R.drawable.menu_icon_region);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        item.getItemId();
        // Every menu item, whatever its id, opens the region dialog. The show is posted so that it
        // runs after this callback returns.
        mHandler.post(new Runnable() {

            @Override
            public void run() {

                regionDialog.show();
            }
        });
        return true;
    }

    public ArrayList<Forecast> getForecastList() {

        return forecastList;
    }

    public void setForecastList(ArrayList<Forecast> forecastList) {

        this.forecastList = forecastList;
    }

    @Override
    protected void onResume() {

        super.onResume();
        // Each resume reuses a cached list younger than five minutes and refetches otherwise.
        showForecast(false);
    }

    public long getLastRefreshTime() {

        return lastRefreshTime;
    }

    public void setLastRefreshTime(long lastRefreshTime) {

        this.lastRefreshTime = lastRefreshTime;
    }

}
