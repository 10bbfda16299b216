/*
 * Drives the satellite tab of Main under Robolectric and checks what the user gets back: the
 * drawable in the radar image view, toasts, region dialogs, the animate icon and started
 * activities. Before each test, start() launches Main, switches to tab index 1 and looks up the
 * fragment tagged "satellite" and its image view. The tests then click menu items and hand the
 * view's background to AppTest.newImage, always passing the drawable shown before the action. The
 * visible-light hours are changed through the static Main.appSettings, which the reload reads.
 */
package de.galnetra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import de.galnetra.android.fragment.SatelliteFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * NATIVE graphics gives decoded bitmaps real pixel data, which isGrey reads with getPixel.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SatelliteTabTest {

	/**
	 * Set again by start() before every test, so no test sees another test's views.
	 */
	private Main main;
	private SatelliteFragment satellite;
	private ImageView image;

	@Before
	public void start() throws Exception {
		main = AppTest.startMain();
		AppTest.selectTab(main, 1);
		satellite = (SatelliteFragment) main.getSupportFragmentManager().findFragmentByTag("satellite");
		image = (ImageView) satellite.getView().findViewById(R.id.imageViewRadar);
		// No image has been shown yet, so there is no earlier drawable and null is passed.
		AppTest.newImage(image, null);
	}

	/** Infrared images are grey; visible ones show green land. */
	private boolean isGrey(Drawable frames) {
		// Assumes the background is an AnimationDrawable whose first frame is a BitmapDrawable;
		// any other drawable ends the test with a ClassCastException. Pixel (1,1) is just inside
		// the corner.
		int pixel = ((BitmapDrawable) ((AnimationDrawable) frames).getFrame(0)).getBitmap().getPixel(1, 1);
		// Grey means equal channels, e.g. 0x808080 gives 128, 128, 128 and is true, while a green
		// pixel such as (30, 120, 40) gives false.
		return Color.red(pixel) == Color.green(pixel) && Color.green(pixel) == Color.blue(pixel);
	}

	@Test
	public void showsVisibleImageryInTheDayAndInfraredOtherwiseAndReloads() throws Exception {
		// The current hour is the start of the first window, e.g. at 14 the window is 14 to 15.
		int hour = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY);
		Main.appSettings.setSatVisualHourStart(hour);
		Main.appSettings.setSatVisualHourEnd(hour + 1);
		shadowOf(main).clickMenuItem(R.id.action_reload_sat);
		// The current background is passed as the earlier drawable, so the reload must produce a
		// new image; green land means visible imagery.
		assertFalse(isGrey(AppTest.newImage(image, image.getBackground())));

		// Now the window starts an hour after the current one (15 to 16 at 14), so the reload is
		// expected to fetch infrared.
		Main.appSettings.setSatVisualHourStart(hour + 1);
		Main.appSettings.setSatVisualHourEnd(hour + 2);
		shadowOf(main).clickMenuItem(R.id.action_reload_sat);
		assertTrue(isGrey(AppTest.newImage(image, image.getBackground())));
	}

	@Test
	public void countryDialogsLoadTheChoiceAndResetTheOtherContinent() throws Exception {
		shadowOf(main).clickMenuItem(R.id.action_africa_select);
		// Idling the main looper lets the posted dialog show.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog africa = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(africa.isShowing());
		// Kept so the test can check the image changes after the choice.
		Drawable before = image.getBackground();
		((Spinner) africa.findViewById(R.id.regionSpinner)).setSelection(2);
		// Runs the spinner's selection listener, which shows the toast and closes the dialog.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Afrika: Südafrika gewählt", ShadowToast.getTextOfLatestToast());
		assertFalse(africa.isShowing());
		AppTest.newImage(image, before);

		// After an African country was chosen, the Europe dialog's spinner starts at the empty
		// entry 0.
		shadowOf(main).clickMenuItem(R.id.action_europe_select);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog europe = ShadowAlertDialog.getLatestAlertDialog();
		Spinner europeSpinner = (Spinner) europe.findViewById(R.id.regionSpinner);
		assertEquals(0, europeSpinner.getSelectedItemPosition());

		// the empty entry the spinner was reset to does nothing
		ShadowToast.reset();
		// The listener is called directly because the spinner already sits at 0, so
		// setSelection(0) would not reach it.
		europeSpinner.getOnItemSelectedListener().onItemSelected(europeSpinner, null, 0, 0);
		assertEquals(0, ShadowToast.shownToastCount());

		europeSpinner.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Europa: Deutschland gewählt", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void animatePlaysPausesAndResumes() throws Exception {
		// The first click starts the animation, the second pauses it, the third starts a new one.
		shadowOf(main).clickMenuItem(R.id.action_animate_sat);
		AnimationDrawable frames = (AnimationDrawable) AppTest.newImage(image, image.getBackground());
		// The animation has as many frames as the configured animation size.
		assertEquals(Main.appSettings.getAnimationSize(), frames.getNumberOfFrames());
		assertTrue(frames.isRunning());
		shadowOf(main).clickMenuItem(R.id.action_animate_sat);
		assertFalse(frames.isRunning());
		// While paused the menu item shows the play icon.
		assertEquals(R.drawable.ic_action_play, shadowOf(satellite.getAnimateMenuItem().getIcon()).getCreatedFromResId());
		shadowOf(main).clickMenuItem(R.id.action_animate_sat);
		// Resuming builds a new AnimationDrawable instead of restarting the paused one.
		assertNotEquals(frames, image.getBackground());
		assertTrue(((AnimationDrawable) image.getBackground()).isRunning());
	}

	@Test
	public void shareOffersTheSatelliteLink() {
		shadowOf(main).clickMenuItem(R.id.action_share_sat);
		// The started activity is a chooser; the share intent travels in its EXTRA_INTENT.
		Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("http://www.sat24.com", share.getStringExtra(Intent.EXTRA_TEXT));
	}
}
