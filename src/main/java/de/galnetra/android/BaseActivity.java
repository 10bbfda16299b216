package de.galnetra.android;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

/**
 * Base for the activity screens: builds the loading dialog with its progress bar.
 */
public class BaseActivity extends AppCompatActivity {

	protected AlertDialog loadingDialog;
	protected ProgressBar progressBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		createLoadingDialog();
	}

	/**
	 * Shown and hidden at once, because the progress bar only exists after the first show().
	 */
	protected void createLoadingDialog() {
		loadingDialog = buildLoadingDialog(this);
		progressBar = (ProgressBar) loadingDialog.findViewById(R.id.progressBarLoading);
	}

	/**
	 * The loading dialog, 90% opaque and not dimming the screen behind it; the fragments and the
	 * maps tab build theirs here too.
	 */
	public static AlertDialog buildLoadingDialog(Context context) {
		View layout = View.inflate(context, R.layout.alertdialog_loading, null);
		AlertDialog dialog = new AlertDialog.Builder(context).setView(layout).show();
		dialog.hide();
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.alpha = 0.9f;
		dialog.getWindow().setAttributes(lp);
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		return dialog;
	}

	public AlertDialog getLoadingDialog() {
		return loadingDialog;
	}

	public ProgressBar getProgressBar() {
		return progressBar;
	}
}
