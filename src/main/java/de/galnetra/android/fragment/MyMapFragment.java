/*
 * Requests its map asynchronously on every resume and switches it to hybrid display once it is
 * ready. It also holds three overlay lists for other code. The getters return the stored list
 * itself, so callers edit it in place, while the setters replace the whole list.
 */
package de.galnetra.android.fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.TileOverlay;

import de.galnetra.android.MapOverlay;

import java.util.ArrayList;
import java.util.List;

public class MyMapFragment extends MapFragment implements OnMapReadyCallback {
	
	private List<GroundOverlay> groundOverlays = new ArrayList<>();
	private List<MapOverlay> mapOverlays = new ArrayList<>();
	private List<TileOverlay> mapTiles = new ArrayList<>();
	
	public List<GroundOverlay> getGroundOverlays() {
		return groundOverlays;
	}

	public void setGroundOverlays(List<GroundOverlay> groundOverlays) {
		this.groundOverlays = groundOverlays;
	}
	
	public List<MapOverlay> getMapOverlays() {
		return mapOverlays;
	}

	public void setMapOverlays(List<MapOverlay> mapOverlays) {
		this.mapOverlays = mapOverlays;
	}
	
	public List<TileOverlay> getMapTiles() {
		return mapTiles;
	}

	public void setMapTiles(List<TileOverlay> mapTiles) {
		this.mapTiles = mapTiles;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Because this runs on each resume, onMapReady runs again and sets the hybrid type anew
		// every time.
		getMapAsync(this);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
	}
	
}
