/*
 * Shows the text forecast for one region. Data comes from ForecastFragmentTask when there is no
 * list, the cached list is older than the forecast cache time, or a refresh is asked for;
 * otherwise it is drawn from forecastList. The region comes from SharedPreferences
 * "galnetra_settings" key "forecastregion", default "dld", and changes through a spinner dialog
 * opened by a long click or the menu. A region change is stored and triggers showForecast. The
 * region list, the adapter, the dialog, selectedRegion and selectedForecast are static, so every
 * instance shares them. A menu item reads the selected forecast aloud through TextToSpeech. The
 * engine is released in onPause and recreated on resume.
 */
package de.galnetra.android.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import de.galnetra.android.Constants;
import de.galnetra.android.GlobalState;
import de.galnetra.android.Main;
import de.galnetra.android.R;
import de.galnetra.android.TrackerName;
import de.galnetra.android.data.ConfigSettings;
import de.galnetra.android.data.Forecast;
import de.galnetra.android.data.Region;
import de.galnetra.android.task.ForecastFragmentTask;

import java.util.ArrayList;
import java.util.Locale;

public class ForecastFragment extends BaseFragment {

    /**
     * Static and public, so it is shared by all instances and keeps its value across fragment
     * recreation.
     */
    public static Forecast selectedForecast;
    protected static Region[] regions;
    protected static String selectedRegion;

    protected AdView adView;
    protected boolean showAds = false;
    protected String publisherId;
    /**
     * Null until setForecastList is called; null forces a load in showForecast.
     */
    private ArrayList<Forecast> forecastList;
    /**
     * 0 until setLastRefreshTime is called, so the first check always counts as expired.
     */
    private long lastRefreshTime;
    /**
     * Returned by the overridden getView, so lookups work as soon as onCreateView has stored it.
     */
    private View view;
    /**
     * Static and rebuilt on each onCreateView, so it always uses the latest activity.
     */
    private static AlertDialog regionDialog;
    private Handler mHandler;

    protected TextToSpeech tts;
    private MenuItem speakerMenuItem;
    /**
     * True after the speaker item started reading, and false after the stop tap or onPause.
     */
    private boolean isSpeakingForecast;
    private static ArrayAdapter<Region> regionAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        setHasOptionsMenu(true);

        //fetch regions
        initRegionAdapter(getActivity(), getResources());

        // The region must be known before createRegionDialog, which selects its position in the
        // spinner.
        getSelectedRegion();
        createRegionDialog();

        View view = inflater.inflate(R.layout.forecast_view, container, false);
        // Must come before showAd, which finds its layout through the overridden getView.
        setView(view);

        mHandler = new Handler();

        LinearLayout forecastView = (LinearLayout) view.findViewById(R.id.forecastView);

        forecastView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                try {
                    regionDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        });

        showAd(R.id.forecastAdLayout);

        return view;
    }

    /**
     * Creates an engine only when none exists. The German language is set in the init callback,
     * after the engine reports anything but ERROR.
     */
    private void initTextToSpeech() {
        if (getTts() == null) {
            tts = new TextToSpeech(this.getActivity().getApplicationContext(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status != TextToSpeech.ERROR) {
                        tts.setLanguage(Locale.GERMAN);
                    }
                }
            });
        }
    }

    /**
     * Same steps as the image fragments' showAd, but without a try block. A missing setting or
     * layout throws to the caller. The layout is found through getView, so setView must have run.
     */
    protected void showAd(int layoutId) {

        this.showAds = (Boolean) ConfigSettings.getAppSetting(Main.appSettings, "show-ads");
        this.publisherId = (String) ConfigSettings.getAppSetting(Main.appSettings, "admob-publisher-id");

        if (!this.showAds || this.publisherId == null) {
            return;
        }


        this.adView = new AdView(getActivity());
        this.adView.setAdSize(AdSize.BANNER);
        this.adView.setAdUnitId(this.publisherId);

        LinearLayout layout = (LinearLayout) getView().findViewById(layoutId);
        layout.addView(this.adView);
    }

    /**
     * Needs publisherId and adView from an earlier showAd with ads on; otherwise it returns before
     * loading.
     */
    protected void refreshAd() {

        Boolean boolObj = (Boolean) ConfigSettings.getAppSetting(Main.appSettings, "show-ads");

        if (!boolObj || this.publisherId == null) {
            return;
        }

        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .build();

        this.getAdView().loadAd(adRequest);
    }

    /**
     * Rebuilt on every call and static, so the newest resources replace the old list for all
     * instances.
     */
    private static void initRegionAdapter(Context context, Resources resources) {
        regions = Region.getRegionData(resources.getStringArray(R.array.forecastregions));
        regionAdapter = new ArrayAdapter<Region>(context, R.layout.spinner_item, regions);
        regionAdapter.setDropDownViewResource(R.layout.spinner_item);
    }

    private void getSelectedRegion() {

        try {
            // Any failure, for example no activity, falls back to "dld".
            selectedRegion = getActivity().getSharedPreferences("galnetra_settings", Context.MODE_PRIVATE).getString("forecastregion", "dld");
        } catch (Exception e) {
            selectedRegion = "dld";
        }
    }

    private void createRegionDialog() {
        View alertView = View.inflate(getActivity(), R.layout.region_dialog, null);
        Spinner spinn = (Spinner) alertView.findViewById(R.id.regionSpinner);
        spinn.setAdapter(regionAdapter);

        // The selection is set before the listener is attached.
        spinn.setSelection(Region.getRegionSelectedPosition(selectedRegion, regions));

        spinn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                try {
                    String code = ((Region) adapterView.getItemAtPosition(position)).getCode();

                    // The spinner reports its initial selection too. Because that equals the
                    // stored region, this check stops it from counting as a change.
                    if (code != null && !selectedRegion.equalsIgnoreCase(code)) {
                        Toast.makeText(adapterView.getContext(), String.format(getActivity().getResources().getString(R.string.toast_text_region), adapterView.getItemAtPosition(position).toString()), Toast.LENGTH_LONG).show();

                        selectedRegion = code;
                        //set preferences and store
                        SharedPreferences.Editor editor = getActivity().getSharedPreferences("galnetra_settings", Context.MODE_PRIVATE).edit();
                        editor.putString("forecastregion", code);
                        // commit writes synchronously, so the region is stored before the forecast
                        // is reloaded.
                        editor.commit();

                        regionDialog.hide();
                        // selectedForecast still belongs to the old region, so showForecast looks
                        // the forecast up again from the cached list.
                        showForecast(false);
                    }
                } catch (Exception e) {
                    // Only the in-memory region goes back to "dld"; the stored preference is left
                    // as it was.
                    selectedRegion = "dld";
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(alertView);
        regionDialog = builder.create();

        //slightly transparent dialog window
        WindowManager.LayoutParams wmlp = regionDialog.getWindow().getAttributes();
        wmlp.alpha = 0.9f;
        regionDialog.getWindow().setAttributes(wmlp);

        regionDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        regionDialog.setCanceledOnTouchOutside(true);
    }

    public void showForecast(boolean refresh) {

        // A load shows the loading dialog with progress 0 and hands the work to
        // ForecastFragmentTask.
        if (getForecastList() == null || refresh || isCacheExpired()) {
            getProgressBar().setProgress(0);
            getLoadingDialog().show();

            new ForecastFragmentTask(ForecastFragment.this)
                    .execute();
        } else {
            if (selectedForecast == null || !selectedRegion.equals(selectedForecast.getRegion().getCode())) {
                getSelectedForecast(forecastList);
            }

            if (selectedForecast != null) {
                Spanned title = Html.fromHtml(selectedForecast.getTitle());

                // The views are only rewritten when the header text changes. A resume within the
                // cache time for the same region leaves them untouched.
                if (!title.toString().equals(((TextView) getView().findViewById(R.id.textViewForecastHeader)).getText().toString())) {
                    ((TextView) getView().findViewById(R.id.textViewForecastHeader)).setText(title);
                    ((TextView) getView().findViewById(R.id.textViewForecast)).setText(Html.fromHtml(selectedForecast.getText()));
                    ((TextView) getView().findViewById(R.id.textViewForecastSource)).setText(Html.fromHtml(selectedForecast.getSource()));
                }
            }
        }
    }

    /**
     * Strict comparison, so at exactly lastRefreshTime + CACHE_TIME_FORECAST the cache is still
     * fresh.
     */
    private boolean isCacheExpired() {
        // CACHE_TIME_FORECAST is 5 minutes. With lastRefreshTime still 0, the cache always counts
        // as expired.
        if (lastRefreshTime + Constants.CACHE_TIME_FORECAST < System.currentTimeMillis()) {
            return true;
        }
        return false;
    }

    /**
     * Takes the first forecast whose region code matches, ignoring case. With no match,
     * selectedForecast keeps its old value.
     */
    private static void getSelectedForecast(ArrayList<Forecast> forecastList) {

        for (Forecast fc : forecastList) {
            if (selectedRegion.equalsIgnoreCase(fc.getRegion().getCode())) {
                selectedForecast = fc;
                break;
            }
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Clearing first replaces any items already in the menu with the forecast ones.
        menu.clear();
        inflater.inflate(R.menu.submenu_items_forecast, menu);

        speakerMenuItem = menu.findItem(R.id.action_text_to_speech);

        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_forecast_regions:

                // The dialog is shown on a later pass of the main looper rather than inside the
                // menu callback.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        regionDialog.show();
                    }
                });

                return true;


            case R.id.action_text_to_speech:
                // Creates an engine when onPause has released it. A new engine's language is only
                // set once its init callback runs.
                initTextToSpeech();

                if (getTts() != null && selectedForecast != null && selectedForecast.getTitle() != null && selectedForecast.getText() != null) {


                    // The tap toggles. Stopping flushes the queue by speaking a short phrase at
                    // pitch 3.0 and rate 0.5. Starting sets pitch 1.2 and rate 1.4, then queues
                    // the title, 800 ms of silence and the text. Pitch and rate are set on each
                    // tap because they persist on the engine.
                    if (isSpeakingForecast) {
                        isSpeakingForecast = false;

                        speakerMenuItem.setIcon(R.drawable.speaker_loud);
                        tts.setPitch(3.0f);
                        tts.setSpeechRate(0.5f);
                        tts.speak("Danke", TextToSpeech.QUEUE_FLUSH, null);

                    } else {
                        isSpeakingForecast = true;
                        speakerMenuItem.setIcon(R.drawable.speaker_off);

                        tts.setPitch(1.2f);
                        tts.setSpeechRate(1.4f);

                        // Html.fromHtml strips the markup so only plain text is spoken.
                        tts.speak(Html.fromHtml(selectedForecast.getTitle()).toString(), TextToSpeech.QUEUE_FLUSH, null);
                        tts.playSilence(800, TextToSpeech.QUEUE_ADD, null);
                        tts.speak(Html.fromHtml(selectedForecast.getText()).toString(), TextToSpeech.QUEUE_ADD, null);
                    }
                }

                return true;


            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public ArrayList<Forecast> getForecastList() {
        return forecastList;
    }

    public void setForecastList(ArrayList<Forecast> forecastList) {
        this.forecastList = forecastList;
    }

    public long getLastRefreshTime() {
        return lastRefreshTime;
    }

    public void setLastRefreshTime(long lastRefreshTime) {
        this.lastRefreshTime = lastRefreshTime;
    }

    @Override
    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Hidden fragments skip the work; onHiddenChanged repeats it when they are shown.
        if (isVisible()) {
            showForecast(false);
            refreshAd();
            // Recreates the engine that onPause shut down.
            this.initTextToSpeech();
            trackView();
        }
    }

    public AdView getAdView() {
        return adView;
    }

    public void setAdView(AdView adView) {
        this.adView = adView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (!hidden) {
            showForecast(false);
            refreshAd();
            trackView();
        }
    }

    /**
     * Unlike the image fragments, this does not check visibility; both callers already ensure it.
     */
    private void trackView() {

        try {
            Tracker t = ((GlobalState) getActivity().getApplication()).getTracker(
                    TrackerName.APP_TRACKER);
            t.setScreenName(Constants.SCREEN_NAME_FORECAST);
            t.send(new HitBuilders.ScreenViewBuilder().build());
        } catch (Throwable t) {

        }
    }

    @Override
    public void onPause() {

        // The engine is released before super.onPause, and the field is cleared so
        // initTextToSpeech creates a new one. Speech stops with it, so the speaker is reset.
        if (this.tts != null) {
            this.tts.stop();
            this.tts.shutdown();
            this.tts = null;
        }
        isSpeakingForecast = false;
        if (speakerMenuItem != null) {
            speakerMenuItem.setIcon(R.drawable.speaker_loud);
        }

        super.onPause();
    }

    public TextToSpeech getTts() {
        return tts;
    }

    public void setTts(TextToSpeech tts) {
        this.tts = tts;
    }
}
