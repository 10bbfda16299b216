/*
 * Pushes messages through the app the way the push host would: a RECEIVE broadcast reaches the
 * receiver, which must start GcmIntentService. The service is then built and handles the same
 * intent directly, and its wake lock must be released afterwards. The test checks that send errors
 * and deletions show no notification, while plain messages show the rain alert, with sound or
 * without depending on the payload.
 */
package de.galnetra.android.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import de.galnetra.android.PushTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class GcmTest {

	/** The push host's broadcast reaches the receiver; the service it starts handles the message. */
	private static void deliver(String messageType, String payload) {
		Application app = RuntimeEnvironment.getApplication();
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("payload", payload);
		// With no message_type extra the message counts as a plain one ("gcm") in the
		// GoogleCloudMessaging stub.
		if (messageType != null) {
			message.putExtra("message_type", messageType);
		}
		app.sendBroadcast(message);
		// Idling delivers the broadcast to the receiver.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		// onHandleIntent is called directly on the built service with the intent the receiver
		// started.
		Robolectric.buildService(GcmIntentService.class, started).create().get().onHandleIntent(started);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void messagePostsTheRainNotificationAndSendErrorsOrDeletionsNothing() {
		deliver("send_error", PushTest.PAYLOAD);
		deliver("deleted_messages", PushTest.PAYLOAD);
		// Neither a send error nor a deletion notice leaves an alert.
		assertEquals(null, PushTest.shownAlert());

		deliver(null, PushTest.PAYLOAD);
		PushTest.assertRainAlertShown();
		// Only the DEFAULT_SOUND bit of the defaults mask is compared.
		assertEquals(Notification.DEFAULT_SOUND, PushTest.shownAlert().defaults & Notification.DEFAULT_SOUND);
		deliver(null, PushTest.SILENT_PAYLOAD);
		assertEquals(0, PushTest.shownAlert().defaults & Notification.DEFAULT_SOUND);
	}
}
