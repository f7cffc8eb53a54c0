/*
 * Fires one-shot particle bursts from a source view, pulled toward the on-screen position of a
 * destination view, using the Leonids ParticleSystem with a GravityParticleModifier. The two
 * overloads differ only in how the system is attached and drawn: one uses an Activity with an
 * image resource, the other a parent ViewGroup with a Drawable.
 */
package com.tordazo.lifelinebase;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.plattysoft.leonids.ParticleSystem;
import com.tordazo.lifelinebase.model.GravityParticleModifier;

public class ParticleHelper {

    /**
     * Makes an explosion between two views, with a custom particle
     */
    public static void particleExplosionBetweenViews(Activity activity, View sourceOfParticle, View destinationOfParticle, int imageResourceForParticle, int numberParticles, int timeToLive) {
        int parentLocation[] = new int[2];
        // Absolute screen coordinates of the destination become the point the gravity modifier
        // pulls particles toward.
        destinationOfParticle.getLocationOnScreen(parentLocation);
        float offsetX = parentLocation[0];
        float offsetY = parentLocation[1];

        ParticleSystem ps = new ParticleSystem(activity, numberParticles, imageResourceForParticle, timeToLive);
        // oneShot emits all numberParticles at once from the source view's position. Each particle
        // lives for the timeToLive passed to the constructor.
        ps.setSpeedRange(0.05f, 0.1f)
                .addModifier(new GravityParticleModifier(200f, 200f, offsetX, offsetY))
                .oneShot(sourceOfParticle, numberParticles);
    }

    /**
     * Makes an explosion between two views, with a custom particle
     */
    public static void particleExplosionBetweenViews(ViewGroup parent, View sourceOfParticle, View destinationOfParticle, Drawable drawableForParticle, int numberParticles, int timeToLive) {
        int parentLocation[] = new int[2];
        // Same destination lookup as the Activity overload; the particles are drawn into the given
        // parent instead.
        destinationOfParticle.getLocationOnScreen(parentLocation);
        float offsetX = parentLocation[0];
        float offsetY = parentLocation[1];

        ParticleSystem ps = new ParticleSystem(parent, numberParticles, drawableForParticle, timeToLive);
        ps.setSpeedRange(0.05f, 0.1f)
                .addModifier(new GravityParticleModifier(200f, 200f, offsetX, offsetY))
                .oneShot(sourceOfParticle, numberParticles);
    }
}
