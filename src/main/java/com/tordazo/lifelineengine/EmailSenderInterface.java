package com.tordazo.lifelineengine;

import android.content.Context;

/**
 * Signs an email address up for news; the result comes back to the story as a waypoint.
 */
public interface EmailSenderInterface {
    boolean sendEmail(String emailAddress, Context context);
}
