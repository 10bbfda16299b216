/*
 * Downloads a series of satellite images in the background and plays them as a looping frame
 * animation in a fragment's ImageView. The constructor picks the image type from the current hour.
 * doInBackground fetches one frame, or several frames from counter values set in the app settings,
 * and onProgressUpdate passes percentages to the fragment's progress bar. onPostExecute installs
 * the animation, updates the shared RegionRadarTimer and sets the fragment's play or pause state.
 * The fragment and the view are held through weak references, so either may be gone when results
 * arrive.
 */
package de.galnetra.android.task;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.widget.ImageView;

import de.galnetra.android.Constants;
import de.galnetra.android.Main;
import de.galnetra.android.R;
import de.galnetra.android.data.ConfigSettings;
import de.galnetra.android.fragment.BaseImageFragment;
import de.galnetra.android.util.RegionRadarTimer;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.util.Calendar;
import java.util.Locale;

public class SatelliteFragmentTask extends AsyncTask<ImageView, Integer, AnimationDrawable> implements IAnimationTask {

	private WeakReference<ImageView> imageView;
	private WeakReference<Fragment> mContext;
	private boolean mAnimate = false;
	private String mContinent;
	private String mCountry;
	private String satType;
	private RegionRadarTimer mTimer;

	public SatelliteFragmentTask(Fragment context, String continent, String country, boolean animate, RegionRadarTimer timer) {

		this.mContext = new WeakReference<Fragment>(context);
		this.mAnimate = animate;
		this.mContinent = continent;
		this.mCountry = country;
		this.mTimer = timer;
		this.satType = getSatType();
	}

	/**
	 * Returns satvis when the hour is in the half-open range from sat-visual-hour-start to
	 * sat-visual-hour-end, and satir otherwise: with start 7 and end 19, hour 18 gives satvis and
	 * hour 19 gives satir. The locale argument does not change the time zone, so the hour comes
	 * from the device's default zone.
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
	protected AnimationDrawable doInBackground(ImageView... view) {

		((BaseImageFragment) mContext.get()).getProgressBar().setProgress(0);

		AnimationDrawable myAnimationDrawable = new AnimationDrawable();
		if (view.length > 0)
			this.imageView = new WeakReference<ImageView>(view[0]);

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

		// Without animation the loop runs once, with counter 0, and length 1 makes that single
		// frame report 100 percent.
		int state = 0;
		int length = 1;
		if (this.mAnimate) {
			// The counter runs from a negative offset up to 0, the newest image. For example,
			// animation-size 5 and skipcount 1 step by 2: -8, -6, -4, -2, 0, giving five frames.
			state = (-animationSize + 1) * (skipCount + 1);
			length = animationSize;
		}

		int currentProgress = 0;

		int w = Main.width;
		int h = Main.height;

		InputStream is = null;
		// A failed fetch, an image that does not decode or any exception skips only that counter
		// value, so the animation may have fewer frames than requested; the finally block still
		// closes the stream after a continue.
		for (; state <= 0; state += skipCount + 1) {
			try {
				// feste Bildgröße 550x512
				url = String.format(urlTemplate, this.satType, this.mContinent, this.mCountry, state, Constants.DEFAULT_IMAGE_WIDTH, Constants.DEFAULT_IMAGE_HEIGHT);
				long start = System.currentTimeMillis();
				is = Main.fetch(url);

				if (is == null) {
					continue;
				}

				Drawable d = Drawable.createFromStream(is, "src");
				if (d == null) {
					continue;
				}
				// Counter 0 is the newest image, so the final frame holds for the longer
				// last-frame duration before the loop restarts.
				if (state == 0) {
					myAnimationDrawable.addFrame(d, lastFrameDuration);
				} else {
					myAnimationDrawable.addFrame(d, frameDuration);
				}
				int progress = 0;
				currentProgress++;
				// Integer division makes the steps uneven, so the last frame is forced to 100:
				// with length 3 the values are 33, 66, then 100. If a frame was skipped, the count
				// never reaches length and the bar stops below 100.
				if (currentProgress == length) {
					progress = 100;
				} else {
					progress = 100 / length * currentProgress;
				}

				this.publishProgress(progress);

			} catch (MalformedURLException e) {
			} catch (IOException e) {
			} catch (Throwable e) {
			} finally {
				if (is != null) {
					try {
						is.close();
						is = null;
					} catch (IOException e) {
					}
				}
			}
		}
		// This is returned even when it has no frames; onPostExecute then shows the
		// connection-problem message.
		return myAnimationDrawable;
	}

	@Override
	protected void onPostExecute(AnimationDrawable result) {

		try {
			if (result.getNumberOfFrames() > 0) {
				// Passing restart true resets the animation to its first frame, and one-shot false
				// makes it loop.
				result.setVisible(true, true);
				result.setOneShot(false);

				getImageView().clearAnimation();
				getImageView().setBackgroundDrawable(result);

				((BaseImageFragment) mContext.get()).startAnimation();

				((BaseImageFragment) mContext.get()).getLoadingDialog().dismiss();
				mTimer.setLastLoadTime(System.currentTimeMillis());
				if (mTimer.isFirstTimeCall()) {
					mTimer.setFirstTimeCall(false);
				}
				if (this.mAnimate) {
					((BaseImageFragment) mContext.get()).getAnimateMenuItem().setIcon(R.drawable.ic_action_pause);
					((BaseImageFragment) mContext.get()).setRunning(true);
					((BaseImageFragment) mContext.get()).setPaused(false);
				} else {
					resetPlayModus();
				}
			} else {
				resetPlayModus();
				((BaseImageFragment) mContext.get()).getLoadingDialog().dismiss();
				((BaseImageFragment) mContext.get()).showMessageDialog(
						mContext.get().getResources().getString(R.string.message_connection_problem), false);
			}
		} catch (Exception e) {
			// If the fragment has been collected, mContext.get() returns null and the resulting
			// exception ends up here, which resets the play controls.
			resetPlayModus();
		}
	}

	/**
	 * Shows the play icon and marks the fragment as neither running nor paused; any failure here,
	 * such as a fragment that is gone, is ignored.
	 */
	private void resetPlayModus() {

		try {
			((BaseImageFragment) mContext.get()).getAnimateMenuItem().setIcon(R.drawable.ic_action_play);
			((BaseImageFragment) mContext.get()).setRunning(false);
			((BaseImageFragment) mContext.get()).setPaused(false);
		} catch (Throwable e) {
		}

	}

	@Override
	protected void onProgressUpdate(Integer... values) {

		try {
			((BaseImageFragment) mContext.get()).getProgressBar().setProgress(values[0]);
		} catch (Exception e) {
		}
	}

	/**
	 * Returns null once the view has been garbage collected.
	 */
	public ImageView getImageView() {

		return imageView.get();
	}

	public void setImageView(ImageView imageView) {

		this.imageView = new WeakReference<ImageView>(imageView);
	}

}
