/*
 * Abstract base for activities that show a radar image and let a subclass load it through
 * startRadar. On resume it starts the radar at once when the static Main.width and Main.height are
 * already known. Otherwise it waits for the image view to be measured, stores that size in those
 * shared fields and starts the radar once. It also shows the loading dialog with its progress
 * reset, shows a message dialog whose cancel button can reload the radar, and adds an ad banner
 * when the app settings allow one.
 */
package de.galnetra.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import de.galnetra.android.data.ConfigSettings;
import de.galnetra.android.task.IAnimationTask;
import de.galnetra.android.util.RegionRadarTimer;

import java.util.Map;

/**
 * Base for activities that show a radar image; the activity twin of BaseImageFragment.
 */
abstract public class BaseImageActivity extends BaseActivity {

	protected Handler mHandler = new Handler();
	/**
	 * Set only on the pre-draw path, so that the listener, which runs before every frame, starts
	 * the radar once per activity instance.
	 */
	protected boolean radarStarted = false;
	protected Map<String, RegionRadarTimer> timers;
	protected IAnimationTask animationTask;
	/**
	 * Kept in a field so the cancel listener can reach it; each showMessageDialog call replaces it
	 * with a new dialog.
	 */
	protected AlertDialog messageDialog;

	/**
	 * onResume calls this with animate and reload both false; the message dialog's cancel button
	 * calls it with reload true.
	 */
	abstract public void startRadar(boolean animate, boolean reload);

	/**
	 * With a known size the radar starts at once, otherwise once the image view is measured.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// The size lives in static fields of Main, so once any screen has measured it, later
		// resumes skip the listener and start at once.
		if (Main.width != 0 && Main.height != 0) {
			startRadar(false, false);
		} else {
			final ImageView iv = (ImageView) findViewById(R.id.imageViewRadar);
			// The listener stays registered and returns true, so drawing goes on; after the first
			// start each pass only checks the fields.
			iv.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				@Override
				public boolean onPreDraw() {
					// A measured size can still be 0 before layout; the fields then stay 0 and the
					// next pass measures again.
					if (Main.width == 0 || Main.height == 0) {
						Main.height = iv.getMeasuredHeight();
						Main.width = iv.getMeasuredWidth();
					}
					if (Main.width > 0 && Main.height > 0 && !radarStarted) {
						radarStarted = true;
						startRadar(false, false);
					}
					return true;
				}
			});
		}
	}

	public void showLoadingDialog() {
		// The bar is reset to 0 so a new load does not begin at the level the last one reached.
		getProgressBar().setProgress(0);
		getLoadingDialog().show();
	}

	/**
	 * When startRadarOnCancel is set, the cancel button loads the radar again.
	 */
	public void showMessageDialog(String message, final boolean startRadarOnCancel) {
		View alertView = View.inflate(this, R.layout.message_dialog, (ViewGroup) findViewById(R.id.layout_root));
		((TextView) alertView.findViewById(R.id.textField)).setText(message);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(alertView);
		builder.setNegativeButton(getResources().getString(R.string.button_cancel_label), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				messageDialog.cancel();
				if (startRadarOnCancel) {
					startRadar(false, true);
				}
			}
		});
		messageDialog = builder.create();
		// Like the loading dialog, it leaves the screen behind undimmed.
		messageDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		messageDialog.show();
	}

	/**
	 * Adds a banner to the given layout and loads it, unless ads are off or no publisher id is set.
	 */
	protected void showAd(int layoutId) {
		// Any failure is swallowed and no ad is shown. This includes a missing "show-ads" setting,
		// which makes the Boolean unboxing throw.
		try {
			boolean showAds = (Boolean) ConfigSettings.getAppSetting(Main.appSettings, "show-ads");
			String publisherId = (String) ConfigSettings.getAppSetting(Main.appSettings, "admob-publisher-id");
			if (!showAds || publisherId == null) {
				return;
			}
			AdView adView = new AdView(this);
			adView.setAdSize(AdSize.BANNER);
			adView.setAdUnitId(publisherId);
			((LinearLayout) findViewById(layoutId)).addView(adView);
			adView.loadAd(new AdRequest.Builder().build());
		} catch (Throwable t) {
		}
	}
}
