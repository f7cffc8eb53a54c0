/*
 * Declares the app's Glide module, keeping Glide's default configuration.
 */
package com.tordazo.lifelinebase;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

@GlideModule
public class GlideAppModule extends AppGlideModule {}
