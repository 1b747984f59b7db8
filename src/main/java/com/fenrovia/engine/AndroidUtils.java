/*
 * Static helpers: one reports an emulator when Build.PRODUCT equals a listed product name, and the
 * other tells whether the caller runs on the main thread.
 */
package com.fenrovia.engine;

import android.os.Build;
import android.os.Looper;

public final class AndroidUtils {
    private static final String[] emulatorProducts = new String[]{"google_sdk", "sdk"};

    private AndroidUtils() {
        throw new IllegalStateException();
    }

    public static boolean applicationRunsOnAndroidEmulator() {
        boolean runOnEmulator = false;

        for(int i = 0; i < emulatorProducts.length; ++i) {
            if (Build.PRODUCT.equals(emulatorProducts[i])) {
                runOnEmulator = true;
                break;
            }
        }

        return runOnEmulator;
    }

    public static boolean currentThreadIsUiThread() {
        // True only when the current thread is the thread of the main Looper.
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }
}
