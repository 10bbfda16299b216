/*
 * Robolectric tests for the forecast screen, both as tab index 3 of Main and as the standalone
 * ForecastActivity. showsForecastOf waits until the header names a region, then checks the body
 * and source lines. chooseNord picks spinner entry 1 in the newest alert dialog and checks the
 * toast and the stored region. forecastTab opens the tab and waits for the default region
 * "Deutschland", so every tab test starts from a loaded forecast.
 */
package de.galnetra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Spinner;
import android.widget.TextView;

import de.galnetra.android.fragment.ForecastFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ForecastTest {

	/**
	 * Both selectedForecast fields are static, so a region chosen in one test could otherwise
	 * carry into the next.
	 */
	@After
	public void forgetRegion() {
		ForecastFragment.selectedForecast = null;
		ForecastActivity.selectedForecast = null;
	}

	/**
	 * Returns the header view once its text starts with "Wetter in <region> am ". Callers use it
	 * as a wait that also checks the body and source text.
	 */
	private static TextView showsForecastOf(final Activity activity, final String region) throws Exception {
		final TextView header = (TextView) activity.findViewById(R.id.textViewForecastHeader);
		AppTest.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Polled repeatedly, so it must read the header afresh on each call rather than
				// cache the text.
				return header.getText().toString().startsWith("Wetter in " + region + " am ");
			}
		});
		// The body starts with the same region followed by ": am ", for example "Norddeutschland:
		// am ".
		assertTrue(((TextView) activity.findViewById(R.id.textViewForecast)).getText().toString().startsWith(region + ": am "));
		assertEquals("Quelle: Galnetra Wetterdienst", ((TextView) activity.findViewById(R.id.textViewForecastSource)).getText().toString());
		return header;
	}

	/** Chooses the region in the dialog that is showing and checks the toast and the stored choice. */
	private static void chooseNord(Activity activity) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		((Spinner) dialog.findViewById(R.id.regionSpinner)).setSelection(1);
		// Idling the main looper lets work posted by the spinner selection run before the toast
		// and preference are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Region Norddeutschland gewählt", ShadowToast.getTextOfLatestToast());
		// The stored value is the short key "nord", not the shown name; a null default makes a
		// missing key fail the assertion.
		assertEquals("nord", activity.getSharedPreferences(Constants.SETTINGS, Context.MODE_PRIVATE)
				.getString(Constants.SETTINGS_FORECAST_REGION, null));
	}

	private static Main forecastTab() throws Exception {
		Main main = AppTest.startMain();
		AppTest.selectTab(main, 3);
		showsForecastOf(main, "Deutschland");
		return main;
	}

	@Test
	public void tabShowsTheStoredRegionAndAReturnWithinFiveMinutesKeepsTheList() throws Exception {
		Main main = forecastTab();
		ForecastFragment forecast = (ForecastFragment) main.getSupportFragmentManager().findFragmentByTag("forecast");
		Object list = forecast.getForecastList();
		// The default region loads exactly three forecast entries.
		assertEquals(3, forecast.getForecastList().size());
		AppTest.selectTab(main, 0);
		AppTest.selectTab(main, 3);
		// assertSame checks identity, so a refetch that built an equal but new list would fail.
		assertSame(list, forecast.getForecastList());
	}

	@Test
	public void tabRegionDialogFromMenuAndLongPress() throws Exception {
		Main main = forecastTab();
		// A long press on the forecast view must open the same region dialog as the menu item.
		main.findViewById(R.id.forecastView).performLongClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// Hiding the first dialog makes sure the dialog checked next is the one the menu item
		// opens.
		ShadowAlertDialog.getLatestAlertDialog().hide();
		shadowOf(main).clickMenuItem(R.id.action_forecast_regions);
		shadowOf(Looper.getMainLooper()).idle();
		chooseNord(main);
		showsForecastOf(main, "Norddeutschland");
	}

	@Test
	public void speechReadsTitlePauseAndTextThenThanks() throws Exception {
		Main main = forecastTab();
		MenuItem speaker = ((Toolbar) main.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu()
				.findItem(R.id.action_text_to_speech);
		// The first press reads the header and then the body, as two separate utterances in that
		// order.
		main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, speaker);
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		String title = ((TextView) main.findViewById(R.id.textViewForecastHeader)).getText().toString();
		String text = ((TextView) main.findViewById(R.id.textViewForecast)).getText().toString();
		assertEquals(Arrays.asList(title, text), tts.getSpokenTextList());
		// While speaking, the menu icon switches to speaker_off; the second press below switches
		// it back to speaker_loud.
		assertEquals(R.drawable.speaker_off, shadowOf(speaker.getIcon()).getCreatedFromResId());

		main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, speaker);
		assertEquals("Danke", tts.getLastSpokenText());
		assertEquals(R.drawable.speaker_loud, shadowOf(speaker.getIcon()).getCreatedFromResId());
	}

	@Test
	public void activityShowsTheForecastAndChangesRegionFromMenuAndLongPress() throws Exception {
		ForecastActivity activity = Robolectric.buildActivity(ForecastActivity.class).setup().get();
		showsForecastOf(activity, "Deutschland");
		activity.findViewById(R.id.forecastView).performLongClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog.getLatestAlertDialog().hide();
		// The activity's region menu item uses the numeric id from Constants rather than a menu
		// resource id.
		shadowOf(activity).clickMenuItem(Constants.OPTION_ID_REGION_SELECT);
		shadowOf(Looper.getMainLooper()).idle();
		chooseNord(activity);
		showsForecastOf(activity, "Norddeutschland");
		// Clears every stored setting, including the "nord" choice written by chooseNord.
		activity.getSharedPreferences(Constants.SETTINGS, Context.MODE_PRIVATE).edit().clear().commit();
	}
}
