/*
 * Shows weather radar on a map hosted in a child map fragment, plays its frames as an animation,
 * and can overlay lightning markers and a rain forecast bar chart. onStart attaches the map
 * fragment and asks for the map; onMapReady stores it, resets the camera, handles any pending
 * alert or homepage zoom, and then calls loadRadar, which does nothing until the map exists. Radar
 * frames live in two shared lists: one MapOverlay per slice, and a flat list of ground overlays
 * indexed by slice and frame. A Timer moves every slice to the same frame and posts the redraw,
 * the time label and the lightning marker filter to the UI thread. lastDate is the time of the
 * newest frame, and every frame label and lightning key is counted back from it.
 */
package de.galnetra.android.fragment;

import android.Manifest;
import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.arch.lifecycle.Lifecycle;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jjoe64.graphview.BarGraphView;
import com.jjoe64.graphview.CustomLabelFormatter;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphViewDataInterface;
import com.jjoe64.graphview.GraphViewSeries;
import com.jjoe64.graphview.ValueDependentColor;

import de.galnetra.android.BaseActivity;
import de.galnetra.android.BrightnessChangedListener;
import de.galnetra.android.Constants;
import de.galnetra.android.GlobalState;
import de.galnetra.android.Main;
import de.galnetra.android.MapOverlay;
import de.galnetra.android.R;
import de.galnetra.android.RefreshCallBackListener;
import de.galnetra.android.TrackerName;
import de.galnetra.android.chart.BarChartFactory;
import de.galnetra.android.data.ConfigSettings;
import de.galnetra.android.data.LightningStrike;
import de.galnetra.android.data.RainForecastItem;
import de.galnetra.android.task.LightningStrikeTask;
import de.galnetra.android.task.MapFragmentTask;
import de.galnetra.android.task.ZoomToLocationTask;
import de.galnetra.android.util.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.achartengine.GraphicalView;
import org.achartengine.chart.AdvancedXYSeriesRenderer;
import org.achartengine.chart.MultipleColorBarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * The fragment acts as its own location listener for the passive provider, as the map-ready
 * callback, and as the refresh and brightness listener that the settings dialogs call back.
 */
public class GmapsFragment extends Fragment implements LocationListener, RefreshCallBackListener, BrightnessChangedListener, OnMapReadyCallback {

    /**
     * Zoom level that zoomCameraAnimation uses for its two-second animated zoom onto a location.
     */
    public static final int ZOOM_LEVEL_ZOOMIN = 8;
    /**
     * Epoch milliseconds. When hideChartFrame is called with zoomRequest true, it hides the chart
     * only once the current time has passed this value.
     */
    public static long ZOOM_END_TIME;
    public static final int DIALOG_LOADING = 0;
    private static final int ZOOM_LEVEL_DEFAULT = 5;
    /**
     * Read once when the class loads and cast to Integer. loadRadar adds it to lastReloadTime in
     * milliseconds, so a value of 300000 lets one radar load stand for five minutes.
     */
    private static int CACHE_TIME = (Integer) ConfigSettings.getAppSetting(Main.appSettings, "cache-time");
    /**
     * Period in milliseconds between the animation timer's ticks. Each tick advances one frame.
     */
    private static int ANIMATION_FRAME_DURATION = (Integer) ConfigSettings.getAppSetting(Main.appSettings, "animation-frame-duration");
    /**
     * Each step between frames spans SKIPCOUNT + 1 intervals, so a value of 1 puts two intervals
     * between neighbouring frames.
     */
    private static int SKIPCOUNT = (Integer) ConfigSettings.getAppSetting(Main.appSettings, "skipcount");
    /**
     * Cached result of isDebugBuild. It stays null until the first call and is never recomputed
     * after that.
     */
    private static Boolean _isDebugBuild;
    /**
     * Compared with the hashCode of each signature the package is signed with.
     */
    protected static final int DEBUG_SIGNATURE_HASH = 819889251;

    /**
     * Camera target that resetMap jumps to at ZOOM_LEVEL_DEFAULT.
     */
    private static final LatLng CENTER_POINT = new LatLng(50.92896, 10.4541194);
    protected static final CameraPosition DEUTSCHLAND =
            new CameraPosition.Builder()
                    .target(new LatLng(50.92896, 8.8961115)) // Sets the center of the map
                    .zoom(ZOOM_LEVEL_DEFAULT)            // Sets the zoom
                    .bearing(300)         // Sets the orientation of the camera
                    .tilt(50)             // Sets the tilt of the camera to 50 degrees
                    .build();
    /**
     * Parses the forecast dates of RainForecastItem, which arrive as twelve-digit yyyyMMddHHmm
     * numbers, in the device's default time zone.
     */
    protected static final SimpleDateFormat DF = new SimpleDateFormat("yyyyMMddHHmm", Locale.GERMAN);
    /**
     * Formats chart axis labels as hour and minute.
     */
    protected static final SimpleDateFormat TF = new SimpleDateFormat("HH:mm", Locale.GERMAN);
    protected static final SimpleDateFormat UTC_DF = new SimpleDateFormat("yyyyMMddHHmm", Locale.GERMAN);
    /**
     * Only every sixth bar gets a time label, and bar 0 never does. With 20 bars, labels appear at
     * 6, 12 and 18.
     */
    private static final int NUMBER_OF_TICKS_BETWEEN_X_LABELS = 6;

    static {
        // Runs once at class load, so UTC_DF reads and writes UTC while DF keeps the default zone.
        UTC_DF.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private static final int SWIPE_MIN_DISTANCE = 300;

    /**
     * When the animation reaches the last frame, that frame stays on screen for this many timer
     * ticks before playback wraps to frame 0. Every other frame lasts one tick.
     */
    private static final int FREEZE_LAST_FRAME_CYCLES = 3;

    protected ImageView playButtonView;

    /**
     * Set from the app settings in showAd. refreshAd checks it again before loading an ad.
     */
    protected boolean showAds = false;
    protected String publisherId;

    /**
     * Exists only when showAd found ads enabled and a publisher id.
     */
    protected AdView adView;

    /**
     * Time of the newest radar frame. It stays null until set through setLastDate, and while it is
     * null no time label is shown and no lightning strikes are fetched.
     */
    private Date lastDate;

    /**
     * Zero means nothing has been loaded yet or the last load failed to start. Either way, the
     * next loadRadar call ignores the cache.
     */
    private long lastReloadTime = 0;
    /**
     * Counts ticks spent on the last frame. It is only touched from the timer thread.
     */
    private int repeatCount = 0;
    private boolean animate = false;
    /**
     * Backing field for the overridden getView. It is set before onCreateView returns and cleared
     * in onDestroyView, so getView returns null outside that span.
     */
    private View view;

    private TextView textViewTimeLabel;

    /**
     * Created on the main thread in onCreateView. Work from other threads is posted through it so
     * that views and the map are only touched on the UI thread.
     */
    private Handler handler;

    /**
     * Flat, slice-major list: every slice contributes one ground overlay per frame, and
     * drawOverlays computes positions in it from that layout.
     */
    private List<GroundOverlay> groundOverlays = new ArrayList<>();

    /**
     * One MapOverlay per slice. All of them share the frame count of the first, because
     * drawOverlays and the timer read only the first overlay's image list size.
     */
    private List<MapOverlay> mapOverlays = new ArrayList<>();

    protected AlertDialog loadingDialog;

    protected ProgressBar progressBar;
    /**
     * Null until onMapReady delivers the map, and null again after onDestroyView. Most map work
     * checks getGoogleMap first.
     */
    private GoogleMap googleMap;
    protected SupportMapFragment mapFragment;
    /**
     * Set in onCreateView so that the first onResume loads the radar even while the fragment is
     * not yet visible.
     */
    private boolean refresh;
    // True from getMapAsync until onMapReady answers.
    private boolean mapRequested;
    /**
     * Null until the options menu is created. Its icon switches between play and pause as the
     * timer starts and stops.
     */
    private MenuItem animateItem;
    /**
     * True only after the user pauses a running animation. The next animate press then restarts
     * the timer on the overlays already loaded instead of loading them again.
     */
    private boolean paused;

    /**
     * Null until drawLightningMarkers runs. Markers are added hidden and titled with their strike
     * group key, and showLightningMarkers reveals the group that matches the current frame.
     */
    private List<Marker> lightningMarkerList;
    private boolean lightningActive = false;
    private MenuItem lightningMenuItem;
    private Map<String, List<LightningStrike>> mappedLightningStrikeList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout is inflated here rather than taken from the super call.
        super.onCreateView(inflater, container, savedInstanceState);
        refresh = true;
        setHasOptionsMenu(true);

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.layout_maps_fragment_zoom, container, false);
        // Must come before showAd, because showAd finds its container through getView, which
        // returns this field. The framework's own view is not attached until this method returns.
        setView(rootView);

        // Building the dialog now means loadRadar and the menu actions can call
        // getLoadingDialog().show() without checking for null.
        createLoadingDialog();

        showAd(R.id.radarAdLayout);
        handler = new Handler();

        return rootView;
    }

    /**
     * Builds the dialog only once per fragment instance. The progress bar is looked up inside the
     * dialog's own layout, not in the fragment's view.
     */
    protected void createLoadingDialog() {

        if (loadingDialog == null) {
            loadingDialog = BaseActivity.buildLoadingDialog(getActivity());
            progressBar = (ProgressBar) loadingDialog.findViewById(R.id.progressBarLoading);
        }
    }

    private void changeCamera(CameraUpdate update) {
        changeCamera(update, null);
    }

    /**
     * Animates the camera when a callback is given and jumps instantly when it is not. Both paths
     * use the map field directly, so the map must already be ready.
     */
    private void changeCamera(CameraUpdate update, GoogleMap.CancelableCallback callback) {

        if (callback != null) {
            googleMap.animateCamera(update, callback);
        } else {
            googleMap.moveCamera(update);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Attaches the map fragment if none is held, then asks for the map again on every start,
        // so onMapReady, with its camera reset and pending zooms, runs on each start.
        setUpMapIfNeeded();
        initMap();
    }

    /**
     * Turns zoom controls on and jumps without animation to CENTER_POINT at zoom 5. Nothing
     * happens when the map is not ready.
     */
    private void resetMap() {
        if (getGoogleMap() != null) {
            if (getGoogleMap().getUiSettings() != null) {
                getGoogleMap().getUiSettings().setZoomControlsEnabled(true);
            }
            getGoogleMap().moveCamera(CameraUpdateFactory.newLatLngZoom(CENTER_POINT, ZOOM_LEVEL_DEFAULT));
        }
    }



    protected void showAd(int containerId) {
        // Both settings are read and cast on every call, so they must hold a Boolean and a String.
        showAds = (Boolean) ConfigSettings.getAppSetting(Main.appSettings, "show-ads");
        publisherId = (String) ConfigSettings.getAppSetting(Main.appSettings, "admob-publisher-id");

        if (showAds && publisherId != null) {
            // Create the adView
            adView = new AdView(getActivity());
            // A standard banner. It takes up no space until an ad has loaded.
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(publisherId);

            // Add the AdView to the view hierarchy. The view will have no size
            // until the ad is loaded.
            LinearLayout layout = (LinearLayout) getView().findViewById(containerId);
            layout.addView(adView);
        }
    }

    protected void refreshAd() {

        // Uses the same condition that showAd used to create adView, so adView exists whenever
        // this branch runs.
        if (showAds && publisherId != null) {
            // Initiate a generic request to load it with an ad.
            getAdView().loadAd(new AdRequest.Builder()
                    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                    .build());
        }
    }

    public AdView getAdView() {
        return adView;
    }

    /**
     * Reports whether any of the package's signatures has a hashCode equal to
     * DEBUG_SIGNATURE_HASH. The answer is computed once and cached in a static field for every
     * later call.
     */
    public static Boolean isDebugBuild(Context cx) {

        if (_isDebugBuild == null) {

            try {
                // Set before the lookup, so a NameNotFoundException still leaves a cached false
                // instead of null.
                _isDebugBuild = false;

                PackageManager pm = cx.getPackageManager();
                PackageInfo info = pm.getPackageInfo(cx.getPackageName(), PackageManager.GET_SIGNATURES);
                for (int i = 0; i < info.signatures.length; i++) {
                    if (info.signatures[i].hashCode() == DEBUG_SIGNATURE_HASH) {
                        _isDebugBuild = true;
                        break;
                    }
                }
            } catch (PackageManager.NameNotFoundException e1) {
            }
        }
        return _isDebugBuild;
    }



    /**
     * Returns this fragment's own view field instead of the framework's, so it gives null once
     * onDestroyView has cleared the field.
     */
    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A hidden fragment only loads on its very first resume. After that it reloads through
        // onHiddenChanged when it is shown. The screen view is counted only while the fragment is
        // visible.
        if (isVisible() || refresh) {
            refresh = false;
            loadRadar();

            if (isVisible()) {
                trackView();
            }
        }
    }

    /**
     * Handles a one-shot request from the homepage to zoom to Constants.ZOOM_LOCATION. The
     * forecast chart is drawn when ZoomToLocationTask finishes, while the camera zoom starts
     * straight away.
     */
    private void zoomFromHomepage() {
        if (Constants.IS_ZOOM_FROM_HOMEPAGE) {

            if (mapFragment != null) {

                // The flag is cleared before any work starts, so the second of the two callers,
                // onMapReady and onHiddenChanged, finds nothing to do.
                Constants.IS_ZOOM_FROM_HOMEPAGE = false;
                new ZoomToLocationTask(Constants.ZOOM_LOCATION) {
                    @Override
                    protected void onPostExecute(List<RainForecastItem> rainForecastItems) {
                        showChartFrame();
                        try {
                            // Any failure while drawing the chart is dropped, and the chart frame
                            // stays shown but empty.
                            drawAndroidEngineChart((ArrayList<RainForecastItem>) rainForecastItems);
                        } catch (Throwable th) {
                        }
                    }
                }.execute();
                zoomCameraAnimation(Constants.ZOOM_LOCATION);
            }
        }
    }

    /**
     * Loads radar frames at most once per CACHE_TIME. Calls that come inside that window only make
     * sure the location listener is registered. For example, with a 300000 ms cache and a load at
     * time t, every call before t + 300000 skips the reload.
     */
    private void loadRadar() {

        if (getGoogleMap() != null) {

            // Despite the name, this either asks for location permission or registers this
            // fragment for passive updates.
            getLocationManager();

            if (lastReloadTime == 0 || lastReloadTime + CACHE_TIME < System.currentTimeMillis()) {

                try {

                    // Stamped before the task starts, so resumes that arrive while a load is
                    // running do not start a second one.
                    lastReloadTime = System.currentTimeMillis();
                    // Clearing the map removes the previous ground overlays and markers before the
                    // task adds new ones.
                    getGoogleMap().clear();
                    getLoadingDialog().show();

                    // The third argument is false here, while the animate action passes true. The
                    // brightness from the shared settings goes in with it.
                    new MapFragmentTask(this, mapFragment, false, getBrightness()) {
                        @Override
                        protected void onPostExecute(Integer result) {
                            super.onPostExecute(result);
                            // Lightning is fetched only after the radar task has finished, because
                            // the strike request needs lastDate, which may still be null at that
                            // point.
                            if (isLightningActive()) {

                                showProgressBarRadarLoading(true);

                                if (getLastDate() != null) {
                                    new LightningStrikeTask(GmapsFragment.this, getLastDate()) {
                                        @Override
                                        protected void onPostExecute(List<LightningStrike> result) {
                                            super.onPostExecute(result);

                                            try {

                                                MapOverlay mapOverlay = getMapOverlays().get(0);
                                                // Matches markers to frame 0, using the same UTC
                                                // time key that updateTimeLabel uses on each
                                                // animation tick.
                                                String timeCurrentImage = getTimeLabelCurrentImage(0, mapOverlay.getImageList().size(), "UTC");
                                                showLightningMarkers(timeCurrentImage);
                                            } catch (Throwable e) {
                                            } finally {
                                                // The spinner is hidden even when the markers could
                                                // not be matched.
                                                showProgressBarRadarLoading(false);
                                            }
                                        }
                                    }.execute();
                                }
                            }
                        }
                    }.execute();
                    refreshAd();
                } catch (Exception fe) {
                    // A failure before the task starts resets the stamp, so the next resume tries
                    // again instead of waiting out the cache.
                    lastReloadTime = 0;
                }
            }
        }
    }




    /**
     * Main hands on an alert here. A started map that is already there gets no onMapReady again,
     * so it zooms now; a map still on its way, or one that is asked for again on start, zooms
     * from onMapReady.
     */
    public void zoomToAlert() {
        // The map must exist, must not have a getMapAsync request pending, and the fragment must
        // be at least STARTED. In every other case this does nothing, and onMapReady calls
        // zoomToAlertLocation instead.
        if (getGoogleMap() != null && !mapRequested && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            zoomToAlertLocation();
        }
    }

    /**
     * Consumes the alert data kept by the application object. When a redirect is flagged, it
     * clears the flag, shows the chart frame, zooms to the alert's position and draws its
     * forecast. Otherwise it slides the chart away unless a homepage zoom is still due, since that
     * zoom shows its own chart.
     */
    private void zoomToAlertLocation() {
        try {
            Bundle alertDataBundle = ((GlobalState) getActivity().getApplication()).getAlertDataBundle();
            if (alertDataBundle != null) {
                if (alertDataBundle.getBoolean("RedirectAlert")) {

                    ((GlobalState) getActivity().getApplication()).disableRedirectFromOnAlert();

                    /** Show the chart frame */
                    showChartFrame();

                    // NEGATIVE_INFINITY marks a missing key. Every real coordinate is greater, so
                    // the zoom runs only when both keys are present.
                    double latitude = alertDataBundle.getDouble("Latitude", Double.NEGATIVE_INFINITY);
                    double longitude = alertDataBundle.getDouble("Longitude", Double.NEGATIVE_INFINITY);

                    if (latitude > Double.NEGATIVE_INFINITY && longitude > Double.NEGATIVE_INFINITY) {
                        // The provider name is left empty because this Location only carries
                        // coordinates for zoomCameraAnimation.
                        Location location = new Location("");
                        location.setLatitude(latitude);
                        location.setLongitude(longitude);
                        zoomCameraAnimation(location);
                    }
                    // The chart is drawn even without coordinates. If ForecastItems is absent, the
                    // null list fails inside drawAndroidEngineChart, and the outer catch ignores
                    // that failure.
                    drawAndroidEngineChart((ArrayList<RainForecastItem>) alertDataBundle.getSerializable("ForecastItems"));
                } else {
                    if (!Constants.IS_ZOOM_FROM_HOMEPAGE) {
                        hideChartFrame(false);
                    }
                }
            } else {
                if (!Constants.IS_ZOOM_FROM_HOMEPAGE) {
                    hideChartFrame(false);
                }
            }
        } catch (Throwable ce) {

        }
    }

    /**
     * Makes the chart container visible ahead of its content. It does nothing once the view is
     * gone.
     */
    private void showChartFrame() {
        try {
            if (getView() != null) {
                FrameLayout layout = (FrameLayout) getView().findViewById(R.id.chartContainer);

                if (layout != null) {
                    layout.setVisibility(View.VISIBLE);
                }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Draws one bar per forecast item, with x at the item's position and y at its max value, each
     * bar coloured from the item's CSS colour. The finished chart replaces whatever the container
     * held and slides in from the right edge of the screen.
     */
    public void drawAndroidEngineChart(ArrayList<RainForecastItem> rainForecastItems) {

        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        XYMultipleSeriesRenderer barDemoRenderer = getBarDemoRenderer(rainForecastItems);
        XYSeries xyActiveCandleItems = new XYSeries(getResources().getString(R.string.alert_rain_forecast_chart_title));

        int index = 0;
        barDemoRenderer.clearXTextLabels();
        for (RainForecastItem rainForecastItem : rainForecastItems) {
            try {
                // The bar is added before its date is parsed, so an item with a bad date still
                // gets a bar but no label or colour.
                xyActiveCandleItems.add(index, rainForecastItem.getMaxValue());
                Date forecastDate = DF.parse(String.valueOf(rainForecastItem.getForecastDate()));
                if (index > 0 && index % NUMBER_OF_TICKS_BETWEEN_X_LABELS == 0) {
                    barDemoRenderer.addXTextLabel(index, TF.format(forecastDate).trim());
                }
                AdvancedXYSeriesRenderer xyrenderer = (AdvancedXYSeriesRenderer) barDemoRenderer.getSeriesRendererAt(0);
                // getBarDemoRenderer sized this colour array to the item count, so every index
                // written here is in range.
                xyrenderer.getColors()[index] = getColorIntFromValue(rainForecastItem);
                index++;
            } catch (Throwable th) {
            }
        }

        dataset.addSeries(xyActiveCandleItems);
        GraphicalView graphicalView = BarChartFactory.getBarChartView(getActivity(), dataset, barDemoRenderer,
                MultipleColorBarChart.Type.DEFAULT);
        FrameLayout layout = (FrameLayout) getView().findViewById(R.id.chartContainer);
        layout.removeAllViews();
        layout.addView(graphicalView);
        layout.setVisibility(View.VISIBLE);
        // Main.width is the starting offset, so the chart begins one screen width to the right and
        // slides to zero.
        animateChart(layout, true, Main.width);
    }

    @SuppressLint("NewApi")
    private void animateChart(final View view, final boolean slideIn, int xOrigin){
        if (slideIn) {
            view.setVisibility(View.VISIBLE);

            if (Build.VERSION.SDK_INT >= 12) {
                view.setTranslationX(xOrigin);
                // Set before animating so the fade always starts from fully transparent, even if a
                // slide-out was cut off halfway.
                view.setAlpha(0.0f);
                view.animate()
                        .setDuration(1000)
                        .translationX(0)
                        .alpha(1)
                        .setListener(null);

            }

        }
        else {
            if (Build.VERSION.SDK_INT >= 12) {
                view.setAlpha(1);
                view.animate()
                        .setDuration(1000)
                        .translationX(view.getWidth())
                        .alpha(0)
                        .setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {

                                if (!slideIn) {
                                    view.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });

            }
            else {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Parses only colours that start with #. Anything else gives 0, a fully transparent colour, so
     * that bar is not visible. A malformed # value makes parseColor throw.
     */
    private int getColorIntFromValue(RainForecastItem item) {
        if (item.getCssColor().startsWith("#")) {
            return Color.parseColor(item.getCssColor());
        }
        return 0;
    }

    /**
     * Builds the chart renderer with text sizes and margins scaled by screen density. At density
     * 2, labels are 22 px and the margins are top 20, left 40, bottom 0 and right 40. When the
     * fragment is not attached, the density stays at 160.
     */
    private XYMultipleSeriesRenderer getBarDemoRenderer(ArrayList<RainForecastItem> rainForecastItems) {
        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
        float density = 160f;

        if (isAdded()) {
            density = getResources().getDisplayMetrics().density;
        }

        renderer.setAxisTitleTextSize(9f * density);
        renderer.setChartTitleTextSize(12f * density);
        renderer.setLabelsTextSize(11f * density);

        renderer.setBarSpacing(density * 0.1);
        renderer.setChartTitle(getResources().getString(R.string.alert_rain_forecast_chart_title));
        renderer.setXAxisMin(0);
        // The x range runs from 0 to the item count, so bars at 0 through size - 1 fit with room
        // on the right.
        renderer.setXAxisMax(rainForecastItems.size());
        renderer.setYAxisMin(0);
        renderer.setYAxisMax(getMaxValue(rainForecastItems));

        renderer.setShowGrid(true);
        renderer.setShowCustomTextGrid(true);
        renderer.setGridColor(Color.DKGRAY);
        // Zero numeric x labels, so only the time labels added in drawAndroidEngineChart appear.
        renderer.setXLabels(0);
        renderer.setXLabelsAlign(Paint.Align.CENTER);
        renderer.setYLabelsAlign(Paint.Align.RIGHT);


        renderer.setYLabelsPadding(5f * density);

        int legendHeight = (int) (20f * density);
        renderer.setMargins(new int[] { (int) (10f * density), legendHeight, 0, legendHeight });
        renderer.setPanEnabled(false, false);

        AdvancedXYSeriesRenderer xyrenderer = new AdvancedXYSeriesRenderer();
        xyrenderer.setColor(Color.BLUE);
        // One colour slot per item, filled per bar by drawAndroidEngineChart.
        xyrenderer.setColors(new int[rainForecastItems.size()]);
        xyrenderer.setShowLegendItem(false);
        renderer.setLegendHeight(legendHeight);
        renderer.addSeriesRenderer(xyrenderer);

        return renderer;
    }

    /**
     * Returns the largest max value plus 20 percent headroom for the y axis. For example, a peak
     * of 5.0 gives 6.0. An empty list, or one with only zero or negative values, falls back to 2
     * and gives 2.4.
     */
    private double getMaxValue(ArrayList<RainForecastItem> rainForecastItems) {
        double maxValue = 0;
        for (RainForecastItem item : rainForecastItems) {
            if (item.getMaxValue() > maxValue) {
                maxValue = item.getMaxValue();
            }
        }

        maxValue = (maxValue == 0) ? 2 : maxValue;

        return (maxValue * 1.2);
    }

    private void drawGraphViewChart(final ArrayList<RainForecastItem> chartItems) {
        GraphView.GraphViewData[] data = new GraphView.GraphViewData[chartItems.size()];
        int index = 0;
        for (RainForecastItem item : chartItems) {

            data[index] = new GraphView.GraphViewData(index, item.getMaxValue());
            index++;
        }

        GraphViewSeries.GraphViewSeriesStyle style = new GraphViewSeries.GraphViewSeriesStyle();

        style.setValueDependentColor(new ValueDependentColor() {
            @Override
            public int get(GraphViewDataInterface gvdi) {
                return getColorIntFromValue(gvdi.getY());
            }

            private int getColorIntFromValue(double valueRainForecastItem) {
                for (RainForecastItem item : chartItems) {
                    if (item.getMaxValue() == valueRainForecastItem && item.getCssColor().startsWith("#")) {
                        return Color.parseColor(item.getCssColor());
                    }
                }
                return 0;
            }
        });

        GraphViewSeries series = new GraphViewSeries("jaja", style, data);

        GraphView graphView = new BarGraphView(getActivity(), getResources().getString(R.string.alert_rain_forecast_chart_title));
        graphView.setCustomLabelFormatter(new CustomLabelFormatter() {
            @Override
            public String formatLabel(double value, boolean isValueX) {
                if (isValueX) {
                    RainForecastItem item = chartItems.get((int) value);

                    if (item != null) {

                        Date forecastDate;
                        try {
                            forecastDate = DF.parse(String.valueOf(item.getForecastDate()));
                            return TF.format(forecastDate);
                        } catch (ParseException e) {
                            /**
                             * swallow up the exception, we can't do anything about this...
                             */
                        }
                    }
                }

                return null;
            }

        });

        graphView.addSeries(series);
        final FrameLayout layout = (FrameLayout) getView().findViewById(R.id.chartContainer);

        layout.addView(graphView);
        layout.setVisibility(View.VISIBLE);

        final GestureDetector gdt = new GestureDetector(getActivity(), new GestureDetector.OnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if ((e2.getY() - e1.getY()) > SWIPE_MIN_DISTANCE) {
                    layout.setVisibility(View.GONE);
                    return true;
                }
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                    float distanceY) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }
        });

        layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (gdt.onTouchEvent(event)) {
                    return gdt.onTouchEvent(event);
                }
                return false;
            }
        });
    }

    /**
     * Both are non-null exactly while an animation is scheduled. The animate menu action checks
     * this pair to decide whether to pause.
     */
    protected TimerTask task;
    protected Timer timer;

    /**
     * Replaces any running animation with a new Timer that ticks immediately and then every
     * ANIMATION_FRAME_DURATION ms. Ticks run on the timer thread. Each tick moves every slice to
     * the next frame, and the redraw and label update are posted to the UI thread.
     */
    public void scheduleTimer() {


        try {

            destroyTimerTask();
            timer = new Timer();

            task = new TimerTask() {
                @Override
                public void run() {

                    try {
                        if (getMapOverlays() != null) {

                            // The first slice stands for all slices, because they are always moved
                            // together to the same frame.
                            final MapOverlay mapOverlay = getMapOverlays().get(0);
                            int currentImage = mapOverlay.getCurrentImage();

                            // With 12 frames the last index is 11. Three ticks at 11 then wrap to
                            // frame 0, and only the wrapping tick redraws.
                            if (currentImage == mapOverlay.getImageList().size() - 1) {
                                repeatCount++;
                                if (repeatCount == FREEZE_LAST_FRAME_CYCLES) {
                                    setOverlaySliceIndex(0);
                                    repeatCount = 0;

                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            drawOverlays(getGoogleMap());
                                            updateTimeLabel(0, mapOverlay.getImageList().size());
                                        }
                                    });

                                }
                            } else {
                                // The pre-increment stores the next frame in every slice before
                                // the UI is told to draw it.
                                setOverlaySliceIndex(++currentImage);

                                // The loop variable was changed by the increment, so a final copy
                                // is needed for the posted Runnable.
                                final int current = currentImage;

                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        drawOverlays(getGoogleMap());
                                        updateTimeLabel(current, mapOverlay.getImageList().size());
                                    }
                                });
                            }
                        }
                    } catch (Throwable t) {
                    }
                }

                // Sets the same frame on each of the first NUMBER_OF_SLICES overlays and stamps
                // each with its own slice position.
                private void setOverlaySliceIndex(int imageIndex) {
                    for (int i = 0; i < Constants.NUMBER_OF_SLICES; i++) {
                        MapOverlay mapOverlay = getMapOverlays().get(i);
                        mapOverlay.setCurrentImage(imageIndex);
                        mapOverlay.setSliceIndex(i);
                    }
                }
            };

            timer.schedule(task, 0L, ANIMATION_FRAME_DURATION);
            // Null until the menu exists. onCreateOptionsMenu sets the pause icon itself whenever
            // a task is running.
            if (animateItem != null) {
                animateItem.setIcon(R.drawable.ic_action_pause);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Hides every ground overlay, then shows one per slice at index frame + frameCount × slice.
     * With 12 frames, slice 2 at frame 5 shows overlay 29.
     */
    public void drawOverlays(GoogleMap googleMap) {


        for (GroundOverlay groundOverlay : getGroundOverlays()) {
            groundOverlay.setVisible(false);
        }

        // With no slices loaded, everything stays hidden.
        if (getMapOverlays() != null && getMapOverlays().size() > 0) {
            MapOverlay mapOverlay = getMapOverlays().get(0);
            int imageListSize = mapOverlay.getImageList().size();
            for (int i = 0; i < Constants.NUMBER_OF_SLICES; i++) {
                MapOverlay eachMapOverlay = getMapOverlays().get(i);
                int currentImage = eachMapOverlay.getCurrentImage();
                int index = currentImage + (imageListSize * i);

                getGroundOverlays().get(index).setVisible(true);
            }
        }
    }

    private GroundOverlayOptions getGroundOverlayOptions(GoogleMap googleMap, MapOverlay mapOverlay, int imageIndex) {
        LatLng lbPos = new LatLng(mapOverlay.getLeftBottom().latitude / 1000000, mapOverlay.getLeftBottom().longitude / 1000000);
        LatLng rtPos = new LatLng(mapOverlay.getRightTop().latitude / 1000000, mapOverlay.getRightTop().longitude / 1000000);
        LatLngBounds bounds = new LatLngBounds(lbPos, rtPos);
        Bitmap slice = mapOverlay.getImageList().get(mapOverlay.getCurrentImage()).getSlice(imageIndex);

        return new GroundOverlayOptions()
                .positionFromBounds(bounds)
                .image(BitmapDescriptorFactory.fromBitmap(slice))
                .transparency(getBrightness() / 100.0f);
    }

    /**
     * Runs on the handler's thread. It shows the local time of the given frame and reveals the
     * lightning markers whose UTC key matches it. Nothing changes while lastDate is null or the
     * view is gone.
     */
    public void updateTimeLabel(final int currentImage, final int imageListSize) {

        /**
         * Update GUI in GUI Thread and ignore errors, just in case...
         */
        handler.post(new Runnable() {
            public void run() {
                try {

                    if (lastDate != null) {

                        if (textViewTimeLabel == null) {
                            // The label view is looked up once and cached for later ticks.
                            textViewTimeLabel = (TextView) getView().findViewById(R.id.timeLabel);
                        }

                        if (textViewTimeLabel != null
                                && lastDate != null) {
                            String timeCurrentImage = getTimeLabelCurrentImage(currentImage, imageListSize);
                            textViewTimeLabel.setText(timeCurrentImage);
                            final String timeCurrentImageStrike = getTimeLabelCurrentImage(currentImage, imageListSize, "UTC");
                            showLightningMarkers(timeCurrentImageStrike);
                        }
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Shows only the markers whose title equals the frame time with its first colon removed, so a
     * label of 14:35 would match title 1435, and hides all the rest. Nothing happens while
     * lightning is off or before any markers exist.
     */
    protected void showLightningMarkers(String timeCurrentImage) throws ParseException {
        if (lightningActive) {
            if (getLightningMarkerList() != null && !getLightningMarkerList().isEmpty()) {
                final String dateMarker = timeCurrentImage.replaceFirst(":", "");
                for (Marker marker : getLightningMarkerList()) {
                    boolean isVisible = marker.getTitle().equals(dateMarker);
                    marker.setVisible(isVisible);
                }
            }
        }
    }

    private String getTimeLabelCurrentImage(int currentImage, int imageListSize) {
        return getTimeLabelCurrentImage(currentImage, imageListSize, null);
    }

    /**
     * Counts back from lastDate by the frames that follow the given one. With 12 frames, frame 9,
     * SKIPCOUNT 1 and a 5-minute interval, that is (12 - 10) × 2 × -5 = -20 minutes. The last
     * frame maps to lastDate itself. It returns null if anything throws, for example when lastDate
     * is null.
     */
    private String getTimeLabelCurrentImage(int currentImage, int imageListSize, String timeZoneId) {

        String label = null;

        try {

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(lastDate);

            // Each image lies (SKIPCOUNT + 1) * 5 minutes before the next one
            int minutesToSubtract = (imageListSize - (currentImage + 1)) * (SKIPCOUNT + 1) * -Constants.INTERVAL_IN_MINUTES;
            calendar.add(Calendar.MINUTE, minutesToSubtract);
            label = Util.parseDateToString(calendar.getTime(), timeZoneId);
        } catch (Throwable th) {
        }

        return label;
    }

    private Date getDateCurrentImage(int currentImage, int imageListSize) {

        Date forecastDate = null;
        try {

            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Europe/Amsterdam"));
            calendar.setTime(lastDate);
            int minutesToSubtract = (imageListSize - (currentImage + 1)) * (SKIPCOUNT + 1) * -Constants.INTERVAL_IN_MINUTES;
            calendar.add(Calendar.MINUTE, minutesToSubtract);
            forecastDate = calendar.getTime();
        } catch (Throwable th) {
        }

        return forecastDate;
    }

    /**
     * Always the passive provider once registered. The zoom-in action reads the last known
     * location from it.
     */
    private String bestProvider;
    private LocationManager locationManager;

    /**
     * Without permission, it only starts the permission request, and registration waits for
     * onRequestPermissionsResult. With permission, it registers once for updates at most every
     * five minutes or 1000 metres.
     */
    private void getLocationManager() {

        try {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        Constants.REQUEST_CODE_PERMISSION_ACCESS_FINE_LOCATION);
            } else {
                // A non-null manager means this fragment is already registered. onPause nulls it
                // so the next load registers again.
                if (locationManager == null) {
                    locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                    bestProvider = LocationManager.PASSIVE_PROVIDER;
                    locationManager.requestLocationUpdates(bestProvider, 5 * 60 * 1000, 1000, this);
                }
            }
        } catch (Throwable e) {

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first result is checked, since this fragment asks for a single permission. An
        // empty result, as after a cancelled request, does nothing.
        if (grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getLocationManager();
            } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                // Check if we should explain why this permission is required
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                    BasicDialog dialog = new BasicDialog();
                    Bundle args = new Bundle();
                    args.putString("basic_dialog_text", getResources().getString(R.string.permission_location_dialog_text));
                    dialog.setArguments(args);
                    dialog.show(getFragmentManager(), "dialogAlertPermission");
                }
            }
        }
    }

    /**
     * Location updates are received but not used. The zoom-in action reads the last known location
     * instead.
     */
    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    public boolean isAnimate() {
        return animate;
    }

    public void setAnimate(boolean animate) {
        this.animate = animate;
    }

    public Date getLastDate() {
        return lastDate;
    }

    public void setLastDate(Date lastDate) {
        this.lastDate = lastDate;
    }

    public AlertDialog getLoadingDialog() {
        return loadingDialog;
    }

    public void setLoadingDialog(AlertDialog loadingDialog) {
        this.loadingDialog = loadingDialog;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    public GoogleMap getGoogleMap() {
        return googleMap;
    }

    public void setGoogleMap(GoogleMap googleMap) {
        this.googleMap = googleMap;
    }

    public List<GroundOverlay> getGroundOverlays() {
        return groundOverlays;
    }

    public void setGroundOverlays(List<GroundOverlay> groundOverlays) {
        this.groundOverlays = groundOverlays;
    }

    public List<MapOverlay> getMapOverlays() {
        return mapOverlays;
    }

    public void setMapOverlays(List<MapOverlay> mapOverlays) {
        this.mapOverlays = mapOverlays;
    }

    /**
     * The menu is cleared before inflating, so repeated calls do not duplicate items. The
     * lightning state is reloaded from settings here each time. The non-short-circuit & gives the
     * same result as && on these booleans.
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.submenu_items_maps, menu);
        animateItem = menu.findItem(R.id.action_animate_maps);
        if (!paused & task != null) {
            animateItem.setIcon(R.drawable.ic_action_pause);
        }

        lightningActive = getLightningActive();
        lightningMenuItem = menu.findItem(R.id.action_lightning);

        if (lightningActive) {
            lightningMenuItem.setIcon(R.drawable.ic_action_flash_on);
        } else {
            lightningMenuItem.setIcon(R.drawable.ic_action_flash_off);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Asks the geocoder for up to ten addresses and returns "locality, country" for the first one
     * with a non-empty locality. If none has one, it returns the locality of the last non-null
     * address, which may be null or empty. The lookup can block, so it is called off the UI
     * thread.
     */
    private String getLocationName(double lat, double lng) {

        final int MAX_ADDRESSES_COUNT = 10;
        List<Address> addresses = null;
        String locationName = null;
        try {
            Geocoder geocoder = new Geocoder(getActivity().getBaseContext(), Locale.getDefault());
            addresses = geocoder.getFromLocation(lat, lng, MAX_ADDRESSES_COUNT);
            for (Address address : addresses) {
                if (address != null) {
                    locationName = address.getLocality();
                    String country = address.getCountryName();

                    if (locationName != null && !locationName.isEmpty()) {

                        locationName = locationName + ", " + country;
                        return locationName;
                    }

                }
            }
        } catch (Throwable e) {
            return locationName;
        }
        return locationName;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.action_zoom_in: {

                try {

                    // Without permission, it only asks for permission, and the user has to choose
                    // zoom in again after granting it.
                    if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                Constants.REQUEST_CODE_PERMISSION_ACCESS_FINE_LOCATION);
                    } else {
                        // The last known location may be null. Then zoomCameraAnimation does
                        // nothing, because its failures are caught.
                        final Location here = locationManager.getLastKnownLocation(bestProvider);
                        new ZoomToLocationTask(here) {
                            @Override
                            protected void onPostExecute(List<RainForecastItem> rainForecastItems) {
                                try {
                                    drawAndroidEngineChart((ArrayList<RainForecastItem>) rainForecastItems);
                                } catch (Throwable th) {
                                }
                            }
                        }.execute();
                        zoomCameraAnimation(here);
                    }
                } catch (Throwable e) {

                }
            }
            return true;
            // Forces a full reload that ignores the cache and leaves lastReloadTime untouched. It
            // clears the pause, resets the camera, stops any animation and slides the chart away.
            // The lightning follow-up matches that of loadRadar.
            case R.id.action_reload_maps: {
                try {
                    paused = false;
                    getGoogleMap().clear();
                    resetMap();
                    getLoadingDialog().show();
                    new MapFragmentTask(this, mapFragment, false, getBrightness()) {
                        @Override
                        protected void onPostExecute(Integer result) {
                            super.onPostExecute(result);
                            if (isLightningActive()) {

                                showProgressBarRadarLoading(true);

                                if (getLastDate() != null) {
                                    new LightningStrikeTask(GmapsFragment.this, getLastDate()) {
                                        @Override
                                        protected void onPostExecute(List<LightningStrike> result) {
                                            super.onPostExecute(result);
                                            try {
                                                MapOverlay mapOverlay = getMapOverlays().get(0);
                                                String timeCurrentImage = getTimeLabelCurrentImage(0, mapOverlay.getImageList().size(), "UTC");
                                                showLightningMarkers(timeCurrentImage);
                                            } catch (Throwable e) {
                                            } finally {
                                                showProgressBarRadarLoading(false);
                                            }
                                        }
                                    }.execute();
                                }
                            }
                        }
                    }.execute();
                    destroyTimerTask();
                    hideChartFrame(false);
                } catch (Exception e) {

                }
                return true;
            }
            case R.id.action_animate_maps: {
                try {
                    // Three states: a running animation is stopped and marked paused, a paused one
                    // resumes on the overlays already loaded, and otherwise the frames are loaded
                    // with the animate argument set to true.
                    if (task != null && timer != null) {
                        destroyTimerTask();
                        paused = true;
                    } else if (paused) {
                        paused = false;
                        scheduleTimer();
                    } else {
                        getGoogleMap().clear();
                        getLoadingDialog().show();
                        new MapFragmentTask(this, mapFragment, true, getBrightness()) {

                            @Override
                            protected void onPostExecute(Integer result) {
                                super.onPostExecute(result);

                                if (isLightningActive()) {

                                    showProgressBarRadarLoading(true);

                                    if (getLastDate() != null) {
                                        new LightningStrikeTask(GmapsFragment.this, getLastDate()) {
                                            @Override
                                            protected void onPostExecute(List<LightningStrike> result) {
                                                super.onPostExecute(result);
                                                // Markers are not matched here. They stay hidden
                                                // until updateTimeLabel matches them to a displayed
                                                // frame.
                                                showProgressBarRadarLoading(false);
                                            }
                                        }.execute();
                                    }
                                }

                            }
                        }.execute();
                    }
                } catch (Exception e) {

                }

                return true;
            }
            case R.id.action_settings_maps: {

                // The dialog gets this fragment, which acts as its brightness and refresh
                // listener.
                MapsSettingsDialogFragment mapsSettingsDialog = new MapsSettingsDialogFragment(this);
                mapsSettingsDialog.show(getFragmentManager(), "MapsSettingsDialogFragment");
            }
            return true;

            case R.id.action_choose_maptype: {

                MapTypeSwitcherDialogFragment mapTypeSwitcherDialog = new MapTypeSwitcherDialogFragment(this);
                Bundle bundle = new Bundle();
                // Passes the stored map type so that the switcher can show the current choice.
                bundle.putInt("currentMapType", getSelectedMapType());
                mapTypeSwitcherDialog.setArguments(bundle);
                mapTypeSwitcherDialog.show(getFragmentManager(), "maptypeSwitcherDialog");
            }
            return true;

            case R.id.action_lightning: {

                // The flip is saved at once but affects only later loads and frame changes.
                // Markers already on the map keep their current visibility.
                lightningActive = !lightningActive;

                saveLightningActive();

                if (lightningActive) {

                    item.setIcon(R.drawable.ic_action_flash_on);
                    Toast.makeText(getActivity(), getResources().getString(R.string.toast_text_lightning_active), Toast.LENGTH_SHORT)
                            .show();
                } else {
                    item.setIcon(R.drawable.ic_action_flash_off);
                    Toast.makeText(getActivity(), getResources().getString(R.string.toast_text_lightning_inactive), Toast.LENGTH_SHORT)
                            .show();

                }
            }
            return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Writes to the same settings file that holds the map type and brightness. commit writes
     * synchronously.
     */
    private void saveLightningActive() {
        try {
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("galnetra_settings", Context.MODE_PRIVATE);

            SharedPreferences.Editor spe = sharedPreferences.edit();
            spe.putBoolean("LightningActive", isLightningActive());
            spe.commit();

        } catch (Throwable th) {
        }
    }

    /**
     * Defaults to true when no value is stored or the activity cannot be reached.
     */
    private boolean getLightningActive() {

        boolean isActive = true;
        try {
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("galnetra_settings", Context.MODE_PRIVATE);
            isActive = sharedPreferences.getBoolean("LightningActive", true);
        } catch (Throwable th) {
        }
        return isActive;
    }

    /**
     * Adds a default marker titled with the place name, which may be null, shows that name in a
     * toast, and animates the camera to zoom level 8 over two seconds. A null location makes both
     * steps throw silently, so nothing happens.
     */
    private void zoomCameraAnimation(final Location here) {

        // The geocoder may ask the network, so the place name is looked up off the UI thread; the
        // marker, toast and camera change on it.
        new Thread() {
            @Override
            public void run() {
                String name = null;
                try {
                    name = getLocationName(here.getLatitude(), here.getLongitude());
                } catch (Throwable th) {
                }
                final String locationName = name;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            getGoogleMap().addMarker(new MarkerOptions()
                                    .position(new LatLng(here.getLatitude(), here.getLongitude()))
                                    .icon(BitmapDescriptorFactory.defaultMarker())
                                    .title(locationName));
                            Toast.makeText(getActivity(), locationName, Toast.LENGTH_LONG).show();
                            getGoogleMap().animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(here.getLatitude(), here.getLongitude()), ZOOM_LEVEL_ZOOMIN), 2000, null);
                        } catch (Throwable th) {
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Stops the updates and drops the manager, so the next getLocationManager call registers
     * again.
     */
    private void releaseLocationManager() {
        try {

            if (locationManager != null) {
                List<String> providers = locationManager.getProviders(true);
                for (String provider : providers) {
                    locationManager.getProvider(provider);
                }
                locationManager.removeUpdates(this);
                locationManager = null;
            }
        } catch (Throwable e) {

        }
    }


    @Override
    public void onPause() {
        // Location updates and the animation stop on pause, and the chart slides out. After a
        // resume, pressing animate loads the frames again, because paused stays false.
        super.onPause();

        try {
            releaseLocationManager();
            destroyTimerTask();
        } catch (Exception e) {
        }
        hideChartFrame(false);
    }

    /**
     * With zoomRequest false it always slides the chart out. With true it does so only after
     * ZOOM_END_TIME has passed. It does nothing once the view is gone.
     */
    private void hideChartFrame(boolean zoomRequest) {
        try {
            if (getView() != null) {
                FrameLayout layout = (FrameLayout) getView().findViewById(R.id.chartContainer);

                if (layout != null) {
                    if (!zoomRequest || (zoomRequest && ZOOM_END_TIME < new Date().getTime())) {
                        animateChart(layout, false, 0);
                    }
                }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Cancels and drops both the task and the timer, and shows the play icon. When nothing is
     * running it only resets the icon.
     */
    public void destroyTimerTask() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (animateItem != null) {
            animateItem.setIcon(R.drawable.ic_action_play);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing these makes loadRadar and zoomToAlert skip map work until the next onStart
        // attaches a new map fragment and onMapReady delivers its map.
        setView(null);
        setGoogleMap(null);
        mapFragment = null;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // The host shows and hides this fragment instead of resuming it. Each time it is shown,
        // the radar reloads if the cache has run out, a pending homepage zoom runs, and a screen
        // view is counted.
        super.onHiddenChanged(hidden);
        if (!hidden) {
            loadRadar();
            zoomFromHomepage();
            trackView();
        }
    }

    private void trackView() {
        try {
            // Sends one screen view hit to the app tracker. Any failure is ignored.
            Tracker tracker = ((GlobalState) getActivity().getApplication()).getTracker(TrackerName.APP_TRACKER);
            tracker.setScreenName(Constants.SCREEN_NAME_GMAPS);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        } catch (Throwable th) {
        }
    }

    private void showChart(boolean zoomRequest) {
        FrameLayout layout = (FrameLayout) getView().findViewById(R.id.chartContainer);

        if (layout != null) {
            if (!zoomRequest) {
                layout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onRefresh() {
        // Called back from the map type dialog. It applies the stored type and needs the map to be
        // ready.
        getGoogleMap().setMapType(getSelectedMapType());
    }

    /**
     * Reads the stored map type and falls back to hybrid when nothing is stored or the activity
     * cannot be reached.
     */
    private int getSelectedMapType() {
        int selectedMapType = GoogleMap.MAP_TYPE_HYBRID;

        try {
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("galnetra_settings", Context.MODE_PRIVATE);
            selectedMapType = sharedPreferences.getInt("gmapsMapType", GoogleMap.MAP_TYPE_HYBRID);


        } catch (Throwable th) {
        }

        return selectedMapType;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Attaching the map fragment here means the later call in onStart finds it already set and
        // does nothing.
        setUpMapIfNeeded();
    }

    /***
     * Creates a new map fragment and puts it into the map container,
     * unless this fragment already holds one.
     */
    private void setUpMapIfNeeded() {

        // Do a null check to confirm that we have not already instantiated the map.
        if (mapFragment == null) {

            final FragmentManager fm = getChildFragmentManager();
            mapFragment = (SupportMapFragment) fm.findFragmentById(R.id.map_container);

            // A new map fragment is created and replaces whatever the container holds.
            mapFragment = SupportMapFragment.newInstance();

            // Add the new MapFragment to the FragmentManager
            // with the id defined in the layout.
            fm.beginTransaction()
                    .replace(R.id.map_container, mapFragment)
                    .commit();
        }
    }

    private void initMap() {

        if (mapFragment != null) {
            // Set before the request so zoomToAlert waits for onMapReady rather than zooming on a
            // map that is about to be replaced.
            mapRequested = true;
            mapFragment.getMapAsync(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The loading dialog is only ever hidden; it goes with the fragment.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * The steps run in order. Rotation is disabled, the stored map type is applied, and the camera
     * jumps to the default view before the alert and homepage zooms animate away from it, so the
     * jump cannot override them. The radar load comes last because it needs the map.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        // Cleared before anything else so zoomToAlert works again from here on.
        mapRequested = false;

        if (this.googleMap != null) {
            if (this.googleMap.getUiSettings() != null) {

                this.googleMap.getUiSettings().setRotateGesturesEnabled(false);

            }

            this.googleMap.setMapType(getSelectedMapType());
            resetMap();
            zoomToAlertLocation();
            zoomFromHomepage();
        }
        loadRadar();
    }

    public MyPreDrawListener getPredrawListener() {
        return predrawListener;
    }

    public void setPredrawListener(MyPreDrawListener predrawListener) {
        this.predrawListener = predrawListener;
    }

    /**
     * Pre-draw listener that slides its view in, using its measured height as the starting offset.
     */
    class MyPreDrawListener implements ViewTreeObserver.OnPreDrawListener {

        private View view;
        private GraphicalView chartView;
        public MyPreDrawListener(View view, GraphicalView chartView) {
            this.view = view;
            this.chartView = chartView;
        }

        @Override
        public boolean onPreDraw() {
            int xOrigin = view.getMeasuredHeight();
            animateChart(view, true, xOrigin);
            return true;
        }
    }

    private MyPreDrawListener predrawListener;

    /**
     * Applies the new brightness to the overlays already on the map. Brightness is stored from 0
     * to 100 and used directly as transparency, so 30 gives 0.3 and higher values are more
     * see-through.
     */
    @Override
    public void onBrightnessChanged() {
        for (GroundOverlay groundOverlay : getGroundOverlays()) {
            groundOverlay.setTransparency(getBrightness() / 100.0f);
        }
    }

    /**
     * Reads the stored brightness and falls back to the default constant when none is stored or
     * the activity cannot be reached.
     */
    public int getBrightness() {
        int brightness = Constants.SETTINGS_GMAPS_BRIGHTNESS_DEFAULT;

        try {
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("galnetra_settings", Context.MODE_PRIVATE);
            brightness = sharedPreferences.getInt("gmapsBrightness", brightness);


        } catch (Throwable th) {
        }

        return brightness;
    }

    /**
     * Adds one hidden marker per strike, titled with its group key and carrying the strike's UTC
     * time as snippet, and starts a fresh marker list. When the map is not ready, nothing is added
     * and the old list stays.
     */
    public void drawLightningMarkers(final Map<String, List<LightningStrike>> mappedLightningStrikeList) {

        if (getGoogleMap() != null) {
            lightningMarkerList = new ArrayList<>();
            this.mappedLightningStrikeList = mappedLightningStrikeList;
            for (String key : mappedLightningStrikeList.keySet()) {
                List<LightningStrike> lightningStrikes = mappedLightningStrikeList.get(key);
                for (LightningStrike lightningStrike : lightningStrikes) {
                    Marker marker = getGoogleMap().addMarker(new MarkerOptions()
                            .position(new LatLng(lightningStrike.getLatitude(), lightningStrike.getLongitude()))
                            .title(key)
                            .snippet(lightningStrike.getLongUtcTimeAsString())
                            .visible(false)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_action_strike)));
                    getLightningMarkerList().add(marker);
                }
            }
        }
    }


    /**
     * INVISIBLE rather than GONE keeps the spinner's space in the layout. Failures after the view
     * is gone are ignored.
     */
    private void showProgressBarRadarLoading(boolean visible) {
        try {
            ProgressBar progressBarLightning = (ProgressBar) getView().findViewById(R.id.progressBarLightning);
            if (visible) {
                progressBarLightning.setVisibility(View.VISIBLE);
            } else {
                progressBarLightning.setVisibility(View.INVISIBLE);
            }
        } catch (Throwable th) {
        }
    }

    public List<Marker> getLightningMarkerList() {
        return lightningMarkerList;
    }

    public void setLightningMarkerList(List<Marker> lightningMarkerList) {
        this.lightningMarkerList = lightningMarkerList;
    }

    public boolean isLightningActive() {
        return lightningActive;
    }

    public void setLightningActive(boolean lightningActive) {
        this.lightningActive = lightningActive;
    }
}
