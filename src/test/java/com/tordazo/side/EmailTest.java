package com.tordazo.side;

import com.tordazo.host.DeviceHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/**
 * The e-mail sign-up of a text story (EmailSenderImpl, EmailSignUpRequest): "Sign me up" posts the address to the
 * message manager (lifeline.messagemanager, here the stand-in), and its answer leads the story to email_successful.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailTest {

    @Test
    public void aSignUpTheMessageManagerTakesLeadsToEmailSuccessful() {
        DeviceHost host = Side.mainMenu();
        Side.playSignalToEmailChoice(host, "kim@example.org");
        assertTrue(host.runUntil(30000, () -> host.find("Done. You're on the list.") != null));
    }
}
