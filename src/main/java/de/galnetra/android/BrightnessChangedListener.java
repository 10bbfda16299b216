/*
 * Declares a no-argument callback that implementers run when they are told brightness has changed.
 */
package de.galnetra.android;

public interface BrightnessChangedListener {
	public void onBrightnessChanged();
}
