package de.galnetra.android.task;

/**
 * Marker interface for animation tasks.
 */
public interface IAnimationTask {
}
