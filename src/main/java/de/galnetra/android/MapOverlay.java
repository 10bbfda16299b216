/*
 * Models one horizontal band of a fixed latitude/longitude box cut into numberOfSlices bands, and
 * turns a frame of its image list into a hidden Google Maps ground overlay for that band. The
 * constructor computes the band's corners once; setSliceIndex later changes which slice bitmap is
 * used but not the corners. Frames are picked by index, by default currentImage, and setImageList
 * must come before any overlay is built.
 */
package de.galnetra.android;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import de.galnetra.android.data.GmapImage;

import java.util.ArrayList;

public class MapOverlay {
	
	private static LatLng P1 = new LatLng(Constants.LATITUDE_MIN, Constants.LONGITUDE_MIN);
	private static LatLng P2 = new LatLng(Constants.LATITUDE_MAX, Constants.LONGITUDE_MAX);
	
	private ArrayList<GmapImage> imageList;
	
	private int currentImage = 0;
	
	private int sliceIndex;
	
	private int numberOfSlices;
	
	private LatLng leftBottom;
	
	private LatLng rightTop;
	
	private float brightness;
	
	private boolean animate = false;
	
	public MapOverlay(boolean animate) {
		this(animate, 1, Constants.NUMBER_OF_SLICES);
	}
	
	public MapOverlay(boolean animate, int position, int sliceCount) {
		this.animate = animate;
		
		this.sliceIndex = position;
		this.numberOfSlices = sliceCount;
		
		calculateGeoPoints();
	}

	/**
	 * Latitudes are truncated to whole degrees before dividing and the remainder is dropped: with
	 * 47.5 and 55.9 and 4 slices, ddLat is (55 - 47) / 4 = 2, so slice 0 spans 53 to 55 and slice
	 * 1 spans 51 to 53. Zero slices throws ArithmeticException.
	 */
	private void calculateGeoPoints() {
		int ddLat = ((int)P2.latitude - (int)P1.latitude) / numberOfSlices;
		int p2LatStart = (int)P2.latitude - (ddLat * this.sliceIndex);
		
		this.rightTop = new LatLng(p2LatStart, P2.longitude);
		
		this.leftBottom = new LatLng(p2LatStart - ddLat, P1.longitude);
	}
	
	public ArrayList<GmapImage> getImageList() {
		return imageList;
	}

	public void setImageList(ArrayList<GmapImage> imageList) {
		this.imageList = imageList;
	}

	public int getCurrentImage() {
		return currentImage;
	}


	public void setCurrentImage(int currentImage) {
		this.currentImage = currentImage;
	}
	
	public int getSliceIndex() {
		return sliceIndex;
	}

	public void setSliceIndex(int sliceIndex) {
		this.sliceIndex = sliceIndex;
	}

	public LatLng getLeftBottom() {
		return leftBottom;
	}

	public void setLeftBottom(LatLng leftBottom) {
		this.leftBottom = leftBottom;
	}

	public LatLng getRightTop() {
		return rightTop;
	}

	public void setRightTop(LatLng rightTop) {
		this.rightTop = rightTop;
	}
	
	public void drawOverlay(GoogleMap map) {
        GroundOverlayOptions overlayOptions = getGroundOverlayOptions(map);
		
		map.addGroundOverlay(overlayOptions);
	}

	public GroundOverlayOptions getGroundOverlayOptions(GoogleMap map) {
		return getGroundOverlayOptions(map, getCurrentImage());
	}
	
	/**
	 * brightness goes to transparency, where 0 is opaque and 1 invisible; frame must be a valid
	 * imageList index.
	 */
	public GroundOverlayOptions getGroundOverlayOptions(GoogleMap map, int frame) {
		return new GroundOverlayOptions()
		.positionFromBounds(new LatLngBounds(
								new LatLng(getLeftBottom().latitude, getLeftBottom().longitude), 
								new LatLng(getRightTop().latitude, getRightTop().longitude)))
        		.image(BitmapDescriptorFactory.fromBitmap(
        				this.getImageList().get(frame).getSlice(this.getSliceIndex())))
        		.transparency(this.getBrightness())
        		.visible(false);
	}

	public float getBrightness() {
		return brightness;
	}

	public void setBrightness(float brightness) {
		this.brightness = brightness;
	}

}
