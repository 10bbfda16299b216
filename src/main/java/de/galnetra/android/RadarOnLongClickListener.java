/*
 * Long-click listener that opens the region dialog held statically by RadarFragment, printing any
 * failure to show it, and always consumes the event.
 */
package de.galnetra.android;

import android.view.View;

import de.galnetra.android.fragment.RadarFragment;

public class RadarOnLongClickListener implements View.OnLongClickListener {
	
	public RadarOnLongClickListener() {
		super();
	}

	@Override
	public boolean onLongClick(View v) {
		try {
			RadarFragment.regionDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return true;
	}	
}
