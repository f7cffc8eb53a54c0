// Stand-in for a Leonids particle modifier: changes a particle's position as time passes (the stand-in ParticleSystem draws no particles).
package com.plattysoft.leonids.modifiers;

import android.graphics.PointF;

public interface ParticleModifier {
    /** Moves the particle at position (in the parent's pixels) for the time since it was emitted. */
    void apply(PointF position, long elapsedMillis);
}
