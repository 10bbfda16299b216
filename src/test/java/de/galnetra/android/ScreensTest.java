/*
 * Exercises the stand-alone screens (RadarActivity, SatelliteActivity, InfoActivity), the upsell
 * dialog, Main.post and UrlTask. Each activity is built with Robolectric's setup(), driven by
 * clicks and menu items, and judged by its image view, toasts, saved preferences and started
 * intents. The helper choose() answers whichever region dialog is showing last, and showsText()
 * waits until a text view has the expected prefix. Some tests set the static Main.appSettings
 * themselves and set it back to null at the end.
 */
package de.galnetra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import de.galnetra.android.fragment.UpsellDialogFragment;
import de.galnetra.android.task.UrlTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	private static void showsText(final Activity activity, final int id, final String start) throws Exception {
		// AppTest.idleUntil gets a condition that rereads the view's text on each call.
		AppTest.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((TextView) activity.findViewById(id)).getText().toString().startsWith(start);
			}
		});
	}

	/**
	 * Picks an entry in the latest dialog's region spinner, lets the listener run, and expects the
	 * given toast and a closed dialog.
	 */
	private static void choose(int position, String toast) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		((Spinner) dialog.findViewById(R.id.regionSpinner)).setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void radarActivityShowsRegionsAnimatesAndOpensInfo() throws Exception {
		RadarActivity radar = Robolectric.buildActivity(RadarActivity.class).setup().get();
		ImageView image = (ImageView) radar.findViewById(R.id.imageViewRadar);
		Drawable first = AppTest.newImage(image, null);
		// A long click on the image opens the region dialog.
		image.performLongClick();
		choose(1, "Region Norddeutschland gewählt");
		// The choice is saved in the "galnetra_settings" preferences under "region", here as
		// "nord".
		assertEquals("nord", radar.getSharedPreferences("galnetra_settings", Context.MODE_PRIVATE).getString("region", null));
		Drawable nord = AppTest.newImage(image, first);

		// The menu item opens the same dialog the long click did.
		shadowOf(radar).clickMenuItem(R.id.action_regionselect);
		shadowOf(Looper.getMainLooper()).idle();
		choose(2, "Region Ostdeutschland gewählt");
		Drawable ost = AppTest.newImage(image, nord);

		shadowOf(radar).clickMenuItem(R.id.action_reload);
		Drawable reloaded = AppTest.newImage(image, ost);
		shadowOf(radar).clickMenuItem(R.id.action_animate);
		// Main is not started in this test, so the expected frame count is 4 when Main.appSettings
		// is null and the configured animation size otherwise.
		assertEquals(Main.appSettings == null ? 4 : Main.appSettings.getAnimationSize(),
				((AnimationDrawable) AppTest.newImage(image, reloaded)).getNumberOfFrames());

		shadowOf(radar).clickMenuItem(R.id.action_share);
		// Sharing leaves no loading dialog showing.
		assertFalse(radar.getLoadingDialog().isShowing());
		Intent chooser = shadowOf(radar).getNextStartedActivity();
		assertEquals("Teilen mit", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// Action, type and text are joined into one string, so a failure shows all three at once.
		assertEquals(Intent.ACTION_SEND + " text/plain http://www.weather-maps.example",
				share.getAction() + " " + share.getType() + " " + share.getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(radar).clickMenuItem(R.id.action_info);
		assertEquals(InfoActivity.class.getName(), shadowOf(radar).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void radarActivityAnimationThatSkipsFramesEndsOnTheNewest() throws Exception {
		// Main.appSettings is used right after AppTest.startMain to set a skip count of 2.
		AppTest.startMain();
		Main.appSettings.setSkipCount(2);
		RadarActivity radar = Robolectric.buildActivity(RadarActivity.class).setup().get();
		ImageView image = (ImageView) radar.findViewById(R.id.imageViewRadar);
		Drawable first = AppTest.newImage(image, null);
		shadowOf(radar).clickMenuItem(R.id.action_animate);
		AppTest.assertEndsOnTheNewestFrame((AnimationDrawable) AppTest.newImage(image, first));
		// Clears the static settings so later code does not inherit the skip count of 2.
		Main.appSettings = null;
	}

	@Test
	public void radarActivityWithoutAFrameShowsTheConnectionProblem() throws Exception {
		// Built by hand with a radar URL whose path is "none", so the activity gets no frame; the
		// template takes three numbers and a region. Cache time is 300000 ms (5 minutes), both
		// timeouts 5000 ms (5 seconds).
		Main.appSettings = new de.galnetra.android.data.ConfigSettings();
		Main.appSettings.setUrlRadar("https://mobi.rainmaps.example/none/?teller=%d&w=%d&h=%d&regio=%s");
		Main.appSettings.setCacheTime(300000);
		Main.appSettings.setConnectionTimeout(5000);
		Main.appSettings.setSocketTimeout(5000);
		RadarActivity radar = Robolectric.buildActivity(RadarActivity.class).setup().get();
		AppTest.connectionProblemShownAndClosed(radar);
		Main.appSettings = null;
	}

	@Test
	public void satelliteActivityShowsTheCountryAndItsMenu() throws Exception {
		SatelliteActivity satellite = Robolectric.buildActivity(SatelliteActivity.class).setup().get();
		ImageView image = (ImageView) satellite.findViewById(R.id.imageViewRadar);
		Drawable first = AppTest.newImage(image, null);
		// Menu items are clicked by id: 3 opens the Africa dialog, 2 the Europe dialog, 4 reloads
		// and 1 animates, as the toasts and checks below show.
		shadowOf(satellite).clickMenuItem(3);
		shadowOf(Looper.getMainLooper()).idle();
		choose(2, "Afrika: Südafrika gewählt");
		Drawable africa = AppTest.newImage(image, first);

		shadowOf(satellite).clickMenuItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		// In this Europe list entry 2 is France, after entry 1, Germany, seen in the tab test.
		choose(2, "Europa: Frankreich gewählt");
		Drawable france = AppTest.newImage(image, africa);

		shadowOf(satellite).clickMenuItem(4);
		Drawable reloaded = AppTest.newImage(image, france);
		shadowOf(satellite).clickMenuItem(1);
		assertTrue(((AnimationDrawable) AppTest.newImage(image, reloaded)).getNumberOfFrames() > 1);
	}

	@Test
	public void infoActivityShowsTheDisclaimerAndTheLogoCloses() throws Exception {
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
		showsText(info, R.id.textViewInfo, "Haftungsausschluss");
		String disclaimer = ((TextView) info.findViewById(R.id.textViewInfo)).getText().toString();
		// Two pieces of the disclaimer are checked, one from its middle and one from its end.
		assertTrue(disclaimer.contains("ohne Gewähr angezeigt. Für Entscheidungen") && disclaimer.contains("übernommen."));
		// Clicking the logo finishes the activity.
		info.findViewById(R.id.logoGalnetraForecast).performClick();
		assertTrue(info.isFinishing());
	}

	@Test
	public void upsellUpgradeAsksTheStoreAndCancelCloses() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		UpsellDialogFragment upsell = new UpsellDialogFragment(main);
		upsell.show(main.getSupportFragmentManager(), "upsell");
		shadowOf(Looper.getMainLooper()).idle();
		upsell.getDialog().findViewById(R.id.buttonUpsellUpgradeNow).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent store = shadowOf(main).getNextStartedActivity();
		// The upgrade button opens the store page of the paid package and dismisses the dialog.
		assertEquals("market://details?id=de.galnetra.android.paid", store.getDataString());
		assertFalse(upsell.isAdded());

		// A new fragment is needed because the first one has been removed.
		UpsellDialogFragment again = new UpsellDialogFragment(main);
		again.show(main.getSupportFragmentManager(), "upsell");
		shadowOf(Looper.getMainLooper()).idle();
		again.getDialog().findViewById(R.id.buttonUpsellCancel).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(again.isAdded());
	}

	@Test
	public void postSendsTheParamsAsTheBody() throws Exception {
		// The handler runs in an anonymous class, so it stores the method and the body in an array
		// instead of local variables.
		final String[] received = new String[2];
		// Port 0 lets the system pick a free port, which is read back when the URL is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws java.io.IOException {
				received[0] = exchange.getRequestMethod();
				InputStream in = exchange.getRequestBody();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				// Reads byte by byte until read() returns -1 at the end of the body.
				for (int b = in.read(); b >= 0; b = in.read()) {
					body.write(b);
				}
				// Decoding as UTF-8 means the umlauts only match if post sent UTF-8 bytes, e.g.
				// "ü" as two bytes.
				received[1] = body.toString("UTF-8");
				// Status 200 with length -1 sends a response with no body.
				exchange.sendResponseHeaders(200, -1);
				exchange.close();
			}
		});
		server.start();
		try {
			Main.post("http://127.0.0.1:" + server.getAddress().getPort() + "/register", "regid=abc&name=Grüße");
		} finally {
			// Stopping in finally shuts the server down even when post throws; the values were
			// recorded while the request was handled.
			server.stop(0);
		}
		assertEquals("POST", received[0]);
		assertEquals("regid=abc&name=Grüße", received[1]);
	}

	@Test
	public void urlTaskPutsThePagesPlainTextIntoTheView() throws Exception {
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
		showsText(info, R.id.textViewInfo, "Haftungsausschluss");
		// Fetches a real page over the network and expects its plain text, starting with "Wetter
		// in Deutschland am ", in the info text view.
		new UrlTask(info, R.id.textViewInfo).execute("https://www.galnetra.de/xmlfeed.aspx");
		showsText(info, R.id.textViewInfo, "Wetter in Deutschland am ");
	}
}
