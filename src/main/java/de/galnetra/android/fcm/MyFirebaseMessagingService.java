/*
 * Receives push messages and turns rain alerts into system notifications. onNewToken stores each
 * issued token in private shared preferences. For messages with data, onMessageReceived first
 * parses the payload JSON into the alert field and its forecast list. sendNotification then reads
 * that field, so the parse must run first. The notification opens Main with the alert's position
 * and forecast items as extras.
 */
package de.galnetra.android.fcm;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.galnetra.android.Constants;
import de.galnetra.android.Main;
import de.galnetra.android.R;
import de.galnetra.android.data.AlertConfigItem;
import de.galnetra.android.data.RainForecastItem;

import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
	private NotificationManager mNotificationManager;
	
	public static final int NOTIFICATION_ID = 1;
	public static final String CHANNEL_ID = "WEATHER_ALERTS";
	
	private AlertConfigItem alert;
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * The push host issues a token: it is the user name of the alert API.
	 */
	@Override
	public void onNewToken(String token) {
		// commit writes synchronously, so the token is stored before the method returns.
		getSharedPreferences(Constants.SETTINGS, Context.MODE_PRIVATE).edit()
				.putString(Constants.PROPERTY_REG_ID, token).commit();
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {	
		super.onMessageReceived(remoteMessage);
		
		Map<String, String> data = remoteMessage.getData();
		// Messages without data are ignored; a data message is expected to carry its JSON as the
		// payload entry.
		if(data.size() > 0){
			unMarshallAlert(data.get("payload").toString());
			sendNotification();
		}			
	}

	private void unMarshallAlert(String rawAlertMessage){
		try {
			JSONObject root = new JSONObject(rawAlertMessage);
			// The alert fields sit under the alert-push object; each get throws JSONException if
			// its entry is missing or of the wrong type, which ends the parse.
			root = (JSONObject) root.get("alert-push");
			alert = new AlertConfigItem();
			alert.setAlertType(root.getInt("@alerttype"));
			alert.setAlertTime(root.getInt("alerttime"));
			alert.setLatitude(root.getDouble("lat"));
			alert.setLongitude(root.getDouble("lon"));
			alert.setExpectedRainInMmPerHour(root.getDouble("expectedrainfallinmillimetersperhour"));
			alert.setLocation(root.getString("location"));
			alert.setPlaySound(root.getBoolean("playsound"));
			alert.setMinutesFromNow(root.getInt("minutesfromnow"));
			
			// Runs after alert is assigned because it appends to getAlert()'s forecast list.
			parseForecastItems(root);
		} catch (JSONException e) {
			// A payload that does not parse shows nothing, and no earlier alert either.
			alert = null;
		}
	}
	
	/**
	 * Errors are swallowed, so items added before a failure stay: if the third of five entries
	 * lacks c, the first two are kept and the alert is still sent.
	 */
	private void parseForecastItems(JSONObject json){
		try {		
			json = json.getJSONObject("forecastitems");
			JSONArray jsonArray = json.getJSONArray("fc");
			
			JSONObject jsonObject;
			RainForecastItem item;
			
			for(int i=0; i< jsonArray.length(); i++){
				jsonObject = (JSONObject)jsonArray.get(i);
				item = new RainForecastItem();
				
				// JSON numbers are narrowed to float.
				item.setAverageValue((float)jsonObject.getDouble("av"));
				item.setMaxValue((float)jsonObject.getDouble("max"));
				item.setCssColor(jsonObject.getString("c"));
				item.setForecastDate(jsonObject.getLong("d"));
				this.getAlert().getRainForecastItems().add(item);
			}
		} catch (Throwable e) {
		}
	}
	
	@SuppressLint({ "NewApi", "WrongConstant" }) 
	private void sendNotification() {
	    this.mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
	    	    	    
	    try
	    {
		    // A null alert, left by a failed parse, shows nothing.
		    if(this.getAlert() != null) {
		    
		    	String title = String.format(this.getResources().getText(R.string.alert_textpattern_rain_title).toString(), this.getAlert().getLocation());
		    	String text = String.format(this.getResources().getText(R.string.alert_textpattern_rain).toString(), this.getAlert().getLocation(), this.getAlert().getMinutesFromNow());
		    	
		    	NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
		        .setSmallIcon(R.drawable.icon)
		        .setContentTitle(title)
		        .setStyle(new NotificationCompat.BigTextStyle().bigText(text))      
		        .setAutoCancel(true)
		        .setTicker(text)
		        .setContentText(text); 
		        
		        Intent notificationIntent = new Intent().setClass(this, Main.class);
		    	notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    	notificationIntent.putExtra("Latitude", this.getAlert().getLatitude());
		    	notificationIntent.putExtra("Longitude", this.getAlert().getLongitude());
		    	notificationIntent.putExtra("ForecastItems", this.getAlert().getRainForecastItems());	    	
		    	// ZoomEndTime is 30000 ms, that is 30 seconds, after the notification is built.
		    	notificationIntent.putExtra("ZoomEndTime", new Date().getTime() + 30000);
		    	notificationIntent.putExtra("RedirectAlert", true);
		
		    	// Request code 0 with FLAG_UPDATE_CURRENT makes each alert overwrite the extras of
		    	// the pending intent; FLAG_ONE_SHOT lets it fire only once.
		    	PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
		    	mBuilder.setContentIntent(contentIntent);
		    	
		    	Notification notification = mBuilder.build();
		    	// Vibration is always added, and sound only when the alert asks for it; the LED
		    	// blinks blue, 2.5 seconds on and 2.5 off.
		    	notification.defaults |= Notification.DEFAULT_VIBRATE;
		    	if (this.getAlert().isPlaySound()) {
		    		notification.defaults |= Notification.DEFAULT_SOUND;
		    	}
		    	notification.ledARGB = Color.BLUE;
		    	notification.ledOnMS = 2500;
		    	notification.ledOffMS = 2500;
		    	notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		    	        
		        // On API 26 and later a notification needs its channel; creating the channel again
		        // with the same ID does not add a second one.
		        if(Build.VERSION.SDK_INT >= 26){
		    	    NotificationChannel mChannel = new NotificationChannel(
		    	            CHANNEL_ID, "Wetter Alarmen", NotificationManager.IMPORTANCE_DEFAULT);
		    	    mNotificationManager.createNotificationChannel(mChannel);
		    	}
		        		
		    	// The fixed ID makes each new alert replace the previous notification.
		    	mNotificationManager.notify(NOTIFICATION_ID, notification);
		    }
	    }
	    catch(Throwable e)
	    {
	    }
  	}
	
	public AlertConfigItem getAlert() {
		return alert;
	}
}
