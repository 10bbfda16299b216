/*
 * Lets the user pick a Google Maps display type from a radio group, saves it to shared preferences
 * and tells the caller to refresh. onCreateView preselects the radio button that matches the
 * "currentMapType" argument, so the fragment needs an arguments bundle before it is shown. The
 * Save button maps the checked button back to a GoogleMap constant and commits it under
 * "gmapsMapType" in "galnetra_settings". It then calls the callback and closes the dialog.
 */
package de.galnetra.android.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.android.gms.maps.GoogleMap;

import de.galnetra.android.R;
import de.galnetra.android.RefreshCallBackListener;

@SuppressLint("ValidFragment")
public class MapTypeSwitcherDialogFragment extends DialogFragment {
	
	/**
	 * Passed in through the constructor and invoked only after the new type is stored, so the map
	 * owner can read the updated preference.
	 */
	RefreshCallBackListener callback;
	
	public MapTypeSwitcherDialogFragment(RefreshCallBackListener callback){
		this.callback = callback;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		int currentMapType = getArguments().getInt("currentMapType");
		
		getDialog().setTitle(getActivity().getResources().getText(R.string.maptype_text));
		View rootView = inflater.inflate(R.layout.layout_maps_type, null, false);
		
		final RadioGroup radioGroupMapTypes = (RadioGroup) rootView.findViewById(R.id.mapTypes);		
		Button saveButton = (Button) rootView.findViewById(R.id.buttonSaveMapType);

		saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Any id that no case matches, including -1 when no button is checked, ends as
				// MAP_TYPE_NORMAL.
				int mapType = GoogleMap.MAP_TYPE_NORMAL;
				switch (radioGroupMapTypes.getCheckedRadioButtonId()) {
				case R.id.radioMapSatellite:
					mapType = GoogleMap.MAP_TYPE_SATELLITE;
					break;
				case R.id.radioMapTerrain:
					mapType = GoogleMap.MAP_TYPE_TERRAIN;
					break;
				case R.id.radioMapHybrid:
					mapType = GoogleMap.MAP_TYPE_HYBRID;
					break;
				case R.id.radioMapNormal:
				default:
					mapType = GoogleMap.MAP_TYPE_NORMAL;
					break;
				}
				SharedPreferences.Editor editor = getActivity().getSharedPreferences("galnetra_settings",
						Context.MODE_PRIVATE).edit();
				editor.putInt("gmapsMapType", mapType);
				// commit writes the value before returning, so onRefresh below already sees the
				// new map type.
				editor.commit();
				
				callback.onRefresh();
				
				dismiss();
			}
		});
		
		if(radioGroupMapTypes != null) {
			// An unknown or missing type selects the normal button, which mirrors the fallback
			// used when saving.
			switch (currentMapType) {
			case GoogleMap.MAP_TYPE_SATELLITE:
				((RadioButton) radioGroupMapTypes.findViewById(R.id.radioMapSatellite)).setChecked(true);
				break;
			case GoogleMap.MAP_TYPE_TERRAIN:
				((RadioButton) radioGroupMapTypes.findViewById(R.id.radioMapTerrain)).setChecked(true);
				break;
			case GoogleMap.MAP_TYPE_HYBRID:
				((RadioButton) radioGroupMapTypes.findViewById(R.id.radioMapHybrid)).setChecked(true);
				break;
			case GoogleMap.MAP_TYPE_NORMAL:
			default:
				((RadioButton) radioGroupMapTypes.findViewById(R.id.radioMapNormal)).setChecked(true);
				break;
			}
		}
		
		return rootView;
	}
	
}
