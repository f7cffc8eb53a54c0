package com.tordazo.lifelinebase.model;

import android.graphics.PointF;

import com.plattysoft.leonids.modifiers.ParticleModifier;

/**
 * Pulls a particle toward a target point with a constant acceleration on each axis (pixels per
 * second squared), so it drifts slowly at first and then falls into the target, where it stays.
 */
public class GravityParticleModifier implements ParticleModifier {

    private final float gravityX;
    private final float gravityY;
    private final float targetX;
    private final float targetY;

    public GravityParticleModifier(float gravityX, float gravityY, float targetX, float targetY) {
        this.gravityX = gravityX;
        this.gravityY = gravityY;
        this.targetX = targetX;
        this.targetY = targetY;
    }

    @Override
    public void apply(PointF position, long elapsedMillis) {
        float seconds = elapsedMillis / 1000f;
        position.x = pull(position.x, targetX, 0.5f * gravityX * seconds * seconds);
        position.y = pull(position.y, targetY, 0.5f * gravityY * seconds * seconds);
    }

    /**
     * Moves from toward to by distance, stopping on to instead of passing it.
     */
    private static float pull(float from, float to, float distance) {
        if (Math.abs(to - from) <= distance) {
            return to;
        }
        return from + Math.signum(to - from) * distance;
    }
}
