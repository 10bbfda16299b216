/* Stand-in for the helper that Android's desugaring build tool injects; no registry serves it. */
package com.google.devtools.build.android.desugar.runtime;

public final class ThrowableExtension {
    public static void printStackTrace(Throwable throwable) {
        throwable.printStackTrace();
    }
}
