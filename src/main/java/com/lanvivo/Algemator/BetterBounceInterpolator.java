package com.lanvivo.Algemator;

import android.animation.TimeInterpolator;

/**
 * Overshoots the end value and settles in the given number of damped bounces; energy (0..1) is
 * the share of the amplitude left after each half bounce.
 */
public class BetterBounceInterpolator implements TimeInterpolator {
    public int bounces;
    public double energy;

    public BetterBounceInterpolator(int bounces, double energy) {
        this.bounces = bounces;
        this.energy = energy;
    }

    @Override
    public float getInterpolation(float t) {
        // Half periods of a cosine, so the curve reaches 1 first at a quarter bounce.
        double phase = t * (bounces + 0.5) * Math.PI;
        // The amplitude shrinks by a factor of energy per half bounce. The (1 - t) term gives
        // exactly 1 at t = 1; at t = 0 the result is 0.
        return (float) (1 - Math.cos(phase) * Math.pow(energy, t * 2 * bounces) * (1 - t));
    }
}
