/*
 * Robolectric tests of the alert tab. alertTab optionally issues a push token and sets a last
 * known location, starts Main, selects tab 4 and waits for an empty list. The tests then add an
 * alert, edit one, cancel an edit, delete one, and check the toasts shown when the registration or
 * the location is missing. listed and dialog let the main looper run so that the async refresh and
 * the fragment transactions finish before each assertion.
 */
package de.galnetra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import de.galnetra.android.fcm.MyFirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AlertTabTest {

	private Main main;
	private ListView list;

	/** The push host issues a token, Main starts and the alert tab shows. */
	private void alertTab(boolean registered, boolean located) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		if (registered) {
			// A token made unique by nanoTime gives each run a new user, so the list can start
			// empty as listed(0) expects.
			Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("token-" + System.nanoTime());
		}
		if (located) {
			// The permission keeps getLastKnownLocation from throwing SecurityException. The fix
			// at 52.52, 13.405 is named "52.5200, 13.4050" when the geocoder gives no locality.
			shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
			Location here = new Location(LocationManager.PASSIVE_PROVIDER);
			here.setLatitude(52.52);
			here.setLongitude(13.405);
			shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
					.setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, here);
		}
		main = AppTest.startMain();
		// Index 4 is the tab whose fragment is tagged "alert".
		AppTest.selectTab(main, 4);
		list = (ListView) main.findViewById(R.id.alertList);
		listed(0);
	}

	private void listed(final int count) throws Exception {
		AppTest.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The count alone would match 0 before the fetch returns. Requiring the tab to be
				// shown and the loading dialog to be hidden makes the wait cover the whole
				// refresh.
				return list.getAdapter().getCount() == count && !main.getSupportFragmentManager()
						.findFragmentByTag("alert").isHidden() && !((de.galnetra.android.fragment.AlertFragment) main
						.getSupportFragmentManager().findFragmentByTag("alert")).getLoadingDialog().isShowing();
			}
		});
	}

	private DialogFragment dialog() {
		// Letting the looper run commits the show transaction, so the fragment can be found under
		// the "alert-detail" tag that AlertFragment uses.
		shadowOf(Looper.getMainLooper()).idle();
		return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("alert-detail");
	}

	private void addAlert() throws Exception {
		main.findViewById(R.id.alertAddButton).performClick();
		DialogFragment add = dialog();
		assertEquals("52.5200, 13.4050", ((TextView) add.getDialog().findViewById(R.id.alertDetailLocation)).getText().toString());
		assertTrue(((CheckBox) add.getDialog().findViewById(R.id.alertDetailActive)).isChecked());
		add.getDialog().findViewById(R.id.alertDetailButtonSave).performClick();
		// After saving, the list must hold exactly one alert, named by the coordinates.
		listed(1);
		assertEquals("52.5200, 13.4050", list.getAdapter().getItem(0));
	}

	@Test
	public void addStoresANewAlertAtTheDevicesLocation() throws Exception {
		alertTab(true, true);
		addAlert();
	}

	@Test
	public void editChangesTheAlertAndCancelSendsNothing() throws Exception {
		alertTab(true, true);
		addAlert();
		shadowOf(list).performItemClick(0);
		DialogFragment edit = dialog();
		// The first and the third alert-time radios are laid out at equal widths.
		assertEquals(edit.getDialog().findViewById(R.id.radio1).getWidth(), edit.getDialog().findViewById(R.id.radio3).getWidth());
		// The defaults of a new alert, alert time 15 and FOREVER duration, show as radio1 and
		// radioDuration1.
		assertTrue(((RadioButton) edit.getDialog().findViewById(R.id.radio1)).isChecked());
		assertTrue(((RadioButton) edit.getDialog().findViewById(R.id.radioDuration1)).isChecked());
		((RadioButton) edit.getDialog().findViewById(R.id.radio2)).setChecked(true);
		((RadioButton) edit.getDialog().findViewById(R.id.radioDuration4)).setChecked(true);
		((CheckBox) edit.getDialog().findViewById(R.id.alertDetailCheckSkipOvernight)).setChecked(true);
		edit.getDialog().findViewById(R.id.alertDetailButtonSave).performClick();
		// Still one alert, so saving changed the alert rather than adding one.
		listed(1);

		shadowOf(list).performItemClick(0);
		DialogFragment again = dialog();
		assertTrue(((RadioButton) again.getDialog().findViewById(R.id.radio2)).isChecked());
		assertTrue(((RadioButton) again.getDialog().findViewById(R.id.radioDuration4)).isChecked());
		assertTrue(((CheckBox) again.getDialog().findViewById(R.id.alertDetailCheckSkipOvernight)).isChecked());
		((RadioButton) again.getDialog().findViewById(R.id.radio3)).setChecked(true);
		// radio3 is checked but then cancelled; the dialog must be gone afterwards.
		again.getDialog().findViewById(R.id.alertDetailButtonCancel).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(again.isAdded());

		shadowOf(list).performItemClick(0);
		// Reopening still shows radio2, so the cancel sent nothing.
		assertTrue(((RadioButton) dialog().getDialog().findViewById(R.id.radio2)).isChecked());
	}

	@Test
	public void deleteRemovesTheAlert() throws Exception {
		alertTab(true, true);
		addAlert();
		shadowOf(list).performItemClick(0);
		dialog().getDialog().findViewById(R.id.deleteButton).performClick();
		// The delete toast is checked before waiting for the list to empty.
		assertEquals("Alarm für 52.5200, 13.4050 wird gelöscht", ShadowToast.getTextOfLatestToast());
		listed(0);
	}

	@Test
	public void withoutRegistrationOrLocationTheTabSaysSo() throws Exception {
		// Registered but without a location, the add button reports the missing location.
		alertTab(true, false);
		main.findViewById(R.id.alertAddButton).performClick();
		assertEquals(main.getString(R.string.alert_no_location), ShadowToast.getTextOfLatestToast());

		// Clearing the settings removes the stored registration id. The next start then has an
		// empty user name, and its refresh toasts the missing registration.
		main.getSharedPreferences(Constants.SETTINGS, Context.MODE_PRIVATE).edit().clear().commit();
		alertTab(false, false);
		assertEquals(main.getString(R.string.alert_no_registration), ShadowToast.getTextOfLatestToast());
	}
}
