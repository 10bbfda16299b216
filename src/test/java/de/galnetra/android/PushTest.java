/*
 * Robolectric tests of rain-alert push messages. MyFirebaseMessagingService receives a payload,
 * posts a notification under NOTIFICATION_ID, and the intent behind that notification is then fed
 * to Main in several ways. Those are a cold start, a running Main receiving a new intent, a paused
 * Main on the maps tab or another tab, and a hand-off through ZoomActivity. Each way must end with
 * the maps tab selected, the camera on the alert's position, a three-bar chart, and the alert
 * marked as handled.
 */
package de.galnetra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.FrameLayout;

import com.google.firebase.messaging.RemoteMessage;

import de.galnetra.android.fcm.MyFirebaseMessagingService;
import de.galnetra.android.fragment.GmapsFragment;

import org.achartengine.GraphicalView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.FrankfurtGeocoder.class)
public class PushTest {

	/**
	 * An alert for Berlin at 52.52, 13.4, expected in 20 minutes, with sound on and three forecast
	 * items; the assertions below depend on each of these values.
	 */
	public static final String PAYLOAD = "{\"alert-push\":{\"@alerttype\":0,\"alerttime\":15,\"lat\":52.52,\"lon\":13.4,"
			+ "\"expectedrainfallinmillimetersperhour\":2.5,\"location\":\"Berlin\",\"playsound\":true,\"minutesfromnow\":20,"
			+ "\"forecastitems\":{\"fc\":[{\"av\":1.0,\"max\":2.0,\"c\":\"#3366FF\",\"d\":202612171500},"
			+ "{\"av\":2.0,\"max\":4.0,\"c\":\"#FF3300\",\"d\":202612171505},{\"av\":0.5,\"max\":1.0,\"c\":\"#99CCFF\",\"d\":202612171510}]}}}";

	/**
	 * Identical to PAYLOAD except that sound is off.
	 */
	public static final String SILENT_PAYLOAD = PAYLOAD.replace("\"playsound\":true", "\"playsound\":false");

	/** The one alert notification shown now, or null. */
	public static Notification shownAlert() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Looks up the notification posted under the service's fixed id, so a later alert with the
		// same id is what this returns.
		return shadowOf(nm).getNotification(MyFirebaseMessagingService.NOTIFICATION_ID);
	}

	public static void assertRainAlertShown() {
		Notification notification = shownAlert();
		assertEquals("Regenalarm für Berlin", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("In Berlin wird in 20 Minuten Regen erwartet.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	private static Intent fcmNotificationTap() {
		return fcmNotificationTap(PAYLOAD);
	}

	/**
	 * Delivers the payload under the data key "payload", then returns the intent saved in the
	 * notification's content PendingIntent, which is what tapping the notification would start.
	 */
	private static Intent fcmNotificationTap(String payload) {
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("payload", payload);
		Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
		return shadowOf(shownAlert().contentIntent).getSavedIntent();
	}

	@Test
	public void fcmMessagePostsOneRainNotificationAndAnEmptyOneNothing() {
		Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
				.onMessageReceived(new RemoteMessage(Collections.<String, String>emptyMap()));
		// A message without a payload posts nothing.
		assertEquals(null, shownAlert());

		fcmNotificationTap();
		assertRainAlertShown();
		assertEquals(MyFirebaseMessagingService.CHANNEL_ID, shownAlert().getChannelId());
		// Masking with DEFAULT_SOUND checks only the sound bit of the notification defaults.
		assertEquals(Notification.DEFAULT_SOUND, shownAlert().defaults & Notification.DEFAULT_SOUND);
		fcmNotificationTap(SILENT_PAYLOAD);
		// The silent payload leaves the sound bit clear.
		assertEquals(0, shownAlert().defaults & Notification.DEFAULT_SOUND);
	}

	private static void assertMapZoomedToTheAlert(final Main main) throws Exception {
		AppTest.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				GmapsFragment maps = (GmapsFragment) main.getSupportFragmentManager().findFragmentByTag("maps");
				// The latitude is compared exactly to 52.52, the value in the payload; this waits
				// until the maps tab has been created and zoomed to the alert.
				return maps != null && maps.getGoogleMap() != null
						&& maps.getGoogleMap().getCameraPosition().target.latitude == 52.52
						&& ((FrameLayout) maps.getView().findViewById(R.id.chartContainer)).getChildCount() > 0;
			}
		});
		assertEquals(2, main.getSupportActionBar().getSelectedNavigationIndex());
		GmapsFragment maps = (GmapsFragment) main.getSupportFragmentManager().findFragmentByTag("maps");
		assertEquals(13.4, maps.getGoogleMap().getCameraPosition().target.longitude, 0.0001);
		GraphicalView chart = (GraphicalView) ((FrameLayout) maps.getView().findViewById(R.id.chartContainer)).getChildAt(0);
		// The three bars match the three forecast items in the payload.
		assertEquals(3, chart.getChart().getDataset().getSeriesAt(0).getItemCount());
		// REDIRECT_ALERT is false once the alert has been shown, so it is not handled a second
		// time.
		assertFalse(((GlobalState) main.getApplication()).getAlertDataBundle().getBoolean(Constants.REDIRECT_ALERT));
	}

	@Test
	public void tappingTheNotificationOpensTheMapAtTheAlertOnce() throws Exception {
		// Cold start: the tap intent is the launching intent of a new Main.
		Main main = Robolectric.buildActivity(Main.class, fcmNotificationTap()).setup().get();
		assertMapZoomedToTheAlert(main);
	}

	@Test
	public void tappingTheNotificationReachesARunningMain() throws Exception {
		AppTest.startMain();
		// A second Main already running receives the tap through newIntent rather than at
		// creation.
		ActivityController<Main> running = Robolectric.buildActivity(Main.class).setup();
		running.newIntent(fcmNotificationTap());
		assertMapZoomedToTheAlert(running.get());
	}

	@Test
	public void anAlertReachesTheMapTabShownOrVisitedOnce() throws Exception {
		AppTest.startMain();
		// Tab 2 covers a Main already showing the maps tab; tab 0 covers one that has visited the
		// maps tab and left it.
		for (int shownTab : new int[] {2, 0}) {
			ActivityController<Main> running = Robolectric.buildActivity(Main.class).setup();
			AppTest.showMapsTab(running.get());
			AppTest.selectTab(running.get(), shownTab);
			// The intent arrives while paused, so it must be handled on resume.
			running.pause().newIntent(fcmNotificationTap()).resume();
			assertMapZoomedToTheAlert(running.get());
		}
	}

	@Test
	public void zoomActivityHandsTheAlertOnToMain() throws Exception {
		Intent tap = fcmNotificationTap();
		// The flag is removed so the intent sent to ZoomActivity carries only the alert data.
		tap.removeExtra(Constants.REDIRECT_ALERT);
		ZoomActivity zoom = Robolectric.buildActivity(ZoomActivity.class, tap.setClass(RuntimeEnvironment.getApplication(), ZoomActivity.class)).setup().get();
		Intent forwarded = shadowOf(zoom).getNextStartedActivity();
		// ZoomActivity forwards the forecast items, and that forwarded intent alone must be enough
		// for Main to show the alert.
		assertNotNull(forwarded.getSerializableExtra(Constants.FORECAST_ITEMS));
		assertMapZoomedToTheAlert(Robolectric.buildActivity(Main.class, forwarded).setup().get());
	}
}
