/*
 * Holds static debug switches for the process lifetime. Each toggle method flips its flag and
 * returns the new value, and areTestNotificationsOn reports the notification flag.
 */
package com.tordazo.lifelinebase.utils;

public class DebugUtil {

    private static boolean allChaptersUnlocked = false;
    private static boolean testNotifications = false;

    public static boolean areChaptersUnlocked(){
       return false;
    }

    public static boolean toggleChaptersUnlocked(){
        allChaptersUnlocked = !allChaptersUnlocked;
        return allChaptersUnlocked;
    }

    public static boolean toggleTestNotifications(){
        testNotifications = !testNotifications;
        return testNotifications;
    }

    public static boolean areTestNotificationsOn(){
        return testNotifications;
    }
}
