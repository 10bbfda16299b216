/*
 * Loads the same satellite image sequence as the fragment-based task, but for an activity that it
 * holds by a strong reference. doInBackground adds frames to the mAnimation field instead of
 * returning them, and onPostExecute reads that field, finds the radar ImageView by id and sets the
 * animation as its background. Unlike the fragment version, it requests images at Main.width by
 * Main.height and keeps no play or pause state.
 */
package de.galnetra.android.task;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import de.galnetra.android.BaseImageActivity;
import de.galnetra.android.Main;
import de.galnetra.android.R;
import de.galnetra.android.data.ConfigSettings;
import de.galnetra.android.util.RegionRadarTimer;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Calendar;
import java.util.Locale;

public class SatelliteTask extends AsyncTask<Void, Integer, Integer> implements IAnimationTask {

	private Activity mContext;
	/**
	 * doInBackground fills this on the worker thread and onPostExecute reads it afterwards; the
	 * task's own Integer result is always null.
	 */
	private AnimationDrawable mAnimation;
	private boolean mAnimate = false;
	private String mContinent;
	private String mCountry;
	private String satType;
	private RegionRadarTimer mTimer;
	public SatelliteTask(Activity context, String continent, String country, boolean animate, RegionRadarTimer timer) {

		this.mContext = context;
		this.mAnimate = animate;
		this.mAnimation = new AnimationDrawable();
		this.mContinent = continent;
		this.mCountry = country;
		this.mTimer=timer;
		this.satType = getSatType();

	}

	/**
	 * Returns satvis when the current hour is at least sat-visual-hour-start and below
	 * sat-visual-hour-end, and satir otherwise; the German locale does not change the time zone.
	 */
	private String getSatType() {

		Calendar now = Calendar.getInstance(Locale.GERMANY);
		int hour = now.get(Calendar.HOUR_OF_DAY);

		if (hour < ((Integer) ConfigSettings.getAppSetting(Main.appSettings, "sat-visual-hour-end")).intValue()
				&& hour >= ((Integer) ConfigSettings.getAppSetting(Main.appSettings, "sat-visual-hour-start"))
						.intValue())
			return "satvis";
		else
			return "satir";

	}

	@Override
	protected Integer doInBackground(Void... arg0) {

		((BaseImageActivity) mContext).getProgressBar().setProgress(0);

		int animationSize = ((Integer) ConfigSettings.getAppSetting(Main.appSettings, "animation-size"))
				.intValue();
		int skipCount = ((Integer) ConfigSettings.getAppSetting(Main.appSettings, "skipcount")).intValue();

		int frameDuration = ((Integer) ConfigSettings
				.getAppSetting(Main.appSettings, "animation-frame-duration")).intValue();
		int lastFrameDuration = ((Integer) ConfigSettings.getAppSetting(Main.appSettings,
				"animation-last-frame-duration")).intValue();
		String urlTemplate = (String) ConfigSettings.getAppSetting(Main.appSettings, "url-satellite");
		if (urlTemplate == null) {
			urlTemplate = "https://imagery.example/Image/%s/%s/%s?hist=15&teller=%d&w=%d&h=%d";
		}
		String url;

		int state = 0;
		int length = 1;
		if (this.mAnimate) {
			// With animation-size 3 and skipcount 0, the counter runs -2, -1, 0: three frames
			// ending at the newest image.
			state = (-animationSize + 1) * (skipCount + 1);
			length = animationSize;
		}

		int currentProgress = 0;
		
		// width und height der Satellitenbilder
		int w = Main.width;
		int h = Main.height;

		InputStream is = null;
		// A missing stream, an image that does not decode or any thrown error drops only that
		// frame, and the loop moves on to the next counter value.
		for (; state <= 0; state += skipCount + 1) {
			try {
				url = String.format(urlTemplate, this.satType, this.mContinent, this.mCountry, state, w, h);
				long start = System.currentTimeMillis();
				is = Main.fetch(url);

				if (is == null) {
					continue;
				}

				Drawable d = Drawable.createFromStream(is, "src");
				if (d == null) {
					continue;
				}
				if (state == 0) {
					this.mAnimation.addFrame(d, lastFrameDuration);
				} else {
					this.mAnimation.addFrame(d, frameDuration);
				}
				int progress=0;
				currentProgress++;
				if(currentProgress==length){
					progress=100;
				}else{
					// With length 4, the frames report 25, 50, 75, and the last is forced to 100,
					// which also covers lengths that 100 does not divide evenly.
					progress=100/length*currentProgress;
				}

				this.publishProgress(progress);

			} catch (MalformedURLException e) {
			} catch (IOException e) {
			} catch (Throwable e) {
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Integer result) {

		try {
			// Zero frames means every fetch failed, so the loading dialog is closed and the
			// connection-problem message is shown instead.
			if (this.mAnimation.getNumberOfFrames() > 0) {
				this.mAnimation.setVisible(true, true);
				this.mAnimation.setOneShot(false);

				ImageView view = (ImageView) this.mContext.findViewById(R.id.imageViewRadar);
				view.clearAnimation();
				view.setBackgroundDrawable(mAnimation);
				((BaseImageActivity) mContext).getLoadingDialog().dismiss();
				// The timer's load time and first-call flag change only after a successful load.
				this.mTimer.setLastLoadTime(System.currentTimeMillis());
				if(this.mTimer.isFirstTimeCall()){
					this.mTimer.setFirstTimeCall(false);
				}
			} else {
				((BaseImageActivity) mContext).getLoadingDialog().dismiss();
				((BaseImageActivity) mContext).showMessageDialog(
						this.mContext.getResources().getString(R.string.message_connection_problem), false);
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {

		try {
			((BaseImageActivity) mContext).getProgressBar().setProgress(values[0]);
		} catch (Exception e) {
		}
	}

}
