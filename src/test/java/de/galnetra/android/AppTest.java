package de.galnetra.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.widget.ImageView;
import android.widget.TextView;

import de.galnetra.android.fragment.GmapsFragment;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * What the tests share: starting Main as the launcher does, and letting the main looper run until
 * the app's background work has answered.
 */
public class AppTest {

	/** A geocoder that knows one place, where Robolectric's knows none. */
	@Implements(Geocoder.class)
	public static class FrankfurtGeocoder {
		/** Whether the last lookup blocked the main thread. */
		public static boolean askedOnTheMainThread;

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			askedOnTheMainThread = Looper.myLooper() == Looper.getMainLooper();
			Address address = new Address(Locale.GERMANY);
			address.setLocality("Frankfurt");
			address.setCountryName("Deutschland");
			return Collections.singletonList(address);
		}
	}

	/** Runs the main looper until the condition holds, at most 20 s. */
	public static void idleUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Assert.assertTrue("timed out waiting", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Main, started and resumed, once its settings and first radar frame have loaded. */
	public static Main startMain() throws Exception {
		Main.appSettings = null;
		Main.APPLICATION_START = true;
		final Main main = Robolectric.buildActivity(Main.class).setup().get();
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return Main.appSettings != null && main.findViewById(R.id.imageViewRadar).getBackground() != null;
			}
		});
		return main;
	}

	/** The connection-problem message shows; its button closes it. */
	public static void connectionProblemShownAndClosed(Context context) throws Exception {
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
				return latest != null && latest.isShowing() && latest.findViewById(R.id.textField) != null;
			}
		});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		Assert.assertEquals(context.getString(R.string.message_connection_problem),
				((TextView) dialog.findViewById(R.id.textField)).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Assert.assertFalse(dialog.isShowing());
	}

	/** The image view's background once it is a new one, after a load. */
	public static Drawable newImage(final ImageView image, final Drawable before) throws Exception {
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return image.getBackground() != null && image.getBackground() != before;
			}
		});
		return image.getBackground();
	}

	/** An animation that skips frames still has animation-size frames and ends on the newest, held longer. */
	public static void assertEndsOnTheNewestFrame(AnimationDrawable frames) {
		Assert.assertEquals(Main.appSettings.getAnimationSize(), frames.getNumberOfFrames());
		Assert.assertEquals(Main.appSettings.getAnimationLastFrameDuration(), frames.getDuration(frames.getNumberOfFrames() - 1));
	}

	/** Lets the task download, then lets its fragment go, as the collector may, before the result is shown. */
	public static void finishWithoutItsFragment(AsyncTask<?, ?, ?> task) throws Exception {
		task.get(20, TimeUnit.SECONDS);
		Field fragment = task.getClass().getDeclaredField("mContext");
		fragment.setAccessible(true);
		((WeakReference<?>) fragment.get(task)).clear();
		shadowOf(Looper.getMainLooper()).idle();
		Assert.assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
	}

	/** Selects the maps tab and waits until its map is there. */
	public static void showMapsTab(Main main) throws Exception {
		selectTab(main, 2);
		final GmapsFragment maps = (GmapsFragment) main.getSupportFragmentManager().findFragmentByTag("maps");
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return maps.getGoogleMap() != null;
			}
		});
	}

	public static ActionBar.Tab selectTab(Main main, int index) throws Exception {
		main.getSupportActionBar().setSelectedNavigationItem(index);
		shadowOf(Looper.getMainLooper()).idle();
		return main.getSupportActionBar().getSelectedTab();
	}
}
