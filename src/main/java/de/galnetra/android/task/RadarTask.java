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

/**
 * The Class RadarTask.
 */
public class RadarTask extends AsyncTask<Void, Integer, Integer> implements
		IAnimationTask {

	/** The m context. */
	private Activity mContext;

	/** The m animate. */
	private boolean mAnimate;

	/** The m animation. */
	private AnimationDrawable mAnimation;

	/** The m region. */
	private String mRegion;

	/** The m timer. */
	private RegionRadarTimer mTimer;

	/**
	 * The Constructor.
	 * 
	 * @param context
	 *            the context
	 * @param region
	 *            the region
	 * @param animate
	 *            the animate
	 * @param timer
	 *            the timer
	 */
	public RadarTask(Activity context, String region, boolean animate,
			RegionRadarTimer timer) {
		super();

		// Held strongly, so the activity stays reachable as long as the task is.
		this.mContext = context;
		this.mAnimate = animate;
		// Frames are collected here rather than returned; doInBackground returns null.
		this.mAnimation = new AnimationDrawable();
		// A null region becomes empty, so %s yields nothing instead of "null".
		this.mRegion = region == null ? "" : region;
		this.mTimer = timer;
	}

	/*
	 * Downloads the pictures within this method and adds each of them as a
	 * frame to the animation drawable.
	 */

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected Integer doInBackground(Void... params) {
		try {
			((BaseImageActivity) this.mContext).getProgressBar()
					.setProgress(0);
		} catch (Exception e) {

		}

		int framesCount, cacheIndex = 0;
		InputStream icon = null;

		// These settings are unboxed outside the try; a missing one throws before any image is
		// requested.
		framesCount = ((Integer) ConfigSettings.getAppSetting(Main.appSettings,
				"animation-size")).intValue();

		// frames skipped between two loaded images
		int skipCount = (Integer) ConfigSettings.getAppSetting(
				Main.appSettings, "skipcount");

		// animation frame duration in milliseconds
		int animDuration = ((Integer) ConfigSettings.getAppSetting(
				Main.appSettings, "animation-frame-duration")).intValue();

		// the last and current picture has a different duration
		int animDurationLast = ((Integer) ConfigSettings.getAppSetting(
				Main.appSettings, "animation-last-frame-duration")).intValue();

		String urlRadar = (String) ConfigSettings.getAppSetting(
				Main.appSettings, "url-radar");
		if (urlRadar == null) {
			urlRadar = "https://images.example/Image/?hist=15&teller=%d&w=%d&h=%d&regio=%s";
		}

		int i;
		if (this.mAnimate) {
			// Animation-size 8 gives a start of -14; with skipcount 1 the loop loads -14, -12, …,
			// 0, which is eight frames.
			i = (-framesCount + 1) * (1 + skipCount);
		} else {
			i = 0;
		}

		// if we have no animation the framecount is 1 (last bitmap)
		framesCount = this.mAnimate ? framesCount : 1;

		// the later frames are at higher "i" values
		for (; i <= 0; i += 1 + skipCount) {
			try {

				// load the images
				String urlImg = String.format(urlRadar, i, Main.width,
						Main.height, this.mRegion);
				icon = Main.fetch(urlImg);
				if (icon != null) {
					Drawable f = Drawable.createFromStream(icon, "src");

					if (f != null) {
						if (i == 0) {
							mAnimation.addFrame(f, animDurationLast);
						} else {
							mAnimation.addFrame(f, animDuration);
						}

						// With 8 frames, progress steps by 100 / 8 = 12 and jumps to 100 on the
						// eighth; fewer decoded frames never reach 100.
						cacheIndex++;

						// updating the progress bar
						int value = cacheIndex == framesCount ? 100
								: (100 / framesCount) * cacheIndex;
						publishProgress(value);

					}
				}
			} catch (MalformedURLException e) {

			} catch (IOException e) {

			} catch (Throwable e) {

			} finally {
				if (icon != null) {
					try {
						icon.close();
					} catch (IOException e) {
						// Do nothing
					}
					icon = null;
				}
			}
		}

		return null;
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(Integer result) {
		try {

			// Zero frames means no image could be loaded; the user gets the connection-problem
			// message instead.
			if (this.mAnimation.getNumberOfFrames() > 0) {
				this.mAnimation.setVisible(true, true);
				this.mAnimation.setOneShot(false);

				// Expects R.id.imageViewRadar in the activity's current layout; without it the
				// call throws and the exception is ignored.
				ImageView iv = (ImageView) mContext
						.findViewById(R.id.imageViewRadar);
				iv.clearAnimation();
				iv.setBackgroundDrawable(this.mAnimation);

				((BaseImageActivity) this.mContext).getLoadingDialog()
						.dismiss();
				// Updated only after a successful load.
				this.mTimer.setLastLoadTime(System.currentTimeMillis());
				if (this.mTimer.isFirstTimeCall()) {
					this.mTimer.setFirstTimeCall(false);
				}
			} else {
				((BaseImageActivity) this.mContext).getLoadingDialog()
						.dismiss();
				((BaseImageActivity) this.mContext)
						.showMessageDialog(
								this.mContext.getResources()
										.getString(
												R.string.message_connection_problem),
								false);
			}
		} catch (Exception e) {

		}
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onProgressUpdate(java.lang.Object[])
	 */
	@Override
	protected void onProgressUpdate(Integer... values) {
		try {
			((BaseImageActivity) this.mContext).getProgressBar().setProgress(
					values[0].intValue());
		} catch (Exception e) {

		}
	}
}
