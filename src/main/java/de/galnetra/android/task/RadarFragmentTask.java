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

/**
 * The Class RadarFragmentTask.
 *
 */
public class RadarFragmentTask extends AsyncTask<ImageView, Integer, AnimationDrawable> implements IAnimationTask {

	/** The m animate. */
	private boolean mAnimate;

	/** The m context. */
	private WeakReference<Fragment> mContext;

	/** The m animation. */
	private AnimationDrawable mAnimation;

	/** The m region. */
	private String mRegion;

	/** The m timer. */
	private RegionRadarTimer mTimer;

	/** The image view. */
	private WeakReference<ImageView> imageView;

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
	public RadarFragmentTask(Fragment context, String region, boolean animate,
			RegionRadarTimer timer) {
		super();

		this.mContext = new WeakReference<Fragment>(context);
		this.mAnimate = animate;

		// A null region becomes empty, so the %s in the URL gets nothing instead of the text
		// "null".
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
	protected AnimationDrawable doInBackground(ImageView... params) {
		try {
			((BaseImageFragment) this.mContext.get()).getProgressBar()
					.setProgress(0);
		} catch (Exception e) {

		}

		AnimationDrawable ad = new AnimationDrawable();


		// The view comes from the first execute() argument; without one, onPostExecute fails and
		// falls back to resetPlayModus.
		if (params.length > 0)
			this.imageView = new WeakReference<ImageView>(params[0]);

		int framesCount;
		int cacheIndex = 0;
		InputStream icon = null;

		framesCount = ((Integer) ConfigSettings.getAppSetting(Main.appSettings,
				"animation-size")).intValue();

		// frames skipped between two loaded images
		int skipCount = ((Integer) ConfigSettings.getAppSetting(
				Main.appSettings, "skipcount")).intValue();

		// animation frame duration in milliseconds
		int animDuration = ((Integer) ConfigSettings.getAppSetting(
				Main.appSettings, "animation-frame-duration")).intValue();

		// the last and current picture has a different duration
		int animDurationLast = ((Integer) ConfigSettings.getAppSetting(
				Main.appSettings, "animation-last-frame-duration")).intValue();

		String urlRadar = (String) ConfigSettings.getAppSetting(
				Main.appSettings, "url-radar");
		if (urlRadar == null) {
			// Used when url-radar is not configured; the specifiers take frame offset, width,
			// height and region in that order.
			urlRadar = "https://images.example/Image/?hist=15&teller=%d&w=%d&h=%d&regio=%s";
		}

		int i;
		if (this.mAnimate) {
			// Animation-size 8 with skipcount 1 gives a start of -14, and the offsets -14, -12,
			// …, 0 give eight frames.
			i = (-framesCount + 1) * (1 + skipCount);
		} else {
			i = 0;
		}

		// if we have no animation the framecount is 1 (last bitmap)
		framesCount = this.mAnimate ? framesCount : 1;

		int mapWidth = Main.width;
		int mapHeignt = Main.height;

		// A size of 0, or one above 550 × 512, is replaced by that maximum, per axis.
		if (mapWidth == 0 || mapWidth > Constants.DEFAULT_IMAGE_WIDTH)
			mapWidth = Constants.DEFAULT_IMAGE_WIDTH;

		if (mapHeignt == 0 || mapHeignt > Constants.DEFAULT_IMAGE_HEIGHT)
			mapHeignt = Constants.DEFAULT_IMAGE_HEIGHT;

		// the later frames are at higher "i" values
		for (; i <= 0; i += 1 + skipCount) {
			try {

				// load the images
				String urlImg = String.format(urlRadar, i, mapWidth, mapHeignt,
						this.mRegion);
				icon = Main.fetch(urlImg);
				if (icon != null) {
					Drawable f = Drawable.createFromStream(icon, "src");

					if (f != null) {
						// Offset 0 is the newest image and is shown for
						// animation-last-frame-duration instead of the normal frame time.
						if (i == 0) {
							ad.addFrame(f, animDurationLast);
						} else {
							ad.addFrame(f, animDuration);
						}

						// Counts decoded frames only. With 8 frames, 100 / 8 = 12, so frames 1 to
						// 7 report 12 … 84 and the eighth jumps to 100; if a frame fails, 100 is
						// never reached.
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

		// May hold zero frames; onPostExecute then shows the connection-problem message.
		return ad;
	}


	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(AnimationDrawable result) {
		try {

			if (result.getNumberOfFrames() > 0) {
				// Restarts the animation from its first frame and loops it instead of stopping
				// after the last frame.
				result.setVisible(true, true);
				result.setOneShot(false);

				ImageView iv = this.getImageView().get();
				iv.clearAnimation();
				iv.setBackgroundDrawable(result);

				((BaseImageFragment) this.mContext.get()).startAnimation();

				((BaseImageFragment) this.mContext.get()).getLoadingDialog()
						.dismiss();
				// The load time is recorded only when at least one frame arrived.
				this.mTimer.setLastLoadTime(System.currentTimeMillis());
				if (this.mTimer.isFirstTimeCall()) {
					this.mTimer.setFirstTimeCall(false);
				}

				/* If animation is used, update menu buttons */
				if (this.mAnimate) {
					((BaseImageFragment) this.mContext.get())
							.getAnimateMenuItem().setIcon(
									R.drawable.ic_action_pause);
					((BaseImageFragment) this.mContext.get()).setRunning(true);
					((BaseImageFragment) this.mContext.get()).setPaused(false);
				} else {
					this.resetPlayModus();
				}
			} else {
				this.resetPlayModus();
				((BaseImageFragment) this.mContext.get()).getLoadingDialog()
						.dismiss();
				((BaseImageFragment) this.mContext.get())
						.showMessageDialog(
								this.mContext.get().getResources()
										.getString(
												R.string.message_connection_problem),
								false);
			}
		} catch (Exception e) {

			// Any failure, for instance a gone view or fragment, leaves the play button in its
			// stopped state.
			this.resetPlayModus();
		}
	}

	/**
	 * Reset play modus.
	 */
	private void resetPlayModus() {
		// Errors are ignored, so this can be called when the fragment is gone.
		try {
			((BaseImageFragment) this.mContext.get()).getAnimateMenuItem()
					.setIcon(R.drawable.ic_action_play);
			((BaseImageFragment) this.mContext.get()).setRunning(false);
			((BaseImageFragment) this.mContext.get()).setPaused(false);
		} catch (Throwable e) {

		}
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onProgressUpdate(java.lang.Object[])
	 */
	@Override
	protected void onProgressUpdate(Integer... values) {
		try {
			((BaseImageFragment) this.mContext.get()).getProgressBar()
					.setProgress(values[0].intValue());
		} catch (Exception e) {

		}
	}

	/**
	 * Gets the image view.
	 * 
	 * @return the image view
	 */
	public WeakReference<ImageView> getImageView() {
		return imageView;
	}

	/**
	 * Sets the image view.
	 * 
	 * @param imageView
	 *            the new image view
	 */
	public void setImageView(WeakReference<ImageView> imageView) {
		this.imageView = imageView;
	}
}
