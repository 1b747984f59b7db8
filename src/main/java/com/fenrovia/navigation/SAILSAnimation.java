/*
 * Provides an interpolator that plays an animation backwards.
 */
package com.fenrovia.navigation;

import android.view.animation.Interpolator;

public class SAILSAnimation {
	public static class ReverseInterpolator implements Interpolator {
	    @Override
	    public float getInterpolation(float paramFloat) {
	        // Maps progress p in 0..1 to 1 - p, so 0.25 gives 0.75.
	        return Math.abs(paramFloat - 1f);
	    }
	}
}
