/*
 * Robolectric tests of the radar tab, which Main shows first. The fragment is found by its tag
 * "radar", and the image whose background holds the radar frames is found by its id. The tests
 * cover caching and reload, the region dialog, animation with pause and resume, skipping frames,
 * sharing, the info dialog, a failed load, and double taps that send a place to the maps tab.
 * Several tests change Main.appSettings, which is static, or stored settings, and some of them set
 * these back at the end.
 */
package de.galnetra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import de.galnetra.android.fragment.RadarFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class RadarTabTest {

	private Main main;
	private RadarFragment radar;
	private ImageView image;

	@Before
	public void start() throws Exception {
		main = AppTest.startMain();
		radar = (RadarFragment) main.getSupportFragmentManager().findFragmentByTag("radar");
		image = (ImageView) main.findViewById(R.id.imageViewRadar);
	}

	/**
	 * Switching away and back within the cache time must keep the same Drawable object and show no
	 * loading dialog.
	 */
	@Test
	public void returnWithinCacheTimeKeepsTheImageAndReloadFetchesAgain() throws Exception {
		Drawable first = image.getBackground();
		AppTest.selectTab(main, 1);
		AppTest.selectTab(main, 0);
		assertSame(first, image.getBackground());
		assertFalse(radar.getLoadingDialog().isShowing());

		shadowOf(main).clickMenuItem(R.id.action_reload);
		// After a reload, AppTest.newImage gets the old background and must return a different
		// object.
		assertNotSame(first, AppTest.newImage(image, first));
	}

	@Test
	public void regionDialogFromMenuAndLongPressStoresAndLoadsTheRegion() throws Exception {
		Drawable first = image.getBackground();
		image.performLongClick();
		// regionDialog is a static field of RadarFragment, shared by the long press and the menu
		// item.
		assertTrue(RadarFragment.regionDialog.isShowing());
		RadarFragment.regionDialog.hide();
		shadowOf(main).clickMenuItem(R.id.action_regionselect);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(RadarFragment.regionDialog.isShowing());

		Spinner spinner = (Spinner) RadarFragment.regionDialog.findViewById(R.id.regionSpinner);
		spinner.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Region Norddeutschland gewählt", ShadowToast.getTextOfLatestToast());
		// The region is stored as "nord" under the key "region".
		assertEquals("nord", main.getSharedPreferences("galnetra_settings", Context.MODE_PRIVATE).getString("region", null));
		// Choosing a region closes the dialog and loads a new image.
		assertFalse(RadarFragment.regionDialog.isShowing());
		AppTest.newImage(image, first);

		// choosing the region already shown does nothing
		ShadowToast.reset();
		// Calling the listener directly with the position already chosen must do nothing, so no
		// toast is counted after the reset.
		spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 1, 1);
		assertEquals(0, ShadowToast.shownToastCount());
		main.getSharedPreferences("galnetra_settings", Context.MODE_PRIVATE).edit().clear().commit();
	}

	@Test
	public void animatePlaysPausesAndResumes() throws Exception {
		shadowOf(main).clickMenuItem(R.id.action_animate);
		AnimationDrawable frames = (AnimationDrawable) AppTest.newImage(image, image.getBackground());
		// The animation has one frame per AnimationSize setting.
		assertEquals(Main.appSettings.getAnimationSize(), frames.getNumberOfFrames());
		assertTrue(radar.isRunning() && frames.isRunning());
		assertEquals(shadowOf(radar.getAnimateMenuItem().getIcon()).getCreatedFromResId(), R.drawable.ic_action_pause);

		shadowOf(main).clickMenuItem(R.id.action_animate);
		assertTrue(radar.isPaused());
		assertFalse(frames.isRunning());
		assertEquals(shadowOf(radar.getAnimateMenuItem().getIcon()).getCreatedFromResId(), R.drawable.ic_action_play);

		shadowOf(main).clickMenuItem(R.id.action_animate);
		// Resuming installs a new AnimationDrawable rather than restarting the paused one.
		AnimationDrawable resumed = (AnimationDrawable) image.getBackground();
		assertFalse(radar.isPaused());
		assertTrue(resumed.isRunning());
		// The resumed animation starts on the frame that was showing when it was paused.
		assertEquals(frames.getCurrent(), resumed.getFrame(0));
		assertEquals(shadowOf(radar.getAnimateMenuItem().getIcon()).getCreatedFromResId(), R.drawable.ic_action_pause);

		// a new animation's newest frame keeps its long hold through the next pause and resume
		shadowOf(main).clickMenuItem(R.id.action_reload);
		Drawable reloaded = AppTest.newImage(image, resumed);
		shadowOf(main).clickMenuItem(R.id.action_animate);
		AnimationDrawable again = (AnimationDrawable) AppTest.newImage(image, reloaded);
		shadowOf(main).clickMenuItem(R.id.action_animate);
		shadowOf(main).clickMenuItem(R.id.action_animate);
		AnimationDrawable resumedAgain = (AnimationDrawable) image.getBackground();
		for (int i = 0; i < resumedAgain.getNumberOfFrames(); i++) {
			// Only the frame that was newest in the animation keeps the long last-frame duration
			// after a pause and resume; every other frame has the normal frame duration.
			assertEquals(resumedAgain.getFrame(i) == again.getFrame(again.getNumberOfFrames() - 1)
					? Main.appSettings.getAnimationLastFrameDuration() : Main.appSettings.getAnimationFrameDuration(), resumedAgain.getDuration(i));
		}
	}

	@Test
	public void anAnimationThatSkipsFramesEndsOnTheNewest() throws Exception {
		// Main.appSettings is static, so the skip count is set back to 1 at the end.
		Main.appSettings.setSkipCount(2);
		shadowOf(main).clickMenuItem(R.id.action_animate);
		AppTest.assertEndsOnTheNewestFrame((AnimationDrawable) AppTest.newImage(image, image.getBackground()));
		Main.appSettings.setSkipCount(1);
	}

	@Test
	public void shareOffersTheAppsLink() {
		shadowOf(main).clickMenuItem(R.id.action_share);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The share text is the app's web link, wrapped in a chooser.
		assertEquals("http://www.weatherview.example", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void infoShowsTheDisclaimerAndVersion() throws Exception {
		shadowOf(main).clickMenuItem(R.id.action_info);
		shadowOf(Looper.getMainLooper()).idle();
		final DialogFragment about = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("about");
		final TextView text = (TextView) about.getDialog().findViewById(R.id.aboutTextDetail);
		// Waits until the detail text has been filled in before checking it.
		AppTest.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text.getText().length() > 0;
			}
		});
		assertTrue(text.getText().toString().startsWith("Haftungsausschluss"));
		assertTrue(text.getText().toString().contains("ohne Gewähr angezeigt. Für Entscheidungen") && text.getText().toString().contains("übernommen."));
		// The text ends with the package name and a version line.
		assertTrue(text.getText().toString().endsWith("\nde.galnetra.android\n1.0 Version [1]\n"));

		about.getDialog().findViewById(R.id.aboutButtonCancel).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(about.isAdded());
	}

	@Test
	public void noFrameShowsTheConnectionProblem() throws Exception {
		// A URL under which no frame can be loaded makes the reload fail, which must show the
		// connection-problem dialog.
		Main.appSettings.setUrlRadar("https://mobi.rainmaps.example/none/?teller=%d&w=%d&h=%d&regio=%s");
		shadowOf(main).clickMenuItem(R.id.action_reload);
		AppTest.connectionProblemShownAndClosed(main);
	}

	/**
	 * Sends two taps at one point: each press lasts 50 ms, and the second press comes 150 ms after
	 * the first, well inside the usual double-tap timeout.
	 */
	private void doubleTap(float x, float y) {
		long t = SystemClock.uptimeMillis();
		image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, x, y, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void doubleTapZoomsTheMapToTheTappedPlaceOrTheRegion() throws Exception {
		doubleTap(image.getWidth() / 2f, image.getHeight() / 2f);
		// A tap in the middle of the image maps to about 51.0, 9.5, and the app switches to the
		// maps tab.
		assertEquals(51.0, Constants.ZOOM_LOCATION.getLatitude(), 0.1);
		assertEquals(9.5, Constants.ZOOM_LOCATION.getLongitude(), 0.1);
		assertEquals(2, main.getSupportActionBar().getSelectedNavigationIndex());

		AppTest.selectTab(main, 0);
		RadarFragment.regionDialog.show();
		((Spinner) RadarFragment.regionDialog.findViewById(R.id.regionSpinner)).setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		doubleTap(10, 10);
		assertEquals(52.5, Constants.ZOOM_LOCATION.getLatitude(), 0.001);
		assertEquals(13.4, Constants.ZOOM_LOCATION.getLongitude(), 0.001);
		main.getSharedPreferences("galnetra_settings", Context.MODE_PRIVATE).edit().clear().commit();
	}
}
