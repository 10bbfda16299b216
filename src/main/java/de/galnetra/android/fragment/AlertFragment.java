/*
 * The alert tab lists the user's rain alerts by location and opens AlertDialogFragment for one
 * alert, either an existing one or a new one at the device's last known location. A refresh reads
 * the user name from the shared preferences and fetches the alerts on a background thread, behind
 * the loading dialog. It then replaces the alert list and the adapter's location strings together.
 * Index i in the adapter is always alert i, which item clicks rely on. Without a stored user name,
 * a refresh or an add only shows a toast.
 */
package de.galnetra.android.fragment;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import de.galnetra.android.Constants;
import de.galnetra.android.GlobalState;
import de.galnetra.android.Main;
import de.galnetra.android.R;
import de.galnetra.android.RefreshCallBackListener;
import de.galnetra.android.TrackerName;
import de.galnetra.android.data.AlertConfigItem;
import de.galnetra.android.util.Util;

import java.io.InputStream;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The alert tab: lists the user's rain alerts and opens AlertDialogFragment to add, change or
 * delete one. The user name is the device's push registration id.
 */
public class AlertFragment extends BaseFragment implements RefreshCallBackListener {

	private final List<AlertConfigItem> alerts = new ArrayList<AlertConfigItem>();
	private ArrayAdapter<String> alertAdapter;

	/**
	 * The authcode that signs every alert API call: the lowercase hex MD5 of the user name.
	 */
	public static String getAuthCode(String userName) {
		// Each digest byte becomes two lowercase hex digits, so the result has 32 characters; for
		// example, byte -1 gives "ff" and byte 10 gives "0a". Any failure, including a null user
		// name, is rethrown as an unchecked exception.
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(userName.getBytes("UTF-8"))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.layout_alert_fragment, container, false);
		setFragmentView(view);

		// Holds only the location strings, in the same order as the alerts list.
		alertAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item);
		ListView listView = (ListView) view.findViewById(R.id.alertList);
		listView.setAdapter(alertAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The click position indexes the alerts list directly; this fragment is passed as
				// the dialog's refresh listener.
				new AlertDialogFragment(alerts.get(position), AlertFragment.this).show(getFragmentManager(), "alert-detail");
			}
		});

		view.findViewById(R.id.alertAddButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addAlert();
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// onResume also runs while this tab is hidden. In that case the refresh waits until
		// onHiddenChanged shows the tab.
		if (isVisible()) {
			onRefresh();
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			onRefresh();
		}
	}

	/**
	 * Returns an empty string when no registration id is stored, which the callers treat as not
	 * registered.
	 */
	private String getUserName() {
		return getActivity().getSharedPreferences(Constants.SETTINGS, Context.MODE_PRIVATE)
				.getString(Constants.PROPERTY_REG_ID, "");
	}

	/**
	 * Fetches the user's alerts behind the loading dialog and lists their locations.
	 */
	@Override
	public void onRefresh() {
		final String userName = getUserName();
		if (userName.isEmpty()) {
			Toast.makeText(getActivity(), R.string.alert_no_registration, Toast.LENGTH_LONG).show();
			return;
		}
		trackView();
		// The dialog is shown before the task starts and hidden only in onPostExecute.
		showLoadingDialog();
		new AsyncTask<Void, Void, List<AlertConfigItem>>() {
			@Override
			protected List<AlertConfigItem> doInBackground(Void... nothing) {
				List<AlertConfigItem> items = new ArrayList<AlertConfigItem>();
				InputStream input = null;
				try {
					// The user name and the URL-encoded authcode fill the GET URL. Locale.US keeps
					// the formatting the same on every device.
					input = Main.fetch(String.format(Locale.US, Constants.ALERT_API_URL_GET, userName,
							URLEncoder.encode(getAuthCode(userName), AlertDialogFragment.CHAR_SET)));
					JSONArray array = new JSONObject(Util.convertStreamToString(input, AlertDialogFragment.CHAR_SET))
							.getJSONArray("alerts");
					for (int i = 0; i < array.length(); i++) {
						items.add(parseAlert(array.getJSONObject(i), userName));
					}
				} catch (Exception e) {
					// the list stays as far as it was read
				} finally {
					try {
						if (input != null) {
							input.close();
						}
					} catch (Exception e) {
					}
				}
				// A failed fetch returns an empty or partial list, and that list still replaces
				// the one on screen. For example, if the third entry lacks "country", only the
				// first two are shown.
				return items;
			}

			@Override
			protected void onPostExecute(List<AlertConfigItem> items) {
				getLoadingDialog().hide();
				// Both lists are cleared and refilled in the same order, which keeps the click
				// positions right.
				alerts.clear();
				alerts.addAll(items);
				alertAdapter.clear();
				for (AlertConfigItem item : items) {
					alertAdapter.add(item.getLocation());
				}
			}
		}.execute();
	}

	/**
	 * Keys as the update URL's parameters name them.
	 */
	private static AlertConfigItem parseAlert(JSONObject json, String userName) throws Exception {
		// Any missing key throws a JSONException and ends the parse for the rest of the array.
		// alertType, minutesFromNow and the expected rain are not read here.
		AlertConfigItem item = new AlertConfigItem();
		item.setUserName(userName);
		item.setId(json.getInt("id"));
		item.setLocation(json.getString("location"));
		item.setLatitude(json.getDouble("latitude"));
		item.setLongitude(json.getDouble("longitude"));
		item.setAlertSkipOvernight(json.getBoolean("skipovernight"));
		item.setDuration(json.getInt("alertduration"));
		item.setAlertSendType(json.getInt("alertsendtype"));
		item.setAlertTime(json.getInt("alerttime"));
		item.setCountry(json.getString("country"));
		item.setActive(json.getBoolean("active"));
		item.setPlaySound(json.getInt("playsound") != 0);
		return item;
	}

	/**
	 * Opens the alert dialog for a new alert at the device's last known location.
	 */
	private void addAlert() {
		String userName = getUserName();
		Location here = null;
		// Without location permission this throws SecurityException and here stays null. The
		// passive provider gives the last fix that any provider has and may also give null.
		try {
			LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
			here = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
		} catch (SecurityException e) {
		}
		// When both are missing, the registration message wins.
		if (userName.isEmpty() || here == null) {
			Toast.makeText(getActivity(), userName.isEmpty() ? R.string.alert_no_registration : R.string.alert_no_location,
					Toast.LENGTH_LONG).show();
			return;
		}
		AlertConfigItem item = new AlertConfigItem();
		item.setUserName(userName);
		item.setLatitude(here.getLatitude());
		item.setLongitude(here.getLongitude());
		item.setLocation(getLocationName(here));
		// The defaults for a new alert: country "de", alert time 15, FOREVER duration, active. The
		// id stays 0.
		item.setCountry("de");
		item.setAlertTime(15);
		item.setDuration(Constants.AlertDurationActive.FOREVER.ordinal());
		item.setAlertSendType(Constants.AlertSendType.ALERTTYPE_FCM_GALNETRA.ordinal());
		item.setActive(true);
		new AlertDialogFragment(item, this).show(getFragmentManager(), "alert-detail");
	}

	/**
	 * The Geocoder's locality when it answers, else the coordinates.
	 */
	private String getLocationName(Location here) {
		// The lookup runs on the calling thread, here the click handler. Any exception, or an
		// address without a locality, falls back to the coordinates.
		try {
			List<Address> addresses = new Geocoder(getActivity(), Locale.getDefault())
					.getFromLocation(here.getLatitude(), here.getLongitude(), 1);
			if (addresses != null && !addresses.isEmpty() && addresses.get(0).getLocality() != null) {
				return addresses.get(0).getLocality();
			}
		} catch (Exception e) {
		}
		// Locale.US keeps the decimal point; for example, 52.52 and 13.405 give "52.5200,
		// 13.4050".
		return String.format(Locale.US, "%.4f, %.4f", here.getLatitude(), here.getLongitude());
	}

	private void trackView() {
		// Any analytics failure is swallowed so the refresh still runs.
		try {
			Tracker t = ((GlobalState) getActivity().getApplication()).getTracker(TrackerName.APP_TRACKER);
			t.setScreenName(Constants.SCREEN_NAME_ALERT);
			t.send(new HitBuilders.ScreenViewBuilder().build());
		} catch (Throwable t) {
		}
	}
}
