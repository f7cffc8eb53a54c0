/*
 * Wraps one AvatarData in a package-visible field set by the constructor.
 */
package com.tordazo.lifelinebase.model;

public class Avatar2
{
    private static final String TAG = "Avatar";
    AvatarData data = null;

    public Avatar2(AvatarData avatarData)
    {
        data = avatarData;
    }
}
