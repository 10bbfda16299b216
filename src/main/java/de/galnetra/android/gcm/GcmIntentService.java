/*
 * Turns an incoming cloud message into a rain alert notification. onHandleIntent ignores
 * send-error and deleted messages; for a regular one, unMarshallAlert and parseForecastItems read
 * the JSON "payload" extra into the shared alert field. sendNotification then builds a
 * notification that opens Main with the alert's position and forecast items. Parsing must run
 * first, since sendNotification reads only the field, and a payload that fails to parse nulls it
 * so nothing is posted. Every throwable is swallowed, and the intent is handed back to the
 * receiver in finally.
 */
package de.galnetra.android.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import de.galnetra.android.Main;
import de.galnetra.android.R;
import de.galnetra.android.data.AlertConfigItem;
import de.galnetra.android.data.RainForecastItem;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService {

	public static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;
	/**
	 * Written by unMarshallAlert and read by sendNotification; it keeps its value between intents
	 * handled by the same service instance.
	 */
	private AlertConfigItem alert;
	private static final String TAG = "GcmIntentService";

	public GcmIntentService() {
		super("GcmIntentService");
	}

	public GcmIntentService(String name) {
		super(name);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			Bundle extras = intent.getExtras();
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
			String messageType = gcm.getMessageType(intent);

			// A null extras bundle throws here and is swallowed by the catch below; an empty
			// bundle skips all handling.
			if (!extras.isEmpty()) { 
					if ( GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
						// send errors are ignored
					} else 
						if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
							// deleted messages are ignored
					} else 
						if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
							// A message with no payload extra makes toString throw, so neither
							// parsing nor a notification happens for it.
							String messageText = extras.get("payload").toString();
							unMarshallAlert(messageText);
							sendNotification();
					}
			}
		} catch (Throwable t) {
		} finally {
			GcmBroadcastReceiver.completeWakefulIntent(intent);
		}
	}


	/**
	 * A payload that does not parse leaves alert null, so no notification is shown for it.
	 */
	private void unMarshallAlert(String payload) {
		JSONObject json = null;
		JSONObject alertPush = null;
		try {
			json = new JSONObject(payload);
			// A value that is not a JSON object makes the cast throw ClassCastException, which
			// escapes this catch before alert is replaced.
			alertPush = (JSONObject) json.get("alert-push");
			// The item is created before any key is read, so a missing key leaves it half filled
			// until the catch below nulls it.
			alert = new AlertConfigItem();
			alert.setAlertType(alertPush.getInt("@alerttype"));
			alert.setAlertTime(alertPush.getInt("alerttime"));
			alert.setLatitude(alertPush.getDouble("lat"));
			alert.setLongitude(alertPush.getDouble("lon"));
			alert.setExpectedRainInMmPerHour(alertPush.getDouble("expectedrainfallinmillimetersperhour"));
			alert.setLocation(alertPush.getString("location"));
			alert.setPlaySound(alertPush.getBoolean("playsound"));
			alert.setMinutesFromNow(alertPush.getInt("minutesfromnow"));
			// Forecast errors are swallowed inside, so an alert with a broken or absent
			// forecastitems node is still shown, with fewer or no items.
			parseForecastItems(alertPush);
		}
		catch(JSONException e) {
			alert = null;
		}
	}


	/**
	 * Appends one RainForecastItem per entry of forecastitems.fc to the current alert, which must
	 * already be set; a failing entry ends the loop but keeps the entries added before it.
	 */
	private void parseForecastItems(JSONObject alertPush) {
		try {
			JSONObject forecastItemsNode = alertPush.getJSONObject("forecastitems");
			JSONArray forecastItems = forecastItemsNode.getJSONArray("fc");
			for (int i = 0; i < forecastItems.length(); i++) {
				JSONObject item = (JSONObject) forecastItems.get(i);
				RainForecastItem rfi = new RainForecastItem();
				rfi.setAverageValue((float)item.getDouble("av"));
				rfi.setMaxValue((float) item.getDouble("max"));
				rfi.setCssColor(item.getString("c"));
				rfi.setForecastDate(item.getLong("d"));
				alert.getRainForecastItems().add(rfi);
			}
		}
		catch (Throwable t) {}
	}

	private void sendNotification() {
		mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

		try {
			// alert is null until a payload parses, and again after one that does not.
			if (getAlert() != null) {
				
				String textPattern = getResources().getText(R.string.alert_textpattern_rain_title).toString();
				String notificationTextTitle = String.format(textPattern, getAlert().getLocation());

				textPattern = getResources().getText(R.string.alert_textpattern_rain).toString();
				String notificationTextBody = String.format(textPattern, getAlert().getLocation(), getAlert().getMinutesFromNow());

				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.icon)
						.setContentTitle(notificationTextTitle)
						.setStyle(new NotificationCompat.BigTextStyle().bigText(notificationTextBody))
						.setAutoCancel(true)
						.setTicker(notificationTextBody)
						.setContentText(notificationTextBody);

				Intent targetIntent = new Intent().setClass(this, Main.class);

				targetIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				targetIntent.putExtra("Latitude", getAlert().getLatitude());
				targetIntent.putExtra("Longitude", getAlert().getLongitude());
				targetIntent.putExtra("ForecastItems", getAlert().getRainForecastItems());
				// Thirty seconds from now, as 30000 ms added to the current epoch time.
				targetIntent.putExtra("ZoomEndTime", new Date().getTime() + 30000);
				targetIntent.putExtra("RedirectAlert", true);

				// Request code 0 with FLAG_UPDATE_CURRENT lets a newer alert overwrite the extras
				// of an earlier pending intent; FLAG_ONE_SHOT lets it be sent once.
				PendingIntent contentIntent = PendingIntent.getActivity(this, 0, targetIntent,
						PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

				mBuilder.setContentIntent(contentIntent);
				Notification notification = mBuilder.build();

				// Vibration is always added; sound only when the alert asks for it.
				notification.defaults |= Notification.DEFAULT_VIBRATE;
				if (getAlert().isPlaySound()) {
					notification.defaults |= Notification.DEFAULT_SOUND;
				}
				notification.ledARGB = Color.BLUE;
				notification.ledOnMS = 2500;
				notification.ledOffMS = 2500;
				notification.flags |= Notification.FLAG_SHOW_LIGHTS;
				// The fixed NOTIFICATION_ID makes each new alert replace the previous notification
				// instead of adding another.
				mNotificationManager.notify(NOTIFICATION_ID, notification);
			}
		} catch (Throwable t) {
		}

	}


	public AlertConfigItem getAlert() {
		return alert;
	}
}
