package de.galnetra.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Date;

/**
 * Diese Activity leitet die Alarm-Daten an die Main-Activity weiter.
 */
public class ZoomActivity extends Activity {

	/** The alert data bundle. */
	private Bundle alertDataBundle;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * holt die Alarm-Daten aus dem Intent
	 */
	private void initializeBundle() {
		// Without extras, alertDataBundle stays null and null is forwarded under "ZoomBundleKey".
		if (this.getIntent() != null && this.getIntent().getExtras() != null) {
			this.alertDataBundle = this.getIntent().getExtras();
			// The deadline is 30000 ms after now, so with now at T it is T + 30 seconds.
			this.alertDataBundle.putLong("ZoomEndTime", new Date().getTime() + 30000);
			this.alertDataBundle.putBoolean("RedirectAlert", true);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Zuerst die Alert-Daten initialisieren.
		this.initializeBundle();

		final Intent intent = new Intent().setClass(this, Main.class);
		// CLEAR_TOP reuses a running Main and closes the activities above it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Main reads the alert data at the top level of its intent.
		if (this.getAlertDataBundle() != null) {
			intent.putExtras(this.getAlertDataBundle());
		}
		startActivity(intent);
		// Finishes at once so this pass-through activity does not stay in the back stack.
		this.finish();

	}

	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
	}

	/**
	 * Gets the alert data bundle.
	 * 
	 * @return the alert data bundle
	 */
	public Bundle getAlertDataBundle() {
		return this.alertDataBundle;
	}
}
