// Stand-in for the Leonids particle system: accepts the emitter settings and animates nothing.
package com.plattysoft.leonids;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.plattysoft.leonids.modifiers.ParticleModifier;

public class ParticleSystem {

    /**
     * Both constructors here drop their arguments and nothing is ever drawn, whereas Leonids
     * builds its particles from them and animates them in oneShot.
     */
    public ParticleSystem(Activity activity, int maxParticles, int drawableResId, long timeToLive) {
    }

    public ParticleSystem(ViewGroup parentView, int maxParticles, Drawable drawable, long timeToLive) {
    }

    public ParticleSystem setSpeedRange(float speedMin, float speedMax) {
        return this;
    }

    public ParticleSystem addModifier(ParticleModifier modifier) {
        return this;
    }

    public void oneShot(View emitter, int numParticles) {
        Log.d("ParticleSystem", "oneShot of " + numParticles + " particles (not drawn)");
    }
}
