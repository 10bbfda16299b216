package de.galnetra.android.fragment;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import de.galnetra.android.BaseActivity;
import de.galnetra.android.R;

/**
 * Base for the tab fragments: builds the loading dialog with its progress bar and keeps the
 * fragment's root view.
 */
public class BaseFragment extends Fragment {

	protected AlertDialog loadingDialog;
	protected ProgressBar progressBar;
	private View fragmentView;

	/**
	 * Builds the loading dialog; subclasses inflate their own view after calling this.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (loadingDialog == null) {
			loadingDialog = BaseActivity.buildLoadingDialog(getActivity());
			progressBar = (ProgressBar) loadingDialog.findViewById(R.id.progressBarLoading);
		}
		return null;
	}

	public void showLoadingDialog() {
		getProgressBar().setProgress(0);
		getLoadingDialog().show();
	}

	public AlertDialog getLoadingDialog() {
		return loadingDialog;
	}

	public ProgressBar getProgressBar() {
		return progressBar;
	}

	public View getFragmentView() {
		return fragmentView;
	}

	public void setFragmentView(View fragmentView) {
		this.fragmentView = fragmentView;
	}
}
