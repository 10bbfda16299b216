/*
 * Robolectric tests of Main's start-up state and of background loads that outlive their fragments.
 * The first test checks the five tab labels in order, that tab 0 is selected, two values in
 * Main.appSettings, and that the radar image starts as a single-frame AnimationDrawable sized to
 * Main.width. The second opens tabs 1 to 3 so the satellite, maps and forecast fragments exist and
 * can be found by tag, then runs one task of each kind through AppTest.finishWithoutItsFragment.
 */
package de.galnetra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.AnimationDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.widget.ImageView;

import de.galnetra.android.task.ForecastFragmentTask;
import de.galnetra.android.task.MapFragmentTask;
import de.galnetra.android.task.SatelliteFragmentTask;
import de.galnetra.android.util.RegionRadarTimer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	@Test
	public void startShowsFiveTabsSettingsAndTheNewestRadarFrame() throws Exception {
		Main main = AppTest.startMain();

		ActionBar actionBar = main.getSupportActionBar();
		assertEquals(5, actionBar.getTabCount());
		String[] labels = {"Radar", "Satellit", "Karte", "Vorhersage", "Alarm"};
		for (int i = 0; i < labels.length; i++) {
			assertEquals(labels[i], actionBar.getTabAt(i).getText());
		}
		assertEquals(0, actionBar.getSelectedNavigationIndex());

		// The radar URL is stored as a format template; its four placeholders are still unfilled
		// here.
		assertEquals("https://mobi.rainmaps.example/Image/?hist=15&teller=%d&w=%d&h=%d&regio=%s",
				Main.appSettings.getUrlRadar());
		// The cache time is in milliseconds: 300000 ms is five minutes.
		assertEquals(300000, Main.appSettings.getCacheTime());

		ImageView radar = (ImageView) main.findViewById(R.id.imageViewRadar);
		AnimationDrawable frames = (AnimationDrawable) radar.getBackground();
		// At start the radar shows one frame only, not an animation.
		assertEquals(1, frames.getNumberOfFrames());
		assertEquals(Main.width, frames.getFrame(0).getIntrinsicWidth());
		assertTrue(Main.width > 0 && Main.height > 0);
	}

	@Test
	public void loadsWhoseFragmentIsCollectedMeanwhileEndQuietly() throws Exception {
		Main main = AppTest.startMain();
		// Each tab has to be visited once so that its fragment is created and registered under its
		// tag.
		for (int tab = 1; tab <= 3; tab++) {
			AppTest.selectTab(main, tab);
		}
		FragmentManager fragments = main.getSupportFragmentManager();
		Fragment satellite = fragments.findFragmentByTag("satellite");
		// This test has no assertion of its own; it passes as long as no exception escapes from
		// any of the three tasks.
		AppTest.finishWithoutItsFragment(new SatelliteFragmentTask(satellite, "Europa", "de", false, new RegionRadarTimer())
				.execute((ImageView) satellite.getView().findViewById(R.id.imageViewRadar)));
		AppTest.finishWithoutItsFragment(new MapFragmentTask(fragments.findFragmentByTag("maps"), null, false).execute());
		AppTest.finishWithoutItsFragment(new ForecastFragmentTask(fragments.findFragmentByTag("forecast")).execute());
	}
}
