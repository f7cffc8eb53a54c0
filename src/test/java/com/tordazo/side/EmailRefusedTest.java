package com.tordazo.side;

import com.tordazo.host.DeviceHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The e-mail sign-up's error path: an address the message manager refuses leads the story to email_error. */
@RunWith(RobolectricTestRunner.class)
public class EmailRefusedTest {

    @Test
    public void anAddressTheMessageManagerRefusesLeadsToEmailError() {
        DeviceHost host = Side.mainMenu();
        Side.playSignalToEmailChoice(host, "kim at home");
        assertTrue(host.runUntil(30000, () -> host.find("It didn't go through. Never mind.") != null));
        assertNull(host.find("Done. You're on the list."));
    }
}
