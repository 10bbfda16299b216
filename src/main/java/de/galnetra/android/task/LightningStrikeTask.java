/*
 * Loads a comma-separated list of lightning strikes and hands those from the hour ending at
 * lastDate to GmapsFragment, grouped into six ten-minute buckets. The constructor builds the
 * buckets, keyed by HHmm in UTC. doInBackground keeps strikes inside a fixed latitude and
 * longitude box and merges those with equal timestamp and rounded position into one strike with a
 * hit count. It then files each cluster under the bucket holding its time. onPostExecute passes
 * the bucket map, not the returned list, to drawLightningMarkers, and a null lastDate makes every
 * step a no-op.
 */
package de.galnetra.android.task;

import android.os.AsyncTask;
import android.support.v4.app.Fragment;

import de.galnetra.android.Main;
import de.galnetra.android.data.LightningStrike;
import de.galnetra.android.fragment.GmapsFragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class LightningStrikeTask extends AsyncTask<Void, Integer, List<LightningStrike>> {

	/**
	 * Times carry only hours and minutes in UTC, so bucket keys and timestamps match by time of
	 * day.
	 */
	private static SimpleDateFormat DF = new SimpleDateFormat("HHmm", Locale.US);
	private static DecimalFormat DF_CLUSTERING = new DecimalFormat("#.#");
	static {
		DF.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	private WeakReference<Fragment> fragmentReference;
	private Map<String, List<String>> timeBundle;
	/**
	 * Maps each bucket key to the strikes filed there; initTimeBundle puts an empty list under
	 * every key, so lookups by a bucket key find a list.
	 */
	private Map<String, List<LightningStrike>> mappedLightningStrikeList;
	private Map<String, LightningStrike> clusterdLightningStrikeList;
	private Date lastDate;

	public LightningStrikeTask(Fragment reference, Date lastDate) {
		super();
		this.fragmentReference = new WeakReference<Fragment>(reference);
		this.lastDate = lastDate;
		this.mappedLightningStrikeList = new HashMap<String, List<LightningStrike>>();
		this.clusterdLightningStrikeList = new HashMap<String, LightningStrike>();

		if (lastDate != null) {
			initTimeBundle();
		}
	}

	private void initTimeBundle() {
		// build 6 blocks of full timestamps
		this.timeBundle = new HashMap<String, List<String>>(6);
		Calendar readDate = Calendar.getInstance();
		readDate.setTime(lastDate);
		int bundleSize = 10;

		// Walks back one minute at a time: for lastDate 12:34 UTC, bucket 1234 holds 1234 down to
		// 1225, bucket 1224 holds 1224 to 1215, and bucket 1144 holds 1144 to 1135, sixty minutes
		// in all.
		for (int bundle = 0; bundle < 6; bundle++) {
			String key = DF.format(readDate.getTime());
			List<String> timestamps = new ArrayList<String>(bundleSize);

			if (!this.timeBundle.containsKey(key)) {
				this.timeBundle.put(key, timestamps);
			}
			if (!this.mappedLightningStrikeList.containsKey(key)) {
				this.mappedLightningStrikeList.put(key, new ArrayList<LightningStrike>());
			}
			for (int i = 0; i < bundleSize; i++) {
				timestamps.add(DF.format(readDate.getTime()));
				readDate.add(Calendar.MINUTE, -1);
			}
		}
	}

	@Override
	protected List<LightningStrike> doInBackground(Void... params) {
		List<LightningStrike> lightList = new ArrayList<LightningStrike>();
		if (this.lastDate != null) {
			InputStream inputStream = null;
			try {
				inputStream = Main.fetch("https://mr.galnetra.de/imagesrender/berichten/lightningsource.txt");
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream, Charset.forName("UTF-8"));
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				String line;
				while ((line = bufferedReader.readLine()) != null) {
					String[] lightningData = line.split(",");

					// Needs at least four fields, since fields 2 and 3 are read as latitude and
					// longitude.
					if (lightningData != null && lightningData.length > 3) {
						double lat;
						double lon;
						// A line whose coordinates are not numbers, such as a header, is skipped.
						try {
							lat = Double.parseDouble(lightningData[2]);
							lon = Double.parseDouble(lightningData[3]);
						} catch (NumberFormatException e) {
							continue;
						}
						if (this.withinBounds(lat, lon)) {
							// cluster data
							// lightningData[1] = timestamp
							// round lat,lon to whole degrees
							String key = String.format("%s-%d-%d", lightningData[1], Math.round(lat), Math.round(lon));
							LightningStrike cluster = this.clusterdLightningStrikeList.get(key);
							if (cluster == null) {
								this.clusterdLightningStrikeList.put(key, new LightningStrike(lightningData[1], lat, lon));
							} else {
								// Each further strike with the same key only raises the hit count;
								// the first strike's coordinates stay.
								cluster.setHits(cluster.getHits() + 1);
							}
						}
					}

				}

				// put the list in the time buckets
				for (LightningStrike lightning : this.clusterdLightningStrikeList.values()) {
					// get the bucket ID
					String bucket = getKeyFromBundle(lightning.getUtcTimeAsString());
					// if not available -> out of bound
					if (bucket != null) {
						this.mappedLightningStrikeList.get(bucket).add(lightning);
					}
				}
			}

			catch (MalformedURLException e) {
			} catch (IOException e) {
				// A failure while reading skips the bucket step and leaves the buckets as
				// initTimeBundle made them, so the fragment then draws empty buckets.
				e.getMessage();
			} catch (Throwable e) {
				e.getMessage();
			} finally {
				try {
					if (inputStream != null) {
						inputStream.close();
					}
				} catch (Throwable e) {
					if (e != null) {
						e.getMessage();
					}
				}
			}
		}
		return lightList;
	}

	private String getKeyFromBundle(String utcTimeAsString) {
		// A linear scan over at most six keys; within one hour each minute string sits in exactly
		// one bucket, so the first match is the only one.
		for (String bundeKey : this.timeBundle.keySet()) {
			if (this.timeBundle.get(bundeKey).contains(utcTimeAsString)) {
				return bundeKey;
			}
		}

		// out of bounds
		return null;
	}

	@Override
	protected void onPostExecute(List<LightningStrike> lightningStrikeList) {
		super.onPostExecute(lightningStrikeList);
		if (this.lastDate != null) {
			// Draws only if the fragment is still alive and no null reference was set through
			// setFragmentReference.
			if (this.fragmentReference != null && this.fragmentReference.get() != null && lightningStrikeList != null) {
				GmapsFragment gmapsFragment = (GmapsFragment) this.fragmentReference.get();
				gmapsFragment.drawLightningMarkers(this.mappedLightningStrikeList);
			}
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);

	}

	public WeakReference<Fragment> getFragmentReference() {
		return this.fragmentReference;
	}

	public void setFragmentReference(WeakReference<Fragment> fragmentReference) {
		this.fragmentReference = fragmentReference;
	}

	private boolean withinBounds(double lat, double lon) {
		// Inclusive box from latitude 44.65 to 57.75 and longitude about 3.325 to 16.275.
		return lat <= 57.75 && lat >= 44.65 && lon >= 3.3249999999999997 && lon <= 16.275000000000002;
	}

}
