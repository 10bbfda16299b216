/*
 * Robolectric tests of Main's maps tab (tab index 2), with the geocoder replaced by
 * AppTest.FrankfurtGeocoder. Before each test, fine location is granted, a passive last-known
 * position of 50.1, 8.7 is set, and the tab is opened until four ground overlays are loaded and
 * the loading dialog is gone. Later zoom checks rely on that position. The tests cover the newest
 * frame and reload, animation with pause and resume, lightning markers, the brightness and
 * map-type dialogs, zooming with the rain chart, and the location permission answer. After each
 * test the fragment's timer task is destroyed and the stored settings are cleared.
 */
package de.galnetra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.Marker;

import de.galnetra.android.fragment.GmapsFragment;

import org.achartengine.GraphicalView;
import org.achartengine.chart.AdvancedXYSeriesRenderer;
import org.achartengine.chart.MultipleColorBarChart;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.FrankfurtGeocoder.class)
public class MapsTabTest {

	/**
	 * Both fields are set in start and used by every test and helper.
	 */
	private Main main;
	private GmapsFragment maps;

	@Before
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The permission is granted before Main starts, so the map tab finds location access
		// already allowed.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.PASSIVE_PROVIDER);
		// This position is what the zoom-to-my-location test expects the camera to reach.
		here.setLatitude(50.1);
		here.setLongitude(8.7);
		shadowOf(lm).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, here);

		main = AppTest.startMain();
		AppTest.selectTab(main, 2);
		maps = (GmapsFragment) main.getSupportFragmentManager().findFragmentByTag("maps");
		// One frame appears as four ground overlays, so four means the newest frame is fully
		// loaded.
		overlaysLoaded(4);
	}

	@After
	public void stop() {
		maps.destroyTimerTask();
		main.getSharedPreferences("galnetra_settings", Context.MODE_PRIVATE).edit().clear().commit();
	}

	/**
	 * Waits until exactly count overlays exist and the loading dialog is hidden; checking only the
	 * count could pass before loading has finished.
	 */
	private void overlaysLoaded(final int count) throws Exception {
		AppTest.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return maps.getGroundOverlays().size() == count && !maps.getLoadingDialog().isShowing();
			}
		});
	}

	private String timeLabel() {
		return ((TextView) maps.getView().findViewById(R.id.timeLabel)).getText().toString();
	}

	/**
	 * Formats the current time rounded down to a five-minute step, in the given zone. Example:
	 * 12:07:30 becomes now minus 150000 ms, which is 12:05, shown as "12:05".
	 */
	private static String newestFrame(String zone) {
		long now = System.currentTimeMillis();
		SimpleDateFormat format = new SimpleDateFormat("HH:mm");
		format.setTimeZone(TimeZone.getTimeZone(zone));
		return format.format(new Date(now - now % 300000));
	}

	/**
	 * Counts only the overlays whose isVisible returns true, not all overlays the fragment holds.
	 */
	private int visibleOverlays() {
		int visible = 0;
		for (GroundOverlay overlay : maps.getGroundOverlays()) {
			visible += overlay.isVisible() ? 1 : 0;
		}
		return visible;
	}

	@Test
	public void showsTheNewestFrameAsFourOverlaysWithItsTimeAndReloads() throws Exception {
		// Hybrid is the map type used when none has been stored.
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, maps.getGoogleMap().getMapType());
		assertEquals(4, visibleOverlays());
		// The time label shows the newest frame in the device's default zone.
		assertEquals(newestFrame(TimeZone.getDefault().getID()), timeLabel());

		GroundOverlay first = maps.getGroundOverlays().get(0);
		shadowOf(main).clickMenuItem(R.id.action_reload_maps);
		overlaysLoaded(4);
		// A reload must replace the overlays, so the first overlay after reloading is a different
		// one.
		assertNotEquals(first, maps.getGroundOverlays().get(0));
	}

	@Test
	public void animateStepsThroughTheFramesPausesAndResumes() throws Exception {
		int frames = Main.appSettings.getAnimationSize();
		shadowOf(main).clickMenuItem(R.id.action_animate_maps);
		// Animation loads four overlays per frame; for an animation size of 12 that is 48
		// overlays.
		overlaysLoaded(4 * frames);
		labelChanges();
		// Even while animating, only the four overlays of the current frame are visible.
		assertEquals(4, visibleOverlays());

		shadowOf(main).clickMenuItem(R.id.action_animate_maps);
		String paused = timeLabel();
		// Sleeping three frame durations and then idling would advance a running animation, so an
		// unchanged label proves the pause.
		Thread.sleep(3 * Main.appSettings.getAnimationFrameDuration());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(paused, timeLabel());
		shadowOf(main).clickMenuItem(R.id.action_animate_maps);
		labelChanges();
	}

	/**
	 * Records the current label and waits until it differs, which shows the animation is
	 * advancing.
	 */
	private void labelChanges() throws Exception {
		final String before = timeLabel();
		AppTest.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !timeLabel().equals(before);
			}
		});
	}

	@Test
	public void lightningShowsTheStrikesOfTheFrameOnScreenAndTheMenuSwitchesItOff() throws Exception {
		AppTest.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The marker list can be null before lightning data arrives, so both null and
				// empty mean not ready.
				return maps.getLightningMarkerList() != null && !maps.getLightningMarkerList().isEmpty();
			}
		});
		// Marker titles use the UTC frame time without the colon, for example "1205" for 12:05
		// UTC.
		String frame = newestFrame("UTC").replace(":", "");
		int visible = 0;
		for (Marker marker : maps.getLightningMarkerList()) {
			// A marker is visible exactly when its title matches the newest frame, so strikes from
			// other frames stay hidden.
			assertEquals(marker.getTitle().equals(frame), marker.isVisible());
			visible += marker.isVisible() ? 1 : 0;
		}
		assertTrue(visible > 0);

		MenuItem flash = ((Toolbar) main.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu()
				.findItem(R.id.action_lightning);
		assertEquals(R.drawable.ic_action_flash_on, shadowOf(flash.getIcon()).getCreatedFromResId());
		main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, flash);
		assertEquals(R.drawable.ic_action_flash_off, shadowOf(flash.getIcon()).getCreatedFromResId());
		assertEquals(main.getString(R.string.toast_text_lightning_inactive), ShadowToast.getTextOfLatestToast());
		// The default of true makes a missing key fail, so the switch must actually store false.
		assertFalse(main.getSharedPreferences("galnetra_settings", Context.MODE_PRIVATE).getBoolean("LightningActive", true));
	}

	@Test
	public void brightnessDialogStoresTheSliderAndChangesTheOverlays() throws Exception {
		shadowOf(main).clickMenuItem(R.id.action_settings_maps);
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("MapsSettingsDialogFragment");
		SeekBar slider = (SeekBar) dialog.getDialog().findViewById(R.id.seekbarBrightness);
		// The slider opens at 81, which matches the default brightness of 19 checked below, since
		// 100 - 81 = 19.
		assertEquals(81, slider.getProgress());

		slider.setProgress(40);
		// Brightness is 100 minus the slider value: 100 - 40 = 60.
		assertEquals(60, maps.getBrightness());
		// The overlay transparency is the brightness as a fraction, 60 / 100 = 0.6.
		assertEquals(0.6f, maps.getGroundOverlays().get(0).getTransparency(), 0.001);

		dialog.getDialog().findViewById(R.id.settingsButtonDefault).performClick();
		assertEquals(19, maps.getBrightness());
		dialog.getDialog().findViewById(R.id.settingsButtonCancel).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Cancel must remove the dialog fragment, not just hide it.
		assertFalse(dialog.isAdded());
	}

	@Test
	public void mapTypeDialogPreselectsAndSavesTheType() throws Exception {
		shadowOf(main).clickMenuItem(R.id.action_choose_maptype);
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("maptypeSwitcherDialog");
		// The dialog preselects the map type in use, which is hybrid by default.
		assertTrue(((RadioButton) dialog.getDialog().findViewById(R.id.radioMapHybrid)).isChecked());
		((RadioButton) dialog.getDialog().findViewById(R.id.radioMapTerrain)).setChecked(true);
		dialog.getDialog().findViewById(R.id.buttonSaveMapType).performClick();
		assertEquals(GoogleMap.MAP_TYPE_TERRAIN, maps.getGoogleMap().getMapType());
		// The type is also stored, under the key "gmapsMapType".
		assertEquals(GoogleMap.MAP_TYPE_TERRAIN,
				main.getSharedPreferences("galnetra_settings", Context.MODE_PRIVATE).getInt("gmapsMapType", 0));
	}

	/**
	 * Waits until the rain chart has been added, then checks the camera target and zoom and the
	 * bar chart's contents.
	 */
	private void assertZoomedWithChart(double lat, double lon) throws Exception {
		final FrameLayout chart = (FrameLayout) maps.getView().findViewById(R.id.chartContainer);
		AppTest.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return chart.getChildCount() > 0;
			}
		});
		// A further idle lets the camera move, which may be posted after the chart is added,
		// finish before the camera is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(lat, maps.getGoogleMap().getCameraPosition().target.latitude, 0.0001);
		assertEquals(lon, maps.getGoogleMap().getCameraPosition().target.longitude, 0.0001);
		// A delta of 0 requires the zoom to equal ZOOM_LEVEL_ZOOMIN exactly.
		assertEquals(GmapsFragment.ZOOM_LEVEL_ZOOMIN, maps.getGoogleMap().getCameraPosition().zoom, 0);
		assertEquals(View.VISIBLE, chart.getVisibility());
		MultipleColorBarChart bars = ((GraphicalView) chart.getChildAt(0)).getChart();
		assertEquals(main.getString(R.string.alert_rain_forecast_chart_title), bars.getRenderer().getChartTitle());
		// The series holds 24 bars, and the renderer gives each bar its own colour.
		assertEquals(24, bars.getDataset().getSeriesAt(0).getItemCount());
		int[] colors = ((AdvancedXYSeriesRenderer) bars.getRenderer().getSeriesRendererAt(0)).getColors();
		assertEquals(24, colors.length);
		// The last bar's colour must be fully opaque.
		assertEquals(0xFF, Color.alpha(colors[23]));
		// Only the x positions 6, 12 and 18 carry text labels.
		assertEquals(Arrays.asList(6.0, 12.0, 18.0), new ArrayList<Double>(bars.getRenderer().getXTextLabels().keySet()));
	}

	@Test
	public void zoomToMyLocationShowsThePlaceAndTheRainChart() throws Exception {
		// With no tapped place, zoom-in uses the last known location set in start.
		shadowOf(main).clickMenuItem(R.id.action_zoom_in);
		assertZoomedWithChart(50.1, 8.7);
		assertEquals("Frankfurt, Deutschland", ShadowToast.getTextOfLatestToast());
		// The shadow geocoder records whether it was called on the main thread, and it must not
		// have been.
		assertFalse(AppTest.FrankfurtGeocoder.askedOnTheMainThread);
	}

	@Test
	public void doubleTapOnTheRadarZoomsTheMapOnce() throws Exception {
		Location tapped = new Location("");
		tapped.setLatitude(52.0);
		tapped.setLongitude(10.0);
		// These two statics are how a double tap on the radar hands a place to the maps tab.
		Constants.ZOOM_LOCATION = tapped;
		Constants.IS_ZOOM_FROM_HOMEPAGE = true;
		AppTest.selectTab(main, 0);
		AppTest.selectTab(main, 2);
		assertZoomedWithChart(52.0, 10.0);
		// The flag is cleared once the zoom is done, so a later tab switch does not zoom again.
		assertFalse(Constants.IS_ZOOM_FROM_HOMEPAGE);
	}

	@Test
	public void aDoubleTapZoomAnsweredAfterMainIsGoneEndsQuietly() throws Exception {
		// A second Main is used so it can be destroyed while the zoom it started is still pending.
		ActivityController<Main> leaving = Robolectric.buildActivity(Main.class).setup();
		AppTest.showMapsTab(leaving.get());
		AppTest.selectTab(leaving.get(), 0);
		// An empty Location has latitude and longitude 0.
		Constants.ZOOM_LOCATION = new Location("");
		Constants.IS_ZOOM_FROM_HOMEPAGE = true;
		leaving.get().getSupportActionBar().setSelectedNavigationItem(2);
		// Running the pending transactions makes the tab switch, and with it the start of the
		// zoom, happen now.
		leaving.get().getSupportFragmentManager().executePendingTransactions();
		assertFalse(Constants.IS_ZOOM_FROM_HOMEPAGE);
		leaving.pause().stop().destroy();
		// About two seconds of sleeping and idling give any late answer time to reach the
		// destroyed Main; the test passes if none of them throws.
		for (int i = 0; i < 100; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void theLocationAnswerReachesTheMap() throws Exception {
		String[] permission = {Manifest.permission.ACCESS_FINE_LOCATION};
		shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(permission[0], true);
		// 4001 is the request code passed back with the permission result; with a rationale
		// requested and the permission denied, an explaining dialog appears.
		main.onRequestPermissionsResult(4001, permission, new int[] {PackageManager.PERMISSION_DENIED});
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialogAlertPermission");
		assertEquals(main.getString(R.string.permission_location_dialog_text),
				((TextView) dialog.getDialog().findViewById(R.id.dialogMessage)).getText().toString());
		dialog.getDialog().findViewById(R.id.buttonBasicDialogCancel).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isAdded());

		LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
		main.onRequestPermissionsResult(4001, permission, new int[] {PackageManager.PERMISSION_GRANTED});
		// Once the permission is granted, the maps fragment itself must be registered for location
		// updates.
		assertTrue(shadowOf(lm).getRequestLocationUpdateListeners().contains(maps));
	}
}
