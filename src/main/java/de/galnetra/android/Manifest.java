/*
 * Holds the package-scoped C2D_MESSAGE permission name as a string constant.
 */
package de.galnetra.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "de.galnetra.android.permission.C2D_MESSAGE";
    }
}
