/*
 * Hosts five tab fragments in the action bar, loads remote settings on a background thread into
 * the shared static appSettings, and asks for fine-location permission, passing the answer to the
 * fragment tagged maps. Alert data arrives as intent extras: onResume and onNewIntent move it into
 * the GlobalState bundle, and while its RedirectAlert flag is set the maps tab is selected and
 * zoomed to the alert; onPause clears it. The static post and fetch helpers do plain HTTP for
 * other classes, and fetch takes its timeouts from appSettings.
 */
package de.galnetra.android;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import de.galnetra.android.data.ConfigSettings;
import de.galnetra.android.fragment.AlertFragment;
import de.galnetra.android.fragment.ForecastFragment;
import de.galnetra.android.fragment.GmapsFragment;
import de.galnetra.android.fragment.RadarFragment;
import de.galnetra.android.fragment.SatelliteFragment;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class Main extends AppCompatActivity {
	
	public static int height, width;
	
	/**
	 * Store the animation/app settings.
	 */
	public static ConfigSettings appSettings;
	
	public static boolean APPLICATION_START = true;
	
	private List<Long> alertTimeList = new ArrayList<Long>();
	
    private Handler handler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Removing the saved fragment state before super.onCreate, which reads it, keeps the
		// support library from restoring the previous fragments.
		if (savedInstanceState != null) {
		    savedInstanceState.remove("android:support:fragments");
		} 
		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);   
        
        initActionBar();
        
        handler = new Handler();
        
        // configure settings (animation size, timer values, urls, etc.)
		new AsyncTask<Void, Void, Void>() {
			// The settings load does network I/O, which Android forbids on the main thread; until
			// it finishes, appSettings keeps its earlier value.
			protected Void doInBackground(Void... params) {
		        try {		        	
		        	GetConfigSettings();
		        } catch (Exception e) {		        		        	
		        	// Any failure, such as a timeout or a missing element, sets appSettings to
		        	// null, even over an earlier loaded value.
		        	appSettings = null;
		        }
				return null;
			}
		}.execute();

	    // Check whether the permission is already granted or not.
	    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
	        // Request code 4001. The result callback below hands the answer on to the maps tab.
	        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, Constants.REQUEST_CODE_PERMISSION_ACCESS_FINE_LOCATION);
	    }
	}
	
    /**
     * Tabs are added in fixed order, radar 0 to alert 4; the tags here are the ones
     * findFragmentByTag uses in this class, and redirectOnAlert selects position 2 for maps, so
     * reordering or renaming tabs must keep those in step. Removing all tabs first stops a repeat
     * call from duplicating them.
     */
    private ActionBar initActionBar() {
        ActionBar actionBar = getSupportActionBar();
           
        actionBar.removeAllTabs();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
           
        actionBar.addTab(actionBar.newTab()
                    .setText(R.string.tab_radar_label)
                    .setIcon(R.drawable.tab_radar)
                    .setTabListener(new TabListener<RadarFragment>
                        (this,"radar", RadarFragment.class)));
           
        actionBar.addTab(actionBar.newTab()
                    .setText(R.string.tab_satellite_label)
                    .setIcon(R.drawable.tab_sat)
                    .setTabListener(new TabListener<SatelliteFragment>
                        (this, "satellite", SatelliteFragment.class)));
           
        actionBar.addTab(actionBar.newTab()
                    .setText(R.string.tab_maps_label)
                    .setIcon(R.drawable.tab_maps)
                    .setTabListener(new TabListener<GmapsFragment>
                        (this, "maps", GmapsFragment.class)));
           
        actionBar.addTab(actionBar.newTab()
                    .setText(R.string.tab_forecast_label)
                    .setIcon(R.drawable.tab_weer)
                    .setTabListener(new TabListener<ForecastFragment>
                        (this, "forecast", ForecastFragment.class)));
        
        actionBar.addTab(actionBar.newTab()
                .setText(R.string.tab_alert_label)
                .setIcon(R.drawable.tab_alert)
                .setTabListener(new TabListener<AlertFragment>
                    (this, "alert", AlertFragment.class)));
                            
        return actionBar;
    }
    
    @Override
    protected void onStart()
    {
      super.onStart();
    }

	/**
	 * Retrieve animation and app settings.
	 */
	private static void GetConfigSettings() throws IOException, ParserConfigurationException,
			FactoryConfigurationError, SAXException {
		// Fields are read into a fresh object that becomes appSettings only after every read
		// succeeds, so a failed parse never publishes a half-filled one. A missing element makes
		// item(0) null and throws NullPointerException; non-numeric text throws
		// NumberFormatException.
		ConfigSettings config = new ConfigSettings();

		InputStream feedIn = null;
		try {			
			URL feedUrl = new URL("https://www.weather-maps.example/android/settings.xml");
			URLConnection con = feedUrl.openConnection();
			con.setConnectTimeout(Constants.CONNECTION_TIMEOUT);
			con.setReadTimeout(Constants.SOCKET_TIMEOUT);
			con.connect();

			// create dom
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Without expansion an entity reference stays its own node rather than text, so a
			// value starting with one is not read as plain text below.
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			feedIn = con.getInputStream();
			Document data = db.parse(feedIn);

			// store settings
			config.setCacheTime(Integer.parseInt(data.getElementsByTagName("cache-time").item(0).getFirstChild().getNodeValue()));
			// parseInt takes the first child's text untrimmed: 40 parses, but the same number
			// padded with spaces or newlines throws NumberFormatException.
			config.setAnimationSize(Integer.parseInt(data.getElementsByTagName("animation-size").item(0).getFirstChild().getNodeValue()));
			config.setAnimationFrameDuration(Integer.parseInt(data.getElementsByTagName("animation-frame-duration").item(0).getFirstChild().getNodeValue()));
			config.setAnimationLastFrameDuration(Integer.parseInt(data.getElementsByTagName("animation-last-frame-duration").item(0).getFirstChild().getNodeValue()));

			// Number of frames to skip for animation
			config.setSkipCount(Integer.parseInt(data.getElementsByTagName("skipcount").item(0).getFirstChild().getNodeValue()));
			
			// timeouts
			config.setConnectionTimeout(Integer.parseInt(data.getElementsByTagName("connection-timeout").item(0).getFirstChild().getNodeValue()));
			config.setSocketTimeout(Integer.parseInt(data.getElementsByTagName("socket-timeout").item(0).getFirstChild().getNodeValue()));

			// urls
			config.setUrlRadar(getCharacterDataFromElement(data.getElementsByTagName("url-radar").item(0)));
			// An empty element such as <url-radar-maps/> yields null here instead of throwing.
			config.setUrlRadarMaps(getCharacterDataFromElement(data.getElementsByTagName("url-radar-maps").item(0)));

			config.setUrlSatellite(getCharacterDataFromElement(data.getElementsByTagName("url-satellite").item(0)));

			config.setUrlLastTime(getCharacterDataFromElement(data.getElementsByTagName("url-last-time").item(0)));
			
			// satellite visual hours
			config.setSatVisualHourStart(Integer.parseInt(data.getElementsByTagName("sat-visual-hour-start").item(0).getFirstChild().getNodeValue()));
			config.setSatVisualHourEnd(Integer.parseInt(data.getElementsByTagName("sat-visual-hour-end").item(0).getFirstChild().getNodeValue()));
			
			// Only the text true, in any letter case, gives true; yes or 1 give false.
			config.setAdsVisible(Boolean.parseBoolean(data.getElementsByTagName("show-ads").item(0).getFirstChild().getNodeValue()));
			config.setAdMobPublisherId(data.getElementsByTagName("admob-publisher-id").item(0).getFirstChild().getNodeValue());

			// save the settings globally
			appSettings = config;

		} finally {
			// Close errors are ignored so they cannot hide a parsing exception.
			if (feedIn != null) {
				try {
					feedIn.close();
				} catch (IOException e) {}
			}
		}
	}

	/**
	 * Convert an XML Node to its text value.
	 */
	public static String getCharacterDataFromElement(Node e) {
		// Only the first child counts, and any CharacterData qualifies, including a comment: for
		// <a><!--x-->y</a> the result is x. No children or an element first gives null; a null e
		// throws NullPointerException.
		Node child = e.getFirstChild();
		if (child instanceof CharacterData) {
			CharacterData cd = (CharacterData) child;
			return cd.getNodeValue();
		}
		return null;
	}
	
	/**
	 * Do a simple POST on a URL.
	 * 
	 * @param url
	 * 	URL to post to
	 * @param params
	 * 	String of params to post
	 */	
	public static void post(String url, String params) throws MalformedURLException, IOException {	
		// Exceptions inside the try are swallowed. Only errors from opening the connection, from
		// flush/close or from sending reach the caller. The timeouts are a 15 s connect and a 10 s read.
		HttpURLConnection urlConn = (HttpURLConnection) new URL(url).openConnection();
		BufferedWriter writer = null;
		
		try {
			urlConn.setReadTimeout(10000);
			urlConn.setConnectTimeout(15000);
			urlConn.setRequestMethod("POST");
			urlConn.setDoInput(true);
			urlConn.setDoOutput(true);
			
			// If opening the stream fails, writer stays null, so the finally block neither sends
			// nor reads a response.
			OutputStream outputStream = urlConn.getOutputStream();
			// params is sent verbatim as UTF-8 with no form encoding, so it must arrive already
			// encoded, for example a=1&b=x%20y.
			writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));			
			writer.write(params);
		} catch (Exception ex) {
		} finally {
			// The response code is discarded, so an error status such as 500 raises nothing.
			if (writer != null) {
				writer.flush();
				writer.close();
				// The request is sent only once its answer is asked for.
				urlConn.getResponseCode();
			}
			urlConn.disconnect();
		}
	}
	
	/**
	 * The caller owns the returned stream and must close it; an HTTP error status makes
	 * getInputStream throw IOException.
	 */
	public static InputStream fetch(String url) throws MalformedURLException, IOException {
		URLConnection con = new URL(url).openConnection();
		
		con.setConnectTimeout((Integer) ConfigSettings.getAppSetting(appSettings, "connection-timeout"));
		con.setReadTimeout((Integer) ConfigSettings.getAppSetting(appSettings, "socket-timeout"));
		con.connect();
		
		return con.getInputStream();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();      
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {
		// Because the activity made the request, the maps fragment's own callback is not called;
		// the answer is forwarded by tag and dropped if no such fragment has been added.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Fragment maps = getSupportFragmentManager().findFragmentByTag("maps");
		if (maps != null) {
			maps.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}	
	
	private void destroyAllFragments() {
		String[] TAGS = {"radar", "satellite", "maps", "forecast", "alert"};
        FragmentManager fm = this.getSupportFragmentManager();
    
        List<Fragment> fragments = fm.getFragments();
        
        FragmentTransaction ft = fm.beginTransaction(); 
        if (fragments != null) {
        	for (Fragment f : fragments) {
        	}
        }
	}
	
	/**
	 * The transaction is committed only when a fragment with that tag exists.
	 */
	private void destroyFragment(String FRAGMENT_TAG) {		
		FragmentManager fm = this.getSupportFragmentManager();
		Fragment f = fm.findFragmentByTag(FRAGMENT_TAG);
		FragmentTransaction ft = fm.beginTransaction();
		if (f != null) {
			ft.remove(f);
			ft.commit();
		}
	}   
	
	/**
	 * true ends the VM through System.exit(0); false kills the process by its own pid.
	 */
	public static void killApp(boolean killSafe) {
        if (killSafe) {
            System.exit(0);
        } else {
            int pid = android.os.Process.myPid();
            android.os.Process.killProcess(pid);
        }
    }
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Clearing the shared alert bundle and the intent's extras keeps a later return to the
		// activity from redirecting to the alert again; any Throwable is ignored.
		try {
			((GlobalState)getApplication()).setAlertDataBundle(null);
			getIntent().replaceExtras((Bundle)null);
		} catch (Throwable e) {
		}
	}
	
	@Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        	
        // The new intent replaces the one the activity was started with, so its alert is read.
        setIntent(intent);
        // onResume follows and runs redirectOnAlert too; by then the extras have moved to
        // GlobalState, so the maps tab is selected a second time.
        redirectOnAlert();
        
        Toast.makeText(this, "*** onNewIntent called ***", Toast.LENGTH_LONG)
                .show();     
    }
	
	@Override
	protected void onResume() {
		redirectOnAlert();
		
		super.onResume();
	}
	
	/**
	 * Extras carrying ForecastItems are copied into GlobalState and removed from the intent, so
	 * they move only once. The stored bundle then redirects only when RedirectAlert is true, since
	 * getBoolean gives false for a missing key.
	 */
	private void redirectOnAlert() {
		if ((this.getIntent().getExtras() != null) 
				&& (this.getIntent().getExtras().getSerializable("ForecastItems") != null)) {
			((GlobalState)getApplication()).setAlertDataBundle(this.getIntent().getExtras());
			getIntent().replaceExtras((Bundle)null);
		}
		
		if (((GlobalState)getApplication()).getAlertDataBundle() != null
				&& ((GlobalState)getApplication()).getAlertDataBundle().getBoolean("RedirectAlert")) {
			getSupportActionBar().setSelectedNavigationItem(2);
			// With no maps fragment added yet, no zoom happens.
			GmapsFragment maps = (GmapsFragment) getSupportFragmentManager().findFragmentByTag("maps");
			if (maps != null) {
				maps.zoomToAlert();
			}
		}
	}
	
	/**
	 * Returns the live list and the setter stores the caller's list, neither copying, so changes
	 * on either side are shared.
	 */
	public List<Long> getAlertTimeList() {
		return alertTimeList;
	}

	public void setAlertTimeList(List<Long> alertTimeList) {
		this.alertTimeList = alertTimeList;
	}
}
