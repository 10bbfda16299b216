/*
 * Collects the bitmap slices of one map image in arrival order until the expected number of slices
 * has been added.
 */
package de.galnetra.android.data;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class GmapImage {

	private ArrayList<Bitmap> sliceList;
	private int sliceNumber;
	
	public GmapImage(int sliceNumber) {
		this.sliceList = new ArrayList<Bitmap>();
		this.sliceNumber = sliceNumber;
	}
	
	public void addSlice(Bitmap slice) {
		sliceList.add(slice);
	}
	
	public boolean isComplete() {
		// Exact equality: adding more slices than sliceNumber makes this false again.
		return sliceList.size() == sliceNumber;
	}
	
	public Bitmap getSlice(int position) {
		return sliceList.get(position);
	}
	
	public ArrayList<Bitmap> getSliceList(){
		return this.sliceList;
	}

	public int getSliceNumber() {
		return sliceNumber;
	}
	
	public void setSliceNumber(int sliceNumber) {
		this.sliceNumber = sliceNumber;
	}
}
