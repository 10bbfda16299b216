package de.galnetra.android;

/**
 * This interface provides a refresh() call back function, 
 *        used by its implementers (fragments) to initiate a refresh of their data.
 */
public interface RefreshCallBackListener {
	
	/**
	 * Callback function to initiate a data refresh on the calling fragment.
	 */
	 abstract void onRefresh();

}
