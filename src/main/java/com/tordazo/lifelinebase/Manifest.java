package com.tordazo.lifelinebase;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    /**
     * Cloud-to-device message permission. GCM expects its name to be prefixed with the application
     * id.
     */
    public static final class permission {
        public static final String C2D_MESSAGE="com.tordazo.lifelineuniversenewgoog.permission.C2D_MESSAGE";
    }
}
